package com.pritatec.handler;

import android.content.Context;

/**
 * CustomHandler abstract class
 * Used to define a custom behaviour started with a context
 */
public abstract class CustomHandler {

    public abstract void start(Context pContext);
}
