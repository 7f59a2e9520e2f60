/*
 * Maps between playback time and byte position using two parallel lookup tables, and always
 * reports the stream as seekable.
 */
package media.seek;

import extractor.SeekPoint;
import extractor.SeekPoints;
import util.OutputSink;

public final class IndexSeekMap implements SeekMap {
    /**
     * Entry i of timesUs and entry i of positions describe the same point, so both arrays must
     * have equal length.
     */
    public final long[] timesUs;
    public final long[] positions;
    public final long durationUs;
    public final int maxChunkSize;
    public final long endPosition;

    public IndexSeekMap(long[] timesUs, long[] positions, long durationUs, long unusedPosition, long endPosition, int maxChunkSize) {
        this.timesUs = timesUs;
        this.positions = positions;
        this.durationUs = durationUs;
        this.endPosition = endPosition;
        this.maxChunkSize = maxChunkSize;
    }

    @Override
    public final boolean isSeekable() {
        return true;
    }

    @Override
    public final long getTimeUsForPosition(long position) {
        int idx = OutputSink.binarySearch(this.positions, position, true);
        return this.timesUs[idx];
    }

    @Override
    public final long getEndPosition() {
        return this.endPosition;
    }

    @Override
    public final SeekPoints getSeekPoints(long timeUs) {
        // The code treats idx as the last entry not after timeUs. With timesUs {0, 1000000,
        // 2000000} and a search result of 1 for 1500000, the pair is the points at 1000000 and
        // 2000000. An exact time match or the last index returns one point twice.
        int idx = OutputSink.binarySearch(this.timesUs, timeUs, true);
        long floorTimeUs = this.timesUs[idx];
        SeekPoint pointFloor = new SeekPoint(floorTimeUs, this.positions[idx]);
        if (floorTimeUs >= timeUs || idx == this.timesUs.length - 1) {
            return new SeekPoints(pointFloor, pointFloor);
        } else {
            SeekPoint pointCeil = new SeekPoint(this.timesUs[idx + 1], this.positions[idx + 1]);
            return new SeekPoints(pointFloor, pointCeil);
        }
    }

    @Override
    public final int getBitrate() {
        return this.maxChunkSize;
    }

    @Override
    public final long getDurationUs() {
        return this.durationUs;
    }
}
