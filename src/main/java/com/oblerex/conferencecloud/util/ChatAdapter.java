/*
 * Adapts a chat list for a ListView: each row is inflated fresh with the left or right layout
 * chosen by isLeft, then filled with sender, time and message.
 */
package com.oblerex.conferencecloud.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblerex.conferencecloud.R;

import java.util.List;

/**
 * Shows the caller's chat list without copying it: received messages (isLeft) on one side, sent
 * ones on the other, each with sender, time and text.
 */
public class ChatAdapter extends BaseAdapter {
    private List<ChatEntity> mList;
    private LayoutInflater mInflater;

    public ChatAdapter(Context context, List<ChatEntity> coll) {
        // This is the caller's own list, not a copy, so the count and rows follow any changes the
        // caller makes to it.
        mList = coll;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable across insertions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatEntity chat = mList.get(position);
        // convertView is never reused, so each call inflates a new row; this way a recycled
        // left-side row is never given to a right-side message.
        View row = mInflater.inflate(chat.isLeft() ? R.layout.chat_item_left : R.layout.chat_item_right, parent, false);
        ((TextView) row.findViewById(R.id.chat_sender)).setText(chat.getSender());
        ((TextView) row.findViewById(R.id.chat_time)).setText(chat.getTime());
        ((TextView) row.findViewById(R.id.chat_message)).setText(chat.getMessage());
        return row;
    }
}
