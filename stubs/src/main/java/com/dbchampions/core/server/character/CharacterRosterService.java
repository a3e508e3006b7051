// Replacement for the core mod's API: the character slots of each player, switched through the data providers.
package com.dbchampions.core.server.character;

import com.dbchampions.core.api.character.CharacterDataProvider;
import com.dbchampions.core.api.character.CharacterResult;
import com.dbchampions.core.api.character.CharacterSummary;
import com.dbchampions.core.api.event.CharacterSwitchEvent;
import com.dbchampions.core.client.character.ChampionsCharacterClientApi;
import com.dbchampions.core.server.ChampionsCoreServer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/**
 * Each player has an active slot (0 at first, holding the live character) and stored slots. A
 * switch asks every provider for a block reason, captures the live data into the slot being left,
 * restores (or, for a new character, blanks) the target and posts {@link CharacterSwitchEvent.Post}.
 * A creation can be undone until the player switches again.
 */
public final class CharacterRosterService {
	public static final int MAX_SLOTS = 16;

	/** Asked when the player presses ESC: true when the entrance scene took it over. */
	public static volatile Predicate<ServerPlayer> entradaPausa;
	/** True when a player in spectator mode is only switching characters in the entrance hall. */
	public static volatile Predicate<ServerPlayer> espectadorNaEntrada;

	private static final Map<String, CharacterDataProvider> PROVIDERS = new LinkedHashMap<>();
	private static final CharacterRosterService INSTANCE = new CharacterRosterService();

	/** What the server allows: slots per player and whether a character may be deleted. */
	public record Limits(int slots, boolean allowDelete) {
	}

	private static final class Roster {
		int active;
		final Map<Integer, Map<String, CompoundTag>> stored = new HashMap<>();
		/** Slot the player came from while a new character is being created; -1 otherwise. */
		int creatingFrom = -1;
	}

	private final Map<UUID, Roster> rosters = new ConcurrentHashMap<>();
	private final Map<UUID, Component> blockReasons = new ConcurrentHashMap<>();
	private final Set<UUID> switching = ConcurrentHashMap.newKeySet();
	private volatile Limits limits;

	private CharacterRosterService() {
	}

	private record SavedRoster(int active, int creatingFrom, Map<Integer, Map<String, String>> stored) {
	}

	/**
	 * Each player's active slot and stored characters (the providers' data as SNBT text), saved
	 * under ./world/championscore/rosters.json.
	 */
	public static com.dbchampions.core.server.CoreSaves.Store store() {
		return new com.dbchampions.core.server.CoreSaves.Store() {
			@Override
			public com.google.gson.JsonElement save() {
				Map<UUID, SavedRoster> out = new HashMap<>();
				INSTANCE.rosters.forEach((player, r) -> {
					Map<Integer, Map<String, String>> stored = new HashMap<>();
					r.stored.forEach((slot, data) -> {
						Map<String, String> text = new HashMap<>();
						data.forEach((provider, tag) -> text.put(provider, tag.m_7916_()));
						stored.put(slot, text);
					});
					out.put(player, new SavedRoster(r.active, r.creatingFrom, stored));
				});
				return com.dbchampions.core.server.CoreSaves.GSON.toJsonTree(out);
			}

			@Override
			public void load(com.google.gson.JsonElement saved) {
				INSTANCE.rosters.clear();
				if (saved == null) return;
				Map<UUID, SavedRoster> in = com.dbchampions.core.server.CoreSaves.GSON.fromJson(saved,
						new com.google.gson.reflect.TypeToken<Map<UUID, SavedRoster>>() { }.getType());
				in.forEach((player, s) -> {
					Roster r = INSTANCE.roster(player);
					r.active = s.active();
					r.creatingFrom = s.creatingFrom();
					if (s.stored() == null) return;
					s.stored().forEach((slot, data) -> {
						Map<String, CompoundTag> tags = new HashMap<>();
						data.forEach((provider, text) -> {
							try {
								tags.put(provider, net.minecraft.nbt.TagParser.m_129359_(text));
							} catch (com.mojang.brigadier.exceptions.CommandSyntaxException bad) {
								com.mojang.logging.LogUtils.getLogger().error("[ChampionsCore] roster of {} slot {}: {}",
										player, slot, bad.getMessage());
							}
						});
						r.stored.put(slot, tags);
					});
				});
			}
		};
	}

	public static CharacterRosterService getIfRunning() {
		return ChampionsCoreServer.isRunning() ? INSTANCE : null;
	}

	public static void registerProvider(CharacterDataProvider provider) {
		if (provider == null) return;
		synchronized (PROVIDERS) {
			PROVIDERS.put(provider.id(), provider);
		}
	}

	private static Iterable<CharacterDataProvider> providers() {
		synchronized (PROVIDERS) {
			return java.util.List.copyOf(PROVIDERS.values());
		}
	}

	private Roster roster(UUID player) {
		return rosters.computeIfAbsent(player, p -> new Roster());
	}

	/** ./config/championscore/personagens.json, written with 3 slots and deletion allowed when missing. */
	public Limits limits() {
		Limits l = limits;
		if (l != null) return l;
		java.nio.file.Path f = java.nio.file.Paths.get("config", "championscore", "personagens.json");
		l = new Limits(3, true);
		try {
			if (!java.nio.file.Files.isRegularFile(f)) {
				java.nio.file.Files.createDirectories(f.getParent());
				java.nio.file.Files.writeString(f, com.dbchampions.core.server.CoreSaves.GSON.toJson(l));
			}
			Limits read = com.dbchampions.core.server.CoreSaves.GSON.fromJson(java.nio.file.Files.readString(f), Limits.class);
			if (read != null && read.slots() > 0) l = read;
		} catch (java.io.IOException | RuntimeException bad) {
			com.mojang.logging.LogUtils.getLogger().error("[ChampionsCore] {}: {}", f, bad.toString());
		}
		limits = l;
		return l;
	}

