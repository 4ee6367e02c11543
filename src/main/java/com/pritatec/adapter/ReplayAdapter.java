/*
 * Grid adapter that binds each ReplayItem to a recycled cell, setting its title and loading its
 * card image asynchronously through ImageHandler into a per-cell ImageTarget. The target hides the
 * image while loading and shows the loaded bitmap, or on failure loads the item's channel image
 * instead. The target kept in the view's tag ties each cell to its current load, which getView
 * cancels before rebinding.
 */
package com.pritatec.adapter;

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

import com.pritatec.R;
import com.pritatec.structure.ReplayItem;
import com.pritatec.utils.ImageHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ReplayAdapter extends ArrayAdapter<ReplayItem> {

	private static String TAG = ReplayAdapter.class.getSimpleName();

	public ReplayAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View returnView = convertView;

		ReplayItem item = getItem(position);

		if (returnView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());

			// Inflating with a null parent means the root's layout attributes are not applied from
			// the grid; a view is created only when there is none to recycle.
			returnView = inflater.inflate(R.layout.gridcell_replay, null);
		}

		TextView textView = (TextView) returnView
				.findViewById(R.id.textView_title);
		textView.setText(item.getTitle());

		ImageView imageView = (ImageView) returnView
				.findViewById(R.id.imageView_replay);

		// Each bind creates a new target, and this replaces the tag a recycled view held before.
		// The earlier item's load is cancelled so that it can't land on this item's cell.
		if (imageView.getTag() instanceof Target) {
			ImageHandler.getSharedInstance(getContext()).cancelRequest((Target) imageView.getTag());
		}
		ImageTarget target = new ImageTarget(imageView, item);

		// Keeps a strong reference to the target while the image loads
		imageView.setTag(target);

		ImageHandler.getSharedInstance(getContext())
				.load(item.getCardImageURI().toString()).into(target);

		return returnView;
	}

	class ImageTarget implements Target {

		private final ImageView mImage;

		ReplayItem mItem;

		public ImageTarget(ImageView pImage, ReplayItem pItem) {
			mImage = pImage;

			mItem = pItem;
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			mImage.setVisibility(View.VISIBLE);

			// Wrapping the bitmap with the context's resources scales it for the screen density.
			BitmapDrawable res = new BitmapDrawable(getContext().getResources(),
					bitmap);

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			Log.v(TAG, "width : " + width + "height : " + height);

			mImage.setImageDrawable(res);

			Log.v(TAG, "sucess");
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			// Visibility is restored before the fallback load, since onPrepareLoad left the image
			// invisible.
			mImage.setVisibility(View.VISIBLE);

			// Falls back to the channel image
			ImageHandler
					.getSharedInstance(getContext())
					.load(mItem.getChannelImageURI().toString())
					.into(mImage);

			Log.v(TAG, "fail");
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {

			try {
				// Hidden until a result arrives, so a recycled cell does not show the previous
				// item's image meanwhile.
				mImage.setVisibility(View.INVISIBLE);
			} catch (OutOfMemoryError e) {

			}
		}

	};

}
