package app.render;

import android.content.Context;

import app.effect.ChromaKeyConfig;
import f3.q1_2;

import java.util.List;

/** Builds either a chroma-key shader program or a shader program for a list of effects. */
public final class VideoEffectsFactory implements m3.u0_2 {

  /** 0 for a chroma key, 1 for an effect list. */
  public final int kind;
  /**
   * Must match kind, because the method below casts it according to kind.
   */
  public final Object config;

  public VideoEffectsFactory(List effects) {
    this.kind = 1;
    this.config = wb.n0_2.i(effects);
  }

  public VideoEffectsFactory(ChromaKeyConfig chromaKey) {
    this.kind = 0;
    this.config = chromaKey;
  }

  @Override
  public m3.y0_2 a(Context context, boolean isInputTextureExternal) throws q1_2 {
    // Any kind other than 0 takes the effect-list branch.
    switch (this.kind) {
      case 0:
        ChromaKeyConfig chromaKey = (ChromaKeyConfig) this.config;
        // Throws NullPointerException on a null context.
        context.getClass();
        // Chroma key is built only for non-external input; external input throws instead.
        if (!isInputTextureExternal) {
          return new ChromaKeyShaderProgram(chromaKey, isInputTextureExternal);
        }
        throw new q1_2("Chroma key does not support HDR input");
      default:
        wb.n0_2 effects = (wb.n0_2) this.config;
        return new m3.q1_2(context, isInputTextureExternal, effects);
    }
  }
}
