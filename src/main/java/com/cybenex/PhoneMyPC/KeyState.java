/*
 * Tracks the state of on-screen modifier keys for a remote keyboard and turns Android key input
 * into messages sent through Net.SendMessage, using the virtual-key codes defined here. Each
 * modifier (Alt, Ctrl, Shift, Win) cycles through UP, DOWN and LOCKED when its add method is
 * called. getMods or internalGetMods folds the active modifiers into a MOD_* bitmask and drops
 * DOWN ones back to UP, so DOWN lasts for one key while LOCKED persists. Typed characters go
 * through press(KeyEvent). Raw presses and releases go through keyDown and keyUp, which translate
 * Android key codes through the lazily built keyMap table. All state is static and shared, and
 * KeyListener is called back when modifier state changes.
 */
package com.cybenex.PhoneMyPC;

import android.view.KeyEvent;

/**
 * Every member is static, so the class is used without creating instances, and all callers share
 * one set of modifier states.
 */
public class KeyState
{
    /**
     * Virtual-key codes carried in the outgoing messages. The letter and digit codes equal the
     * ASCII codes of the uppercase letters and digits; for example, VK_A is 0x41, which is 'A'.
     */
    public final static int VK_BACK = 0x08;
    public final static int VK_TAB = 0x09;
    public final static int VK_CLEAR = 0x0C;
    public final static int VK_RETURN = 0x0D;
    public final static int VK_SHIFT = 0x10;
    public final static int VK_CONTROL = 0x11;
    public final static int VK_MENU = 0x12;
    public final static int VK_PAUSE = 0x13;
    public final static int VK_CAPITAL = 0x14;
    /**
     * KANA, HANGEUL and HANGUL share 0x15, and HANJA and KANJI below share 0x19, so the receiver
     * cannot tell these aliases apart.
     */
    public final static int VK_KANA = 0x15;
    public final static int VK_HANGEUL = 0x15;
    public final static int VK_HANGUL = 0x15;
    public final static int VK_JUNJA = 0x17;
    public final static int VK_FINAL = 0x18;
    public final static int VK_HANJA = 0x19;
    public final static int VK_KANJI = 0x19;
    public final static int VK_ESCAPE = 0x1B;
    public final static int VK_CONVERT = 0x1C;
    public final static int VK_NONCONVERT = 0x1D;
    public final static int VK_ACCEPT = 0x1E;
    public final static int VK_MODECHANGE = 0x1F;
    public final static int VK_SPACE = 0x20;
    public final static int VK_PRIOR = 0x21;
    public final static int VK_NEXT = 0x22;
    public final static int VK_END = 0x23;
    public final static int VK_HOME = 0x24;
    public final static int VK_LEFT = 0x25;
    public final static int VK_UP = 0x26;
    public final static int VK_RIGHT = 0x27;
    public final static int VK_DOWN = 0x28;
    public final static int VK_SELECT = 0x29;
    public final static int VK_PRINT = 0x2A;
    public final static int VK_EXECUTE = 0x2B;
    public final static int VK_SNAPSHOT = 0x2C;
    public final static int VK_INSERT = 0x2D;
    public final static int VK_DELETE = 0x2E;
    public final static int VK_HELP = 0x2F;
    public final static int VK_0 = 0x30;
    public final static int VK_1 = 0x31;
    public final static int VK_2 = 0x32;
    public final static int VK_3 = 0x33;
    public final static int VK_4 = 0x34;
    public final static int VK_5 = 0x35;
    public final static int VK_6 = 0x36;
    public final static int VK_7 = 0x37;
    public final static int VK_8 = 0x38;
    public final static int VK_9 = 0x39;
    public final static int VK_A = 0x41;
    public final static int VK_B = 0x42;
    public final static int VK_C = 0x43;
    public final static int VK_D = 0x44;
    public final static int VK_E = 0x45;
    public final static int VK_F = 0x46;
    public final static int VK_G = 0x47;
    public final static int VK_H = 0x48;
    public final static int VK_I = 0x49;
    public final static int VK_J = 0x4A;
    public final static int VK_K = 0x4B;
    public final static int VK_L = 0x4C;
    public final static int VK_M = 0x4D;
    public final static int VK_N = 0x4E;
    public final static int VK_O = 0x4F;
    public final static int VK_P = 0x50;
    public final static int VK_Q = 0x51;
    public final static int VK_R = 0x52;
    public final static int VK_S = 0x53;
    public final static int VK_T = 0x54;
    public final static int VK_U = 0x55;
    public final static int VK_V = 0x56;
    public final static int VK_W = 0x57;
    public final static int VK_X = 0x58;
    public final static int VK_Y = 0x59;
    public final static int VK_Z = 0x5A;
    public final static int VK_LWIN = 0x5B;
    public final static int VK_RWIN = 0x5C;
    public final static int VK_APPS = 0x5D;
    public final static int VK_SLEEP = 0x5F;
    public final static int VK_NUMPAD0 = 0x60;
    public final static int VK_NUMPAD1 = 0x61;
    public final static int VK_NUMPAD2 = 0x62;
    public final static int VK_NUMPAD3 = 0x63;
    public final static int VK_NUMPAD4 = 0x64;
    public final static int VK_NUMPAD5 = 0x65;
    public final static int VK_NUMPAD6 = 0x66;
    public final static int VK_NUMPAD7 = 0x67;
    public final static int VK_NUMPAD8 = 0x68;
    public final static int VK_NUMPAD9 = 0x69;
    public final static int VK_MULTIPLY = 0x6A;
    public final static int VK_ADD = 0x6B;
    public final static int VK_SEPARATOR = 0x6C;
    public final static int VK_SUBTRACT = 0x6D;
    public final static int VK_DECIMAL = 0x6E;
    public final static int VK_DIVIDE = 0x6F;
    public final static int VK_F1 = 0x70;
    public final static int VK_F2 = 0x71;
    public final static int VK_F3 = 0x72;
    public final static int VK_F4 = 0x73;
    public final static int VK_F5 = 0x74;
    public final static int VK_F6 = 0x75;
    public final static int VK_F7 = 0x76;
    public final static int VK_F8 = 0x77;
    public final static int VK_F9 = 0x78;
    public final static int VK_F10 = 0x79;
    public final static int VK_F11 = 0x7A;
    public final static int VK_F12 = 0x7B;
    public final static int VK_F13 = 0x7C;
    public final static int VK_F14 = 0x7D;
    public final static int VK_F15 = 0x7E;
    public final static int VK_F16 = 0x7F;
    public final static int VK_F17 = 0x80;
    public final static int VK_F18 = 0x81;
    public final static int VK_F19 = 0x82;
    public final static int VK_F20 = 0x83;
    public final static int VK_F21 = 0x84;
    public final static int VK_F22 = 0x85;
    public final static int VK_F23 = 0x86;
    public final static int VK_F24 = 0x87;
    public final static int VK_NUMLOCK = 0x90;
    public final static int VK_SCROLL = 0x91;
    public final static int VK_LSHIFT = 0xA0;
    public final static int VK_RSHIFT = 0xA1;
    public final static int VK_LCONTROL = 0xA2;
    public final static int VK_RCONTROL = 0xA3;
    public final static int VK_LMENU = 0xA4;
    public final static int VK_RMENU = 0xA5;
    public final static int VK_BROWSER_BACK = 0xA6;
    public final static int VK_BROWSER_FORWARD = 0xA7;
    public final static int VK_BROWSER_REFRESH = 0xA8;
    public final static int VK_BROWSER_STOP = 0xA9;
    public final static int VK_BROWSER_SEARCH = 0xAA;
    public final static int VK_BROWSER_FAVORITES = 0xAB;
    public final static int VK_BROWSER_HOME = 0xAC;
    public final static int VK_VOLUME_MUTE = 0xAD;
    public final static int VK_VOLUME_DOWN = 0xAE;
    public final static int VK_VOLUME_UP = 0xAF;
    public final static int VK_MEDIA_NEXT_TRACK = 0xB0;
    public final static int VK_MEDIA_PREV_TRACK = 0xB1;
    public final static int VK_MEDIA_STOP = 0xB2;
    public final static int VK_MEDIA_PLAY_PAUSE = 0xB3;
    public final static int VK_LAUNCH_MAIL = 0xB4;
    public final static int VK_LAUNCH_MEDIA_SELECT = 0xB5;
    public final static int VK_LAUNCH_APP1 = 0xB6;
    public final static int VK_LAUNCH_APP2 = 0xB7;
    public final static int VK_OEM_1 = 0xBA;
    public final static int VK_OEM_PLUS = 0xBB;
    public final static int VK_OEM_COMMA = 0xBC;
    public final static int VK_OEM_MINUS = 0xBD;
    public final static int VK_OEM_PERIOD = 0xBE;
    public final static int VK_OEM_2 = 0xBF;
    public final static int VK_OEM_3 = 0xC0;
    public final static int VK_OEM_4 = 0xDB;
    public final static int VK_OEM_5 = 0xDC;
    public final static int VK_OEM_6 = 0xDD;
    public final static int VK_OEM_102 = 0xE2;
    
