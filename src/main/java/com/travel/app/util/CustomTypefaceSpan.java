/*
 * A text span that draws and measures its text in a given Typeface. It fakes any bold or italic
 * that the previous paint style asked for but the new font lacks, and it applies this in both the
 * draw and the measure pass so widths match.
 */
package com.travel.app.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    private static void applyFontStyle(Paint paint, Typeface newFont) {
        Typeface oldFont = paint.getTypeface();
        int oldStyle = oldFont == null ? Typeface.NORMAL : oldFont.getStyle();
        // Example: an old style of BOLD_ITALIC with an ITALIC font gives 3 & ~2 = 1, so only bold
        // is faked.
        int fakeStyle = oldStyle & ~newFont.getStyle();
        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fakeStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(newFont);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyFontStyle(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyFontStyle(paint, typeface);
    }
}
