/*
 * Adapts a participant list to a ListView, alternating two row layouts and showing five status
 * icons and a name per row. It keeps the caller's own list instance, so rows reflect whatever Add
 * or the caller has put in it.
 */
package com.oblerex.conferencecloud.util;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblerex.conferencecloud.R;

import java.util.List;

public class ParticipantAdapter extends BaseAdapter{
    private List<ParticipantEntity> mList;
    private LayoutInflater mInflater;

    public ParticipantAdapter(Context context, List<ParticipantEntity> coll){
        mList = coll;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    /**
     * Appends to the shared list without notifying observers, so a list already on screen changes
     * only after the adapter is notified.
     */
    public void Add(ParticipantEntity p){
        mList.add(p);
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    /**
     * Inflates a new row on each call; even and odd positions use different layouts.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowview = null;
        if(position%2 == 0) {
            rowview = mInflater.inflate(R.layout.main_participant_list_item0, parent, false);
        }else{
            rowview = mInflater.inflate(R.layout.main_participant_list_item1, parent, false);
        }

        ParticipantEntity cur = mList.get(position);

        ImageView iv = null;
        iv = (ImageView)rowview.findViewById(R.id.pl_iv1);
        // Each column value is added to icon_moderator's resource id: 0 picks that drawable, and 3
        // picks the resource id three above it.
        iv.setImageResource(cur.image_col_1 + R.drawable.icon_moderator);

        iv = (ImageView)rowview.findViewById(R.id.pl_iv2);
        iv.setImageResource(cur.image_col_2 + R.drawable.icon_moderator);

        iv = (ImageView)rowview.findViewById(R.id.pl_iv3);
        iv.setImageResource(cur.image_col_3 + R.drawable.icon_moderator);

        iv = (ImageView)rowview.findViewById(R.id.pl_iv4);
        iv.setImageResource(cur.image_col_4 + R.drawable.icon_moderator);

        iv = (ImageView)rowview.findViewById(R.id.pl_iv5);
        iv.setImageResource(cur.image_col_5 + R.drawable.icon_moderator);

        TextView tv = (TextView)rowview.findViewById(R.id.pl_name);
        tv.setText(cur.name);
        Log.w("list_view", "index = " + position + " name = " + cur.name);
        return rowview;
    }
}
