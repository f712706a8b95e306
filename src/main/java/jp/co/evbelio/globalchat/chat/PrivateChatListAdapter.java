/*
 * Fills a RecyclerView with one row per private-chat partner, showing the icon, country flag,
 * nickname, and latest message text and time. Users come from setUsers, while the time and text
 * are looked up in the view model by the same position, so both must be in the same order. Taps go
 * to one optional listener, whose boolean tells an icon tap from a row tap.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.users.CropCircleTransformation;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.utils.LanguageManager;

public class PrivateChatListAdapter extends RecyclerView.Adapter<PrivateChatListAdapter.ViewHolder>{

    private Context mContext;
    /**
     * Starts null, so setUsers must be called before the RecyclerView asks for the item count.
     */
    private List<User> mUsers;
    private PrivateChatListViewModel mViewModel;
    /**
     * One transformation instance is shared by the icon loads of all rows.
     */
    private final CropCircleTransformation mTrans;
    private OnClickItemListener mListener;

    public PrivateChatListAdapter(Context context, PrivateChatListViewModel viewModel) {
        mContext = context;
        mViewModel = viewModel;
        mTrans = new CropCircleTransformation(mContext);
    }

    public void setOnClickItemListener(OnClickItemListener listener) {
        mListener = listener;
    }

    @Override
    public PrivateChatListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_private_chat, parent, false);
        return new PrivateChatListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Captured as final so that the click listeners set below report the user of this bind,
        // not of an earlier one.
        final User user = mUsers.get(position);

        // icon
        Glide.with(mContext)
                .load(user.getReducedImageUrl())
                .placeholder(user.getDefaultIconForUsername(mContext))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .bitmapTransform(mTrans)
                .into(holder.userImageView);
        holder.userImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while no listener has been set.
                if (mListener != null) {
                    mListener.onClickItemListener(user, true);
                }

            }
        });

        // flag image
        holder.flagImageView.setImageResource(
                LanguageManager.sharedManager().getFlagImageByCountry(mContext, user.getCountry_code()));

        // nickname
        holder.userNameText.setText(user.getNicknameOrDefault(mContext));

        // latest message time
        holder.messageTimeText.setText(mViewModel.getLatestTimeText(position));

        // latest message
        holder.latestMessageText.setText(mViewModel.getLatestMessage(position));

        // A row tap passes false, which lets the listener tell it apart from an icon tap, which
        // passes true.
        holder.clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickItemListener(user, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    /**
     * Replaces the list and redraws every row; the view model's latest time and message entries
     * must follow the same order.
     */
    public void setUsers(List<User> users) {
        mUsers = users;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView userImageView;
        ImageView flagImageView;
        TextView userNameText;
        TextView messageTimeText;
        TextView latestMessageText;
        View clickArea;

        public ViewHolder(View v) {
            super(v);
            userImageView = (ImageView) v.findViewById(R.id.user_image);
            flagImageView = (ImageView) v.findViewById(R.id.flag_image);
            userNameText = (TextView) v.findViewById(R.id.user_name);
            messageTimeText = (TextView) v.findViewById(R.id.message_time);
            latestMessageText = (TextView) v.findViewById(R.id.latest_message);
            clickArea = v.findViewById(R.id.click_area);
        }
    }

    /**
     * flgImage is true for a tap on the user icon and false for a tap on the rest of the row.
     */
    public interface OnClickItemListener {
        void onClickItemListener(final User user, final boolean flgImage);
    }
}
