package app.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

import app.res.R;
import app.dao.RepertorioDao;
import app.dao.RepertorioMusicaDao;
import app.dao2.SetlistDao;
import app.dao2.SetlistReorderDao;
import com.gardetix.modelo.AppEdition;
import enums.AccessLevel;
import app.model.Repertoire;
import app.model.LightRepertorioItem;
import app.dto.FullRepertorioItem;

/**
 * Holds only static export methods, so it is never instantiated. Each method draws text onto 595
 * by 842 point pages (A4 at 72 points per inch), saves the PDF in the public Downloads folder and
 * offers it to a viewer app.
 */
public abstract class PdfExporter {

	//取得 Logger物件
	private static final Logger log = Logger.getLogger(PdfExporter.class);
	
	
	// Exportar cifra para PDF
	public static Uri exportSheet(String songTitle, String musicArtist, String musicTuning, String musicKey, Integer musicCapo, String lyric, Context context) {
		
		// Lays out one song sheet: centred title and artist, then optional tuning, key and capo
		// lines at x 75, then the lyric one line per 20 points. The lyric must be non-null.
		try {
			PdfDocument document = new PdfDocument();
	
			PdfDocument.Page page;
			Canvas canvas;
			Paint painter;
	
			int pageNumber = 1;
			int positionY = 0;
			// Half the page width, 297.5, used as the x position for CENTER-aligned headings.
			float toCenter = 595 / 2.0F;
			
			String resultName = String.format(context.getString(R.string.artist_lyrics_file_scheme), songTitle.replace(File.separatorChar, '_'), musicArtist.replace(File.separatorChar, '_'));

			// Configuración inicial
			PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, pageNumber).create();
			page = document.startPage(pageInfo);
			canvas = page.getCanvas();
	
			// Configura el objeto Paint para definir el estilo del texto
			painter = new Paint();
			
			// Nombre (Imprime las coordenadas X e Y donde comenzar a escribir el dibujo (en este caso, de izquierda hacia la derecha (x), y de arriba hacia abajo (y))
			painter.setTextSize(18); // Define el tamaño del texto
			painter.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); // Estilo del texto
			painter.setColor(Color.BLACK); // Define el color del texto
			painter.setTextAlign(Paint.Align.CENTER); // Alineación del texto
			canvas.drawText(songTitle, toCenter, 50, painter); // [Texto, Coordenada X, Coordenada Y, Configuración Previa]
			
			painter.setTextSize(16);
			painter.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
			painter.setColor(Color.BLACK);
			painter.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(musicArtist, toCenter, 80, painter); // Imprime las coordenadas X e Y
			
			// Afinação
			if (musicTuning != null && !musicTuning.equals("E A D G B E")) {
				positionY = 120;
				
				painter.setTextSize(12);
				painter.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
				painter.setColor(Color.BLACK);
				painter.setTextAlign(Paint.Align.LEFT); // Coordenated x: 75 
				canvas.drawText( context.getString(R.string.tuning_label) + ": " + musicTuning, 75, positionY, painter); // Imprime las coordenadas X e Y
			} else {
				positionY = 100;
			}
			
			if (musicKey!= null) {  // Valor informado
				positionY = positionY + 20;
				
				painter.setTextSize(12);
				painter.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
				painter.setColor(Color.BLACK);
				painter.setTextAlign(Paint.Align.LEFT); // Coordenated x: 75 
				canvas.drawText(context.getString(R.string.key_label) + ": " + musicKey, 75, positionY, painter); // Imprime las coordenadas X e Y
			}
			
			// A capo of zero or less counts as none and is not printed.
			if (musicCapo!= null && musicCapo.intValue()> 0) {  // Valor informado
				positionY = positionY + 20;
				
				painter.setTextSize(12);
				painter.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
				painter.setColor(Color.BLACK);
				painter.setTextAlign(Paint.Align.LEFT); // Coordenated x: 75 
				canvas.drawText(context.getString(R.string.casa_label) + ": " + musicCapo.toString(), 75, positionY, painter); // Imprime las coordenadas X e Y
			}
	
			// Cifra
			positionY = positionY + 40;
			// The lyric starts 40 below the last info line. For example, with no tuning, a key and
			// capo 2: 100, then 120, then 140, so the first lyric line is at 180.
			painter.setColor(Color.BLACK);
			
			// Only these four exact tag spellings are removed. drawText prints any other markup as
			// literal text.
			lyric = lyric.replaceAll("<b>","");
			lyric = lyric.replaceAll("</b>","");
			lyric = lyric.replaceAll("<B>","");
			lyric = lyric.replaceAll("</B>","");
			
