/*
 * Reuses the result row binding for history entries and makes each row call SearchContactData on
 * the hosting activity with that entry's number and country code. The context must be a
 * SearchActivity, or a tap throws ClassCastException.
 */
package com.torteren.callerid.location.adapter;

import android.content.Context;
import android.view.View;

import com.torteren.callerid.location.activity.SearchActivity;
import com.torteren.callerid.location.objects.SearchData;

import java.util.ArrayList;

/**
 * The saved search history, in the result row; tapping a row looks that entry up again.
 */
public class DisplaySearchContactListAdapter extends SearchContactListAdapter {

    public DisplaySearchContactListAdapter(Context context, ArrayList<SearchData> searchDatas) {
        super(context, searchDatas);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final SearchData searchData = searchDatas.get(position);
        // Set on every bind since holders are recycled; the final local keeps the entry bound now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SearchActivity) context).SearchContactData(searchData.getPhonenumber(), searchData.getCc());
            }
        });
    }
}
