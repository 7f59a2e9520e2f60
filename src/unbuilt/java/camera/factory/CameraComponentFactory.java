/*
 * Builds one of 28 numbered kinds of camera, codec and device component, picking the kind from an
 * integer fixed at construction and switching on it each time createComponent is called, with a
 * Fallback for any other number. Most kinds are fresh objects or shared constants. A few are
 * assembled in place: per-quality tables of video MIME types, lists of audio MIME types, lists of
 * resolution groups for stream combinations, and a set of backported fix ids read from a system
 * property. Calls share no state beyond the type field, so the assembled results are rebuilt on
 * every call.
 */
package camera.factory;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.internal.compat.quirk.BackportedFixQuirk;

import app.analysis.QualityLevel;

import app.builder.IntSetBuilder;
import app.builder.ListBuilder;

import app.codec.CodecProvider;
import app.codec.MessageCodecImpl;

import app.collect.ArrayLists;
import app.collect.EmptyIntSet;
import app.collect.IntSets;
import app.collect.ListFactory;
import app.collect.LongArrays;
import app.collect.MapFactory;
import app.collect.SingletonLists;

import app.format.FormatMapBuilder;
import app.format.FormatTable;
import app.format.MimeTypes;

import app.function.ComponentFactory;

import app.helper.DefaultHelper;

import app.rule.FormatGroup;

import app.util.StringSplitter;

import camera.analysis.FrameAnalyzer;

import camera.combination.CombinationHelper;
import camera.combination.SizeCombinations;

import camera.config.Configs;
import camera.config.ResolutionProvider;

import camera.decoder.DecoderCache;

import camera.fallback.Fallback;

import camera.image.ImageWriter;

import camera.model.CameraMode;
import camera.model.CameraSession;
import camera.model.CameraSessions;
import camera.model.Resolution;
import camera.model.ResolutionGroup;

import camera.pipeline.EncoderCache;

import camera.quirk.QuirkHelper;
import camera.quirk.QuirkSettings;

import camera.sensor.SensorInfo;

import camera.stream.StreamConfig;

import camera.surface.SurfaceCreator;
import camera.surface.SurfaceProvider;

import camera.util.ProcessorLimits;

