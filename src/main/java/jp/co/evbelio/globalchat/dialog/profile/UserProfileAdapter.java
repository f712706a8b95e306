/*
 * Supplies a grid with one cell showing the number of topics a user has, as a small title label
 * above a larger count. The item count is fixed at one, so getView only sees position 0. It fills
 * the title and count from the user passed to the constructor.
 */
package jp.co.evbelio.globalchat.dialog.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.users.User;

public class UserProfileAdapter extends BaseAdapter {

    /**
     * getCount returns this, so a grid using the adapter shows exactly one cell.
     */
    private static int MAX_ITEM = 1;

    private Context mContext;
    private User mUser;

    public UserProfileAdapter(Context c, User user) {
        mContext = c;
        mUser = user;
    }

    @Override
    public int getCount() {
        return MAX_ITEM;
    }

    @Override
    public Object getItem(int position) {
        // There are no item objects; the grid is built entirely in getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String title = "";
        int count = 0;
        // Inflates against the parent without attaching, so the parent's layout params apply to
        // the cell.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_user_profile_tab_item, parent, false);

        switch (position) {
            // Position 0 shows the topic count; any other position would fall to default and show
            // an empty title with count "0".
            case 0:
                title = mContext.getString(R.string.profile_topic_num);
                count = mUser.getTopics_count();
                break;
            default:
                break;
        }
        ((TextView) view.findViewById(R.id.psts_tab_title)).setText(title);
        ((TextView) view.findViewById(R.id.psts_tab_title)).setTextSize(12f);
        ((TextView) view.findViewById(R.id.tab_title_count)).setText(Integer.toString(count));
        ((TextView) view.findViewById(R.id.tab_title_count)).setTextSize(20f);
        return view;
    }
}
