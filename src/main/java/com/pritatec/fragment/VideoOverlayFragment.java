package com.pritatec.fragment;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.PlaybackFragment;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritatec.activity.PlaybackSurfaceOverlayActivity;
import com.pritatec.event.BackButtonEvent;
import com.pritatec.event.BroadcastEventPosition;
import com.pritatec.event.BroadcastStreamPositionEvent;
import com.pritatec.event.NextEvent;
import com.pritatec.event.PlayBackKeyEvent;
import com.pritatec.event.PlayPauseEvent;
import com.pritatec.event.PreviousEvent;
import com.pritatec.event.SeekAdvanceEvent;
import com.pritatec.event.SeekRewindEvent;
import com.pritatec.event.UpdateCurrentStreamInformationEvent;
import com.pritatec.event.UpdateResumeEvent;
import com.pritatec.handler.ReplayArrayObjectInstancier;
import com.pritatec.structure.Channel;
import com.pritatec.structure.ReplayItem;
import com.pritatec.structure.StreamItem;

import de.greenrobot.event.EventBus;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Class that extends the Leanback API, It creates a control bar to control the video player
 * It has also a row of the following replays of the current channel if a replay is played
 */
public class VideoOverlayFragment extends PlaybackFragment {
    private static final String TAG = VideoOverlayFragment.class.getSimpleName();
    // Configuration of the leanback control bar library
    private static final boolean SHOW_DETAIL = true;
    private static final int BACKGROUND_TYPE = BG_NONE;
    private static final int PRIMARY_CONTROLS = 5;
    //Static instance of a ReplayArrayObjectInstancier to have a new instance of ArrayObjectAdapter
    public static ReplayArrayObjectInstancier sReplayArrayObjectInstancier = null;
    /**
     * Context shared for the control actions
     */
    private static Context sContext;
    private static AbstractDetailsDescriptionPresenter.ViewHolder DESCRIPTION_HOLDER;
    private static String HASH_PRESENTER;
    /**
     * Parent view of the replay controls
     **/
    private View mView;
    //All the actions
    private PlaybackControlsRow.FastForwardAction mFastForwardAction;
    private PlaybackControlsRow.PlayPauseAction mPlayPauseAction;
    private PlaybackControlsRow.SkipNextAction mNextAction;
    private PlaybackControlsRow.SkipPreviousAction mPreviousAction;
    private PlaybackControlsRow.RewindAction mRewindAction;

    // To show a stream information
    private PlaybackControlsRow mPlaybackControlsRow;
    // array to store actions
    private ArrayObjectAdapter mPrimaryActionsAdapter;
    // Runnable to hide the control bar
    private Runnable mRunnableHide;
    // handler to hide the control bar
    private Handler mHandlerHidePlayBack;
    // interface to communicate with the player activity to play / pause the video
    OnPlayPauseClickedListener mCallback;
    /**
     * Adapter gathering the control row and the replays row
     */
    private ArrayObjectAdapter mRowsAdapter;
    // description of the current stream in the control row
    private DescriptionPresenter mDescriptionPresenter;

    private StreamItem getCurrentStream() {
        StreamItem returnValue = null;
        if (getActivity() != null) {
            // The host is assumed to be a PlaybackSurfaceOverlayActivity; before attach or after
            // detach there is no activity and null is returned.
            returnValue = ((PlaybackSurfaceOverlayActivity) getActivity()).getCurrentStream();
        }
        return returnValue;
    }

