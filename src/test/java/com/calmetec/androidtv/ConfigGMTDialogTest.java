/*
 * Checks how the GMT offset dialog changes replay hours shown on the replay grid. Each test starts
 * with the device at UTC, the user configuration singleton cleared and the local server running.
 * launch() opens the grid and waits for its seven items, and choose() picks a spinner entry and
 * confirms the dialog. The programme at grid index 2 shows 09:00 with nothing configured, 10:00
 * with UTC+02:00 and 08:00 with Automatic. Cancelling the prompt leaves it at 09:00 with no offset
 * detected.
 */
package com.calmetec.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.Spinner;

import com.calmetec.androidtv.activity.ReplayGridActivity;
import com.pritatec.dialog.ConfigGMTDialog;
import com.pritatec.structure.ReplayItem;
import com.pritatec.utils.UserConfiguration;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConfigGMTDialogTest {

    private final Host mHost = new Host();
    private ReplayGridActivity mActivity;
    private GridView mGrid;

    /** A new process with nothing configured yet, on a device at UTC. */
    @Before
    public void newProcessAtUtc() throws Exception {
        // Pins the default zone, so the hour under Automatic, 08:00, does not depend on the
        // machine running the tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Clearing the singleton makes each test start with no configured offset.
        ReflectionHelpers.setStaticField(UserConfiguration.class, "INSTANCE", null);
        Host.startStandIn();
    }

    private void launch() throws Exception {
        mActivity = mHost.launch(ReplayGridActivity.class);
        mGrid = mActivity.findViewById(R.id.gridview);
        // Waits up to 20 seconds for the grid to fill with seven items from the server.
        assertTrue(mHost.runUntil(() -> mGrid.getCount() == 7, 20));
    }

    private void choose(int pEntry) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_gmt)).setSelection(pEntry);
        // A short run lets the selection listener run before the positive button is pressed.
        mHost.run(0.1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.run(0.1);
    }

    @Test
    public void aChosenOffsetOrAutomaticMovesReplayHours() throws Exception {
        launch();
        ReplayItem cooking = (ReplayItem) mGrid.getAdapter().getItem(2);
        assertEquals("09:00", cooking.getHour(mActivity));

        ConfigGMTDialog.showConfigureGMTOffsetDialog(mActivity);
        Spinner entries = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spinner_gmt);
        assertEquals("Automatic", entries.getItemAtPosition(0));
        // Entry 0 is Automatic, and entry 15 is UTC+02:00.
        assertEquals("UTC+02:00", entries.getItemAtPosition(15));
        choose(15);
        assertEquals("10:00", cooking.getHour(mActivity));

        ConfigGMTDialog.showConfigureGMTOffsetDialog(mActivity);
        choose(0);
        assertEquals("08:00", cooking.getHour(mActivity));
    }

    @Test
    public void aReplayScreenAsksWhileNoOffsetIsSetAndCancelKeepsHours() throws Exception {
        // With this flag false, opening the replay screen shows the offset prompt.
        UserConfiguration.SharedInstance(RuntimeEnvironment.getApplication()).setDropGMT(false);
        launch();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.dialog_gmt_offset), shadowOf(ask).getMessage());

        // Pressing the negative button must leave the hours as they were and record no detected
        // offset.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        mHost.run(0.1);
        assertEquals("09:00", ((ReplayItem) mGrid.getAdapter().getItem(2)).getHour(mActivity));
        assertEquals(false, UserConfiguration.SharedInstance(mActivity).isGMTOffDetected());
    }
}
