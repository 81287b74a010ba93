/*
 * Static helpers for a chord-sheet app, grouped around a few flows. Chord text is split into note
 * runs by splitChordSymbols, changed to sharp spellings by flatsToSharps and rewritten through
 * placeholder maps in transposeChords and buildTransposeMap, which step through the twelve-note
 * list of getAllNotes. Display text goes through splitIntoBlocks and then formatCifra, which wraps
 * each line with wrapLyricLine and widens chord lines by countBoldTagOffset so the bold tags take
 * up no width. List builders merge stored and suggested artists or songs into ListItem rows, and
 * quota checks pick FULL or LIGHT DAOs from AppEdition. Stored chord text is a zipped database
 * blob whose password comes from buildKeyString, encodeString and Crypto.encrypt.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import android.icu.text.CharsetMatch;
import android.icu.text.CharsetDetector;
import androidx.core.content.pm.PackageInfoCompat;
import app.dao.ArtistDao;
import app.dao.ChordDao;
import app.dao.LightCifraStorage;
import app.dao.NativaRegistro;
import app.dao.DatabaseHelper2;
import app.dao.RepertorioDao;
import app.dao.RepertorioMusicaDao;
import app.dao.SongDao;
import app.dao2.DatabaseFactory;
import app.dao2.FavoriteArtistDao;
import app.dao2.FavoriteMusicDao;
import app.dao2.SetlistDao;
import app.dao2.SetlistReorderDao;
import enums.AccessLevel;
import app.enums.AppFlavor;
import enums.FavoritesAction;
import music.ChordType;
import app.enums.CifraAction;
import app.enums.DropAction;
import enums.EventKind;
import enums.SourceType;
import enums.ItemKind;
import enums.ListEntryType;
import enums.LimitMessages;
import app.enums.LineType;
import music.Note;
import enums.EventType;
import enums.PlanType;
import music.StringState;
import enums.SongKind;
import app.dto.FullRepertorioItem;
import org.apache.commons.io.FilenameUtils;
import interfaces.ListEntry;
import model.Artist;
import entity.Chord;
import app.model.LightRepertorioItem;
import app.model.Repertoire;
import model.Song;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.SubscriptionDialog;
import app.res.ViewIds;
import crypto.Crypto;
import app.session.SubscriptionManager;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.lang3.time.DateUtils;
import net.lingala.zip4j.core.ZipFile;
import chord.theory.ChordShapeA;
import chord.theory.ChordShapeB;
import chord.theory.ChordShapeFull;
import chord.theory.ChordView;

import com.gardetix.ApplicationCymeTra;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.AppEventBus;
import com.gardetix.modelo.ListPair;
import com.gardetix.modelo.PairCollection;
import com.gardetix.modelo.ListItem;
import com.gardetix.modelo.SessionHolder;
import com.gardetix.modelo.TypedItem;
import com.gardetix.modelo.volley.Artista;
import com.gardetix.modelo.volley.Cifra;
import com.gardetix.modelo.volley.Musica;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Declared abstract and made only of static methods; its only fields are the logger and two
 * compiled patterns.
 */
public abstract class CifraUtils {

	/**
	 * Most methods catch Exception, log it here and return null, false or -1 instead of throwing,
	 * so callers must check those results rather than wait for an exception.
	 */
	protected static final Logger LOG = Logger.getLogger(CifraUtils.class);
	private static final Pattern LEADING_SPACES = Pattern.compile("^\\s+");
	/**
	 * Matches the run of whitespace at the end of a line; trimTrailing uses it so that leading
	 * indentation, which lines chords up over lyrics, is kept.
	 */
	private static final Pattern TRAILING_SPACES = Pattern.compile("\\s+$");
	
	/**
	 * Joins the five fragments in the order one, two, three, four, five, which is not the order
	 * they are declared in, and passes the result through decodeString, which lowers every
	 * character by one. shareCifra and shareCifraWithDetails append encodeString of the artist
	 * name and run the whole through Crypto.encrypt to get the zip password, so changing any
	 * fragment or the join order stops stored chord text from opening.
	 */
	public static String buildKeyString() {
		return decodeString(getKeyPartOne() + getKeyPartTwo() + getKeyPartThree() + getKeyPartFour() + getKeyPartFive());
	}
	
	/**
	 * Each getKeyPart method returns a fixed fragment built from a character code and literals;
	 * they matter only as inputs to buildKeyString.
	 */
	public static String getKeyPartFive() {
		return String.valueOf((char)50) + "o" + "4";
	}
	
	public static String getKeyPartFour() {
		return String.valueOf((char)103) + "M";
	}
	
	public static String getKeyPartOne() {
		return String.valueOf((char)170) + "j";
	}
	
	public static String getKeyPartTwo() {
		return String.valueOf((char)103) + "\u00af";
	}
	
	public static String getKeyPartThree() {
		return String.valueOf((char)65) + "1" + "g";
	}
	
	/**
	 * Returns a map from each input chord to the same chord moved one semitone up (maisMeioTom) or
	 * down (menosMeioTom). Each note run from splitChordSymbols is first swapped for a unique
	 * placeholder, then each placeholder is replaced by the neighbour of the run's sharp spelling
	 * from flatsToSharps. Example going up: "Bb7" gives the run "Bb" and the sharp "A#", the text
	 * becomes "_0_7", and A# at index 1 becomes B at index 2, so "Bb7" maps to "B7". Repeated
	 * chords in the list collapse into one key.
	 */
	public static HashMap transposeChords(List<String> acordes, CifraAction acao) {
		
		HashMap<String, String> mapeamento = new HashMap<String, String>();
		
		ArrayList<String> notas = new ArrayList<String>();
		
		// Twelve sharp names starting at A. Only neighbour lookups use this list and they wrap at
		// both ends, so its starting note does not change any result, unlike the C-based order of
		// getAllNotes.
		notas.add("A");
		notas.add("A#");
		notas.add("B");
		notas.add("C");
		notas.add("C#");
		notas.add("D");
		notas.add("D#");
		notas.add("E");
		notas.add("F");
		notas.add("F#");
		notas.add("G");
		notas.add("G#");
		
		for (String acorde : acordes) {
			
			List<String> partesAcorde = CifraUtils.splitChordSymbols(acorde);
			List<String> placeholders = new ArrayList<String>();
			// Runs and their sharp spellings stay index-aligned, so index i in both lists refers
			// to the same note run.
			List<String> primeirasPartes = CifraUtils.flatsToSharps(partesAcorde);
			String acordeMapeado = acorde;
			
			// Run i gets a placeholder of an underscore, i+1 zeros and an underscore (_0_, _00_,
			// ...). Placeholders hold no note letters, so replacing a later run cannot touch an
			// earlier one; for "C#/C" the text becomes "_0_/C" and then "_0_/_00_".
			for (int i = 0; i < partesAcorde.size(); i++) {
				
				String placeholder = "_";
				
				for (int j = 0; j < i + 1; j++) 
					placeholder += "0";
				
				placeholder += "_";
				placeholders.add(placeholder);
				acordeMapeado = acordeMapeado.replace(partesAcorde.get(i), placeholder);
			}
			
			// an unknown note keeps the previously chosen one
			String novaNota = "";
			
			if (acao == CifraAction.maisMeioTom) {
				
				for (int i = 0; i < partesAcorde.size(); i++) {
					
					String placeholder = placeholders.get(i);
					int posicao = notas.indexOf(primeirasPartes.get(i));
					
					// Indexes 0 to 10 move one step up; index 11 (G#) wraps to A at index 0.
					if (posicao < notas.size() - 1) {
						posicao = posicao + 1;
						novaNota = notas.get(posicao);
					} else if (posicao == notas.size() - 1) {						
						novaNota = notas.get(0);
					}
									
					acordeMapeado = acordeMapeado.replace(placeholder, novaNota);
				}
			} else if (acao == CifraAction.menosMeioTom) {
				
				for (int i = 0; i < partesAcorde.size(); i++) {
					
					String placeholder = placeholders.get(i);
					int posicao = notas.indexOf(primeirasPartes.get(i));
					
					// Indexes 1 to 11 move one step down; index 0 (A) wraps to G# at the last
					// index.
					if (posicao > 0) {
						posicao = posicao - 1;
						novaNota = notas.get(posicao);
					} else if (posicao == 0) {						
						novaNota = notas.get(notas.size() - 1);
					}
									
					acordeMapeado = acordeMapeado.replace(placeholder, novaNota);
				}
			}
		
			mapeamento.put(acorde, acordeMapeado);
		}
				
		return mapeamento;
	}
	
	/**
	 * Counts the semitone steps going up from the first note to the second along getAllNotes.
	 * Counting starts once the cursor reaches the first note, and each note passed before the
	 * second one adds one. Example: C to E passes C, C#, D and D#, so the result is 4; equal notes
	 * give 0 because the start and the match happen in the same pass. buildTransposeMap uses this
	 * count as the shift for every chord.
	 */
	public static Integer countNotesBetween(Note primeiraNota, Note segundaNota) {
		
		boolean achou = false;
		boolean iniciou = false;
		Integer contador = 0;
		
		RotatingList notas = getAllNotes();		

		while (!achou) {							
			
			// Notes are enum constants, so the identity comparison is exact.
			if (notas.current() == primeiraNota)			
				iniciou = true;
			
			if (iniciou) {
				if (notas.current() == segundaNota) 			
					achou = true;
				else 
					contador++;
			}
			
			notas.next();
		}
				
		return contador;
	}
	
	/**
	 * Builds a new list on each call, in ascending semitone order from C, so a caller moving the
	 * cursor with next() never affects another caller; countNotesBetween and transposeNote depend
	 * on this order.
	 */
	public static RotatingList getAllNotes() {
		
		RotatingList notas = new RotatingList();
		
		notas.add(Note.C);
		notas.add(Note.C_sustenido);
		notas.add(Note.D);
		notas.add(Note.D_sustenido);
		notas.add(Note.E);
		notas.add(Note.F);
		notas.add(Note.F_sustenido);
		notas.add(Note.G);
		notas.add(Note.G_sustenido);
		notas.add(Note.A);
		notas.add(Note.A_sustenido);
		notas.add(Note.B);
		
		return notas;
	}
	
	/**
	 * Makes a new list holding the same elements in order; because of the cast, any element that
	 * is not a Note throws ClassCastException.
	 */
	public static List copyList(List lista) {
		
		List novaLista = new ArrayList(lista.size());
		
		for(Object obj : lista)
			novaLista.add((Note)obj);
		
		return novaLista;
	}
	
	/**
	 * Turns the ordinal indicator (U+00BA) and the word "dim" into the degree sign (U+00B0), so
	 * text passed on afterwards carries a single diminished marker.
	 */
	public static String normalizeDegreeSign(String letra) {
		
		return letra.replace("\u00ba", "\u00b0").replace("dim", "\u00b0");
	}
	
	/**
	 * Returns the note runs in a chord, in order: each maximal run of the characters A to G, 'b'
	 * and '#', where any other character ends a run. A run that is only "b" is dropped when a
	 * following character ends it. Example: "Bb7/F#" gives ["Bb", "F#"] and "G#m" gives ["G#"],
	 * while lowercase text such as "dim" or "add9" adds nothing. An empty string gives an empty
	 * list.
	 */
	public static List<String> splitChordSymbols(String chord) {
		
		String currentSymbol = "";	
		List<String> symbols = new ArrayList<String>();
		
		for (int j = 0; j < chord.length(); j++) {
			
			if (!"ABCDEFGb#".contains(String.valueOf(chord.charAt(j))) && chord.charAt(j) != 'b' && chord.charAt(j) != '#') {
			
				if (!(currentSymbol.length() == 1 && currentSymbol.equals("b"))) {
										
					if (!currentSymbol.equals(""))
						symbols.add(currentSymbol);
				}
				
				currentSymbol = "";				
			} else 
				currentSymbol += String.valueOf(chord.charAt(j));			
		}
		
		// The last run has no following character to end it, so it is added here.
		if (currentSymbol.length() > 0)
			symbols.add(currentSymbol);
		
		return symbols;
	}
	
	
	/**
	 * Returns a list of the same size and order with flat spellings changed to sharps: Ab, Bb, Db,
	 * Eb and Gb become their sharps, Cb becomes B and Fb becomes E. A part with no 'b' is copied
	 * unchanged. A part containing 'b' that is not one of the seven keys gives null at that index,
	 * which buildTransposeMap and replaceFlatChords check for.
	 */
	public static List flatsToSharps(List<String> acordes) {
		
		HashMap<String,String> acordesBemol = new HashMap<String,String>();
		acordesBemol.put("Ab","G#");
		acordesBemol.put("Bb","A#");
		acordesBemol.put("Cb","B");
		acordesBemol.put("Db","C#");
		acordesBemol.put("Eb","D#");
		acordesBemol.put("Fb","E");
		acordesBemol.put("Gb","F#");
		
		List<String> acordesSustenido = new ArrayList<String>();
		
		for (String primeiraParte : acordes) 
			
			if (primeiraParte.contains("b")) 
				acordesSustenido.add(acordesBemol.get(primeiraParte));
			else 
				acordesSustenido.add(primeiraParte);
			
		return acordesSustenido;
	}
	
	/**
	 * Finds every extension named anywhere in the chord text. Each if/else chain adds at most one
	 * type, and inside a chain the '-' and '+' forms and "7M" are tested before the plain form so
	 * that they win. Matching is by substring, so one chord can add several types: "Am7(9)" gives
	 * [com7, com9], while "C7M" gives only com7_maior. A degree sign or "dim" adds diminuto last.
	 */
	public static List<ChordType> parseChordExtensions(String acorde) {
		
		ArrayList<ChordType> listaTipos = new ArrayList<ChordType>();

		if (acorde.contains("sus2-") || acorde.contains("2-")) 
			listaTipos.add(ChordType.sus2_diminuida);		
		else if (acorde.contains("sus2+") || acorde.contains("2+")) 
			listaTipos.add(ChordType.sus2_aumentada);		
		else if (acorde.contains("sus2") || acorde.contains("2"))
			listaTipos.add(ChordType.sus2);
		
		if (acorde.contains("add2-")) 
			listaTipos.add(ChordType.add2_diminuida);
		else if (acorde.contains("add2+")) 
			listaTipos.add(ChordType.add2_aumentada);
		else if (acorde.contains("add2"))
			listaTipos.add(ChordType.add2);
		
		if (acorde.contains("sus4-") || acorde.contains("4-")) 
			listaTipos.add(ChordType.sus4_diminuida);		
		else if (acorde.contains("sus4+") || acorde.contains("4+")) 
			listaTipos.add(ChordType.sus4_aumentada);		
		else if (acorde.contains("sus4") || acorde.contains("4"))
			listaTipos.add(ChordType.sus4);
		
		if (acorde.contains("add4-")) 
			listaTipos.add(ChordType.add4_diminuida);
		else if (acorde.contains("add4+")) 
			listaTipos.add(ChordType.add4_aumentada);
		else if (acorde.contains("add4")) 
			listaTipos.add(ChordType.add4);
		
		if (acorde.contains("5-")) 
			listaTipos.add(ChordType.com5_diminuida);
		else if (acorde.contains("5+")) 
			listaTipos.add(ChordType.com5_aumentada);
		else if (acorde.contains("5")) 
			listaTipos.add(ChordType.com5);
						
		if (acorde.contains("add6-")) 
			listaTipos.add(ChordType.add6_diminuida);
		else if (acorde.contains("add6+")) 
			listaTipos.add(ChordType.add6_aumentada);
		else if (acorde.contains("add6")) 
			listaTipos.add(ChordType.add6);
		
		if (acorde.contains("7M")) 
			listaTipos.add(ChordType.com7_maior);
		else if (acorde.contains("7")) 
			listaTipos.add(ChordType.com7);
						
		if (acorde.contains("add9-")) 
			listaTipos.add(ChordType.add9_diminuida);
		else if (acorde.contains("add9+"))
			listaTipos.add(ChordType.add9_aumentada);
		else if (acorde.contains("add9")) 
			listaTipos.add(ChordType.add9);
		else if (acorde.contains("9-")) 
			listaTipos.add(ChordType.com9_diminuida);
		else if (acorde.contains("9+")) 
			listaTipos.add(ChordType.com9_aumentada);
		else if (acorde.contains("9"))
			listaTipos.add(ChordType.com9);
		
		if (acorde.contains("add11-")) 
			listaTipos.add(ChordType.add11_diminuida);
		else if (acorde.contains("add11+"))
			listaTipos.add(ChordType.add11_aumentada);
		else if (acorde.contains("add11")) 
			listaTipos.add(ChordType.add11);
		else if (acorde.contains("11-")) 
			listaTipos.add(ChordType.com11_diminuida);
		else if (acorde.contains("11+"))
			listaTipos.add(ChordType.com11_aumentada);
		else if (acorde.contains("11")) 
			listaTipos.add(ChordType.com11);
		
		if (acorde.contains("add13-")) 
			listaTipos.add(ChordType.add13_diminuida);
		else if (acorde.contains("add13+"))
			listaTipos.add(ChordType.add13_aumentada);
		else if (acorde.contains("add13")) 
			listaTipos.add(ChordType.add13);
		else if (acorde.contains("13-")) 
			listaTipos.add(ChordType.com13_diminuida);
		else if (acorde.contains("13+"))
			listaTipos.add(ChordType.com13_aumentada);
		else if (acorde.contains("13")) 
			listaTipos.add(ChordType.com13);
		
						
		if (acorde.contains("\u00b0") || acorde.contains("dim")) 
			listaTipos.add(ChordType.diminuto);		
		
		return listaTipos;
	}
	
