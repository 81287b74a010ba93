/*
 * Draws a piano keyboard of 17 white and 12 black keys and marks the ChordSheet's notes with red
 * dots. The constructor sizes the keys from point.x in three bands and derives the desired size
 * from them; for point.x = 720 that is 17 × 30 + 5 = 515 wide by 2 × 60 + 5 = 125 high. onDraw
 * paints the keys first and the dots on top. drawNotes walks the same layout drawKeys draws, so
 * the two must change together.
 */
package chord.theory;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

import org.apache.log4j.Logger;

import music.Note;

import app.core.CifraUtils;

public class KeyboardView extends ChordView {
	
	private final Logger logger	 = Logger.getLogger(KeyboardView.class);
	
	private int dotRadius; 
	private int whiteKeyWidth; // em pixels
	private int whiteKeyHeight; // em pixels
	private int blackKeyWidth; // em pixels
	private int blackKeyHeight; // em pixels
	private int marginTop;
	private int marginLeft;
	private Point point;
	
	private void drawNotes(Canvas canvas) {
		
		try{
			
			// An empty or null note list leaves a bare keyboard. A null acorde throws here and is
			// logged below, after the keys are already drawn.
			if(acorde.getNotes() == null || acorde.getNotes().size() == 0){
				
				return;
				
			}
			
			// Entries are removed as they are drawn, so each entry gives at most one dot.
			List noteList = CifraUtils.copyList(acorde.getNotes());
			
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.RED);
			int xHelper = 0;
			int whiteKeyControl = 0;
			int blackKeyControl = 0;
			boolean firstOct = true;
			boolean drawNext = false;
			// The 29 semitones from C (two octaves plus C to E) cover exactly the drawn keys. The
			// loop stops early once every note is placed.
			for(int i = 0; i < 29 && noteList.size() > 0; i++){
				
				Note mXML = CifraUtils.transposeNote(Note.C, i);
				if(CifraUtils.isSharpNote(mXML)){
					
					//se for a 2ª nota preta e for na primeira oitava
					if(blackKeyControl == 2 && firstOct){
						
						firstOct = false;
						xHelper += whiteKeyWidth * 2;
						blackKeyControl = 0;
					
					//se for a 3ª nota preta e for na segunda oitava 	
					} else if ( blackKeyControl == 3 && !firstOct){
						
						firstOct = true;
						xHelper += whiteKeyWidth * 2;
						blackKeyControl = 0;
						
					} else {
						
						xHelper += whiteKeyWidth;
						
					}
					
					blackKeyControl++;
					
					// Until the first dot is drawn, only the list head is compared. After that,
					// any remaining entry equal to this key is drawn once, so later entries land
					// at or above the head, and a repeated note falls in the next octave.
					if (mXML == noteList.get(0) && !drawNext) {
						
						// The dot sits at the boundary plus marginLeft, near the black key's
						// centre: 30 + 9 = 39 for the key spanning 31..47.
						canvas.drawCircle(xHelper + marginLeft, blackKeyHeight - marginTop, dotRadius,
									      paint);
						noteList.remove(0);
						drawNext = true;
						
					} else if(drawNext){
						
						for(int j = 0; j < noteList.size(); j++){
							
							if (mXML == noteList.get(j)) {
								
								canvas.drawCircle(xHelper + marginLeft, blackKeyHeight - marginTop, dotRadius,
									    			      paint);
								noteList.remove(j);
								break;
								
							}
						}
					}
					
				//se não for nota preta...	
				} else {
					
					if (mXML == noteList.get(0) && !drawNext) {
						
						// White dots centre on the key, e.g. key 2 at 2 × 30 + 15 = 75, and sit
						// marginTop above the key's bottom.
						canvas.drawCircle(whiteKeyControl * whiteKeyWidth + whiteKeyWidth / 2, 
									 whiteKeyHeight - marginTop, dotRadius, 
									 paint);
						noteList.remove(0);
						drawNext = true;
						
					} else if(drawNext){
						
						for(int j = 0; j < noteList.size(); j++){
							
							if (mXML == noteList.get(j)) {
								canvas.drawCircle(whiteKeyControl * whiteKeyWidth + whiteKeyWidth / 2, 
									 			 whiteKeyHeight - marginTop, dotRadius, 
									 			 paint);
								noteList.remove(j);
								break;
								
							}
						}
					}
					
					whiteKeyControl++;
				
				}
				
			}
		
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
	}
	
	private void drawKeys(Canvas canvas) {
		Rect rect = null;
		
		// White keys are filled and outlined first, so the black keys painted later cover their
		// tops.
		for (int i = 0; i < 17; i++) {
			rect = new Rect(i * whiteKeyWidth, 0,
					i * whiteKeyWidth + whiteKeyWidth,
					whiteKeyHeight);
			
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			canvas.drawRect(rect, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			canvas.drawRect(rect, paint);
		}
		
		// Black keys start one pixel right of each white boundary and use the same 2-then-3
		// spacing as drawNotes, with k and b as counter and flag.
		int j = 1 + whiteKeyWidth;
		int k = 0;
		boolean b = true;
		
		for (int i = 0; i < 12; i++) {
			rect = new Rect(j, 0, j + blackKeyWidth, blackKeyHeight);
			
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			canvas.drawRect(rect, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			canvas.drawRect(rect, paint);
			
			k++;
			
			if(k == 2 && b){
				
				j += whiteKeyWidth * 2;
				b = false;
				k = 0;

			} else if(k == 3 && !b){
				
				j += whiteKeyWidth * 2;
				b = true;
				k = 0;
				
			} else {

				j += whiteKeyWidth;
				
			}	
		}
	}
	
	public KeyboardView(Context context, ChordSheet acorde, Point point) {
		
		super(context, acorde);
		
		this.acorde = acorde;
		this.paint = new Paint();
		this.point = point;
		int minScreen = point.x;
		
		// point.x picks the band: above 900, 481 to 900, or 480 and below.
		if (minScreen > 900) {
			whiteKeyWidth = 50;
			blackKeyWidth = 27;
			whiteKeyHeight = 220;
			blackKeyHeight = 110;
			desiredHeight = blackKeyHeight*2 + 5;
			desiredWidth = whiteKeyWidth*17 + 5;
			dotRadius = 10;
			marginTop = 15;
			marginLeft = 15;
		} else if (minScreen > 480 && minScreen <= 900) {
			whiteKeyWidth = 30;
			blackKeyWidth = 16;
			whiteKeyHeight = 120;
			blackKeyHeight = 60;
			desiredHeight = blackKeyHeight*2 + 5;
			desiredWidth = whiteKeyWidth*17 + 5;
			dotRadius = whiteKeyWidth/5;
			marginLeft = 9;
			marginTop = 10;
		}else {
			whiteKeyWidth = 25;
			blackKeyWidth = 13;
			whiteKeyHeight = 100;
			blackKeyHeight = 50;
			desiredHeight = blackKeyHeight*2 + 1;
			desiredWidth = whiteKeyWidth*17 + 1;
			dotRadius = 6;
			marginLeft = 9;
			marginTop = 10;
		}
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		drawKeys(canvas);
		drawNotes(canvas);
		
	}
	
}
