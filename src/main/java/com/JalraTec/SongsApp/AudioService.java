package com.JalraTec.SongsApp;

/** The player service. */
public class AudioService {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }
}
