/*
 * Runs a support chat screen that fetches the user's messages from the API service on create and
 * on each resume, then rebuilds the list as bubble views. A picked file is copied into the cache
 * dir and held in the three pending fields until a send succeeds. Sending posts the trimmed text,
 * the stored user id and the optional file as multipart parts. Clearing asks for confirmation,
 * then posts a clear request for the same user id. During a send or clear the three buttons are
 * disabled, and each success path resets the pending attachment and reloads the list.
 */
package com.example.wireguardsbp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wireguardsbp.api.ApiClient;
import com.example.wireguardsbp.api.SupportClearRequest;
import com.example.wireguardsbp.api.SupportMessage;
import com.example.wireguardsbp.api.SupportMessageResponse;
import com.example.wireguardsbp.api.SupportMessagesResponse;
import com.example.wireguardsbp.storage.LocalStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SupportActivity extends Activity {
    /**
     * Request code that ties the chooser result in onActivityResult back to chooseFile; results
     * with any other code are ignored there.
     */
    private static final int REQUEST_FILE = 3101;
    private LocalStore localStore;
    private LinearLayout messagesContainer;
    private ScrollView messagesScroll;
    private EditText messageInput;
    private TextView attachmentText;
    private ImageButton attachButton;
    private Button sendButton;
    private Button clearChatButton;
    /**
     * Attachment state shared across methods: prepareAttachment sets all three together,
     * sendMessage reads them, and the send and clear success callbacks null them.
     */
    private File pendingFile;
    private String pendingName;
    private String pendingMime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        localStore = new LocalStore(this);

        messagesContainer = findViewById(R.id.messagesContainer);
        messagesScroll = findViewById(R.id.messagesScroll);
        messageInput = findViewById(R.id.messageInput);
        attachmentText = findViewById(R.id.attachmentText);
        attachButton = findViewById(R.id.attachButton);
        sendButton = findViewById(R.id.sendButton);
        clearChatButton = findViewById(R.id.clearChatButton);

        attachButton.setOnClickListener(v -> chooseFile());
        sendButton.setOnClickListener(v -> sendMessage());
        clearChatButton.setOnClickListener(v -> confirmClearChat());
        // onResume follows onCreate in the lifecycle, so the first display of the screen triggers
        // two fetches.
        loadMessages();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadMessages();
    }

    private void chooseFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // The wildcard type plus EXTRA_MIME_TYPES lets the picker narrow the choice to images and
        // PDFs.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
        startActivityForResult(Intent.createChooser(intent, getString(R.string.support_attach)), REQUEST_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or a result without a URI leaves the current
        // attachment unchanged.
        if (requestCode == REQUEST_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            prepareAttachment(data.getData());
        }
    }

    // Copies the picked content into the cache dir so it can be uploaded as a file part.
    private void prepareAttachment(Uri uri) {
        try {
            // The display name is used only for the label and the multipart filename. The cached
            // copy gets its own name from the current time and an extension derived from the MIME
            // type: image/png gives support_<millis>.png, and an unknown type falls back to .bin.
            String name = displayName(uri);
            String mime = getContentResolver().getType(uri);
            if (mime == null) mime = "application/octet-stream";
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (ext == null) ext = "bin";
            File file = new File(getCacheDir(), "support_" + System.currentTimeMillis() + "." + ext);
            try (InputStream input = getContentResolver().openInputStream(uri); FileOutputStream output = new FileOutputStream(file)) {
                // openInputStream may return null, so this is treated as a failure and the catch
                // below shows the error toast, leaving any earlier attachment in place.
                if (input == null) throw new IllegalStateException("empty input");
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            }
            // The three fields change together only after the copy loop ends, which keeps name,
            // type and file consistent for sendMessage.
            pendingName = name;
            pendingMime = mime;
            pendingFile = file;
            attachmentText.setText("Файл: " + pendingName);
        } catch (Exception ex) {
            toast("Не удалось прикрепить файл");
        }
    }

    /**
     * Reads DISPLAY_NAME from the first row of the provider's query. A null cursor, no row, a
     * missing column or any exception gives the fallback "file".
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) return cursor.getString(index);
            }
        } catch (Exception ignored) {}
        return "file";
    }

    private void sendMessage() {
        // Because of the trim, whitespace-only input counts as empty, and a send then needs a
        // pending file.
        String text = messageInput.getText().toString().trim();
        if (text.isEmpty() && pendingFile == null) {
            toast("Введите сообщение или прикрепите файл");
            return;
        }
        // The buttons stay disabled until one of the callbacks runs, so no other send or clear can
        // start meanwhile.
        setControlsEnabled(false);
        RequestBody userId = textPart(localStore.userId());
        // When only a file is attached, the empty text still goes out as an empty text/plain part.
        RequestBody body = textPart(text);
        MultipartBody.Part part = null;
        // If the cached file no longer exists, part stays null and the message goes out without
        // it.
        if (pendingFile != null && pendingFile.exists()) {
            RequestBody file = RequestBody.create(MediaType.parse(pendingMime == null ? "application/octet-stream" : pendingMime), pendingFile);
            // The form field is named "file". The filename sent prefers the display name and falls
            // back to the cache file's own name.
            part = MultipartBody.Part.createFormData("file", pendingName == null ? pendingFile.getName() : pendingName, file);
        }
        ApiClient.service().sendSupportMessage(userId, body, part).enqueue(new Callback<SupportMessageResponse>() {
            // Retrofit on Android delivers these callbacks on the main thread, so views are
            // touched directly.
            @Override public void onResponse(Call<SupportMessageResponse> call, Response<SupportMessageResponse> response) {
                setControlsEnabled(true);
                // Input and attachment are cleared only on an HTTP success; on an error reply or a
                // network failure they are kept for another try.
                if (response.isSuccessful()) {
                    messageInput.setText("");
                    pendingFile = null;
                    pendingName = null;
                    pendingMime = null;
                    attachmentText.setText("");
                    loadMessages();
                    toast("Отправлено");
                } else {
                    toast("Не удалось отправить");
                }
            }
            @Override public void onFailure(Call<SupportMessageResponse> call, Throwable t) {
                setControlsEnabled(true);
                toast("Сервер обратной связи недоступен");
            }
        });
    }


    private void confirmClearChat() {
        // Clearing runs only from the positive button; the negative button just dismisses the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle("Очистить чат?")
                .setMessage("Все сообщения и вложения в этом чате будут удалены.")
                .setPositiveButton("Очистить", (dialog, which) -> clearChat())
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void clearChat() {
        setControlsEnabled(false);
        // The user id travels in a request object here, whereas sendMessage uses multipart parts.
        ApiClient.service().clearSupportMessages(new SupportClearRequest(localStore.userId())).enqueue(new Callback<Void>() {
            @Override public void onResponse(Call<Void> call, Response<Void> response) {
                setControlsEnabled(true);
                if (response.isSuccessful()) {
                    // A successful clear also drops any pending attachment, but text already typed
                    // in the input stays.
                    pendingFile = null;
                    pendingName = null;
                    pendingMime = null;
                    attachmentText.setText("");
                    loadMessages();
                    toast("Чат очищен");
                } else {
                    toast("Не удалось очистить чат");
                }
            }
            @Override public void onFailure(Call<Void> call, Throwable t) {
                setControlsEnabled(true);
                toast("Сервер обратной связи недоступен");
            }
        });
    }

    private RequestBody textPart(String value) {
        // Null becomes an empty string, so a missing user id or text still yields a valid part.
        return RequestBody.create(MediaType.parse("text/plain"), value == null ? "" : value);
    }

    private void loadMessages() {
        // Failures and unsuccessful replies are ignored without a message, leaving the bubbles
        // already shown in place.
        ApiClient.service().supportMessages(localStore.userId()).enqueue(new Callback<SupportMessagesResponse>() {
            @Override public void onResponse(Call<SupportMessagesResponse> call, Response<SupportMessagesResponse> response) {
                if (response.isSuccessful() && response.body() != null) showMessages(response.body().messages);
            }
            @Override public void onFailure(Call<SupportMessagesResponse> call, Throwable t) {}
        });
    }

    private void showMessages(List<SupportMessage> messages) {
        // Old bubbles are removed first, so each load replaces the list instead of appending to
        // it.
        messagesContainer.removeAllViews();
        if (messages == null || messages.isEmpty()) {
            // The placeholder passes createdAt 0 and no URL, so it shows no time and no attachment
            // row.
            messagesContainer.addView(messageBubble("Поддержка", "Напишите нам, можно прикрепить чек или скриншот.", 0, false, null, null));
            return;
        }
        // Messages are added in reverse list order.
        for (int i = messages.size() - 1; i >= 0; i--) {
            SupportMessage msg = messages.get(i);
            // Only the sender value "client" marks the user's own message; any other value is
            // labelled as the admin.
            boolean mine = "client".equals(msg.sender);
            String sender = mine ? "Вы" : "Админ";
            // Whitespace-only text becomes empty, so messageBubble skips the body row.
            String text = msg.text == null || msg.text.trim().isEmpty() ? "" : msg.text;
            messagesContainer.addView(messageBubble(sender, text, msg.createdAt, mine, msg.attachmentName, msg.attachmentUrl));
        }
        // The scroll is posted so it runs after the new children are laid out; scrolling before
        // layout would use the old content height.
        messagesScroll.post(() -> messagesScroll.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Builds one vertical bubble: a bold header with the sender and optional time, an optional
     * body, and an optional tappable attachment row.
     */
    private LinearLayout messageBubble(String sender, String text, long createdAt, boolean mine, String attachmentName, String attachmentUrl) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable bg = new GradientDrawable();
        // Own messages get a translucent green background, others a translucent dark blue.
        bg.setColor(mine ? Color.argb(170, 31, 122, 77) : Color.argb(155, 26, 26, 46));
        bg.setCornerRadius(dp(10));
        item.setBackground(bg);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 36dp margin on the opposite side shifts own bubbles right and others left within the
        // full-width row.
        params.setMargins(mine ? dp(36) : 0, 0, mine ? 0 : dp(36), dp(10));
        item.setLayoutParams(params);

        TextView title = new TextView(this);
        // The time is appended only for a positive createdAt, so the placeholder's 0 suppresses
        // it.
        title.setText(sender + (createdAt > 0 ? "  " + formatTime(createdAt) : ""));
        title.setTextColor(Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextSize(13);
        item.addView(title);

        if (!text.isEmpty()) {
            TextView body = new TextView(this);
            body.setText(text);
            body.setTextColor(Color.WHITE);
            body.setTextSize(15);
            body.setPadding(0, dp(5), 0, 0);
            item.addView(body);
        }

        // The attachment row appears only for a non-blank URL; a null name shows a generic label
        // instead.
        if (attachmentUrl != null && !attachmentUrl.trim().isEmpty()) {
            TextView file = new TextView(this);
            file.setText("Открыть: " + (attachmentName == null ? "вложение" : attachmentName));
            file.setTextColor(Color.rgb(190, 255, 230));
            file.setTextSize(14);
            file.setGravity(Gravity.START);
            file.setPadding(0, dp(7), 0, 0);
            file.setOnClickListener(v -> openAttachment(attachmentUrl));
            item.addView(file);
        }
        return item;
    }

    // Relative attachment paths are resolved against the server address.
    private void openAttachment(String attachmentUrl) {
        String server = BuildConfig.API_BASE_URL;
        // The trailing slash is stripped so that a base ending in / joined with a path such as
        // /files/a.png has a single slash between them.
        String base = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        // Any value starting with http, including https, is used as given.
        String full = attachmentUrl.startsWith("http") ? attachmentUrl : base + attachmentUrl;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(full)));
    }

    // createdAt comes in epoch seconds.
    private String formatTime(long seconds) {
        // The pattern prints day.month and 24-hour hours:minutes, with no year, in the device's
        // default time zone.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM HH:mm", Locale.US);
        // Seconds are scaled to milliseconds for Date, e.g. 1700000000 becomes 1700000000000.
        return format.format(new Date(seconds * 1000L));
    }

    /**
     * All three buttons toggle together; the message input itself stays editable.
     */
    private void setControlsEnabled(boolean enabled) {
        attachButton.setEnabled(enabled);
        sendButton.setEnabled(enabled);
        clearChatButton.setEnabled(enabled);
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(12) is 12*2.75+0.5 = 33.5, which
     * truncates to 33.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }
}
