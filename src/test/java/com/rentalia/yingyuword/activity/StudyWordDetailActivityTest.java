/*
 * Robolectric tests of the word spelling screen and the read-only word screen, run against the
 * shared local server with a signed-in user. Each test opens StudyWordDetailActivity through open
 * or openFirstTime and reads a pager page with page and word. It then drives input with type (the
 * on-screen keyboard) or the speech button, and checks the tip text and the server's marks through
 * markStatus and wordId. Every controller a test builds is kept in screens and torn down after the
 * test. The static helpers are also called by the bet-joining tests in this package.
 */
package com.rentalia.yingyuword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.Ui;
import com.rentalia.yingyuword.download.MediaDownloader;
import com.rentalia.yingyuword.entity.PractiseWordInfo;
import com.rentalia.yingyuword.entity.SpeechPraiseConfig;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.GuideStateUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StudyWordDetailActivityTest {

    private Context app;
    private YingyuApi api;
    /**
     * Every controller opened by openFirstTime is added here so closeScreens can pause, stop and
     * destroy it after the test. A test that closes one early removes it first, so it is not
     * destroyed twice.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        LocalServer.get();
    }

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        LocalServer.login(app);
        api = ApiClient.getInstance(app).getService(YingyuApi.class);
        // These globals are set fresh before each test. Turning speech input off keeps the
        // on-screen keyboard visible, which type needs.
        AppGlobals.enabled = false;
        AppGlobals.setConfigured(true);
        SettingStore.setStudySpeech(app, false);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    StudyWordDetailActivity open() {
        // Marking the guide as shown keeps the guide overlay off the page. openFirstTime skips
        // this step for the guide test.
        GuideStateUtils.setGuideShown(app);
        return openFirstTime();
    }

    StudyWordDetailActivity openFirstTime() {
        ActivityController<StudyWordDetailActivity> screen = Robolectric.buildActivity(StudyWordDetailActivity.class).setup();
        screens.add(screen);
        StudyWordDetailActivity activity = screen.get();
        ViewPager pager = activity.findViewById(R.id.content_viewpager);
        // A non-empty adapter means the word list has come back, so page 0 exists.
        Ui.waitFor(() -> pager.getAdapter().getCount() > 0);
        return activity;
    }

    static View page(StudyWordDetailActivity activity, int index) {
        ViewPager pager = activity.findViewById(R.id.content_viewpager);
        // Switching without smooth scrolling makes the page current at once. instantiateItem then
        // hands back that position's fragment so its view can be read.
        pager.setCurrentItem(index, false);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, index)).getView();
    }

    static String word(View page) {
        // The word is lowercased before type compares each character with the key codes.
        return ((TextView) page.findViewById(R.id.text_shiyi_word_en)).getText().toString().toLowerCase();
    }

    /** Taps the letters on the page's on-screen keyboard. */
    static void type(View page, String letters) {
        KeyboardView keyboard = page.findViewById(R.id.view_keyboard);
        assertTrue(keyboard.isShown());
        for (char c : letters.toCharArray()) {
            // Every key whose first code equals the character is tapped at its centre plus the
            // view's padding, because key coordinates are measured inside the padded area. For
            // example, a key at x 0 with width 60 and left padding 8 is tapped at x 38. A
            // character with no matching key is skipped without failing.
            for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
                if (key.codes[0] == c) {
                    float x = key.x + key.width / 2f + keyboard.getPaddingLeft();
                    float y = key.y + key.height / 2f + keyboard.getPaddingTop();
                    long now = SystemClock.uptimeMillis();
                    // The down and up events share one down time and are 50 ms apart, which makes
                    // a single tap on that key.
                    keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                }
            }
        }
    }

    static String tips(View page) {
        return ((TextView) page.findViewById(R.id.spell_answer_tips)).getText().toString();
    }

    int markStatus(int wordId, int type) {
        // The status is 1 when the mark exists and 0 when it does not, as the tests below expect.
        return api.getMarkStatus(wordId, type).blockingFirst().getData().getStatus();
    }

    int wordId(String word) {
        // Searches the returned catalogue list for the word, ignoring case. If the word is not
        // among those returned, the test fails with the word as the message.
        for (PractiseWordInfo.PractiseWord w : api.getCatelogWords(0, 1, 100).blockingFirst().getData()) {
            if (w.getWord().equalsIgnoreCase(word)) {
                return w.getWordId();
            }
        }
        throw new AssertionError(word);
    }

    static int icon(View page, int id) {
        // The shadow reports the resource the current drawable was created from, so the favourite
        // icon's state can be compared as resource ids.
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void spellingRightMarksTheWordStudiedAndMovesOn() {
        StudyWordDetailActivity activity = open();
        View page = page(activity, 0);
        String word = word(page);
        // A correct spelling should set the OK tip, move the pager to page 1 and record a type 3
        // mark for the word.
        type(page, word);
        assertEquals(app.getString(R.string.word_spell_ok), tips(page));
        ViewPager pager = activity.findViewById(R.id.content_viewpager);
        Ui.waitFor(() -> pager.getCurrentItem() == 1);
        assertEquals(1, markStatus(wordId(word), 3));
    }

    @Test
    public void spellingWrongOpensTheDetailsAndTheWrongWordBookTakesIt() {
        StudyWordDetailActivity activity = open();
        View page = page(activity, 0);
        String word = word(page);
        // Every lowercase letter becomes q, so "school" is typed as "qqqqqq": a wrong spelling of
        // the same length.
        type(page, word.replaceAll("[a-z]", "q"));
        assertEquals(app.getString(R.string.word_spell_wrong), tips(page));
        Ui.waitFor(() -> page.findViewById(R.id.text_shiyi).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.view_keyboard).getVisibility());

        page.findViewById(R.id.btn_word_wrong_mark).performClick();
        // The mark is sent only after the confirm dialog's OK. It reaches the server as type 4
        // asynchronously, so the test polls for it.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        int id = wordId(word);
        Ui.waitFor(() -> markStatus(id, 4) == 1);
    }

    @Test
    public void favouriteOnAndOffReachesTheServerAndShows() {
        StudyWordDetailActivity activity = open();
        ViewPager pager = activity.findViewById(R.id.content_viewpager);
        // Page 1's fragment is fetched before the pager moves, so its word can be favourited on
        // the server first. The icon must then reflect the server's state once the page becomes
        // current.
        View second = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        int id = wordId(word(second));
        api.addMark(id, 1).blockingFirst();

        pager.setCurrentItem(1, false);
        Ui.waitFor(() -> icon(second, R.id.btn_word_favorite) == R.drawable.ic_word_detail_favorite_pressed);
        // Each click toggles the favourite. The server status is read after the icon changes, to
        // confirm the toggle reached the server.
        second.findViewById(R.id.btn_word_favorite).performClick();
        Ui.waitFor(() -> icon(second, R.id.btn_word_favorite) == R.drawable.ic_word_detail_favorite);
        assertEquals(0, markStatus(id, 1));
        second.findViewById(R.id.btn_word_favorite).performClick();
        Ui.waitFor(() -> icon(second, R.id.btn_word_favorite) == R.drawable.ic_word_detail_favorite_pressed);
        assertEquals(1, markStatus(id, 1));
    }

    @Test
    public void voiceFeedbackPlaysTheServersPraiseFromTheCache() {
        SettingStore.setStudyVoiceFeedback(app, true);
        List<DataSource> played = new ArrayList<>();
        // The provider records every data source handed to the media player and reports a 500 ms
        // duration for each one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        // The first visit fetches the server's config and downloads its audio.
        open();
        SpeechPraiseConfig.SpeechPraise praise = null;
        for (SpeechPraiseConfig.SpeechPraise p : api.getConfig().blockingFirst().getData().getConfig()) {
            // Keeps the last config entry for answer 1 whose countMod is above 1. A config without
            // such an entry leaves praise null, and the test fails at getAudio.
            if (p.getAnswer() == 1 && p.getCountMod() > 1) {
                praise = p;
            }
        }
        String url = praise.getAudio();
        Ui.waitFor(() -> MediaDownloader.isCached(url));
        // Removing the first controller from the list before destroying it keeps closeScreens from
        // destroying it again.
        screens.remove(0).pause().stop().destroy();

        // The next visit plays it at its streak from the media cache.
        StudyWordDetailActivity activity = open();
        // These are countMod correct spellings in a row; for example, three words when countMod is
        // 3. This reaches the streak this praise is set for.
        for (int i = 0; i < praise.getCountMod(); i++) {
            View page = page(activity, i);
            type(page, word(page));
        }
        // The newest played source must be the local cached file path, not the remote URL.
        Ui.waitFor(() -> !played.isEmpty() && played.get(played.size() - 1).equals(
                DataSource.toDataSource(MediaDownloader.getMediaPath(url))));
    }

    @Test
    public void voiceInputFillsTheLettersFromTheRecognizer() {
        // Speech input, the recording permission and a speech utility are all set up before the
        // screen opens. The screen is then expected to show the speech button instead of the
        // keyboard.
        SettingStore.setStudySpeech(app, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // As DictApplication's delayed start does (not run here: it also starts Bugly's reporting).
        SpeechUtility.createUtility(app, "appid=test");
        StudyWordDetailActivity activity = open();
        View page = page(activity, 0);
        View speech = page.findViewById(R.id.btn_speech);
        assertEquals(View.VISIBLE, speech.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.view_keyboard).getVisibility());
        String word = word(page);

        long now = SystemClock.uptimeMillis();
        speech.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The recognizer result is supplied between pressing and releasing the button, as with a
        // held talk button.
        SpeechRecognizer.hear(word);
        speech.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 5, 5, 0));
        Ui.waitFor(() -> app.getString(R.string.word_spell_ok).equals(tips(page)));

        // the recognizer's full stop after a word is no letter of it
        View next = page(activity, 1);
        View nextSpeech = next.findViewById(R.id.btn_speech);
        now = SystemClock.uptimeMillis();
        nextSpeech.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        SpeechRecognizer.hear(word(next) + ".");
        nextSpeech.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 5, 5, 0));
        // The wait ends on any tip, so a wrong verdict fails the assertion below instead of timing
        // out.
        Ui.waitFor(() -> !tips(next).isEmpty());
        assertEquals(app.getString(R.string.word_spell_ok), tips(next));
    }

    @Test
    public void theFirstVisitWalksThroughTheGuide() {
        StudyWordDetailActivity activity = openFirstTime();
        // Every root view the window manager holds is searched, because the guide tips are looked
        // up across windows.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        int[] steps = {R.string.study_word_guild_1, R.string.study_word_guild_2, R.string.study_word_guild_3,
                R.string.study_word_guild_4, R.string.study_word_guild_5};
        for (int step : steps) {
            TextView tip = null;
            for (View window : windows.getViews()) {
                List<View> found = new ArrayList<>();
                // findViewsWithText takes an ArrayList. The double cast only changes the static
                // type of a list that was created as one.
                window.findViewsWithText((ArrayList<View>) (List<?>) found, app.getString(step), View.FIND_VIEWS_WITH_TEXT);
                // When several windows match, the last one searched wins. A step with no match
                // leaves tip null and fails the assertion with that step's text.
                tip = found.isEmpty() ? tip : (TextView) found.get(0);
            }
            assertTrue(app.getString(step), tip != null && tip.isShown());
            // Clicking the tip moves the guide on. After the fifth step a dialog should be
            // showing.
            tip.performClick();
            Ui.waitFor(() -> true);
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theDailyWordOpensReadOnly() {
        GuideStateUtils.setGuideShown(app);
        PractiseWordInfo.PractiseWord daily = api.getDailyWord().blockingFirst().getData();
        // The daily word from the API is passed as the param_word extra to the read-only word
        // screen.
        Intent intent = new Intent(app, WordInfoActivity.class).putExtra("param_word", daily);
        WordInfoActivity activity = Robolectric.buildActivity(WordInfoActivity.class, intent).setup().get();
        View page = activity.findViewById(R.id.content_layout);
        assertEquals(daily.getWord(), ((TextView) page.findViewById(R.id.text_shiyi_word_en)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.text_shiyi).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.view_keyboard).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btn_speech).getVisibility());
        ViewGroup letters = page.findViewById(R.id.alphabet_flowlayout);
        StringBuilder shown = new StringBuilder();
        // The children's texts, joined in order, must equal the lowercased word.
        for (int i = 0; i < letters.getChildCount(); i++) {
            shown.append(((TextView) letters.getChildAt(i)).getText());
        }
        assertEquals(daily.getWord().toLowerCase(), shown.toString());
    }
}
