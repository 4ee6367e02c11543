/*
 * Shows a dialog with a spinner of UTC offsets and, on Configure, saves the choice into
 * UserConfiguration and posts a ReloadReplayAdapterEvent. The spinner listener writes the chosen
 * text and position into two static fields, which the positive button reads later. The automatic
 * entry turns on auto GMT; any other entry is parsed into milliseconds. The spinner is found and
 * filled only after show(), and its selection is restored from the stored position.
 */
package com.pritatec.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.pritatec.R;
import com.pritatec.event.ReloadReplayAdapterEvent;
import com.pritatec.utils.UserConfiguration;

import de.greenrobot.event.EventBus;

public class ConfigGMTDialog
{
    private static String TAG = ConfigGMTDialog.class.getSimpleName();

    /**
     * The last spinner position picked is static and so shared by every dialog; Configure stores
     * it as the spinner position.
     */
    private static int POSITION_SELECTED = -1;

    
    private static String mSelectedGMT;
    
    
    public static void showConfigureGMTOffsetDialog(final Context pContext)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(pContext);

        builder.setView(R.layout.layout_dialog_configgmtoffset).setTitle(R.string.dialog_configureGMT).setPositiveButton(R.string.configure, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                UserConfiguration user = UserConfiguration.SharedInstance(pContext);
                user.setDropGMT(false);
                user.setAutoGMT(ConfigGMTDialog.mSelectedGMT.equals(pContext.getString(R.string.gmt_automatic)));
                if (!user.isAutoGMT())
                {
                    // Parses entries such as "UTC+hh:mm" into an offset in milliseconds
                    String offset = mSelectedGMT.split("UTC")[1];
                    // For "UTC-03:30" the offset is "-03:30", factor becomes -1, and the rest
                    // "03:30" gives -3*3600000 - 30*60000 = -12600000. Any first character other
                    // than "+" counts as negative.
                    int factor = 1;
                    int finalOffset = 0;

                    if (!String.valueOf(offset.charAt(0)).equals("+"))
                    {
                        factor = -1;
                    }
                    offset = offset.substring(1);

                    finalOffset += Integer.valueOf(offset.split(":")[0]) * 3600 * 1000 * factor;
                    finalOffset += Integer.valueOf(offset.split(":")[1]) * 60 * 1000 * factor;
                    Log.v(TAG, "finalOffset :" + finalOffset);
                    user.setGMTOffset(finalOffset);
                }
                user.setGMTSpinnerPosition(POSITION_SELECTED);
                EventBus.getDefault().post(new ReloadReplayAdapterEvent());
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        final ArrayAdapter<CharSequence> gmtAdapter = ArrayAdapter.createFromResource(pContext, R.array.UTC_array, android.R.layout.simple_spinner_item);
        gmtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Looked up after show() because the dialog's content view is only inflated when it is
        // first shown; before that, findViewById would find nothing.
        Spinner gmtSpinner = (Spinner) dialog.findViewById(R.id.spinner_gmt);
        gmtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                mSelectedGMT = (String) gmtAdapter.getItem(i);
                POSITION_SELECTED = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });
        gmtSpinner.setAdapter(gmtAdapter);
        int position = UserConfiguration.SharedInstance(pContext).getGMTSpinnerPOsition();
        // Set after setAdapter so the position indexes the list; the resulting onItemSelected call
        // fills mSelectedGMT and POSITION_SELECTED.
        gmtSpinner.setSelection(position);
    }
    
    
}
