/*
 * Exercises the support screens reached from home's options menu: the ticket list, a new ticket
 * with an attached image, the ticket chat with its gallery, and the error report. It also checks
 * the Base64 image helper and the request-log export those screens rely on. Screens open through
 * openFromHome, and results are checked both on screen and in the server's JSON state. That state
 * is changed inside synchronized blocks and read through tickets(), which copies it under the same
 * lock, because requests are answered in the background. Child screens started for a result are
 * launched by hand and their results fed back with receiveResult.
 */
package com.zenvolor.eyoklama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenvolor.eyoklama.Utils.Base64Util;
import com.zenvolor.eyoklama.Utils.DatabaseHelper;
import com.zenvolor.eyoklama.Utils.FileHelper;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Support tickets, a new ticket, the ticket chat and the error report. */
public class SupportTest extends AppTestBase {

    /**
     * Bytes written to shot.png for the image-picking tests and the Base64 round trip.
     */
    private static final String PNG_BASE64 =
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGO4o6EBRwzEcQDzAxLBI9OCRQAAAABJRU5ErkJggg==";

    /**
     * Home activity from the latest openFromHome call; the tests use it to resolve string
     * resources.
     */
    private MainActivity home;

    @Test
    public void ticketListShowsStatusAndUnreadCount() {
        ListView list = loadedTickets(openSupport());

        assertEquals(2, list.getAdapter().getCount());
        // Row order follows the server's ticket order: the open ticket first, the closed one
        // second.
        View open = row(list, 0), closed = row(list, 1);
        assertEquals("Beacon not found", text(open, R.id.txtTitle));
        assertEquals(home.getString(R.string.onOpen), text(open, R.id.txtStatus));
        // The open ticket's unread count shows in a visible badge, while the closed one hides its
        // badge.
        assertEquals("2", text(open, R.id.txtUnreadMessageCount));
        assertEquals(View.VISIBLE, open.findViewById(R.id.rltvlytUnreadMessageCount).getVisibility());
        assertEquals("Password reset", text(closed, R.id.txtTitle));
        assertEquals(home.getString(R.string.onClosed), text(closed, R.id.txtStatus));
        assertEquals(View.GONE, closed.findViewById(R.id.rltvlytUnreadMessageCount).getVisibility());
    }

