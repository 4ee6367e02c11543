/*
 * Adapter that shows Channel items by their title, both in the closed spinner and in its drop-down
 * rows. It lets ArrayAdapter inflate or reuse each row, then overwrites the row's text with the
 * channel title. A resource of 0 falls back to the platform's simple_list_item_1 layout.
 */
package com.pritatec.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pritatec.structure.Channel;

/**
 * Lists channels by their title, in a spinner or a list.
 */
public class ChannelSpinnerAdapter extends ArrayAdapter<Channel> {

    public ChannelSpinnerAdapter(Context context, int resource) {
        super(context, resource != 0 ? resource : android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showTitle(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showTitle(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * The row layout's root view must be a TextView, or this cast throws ClassCastException.
     */
    private View showTitle(int position, View view) {
        ((TextView) view).setText(getItem(position).getTitle());
        return view;
    }
}
