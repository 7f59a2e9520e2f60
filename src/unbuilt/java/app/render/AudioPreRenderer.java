/*
 * Checks the custom audio file and its trim window, decodes the source into a file under the cache
 * directory, renders a track from that decoded file and wraps the rendered file's URI as the
 * single item of a sequence. The public trim, source-start, start and loudness fields are read
 * during prepareSource, so they must be set before it is called. The decoded intermediate file is
 * deleted once rendering ends, and the rendered file is returned to the caller along with the
 * sequence.
 */
package app.render;

import android.content.Context;
import android.net.Uri;

import app.audio.ThrowableMapper;
import app.log.RendererLog;

import java.io.File;

/**
 * Pre-renders the custom audio track into a temporary file and wraps that file
 * as a single-item sequence for the renderer.
 */
public final class AudioPreRenderer {

  public final Context context;
  public final String filePath;
  public final long durationUs;

  /**
   * These are optional overrides: a null trim start counts as 0, and a null trim end counts as
   * durationUs.
   */
  public Long trimStartUs;
  public Long trimEndUs;
  public Long sourceStartUs;
  public long startUs;
  public boolean normalizeLoudness = true;

  public AudioPreRenderer(Context context, String filePath, long durationUs) {
    this.context = context;
    this.filePath = filePath;
    this.durationUs = durationUs;
  }

  /**
   * Decodes and renders the custom audio and returns the resulting sequence
   * together with its temp [File], or null if the source is missing, the play
   * duration is empty or decoding fails.
   */
  public PreRenderedAudio prepareSource() {
    String filePath = this.filePath;
    File customFileAtStart = new File(filePath);
    if (!customFileAtStart.exists()) {
      RendererLog.error("ProVideoEditor-Renderer", "Custom audio file not found: ".concat(filePath));
      return null;
    }

    Long trimStart = this.trimStartUs;
    long rawTrimStart = trimStart != null ? trimStart.longValue() : 0L;
    // A negative trim start is clamped to 0, and further down the trim end is capped at
    // durationUs.
    if (rawTrimStart < 0L) {
      rawTrimStart = 0L;
    }
    Long trimEnd = this.trimEndUs;
    long rawTrimEnd = trimEnd != null ? trimEnd.longValue() : this.durationUs;
    // Example: durationUs 10_000_000, trim start 2_000_000 and trim end 12_000_000 give a trim end
    // capped to 10_000_000, so playUs is 8_000_000.
    long playUs = (rawTrimEnd > this.durationUs ? this.durationUs : rawTrimEnd) - rawTrimStart;
    if (playUs < 0L) {
      playUs = 0L;
    }
    if (playUs <= 0L) {
      RendererLog.warn(
          "ProVideoEditor-Renderer", "Custom audio play duration <= 0, skipping track");
      return null;
    }

    Context ctx = this.context;
    long startUsAtDecode = this.startUs;
    Long sourceStartUs = this.sourceStartUs;
    boolean normalizeLoudness = this.normalizeLoudness;
    DecodedAudio decoded;
    {
      File sourceFile = new File(filePath);
      boolean sourceExists = sourceFile.exists();
      if (!sourceExists) {
        RendererLog.error("ProVideoEditor-Renderer", "AudioPreRenderer: source file not found: ".concat(filePath));
        decoded = null;
      } else if (playUs <= 0L) {
        RendererLog.warn("ProVideoEditor-Renderer", "AudioPreRenderer: compositionDurationUs <= 0, skipping");
        decoded = null;
      } else {
        TempAudioFile concat;
        try {
          File concatDir = ctx.getCacheDir();
          // If there is no cache directory this throws NullPointerException, and the catch below
          // logs it as a decode failure.
          concatDir.getClass();
          // A negative start position is clamped to 0 before it is passed to the decoder.
          long concatStart = startUsAtDecode >= 0L ? startUsAtDecode : 0L;
          concat = ThrowableMapper.decodeSource(concatDir, filePath, concatStart, sourceStartUs);
        } catch (Exception error) {
          RendererLog.error("ProVideoEditor-Renderer", "AudioPreRenderer: decode failed: " + error.getMessage());
          concat = null;
        }
        if (concat == null) {
          decoded = null;
        } else {
          // Render errors propagate; the decoded temp file is removed either way.
          try {
            decoded = ThrowableMapper.renderTrack(ctx, concat, normalizeLoudness, rawTrimStart, playUs, this.durationUs);
          } finally {
            concat.file.delete();
          }
        }
      }
    }

    if (decoded == null) {
      return null;
    }
    // This file is not deleted here; it is handed to the caller inside PreRenderedAudio.
    File mixedFile = decoded.file;
    f3.a0_2 builder = new f3.a0_2();
    Uri fileUri = Uri.fromFile(mixedFile);
    builder.b = fileUri;
    f3.k0_2 repeatingAudio = builder.a();
    x5.f0_2 ms = new x5.f0_2(repeatingAudio);
    ms.c = true;
    xe.y_2 dispatcher = xe.y_2.x;
    ms.f = new x5.k0_2(dispatcher, dispatcher);
    x5.g0_2 mediaSource = new x5.g0_2(ms);
    s5.y_2 sourceRequest = new s5.y_2(new x5.g0_2[]{mediaSource});
    x5.h0_2 localAudio = new x5.h0_2(sourceRequest);
    return new PreRenderedAudio(localAudio, mixedFile);
  }
}