	/**
	 * Maps one whole token, ignoring case, to its ChordType. The token can be an extension such as
	 * "sus4", "9-" or "add13+", a diminished form, or a bare sharp-spelled note, which gives a
	 * bass type ("F#" gives baixo_F_sustenido). Anything else, including flats like "Bb" and a
	 * lone "m", returns null. Because case is ignored, "7m" also returns com7_maior.
	 */
	public static ChordType parseChordQuality(String acorde) {
		
		ChordType qualidade = null;
		
		if (acorde.equalsIgnoreCase("sus2")) 
			qualidade = ChordType.sus2;	
		else if (acorde.equalsIgnoreCase("sus2-"))	
			qualidade = ChordType.sus2_diminuida;			
		else if (acorde.equalsIgnoreCase("sus2+"))	
			qualidade = ChordType.sus2_aumentada;		
		else if (acorde.equalsIgnoreCase("add2")) 
			qualidade = ChordType.add2;	
		else if (acorde.equalsIgnoreCase("add2-"))	
			qualidade = ChordType.add2_diminuida;			
		else if (acorde.equalsIgnoreCase("add2+"))	
			qualidade = ChordType.add2_aumentada;	
		else if (acorde.equalsIgnoreCase("sus4")) 
			qualidade = ChordType.sus4;	
		else if (acorde.equalsIgnoreCase("sus4-"))	
			qualidade = ChordType.sus4_diminuida;			
		else if (acorde.equalsIgnoreCase("sus4+"))	
			qualidade = ChordType.sus4_aumentada;		
		else if (acorde.equalsIgnoreCase("add4")) 
			qualidade = ChordType.add4;	
		else if (acorde.equalsIgnoreCase("add4-"))	
			qualidade = ChordType.add4_diminuida;			
		else if (acorde.equalsIgnoreCase("add4+"))	
			qualidade = ChordType.add4_aumentada;		
		else if (acorde.equalsIgnoreCase("5")) 
			qualidade = ChordType.com5;	
		else if (acorde.equalsIgnoreCase("5-"))	
			qualidade = ChordType.com5_diminuida;			
		else if (acorde.equalsIgnoreCase("5+"))	
			qualidade = ChordType.com5_aumentada;	
		else if (acorde.equalsIgnoreCase("add6")) 
			qualidade = ChordType.add6;	
		else if (acorde.equalsIgnoreCase("add6-"))	
			qualidade = ChordType.add6_diminuida;			
		else if (acorde.equalsIgnoreCase("add6+"))	
			qualidade = ChordType.add6_aumentada;	
		else if (acorde.equalsIgnoreCase("7")) 	
			qualidade = ChordType.com7;			
		else if (acorde.equalsIgnoreCase("7M"))	
			qualidade = ChordType.com7_maior;
		else if (acorde.equalsIgnoreCase("9"))	
			qualidade = ChordType.com9;	
		else if (acorde.equalsIgnoreCase("9-"))	
			qualidade = ChordType.com9_diminuida;
		else if (acorde.equalsIgnoreCase("9+"))	
			qualidade = ChordType.com9_aumentada;
		else if (acorde.equalsIgnoreCase("add9")) 
			qualidade = ChordType.add9;	
		else if (acorde.equalsIgnoreCase("add9-"))	
			qualidade = ChordType.add9_diminuida;			
		else if (acorde.equalsIgnoreCase("add9+"))	
			qualidade = ChordType.add9_aumentada;	
		else if (acorde.equalsIgnoreCase("11"))	
			qualidade = ChordType.com11;	
		else if (acorde.equalsIgnoreCase("11-"))	
			qualidade = ChordType.com11_diminuida;
		else if (acorde.equalsIgnoreCase("11+"))	
			qualidade = ChordType.com11_aumentada;
		else if (acorde.equalsIgnoreCase("add11")) 
			qualidade = ChordType.add11;	
		else if (acorde.equalsIgnoreCase("add11-"))	
			qualidade = ChordType.add11_diminuida;			
		else if (acorde.equalsIgnoreCase("add11+"))	
			qualidade = ChordType.add11_aumentada;	
		else if (acorde.equalsIgnoreCase("13"))	
			qualidade = ChordType.com13;	
		else if (acorde.equalsIgnoreCase("13-"))	
			qualidade = ChordType.com13_diminuida;
		else if (acorde.equalsIgnoreCase("13+"))	
			qualidade = ChordType.com13_aumentada;
		else if (acorde.equalsIgnoreCase("add13")) 
			qualidade = ChordType.add13;	
		else if (acorde.equalsIgnoreCase("add13-"))	
			qualidade = ChordType.add13_diminuida;			
		else if (acorde.equalsIgnoreCase("add13+"))	
			qualidade = ChordType.add13_aumentada;			
		else if (acorde.equalsIgnoreCase("\u00b0") || acorde.equalsIgnoreCase("dim")) 
			qualidade = ChordType.diminuto;	
		else if (acorde.equalsIgnoreCase("C")) 
			qualidade = ChordType.baixo_C;					
		else if (acorde.equalsIgnoreCase("C#"))
			qualidade = ChordType.baixo_C_sustenido;	
		else if (acorde.equalsIgnoreCase("D")) 
			qualidade = ChordType.baixo_D;					
		else if (acorde.equalsIgnoreCase("D#"))
			qualidade = ChordType.baixo_D_sustenido;				
		else if (acorde.equalsIgnoreCase("E")) 
			qualidade = ChordType.baixo_E;
		else if (acorde.equalsIgnoreCase("F")) 
			qualidade = ChordType.baixo_F;	
		else if (acorde.equalsIgnoreCase("F#")) 
			qualidade = ChordType.baixo_F_sustenido;	
		else if (acorde.equalsIgnoreCase("G")) 
			qualidade = ChordType.baixo_G;
		else if (acorde.equalsIgnoreCase("G#")) 
			qualidade = ChordType.baixo_G_sustenido;	
		else if (acorde.equalsIgnoreCase("A")) 
			qualidade = ChordType.baixo_A;
		else if (acorde.equalsIgnoreCase("A#")) 
			qualidade = ChordType.baixo_A_sustenido;			
		else if (acorde.equalsIgnoreCase("B")) 
			qualidade = ChordType.baixo_B;			
		
		return qualidade;
	}
	
	/**
	 * Returns the note letters at the start of the text after the last '/', taking characters from
	 * A to G and '#'. Example: "Am7/G" gives "G" and "D/F#" gives "F#". A null input, a chord with
	 * no '/', or a last part that starts with any other character returns null.
	 */
	public static String extractBassNote(String acorde) {
		
		if (acorde == null)
			return null;
		
		String noteSymbol = null;
		String noteSymbolParcial = "";		
		String [] partesAcorde = acorde.split("/");
		
		if (partesAcorde.length > 1) {
			
			String possibleNote = partesAcorde[partesAcorde.length - 1];
			
			for (int i = 0; i < possibleNote.length(); i++) {
				
				if ("ABCDEFG#".contains(String.valueOf(possibleNote.charAt(i)))) 
					noteSymbolParcial = noteSymbolParcial + possibleNote.charAt(i);
				else break;						
			}
		} 
		
		if (!noteSymbolParcial.equals(""))
			noteSymbol = noteSymbolParcial;
		
		return noteSymbol;
	}
	
	/**
	 * Moves the cursor of a fresh getAllNotes list to the given note, then calls next() meiosTons
	 * times and returns the note under the cursor. Example: E with 3 steps passes F and F# and
	 * ends on G. Zero or a negative count returns the note itself because the loop does not run.
	 */
	public static Note transposeNote(Note nota, int meiosTons) {
		
		boolean achou = false;
		
		RotatingList notas = getAllNotes();		

		while (!achou) {							
			
			if (notas.current() != nota) 
				notas.next();	
			else 
				achou = true;
						
		}
		
		for (int k = 0; k < meiosTons; k++) 
			notas.next();
		
		return (Note)notas.current();		
	}
	
	/**
	 * True only for the five sharp notes listed by getSharpNotes; every natural note returns
	 * false.
	 */
	public static boolean isSharpNote(Note nota) {
		
		return CifraUtils.getSharpNotes().contains(nota);
	}
	
	public static RotatingList getSharpNotes() {
		
		RotatingList notas = new RotatingList();
		
		notas.add(Note.C_sustenido);
		notas.add(Note.D_sustenido);		
		notas.add(Note.F_sustenido);
		notas.add(Note.G_sustenido);
		notas.add(Note.A_sustenido);
		
		return notas;
	}
	
	/**
	 * Gives the sharp spelling of a note and is the inverse of stringToNote; a null note throws
	 * NullPointerException at the switch.
	 */
	public static String noteToString(Note nota) {
		
		String letraNota = null;
		
		switch (nota) {
		
	    case C:   

		    letraNota = "C";
		   
		    break;
		
	    case C_sustenido:   

		    letraNota = "C#";	    	    	   
	    	    	
			break;
			
	    case D:   

		    letraNota = "D";
	    	    	
			break;
			
	    case D_sustenido:   

		    letraNota = "D#";	    	    	   
	    	    	
			break;
			
	    case E:   

		    letraNota = "E";
		   
		    break;
		
	    case F:   

		    letraNota = "F";
	    	    	
			break;
			
	    case F_sustenido:   

		    letraNota = "F#";	    	    	   
	    	    	
			break;
			
	    case G:   

		    letraNota = "G";
	    	    	
			break;
			
	    case G_sustenido:   

		    letraNota = "G#";	    	    	   
	    	    	
			break;
	    	
	    case A:   

		    letraNota = "A";
	    	    	
			break;
			
	    case A_sustenido:   

		    letraNota = "A#";	    	    	   
	    	    	
			break;
			
	    case B:   

		    letraNota = "B";
	    	    	
			break;
		}
		
		return letraNota;
	}
	
	/**
	 * Accepts only the twelve sharp spellings and ignores case; flats, empty text and anything
	 * else return null, which buildTransposeMap uses to leave a part unchanged. A null argument
	 * throws NullPointerException.
	 */
	public static Note stringToNote(String nota) {
		
		Note enumNota = null;
	    	    
	    if (nota.equalsIgnoreCase("C")) 
	    	enumNota = Note.C;
	    else if (nota.equalsIgnoreCase("C#")) 
	    	enumNota = Note.C_sustenido;
	    else if (nota.equalsIgnoreCase("D")) 
	    	enumNota = Note.D;
	    else if (nota.equalsIgnoreCase("D#")) 
	    	enumNota = Note.D_sustenido;
	    else if (nota.equalsIgnoreCase("E")) 
	    	enumNota = Note.E;
	    else if (nota.equalsIgnoreCase("F")) 
	    	enumNota = Note.F;
	    else if (nota.equalsIgnoreCase("F#")) 
	    	enumNota = Note.F_sustenido;
	    else if (nota.equalsIgnoreCase("G")) 
	    	enumNota = Note.G;
	    else if (nota.equalsIgnoreCase("G#")) 
	    	enumNota = Note.G_sustenido;
	    else if (nota.equalsIgnoreCase("A")) 
	    	enumNota = Note.A;
	    else if (nota.equalsIgnoreCase("A#")) 
	    	enumNota = Note.A_sustenido;
	    else if (nota.equalsIgnoreCase("B")) 
	    	enumNota = Note.B;
		
		return enumNota;
	}
	
