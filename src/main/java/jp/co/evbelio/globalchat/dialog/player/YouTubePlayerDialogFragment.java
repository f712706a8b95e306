/*
 * Shows a YouTube video in a dialog. The video ID goes into the arguments, and a player fragment
 * is embedded as a child. Once the player has initialized, it loads that video. Tapping the
 * background dismisses, and every dismissal sets the activity back to portrait orientation.
 */
package jp.co.evbelio.globalchat.dialog.player;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.app.DialogFragment;

/**
 * YouTube のプレイヤーのダイアログを表示する DialogFragment.
 */
public class YouTubePlayerDialogFragment extends DialogFragment {

    private static final String KEY_VIDEO_ID = "VideoID";

    public static YouTubePlayerDialogFragment newInstance(String videoID) {
        YouTubePlayerDialogFragment fragment = new YouTubePlayerDialogFragment();
        fragment.getArguments().putString(KEY_VIDEO_ID, videoID);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the dialog be cancelled as well as closed by the background tap.
        setCancelable(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_player, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The player is a child fragment placed into player_container; committing while allowing
        // state loss avoids an exception if the state has already been saved.
        YouTubePlayerSupportFragment youtubeFragment = YouTubePlayerSupportFragment.newInstance();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.player_container, youtubeFragment);
        ft.commitAllowingStateLoss();
        youtubeFragment.initialize(
                "YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(
                            YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                        // loadVideo loads the ID stored by newInstance and starts playback; on
                        // failure only an error is logged and the container stays empty.
                        youTubePlayer.loadVideo(getArguments().getString(KEY_VIDEO_ID));
                    }

                    @Override
                    public void onInitializationFailure(
                            YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                        Log.e("SearchMovieConfirmFragm", "initialize youtube player failure");
                    }
                });

        findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, whether by background tap or cancel, so the activity is left in
        // portrait afterwards.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
