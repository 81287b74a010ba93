/*
 * Draws a four-string chord diagram on an Android canvas, in a full (265×370) or compact (135×200)
 * size. The size is chosen at construction and reported through ChordView's desired width and
 * height. onDraw draws the grid first, then either the finger marks of the ChordShapeA or, when
 * there is none, a large red X, so the marks land on top of the grid lines. Every draw method uses
 * the one Paint inherited from ChordView and sets its own colour and style, so settings left by
 * one call carry into the next.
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

public class ChordDiagramView extends ChordView {
	private final Logger logger	= Logger.getLogger(ChordDiagramView.class);
	/**
	 * Shape being drawn. Only the ChordSequence constructor sets it, so a view built from a
	 * ChordSheet keeps it null and shows the red X.
	 */
	private ChordShapeA chord;
	private boolean compact;
	public ChordDiagramView(Context ctx, ChordSheet acorde) {
		super(ctx, acorde);

		desiredWidth = 265; // largura do grid com as margens laterais
		desiredHeight = 370;
		compact = false;
	}
	public void drawMutedMark(Canvas canvas) {

		// escrever um X no centro do grid que foi criado
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		paint.setTextSize(200.0f); // 200 pixels de altura
		// Leaves the shared paint red and filled, with 200-pixel text; the grid and finger methods
		// set their own colour before drawing.
		canvas.drawText("X", 70, 240, paint);

	}
	public void drawFullGrid(Canvas canvas) {
		// cria o grid (fixo no layout do app)
		int c = Color.rgb(70, 30, 0);
		paint.setColor(c);

		for (int i = 0; i < 6; i++) {
			if (i == 0) { //traça a primeira corda (mais grossa)
				canvas.drawLine(69, 20 + i * 60 - 1, 196, 20 + i * 60 - 1, paint);
				canvas.drawLine(69, 20 + i * 60 - 2, 196, 20 + i * 60 - 2, paint);
			}
			canvas.drawLine(70, 20 + i * 60, 193, 20 + i * 60, paint);
			canvas.drawLine(70, 20 + i * 60 + 1, 193, 20 + i * 60 + 1, paint);
			canvas.drawLine(70, 20 + i * 60 + 2, 193, 20 + i * 60 + 2, paint);
		}

		for (int i = 0; i < 4; i++) {
			// Four vertical lines at x = 70, 111, 152, 193 (step 41), each 3 pixels wide, running
			// from the top line down to y = 323.
			canvas.drawLine(70 + i * 40 + i * 1, 20, 70 + i * 40 + i * 1, 323, paint);
			canvas.drawLine(70 + i * 40 + i * 1 + 1, 20, 70 + i * 40 + i * 1 + 1,
							323, paint);
			canvas.drawLine(70 + i * 40 + i * 1 + 2, 20, 70 + i * 40 + i * 1 + 2,
							323, paint);
		}

	}
	public void drawCompactGrid(Canvas canvas) {
		// cria o grid (fixo no layout do app)
		int c = Color.rgb(70, 30, 0);
		paint.setColor(c);

		for (int i = 0; i < 6; i++) {
			if (i == 0) {
				canvas.drawLine(34, 9 + i * 30, 98, 9 + i * 30, paint);
				canvas.drawLine(34, 9 + i * 30 - 1, 98, 9 + i * 30 - 1, paint);
			}
			canvas.drawLine(35, 9 + 1 + i * 30, 96, 9 + 1 + i * 30, paint);
			canvas.drawLine(35, 9 + 2 + i * 30, 96, 9 + 2 + i * 30, paint);
			canvas.drawLine(35, 9 + 3 + i * 30, 96, 9 + 3 + i * 30, paint);

		}

		// Columns at x = 35, 56, 77, 98 (step 21), running from y = 10 to 163.
		for (int i = 0; i < 4; i++) {
			canvas.drawLine(35 + i * 20 + i * 1, 10 , 35 + i * 20 + i * 1 , 10 + 153,
					paint);
			canvas.drawLine(35 + i * 20 + i * 1 + 1, 10, 35 + i * 20 + i * 1 + 1, 10 + 153,
					paint);
			canvas.drawLine(35 + i * 20 + i * 1 + 2, 10, 35 + i * 20 + i * 1 + 2, 10 + 153,
					paint);
		}
	}
	
	/**
	 * Needs a non-null chord. For each string it draws a numbered dot in its fret space and a
	 * state marker at y = 350, then draws the barre bar and the position label.
	 */
	public void drawFullFingers(Canvas canvas) {
		int cor = Color.rgb(70, 30, 0);
		int corTexto = Color.rgb(224, 190, 144);
		paint.setColor(cor);
		paint.setStrokeWidth(2.0f);
		paint.setTextSize(30.0f);
		// desenha a bolinha e o estado de cada corda
		for (int i = 0; i < 4; i++) {
			Integer fret = 0;
			Integer string = 0;
			StringState state = StringState.tocar;
			switch (i) {
			case 0:
				fret = chord.getString3Fret();
				state = chord.getString3State();
				string = 3;
				break;
			case 1:
				fret = chord.getString2Fret();
				state = chord.getString2State();
				string = 2;
				break;
			case 2:
				fret = chord.getString1Fret();
				state = chord.getString1State();
				string = 1;
				break;
			case 3:
				fret = chord.getString4Fret();
				state = chord.getString4State();
				string = 0;
				break;
			default:
				break;
			}
			if (fret != null && fret > 0) {
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(70 + string * 40, 20 + fret * 60 - 30, 15, paint);
				paint.setColor(corTexto);
				// The number comes from CifraUtils.countBassChordFrets and is drawn in the light
				// colour. The dark colour is then restored for the later marks.
				canvas.drawText(CifraUtils.countBassChordFrets(string, chord).toString(), 70 + string * 40 - 8, 20 + fret * 60 - 30 + 10, paint);
				paint.setColor(cor);
	
			}
			// tocar draws a hollow circle, nao_tocar an x and baixo a filled circle; a null state
			// draws nothing.
			if (state == StringState.tocar) {
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(70 + string * 40, 350, 8, paint);
			}
			else if (state == StringState.nao_tocar) {
				paint.setStyle(Paint.Style.FILL);
				canvas.drawText("x", 70 + string * 40 - 5, 360, paint);
			}
			else if (state == StringState.baixo) {
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawCircle(70 + string * 40, 350, 8, paint);
			}
	

		}
		// Barre and position are unboxed here, so both must be set on the shape; a null throws,
		// and onDraw logs it after the dots are drawn. Barre 2 spans y = 20 + 120 − 30 ± 5 =
		// 105..115.
		if (chord.getBarre() > 0) {
			// cria o retangulo para ser a pestana
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(60, 20 + chord.getBarre() * 60 - 30 - 5, 205, 20
						+ chord.getBarre() * 60 - 30 + 5, paint);
		}
		if (chord.getPosition() > 0) {
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText(chord.getPosition()+ "ª", 0, 60, paint);
		}

	}
	/**
	 * Compact counterpart at half scale: 20-pixel columns, 30-pixel fret spaces, 7-pixel dots
	 * without numbers, and markers at y = 175.
	 */
	public void drawCompactFingers(Canvas canvas) {
		int cor = Color.rgb(70, 30, 0);
		int corTexto = Color.rgb(224, 190, 144);
		paint.setColor(cor);
		paint.setStrokeWidth(2.0f);
		paint.setTextSize(30.0f);
		// desenha a bolinha e o estado de cada corda
		for (int i = 0; i < 4; i++) {
			Integer fret = 0;
			Integer string = 0;
			StringState state = StringState.tocar;
			switch (i) {
			case 0:
				fret = chord.getString3Fret();
				state = chord.getString3State();
				string = 3;
				break;
			case 1:
				fret = chord.getString2Fret();
				state = chord.getString2State();
				string = 2;
				break;
			case 2:
				fret = chord.getString1Fret();
				state = chord.getString1State();
				string = 1;
				break;
			case 3:
				fret = chord.getString4Fret();
				state = chord.getString4State();
				string = 0;
				break;
			default:
				break;
			}
			if (fret != null && fret > 0) {
				paint.setStyle(Paint.Style.FILL);
				// Fret 1 centres at y = 10 + 30 − 15 = 25.
				canvas.drawCircle(35 + string * 20, 10 + fret * 30 - 15, 7, paint);
				paint.setColor(corTexto);
				paint.setColor(cor);
	
			}
			if (state == StringState.tocar) {
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(35 + string * 20, 175, 4, paint);
			}
			else if (state == StringState.nao_tocar) {
				paint.setStyle(Paint.Style.FILL);
				paint.setTextSize(20.0f);
				canvas.drawText("x", 35 + string * 20 - 5, 180, paint);
			}
			else if (state == StringState.baixo) {
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawCircle(35 + string * 20, 175, 4, paint);
			}
	

		}
		if (chord.getBarre() > 0) {
			// cria o retangulo para ser a pestana
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(30, 10 + chord.getBarre() * 30 - 15 - 5, 102, 10
						+ chord.getBarre() * 30 - 15 + 5, paint);
		}
		if (chord.getPosition() > 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(20.0f);
			canvas.drawText(chord.getPosition()+ "ª", 0, 30, paint);
		}

	}
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// Any exception while drawing is logged, and the view keeps whatever was drawn before it.
		try {
			if(compact){
				drawCompactGrid(canvas);
				if(chord != null){
					drawCompactFingers(canvas);
				} else {
					drawMutedMark(canvas);
				}
			} else {
				drawFullGrid(canvas);
				if(chord != null){
					drawFullFingers(canvas);
				} else {
					drawMutedMark(canvas);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}

	}
	
	/**
	 * The cast accepts only a ChordShapeA or null; any other ChordSequence throws
	 * ClassCastException here. Passing null gives the red-X view.
	 */
	public ChordDiagramView(Context ctx, ChordSequence acorde, boolean compact) {
		super(ctx, null);
		this.chord = (ChordShapeA) acorde;
		this.compact = compact;
		
		if(compact){
			desiredWidth = 135; 
			desiredHeight = 200;
		} else {
			desiredWidth = 265; // largura do grid com as margens laterais
			desiredHeight = 370;
		}
	}
}
