/*
 * Support-library FragmentTabHost under this package, adding no behavior; XML inflation calls the
 * (Context, AttributeSet) constructor.
 */
package com.oblalin.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 首页底部标签栏，用support库的FragmentTabHost
 */
public class FragmentTabHost extends android.support.v4.app.FragmentTabHost {

    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
