/*
 * Shows one topic tab page. It builds its adapter from the ListModel's view type and opens the
 * first topic's popup on a tutorial click. On first load, while the tutorial state is still at the
 * top, it shows a progress dialog, which it dismisses when the fetch ends or fails. The dialog is
 * looked up by its "init_progress" tag in the child fragment manager, so showing and dismissing
 * must use the same manager and the same tag.
 */
package jp.co.evbelio.globalchat.topics;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import jp.co.evbelio.globalchat.ListAdapter;
import jp.co.evbelio.globalchat.ListFragment;
import jp.co.evbelio.globalchat.ListModel;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.TutorialManager;
import jp.co.evbelio.globalchat.dialog.popup.PopupTopicDialogFragment;
import jp.co.evbelio.globalchat.dialog.progress.ProgressDialogFragment;
import jp.co.evbelio.globalchat.settings.Settings;

public class TopicListFragment extends ListFragment<Topic> implements TutorialManager.TutorialClickListener {

    public static TopicListFragment newInstance(ListModel model) {
        TopicListFragment fragment = new TopicListFragment();

        // With a null model no arguments bundle is set at all.
        if (model != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(ListModel.EXTRA_LIST_MODEL, model);
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The stored tutorial state defaults to STATE_TOP, so a user with no saved state also sees
        // the progress dialog.
        if (Settings.getInt(getActivity().getApplicationContext(), R.string.key_tutorial_state, TutorialManager.STATE_TOP) == TutorialManager.STATE_TOP)
            ProgressDialogFragment.newInstance(getString(R.string.common_sending)).show(getChildFragmentManager(), "init_progress");
    }

    @Override
    protected void onFetchFinished() {
        super.onFetchFinished();
        // A page that the pager removed while its load ran is no longer attached: its late
        // answer is dropped.
        if (!isAdded()) return;
        ProgressDialogFragment progress = (ProgressDialogFragment) getChildFragmentManager().findFragmentByTag("init_progress");
        // The lookup gives null when no dialog was shown, as when the tutorial state has moved
        // past STATE_TOP.
        if (progress != null) progress.dismiss();
        if (!getString(R.string.topic_list_new_tab).equals(getListModel().getName())) {
        }
    }

    @Override
    protected void onFetchError() {
        // Like onFetchFinished this ignores a detached page and dismisses the dialog, but it does
        // not call super.
        if (!isAdded()) return;
        ProgressDialogFragment progress = (ProgressDialogFragment) getChildFragmentManager().findFragmentByTag("init_progress");
        if (progress != null) progress.dismiss();
    }

    @Override
    protected ListAdapter<Topic> createAdapter(Context c, ListModel model, RecyclerView recyclerView) {
        // The manga view type gets MangaListAdapter, which also takes the tab name; any other view
        // type gets the grid adapter.
        return model.getViewType() == ListModel.VIEW_TYPE_MANGA ?
                new MangaListAdapter(c, getChildFragmentManager(), model.getName()) :
                new GridListAdapter(c, getChildFragmentManager());
    }

    @Override
    protected TypeToken createTypeToken() {
        // The anonymous subclass keeps the generic List<Topic> type at runtime for Gson, which a
        // plain class literal cannot carry.
        return new TypeToken<List<Topic>>() {
        };
    }

    @Override
    public void onTutorialClick() {
        List<Topic> list = getListModel().getList();
        // Does nothing for a null or empty list; otherwise it opens the popup for the first topic,
        // with no event name.
        if (list != null && list.size() != 0) {
            PopupTopicDialogFragment fragment = PopupTopicDialogFragment.newViewInstance(list.get(0), getActivity().getApplicationContext());
            fragment.show(getFragmentManager(), PopupTopicDialogFragment.class.getName());
        }
    }
}
