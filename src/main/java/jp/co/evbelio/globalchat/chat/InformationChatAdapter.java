/*
 * Binds a list of InformationMessage objects to ListView rows that reuse the chat message layout
 * through ChatViewHolder. getView reuses a recycled row's holder or builds a new one, hides the
 * reply and top texts, and aligns the row by comparing the message's user id with the topic
 * owner's id. It then fills the icon, the nickname, either a text bubble or an image area, and a
 * "#n date" footer. Taps on the icon and the image open dialogs through the FragmentManager given
 * at construction. setMessages swaps the backing list and redraws.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.dialog.image.ImageDialogFragment;
import jp.co.evbelio.globalchat.dialog.profile.UserProfileDialogFragment;
import jp.co.evbelio.globalchat.topics.Topic;
import jp.co.evbelio.globalchat.users.CropCircleTransformation;
import jp.co.evbelio.globalchat.utils.GlideUrlFactory;

public class InformationChatAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Backing list read by getCount and getItem; setMessages replaces the reference itself rather
     * than copying entries into it.
     */
    private List<InformationMessage> mMessages;
    /**
     * Only its user's id is used, to decide which messages count as the topic owner's own when
     * aligning rows.
     */
    private Topic mTopic;
    private FragmentManager mFragmentManager;

    public InformationChatAdapter(Context context, List<InformationMessage> messages, Topic topic, FragmentManager fragmentManager) {
        mContext = context;
        mMessages = messages;
        mTopic = topic;
        mFragmentManager = fragmentManager;
    }

    @Override
    public InformationMessage getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so the same message can get a different id after setMessages
        // changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final InformationMessage message = getItem(position);
        ChatViewHolder holder;

        // A new row keeps its holder in the view tag, so recycled rows reuse it without looking up
        // child views again; inflating with a null parent ignores the ListView's layout params for
        // the row root.
        if (convertView == null) {
            // create a new view of my layout and inflate it in the row
            convertView = ((LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_chat_message, null);

            holder = ChatViewHolder.createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ChatViewHolder) convertView.getTag();
        }
        // flush reply and top message
        holder.messageTopText.setVisibility(View.GONE);
        holder.messageReplyText.setVisibility(View.GONE);

        // align message view
        boolean isMyself = false;
        // A message counts as the owner's own when its user id equals the topic user's id; the
        // third setAlignment argument is always false in this adapter.
        if (mTopic.getUser().getId() == message.getUser().getId()) {
            isMyself = true;
        }
        ChatViewHolder.setAlignment(mContext, holder, false, isMyself);


        // setup user icon
        holder.leftUserIcon.setVisibility(View.VISIBLE);
        holder.rightUserIcon.setVisibility(View.GONE);
        Glide.with(mContext)
                .load(message.getUser().getImage_url())
                .placeholder(R.drawable.common_user_icon_01)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .bitmapTransform(new CropCircleTransformation(mContext))
                .into(holder.leftUserIcon);

        // A fresh listener is set on every bind, so a recycled row opens the profile of the
        // message it shows now, not the one it showed before.
        holder.leftUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfileDialogFragment userProfileDialogFragment = UserProfileDialogFragment.newViewInstance(message.getUser());
                userProfileDialogFragment.show(mFragmentManager, UserProfileDialogFragment.class.getName());
            }
        });


        holder.messageNicknameText.setVisibility(View.VISIBLE);
        holder.messageNicknameText.setText(message.getUser().getNicknameOrDefault(mContext));


        // setup bubble based on message type
        if (message.getMessage_type() == Message.MESSAGE_TYPE_WORDS) {
            holder.messageText.setText(message.getMessageText(mContext));
            holder.messageBackground.setVisibility(View.VISIBLE);
            holder.messageImageContainer.setVisibility(View.GONE);
        } else {
            holder.messageText.setText("");
            holder.messageBackground.setVisibility(View.GONE);
            holder.messageImageContainer.setVisibility(View.VISIBLE);
            // The image dialog opens only when the message has a non-empty resource URL; a tap
            // with an empty URL does nothing.
            holder.messageImageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(message.getResource_url())) {
                        ImageDialogFragment.newInstance(message.getResource_url()).show(mFragmentManager, null);
                    }
                }
            });

            int type = message.getMessage_type();
            if (type == Message.MESSAGE_TYPE_YOUTUBE) {
                holder.messagePlayIcon.setVisibility(View.VISIBLE);
            } else {
                holder.messagePlayIcon.setVisibility(View.GONE);
            }

            // A recycled row drops the previous message's picture and any load still pending for it.
            Glide.clear(holder.messageImage);
            holder.messageImage.setImageDrawable(null);
            // A type code other than stamp, image URL or YouTube reaches no case, so the image
            // stays cleared.
            switch (type) {
                case Message.MESSAGE_TYPE_STAMP:
                    // stamp_id must parse as an int. The drawable is found in two steps: id 3
                    // looks up the string resource "stamp_3", and that string's value names the
                    // drawable. Only non-negative ids with such a string resource set an image.
                    int stampId = Integer.parseInt(message.getStamp_id());
                    if (stampId >= 0) {
                        Resources res = mContext.getResources();
                        int nameId = res.getIdentifier("stamp_" + String.valueOf(stampId), "string", mContext.getPackageName());
                        if (nameId != 0) {
                            String imageName = res.getString(nameId);
                            holder.messageImage.setImageResource(res.getIdentifier(imageName, "drawable", mContext.getPackageName()));
                        }
                    }
                    break;
                case Message.MESSAGE_TYPE_IMAGE_URL:
                case Message.MESSAGE_TYPE_YOUTUBE:
                    if (!TextUtils.isEmpty(message.getResource_url())) {
                        // The URL goes through GlideUrlFactory before loading, and only the
                        // fetched source is kept in the disk cache.
                        Glide.with(mContext)
                                .load(GlideUrlFactory.getInstance(mContext).create(message.getResource_url()))
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(holder.messageImage);
                    }
                    break;
            }
        }


        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        // The number is the 1-based list position, not a message id: position 0 gives "#1 "
        // followed by the creation time in yyyy/MM/dd HH:mm, formatted with the US locale.
        holder.messageBottomText.setText(TextUtils.concat("#", String.valueOf(position + 1), " ", df.format(message.getCreated_at())));

        return convertView;
    }

    /**
     * Replaces the backing list and notifies the ListView, which then asks again for the count and
     * rows.
     */
    public void setMessages(List<InformationMessage> messages) {
        mMessages= messages;
        notifyDataSetChanged();
    }

}
