// Replacement for the core mod's API: the dragon ball cycle of each set, from the fall to the wish.
package com.dbchampions.core.server.dragon;

import com.dbchampions.core.api.ChampionsDragonApi;
import com.dbchampions.core.api.ChampionsDragonShowApi;
import com.dbchampions.core.common.blockentity.DragonAltarBlockEntity;
import com.dbchampions.core.server.CoreSaves;
import com.dbchampions.core.server.clan.ClanService;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;

/**
 * A set's cycle: a set that has not fallen yet (DORMANT) falls a configured time after the warning;
 * its seven balls land on the surface within the set's radius of its altar (or of the world's
 * centre), in the set's dimension, as the game's ball blocks (SURGE). A player who comes within
 * {@link #PICK_RANGE} blocks of a ball picks it up into his inventory, which starts the HUNT; a
 * carrier who uses an altar of the set seats the balls he carries there, and when the altar holds
 * all seven the RITUAL starts, led by that player. After the ritual time the SELECTION of a wish
 * opens for him; the confirmed wishes (up to the set's count) are granted through their providers,
 * the altar is emptied and the set rests (REST); when the rest is over it falls again. Sets, times and the wish table are read from
 * ./config/championscore/dragon.json (written with the defaults when missing); the cycles and
 * altars are saved under ./world/championscore/dragons.json.
 */
public final class DragonCycleService {
	public static final DragonCycleService INSTANCE = new DragonCycleService();
	public static final double PICK_RANGE = 2.5;
	private static final Logger LOG = LogUtils.getLogger();

	public record Shrine(String id, String set, DragonCycle.Position position) {
	}

	/** A set's times and reach as configured. */
	public record SetConfig(String dimension, int radius, long fallDelaySeconds, long ritualSeconds, long selectionSeconds,
			long restSeconds, int wishes) {
	}

	/** Every cycle state kept by the service. */
	public final class Repository {
		public List<DragonCycle.State> all() {
			synchronized (DragonCycleService.this) {
				return List.copyOf(states.values());
			}
		}
	}

	/**
	 * Treasure caches granted by a wish: a chest is placed on the surface at a spot the world policy
	 * allows, within the set's radius of the granted player, once per grant.
	 */
	public final class Treasures {
		private final Map<UUID, DragonCycle.Position> begun = new LinkedHashMap<>();

