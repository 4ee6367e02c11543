/*
 * Binds each ReplayItem to a grid cell through an ImageTarget stored in the ImageView's tag. The
 * target shows a placeholder while the image loads, then the card image. If the card image fails,
 * it falls back to the channel image loaded through ImageHandler.
 */
package com.calmetec.androidtv.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritatec.structure.ReplayItem;
import com.calmetec.androidtv.R;
import com.pritatec.utils.ImageHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ReplayAdapter extends com.pritatec.adapter.ReplayAdapter {
    private static String TAG = ReplayAdapter.class.getSimpleName();

    public ReplayAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rView = convertView;
        ReplayItem rItem = getItem(position);


        if (rView == null) {

            rView = LayoutInflater.from(getContext()).inflate(R.layout.gridcell_replay, null);
        }
        TextView rTextTitle = (TextView) rView.findViewById(R.id.textView_title);
        rTextTitle.setText(rItem.getTitle());
        ImageView rImageView = (ImageView) rView.findViewById(R.id.imageView_replay);
        // A new target is made on every bind. The tag replaces any target left on a recycled view
        // by an earlier item, whose load is cancelled so that it can't land on this item's cell.
        if (rImageView.getTag() instanceof Target)
            Picasso.with(getContext()).cancelRequest((Target) rImageView.getTag());
        // Each target remembers the view and the item it was made for, so its callbacks update
        // only that cell.
        final ImageTarget rImageTarget = new ImageTarget(rImageView, rItem);
        // keeps a strong reference so Picasso does not drop the target
        rImageView.setTag(rImageTarget);
        // A null item gets no image load.
        if(rItem != null)
            Picasso.with(getContext()).load(rItem.getCardImageURI().toString()).into(rImageTarget);

        return rView;
    }

    class ImageTarget implements Target {


        private final ImageView mImage;
        ReplayItem mItem;

        public ImageTarget(ImageView pImage, ReplayItem pItem) {
            this.mImage = pImage;
            this.mItem = pItem;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            mImage.setVisibility(View.VISIBLE);
            // Wrapping the bitmap with the app's resources lets the drawable scale for the screen
            // density.
            Drawable rDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Log.v(TAG, "width : " + width + "height : " + height);
            mImage.setImageDrawable(rDrawable);
            Log.v(TAG, "sucess");
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            mImage.setVisibility(View.VISIBLE);
            // falls back to the channel logo
            ImageHandler.getSharedInstance(getContext()).load(mItem.getChannelImageURI().toString()).into(mImage);
            Log.v(TAG, "fail");
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

            // If decoding the placeholder runs out of memory, the error is swallowed and the view
            // keeps whatever it showed before.
            try {
                mImage.setImageResource(R.drawable.calmetec);
            }
            catch (OutOfMemoryError ignored){


            }
        }

    }
}
