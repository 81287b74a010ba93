/*
 * Draws a four-string chord diagram on an Android canvas in one of two fixed-pixel layouts, chosen
 * at construction. onDraw paints the fret grid first. If chord data is present it then draws
 * finger dots, open or muted string markers, a barre bar and a position label from the ChordShapeB
 * data; otherwise it draws a large red X. Every drawing method uses the inherited paint object and
 * changes its color, style and text size in place. drawFretGrid sets only the color, so its line
 * stroke width is whatever the paint last held. Any exception raised while drawing is logged and
 * not rethrown out of onDraw.
 */
package chord.theory;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.apache.log4j.Logger;

import music.StringState;

import app.core.CifraUtils;

import shape.ChordSequence;

public class FourStringChordView extends ChordView {
    private final Logger logger = Logger.getLogger(FourStringChordView.class);
    /**
     * The chord to draw. It is null when the constructor receives null, and onDraw then shows the
     * red X instead of fingers.
     */
    private ChordShapeB chordData;
    private boolean small;

    /**
     * The chord is cast to ChordShapeB, so any other ChordSequence type throws ClassCastException
     * here. small selects the compact layout with a 135x200 target size; otherwise the target is
     * 265x370. Both sizes are stored in the inherited desired size fields.
     */
    public FourStringChordView(Context context, ChordSequence chord, boolean small) {
        super(context, null);
        this.chordData = (ChordShapeB) chord;

        this.small = small;

        if (small) {
            this.desiredWidth = 135;
            this.desiredHeight = 200;
        } else {
            this.desiredWidth = 265;
            this.desiredHeight = 370;
        }
    }

    /**
     * Drawn over the grid when there is no chord data: a red X at text size 200 with its origin at
     * (70, 240), the same position in both layouts.
     */
    public void drawMutedMarker(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        paint.setTextSize(200);
        canvas.drawText("X", 70, 240, paint);
    }

    public void drawFretGrid(Canvas canvas) {
        int fretBaseColor = Color.rgb(70, 30, 0);
        paint.setColor(fretBaseColor);

        // horizontal lines
        for (int i = 0; i < 6; i++) {
            // The top line gets two extra rows, at y = 18 and 19, and spans slightly wider (69 to
            // 196), so it is 5 px thick.
            if (i == 0) {
                canvas.drawLine(69, 19 + i * 60, 196, 19 + i * 60, paint); //if is first line is thicker
                canvas.drawLine(69, 18 + i * 60, 196, 18 + i * 60, paint);
            }
            canvas.drawLine(70, 20 + i * 60, 193, 20 + i * 60, paint);
            canvas.drawLine(70, 21 + i * 60, 193, 21 + i * 60, paint);
            canvas.drawLine(70, 22 + i * 60, 193, 22 + i * 60, paint);
        }

        // vertical lines
        for (int i = 0; i < 4; i++) {
            // Vertical lines end at 323 so they reach the bottom of the last fret line, which
            // covers y 320 to 322.
            canvas.drawLine(70 + i * 41, 20, 70 + i * 41, 323, paint);
            canvas.drawLine(71 + i * 41, 20, 71 + i * 41, 323, paint);
            canvas.drawLine(72 + i * 41, 20, 72 + i * 41, 323, paint);

        }
    }

    public void drawCompactFretGrid(Canvas canvas) {
        int fretBaseColor = Color.rgb(70, 30, 0);
        paint.setColor(fretBaseColor);

        // horizontal lines
        for (int i = 0; i < 6; i++) {
            if (i == 0) {
                canvas.drawLine(34, 9 + i * 30, 98, 9 + i * 30, paint); //if is first line is thicker
                canvas.drawLine(34, 8 + i * 30, 98, 8 + i * 30, paint);
            }
            canvas.drawLine(35, 10 + i * 30, 96, 10 + i * 30, paint);
            canvas.drawLine(35, 11 + i * 30, 96, 11 + i * 30, paint);
            canvas.drawLine(35, 12 + i * 30, 96, 12 + i * 30, paint);
        }

        // vertical lines
        for (int i = 0; i < 4; i++) {

            canvas.drawLine(35 + i * 20, 10, 35 + i * 20, 163, paint);
            canvas.drawLine(36 + i * 20, 10, 36 + i * 20, 163, paint);
            canvas.drawLine(37 + i * 20, 10, 37 + i * 20, 163, paint);
        }
    }

