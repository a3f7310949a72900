/*
 * Shows a one-to-one chat with a single contact: messages come from the local database through a
 * cursor into a ChatAdapter, and outgoing text goes out over the shared CacheManager connection.
 * Each message sent or received is recorded twice: as a summary in chat_threads and as a row in
 * chat_thread_details. Incoming messages arrive through onMessage, and those from the open contact
 * are stored and the list is refreshed. Attachments are chosen through a pick dialog and the
 * chooser callbacks, stored at once as a "File|..." row, then uploaded with that row id handed to
 * FileUploadListener. The screen registers as chat listener in onCreate and onStart, clears it in
 * onStop, and closes the cursor in onDestroy.
 */
package com.selmetia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ChosenVideo;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.kbeanie.imagechooser.api.VideoChooserListener;
import com.kbeanie.imagechooser.api.VideoChooserManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selmetia.HowfarApplication;
import com.selmetia.R;
import com.selmetia.adapter.ChatAdapter;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.listners.ChatListener;
import com.selmetia.model.ChatThread;
import com.selmetia.model.structUser;
import com.selmetia.network.ApiRequests;
import com.selmetia.network.AppConfig;
import com.selmetia.util.BitmapUtils;
import com.selmetia.util.Logger;
import com.selmetia.util.PhoneEncoder;
import com.selmetia.util.StorageUtil;
import com.selmetia.util.TimeFormatter;
import com.selmetia.util.ToastUtil;
import com.selmetia.xmpp.CacheManager;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.io.File;

import org.jivesoftware.smack.packet.Message;

