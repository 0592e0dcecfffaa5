// Stand-in for the org.webrtc Android library: see RefCounted.java. An enabled track passes its
// source's frames to every sink.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

  VideoTrack(String id) {
    super(id, "video");
  }

  public void addSink(VideoSink sink) {
    // A null sink is accepted here; the library throws IllegalArgumentException.
    sinks.addIfAbsent(sink);
  }

  public void removeSink(VideoSink sink) {
    sinks.remove(sink);
  }

  void deliver(VideoFrame frame) {
    if (!enabled()) return;
    for (VideoSink sink : sinks) sink.onFrame(frame);
  }

  @Override
  public void dispose() {
    sinks.clear();
  }
}
