// Stand-in for the loading-button library (not served by any registry); see README.md.
package br.com.simplepass.loading_button_lib.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the loading-button library's CircularProgressButton, which no registry serves: a
 * plain button with a loading state. While loading it shows the progress instead of its text and
 * takes no clicks.
 */
public class CircularProgressButton extends Button {
    private CharSequence idleText;

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Enters the loading state. */
    public void startAnimation() {
        if (idleText == null) {
            idleText = getText();
        }
        setEnabled(false);
        setText("…");
    }

    /** Shows the progress, in percent, while loading. */
    public void setProgress(int progress) {
        if (idleText != null) {
            setText(progress + "%");
        }
    }

    /** Leaves the loading state and shows the button's text again. */
    public void revertAnimation() {
        if (idleText != null) {
            setText(idleText);
            idleText = null;
        }
        setEnabled(true);
    }
}
