/*
 * Answers region and combat questions for a Forge server that may also host Bukkit plugins,
 * reaching WorldGuard and WorldEdit only through reflection so the code still loads when they are
 * absent. Public entry points resolve a region's centre as a teleport target, test WorldGuard's
 * PVP state between two named players, and test the dmz-combat state flag at one or two entities'
 * positions. Reflected methods are cached per class and argument-type signature, WorldGuard
 * objects per plugin instance in WorldGuardHandles, and flag answers per position for the current
 * tick only. Query failures are logged once and deny combat, and deny PVP once WorldGuard is known
 * to be enabled.
 */
package com.dragonminez.champions.api.region;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Reflection bridge for WorldGuard region and combat queries.
 *
 * <p>All optional APIs remain optional at runtime.</p>
 */
public final class ChampionsRegionApi {

	private ChampionsRegionApi() {}

	/**
	 * Returns true when the WorldGuard and WorldEdit plugin bridges are loaded.
	 */
	public static boolean isAvailable() {
		// Each class resolves only when it is visible to this class's loader or the named Bukkit
		// plugin is loaded; any error, including Bukkit itself being absent, becomes false.
		try {
			pluginClass("WorldGuard", "com.sk89q.worldguard.WorldGuard");
			pluginClass("WorldEdit", "com.sk89q.worldedit.bukkit.BukkitAdapter");
			return true;
		} catch (Throwable throwable) {
			return false;
		}
	}

	/**
	 * If {@code playerName} is currently inside a WorldGuard region named
	 * {@code regionId}, returns the teleport target {@code worldKey;x;y;z}:
	 * the region's horizontal center at the player's current height.
	 * Returns an empty string when unavailable.
	 */
	public static String resolveAtPlayer(String playerName, String regionId) {
		// Bukkit's player of the same exact name supplies the world and block position for the
		// containment test, while the Forge player supplies the dimension and exact height in the
		// result; any reflection failure is logged with its stack trace and yields "".
		try {
			var player = player(playerName);
			if (player == null || regionId == null || regionId.isBlank()) return "";
			Object bukkitPlayer = invokeStatic(Class.forName("org.bukkit.Bukkit"), "getPlayerExact", playerName);
			if (bukkitPlayer == null) return "";
			Object world = invoke(bukkitPlayer, "getWorld");
			Object location = invoke(bukkitPlayer, "getLocation");
			Class<?> plugin = pluginClass("WorldGuard", "com.sk89q.worldguard.WorldGuard");
			Object wg = invokeStatic(plugin, "getInstance");
			Object container = invoke(invoke(wg, "getPlatform"), "getRegionContainer");
			Object adaptedWorld = invokeStatic(pluginClass("WorldEdit", "com.sk89q.worldedit.bukkit.BukkitAdapter"), "adapt", world);
			Object manager = invokeCompatible(container, "get", adaptedWorld);
			if (manager == null) return "";
			// Region ids are looked up lower-cased, so "Arena" and "arena" reach the same region.
			Object region = invokeCompatible(manager, "getRegion", regionId.toLowerCase());
			if (region == null) return "";
			int px = ((Number) invoke(location, "getBlockX")).intValue();
			int py = ((Number) invoke(location, "getBlockY")).intValue();
			int pz = ((Number) invoke(location, "getBlockZ")).intValue();
			Object point = invokeStatic(pluginClass("WorldEdit", "com.sk89q.worldedit.math.BlockVector3"), "at", px, py, pz);
			if (!Boolean.TRUE.equals(invokeCompatible(region, "contains", point))) return "";

			Object min = invoke(region, "getMinimumPoint");
			Object max = invoke(region, "getMaximumPoint");
			// Centre of the region's bounding box plus half a block: for min x 10 and max x 20
			// this is 15.0 + 0.5 = 15.5, the middle of block 15.
			double tx = (((Number) invoke(min, "getX")).doubleValue() + ((Number) invoke(max, "getX")).doubleValue()) / 2.0 + 0.5;
			double tz = (((Number) invoke(min, "getZ")).doubleValue() + ((Number) invoke(max, "getZ")).doubleValue()) / 2.0 + 0.5;
			Object level = invoke(player, "serverLevel");
			Object dimension = invoke(invoke(level, "dimension"), "location");
			double ty = ((Number) invoke(player, "getY")).doubleValue();
			// The dimension's string form followed by x, y and z, each joined with ';', for
			// example "...;15.5;64.0;-7.5".
			return dimension + ";" + tx + ";" + ty + ";" + tz;
		} catch (Throwable throwable) {
			System.err.println("[DMZ Champions] Failed to resolve WorldGuard region '" + regionId
					+ "' for player '" + playerName + "': " + throwable);
			throwable.printStackTrace(System.err);
			return "";
		}
	}