    /**
     * Goes through the four strings one at a time. For each it draws a numbered dot on the fretted
     * position and a marker below the grid. After the loop it draws the barre bar and the position
     * label.
     */
    public void drawFingers(Canvas canvas) {
        int fretBaseColor = Color.rgb(70, 30, 0);
        int fingerNumberColor = Color.rgb(224, 190, 144);

        paint.setColor(fretBaseColor);
        paint.setStrokeWidth(2);
        paint.setTextSize(30);

        Integer fret = 0;
        Integer string = 0;
        StringState state = StringState.tocar;

        // Loop index i maps to a drawing column: i = 0 is column 3 (rightmost) and i = 3 is column
        // 0. Each case reads one fret getter and one state getter from chordData, exactly as
        // written. The column's x is 70 + string * 40.
        for (int i = 0; i < 4; i++) {

            switch (i) {
                case 0:
                    string = 3;
                    fret = chordData.getString2Fret();
                    state = chordData.getString2State();
                    break;
                case 1:
                    string = 2;
                    fret = chordData.getString3Fret();
                    state = chordData.getString4State();
                    break;
                case 2:
                    string = 1;
                    fret = chordData.getString1Fret();
                    state = chordData.getString3State();
                    break;
                case 3:
                    string = 0;
                    fret = chordData.getString4Fret();
                    state = chordData.getString1State();
                    break;
            }

            // A null or zero fret draws no dot. The dot centre sits halfway down the fret cell:
            // fret 1 gives y = 20 + 60 - 30 = 50, between the lines at 20 and 80, and string 2
            // gives x = 150.
            if (fret != null && fret > 0) {
                paint.setStyle(Paint.Style.FILL);
                //, y = 0 is on top
                canvas.drawCircle(70 + string * 40, 20 + fret * 60 - 30, 15, paint);
                // The number is drawn in the light color, offset 8 px left and 10 px down so it
                // sits inside the 15 px dot. The color is then reset to brown so later shapes are
                // not drawn in the light color.
                paint.setColor(fingerNumberColor);
                canvas.drawText(CifraUtils.countUkuleleFrets(string, chordData).toString(), 70 + string * 40 - 8, 20 + fret * 60 - 30 + 10, paint);
                paint.setColor(fretBaseColor);
            }

            // Markers sit in one row at y = 350, below the last grid line at 320. tocar draws a
            // hollow circle, nao_tocar draws an x, and baixo draws a filled circle. Any other
            // state draws nothing.
            if (state == StringState.tocar) {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(70 + string * 40, 350, 8, paint);
            } else if (state == StringState.nao_tocar) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText("x", 70 + string * 40 - 5, 360, paint);
            } else if (state == StringState.baixo) {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawCircle(70 + string * 40, 350, 8, paint);
            }
        }

        // The barre is a 10 px tall bar from x 60 to 205, centred on that fret's dot row; barre 2
        // gives y 105 to 115.
        if (chordData.getBarre() > 0) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(60, 20 + chordData.getBarre() * 60 - 30 - 5, 205, 20 + chordData.getBarre() * 60 - 30 + 5, paint);
        }

        // The label is the number followed by ª, drawn at the left edge at y = 60, beside the
        // first fret cell.
        if (chordData.getPosition() > 0) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(chordData.getPosition() + "ª", 0, 60, paint);
        }
    }

    /**
     * Same steps as drawFingers at half scale: x = 35 + string * 20, fret rows 30 px apart, 7 px
     * dots, and markers at y = 175. No finger numbers are drawn.
     */
    public void drawCompactFingers(Canvas canvas) {
        int fretBaseColor = Color.rgb(70, 30, 0);
        int fingerNumberColor = Color.rgb(224, 190, 144);

        paint.setColor(fretBaseColor);
        paint.setStrokeWidth(2);
        paint.setTextSize(30);

        Integer fret = 0;
        Integer string = 0;
        StringState state = StringState.tocar;

        for (int i = 0; i < 4; i++) {

            switch (i) {
                case 0:
                    string = 3;
                    fret = chordData.getString2Fret();
                    state = chordData.getString2State();
                    break;
                case 1:
                    string = 2;
                    fret = chordData.getString3Fret();
                    state = chordData.getString4State();
                    break;
                case 2:
                    string = 1;
                    fret = chordData.getString1Fret();
                    state = chordData.getString3State();
                    break;
                case 3:
                    string = 0;
                    fret = chordData.getString4Fret();
                    state = chordData.getString1State();
                    break;
            }

            if (fret != null && fret > 0) {
                paint.setStyle(Paint.Style.FILL);
                //, y = 0 is on top
                canvas.drawCircle(35 + string * 20, 10 + fret * 30 - 15, 7, paint);
                paint.setColor(fingerNumberColor);

                paint.setColor(fretBaseColor);
            }

            if (state == StringState.tocar) {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(35 + string * 20, 175, 4, paint);
            } else if (state == StringState.nao_tocar) {
                paint.setStyle(Paint.Style.FILL);
                // Text size 20 stays on the shared paint for the rest of this call, including the
                // position label.
                paint.setTextSize(20);
                canvas.drawText("x", 35 + string * 20 - 5, 180, paint);
            } else if (state == StringState.baixo) {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawCircle(35 + string * 20, 175, 4, paint);
            }
        }

        if (chordData.getBarre() > 0) {
            paint.setStyle(Paint.Style.FILL);
            // Compact barre bar: barre 2 gives a centre of 10 + 60 - 15 = 55, so the bar covers y
            // 50 to 60 and spans x 30 to 102.
            canvas.drawRect(30, 10 + chordData.getBarre() * 30 - 15 - 5, 102, 10 + chordData.getBarre() * 30 - 15 + 5, paint);
        }

        if (chordData.getPosition() > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(20);
            canvas.drawText(chordData.getPosition() + "ª", 0, 30, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            if (small) {
                drawCompactFretGrid(canvas);
                if (chordData != null) {
                    drawCompactFingers(canvas);
                } else {
                    drawMutedMarker(canvas);
                }
            } else {
                drawFretGrid(canvas);
                if (chordData != null) {
                    drawFingers(canvas);
                } else {
                    drawMutedMarker(canvas);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