    /**
     * This value lies above the 0x00 to 0xFF range of the other codes, has no keyMap entry, and is
     * sent only by the CharKey branch of press(KeyEvent).
     */
    public final static int VK_UNDERSCORE = 0x20B;

    /**
     * Bit flags OR-ed into the modifier mask. For example, Ctrl plus Shift gives 0x02 | 0x04 =
     * 0x06, and all four together give 0x0F, which fits the short the mask is sent as.
     */
    public final static int MOD_ALT = 0x01;
    public final static int MOD_CTRL = 0x02;
    public final static int MOD_SHIFT = 0x04;
    public final static int MOD_WIN = 0x08;

    /**
     * States each modifier steps through in this order. UP is off, DOWN applies to the next key
     * only, and LOCKED stays on until the modifier is cycled again.
     */
    public final static int UP = 0;
    public final static int DOWN = 1;
    public final static int LOCKED = 2;
    
    /**
     * Callback run after getMods clears a one-shot DOWN modifier and after every releaseModKeys
     * call.
     */
    public interface KeyStateChangedListener
    {
        void onKeyStateChanged();
    }
    
    /**
     * A single static slot: null means nobody is notified, and assigning a new listener replaces
     * the previous one.
     */
    public static KeyStateChangedListener KeyListener = null;
    
