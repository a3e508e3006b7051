/*
 * Static entry points that outside callers use to drive galactic invasions: defining, starting,
 * stopping and inspecting them, attaching mobs, binding trigger commands and setting a timed
 * training modifier. Each call forwards to GalacticService, GalacticModifiers, InvasaoConfig or
 * InvasaoReliquia and turns the result into a plain string, boolean or number, with "" meaning
 * nothing to report. Several entry points first check serverThread() and answer
 * "NOT_SERVER_THREAD" when it fails. Players are resolved by the private player() helper, which
 * takes either a UUID or a name and yields null off the server thread.
 */
package com.dragonminez.champions.api.galactic;

import com.dragonminez.champions.bosses.config.PontosPublicos;
import com.dragonminez.champions.galactic.GalacticDefinition;
import com.dragonminez.champions.galactic.GalacticInvasion;
import com.dragonminez.champions.galactic.GalacticModifiers;
import com.dragonminez.champions.galactic.GalacticService;
import com.dragonminez.champions.invasao.InvasaoChave;
import com.dragonminez.champions.invasao.InvasaoConfig;
import com.dragonminez.champions.invasao.reliquia.InvasaoReliquia;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsGalacticApi {
    private ChampionsGalacticApi() {}

    public static String register(String definitionJson) { return GalacticService.register(definitionJson); }
    public static boolean unregister(String id) { return GalacticService.unregister(id); }
    public static String definitions() { return GalacticService.summaries().toString(); }
    /**
     * An unknown id gives "" rather than null; otherwise the definition's source JSON is returned
     * as text.
     */
    public static String definition(String id) { GalacticDefinition d = GalacticService.definition(id); return d == null ? "" : d.source().toString(); }
    public static String save(String id) { return GalacticService.save(id); }
    /**
     * The reload error list is joined with newlines, so an empty string means the reload reported
     * no errors.
     */
    public static String reload() { GalacticService.reload(); return String.join("\n", GalacticService.errors()); }
    public static String start(String id, String dimension, double x, double y, double z) {
        if (!serverThread()) return "NOT_SERVER_THREAD";
        return GalacticService.start(id, dimension, x, y, z);
    }

    public static String startAroundBody(String id, String body, double minRadius, double maxRadius) {
        if (!serverThread()) return "NOT_SERVER_THREAD";
        return GalacticService.startAroundBody(id, body, minRadius, maxRadius);
    }

    /** A chave do rework esta ligada? */
    public static boolean reworkAtivo() { return InvasaoChave.ligada(); }

    /** Comeca uma invasao publica na dimensao; so na thread do servidor. */
    public static String startPublico(String id, String dimension) {
        if (!serverThread()) return "NOT_SERVER_THREAD";
        return GalacticService.startPublico(id, dimension);
    }

    /** Recarrega a config da invasao. "OK" ou o erro. */
    public static String reloadRework() {
        if (!serverThread()) return "NOT_SERVER_THREAD";
        String erro = InvasaoConfig.recarregar();
        if (!erro.isEmpty()) return erro;
        // PontosPublicos.esquecer runs only after a reload with no error; a failed reload returns
        // before it, leaving that state untouched.
        com.dragonminez.champions.bosses.config.PontosPublicos.esquecer();
        return "OK";
    }
    public static String startAt(String id, String playerName) {
        ServerPlayer player = player(playerName);
        if (player == null) return "NO_PLAYER";
        // The player's dimension id and current x, y, z become the start point. A missing player,
        // or a call off the server thread (player() then returns null), gives "NO_PLAYER".
        return GalacticService.start(id, player.m_9236_().m_46472_().m_135782_().toString(), player.m_20185_(), player.m_20186_(), player.m_20189_());
    }
    public static String stop(String reason) { return serverThread() ? GalacticService.stop(reason) : "NOT_SERVER_THREAD"; }
    public static boolean running() { GalacticInvasion invasion = GalacticService.current(); return invasion != null && !invasion.ended(); }
    public static String status() {
        GalacticInvasion invasion = GalacticService.current();
        if (invasion == null || invasion.ended()) return "";
        JsonObject s = invasion.definition().summary();
        s.addProperty("definition", invasion.definition().id());
        // Gson's add replaces an existing member, so any state key that matches a summary key
        // overwrites the summary value in the returned JSON.
        for (Map.Entry<String, com.google.gson.JsonElement> e : invasion.state().entrySet()) s.add(e.getKey(), e.getValue());
        return s.toString();
    }
    public static String lastResult() { JsonObject report = GalacticService.lastReport(); return report == null ? "" : report.toString(); }
    public static boolean carregaReliquia(String key) { return serverThread() && InvasaoReliquia.carrega(player(key)); }
    public static boolean teleport(String playerName) { ServerPlayer player = player(playerName); return player != null && GalacticService.teleport(player); }
    public static String teleportTo(String playerName) { ServerPlayer player = player(playerName); return player == null ? "NO_PLAYER" : GalacticService.teleportResult(player); }
    public static boolean attach(String entityUuid, String rank, int points) {
        GalacticInvasion invasion = GalacticService.current(); MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (invasion == null || invasion.ended() || server == null) return false;
        // The entity is searched only in the current invasion's level and must be a Mob. A
        // malformed UUID string throws IllegalArgumentException, which is caught and yields false.
        try { net.minecraft.world.entity.Entity entity = invasion.level().m_8791_(UUID.fromString(entityUuid)); return entity instanceof Mob mob && invasion.attach(mob, rank, points); }
        catch (IllegalArgumentException invalid) { return false; }
    }
    public static String setCommand(String trigger, String template) {
        if (trigger == null || !GalacticService.TRIGGERS.contains(trigger)) return "INVALID";
        // A null or blank template removes the trigger's command, and any other template replaces
        // the previous one. Unknown triggers are rejected earlier with "INVALID".
        if (template == null || template.isBlank()) GalacticService.COMMANDS.remove(trigger); else GalacticService.COMMANDS.put(trigger, template);
        return "OK";
    }
    public static String setTrainingModifier(String multiplier, long seconds, String label) {
        if (!serverThread()) return "NOT_SERVER_THREAD";
        // Parsing through BigDecimal accepts decimal text such as " 2.50 " (trimmed, giving 2.5).
        // A null or unparsable multiplier raises a RuntimeException, which becomes
        // "INVALID_FACTOR".
        try { return GalacticModifiers.set(new BigDecimal(multiplier.trim()).doubleValue(), seconds, label); }
        catch (RuntimeException invalid) { return "INVALID_FACTOR"; }
    }
    public static void clearTrainingModifier() { if (serverThread()) GalacticModifiers.clear(); }
    /**
     * stripTrailingZeros plus toPlainString keeps the text short and free of exponents: 2.0 gives
     * "2", 1.50 gives "1.5", and 10.0 gives "10" rather than "1E+1".
     */
    public static String trainingFactor() { return BigDecimal.valueOf(GalacticModifiers.factor()).stripTrailingZeros().toPlainString(); }
    public static long trainingModifierSeconds() { return GalacticModifiers.remainingSeconds(); }
    public static String trainingModifier() { return GalacticModifiers.active() ? GalacticModifiers.state().toString() : ""; }
    private static boolean serverThread() { MinecraftServer server = ServerLifecycleHooks.getCurrentServer(); return server != null && server.m_18695_(); }
    private static ServerPlayer player(String playerName) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_() || playerName == null || playerName.isBlank()) return null;
        String key = playerName.trim();
        // The key is tried as a UUID first. If it does not parse, or no online player has that
        // UUID, it falls back to an exact name lookup with m_11255_.
        try { ServerPlayer byUuid = server.m_6846_().m_11259_(UUID.fromString(key)); if (byUuid != null) return byUuid; } catch (IllegalArgumentException ignored) {}
        return server.m_6846_().m_11255_(key);
    }
}
