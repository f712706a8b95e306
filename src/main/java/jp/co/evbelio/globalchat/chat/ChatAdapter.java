/*
 * Binds chat messages from a live Realm query to list rows, choosing for each row which side holds
 * the sender's icon and flag, which optional header and reply link appear, and whether the body is
 * text or a picture. Most per-message decisions are delegated to the ChatViewModel passed in: the
 * displayed text, the original-versus-translated state, reply indices and the kind of chat. The
 * adapter itself keeps only the "show original for all" toggle. User actions leave the adapter in
 * two ways: reply events go to the two listener interfaces set by the host, while profile, report,
 * image and video views open as dialog fragments on the given FragmentManager. A long press on
 * either kind of body opens an action menu built from the message and chat state.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.reflect.TypeToken;

import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.api.Response;
import jp.co.evbelio.globalchat.dialog.image.ImageDialogFragment;
import jp.co.evbelio.globalchat.dialog.player.YouTubePlayerDialogFragment;
import jp.co.evbelio.globalchat.dialog.profile.UserProfileDialogFragment;
import jp.co.evbelio.globalchat.dialog.report.ReportDialogFragment;
import jp.co.evbelio.globalchat.users.CropCircleTransformation;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.utils.GlideUrlFactory;
import jp.co.evbelio.globalchat.utils.LanguageManager;

import rx.Observer;

public class ChatAdapter extends RealmBaseAdapter<Message> implements ListAdapter {

    /**
     * Called when the reply link on a row is tapped, with that row's position and the index number
     * the view model resolves for the replied-to message.
     */
    public interface OnReplyTextClickListener {
        public void onReplyTextClick(int messagePosition, int replyMessageIndex);
    }
    /**
     * Called when Reply is picked from a row's long-press menu, with the row position and that
     * message's UUID.
     */
    public interface OnReplySelectListener {
        public void onReplySelect(int messagePosition, String messageUUID);
    }
    /**
     * Entries of the long-press menu; each shown title is added together with one of these in a
     * parallel list, so the tapped index maps back to its action.
     */
    private enum ActionType {
        REPLY,
        TOGGLE_SHOW_ORIGINAL,
        TOGGLE_SHOW_ORIGINAL_ALL,
        REPORT,
        COPY,
    }

    private Context mContext;

    private OnReplyTextClickListener mOnClickListener;
    private OnReplySelectListener mOnSelectListener;

    private FragmentManager mFragmentManager;
    private ChatViewModel mViewModel;

    /**
     * Adapter-wide state of the "show original for all" action: it flips on each pick, selects
     * that menu entry's wording, and is pushed to the view model. It starts false, so the first
     * pick turns originals on for all.
     */
    private boolean mIsDisplayOriginalAll = false;

    /**
     * Both listeners are optional; while one is null, the matching tap or menu choice does
     * nothing.
     */
    public void setOnReplyTextClickListener(OnReplyTextClickListener listener) {
        this.mOnClickListener = listener;
    }
    public void setOnReplySelectListener(OnReplySelectListener listener) {
        this.mOnSelectListener = listener;
    }

    public ChatAdapter(Context context,RealmResults<Message> realmResults, ChatViewModel viewModel, FragmentManager fragmentManager) {
        // The true flag asks the Realm base adapter to refresh the list itself when the query
        // results change.
        super(context, realmResults, true);
        this.mContext = context;
        this.mViewModel = viewModel;
        this.mFragmentManager = fragmentManager;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Message message = getItem(position);
        final ChatViewHolder holder;
        // Rows are recycled: a view is inflated only when none is offered, and its holder is
        // stored in the tag so later reuse skips the view lookups.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_chat_message, null);
            holder = ChatViewHolder.createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ChatViewHolder) convertView.getTag();
        }

        // isMe puts icon and flag on the right for own messages and on the left for others.
        // Visibility on both sides is set every time, because a recycled row may come from a
        // message on the other side.
        boolean isMe = User.currentUser(mContext).isMe(message.getUsername());
        // Alignment also takes the view model's isOwnMessageable result for this message, not only
        // the sender check.
        ChatViewHolder.setAlignment(mContext, holder, isMe, mViewModel.isOwnMessageable(message));

        ImageView imageView = holder.rightUserIcon;
        ImageView flagImageView = holder.rightUserFlag;
        if (isMe) {
            holder.leftUserIcon.setVisibility(View.GONE);
            holder.leftUserFlag.setVisibility(View.GONE);
            holder.rightUserIcon.setVisibility(View.VISIBLE);
            holder.rightUserFlag.setVisibility(View.VISIBLE);
        } else {
            imageView = holder.leftUserIcon;
            flagImageView = holder.leftUserFlag;
            holder.leftUserIcon.setVisibility(View.VISIBLE);
            holder.leftUserFlag.setVisibility(View.VISIBLE);
            holder.rightUserIcon.setVisibility(View.GONE);
            holder.rightUserFlag.setVisibility(View.GONE);
        }

        // The avatar goes into whichever icon view was picked above, cropped to a circle. A
        // per-username default icon is shown until the load finishes or if it fails.
        Glide.with(mContext)
                .load(message.getUser_image_url())
                .placeholder(User.getDefaultIconForUsername(mContext, message.getUsername()))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .bitmapTransform(new CropCircleTransformation(mContext))
                .into(imageView);

        flagImageView.setImageResource(LanguageManager.sharedManager().getFlagImageByCountry(mContext, message.getCountry_code()));
        final String userName = message.getUsername();
        // Tapping another user's icon fetches that profile with GET users/<username> and shows it
        // in a profile dialog when the response arrives. Errors and completion are ignored, so a
        // failed fetch shows nothing.
        View.OnClickListener userIconListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                ApiClient.getInstance(mContext)
                        .get("users/"+userName, params, TypeToken.get(User.class)).subscribe(new Observer<Response<User>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Response<User> response) {
                        User user = response.getResult();
                        UserProfileDialogFragment userProfileDialogFragment = UserProfileDialogFragment.newViewInstance(user);
                        userProfileDialogFragment.show(mFragmentManager, UserProfileDialogFragment.class.getName());
                    }
                });
            }
        };
        // Only icons of other users are wired to open a profile.
        if (!isMe) {
            imageView.setOnClickListener(userIconListener);
        }

        // The header is hidden by default and shown only in a user chat, for a position present in
        // the view model's language-changed map. An empty value selects the "auto" wording and any
        // other value the "free" wording; both include the sender's nickname.
        holder.messageTopText.setVisibility(View.GONE);
        if (mViewModel.isUserChat() && mViewModel.getLanguageChangedList().containsKey(position)) {
            if (TextUtils.isEmpty(mViewModel.getLanguageChangedList().get(position))) {
                holder.messageTopText.setText(mContext.getString(R.string.chat_change_language_auto, message.getNickname()));

            } else {
                holder.messageTopText.setText(mContext.getString(R.string.chat_change_language_free, message.getNickname()));
            }
            holder.messageTopText.setVisibility(View.VISIBLE);
        }

        // The reply link appears only when the message has a reply UUID that the view model
        // resolves to a non-empty index string. For example, an index of "12" is formatted into
        // chat_reply, and a tap passes the row position plus the numeric index.
        holder.messageReplyText.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(message.getReply_uuid())) {
            final String replyId = message.getReply_uuid();
            String replyIndex = mViewModel.getMessageIndexStringFromReplyId(replyId);
            if (!TextUtils.isEmpty(replyIndex)) {
                holder.messageReplyText.setText(mContext.getString(R.string.chat_reply, replyIndex));
                holder.messageReplyText.setVisibility(View.VISIBLE);
                holder.messageReplyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnClickListener != null) {
                            mOnClickListener.onReplyTextClick(position, mViewModel.getMessageIndexNumFromReplyId(replyId));
                        }
                    }
                });
            }
        }

        // Own messages hide the nickname. Others show the localized form from ChatNicknameUtils
        // when that is non-empty, and the raw nickname otherwise.
        if (isMe) {
            holder.messageNicknameText.setVisibility(View.GONE);
        } else {
            holder.messageNicknameText.setVisibility(View.VISIBLE);
            String nickname = message.getNickname();
            String localizedNickname = ChatNicknameUtils.getLocalizedChatNickname(mContext, nickname);
            if (!TextUtils.isEmpty(localizedNickname)) {
                nickname = localizedNickname;
            }
            holder.messageNicknameText.setText(nickname);
        }

        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                User me = User.currentUser(mContext);
                // The menu is offered only outside information chats, for senders the current user
                // is not muting, and for available messages. Otherwise false is returned, so the
                // long press is not consumed.
                if (!mViewModel.isInformation()
                        && !me.isMuting(message.getUsername())
                        && message.is_available()) {
                    final List<CharSequence> titles = new ArrayList<>();
                    final List<ActionType> types = new ArrayList<>();
                    // Reply is offered only while the chat is not expired and only on other users'
                    // messages.
                    if (!mViewModel.isExpired() && !message.getUsername().equals(me.getUsername())) {
                        titles.add(mContext.getString(R.string.chat_action_reply));
                        types.add(ActionType.REPLY);
                    }
                    // Original toggles appear when the original is already shown, or when the
                    // stored text is non-empty and differs from what the view model displays. The
                    // single and "all" toggles are always added together, and their titles reflect
                    // the current state.
                    if (mViewModel.isDispleyOriginal(message) || (!TextUtils.isEmpty(message.getMessage())&&!message.getMessage().equals(mViewModel.getMessageText(message, position)))) {
                        if (mViewModel.isDispleyOriginal(message)) {
                            titles.add(mContext.getString(R.string.chat_action_hide_original));
                        } else {
                            titles.add(mContext.getString(R.string.chat_action_original));
                        }
                        types.add(ActionType.TOGGLE_SHOW_ORIGINAL);
                        if (mIsDisplayOriginalAll) {
                            titles.add(mContext.getString(R.string.chat_action_hide_original_all));
                        } else {
                            titles.add(mContext.getString(R.string.chat_action_original_all));
                        }
                        types.add(ActionType.TOGGLE_SHOW_ORIGINAL_ALL);
                    }
                    // Report is offered only outside user chats and only on other users' messages.
                    if (!mViewModel.isUserChat() && !message.getUsername().equals(me.getUsername())) {
                        titles.add(mContext.getString(R.string.common_report));
                        types.add(ActionType.REPORT);
                    }
                    // Copy is offered for text messages; it copies the displayed text from
                    // getMessageText, not the raw stored message.
                    if (mViewModel.isTextMessage(message)) {
                        titles.add(mContext.getString(R.string.chat_action_copy));
                        types.add(ActionType.COPY);
                    }
                    // If no action qualifies, no dialog opens and false is returned.
                    if (titles.size() != 0) {
                        new AlertDialog.Builder(mContext)
                                .setItems(titles.toArray(new CharSequence[titles.size()]), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which indexes titles, and types holds the matching
                                        // action at the same index because every title is added
                                        // alongside its type.
                                        switch (types.get(which)) {
                                            case REPLY:
                                                if (mOnSelectListener != null) {
                                                    mOnSelectListener.onReplySelect(position, message.getUuid());
                                                }
                                                break;
                                            case TOGGLE_SHOW_ORIGINAL:
                                                mViewModel.toggleIsDisplayOriginal(message);
                                                break;
                                            // The adapter flag is flipped first and then pushed,
                                            // so the view model and the next menu's wording agree.
                                            case TOGGLE_SHOW_ORIGINAL_ALL:
                                                mIsDisplayOriginalAll = !mIsDisplayOriginalAll;
                                                mViewModel.setAllIsDisplayOriginal(mIsDisplayOriginalAll);
                                                break;
                                            case REPORT:
                                                // The report dialog targets this message's UUID
                                                // inside the current messageable's id.
                                                ReportDialogFragment reportDialogFragment = ReportDialogFragment.newMessageViewInstance(mViewModel.getMessageableId(),
                                                        message.getUuid(),
                                                        mContext.getString(R.string.report_message));
                                                reportDialogFragment.show(mFragmentManager, ReportDialogFragment.class.getName());
                                                break;
                                            case COPY:
                                                ClipData cd = ClipData.newPlainText("copied_text", mViewModel.getMessageText(message, position));
                                                ClipboardManager cm;
                                                cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                                cm.setPrimaryClip(cd);
                                                break;
                                            default:
                                                break;
                                        }

                                    }
                                })
                                .create()
                                .show();
                        return true;
                    }
                }
                return false;
            }

        };

        // Text messages show the bubble and hide the image area; other types do the reverse. Both
        // bodies share the same long-press listener.
        if (mViewModel.isTextMessage(message)) {
            holder.messageText.setText(mViewModel.getMessageText(message, position));
            holder.messageBackground.setVisibility(View.VISIBLE);
            holder.messageImageContainer.setVisibility(View.GONE);
            holder.messageBackground.setOnLongClickListener(longClickListener);
        } else {
            holder.messageText.setText("");
            holder.messageBackground.setVisibility(View.GONE);
            holder.messageImageContainer.setVisibility(View.VISIBLE);
            // Tapping a picture does nothing without a resource URL. A YouTube id opens the player
            // dialog; otherwise the URL opens in the image dialog.
            holder.messageImageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(message.getResource_url())) {
                        if (TextUtils.isEmpty(message.getYoutube_id())) {
                            ImageDialogFragment.newInstance(message.getResource_url()).show(mFragmentManager, null);
                        } else {
                            YouTubePlayerDialogFragment.newInstance(message.getYoutube_id()).show(mFragmentManager, null);
                        }
                    }
                }
            });
            holder.messageImageContainer.setOnLongClickListener(longClickListener);
            int type = message.getMessage_type();
            // type 3 gets a play icon overlay
            if (type == Message.MESSAGE_TYPE_YOUTUBE) {
                holder.messagePlayIcon.setVisibility(View.VISIBLE);
            } else {
                holder.messagePlayIcon.setVisibility(View.GONE);
            }
            // Type 1 is a stamp, types 2 and 3 load from the resource URL; other types show no
            // image. A recycled row drops the previous message's picture and any load still
            // pending for it first.
            Glide.clear(holder.messageImage);
            holder.messageImage.setImageDrawable(null);
            switch (type) {
                case Message.MESSAGE_TYPE_STAMP:
                    // stamp: resolved from local resources
                    int stampIndex = Message.getStampId(message);
                    // The index names a string resource "stamp_<n>" (index 4 gives "stamp_4")
                    // whose value is the drawable name. An index with no such string resource
                    // (a stamp of a newer version) shows no image.
                    if (stampIndex > 0) {
                        Resources res = mContext.getResources();
                        // A resource lookup that finds nothing returns 0, which the nameId check
                        // uses to skip the stamp.
                        int nameId = res.getIdentifier("stamp_"+String.valueOf(stampIndex), "string", mContext.getPackageName());
                        if (nameId != 0) {
                            String imageName = res.getString(nameId);
                            holder.messageImage.setImageResource(res.getIdentifier(imageName, "drawable", mContext.getPackageName()));
                        }
                    }
                    break;
                case Message.MESSAGE_TYPE_IMAGE_URL:
                case Message.MESSAGE_TYPE_YOUTUBE:
                    if (!TextUtils.isEmpty(message.getResource_url())) {
                        // Both types load the resource URL through GlideUrlFactory, and only the
                        // downloaded source data is cached on disk.
                        Glide.with(mContext)
                                .load(GlideUrlFactory.getInstance(mContext).create(message.getResource_url()))
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(holder.messageImage);
                    }
                    break;
                default:
                    break;
            }
        }

        // The footer is "#" plus the 1-based position, then the creation time as yyyy/MM/dd HH:mm.
        // For example, row 0 shows "#1 " followed by the time. Locale.US keeps the digits the same
        // on every device locale.
        java.text.DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        holder.messageBottomText.setText(TextUtils.concat("#", String.valueOf(position+1), " ", df.format(message.getCreated())));
        return convertView;
    }

}
