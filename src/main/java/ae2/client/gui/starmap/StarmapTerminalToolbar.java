/*
 * Builds and runs a vertical rail of terminal setting buttons for the starmap screen, together
 * with the two popups it can open: a grid picker for one setting's value and a key-type selection
 * window. The constructor adds the buttons in rail order and measures the rail once, so railBounds
 * and minimumHeight stay fixed afterwards. The host screen passes drawing, clicks, drags, releases
 * and tooltips in here. Clicks and tooltips check an open setting popup first, then the type
 * window, then the rail. Each button action stores its value in the config manager or AEConfig and
 * then runs refreshView so the host can rebuild its view.
 */
package ae2.client.gui.starmap;

import ae2.api.config.Setting;
import ae2.api.config.Settings;
import ae2.api.config.SortDir;
import ae2.api.config.SortOrder;
import ae2.api.config.TerminalStyle;
import ae2.api.config.ViewItems;
import ae2.api.stacks.AEKeyType;
import ae2.api.util.IConfigManager;
import ae2.client.Point;
import ae2.client.gui.AEBaseGui;
import ae2.client.gui.Icon;
import ae2.client.gui.Tooltip;
import ae2.client.gui.me.common.GuiMEStorage;
import ae2.client.gui.me.common.KeyTypeSelectionWindow;
import ae2.client.gui.widgets.GridSelectionPopup;
import ae2.client.gui.widgets.IconButton;
import ae2.client.gui.widgets.SettingToggleButton;
import ae2.client.gui.widgets.SimpleIconButton;
import ae2.client.gui.widgets.ToggleButton;
import ae2.client.gui.widgets.VerticalButtonBar;
import ae2.container.me.common.ContainerMEStorage;
import ae2.core.AEConfig;
import ae2.core.localization.ButtonToolTips;
import ae2.core.localization.GuiText;
import ae2.core.network.InitNetwork;
import ae2.core.network.serverbound.ConfigValueServerPacket;
import ae2.util.Platform;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.awt.Rectangle;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

import org.jetbrains.annotations.Nullable;

final class StarmapTerminalToolbar {
    /**
     * An empty rectangle at 0,0, passed wherever the rail or the type window asks for an origin,
     * so their coordinates are used with no offset.
     */
    private static final Rectangle ORIGIN = new Rectangle();

    private final ContainerMEStorage container;
    private final GuiStarmap screen;
    private final Runnable refreshView;
    private final IConfigManager config;
    private final VerticalButtonBar rail = new VerticalButtonBar();
    private final ObjectList<IconButton> buttons = new ObjectArrayList<>();
    private final SettingToggleButton<SortOrder> sort;
    private final SettingToggleButton<ViewItems> view;
    private final SettingToggleButton<SortDir> direction;
    private final SettingToggleButton<TerminalStyle> size;
    private final ToggleButton freeze;
    private final Rectangle railBounds;
    private final int minimumHeight;
    /**
     * Non-null while a grid picker for a setting is open; SidebarSetting.openSelectionPopup sets
     * it, and closePopup or the next click clears it.
     */
    private GridSelectionPopup<?> settingPopup;
    /**
     * The button that took the last press, so release can hand it the mouse-up even after the
     * cursor has moved off it.
     */
    private IconButton pressedButton;
    /**
     * Together with viewportBottom, these are the far corner used when a setting popup is laid out
     * from 0,0.
     */
    private int viewportRight;
    private int viewportBottom;
    private Rectangle viewport = new Rectangle();
    /**
     * Created on the first click of the type filter button that does not cycle the types, then
     * kept; closing it only hides it.
     */
    private @Nullable KeyTypeSelectionWindow<?> typeWindow;

