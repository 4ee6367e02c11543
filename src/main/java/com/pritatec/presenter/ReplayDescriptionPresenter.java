package com.pritatec.presenter;

import android.content.Context;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import com.pritatec.structure.ReplayItem;

/**
 * Presenter for the details view of a replay.
 */
public class ReplayDescriptionPresenter extends AbstractDetailsDescriptionPresenter {

    private final Context mContext;

    /**
     * Constructor used to create specific presenter for a context
     * @param pContext Context of the view
     */
    public ReplayDescriptionPresenter(Context pContext){
        mContext = pContext;
    }

    /**
     * Method called to bind the details view with the replay item
     * @param pViewHolder Object where the view must be added
     * @param pItem Object to add to the view
    */
    @Override
    protected void onBindDescription(ViewHolder pViewHolder, Object pItem) {
        final ReplayItem replayItem = (ReplayItem) pItem;

        if (replayItem != null) {
            pViewHolder.getTitle().setText(replayItem.getTitle());
            pViewHolder.getSubtitle().setText(replayItem.getHour(mContext));
            pViewHolder.getBody().setText(replayItem.getDescription());
            pViewHolder.getBody().setTextSize(20);
        }

    }
}
