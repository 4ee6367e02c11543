/*
 * Immutable holder for one drawable int, fixed at construction.
 */
package com.calmetec.androidtv.structure;

public class RootItem {
    public final int drawable;

    public RootItem(int drawable) {
        this.drawable = drawable;
    }
}
