package chord.theory;

import java.util.ArrayList;
import java.util.List;

import music.ChordType;
import music.Interval;
import music.Mode;
import music.Note;

import app.core.CifraUtils;

/**
 * Classe possui métodos de suporte para os diversos tipos de acordes.
 */
public abstract class ChordUtils {

	/**
	 * Retorna true se o array de notas/intervalos "arrayNotas" possuir o intervalo
	 * "intervalo".
	 */
	public static boolean containsInterval(Interval intervalo, List arrayNotas) {
		// A null list counts as not containing the interval.
		if (arrayNotas == null) {
			return (false);
		}
		boolean retorno = false;
		int i = 0;
		while ((i < arrayNotas.size()) && (retorno == false)) {
			// Identity comparison; Interval values are enum constants, so == matches equal
			// intervals.
			if (arrayNotas.get(i) == intervalo) {
				retorno = true;
			}
			i++;
		}
		return (retorno);
	}

	/**
	 * Processa uma string (nome do acorde). Processa o acorde para obter o tom
	 * principal, modo (maior ou menor), e extensões/qualidades. Como resultado,
	 * retorna-se o objeto acorde.
	 */
	public static ChordSheet parseChord(String chordName) {
		// A null name gives a null chord instead of an exception.
		if (chordName == null) {
			return (null);
		}

		// 1. Separa a definição da tonalidade (sem extensões):

		// A tonalidade será extraída nesta variável (por enquanto, inicializo como
		// vazio):
		String tonalidadeParseada = "";

		// Separa a tonalidade (sem extensões), e guarda na variável acima.
		// Também tento obter o tom principal nesta variável:
		Note tom;
		// Declared outside the loop so it keeps the index of the first character after the root.
		int i;
		// Collects the leading run of letters A to G and '#'. For "F#m7" this yields "F#" and
		// leaves i at 2.
		for (i = 0; (i < chordName.length()) && ("ABCDEFG#".contains(String.valueOf(chordName.charAt(i)))); i++) {
			tonalidadeParseada = tonalidadeParseada + chordName.charAt(i);
		}

		// Caracteres lidos da string de entrada que representam a tonalidade agora
		// estão em "tonalidadeParseada". A posição do próximo caractere a ser lido
		// está na variável "i".

		// 2. Obtenho o tom principal, item "tom" no código:
		tom = CifraUtils.stringToNote(tonalidadeParseada);

		// 3. Obtenho o modo (maior ou menor):
		Mode modo = Mode.maior;

		// The length check covers a name that is only a root, such as "G". Minor is chosen only
		// when 'm' comes right after the root.
		if ((i < chordName.length()) && (chordName.charAt(i) == 'm')) {
			// Altera o modo para menor:
			modo = Mode.menor;
		}

		// 4. Obtém as extensões/qualidades do acorde:

		// Controle das notas do acorde ou baixo (a serem inseridas no objeto acorde):
		List arrayNotas = null;

		// Receives the whole name, root included. It may return null, which the bass step below
		// handles.
		arrayNotas = CifraUtils.parseChordExtensions(chordName);

		// 5. Parseia o possível baixo do acorde:

		String baixo = CifraUtils.extractBassNote(chordName);

		ChordType chordTypeBaixo = null;

		if (baixo != null) {
			// Chamo função geral para identificar o acorde da nota de baixo (usando o set
			// "baixo_*"):
			chordTypeBaixo = CifraUtils.parseChordQuality(baixo);

		}

		// Insiro a qualidade identificada acima (se existir) no final do vetor:
		if (chordTypeBaixo != null) {
			// The list can still be null when the name has a bass but no extensions.
			if (arrayNotas == null) {
				arrayNotas = new ArrayList();
			}
			// Appended last so that buildChord handles the bass entry after every extension.
			arrayNotas.add(chordTypeBaixo);
		}

		// Agora que tenho as extensões (vetor "arrayNotas"), o modo (maior ou menor,
		// guardado em "modo"), e a tonalidade formal (guardado em "tom"), chamo a
		// função que monta o acorde em si, cuja referência será retornada:
		return (buildChord(tom, modo, arrayNotas));
	}