    /**
     * Buttons are added in the order they appear on the rail. The type filter button is added only
     * when the container allows type filtering, and it keeps no field of its own. The sort button
     * offers only the orders that Platform reports as available.
     */
    StarmapTerminalToolbar(GuiStarmap screen, ContainerMEStorage container, Runnable refreshView, Point position) {
        this.container = container;
        this.screen = screen;
        this.refreshView = refreshView;
        this.config = container.getConfigManager();
        this.sort = this.add(new SidebarSetting<>(Settings.SORT_BY, this.config.getSetting(Settings.SORT_BY), Platform::isSortOrderAvailable, this::cycleSetting));
        this.view = this.add(new SidebarSetting<>(Settings.VIEW_MODE, this.config.getSetting(Settings.VIEW_MODE), this::cycleSetting));
        if (container.canConfigureTypeFilter()) {
            this.add(new SimpleIconButton(Icon.TYPE_FILTER_ALL, GuiText.ConfigureVisibleTypes.text(), this::typeTooltip, this::selectTypes));
        }
        this.direction = this.add(new SidebarSetting<>(Settings.SORT_DIRECTION, this.config.getSetting(Settings.SORT_DIRECTION), this::cycleSetting));
        // The freeze state is saved to the client config, and the view is refreshed so it takes
        // effect at once.
        this.freeze = this.add(new ToggleButton(Icon.LOCKED, Icon.UNLOCKED, frozen -> {
            AEConfig.instance().setTerminalDisplayFrozen(frozen);
            refreshView.run();
        }));
        this.freeze.setTooltipOn(ObjectList.of(ButtonToolTips.TerminalDisplayFreeze.text(), ButtonToolTips.TerminalDisplayFreezeOn.text()));
        this.freeze.setTooltipOff(ObjectList.of(ButtonToolTips.TerminalDisplayFreeze.text(), ButtonToolTips.TerminalDisplayFreezeOff.text()));
        // Terminal style comes from AEConfig rather than the config manager, so it is cycled by
        // cycleSize, which sends no packet.
        this.size = this.add(new SidebarSetting<>(Settings.TERMINAL_STYLE, AEConfig.instance().getTerminalStyle(), this::cycleSize));
        this.rail.setPosition(position);
        // Includes the rail's y offset: a rail at y 20 with a minimum height of 140 gives 160.
        this.minimumHeight = position.y() + this.rail.getMinimumHeight();
        // The rail is updated once before its exclusion zones are read; the first zone becomes
        // railBounds, the fixed hit area used by contains, bounds and click.
        this.rail.updateBeforeRender();
        ObjectArrayList<Rectangle> zones = new ObjectArrayList<>();
        this.rail.addExclusionZones(zones, ORIGIN);
        this.railBounds = zones.getFirst();
    }

    /**
     * Unchanged areas are ignored. The stored copy is not affected when the caller later mutates
     * the argument. viewportRight and viewportBottom hold the right and bottom edges, e.g. (10,
     * 20, 300, 200) gives 310 and 220.
     */
    void setViewport(Rectangle area) {
        if (this.viewport.equals(area)) {
            return;
        }
        this.viewport = new Rectangle(area);
        this.viewportRight = area.x + area.width;
        this.viewportBottom = area.y + area.height;
        // The type window follows the new viewport at once, whether it is shown or hidden.
        if (this.typeWindow != null) {
            this.typeWindow.setEmbeddedViewport(this.viewport);
        }
    }

    /**
     * Reports whether the type window wants every mouse-up event, so the caller can keep sending
     * drag and release events here.
     */
    boolean draggingPopup() {
        return this.typeWindow != null && this.typeWindow.wantsAllMouseUpEvents();
    }

    boolean drag(Point mouse, int button) {
        return this.typeWindow != null && this.typeWindow.onMouseDrag(mouse, button);
    }

    /**
     * A pending rail button gets the release first. The field is cleared before delivery, so a
     * second release cannot reach that button. The type window sees the release only when no rail
     * button is pending, and a release it handles refreshes the view.
     */
    void release(Point mouse, int button) {
        IconButton pressed = this.pressedButton;
        this.pressedButton = null;
        if (pressed != null) {
            pressed.func_146118_a(mouse.x(), mouse.y());
        } else if (this.typeWindow != null && this.typeWindow.onMouseUp(mouse, button)) {
            this.refreshView.run();
        }
    }

    boolean hasSettingPopup() {
        return this.settingPopup != null;
    }

    /**
     * When GuiScreen.func_146272_n() is true, the visible key types are cycled in place and no
     * window opens. Otherwise, a click while any popup is open only closes it, so this button
     * toggles the window. The window is bound to the current viewport again each time it opens at
     * 0,4.
     */
    private void selectTypes() {
        if (GuiScreen.func_146272_n()) {
            GuiMEStorage.cycleVisibleKeyTypes(this.container);
            this.refreshView.run();
            return;
        }
        if (!this.closePopup()) {
            if (this.typeWindow == null) {
                this.typeWindow = new KeyTypeSelectionWindow<>(this.screen, GuiText.ConfigureVisibleTypes.text());
            }
            this.typeWindow.setEmbeddedViewport(this.viewport);
            this.typeWindow.openAt(new Point(0, 4));
        }
    }

    int minimumHeight() {
        return this.minimumHeight;
    }

