/*
 * Holds what every mod container shares: the player and host it was built over, slots grouped by
 * semantic in the order they were added, a validity check that latches once it fails, and a table
 * of named actions the client can ask the server to run. Per-tick syncing goes through
 * broadcastChanges, which subclasses override and chain to super. Clicks arrive through doAction
 * and named actions through receiveClientAction, and both are handled on the server.
 */
package ae2.container;

import ae2.api.networking.security.IActionSource;
import ae2.api.stacks.AEKey;
import ae2.container.slot.AppEngSlot;
import ae2.container.slot.FakeSlot;
import ae2.core.network.InitNetwork;
import ae2.core.network.serverbound.ContainerActionPacket;
import ae2.helpers.InventoryAction;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.Reference2ObjectLinkedOpenHashMap;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The base of the mod's containers: the same class runs on both sides, over a host (usually a
 * tile), with its slots grouped by what they are for.
 */
public abstract class AEBaseContainer extends Container {
    /** How far (squared, from the block's centre) the player may stand from a tile host. */
    private static final double MAX_DISTANCE_SQ = 64.0D;

    private final GuiIds.GuiKey key;
    private final InventoryPlayer playerInventory;
    private final Object host;
    /**
     * Built once from the player and reused for every storage operation of the screen.
     */
    private final IActionSource actionSource;
    /**
     * Keyed by semantic identity, not by id; the linked map keeps groups in the order their first
     * slot was added.
     */
    private final Reference2ObjectLinkedOpenHashMap<SlotSemantic, List<Slot>> semanticSlots =
            new Reference2ObjectLinkedOpenHashMap<>();
    private final Object2ObjectOpenHashMap<String, Consumer<NBTTagCompound>> clientActions =
            new Object2ObjectOpenHashMap<>();
    private boolean returnedFromSubScreen;
    /**
     * Starts true and, once cleared by isValidContainer, is never set back.
     */
    private boolean valid = true;

    protected AEBaseContainer(GuiIds.GuiKey key, InventoryPlayer playerInventory, Object host) {
        this.key = key;
        this.playerInventory = playerInventory;
        this.host = host;
        this.actionSource = IActionSource.ofPlayer(playerInventory.field_70458_d);
    }

    public GuiIds.GuiKey getGuiKey() {
        return this.key;
    }

    public InventoryPlayer getPlayerInventory() {
        return this.playerInventory;
    }

    public EntityPlayer getPlayer() {
        return this.playerInventory.field_70458_d;
    }

    /** Storage operations of this screen are done for its player. */
    public IActionSource getActionSource() {
        return this.actionSource;
    }

    public boolean isClientSide() {
        return this.getPlayer().field_70170_p.field_72995_K;
    }

    public boolean isServerSide() {
        return !this.isClientSide();
    }

    /** Whether the screen was opened on the way back from one of its sub-screens. */
    public boolean isReturnedFromSubScreen() {
        return this.returnedFromSubScreen;
    }

    public void setReturnedFromSubScreen(boolean returnedFromSubScreen) {
        this.returnedFromSubScreen = returnedFromSubScreen;
    }

    /** False once the host is gone (a tile removed or replaced); the screen then closes. */
    public boolean isValidContainer() {
        // Only tile hosts are rechecked, and the check stops running once it fails, so a tile that
        // comes back does not revive the screen.
        if (this.valid && this.host instanceof TileEntity tile) {
            var world = tile.func_145831_w();
            this.valid = !tile.func_145837_r() && world != null && world.func_175625_s(tile.func_174877_v()) == tile;
        }
        return this.valid;
    }

    protected Slot addSlot(Slot slot, SlotSemantic semantic) {
        this.func_75146_a(slot);
        // AppEngSlot instances get a back-reference to this container; plain slots are grouped
        // without one.
        if (slot instanceof AppEngSlot appEngSlot) {
            appEngSlot.setContainer(this);
        }
        this.semanticSlots.computeIfAbsent(semantic, s -> new ObjectArrayList<>()).add(slot);
        return slot;
    }

    public List<Slot> getSlots(SlotSemantic semantic) {
        var slots = this.semanticSlots.get(semantic);
        // An unknown semantic gives an empty list; a known one gives a read-only view, so slots
        // added later show through it.
        return slots == null ? List.of() : Collections.unmodifiableList(slots);
    }

