// Stand-in for ExoPlayer 2 (not served here): bandwidth estimate, which MediaPlayer keeps itself.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
