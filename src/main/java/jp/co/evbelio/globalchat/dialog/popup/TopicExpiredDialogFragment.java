/*
 * Tells the user a topic has expired, shows the date it will be deleted, and offers to delete it
 * now. The topic travels as an argument. Without one, only the background tap is wired, and the
 * text and buttons stay untouched. Delete sends an API delete for the topic. Success closes this
 * dialog and backs out of the hosting ChatActivity, and failure shows a network error alert.
 */
package jp.co.evbelio.globalchat.dialog.popup;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Locale;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.api.Response;
import jp.co.evbelio.globalchat.app.DialogFragment;
import jp.co.evbelio.globalchat.chat.ChatActivity;
import jp.co.evbelio.globalchat.chat.Messageable;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragment;
import jp.co.evbelio.globalchat.topics.Topic;

import rx.functions.Action1;

/**
 * トピックの有効期限が切れたことを指す DialogFragment.
 */
public class TopicExpiredDialogFragment extends DialogFragment {

    /**
     * Its names serve as fragment tags for dialogs shown from here.
     */
    enum Dialog {
        DELETE_ERROR
    }

    public static TopicExpiredDialogFragment newInstance(Topic topic) {
        TopicExpiredDialogFragment fragment = new TopicExpiredDialogFragment();
        // A null topic leaves the arguments unset, which onActivityCreated treats as nothing to
        // show.
        if (topic != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(Messageable.EXTRA_MESSAGEABLE, topic);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_topic_expired, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        Bundle bundle = getArguments();
        if (bundle != null) {
            final Topic topic = bundle.getParcelable(Messageable.EXTRA_MESSAGEABLE);
            final TextView deleteText = (TextView) findViewById(R.id.delete_text);
            // Formats the expiration as year/month/day with a fixed locale, so the text does not
            // follow the device's locale settings.
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            deleteText.setText(getResources().getString(R.string.chat_topic_delete, df.format(topic.getExpiration_at())));


            View deleteButton = findViewById(R.id.delete_button);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletes through the path built from the topic ID, so ID 42 sends
                    // "topics/42"; the response body is ignored.
                    ApiClient.getInstance(getActivity().getApplicationContext())
                            .delete("topics/" + Long.toString(topic.getId()), null, new TypeToken<Object>() {
                            })
                            .subscribe(new Action1<Response<Object>>() {
                                @Override
                                public void call(Response<Object> topicResponse) {
                                    // A dialog closed before the answer has no activity to go back from.
                                    if (!isAdded()) return;
                                    dismiss();

                                    // The host must be a ChatActivity for this cast; backing out
                                    // leaves the chat of the topic that was just deleted.
                                    final ChatActivity activity = (ChatActivity) getActivity();
                                    activity.onBackPressed();
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    if (!isAdded()) return;
                                    // The alert is shown from this dialog's child fragment manager
                                    // and tagged "DELETE_ERROR". This dialog stays open so the
                                    // user can try again.
                                    AlertDialogFragment.newInstance(
                                            getString(R.string.common_network_error_title),
                                            getString(R.string.common_network_error_message),
                                            getString(R.string.common_ok))
                                            .show(getChildFragmentManager(), Dialog.DELETE_ERROR.name());
                                }
                            });
                }
            });

            // Cancel only closes the dialog and leaves the topic in place.
            findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
    }
}