	/**
	 * Returns a value from limiteInferior up to but not including limiteSuperior, so (3, 6) gives
	 * 3, 4 or 5. When the upper bound is not greater than the lower one, nextInt throws
	 * IllegalArgumentException, which is logged, and -1 is returned.
	 */
	public static int randomBetween(int limiteInferior, int limiteSuperior) {
		
		int numeroAleatorio = -1;
		
		try {
		
			Random r = new Random();
			numeroAleatorio = limiteInferior + r.nextInt( limiteSuperior - limiteInferior );
				
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		
		return numeroAleatorio;
	}
	
	/**
	 * Rewrites bolded chords through a map from old text to new. Each replacement gets a trailing
	 * underscore so that a later key cannot match a chord that was already replaced, and the
	 * markers are stripped at the end. Example with C to D and D to E: "<b>C</b>" becomes
	 * "<b>D_</b>", key D does not match it, and the result is "<b>D</b>" in whatever order the
	 * HashMap yields its keys. Only text wrapped exactly as <b>key</b> is changed.
	 */
	public static String replaceBoldTerms(HashMap mapabbs, String texto) {
		
		Iterator<String> chavesMapaBBs = mapabbs.keySet().iterator();
		
		while(chavesMapaBBs.hasNext()) {
			
			String chave = chavesMapaBBs.next();
			String valor = (String)mapabbs.get(chave);	
    		texto = texto.replace("<b>" + chave + "</b>", "<b>" + valor + "_</b>");
		}
		
		return texto.replace("_</b>", "</b>");
	}
	
	public static String trimTrailing(String txt) {
		return TRAILING_SPACES.matcher(txt).replaceAll("");
	}
	
	/**
	 * Splits one line into pieces that fit lineSize for display. First, the two-character sequence
	 * backslash-t (not a tab character) becomes four spaces. A line that fits is returned as one
	 * trimmed piece, and null gives an empty list. Longer lines are cut repeatedly; each piece
	 * loses its trailing whitespace but keeps its leading spaces.
	 */
	public static List wrapLyricLine(String txt, int lineSize) {
		
		List res = new ArrayList();
		
		if(txt != null) {
			
			String toWrap = txt.replace("\\t", "    ");
			boolean isTabLine = looksLikeTabLine(toWrap);
		
			if(toWrap.length() <= lineSize) {
				res.add(trimTrailing(toWrap));
				return res;
			}
			
			String rest = toWrap;
			
			do {
			
				if(rest.length() > lineSize) {
					
					// The default cut falls at lineSize - 1, so a forced cut gives at most
					// lineSize - 1 characters. A lyric line is cut instead at its last space
					// within the first lineSize characters, unless there is none or it sits at
					// index 0. Tab lines always cut at the fixed column so their columns stay
					// aligned. Example with lineSize 8: "hello world foo" gives "hello", " world"
					// and " foo", because the space at each cut starts the next piece.
					int lastSpaceIndex = lineSize - 1;
					
					if(!(rest.charAt(lastSpaceIndex) == ' ') && !isTabLine) {
						
						int tempLastSpaceIndex = rest.substring(0, lineSize).lastIndexOf(" ");
						if(tempLastSpaceIndex != -1 && tempLastSpaceIndex != 0) lastSpaceIndex = tempLastSpaceIndex ;
						
					}
				
					res.add(trimTrailing(rest.substring(0, lastSpaceIndex)));
					rest = rest.substring(lastSpaceIndex, rest.length());
					
				} else {
					res.add(trimTrailing(rest));
					rest = "";
				}
				
			} while(rest.length() > 0);
			
			// After the loop rest is empty, so this adds one more empty piece only when the whole
			// input was whitespace longer than lineSize.
			if(toWrap.trim().equals(rest.trim())) 
				res.add(trimTrailing(rest));
				
		}
		
		return res;
	}
	
	/**
	 * Treats a line as tablature when it contains '|', "--", or a '-' directly followed by a digit
	 * from 0 to 5. splitIntoBlocks puts such lines with the chord lines, and wrapLyricLine cuts
	 * them at a fixed column.
	 */
	public static boolean looksLikeTabLine(String line) {
		
	    if(line.contains("|")  || line.contains("--") 
		    || line.contains("-0") || line.contains("-1") || line.contains("-2") 
		    || line.contains("-3") || line.contains("-4") || line.contains("-5"))
	    	return true;
	    else
	    	return false;
	}
	
	/**
	 * Converts through the float's value widened to double, and BigDecimal.valueOf(double) uses
	 * Double.toString, so 0.1f gives 0.10000000149011612. NaN or an infinity throws
	 * NumberFormatException, which is logged, and null is returned.
	 */
	public static BigDecimal toBigDecimal(float valor) {
		
		try {
			return BigDecimal.valueOf(valor);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		
		return null;
	}
	
	/**
	 * Builds display rows from stored artists and suggestions. Stored artists come first, in their
	 * given order, as type 0 rows with the repertoire origin. Suggestions whose name equals a
	 * stored artist's, ignoring case, are dropped. Each remaining suggestion becomes a type 9 row,
	 * inserted before the first row whose title is greater by upper-cased String.compareTo, or
	 * appended at the end. Example: with rows "Beatles" and "Queen", "Abba" goes to the top and
	 * "Zappa" to the end. The result is alphabetical only if the stored artists already were.
	 */
	public static List mergeArtistSuggestions(List<Artist> repertorioArtistas, List<Artist> sugestoes, ItemKind origemRepertorio, ItemKind origemSugestao, Context contexto) {
		
		List artistas = null;
		List artistasTemp = new ArrayList();

		if(repertorioArtistas != null) artistasTemp.addAll(repertorioArtistas);

		List sugestoesTemp = new ArrayList();
		artistas = new ArrayList();

		if(sugestoes != null) {
			
			sugestoesTemp.addAll(sugestoes);

			for(int i=0; i < sugestoesTemp.size(); i++) {

				Artist sugestao = (Artist)sugestoesTemp.get(i);

				boolean encontrouComparacao = false;

				for(int j=0; !encontrouComparacao && j < artistasTemp.size(); j++) {

					// Reads the original list with an index bounded by its copy, since both hold
					// the same artists; a null stored list leaves the copy empty, so this loop
					// never runs.
					Artist artistaRepertorio = repertorioArtistas.get(j);

					if(artistaRepertorio.getName().equalsIgnoreCase(sugestao.getName())) {
						sugestoesTemp.remove(sugestao);
						// The removal shifts the next suggestion into slot i, so the index steps
						// back to test it.
						i--;
						encontrouComparacao = true;
					}

				}

			}

		}
		
		for(Artist h : (List<Artist>)artistasTemp) {
			artistas.add(new ListItem(0, 
					h.getName(), 
					contexto.getString(ResourceIds.artistItemSubtitle),
					origemRepertorio, 
					h.getId()));
		}
		
		while(sugestoesTemp.size() > 0) {

			Artist artista = (Artist)sugestoesTemp.get(0);

			boolean adicionado = false;
			
			for(int i = 0; !adicionado && i < artistas.size(); i++) {
			
				ListItem h = (ListItem)artistas.get(i);
				String data = artista.getName();
				
				if(data.toUpperCase().compareTo(h.getTitle().toUpperCase()) < 0) {
					
					artistas.add(i, new ListItem(9, 
							artista.getName(), 
							contexto.getString(ResourceIds.artistItemSubtitle),
							origemSugestao,
							artista.getId()));

					adicionado = true;

				}
				
			}
			
			if(!adicionado)
				artistas.add(new ListItem(9, 
						artista.getName(), 
						contexto.getString(ResourceIds.artistItemSubtitle),
						origemSugestao, 
						artista.getId()));

			sugestoesTemp.remove(0);

		}
		
		return artistas;
	}
	
	/**
	 * Same merge as mergeArtistSuggestions, with three differences: suggestions that repeat a
	 * stored name are kept, the row types are 3 and 10, and suggestions are placed with
	 * compareIgnoreCase, so accents and case do not affect their position.
	 */
	public static List mergeSortedSuggestions(List<Artist> repertorioArtistas, List<Artist> sugestoes, ItemKind origemRepertorio, ItemKind origemSugestao, Context contexto) {
		
		List artistas = null;
		List artistasTemp = new ArrayList();

		if(repertorioArtistas != null) 
			artistasTemp.addAll(repertorioArtistas);

		List sugestoesTemp = new ArrayList();
		artistas = new ArrayList();

		if(sugestoes != null) 
			sugestoesTemp.addAll(sugestoes);
		
		for(Artist h : (List<Artist>)artistasTemp) {
			artistas.add(new ListItem(3, 
					h.getName(), 
					contexto.getString(ResourceIds.artistItemSubtitle),
					origemRepertorio, 
					h.getId()));
		}
		
		while(sugestoesTemp.size() > 0) {

			Artist artista = (Artist)sugestoesTemp.get(0);

			boolean adicionado = false;
			
			for(int i = 0; !adicionado && i < artistas.size(); i++) {
			
				ListItem h = (ListItem)artistas.get(i);
				
				if(compareIgnoreCase(artista.getName(), h.getTitle()) < 0) {
					
					artistas.add(i, new ListItem(10, 
							artista.getName(), 
							contexto.getString(ResourceIds.artistItemSubtitle),
							origemSugestao,
							artista.getId()));

					adicionado = true;

				}
				
			}
			
			if(!adicionado)
				artistas.add(new ListItem(10, 
						artista.getName(), 
						contexto.getString(ResourceIds.artistItemSubtitle),
						origemSugestao, 
						artista.getId()));

			sugestoesTemp.remove(0);

		}
		
		return artistas;
	}
	
	/**
	 * Builds song rows in stored order. A stored song whose name equals a suggestion's name,
	 * ignoring case and artist, is shown as that suggestion (type 8, suggestion origin and id),
	 * and the suggestion is used up. Other stored songs become type 7 rows. Leftover suggestions
	 * are then inserted alphabetically by upper-cased String.compareTo, as in
	 * mergeArtistSuggestions.
	 */
	public static List mergeRepertorioItems(List<Song> musicasRepertorio, List<Song> sugestoes, ItemKind origemRepertorio, ItemKind origemSugestao, Context contexto) {
		
		List musicas = null;
		List musicasTemp = new ArrayList();

		if(musicasRepertorio != null) musicasTemp.addAll(musicasRepertorio);

		List sugestoesTemp = new ArrayList();
		musicas = new ArrayList();

		if(sugestoes != null) sugestoesTemp.addAll(sugestoes);
		
		for(Song musicaRepertorio : (List<Song>)musicasTemp) {
			
			boolean encontrouComparacao = false;
			
			for(int j=0; !encontrouComparacao && j < sugestoesTemp.size(); j++) {

				Song p2 = (Song)sugestoesTemp.get(j);
				
				if(musicaRepertorio.getName().equalsIgnoreCase(p2.getName())) {
					musicas.add(new ListItem(8, 
									p2.getName(), 
									String.format(contexto.getString(ResourceIds.songItemSubtitle), p2.getArtist().getName()),
									origemSugestao,
									p2.getId()));
					sugestoesTemp.remove(p2);
					encontrouComparacao = true;
				}		
				
			}
			
			if(!encontrouComparacao) {
				musicas.add(new ListItem(7, 
						musicaRepertorio.getName(), 
						String.format(contexto.getString(ResourceIds.songItemSubtitle), musicaRepertorio.getArtist().getName()),
						origemRepertorio,
						musicaRepertorio.getId()));
				
			}

		}
				
		while(sugestoesTemp.size() > 0) {

			Song musica = (Song)sugestoesTemp.get(0);

			boolean adicionado = false;
			
			for(int i = 0; !adicionado && i < musicas.size(); i++) {
			
				ListItem dado = (ListItem)musicas.get(i);
				String data = musica.getName();
				
				if(data.toUpperCase().compareTo(dado.getTitle().toUpperCase()) < 0) {
					
					musicas.add(i, new ListItem(8, 
							musica.getName(), 
							String.format(contexto.getString(ResourceIds.songItemSubtitle), musica.getArtist().getName()),
							origemSugestao,
							musica.getId()));

					adicionado = true;

				}
				
			}
			
			if(!adicionado)
				musicas.add(new ListItem(8, 
						musica.getName(), 
						String.format(contexto.getString(ResourceIds.songItemSubtitle), musica.getArtist().getName()),
						origemSugestao, 
						musica.getId()));

			sugestoesTemp.remove(0);

		}
		
		return musicas;
	}
	
	/**
	 * Picks at most five songs from the stored songs and the suggestions. A stored song that
	 * matches a suggestion by name and artist name, ignoring case, is removed so that only the
	 * suggestion remains. When exactly five stored songs are left, suggestions with an access
	 * count of 0 are dropped. The rest are ranked by CountDescendingComparator, cut to the first
	 * five, re-sorted by TitleComparator and turned into type 7 (stored) or type 8 (suggested)
	 * rows.
	 */
	public static List mergeFavoriteSuggestions(List<Song> repertorioMusicas, List<Song> sugestoes, ItemKind origemRepertorio, ItemKind origemSugestao, Context contexto) {

		List repertorio = new ArrayList();		
		List repertorioTemp = new ArrayList();
		List sugestoesTemp = new ArrayList();		

		if(repertorioMusicas != null) repertorioTemp.addAll(repertorioMusicas);		
		if(sugestoes != null) {
			
			sugestoesTemp.addAll(sugestoes);
			
			for(int i=0; i < repertorioTemp.size(); i++) {

				Song musica1 = (Song)repertorioTemp.get(i);														
				boolean encontrouComparacao = false;

				for(int j=0; !encontrouComparacao && j < sugestoesTemp.size(); j++) {

					Song musica2 = (Song)sugestoesTemp.get(j);

					if((musica2.getName().equalsIgnoreCase(musica1.getName()) &&
							musica2.getArtist().getName().equalsIgnoreCase(musica1.getArtist().getName()))) {
						repertorioTemp.remove(musica1);
						// The stored list shrank at i, so stepping back keeps the next stored song
						// from being skipped.
						i--;																		
						encontrouComparacao = true;
					}

				}

			}

		}
				
		if(repertorioTemp.size() == 5)			
			for(int i = 0; i < sugestoesTemp.size(); i++) 			
				if(((Song)sugestoesTemp.get(i)).getAccessCount().intValue() == 0) {										
					// Same step-back rule: the next suggestion has moved into slot i.
					sugestoesTemp.remove(i);
					i--;					
				}
			
		
		List itensLista = new ArrayList();
		
		for(Song m : (List<Song>)repertorioTemp)			
			itensLista.add(new ItemPair(m, origemRepertorio));
				
		for(Song m : (List<Song>)sugestoesTemp)			
			itensLista.add(new ItemPair(m, origemSugestao));								
						
		Collections.sort(itensLista, new CountDescendingComparator());			
		
		if(itensLista.size() > 5) {
			// subList is a view over the ranked list, so the second sort reorders only those first
			// five items.
			List listaTemporaria = itensLista.subList(0, 5);
			itensLista = listaTemporaria;
		}
				
		Collections.sort(itensLista, new TitleComparator());
		
		for(ItemPair par : (List<ItemPair>)itensLista) {
			
			if(par.getSecond() == origemRepertorio) {
				
				repertorio.add(new ListItem(7, 
						par.getFirst().getName(), 
						String.format(contexto.getString(ResourceIds.songItemSubtitle), par.getFirst().getArtist().getName()),
						par.getSecond(),  
						par.getFirst().getId()));
				
			} else if(par.getSecond() == origemSugestao) {
				
				repertorio.add(new ListItem(8, 
						par.getFirst().getName(), 
						String.format(contexto.getString(ResourceIds.songItemSubtitle), par.getFirst().getArtist().getName()),
						par.getSecond(),  
						par.getFirst().getId()));
				
			}

		}

		return repertorio;
	}
	
	/**
	 * Artist version of mergeFavoriteSuggestions with the opposite duplicate rule: a suggestion
	 * that matches a stored artist by name is dropped and the stored artist is kept. With exactly
	 * five stored artists, suggestions with zero access are dropped. The rest are ranked by
	 * IdDescendingComparator, cut to five, re-sorted by NameComparator and emitted as type 0 or
	 * type 9 rows.
	 */
	public static List mergeLimitedSuggestions(List<Artist> repertorioArtistas, List<Artist> sugestoes, ItemKind origemRepertorio, ItemKind origemSugestao, Context contexto) {

		List result = null;
		List fullRepertorio = new ArrayList();
		List fullSugestoes = new ArrayList();
		
		if(repertorioArtistas != null) fullRepertorio.addAll(repertorioArtistas);		
		if(sugestoes != null) {

			fullSugestoes.addAll(sugestoes);

			for(int i=0; i < fullSugestoes.size(); i++) {

				Artist sugestao = (Artist)fullSugestoes.get(i);														
				boolean encontrouComparacao = false;

				for(int j=0; !encontrouComparacao && j < fullRepertorio.size(); j++) {

					Artist artistaRepertorio = (Artist)fullRepertorio.get(j);

					if((artistaRepertorio.getName().equalsIgnoreCase(sugestao.getName()))) {
						fullSugestoes.remove(sugestao);
						i--;																		
						encontrouComparacao = true;
					}

				}

			}

		}
				

		if(fullRepertorio.size() == 5)			
			for(int k=0; k<fullSugestoes.size(); k++)			
				if(((Artist)fullSugestoes.get(k)).getAccessCount().intValue() == 0) {										
					fullSugestoes.remove(k);
					k--;					
				}
		
		List listaItens = new ArrayList();
		
		for(Artist h : (List<Artist>)fullRepertorio)			
			listaItens.add(new ArtistPair(h, origemRepertorio));
		for(Artist h : (List<Artist>)fullSugestoes)			
			listaItens.add(new ArtistPair(h, origemSugestao));									
						
		Collections.sort(listaItens, new IdDescendingComparator());			
		
		if(listaItens.size() > 5) {
			
			List listaTemporaria = listaItens.subList(0, 5);
			listaItens = listaTemporaria;
			
		}
				
		Collections.sort(listaItens, new NameComparator());
		result = new ArrayList();
		
		for(ArtistPair par : (List<ArtistPair>)listaItens) {
			
			if(par.getSecond() == origemRepertorio) {
				
				result.add(new ListItem(0, 
						((Artist)par.getFirst()).getName(), 
						contexto.getString(ResourceIds.artistItemSubtitle),
						par.getSecond(),  
						((Artist)par.getFirst()).getId()));
				
			} else if(par.getSecond() == origemSugestao) {
				
				result.add(new ListItem(9, 
						((Artist)par.getFirst()).getName(), 
						contexto.getString(ResourceIds.artistItemSubtitle),
						par.getSecond(),  
						((Artist)par.getFirst()).getId()));
				
			}

		}

		return result;
	}
	
	/**
	 * Counts the fingered dots of a six-string shape up to the dot on string column startFret. A 6
	 * x 6 grid is indexed [fret][column], with string 1 in column 5 down to string 6 in column 0.
	 * A shape whose position is above 0 adds one. Frets 1 to 5 are then scanned row by row,
	 * columns left to right, counting each dot and stopping after the first dot in column
	 * startFret. A fret outside 0 to 5 throws, which is logged, and null is returned.
	 */
	public static Integer countChordFrets(Integer startFret, ChordShapeFull shape) {
		
		Integer numFrets = 0;
		boolean found = false;
		
		try {
			
			int [][] positions = new int [6][6];
			
			for(Integer i = 0; i < 6; i++) 
				for(Integer j = 0; j < 6; j++) 
					positions[i][j] = 0;
			
			// Each string marks exactly one cell; fret 0 lands in row 0, which the scan below
			// skips, so open strings never count.
			positions[shape.getString1Fret()][5] = 1;
			positions[shape.getString2Fret()][4] = 1;
			positions[shape.getString3Fret()][3] = 1;
			positions[shape.getString4Fret()][2] = 1;
			positions[shape.getString5Fret()][1] = 1;
			positions[shape.getString6Fret()][0] = 1;
			
			if(shape.getPosition() > 0)
				numFrets++;
				
			// Example: string 1 on fret 1, string 2 on fret 2, the others open, position 0 and
			// startFret 4. Row 1 has a dot in column 5 (count 1) and row 2 a dot in column 4
			// (count 2, stop), so the result is 2. If no dot lies in column startFret, every dot
			// is counted.
			for(Integer k = 1; k < 6 && !found; k++) {						
				for(Integer l = 0; l < 6 && !found; l++) {
					if(positions[k][l] == 1) {						
						numFrets++;						
						if(l == startFret)
							found = true;						
					}						
				}					
			}
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
		
		return numFrets;
	}
	
	/**
	 * Four-string version of countChordFrets for ChordShapeB. It uses a 6 x 4 grid with string 2
	 * in column 3, string 3 in column 2, string 1 in column 1 and string 4 in column 0, and a
	 * barre above 0 adds one. The same scan over frets 1 to 5 counts dots up to the first one in
	 * column startFret, and a fret outside 0 to 5 gives null.
	 */
	public static Integer countUkuleleFrets(Integer startFret, ChordShapeB shape) {
		
		Integer numFrets = 0;
		boolean found = false;
		
		try {
			
			int [][] positions = new int [6][4];
			
			for(Integer i = 0; i < 6; i++) 
				for(Integer j = 0; j < 4; j++) 
					positions[i][j] = 0;
			
			positions[shape.getString2Fret()][3] = 1;
			positions[shape.getString3Fret()][2] = 1;
			positions[shape.getString1Fret()][1] = 1;
			positions[shape.getString4Fret()][0] = 1;
			
			if(shape.getBarre() > 0)
				numFrets++;
				
			for(Integer k = 1; k < 6 && !found; k++) {						
				for(Integer l = 0; l < 4 && !found; l++) {
					if(positions[k][l] == 1) {						
						numFrets++;						
						if(l == startFret)
							found = true;						
					}						
				}					
			}
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
		
		return numFrets;
	}
	
	/**
	 * Four-string version for ChordShapeA. It differs from countUkuleleFrets only in the column
	 * order: string 3 in column 3, string 2 in column 2, string 1 in column 1 and string 4 in
	 * column 0. Changing that order changes which dot stops the count.
	 */
	public static Integer countBassChordFrets(Integer startFret, ChordShapeA shape) {
		
		Integer numFrets = 0;
		boolean found = false;
		
		try {
			
			int [][] positions = new int [6][4];
			
			for(Integer i = 0; i < 6; i++) 
				for(Integer j = 0; j < 4; j++) 
					positions[i][j] = 0;
			
			positions[shape.getString3Fret()][3] = 1;
			positions[shape.getString2Fret()][2] = 1;
			positions[shape.getString1Fret()][1] = 1;
			positions[shape.getString4Fret()][0] = 1;
			
			if(shape.getBarre() > 0)
				numFrets++;
				
			for(Integer k = 1; k < 6 && !found; k++) {						
				for(Integer l = 0; l < 4 && !found; l++) {
					if(positions[k][l] == 1) {						
						numFrets++;						
						if(l == startFret)
							found = true;						
					}						
				}					
			}
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
		
		return numFrets;
	}
	
	/**
	 * Returns the configured cap for a kind. Favourite artists, favourite songs, repertoires and
	 * repertoire songs each have their own AppPreferences value, shared by the plain and extra
	 * variants. Any other kind returns null, as does a failure while reading the values.
	 */
	public static Integer getLimitForType(ItemKind tipo) {
		
		Integer limite = null;
		
		try {
			
			if(tipo == ItemKind.favorito_artista || 
					tipo == ItemKind.favorito_artista_extra)
				limite = AppPreferences.getFixedTwo();
			else
				if(tipo == ItemKind.favorito_musica || 
					tipo == ItemKind.favorito_musica_extra)
					limite = AppPreferences.getFixedThree();
				else
					if(tipo == ItemKind.repertorio)
						limite = AppPreferences.getFixedFive();
					else
						if(tipo == ItemKind.repertorio_musica || 
							tipo == ItemKind.repertorio_musica_extra)
							limite = AppPreferences.getFixedTwoAgain();
			
		} catch (Exception e) {			
			LOG.error(e.getMessage(), e);
			return null;
		}
		
		return limite;
	}
	
	/**
	 * Returns false once the count reaches the cap, since every check uses >=. Favourite artists
	 * and favourite songs use their own caps, and a repertoire uses getFixedFive. Every other kind
	 * returns true, and an error returns false, so a failure blocks adding.
	 */
	public static boolean isBelowLimit(int quantidade, ItemKind tipo) {
		
		try {
			
			if((tipo == ItemKind.favorito_artista || tipo == ItemKind.favorito_artista_extra) 
					&& quantidade >= AppPreferences.getFixedTwo().intValue())
				return false;
			
			if((tipo == ItemKind.favorito_musica || tipo == ItemKind.favorito_musica_extra) 
					&& quantidade >= AppPreferences.getFixedThree().intValue())
				return false;
			
			return tipo != ItemKind.repertorio || quantidade < AppPreferences.getFixedFive().intValue();
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return false;
		}
		
	}
	
	/**
	 * True while the number of stored repertoires is below getFixedFive. FULL counts through
	 * SetlistReorderDao and LIGHT through RepertorioDao, and any other level leaves the answer
	 * true. An exception returns false, so criarRepertorio then shows the limit message instead of
	 * the name dialog.
	 */
	public static boolean canAddRepertorio(Context context) {
		
		boolean enabled = true;
		
		try {
		
			if(AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
		
				app.dao.RepertorioDao rd = new SetlistReorderDao(context);
				List repertorios = rd.findAll();
				if(repertorios.size() >= AppPreferences.getFixedFive().intValue())
					enabled = false;
		
			} else if(AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
				
				RepertorioDao rd = new RepertorioDao(context);
				List repertorios = rd.findAll();
				if(repertorios.size() >= AppPreferences.getFixedFive().intValue())
					enabled = false;
				
			}
	
		} catch (Exception e) {
			return false;
		}
		
		return enabled;
	}
	
	/**
	 * Checks the favourite cap for the kind of item being added. FULL counts favourite artists or
	 * favourite songs in the dao2 tables. LIGHT counts through NativaRegistro or LightCifraStorage
	 * and accepts fewer kinds, leaving out artista_extra and musica_extra_pesquisa. Kinds outside
	 * these groups, and other levels, return true; an exception returns false.
	 */
	public static boolean canAddToList(ItemKind tipo, Context context) {
		
		boolean enabled = true;
		
		try {
		
			if(AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
		
				FavoriteArtistDao fad = new FavoriteArtistDao(context);
				FavoriteMusicDao fmd = new FavoriteMusicDao(context);
		
				if(tipo == ItemKind.artista || tipo == ItemKind.artista_extra || tipo == ItemKind.artista_pesquisa) {
		
					List favoritos = fad.findAll();
													
					if(favoritos.size() >= AppPreferences.getFixedTwo().intValue())
						enabled = false;
					
				} else if(tipo == ItemKind.musica || tipo == ItemKind.musica_extra || tipo == ItemKind.musica_pesquisa || tipo == ItemKind.musica_extra_pesquisa) {
		
					List favoritos = fmd.findAll();
													
					if(favoritos.size() >= AppPreferences.getFixedThree().intValue())
						enabled = false;
					
				}
		
			} else if(AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
				
				NativaRegistro nd = new NativaRegistro(context);
				LightCifraStorage cd = new LightCifraStorage(context);
			
				if(tipo == ItemKind.artista || tipo == ItemKind.artista_pesquisa) {
		
					List favoritos = nd.findAll();
													
					if(favoritos.size() >= AppPreferences.getFixedTwo().intValue())
						enabled = false;
					
				} else if(tipo == ItemKind.musica || tipo == ItemKind.musica_extra || tipo == ItemKind.musica_pesquisa) {
		
					List favoritos = cd.findAll();
													
					if(favoritos.size() >= AppPreferences.getFixedThree().intValue())
						enabled = false;
					
				}
				
			}
	
		} catch (Exception e) {
			return false;
		}
		
		return enabled;
	}
	
	/**
	 * True while the given repertoire holds fewer songs than getFixedTwoAgain, counted by
	 * SetlistDao on FULL or by RepertorioMusicaDao on LIGHT; an exception returns false.
	 */
	public static boolean canAddRepertorioMusic(Repertoire repertorio, Context context) {
		
		boolean enabled = true;
		
		try {
		
			if(AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
		
				SetlistDao pd = new SetlistDao(context);
				List musicas = pd.listByRepertoire(repertorio);
				if(musicas.size() >= AppPreferences.getFixedTwoAgain().intValue())
					enabled = false;
		
			} else if(AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
				
				RepertorioMusicaDao pd = new RepertorioMusicaDao(context);
				List musicas = pd.findByRepertorio(repertorio);
				if(musicas.size() >= AppPreferences.getFixedTwoAgain().intValue())
					enabled = false;
				
			}
	
		} catch (Exception e) {
			return false;
		}
		
		return enabled;
	}
	
	/**
	 * Lists all repertoires from the DAO for the current access level, using the application
	 * context. Any other level, or a failure, returns null, so callers must handle null as well as
	 * an empty list.
	 */
	public static List listRepertorios() {
		
		try {
			
			if(AppEdition.getInstance2().getLevel() == AccessLevel.FULL)
				return new SetlistReorderDao(ApplicationCymeTra.getAppContext()).findAll();
			
			if(AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
				return new RepertorioDao(ApplicationCymeTra.getAppContext()).findAll();
			
			return null;
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
		
	}
	
	/**
	 * Turns network song results into type 7 rows, with the subtitle formatted from the song's
	 * artist name and the song code as the id; every row gets the same kind.
	 */
	public static List musicasToItems(List<Musica> lista, ItemKind tipo, Context context) {
				
		List<ListItem> objetos = new ArrayList<ListItem>();
		
		for(Musica m : lista) 
			objetos.add(new ListItem(7,
									m.getNome(), 
									String.format(context.getString(ResourceIds.songItemSubtitle), m.getArtista().getNome()), 
									tipo, 
									m.getCodigo()));
		
		return objetos;
	}
	
	/**
	 * Type 0 rows for stored artists, with the id taken from getId.
	 */
	public static List toArtistEntryItems(List<Artist> lista, ItemKind tipo, Context context) {
				
		List<ListItem> objetos = new ArrayList<ListItem>();
		
		for(Artist h : lista) 
			objetos.add(new ListItem(0,
									h.getName(), 
									context.getString(ResourceIds.artistItemSubtitle), 
									tipo, 
									h.getId()));
		
		return objetos;
	}
	
	/**
	 * Same as toArtistEntryItems for network artists, using getNome and getCodigo.
	 */
	public static List toArtistItems(List<Artista> lista, ItemKind tipo, Context context) {
				
		List<ListItem> objetos = new ArrayList<ListItem>();
		
		for(Artista h : lista) 
			objetos.add(new ListItem(0,
									h.getNome(), 
									context.getString(ResourceIds.artistItemSubtitle), 
									tipo,
									h.getCodigo()));
		
		return objetos;
	}
	
	/**
	 * Checks only for the opening tag, so a line with a lone "</b>" counts as a lyric line in
	 * splitIntoBlocks.
	 */
	public static boolean containsBoldTag(String linha) {
		
		boolean contem = false;
		
		if(linha.contains("<b>"))
			contem = true;
		
		return contem;
	}
	
	/**
	 * Counts leading ' ' characters only; a tab or any other character stops the count. Example: "
	 * Am" gives 2. formatCifra uses this to shift a chord line by the indentation of its lyric
	 * line.
	 */
	public static int countLeadingSpaces(String txt) {
		
		int count = 0;
		boolean stop = false;
		
		for(int i = 0; !stop && i < txt.length(); i++) {
			
			if(txt.charAt(i) == ' ')
				count ++;
			else stop = true;
				
		}
				
		return count;
		
	}

	/**
	 * Returns an SQL expression, not a value. The argument is pasted in as written and
	 * upper-cased, then each capital vowel with an acute or grave accent is replaced by the plain
	 * letter. Example: a name stored as "Ópera" compares as "OPERA". Letters with a tilde,
	 * circumflex or diaeresis are left as they are.
	 */
	public static String sqlNormalizeAccents(String fieldName) {
		
	    return "replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(upper(" + fieldName
	    		+ "), '\u00c1', 'A'), '\u00c0', 'A'), '\u00c9', 'E'), '\u00c8', 'E'), '\u00cd', 'I'), '\u00cc', 'I'), '\u00d3', 'O'), '\u00d2', 'O'), '\u00da', 'U'), '\u00d9', 'U')";
	    
	}

	/**
	 * Shows a modal dialog with the given title and message, the app icon and an OK button whose
	 * listener adds nothing to the dialog's own dismissal. Back cannot dismiss it. Errors while
	 * building or showing it are printed and swallowed.
	 */
	public static void showAlertDialog(String message, String title, Context context) {
		
		try {
		
			AlertDialog.Builder builder = new AlertDialog.Builder(context);          
			builder.setMessage(message)
				.setPositiveButton(
						context.getString(ResourceIds.ok), 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
				
			builder.setIcon(DrawableIds.icon);
			builder.setTitle(title);		
			builder.setCancelable(false);
			builder.show();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Hides the soft keyboard for the window that owns the given token, as returned by a view's
	 * getWindowToken().
	 */
	public static void hideKeyboard(IBinder token, Context context) {
		
	    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(token, 0);
	    
	} 
	
	public static String stripBoldTags(String cifra) {  
		
		return cifra.replace("<b>", "").replace("</b>", "");
	}
	
	/**
	 * Toggles the soft keyboard with SHOW_FORCED, so it shows when hidden and hides when shown,
	 * unlike hideKeyboard, which only hides.
	 */
	public static void toggleKeyboard(Context context) {
		
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		
	}
	
	/**
	 * Removes every newline and carriage return, not only those at the ends, then trims: "a",
	 * newline, "b " gives "ab". A null input is logged and null is returned.
	 */
	public static String removeNewlinesTrim(String txt) {
		
		String saida = null;
		
		try {
			saida = txt.replace("\n", "").replace("\r","").trim();
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		
		return saida;
	}
	
	/**
	 * Fills a Point with the default display size in pixels through getDisplaySize. Any failure
	 * returns (0, 0), so callers should treat zero as unknown.
	 */
	public static Point getScreenSize(Activity app) {  
		
	    Point size = new Point(); 
	    
		try {
		    
	    	Display display = app.getWindowManager().getDefaultDisplay();
	    	getDisplaySize(display, size);
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return (new Point(0, 0));
		}
	    	
	    return size;
	    
	}

	/**
	 * Calls Display.getSize by reflection; if that call fails for any reason, the deprecated
	 * getWidth and getHeight fill the point instead.
	 */
	@SuppressWarnings("deprecation")
	private static void getDisplaySize(Display display, Point point) {
		
		try {
			
			Display.class.getMethod("getSize", Class.forName("android.graphics.Point")).invoke(display, point);

		} catch(Exception e2) {
			
			point.x = display.getWidth();
			point.y = display.getHeight();
			
		}
		
	}

	/**
	 * Counts how many 'D' characters fit across the screen with the view's text paint, after
	 * taking 40 dp off the display width. Example: a screen 1080 px wide at density 3 leaves 960
	 * px. If each 'D' measures 30 px, 32 fit (960 is not over the limit) and the 33rd makes 990,
	 * so 32 is returned.
	 */
	public static Integer getMaxCharsPerLine(TextView view, Activity activity) {
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		getDisplaySize(display, size);
		
		float margem = dpToPx(40);
		float larguraDisponivel = size.x - margem;
		boolean excedeu = false;
		Integer quantidade = 0;
		String texto = "";
		
		do {
			
			texto = texto + "D";
			
			if(view.getPaint().measureText(texto) > larguraDisponivel)
				excedeu = true;
			else
				quantidade++;
			
		} while(!excedeu);
		
		return quantidade;
	}

	/**
	 * Converts using the horizontal physical dpi divided by 160, not the density bucket, and
	 * rounds, so 320 px on a 320 xdpi screen gives 160. Resources.getSystem() reflects the default
	 * display.
	 */
	public static int pxToDp(int px) {
		return Math.round(px / (Resources.getSystem().getDisplayMetrics().xdpi / 160.0F));
	}
	
	/**
	 * Multiplies by the system density and truncates: 15 dp at density 2.625 is 39.375, returned
	 * as 39.
	 */
	public static int dpToPx(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Type 7 rows for stored songs, with the subtitle formatted from the artist name and the id
	 * from getId.
	 */
	public static List repertorioToItems(List<Song> repertorio, ItemKind tipo, Context context) {
		
		List<ListItem> objetos = new ArrayList<ListItem>();
		
		for(Song m : repertorio) 
			objetos.add(new ListItem(7,
									m.getName(), 
									String.format(context.getString(ResourceIds.songItemSubtitle), m.getArtist().getName()), 
									tipo, 
									m.getId()));	
		
		return objetos;
	}
	
	/**
	 * Counts case-insensitive matches of what that start before position start. After each match
	 * the searched text is cut just past it, and start is lowered by the match index plus one, so
	 * later matches are tested against a shrinking window. Example: "<b>C</b> <b>G</b>" with "<b>"
	 * and start 10 counts the tag at 0 (start becomes 9), then the tag at index 6 of the shortened
	 * text (9 > 6), giving 2.
	 */
	public static int countOccurrencesFrom(String s, String what, int start) {
		
		int occurrenceCount = 0;
		boolean encontrou = true;
		String buscaMaiuscula = s.toUpperCase();
		String buscadoMaiusculo = what.toUpperCase();
		
		while(encontrou) {

			int indiceBuscado = buscaMaiuscula.indexOf(buscadoMaiusculo);

			if(indiceBuscado != -1) {					

				if(start > indiceBuscado) {
					
					occurrenceCount++;
					buscaMaiuscula = buscaMaiuscula.substring(indiceBuscado + what.length(), buscaMaiuscula.length());
					indiceBuscado++;
					start = start - indiceBuscado;
					
				} else {
					encontrou = false;
				}

			} else {
				encontrou = false;
			}

		}

		return occurrenceCount;
	}
	
	/**
	 * Returns how many tag characters must be added to a visible width so that cutting a raw chord
	 * line at width plus offset still keeps that many visible characters. Each "<b>" before the
	 * cut counts 3 and each "</b>" counts 4; the cut moves out by that amount and the tags are
	 * counted again until the counts stop growing. Example: "<b>Am</b> x" with width 3 first sees
	 * one opening tag (offset 3), then also the closing tag at index 5 (offset 7), and stops with
	 * 7, so the raw cut lands at 10.
	 */
	public static int countBoldTagOffset(String linha, int largura) {
		
		boolean continuar = true;
		int countBoldTagOffset = 0;
		
		//verificar se há tags bb e incrementar deslocamento
		while(continuar) {

			int offset = largura + countBoldTagOffset;

			int positionBB = countOccurrencesFrom(linha, "<b>", offset);
			int positionBBF = countOccurrencesFrom(linha, "</b>", offset);

			if(positionBB > 0 || positionBBF > 0) {

				// The offset is recomputed from the full counts on each pass, not accumulated.
				countBoldTagOffset = (positionBB*3) + (positionBBF*4);

				int newOffset = largura + countBoldTagOffset;

				int newCountPositionBB = countOccurrencesFrom(linha, "<b>", newOffset);
				int newCountPositionBBF = countOccurrencesFrom(linha, "</b>", newOffset);

				if((positionBB >= newCountPositionBB && positionBBF >= newCountPositionBBF)) {
					continuar = false;
				}

			} else {
				continuar = false;
			}

		}	

		return countBoldTagOffset;
	}
	
	/**
	 * Groups the lines of a chord sheet into pairs of (chord lines, lyric lines). A line
	 * containing "<b>", or one for which looksLikeTabLine is true, is a chord line; anything else,
	 * blank lines included, is a lyric line. Example: chord C1, lyrics L1 and L2, chord C2 and
	 * lyric L3 give ([C1],[L1]), ([],[L2]), ([C2],[L3]). Each chord run pairs with the one lyric
	 * line after it, and later lyric lines form pairs with no chords. A trailing carriage return
	 * stays on each line.
	 */
	public static PairCollection splitIntoBlocks(String texto) {
		
		PairCollection cifraText = new PairCollection();
		List linhasAcordes = new ArrayList();
		List linhasLetra = new ArrayList();
		String[] linhas = texto.split("\n");
		LineType tipoAnterior = null;
		
		for(String linha : linhas) {
			
			if(!containsBoldTag(linha) && !looksLikeTabLine(linha)) {
				
				linhasLetra.add(linha);
				
				// a lyric line closes the block started by the chord lines above it
				if(tipoAnterior != null && tipoAnterior == LineType.cifraTab && (linhasAcordes.size() > 0 || linhasLetra.size() > 0)) {
					cifraText.addPair(new ListPair(linhasAcordes, linhasLetra));
					linhasAcordes = new ArrayList();
					linhasLetra = new ArrayList();
				}
				
				tipoAnterior = LineType.letra;
				
			} else {
				
				// A chord line after lyrics: the pending lyrics go out as a pair before the new
				// chord run starts.
				if(tipoAnterior != null && tipoAnterior == LineType.letra && (linhasAcordes.size() > 0 || linhasLetra.size() > 0)) {
					cifraText.addPair(new ListPair(linhasAcordes, linhasLetra));
					linhasAcordes = new ArrayList();
					linhasLetra = new ArrayList();
				}
				
				linhasAcordes.add(linha);
				tipoAnterior = LineType.cifraTab;
				
			}
			
		}
		
		// Text that ends on a lyric line which closed a pair leaves both lists empty, so no empty
		// pair is added.
		if(linhasAcordes.size() <= 0 && linhasLetra.size() <= 0)
			return cifraText;
		
		cifraText.addPair(new ListPair(linhasAcordes, linhasLetra));
		
		return cifraText;
	}
	
	/**
	 * Lays out the blocks from splitIntoBlocks for a screen largura characters wide. Lyric lines
	 * are wrapped at largura, and chord lines at largura plus their countBoldTagOffset so the tags
	 * take up no width. Each block is then written by one of four cases below, chosen by how many
	 * chord and lyric lines it holds. Any failure is logged and rethrown as a new Exception that
	 * carries only the message.
	 */
	public static String formatCifra(PairCollection cifraText, Integer largura) throws Exception {
		
		try {
			
			Iterator iterator = cifraText.getPairs().iterator();
			String saida = "";
			
			while(iterator.hasNext()) {
				
				ListPair bloco = (ListPair) iterator.next();
				List acordes = new ArrayList();
				List letras = new ArrayList();
				
				for(String linha : (List<String>) bloco.getSecond())
					letras.add(wrapLyricLine(linha, largura.intValue()));
				
				for(String linha : (List<String>) bloco.getFirst()) {
					int deslocamento = countBoldTagOffset(linha, largura);
					acordes.add(wrapLyricLine(linha, largura.intValue() + deslocamento));
				}
				
				boolean continuar = true;
				
				// Example of the chord-only case: two lines wrapped into 2 and 1 pieces give piece
				// 0 of both, a blank line, piece 1 of the first line, and another blank line.
				// maxPartes is set during the first round, when every line is visited.
				if(acordes.size() > 0 && letras.size() == 0) {
					
					// chord-only block: interleave the wrapped parts of every line
					int indiceLinha = 0;
					int maxPartes = 0;
					int parte = 0;
					
					while(continuar) {
						
						if(indiceLinha < acordes.size()) {
							List partes = (List) acordes.get(indiceLinha);
							if(maxPartes < partes.size())
								maxPartes = partes.size();
							if(parte < partes.size())
								saida = saida + (String) partes.get(parte) + "\n";
						}
						
						indiceLinha++;
						
						if(indiceLinha == acordes.size()) {
							parte++;
							saida = saida + "\n";
							if(parte == maxPartes)
								continuar = false;
							else
								indiceLinha = 0;
						}
						
					}
					
					continue;
				}
				
				// Lyric-only block: every wrapped piece is trimmed on both sides and written on
				// its own line, so indentation is lost.
				if(acordes.size() == 0 && letras.size() > 0) {
					
					for(int i = 0; i < letras.size(); i++) {
						List partes = (List) letras.get(i);
						for(int j = 0; j < partes.size(); j++)
							saida = saida + ((String) partes.get(j)).trim() + "\n";
					}
					
					continue;
				}
				
				// Equal counts, which splitIntoBlocks produces as one chord line over one lyric
				// line. Only the first line of each is used, and their pieces alternate, chord
				// then lyric, for as many rounds as the longer of the two has.
				if(acordes.size() == letras.size()) {
					
					List partesAcorde = (List) acordes.get(0);
					int totalPartes;
					
					if(partesAcorde.size() > 0)
						totalPartes = partesAcorde.size();
					else
						totalPartes = 0;
					
					List partesLetra = (List) letras.get(0);
					
					if(totalPartes < partesLetra.size())
						totalPartes = partesLetra.size();
					
					int parte = 0;
					
					while(continuar) {
						
						if(parte < partesAcorde.size()) {
							
							String linhaAcorde = (String) partesAcorde.get(parte);
							
							// align the chord line with the indentation of its lyric line
							if(parte < partesLetra.size()) {
								// The lyric piece will be trimmed, so the chord piece loses as
								// many leading characters as the lyric has spaces, less the span
								// of any chord text inside that prefix. Example: lyric "    love"
								// and chord "    G" give "G", while chord "Am  C" with lyric "
								// la" stays "Am  C" because the prefix "Am" is chord text. If the
								// lyric has more spaces than the chord line is long, the chord
								// line is only trimmed.
								int espacos = countLeadingSpaces((String) partesLetra.get(parte));
								if(espacos > linhaAcorde.length())
									linhaAcorde = linhaAcorde.trim();
								else
									linhaAcorde = linhaAcorde.substring(espacos - linhaAcorde.substring(0, espacos).trim().length(), linhaAcorde.length());
							}
							
							saida = saida + linhaAcorde + "\n";
						}
						
						if(parte < partesLetra.size())
							saida = saida + ((String) partesLetra.get(parte)).trim() + "\n";
						
						// totalPartes is at least 1 here, because wrapLyricLine returns at least
						// one piece for any non-null line, so the loop stops after the last round.
						if(parte == totalPartes - 1)
							continuar = false;
						else
							parte++;
						
					}
					
					continue;
				}
				
				// Several chord lines over one lyric line. The chord lines are interleaved as in
				// the chord-only case, then the lyric pieces are written untrimmed. The lyric loop
				// starts from the chord loop's maxPartes, so it runs as many rounds as the longest
				// of all the lines and writes only the pieces that exist.
				if(acordes.size() > 0 && letras.size() == 1) {
					
					boolean continuarAcordes = true;
					int indiceLinha = 0;
					int maxPartes = 0;
					int parte = 0;
					
					while(continuarAcordes) {
						
						if(indiceLinha < acordes.size()) {
							List partes = (List) acordes.get(indiceLinha);
							if(maxPartes < partes.size())
								maxPartes = partes.size();
							if(parte < partes.size())
								saida = saida + (String) partes.get(parte) + "\n";
						}
						
						indiceLinha++;
						
						if(indiceLinha == acordes.size()) {
							parte++;
							saida = saida + "\n";
							if(parte == maxPartes)
								continuarAcordes = false;
							else
								indiceLinha = 0;
						}
						
					}
					
					int indiceLetra = 0;
					int parteLetra = 0;
					
					while(continuar) {
						
						if(indiceLetra < letras.size()) {
							List partes = (List) letras.get(indiceLetra);
							if(maxPartes < partes.size())
								maxPartes = partes.size();
							if(parteLetra < partes.size())
								saida = saida + (String) partes.get(parteLetra) + "\n";
						}
						
						indiceLetra++;
						
						if(indiceLetra == letras.size()) {
							parteLetra++;
							if(parteLetra == maxPartes)
								continuar = false;
							else
								indiceLetra = 0;
						}
						
					}
					
				}
				
			}
			
			return saida;
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new Exception(e.getMessage());
		}
		
	}

	/**
	 * Compares only the lower-cased extension; a path with no extension has an empty one and
	 * returns false. isDcoffFile and isTxtFile follow the same rule.
	 */
	public static boolean isCoffFile(String caminhoArquivo) {
		
		return FilenameUtils.getExtension(caminhoArquivo).toLowerCase().equals("coff");
	}
	
	public static boolean isDcoffFile(String caminhoArquivo) {
		
		return FilenameUtils.getExtension(caminhoArquivo).toLowerCase().equals("dcoff");
	}
	
	public static boolean isTxtFile(String caminhoArquivo) {
		
		return FilenameUtils.getExtension(caminhoArquivo).toLowerCase().equals("txt");
	}
	
	/**
	 * Rounds the current time up with DateUtils.ceiling on calendar field 5, then subtracts one
	 * millisecond, giving the last millisecond before that rounded boundary.
	 */
	public static Date getReferenceDate() {
		
		Date hoje = new Date();		
		Date referencia = DateUtils.ceiling(hoje, 5);
		
		referencia = DateUtils.addMilliseconds(referencia, -1);		
		
		return referencia;	    
	}
	
	/**
	 * True when the native artist count is above zero or, on FULL only, when the extra database's
	 * artist count is. Errors are logged and give false.
	 */
	public static boolean hasSavedCifras() {
		
		boolean cifrasSalvas = false;
		
		try {
			
			ArtistDao ad = new ArtistDao(ApplicationCymeTra.getAppContext());
			
			if(!cifrasSalvas) {
				Integer count = ad.countArtistsByName("", false);				
				if(count > 0) 
					cifrasSalvas = true;
			}
			
			if(!cifrasSalvas && AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
				
				dao.ArtistDao ad2 = new dao.ArtistDao(ApplicationCymeTra.getAppContext());
								
				Integer count = ad2.countByName("", false);
				if(count > 0) 
					cifrasSalvas = true;
				
			}
			
		} catch(Exception e) {
			LOG.error(e.getMessage(), e);
		}
		
		return cifrasSalvas;
	}
	
	/**
	 * Returns every app-specific external files directory. The result is null if the call throws,
	 * and entries can be null for storage that is not mounted.
	 */
	public static File[] getExternalDirs(Context context) {
		
		File[] diretorios = null;
		
		try {
			diretorios = ContextCompat.getExternalFilesDirs(context, null);			
		} catch (Exception e) {			
		}
		
		return diretorios;
	}
	
	/**
	 * Path of the first external files directory with a trailing '/', so callers can append a file
	 * name directly; null when it cannot be read.
	 */
	public static String getExternalFilesPath(Context context) {
		
		try {
			return ContextCompat.getExternalFilesDirs(context.getApplicationContext(), null)[0].getAbsolutePath() + "/";
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
		
	}
	
	/**
	 * Builds the public external storage path followed by a fixed app folder and the package name,
	 * ending in '/'; the directory is not created here.
	 */
	public static String getAppStorageDir(Context context) {
		
		try {
			return Environment.getExternalStorageDirectory() + "/CymeTra/" 
					+ context.getApplicationContext().getPackageName() + "/";
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
		
	}
	
	/**
	 * The app's OBB directory with a trailing slash; nothing is caught, so errors reach the
	 * caller.
	 */
	public static String getObbPath(Context context) {
		
		return context.getObbDir().getAbsolutePath() + "/";
	}
	
	/**
	 * Keeps the text between the first and second ':' of the URI path, so
	 * "/document/primary:Music/a.txt" gives "Music/a.txt". A path without ':' throws inside, which
	 * is logged, and null is returned.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		
		try {
			return new File(uri.getPath()).getPath().split(":")[1];
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
		
	}
	
	/**
	 * Size in binary megabytes, bytes divided by 1,048,576, so 3,145,728 bytes gives 3.0. A
	 * missing file gives 0.0.
	 */
	public static Double getFileSizeMb(String caminho) {
		
		File file = new File(caminho);
		
		if(file.exists())
			return file.length() / 1.048576E06;
		
		return 0.0;
	}
	
	/**
	 * Maps a stored ordinal back to nativa or extra, and other values to null. Stored numbers stay
	 * valid only while the enum keeps its declaration order, which holds for the other ordinal
	 * converters below too.
	 */
	public static SourceType toFileSource(int origem) {
		
		SourceType fileSource = null;
		
		if(origem == SourceType.nativa.ordinal())
			fileSource = SourceType.nativa;
		else if(origem == SourceType.extra.ordinal())
			fileSource = SourceType.extra;
		
		return fileSource;
	}
	
	/**
	 * Matches the enum text of twenty listed kinds, ignoring case. Anything else, such as
	 * musica_light or artista_light, gives null, and a null argument throws NullPointerException.
	 */
	public static ItemKind toItemKind(String tipo) {
		
		ItemKind itemKind = null;
		
		if(tipo.equalsIgnoreCase(ItemKind.artista.toString()))
			itemKind = ItemKind.artista;
		else if(tipo.equalsIgnoreCase(ItemKind.artista_extra.toString()))
			itemKind = ItemKind.artista_extra;
		else if(tipo.equalsIgnoreCase(ItemKind.artista_pesquisa.toString()))
			itemKind = ItemKind.artista_pesquisa;
		else if(tipo.equalsIgnoreCase(ItemKind.artista_extra_pesquisa.toString()))
			itemKind = ItemKind.artista_extra_pesquisa;
		else if(tipo.equalsIgnoreCase(ItemKind.favorito_artista.toString()))
			itemKind = ItemKind.favorito_artista;
		else if(tipo.equalsIgnoreCase(ItemKind.favorito_artista_extra.toString()))
			itemKind = ItemKind.favorito_artista_extra;
		else if(tipo.equalsIgnoreCase(ItemKind.favorito_musica.toString()))
			itemKind = ItemKind.favorito_musica;
		else if(tipo.equalsIgnoreCase(ItemKind.favorito_musica_extra.toString()))
			itemKind = ItemKind.favorito_musica_extra;
		else if(tipo.equalsIgnoreCase(ItemKind.musica.toString()))
			itemKind = ItemKind.musica;
		else if(tipo.equalsIgnoreCase(ItemKind.musica_download.toString()))
			itemKind = ItemKind.musica_download;
		else if(tipo.equalsIgnoreCase(ItemKind.musica_extra.toString()))
			itemKind = ItemKind.musica_extra;
		else if(tipo.equalsIgnoreCase(ItemKind.musica_pesquisa.toString()))
			itemKind = ItemKind.musica_pesquisa;
		else if(tipo.equalsIgnoreCase(ItemKind.musica_extra_pesquisa.toString()))
			itemKind = ItemKind.musica_extra_pesquisa;
		else if(tipo.equalsIgnoreCase(ItemKind.pasta.toString()))
			itemKind = ItemKind.pasta;
		else if(tipo.equalsIgnoreCase(ItemKind.repertorio.toString()))
			itemKind = ItemKind.repertorio;
		else if(tipo.equalsIgnoreCase(ItemKind.repertorio_musica.toString()))
			itemKind = ItemKind.repertorio_musica;
		else if(tipo.equalsIgnoreCase(ItemKind.repertorio_musica_extra.toString()))
			itemKind = ItemKind.repertorio_musica_extra;
		else if(tipo.equalsIgnoreCase(ItemKind.genero.toString()))
			itemKind = ItemKind.genero;
		else if(tipo.equalsIgnoreCase(ItemKind.recente.toString()))
			itemKind = ItemKind.recente;
		else if(tipo.equalsIgnoreCase(ItemKind.recente_extra.toString()))
			itemKind = ItemKind.recente_extra;
		
		return itemKind;
	}
	
	/**
	 * Maps an ordinal to one of the four listed FavoritesAction values; any other value gives
	 * null.
	 */
	public static FavoritesAction toBackupType(int tipo) {
		
		FavoritesAction backupType = null;
		
		if(tipo == FavoritesAction.artistas_favoritos.ordinal())
			backupType = FavoritesAction.artistas_favoritos;
		else if(tipo == FavoritesAction.musicas_favoritas.ordinal())
			backupType = FavoritesAction.musicas_favoritas;
		else if(tipo == FavoritesAction.repertorios.ordinal())
			backupType = FavoritesAction.repertorios;
		else if(tipo == FavoritesAction.completo.ordinal())
			backupType = FavoritesAction.completo;
		
		return backupType;
	}
	
	/**
	 * The Integer is unboxed for each comparison, so null throws NullPointerException, which is
	 * caught and returns null. Values other than the three ordinals also return null.
	 */
	public static StringState toPlayMode(Integer modo) {
		
		try {
			
			if(modo == StringState.tocar.ordinal())
				return StringState.tocar;
			
			if(modo == StringState.nao_tocar.ordinal())
				return StringState.nao_tocar;
			
			if(modo == StringState.baixo.ordinal())
				return StringState.baixo;
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
		
		return null;
	}
	
	/**
	 * Maps an ordinal to copiar, mover or apontar; any other value gives null.
	 */
	public static DropAction toDropAction(int acao) {
		
		DropAction dropAction = null;
		
		if(acao == DropAction.copiar.ordinal())
			dropAction = DropAction.copiar;
		else if(acao == DropAction.mover.ordinal())
			dropAction = DropAction.mover;
		else if(acao == DropAction.apontar.ordinal())
			dropAction = DropAction.apontar;
		
		return dropAction;
	}
	
	/**
	 * Copies a file or a whole tree. A target directory is created with mkdir, so its parent must
	 * already exist, and each child is copied under the same name. A file is streamed in 1024-byte
	 * chunks, and an existing target file is overwritten.
	 */
	public static void copyRecursively(File origem, File destino, Context context) throws IOException {
		
		if(origem.isDirectory()) {
			
			if(!destino.exists())
				destino.mkdir();
			
			String[] filhos = origem.list();
			
			for(int i = 0; i < origem.listFiles().length; i++) {
							
				copyRecursively(new File(origem, filhos[i]), new File(destino, filhos[i]), context);
									
			}
			
		} else {
			
			InputStream in = new FileInputStream(origem);
			OutputStream out = new FileOutputStream(destino);

		    byte[] buf = new byte[1024];
		    
		    int len;
		    
		    while ((len = in.read(buf)) > 0)
		        out.write(buf, 0, len);
		    
		    in.close();
		    out.close();
			
		}
		
	}
	
	/**
	 * Returns true whenever createNewFile does not throw, including when the file already existed;
	 * only an exception gives false.
	 */
	public static boolean createFile(File file) {
		
		try {
			file.createNewFile();
			return true;
		} catch (Exception e) {
			return false;
		}
		
	}
	
	public static boolean fileExists(String caminho, Context context) {
		
		File file = new File(caminho);
		
		if(file.exists())
			return true;
		
		file.delete();
		
		return false;
	}
	
	/**
	 * True only when the date is non-null and still in the future.
	 */
	public static boolean isBeforeDate(Date data) {
		
		boolean depois = false;
		
		try {
			
		    Date dataAtual = Calendar.getInstance().getTime();
			
			if(data != null && dataAtual.before(data))
				depois = true;
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		
		return depois;
	}
	
	/**
	 * Allows editing while fewer than three songs of kind edicao are stored, counted by the DAO
	 * for the access level. Any other level counts zero and allows it, and an exception forbids
	 * it.
	 */
	public static boolean isEditionQuotaAvailable(Context context) {
		
		boolean enabled = true;
		
		try {
		
			int countEdicao = 0;
			
			if(AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
				
				final app.dao2.SongDao cd = new app.dao2.SongDao(context);
				countEdicao = cd.countByKind(SongKind.edicao);				
									
			} else if(AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
				
				final SongDao cd = new SongDao(context);				
				countEdicao = cd.countByType(SongKind.edicao);
				
			}
			
			if(countEdicao >= 3)
				enabled = false;
		
		} catch (Exception e) {
			return false;
		}
		
		return enabled;
	}
	
	/**
	 * Same rule for saved songs, adding the salva and salva_como counts: counts of 2 and 1 make 3
	 * and block saving.
	 */
	public static boolean isSaveQuotaAvailable(Context context) {
		
		boolean enabled = true;
		
		try {
		
			int countSalva = 0;
			
			if(AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
				
				final app.dao2.SongDao cd = new app.dao2.SongDao(context);
				countSalva = cd.countByKind(SongKind.salva) + cd.countByKind(SongKind.salva_como);
				
			} else if(AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
				
				final SongDao cd = new SongDao(context);
				
				countSalva = cd.countByType(SongKind.salva) + cd.countByType(SongKind.salva_como);
				
			}
			
			if(countSalva >= 3)
				enabled = false;
		
		} catch (Exception e) {
			return false;
		}
		
		return enabled;
	}
	
	/**
	 * Returns false only for the high and extra-high density buckets (240 and 320 dpi); low,
	 * medium and every other value, such as 480, return true.
	 */
	public static boolean isNonStandardDensity(Context context) {
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		
		int density = metrics.densityDpi;
		
		if(density != DisplayMetrics.DENSITY_LOW && density != DisplayMetrics.DENSITY_MEDIUM)
			return density != DisplayMetrics.DENSITY_HIGH && density != DisplayMetrics.DENSITY_XHIGH;
		
		return true;
		
	}

	/**
	 * Compares the first signing certificate of the installed package, as a char string, with
	 * decodeString of the given value. A mismatch, or any exception while reading it, ends the
	 * current process.
	 */
	public static void verifySignature(Context context, String chaveIntegridade) {

		try {
			
			String assinatura = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
			
			if(!assinatura.equals(CifraUtils.decodeString(chaveIntegridade)))
				android.os.Process.killProcess(android.os.Process.myPid());
				
	   } catch (Exception e) {
		   LOG.error(e.getMessage(), e);
		   android.os.Process.killProcess(android.os.Process.myPid());
	   }
	
	}
	
	/**
	 * Reads the deprecated int versionCode, or null on failure; getInstalledVersion reads the same
	 * value through PackageInfoCompat.
	 */
	public static Integer getVersionCode(Context context) {

		try {			
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
		
	}
	
	/**
	 * Loads one song's stored chord text from the native database. The blob is written to "cifra"
	 * in the cache path and opened with zip4j, which is given the password when the zip is
	 * encrypted. Its "cifra.txt" entry is extracted beside it and read as UTF-8, and both
	 * temporary files are deleted afterwards. The cache path must end with a separator, and a song
	 * with no row leaves the content null, so the write throws.
	 */
	public static String readCifraTextFromDb(Integer codigoMusica, String senha, Context context) throws Exception {
		
		String pastaTemp = AppPreferences.getExternalCachePath(context);
		Cursor cursor = DatabaseHelper2.getInstance(context)
				.executeQuery("select cifr_bb_cifra from cifra where musi_cd_musica = " + codigoMusica);
		byte[] conteudo = cursor != null && cursor.moveToFirst() ? cursor.getBlob(0) : null;
		
		FileOutputStream out = new FileOutputStream(pastaTemp + "cifra");
		out.write(conteudo);
		out.close();
		
		File arquivoZip = new File(pastaTemp + "cifra");
		ZipFile zip = new ZipFile(arquivoZip);
		
		if(zip.isEncrypted())
			zip.setPassword(senha);
		
		zip.extractFile("cifra.txt", pastaTemp);
		
		File arquivoTexto = new File(pastaTemp + "cifra.txt");
		FileInputStream in = new FileInputStream(arquivoTexto);
		String texto;
		
		try {
			texto = readStreamAsString(in);
		} finally {
			in.close();
		}
		
		arquivoZip.delete();
		arquivoTexto.delete();
		
		return texto;
	}
	
	/**
	 * Same as readCifraTextFromDb, but the blob comes from the native database for nativa or from
	 * the extra one for extra. Any other source gives no cursor, so the write fails on null
	 * content.
	 */
	public static String readCifraTextByType(Integer codigoMusica, SourceType origem, String senha, Context context) throws Exception {
		
		String pastaTemp = AppPreferences.getExternalCachePath(context);
		Cursor cursor;
		
		if(origem == SourceType.nativa)
			cursor = DatabaseHelper2.getInstance(context)
					.executeQuery("select cifr_bb_cifra from cifra where musi_cd_musica = " + codigoMusica);
		else if(origem == SourceType.extra)
			cursor = DatabaseFactory.getInstance(context)
					.executeQuery("select cifr_bb_cifra from cifra where musi_cd_musica = " + codigoMusica);
		else
			cursor = null;
		
		byte[] conteudo = cursor != null && cursor.moveToFirst() ? cursor.getBlob(0) : null;
		
		FileOutputStream out = new FileOutputStream(pastaTemp + "cifra");
		out.write(conteudo);
		out.close();
		
		File arquivoZip = new File(pastaTemp + "cifra");
		ZipFile zip = new ZipFile(arquivoZip);
		
		if(zip.isEncrypted())
			zip.setPassword(senha);
		
		zip.extractFile("cifra.txt", pastaTemp);
		
		File arquivoTexto = new File(pastaTemp + "cifra.txt");
		FileInputStream in = new FileInputStream(arquivoTexto);
		String texto;
		
		try {
			texto = readStreamAsString(in);
		} finally {
			in.close();
		}
		
		arquivoZip.delete();
		arquivoTexto.delete();
		
		return texto;
	}
	
	/**
	 * Decodes the stream as UTF-8 in reads of 1024 characters until read returns -1. It does not
	 * close the stream; that stays with the caller.
	 */
	public static String readStreamAsString(InputStream stream) throws IOException {
		
		char[] buffer = new char[1024];
		StringBuilder builder = new StringBuilder();
		Reader reader = new InputStreamReader(stream, "UTF-8");
		int lidos;
		
		while((lidos = reader.read(buffer, 0, 1024)) >= 0)
			builder.append(buffer, 0, lidos);
		
		return builder.toString();
	}
	
	/**
	 * Reads the whole file, lets ICU's CharsetDetector guess its charset and decodes with it. If
	 * nothing is guessed, or the guessed name is not supported, the platform default charset is
	 * used. Any read error is logged and null is returned.
	 */
	public static String readFileAsStringGuessEncoding(String caminho) {
		
		String texto = null;
		
		try {
			
			File file = new File(caminho);
			byte[] bytes = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(bytes);
			in.close();
			
			CharsetMatch guess = new CharsetDetector().setText(bytes).detect();
			
			if(guess != null) {
				try {
					texto = new String(bytes, guess.getName());
				} catch (UnsupportedEncodingException e) {
					// falls back to the default charset below
				}
			}
			
			if(texto == null)
				texto = new String(bytes);
			
		} catch (Exception e) {
			LOG.error("Exception in readFileAsStringGuessEncoding(): " + e);
			e.printStackTrace();
		}
		
		return texto;
	}
	
	/**
	 * Shares edited text. The title and artist come from the native or extra database according to
	 * the source, and stay empty for any other source. The cleaned text is sent as plain text
	 * through a chooser, with title and artist as the subject and a signature with both share
	 * links appended.
	 */
	public static void shareLyricsOnly(Integer idCifra, SourceType origem, String letra, Context context) throws Exception {

		Intent intent = new Intent(Intent.ACTION_SEND);
		Song c = null;
		String titulo = "";
		String banda = "";
		
		if(origem == SourceType.nativa) {
			
			SongDao cd = new SongDao(context);
			c = cd.getSong(idCifra);
			
			titulo = c.getName();
			banda = c.getArtist().getName();
			
		} else if(origem == SourceType.extra) {
			
			app.dao2.SongDao cd = new app.dao2.SongDao(context);
			c = cd.findById(idCifra);
						
			titulo = c.getName();
			banda = c.getArtist().getName();
			
		}
		
		// Tags are removed first, then removeStrings runs, then '\r' and the #t1#/#t2# markers are
		// removed.
		letra = removeStrings(stripBoldTags(letra));
		letra = letra.replaceAll("\r", "");
		letra = letra.replaceAll("#t1#", "");
		letra = letra.replaceAll("#t2#", "");
		letra = letra.replaceAll("#/t1#", "");
		letra = letra.replaceAll("#/t2#", "");
		
		// Each signature line starts with the system line separator, and the shared body also
		// starts with one.
		String assinatura = System.getProperty ("line.separator") + context.getString(ResourceIds.shareSignature);
		assinatura = assinatura + System.getProperty ("line.separator") + " - " + context.getString(ResourceIds.shareLinkPrimary);
		assinatura = assinatura + System.getProperty ("line.separator") + " - " + context.getString(ResourceIds.shareLinkSecondary);
		
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, titulo + " - " + banda);
		intent.putExtra(Intent.EXTRA_TEXT, System.getProperty ("line.separator") + letra + assinatura);      
		
		context.startActivity(Intent.createChooser(intent, "Share via"));		
		
	}
	
	/**
	 * Like shareLyricsOnly, but the song is always looked up in the native database and only the
	 * first share link is appended.
	 */
	public static void shareText(Integer idCifra, String texto, Context context) throws Exception {

		Intent intent = new Intent(Intent.ACTION_SEND);
		SongDao cd = new SongDao(context);		
		Song s = cd.getSong(idCifra);
			
		String titulo = s.getName();
		String banda = s.getArtist().getName();
		
		texto = removeStrings(stripBoldTags(texto));
		texto = texto.replaceAll("\r", "");
		texto = texto.replaceAll("#t1#", "");
		texto = texto.replaceAll("#t2#", "");
		texto = texto.replaceAll("#/t1#", "");
		texto = texto.replaceAll("#/t2#", "");
	
		String assinatura = System.getProperty ("line.separator") + context.getString(ResourceIds.shareSignature);
		assinatura = assinatura + System.getProperty ("line.separator") + " - " + context.getString(ResourceIds.shareLinkPrimary);
		
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, titulo + " - " + banda);
		intent.putExtra(Intent.EXTRA_TEXT, System.getProperty ("line.separator") + texto + assinatura);      
		
		context.startActivity(Intent.createChooser(intent, "Share via"));		
		
	}
	
	/**
	 * Shares the stored text of a native song. The zip password is Crypto.encrypt of
	 * buildKeyString followed by encodeString of the artist name, so it depends on the artist name
	 * exactly as stored. The text is cleaned as in shareLyricsOnly and signed with a fixed
	 * Portuguese line and the first share link.
	 */
	public static void shareCifra(Integer codigoCifra, Context context) throws Exception {

		Intent intent = new Intent(Intent.ACTION_SEND);
		SongDao cd = new SongDao(context);		
		Song c = cd.getSong(codigoCifra);
		
		String titulo = c.getName();
		String banda = c.getArtist().getName();
		
		String cifra = CifraUtils.removeStrings(CifraUtils.stripBoldTags(
				CifraUtils.readCifraTextFromDb(codigoCifra, Crypto.encrypt(CifraUtils.buildKeyString() + CifraUtils.encodeString(banda)), context)));
		cifra = cifra.replaceAll("\r", "");
		cifra = cifra.replaceAll("#t1#", "");
		cifra = cifra.replaceAll("#t2#", "");
		cifra = cifra.replaceAll("#/t1#", "");
		cifra = cifra.replaceAll("#/t2#", "");
		
		String assinatura = System.getProperty ("line.separator") + "* " + "Enviado via Cifras offLine. Dispon\u00edvel em:";
		assinatura = assinatura + System.getProperty ("line.separator") + " - " + context.getString(ResourceIds.shareLinkPrimary);
		
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, titulo + " - " + banda);
		intent.putExtra(Intent.EXTRA_TEXT, System.getProperty ("line.separator") + cifra + assinatura);      
		
		context.startActivity(Intent.createChooser(intent, "Share via"));		
		
	}
	
	/**
	 * Shares a stored song with a header: the artist, the title, a blank line, then the key when
	 * set, the capo when set and not 0, and the tuning when set and not "E A D G B E". The song
	 * and its Chord come from the native or extra DAOs, so origem must be one of those two. The
	 * body is read with the same password rule as shareCifra, unescaped and stripped of tags, and
	 * signed with both links.
	 */
	public static void shareCifraWithDetails(Integer idCifra, SourceType origem, Context context) throws Exception {

		Intent intent = new Intent(Intent.ACTION_SEND);
		Song c = null;
		Chord exOutro = null;

		if(origem == SourceType.nativa) {
			
			SongDao cd = new SongDao(context);
			c = cd.getSong(idCifra);
			
			ChordDao ed = new ChordDao(context);		
			exOutro = ed.loadChord(c);
			
		} else if(origem == SourceType.extra) {
			
			app.dao2.SongDao cd = new app.dao2.SongDao(context);
			c = cd.findById(idCifra);
			
			app.dao2.ChordDao ed = new app.dao2.ChordDao(context);		
			exOutro = ed.loadChord(c);
			
		}
		
		String tonalidade = exOutro.getKey();
		Integer capotraste = exOutro.getCapo();
		String afinacao = exOutro.getTuning();
		String titulo = c.getName();
		String banda = c.getArtist().getName();
		
		String cabecalho = banda + System.getProperty ("line.separator");
		cabecalho = cabecalho + titulo + System.getProperty ("line.separator") + System.getProperty ("line.separator");
		
		if(tonalidade != null) {			
			cabecalho = cabecalho + (String.format(context.getString(ResourceIds.keyFormat), tonalidade) + System.getProperty ("line.separator"));			
		}		
		
		if(capotraste != null && capotraste != 0) {			
			cabecalho = cabecalho + (String.format(context.getString(ResourceIds.capoFormat), capotraste) + System.getProperty ("line.separator"));			
		}		
		
		// Standard tuning is recognised only by this exact spaced string.
		if(afinacao != null && !afinacao.equals("E A D G B E")) {			
			cabecalho = cabecalho + (String.format(context.getString(ResourceIds.tuningFormat), afinacao) + System.getProperty ("line.separator"));			
		}
		
		String cifra = CifraUtils.removeStrings(CifraUtils.stripBoldTags(
				CifraUtils.readCifraTextByType(idCifra, origem, Crypto.encrypt(CifraUtils.buildKeyString() + CifraUtils.encodeString(banda)), context)));
		
		String assinatura = System.getProperty ("line.separator") + "* " + "Enviado via Cifras offLine. Dispon\u00edvel em:";
		assinatura = assinatura + System.getProperty ("line.separator") + " - " + context.getString(ResourceIds.shareLinkPrimary);
		assinatura = assinatura + System.getProperty ("line.separator") + " - " + context.getString(ResourceIds.shareLinkSecondary);
		
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, titulo + " - " + banda);
		intent.putExtra(Intent.EXTRA_TEXT, cabecalho + System.getProperty ("line.separator") + cifra + assinatura);      
		
		context.startActivity(Intent.createChooser(intent, "Share via"));
		
	}
	
	/**
	 * Unescapes HTML 4 entities, so "&amp;" becomes "&" and "&eacute;" becomes "é".
	 */
	public static String removeStrings(String cifra) {
		
		return StringEscapeUtils.unescapeHtml4(cifra);
		
	}
	
	/**
	 * Shows a long toast; any error while creating or showing it is logged, not thrown.
	 */
	public static void showToast(String msg, Context context) {
	
		try {			
	
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
			toast.setText(msg);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	
	}
	
	/**
	 * True when the active network is connected or still connecting; no active network gives
	 * false. isNetworkConnected below leaves out the connecting state.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		
	    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    
	    if(activeNetworkInfo == null)		   
	    	return false;		    
	    else
	    	return activeNetworkInfo.isConnectedOrConnecting();
	}
	
	public static boolean isNetworkConnected(Context context) {
		
	    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		
	}
	
	/**
	 * Writes the text to "cifra.txt" in the cache path and returns the file; readCifraTextFromDb
	 * and readCifraTextByType extract to, and then delete, the same file name. A last line with no
	 * newline is still written with a line separator, so "a\nb" and "a\nb\n" give the same file.
	 * Carriage returns are kept. An IOException while opening or closing is logged and null is
	 * returned.
	 */
	public static File writeCifraTempFile(final String cifra) {

    	try {

	        File tempFile = new File(AppPreferences.getExternalCachePath(ApplicationCymeTra.getAppContext()) + "cifra.txt");
	        // The writer overwrites, so an existing "cifra.txt" loses its earlier content.
	        FileWriter writer = new FileWriter(tempFile, false);
	        final PrintWriter printWriter = new PrintWriter(writer);
	        
    		String linha = "";		
    		    		
    		// each '\n' is written with the platform line separator
    		for(int k = 0; k < cifra.length(); k++) {
    			
    			if(cifra.charAt(k) != '\n') {
    			
	    			linha = linha + cifra.charAt(k);
	    			
    			} else {
    				
    				printWriter.println(linha);
    				linha = "";
    				
    			}
    			
    		}  
    		
    		if(!linha.equals(""))
    			printWriter.println(linha);
	        
    		printWriter.close();   	    		        
    		writer.close();
    		
    		return tempFile;

    	} catch(IOException e) {
			LOG.error(e.getMessage(), e);
			return null;
    	}
		
	}

	/**
	 * Raises every character by one code unit, so "abc" gives "bcd"; decodeString is the exact
	 * inverse.
	 */
	public static String encodeString(String s) {
		
		String saida = "";
		
		for (int i = 0; i < s.length(); i++) 
			saida = saida + ((char) (s.charAt(i) + 1));
		
		return saida;
	}
    
    /**
     * Lowers every character by one code unit, so "bcd" gives "abc".
     */
    public static String decodeString(String s) {
		
		String saida = "";
		
		for (int i = 0; i < s.length(); i++) 
			saida = saida + ((char) (s.charAt(i) - 1));
		
		return saida;
	}
    
	/**
	 * Fills a spinner with the twelve sharp note names starting at C, so position i matches the
	 * i-th note of getAllNotes and its noteToString text. The adapter overrides return the default
	 * views.
	 */
	public static void setupKeySpinner(final Spinner spinner, Context context) {
		
		List<String> conteudo = new ArrayList<String>();
		conteudo.add("C");
		conteudo.add("C#");
		conteudo.add("D");
		conteudo.add("D#");
		conteudo.add("E");
		conteudo.add("F");
		conteudo.add("F#");
		conteudo.add("G");
		conteudo.add("G#");
		conteudo.add("A");
		conteudo.add("A#");
		conteudo.add("B");
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, conteudo) {

			@Override
		    public View getDropDownView(int position, View convertView, ViewGroup parent) {
		        
		    	View v = super.getDropDownView(position, convertView, parent);

		    	return v;
		    	
		    }
		    
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		    
		    	View v = super.getView(position, convertView, parent);
									    		    	
		    	return v;
		    	
		    }
		    
		};
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		spinner.setAdapter(adapter);
		
	}
		
	/**
	 * Returns the index letter for a name, taken from its first character. Accented vowels,
	 * capital or lower-case, fold to A, E, I, O or U. Letters and digits are kept as written, so
	 * "beatles" gives "b". Any other character, such as '#' or 'Ç', maps to A, and an empty name
	 * throws StringIndexOutOfBoundsException.
	 */
	public static String getPrimeiraLetra(String nome) {
		
		String primeiraLetra = "";
		
		primeiraLetra = String.valueOf(nome.charAt(0));
		
		if("\u00c2\u00c4\u00c0\u00c1\u00c5\u00c3".contains(primeiraLetra.toUpperCase()))
			primeiraLetra = "A";
		else if("\u00ca\u00cb\u00c8\u00c9".contains(primeiraLetra.toUpperCase()))
			primeiraLetra = "E";
		else if("\u00cc\u00cd\u00ce\u00cf".contains(primeiraLetra.toUpperCase()))
			primeiraLetra = "I";
		else if("\u00d2\u00d3\u00d4\u00d5\u00d6".contains(primeiraLetra.toUpperCase()))
			primeiraLetra = "O";
		else if("\u00d9\u00da\u00db\u00dc".contains(primeiraLetra.toUpperCase()))
			primeiraLetra = "U";
		else if(!("QWERTYUIOPASDFGHJKLZXCVBNM0123456789".contains(primeiraLetra.toUpperCase())))
			primeiraLetra = "A";
		
		return primeiraLetra;
		
	}

	/**
	 * Opens the system document picker for one openable file of the given MIME type, asking for
	 * read and persistable access. The result comes back to the activity's onActivityResult with
	 * requestId, and errors are logged.
	 */
	public static void openDocumentPicker(Uri directory, String mimeType, int requestId, Activity activity) {
		
		try {
			
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);			
			intent.addCategory(Intent.CATEGORY_OPENABLE);			
			intent.setType(mimeType);			
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			activity.startActivityForResult(intent, requestId);
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		
	}
	
	/**
	 * Keeps read and write access to a picked URI across restarts. The picker result must carry a
	 * persistable grant, and a failure is only logged.
	 */
	public static void takePersistableUri(Uri uri, Context context) {
	
		try {
			
			final int takeFlags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION;			
			context.getContentResolver().takePersistableUriPermission(uri, takeFlags);
			
		} catch(Exception e) {
			LOG.error(e.getMessage(), e);
		}
		
	}
	
	/**
	 * Asks before opening the document picker. OK opens it with the given MIME type and request
	 * id; Cancel broadcasts acaoCancelar through CifraEventBroadcaster when it is set, so the
	 * caller learns the user declined. Back cannot dismiss the dialog.
	 */
	public static void showFilePickerDialog(String mensagem, final String mimeType, final int requestId, final EventType acaoCancelar, final Activity activity) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(mensagem).setPositiveButton(ResourceIds.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				try {
					openDocumentPicker(Uri.parse(getAppStorageDir(ApplicationCymeTra.getAppContext())), mimeType, requestId, activity);
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
				}
				
			}
		});
		
		builder.setNegativeButton(ResourceIds.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				if(acaoCancelar != null)
					CifraEventBroadcaster.getInstance().broadcast(acaoCancelar);
				
			}
		});
		
		builder.setTitle(ResourceIds.filePickerTitle);
		builder.setIcon(DrawableIds.icon);
		builder.setCancelable(false);
		builder.show();
		
	}
	
	/**
	 * Shows a non-cancelable dialog built from the custom layout, with its title and message views
	 * filled in. No builder buttons are added, so closing it must go through the returned dialog
	 * or views inside the layout; null is returned on failure.
	 */
	public static androidx.appcompat.app.AlertDialog showCustomDialog(String titulo, String mensagem, LayoutInflater inflater, Context context) {
		
		try {
			
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
			View view = inflater.inflate(LayoutIds.customDialog, null);
			builder.setView(view);
			
			TextView textoTitulo = (TextView) view.findViewById(ViewIds.dialogTitle);
			TextView textoMensagem = (TextView) view.findViewById(ViewIds.dialogMessage);
			textoTitulo.setText(titulo);
			textoMensagem.setText(mensagem);
			
			builder.setCancelable(false);
			androidx.appcompat.app.AlertDialog dialog = builder.create();
			dialog.show();
			
			return dialog;
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
		
	}
	
	/**
	 * Measures the chord view at its natural size with zero-size specs, lays it out at the origin
	 * and wraps a snapshot of its drawing cache in a new ImageView.
	 */
	public static View renderChordImage(ChordView chordView, Activity activity) {
		
		getScreenSize(activity);
		
		chordView.setDrawingCacheEnabled(true);
		chordView.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
		chordView.layout(0, 0, chordView.getMeasuredWidth(), chordView.getMeasuredHeight());
		chordView.buildDrawingCache(true);
		
		Bitmap imagem = chordView.getDrawingCache();
		ImageView view = new ImageView(activity);
		view.setImageBitmap(imagem);
		
		return view;
	}
	
	/**
	 * Starts the activity class held by SettingsHolder; errors are logged.
	 */
	public static void startMainActivity(Context context) {
		
		try {
		
			Class<?> clazz = SettingsHolder.getInstance().get().getActivityClass();        
			Intent mainAppIntent = new Intent(context, clazz);
			        
			context.startActivity(mainAppIntent);
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		
	}
	
	/**
	 * Groups songs by code, but only in adjacent runs: each group is the first remaining item plus
	 * the items right after it with an equal music code. The input list is emptied along the way.
	 * Example: codes 1, 1, 2, 1 give [1, 1], [2], [1]. An empty input returns null, not an empty
	 * list.
	 */
	public static List groupCifrasByKey(List<Cifra> cifras) {

		List cifrasAgrupadas = new ArrayList();
		List cifrasTemp = new ArrayList();			
		
		if(cifras.size() == 0) return null;
		
		while(true) {		
			
			Cifra cifra = cifras.get(0);				
			cifrasTemp.add(cifra);				
			cifras.remove(cifra);
			
			boolean found = false;
			
			do {
				
				found = false;
				
				if(cifras.size() > 0) {
					
					Cifra c = (Cifra)cifras.get(0);
					
					if(cifra.getMusica().getCodigo().equals(c.getMusica().getCodigo())) {
						
						cifrasTemp.add(c);			
						cifras.remove(c);
						found = true;
						
					}		
					
				}
								
			} while(cifras.size() > 0 && found);
			
			cifrasAgrupadas.add(cifrasTemp);		
			cifrasTemp = new ArrayList();
							
			if(cifras.size() == 0) break;		
			
		}
				
		return cifrasAgrupadas;
	}
	
	/**
	 * Copies oldPath + oldName to newPath + oldName, creating newPath and its parents first. Both
	 * paths are joined as strings, so they must end with a separator. Returns false on any error.
	 */
	public static boolean copyFile(String oldPath, String oldName, String newPath) {
		
		try {
			
			File dir = new File (newPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			InputStream in = new FileInputStream(oldPath + oldName);
			OutputStream out = new FileOutputStream(newPath + oldName);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();

			out.flush();
			out.close();
		    
		} catch (FileNotFoundException e) {
			LOG.error(e.getMessage(), e);
			return false;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return false;
		}

		return true;
		 
	}	
	
	/**
	 * Drops every line containing "|-", "-|" or "--" and ends each kept line with a newline. So
	 * "Am", "e|--0--|", "la" on three lines gives "Am" and "la", with a trailing newline even when
	 * the input had none.
	 */
	public static String removeTablatureLines(String texto) {
		
		String[] linhas = texto.split("\n");
		
		String nTexto = "";
		
		for(int i=0; i < linhas.length; i++) {
			
			String linha = linhas[i];
						
			if(!linha.contains("|-") && 
					!linha.contains("-|") && 
					!linha.contains("--")) {
				nTexto += linha + "\n";
			}
			
		}
		
		return nTexto;
		
	}
	
	/**
	 * Collects the distinct, trimmed, non-empty texts between each "<b>" and the next "</b>", in
	 * first-seen order, so "<b>C</b> x <b>G</b> <b>C</b>" gives [C, G]. Scanning stops when a
	 * closing tag comes before the next opening tag.
	 */
	public static ArrayList extractBoldTerms(String texto) {
		
		ArrayList bolds = new ArrayList();
		boolean continuar = true;
		
		while(continuar) {

			int indice1 = texto.indexOf("<b>");
			int indice2 = texto.indexOf("</b>");

			if(indice1 != -1 && indice2 != -1 && 
					indice2 + 3 < texto.length() &&					 
					indice1 < indice2) {	

				String bb = texto.substring(indice1 + "<b>".length(), indice2).trim();					
				if(!bolds.contains(bb) && !bb.equals(""))
					bolds.add(bb);					
				texto = texto.substring(indice2 + 3, texto.length());					

			} else 
				continuar = false;

		}
		
		return bolds;
	}
	
	/**
	 * Wraps a word in bold tags only with the exact neighbours listed: two spaces on one side, or
	 * a line break. A word with single spaces on both sides, as inside lyrics, is left alone.
	 * The start of the text counts as a line break. Example: with [C,G], "C  G\n" becomes
	 * "<b>C</b>  <b>G</b>\n".
	 */
	public static String highlightBoldWords(String texto, List listaPalavras) {
		
		String nTexto = "\n" + texto;
		
		// For each word the patterns run in this order. A word already wrapped no longer matches,
		// because the tags now sit between it and its neighbours. Words are handled in list order.
		for(Iterator it = listaPalavras.iterator(); it.hasNext();) {			

			String c = (String)it.next();

			nTexto = nTexto.replace(" " + c + "  ", " <b>" + c + "</b>  ");				
			nTexto = nTexto.replace(" " + c + "\r", " <b>" + c + "</b>\r");
			nTexto = nTexto.replace(" " + c + "\n", " <b>" + c + "</b>\n");
			nTexto = nTexto.replace("\n" + c + "  ", "\n<b>" + c + "</b>  ");				
			nTexto = nTexto.replace("\r" + c + "  ", "\r<b>" + c + "</b>  ");
			nTexto = nTexto.replace("  " + c + " ", "  <b>" + c + "</b> ");
			nTexto = nTexto.replace("\n" + c + "\n", "\n<b>" + c + "</b>\n");
			nTexto = nTexto.replace("\n" + c + " \n", "\n<b>" + c + "</b> \n");

		}
		
		return nTexto.substring(1);
	}
	
	/**
	 * Compares with the default-locale Collator at primary strength, which ignores case and
	 * accents, so "Édson" and "edson" compare equal.
	 */
	public static int compareIgnoreCase(String primeiro, String segundo) {
		
		Collator collator = Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);
		
		return collator.compare(primeiro.toUpperCase(), segundo.toUpperCase());
	}
	
	/**
	 * Returns [Song, SourceType], or null when no artist matches. LIGHT looks only in the native
	 * database. FULL prefers the extra song, then falls back to the native artist.
	 */
	public static List findCifraSource(String banda, String titulo, Context context) throws Exception {
		
		ArtistDao ad = new ArtistDao(context);
		SongDao cd = new SongDao(context);
		List retorno = new ArrayList();
		
		if(AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
			
			Artist artista = ad.findArtistByName(banda);		
			
			if(artista != null) {
				
				// The Song here can be null when the artist exists but the title does not; only a
				// missing artist makes the method return null.
				retorno.add(cd.findSong(titulo, artista.getId()));								
				retorno.add(SourceType.nativa);
				return retorno;
				
			}
			
		} else if(AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
			
			Artist artista = new dao.ArtistDao(context).findByName(banda);
			
			if(artista != null) {
												
				Song cEx = new app.dao2.SongDao(context).findByNameAndArtist(titulo, artista.getId());
										
				if(cEx != null) {
					
					retorno.add(cEx);
					retorno.add(SourceType.extra);
					return retorno;
					
				}
				
				Artist artistaO = ad.findArtistByName(banda);
				
				if(artistaO != null) {
					
					retorno.add(cd.findSong(titulo, artistaO.getId()));								
					retorno.add(SourceType.nativa);
					return retorno;
					
				}
				
			} else {
									
				Artist artistaO = ad.findArtistByName(banda);
				
				if(artistaO != null) {
					
					retorno.add(cd.findSong(titulo, artistaO.getId()));								
					retorno.add(SourceType.nativa);
					return retorno;
					
				}
				
			}
			
		}
		
		return null;
	}
	
	/**
	 * Loads a Song from the native or extra DAO; any other source gives null.
	 */
	public static Song getCifraByType(Integer codigoCifra, SourceType origem, Context context) throws Exception {
		
		Song c = null;
		
		if(origem == SourceType.nativa) {
			
			SongDao cd = new SongDao(context);
			c = cd.getSong(codigoCifra);
			
		} else if(origem == SourceType.extra) {
			
			app.dao2.SongDao cd = new app.dao2.SongDao(context);					
			c = cd.findById(codigoCifra);
			
		}
		
		return c;
	}
	
	/**
	 * Title from the DAO for the given source; any other source gives null.
	 */
	public static String getCifraTitle(Integer codigoCifra, SourceType origem, Context context) throws Exception {
		
		String nomeMusica = null;
		
		if(origem == SourceType.nativa) {
			
			SongDao cd = new SongDao(context);
			Song c = cd.getSong(codigoCifra);
			nomeMusica = c.getName();
			
		} else if(origem == SourceType.extra) {
			
			app.dao2.SongDao cd = new app.dao2.SongDao(context);					
			Song c = cd.findById(codigoCifra);
			nomeMusica = c.getName();
			
		}
		
		return nomeMusica;
	}
	
	/**
	 * Merges the song names stored for an artist in the native and extra databases. Native order
	 * is kept. A native name that is also in the extra list, ignoring case, is replaced by the
	 * extra spelling and removed from that list, and the leftover extra names follow. Example:
	 * native [Abc, Xyz] and extra [ABC, New] give [ABC, Xyz, New].
	 */
	public static List listCifraVersions(String nomeArtista, Context context) throws Exception {
		
		ArtistDao ad = new ArtistDao(context);
		dao.ArtistDao ad2 = new dao.ArtistDao(context);
		SongDao cd = new SongDao(context);
		app.dao2.SongDao cd2 = new app.dao2.SongDao(context);
		
		Artist artistaO = ad.findArtistByName(nomeArtista);
		Artist artistaEx = ad2.findByName(nomeArtista);
		List<String> cifrasOffOriginal = new ArrayList<String>();				
		List<String> cifrasOffExtra = new ArrayList<String>();
		
		if(artistaO != null)
			cifrasOffOriginal = cd.getSongNamesByArtist(artistaO);
		
		if(artistaEx != null)
			cifrasOffExtra = cd2.listNamesByArtist(artistaEx); 
		
		List<String> nomes = new ArrayList<String>();
		
		for(String nomeOff : cifrasOffOriginal) {
			
			boolean encontrou = false;
			
			for(Integer j = 0; !encontrou && j < cifrasOffExtra.size(); j++) {
				
				String nomeEx = cifrasOffExtra.get(j);
				
				if(nomeOff.equalsIgnoreCase(nomeEx)) {
					nomes.add(nomeEx);
					cifrasOffExtra.remove(nomeEx);
					encontrou = true;
				}	
				
			}
			
			if(!encontrou)		
				nomes.add(nomeOff);
			
		}
		
		for(String nomeEx : cifrasOffExtra)
			nomes.add(nomeEx);
		
		return nomes;
	}
	
	/**
	 * True when more than one external files directory exists, such as a removable card next to
	 * internal storage. A null array from getExternalDirs is caught and gives false.
	 */
	public static boolean hasMultipleStorage(Context context) {
		
		boolean resultado = false;
		
		try {
		
			if(getExternalDirs(context).length > 1) 
				resultado = true;
		
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		
		return resultado;
	}
	
	/**
	 * Deletes an item and related artist rows according to its kind. For native songs: the song,
	 * then its artist. For extra songs: the song in the extra database, then the native artist
	 * with the same name if there is one, or else the song's artist through the extra artist DAO.
	 * For artists: the native artist by id, or for artista_extra the extra artist and any native
	 * artist with its name. Other kinds do nothing.
	 */
	public static void removeItem(Integer codigo, ItemKind tipo, Context context) throws Exception {
		
		ArtistDao ad = new ArtistDao(context);
		SongDao cd = new SongDao(context);
		
		if(tipo == ItemKind.musica || tipo == ItemKind.musica_light) {
			
			Song musica = cd.getSong(codigo);
			cd.deleteSong(musica);
			ad.deleteArtist(musica.getArtist());
			
		} else if(tipo == ItemKind.musica_extra) {
			
			app.dao2.SongDao cdExtra = new app.dao2.SongDao(context);
			Song musica = cdExtra.findById(codigo);
			cdExtra.delete(musica);
			
			Artist artista = ad.findArtistByName(musica.getArtist().getName());
			
			if(artista != null)
				ad.deleteArtist(artista);
			else
				new dao.ArtistDao(context).deleteArtist(musica.getArtist());
			
		} else if(tipo == ItemKind.artista || tipo == ItemKind.artista_light) {
			
			ad.deleteArtist(ad.findArtistById(codigo));
			
		} else if(tipo == ItemKind.artista_extra) {
			
			dao.ArtistDao adExtra = new dao.ArtistDao(context);
			Artist artistaExtra = adExtra.findById(codigo);
			adExtra.deleteArtist(artistaExtra);
			
			Artist artista = ad.findArtistByName(artistaExtra.getName());
			
			if(artista != null)
				ad.deleteArtist(artista);
			
		}
		
	}
	
	/**
	 * Increments the access count of the opened artist: in the extra database for artista_extra,
	 * and in the native one for every other kind. An unknown id changes nothing.
	 */
	public static void onArtistOpened(Integer codigo, ItemKind tipo, Context context) throws Exception {
		
		if(tipo == ItemKind.artista_extra) {
			
			dao.ArtistDao adExtra = new dao.ArtistDao(context);
			Artist artista = adExtra.findById(codigo);
			
			if(artista != null)
				adExtra.incrementAccessCount(artista);
			
		} else {
			
			ArtistDao ad = new ArtistDao(context);
			Artist artista = ad.findArtistById(codigo);
			
			if(artista != null)
				ad.incrementAccessCount(artista);
			
		}
		
	}
	
	/**
	 * Asks for a name and creates a FULL repertoire holding the given song. On the free plan
	 * without a recent purchase, reaching the repertoire cap shows the subscription message
	 * instead. A blank or existing name shows a toast and opens a fresh dialog through this same
	 * method, which runs the cap check again. On success the repertoire is stored, a refresh event
	 * is posted and the song is added at position 0; if adding the song fails, the repertoire
	 * stays.
	 */
	public static void criarRepertorio(final Song musica, final SourceType origem, final AppCompatActivity activity) {

		try {
				
			if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
				
				if(!canAddRepertorio(activity)) {
				
					SubscriptionDialog.showMessage(activity.getString(ResourceIds.featureLimitReached), false, LimitMessages.mensagem_limite_funcionalidade, activity.getSupportFragmentManager());
										
					return;
					
				}
								 
			}
				
			androidx.appcompat.app.AlertDialog.Builder ad = new androidx.appcompat.app.AlertDialog.Builder(activity);
			ad.setTitle(activity.getString(ResourceIds.newRepertorioTitle));
			ad.setCancelable(false);			
			final EditText input = new EditText(activity);			
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			ad.setView(input);
			ad.setPositiveButton(activity.getString(ResourceIds.ok), new DialogInterface.OnClickListener() {     	
				
				@Override
				public void onClick(DialogInterface dialog, int which) {

					try {
						
						RepertorioDao rd = new SetlistReorderDao(activity);
						String nomeRepertorio = input.getText().toString();
						
						if(!nomeRepertorio.trim().equals("")) {

							// The name is checked upper-cased but stored as typed.
							if(!rd.existsByName(nomeRepertorio.toUpperCase())) {
								
								Repertoire repertorio = new Repertoire();
								repertorio.setName(nomeRepertorio);								
								rd.insert(repertorio);
								
								AppEventBus eb = AppEventBus.getInstance();
								eb.postEvent(EventKind.forcar_refresh_repertorio);
								
								String sucesso = String.format(activity.getString(ResourceIds.repertorioCreated), nomeRepertorio);
								showToast(sucesso, activity);
								
								try {
									
									SetlistDao pd = new SetlistDao(activity);
									pd.insert(new FullRepertorioItem(null, repertorio, musica, origem, Integer.valueOf(0)));
									showToast(String.format(activity.getString(ResourceIds.songAddedToNewRepertorio), musica.getName(), nomeRepertorio), activity);
									
								} catch (Exception e) {
				    				LOG.error(e.getMessage(), e);
									showToast(activity.getString(ResourceIds.errorAddingSong), activity);
								}
								
							} else {
								
								String repertorioJaExistente = String.format(activity.getString(ResourceIds.repertorioAlreadyExists), nomeRepertorio);
								showToast(repertorioJaExistente, activity);
								dialog.cancel();							
								criarRepertorio(musica, origem, activity);		
								
							}
							
						} else {
							
							showToast(activity.getString(ResourceIds.emptyRepertorioName), activity);
							dialog.cancel();							
							criarRepertorio(musica, origem, activity);		
							
						}						
						
					} catch (Exception e) {
		    			LOG.error(e.getMessage(), e);
						showToast(activity.getString(ResourceIds.errorCreatingRepertorio), activity);
					}
					
				}
				
			});
			
			ad.setNegativeButton(activity.getString(ResourceIds.cancel), new DialogInterface.OnClickListener() {     	
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
				
			});
			
			ad.show();          
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}		
		
	}
	
	/**
	 * LIGHT counterpart of the method above: the repertoire goes through RepertorioDao, and the
	 * song, loaded by id from the native SongDao, goes through RepertorioMusicaDao as a
	 * LightRepertorioItem.
	 */
	public static void criarRepertorio(final Integer codigoMusica, final String tituloMusica, final AppCompatActivity activity) {

		try {
				
			if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
				
				if(!canAddRepertorio(activity)) {
				
					SubscriptionDialog.showMessage(activity.getString(ResourceIds.featureLimitReached), false, LimitMessages.mensagem_limite_funcionalidade, activity.getSupportFragmentManager());
										
					return;
					
				}
								 
			}
				
			androidx.appcompat.app.AlertDialog.Builder ad = new androidx.appcompat.app.AlertDialog.Builder(activity);
			ad.setTitle(activity.getString(ResourceIds.newRepertorioTitle));
			ad.setCancelable(false);			
			final EditText input = new EditText(activity);			
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			ad.setView(input);
			ad.setPositiveButton(activity.getString(ResourceIds.ok), new DialogInterface.OnClickListener() {     	
				
				@Override
				public void onClick(DialogInterface dialog, int which) {

					try {
						
						RepertorioDao rd = new RepertorioDao(activity);
						String nomeRepertorio = input.getText().toString();
						
						if(!nomeRepertorio.trim().equals("")) {

							if(!rd.existsByName(nomeRepertorio.toUpperCase())) {
								
								Repertoire repertorio = new Repertoire();
								repertorio.setName(nomeRepertorio);								
								rd.insert(repertorio);
								
								AppEventBus eb = AppEventBus.getInstance();
								eb.postEvent(EventKind.forcar_refresh_repertorio);
								
								String sucesso = String.format(activity.getString(ResourceIds.repertorioCreated), nomeRepertorio);
								showToast(sucesso, activity);
								
								try {
									
									RepertorioMusicaDao pd = new RepertorioMusicaDao(activity);
									SongDao cd = new SongDao(activity);
									pd.insert(new LightRepertorioItem(null, repertorio, cd.getSong(codigoMusica), Integer.valueOf(0)));
									showToast(String.format(activity.getString(ResourceIds.songAddedToNewRepertorio), tituloMusica, nomeRepertorio), activity);
									
								} catch (Exception e) {
				    				LOG.error(e.getMessage(), e);
									showToast(activity.getString(ResourceIds.errorAddingSong), activity);
								}
								
							} else {
								
								String repertorioJaExistente = String.format(activity.getString(ResourceIds.repertorioAlreadyExists), nomeRepertorio);
								showToast(repertorioJaExistente, activity);
								dialog.cancel();							
								criarRepertorio(codigoMusica, tituloMusica, activity);		
								
							}
							
						} else {
							
							showToast(activity.getString(ResourceIds.emptyRepertorioName), activity);
							dialog.cancel();							
							criarRepertorio(codigoMusica, tituloMusica, activity);		
							
						}						
						
					} catch (Exception e) {
		    			LOG.error(e.getMessage(), e);
						showToast(activity.getString(ResourceIds.errorCreatingRepertorio), activity);
					}
					
				}
				
			});
			
			ad.setNegativeButton(activity.getString(ResourceIds.cancel), new DialogInterface.OnClickListener() {     	
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
				
			});
			
			ad.show();          
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}		
		
	}
	
	/**
	 * Adds a native song to a LIGHT repertoire at a position equal to its current song count, just
	 * after the last 0-based position, unless the pair already exists. The free-plan cap is
	 * checked first and stops with the subscription message when reached. Outcomes are reported by
	 * toast.
	 */
	public static void adicionarMusicaRepertorio(final Repertoire repertorio, 
			final Integer idMusica, 
			final String nomeMusica,			 
			final AppCompatActivity activity) {

		try {
			
			if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
				
				if(!canAddRepertorioMusic(repertorio, activity)) {
					
					SubscriptionDialog.showMessage(activity.getString(ResourceIds.featureLimitReached), false, LimitMessages.mensagem_limite_funcionalidade, activity.getSupportFragmentManager());
										
					return;
					
				}
								
			}			
			
			RepertorioMusicaDao pd = new RepertorioMusicaDao(activity);
			Integer posicao = pd.countSongs(repertorio);
			SongDao cd = new SongDao(activity);
			LightRepertorioItem rp = new LightRepertorioItem(null, repertorio, cd.getSong(idMusica), posicao);		 
			
			if(!pd.existsPair(rp)) {									
				pd.insert(rp);												
				String sucesso2 = String.format(activity.getString(ResourceIds.songAddedToRepertorio), nomeMusica, repertorio.getName());
				showToast(sucesso2, activity);
			} else {												
				String jaExistente = String.format(activity.getString(ResourceIds.songAlreadyInRepertorio), nomeMusica, repertorio.getName());
				showToast(jaExistente, activity);
			}
		
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			showToast(activity.getString(ResourceIds.errorAddingSong), activity);
		}		

	}
	
	/**
	 * FULL counterpart: the item carries the source type and goes through SetlistDao, with the
	 * same cap check, end position and duplicate check.
	 */
	public static void adicionarMusicaRepertorio(final Repertoire repertorio, final Song musica, final SourceType tipo, final AppCompatActivity activity) {

		try {
			
			if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
				
				if(!canAddRepertorioMusic(repertorio, activity)) {
					
					SubscriptionDialog.showMessage(activity.getString(ResourceIds.featureLimitReached), false, LimitMessages.mensagem_limite_funcionalidade, activity.getSupportFragmentManager());
										
					return;
					
				}				
								
			}
			
			SetlistDao pd = new SetlistDao(activity);
			Integer posicao = pd.countByRepertoire(repertorio);
			FullRepertorioItem rp = new FullRepertorioItem(null, repertorio, musica, tipo, posicao);		 
			
			if(!pd.exists(rp)) {									
				pd.insert(rp);												
				String sucesso2 = String.format(activity.getString(ResourceIds.songAddedToRepertorio), musica.getName(), repertorio.getName());
				showToast(sucesso2, activity);
			} else {												
				String jaExistente = String.format(activity.getString(ResourceIds.songAlreadyInRepertorio), musica.getName(), repertorio.getName());
				showToast(jaExistente, activity);
			}
		
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			showToast(activity.getString(ResourceIds.errorAddingSong), activity);
		}		

	}
	
	/**
	 * Reads the long version code and keeps its low 32 bits through the int cast, which is the
	 * plain versionCode; null on failure.
	 */
	public static Integer getInstalledVersion() {
		
		try {

			return (int) PackageInfoCompat.getLongVersionCode(ApplicationCymeTra.getAppContext().getPackageManager()
					.getPackageInfo(ApplicationCymeTra.getAppContext().getPackageName(), 0)); 
			
		} catch(Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
		
	}
	
	/**
	 * Rewrites flat note runs anywhere in the text as sharps, so "Bb F Eb" becomes "A# F D#". Each
	 * run is replaced everywhere it occurs, and runs with no sharp mapping are left alone.
	 */
	public static String replaceFlatChords(String conteudocifra) {
		
		List<String> partesAcordes = CifraUtils.splitChordSymbols(conteudocifra);
		List<String> resultado = CifraUtils.flatsToSharps(partesAcordes);
		
		for(int i=0; i < partesAcordes.size(); i++) {
			
			if(partesAcordes.get(i).contains("b") && resultado.get(i) != null) 
				conteudocifra = conteudocifra.replace(partesAcordes.get(i), resultado.get(i));					
			
		}
		
		return conteudocifra;
	}
	
	/**
	 * Like transposeChords, but shifts every note run by the number of semitones from notaAtual up
	 * to novaNota, as measured by countNotesBetween. Example: C to D is 2, so "Am7/G" becomes
	 * "_0_m7/_00_" and then "Bm7/A".
	 */
	public static HashMap buildTransposeMap(List<String> acordes, Note notaAtual, Note novaNota) {
		
		HashMap<String, String> mapeamento = new HashMap<String, String>();
		int diferenca = CifraUtils.countNotesBetween(notaAtual, novaNota);
		
		for (String acorde : acordes) {
			
			List<String> partesAcorde = CifraUtils.splitChordSymbols(acorde);
			List<String> placeholders = new ArrayList<String>();
			List<String> primeirasPartes = CifraUtils.flatsToSharps(partesAcorde);
			String acordeMapeado = acorde;
			
			for (int i = 0; i < partesAcorde.size(); i++) {
				
				String placeholder = "_";
				
				for (int j = 0; j < i + 1; j++) 
					placeholder += "0";
				
				placeholder += "_";				
				placeholders.add(placeholder);
				acordeMapeado = acordeMapeado.replace(partesAcorde.get(i), placeholder);
				
			}
			
			for (int i = 0; i < partesAcorde.size(); i++) {
				
				String placeholder = placeholders.get(i);
				// A part that is not one of the twelve sharp names is kept as it is, since
				// transposeNote would never find a match for it.
				Note notaParte = primeirasPartes.get(i) == null ? null : CifraUtils.stringToNote(primeirasPartes.get(i));
				String novaParteAcorde = notaParte == null ? partesAcorde.get(i) : CifraUtils.noteToString(CifraUtils.transposeNote(notaParte, diferenca));					
				acordeMapeado = acordeMapeado.replace(placeholder, novaParteAcorde);

			}
		
			mapeamento.put(acorde, acordeMapeado);
			
		}
		
		return mapeamento;
	}
	
	/**
	 * Deletes children before their directory, since File.delete removes only an empty directory.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    fileOrDirectory.delete();
	    
	}
	
	/**
	 * Reads the whole file into an array sized from File.length, looping because one read can
	 * return fewer bytes. If the stream ends early, an IOException names the file.
	 */
	public static byte[] readFileBytes(File file) throws IOException {
	    
	    InputStream in = new FileInputStream(file);
		int length = (int) file.length();
	    byte[] bytes = new byte[length];        
	    int offset = 0;
	    int count;
	    
	    while ((offset < bytes.length) && (count = in.read(bytes, offset, bytes.length - offset)) >= 0) 
	        offset += count;
	    
	    if (offset < bytes.length) 
	        throw new IOException("Could not completely read file " + file.getName());
	    
	    in.close();
	    
	    return bytes;
	    
	}
	
	/**
	 * Whole days from start to stop, truncated toward zero: 36 hours gives 1, and a stop before
	 * start gives a negative count. A null date is logged and null is returned.
	 */
	public static Long daysBetween(Date start, Date stop) {
		
		try {
			
			long diff = stop.getTime() - start.getTime();
			long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
			
			return days;
		}
		catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		
		return null;
	
	}

	/**
	 * Maps the running package name to an AppFlavor value; any other package gives null.
	 */
	public static Integer getAppEditionId() {

		Integer codigo = null;

		try {

			String versao = ApplicationCymeTra.getAppContext().getPackageName();

			if(versao.equalsIgnoreCase("com.cymetra"))
				codigo = AppFlavor.gratuito.getValue();

			else if(versao.equalsIgnoreCase("com.cifrasofflinelight"))
				codigo = AppFlavor.light.getValue();

			else if(versao.equalsIgnoreCase("com.cifrasofflinepro"))
				codigo = AppFlavor.pro.getValue();

			else if(versao.equalsIgnoreCase("com.cifrasofflineplus"))
				codigo = AppFlavor.plus.getValue();
			
			else if(versao.equalsIgnoreCase("com.cifrasofflinecavaco"))
				codigo = AppFlavor.cavaco.getValue();
			
			else if(versao.equalsIgnoreCase("com.cifrasofflineteclado"))
				codigo = AppFlavor.teclado.getValue();

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}

		return codigo;
	}
	
	/**
	 * Removes ad and ad_grande entries in place, stepping the index back after each removal so the
	 * next entry is still checked. Elements must be ListEntry; any other element stops the pass
	 * with the list only partly filtered, and the error is logged.
	 */
	public static void removeAdItems(List resultados) {
		
		try {
			
			for(int i = 0; i < resultados.size(); i++) {
				
				if(((ListEntry)resultados.get(i)).getType() == ListEntryType.ad || 
						((ListEntry)resultados.get(i)).getType() == ListEntryType.ad_grande) {
					
					resultados.remove(i);
					i--;
					
				}
				
			}		
		
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		
	}
	
	/**
	 * Removes null entries in place, with the same step-back rule.
	 */
	public static void removeNullItems(List items) {
		
		try {
			
			for(int i = 0; i < items.size(); i++) {
								
				if(items.get(i) == null) {					
					items.remove(i);
					i--;
				}
			
			}		
		
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	
	}
	
	/**
	 * Returns a copy with ad_grande entries: one at firstPosition, then one after every interval
	 * items. Example: 10 items with firstPosition 2 and interval 3 put ads at 2, 6 and 10 of the
	 * 13-entry result. A list shorter than firstPosition gets one ad at the end, and null or empty
	 * input is returned unchanged.
	 */
	public static List insertAds(final List resultados, final int firstPosition, final int interval) {

		try {
			
			if(resultados != null && resultados.size() != 0) {

				List result = new ArrayList(resultados);
	
				if(result.size() < firstPosition) {
					result.add(new TypedItem(ListEntryType.ad_grande));
					return result;
				}
	
				result.add(firstPosition, new TypedItem(ListEntryType.ad_grande));
	
				// The bound grows with each insert, so ads continue to the new end; interval + 1
				// counts the ad itself.
				for(int i = firstPosition + interval + 1; i < result.size(); i = i + (interval + 1)) {
	
					result.add(i, new TypedItem(ListEntryType.ad_grande));
	
				}
				
				return result;
			}
		
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}

		return resultados;
	}
	
	/**
	 * Label for the instrument of the current session; other session values return null.
	 */
	public static String getInstrumentLabel(Context context) {
		
		String rotulo = null;
		
		try {
		
			switch (SessionHolder.getSession()) {
			
			    case violao: 
			    	
			    	rotulo = context.getString(ResourceIds.instrumentViolao);
			    	
			    	break;
			
			    case ukulele:

			    	rotulo = context.getString(ResourceIds.instrumentUkulele);
			    	
					break;
					
			    case cavaco:
			    	
			    	rotulo = context.getString(ResourceIds.instrumentCavaco);
			    	
					break;
					
			    case teclado:

			    	rotulo = context.getString(ResourceIds.instrumentTeclado);
			    	
					break;
					
			    default:
			    	
			    	return null;
					
			}
	    	
    	} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
		
		return rotulo;
	}
	
	/**
	 * Chooses an extra database file to use instead of the copy in the data directory. The copies
	 * in the external files directory and the app storage directory are compared, and the larger
	 * one wins, external on a tie, but only if it is strictly larger than the data-directory copy.
	 * A missing file has length 0. Example: data copy missing, external 50 MB and app storage 40
	 * MB gives the external path. Otherwise null is returned.
	 */
	public static String findBestCifraFile() {
		
		File fileCache = null;
		File fileExternal = null;
		File fileApp = null;
		String caminhoEscolhido = null;
		
		try {
		
			fileCache = new File(AppPreferences.getDataDirectory(ApplicationCymeTra.getAppContext()) 
					+ ApplicationCymeTra.getAppContext().getString(ResourceIds.extraDatabaseFile));
			
			fileExternal = new File(getExternalFilesPath(ApplicationCymeTra.getAppContext()) + 
					ApplicationCymeTra.getAppContext().getString(ResourceIds.extraDatabaseFile));
			
			fileApp = new File(getAppStorageDir(ApplicationCymeTra.getAppContext()) + 
					ApplicationCymeTra.getAppContext().getString(ResourceIds.extraDatabaseFile));
			
			if(fileApp.exists() && fileExternal.exists()) {
				
				if(fileExternal.length() >= fileApp.length()) {
					
					if(fileExternal.length() > fileCache.length())  
						caminhoEscolhido = fileExternal.getAbsolutePath();					
					
				} else if(fileApp.length() > fileExternal.length()) {
					
					if(fileApp.length() > fileCache.length())
						caminhoEscolhido = fileApp.getAbsolutePath();
					
				}
				
			} else if(fileApp.exists()) {
								
				if(fileApp.length() > fileCache.length())
					caminhoEscolhido = fileApp.getAbsolutePath();						
				
			} else if(fileExternal.exists()) {					
				
				if(fileExternal.length() > fileCache.length())				
					caminhoEscolhido = fileExternal.getAbsolutePath();	
				
			}
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
		
		return caminhoEscolhido;
	}
		
}
