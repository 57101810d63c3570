/*
 * Wires up the message compose area that a ComposerHost supplies by view id: an edit box, a send
 * button, a character counter and a toggle button that swaps the soft keyboard for a sliding emoji
 * panel. The constructor looks up the views, creates an EmojiKeyboardHelper and attaches it to the
 * edit box and toggle, installs a text watcher, applies font and input-type preferences, and sets
 * the send listener. The send click does not transmit anything itself; it wraps the trimmed text
 * in a SendAction and passes it to the host, whose call to onSend clears the box.
 */
package com.valnelin.sms.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnelin.SqlPreferences;
import com.valnelin.ThemeAttrs;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.message.TextHighlighter;
import com.valnelin.sms.emoji.EmoticonManager;
import com.valnelin.sms.emoji.EmojiPicker;
import com.valnelin.sms.emoji.EmojiPopupController;
import com.valnelin.sms.emoji.EmojiStore;
import com.valnelin.sms.emoji.PopupController;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.utils.PlatformCompat;

public final class MessageComposer {

    /**
     * Shared preference singleton, read both during construction and later when a SendAction's
     * onSend runs.
     */
    final AppPreferences settings = AppPreferences.getInstance();
    /**
     * Every view lookup in this class goes through the host, so it must be set before any getter
     * is called.
     */
    final ComposerHost host;
    public ComposerPanelController popupController;

    /**
     * Supplies views by id and receives the SendAction built when the user presses send.
     */
    public interface ComposerHost {
        View findViewById(int id);
        void setSendAction(SendAction sendAction);
    }

    /**
     * Snapshot of one send request; getText returns the text captured at click time, not the edit
     * box's current contents.
     */
    public interface SendAction {
        String getText();

        boolean isSendEnabled();

        void onSend();
    }

    /**
     * Base for a toggleable input panel; a subclass must assign panel before attach runs, because
     * attach calls panel.setListener.
     */
    public abstract class ComposerPanelController implements View.OnClickListener {

        final Context context;
        PopupController panel;
        private EditText editText;
        private ImageView toggleButton;
        private ViewGroup popupContainer;
        /**
         * Resolved from the current theme's attributes; emojiIcon is shown while the panel is
         * hidden and keyboardIcon while it is open.
         */
        final int emojiIcon;
        final int keyboardIcon;

        /**
         * When false, the panel's row count is halved before it is used as the container height.
         */
        boolean fullHeight;
        /**
         * Updated when the hide-keyboard result is delivered on the main looper, which happens
         * after onClick has returned. It is later used to decide whether to bring the keyboard
         * back when the panel closes.
         */
        boolean keyboardShown;

        ComposerPanelController(Context context) {
            this.context = context;
            this.emojiIcon = ThemeAttrs.getAttrResourceId(context, R.attr.ic_emoji);
            this.keyboardIcon = ThemeAttrs.getAttrResourceId(context, R.attr.ic_hardware_keyboard);
        }

        public void attach(final EditText editText, final ImageView toggleButton, boolean fullHeight) {
            this.editText = editText;
            this.toggleButton = toggleButton;
            this.fullHeight = fullHeight;
            // The popup container comes from the host rather than the edit box's parent, so the
            // host's layout must contain the popup id.
            this.popupContainer = (ViewGroup)host.findViewById(R.id.popup);

            panel.setListener(new PopupController.PopupListener() {
                @Override
                public void onDismiss() {
                    hidePopup();
                }

                @Override
                public void onSelect(String value) {
                    int selectionStart = editText.getSelectionStart();
                    int selectionEnd = editText.getSelectionEnd();
                    // The selection can run backwards (for example start 7, end 3), so min and max
                    // give the range 3..7. With no selection both values are the cursor, and the
                    // emoji is inserted there.
                    int sstart = Math.min(selectionStart, selectionEnd);
                    int send = Math.max(selectionStart, selectionEnd);
                    Editable text = editText.getText();
                    text.replace(sstart, send,
                            EmoticonManager.getInstance(context).applyEmoticons(editText, value));
                }
            });

        }

        @Override
        public void onClick(View v) {
            // The soft keyboard is hidden on every toggle. The receiver records whether that
            // request actually hid a visible keyboard.
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0, new ResultReceiver(new Handler(Looper.getMainLooper())) {

                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    keyboardShown = resultCode == InputMethodManager.RESULT_HIDDEN;
                }

            });

