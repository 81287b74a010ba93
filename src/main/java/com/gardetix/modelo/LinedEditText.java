package com.gardetix.modelo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Campo de texto que desenha uma linha sob cada linha de texto,
 * dando a ideia de que são separados em linhas.
 */
public class LinedEditText extends AppCompatEditText {
    /**
     * The rect and paint are kept as fields so onDraw does not allocate on every frame.
     */
    private Rect lineRect;
    private Paint linePaint;

    // we need this constructor for LayoutInflater
    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        lineRect = new Rect();
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        // ARGB with a low alpha value, so the lines are faint.
        linePaint.setColor(0x22733200);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        int count = getLineCount();
        Rect r = lineRect;
        Paint paint = linePaint;

        for (int i = 0; i < count; i++) {
            // Each line is drawn one pixel below its text baseline.
            int baseline = getLineBounds(i, r);
            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
        }
        // Called after the lines are drawn, so the text is painted over them.
        super.onDraw(canvas);

    }
}
