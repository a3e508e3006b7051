/*
 * Registers and attaches the exact-health capability to candidate entities: all players, entities
 * from the dragonminez namespace, and customnpcs entities when that integration is available.
 * Joining a server-side level triggers ChampionsExactHealthService.ensure. A player clone copies
 * data from the old capability to the new one. Provider stores one ChampionsExactHealthData per
 * entity, saves it through data.save and loads it through the service, so the service can take
 * part in loading.
 */
package com.dragonminez.common.numeric;

import com.dragonminez.champions.npc.ChampionsHybridNpcService;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsExactHealthCapability {

    public static final Capability<ChampionsExactHealthData> INSTANCE =
            CapabilityManager.get(new CapabilityToken<>() {
            });
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("dragonminez", "exact_health");

    private ChampionsExactHealthCapability() {
    }

    public static void register(RegisterCapabilitiesEvent event) {
        event.register(ChampionsExactHealthData.class);
    }

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<Entity> event) {
        if (!(event.getObject() instanceof LivingEntity living) || !isCandidate(living)) {
            return;
        }
        // Skips attaching when the entity already exposes this capability, which avoids a second
        // provider under the same ID.
        if (!living.getCapability(INSTANCE).isPresent()) {
            event.addCapability(ID, new Provider(living));
        }
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Only the server side calls ensure; client-side joins are ignored.
        if (!event.getLevel().m_5776_()
                && event.getEntity() instanceof LivingEntity living
                && isCandidate(living)) {
            ChampionsExactHealthService.ensure(living);
        }
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        Player replacement = event.getEntity();
        Player original = event.getOriginal();
        // The original's capabilities are revived so they can be read, then invalidated again
        // after the copy.
        original.reviveCaps();
        original.getCapability(INSTANCE).ifPresent(oldData ->
                replacement.getCapability(INSTANCE).ifPresent(newData -> {
                    // Copies the saved tag along with the current and maximum values under the
                    // active numeric mode. After a death, current is then reset to maximum, and
                    // the mode is set again either way.
                    newData.load(oldData.save(), oldData.current(), oldData.maximum(), ExactNumericPolicy.mode());
                    if (event.isWasDeath()) {
                        newData.setCurrent(newData.maximum());
                    }
                    newData.setMode(ExactNumericPolicy.mode());
                }));
        original.invalidateCaps();
    }

    public static boolean isCandidate(Entity entity) {
        if (!(entity instanceof LivingEntity)) {
            return false;
        }
        if (entity instanceof Player) {
            return true;
        }
        // Entities whose type has no registry key are not candidates.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (key == null) {
            return false;
        }
        if ("dragonminez".equals(key.m_135827_())) {
            return true;
        }
        return "customnpcs".equals(key.m_135827_()) && ChampionsHybridNpcService.isIntegrationAvailable();
    }

    public static final class Provider implements ICapabilityProvider, INBTSerializable<CompoundTag> {
        private final LivingEntity entity;
        private final ChampionsExactHealthData data = new ChampionsExactHealthData();
        private final LazyOptional<ChampionsExactHealthData> optional = LazyOptional.of(() -> data);

        public Provider(LivingEntity entity) {
            this.entity = entity;
        }

        public ChampionsExactHealthData data() {
            return data;
        }

        @Override
        public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
            // Only this capability is served; any other request gets an empty optional.
            return cap == INSTANCE ? optional.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            return data.save();
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            // Loading goes through the service with the owning entity rather than straight into
            // the data object.
            ChampionsExactHealthService.load(entity, data, nbt);
        }
    }
}