	/**
	 * Returns true when WorldGuard denies PVP for the ordered Bukkit names.
	 * Without Bukkit or an enabled WorldGuard the answer is false.
	 * Missing participants or an unexpected live-query failure fail closed.
	 */
	public static boolean isPvpDenied(String attackerName, String defenderName) {
		// This form passes no ServerPlayer objects, so its answers never read or fill the per-tick
		// cache.
		return isPvpDenied(attackerName, defenderName, null, null);
	}

	private static boolean isPvpDenied(String attackerName, String defenderName, ServerPlayer attacker, ServerPlayer defender) {
		if (attackerName == null || attackerName.isBlank() || defenderName == null || defenderName.isBlank()) return false;
		// Records whether WorldGuard was confirmed enabled before any failure; the catch block
		// returns it, so errors deny PVP only in that case.
		boolean pluginPresent = false;
		try {
			Class<?> bukkit = BukkitAccess.TYPE;
			if (bukkit == null) return false;
			Object manager = pluginManager(bukkit);
			pluginPresent = pluginEnabled(manager, "WorldGuard");
			if (!pluginPresent) return false;
			Object attackerBukkit = bukkitPlayerExact(bukkit, attackerName);
			Object defenderBukkit = bukkitPlayerExact(bukkit, defenderName);
			// An offline participant is routed through the catch block, where the enabled
			// WorldGuard turns it into a denial.
			if (attackerBukkit == null || defenderBukkit == null) {
				throw new IllegalStateException("PvP participant is unavailable to Bukkit");
			}

			WorldGuardHandles handles = handles(pluginNamed(manager, "WorldGuard"));
			// One QueryContext, with the attacker as WorldGuard subject, serves both positions, so
			// the wrapped player and query object are built once and both positions are judged for
			// the attacker.
			QueryContext pvp = new QueryContext(handles, true, attackerBukkit);
			// Caching needs both ServerPlayer objects; the attacker's UUID goes into both keys so
			// answers for different attackers at one spot stay apart.
			boolean cacheable = attacker != null && defender != null;
			UUID attackerId = cacheable ? attacker.m_20148_() : null;
			// Denied if either the attacker's or the defender's position denies PVP; the defender
			// is not queried when the attacker's position already denies.
			return pvpDeniedAt(pvp, cacheable ? attacker : null, attackerBukkit, attackerId)
					|| pvpDeniedAt(pvp, cacheable ? defender : null, defenderBukkit, attackerId);
		} catch (Throwable throwable) {
			// Only the first failing call prints the warning and stack trace; later failures deny
			// silently.
			if (pluginPresent && !pvpQueryWarningLogged) {
				pvpQueryWarningLogged = true;
				System.err.println("[DMZ Champions] WorldGuard PVP query failed; denying player damage until it is available: " + throwable);
				throwable.printStackTrace(System.err);
			}
			return pluginPresent;
		}
	}

	/**
	 * Method cache key: a method name plus the runtime classes of the call's arguments, with
	 * Void.class standing for null.
	 */
	private record CallSignature(String name, List<Class<?>> arguments) {}

