/*
 * Draws a six-string chord diagram on an Android canvas in compact or full fixed-pixel layouts,
 * using ChordShapeFull data. onDraw paints a six-string grid. If chord data is present it then
 * draws finger dots, string markers, a horizontal bar and a label; otherwise it draws a large red
 * X. The constructor that takes a ChordSheet leaves chordData null and small false, so that view
 * always shows the full grid with the red X. The drawing methods share the inherited paint and
 * each sets only what it needs. As a result, drawFretGrid's stroke width is whatever the paint
 * last held.
 */
package chord.theory;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.apache.log4j.Logger;

import music.StringState;

import app.core.CifraUtils;

import shape.ChordSequence;

public class SixStringChordView extends ChordView {
    private final Logger logger = Logger.getLogger(SixStringChordView.class);
    /**
     * Stays null when the view is built from a ChordSheet or with a null chord; onDraw then draws
     * the red X.
     */
    private ChordShapeFull chordData;
    private boolean small;

    /**
     * Passes source to the superclass and fixes the size at 340x370. It then measures the view
     * immediately with two UNSPECIFIED specs of size 0, so no parent constraint applies.
     */
    public SixStringChordView(Context context, ChordSheet source) {
        super(context, source);
        this.desiredWidth = 340;
        this.desiredHeight = 370;
        this.small = false;
        measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    /**
     * The chord is cast to ChordShapeFull, so any other ChordSequence type throws
     * ClassCastException. small selects the 170x200 compact size; otherwise the size is 340x370.
     */
    public SixStringChordView(Context context, ChordSequence chord, boolean small) {
        super(context, null);
        this.chordData = (ChordShapeFull) chord;

        this.small = small;

        if (small) {
            this.desiredWidth = 170;
            this.desiredHeight = 200;
        } else {
            this.desiredWidth = 340;
            this.desiredHeight = 370;
        }
    }

    /**
     * A red X at text size 200 with its origin at (110, 240). This is further right than in the
     * four-string view, for the wider grid.
     */
    public void drawMutedMarker(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        paint.setTextSize(200);
        canvas.drawText("X", 110, 240, paint);
    }

    public void drawFretGrid(Canvas canvas) {
        int fretBaseColor = Color.rgb(70, 30, 0);
        paint.setColor(fretBaseColor);

        // horizontal lines
        for (int i = 0; i < 6; i++) {
            if (i == 0) {
                // The top line gets two extra rows and is slightly wider (69 to 278), giving a 5
                // px thick first line.
                canvas.drawLine(69, 19 + i * 60, 278, 19 + i * 60, paint); //if is first line is thicker
                canvas.drawLine(69, 18 + i * 60, 278, 18 + i * 60, paint);
            }
            canvas.drawLine(70, 20 + i * 60, 275, 20 + i * 60, paint);
            canvas.drawLine(70, 21 + i * 60, 275, 21 + i * 60, paint);
            canvas.drawLine(70, 22 + i * 60, 275, 22 + i * 60, paint);
        }

        // vertical lines
        for (int i = 0; i < 6; i++) {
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
                canvas.drawLine(33, 9 + i * 30, 137, 9 + i * 30, paint); //if is first line is thicker
                canvas.drawLine(33, 8 + i * 30, 137, 8 + i * 30, paint);
            }
            canvas.drawLine(34, 10 + i * 30, 135, 10 + i * 30, paint);
            canvas.drawLine(34, 11 + i * 30, 135, 11 + i * 30, paint);
            canvas.drawLine(34, 12 + i * 30, 135, 12 + i * 30, paint);
        }

        // vertical lines
        for (int i = 0; i < 6; i++) {
            canvas.drawLine(34 + i * 20, 10, 34 + i * 20, 163, paint);
            canvas.drawLine(35 + i * 20, 10, 35 + i * 20, 163, paint);
            canvas.drawLine(36 + i * 20, 10, 36 + i * 20, 163, paint);
        }
    }

