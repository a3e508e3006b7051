/*
 * Capability provider that owns one mission state per attached player. It hands that state out
 * only for the mission capability and delegates saving and loading to the state's own NBT methods.
 */
package com.dragonminez.champions.mission;

import com.dragonminez.champions.api.mission.ChampionsMissionState;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChampionsMissionProvider implements ICapabilityProvider, INBTSerializable<CompoundTag> {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("dragonminez", "champions_missions");
    private final ChampionsMissionState state = new ChampionsMissionState();
    /**
     * Built once, so every lookup through getCapability returns the same state instance.
     */
    private final LazyOptional<ChampionsMissionState> optional = LazyOptional.of(() -> this.state);

    public ChampionsMissionProvider(Player ignored) {
    }

    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        // Any other capability gets an empty optional.
        return cap == ChampionsMissionCapability.INSTANCE ? this.optional.cast() : LazyOptional.empty();
    }

    public ChampionsMissionState state() {
        return this.state;
    }

    @Override
    public CompoundTag serializeNBT() {
        // Saved data is exactly what the state writes; deserializeNBT feeds the same tag back into
        // that same instance.
        return this.state.serializeNBT();
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        this.state.deserializeNBT(nbt);
    }
}
