/*
 * Paints what appears behind a RecyclerView row while it is swiped: a background strip as wide as
 * the swipe, an optional tinted icon and optional text. These go on the left for a rightward swipe
 * (distanceX > 0) and on the right for a leftward one. A Builder creates the decoration with the
 * canvas, view holder, offset and action state of one draw pass, then sets the icon and colour for
 * both sides, and draw() does the painting. A zero colour or a zero icon id means that element is
 * not drawn.
 */
package com.travel.app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Used to set the background and other elements for ItemTouchHelper swipes
 */

public class SwipeActionDecoration {
    /**
     * These describe one draw pass and have no setters, so each pass needs a new instance.
     */
    private Context context;
    private Canvas canvas;
    private RecyclerView.ViewHolder viewHolder;
    private float distanceX;
    private int actionState;

    private String rightText;
    private float rightTextSize = 14f;
    private int rightTextUnit = TypedValue.COMPLEX_UNIT_SP;
    private int rightTextColor = Color.DKGRAY;
    private Typeface rightTypeface = Typeface.SANS_SERIF;

    private String leftText;
    private float leftTextSize = 14f;
    private int leftTextUnit = TypedValue.COMPLEX_UNIT_SP;
    private int leftTextColor = Color.DKGRAY;
    private Typeface leftTypeface = rightTypeface;

    /**
     * Because zero means no background, a fully transparent colour value also skips the strip.
     */
    private int rightBackgroundColor = 0;
    private int leftBackgroundColor = 0;

    private int rightIconRes = 0;
    private int leftIconRes = 0;
    /**
     * Null keeps the icon's own colours; otherwise the tint replaces them through SRC_IN.
     */
    private Integer rightIconTint = null;
    private Integer leftIconTint = null;

    /**
     * This is 16dp converted to pixels in the constructor. It insets icons and text from the row's
     * edges, and an icon shows only once the swipe passes this distance.
     */
    private int padding;

    private SwipeActionDecoration() {
    }