		public synchronized ChampionsDragonApi.Delivery begin(DragonCycle.Grant grant, String dimension) {
			if (grant == null || dimension == null) return ChampionsDragonApi.Delivery.UNCERTAIN;
			if (begun.containsKey(grant.id())) return ChampionsDragonApi.Delivery.APPLIED;
			MinecraftServer server = server();
			ServerLevel level = server == null ? null : level(server, dimension);
			ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(grant.player());
			if (level == null) return ChampionsDragonApi.Delivery.RETRY;
			int cx = player != null && player.m_9236_() == level ? player.m_20183_().m_123341_() : 0;
			int cz = player != null && player.m_9236_() == level ? player.m_20183_().m_123343_() : 0;
			Random random = new Random(grant.id().getMostSignificantBits());
			int radius = Math.max(1, Math.min(256, config().sets().values().stream().filter(c -> c.dimension().equals(dimension))
					.mapToInt(SetConfig::radius).findFirst().orElse(64)));
			for (int attempt = 0; attempt < 16; attempt++) {
				BlockPos pos = surface(level, cx + random.nextInt(2 * radius + 1) - radius, cz + random.nextInt(2 * radius + 1) - radius);
				if (!ChampionsDragonApi.worldPolicy().spawnAllowed(level, pos)) continue;
				level.m_46597_(pos, Blocks.f_50087_.m_49966_());
				begun.put(grant.id(), new DragonCycle.Position(dimension, pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
				if (player != null) player.m_213846_(net.minecraft.network.chat.Component.m_237110_("championscore.dragon.cache_placed",
						new Object[]{pos.m_123341_(), pos.m_123342_(), pos.m_123343_()}));
				return ChampionsDragonApi.Delivery.APPLIED;
			}
			return ChampionsDragonApi.Delivery.RETRY;
		}
	}

	/** The configuration file's content. */
	public record Config(Map<String, SetConfig> sets, List<DragonCycle.Wish> wishes) {
	}

	private final Map<String, DragonCycle.State> states = new LinkedHashMap<>();
	private final Map<String, Shrine> shrines = new LinkedHashMap<>();
	private final Repository repository = new Repository();
	private final Treasures treasures = new Treasures();
	private volatile Config config;
	private final Random random = new Random();

	private DragonCycleService() {
	}

	public Repository repository() {
		return repository;
	}

	public Treasures treasures() {
		return treasures;
	}

	public static Path configFile() {
		return Paths.get("config", "championscore", "dragon.json");
	}

	private static DragonCycle.Wish wish(String effect, String zeni, String essences, long duration, Map<String, String> params) {
		return new DragonCycle.Wish(effect, "championscore.dragon.wish." + effect, "championscore.dragon.category.general",
				effect, zeni, essences, duration, params);
	}

	/** The sets and wishes in use, read once from the file (written with the defaults when missing). */
	public Config config() {
		Config c = config;
		if (c != null) return c;
		Path f = configFile();
		try {
			if (!Files.isRegularFile(f)) {
				Map<String, SetConfig> sets = new LinkedHashMap<>();
				sets.put("earth", new SetConfig("minecraft:overworld", 3000, 60, 10, 120, 3600, 1));
				sets.put("namek", new SetConfig("dragonminez:namek", 3000, 60, 10, 120, 3600, 3));
				List<DragonCycle.Wish> wishes = List.of(
						wish("resources", "1000", "5", 0L, Map.of("zeni_min", "1000", "zeni_max", "5000")),
						wish("training", "0", "0", 3_600_000L, Map.of()),
						wish("clan_tp", "0", "0", 3_600_000L, Map.of()),
						wish("caches", "0", "0", 0L, Map.of()),
						wish("character_recreation", "0", "0", 0L, Map.of()),
						wish("attribute_reallocation", "0", "0", 0L, Map.of()),
						wish("recustomize", "0", "0", 0L, Map.of()));
				Files.createDirectories(f.getParent());
				Files.writeString(f, CoreSaves.GSON.toJson(new Config(sets, wishes)));
			}
			c = CoreSaves.GSON.fromJson(Files.readString(f), Config.class);
		} catch (java.io.IOException | RuntimeException failed) {
			LOG.error("[ChampionsCore] {}: {}", f, failed.toString());
		}
		if (c == null || c.sets() == null) c = new Config(Map.of(), List.of());
		if (c.wishes() == null) c = new Config(c.sets(), List.of());
		config = c;
		return c;
	}

	/** The file is read again on next use (each server start). */
	public void reload() {
		config = null;
	}

	private static DragonCycle.Config cycleConfig(String set, SetConfig c) {
		return new DragonCycle.Config(set, c.dimension(), c.radius(), c.restSeconds() * 1000L, c.selectionSeconds() * 1000L);
	}

	private static MinecraftServer server() {
		return net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
	}

	private static ServerLevel level(MinecraftServer server, String dimension) {
		ResourceLocation id = ResourceLocation.m_135820_(dimension);
		return id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
	}

	private static BlockPos surface(ServerLevel level, int x, int z) {
		return new BlockPos(x, level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z), z);
	}

	public static DragonCycle.Position position(ServerPlayer player) {
		return new DragonCycle.Position(player.m_9236_().m_46472_().m_135782_().toString(),
				player.m_20183_().m_123341_(), player.m_20183_().m_123342_(), player.m_20183_().m_123343_());
	}

	public synchronized List<Shrine> shrines() {
		return List.copyOf(shrines.values());
	}

	/** The set's main shrine: the one with id "set:&lt;set&gt;", else the first of the set. */
	public synchronized DragonCycle.Position shrine(String set) {
		Shrine main = shrines.get("set:" + set);
		if (main != null) return main.position();
		for (Shrine s : shrines.values()) if (s.set().equals(set)) return s.position();
		return null;
	}

	private static String altarId(DragonCycle.Position p) {
		return "altar:" + p.dimension() + ":" + p.x() + ":" + p.y() + ":" + p.z();
	}

	/** An altar of the set was placed: it is a shrine of the set from now on. */
	public synchronized void altarPlaced(String set, DragonCycle.Position at) {
		shrines.put(altarId(at), new Shrine(altarId(at), set, at));
	}

	public synchronized void altarRemoved(DragonCycle.Position at) {
		shrines.remove(altarId(at));
	}

	public synchronized DragonCycle.State snapshot(String set) {
		DragonCycle.State s = states.get(set);
		if (s == null) return null;
		long now = System.currentTimeMillis();
		if (s.phase() == DragonCycle.Phase.SELECTION && now - s.phaseSince() > s.config().selectionMillis()) {
			s = enterRest(s, now);
		}
		return s;
	}

