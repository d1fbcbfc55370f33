// Stand-in for ExoPlayer 2 (not served here): a playable source; here only the Uri that MediaPlayer opens.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    Uri getUri();
}
