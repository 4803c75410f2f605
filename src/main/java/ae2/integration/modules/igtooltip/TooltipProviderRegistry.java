/*
 * Collects tooltip providers for blocks and entities in four priority-sorted lists: server-data
 * providers that fill an NBT tag, and body providers that write lines into a tooltip builder.
 * Registration goes through the CommonRegistration and ClientRegistration views returned here.
 * Each added provider is wrapped in a lambda that checks the target's class and skips non-matching
 * targets. Because of this, the collect and build methods simply run every entry against every
 * target. The public constructor loads, then sorts. An instance made with the package-private
 * constructor runs its entries in insertion order until sort() is called.
 */
package ae2.integration.modules.igtooltip;

import ae2.api.integrations.igtooltip.BlockTooltipTarget;
import ae2.api.integrations.igtooltip.ClientRegistration;
import ae2.api.integrations.igtooltip.CommonRegistration;
import ae2.api.integrations.igtooltip.TooltipBuilder;
import ae2.api.integrations.igtooltip.TooltipContext;
import ae2.api.integrations.igtooltip.providers.BodyProvider;
import ae2.api.integrations.igtooltip.providers.ServerDataProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;

public final class TooltipProviderRegistry {
    /**
     * Sorted by ascending priority after sort(); lower numbers run first.
     */
    private final List<DataEntry<BlockTooltipTarget>> blockData = new ArrayList<>();
    private final List<DataEntry<Entity>> entityData = new ArrayList<>();
    private final List<BodyEntry<BlockTooltipTarget>> blockBodies = new ArrayList<>();
    private final List<BodyEntry<Entity>> entityBodies = new ArrayList<>();
    /**
     * Every class passed to a block data registration, kept once each in first-registration order;
     * exposed read-only through blockDataTypes().
     */
    private final Set<Class<?>> blockDataTypes = new LinkedHashSet<>();
    private final Set<Class<?>> entityDataTypes = new LinkedHashSet<>();

    /**
     * loadData fills only the server-data lists and loadBody fills only the body lists, so a
     * registry built with (true, false) has no body providers at all.
     */
    public TooltipProviderRegistry(boolean loadData, boolean loadBody) {
        if (loadData) {
            TooltipProviders.loadCommon(commonRegistration());
        }

        if (loadBody) {
            TooltipProviders.loadClient(bodyRegistration());
        }

        sort();
    }

    /**
     * Creates an empty registry with nothing loaded or sorted, for callers that register through
     * the views below and then call sort() themselves.
     */
    TooltipProviderRegistry() {}

    CommonRegistration commonRegistration() {
        return new CommonRegistration() {
            @Override
            public <T extends TileEntity> void addBlockEntityData(
                    ResourceLocation id,
                    Class<T> type,
                    ServerDataProvider<? super T> provider) {
                blockDataTypes.add(type);
                // Block entity data always gets priority 1000. A target whose blockEntity() is
                // null fails isInstance and is skipped.
                blockData.add(new DataEntry<>(1000, (player, target, data) -> {
                    if (type.isInstance(target.blockEntity())) {
                        provider.provideServerData(player, type.cast(target.blockEntity()), data);
                    }
                }));
            }

            @Override
            public void addBlockData(
                    ResourceLocation id,
                    Class<? extends Block> type,
                    ServerDataProvider<BlockTooltipTarget> provider,
                    int priority) {
                blockDataTypes.add(type);
                blockData.add(new DataEntry<>(priority, (player, target, data) -> {
                    // Matches on the class of the object returned by
                    // target.state().func_177230_c(). The provider then receives the whole target
                    // rather than a cast object.
                    if (type.isInstance(target.state().func_177230_c())) {
                        provider.provideServerData(player, target, data);
                    }
                }));
            }

            @Override
            public <T extends Entity> void addEntityData(
                    ResourceLocation id,
                    Class<T> type,
                    ServerDataProvider<? super T> provider,
                    int priority) {
                entityDataTypes.add(type);
                entityData.add(new DataEntry<>(priority, (player, target, data) -> {
                    if (type.isInstance(target)) {
                        provider.provideServerData(player, type.cast(target), data);
                    }
                }));
            }
        };
    }