    @Test
    public void noTicketsShowsTheNoDataView() {
        // The ticket array is replaced before the screen opens, so the very first load already
        // sees no tickets.
        synchronized (server.state()) {
            server.state().add("tickets", new JsonArray());
        }
        SupportActivity screen = openSupport();
        ListView list = loadedTickets(screen);

        // With no rows the list is hidden and the no-data layout shown instead.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noDataLayout).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void newTicketWithImageIsCreatedAndListed() throws Exception {
        SupportActivity support = openSupport();
        loadedTickets(support);
        // The add button starts NewSupportActivity for a result; the request is kept so its result
        // can be returned to the list later.
        support.findViewById(R.id.fbtnAddNew).performClick();
        ShadowActivity.IntentForResult request = shadowOf(support).getNextStartedActivityForResult();
        NewSupportActivity screen = start(NewSupportActivity.class, request.intent);

        ((EditText) screen.findViewById(R.id.txtSubject)).setText("Cannot join");
        // Only the subject is filled, so sending warns and the server still has just its two
        // tickets.
        screen.findViewById(R.id.btnSend).performClick();
        assertEquals(home.getString(R.string.forms_cant_empty), latestAlertText());
        assertEquals(2, tickets().size());

        // Attaching an image shows its file name on the form.
        pickImage(screen, R.id.btnSS);
        assertEquals("shot.png", text(screen.getWindow().getDecorView(), R.id.txtScreenshotName));
        ((EditText) screen.findViewById(R.id.txtMsg)).setText("The join button does nothing.");
        screen.findViewById(R.id.btnSend).performClick();
        // The screen finishes only once the server has accepted the ticket.
        waitFor(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The new ticket is appended as the third entry; its first message carries the text and
        // the image as a PNG data URI.
        JsonObject ticket = tickets().get(2);
        assertEquals("Cannot join", ticket.get("subject").getAsString());
        JsonObject message = ticket.getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals("The join button does nothing.", message.get("message_text").getAsString());
        assertTrue(message.get("message_file_data_base64").getAsString().startsWith("data:image/png;base64,"));

        // Feeding the OK result back makes the list reload until it shows three tickets.
        shadowOf(support).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        ListView list = support.findViewById(R.id.lvSupport);
        waitFor(() -> list.getAdapter().getCount() == 3);
    }

    /** A picked image's Base64, wrapped in lines, decodes back to the same bytes; a bad length gives null. */
    @Test
    public void base64OfAnImageDecodesBackAndABadLengthGivesNull() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File png = new File(app.getCacheDir(), "shot.png");
        Files.write(png.toPath(), Base64.decode(PNG_BASE64, Base64.DEFAULT));

        // Round trip: file URI to Base64 and back to a new file URI, whose bytes must equal those
        // of the original file.
        Uri back = Base64Util.base64ToUri(app, Base64Util.uriToBase64(app, Uri.fromFile(png)));
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(new File(back.getPath()).toPath()));
        // Five characters cannot form whole four-character Base64 groups, so decoding fails.
        assertNull(Base64Util.base64ToUri(app, "abcde"));
    }

    @Test
    public void ticketChatShowsSidesTakesRepliesAndOpensImages() throws Exception {
        SupportActivity support = openSupport();
        // Clicking the first ticket starts the chat for a result, with that ticket's id as
        // item_id.
        shadowOf(loadedTickets(support)).performItemClick(0);
        Intent chatIntent = shadowOf(support).getNextStartedActivityForResult().intent;
        assertEquals("401", chatIntent.getStringExtra("item_id"));
        SupportChatActivity chat = start(SupportChatActivity.class, chatIntent);
        ListView messages = chat.findViewById(R.id.lvChat);
        // Checks start only after all three of the ticket's messages have loaded.
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 3);

        assertEquals("Beacon not found", text(chat.getWindow().getDecorView(), R.id.txtSubject));
        // Sides are told apart by the message card's left margin: the user's own messages get the
        // long margin, support replies the short one.
        int longMargin = chat.getResources().getDimensionPixelSize(R.dimen.support_chat_long_margin);
        int shortMargin = chat.getResources().getDimensionPixelSize(R.dimen.support_chat_short_margin);
        assertEquals("The app cannot find the classroom beacon in B-204.", text(row(messages, 0), R.id.txtMsg));
        assertEquals(longMargin, leftMargin(row(messages, 0)));
        assertEquals("Please send a screenshot of the join screen.", text(row(messages, 1), R.id.txtMsg));
        assertEquals(shortMargin, leftMargin(row(messages, 1)));

        ((EditText) chat.findViewById(R.id.edtTxtMessage)).setText("Here it is.");
        // Text and an image are sent together in one reply.
        pickImage(chat, R.id.btnPickImg);
        assertEquals("shot.png", text(chat.getWindow().getDecorView(), R.id.txtSsName));
        chat.findViewById(R.id.btnSendMsg).performClick();
        // The reply becomes the fourth row, on the same side as the first message, with its image
        // card visible; the server stores the image as a PNG data URI.
        waitFor(() -> messages.getAdapter().getCount() == 4);
        View reply = row(messages, 3);
        assertEquals("Here it is.", text(reply, R.id.txtMsg));
        assertEquals(longMargin, leftMargin(reply));
        assertEquals(View.VISIBLE, reply.findViewById(R.id.cardImageView).getVisibility());
        assertTrue(tickets().get(0).getAsJsonArray("messages").get(3).getAsJsonObject()
                .get("message_file_data_base64").getAsString().startsWith("data:image/png;base64,"));
        // A message without a file keeps its image card hidden.
        assertEquals(View.GONE, row(messages, 0).findViewById(R.id.cardImageView).getVisibility());

        // The third message has an image; tapping it opens the gallery for a result, passing the
        // file name.
        row(messages, 2).findViewById(R.id.imgView).performClick();
        Intent galleryIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals("image.png", galleryIntent.getStringExtra("image_name"));
        SupportGalleryActivity gallery = start(SupportGalleryActivity.class, galleryIntent);
        assertEquals("image.png", text(gallery.getWindow().getDecorView(), R.id.txtFileName));
        // A non-null drawable shows the image was decoded and displayed.
        assertNotNull(((ImageView) gallery.findViewById(R.id.galleryImgView)).getDrawable());
    }

    @Test
    public void errorReportFilesTicketAndUploadsTheRequestLog() {
        // One logged request gives the error report a log to export and upload.
        logOneRequest();
        ErrorReportActivity screen = openErrorReport();
        ((EditText) screen.findViewById(R.id.txtMsg)).setText("The app froze on the course screen.");
        screen.findViewById(R.id.btnSend).performClick();

        // Success comes after both the ticket and the log upload; the subject is set by the app,
        // and the upload's first zip entry is the exported SQLite file.
        waitForAlert(home.getString(R.string.success));
        assertEquals("HATA RAPORU - ANDROID", tickets().get(2).get("subject").getAsString());
        JsonObject upload = server.state().getAsJsonArray("log_uploads").get(0).getAsJsonObject();
        assertEquals("temp-eyoklama.sqlite3", upload.getAsJsonArray("entries").get(0).getAsString());
    }

    @Test
    public void errorReportWithNoLogWindowFilesTheTicketAndShowsSuccess() {
        // Without the day-count parameter there is no log window, so the report is filed and no
        // log is uploaded.
        synchronized (server.state()) {
            server.state().getAsJsonObject("attendance_params").remove("days_count_for_mobile_log_upload");
        }
        ErrorReportActivity screen = openErrorReport();
        ((EditText) screen.findViewById(R.id.txtMsg)).setText("The app froze on the course screen.");
        screen.findViewById(R.id.btnSend).performClick();

        waitForAlert(home.getString(R.string.success));
        assertEquals("HATA RAPORU - ANDROID", tickets().get(2).get("subject").getAsString());
        assertEquals(0, server.state().getAsJsonArray("log_uploads").size());
    }

    @Test
    public void errorReportWarnsOnEmptyTextAndOverTheTicketLimit() {
        ErrorReportActivity screen = openErrorReport();
        // An empty message warns at once and adds no ticket.
        screen.findViewById(R.id.btnSend).performClick();
        assertEquals(home.getString(R.string.forms_cant_empty), latestAlertText());
        assertEquals(2, tickets().size());

        synchronized (server.state()) {
            // A limit of one, with two tickets already open, puts the user over the limit.
            server.state().addProperty("open_ticket_limit", 1);
        }
        ((EditText) screen.findViewById(R.id.txtMsg)).setText("Again.");
        screen.findViewById(R.id.btnSend).performClick();
        // The refusal shows the too-many-requests string, and neither a ticket nor a log upload is
        // added.
        waitForAlert(home.getString(R.string.too_much_request_sended));
        assertEquals(2, tickets().size());
        assertEquals(0, server.state().getAsJsonArray("log_uploads").size());
    }

    /** The request log export: rows at or after the timestamp, into a zipped SQLite file in Base64. */
    @Test
    public void exportCopiesOnlyLogRowsAtOrAfterTheTimestamp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseHelper log = new DatabaseHelper(app, FileHelper.getInstance(app));
        // Three rows around a day boundary: one second before the day starts, exactly at its
        // start, and two days later.
        log.insertLog("old", "u1", "/terminal/a", "", "{}", "1", "2026-01-09 23:59:59");
        log.insertLog("day", "u1", "/terminal/b", "", "{}", "1", "2026-01-10 00:00:00");
        log.insertLog("new", "u1", "/terminal/c", "", "{}", "0", "2026-01-12 08:30:00");

        // A bare day acts as its start, so the midnight row is kept and the one a second earlier
        // dropped; a full timestamp keeps a row equal to it; a later day keeps none, yet still
        // yields a readable export.
        assertEquals(List.of("day", "new"), exportedLogIds(log.exportDatabase(app, "2026-01-10")));
        assertEquals(List.of("new"), exportedLogIds(log.exportDatabase(app, "2026-01-12 08:30:00")));
        assertEquals(List.of(), exportedLogIds(log.exportDatabase(app, "2026-01-13")));
    }

    /**
     * Menu item id 3 must start SupportActivity; openFromHome asserts this.
     */
    private SupportActivity openSupport() {
        return openFromHome(SupportActivity.class, 3);
    }

    private ErrorReportActivity openErrorReport() {
        return openFromHome(ErrorReportActivity.class, 4);
    }

    /** Signs in, opens home (which loads the institute params) and picks the screen from its menu. */
    private <T extends Activity> T openFromHome(Class<T> type, int itemId) {
        signInStudent();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu is clicked only after home has cached institute info for the active account's
        // institute.
        waitFor(() -> Global.instituteLoginInfo.containsKey(SettingsBuilder.ActiveAccount.InstituteId));
        shadowOf(home).clickMenuItem(itemId);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    private static ListView loadedTickets(SupportActivity screen) {
        ListView list = screen.findViewById(R.id.lvSupport);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** Picks a small PNG from the app's cache folder through the screen's ACTION_PICK request. */
    private static void pickImage(Activity screen, int buttonId) throws Exception {
        // The media permission is granted first so the click reaches the picker request checked
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        File png = new File(screen.getCacheDir(), "shot.png");
        Files.write(png.toPath(), Base64.decode(PNG_BASE64, Base64.DEFAULT));
        screen.findViewById(buttonId).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returns the file URI as the picked image, as a gallery app would.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    private void logOneRequest() {
        Context app = RuntimeEnvironment.getApplication();
        new DatabaseHelper(app, FileHelper.getInstance(app))
                .insertLog("/terminal/ticket_list", "", "{}", DatabaseHelper.DatabaseLogStatusType.Success);
    }

    private List<String> exportedLogIds(String base64) throws Exception {
        File db = File.createTempFile("export", ".sqlite3");
        // Decodes the Base64, expects the first zip entry to be the SQLite file, and writes it to
        // a temp file so SQLite can open it.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT)))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("temp-eyoklama.sqlite3", entry.getName());
            Files.write(db.toPath(), zip.readAllBytes());
        }
        List<String> ids = new ArrayList<>();
        // Ids come back in time order, so the expected lists are chronological.
        try (SQLiteDatabase copy = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = copy.rawQuery("SELECT id FROM logs ORDER BY time", null)) {
            while (rows.moveToNext())
                ids.add(rows.getString(0));
        }
        return ids;
    }

    /**
     * Deep copies taken under the lock, so assertions read a snapshot that background requests
     * cannot change during a check.
     */
    private List<JsonObject> tickets() {
        List<JsonObject> out = new ArrayList<>();
        synchronized (server.state()) {
            for (JsonElement t : server.state().getAsJsonArray("tickets"))
                out.add(t.getAsJsonObject().deepCopy());
        }
        return out;
    }

    private static View row(ListView list, int position) {
        // A fresh view with a null convertView, built from the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static int leftMargin(View chatRow) {
        // The message card's left margin, which tells which side of the chat a row is on.
        return ((ViewGroup.MarginLayoutParams) chatRow.findViewById(R.id.cardView).getLayoutParams()).leftMargin;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
