package com.calmetec.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.leanback.app.BackgroundManager;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.calmetec.androidtv.activity.ReplayActivity;
import com.calmetec.androidtv.cardview.RootCardView;
import com.calmetec.androidtv.structure.RootItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.pritatec.jsonhandler.ChannelReplayJSONHandler;
import com.pritatec.presenter.ReplayDescriptionPresenter;
import com.pritatec.presenter.ReplayItemPresenter;
import com.pritatec.restapi.LaTVDFRestAPI;
import com.pritatec.structure.Channel;
import com.pritatec.utils.PicassoBackgroundManagerTarget;
import com.pritatec.utils.UserConfiguration;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode makes drawing into a Bitmap produce real pixels, which color() relies on to
 * compare image colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeanbackViewsTest {

    /**
     * Shared by the helpers and tests of one instance, so channel() and the tests wait on the same
     * Host.
     */
    private final Host mHost = new Host();
    private Activity mActivity;

    @Before
    public void openLeanbackScreen() throws Exception {
        // Nulling the static INSTANCE makes this test build a fresh UserConfiguration instead of
        // reusing one left by an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(UserConfiguration.class, "INSTANCE", null);
        Host.startStandIn();
        mActivity = mHost.launch(ReplayActivity.class);
    }

    /** The colour the drawable paints in the middle of a small area. */
    private static int color(Drawable pDrawable) {
        // The 16x16 bitmap is sampled at (8, 8), its middle pixel, so a drawable that scales or
        // insets its content is read away from its edges.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        pDrawable.setBounds(0, 0, 16, 16);
        pDrawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(8, 8);
    }

    /**
     * Fetches the channel list, builds Channel objects from it and returns the one whose name
     * equals pName, throwing an AssertionError carrying that name if none matches.
     */
    private Channel channel(String pName) throws Exception {
        // A one-element array lets the anonymous handler hand the response back, since it cannot
        // assign a local variable.
        JSONArray[] list = new JSONArray[1];
        LaTVDFRestAPI.RequestChannelList(mActivity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                list[0] = response;
            }
        });
        // Only onSuccess is overridden, so a failed request leaves list[0] null and the wait ends
        // with a failed assertion rather than an exception.
        assertTrue(mHost.runUntil(() -> list[0] != null, 5));
        for (Channel channel : Channel.setupChannel(list[0], mActivity)) {
            if (channel.getName().equals(pName)) return channel;
        }
        throw new AssertionError(pName);
    }

    /**
     * Replays of the "news" channel for today go into an adapter through ChannelReplayJSONHandler,
     * which also records them on the Channel. Each is then bound to an ImageCardView through the
     * row's presenter, and the second is bound to the description presenter.
     */
    @Test
    public void aChannelsReplaysFillARowOfCardsShowingTheChannelLogoWhenTheirImageFails() throws Exception {
        Channel news = channel("news");
        ArrayObjectAdapter row = new ArrayObjectAdapter(new ReplayItemPresenter());
        // The date is today formatted as eight digits, year then month then day, which is the form
        // RequestReplay is given here.
        LaTVDFRestAPI.RequestReplay("news", new SimpleDateFormat("yyyyMMdd").format(new Date()), mActivity, new ChannelReplayJSONHandler(row, news));
        // Two rows means both replays were parsed; the handler adds them in the order the titles
        // are listed below.
        assertTrue(mHost.runUntil(() -> row.size() == 2, 5));
        assertEquals(Arrays.asList("News Archive", "Newsroom"), Host.items(row));
        assertEquals(2, news.getReplays().size());

        FrameLayout parent = new FrameLayout(mActivity);
        // The presenter comes from the adapter for the first item and is reused for the second,
        // since both items are ReplayItems bound by the same ReplayItemPresenter.
        Presenter presenter = row.getPresenter(row.get(0));
        ImageCardView[] cards = new ImageCardView[2];
        for (int i = 0; i < 2; i++) {
            Presenter.ViewHolder holder = presenter.onCreateViewHolder(parent);
            presenter.onBindViewHolder(holder, row.get(i));
            cards[i] = (ImageCardView) holder.view;
        }
        // Card images are loaded asynchronously, so the colour checks wait until both main images
        // have been set.
        assertTrue(mHost.runUntil(() -> cards[0].getMainImage() != null && cards[1].getMainImage() != null, 10));
        assertEquals("News Archive", cards[0].getTitleText());
        assertEquals("00:00", cards[0].getContentText());
        assertEquals("12:00", cards[1].getContentText());
        // The two expected centre colours differ, showing each card got its own image rather than
        // a shared one.
        assertEquals(Color.rgb(220, 160, 20), color(cards[0].getMainImage()));
        assertEquals(Color.rgb(245, 205, 110), color(cards[1].getMainImage()));

        // Binding the second replay fills title, subtitle and body, with the start time used as
        // the subtitle.
        ReplayDescriptionPresenter description = new ReplayDescriptionPresenter(mActivity);
        AbstractDetailsDescriptionPresenter.ViewHolder details = (AbstractDetailsDescriptionPresenter.ViewHolder) description.onCreateViewHolder(parent);
        description.onBindViewHolder(details, row.get(1));
        assertEquals("Newsroom", details.getTitle().getText().toString());
        assertEquals("12:00", details.getSubtitle().getText().toString());
        assertEquals("News every hour.", details.getBody().getText().toString());
    }

    /**
     * Fetches the background image list, then loads the second entry through
     * PicassoBackgroundManagerTarget and expects it to become the window background. A failing URL
     * must install the given error drawable.
     */
    @Test
    public void theEventSlidersImagesOrTheErrorDrawableBecomeTheBackground() throws Exception {
        BackgroundManager manager = BackgroundManager.getInstance(mActivity);
        // BackgroundManager must be attached to a window before its drawable can be set.
        manager.attach(mActivity.getWindow());
        JSONArray[] images = new JSONArray[1];
        LaTVDFRestAPI.sharedInstance(mActivity).getBackgroundImages(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                images[0] = response;
            }
        });
        assertTrue(mHost.runUntil(() -> images[0] != null, 5));
        assertEquals(2, images[0].length());

        PicassoBackgroundManagerTarget target = new PicassoBackgroundManagerTarget(manager);
        Picasso.with(mActivity).load(images[0].getString(1)).into(target);
        // The current drawable is kept so the wait below can detect the moment the target replaces
        // it.
        Drawable theme = manager.getDrawable();
        assertTrue(mHost.runUntil(() -> manager.getDrawable() != theme, 10));
        assertEquals(Color.rgb(120, 210, 130), color(manager.getDrawable()));

        ColorDrawable error = new ColorDrawable(Color.RED);
        // Appending ".missing" makes the load fail, so Picasso hands the error drawable to the
        // target, and the test expects that exact instance as the background.
        Picasso.with(mActivity).load(images[0].getString(1) + ".missing").error(error).into(target);
        assertTrue(mHost.runUntil(() -> manager.getDrawable() == error, 10));
    }

    /**
     * RootItem's drawable field is used as a resource id, and setMainImage must put that very
     * Drawable instance into imageView_main.
     */
    @Test
    public void aRootCardShowsItsItemsDrawable() {
        RootCardView card = new RootCardView(mActivity);
        Drawable drawable = mActivity.getDrawable(new RootItem(R.drawable.calmetec).drawable);
        card.setMainImage(drawable);
        assertSame(drawable, ((ImageView) card.findViewById(R.id.imageView_main)).getDrawable());
    }
}