	/**
	 * Esta função descreve a lógica geral de contrução do acorde a partir da lista
	 * de extensões (que define o modo).
	 */
	public static ChordSheet buildChord(Note tom, Mode modo, List arrayNotas) {
		// Starts from intervals III and V, and each extension edits that list in list order.
		// Whether the chord sounds minor depends only on semitoneOffset, which maps III to 3
		// semitones in minor mode.
		ChordSheet acorde = new ChordSheet();

		// Intervalos do acorde (por padrão, terça maior e quinta justa):
		List vetorIntervalosInseridos = new ArrayList();

		// Indiquei a nota global do acorde (tônica):
		acorde.setTuning(tom);

		// Adiciono terça maior:
		vetorIntervalosInseridos.add(Interval.III);
		// Adiciono quinta justa:
		vetorIntervalosInseridos.add(Interval.V);

		// Se não houver extensões, construo a tríade sem alterações (ver padrão acima):
		if ((arrayNotas == null) || (arrayNotas.size() == 0)) {

			// With a null or empty extension list the result is the plain triad. For A minor the
			// intervals are [III, V] and the notes are [A, C, E], at 3 and 7 semitones above A.
			acorde.setBars(vetorIntervalosInseridos);

			List arrayNotasAux = new ArrayList();
			arrayNotasAux.add(acorde.getTuning());

			arrayNotasAux.addAll(notesForIntervals(tom, modo, vetorIntervalosInseridos));

			acorde.setNotes(arrayNotasAux);

			return (acorde);
		} else {
			// Caso contrário (o acorde possui extensões), altero os intervalos do acorde
			// conforme cada qualidade indicada:
			for (int i = 0; i < arrayNotas.size(); i++) {

				// Every element must be a ChordType, and values not listed fall to default and are
				// ignored. Order matters because each entry acts on the list left by the entries
				// before it.
				switch ((ChordType) arrayNotas.get(i)) {
				case sus2: {
					// In minor mode the suspension is ignored and the chord keeps its third.
					if (modo == Mode.maior) {
						// Removo a terça maior presente (pois a sus2 não tem terça)
						removeInterval(Interval.III, vetorIntervalosInseridos);
						// Adiciono a segunda:
						vetorIntervalosInseridos.add(Interval.II);
					}
					break;
				}
				case sus2_diminuida: {
					if (modo == Mode.maior) {
						// Removo a terça maior presente (pois a sus2 não tem terça)
						removeInterval(Interval.III, vetorIntervalosInseridos);
						// Adiciono a segunda menor:
						vetorIntervalosInseridos.add(Interval.II_bemol);
					}
					break;
				}
				case sus2_aumentada: {
					if (modo == Mode.maior) {
						// Removo a terça maior presente (pois a sus2 não tem terça)
						removeInterval(Interval.III, vetorIntervalosInseridos);
						// Adiciono a segunda aumentada:
						vetorIntervalosInseridos.add(Interval.II_sustenido);
					}
					break;

				}
				// Additions apply in both modes and never remove the third.
				case add2: {
					vetorIntervalosInseridos.add(Interval.II);
					break;
				}
				case add2_aumentada: {
					vetorIntervalosInseridos.add(Interval.II_sustenido);
					break;

				}
				case add2_diminuida: {
					vetorIntervalosInseridos.add(Interval.II_bemol);
					break;

				}

				case sus4: {
					// Suspensões são aplicadas somente a modos maiores.
					if (modo == Mode.maior) {
						// Removo a terça maior presente (pois a sus4 não tem terça)
						removeInterval(Interval.III, vetorIntervalosInseridos);
						// Adiciono a quarta justa:
						vetorIntervalosInseridos.add(Interval.IV);
					}

					break;

				}
				case sus4_diminuida: {
					// Suspensões são aplicadas somente a modos maiores.
					if (modo == Mode.maior) {
						// Removo a terça maior presente (pois a sus4 não tem terça)
						removeInterval(Interval.III, vetorIntervalosInseridos);
						// Adiciono a quarta diminuta:
						vetorIntervalosInseridos.add(Interval.IV_bemol);
					}
					break;

				}
				case sus4_aumentada: {
					// Suspensões são aplicadas somente a modos maiores.
					if (modo == Mode.maior) {
						// Removo a terça maior presente (pois a sus4 não tem terça)
						removeInterval(Interval.III, vetorIntervalosInseridos);
						// Adiciono a quarta aumentada:
						vetorIntervalosInseridos.add(Interval.IV_sustenido);
					}
					break;

				}
				case add4: {
					vetorIntervalosInseridos.add(Interval.IV);
					break;

				}
				case add4_aumentada: {
					vetorIntervalosInseridos.add(Interval.IV_sustenido);
					break;

				}
				case add4_diminuida: {
					vetorIntervalosInseridos.add(Interval.IV_bemol);
					break;

				}
				case com5: {
					// Drops the third. V is added back only if an earlier entry removed it, such
					// as diminuto. C5 therefore gives notes [C, G].
					removeInterval(Interval.III, vetorIntervalosInseridos);
					Interval valora = Interval.V;
					if (!containsInterval(valora, vetorIntervalosInseridos)) {
						vetorIntervalosInseridos.add(valora);
					}
					break;

				}
				case com5_diminuida: {
					vetorIntervalosInseridos.add(Interval.V_bemol);
					break;

				}
				case com5_aumentada: {
					vetorIntervalosInseridos.add(Interval.V_sustenido);
					break;
				}
				// Adições:
				case add6: {
					vetorIntervalosInseridos.add(Interval.VI);
					break;
				}
				case add6_aumentada: {
					vetorIntervalosInseridos.add(Interval.VI_sustenido);
					break;

				}
				case add6_diminuida: {
					vetorIntervalosInseridos.add(Interval.VI_bemol);
					break;
				}

				case com7:
				case com7_maior: {
					// "com7" adiciona a sétima menor; "com7_maior", a sétima maior:
					if (arrayNotas.get(i) == ChordType.com7) {
						vetorIntervalosInseridos.add(Interval.VII_bemol);
					} else {
						vetorIntervalosInseridos.add(Interval.VII);
					}
					break;
				}
				// Ninth chords also bring the minor seventh. Additions never check for duplicates,
				// so com7 followed by com9 puts VII_bemol in twice.
				case com9: {
					vetorIntervalosInseridos.add(Interval.VII_bemol);
					vetorIntervalosInseridos.add(Interval.IX);
					break;
				}
				case com9_diminuida: {
					vetorIntervalosInseridos.add(Interval.VII_bemol);
					vetorIntervalosInseridos.add(Interval.IX_bemol);
					break;
				}
				case com9_aumentada: {
					vetorIntervalosInseridos.add(Interval.VII_bemol);
					vetorIntervalosInseridos.add(Interval.IX_sustenido);
					break;
				}
				case add9: {
					vetorIntervalosInseridos.add(Interval.IX);
					break;
				}
				case add9_aumentada: {
					vetorIntervalosInseridos.add(Interval.IX_sustenido);
					break;

				}
				case add9_diminuida: {
					vetorIntervalosInseridos.add(Interval.IX_bemol);
					break;
				}
				// Eleventh chords also add the seventh and ninth. The com13 cases add the seventh,
				// ninth and eleventh.
				case com11: {
					vetorIntervalosInseridos.add(Interval.VII_bemol);
					vetorIntervalosInseridos.add(Interval.IX);
					vetorIntervalosInseridos.add(Interval.XI);
					break;

				}
				case com11_diminuida: {
					vetorIntervalosInseridos.add(Interval.VII_bemol);
					vetorIntervalosInseridos.add(Interval.IX);
					vetorIntervalosInseridos.add(Interval.XI_bemol);
					break;
				}
				case com11_aumentada: {
					vetorIntervalosInseridos.add(Interval.VII_bemol);
					vetorIntervalosInseridos.add(Interval.IX);
					vetorIntervalosInseridos.add(Interval.XI_sustenido);
					break;
				}
				case add11: {
					vetorIntervalosInseridos.add(Interval.XI);
					break;

				}
				case add11_aumentada: {
					vetorIntervalosInseridos.add(Interval.XI_sustenido);
					break;
				}

				case add11_diminuida: {
					vetorIntervalosInseridos.add(Interval.XI_bemol);
					break;
				}

				case com13: {
					vetorIntervalosInseridos.add(Interval.VII_bemol);
					vetorIntervalosInseridos.add(Interval.IX);
					vetorIntervalosInseridos.add(Interval.XI);
					vetorIntervalosInseridos.add(Interval.XIII);
					break;
				}
				case com13_diminuida: {
					vetorIntervalosInseridos.add(Interval.VII_bemol);
					vetorIntervalosInseridos.add(Interval.IX);
					vetorIntervalosInseridos.add(Interval.XI);
					vetorIntervalosInseridos.add(Interval.XIII_bemol);
					break;
				}
				case com13_aumentada: {
					vetorIntervalosInseridos.add(Interval.VII_bemol);
					vetorIntervalosInseridos.add(Interval.IX);
					vetorIntervalosInseridos.add(Interval.XI);
					vetorIntervalosInseridos.add(Interval.XIII_sustenido);
					break;
				}
				case add13: {
					vetorIntervalosInseridos.add(Interval.XIII);
					break;

				}

				case add13_aumentada: {
					vetorIntervalosInseridos.add(Interval.XIII_sustenido);
					break;
				}

				case add13_diminuida: {
					vetorIntervalosInseridos.add(Interval.XIII_bemol);
					break;
				}
				case diminuto: {
					// Removo a terça maior e a quinta justa:
					removeInterval(Interval.III, vetorIntervalosInseridos);
					// In major mode this turns [III, V] into [III_bemol, V_bemol], at 3 and 6
					// semitones above the root.
					removeInterval(Interval.V, vetorIntervalosInseridos);
					// Adiciono a terça menor e a quinta diminuta:

					vetorIntervalosInseridos.add(Interval.III_bemol);
					vetorIntervalosInseridos.add(Interval.V_bemol);
					break;
				}

				// Nota de baixo: passa a ser a nota global do acorde, e a tônica entra
				// como primeiro intervalo:
				case baixo_C: {
					acorde.setTuning(Note.C);
					vetorIntervalosInseridos.add(0, Interval.I);

					break;

				}
				case baixo_C_sustenido: {
					acorde.setTuning(Note.C_sustenido);

					vetorIntervalosInseridos.add(0, Interval.I);

					break;

				}
				case baixo_D: {
					acorde.setTuning(Note.D);

					vetorIntervalosInseridos.add(0, Interval.I);

					break;

				}
				case baixo_D_sustenido: {
					acorde.setTuning(Note.D_sustenido);

					vetorIntervalosInseridos.add(0, Interval.I);

					break;
				}
				case baixo_E: {
					acorde.setTuning(Note.E);

					vetorIntervalosInseridos.add(0, Interval.I);

					break;
				}
				case baixo_F: {
					acorde.setTuning(Note.F);

					vetorIntervalosInseridos.add(0, Interval.I);

					break;
				}
				case baixo_F_sustenido: {
					acorde.setTuning(Note.F_sustenido);

					vetorIntervalosInseridos.add(0, Interval.I);

					break;

				}
				case baixo_G: {
					acorde.setTuning(Note.G);

					vetorIntervalosInseridos.add(0, Interval.I);

					break;
				}
				case baixo_G_sustenido: {
					acorde.setTuning(Note.G_sustenido);

					vetorIntervalosInseridos.add(0, Interval.I);

					break;

				}
				case baixo_A: {
					acorde.setTuning(Note.A);

					vetorIntervalosInseridos.add(0, Interval.I);

					break;
				}
				case baixo_A_sustenido: {
					acorde.setTuning(Note.A_sustenido);

					vetorIntervalosInseridos.add(0, Interval.I);

					break;
				}
				case baixo_B: {
					acorde.setTuning(Note.B);

					vetorIntervalosInseridos.add(0, Interval.I);

					break;
				}

				default: {
					break;
				}

				}

			} // TODAS AS EXTENSÕES DE ACORDE ANALISADAS
		} // (EXISTEM EXTENSÕES PARA O ACORDE - FIM)

		// Atualizo a lista de notas do acorde (contabilizando as alterações):
		List arrayNotasAux = new ArrayList();
		// The first note is the current tuning, which is the bass if one was given. The rest are
		// computed from the original root tom, not from the bass.
		arrayNotasAux.add(acorde.getTuning());
		arrayNotasAux.addAll(notesForIntervals(tom, modo, vetorIntervalosInseridos));
		acorde.setNotes(arrayNotasAux);
		// Atualizo a lista de intervalos do acorde:
		acorde.setBars(vetorIntervalosInseridos);

		return (acorde);
	}