    /** The player's hotbar (inventory slots 0-8) and main rows (9-35) as slots of this screen. */
    protected void createPlayerInventorySlots(InventoryPlayer inventory) {
        // Worked position: inventory index 20 sits in the second main row at x 8 + 2*18 = 44, y
        // (20/9 - 1)*18 = 18, and the hotbar at y 58 leaves a 4-pixel gap below the third row at
        // 36.
        for (int i = 0; i < 9; i++) {
            this.addSlot(new Slot(inventory, i, 8 + i * 18, 58), SlotSemantics.PLAYER_HOTBAR);
        }
        for (int i = 9; i < 36; i++) {
            this.addSlot(new Slot(inventory, i, 8 + i % 9 * 18, (i / 9 - 1) * 18), SlotSemantics.PLAYER_INVENTORY);
        }
    }

    /** The host's per-tick sync hook: detectAndSendChanges comes through here. */
    public void broadcastChanges() {
        // Subclasses add per-tick work by overriding this and calling super, which reaches the
        // base class's change detection.
        super.func_75142_b();
    }

    @Override
    public final void func_75142_b() {
        // Final, so any caller of the base method reaches the subclass's broadcastChanges.
        this.broadcastChanges();
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        if (!this.isValidContainer()) {
            return false;
        }
        if (this.host instanceof TileEntity tile) {
            var pos = tile.func_174877_v();
            double dx = player.field_70165_t - (pos.func_177958_n() + 0.5D);
            double dy = player.field_70163_u - (pos.func_177956_o() + 0.5D);
            double dz = player.field_70161_v - (pos.func_177952_p() + 0.5D);
            // 64 is 8 squared: a player 6 blocks east of and 4 above the centre gives 36 + 16 = 52
            // and may stay, while 6 east and 6 above gives 72 and fails.
            return dx * dx + dy * dy + dz * dz <= MAX_DISTANCE_SQ;
        }
        return true;
    }

    /**
     * Sends what an inventory action changed back to the client: the changed slots and the stack
     * on the cursor.
     */
    public void syncInventoryActionState(EntityPlayerMP player) {
        // Calls the base change detection directly, so per-tick work a subclass adds to
        // broadcastChanges does not run here.
        super.func_75142_b();
        player.func_71113_k();
    }

    /**
     * Runs a click the client sent (InventoryActionPacket) on this, the server's container. Filter
     * slots take the action here; other targets are up to the subclass.
     */
    public void doAction(EntityPlayerMP player, InventoryAction action, int slot, int button, ItemStack stack,
                         @Nullable AEKey key, long serial) {
        // Out-of-range indices and slots that are not FakeSlot are ignored, and nothing is synced
        // for them.
        if (slot >= 0 && slot < this.field_75151_b.size() && this.field_75151_b.get(slot) instanceof FakeSlot fake) {
            // Only SET_FILTER uses the stack from the packet; the other actions use a stack read
            // from the player's own inventory.
            if (action == InventoryAction.SET_FILTER) {
                fake.setFilterTo(stack);
            } else {
                fake.applyAction(action, player.field_71071_by.func_70445_o());
            }
            this.syncInventoryActionState(player);
        }
    }

    /** A named action the client may ask this container's server side to run. */
    protected void registerClientAction(String name, Consumer<NBTTagCompound> handler) {
        // A name may be registered once per container; a second registration throws and does not
        // replace the first handler.
        if (this.clientActions.putIfAbsent(name, handler) != null) {
            throw new IllegalStateException("Action " + name + " is already registered");
        }
    }

    /** Runs a registered action on the server: at once there, or sent from the client. */
    protected void sendClientAction(String name, NBTTagCompound args) {
        if (this.isClientSide()) {
            InitNetwork.sendToServer(new ContainerActionPacket(this.field_75152_c, name, args));
        } else {
            this.receiveClientAction(name, args);
        }
    }

    /** An action the client asked for (ContainerActionPacket); unknown names are ignored. */
    public void receiveClientAction(String name, NBTTagCompound args) {
        var handler = this.clientActions.get(name);
        if (handler != null) {
            handler.accept(args);
        }
    }
}
