/*
 * Records, per player UUID, whether the reward-choice ledger has been durably written through
 * CharacterSlotPersistence.saveNow. checkpoint skips the write when the last verified save still
 * matches the ledger. On success it stores a Verified snapshot and clears any pending retry; on
 * failure it schedules a Pending retry. The server tick handler retries due entries and drops
 * those whose player or character token is gone. Both static maps are emptied per player on logout
 * and entirely when the server stops.
 */
package com.dragonminez.champions.rewards;

import com.dragonminez.champions.character.CharacterSlotPersistence;
import com.dragonminez.champions.character.CharacterSlotStorageGate;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class RewardChoicePersistence {
	/**
	 * Holds the character token seen when the retry was scheduled and the threshold that tick
	 * compares against server.m_129921_().
	 */
	private record Pending(String token, int afterTick) {}
	/**
	 * Holds the ledger object, token and revision at the last successful save; all three must
	 * still match for checkpoint to skip writing.
	 */
	private record Verified(RewardChoiceData data, String token, long revision) {}
	private static final Map<UUID, Pending> PENDING = new HashMap<>();
	private static final Map<UUID, Verified> VERIFIED = new HashMap<>();

	private RewardChoicePersistence() {}

	public static void schedule(ServerPlayer player, StatsData data) {
		var token = data.getPlayerQuestData().getRewardChoices().characterToken();
		// An existing entry with the same token is kept, so repeated failures do not push its due
		// point later; a different token replaces it with one due one step past the current
		// m_129921_ value.
		PENDING.compute(player.m_20148_(), (id, old) -> old == null || !old.token().equals(token)
				? new Pending(token, player.f_8924_.m_129921_() + 1) : old);
	}

	public static boolean ready(ServerPlayer player) {
		if (player.m_9232_() || CharacterSlotStorageGate.isPending(player)) return false;
		if (!ModList.get().isLoaded("championscore")) return true;
		try {
			var api = Class.forName("com.dbchampions.core.api.character.ChampionsCharacterApi");
			// When championscore is loaded, its static isSwitching(UUID) is called reflectively,
			// and true means not ready; any reflection or linkage failure also counts as not
			// ready.
			return !((boolean) api.getMethod("isSwitching", UUID.class).invoke(null, player.m_20148_()));
		} catch (ReflectiveOperationException | LinkageError | RuntimeException unavailable) {
			return false;
		}
	}

	public static boolean checkpoint(ServerPlayer player, StatsData data) {
		// A not-ready player returns false here without scheduling a retry; only callers like tick
		// re-arm in that case.
		if (!ready(player)) return false;
		var ledger = data.getPlayerQuestData().getRewardChoices();
		var previous = VERIFIED.get(player.m_20148_());
		// The ledger is compared by reference, so a replaced ledger object forces a fresh save
		// even with an unchanged token and revision.
		if (previous != null && previous.data() == ledger && previous.token().equals(ledger.characterToken())
				&& previous.revision() == ledger.revision()) return true;
		// An empty ledger reports success without writing or recording a Verified entry.
		if (ledger.entries().isEmpty()) return true;
		try {
			boolean saved = CharacterSlotPersistence.saveNow(player, data);
			if (saved) {
				VERIFIED.put(player.m_20148_(), new Verified(ledger, ledger.characterToken(), ledger.revision()));
				PENDING.remove(player.m_20148_());
			} else {
				schedule(player, data);
			}
			return saved;
		} catch (RuntimeException failure) {
			LogUtils.getLogger().error("[RewardChoice] Native checkpoint failed player={}", player.m_20148_(), failure);
			schedule(player, data);
			return false;
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) return;
		// Iterates over a copy because checkpoint and this loop both remove and put PENDING
		// entries while it runs.
		for (var entry : Map.copyOf(PENDING).entrySet()) {
			if (server.m_129921_() < entry.getValue().afterTick()) continue;
			ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
			StatsData data = player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
			// The entry is discarded when the player is offline, has no stats capability, or now
			// holds a different character token.
			if (data == null || !entry.getValue().token().equals(data.getPlayerQuestData().getRewardChoices().characterToken())) {
				PENDING.remove(entry.getKey());
				continue;
			}
			// A failed retry is re-armed 100 steps after the current m_129921_ value.
			if (!checkpoint(player, data)) PENDING.put(entry.getKey(), new Pending(entry.getValue().token(), server.m_129921_() + 100));
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		PENDING.remove(event.getEntity().m_20148_());
		VERIFIED.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		PENDING.clear();
		VERIFIED.clear();
	}
}
