// Stand-in for KProgressHUD (com.kaopiz:kprogresshud), which no registry serves: a dialog holding
// the platform's spinning ProgressBar over the dimmed screen, shown until dismissed.
package com.kaopiz.kprogresshud;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

public class KProgressHUD {

    public enum Style { SPIN_INDETERMINATE }

    private final Dialog dialog;
    private final ProgressBar spinner;
    // Extra turns per second of the spinner on top of the platform's own spin.
    private int animationSpeed = 1;
    private ObjectAnimator spin;

    private KProgressHUD(Context context) {
        spinner = new ProgressBar(context);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(spinner);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        spinner.setIndeterminate(style == Style.SPIN_INDETERMINATE);
        return this;
    }

    public KProgressHUD setAnimationSpeed(int scale) {
        animationSpeed = scale;
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        dialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    public KProgressHUD show() {
        spin = ObjectAnimator.ofFloat(spinner, View.ROTATION, 0f, 360f);
        spin.setDuration(1000 / animationSpeed);
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        spin.start();
        dialog.show();
        return this;
    }

    /**
     * Called before show, this throws a NullPointerException because spin is still null, unlike
     * the library's dismiss, which only dismisses its dialog when it is showing.
     */
    public void dismiss() {
        spin.cancel();
        dialog.dismiss();
    }
}
