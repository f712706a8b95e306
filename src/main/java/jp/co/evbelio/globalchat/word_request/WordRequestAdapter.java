/*
 * Shows word-request chat rows in a list by mapping each WordRequestMessage onto a reused chat row
 * layout held by a ChatViewHolder. Rows the user sent sit on the right with the current user's
 * avatar, and other rows sit on the left with a fixed drawable. The list passed in is kept and
 * changed in place, and addMessage appends to it and refreshes the attached list view.
 */
package jp.co.evbelio.globalchat.word_request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.chat.ChatViewHolder;
import jp.co.evbelio.globalchat.users.CropCircleTransformation;
import jp.co.evbelio.globalchat.users.User;

public class WordRequestAdapter extends BaseAdapter {

    private Context mContext;
    private List<WordRequestMessage> mMessages;

    public WordRequestAdapter(Context context, List<WordRequestMessage> messages) {
        mContext = context;
        mMessages = messages;
    }

    @Override
    public WordRequestMessage getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WordRequestMessage message = getItem(position);

        // A recycled row keeps its holder in the view tag, so the child lookups happen only once
        // for each inflated row.
        ChatViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_chat_message, null);
            viewHolder = ChatViewHolder.createViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChatViewHolder) convertView.getTag();
        }

        // The shared chat layout's top, reply, bottom and nickname lines are not used here, so
        // they are hidden on every bind.
        viewHolder.messageTopText.setVisibility(View.GONE);
        viewHolder.messageReplyText.setVisibility(View.GONE);
        viewHolder.messageBottomText.setVisibility(View.GONE);
        viewHolder.messageNicknameText.setVisibility(View.GONE);

        ChatViewHolder.setAlignment(mContext, viewHolder, message.isOwn, message.isOwn);

        // Each branch sets both icons' visibility because a recycled row may have shown the other
        // side. Own rows load the current user's reduced image with Glide, cached on disk and
        // cropped to a circle, and show a username-based default icon while it loads.
        if (message.isOwn) {
            viewHolder.leftUserIcon.setVisibility(View.GONE);
            viewHolder.rightUserIcon.setVisibility(View.VISIBLE);
            Glide.with(mContext)
                    .load(User.currentUser(mContext.getApplicationContext()).getReducedImageUrl())
                    .placeholder(User.currentUser(mContext.getApplicationContext()).getDefaultIconForUsername(mContext))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .bitmapTransform(new CropCircleTransformation(mContext))
                    .into(viewHolder.rightUserIcon);
        } else {
            viewHolder.leftUserIcon.setVisibility(View.VISIBLE);
            viewHolder.rightUserIcon.setVisibility(View.GONE);
            viewHolder.leftUserIcon.setImageResource(R.drawable.word_request_male);
        }
        viewHolder.messageText.setText(message.message);

        // The bubble is shown and the image container hidden, so every row in this list shows
        // plain text.
        viewHolder.messageBackground.setVisibility(View.VISIBLE);
        viewHolder.messageImageContainer.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Returns the backing list itself, so its size equals the row count.
     */
    public List<WordRequestMessage> getMessages() {
        return mMessages;
    }

    /**
     * Appends to the backing list and notifies the adapter so the list view redraws with the new
     * row.
     */
    public void addMessage(WordRequestMessage message) {
        mMessages.add(message);
        notifyDataSetChanged();
    }

}
