/*
 * Exposes cosmic-body queries and actions as static methods that take and return strings, booleans
 * and ints. Most methods first pass the thread() gate, either directly or through player(), which
 * resolves a trimmed online player name. When the gate or the lookup fails, the method returns an
 * empty string, false or 0, or does nothing. Work is handed to ChampionsCosmosService,
 * CosmosNavigationService and ChampionsCosmosDominion, and UUIDs, enums and BigDecimals come back
 * in their string forms. Text inputs for numbers, UUIDs and enum names are parsed here, and parse
 * failures are caught and reported as empty or false. One static destruction listener is kept for
 * outside observers.
 */
package com.dragonminez.champions.api.cosmos;

import com.dragonminez.champions.cosmos.ChampionsCosmosDominion;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.CosmosBodyState;
import com.dragonminez.champions.cosmos.CosmosDestructionPolicy;
import com.dragonminez.champions.cosmos.CosmosNavigationService;
import com.dragonminez.champions.cosmos.CosmosPlanetNames;
import com.dragonminez.champions.cosmos.CosmosRegenerationMode;
import com.dragonminez.champions.cosmos.PlanetVisualDefinition;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Server-thread integration surface for cosmic bodies. */
public final class ChampionsCosmosApi {
    /**
     * Holds at most one observer, so a second integration that registers displaces the first
     * without notice. Writes go through thread-gated methods, except clearListeners.
     */
    private static DestructionListener destructionListener;

    /** Sets the single destruction observer, replacing any previous one. */
    public static boolean registerDestructionListener(DestructionListener listener) {
        // Fails off the server thread or when given null, and the current listener stays in place.
        // Otherwise the previous listener is dropped without being told.
        if (!thread() || listener == null) return false; destructionListener = listener; return true;
    }
    /** Removes the destruction observer if it is the registered one. */
    public static boolean unregisterDestructionListener(DestructionListener listener) {
        // Compares by identity, so an equal but different instance is not removed. With no
        // listener registered, passing null matches and the method returns true.
        if (!thread() || destructionListener != listener) return false; destructionListener = null; return true;
    }
    /**
     * Converts the actor and session UUIDs to strings for the listener, and forwards the body id
     * unchecked, so it may be null. Nothing is sent off-thread, when no listener is registered, or
     * when the actor or session is null.
     */
    public static void notifyDestroyed(java.util.UUID actor, String body, java.util.UUID session) {
        if (!thread() || destructionListener == null || actor == null || session == null) return;
        // A RuntimeException from the listener is logged with the body and session and then
        // swallowed, so the caller's destruction flow continues. Other Throwables still propagate.
        try { destructionListener.destroyed(actor.toString(), body, session.toString()); } catch (RuntimeException error) { com.mojang.logging.LogUtils.getLogger().error("Cosmos destruction integration failed for {} / {}", body, session, error); }
    }
    /**
     * Not thread-gated: it empties the slot from any thread, even when no server is running.
     */
    public static void clearListeners() { destructionListener = null; }

