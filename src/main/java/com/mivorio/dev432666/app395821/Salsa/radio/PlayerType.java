package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * How tracks are played by default, as chosen under DEFAULT_PLAY_MODE in the preferences:
 * streamed from their address, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
