/*
 * Collects a profile photo, a country and a sex during the tutorial and saves them to the current
 * user's profile. onActivityCreated fills the screen from User.currentUser and wires the buttons,
 * and each setter recolours the start button through isValidParameters. Confirming runs
 * uploadImage when there is no image URL; on success it stores the URL and calls updateUser, whose
 * completion sets the tutorial state to DEFAULT and opens MainActivity. Dialog results come back
 * through onSelectPicker and onClickAlert, keyed by Dialog names used as fragment tags, and each
 * failure shows a retry alert that reruns the step that failed.
 */
package jp.co.evbelio.globalchat.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.evbelio.globalchat.MainActivity;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.TutorialV2Manager;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.api.Response;
import jp.co.evbelio.globalchat.app.Fragment;
import jp.co.evbelio.globalchat.aws.AWSClient;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragment;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragmentListener;
import jp.co.evbelio.globalchat.dialog.picker.PickerDialogFragment;
import jp.co.evbelio.globalchat.dialog.picker.PickerDialogFragmentListener;
import jp.co.evbelio.globalchat.dialog.progress.ProgressDialogFragment;
import jp.co.evbelio.globalchat.users.CropCircleTransformation;
import jp.co.evbelio.globalchat.users.Sex;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.utils.ImageUtils;
import jp.co.evbelio.globalchat.utils.LanguageManager;

import rx.Observer;

public class RegisterFragment extends Fragment implements PickerDialogFragmentListener.SinglePickerListener, AlertDialogFragmentListener {

    /**
     * Constant names are used as child fragment tags, and the callbacks turn a tag back into a
     * constant with Dialog.valueOf, which throws IllegalArgumentException for any tag not listed
     * here.
     */
    enum Dialog {
        SELECT_COUNTRY,
        CONFIRM,
        PROGRESS,
        RETRY_UPLOAD,
        RETRY_UPDATE,
    }

