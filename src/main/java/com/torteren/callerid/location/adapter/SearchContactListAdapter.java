/*
 * Binds each entry of the list it was given to a row_search_contact row. The list is kept by
 * reference, not copied, so later changes to it show once the adapter is notified;
 * DisplaySearchContactListAdapter extends this binding and reads the same two fields.
 */
package com.torteren.callerid.location.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torteren.callerid.location.R;
import com.torteren.callerid.location.objects.SearchData;

import java.util.ArrayList;

/**
 * The search results: one row per entry.
 */
public class SearchContactListAdapter extends RecyclerView.Adapter<SearchContactListAdapter.ViewHolder> {

    /**
     * Package-visible so the subclass in this package can read the context and the list.
     */
    final Context context;
    final ArrayList<SearchData> searchDatas;

    public SearchContactListAdapter(Context context, ArrayList<SearchData> searchDatas) {
        this.context = context;
        this.searchDatas = searchDatas;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot false: RecyclerView adds the row itself, while parent still supplies its
        // layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_search_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SearchData searchData = searchDatas.get(position);
        holder.tvName.setText(searchData.name);
        // E.g. cc "44" and number "2079460001" give "+44 2079460001"; a null part shows as "null".
        holder.tvNumber.setText("+" + searchData.getCc() + " " + searchData.getPhonenumber());
        holder.tvAddress.setText(searchData.getAddress());
        holder.tvCarrier.setText(searchData.getCarrier());
        // A null path shows the placeholder alone.
        String image = TextUtils.isEmpty(searchData.getImage()) ? null : searchData.getImage();
        // Empty paths are mapped to null above because Picasso's load throws
        // IllegalArgumentException on an empty path.
        Picasso.with(context).load(image).placeholder(R.drawable.ic_contact).into(holder.ivProfile);
    }

    @Override
    public int getItemCount() {
        return searchDatas.size();
    }

    /**
     * Finds the row's views once per holder; a missing id leaves a field null and binding throws.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivProfile;
        TextView tvName, tvNumber, tvAddress, tvCarrier;

        ViewHolder(View itemView) {
            super(itemView);
            ivProfile = itemView.findViewById(R.id.ivProfile);
            tvName = itemView.findViewById(R.id.tvName);
            tvNumber = itemView.findViewById(R.id.tvNumber);
            tvAddress = itemView.findViewById(R.id.tvAddress);
            tvCarrier = itemView.findViewById(R.id.tvCarrier);
        }
    }
}
