/*
 * Plays one stream item, either a live Channel or a ReplayItem, full-screen on a SurfaceView
 * through a MediaPlayer, driven by remote keys and EventBus events. onCreate reads the item from
 * the STREAM extra, registers on the bus and starts three Handler loops: a playtime counter, a
 * one-second position broadcast and a one-minute program refresh. The player is only built in
 * surfaceCreated via restartMediaPlayer, which prepares asynchronously; onPrepared then seeks to
 * mSeekPosition and starts. Keys become bus events (play/pause, seek, next, previous), and this
 * activity subscribes to several of those same types; a channel change opens a new instance and
 * finishes this one. onStop drops the loops, onRestart rebuilds them, and onDestroy releases the
 * player.
 */
package com.pritatec.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritatec.R;
import com.pritatec.adapter.ChannelSpinnerAdapter;
import com.pritatec.event.BackButtonEvent;
import com.pritatec.event.BroadcastEventPosition;
import com.pritatec.event.BroadcastStreamPositionEvent;
import com.pritatec.event.NextEvent;
import com.pritatec.event.PlayBackKeyEvent;
import com.pritatec.event.PlayPauseEvent;
import com.pritatec.event.PreviousEvent;
import com.pritatec.event.SeekAdvanceEvent;
import com.pritatec.event.SeekRewindEvent;
import com.pritatec.event.StreamStopEvent;
import com.pritatec.event.UpdateCurrentStreamInformationEvent;
import com.pritatec.fragment.VideoOverlayFragment;
import com.pritatec.handler.CustomHandler;
import com.pritatec.restapi.LaTVDFRestAPI;
import com.pritatec.structure.Channel;
import com.pritatec.structure.ReplayItem;
import com.pritatec.structure.StreamItem;
import com.pritatec.structure.User;
import com.loopj.android.http.JsonHttpResponseHandler;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Each player created in restartMediaPlayer registers this activity as its prepared, size, error,
 * buffering, info and seek-complete listener, so all player callbacks land here.
 */
