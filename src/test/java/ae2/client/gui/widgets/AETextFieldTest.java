/*
 * Exercises AETextField through its key handling: change notification with a validator, horizontal
 * scrolling as text grows, and the search history, which records entries on Return, opens on Down
 * and is picked by keyboard or mouse.
 */
package ae2.client.gui.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

import ae2.client.gui.style.GuiStyleManager;

import net.minecraft.client.gui.FontRenderer;

class AETextFieldTest {
    private static AETextField field() {
        var field = new AETextField(GuiStyleManager.loadStyleDoc("/screens/terminals/terminal.json"),
                new FontRenderer(), 10, 10, 60, 12);
        // The field is focused so that the key calls below are taken as typing.
        field.func_146195_b(true);
        return field;
    }

    private static void type(AETextField field, String text) {
        for (char c : text.toCharArray()) {
            // Each character goes in as a typed key with key code 0, as a plain keystroke would.
            field.func_146201_a(c, 0);
        }
    }

    @Test
    void responderHearsEachChangeAndValidatorRefuses() {
        var field = field();
        List<String> heard = new ObjectArrayList<>();
        field.setResponder(heard::add);
        // Only all-digit text is accepted. Trace: "1" is heard, "x" is refused and heard nothing,
        // "2" gives "12", and Backspace gives "1".
        field.func_175205_a(text -> text.chars().allMatch(Character::isDigit));
        type(field, "1x2");
        field.func_146201_a('\0', Keyboard.KEY_BACK);
        // Moving the cursor is no change; setting the same text is none either.
        field.func_146201_a('\0', Keyboard.KEY_LEFT);
        field.func_146180_a("1");
        assertEquals(List.of("1", "12", "1"), heard);
        // The field is 52 px of text at 6 px a character, so typing on scrolls the start.
        field.func_175205_a(text -> true);
        field.func_146180_a("");
        type(field, "abcdefghijkl");
        // About 52 / 6 = 8 characters fit, so after 12 letters the visible start has moved 12 − 8
        // = 4.
        assertEquals(4, field.getLineScrollOffset());
    }

    @Test
    void searchHistoryRecallsEnteredSearches() {
        var field = field();
        field.setSearchHistoryEnabled(true);
        type(field, "iron");
        // Return records the search but is left for the caller to end editing with.
        assertFalse(field.onSearchHistoryKey(Keyboard.KEY_RETURN));
        field.func_146180_a("gold");
        // "gold" is now the newest entry and "iron" the older one.
        field.onSearchHistoryKey(Keyboard.KEY_RETURN);
        field.func_146180_a("");
        // The history list has no bounds until it is opened.
        assertTrue(field.getSearchHistoryBounds().isEmpty());

        assertTrue(field.onSearchHistoryKey(Keyboard.KEY_DOWN));
        field.drawSearchHistory(new Rectangle(0, 0, 200, 200), 0, 0);
        // Newest first, one 10 px row each, right below the field.
        assertEquals(new Rectangle(10, 22, 60, 20), field.getSearchHistoryBounds());
        assertTrue(field.onSearchHistoryKey(Keyboard.KEY_DOWN));
        // The second Down selected the second-newest entry, "iron", and Return puts it into the
        // field and closes the list.
        assertTrue(field.onSearchHistoryKey(Keyboard.KEY_RETURN));
        assertEquals("iron", field.func_146179_b());
        assertTrue(field.getSearchHistoryBounds().isEmpty());

        field.onSearchHistoryKey(Keyboard.KEY_DOWN);
        field.drawSearchHistory(new Rectangle(0, 0, 200, 200), 0, 0);
        // y 25 falls in the first row (22 to 31), which holds the newest entry, "gold".
        assertTrue(field.onSearchHistoryMouseDown(15, 25, 0));
        assertEquals("gold", field.func_146179_b());
    }
}
