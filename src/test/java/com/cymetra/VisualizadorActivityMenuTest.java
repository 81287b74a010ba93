/*
 * Drives the free viewer through its options menu in one run where each step depends on the last.
 * Two server versions are saved, then the first stored song is opened and printed twice with the
 * print manager's binder replaced by a recording proxy, and a video search is fed a made-up
 * results page. The PrintableWebView shadow is registered through @Config, so every WebView the
 * print helper creates can return an adapter. The helpers build an activity and idle it, or read a
 * private field by reflection. The steps share the main screen's databases and the application's
 * started-service queue.
 */
package com.cymetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.PagePrinter;
import app.core.YoutubeSearchTask;
import app.dao2.SongDao;

/**
 * The viewer's menu: server versions saved under their own names, printing twice, and a video
 * chosen in the search kept with the song.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VisualizadorActivityMenuTest.PrintableWebView.class)
public class VisualizadorActivityMenuTest extends MainScreenStart {

    /** The host's WebView makes no print adapter; this one hands the print service an empty one. */
    @Implements(WebView.class)
    public static class PrintableWebView extends ShadowWebView {
        /**
         * Replaces createPrintDocumentAdapter for every WebView in the test; both callbacks do
         * nothing, so the print call reaches the recorded service while no layout or write ever
         * completes.
         */
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel, WriteResultCallback callback) {
                }
            };
        }
    }

    @Test
    public void savesServerVersionsPrintsAndKeepsTheChosenVideo() throws Exception {
        // The main screen's context is kept for the DAOs used after the saves.
        Activity main = startToMainScreen();
        // two versions of one server song, as the search's version chooser sends them
        for (String version : new String[]{"2", "1"}) {
            Intent sheet = new Intent(main, VisualizadorActivityGratuito.class);
            sheet.putExtra("nomeArtista", "Cantigas de Roda");
            sheet.putExtra("letraArtista", "C");
            sheet.putExtra("nomeMusica", "Ciranda, Cirandinha");
            sheet.putExtra("cifra", "<b>C</b>  <b>G7</b>\nCiranda, cirandinha\n");
            sheet.putExtra("tom", "C");
            // Each pass sends a different versaoCifra, and the checks after the loop expect a " -
            // versão N" suffix on the saved name, so the two saves must leave two songs rather
            // than one overwritten.
            sheet.putExtra("versaoCifra", version);
            Activity viewer = open(sheet);
            shadowOf(viewer).clickMenuItem(R.id.menu_save);
            // The toast is checked after two idle rounds, so the save must finish within them.
            idle(2);
            assertEquals(viewer.getString(R.string.chord_saved_message), ShadowToast.getTextOfLatestToast());
        }
        SongDao songs = new SongDao(main);
        Integer artist = new dao.ArtistDao(main).findByName("Cantigas de Roda").getId();
        assertTrue(songs.findByNameAndArtist("Ciranda, Cirandinha - versão 1", artist) != null);
        assertTrue(songs.findByNameAndArtist("Ciranda, Cirandinha - versão 2", artist) != null);

        Intent stored = new Intent(main, VisualizadorActivityGratuito.class);
        // codigoMusica 1 with tipoBase 0 opens a stored song whose text the print checks expect to
        // contain "Atirei o pau no gato".
        stored.putExtra("codigoMusica", 1);
        stored.putExtra("tipoBase", 0);
        Activity viewer = open(stored);
        // with a print service on the device, each print hands the sheet to a page of its own and
        // reaches the service from the viewer (PrintManager refuses any other context)
        List<String> printService = new ArrayList<>();
        // IPrintManager is a hidden interface, so it is loaded by name; the proxy answers every
        // binder call with null and records only the method's name.
        Class<?> service = Class.forName("android.print.IPrintManager");
        Object proxy = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (p, method, args) -> {
            printService.add(method.getName());
            return null;
        });
        // Both the activity's and the application's PrintManager get the proxy, so calls are
        // recorded whichever of the two contexts ends up printing.
        for (Context context : new Context[]{viewer, viewer.getApplicationContext()}) {
            ReflectionHelpers.setField(context.getSystemService(Context.PRINT_SERVICE), "mService", proxy);
        }
        for (int i = 0; i < 2; i++) {
            shadowOf(viewer).clickMenuItem(R.id.menu_print);
            // PagePrinter keeps the WebView it renders into in its private webView field; reading
            // it after each click checks that the second print loaded the sheet again.
            WebView page = field(PagePrinter.getInstance(viewer), "webView");
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Atirei o pau no gato"));
            // Finishing the page load by hand is what starts the print job; the count of "print"
            // calls must then be 1 after the first pass and 2 after the second.
            shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
            assertEquals(i + 1, Collections.frequency(printService, "print"));
        }

        // the video search, on a results page given to it; the chosen video plays and stays with the song
        shadowOf(viewer).clickMenuItem(R.id.menu_video);
        // Two idle rounds let the search show its progress dialog before its message is checked.
        idle(2);
        assertEquals(viewer.getString(R.string.videoSearchProgressMessage), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        // A 4x4 PNG written to the app's files directory serves as the thumbnail through its file
        // URI, so loading the result image needs no network.
        File thumbnail = new File(viewer.getFilesDir(), "thumbnail.png");
        try (FileOutputStream out = new FileOutputStream(thumbnail)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The page carries only what the search parses: one compact video result with its id,
        // thumbnail, title and channel text.
        String html = "<html><script>var ytInitialData = '{\"contents\":{\"sectionListRenderer\":{\"contents\":[{\"itemSectionRenderer\":{\"contents\":"
                + "[{\"compactVideoRenderer\":{\"videoId\":\"v1d30\",\"thumbnail\":{\"thumbnails\":[{\"url\":\"" + thumbnail.toURI()
                + "\"}]},\"title\":{\"runs\":[{\"text\":\"Atirei o Pau no Gato\"}]},\"longBylineText\":{\"runs\":[{\"text\":\"Canal\"}]}}}]}}]}}}';</script></html>";
        // This task is built here, not taken from the menu, so that its private webView field can
        // be reached and fed the page.
        YoutubeSearchTask search = new YoutubeSearchTask("Cantigas de Roda", "Atirei o Pau no Gato", viewer);
        search.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        idle(2);
        WebView results = field(search, "webView");
        shadowOf(results).getWebViewClient().onPageFinished(results, shadowOf(results).getLastLoadedUrl());
        // The JavaScript callback receives a JSON string literal, so the HTML is wrapped in quotes
        // with its inner quotes escaped.
        shadowOf(results).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + html.replace("\"", "\\\"") + "\"");
        idle(20);
        // Started services are cleared so that the next one read is the one the item click starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Row 0 is the only result; its click must start a service whose action is the video id
        // and whose play extra is true.
        shadowOf((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.videoList)).performItemClick(0);
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("v1d30", video.getAction());
        assertTrue(video.getBooleanExtra("play", false));
        // Reopening the stored song starts the service again with the same id and play false,
        // which shows the choice was kept with the song and is only cued, not played.
        open(stored);
        video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("v1d30", video.getAction());
        assertTrue(!video.getBooleanExtra("play", true));
    }

    /**
     * Runs the full lifecycle and idles five rounds so work started in onCreate is done before the
     * caller looks at the viewer.
     */
    private static Activity open(Intent intent) throws Exception {
        Activity viewer = Robolectric.buildActivity(VisualizadorActivityGratuito.class, intent).setup().get();
        idle(5);
        return viewer;
    }

    /**
     * Looks only at fields declared on the owner's runtime class itself, so an inherited field
     * throws NoSuchFieldException; the cast is unchecked, so a wrong T fails only where the caller
     * uses the value.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
