/*
 * Binds a list of topics to RecyclerView rows, with three comic-style panels per row: a wide top
 * panel above a left and a right one. The constructor builds one MangaTransformation per panel
 * shape and uses each once to render a blank placeholder of that shape. onBindViewHolder maps a
 * row position to three consecutive list indexes and calls setTopic for each panel. setTopic loads
 * the image through the matching transformation and fills the text, user, language and ranking
 * views. ItemViewHolder keeps each panel's views in an array indexed by the same column constants
 * that setTopic receives, so the column order must stay the same in both places.
 */
package jp.co.evbelio.globalchat.topics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;

import java.util.List;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.users.CropCircleTransformation;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.utils.GlideUrlFactory;
import jp.co.evbelio.globalchat.utils.LanguageManager;

public class MangaListAdapter extends TopicListAdapter {
    /**
     * Pixel size read from resources and passed to Glide as both the width and height override
     * when a topic image is loaded.
     */
    private final int mImageMaxSize;

    /**
     * One transformation per panel shape, reused for the placeholders and for every Glide load, so
     * each panel's image and placeholder share one crop ratio and outline.
     */
    private final MangaTransformation mTopTrans;
    private final MangaTransformation mLeftTrans;
    private final MangaTransformation mRightTrans;
    private final CropCircleTransformation mCircleTrans;

    /**
     * Blank bitmaps with the panel outline, shown for empty panels and while a topic image is
     * loading.
     */
    private final Drawable mPlaceHolderTop;
    private final Drawable mPlaceHolderLeft;
    private final Drawable mPlaceHolderRight;

    /**
     * Column indexes into ItemViewHolder.topicViews; a row covers list indexes position * COL_SIZE
     * plus 0, 1 and 2.
     */
    private static final int COL_TOP = 0;
    private static final int COL_LEFT = 1;
    private static final int COL_RIGHT = 2;
    public static final int COL_SIZE = 3;

    /**
     * Compared with the tab name strings to decide whether ranks are shown and which source tag
     * goes to the click listener.
     */
    private final String mListName;

    public MangaListAdapter(final Context context, final FragmentManager fragmentManager, final String listName) {
        super(context, fragmentManager, COL_SIZE);
        final Resources rs = context.getResources();

        this.mImageMaxSize = rs.getDimensionPixelSize(R.dimen.manga_image_max_size);

        this.mTopTrans = new MangaTransformation(context, Gravity.TOP);
        this.mLeftTrans = new MangaTransformation(context, Gravity.LEFT);
        this.mRightTrans = new MangaTransformation(context, Gravity.RIGHT);
        this.mCircleTrans = new CropCircleTransformation(context);

        // A 200 KB pool (1024 * 200 bytes) serves only while the three placeholders are rendered
        // and is emptied right after; one 96x96 ARGB_8888 bitmap takes 36,864 bytes.
        final LruBitmapPool lruBitmapPool = new LruBitmapPool(1024 * 200);
        this.mPlaceHolderTop = this.createPlaceHolderDrawable(context, lruBitmapPool, this.mTopTrans);
        this.mPlaceHolderLeft = this.createPlaceHolderDrawable(context, lruBitmapPool, this.mLeftTrans);
        this.mPlaceHolderRight = this.createPlaceHolderDrawable(context, lruBitmapPool, this.mRightTrans);

        lruBitmapPool.clearMemory();

        this.mListName = listName;
    }

    private Drawable createPlaceHolderDrawable(final Context context, final BitmapPool bitmapPool,
            final MangaTransformation transformation) {
        // Drawing a transparent 96x96 square through the transformation gives a blank bitmap in
        // the panel shape: the top panel becomes 96x64 (ratio 1.5), the left stays 96x96 and the
        // right becomes 64x96.
        final int width = 96, height = 96;
        final Bitmap src = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Bitmap bitmap = transformation.transform(bitmapPool, src);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        final Context context = viewGroup.getContext();

        final View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_topic_manga, viewGroup, false);

