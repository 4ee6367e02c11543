/*
 * Binds each Channel to a grid cell: it inflates gridcell_live when no recycled view is given,
 * sets the title and loads the card image with Picasso.
 */
package com.calmetec.androidtv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritatec.structure.Channel;
import com.calmetec.androidtv.R;
import com.squareup.picasso.Picasso;

public class LiveAdapter extends ArrayAdapter<Channel> {

    private static String TAG = LiveAdapter.class.getSimpleName();

    public LiveAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rView  = convertView;
        final Channel rItem	= getItem(position);

        // A recycled view is rebound as is; only a missing one is inflated.
        if (rView == null) {

            rView = LayoutInflater.from(getContext()).inflate(R.layout.gridcell_live, null);
        }
        TextView rTextTitle	= (TextView) rView.findViewById(R.id.textView_title);
        rTextTitle.setText(rItem.getTitle());
        ImageView rImageView = (ImageView) rView.findViewById(R.id.imageView_replay);
        // The image load runs asynchronously, so the cell may show its previous image until the
        // new one arrives.
        Picasso.with(getContext()).load(rItem.getCardImageURI().toString()).into(rImageView);

        return rView;
    }


}