    /**
     * Toggled by the device's own Shift and Alt keys in press(KeyEvent). They affect only the
     * local lookup of the next typed character and are cleared as soon as any other key is
     * handled, so they never reach the remote mask.
     */
    public static boolean localShift = false;
    public static boolean localAlt = false;
    
    /**
     * Maps an Android key code to a virtual-key code. keyDown or keyUp builds it on first use, and
     * a zero entry means the key has no mapping.
     */
    static int[] keyMap = null;
    
    /**
     * Current state of each on-screen modifier. The add methods keep it within UP, DOWN and
     * LOCKED, and the mask methods only ever lower DOWN to UP.
     */
    public static int modAlt = UP;
    public static int modCtrl = UP;
    public static int modShift = UP;
    public static int modWin = UP;
    /**
     * Time of the most recent move to DOWN in addAlt and addWin, used to decide whether the later
     * return to UP counts as a quick tap sequence.
     */
    private static long altTime = 0;
    private static long winTime = 0;

    /**
     * Advances Alt to its next state and returns it. The pre-increment followed by the modulo
     * wraps LOCKED back to UP: 2 becomes 3, and 3 % 3 is 0.
     */
    public static int addAlt()
    {
        modAlt = ++modAlt % 3;
        
        switch (modAlt)
        {
            case DOWN:
            	// Stamps the start of the cycle so the UP case can measure how long the whole UP,
            	// DOWN, LOCKED, UP round took.
            	altTime = System.currentTimeMillis();
                break;
                
            case UP:
                long currTime = System.currentTimeMillis();
                
                // If Alt went DOWN less than 2000 ms ago, a lone left-Alt keystroke with an empty
                // modifier mask is sent; for example, three taps within one second send VK_LMENU,
                // while a slower round just turns Alt off. If getMods reset DOWN to UP in between,
                // the next tap starts again from DOWN with a fresh timestamp.
                if (currTime - altTime < 2000)
                {
                    try
                    {
                        // Any exception from the send is caught and dropped, so the state change
                        // above stands whether or not the message went out.
                        Net.SendMessage(Com.Tags.VKey, new short[] {(short) VK_LMENU, 0});
                    }
                    catch (Exception ex) {}
                }
                
                break;
        }
        
        return modAlt;
    }
    
