// Stand-in for ExoPlayer 2 (not served here): track choice, which MediaPlayer makes itself.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
