/*
 * Exercises the search screen against the local server: English and Chinese words, empty and
 * unknown input, clearing the history, and playing phonetic audio through the cache. The screen
 * shows one page at a time in a ViewFlipper; the tests read the displayed child index and compare
 * it with the PAGE constants, waiting with Ui.waitFor because lookups finish asynchronously. Each
 * successful search is saved by SearchHistory with the newest entry at index 0, which the tests
 * check after searching. The audio test toggles settings through SettingActivity first and
 * releases the AudioCache singleton at the end.
 */
package com.rentalia.yingyuword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.Ui;
import com.rentalia.yingyuword.audio.AudioCache;
import com.rentalia.yingyuword.provider.SearchHistory;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.utils.AppGlobals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Child indices of the search ViewFlipper; index 3 has no constant here and is never waited
     * for on its own.
     */
    private static final int PAGE_EMPTY = 0, PAGE_HISTORY = 1, PAGE_CHINESE = 2, PAGE_RESULT = 4, PAGE_ERROR = 5;

    /**
     * Set by start, or in the first test built from the intent that MainActivity sends.
     */
    private SearchActivity activity;

    @BeforeClass
    public static void startServer() {
        LocalServer.get();
    }

    private void start() {
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    private int page() {
        return ((ViewFlipper) activity.findViewById(R.id.search_viewflipper)).getDisplayedChild();
    }

    /** Types the input, taps the search button and waits for a result or error page. */
    private int search(String input) {
        ((EditText) activity.findViewById(R.id.edit_search_input)).setText(input);
        activity.findViewById(R.id.search_btn).performClick();
        // The wait ends on the Chinese page (2) or on any page above 3, the result (4) or error
        // (5) page; a search that stays on the empty or history page keeps it waiting.
        Ui.waitFor(() -> page() == PAGE_CHINESE || page() > 3);
        return page();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private RecyclerView shownList(int id) {
        RecyclerView list = activity.findViewById(id);
        // RecyclerView lays out its rows after the data arrives, so once a child exists
        // getChildAt(0) is not null.
        Ui.waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    @Test
    public void englishWordShowsPhoneticsAndMeaningsAndLandsInHistory() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_search).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        activity = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
        assertEquals(PAGE_RESULT, search("water"));
        assertEquals("water", text(R.id.word_detail_text_id));
        assertTrue(text(R.id.word_en_voice_text).contains("ˈwɔːtə"));
        assertTrue(text(R.id.word_us_voice_text).contains("ˈwɔːtər"));
        ViewGroup simple = activity.findViewById(R.id.word_detail_simple_shiyi_line_id);
        // Two short meaning lines, each holding the part of speech as its first child and the
        // meaning as its second.
        assertEquals(2, simple.getChildCount());
        ViewGroup firstLine = (ViewGroup) simple.getChildAt(0);
        assertEquals("n.", ((TextView) firstLine.getChildAt(0)).getText().toString());
        assertEquals("水", ((TextView) firstLine.getChildAt(1)).getText().toString());
        ViewGroup blocks = activity.findViewById(R.id.word_detail_eng_cn_line_id);
        assertEquals(2, blocks.getChildCount());

        // Clearing the input returns to the history page, where the word just searched must be the
        // first row.
        activity.findViewById(R.id.edit_search_clear).performClick();
        Ui.waitFor(() -> page() == PAGE_HISTORY);
        TextView row = shownList(R.id.search_history_list).getChildAt(0).findViewById(R.id.text_search);
        assertEquals("water", row.getText().toString());
        assertEquals(SearchHistory.TYPE_WORD, SearchHistory.getAll(activity).get(0).type);
        ((View) row.getParent()).performClick();
        Ui.waitFor(() -> page() == PAGE_RESULT);
        assertEquals("water", text(R.id.word_detail_text_id));
    }

    @Test
    public void chineseWordShowsEnglishTagsAndATagOpensThatWord() {
        start();
        assertEquals(PAGE_CHINESE, search("学校"));
        ViewGroup row = (ViewGroup) shownList(R.id.search_auto_complete_list).getChildAt(0);
        assertEquals("学校", ((TextView) row.findViewById(R.id.text_search_cn)).getText().toString());
        ViewGroup tags = row.findViewById(R.id.chinese_flowlayout);
        TextView tag = (TextView) tags.getChildAt(0);
        assertEquals("school", tag.getText().toString());
        // The Chinese query is saved as a sentence; tapping an English tag then searches that
        // word, which becomes the newest history entry.
        assertEquals(SearchHistory.TYPE_SENTENCE, SearchHistory.getAll(activity).get(0).type);

        tag.performClick();
        Ui.waitFor(() -> page() == PAGE_RESULT);
        assertEquals("school", text(R.id.word_detail_text_id));
        assertEquals("school", SearchHistory.getAll(activity).get(0).word);
    }

    @Test
    public void emptyAndUnknownInputTakeTheErrorPaths() {
        start();
        activity.findViewById(R.id.search_btn).performClick();
        // An empty input starts no search: only the keyword toast appears, and the wait compares
        // it with the resource string.
        Ui.waitFor(() -> activity.getString(R.string.sel_search_eng_keyword).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(PAGE_ERROR, search("qwxz"));
        assertEquals(PAGE_ERROR, search("无此词"));
        // Searches that end on the error page add nothing to the history.
        assertTrue(SearchHistory.getAll(activity).isEmpty());
    }

    @Test
    public void clearingHistoryAsksAndEmptiesTheList() {
        // Seeds one history entry so the screen opens on the history page instead of the empty
        // one.
        SearchHistory.save(org.robolectric.RuntimeEnvironment.getApplication(), "school", "n.\t学校", 1);
        start();
        Ui.waitFor(() -> page() == PAGE_HISTORY);
        activity.findViewById(R.id.search_clear_history_text).performClick();
        // Clearing asks for confirmation; OK must empty both the shown list and the stored
        // history.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_ok).performClick();
        Ui.waitFor(() -> page() == PAGE_EMPTY);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.search_history_list)).getAdapter().getItemCount());
        assertTrue(SearchHistory.getAll(activity).isEmpty());
    }

    @Test
    public void phoneticPlaysItsAudioAskingOnMobileDataAndTheSecondPlayComesFromTheCache() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source reports a 400 ms duration with no preparation delay, so each player
        // can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // Collects the shadow of each player created, so the test can count plays and read their
        // sources.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Toggles the audio-stream cache setting from its stored state; the test then expects the
        // second play to come from the cache.
        settings.findViewById(R.id.setting_audio_stream_allow_checkbox_id).performClick();
        // Mobile-data playback is turned off, so the first tap must ask before playing.
        SettingStore.setMobileAllow(settings, false);
        start();
        search("water");

        activity.findViewById(R.id.word_en_voice_text).performClick();
        // No player exists until the dialog is confirmed.
        assertTrue(players.isEmpty());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertTrue(SettingStore.isMobileAllow(activity));
        String url = LocalServer.get().baseUrl() + "files/audio/8-uk.wav";
        Ui.waitFor(() -> players.size() == 1 && players.get(0).isReallyPlaying());
        assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());

        File cacheDir = new File(AppGlobals.getCacheDirPath(), "media");
        // Waits until the downloaded audio is stored as the only file in the media cache folder.
        Ui.waitFor(() -> cacheDir.list() != null && cacheDir.list().length == 1);
        File cached = cacheDir.listFiles()[0];
        activity.findViewById(R.id.word_en_voice_text).performClick();
        Ui.waitFor(() -> players.size() == 2 && players.get(1).isReallyPlaying());
        // The second play reads the cached file's URI instead of the server URL.
        assertEquals(DataSource.toDataSource(Uri.fromFile(cached).toString()), players.get(1).getDataSource());
        // Releases the shared AudioCache after the test.
        AudioCache.getInstance(activity).release();
    }
}
