/*
 * Keeps one StatsData per player, created in the constructor, and hands it out through a
 * LazyOptional that answers only for StatsCapability.INSTANCE. Saving goes to StatsData.save and
 * loading to StatsData.load. After a successful load a PlayerDataLoadEvent is posted on the Forge
 * event bus. invalidate ends the LazyOptional, so later resolves of it get nothing.
 */
package com.dragonminez.common.stats;

import com.dragonminez.common.events.DMZEvent;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;

/** Attaches a player's {@link StatsData} and saves it with the player; a loaded save is announced with PlayerDataLoadEvent. */
public class StatsProvider implements ICapabilityProvider, INBTSerializable<CompoundTag> {
    public static final ResourceLocation ID = new ResourceLocation("dragonminez", "stats");

    private final StatsData data;
    private final LazyOptional<StatsData> optional;

    public StatsProvider(Player player) {
        this.data = new StatsData(player);
        this.optional = LazyOptional.of(() -> data);
    }

    /**
     * A null entity gives an empty optional without any lookup.
     */
    public static LazyOptional<StatsData> get(Capability<StatsData> capability, Entity entity) {
        if (entity == null) return LazyOptional.empty();
        return entity.getCapability(capability);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // The side is ignored; any capability other than StatsCapability.INSTANCE gets an empty
        // optional.
        return StatsCapability.INSTANCE.orEmpty(cap, optional);
    }

    @Override
    public CompoundTag serializeNBT() {
        return data.save();
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        // The event is posted only after load returns; a ClassNotFoundException is rethrown as
        // IllegalStateException, so no event is posted in that case.
        try {
            data.load(nbt);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Incomplete DMZ character snapshot", e);
        }
        MinecraftForge.EVENT_BUS.post(new DMZEvent.PlayerDataLoadEvent(data.getPlayer()));
    }

    public void invalidate() {
        optional.invalidate();
    }
}
