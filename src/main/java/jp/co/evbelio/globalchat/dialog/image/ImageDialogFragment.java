/*
 * Shows a single image in a dialog, either from a Bitmap passed in the arguments or loaded with
 * Glide from a URL with an optional placeholder. The static factories write the source into the
 * fragment's arguments, and the newInstanceShow helpers also show the fragment under its class
 * name as tag. onActivityCreated reads the arguments back, makes a tap on the background view
 * dismiss the dialog, and fills the image view. A Bitmap argument wins over a URL whenever it is
 * present and non-null.
 */
package jp.co.evbelio.globalchat.dialog.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.app.DialogFragment;
import jp.co.evbelio.globalchat.utils.GlideUrlFactory;

public class ImageDialogFragment extends DialogFragment {

    private static final String TAG = "ImageDialogFragment";

    private static final String KEY_IMAGE_URL = "ImageURL";
    private static final String KEY_IMAGE_BITMAP = "ImageBitmap";
    private static final String KEY_PLACEHOLDER_IMAGE_ID = "ImageId";

    /**
     * The class name is the tag, so every image dialog shares one tag in the given manager.
     */
    public static void newInstanceShow(String imageURL, FragmentManager fragmentManager) {
        ImageDialogFragment fragment = ImageDialogFragment.newInstance(imageURL);
        fragment.show(fragmentManager, fragment.getClass().getName());
    }

    public static void newInstanceShow(String imageURL, int placeholderResId, FragmentManager fragmentManager) {
        ImageDialogFragment fragment = ImageDialogFragment.newInstance(imageURL, placeholderResId);
        fragment.show(fragmentManager, fragment.getClass().getName());
    }

    public static void newInstanceShow(Bitmap bitmap, FragmentManager fragmentManager) {
        ImageDialogFragment fragment = ImageDialogFragment.newInstance(bitmap);
        fragment.show(fragmentManager, fragment.getClass().getName());
    }

    public static ImageDialogFragment newInstance(String imageURL) {
        ImageDialogFragment dialogFragment = new ImageDialogFragment();
        // Writes into getArguments() without setting a Bundle first, so this requires a freshly
        // constructed fragment to already have one.
        dialogFragment.getArguments().putString(ImageDialogFragment.KEY_IMAGE_URL, imageURL);

        return dialogFragment;
    }

    public static ImageDialogFragment newInstance(String imageURL, int placeholderResId) {
        ImageDialogFragment dialogFragment = new ImageDialogFragment();
        dialogFragment.getArguments().putString(ImageDialogFragment.KEY_IMAGE_URL, imageURL);
        // When this key is absent, as with the other factories, getInt in onActivityCreated
        // returns 0, and that value is passed to Glide's placeholder unchanged.
        dialogFragment.getArguments().putInt(KEY_PLACEHOLDER_IMAGE_ID, placeholderResId);

        return dialogFragment;
    }

    public static ImageDialogFragment newInstance(Bitmap bitmap) {
        ImageDialogFragment dialogFragment = new ImageDialogFragment();
        // Stored as a Parcelable, so the Bitmap travels with the fragment arguments.
        dialogFragment.getArguments().putParcelable(ImageDialogFragment.KEY_IMAGE_BITMAP, bitmap);

        return dialogFragment;
    }

    public ImageDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_image, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        // All setup is skipped when the fragment has no activity.
        if (activity != null) {
            // The application context is handed to Glide, so loading follows the application's
            // lifecycle rather than this dialog's.
            Context c = activity.getApplicationContext();

            String imageUrl = getArguments().getString(ImageDialogFragment.KEY_IMAGE_URL);
            Bitmap imageBitmap = getArguments().getParcelable(ImageDialogFragment.KEY_IMAGE_BITMAP);
            int placeholderResId = getArguments().getInt(KEY_PLACEHOLDER_IMAGE_ID);

            // Tapping the area around the image closes the dialog; because the dialog is
            // cancelable, back press also closes it.
            findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // URL-only instances have no bitmap, so they take the Glide branch; the URL is never
            // consulted when a Bitmap is present.
            if (getArguments().containsKey(KEY_IMAGE_BITMAP) && imageBitmap != null) {
                ImageView imageView = (ImageView) findViewById(R.id.image_view);
                imageView.setImageBitmap(imageBitmap);
            } else {
                // The URL goes through GlideUrlFactory rather than straight to Glide.
                Glide.with(c)
                        .load(GlideUrlFactory.getInstance(c).create(imageUrl))
                        .placeholder(placeholderResId)
                        .into((ImageView) findViewById(R.id.image_view));
            }
        }

    }
}
