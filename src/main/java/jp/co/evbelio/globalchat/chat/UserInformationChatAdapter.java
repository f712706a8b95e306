/*
 * Binds a list of InformationMessage objects to chat rows in a RecyclerView. Each row puts the
 * sender's circular avatar in the left icon slot, shows the nickname, and then shows either a text
 * bubble or an image area. All per-row work happens in onBindViewHolder. Because rows are
 * recycled, it first resets the views a previous message may have changed and only then fills
 * them. Tapping the avatar opens the sender's profile dialog, and tapping the image area opens the
 * resource URL in an image dialog; both go through the FragmentManager passed in. setMessages
 * swaps the whole list and redraws it.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.dialog.image.ImageDialogFragment;
import jp.co.evbelio.globalchat.dialog.profile.UserProfileDialogFragment;
import jp.co.evbelio.globalchat.topics.Topic;
import jp.co.evbelio.globalchat.users.CropCircleTransformation;
import jp.co.evbelio.globalchat.utils.GlideUrlFactory;

public class UserInformationChatAdapter extends RecyclerView.Adapter<UserChatViewHolder> {
    /**
     * The list passed in is kept as is rather than copied into a new one, so getItemCount and
     * onBindViewHolder read it directly; changes made to it elsewhere show only after setMessages
     * or another notify call.
     */
    private List<InformationMessage> messages;
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * Used only to compare its user's id with each message's user id when choosing the row
     * alignment.
     */
    private Topic topic;

    public UserInformationChatAdapter(Context context, List<InformationMessage> messages, Topic topic, FragmentManager fragmentManager){
        this.context = context;
        this.messages = messages;
        this.topic = topic;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Follows List.get, so an index outside 0 to getItemCount() - 1 throws
     * IndexOutOfBoundsException.
     */
    public InformationMessage getMessage(int index) {
        return messages.get(index);
    }

    public UserChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent, so the layout_ attributes on the row's root are not applied
        // from a parent; the holder wraps the view as it comes out.
        View v = inflater.inflate(R.layout.list_item_chat_message, null, false);

        return new UserChatViewHolder(v);
    }

    public void onBindViewHolder(UserChatViewHolder holder, int position) {
        // Final so the click listeners created below can capture it; every bind sets fresh
        // listeners, replacing the ones left by the row's previous message.
        final InformationMessage message = messages.get(position);

        // Top text and reply text are hidden on every row this adapter binds.
        holder.messageTopText.setVisibility(View.GONE);
        holder.messageReplyText.setVisibility(View.GONE);
        // The third argument is true when the message was sent by the user who owns the topic.
        holder.setAlignment(context, false, topic.getUser().getId() == message.getUser().getId());

        holder.leftUserIcon.setVisibility(View.VISIBLE);
        holder.rightUserIcon.setVisibility(View.GONE);
        // Cropped into a circle and cached on disk under DiskCacheStrategy.ALL, which keeps both
        // the downloaded source and the transformed result; the placeholder shows until the load
        // finishes.
        Glide.with(context).load(message.getUser().getImage_url())
                .placeholder(R.drawable.common_user_icon_01)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .bitmapTransform(new CropCircleTransformation(context)).into(holder.leftUserIcon);
        holder.leftUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfileDialogFragment dialogFragment = UserProfileDialogFragment.newViewInstance(message.getUser());
                dialogFragment.show(fragmentManager, UserProfileDialogFragment.class.getName());
            }
        });

        holder.messageNicknameText.setVisibility(View.VISIBLE);
        // Falls back through getNicknameOrDefault, so the nickname line is always visible and
        // filled.
        holder.messageNicknameText.setText(message.getUser().getNicknameOrDefault(context));

        // 0: テキスト, 1: スタンプ, 2: 画像, 3: 動画
        if (message.getMessage_type() == Message.MESSAGE_TYPE_WORDS) {
            // Only text messages show the bubble; the image container is hidden so a recycled
            // image row does not leak through.
            holder.messageText.setText(message.getMessageText(context));
            holder.messageBackground.setVisibility(View.VISIBLE);
            holder.messageImageContainer.setVisibility(View.GONE);
        } else {
            // Every non-text type comes here; the text is blanked because a recycled row may still
            // hold a previous message's words.
            holder.messageText.setText("");
            holder.messageBackground.setVisibility(View.GONE);
            holder.messageImageContainer.setVisibility(View.VISIBLE);
            holder.messageImageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap does nothing when the message has no resource URL.
                    if (!TextUtils.isEmpty(message.getResource_url())) {
                        ImageDialogFragment dialogFragment =
                                ImageDialogFragment.newInstance(message.getResource_url());
                        dialogFragment.show(fragmentManager, null);
                    }
                }
            });

            int messageType = message.getMessage_type();
            // The play icon marks YouTube messages only; other image types hide it, again because
            // of recycling.
            if (messageType == Message.MESSAGE_TYPE_YOUTUBE) {
                holder.messagePlayIcon.setVisibility(View.VISIBLE);
            } else {
                holder.messagePlayIcon.setVisibility(View.GONE);
            }

            // A recycled row drops the previous message's picture and any load still pending for it.
            Glide.clear(holder.messageImage);
            holder.messageImage.setImageDrawable(null);
            switch (messageType) {
                case Message.MESSAGE_TYPE_IMAGE_URL:
                case Message.MESSAGE_TYPE_YOUTUBE:
                    // Image and YouTube messages both load their resource URL through
                    // GlideUrlFactory, caching only the downloaded source; an empty URL leaves the
                    // image cleared by the step above.
                    if (!TextUtils.isEmpty(message.getResource_url())) {
                        Glide.with(context)
                                .load(GlideUrlFactory.getInstance(context).create(message.getResource_url()))
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(holder.messageImage);
                    }
                    break;
                case Message.MESSAGE_TYPE_STAMP:
                    // The stamp id is stored as a string. It is resolved in two steps: id 5 gives
                    // the string resource "stamp_5", and that string's value is the drawable name.
                    // A negative id, or one with no such string resource, shows no image.
                    int stamp_id = Integer.parseInt(message.getStamp_id());
                    if (stamp_id >= 0) {
                        Resources res = context.getResources();
                        String key = "stamp_" + String.valueOf(stamp_id);
                        int strResId = res.getIdentifier(key, "string", context.getPackageName());
                        if (strResId == 0) {
                            break;
                        }
                        String imageName = res.getString(strResId);
                        int imgResId = res.getIdentifier(imageName, "drawable", context.getPackageName());
                        holder.messageImage.setImageResource(imgResId);
                    }
                    break;
            }
        }

        // A new formatter per bind; Locale.US keeps the digits ASCII. The bottom line is the
        // 1-based position plus the creation time, so position 0 reads "#1 yyyy/MM/dd HH:mm" with
        // the date filled in.
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        holder.messageBottomText.setText(TextUtils.concat("#", String.valueOf(position + 1), " " , df.format(message.getCreated_at())));
    }

    // 配列を差し替え
    public void setMessages(List<InformationMessage> messages) {
        // notifyDataSetChanged rebinds every visible row, so the positional "#n" numbers are
        // recomputed for the new list.
        this.messages = messages;
        notifyDataSetChanged();
    }
}
