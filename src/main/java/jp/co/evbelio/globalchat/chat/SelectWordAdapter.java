/*
 * Shows word choices in a grid of three per row, each word in the current language. Tapping a word
 * passes its WordTranslationModel to SelectWordViewModel.addSelectedWord. setWords replaces the
 * list and refreshes every row.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.evbelio.globalchat.R;

public class SelectWordAdapter extends RecyclerView.Adapter<SelectWordAdapter.ViewHolder> {

    private Context mContext;
    private SelectWordViewModel mViewModel;
    private List<WordTranslationModel> mWords = new ArrayList<>();

    // Life Cycle

    public SelectWordAdapter(Context context, SelectWordViewModel viewModel) {
        super();
        mContext = context;
        mViewModel = viewModel;
    }

    // RecyclerView.Adapter

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_select_word, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        int size = mWords.size();
        // Row p shows list indexes 3p to 3p+2. For example, row 1 covers indexes 3 to 5.
        final int offset = position * 3;

        // All three slots are hidden first because holders are recycled. A short last row would
        // otherwise keep words from a full row bound earlier.
        holder.wordView1.setVisibility(View.GONE);
        holder.wordView2.setVisibility(View.GONE);
        holder.wordView3.setVisibility(View.GONE);

        if (offset < size) {
            holder.wordView1.setVisibility(View.VISIBLE);
            holder.wordView1.setText(mWords.get(offset).getCurrentLanguageWord(mContext));

            holder.wordView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The word is read from mWords at tap time, so it comes from the list that is
                    // current when the tap happens.
                    mViewModel.addSelectedWord(mWords.get(offset));
                }
            });
        }

        if (offset + 1 < size) {
            holder.wordView2.setVisibility(View.VISIBLE);
            holder.wordView2.setText(mWords.get(offset + 1).getCurrentLanguageWord(mContext));

            holder.wordView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewModel.addSelectedWord(mWords.get(offset + 1));
                }
            });
        }

        if (offset + 2 < size) {
            holder.wordView3.setVisibility(View.VISIBLE);
            holder.wordView3.setText(mWords.get(offset + 2).getCurrentLanguageWord(mContext));

            holder.wordView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewModel.addSelectedWord(mWords.get(offset + 2));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Row count is the size divided by three, rounded up: 6 words give 2 rows and 7 give 3.
        return (mWords.size() % 3 == 0) ? mWords.size() / 3 : mWords.size() / 3 + 1;
    }

    // Words Set Method

    public void setWords(List<WordTranslationModel> words) {
        // The given list is stored as is, not copied, so later changes made by the caller appear
        // the next time rows are bound.
        mWords = words;

        // The whole list may differ, so every row is rebound.
        this.notifyDataSetChanged();
    }

    // ViewHolder

    public class ViewHolder extends  RecyclerView.ViewHolder {

        TextView wordView1;
        TextView wordView2;
        TextView wordView3;

        public ViewHolder(View view) {
            super(view);
            wordView1 = (TextView)view.findViewById(R.id.select_word_text1);
            wordView2 = (TextView)view.findViewById(R.id.select_word_text2);
            wordView3 = (TextView)view.findViewById(R.id.select_word_text3);
        }
    }
}