    /**
     * Same three-state cycle as addAlt, but with no timing and no message.
     */
    public static int addCtrl()
    {
        return modCtrl = ++modCtrl % 3;
    }
    
    public static int addShift()
    {
        return modShift = ++modShift % 3;
    }
    
    /**
     * Mirrors addAlt for the Win modifier: a lone VK_LWIN is sent when the round back to UP
     * finishes within 2000 ms of going DOWN.
     */
    public static int addWin()
    {
        modWin = ++modWin % 3;
        
        switch (modWin)
        {
        	case DOWN:
        	    winTime = System.currentTimeMillis();
        		break;
        	    
            case UP:
                long currTime = System.currentTimeMillis();
                
                if (currTime - winTime < 2000)
                {
                    try
                    {
                        Net.SendMessage(Com.Tags.VKey, new short[] {(short) VK_LWIN, 0});
                    }
                    catch (Exception ex) {}
                }
                
                break;
        }
        
        return modWin;
    }
    
    /**
     * Drops the pending local Shift and Alt toggles without sending anything and without notifying
     * the listener.
     */
    public static void clearLocalMods()
    {
        localAlt = false;
        localShift = false;
    }
    
    /**
     * Builds the MOD_* mask from every modifier that is DOWN or LOCKED and resets the DOWN ones to
     * UP, so a tapped modifier applies to one key. For example, Ctrl DOWN plus Shift LOCKED gives
     * 0x06 and leaves Ctrl UP and Shift LOCKED. The listener is called only when at least one DOWN
     * was cleared, because otherwise no state changed.
     */
    public static int getMods()
    {
        int rtn = 0;
        boolean modsAltered = false;
        if (modAlt > UP)
        {
            rtn |= MOD_ALT;

            if (modAlt == DOWN)
            {
                modAlt = UP;
                modsAltered = true;
            }
        }
        if (modCtrl > UP)
        {
            rtn |= MOD_CTRL;
            
            if (modCtrl == DOWN)
            {
                modCtrl = UP;
                modsAltered = true;
            }
        }
        if (modShift > UP)
        {
            rtn |= MOD_SHIFT;
            
            if (modShift == DOWN)
            {
                modShift = UP;
                modsAltered = true;
            }
        }
        if (modWin > UP)
        {
            rtn |= MOD_WIN;
            
            if (modWin == DOWN)
            {
                modWin = UP;
                modsAltered = true;
            }
        }
        
        if (KeyState.KeyListener != null && modsAltered)
            KeyState.KeyListener.onKeyStateChanged();
    
        return rtn;
    }
    
    /**
     * Produces the same mask with the same DOWN-to-UP reset as getMods, but never calls the
     * listener. pressModKeys relies on this and leaves the notification to releaseModKeys.
     */
    private static int internalGetMods()
    {
        int rtn = 0;
        
        if (modAlt > UP)
        {
            rtn |= MOD_ALT;
            if (modAlt == DOWN)
            {
                modAlt = UP;
            }
        }
        if (modCtrl > UP)
        {
            rtn |= MOD_CTRL;
            
            if (modCtrl == DOWN)
            {
                modCtrl = UP;
            }
        }
        if (modShift > UP)
        {
            rtn |= MOD_SHIFT;
            
            if (modShift == DOWN)
            {
                modShift = UP;
            }
        }
        if (modWin > UP)
        {
            rtn |= MOD_WIN;
            
            if (modWin == DOWN)
            {
                modWin = UP;
            }
        }
        
        return rtn;
    }
    
    /**
     * Sends a ModKeyDown message holding the current mask, consumes any DOWN modifiers, and
     * returns the mask. The caller must later pass that return value to releaseModKeys, because
     * the DOWN modifiers are already reset here and cannot be recovered from state.
     */
    public static int pressModKeys()
    {
        int mods = internalGetMods();
        // A zero mask sends nothing. The mask is at most 0x0F, so the cast to short keeps it
        // intact.
        if (mods > 0)
        {
            try
            {
                Net.SendMessage(Com.Tags.ModKeyDown, new short[] { (short) mods });
            }
            catch (Exception ex) {}
        }
        return mods;

    }
    
