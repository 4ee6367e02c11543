package com.pritatec.handler;

import androidx.leanback.widget.ArrayObjectAdapter;

/**
 * ReplayArrayObjectInstancier abstract class
 * Used to allow the developper to define a custom adapter
 */
public abstract class ReplayArrayObjectInstancier {
    public abstract ArrayObjectAdapter instance();
}
