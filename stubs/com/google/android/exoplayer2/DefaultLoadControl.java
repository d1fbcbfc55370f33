// Stand-in for ExoPlayer 2 (not served here): buffering policy, which MediaPlayer keeps itself.
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
