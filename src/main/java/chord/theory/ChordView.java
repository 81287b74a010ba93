package chord.theory;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;

/**
 * Base for the drawn chord views. Subclasses set desiredWidth and desiredHeight, and onMeasure
 * reports them whenever the parent does not fix the size.
 */
public abstract class ChordView extends View {
	 /** Altura desejada do componente */
	protected int desiredHeight;

	 /** Largura desejada do componente */
	protected int desiredWidth;

	 /** Pincel do componente */
	protected Paint paint;

	 /** Modelo deste componente: contém o acorde */
	protected ChordSheet acorde;

	 /** Construtor de componente */
	public ChordView(Context ctx, ChordSheet acorde) {
		super(ctx);
		this.acorde = acorde;
		// Created here so subclasses can draw without setting a paint; setPaint replaces it.
		paint = new Paint();
	}

	public ChordSheet getAcorde() {
		return acorde;
	}

	public int getDesiredHeight() {
		return desiredHeight;
	}

	public int getDesiredWidth() {
		return desiredWidth;
	}

	public Paint getPaint() {
		return paint;
	}

	 /**
	 * Redimensionar este componente de acordo com o espaço que ele
	 * tem disponível
	 */
	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		// Both desired sizes are 0 unless a subclass sets them, so such a view measures 0 under
		// AT_MOST or UNSPECIFIED.
		int wUsed = 0;
		int hUsed = 0;

		int wMode = MeasureSpec.getMode(wSpec);
		int wSize = MeasureSpec.getSize(wSpec);
		int hMode = MeasureSpec.getMode(hSpec);
		int hSize = MeasureSpec.getSize(hSpec);

		// reconhece a largura que será assumida
		if (wMode == MeasureSpec.EXACTLY) {
			// se a largura deste componente tiver sido definida, usamos
			// este valor como desejado
			wUsed = wSize;
		} else {
			// alguém passou um espaço máximo como opção?

			if (wMode == MeasureSpec.AT_MOST) {
				// foi oferecido um espaço máximo. Então usamos o valor
				// recomendado pelo componente, desde que seja menor do que o
				// espaço máximo disponível
				wUsed = Math.min(desiredWidth, wSize);
			} else {
				// MeasureSpec.UNSPECIFIED
				// não foi oferecido nem um valor explicito para largura do
				// componente nem um espaço máximo, desta forma usamos o valor
				// recomendado
				wUsed = desiredWidth;
			}
		}

		// reconhece a altura que será assumida
		if (hMode == MeasureSpec.EXACTLY) {
			hUsed = hSize;
		} else {
			if (hMode == MeasureSpec.AT_MOST) {
				// Same rule as the width: a desired 370 against AT_MOST 300 gives 300.
				hUsed = Math.min(desiredHeight, hSize);
			} else {
				hUsed = desiredHeight;
			}
		}

		// anuncia o nosso tamanho preferido para o sistema
		setMeasuredDimension(wUsed, hUsed);
	}

	/**
	 * Nothing here triggers a redraw; the old sheet stays on screen until the next draw.
	 */
	public void setAcorde(ChordSheet acorde) {
		this.acorde = acorde;
	}

	public void setDesiredHeight(int desiredHeight) {
		this.desiredHeight = desiredHeight;
	}

	public void setDesiredWidth(int desiredWidth) {
		this.desiredWidth = desiredWidth;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}
}
