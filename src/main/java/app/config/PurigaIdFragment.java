/*
 * Runs a screen where the user types a 16-digit ID on an on-screen keypad with a movable cursor
 * while a slideshow plays. Key presses go through handleKey, which edits inputBuffer at the cursor
 * and then calls showBuffer to redraw the field and enable buttons for the input state. A complete
 * ID, entered with GO or passed to newInstance, starts a PurigaInfoTask. Its result opens
 * PurigaListActivity or an error dialog, and that dialog can send a deny request through
 * submitSealId on a background thread. Panels animate in when the view is built and animate out
 * before the fragment removes itself, and the transitioning flag keeps the two animations from
 * overlapping.
 */
package app.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dialog.AlertDialogFragment;
import app.ticket.Ticket;
import app.util.AppLog;
import app.util.DeviceUtils;
import app.util.HttpUtils;
import app.util.Tracker;

import com.dordavia.BrowserActivity;
import com.dordavia.R;
import com.dordavia.play.PurigaInfoTask;
import com.dordavia.play.PurigaListActivity;
import com.dordavia.view.LoadingDialog;
import com.dordavia.view.InputText;
import com.dordavia.view.Slideshow;

import httpsession.HttpResponse;
import httpsession.SessionHttpClient;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself is the click listener for every keypad, cursor and bottom-panel view, the
 * selection listener of the ID field, and the listener of the lookup task.
 */
public class PurigaIdFragment extends Fragment implements InputText.SelectionListener, PurigaInfoTask.PurigaInfoListener, View.OnClickListener {

    private InputText idInput;
    private Button digitButton0;
    private Button digitButton1;
    private Button digitButton2;
    private Button digitButton3;
    private Button digitButton4;
    private Button digitButton5;
    private Button digitButton6;
    private Button digitButton7;
    private Button digitButton8;
    private Button digitButton9;
    private Button deleteButton;
    private Button submitButton;
    private ImageButton cursorLeftButton;
    private ImageButton cursorRightButton;

    private Slideshow slideshow;
    private View topPanel;
    private View middlePanel;
    private View bottomPanel;

    /**
     * Filled from the arguments or saved state as a string list, handed to the slideshow, and
     * saved again in onSaveInstanceState.
     */
    private ArrayList imageUrls;

    /**
     * The ID typed so far; appendDigit keeps it at no more than PURIGA_ID_LENGTH characters, and
     * the ID field's text is always redrawn from it.
     */
    private StringBuffer inputBuffer;

    private LoadingDialog loadingDialog;
    /**
     * The lookup in flight, or null; it is cleared when a result or redirect arrives and cancelled
     * in onStop.
     */
    private PurigaInfoTask checkTask;
    /**
     * Set only by newInstance; onCreateView submits it once the view and the loading dialog exist,
     * then clears it.
     */
    private StringBuffer pendingSealId;
    /**
     * True while an enter or exit animation runs; playPanelsIn and exitScreen both return early
     * while it is set.
     */
    private boolean transitioning;

