// Stand-in for the org.webrtc Android library (its engine is native code that cannot load on the
// JVM): only the members this app calls, with the library's signatures; frames really flow.
package org.webrtc;

public interface RefCounted {
  void retain();

  void release();
}