    private ChampionsCosmosApi() {}
    /**
     * Returns false both off-thread and for unknown ids, and callers cannot tell the two apart.
     */
    public static boolean exists(String id) { return thread() && ChampionsCosmosService.definition(id) != null; }
    /**
     * Joins the ids with commas in the order definitions() yields them, for example "a,b". An
     * empty string means either off-thread or no definitions.
     */
    public static String ids() { return thread() ? ChampionsCosmosService.definitions().stream().map(CosmosBodyDefinition::id).collect(Collectors.joining(",")) : ""; }
    /**
     * player() already applies the thread gate. A null state from the service becomes an empty
     * string.
     */
    public static String state(String id, String playerName) { ServerPlayer player = player(playerName); CosmosBodyState state = player == null ? null : ChampionsCosmosService.state(id, player); return state == null ? "" : state.name(); }
    public static String type(String id) { CosmosBodyDefinition value = thread() ? ChampionsCosmosService.definition(id) : null; return value == null ? "" : value.kind().name(); }
    /**
     * Passes null as the player for the no-player form of the lookup. The player overloads below
     * return empty when the name cannot be resolved; they do not fall back to this form.
     */
    public static String visualProfile(String id) { if (!thread()) return ""; PlanetVisualDefinition visual = ChampionsCosmosService.visualDefinition(id, null); return visual == null ? "" : visual.visualProfile(); }
    public static String visualProfile(String id, String playerName) { ServerPlayer player = player(playerName); PlanetVisualDefinition visual = player == null ? null : ChampionsCosmosService.visualDefinition(id, player); return visual == null ? "" : visual.visualProfile(); }
    /**
     * The seed is a long rendered in decimal, so a negative seed comes back with a leading minus
     * sign.
     */
    public static String visualSeed(String id) { if (!thread()) return ""; PlanetVisualDefinition visual = ChampionsCosmosService.visualDefinition(id, null); return visual == null ? "" : Long.toString(visual.visualSeed()); }
    public static String visualSeed(String id, String playerName) { ServerPlayer player = player(playerName); PlanetVisualDefinition visual = player == null ? null : ChampionsCosmosService.visualDefinition(id, player); return visual == null ? "" : Long.toString(visual.visualSeed()); }
    public static String visualGenerationVersion(String id) { if (!thread()) return ""; PlanetVisualDefinition visual = ChampionsCosmosService.visualDefinition(id, null); return visual == null ? "" : Integer.toString(visual.visualGenerationVersion()); }
    public static String visualGenerationVersion(String id, String playerName) { ServerPlayer player = player(playerName); PlanetVisualDefinition visual = player == null ? null : ChampionsCosmosService.visualDefinition(id, player); return visual == null ? "" : Integer.toString(visual.visualGenerationVersion()); }
    /**
     * A single universe-wide version, independent of any body id.
     */
    public static String universeVisualGenerationVersion() { return thread() ? Integer.toString(ChampionsCosmosService.universeVisualGenerationVersion()) : ""; }
    public static String dimension(String id) {
        CosmosBodyDefinition value = thread() ? ChampionsCosmosService.definition(id) : null;
        return value == null ? "" : value.dimension();
    }
    /**
     * Both dimension setters return false off-thread without touching the service.
     */
    public static boolean setDimension(String id, String dimension) { return thread() && ChampionsCosmosService.setDimension(id, dimension); }
    public static boolean clearDimension(String id) { return thread() && ChampionsCosmosService.clearDimension(id); }
    public static String surface(String id) {
        CosmosBodyDefinition value = thread() ? ChampionsCosmosService.definition(id) : null;
        return value == null ? "" : value.surfaceMode().name();
    }
    public static String requirement(String id) {
        CosmosBodyDefinition value = thread() ? ChampionsCosmosService.definition(id) : null;
        // toPlainString avoids exponent notation, so a requirement held as 1E+3 is returned as
        // "1000".
        return value == null ? "" : value.destructionRequirement().toPlainString();
    }
    public static String parent(String id) { CosmosBodyDefinition value = thread() ? ChampionsCosmosService.definition(id) : null;
        return value == null ? "" : value.parentId(); }
    public static boolean landable(String id) { CosmosBodyDefinition value = thread() ? ChampionsCosmosService.definition(id) : null;
        // Returns false off-thread, for unknown ids, and for known bodies that are not landable.
        return value != null && value.landable(); }

