// Stand-in for LWJGL 2's Mouse (host stand-in, written from the mod's calls): a mouse device. The
// host queues events (display pixels, y up); next() makes the oldest one current, moving the
// pointer and the button state with it.
package org.lwjgl.input;

import java.util.ArrayDeque;
import java.util.Deque;

public final class Mouse {
    private record Event(int x, int y, int button, boolean pressed, int dWheel) {
    }

    private static final Deque<Event> QUEUE = new ArrayDeque<>();
    private static final boolean[] BUTTONS = new boolean[3];
    private static int x;
    private static int y;
    private static Event current = new Event(0, 0, -1, false, 0);

    private Mouse() {
    }

    public static int getX() {
        return x;
    }

    public static int getY() {
        return y;
    }

    public static boolean isButtonDown(int button) {
        return button >= 0 && button < BUTTONS.length && BUTTONS[button];
    }

    /** Makes the next queued event current; false when there is none. */
    public static boolean next() {
        Event event = QUEUE.poll();
        if (event == null) {
            return false;
        }
        current = event;
        // Here the pointer moves only as events are read, unlike LWJGL, where getX and getY give
        // the position polled each frame.
        x = event.x;
        y = event.y;
        if (event.button >= 0 && event.button < BUTTONS.length) {
            BUTTONS[event.button] = event.pressed;
        }
        return true;
    }

    public static int getEventX() {
        return current.x;
    }

    public static int getEventY() {
        return current.y;
    }

    public static int getEventButton() {
        return current.button;
    }

    public static boolean getEventButtonState() {
        return current.pressed;
    }

    public static int getEventDWheel() {
        return current.dWheel;
    }

    /**
     * The host's side: queues an event at display pixels (x, y), y up; button -1 for a move or a
     * wheel turn, pressed telling a press from a release, dWheel 0 for no turn.
     */
    public static void addEvent(int eventX, int eventY, int button, boolean pressed, int dWheel) {
        QUEUE.add(new Event(eventX, eventY, button, button != -1 && pressed, dWheel));
    }
}
