// Stand-in for Minecraft 1.12.2's Minecraft (host stand-in, written from the mod's calls): the client
// instance with its display size, settings, font renderer, textures, sounds, item renderer, its
// one connection, the player and world the host sets, and the current screen with the host's way of
// showing one.
package net.minecraft.client;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.PlayerControllerMP;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.particle.ParticleManager;
import net.minecraft.client.renderer.RenderItem;
import net.minecraft.client.renderer.color.ItemColors;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.util.IThreadListener;
import net.minecraft.util.ScheduledTasks;
import net.minecraft.world.World;

import com.google.common.util.concurrent.ListenableFuture;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class Minecraft implements IThreadListener {
    private static final Minecraft INSTANCE = new Minecraft();

    /** displayWidth */
    public int field_71443_c = 1920;
    /** displayHeight */
    public int field_71440_d = 1080;
    /** gameSettings */
    public GameSettings field_71474_y = new GameSettings();
    /** fontRenderer */
    public FontRenderer field_71466_p = new FontRenderer();
    /** player: set by the host when the world opens */
    public EntityPlayerSP field_71439_g;
    /** world: set by the host when the world opens */
    public World field_71441_e;
    /** playerController */
    public PlayerControllerMP field_71442_b = new PlayerControllerMP();
    /** effectRenderer: the client's particles */
    public ParticleManager field_71452_i = new ParticleManager();
    /** currentScreen */
    public GuiScreen field_71462_r;
    private final TextureManager textureManager = new TextureManager();
    private final SoundHandler soundHandler = new SoundHandler();
    private final RenderItem renderItem = new RenderItem();
    private final ItemColors itemColors = new ItemColors();
    private final NetHandlerPlayClient connection = new NetHandlerPlayClient();
    private float renderPartialTicks;
    private final ScheduledTasks scheduledTasks = new ScheduledTasks();

    /** getMinecraft */
    public static Minecraft func_71410_x() {
        return INSTANCE;
    }

    /** getSystemTime, in milliseconds */
    public static long func_71386_F() {
        return System.nanoTime() / 1_000_000L;
    }

    /** getTextureManager */
    public TextureManager func_110434_K() {
        return this.textureManager;
    }

    /** getSoundHandler */
    public SoundHandler func_147118_V() {
        return this.soundHandler;
    }

    /** getRenderItem */
    public RenderItem func_175599_af() {
        return this.renderItem;
    }

    /** Forge: getItemColors */
    public ItemColors getItemColors() {
        return this.itemColors;
    }

    /** getConnection */
    public NetHandlerPlayClient func_147114_u() {
        return this.connection;
    }

    /** getRenderPartialTicks */
    public float func_184121_ak() {
        return this.renderPartialTicks;
    }

    /** runTick, the screen's part: the current screen handles the queued input, then updates. */
    public void func_71407_l() {
        // Tasks run at the start of each tick here; Minecraft drains them once per frame in its
        // game loop, before that frame's ticks.
        this.scheduledTasks.runAll();
        try {
            if (this.field_71462_r != null) {
                this.field_71462_r.func_146269_k();
            } else {
                // In game the host reads the input itself (Escape opens its menu), so what was
                // pressed with no screen open never reaches the next screen; | reads both queues.
                while (Keyboard.next() | Mouse.next()) {
                    continue;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (this.field_71462_r != null) {
            this.field_71462_r.func_73876_c();
        }
    }

    /** The host's frame: the current screen is drawn with the pointer at its GUI position. */
    public void drawFrame(float partialTicks) {
        if (this.field_71462_r != null) {
            // Recorded only while a screen is drawn, so the partial ticks keep the last screen
            // frame's value; Minecraft takes them from its timer every frame.
            this.renderPartialTicks = partialTicks;
            var resolution = new ScaledResolution(this);
            int mouseX = Mouse.getX() * resolution.func_78326_a() / this.field_71443_c;
            int mouseY = resolution.func_78328_b() - Mouse.getY() * resolution.func_78328_b() / this.field_71440_d - 1;
            this.field_71462_r.func_73863_a(mouseX, mouseY, partialTicks);
        }
    }

    /**
     * displayGuiScreen: closes the current screen, then shows the new one at the scaled size of the
     * display (which initialises it); null shows none.
     */
    public void func_147108_a(GuiScreen screen) {
        if (this.field_71462_r != null) {
            this.field_71462_r.func_146281_b();
        }
        // With no world or a dead player Minecraft swaps null for the main menu or the death
        // screen, and it empties queued mouse and key events before a new screen; this stub does
        // neither.
        this.field_71462_r = screen;
        if (screen != null) {
            var resolution = new ScaledResolution(this);
            screen.func_146280_a(this, resolution.func_78326_a(), resolution.func_78328_b());
        }
    }

    @Override
    public ListenableFuture<Object> func_152344_a(Runnable task) {
        return this.scheduledTasks.schedule(task);
    }
}