    private Boolean isLive() {
        // A null current stream counts as not live.
        return getCurrentStream() instanceof Channel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        sContext = getActivity();
        mHandlerHidePlayBack = new Handler();

        // Shared by the timeout and the back button, so both hide the bar the same way: fading
        // turned back on, then the view set to GONE.
        mRunnableHide = new Runnable() {
            @Override
            public void run() {
                setFadingEnabled(true);
                mView.setVisibility(View.GONE);
            }
        };
        setBackgroundType(BACKGROUND_TYPE);
        setFadingEnabled(false);

        // setup rows
        setupRows();

        setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                       RowPresenter.ViewHolder rowViewHolder, Row row) {
                Log.i(TAG, "onItemSelected: " + item + " row " + row);
            }
        });
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {
                Log.i(TAG, "onItemClicked: " + item + " row " + row);
            }
        });
        EventBus.getDefault().register(this);
        setFadingEnabled(true);
        setOnItemViewClickedListener(new ItemViewClickedListener());
        JodaTimeAndroid.init(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The bar starts hidden and only appears on a PlayBackKeyEvent.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        mView.setVisibility(View.GONE);
        return mView;
    }

    /**
     * Manage back button event: hides the control bar if shown, otherwise exits the activity
     *
     * @param event BackButtonEvent
     */
    public void onEvent(BackButtonEvent event) {
        // Back only closes the activity when the bar is not on screen; the first press while it is
        // shown just hides it.
        if (mView.isShown()) {
            mRunnableHide.run();
        } else {
            getActivity().finish();
        }
    }

    /***
     * Shows the control bar and hides it again after five seconds
     * @param event PlayBackKeyEvent
     */
    public void onEvent(PlayBackKeyEvent event) {
        // Each playback key shows the bar with fading off so it stays up until the posted hide
        // runs; the hide re-enables fading.
        mView.setVisibility(View.VISIBLE);
        setFadingEnabled(false);
        tickle();
        setFadingEnabled(false);
        mHandlerHidePlayBack.removeCallbacks(mRunnableHide);
        // Removing the pending hide before posting it again means repeated key presses restart the
        // 5000 ms countdown instead of stacking several hides.
        mHandlerHidePlayBack.postDelayed(mRunnableHide, 5000);
        EventBus.getDefault().post(new UpdateResumeEvent());
    }

    /***
     * Event giving a position in the stream, refreshes the description when a replay matches it
     * @param event BroadcastStreamPositionEvent
     */
    public void onEvent(BroadcastStreamPositionEvent event) {
        // Only positive positions on a replay are handled; the replay found for that position only
        // decides whether to refresh, and the text shown is the current stream's.
        if (event.getPosition() > 0 && getCurrentStream() instanceof ReplayItem) {
            ReplayItem replay = Channel.getReplay(event.getPosition(),
                    ((ReplayItem) getCurrentStream()).getChannel());
            if (replay != null) {
                mDescriptionPresenter.setItem(getCurrentStream());
            }
        }
    }

    /***
     * Event sent when the current stream changes, rebuilds the rows
     * @see com.pritatec.event.UpdateCurrentStreamInformationEvent
     * @param event UpdateCurrentStreamInformationEvent
     */
    public void onEvent(UpdateCurrentStreamInformationEvent event) {
        Log.d(TAG, "UpdateDirectCurrentStreamInformationEvent");
        // A fresh presenter and adapter replace the old ones, so the actions and description match
        // the new stream.
        setupRows();
    }


    /***
     * Event that gives us a position relatively to the current stream (live or replay)
     * @see com.pritatec.event.BroadcastEventPosition
     * @param event Event containing the position in the current stream
     */
    public void onEvent(BroadcastEventPosition event) {
        StreamItem currentItem = getCurrentStream();

        if (currentItem != null) {
            try {
                mPlaybackControlsRow.setTotalTime(getCurrentStream().getDurationInMillisec());
                // Progress is computed against the current wall-clock time in the Europe/Paris
                // zone together with the player position.
                DateTimeZone zone = DateTimeZone.forID("Europe/Paris");
                DateTime dt = new DateTime();
                DateTime dtFrance = dt.withZone(zone);
                int progress = getCurrentStream().getProgress(dtFrance, event.getPlayerPosition());
                mPlaybackControlsRow.setCurrentTime(progress);
                mPlaybackControlsRow.setBufferedProgress(0);
                // The controls row is always the first item of mRowsAdapter, because
                // addPlaybackControlsRow runs before the replay row is added, so only index 0 is
                // refreshed.
                mRowsAdapter.notifyArrayItemRangeChanged(0, 1);

                // HASH_PRESENTER holds the hash of the last item bound in DescriptionPresenter, so
                // a differing current stream triggers a full rebuild of the rows; before any bind
                // it is null and the check always rebuilds.
                if (!currentItem.hash().equals(HASH_PRESENTER)) {
                    setupRows();
                }
            } catch (NullPointerException npe) {
                // we do nothing
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // We register the mCallback object to communicate with the player activity
        try {
            // The host activity must implement OnPlayPauseClickedListener; otherwise attaching
            // fails with a ClassCastException naming the activity.
            mCallback = (OnPlayPauseClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPlayPauseClickedListener");
        }
    }

    /**
     * Initialisation of the leanback controller
     */
    private void setupRows() {

        ClassPresenterSelector ps = new ClassPresenterSelector();

        mDescriptionPresenter = new DescriptionPresenter();
        PlaybackControlsRowPresenter playbackControlsRowPresenter = new PlaybackControlsRowPresenter(
                mDescriptionPresenter);
        /**
         * Actions to register when a button of the controller is clicked
         */
        OnActionClickedListener actionClickedListener = new OnActionClickedListener() {
            @Override
            public void onActionClicked(Action action) {
                if (action.getId() == mPlayPauseAction.getId()) {
                    // The index is read before the MultiAction toggle below, so PLAY here means
                    // the button showed play when clicked: playback starts with fading on,
                    // otherwise it pauses with fading off so the bar stays visible while paused.
                    if (mPlayPauseAction.getIndex() == PlaybackControlsRow.PlayPauseAction.PLAY) {
                        setFadingEnabled(true);
                        mCallback.onFragmentPlayPause(getCurrentStream(),
                                mPlaybackControlsRow.getCurrentTime(),
                                true);
                    } else {
                        setFadingEnabled(false);
                        mCallback.onFragmentPlayPause(getCurrentStream(),
                                mPlaybackControlsRow.getCurrentTime(),
                                false);
                    }
                } else if (action.getId() == mFastForwardAction.getId()) {
                    // Every transport action also posts PlayBackKeyEvent so the bar is shown and
                    // its hide timer restarts.
                    EventBus.getDefault().post(new SeekAdvanceEvent());
                    EventBus.getDefault().post(new PlayBackKeyEvent());
                } else if (action.getId() == mRewindAction.getId()) {
                    EventBus.getDefault().post(new SeekRewindEvent());
                    EventBus.getDefault().post(new PlayBackKeyEvent());
                } else if (action.getId() == mNextAction.getId()) {
                    EventBus.getDefault().post(new NextEvent());
                    EventBus.getDefault().post(new PlayBackKeyEvent());
                } else if (action.getId() == mPreviousAction.getId()) {
                    EventBus.getDefault().post(new PreviousEvent());
                    EventBus.getDefault().post(new PlayBackKeyEvent());
                }

                // Toggled after the callback so the callback sees the index from before the click;
                // any MultiAction clicked cycles its icon this way.
                if (action instanceof PlaybackControlsRow.MultiAction) {
                    ((PlaybackControlsRow.MultiAction) action).nextIndex();
                    notifyChanged(action);
                }
            }
        };
        playbackControlsRowPresenter.setOnActionClickedListener(actionClickedListener);
        playbackControlsRowPresenter.setSecondaryActionsHidden(false);
        ps.addClassPresenter(PlaybackControlsRow.class, playbackControlsRowPresenter);
        ps.addClassPresenter(ListRow.class, new ListRowPresenter());
        mRowsAdapter = new ArrayObjectAdapter(ps);
        //Initiate the control buttons
        addPlaybackControlsRow();
        // Replays get an extra row with the next five replays of the current one; live channels
        // get only the controls row.
        if (!isLive() && sReplayArrayObjectInstancier != null) {
            ArrayObjectAdapter listRowAdapter = sReplayArrayObjectInstancier.instance();
            //We add the next replays of the current one
            listRowAdapter.addAll(0, ((ReplayItem) getCurrentStream()).getNextReplay(5));
            // The header title is empty.
            HeaderItem header = new HeaderItem(0, "");
            mRowsAdapter.add(new ListRow(header, listRowAdapter));
        }

        setAdapter(mRowsAdapter);
    }

    /**
     * Event when we change from play to pause
     *
     * @param event PlayPauseEvent
     */
    public void onEvent(PlayPauseEvent event) {
        // Keeps the button icon in step when play/pause is toggled from outside the control bar.
        mPlayPauseAction.nextIndex();
        notifyChanged(mPlayPauseAction);
    }

    private int getDuration() {
        long duration = 0;
        StreamItem replay = getCurrentStream();
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        // No data source is set on the retriever
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && replay.getStreamUrl(getActivity()) != null
                || replay.getStreamUrl(getActivity()) == null) {
        }

        String time = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (time != null) {
            duration = Long.parseLong(time);
        }
        return (int) duration;
    }

    private void addPlaybackControlsRow() {
        mPlaybackControlsRow = new PlaybackControlsRow(getCurrentStream());
        mRowsAdapter.add(mPlaybackControlsRow);
        ControlButtonPresenterSelector presenterSelector = new ControlButtonPresenterSelector();
        mPrimaryActionsAdapter = new ArrayObjectAdapter(presenterSelector);
        mPlaybackControlsRow.setPrimaryActionsAdapter(mPrimaryActionsAdapter);

        // Declare actions
        mPlayPauseAction = new PlaybackControlsRow.PlayPauseAction(sContext);

        // Apply to adapters
        mPlayPauseAction.nextIndex();

        // Live channels only get play/pause; replays get rewind, play/pause and fast forward in
        // that order.
        if (!isLive()) {
            mFastForwardAction = new PlaybackControlsRow.FastForwardAction(sContext);
            mRewindAction = new PlaybackControlsRow.RewindAction(sContext);
            mNextAction = new PlaybackControlsRow.SkipNextAction(getActivity());
            mPreviousAction = new PlaybackControlsRow.SkipPreviousAction(getActivity());

            mPrimaryActionsAdapter.add(mRewindAction);
            mPrimaryActionsAdapter.add(mPlayPauseAction);
            mPrimaryActionsAdapter.add(mFastForwardAction);
        } else {
            mPrimaryActionsAdapter.add(mPlayPauseAction);
        }

    }

    private void notifyChanged(Action action) {
        ArrayObjectAdapter adapter = mPrimaryActionsAdapter;
        // indexOf is negative when the action is not in the current primary adapter, for example
        // after setupRows has built a new one, and then nothing is notified.
        if (adapter.indexOf(action) >= 0) {
            adapter.notifyArrayItemRangeChanged(adapter.indexOf(action), 1);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public interface OnPlayPauseClickedListener {
        public void onFragmentPlayPause(StreamItem item, int position, Boolean playPause);
    }

    // Presenter of the current stream description in the control row
    class DescriptionPresenter extends AbstractDetailsDescriptionPresenter {

        private AbstractDetailsDescriptionPresenter.ViewHolder mViewHolder;

        @Override
        protected void onBindDescription(AbstractDetailsDescriptionPresenter.ViewHolder viewHolder,
                                         Object itemData) {
            // Stored statically so the BroadcastEventPosition handler can compare it with the
            // current stream's hash.
            HASH_PRESENTER = ((StreamItem) itemData).hash();
            Log.d(TAG, "onBindDescription : " + HASH_PRESENTER);
            // Kept so setItem can update the title and subtitle directly without waiting for a
            // rebind.
            mViewHolder = viewHolder;
            viewHolder.getTitle().setText(((StreamItem) itemData).getTitle());
            // The subtitle is only written when there is a description.
            if (((StreamItem) itemData).getDescription() != null) {
                viewHolder.getSubtitle().setText(((StreamItem) itemData).getDescription());
            }
        }

        /**
         * Method directly acting on view holder to update it
         *
         * @param item stream to display
         */
        public void setItem(StreamItem item) {
            if (item != null) {
                Log.d(TAG, "setItem");
                mViewHolder.getTitle().setText(item.getTitle());
                mViewHolder.getSubtitle().setText(item.getDescription());
            }
        }
    }

    /**
     * Listener to get event when the user clicks an item
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            Log.d(TAG, "plop");
            // Only replay items start playback; clicks on anything else are ignored.
            if (item instanceof ReplayItem) {
                // User selected a single replay: let's display it
                PlaybackSurfaceOverlayActivity.start(getActivity(),
                        (ReplayItem) item);
            }
        }
    }

}
