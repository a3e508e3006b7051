package com.dragonminez.server.events.players;

import com.dragonminez.champions.forms.ChampionsFormsRegistry;
import com.dragonminez.champions.fusion.FusionCinematicService;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.network.S2C.SyncServerConfigS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The stats capability through a player's life: registered as the mod loads, attached to every
 * player that is made, copied to the new player after death or a dimension change, ticked each
 * server tick, and sent to the client when it changes.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class StatsEvents {

    /** The values derived from stats, taken before a change so the change can be compared. */
    public record DerivedStatsSnapshot(BigDecimal maxHealth, BigDecimal maxEnergy, BigDecimal maxStamina, BigDecimal maxPoise) {
    }

    private StatsEvents() {
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
            event.register(StatsData.class);
        }
    }

    @SubscribeEvent
    public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        if (!(event.getObject() instanceof Player player)) return;
        if (event.getCapabilities().containsKey(StatsProvider.ID)) return;
        StatsProvider provider = new StatsProvider(player);
        event.addCapability(StatsProvider.ID, provider);
        event.addListener(provider::invalidate);
    }

    /** The new player of a respawn or a return from the End gets the old player's stats. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        original.reviveCaps();
        try {
            StatsData old = StatsProvider.get(StatsCapability.INSTANCE, original).orElse(null);
            StatsData now = StatsProvider.get(StatsCapability.INSTANCE, event.getEntity()).orElse(null);
            if (old == null || now == null) return;
            now.copyFrom(old);
            if (event.isWasDeath()) {
                now.getStatus().setAlive(true);
                now.getStatus().setChargingKi(false);
                now.getStatus().setActionCharging(false);
                now.getStatus().setBlocking(false);
                now.getStatus().setStunEffect(false);
                now.getStatus().setKnockedDown(false);
                now.getTechniques().clearTechniqueCharge();
                now.getResources().refill();
            }
        } finally {
            original.invalidateCaps();
        }
    }

    /**
     * The joining player gets the server's config files first, before anything that depends on
     * them: the first one marks a full resync. Form groups go as the server uses them (with the
     * story progression and published edits); the server's own user preferences are not sent.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLoginSyncConfigs(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        boolean first = true;
        for (String name : ConfigManager.getAvailableConfigFiles()) {
            if (name.equals("general-user")) continue;
            String json = ChampionsFormsRegistry.isFormPath(name) ? ChampionsFormsRegistry.effectiveDocument(name) : null;
            if (json == null) json = ConfigManager.getSpecificConfigJson(name);
            if (json == null) continue;
            NetworkHandler.sendToPlayer(new SyncServerConfigS2C(name, json, first), player);
            first = false;
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            applyHealthBonusSilently(player);
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) applyHealthBonus(player);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    /** Cooldowns, effects and timers run down on the server; the client hears when one ends. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            if (data.tick()) sync(player);
            potaraPull(player, data);
        });
    }

    /** Blocks each of a potara pair moves toward the other a tick, once the pull may begin. */
    private static final double POTARA_PULL_STEP = 0.5;

    /**
     * The potara pull: once the scene lets it begin, each of the pair closes in on the other, and
     * when their bodies touch the contact starts the fusion. Outside a scene the partner is forgotten.
     */
    private static void potaraPull(ServerPlayer player, StatsData data) {
        UUID partnerId = data.getStatus().getPotaraPartnerUUID();
        if (partnerId == null || !FusionCinematicService.potaraPullReady(player)) return;
        ServerPlayer partner = player.server.getPlayerList().getPlayer(partnerId);
        if (partner == null || FusionCinematicService.sessionOf(player) < 0
                || FusionCinematicService.sessionOf(player) != FusionCinematicService.sessionOf(partner)) {
            data.getStatus().setPotaraPartnerUUID(null);
            return;
        }
        if (player.getBoundingBox().m_82381_(partner.getBoundingBox())) {
            FusionCinematicService.potaraContact(player, partner);
            data.getStatus().setPotaraPartnerUUID(null);
            return;
        }
        Vec3 gap = partner.position().subtract(player.position());
        Vec3 to = player.position().add(gap.normalize().scale(Math.min(POTARA_PULL_STEP, gap.length() / 2)));
        player.connection.teleport(to.x, to.y, to.z, player.getYRot(), player.getXRot());
    }

    public static DerivedStatsSnapshot captureDerivedStats(StatsData data) {
        if (data == null) return new DerivedStatsSnapshot(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        return new DerivedStatsSnapshot(data.getMaxHealthExact(), data.getMaxEnergyExact(),
                data.getMaxStaminaExact(), data.getMaxPoiseExact());
    }

    /**
     * After the stats changed: resources are brought within the new maxima, the player's health
     * follows a changed maximum, and the client gets the new state.
     */
    public static void publishStatMutation(ServerPlayer player, StatsData data, DerivedStatsSnapshot before) {
        if (player == null || data == null) return;
        data.invalidateExactCaches();
        DerivedStatsSnapshot after = captureDerivedStats(data);
        if (before == null || before.maxHealth().compareTo(after.maxHealth()) != 0) {
            applyHealthBonusSilently(player);
        }
        publishCurrentState(player, data);
    }

    /** Sends the player's current stats to the player and to everyone tracking them. */
    public static void publishCurrentState(ServerPlayer player, StatsData data) {
        if (player == null || data == null) return;
        data.getResources().clampToMaximums();
        sync(player);
    }

    /** Sets the player's maximum health from the stats and sends the new state. */
    public static void applyHealthBonus(ServerPlayer player) {
        applyHealthBonusSilently(player);
        sync(player);
    }

    /** Sets the player's maximum health from the stats, keeping health within it; sends nothing. */
    public static void applyHealthBonusSilently(ServerPlayer player) {
        if (player == null) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return;
        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        if (maxHealth == null) return;
        maxHealth.m_22100_(data.getMaxHealth());
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }

    private static void sync(ServerPlayer player) {
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
    }
}
