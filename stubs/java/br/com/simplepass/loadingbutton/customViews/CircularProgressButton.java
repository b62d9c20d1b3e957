// Stand-in for LoadingButton's CircularProgressButton (br.com.simplepass:loading-button-android),
// which no registry serves: a button that startAnimation() puts in a busy state (disabled, text
// "…") and revertAnimation() brings back to its own text.
package br.com.simplepass.loadingbutton.customViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class CircularProgressButton extends AppCompatButton {

    // The text to restore while busy; null when idle.
    private CharSequence idleText;

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnimation() {
        idleText = getText();
        setText("…");
        setEnabled(false);
    }

    public void revertAnimation() {
        if (idleText == null) return;
        setText(idleText);
        idleText = null;
        setEnabled(true);
    }
}