        // The font is loaded from assets each time a holder is created, and it is applied to the
        // three caption views.
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "Komika_Hand_Bold.ttf");

        ((TextView) itemView.findViewById(R.id.manga_top_text)).setTypeface(typeface);
        ((TextView) itemView.findViewById(R.id.manga_left_text)).setTypeface(typeface);
        ((TextView) itemView.findViewById(R.id.manga_right_text)).setTypeface(typeface);

        ((MangaImageView) itemView.findViewById(R.id.manga_top_image)).setGravity(Gravity.TOP);
        ((MangaImageView) itemView.findViewById(R.id.manga_left_image)).setGravity(Gravity.LEFT);
        ((MangaImageView) itemView.findViewById(R.id.manga_right_image)).setGravity(Gravity.RIGHT);

        // Each image view was given the same gravity as its panel's transformation before the
        // holder is built.
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Row position p starts at list index 3p; for example, row 2 covers items 6, 7 and 8.
        final int idx = position * COL_SIZE;

        // Each call fills one panel, and uses a placeholder when that panel's index is past the
        // end of the list.
        this.setTopic((ItemViewHolder) holder, idx, COL_TOP, Gravity.TOP);
        this.setTopic((ItemViewHolder) holder, idx, COL_LEFT, Gravity.LEFT);
        this.setTopic((ItemViewHolder) holder, idx, COL_RIGHT, Gravity.RIGHT);

        final int size = this.getItems().size();
        // The row at position size / 3 is the partial last row and gets size % 3 panels; earlier
        // rows get 3. With 7 items, rows 0 and 1 get 3 and row 2 gets 1.
        final int colSize = (position == size / COL_SIZE) ? size % COL_SIZE : COL_SIZE;

        ((ItemViewHolder) holder).comawariView.setColSize(colSize);
    }

    private void setTopic(final ItemViewHolder itemViewHolder, final int idx, final int col, final int gravity) {
        final TopicViews topicViews = itemViewHolder.topicViews[col];

        // The placeholder matches the panel gravity, so empty and loading panels keep the panel
        // outline.
        final Drawable placeHolder =
                (gravity == Gravity.TOP) ? this.mPlaceHolderTop : (gravity == Gravity.LEFT) ? this.mPlaceHolderLeft :
                        this.mPlaceHolderRight;

        // A panel past the end of the list keeps only its placeholder image. The other views
        // become INVISIBLE rather than GONE, so the panel still takes its layout space.
        if ((idx + col) >= this.getItems().size()) {
            topicViews.imageView.setImageDrawable(placeHolder);

            topicViews.imageView.setVisibility(View.VISIBLE);
            topicViews.fukidashiView.setVisibility(View.INVISIBLE);
            topicViews.textView.setVisibility(View.INVISIBLE);
            topicViews.translateView.setVisibility(View.INVISIBLE);
            topicViews.rankingView.setVisibility(View.INVISIBLE);
            topicViews.flagView.setVisibility(View.INVISIBLE);
            topicViews.userView.setVisibility(View.INVISIBLE);
            topicViews.nicknameView.setVisibility(View.INVISIBLE);
            topicViews.languageView.setVisibility(View.INVISIBLE);

            return;
        }

        // Every view is made visible again, because a recycled holder may have hidden them for an
        // empty panel in an earlier bind.
        topicViews.imageView.setVisibility(View.VISIBLE);
        topicViews.fukidashiView.setVisibility(View.VISIBLE);
        topicViews.textView.setVisibility(View.VISIBLE);
        topicViews.translateView.setVisibility(View.VISIBLE);
        topicViews.rankingView.setVisibility(View.VISIBLE);
        topicViews.flagView.setVisibility(View.VISIBLE);
        topicViews.userView.setVisibility(View.VISIBLE);
        topicViews.nicknameView.setVisibility(View.VISIBLE);
        topicViews.languageView.setVisibility(View.VISIBLE);

        final List<Topic> items = this.getItems();
        final Topic topic = items.get(idx + col);
        final Context context = this.getContext();

        // For muted topics this returns the blocking text, which matches the block artwork loaded
        // below.
        final String title = topic.getTranslatedTitle(context);

        // With an empty title the text view is cleared.
        if (!TextUtils.isEmpty(title)) {
            topicViews.textView.setText(title.toUpperCase());
        } else {
            topicViews.textView.setText("");
        }

        // Without resource_url only a muted topic gets an image request (the block artwork); other
        // panels show the placeholder. The image actually loaded is the reduced URL, which prefers
        // the WebP variant.
        if (!TextUtils.isEmpty(topic.getResource_url()) || topic.isMuting(context)) {
            final MangaTransformation transformation =
                    (gravity == Gravity.TOP) ? this.mTopTrans :
                            (gravity == Gravity.LEFT) ? this.mLeftTrans : this.mRightTrans;

            // Muted topics load the bundled block image instead of their own URL, still cut to the
            // panel shape.
            if (topic.isMuting(context)) {
                Glide
                        .with(context)
                        .load(R.drawable.common_block_topic)
                        .transform(transformation)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(topicViews.imageView);
            } else {
                // Decoding is bounded by mImageMaxSize on both sides before the transformation
                // crops the bitmap; the memory cache is skipped and only the source is cached on
                // disk.
                Glide
                        .with(context)
                        .load(GlideUrlFactory.getInstance(context).create(topic.getReducedResourceUrl()))
                        .asBitmap()
                        .override(this.mImageMaxSize, this.mImageMaxSize)
                        .placeholder(placeHolder)
                        .transform(transformation)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .into(topicViews.imageView);
            }
        } else {
            // Clearing cancels any request still pending from an earlier bind of this recycled
            // view, so that request cannot replace the placeholder when it finishes.
            Glide.clear(topicViews.imageView);
            topicViews.imageView.setImageDrawable(placeHolder);
        }

        // The comment count is formatted into the translate view with the shared format string.
        topicViews.translateView.setText(context.getString(R.string.common_comment_format, topic.getComment_num()));

        // A topic without a language shows the globe icon; otherwise it shows the flag for the
        // topic language.
        if (TextUtils.isEmpty(topic.getLanguage())) {
            topicViews.languageView.setImageResource(R.drawable.top_globe_button);
        } else {
            final LanguageManager languageManager = LanguageManager.sharedManager();

            topicViews.languageView.setImageResource(
                    languageManager.getFlagImageByLanguage(context, topic.getLanguage()));
        }

        // Ranks appear only on the ranking and popular tabs and are 1-based list positions: row 2,
        // right panel gives 6 + 2 + 1 = 9.
        if (this.getContext().getString(R.string.topic_list_ranking_tab).equals(this.mListName) ||
                this.getContext().getString(R.string.topic_list_popular_tab).equals(this.mListName)) {

            topicViews.rankingView.setVisibility(View.VISIBLE);
            topicViews.rankingView.setText(Integer.toString(idx + col + 1));
        } else {
            topicViews.rankingView.setVisibility(View.INVISIBLE);
        }

        if (topic.getUser() != null) {
            final User user = topic.getUser();

            // The avatar is cropped to a circle, and a username-based default icon shows while it
            // loads.
            Glide.with(context).load(user.getReducedImageUrl())
                    .placeholder(user.getDefaultIconForUsername(context))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .bitmapTransform(mCircleTrans)
                    .into(topicViews.userView);

            final LanguageManager languageManager = LanguageManager.sharedManager();

            topicViews.flagView.setImageResource(languageManager.getFlagImageByCountry(context,
                    user.getCountry_code()));
            // When the user is flagged as information, the country flag is cleared by setting
            // resource 0.
            if (user.is_information()) {
                topicViews.flagView.setImageResource(0);
            }

            topicViews.nicknameView.setText(user.getNicknameOrDefault(context));
        } else {
            // Without a user, the avatar, flag and nickname views are emptied so that a recycled
            // holder does not keep the previous topic's poster.
            topicViews.userView.setImageDrawable(null);
            topicViews.flagView.setImageDrawable(null);
            topicViews.nicknameView.setText("");
        }

        // Source tag for the click listener: the new, popular and ranking tabs map to their own
        // tags, the following tab leaves it null, and any other list name counts as a category.
        String from = null;

        if (this.getContext().getString(R.string.topic_list_new_tab).equals(this.mListName)) {
            from = "from_new";
        } else if (this.getContext().getString(R.string.topic_list_popular_tab).equals(this.mListName)) {
            from = "from_feature";
        } else if (this.getContext().getString(R.string.topic_list_ranking_tab).equals(this.mListName)) {
            from = "from_ranking";
        } else if (!this.getContext().getString(R.string.topic_list_following_tab).equals(this.mListName)) {
            from = "from_category";
        }

        // A new listener built for this topic and tag replaces the previous one on every bind, so
        // a recycled panel never keeps an older topic's listener.
        topicViews.clickAreaView.setOnClickListener(this.createTopicClickListener(context, topic, from));

        Log.d(MangaListAdapter.class.getName(),
                "----" + idx + ":" + col + ":" + topic.getId() + ":" + title);
    }

    /**
     * Holder for the ten views of one panel; its public fields are read directly by setTopic.
     */
    public static class TopicViews {
        public ImageView imageView;
        public ImageView fukidashiView;
        public TextView textView;
        public TextView translateView;
        public ImageView flagView;
        public TextView rankingView;
        public ImageView userView;
        public View clickAreaView;
        public TextView nicknameView;
        public ImageView languageView;

        public TopicViews(final ImageView imageView, final ImageView fukidashiView, final TextView textView,
                          final TextView translateView, final ImageView flagView, final TextView rankingView,
                          final ImageView userView, final View clickAreaView, final TextView nicknameView,
                          final ImageView languageView) {
            this.imageView = imageView;
            this.fukidashiView = fukidashiView;
            this.textView = textView;
            this.translateView = translateView;
            this.flagView = flagView;
            this.rankingView = rankingView;
            this.userView = userView;
            this.clickAreaView = clickAreaView;
            this.nicknameView = nicknameView;
            this.languageView = languageView;
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Sized COL_SIZE and filled in the constructor in COL_TOP, COL_LEFT, COL_RIGHT order,
         * which matches the col argument that setTopic uses as an index.
         */
        public TopicViews[] topicViews = new TopicViews[COL_SIZE];
        public MangaComawariView comawariView;

        public ItemViewHolder(final View itemView) {
            super(itemView);

            this.topicViews[COL_TOP] = new TopicViews(
                    (ImageView) itemView.findViewById(R.id.manga_top_image),
                    (ImageView) itemView.findViewById(R.id.manga_top_fukidashi),
                    (TextView) itemView.findViewById(R.id.manga_top_text),
                    (TextView) itemView.findViewById(R.id.manga_top_translate),
                    (ImageView) itemView.findViewById(R.id.manga_top_flag),
                    (TextView) itemView.findViewById(R.id.manga_top_ranking),
                    (ImageView) itemView.findViewById(R.id.manga_top_user),
                    itemView.findViewById(R.id.manga_top_click_area),
                    (TextView) itemView.findViewById(R.id.manga_top_nickname),
                    (ImageView) itemView.findViewById(R.id.manga_top_lang));

            this.topicViews[COL_LEFT] = new TopicViews(
                    (ImageView) itemView.findViewById(R.id.manga_left_image),
                    (ImageView) itemView.findViewById(R.id.manga_left_fukidashi),
                    (TextView) itemView.findViewById(R.id.manga_left_text),
                    (TextView) itemView.findViewById(R.id.manga_left_translate),
                    (ImageView) itemView.findViewById(R.id.manga_left_flag),
                    (TextView) itemView.findViewById(R.id.manga_left_ranking),
                    (ImageView) itemView.findViewById(R.id.manga_left_user),
                    itemView.findViewById(R.id.manga_left_click_area),
                    (TextView) itemView.findViewById(R.id.manga_left_nickname),
                    (ImageView) itemView.findViewById(R.id.manga_left_lang));

            this.topicViews[COL_RIGHT] = new TopicViews(
                    (ImageView) itemView.findViewById(R.id.manga_right_image),
                    (ImageView) itemView.findViewById(R.id.manga_right_fukidashi),
                    (TextView) itemView.findViewById(R.id.manga_right_text),
                    (TextView) itemView.findViewById(R.id.manga_right_translate),
                    (ImageView) itemView.findViewById(R.id.manga_right_flag),
                    (TextView) itemView.findViewById(R.id.manga_right_ranking),
                    (ImageView) itemView.findViewById(R.id.manga_right_user),
                    itemView.findViewById(R.id.manga_right_click_area),
                    (TextView) itemView.findViewById(R.id.manga_right_nickname),
                    (ImageView) itemView.findViewById(R.id.manga_right_lang));

            // Receives from onBindViewHolder the number of filled panels in the row.
            this.comawariView = (MangaComawariView) itemView.findViewById(R.id.manga_comawari);
        }
    }
}