import contacts.ContactSource;
import contacts.LazyValue;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CameraComponentFactory implements ComponentFactory {
    /**
     * Selects the switch branch in createComponent. Values 0 to 27 have their own branch, and any
     * other value, negatives included, falls through to a new Fallback.
     */
    public final int type;

    /**
     * The settings argument is never read. This constructor always fixes type at 21, so
     * createComponent returns the backported fix id set.
     */
    public CameraComponentFactory(QuirkSettings settings) {
        this.type = 21;
    }

    public CameraComponentFactory(int type) {
        this.type = type;
    }

    @Override
    public final Object createComponent() {
        int i = this.type;
        // This stream mode is used for every config in branches 17 and 18, except the single YUV
        // config in branch 18.
        CameraMode mode = CameraMode.PRIV;
        // Start bit for the set-bit scan in branch 21. Beginning at 0 lets bit 0 be tested
        // directly before nextSetBit takes over.
        int n = 0;
        switch (i) {
            case 0:
                return new DefaultSettings();
            case 1:
                return new FrameAnalyzer();
            case 2:
                return new SurfaceProvider();
            case 3:
                return new SurfaceCreator();
            case 4:
                // getClass() serves only as a null check: it throws NullPointerException if LOCK
                // is null, before MEMORY is used.
                ProcessorLimits.LOCK.getClass();
                // If nextInt returns 0 up to its bound minus 1, the sum ranges from 65536 to
                // 2147418111 + 65536 = 2147483647, which is Integer.MAX_VALUE, so the addition
                // cannot overflow.
                return ProcessorLimits.MEMORY.nextInt(2147418112) + 65536;
            case 5:
                return new EncoderCache();
            case 6:
                return new DecoderCache();
            case 7:
                return new DecoderCache();
            case 8:
                return new ResolutionProvider();
            case 9:
                return CodecProvider.INSTANCE;
            case 10:
                return MessageCodecImpl.INSTANCE;
            case 11:
                return new Handler(Looper.getMainLooper());
            case 12:
                return new Handler(Looper.getMainLooper());
            case 13:
                // Builds the format table for each quality level; key 0 holds the primary formats, key 1 the secondary ones.
                String h2 = MimeTypes.H264;
                // Each table reuses the map already stored under a key, or inserts a new
                // LinkedHashMap, then hands that inner map to a FormatGroup whose register call
                // receives the MIME list and the options. Insertion order keeps key 0 ahead of key
                // 1.
                FormatMapBuilder lowBuilder = new FormatMapBuilder();
                Integer primaryKey = 0;
                LinkedHashMap lowFormats = lowBuilder.entries;
                Object lowPrimary = lowFormats.get(primaryKey);
                if (lowPrimary == null) {
                    lowPrimary = new LinkedHashMap<>();
                    lowFormats.put(primaryKey, lowPrimary);
                }
                // Low quality takes the widest primary list, seven entries, plus a secondary group
                // of two types.
                new FormatGroup(0, (Map) lowPrimary).register(ArrayLists.of(new String[]{"video/avc", "video/mp4v-es", "video/3gpp", MimeTypes.H264, MimeTypes.H263, MimeTypes.HEVC, MimeTypes.MPEG4}), MimeTypes.primaryOptions());
                Integer secondaryKey = 1;
                Object lowSecondary = lowFormats.get(secondaryKey);
                if (lowSecondary == null) {
                    lowSecondary = new LinkedHashMap<>();
                    lowFormats.put(secondaryKey, lowSecondary);
                }
                new FormatGroup(1, (Map) lowSecondary).register(ArrayLists.of(new String[]{"video/x-vnd.on2.vp8", MimeTypes.VP8}), MimeTypes.secondaryOptions());
                ContactSource low = new ContactSource(QualityLevel.LOW, new FormatTable(lowFormats));

                // Medium has only a primary group of three types, so no map is created under key
                // 1.
                LinkedHashMap mediumFormats = new FormatMapBuilder().entries;
                Object mediumPrimary = mediumFormats.get(primaryKey);
                if (mediumPrimary == null) {
                    mediumPrimary = new LinkedHashMap<>();
                    mediumFormats.put(primaryKey, mediumPrimary);
                }
                new FormatGroup(0, (Map) mediumPrimary).register(ArrayLists.of(new String[]{MimeTypes.H264, MimeTypes.HEVC, MimeTypes.MPEG4}), MimeTypes.primaryOptions());
                ContactSource medium = new ContactSource(QualityLevel.MEDIUM, new FormatTable(mediumFormats));

                LinkedHashMap highFormats = new FormatMapBuilder().entries;
                Object highPrimary = highFormats.get(primaryKey);
                if (highPrimary == null) {
                    highPrimary = new LinkedHashMap<>();
                    highFormats.put(primaryKey, highPrimary);
                }
                new FormatGroup(0, (Map) highPrimary).register(ArrayLists.of(new String[]{MimeTypes.H264, MimeTypes.HEVC, MimeTypes.MPEG4}), MimeTypes.primaryOptions());
                Object highSecondary = highFormats.get(secondaryKey);
                if (highSecondary == null) {
                    highSecondary = new LinkedHashMap<>();
                    highFormats.put(secondaryKey, highSecondary);
                }
                // High repeats medium's primary group and adds a secondary group holding a single
                // type.
                new FormatGroup(1, (Map) highSecondary).register(SingletonLists.of(MimeTypes.VP8), MimeTypes.secondaryOptions());
                ContactSource high = new ContactSource(QualityLevel.HIGH, new FormatTable(highFormats));

                LinkedHashMap ultraFormats = new FormatMapBuilder().entries;
                Object ultraPrimary = ultraFormats.get(primaryKey);
                if (ultraPrimary == null) {
                    ultraPrimary = new LinkedHashMap<>();
                    ultraFormats.put(primaryKey, ultraPrimary);
                }
                // Ultra's primary group drops MPEG4, leaving two types.
                new FormatGroup(0, (Map) ultraPrimary).register(ArrayLists.of(new String[]{MimeTypes.H264, MimeTypes.HEVC}), MimeTypes.primaryOptions());
                ContactSource ultra = new ContactSource(QualityLevel.ULTRA, new FormatTable(ultraFormats));

                LinkedHashMap sdFormats = new FormatMapBuilder().entries;
                Object sdPrimary = sdFormats.get(primaryKey);
                if (sdPrimary == null) {
                    sdPrimary = new LinkedHashMap<>();
                    sdFormats.put(primaryKey, sdPrimary);
                }
                // SD and HD each get a single H263 primary entry and differ only in their quality
                // level.
                new FormatGroup(0, (Map) sdPrimary).register(SingletonLists.of(MimeTypes.H263), MimeTypes.primaryOptions());
                ContactSource sd = new ContactSource(QualityLevel.SD, new FormatTable(sdFormats));

                LinkedHashMap hdFormats = new FormatMapBuilder().entries;
                Object hdPrimary = hdFormats.get(primaryKey);
                if (hdPrimary == null) {
                    hdPrimary = new LinkedHashMap<>();
                    hdFormats.put(primaryKey, hdPrimary);
                }
                new FormatGroup(0, (Map) hdPrimary).register(SingletonLists.of(MimeTypes.H263), MimeTypes.primaryOptions());
                // The six sources are passed to MapFactory.build in the order low, medium, high,
                // ultra, sd, hd.
                return MapFactory.build(new ContactSource[]{low, medium, high, ultra, sd, new ContactSource(QualityLevel.HD, new FormatTable(hdFormats))});

            case 14:
                // Branches 14 and 15 return fixed lists of audio MIME types, with three and two
                // entries.
                return ArrayLists.of(new String[]{"audio/mp4a-latm", "audio/3gpp", "audio/amr-wb"});
            case 15:
                return ArrayLists.of(new String[]{"audio/vorbis", MimeTypes.VORBIS});
            case 16:
                // Branch 16 is constant false. Branch 20 is true only when Build.BRAND equals
                // "google" exactly, since equals is case sensitive.
                return Boolean.FALSE;
            case 17:
                LazyValue combinations = SizeCombinations.LAZY;
                ArrayList arrayList = new ArrayList();
                CameraSession session = CameraSessions.DEFAULT;

                // The list starts with two single-config groups, 1080p and 720p at 16:9, then
                // appends the groups that combine yields for nine size pairs in the fixed order
                // written below.
                ResolutionGroup group = new ResolutionGroup();
                group.add(Configs.make(mode, Resolution.S1080P_16_9, session));
                arrayList.add(group);

                group = new ResolutionGroup();
                group.add(Configs.make(mode, Resolution.S720P_16_9, session));
                arrayList.add(group);

                arrayList.addAll(SizeCombinations.combine(Resolution.S1080P_16_9, Resolution.MAXIMUM_16_9));

                arrayList.addAll(SizeCombinations.combine(Resolution.S1080P_16_9, Resolution.UHD));

                arrayList.addAll(SizeCombinations.combine(Resolution.S1080P_16_9, Resolution.S1440P_16_9));

                arrayList.addAll(SizeCombinations.combine(Resolution.S1080P_16_9, Resolution.S1080P_16_9));

                arrayList.addAll(SizeCombinations.combine(Resolution.S720P_16_9, Resolution.MAXIMUM_16_9));

                arrayList.addAll(SizeCombinations.combine(Resolution.S720P_16_9, Resolution.UHD));

                arrayList.addAll(SizeCombinations.combine(Resolution.S720P_16_9, Resolution.S1080P_16_9));

                // The last two pairs match 4:3 sizes against the 4:3 maximum, while the earlier
                // pairs use 16:9 sizes.
                arrayList.addAll(SizeCombinations.combine(Resolution.X_VGA, Resolution.MAXIMUM_4_3));

                arrayList.addAll(SizeCombinations.combine(Resolution.S1080P_4_3, Resolution.MAXIMUM_4_3));
                return arrayList;
            case 18:
                ArrayList arrayList2 = new ArrayList();
                CameraSession defaultSession = CameraSessions.DEFAULT;

                ResolutionGroup builder1 = new ResolutionGroup();
                // appendConfigs receives a 1080p config built from the same mode, size and session
                // it is also passed. The group returned by addGroup replaces builder1 and is then
                // given 1080p and 1440p configs before being added.
                CombinationHelper.appendConfigs(builder1, Configs.make(mode, Resolution.S1080P_16_9, defaultSession), mode, Resolution.S1080P_16_9, defaultSession);
                builder1 = CombinationHelper.addGroup(arrayList2, builder1);

                builder1.add(Configs.make(mode, Resolution.S1080P_16_9, defaultSession));
                builder1.add(Configs.make(mode, Resolution.S1440P_16_9, defaultSession));
                arrayList2.add(builder1);

                builder1 = new ResolutionGroup();
                builder1.add(Configs.make(mode, Resolution.S1080P_16_9, defaultSession));
                builder1.add(Configs.make(mode, Resolution.UHD, defaultSession));
                arrayList2.add(builder1);

                builder1 = new ResolutionGroup();
                builder1.add(Configs.make(mode, Resolution.S1080P_16_9, defaultSession));
                // The last group pairs a PRIV 1080p config with a YUV 1080p config passed through
                // appendConfigs.
                CombinationHelper.appendConfigs(builder1, Configs.make(CameraMode.YUV, Resolution.S1080P_16_9, defaultSession), mode, Resolution.S1080P_16_9, defaultSession);
                arrayList2.add(builder1);
                return arrayList2;
            case 19:
                // 33554432 equals 1 << 25.
                return 33554432;
            case 20:
                return Boolean.valueOf(Build.BRAND.equals("google"));
            case 21:
                // Reads the comma separated backported fix ids from the system properties.
                String property;
                try {
                    Class cls = Class.forName("android.os.SystemProperties");
                    // SystemProperties is reached through reflection. get is static, so the
                    // receiver passed to invoke is ignored, and the second argument is the default
                    // returned when the key is unset.
                    property = (String) cls.getMethod("get", String.class, String.class).invoke(cls, "ro.build.backported_fixes.alias_bitset.long_list", "");
                    // getClass() throws NullPointerException on a null result, and the catch below
                    // turns that into an empty string, as it does for any reflection failure.
                    property.getClass();
                } catch (Exception ex) {
                    property = "";
                }

                ListBuilder fixIds = ListFactory.newBuilder();
                List<String> parts = (List<String>) StringSplitter.split(property, new char[]{','});
                Iterator<String> iterator = parts.iterator();
                // Parsing stops at the first piece that is not a decimal long, such as an empty
                // piece. Ids parsed before it are kept and the rest are dropped.
                while (iterator.hasNext()) {
                    String str = iterator.next();
                    try {
                        fixIds.add(Long.valueOf(Long.parseLong(str)));
                    } catch (NumberFormatException e) {
                        break;
                    }
                }
                // BitSet.valueOf treats each long as 64 bits, with word i holding bits 64i to
                // 64i+63, and drops trailing zero words. For example, the list [5] gives bits 0
                // and 2, and [0, 1] gives only bit 64.
                BitSet bitSet = BitSet.valueOf(LongArrays.toLongArray(ListFactory.build(fixIds)));

                // size() counts 64 bits per kept word, so it is 0 when no id was parsed or every
                // id is zero, and the empty set is returned.
                switch (bitSet.size()) {
                    case 0:
                        return EmptyIntSet.INSTANCE;
                    default:
                        IntSetBuilder intSetBuilder = new IntSetBuilder(bitSet.size());
                        // Walks the set bits in ascending order. Bit 0 is tested directly, then
                        // nextSetBit jumps ahead and returns -1 after the last set bit, which ends
                        // the loop. For bits {0, 2}: add 0, jump to 2, add 2, then -1 stops it.
                        while (n >= 0) {
                            if (bitSet.get(n)) {
                                intSetBuilder.add(n);
                            }
                            // Stops before n + 1 would overflow into a negative start index.
                            if (n == Integer.MAX_VALUE) {
                                break;
                            } else {
                                n = bitSet.nextSetBit(n + 1);
                            }
                        }
                        return IntSets.wrap(intSetBuilder);
                }
            case 22:
                return new SensorInfo();
            case 23:
                LazyValue quirkValue = BackportedFixQuirk.a;
                return new QuirkHelper();
            case 24:
                return new ImageWriter();
            case 25:
                return new DefaultHelper();
            case 26:
                return new StreamConfig();
            case 27:
                return new StreamConfig();
            default:
                return new Fallback();
        }
    }
}