    @Override
    public void onClick(View view) {
        // Digit, delete and GO keys are all routed through handleKey; a tap on the bottom panel
        // leaves the screen.
        switch (view.getId()) {
            case R.id.bottom_panel:
                exitScreen();
                break;
            case R.id.add_keys_btn_0:
                handleKey(BUTTON_0, 1);
                break;
            case R.id.add_keys_btn_1:
                handleKey(BUTTON_1, 1);
                break;
            case R.id.add_keys_btn_2:
                handleKey(BUTTON_2, 1);
                break;
            case R.id.add_keys_btn_3:
                handleKey(BUTTON_3, 1);
                break;
            case R.id.add_keys_btn_4:
                handleKey(BUTTON_4, 1);
                break;
            case R.id.add_keys_btn_5:
                handleKey(BUTTON_5, 1);
                break;
            case R.id.add_keys_btn_6:
                handleKey(BUTTON_6, 1);
                break;
            case R.id.add_keys_btn_7:
                handleKey(BUTTON_7, 1);
                break;
            case R.id.add_keys_btn_8:
                handleKey(BUTTON_8, 1);
                break;
            case R.id.add_keys_btn_9:
                handleKey(BUTTON_9, 1);
                break;
            case R.id.add_keys_btn_delete:
                handleKey(BUTTON_DELETE, 1);
                break;
            case R.id.add_keys_btn_go:
                handleKey(BUTTON_GO, 1);
                break;
            case R.id.cursor_left_btn:
                moveCursorLeft(view);
                break;
            case R.id.cursor_right_btn:
                moveCursorRight(view);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no saved state, the bundle from newInstance is read instead; the PARAM and KEY
        // constants hold the same strings, so one set of lookups serves both.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            String sealId = savedInstanceState.getString(KEY_SEAL_ID);
            imageUrls = savedInstanceState.getStringArrayList(KEY_IMAGE_URLS);
            // A missing ID gives an empty buffer, so an ID passed to newInstance also appears in
            // the field.
            inputBuffer = (sealId != null) ? new StringBuffer(sealId) : new StringBuffer();
        } else {
            inputBuffer = new StringBuffer();
        }

        // Created here so it exists before onCreateView can submit a pending ID.
        loadingDialog = new LoadingDialog(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.open_key, container, false);

        idInput = (InputText) rootView.findViewById(R.id.add_keys_text);
        digitButton0 = (Button) rootView.findViewById(R.id.add_keys_btn_0);
        digitButton1 = (Button) rootView.findViewById(R.id.add_keys_btn_1);
        digitButton2 = (Button) rootView.findViewById(R.id.add_keys_btn_2);
        digitButton3 = (Button) rootView.findViewById(R.id.add_keys_btn_3);
        digitButton4 = (Button) rootView.findViewById(R.id.add_keys_btn_4);
        digitButton5 = (Button) rootView.findViewById(R.id.add_keys_btn_5);
        digitButton6 = (Button) rootView.findViewById(R.id.add_keys_btn_6);
        digitButton7 = (Button) rootView.findViewById(R.id.add_keys_btn_7);
        digitButton8 = (Button) rootView.findViewById(R.id.add_keys_btn_8);
        digitButton9 = (Button) rootView.findViewById(R.id.add_keys_btn_9);
        deleteButton = (Button) rootView.findViewById(R.id.add_keys_btn_delete);
        submitButton = (Button) rootView.findViewById(R.id.add_keys_btn_go);
        cursorLeftButton = (ImageButton) rootView.findViewById(R.id.cursor_left_btn);
        cursorRightButton = (ImageButton) rootView.findViewById(R.id.cursor_right_btn);
        slideshow = (Slideshow) rootView.findViewById(R.id.slide_show);
        topPanel = rootView.findViewById(R.id.top_panel_content);
        middlePanel = rootView.findViewById(R.id.middle_panel_content);
        bottomPanel = rootView.findViewById(R.id.bottom_panel);

        // Selection changes drive onSelectionRangeChanged, which enables or disables the cursor
        // buttons.
        idInput.setOnSelectionChangedListener(this);
        digitButton0.setOnClickListener(this);
        digitButton1.setOnClickListener(this);
        digitButton2.setOnClickListener(this);
        digitButton3.setOnClickListener(this);
        digitButton4.setOnClickListener(this);
        digitButton5.setOnClickListener(this);
        digitButton6.setOnClickListener(this);
        digitButton7.setOnClickListener(this);
        digitButton8.setOnClickListener(this);
        digitButton9.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        cursorLeftButton.setOnClickListener(this);
        cursorRightButton.setOnClickListener(this);
        bottomPanel.setOnClickListener(this);
        // The fallback slideshow image depends on whether the device reports Japanese.
        int defaultImageResource = DeviceUtils.isJapanese(getContext()) ? R.drawable.image_default_jp : R.drawable.image_default_eng;
        slideshow.setDefaultImage(defaultImageResource);
        // The slideshow starts only with at least one URL; otherwise only the default image is
        // set.
        if(imageUrls != null && imageUrls.size() > 0) {
            slideshow.setImageUrls(imageUrls);
            slideshow.startSlideshow(0);
        }
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Clears the whole ID and puts the cursor at the start; showBuffer is called a
                // second time, which only repeats the same text and cursor.
                handleKey(BUTTON_DELETE_ALL, 1);
                showBuffer(inputBuffer, 0);
                return true;
            }
        });

        playPanelsIn();

        // submitIfComplete runs only for exactly 16 characters, so a pending ID of any other
        // length is dropped without a message but still shows in the field.
        if (pendingSealId != null) {
            submitIfComplete(pendingSealId);
            pendingSealId = null;
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AppLog.log(TAG, "onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLog.log(TAG, "onResume");

        // Redraws the field from inputBuffer and keeps the current cursor; a cursor of -1 leaves
        // the selection untouched, because showBuffer skips negative positions.
        int position = idInput.getSelectionStart();

        showBuffer(inputBuffer, position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same keys onCreate reads, so a recreated screen restores both the typed
        // ID and the slideshow.
        outState.putString(KEY_SEAL_ID, inputBuffer.toString());
        outState.putStringArrayList(KEY_IMAGE_URLS, imageUrls);

        AppLog.log(TAG, "onSaveInstanceState sealId:" + inputBuffer);
    }

    @Override
    public void onStart() {
        super.onStart();

        AppLog.log(TAG, "onStart");

        // Reported on every start, including a return from the list or browser screens.
        Tracker.reportAction(ANALYTICS_SCREEN_NAME);
    }

    @Override
    public void onStop() {
        super.onStop();

        AppLog.log(TAG, "onStop");

        // Cancels the lookup so no result arrives after the screen is stopped; onInfoLoaded also
        // returns early when isRemoving() is true.
        if (checkTask != null) {
            checkTask.cancel(true);
            checkTask = null;
        }
    }

    @Override
    public void onRedirect(Uri uri) {
        AppLog.log(TAG, "onRedirect uri:" + uri);

        // The lookup ended in a redirect: the loading dialog is closed, the task reference is
        // dropped, and the browser opens the given URI.
        loadingDialog.dismiss();
        checkTask = null;

        Intent intent = new Intent(getContext(), BrowserActivity.class);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onSelectionRangeChanged(final int start, int end) {
        // Left is enabled unless the cursor is at 0, and right only while text lies after it; with
        // a 5-character buffer and the cursor at 5, only left is enabled.
        boolean leftEnabled = start > 0;
        boolean rightEnabled = inputBuffer.length() > start;

        cursorLeftButton.setEnabled(leftEnabled);
        cursorRightButton.setEnabled(rightEnabled);
    }

    @Override
    public void onInfoLoaded(final Ticket ticket) {

        // These run before the null and isRemoving check, so the loading dialog is closed even
        // when the result is thrown away.
        loadingDialog.dismiss();
        checkTask = null;

        if ((ticket == null) || isRemoving()) {
            return;
        }

        AppLog.log(TAG, "onGetPurigaInfo:" + ticket.toString());

        // On success the ticket goes to PurigaListActivity as an extra under PARAM_PURIGA_INFO.
        if (!ticket.hasError()) {
            Intent intent = new Intent(getContext(), PurigaListActivity.class);
            intent.putExtra(PARAM_PURIGA_INFO, ticket);
            startActivity(intent);
        } else {

            Resources resources = getResources();
            String errorCode = ticket.getError();
            switch (errorCode) {
                // Any error code other than the two below shows a generic dialog fragment carrying
                // the server's message.
                default:
                    AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(getString( R.string.pic_error), ticket.getErrorMsg(), getString(android.R.string.ok), null);
                    dialogFragment.show(getFragmentManager(), "error_dialog");
                    break;
                case "DELIVERED_DENY":
                    AlertDialog.Builder builderD = new AlertDialog.Builder(getContext());
                    builderD.setTitle(resources.getString( R.string.pic_error));
                    // The server's message is preferred, with a local string used when it is null.
                    builderD.setMessage((ticket.getErrorMsg() != null) ? ticket.getErrorMsg() : resources.getString(R.string.delivered_deny));
                    builderD.setPositiveButton(resources.getString(android.R.string.ok), null);
                    AlertDialog alertD = builderD.create();
                    alertD.show();
                    break;
                // Offers two ways out: retry sends the deny request with RESULT_TYPE_ERROR, which
                // on success offers a new lookup, while the other button opens
                // ErrorDialogListener's confirmation, whose OK sends it with type 1.
                case "DELIVERED_DENY_CHECK":
                    AlertDialog.Builder builderDC = new AlertDialog.Builder(getContext());
                    builderDC.setTitle(resources.getString(R.string.goods_error));
                    builderDC.setMessage((ticket.getErrorMsg() != null) ? ticket.getErrorMsg() : resources.getString(R.string.delivered_deny_check));
                    builderDC.setPositiveButton(resources.getString(R.string.pic_retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On success, submitSealId offers to run the lookup again.
                            submitSealId(ticket.getSealId(), RESULT_TYPE_ERROR);
                        }
                    });
                    builderDC.setNegativeButton(resources.getString( R.string.launch_page), new ErrorDialogListener(this, resources, ticket));
                    AlertDialog alertDC = builderDC.create();
                    alertDC.show();
                    break;
            }
        }
    }

    /**
     * Codes 0 to 9 equal the digit they enter, and 10 to 12 are the edit and submit keys;
     * handleKey's switch needs all of them distinct.
     */
    private static final int BUTTON_0 = 0;
    private static final int BUTTON_1 = 1;
    private static final int BUTTON_2 = 2;
    private static final int BUTTON_3 = 3;
    private static final int BUTTON_4 = 4;
    private static final int BUTTON_5 = 5;
    private static final int BUTTON_6 = 6;
    private static final int BUTTON_7 = 7;
    private static final int BUTTON_8 = 8;
    private static final int BUTTON_9 = 9;
    private static final int BUTTON_DELETE = 10;
    private static final int BUTTON_DELETE_ALL = 11;
    private static final int BUTTON_GO = 12;

    /**
     * Reads the cursor, with -1 treated as the end of the buffer, edits the buffer, and works out
     * the new cursor: digits move it one right, delete-all moves it to 0, and delete and GO leave
     * it in place. For example, "123" with the cursor at 1 plus key 9 gives "1923" with the cursor
     * at 2; showBuffer then clamps the cursor to the buffer length.
     */
    private void handleKey(int key, int repeatCount) {
        int nextSelectionStart;
        // The cursor is read before showBuffer replaces the text, because appendDigit and
        // deleteChars read the same selection to decide where to edit.
        int originalSelectionStart = idInput.getSelectionStart();
        if (-1 == originalSelectionStart) {
            originalSelectionStart = inputBuffer.length();
        }
        nextSelectionStart = originalSelectionStart;

        switch (key) {
            case BUTTON_DELETE_ALL:
                // PURIGA_ID_LENGTH covers the longest possible ID, so this deletes everything.
                deleteChars(inputBuffer, PURIGA_ID_LENGTH);
                nextSelectionStart = 0;
                break;
            case BUTTON_DELETE:
                deleteChars(inputBuffer, 1);
                break;
            case BUTTON_0:
                appendDigit(inputBuffer, 0);
                ++nextSelectionStart;
                break;
            case BUTTON_1:
                appendDigit(inputBuffer, 1);
                ++nextSelectionStart;
                break;
            case BUTTON_2:
                appendDigit(inputBuffer, 2);
                ++nextSelectionStart;
                break;
            case BUTTON_3:
                appendDigit(inputBuffer, 3);
                ++nextSelectionStart;
                break;
            case BUTTON_4:
                appendDigit(inputBuffer, 4);
                ++nextSelectionStart;
                break;
            case BUTTON_5:
                appendDigit(inputBuffer, 5);
                ++nextSelectionStart;
                break;
            case BUTTON_6:
                appendDigit(inputBuffer, 6);
                ++nextSelectionStart;
                break;
            case BUTTON_7:
                appendDigit(inputBuffer, 7);
                ++nextSelectionStart;
                break;
            case BUTTON_8:
                appendDigit(inputBuffer, 8);
                ++nextSelectionStart;
                break;
            case BUTTON_9:
                appendDigit(inputBuffer, 9);
                ++nextSelectionStart;
                break;
            case BUTTON_GO:
                submitIfComplete(inputBuffer);
                break;
        }

        showBuffer(inputBuffer, nextSelectionStart);
    }

    private void appendDigit(StringBuffer buffer, int digit) {
        // Only single digits 0 to 9 are accepted.
        if (digit < 0 || digit >= 10) {
            throw new IllegalArgumentException("argument must be one positive number.");
        }

        // Once 16 characters are present, further digits are ignored; otherwise the digit is
        // inserted at the cursor, or appended when there is no cursor.
        if (PURIGA_ID_LENGTH > buffer.length()) {
            String value = new StringBuilder().append(digit).toString();
            int position = idInput.getSelectionStart();
            if (-1 != position) {
                buffer.insert(position, value);
            } else {
                buffer.append(value);
            }
        }
    }

    // Deletes up to limit characters starting at the cursor, or from the end when the cursor is unusable.
    private void deleteChars(StringBuffer buffer, int limit) {
        int length = buffer.length();
        int start = 0;
        int position = idInput.getSelectionStart();
        // With the cursor inside the text, characters at and after it go: "12345", cursor 2, limit
        // 1 deletes range 2 to 3 and leaves "1245". With the cursor at the end, the last limit
        // characters go. When limit is at least the length, start stays 0 and the whole buffer is
        // cleared, which is how delete-all works; an empty buffer stays empty.
        if (-1 != position && length > position && length > limit) {
            start = position;
            if (length > limit + start) {
                length = limit + start;
            }
        } else if (limit < length) {
            start = length - limit;
        }
        buffer.delete(start, length);
    }

    // 0: empty, 1: partially entered, 2: complete.
    private int getInputState(StringBuffer buffer) {
        // Any length of 16 or more counts as complete.
        int length = buffer.length();

        int state;

        if (PURIGA_ID_LENGTH <= length) {
            state = 2;
        } else if (length > 0) {
            state = 1;
        } else {
            state = 0;
        }

        return state;
    }

    /**
     * Replaces the field's text and then restores the cursor, clamped to the text length; a
     * negative position skips setSelection, and the button states always follow the buffer.
     */
    private void showBuffer(StringBuffer buffer, int selectionStart) {
        idInput.setText(buffer);
        if (selectionStart >= 0) {
            if (selectionStart >= buffer.length()) {
                selectionStart = buffer.length();
            }
            idInput.setSelection(selectionStart);
        }

        updateButtonStates(getInputState(buffer));
    }

    private void updateButtonStates(int state) {
        // Only state 2 disables the digits and enables submit, with green text; states 0 and 1
        // fall to default, with digits on, submit off and gray text. GO can therefore only be
        // pressed with a full ID.
        switch (state) {
            default:
                digitButton0.setEnabled(true);
                digitButton1.setEnabled(true);
                digitButton2.setEnabled(true);
                digitButton3.setEnabled(true);
                digitButton4.setEnabled(true);
                digitButton5.setEnabled(true);
                digitButton6.setEnabled(true);
                digitButton7.setEnabled(true);
                digitButton8.setEnabled(true);
                digitButton9.setEnabled(true);
                deleteButton.setEnabled(true);
                submitButton.setEnabled(false);

                idInput.setTextColor(Color.LTGRAY);
                break;
            case 2:
                digitButton0.setEnabled(false);
                digitButton1.setEnabled(false);
                digitButton2.setEnabled(false);
                digitButton3.setEnabled(false);
                digitButton4.setEnabled(false);
                digitButton5.setEnabled(false);
                digitButton6.setEnabled(false);
                digitButton7.setEnabled(false);
                digitButton8.setEnabled(false);
                digitButton9.setEnabled(false);
                deleteButton.setEnabled(true);
                submitButton.setEnabled(true);

                idInput.setTextColor(getResources().getColor(R.color.pic_green));
                break;
        }
    }

    /**
     * The parameter shadows the field, so a pending ID can be checked without touching
     * inputBuffer. Exactly 16 characters start the task, and its answer arrives in onInfoLoaded or
     * onRedirect.
     */
    private void submitIfComplete(StringBuffer inputBuffer) {
        if (PURIGA_ID_LENGTH == inputBuffer.length()) {
            checkTask = new PurigaInfoTask(getContext(), 0);
            checkTask.setListener(this);
            checkTask.execute(inputBuffer.toString());
            loadingDialog.show();
        }
    }

    /**
     * Shows the loading dialog on the calling thread, sends the deny request on a new thread, and
     * shows the result dialog through runOnUiThread, which also closes the loading dialog. It is
     * package-private so RetryClickListener can call it.
     */
    final void submitSealId(final String sealId, final int type) {

        loadingDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {

                // getResources and getContext need the fragment still attached when the thread
                // starts.
                Resources resources = getResources();
                // The deny URL gets id and type query parameters; type 2 adds "type=2".
                String denyUrl = ServerUrls.appendQueryParameter(ServerUrls.appendQueryParameter(ServerUrls.denyUrl, "id", sealId), "type", Integer.toString(type));

                // Stays false on a non-OK response or on JSON that cannot be parsed or lacks a
                // boolean "result", so those cases show the failure title.
                boolean success = false;
                String reason = null;
                SessionHttpClient client = new SessionHttpClient(getContext());
                HttpResponse response = client.request(denyUrl);

                if (HttpUtils.isOk(response)) {
                    try {
                        String responseText = HttpUtils.readBodyText(response);
                        JSONObject json = new JSONObject(responseText);

                        success = json.getBoolean("result");

                        // A non-null server message is used as is; otherwise a local string is
                        // picked below by success and type.
                        if (!json.isNull("message")) {
                            reason = json.getString("message");
                        }
                    } catch (JSONException e) {
                        // Nothing to do.
                    }
                }

                // The screen may have been left while the request ran; nothing is shown then.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // The builder is filled on the background thread; only create and show run on the
                // UI thread.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(success ? resources.getString(R.string.s_pic_sub) : resources.getString(R.string.error_pic_sub));
                if (reason == null) {
                    if (success) {
                        if (RESULT_TYPE_NORMAL == type) {
                            reason = resources.getString(R.string.deny_normal);
                        } else if (RESULT_TYPE_ERROR == type) {
                            reason = resources.getString(R.string.deny_error);
                        }
                    } else {
                        if (RESULT_TYPE_NORMAL == type) {
                            reason = resources.getString(R.string.deny_normal_error);
                        } else if (RESULT_TYPE_ERROR == type) {
                            reason = resources.getString(R.string.deny_error_error);
                        }
                    }
                }
                builder.setMessage(reason);
                // Only a successful RESULT_TYPE_ERROR request gets an OK action, which runs the
                // lookup again on the current inputBuffer. That lookup starts only if the buffer
                // still holds 16 digits.
                if (RESULT_TYPE_ERROR == type && success) {

                    builder.setPositiveButton(resources.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitIfComplete(inputBuffer);
                        }
                    });
                } else {

                    builder.setPositiveButton(resources.getString(android.R.string.ok), null);
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialog dialog = builder.create();
                        dialog.show();
                        loadingDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    /**
     * Plays the exit animations, and when the middle one ends the fragment removes itself. The
     * flag blocks repeat taps, and the isAdded check skips the work once detached.
     */
    public void exitScreen() {

        if (transitioning || !isAdded()) {
            return;
        }
        transitioning = true;

        Animation topAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pic_open_key_exit_top);
        Animation middleAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pic_open_key_exit_middle);
        Animation bottomAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pic_open_key_exit_bottom);

        // Fill-after keeps the panels at their end positions until the removal commits.
        topAnimation.setFillAfter(true);
        middleAnimation.setFillAfter(true);
        bottomAnimation.setFillAfter(true);
        middleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The manager can be null once the fragment is detached; the flag is cleared
                // either way.
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove(PurigaIdFragment.this);
                    transaction.commit();
                }
                transitioning = false;
            }
        });

        topPanel.startAnimation(topAnimation);
        middlePanel.startAnimation(middleAnimation);
        bottomPanel.startAnimation(bottomAnimation);
    }

    /**
     * Called from onCreateView; the flag set here makes a bottom-panel tap during entry do nothing
     * until the middle animation ends.
     */
    private void playPanelsIn() {

        if (transitioning || !isAdded()) {
            return;
        }
        transitioning = true;

        Animation topAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pic_open_key_enter_top);
        Animation middleAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pic_open_key_enter_middle);
        Animation bottomAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pic_open_key_enter_bottom);
        middleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                transitioning = false;
            }
        });

        topPanel.startAnimation(topAnimation);
        middlePanel.startAnimation(middleAnimation);
        bottomPanel.startAnimation(bottomAnimation);
    }

    /**
     * A cursor of -1 counts as the end of the buffer; at 0 nothing moves.
     */
    public void moveCursorLeft(View view) {

        int selection;
        if (-1 != idInput.getSelectionStart()) {
            selection = idInput.getSelectionStart();
        } else {
            selection = inputBuffer.length();
        }
        if (--selection >= 0) {
            idInput.setSelection(selection);
        }
    }

    /**
     * Moves one place right but never past the buffer length.
     */
    public void moveCursorRight(View view) {

        int selection;
        if (-1 != idInput.getSelectionStart()) {
            selection = idInput.getSelectionStart();
        } else {
            selection = inputBuffer.length();
        }
        if ((++selection) <= inputBuffer.length()) {
            idInput.setSelection(selection);
        }
    }

    /**
     * The arguments carry the ID and image list for onCreate. pendingSealId is a plain field, so
     * only this instance, not one rebuilt from the bundle, submits the ID automatically.
     */
    public static PurigaIdFragment newInstance(String sealId, ArrayList imageUrls) {

        PurigaIdFragment fragment = new PurigaIdFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_SEAL_ID, sealId);
        args.putStringArrayList(PARAM_IMAGE_URLS, imageUrls);
        fragment.setArguments(args);

        if (sealId != null) {
            fragment.pendingSealId = new StringBuffer(sealId);
        }

        return fragment;
    }

    /**
     * Sent as the request's type parameter: 1 for a plain request, 2 for one sent from the retry
     * button of the DELIVERED_DENY_CHECK dialog.
     */
    private static final int RESULT_TYPE_NORMAL = 1;
    private static final int RESULT_TYPE_ERROR = 2;

    /**
     * Equal to KEY_SEAL_ID, so arguments and saved state are read the same way.
     */
    private static final java.lang.String PARAM_SEAL_ID = "com.dordavia.seal_id";

    private static final java.lang.String KEY_SEAL_ID = "com.dordavia.seal_id";

    private static final String PARAM_IMAGE_URLS = "com.dordavia.image_urls";

    private static final String KEY_IMAGE_URLS = "com.dordavia.image_urls";

    /**
     * Extra key under which PurigaListActivity receives the ticket.
     */
    private static final String PARAM_PURIGA_INFO = "com.dordavia.puriga_info";

    private static final String TAG = "PurigagetForm";

    /**
     * The exact length of an ID: appendDigit caps input at it, getInputState calls it complete,
     * and submitIfComplete requires it.
     */
    private static final int PURIGA_ID_LENGTH = 16;

    /**
     * Screen name sent to Tracker in onStart.
     */
    private static final String ANALYTICS_SCREEN_NAME = "ID入力画面";
}
