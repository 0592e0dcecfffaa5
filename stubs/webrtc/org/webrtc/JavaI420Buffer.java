// Stand-in for the org.webrtc Android library: see RefCounted.java.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/** Planes in heap memory: Y at full size, U and V at half size, rounded up. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width;
  private final int height;
  private final ByteBuffer dataY;
  private final ByteBuffer dataU;
  private final ByteBuffer dataV;
  private final AtomicInteger references = new AtomicInteger(1);

  private JavaI420Buffer(int width, int height) {
    this.width = width;
    this.height = height;
    int chroma = ((width + 1) / 2) * ((height + 1) / 2);
    dataY = ByteBuffer.allocateDirect(width * height);
    dataU = ByteBuffer.allocateDirect(chroma);
    dataV = ByteBuffer.allocateDirect(chroma);
  }

  public static JavaI420Buffer allocate(int width, int height) {
    return new JavaI420Buffer(width, height);
  }

  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  @Override public ByteBuffer getDataY() { return dataY; }
  @Override public ByteBuffer getDataU() { return dataU; }
  @Override public ByteBuffer getDataV() { return dataV; }
  @Override public int getStrideY() { return width; }
  @Override public int getStrideU() { return (width + 1) / 2; }
  @Override public int getStrideV() { return (width + 1) / 2; }

  @Override
  public VideoFrame.I420Buffer toI420() {
    retain();
    return this;
  }

  @Override
  public void retain() {
    references.incrementAndGet();
  }

  @Override
  public void release() {
    // Only lowers the count: the library's buffer frees its memory when the count reaches zero,
    // but nothing is freed here.
    references.decrementAndGet();
  }
}
