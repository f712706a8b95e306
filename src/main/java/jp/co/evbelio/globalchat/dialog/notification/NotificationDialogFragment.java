package jp.co.evbelio.globalchat.dialog.notification;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.app.DialogFragment;

/**
 * Lists the fetched notifications, the first few at once and the rest after "show all". A tapped
 * notification is marked read, the dialog closes and the host activity, a
 * NotificationDialogFragmentListener, opens it.
 */
public class NotificationDialogFragment extends DialogFragment {

    private static final String KEY_NOTIFICATIONS = "notifications";

    public static NotificationDialogFragment newInstance(Notifications notifications) {
        NotificationDialogFragment fragment = new NotificationDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_NOTIFICATIONS, notifications);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_notification, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();

        // Tapping the area around the list closes the dialog.
        findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Notifications notifications = getArguments().getParcelable(KEY_NOTIFICATIONS);
        List<Notification> items = notifications.getNotifications();

        final NotificationDialogAdapter adapter = new NotificationDialogAdapter(activity, items);
        ListView listView = (ListView) findViewById(R.id.notification_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Notification notification = (Notification) adapter.getItem(position);
                // The adapter greys out unread rows by these stored ids.
                notification.setRead(activity.getApplicationContext());
                dismiss();

                if (activity instanceof NotificationDialogFragmentListener) {
                    ((NotificationDialogFragmentListener) activity).onClickNotification(notification);
                }
            }
        });

        // The adapter shows PRE_SHOW_ITEM_COUNT rows until showAll; the button appears only when
        // there are more.
        final View showAllButton = findViewById(R.id.notification_show_all);
        if (items.size() > NotificationDialogAdapter.PRE_SHOW_ITEM_COUNT) {
            showAllButton.setVisibility(View.VISIBLE);
            showAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.showAll();
                    showAllButton.setVisibility(View.GONE);
                }
            });
        } else {
            showAllButton.setVisibility(View.GONE);
        }
    }
}
