/*
 * Static helpers that save a bitmap as PNG, shrink it by a whole-number factor, JPEG-compress it
 * under a size limit, rotate it to match its file's EXIF orientation, and pick a power-of-two
 * decode sample size. rotateBitmapByExif passes the angle from getExifRotation to rotateBitmap,
 * which hands a rotation Matrix to applyMatrix. scaleToMaxSide goes through scaleBitmap. No method
 * here recycles a bitmap.
 */
package com.rentalia.yingyuword.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.rentalia.yingyuword.analytics.AnalyticsHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    /**
     * 将图片以PNG格式保存到指定路径
     *
     * @param bitmap bitmap
     * @param photoPath 保存路径
     * @return 保存成功返回路径, 失败返回空字符串
     */
    public static String saveBitmap(Bitmap bitmap, String photoPath) {
        String path = photoPath;
        File file = new File(path);
        // An existing file is deleted first. If the file is missing, its parent folders are
        // created, and a folder that still can't be opened surfaces below as
        // FileNotFoundException.
        if (file.exists()) {
            file.delete();
        } else if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
            path = "";
        } catch (IOException e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
            path = "";
        }
        return path;
    }


    /**
     * 缩放到画布最大尺寸, 缩放倍数取整数
     *
     * @param tempBmp
     * @param maxSize
     */
    public static Bitmap scaleToMaxSide(Bitmap tempBmp, int maxSize) {
        int bmpW;
        if (tempBmp.getHeight() > tempBmp.getWidth()) bmpW = tempBmp.getHeight();
        else bmpW = tempBmp.getWidth();
        if (bmpW > maxSize) {
            int bmpOreW = tempBmp.getWidth();
            // Ceiling division gives the smallest whole factor that brings the longer side to
            // maxSize or less. For example, 3000x2000 with maxSize 1280 gives (3000+1279)/1280 =
            // 3, so the result is 1000x666.
            int blackSquareScale = (bmpW + maxSize - 1) / maxSize;
            tempBmp = scaleBitmap(tempBmp, bmpOreW / blackSquareScale, tempBmp.getHeight() / blackSquareScale);
        }
        return tempBmp;
    }


    /**
     * ratio and ratioY hold the target width and height in pixels, and each is divided by the
     * source size to get the per-axis scale. Passing false turns off filtering.
     */
    private static Bitmap scaleBitmap(Bitmap origin, double ratio, double ratioY) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) ratio) / width;
        float scaleHeight = ((float) ratioY) / height;
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
        return newBM;
    }

    /**
     * 将Bitmap指定压缩到指定值以下,在输入的最大图片尺寸
     *
     * @param bitmap     目标图片
     * @param maxSizeKB  最大文件大小,单位:k
     * @param scaleFlag  缩放图片开关
     */
    public static byte[] compressToSize(Bitmap bitmap, float maxSizeKB, boolean scaleFlag) {
        if (bitmap == null)
            return null;
        byte[] data = compressJpeg(bitmap);
        // The first quality-100 encoding is returned when it already fits. For example, maxSizeKB
        // 200 allows up to 204800 bytes.
        if (data == null || data.length <= maxSizeKB * 1024) {
            return data;
        }

        int quality = 100;
        int max = bitmap.getHeight() > bitmap.getWidth() ? bitmap.getHeight() : bitmap.getWidth();
        // When the longer side is at least 800 px, compression starts at quality 10 rather than
        // 100.
        if (max >= 800) {
            quality = 10;
        }


        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        // Quality drops by 3 on each pass. From 10 it tries 7, 4 and 1, then reaches -2 and stops
        // without encoding again. From 100 it also ends at 1. So the quality-1 output is returned
        // even if it is still over the limit.
        while (baos.toByteArray().length / 1024F > maxSizeKB) {
            quality -= 3;
            if (quality <= 0)
                break;
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        return baos.toByteArray();
    }


    /**
     * 根据真实文图片文件路径来纠正角度
     * @param file 图片文件
     * @param bitmap
     * @return 纠正角度之后的bitmap
     */
    public static Bitmap rotateBitmapByExif(File file, Bitmap bitmap) {
        int rotate = getExifRotation(file);
        return rotateBitmap(bitmap, rotate);
    }

    /**
     * 旋转Bitmap
     *
     * @param bitmap    原始Bitmap
     * @param rotate    角度
     * @return 旋转后的Bitmap
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float rotate) {
        if (bitmap == null) {
            return bitmap;
        }

        // A zero angle gives back the very bitmap that was passed in, not a copy.
        if (rotate == 0) {
            return bitmap;
        }

        Matrix mtx = new Matrix();
        mtx.postRotate(rotate);
        return applyMatrix(bitmap, mtx);
    }


    /**
     * 矩阵变换
     *
     * @param source 源Bitmap
     * @param m      矩阵
     * @return 变化后的Bitmap
     */
    public static Bitmap applyMatrix(Bitmap source, Matrix m) {
        if (source == null) {
            return source;
        }

        Bitmap rBitmap;
        try {
            rBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
        } catch (OutOfMemoryError error) {
            // After an OutOfMemoryError one garbage collection is requested and the copy is tried
            // once more. A second failure returns null, which callers must handle.
            System.gc();
            try {
                rBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
            } catch (OutOfMemoryError err) {
                return null;
            }
        }
        return rBitmap;
    }


    /**
     * 获取图片旋转角度
     *
     * @return 旋转角度
     */
    public static int getExifRotation(File imageFile) {
        if (imageFile == null || !imageFile.exists()) {
            return 0;
        }
        // 获得图片的旋转角度
        int ori = 0;
        // An unreadable file leaves ori at 0 and a missing tag gives ORIENTATION_NORMAL. Both,
        // like the flip and transpose values, fall through to 0 degrees.
        try {
            ori = new ExifInterface(imageFile.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {
        }

        switch (ori) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * 计算读取位图的缩放比例, 取不超过宽高最小比例的最大2的幂
     *
     * @param sourceWidth
     * @param sourceHeight
     * @param ratioWidth
     * @param ratioHeight
     * @return 缩放比例
     */
    public static int calculateSampleSize(int sourceWidth, int sourceHeight, int ratioWidth, int ratioHeight) {
        // For example, 4000x3000 read for 1000x1000 gives ratios 4.0 and 3.0, so the minimum is
        // 3.0. Doubling stops at 2 because 4 > 3. Any minimum ratio below 2 returns 1.
        double minRatio = Math.min((double) sourceWidth / ratioWidth, (double) sourceHeight / ratioHeight);
        float inSampleSize = 1.0F;
        while (2.0F * inSampleSize <= minRatio) {
            inSampleSize *= 2.0F;
        }
        return (int) inSampleSize;
    }

    private static byte[] compressJpeg(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

}