    /**
     * Keeps the rail and the buttons list in the same order; the list drives drawing and click
     * hit-testing, while the rail handles layout, background and tooltips.
     */
    private <B extends IconButton> B add(B button) {
        this.rail.add(button);
        this.buttons.add(button);
        return button;
    }

    /**
     * The second line joins the enabled key type names with commas, for example "A, B" for two
     * types; when none are enabled it is an empty line.
     */
    private List<ITextComponent> typeTooltip() {
        StringJoiner names = new StringJoiner(", ");
        for (AEKeyType type : this.container.getClientKeyTypeSelection().enabledSet()) {
            names.add(type.getDescription().func_150254_d());
        }
        return ObjectList.of(GuiText.ConfigureVisibleTypes.text(), new TextComponentString(names.toString()));
    }

    /**
     * Closes at most one popup, the setting popup before the type window, and reports whether
     * anything closed so callers can treat the click as used.
     */
    boolean closePopup() {
        if (this.settingPopup != null) {
            this.settingPopup = null;
            return true;
        }
        if (this.typeWindow != null && this.typeWindow.isVisible()) {
            this.typeWindow.close();
            return true;
        }
        return false;
    }

    /**
     * Button states are read back from the config on every frame, so values changed outside these
     * buttons still show. FLOWING can be chosen only while flow tracking is active on the
     * container.
     */
    void draw(int mouseX, int mouseY, float partialTicks) {
        this.sort.set(this.config.getSetting(Settings.SORT_BY));
        this.view.set(this.config.getSetting(Settings.VIEW_MODE));
        this.view.setValidValues(ViewItems.FLOWING, this.container.flowTrackingActive);
        this.direction.set(this.config.getSetting(Settings.SORT_DIRECTION));
        this.size.set(AEConfig.instance().getTerminalStyle());
        this.freeze.setState(AEConfig.instance().isTerminalDisplayFrozen());
        Minecraft mc = Minecraft.func_71410_x();
        for (IconButton button : this.buttons) {
            button.func_191745_a(mc, mouseX, mouseY, partialTicks);
        }
    }

    /**
     * The value is stored locally and shown on the button at once, then sent to the server in a
     * ConfigValueServerPacket that carries the container's field_75152_c. The refresh runs last so
     * the view sees the new value.
     */
    private <T extends Enum<T>> void cycleSetting(SettingToggleButton<T> button, boolean backwards) {
        T value = button.getNextValue(backwards);
        this.config.putSetting(button.getSetting(), value);
        button.set(value);
        InitNetwork.sendToServer(new ConfigValueServerPacket(this.container.field_75152_c, button.getSetting(), value));
        this.refreshView.run();
    }

    /**
     * Terminal style is a client preference held in AEConfig, so unlike cycleSetting nothing is
     * sent to the server.
     */
    private void cycleSize(SettingToggleButton<TerminalStyle> button, boolean backwards) {
        TerminalStyle nextSize = button.getNextValue(backwards);
        AEConfig.instance().setTerminalStyle(nextSize);
        button.set(nextSize);
        this.refreshView.run();
    }

    void drawBackground(int mouseX, int mouseY) {
        this.rail.drawBackgroundLayer(ORIGIN, new Point(mouseX, mouseY));
    }

    /**
     * Both popups can draw in the same frame; each starts a new GUI layer first, and the type
     * window is updated with the mouse position before it draws.
     */
    void drawPopup(int mouseX, int mouseY) {
        Point mouse = new Point(mouseX, mouseY);
        if (this.settingPopup != null) {
            GuiStarmap.beginGuiLayer();
            this.settingPopup.render(Minecraft.func_71410_x(), mouseX, mouseY);
        }
        if (this.typeWindow != null && this.typeWindow.isVisible()) {
            GuiStarmap.beginGuiLayer();
            this.typeWindow.updateBeforeRender(mouse);
            this.typeWindow.drawAbsoluteLayer(ORIGIN, mouse);
        }
    }

    /**
     * A setting popup counts by its own bounds, and the type window by its own blocking test.
     */
    boolean contains(int x, int y) {
        return this.railBounds.contains(x, y)
            || this.settingPopup != null && this.settingPopup.contains(x, y)
            || this.typeWindow != null && this.typeWindow.blocksMouseInteraction(x, y);
    }

