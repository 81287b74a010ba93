package chord.theory;

import android.content.Context;
import android.graphics.Point;

import model.Instrument;

import shape.ChordSequence;

/**
 * Classe contribui para separarmos a lógica de implementação naturalmente de
 * cada instrumento diferente do conjunto de instrumentos para cada instrumento
 * do conjunto. Esta fábrica provê o instrumento requisitado para o
 * processamento da interface com o usuário (UI), somente.
 */
public abstract class InstrumentFactory {

	/**
	 * Recebe um instrumento e devolve o objeto da classe genérica ChordView.
	 */
	public static ChordView createInstrument(Instrument instrumento,
			ChordSheet acorde, Context context, Point posicao) {

		// Only violao, teclado and cavaco are handled. Any other instrument, ukulele included,
		// yields null, so callers must check the result.
		switch (instrumento) {
		case violao: {
			// Obtenho a tablatura de acordes pela chamada:
			return (new SixStringChordView(context, acorde));
		}
		case teclado: {
			return (new KeyboardView(context, acorde, posicao));
		}
		case cavaco: {
			return (new ChordDiagramView(context, acorde));
		}

		default:
			return null;
		}
	}

	/**
	 * Recebe um instrumento e devolve o objeto da classe genérica ChordView.
	 */
	public static ChordView createInstrumentWithFlag(Instrument instrumento,
			ChordSequence acorde, Context context, Point posicao, boolean flag) {

		// This variant takes a ChordSequence and a flag. It does not handle teclado, which yields
		// null like any instrument besides violao, cavaco and ukulele.
		switch (instrumento) {
		case violao: {
			// Obtenho a tablatura de acordes pela chamada:
			return (new SixStringChordView(context, acorde, flag));
		}
		case cavaco: {
			return (new ChordDiagramView(context, acorde, flag));
		}
		case ukulele: {
			return (new FourStringChordView(context, acorde, flag));
		}

		default:
			return null;
		}
	}
}
