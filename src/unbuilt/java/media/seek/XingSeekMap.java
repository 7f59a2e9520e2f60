/*
 * Converts between time and byte position for a stream whose table holds a position for each whole
 * percent of the duration, each scaled to 0..256 of the data size. Without a table the map is not
 * seekable, and both directions fall back to the start of the data.
 */
package media.seek;

import extractor.SeekPoint;
import extractor.SeekPoints;
import util.OutputSink;

public final class XingSeekMap implements SeekMap {
    public final long dataStartPosition;
    public final int headerSize;
    public final long durationUs;
    public final int bitrate;
    public final long dataSize;
    public final long[] xingTable;
    public final long endPosition;

    public XingSeekMap(long dataStartPosition, int headerSize, long durationUs, int bitrate, long dataSize, long[] xingTable) {
        this.dataStartPosition = dataStartPosition;
        this.headerSize = headerSize;
        this.durationUs = durationUs;
        this.bitrate = bitrate;
        this.dataSize = dataSize;
        this.xingTable = xingTable;
        // A dataSize of -1 marks an unknown length and makes endPosition -1 as well.
        this.endPosition = dataSize != -1 ? dataStartPosition + dataSize : -1L;
    }

    @Override
    public final boolean isSeekable() {
        return this.xingTable != null;
    }

    @Override
    public final long getTimeUsForPosition(long position) {
        long offset = position - this.dataStartPosition;
        // Positions at or before the end of the header map to time zero.
        if (!this.isSeekable() || offset <= (long) this.headerSize) {
            return 0L;
        }
        long[] xing = this.xingTable;
        xing.getClass();
        // Worked case: duration 100000000us, dataSize 1000000 and offset 500000 give 128. If the
        // search returns 49, with table values 120 and 130, the fraction is 0.8 and the result is
        // 49000000 + 0.8 * 1000000 = 49800000us.
        double scaledOffset = ((double) offset * 256.0) / (double) this.dataSize;
        int upperIndex = OutputSink.binarySearch(xing, (long) scaledOffset, true);
        long upperTimeUs = (this.durationUs * (long) upperIndex) / 100L;
        long lowerTimeUs = (this.durationUs * ((long) upperIndex + 1)) / 100L;
        long upperXing = xing[upperIndex];
        // Index 99 is treated as the last entry, whose upper bound is the full 256 scale.
        long lowerXing = upperIndex == 99 ? 256L : xing[upperIndex + 1];
        // Equal neighbouring values would divide by zero, so the fraction becomes 0.
        double interpolation = upperXing == lowerXing ?
                0.0 : (scaledOffset - (double) upperXing) / (double) (lowerXing - upperXing);
        return ((long) Math.round((double) (lowerTimeUs - upperTimeUs) * interpolation)) + upperTimeUs;
    }

    @Override
    public final long getEndPosition() {
        return this.endPosition;
    }

    @Override
    public final SeekPoints getSeekPoints(long timeUs) {
        if (!this.isSeekable()) {
            SeekPoint seekPoint = new SeekPoint(0L, this.dataStartPosition + (long) this.headerSize);
            return new SeekPoints(seekPoint, seekPoint);
        } else {
            long clampedTimeUs = OutputSink.clamp(timeUs, 0L, this.durationUs);
            double percent = (100.0 * (double) clampedTimeUs) / (double) this.durationUs;
            double trim = 0.0;

            // Example: 25500000us of 100000000 is 25.5 percent. With table values 60 and 70 at
            // indexes 25 and 26, the scaled value is 65, and 65 / 256 of 1000000 bytes rounds to
            // 253906.
            if (percent <= 0.0) {
                trim = 0.0;
            } else if (percent >= 100.0) {
                trim = 256.0;
            } else {
                int index = (int) percent;
                long[] xing = this.xingTable;
                xing.getClass();
                double xing1 = xing[index];
                double xingBounds = index == 99 ? 256.0 : xing[index + 1];
                trim = xing1 + (xingBounds - xing1) * (percent - (double) index);
            }

            double positionFraction = trim / 256.0;
            long offset1 = Math.round(positionFraction * (double) this.dataSize);
            // Keeps the offset between the end of the header and the last data byte.
            offset1 = OutputSink.clamp(offset1, (long) this.headerSize, this.dataSize - 1);
            // Both points carry the clamped request time, not a time taken from the table.
            SeekPoint match = new SeekPoint(clampedTimeUs, this.dataStartPosition + offset1);
            return new SeekPoints(match, match);
        }
    }

    @Override
    public final int getBitrate() {
        return this.bitrate;
    }

    @Override
    public final long getDurationUs() {
        return this.durationUs;
    }
}
