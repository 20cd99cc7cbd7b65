/*
 * Draws a 720x1280 share poster into a new bitmap that shows how many words the user has
 * memorized, on a tinted background with a white card, a footer band, a QR code and an app icon.
 * render turns the count into display text and then calls the draw steps in a fixed order. Each
 * step reads and advances the shared currentY field, so every element is placed below the one
 * before it and the steps cannot be freely reordered. The two paints keep whatever colour, size
 * and typeface the last step set. Resource images are decoded at their own pixel size, and an
 * OutOfMemoryError ends only that step.
 */
package com.rentalia.yingyuword.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.utils.DigitFontCache;

public class ShareAppPosterRenderer {
    private final int canvasWidth = 720;
    private final int canvasHeight = 1280;
    private final String darkBlueHex = "#0a2463";
    private final int titleTextSize = 38;
    private final int margin = 32;
    private final String appName = "记背单词";
    private Context context;
    private Paint cardPaint;  // 卡片背景画笔
    private Paint textPaint; // 默认绘制文字的画笔
    private String countText;
    /**
     * Running vertical position in canvas pixels; each draw step reads it and then moves it down.
     * It is meaningful only during render.
     */
    private int currentY;

    public ShareAppPosterRenderer() {
        cardPaint = new Paint();
        cardPaint.setColor(Color.WHITE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor(darkBlueHex));
        textPaint.setTextSize(titleTextSize);
    }

    public Bitmap render(Context ctx, int count) {
        context = ctx;
        // Clamps the count for display: negative values show as "0" and values above 99999 show as
        // "99999+", so 123456 becomes "99999+".
        if (count < 0) {
            countText = "0";
        } else if (count > 99999) {
            countText = "99999+";
        } else {
            countText = String.valueOf(count);
        }

        Bitmap bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawBackground(canvas);
        drawTitle(canvas);
        drawCountCard(canvas);
        drawFooterBackground(canvas);
        drawQrCode(canvas);
        drawAppIcon(canvas);
        return bitmap;
    }

    /**
     * 标题
     *
     * @param canvas
     */
    private void drawTitle(Canvas canvas) {
        // 标题文字 48+48=96px为标题文字左下角点的y坐标
        float titleWidth = textPaint.measureText(appName); // 获取字符串的像素宽度
        // Centres the title horizontally (x = 360 - width/2) with its baseline at y = 96.
        canvas.drawText(appName, canvasWidth / 2.0f - titleWidth / 2.0f, 48 + 48, textPaint);
        currentY = 48 + 48;
    }

    private void drawBackground(Canvas canvas) {
        cardPaint.setColor(Color.parseColor("#d3f7f4"));
        canvas.drawRect(0, 0, canvasWidth, canvasHeight, cardPaint);
    }

    private void drawCountCard(Canvas canvas) {
        // Card top = 96 + 66 = 162 after the title. With a height of 796, its bottom is at 958.
        int top = currentY + 66;
        cardPaint.setColor(Color.WHITE);
        RectF rectF = new RectF(margin, top, canvasWidth - margin, top + 796);
        canvas.drawRoundRect(rectF, 16, 16, cardPaint);
        // Uses a fixed 346 rather than a value derived from top, which puts the illustration 184px
        // below the card top when the title has set currentY to 96.
        currentY = 346;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // Without scaling, the bitmap keeps its resource pixel size, and destRect is built from
        // those sizes, so the image is drawn unstretched.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap srcBitmap;
        try {
            srcBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_app_bg_1, options);
        } catch (OutOfMemoryError e) {
            // Returning here also skips the count sentence, and currentY is left at 346 for the
            // footer.
            return;
        }
        if (srcBitmap != null) {
            Rect destRect = new Rect();
            int destLeft = 204;
            destRect.set(destLeft, currentY, srcBitmap.getWidth() + destLeft, currentY + srcBitmap.getHeight());
            canvas.drawBitmap(srcBitmap, null, destRect, cardPaint);
            currentY += srcBitmap.getHeight();
        }