public class ChatScreen extends ActionBarActivity implements
        AdapterView.OnItemClickListener, ImageChooserListener, VideoChooserListener, ChatListener,
        EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    /**
     * Intent extra key under which the caller passes a serializable ChatThread; onCreate reads it
     * and requires the extras bundle to exist.
     */
    public static final String extraThreadKey = "key-chat-thread";
    /**
     * Current conversation; a threadId of "-1" means no chat_threads row exists yet, and
     * insertChat replaces it with the generated row id.
     */
    ChatThread thread = null;
    ChatAdapter chatAdapter = null;
    InputMethodManager inputMethodManager;
    /**
     * Shared connection; this activity is its chat listener from onCreate/onStart until onStop.
     */
    CacheManager xmppConnection = null;
    /**
     * Replaced in onCreate by thread.userNumber; onMessage compares senders with any leading "+"
     * removed against it, and sendText adds "+" for the offline check.
     */
    String contactNumber = "+15555550100";
    structUser userProfile = new structUser();

    ImageChooserManager imageHandler;
    VideoChooserManager videoHandler;

    String pendingMedia = null;
    boolean keyboardShown;
    Dialog emojiDialog;
    EditText chatInput;
    /**
     * Cursor over this thread's message rows that backs the adapter; onItemClick moves it
     * temporarily and puts it back, and onDestroy closes it.
     */
    Cursor messageCursor;

    int requestCode;
    /**
     * Attachment choices in dialog order: camera image, gallery image, gallery video, camera
     * video; pickListener receives the tapped index in this order.
     */
    private String[] pickOptions = null;

    private DialogInterface.OnClickListener pickListener = new ChatAttachmentListener(
            this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_window);
        pickOptions = new String[] {
                getString(R.string.hf_lbl_pick_image_camera),
                getString(R.string.hf_lbl_pick_image_gallery),
                getString(R.string.hf_lbl_pick_video_gallery),
                getString(R.string.hf_lbl_pick_video_camera)
        };

        HowfarDatabaseHelper database = HowfarDatabaseHelper
                .getInstance(getApplicationContext());

        // The screen cannot run without a thread, so missing extras end in a RuntimeException.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            throw new RuntimeException("Number required for chatting");
        }
        thread = (ChatThread) bundle.getSerializable(extraThreadKey);

        // Marking the thread read and cancelling its notification on open clears unread state for
        // this conversation.
        database.markThreadRead(thread.threadId);
        // cancel notification, if any
        cancelNotification();

        Logger.logInfo("ChatScreen thread:" + thread.toString());
        contactNumber = thread.userNumber;
        // Profile is loaded before the name fallback below, which copies its name and image into
        // the thread.
        userProfile = database.getContact(contactNumber, false);
        new ChatHistoryLoadThread(this).start();

        // A thread with no name, or whose name is just the number, takes the stored contact's name
        // and image so the action bar shows a name.
        if (thread.userName.length() == 0
                || thread.userName.equals(thread.userNumber)) {
            thread.userName = userProfile.name;
            thread.userImage = userProfile.image;
        }

        getSupportActionBar().setTitle(thread.userName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        xmppConnection = CacheManager.getInstance(getApplicationContext());
        // Registering before reconnect lets the connection's onFinish callback reach this screen
        // and update the progress bar.
        xmppConnection.setChatListener(this);
        if (!xmppConnection.isConnected()) {
            xmppConnection.reconnect();
        }
        updateConnectionStatus();

        // The cursor may be null; it is handed to the adapter as is and only logged when present.
        messageCursor = database.queryThreadDetails(thread.threadId);
        if (messageCursor != null) {
            Logger.logInfo("Count:" + messageCursor.getCount());
        }

        ListView chatList = (ListView) findViewById(R.id.id_chat_lv_ChatContainer);
        chatAdapter = new ChatAdapter(getApplicationContext(),
                R.layout.row_chat, messageCursor);
        chatList.setAdapter(chatAdapter);
        chatList.setOnItemClickListener(this);
        // Always-scroll transcript mode plus stacking from the bottom keeps the newest message
        // visible as rows are added.
        chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        chatList.setStackFromBottom(true);

        // The avatar URL is serverUrl + "/media/" + the thread's image when that is non-empty,
        // else the profile's image; e.g. image "a.jpg" gives serverUrl/media/a.jpg.
        String userImageUrl = "";
        if (thread.userImage != null && thread.userImage.length() != 0) {
            userImageUrl = AppConfig.serverUrl + "/media/" + thread.userImage;
        } else {
            userImageUrl = AppConfig.serverUrl + "/media/"
                    + userProfile.image;
        }
        chatAdapter.setContactImageUrl(userImageUrl);
        // An image that is null, empty or the literal text "null" starts BitmapLoadThread for this
        // activity.
        if (thread.userImage == null || thread.userImage.length() == 0
                || thread.userImage.equalsIgnoreCase("null")) {
            new BitmapLoadThread(this).start();
        }
        chatInput = (EditText) findViewById(R.id.id_et_ChatText);

        ImageView userImage = (ImageView) findViewById(R.id.id_chat_iv_User);
        ImageLoader.getInstance().displayImage(userImageUrl, userImage);

        // Both setups run after chatInput is assigned, since the emoji callbacks write into
        // chatInput.
        setupTextWatcher();
        setupEmojiDialog();
    }

    /**
     * The notification id is the thread id parsed as an int: "42" cancels 42, "-1" is raised to 1,
     * and a non-numeric id fails parsing and leaves 1.
     */
    private void cancelNotification() {
        NotificationManager manager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int cancelId = 1;
        try {
            cancelId = Integer.parseInt(this.thread.threadId);
            if (cancelId < 1)
                cancelId = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        manager.cancel(cancelId);
    }

    /**
     * Asks the server for user info on one number through a contacts request; ChatInfoListener
     * handles the reply.
     */
    void syncNonSyncedNumbers(String number) {
        Bundle args = new Bundle();
        args.putString("api", "userinfo");
        args.putString("phonenumbers", number);
        ApiRequests.sendContactsRequest(ChatScreen.this, args,
                new ChatInfoListener(this), false);
    }

    /**
     * Builds the emoji panel as a title-less dialog the width of the screen and keyboard_height
     * tall at the bottom-left; ChatToggleClickListener shows it and KeyboardLayoutListener watches
     * the root layout.
     */
    private void setupEmojiDialog() {
        ImageView buttonEmoji = (ImageView) findViewById(R.id.id_iv_ShowSmiley);
        buttonEmoji.setOnClickListener(new ChatToggleClickListener(this));
        inputMethodManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        int height = (int) getResources().getDimension(R.dimen.keyboard_height);
        emojiDialog = new Dialog(ChatScreen.this,
                android.R.style.Theme_NoTitleBar);
        emojiDialog.setContentView(R.layout.emojis_dialog);
        // let touches and the soft keyboard pass through to the chat window
        emojiDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // Touches outside the dialog are reported to it as outside events instead of being
        // ignored.
        emojiDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        // Inverts how this focusable window relates to the input method, so the dialog does not
        // take the soft keyboard from the chat input.
        emojiDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Clearing the dim flag and setting dimAmount to 0 together keep the chat visible and
        // undimmed behind the panel.
        emojiDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = emojiDialog.getWindow()
                .getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = height;
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        params.dimAmount = 0;

        View parent = findViewById(R.id.ll_parent_chat_window);
        parent.getViewTreeObserver().addOnGlobalLayoutListener(
                new KeyboardLayoutListener(this, parent));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every return, so a block change made in ChatSettingScreen takes effect when
        // the user comes back.
        updateConnectionStatus();
        updateInputEnabled();
    }

    /**
     * Block status 0 enables the send button, emoji button and text input; any other value
     * disables all three.
     */
    private void updateInputEnabled() {
        int blockStatus = HowfarDatabaseHelper.getInstance().getBlockStatus(
                contactNumber);
        ImageView smiley = (ImageView) findViewById(R.id.id_iv_ShowSmiley);
        TextView send = (TextView) findViewById(R.id.id_tv_SendChat);
        send.setEnabled(blockStatus == 0);
        smiley.setEnabled(blockStatus == 0);
        chatInput.setEnabled(blockStatus == 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set again on each start because onStop clears it.
        xmppConnection.setChatListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the listener stops a stopped screen from storing and refreshing incoming
        // messages.
        xmppConnection.setChatListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed only here because the adapter keeps using the cursor for the whole life of the
        // activity.
        if (messageCursor != null)
            messageCursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps items from being added twice if the menu is built again.
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chat_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.id_ab_chat_settings:
                Bundle bundle = new Bundle();
                // ChatSettingScreen requires "key-number" and throws without it.
                bundle.putString("key-number", contactNumber);
                Intent intent = new Intent(getApplicationContext(),
                        ChatSettingScreen.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Every case still goes through the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    private void setupTextWatcher() {
        TextView sendButton = (TextView) findViewById(R.id.id_tv_SendChat);
        ImageView fileButton = (ImageView) findViewById(R.id.id_iv_SendFile);
        EditText textEdittext = (EditText) findViewById(R.id.id_et_ChatText);
        // The watcher is given this activity together with the send and attachment buttons.
        textEdittext.addTextChangedListener(new SendButtonWatcher(this,
                sendButton, fileButton));
    }

    /**
     * While disconnected this only warns, re-registers, reconnects and shows status; the pick
     * dialog opens only with a live connection.
     */
    public void onClickSendFile(View v) {
        if (!xmppConnection.isConnected()) {
            ToastUtil.showToast(this,
                    getString(R.string.toast_not_connected));
            xmppConnection.setChatListener(this);
            xmppConnection.reconnect();
            updateConnectionStatus();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(new ArrayAdapter<String>(
                HowfarApplication.appContext, R.layout.view_simple_text,
                pickOptions), pickListener);
        builder.create();
        builder.show();
    }

    /**
     * Same disconnected path as onClickSendFile; with a connection, the trimmed text is sent.
     */
    public void onClickSendChat(View v) {
        if (!xmppConnection.isConnected()) {
            ToastUtil.showToast(this,
                    getString(R.string.toast_not_connected));
            xmppConnection.setChatListener(this);
            xmppConnection.reconnect();
            updateConnectionStatus();
            return;
        }
        EditText chatText = (EditText) findViewById(R.id.id_et_ChatText);
        String text = chatText.getText().toString().trim();
        // Whitespace-only input trims to empty and is refused with a toast; otherwise the box is
        // cleared and a new row is inserted, since rowid 0 means no existing row.
        if (text.length() > 0) {
            chatText.setText("");
            sendText(text, 0);
            refreshChat();
        } else {
            ToastUtil.showToast(this,
                    getString(R.string.toast_can_not_send_empty_message));
        }
    }

    /**
     * Sends over the connection and keeps the returned packet id; rowid > 0 rewrites the text and
     * packet id of that chat_thread_details row, otherwise a new outgoing row (direction 0) is
     * added.
     */
    void sendText(String text, long rowid) {

        String packetId = xmppConnection.sendMessage(contactNumber, text,
                Message.Type.chat);
        // A contact reported offline also gets a push message through the server.
        if (xmppConnection.isUserOffline("+" + contactNumber)) {
            sendChatNotification(contactNumber, text);
        }
        if (rowid > 0) {
            ContentValues values = new ContentValues();
            values.put("user_message", text);
            values.put("message_id", packetId);
            HowfarDatabaseHelper.getInstance().updateById(
                    "chat_thread_details", values, String.valueOf(rowid));
        } else {
            insertChat(text, packetId, 0, 0, 0);
        }
    }

    private void sendChatNotification(String number, String text) {
        // The number is encoded with PhoneEncoder before it goes into the push request.
        String number64 = PhoneEncoder.encode(number);
        new ApiRequests().sendPushMessage(this, number64, text);
    }

    /**
     * Posts the cursor refresh to the UI thread, so connection and worker threads may call it;
     * nothing is posted once the activity is finishing.
     */
    final void refreshChat() {
        if (!isFinishing()) {
            runOnUiThread(new ChatCursorRefreshRunnable(this));
        }
    }

    /**
     * Updates or creates the conversation summary in chat_threads, then inserts the message into
     * chat_thread_details and returns that row id; message_type comes from the text, 3 for a
     * "File|" prefix and 0 otherwise.
     */
    private long insertChat(String text, String mPacketId, int isSeen,
            int direction, int type) {
        Logger.logInfo("ChatScreen::insertChat");
        String timeStamp = TimeFormatter.currentTimestamp();
        HowfarDatabaseHelper database = HowfarDatabaseHelper
                .getInstance(getApplicationContext());

        int msgType = 0;
        if (text.startsWith("File|")) {
            msgType = 3;
        }

        ContentValues chatThreadValues = new ContentValues();
        if (msgType == 3) {
            // E.g. "File|video/mp4|123|abc" gives parts[1] "video/mp4", so the summary reads
            // rec_video for direction 1 and sent_you_video otherwise; types other than image or
            // video leave it empty.
            String[] parts = text.split("\\|");
            String lastMessage = "";
            if (parts.length > 1) {
                String fileType = parts[1];
                if (fileType.toLowerCase().startsWith("image")) {
                    lastMessage = direction == 1 ? HowfarApplication.appContext
                            .getString(R.string.rec_photo) : HowfarApplication.appContext
                            .getString(R.string.sent_you_photo);
                }
                if (fileType.toLowerCase().startsWith("video")) {
                    lastMessage = direction == 1 ? HowfarApplication.appContext
                            .getString(R.string.rec_video) : HowfarApplication.appContext
                            .getString(R.string.sent_you_video);
                }
            }
            chatThreadValues.put("last_message", lastMessage);
        } else {
            chatThreadValues.put("last_message", text);
        }
        // Every write marks the thread seen with type "0" and moves its updated time to now.
        chatThreadValues.put("updated_time", timeStamp);
        chatThreadValues.put("thread_seen", "1");
        chatThreadValues.put("thread_type", "0");

        Logger.logInfo("ChatScreen:: thread: " + thread.toString());
        // A "-1" thread gets a new chat_threads row with the number stripped of "+" ("+123"
        // becomes "123"), and the generated id is kept so later messages update that row.
        if (thread.threadId.equals("-1")) {
            // generate thread id, and update thread
            chatThreadValues.put("user_numbers",
                    thread.userNumber.startsWith("+") ? thread.userNumber
                            .substring(1) : thread.userNumber);
            chatThreadValues.put("user_names", thread.userName);
            chatThreadValues.put("user_images", thread.userImage);
            long threadId = database.insertRow("chat_threads",
                    chatThreadValues);
            thread.threadId = String.valueOf(threadId);
        } else {
            database.updateById("chat_threads", chatThreadValues,
                    thread.threadId);
        }

        // insert in chat
        ContentValues chatValues = new ContentValues();
        // Uses the thread id as it stands after the block above, so a new message links to a newly
        // created thread.
        chatValues.put("thread_id", thread.threadId);
        chatValues.put("user_id", thread.userNumber);
        chatValues.put("user_name", thread.userName);
        chatValues.put("user_message", text);
        chatValues.put("message_id", mPacketId);
        chatValues.put("message_time", timeStamp);
        chatValues.put("message_direction", direction);
        chatValues.put("message_seen", isSeen);
        chatValues.put("message_type", msgType);
        // The returned id lets sendFileMessage give the upload listener the row to rewrite later.
        return database.insertRow("chat_thread_details", chatValues);
    }

    /**
     * Every message type takes the same branch: stored as incoming (direction 1) and unseen, list
     * refreshed, and true returned.
     */
    private boolean handleIncomingMessage(Message message) {
        Logger.logInfo("ChatScreen::handleIncomingMessage");
        switch (message.getType()) {
            case chat:
            default:
                insertChat(message.getBody(), message.getPacketID(), 0, 1, 0);
                refreshChat();
                return true;
        }
    }

    /**
     * Result of a connection attempt; only the status indicator is refreshed.
     */
    @Override
    public void onFinish(boolean success, Exception e) {
        Logger.logDebug("xmpp connection=" + success);
        updateConnectionStatus();
    }

    /**
     * Posting to the progress bar's queue runs ProgressVisibilityRunnable on the UI thread even
     * when called from connection callbacks.
     */
    private void updateConnectionStatus() {
        if (!isFinishing()) {
            ProgressBar pb = (ProgressBar) findViewById(R.id.id_chat_pb_xmpp_status);
            pb.post(new ProgressVisibilityRunnable(this, pb));
        }
    }

    /**
     * The sender id is cut at "@" and loses a leading "+", so "+123@host" becomes "123" for the
     * comparison; only the open contact's messages are handled and return true, others return
     * false.
     */
    @Override
    public boolean onMessage(Message message) {
        boolean shouldAbort = false;
        String sender = message.getFrom();
        sender = sender.substring(0, sender.indexOf("@"));
        if (sender.startsWith("+")) {
            sender = sender.substring(1);
        }
        if (sender.equals(contactNumber)) {
            shouldAbort = handleIncomingMessage(message);
        } else {
            shouldAbort = false;
        }
        return shouldAbort;
    }

    /**
     * Deletes from the chat input as the emoji panel's backspace.
     */
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(chatInput);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        // Inserts the tapped emoji into the chat input.
        EmojiconsFragment.input(chatInput, emojicon);
    }

    @Override
    public void onNewMessage() {
        // Called when the connection reports a new message; only refreshes the list.
        refreshChat();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results other than RESULT_OK are ignored; 291 and 294 go to the image chooser, 292 and
        // 295 to the video chooser, and their exceptions are only printed.
        if (resultCode == RESULT_OK) {
            if (requestCode == 291 || requestCode == 294) {
                try {
                    imageHandler.submit(requestCode, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 295 || requestCode == 292) {
                try {
                    videoHandler.submit(requestCode, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Any other OK result only checks the connection and reconnects when it is down.
                if (!xmppConnection.isConnected()) {
                    ToastUtil
                            .showToast(
                                    this,
                                    "Not connected to server, please wait. look for the progress bar at top");
                    xmppConnection.reconnect();
                    updateConnectionStatus();
                }

            }
        }
    }

    /**
     * Temporarily moves the shared cursor to the tapped row and restores its old position at the
     * end, so the adapter's position is not disturbed.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Logger.logInfo("ChatScreen::onItemClick");
        if (messageCursor == null || messageCursor.isClosed())
            return;
        int pos = messageCursor.getPosition();
        messageCursor.moveToPosition(position);
        if (messageCursor.getInt(messageCursor
                .getColumnIndex("message_type")) == 3) {
            // File rows are split on "|" with parts[1] as the type and parts[2] as the path; a
            // file of the same last name in the media directory replaces the path with its local
            // absolute path.
            String[] parts = messageCursor
                    .getString(messageCursor.getColumnIndex("user_message"))
                    .split("\\|");
            String path = parts[2];
            String fileType = parts[1];
            Logger.logInfo("showing large image: " + path);
            String[] splits = path.split("\\/");
            String imageName = splits[splits.length - 1];
            File imageFile = new File(StorageUtil.getMediaDir(), imageName);
            if (imageFile.exists()) {
                path = imageFile.getAbsolutePath();
            }
            Bundle bundle = new Bundle();
            if (fileType.toLowerCase().startsWith("image")) {
                bundle.putString("path", path.startsWith("http") ? path : "file://" + path);
                bundle.putString("type", "image");
            } else if (fileType.toLowerCase().startsWith("video")) {
                bundle.putString("path", path);
                bundle.putString("type", "video");
            }

            Intent intent = new Intent(getApplicationContext(),
                    ViewMedia.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        messageCursor.moveToPosition(pos);
    }

    /**
     * Opens the profile of the number loaded from the database in onCreate.
     */
    public void onClickUserPicture(View view) {
        Bundle args = new Bundle();
        args.putString("user-number", userProfile.number);
        startActivity(new Intent(getApplicationContext(), ProfileScreen.class)
                .putExtras(args));
    }

    @Override
    public void onError(String reason) {
    }

    @Override
    public void onImageChosen(ChosenImage image) {
        // Images are labelled "image/jpeg" and videos "video/mp4" whatever their source format.
        sendFileMessage(null, image, "image/jpeg");
    }

    @Override
    public void onVideoChosen(ChosenVideo video) {
        sendFileMessage(video, null, "video/mp4");
    }

    /**
     * Exactly one chooser result is expected: a null video means the image is used for both file
     * and thumbnail paths.
     */
    private void sendFileMessage(ChosenVideo video, ChosenImage image,
            String fileType) {
        String filePath = null;
        if (video == null) {
            filePath = image.getFilePathOriginal();
        } else {
            filePath = video.getVideoFilePath();
        }
        String thumbPath = video == null ? image.getFileThumbnailSmall()
                : video.getThumbnailSmallPath();
        String thumbData = null;

        // The chosen file is copied on a separate thread while the message row is built here.
        new ChatFileCopyThread(this, filePath).start();

        String time = System.currentTimeMillis() + "";
        thumbData = BitmapUtils.getThumbnailBase64(thumbPath);

        // The stored text is "File|" + type + "|" + millis + "|" + thumbnail data; it is inserted
        // at once as an outgoing row with a millis string as placeholder packet id, so it shows
        // before the upload ends.
        String messageToSend = "File" + "|" + fileType + "|" + time + "|"
                + thumbData;
        int msgType = messageToSend.startsWith("File|") ? 3 : 0;
        long rowid = insertChat(messageToSend, "" + System.currentTimeMillis(),
                0, 0, msgType);
        refreshChat();

        Bundle reqArgs = new Bundle();
        reqArgs.putString("api", "sendfile");
        reqArgs.putString("fileToUpload", filePath);
        reqArgs.putString("fileType", fileType);
        Logger.logInfo("===>>>uploading file");
        // The upload listener gets the row id, paths, thumbnail and chooser objects so it can
        // finish the message after the upload.
        ApiRequests.sendFileRequest(getApplicationContext(), reqArgs,
                new FileUploadListener(this, filePath, fileType, thumbData,
                        rowid, video, image), filePath, false);
    }

    /**
     * Deletes only the thumbnails and previews made by the chooser, never the chosen file itself.
     */
    void deleteTempFiles(ChosenVideo video, ChosenImage image) {
        if (video == null) {
            StorageUtil.deleteFile(image.getFileThumbnail());
            StorageUtil.deleteFile(image.getFileThumbnailSmall());
        } else {
            StorageUtil.deleteFile(video.getVideoPreviewImage());
            StorageUtil.deleteFile(video.getThumbnailSmallPath());
            StorageUtil.deleteFile(video.getThumbnailPath());
        }
    }

}
