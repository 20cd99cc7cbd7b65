/*
 * Loads digit typefaces from the app's assets on the first request for each font code and keeps
 * them in a static map, so later calls with the same code return the same Typeface object.
 * getTypeface turns the code into an asset path through getFontPath and falls back to
 * Typeface.DEFAULT when loading throws. It caches that fallback too, so a failed font is not tried
 * again until removeTypeface or clearCache drops its entry.
 */
package com.rentalia.yingyuword.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.rentalia.yingyuword.analytics.AnalyticsHelper;

import java.util.HashMap;
import java.util.Map;

public class DigitFontCache {

    private static Map<Integer, Typeface> typefaces = new HashMap<Integer, Typeface>(); //只实例化一次，类变量

    public final static int FONT_BANK = 0x0001;                                         //银行的字体类型
    public final static int FONT_ELECTRONIC = 0x0002;                                   //电子的字体类型
    public final static int FONT_BAUERBODDEE = 0x0003;                                  //bauerboddee的字体类型

    /**
     * 字体文件
     */
    private final static String BANK_FONT_FILE = "bank_digit.ttf";                                              //银行的字体文件名称
    private final static String ELECTRONIC_FONT_FILE = "electronic_digit.ttf";                                  //电子的字体文件名称
    private final static String BAUERBODDEE_FONT_FILE = "bauerboddee_digit.ttf";                                //bauerboddee的字体文件名称

    /**
     * 通过传进来的参数来实例化相应的字体, 加载失败时使用默认字体
     * @param context context
     * @param fontType 字体类型
     * @return return
     */
    public static Typeface getTypeface(final Context context, final int fontType) {
        Typeface typeface;
        if (typefaces.containsKey(fontType)) {
            return typefaces.get(fontType);
        }
        try {
            // For example, FONT_ELECTRONIC (2) loads the asset "font/electronic_digit.ttf".
            typeface = Typeface.createFromAsset(context.getAssets(), getFontPath(fontType));
        } catch (Exception e) {
            typeface = Typeface.DEFAULT;
            StackTraceElement element = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(element.getFileName()+":"+element.getLineNumber(), e.toString());
        }
        // A DEFAULT fallback is stored under the requested code just like a loaded font.
        typefaces.put(fontType, typeface);
        return typeface;
    }


    public static void removeTypeface(final int fontType) {
        if (typefaces.containsKey(fontType)) {
            typefaces.remove(fontType);
        }
    }

    public static void clearCache() {
        typefaces.clear();
    }


    /**
     * 根据Font来寻找字体相对应的文件
     *
     * @param fontType 字体类型
     * @return 字体文件的路径
     */
    private static String getFontPath(int fontType) {
        String fontPath = "font/";
        switch (fontType) {
            case FONT_BANK:
                fontPath += BANK_FONT_FILE;
                break;
            case FONT_ELECTRONIC:
                fontPath += ELECTRONIC_FONT_FILE;
                break;
            case FONT_BAUERBODDEE:
                fontPath += BAUERBODDEE_FONT_FILE;
                break;
            default:
                // For any other code the path stays as the bare "font/" prefix once this call
                // returns.
                DebugUtils.assertUnreachableWithCode(fontType);
        }
        return fontPath;
    }

}