	private DragonCycle.State put(DragonCycle.State s, String event) {
		states.put(s.set(), s);
		ChampionsDragonApi.emit(new ChampionsDragonApi.Event(event, s.set()));
		return s;
	}

	private DragonCycle.State enterRest(DragonCycle.State s, long now) {
		DragonCycle.Position shrine = s.ritual() != null ? s.ritual().shrine() : shrine(s.set());
		if (s.ritual() != null) emptyAltar(s.ritual().shrine());
		DragonCycle.State rest = put(new DragonCycle.State(s.id(), s.set(), DragonCycle.Phase.REST, List.of(), null,
				s.grants(), s.config(), now), "phase");
		ChampionsDragonShowApi.Show show = ChampionsDragonShowApi.show();
		if (show != null && shrine != null) show.ended(s.set(), shrine, s.config().restMillis());
		return rest;
	}

	private static DragonAltarBlockEntity altar(DragonCycle.Position p) {
		MinecraftServer server = server();
		ServerLevel level = server == null ? null : level(server, p.dimension());
		return level != null && level.m_7702_(new BlockPos(p.x(), p.y(), p.z())) instanceof DragonAltarBlockEntity be ? be : null;
	}

	private static void emptyAltar(DragonCycle.Position p) {
		DragonAltarBlockEntity be = altar(p);
		if (be != null) be.empty(be.m_58904_() == null ? 0L : be.m_58904_().m_46467_());
	}

	/** Each server tick: sets fall when due, balls near players are picked, rituals open their selection, rests end. */
	public void tick(MinecraftServer server) {
		if (server.m_129921_() % 10 != 0) return;
		long now = System.currentTimeMillis();
		for (Map.Entry<String, SetConfig> e : config().sets().entrySet()) {
			synchronized (this) {
				step(server, e.getKey(), e.getValue(), now);
			}
		}
	}

	private void step(MinecraftServer server, String set, SetConfig c, long now) {
		DragonCycle.State s = snapshot(set);
		ChampionsDragonShowApi.Show show = ChampionsDragonShowApi.show();
		if (s == null || s.phase() == DragonCycle.Phase.REST && now - s.phaseSince() > s.config().restMillis()) {
			s = put(new DragonCycle.State(s == null ? UUID.randomUUID().toString() : s.id(), set, DragonCycle.Phase.DORMANT,
					List.of(), null, s == null ? List.of() : s.grants(), cycleConfig(set, c), now), "phase");
			DragonCycle.Position at = shrine(set);
			if (show != null) show.fallWarning(set, at != null ? at : new DragonCycle.Position(c.dimension(), 0, 64, 0),
					c.fallDelaySeconds() * 1000L);
			return;
		}
		switch (s.phase()) {
			case DORMANT -> {
				if (now - s.phaseSince() >= c.fallDelaySeconds() * 1000L) fall(server, s, c, now);
			}
			case SURGE, HUNT -> pick(server, s);
			case RITUAL -> {
				if (now - s.ritual().started() >= c.ritualSeconds() * 1000L) {
					s = put(new DragonCycle.State(s.id(), set, DragonCycle.Phase.SELECTION, s.balls(), s.ritual(), s.grants(),
							s.config(), now), "phase");
					present(server, s, "SELECTION", now);
					ServerPlayer summoner = server.m_6846_().m_11259_(s.ritual().player());
					if (summoner != null && show != null) show.wishMenu(summoner, ChampionsDragonShowApi.menu(summoner, s));
				}
			}
			default -> {
			}
		}
	}