	/**
	 * TYPE is resolved once, on first use of this holder, and stays null for the rest of the run
	 * if Bukkit was absent at that moment.
	 */
	private static final class BukkitAccess {
		static final Class<?> TYPE = find();
		private static Class<?> find() {
			try { return Class.forName("org.bukkit.Bukkit"); }
			catch (ClassNotFoundException absent) { return null; }
		}
	}

	/**
	 * Name under which a StateFlag must be registered in WorldGuard's flag registry; combatFlag()
	 * throws until it is.
	 */
	public static final String COMBAT_FLAG = "dmz-combat";
	private static volatile boolean pvpQueryWarningLogged;
	private static volatile boolean combatQueryWarningLogged;
	/**
	 * One method map per reflected class, created lazily by ClassValue and shared by compatible
	 * and queryPvpState.
	 */
	private static final ClassValue<ConcurrentMap<CallSignature, Method>> METHODS = new ClassValue<>() {
		@Override protected ConcurrentMap<CallSignature, Method> computeValue(Class<?> type) {
			return new ConcurrentHashMap<>();
		}
	};
	/**
	 * One cached Method per Bukkit lookup; pluginNamed and pluginEnabled re-resolve theirs when
	 * the plugin manager's class no longer matches.
	 */
	private static volatile Method getPluginManagerMethod;
	private static volatile Method getPluginMethod;
	private static volatile Method isPluginEnabledMethod;
	private static volatile Method getEntityMethod;
	private static volatile Method getPlayerExactMethod;
	/**
	 * Handles for the current WorldGuard plugin object; handles() replaces them when a different
	 * plugin object appears.
	 */
	private static volatile WorldGuardHandles HANDLES;

	/** Checks the combat flag at the actor's position. */
	public static boolean isCombatAllowed(Entity actor) {
		// With no target only the actor's own position is checked, and no PVP test is made.
		return combatAllowed(actor, null);
	}

	/** Both combat participants must satisfy the flag and, for players, WG PVP. */
	public static boolean isCombatAllowed(Entity actor, Entity target) {
		// A null target is refused; both positions must pass the combat flag, and when both are
		// ServerPlayers WorldGuard PVP must also not be denied, looked up by their m_36316_ names
		// with the per-tick cache enabled.
		return target != null && combatAllowed(actor, target)
				&& (!(actor instanceof ServerPlayer attacker) || !(target instanceof ServerPlayer victim)
						|| !isPvpDenied(attacker.m_36316_().getName(), victim.m_36316_().getName(), attacker, victim));
	}

	/** Online-player wrapper by name. */
	public static boolean isCombatAllowed(String actorName) {
		// Resolves the name to an online Forge player; a blank or unknown name, or any Exception
		// or LinkageError, yields false.
		try {
			return actorName != null && !actorName.isBlank()
					&& player(actorName) instanceof Entity actor && isCombatAllowed(actor);
		} catch (Exception | LinkageError ignored) {
			return false;
		}
	}

	/** Online-player wrapper for directional combat checks. */
	public static boolean isCombatAllowed(String actorName, String targetName) {
		try {
			return actorName != null && !actorName.isBlank() && targetName != null && !targetName.isBlank()
					&& player(actorName) instanceof Entity actor && player(targetName) instanceof Entity target
					&& isCombatAllowed(actor, target);
		} catch (Exception | LinkageError ignored) {
			return false;
		}
	}