    public static String resourceProfile(String id, String playerName) { ServerPlayer player = player(playerName); return player == null ? "" : ChampionsCosmosService.resourceProfile(id, player); }
    /**
     * An unresolved name yields 0, which is indistinguishable from a richness the service reports
     * as 0.
     */
    public static int richness(String id, String playerName) { ServerPlayer player = player(playerName); return player == null ? 0 : ChampionsCosmosService.richness(id, player); }
    public static boolean setRichness(String id, String playerName, int level) { ServerPlayer player = player(playerName); return player != null && ChampionsCosmosService.setRichness(id, player, level); }
    public static boolean clearRichnessOverride(String id, String playerName) { ServerPlayer player = player(playerName); return player != null && ChampionsCosmosService.clearRichnessOverride(id, player); }
    /**
     * An unresolved player yields the text "Permission denied" rather than an empty string. The
     * mode text goes through CosmosRegenerationMode.parse before the service sees it.
     */
    public static String previewRegeneration(String id, String playerName, String mode) { ServerPlayer p = player(playerName); return p == null ? "Permission denied" : ChampionsCosmosService.previewRegeneration(id, p, CosmosRegenerationMode.parse(mode)); }
    /**
     * Returns the job UUID as text for later use with regenerationStatus. The result is empty when
     * the player is unresolved or the service starts no job.
     */
    public static String beginRegeneration(String id, String playerName, String mode) { ServerPlayer p = player(playerName); if (p == null) return ""; java.util.UUID job = ChampionsCosmosService.beginRegeneration(id, p, CosmosRegenerationMode.parse(mode)); return job == null ? "" : job.toString(); }
    /**
     * A null or malformed job id makes UUID.fromString throw. That, like any RuntimeException from
     * the service, becomes an empty string.
     */
    public static String regenerationStatus(String jobId) { if (!thread()) return ""; try { return ChampionsCosmosService.regenerationStatus(java.util.UUID.fromString(jobId)); } catch (RuntimeException ignored) { return ""; } }

    /**
     * Player-independent state lookup; the Optional turns a null state into an empty string.
     */
    public static String state(String id) { return thread() ? Optional.ofNullable(ChampionsCosmosService.state(id)).map(Enum::name).orElse("") : ""; }
    public static String currentBody(String playerName) { ServerPlayer p = player(playerName); return p == null ? "" : ChampionsCosmosService.currentBody(p); }
    /** Reconciles the player's surface context with their current location. */
    public static String reconcileSurfaceByName(String playerName) { ServerPlayer p = player(playerName); return p == null ? "" : ChampionsCosmosService.reconcileSurfaceContext(p); }
    /**
     * The player's discovered ids, joined with commas in the order the service returns them.
     */
    public static String discoveredIds(String playerName) { ServerPlayer p = player(playerName); return p == null ? "" : String.join(",", ChampionsCosmosService.discoveredIds(p)); }
    public static boolean discoverByName(String playerName, String id) { ServerPlayer p = player(playerName); return p != null && ChampionsCosmosService.discover(p, id); }
    /**
     * Removes the discovery for this player only; hideClanByName is the clan-wide form.
     */
    public static boolean hideByName(String playerName, String id) { ServerPlayer p = player(playerName); return p != null && ChampionsCosmosService.undiscover(p, id); }
    /** Hides the body for the player's clan. */
    public static boolean hideClanByName(String playerName, String id) { ServerPlayer p = player(playerName); return p != null && ChampionsCosmosService.undiscoverClan(p, id); }
    public static boolean isDiscoveredByName(String playerName, String id) { ServerPlayer p = player(playerName); return p != null && ChampionsCosmosService.discovered(p, id); }
    public static String clanId(String playerName) { ServerPlayer p = player(playerName); return p == null ? "" : ChampionsCosmosService.clanId(p); }
    /**
     * The travel actions below return false when the name is unresolved, and otherwise pass on the
     * service's own result.
     */
    public static boolean orbitByName(String playerName, String id) { ServerPlayer p = player(playerName); return p != null && ChampionsCosmosService.orbit(p, id); }
    public static boolean enterByName(String playerName, String id) { ServerPlayer p = player(playerName); return p != null && ChampionsCosmosService.enter(p, id); }
    public static boolean leaveByName(String playerName) { ServerPlayer p = player(playerName); return p != null && ChampionsCosmosService.leave(p); }
    public static boolean returnToOrbitByName(String playerName) { ServerPlayer p = player(playerName); return p != null && ChampionsCosmosService.returnToOrbit(p); }
    public static boolean inOrbit(String playerName) { ServerPlayer p = player(playerName); return p != null && ChampionsCosmosService.inOrbit(p); }

