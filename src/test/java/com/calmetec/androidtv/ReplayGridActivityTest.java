package com.calmetec.androidtv;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import com.calmetec.androidtv.activity.ReplayGridActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReplayGridActivityTest {

    @Test
    public void dateSpinnerOffersTodayYesterdayThenThirteenDates() {
        ReplayGridActivity activity = Robolectric.buildActivity(ReplayGridActivity.class).setup().get();
        Spinner dates = activity.findViewById(R.id.spinner_date);

        assertEquals(15, dates.getAdapter().getCount());
        assertEquals("Today", dates.getAdapter().getItem(0));
        assertEquals("Yesterday", dates.getAdapter().getItem(1));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -2);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(day.getTime()), dates.getAdapter().getItem(2));
        day.add(Calendar.DATE, -12);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(day.getTime()), dates.getAdapter().getItem(14));
    }
}
