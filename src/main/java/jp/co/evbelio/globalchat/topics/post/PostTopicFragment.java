/*
 * Screen for composing a new topic: the user enters a title and body, adds an image from the
 * camera, the gallery or a resource search (a search hit may also be a video), and chooses either
 * automatic translation or one fixed language. Posting runs validation, then an image upload when
 * no image URL is held yet, then a topics POST whose result is chained into creating a public chat
 * room, and opens the chat screen on success. The fields mCategoryId, mImageURL, mVideoId and
 * mCameraImageUri carry the selection between callbacks and are saved and restored with instance
 * state. The language choice is passed to postTopic through Settings keys. Dialog names double as
 * child fragment tags, so picker and alert callbacks can route by tag.
 */
package jp.co.evbelio.globalchat.topics.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.api.MasterDataApiClient;
import jp.co.evbelio.globalchat.api.Response;
import jp.co.evbelio.globalchat.app.Fragment;
import jp.co.evbelio.globalchat.aws.AWSClient;
import jp.co.evbelio.globalchat.chat.ChatActivity;
import jp.co.evbelio.globalchat.chat.ChatClient;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragment;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragmentListener;
import jp.co.evbelio.globalchat.dialog.image.ImageDialogFragment;
import jp.co.evbelio.globalchat.dialog.picker.PickerDialogFragment;
import jp.co.evbelio.globalchat.dialog.picker.PickerDialogFragmentListener;
import jp.co.evbelio.globalchat.dialog.player.YouTubePlayerDialogFragment;
import jp.co.evbelio.globalchat.dialog.progress.ProgressDialogFragment;
import jp.co.evbelio.globalchat.search.ResourceSearchFragment;
import jp.co.evbelio.globalchat.search.ResourceSearchResultListener;
import jp.co.evbelio.globalchat.settings.Settings;
import jp.co.evbelio.globalchat.topics.Category;
import jp.co.evbelio.globalchat.topics.Topic;
import jp.co.evbelio.globalchat.utils.GlideUrlFactory;
import jp.co.evbelio.globalchat.utils.ImageUtils;
import jp.co.evbelio.globalchat.utils.LanguageManager;

import rx.Observable;
import rx.Observer;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func1;

/**
 * Receives its own picker, alert and resource search callbacks, so dialogs and the search screen
 * report back into this fragment's state.
 */
