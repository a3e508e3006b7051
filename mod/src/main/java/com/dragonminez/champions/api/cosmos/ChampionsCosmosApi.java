/*
 * Exposes Cosmos bodies, per-player views, navigation, destruction sessions, temporary bodies and
 * dominion data to outside callers as strings, booleans and ints, delegating the work to
 * ChampionsCosmosService, CosmosNavigationService or ChampionsCosmosDominion. Public queries are
 * gated by thread(), either directly or through player(), so calls made off the server thread, or
 * naming a player who is not online, fall back to "", false or 0. Numeric and enum inputs arrive
 * as text and are parsed inside try blocks, so malformed input gives the same empty result as a
 * missing body. A single static destruction listener is the only mutable state held here.
 */
package com.dragonminez.champions.api.cosmos;

import com.dragonminez.champions.cosmos.ChampionsCosmosDominion;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.CosmosDestructionPolicy;

import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Facade that exposes Cosmos state as string fields. */
public final class ChampionsCosmosApi {
    /**
     * Callback for finished destructions; actor and session arrive as UUID text built by
     * notifyDestroyed, and body is forwarded unchanged.
     */
    public interface DestructionListener { void destroyed(String actor, String body, String session); }
    /**
     * Single slot shared by all callers: at most one listener is held, and a later registration
     * overwrites an earlier one without notice.
     */
    private static DestructionListener destructionListener;

    /**
     * Returns false and leaves the slot unchanged when called off the server thread or with null;
     * otherwise stores the listener, replacing any current one.
     */
    public static boolean registerDestructionListener(DestructionListener listener) {
        if (!thread() || listener == null) return false;
        destructionListener = listener;
        return true;
    }

    /**
     * Clears only when the argument is the same instance as the stored listener (reference
     * comparison, not equals); passing null while the slot is already empty also returns true and
     * leaves it empty.
     */
    public static boolean unregisterDestructionListener(DestructionListener listener) {
        if (!thread() || destructionListener != listener) return false;
        destructionListener = null;
        return true;
    }

    /**
     * Does nothing off-thread, with no listener registered, or when either UUID is null; body may
     * be null and is passed through as is.
     */
    public static void notifyDestroyed(UUID actor, String body, UUID session) {
        if (!thread() || destructionListener == null || actor == null || session == null) return;
        // RuntimeExceptions from the listener are logged with body and session and swallowed, so a
        // failing integration does not propagate into the caller; Errors are not caught.
        try {
            destructionListener.destroyed(actor.toString(), body, session.toString());
        } catch (RuntimeException failure) {
            com.mojang.logging.LogUtils.getLogger().error("Cosmos destruction integration failed for {} / {}",
                    body, session, failure);
        }
    }

    /**
     * Unlike register and unregister, this has no thread check and empties the slot
     * unconditionally.
     */
    public static void clearListeners() { destructionListener = null; }

    private ChampionsCosmosApi() {}

    /**
     * Off-thread this returns false, the same answer as for an unknown id.
     */
    public static boolean exists(String id) {
        return thread() && ChampionsCosmosService.definition(id) != null;
    }

    /**
     * Comma-joined definition ids such as a,b,c; an empty string means either no definitions or an
     * off-thread call, and the two cannot be told apart.
     */
    public static String ids() {
        return thread() ? ChampionsCosmosService.definitions().stream().map(CosmosBodyDefinition::id)
                .collect(Collectors.joining(",")) : "";
    }

    /**
     * player() already returns null off-thread, so per-player lookups need no separate thread()
     * test; the state enum is reported by its constant name.
     */
    public static String state(String id, String playerName) {
        ServerPlayer player = player(playerName);
        var state = player == null ? null : ChampionsCosmosService.state(id, player);
        return state == null ? "" : state.name();
    }

    public static String type(String id) {
        var definition = thread() ? ChampionsCosmosService.definition(id) : null;
        return definition == null ? "" : definition.kind().name();
    }

    /**
     * Global variant: passes null as the player to visualDefinition, whereas the two-argument
     * overload below resolves the named player and returns "" when that player cannot be found.
     */
    public static String visualProfile(String id) {
        if (!thread()) return "";
        var visual = ChampionsCosmosService.visualDefinition(id, null);
        return visual == null ? "" : visual.visualProfile();
    }