    public SwipeActionDecoration(Context context, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float distanceX, float screenRatio, int actionState, boolean isAnimationCalled) {
        this.context = context;
        this.canvas = canvas;
        this.viewHolder = viewHolder;
        this.distanceX = distanceX;
        this.actionState = actionState;
        // Example: at a density of 2 this gives 32 pixels.
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.getResources().getDisplayMetrics());
    }

    public void draw() {
        try {
            // only draw while an item is being swiped
            if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
                return;
            }
            // Stays 0 unless the left icon is drawn; when it is set, the left text moves past the
            // icon.
            int imageEndPos = 0;
            if (distanceX > 0) {
                if (leftBackgroundColor != 0) {
                    ColorDrawable background = new ColorDrawable(leftBackgroundColor);

                    // The strip grows with the swipe, from the row's left edge to left +
                    // distanceX.
                    background.setBounds(viewHolder.itemView.getLeft(),
                            viewHolder.itemView.getTop(),
                            viewHolder.itemView.getLeft() + (int) distanceX,
                            viewHolder.itemView.getBottom());
                    background.draw(canvas);
                }

                if (leftIconRes != 0) {
                    if (distanceX > padding) {
                        Drawable icon = ContextCompat.getDrawable(context, leftIconRes);
                        int halfIconHeight = icon.getIntrinsicHeight() / 2;
                        // Centres the icon vertically: a row top of 100, a bottom of 228 and a
                        // 48-pixel icon give 100 + (64 - 24) = 140.
                        int top = viewHolder.itemView.getTop() + (((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2 - halfIconHeight));

                        // The icon's x position is the padding value itself, measured from the
                        // canvas origin rather than from the row's left edge.
                        icon.setBounds(padding,
                                top,
                                padding + icon.getIntrinsicWidth(),
                                top + icon.getIntrinsicHeight());

                        if (leftIconTint != null) {
                            icon.setColorFilter(leftIconTint, PorterDuff.Mode.SRC_IN);
                        }
                        icon.draw(canvas);

                        imageEndPos = icon.getIntrinsicHeight();
                    }
                }

                if (leftText != null && leftText.length() > 0) {
                    TextPaint textPaint = new TextPaint();
                    textPaint.setAntiAlias(true);
                    float textSize = TypedValue.applyDimension(leftTextUnit, leftTextSize, context.getResources().getDisplayMetrics());
                    textPaint.setTextSize(textSize);
                    textPaint.setColor(leftTextColor);
                    textPaint.setTypeface(leftTypeface);

                    // The baseline sits half the text size below the row's vertical centre.
                    int baseline = (int) (viewHolder.itemView.getTop() + ((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2) + textPaint.getTextSize() / 2.f);
                    // Example with padding 32 and a 48-pixel icon: the text starts at 32 + 48 + 16
                    // = 96, and with no icon it starts at 32.
                    canvas.drawText(leftText, padding + imageEndPos + ((imageEndPos > 0) ? padding / 2 : 0), baseline, textPaint);
                }
            } else if (distanceX < 0) {
                if (rightBackgroundColor != 0) {
                    ColorDrawable background = new ColorDrawable(rightBackgroundColor);
                    // Mirrors the left side: distanceX is negative here, so the strip runs from
                    // right + distanceX to the row's right edge.
                    background.setBounds(viewHolder.itemView.getRight() + (int) distanceX,
                            viewHolder.itemView.getTop(),
                            viewHolder.itemView.getRight(),
                            viewHolder.itemView.getBottom());
                    background.draw(canvas);
                }

                // Stays at the row's right edge when no icon is drawn; the text placement below
                // uses that equality to choose its gap.
                int imageStartPos = viewHolder.itemView.getRight();
                if (rightIconRes != 0) {
                    // As on the left, the icon shows only once the swipe passes the padding inset.
                    if (distanceX < -padding) {
                        Drawable icon = ContextCompat.getDrawable(context, rightIconRes);
                        int halfIconHeight = icon.getIntrinsicHeight() / 2;
                        int top = viewHolder.itemView.getTop() + (((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2 - halfIconHeight));
                        // Example: a right edge of 1080, padding of 32 and a 48-pixel icon give a
                        // left bound of 1080 - 32 - 48 = 1000, so the icon spans 1000 to 1048.
                        imageStartPos = viewHolder.itemView.getRight() - padding - (halfIconHeight * 2);
                        icon.setBounds(imageStartPos,
                                top,
                                viewHolder.itemView.getRight() - padding,
                                top + icon.getIntrinsicHeight());
                        if (rightIconTint != null) {
                            icon.setColorFilter(rightIconTint, PorterDuff.Mode.SRC_IN);
                        }
                        icon.draw(canvas);
                    }
                }

                if (rightText != null && rightText.length() > 0) {
                    TextPaint textPaint = new TextPaint();
                    textPaint.setAntiAlias(true);
                    float textSize = TypedValue.applyDimension(rightTextUnit, rightTextSize, context.getResources().getDisplayMetrics());
                    textPaint.setTextSize(textSize);
                    textPaint.setColor(rightTextColor);
                    textPaint.setTypeface(rightTypeface);

                    float width = textPaint.measureText(rightText);

                    int baseline = (int) (viewHolder.itemView.getTop() + ((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2) + textPaint.getTextSize() / 2.f);
                    // The text ends just before the icon: a width of 100 gives x = 1000 - 100 - 16
                    // = 884 after an icon, or 1080 - 100 - 32 = 948 without one.
                    canvas.drawText(rightText, imageStartPos - width - ((imageStartPos == viewHolder.itemView.getRight()) ? padding : padding / 2), baseline, textPaint);
                }
            }
        } catch (Exception e) {
            // A failure while painting is only printed, so a frame may be left partly drawn.
            e.printStackTrace();
        }
    }

    /**
     * Sets one icon for both swipe directions.
     */
    public void setIcon(int icon) {
        rightIconRes = icon;
        leftIconRes = icon;
    }

    public void setBackgroundColor(int color) {
        rightBackgroundColor = color;
        leftBackgroundColor = color;
    }

    /**
     * Each call to build returns the same instance the constructor created, so setters called
     * after build still change it.
     */
    public static class Builder {
        private SwipeActionDecoration decoration;

        public Builder(Context context, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float distanceX, float screenRatio, int actionState, boolean isAnimationCalled) {
            decoration = new SwipeActionDecoration(context, canvas, recyclerView, viewHolder, distanceX, screenRatio, actionState, isAnimationCalled);
        }

        public SwipeActionDecoration.Builder setIcon(int res) {
            decoration.setIcon(res);
            return this;
        }

        public SwipeActionDecoration.Builder setBackgroundColor(int color) {
            decoration.setBackgroundColor(color);
            return this;
        }

        public SwipeActionDecoration build() {
            return decoration;
        }
    }
}
