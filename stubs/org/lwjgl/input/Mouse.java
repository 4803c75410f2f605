// Stand-in for LWJGL 2's Mouse (host stand-in, written from the mod's calls): a mouse device whose
// position (display pixels, y up), buttons and current event the host sets.
package org.lwjgl.input;

public final class Mouse {
    private static int x;
    private static int y;
    private static final boolean[] BUTTONS = new boolean[3];
    private static int eventX;
    private static int eventY;
    private static int eventButton = -1;
    private static int eventDWheel;
    private static boolean eventButtonState;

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

    public static int getEventX() {
        return eventX;
    }

    public static int getEventY() {
        return eventY;
    }

    public static int getEventButton() {
        return eventButton;
    }

    public static int getEventDWheel() {
        return eventDWheel;
    }

    public static boolean getEventButtonState() {
        return eventButtonState;
    }

    /** The host's side: the pointer moves to display pixels (x, y), y counted from the bottom. */
    public static void setPosition(int newX, int newY) {
        x = newX;
        y = newY;
    }

    /** The host's side: a button goes down or up. */
    public static void setButtonDown(int button, boolean down) {
        BUTTONS[button] = down;
    }

    /**
     * The host's side: the event being dispatched, at display pixels (x, y) with y up; button -1
     * for none (a move or a wheel turn), pressed tells a press from a release, dWheel 0 for none.
     * The pointer moves there and the button state follows.
     */
    public static void setEvent(int newX, int newY, int button, boolean pressed, int dWheel) {
        eventX = newX;
        eventY = newY;
        x = newX;
        y = newY;
        eventButton = button;
        eventButtonState = button != -1 && pressed;
        eventDWheel = dWheel;
        if (button >= 0 && button < BUTTONS.length) {
            BUTTONS[button] = pressed;
        }
    }
}