    /** Requests navigation toward the body for the player. */
    public static boolean navigateByName(String playerName, String id) { ServerPlayer p = player(playerName); return p != null && CosmosNavigationService.request(p, id, ChampionsCosmosService.generation(id, p)); }
    /**
     * Does nothing when the player cannot be resolved.
     */
    public static void cancelNavigationByName(String playerName) { ServerPlayer p = player(playerName); if (p != null) CosmosNavigationService.cancel(p); }
    /**
     * player() may yield null here, and that null is handed straight to
     * CosmosNavigationService.target.
     */
    public static String navigationTarget(String playerName) { return CosmosNavigationService.target(player(playerName)); }
    /** Visual data of the body the player is currently on. */
    public static String environmentProfile(String playerName) { ServerPlayer p = player(playerName); if (p == null) return ""; String current = ChampionsCosmosService.currentBody(p); PlanetVisualDefinition visual = current.isBlank() ? null : ChampionsCosmosService.visualDefinition(current, p); return visual == null ? "" : visual.visualProfile(); }
    /**
     * Follows the same path as environmentProfile: the player's current body selects the visual,
     * and a blank current body gives an empty result.
     */
    public static String environmentSeed(String playerName) { ServerPlayer p = player(playerName); if (p == null) return ""; String current = ChampionsCosmosService.currentBody(p); PlanetVisualDefinition visual = current.isBlank() ? null : ChampionsCosmosService.visualDefinition(current, p); return visual == null ? "" : Long.toString(visual.visualSeed()); }
    public static String environmentGenerationVersion(String playerName) { ServerPlayer p = player(playerName); if (p == null) return ""; String current = ChampionsCosmosService.currentBody(p); PlanetVisualDefinition visual = current.isBlank() ? null : ChampionsCosmosService.visualDefinition(current, p); return visual == null ? "" : Integer.toString(visual.visualGenerationVersion()); }

    /** Returns the destruction-generation token. */
    public static String generation(String id, String playerName) { ServerPlayer p = player(playerName); java.util.UUID v = p == null ? null : ChampionsCosmosService.generation(id, p); return v == null ? "" : v.toString(); }
    /**
     * The revision is a long in decimal text; the result is empty only when the player is
     * unresolved.
     */
    public static String revision(String id, String playerName) { ServerPlayer p = player(playerName); return p == null ? "" : Long.toString(ChampionsCosmosService.revision(id, p)); }
    /**
     * Instability, mining health and max health are BigDecimals returned in plain notation.
     */
    public static String instability(String id, String playerName) { ServerPlayer p = player(playerName); return p == null ? "" : ChampionsCosmosService.instability(id, p).toPlainString(); }
    public static String session(String id, String playerName) { ServerPlayer p = player(playerName); java.util.UUID v = p == null ? null : ChampionsCosmosService.session(id, p); return v == null ? "" : v.toString(); }
    public static String miningHealth(String id, String playerName) { ServerPlayer p = player(playerName); return p == null ? "" : ChampionsCosmosService.miningHealth(id, p).toPlainString(); }
    public static String miningMaxHealth(String id, String playerName) { ServerPlayer p = player(playerName); return p == null ? "" : ChampionsCosmosService.miningMaxHealth(id, p).toPlainString(); }
    public static String miningProfile(String id, String playerName) { ServerPlayer p = player(playerName); return p == null ? "" : ChampionsCosmosService.miningProfile(id, p); }
    public static boolean miningBroken(String id, String playerName) { ServerPlayer p = player(playerName); return p != null && ChampionsCosmosService.miningBroken(id, p); }
    /**
     * Uses the same per-player state lookup as state(id, playerName).
     */
    public static String phase(String id, String playerName) { ServerPlayer p = player(playerName); CosmosBodyState s = p == null ? null : ChampionsCosmosService.state(id, p); return s == null ? "" : s.name(); }
    /**
     * Phase tick and phase limit are ints in decimal text; an empty result means the player was
     * unresolved.
     */
    public static String phaseTick(String id, String playerName) { ServerPlayer p = player(playerName); return p == null ? "" : Integer.toString(ChampionsCosmosService.phaseTick(id, p)); }
    public static String phaseLimit(String id, String playerName) { ServerPlayer p = player(playerName); return p == null ? "" : Integer.toString(ChampionsCosmosService.phaseLimit(id, p)); }
    public static String activeIds(String playerName) { ServerPlayer p = player(playerName); return p == null ? "" : String.join(",", ChampionsCosmosService.activeIds(p)); }
    /**
     * True only when the service has a surface cell for this player and body and that cell reports
     * ready. The cell is fetched twice.
     */
    public static boolean surfaceReady(String id, String playerName) { ServerPlayer p = player(playerName); return p != null && ChampionsCosmosService.surfaceCell(p,id)!=null && ChampionsCosmosService.surfaceCell(p,id).ready(); }

