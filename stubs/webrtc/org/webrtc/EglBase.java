// Stand-in for the org.webrtc Android library: see RefCounted.java. No GL context exists here.
package org.webrtc;

public interface EglBase {
  interface Context {}
}