    /**
     * Sends ModKeyUp for the mask returned by pressModKeys and then always notifies the listener,
     * even for a zero mask, so the DOWN-to-UP changes made silently by internalGetMods get
     * reported.
     */
    public static void releaseModKeys(int mods)
    {
        if (mods > 0)
        {
            try
            {
                Net.SendMessage(Com.Tags.ModKeyUp, new short[] { (short) mods });
            }
            catch (Exception ex) {}
        }
                
        if (KeyState.KeyListener != null)
            KeyState.KeyListener.onKeyStateChanged();
    }

    /**
     * Sends one virtual key in a VKey message together with the current mask. Calling getMods
     * consumes any DOWN modifiers and may notify the listener before the send happens.
     */
    public static void press(int vKey) {
        int remoteMods = KeyState.getMods();
        
        try
        {
            Net.SendMessage(Com.Tags.VKey, new short[] {(short) vKey, (short) remoteMods});
        }
        catch (Exception ex) {}
    }
    
    /**
     * Handles a key from the device keyboard and always returns true, reporting the event as
     * consumed. Shift and Alt only toggle the local flags and send nothing. Every other key first
     * takes the remote mask through getMods, so DOWN modifiers are used up even when no message
     * follows.
     */
    public static boolean press(KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                localShift = !localShift;
                break;
                
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                localAlt = !localAlt;
                break;
                
            default:
                int remoteMods = KeyState.getMods();
                
                // Enter, Delete, Tab and the charset key are sent as CharKey messages carrying a
                // virtual-key code, with 0x40 OR-ed into the mask word. That bit lies above the
                // four MOD_* bits, so it never collides with them, and the printable-character
                // branch below never sets it.
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    try
                    {
                        Net.SendMessage(Com.Tags.CharKey, new short[] {(short) VK_RETURN, (short) (remoteMods | 0x40)});
                    }
                    catch (Exception ex) {}
                }
                else if (keyCode == KeyEvent.KEYCODE_DEL)
                {
                    try
                    {
                        Net.SendMessage(Com.Tags.CharKey, new short[] {(short) VK_BACK, (short) (remoteMods | 0x40)});
                    }
                    catch (Exception ex) {}
                }
                else if (keyCode == KeyEvent.KEYCODE_TAB)
                {
                    try
                    {
                        Net.SendMessage(Com.Tags.CharKey, new short[] {(short) VK_TAB, (short) (remoteMods | 0x40)});
                    }
                    catch (Exception ex) {}
                }
                else if (keyCode == KeyEvent.KEYCODE_SWITCH_CHARSET)
                {
                    try
                    {
                        Net.SendMessage(Com.Tags.CharKey, new short[] {(short) VK_UNDERSCORE, (short) (remoteMods | 0x40)});
                    }
                    catch (Exception ex) {}
                }
                else
                {
                    // Local Shift and Alt are merged into the event's meta state before the
                    // character lookup; for example, tapping Shift and then 'a' looks the key up
                    // with META_SHIFT_ON set.
                    int meta = event.getMetaState();
                    
                    if (localShift)
                        meta = meta | KeyEvent.META_SHIFT_ON;

                    if (localAlt)
                        meta = meta | KeyEvent.META_ALT_ON;
                    
                    // The local toggles are cleared before the lookup result is checked, so they
                    // apply to exactly one key even when that key yields no character.
                    localShift = false;
                    localAlt = false;
                    
                    int charVal = event.getUnicodeChar(meta);
                    // getUnicodeChar returns 0 when the key produces no character. That case, and
                    // any negative result, sends nothing.
                    if (charVal > 0)
                    {
                        char ch = (char) charVal;
                                
                        try
                        {
                            // The character goes out as a single UTF-16 code unit with the plain
                            // remote mask.
                            Net.SendMessage(Com.Tags.CharKey, new short[] {(short) ch, (short) remoteMods});
                        }
                        catch (Exception ex) {}
                    }
                }
                