    public static String visualProfile(String id, String playerName) {
        ServerPlayer player = player(playerName);
        var visual = player == null ? null : ChampionsCosmosService.visualDefinition(id, player);
        return visual == null ? "" : visual.visualProfile();
    }

    /**
     * The seed is returned as decimal text of the long so callers can parse it back exactly with
     * Long.parseLong.
     */
    public static String visualSeed(String id) {
        if (!thread()) return "";
        var visual = ChampionsCosmosService.visualDefinition(id, null);
        return visual == null ? "" : Long.toString(visual.visualSeed());
    }

    public static String visualSeed(String id, String playerName) {
        ServerPlayer player = player(playerName);
        var visual = player == null ? null : ChampionsCosmosService.visualDefinition(id, player);
        return visual == null ? "" : Long.toString(visual.visualSeed());
    }

    public static String visualGenerationVersion(String id) {
        if (!thread()) return "";
        var visual = ChampionsCosmosService.visualDefinition(id, null);
        return visual == null ? "" : Integer.toString(visual.visualGenerationVersion());
    }

    public static String visualGenerationVersion(String id, String playerName) {
        ServerPlayer player = player(playerName);
        var visual = player == null ? null : ChampionsCosmosService.visualDefinition(id, player);
        return visual == null ? "" : Integer.toString(visual.visualGenerationVersion());
    }

    public static String universeVisualGenerationVersion() {
        return thread() ? Integer.toString(ChampionsCosmosService.universeVisualGenerationVersion()) : "";
    }

    public static String dimension(String id) {
        var definition = thread() ? ChampionsCosmosService.definition(id) : null;
        return definition == null ? "" : definition.dimension();
    }

    /**
     * Both dimension mutators report the service's own result and return false off-thread without
     * calling it.
     */
    public static boolean setDimension(String id, String dimension) {
        return thread() && ChampionsCosmosService.setDimension(id, dimension);
    }

    public static boolean clearDimension(String id) {
        return thread() && ChampionsCosmosService.clearDimension(id);
    }

    public static String surface(String id) {
        var definition = thread() ? ChampionsCosmosService.definition(id) : null;
        return definition == null ? "" : definition.surfaceMode().name();
    }

    /**
     * toPlainString avoids exponent notation, so a requirement held as 1E+6 is reported as
     * 1000000.
     */
    public static String requirement(String id) {
        var definition = thread() ? ChampionsCosmosService.definition(id) : null;
        return definition == null ? "" : definition.destructionRequirement().toPlainString();
    }

    public static String parent(String id) {
        var definition = thread() ? ChampionsCosmosService.definition(id) : null;
        return definition == null ? "" : definition.parentId();
    }

