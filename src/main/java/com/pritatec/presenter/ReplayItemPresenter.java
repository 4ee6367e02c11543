package com.pritatec.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pritatec.structure.ReplayItem;
import com.pritatec.utils.ImageHandler;
import com.pritatec.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.net.URI;

/**
 * Shows a replay in the view as an image card.
 */
public class ReplayItemPresenter extends Presenter {

    private static int CARD_WIDTH = 313;
    private static int CARD_HEIGHT = 176;
    private static Context sContext;

    /**
     * @see androidx.leanback.widget.Presenter#onCreateViewHolder(android.view.ViewGroup)
     */
    @Override
    public ReplayItemPresenter.ViewHolder onCreateViewHolder(ViewGroup pParent) {

        sContext = pParent.getContext();

        ImageCardView imageCardView = new ImageCardView(sContext);
        imageCardView.setMainImageScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageCardView.setFocusable(true);
        imageCardView.setFocusableInTouchMode(true);
        return new ReplayItemPresenter.ViewHolder(imageCardView);
    }

    /**
     * @see androidx.leanback.widget.Presenter#onBindViewHolder(androidx.leanback.widget.Presenter.ViewHolder,
     *      java.lang.Object)
     */
    @Override
    public void onBindViewHolder(Presenter.ViewHolder pViewHolder, Object pItem) {
        ReplayItem replay = (ReplayItem) pItem;

        ((ViewHolder) pViewHolder).setReplay(replay);

        ((ViewHolder) pViewHolder).mCardView.setTitleText(replay.getTitle());
        ((ViewHolder) pViewHolder).mCardView.setContentText(replay.getHour(sContext));

        ((ViewHolder) pViewHolder).mCardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);

        if (replay.getCardImageURI() != null){
            ((ViewHolder) pViewHolder).updateCardViewImage(replay.getCardImageURI());
        } else {
            ((ViewHolder) pViewHolder).updateCardViewImage(replay.getChannelImageURI());
        }
    }

    /**
     * @see androidx.leanback.widget.Presenter#onUnbindViewHolder(androidx.leanback.widget.Presenter.ViewHolder)
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        // no op
    }

    /**
     * Class PicassoImageCardViewTarget implements Target
     * Used to display downloaded image in the view
     */
    public static class PicassoImageCardViewTarget implements Target {

        private ImageCardView mImageCardView;

        /**
         * Constructor used to create a target displaying images in an ImageCardView
         * @param pImageCardView ImageCardView to display the replay image
         */
        public PicassoImageCardViewTarget(ImageCardView pImageCardView) {
            mImageCardView = pImageCardView;
        }

        /**
         * Method called when bitmap has been loaded
         * @param pBitmap Downloaded image
         * @param pLoadedFrom Source the image was loaded from
         */
        @Override
        public void onBitmapLoaded(Bitmap pBitmap, Picasso.LoadedFrom pLoadedFrom) {
            Drawable bitmapDrawable = new BitmapDrawable( sContext.getResources(), pBitmap);
            mImageCardView.setMainImage(bitmapDrawable);
        }

        /**
         * Method called when bitmap has failed to load
         * @param pError Drawable to display on error, if any
         */
        @Override
        public void onBitmapFailed(Drawable pError) {
            mImageCardView.setMainImage(pError);
        }

        /**
         * Method called when bitmap request as been sent
         * @param pPlaceHolderDrawable Nothing here
         */
        @Override
        public void onPrepareLoad(Drawable pPlaceHolderDrawable){
        }
    }

    /**
     * Class ViewHolder extends Presenter.ViewHolder
     * Used to create a specific ViewHolder to be added and to bind informations to the view
     */
    static class ViewHolder extends Presenter.ViewHolder {
        private ReplayItem mReplay;
        private ImageCardView mCardView;
        private Drawable mDefaultCardImage;
        private PicassoImageCardViewTarget mImageCardViewTarget;

        /**
         * Constructor used to create specific view holder
         * @param pView View where informations are added
         */
        public ViewHolder(View pView) {
            super(pView);
            mCardView = (ImageCardView) pView;
            mImageCardViewTarget = new PicassoImageCardViewTarget(mCardView);
            mDefaultCardImage = null;
        }

        /**
         * Setter for mReplay value
         * @param pReplay the custom replay to add to the view
         */
        public void setReplay(ReplayItem pReplay) {
            mReplay = pReplay;
        }

        /**
         * Getter for mReplay value
         * @return mReplay value
         */
        public ReplayItem getReplay() {
            return mReplay;
        }

        /**
         * Getter for mCardView value
         * @return mCardView value
         */
        public ImageCardView getCardView() {
            return mCardView;
        }

        /**
         * Method used to download image and display it in the view
         * @param pUri Corresponds to the URI of the image
         */
        protected void updateCardViewImage(URI pUri) {

            ImageHandler.getSharedInstance(sContext).load(pUri.toString())
                    .skipMemoryCache()
                    .resize(Utils.convertDpToPixel(sContext, CARD_WIDTH), Utils.convertDpToPixel(sContext, CARD_HEIGHT))
                    .into(mCardView.getMainImageView(), new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            // Fall back to the channel image
                            Picasso.with(sContext)
                                    .load(mReplay.getChannelImageURI().toString())
                                    .into(mImageCardViewTarget);
                        }
                    });
        }
    }
}
