// Stand-in for ReadMoreOption (com.github.devendroid:ReadMoreOption), which no registry serves:
// text longer than textLength (lines or characters) is cut and ends in a clickable "more" label
// that shows it whole, followed by a "less" label that folds it back.
package com.devs.readmoreoption;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ReadMoreOption {

    public static final int TYPE_LINE = 1;
    public static final int TYPE_CHARACTER = 2;

    private static final String ELLIPSIS = "... ";

    private final Builder options;

    private ReadMoreOption(Builder options) {
        this.options = options;
    }

    public void addReadMoreTo(final TextView textView, final CharSequence text) {
        if (options.textLengthType == TYPE_CHARACTER) {
            if (text.length() <= options.textLength) textView.setText(text);
            else fold(textView, text, options.textLength);
            return;
        }
        textView.setText(text);
        // Lines are known once the text is laid out.
        if (textView.isLaidOut() && !textView.isLayoutRequested()) {
            foldLines(textView, text);
        } else {
            textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    view.removeOnLayoutChangeListener(this);
                    foldLines(textView, text);
                }
            });
        }
    }

    private void foldLines(TextView textView, CharSequence text) {
        if (textView.getLineCount() <= options.textLength) return;
        // The ellipsis and label take the place of the last line's end (of short lines, of all).
        int end = Math.max(0, textView.getLayout().getLineEnd(options.textLength - 1)
                - ELLIPSIS.length() - options.moreLabel.length());
        fold(textView, text, end);
    }

    private void fold(TextView textView, CharSequence text, int end) {
        SpannableStringBuilder folded = new SpannableStringBuilder(text, 0, end).append(ELLIPSIS);
        appendLabel(folded, options.moreLabel, options.moreLabelColor,
                () -> unfold(textView, text, end));
        show(textView, folded);
    }

    private void unfold(TextView textView, CharSequence text, int end) {
        SpannableStringBuilder whole = new SpannableStringBuilder(text).append(" ");
        appendLabel(whole, options.lessLabel, options.lessLabelColor,
                () -> fold(textView, text, end));
        show(textView, whole);
    }

    private void appendLabel(SpannableStringBuilder text, String label, int color, Runnable onClick) {
        int start = text.length();
        text.append(label);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onClick.run();
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setColor(color);
                paint.setUnderlineText(options.labelUnderLine);
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void show(TextView textView, CharSequence text) {
        if (options.expandAnimation && textView.getParent() instanceof ViewGroup) {
            TransitionManager.beginDelayedTransition((ViewGroup) textView.getParent());
        }
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static class Builder {
        private int textLength = 100;
        private int textLengthType = TYPE_CHARACTER;
        private String moreLabel = "read more";
        private String lessLabel = "read less";
        private int moreLabelColor = 0xFF0000FF;
        private int lessLabelColor = 0xFF0000FF;
        private boolean labelUnderLine;
        private boolean expandAnimation;

        // The labels and colours above are the defaults; nothing is read from the context.
        public Builder(Context context) {
        }

        public Builder textLength(int length, int textLengthType) {
            this.textLength = length;
            this.textLengthType = textLengthType;
            return this;
        }

        public Builder moreLabel(String moreLabel) {
            this.moreLabel = moreLabel;
            return this;
        }

        public Builder lessLabel(String lessLabel) {
            this.lessLabel = lessLabel;
            return this;
        }

        public Builder moreLabelColor(int moreLabelColor) {
            this.moreLabelColor = moreLabelColor;
            return this;
        }

        public Builder lessLabelColor(int lessLabelColor) {
            this.lessLabelColor = lessLabelColor;
            return this;
        }

        public Builder labelUnderLine(boolean labelUnderLine) {
            this.labelUnderLine = labelUnderLine;
            return this;
        }

        public Builder expandAnimation(boolean expandAnimation) {
            this.expandAnimation = expandAnimation;
            return this;
        }

        public ReadMoreOption build() {
            return new ReadMoreOption(this);
        }
    }
}