    public static boolean landable(String id) {
        var definition = thread() ? ChampionsCosmosService.definition(id) : null;
        return definition != null && definition.landable();
    }
    /**
     * The per-player accessors below share one pattern: resolve the player by name, return the
     * neutral value ("", 0 or false) when that fails, otherwise return the service result
     * directly.
     */
    public static String resourceProfile(String id, String playerName) {
        var player = player(playerName); return player == null ? "" : ChampionsCosmosService.resourceProfile(id, player);
    }
    /**
     * 0 is returned both for an unresolved player and for whatever richness the service reports as
     * 0.
     */
    public static int richness(String id, String playerName) {
        var player = player(playerName); return player == null ? 0 : ChampionsCosmosService.richness(id, player);
    }
    public static boolean setRichness(String id, String playerName, int level) {
        var player = player(playerName);
        return player != null && ChampionsCosmosService.setRichness(id, player, level);
    }
    public static boolean clearRichnessOverride(String id, String playerName) {
        var player = player(playerName);
        return player != null && ChampionsCosmosService.clearRichnessOverride(id, player);
    }
    /**
     * Any unresolved player, including an off-thread call or an offline name, gets the literal
     * text "Permission denied" instead of the empty string used elsewhere; the mode text is handed
     * to CosmosRegenerationMode.parse.
     */
    public static String previewRegeneration(String id, String playerName, String mode) {
        var player = player(playerName);
        return player == null ? "Permission denied" : ChampionsCosmosService.previewRegeneration(id, player, com.dragonminez.champions.cosmos.CosmosRegenerationMode.parse(mode));
    }
    /**
     * Returns the job UUID as text for later use with regenerationStatus, or "" when the player is
     * unresolved or the service returns null.
     */
    public static String beginRegeneration(String id, String playerName, String mode) {
        var player = player(playerName);
        var uuid = player == null ? null : ChampionsCosmosService.beginRegeneration(id, player, com.dragonminez.champions.cosmos.CosmosRegenerationMode.parse(mode));
        return uuid == null ? "" : uuid.toString();
    }
    /**
     * Null or malformed job ids make UUID.fromString throw, which is caught and turned into "";
     * for example "abc" yields "" instead of an IllegalArgumentException.
     */
    public static String regenerationStatus(String jobId) {
        if (!thread()) return ""; try { return ChampionsCosmosService.regenerationStatus(UUID.fromString(jobId)); } catch (RuntimeException ignored) { return ""; }
    }
    /**
     * Also requires m_20310_(2) on the player; the status lines from the service are joined with
     * newline characters into one string.
     */
    public static String cellStatus(String id, String playerName) {
        var player = player(playerName);
        return player == null || !player.m_20310_(2) ? "" : String.join("\n", ChampionsCosmosService.cellStatus(player.f_8924_, player, id));
    }
    /**
     * Preview and apply share the same gate and arguments: the player's f_8924_ field, the player,
     * its UUID as text, and the body id.
     */
    public static String previewUnstick(String id, String playerName) {
        var player = player(playerName);
        return player == null || !player.m_20310_(2) ? "" : ChampionsCosmosService.previewUnstick(player.f_8924_, player, player.m_20148_().toString(), id);
    }
    public static String unstick(String id, String playerName) {
        var player = player(playerName);
        return player == null || !player.m_20310_(2) ? "" : ChampionsCosmosService.applyUnstick(player.f_8924_, player, player.m_20148_().toString(), id);
    }

    /**
     * Player-independent state lookup; a null from the service maps to "" through the Optional.
     */
    public static String state(String id) {
        return thread() ? java.util.Optional.ofNullable(ChampionsCosmosService.state(id)).map(Enum::name).orElse("") : "";
    }

    /**
     * May be blank; the environment methods below treat a blank result as the player being on no
     * body.
     */
    public static String currentBody(String playerName) {
        var player = player(playerName);
        return player == null ? "" : ChampionsCosmosService.currentBody(player);
    }

    public static String reconcileSurfaceByName(String playerName) {
        var player = player(playerName);
        return player == null ? "" : ChampionsCosmosService.reconcileSurfaceContext(player);
    }

    /**
     * Joined with commas, the same format as ids().
     */
    public static String discoveredIds(String playerName) {
        var player = player(playerName);
        return player == null ? "" : String.join(",", ChampionsCosmosService.discoveredIds(player));
    }

    public static boolean discoverByName(String playerName, String bodyId) {
        var player = player(playerName);
        return player != null && ChampionsCosmosService.discover(player, bodyId);
    }

    public static boolean hideByName(String playerName, String bodyId) {
        var player = player(playerName);
        return player != null && ChampionsCosmosService.undiscover(player, bodyId);
    }

    public static boolean hideClanByName(String playerName, String bodyId) {
        var player = player(playerName);
        return player != null && ChampionsCosmosService.undiscoverClan(player, bodyId);
    }

    public static boolean isDiscoveredByName(String playerName, String bodyId) {
        var player = player(playerName);
        return player != null && ChampionsCosmosService.discovered(player, bodyId);
    }

    public static String clanId(String playerName) {
        var player = player(playerName);
        return player == null ? "" : ChampionsCosmosService.clanId(player);
    }

    public static boolean orbitByName(String playerName, String bodyId) {
        var player = player(playerName);
        return player != null && ChampionsCosmosService.orbit(player, bodyId);
    }

    public static boolean enterByName(String playerName, String bodyId) {
        var player = player(playerName);
        return player != null && ChampionsCosmosService.enter(player, bodyId);
    }

