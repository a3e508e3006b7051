/*
 * Exposes the weapon-style system to other code as static calls that take plain strings and return
 * a boolean, a string or a number, with the reason for the latest failure kept in one shared
 * lastError field. Config switches and item or tag rules go through mutate, and per-player
 * unlocks, equips and NPC style lists go through onServer, which runs the change at once on the
 * server thread or queues it there. Players are found by UUID or name, and other entities by UUID
 * across the server's levels. Combat readouts come from the fighter record the weapon service
 * holds for an entity.
 */
package com.dragonminez.champions.api.combat;

import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.armas.integracao.ArmasConfig;
import com.dragonminez.champions.armas.integracao.ArmasDesbloqueio;
import com.dragonminez.champions.armas.integracao.ArmasRegras;
import com.dragonminez.champions.armas.logica.K;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.servidor.ArmasEstilosJogador;
import com.dragonminez.champions.armas.servidor.ArmasNpc;
import com.dragonminez.champions.armas.servidor.ArmasServico;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsWeaponStyleApi {
    private ChampionsWeaponStyleApi() {}

    /**
     * Shared by every caller and thread, so it holds whatever the last ok or fail wrote; read it
     * right after a call, and expect queued work to overwrite it later.
     */
    private static volatile String lastError = "";

    public static String lastError() {
        return lastError;
    }

    public static boolean isEnabled() {
        return ArmasConfig.servidor().enabled;
    }

    public static boolean setEnabled(boolean enabled) {
        return mutate(() -> ArmasConfig.ligarGeral(enabled), "could not write the config file");
    }

    public static boolean isBetterCombatOverride() {
        return ArmasConfig.servidor().betterCombatOverride;
    }

    public static boolean setBetterCombatOverride(boolean enabled) {
        return mutate(() -> ArmasConfig.ligarBetterCombatOverride(enabled), "could not write the config file");
    }

    /**
     * Blank or null ids give false without touching the config.
     */
    public static boolean isStyleEnabled(String styleId) {
        String id = norm(styleId);
        return id != null && ArmasConfig.servidor().estiloLigado(id, false);
    }

    public static boolean setStyleEnabled(String styleId, boolean enabled) {
        String id = norm(styleId);
        // The literal id "base" is accepted even though it has no style index; any other id must
        // resolve to one.
        if (id == null || (!"base".equals(id) && ArmasArma.indiceDoEstilo(id) < 0))
            return fail("unknown style: " + styleId);
        return mutate(() -> ArmasConfig.ligarEstilo(id, enabled), "could not write the config file");
    }

    public static boolean isNpcStylesEnabled() {
        return ArmasConfig.servidor().npcStyles;
    }

    public static boolean setNpcStylesEnabled(boolean enabled) {
        return mutate(() -> ArmasConfig.ligarNpcs(enabled), "could not write the config file");
    }

    /**
     * An exception thrown while reloading on the server thread ends up in lastError as the
     * exception text.
     */
    public static boolean reloadConfig() {
        return mutate(() -> { ArmasConfig.recarregar(); return true; }, "");
    }

    public static String styleIds() {
        return String.join(",", ArmasArma.idsDosEstilos());
    }

    /**
     * Keeps only the ids estiloDeArma accepts, in their original order; this is the list quoted in
     * the rule-setting error messages.
     */
    public static String weaponStyleIds() {
        List<String> out = new ArrayList<>();
        for (String id : ArmasArma.idsDosEstilos())
            if (ArmasArma.estiloDeArma(id)) out.add(id);
        return String.join(",", out);
    }

    public static boolean setItemStyle(String itemId, String styleId) {
        return setItemStyle(itemId, styleId, "FORCE");
    }

    public static boolean setItemStyle(String itemId, String styleId, String mode) {
        ResourceLocation id = itemId(itemId);
        if (id == null) return fail("unknown item: " + itemId);
        ArmasConfig.Modo m = ArmasConfig.Modo.de(mode);
        if (m == null) return fail("unknown mode: " + mode + " (FORCE, ACCEPT, NONE)");
        // With mode NONE the style argument is ignored and null is stored, so a NONE rule needs no
        // valid style; FORCE and ACCEPT require an id estiloDeArma accepts.
        String s = m == ArmasConfig.Modo.NONE ? null : norm(styleId);
        if (m != ArmasConfig.Modo.NONE && !ArmasArma.estiloDeArma(s))
            return fail("not a weapon style: " + styleId + " (" + weaponStyleIds() + ")");
        return mutate(() -> ArmasConfig.regraDeItem(id.toString(), s, m), "could not write the config file");
    }

    public static boolean clearItemStyle(String itemId) {
        // Parses the id without the registry check that itemId does, so a rule left for an item
        // that is no longer registered can still be removed; a null id becomes the empty string
        // before parsing.
        ResourceLocation id = ResourceLocation.m_135820_(itemId == null ? "" : itemId.trim().toLowerCase(Locale.ROOT));
        if (id == null) return fail("bad item id: " + itemId);
        // Fails early when nothing is stored for the id, instead of writing an unchanged config.
        if (!ArmasConfig.servidor().regrasDeItem().containsKey(id))
            return fail("no rule for " + id);
        return mutate(() -> ArmasConfig.regraDeItem(id.toString(), null, null), "could not write the config file");
    }

    public static boolean setTagStyle(String tag, String styleId) {
        return setTagStyle(tag, styleId, "FORCE");
    }

    public static boolean setTagStyle(String tag, String styleId, String mode) {
        // A null from normalizarTag means the tag text was rejected.
        String t = ArmasConfig.normalizarTag(tag);
        if (t == null) return fail("bad tag: " + tag);
        ArmasConfig.Modo m = ArmasConfig.Modo.de(mode);
        if (m == null) return fail("unknown mode: " + mode + " (FORCE, ACCEPT, NONE)");
        String s = m == ArmasConfig.Modo.NONE ? null : norm(styleId);
        if (m != ArmasConfig.Modo.NONE && !ArmasArma.estiloDeArma(s))
            return fail("not a weapon style: " + styleId + " (" + weaponStyleIds() + ")");
        return mutate(() -> ArmasConfig.regraDeTag(t, s, m), "could not write the config file");
    }

    public static boolean clearTagStyle(String tag) {
        String t = ArmasConfig.normalizarTag(tag);
        if (t == null) return fail("bad tag: " + tag);
        // Tag rules are a list matched on their normalized text, unlike item rules, which are
        // looked up by id.
        if (ArmasConfig.servidor().regrasDeTag().stream().noneMatch(r -> r.texto().equals(t)))
            return fail("no rule for " + t);
        return mutate(() -> ArmasConfig.regraDeTag(t, null, null), "could not write the config file");
    }

    public static boolean setStackStyle(ItemStack stack, String styleId) {
        return setStackStyle(stack, styleId, "FORCE");
    }

    public static boolean setStackStyle(ItemStack stack, String styleId, String mode) {
        // Edits the stack directly on the caller's thread with no hop to the server thread; the
        // mode is only checked here, and porNaPilha receives the raw style and mode strings.
        if (stack == null || stack.m_41619_()) return fail("empty stack");
        if (ArmasConfig.Modo.de(mode) == null) return fail("unknown mode: " + mode + " (FORCE, ACCEPT, NONE)");
        if (!ArmasArma.porNaPilha(stack, styleId, mode))
            return fail("not a weapon style: " + styleId + " (" + weaponStyleIds() + ")");
        return ok();
    }

    public static boolean clearStackStyle(ItemStack stack) {
        return ArmasArma.limparPilha(stack) ? ok() : fail("the stack has no rule");
    }

    public static boolean setHeldStyleByName(String name, String styleId) {
        return setHeldStyleByName(name, styleId, "FORCE");
    }

    public static boolean setHeldStyleByName(String name, String styleId, String mode) {
        ServerPlayer p = player(name);
        if (p == null) return fail("player not online: " + name);
        // The held item is read inside the task, so a queued call edits the item held when the
        // task runs, not when the call was made; the two follow-up calls on the player run only
        // after a successful edit.
        return onServer(() -> {
            if (!setStackStyle(p.m_21205_(), styleId, mode)) return false;
            p.m_150109_().m_6596_();
            p.f_36095_.m_38946_();
            return true;
        });
    }

    public static boolean clearHeldStyleByName(String name) {
        ServerPlayer p = player(name);
        if (p == null) return fail("player not online: " + name);
        return onServer(() -> {
            if (!clearStackStyle(p.m_21205_())) return false;
            p.m_150109_().m_6596_();
            p.f_36095_.m_38946_();
            return true;
        });
    }

    /**
     * Builds a fresh one-item stack, so per-stack rules written by setStackStyle are never seen
     * here.
     */
    public static String getEffectiveStyle(String itemId) {
        ResourceLocation id = itemId(itemId);
        if (id == null) { fail("unknown item: " + itemId); return ""; }
        Item item = ForgeRegistries.ITEMS.getValue(id);
        return describe(new ItemStack(item));
    }

    public static String getEffectiveStyle(ItemStack stack) {
        return describe(stack);
    }

    public static String getHeldEffectiveStyleByName(String name) {
        ServerPlayer p = player(name);
        if (p == null) { fail("player not online: " + name); return ""; }
        return describe(p.m_21205_());
    }

    /**
     * Returns the profile's own description of its rule source, unlike describe's summary string.
     */
    public static String getHeldRuleSourceByName(String name) {
        ServerPlayer p = player(name);
        if (p == null) { fail("player not online: " + name); return ""; }
        return ArmasArma.perfil(p.m_21205_()).descrever();
    }

    /**
     * Calls ok first, so an empty answer for an empty stack, or for a weapon with no accepted
     * style, still leaves lastError empty.
     */
    private static String describe(ItemStack stack) {
        ok();
        if (stack == null || stack.m_41619_()) return "";
        ArmasArma.Perfil pr = ArmasArma.perfil(stack);
        if (pr.modo == ArmasConfig.Modo.NONE) return "NONE";
        // An explicit rule prints as the mode name, a colon and the style, for example
        // FORCE:<style>.
        if (pr.modo != null) return pr.modo.name() + ":" + pr.estilo;
        // No explicit rule: list every weapon style the detected weapon accepts, plus its base family style
        List<String> autos = new ArrayList<>();
        for (String id : ArmasArma.idsDosEstilos()) {
            // base_ styles are skipped because the family style is appended once below; a style
            // with a negative mechanic index is also left out.
            if (!ArmasArma.estiloDeArma(id) || id.startsWith("base_")) continue;
            int m = ArmasArma.mecDoEstilo(id);
            if (m >= 0 && ArmasRegras.aceita(m, pr.armaDetectada)) autos.add(id);
        }
        // With accepted styles a and b and family index 1, the result is AUTO:a|b|base_ followed
        // by FAMILIAS[1]; with no family and nothing accepted it is the empty string.
        if (pr.familia >= 0) autos.add("base_" + ArmasRegras.FAMILIAS[pr.familia]);
        return autos.isEmpty() ? "" : "AUTO:" + String.join("|", autos);
    }

    public static boolean unlockStyle(String playerName, String styleId) {
        ServerPlayer p = player(playerName);
        String id = norm(styleId);
        if (p == null) return fail("player not online: " + playerName);
        // Only styles equipavel accepts can be unlocked; the error text names them.
        if (!ArmasEstilosJogador.equipavel(id))
            return fail("not an unlockable style: " + styleId + " (relampago, pesada, iai, ki)");
        // A false from liberar falls through the short-circuited || to fail, which supplies both
        // the false result and the reason.
        return onServer(() -> ArmasDesbloqueio.liberar(p, id, "api") || fail("already unlocked or cancelled"));
    }

    public static boolean revokeStyle(String playerName, String styleId) {
        ServerPlayer p = player(playerName);
        String id = norm(styleId);
        if (p == null) return fail("player not online: " + playerName);
        // There is no validity check here, so an unknown or blank id reaches revogar, and a false
        // from it is reported as not unlocked.
        return onServer(() -> ArmasEstilosJogador.revogar(p, id) || fail("not unlocked or cancelled"));
    }

    public static boolean resetStyles(String playerName) {
        ServerPlayer p = player(playerName);
        if (p == null) return fail("player not online: " + playerName);
        return onServer(() -> { ArmasEstilosJogador.resetar(p); return true; });
    }

    public static boolean equipStyles(String playerName, String slot0StyleId, String slot1StyleId) {
        ServerPlayer p = player(playerName);
        if (p == null) return fail("player not online: " + playerName);
        return onServer(() -> {
            // Null slots become empty strings and the raw ids are passed on. The read-back below
            // compares normalized ids, so an equip that was refused, invalid or cancelled shows up
            // as a requested id missing from the equipped pair; for example, "Ki " and null pass
            // "Ki " and "" and then expect "ki" among the equipped ids.
            ArmasEstilosJogador.equiparIds(p, slot0StyleId == null ? "" : slot0StyleId,
                    slot1StyleId == null ? "" : slot1StyleId, "api");
            List<String> eq = List.of(ArmasEstilosJogador.equipadosIds(p));
            for (String s : new String[]{norm0(slot0StyleId), norm0(slot1StyleId)})
                if (!s.isEmpty() && !eq.contains(s))
                    return fail("not unlocked, invalid or cancelled: " + s);
            return true;
        });
    }

    public static boolean setActiveStyle(String playerName, String styleId) {
        ServerPlayer p = player(playerName);
        if (p == null) return fail("player not online: " + playerName);
        String id = norm(styleId);
        return onServer(() -> ArmasEstilosJogador.definirAtivoPorId(p, id) || fail("style not unlocked: " + styleId));
    }

    public static String getUnlockedStyles(String playerName) {
        ServerPlayer p = player(playerName);
        if (p == null) { fail("player not online: " + playerName); return ""; }
        ok();
        return String.join(",", ArmasEstilosJogador.liberadosIds(p));
    }

    public static String getEquippedStyles(String playerName) {
        ServerPlayer p = player(playerName);
        if (p == null) { fail("player not online: " + playerName); return ""; }
        ok();
        String[] sl = ArmasEstilosJogador.equipadosIds(p);
        // Assumes equipadosIds returns at least two entries and joins the first two as
        // slot0,slot1.
        return sl[0] + "," + sl[1];
    }

    /**
     * An offline player reads as disabled, and lastError is left untouched.
     */
    public static boolean isPlayerEnabled(String playerName) {
        ServerPlayer p = player(playerName);
        return p != null && ArmasConfig.ligado(p);
    }

    public static boolean setPlayerEnabled(String playerName, boolean enabled) {
        ServerPlayer p = player(playerName);
        if (p == null) return fail("player not online: " + playerName);
        return onServer(() -> { ArmasEstilosJogador.habilitar(p, enabled); return true; });
    }

    public static boolean setNpcStyles(String entityUuid, String stylesCsv) {
        LivingEntity e = living(entityUuid);
        if (e == null) return fail("no living entity " + entityUuid);
        // Players are refused because their styles come from unlocks and equips.
        if (e instanceof Player) return fail("players use unlock/equip, not NPC styles");
        // Trims and lowercases, then splits on commas with any surrounding spaces; unknown ids and
        // repeats are dropped in first-seen order, so " A , bogus, a" gives [a] when a has a style
        // index.
        String[] raw = stylesCsv == null ? new String[0]
                : stylesCsv.trim().toLowerCase(Locale.ROOT).split("\\s*,\\s*");
        List<String> ids = new ArrayList<>();
        for (String s : raw)
            if (!s.isEmpty() && ArmasArma.indiceDoEstilo(s) >= 0 && !ids.contains(s)) ids.add(s);
        // A null or blank list is allowed and stores an empty array, which is how clearNpcStyles
        // works; a non-blank list with no known id fails instead of clearing.
        if (stylesCsv != null && !stylesCsv.isBlank() && ids.isEmpty())
            return fail("no known style in: " + stylesCsv);
        return onServer(() -> { ArmasNpc.definir(e, ids.toArray(new String[0])); return true; });
    }

    public static boolean clearNpcStyles(String entityUuid) {
        return setNpcStyles(entityUuid, "");
    }

    public static String getNpcStyles(String entityUuid) {
        LivingEntity e = living(entityUuid);
        if (e == null) { fail("no living entity " + entityUuid); return ""; }
        ok();
        return ArmasNpc.estilosDe(e);
    }

    public static String getActiveStyleByName(String name) {
        LivingEntity e = fighter(name);
        if (e == null) { fail("not found: " + name); return ""; }
        ok();
        return ArmasServico.estiloEmUso(e);
    }

    public static boolean isInWeaponCombat(String name) {
        LivingEntity e = fighter(name);
        return e != null && ArmasServico.ativo(e);
    }

    public static String getStateByName(String name) {
        Lutador l = lutador(name);
        // A missing fighter, or a state index outside K.NOME_EST, gives the empty string.
        return l == null || l.estado < 0 || l.estado >= K.NOME_EST.length ? "" : K.NOME_EST[l.estado];
    }

    /**
     * The numeric getters return -1 when the entity or its fighter record is missing, with the
     * reason left in lastError by lutador.
     */
    public static int getChargeLevelByName(String name) {
        Lutador l = lutador(name);
        return l == null ? -1 : l.cargaNivel;
    }

    public static boolean isChargingByName(String name) {
        Lutador l = lutador(name);
        return l != null && l.carregando;
    }

    public static int getComboByName(String name) {
        Lutador l = lutador(name);
        return l == null ? -1 : l.comboIdx;
    }

    public static int getRhythmLevelByName(String name) {
        Lutador l = lutador(name);
        return l == null ? -1 : l.ritmoNivel;
    }

    public static double getBladeLengthByName(String name) {
        Lutador l = lutador(name);
        return l == null ? -1 : l.comprimento;
    }

    public static boolean isInFinisherByName(String name) {
        LivingEntity e = fighter(name);
        return e != null && ArmasServico.emCena(e);
    }

    /**
     * Writes lastError on every path: not found, not in the weapon system, or cleared on success.
     */
    private static Lutador lutador(String name) {
        LivingEntity e = fighter(name);
        if (e == null) { fail("not found: " + name); return null; }
        Lutador l = ArmasServico.lutador(e);
        if (l == null) fail("not in the weapon system: " + name); else ok();
        return l;
    }

    /**
     * The name is tried first as an online player, by UUID or name, then as the UUID of a living
     * entity in any level.
     */
    private static LivingEntity fighter(String name) {
        ServerPlayer p = player(name);
        return p != null ? p : living(name);
    }

    private static MinecraftServer server() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    static ServerPlayer player(String name) {
        MinecraftServer srv = server();
        // A missing server or a blank name gives null.
        if (srv == null || name == null || name.isBlank()) return null;
        String v = name.trim();
        try {
            // Text that is not a UUID throws and falls through to the name lookup; a valid UUID
            // with no matching player also falls through, so the same text is then tried as a
            // name.
            ServerPlayer byUuid = srv.m_6846_().m_11259_(UUID.fromString(v));
            if (byUuid != null) return byUuid;
        } catch (IllegalArgumentException ignored) {}
        return srv.m_6846_().m_11255_(v);
    }

    static LivingEntity living(String uuid) {
        MinecraftServer srv = server();
        if (srv == null || uuid == null) return null;
        UUID u;
        try { u = UUID.fromString(uuid.trim()); } catch (IllegalArgumentException e) { return null; }
        // Levels are searched in the server's order, and the first LivingEntity with that UUID
        // that passes the final check is returned.
        for (ServerLevel level : srv.m_129785_()) {
            Entity found = level.m_8791_(u);
            if (found instanceof LivingEntity le && le.m_6084_()) return le;
        }
        return null;
    }

    private static ResourceLocation itemId(String itemId) {
        ResourceLocation id = itemId == null ? null
                : ResourceLocation.m_135820_(itemId.trim().toLowerCase(Locale.ROOT));
        // Null unless the lowercased id parses and the item registry holds it.
        return id != null && ForgeRegistries.ITEMS.containsKey(id) ? id : null;
    }

    /**
     * Blank ids become null and others are trimmed and lowercased; norm0 maps that null to the
     * empty string for comparisons.
     */
    private static String norm(String id) {
        return id == null || id.isBlank() ? null : id.trim().toLowerCase(Locale.ROOT);
    }

    private static String norm0(String id) {
        String n = norm(id);
        return n == null ? "" : n;
    }

    // Runs at once on the server thread; from any other thread it is queued and reported as success
    private static boolean onServer(BooleanSupplier action) {
        MinecraftServer srv = server();
        if (srv == null) return fail("no server");
        // On the server thread ok runs first, so success leaves lastError empty and a fail inside
        // the action replaces it; a thrown RuntimeException becomes its own text in lastError.
        if (srv.m_18695_()) {
            ok();
            try {
                return action.getAsBoolean();
            } catch (RuntimeException e) {
                return fail(e.toString());
            }
        }
        // Off the server thread, true only means the task was queued: its result and any runtime
        // exception are dropped, though a fail it calls still writes lastError when it runs.
        srv.execute(() -> {
            try { action.getAsBoolean(); } catch (RuntimeException ignored) {}
        });
        return ok();
    }

    private static boolean mutate(BooleanSupplier action, String failure) {
        // A false from the action records the given failure text; the caller sees that result only
        // when it is already on the server thread.
        return onServer(() -> action.getAsBoolean() || fail(failure));
    }

    private static boolean ok() {
        lastError = "";
        return true;
    }

    private static boolean fail(String why) {
        // A null reason is stored as the empty string, the same value ok leaves behind.
        lastError = why == null ? "" : why;
        return false;
    }
}
