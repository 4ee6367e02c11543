/*
 * Replay screen base that, on creation, asks the user to set the GMT offset when the stored
 * configuration flags one as detected. The prompt's Configure button hands over to
 * ConfigGMTDialog, while Cancel stores drop GMT as true; saving in ConfigGMTDialog sets that flag
 * back to false.
 */
package com.pritatec.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.pritatec.R;
import com.pritatec.dialog.ConfigGMTDialog;
import com.pritatec.utils.UserConfiguration;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class AbstractReplayActivity extends AbstractActivity
{

    private static final String TAG = AbstractReplayActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate runs first, so the activity is set up before a dialog is built on it.
        super.onCreate(savedInstanceState);

        // check timezone
        Calendar calendar = new GregorianCalendar();
        TimeZone timeZone = calendar.getTimeZone();

        // The raw offset, in milliseconds and without daylight saving, is only logged; the
        // decision to prompt comes from UserConfiguration alone.
        int gmtOffset = timeZone.getRawOffset();
        Log.v(TAG, "gmtOffset: " + gmtOffset);
        if (UserConfiguration.SharedInstance(this).isGMTOffDetected())
        {
            showGMTOffsetDialog();
        }
    }

    private void showGMTOffsetDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_gmt_offset).setPositiveButton(R.string.configure, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                ConfigGMTDialog.showConfigureGMTOffsetDialog(AbstractReplayActivity.this);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                UserConfiguration.SharedInstance(AbstractReplayActivity.this).setDropGMT(true);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