	public int slotLimit(ServerPlayer player) {
		return Math.min(MAX_SLOTS, limits().slots());
	}

	public int activeSlot(UUID player) {
		Roster r = player == null ? null : rosters.get(player);
		return r == null ? 0 : r.active;
	}

	public boolean isOccupied(UUID player, int slot) {
		Roster r = player == null ? null : rosters.get(player);
		if (r == null) return slot == 0;
		return slot == r.active || r.stored.containsKey(slot);
	}

	public boolean isSwitching(UUID player) {
		return player != null && switching.contains(player);
	}

	public Optional<Component> lastBlockReason(UUID player) {
		return Optional.ofNullable(player == null ? null : blockReasons.get(player));
	}

	/** The first reason a provider gives for holding the player where they are; null when free. */
	public Component guardaDoCore(ServerPlayer player) {
		for (CharacterDataProvider p : providers()) {
			Optional<Component> why = p.blockReason(player);
			if (why != null && why.isPresent()) return why.get();
		}
		return null;
	}

	private CharacterResult blocked(ServerPlayer player, boolean force) {
		if (force) return null;
		Component why = guardaDoCore(player);
		if (why == null) return null;
		blockReasons.put(player.m_20148_(), why);
		return CharacterResult.BLOCKED;
	}

	private Map<String, CompoundTag> capture(ServerPlayer player) {
		Map<String, CompoundTag> data = new LinkedHashMap<>();
		for (CharacterDataProvider p : providers()) data.put(p.id(), p.capture(player));
		return data;
	}

	private CharacterResult move(ServerPlayer player, Roster r, int slot, boolean blank) {
		UUID id = player.m_20148_();
		switching.add(id);
		try {
			r.stored.put(r.active, capture(player));
			Map<String, CompoundTag> target = blank ? null : r.stored.remove(slot);
			for (CharacterDataProvider p : providers()) {
				CompoundTag data = target == null ? null : target.get(p.id());
				if (data == null) p.blank(player);
				else p.restore(player, data);
			}
			r.active = slot;
		} finally {
			switching.remove(id);
		}
		blockReasons.remove(id);
		MinecraftForge.EVENT_BUS.post(new CharacterSwitchEvent.Post(player));
		return CharacterResult.SUCCESS;
	}

	public synchronized CharacterResult switchTo(ServerPlayer player, int slot, String reason, boolean force) {
		if (player == null) return CharacterResult.INVALID_STATE;
		Roster r = roster(player.m_20148_());
		if (slot < 0 || slot >= MAX_SLOTS) return CharacterResult.INVALID_SLOT;
		if (slot == r.active) return CharacterResult.SUCCESS;
		if (!r.stored.containsKey(slot)) return CharacterResult.EMPTY_SLOT;
		CharacterResult b = blocked(player, force);
		if (b != null) return b;
		r.creatingFrom = -1;
		return move(player, r, slot, false);
	}

	public synchronized CharacterResult create(ServerPlayer player, int slot, boolean force) {
		if (player == null) return CharacterResult.INVALID_STATE;
		Roster r = roster(player.m_20148_());
		if (slot < 0 || slot >= slotLimit(player)) return CharacterResult.INVALID_SLOT;
		if (isOccupied(player.m_20148_(), slot)) return CharacterResult.OCCUPIED_SLOT;
		CharacterResult b = blocked(player, force);
		if (b != null) return b;
		int from = r.active;
		CharacterResult done = move(player, r, slot, true);
		r.creatingFrom = from;
		return done;
	}

	public boolean canCancelCreate(ServerPlayer player) {
		Roster r = player == null ? null : rosters.get(player.m_20148_());
		return r != null && r.creatingFrom >= 0 && r.stored.containsKey(r.creatingFrom);
	}

	/** Goes back to the slot the player left and forgets the character being created. */
	public synchronized CharacterResult cancelCreate(ServerPlayer player) {
		if (!canCancelCreate(player)) return CharacterResult.INVALID_STATE;
		Roster r = rosters.get(player.m_20148_());
		int created = r.active;
		int back = r.creatingFrom;
		r.creatingFrom = -1;
		CharacterResult done = move(player, r, back, false);
		r.stored.remove(created);
		return done;
	}

	/** Hands the player's slot cards to the client copy of the roster. */
	public synchronized void sendRoster(ServerPlayer player, boolean open, Integer focus, Component notice) {
		if (player == null) return;
		Roster r = roster(player.m_20148_());
		Map<Integer, CharacterSummary> cards = new HashMap<>();
		String name = player.m_36316_().getName();
		CharacterSummary.Builder live = new CharacterSummary.Builder(name);
		for (CharacterDataProvider p : providers()) p.summarizeLive(player, live);
		cards.put(r.active, live.build());
		for (Map.Entry<Integer, Map<String, CompoundTag>> e : r.stored.entrySet()) {
			CharacterSummary.Builder b = new CharacterSummary.Builder(name);
			for (CharacterDataProvider p : providers()) {
				CompoundTag data = e.getValue().get(p.id());
				if (data != null) p.summarizeStored(data, b);
			}
			cards.put(e.getKey(), b.build());
		}
		ChampionsCharacterClientApi.receberRoster(cards, r.active);
	}
}