	/**
	 * Refuses a null actor, an actor whose m_213877_ or whose m_9236_'s m_5776_ is true, one with
	 * no server or whose server's m_18695_ is false, and a target whose m_213877_ is true or whose
	 * m_9236_ differs from the actor's.
	 */
	private static boolean combatAllowed(Entity actor, Entity target) {
		if (actor == null || actor.m_213877_() || actor.m_9236_().m_5776_()
				|| actor.m_20194_() == null || !actor.m_20194_().m_18695_()
				|| target != null && (target.m_213877_() || target.m_9236_() != actor.m_9236_())) return false;
		try {
			Class<?> bukkit = BukkitAccess.TYPE;
			// No Bukkit or no WorldGuard plugin means no region rules, so combat is allowed;
			// WorldGuard installed but disabled is treated as a failure and denies.
			if (bukkit == null) return true;
			Object manager = pluginManager(bukkit);
			Object plugin = pluginNamed(manager, "WorldGuard");
			if (plugin == null) return true;
			if (!pluginEnabled(manager, "WorldGuard")) {
				throw new IllegalStateException("WorldGuard is installed but disabled");
			}
			// Entities are matched to Bukkit by UUID; one missing on the Bukkit side denies
			// through the catch block.
			Object actorBukkit = bukkitEntity(bukkit, actor.m_20148_());
			Object targetBukkit = target == null ? null : bukkitEntity(bukkit, target.m_20148_());
			if (actorBukkit == null || (target != null && targetBukkit == null)) {
				throw new IllegalStateException("Combat entity is unavailable to Bukkit");
			}

			WorldGuardHandles handles = handles(plugin);
			Object flag = handles.combatFlag();
			// Only player actors are queried as a WorldGuard subject; other entities query without one.
			UUID playerCacheId = actor instanceof ServerPlayer ? actor.m_20148_() : null;
			QueryContext query = new QueryContext(handles, false,
					playerCacheId == null ? null : actorBukkit);
			// The target is checked with the actor's subject, so the actor's region membership
			// decides both answers.
			if (!combatAllowedFor(query, actor, actorBukkit, playerCacheId, flag)) return false;
			return target == null || combatAllowedFor(query, target, targetBukkit, playerCacheId, flag);
		} catch (Exception | LinkageError error) {
			// Logged once per run; every failure, a missing or wrong-typed flag included, denies
			// combat.
			if (!combatQueryWarningLogged) {
				combatQueryWarningLogged = true;
				System.err.println("[DMZ Champions] Combat region query failed; denying abilities: " + error);
			}
			return false;
		}
	}

	/**
	 * A null state means no applicable region set the flag and counts as allowed; otherwise only
	 * ALLOW passes, so DENY refuses.
	 */
	static boolean allowsCombatState(Object state) {
		return state == null || "ALLOW".equals(state.toString());
	}

	/**
	 * Both locations are queried with the same subject and flag; a null target location checks the
	 * actor alone.
	 */
	static boolean combatAllowedAt(Object query, Object actorLocation, Object targetLocation,
			Object localPlayer, Object flag) throws Exception {
		return allowsCombatState(queryPvpState(query, actorLocation, localPlayer, flag))
				&& (targetLocation == null || allowsCombatState(
				queryPvpState(query, targetLocation, localPlayer, flag)));
	}

	/**
	 * Lazy cache of WorldGuard classes and objects for one plugin instance. The combat path loads
	 * classes through the plugin object's class loader, the PVP path through pluginClass; each
	 * field is filled on first use and kept while this instance is current.
	 */
	private static final class WorldGuardHandles {
		final Object plugin;
		private volatile Class<?> wgClass;
		private volatile Class<?> combatAdapter;
		private volatile Class<?> pvpAdapter;
		private volatile Object wg;
		private volatile Object combatFlag;
		private volatile Object combatFacade;
		private volatile Object combatContainer;
		private volatile Object pvpFacade;
		private volatile Object pvpContainer;
		private volatile Object pvpFlag;

		WorldGuardHandles(Object plugin) { this.plugin = plugin; }

		private Class<?> wgClass() throws Exception {
			Class<?> local = wgClass;
			if (local == null) {
				wgClass = local = Class.forName("com.sk89q.worldguard.WorldGuard", true,
						plugin.getClass().getClassLoader());
			}
			return local;
		}

		private Object wg() throws Exception {
			Object local = wg;
			if (local == null) wg = local = invokeStatic(wgClass(), "getInstance");
			return local;
		}

		Object combatFlag() throws Exception {
			Object local = combatFlag;
			if (local != null) return local;
			Object registry = invoke(wg(), "getFlagRegistry");
			// Only a validated StateFlag is stored, so the lookup repeats on each call until the
			// flag exists and then is kept for these handles.
			Object candidate = invoke(registry, "get", COMBAT_FLAG);
			Class<?> expected = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag",
					true, wgClass().getClassLoader());
			if (!expected.isInstance(candidate)) {
				throw new IllegalStateException("Missing/incompatible dmz-combat flag; update the Skript bridge and restart");
			}
			combatFlag = candidate;
			return candidate;
		}

