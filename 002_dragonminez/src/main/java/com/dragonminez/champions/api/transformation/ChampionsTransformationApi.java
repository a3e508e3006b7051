/*
 * Gives string-based entry points for transformation cutscenes, space checks, form listings and
 * form skill levels, with each player named by a UUID string or a name. Methods that touch a
 * player run their work through call, which finds the server, runs the lambda and turns any
 * exception into a fallback value plus a message in lastError. Inside those lambdas, need finds
 * the online player and stats fetches their capability data, and both throw so that call can
 * record why. lastError is shared static state that call clears at the start, so it only describes
 * the latest call, and concurrent callers overwrite each other's message.
 */
package com.dragonminez.champions.api.transformation;

import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.champions.transformation.TransformacaoEspaco;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.util.TransformationsHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsTransformationApi {

    /**
     * Volatile so a read on any thread sees the latest write; an empty string means the last
     * recorded operation set no problem.
     */
    private static volatile String lastError = "";

    private ChampionsTransformationApi() {}

    /**
     * Methods that skip call (roomRequirement, listFormSkills, formSkillOf) leave this untouched,
     * so after them it may still describe an earlier call.
     */
    public static String lastError() {
        return lastError;
    }

    /**
     * False means either that the player is not in a cutscene or that the lookup failed; a
     * non-empty lastError tells the two apart.
     */
    public static boolean isInCutscene(String player) {
        return call(() -> TransformacaoCinematicService.emCena(need(player)), false);
    }

    public static boolean isCutsceneCharging(String player) {
        return call(() -> TransformacaoCinematicService.ocupado(need(player)), false);
    }

    /**
     * True only while the charging flag is set and the selected action is FORM or STACK, so
     * charging any other action gives false.
     */
    public static boolean isCharging(String player) {
        return call(() -> {
            StatsData d = stats(need(player));
            ActionMode m = d.getStatus().getSelectedAction();
            return d.getStatus().isActionCharging() && (m == ActionMode.FORM || m == ActionMode.STACK);
        }, false);
    }

    /**
     * Returns false with "no cutscene" when nothing was playing; any other failure also gives
     * false, with its own message.
     */
    public static boolean cancel(String player) {
        return call(() -> {
            boolean had = TransformacaoCinematicService.cancelarCena(need(player));
            if (!had) lastError = "no cutscene";
            return had;
        }, false);
    }

    /**
     * Passes reason and ticks through unchecked, and returns true unless the player or service
     * call throws.
     */
    public static boolean block(String player, String reason, int ticks) {
        return call(() -> {
            TransformacaoCinematicService.bloquear(need(player), reason, ticks);
            return true;
        }, false);
    }

    public static boolean unblock(String player) {
        return call(() -> {
            boolean had = TransformacaoCinematicService.desbloquear(need(player));
            if (!had) lastError = "not blocked";
            return had;
        }, false);
    }

    /**
     * A null reason from the service also becomes "", because call maps a null result to the
     * fallback.
     */
    public static String blockReason(String player) {
        return call(() -> TransformacaoCinematicService.bloqueio(need(player)), "");
    }

    /**
     * Uses statsOrNull, so a player with no stats data is still checked (with null stats) instead
     * of failing; any non-null reason means no space and is copied into lastError.
     */
    public static boolean hasRoom(String player) {
        return call(() -> {
            ServerPlayer p = need(player);
            String m = TransformacaoCinematicService.motivoDoEspaco(p, statsOrNull(p));
            if (m != null) lastError = m;
            return m == null;
        }, false);
    }

    /**
     * Returns "" both when there is space and when the lookup failed, so lastError must be read to
     * tell them apart.
     */
    public static String roomProblem(String player) {
        return call(() -> {
            ServerPlayer p = need(player);
            String m = TransformacaoCinematicService.motivoDoEspaco(p, statsOrNull(p));
            return m == null ? "" : m;
        }, "");
    }

    /**
     * Unlike hasRoom, this uses stats, so a player without stats data fails here and yields "".
     */
    public static String sceneFor(String player) {
        return call(() -> {
            ServerPlayer p = need(player);
            String cena = TransformacaoCinematicService.cenaPrevista(p, stats(p));
            return cena == null ? "" : cena;
        }, "");
    }

    public static String whyNot(String player) {
        return call(() -> {
            ServerPlayer p = need(player);
            String m = TransformacaoCinematicService.motivoAgora(p, stats(p));
            return m == null ? "" : m;
        }, "");
    }

    /**
     * Runs without call and needs no server; a null or blank id becomes null. The result joins
     * radius, height, ceiling and reach as "r;h;c;a", for example 3.0, 4.456, 6.0 and 10.0 give
     * "3;4.46;6;10".
     */
    public static String roomRequirement(String sceneId) {
        TransformacaoEspaco.Requisito r = TransformacaoEspaco.requisito(
            sceneId == null || sceneId.isBlank() ? null : sceneId.trim(), null);
        return fmt(r.raio()) + ";" + fmt(r.altura()) + ";" + fmt(r.teto()) + ";" + fmt(r.alcance());
    }

    /**
     * Both the local ATIVA flag and the server-side setting must be on.
     */
    public static boolean cutscenesEnabled() {
        return TransformacaoCinematicService.ATIVA && TransformacaoCinematicService.ligadaNoServidor();
    }

    /**
     * Changes only ATIVA, so cutscenesEnabled can stay false after enabling if the server setting
     * is off.
     */
    public static void setCutscenesEnabled(boolean enabled) {
        TransformacaoCinematicService.ATIVA = enabled;
        lastError = "";
    }

    public static String[] listFormSkills() {
        SkillsConfig cfg = ConfigManager.getSkillsConfig();
        // The TreeSet merges form and stack skill names, dropping duplicates and sorting them in
        // natural order.
        java.util.TreeSet<String> out = new java.util.TreeSet<>(cfg.getFormSkills());
        out.addAll(cfg.getStackSkills());
        return out.toArray(new String[0]);
    }

    /**
     * The race "stack" (in any case) selects stack forms; any other race is lowercased before
     * lookup. Each entry is "group/form", so a group "base" with forms "f1" and "f2" gives
     * "base/f1" and "base/f2"; groups with a null config or form map are skipped.
     */
    public static String[] listForms(String race) {
        if (race == null || race.isBlank()) {
            lastError = "no race";
            return new String[0];
        }
        boolean stack = "stack".equalsIgnoreCase(race.trim());
        java.util.Map<String, FormConfig> groups = stack
            ? ConfigManager.getAllStackForms()
            : ConfigManager.getAllFormsForRace(race.trim().toLowerCase(java.util.Locale.ROOT));
        java.util.List<String> out = new java.util.ArrayList<>();
        if (groups != null) {
            for (java.util.Map.Entry<String, FormConfig> g : groups.entrySet()) {
                if (g.getValue() == null || g.getValue().getForms() == null) continue;
                for (String form : g.getValue().getForms().keySet()) {
                    out.add(g.getKey() + "/" + form);
                }
            }
        }
        // Natural ordering makes the output independent of the map's iteration order.
        out.sort(null);
        // Set directly here because this method does not go through call.
        lastError = out.isEmpty() ? "no forms for " + race : "";
        return out.toArray(new String[0]);
    }

    /**
     * Race and group are trimmed but not lowercased. A stack group's form type is itself the skill
     * name, while a race group's type is mapped through TransformationsHelper. A null argument or
     * a missing group or type gives "".
     */
    public static String formSkillOf(String race, String group) {
        if (race == null || group == null) return "";
        boolean stack = "stack".equalsIgnoreCase(race.trim());
        FormConfig g = stack
            ? ConfigManager.getStackFormGroup(group.trim())
            : ConfigManager.getFormGroup(race.trim(), group.trim());
        if (g == null || g.getFormType() == null) return "";
        return stack
            ? g.getFormType().toLowerCase(java.util.Locale.ROOT)
            : TransformationsHelper.getSkillNameForType(g.getFormType()).toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Returns -1 on any failure, including an unknown skill name rejected by skill.
     */
    public static int getFormLevel(String player, String formSkill) {
        return call(() -> stats(need(player)).getSkills().getSkillLevel(skill(formSkill)), -1);
    }

    public static int getFormMaxLevel(String player, String formSkill) {
        return call(() -> stats(need(player)).getSkills().getMaxSkillLevel(skill(formSkill)), -1);
    }

    /**
     * A negative level is rejected before any lookup. For plain form skills (not stack skills),
     * the race's limits are refreshed first so the cap matches the race. The level is then set,
     * synced and read back: if it differs, setSkillLevel capped it, so a request for 10 with max 8
     * leaves 8 stored and returns false with "level capped at 8 (max 8)".
     */
    public static boolean giveForm(String player, String formSkill, int level) {
        return call(() -> {
            if (level < 0) throw new IllegalArgumentException("negative level");
            ServerPlayer p = need(player);
            StatsData d = stats(p);
            String s = skill(formSkill);
            if (ConfigManager.getSkillsConfig().getFormSkills().contains(s)) {
                String race = d.getCharacter().getRaceName();
                if (race != null && !race.isBlank()) d.updateTransformationSkillLimits(race);
            }
            d.getSkills().setSkillLevel(s, level);
            // The sync goes out before the check, so clients also receive a capped value.
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
            int now = d.getSkills().getSkillLevel(s);
            if (now != level) {
                lastError = "level capped at " + now + " (max " + d.getSkills().getMaxSkillLevel(s) + ")";
                return false;
            }
            return true;
        }, false);
    }

    public static boolean removeForm(String player, String formSkill) {
        return call(() -> {
            ServerPlayer p = need(player);
            StatsData d = stats(p);
            String s = skill(formSkill);
            // Nothing is removed or synced when the player lacks the skill.
            if (!d.getSkills().hasSkill(s)) {
                lastError = "player does not have " + s;
                return false;
            }
            d.getSkills().removeSkill(s);
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
            return true;
        }, false);
    }

    /**
     * Clears lastError before running, so messages the action sets itself survive. When m_18695_
     * is true the supplier runs inline; otherwise it is passed to m_18691_ and waited on for five
     * seconds. A timeout lands in the generic catch, and a null result maps to the fallback.
     */
    private static <T> T call(Supplier<T> action, T fallback) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            lastError = "no server";
            return fallback;
        }
        try {
            lastError = "";
            T out = server.m_18695_()
                ? action.get()
                : server.m_18691_(action).get(5L, TimeUnit.SECONDS);
            return out == null ? fallback : out;
        } catch (ExecutionException wrapped) {
            lastError = message(wrapped.getCause() == null ? wrapped : wrapped.getCause());
            return fallback;
        } catch (Exception failure) {
            // Restores the interrupt flag that get cleared when it threw.
            if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
            lastError = message(failure);
            return fallback;
        }
    }

    /**
     * A missing or blank message falls back to the class name, so a bare NullPointerException
     * gives "NullPointerException".
     */
    private static String message(Throwable t) {
        return (t.getMessage() == null || t.getMessage().isBlank()) ? t.getClass().getSimpleName() : t.getMessage();
    }

    /**
     * The value is tried as a UUID first and then as an exact player name. A valid UUID for a
     * player who is not online also falls through to the name lookup with the same string.
     */
    private static ServerPlayer need(String name) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) throw new IllegalStateException("no server");
        if (name == null || name.isBlank()) throw new IllegalArgumentException("no player");
        String value = name.trim();
        ServerPlayer p = null;
        try {
            p = server.m_6846_().m_11259_(UUID.fromString(value));
        } catch (IllegalArgumentException e) {
            // not a UUID; looked up by name below
        }
        if (p == null) p = server.m_6846_().m_11255_(value);
        if (p == null) throw new IllegalArgumentException("player offline: " + value);
        return p;
    }

    private static StatsData stats(ServerPlayer p) {
        StatsData d = statsOrNull(p);
        // The message includes the name from m_36316_().
        if (d == null) throw new IllegalStateException("no DMZ data for " + p.m_36316_().getName());
        return d;
    }

    private static StatsData statsOrNull(ServerPlayer p) {
        // Null-safe: a null player or an absent capability both give null.
        return p == null ? null : StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    /**
     * The name is trimmed and lowercased, then it must appear in the form or stack skill list, so
     * " ABC " is accepted as "abc" only if "abc" is listed. The exception keeps the caller's
     * original spelling in its message.
     */
    private static String skill(String formSkill) {
        String s = formSkill == null ? "" : formSkill.trim().toLowerCase(java.util.Locale.ROOT);
        SkillsConfig cfg = ConfigManager.getSkillsConfig();
        if (s.isEmpty() || (!cfg.getFormSkills().contains(s) && !cfg.getStackSkills().contains(s))) {
            throw new IllegalArgumentException("unknown form skill: " + formSkill);
        }
        return s;
    }

    /**
     * Rounds half-up to two decimals, strips trailing zeros and avoids exponent notation: 2.005
     * becomes "2.01", 3.0 becomes "3", and 10.0 becomes "10" rather than "1E+1".
     */
    private static String fmt(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
