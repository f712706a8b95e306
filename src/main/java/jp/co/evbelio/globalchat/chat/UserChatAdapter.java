/*
 * Binds chat messages from a Realm result list into rows, placing each on the right or left by
 * whether the current user sent it. Avatars and attached pictures are loaded with Glide. Clicks
 * and long presses are wired to open profile, image, video, report and action dialogs. The view
 * model supplies chat-wide state (user chat, information, expired, original-text display) and the
 * text to show, while the adapter itself keeps only the flag behind the "show original for all"
 * entry. Reply taps and reply selection leave the adapter through two listener interfaces; while a
 * listener is unset, its action does nothing.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.reflect.TypeToken;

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

public class UserChatAdapter extends RecyclerView.Adapter<UserChatViewHolder> {

  /**
   * Actions offered in the long-press menu. A list of these is built in step with the menu titles,
   * so a tapped index maps back to its action.
   */
  private enum ActionType {
    REPLY,
    TOGGLE_SHOW_ORIGINAL,
    TOGGLE_SHOW_ORIGINAL_ALL,
    REPORT,
    COPY
  }

  private Context context;
  private FragmentManager fragmentManager;
  private ChatViewModel viewModel;
  private RealmResults<Message> messages;
  /**
   * Backs the "show original for all" menu entry. It changes only when that entry is tapped, and
   * each new value is pushed to the view model.
   */
  private boolean mIsDisplayOriginalAll = false;

  private OnReplyTextClickListener onReplyTextClickListener;

  /**
   * Receives the tapped row's position and the position the view model resolves for the replied-to
   * message, so the host can jump between them.
   */
  public interface OnReplyTextClickListener {
    void onReplyTextClick(int currPos, int replyPos);
  }

  private OnReplySelectListener onReplySelectListener;

  /**
   * Receives the row position and the message uuid when Reply is chosen from the long-press menu.
   */
  public interface OnReplySelectListener {
    void onReplySelect(int position, String uuid);
  }

  public UserChatAdapter(final Context context,
                         RealmResults<Message> messages,
                         ChatViewModel viewModel,
                         FragmentManager fragmentManager) {
    super();
    this.context = context;
    this.messages = messages;
    this.viewModel = viewModel;
    this.fragmentManager = fragmentManager;
  }

  public void setOnReplyTextClickListener(OnReplyTextClickListener onReplyTextClickListener) {
    this.onReplyTextClickListener = onReplyTextClickListener;
  }

  public void setOnReplySelectListener(OnReplySelectListener onReplySelectListener) {
    this.onReplySelectListener = onReplySelectListener;
  }

  @Override
  public UserChatViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
    // Inflated with no parent view, so the row layout's root layout attributes are not resolved
    // against the RecyclerView.
    View itemView =
        LayoutInflater.from(context).inflate(R.layout.list_item_chat_message, null, false);
    return new UserChatViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(final UserChatViewHolder messageViewHolder, final int position) {
    final Message message = messages.get(position);

    // isMe decides which side the row uses, while isOwnMessageable only decides the bubble tint
    // applied in setAlignment.
    boolean isMe = User.currentUser(context).isMe(message.getUsername());

    messageViewHolder.setAlignment(context, isMe, viewModel.isOwnMessageable(message));

    // The right-side views are the default and the else branch switches to the left ones. Both
    // sides' visibility is set on every bind because rows are recycled.
    ImageView userIcon = messageViewHolder.rightUserIcon;
    ImageView userFlag = messageViewHolder.rightUserFlag;

    if (isMe) {
      messageViewHolder.leftUserIcon.setVisibility(View.GONE);
      messageViewHolder.leftUserFlag.setVisibility(View.GONE);
      messageViewHolder.rightUserIcon.setVisibility(View.VISIBLE);
      messageViewHolder.rightUserFlag.setVisibility(View.VISIBLE);
    } else {
      userIcon = messageViewHolder.leftUserIcon;
      userFlag = messageViewHolder.leftUserFlag;
      messageViewHolder.leftUserIcon.setVisibility(View.VISIBLE);
      messageViewHolder.leftUserFlag.setVisibility(View.VISIBLE);
      messageViewHolder.rightUserIcon.setVisibility(View.GONE);
      messageViewHolder.rightUserFlag.setVisibility(View.GONE);
    }

    // Until the avatar loads, or if it fails, a default icon chosen from the username is shown,
    // cropped to a circle like the loaded image.
    Glide
        .with(context)
        .load(message.getUser_image_url())
        .placeholder(User.getDefaultIconForUsername(context, message.getUsername()))
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .bitmapTransform(new CropCircleTransformation(context))
        .into(userIcon);
    userFlag.setImageResource(LanguageManager.sharedManager().getFlagImageByCountry(context, message.getCountry_code()));

    final String userName = message.getUsername();
    // A tap fetches the user from "users/<name>" and opens the profile dialog from the response.
    // onError is empty, so a failed fetch opens nothing.
    final View.OnClickListener userIconListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final HashMap<String, Object> params = new HashMap<>();

        ApiClient.getInstance(context).get("users/" + userName,
            params, TypeToken.get(User.class)).subscribe(new Observer<Response<User>>() {
          @Override
          public void onCompleted() {
          }

          @Override
          public void onError(Throwable e) {
          }

          @Override
          public void onNext(Response<User> result) {
            User user = result.getResult();

            UserProfileDialogFragment userProfileDialogFragment =
                UserProfileDialogFragment.newViewInstance(user);
            userProfileDialogFragment.show(fragmentManager,
                UserProfileDialogFragment.class.getName());
          }
        });
      }
    };
    // Only another user's icon gets the profile listener; tapping your own icon does nothing here.
    if (!isMe) {
      userIcon.setOnClickListener(userIconListener);
    }

    // Hidden first so a recycled row drops an earlier notice. It is shown only in a user chat
    // whose languageChangedList has an entry for this position: an empty value picks the "auto"
    // text, any other value the "free" text.
    messageViewHolder.messageTopText.setVisibility(View.GONE);
    if (viewModel.isUserChat() && viewModel.getLanguageChangedList().containsKey(position)) {
      if (TextUtils.isEmpty(viewModel.getLanguageChangedList().get(position))) {
        messageViewHolder.messageTopText.setText(
            context.getString(R.string.chat_change_language_auto, message.getNickname()));
      } else {
        messageViewHolder.messageTopText.setText(
            context.getString(R.string.chat_change_language_free, message.getNickname()));
      }

      messageViewHolder.messageTopText.setVisibility(View.VISIBLE);
    }

    // The reply marker starts hidden and is shown only when the message has a reply uuid and the
    // view model resolves it to a non-empty index string, which is formatted into chat_reply.
    messageViewHolder.messageReplyText.setVisibility(View.GONE);
    if (!TextUtils.isEmpty(message.getReply_uuid())) {
      final String replyId = message.getReply_uuid();
      final String replyIndex = viewModel.getMessageIndexStringFromReplyId(replyId);

      if (!TextUtils.isEmpty(replyIndex)) {
        messageViewHolder.messageReplyText.setText(context.getString(R.string.chat_reply, replyIndex));
        messageViewHolder.messageReplyText.setVisibility(View.VISIBLE);

        messageViewHolder.messageReplyText.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (onReplyTextClickListener != null) {
              onReplyTextClickListener.onReplyTextClick(position, viewModel.getMessageIndexNumFromReplyId(replyId));
            }
          }
        });
      }
    }

    if (isMe) {
      messageViewHolder.messageNicknameText.setVisibility(View.GONE);
    } else {
      messageViewHolder.messageNicknameText.setVisibility(View.VISIBLE);

      String nickname = message.getNickname();
      // The localized nickname replaces the raw one only when it is non-empty; otherwise the raw
      // nickname is shown.
      String chatNickname = ChatNicknameUtils.getLocalizedChatNickname(context, nickname);

      if (!TextUtils.isEmpty(chatNickname)) {
        nickname = chatNickname;
      }

      messageViewHolder.messageNicknameText.setText(nickname);
    }

    // A long press builds a menu from the message's state. Returning false leaves the press
    // unconsumed, which happens for information chats, muted senders, unavailable messages and
    // messages with no applicable action.
    final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        User user = User.currentUser(context);

        if (viewModel.isInformation() || user.isMuting(message.getUsername())
            || !message.is_available()) {
          return false;
        }

        final List<CharSequence> titles = new ArrayList<>();
        final List<ActionType> types = new ArrayList<>();

        // Reply is offered only while the chat has not expired and only for messages from someone
        // else.
        if (!viewModel.isExpired() && !message.getUsername().equals(user.getUsername())) {
          titles.add(context.getString(R.string.chat_action_reply));
          types.add(ActionType.REPLY);
        }

        // The original-text pair appears when the original is already shown, or when the stored
        // text is non-empty and differs from the displayed text. Each title flips between show and
        // hide by the current state, but maps to the same action type either way.
        if (viewModel.isDispleyOriginal(message) ||
            (!TextUtils.isEmpty(message.getMessage()) && !message.getMessage().equals(viewModel.getMessageText(message, position)))) {
          if (viewModel.isDispleyOriginal(message)) {
            titles.add(context.getString(R.string.chat_action_hide_original));
          } else {
            titles.add(context.getString(R.string.chat_action_original));
          }
          types.add(ActionType.TOGGLE_SHOW_ORIGINAL);

          if (mIsDisplayOriginalAll) {
            titles.add(context.getString(R.string.chat_action_hide_original_all));
          } else {
            titles.add(context.getString(R.string.chat_action_original_all));
          }
          types.add(ActionType.TOGGLE_SHOW_ORIGINAL_ALL);
        }

        // Report is offered only outside user chats, and never for the current user's own
        // messages.
        if (!viewModel.isUserChat() && !message.getUsername().equals(user.getUsername())) {
          titles.add(context.getString(R.string.common_report));
          types.add(ActionType.REPORT);
        }

        if (viewModel.isTextMessage(message)) {
          titles.add(context.getString(R.string.chat_action_copy));
          types.add(ActionType.COPY);
        }

        // With no actions collected, no dialog is shown and the press is passed on.
        if (titles.size() == 0) {
          return false;
        }

        // which indexes the titles array; types was filled in the same order, so types.get(which)
        // is the action for the tapped title.
        new AlertDialog.Builder(context)
            .setItems(titles.toArray(new CharSequence[titles.size()]),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch (types.get(which)) {
                  case REPLY:
                    if (onReplySelectListener != null) {
                      onReplySelectListener.onReplySelect(position, message.getUuid());
                    }

                    break;

                  case TOGGLE_SHOW_ORIGINAL:
                    viewModel.toggleIsDisplayOriginal(message);

                    break;

                  case TOGGLE_SHOW_ORIGINAL_ALL:
                    // The adapter flag is flipped first and the new value is then applied to all
                    // messages through the view model, so the next menu shows the opposite title.
                    mIsDisplayOriginalAll = !mIsDisplayOriginalAll;

                    viewModel.setAllIsDisplayOriginal(mIsDisplayOriginalAll);

                    break;

                  case REPORT:
                    ReportDialogFragment reportDialogFragment = ReportDialogFragment
                        .newMessageViewInstance(viewModel.getMessageableId(), message.getUuid(),
                            context.getString(R.string.report_message));
                    reportDialogFragment.show(fragmentManager,
                        ReportDialogFragment.class.getName());

                    break;

                  case COPY:
                    // Copies the text as currently displayed, which may be the translated form
                    // rather than the stored message.
                    ClipData cd = ClipData.newPlainText("copied_text", viewModel.getMessageText(message, position));
                    ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(cd);

                    break;
                }
              }
            }).create().show();

        return true;
      }
    };

    // Text messages take the long press on the bubble. Other messages take it on the image
    // container, where a tap opens the image dialog, or the YouTube player when a YouTube id is
    // present. Nothing opens when the resource URL is empty.
    if (viewModel.isTextMessage(message)) {
      messageViewHolder.messageText.setText(viewModel.getMessageText(message, position));
      messageViewHolder.messageBackground.setVisibility(View.VISIBLE);
      messageViewHolder.messageImageContainer.setVisibility(View.GONE);
      messageViewHolder.messageBackground.setOnLongClickListener(longClickListener);
    } else {
      messageViewHolder.messageText.setText("");
      messageViewHolder.messageBackground.setVisibility(View.GONE);
      messageViewHolder.messageImageContainer.setVisibility(View.VISIBLE);

      messageViewHolder.messageImageContainer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (!TextUtils.isEmpty(message.getResource_url())) {
            if (TextUtils.isEmpty(message.getYoutube_id())) {
              ImageDialogFragment.newInstance(message.getResource_url()).show(fragmentManager, null);
            } else {
              YouTubePlayerDialogFragment.newInstance(message.getYoutube_id()).show(fragmentManager, null);
            }
          }
        }
      });

      messageViewHolder.messageImageContainer.setOnLongClickListener(longClickListener);

      int messageType = message.getMessage_type();

      // The play overlay appears only on YouTube messages.
      if (messageType == Message.MESSAGE_TYPE_YOUTUBE) {
        messageViewHolder.messagePlayIcon.setVisibility(View.VISIBLE);
      } else {
        messageViewHolder.messagePlayIcon.setVisibility(View.GONE);
      }

      // A recycled row drops the previous message's picture and any load still pending for it.
      Glide.clear(messageViewHolder.messageImage);
      messageViewHolder.messageImage.setImageDrawable(null);
      switch(messageType) {
        case Message.MESSAGE_TYPE_STAMP:
          // The stamp is looked up in two steps: string resource stamp_<id> holds a drawable name.
          // For example, id 7 reads string stamp_7 and uses its value as the drawable name. If
          // stamp_<id> does not exist (a stamp of a newer version), no image is shown.
          int stampId = Message.getStampId(message);

          // Stamp ids of zero or below leave the image empty.
          if (stampId > 0) {
            Resources res = context.getResources();
            int nameId = res.getIdentifier("stamp_" + String.valueOf(stampId), "string", context.getPackageName());
            if (nameId != 0) {
              String imageName = res.getString(nameId);
              messageViewHolder.messageImage.setImageResource(res.getIdentifier(imageName, "drawable", context.getPackageName()));
            }
          }
          break;
        case Message.MESSAGE_TYPE_IMAGE_URL:
        case Message.MESSAGE_TYPE_YOUTUBE:
          // Image-URL and YouTube messages both load resource_url through GlideUrlFactory. SOURCE
          // caches only the downloaded original on disk, not resized copies.
          if (!TextUtils.isEmpty(message.getResource_url())) {
            Glide
                .with(context)
                .load(GlideUrlFactory.getInstance(context).create(message.getResource_url()))
                .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(messageViewHolder.messageImage);
          }
          break;
      }
    }

    // The footer shows the 1-based row number and the creation time. For example, position 4 gives
    // "#5 " followed by the formatted time, and Locale.US keeps the digits in Latin form.
    DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
    messageViewHolder.messageBottomText.setText(TextUtils.concat("#", String.valueOf(position + 1), " ", df.format(message.getCreated())));
  }

  @Override
  public int getItemCount() {
    return messages.size();
  }

  /**
   * Swaps in a new result list and redraws every row. No item-level change events are sent, so
   * positions and the reply indices derived from them are all rebound.
   */
  public void updateRealmResults(RealmResults<Message> messages) {
    this.messages = messages;
    this.notifyDataSetChanged();
  }
}
