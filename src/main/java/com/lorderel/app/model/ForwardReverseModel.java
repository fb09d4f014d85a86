/*
 * Holds the skip-forward and skip-back step lengths in seconds, stores them in the private
 * SharedPreferences file "ForwardReverseModel", and maps them to icon resources. Both values are
 * static, so every instance shares them, and each construction, including the one inside retrieve,
 * overwrites them. Until retrieve or the constructor runs, both are 0, and the small-icon getters
 * then return their 30-second icons.
 */
package com.lorderel.app.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorderel.app.R;
import com.lorderel.app.util.ViewUtil;

public class ForwardReverseModel {

    public static int forward;
    public static int reverse;

    public ForwardReverseModel(int forward, int reverse) {
        ForwardReverseModel.forward = forward;
        ForwardReverseModel.reverse = reverse;
    }

    public static ForwardReverseModel retrieve(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ForwardReverseModel", Context.MODE_PRIVATE);
        // Both steps default to 30 seconds when nothing has been saved yet.
        ForwardReverseModel model = new ForwardReverseModel(
                sp.getInt("forward", 30),
                sp.getInt("reverse", 30));
        return model;
    }

    public void save(Context context) {
        if (context == null) return;

        SharedPreferences sp = context.getSharedPreferences("ForwardReverseModel", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("forward", forward);
        editor.putInt("reverse", reverse);
        // commit writes synchronously, so the values are stored before save returns.
        editor.commit();
    }

    /**
     * Reads the leading number of a label: the text is split on whitespace and the first token is
     * passed to ViewUtil.parseInt, so "15 seconds" is parsed from "15". The default of 10 remains
     * only when splitting yields no tokens. str must not be null.
     */
    public static int extractDuration(String str) {

        int seconds = 10;
        String[] strs = str.split("\\s+");

        if (strs != null && strs.length > 0) {
            seconds = ViewUtil.parseInt(strs[0]);
        }
        return seconds;
    }

    public static int getBackwardImageRes() {
        return R.drawable.fast_forword_previous;
    }


    public static int getBackwardSmallImageRes() {
        // Values other than 10, 15, 30, 45 and 60 fall back to the 30-second icon.
        int res = R.drawable.ic_back_small_30;

        if (reverse == 10) res = R.drawable.ic_back_small_10;
        else if (reverse == 15) res = R.drawable.ic_back_small_15;
        else if (reverse == 30) res = R.drawable.ic_back_small_30;
        else if (reverse == 45) res = R.drawable.ic_back_small_45;
        else if (reverse == 60) res = R.drawable.ic_back_small_60;

        return res;
    }

    public static int getForwardImageRes() {
        return R.drawable.fast_forword_next;
    }

    public static int getForwardSmallImageRes() {
        // Uses the same mapping and fallback for the forward step.
        int res = R.drawable.ic_forward_small_30;

        if (forward == 10) res = R.drawable.ic_forward_small_10;
        else if (forward == 15) res = R.drawable.ic_forward_small_15;
        else if (forward == 30) res = R.drawable.ic_forward_small_30;
        else if (forward == 45) res = R.drawable.ic_forward_small_45;
        else if (forward == 60) res = R.drawable.ic_forward_small_60;

        return res;
    }

    @Override
    public String toString() {
        return "ForwardReverseModel{" +
                "forward=" + forward +
                ", reverse=" + reverse +
                '}';
    }
}
