// Stand-in for the org.webrtc Android library: see RefCounted.java. There is no GPU here, so the
// texture's content cannot be read: while listening, this helper delivers a mid-grey I420 frame of
// the texture size at the display's 60 Hz, as a compositor would, to the listener.
package org.webrtc;

import android.graphics.SurfaceTexture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SurfaceTextureHelper {
  private final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
  private final ScheduledExecutorService thread;
  private volatile int width = 1;
  private volatile int height = 1;
  private ScheduledFuture<?> ticks;

  private SurfaceTextureHelper(String threadName) {
    thread = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, threadName);
      t.setDaemon(true);
      return t;
    });
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  public SurfaceTexture getSurfaceTexture() {
    return surfaceTexture;
  }

  public void setTextureSize(int textureWidth, int textureHeight) {
    // No size check here: the library throws IllegalArgumentException for a width or height that
    // is not positive.
    width = textureWidth;
    height = textureHeight;
  }

  public synchronized void startListening(VideoSink listener) {
    if (ticks != null) throw new IllegalStateException("SurfaceTextureHelper listener has already been set.");
    // Frames come on a timer even when nothing was drawn. The library delivers one frame per new
    // texture frame.
    ticks = thread.scheduleAtFixedRate(() -> {
      JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
      fill(buffer.getDataY(), (byte) 128);
      fill(buffer.getDataU(), (byte) 128);
      fill(buffer.getDataV(), (byte) 128);
      VideoFrame frame = new VideoFrame(buffer, 0, System.nanoTime());
      listener.onFrame(frame);
      frame.release();
    }, 0, 1_000_000 / 60, TimeUnit.MICROSECONDS);
  }

  public synchronized void stopListening() {
    if (ticks != null) ticks.cancel(false);
    ticks = null;
  }

  public void dispose() {
    stopListening();
    thread.shutdownNow();
    surfaceTexture.release();
  }

  private static void fill(java.nio.ByteBuffer plane, byte value) {
    for (int index = 0; index < plane.capacity(); index++) plane.put(index, value);
  }
}
