/*
 * Drives the app's activities under Robolectric for the start tool and the tests. The static part
 * starts an external Java process that serves port 18080 and tells ShadowMediaPlayer how every
 * data source behaves. Each instance keeps a stack of activity controllers whose top is the
 * current screen. run() advances real time and the main looper together in 50 ms steps. After each
 * step, follow() launches the activities the app started, destroys finishing ones, draws a frame
 * and fires surfaceCreated once per new surface. describe() turns the current screen into text.
 */
package com.calmetec.androidtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.ObjectAdapter;

import com.pritatec.activity.PlaybackSurfaceOverlayActivity;
import com.pritatec.structure.StreamItem;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric as a TV would: the stand-in server (stubs/TvStandIn.java) on this
 * machine, each activity that the app starts brought up in turn, and the device's part played
 * where the app needs one: a surface that gets created, and media that prepares and renders.
 */
public class Host {

    /**
     * The process is started with this port as its argument, and answers() probes the same port.
     */
    public static final int STAND_IN_PORT = 18080;
    /**
     * This stays null when another process already answered the port, so then no shutdown hook is
     * added.
     */
    private static Process sStandIn;

    /**
     * Controllers are kept in launch order, and the last one is current(). follow() removes
     * finishing ones from any position.
     */
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    /**
     * Holders that already got surfaceCreated, so each surface is created only once for the life
     * of this Host.
     */
    private final Set<SurfaceHolder> mCreatedSurfaces = new HashSet<>();
    /**
     * Number of toasts that describe() has already counted, so the next call reports only newer
     * ones.
     */
    private int mToastsSeen = 0;
    /**
     * Reused between frames and reallocated only when the decor view's size changes.
     */
    private Bitmap mFrame;

