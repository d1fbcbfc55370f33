// Stand-in for ExoPlayer 2 (not served here): container readers, which MediaPlayer brings itself.
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory implements ExtractorsFactory {
}