                break;

        }
        
        return true;
        
    }

    /**
     * Translates an Android key code through keyMap and sends a KeyDown message with the virtual
     * key. It returns false and sends nothing when the code has no nonzero entry.
     */
    static boolean keyDown(int keycode)
    {
        if (keyMap == null) buildKeyMap();

        // key codes outside the table have no mapping
        if (keycode < 0 || keycode >= keyMap.length) return false;

        int vk = keyMap[keycode];
        boolean result = true;
        
        if (vk > 0)
        {
            Net.SendMessage(Com.Tags.KeyDown, new short[] {(short) vk});
        }
        else
        {
            result = false;
        }
        
        return result;
    }
    
    /**
     * Release counterpart of keyDown, with the same lookup and return rule. Because the table
     * never changes once built, the same key code gives the same true or false result in both
     * methods.
     */
    static boolean keyUp(int keycode)
    {
        if (keyMap == null) buildKeyMap();

        // key codes outside the table have no mapping
        if (keycode < 0 || keycode >= keyMap.length) return false;

        int vk = keyMap[keycode];
        boolean result = true;

        if (vk > 0)
        {
            Net.SendMessage(Com.Tags.KeyUp, new short[] {(short) vk});
        }
        else
        {
            result = false;
        }
        
        return result;
    }
    
    /**
     * Fills a 256-entry table indexed by Android key code, so every constant used as an index here
     * must be below 256 or the build throws. Several Android keys share one target, so the remote
     * side cannot tell them apart. For example, ESCAPE and BREAK both give VK_ESCAPE, and
     * MEDIA_PLAY, MEDIA_PAUSE and MEDIA_PLAY_PAUSE all give VK_MEDIA_PLAY_PAUSE.
     */
    static void buildKeyMap()
    {
        // Entries not assigned below stay 0, which keyDown and keyUp read as unmapped.
        keyMap = new int[256];
        keyMap[KeyEvent.KEYCODE_0] = VK_0;
        keyMap[KeyEvent.KEYCODE_1] = VK_1;
        keyMap[KeyEvent.KEYCODE_2] = VK_2;
        keyMap[KeyEvent.KEYCODE_3] = VK_3;
        keyMap[KeyEvent.KEYCODE_4] = VK_4;
        keyMap[KeyEvent.KEYCODE_5] = VK_5;
        keyMap[KeyEvent.KEYCODE_6] = VK_6;
        keyMap[KeyEvent.KEYCODE_7] = VK_7;
        keyMap[KeyEvent.KEYCODE_8] = VK_8;
        keyMap[KeyEvent.KEYCODE_9] = VK_9;
        keyMap[KeyEvent.KEYCODE_A] = VK_A;
        keyMap[KeyEvent.KEYCODE_B] = VK_B;
        keyMap[KeyEvent.KEYCODE_C] = VK_C;
        keyMap[KeyEvent.KEYCODE_D] = VK_D;
        keyMap[KeyEvent.KEYCODE_E] = VK_E;
        keyMap[KeyEvent.KEYCODE_F] = VK_F;
        keyMap[KeyEvent.KEYCODE_G] = VK_G;
        keyMap[KeyEvent.KEYCODE_H] = VK_H;
        keyMap[KeyEvent.KEYCODE_I] = VK_I;
        keyMap[KeyEvent.KEYCODE_J] = VK_J;
        keyMap[KeyEvent.KEYCODE_K] = VK_K;
        keyMap[KeyEvent.KEYCODE_L] = VK_L;
        keyMap[KeyEvent.KEYCODE_M] = VK_M;
        keyMap[KeyEvent.KEYCODE_N] = VK_N;
        keyMap[KeyEvent.KEYCODE_O] = VK_O;
        keyMap[KeyEvent.KEYCODE_P] = VK_P;
        keyMap[KeyEvent.KEYCODE_Q] = VK_Q;
        keyMap[KeyEvent.KEYCODE_R] = VK_R;
        keyMap[KeyEvent.KEYCODE_S] = VK_S;
        keyMap[KeyEvent.KEYCODE_T] = VK_T;
        keyMap[KeyEvent.KEYCODE_U] = VK_U;
        keyMap[KeyEvent.KEYCODE_V] = VK_V;
        keyMap[KeyEvent.KEYCODE_W] = VK_W;
        keyMap[KeyEvent.KEYCODE_X] = VK_X;
        keyMap[KeyEvent.KEYCODE_Y] = VK_Y;
        keyMap[KeyEvent.KEYCODE_Z] = VK_Z;
        // Physical modifier keys map to left- or right-specific codes and travel as plain KeyDown
        // and KeyUp messages, separate from the MOD_* mask.
        keyMap[KeyEvent.KEYCODE_ALT_LEFT] = VK_LMENU;
        keyMap[KeyEvent.KEYCODE_ALT_RIGHT] = VK_RMENU;
        keyMap[KeyEvent.KEYCODE_BACKSLASH] = VK_OEM_102;
        keyMap[KeyEvent.KEYCODE_BREAK] = VK_ESCAPE;
        keyMap[KeyEvent.KEYCODE_CAPS_LOCK] = VK_CAPITAL;
        keyMap[KeyEvent.KEYCODE_CLEAR] = VK_CLEAR;
        keyMap[KeyEvent.KEYCODE_COMMA] = VK_OEM_COMMA;
        keyMap[KeyEvent.KEYCODE_CTRL_LEFT] = VK_LCONTROL;
        keyMap[KeyEvent.KEYCODE_CTRL_RIGHT] = VK_RCONTROL;
        keyMap[KeyEvent.KEYCODE_DEL] = VK_BACK;
        keyMap[KeyEvent.KEYCODE_DPAD_DOWN] = VK_DOWN;
        keyMap[KeyEvent.KEYCODE_DPAD_LEFT] = VK_LEFT;
        keyMap[KeyEvent.KEYCODE_DPAD_RIGHT] = VK_RIGHT;
        keyMap[KeyEvent.KEYCODE_DPAD_UP] = VK_UP;
        keyMap[KeyEvent.KEYCODE_ENTER] = VK_RETURN;
        keyMap[KeyEvent.KEYCODE_ENVELOPE] = VK_LAUNCH_MAIL;
        keyMap[KeyEvent.KEYCODE_EQUALS] = VK_OEM_PLUS;
        keyMap[KeyEvent.KEYCODE_ESCAPE] = VK_ESCAPE;
        keyMap[KeyEvent.KEYCODE_F1] = VK_F1;
        keyMap[KeyEvent.KEYCODE_F2] = VK_F2;
        keyMap[KeyEvent.KEYCODE_F3] = VK_F3;
        keyMap[KeyEvent.KEYCODE_F4] = VK_F4;
        keyMap[KeyEvent.KEYCODE_F5] = VK_F5;
        keyMap[KeyEvent.KEYCODE_F6] = VK_F6;
        keyMap[KeyEvent.KEYCODE_F7] = VK_F7;
        keyMap[KeyEvent.KEYCODE_F8] = VK_F8;
        keyMap[KeyEvent.KEYCODE_F9] = VK_F9;
        keyMap[KeyEvent.KEYCODE_F10] = VK_F10;
        keyMap[KeyEvent.KEYCODE_F11] = VK_F11;
        keyMap[KeyEvent.KEYCODE_F12] = VK_F12;
        keyMap[KeyEvent.KEYCODE_FORWARD_DEL] = VK_DELETE;
        keyMap[KeyEvent.KEYCODE_GRAVE] = VK_OEM_3;
        keyMap[KeyEvent.KEYCODE_HOME] = VK_HOME;
        keyMap[KeyEvent.KEYCODE_INSERT] = VK_INSERT;
        keyMap[KeyEvent.KEYCODE_LEFT_BRACKET] = VK_OEM_4;
        keyMap[KeyEvent.KEYCODE_MEDIA_NEXT] = VK_MEDIA_NEXT_TRACK;
        keyMap[KeyEvent.KEYCODE_MEDIA_PAUSE] = VK_MEDIA_PLAY_PAUSE;
        keyMap[KeyEvent.KEYCODE_MEDIA_PLAY] = VK_MEDIA_PLAY_PAUSE;
        keyMap[KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE] = VK_MEDIA_PLAY_PAUSE;
        keyMap[KeyEvent.KEYCODE_MEDIA_PREVIOUS] = VK_MEDIA_PREV_TRACK;
        keyMap[KeyEvent.KEYCODE_MEDIA_STOP] = VK_MEDIA_STOP;
        // META_LEFT and WINDOW both map to VK_LWIN.
        keyMap[KeyEvent.KEYCODE_META_LEFT] = VK_LWIN;
        keyMap[KeyEvent.KEYCODE_META_RIGHT] = VK_RWIN;
        keyMap[KeyEvent.KEYCODE_MINUS] = VK_OEM_MINUS;
        keyMap[KeyEvent.KEYCODE_MOVE_END] = VK_END;
        keyMap[KeyEvent.KEYCODE_MOVE_HOME] = VK_HOME;
        keyMap[KeyEvent.KEYCODE_NUM] = VK_NUMLOCK;
        keyMap[KeyEvent.KEYCODE_NUMPAD_0] = VK_NUMPAD0;
        keyMap[KeyEvent.KEYCODE_NUMPAD_1] = VK_NUMPAD1;
        keyMap[KeyEvent.KEYCODE_NUMPAD_2] = VK_NUMPAD2;
        keyMap[KeyEvent.KEYCODE_NUMPAD_3] = VK_NUMPAD3;
        keyMap[KeyEvent.KEYCODE_NUMPAD_4] = VK_NUMPAD4;
        keyMap[KeyEvent.KEYCODE_NUMPAD_5] = VK_NUMPAD5;
        keyMap[KeyEvent.KEYCODE_NUMPAD_6] = VK_NUMPAD6;
        keyMap[KeyEvent.KEYCODE_NUMPAD_7] = VK_NUMPAD7;
        keyMap[KeyEvent.KEYCODE_NUMPAD_8] = VK_NUMPAD8;
        keyMap[KeyEvent.KEYCODE_NUMPAD_9] = VK_NUMPAD9;
        keyMap[KeyEvent.KEYCODE_NUMPAD_ADD] = VK_ADD;
        // NUMPAD_COMMA reuses VK_OEM_COMMA and NUMPAD_EQUALS reuses VK_OEM_PLUS, because no
        // numpad-specific code exists for them above.
        keyMap[KeyEvent.KEYCODE_NUMPAD_COMMA] = VK_OEM_COMMA;
        keyMap[KeyEvent.KEYCODE_NUMPAD_DIVIDE] = VK_DIVIDE;
        keyMap[KeyEvent.KEYCODE_NUMPAD_DOT] = VK_DECIMAL;
        keyMap[KeyEvent.KEYCODE_NUMPAD_ENTER] = VK_RETURN;
        keyMap[KeyEvent.KEYCODE_NUMPAD_EQUALS] = VK_OEM_PLUS;
        keyMap[KeyEvent.KEYCODE_NUMPAD_MULTIPLY] = VK_MULTIPLY;
        keyMap[KeyEvent.KEYCODE_NUMPAD_SUBTRACT] = VK_SUBTRACT;
        keyMap[KeyEvent.KEYCODE_NUM_LOCK] = VK_NUMLOCK;
        keyMap[KeyEvent.KEYCODE_PAGE_DOWN] = VK_NEXT;
        keyMap[KeyEvent.KEYCODE_PAGE_UP] = VK_PRIOR;
        keyMap[KeyEvent.KEYCODE_PERIOD] = VK_OEM_PERIOD;
        keyMap[KeyEvent.KEYCODE_RIGHT_BRACKET] = VK_OEM_6;
        keyMap[KeyEvent.KEYCODE_SCROLL_LOCK] = VK_SCROLL;
        keyMap[KeyEvent.KEYCODE_SEMICOLON] = VK_OEM_1;
        keyMap[KeyEvent.KEYCODE_SHIFT_LEFT] = VK_LSHIFT;
        keyMap[KeyEvent.KEYCODE_SHIFT_RIGHT] = VK_RSHIFT;
        keyMap[KeyEvent.KEYCODE_SPACE] = VK_SPACE;
        keyMap[KeyEvent.KEYCODE_TAB] = VK_TAB;
        keyMap[KeyEvent.KEYCODE_VOLUME_DOWN] = VK_VOLUME_DOWN;
        keyMap[KeyEvent.KEYCODE_VOLUME_MUTE] = VK_VOLUME_MUTE;
        keyMap[KeyEvent.KEYCODE_VOLUME_UP] = VK_VOLUME_UP;
        keyMap[KeyEvent.KEYCODE_WINDOW] = VK_LWIN;
    }
}
