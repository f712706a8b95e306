package jp.co.evbelio.globalchat.users;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;


import java.util.List;

import jp.co.evbelio.globalchat.ListModel;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.utils.ViewCompat;

/**
 * The users the current user has blocked (muted), as a user list whose rows open
 * UserProfileActivity.
 */
public class BlockListActivity extends AppCompatActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, BlockListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_block_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.profile_block_list));

        // A fragment restored after recreation keeps its own model, so the list is built only once.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(UserListFragment.class.getName()) == null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, UserListFragment.newInstance(createListModel()), UserListFragment.class.getName())
                    .commit();
        }
    }

    /**
     * GET users?ids=<muted ids>. With nothing muted the path is left empty, so no request is made
     * and the list stays empty.
     */
    private ListModel<User> createListModel() {
        UserProfileTabsFragment.UserListModel model = new UserProfileTabsFragment.UserListModel(
                ListModel.VIEW_TYPE_LIST, getString(R.string.profile_block_list), "users");
        List<String> mutingIds = User.currentUser(getApplicationContext()).getMuting_ids();
        if (mutingIds == null || mutingIds.isEmpty()) {
            model.setPath("");
        } else {
            model.getQuery().put("ids", mutingIds);
        }
        return model;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up button just closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        ViewCompat.unbindDrawableWithAllViews(findViewById(R.id.block_list_root));
        super.onDestroy();
    }
}
