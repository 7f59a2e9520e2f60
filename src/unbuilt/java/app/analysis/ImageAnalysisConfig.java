/*
 * Builds one shared image-analysis configuration once, in a static initializer when the class is
 * loaded. The initializer first builds a resolution selector, then fills an options builder with a
 * 640x480 target size, one image at a time, rotation 0, that selector and the SDR dynamic range.
 * Finally it wraps the options in an ImageAnalysis, which is stored in the public static field.
 */
package app.analysis;

import android.util.Size;

import app.camera.DynamicRangeKeys;
import app.camera.ImageAnalysis;
import app.camera.ImageKeys;
import app.camera.ImageOptions;
import app.camera.OptionsBuilder;
import app.camera.OptionsFactory;
import app.resolution.Config;
import app.resolution.ConfigBuilder;
import app.resolution.ResolutionStrategy;
import app.resolution.SizeSelector;
import app.sizing.FallbackPolicy;

public final class ImageAnalysisConfig {

    /** Default configuration used for image analysis. */
    public static final ImageAnalysis analyzer;

    static {
        // Target size of 640 by 480 pixels, stored under the resolution option below.
        Size resolution = new Size(640, 480);

        //  Select camera resolution
        ConfigBuilder selectorBuilder = new ConfigBuilder();
        selectorBuilder.strategy = ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY;
        // The selector keeps the highest-available strategy and uses the closest-match fallback
        // policy.
        selectorBuilder.selector = new SizeSelector(1, FallbackPolicy.CLOSEST);
        Config selector = selectorBuilder.build();

        ImageRequestBuilder builder = new ImageRequestBuilder();
        OptionsBuilder options = builder.options;
        options.put(ImageOptions.RESOLUTION, resolution);
        // Limits the analysis to one image at a time.
        options.put(ImageKeys.MAX_IMAGES, 1);
        options.put(ImageOptions.ROTATION, 0);
        options.put(ImageOptions.SELECTOR, selector);
        
        final DynamicRange SDR = DynamicRange.SDR;
        ImageAnalysis config = null;
        if (SDR.equals(SDR)) {
            options.put(DynamicRangeKeys.DYNAMIC_RANGE, SDR);
            config = new ImageAnalysis(OptionsFactory.create(options));
        } else {
            Log.error("ImageAnalysis currently only supports SDR");
        }
        // The only assignment of the final field, made while the class is initialized.
        analyzer = config;
    }
}
