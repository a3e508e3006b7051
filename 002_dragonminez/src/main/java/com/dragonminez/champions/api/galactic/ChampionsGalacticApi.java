/*
 * Exposes invasion control to addons as static calls that forward to GalacticService and
 * GalacticModifiers, and turns their results into strings, booleans or JSON text. Starting,
 * stopping and changing the training modifier go through the serverThread check and answer
 * NOT_SERVER_THREAD when it fails. Queries such as running, status and lastResult have no such
 * guard. Online players are resolved by player(), which tries the trimmed text as a UUID before
 * trying it as a name. setCommand writes straight into the service's shared COMMANDS map, and only
 * for keys that are in the TRIGGERS set.
 */
package com.dragonminez.champions.api.galactic;

/** Public addon facade for galactic invasions. */
public final class ChampionsGalacticApi {
    private ChampionsGalacticApi() {
    }

    public static String register(String templateJson) {
        return com.dragonminez.champions.galactic.GalacticService.register(templateJson);
    }
    public static boolean unregister(String id) {
        return com.dragonminez.champions.galactic.GalacticService.unregister(id);
    }
    public static String definitions() {
        return com.dragonminez.champions.galactic.GalacticService.summaries().toString();
    }
    public static String definition(String id) {
        var definition = com.dragonminez.champions.galactic.GalacticService.definition(id);
        // An unknown id gives an empty string, not null, so callers should test for an empty
        // result.
        return definition == null ? "" : definition.source().toString();
    }
    public static String save(String id) {
        return com.dragonminez.champions.galactic.GalacticService.save(id);
    }
    public static String reload() {
        com.dragonminez.champions.galactic.GalacticService.reload();
        // Reload errors come back one per line; when there are no errors, String.join yields an
        // empty string.
        return String.join("\n", com.dragonminez.champions.galactic.GalacticService.errors());
    }
    /** Returns the service's result code, or NOT_SERVER_THREAD off the server thread. */
    public static String start(String definitionId, String dimensionId, double x, double y, double z) {
        if (!serverThread()) return "NOT_SERVER_THREAD";
        return com.dragonminez.champions.galactic.GalacticService.start(definitionId, dimensionId, x, y, z);
    }
    public static String startAroundBody(String definitionId, String body, double minExtra, double maxExtra) {
        if (!serverThread()) return "NOT_SERVER_THREAD";
        return com.dragonminez.champions.galactic.GalacticService.startAroundBody(
                definitionId, body, minExtra, maxExtra);
    }
    /**
     * This method has no thread check of its own, but player() returns null when the guard fails,
     * so off the server thread it reports NO_PLAYER rather than NOT_SERVER_THREAD.
     */
    public static String startAt(String definitionId, String playerName) {
        net.minecraft.server.level.ServerPlayer player = player(playerName);
        if (player == null) return "NO_PLAYER";
        var level = player.m_9236_();
        // Goes through the same start path as start(), with the dimension string and the x, y and
        // z arguments taken from the found player and its level.
        return com.dragonminez.champions.galactic.GalacticService.start(definitionId,
                level.m_46472_().m_135782_().toString(), player.m_20185_(), player.m_20186_(), player.m_20189_());
    }
    public static String stop(String result) {
        return serverThread() ? com.dragonminez.champions.galactic.GalacticService.stop(result) : "NOT_SERVER_THREAD";
    }
    public static boolean running() {
        var invasion = com.dragonminez.champions.galactic.GalacticService.current();
        // An invasion that current() still holds after it has ended counts as not running.
        return invasion != null && !invasion.ended();
    }
    /** JSON snapshot of the active run; empty if no invasion is running. */
    public static String status() {
        var invasion = com.dragonminez.champions.galactic.GalacticService.current();
        if (invasion == null || invasion.ended()) return "";
        // Builds the snapshot from the definition summary, adds the definition id as "definition",
        // then copies each state entry. In a Gson JsonObject, a state key equal to an earlier key
        // replaces it.
        var object = invasion.definition().summary();
        object.addProperty("definition", invasion.definition().id());
        for (var entry : invasion.state().entrySet()) object.add(entry.getKey(), entry.getValue());
        return object.toString();
    }
    /** Report of the last finished run; empty if there is none. */
    public static String lastResult() {
        var report = com.dragonminez.champions.galactic.GalacticService.lastReport();
        return report == null ? "" : report.toString();
    }
    /** Teleports one online player to the current invasion. */
    public static boolean teleport(String playerName) {
        net.minecraft.server.level.ServerPlayer player = player(playerName);
        // Gives false when the player is not found and also when the service refuses the teleport.
        return player != null && com.dragonminez.champions.galactic.GalacticService.teleport(player);
    }

