// Stand-in for the org.webrtc Android library: see RefCounted.java. No audio device is opened here.
package org.webrtc;

public class AudioSource extends MediaSource {}