	/**
	 * Retorna o número de semitons acima da tônica para o modo e o intervalo
	 * indicados, ou null se a combinação não for reconhecida.
	 */
	public static Integer semitoneOffset(Mode modo, Interval valorI) {

		// A null mode or an unlisted interval returns null. A null interval throws
		// NullPointerException at the switch.
		if (modo == Mode.maior) {
			switch ((valorI)) {
			case I: {
				return (0);
			}
			case II_bemol: {
				return (1);
			}
			case II: {
				return (2);
			}
			case II_sustenido: {
				// Enharmonic spellings share offsets: II_sustenido and III_bemol are both 3.
				return (3);
			}

			case III_bemol: {
				return (3);
			}

			case III: {
				return (4);
			}
			case III_sustenido: {
				return (5);
			}
			case IV_bemol: {
				return (4);
			}
			case IV: {
				return (5);
			}
			case IV_sustenido: {
				return (6);
			}

			case V_bemol: {
				return (6);
			}
			case V: {
				return (7);
			}
			case V_sustenido: {
				return (8);
			}

			case VI_bemol: {
				return (8);
			}
			case VI: {
				return (9);
			}
			case VI_sustenido: {
				return (10);
			}

			case VII_bemol: {
				return (10);
			}
			case VII: {
				return (11);
			}

			case VII_sustenido: {
				return (12);
			}

			case VIII_bemol: {
				return (11);
			}
			case VIII: {
				return (12);
			}
			case VIII_sustenido: {
				return (13);
			}

			case IX_bemol: {
				return (13);
			}
			case IX: {
				// Compound intervals add an octave, so IX is 12 + 2 = 14.
				return (14);
			}
			case IX_sustenido: {
				return (15);
			}

			case XI_bemol: {
				return (16);
			}
			case XI: {
				return (17);
			}
			case XI_sustenido: {
				return (18);
			}

			case XIII_bemol: {
				return (20);
			}
			case XIII: {
				return (21);
			}
			case XIII_sustenido: {
				return (22);
			}
			default:
				return null;
			}
		} else if (modo == Mode.menor) {

			// In minor mode only the plain III is lowered, to 3, so chords built from III come
			// out minor.
			switch ((valorI)) {
			case I: {
				return (0);
			}
			case II_bemol: {
				return (1);
			}
			case II: {
				return (2);
			}
			case II_sustenido: {
				return (3);
			}

			case III_bemol: {
				return (3);
			}

			case III: {
				return (3);
			}
			case III_sustenido: {
				return (4);
			}
			case IV_bemol: {
				return (4);
			}
			case IV: {
				return (5);
			}
			case IV_sustenido: {
				return (6);
			}

			case V_bemol: {
				return (6);
			}
			case V: {
				return (7);
			}
			case V_sustenido: {
				return (8);
			}

			case VI_bemol: {
				return (8);
			}
			case VI: {
				return (9);
			}
			case VI_sustenido: {
				return (10);
			}

			case VII_bemol: {
				return (10);
			}
			case VII: {
				return (11);
			}

			case VII_sustenido: {
				return (11);
			}

			case VIII_bemol: {
				return (11);
			}
			case VIII: {
				return (12);
			}
			case VIII_sustenido: {
				return (13);
			}

			case IX_bemol: {
				return (13);
			}
			case IX: {
				return (14);
			}
			case IX_sustenido: {
				return (15);
			}

			case XI_bemol: {
				return (16);
			}
			case XI: {
				return (17);
			}
			case XI_sustenido: {
				return (18);
			}

			case XIII_bemol: {
				return (20);
			}
			case XIII: {
				return (21);
			}
			case XIII_sustenido: {
				return (22);
			}
			default:
				return null;
			}

		} else {
			// error:
			return null;
		}

	}