	private void fall(MinecraftServer server, DragonCycle.State s, SetConfig c, long now) {
		ServerLevel level = level(server, c.dimension());
		if (level == null) return;
		DragonCycle.Position center = shrine(s.set());
		int cx = center != null ? center.x() : 0, cz = center != null ? center.z() : 0;
		List<DragonCycle.Ball> balls = new ArrayList<>();
		List<DragonCycle.Position> spots = new ArrayList<>();
		for (int star = 1; star <= DragonAltarBlockEntity.STARS; star++) {
			BlockPos pos = surface(level, cx + random.nextInt(2 * c.radius() + 1) - c.radius(),
					cz + random.nextInt(2 * c.radius() + 1) - c.radius());
			DragonCycle.Position p = new DragonCycle.Position(c.dimension(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
			balls.add(new DragonCycle.Ball(star, p, "ground"));
			Block ball = ballBlock(s.set(), star);
			if (ball != null) level.m_46597_(pos, ball.m_49966_());
			// the approximate spot told to those far away: the ball's 64-block square
			spots.add(new DragonCycle.Position(c.dimension(), Math.floorDiv(p.x(), 64) * 64 + 32, p.y(), Math.floorDiv(p.z(), 64) * 64 + 32));
		}
		s = put(new DragonCycle.State(s.id(), s.set(), DragonCycle.Phase.SURGE, List.copyOf(balls), null, s.grants(), s.config(),
				now), "phase");
		ChampionsDragonShowApi.Show show = ChampionsDragonShowApi.show();
		if (show != null) show.fall(s.set(), center != null ? center : new DragonCycle.Position(c.dimension(), cx, 64, cz), spots, 3000L);
	}

	private void pick(MinecraftServer server, DragonCycle.State s) {
		List<DragonCycle.Ball> balls = new ArrayList<>(s.balls());
		boolean changed = false;
		for (int i = 0; i < balls.size(); i++) {
			DragonCycle.Ball b = balls.get(i);
			if (!"ground".equals(b.holder())) continue;
			for (ServerPlayer p : server.m_6846_().m_11314_()) {
				if (!p.m_6084_() || !position(p).dimension().equals(b.position().dimension())) continue;
				if (p.m_20275_(b.position().x() + 0.5, b.position().y(), b.position().z() + 0.5) > PICK_RANGE * PICK_RANGE) continue;
				balls.set(i, new DragonCycle.Ball(b.star(), b.position(), holder(p.m_20148_())));
				changed = true;
				Block ball = ballBlock(s.set(), b.star());
				BlockPos at = new BlockPos(b.position().x(), b.position().y(), b.position().z());
				if (ball != null && p.m_9236_().m_8055_(at).m_60713_(ball)) p.m_9236_().m_46597_(at, Blocks.f_50016_.m_49966_());
				if (ball != null) p.m_150109_().m_36054_(new ItemStack(ball));
				int held = (int) balls.stream().filter(x -> holder(p.m_20148_()).equals(x.holder())).count();
				s = put(new DragonCycle.State(s.id(), s.set(), DragonCycle.Phase.HUNT, List.copyOf(balls), null, s.grants(),
						s.config(), s.phase() == DragonCycle.Phase.HUNT ? s.phaseSince() : System.currentTimeMillis()), "picked");
				ChampionsDragonShowApi.Show show = ChampionsDragonShowApi.show();
				if (show != null) show.picked(p, b.star(), held);
				break;
			}
		}
		if (changed) states.put(s.set(), s);
	}

	private void present(MinecraftServer server, DragonCycle.State s, String phase, long now) {
		ChampionsDragonApi.Integration integration = ChampionsDragonApi.integrationOrNull();
		if (integration == null || s.ritual() == null) return;
		for (ServerPlayer p : server.m_6846_().m_11314_()) {
			if (position(p).dimension().equals(s.ritual().shrine().dimension())) integration.presentation(p, phase, s.ritual(), now);
		}
	}

	/**
	 * The player used an altar of the set: the balls of the set he carries are seated in it; with all
	 * seven seated the ritual starts. Answers how many balls he seated.
	 */
	public synchronized int useAltar(ServerPlayer player, String set, DragonAltarBlockEntity altar) {
		DragonCycle.State s = snapshot(set);
		if (s == null || s.phase() != DragonCycle.Phase.HUNT && s.phase() != DragonCycle.Phase.SURGE) return 0;
		BlockPos at = altar.m_58899_();
		DragonCycle.Position shrine = new DragonCycle.Position(player.m_9236_().m_46472_().m_135782_().toString(),
				at.m_123341_(), at.m_123342_(), at.m_123343_());
		long tick = player.m_9236_().m_46467_();
		List<DragonCycle.Ball> balls = new ArrayList<>(s.balls());
		int seated = 0;
		for (int i = 0; i < balls.size(); i++) {
			DragonCycle.Ball b = balls.get(i);
			if (!holder(player.m_20148_()).equals(b.holder()) || altar.present(b.star())) continue;
			altar.seat(b.star(), player.m_20149_(), tick);
			Block ball = ballBlock(set, b.star());
			int slot = ball == null ? -1 : player.m_150109_().m_36030_(new ItemStack(ball));
			if (slot >= 0) player.m_150109_().m_7407_(slot, 1);
			balls.set(i, new DragonCycle.Ball(b.star(), shrine, "container:" + shrine.dimension() + ":" + shrine.x() + ":"
					+ shrine.y() + ":" + shrine.z()));
			seated++;
		}
		if (seated == 0) return 0;
		s = new DragonCycle.State(s.id(), set, s.phase(), List.copyOf(balls), null, s.grants(), s.config(), s.phaseSince());
		states.put(set, s);
		ChampionsDragonShowApi.Show show = ChampionsDragonShowApi.show();
		if (altar.ready(tick)) {
			altar.activate(tick);
			long now = System.currentTimeMillis();
			DragonCycle.Ritual ritual = new DragonCycle.Ritual(player.m_20148_(), shrine, now, player.m_146908_());
			s = put(new DragonCycle.State(s.id(), set, DragonCycle.Phase.RITUAL, s.balls(), ritual, s.grants(), s.config(), now),
					"ritual_started");
			SetConfig c = config().sets().get(set);
			if (show != null) show.altarChannel(player, shrine, c == null ? 0L : c.ritualSeconds() * 1000L, 1);
			present(player.f_8924_, s, "RITUAL", now);
		}
		return seated;
	}

	/** The block of the set's ball of this star: the block of the game's sphere item, or null without one. */
	private static Block ballBlock(String set, int star) {
		ChampionsDragonApi.Integration integration = ChampionsDragonApi.integrationOrNull();
		try {
			return integration != null && integration.sphere(set, star).m_41720_() instanceof BlockItem item ? item.m_40614_() : null;
		} catch (IllegalStateException missing) {
			return null;
		}
	}

	private static String holder(UUID player) {
		return "player:" + player;
	}

	/** True when the player holds a ball of any set. */
	public synchronized boolean carrying(UUID player) {
		for (DragonCycle.State s : states.values()) {
			for (DragonCycle.Ball b : s.balls()) if (holder(player).equals(b.holder())) return true;
		}
		return false;
	}

	/** Grants the chosen wishes (up to the set's count) of the ritual's summoner, then rests the set. */
	public synchronized String choose(ServerPlayer player, String set, List<DragonCycle.Wish> wishes) {
		DragonCycle.State s = snapshot(set);
		if (s == null || s.phase() != DragonCycle.Phase.SELECTION || s.ritual() == null) return "not_selecting";
		if (!player.m_20148_().equals(s.ritual().player())) return "not_summoner";
		SetConfig c = config().sets().get(set);
		if (c != null && wishes.size() > c.wishes()) return "too_many";
		List<DragonCycle.Grant> made = new ArrayList<>();
		for (DragonCycle.Wish wish : wishes) {
			DragonCycle.Grant grant = new DragonCycle.Grant(UUID.randomUUID(), player.m_20148_(),
					ClanService.INSTANCE.clanOf(player.m_20148_()), wish, System.currentTimeMillis());
			String eligible = ChampionsDragonApi.eligible(grant);
			if (!"success".equals(eligible)) return eligible;
			made.add(grant);
		}
		List<DragonCycle.Grant> grants = new ArrayList<>(s.grants());
		for (DragonCycle.Grant grant : made) {
			grants.add(grant);
			put(new DragonCycle.State(s.id(), set, s.phase(), s.balls(), s.ritual(), List.copyOf(grants), s.config(),
					s.phaseSince()), "wish_confirmed");
			ChampionsDragonApi.Delivery d = ChampionsDragonApi.deliver(grant);
			ChampionsDragonShowApi.Show show = ChampionsDragonShowApi.show();
			if (d == ChampionsDragonApi.Delivery.APPLIED && show != null) {
				show.granted(player, grant.wish().id(), grant.wish().title(), grant.wish().category());
			}
		}
		present(player.f_8924_, states.get(set), "CONFIRMED", System.currentTimeMillis());
		enterRest(states.get(set), System.currentTimeMillis());
		return "success";
	}

	private record Saved(Map<String, DragonCycle.State> states, Map<String, Shrine> shrines) {
	}

	public CoreSaves.Store store() {
		return new CoreSaves.Store() {
			@Override
			public JsonElement save() {
				synchronized (DragonCycleService.this) {
					return CoreSaves.GSON.toJsonTree(new Saved(states, shrines));
				}
			}

			@Override
			public void load(JsonElement saved) {
				Saved s = saved == null ? new Saved(null, null) : CoreSaves.GSON.fromJson(saved, Saved.class);
				synchronized (DragonCycleService.this) {
					states.clear();
					shrines.clear();
					if (s.states() != null) states.putAll(s.states());
					if (s.shrines() != null) shrines.putAll(s.shrines());
				}
			}
		};
	}
}
