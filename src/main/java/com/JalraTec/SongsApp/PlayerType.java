/*
 * A single constant, STREAM, so the only stored ordinal is 0.
 */
package com.JalraTec.SongsApp;

/** How the player reaches a track; the PLAYER_TYPE extra is its ordinal. */
public enum PlayerType {
    STREAM
}
