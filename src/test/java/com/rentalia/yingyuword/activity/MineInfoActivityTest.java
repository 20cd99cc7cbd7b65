/*
 * Robolectric tests, run with native graphics so bitmaps really encode, decode and hold pixels,
 * for the profile screen: portrait from the album or the camera through the crop screen, gender,
 * birthday wheels, nickname and account deletion. Each test logs in through LocalServer, points
 * the app's cache path at a new external files folder and grants camera and storage permissions.
 * It then acts through tap(), which clicks and idles the main looper once. Results are checked
 * against the server with blocking YingyuApi calls, mostly after waiting for the requesting_image
 * view to be hidden, which marks the end of an update.
 */
package com.rentalia.yingyuword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.Ui;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.user.UserInfo;
import com.rentalia.yingyuword.user.UserManager;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.view.WheelView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineInfoActivityTest {

    private Application app;
    private YingyuApi api;

    @BeforeClass
    public static void startServer() {
        LocalServer.get();
    }

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        LocalServer.login(app);
        api = ApiClient.getInstance(app).getService(YingyuApi.class);
        // Where the app keeps its files on a phone (DictApplication's path); each test has a new one.
        AppGlobals.setCacheDirPath(app.getExternalFilesDir(null) + "/kkyingyuword/");
        // Granted up front so the album and camera paths go ahead without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Clicks, then lets the main looper run (ButterKnife takes one click per looper turn). */
    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private UserInfo serverUser() {
        return api.getUserInfo().blockingFirst().getData();
    }

    /** An 800×600 red PNG, as a gallery or camera would hand it over. */
    private static byte[] photo() {
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 40, 40));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument, so the crop receives exactly this
        // colour.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void albumPortraitIsCroppedUploadedAndShownOnTheMineTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.main_mine_button));
        // The mine tab's views appear after the tab switch, so the portrait is waited for.
        Ui.waitFor(() -> main.findViewById(R.id.mine_header_portrait) != null);
        tap(main.findViewById(R.id.mine_header_portrait));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MineInfoActivity.class.getName(), next.getComponent().getClassName());
        MineInfoActivity info = Robolectric.buildActivity(MineInfoActivity.class, next).setup().get();

        tap(info.findViewById(R.id.user_info_portrait));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.from_album));
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Registering the stream makes opening this URI through the content resolver yield the
        // PNG, as a gallery's URI would.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo()));
        // Returning the URI as RESULT_OK makes the screen start the crop screen for a result.
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        ScreenShotImageActivity shot = Robolectric.buildActivity(ScreenShotImageActivity.class, crop.intent).setup().get();
        // Saving sets RESULT_OK and a result intent on the crop screen; both are fed back to the
        // info screen to start the upload.
        tap(shot.findViewById(R.id.screenshot_img_save));
        assertEquals(Activity.RESULT_OK, shadowOf(shot).getResultCode());
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(shot).getResultIntent());

        Ui.waitFor(() -> info.findViewById(R.id.requesting_image).getVisibility() == View.GONE);
        String avatar = serverUser().getAvatar();
        // The avatar URL must be on the local server under files/avatar/, showing the upload went
        // there.
        assertTrue(avatar, avatar.startsWith(LocalServer.get().baseUrl() + "files/avatar/"));
        ImageView header = main.findViewById(R.id.mine_header_portrait);
        // The wait needs a bitmap wider than 48 pixels, so a small drawable shown earlier does not
        // end it.
        Ui.waitFor(() -> header.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth() > 48);
        Bitmap onTab = ((BitmapDrawable) header.getDrawable()).getBitmap();
        // OR with 0xff000000 sets full alpha so only the colour matters; the two packed values are
        // then compared as plain numbers within 0x0a0a0a.
        assertEquals(Color.rgb(200, 40, 40), onTab.getPixel(onTab.getWidth() / 2, onTab.getHeight() / 2) | 0xff000000, 0x0a0a0a);
    }

    @Test
    public void aCameraPhotoGoesToTheCropAndACancelledOneDoesNot() throws Exception {
        MineInfoActivity info = Robolectric.buildActivity(MineInfoActivity.class).setup().get();
        tap(info.findViewById(R.id.user_info_portrait));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.photograph));
        ShadowActivity.IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
        // A cancelled camera result must not start the crop, so no further activity is requested.
        shadowOf(info).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(info).getNextStartedActivityForResult());

        tap(info.findViewById(R.id.user_info_portrait));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.photograph));
        camera = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI uses the app's .ShareFileProvider authority.
        assertEquals(app.getPackageName() + ".ShareFileProvider", output.getAuthority());
        // The camera app writes the photo into the file behind that URI.
        try (OutputStream out = new FileOutputStream(AppGlobals.getCacheDirPath() + "image/tempPortrait.png")) {
            out.write(photo());
        }
        // The result carries no data; the photo comes from the file written above.
        shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        ScreenShotImageActivity shot = Robolectric.buildActivity(ScreenShotImageActivity.class, crop.intent).setup().get();
        assertFalse(shot.isFinishing());
    }

    @Test
    public void femaleIsStoredAsGenderTwo() {
        MineInfoActivity info = Robolectric.buildActivity(MineInfoActivity.class).setup().get();
        tap(info.findViewById(R.id.user_info_sex));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.gender_female_id));
        Ui.waitFor(() -> info.findViewById(R.id.requesting_image).getVisibility() == View.GONE);
        // Female is stored on the server as 2 and shown as 女.
        assertEquals(2, serverUser().getGender());
        assertEquals("女", ((TextView) info.findViewById(R.id.user_info_sex_text)).getText().toString());
    }

    private static void drag(WheelView wheel, float dy) {
        // Down, move and up at the same x make a vertical drag of dy pixels starting at y = 100.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 100 + dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 100 + dy, 0));
    }

    @Test
    public void aBirthdayPickedOnTheWheelsIsStoredAndTheDayKeptInTheMonth() throws Exception {
        MineInfoActivity info = Robolectric.buildActivity(MineInfoActivity.class).setup().get();
        tap(info.findViewById(R.id.user_info_birth));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        WheelView year = dialog.findViewById(R.id.birth_dialog_year);
        WheelView month = dialog.findViewById(R.id.birth_dialog_month);
        WheelView day = dialog.findViewById(R.id.birth_dialog_day);
        // One wheel row is taken as twice the text size, so n rows are n × 2 × textSize pixels;
        // for a textSize of 40, item is 80 and the year drag is 400.
        int item = year.textSize * 2;
        drag(year, 5 * item);  // 2000 → 1995
        drag(day, item);       // 1 → 31, the wheel goes round
        drag(month, -item);    // January → February, which has 28 days in 1995
        tap(dialog.findViewById(R.id.button_ok));

        Ui.waitFor(() -> info.findViewById(R.id.requesting_image).getVisibility() == View.GONE);
        // The 31 picked on the day wheel is kept within February, giving 28 in 1995; the server's
        // birthday is the millisecond value of that date as SimpleDateFormat parses it in the
        // default time zone.
        long feb28 = new SimpleDateFormat("yyyy-MM-dd").parse("1995-02-28").getTime();
        assertEquals(String.valueOf(feb28), serverUser().getBirthday());
        assertEquals("1995-02-28", ((TextView) info.findViewById(R.id.user_info_birth_text)).getText().toString());
    }

    @Test
    public void aNewNicknameIsStoredAndShownAndAnEmptyOneRefused() {
        ActivityController<MineInfoActivity> infoScreen = Robolectric.buildActivity(MineInfoActivity.class).setup();
        // Tapping the name opens MineInfoEditActivity, which is built from the recorded intent.
        tap(infoScreen.get().findViewById(R.id.user_info_name_edit));
        Intent next = shadowOf(infoScreen.get()).getNextStartedActivity();
        MineInfoEditActivity edit = Robolectric.buildActivity(MineInfoEditActivity.class, next).setup().get();
        EditText field = edit.findViewById(R.id.edit_content_edittext);
        String before = serverUser().getNickname();

        // Spaces alone count as empty: the hint toast shows, the screen stays open and the server
        // keeps the old name.
        field.setText("   ");
        tap(edit.findViewById(R.id.edit_save_btn));
        assertEquals(app.getString(R.string.edit_nickname_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals(before, serverUser().getNickname());

        field.setText("Lily");
        tap(edit.findViewById(R.id.edit_save_btn));
        // A valid name finishes the edit screen once the save completes.
        Ui.waitFor(edit::isFinishing);
        assertEquals("Lily", serverUser().getNickname());
        // Pausing and resuming the info screen makes it show the new name.
        infoScreen.pause().resume();
        assertEquals("Lily", ((TextView) infoScreen.get().findViewById(R.id.user_info_name_edit)).getText().toString());
    }

    @Test
    public void deletingTheAccountLogsOutAndTheServerForgetsTheUser() {
        // The cookie is kept so it can be put back after the deletion logs the app out.
        String cookie = UserManager.getInstance(app).getCurrentCookie();
        MineInfoActivity info = Robolectric.buildActivity(MineInfoActivity.class).setup().get();
        tap(info.findViewById(R.id.setting_logoff_button_id));
        // The confirming label is on the dialog's cancel button.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel));
        Ui.waitFor(info::isFinishing);
        assertFalse(UserManager.getInstance(app).isLogined());

        // With the old cookie restored, the user info request returns 401, so the server no longer
        // accepts that session.
        UserManager.getInstance(app).setCurrentCookie(cookie);
        assertEquals(401, api.getUserInfo().blockingFirst().getStatus());
    }
}
