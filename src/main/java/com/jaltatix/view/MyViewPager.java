package com.jaltatix.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

// the main screen's pager of group, map, message and setting pages
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
