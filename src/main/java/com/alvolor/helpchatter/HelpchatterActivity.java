/*
 * Runs the chat screen: it shows MessageStore's messages in a RecyclerView anchored to the bottom,
 * sends text, photos and videos through SocketManager, and animates a typing indicator for the
 * agent. Startup is a chain of callbacks. onCreate logs online metadata, and success subscribes
 * the socket listeners. The connect event then fetches app info, which leads to downloading newer
 * messages one by one. When those are in, the spinner is hidden and failed messages are resent one
 * at a time before any pending shake photo goes out. Swipe-to-refresh asks the server for older
 * messages only once all hidden local messages are revealed. Server and timer callbacks reach
 * views through runOnUiThread, and delayed Handlers are tracked so onDestroy can cancel them.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cache.BitmapCache;
import callbacks.Callback;
import imageutils.ColorTinter;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpchatterActivity extends Activity
{

    /**
     * Set in onCreate and cleared in onDestroy. It is the context for toasts and the package
     * manager, and retryMetaData treats null as the screen being gone.
     */
    private static Activity s_currentActivity = null;
    private ProgressBar m_progressBarLoading;
    private TextView m_textViewNoInternet;
    private SwipeRefreshLayout m_swipeRefreshLayout;
    private RecyclerView m_messageList;
    private LinearLayoutManager m_linearLayoutManager;
    private MessageAdapter m_messageAdapter;
    private LinearLayout m_chatBoxLayout;
    private FrameLayout m_photoButtonLayout;
    private FrameLayout m_videoButtonLayout;
    private EditText m_editTextChatBox;
    private ImageButton m_imageButtonSend;
    private TextView m_typingText;
    private Timer m_typingTimer;
    /**
     * Counts 200 ms timer ticks since the last matching typing event, which resets it to zero. At
     * 50 ticks, about 10 seconds with no new event, the indicator is hidden.
     */
    private int m_typingTicks;
    /**
     * Cycles 0, 1, 2 to choose one, two or three dots in the typing animation.
     */
    private int m_typingPhase;
    /**
     * Chat box state from the previous updateChatBoxVisibility call, so that call can act on
     * hidden-to-shown and shown-to-hidden transitions.
     */
    private boolean m_hideChatBox;
    /**
     * Set on the first socket connect and not cleared anywhere here. While it is false, a failed
     * online metadata call is retried after 5 seconds.
     */
    private boolean m_connected;

    /**
     * True from launching a chooser until onActivityResult handles its result, so a second tap
     * does not open another chooser.
     */
    private boolean m_isShowingFileDialog;
    /**
     * True from handing a picked file to sendMessage until the server response runs the send
     * callback. While it is set, both pickers show the one-file toast instead of opening.
     */
    private boolean m_isSendingFile;
    /**
     * Flips on each denied permission result, so successive denials alternate between the two
     * toast messages.
     */
    private boolean m_needShowPermissionMessage;
    /**
     * The picker the user tapped, PICK_IMAGE or PICK_VIDEO. onRequestPermissionsResult reopens it
     * once read permission is granted.
     */
    private int m_pendingPickCode;
    /**
     * Handlers holding delayed work. Each one removes itself when its work runs, and onDestroy
     * cancels whatever remains so no posted retry or scroll runs after destruction.
     */
    private List<Handler> m_listHandlers = new ArrayList<Handler>();

    public static Activity getCurrentActivity()
    {
        return s_currentActivity;
    }

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int PICK_IMAGE = 1;
    private static final int PICK_VIDEO = 2;
    private static final int PERMISSION_REQUEST_CODE = 111;

    private final Emitter.Listener onConnect = args -> onSocketConnect(args);

    private final Emitter.Listener onMessage = args -> onSocketMessage(args);

    /**
     * Shows the typing indicator only for events that carry an accountName and whose bundleId and
     * deviceId match this app and this device. Events for another app or device, or missing a
     * field, are ignored.
     */
    private final Emitter.Listener onTyping = new Emitter.Listener()
    {
        @Override
        public void call(final Object... args)
        {
            try
            {
                JSONObject data = (JSONObject)args[0];
                boolean bHasAccountName = data.has("accountName");
                String bundleId = Helpchatter.getInstance().getBundleId();
                boolean bHasBundleId = data.has("bundleId") && data.getString("bundleId").equals(bundleId);
                String deviceId = Helpchatter.getUDID();
                boolean bHasDeviceId = data.has("deviceId") && data.getString("deviceId").equals(deviceId);

                if (bHasAccountName && bHasBundleId && bHasDeviceId)
                {
                    // The first matching event starts the animation timer. Later events while it
                    // runs only reset the tick count, so one timer stays alive and the 10-second
                    // window restarts.
                    if (m_typingTimer == null)
                    {
                        String typingMessage = getResources().getString(R.string.hc_message_list_typing_text);
                        // The agent's name and the company name are joined with " | ", wrapped in
                        // bold tags and placed into the localized typing string through its format
                        // placeholder.
                        String accountName = data.getString("accountName") + " | " + Helpchatter.getInstance().getCompanyName();
                        String accountNameFormatted = "<b>" + accountName + "</b>";
                        String message = String.format(typingMessage, accountNameFormatted);

                        showTypingText(message);

                        m_typingTimer = new Timer();
                        m_typingPhase = 0;

                        // Fires every 200 ms, after a first delay of 200 ms, on the Timer's own
                        // thread. showTypingText moves each view update onto the UI thread.
                        m_typingTimer.schedule(new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                String m = message;

                                // Each phase appends three symbols in total, dots padded with
                                // non-breaking spaces. Phase 0 gives one dot and two spaces, phase
                                // 1 two dots and one space, phase 2 three dots.
                                if (m_typingPhase == 0)
                                    m += ".&nbsp;&nbsp;";
                                else if (m_typingPhase == 1)
                                    m += "..&nbsp;";

                                if (m_typingPhase == 2)
                                    m += "...";

                                showTypingText(m);

                                m_typingTicks++;
                                // Phase 2 wraps back to 0, so the dots loop once every 600 ms.
                                m_typingPhase = (m_typingPhase + 1) % 3;

                                // Reaching 50 means no matching typing event arrived for about 10
                                // seconds.
                                if (m_typingTicks >= 50)
                                {
                                    stopTyping();
                                }
                            }
                        }, 200, 200);
                    }
                    else
                    {
                        m_typingTicks = 0;
                    }
                }
            }
            catch (JSONException e)
            {
                // A malformed event is logged and dropped; an indicator already running is left
                // untouched.
                Helpchatter.getInstance().logError("HelpchatterActivity.onTyping error=" + e);
            }
        }
    };

    private final Emitter.Listener onDisconnect = args -> onSocketDisconnect(args);

    private final Emitter.Listener onReconnect = args -> onSocketReconnect(args);

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        final ContentResolver cr = getContentResolver();

        switch (requestCode)
        {
            case PICK_IMAGE:
            {
                // Any result for this picker, including a cancel, clears the dialog flag so the
                // button can open a chooser again.
                m_isShowingFileDialog = false;

                if (resultCode == RESULT_OK)
                {
                    Uri uri = data.getData();

                    // A successful result without a content Uri returns here, before the reset at
                    // the end, so m_isSendingFile keeps its value.
                    if (uri == null)
                    {
                        return;
                    }

                    final Attachment photo = Attachment.newPhoto();

                    // If either the read from the content resolver or the limit check fails, the
                    // pick is dropped without sending anything.
                    if (!photo.readFrom(uri, cr) || !photo.isWithinLimit(this))
                    {
                        return;
                    }

                    // onPhotoPicked runs on the UI thread when the file is not empty.
                    ColorTinter.getInstance().runIfNotEmpty(this, photo.fileSize,
                            () -> onPhotoPicked(photo, uri, cr), null);
                }
                break;
            }

            case PICK_VIDEO:
            {
                // Same flow as the photo branch, using a video attachment and onVideoPicked.
                m_isShowingFileDialog = false;

                if (resultCode == RESULT_OK)
                {
                    Uri video = data.getData();

                    if (video == null)
                    {
                        return;
                    }

                    final Attachment videoAttachment = Attachment.newVideo();

                    if (!videoAttachment.readFrom(video, cr) || !videoAttachment.isWithinLimit(this))
                    {
                        return;
                    }

                    // As with photos, onVideoPicked is handed to runIfNotEmpty along with the file
                    // size.
                    ColorTinter.getInstance().runIfNotEmpty(this, videoAttachment.fileSize,
                            () -> onVideoPicked(videoAttachment, video, cr), null);
                }

                break;
            }

            default:
                // Unknown request codes return before the reset below, so they never touch
                // m_isSendingFile.
                return;
        }

        // Reached only for the two picker codes. A cancelled or failed pick clears
        // m_isSendingFile.
        if (resultCode != RESULT_OK)
        {
            m_isSendingFile = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        s_currentActivity = this;
        Intent intent = getIntent();

        // A launch carrying the hcClick bundle is handled even when the SDK is not initialised.
        // Any other launch without initialisation closes the screen before a layout is set.
        if (intent.hasExtra("hcClick"))
        {
            Bundle bundle = intent.getBundleExtra("hcClick");
            Helpchatter.getInstance().handleClickIntent(this, bundle);
            ServerApiHelper.getInstance().openPush();
        }
        else if (!Helpchatter.getInstance().isInit())
        {
            finish();
            return;
        }
        setContentView(R.layout.activity_message_list);
        if (getActionBar() != null)
            getActionBar().hide();
        m_progressBarLoading = findViewById(R.id.progressBar_loading);
        m_progressBarLoading.setVisibility(View.VISIBLE);

        m_textViewNoInternet = findViewById(R.id.textView_no_internet);

        BitmapCache.getInstance().trim();

        m_swipeRefreshLayout = findViewById(R.id.swipe_container);
        m_messageList = findViewById(R.id.recycler_view_message_list);
        // The adapter is built over MessageStore's messages list, so the notifyDataSetChanged
        // calls elsewhere redraw whatever the store has changed.
        m_messageAdapter = new MessageAdapter(this, this, MessageStore.getInstance().messages);
        m_messageList.setAdapter(m_messageAdapter);
        m_linearLayoutManager = new LinearLayoutManager(this);
        // Stacking from the end anchors a short list to the bottom of the view, as a chat
        // transcript shows it.
        m_linearLayoutManager.setStackFromEnd(true);
        m_messageList.setLayoutManager(m_linearLayoutManager);
        m_chatBoxLayout = findViewById(R.id.layout_chatbox);
        m_photoButtonLayout = findViewById(R.id.layout_chatbox_photo);
        m_videoButtonLayout = findViewById(R.id.layout_chatbox_video);
        m_editTextChatBox = findViewById(R.id.edittext_chatbox);
        m_imageButtonSend = findViewById(R.id.button_chatbox_send);
        m_typingText = findViewById(R.id.textView_typing);

        setupMessageList();
        setupInputField();
        setupSendButton();
        setupPhotoButton();
        setupVideoButton();
        setupBackButton();

        // setupRefresh reads the store's hidden message count right after this init call.
        MessageStore.getInstance().init();
        setupRefresh();

        // Starts the connection chain. The socket listeners are not subscribed until this metadata
        // call reports success.
        logMetaDataOnline();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Tears down the connection, the bitmap cache and any running typing timer along with the
        // screen.
        SocketManager.getInstance().disconnect();
        BitmapCache.getInstance().clear();

        if (m_typingTimer != null)
        {
            m_typingTimer.cancel();
            m_typingTimer = null;
        }

        if (m_progressBarLoading != null)
        {
            m_progressBarLoading.setVisibility(View.GONE);
            m_textViewNoInternet.setVisibility(View.GONE);
        }
        // Cancels pending metadata retries and delayed scrolls so none of them runs against a
        // destroyed screen.
        for(Handler handler: m_listHandlers)
        {
            if(handler != null)
            {
                handler.removeCallbacksAndMessages(null);
            }
        }
        m_listHandlers.clear();
        s_currentActivity = null;
        m_isShowingFileDialog = false;
        m_isSendingFile = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Clears the store's state and marks the socket as paused. onResume lifts the pause and
        // rechecks the chat box visibility.
        MessageStore.getInstance().clearState();
        SocketManager.getInstance().setPaused(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        updateChatBoxVisibility();
        SocketManager.getInstance().setPaused(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant result re-runs the picker the user originally tapped, as recorded in
        // m_pendingPickCode.
        if (requestCode == PERMISSION_REQUEST_CODE)
        {
            // An empty result array counts as a denial, the same as a denied first entry.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission Granted
                if (m_pendingPickCode == PICK_IMAGE)
                {
                    this.pickImage();
                }
                else if (m_pendingPickCode == PICK_VIDEO)
                {
                    this.pickVideo();
                }
            }
            else
            {
                // The first denial shows the notification message and the second the settings
                // hint, and further denials keep alternating.
                if (!m_needShowPermissionMessage)
                {
                    Toast.makeText(s_currentActivity, R.string.hc_permission_notification_message, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(s_currentActivity, R.string.hc_permission_hint_permission_setting, Toast.LENGTH_SHORT).show();
                }
                m_needShowPermissionMessage = !m_needShowPermissionMessage;
            }
        }
    }

    /**
     * Used after a received message is stored. It rechecks the chat box, redraws the whole list
     * and jumps to the last index, the message count minus one.
     */
    private void refreshChatBox()
    {
        MessageStore store = MessageStore.getInstance();

        updateChatBoxVisibility();
        m_messageAdapter.notifyDataSetChanged();
        m_messageList.scrollToPosition(store.getMessageCount() - 1);
    }

    /**
     * Entry point for message updates that may come from other threads; the work is posted to the
     * UI thread.
     */
    public void onMessageChanged(final Message message)
    {
        runOnUiThread(() -> onMessageUpdated(message));
    }

    private void onMessageUpdated(Message message)
    {
        updateChatBoxVisibility();
        m_messageAdapter.notifyDataSetChanged();

        // Scrolls only when the changed message is the newest, and does it 100 ms later through a
        // tracked Handler.
        if (MessageStore.getInstance().isLastMessage(message))
        {
            scheduleScrollToLast();
        }
    }

    /**
     * Subscribe to Socket events
     */
    protected void subscribeSocket()
    {
        // onConnect is registered alone and the other four listeners in one call. The connect
        // handler is what starts the message download chain.
        SocketManager.getInstance().on(onConnect);
        SocketManager.getInstance().on(onMessage, onTyping, onDisconnect, onReconnect);
    }

    private void scrollToLastMessage()
    {
        MessageStore store = MessageStore.getInstance();
        m_messageList.scrollToPosition(store.getMessageCount() - 1);
    }

    private void scrollToTop()
    {
        m_messageList.scrollToPosition(0);
    }

    /**
     * Creates the message stamped with the current time and hands it to SocketManager with two
     * callbacks. The first applies the upload URL and success flag to the row, and the second
     * applies the server response. The list is redrawn at once so the pending message shows before
     * any response arrives.
     */
    private void sendMessage(String message, Attachment attachment, final Callback callback)
    {
        MessageStore store = MessageStore.getInstance();
        final Message msg =
                store.createMessage(System.currentTimeMillis(), message, attachment);

        SocketManager.getInstance().send(msg,
                (url, success) -> applyUploadResult(msg, url, success),
                data -> onSendResponse(msg, callback, attachment, data));

        runOnUiThread(() -> {
            m_messageAdapter.notifyDataSetChanged();
            scrollToLastMessage();
        });
    }

    private void applyUploadResult(Message message, String url, boolean success)
    {
        message.setUrl(url);
        m_messageAdapter.updateMessage(message, success);
    }

    /**
     * The store is updated first, then the caller's callback runs (for files it clears
     * m_isSendingFile), and only after both is the attachment released.
     */
    private void onSendResponse(Message message, Callback callback, Attachment attachment,
                                Object[] data)
    {
        applySendResponse(message, (JSONObject)data[0]);

        if (callback != null)
        {
            callback.run();
        }

        if (attachment != null)
        {
            attachment.release();
        }
    }

    private void applySendResponse(Message message, JSONObject response)
    {
        MessageStore store = MessageStore.getInstance();

        try
        {
            long timestamp = response.getLong("timestamp");
            // The video field is optional in the response; when it is absent, an empty string is
            // passed to markSent.
            String videoKey = response.has("video") ? response.getString("video") : "";

            store.markSent(message, timestamp, videoKey);
        }
        catch (JSONException e)
        {
            Helpchatter.getInstance().logError("HelpchatterActivity.onEndSendMessage: error=" + e);
        }

        runOnUiThread(() -> {
            m_messageAdapter.notifyDataSetChanged();
            m_messageList.scrollToPosition(store.getMessageCount() - 1);
        });
    }

    /**
     * Resends stored failed messages one at a time. Each good response calls this method again for
     * the next one, and when none remain the list is redrawn and any pending shake photo is sent.
     */
    private void resendFailedMessage()
    {
        final Message msg = MessageStore.getInstance().getFailedMessage();

        if (msg != null)
        {
            Helpchatter.getInstance().debugLog("resendFailedMessage");

            SocketManager.getInstance().send(msg,
                    (url, success) -> applyResendUploadResult(msg, url, success),
                    data -> onResendResult(msg, data));
        }
        else
        {
            runOnUiThread(() -> {
                m_messageAdapter.notifyDataSetChanged();
                m_messageList.scrollToPosition(MessageStore.getInstance().getMessageCount() - 1);
            });

            sendShakePhoto();
        }
    }

    /**
     * The pending photo is cleared before it is sent, so a later pass through resendFailedMessage
     * does not send it again. Either way, checkScrollAfterSend runs once the work is done.
     */
    private void sendShakePhoto()
    {
        if (ShakePopup.pendingPhoto != null)
        {
            Helpchatter.getInstance().debugLog("sendShakePopupMessage");
            Attachment photo = Attachment.fromShakePhoto(ShakePopup.pendingPhoto);
            ShakePopup.clear();

            sendMessage("(photo)", photo, () -> checkScrollAfterSend());
        }
        else
        {
            checkScrollAfterSend();
        }
    }

    private void applyResendUploadResult(Message message, String url, boolean success)
    {
        message.setUrl(url);
        m_messageAdapter.updateMessage(message, success);
    }

    private void onResendResult(Message message, Object[] data)
    {
        if (applyResendResult(message, (JSONObject)data[0]))
        {
            resendFailedMessage();
        }
    }

    /**
     * A response without a timestamp returns false, which ends the resend chain and leaves the
     * remaining failed messages in the store.
     */
    private boolean applyResendResult(Message message, JSONObject response)
    {
        MessageStore store = MessageStore.getInstance();

        try
        {
            long timestamp = response.getLong("timestamp");

            store.markResent(message, timestamp);

            return true;
        }
        catch (JSONException e)
        {
            Helpchatter.getInstance().logError("HelpchatterActivity.onResendMessage: error=" + e);
        }

        return false;
    }

    private void setupBackButton()
    {
        FrameLayout layoutButton = findViewById(R.id.layout_chat_back);
        ImageButton imageButton = findViewById(R.id.button_chat_back);

        layoutButton.setOnClickListener(v -> onBackClicked(v));
        // The first colour is the normal state and the second the pressed state.
        ColorTinter.getInstance().tint(layoutButton, imageButton, R.color.colorWhiteBodyText,
                R.color.colorYellow);
    }

    /**
     * The store's state is cleared before the activity is closed, the same as in onPause.
     */
    private void onBackClicked(View view)
    {
        MessageStore.getInstance().clearState();
        onBackPressed();
    }

    private void setupSendButton()
    {
        FrameLayout btnSend = findViewById(R.id.layout_chatbox_send);
        btnSend.setOnClickListener(v -> onSendClicked(v));
        btnSend.setOnTouchListener((v, event) -> onSendTouch(v, event));
    }

    private void setupVideoButton()
    {
        // The video button is hidden when the account cannot send video, and its listeners are
        // attached only when it is shown.
        boolean enableSendingVideo = Helpchatter.getInstance().canSendingVideo();
        m_videoButtonLayout.setVisibility(enableSendingVideo ? View.VISIBLE : View.GONE);

        if (enableSendingVideo)
        {
            ImageButton imageButton = findViewById(R.id.button_chatbox_video);
            imageButton.setOnClickListener(v -> requestVideoPermission(this, v));
            imageButton.setOnTouchListener((v, event) -> onVideoTouch(imageButton, v, event));
        }
    }

    /**
     * On Lollipop and newer it shows the pressed drawable on touch down and restores the normal
     * one on release. It returns false in every case, so the click listener still runs.
     */
    private static boolean onVideoTouch(ImageButton imageButton, View v, MotionEvent event)
    {
        int resId;

        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                resId = R.drawable.btn_video;
            }
            else
            {
                return false;
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                resId = R.drawable.btn_video_press;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }

        imageButton.setImageResource(resId);
        return false;
    }

    private void setupPhotoButton()
    {
        boolean enableSendingImage = Helpchatter.getInstance().canSendingImage();
        m_photoButtonLayout.setVisibility(enableSendingImage ? View.VISIBLE : View.GONE);

        if (enableSendingImage)
        {
            ImageButton imageButton = findViewById(R.id.button_chatbox_photo);
            imageButton.setOnClickListener(v -> requestPhotoPermission(this, v));
            ColorTinter.getInstance().tint(imageButton, R.color.colorCameraIcon,
                    R.color.colorSendButtonHighlight);
        }
    }

    private void setupInputField()
    {
        m_editTextChatBox.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable text)
            {
                try
                {
                    // Trimming works on a copy, so the loop's one-character deletions do not fire
                    // this watcher each time; the original is cut only once, at the end.
                    Editable copy = Editable.Factory.getInstance().newEditable(text);

                    // sqlEscapeString wraps the text in single quotes and doubles each quote
                    // inside it. Plain text of 363 characters therefore measures 365 and is kept,
                    // 364 characters measure 366 and lose one, and each apostrophe counts twice.
                    int length = DatabaseUtils.sqlEscapeString(copy.toString()).length();
                    int end = copy.length();

                    // Cut the text until its SQL-escaped form fits into 365 characters
                    while (length > 365)
                    {
                        copy = copy.delete(end - 1, end);
                        end = copy.length();
                        length = DatabaseUtils.sqlEscapeString(copy.toString()).length();
                    }
                    // When this removes characters, the watcher runs again, and that pass finds
                    // the text already within the limit.
                    text.delete(end, text.length());

                    // The send icon is highlighted only when the text has at least one
                    // non-whitespace character.
                    if (text.length() > 0 && !text.toString().trim().isEmpty())
                    {
                        ColorTinter.getInstance().tint(m_imageButtonSend,
                                R.color.colorSendButtonHighlight);
                    }
                    else
                    {
                        ColorTinter.getInstance().tint(m_imageButtonSend, R.color.colorSendButton);
                    }
                }
                catch (Exception e)
                {
                    Helpchatter.getInstance().logError(
                            "HelpchatterActivity.afterTextChanged: error=" + e);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            // Every edit emits a typing event, including the cut made by the trimming above.
            public void onTextChanged(final CharSequence s, int start, int before, int count)
            {
                // Send typing
                SocketManager.getInstance().emitTyping();
            }
        });

        m_editTextChatBox.setOnFocusChangeListener((v, hasFocus) -> onInputFocusChanged(v, hasFocus));
    }

    private void setupMessageList()
    {
        // Touching the list hides the keyboard and takes focus away from the input.
        ColorTinter.getInstance().attachTouchHandler(m_messageList, () -> dismissKeyboard());

        m_messageList.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                // If the scroll state is idle, and the message list cannot be scrolled up anymore,
                // show more hidden messages
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    if (!recyclerView.canScrollVertically(-1))
                    {
                        showHiddenMessages();
                    }
                }
            }
        });
    }

    /**
     * Reveals at most 10 hidden messages per call; with 25 hidden, three scrolls to the top reveal
     * 10, 10 and then 5. The first visible position is read before the reveal changes the list.
     */
    private void showHiddenMessages()
    {
        MessageStore store = MessageStore.getInstance();
        int hiddenCount = store.getHiddenMessageCount();

        if (hiddenCount == 0)
        {
            return;
        }

        int firstVisibleItemIndex = m_linearLayoutManager.findFirstVisibleItemPosition();
        int count = Math.min(hiddenCount, 10);

        store.revealHidden(count, () -> showMessagesOnUi(store, firstVisibleItemIndex,
                count));
    }

    private void showMessagesOnUi(MessageStore store, final int itemIndex, final int count)
    {
        runOnUiThread(() -> onMessagesShown(store, itemIndex, count));
    }

    private void onMessagesShown(MessageStore store, int itemIndex, int count)
    {
        m_messageAdapter.notifyDataSetChanged();

        // Once every hidden message is shown, swipe refresh is enabled so the server can be asked
        // for older ones.
        if (store.getHiddenMessageCount() == 0)
        {
            m_swipeRefreshLayout.setEnabled(true);
        }

        // Jumping to position count + 1 keeps the reader near the messages seen before the reveal;
        // with 10 revealed, index 11 moves to the top. The jump is skipped when nothing was
        // visible or that index does not exist.
        if (itemIndex != -1 && count + 1 < m_linearLayoutManager.getItemCount())
        {
            m_linearLayoutManager.scrollToPositionWithOffset(count + 1, 0);
        }
    }

    private void setupRefresh()
    {
        m_swipeRefreshLayout.setOnRefreshListener(() -> refreshMessages());
        // Swipe refresh starts disabled while local hidden messages remain, since reaching the top
        // reveals those first.
        m_swipeRefreshLayout.setEnabled(MessageStore.getInstance().getHiddenMessageCount() == 0);
    }

    private void refreshMessages()
    {
        MessageStore store = MessageStore.getInstance();

        // With no message to anchor on, or hidden messages still pending, the spinner stops
        // without any request.
        if (store.getMessageCount() == 0 || store.getHiddenMessageCount() > 0)
        {
            stopRefreshing();
            return;
        }

        // The timestamp of the first list entry is the anchor sent to the server for older
        // messages.
        long timestamp = store.messages.get(0).getTimestamp();

        ServerApiHelper.getInstance().getOldMessages(timestamp,
                (isSuccess, data) -> onOldMessagesDownloaded(isSuccess, data));
    }

    private void onOldMessagesDownloaded(boolean isSuccess, String data)
    {
        try
        {
            Helpchatter.getInstance().debugLog(
                    "downloadOldMessages: isSuccess=" + isSuccess + ",data=" + data);
            if (!isSuccess || data == null || data.isEmpty())
            {
                runOnUiThread(() -> stopRefreshing());
                return;
            }

            final JSONArray messages = new JSONArray(data);

            // The walk starts at the last array index and counts down to 0.
            insertMessagesBackwards(messages, messages.length() - 1,
                    () -> onOldMessagesInserted());
        }
        catch (JSONException e)
        {
            Helpchatter.getInstance().logError(
                    "HelpchatterActivity.downloadOldMessages: error=" + e);

            runOnUiThread(() -> onOldMessagesFailed());
        }
    }

    /**
     * Inserts one message per call and moves to the next index only from insertMessage's
     * completion callback, so inserts run strictly in order. An index below 0 runs the final
     * callback; an empty array starts at -1 and does so at once. A parse error also runs it and
     * skips the rest.
     */
    private void insertMessagesBackwards(final JSONArray messages, int count, Callback callback)
    {
        try
        {
            if (count < 0)
            {
                callback.run();
                return;
            }

            JSONObject json = messages.getJSONObject(count);

            MessageStore.getInstance().insertMessage(json,
                    () -> onInsertedMessage(messages, count, callback));
        }
        catch (JSONException e)
        {
            Helpchatter.getInstance().logError("HelpchatterActivity.onInsertMessage: error=" + e);
            callback.run();
        }
    }

    private void onInsertedMessage(JSONArray messages, int current, Callback callback)
    {
        insertMessagesBackwards(messages, current - 1, callback);
    }

    private void onOldMessagesInserted()
    {
        runOnUiThread(() -> onOldMessagesShown());
    }

    /**
     * Redraws, jumps to index 0 where the older messages were added, and stops the refresh
     * spinner.
     */
    private void onOldMessagesShown()
    {
        m_messageAdapter.notifyDataSetChanged();
        scrollToTop();
        stopRefreshing();
    }

    private void onOldMessagesFailed()
    {
        stopRefreshing();
    }

    private void stopRefreshing()
    {
        m_swipeRefreshLayout.setRefreshing(false);
    }

    private void logMetaDataOnline()
    {
        ServerApiHelper.getInstance().logMetaData(true,
                (isSuccess, data) -> onMetaDataResult(isSuccess, data));
    }

    /**
     * Success subscribes the socket. A failure before any connect schedules a retry 5 seconds
     * later through a tracked Handler.
     */
    private void onMetaDataResult(boolean isSuccess, String data)
    {
        if (isSuccess)
        {
            subscribeSocket();
        }
        else if (!m_connected)
        {
            Handler handler = new Handler();
            handler.postDelayed(() -> retryMetaDataOnUi(handler), 5000);
            m_listHandlers.add(handler);
        }
    }

    private void retryMetaDataOnUi(Handler handler)
    {
        runOnUiThread(() -> retryMetaData(handler));
    }

    /**
     * Retries only while this screen exists and the API helper reports no connection. Each retry
     * also swaps the spinner for the no-internet text.
     */
    private void retryMetaData(Handler handler)
    {
        m_listHandlers.remove(handler);
        if (s_currentActivity != null && !ServerApiHelper.getInstance().isConnected())
        {
            if (m_progressBarLoading != null)
            {
                m_progressBarLoading.setVisibility(View.GONE);
                m_textViewNoInternet.setVisibility(View.VISIBLE);
                logMetaDataOnline();
            }
        }
    }

    private void logMetaDataOffline()
    {
        ServerApiHelper.getInstance().logMetaData(false,
                (isSuccess, data) -> onOfflineMetaData(isSuccess, data));
    }

    private void onOfflineMetaData(boolean isSuccess, String data)
    {
        // Only a failed report while the API helper is disconnected shows the no-internet text;
        // otherwise the spinner from onSocketDisconnect stays.
        if (!isSuccess && !ServerApiHelper.getInstance().isConnected())
        {
            // may be off line
            runOnUiThread(() -> showNoInternet());
        }
    }

    private void showNoInternet()
    {
        m_progressBarLoading.setVisibility(View.GONE);
        m_textViewNoInternet.setVisibility(View.VISIBLE);
    }

    /**
     * Download all messages after the last known timestamp from server
     */
    private void downloadNewMessages()
    {
        MessageStore store = MessageStore.getInstance();
        long timestamp = store.getLastTimestamp();

        // Asks from one past the last known timestamp so the newest stored message is not
        // downloaded again; with a last timestamp of 1000, the request starts at 1001.
        ServerApiHelper.getInstance().getNewMessages(timestamp + 1,
                (boolean isSuccess, String data) -> onNewMessagesDownloaded(store,
                        isSuccess, data));
    }

    private void onNewMessagesDownloaded(MessageStore store, boolean isSuccess,
                                         String data)
    {
        try
        {
            Helpchatter.getInstance().debugLog(
                    "downloadNewMessages: isSuccess=" + isSuccess + ",data=" + data);

            // A failed or null reply returns here, and a body that is not a JSON array is logged
            // below. In both cases the spinner stays and no resend runs.
            if (!isSuccess)
            {
                return;
            }

            if (data == null)
            {
                return;
            }

            JSONArray messages = new JSONArray(data);

            downloadMessagesFrom(messages, 0, () -> onMessagesReady(store));
        }
        catch (JSONException e)
        {
            Helpchatter.getInstance().logError(
                    "HelpchatterActivity.downloadNewMessages: error=" + e);
        }
    }

    /**
     * Appends one message per call in array order, moving on only from appendMessage's completion
     * callback. Past the end of the array, or on a parse error, it runs the final callback.
     */
    private void downloadMessagesFrom(final JSONArray array, int start, Callback callback)
    {
        try
        {
            if (start < array.length())
            {
                JSONObject json = array.getJSONObject(start);

                MessageStore.getInstance().appendMessage(json,
                        () -> onDownloadedMessage(array, start, callback));
            }
            else
            {
                callback.run();
            }
        }
        catch (JSONException e)
        {
            Helpchatter.getInstance().logError("HelpchatterActivity.onDownloadMessage: error=" + e);
            callback.run();
        }
    }

    private void onDownloadedMessage(JSONArray array, int current, Callback callback)
    {
        downloadMessagesFrom(array, current + 1, callback);
    }

    private void onMessagesReady(MessageStore store)
    {
        // If the download left the store with no visible and no hidden messages, the copy saved on
        // disk is loaded instead.
        if (store.getMessageCount() == 0 && store.getHiddenMessageCount() == 0)
        {
            store.loadFromDisk(this);
        }

        runOnUiThread(() -> onMessagesLoaded());
    }

    /**
     * Last link of the startup chain: it redraws, jumps to the newest message, hides the spinner
     * and no-internet text, and starts resending failed messages.
     */
    private void onMessagesLoaded()
    {
        m_messageAdapter.notifyDataSetChanged();
        scrollToLastMessage();

        if (m_progressBarLoading != null)
        {
            m_progressBarLoading.setVisibility(View.GONE);
            m_textViewNoInternet.setVisibility(View.GONE);
        }

        resendFailedMessage();
    }

    /**
     * Applies the store's chat box flag and acts on changes from m_hideChatBox. Going hidden stops
     * a running typing indicator, and going visible redraws the list and scrolls to the newest
     * message.
     */
    private void updateChatBoxVisibility()
    {
        boolean hiding = m_hideChatBox;
        boolean hideChatBox = MessageStore.getInstance().isChatBoxHidden();

        m_chatBoxLayout.setVisibility(hideChatBox ? View.GONE : View.VISIBLE);

        if (!hiding && hideChatBox && m_typingTimer != null)
        {
            stopTyping();
        }

        m_hideChatBox = hideChatBox;

        if (hiding && !hideChatBox)
        {
            runOnUiThread(() -> onChatBoxShown());
        }
    }

    private void onSocketConnect(Object[] args)
    {
        Helpchatter.getInstance().debugLog("socket connect success");
        // Both this screen and SocketManager are marked connected before app info is fetched; that
        // fetch leads on to the message download.
        m_connected = true;
        SocketManager.getInstance().connected = true;
        SocketManager.getInstance().connect();
        // Download new messages
        fetchAppInfo();
    }

    private void fetchAppInfo()
    {
        ServerApiHelper.getInstance().getAppInfo(
                (isSuccess, data) -> onAppInfoLoaded(isSuccess, data));
    }

    private void onAppInfoLoaded(boolean isSuccess, String data)
    {
        Helpchatter.getInstance().debugLog("getAppInfo: isSuccess=" + isSuccess + ",data=" + data);
        // A failed or empty reply ends the chain here, so new messages are not downloaded on this
        // connect.
        if (!isSuccess || data == null || data.isEmpty())
        {
            return;
        }

        Helpchatter.getInstance().updateAppInfo(data);
        downloadNewMessages();
    }

    private void onSocketMessage(Object[] args)
    {
        JSONObject message = (JSONObject)args[0];

        Helpchatter.getInstance().debugLog("socket onMessage: " + args[0]);

        // The message is handed to the store and the typing indicator is stopped, since the
        // agent's message has arrived.
        onMessageReceived(message);
        stopTyping();
    }

    private void onMessageReceived(JSONObject message)
    {
        MessageStore.getInstance().receiveMessage(message, () -> onMessageStored());
    }

    private void onMessageStored()
    {
        runOnUiThread(() -> refreshChatBox());
    }

    private void onChatBoxShown()
    {
        m_messageAdapter.notifyDataSetChanged();
        scrollToLastMessage();
    }

    /**
     * Marks the socket disconnected, shows the spinner and reports offline metadata.
     */
    private void onSocketDisconnect(Object[] args)
    {
        Helpchatter.getInstance().debugLog("socket onDisconnect: " + args[0]);
        SocketManager.getInstance().connected = false;

        runOnUiThread(() -> showLoading());
        logMetaDataOffline();
    }

    private void showLoading()
    {
        if (m_progressBarLoading != null)
        {
            m_progressBarLoading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only restores SocketManager's connected flag; m_connected and the download chain are not
     * touched.
     */
    private static void onSocketReconnect(Object[] args)
    {
        Helpchatter.getInstance().debugLog("socket onReconnect: " + args[0]);
        SocketManager.getInstance().connected = true;
    }

    /**
     * The Handler is tracked so onDestroy can cancel the scroll, and it removes itself when the
     * scroll runs.
     */
    private void scheduleScrollToLast()
    {
        Handler handler = new Handler();
        handler.postDelayed(() -> onScheduledScroll(handler), 100);
        m_listHandlers.add(handler);
    }

    private void onScheduledScroll(Handler handler)
    {
        m_listHandlers.remove(handler);
        scrollToLastMessage();
    }

    private void dismissKeyboard()
    {
        ColorTinter.getInstance().hideKeyboard(this);
        m_editTextChatBox.clearFocus();
    }

    private void onInputFocusChanged(View v, boolean hasFocus)
    {
        if (hasFocus)
        {
            scrollToLastMessage();
        }
    }

    /**
     * When the whole list fits on screen it cannot scroll either way, so the top-of-list scroll
     * listener never fires; hidden messages are revealed here instead.
     */
    private void checkScrollAfterSend()
    {
        if (!m_messageList.canScrollVertically(-1) && !m_messageList.canScrollVertically(1))
        {
            showHiddenMessages();
        }
    }

    private void onSendClicked(View view)
    {
        // The box is cleared on every tap, but text that is empty or only whitespace is not sent.
        final String message = m_editTextChatBox.getText().toString();
        m_editTextChatBox.getText().clear();

        if (!message.isEmpty() && message.trim().length() > 0)
        {
            sendMessage(message, null, null);
        }
    }

    /**
     * For non-blank text on Lollipop and newer, the icon switches to colorOfflineStar on touch
     * down and back to the highlight colour on release. Returning false lets the click listener
     * run.
     */
    private boolean onSendTouch(View v, MotionEvent event)
    {
        String message = m_editTextChatBox.getText().toString();

        if (!message.isEmpty() && message.trim().length() != 0)
        {
            if (event.getAction() == MotionEvent.ACTION_UP &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                m_imageButtonSend.setColorFilter(getResources().getColor(R.color.colorSendButtonHighlight));
            }
            else if (event.getAction() == MotionEvent.ACTION_DOWN &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                m_imageButtonSend.setColorFilter(getResources().getColor(R.color.colorOfflineStar));
            }
        }

        return false;
    }

    private void onPhotoPicked(final Attachment photo, Uri uri, ContentResolver cr)
    {
        // If setPhoto fails, the pick is dropped. Otherwise m_isSendingFile blocks new picks until
        // the server response runs onPhotoAttached.
        if (!photo.setPhoto(uri, cr))
        {
            return;
        }

        m_isSendingFile = true;

        sendMessage("(photo)", photo, () -> onPhotoAttached());
    }

    private void onVideoPicked(final Attachment video, Uri videoUri, ContentResolver cr)
    {
        // Same as the photo path: a failed setVideo drops the pick, and onVideoAttached clears the
        // flag after the response.
        if (!video.setVideo(videoUri, cr))
        {
            return;
        }

        m_isSendingFile = true;

        sendMessage("(video)", video, () -> onVideoAttached());
    }

    private void onPhotoAttached()
    {
        m_isSendingFile = false;
    }

    private void onVideoAttached()
    {
        m_isSendingFile = false;
    }

    private void requestPhotoPermission(final Activity activity, View view)
    {
        Context context = Helpchatter.getContext();
        // The picker is recorded before the permission check, so a later grant reopens the right
        // one. With permission already granted, the chooser opens only when external storage is
        // mounted.
        m_pendingPickCode = PICK_IMAGE;

        if (Permissions.check(context, Permissions.Permission.READ))
        {
            String state = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(state))
            {
                pickImage();
            }
            else
            {
                Permissions.showMountError();
            }
        }
        else
        {
            Permissions.request(activity, Permissions.Permission.READ);
        }
    }

    private void requestVideoPermission(final Activity activity, View view)
    {
        Context context = Helpchatter.getContext();
        // Same checks as requestPhotoPermission, recording the video picker instead.
        m_pendingPickCode = PICK_VIDEO;

        if (Permissions.check(context, Permissions.Permission.READ))
        {
            String state = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(state))
            {
                pickVideo();
            }
            else
            {
                Permissions.showMountError();
            }
        }
        else
        {
            Permissions.request(activity, Permissions.Permission.READ);
        }
    }

    private void pickImage()
    {
        // While a file is sending, the one-file toast is shown; while a chooser is already open, a
        // second tap does nothing.
        if (m_isSendingFile)
        {
            Toast.makeText(s_currentActivity, R.string.hc_message_list_only_can_send_one_file,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        else if (m_isShowingFileDialog)
        {
            return;
        }

        // The flag is set before launching and cleared when onActivityResult handles PICK_IMAGE.
        m_isShowingFileDialog = true;
        PackageManager packageManager = s_currentActivity.getPackageManager();

        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");

        // The chooser opens only when at least one activity can handle a GET_CONTENT request for
        // images.
        if (packageManager.queryIntentActivities(getIntent, PackageManager.MATCH_DEFAULT_ONLY).size()
                > 0)
        {
            String caption = getResources().getString(R.string.hc_photo_size_alert_title);
            Intent chooserIntent = Intent.createChooser(getIntent, caption);
            startActivityForResult(chooserIntent, PICK_IMAGE);
        }
    }

    private void pickVideo()
    {
        if (m_isSendingFile)
        {
            Toast.makeText(s_currentActivity, R.string.hc_message_list_only_can_send_one_file,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        else if (m_isShowingFileDialog)
        {
            return;
        }

        m_isShowingFileDialog = true;
        PackageManager packageManager = s_currentActivity.getPackageManager();
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("video/*");

        // The chooser opens only when at least one activity can handle a GET_CONTENT request for
        // videos.
        if (packageManager.queryIntentActivities(getIntent, PackageManager.MATCH_DEFAULT_ONLY).size()
                > 0)
        {
            String caption = getResources().getString(R.string.hc_video_size_alert_title);
            Intent chooserIntent = Intent.createChooser(getIntent, caption);
            startActivityForResult(chooserIntent, PICK_VIDEO);
        }
    }

    private void stopTyping()
    {
        // The timer is checked here on the calling thread and again in hideTyping on the UI
        // thread.
        if (m_typingTimer == null)
        {
            return;
        }

        runOnUiThread(() -> hideTyping());
    }

    private void hideTyping()
    {
        // Two posted calls can both reach here, and the second finds the timer already gone.
        if (m_typingTimer == null)
        {
            return;
        }

        // Ticks and phase are reset so the next indicator starts with one dot and a full 10-second
        // window.
        m_typingText.setVisibility(View.GONE);
        m_typingTicks = 0;
        m_typingPhase = 0;
        m_typingTimer.cancel();
        m_typingTimer = null;
    }

    private void showTypingText(final String message)
    {
        // Text is dropped when no indicator is running. The posted update checks again because
        // hideTyping may run between the post and the update.
        if (m_typingTimer == null)
        {
            return;
        }

        runOnUiThread(() -> setTypingText(message));
    }

    private void setTypingText(String message)
    {
        if (m_typingTimer != null)
        {
            m_typingText.setVisibility(View.VISIBLE);
            m_typingText.setText(Html.fromHtml(message));
        }
    }
}
