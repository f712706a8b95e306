/*
 * Runs a scripted word-request chat. The screen opens with two description messages. Each message
 * the user sends is logged as an analytics event, added as their own row, and answered by a random
 * canned reply plus a confirmation. Views are found on the host activity once it exists, the
 * WordRequestAdapter holds the growing message list, and a text watcher keeps the send button
 * enabled only while the input has text.
 */
package jp.co.evbelio.globalchat.word_request;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import jp.co.evbelio.globalchat.Application;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.app.Fragment;
import jp.co.evbelio.globalchat.chat.ChatEditText;
import jp.co.evbelio.globalchat.utils.LanguageManager;

public class WordRequestFragment extends Fragment {

    private ListView mMessagesContainer;
    private ChatEditText mMessageEditText;
    private Button mSendButton;

    private WordRequestAdapter mAdapter;

    /**
     * Language code that goes into the analytics action name.
     */
    private String mLanguage;

    public static WordRequestFragment newInstance() {
        return new WordRequestFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_word_request, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        final FragmentActivity activity = getActivity();

        // Without an activity, no views are looked up and no listeners are set.
        if (activity == null)
            return;

        // These are looked up on the activity, not on this fragment's root view, so the first
        // matching view in the activity's hierarchy is the one used.
        mMessagesContainer = (ListView) activity.findViewById(R.id.messages_container);
        mMessageEditText = (ChatEditText) activity.findViewById(R.id.message_edit);
        mSendButton = (Button) activity.findViewById(R.id.chat_send_button);

        // The device locale's language code goes through LanguageManager, and the result is kept
        // for the analytics action.
        mLanguage = LanguageManager.getAvailableLanguage(Locale.getDefault().getLanguage());

        // Two intro messages, neither of them owned by the user, fill the list before any input.
        List<WordRequestMessage> messages = new ArrayList<>();
        messages.add(new WordRequestMessage(getString(R.string.word_request_desc_1), false));
        messages.add(new WordRequestMessage(getString(R.string.word_request_desc_2), false));

        mAdapter = new WordRequestAdapter(activity, messages);
        mMessagesContainer.setAdapter(mAdapter);

        mMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sending is enabled only when the input is non-empty, and clearing the input
                // after a send disables it again.
                mSendButton.setEnabled(!TextUtils.isEmpty(s));
            }
        });
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(mMessageEditText.getText())) {
                    String message = mMessageEditText.getText().toString();

                    // The action is "request_" plus the language, so a language of "en" gives
                    // "request_en". The label carries the full typed text and the value is 1.
                    HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                            .setCategory("WordRequestSend")
                            .setAction(TextUtils.concat("request_", mLanguage).toString())
                            .setLabel(message)
                            .setValue(1);

                    Application application = (Application) activity.getApplication();
                    // The screen name is set on the shared tracker before the hit is sent.
                    application.tracker.setScreenName("PublicChat");
                    application.tracker.send(builder.build());

                    // The user's row goes in first and the auto replies after it, so the order is
                    // request, reply, confirmation.
                    mAdapter.addMessage(new WordRequestMessage(message, true));
                    receiveAutoMessages();

                    // Scrolls to the last row, which exists only after all three rows are added.
                    // With two intro rows, for example, the first send leaves five rows and
                    // selects index 4.
                    mMessagesContainer.setSelection(mAdapter.getMessages().size() - 1);
                    mMessageEditText.setText("");
                    hideSoftwareKeyboard(mMessageEditText);
                }
            }
        });

    }

    /**
     * Picks one of five replies with equal chance, since nextInt(5) returns 0 to 4. It then always
     * adds the received confirmation, so each call appends two rows.
     */
    private void receiveAutoMessages() {
        String[] messages = {
                getString(R.string.word_request_reply_1),
                getString(R.string.word_request_reply_2),
                getString(R.string.word_request_reply_3),
                getString(R.string.word_request_reply_4),
                getString(R.string.word_request_reply_5),
        };

        int index = new Random().nextInt(messages.length);
        mAdapter.addMessage(new WordRequestMessage(messages[index], false));
        mAdapter.addMessage(new WordRequestMessage(getString(R.string.word_request_received), false));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the notification action while this fragment is shown. No menu items are inflated
        // here.
        menu.findItem(R.id.action_notification).setVisible(false);
    }

}
