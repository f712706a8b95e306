/*
 * Runs a profile-editing screen. It fills a form from the stored current user, lets the user pick
 * a photo, sex and country, caps the nickname and comment lengths, and on save validates the form
 * and may ask to confirm a sex or country change. It then uploads the photo when no remote URL is
 * held and posts every field to the API. The fields mSex, mCountryCode, mPictureBitmap and
 * mPictureUrl carry state between listeners, dialog callbacks and network callbacks. Save always
 * runs uploadImage, then postUser, then initUser to refill the form, and Dialog names are the tags
 * that route dialog results back in.
 */
package jp.co.evbelio.globalchat.users;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.api.Response;
import jp.co.evbelio.globalchat.app.Fragment;
import jp.co.evbelio.globalchat.aws.AWSClient;
import jp.co.evbelio.globalchat.chat.UserChatActivity;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragment;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragmentListener;
import jp.co.evbelio.globalchat.dialog.picker.PickerDialogFragment;
import jp.co.evbelio.globalchat.dialog.picker.PickerDialogFragmentListener;
import jp.co.evbelio.globalchat.dialog.progress.ProgressDialogFragment;
import jp.co.evbelio.globalchat.utils.ImageUtils;
import jp.co.evbelio.globalchat.utils.LanguageManager;

import rx.Observer;

/**
 * Dialog results come back through onSelectPicker and onClickAlert with the tag the dialog was
 * shown under, which is parsed with Dialog.valueOf, so every tag used here must be a Dialog name.
 */