			// Splits on both CRLF and LF. String.split drops trailing empty strings, so blank
			// lines at the end of the lyric take no space, but blank lines inside it still advance
			// 20 points.
			String[] lines = lyric.split("\r?\n");
			for(String line : lines) {
				painter.setTextSize(12);
				painter.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
				painter.setTextAlign(Paint.Align.LEFT); // posiciona en X: 75
				canvas.drawText(line, 75, positionY, painter); // Imprime las coordenadas X e Y
				
				positionY = positionY + 20;
				// 762 leaves an 80-point bottom margin on the 842-point page, the same as the
				// 80-point top used on continuation pages. The check runs after the line is drawn
				// and advanced, so a line at 742 still prints on this page and the next line moves
				// to a new page at 80.
				if (positionY >= 762) { // Evaluar se transborda limite
						
					// Finalizar página aqui
					document.finishPage(page);
					// Crear un nuevo PageInfo para la nueva página
					pageNumber++;
					pageInfo = new PdfDocument.PageInfo.Builder(595, 842, pageNumber).create();
	
					// Iniciar una nueva página y obtener nuevamente la referencia a la página
					page = document.startPage(pageInfo);
					canvas = page.getCanvas();
	
					// Configurar el objeto Paint nuevamente
					painter = new Paint();
					
					// Continuation pages start at 80 and have no title or header block. The new
					// Paint needs no colour because a new Paint draws black by default, and each
					// loop pass sets size, typeface and alignment again.
					positionY = 80;
				}
			}
	
			// Finalizar la página
			document.finishPage(page);
			
			// Crear un archivo para guardar el PDF en la ruta del almacenamiento externo
			File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			File filePosition = new File(directory, resultName); // Colocar ruta cifra
		   
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// compile. It is thrown when this name cannot be opened for writing. The retry keeps
			// the same name scheme and appends " - " plus the package name to the artist argument.
			try (FileOutputStream fileOutputStream = new FileOutputStream(filePosition)) {
		
				   // Guardar el PDF en el archivo
				   document.writeTo(fileOutputStream);
				   
				   // Mostrar mensaje con la ubicación del archivo
				   Toast.makeText(context, String.format(context.getString(R.string.export_file_started_msg), filePosition.getAbsolutePath()), Toast.LENGTH_LONG).show();
			   
			} catch(FileNotFoundException fne) {
			   
			   // Nombre alternativo del archivo con el package.
				resultName = String.format(context.getString(R.string.artist_lyrics_file_scheme), songTitle.replace(File.separatorChar, '_'), musicArtist.replace(File.separatorChar, '_') + " - " + context.getPackageName());
			   
				 // Crear un archivo para guardar el PDF en la ruta del almacenamiento externo con el package.
				 filePosition = new File(directory, resultName); // Colocar ruta cifra
				
				 try (FileOutputStream fileOutputStreamAlt = new FileOutputStream(filePosition)) {
				
					// Guardar el PDF usando el alternativo
					document.writeTo(fileOutputStreamAlt);
				 	// This repeats the close done by try-with-resources. A second close on a
				 	// FileOutputStream has no effect.
				 	fileOutputStreamAlt.close();
				
					// Mostrar mensaje con la ubicación del archivo
					Toast.makeText(context, String.format(context.getString(R.string.export_file_started_msg), filePosition.getAbsolutePath()), Toast.LENGTH_LONG).show();
				 
				 } catch (IOException ex1) {
					Toast.makeText(context, context.getString(R.string.standard_error_msg), Toast.LENGTH_LONG).show();
					log.error(ex1.getMessage(), ex1);
				 }
			
		   } catch (IOException ex) {
			  // A failed write is only reported by a toast. Execution continues, so the provider
			  // URI and viewer launch below still run for a path that may not have been written.
			  Toast.makeText(context, context.getString(R.string.standard_error_msg), Toast.LENGTH_LONG).show();
			  log.error(ex.getMessage(), ex);
		   }

			// Close the document
			document.close();
		   
			// The authority must match a FileProvider declared as the package name plus
			// ".provider", and the file must sit under one of its configured paths. Otherwise
			// getUriForFile throws IllegalArgumentException, which the outer catch turns into a
			// null return.
			Uri pdfUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", filePosition);
	
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(pdfUri, "application/pdf");
	
			// setFlags replaces every flag, so it must come before addFlags or the read grant
			// would be lost. NO_HISTORY keeps the viewer out of the back stack. The read grant
			// lets the viewing app open the content URI.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // grant permission to a third-party app to read the file
			// resolveActivity handles a device with no PDF viewer. The catch handles a viewer that
			// is gone by the time startActivity runs. Both paths show the saved path instead.
			try {
				if (intent.resolveActivity(context.getPackageManager()) != null) {
					context.startActivity(intent);
				} else {
					 Toast.makeText(context, String.format(context.getString(R.string.export_file_open_activity_error_msg), filePosition.getAbsolutePath()), Toast.LENGTH_LONG).show();
				}
			} catch (ActivityNotFoundException e) {
				 Toast.makeText(context, String.format(context.getString(R.string.export_file_open_activity_error_msg), filePosition.getAbsolutePath()), Toast.LENGTH_LONG).show();
				
			}
			