    public static String beginDestruction(String playerName, String id, String exactPower) {
        ServerPlayer player = player(playerName); if (player == null) return "";
        // exactPower is parsed as a BigDecimal, so "1e3" is accepted as 1000. Null or non-numeric
        // text throws, and like any RuntimeException from the service it yields an empty string.
        // On success the session UUID is returned as text.
        try { java.util.UUID value = ChampionsCosmosService.startDestruction(player, id, new java.math.BigDecimal(exactPower)); return value == null ? "" : value.toString(); }
        catch (RuntimeException ignored) { return ""; }
    }
    public static boolean cancelDestruction(String playerName, String id, String session) {
        // parseUuid turns a malformed session string into null, and the method then returns false
        // without calling the service.
        ServerPlayer player = player(playerName); java.util.UUID value = parseUuid(session);
        return player != null && value != null && ChampionsCosmosService.cancelDestruction(player, id, value);
    }
    public static boolean contributeExact(String playerName, String id, String session, String exactValue, String role) {
        ServerPlayer player = player(playerName); java.util.UUID value = parseUuid(session);
        if (player == null || value == null) return false;
        try {
            // A null role is passed on as null. Otherwise the role is trimmed and upper-cased
            // before the enum lookup, so " x " is looked up as X. An unknown name throws
            // IllegalArgumentException, which is caught and returned as false.
            return ChampionsCosmosService.contribute(player, id, value, new java.math.BigDecimal(exactValue),
                    role == null ? null : CosmosDestructionContributionEvent.Role.valueOf(role.trim().toUpperCase()));
        } catch (RuntimeException ignored) { return false; }
    }
    public static boolean restore(String playerName, String id) { ServerPlayer player = player(playerName); return player != null && ChampionsCosmosService.restore(player, id); }
    public static boolean setProtection(String id, String policy) {
        if (!thread()) return false;
        // The policy name is trimmed and upper-cased before CosmosDestructionPolicy.valueOf. A
        // null or unknown name is caught and returns false.
        try { return ChampionsCosmosService.setProtection(id, com.dragonminez.champions.cosmos.CosmosDestructionPolicy.valueOf(policy.trim().toUpperCase())); }
        catch (RuntimeException ignored) { return false; }
    }

    public static String createTemporaryBody(String id, String name, String kind, String dimension, String x, String y, String z, String requirement) {
        // Delegates with all three visual overrides set to null.
        return createTemporaryBody(id, name, kind, dimension, x, y, z, requirement, null, null, null);
    }
    /** Creates a temporary body with optional visual overrides. */
    public static String createTemporaryBody(String id, String name, String kind, String dimension,
            String x, String y, String z, String requirement,
            String visualSeed, String visualProfile, String visualVersion) {
        if (!thread()) return "";
        try {
            // The kind is an enum name, matched after trimming and upper-casing.
            CosmosBodyKind body = CosmosBodyKind.valueOf(kind.trim().toUpperCase());
            // A null or blank seed or version means no override and is passed as null. Otherwise
            // the trimmed text is parsed, so "42 " becomes 42.
            Long seed = visualSeed == null || visualSeed.isBlank() ? null : Long.valueOf(visualSeed.trim());
            Integer version = visualVersion == null || visualVersion.isBlank() ? null : Integer.valueOf(visualVersion.trim());
            // Coordinates and the destruction requirement are exact decimal strings. Any parse
            // failure or service exception drops to the catch and returns an empty string.
            CosmosBodyDefinition value = ChampionsCosmosService.createTemporary(id,name,body,dimension,new BigDecimal(x),new BigDecimal(y),new BigDecimal(z),new BigDecimal(requirement),seed,visualProfile,version);
            // Returns the id held by the definition the service created, or an empty string when
            // it created none.
            return value == null ? "" : value.id();
        } catch (RuntimeException ignored) { return ""; }
    }
    /**
     * Returns false off-thread or when the service reports nothing removed.
     */
    public static boolean removeTemporaryBody(String id) { return thread() && ChampionsCosmosService.removeTemporary(id); }

