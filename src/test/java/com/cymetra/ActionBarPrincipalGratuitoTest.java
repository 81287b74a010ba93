/*
 * Drives the backup entry of the main screen's menu grid on the free plan and for a subscriber,
 * checking that a document-creation request follows in both cases. In the free-plan test, two
 * positive dialog buttons lead to that request. The test then answers it with a content URI served
 * by the nested Documents provider, which maps document URIs onto files under external storage. It
 * checks that a confirmation dialog names the path and that the written file is non-empty XML with
 * one repertorios element. The subscriber test installs a purchase on BillingClient and clears it
 * in a finally block, so later tests run on the free plan again. latestDialog picks out the
 * dialogs belonging to one activity.
 */
package com.cymetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.io.File;
import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * On the free plan the backup from the menu grid is behind a rewarded ad: watching it grants the
 * reward, and the backup goes on to ask where to write the file and writes it there. A subscriber
 * goes there at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarPrincipalGratuitoTest extends MainScreenStart {

    @Test
    public void backupAfterTheRewardedAd() throws Exception {
        Activity main = startToMainScreen();
        // Clearing the started activities lets getNextStartedActivity below return the document
        // request rather than activities launched while reaching the main screen.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(Looper.getMainLooper()).idle();
        GridView menu = main.findViewById(R.id.grade_menu);
        // Clicks grid position 5, with id 5 and no view.
        menu.performItemClick(null, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        // the backup choice (full backup is preselected): export
        latestDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the offer: watch the ad
        latestDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());

        // the chooser hands back a document in Downloads; the backup is written through it
        Robolectric.setupContentProvider(Documents.class, "com.android.externalstorage.documents");
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fbackup.xml");
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
        // Polls until an alert dialog exists, idling the looper and sleeping 50 ms each round, so
        // the backup gets up to 100 rounds, about five seconds, before the message is read.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The confirmation message must contain the storage-relative path that file() derived from
        // the document URI.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Download/backup.xml"));
        assertTrue(Documents.file(document).length() > 0);
        // one root, favoritos, holds the favourites and the setlists
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Documents.file(document)).getDocumentElement();
        assertEquals(1, root.getElementsByTagName("repertorios").getLength());
    }

    /** Shared storage's documents, as the system's document provider serves them. */
    public static class Documents extends ContentProvider {
        /**
         * The last path segment comes back decoded, so "primary%3ADownload%2Fbackup.xml" becomes
         * "primary:Download/backup.xml". Splitting on ":" and taking index 1 gives
         * "Download/backup.xml", which is resolved against external storage. A segment without a
         * colon would throw ArrayIndexOutOfBoundsException.
         */
        static File file(Uri uri) {
            return new File(Environment.getExternalStorageDirectory(), uri.getLastPathSegment().split(":")[1]);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Creates the Download directory first; opening a file in a missing directory would
            // fail with FileNotFoundException.
            file(uri).getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores the projection and answers a single DISPLAY_NAME row, here "backup.xml", for
            // whatever URI is asked.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{file(uri).getName()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded successfully.
            return true;
        }

        /**
         * The remaining operations are inert: no MIME type, no inserted URI, and zero rows deleted
         * or updated.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void backupWithoutTheAdForASubscriber() throws Exception {
        // the store holds the user's subscription
        BillingClient.setPurchase(new Purchase("{\"productId\":\"assinatura_mensal\",\"purchaseState\":1,\"acknowledged\":true}", ""));
        try {
            // Builds the activity directly instead of going through startToMainScreen.
            ActionBarPrincipalGratuito main = Robolectric.buildActivity(ActionBarPrincipalGratuito.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ((GridView) main.findViewById(R.id.grade_menu)).performItemClick(null, 5, 5);
            shadowOf(Looper.getMainLooper()).idle();
            // Only one positive click is needed here, because the subscriber never sees the ad
            // offer.
            latestDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(main).getNextStartedActivity().getAction());
        } finally {
            // Runs even when an assertion fails, so the stored purchase cannot leak into other
            // tests.
            BillingClient.setPurchase(null);
        }
    }

    // The latest dialog open on this screen (screens left by other tests still hear the app's events).
    private static AlertDialog latestDialog(Activity activity) {
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // Dialog contexts are often wrappers around the activity, so the loop unwraps base
            // contexts until it reaches the activity or a non-wrapper.
            while (context instanceof ContextWrapper && context != activity) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            // A later matching dialog overwrites an earlier one, so the last shown dialog that is
            // still showing wins; with none, the result is null.
            if (context == activity && dialog.isShowing()) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }
}
