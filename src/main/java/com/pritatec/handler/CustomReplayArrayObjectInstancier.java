package com.pritatec.handler;

import androidx.leanback.widget.ArrayObjectAdapter;

import com.pritatec.presenter.ReplayItemPresenter;

/**
 * CustomReplayArrayObjectInstancier override ReplayArrayObjectInstancier
 * Used to create an adapter presenting replays with ReplayItemPresenter
 */
public class CustomReplayArrayObjectInstancier extends ReplayArrayObjectInstancier {

    @Override
    public ArrayObjectAdapter instance() {
        return new ArrayObjectAdapter(new ReplayItemPresenter());
    }
}
