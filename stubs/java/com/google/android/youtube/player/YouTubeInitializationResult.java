package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult. Only a parameter
 * type here: the stand-in player always initialises successfully.
 */
public enum YouTubeInitializationResult {
    SUCCESS
}