			// Returns a file: URI for the saved path, not the content URI that was passed to the
			// viewer.
			return Uri.fromFile(filePosition);
			
		} catch (Exception ex2) {
			  // Ends here on any other failure, such as a null lyric or title, or a provider
			  // error. A null return is the only failure signal.
			  Toast.makeText(context, context.getString(R.string.standard_error_msg), Toast.LENGTH_SHORT).show();
			  log.error(ex2.getMessage(), ex2);
			  return null;
		}
	}
	
	
	// Exportar cifra Setlist para PDF
	public static Uri exportSelectedSongs(List repertorioMusicas, AppCompatActivity activity) {
		
		// Prints a numbered title and artist list for the given items. The list must be non-empty
		// and contain only FullRepertorioItem; otherwise an exception makes the method return
		// null. The heading and file name come from the first item's repertoire.
		try {
		
			PdfDocument documentSS = new PdfDocument();
	
			PdfDocument.Page pageSS;
			Canvas canvasSS;
			Paint painterSS;
		
			int pageNumberSS = 1;
			// The first item sits at 140, below the label at 50 and the name at 80.
			int positionYSS = 140;
			int positionItemsSS = 0;
			float toCenterSS = 595 / 2.0F;
			
			// Get the setlist to use in the file name
			 Repertoire firstSetlistSS = ((FullRepertorioItem)repertorioMusicas.get(0)).getRepertoire();
			 
			// Get the current date in a specific format
			SimpleDateFormat simpleDateFormatSS = new SimpleDateFormat(activity.getString(R.string.simple_date_format_pdf), Locale.getDefault());
			// The file name uses the trimmed repertoire name plus the current date in the resource
			// format. The heading below draws the untrimmed name.
			String defaultPdfNameSS = simpleDateFormatSS.format(new Date());
			
			// Define PDF file name
		    String resultSetlistNameSS = String.format(activity.getString(R.string.simple_setlist_file_scheme), firstSetlistSS.getName().trim(), defaultPdfNameSS);
			
	
			// Configuración inicial
			PdfDocument.PageInfo pageInfoSS = new PdfDocument.PageInfo.Builder(595, 842, pageNumberSS).create();
			pageSS = documentSS.startPage(pageInfoSS);
			canvasSS = pageSS.getCanvas();
	
			// Configura el objeto Paint para definir el estilo del texto
			painterSS = new Paint();
			
			// Defina o estilo do texto do título
			painterSS.setTextSize(18); // Define el tamaño del texto
			painterSS.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
			painterSS.setColor(Color.BLACK); // Define el color del texto
			painterSS.setTextAlign(Paint.Align.CENTER); // Alineación del texto
			// Escreva o título
			canvasSS.drawText(activity.getString(R.string.setlist_label), toCenterSS, 50, painterSS); // [Texto, Coordenada X, Coordenada Y, Configuración Previa]
			
			painterSS.setTextSize(24); // Define el tamaño del texto
			painterSS.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			painterSS.setColor(Color.BLACK); // Define el color del texto
			painterSS.setTextAlign(Paint.Align.CENTER); // Alineación del texto
			// Escreva o nome do Repertorio
			canvasSS.drawText(firstSetlistSS.getName(), toCenterSS, 80, painterSS); // [Text, Coordenada X, Coordenada Y, Configuración Previa]
			
			painterSS.setColor(Color.BLACK);
			
			for (Object objItem : repertorioMusicas) {
				FullRepertorioItem item = (FullRepertorioItem)objItem;
				
				// Numbering is 1-based and continues across page breaks.
				positionItemsSS = positionItemsSS + 1;
				painterSS.setTextSize(18);
				painterSS.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
				painterSS.setTextAlign(Paint.Align.LEFT); // posiciona en X: 100
				canvasSS.drawText(String.valueOf(positionItemsSS) + " \u2014 " + item.getSong().getName(), 100, positionYSS, painterSS);

				painterSS.setTextSize(16);
				painterSS.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
				painterSS.setTextAlign(Paint.Align.LEFT); // posiciona en X: 100
				
				// The padding grows with the digit count so the artist line starts roughly after
				// the "N — " prefix of the title line.
				String positionSS = "";
				if (positionItemsSS < 10) {
					positionSS = "         ";
				} else if (positionItemsSS < 100) {
					positionSS = "           ";
				} else {
					positionSS = "              ";
				}
				
				canvasSS.drawText(positionSS + String.format(activity.getString(R.string.repertorio_music_artist_name), item.getSong().getArtist().getName()), 100, positionYSS + 20, painterSS);
	
				
				// Each item takes 45 points: the title at y and the artist at y + 20. The first
				// page holds 14 items (140 to 725, then 770 triggers a break). Later pages start
				// at 80 and hold 16 (80 to 755).
				positionYSS = positionYSS + 45;
				if (positionYSS >= 762) { // Evaluar se transborda limite
						
					// Finalizar página aqui
					documentSS.finishPage(pageSS);
					// Crear un nuevo PageInfo para la nueva página
					pageNumberSS++;
					pageInfoSS = new PdfDocument.PageInfo.Builder(595, 842, pageNumberSS).create();
	
					// Iniciar una nueva página y obtener nuevamente la referencia a la página
					pageSS = documentSS.startPage(pageInfoSS);
					canvasSS = pageSS.getCanvas();
	
					// Configurar el objeto Paint nuevamente
					painterSS = new Paint();
					
					positionYSS = 80;
				}
			}
			
	
			// Finalizar página
			documentSS.finishPage(pageSS);
			
			// Crear un archivo para guardar el PDF en la ruta del almacenamiento externo
			File directorySS = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			
		    File filePositionSS = new File(directorySS, resultSetlistNameSS); // Colocar ruta cifra
		    
		    try (FileOutputStream fileOutputStreamSS = new FileOutputStream(filePositionSS)) {
	
				   // Guardar el PDF en el archivo
				   documentSS.writeTo(fileOutputStreamSS);
				   
				   // Mostrar mensaje con la ubicación del archivo
				   Toast.makeText(activity, String.format(activity.getString(R.string.export_file_started_msg), filePositionSS.getAbsolutePath()), Toast.LENGTH_LONG).show();
			   
			} catch(FileNotFoundException fne) {
			   
			   	    // Nombre alternativo del archivo con el package.
				   resultSetlistNameSS = String.format(activity.getString(R.string.simple_setlist_file_scheme), firstSetlistSS.getName().trim(), defaultPdfNameSS + " - " + activity.getPackageName());
				   
				   // Crear un archivo para guardar el PDF en la ruta del almacenamiento externo con el package.
				   filePositionSS = new File(directorySS, resultSetlistNameSS); // Colocar ruta cifra
				   
				   // The fallback name appends " - " plus the package name to the date argument,
				   // not to the repertoire name.
				   try (FileOutputStream fileOutputStreamSSAlt = new FileOutputStream(filePositionSS)) {
				
						// Guardar el PDF usando el alternativo
						documentSS.writeTo(fileOutputStreamSSAlt);
						// This repeats the close done by try-with-resources. The second close has
						// no effect.
						fileOutputStreamSSAlt.close();
						
						// Mostrar mensaje con la ubicación del archivo
						Toast.makeText(activity, String.format(activity.getString(R.string.export_file_started_msg), filePositionSS.getAbsolutePath()), Toast.LENGTH_LONG).show();
				
				   } catch (IOException ex2) {
						Toast.makeText(activity, activity.getString(R.string.standard_error_msg), Toast.LENGTH_LONG).show();
						log.error(ex2.getMessage(), ex2);
				   }
		    
			} catch (IOException ex) {
				Toast.makeText(activity, activity.getString(R.string.standard_error_msg), Toast.LENGTH_LONG).show();
				log.error(ex.getMessage(), ex);
		    }
	
			// Fechar o documento
			documentSS.close();

			// Uses the same FileProvider rules and the same flag order as the single-song export.
			Uri pdfUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", filePositionSS);
	
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(pdfUri, "application/pdf");
	
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // grant permission to a third-party app to read the file
			try {
				if (intent.resolveActivity(activity.getPackageManager()) != null) {
					activity.startActivity(intent);
				} else {
					 Toast.makeText(activity, String.format(activity.getString(R.string.export_file_open_activity_error_msg), filePositionSS.getAbsolutePath()), Toast.LENGTH_LONG).show();
				}
			} catch (ActivityNotFoundException e) {
				 Toast.makeText(activity, String.format(activity.getString(R.string.export_file_open_activity_error_msg), filePositionSS.getAbsolutePath()), Toast.LENGTH_LONG).show();
			}
			
			return Uri.fromFile(filePositionSS);
			
		} catch (Exception ex3) {
			  Toast.makeText(activity, activity.getString(R.string.standard_error_msg), Toast.LENGTH_SHORT).show();
			  log.error(ex3.getMessage(), ex3);
			  return null;
		}
	}
	
	
	// Exportar cifra Repertorio Light para PDF
		public static Uri exportSelectedLightSongs(List repertorioMusicas, AppCompatActivity activity) {
			
			// Same layout and failure handling as the full-item list, but every element must be a
			// LightRepertorioItem and the list must be non-empty.
			try {
			
				PdfDocument documentLRS = new PdfDocument();
		
				PdfDocument.Page pageLRS;
				Canvas canvasLRS;
				Paint painterLRS;
			
				int pageNumberLRS = 1;
				int positionYLRS = 140;
				int positionItemsLRS = 0;
				float toCenterLRS = 595 / 2.0F;
				
				// Get the setlist to use in the file name
				 Repertoire firstSetlistLight = ((LightRepertorioItem)repertorioMusicas.get(0)).getRepertoire();
				 
				// Get the current date in a specific format
				SimpleDateFormat simpleDateFormatLRS = new SimpleDateFormat(activity.getString(R.string.simple_date_format_pdf), Locale.getDefault());
				String defaultPdfNameLRS = simpleDateFormatLRS.format(new Date());
				
				// Define PDF file name
			    String resultSetlistNameLRS = String.format(activity.getString(R.string.simple_setlist_file_scheme), firstSetlistLight.getName().trim(), defaultPdfNameLRS);
				
		
				// Configuración inicial
				PdfDocument.PageInfo pageInfoLRS = new PdfDocument.PageInfo.Builder(595, 842, pageNumberLRS).create();
				pageLRS = documentLRS.startPage(pageInfoLRS);
				canvasLRS = pageLRS.getCanvas();
		
				// Configura el objeto Paint para definir el estilo del texto
				painterLRS = new Paint();
				
				// Defina o estilo do texto do título
				painterLRS.setTextSize(18); // Define el tamaño del texto
				painterLRS.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
				painterLRS.setColor(Color.BLACK); // Define el color del texto
				painterLRS.setTextAlign(Paint.Align.CENTER); // Alineación del texto
				// Escreva o título
				canvasLRS.drawText(activity.getString(R.string.setlist_label), toCenterLRS, 50, painterLRS); // [Texto, Coordenada X, Coordenada Y, Configuración Previa]
				
				painterLRS.setTextSize(24); // Define el tamaño del texto
				painterLRS.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
				painterLRS.setColor(Color.BLACK); // Define el color del texto
				painterLRS.setTextAlign(Paint.Align.CENTER); // Alineación del texto
				// Escreva o nome do Repertorio
				canvasLRS.drawText(firstSetlistLight.getName(), toCenterLRS, 80, painterLRS); // [Text, Coordenada X, Coordenada Y, Configuración Previa]
				
				painterLRS.setColor(Color.BLACK);
				
				for (Object objItem : repertorioMusicas) {
					LightRepertorioItem item = (LightRepertorioItem)objItem;
					
					positionItemsLRS = positionItemsLRS + 1;
					painterLRS.setTextSize(18);
					painterLRS.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
					painterLRS.setTextAlign(Paint.Align.LEFT); // posiciona en X: 100
					canvasLRS.drawText(String.valueOf(positionItemsLRS) + " \u2014 " + item.getSong().getName(), 100, positionYLRS, painterLRS);

					painterLRS.setTextSize(16);
					painterLRS.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
					painterLRS.setTextAlign(Paint.Align.LEFT); // posiciona en X: 100
					
					String positionLRS = "";
					if (positionItemsLRS < 10) {
						positionLRS = "         ";
					} else if (positionItemsLRS < 100) {
						positionLRS = "           ";
					} else {
						positionLRS = "              ";
					}
					
					canvasLRS.drawText(positionLRS + String.format(activity.getString(R.string.repertorio_music_artist_name), item.getSong().getArtist().getName()), 100, positionYLRS + 20, painterLRS);
		
					
					// A 45-point step per item: 14 items on the first page and 16 on each later
					// page.
					positionYLRS = positionYLRS + 45;
					if (positionYLRS >= 762) { // Evaluar se transborda limite
							
						// Finalizar página aqui
						documentLRS.finishPage(pageLRS);
						// Crear un nuevo PageInfo para la nueva página
						pageNumberLRS++;
						pageInfoLRS = new PdfDocument.PageInfo.Builder(595, 842, pageNumberLRS).create();
		
						// Iniciar una nueva página y obtener nuevamente la referencia a la página
						pageLRS = documentLRS.startPage(pageInfoLRS);
						canvasLRS = pageLRS.getCanvas();
		
						// Configurar el objeto Paint nuevamente
						painterLRS = new Paint();
						
						positionYLRS = 80;
					}
				}
				
		
				// Finalizar página
				documentLRS.finishPage(pageLRS);
				
				// Crear un archivo para guardar el PDF en la ruta del almacenamiento externo
				File directoryLRS = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				
			    File filePositionLRS = new File(directoryLRS, resultSetlistNameLRS); // Colocar ruta cifra
			    
			    try (FileOutputStream fileOutputStreamLRS = new FileOutputStream(filePositionLRS)) {
		
					   // Guardar el PDF en el archivo
					   documentLRS.writeTo(fileOutputStreamLRS);
					   
					   // Mostrar mensaje con la ubicación del archivo
					   Toast.makeText(activity, String.format(activity.getString(R.string.export_file_started_msg), filePositionLRS.getAbsolutePath()), Toast.LENGTH_LONG).show();
				   
				} catch(FileNotFoundException fne) {
				   
				   	    // Nombre alternativo del archivo con el package.
					   resultSetlistNameLRS = String.format(activity.getString(R.string.simple_setlist_file_scheme), firstSetlistLight.getName().trim(), defaultPdfNameLRS + " - " + activity.getPackageName());
					   
					   // Crear un archivo para guardar el PDF en la ruta del almacenamiento externo con el package.
					   filePositionLRS = new File(directoryLRS, resultSetlistNameLRS); // Colocar ruta cifra
					   
					   // The retry name carries the package name after the date argument.
					   try (FileOutputStream fileOutputStreamLRSAlt = new FileOutputStream(filePositionLRS)) {
					
							// Guardar el PDF usando el alternativo
							documentLRS.writeTo(fileOutputStreamLRSAlt);
							fileOutputStreamLRSAlt.close();
							
							// Mostrar mensaje con la ubicación del archivo
							Toast.makeText(activity, String.format(activity.getString(R.string.export_file_started_msg), filePositionLRS.getAbsolutePath()), Toast.LENGTH_LONG).show();
					
					   } catch (IOException ex2) {
							Toast.makeText(activity, activity.getString(R.string.standard_error_msg), Toast.LENGTH_LONG).show();
							log.error(ex2.getMessage(), ex2);
					   }
			    
				} catch (IOException ex) {
					Toast.makeText(activity, activity.getString(R.string.standard_error_msg), Toast.LENGTH_LONG).show();
					log.error(ex.getMessage(), ex);
			    }
		
				// Fechar o documento
				documentLRS.close();

				Uri pdfUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", filePositionLRS);
		
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(pdfUri, "application/pdf");
		
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // grant permission to a third-party app to read the file
				try {
					if (intent.resolveActivity(activity.getPackageManager()) != null) {
						activity.startActivity(intent);
					} else {
						 Toast.makeText(activity, String.format(activity.getString(R.string.export_file_open_activity_error_msg), filePositionLRS.getAbsolutePath()), Toast.LENGTH_LONG).show();
					}
				} catch (ActivityNotFoundException e) {
					 Toast.makeText(activity, String.format(activity.getString(R.string.export_file_open_activity_error_msg), filePositionLRS.getAbsolutePath()), Toast.LENGTH_LONG).show();
				}
				
				return Uri.fromFile(filePositionLRS);
				
			} catch (Exception ex3) {
				  Toast.makeText(activity, activity.getString(R.string.standard_error_msg), Toast.LENGTH_SHORT).show();
				  log.error(ex3.getMessage(), ex3);
				  return null;
			}
		}
	
	
	// Exportar cifra Fullsetlist para PDF
		public static Uri exportAllSongs(AppCompatActivity activity) {
			
			// Exports every repertoire for the current edition level into one file. Each
			// repertoire starts on its own page with its own header.
			try {
			
				PdfDocument documentAS = new PdfDocument();
		
				PdfDocument.Page pageAS;
				Canvas canvasAS;
				Paint painterAS;
			
				int pageNumberAS = 1;
				int positionYAS = 140;
				int positionItemsAS = 0;
				float toCenterAS = 595 / 2.0F;
				
				// Get the current date in a specific format
				SimpleDateFormat simpleDateFormatSS = new SimpleDateFormat(activity.getString(R.string.simple_date_format_pdf), Locale.getDefault());
				String defaultPdfNameSS = simpleDateFormatSS.format(new Date());
				
				// Define PDF file name
			    String resultSetlistNameSS = String.format(activity.getString(R.string.setlist_all_file_scheme), defaultPdfNameSS);
				
				// Stays null when the level is neither FULL nor LIGHT. The loop below then throws
				// and the method returns null.
				List setlists = null;
				if(AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
					SetlistReorderDao daoSetlist = new SetlistReorderDao(activity);
					setlists = daoSetlist.findAll();
				}else if(AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
					RepertorioDao daoRepertorio = new RepertorioDao(activity);
					setlists = daoRepertorio.findAll();
				}
				
				// Cada repertorio comienza en una página nueva con el mismo número de página
				for (Object it : setlists) {
					
					Repertoire repertorio = (Repertoire)it;
					
					// Configuración inicial
					PdfDocument.PageInfo pageInfoAS = new PdfDocument.PageInfo.Builder(595, 842, pageNumberAS).create();
					pageAS = documentAS.startPage(pageInfoAS);
					canvasAS = pageAS.getCanvas();
			
					// Configura el objeto Paint para definir el estilo del texto
					painterAS = new Paint();
			
					// Resets the position and numbering for each repertoire, so every list
					// restarts at item 1 at y 140.
					positionYAS = 140;
					positionItemsAS = 0;
					
					// Defina o estilo do texto do título
					painterAS.setTextSize(18); // Define el tamaño del texto
					painterAS.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
					painterAS.setColor(Color.BLACK); // Define el color del texto
					painterAS.setTextAlign(Paint.Align.CENTER); // Alineación del texto
					// Escreva o título
					canvasAS.drawText(activity.getString(R.string.setlist_label), toCenterAS, 50, painterAS); // [Texto, Coordenada X, Coordenada Y, Configuración Previa]
					
					painterAS.setTextSize(24); // Define el tamaño del texto
					painterAS.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
					painterAS.setColor(Color.BLACK); // Define el color del texto
					painterAS.setTextAlign(Paint.Align.CENTER); // Alineación del texto
					// Escreva o nome do Repertorio
					canvasAS.drawText(repertorio.getName(), toCenterAS, 80, painterAS); // [Text, Coordenada X, Coordenada Y, Configuración Previa]
					
					painterAS.setColor(Color.BLACK);
					
					// The level is read again for every repertoire. It must match the level that
					// loaded the list, because each branch casts items to a different type.
					if(AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {		
						SetlistDao daoAllSetlists = new SetlistDao(activity);
						List setlistsItems = daoAllSetlists.listByRepertoire(repertorio);
						
						for (Object objItem : setlistsItems) {
							FullRepertorioItem item = (FullRepertorioItem)objItem;
							
							positionItemsAS = positionItemsAS + 1;
							painterAS.setTextSize(18);
							painterAS.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
							painterAS.setTextAlign(Paint.Align.LEFT); // posiciona en X: 100
							canvasAS.drawText(String.valueOf(positionItemsAS) + " \u2014 " + item.getSong().getName(), 100, positionYAS, painterAS);

							painterAS.setTextSize(16);
							painterAS.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
							painterAS.setTextAlign(Paint.Align.LEFT); // posiciona en X: 100
							
							String positionAS = "";
							if (positionItemsAS < 10) {
								positionAS = "         ";
							} else if (positionItemsAS < 100) {
								positionAS = "           ";
							} else {
								positionAS = "              ";
							}
							
							canvasAS.drawText(positionAS + String.format(activity.getString(R.string.repertorio_music_artist_name), item.getSong().getArtist().getName()), 100, positionYAS + 20, painterAS);
				
							// Same 45-point step as the selected-songs export: 14 items on a
							// repertoire's first page and 16 on later pages.
							positionYAS = positionYAS + 45;
							if (positionYAS >= 762) { // Evaluar se transborda limite
								// Finalizar página aqui
								documentAS.finishPage(pageAS);
								// Crear un nuevo PageInfo para la nueva página
								pageNumberAS++;
								pageInfoAS = new PdfDocument.PageInfo.Builder(595, 842, pageNumberAS).create();
				
								// Iniciar una nueva página y obtener nuevamente la referencia a la página
								pageAS = documentAS.startPage(pageInfoAS);
								canvasAS = pageAS.getCanvas();
				
								// Configurar el objeto Paint nuevamente
								painterAS = new Paint();
								
								positionYAS = 80;
							}
						}
					}else if(AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {	
						RepertorioMusicaDao daoRepertorioMusica = new RepertorioMusicaDao(activity);
						List repertorioItem = daoRepertorioMusica.findByRepertorio(repertorio);
						
						for (Object objItem : repertorioItem) {
							LightRepertorioItem item = (LightRepertorioItem)objItem;
							
							positionItemsAS = positionItemsAS + 1;
							// The light list uses smaller 14 and 12 point text, puts the artist 15
							// below the title and steps 40 per item. That fits 16 items on a
							// repertoire's first page (140 to 740) and 18 on later pages (80 to
							// 760).
							painterAS.setTextSize(14);
							painterAS.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
							painterAS.setTextAlign(Paint.Align.LEFT); // posiciona en X: 100
							canvasAS.drawText(String.valueOf(positionItemsAS) + " \u2014 " + item.getSong().getName(), 100, positionYAS, painterAS);

							painterAS.setTextSize(12);
							painterAS.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
							painterAS.setTextAlign(Paint.Align.LEFT); // posiciona en X: 100
							
							String positionAS = "";
							if (positionItemsAS < 10) {
								positionAS = "         ";
							} else if (positionItemsAS < 100) {
								// This padding is one space wider than in the other lists for
								// two-digit numbers.
								positionAS = "            ";
							} else {
								positionAS = "              ";
							}
							
							canvasAS.drawText(positionAS + String.format(activity.getString(R.string.repertorio_music_artist_name), item.getSong().getArtist().getName()), 100, positionYAS + 15, painterAS);
				
							positionYAS = positionYAS + 40;
							if (positionYAS >= 762) { // Evaluar se transborda limite	
								// Finalizar página aqui
								documentAS.finishPage(pageAS);
								// Crear un nuevo PageInfo para la nueva página
								pageNumberAS++;
								pageInfoAS = new PdfDocument.PageInfo.Builder(595, 842, pageNumberAS).create();
				
								// Iniciar una nueva página y obtener nuevamente la referencia a la página
								pageAS = documentAS.startPage(pageInfoAS);
								canvasAS = pageAS.getCanvas();
				
								// Configurar el objeto Paint nuevamente
								painterAS = new Paint();
								
								positionYAS = 80;
							}
						}
					}

					// Finalizar página
					documentAS.finishPage(pageAS);
				}
	
		   	    
				// Crear un archivo para guardar el PDF en la ruta del almacenamiento externo
				File directoryAS = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				
			    File filePositionAS = new File(directoryAS, resultSetlistNameSS); // Colocar ruta cifra
				    
			    try (FileOutputStream fileOutputStreamAS = new FileOutputStream(filePositionAS)) {
		
					   // Guardar el PDF en el archivo
					   documentAS.writeTo(fileOutputStreamAS);
					   // Closed again by try-with-resources; the second close has no effect.
					   fileOutputStreamAS.close();
					   
					   // Mostrar mensaje con la ubicación del archivo
					   Toast.makeText(activity, String.format(activity.getString(R.string.export_file_started_msg), filePositionAS.getAbsolutePath()), Toast.LENGTH_LONG).show();
				   
				 } catch(FileNotFoundException fne) {
				   
				   	    // Nombre alternativo del archivo con el package.
					   resultSetlistNameSS = String.format(activity.getString(R.string.setlist_all_file_scheme), defaultPdfNameSS + " - " + activity.getPackageName());
					   
					   // Crear un archivo para guardar el PDF en la ruta del almacenamiento externo con el package.
					   filePositionAS = new File(directoryAS, resultSetlistNameSS); // Colocar ruta cifra
					   
					   try (FileOutputStream fileOutputStreamASAlt = new FileOutputStream(filePositionAS)) {
					
							// Guardar el PDF usando el alternativo
							documentAS.writeTo(fileOutputStreamASAlt);
							fileOutputStreamASAlt.close();
							
							// Mostrar mensaje con la ubicación del archivo
							Toast.makeText(activity, String.format(activity.getString(R.string.export_file_started_msg), filePositionAS.getAbsolutePath()), Toast.LENGTH_LONG).show();
					
					   } catch (IOException ex2) {
					       Toast.makeText(activity, activity.getString(R.string.standard_error_msg), Toast.LENGTH_LONG).show();
						   log.error(ex2.getMessage(), ex2);
					   }
			    
				} catch (IOException ex) {
					Toast.makeText(activity, activity.getString(R.string.standard_error_msg), Toast.LENGTH_LONG).show();
					log.error(ex.getMessage(), ex);
			    }
		
				// Fechar o documento
				documentAS.close();

				Uri pdfUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", filePositionAS);
		
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(pdfUri, "application/pdf");
		
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // grant permission to a third-party app to read the file
				try {
					if (intent.resolveActivity(activity.getPackageManager()) != null) {
						activity.startActivity(intent);
					} else {
						 Toast.makeText(activity, String.format(activity.getString(R.string.export_file_open_activity_error_msg), filePositionAS.getAbsolutePath()), Toast.LENGTH_LONG).show();
					}
				} catch (ActivityNotFoundException e) {
					 Toast.makeText(activity, String.format(activity.getString(R.string.export_file_open_activity_error_msg), filePositionAS.getAbsolutePath()), Toast.LENGTH_LONG).show();
				}
				
				return Uri.fromFile(filePositionAS);
				
			} catch (Exception ex) {
				  Toast.makeText(activity, activity.getString(R.string.standard_error_msg), Toast.LENGTH_SHORT).show();
				  log.error(ex.getMessage(), ex);
				  return null;
			}
		}

}
