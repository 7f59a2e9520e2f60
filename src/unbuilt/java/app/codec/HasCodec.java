package app.codec;

public interface HasCodec {
    /**
     * Interface fields are implicitly static and final, so every implementer shares this one
     * holder.
     */
    CodecHolder holder = CodecHolder.INSTANCE;
}
