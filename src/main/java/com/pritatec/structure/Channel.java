/*
 * Models a live TV channel as a StreamItem and keeps a static registry of channels, built once by
 * setupChannel from a JSON array plus any extra channels registered beforehand. The JSON
 * constructor numbers each channel from the size of the shared CHANNELS list, so that list must
 * exist before it runs. Each channel holds its programme list and the programme airing now;
 * description, progress and duration read that current programme, so setCurrentLive must be called
 * before them. Stream URLs are either a fixed address or a CDN URL signed with MediaVault using
 * the client IP, user id, app version and an expiry taken from the user's TTL.
 */
package com.pritatec.structure;

import android.content.Context;
import android.util.Log;

import com.pritatec.R;
import com.pritatec.utils.Config;
import com.pritatec.utils.MediaVault;
import com.pritatec.utils.MediaVaultRequest;
import com.pritatec.utils.NetworkUtils;
import com.pritatec.utils.Utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import net.hockeyapp.android.ExceptionHandler;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Channel extends StreamItem
{


    /**
     * Returns null both when no image URL is set and when the URL fails to parse, because the
     * syntax error is swallowed.
     */
    @Override
    public URI getCardImageURI ()
    {
        URI returnedURL = null;
        try
        {
            // A channel made without a context has no image.
            if (getCardImageUrl () != null)
                returnedURL = new URI (getCardImageUrl ());
        } catch (URISyntaxException _e)
        {
        }
        return returnedURL;
    }

    @Override
    public String getDescription ()
    {
        // Null until setCurrentLive has given the channel a programme.
        return (mCurrentReplay != null) ? mCurrentReplay.getTitle () : null;
    }

    @Override
    public String getTitle ()
    {
        // Number and label joined by a dot, e.g. channel 3 labelled "Sport" gives "3.Sport";
        // numbers above 38 get a suffix, so 39 gives "39.Sport BETA". Channels built from the
        // String constructor keep number 0.
        String returnValue = mChannelNumber + "." + mLabel;
        if (mChannelNumber > 38)
            returnValue += " BETA";
        return returnValue;
    }

    public String getName ()
    {
        return mName;
    }

    /**
     * mBaseCanal is set only for non-file providers; a non-null mStaticStream means the stream
     * address is used as is.
     */
    private String mImageURL, mName, mLabel, mBaseCanal;
    private List<ReplayItem> mReplays; // Toutes les émissions télé disponible.
    private ReplayItem mCurrentReplay; // L'émission qui est diffusée
    /**
     * Null until setupChannel runs, so getChannels, getChannel and getReplay depend on that call.
     */
    private static List<Channel> CHANNELS; // Liste des chaines utilisés
    private static final String TAG = Channel.class.getSimpleName ();
    private int mChannelNumber;
    private String mStaticStream = null;

    // _staticStream sera null lorsque l'on doit utiliser le CDN
    public Channel (String _name, String _imageURL, String _staticStream)
    {
        // This constructor sets no channel number or CDN base, so the number stays 0 and
        // getStreamUrl needs a non-null static stream.
        mName = _name;
        mLabel = _name;
        mImageURL = _imageURL;
        mReplays = new ArrayList<> ();
        mStaticStream = _staticStream;
    }

    private static List<Channel> ExtrasChannel = null;

    /**
     * Extras accumulate across calls, duplicates included, and reach the registry only if
     * registered before the first setupChannel, since only that call copies them.
     */
    public static void setExtraChannel (List<Channel> _extras)
    {
        if (ExtrasChannel == null)
        {
            ExtrasChannel = new ArrayList<> ();
        }
        ExtrasChannel.addAll (_extras);
    }

    public Channel (JSONObject _object, Context _context) throws JSONException
    {
        mLabel = _object.getString ("label");
        // Without a context the image URL stays null.
        if (_context != null)
            mImageURL = Config.BASE_URL + "/public/gallery/channels/" + _object.getString ("logo");
        // For a "file" provider the device field is the stream; otherwise the first character
        // after "stream" in the server name is read as a digit, e.g. "stream3.host" gives 3, and
        // put into Config.BASE_CDN. A server name without "stream" leaves no second part and
        // throws ArrayIndexOutOfBoundsException, which setupChannel catches.
        if (_object.getString ("provider").equals ("file"))
            mStaticStream = _object.getString ("device");
        else
            mBaseCanal = String.format (Config.BASE_CDN, Character.getNumericValue (_object.getString ("server").split ("stream")[1].charAt (0)));
        // The first parsed channel gets 1; entries that fail to parse are never added, so the
        // numbers stay consecutive among the channels that succeed.
        mChannelNumber = CHANNELS.size () + 1;
        mName = _object.getString ("name");
        mReplays = new ArrayList<> ();
    }

    public static List<Channel> setupChannel (JSONArray _object, Context _context)
    {

        // Only the first call builds the list; later calls ignore their arguments and return the
        // same list.
        if (CHANNELS == null)
        {
            CHANNELS = new ArrayList<> ();
            for (int indice = 0; indice < _object.length (); indice++)
            {
                try
                {
                    // An entry that throws is skipped, after printing or reporting through
                    // ExceptionHandler, and the loop carries on.
                    CHANNELS.add (new Channel (_object.getJSONObject (indice), _context));
                } catch (JSONException e)
                {
                    e.printStackTrace ();
                } catch (ArrayIndexOutOfBoundsException _e1)
                {
                    ExceptionHandler.saveException (_e1, null);
                }
            }
            if (ExtrasChannel != null)
            {
                CHANNELS.addAll (ExtrasChannel);
            }
        }
        return CHANNELS;
    }

    public static List<Channel> getChannels ()
    {
        return CHANNELS;
    }


    public String getCardImageUrl ()
    {
        return mImageURL;
    }

    // Retourne l'URL du stream à jour.
    public String getStreamUrl (Context _context)
    {
        String videoFormatedURL;
        // CDN path: the live URL from base and name is signed; endTime is now in seconds plus the
        // user TTL, e.g. 1000 + 3600 = 4600, and a TTL of 0 leaves the request without an end
        // time.
        if (mStaticStream == null)
        {
            videoFormatedURL = String.format (Config.BASE_LIVE, getBaseCanal (), mName);
            MediaVaultRequest aRequest = new MediaVaultRequest (videoFormatedURL);
            String ipAddress = NetworkUtils.GetIP (_context);
            long startTime = System.currentTimeMillis () / 1000;
            long endTime = startTime + User.SharedInstance (_context).getTTL ();
            if (startTime != endTime)
            {
                aRequest.setEndTime (endTime);
            }
            aRequest.setIPAddress (ipAddress);
            aRequest.setUserID (User.SharedInstance (_context).getID ());
            aRequest.setVersionNumber (Utils.getAppVersion (_context));
            MediaVault hashGenerator = new MediaVault (Config.MEDIAVAULT_SECRET);
            videoFormatedURL = hashGenerator.compute (aRequest);
        } else
            videoFormatedURL = mStaticStream;
        // Channel number 1 gets a URL built from the channel_one_host string resource, replacing
        // the signed or static URL computed above.
        if (mChannelNumber == 1)
        {
            videoFormatedURL = "http://" + _context.getString (R.string.channel_one_host) + "/get.php?username=USERNAME&password=PASSWORD&type=m3u";
        }
        Log.d (TAG, "video url : " + videoFormatedURL);
        return videoFormatedURL;
    }

    // Permet de récupérer l'URL de base sur serveur.
    public String getBaseCanal ()
    {
        return mBaseCanal;
    }

    // Permet de faire savoir au canal, l'émission qui est entrain de se joué.
    public void setCurrentLive (ReplayItem _currentLive)
    {
        mCurrentReplay = _currentLive;
    }

    public ReplayItem getCurrentLive ()
    {
        return mCurrentReplay;
    }


    public int getChannelNumber ()
    {
        return mChannelNumber;
    }

    /**
     * Linear search by number; with no match, 0 falls back to the last channel and any other
     * number to the first, which throws on an empty list.
     */
    public static Channel getChannel (int _number)
    {
        Channel channel;
        for (Channel item : CHANNELS)
        {
            if (item.getChannelNumber () == _number)
            {
                return item;
            }
        }
        if (_number == 0)
            channel = CHANNELS.get (CHANNELS.size () - 1);
        else
            channel = CHANNELS.get (0);
        return channel;
    }

    // Ajoute un programme télé.
    public void addReplay (ReplayItem _replay)
    {
        mReplays.add (_replay);
    }

    /**
     * Looks up registry entries by name but scans the given channel's own replays. A programme
     * matches when start <= time < end, or when it crosses midnight (end before start) and has
     * started; the last match in list order wins, null if none.
     */
    public static ReplayItem getReplay (long _requestedTime, Channel _ch)
    {
        ReplayItem returnValue = null;
        for (Channel current : CHANNELS)
        {
            if (current.getName ().equals (_ch.getName ()))
            {
                for (ReplayItem item : _ch.getReplays ())
                {
                    if (item.getSeekPosition () <= _requestedTime && item.getEndPosition () > _requestedTime)
                    {
                        returnValue = item;
                    } else if (item.getSeekPosition () <= _requestedTime && item.getEndPosition () < item.getSeekPosition ())
                    {
                        returnValue = item;
                    }
                }
            }
        }
        return returnValue;
    }

    public List<ReplayItem> getReplays ()
    {
        return mReplays;
    }

    public void clearReplays()
    {
        // A new list is created, so lists returned earlier by getReplays keep their old items.
        mReplays = new ArrayList<>();
    }

    // Permet de générer une collection de ReplayItem utilisable pour les futures appels.
    public List<ReplayItem> generateCustomReplayCollection (String _date)
    {
        // Builds 24 one-hour slots for the date without adding them to mReplays, e.g. "20150916"
        // gives 00:00 to 01:00 up to 23:00 to 24:00.
        List<ReplayItem> returnValue = new ArrayList<> ();
        for (int indice = 0; indice < 24; indice++)
        {
            ReplayItem item = new ReplayItem (ReplayItem.generateDateString (indice, _date), ReplayItem.generateDateString (indice + 1, _date), this);
            returnValue.add (item);
        }
        return returnValue;
    }

    @Override
    public int getProgress (DateTime _current, int _playerPos)
    {
        // Time of day in milliseconds; e.g. a 23:00 to 01:00 programme (start 82800000, end
        // 3600000) at 00:30 gives 1800000, which becomes 88200000, so progress is 5400000. The
        // player position is not used.
        long current = (_current.getHourOfDay () * 3600 + _current.getMinuteOfHour () * 60 + _current.getSecondOfMinute ()) * 1000;
        long start = mCurrentReplay.getSeekPosition ();
        // After midnight, a programme that began the day before has run since its start.
        if (current < mCurrentReplay.getEndPosition () && mCurrentReplay.getEndPosition () < start)
            current += 24 * 3600 * 1000;
        return (int) current - (int) start;
    }

    @Override
    public String hash ()
    {
        // Includes the current programme title, so the hash changes when the airing programme
        // changes.
        return getTitle () + "/" + getDescription ();
    }

    @Override
    public int getDurationInMillisec ()
    {
        // Needs setCurrentLive first, as mCurrentReplay is dereferenced.
        return mCurrentReplay.getDurationInMillisec ();
    }

    /**
     * Static and shared by all channels; entries are matched by channel number, so every channel
     * numbered 0 shares one entry.
     */
    private static final List<Integer> REPLAY_EXCLUSION_LIST = new ArrayList<> (); /// Contient une liste de numéro correspondant au chaines qui ne font pas de replay.

    // Permet l'ajout de numéro de chaine à ne pas ajouter aux replay.
    public static void addExcludeFromReplay (int _channelNumber)
    {
        REPLAY_EXCLUSION_LIST.add (_channelNumber);
    }

    // Retourne TRUE si la chaine n'est pas exclue des replay.
    public boolean isAvailableForReplay ()
    {
        return !REPLAY_EXCLUSION_LIST.contains (getChannelNumber ());
    }
}
