// Stand-in for the org.webrtc Android library: see RefCounted.java. The app sets no constraints.
package org.webrtc;

public class MediaConstraints {
  public MediaConstraints() {}
}