	/**
	 * Monta um vetor com três oitavas da escala cromática, de Dó a Dó.
	 */
	public static List chromaticNotes() {

		// Holds 37 entries: three octaves of 12 plus a closing C, sharps only, indexes 0 to 36. A
		// new list is built on every call.
		List vetorAuxiliar = new ArrayList();

		Note C = Note.C;
		Note CSustenido = Note.C_sustenido;
		Note D = Note.D;
		Note DSustenido = Note.D_sustenido;
		Note E = Note.E;
		Note F = Note.F;
		Note FSustenido = Note.F_sustenido;
		Note G = Note.G;
		Note GSustenido = Note.G_sustenido;
		Note A = Note.A;
		Note ASustenido = Note.A_sustenido;
		Note B = Note.B;

		// Insiro as notas na escala cromática crescente:
		vetorAuxiliar.add(C);
		vetorAuxiliar.add(CSustenido);
		vetorAuxiliar.add(D);
		vetorAuxiliar.add(DSustenido);
		vetorAuxiliar.add(E);
		vetorAuxiliar.add(F);
		vetorAuxiliar.add(FSustenido);
		vetorAuxiliar.add(G);
		vetorAuxiliar.add(GSustenido);
		vetorAuxiliar.add(A);
		vetorAuxiliar.add(ASustenido);
		vetorAuxiliar.add(B);
		vetorAuxiliar.add(C);
		vetorAuxiliar.add(CSustenido);
		vetorAuxiliar.add(D);
		vetorAuxiliar.add(DSustenido);
		vetorAuxiliar.add(E);
		vetorAuxiliar.add(F);
		vetorAuxiliar.add(FSustenido);
		vetorAuxiliar.add(G);
		vetorAuxiliar.add(GSustenido);
		vetorAuxiliar.add(A);
		vetorAuxiliar.add(ASustenido);
		vetorAuxiliar.add(B);
		vetorAuxiliar.add(C);
		vetorAuxiliar.add(CSustenido);
		vetorAuxiliar.add(D);
		vetorAuxiliar.add(DSustenido);
		vetorAuxiliar.add(E);
		vetorAuxiliar.add(F);
		vetorAuxiliar.add(FSustenido);
		vetorAuxiliar.add(G);
		vetorAuxiliar.add(GSustenido);
		vetorAuxiliar.add(A);
		vetorAuxiliar.add(ASustenido);
		vetorAuxiliar.add(B);
		vetorAuxiliar.add(C);
		// inserido 3 oitavas.

		return (vetorAuxiliar);

	}