    /**
     * The union of the rail and any visible popup: a rail at (0,0,20,100) with a popup at
     * (30,10,50,50) gives (0,0,80,100).
     */
    Rectangle bounds() {
        Rectangle bounds = new Rectangle(this.railBounds);
        if (this.settingPopup != null) {
            bounds.add(this.settingPopup.bounds());
        }
        if (this.typeWindow != null && this.typeWindow.isVisible()) {
            bounds.add(this.typeWindow.getBounds());
        }
        return bounds;
    }

    /**
     * An open setting popup takes every click. It is cleared first and then gets the press only
     * for the left or right button, so a click anywhere closes it. The type window gets only left
     * presses inside the area it blocks. Inside the rail, other mouse buttons are swallowed. Only
     * the first button whose tooltip area holds the point is tried, and the loop stops there even
     * if that button refuses the press.
     */
    boolean click(int mouseX, int mouseY, int mouseButton) {
        if (this.settingPopup != null) {
            GridSelectionPopup<?> popup = this.settingPopup;
            this.settingPopup = null;
            if (mouseButton == 0 || mouseButton == 1) {
                popup.mousePressed(mouseX, mouseY);
            }
            return true;
        }
        Point mouse = new Point(mouseX, mouseY);
        if (this.typeWindow != null && this.typeWindow.blocksMouseInteraction(mouseX, mouseY)) {
            if (mouseButton == 0) {
                this.typeWindow.onMouseDown(mouse, mouseButton);
            }
            return true;
        }
        if (!this.railBounds.contains(mouseX, mouseY)) {
            return false;
        }
        if (mouseButton != 0 && mouseButton != 1) {
            return true;
        }

        Minecraft mc = Minecraft.func_71410_x();
        for (IconButton button : this.buttons) {
            if (button.getTooltipArea().contains(mouseX, mouseY)) {
                // Setting buttons go through SidebarSetting.click, which passes the screen as host
                // so a value picker can open.
                if (button instanceof SidebarSetting<?> setting) {
                    if (setting.click(mouseX, mouseY, mouseButton)) {
                        this.pressedButton = button;
                    }
                } else if (button.func_146116_c(mc, mouseX, mouseY)) {
                    button.func_146113_a(mc.func_147118_V());
                    this.pressedButton = button;
                }
                break;
            }
        }
        return true;
    }

    /**
     * The setting popup's tooltip takes priority. Otherwise the type window answers only where it
     * blocks tooltips, and the rail answers everywhere else. Lines become formatted strings, and
     * no tooltip gives an empty list.
     */
    List<String> tooltip(int mouseX, int mouseY) {
        if (this.settingPopup != null) {
            ObjectArrayList<String> lines = new ObjectArrayList<>();
            for (ITextComponent line : this.settingPopup.getTooltip(mouseX, mouseY)) {
                lines.add(line.func_150254_d());
            }
            return lines;
        }
        Tooltip tip = this.typeWindow != null && this.typeWindow.blocksTooltips(mouseX, mouseY)
            ? this.typeWindow.getTooltip(mouseX, mouseY)
            : this.rail.getTooltip(mouseX, mouseY);
        if (tip == null) {
            return ObjectLists.emptyList();
        }
        ObjectArrayList<String> lines = new ObjectArrayList<>(tip.content().size());
        for (ITextComponent line : tip.content()) {
            lines.add(line.func_150254_d());
        }
        return lines;
    }

    /**
     * A setting button whose value picker becomes this toolbar's settingPopup, limited to the
     * stored viewport corner, instead of being opened in the host.
     */
    private final class SidebarSetting<T extends Enum<T>> extends SettingToggleButton<T> {
        SidebarSetting(Setting<T> setting, T value, SettingToggleButton.IHandler<SettingToggleButton<T>> handler) {
            // Without a predicate, every value counts as available.
            this(setting, value, ignored -> true, handler);
        }

        SidebarSetting(Setting<T> setting, T value, Predicate<T> available, SettingToggleButton.IHandler<SettingToggleButton<T>> handler) {
            super(setting, value, available, handler);
        }

        @Override
        protected void openSelectionPopup(AEBaseGui<?> host) {
            // Any other popup is closed first so only one is open at a time.
            closePopup();
            settingPopup = this.createSelectionPopup(0, 0, viewportRight, viewportBottom);
        }

        /**
         * Returns whether super.mousePressed accepted the press with the screen as host, which
         * lets the toolbar record this button as pressed.
         */
        boolean click(int x, int y, int button) {
            Minecraft mc = Minecraft.func_71410_x();
            if (!super.mousePressed(mc, x, y, button, screen)) {
                return false;
            }
            this.func_146113_a(mc.func_147118_V());
            return true;
        }
    }
}
