/*
 * Builds a VerticalButtonBar of a plain button, a hidden button and a toggle, then checks how the
 * shown buttons are stacked, the exclusion zone the bar reports, tooltip lookup by point, and
 * which releases fire the buttons' actions.
 */
package ae2.client.gui.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Rectangle;
import java.util.List;

import it.unimi.dsi.fastutil.booleans.BooleanArrayList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import org.junit.jupiter.api.Test;

import ae2.client.Point;
import ae2.client.gui.Icon;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

class VerticalButtonBarTest {
    @Test
    void barStacksShownButtonsAndReleasesFireEnabledOnes() {
        var presses = new int[1];
        var toggles = new BooleanArrayList();
        // The press counter is a one-element array so the lambda can change it.
        var simple = new SimpleIconButton(Icon.TYPE_FILTER_ALL, new TextComponentString("Types"),
                () -> List.of(new TextComponentString("Types")), () -> presses[0]++);
        var hidden = new SimpleIconButton(Icon.S_CLEAR, new TextComponentString("Clear"), List::of, () -> {
        });
        var toggle = new ToggleButton(Icon.LOCKED, Icon.UNLOCKED, toggles::add);
        toggle.setTooltipOn(List.of(new TextComponentString("Frozen")));
        var bar = new VerticalButtonBar();
        bar.add(simple);
        bar.add(hidden);
        bar.add(toggle);
        hidden.setVisibility(false);
        bar.setPosition(new Point(200, 10));
        // Room for all three buttons, shown or not: 2 + 16 + 2 + 16 + 2 + 16 + 2.
        assertEquals(56, bar.getMinimumHeight());
        bar.updateBeforeRender();
        List<Rectangle> zones = new ObjectArrayList<>();
        bar.addExclusionZones(zones, new Rectangle(5, 5, 0, 0));
        // Only two buttons are shown: height 2 + 16 + 2 + 16 + 2 = 38, width 2 + 16 + 2 = 20, and
        // the rectangle passed in shifts the bar at (200, 10) by 5 on each axis.
        assertEquals(List.of(new Rectangle(205, 15, 20, 38)), zones);
        // The hidden button takes no place: the toggle is the second shown button, at y 10 + 2 +
        // 16 + 2 = 30.
        assertEquals(new Rectangle(202, 30, 16, 16), toggle.getTooltipArea());

        toggle.func_146118_a(0, 0);
        assertEquals(List.<ITextComponent>of(new TextComponentString("Frozen")), bar.getTooltip(210, 35).content());
        // y 60 is below both shown buttons, so there is no tooltip.
        assertNull(bar.getTooltip(210, 60));
        simple.func_146118_a(0, 0);
        simple.field_146124_l = false;
        simple.func_146118_a(0, 0);
        // The release after disabling did not count, so the plain button fired once.
        assertEquals(1, presses[0]);
        // The toggle fired once and reported true.
        assertEquals(BooleanArrayList.of(true), toggles);
    }
}
