/*
 * Lets the user position an image from a file path passed in the starting intent inside a fixed
 * square frame, then saves a circular crop of it as a PNG. onCreate decodes a downsampled bitmap,
 * computes a starting matrix plus the smallest and largest allowed zoom matrices, and records the
 * frame's screen bounds. onTouch moves and pinch-zooms the image through a shared Matrix while
 * fingers are down, then snaps it back into the allowed range on release. onClick crops what the
 * view shows through the frame, writes it to the cache directory and returns RESULT_OK with
 * "isSave" set to true.
 */
package com.rentalia.yingyuword.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.BitmapUtils;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ScreenShotImageActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    public static final String IMAGE_PATH_EXTRA = "imaged_path";

    /**
     * Pixel threshold for downsampling; decodeSampledBitmap only samples when both dimensions stay
     * at or above it after a 0.8 shrink.
     */
    private final static int MAX_DECODE_SIZE = 384;

    /**
     * Side of the square crop frame in dp; every use multiplies it by the screen density.
     */
    private final static int CROP_SIZE = 235;

    private final static int MODE_NONE = 0;

    private final static int MODE_DRAG = 1;

    private final static int MODE_ZOOM = 2;

    private String imagePath;

    private Bitmap bitmap;

    private ImageView screenshotImage;

    private TextView saveButton, cancelButton;

    private int touchMode;

    /**
     * Matrix shown on screen; onTouch rewrites it during gestures and on release.
     */
    private Matrix imageMatrix;

    /**
     * Copy of imageMatrix taken when a drag or pinch starts, so each move applies its full offset
     * or ratio to that snapshot instead of adding to the previous move.
     */
    private Matrix savedMatrix;

    /**
     * Centred matrices that ACTION_UP snaps to when the zoom leaves the range minScale to
     * maxScale.
     */
    private Matrix minMatrix;

    private Matrix maxMatrix;

    private PointF startPoint;

    private PointF midPoint;

    private float startDistance;

    private float minScale;

    private float maxScale;

    /**
     * Screen-pixel bounds of the crop square, kept in step with the 20dp upward shift used for the
     * image matrices.
     */
    private float cropLeft;

    private float cropRight;

    private float cropTop;

    private float cropBottom;

    /**
     * Size in pixels of the decoded, possibly downsampled bitmap, not of the source file.
     */
    private float imageWidth;

    private float imageHeight;

    private ImageView cropFrameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_shot_image);
        imagePath = getIntent().getStringExtra(IMAGE_PATH_EXTRA);
        bitmap = loadBitmap(imagePath);
        // A missing or undecodable file ends the screen at once, before any view or matrix is set
        // up.
        if (bitmap == null) {
            finish();
            return;
        }
        screenshotImage = (ImageView) findViewById(R.id.screenshot_img);
        cropFrameView = (ImageView) findViewById(R.id.screenshot);
        saveButton = (TextView) findViewById(R.id.screenshot_img_save);
        cancelButton = (TextView) findViewById(R.id.screenshot_img_cancel);
        screenshotImage.setImageBitmap(bitmap);
        screenshotImage.setOnTouchListener(this);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        touchMode = MODE_NONE;
        imageMatrix = new Matrix();
        minMatrix = new Matrix();
        maxMatrix = new Matrix();
        savedMatrix = new Matrix();
        startPoint = new PointF();
        midPoint = new PointF();
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        // Fit scale is the smaller screen-to-image ratio, raised if either side would end up
        // shorter than the frame. For example, on a 1080x1920 screen at density 3 (frame 705px), a
        // 500x375 bitmap gets min(2.16, 5.12) = 2.16, giving 1080x810, which already covers the
        // frame.
        float scaleX = ToastUtils.getScreenWidth(this) / imageWidth;
        float scaleY = ToastUtils.getScreenHeight(this) / imageHeight;
        float scale = Math.min(scaleY, scaleX);
        if ((imageWidth * scale) < (CROP_SIZE * DeviceUtils.getDensity(this))) {
            scale = (CROP_SIZE * DeviceUtils.getDensity(this)) / imageWidth;
        }
        if ((imageHeight * scale) < (CROP_SIZE * DeviceUtils.getDensity(this))) {
            scale = (CROP_SIZE * DeviceUtils.getDensity(this)) / imageHeight;
        }
        float scaleWidth = imageWidth * scale;
        float scaleHeight = imageHeight * scale;
        float translateX = (ToastUtils.getScreenWidth(this) / 2) - (scaleWidth / 2.0f);
        // the crop area is centred 20dp above the screen centre
        float translateY = (ToastUtils.getScreenHeight(this) / 2) - (scaleHeight / 2.0f) - (20 * DeviceUtils.getDensity(this));
        imageMatrix.postScale(scale, scale);
        imageMatrix.postTranslate(translateX, translateY);
        screenshotImage.setImageMatrix(imageMatrix);
        // minScale is the larger ratio, so the shorter image side exactly fills the frame; for the
        // 500x375 example that is max(1.41, 1.88) = 1.88, i.e. 940x705.
        float minScaleX = CROP_SIZE * DeviceUtils.getDensity(this) / imageWidth;
        float minScaleY = CROP_SIZE * DeviceUtils.getDensity(this) / imageHeight;
        minScale = Math.max(minScaleX, minScaleY);
        float minScaleWidth = imageWidth * minScale;
        float minScaleHeight = imageHeight * minScale;
        float minTranslateX = (ToastUtils.getScreenWidth(this) / 2) - (minScaleWidth / 2.0f);
        float minTranslateY = (ToastUtils.getScreenHeight(this) / 2) - (minScaleHeight / 2.0f) - (20 * DeviceUtils.getDensity(this));
        minMatrix.postScale(minScale, minScale);
        minMatrix.postTranslate(minTranslateX, minTranslateY);
        // Zoom is capped at three times the starting scale.
        maxScale = scale * 3;
        float maxScaleWidth = imageWidth * maxScale;
        float maxScaleHeight = imageHeight * maxScale;
        float maxTranslateX = (ToastUtils.getScreenWidth(this) / 2) - (maxScaleWidth / 2.0f);
        float maxTranslateY = (ToastUtils.getScreenHeight(this) / 2) - (maxScaleHeight / 2.0f) - (20 * DeviceUtils.getDensity(this));
        maxMatrix.postScale(maxScale, maxScale);
        maxMatrix.postTranslate(maxTranslateX, maxTranslateY);
        // For the example screen the frame spans x 187.5 to 892.5.
        cropLeft = (ToastUtils.getScreenWidth(this) - CROP_SIZE * DeviceUtils.getDensity(this)) / 2.0f;
        cropRight = (ToastUtils.getScreenWidth(this) + CROP_SIZE * DeviceUtils.getDensity(this)) / 2.0f;
        cropTop = ((ToastUtils.getScreenHeight(this) - CROP_SIZE * DeviceUtils.getDensity(this)) / 2.0f) - (20 * DeviceUtils.getDensity(this));
        cropBottom = ((ToastUtils.getScreenHeight(this) + CROP_SIZE * DeviceUtils.getDensity(this)) / 2.0f) - (20 * DeviceUtils.getDensity(this));
    }

    /**
     * Returns null when the file does not exist, when decoding fails, or when building the File
     * throws, for example on a null path.
     */
    public Bitmap loadBitmap(String imagePath) {

        Bitmap bitmap = null;
        File file;
        try {
            file = new File(imagePath);
            if (file.exists()) {
                bitmap = decodeSampledBitmap(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (bitmap != null) {
            return bitmap;
        }
        return null;
    }

    private Bitmap decodeSampledBitmap(File file) {
        Bitmap bitmap = null;
        FileInputStream fis;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the dimensions; the stream is closed and reopened because the
            // bounds pass has consumed it.
            options.inJustDecodeBounds = true;
            fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();
            float sampleSize = 1;
            float width = options.outWidth;
            float height = options.outHeight;

            float scale = 0.8f;
            boolean bFlag = false;

            // Shrinks the size by 0.8 per step while both sides stay at least 384, accumulating
            // the inverse in sampleSize, then rounds it to a power of two. For 1000x1000 four
            // steps give 409.6 and sampleSize 2.44; floor(log2 2.44) + 1 = 2, so inSampleSize is 4
            // and the decode is 250x250.
            while (width * scale >= MAX_DECODE_SIZE) {
                if (height * scale >= MAX_DECODE_SIZE) {
                    sampleSize = sampleSize / scale;
                    width = width * scale;
                    height = height * scale;
                    bFlag = true;
                } else {
                    break;
                }
            }
            // With no shrink step sampleSize stays 1 and the bitmap decodes at full size.
            if (bFlag) {
                sampleSize = (int) Math.pow(2.0d, (int) (Math.log(sampleSize) / Math.log(2)) + 1);
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = (int) sampleSize;
            fis = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(fis, null, decodeOptions);
            fis.close();
        } catch (FileNotFoundException e) {
            // Every failure, including running out of memory, is reported with this method's file
            // and line taken from a fresh stack trace, and null is returned.
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(stack.getFileName() + ":" + stack.getLineNumber(), e.toString());
        } catch (OutOfMemoryError e) {
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(stack.getFileName() + ":" + stack.getLineNumber(), e.toString());
        } catch (java.lang.Exception e) {
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(stack.getFileName() + ":" + stack.getLineNumber(), e.toString());
        }
        return bitmap;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Frees the bitmap's pixel memory before leaving, as the cancel button does.
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.equals(cancelButton)) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = null;
            finish();
        } else if (view.equals(saveButton)) {
            // The drawing cache holds the view as currently rendered, so the crop reflects the
            // user's pan and zoom rather than the raw bitmap.
            screenshotImage.setDrawingCacheEnabled(true);
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            if (screenshotImage.getDrawingCache().isRecycled()) {
                return;
            }
            Bitmap screenshotBitmap = Bitmap.createBitmap(screenshotImage.getDrawingCache());
            // The frame's position inside its parent is used as the source rectangle within the
            // captured image view.
            int width = cropFrameView.getWidth();
            int height = cropFrameView.getHeight();
            int left = cropFrameView.getLeft();
            int right = cropFrameView.getRight();
            int top = cropFrameView.getTop();
            int bottom = cropFrameView.getBottom();
            Bitmap croppedBitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(croppedBitmap);
            Path path = new Path();
            // Clips to a circle of radius width / 2 centred in the output, so pixels outside it
            // stay transparent in the ARGB_8888 bitmap.
            path.addCircle((right - left) / 2, (bottom - top) / 2.0f,
                    width / 2, Path.Direction.CCW);
            canvas.clipPath(path);
            Rect src = new Rect(left, top, right, bottom);
            Rect dst = new Rect(0, 0, width, height);
            canvas.drawBitmap(screenshotBitmap, src, dst, null);
            String filePath = AppGlobals.getCacheDirPath() + "image/portrait.png";
            // Strips the file name to get the "image" directory, which is created if absent before
            // saving.
            String dirPath = filePath.substring(0, filePath.lastIndexOf("/"));
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            BitmapUtils.saveBitmap(croppedBitmap, filePath);
            croppedBitmap.recycle();
            screenshotBitmap.recycle();
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = null;
            Intent intent = new Intent();
            intent.putExtra("isSave", true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view.equals(screenshotImage)) {
            ImageView imageView = (ImageView) view;
            // Masking the action lets second-finger ACTION_POINTER_DOWN and ACTION_POINTER_UP
            // events reach their cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    savedMatrix.set(imageMatrix);
                    startPoint.set(event.getX(), event.getY());
                    touchMode = MODE_DRAG;
                    break;
                case MotionEvent.ACTION_UP:
                    touchMode = MODE_NONE;
                    float[] values = new float[9];
                    imageMatrix.getValues(values);
                    // Only the x scale is read because every scale applied here is uniform.
                    // Outside the zoom range the image jumps to the centred min or max matrix;
                    // inside it, the image is shifted just enough that its edges cover the crop
                    // square again.
                    if (values[Matrix.MSCALE_X] < minScale) {
                        imageMatrix.set(minMatrix);
                    } else if (values[Matrix.MSCALE_X] > maxScale) {
                        imageMatrix.set(maxMatrix);
                    } else {
                        float tmpX = 0, tmpY = 0;
                        // For example, if the left edge sits at 250 and cropLeft is 187.5, tmpX is
                        // -62.5 and the image moves left to the frame edge.
                        if (values[Matrix.MTRANS_X] > cropLeft) {
                            tmpX = cropLeft - values[Matrix.MTRANS_X];
                        }
                        if (values[Matrix.MTRANS_X] + (imageWidth * values[Matrix.MSCALE_X]) < cropRight) {
                            tmpX = cropRight - (imageWidth * values[Matrix.MSCALE_X]) - values[Matrix.MTRANS_X];
                        }
                        if (values[Matrix.MTRANS_Y] > cropTop) {
                            tmpY = cropTop - values[Matrix.MTRANS_Y];
                        }
                        if (values[Matrix.MTRANS_Y] + (imageHeight * values[Matrix.MSCALE_X]) < cropBottom) {
                            tmpY = cropBottom - (imageHeight * values[Matrix.MSCALE_X]) - values[Matrix.MTRANS_Y];
                        }
                        imageMatrix.postTranslate(tmpX, tmpY);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // After a finger lifts mid-pinch the mode stays none, so the remaining finger
                    // moves nothing until a new gesture starts.
                    touchMode = MODE_NONE;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    startDistance = spacing(event);
                    // A spread under 10 pixels is ignored so the zoom ratio never divides by a
                    // near-zero start distance.
                    if (startDistance > 10f) {
                        savedMatrix.set(imageMatrix);
                        midPoint(midPoint, event);
                        touchMode = MODE_ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMode == MODE_DRAG) {
                        imageMatrix.set(savedMatrix);
                        imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                    } else if (touchMode == MODE_ZOOM) {
                        float nowDistance = spacing(event);
                        if (nowDistance > 10f) {
                            imageMatrix.set(savedMatrix);
                            // The ratio to the starting spread is applied to savedMatrix around
                            // the fixed midpoint; a spread of 300 from a start of 200 gives 1.5
                            // times the scale at gesture start.
                            float scale = nowDistance / startDistance;
                            imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        }
                    }
                    break;
                default:
                    break;
            }
            imageView.setImageMatrix(imageMatrix);
            return true;
        }
        return false;
    }

    /**
     * Euclidean distance between the first two pointers; callers use it only after a second finger
     * has come down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the average of the first two pointer positions into point, reusing the caller's
     * PointF instead of allocating one per gesture.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

}
