package com.jaltatix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

// an image control that shows its word (its content description) over its image
public class WordImageView extends ImageView {

    private final Paint wordPaint = wordPaint(this);

    public WordImageView(Context context) {
        super(context);
    }

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWord(this, canvas, wordPaint);
    }

    /**
     * Shared with WordImageButton: white, bold, horizontally centred text.
     */
    static Paint wordPaint(View view) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        // 12 sp scaled by scaledDensity, so it follows the user's font size. At scaledDensity 2.0
        // it is 24 px.
        paint.setTextSize(12 * view.getResources().getDisplayMetrics().scaledDensity);
        return paint;
    }

    static void drawWord(View view, Canvas canvas, Paint paint) {
        CharSequence word = view.getContentDescription();
        // A view without a content description shows no word.
        if (word == null) {
            return;
        }
        // Centres the ascent-to-descent box vertically, with ascent negative. With height 100,
        // ascent -11 and descent 3, the baseline is (100 + 11 - 3) / 2 = 54.
        canvas.drawText(word.toString(), view.getWidth() / 2f, (view.getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
