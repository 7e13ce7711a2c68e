package com.mivorio.dev137436.app217465;

/**
 * How tracks are played; stored by name under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
