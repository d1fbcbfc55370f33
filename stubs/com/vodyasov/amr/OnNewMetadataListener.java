// Stand-in for the audiostream metadata library (not served here): what the reader hands each stream title to.
package com.vodyasov.amr;

public interface OnNewMetadataListener {
    void onNewStreamTitle(String streamName, String streamTitle);
}
