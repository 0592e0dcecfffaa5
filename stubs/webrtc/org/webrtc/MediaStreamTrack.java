// Stand-in for the org.webrtc Android library: see RefCounted.java.
package org.webrtc;

public class MediaStreamTrack {
  private final String id;
  private final String kind;
  private volatile boolean enabled = true;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String id() {
    return id;
  }

  public String kind() {
    return kind;
  }

  public boolean enabled() {
    return enabled;
  }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    // Always reports success here; the library returns what its native track reports.
    return true;
  }

  public void dispose() {}
}
