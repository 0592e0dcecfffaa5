// Stand-in for the org.webrtc Android library: see RefCounted.java. Frames from the capturer go
// through the processor, when one is set, to the source's tracks, as in the library.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
  final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
  private volatile VideoProcessor processor;

  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override public void onCapturerStarted(boolean success) {
      VideoProcessor current = processor;
      if (current != null) current.onCapturerStarted(success);
    }

    @Override public void onCapturerStopped() {
      VideoProcessor current = processor;
      if (current != null) current.onCapturerStopped();
    }

    @Override public void onFrameCaptured(VideoFrame frame) {
      VideoProcessor current = processor;
      // Frames pass unchanged here; the library first adapts each one and may drop it.
      if (current != null) current.onFrameCaptured(frame); else deliver(frame);
    }
  };

  VideoSource() {}

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  public void setVideoProcessor(VideoProcessor newVideoProcessor) {
    if (processor != null) processor.setSink(null);
    processor = newVideoProcessor;
    // Unlike the library, processors being swapped in or out hear nothing of a running capture.
    if (newVideoProcessor != null) newVideoProcessor.setSink(this::deliver);
  }

  private void deliver(VideoFrame frame) {
    for (VideoTrack track : tracks) track.deliver(frame);
  }

  @Override
  public void dispose() {
    setVideoProcessor(null);
    tracks.clear();
  }
}
