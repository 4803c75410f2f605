// Stand-in for LWJGL 2's Keyboard (host stand-in, written from the mod's calls): a keyboard device
// whose held keys and queued key events the host sets.
package org.lwjgl.input;

import java.util.ArrayDeque;
import java.util.Deque;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

public final class Keyboard {
    public static final int KEY_ESCAPE = 1;
    public static final int KEY_BACK = 14;
    public static final int KEY_TAB = 15;
    public static final int KEY_A = 30;
    public static final int KEY_C = 46;
    public static final int KEY_F = 33;
    public static final int KEY_V = 47;
    public static final int KEY_X = 45;
    public static final int KEY_RETURN = 28;
    public static final int KEY_LCONTROL = 29;
    public static final int KEY_LSHIFT = 42;
    public static final int KEY_RSHIFT = 54;
    public static final int KEY_LMENU = 56;
    public static final int KEY_SPACE = 57;
    public static final int KEY_NUMPADENTER = 156;
    public static final int KEY_RCONTROL = 157;
    public static final int KEY_RMENU = 184;
    public static final int KEY_HOME = 199;
    public static final int KEY_UP = 200;
    public static final int KEY_LEFT = 203;
    public static final int KEY_RIGHT = 205;
    public static final int KEY_END = 207;
    public static final int KEY_DOWN = 208;
    public static final int KEY_DELETE = 211;

    private static final IntOpenHashSet DOWN = new IntOpenHashSet();
    private static boolean repeatEvents;
    private static final Deque<int[]> QUEUE = new ArrayDeque<>();
    private static int eventKey;
    private static char eventCharacter;
    private static boolean eventKeyState;

    private Keyboard() {
    }

    public static boolean isKeyDown(int key) {
        return DOWN.contains(key);
    }

    public static void enableRepeatEvents(boolean enable) {
        // The flag is only stored and filters nothing, so the host's queue alone decides which
        // events come, whereas LWJGL drops the device's repeated key-down events unless repeats
        // are enabled.
        repeatEvents = enable;
    }

    public static boolean areRepeatEventsEnabled() {
        return repeatEvents;
    }

    public static int getEventKey() {
        return eventKey;
    }

    public static char getEventCharacter() {
        return eventCharacter;
    }

    public static boolean getEventKeyState() {
        return eventKeyState;
    }

    /** The host's side of the device: a key goes down or up. */
    public static void setKeyDown(int key, boolean down) {
        if (down) {
            DOWN.add(key);
        } else {
            DOWN.remove(key);
        }
    }

    /** Makes the next queued key event current, its key held or not with it; false when none. */
    public static boolean next() {
        int[] event = QUEUE.poll();
        if (event == null) {
            return false;
        }
        eventKey = event[0];
        eventCharacter = (char) event[1];
        eventKeyState = event[2] != 0;
        // Here the held state changes only as events are read, unlike LWJGL, where isKeyDown
        // follows the device state polled each frame.
        setKeyDown(eventKey, eventKeyState);
        return true;
    }

    /** The host's side: queues a key going down (with its typed character) or up. */
    public static void addEvent(int key, char character, boolean pressed) {
        QUEUE.add(new int[] { key, character, pressed ? 1 : 0 });
    }
}
