package com.jaltatix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

// an image button that shows its word (its content description) over its image
public class WordImageButton extends ImageButton {

    /**
     * Field initializers run after the super constructor, so getResources() is available here.
     */
    private final Paint wordPaint = WordImageView.wordPaint(this);

    public WordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The word is drawn after the image so it sits on top.
        WordImageView.drawWord(this, canvas, wordPaint);
    }
}