            if (popupContainer.getVisibility() == View.VISIBLE) {
                // Reopens the keyboard only if it was recorded as shown, then closes the panel.
                if (keyboardShown) {
                    PlatformCompat.getInstance().setShowSoftInput(context, editText, true);
                }
                hidePopup();
            } else {
                // Clears the container first, because the panel view may still be attached from an
                // earlier open, and a view that has a parent cannot be added again.
                popupContainer.removeAllViews();
                // The value is used directly as the layout height; for example, 600 becomes 300
                // when fullHeight is false.
                int rowCount = panel.getRowCount();
                if (!fullHeight) {
                    rowCount = rowCount / 2;
                }
                popupContainer.addView(panel.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowCount));
                Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.slide_in_up);
                popupContainer.startAnimation(slideUp);
                popupContainer.setVisibility(View.VISIBLE);

                toggleButton.setImageResource(keyboardIcon);
            }
        }


        /**
         * Returns true only when this call changed the visibility; an INVISIBLE container also
         * counts as open and is set to GONE.
         */
        public boolean hidePopup() {
            boolean dismissed = false;
            if (popupContainer.getVisibility() != View.GONE) {
                popupContainer.setVisibility(View.GONE);
                toggleButton.setImageResource(emojiIcon);
                dismissed = true;
            }

            return dismissed;
        }

    }

    /**
     * Emoji variant of the panel; its constructor creates the EmojiPopupController before attach
     * runs, as the base class requires.
     */
    final class EmojiKeyboardHelper extends ComposerPanelController {

        EmojiPicker emojiKeyboard;
        EmojiStore emojiView;

        EmojiKeyboardHelper(Activity activity) {
            super(activity);
            this.panel = new EmojiPopupController(activity);
        }

        @Override
        public void attach(final EditText editText, ImageView toggleButton, boolean fullHeight) {
            super.attach(editText, toggleButton, fullHeight);
            this.emojiView = ((EmojiPopupController) panel).emojiStore;

            // The page value is the height flag ORed with the theme preference; for example, full
            // height with theme 1 gives 6 | 1 = 7.
            int type = fullHeight ? 6 : 0;
            int theme = AppPreferences.getInstance().getIntPreference("emojiTheme");
            this.emojiKeyboard = this.emojiView.emojiSource;
            emojiKeyboard.setPage(type | theme);
            // Each click reported through this listener becomes a DEL key-down sent to the edit
            // box, so it deletes text like a backspace.
            emojiKeyboard.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KeyEvent kevent = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                    editText.dispatchKeyEvent(kevent);
                }
            });
        }

        @Override
        public boolean hidePopup() {
            // The picker is refreshed each time, even when the panel is already hidden and super
            // returns false.
            emojiKeyboard.refresh();
            return super.hidePopup();
        }

    }

    public MessageComposer(final FragmentActivity activity, ComposerHost host, boolean fullHeightEmojiPanel, final SqlPreferences prefs) {
        // Must come first, because the getters below look up views through the host.
        this.host = host;
        final EditText editText = getEditText();
        final View sendButton = getSendButton();
        final TextView charsCount = (TextView)host.findViewById(R.id.chars_count);
        final ImageView attachButton = (ImageView)host.findViewById(R.id.attach);

        popupController = new EmojiKeyboardHelper(activity);
        // Attached before the toggle's click listener is set, so popupContainer and panel are
        // ready before any click.
        popupController.attach(editText, attachButton, fullHeightEmojiPanel);
        // INVISIBLE rather than GONE keeps the button's space in the layout when the smiley button
        // is turned off.
        attachButton.setVisibility(
                settings.getBooleanPreference("showSmileyButton") ?
                        View.VISIBLE : View.INVISIBLE);
        attachButton.setOnClickListener(popupController);
        editText.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String text = s.toString();
                        int length = text.length();
                        // Whitespace-only text still enables the button; the send listener filters
                        // it out by trimming.
                        sendButton.setEnabled(length > 0);
                        // calculateLength returns the part count at index 0 and the remaining code
                        // units at index 2, so counts of 1 and 150 display as "150/(1)".
                        int[] counts = SmsMessage.calculateLength(text, false);
                        charsCount.setText(String.valueOf(counts[2]) + "/(" + counts[0] + ")");
                    }
                });

        editText.setTypeface(TextHighlighter.loadTypeface(activity, prefs, "editBox_textFamily", "editBox_textStyle"));
        editText.setTextSize(prefs.readInt("editBox_textSize"));
        // Without a stored colour, the theme's text colour is kept.
        if (prefs.contains("editBox_textColor")) {
            editText.setTextColor(prefs.readInt("editBox_textColor"));
        }
        // Multi-line is always added to whatever input type the layout declared.
        int editTextFlags = editText.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        if (settings.getBooleanPreference("capitalizeSentences")) {
            editTextFlags |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
        if (!settings.getBooleanPreference("smileyKeyOnKeyboard")) {
            // Clears the short-message variation bits unless the user wants the keyboard's smiley
            // key.
            editTextFlags &= ~InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE;
        }

        editText.setInputType(editTextFlags);

        sendButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // Trimmed, so a message of only spaces produces no SendAction at all.
                        final String content = editText.getText().toString().trim();
                        if (!TextUtils.isEmpty(content)) {
                            SendAction sendAction = new SendAction() {
                                @Override
                                public boolean isSendEnabled() {
                                    return true;
                                }

                                @Override
                                public String getText() {
                                    return content;
                                }

                                @Override
                                public void onSend() {
                                    // Only with this preference set is the keyboard hidden, focus
                                    // dropped and the emoji panel closed; otherwise just the text
                                    // is cleared.
                                    if (settings.getBooleanPreference("closeKeyboardOnSend")) {
                                        InputMethodManager imm = (InputMethodManager)activity.
                                                getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                        editText.clearFocus();
                                        popupController.hidePopup();
                                    }
                                    // Clearing the text fires the watcher, which disables the send
                                    // button and resets the counter.
                                    editText.setText(null);
                                }
                            };

                            MessageComposer.this.host.setSendAction(sendAction);
                        }
                    }
                });

        // Send is only usable when this app is the default SMS app.
        updateSendVisibility(activity);
    }

    /**
     * Looks the view up on every call instead of caching it.
     */
    public final EditText getEditText() {
        return (EditText)host.findViewById(R.id.editText);
    }

    private View getSendButton() {
        return host.findViewById(R.id.send);
    }

    public final void updateSendVisibility(Activity activity) {
        getSendButton().setVisibility(MessageUtils.isDefaultSmsApp(activity) ? View.VISIBLE : View.GONE);
    }

}
