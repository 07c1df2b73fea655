/*
 * Robolectric tests for the SupportActivity chat. They run against ApiServerStub, with the
 * PickedFiles provider under the "picked" authority and the shadow content resolver serving PNG
 * bytes for picked files. Each test starts after the history loads with one placeholder bubble.
 * Each bubble is a LinearLayout with the author line as child 0 and the content as child 1. Sends
 * are checked by counting the user's own bubbles and reading toasts.
 */
package com.example.wireguardsbp;

import static com.example.wireguardsbp.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import apistub.ApiServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {
    /**
     * Short byte array shaped like the start of a PNG; the attachment downloaded back from the
     * server must match it byte for byte.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3};
    private ApiServerStub server;
    private SupportActivity activity;

    /** A document provider such as the system picker hands out. */
    public static class PickedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void start() throws Exception {
        server = new ApiServerStub(ApiServerStub.DEFAULT_PORT);
        server.start();
        // Registered under the authority used by attach's URIs.
        Robolectric.setupContentProvider(PickedFiles.class, "picked");
        activity = Robolectric.buildActivity(SupportActivity.class).setup().get();
        // The history has loaded once only the placeholder bubble is present.
        waitUntil(() -> container().getChildCount() == 1);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void opensWithPlaceholderBubble() {
        assertEquals("Отправить", ((TextView) activity.findViewById(R.id.sendButton)).getText().toString());
        assertEquals("Сообщение", ((EditText) activity.findViewById(R.id.messageInput)).getHint().toString());
        assertEquals("Напишите нам, можно прикрепить чек или скриншот.", bubbleText(0, 1));
    }

    @Test
    public void sendsTextThenFileAndOpensTheAttachment() throws Exception {
        send("привет");
        attach("shot.png");
        assertEquals("Файл: shot.png", ((TextView) activity.findViewById(R.id.attachmentText)).getText().toString());
        send("");

        assertEquals(2, container().getChildCount());
        assertTrue(bubbleText(0, 0).startsWith("Вы"));
        assertEquals("привет", bubbleText(0, 1));
        assertEquals("Открыть: shot.png", bubbleText(1, 1));

        ((LinearLayout) container().getChildAt(1)).getChildAt(1).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith(BuildConfig.API_BASE_URL + "files/"));
        try (InputStream input = new URL(view.getDataString()).openStream()) {
            assertArrayEquals(PNG, input.readAllBytes());
        }
    }

    @Test
    public void clearsTheChatAfterConfirmation() {
        send("привет");
        activity.findViewById(R.id.clearChatButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Чат очищен".equals(ShadowToast.getTextOfLatestToast()));
        // After clearing, only the support side's placeholder bubble remains.
        waitUntil(() -> container().getChildCount() == 1 && bubbleText(0, 0).equals("Поддержка"));
    }

    @Test
    public void refusesAnEmptyMessage() {
        ((EditText) activity.findViewById(R.id.messageInput)).setText("   ");
        activity.findViewById(R.id.sendButton).performClick();
        assertEquals("Введите сообщение или прикрепите файл", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsTheAttachmentWhenTheServerRefusesOrIsDown() {
        attach("receipt.png");
        for (File file : activity.getCacheDir().listFiles()) file.delete();
        // The cached copy is gone, so only the empty text goes out, and the server answers 400.
        activity.findViewById(R.id.sendButton).performClick();
        waitUntil(() -> "Не удалось отправить".equals(ShadowToast.getTextOfLatestToast()));

        server.stop();
        ((EditText) activity.findViewById(R.id.messageInput)).setText("привет");
        activity.findViewById(R.id.sendButton).performClick();
        waitUntil(() -> "Сервер обратной связи недоступен".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Файл: receipt.png", ((TextView) activity.findViewById(R.id.attachmentText)).getText().toString());
        assertTrue(activity.findViewById(R.id.sendButton).isEnabled());
    }

    @Test
    public void aCancelledPickKeepsTheEarlierAttachment() {
        attach("receipt.png");
        activity.findViewById(R.id.attachButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals("Файл: receipt.png", ((TextView) activity.findViewById(R.id.attachmentText)).getText().toString());
    }

    private void send(String text) {
        // Counts the user's bubbles before the send, then waits for exactly one more.
        int before = ownBubbles();
        ((EditText) activity.findViewById(R.id.messageInput)).setText(text);
        activity.findViewById(R.id.sendButton).performClick();
        waitUntil(() -> ownBubbles() == before + 1);
        assertEquals("Отправлено", ShadowToast.getTextOfLatestToast());
    }

    private int ownBubbles() {
        int count = 0;
        for (int i = 0; i < container().getChildCount(); i++) {
            // The user's own bubbles have an author line starting with the "you" label.
            if (bubbleText(i, 0).startsWith("Вы")) count++;
        }
        return count;
    }

    private void attach(String name) {
        Uri uri = Uri.parse("content://picked/" + name);
        // The shadow resolver serves PNG for this URI, so the activity can read and cache it.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(PNG));
        activity.findViewById(R.id.attachButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Answers the picker with the URI, as the system picker would.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private LinearLayout container() {
        return activity.findViewById(R.id.messagesContainer);
    }

    /**
     * Text of the given line (0 is the author, 1 is the content) in the bubble at the given index.
     */
    private String bubbleText(int bubble, int line) {
        return ((TextView) ((LinearLayout) container().getChildAt(bubble)).getChildAt(line)).getText().toString();
    }
}