public class EditProfileFragment extends Fragment implements PickerDialogFragmentListener.SinglePickerListener,
        AlertDialogFragmentListener {
    private static final String TAG = "EditProfileFragment";

    /**
     * Character limits applied by the two text watchers in initListener, which truncate longer
     * input.
     */
    private static int MAX_NICKNAME_COUNT = 24;
    private static int MAX_COMMENT_COUNT = 255;

    /**
     * Stays empty until initUser finds a stored code or the country picker sets one; isValid
     * refuses to save while it is empty.
     */
    private String mCountryCode = "";
    /**
     * The sex to be posted, set from the stored user in initUser and replaced by the sex picker.
     */
    private Sex mSex = Sex.UNKNOWN;
    /**
     * Made fresh on each photo tap and kept here so onActivityResult can hand it to ImageUtils
     * when the camera returns.
     */
    private Uri mCameraImageUri;

    /**
     * The photo to upload: the picked image after resizing and trimming, or, when none was picked,
     * a copy of the shown drawable made in the save listener.
     */
    private Bitmap mPictureBitmap;
    /**
     * URL of a photo already stored remotely. While it is empty, uploadImage uploads
     * mPictureBitmap first and stores the returned URL; picking a new photo clears it so the new
     * image gets uploaded.
     */
    private String mPictureUrl;

    public static EditProfileFragment newInstance() {
        return new EditProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(
                R.layout.fragment_edit_profile,
                container,
                false
        );
    }

    /**
     * Listeners are wired before the form is filled, and both steps need the host activity and the
     * inflated view, so nothing happens if either is missing.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        if (activity != null){
            View view = this.getView();
            if (view != null) {
                this.initListener(activity, view);
                this.initUser(activity, view);
            }
        }
    }

    /**
     * The tag picks which field is updated and the index selects from the list that picker was
     * shown with.
     */
    @Override
    public void onSelectPicker(String tag, int index) {
        switch (Dialog.valueOf(tag)) {
            case SELECT_SEX:
                final EditText profileSex = (EditText) findViewById(R.id.edit_profile_sex);
                // The sex picker lists UNKNOWN, MALE and FEMALE in that order and preselects by
                // getId, so this relies on each Sex id matching its position in that list.
                this.mSex = Sex.idOf(index);
                profileSex.setText(this.mSex.getText(getResources()));
                break;
            case SELECT_LANGUAGE:
                final EditText profileCountry = (EditText) findViewById(R.id.edit_profile_country);
                LanguageManager languageManager = LanguageManager.sharedManager();
                // Codes and names are read at the same index, so the two LanguageManager lists
                // must be parallel; index 2 sets the third code and shows the third name.
                this.mCountryCode = languageManager.getCountryCodes().get(index);
                profileCountry.setText(languageManager.getCountryNames().get(index));
                break;
        }
    }

    /**
     * Only successful results whose request code ImageUtils recognises are handled; a null bitmap
     * from the callback leaves the previous photo and URL untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode && ImageUtils.isImageResult(requestCode)) {
            ImageUtils.onActivityResult(getActivity(),
                    requestCode,
                    data,
                    mCameraImageUri,
                    new ImageUtils.OnGetImageCallback() {
                        @Override
                        public void onGetImage(final Bitmap bitmap) {
                            if (null != bitmap) {
                                // The image is resized, then trimmed, then shown rounded, while
                                // the unrounded trimmed bitmap is what gets uploaded.
                                EditProfileFragment.this.mPictureBitmap = ImageUtils.trimmingBitmap(
                                        ImageUtils.resizeBitmap(bitmap)
                                );
                                ImageView imageView = (ImageView) EditProfileFragment.this.findViewById(R.id.edit_profile_image);
                                imageView.setImageDrawable(
                                        ImageUtils.roundBitmapDrawble(
                                                EditProfileFragment.this.getResources(),
                                                EditProfileFragment.this.mPictureBitmap
                                        )
                                );
                                // Clearing the URL forces uploadImage to upload this new bitmap
                                // instead of reposting the old URL.
                                EditProfileFragment.this.mPictureUrl = null;
                            }
                        }
                    }
            );
        }
    }

    private void initListener(final Activity activity, final View view){
        // The application context is used for toasts and User lookups inside listeners that may
        // run after the activity has changed.
        final Context context = activity.getApplicationContext();
        final View.OnClickListener editProfileListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCameraImageUri = ImageUtils.createImageUri();
                ImageUtils.launchChooser(EditProfileFragment.this, mCameraImageUri);
            }
        };
        view.findViewById(R.id.edit_profile_image).setOnClickListener(editProfileListener);

        final EditText editProfileNickname = (EditText) view.findViewById(R.id.edit_profile_nickname);
        editProfileNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Truncates input longer than the limit, so pasting 30 characters keeps the first 24.
            // setText fires this watcher again, but the second pass is at the limit and stops
            // there.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > MAX_NICKNAME_COUNT) {
                    editProfileNickname.setText(TextUtils.substring(s, 0, MAX_NICKNAME_COUNT));
                    Toast.makeText(context, R.string.common_error_input_over, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The picker opens when the field gains focus, with the keyboard hidden first, so typing
        // into the field is never used.
        final View.OnFocusChangeListener editProfileSexListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    EditProfileFragment.this.hideSoftwareKeyboard(v);
                    User user = User.currentUser(context);
                    List<String> sexNames = new ArrayList();
                    sexNames.add(Sex.UNKNOWN.getText(getResources()));
                    sexNames.add(Sex.MALE.getText(getResources()));
                    sexNames.add(Sex.FEMALE.getText(getResources()));

                    // The preselected row comes from the stored user, not mSex, so reopening the
                    // picker before saving shows the stored value again.
                    int current = user.getSex().getId();

                    PickerDialogFragment pickerDialog = PickerDialogFragment.newInstance(
                            sexNames,
                            current
                    );
                    pickerDialog.show(getChildFragmentManager(),
                            Dialog.SELECT_SEX.name());
                }
            }
        };
        view.findViewById(R.id.edit_profile_sex).setOnFocusChangeListener(editProfileSexListener);

        final View.OnFocusChangeListener editProfileCountryListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    EditProfileFragment.this.hideSoftwareKeyboard(v);
                    User user = User.currentUser(context);
                    List<String> countryNames = LanguageManager.sharedManager().getCountryNames();
                    // getCountryIndex returns 0 for an empty or unknown code, so in that case the
                    // first country is preselected.
                    int current = getCountryIndex(user.getCountry_code());

                    PickerDialogFragment pickerDialog = PickerDialogFragment.newInstance(
                            countryNames,
                            current
                    );
                    pickerDialog.show(getChildFragmentManager(),
                            Dialog.SELECT_LANGUAGE.name());
                }
            }
        };
        view.findViewById(R.id.edit_profile_country).setOnFocusChangeListener(editProfileCountryListener);

        final EditText editProfileComment = (EditText) view.findViewById(R.id.edit_profile_comment);
        editProfileComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > MAX_COMMENT_COUNT) {
                    editProfileComment.setText(TextUtils.substring(s, 0, MAX_COMMENT_COUNT));
                    Toast.makeText(context, R.string.common_error_input_over, Toast.LENGTH_SHORT).show();
                }
            }
        });

        final View.OnClickListener editProfileCloseListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfileFragment.this.onBackPressed();
            }
        };
        view.findViewById(R.id.button_close).setOnClickListener(editProfileCloseListener);

        // Opens the chat screen for the stored user, so unsaved edits do not appear in the
        // preview.
        view.findViewById(R.id.edit_profile_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserChatActivity.launch(activity, User.currentUser(context));
            }
        });

        // Validates, makes sure a bitmap exists, then asks to confirm a changed country before a
        // changed sex. Confirming either alert goes straight to uploadImage through onClickAlert,
        // so when both changed only the country alert is shown.
        final View.OnClickListener editProfileSaveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValid(context, getView())) {
                    Log.d(TAG, "save");
                    // isValid lets this branch through only when a stored image URL exists and the
                    // view holds a drawable. That drawable is copied into a bitmap of its
                    // intrinsic size so uploadImage gets a non-null bitmap, but with mPictureUrl
                    // set this copy is never uploaded.
                    if (mPictureBitmap == null) {
                        ImageView profileImage = (ImageView) EditProfileFragment.this.findViewById(R.id.edit_profile_image);
                        Drawable drawable = profileImage.getDrawable();
                        mPictureBitmap = Bitmap.createBitmap(
                                drawable.getIntrinsicWidth(),
                                drawable.getIntrinsicHeight(),
                                Bitmap.Config.ARGB_8888
                        );
                        Canvas canvas = new Canvas(mPictureBitmap);
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);
                    }
                    // Both comparisons are against the stored user, so a pick that matches the
                    // stored value raises no alert.
                    if (!(EditProfileFragment.this.mCountryCode.equals(User.currentUser(EditProfileFragment.this.getActivity().getApplicationContext()).getCountry_code()))) {
                        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                                "",
                                getString(R.string.edit_profile_alert_country),
                                getString(R.string.common_yes),
                                getString(R.string.common_no)
                        );
                        alertDialogFragment.show(EditProfileFragment.this.getChildFragmentManager(), Dialog.ALERT_COUNTRY.name());
                    } else if (!(mSex.equals(User.currentUser(EditProfileFragment.this.getActivity().getApplicationContext()).getSex()))) {
                        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                                "",
                                getString(R.string.edit_profile_alert_sex),
                                getString(R.string.common_yes),
                                getString(R.string.common_no)
                        );
                        alertDialogFragment.show(EditProfileFragment.this.getChildFragmentManager(), Dialog.ALERT_SEX.name());
                    } else {
                        uploadImage(activity, context, mPictureBitmap);
                    }
                }
            }
        };
        view.findViewById(R.id.edit_profile_save).setOnClickListener(editProfileSaveListener);
    }

    /**
     * Refills the form from the stored user and resets mSex and mCountryCode from it. Empty stored
     * values leave their views as they are, and an empty stored country keeps the current
     * mCountryCode.
     */
    private void initUser(Activity activity, View view){
        final Context context = activity.getApplicationContext();
        User user = User.currentUser(context);

        Log.d(TAG, "load profileImage: " + user.getImage_url());
        Log.d(TAG, "load profileNickName: " + user.getNickname());
        Log.d(TAG, "load profileCountryCode: " + user.getCountry_code());
        Log.d(TAG, "load profileComment: " + user.getComment());
        if (!TextUtils.isEmpty(user.getImage_url())) {
            // The full image URL is kept for posting, while the view loads the reduced URL cropped
            // to a circle.
            mPictureUrl = user.getImage_url();
            ImageView profileImage = (ImageView) view.findViewById(R.id.edit_profile_image);
            Glide.with(this)
                    .load(user.getReducedImageUrl())
                    .bitmapTransform(new CropCircleTransformation(context))
                    .into(profileImage);
        }

        if (!TextUtils.isEmpty(user.getNickname())) {
            EditText profileNickName = (EditText) view.findViewById(R.id.edit_profile_nickname);
            profileNickName.setText(user.getNickname());
        }

        mSex = user.getSex();
        final TextView sexText = (TextView) view.findViewById(R.id.edit_profile_sex_text);
        final EditText profileSex = (EditText) view.findViewById(R.id.edit_profile_sex);
        // A known sex is shown as read-only text with the editable field hidden; only UNKNOWN
        // keeps the picker field usable.
        if (!(this.mSex == Sex.UNKNOWN)) {
            sexText.setText(this.mSex.getText(getResources()));
            profileSex.setVisibility(View.GONE);
            sexText.setVisibility(View.VISIBLE);
        } else {
            profileSex.setText(this.mSex.getText(getResources()));
            sexText.setVisibility(View.GONE);
            profileSex.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(user.getCountry_code())) {
            mCountryCode = user.getCountry_code();
            LanguageManager languageManager = LanguageManager.sharedManager();
            final TextView countryText = (TextView) view.findViewById(R.id.edit_profile_country_text);
            final EditText profileCountry = (EditText) view.findViewById(R.id.edit_profile_country);
            // Once the stored user is marked as having changed country, the country is shown as
            // read-only text; otherwise it stays editable through the picker.
            if (User.currentUser(activity.getApplicationContext()).isChangedCountryCode()) {
                countryText.setText(languageManager.getCountryNames().get(getCountryIndex(mCountryCode)));
                profileCountry.setVisibility(View.GONE);
                countryText.setVisibility(View.VISIBLE);
            } else {
                profileCountry.setText(languageManager.getCountryNames().get(getCountryIndex(mCountryCode)));
                countryText.setVisibility(View.GONE);
                profileCountry.setVisibility(View.VISIBLE);
            }
        }

        if (!TextUtils.isEmpty(user.getComment())) {
            EditText profileComment = (EditText) view.findViewById(R.id.edit_profile_comment);
            profileComment.setText(user.getComment());
        }
    }

    /**
     * Checks the photo, then the nickname, then the country, and shows one toast for the first
     * failure. The comment is not checked.
     */
    private boolean isValid(Context context, View v) {
        boolean result = true;
        User user = User.currentUser(context);
        // Fails when no new bitmap was picked and either the stored user has no image URL or the
        // image view shows nothing.
        if (null == mPictureBitmap && (TextUtils.isEmpty(user.getImage_url()) || ((ImageView) findViewById(R.id.edit_profile_image)).getDrawable() == null)) {
            Toast.makeText(context, R.string.edit_profile_error_image, Toast.LENGTH_SHORT).show();
            result = false;
        } else {
            EditText nickname = (EditText) v.findViewById(R.id.edit_profile_nickname);
            String checkNickName = nickname.getText().toString();

            // An empty nickname passes; any other must be ASCII letters and digits only, so "abc1"
            // passes while "abc_1" fails.
            if (!TextUtils.isEmpty(checkNickName) && !checkNickName.matches("[a-zA-Z0-9]+")) {
                Toast.makeText(context, R.string.edit_profile_error_nickname, Toast.LENGTH_SHORT).show();
                result = false;
            } else if (TextUtils.isEmpty(mCountryCode)) {
                Toast.makeText(context, R.string.edit_profile_error_country, Toast.LENGTH_SHORT).show();
                result = false;
            }
        }

        return result;
    }

    /**
     * Reads nickname and comment from the activity's views and sends them with the held URL,
     * country code and sex id. A failure shows a RETRY_POST alert that calls this again without
     * uploading the photo again.
     */
    private void postUser(final Activity activity, Context context){
        Log.d(TAG, "postUser");

        EditText editProfileNickName = (EditText) activity.findViewById(R.id.edit_profile_nickname);
        String profileNickName = editProfileNickName.getText().toString();

        EditText editProfileComment = (EditText) activity.findViewById(R.id.edit_profile_comment);
        String profileComment = editProfileComment.getText().toString();

        HashMap<String, Object> params = new HashMap<>();
        params.put("nickname", profileNickName);
        params.put("comment", profileComment);
        params.put("image_url", mPictureUrl);
        params.put("country_code", mCountryCode);
        params.put("sex", mSex.getId());
        // Captured before the request so onNext can tell whether this save changed the stored
        // country.
        final String previousCountryCode = User.currentUser(context).getCountry_code();

        ApiClient.getInstance(context).updateMe(params).subscribe(new Observer<Response<User>>() {
            @Override
            public void onCompleted() {
                // Each callback returns early when the fragment is detached, because it may arrive
                // after the form was closed.
                if (!isAdded()) return;
                ProgressDialogFragment progress = (ProgressDialogFragment) findChildFragmentByTag(Dialog.PROGRESS_POST.name());
                if (progress != null) {
                    // The answer may come after Home was pressed and the state saved.
                    progress.dismissAllowingStateLoss();
                }
                FragmentActivity refreshActivity = getActivity();
                if (refreshActivity != null) {
                    // The header fragment is looked up by its class name in the activity's
                    // fragment manager and refreshed only if present.
                    UserProfileHeaderFragment fragment = (UserProfileHeaderFragment) refreshActivity.getSupportFragmentManager().findFragmentByTag(UserProfileHeaderFragment.class.getName());
                    if (fragment != null) {
                        fragment.refresh();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                if (!isAdded()) return;
                // The progress dialog is found by the PROGRESS_POST tag that uploadImage showed it
                // under.
                ProgressDialogFragment progress = (ProgressDialogFragment) findChildFragmentByTag(Dialog.PROGRESS_POST.name());
                if (progress != null) {
                    progress.dismiss();
                }
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                        getString(R.string.common_error),
                        getString(R.string.common_network_error_message),
                        getString(R.string.common_ok),
                        getString(R.string.common_cancel)
                );
                // Retrying from this alert goes to onClickAlert, which calls postUser again.
                alertDialogFragment.show(getChildFragmentManager(), Dialog.RETRY_POST.name());
            }

            @Override
            public void onNext(Response<User> userResponse) {
                // A saved change of a country the user already had is the one change allowed.
                if (!TextUtils.isEmpty(previousCountryCode) && !previousCountryCode.equals(mCountryCode)) {
                    // This runs before the isAdded check, so the lock is stored even when the form
                    // has closed; the next initUser then shows the country as read-only.
                    User.currentUser(context).setChangedCountryCode();
                }
                // Refills the form from the stored user after a successful update, if the user has
                // not closed it meanwhile.
                if (!isAdded()) return;
                initUser(activity,getView());
                Log.d(TAG, "...success");
            }
        });
    }

    /**
     * A null bitmap shows a RETRY_UPLOAD alert without any network call. Otherwise a progress
     * dialog tagged PROGRESS_POST is shown, which the postUser callbacks and an upload failure
     * later dismiss by that tag.
     */
    private void uploadImage(final Activity activity, final Context context, Bitmap bitmap){
        Log.d(TAG, "uploadImage");
        if (null == bitmap) {
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                    getString(R.string.common_error),
                    getString(R.string.common_network_error_message),
                    getString(R.string.common_ok),
                    getString(R.string.common_cancel)
            );
            alertDialogFragment.show(getChildFragmentManager(), Dialog.RETRY_UPLOAD.name());
        } else {
            ProgressDialogFragment progress = ProgressDialogFragment.newInstance(getString(R.string.common_sending));
            progress.show(getChildFragmentManager(), Dialog.PROGRESS_POST.name());

            // With no remote URL held, the bitmap is uploaded as a USER_PROFILE image and its URL
            // is stored before posting; with a URL held, the post goes ahead directly.
            if (TextUtils.isEmpty(mPictureUrl)) {
                // update picture url
                AWSClient.sharedClient(activity).upload(bitmap, AWSClient.ImageType.USER_PROFILE, new AWSClient.OnUploadCallback() {
                    @Override
                    public void onUpload(boolean success, String url) {
                        // The user may have closed the form while the photo was uploading.
                        if (!isAdded()) return;
                        if (success) {
                            Log.d(TAG, "...success");
                            mPictureUrl = url;
                            postUser(activity, context);
                        } else {
                            ProgressDialogFragment progress = (ProgressDialogFragment) findChildFragmentByTag(Dialog.PROGRESS_POST.name());
                            if (progress != null) {
                                progress.dismiss();
                            }
                            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                                    getString(R.string.common_error),
                                    getString(R.string.common_network_error_message),
                                    getString(R.string.common_ok),
                                    getString(R.string.common_cancel)
                            );
                            // Confirming this alert runs uploadImage again with mPictureBitmap,
                            // which shows a new progress dialog.
                            alertDialogFragment.show(getChildFragmentManager(), Dialog.RETRY_UPLOAD.name());
                        }
                    }
                });
            } else {
                postUser(activity, context);
            }
        }
    }

    /**
     * Linear search over the LanguageManager codes that returns the first match's position and
     * falls back to 0. With three codes, a match on the third returns 2, and an empty, null or
     * unknown code returns 0.
     */
    private int getCountryIndex(String countryCode){
        LanguageManager languageManager = LanguageManager.sharedManager();
        List<String> countryCodes =  languageManager.getCountryCodes();

        int countryIndex = 0;

        for (int i = 0; i < countryCodes.size(); i++){
            String code = countryCodes.get(i);
            if (code.equals(countryCode)) {
                countryIndex = i;
                break;
            }
        }
        return countryIndex;
    }

    /**
     * A null tag is ignored, and only the positive button acts. The two confirm alerts and the
     * upload retry all resume at uploadImage, while the post retry resumes at postUser.
     */
    @Override
    public void onClickAlert(String tag, AlertDialogFragment.Which which) {
        if (tag != null) {
            final Activity activity = getActivity();
            switch (Dialog.valueOf(tag)) {
                case ALERT_SEX:
                case ALERT_COUNTRY:
                case RETRY_UPLOAD:
                    switch (which) {
                        case POSITIVE:
                            uploadImage(activity, activity.getApplicationContext(), mPictureBitmap);
                            break;
                    }
                    break;
                case RETRY_POST:
                    switch (which) {
                        case POSITIVE:
                            postUser(activity, activity.getApplicationContext());
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Each constant's name is the tag a dialog is shown under, and onSelectPicker and onClickAlert
     * turn tags back into constants with valueOf.
     */
    private enum Dialog {
        SELECT_SEX,
        SELECT_LANGUAGE,
        RETRY_UPLOAD,
        RETRY_POST,
        PROGRESS_POST,
        ALERT_COUNTRY,
        ALERT_SEX
    }
}