    private ImageButton profileImageButton;
    private TextView profileImageTextView;
    private ImageButton countryButton;
    private ImageButton maleButton;
    private ImageButton femaleButton;
    private Button startButton;
    /**
     * Set to UNKNOWN in onActivityCreated before any read, and updateUser reads sex.getId() only
     * after the confirm step, which needs a chosen sex.
     */
    private Sex sex;
    private String countryCode;
    /**
     * Null or empty means the chosen photo still has to be uploaded; otherwise it is the existing
     * or freshly uploaded URL that updateUser sends.
     */
    private String imageURL;
    /**
     * Created on each photo tap and handed back to ImageUtils.onActivityResult, so the result is
     * read from the same URI the chooser was launched with.
     */
    private Uri cameraImageUri;
    /**
     * The resized and trimmed photo; it satisfies the photo check in isValidParameters and is what
     * uploadImage sends.
     */
    private Bitmap imageBitmap;

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registeration, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        profileImageButton = (ImageButton) findViewById(R.id.profile_image_button);
        profileImageTextView = (TextView) findViewById(R.id.profile_image_text);
        countryButton = (ImageButton) findViewById(R.id.country_button);
        maleButton = (ImageButton) findViewById(R.id.male_button);
        femaleButton = (ImageButton) findViewById(R.id.female_button);
        startButton = (Button) findViewById(R.id.start_button);
        User user = User.currentUser(getActivity());
        // A user with a saved image starts with that URL, so confirming goes straight to
        // updateUser unless a new photo is picked.
        if (TextUtils.isEmpty(user.getImage_url())) {
            imageURL = null;
            profileImageButton.setImageResource(R.drawable.tutorial_profile_empty);
            profileImageTextView.setText(R.string.common_upload_photo);
        } else {
            imageURL = user.getImage_url();
            // The framed background and padding are set before Glide loads, so the placeholder and
            // the loaded image both appear inside the frame.
            setProfileImageBackground();
            Glide.with(this)
                .load(imageURL)
                .placeholder(user.getDefaultIconForUsername(getActivity()))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .bitmapTransform(new CropCircleTransformation(getActivity()))
                .into(profileImageButton);
        }
        profileImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraImageUri = ImageUtils.createImageUri();
                ImageUtils.launchChooser(RegisterFragment.this, cameraImageUri);
            }
        });
        // Once the user's country code has been changed, the button gets no click listener, so the
        // picker cannot be opened and the saved code is kept.
        if (user.isChangedCountryCode()) {
            setCountryCode(user.getCountry_code());
        } else {
            // Defaults to the device locale's region, for example "JP"; a locale with no region
            // gives an empty code, which keeps the start button gray.
            setCountryCode(Locale.getDefault().getCountry());
            countryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<String> countryNames = LanguageManager.sharedManager().getCountryNames();
                    List<String> countryCodes = LanguageManager.sharedManager().getCountryCodes();
                    // Gives -1 when the current code is not in the list, and that value is passed
                    // to the picker unchanged as the preselected row.
                    int current = countryCodes.indexOf(countryCode);
                    PickerDialogFragment pickerDialog = PickerDialogFragment.newInstance(countryNames, current);
                    pickerDialog.show(getChildFragmentManager(), Dialog.SELECT_COUNTRY.name());
                }
            });
        }
        // Always starts unchosen, even if the stored user has a sex, so one of the two buttons
        // must be tapped before starting.
        setSex(Sex.UNKNOWN);
        maleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSex(Sex.MALE);
            }
        });
        femaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSex(Sex.FEMALE);
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the fields are incomplete the tap does nothing; the gray background is the
                // only sign.
                if (isValidParameters()) {
                    AlertDialogFragment.newInstance(null, getString(R.string.common_error_change_country_and_sex),
                        getString(R.string.common_decide), getString(R.string.common_cancel))
                        .show(RegisterFragment.this.getChildFragmentManager(), Dialog.CONFIRM.name());
                }
            }
        });
        updateStartButton();  // 初期状態でボタンを更新
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results for other request codes leave the current photo and URL
        // untouched.
        if (ImageUtils.isImageResult(requestCode) && Activity.RESULT_OK == resultCode) {
            ImageUtils.onActivityResult(getActivity(), requestCode, data, cameraImageUri, new ImageUtils.OnGetImageCallback() {
                @Override
                public void onGetImage(Bitmap bitmap) {
                    if (bitmap != null) {
                        profileImageTextView.setText(R.string.common_change);
                        // The resized and trimmed copy is kept for upload, and a rounded drawable
                        // of that same bitmap is what the button shows.
                        imageBitmap = ImageUtils.trimmingBitmap(ImageUtils.resizeBitmap(bitmap));
                        RoundedBitmapDrawable drawable = (RoundedBitmapDrawable) ImageUtils.roundBitmapDrawble(getResources(), imageBitmap);
                        profileImageButton.setImageDrawable(drawable);
                        setProfileImageBackground();
                        // Clearing the URL makes the next confirm upload the new bitmap, even when
                        // the user already had an image.
                        imageURL = null;
                        updateStartButton();
                    }
                }
            });
        }
    }

    @Override
    public void onSelectPicker(String tag, int index) {
        if (tag != null) {
            switch (Dialog.valueOf(tag)) {
                case SELECT_COUNTRY:
                    // The picker index is looked up in the codes list, so it depends on names and
                    // codes being in the same order.
                    String countryCode = LanguageManager.sharedManager().getCountryCodes().get(index);
                    setCountryCode(countryCode);
                    updateStartButton();
                    break;
            }
        }
    }

    @Override
    public void onClickAlert(String tag, AlertDialogFragment.Which which) {
        if (tag != null) {
            switch (Dialog.valueOf(tag)) {
                case CONFIRM:
                    if (AlertDialogFragment.Which.POSITIVE == which) {
                        // An empty URL means the bitmap has not been uploaded yet; otherwise only
                        // the profile request is needed.
                        if (TextUtils.isEmpty(imageURL)) {
                            uploadImage();
                        } else {
                            updateUser();
                        }
                    }
                    break;
                // A retry starts again from the step that failed, so a failed upload repeats the
                // upload and then the profile update.
                case RETRY_UPLOAD: {
                    if (AlertDialogFragment.Which.POSITIVE == which) {
                        uploadImage();
                    }
                    break;
                }
                // Retrying here calls updateUser directly, so no progress dialog is shown while
                // the repeated request runs.
                case RETRY_UPDATE: {
                    if (AlertDialogFragment.Which.POSITIVE == which) {
                        updateUser();
                    }
                    break;
                }
            }
        }
    }

    private void setProfileImageBackground() {
        // The background check means the padding and frame are applied only the first time,
        // however often a photo is set.
        if (profileImageButton.getBackground() == null) {
            // Turns 7.5 dp into pixels; at density 2.0 this gives 15, and at 3.0 it gives 22.5,
            // which rounds to 23.
            int padding = Math.round(getResources().getDisplayMetrics().density * 7.5F);
            profileImageButton.setPadding(padding, padding, padding, padding);
            profileImageButton.setBackgroundResource(R.drawable.tutorial_profile_background);
        }
    }

    private void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        int flagImageResID = LanguageManager.sharedManager().getLargeFlagImageByCountry(getActivity(), countryCode);
        countryButton.setImageResource(flagImageResID);
        updateStartButton();
    }

    private void setSex(Sex sex) {
        this.sex = sex;
        // The default branch leaves both images as they are for any value other than these three.
        switch (sex) {
            case UNKNOWN:
                maleButton.setImageResource(R.drawable.tutorial_male_off);
                femaleButton.setImageResource(R.drawable.tutorial_female_off);
                break;
            case MALE:
                maleButton.setImageResource(R.drawable.tutorial_male_on);
                femaleButton.setImageResource(R.drawable.tutorial_female_off);
                break;
            case FEMALE:
                maleButton.setImageResource(R.drawable.tutorial_male_off);
                femaleButton.setImageResource(R.drawable.tutorial_female_on);
                break;
            default:
                break;
        }
        updateStartButton();
    }

    /**
     * All three checks must pass: a photo given as a URL or a bitmap, a chosen sex, and a
     * non-empty country code.
     */
    private boolean isValidParameters() {
        boolean isValid = true;
        if (TextUtils.isEmpty(imageURL) && (null == imageBitmap)) {
            isValid = false;
        }
        if (Sex.UNKNOWN == sex) {
            isValid = false;
        }
        if (TextUtils.isEmpty(countryCode)) {
            isValid = false;
        }
        return isValid;
    }

    private void updateStartButton() {
        startButton.setBackgroundResource(isValidParameters() ? R.drawable.button_blue : R.drawable.button_gray);
    }

    private void uploadImage() {
        // The progress dialog is found later by its tag: the failure path below dismisses it,
        // while on success it stays up through updateUser until that request ends.
        ProgressDialogFragment.newInstance(getString(R.string.common_sending)).show(getChildFragmentManager(), Dialog.PROGRESS.name());
        AWSClient.sharedClient(getActivity()).upload(imageBitmap, AWSClient.ImageType.USER_PROFILE, new AWSClient.OnUploadCallback() {
            @Override
            public void onUpload(boolean success, String url) {
                // The user may have left the screen while the photo was uploading.
                if (!isAdded()) return;
                if (success) {
                    // Storing the URL means a later RETRY_UPDATE resends this URL without
                    // uploading the photo again.
                    imageURL = url;
                    updateUser();
                } else {
                    ProgressDialogFragment progress = (ProgressDialogFragment) findChildFragmentByTag(Dialog.PROGRESS.name());
                    if (progress != null) {
                        progress.dismiss();
                    }
                    AlertDialogFragment.newInstance(getString(R.string.common_error), getString(R.string.common_network_error_message),
                        getString(R.string.common_ok), getString(R.string.common_cancel))
                        .show(getChildFragmentManager(), Dialog.RETRY_UPLOAD.name());
                }
            }
        });
    }

    private void updateUser() {
        User user = User.currentUser(getActivity());
        HashMap<String, Object> params = new HashMap<>();
        // A missing nickname or comment is sent as an empty string rather than null.
        params.put("nickname", TextUtils.isEmpty(user.getNickname()) ? "" : user.getNickname());
        params.put("comment", TextUtils.isEmpty(user.getComment()) ? "" : user.getComment());
        params.put("image_url", imageURL);
        params.put("country_code", countryCode);
        params.put("sex", sex.getId());
        // The user in the response is ignored; only completion or error decides what happens next.
        ApiClient.getInstance(getActivity()).updateMe(params).subscribe(new Observer<Response<User>>() {
            @Override
            public void onCompleted() {
                // The isAdded guard stops the callback from reaching a detached fragment's
                // activity or child fragment manager.
                if (!isAdded()) return;
                ProgressDialogFragment progress = (ProgressDialogFragment) findChildFragmentByTag(Dialog.PROGRESS.name());
                if (progress != null) {
                    // The answer may come after Home was pressed and the state saved.
                    progress.dismissAllowingStateLoss();
                }
                // The state is reset before MainActivity is launched, and finishing this activity
                // keeps Back from returning to the tutorial.
                TutorialV2Manager.sharedInstance().setState(TutorialV2Manager.State.DEFAULT);
                MainActivity.launch(getActivity());
                getActivity().finish();
            }

            @Override
            public void onError(Throwable e) {
                if (!isAdded()) return;
                ProgressDialogFragment progress = (ProgressDialogFragment) findChildFragmentByTag(Dialog.PROGRESS.name());
                if (progress != null) {
                    progress.dismiss();
                }
                // The retry alert is tagged RETRY_UPDATE, so confirming it resends the profile
                // with the URL already stored.
                AlertDialogFragment.newInstance(getString(R.string.common_error), getString(R.string.common_network_error_message),
                    getString(R.string.common_ok), getString(R.string.common_cancel))
                    .show(getChildFragmentManager(), Dialog.RETRY_UPDATE.name());
            }

            @Override
            public void onNext(Response<User> response) {
            }
        });
    }
}
