// Stand-in for the audiostream metadata library (not served here): the user agents the reader can send.
package com.vodyasov.amr;

public enum UserAgent {
    WINDOWS_MEDIA_PLAYER("Windows-Media-Player/11.0.5721.5145");

    final String value;

    UserAgent(String value) {
        this.value = value;
    }
}
