/*
 * Drives the word-review screen in Robolectric against the local server, reading each pager page's
 * English word and typing on its on-screen keyboard. The first test records every data source the
 * shadow media player is given, so each typed answer can be matched to the raw sound the activity
 * chose. It also checks that swiping past the last page shows a toast and adds no page. The second
 * test sets the static exam flags in AppGlobals before building WordBetExamActivity and resets
 * them in a finally block, because those statics outlive the test.
 */
package com.rentalia.yingyuword.activity;

import static com.rentalia.yingyuword.activity.StudyHistoryActivityTest.mark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.Ui;
import com.rentalia.yingyuword.utils.AppGlobals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WordReViewActivityTest {

    @BeforeClass
    public static void server() {
        LocalServer.get();
    }

    /**
     * instantiateItem asks the adapter for the item at this position; the cast holds only while
     * the adapter's items are Fragments, and getView() is null until that fragment's view exists,
     * so callers wait for the pages first.
     */
    private static Fragment page(ViewPager pager, int position) {
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    private static String word(ViewPager pager, int position) {
        return ((TextView) page(pager, position).getView().findViewById(R.id.text_shiyi_word_en)).getText().toString();
    }

    /** Spells the text on the page's keyboard, one key a letter. */
    private static void type(ViewPager pager, int position, String text) {
        KeyboardView keyboard = page(pager, position).getView().findViewById(R.id.view_keyboard);
        // getOnKeyboardActionListener is protected on KeyboardView, so reflection is the way to
        // reach the listener the page installed.
        KeyboardView.OnKeyboardActionListener keys = ReflectionHelpers.callInstanceMethod(keyboard, "getOnKeyboardActionListener");
        for (char c : text.toCharArray()) {
            // Each character's code serves as both the primary code and the only entry of
            // keyCodes, so 't' is sent as 116 with {116}.
            keys.onKey(c, new int[]{c});
        }
    }

    /**
     * The assertions compare this with what the player received, so they pass only if the activity
     * hands the player a raw resource as an android.resource URI built from the package name and
     * the numeric id.
     */
    private static DataSource raw(Context context, int id) {
        return DataSource.toDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + id));
    }

    @Test
    public void playsWrongWordsThenFavouritesWithRightAndWrongSounds() {
        Context app = RuntimeEnvironment.getApplication();
        List<DataSource> played = new ArrayList<>();
        // Called for each source the shadow player is given, in order, so played.get(0) is the
        // first sound; each source reports a 300 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        LocalServer.login(app);
        mark(app, 4, 1, 2);
        mark(app, 1, 3, 4);
        WordReViewActivity activity = Robolectric.buildActivity(WordReViewActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.content_viewpager);
        PagerAdapter adapter = pager.getAdapter();
        // Pages load asynchronously from the server, so the word checks wait until all four exist.
        Ui.waitFor(() -> adapter.getCount() == 4);
        assertEquals("teacher", word(pager, 0));
        assertEquals("school", word(pager, 1));
        assertEquals("friend", word(pager, 2));
        assertEquals("pencil", word(pager, 3));

        // "teaches" differs from "teacher" in its last letter, so the first sound is the one whose
        // entry name the next line pins as "wrong".
        type(pager, 0, "teaches");
        assertEquals(raw(app, 0x7f0d0007), played.get(0));
        assertEquals("wrong", app.getResources().getResourceEntryName(0x7f0d0007));
        pager.setCurrentItem(1);
        type(pager, 1, "school");
        assertEquals(raw(app, 0x7f0d0005), played.get(1));
        assertEquals("correct", app.getResources().getResourceEntryName(0x7f0d0005));
        // a right answer moves on by itself, from the last wrong word to the first favourite
        Ui.waitFor(() -> pager.getCurrentItem() == 2);

        pager.setCurrentItem(3);
        long now = SystemClock.uptimeMillis();
        // A drag from x=300 to x=20 within 50 ms on the last page, a leftward swipe asking for a
        // page that does not exist.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 100, 0));
        assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
        // The count stays at 4, so swiping past the end adds no page.
        assertTrue(adapter.getCount() == 4);
    }

    @Test
    public void oldExamScreenSaysTooFewWordsToScore() {
        Context app = RuntimeEnvironment.getApplication();
        LocalServer.login(app);
        mark(app, 4, 1, 2);
        mark(app, 1, 3);
        AppGlobals.enabled = true; // exam mode of the word bet, as the home screen records it
        AppGlobals.pageIndex = 2;
        try {
            WordBetExamActivity activity = Robolectric.buildActivity(WordBetExamActivity.class).setup().get();
            ViewPager pager = activity.findViewById(R.id.content_viewpager);
            // The word checks read page 2, so they wait until the adapter has three pages.
            Ui.waitFor(() -> pager.getAdapter().getCount() == 3);
            assertEquals("错题和收藏的单词太少，无法计算成绩", ShadowToast.getTextOfLatestToast());
            assertEquals("pencil", word(pager, 2));
        } finally {
            AppGlobals.enabled = false;
            AppGlobals.pageIndex = 0;
        }
    }
}
