package com.cybenex.PhoneMyPC;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputConnection;

public class PCControlViewInputConnection extends BaseInputConnection implements InputConnection
{
    public PCControlViewInputConnection(View targetView, boolean fullEditor)
    {
        super(targetView, fullEditor);
    }

    /** What the keyboard is composing, as far as the PC has been sent it. */
    String _composing = "";

    @Override
    public boolean deleteSurroundingText(int leftLength, int rightLength)
    {
        KeyEvent event;
        boolean retVal = false;
        // one delete key press for each character before the cursor
        for (int i=0; i<leftLength; i++)
        {
            event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            retVal = sendKeyEvent(event);
        }
        return retVal;
    }

    public boolean commitText(CharSequence text, int newCursorPosition)
    {
        // The text takes the place of what is being composed, which the PC already has: the
        // composed characters after the start the two share are deleted, and the rest is sent.
        int same = 0;
        while (same < text.length() && same < _composing.length() && text.charAt(same) == _composing.charAt(same)) same++;
        deleteSurroundingText(_composing.length() - same, 0);
        _composing = "";
        int len = text.length();
        boolean retVal = false;
        for (int i=same; i<len; i++)
        {
            retVal = super.commitText(text.subSequence(i, i + 1), newCursorPosition);
        }
        return retVal;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event)
    {
        int code = event.getKeyCode();
        boolean retVal = false;
        if (code == KeyEvent.KEYCODE_UNKNOWN && event.getCharacters().length() == 1)
        {
            String val = event.getCharacters();
            try
            {
                Net.SendMessage(Com.Tags.CharKey, new short[] {(short)val.charAt(0), 0});
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            retVal = super.sendKeyEvent(event);
        }
        return retVal;
    }

    /**
     * The PC is sent the text as it is composed: "h" and then "he" send 'h' and then 'e'. It is
     * not kept in the editor, which would send it once more when the composing finishes.
     */
    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition)
    {
        commitText(text, newCursorPosition);
        _composing = text.toString();

        return true;
    }

    @Override
    public boolean finishComposingText()
    {
        _composing = "";
        return super.finishComposingText();
    }
}
