/*
 * Searches YouTube for a song by loading the results page in an off-screen WebView, pulling the
 * ytInitialData JSON out of the rendered HTML and showing the videos found in a pick list.
 * onPreExecute starts the load and sets loading. WebView callbacks on the UI thread fill
 * pageSource and clear loading, or set failed, while doInBackground polls those fields every 50
 * ms. After the wait, doInBackground parses the page and downloads thumbnails into results, and
 * onPostExecute shows a list, a no-results message or an error message. Picking a video broadcasts
 * its id as video_identificador.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.ItemAdapter2;
import com.gardetix.modelo.ListItem2;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ViewIds;

import org.apache.commons.text.StringEscapeUtils;

import enums.EventType;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class YoutubeSearchTask extends AsyncTask {

    private final static Logger logger = Logger.getLogger(YoutubeSearchTask.class);
    private String artist;
    private String songTitle;
    private Activity activity;
    /**
     * Written by the WebView callbacks and read by the doInBackground loop; failed ends the wait
     * even while loading is still true.
     */
    private Boolean loading;
    private Boolean failed;
    private ProgressDialog progressDialog;
    /**
     * null means the search or parse failed, and onPostExecute then shows the error message; an
     * empty list gets the no-results message instead.
     */
    private List<ListItem2> results;
    /**
     * HTML captured in onPageFinished, already unescaped from the JSON string form that
     * evaluateJavascript delivers.
     */
    private String pageSource;
    private WebView webView;
    private AlertDialog resultDialog;

    public YoutubeSearchTask(String artist, String songTitle, Activity activity) {
        this.artist = artist;
        this.songTitle = songTitle;
        this.activity = activity;
        loading = false;
        failed = false;
        // Sent at construction, so observers hear video_fechar before the task runs or shows its
        // progress dialog.
        CifraEventBroadcaster.getInstance().broadcast(EventType.video_fechar);
    }

    @Override
    protected Object doInBackground(Object... params) {

        try {

            boolean waiting = true;
            while (waiting) {

                try {
                    // Ends when onReceiveValue clears loading or when onReceivedError sets failed
                    // for the main frame.
                    if (loading && !failed) {
                        Thread.sleep(50);
                    } else {
                        waiting = false;
                    }
                } catch (InterruptedException ex) {
                    // An interrupt is logged and the loop goes on, so only the two fields end the
                    // wait.
                    logger.error(ex.getMessage(), ex);
                }
            }

            // A main-frame load error leaves results null, so onPostExecute shows the error
            // message.
            if (failed) {
                progressDialog.dismiss();
                return null;
            }

            // Parsing stays off the UI thread because parseResults downloads every thumbnail
            // synchronously.
            this.results = parseResults(pageSource);
            progressDialog.dismiss();

        } catch (Exception ex) {
            // Any exception also clears results, which leads to the error message.
            logger.error(ex.getMessage(), ex);
            this.progressDialog.dismiss();
            this.results = null;
        }

        return null;
    }

    /**
     * Returns the videos found, an empty list when the extracted text contains no videoId, or null
     * when the marker or its end cannot be found or the JSON lacks the expected outer objects. It
     * opens a network connection per item, so it must not run on the UI thread.
     */
    public List parseResults(String pageSource) {

        List<ListItem2> ls = null;

        try {

            // extrai os vídeos do JSON ytInitialData da página de resultados
            ls = new ArrayList<ListItem2>();
            String finalUrl = "var ytInitialData = '";
            // indexOf gives -1 when the marker is missing; substring(-1) then throws and the
            // method returns null.
            int finalIndex = pageSource.indexOf(finalUrl);
            String res = pageSource.substring(finalIndex);
            // Skips the 21-character marker itself. The end index stops one character before
            // ';</script>', which drops the closing quote of the JavaScript string.
            finalIndex = new String(finalUrl).length();
            finalUrl = ";</script>";
            res = res.substring(finalIndex, res.indexOf(finalUrl) - 1).replaceAll("\\\\x", "\\\\u00");
            res = StringEscapeUtils.unescapeEcmaScript(res);
            // Text without any videoId yields the empty list created above, not null.
            if (res.contains("videoId")) {
                JsonObject csl = JsonParser.parseString(res).getAsJsonObject();
                // Expected shape:
                // contents.sectionListRenderer.contents[].itemSectionRenderer.contents[]. A
                // missing contents or sectionListRenderer throws, and the whole parse returns
                // null; a missing itemSectionRenderer or inner contents is skipped.
                JsonObject slr = csl.getAsJsonObject("contents").getAsJsonObject("sectionListRenderer");
                JsonArray array = slr.getAsJsonArray("contents");

                for (int i = 0; i < array.size(); i++) {
                    JsonObject section = ((JsonObject) array.get(i)).getAsJsonObject("itemSectionRenderer");

                    if (section != null) {
                        JsonArray contents = section.getAsJsonArray("contents");
                        if (contents != null) {
                            for (int j = 0; j < contents.size(); j++) {
                                // Each entry is checked for both compactVideoRenderer and
                                // videoWithContextRenderer; an entry with neither adds nothing.
                                JsonObject renderer = ((JsonObject) contents.get(j)).getAsJsonObject("compactVideoRenderer");

                                if (renderer != null) {
                                    // This try covers one item, so a missing field or a failed
                                    // thumbnail download drops only this video.
                                    try {
                                        ListItem2 item = new ListItem2();
                                        // JsonElement.toString gives the JSON form with quotes, so
                                        // "abc" comes back quoted and the quotes are stripped; the
                                        // click handler later reads the id from description.
                                        item.setDescription(renderer.get("videoId").toString().replace("\"", ""));
                                        String thumbnailUrl = ((JsonObject) renderer.getAsJsonObject("thumbnail").getAsJsonArray("thumbnails").get(0)).get("url").toString().replace("\"", "");
                                        URL url = new URL(thumbnailUrl);
                                        // Downloads the first thumbnail synchronously on the
                                        // calling thread.
                                        Bitmap b = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                                        item.setImage(b);
                                        item.setTitle(((JsonObject) renderer.getAsJsonObject("title").getAsJsonArray("runs").get(0)).get("text").toString().replace("\"", ""));
                                        item.setSubtitle(((JsonObject) renderer.getAsJsonObject("longBylineText").getAsJsonArray("runs").get(0)).get("text").toString().replace("\"", ""));
                                        ls.add(item);

                                    } catch (Exception ex) {
                                        logger.error(ex.getMessage(), ex);
                                    }
                                }

                                renderer = ((JsonObject) contents.get(j)).getAsJsonObject("videoWithContextRenderer");

                                if (renderer != null) {
                                    try {
                                        ListItem2 item = new ListItem2();
                                        item.setDescription(renderer.get("videoId").toString().replace("\"", ""));
                                        String thumbnailUrl = ((JsonObject) renderer.getAsJsonObject("thumbnail").getAsJsonArray("thumbnails").get(0)).get("url").toString().replace("\"", "");
                                        URL url = new URL(thumbnailUrl);
                                        Bitmap b = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                                        item.setImage(b);
                                        // This renderer keeps the title under headline and the
                                        // channel under shortBylineText, not under title and
                                        // longBylineText.
                                        item.setTitle(((JsonObject) renderer.getAsJsonObject("headline").getAsJsonArray("runs").get(0)).get("text").toString().replace("\"", ""));
                                        item.setSubtitle(((JsonObject) renderer.getAsJsonObject("shortBylineText").getAsJsonArray("runs").get(0)).get("text").toString().replace("\"", ""));
                                        ls.add(item);

                                    } catch (Exception ex) {
                                        logger.error(ex.getMessage(), ex);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }

        return ls;
    }

    @Override
    protected void onPostExecute(Object result) {

        try {

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setIcon(DrawableIds.dialogIcon);
            dialog.setTitle(activity.getString(ResourceIds.videoSearchTitle));
            dialog.setCancelable(false);

            // Three outcomes: null results give the error message, an empty list gives the
            // no-results message, and anything else gives the selectable list.
            if (this.results != null) {

                if (this.results.size() > 0) {

                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layoutView = inflater.inflate(LayoutIds.videoSearchList, null);
                    ListView lv = (ListView) layoutView.findViewById(ViewIds.videoList);
                    ItemAdapter2 adapter = new ItemAdapter2(activity, LayoutIds.videoSearchItem, ViewIds.videoItemText, this.results);
                    lv.setAdapter(adapter);
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                            // The adapter was built over this.results, and the clicked position
                            // indexes that same list.
                            String videoId = results.get(position).getDescription();
                            List targets = new ArrayList();
                            targets.add(videoId);
                            CifraEventBroadcaster.getInstance().broadcastList(EventType.video_identificador, targets);
                            // resultDialog is assigned by create below before show, so it is set
                            // by the time a row can be tapped.
                            resultDialog.cancel();
                        }
                    });

                    dialog.setNegativeButton(ResourceIds.cancelButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    resultDialog = dialog.create();
                    // The list view is attached after create but before show.
                    resultDialog.setView(layoutView);
                    resultDialog.show();

                } else if (this.results.size() == 0) {

                    dialog.setMessage(activity.getString(ResourceIds.videoSearchNoResultsMessage))
                            .setPositiveButton(activity.getString(ResourceIds.closeButton), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                    dialog.show();
                }

            } else {

                dialog.setMessage(activity.getString(ResourceIds.videoSearchErrorMessage))
                        .setPositiveButton(activity.getString(ResourceIds.closeButton), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                dialog.show();
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    @Override
    protected void onPreExecute() {

        try {

            // Set first, so doInBackground, which starts after onPreExecute returns, waits for the
            // page instead of parsing at once.
            this.loading = true;
            this.progressDialog = new ProgressDialog(activity);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage(activity.getString(ResourceIds.videoSearchProgressMessage));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setProgress(0);
            this.progressDialog.setMax(100);
            this.progressDialog.show();

            webView = new WebView(activity);

            // Cuts a ' - versão' suffix and everything after it: 'Song - versão 2' is searched as
            // 'Song'.
            String title = songTitle;
            if (songTitle.contains(" - versão")) {
                title = songTitle.substring(0, songTitle.indexOf(" - versão"));
            }

            // URLEncoder turns spaces into '+': artist 'A B' with title 'Song' gives
            // search_query=A+B+Song.
            String query = URLEncoder.encode(artist + " " + title, "UTF-8");
            String url = "https://www.youtube.com/results?search_query=" + query;
            // JavaScript is switched on before loading, since onPageFinished reads the page
            // through evaluateJavascript.
            webView.getSettings().setJavaScriptEnabled(true);

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {

                    super.onPageFinished(webView, url);

                    try {
                        // Reads the rendered document back as one string; evaluateJavascript hands
                        // it JSON-encoded to the callback on the UI thread, hence the unescape
                        // before storing.
                        webView.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String html) {

                                try {

                                    pageSource = StringEscapeUtils.unescapeEcmaScript(html);
                                    // Cleared only after pageSource is stored, so the polling loop
                                    // finds the page in place when it exits.
                                    loading = false;

                                } catch (Exception ex) {
                                    logger.error(ex.getMessage(), ex);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Setting failed ends the wait in doInBackground even though loading is still
                    // true. Failed sub-resources (scripts, images) do not fail the search.
                    if (request.isForMainFrame())
                        failed = true;
                }
            });
            // Starts the load; the rest of the search proceeds from the callbacks above and the
            // wait in doInBackground.
            webView.loadUrl(url);

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

    }
}
