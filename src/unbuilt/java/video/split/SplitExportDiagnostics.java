/*
 * Immutable value holding one export half's timings, MIME type and audio flag. These are formatted
 * into the bracketed text that timeout and stall messages embed.
 */
package video.split;

import java.util.Locale;

import common.ErrorFactory;
import text.StringHelper;

/**
 * Structured diagnostics for split export progress and timeout logs.
 */
public final class SplitExportDiagnostics {
    public final String half;
    public final long segmentUs;
    public final long splitUs;
    public final long totalUs;
    public final String mimeType;
    public final boolean enableAudio;

    public SplitExportDiagnostics(String half,
                           long segmentUs,
                           long splitUs,
    long totalUs,
    String mimeType,
    boolean enableAudio) {
        this.half = half;
        this.segmentUs = segmentUs;
        this.splitUs = splitUs;
        this.totalUs = totalUs;
        this.mimeType = mimeType;
        this.enableAudio = enableAudio;
    }

    /**
     * Negative values mean unknown and print as ?. Otherwise microseconds become seconds with two
     * decimals, so 1234567 prints 1.23. Locale.US keeps the decimal separator a dot on any device.
     */
    public static String formatSeconds(long valueUs) {
        if (valueUs < 0) {
            return "?";
        }
        return String.format(Locale.US, "%.2f", valueUs / 1_000_000.0);
    }

    public final String describeProgress(double progress) {
        // Progress is printed with two decimals and the three times in seconds; a segment of
        // 6000000 gives segment=6.00s.
        return String.format(Locale.US, "[half=%s progress=%.2f segment=%ss split=%ss total=%ss mime=%s audio=%s]",
                half,
                progress,
                formatSeconds(segmentUs),
                formatSeconds(splitUs),
                formatSeconds(totalUs),
                mimeType,
                enableAudio);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SplitExportDiagnostics)) {
            return false;
        }
        SplitExportDiagnostics other = (SplitExportDiagnostics) o;
        // half and mimeType are compared with equals, so both must be non-null.
        // SplitTimeoutReporter substitutes source for a null MIME type.
        return half.equals(other.half) && segmentUs == other.segmentUs && splitUs == other.splitUs
                && totalUs == other.totalUs && mimeType.equals(other.mimeType) && enableAudio == other.enableAudio;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in the same order that equals compares them, with 31 passed to each
        // helper and the audio flag added last.
        int result = half.hashCode() * 31;
        result = ErrorFactory.appendLongHash(segmentUs, result, 31);
        result = ErrorFactory.appendLongHash(splitUs, result, 31);
        result = StringHelper.appendStringHash(ErrorFactory.appendLongHash(totalUs, result, 31), 31, mimeType);
        return Boolean.hashCode(enableAudio) + result;
    }

    @Override
    public final String toString() {
        return "SplitExportDiagnostics(half=" + half + ", segmentUs=" + segmentUs + ", splitUs=" + splitUs
                + ", totalUs=" + totalUs + ", mimeType=" + mimeType + ", enableAudio=" + enableAudio + ")";
    }
}
