/*
 * Shows one chosen search result for confirmation. It plays the video in an embedded YouTube
 * player and fills the title and description from the passed item, then replaces them with fetched
 * video details, including duration and a thumbnail URL. Cancel pops this screen. Decide hands the
 * video ID and the fetched thumbnail URL to whichever screen opened the search, a topic post, a
 * chat or a user chat, and then unwinds the back stack. The item travels in the arguments bundle
 * under KEY_ITEM, so the fragment has to be made with newInstance.
 */
package jp.co.evbelio.globalchat.search.movie;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.app.Fragment;
import jp.co.evbelio.globalchat.chat.ChatFragment;
import jp.co.evbelio.globalchat.chat.UserChatFragment;
import jp.co.evbelio.globalchat.search.ResourceSearchResultListener;
import jp.co.evbelio.globalchat.topics.post.PostTopicFragment;
import jp.co.evbelio.globalchat.youtube.YouTubeClient;
import jp.co.evbelio.globalchat.youtube.YouTubeItem;
import jp.co.evbelio.globalchat.youtube.YouTubeVideoInfo;

public class SearchMovieConfirmFragment extends Fragment {

    private static final String KEY_ITEM = "Item";
    
    /**
     * Thumbnail URL from the video-info response; it is null until onGetVideoInfo runs, so a
     * decide tap before then passes null.
     */
    private String imageURL;

    public static SearchMovieConfirmFragment newInstance(YouTubeItem item) {
        SearchMovieConfirmFragment fragment = new SearchMovieConfirmFragment();
        // Relies on getArguments() already returning a non-null bundle at this point, since no
        // bundle is set here.
        fragment.getArguments().putParcelable(KEY_ITEM, item);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_movie_confirm, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read back from the bundle written in newInstance.
        final YouTubeItem item = (YouTubeItem) getArguments().getParcelable(KEY_ITEM);

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFragment();
            }
        });

        findViewById(R.id.button_decide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 投稿画面からの遷移 or チャット画面からの遷移 or ユーザートピックチャットからの遷移でリスナを選択
                ResourceSearchResultListener listener = (PostTopicFragment) findFragmentByClass(PostTopicFragment.class);
                // The lookup order sets priority: PostTopicFragment before ChatFragment before
                // UserChatFragment. If none is found, the tap does nothing.
                if (listener == null) {
                    listener = (ChatFragment) findFragmentByClass(ChatFragment.class);
                }
                if (listener == null) {
                    listener = (UserChatFragment) findFragmentByClass(UserChatFragment.class);
                }

                if (listener != null) {
                    listener.setSearchMovieResult(item.getVideoID(), imageURL);
                    // From the post screen popFragment is given PostTopicFragment.class; from
                    // either chat screen, popBackStack with a null name and
                    // POP_BACK_STACK_INCLUSIVE pops every back-stack entry.
                    if (listener instanceof PostTopicFragment) {
                        popFragment(PostTopicFragment.class);
                    } else {
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }
            }
        });

        // The player is a child fragment from the layout. On successful initialization the video
        // is loaded by ID; a failure is only logged, leaving the player empty.
        YouTubePlayerSupportFragment youtubeFragment = (YouTubePlayerSupportFragment) findChildFragmentById(R.id.player_fragment);
        youtubeFragment.initialize("YOUR_YOUTUBE_API_KEY",
                new YouTubePlayer.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer,
                                                        boolean wasRestored) {
                        youTubePlayer.loadVideo(item.getVideoID());
                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                        YouTubeInitializationResult youTubeInitializationResult) {
                        Log.e("SearchMovieConfirmFragm", "initialize youtube player failure");
                    }
                });

        // The search item's text is shown first, so the screen is filled before the detail request
        // returns.
        final TextView titleTextView = (TextView) findViewById(R.id.text_view_title);
        titleTextView.setText(item.getTitle());
        final TextView descTextView = (TextView) findViewById(R.id.text_view_description);
        descTextView.setText(item.getDescription());
        // The shared client fetches full details. onFinish has no work here, and onFailure only
        // logs, which keeps the search item's text and leaves imageURL null.
        YouTubeClient.sharedClient(getActivity()).getVideoInfo(item.getVideoID(),
                new YouTubeClient.OnGetYouTubeVideoInfoCallback() {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onGetVideoInfo(YouTubeVideoInfo videoInfo) {
                        // The result can arrive after the view is destroyed; it is then dropped,
                        // which also leaves imageURL unset.
                        if (getView() == null) return;
                        titleTextView.setText(videoInfo.getTitle());
                        descTextView.setText(videoInfo.getDescription());
                        imageURL = videoInfo.getThumbnailURL();
                        TextView durationTextView = (TextView) findViewById(R.id.text_view_duration);
                        durationTextView.setText(videoInfo.getDuration());
                    }

                    @Override
                    public void onFailure() {
                        Log.e("SearchMovieConfirmFragm", "get video info failure");
                    }
                });
    }
}