public class PostTopicFragment
        extends Fragment
        implements PickerDialogFragmentListener.SinglePickerListener, AlertDialogFragmentListener, ResourceSearchResultListener {

    private static final String TAG = "PostTopicFragment";

    /**
     * Used both as an instance-state key and as an argument key written by the search result
     * callbacks.
     */
    private static final String KEY_IMAGE_URL = "ImageURL";
    private static final String KEY_CATEGORY_ID = "CategoryId";
    private static final String KEY_CAMERA_IMAGE_URL = "CameraImageUrl";
    private static final String KEY_VIDEO_ID = "VideoID";
    /**
     * Argument key for the preselected category; its value must parse as an int when present.
     */
    private static final String EXTRA_CATEGORY_ID = "extra_category_id";

    /**
     * Each constant's name() is the tag a child dialog is shown under, and valueOf(tag) maps the
     * tag back in onSelectPicker and onClickAlert.
     */
    private enum Dialog {
        SELECT_LANGUAGE,
        RETRY_UPLOAD,
        RETRY_POST,
        PROGRESS_POST,
    }

    /**
     * Target Uri handed to the camera; kept as a field because ImageUtils needs it again in
     * onActivityResult to read the captured photo.
     */
    private Uri mCameraImageUri;

    /**
     * Remote image URL; when non-empty, uploadImage skips the upload and posts this URL directly.
     */
    private String mImageURL;

    private int mCategoryId;

    /**
     * YouTube id of a chosen video; when set, the preview opens a player instead of an image
     * viewer and the id is sent as youtube_id.
     */
    private String mVideoId;

    public static PostTopicFragment newInstance() {
        return new PostTopicFragment();
    }

    /**
     * An empty or null id leaves the arguments bundle empty, so onActivityCreated falls back to
     * the first category.
     */
    public static PostTopicFragment newInstance(final String categoryId) {
        final PostTopicFragment fragment = new PostTopicFragment();
        final Bundle args = new Bundle();
        if (!TextUtils.isEmpty(categoryId)) {
            args.putString(EXTRA_CATEGORY_ID, categoryId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The camera Uri must survive recreation, since the fragment can be rebuilt while the
        // camera app is in front.
        outState.putInt(KEY_CATEGORY_ID, mCategoryId);
        outState.putParcelable(KEY_CAMERA_IMAGE_URL, mCameraImageUri);
        outState.putString(KEY_IMAGE_URL, mImageURL);
        outState.putString(KEY_VIDEO_ID, mVideoId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_topic_post, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final View v = getView();
        if (v == null) {
            return;
        }

        getActionBar().hide();

        final Bundle b = getArguments();
        boolean found = false;
        if (b != null) {
            final String cid = b.getString(EXTRA_CATEGORY_ID, null);
            if (!TextUtils.isEmpty(cid)) {
                // The argument id counts only if it matches a category in the master data Realm;
                // otherwise found stays false.
                final List<Category> categories = Category.fetchAll(Realm.getInstance(activity.getApplicationContext(), MasterDataApiClient.MASTERDATA_FILE_NEME));
                // Throws NumberFormatException on a non-numeric id.
                final int id = Integer.parseInt(cid);
                for (final Category category : categories) {
                    if (id == (int)category.getId()) {
                        mCategoryId = id;
                        found = true;
                        break;
                    }
                }
            }
        }
        // Fall back to the first category when no matching one was given
        if (!found) {
            // Assumes the master data holds at least one category.
            mCategoryId = (int)Category.fetchAll(Realm.getInstance(activity.getApplicationContext(), MasterDataApiClient.MASTERDATA_FILE_NEME)).first().getId();
        }

        // Saved state wins over the category worked out from the arguments, so a rebuilt screen
        // keeps what the user had.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            mCategoryId = savedInstanceState.getInt(KEY_CATEGORY_ID);
            mCameraImageUri = savedInstanceState.getParcelable(KEY_CAMERA_IMAGE_URL);
            mImageURL = savedInstanceState.getString(KEY_IMAGE_URL);
            mVideoId = savedInstanceState.getString(KEY_VIDEO_ID);
        } else {
            // Outside a restore, image and video come from the arguments, where
            // setSearchImageResult and setSearchMovieResult put them.
            mImageURL = getArguments().getString(KEY_IMAGE_URL);
            mVideoId = getArguments().getString(KEY_VIDEO_ID);
        }

        // Listeners are set before initView loads the preview image.
        initListener(activity, v);
        initView(activity, v);
    }

    @Override
    public void onSelectPicker(final String tag, final int which) {
        final Context c = getActivity().getApplicationContext();
        // Throws IllegalArgumentException for a tag that names no Dialog constant.
        switch (Dialog.valueOf(tag)) {
            case SELECT_LANGUAGE: {
                final EditText editTextLanguage = (EditText)findViewById(R.id.edit_text_language);
                final LanguageManager languageManager = LanguageManager.sharedManager();
                // which indexes both the names list and the codes list, so the two lists are
                // assumed to be in the same order.
                editTextLanguage.setText(languageManager.getLanguageNames().get(which));
                Settings.set(c, R.string.key_post_topic_language_code,
                             languageManager.getLanguageCodes().get(which));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks are ignored, and so are request codes that ImageUtils does not
        // own.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        if (!ImageUtils.isImageResult(requestCode)) {
            return;
        }
        ImageUtils.onActivityResult(getActivity(), requestCode, data, mCameraImageUri, new ImageUtils.OnGetImageCallback() {
            @Override
            public void onGetImage(Bitmap bitmap) {
                if (bitmap != null) {
                    final ImageView imagePreview = (ImageView)findViewById(R.id.image_preview);
                    imagePreview.setVisibility(View.VISIBLE);
                    imagePreview.setImageBitmap(bitmap);
                    // A local bitmap replaces any remote image or video, so both are cleared;
                    // uploadImage then finds no URL and uploads the bitmap.
                    mImageURL = null;
                    mVideoId = null;
                }
            }
        });
    }

    private void initListener(final Activity activity, final View v) {
        v.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });

        v.findViewById(R.id.button_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A fresh Uri is made for each capture and stored before launching, so
                // onActivityResult can read the file.
                mCameraImageUri = ImageUtils.createImageUri();
                ImageUtils.launchCamera(PostTopicFragment.this, mCameraImageUri);
            }
        });

        v.findViewById(R.id.button_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ImageUtils.launchGallery(PostTopicFragment.this);
            }
        });

        v.findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showFullscreenFragment(ResourceSearchFragment.newInstance());
            }
        });

        v.findViewById(R.id.image_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Video first, then a remote URL, then the bitmap shown in the preview.
                if (TextUtils.isEmpty(mVideoId)) {
                    if (mImageURL != null) {
                        ImageDialogFragment.newInstanceShow(mImageURL, getChildFragmentManager());
                    } else {
                        ImageDialogFragment.newInstanceShow(getImage(), getChildFragmentManager());
                    }
                } else {
                    YouTubePlayerDialogFragment.newInstance(mVideoId).show(getChildFragmentManager(), null);
                }
            }
        });

        final Context context = getActivity().getApplicationContext();
        final RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radio_group_language);
        final EditText editTextLanguage = (EditText)v.findViewById(R.id.edit_text_language);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                // Only the auto-translate button means multi-language; any other checked id means
                // a fixed language.
                final boolean isMultiLanguage = R.id.radio_button_auto_translate == checkedId;
                refreshEnabledEditTextLanguage(context, editTextLanguage, isMultiLanguage);
            }
        });

        final LanguageManager languageManager = LanguageManager.sharedManager();
        final List<String> languages = languageManager.getLanguageNames();
        // Position of the device's display language name in the names list, or the first entry
        // when it is not listed; the codes list is indexed by the same position.
        final int defaultLanguageIndex = Math.max(0, languages.indexOf(Locale.getDefault().getDisplayLanguage()));
        // The stored choice from an earlier session takes priority over the device language.
        final String languageCode = Settings.getString(context, R.string.key_post_topic_language_code,
                                                       LanguageManager.sharedManager().getLanguageCodes().get(defaultLanguageIndex));
        editTextLanguage.setText(LanguageManager.sharedManager().getLanguageDisplayName(context, languageCode));
        // The tag holds the language code; refreshEnabledEditTextLanguage reads it back when a
        // fixed language is chosen.
        editTextLanguage.setTag(languageCode);
        // Starts in multi-language mode, so the field is disabled until the user picks a fixed
        // language.
        refreshEnabledEditTextLanguage(context, editTextLanguage, true);

        editTextLanguage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The field acts as a button: the keyboard is hidden and a picker opens,
                // preselected at the device-language index rather than the current choice.
                if (hasFocus) {
                    hideSoftwareKeyboard(v);
                    final PickerDialogFragment fragment = PickerDialogFragment.newInstance(languages, defaultLanguageIndex);
                    fragment.show(getChildFragmentManager(), Dialog.SELECT_LANGUAGE.name());
                }
            }
        });

        v.findViewById(R.id.button_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Validation shows its own toast on failure, so nothing more is done here.
                if (checkParams(activity.getApplicationContext())) {
                    Log.d(TAG, "save");

                    uploadImage();
                }
            }
        });
    }

    /**
     * Settings keep a stored code only while in fixed-language mode. Turning multi-language on
     * moves the stored code (or the device language if none) into the field's tag and clears the
     * setting; turning it off writes the tag back. Example: stored "ja", auto on, leaves tag "ja"
     * and the setting null; auto off restores "ja".
     */
    private void refreshEnabledEditTextLanguage(final Context c, final EditText editTextLanguage, final boolean isMultiLanguage) {
        if (isMultiLanguage) {
            editTextLanguage.setEnabled(false);

            final String languageCode = Settings.getString(c, R.string.key_post_topic_language_code, Locale.getDefault().getLanguage());
            editTextLanguage.setTag(languageCode);

            Settings.set(c, R.string.key_post_topic_language_code, null);
        } else {
            editTextLanguage.setEnabled(true);

            // The tag is always set by this point, because initListener sets it before any radio
            // change can arrive.
            Settings.set(c, R.string.key_post_topic_language_code, editTextLanguage.getTag().toString());
        }
        // postTopic reads this flag to decide whether to send a language.
        Settings.set(c, R.string.key_post_topic_multi_language, isMultiLanguage);
    }

    private void initView(final Activity activity, final View v) {
        final ImageView imagePreview = (ImageView)findViewById(R.id.image_preview);
        imagePreview.setVisibility(View.VISIBLE);
        // Loads mImageURL through the app's Glide URL factory; the preview is made visible even
        // when no URL is set.
        Glide.with(this).load(GlideUrlFactory.getInstance(activity.getApplicationContext()).create(mImageURL)).into(imagePreview);
    }

    @Override
    public void setSearchImageResult(String imageURL) {
        // 画像が選択された場合は画像のみを再設定する
        getArguments().remove(KEY_VIDEO_ID);
        // Dropping the video id makes sure an image result is never posted as a video.
        getArguments().putString(KEY_IMAGE_URL, imageURL);
    }

    @Override
    public void setSearchMovieResult(String videoID, String videoImageURL) {
        // 動画が選択された場合は画像URLとVideoIDを保持する
        getArguments().putString(KEY_VIDEO_ID, videoID);
        getArguments().putString(KEY_IMAGE_URL, videoImageURL);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Restores the action bar that onActivityCreated hid.
        getActionBar().show();
    }

    private String getTitle() {
        return ((EditText)findViewById(R.id.edit_text_title)).getText().toString();
    }

    private String getDescription() {
        return ((EditText)findViewById(R.id.edit_text_desc)).getText().toString();
    }

    private Bitmap getImage() {
        final ImageView imagePreview = (ImageView)findViewById(R.id.image_preview);
        // Assumes the preview drawable is a BitmapDrawable whenever one is set.
        return imagePreview.getDrawable() == null ? null : ((BitmapDrawable)imagePreview.getDrawable()).getBitmap();
    }

    /**
     * Checks run in order and stop at the first failure, so only one toast appears: title, then
     * body, then some image or video, then a language mode.
     */
    private boolean checkParams(final Context context) {
        boolean ret = true;

        if (TextUtils.isEmpty(getTitle())) {
            Toast.makeText(context, R.string.post_topic_error_title, Toast.LENGTH_SHORT).show();
            ret = false;
        } else if (TextUtils.isEmpty(getDescription())) {
            Toast.makeText(context, R.string.post_topic_error_body, Toast.LENGTH_SHORT).show();
            ret = false;
        } else if (mVideoId == null && mImageURL == null && getImage() == null) {
            Toast.makeText(context, R.string.post_topic_error_image, Toast.LENGTH_SHORT).show();
            ret = false;
        } else {
            final RadioGroup group = (RadioGroup)findViewById(R.id.radio_group_language);
            // -1 means no radio button is checked.
            if (group.getCheckedRadioButtonId() == -1) {
                Toast.makeText(context, R.string.post_topic_error_language, Toast.LENGTH_SHORT).show();
                ret = false;
            }
        }

        return ret;
    }

    private void uploadImage() {
        final View view = getView();
        if (view == null) {
            return;
        }

        // The button stays disabled while the request runs, to stop repeat posts; each end path
        // below turns it back on.
        view.findViewById(R.id.button_post).setEnabled(false);

        {
            // The progress dialog is found again by its tag when the upload or the post ends.
            final ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(getString(R.string.common_sending));
            fragment.show(getChildFragmentManager(), Dialog.PROGRESS_POST.name());
        }

        // With no URL the preview bitmap is uploaded first; the URL it returns is stored in
        // mImageURL, so a later retry skips the upload.
        if (TextUtils.isEmpty(mImageURL)) {
            AWSClient.sharedClient(getActivity()).upload(getImage(), AWSClient.ImageType.TOPIC, new AWSClient.OnUploadCallback() {
                @Override
                public void onUpload(boolean success, String url) {
                    if (success) {
                        Log.d(TAG, "...success");
                        mImageURL = url;
                        postTopic();
                    } else {
                        // On a failed upload the progress dialog goes and a retry alert appears;
                        // its positive button calls uploadImage again.
                        view.findViewById(R.id.button_post).setEnabled(true);

                        {
                            final ProgressDialogFragment fragment = (ProgressDialogFragment)findChildFragmentByTag(Dialog.PROGRESS_POST.name());
                            if (fragment != null) {
                                fragment.dismiss();
                            }
                        }

                        final AlertDialogFragment fragment = AlertDialogFragment.newRetryInstance();
                        fragment.show(getChildFragmentManager(), Dialog.RETRY_UPLOAD.name());
                    }
                }
            });
        } else {
            postTopic();
        }
    }

    private void postTopic() {
        final Map<String, Object> params = new HashMap<>();
        params.put("title", getTitle());
        params.put("body", getDescription());
        params.put("category_id", mCategoryId);
        // Holds either the uploaded URL, the search image or the video thumbnail.
        params.put("resource_url", mImageURL);
        if (mVideoId != null) {
            params.put("youtube_id", mVideoId);
        }

        final Context c = getActivity().getApplicationContext();
        // A missing setting counts as multi-language, and then no language parameter is sent.
        final boolean isMultiLanguage = Settings.getBool(c, R.string.key_post_topic_multi_language, true);
        final String languageCode = Settings.getString(c, R.string.key_post_topic_language_code, null);
        if (!isMultiLanguage) {
            // Example: fixed mode with the stored code null and a device language of "en" sends
            // language "en".
            params.put("language", languageCode != null ? languageCode : Locale.getDefault().getLanguage());
        }

        final View view = getView();
        if (view == null) {
            return;
        }

        ApiClient.getInstance(c)
                 .post("topics", params, TypeToken.get(Topic.class))
                 .flatMap(new Func1<Response<Topic>, Observable<Topic>>() {
                     @Override
                     public Observable<Topic> call(final Response<Topic> response) {
                         final Topic topic = response.getResult();
                         return ChatClient.getInstance(c)
                                          .createPublicChatRoom(topic)
                                          .doOnError(new Action1<Throwable>() {
                                              @Override
                                              public void call(Throwable throwable) {
                                                  // Fire-and-forget delete of the just-created topic,
                                                  // so that a failed chat room setup leaves no topic
                                                  // without a room; the error still reaches onError,
                                                  // which offers a retry. A failed delete is ignored.
                                                  ApiClient.getInstance(c).delete("topics/" + String.valueOf(topic.getId()), null, new TypeToken<Object>() {})
                                                           .subscribe(Actions.empty(), Actions.empty());
                                              }
                                          })
                                          .map(new Func1<Object, Topic>() {
                                              @Override
                                              public Topic call(final Object ignored) {
                                                  return topic;
                                              }
                                          });
                     }
                 })
                 .subscribe(new Observer<Topic>() {
                     @Override
                     public void onCompleted() {
                         // Runs after onNext on success; it re-enables the button and removes the
                         // progress dialog.
                         view.findViewById(R.id.button_post).setEnabled(true);

                         {
                             final ProgressDialogFragment fragment = (ProgressDialogFragment)findChildFragmentByTag(Dialog.PROGRESS_POST.name());
                             if (fragment != null) {
                                 fragment.dismiss();
                             }
                         }
                     }

                     @Override
                     public void onError(Throwable e) {
                         {
                             final ProgressDialogFragment fragment = (ProgressDialogFragment)findChildFragmentByTag(Dialog.PROGRESS_POST.name());
                             if (fragment != null) {
                                 fragment.dismiss();
                             }
                         }

                         final AlertDialogFragment fragment = AlertDialogFragment.newRetryInstance();
                         fragment.show(getChildFragmentManager(), Dialog.RETRY_POST.name());

                         view.findViewById(R.id.button_post).setEnabled(true);
                     }

                     @Override
                     public void onNext(final Topic topic) {
                         Settings.getString(c, R.string.key_post_topic_language_code, null);

                         // Closes this screen before opening the chat for the new topic.
                         onBackPressed();
                         ChatActivity.launch(PostTopicFragment.this.getActivity(), topic);
                     }
                 });
    }

    @Override
    public void onClickAlert(final String tag, final AlertDialogFragment.Which which) {
        // Alerts shown without a tag are ignored.
        if (tag == null) {
            return;
        }
        switch (Dialog.valueOf(tag)) {
            // Both retry cases call uploadImage, which only uploads again when no image URL is
            // stored yet.
            case RETRY_UPLOAD:
                switch (which) {
                    case POSITIVE:
                        uploadImage();
                        break;

                    default:
                        break;
                }
                break;

            case RETRY_POST:
                switch (which) {
                    case POSITIVE:
                        uploadImage();
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }
}