public class PlaybackSurfaceOverlayActivity extends AbstractActivity implements 
VideoOverlayFragment.OnPlayPauseClickedListener, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
MediaPlayer.OnVideoSizeChangedListener,MediaPlayer.OnErrorListener,MediaPlayer.OnBufferingUpdateListener,
MediaPlayer.OnInfoListener,MediaPlayer.OnSeekCompleteListener {
	
	
	 /**
	  * Read by selectChannel when channel 0 is chosen; if it is null, choosing 0 only records the
	  * choice and finishes the activity.
	  */
	 public static CustomHandler mLiveHandler = null;    
	
	private static final String TAG = PlaybackSurfaceOverlayActivity.class.getSimpleName();
	public static final String STREAM = "Stream";
		
			
	public enum PlaybackState { PLAYING, PAUSED, BUFFERING, IDLE };

	/**
	 * Set to PLAYING in onPrepared and toggled between PLAYING and PAUSED by onFragmentPlayPause.
	 */
	private PlaybackState mPlaybackState = PlaybackState.IDLE;
	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;
	private MediaPlayer mMediaPlayer;
	/**
	 * Holds a Channel or a ReplayItem; next/previous events and updateProgramInformations replace
	 * it as playback moves across replay boundaries.
	 */
	private StreamItem mSelectedReplay;
	
	private Handler mHandler;
	private Runnable mRunnable;
	private Runnable mRunnableHide;	
	private Handler mHandlerHideSelector;
	/**
	 * Digits typed on the remote build this number; it is applied three seconds after the last
	 * digit by mRunnableHide.
	 */
	private int mNextChannel = 0;
	/**
	 * One seek step of 60 000 ms; five steps (300 000 ms) is also the tolerance used by
	 * getCurrentPosition.
	 */
	private long mSeekInterval = (60*1000);
	private int mInterval = 1000;
	/**
	 * Milliseconds counted while playing, plus or minus every seek step, so mOriginalSeek plus
	 * this value estimates the stream position independently of the player.
	 */
	private long mHowLongDuration = 0;
	/**
	 * Target applied in onPrepared after each restart; a negative value skips the seek and
	 * playback starts from the stream's default point.
	 */
	private long mSeekPosition;
	/**
	 * Seek position the current item started at, the base of the counter estimate in
	 * getCurrentPosition.
	 */
	private long mOriginalSeek;
	private String mStreamURL;	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private boolean mIsTest = false;
	private ActionBarDrawerToggle mDrawerToggle;
	
	
	/**
	 * Adds one tick (mInterval, 1000 ms) to mHowLongDuration only while the player is playing,
	 * then reposts itself. onStop removes its pending tick and onRestart starts it again.
	 */
	Runnable mStatusChecker = new Runnable() {
	@Override 
	public void run() {

		if (mMediaPlayer != null &&  mMediaPlayer.isPlaying()) {
			mHowLongDuration += mInterval;
		}
		// The tick is reposted only while a Handler exists, so once onStop nulls mHandler the loop
		// ends until onRestart builds a new one.
		if (mHandler != null) mHandler.postDelayed(mStatusChecker, mInterval);
	}				
};

	/**
	 * The player is not created here; it waits for the surface, because setDisplay needs the
	 * holder that surfaceCreated reports.
	 */
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView because requestWindowFeature must be
		// called before any content is set.
		hideStatusBar();
		super.onCreate(savedInstanceState);				
		// Paired with the unregister in onDestroy; from here on the onEvent methods below receive
		// bus posts.
		EventBus.getDefault().register(this);
		
		// load data from previous activity
		mSelectedReplay = (StreamItem) getIntent().getSerializableExtra(STREAM);
		
		
		// The extra's key comes from a string resource; test mode only adds toasts at several
		// player milestones.
		mIsTest = getIntent().getBooleanExtra(getString(R.string.param_test), false);
		
		if (mIsTest) {
			Toast.makeText(this, "Test mode", Toast.LENGTH_SHORT).show();
		}

		// init views
		setContentView(R.layout.playback_surface);
		mSurfaceView = (SurfaceView) findViewById(R.id.videoView);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);

		// Set Over SCAN
		overScan();
		
		// shot message, load stream
		updateMessage(true, getString(R.string.load_message_prepare));
		
		// initializing channel selection
		mHandlerHideSelector = new Handler();		   
	    // Fires three seconds after the last digit key, hides the number overlay and switches to
	    // the typed channel, which also finishes this activity.
	    mRunnableHide = new Runnable() {
	    	@Override 
	    	public void run() {
	            findViewById(R.id.textView_channelSelector).setVisibility(View.INVISIBLE);
	            selectChannel(mNextChannel);
	    	}
	    };
	    
	    
		// init variable		    
	    mSeekPosition = mSelectedReplay.getSeekPosition();
	    // Both start equal, so right after creation the counter estimate matches the requested
	    // start point.
	    mOriginalSeek = mSelectedReplay.getSeekPosition();
	   	    
	    // saving last channel
	    if (mSelectedReplay instanceof Channel)
			User.SharedInstance(this).setLastSelectedChannel((Channel)mSelectedReplay);

	    // Handler
	    mHandler = new Handler();
		// Runs the first tick immediately; later ticks come from mHandler every mInterval.
		startRepeatingTask();
		
		// forward clicks on the surface as a key event
		mSurfaceView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "click surface");
				// A tap on the video is turned into the same event a key press sends, which makes
				// this activity broadcast the current position.
				EventBus.getDefault().post(new PlayBackKeyEvent());				
			}
		});
		
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(uiOptions);
		
		// Both loops need mHandler, created just above.
		startProgressAutomation();
		startUpdateProgramAutomation();
		
		configureNavigationDrawer();
		
	}
	
	private void configureNavigationDrawer(){
		// The drawer exists only for live channels; for replays mDrawerLayout stays null, so the
		// drawer keys in onKeyDown fall through.
		if (mSelectedReplay.isChannel()) {
			// setup drawer
			mDrawerList = (ListView) findViewById(R.id.left_drawer);
			
			ChannelSpinnerAdapter channelAdapter = new ChannelSpinnerAdapter(this, 0);			
			channelAdapter.addAll(Channel.getChannels());
			
			mDrawerList.setAdapter(channelAdapter);
			mDrawerList.setOnItemClickListener(new ChannelClickListener());
			
			mDrawerLayout = (DrawerLayout) findViewById(R.id.frameLayout_root);
			
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
	        	
	            public void onDrawerClosed(View view) {
	                super.onDrawerClosed(view);
	                invalidateOptionsMenu();
	            }

	            public void onDrawerOpened(View drawerView) {
	                super.onDrawerOpened(drawerView);
	                invalidateOptionsMenu();
	            }
	        };
			 mDrawerLayout.setDrawerListener(mDrawerToggle);			 
			 
			// Channel n is highlighted at list index n − 1, so channel 1 maps to the first row.
			mDrawerList.setSelection(((Channel)mSelectedReplay).getChannelNumber() - 1);
		}
	}
	
	public void onClickFront(View pView){
		Log.d(TAG, "onClickFront");
	}
	
	void hideStatusBar() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
	}	
	
	void startRepeatingTask() {
		mStatusChecker.run();
	}
	
	void stopRepeatingTask() {		
		if (mHandler != null) this.mHandler.removeCallbacks(mStatusChecker);
	}
	
	/**
	 * Number 0 means going back to the live screen via mLiveHandler; any other number opens a
	 * fresh instance for that channel with the should_start flag set.
	 */
	private void selectChannel(int pNumber) {
		if (pNumber == 0) {
			// return to Live Channel
			User.SharedInstance(this).setLastSelectedChannel(0);				
			
			if (mLiveHandler != null) mLiveHandler.start(this);
		} else {
			// creating new PlaybackSurfaceOverlayActivity with the video Program
			Channel nextChannel = Channel.getChannel(pNumber);

			Intent intent = new Intent(this, PlaybackSurfaceOverlayActivity.class);
			intent.putExtra(STREAM, nextChannel);
			intent.putExtra(getResources().getString(R.string.should_start), true);
			startActivity(intent);

		}
		// Runs in both branches, so this instance always closes after a switch.
		finish();
	}
	
	
	/**
	 * Ignored for live channels; for a replay it moves to the following item, resets both seek
	 * fields to its start and rebuilds the player, which seeks there in onPrepared.
	 */
	public void onEvent(NextEvent pEvent) {
		if (mSelectedReplay instanceof ReplayItem) {
			ReplayItem replay = (ReplayItem) mSelectedReplay;
			ReplayItem nextReplay = replay.getNextReplay();    
			if (nextReplay != null){
				mSelectedReplay = nextReplay;
				mSeekPosition = mSelectedReplay.getSeekPosition();
			    mOriginalSeek = mSelectedReplay.getSeekPosition();
		    	restartMediaPlayer();
		    	updateProgramInformations();
			}
		}
	}
	
	/**
	 * Mirror of the NextEvent handler, using the previous replay; nothing happens when there is
	 * none.
	 */
	public void onEvent(PreviousEvent pEvent) {
		if (mSelectedReplay instanceof ReplayItem) {
			ReplayItem replay = (ReplayItem) mSelectedReplay;
			ReplayItem previousReplay = replay.getPreviousReplay();
			if (previousReplay != null){
				mSelectedReplay = previousReplay;
				mSeekPosition = mSelectedReplay.getSeekPosition();
			    mOriginalSeek = mSelectedReplay.getSeekPosition();
		    	restartMediaPlayer();
		    	updateProgramInformations();
			}
		}
	}
	
	/**
	 * For channels, asks the server for the current program; for replays, checks locally whether
	 * the player position has left the current item's bounds.
	 */
	private void updateProgramInformations(){
		
		if (mSelectedReplay.isChannel()) {
			LaTVDFRestAPI.RequestCurrentProgram(((Channel)mSelectedReplay).getName(), this, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

					try {
						Log.d(TAG, "updateProgramInformations");
						// Only the first element of the response array is used as the current
						// program.
						ReplayItem item = new ReplayItem(response.getJSONObject(0), (Channel)mSelectedReplay);
						// The live program is replaced only when one is already set and the new
						// item's hash differs, so repeated identical responses post no update
						// event.
						if (item != null && mSelectedReplay != null && ((Channel)mSelectedReplay).getCurrentLive() != null 
								&& !item.hash().equals(((Channel)mSelectedReplay).getCurrentLive().hash())) {
							((Channel)mSelectedReplay).setCurrentLive(item);
							EventBus.getDefault().post(new UpdateCurrentStreamInformationEvent());

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			
			ReplayItem item = (ReplayItem) mSelectedReplay;
			
			// A position of 0, as right after a restart, is skipped so the item is not mistaken
			// for an earlier one.
			if (mMediaPlayer.getCurrentPosition() != 0) {
				// Example: an item spanning 60 000 to 120 000 ms with the player at 130 000
				// selects the next replay; at 50 000 it selects the previous one.
				if (mMediaPlayer.getCurrentPosition() > item.getEndPosition()) {
					item = item.getNextReplay();
				} else if (mMediaPlayer.getCurrentPosition() < item.getSeekPosition()) {
					item = item.getPreviousReplay();
				}
				
				if (item != null && !item.hash().equals(mSelectedReplay.hash())) {
					mSelectedReplay = item;
					Log.d(TAG, "updateProgramInformations : " + mSelectedReplay);
					EventBus.getDefault().post(new UpdateCurrentStreamInformationEvent());
				}
			}
		}
	}
	
	public void onEvent(PlayBackKeyEvent pEvent) {
		// Broadcasts the raw player position, not the blended value from getCurrentPosition.
		if (mMediaPlayer != null) EventBus.getDefault().post(new BroadcastEventPosition(mMediaPlayer.getCurrentPosition()));
	}
	
	private void startProgressAutomation () {
		// Broadcasts the position every second by reposting itself, so it keeps running even after
		// mRunnable is reassigned.
		mRunnable = new Runnable() {
    	    @Override 
    	    public void run() {
    	    	if (mMediaPlayer != null) EventBus.getDefault().post(new BroadcastEventPosition(mMediaPlayer.getCurrentPosition()));
    	    	if (mHandler != null) mHandler.postDelayed(this, 1000);    	    }
    	}; 
    	mHandler.postDelayed(mRunnable, 1000);
	}
	
	private void startUpdateProgramAutomation () {
		// Refreshes program information and broadcasts the position once after one second, then
		// every 60 seconds.
		mRunnable = new Runnable() {
    	    @Override 
    	    public void run() {
    	    	if (mMediaPlayer != null) {
    	    		updateProgramInformations();
    	    	       EventBus.getDefault().post(new BroadcastEventPosition(mMediaPlayer.getCurrentPosition()));
    	    	}
    	    	if (mHandler != null) mHandler.postDelayed(this, 60000);    	    }
    	}; 
    	mHandler.postDelayed(mRunnable, 1000);
	}
	
	/**
	 * Every key first refreshes program information and logs a key-press entry with the current
	 * stream URL before dispatch.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		Log.v(TAG, "onKeyDown : " + keyCode);
		
		// get program informations
		updateProgramInformations();
			
		// logging key touch
		LaTVDFRestAPI.sharedInstance(this).postLog("CHANNEL-KEY-PRESS", mStreamURL);
		
		
		switch(keyCode) {
		
			case KeyEvent.KEYCODE_BACK:
				if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)){
					mDrawerLayout.closeDrawer(Gravity.LEFT);
				} else {
					EventBus.getDefault().post(new BackButtonEvent());
				}
				return true;
					
			case KeyEvent.KEYCODE_1:
			case KeyEvent.KEYCODE_2:
			case KeyEvent.KEYCODE_3:
			case KeyEvent.KEYCODE_4:
			case KeyEvent.KEYCODE_5:
			case KeyEvent.KEYCODE_6:
			case KeyEvent.KEYCODE_7:
			case KeyEvent.KEYCODE_8:
			case KeyEvent.KEYCODE_9:
			case KeyEvent.KEYCODE_0:
				if (mSelectedReplay instanceof Channel) {
				
					// Example: keys 1 then 2 give 1, then 12; a third digit is ignored because 12
					// is not below 10. KEYCODE_0 adds 0 since it sits just before KEYCODE_1.
					if (mNextChannel < 10) {
			        	mNextChannel *= 10;  
			        	mNextChannel += (keyCode - KeyEvent.KEYCODE_1 + 1);
					}
		        	findViewById(R.id.textView_channelSelector).setVisibility(View.VISIBLE);
		        	((TextView)findViewById(R.id.textView_channelSelector)).setText(Integer.toString(mNextChannel));
		        	mHandlerHideSelector.removeCallbacks(mRunnableHide);
		        	// Removing the pending callback first restarts the three-second wait on each
		        	// digit.
		        	mHandlerHideSelector.postDelayed(mRunnableHide, 3000);
				}
				break;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (mDrawerLayout != null) {
					mDrawerLayout.openDrawer(Gravity.LEFT);
					return true;
				}
				break;

			case KeyEvent.KEYCODE_A:
				if (mDrawerLayout != null) {
					mDrawerLayout.openDrawer(Gravity.LEFT);
					return true;
				}
				break;

			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:  
				EventBus.getDefault().post(new PlayPauseEvent());
				break;

			case KeyEvent.KEYCODE_MEDIA_STOP:
				finish();
				break;
			
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				if (mSelectedReplay instanceof Channel) {
					Channel channel = (Channel)mSelectedReplay;
					selectChannel(channel.getChannelNumber() + 1);
				}
				break;
			
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				if (mSelectedReplay instanceof Channel) {
					Channel channel = (Channel)mSelectedReplay;
					selectChannel(channel.getChannelNumber() - 1);					
				}
				break;
				
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				if (mSelectedReplay instanceof ReplayItem) EventBus.getDefault().post(new SeekRewindEvent());
				break;
						
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: 								
				if (mSelectedReplay instanceof ReplayItem) EventBus.getDefault().post(new SeekAdvanceEvent());
				break;

			case KeyEvent.KEYCODE_F6:
				if (mDrawerLayout != null) {
					mDrawerLayout.openDrawer(Gravity.LEFT);
					return true;
				}
				break;

			// Key code 265 is treated exactly like media play/pause.
			case 265:
				EventBus.getDefault().post(new PlayPauseEvent());
				break;

			default:
				break;
		}

		
		// Reached by every key except back and the drawer-opening keys, which return early.
		EventBus.getDefault().post(new PlayBackKeyEvent());
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Example: while playing at a blended 300 000 ms the target becomes 360 000; while paused the
	 * stored target moves up by 60 000 instead.
	 */
	public void onEvent(SeekAdvanceEvent pEvent) {
		Log.v(TAG, "seek to : " + (getCurrentPosition() + mSeekInterval));						
    	if (mMediaPlayer.isPlaying()) {
    		mSeekPosition = getCurrentPosition() + mSeekInterval;
    	} else {
    		mSeekPosition += mSeekInterval;
    	}
    	// Keeps the counter estimate in step with the jump so getCurrentPosition does not see a
    	// large drift.
    	mHowLongDuration += mSeekInterval;    	     	
    	
    	restartMediaPlayer();
    	
    	// get program informations
		updateProgramInformations();
	}
		
	/**
	 * Same scheme as advancing, with the step subtracted; a target that drops below zero skips the
	 * seek in onPrepared.
	 */
	public void onEvent(SeekRewindEvent pEvent) {
		
    	if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
    		mSeekPosition = getCurrentPosition() - mSeekInterval;
    	} else {
    		mSeekPosition -= mSeekInterval;
    	}		
    	mHowLongDuration -= mSeekInterval; 
    	    	
    	restartMediaPlayer();    
    	Log.v(TAG, "seek to : " + getCurrentPosition());							
		// get program informations
		updateProgramInformations();
	}
	
	/**
	 * The subscribed event type is this activity class itself; a post of such an instance makes it
	 * broadcast the blended position.
	 */
	public void onEvent(PlaybackSurfaceOverlayActivity pEvent) {
		if (mMediaPlayer != null) {			
			long position = getCurrentPosition();
			
			EventBus.getDefault().post(new BroadcastStreamPositionEvent(position));
		}
	}
	
	
	/**
	 * Prefers the player's position unless it differs from the counter estimate by more than 300
	 * 000 ms. Example: start 120 000, counter 30 000 gives 150 000; a player value of 10 000
	 * differs by 140 000, so 10 000 is returned; a value of 0 against an estimate of 600 000
	 * returns 600 000.
	 */
	private long getCurrentPosition() {
		long mediaplayerPosition = mMediaPlayer.getCurrentPosition();
		long mediaPlayerHomeMade = mOriginalSeek + mHowLongDuration;
		long returnValue = mediaplayerPosition;
		long difference = Math.abs(mediaplayerPosition - mediaPlayerHomeMade);
		if (difference > mSeekInterval * 5) {
			returnValue = mediaPlayerHomeMade;
		}
		return returnValue;
	}
	
	public void onEvent(PlayPauseEvent event) {
		// Position -1 with playPause true makes this a toggle: PLAYING pauses, PAUSED or IDLE
		// starts.
		onFragmentPlayPause(mSelectedReplay, -1, true);
	}
	
	@Override
	public void onFragmentPlayPause(StreamItem replayItem, int position, Boolean playPause) {
	    
	    // Position 0 forces IDLE, so the next call with playPause true always starts playback.
	    if (position == 0 || mPlaybackState == PlaybackState.IDLE) {
	    	mPlaybackState = PlaybackState.IDLE;
	    }

	    if (playPause && mPlaybackState != PlaybackState.PLAYING){
	    	mPlaybackState = PlaybackState.PLAYING;
			mMediaPlayer.start();
		} else {
			mPlaybackState = PlaybackState.PAUSED;
			mMediaPlayer.pause();
		}
	}

		
	/**
	 * Playback keeps running in the background; only the volume is muted, and onResume restores
	 * it.
	 */
	protected void onPause() {
		if (mMediaPlayer != null)
			mMediaPlayer.setVolume(0, 0);
		super.onPause();
	}
	
	protected void onStop() {
		// Every pending run of the three loops is removed; onRestart starts them again.
		stopRepeatingTask();
		// Passing null clears every callback on this Handler, including both automation loops.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		mRunnable = null;
		super.onStop();
	}
	
	protected void onRestart() {
		super.onRestart();
		// A fresh Handler is required because onStop set the field to null, which also ended the
		// loops.
		mHandler = new Handler();
		startRepeatingTask();
		startProgressAutomation();
		startUpdateProgramAutomation();
	}
	
	protected void onResume() {
		super.onResume();
		if (mMediaPlayer != null)
			mMediaPlayer.setVolume(1, 1);
	}
	
	// shot message or hide message depend on the state
	private void updateMessage(Boolean isShow, String pMessage) {
		
		// Shows or hides the loading panel and sets its text in either case.
		if (isShow)
			findViewById(R.id.linearLayout_loading).setVisibility(View.VISIBLE);
		else 
			findViewById(R.id.linearLayout_loading).setVisibility(View.INVISIBLE);
		
		((TextView)findViewById(R.id.textView_info)).setText(pMessage);	
		
	}
		
	// video size preparation...
	int videoWidth;
	int videoHeight;
		
	private void overScan() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}
			
	@Override
	public void surfaceChanged(SurfaceHolder pSurfaceHolder, int pFormat, int pWidth,
			int pHeight) {
				
	}

	@Override
	public void surfaceCreated(SurfaceHolder pSurfaceHolder) {
		if (mIsTest) {
			Toast.makeText(this, "surfaceCreated OK", Toast.LENGTH_SHORT).show();
		}
		// Each new surface gets a new player, since the holder is bound in restartMediaPlayer.
		restartMediaPlayer();
	}
	
	/**
	 * Any exception is only printed, leaving a new but unprepared player in mMediaPlayer.
	 */
	private void restartMediaPlayer() {
				
		try {
			
			// The old player is detached from the surface, reset and released before a new one
			// takes its place. Preparation is asynchronous and ends in onPrepared.
			if (mMediaPlayer != null) {
				mMediaPlayer.setDisplay(null);
		        mMediaPlayer.reset();        
				mMediaPlayer.release();
			}
			mMediaPlayer = new MediaPlayer();
			// The new player is bound to the surface before a data source is set.
			mMediaPlayer.setDisplay(mSurfaceHolder);					
			
			// setup data source

			if (mSelectedReplay != null) {
							
				mStreamURL = mSelectedReplay.getStreamUrl(this);							
				
				// logging
				LaTVDFRestAPI.sharedInstance(this).postLog("WILL-REQUEST-M3U8", mStreamURL);
				
				
				// The URL is fetched again from the item rather than reusing mStreamURL.
				mMediaPlayer.setDataSource(mSelectedReplay.getStreamUrl(this));
				Log.v(TAG, mSelectedReplay.getStreamUrl(this));
				
				EditText input = new EditText(this);
				input.setText(mSelectedReplay.getStreamUrl(this));
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				input.setLayoutParams(lp);
			}
			
			mMediaPlayer.setOnPreparedListener(this);
			
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);			
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnInfoListener(this);
			mMediaPlayer.setOnSeekCompleteListener(this);
								
			// Returns at once; onPrepared continues, or onError on failure.
			mMediaPlayer.prepareAsync();
			
			if (mIsTest) {
				Toast.makeText(this, "this.mMediaPlayer.prepareAsync OK", Toast.LENGTH_SHORT).show();
			}
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder pSurfaceHolder) {
	}
	
	@Override
	public void onPrepared(MediaPlayer pMediaPlayer) {
		// Uses the last size from onVideoSizeChanged; before any report both values are 0.
		mSurfaceHolder.setFixedSize(videoWidth, videoHeight);
		// Seeking here makes onSeekComplete call start as well.
		if (mSeekPosition >= 0) pMediaPlayer.seekTo((int) mSeekPosition);		
		pMediaPlayer.start();
				
		// logging
		LaTVDFRestAPI.sharedInstance(this).postLog("START-REQUEST-M3U8", mStreamURL);

		
		
		mPlaybackState = PlaybackState.PLAYING;
		
		mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
	}
	
	
	@Override
	public void onVideoSizeChanged(MediaPlayer pMediaPlayer, int pWidth,
			int pHeight) {
		videoHeight = pHeight;
		videoWidth = pWidth;
		// While not playing the size is only stored and is applied in the next onPrepared.
		if (pMediaPlayer.isPlaying()) {
			mSurfaceHolder.setFixedSize(videoWidth, videoHeight);
		}
	}
	
	/**
	 * Besides building text, an IO error in extra shows a toast and finishes the activity.
	 */
	private String generateDebugMessage (int what, int extra) {
		String message = "";
		switch (what) {
			case MediaPlayer.MEDIA_ERROR_UNKNOWN: message += "unknown media playback error "; break;    
			default: message += what + " generic audio playback error _____"; break;
		}
		
		switch (extra) {
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: message += " unsupported media content"; break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED: message += " media error, malformed"; break;
			case MediaPlayer.MEDIA_ERROR_IO:
				message += " IO media error"; 
				Toast.makeText(this, R.string.toast_error_load_stream, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT: message += " media timeout error"; break;
			default: message += extra + " unknown playback error"; break;
		}
		return message;
	}
		
	@Override
	public boolean onError(MediaPlayer pMediaPlayer, int pWhat, int pExtra) {		
		String message = generateDebugMessage(pWhat, pExtra);
		
		Log.e(TAG, message);
		if (mIsTest) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
		
		try {
			
			// The player is in its Error state, where only reset is allowed.
			mMediaPlayer.reset();
			// Retries the same URL; mSeekPosition is still applied when onPrepared runs again.
			mMediaPlayer.setDataSource(mSelectedReplay.getStreamUrl(this));
			mMediaPlayer.prepareAsync();
			
		} catch (IOException | IllegalStateException e) {
			e.printStackTrace();
		}
		
		// Returning true marks the error handled, so the player does not go on to its completion
		// callback.
		return true;
	}
	
	
	
	@Override
	public void onBufferingUpdate(MediaPlayer pMediaPlayer, int pPercent) {
		Log.v(TAG, "buffer + " + pPercent);
	}
		
	@Override
	public boolean onInfo(MediaPlayer pMediaPlayer, int pWhat, int pExtra) {
		
		String message = generateDebugMessage(pWhat, pExtra);
		if (mIsTest) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
		
		if (pWhat == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
			// The loading panel stays visible until the first video frame is drawn.
			updateMessage(false, "");
		}
		
		// Any info code other than rendering start, buffering start or end and not-seekable
		// rebuilds the player from scratch.
		if (pWhat != MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START &&
			pWhat != MediaPlayer.MEDIA_INFO_BUFFERING_START && 
			pWhat != MediaPlayer.MEDIA_INFO_BUFFERING_END &&
			pWhat != MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
			restartMediaPlayer();
		}
		return false;
	}
	
	
	@Override
	public void onSeekComplete (MediaPlayer mp) {
	
		Log.d("VID_PLAYER", "Seek Complete. Current Position: " + getCurrentPosition());
		// Playback resumes after every seek, including the one issued in onPrepared.
		mp.start();
	}
	
	/**
	 * Opens the player for a channel without finishing the caller.
	 */
	public static void start(Activity pContext, Channel pChannel) {
		Intent intent = new Intent(pContext, PlaybackSurfaceOverlayActivity.class);
		intent.putExtra(STREAM, pChannel);
		intent.putExtra(pContext.getResources().getString(R.string.should_start), true);	
		pContext.startActivity(intent);		
	}
	
	/**
	 * Opens the player for a replay and finishes the caller, unlike the channel variant.
	 */
	public static void start(Activity pActivity, ReplayItem pReplay) {
		Intent intent = new Intent(pActivity, PlaybackSurfaceOverlayActivity.class);
		intent.putExtra(STREAM, pReplay);
		intent.putExtra(pActivity.getResources().getString(R.string.should_start), true);	
		pActivity.startActivity(intent);
		pActivity.finish();
	}
	
	
	public StreamItem getCurrentStream(){
		return mSelectedReplay;
	}
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Posted after unregistering, so this instance does not receive its own stop event.
		EventBus.getDefault().post(new StreamStopEvent());
		
		if (mMediaPlayer != null) {
			// Released without reset; the field is cleared so later null checks skip the player.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	/**
	 * Drawer rows switch by channel number rather than list position, which also finishes this
	 * activity.
	 */
	private class ChannelClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	Channel channel = (Channel) parent.getItemAtPosition(position);
			selectChannel(channel.getChannelNumber());
        }
		
    }
	
}
