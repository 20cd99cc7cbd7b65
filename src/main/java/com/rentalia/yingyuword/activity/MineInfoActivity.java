/*
 * Shows the signed-in user's profile and lets the user change the portrait, gender and birthday,
 * open nickname editing, or erase the account. The screen reads fields from the UserManager's
 * current UserInfo in onResume. Each edit sends one key/value pair through updateUserField, which
 * patches the cached UserInfo on success and then redraws the screen from it. A portrait change
 * runs in a fixed order: a camera or gallery result, then optional EXIF rotation and downsampling
 * in compressPortrait, then ScreenShotImageActivity. Only when that activity reports a save is the
 * image uploaded, and the returned avatar URL is then stored through updateUserField. Network
 * calls are bound to the DESTROY event, so their callbacks stop once the activity is destroyed.
 */
package com.rentalia.yingyuword.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.reactivex.functions.Consumer;

import com.trello.rxlifecycle2.android.ActivityEvent;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.bean.CommResp;
import com.rentalia.yingyuword.net.bean.UploadPortraitResp;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.user.UserInfo;
import com.rentalia.yingyuword.user.UserManager;
import com.rentalia.yingyuword.utils.BitmapUtils;
import com.rentalia.yingyuword.utils.DebugUtils;
import com.rentalia.yingyuword.utils.ImageLoader;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.rentalia.yingyuword.view.BirthDatePickerDialog;
import com.rentalia.yingyuword.view.CircleImageView;
import com.rentalia.yingyuword.view.DictAlertDialog;
import com.rentalia.yingyuword.view.GenderSettingPopup;
import com.rentalia.yingyuword.view.LoadingView;
import com.rentalia.yingyuword.view.PortraitSourceDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Also listens for touches on the portrait and its camera badge so both can show a pressed state.
 */
public class MineInfoActivity extends BaseActivity implements View.OnTouchListener {
    @BindView(R.id.main_linear_layout)
    public LinearLayout mMainLinearLayout;
    @BindView(R.id.user_info_portrait)
    public CircleImageView mPortrait;
    @BindView(R.id.user_info_portrait_pressed)
    public ImageView mPortraitPressed;
    @BindView(R.id.portrait_camera)
    public ImageView mPortraitCamera;
    @BindView(R.id.user_info_name_edit)
    public TextView mTextNickname;
    @BindView(R.id.user_info_sex)
    public View mSexLine;
    @BindView(R.id.user_info_sex_text)
    public TextView mTextSex;
    @BindView(R.id.user_info_birth)
    public View mBirthLine;
    @BindView(R.id.user_info_birth_text)
    public TextView mTextBirth;
    @BindView(R.id.requesting_image)
    public LoadingView mLoadingView;


    /**
     * Target the camera app writes into; it is set in openCamera and checked when the camera
     * result comes back.
     */
    private Uri captureUri;
    private Uri imageUri;
    /**
     * Set once in onCreate and reused both as the camera output file and as the output of any
     * rotated portrait, so a later capture or rotation overwrites the earlier file.
     */
    private String tempPortraitPath;

    /**
     * Snapshot taken by refreshUserInfo, which the gender and birthday pickers read for their
     * initial values.
     */
    private UserInfo userInfo;

    /**
     * Bounds for choosing the decode sample size when a rotated photo is re-encoded; they are not
     * a hard output size.
     */
    private final int maxImageWidth = 720;
    private final int maxImageHeight = 720;

    /**
     * Request codes that let onActivityResult tell the three child screens apart.
     */
    private final int requestCodeCamera = 1;
    private final int requestCodeGallery = 2;
    private final int requestCodeScreenShot = 3;

