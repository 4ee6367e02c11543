/*
 * Represents one programme on a channel, with start and end kept as seconds since midnight parsed
 * from strings of eight date digits followed by hour, minute and second. Its stream URL uses
 * today's or a dated replay template on the channel's CDN base and is signed with MediaVault using
 * the client IP. Next and previous lookups find this item in the channel's replay list by matching
 * start position and then step to its neighbours. The title-and-image constructor leaves the
 * channel null and the times at zero, so methods that use the channel need one of the other
 * constructors.
 */
package com.pritatec.structure;

import android.content.Context;
import android.util.Log;

import com.pritatec.utils.Config;
import com.pritatec.utils.MediaVault;
import com.pritatec.utils.MediaVaultRequest;
import com.pritatec.utils.NetworkUtils;
import com.pritatec.utils.UserConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplayItem extends StreamItem
{
    @Override
    public int getProgress (DateTime _current, int _playerPos)
    {
        // Player position minus the programme start, both in milliseconds, e.g. 3700000 minus 3600
        // s gives 100000; the date argument is ignored.
        return _playerPos - mSeekTime * 1000;
    }

    @Override
    public URI getCardImageURI ()
    {
        URI returnedURL = null;
        if (getCardImageUrl () != null)
        {
            try
            {
                returnedURL = new URI (getCardImageUrl ());
            } catch (URISyntaxException e)
            {
            }
        }
        return returnedURL;
    }

    @Override
    public String getDescription ()
    {
        return mDescription;
    }

    @Override
    public String getTitle ()
    {
        return mTitle;
    }

    private static final String TAG = ReplayItem.class.getSimpleName ();
    /**
     * Start and end are seconds since midnight; mDate is the yyyyMMdd part as an integer, e.g.
     * 20150916.
     */
    private int mSeekTime, mEndTime, mDate;

    private boolean mToday;
    /**
     * Null when the JSON lacks "isFuture" and for items built by the other constructors.
     */
    private Boolean mIsFuture;
    private Channel mChannel;
    private URI mChannelImageURI;
    private String mCardImageURL, mTitle, mDescription, mOriginalDate, mEndDate;


    // Creation du replay à partir d'un JSON.
    public ReplayItem (JSONObject _dataReplay, Channel _ch) throws JSONException
    {
        // Delegating first sets the defaults, which are then overwritten; without "icon" the
        // channel image stays.
        this (_dataReplay.getString ("start"), _dataReplay.getString ("stop"), _ch);
        mTitle = _dataReplay.getString ("title");
        if (_dataReplay.has ("icon"))
            mCardImageURL = _dataReplay.getString ("icon");
        mDescription = _dataReplay.getString ("description");
        if (_dataReplay.has ("isFuture"))
            mIsFuture = _dataReplay.getBoolean ("isFuture");
    }

    // Creation de la class à partir d'une date de debut et de fin correspondant à l'EPG. Ainsi que de la chaine télé affilié.
    public ReplayItem (String _startDate, String _endDate, Channel _ch)
    {
        mOriginalDate = _startDate;
        mEndDate = _endDate;
        mSeekTime = getSeekTime (mOriginalDate);
        mEndTime = getSeekTime (mEndDate);
        // Compared with the device's local date when the item is built, so an item made before
        // midnight keeps counting as today afterwards.
        String cutDate = mOriginalDate.substring (0, 8);
        mDate = Integer.parseInt (cutDate);
        String today = new SimpleDateFormat ("yyyyMMdd").format (Calendar.getInstance ().getTime ());
        mToday = cutDate.equals (today);
        mChannelImageURI = _ch.getCardImageURI ();
        mCardImageURL = _ch.getCardImageUrl ();
        // E.g. start 75600 and end 79200 give "21h - 22h".
        mTitle = getDefaultDescription (mSeekTime, mEndTime); // TODO Descritpion utilisant l'EPG
        mDescription = "";
        mChannel = _ch;
    }

    // Creation du replay à partir d'un titre et d'une image
    // TODO A REFACTORER
    public ReplayItem (String _title, String _imageUrl)
    {
        mTitle = _title;
        mCardImageURL = _imageUrl;
    }

    /**
     * Adds each offset to today's midnight and keeps only the hour, so 21:30 shows as "21h" and an
     * end of 86400 wraps to "0h".
     */
    private String getDefaultDescription (int _startTime, int _endTime)
    {
        Calendar currentCalendar = Calendar.getInstance ();
        currentCalendar.set (Calendar.HOUR_OF_DAY, 0);
        currentCalendar.set (Calendar.MINUTE, 0);
        currentCalendar.set (Calendar.SECOND, 0);
        currentCalendar.add (Calendar.SECOND, _startTime);
        Calendar currentCalendarBis = Calendar.getInstance ();
        currentCalendarBis.set (Calendar.HOUR_OF_DAY, 0);
        currentCalendarBis.set (Calendar.MINUTE, 0);
        currentCalendarBis.set (Calendar.SECOND, 0);
        currentCalendarBis.add (Calendar.SECOND, _endTime);
        return currentCalendar.get (Calendar.HOUR_OF_DAY) + "h - " + currentCalendarBis.get (Calendar.HOUR_OF_DAY) + "h";
    }

    private int getSeekTime (String _date)
    {
        // E.g. "20150916213000" gives 21*3600 + 30*60 + 0 = 77400.
        return (Integer.parseInt (_date.substring (8, 10)) * 3600) + (Integer.parseInt (_date.substring (10, 12)) * 60)
                + Integer.parseInt (_date.substring (12, 14));
    }

    public Boolean isFuture ()
    {
        return mIsFuture;
    }

    public String getCardImageUrl ()
    {
        return mCardImageURL;
    }

    // Retourne l'URL du stream à jour.
    public String getStreamUrl (Context pContext)
    {
        String videoFormatedURL;
        // Today's template takes base and name; older days also take the yyyyMMdd integer. Only
        // the IP is set on the request, with no expiry or user id.
        if (mToday)
            videoFormatedURL = String.format (Config.BASE_REPLAY_TODAY, mChannel.getBaseCanal (), mChannel.getName ());
        else
            videoFormatedURL = String.format (Config.BASE_REPLAY, mChannel.getBaseCanal (), mDate, mChannel.getName ());
        MediaVaultRequest aRequest = new MediaVaultRequest (videoFormatedURL);
        String ipAddress = NetworkUtils.GetIP (pContext);
        aRequest.setIPAddress (ipAddress);
        MediaVault hashGenerator = new MediaVault (Config.MEDIAVAULT_SECRET);
        videoFormatedURL = hashGenerator.compute (aRequest);
        Log.v (TAG, "video url : " + videoFormatedURL);
        return videoFormatedURL;
    }

    // Retourne le temps de début de l'émission en millisecondes
    @Override
    public int getSeekPosition ()
    {
        return mSeekTime * 1000;
    }

    // Retourne la date formaté en heure
    public String getHour (Context _context)
    {
        UserConfiguration config = UserConfiguration.SharedInstance (_context);
        int seconds = mSeekTime;
        // The user offset is in milliseconds, e.g. start 77400 with an offset of 3600000 gives
        // 73800, shown as "20:30"; a negative result rolls back into the previous day's clock
        // time.
        seconds = seconds - (config.getOffset () / 1000);
        Calendar currentCalendar = Calendar.getInstance ();
        currentCalendar.set (Calendar.HOUR_OF_DAY, 0);
        currentCalendar.set (Calendar.MINUTE, 0);
        currentCalendar.set (Calendar.SECOND, 0);
        currentCalendar.add (Calendar.SECOND, seconds);
        SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm");
        return formatter.format (currentCalendar.getTime ());
    }

    public URI getChannelImageURI ()
    {
        return mChannelImageURI;
    }

    public int getEndPosition ()
    {
        return mEndTime * 1000;
    }

    public Channel getChannel ()
    {
        return mChannel;
    }


    @Override
    public int getDurationInMillisec ()
    {
        // A programme that ends after midnight ends the next day.
        int duration = getEndPosition () - getSeekPosition ();
        // E.g. start 82800000 and end 3600000 give -79200000 + 86400000 = 7200000.
        return (duration < 0) ? duration + 24 * 3600 * 1000 : duration;
    }

    public ReplayItem getNextReplay ()
    {
        ReplayItem next = null;
        for (ReplayItem item : getChannel ().getReplays ())
        {
            // Matches by start position, so with several items sharing it the last match decides;
            // the last item in the list gets null.
            if (item.getSeekPosition () == getSeekPosition () && (getChannel ().getReplays ().indexOf (item) + 1) < getChannel ().getReplays ().size ())
            {
                next = getChannel ().getReplays ().get (getChannel ().getReplays ().indexOf (item) + 1);
            }
        }
        return next;
    }

    public ReplayItem getPreviousReplay ()
    {
        ReplayItem previous = null;

        for (ReplayItem item : getChannel ().getReplays ())
        {
            // Same matching as getNextReplay; the first item in the list gets null.
            if (item.getSeekPosition () == getSeekPosition () && (getChannel ().getReplays ().indexOf (item)) > 0)
            {
                previous = getChannel ().getReplays ().get (getChannel ().getReplays ().indexOf (item) - 1);
            }
        }
        return previous;
    }

    public List<ReplayItem> getNextReplay (int _nbr)
    {
        List<ReplayItem> returnList = new ArrayList<> ();
        int indice = 1;
        for (ReplayItem item : getChannel ().getReplays ())
        {
            if (item.getSeekPosition () == getSeekPosition ())
            {
                // Takes up to _nbr following items, stopping at the list end, e.g. index 5 of 7
                // with _nbr 3 yields one item. indice is not reset, so a later item with the same
                // start continues the count.
                for (; _nbr >= indice && (getChannel ().getReplays ().indexOf (item) + indice) < getChannel ().getReplays ().size (); indice++)
                {
                    returnList.add (getChannel ().getReplays ().get (getChannel ().getReplays ().indexOf (item) + indice));
                }
            }
        }
        return returnList;
    }

    @Override
    public String hash ()
    {
        return mTitle + "/" + mDescription;
    }

    // Generation d'une string possedant l'atribut de date. Ceci va servir à ajouter des replay à la main.
    // TODO A REFACTORER. NE DOIT PAS SERVIR SOUVENT.
    public static String generateDateString (int _hour, String _date)
    {
        // E.g. ("20150916", 9) gives "20150916090000".
        String returnValue = _date;
        returnValue += String.format ("%02d", _hour) + "0000"; // Une heure de programme
        return returnValue;
    }
}
