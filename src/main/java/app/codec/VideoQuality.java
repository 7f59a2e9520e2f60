package app.codec;

/**
 * The value field is the integer sent over the channel.
 */
public enum VideoQuality {
    LOWEST(0),
    SD(1),
    HD(2),
    FHD(3),
    UHD(4),
    HIGHEST(5);

    public final int value;

    VideoQuality(int value) {
        this.value = value;
    }
}
