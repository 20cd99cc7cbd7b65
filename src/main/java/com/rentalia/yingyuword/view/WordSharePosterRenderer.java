/*
 * Draws a 720x1280 challenge poster for one word. From top to bottom it has the app title, a line
 * daring the reader to spell the word, a white card with the Chinese meaning and five empty
 * spelling boxes, a line counting stuck classmates, and then a detail background image, QR code
 * and app icon. render stores its inputs in fields and runs the draw steps in a fixed order. Each
 * step advances the shared currentY field and leaves colour, size, stroke style and bold settings
 * on the two shared paints, so reordering the steps moves content and also changes how it is
 * painted.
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

import com.rentalia.yingyuword.R;

public class WordSharePosterRenderer {
    private final int canvasWidth = 720;
    private final int canvasHeight = 1280;
    private final String darkBlueHex = "#0a2463";
    private final int titleTextSize = 38;
    private final int margin = 32;
    private final String appName = "记背单词";
    private Context context;
    private Paint cardPaint;  // 卡片背景画笔
    private Paint textPaint; // 默认绘制文字的画笔
    private String word;
    private String meaning;
    /**
     * Printed exactly as given, with no clamping.
     */
    private int friendCount;
    private int currentY;

    public WordSharePosterRenderer() {
        cardPaint = new Paint();
        cardPaint.setColor(Color.WHITE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor(darkBlueHex));
        textPaint.setTextSize(titleTextSize);
    }

    public Bitmap render(Context ctx, String word, String meaning, int friendCount) {
        context = ctx;
        this.word = word;
        this.meaning = meaning;
        this.friendCount = friendCount;
        Bitmap bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawBackground(canvas);
        drawTitle(canvas);
        drawFriendChallenge(canvas);
        drawMeaningCard(canvas);
        drawFriendCount(canvas);
        drawDetailBackground(canvas);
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
        // Resets the size and colour because an earlier render leaves textPaint at size 28 in
        // grey.
        textPaint.setTextSize(titleTextSize);
        textPaint.setColor(Color.parseColor(darkBlueHex));
        // 标题文字 30+36=66px为标题文字左下角点的y坐标
       float titleWidth = textPaint.measureText(appName); // 获取字符串的像素宽度
        canvas.drawText(appName, canvasWidth / 2.0f - titleWidth / 2.0f, 30 + 36, textPaint);
        // currentY becomes 96, which is 30px below the title baseline at 66, not the baseline
        // itself.
        currentY = 30 + 66;
    }

    private void drawBackground(Canvas canvas) {
        cardPaint.setStyle(Paint.Style.FILL);
        cardPaint.setColor(Color.parseColor("#d3f7f4"));
        canvas.drawRect(0, 0, canvasWidth, canvasHeight, cardPaint);
    }

    private void drawFriendChallenge(Canvas canvas) {
        // 你的朋友
        textPaint.setTextSize(30);
        // The baseline becomes 96 + 48 + 40 = 184, and the three parts are drawn left to right
        // from the 32px margin.
        int top = currentY + 48;
        currentY = top + 40;
        float length = textPaint.measureText("你的朋友");
        float x = margin;
        canvas.drawText("你的朋友", x, currentY, textPaint);
        x += length;

        textPaint.setTextSize(38);
        textPaint.setColor(Color.parseColor("#00a89d"));
        // The word is drawn in teal at size 38 right after the prefix. Nothing wraps, so a long
        // word can push the rest of the line past 720.
        canvas.drawText(word, x, currentY, textPaint);
        x += textPaint.measureText(word);

        textPaint.setColor(Color.parseColor(darkBlueHex));
        textPaint.setTextSize(30);
        canvas.drawText("向你发起这个单词，你来拼吗？", x, currentY, textPaint);

    }

    private void drawMeaningCard(Canvas canvas) {
        // Card top = 184 + 44 = 228. With a height of 562, its bottom is at 790.
        int top = currentY + 20 + 24;

        cardPaint.setColor(Color.WHITE);
        RectF rectF = new RectF(margin, top, canvasWidth - margin, top + 562);
        canvas.drawRoundRect(rectF, 16, 16, cardPaint);
        top += 20;

        // 汉语
        currentY = top + 40;
        // The label uses the paint as drawFriendChallenge left it, size 30 and dark blue, and its
        // baseline is at 228 + 20 + 40 = 288.
        canvas.drawText("汉语", 64, currentY, textPaint);
        // 汉语翻译
        currentY += 84 + 64;
        textPaint.setTextSize(58);
        textPaint.setFakeBoldText(true);
        int cood = (int) textPaint.measureText(meaning);
        // Centres the meaning using its width measured at size 58 with bold on, which are the same
        // settings used to draw it.
        cood = canvasWidth / 2 - cood / 2;
        canvas.drawText(meaning, cood, currentY, textPaint);
        // 拼读提示
        textPaint.setTextSize(28);
        textPaint.setColor(Color.parseColor("#999999"));
        textPaint.setFakeBoldText(false);
        String text = "英语怎么拼读？";
        // The prompt's baseline is at 480, and the divider below it is at 520.
        currentY += 4 + 40;
        cood = (int) textPaint.measureText(text);
        cood = canvasWidth / 2 - cood / 2;
        canvas.drawText(text, cood, currentY, textPaint);

        currentY += 40;
        cardPaint.setColor(Color.parseColor("#e1e1e1"));
        int pWidth = 1;
        cardPaint.setStrokeWidth(pWidth);
        canvas.drawLine(64, currentY, 656, currentY, cardPaint);

        // 英文拼读
        textPaint.setTextSize(30);
        textPaint.setColor(Color.parseColor(darkBlueHex));
        // The "英文拼读" baseline is at 582, and the boxes below it start at 650.
        currentY += 22 + 40;
        canvas.drawText("英文拼读", 64, currentY, textPaint);

        currentY += 32 + 36;

        // cardPaint stays in STROKE style after this step. drawBackground sets FILL again at the
        // start of the next render.
        cardPaint.setStyle(Paint.Style.STROKE);
        cardPaint.setColor(Color.parseColor("#adafb8"));
        int x = 88;
        RectF rectf;
        // Draws five 96px boxes with 16px gaps starting at x = 88, so they span 88 to 632 (5*96 +
        // 4*16 = 544px wide).
        for (int i = 0; i < 5; i++) {
            rectf = new RectF();
            rectf.set(x, currentY, x + 96, currentY + 96);
            x += 96;
            canvas.drawRect(rectf, cardPaint);
            x += 16;
        }
        // In the traced case, currentY becomes 650 + 160 = 810.
        currentY += 96 + 64;
    }

    /**
     * 画朋友数量
     *
     * @param canvas
     */
    private void drawFriendCount(Canvas canvas) {
        // The baseline for the friend count is at 810 + 72 = 882.
        currentY += (32 + 40);
        String text = "已有" + friendCount + "位同学被此题难住了";
        textPaint.setTextSize(28);
        textPaint.setColor(Color.parseColor("#999999"));
        int cood = (int) textPaint.measureText(text);
        canvas.drawText(text, canvasWidth / 2 - cood / 2, currentY, textPaint);
    }

    private void drawDetailBackground(Canvas canvas) {
        // The background top is 66px below the friend-count baseline, which is 948 in the traced
        // case.
        int top = currentY + 66;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap srcBitmap;
        try {
            srcBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_word_detail_bg_1, options);
        } catch (OutOfMemoryError e) {
            return;
        }
        if (srcBitmap != null) {
            Rect destRect = new Rect();
            // The image is stretched or squeezed to the full 720px width but keeps its own height.
            destRect.set(0, top, 720, top + srcBitmap.getHeight());
            canvas.drawBitmap(srcBitmap, null, destRect, cardPaint);
        }
        // currentY moves to the background top even if decoding returned null. After an
        // OutOfMemoryError it stays at the friend-count baseline.
        currentY = top;
    }

    private void drawQrCode(Canvas canvas) {
        // The QR code starts 124px below the background top (1072 in the traced case) and is
        // right-aligned with a 24px margin.
        int top = currentY + 124;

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
            int destLeft = 720 - 24 - srcBitmap.getWidth();
            Rect destRect = new Rect();
            destRect.set(destLeft, top, 720 - 24, top + srcBitmap.getHeight());
            canvas.drawBitmap(srcBitmap, null, destRect, cardPaint);
            currentY = top + srcBitmap.getHeight();
        }
    }

    private void drawAppIcon(Canvas canvas) {
        // The icon sits 12px below the QR code. If the QR code was not drawn, it sits 136px below
        // the background top.
        int top = currentY + 12;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap srcBitmap;
        try {
            srcBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_word_detail_icon_1, options);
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
