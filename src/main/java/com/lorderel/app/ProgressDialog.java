/*
 * A borderless dialog that animates a row of round spots and can show one line of text under them.
 * The constructor builds the views in code and leaves every spot parked just left of the track.
 * onStart creates one repeating, staggered animator per spot and keeps it in animators; onStop
 * cancels and forgets them all. Each time the dialog is shown, it therefore gets a fresh set of
 * animators.
 */
package com.lorderel.app;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorderel.app.progressdialog.HesitateInterpolator;
import com.lorderel.app.progressdialog.ProgressLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's loading dialog: a row of spots that slide across a ProgressLayout, slowing in the
 * middle (HesitateInterpolator), with an optional message below. The spot count comes from the
 * Dialog styleable, 5 by default. Spots move only while the dialog is shown.
 */
public class ProgressDialog extends Dialog {
    /**
     * Length of one pass across the track, in ms; every animator repeats it without end.
     */
    private static final long DURATION = 1500;
    /**
     * Start offset between neighbouring spots: spot i starts i * 150 ms after onStart, so with 5
     * spots the last one starts 600 ms after the first.
     */
    private static final long DELAY = 150;

    private final ProgressLayout progressLayout;
    private final TextView messageTv;
    private final int spotSize;
    /**
     * Filled only by onStart and emptied by onStop, so showing the dialog again does not stack a
     * second set of animators on the same spots.
     */
    private final List<ValueAnimator> animators = new ArrayList<ValueAnimator>();

    public ProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background leaves only the white content box visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels: at density 2 a spot is 16 px and the padding is 32 px.
        spotSize = (int) (8 * density);
        int padding = (int) (16 * density);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.setPadding(padding, padding, padding, padding);

        progressLayout = new ProgressLayout(context);
        // The track is 200 dp wide and exactly one spot high.
        content.addView(progressLayout, new LinearLayout.LayoutParams((int) (200 * density), spotSize));
        // Creates one child per spot. onStart animates every child of progressLayout, so any other
        // child added to it would be animated as well.
        for (int i = 0; i < progressLayout.getSpotsCount(); i++) {
            View spot = new View(context);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(context.getResources().getColor(R.color.colorPrimary));
            spot.setBackground(shape);
            // Spots wait off the left edge until their animation starts.
            spot.setTranslationX(-spotSize);
            progressLayout.addView(spot, new FrameLayout.LayoutParams(spotSize, spotSize));
        }

        messageTv = new TextView(context);
        messageTv.setTextColor(Color.BLACK);
        messageTv.setGravity(Gravity.CENTER);
        messageTv.setPadding(0, padding, 0, 0);
        // Hidden until setMessage receives non-empty text.
        messageTv.setVisibility(View.GONE);
        content.addView(messageTv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(content);
    }

    /**
     * An empty or null message hides the message line.
     */
    public void setMessage(CharSequence message) {
        messageTv.setText(message);
        messageTv.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (int i = 0; i < progressLayout.getChildCount(); i++) {
            final View spot = progressLayout.getChildAt(i);
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(DURATION);
            // Only the first pass of each spot is delayed. The repeats follow back to back, so the
            // spots keep their offsets.
            animator.setStartDelay(i * DELAY);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new HesitateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // From just left of the layout to just past its right edge.
                    float fraction = (Float) animation.getAnimatedValue();
                    // With a 400 px track and 16 px spots, fraction 0 gives -16 (hidden on the
                    // left) and fraction 1 gives 400 (just past the right edge). Width is read on
                    // every frame, so a track that has not been laid out yet (width 0) still works
                    // once it has a size.
                    spot.setTranslationX(fraction * (progressLayout.getWidth() + spotSize) - spotSize);
                }
            });
            animator.start();
            animators.add(animator);
        }
    }

    @Override
    protected void onStop() {
        // Cancelling stops each infinite animator; without it they would keep running and hold the
        // spot views after the dialog is gone.
        for (ValueAnimator animator : animators)
            animator.cancel();
        animators.clear();
        super.onStop();
    }
}