    /** Returns the display name of the body. */
    public static String planetName(String id) { CosmosBodyDefinition value = thread() ? ChampionsCosmosService.definition(id) : null; return value == null ? "" : CosmosPlanetNames.of(value); }

    public static boolean dominable(String id) {
        // For unknown ids the definition is null, and it is handed to eligible as it is.
        return thread() && ChampionsCosmosDominion.eligible(ChampionsCosmosService.definition(id));
    }

    /** Returns the owning clan UUID, `contested`, or an empty string for neutral/unknown ids. */
    public static String dominionClan(String id) {
        // The id is first mapped to the stored definition's own id so the dominion lookup uses
        // that form. An unknown id becomes an empty string.
        ChampionsCosmosDominion.Dominion dominion = thread()?ChampionsCosmosDominion.dominion(normalizedId(id)):null;
        return dominion == null ? "" : dominion.contested()?"contested":dominion.clanId().toString();
    }

    public static String dominionTag(String id) {
        ChampionsCosmosDominion.Dominion dominion = thread()?ChampionsCosmosDominion.dominion(normalizedId(id)):null;
        // Contested and missing dominions both yield an empty tag.
        return dominion == null || dominion.contested()?"":dominion.tag();
    }

    public static boolean dominionShield(String id) {
        // Off-thread the body is null. The shield counts only when the body is eligible and its
        // shield is live.
        CosmosBodyDefinition body = thread()?ChampionsCosmosService.definition(id):null;
        return ChampionsCosmosDominion.eligible(body) && ChampionsCosmosDominion.shieldLive(body);
    }

    public static String dominatedIds() {
        // The ids are the keys of the dominion map, joined with commas in that map's iteration
        // order.
        return thread()?String.join(",",ChampionsCosmosDominion.all().keySet()):"";
    }

    public static String dominablePlanetAt(String playerName) {
        ServerPlayer player = player(playerName); if(player==null)return "";
        // Calls ChampionsCosmosDominion.bodyAt with values read from the resolved player, and
        // returns empty when no body is found.
        CosmosBodyDefinition body=ChampionsCosmosDominion.bodyAt(player.m_9236_().m_46472_().m_135782_().toString(),player.m_20183_());
        return body==null?"":body.id();
    }

    private static String normalizedId(String id) {
        // Not thread-gated itself; both callers reach it only after thread() passes.
        CosmosBodyDefinition body=ChampionsCosmosService.definition(id); return body==null?"":body.id();
    }

    private static ServerPlayer player(String name) {
        // Returns null off-thread, with no server, or for a null or blank name. Otherwise the
        // trimmed name is looked up, so " name " finds name.
        MinecraftServer server = thread() ? ServerLifecycleHooks.getCurrentServer() : null;
        return server == null || name == null || name.isBlank() ? null : server.m_6846_().m_11255_(name.trim());
    }
    private static boolean thread() {
        // The gate used by most public methods: false when no server is running, otherwise the
        // server's m_18695_ check decides.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null && server.m_18695_();
    }

    /**
     * Trims before parsing; null input or malformed text yields null instead of an exception.
     */
    private static java.util.UUID parseUuid(String value) { try { return value == null ? null : java.util.UUID.fromString(value.trim()); } catch (RuntimeException ignored) { return null; } }

    /** Notified when a body is destroyed; ids are passed as strings. */
    public interface DestructionListener { void destroyed(String actorId, String bodyId, String sessionId); }
}
