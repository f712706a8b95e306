package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API's YouTubePlayer: a player that plays nothing and
 * keeps the id of the video it was asked to load; {@link #getVideoId} is there for the tests.
 */
public class YouTubePlayer {

    /** Stand-in for the player's provider: the view or fragment that hands out players. */
    public interface Provider {
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    private String videoId;

    YouTubePlayer() {
    }

    public void loadVideo(String videoId) {
        this.videoId = videoId;
    }

    /** The id last passed to {@link #loadVideo}, or null. */
    public String getVideoId() {
        return videoId;
    }
}
