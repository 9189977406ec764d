/*
 * FrameLayout subclass that provides the code and XML constructors and adds no behaviour of its
 * own.
 */
package com.quaralia.ui.widget.cardview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 卡片容器
 */
public class CardViewLayout extends FrameLayout {
    public CardViewLayout(Context context) {
        super(context);
    }

    public CardViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
