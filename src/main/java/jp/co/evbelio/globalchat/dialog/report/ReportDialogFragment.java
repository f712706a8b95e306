/*
 * Shows a report dialog for a user, a topic or a single message in a topic, and posts the reason
 * the user picks to the reports endpoint. The static factories put the target id, its display
 * name, the target kind and a message id into the arguments. onActivityCreated reads these back,
 * fills the label texts and wires one button per reason to send. send turns the target kind into
 * the matching target_* parameters and closes the dialog once the request finishes or fails,
 * showing a toast in both cases.
 */
package jp.co.evbelio.globalchat.dialog.report;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.api.Response;
import jp.co.evbelio.globalchat.app.DialogFragment;

import rx.Observer;

public class ReportDialogFragment extends DialogFragment {

    private static final String KEY_REPORT_ID = "reportId";
    private static final String KEY_REPORT_TITLE = "reportTitle";
    private static final String KEY_REPORT_TYPE = "reportType";
    private static final String KEY_REPORT_MESSAGE_ID = "reportMessageId";

    /**
     * Reason codes, sent as report_type.
     */
    private static final int REPORT_TYPE_SPAM = 0;
    private static final int REPORT_TYPE_UNSUTABLE = 1;
    private static final int REPORT_TYPE_VIOLENT = 2;

    /**
     * Target kinds, kept only in the arguments and used by send to pick parameter names; they
     * share the values 0 to 2 with the reason codes, so the two sets must not be swapped.
     */
    private static final int REPORT_TYPE_USER = 0;
    private static final int REPORT_TYPE_TOPIC = 1;
    private static final int REPORT_TYPE_MESSAGE = 2;

    private static final String TAG = "ReportDialogFr";

    @NonNull
    public static ReportDialogFragment newTopicViewInstance(final long topicId, final String topicName) {
        // Topic and user reports pass an empty message id, which send never reads for these kinds.
        return ReportDialogFragment.newInstance(topicId, topicName, REPORT_TYPE_TOPIC, "");
    }

    @NonNull
    public static ReportDialogFragment newUserViewInstance(final long userId, final String userName) {
        return ReportDialogFragment.newInstance(userId, userName, REPORT_TYPE_USER, "");
    }

    @NonNull
    public static ReportDialogFragment newMessageViewInstance(final long topicId, final String messageId, final String topicName) {
        // The message id comes second here but last in the private factory, so the arguments are
        // reordered on the way through.
        return ReportDialogFragment.newInstance(topicId, topicName, REPORT_TYPE_MESSAGE, messageId);
    }

    @NonNull
    private static ReportDialogFragment newInstance(final long id, final String title, final int reportType, final String messageId) {
        final ReportDialogFragment fragment = new ReportDialogFragment();
        final Bundle args = new Bundle();
        args.putLong(KEY_REPORT_ID, id);
        args.putString(KEY_REPORT_TITLE, title);
        args.putInt(KEY_REPORT_TYPE, reportType);
        args.putString(KEY_REPORT_MESSAGE_ID, messageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setIsCustomLayout(false);
        super.onCreate(savedInstanceState);
        // Uses a frameless alert theme, so the inflated layout draws the whole dialog, including
        // its own close button.
        setStyle(STYLE_NO_FRAME, R.style.Base_Theme_AppCompat_Dialog_Alert);
    }

    @Override
    public Dialog onCreateDialog(final Bundle bundle) {
        final Dialog dialog = super.onCreateDialog(bundle);
        // Unlike the progress dialog, this one closes on a touch outside it.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_report, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();
        // With no activity or view there is nothing to bind, and the dialog stays without
        // listeners.
        if (activity == null) {
            return;
        }

        final View view = getView();
        if (view == null) {
            return;
        }

        // The application context outlives this dialog, so the toasts in send can still be shown
        // after the fragment is gone.
        final Context c = activity.getApplicationContext();
        final long id = getArguments().getLong(KEY_REPORT_ID);
        String title = getArguments().getString(KEY_REPORT_TITLE);
        // A null topic or user name falls back to a generic unknown label in all four texts.
        if (title == null) {
            title = getString(R.string.common_unknown);
        }
        final int type = getArguments().getInt(KEY_REPORT_TYPE);
        final String messageId = getArguments().getString(KEY_REPORT_MESSAGE_ID);
        ((TextView)view.findViewById(R.id.report_description)).setText(getString(R.string.report_description, title));
        ((TextView)view.findViewById(R.id.report_spam_text)).setText(getString(R.string.report_spam, title));
        ((TextView)view.findViewById(R.id.report_unsutable_text)).setText(getString(R.string.report_unsutable, title));
        ((TextView)view.findViewById(R.id.report_violent_text)).setText(getString(R.string.report_violent, title));

        // The three reason listeners capture the same id, kind and message id and differ only in
        // the reason code. Nothing disables the buttons while a post is pending, so each press
        // sends its own request.
        final View.OnClickListener reportSpamListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "---click spam ID: " + id);
                send(c, id, type, messageId, REPORT_TYPE_SPAM);
            }
        };
        view.findViewById(R.id.report_spam).setOnClickListener(reportSpamListener);

        final View.OnClickListener reportUnsutableListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "---click unsutable ID: " + id);
                send(c, id, type, messageId, REPORT_TYPE_UNSUTABLE);
            }
        };
        view.findViewById(R.id.report_unsutable).setOnClickListener(reportUnsutableListener);

        final View.OnClickListener reportViolentListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "---click violent ID: " + id);
                send(c, id, type, messageId, REPORT_TYPE_VIOLENT);
            }
        };
        view.findViewById(R.id.report_violent).setOnClickListener(reportViolentListener);

        final View.OnClickListener reportCloseListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button sends no report and goes through onBackPressed.
                onBackPressed();
            }
        };
        view.findViewById(R.id.popup_report_close).setOnClickListener(reportCloseListener);
    }

    private void send(final Context c, final long id, final int type, final String messageId, final int reportType) {
        final HashMap<String, Object> params = new HashMap<>();
        // For example, a spam report on message m in topic 5 posts report_type 0, target_topic_id
        // 5 and target_message_id m.
        params.put("report_type", reportType);
        // A kind outside the three cases adds no target parameter, but the post is still made.
        switch (type) {
            case REPORT_TYPE_TOPIC:
                params.put("target_topic_id", id);
                break;
            case REPORT_TYPE_MESSAGE:
                params.put("target_topic_id", id);
                params.put("target_message_id", messageId);
                break;
            case REPORT_TYPE_USER:
                params.put("target_user_id", id);
                break;
        }

        // The response body is never read: onNext is empty, and completion alone counts as
        // success.
        ApiClient.getInstance(c).post("reports", params, TypeToken.get(Report.class))
                .subscribe(new Observer<Response<Report>>() {

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "...success");
                        Toast.makeText(c, R.string.report_sent, Toast.LENGTH_SHORT).show();
                        // A dialog destroyed before the answer (e.g. by a rotation) has nothing to dismiss.
                        if (!isAdded()) return;
                        ReportDialogFragment.this.dismiss();
                    }

                    @Override
                    public void onError(final Throwable e) {
                        Log.d(TAG, "...error" + e.getMessage());
                        Toast.makeText(c, R.string.common_network_error_message, Toast.LENGTH_SHORT).show();
                        // A failed post also closes the dialog, so the user must reopen it to try
                        // again.
                        if (!isAdded()) return;
                        ReportDialogFragment.this.dismiss();
                    }

                    @Override
                    public void onNext(final Response<Report> report) {
                    }
                });
    }

}