    public static boolean leaveByName(String playerName) {
        var player = player(playerName);
        return player != null && ChampionsCosmosService.leave(player);
    }
    public static boolean returnToOrbitByName(String playerName) {
        var player = player(playerName);
        return player != null && ChampionsCosmosService.returnToOrbit(player);
    }

    public static boolean inOrbit(String playerName) {
        var player = player(playerName);
        return player != null && ChampionsCosmosService.inOrbit(player);
    }
    /**
     * Sends the body's current generation for this player along with the navigation request.
     */
    public static boolean navigateByName(String playerName, String bodyId) {
        var player = player(playerName);
        return player != null && com.dragonminez.champions.cosmos.CosmosNavigationService.request(
                player, bodyId, ChampionsCosmosService.generation(bodyId, player));
    }
    /**
     * Does nothing when the player cannot be resolved.
     */
    public static void cancelNavigationByName(String playerName) {
        var player = player(playerName); if (player != null) com.dragonminez.champions.cosmos.CosmosNavigationService.cancel(player);
    }
    /**
     * Unlike its neighbours, forwards the result of player() without a null check, so an
     * unresolved name reaches CosmosNavigationService.target as null.
     */
    public static String navigationTarget(String playerName) {
        return com.dragonminez.champions.cosmos.CosmosNavigationService.target(player(playerName));
    }

    /**
     * Reads the visual of the body the player currently stands on, for that player; a blank
     * currentBody short-circuits to "" without calling visualDefinition.
     */
    public static String environmentProfile(String playerName) {
        var player = player(playerName);
        if (player == null) return "";
        var current = ChampionsCosmosService.currentBody(player);
        var visual = current.isBlank() ? null : ChampionsCosmosService.visualDefinition(current, player);
        return visual == null ? "" : visual.visualProfile();
    }
    public static String environmentSeed(String playerName) {
        var player = player(playerName);
        if (player == null) return "";
        var current = ChampionsCosmosService.currentBody(player);
        var visual = current.isBlank() ? null : ChampionsCosmosService.visualDefinition(current, player);
        return visual == null ? "" : Long.toString(visual.visualSeed());
    }
    public static String environmentGenerationVersion(String playerName) {
        var player = player(playerName);
        if (player == null) return "";
        var current = ChampionsCosmosService.currentBody(player);
        var visual = current.isBlank() ? null : ChampionsCosmosService.visualDefinition(current, player);
        return visual == null ? "" : Integer.toString(visual.visualGenerationVersion());
    }
    /**
     * A null generation and an unresolved player both give "".
     */
    public static String generation(String id, String playerName) {
        var player = player(playerName); var value = player == null ? null : ChampionsCosmosService.generation(id, player);
        return value == null ? "" : value.toString();
    }
    public static String revision(String id, String playerName) {
        var player = player(playerName); return player == null ? "" : Long.toString(ChampionsCosmosService.revision(id, player));
    }
    /**
     * Exact decimal values use toPlainString, as requirement() does.
     */
    public static String instability(String id, String playerName) {
        var player = player(playerName); return player == null ? "" : ChampionsCosmosService.instability(id, player).toPlainString();
    }
    public static String session(String id, String playerName) {
        var player = player(playerName); var value = player == null ? null : ChampionsCosmosService.session(id, player);
        return value == null ? "" : value.toString();
    }
    public static String miningHealth(String id, String playerName) {
        var player = player(playerName); return player == null ? "" : ChampionsCosmosService.miningHealth(id, player).toPlainString();
    }
    public static String miningMaxHealth(String id, String playerName) {
        var player = player(playerName); return player == null ? "" : ChampionsCosmosService.miningMaxHealth(id, player).toPlainString();
    }
    public static String miningProfile(String id, String playerName) {
        var player = player(playerName); return player == null ? "" : ChampionsCosmosService.miningProfile(id, player);
    }
    public static boolean miningBroken(String id, String playerName) {
        var player = player(playerName); return player != null && ChampionsCosmosService.miningBroken(id, player);
    }
    /**
     * Returns the same text as the two-argument state overload.
     */
    public static String phase(String id, String playerName) {
        var player = player(playerName); var state = player == null ? null : ChampionsCosmosService.state(id, player);
        return state == null ? "" : state.name();
    }
    public static String phaseTick(String id, String playerName) {
        var player = player(playerName); return player == null ? "" : Integer.toString(ChampionsCosmosService.phaseTick(id, player));
    }
    public static String phaseLimit(String id, String playerName) {
        var player = player(playerName); return player == null ? "" : Integer.toString(ChampionsCosmosService.phaseLimit(id, player));
    }
    public static String activeIds(String playerName) {
        var player = player(playerName); return player == null ? "" : String.join(",", ChampionsCosmosService.activeIds(player));
    }
    /**
     * True only when surfaceCell returns a cell and that cell reports ready.
     */
    public static boolean surfaceReady(String id, String playerName) {
        var player = player(playerName); return player != null && ChampionsCosmosService.surfaceCell(player, id) != null && ChampionsCosmosService.surfaceCell(player, id).ready();
    }

