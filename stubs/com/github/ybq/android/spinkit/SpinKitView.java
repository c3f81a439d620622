/*
 * Stand-in for the SpinKit library's SpinKitView (com.github.ybq:Android-SpinKit), which no
 * registry reached here serves: a plain indeterminate ProgressBar, so the layout inflates it
 * and a spinner shows.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context, AttributeSet attrs) {
        // Ignores SpinKit style attributes, unlike the library.
        super(context, attrs);
    }
}
