/*
 * A thin subclass of the library's circular image view that passes both constructors straight
 * through, so layouts can name it from this package.
 */
package com.rentalia.yingyuword.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 圆形头像
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
