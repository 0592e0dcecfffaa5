// Stand-in for the org.webrtc Android library: see RefCounted.java.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id, "audio");
  }
}
