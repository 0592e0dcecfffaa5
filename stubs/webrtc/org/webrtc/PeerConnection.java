// Stand-in for the org.webrtc Android library: see RefCounted.java. No media leaves this machine:
// the offer lists the added tracks, an answer must answer each of them, the local description
// gathers one host candidate, and the connection reports CONNECTED once both descriptions are set.
// Observers are called on the calling thread. The real Observer has more callbacks; only the ones
// the app overrides are here.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public static class IceServer {}

  public static class RTCConfiguration {
    /**
     * The ICE servers are ignored here. The library gathers candidates through them.
     */
    public RTCConfiguration(List<IceServer> iceServers) {}
  }

  public interface Observer {
    void onIceCandidate(IceCandidate candidate);

    default void onConnectionChange(PeerConnectionState newState) {}
  }

  private final Observer observer;
  private final List<MediaStreamTrack> tracks = new ArrayList<>();
  private SessionDescription local;
  private SessionDescription remote;
  private PeerConnectionState state = PeerConnectionState.NEW;

  PeerConnection(Observer observer) {
    this.observer = observer;
  }

  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    tracks.add(track);
    return new RtpSender();
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (state == PeerConnectionState.CLOSED) {
      sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
      return;
    }
    StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    for (int mid = 0; mid < tracks.size(); mid++) {
      MediaStreamTrack track = tracks.get(mid);
      sdp.append("m=").append(track.kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(mid)
          .append("\r\na=sendonly\r\na=msid:cast ").append(track.id()).append("\r\n");
    }
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    local = sdp;
    sdpObserver.onSetSuccess();
    observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
    connectIfComplete();
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    // Unlike the library, which also takes a remote offer, this accepts only an answer, and it
    // judges that answer by its count of m= lines alone.
    if (local == null || sdp.type != SessionDescription.Type.ANSWER || mediaSections(sdp) != mediaSections(local)) {
      sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: does not answer the local offer.");
      return;
    }
    remote = sdp;
    sdpObserver.onSetSuccess();
    connectIfComplete();
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    return remote != null && candidate.sdpMLineIndex < tracks.size();
  }

  public void dispose() {
    state = PeerConnectionState.CLOSED;
  }

  private void connectIfComplete() {
    if (local == null || remote == null || state != PeerConnectionState.NEW) return;
    // Goes straight from NEW to CONNECTED, without the CONNECTING report that the library gives
    // first.
    state = PeerConnectionState.CONNECTED;
    observer.onConnectionChange(state);
  }

  private static int mediaSections(SessionDescription sdp) {
    return sdp.description.split("\r\nm=", -1).length - 1;
  }
}
