/*
 * Loads a YouTube search results page in a WebView and, each time a page finishes, pulls the full
 * HTML out through evaluateJavascript. The returned value is unescaped into pageHtml and passed to
 * parseVideos, which cuts the embedded ytInitialData JSON out of the HTML and turns video renderer
 * entries into ListItem2 objects with the video id, title and channel text.
 */
package com.gardetix;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.cymetra.R;
import com.gardetix.modelo.ListItem2;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import org.apache.commons.text.StringEscapeUtils;

public class ActionBarYoutube extends AppCompatActivity
{
	private final Logger logger = Logger.getLogger(ActionBarYoutube.class);
	private WebView webView;
	/**
	 * Holds the unescaped HTML of the last finished page, overwritten on every onPageFinished.
	 */
	private String pageHtml;
	
    @Override	
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
		
    	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.layout_youtube);
		
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setDisplayShowHomeEnabled(true);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setTitle(this.getResources().getString(R.string.sobre));
		this.getSupportActionBar().setDisplayShowTitleEnabled(true);
		try
		{	
			this.webView = (WebView)this.findViewById(R.id.webviewYoutube);
			// JavaScript must be enabled for evaluateJavascript to return the page content.
			this.webView.getSettings().setJavaScriptEnabled(true);
			this.webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageFinished(WebView view, String url) 
				{
                    super.onPageFinished(webView, url);
                    // Rebuilds the document markup by wrapping the html element's innerHTML in
                    // html tags.
                    String js="(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();";

                    // evaluateJavascript hands back the result as a JSON string literal, quoted
                    // and escaped, so it must be unescaped before parsing.
                    webView.evaluateJavascript(js, new ValueCallback<String>()
                    {
                        @Override
                        public void onReceiveValue(String value)
                        {
                        	try
                        	{
                        		pageHtml = StringEscapeUtils.unescapeEcmaScript(value.replaceAll("\\\\x", "\\\\u00"));
                            	
                        		parseVideos(pageHtml);
                        	}
                        	catch (Exception e)
                        	{
                        		e.printStackTrace();
                        	}	                              	                                
                        }
                    });
                }
				@Override
				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
				{
					super.onReceivedError(view, request, error);					
				}
			});
			// The search query is fixed in the URL.
			this.webView.loadUrl("https://www.youtube.com/results?search_query=nando+reis+all+star");
		}
		catch (Exception e)
		{
			this.logger.error(e.getMessage(), e);
		}        	        
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Respond to the action bar's Up/Home button
		switch (item.getItemId())
		{
			case android.R.id.home:
				this.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
    
    /**
     * Takes the text between "var ytInitialData = '" and the next ";</script>", minus the closing
     * quote. It unescapes and parses it as JSON. Only items in the second section that have a
     * compactVideoRenderer become ListItem2s, and a malformed item is logged and skipped. Returns
     * null if the marker is missing or the structure differs.
     */
    public List<ListItem2> parseVideos(String json)
    {
    	try
    	{
    		List<ListItem2> videoItems = new ArrayList<ListItem2>();
    		
    		String str2 = "var ytInitialData = '";
    		// A missing marker gives -1, and substring(-1) throws, which ends in the outer catch
    		// and returns null.
    		int startIndex = json.indexOf(str2);
    		json = json.substring(startIndex);
    		int endIndex = json.indexOf(";</script>");
    		// Skips the 21-character marker and stops one character before ";</script>" to drop
    		// the closing quote; "var ytInitialData = '{…}';</script>" yields "{…}".
    		json = json.substring(new String(str2).length(), endIndex - 1);
    		// The embedded data is itself a JavaScript string literal, so it is unescaped a second
    		// time before JSON parsing.
    		json = StringEscapeUtils.unescapeEcmaScript(json);
			JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
			// Any missing object or index along this path throws and the whole method returns
			// null.
			JsonArray listaVideos = (JsonArray)((JsonObject)obj.getAsJsonObject("contents").getAsJsonObject("sectionListRenderer").getAsJsonArray("contents").get(1)).getAsJsonObject("itemSectionRenderer").getAsJsonArray("contents");
			for (int i = 0; i < listaVideos.size(); i++)
			{
				JsonObject item = (JsonObject)listaVideos.get(i);
				// Entries without a compactVideoRenderer give null here and are skipped.
				item = item.getAsJsonObject("compactVideoRenderer");
				if (item != null)
				{
					try
					{
						ListItem2 video = new ListItem2();
						// toString of a JSON primitive keeps its quotes, so every double quote is
						// removed; a videoId of "abc" becomes abc. The id is stored as the
						// description.
						video.setDescription(item.get("videoId").toString().replace("\"", ""));
						JsonObject thumbnail = (JsonObject)item.getAsJsonObject("thumbnail").getAsJsonArray("thumbnails").get(0);
						String thumbnailUrl = thumbnail.get("url").toString().replace("\"", "");
						video.setTitle(((JsonObject)item.getAsJsonObject("title").getAsJsonArray("runs").get(0)).get("text").toString().replace("\"", ""));
						video.setSubtitle(((JsonObject)item.getAsJsonObject("longBylineText").getAsJsonArray("runs").get(0)).get("text").toString().replace("\"", ""));
						videoItems.add(video);
					}
					catch (Exception e)
					{
						// A failure inside one item drops only that item, and the loop continues
						// with the next.
						this.logger.error(e.getMessage(), e);
					}
				}
			}
			return videoItems;
    	}
    	catch (Exception e)
    	{
    		this.logger.error(e.getMessage(), e);
    	}
    	return null;
    }
}
