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

    @Override
    public boolean deleteSurroundingText(int leftLength, int rightLength)
    {
        KeyEvent event;
        {
            event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            return sendKeyEvent(event);
        }
    }

    public boolean commitText(CharSequence text, int newCursorPosition)
    {
        int len = text.length();
        boolean retVal = false;
        for (int i=0; i<len; i++)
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
                Net.SendMessage(30, new short[] {(short)val.charAt(0), 0});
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

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition)
    {
        commitText(text, newCursorPosition);

        return super.setComposingText(text, newCursorPosition);
    }
}
