/*
 * Infers keyboard state from this view's own height changes. It remembers the tallest height seen,
 * and each later size change reports the gap to that height as the keyboard height. The first
 * layout and changes with no listener only update the maximum.
 */
package com.oblalin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 铺满窗口的空View，窗口随软键盘缩放（adjustResize）时通知软键盘的显示、隐藏和高度
 */
public class SoftListenerView extends View {

    public enum SoftState {
        /**
         * SHOW means the view is shorter than its tallest height; HIDE means it is back to that
         * height.
         */
        SHOW, HIDE
    }

    public interface SoftListener {
        /**
         * Called on every size change after the first layout, with softHeight 0 for HIDE.
         */
        void onSoftChange(SoftState softState, int softHeight);
    }

    private SoftListener softListener;
    private int maxHeight = 0;// 见过的最大高度，即无软键盘时的高度

    public SoftListenerView(Context context) {
        super(context);
    }

    public SoftListenerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSoftListener(SoftListener softListener) {
        this.softListener = softListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The maximum is updated before the gap is computed, so a height taller than any seen so
        // far reports HIDE with 0.
        maxHeight = Math.max(maxHeight, h);
        // 第一次布局（oldh为0）不通知，否则会被当作软键盘已隐藏
        if (oldh == 0 || softListener == null) {
            return;
        }
        // For example, with a maximum of 1800 and h 1000, this reports SHOW 800; returning to 1800
        // reports HIDE 0.
        int softHeight = maxHeight - h;
        softListener.onSoftChange(softHeight > 0 ? SoftState.SHOW : SoftState.HIDE, softHeight);
    }
}
