/*
 * Full-screen preview of one search result that lets the user pick the image and hand its URL back
 * to the screen that started the search. The item arrives as a Parcelable argument. downloadImage
 * loads the original image with Glide, showing the thumbnail meanwhile, and its listener keeps
 * imageURL and isDownloadError in step with the load. The decide button passes imageURL to the
 * first of PostTopicFragment, ChatFragment or UserChatFragment that is found, then pops back.
 * Tapping the image reloads it only after a failed load.
 */
package jp.co.evbelio.globalchat.search.image;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.app.Fragment;
import jp.co.evbelio.globalchat.chat.ChatFragment;
import jp.co.evbelio.globalchat.chat.UserChatFragment;
import jp.co.evbelio.globalchat.search.ResourceSearchResultListener;
import jp.co.evbelio.globalchat.topics.post.PostTopicFragment;
import jp.co.evbelio.globalchat.utils.GlideUrlFactory;

/**
 * 画像プレビューフラグメントクラス.
 */
public class SearchImageConfirmFragment extends Fragment {
    private static final String KEY_ITEM = "Item";

    /** 取得したURL. */
    private String imageURL;

    /** ダウンロードに失敗した場合true。画像タップによる再試行に使う. */
    private boolean isDownloadError;

    /** インスタンスを生成する. */
    public static SearchImageConfirmFragment newInstance(SearchImageItem item) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_ITEM, item);
        SearchImageConfirmFragment fragment = new SearchImageConfirmFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_image_confirm, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reset on every activity creation so a restored view does not start in the retry state.
        isDownloadError = false;

        /* 1. 戻るボタンを作成する. */
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFragment();
            }
        });

        ImageView imageView = (ImageView) findViewById(R.id.image_view);
        final SearchImageItem item = getArguments().getParcelable(KEY_ITEM);

        /* 2. キャンセルボタン. */
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFragment();
            }
        });

        /* 3. 決定ボタンを作成する. */
        findViewById(R.id.button_decide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* 結果を表示するフラグメントへ渡す. */
                ResourceSearchResultListener listener = (PostTopicFragment) findFragmentByClass(PostTopicFragment.class);
                if (listener == null) {
                    listener = (ChatFragment) findFragmentByClass(ChatFragment.class);
                }
                if (listener == null) {
                    listener = (UserChatFragment) findFragmentByClass(UserChatFragment.class);
                }
                if (listener != null) {
                    // imageURL is the thumbnail URL until the original loads, the original URL
                    // after a successful load, and null after a failed one, so the value passed
                    // here depends on when the user taps.
                    listener.setSearchImageResult(imageURL);
                    if (listener instanceof PostTopicFragment) {
                        popFragment(PostTopicFragment.class);
                    } else {
                        // With a null name and the inclusive flag, every entry on this fragment
                        // manager's back stack is popped rather than only this preview.
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }
            }
        });

        /* 4. 画像をダウンロードする. */
        imageURL = item.getThumbnailURL();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a failed load is retried; taps while loading or after a successful load are
                // ignored.
                if (isDownloadError) {
                    downloadImage();
                }
            }
        });
        downloadImage();
    }

    /** 画像をダウンロードする. */
    private void downloadImage() {
        /* Glideを利用して画像を表示し、投稿用URLを取得する. */
        Activity activity = getActivity();
        // Without an activity the fragment is detached, so nothing is loaded.
        if (activity != null) {
            ImageView imageView = (ImageView) findViewById(R.id.image_view);
            final SearchImageItem item = getArguments().getParcelable(KEY_ITEM);
            Context context = activity.getApplicationContext();
            final GlideUrlFactory factory = GlideUrlFactory.getInstance(context);
            DrawableRequestBuilder<GlideUrl> requestBuilder = Glide.with(context).load(factory.create(item.getOriginalURL()))
                    .error(android.R.drawable.ic_menu_rotate)
                    .dontAnimate()
                    .listener(new RequestListener<GlideUrl, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                            /* 画像のダウンロードに失敗した場合は、タップで再試行する. */
                            isDownloadError = true;
                            SearchImageConfirmFragment.this.imageURL = null;
                            // Returning false lets Glide still show the error drawable, which the
                            // user can tap to retry.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            /* 画像のダウンロードに成功した場合はダウンロードエラーをリセットする. */
                            SearchImageConfirmFragment.this.isDownloadError = false;
                            // A successful load switches the chosen URL from the thumbnail to the
                            // full-size image.
                            SearchImageConfirmFragment.this.imageURL = item.getOriginalURL();
                            return false;
                        }
                    });
            // When the client used the original URL as the thumbnail fallback, both URLs match and
            // a second request for the same image is skipped.
            if (!TextUtils.equals(item.getThumbnailURL(), item.getOriginalURL())) {
                /* 原寸画像の読み込み中はサムネイルを表示する. */
                requestBuilder.thumbnail(Glide.with(context).load(factory.create(item.getThumbnailURL())));
            }

            /* 画像を表示する. */
            requestBuilder.into(imageView);
        }
    }
}
