// Stand-in for the org.webrtc Android library: see RefCounted.java.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
  private static volatile boolean initialized;

  public static class InitializationOptions {
    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      return new PeerConnectionFactory();
    }
  }

  public static void initialize(InitializationOptions options) {
    // Only sets a flag here; the library also loads its native code.
    initialized = true;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The configuration is ignored here, unlike in the library.
   */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(observer);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    VideoTrack track = new VideoTrack(id);
    source.tracks.add(track);
    return track;
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  public void dispose() {}
}
