/*
 * Shows the stamps of one package in a grid of four per row and reports the number of a tapped
 * stamp to a listener. Packages are fixed ranges of stamp numbers set in the constructor;
 * setStampPackage fills mStamps with one range and refreshes the list. Each stamp number n is
 * drawn by looking up the string resource "stamp_n", whose value is the name of a drawable. Until
 * setStampPackage is called the list is empty and no rows show.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.evbelio.globalchat.R;

public class SelectStampAdapter extends RecyclerView.Adapter<SelectStampAdapter.ViewHolder> {

    private Context mContext;
    private Messageable mMessageable;
    private ChatViewModel mViewModel;
    private List<Integer> mStamps;
    private List<Map<String, Integer>> mPackageInfo;
    private OnSelectStampListener mListener;

    public SelectStampAdapter(Context context, Messageable messageable, ChatViewModel viewModel) {
        super();
        mContext = context;
        mMessageable = messageable;
        mViewModel = viewModel;
        mStamps = new ArrayList<>();
        mPackageInfo = new ArrayList<>();

        // Four packages of 20 stamps each, covering stamp numbers 1–20, 21–40, 41–60 and 61–80 in
        // order.
        Map<String, Integer> map1 = new HashMap<>();
        map1.put("beginIndex", 1);
        map1.put("stampNum", 20);
        mPackageInfo.add(map1);

        Map<String, Integer> map2 = new HashMap<>();
        map2.put("beginIndex", 21);
        map2.put("stampNum", 20);
        mPackageInfo.add(map2);

        Map<String, Integer> map3 = new HashMap<>();
        map3.put("beginIndex", 41);
        map3.put("stampNum", 20);
        mPackageInfo.add(map3);

        Map<String, Integer> map4 = new HashMap<>();
        map4.put("beginIndex", 61);
        map4.put("stampNum", 20);
        mPackageInfo.add(map4);
    }

    public void setOnSelectStampListener(OnSelectStampListener listener) {
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_select_stamp, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final int size = mStamps.size();
        // Row p shows list indexes 4p to 4p+3. For example, row 2 covers indexes 8 to 11.
        final int offset = position * 4;

        // All four slots are hidden first because holders are recycled. A short last row would
        // otherwise keep images from a full row bound earlier.
        holder.stampImage1.setVisibility(View.GONE);
        holder.stampImage2.setVisibility(View.GONE);
        holder.stampImage3.setVisibility(View.GONE);
        holder.stampImage4.setVisibility(View.GONE);

        Resources res = mContext.getResources();

        String stampString;
        String drawableString;
        if (offset < size) {
            holder.stampImage1.setVisibility(View.VISIBLE);
            // Two lookups: "stamp_" plus the number names a string resource whose value is a
            // drawable name. getIdentifier returns 0 when a resource is missing, and getString(0)
            // throws Resources.NotFoundException.
            stampString = res.getString(res.getIdentifier("stamp_" + String.valueOf(mStamps.get(offset)), "string", mContext.getPackageName()));
            holder.stampImage1.setImageResource(res.getIdentifier(stampString, "drawable", mContext.getPackageName()));

            holder.stampImage1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is optional, so taps do nothing until one is set. The stamp
                    // number is read from mStamps at tap time.
                    if (mListener != null) {
                        mListener.onSelectStamp(mStamps.get(offset));
                    }
                }
            });
        }

        if (offset + 1 < size) {
            holder.stampImage2.setVisibility(View.VISIBLE);
            stampString = res.getString(res.getIdentifier("stamp_" + String.valueOf(mStamps.get(offset + 1)), "string", mContext.getPackageName()));
            holder.stampImage2.setImageResource(res.getIdentifier(stampString, "drawable", mContext.getPackageName()));

            holder.stampImage2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onSelectStamp(mStamps.get(offset + 1));
                    }
                }
            });
        }

        if (offset + 2 < size) {
            holder.stampImage3.setVisibility(View.VISIBLE);
            stampString = res.getString(res.getIdentifier("stamp_" + String.valueOf(mStamps.get(offset + 2)), "string", mContext.getPackageName()));
            holder.stampImage3.setImageResource(res.getIdentifier(stampString, "drawable", mContext.getPackageName()));

            holder.stampImage3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onSelectStamp(mStamps.get(offset + 2));
                    }
                }
            });
        }

        if (offset + 3 < size) {
            holder.stampImage4.setVisibility(View.VISIBLE);
            stampString = res.getString(res.getIdentifier("stamp_" + String.valueOf(mStamps.get(offset + 3)), "string", mContext.getPackageName()));
            holder.stampImage4.setImageResource(res.getIdentifier(stampString, "drawable", mContext.getPackageName()));

            holder.stampImage4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onSelectStamp(mStamps.get(offset + 3));
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Row count is the size divided by four, rounded up: 20 stamps give 5 rows and 21 give 6.
        return (mStamps.size() % 4 == 0) ? mStamps.size() / 4 : mStamps.size() / 4 + 1;
    }

    public void setStampPackage(int stampPackage) {
        // A package index at or above the package count is ignored, and the current stamps stay.
        if (mPackageInfo.size() > stampPackage) {
            mStamps = new ArrayList<>();
            Map<String, Integer> map = mPackageInfo.get(stampPackage);

            int beginIndex = map.get("beginIndex");
            // endIndex is exclusive. For package 1 (begin 21, count 20) the loop adds 21 through
            // 40.
            int endIndex = beginIndex + map.get("stampNum");
            for (int i = beginIndex; i < endIndex; i++) {
                mStamps.add(i);
            }

            // The whole list is replaced, so every row is refreshed.
            this.notifyDataSetChanged();
        }
    }

    public interface OnSelectStampListener {
        /**
         * Receives the stamp number, not the adapter position.
         */
        void onSelectStamp(int stampIndex);
    }

    // ViewHolder

    public class ViewHolder extends  RecyclerView.ViewHolder {

        /**
         * One slot per stamp in a row, up to four per row.
         */
        ImageView stampImage1;
        ImageView stampImage2;
        ImageView stampImage3;
        ImageView stampImage4;

        public ViewHolder(View view) {
            super(view);
            stampImage1 = (ImageView)view.findViewById(R.id.select_stamp_image1);
            stampImage2 = (ImageView)view.findViewById(R.id.select_stamp_image2);
            stampImage3 = (ImageView)view.findViewById(R.id.select_stamp_image3);
            stampImage4 = (ImageView)view.findViewById(R.id.select_stamp_image4);
        }
    }
}
