/*
 * Shows a pop-up for a topic, with a white arrow drawn in code and a full-screen background that
 * dismisses it on tap. The topic comes from the arguments, and only the topic's owner sees the
 * close-now button. That button opens a yes/no alert in the child fragment manager, tagged with a
 * Dialog name. onClickAlert turns that tag back into a Dialog value and, on a positive answer,
 * sends a finish request for the topic. On success it dismisses the pop-up and calls back on the
 * host ChatActivity; on failure it shows a network error alert.
 */
package jp.co.evbelio.globalchat.dialog.popup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.reflect.TypeToken;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.api.Response;
import jp.co.evbelio.globalchat.app.DialogFragment;
import jp.co.evbelio.globalchat.chat.ChatActivity;
import jp.co.evbelio.globalchat.chat.Messageable;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragment;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragmentListener;
import jp.co.evbelio.globalchat.topics.Topic;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.utils.ViewUtils;

import rx.Observable;
import rx.functions.Action1;

public class TopicRemainDialogFragment extends DialogFragment implements AlertDialogFragmentListener {

    /**
     * Read from the arguments in onActivityCreated, then replaced by the server's copy once the
     * finish request succeeds.
     */
    private Topic mTopic;

    /**
     * A null topic leaves the fragment with no arguments, so onActivityCreated skips the whole
     * close-now setup and mTopic stays unset.
     */
    public static TopicRemainDialogFragment newInstance(Topic topic) {
        TopicRemainDialogFragment fragment = new TopicRemainDialogFragment();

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
        // Lets the back key and touches outside the window close the pop-up.
        setCancelable(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_topic_remain, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The root background view covers the screen, so a tap anywhere outside the content closes
        // the pop-up.
        findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Upward-pointing white triangle
        ViewUtils.setBackground(findViewById(R.id.arrow_up), new ShapeDrawable(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                Path path = new Path();
                // The path runs bottom-left, top-centre, bottom-right; on a 20×10 canvas that is
                // (0,10), (10,0), (20,10).
                path.moveTo(0, canvas.getHeight());
                // The float divisor keeps the half pixel of an odd width, so 21 gives a tip at
                // 10.5 rather than 10.
                path.lineTo(canvas.getWidth() / 2.f, 0);
                path.lineTo(canvas.getWidth(), canvas.getHeight());
                path.close();

                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);

                canvas.drawPath(path, paint);
            }
        }));

        Bundle bundle = getArguments();
        if (bundle != null) {
            mTopic = bundle.getParcelable(Messageable.EXTRA_MESSAGEABLE);

            final View closeNowButton = findViewById(R.id.close_now_button);
            // Ownership is decided by comparing usernames, so any other viewer has the button
            // removed from the layout.
            if (!mTopic.getUser().getUsername().equals(User.currentUser(getActivity().getApplicationContext()).getUsername())) {
                closeNowButton.setVisibility(View.GONE);
            } else {
                closeNowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Showing the alert in the child manager, tagged FINISH_CONFIRM by enum
                        // name, is what lets onClickAlert match the answer by tag.
                        AlertDialogFragment.newInstance(
                                getString(R.string.chat_topic_finish_confirm_title),
                                getString(R.string.chat_topic_finish_confirm_body),
                                getString(R.string.common_yes),
                                getString(R.string.common_no)).show(getChildFragmentManager(), Dialog.FINISH_CONFIRM.name());
                    }
                });
            }
        }
    }

    @Override
    public void onClickAlert(String tag, final AlertDialogFragment.Which which) {
        if (tag != null) {
            // valueOf needs the tag to be exactly one of the Dialog names, the same names used
            // when the alerts are shown.
            switch (Dialog.valueOf(tag)) {
                case FINISH_CONFIRM:
                    // Only POSITIVE has a case, so a "no" answer closes the alert and does nothing
                    // more.
                    switch (which) {
                        case POSITIVE: {
                            ApiClient apiClient = ApiClient.getInstance(getActivity().getApplicationContext());
                            // Sends a PUT with no body to a path built from the topic id, so id 42
                            // gives "topics/finish/42". The TypeToken tells the client to parse
                            // the result as a Topic.
                            Observable<Response<Topic>> observable = apiClient.put("topics/finish/" + Long.toString(mTopic.getId()), null, new TypeToken<Topic>() {
                            });
                            observable.subscribe(new Action1<Response<Topic>>() {
                                @Override
                                public void call(Response<Topic> topicResponse) {
                                    // A popup closed before the answer has no activity to go back from.
                                    if (!isAdded()) return;
                                    mTopic = topicResponse.getResult();
                                    // The pop-up is dismissed before the host activity is told to
                                    // go back.
                                    dismiss();

                                    // The cast requires the host activity to be a ChatActivity.
                                    ChatActivity activity = (ChatActivity) getActivity();
                                    activity.onBackPressed();

                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    if (!isAdded()) return;
                                    // The error alert is tagged FINISH_ERROR, which has no case in
                                    // onClickAlert, so pressing OK only closes it.
                                    AlertDialogFragment.newInstance(getString(R.string.common_network_error_title), getString(R.string.common_network_error_message),
                                            getString(R.string.common_ok)).show(getChildFragmentManager(), Dialog.FINISH_ERROR.name());
                                }
                            });
                            break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Each constant's name doubles as the fragment tag of an alert, which ties a shown alert to
     * its branch in onClickAlert.
     */
    private enum Dialog {
        FINISH_CONFIRM,
        FINISH_ERROR,
    }
}