    /** Starts the stand-in once for this process, unless one already answers on its port. */
    public static synchronized void startStandIn() throws Exception {
        // synchronized together with this check makes repeated calls from tests in one JVM start
        // at most one process.
        if (sStandIn != null || answers()) {
            return;
        }
        // Uses the running JDK's own launcher, which can run a single source file directly. The
        // paths are relative to the working directory.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        sStandIn = new ProcessBuilder(java, "stubs/TvStandIn.java", Integer.toString(STAND_IN_PORT))
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(sStandIn::destroy));
        // Polls up to 300 times at 100 ms each, so it waits about 30 seconds before giving up.
        for (int i = 0; i < 300 && !answers(); i++) {
            Thread.sleep(100);
        }
        if (!answers()) {
            throw new IllegalStateException("the stand-in did not start; see target/stand-in.log");
        }
    }

    private static boolean answers() {
        // Any accepted connection counts as answering. Any exception, such as a refused
        // connection, counts as not.
        try (Socket socket = new Socket("127.0.0.1", STAND_IN_PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The device's media: every data source prepares at once, plays a day long and renders. */
    public static void playMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The duration is 48 * 3600 * 1000 = 172,800,000 ms, and a preparation delay of 0
            // makes prepare complete at once.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(48 * 3600 * 1000, 0);
            // Fires MEDIA_INFO_VIDEO_RENDERING_START 100 ms into playback, so info listeners
            // waiting for the first frame proceed.
            info.scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
    }

    public <T extends Activity> T launch(Class<T> pClass) {
        return launch(pClass, new Intent(RuntimeEnvironment.getApplication(), pClass));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Class<T> pClass, Intent pIntent) {
        // setup() takes the activity through create, start, post-create, resume and visible before
        // it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(pClass, pIntent).setup();
        mStack.add(controller);
        return controller.get();
    }

    /** Presses and releases a key on the current screen, as a remote does. */
    public void press(int pKeyCode) {
        // Both events go to the same activity, because the stack changes only in launch() and
        // follow(), not between these calls.
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, pKeyCode));
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, pKeyCode));
    }

    public Activity current() {
        // Null before any launch, or after every activity has finished and follow() has removed
        // it.
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /**
     * Lets the given real time pass while the main looper runs on the same clock: the stand-in's
     * answers arrive, activities that were started come up and finished ones go.
     */
    public void run(double pSeconds) throws Exception {
        // Twenty steps per second: 3 seconds gives 60 steps. 0.01 seconds rounds to 0 and is
        // raised to 1 step.
        long steps = Math.max(1, Math.round(pSeconds * 20));
        for (long i = 0; i < steps; i++) {
            // The real sleep gives network answers on background threads time to arrive. idleFor
            // then moves the looper's clock by the same 50 ms so their posted callbacks run.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
        }
    }

    /** Runs as run() does until the condition holds, for at most the given real time. */
    public boolean runUntil(BooleanSupplier pCondition, double pSeconds) throws Exception {
        // The condition is checked before each 50 ms step, so 5 seconds allows at most 100 steps.
        // The final check counts a condition that became true on the last step.
        for (long i = Math.round(pSeconds * 20); i > 0 && !pCondition.getAsBoolean(); i--) {
            run(0.05);
        }
        return pCondition.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    private void follow() throws Exception {
        Intent started;
        // Drains every intent the app started, launching each with its own intent so extras reach
        // it. Each intent must name an explicit component class.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            launch((Class<Activity>) Class.forName(started.getComponent().getClassName()), started);
        }
        // Walks backwards so that removing an index does not shift entries not yet visited.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (mStack.get(i).get().isFinishing()) {
                // Removed controllers go through pause, stop and destroy in lifecycle order.
                mStack.remove(i).pause().stop().destroy();
            }
        }
        Activity activity = current();
        if (activity != null) {
            // The display draws a frame, which moves animations such as the drawer's on.
            View decor = activity.getWindow().getDecorView();
            // Drawing is skipped until layout gives the decor a size, since createBitmap rejects
            // zero width or height.
            if (decor.getWidth() > 0 && decor.getHeight() > 0) {
                if (mFrame == null || mFrame.getWidth() != decor.getWidth() || mFrame.getHeight() != decor.getHeight()) {
                    mFrame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                }
                decor.draw(new Canvas(mFrame));
            }
            for (SurfaceView surface : views(activity.getWindow().getDecorView(), SurfaceView.class)) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
                // add() returns false for a holder already seen, which keeps surfaceCreated to a
                // single call per holder.
                if (mCreatedSurfaces.add(holder)) {
                    // Iterates over a copy, so a callback that adds or removes callbacks does not
                    // disturb the loop.
                    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                        callback.surfaceCreated(holder);
                    }
                }
            }
        }
    }

    /**
     * Depth-first, with each parent listed before its children. The root is included when it
     * matches, and matches nested inside matches are included too.
     */
    public static <V extends View> List<V> views(View pRoot, Class<V> pClass) {
        List<V> found = new ArrayList<>();
        if (pClass.isInstance(pRoot)) {
            found.add(pClass.cast(pRoot));
        }
        if (pRoot instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) pRoot).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) pRoot).getChildAt(i), pClass));
            }
        }
        return found;
    }

    /** The items of an adapter, as the screen names them. */
    public static List<String> items(Adapter pAdapter) {
        List<String> items = new ArrayList<>();
        // A null adapter yields an empty list.
        for (int i = 0; pAdapter != null && i < pAdapter.getCount(); i++) {
            items.add(name(pAdapter.getItem(i)));
        }
        return items;
    }

    /** The items of a leanback adapter, as the screen names them. */
    public static List<String> items(ObjectAdapter pAdapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < pAdapter.size(); i++) {
            items.add(name(pAdapter.get(i)));
        }
        return items;
    }

    private static String name(Object item) {
        // StreamItems are named by title and everything else by String.valueOf, so a null item
        // appears as "null".
        return item instanceof StreamItem ? ((StreamItem) item).getTitle() : String.valueOf(item);
    }

    /** What the current screen shows: its activity, texts, lists, dialog and new toasts. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Activity activity = current();
        out.append("screen: ").append(activity == null ? "none" : activity.getClass().getSimpleName()).append('\n');
        if (activity instanceof PlaybackSurfaceOverlayActivity) {
            out.append("playing: ").append(((PlaybackSurfaceOverlayActivity) activity).getCurrentStream().getTitle()).append('\n');
        }
        if (activity != null) {
            describe(activity.getWindow().getDecorView(), out);
        }
        // Only the most recent dialog is checked, and it is described only while still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Moves mToastsSeen up to the number shown so far, so each describe() call reports only
        // toasts that appeared since the previous one.
        for (; mToastsSeen < toasts.size(); mToastsSeen++) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void describe(View pView, StringBuilder out) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped entirely.
        if (!pView.isShown()) {
            return;
        }
        // Only ids in the app's package space (top byte 0x7f, as in 0x7f0a0012 >>> 24) get a
        // resource name. Framework ids and views without an id get "".
        String id = pView.getId() > 0 && pView.getId() >>> 24 == 0x7f ? pView.getResources().getResourceEntryName(pView.getId()) : "";
        // An adapter view is reported as one line with its items, and its children are not walked,
        // so rows are not printed again as texts.
        if (pView instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) pView;
            out.append("  list ").append(id).append(" (selected ").append(list.getSelectedItemPosition()).append("): ")
                    .append(items(list.getAdapter())).append('\n');
            return;
        }
        if (pView instanceof TextView && ((TextView) pView).getText().length() > 0) {
            out.append("  text ").append(id).append(": ").append(((TextView) pView).getText()).append('\n');
        }
        if (pView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
                describe(((ViewGroup) pView).getChildAt(i), out);
            }
        }
    }
}