    ClientRegistration bodyRegistration() {
        return new ClientRegistration() {
            @Override
            public <T extends TileEntity> void addBlockEntityBody(
                    Class<T> type,
                    Class<? extends Block> blockType,
                    ResourceLocation id,
                    BodyProvider<? super T> provider,
                    int priority) {
                // Both checks must pass: the block entity must be an instance of type and the
                // block an instance of blockType.
                blockBodies.add(new BodyEntry<>(priority, (target, context, builder) -> {
                    if (type.isInstance(target.blockEntity()) && blockType.isInstance(target.state().func_177230_c())) {
                        provider.buildTooltip(type.cast(target.blockEntity()), context, builder);
                    }
                }));
            }

            @Override
            public void addBlockBody(
                    Class<? extends Block> type,
                    ResourceLocation id,
                    BodyProvider<BlockTooltipTarget> provider,
                    int priority) {
                blockBodies.add(new BodyEntry<>(priority, (target, context, builder) -> {
                    if (type.isInstance(target.state().func_177230_c())) {
                        provider.buildTooltip(target, context, builder);
                    }
                }));
            }

            @Override
            public <T extends Entity> void addEntityBody(
                    Class<T> type,
                    ResourceLocation id,
                    BodyProvider<? super T> provider,
                    int priority) {
                entityBodies.add(new BodyEntry<>(priority, (target, context, builder) -> {
                    if (type.isInstance(target)) {
                        provider.buildTooltip(type.cast(target), context, builder);
                    }
                }));
            }
        };
    }

    void sort() {
        // List.sort is stable, so entries with equal priority keep their registration order. For
        // example, two providers at 1000 run in the order they were added, after any provider at
        // 0.
        blockData.sort(Comparator.comparingInt(DataEntry::priority));
        entityData.sort(Comparator.comparingInt(DataEntry::priority));
        blockBodies.sort(Comparator.comparingInt(BodyEntry::priority));
        entityBodies.sort(Comparator.comparingInt(BodyEntry::priority));
    }

    public Set<Class<?>> blockDataTypes() {
        return Collections.unmodifiableSet(blockDataTypes);
    }

    public Set<Class<?>> entityDataTypes() {
        return Collections.unmodifiableSet(entityDataTypes);
    }

    /**
     * All matching providers write into the same tag, in priority order. A later provider that
     * writes the same key replaces an earlier one's value.
     */
    public void collectBlockData(EntityPlayer player, BlockTooltipTarget target, NBTTagCompound data) {
        for (DataEntry<BlockTooltipTarget> entry : blockData) {
            entry.provider().provideServerData(player, target, data);
        }
    }

    public void collectEntityData(EntityPlayer player, Entity target, NBTTagCompound data) {
        for (DataEntry<Entity> entry : entityData) {
            entry.provider().provideServerData(player, target, data);
        }
    }

    /**
     * Every body entry is offered the target; each entry's own class check decides whether it adds
     * anything to the builder.
     */
    public void buildBlockBody(BlockTooltipTarget target, TooltipContext context, TooltipBuilder builder) {
        for (BodyEntry<BlockTooltipTarget> entry : blockBodies) {
            entry.provider().buildTooltip(target, context, builder);
        }
    }

    public void buildEntityBody(Entity target, TooltipContext context, TooltipBuilder builder) {
        for (BodyEntry<Entity> entry : entityBodies) {
            entry.provider().buildTooltip(target, context, builder);
        }
    }

    private record DataEntry<T>(int priority, ServerDataProvider<T> provider) {
    }

    private record BodyEntry<T>(int priority, BodyProvider<T> provider) {
    }
}