    /** Teleports one online player to the current invasion and returns a result code. */
    public static String teleportTo(String playerName) {
        net.minecraft.server.level.ServerPlayer player = player(playerName);
        return player == null ? "NO_PLAYER" : com.dragonminez.champions.galactic.GalacticService.teleportResult(player);
    }
    /** Attaches a mob from the invasion level, looked up by UUID, to the running invasion. */
    public static boolean attach(String entityUuid, String rank, int points) {
        var invasion = com.dragonminez.champions.galactic.GalacticService.current();
        var server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        // No current run, an ended run or no server all give false before the UUID is parsed.
        if (invasion == null || invasion.ended() || server == null) return false;
        try {
            var uuid = java.util.UUID.fromString(entityUuid);
            // The UUID is resolved through the invasion's own level. Anything found that is not a
            // Mob gives false, and so does a failed attach.
            var entity = invasion.level().m_8791_(uuid);
            return entity instanceof net.minecraft.world.entity.Mob mob && invasion.attach(mob, rank, points);
        } catch (IllegalArgumentException invalidUuid) {
            return false;
        }
    }
    /** Sets the command template for a known trigger; null/blank removes it. */
    public static String setCommand(String trigger, String command) {
        // A null or unknown trigger returns INVALID and leaves COMMANDS untouched. For a known
        // trigger, a blank command removes its entry and the call still returns OK.
        if (trigger == null || !com.dragonminez.champions.galactic.GalacticService.TRIGGERS.contains(trigger)) return "INVALID";
        if (command == null || command.isBlank()) com.dragonminez.champions.galactic.GalacticService.COMMANDS.remove(trigger);
        else com.dragonminez.champions.galactic.GalacticService.COMMANDS.put(trigger, command);
        return "OK";
    }
    public static String setTrainingModifier(String factor, long seconds, String reason) {
        if (!serverThread()) return "NOT_SERVER_THREAD";
        try {
            // The factor text is trimmed and parsed as a BigDecimal, so " 1.5 " becomes 1.5. Null
            // or unparsable text throws a RuntimeException, which is reported as INVALID_FACTOR.
            // Any RuntimeException thrown by set itself is reported the same way.
            return com.dragonminez.champions.galactic.GalacticModifiers.set(
                    new java.math.BigDecimal(factor.trim()).doubleValue(), seconds, reason);
        } catch (RuntimeException invalid) {
            return "INVALID_FACTOR";
        }
    }
    public static void clearTrainingModifier() {
        // Off the server thread this does nothing and gives no sign that it did nothing.
        if (serverThread()) com.dragonminez.champions.galactic.GalacticModifiers.clear();
    }
    public static String trainingFactor() {
        // Formats the factor without trailing zeros or an exponent: 2.0 becomes "2", and 1000.0
        // becomes "1000" rather than "1E+3".
        return java.math.BigDecimal.valueOf(com.dragonminez.champions.galactic.GalacticModifiers.factor())
                .stripTrailingZeros().toPlainString();
    }
    public static long trainingModifierSeconds() {
        return com.dragonminez.champions.galactic.GalacticModifiers.remainingSeconds();
    }
    public static String trainingModifier() {
        // Returns an empty string when no modifier is active, and otherwise the modifier state as
        // text.
        return com.dragonminez.champions.galactic.GalacticModifiers.active()
                ? com.dragonminez.champions.galactic.GalacticModifiers.state().toString() : "";
    }
    private static boolean serverThread() {
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        return server != null && server.m_18695_();
    }
    private static net.minecraft.server.level.ServerPlayer player(String name) {
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        // Returns null when there is no server, when the thread guard fails, or when the name is
        // null or blank.
        if (server == null || !server.m_18695_() || name == null || name.isBlank()) return null;
        String value = name.trim();
        try {
            // If the text parses as a UUID but matches no online player, the lookup falls through
            // to the name search below; text that is not a UUID ends up there too.
            var byUuid = server.m_6846_().m_11259_(java.util.UUID.fromString(value));
            if (byUuid != null) return byUuid;
        } catch (IllegalArgumentException ignored) {
        }
        return server.m_6846_().m_11255_(value);
    }
}
