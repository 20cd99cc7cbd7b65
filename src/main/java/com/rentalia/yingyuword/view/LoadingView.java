/*
 * Compound view that inflates a loading layout into itself. When built from XML, it also applies
 * styled attributes to the inner container's padding and to the message text.
 */
package com.rentalia.yingyuword.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentalia.yingyuword.R;

/**
 * 加载视图
 */

public class LoadingView extends RelativeLayout {

    private Context context;
    private TextView messageView;
    private RelativeLayout loadingContainer;

    public LoadingView(Context context) {
        super(context);
        // The context is stored first because initViews uses it to get the inflater.
        this.context = context;
        initViews();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // initViews must run before the attribute reads below, since those reads write to
        // loadingContainer and messageView, which initViews looks up.
        initViews();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoadingView, 0, 0);
        int topPadding = typedArray.getDimensionPixelSize(2, 0);
        int bottomPadding = typedArray.getDimensionPixelSize(0, 0);
        String message = typedArray.getString(1);

        loadingContainer.setPadding(0, topPadding, 0, bottomPadding);
        // An empty or missing message keeps the text from the inflated layout; both paddings
        // default to 0 when the attributes are absent.
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }

        typedArray.recycle();
    }

    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.loading_view, this);
        loadingContainer = (RelativeLayout) findViewById(R.id.loading_view);
        messageView = (TextView) findViewById(R.id.requesting_text);
    }
}
