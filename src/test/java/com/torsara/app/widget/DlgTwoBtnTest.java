/*
 * Inflates the two-button bar layout under Robolectric and checks that its setters reach the
 * cancel and sure TextViews. It covers text, text colour and click listeners, each of which must
 * land only on its own view.
 */
package com.torsara.app.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.splits.installer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DlgTwoBtnTest {

    @Test
    public void inflatedBarSetsWordsColoursAndClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The root view of dlg_two_btn must be a DlgTwoBtn for this cast to succeed.
        DlgTwoBtn bar = (DlgTwoBtn) LayoutInflater.from(activity).inflate(R.layout.dlg_two_btn, null);
        TextView cancel = bar.findViewById(R.id.dlg_two_btn_cancel);
        TextView sure = bar.findViewById(R.id.dlg_two_btn_sure);

        bar.setCancelText("No");
        bar.setSureText("Yes");
        bar.setCancelColor(Color.RED);
        bar.setSureColor(Color.GREEN);
        assertEquals("No", cancel.getText().toString());
        assertEquals("Yes", sure.getText().toString());
        assertEquals(Color.RED, cancel.getCurrentTextColor());
        assertEquals(Color.GREEN, sure.getCurrentTextColor());

        // One counter per button, so a click that reached the wrong listener shows up as the other
        // count moving.
        final int[] clicks = new int[2];
        bar.setCancelClick(v -> clicks[0]++);
        bar.setSureClick(v -> clicks[1]++);
        cancel.performClick();
        assertEquals(1, clicks[0]);
        assertEquals(0, clicks[1]);
        sure.performClick();
        assertEquals(1, clicks[0]);
        assertEquals(1, clicks[1]);

        // After the cancel listener is cleared with null, a further click must leave both counts
        // at one.
        bar.setCancelClick(null);
        cancel.performClick();
        assertEquals(1, clicks[0]);
        assertEquals(1, clicks[1]);
    }
}
