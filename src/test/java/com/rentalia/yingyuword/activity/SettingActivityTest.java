/*
 * Checks that each of the five settings checkboxes shows the stored value, writes its change
 * through SettingStore at once, and shows the new value again when the screen is rebuilt; the
 * audio-stream box also turns the AudioCache on or off. The test toggles each box twice, so the
 * store ends with the values it started with. The second test opens the guide dialog, the about
 * screen and the rating intent from their entries. BOXES and stored list the same settings in the
 * same order, so index i pairs a checkbox with its stored value.
 */
package com.rentalia.yingyuword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.audio.AudioCache;
import com.rentalia.yingyuword.provider.SettingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * The order must match stored(): index 4 is the audio-stream cache box that the AudioCache
     * checks rely on.
     */
    private static final int[] BOXES = {R.id.setting_study_record_checkbox_id, R.id.setting_mobile_allow_checkbox_id,
            R.id.setting_study_voice_checkbox_id, R.id.setting_study_voice_feedback_checkbox_id,
            R.id.setting_audio_stream_allow_checkbox_id};

    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Reads the current stored values in BOXES order.
     */
    private static boolean[] stored(final Context c) {
        return new boolean[] {SettingStore.isWordStudyHistory(c), SettingStore.isMobileAllow(c),
                SettingStore.isStudySpeech(c), SettingStore.isStudyVoiceFeedback(c), SettingStore.isAudioStreamCache(c)};
    }

    @Test
    public void eachToggleIsStoredAndShownAgainOnReopening() {
        SettingActivity screen = open();
        boolean[] before = stored(screen);
        for (int i = 0; i < BOXES.length; i++) {
            CheckBox box = screen.findViewById(BOXES[i]);
            assertEquals(before[i], box.isChecked());
            box.performClick();
            // Each click is written to the store immediately, without leaving the screen.
            assertEquals(!before[i], stored(screen)[i]);
        }
        // Turning the audio-stream cache on initializes AudioCache, and turning it off releases
        // it.
        assertEquals(!before[4], AudioCache.getInstance(screen).isInitialized());

        // A new screen reads its boxes from the store; the loop below clicks each one again, back
        // to the starting values.
        SettingActivity reopened = open();
        for (int i = 0; i < BOXES.length; i++) {
            assertEquals(!before[i], ((CheckBox) reopened.findViewById(BOXES[i])).isChecked());
            ((CheckBox) reopened.findViewById(BOXES[i])).performClick();
        }
        assertEquals(before[4], AudioCache.getInstance(screen).isInitialized());
        for (int i = 0; i < BOXES.length; i++) {
            assertEquals(before[i], stored(reopened)[i]);
        }
    }

    @Test
    public void guideAboutAndRateEntries() {
        SettingActivity screen = open();
        // The guide entry shows a dialog that its close button dismisses.
        screen.findViewById(R.id.setting_weixin_button_id).performClick();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        guide.findViewById(R.id.wx_guide_close).performClick();
        assertFalse(guide.isShowing());

        shadowOf(Looper.getMainLooper()).idle(); // lets the click debouncer take the next click
        screen.findViewById(R.id.setting_about_button_id).performClick();
        Intent about = shadowOf(screen).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(((TextView) aboutScreen.findViewById(R.id.about_version_text)).getText().toString().contains("1.3.4"));

        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.setting_guli_button_id).performClick();
        Intent rate = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rating entry opens a market view intent for the app's own package.
        assertEquals("market://details?id=com.rentalia.yingyuword", rate.getDataString());
    }
}
