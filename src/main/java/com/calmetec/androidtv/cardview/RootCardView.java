/*
 * A Leanback card whose only content, inflated from cardview_root, is one main image set through
 * setMainImage. The one- and two-argument constructors chain to the three-argument one, with
 * imageCardViewStyle as the default style.
 */
package com.calmetec.androidtv.cardview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.BaseCardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.calmetec.androidtv.R;

public class RootCardView extends BaseCardView {

    private final ImageView mImageView;

    public RootCardView(Context context) {
        this(context, null);
    }

    public RootCardView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.imageCardViewStyle);
    }

    public RootCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the layout to the card, so the returned view is the
        // card itself and the image is looked up inside it.
        View rootView = inflater.inflate(R.layout.cardview_root, this);
        mImageView = (ImageView)rootView.findViewById(R.id.imageView_main);
    }

    public void setMainImage(Drawable pDrawable){
        this.mImageView.setImageDrawable(pDrawable);
    }
}
