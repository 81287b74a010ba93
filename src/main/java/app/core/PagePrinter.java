/*
 * Wraps a title and an HTML body into a page, loads it into a WebView and sends it to the system
 * print service once loading ends. Callers first get a printer from getInstance with the printing
 * activity's context, then call loadHtml. Printing happens later, in the WebView callback, not
 * inside loadHtml.
 */
package app.core;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.log4j.Logger;

/**
 * Prints HTML through an offscreen WebView made with the activity that prints, since PrintManager
 * prints only from an activity. Printing starts in onPageFinished, after the page has loaded.
 */
public class PagePrinter {

    protected static final Logger logger = Logger.getLogger(PagePrinter.class);

    private static PagePrinter instance;
    private WebView webView;

    public PagePrinter(Context context) {

        webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {

            // Returning false keeps any navigation inside this WebView instead of passing it to
            // another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            public void onPageFinished(WebView view, String url) {
                printView(view);
                // The print job keeps this view; the next print gets a new printer and view.
                instance = null;
            }
        });
    }

    private void printView(WebView view){

        // The print service is taken from the view's context, the activity the view was made with,
        // and the job is named Cifras offLine.
        PrintManager printManager = (PrintManager) view.getContext().getSystemService(Context.PRINT_SERVICE);
        printManager.print("Cifras offLine", view.createPrintDocumentAdapter("MyDocument"), new PrintAttributes.Builder().build());
    }

    public static PagePrinter getInstance(Context context) {
        // A new printer is built when none exists or the caller's context differs from the current
        // one; the old WebView is destroyed first so that it releases its resources.
        if (instance == null || instance.webView.getContext() != context) {
            if (instance != null) {
                instance.webView.destroy();
            }
            instance = new PagePrinter(context);
        }
        return instance;
    }

    /**
     * Title and body are inserted exactly as given, with no escaping, so the body can carry HTML
     * markup of its own.
     */
    public String buildHtml(String title, String body){
        try{
            String html = "<html>" +
                    "    <head> " +
                    "        <title>" + title + "</title>" +
                    "    </head> " +
                    "    <body> " + body + "</body>" +
                    "</html>";

            return html;
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }
        return null;

    }

    public void loadHtml(String title, String body){
        try{
            String html = buildHtml(title, body);
            // Loading runs asynchronously, and printing starts from onPageFinished once it
            // completes; errors while loading are only logged.
            webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }
    }
}
