/*
 * Turns the death of a guarded player into a server command, as long as the player is still in the
 * instance they were guarded in. guardByName ties a player to an instance id. When that player
 * dies, onDeath cancels the death, restores minimal health, opens a short protection window and
 * queues the configured command with its placeholders filled in. onServerTick runs the queue at
 * the end of the tick, and onAttack and onExactDamage cancel damage while the window is open. All
 * state sits in static collections, and logout and server stop clear it.
 */
package com.dragonminez.champions.api.instance;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsFallGuardApi {
    /**
     * Length of the window that onDeath opens. Any further death before the window ends counts as
     * the same fall and queues no second command.
     */
    private static final int FALL_WINDOW_TICKS = 40;
    /**
     * Upper bound for protectByName, so a single call never grants more than this many ticks.
     */
    private static final int MAX_PROTECTION_TICKS = 1200;
    /**
     * Maps each player UUID to the instance id that player is guarded in. activeGuard drops the
     * entry once the player is seen in a different instance.
     */
    private static final Map<UUID, String> GUARDS = new HashMap<>();
    /**
     * Maps each player UUID to the point, on the m_46467_ scale, at which protection ends.
     * isProtected removes expired entries lazily.
     */
    private static final Map<UUID, Long> PROTECTED_UNTIL = new HashMap<>();
    // Fall commands are queued here and run at the end of the server tick
    private static final List<String> PENDING = new ArrayList<>();
    private static String command = "";
    /**
     * Limits the warning about an unregistered command to one log line until setFallCommand stores
     * a new template.
     */
    private static boolean warnedMissingCommand;

    private ChampionsFallGuardApi() {
    }

    /**
     * Stores the trimmed id without checking that the player is in that instance now. A mismatch
     * is only caught later by activeGuard, which then discards the guard.
     */
    public static boolean guardByName(String playerName, String instanceId) {
        ServerPlayer player = player(playerName);
        if (player == null || instanceId == null || instanceId.isBlank()) {
            return false;
        }
        GUARDS.put(player.m_20148_(), instanceId.trim());
        return true;
    }

    /**
     * Also ends any running protection. The result only reports whether a guard existed.
     */
    public static boolean releaseByName(String playerName) {
        ServerPlayer player = player(playerName);
        if (player == null) {
            return false;
        }
        PROTECTED_UNTIL.remove(player.m_20148_());
        return GUARDS.remove(player.m_20148_()) != null;
    }

    public static boolean guardedByName(String playerName) {
        ServerPlayer player = player(playerName);
        return player != null && activeGuard(player) != null;
    }

    /**
     * Zero or negative ticks clear protection. Otherwise the end is now plus the capped ticks:
     * 5000 ticks at now 100 gives 100 + 1200 = 1300. This replaces any earlier end, even one that
     * was later.
     */
    public static boolean protectByName(String playerName, int ticks) {
        ServerPlayer player = player(playerName);
        if (player == null) {
            return false;
        }
        if (ticks <= 0) {
            PROTECTED_UNTIL.remove(player.m_20148_());
            return true;
        }
        PROTECTED_UNTIL.put(player.m_20148_(), player.m_9236_().m_46467_() + Math.min(ticks, MAX_PROTECTION_TICKS));
        return true;
    }

    /**
     * Returns the remaining ticks, never negative. An end of 1300 at now 400 gives 900. An expired
     * end gives 0 but is not removed here.
     */
    public static int protectedTicksByName(String playerName) {
        ServerPlayer player = player(playerName);
        if (player == null) {
            return 0;
        }
        Long until = PROTECTED_UNTIL.get(player.m_20148_());
        return until == null ? 0 : (int) Math.max(0, until - player.m_9236_().m_46467_());
    }

    /**
     * Trims the template and drops one leading slash, so "/fall {player}" is stored as "fall
     * {player}". Null becomes empty text, which makes onDeath let every death through.
     */
    public static void setFallCommand(String template) {
        command = template == null ? "" : template.trim();
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        warnedMissingCommand = false;
    }

    public static String fallCommand() {
        return command;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().m_5776_()) {
            return;
        }
        // The death goes ahead unchanged unless all of these hold: the guard is still active, none
        // of m_9232_, m_5833_ or m_7500_ is true, a template is set, and its root command is
        // registered.
        String instance = activeGuard(player);
        if (instance == null || player.m_9232_() || player.m_5833_() || player.m_7500_() || command.isBlank()
                || !commandKnown(player.f_8924_)) {
            return;
        }
        // HIGHEST priority means the cancel is made before normal-priority listeners handle the
        // death. Health is then raised so the player is not left at zero.
        event.setCanceled(true);
        keepAlive(player);
        UUID id = player.m_20148_();
        long now = player.m_9236_().m_46467_();
        Long until = PROTECTED_UNTIL.get(id);
        // With no window and now 500, the end becomes 540 and a command is queued. A second death
        // at 520 sees 540 > 520, so it only pushes the end to 560 and returns without queuing.
        boolean sameFall = until != null && until > now;
        PROTECTED_UNTIL.put(id, Math.max(until == null ? 0L : until, now + FALL_WINDOW_TICKS));
        if (sameFall) {
            return;
        }
        DamageSource source = event.getSource();
        // Each placeholder is a plain text replacement. {cause} becomes "unknown" when the death
        // has no damage source.
        PENDING.add(command
                .replace("{player}", player.m_36316_().getName())
                .replace("{uuid}", player.m_20149_())
                .replace("{instance}", instance)
                .replace("{cause}", source == null ? "unknown" : source.m_19385_()));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isProtected(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExactDamage(ChampionsExactDamageEvent event) {
        if (event.target() instanceof ServerPlayer player && isProtected(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The queue is copied and cleared before any command runs. Guarded deaths caused by these
        // commands therefore go into the fresh list for a later tick instead of changing the list
        // being iterated.
        List<String> commands = List.copyOf(PENDING);
        PENDING.clear();
        // Without a server, the copied commands are dropped rather than kept.
        if (server == null) {
            return;
        }
        for (String line : commands) {
            try {
                // Each line runs through the server's dispatcher with the server's own command
                // source. A line that throws is logged, and the remaining lines still run.
                server.m_129892_().m_230957_(server.m_129893_().m_81324_(), line);
            } catch (RuntimeException failure) {
                LogUtils.getLogger().warn("[DMZ] fall command failed: {}", line, failure);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        GUARDS.remove(event.getEntity().m_20148_());
        PROTECTED_UNTIL.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        GUARDS.clear();
        PROTECTED_UNTIL.clear();
        PENDING.clear();
    }

    /**
     * Returns the id only while ChampionsInstanceService reports the player in that same instance.
     * On a mismatch, both the guard and its protection are removed permanently.
     */
    private static String activeGuard(ServerPlayer player) {
        String instance = GUARDS.get(player.m_20148_());
        if (instance == null) {
            return null;
        }
        if (!instance.equals(ChampionsInstanceService.instanceId(player))) {
            GUARDS.remove(player.m_20148_());
            PROTECTED_UNTIL.remove(player.m_20148_());
            return null;
        }
        return instance;
    }

    private static boolean isProtected(ServerPlayer player) {
        Long until = PROTECTED_UNTIL.get(player.m_20148_());
        if (until == null) {
            return false;
        }
        // Protection ends once now reaches the stored end: an end of 540 no longer protects at now
        // 540. The stale entry is removed at that point.
        if (until <= player.m_9236_().m_46467_()) {
            PROTECTED_UNTIL.remove(player.m_20148_());
            return false;
        }
        return true;
    }

    /**
     * Managed exact health is kept if it is positive and otherwise set to one. After that,
     * m_21153_ raises the value to 1.0 if m_21223_ is at or below zero.
     */
    private static void keepAlive(ServerPlayer player) {
        if (ChampionsExactHealthService.isManaged(player)) {
            BigDecimal current = ChampionsExactHealthService.current(player);
            ChampionsExactHealthService.setCurrent(player,
                    current != null && current.signum() > 0 ? current : BigDecimal.ONE);
        }
        if (player.m_21223_() <= 0.0F) {
            player.m_21153_(1.0F);
        }
    }

    private static boolean commandKnown(MinecraftServer server) {
        // Only the first word of the template is checked against the dispatcher's root children,
        // so the arguments are not validated. A null server counts as not registered.
        String root = command.split(" ", 2)[0];
        boolean known = server != null && server.m_129892_().m_82094_().getRoot().getChild(root) != null;
        if (!known && !warnedMissingCommand) {
            warnedMissingCommand = true;
            LogUtils.getLogger().warn("[DMZ] fall guard: command '{}' is not registered, deaths are not cancelled", root);
        }
        return known;
    }

    /**
     * Looks up the trimmed text as an online player name first, then as UUID text. Text that is
     * neither gives null instead of an exception.
     */
    private static ServerPlayer player(String name) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_() || name == null || name.isBlank()) {
            return null;
        }
        ServerPlayer player = server.m_6846_().m_11255_(name.trim());
        if (player != null) {
            return player;
        }
        try {
            return server.m_6846_().m_11259_(UUID.fromString(name.trim()));
        } catch (IllegalArgumentException notUuid) {
            return null;
        }
    }
}
