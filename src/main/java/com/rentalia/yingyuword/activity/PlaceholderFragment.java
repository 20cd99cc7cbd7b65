/*
 * Returns layout id 0, so the base class inflates nothing, binds nothing and never calls
 * initViews.
 */
package com.rentalia.yingyuword.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

public class PlaceholderFragment extends BaseBindingFragment {
    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void initViews(@Nullable Bundle savedInstanceState) {

    }
}
