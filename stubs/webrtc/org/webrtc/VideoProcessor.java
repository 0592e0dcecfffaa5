// Stand-in for the org.webrtc Android library: see RefCounted.java.
package org.webrtc;

public interface VideoProcessor extends CapturerObserver {
  void setSink(VideoSink sink);
}