    /**
     * exactPower must be BigDecimal text such as 2500 or 2.5E3; unparsable or null text throws
     * inside the try and returns "", as does any RuntimeException from startDestruction. On
     * success the session UUID text is returned for cancelDestruction and contributeExact.
     */
    public static String beginDestruction(String playerName, String id, String exactPower) {
        var player = player(playerName); if (player == null) return "";
        try {
            var session = ChampionsCosmosService.startDestruction(player, id,
                    new java.math.BigDecimal(exactPower));
            return session == null ? "" : session.toString();
        } catch (RuntimeException ignored) { return ""; }
    }

    /**
     * The session must parse as a UUID; bad text yields false without calling the service.
     */
    public static boolean cancelDestruction(String playerName, String id, String session) {
        var player = player(playerName); var uuid = parseUuid(session);
        return player != null && uuid != null && ChampionsCosmosService.cancelDestruction(player, id, uuid);
    }

    /**
     * role is optional: null passes a null Role, otherwise it is trimmed and upper-cased before
     * Role.valueOf, so an unknown name throws IllegalArgumentException and the method returns
     * false; exactValue must be BigDecimal text.
     */
    public static boolean contributeExact(String playerName, String id, String session,
                                           String exactValue, String role) {
        var player = player(playerName); var uuid = parseUuid(session);
        if (player == null || uuid == null) return false;
        try {
            return ChampionsCosmosService.contribute(player, id, uuid,
                    new java.math.BigDecimal(exactValue), role == null ? null
                            : CosmosDestructionContributionEvent.Role.valueOf(role.trim().toUpperCase()));
        } catch (RuntimeException ignored) { return false; }
    }

    public static boolean restore(String playerName, String id) {
        var player = player(playerName); return player != null && ChampionsCosmosService.restore(player, id);
    }

    /**
     * Policy text is trimmed and upper-cased to match a CosmosDestructionPolicy constant; a null
     * or unknown policy throws and is reported as false.
     */
    public static boolean setProtection(String id, String policy) {
        if (!thread()) return false;
        try { return ChampionsCosmosService.setProtection(
                id, CosmosDestructionPolicy.valueOf(policy.trim().toUpperCase())); }
        catch (RuntimeException ignored) { return false; }
    }

    /**
     * Shorthand with no visual overrides: seed, profile and version are all passed as null.
     */
    public static String createTemporaryBody(String id, String name, String kind, String dimension,
            String x, String y, String z, String requirement) {
        return createTemporaryBody(id, name, kind, dimension, x, y, z, requirement, null, null, null);
    }

    /**
     * Coordinates and requirement are BigDecimal text; a null or blank seed or version becomes
     * null, so visualSeed " 42 " becomes 42L while "" stays null. Any parse failure or service
     * exception returns "", otherwise the created definition's id is returned.
     */
    public static String createTemporaryBody(String id, String name, String kind, String dimension,
            String x, String y, String z, String requirement, String visualSeed, String visualProfile,
            String visualVersion) {
        if (!thread()) return "";
        try {
            var kindValue = CosmosBodyKind.valueOf(kind.trim().toUpperCase());
            Long seed = visualSeed == null || visualSeed.isBlank() ? null
                    : Long.valueOf(visualSeed.trim());
            Integer version = visualVersion == null || visualVersion.isBlank() ? null
                    : Integer.valueOf(visualVersion.trim());
            var definition = ChampionsCosmosService.createTemporary(id, name, kindValue, dimension,
                    new java.math.BigDecimal(x), new java.math.BigDecimal(y),
                    new java.math.BigDecimal(z), new java.math.BigDecimal(requirement),
                    seed, visualProfile, version);
            return definition == null ? "" : definition.id();
        } catch (RuntimeException ignored) { return ""; }
    }