		Object combatFacade() throws Exception {
			Object local = combatFacade;
			if (local == null) {
				Class<?> facade = Class.forName("com.sk89q.worldguard.bukkit.WorldGuardPlugin",
						true, wgClass().getClassLoader());
				combatFacade = local = invokeStatic(facade, "inst");
			}
			return local;
		}

		Object combatQuery() throws Exception {
			Object store = combatContainer;
			if (store == null) {
				combatContainer = store = invoke(invoke(wg(), "getPlatform"), "getRegionContainer");
			}
			// The region container is cached but a fresh query object is created on every call.
			return invoke(store, "createQuery");
		}

		Class<?> combatAdapter() throws Exception {
			Class<?> local = combatAdapter;
			if (local == null) {
				combatAdapter = local = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter",
						true, wgClass().getClassLoader());
			}
			return local;
		}

		Object pvpFacade() throws Exception {
			Object local = pvpFacade;
			if (local == null) {
				pvpFacade = local = invokeStatic(pluginClass("WorldGuard",
						"com.sk89q.worldguard.bukkit.WorldGuardPlugin"), "inst");
			}
			return local;
		}

		Class<?> pvpAdapter() throws Exception {
			Class<?> local = pvpAdapter;
			if (local == null) {
				pvpAdapter = local = pluginClass("WorldEdit", "com.sk89q.worldedit.bukkit.BukkitAdapter");
			}
			return local;
		}

		Object pvpQuery() throws Exception {
			Object store = pvpContainer;
			if (store == null) {
				Object worldGuard = invokeStatic(pluginClass("WorldGuard",
						"com.sk89q.worldguard.WorldGuard"), "getInstance");
				pvpContainer = store = invoke(invoke(worldGuard, "getPlatform"), "getRegionContainer");
			}
			return invoke(store, "createQuery");
		}

		/**
		 * PVP is read from WorldGuard's Flags class through the query's own class loader, then
		 * reused.
		 */
		Object pvpFlag(Object query) throws Exception {
			Object local = pvpFlag;
			if (local == null) {
				Class<?> flags = Class.forName("com.sk89q.worldguard.protection.flags.Flags",
						true, query.getClass().getClassLoader());
				pvpFlag = local = flags.getField("PVP").get(null);
			}
			return local;
		}
	}

	/**
	 * State for one check only: prepare() runs once, on the first query() or localPlayer() call,
	 * and fixes the wrapped subject and region query reused for every position in that check.
	 */
	private static final class QueryContext {
		final WorldGuardHandles h;
		final boolean pvp;
		final Object subjectEntity;
		private Object localPlayer;
		private Object query;
		private boolean ready;

		QueryContext(WorldGuardHandles handles, boolean pvpQuery, Object subject) {
			this.h = handles;
			this.pvp = pvpQuery;
			this.subjectEntity = subject;
		}

		private void prepare() throws Exception {
			if (ready) return;
			if (pvp) {
				// The PVP path always wraps the subject; the combat path wraps only a player
				// subject and otherwise queries with a null player.
				localPlayer = invokeCompatible(h.pvpFacade(), "wrapPlayer", subjectEntity);
				query = h.pvpQuery();
			} else {
				if (subjectEntity != null) localPlayer = invoke(h.combatFacade(), "wrapPlayer", subjectEntity);
				query = h.combatQuery();
			}
			ready = true;
		}

		Object query() throws Exception {
			prepare();
			return query;
		}

		Object localPlayer() throws Exception {
			prepare();
			return localPlayer;
		}

		Object location(Object entity) throws Exception {
			// Position comes from the Bukkit entity's getLocation, converted by
			// BukkitAdapter.adapt into the form queryState takes.
			Class<?> adapter = pvp ? h.pvpAdapter() : h.combatAdapter();
			return invokeStatic(adapter, "adapt", invoke(entity, "getLocation"));
		}
	}

	private static boolean combatAllowedFor(QueryContext query, Entity live, Object bukkitEntity,
			UUID playerCacheId, Object flag) throws Exception {
		MinecraftServer server = live.m_20194_();
		// The cache is consulted before the query is prepared, so a hit costs no reflection; a
		// miss stores the fresh answer for the rest of the tick.
		RegionKey key = regionKey(live, false, playerCacheId);
		Boolean cached = cachedAnswer(server, query.h, key);
		if (cached != null) return cached;

		Object backend = query.query();
		Object location = query.location(bukkitEntity);
		boolean allowed = allowsCombatState(queryPvpState(backend, location, query.localPlayer(), flag));
		storeAnswer(server, key, allowed);
		return allowed;
	}

	/** True only when WorldGuard explicitly denies the Flags.PVP state. */
	private static boolean pvpDeniedAt(QueryContext query, ServerPlayer player,
			Object bukkitPlayer, UUID attackerId) throws Exception {
		// A null player means the caller turned caching off, so the key is null and the query
		// always runs without storing.
		MinecraftServer server = player == null ? null : player.m_20194_();
		RegionKey key = player == null ? null : regionKey(player, true, attackerId);
		Boolean cached = key == null ? null : cachedAnswer(server, query.h, key);
		if (cached != null) return cached;

		Object localPlayer = query.localPlayer();
		Object location = query.location(bukkitPlayer);
		Object backend = query.query();
		Object flag = query.h.pvpFlag(backend);
		Object state = queryPvpState(backend, location, localPlayer, flag);
		// Only a case-insensitive DENY denies; a null or ALLOW state leaves PVP permitted.
		boolean denied = state != null && "DENY".equalsIgnoreCase(state.toString());
		if (key != null) storeAnswer(server, key, denied);
		return denied;
	}

	/**
	 * Holds the entity's m_9236_ value, integer position, query kind and subject UUID, so combat
	 * and PVP answers at one spot stay separate.
	 */
	private record RegionKey(Object level, int x, int y, int z, boolean pvp, UUID subject) {}

	/**
	 * Holds answers for one server, one handles instance and one m_129921_ value; cachedAnswer
	 * empties it whenever any of the three changes, so entries never outlive that value.
	 */
	private static final HashMap<RegionKey, Boolean> ANSWERS = new HashMap<>();
	private static Object answersServer;
	private static Object answersOwner;
	private static int answersTick;

	private static RegionKey regionKey(Entity entity, boolean pvp, UUID subject) {
		return new RegionKey(entity.m_9236_(), Mth.m_14107_(entity.m_20185_()),
				Mth.m_14107_(entity.m_20186_()), Mth.m_14107_(entity.m_20189_()), pvp, subject);
	}

	/**
	 * No server, or m_18695_ false, is a miss. Example: entries stored at value 100 are cleared by
	 * the first lookup at 101.
	 */
	private static Boolean cachedAnswer(MinecraftServer server, WorldGuardHandles owner, RegionKey key) {
		if (server == null || !server.m_18695_()) return null;
		int tick = server.m_129921_();
		if (answersServer != server || answersOwner != owner || answersTick != tick) {
			ANSWERS.clear();
			answersServer = server;
			answersOwner = owner;
			answersTick = tick;
		}
		return ANSWERS.get(key);
	}

	/**
	 * Stores only when this server and its current m_129921_ value still match what cachedAnswer
	 * recorded; an answer computed across a change is dropped.
	 */
	private static void storeAnswer(MinecraftServer server, RegionKey key, boolean answer) {
		if (server != null && server.m_18695_() && answersServer == server
				&& answersTick == server.m_129921_()) {
			ANSWERS.put(key, answer);
		}
	}

	/** Caches the queryState overload chosen for each argument type combination. */
	static Object queryPvpState(Object query, Object location, Object localPlayer, Object flag)
			throws Exception {
		// A null player is keyed as Void.class, so subject-less and player queries choose and
		// cache overloads separately.
		CallSignature signature = new CallSignature("queryState", List.of(location.getClass(),
				localPlayer == null ? Void.class : localPlayer.getClass(), flag.getClass()));
		Method cached = METHODS.get(query.getClass()).get(signature);
		if (cached != null) {
			// The flag goes in as a one-element array of the parameter's component type, e.g. a
			// StateFlag[] parameter gets new StateFlag[]{flag}.
			Class<?> flagArray = cached.getParameterTypes()[2];
			Object flags = Array.newInstance(flagArray.getComponentType(), 1);
			Array.set(flags, 0, flag);
			return cached.invoke(query, location, localPlayer, flags);
		}

		// Prefer the LocalPlayer overload when several match.
		Method selected = null;
		// Each fitting overload replaces the previous pick, and the scan stops at the first whose
		// second parameter is LocalPlayer; with a null player any second parameter type fits.
		for (Method candidate : query.getClass().getMethods()) {
			if (!candidate.getName().equals("queryState") || candidate.getParameterCount() != 3) continue;
			Class<?>[] p = candidate.getParameterTypes();
			if (!p[0].isInstance(location)
					|| localPlayer != null && !p[1].isInstance(localPlayer)
					|| !p[2].isArray() || !p[2].getComponentType().isInstance(flag)) continue;
			selected = candidate;
			if (p[1].getName().equals("com.sk89q.worldguard.LocalPlayer")) break;
		}
		if (selected == null) {
			// The message lists every queryState overload seen, to show why none fitted.
			throw new NoSuchMethodException(query.getClass().getName() + ".queryState for "
					+ location.getClass().getName() + ", "
					+ (localPlayer == null ? "null" : localPlayer.getClass().getName())
					+ ", " + flag.getClass().getName() + "; available="
					+ Arrays.toString(Arrays.stream(query.getClass().getMethods())
					.filter(method -> method.getName().equals("queryState")).toArray()));
		}
		// putIfAbsent keeps the first stored choice if another thread got there first; this call
		// still uses its own pick.
		METHODS.get(query.getClass()).putIfAbsent(signature, selected);
		Class<?> flagArray = selected.getParameterTypes()[2];
		Object flags = Array.newInstance(flagArray.getComponentType(), 1);
		Array.set(flags, 0, flag);
		return selected.invoke(query, location, localPlayer, flags);
	}

	private static Object player(String name) throws Exception {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		// Null when no server is running or the name is null; otherwise whatever the player list's
		// m_11255_ returns, which may be null.
		return server == null || name == null ? null : server.m_6846_().m_11255_(name);
	}

	private static Object pluginManager(Class<?> bukkit) throws Exception {
		Method local = getPluginManagerMethod;
		if (local == null) getPluginManagerMethod = local = compatible(bukkit, "getPluginManager");
		return local.invoke(null);
	}

	private static Object pluginNamed(Object manager, String name) throws Exception {
		Method local = getPluginMethod;
		// The cached method is reused only while its declaring class accepts the current manager.
		if (local == null || !local.getDeclaringClass().isInstance(manager)) {
			getPluginMethod = local = compatible(manager.getClass(), "getPlugin", name);
		}
		return local.invoke(manager, name);
	}

	private static boolean pluginEnabled(Object manager, String name) throws Exception {
		Method local = isPluginEnabledMethod;
		if (local == null || !local.getDeclaringClass().isInstance(manager)) {
			isPluginEnabledMethod = local = compatible(manager.getClass(), "isPluginEnabled", name);
		}
		// Anything other than Boolean.TRUE counts as disabled.
		return Boolean.TRUE.equals(local.invoke(manager, name));
	}

	private static Object bukkitEntity(Class<?> bukkit, UUID id) throws Exception {
		Method local = getEntityMethod;
		if (local == null) getEntityMethod = local = compatible(bukkit, "getEntity", id);
		return local.invoke(null, id);
	}

	private static Object bukkitPlayerExact(Class<?> bukkit, String name) throws Exception {
		Method local = getPlayerExactMethod;
		if (local == null) getPlayerExactMethod = local = compatible(bukkit, "getPlayerExact", name);
		return local.invoke(null, name);
	}

	private static WorldGuardHandles handles(Object plugin) {
		WorldGuardHandles local = HANDLES;
		// Compared by identity: a new WorldGuard plugin object gets fresh handles, dropping the
		// old cached classes, flags and containers, and the changed owner also empties the answer
		// cache.
		if (local == null || local.plugin != plugin) HANDLES = local = new WorldGuardHandles(plugin);
		return local;
	}

	/**
	 * Tries this class's loader first, then the named Bukkit plugin's loader; a plugin that is not
	 * loaded raises ClassNotFoundException.
	 */
	private static Class<?> pluginClass(String pluginName, String className) throws Exception {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ignored) {
			Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
			Object manager = invokeStatic(bukkit, "getPluginManager");
			Object plugin = invokeCompatible(manager, "getPlugin", pluginName);
			if (plugin == null) throw new ClassNotFoundException(pluginName + " plugin is not loaded");
			return Class.forName(className, true, plugin.getClass().getClassLoader());
		}
	}

	private static Object invoke(Object target, String name, Object... arguments) throws Exception {
		// The overload is chosen from the arguments' runtime classes, not declared types; see
		// compatible.
		Method method = compatible(target.getClass(), name, arguments);
		return method.invoke(target, arguments);
	}

	private static Object invokeCompatible(Object target, String name, Object... arguments) throws Exception {
		return invoke(target, name, arguments);
	}

	private static Object invokeStatic(Class<?> target, String name, Object... arguments) throws Exception {
		Method method = compatible(target, name, arguments);
		return method.invoke(null, arguments);
	}

	private static Object invokeStaticCompatible(Class<?> target, String name, Object... arguments) throws Exception {
		return invokeStatic(target, name, arguments);
	}

	/**
	 * Picks the first public method, in getMethods() order, with the right name and arity whose
	 * parameter types, boxed by wrap, accept each non-null argument; null fits any parameter.
	 * Example: "at" with three Integer arguments matches at(int, int, int), since int wraps to
	 * Integer. The result is cached under the argument classes, so later calls skip the scan.
	 */
	private static Method compatible(Class<?> target, String name, Object... arguments) throws NoSuchMethodException {
		CallSignature signature = new CallSignature(name, Arrays.stream(arguments)
				.map(argument -> argument == null ? Void.class : argument.getClass()).toList());
		Method cached = METHODS.get(target).get(signature);
		if (cached != null) return cached;
		for (Method candidate : target.getMethods()) {
			if (!candidate.getName().equals(name) || candidate.getParameterCount() != arguments.length) continue;
			boolean compatible = true;
			var parameters = candidate.getParameterTypes();
			for (int i = 0; i < parameters.length; i++) {
				if (arguments[i] != null && !wrap(parameters[i]).isInstance(arguments[i])) {
					compatible = false;
					break;
				}
			}
			if (compatible) {
				METHODS.get(target).putIfAbsent(signature, candidate);
				return candidate;
			}
		}
		throw new NoSuchMethodException(target.getName() + "." + name);
	}

	/**
	 * Reflection passes primitives boxed, so primitive parameter types map to their box classes
	 * for isInstance; void has no box and is returned unchanged.
	 */
	private static Class<?> wrap(Class<?> primitive) {
		if (!primitive.isPrimitive()) return primitive;
		if (primitive == Integer.TYPE) return Integer.class;
		if (primitive == Double.TYPE) return Double.class;
		if (primitive == Boolean.TYPE) return Boolean.class;
		if (primitive == Long.TYPE) return Long.class;
		if (primitive == Float.TYPE) return Float.class;
		if (primitive == Short.TYPE) return Short.class;
		if (primitive == Byte.TYPE) return Byte.class;
		if (primitive == Character.TYPE) return Character.class;
		return primitive;
	}
}
