/*
 * Shows an on-screen amount keypad and types its keys into whichever Editable was last bound. The
 * constructor builds a KeyboardView, loads the keypad layout from an XML resource, wires the key
 * listener and adds the view as this layout's child. Each key press reads the cursor position from
 * the bound Editable, then either deletes the character before it or inserts the key's code there
 * as a character. bindEditable must run before the first key press, because the listener works
 * directly on that field.
 */
package com.smart.nativepage.widget;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import androidx.appcompat.widget.LinearLayoutCompat;
import android.text.Editable;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.smart.webplatform.R;

public class CustomAmountKeyBoard extends LinearLayout {

    Keyboard keyboard;
    KeyboardView keyboardView;
    /**
     * Target text set by bindEditable; the listener edits it in place at its current cursor.
     */
    Editable editable;

    public CustomAmountKeyBoard(Context context) {
        this(context, null, 0);
    }

    /** The constructor that a layout inflates. */
    public CustomAmountKeyBoard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomAmountKeyBoard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Builds the view, loads the keyboard layout, installs the key listener and shows it.
        keyboardView = new KeyboardView(context, attrs);
        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        keyboardView.setLayoutParams(layoutParams);
        // Keys and their codes come from this XML layout; each non-delete code becomes the
        // inserted character.
        keyboard = new Keyboard(context, R.xml.amount_input_keyboard);
        initKeyBoard();
        addView(keyboardView);
        initAttrs(attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private void initAttrs(AttributeSet attrs) {

    }

    private void initKeyBoard() {
        keyboardView.setKeyboard(keyboard);
        keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                // Cursor position in the bound text; both delete and insert act relative to it.
                int index = Selection.getSelectionStart(editable);
                // Only the delete code is special; any other code is cast to a char, so a key
                // coded 55 inserts '7' at the cursor.
                if (primaryCode == Keyboard.KEYCODE_DELETE) {
                    //删除
                    if (index > 0) {
                        // Removes the one character before the cursor; at position 0 there is
                        // nothing before it, so the guard skips the delete.
                        editable.delete(index - 1, index);
                    }
                } else {
                    //除了删除之外的所有按键放入文本
                    editable.insert(index, Character.toString((char) primaryCode));
                }
            }

            @Override
            public void onPress(int primaryCode) {

            }

            @Override
            public void onRelease(int primaryCode) {

            }

            @Override
            public void onText(CharSequence text) {

            }

            @Override
            public void swipeLeft() {

            }

            @Override
            public void swipeRight() {

            }

            @Override
            public void swipeDown() {

            }

            @Override
            public void swipeUp() {

            }
        });
    }

    /**
     * Points the keypad at a new target text; key presses from then on edit this one.
     */
    public void bindEditable(Editable editable) {
        this.editable = editable;
        hideSystemSoftKeyboard();
    }

    private void hideSystemSoftKeyboard() {

    }
}
