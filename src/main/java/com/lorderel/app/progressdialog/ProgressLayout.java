/*
 * A FrameLayout that reads how many progress spots to show from the Dialog styleable attributes
 * when it is inflated or built in code. Each constructor chains to the three- or four-argument
 * form, and both of those call init, so spotsCount is set before any caller can read it through
 * getSpotsCount.
 */
package com.lorderel.app.progressdialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lorderel.app.R;

public class ProgressLayout extends FrameLayout {
    private static final int DEFAULT_COUNT = 5;

    private int spotsCount;

    public ProgressLayout(Context context) {
        this(context, null);
    }

    public ProgressLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr, 0);
    }

    public ProgressLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Resolves the attribute from the XML attributes first, then from defStyleAttr and
     * defStyleRes, through the current theme.
     */
    private void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.Dialog, defStyleAttr, defStyleRes);

        // The value falls back to 5 spots when the attribute is unset.
        spotsCount = a.getInt(R.styleable.Dialog_DialogSpotCount, DEFAULT_COUNT);
        // The TypedArray must be recycled after the value is copied out, so nothing may read from
        // it after this call.
        a.recycle();
    }

    public int getSpotsCount() {
        return spotsCount;
    }
}
