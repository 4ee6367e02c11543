/*
 * Common serializable base for what the player shows, channels and programmes, each supplying
 * title, image, stream URL, progress, duration and hash. getSeekPosition returns -1 unless
 * overridden. Two helpers build MediaVault requests from a URL and client IP, adding a time window
 * from explicit times or from now plus a TTL.
 */
package com.pritatec.structure;

import android.content.Context;

import com.pritatec.utils.MediaVaultRequest;

import java.io.Serializable;
import java.net.URI;

import org.joda.time.DateTime;

public abstract class StreamItem implements Serializable
{
    public abstract String getTitle ();

    public abstract URI getCardImageURI ();

    public abstract String getDescription ();

    public abstract String getStreamUrl (Context pContext);

    public abstract int getProgress (DateTime _current, int _playerPos);

    public abstract int getDurationInMillisec ();

    public int getSeekPosition ()
    {
        return -1;
    }

    public abstract String hash ();


    public MediaVaultRequest setIPWithTime (String _url, String _ip, long _startTime, long _endTime)
    {
        MediaVaultRequest request = new MediaVaultRequest (_url);
        request.setIPAddress (_ip);
        // Equal times, e.g. a TTL of 0, produce a request with no time window.
        if (_startTime != _endTime)
        {
            request.setStartTime (_startTime);
            request.setEndTime (_endTime);
        }
        return request;
    }

    public MediaVaultRequest setIPWithTTL (String _url, String _ip, long _ttl)
    {
        long time = System.currentTimeMillis () / 1000;
        return setIPWithTime (_url, _ip, time, time + _ttl);
    }

    public boolean isChannel ()
    {
        return this instanceof Channel;
    }
}
