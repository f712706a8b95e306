/*
 * Binds a list of users to grid cells, each showing the user's reduced profile image and the flag
 * of their country. Tapping a cell asks ChatClient to create a private chat room with that user.
 * Each emitted item opens UserChatActivity, and an error shows a network-error toast. The items
 * live in the ListAdapter base class, and addItems appends them while notifying only the inserted
 * range.
 */
package jp.co.evbelio.globalchat.people;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import jp.co.evbelio.globalchat.ListAdapter;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.chat.ChatClient;
import jp.co.evbelio.globalchat.chat.UserChatActivity;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.utils.LanguageManager;

import rx.Observer;

public class PeopleUserGridAdapter extends ListAdapter<User> {
	private class ItemViewHolder extends RecyclerView.ViewHolder {
		private ImageView userImageView;
		private ImageView countryImageView;

		public ItemViewHolder(View itemView) {
			super(itemView);
			userImageView = (ImageView) itemView.findViewById(R.id.user_image);
			countryImageView = (ImageView) itemView.findViewById(R.id.country_image);
		}
	}

	public PeopleUserGridAdapter(Context context, FragmentManager childFragmentManager) {
		super(context, childFragmentManager);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_user_people,
				parent, false);
		return new ItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ItemViewHolder viewHolder = (ItemViewHolder) holder;

		// Declared final so the click listener keeps the user bound at this position, even after
		// the holder is recycled for another row.
		final User user = getItems().get(position);
		// The username-based default icon shows until the image loads. DiskCacheStrategy.ALL keeps
		// both the downloaded source and the resized result on disk.
		Glide.with(getContext()).load(user.getReducedImageUrl())
				.placeholder(user.getDefaultIconForUsername(getContext()))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(viewHolder.userImageView);
		viewHolder.countryImageView.setImageResource(
				LanguageManager.sharedManager().getFlagImageByCountry(getContext(),
						user.getCountry_code()));

		// The listener is replaced on every bind because holders are reused across positions.
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatClient.getInstance(getContext())
						.createPrivateChatRoom(user)
						.subscribe(new Observer<Object>() {
							@Override
							public void onCompleted() {
							}

							@Override
							public void onError(Throwable e) {
								Toast.makeText(getContext(), R.string.common_network_error_message,
										Toast.LENGTH_SHORT)
										.show();
							}

							@Override
							public void onNext(Object o) {
								// Runs once for each item the room-creation call emits.
								UserChatActivity.launch(getContext(), user);
							}
						});
			}
		});
	}

	@Override
	public void addItems(List<User> items) {
		// The count is captured before appending so the notified range starts at the old end. For
		// example, with 9 items and 6 added, positions 9 through 14 are reported as inserted.
		int lastItemCount = getItemCount();
		super.addItems(items);
		// 通常はnotifyDataSetChanged()すれば良いが、もっと少ない変更で済む
		notifyItemRangeInserted(lastItemCount, items.size());
	}

	@Override
	public int getItemCount() {
		return getItems().size();
	}
}