	/**
	 * Para uma tonalidade base (tom) e um modo (maior ou menor), retorna a nota
	 * que fica no intervalo indicado acima da tônica.
	 */
	public static Note transposeNote(Note tonicaBase, Mode modo, Interval notaOffset) {

		List vetorNotasCromaticoEixo = chromaticNotes();

		// Obtenho a primeira posição da tônica na escala cromática:
		int contaNota = 0;
		// Takes the first occurrence, so the root index is 0 to 11. With the largest offset, 22,
		// the index is at most 33, which stays within 36. For example, A (9) plus XIII in major
		// (21) gives index 30, F_sustenido.
		for (int i = 0; i < vetorNotasCromaticoEixo.size(); i++) {
			if (tonicaBase == vetorNotasCromaticoEixo.get(i)) {
				contaNota = i;
				// Obtenho a posição e saio do loop (break):
				break;
			}
		}

		// The interval must have an offset for the mode, because a null from semitoneOffset throws
		// NullPointerException at intValue. If the root is not found, the index stays 0 (C).
		return ((Note) vetorNotasCromaticoEixo
				.get(contaNota + ChordUtils.semitoneOffset(modo, notaOffset).intValue()));
	}

	/**
	 * Monta a lista de notas correspondentes a cada intervalo de "arrayNotas",
	 * a partir da tônica "tonicaBase" e do modo indicado.
	 */
	public static List notesForIntervals(Note tonicaBase, Mode modo, List arrayNotas) {
		// Null input gives null. The result keeps the order and length of the input, and each
		// element is cast to Interval.
		if (arrayNotas == null) {
			return (null);
		} else {

			// Vetor/lista para receber as notas finais desejadas:
			List notasComputadas = new ArrayList();

			int i = 0;
			while (i < arrayNotas.size()) {

				notasComputadas.add(transposeNote(tonicaBase, modo, (Interval) arrayNotas.get(i)));

				i += 1;
			}
			return (notasComputadas);
		}
	}

	/**
	 * Removes only the first identical occurrence, editing the given list in place and returning
	 * it; null stays null. If the interval appears twice, one copy remains.
	 */
	public static List removeInterval(Interval intervalo, List arrayNotas) {
		if (arrayNotas == null) {
			return (null);
		}
		int i = 0;
		boolean achou = false;
		while ((i < arrayNotas.size()) && (achou == false)) {
			if (arrayNotas.get(i) == (intervalo)) {
				// Removo a primeira ocorrência do vetor
				arrayNotas.remove(i);
				// Indico tê-lo removido:
				achou = true;
			}
			i++;
		}

		return (arrayNotas);
	}
}
