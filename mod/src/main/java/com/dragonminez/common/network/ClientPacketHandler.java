package com.dragonminez.common.network;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.cenario.CenarioRede;
import com.dragonminez.champions.client.ChampionsExactHealthClientState;
import com.dragonminez.champions.client.ChampionsNumericDisplayClientState;
import com.dragonminez.champions.network.ChampionsExactHealthSyncS2C;
import com.dragonminez.champions.network.ChampionsExactImpactS2C;
import com.dragonminez.champions.entrada.client.tela.EntradaCriacaoScreen;
import com.dragonminez.champions.missoes.cliente.MissoesDiretor;
import com.dragonminez.champions.network.ChampionsNumericDisplayStateS2C;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.S2C.StoryToastS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the server's sync messages. Player syncs carry a revision: a sync older than the
 * last one applied for the same player and kind is dropped; revision 0 (unversioned) always
 * applies.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ClientPacketHandler {

	private static final UUID ZERO_UUID = new UUID(0L, 0L);

	private enum Kind {
		STATS,
		RESOURCES,
		APPEARANCE
	}

	/** Last revision applied, per player and kind. */
	private static final Map<UUID, Map<Kind, Long>> APPLIED = new ConcurrentHashMap<>();

	private ClientPacketHandler() {}

	public static void handleStatsSyncPacket(int playerId, UUID playerUuid, long revision, CompoundTag nbt) {
		apply(Kind.STATS, playerId, playerUuid, revision, nbt, (data, tag) -> {
			try {
				data.load(tag);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("Incomplete DMZ character snapshot", e);
			}
		});
	}

	public static void handleResourceSyncPacket(int playerId, UUID playerUuid, long revision, CompoundTag nbt) {
		apply(Kind.RESOURCES, playerId, playerUuid, revision, nbt, (data, tag) -> {
			if (tag.m_128441_("Resources")) data.getResources().load(tag.m_128469_("Resources"));
			if (tag.m_128441_("Status")) data.getStatus().load(tag.m_128469_("Status"));
		});
	}

	public static void handleAppearanceSyncPacket(int playerId, UUID playerUuid, long revision, CompoundTag nbt) {
		apply(Kind.APPEARANCE, playerId, playerUuid, revision, nbt, (data, tag) -> {
			if (tag.m_128441_("Character")) data.getCharacter().load(tag.m_128469_("Character"));
		});
	}

	public static void handleExactHealthSync(ChampionsExactHealthSyncS2C message) {
		ChampionsExactHealthClientState.apply(message);
	}

	public static void handleNumericDisplayState(ChampionsNumericDisplayStateS2C message) {
		ChampionsNumericDisplayClientState.apply(message);
	}

	/**
	 * An impact names an entity the client tracks; its health itself comes with the exact-health
	 * sync, so the impact only makes sure the entity is tracked for that sync.
	 */
	public static void handleExactImpact(ChampionsExactImpactS2C message) {
		if (message == null) return;
		Entity entity = entity(message.entityId(), message.entityUuid());
		if (entity != null) ChampionsExactHealthClientState.beginTracking(entity);
	}

	/**
	 * A config document of the server. The scenery package has its own place; every other document
	 * replaces the client's copy of that config. A full sync first drops the copies of the last one.
	 */
	public static void handleServerConfigSync(String path, String json, boolean fullSync) {
		if (CenarioRede.CAMINHO.equals(path)) {
			CenarioRede.aplicarNoCliente(json);
			return;
		}
		// In single player the client already shares the server's configs.
		if (Minecraft.m_91087_().m_91090_()) return;
		if (fullSync) ConfigManager.clearServerSync();
		try {
			ConfigManager.applyServerConfig(path, json);
		} catch (RuntimeException e) {
			// One bad document leaves the client's own copy of that config in use.
			LogUtil.warn(Env.CLIENT, "[Network] Server config {} not applied: {}", path, e.toString());
		}
	}

	/** Leaving the server: the client goes back to its own config files. */
	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		ConfigManager.clearServerSync();
	}

	/** Swings the arm of the entity the melee animation names. */
	public static void handleMeleeAnimation(int entityId, String animation, boolean offHand, float speed) {
		if (entity(entityId, null) instanceof LivingEntity living) {
			living.m_21011_(offHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, false);
		}
	}

	/** The local player flies the knockback the server launched; a zero vector ends it. */
	public static void handleKnockbackFlight(double x, double y, double z) {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player == null || (x == 0.0D && y == 0.0D && z == 0.0D)) return;
		player.m_20334_(x, y, z);
	}

	public static void openRecustomize() {
		Minecraft.m_91087_().m_91152_(EntradaCriacaoScreen.abrir());
	}

	/** A mission card takes the story moment when it can; otherwise its title shows above the hotbar. */
	public static void handleStoryToast(StoryToastS2C message) {
		if (message == null || MissoesDiretor.aoStory(message)) return;
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player != null && !message.getTitle().isEmpty()) {
			player.m_5661_(Component.m_237115_(message.getTitle()), true);
		}
	}

	public static void handleTechniqueChargeSync(int entityId, float percent, boolean charging) {
		if (!(entity(entityId, null) instanceof Player player)) return;
		StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
			data.getTechniques().setTechniqueCharging(charging);
			data.getTechniques().setTechniqueChargeActive(charging);
			data.getTechniques().setTechniqueChargePercent(charging ? percent : 0.0F);
		});
	}

	/** Forgets the revisions of players no longer in the client level. */
	public static void pruneVersionedPlayerSync() {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) {
			APPLIED.clear();
			return;
		}
		APPLIED.keySet().removeIf(uuid -> level.m_46003_(uuid) == null);
	}

	public static void clearVersionedPlayerSync() {
		APPLIED.clear();
	}

	public static void forgetVersionedPlayer(UUID playerUuid) {
		if (playerUuid != null) APPLIED.remove(playerUuid);
	}

	private static void apply(Kind kind, int playerId, UUID playerUuid, long revision, CompoundTag nbt,
			BiConsumer<StatsData, CompoundTag> load) {
		if (nbt == null) return;
		if (!(entity(playerId, playerUuid) instanceof Player player)) return;
		if (revision > 0L) {
			Map<Kind, Long> applied = APPLIED.computeIfAbsent(player.m_20148_(), ignored -> new EnumMap<>(Kind.class));
			Long last = applied.get(kind);
			if (last != null && revision < last) return;
			applied.put(kind, revision);
		}
		StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> load.accept(data, nbt));
	}

	/** The client entity with this id, when its UUID matches (a zero UUID matches any). */
	private static Entity entity(int entityId, UUID uuid) {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) return null;
		Entity entity = level.m_6815_(entityId);
		if (entity == null) return null;
		if (uuid != null && !ZERO_UUID.equals(uuid) && !uuid.equals(entity.m_20148_())) return null;
		return entity;
	}
}