    /**
     * For each of the six strings, draws a numbered dot nudged sideways by fret, plus a marker
     * under the grid. After the loop it draws a horizontal bar and a label.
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

        // adj keeps its value between iterations but is recomputed before each dot is drawn, so no
        // stale value is used.
        Integer adj = 0;

        // i = 0 maps to string 5 (rightmost, x = 270) and reads the String1 getters. i = 5 maps to
        // string 0 (x = 70) and reads the String6 getters.
        for (int i = 0; i < 6; i++) {

            switch (i) {
                case 0:
                    string = 5;
                    fret = chordData.getString1Fret();
                    state = chordData.getString1State();
                    break;
                case 1:
                    string = 4;
                    fret = chordData.getString2Fret();
                    state = chordData.getString2State();
                    break;
                case 2:
                    string = 3;
                    fret = chordData.getString3Fret();
                    state = chordData.getString3State();
                    break;
                case 3:
                    string = 2;
                    fret = chordData.getString4Fret();
                    state = chordData.getString4State();
                    break;
                case 4:
                    string = 1;
                    fret = chordData.getString5Fret();
                    state = chordData.getString5State();
                    break;
                case 5:
                    string = 0;
                    fret = chordData.getString6Fret();
                    state = chordData.getString6State();
                    break;
            }

            // The dot is shifted right by 5 px on fret 1, 3 px on frets 2 to 4, 1 px on fret 5,
            // and not at all from fret 6 on. For example, string 2 on fret 3 gives x = 70 + 80 + 3
            // = 153 and y = 20 + 180 - 30 = 170. That centres the dot on the vertical line drawn
            // at 152 to 154.
            if (fret != null && fret > 0) {
                // horizontal nudge of the finger dot depending on the fret
                if (fret == 0) adj = 6;
                else if (fret == 1) adj = 5;
                else if (fret == 2 || fret == 3 || fret == 4) adj = 3;
                else if (fret == 5) adj = 1;
                else adj = 0;


                paint.setStyle(Paint.Style.FILL);
                //, y = 0 is on top
                canvas.drawCircle(70 + string * 40 + adj, 20 + fret * 60 - 30, 15, paint);
                paint.setColor(fingerNumberColor);
                // The number text from CifraUtils.countChordFrets gets the same adj shift, so it
                // stays inside its dot.
                canvas.drawText(CifraUtils.countChordFrets(string, chordData).toString(), 70 + string * 40 - 8 + adj, 20 + fret * 60 - 30 + 10, paint);
                paint.setColor(fretBaseColor);
            }

            // Markers are not shifted by adj; each sits at x = 70 + string * 40 in the row at y =
            // 350.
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

        // The bar's row comes from getPosition. It spans x 60 to 285 and is 10 px tall; position 1
        // gives y 45 to 55.
        if (chordData.getPosition() > 0) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(60, 20 + chordData.getPosition() * 60 - 30 - 5, 285, 20 + chordData.getPosition() * 60 - 30 + 5, paint);
        }

        // The label comes from getBarre: the number followed by ª, drawn at (0, 60).
        if (chordData.getBarre() > 0) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(chordData.getBarre() + "ª", 0, 60, paint);
        }
    }

    /**
     * Compact version of drawFingers: 7 px dots at x = 35 + string * 20 on 30 px fret rows, with
     * no numbers and no adj shift, and markers at y = 175.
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

        for (int i = 0; i < 6; i++) {

            switch (i) {
                case 0:
                    string = 5;
                    fret = chordData.getString1Fret();
                    state = chordData.getString1State();
                    break;
                case 1:
                    string = 4;
                    fret = chordData.getString2Fret();
                    state = chordData.getString2State();
                    break;
                case 2:
                    string = 3;
                    fret = chordData.getString3Fret();
                    state = chordData.getString3State();
                    break;
                case 3:
                    string = 2;
                    fret = chordData.getString4Fret();
                    state = chordData.getString4State();
                    break;
                case 4:
                    string = 1;
                    fret = chordData.getString5Fret();
                    state = chordData.getString5State();
                    break;
                case 5:
                    string = 0;
                    fret = chordData.getString6Fret();
                    state = chordData.getString6State();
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
                paint.setTextSize(20);
                canvas.drawText("x", 35 + string * 20 - 5, 180, paint);
            } else if (state == StringState.baixo) {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawCircle(35 + string * 20, 175, 4, paint);
            }
        }

        if (chordData.getPosition() > 0) {
            paint.setStyle(Paint.Style.FILL);
            // Compact bar: position 2 gives a centre of 10 + 60 - 15 = 55, so the bar covers y 50
            // to 60 and spans x 30 to 142.
            canvas.drawRect(30, 10 + chordData.getPosition() * 30 - 15 - 5, 142, 10 + chordData.getPosition() * 30 - 15 + 5, paint);
        }

        if (chordData.getBarre() > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(20);
            // Text size 20 was already set here if an earlier string drew an x, but it is set
            // again because that may not have happened.
            canvas.drawText(chordData.getBarre() + "ª", 0, 30, paint);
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
