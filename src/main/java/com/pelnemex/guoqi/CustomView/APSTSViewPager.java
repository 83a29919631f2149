/*
 * A ViewPager whose swiping can be switched off while it runs.
 */
package com.pelnemex.guoqi.CustomView;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 功能：可禁止滑动的ViewPager
 * 描述：设置noFocus后不响应左右滑动，只能通过标签或setCurrentItem切换页面
 */
public class APSTSViewPager extends ViewPager {
    private boolean _mNoFocus = false;

    public APSTSViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoFocus(boolean noFocus) {
        _mNoFocus = noFocus;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While the flag is set, both touch hooks return false without reaching ViewPager, so no
        // drag starts; setCurrentItem still changes pages.
        return !_mNoFocus && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !_mNoFocus && super.onTouchEvent(event);
    }
}
