package app.codec;

import camera.factory.CameraComponentFactory;
import io.flutter.plugin.common.MessageCodec;

public final class CodecHolder {
    public static final CodecHolder INSTANCE = new CodecHolder();
    public static final we.n_2 codecLazy;

    static {
        CameraComponentFactory factory = new CameraComponentFactory(10);
        codecLazy = new we.n_2(factory);
    }

    /**
     * Whatever codecLazy holds is cast to MessageCodec, so any other type fails here with
     * ClassCastException.
     */
    public static MessageCodec getCodec() {
        return (MessageCodec) codecLazy.getValue();
    }
}