    public static boolean removeTemporaryBody(String id) {
        return thread() && ChampionsCosmosService.removeTemporary(id);
    }

    public static String planetName(String id) {
        var definition = thread() ? ChampionsCosmosService.definition(id) : null;
        return definition == null ? "" : com.dragonminez.champions.cosmos.CosmosPlanetNames.of(definition);
    }

    /**
     * Off-thread the short-circuit skips the definition lookup and returns false.
     */
    public static boolean dominable(String id) {
        return thread() && ChampionsCosmosDominion.eligible(ChampionsCosmosService.definition(id));
    }

    /**
     * The id is first mapped to the definition's own id ("" when unknown) before the dominion
     * lookup; a contested dominion reports the literal "contested" instead of a clan UUID.
     */
    public static String dominionClan(String id) {
        var dominion = thread()
                ? ChampionsCosmosDominion.dominion(normalizedId(id)) : null;
        if (dominion == null) return "";
        return dominion.contested() ? "contested" : dominion.clanId().toString();
    }

    /**
     * Absent or contested dominions have no tag and yield "".
     */
    public static String dominionTag(String id) {
        var dominion = thread()
                ? ChampionsCosmosDominion.dominion(normalizedId(id)) : null;
        return dominion == null || dominion.contested() ? "" : dominion.tag();
    }

    /**
     * shieldLive is only consulted when eligible accepts the definition; off-thread the definition
     * passed on is null.
     */
    public static boolean dominionShield(String id) {
        var definition = thread() ? ChampionsCosmosService.definition(id) : null;
        return ChampionsCosmosDominion.eligible(definition)
                && ChampionsCosmosDominion.shieldLive(definition);
    }

    /**
     * Keys of the dominion map, comma-joined like ids().
     */
    public static String dominatedIds() {
        return thread()
                ? String.join(",", ChampionsCosmosDominion.all().keySet()) : "";
    }

    /**
     * Asks ChampionsCosmosDominion.bodyAt for the body at the player's level identifier text (the
     * m_9236_, m_46472_, m_135782_ chain) and m_20183_ value; "" when it finds none.
     */
    public static String dominablePlanetAt(String playerName) {
        var player = player(playerName);
        if (player == null) return "";
        var body = ChampionsCosmosDominion.bodyAt(
                player.m_9236_().m_46472_().m_135782_().toString(),
                player.m_20183_());
        return body == null ? "" : body.id();
    }

    /**
     * Callers reach this only after thread() has passed; an unknown id yields the empty string,
     * which is then used as the dominion key.
     */
    private static String normalizedId(String value) {
        var definition = ChampionsCosmosService.definition(value);
        return definition == null ? "" : definition.id();
    }

    /**
     * Looks up online players only, passing the trimmed name to m_11255_; unlike
     * ApiServidor.jogador it never tries the UUID route, so UUID text is treated as a name.
     */
    private static ServerPlayer player(String name) {
        var server = thread() ? ServerLifecycleHooks.getCurrentServer() : null;
        return server != null && name != null && !name.isBlank()
                ? server.m_6846_().m_11255_(name.trim()) : null;
    }

    /**
     * Same test as ApiServidor.servidor: a current server must exist and m_18695_ must hold for
     * it.
     */
    private static boolean thread() {
        var server = ServerLifecycleHooks.getCurrentServer();
        return server != null && server.m_18695_();
    }

    /**
     * Trims before parsing; null gives null and malformed text is caught, so "not-a-uuid" gives
     * null.
     */
    private static UUID parseUuid(String value) {
        try { return value == null ? null : UUID.fromString(value.trim()); }
        catch (RuntimeException ignored) { return null; }
    }
}