    /**
     * These strings are sent to the server as parameter names and also pick which cached UserInfo
     * field to update; mediaKey is passed to MediaType.parse for the upload part.
     */
    private final String avatarKey = "avatar";
    private final String genderKey = "gender";
    private final String birthdayKey = "birthday";
    private final String mediaKey = "media";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_info);
        ButterKnife.bind(this);

        // Touch listeners only drive the pressed overlay; clicks still reach the bound click
        // handlers because onTouch returns false.
        mPortrait.setOnTouchListener(this);
        mPortraitCamera.setOnTouchListener(this);
        // Long-pressing the page background copies "kkid:" followed by the current user's kkid to
        // the clipboard.
        mMainLinearLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                int kkid = UserManager.getInstance(MineInfoActivity.this).getCurrentLoginUserInfo().getKkid();

                ClipboardManager copy = ( ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                copy.setText("kkid:" + kkid);

                Toast.makeText(MineInfoActivity.this, "kkid已复制", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        // Depends on AppGlobals.getCacheDirPath ending with a separator, because the relative part
        // is appended directly.
        tempPortraitPath = AppGlobals.getCacheDirPath() + "image/tempPortrait.png";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a nickname changed in MineInfoEditActivity shows up when the
        // user returns here.
        refreshUserInfo();
    }

    /**
     * Re-reads the user from UserManager rather than using the field, so values patched by
     * updateUserField are shown; with no logged-in user the screen closes.
     */
    private void refreshUserInfo() {
        userInfo = UserManager.getInstance(this).getCurrentLoginUserInfo();
        if (userInfo == null) {
            finish();
            return;
        }

        if (TextUtils.isEmpty(userInfo.getNickname())) {
            mTextNickname.setText(R.string.edit_nickname_hint);
        } else {
            mTextNickname.setText(userInfo.getNickname());
        }

        // Gender codes: 1 shows male, 2 shows female, and any other value, such as 0, leaves the
        // text blank.
        if (userInfo.getGender() == 1) {
            mTextSex.setText(R.string.user_sex_male);
        } else if (userInfo.getGender() == 2){
            mTextSex.setText(R.string.user_sex_female);
        } else {
            mTextSex.setText("");
        }

        if (TextUtils.isEmpty(userInfo.getBirthday())) {
            mTextBirth.setText("");
        } else {
            try {
                // The birthday is stored as epoch milliseconds in a string; a value that does not
                // parse as a long, such as "null", gives a blank label instead of a crash.
                String s = DeviceUtils.formatDate(Long.parseLong(userInfo.getBirthday()));
                mTextBirth.setText(s);
            } catch (NumberFormatException e) {
                mTextBirth.setText("");
            }
        }

        // With an empty avatar the view keeps whatever image it already shows.
        if (!TextUtils.isEmpty(userInfo.getAvatar())) {
            ImageLoader.loadPortraitFit(this, userInfo.getAvatar(), mPortrait);
        }
    }

    @OnClick(R.id.setting_close_button_id)
    public void onClickBack() {
        finish();
    }

    /**
     * Both views get the same feedback: on ACTION_DOWN the overlay appears and the badge switches
     * to its pressed drawable, and on UP or CANCEL both are restored. Returning false leaves the
     * event unconsumed, so the click listener on the portrait still fires.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (v.equals(mPortraitCamera)) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPortraitPressed.setVisibility(View.VISIBLE);
                mPortraitCamera.setBackgroundResource(R.drawable.portarit_camera_pressed);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL){
                mPortraitPressed.setVisibility(View.GONE);
                mPortraitCamera.setBackgroundResource(R.drawable.portarit_camera);
            }
        } else if (v.equals(mPortrait)) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPortraitPressed.setVisibility(View.VISIBLE);
                mPortraitCamera.setBackgroundResource(R.drawable.portarit_camera_pressed);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                mPortraitPressed.setVisibility(View.GONE);
                mPortraitCamera.setBackgroundResource(R.drawable.portarit_camera);
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    private boolean hasCameraPermissions() {
        // Both camera and storage-read permissions are required, even when the user will go on to
        // pick from the album.
        String[] messagePermissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        return EasyPermissions.hasPermissions(MineInfoActivity.this,
                messagePermissions);
    }

    @SuppressLint("NewApi")
    private void requestCameraPermissions() {
        String[] messagePermissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Request code 0 is used for this request.
        EasyPermissions.requestPermissions(this,
                getString(R.string.rationale_permissions_camera_storage),
                0,
                messagePermissions);
    }

    @OnClick(R.id.user_info_portrait)
    public void onClickPortrait(){

        // Without the permissions the source dialog is not shown at all; the user must tap again
        // after granting them.
        if (!hasCameraPermissions()) {
            requestCameraPermissions();
            return;
        }


        final PortraitSourceDialog dialog = new PortraitSourceDialog(this);
        dialog.setOnSourceSelectedListener(new PortraitSourceDialog.PortraitSourceListener() {
            @Override
            public void onCameraSelected() {
                openCamera();
                dialog.dismiss();
            }

            @Override
            public void onAlbumSelected() {
                openGallery();
                dialog.dismiss();
            }

            @Override
            public void onCancelSelected() {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void openCamera() {
        try {
            //拍照
            // The camera writes into image/, which must exist first.
            new File(tempPortraitPath).getParentFile().mkdirs();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                captureUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".ShareFileProvider", new File(tempPortraitPath));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                captureUri = Uri.fromFile(new File(tempPortraitPath));
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            startActivityForResult(intent, requestCodeCamera);
        } catch (Exception e) {
            // Frame 0 of a new Throwable is this method, so the report records the file and line
            // where the error is reported, not where it was thrown.
            StackTraceElement stackElement = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(stackElement.getFileName() + ":" + stackElement.getLineNumber(), e.toString());
        }
    }

    private void openGallery() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, requestCodeGallery);
        } catch (Exception e) {
            StackTraceElement stackElement = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(stackElement.getFileName() + ":" + stackElement.getLineNumber(), e.toString());
        }
    }

    private void openScreenShot(String path) {
        Intent intent = new Intent(MineInfoActivity.this, ScreenShotImageActivity.class);
        intent.putExtra("imaged_path", path);
        startActivityForResult(intent, requestCodeScreenShot);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The camera branch does not read data, so it is tested before the null check on data;
        // with EXTRA_OUTPUT the photo is in the file, not in the returned intent.
        if (requestCode == requestCodeCamera) {
            // A cancelled capture leaves no new photo, so only RESULT_OK goes on to compress and crop.
            if (resultCode == RESULT_OK && captureUri != null && !TextUtils.isEmpty(captureUri.getPath())) {

                // The result is either the unchanged path or the rotated copy, and both equal
                // tempPortraitPath here.
                this.tempPortraitPath = compressPortrait(this.tempPortraitPath);
                openScreenShot(this.tempPortraitPath);
            }

        } else if(data != null){
            if (requestCode == requestCodeGallery) {
                if (data.getData() == null) {
                    return;
                }

               Uri uri  = data.getData();
                String path;
                 // Under scoped storage the picked content URI may not map to a readable file
                 // path, so its bytes are copied into a new timestamped file under picturetemp/
                 // and that file's path is used.
                 if (DeviceUtils.isScopedStorage()) {
                    Uri uri1 = createTempImageUri();
                    path = uri1.getPath();

                    try {
                        DeviceUtils.copyStream(getContentResolver().openInputStream(uri), new FileOutputStream(new File(path)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                     path = DeviceUtils.getPathFromUri(this, uri);
                }

                // An empty path, for example when getPathFromUri cannot resolve the URI, silently
                // drops the pick.
                if (!TextUtils.isEmpty(path)) {
                    path = compressPortrait(path);

                    openScreenShot(path);
                }

            } else if (requestCode == requestCodeScreenShot) {
                // The upload reads the fixed cache file image/portrait.png, not the path that was
                // passed to the screenshot screen.
                if (data.getBooleanExtra("isSave", false)) {
                    uploadPortrait(AppGlobals.getCacheDirPath() + "image/portrait.png");
                }
            }

        }
    }

    /**
     * Only a photo with an EXIF rotation above 0 is decoded, downsampled, rotated and written to
     * tempPortraitPath; an upright image is returned as is, without resizing. An empty path trips
     * DebugUtils.assertUnreachable and is returned unchanged.
     */
    private String compressPortrait(String path) {
        if (TextUtils.isEmpty(path)) {
            DebugUtils.assertUnreachable();
            return path;
        }
        int degress = BitmapUtils.getExifRotation(new File(path));

        if (degress > 0) {

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first decode with inJustDecodeBounds reads only the dimensions, so the sample
            // size can be chosen before any pixels are allocated.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            int width = opts.outWidth;
            int height = opts.outHeight;

            opts.inJustDecodeBounds = false;
            opts.inSampleSize = calculateSampleSize(width, height, maxImageWidth, maxImageHeight);

            Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
            // Any EXIF rotation above 0 is handled here, and the rotated bitmap is then saved with
            // BitmapUtils.saveBitmap.
            Bitmap bitmap1 = BitmapUtils.rotateBitmap(bitmap, degress);
            BitmapUtils.saveBitmap(bitmap1, tempPortraitPath);
            return tempPortraitPath;
        }

        return path;
    }

    /**
     * Returns the largest power of two that does not exceed the smaller of the two size ratios.
     * Using the smaller ratio keeps both decoded sides at or above the requested bounds. For
     * example, 3000x2000 against 720x720 gives ratios 4.17 and 2.78; from 2.78 the loop doubles 1
     * to 2, stops at 4, and decodes at 1500x1000. A 1000x600 image gives a minimum ratio of 0.83,
     * so it stays at 1.
     */
    private int calculateSampleSize(int width, int height, int reqWidth, int reqHeight) {
        float initialSampleSize = 1;
        double widthSampleRatio = (double)width / reqWidth;
        double heightSampleRatio = (double)height / reqHeight;

        double sampleRatio = Math.min(widthSampleRatio, heightSampleRatio);
        while (initialSampleSize * 2 <= sampleRatio) {
            initialSampleSize *= 2;
        }

        return (int)initialSampleSize;
    }

    private void uploadPortrait(String path) {

        // The loading view stays visible after a successful upload until updateUserField's
        // callbacks hide it.
        mLoadingView.setVisibility(View.VISIBLE);

        File file = new File(path);

        // 创建 RequestBody，用于封装构建RequestBody
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("avatar", file.getName(), RequestBody.create(MediaType.parse(mediaKey), file))
                .build();

        // A status of 200 only stores the file on the server; the returned avatar URL still has to
        // be written to the profile through updateUserField before the cache and UI change.
        ApiClient.getInstance(this).getService(YingyuApi.class).uploadAvatar(body)
                .compose(RxSchedulers.<UploadPortraitResp>getSingleTransformer())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<UploadPortraitResp>() {
                    @Override
                    public void accept(UploadPortraitResp uploadPortraitResp) throws Exception {
                        if (uploadPortraitResp.getStatus() == 200) {

                            updateUserField(avatarKey, uploadPortraitResp.getData().getAvatar());
                        } else {
                            mLoadingView.setVisibility(View.GONE);
                            ToastUtils.showShortToast(MineInfoActivity.this, uploadPortraitResp.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        ToastUtils.showShortToastResId(MineInfoActivity.this, R.string.common_network_error);
                    }
                });

    }

    @OnClick(R.id.user_info_name_edit)
    public void onClickEditNickname() {
        Intent intent = new Intent(this, MineInfoEditActivity.class);
        startActivity(intent);
    }


    /**
     * The popup starts at the current gender; choosing one sends it as a decimal string, which
     * updateUserField parses back with Integer.parseInt.
     */
    @OnClick(R.id.user_info_sex)
    public void onClickEditGender() {
        final GenderSettingPopup popup = new GenderSettingPopup(this);
        popup.showWithGender(userInfo.getGender());
        popup.setOnGenderSelectedListener(new GenderSettingPopup.OnGenderSelectedListener() {
            @Override
            public void onGenderSelected(int gender) {

                mLoadingView.setVisibility(View.VISIBLE);
                updateUserField(genderKey, String.valueOf(gender));
            }
        });
    }

    @OnClick(R.id.user_info_birth)
    public void onClickEditBirth() {
        showBirthPicker();
    }

    /**
     * Seeds the picker from the saved birthday in epoch milliseconds, falling back to epoch 0 when
     * it is empty or unparsable.
     */
    private void showBirthPicker() {

        Calendar calendar = Calendar.getInstance();
        if (TextUtils.isEmpty(userInfo.getBirthday())) {
            calendar.setTimeInMillis(0);
        } else {
            try {
                calendar.setTimeInMillis(Long.parseLong(userInfo.getBirthday()));
            } catch (NumberFormatException e) {
                calendar.setTimeInMillis(0);
            }
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        final BirthDatePickerDialog picker = new BirthDatePickerDialog(MineInfoActivity.this);
        picker.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.dismiss();
            }
        });


        picker.setOnDateSelectedListener(new BirthDatePickerDialog.OnBirthSelectedListener() {

            @Override
            public void onDateSelected(View dialog, String date) {

                try {
                    // The chosen "yyyy-MM-dd" date is parsed in the default time zone, so the
                    // millisecond value sent is local midnight of that day.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    Date d = df.parse(date);

                    mLoadingView.setVisibility(View.VISIBLE);
                    updateUserField(birthdayKey, d.getTime() + "");
                } catch (ParseException e) {
                    StackTraceElement stackElement = new Throwable().getStackTrace()[0];
                    AnalyticsHelper.reportError(stackElement.getFileName() + ":" + stackElement.getLineNumber(), e.toString());
                }
                // The picker closes even when parsing fails; in that case no update is sent and
                // the loading view is never shown.
                picker.dismiss();
            }
        });

        // With an empty or literal "null" birthday, Long.parseLong fails and the calendar sits at
        // epoch 0, so only the year is replaced with 2000; month and day still come from that
        // epoch calendar.
        year = TextUtils.isEmpty(userInfo.getBirthday()) || "null".equals(userInfo.getBirthday()) ? 2000 : year;
        picker.showWithDate(year, month, day);
    }

    /**
     * Sends one field as a single-entry map, then mirrors a successful change into the cached
     * UserInfo and redraws the screen.
     */
    private void updateUserField(final String key, final String value) {
        final HashMap<String, String> params = new HashMap<>();
        params.put(key, value);

        // doOnNext sits before the scheduler transformer, so the cache is patched ahead of the
        // subscriber, and the subscriber's refreshUserInfo then reads the new value. Keys other
        // than avatar, gender and birthday change only the server.
        ApiClient.getInstance(this).getService(YingyuApi.class).updateUserinfo(params)
                .doOnNext(new Consumer<CommResp>() {
                    @Override
                    public void accept(CommResp commResp) throws Exception {
                        if (commResp.getStatus() == 200) {
                            UserInfo userInfo1 = UserManager.getInstance(AppGlobals.application).getCurrentLoginUserInfo();
                           if (avatarKey.equals(key)) {
                                userInfo1.setAvatar(value);
                            } else if (genderKey.equals(key)) {
                                // Expects the decimal string produced by the gender popup; any
                                // other value would throw inside doOnNext and reach the error
                                // consumer.
                                userInfo1.setGender(Integer.parseInt(value));
                            } else if (birthdayKey.equals(key)) {
                                userInfo1.setBirthday(value);
                            }
                        }
                    }


                })
                .compose(RxSchedulers.<CommResp>getSingleTransformer())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<CommResp>() {
                    @Override
                    public void accept(CommResp commResp) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        if (commResp.getStatus() == 200) {
                            refreshUserInfo();
                            // Only avatar changes are broadcast locally, so other screens that
                            // show the portrait can reload it.
                            if (avatarKey.equals(key)) {//通知刷新头像
                                Intent intent = new Intent("com.rentalia.yingyuword.action_broadcast_update_portarit");
                                LocalBroadcastManager.getInstance(MineInfoActivity.this).sendBroadcast(intent);
                            }
                        } else {
                            ToastUtils.showShortToast(MineInfoActivity.this, commResp.getMessage());
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        ToastUtils.showShortToastResId(MineInfoActivity.this, R.string.common_network_error);
                    }
                });

    }

    /**
     * Only getPath of the returned file URI is used, as a destination for the copied gallery
     * image.
     */
    private Uri createTempImageUri() {
        String dir = AppGlobals.getCacheDirPath() + "picturetemp/";
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // Names have one-second resolution, so two picks within the same second reuse and
        // overwrite one file.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String path = dir + dateFormat.format(new Date()) + ".jpg";

        return Uri.fromFile(new File(path));
    }

    @OnClick(R.id.setting_logoff_button_id)
    public void onClickLogoff() {
        showLogoffDialog();
    }

    /**
     * The buttons are swapped on purpose: the cancel button carries the confirm text and is the
     * only one given a listener here, which erases the account.
     */
    private void showLogoffDialog() {
        final DictAlertDialog dialog = new DictAlertDialog(this);
        dialog.setTitle(R.string.logout_user_erase_desc);
        dialog.setTextColor(getResources().getColor(R.color.red_ff3b30));
        dialog.setCancelButtonText(R.string.logout_user_erase_ok);
        dialog.setOkButtonText(R.string.logout_user_erase_cancel);
        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoff();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void logoff() {
        // On status 200 it broadcasts logout, clears the local session through UserManager and
        // closes this screen, in that order.
        ApiClient.getInstance(this).getService(YingyuApi.class).cancel("yingyuword")
                .compose(RxSchedulers.<CommResp>getSingleTransformer())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<CommResp>() {

                    @Override
                    public void accept(CommResp commResp) throws Exception {
                        if (commResp.getStatus() == 200) {
                            ToastUtils.showShortToastResId(MineInfoActivity.this, R.string.logout_user_erase_success);
                            Intent intent = new Intent("com.rentalia.yingyuword.action_broadcast_logout");
                            LocalBroadcastManager.getInstance(MineInfoActivity.this).sendBroadcast(intent);

                            UserManager.getInstance(MineInfoActivity.this).logout();

                            finish();
                        } else {
                            if (!TextUtils.isEmpty(commResp.getMessage())) {
                                ToastUtils.showShortToast(MineInfoActivity.this, commResp.getMessage());
                            } else {
                                // With no server message, the fallback toast appends the status,
                                // for example "… code:500".
                                String message = getResources().getString(R.string.logout_user_erase_fail) + " code:" + commResp.getStatus();
                                ToastUtils.showShortToast(MineInfoActivity.this, message);
                            }

                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.showShortToastResId(MineInfoActivity.this, R.string.common_network_error);
                    }
                });

    }

}
