package com.pritatec.utils;

import android.content.Context;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Holds the process's one Picasso, with a memory cache that can be emptied.
 */
public class ImageHandler {

    private static Picasso sPicasso;
    private static LruCache sCache;

    public static Picasso getSharedInstance(Context pContext) {
        if (sPicasso == null) {
            sCache = new LruCache(pContext.getApplicationContext());
            sPicasso = new Picasso.Builder(pContext.getApplicationContext()).memoryCache(sCache).build();
        }
        return sPicasso;
    }

    /**
     * Empties the shared Picasso's memory cache.
     */
    public static void clearCache(Context pContext) {
        getSharedInstance(pContext);
        sCache.clear();
    }

    /**
     * Deletes the folder and everything under it.
     */
    public static void deleteDirectoryTree(File pDirectory) {
        File[] children = pDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectoryTree(child);
            }
        }
        pDirectory.delete();
    }
}
