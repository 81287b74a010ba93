/*
 * Shows subscription plans in a list, one row per PlanItem, and starts the store purchase flow
 * when either of a row's two buttons is tapped. getView reuses convertView with a PlayerViewHolder
 * tag, fills the texts from the plan, and wires both buttons to SubscriptionManager and two
 * analytics loggers. It also lets one text view scroll inside the scrolling list. justifyText is a
 * static helper called on that text view: it waits for layout, then rebuilds the text line by line
 * with widened spaces.
 */
package com.gardetix.modelo;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.core.AnalyticsLogger;
import app.res.LayoutIds;
import app.session.SubscriptionManager;
import enums.AnalyticsEvent;

import com.facebook.appevents.AppEventsLogger;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class PlanAdapter extends ArrayAdapter{
	
	private final Logger logger = Logger.getLogger(PlanAdapter.class);
	
	private ActionBarListActivity activity;

	public PlanAdapter(ActionBarListActivity activity, int resource, int textViewResourceId, List items) {
		super(activity, resource, textViewResourceId, items);
		this.activity = activity;
	}
	
	// Justifies the text by widening the spaces of every line but the last with blank image spans.
	public static void justifyText(TextView textView) {
	     
        // Mutable flag that the runnable can reach; once it is set, any later run of the same
        // runnable does nothing.
        final AtomicBoolean justify = new AtomicBoolean(false);
     
        final String textString = textView.getText().toString();
        final TextPaint textPaper = textView.getPaint();
     
        final SpannableStringBuilder ssb = new SpannableStringBuilder();
         
        // Posting defers the work until after layout, when getLineCount, getWidth and getLayout
        // reflect the current text.
        textView.post(new Runnable() {
            @Override
            public void run() { 
     
                if (!justify.get()) {
                     
                    final int lineCount = textView.getLineCount();
                    final int textViewWidth = textView.getWidth();
                     
                    for (int ii = 0; ii < lineCount; ii++) {
     
                        final int lineStart = textView.getLayout().getLineStart(ii);
                        final int lineEnd = textView.getLayout().getLineEnd(ii);
     
                        String lineString = textString.substring(lineStart, lineEnd);
     
                        // The last line is appended unchanged and ends the loop, so it stays
                        // left-aligned.
                        if (ii == (lineCount - 1)) {
                            ssb.append(new SpannableStringWrapper(lineString));
                            break;
                        }
                         
                        String trimmedLineString = lineString.trim();
                        String removedSpacesLineString = lineString.replaceAll(" ", "");
                        float removedSpacesLineStringWidth = textPaper.measureText(removedSpacesLineString);
                     
                        float lineWidth = textViewWidth-removedSpacesLineStringWidth;           
                        // Divides the gap left by the non-space glyphs among the spaces of the
                        // trimmed line. For example, a width of 300, glyphs measuring 240 and 3
                        // spaces give 20 pixels per space. A line with no inner space divides by
                        // zero here and yields infinity or NaN, but the loop below then finds no
                        // space and adds no span.
                        float spaceExtension = lineWidth/(trimmedLineString.length()-removedSpacesLineString.length());
                         
                        final SpannableStringWrapper ssbLine = new SpannableStringWrapper(lineString);
                        for (int ji = 0; ji < trimmedLineString.length(); ji++) {
                             
                            if (trimmedLineString.charAt(ji) == ' ') {
                                         
                                // Transparent drawable; the ImageSpan draws it in place of the
                                // space, so that space takes spaceExtension pixels, truncated to
                                // an int.
                                Drawable dWhite = new ColorDrawable(0x00FFFFFF);
                                dWhite.setBounds(0, 0, (int) spaceExtension, 0);
                                ImageSpan whiteSpan = new ImageSpan(dWhite);
     
                                ssbLine.setSpan(whiteSpan, ji, (ji+1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                         
                            }
                        }
                         
                        ssb.append(ssbLine);
                         
                    }
                 
                    // Replaces the view's text only after every line has been rebuilt.
                    textView.setText(ssb);
                     
                    justify.set(true);  
                     
                }
            }           
        });
    }

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		try{
			
			 View v = convertView;
			 
			 final PlanItem plan = (PlanItem) this.getItem(position);
			 
			 // Inflates only when no recycled row is supplied; the holder is stored as the tag and
			 // read back below in both cases.
			 if (v == null) {
			        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        v = vi.inflate(LayoutIds.planItem, null);
			 
			        PlayerViewHolder viewHolder = new PlayerViewHolder(v);
			        v.setTag(viewHolder);
			    }

			 PlayerViewHolder holder = (PlayerViewHolder) v.getTag();

			 holder.getHeader().setText(plan.getTitle());
			 
			 holder.getLyrics().setText(plan.getDescription());
			 
			 final TextView artistView = holder.getAuthor();
			 // The subtitle view is hidden when the subtitle is null, so a recycled row never
			 // shows another plan's subtitle.
			 if(plan.getSubtitle() != null) {
				 artistView.setText(plan.getSubtitle());
				 artistView.setVisibility(View.VISIBLE);
			 }
			 else {
				 artistView.setVisibility(View.GONE);
			 }
			 
			 holder.getTempo().setText(String.valueOf(plan.getPrice()));
		         
			 // Both buttons run the same steps: start the purchase for the plan's product id, send
			 // an analytics event with that id, and log a Subscribe event to AppEventsLogger. A
			 // failure in any step is logged and skips the steps after it.
			 holder.getChordsButton().setOnClickListener(new View.OnClickListener() {
				 
                 public void onClick(View v1){
                     
                     try{
                       
                    	 SubscriptionManager.getInstance().launchPurchaseFlow(plan.getProductId(),activity);
                    	 AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.visualizar_compra_asinatura, 
                    			 plan.getProductId());
                         AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                         logger.logEvent("Subscribe");
                         
                     }
                     catch(Exception e){
                         PlanAdapter.this.logger.error(e.getMessage(), e);
                     }
                 }
             });
			         
			 holder.getPlayButton().setOnClickListener(new View.OnClickListener() {
				 
                 public void onClick(View v1){
                     
                     try{
                       
                    	 SubscriptionManager.getInstance().launchPurchaseFlow(plan.getProductId(),activity);
                    	 AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.visualizar_compra_asinatura, 
                    			 plan.getProductId());
                         AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                         logger.logEvent("Subscribe");
                         
                     }
                     catch(Exception e){
                         PlanAdapter.this.logger.error(e.getMessage(), e);
                     }
                 }
             });
			 
			 TextView textView = holder.getKey();
			 textView.setMovementMethod(new ScrollingMovementMethod());
			 
			 // While a finger moves over text taller than the view, the parent is told not to
			 // intercept, so the text scrolls instead of the list. For example, 10 lines of 40 px
			 // make 400 px, which is taller than a 300 px view. On any other action, or with
			 // shorter text, the parent may take the gesture back. Returning false still lets the
			 // view's own scrolling handle the event.
			 textView.setOnTouchListener(new View.OnTouchListener() {
				
				 public boolean onTouch(View v, MotionEvent event) {
					  
					  TextView textView = (TextView) v;
					  int txtHeight = textView.getLineCount() * textView.getLineHeight();
					  boolean scrollable = txtHeight > v.getHeight();
					  
					  if(event.getAction() == MotionEvent.ACTION_MOVE && scrollable) {
					      v.getParent().requestDisallowInterceptTouchEvent(true);
					  } else {
					      v.getParent().requestDisallowInterceptTouchEvent(false);
					  }
					  return false;
				 }
			});
			 
			 // Justification runs after this row is laid out and replaces the view's text with
			 // spanned lines.
			 justifyText(textView);
			 
			 holder.getCapo().setText(String.valueOf(plan.info));
			
			 return v;
			
		}
		catch(Exception e){
			this.logger.error(e.getMessage(), e);
			return null;
		}
	}

}
