// Stand-in for PassCodeView (in.arjsna.passcodeview): digit keypad (0-9, "<" backspace) with dots for up to 6 entered digits.
package in.arjsna.passcodeview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PassCodeView extends LinearLayout {

    /**
     * The code length is fixed at six, and the XML attributes are passed only to LinearLayout.
     * PassCodeView instead reads its digit count and key styling from its own attributes, such as
     * app:digits.
     */
    static final int MAX_DIGITS = 6;

    private final TextView dots;
    private final List<Button> keys = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();
    private TextChangeListener listener;
    private boolean error;

    public PassCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        dots = new TextView(context);
        dots.setGravity(Gravity.CENTER);
        dots.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        dots.setMinLines(1);
        addView(dots, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        String[] labels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "<"};
        LinearLayout row = null;
        for (int i = 0; i < labels.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            final String label = labels[i];
            Button key = new Button(context, null, android.R.attr.borderlessButtonStyle);
            key.setText(label);
            key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            key.setVisibility(label.isEmpty() ? INVISIBLE : VISIBLE);
            key.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKey(label);
                }
            });
            keys.add(key);
            row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void onKey(String label) {
        if (label.equals("<")) {
            if (text.length() == 0) {
                return;
            }
            text.deleteCharAt(text.length() - 1);
        } else if (text.length() < MAX_DIGITS) {
            text.append(label);
        } else {
            return;
        }
        error = false;
        updateDots();
        if (listener != null) {
            listener.onTextChanged(text.toString());
        }
    }

    private void updateDots() {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < (error ? MAX_DIGITS : text.length()); i++) {
            shown.append(i == 0 ? "\u25CF" : " \u25CF");
        }
        dots.setText(shown);
        dots.setTextColor(error ? Color.RED : keys.get(0).getCurrentTextColor());
    }

    /** Shows the error state and clears the entered digits so the code can be typed again. */
    public void setError(boolean error) {
        this.error = error;
        if (error) {
            text.setLength(0);
        }
        updateDots();
    }

    public void reset() {
        text.setLength(0);
        error = false;
        updateDots();
    }

    public void setKeyTextColor(int color) {
        for (Button key : keys) {
            key.setTextColor(color);
        }
        updateDots();
    }

    public void setTypeFace(Typeface typeface) {
        for (Button key : keys) {
            key.setTypeface(typeface);
        }
    }

    public void setOnTextChangeListener(TextChangeListener listener) {
        this.listener = listener;
    }

    public void removeOnTextChangeListener() {
        this.listener = null;
    }

    public interface TextChangeListener {
        void onTextChanged(String text);
    }
}
