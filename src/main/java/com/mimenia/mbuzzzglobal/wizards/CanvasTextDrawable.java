/*
 * Draws a filled circle in a given colour with white text centred on it, sized from the drawable's
 * bounds at each draw. Instances come only from builder(): optionally choose a font with useFont,
 * then call buildRound with the text and circle colour. Alpha applies to both paints.
 */
package com.mimenia.mbuzzzglobal.wizards;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Short text (initials) in white on a filled circle. A colour filter tints the circle only, so the
 * text stays readable.
 */
public class CanvasTextDrawable extends Drawable {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;

    private CanvasTextDrawable(String text, int color, Typeface font) {
        this.text = text;
        circlePaint.setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(font);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The radius is half the shorter side, so the circle always fits. For example, 100 x 80
        // bounds give a radius of 40, and the text size is then also 40 px.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, circlePaint);
        textPaint.setTextSize(radius);
        // Ascent is negative and descent positive, so subtracting half their sum centres the
        // glyphs vertically. For example, ascent -30 and descent 8 put the baseline 11 px below
        // the centre.
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        circlePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the pixels outside the circle stay transparent.
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        /**
         * Typeface.DEFAULT is used unless useFont is called before buildRound.
         */
        private Typeface font = Typeface.DEFAULT;

        public Builder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        public CanvasTextDrawable buildRound(String text, int color) {
            return new CanvasTextDrawable(text, color, font);
        }
    }
}