        // The sentence baseline sits 152px below the illustration's bottom edge.
        currentY += 32 + 120;
        textPaint.setTextSize(30);

        // 测量画笔绘制的文本的宽度
        int part1TitleWidth = (int) textPaint.measureText("我已经记背了");
        // The count is measured at size 80 with the digit typeface, which are the same settings
        // used to draw it, and the paint is then restored to size 30 and the default typeface for
        // the other parts.
        textPaint.setTextSize(80);
        textPaint.setTypeface(DigitFontCache.getTypeface(context, 3));
        int countCood = (int) textPaint.measureText(countText);
        textPaint.setTextSize(30);
        textPaint.setTypeface(Typeface.DEFAULT);
        int part2TitleWidth = (int) textPaint.measureText("单词，");
        int end1TitleWidth = (int) textPaint.measureText("你来试试！");
        // 画布宽度减去四段文字的宽度再除以2为第一段文字的起始横坐标
        int x = (canvasWidth - part1TitleWidth - countCood - part2TitleWidth - end1TitleWidth) / 2;
        canvas.drawText("我已经记背了", x, currentY, textPaint);
        x += part1TitleWidth;

        textPaint.setTextSize(80);
        textPaint.setTypeface(DigitFontCache.getTypeface(context, 3));
        canvas.drawText(countText, x, currentY, textPaint);
        x += countCood;
        textPaint.setTextSize(30);
        textPaint.setTypeface(Typeface.DEFAULT);

        canvas.drawText("单词，", x, currentY, textPaint);
        x += part2TitleWidth;
        canvas.drawText("你来试试！", x, currentY, textPaint);
    }

    private void drawFooterBackground(Canvas canvas) {
        // The footer band starts 150px below the sentence baseline and fills the canvas to the
        // bottom.
        currentY += 150;
        cardPaint.setColor(Color.parseColor("#b1e0dd"));
        canvas.drawRect(0, currentY, canvasWidth, canvasHeight, cardPaint);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap srcBitmap;
        try {
            srcBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_app_bg_2, options);
        } catch (OutOfMemoryError e) {
            // currentY has already moved past the footer top, so the QR code and icon are still
            // placed correctly if this image fails.
            return;
        }
        if (srcBitmap != null) {
            // 图片下移68px，不影响后续的纵坐标
            int top = currentY + 68;
            Rect destRect = new Rect();
            destRect.set(48, top, srcBitmap.getWidth() + 48, top + srcBitmap.getHeight());
            canvas.drawBitmap(srcBitmap, null, destRect, cardPaint);
        }
    }

    private void drawQrCode(Canvas canvas) {
        // The QR code starts 36px below the footer top.
        currentY += 36;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap srcBitmap;
        try {
            srcBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_qrcode, options);
        } catch (OutOfMemoryError e) {
            return;
        }
        if (srcBitmap != null) {
            // Right-aligns the image with a 24px margin: a 160px-wide QR code gets left = 720 - 24
            // - 160 = 536.
            int destLeft = 720 - 24 - srcBitmap.getWidth();
            Rect destRect = new Rect();
            destRect.set(destLeft, currentY, 720 - 24, currentY + srcBitmap.getHeight());
            canvas.drawBitmap(srcBitmap, null, destRect, cardPaint);
            currentY += srcBitmap.getHeight();
        }
    }

    private void drawAppIcon(Canvas canvas) {
        // The icon sits 12px below the QR code's bottom. If the QR code was not drawn, currentY is
        // still footer top + 36, so the icon lands 48px below the footer top.
        int top = currentY + 12;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap srcBitmap;
        try {
            srcBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_app_icon_2, options);
        } catch (OutOfMemoryError e) {
            return;
        }
        if (srcBitmap != null) {
            int destLeft = 720 - 24 - srcBitmap.getWidth();
            Rect destRect = new Rect();
            destRect.set(destLeft, top, 720 - 24, top + srcBitmap.getHeight());
            canvas.drawBitmap(srcBitmap, null, destRect, cardPaint);
            currentY = top + srcBitmap.getHeight();
        }
    }
}
