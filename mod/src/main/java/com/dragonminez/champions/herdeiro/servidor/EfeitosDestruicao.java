/*
 * Tracks and applies a set of destruction effects on the server: a decaying per-target stack count
 * (ruinas), a damage-raising corrosion mark, a one-shot posture-breaking fracture mark on bosses,
 * a window that erases incoming ki projectiles, and five active skills reached through usar. Hit
 * and damage hooks (aoAcertar, aoApanhar, qualquerGolpe, antesDoDano, ataque) write and read the
 * static maps, and porSegundo expires their entries against the clock it is given. Each active
 * skill checks its target, charges Ki through HerdeiroServico.cobrar, sends a HerdeiroRede event
 * for the client, then applies its effect later through HerdeiroCampos.depois or a
 * HerdeiroCampos.Vivo that runs each step until its passo returns false. All state sits in static
 * maps shared by every method here.
 */
package com.dragonminez.champions.herdeiro.servidor;

import com.dragonminez.champions.caminho.kits.HakaiRegra;
import com.dragonminez.champions.herdeiro.HerdeiroConfig;
import com.dragonminez.champions.herdeiro.HerdeiroEvento;
import com.dragonminez.champions.herdeiro.HerdeiroRede;
import com.dragonminez.champions.herdeiro.HerdeiroRegras;
import com.dragonminez.champions.herdeiro.HerdeiroRegrasCombate;
import com.dragonminez.champions.herdeiro.HerdeiroServico;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.numeric.ChampionsPostureService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

public final class EfeitosDestruicao {

    private EfeitosDestruicao() {}

    /**
     * Reads the destruction section from HerdeiroConfig.get() on every call, so each use sees the
     * config current at that moment rather than a copy taken once.
     */
    private static HerdeiroConfig.Destruicao destruicao() {
        return HerdeiroConfig.get().destruicao;
    }

    /**
     * Stack state per living target, keyed by entity UUID; an entry is created on the first stack
     * and leaves through porSegundo, consumirSilencioso or saiu.
     */
    private static final Map<UUID, HerdeiroRegras.Ruinas> RUINAS = new HashMap<>();
    /**
     * End time in ms of corrosion per boss hit by Hakai; while the end is still ahead, antesDoDano
     * raises damage taken by that target.
     */
    private static final Map<UUID, Long> CORROSAO = new HashMap<>();
    /**
     * End time in ms of a fracture mark per boss; set by fraturar and removed by the next
     * qualquerGolpe on that boss or by porSegundo once past.
     */
    private static final Map<UUID, Long> FRATURA = new HashMap<>();
    /**
     * Per-boss fracture cooldown, keyed "f" plus the boss UUID string; porSegundo prunes it at
     * most once every 60 seconds.
     */
    private static final HerdeiroRegras.Recargas FRATURA_REC = new HerdeiroRegras.Recargas();
    /**
     * Last trigger time of d_proibido per owner/attacker pair, keyed "ownerUUID|attackerUUID"; the
     * "|" after the owner lets saiu remove every pair that owner started.
     */
    private static final Map<String, Long> PROIBIDO = new HashMap<>();
    /**
     * A negation window: its end, whether it was cast in PvP, and its start time, which
     * negacaoVale measures the PvP limit from.
     */
    private record Janela(long ateMs, boolean pvp, long inicioMs) {}
    private static final Map<UUID, Janela> NEGACAO = new HashMap<>();
    /**
     * Per-owner rate limiter for chain hits, shared by every recursion level of cadeia.
     */
    private static final Map<UUID, HerdeiroRegrasCombate.Taxa> CADEIA = new HashMap<>();
    private static final ThreadLocal<Boolean> DENTRO = ThreadLocal.withInitial(() -> false);
    /**
     * Next time FRATURA_REC is pruned; starting at 0 makes the first porSegundo call prune.
     */
    private static long proximaPoda;

    /**
     * Empties every state map at once; FRATURA_REC cooldowns and proximaPoda are left as they are.
     */
    public static void limpar() {
        RUINAS.clear();
        CORROSAO.clear();
        FRATURA.clear();
        PROIBIDO.clear();
        NEGACAO.clear();
        CADEIA.clear();
        RUINA_INICIO.clear();
        CORROSAO_INICIO.clear();
        FRATURA_INICIO.clear();
        FRATURA_O.clear();
    }

    /**
     * Drops the leaving player's own negation window, chain limiter and stacks, plus every
     * d_proibido pair they own; pairs in which they were the attacker stay until porSegundo ages
     * them out after 5 s.
     */
    public static void saiu(UUID player) {
        NEGACAO.remove(player);
        CADEIA.remove(player);
        RUINAS.remove(player);
        PROIBIDO.keySet().removeIf(k -> k.startsWith(player + "|"));
    }

    public static void porSegundo(MinecraftServer server, long agora) {
        // Expired corrosion goes first, then each still-corroded target that has stacks gets its
        // stack expiry pushed to at least 1.5 s ahead, so stacks cannot time out during corrosion
        // as long as this runs more often than every 1.5 s.
        if (!CORROSAO.isEmpty()) {
            CORROSAO.values().removeIf(fim -> fim <= agora);
            for (UUID id : CORROSAO.keySet()) {
                HerdeiroRegras.Ruinas r = RUINAS.get(id);
                if (r != null && r.n > 0) r.ateMs = Math.max(r.ateMs, agora + 1500);
            }
        }
        // A stack entry is removed only when its value is 0 and its last added stack was over 2 s
        // ago; an entry at 0 inside those 2 s stays.
        if (!RUINAS.isEmpty()) RUINAS.values().removeIf(r -> r.valor(agora) <= 0 && (agora - r.ultimaMs) > 2000);
        // The start-time maps follow their main maps, so these lines must run after the pruning of
        // RUINAS, CORROSAO and FRATURA above or they would keep starts whose effect just ended.
        if (!RUINA_INICIO.isEmpty())
            RUINA_INICIO.keySet().removeIf(id -> { HerdeiroRegras.Ruinas r = RUINAS.get(id); return r == null || r.valor(agora) <= 0; });
        if (!CORROSAO_INICIO.isEmpty()) CORROSAO_INICIO.keySet().removeIf(id -> !CORROSAO.containsKey(id));
        if (!FRATURA.isEmpty()) FRATURA.values().removeIf(fim -> fim <= agora);
        if (!FRATURA_INICIO.isEmpty()) FRATURA_INICIO.keySet().removeIf(id -> !FRATURA.containsKey(id));
        if (!FRATURA_O.isEmpty()) FRATURA_O.keySet().removeIf(id -> !FRATURA.containsKey(id));
        // Pair entries older than 5 s are dropped whatever proibidoIntervalo is; aoApanhar treats
        // a missing entry as no cooldown.
        if (!PROIBIDO.isEmpty()) PROIBIDO.values().removeIf(ultimo -> agora - ultimo > 5000);
        if (!NEGACAO.isEmpty()) NEGACAO.values().removeIf(j -> j.ateMs <= agora);
        // Cooldown pruning runs once per 60 s window, measured from the call that last pruned.
        if (agora >= proximaPoda) {
            proximaPoda = agora + 60_000L;
            FRATURA_REC.podar(agora);
        }
    }

    /**
     * Start times in ms of the current stack run, corrosion run and fracture run, passed to
     * clients through ev.ha as time already elapsed.
     */
    private static final Map<UUID, Long> RUINA_INICIO = new HashMap<>();
    private static final Map<UUID, Long> CORROSAO_INICIO = new HashMap<>();
    private static final Map<UUID, Long> FRATURA_INICIO = new HashMap<>();

    /**
     * Returns the count at time agora, so stacks that have already expired read as 0 even before
     * porSegundo removes the entry; a null or never-stacked target gives 0.
     */
    public static int ruinas(LivingEntity alvo, long agora) {
        HerdeiroRegras.Ruinas r = alvo == null ? null : RUINAS.get(alvo.m_20148_());
        return r == null ? 0 : r.valor(agora);
    }

    /**
     * Adds qtd stacks and returns the new count, or 0 when the target is dead, qtd is not
     * positive, or it is a player while ruinaEmJogador is off. Events go out only when the count
     * changes. Example with ruinaMax 5: a boss moving from 4 to 5 with a non-null owner triggers
     * fraturar; a boss already at 5 gets depois equal to antes, so nothing is sent and the
     * fracture is not tried again.
     */
    public static int porRuinas(ServerPlayer dono, LivingEntity alvo, int qtd, boolean golpe) {
        if (alvo == null || !alvo.m_6084_() || qtd <= 0) return 0;
        if (alvo instanceof Player && !destruicao().ruinaEmJogador) return 0;
        long agora = System.currentTimeMillis();
        HerdeiroRegras.Ruinas r = RUINAS.computeIfAbsent(alvo.m_20148_(), id -> new HerdeiroRegras.Ruinas());
        int antes = r.valor(agora);
        int depois = r.por(qtd, agora, golpe, destruicao());
        if (depois != antes) {
            // A run that starts from 0 records its start, which mandarRuina reports as elapsed
            // time.
            if (antes <= 0) RUINA_INICIO.put(alvo.m_20148_(), agora);
            mandarRuina(alvo, r, agora, antes);
            if (depois >= destruicao().ruinaMax && antes < destruicao().ruinaMax
                    && dono != null && HerdeiroAlvos.chefe(alvo)) {
                fraturar(dono, alvo, agora);
            }
        }
        return depois;
    }

    /**
     * Takes every stack through Ruinas.consumir and returns how many there were; the d_ruina
     * update carries that number as the previous count, and the start time is cleared even when
     * nothing was taken.
     */
    public static int consumir(LivingEntity alvo) {
        HerdeiroRegras.Ruinas r = alvo == null ? null : RUINAS.get(alvo.m_20148_());
        if (r == null) return 0;
        long agora = System.currentTimeMillis();
        int n = r.consumir(agora);
        if (n > 0) mandarRuina(alvo, r, agora, n);
        RUINA_INICIO.remove(alvo.m_20148_());
        return n;
    }

    /**
     * Sends a d_ruina event for the target with its entity id, height, width, current and previous
     * counts and seconds left; with ateMs 2500 ms ahead dur is 2.5, and a past ateMs clamps to 0.
     */
    private static void mandarRuina(LivingEntity alvo, HerdeiroRegras.Ruinas r, long agora, int antes) {
        Long inicio = RUINA_INICIO.get(alvo.m_20148_());
        HerdeiroEvento ev = HerdeiroEvento.de("d_ruina")
                .com("a", alvo.m_19879_()).com("aalt", alvo.m_20206_()).com("alarg", alvo.m_20205_())
                .com("n", r.valor(agora)).com("ant", antes)
                .com("dur", Math.max(0, r.ateMs - agora) / 1000.0);
        // Elapsed time is attached only while stacks remain, so a reset to 0 is sent without it.
        if (inicio != null && r.valor(agora) > 0) ev.ha(agora - inicio);
        HerdeiroRede.enviar(alvo, ev);
    }

    /**
     * Hit hook: a hit on a living, enemy, not yet condemned target adds one stack when golpe is
     * false, then, with d_desintegracao at level 1 or more, turns the target to dust if
     * podeDesintegrarAgora allows it at that level.
     */
    public static void aoAcertar(ServerPlayer quem, LivingEntity alvo, double forca, boolean golpe) {
        if (alvo == null || alvo == quem || DENTRO.get() || HerdeiroAlvos.matando()) return;
        if (!alvo.m_6084_() || alvo.m_21224_() || HerdeiroPo.condenado(alvo)) return;
        if (!HerdeiroAlvos.inimigo(quem, alvo)) return;
        // The stack is added before the disintegration check, so it lands even when the hit then
        // disintegrates the target, whose stacks desintegracao clears.
        if (!golpe) porRuinas(quem, alvo, 1, true);
        int nivel = HerdeiroServico.nivel(quem, "d_desintegracao");
        if (nivel < 1 || !podeDesintegrarAgora(alvo, nivel)) return;
        desintegracao(quem, alvo, nivel);
    }

    /**
     * Passes the boss flag, player flag, health fraction and the level's threshold from
     * limiarDesintegracao to HerdeiroRegras.podeDesintegrar, which decides.
     */
    private static boolean podeDesintegrarAgora(LivingEntity alvo, int nivel) {
        return HerdeiroRegras.podeDesintegrar(HerdeiroAlvos.chefe(alvo), alvo instanceof Player,
                HerdeiroAlvos.vidaFracao(alvo), HerdeiroRegras.limiarDesintegracao(nivel, destruicao()));
    }

    /**
     * Condemns the target to dust with 0.3 and virouPo as the finish callback; if condenar
     * refuses, nothing else happens and no event is sent. The position is read first, so the
     * splash search and the event use where the target stood when hit.
     */
    private static void desintegracao(ServerPlayer dono, LivingEntity alvo, int nivel) {
        Vec3 local = alvo.m_20182_();
        HerdeiroEvento ev = HerdeiroRede.alvo(HerdeiroRede.de("d_desintegra", dono), alvo, false)
                .com("niv", nivel);
        if (!HerdeiroPo.condenar(dono, alvo, 0.3, "d_desintegracao", at -> virouPo(dono, alvo, at))) return;
        // Stacks are dropped without a d_ruina event, since the target is turning to dust.
        consumirSilencioso(alvo);
        List<Integer> extras = new ArrayList<>();
        // From level 2, every other enemy within desintegracaoPoRaio of that spot gains one stack
        // and is listed for the client.
        if (nivel >= 2) {
            for (LivingEntity outro : HerdeiroAlvos.naArea((ServerLevel) dono.m_9236_(), local,
                    destruicao().desintegracaoPoRaio,
                    o -> o != alvo && HerdeiroAlvos.inimigo(dono, o))) {
                porRuinas(dono, outro, 1, false);
                extras.add(outro.m_19879_());
            }
        }
        ev.ids("lista", extras);
        HerdeiroRede.enviar((ServerLevel) dono.m_9236_(), local, ev);
    }

    /**
     * Removes the target's stacks and start time without sending an update, unlike consumir.
     */
    private static void consumirSilencioso(LivingEntity alvo) {
        RUINAS.remove(alvo.m_20148_());
        RUINA_INICIO.remove(alvo.m_20148_());
    }

    /**
     * Condemns with the dust time that fimDoPo gives for this skill id; returns true and clears
     * stacks silently only when condenar accepts.
     */
    static boolean condenarAoPo(ServerPlayer dono, LivingEntity alvo, String id) {
        if (!HerdeiroPo.condenar(dono, alvo, HerdeiroRegrasCombate.fimDoPo(id), id, at -> virouPo(dono, alvo, at))) return false;
        consumirSilencioso(alvo);
        return true;
    }

    /**
     * Runs when a condemned target finishes turning to dust: starts a chain at level 0 if the
     * owner has d_cadeia, then calls EfeitosTrindade.dualidade at that spot; a dead owner or null
     * spot stops both.
     */
    public static void virouPo(ServerPlayer dono, LivingEntity alvo, Vec3 local) {
        if (dono == null || local == null || !dono.m_6084_()) return;
        if (HerdeiroServico.tem(dono, "d_cadeia"))
            cadeia(dono, alvo, local, 0);
        EfeitosTrindade.dualidade(dono, (ServerLevel) dono.m_9236_(), local);
    }

    /**
     * Jumps from a dust spot to up to cadeiaAlvos nearby enemies chosen nearest-first by maisPerto
     * within cadeiaRaio, skipping the source and targets already condemned. Each jump adds
     * cadeiaRuinas stacks and draws an arc from 0.8 above the spot to the target's mid-height.
     * Targets that cadeiaDesintegra approves are condemned, and their own dust callback recurses
     * with alcance + 1, so one start can go at most 13 levels deep (0 through 12).
     */
    private static void cadeia(ServerPlayer dono, LivingEntity origem, Vec3 local, int alcance) {
        HerdeiroConfig.Destruicao d = destruicao();
        if (alcance > 12 || !dono.m_6084_()) return;
        long agora = System.currentTimeMillis();
        HerdeiroRegrasCombate.Taxa taxa = CADEIA.computeIfAbsent(dono.m_20148_(), k -> new HerdeiroRegrasCombate.Taxa());
        ServerLevel level = (ServerLevel) dono.m_9236_();
        List<LivingEntity> perto = HerdeiroAlvos.naArea(level, local, d.cadeiaRaio,
                o -> o != origem && !HerdeiroPo.condenado(o) && HerdeiroAlvos.inimigo(dono, o));
        double[] distancias = new double[perto.size()];
        for (int i = 0; i < distancias.length; i++) distancias[i] = perto.get(i).m_20182_().m_82554_(local);
        int[] idx = HerdeiroRegrasCombate.maisPerto(distancias, d.cadeiaAlvos, d.cadeiaRaio, null);
        if (idx.length == 0) return;
        List<double[]> pts = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        List<LivingEntity> viram = new ArrayList<>();
        int nivel = HerdeiroServico.nivel(dono, "d_desintegracao");
        for (int i : idx) {
            // The owner's limiter allows cadeiaPorSegundo jumps per 1000 ms across all levels; the
            // first refusal ends this level's loop, leaving farther targets untouched.
            if (!taxa.tentar(agora, (int) Math.round(d.cadeiaPorSegundo), 1000L)) break;
            LivingEntity alvo = perto.get(i);
            int ruinas = porRuinas(dono, alvo, d.cadeiaRuinas, false);
            Vec3 topo = alvo.m_20182_().m_82520_(0.0, alvo.m_20206_() * 0.5, 0.0);
            pts.add(new double[]{local.f_82479_, local.f_82480_ + 0.8, local.f_82481_,
                    topo.f_82479_, topo.f_82480_, topo.f_82481_});
            ids.add(alvo.m_19879_());
            if (HerdeiroRegrasCombate.cadeiaDesintegra(ruinas, HerdeiroAlvos.vidaFracao(alvo),
                    HerdeiroAlvos.chefe(alvo), alvo instanceof Player, nivel, d))
                viram.add(alvo);
        }
        // When the limiter refused the very first pick no target was hit, and no event is sent.
        if (ids.isEmpty()) return;
        HerdeiroRede.enviar(level, local, HerdeiroRede.de("d_cadeia", dono).pts("pts", pts).ids("lista", ids));
        for (LivingEntity alvo : viram) {
            Vec3 quando = alvo.m_20182_();
            // The event is built and the position read before condenar, so a refused condemnation
            // skips both and keeps that target's stacks.
            HerdeiroEvento ev = HerdeiroRede.alvo(HerdeiroRede.de("d_desintegra", dono), alvo, false)
                    .com("niv", Math.max(1, nivel)).ids("lista", List.of());
            if (!HerdeiroPo.condenar(dono, alvo, 0.3, "d_cadeia", at -> {
                cadeia(dono, alvo, at, alcance + 1);
                EfeitosTrindade.dualidade(dono, level, at);
            })) continue;
            consumirSilencioso(alvo);
            HerdeiroRede.enviar(level, quando, ev);
        }
    }

    /**
     * Melee-hit hook for the owner being struck: with d_proibido and an enemy attacker, adds one
     * stack to the attacker at most once per proibidoIntervalo per pair. At level 2, the hit that
     * first brings the attacker to ruinaMax also pushes it away from the owner and stuns it if
     * controllable, with the stun passed through controle for players under the PvP config.
     */
    public static void aoApanhar(ServerPlayer dono, LivingEntity atacante, boolean corpo) {
        if (!corpo || atacante == null || atacante == dono || !atacante.m_6084_()) return;
        int nivel = HerdeiroServico.nivel(dono, "d_proibido");
        if (nivel < 1 || !HerdeiroAlvos.inimigo(dono, atacante)) return;
        long agora = System.currentTimeMillis();
        String chave = dono.m_20148_() + "|" + atacante.m_20148_();
        Long ultimo = PROIBIDO.get(chave);
        // Example: proibidoIntervalo 1.5 gives a 1500 ms wait, so a second hit 1200 ms after the
        // last is ignored and leaves the stored time unchanged.
        if (ultimo != null && agora - ultimo < Math.round(destruicao().proibidoIntervalo * 1000))
            return;
        PROIBIDO.put(chave, agora);
        int ruinasAntes = ruinas(atacante, agora);
        int empilhado = porRuinas(dono, atacante, 1, false);
        // Example with ruinaMax 5: 4 before and 5 after gives true; 5 before and 5 after gives
        // false, so a target held at the cap is not stunned again. A player target with
        // ruinaEmJogador off makes porRuinas return 0, so this stays false.
        boolean bateuNoCap = nivel >= 2 && empilhado >= destruicao().ruinaMax && ruinasAntes < destruicao().ruinaMax;
        if (bateuNoCap && HerdeiroAlvos.controlavel(atacante)) {
            HerdeiroAlvos.empurrar(atacante, dono.m_20182_(), destruicao().proibidoEmpurrao);
            HerdeiroAlvos.atordoar(atacante, HerdeiroRegrasCombate.controle(destruicao().proibidoAtordoa,
                    atacante instanceof Player, HerdeiroConfig.get().pvp));
        }
        HerdeiroRede.enviar(dono, HerdeiroRede.de("d_proibido", dono)
                .com("a", atacante.m_19879_()).com("n", empilhado).com("choque", bateuNoCap));
    }

    /**
     * Marks a boss as fractured for fraturaDuracao seconds, requiring d_fratura on the owner and a
     * free per-boss cooldown of fraturaRecargaPorChefe; stores end, start and the owner's entity
     * id, then tells the client.
     */
    private static void fraturar(ServerPlayer dono, LivingEntity alvo, long agora) {
        if (!HerdeiroServico.tem(dono, "d_fratura")) return;
        if (!FRATURA_REC.tentar("f", alvo.m_20148_().toString(), agora, destruicao().fraturaRecargaPorChefe)) return;
        FRATURA.put(alvo.m_20148_(), agora + Math.round(destruicao().fraturaDuracao * 1000));
        FRATURA_INICIO.put(alvo.m_20148_(), agora);
        FRATURA_O.put(alvo.m_20148_(), dono.m_19879_());
        HerdeiroRede.enviar(alvo, HerdeiroRede.alvo(HerdeiroRede.de("d_fratura", dono), alvo, true)
                .com("dur", destruicao().fraturaDuracao));
    }

    /**
     * Entity id of the player whose stacks caused each fracture, so the later stage event credits
     * them rather than whoever breaks it.
     */
    private static final Map<UUID, Integer> FRATURA_O = new HashMap<>();

    /**
     * Any hit on a fractured target uses the mark up: when it has not expired, posture breaking is
     * scheduled through HerdeiroCampos.depois with no delay, a break event names the hitter, and a
     * stage event with duration 0 closes the fracture visual.
     */
    public static void qualquerGolpe(ServerPlayer quem, LivingEntity alvo) {
        if (FRATURA.isEmpty() || alvo == null) return;
        Long fim = FRATURA.get(alvo.m_20148_());
        if (fim == null) return;
        // All three entries are removed before the expiry check, so an expired mark is cleared by
        // the hit without any effect.
        FRATURA.remove(alvo.m_20148_());
        Long inicio = FRATURA_INICIO.remove(alvo.m_20148_());
        Integer iniciador = FRATURA_O.remove(alvo.m_20148_());
        long agora = System.currentTimeMillis();
        if (fim < agora) return;
        HerdeiroCampos.depois(0.0, () -> {
            if (alvo.m_6084_()) {
                // Errors from the posture service are caught so they do not escape the scheduled
                // task.
                try { ChampionsPostureService.breakPosture(alvo); }
                catch (RuntimeException | LinkageError ignored) { }
            }
        });
        HerdeiroRede.enviar(alvo, HerdeiroEvento.de("d_fratura_quebra")
                .com("a", alvo.m_19879_())
                .pos("a", alvo.m_20185_(), alvo.m_20186_(), alvo.m_20189_())
                .com("aalt", alvo.m_20206_())
                .com("alarg", alvo.m_20205_())
                .com("o", quem.m_19879_()));
        HerdeiroEvento estagio = HerdeiroRede.alvo(HerdeiroEvento.de("d_fratura"), alvo, true).com("dur", 0.0)
                .com("o", iniciador == null ? quem.m_19879_() : iniciador);
        if (inicio != null) estagio.ha(agora - inicio);
        HerdeiroRede.enviar(alvo, estagio);
    }

    /**
     * Returns damage raised by 1 + corrosaoBonus while the target's corrosion is running, e.g. 10
     * with bonus 0.25 becomes 12.5; a negative bonus is clamped to 0 and leaves damage unchanged.
     */
    public static double antesDoDano(LivingEntity alvo, double dano, long agora) {
        if (CORROSAO.isEmpty() || alvo == null) return dano;
        Long fim = CORROSAO.get(alvo.m_20148_());
        return fim == null || fim <= agora ? dano : dano * (1.0 + Math.max(0.0, destruicao().corrosaoBonus));
    }

    /**
     * Attack hook for ki projectiles: walks every open negation window and erases the projectile
     * for the first owner who is online, in the same level, protecting the target, allowed to
     * negate this shot and facing the shooter or the shot. Returns true only when it erased
     * something; no windows, a non-ki source or no server gives false at once.
     */
    public static boolean ataque(LivingAttackEvent evento) {
        if (NEGACAO.isEmpty() || !(evento.getSource().m_7640_() instanceof AbstractKiProjectile proj))
            return false;
        LivingEntity alvo = evento.getEntity();
        long agora = System.currentTimeMillis();
        MinecraftServer server = HerdeiroServico.servidor();
        if (server == null) return false;
        for (Map.Entry<UUID, Janela> e : NEGACAO.entrySet()) {
            Janela j = e.getValue();
            if (j.ateMs <= agora) continue;
            ServerPlayer dono = server.m_6846_().m_11259_(e.getKey());
            if (dono == null || dono.m_9236_() != alvo.m_9236_()) continue;
            if (!protege(dono, alvo)) continue;
            Entity origem = proj.m_19749_();
            if (!negavel(dono, j, proj, origem)) continue;
            // The shooter is aimed at 60% of its height; with no shooter the projectile's own
            // position stands in.
            Vec3 espalhador = origem != null
                    ? origem.m_20182_().m_82520_(0.0, origem.m_20206_() * 0.6, 0.0)
                    : proj.m_20182_();
            if (!naFrente(dono, espalhador, proj.m_20182_())) continue;
            apagar(dono, proj, origem);
            return true;
        }
        return false;
    }

    /**
     * A window covers its owner, and any allied player within negacaoAlcance + 2 of the owner;
     * mobs other than the owner are never covered.
     */
    private static boolean protege(ServerPlayer dono, LivingEntity alvo) {
        if (alvo == dono) return true;
        return alvo instanceof ServerPlayer s && HerdeiroAlvos.aliado(dono, s)
                && s.m_20270_(dono) <= destruicao().negacaoAlcance + 2.0;
    }

    /**
     * Refuses the owner's own projectiles, checked by shooter or, when the shooter is gone, by
     * owner UUID, and those of allied players. Player shooters must also fall within the PvP time
     * limit and, when negacaoSoPequenos is on, fire only small or medium balls.
     */
    private static boolean negavel(ServerPlayer dono, Janela j,
                                   AbstractKiProjectile proj, Entity origem) {
        if (origem == dono || (origem == null && proj.getOwnerUUID() != null
                && proj.getOwnerUUID().equals(dono.m_20148_())))
            return false;
        if (origem instanceof ServerPlayer s && HerdeiroAlvos.aliado(dono, s)) return false;
        if (!negacaoVale(origem instanceof Player, j.inicioMs, System.currentTimeMillis(),
                HerdeiroConfig.get().pvp)) return false;
        // Contra jogador, se configurado, so bolas pequenas e medias sao apagadas.
        if (origem instanceof Player && HerdeiroConfig.get().pvp.negacaoSoPequenos) {
            AbstractKiProjectile.KiType kt = proj.getKiType();
            if (kt != AbstractKiProjectile.KiType.SMALL_BALL
                    && kt != AbstractKiProjectile.KiType.MEDIUM_BALL)
                return false;
        }
        return true;
    }

    /**
     * Non-player shooters always pass; player shots pass only up to pvp.negacaoJanela seconds
     * after the window opened, e.g. a 0.5 s limit from a start at 1000 ms allows up to 1500 ms
     * inclusive.
     */
    static boolean negacaoVale(boolean pvp, long inicioMs, long agora,
                               HerdeiroConfig.Pvp cfg) {
        return !pvp || agora <= inicioMs + Math.round(cfg.negacaoJanela * 1000);
    }

    /**
     * Half the cone angle sets the cutoff, e.g. negacaoCone 90 gives cos 45°, about 0.707, so
     * directions within 45° of the look vector pass.
     */
    private static boolean naFrente(ServerPlayer dono, Vec3 espalhador, Vec3 centro) {
        Vec3 olho = dono.m_146892_();
        Vec3 frente = dono.m_20154_().m_82541_();
        double cos = Math.cos(Math.toRadians(destruicao().negacaoCone / 2.0));
        // Vale se a origem esta no cone, ou se o centro do projetil esta no cone e dentro do alcance.
        Vec3 t1 = espalhador.m_82546_(olho);
        // A shooter at the eye itself has no direction and fails this test, while a projectile at
        // the eye passes the second one.
        boolean v1 = t1.m_82556_() > 1.0e-6 && t1.m_82541_().m_82526_(frente) >= cos;
        Vec3 t2 = centro.m_82546_(olho);
        boolean v2 = t2.m_82553_() <= destruicao().negacaoAlcance
                && (t2.m_82556_() < 1.0e-6 || t2.m_82541_().m_82526_(frente) >= cos);
        return v1 || v2;
    }

    /**
     * Reads the projectile's position before removing it, sends the erase event with its size and
     * shooter id (-1 for none), then gives an enemy living shooter one stack.
     */
    private static void apagar(ServerPlayer dono, AbstractKiProjectile proj,
                               Entity origem) {
        Vec3 onde = proj.m_20182_();
        HerdeiroEvento ev = HerdeiroRede.de("d_negacao_po", dono)
                .pos("", onde.f_82479_, onde.f_82480_, onde.f_82481_)
                .com("tam", proj.getSize())
                .com("a", origem != null ? origem.m_19879_() : -1);
        proj.m_146870_();
        HerdeiroRede.enviar((ServerLevel) dono.m_9236_(), onde, ev);
        if (origem instanceof LivingEntity alvo && HerdeiroAlvos.inimigo(dono, alvo))
            porRuinas(dono, alvo, 1, false);
    }

    /**
     * Dispatches an active skill; null means it went off, otherwise a reason such as "sem_alvo" or
     * "sem_ki", and an unknown id gives "bloqueado".
     */
    public static String usar(ServerPlayer dono, String id) {
        return switch (id) {
            case "d_toque" -> toque(dono);
            case "d_cisao" -> cisao(dono);
            case "d_implosao" -> implosao(dono);
            case "d_negacao" -> negacao(dono);
            case "d_hakai" -> hakai(dono);
            default -> "bloqueado";
        };
    }

    /**
     * Aims at an enemy within toqueAlcance before charging, so no target costs no Ki. The outcome
     * h is worked out once at cast time from current stacks, boss flag, player cap and health.
     * After toquePreparo the effect lands only if the target is still alive, in the same level and
     * within toqueAlcance + 4.
     */
    static String toque(ServerPlayer dono) {
        HerdeiroConfig.Destruicao d = destruicao();
        LivingEntity alvo = HerdeiroAlvos.mirado(dono, d.toqueAlcance, o -> HerdeiroAlvos.inimigo(dono, o));
        if (alvo == null) return "sem_alvo";
        if (!HerdeiroServico.cobrar(dono, "d_toque")) return "sem_ki";
        HerdeiroAlvos.pose(dono, "linhagem.dedo_raio", false);
        long agora = System.currentTimeMillis();
        boolean chefe = HerdeiroAlvos.chefe(alvo);
        boolean capado = alvo instanceof Player;
        HerdeiroRegrasCombate.Toque h = HerdeiroRegrasCombate.toque(ruinas(alvo, agora), chefe,
                capado, HerdeiroAlvos.vidaFracao(alvo), d);
        HerdeiroRede.enviar(dono, HerdeiroRede.alvo(HerdeiroRede.de("d_toque", dono), alvo, chefe)
                .com("prep", d.toquePreparo).com("n", h.ruinasDepois())
                .com("est", h.estourou()).com("po", h.po()));
        HerdeiroCampos.depois(d.toquePreparo, () -> {
            if (!alvo.m_6084_() || alvo.m_9236_() != dono.m_9236_()
                    || alvo.m_20270_(dono) > d.toqueAlcance + 4.0) return;
            // A burst takes every stack; dust stops here only if condemnation succeeds, otherwise
            // bosses take a Hakai fraction and others ki damage times toqueEstouroXKi when dust
            // was meant, or xKi when not.
            if (h.estourou()) {
                consumir(alvo);
                if (h.po() && condenarAoPo(dono, alvo, "d_toque")) return;
                if (chefe) HerdeiroAlvos.danoHakai(dono, alvo, h.fracaoChefe(), "d_toque");
                else HerdeiroAlvos.dano(dono, alvo, HerdeiroAlvos.danoKi(dono, alvo)
                        * (h.po() ? d.toqueEstouroXKi : h.xKi()), "d_toque");
            } else {
                // Without a burst the touch adds toqueRuinas stacks, then deals ki damage times
                // xKi.
                porRuinas(dono, alvo, d.toqueRuinas, false);
                HerdeiroAlvos.dano(dono, alvo, HerdeiroAlvos.danoKi(dono, alvo) * h.xKi(),
                        "d_toque");
            }
        });
        return null;
    }

    /**
     * Cuts a line on the ground from 1 to cisaoComprimento blocks ahead; targets on it are found
     * before Ki is charged, and an empty line still charges. After cisaoPreparo those targets are
     * pulled toward the line, stacked and damaged, and a Parede then holds enemy mobs from
     * crossing for cisaoParede seconds.
     */
    static String cisao(ServerPlayer dono) {
        HerdeiroConfig.Destruicao d = destruicao();
        Vec3 frente = new Vec3(dono.m_20154_().f_82479_, 0.0, dono.m_20154_().f_82481_);
        // Looking straight up or down leaves no horizontal direction, so the body yaw supplies one
        // instead.
        if (frente.m_82556_() < 1.0E-4) frente = Vec3.m_82498_(0.0F, dono.m_146908_());
        frente = frente.m_82541_();
        Vec3 ini = dono.m_20182_().m_82549_(frente.m_82490_(1.0));
        Vec3 fim = dono.m_20182_().m_82549_(frente.m_82490_(d.cisaoComprimento));
        ServerLevel level = dono.m_284548_();
        List<LivingEntity> linha = naLinha(dono, level, ini, fim, d.cisaoLargura);
        if (!HerdeiroServico.cobrar(dono, "d_cisao")) return "sem_ki";
        HerdeiroAlvos.pose(dono, "linhagem.corte_espada", false);
        List<Integer> corte = new ArrayList<>();
        List<Integer> segurados = new ArrayList<>();
        for (LivingEntity a : linha) corte.add(a.m_19879_());
        // Non-boss enemy mobs beside the line, within width + 2.5 and projecting strictly between
        // its ends, are listed separately for the client.
        double area = d.cisaoLargura + 2.5;
        for (LivingEntity a : level.m_6443_(LivingEntity.class,
                new AABB(ini, fim).m_82377_(area, 3.0, area),
                o -> o instanceof Mob && !HerdeiroAlvos.chefe(o) && HerdeiroAlvos.inimigo(dono, o))) {
            // In the shown code, r[0] is compared as the distance to the segment, r[1] used as a
            // signed side, and r[2] as the position along it from 0 to 1.
            double[] r = HerdeiroRegras.segmento(coords(ini), coords(fim), coords(a.m_20182_()));
            if (r[0] <= area && r[2] > 0.0 && r[2] < 1.0) segurados.add(a.m_19879_());
        }
        HerdeiroEvento ev = HerdeiroRede.de("d_cisao", dono)
                .pos("", ini.f_82479_, ini.f_82480_, ini.f_82481_)
                .pos("p2", fim.f_82479_, fim.f_82480_, fim.f_82481_)
                .com("larg", d.cisaoLargura)
                .com("prep", d.cisaoPreparo)
                .com("dur", d.cisaoParede)
                .ids("lista", corte)
                .ids("lista2", segurados);
        // The event is sent from the line's midpoint.
        HerdeiroRede.enviar(level, ini.m_82549_(fim).m_82490_(0.5), ev);
        HerdeiroCampos.depois(d.cisaoPreparo, () -> {
            // Non-player targets all use one ki damage worked out without a target, while players
            // get their own per-target value.
            double xKi = HerdeiroAlvos.danoKi(dono, null);
            for (LivingEntity alvo : linha) {
                if (!alvo.m_6084_() || alvo.m_9236_() != level) continue;
                if (HerdeiroAlvos.controlavel(alvo)) {
                    double[] rumo = HerdeiroRegrasCombate.puxarParaLinha(coords(ini), coords(fim),
                            coords(alvo.m_20182_()), d.cisaoPuxao);
                    HerdeiroAlvos.puxar(alvo, new Vec3(rumo[0], rumo[1], rumo[2]), 1.0);
                }
                porRuinas(dono, alvo, d.cisaoRuinas, false);
                double base = alvo instanceof Player ? HerdeiroAlvos.danoKi(dono, alvo) : xKi;
                HerdeiroAlvos.dano(dono, alvo, base * d.cisaoDanoXKi, "d_cisao");
            }
            HerdeiroCampos.vivo(new Parede(dono, level, ini, fim,
                    System.currentTimeMillis() + Math.round(d.cisaoParede * 1000)));
        });
        return null;
    }

    /**
     * Copies a vector into the x, y, z array form that the rule helpers take.
     */
    private static double[] coords(Vec3 v) {
        return new double[]{v.f_82479_, v.f_82480_, v.f_82481_};
    }

    /**
     * Keeps enemies whose centre is within largura plus half their width of the segment and within
     * 3 blocks of its start height, e.g. largura 1.5 and width 0.6 give 1.8; the box only narrows
     * the search.
     */
    private static List<LivingEntity> naLinha(ServerPlayer dono, ServerLevel level, Vec3 ini, Vec3 fim, double largura) {
        List<LivingEntity> achados = new ArrayList<>();
        AABB caixa = new AABB(ini, fim).m_82377_(largura + 1.0, 3.0, largura + 1.0);
        for (LivingEntity a : level.m_6443_(LivingEntity.class, caixa,
                o -> HerdeiroAlvos.inimigo(dono, o))) {
            double[] r = HerdeiroRegras.segmento(coords(ini), coords(fim), coords(a.m_20182_()));
            if (r[0] <= largura + a.m_20205_() * 0.5 && Math.abs(a.m_20186_() - ini.f_82480_) <= 3.0)
                achados.add(a);
        }
        return achados;
    }

    /**
     * Keeps enemy controllable mobs from crossing the cut line until ate, stopping early if the
     * owner is removed.
     */
    private static final class Parede implements HerdeiroCampos.Vivo {
        final ServerPlayer dono;
        final ServerLevel level;
        final Vec3 ini;
        final Vec3 fim;
        final long ate;
        /**
         * Side value first seen per mob; it is never updated, so each mob is held on the side
         * where the wall first saw it.
         */
        final Map<UUID, Double> lado = new HashMap<>();

        Parede(ServerPlayer dono, ServerLevel level, Vec3 ini, Vec3 fim, long ate) {
            this.dono = dono;
            this.level = level;
            this.ini = ini;
            this.fim = fim;
            this.ate = ate;
        }

        @Override
        public boolean passo(MinecraftServer server, long agora) {
            if (agora >= ate || dono.m_213877_()) return false;
            double area = destruicao().cisaoLargura + 2.5;
            AABB caixa = new AABB(ini, fim).m_82377_(area, 3.0, area);
            double dx = fim.f_82479_ - ini.f_82479_, dz = fim.f_82481_ - ini.f_82481_;
            double m = Math.sqrt(dx * dx + dz * dz);
            // A segment with no horizontal length has no normal, so the wall ends here instead of
            // dividing by zero.
            if (m < 1.0e-6) return false;
            // Unit horizontal normal of the line, used with the stored side's sign to push mobs
            // back out.
            double nx = -dz / m, nz = dx / m;
            for (LivingEntity alvo : level.m_6443_(LivingEntity.class, caixa,
                    o -> o instanceof Mob && HerdeiroAlvos.controlavel(o) && HerdeiroAlvos.inimigo(dono, o))) {
                double[] r = HerdeiroRegras.segmento(coords(ini), coords(fim), coords(alvo.m_20182_()));
                if (r[2] <= 0.0 || r[2] >= 1.0) continue;
                Double antes = lado.get(alvo.m_20148_());
                if (antes == null) {
                    // A mob sitting exactly on the line has no side, so it is left alone until
                    // seen off it.
                    if (r[1] != 0.0) lado.put(alvo.m_20148_(), r[1]);
                    continue;
                }
                // Mobs that have not crossed and are at least 0.4 from the line are left alone;
                // the rest are placed 1.3 blocks out on their first side and pushed away at 0.6
                // with a 0.15 lift.
                if (!HerdeiroRegrasCombate.atravessou(antes, r[1]) && r[0] >= 0.4) continue;
                double px = ini.f_82479_ + dx * r[2], pz = ini.f_82481_ + dz * r[2];
                double sinal = Math.signum(antes);
                alvo.m_6021_(px + nx * sinal * 1.3, alvo.m_20186_(), pz + nz * sinal * 1.3);
                alvo.m_20334_(nx * sinal * 0.6, 0.15, nz * sinal * 0.6);
                alvo.f_19864_ = true;
            }
            return true;
        }
    }

    /**
     * Fixes a point in the air, then at cast time fixes both the mobs to pull (controllable
     * enemies within implosaoPuxaRaio) and the detonation levels of enemies within
     * implosaoDetonaRaio from their stacks and pairwise distances. Example with preparo 0.5 and
     * atraso 1.0: pulls at 0.5 s and 1.0 s, detonation at 1.5 s.
     */
    static String implosao(ServerPlayer dono) {
        HerdeiroConfig.Destruicao d = destruicao();
        ServerLevel level = dono.m_284548_();
        Vec3 centro = pontoNoAr(dono, d.implosaoAlcance);
        if (!HerdeiroServico.cobrar(dono, "d_implosao")) return "sem_ki";
        HerdeiroAlvos.pose(dono, "ki.kienzan_fire", false);
        long agora = System.currentTimeMillis();
        List<LivingEntity> puxados = new ArrayList<>();
        for (LivingEntity a : HerdeiroAlvos.naArea(level, centro, d.implosaoPuxaRaio,
                o -> HerdeiroAlvos.inimigo(dono, o))) {
            if (HerdeiroAlvos.controlavel(a)) puxados.add(a);
        }
        List<LivingEntity> na = HerdeiroAlvos.naArea(level, centro, d.implosaoDetonaRaio,
                o -> HerdeiroAlvos.inimigo(dono, o));
        int n = na.size();
        int[] ruinas = new int[n];
        // Builds a full n-by-n distance matrix, so its cost grows with the square of the target
        // count.
        double[][] dist = new double[n][n];
        for (int i = 0; i < n; i++) {
            ruinas[i] = ruinas(na.get(i), agora);
            for (int j = 0; j < n; j++) dist[i][j] = na.get(i).m_20270_(na.get(j));
        }
        // A level above 0 in det marks a detonating target; cadeiaArestas gives [from, to, value]
        // edges that become the arcs drawn for the client.
        int[] det = HerdeiroRegras.detonarEmCadeia(ruinas, dist, d);
        List<int[]> cadeia = HerdeiroRegrasCombate.cadeiaArestas(ruinas, dist, d);
        List<Integer> ids = new ArrayList<>();
        List<Integer> detIds = new ArrayList<>();
        List<Double> detVal = new ArrayList<>();
        List<LivingEntity> detAlvo = new ArrayList<>();
        List<Integer> detNivel = new ArrayList<>();
        for (LivingEntity a : puxados) ids.add(a.m_19879_());
        for (int i = 0; i < n; i++) {
            if (det[i] <= 0) continue;
            detIds.add(na.get(i).m_19879_());
            detVal.add((double) det[i]);
            detAlvo.add(na.get(i));
            detNivel.add(det[i]);
        }
        List<double[]> arcos = new ArrayList<>();
        for (int[] ar : cadeia) {
            Vec3 a = na.get(ar[0]).m_20182_();
            Vec3 b = na.get(ar[1]).m_20182_();
            arcos.add(new double[]{a.f_82479_, a.f_82480_ + 0.9, a.f_82481_,
                    b.f_82479_, b.f_82480_ + 0.9, b.f_82481_, ar[2]});
        }
        double[] valores = new double[detVal.size()];
        for (int i = 0; i < valores.length; i++) valores[i] = detVal.get(i);
        HerdeiroRede.enviar(level, centro, HerdeiroRede.de("d_implosao", dono)
                .pos("", centro.f_82479_, centro.f_82480_, centro.f_82481_)
                .com("prep", d.implosaoPreparo)
                .com("atraso", d.implosaoAtraso)
                .com("rp", d.implosaoPuxaRaio)
                .com("rd", d.implosaoDetonaRaio)
                .ids("lista", ids).ids("det", detIds).numeros("vals", valores)
                .pts("cad", arcos));
        Runnable puxar = () -> {
            for (LivingEntity a : puxados)
                if (a.m_6084_() && a.m_9236_() == level) HerdeiroAlvos.puxar(a, centro, 1.0);
        };
        HerdeiroCampos.depois(d.implosaoPreparo, puxar);
        HerdeiroCampos.depois(d.implosaoPreparo + d.implosaoAtraso * 0.5, puxar);
        // Uses the levels fixed at cast, so stacks added during the delay do not raise the damage,
        // though consumir still takes them. Non-bosses take base × implosaoDanoPorRuinaXKi ×
        // level, e.g. 20 × 0.5 × 3 = 30.
        HerdeiroCampos.depois(d.implosaoPreparo + d.implosaoAtraso, () -> {
            double xKi = HerdeiroAlvos.danoKi(dono, null);
            for (int i = 0; i < detAlvo.size(); i++) {
                LivingEntity a = detAlvo.get(i);
                int nn = detNivel.get(i);
                if (!a.m_6084_() || a.m_9236_() != level
                        || a.m_20182_().m_82554_(centro) > d.implosaoDetonaRaio + 4.0) continue;
                consumir(a);
                if (HerdeiroAlvos.chefe(a))
                    HerdeiroAlvos.danoHakai(dono, a, HerdeiroRegrasCombate.implosaoChefe(nn, d),
                            "d_implosao");
                else {
                    double base = a instanceof Player ? HerdeiroAlvos.danoKi(dono, a) : xKi;
                    HerdeiroAlvos.dano(dono, a, base * d.implosaoDanoPorRuinaXKi * nn,
                            "d_implosao");
                }
            }
        });
        return null;
    }

    /**
     * Uses an aimed enemy's mid-height; otherwise casts from the eye along the look vector against
     * block colliders, ignoring fluids, and on a hit backs off 0.5 along the look so the point
     * sits in front of the block.
     */
    private static Vec3 pontoNoAr(ServerPlayer dono, double alcance) {
        LivingEntity mirado = HerdeiroAlvos.mirado(dono, alcance, o -> HerdeiroAlvos.inimigo(dono, o));
        if (mirado != null) return mirado.m_20182_().m_82520_(0.0, mirado.m_20206_() * 0.5, 0.0);
        Vec3 ini = dono.m_146892_();
        Vec3 fim = ini.m_82549_(dono.m_20154_().m_82490_(alcance));
        BlockHitResult hit = dono.m_9236_().m_45547_(new ClipContext(ini, fim, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, dono));
        return hit.m_6662_() == HitResult.Type.MISS ? fim
                : hit.m_82450_().m_82546_(dono.m_20154_().m_82490_(0.5));
    }

    /**
     * Charges Ki first, then opens a window whose length comes from the PvP config when the caster
     * is in PvP, replacing any earlier window of the caster. Both the ataque hook and a Varredura
     * started here use it, and the release pose is scheduled for its end.
     */
    static String negacao(ServerPlayer dono) {
        HerdeiroConfig.Destruicao d = destruicao();
        if (!HerdeiroServico.cobrar(dono, "d_negacao")) return "sem_ki";
        HerdeiroAlvos.pose(dono, "ki.bigbang_cast", true);
        boolean pvp = HerdeiroAlvos.emPvp(dono);
        double dur = pvp ? HerdeiroConfig.get().pvp.negacaoJanela : d.negacaoJanela;
        long ate = System.currentTimeMillis() + Math.round(dur * 1000);
        NEGACAO.put(dono.m_20148_(), new Janela(ate, pvp, System.currentTimeMillis()));
        HerdeiroRede.enviar(dono, HerdeiroRede.de("d_negacao", dono)
                .com("yaw", dono.m_146908_())
                .com("pitch", dono.m_146909_())
                .com("cone", d.negacaoCone)
                .com("alc", d.negacaoAlcance)
                .com("dur", dur));
        HerdeiroCampos.vivo(new Varredura(dono, ate));
        HerdeiroCampos.depois(dur, () -> HerdeiroAlvos.pose(dono, "ki.bigbang_fire", false));
        return null;
    }

    /**
     * Each step erases negatable ki projectiles heading toward the player within the window's
     * reach and cone; ends when the time is up, the player is removed or dead, or the window has
     * left NEGACAO.
     */
    private static final class Varredura implements HerdeiroCampos.Vivo {
        final ServerPlayer jogador;
        final long ate;

        Varredura(ServerPlayer jogador, long ate) {
            this.jogador = jogador;
            this.ate = ate;
        }

        @Override
        public boolean passo(MinecraftServer server, long agora) {
            if (agora >= ate || jogador.m_213877_() || !jogador.m_6084_()) return false;
            Janela j = NEGACAO.get(jogador.m_20148_());
            if (j == null) return false;
            double alcance = destruicao().negacaoAlcance;
            for (AbstractKiProjectile proj : jogador.m_284548_().m_45976_(
                    AbstractKiProjectile.class, jogador.m_20191_().m_82400_(alcance + 8.0))) {
                if (proj.m_213877_()) continue;
                Entity origem = proj.m_19749_();
                if (!negavel(jogador, j, proj, origem)) continue;
                Vec3 centro = proj.m_20182_();
                // Looks ahead a set number of velocity steps scaled by tick rate: at 20 tps that
                // is 5 steps, at 10 tps 10 steps, and never fewer than 1.
                Vec3 adiante = centro.m_82549_(proj.m_20184_().m_82490_(
                        Math.max(1.0, 20.0 / HerdeiroCampos.tps() * 5.0)));
                Vec3 olho = jogador.m_146892_();
                // Skips projectiles whose whole path over the look-ahead stays farther than the
                // reach from the eye.
                if (HerdeiroRegrasCombate.distSegmento3d(coords(centro), coords(adiante), coords(olho)) > alcance)
                    continue;
                double cos = Math.cos(Math.toRadians(destruicao().negacaoCone / 2.0));
                Vec3 frente = jogador.m_20154_().m_82541_();
                // vale se o ponto atual ou o ponto adiante do projetil esta no cone (ou colado ao olho)
                Vec3 t1 = centro.m_82546_(olho);
                boolean v1 = t1.m_82556_() < 1.0e-6 || t1.m_82541_().m_82526_(frente) >= cos;
                Vec3 t2 = adiante.m_82546_(olho);
                boolean v2 = t2.m_82556_() < 1.0e-6 || t2.m_82541_().m_82526_(frente) >= cos;
                if (!v1 && !v2) continue;
                apagar(jogador, proj, origem);
            }
            return true;
        }
    }

    /**
     * Two modes: when trindade is on and campoDeOutro returns a field holding valid enemies, every
     * one of them is a target; otherwise only an enemy aimed in the hakai cone. Players count only
     * with pvp.hakaiEmJogador. Immunity is checked before Ki is charged, and after hakaiPreparo
     * players lose hakaiChefeBase of max health, bosses take a fraction from their stacks plus
     * corrosion, and others are turned to dust or take that fraction.
     */
    static String hakai(ServerPlayer dono) {
        HerdeiroConfig.Destruicao d = destruicao();
        HerdeiroConfig.Valores cfg = HerdeiroConfig.get();
        EfeitosAnjo.Campo trindade = cfg.trindade.ligada ? EfeitosAnjo.campoDeOutro(dono) : null;
        ServerLevel level = dono.m_284548_();
        List<LivingEntity> alvos = new ArrayList<>();
        Predicate<Entity> emPvp = o ->
                HerdeiroAlvos.inimigo(dono, o) && (!(o instanceof Player) || cfg.pvp.hakaiEmJogador);
        if (trindade != null) {
            alvos.addAll(HerdeiroAlvos.naArea(level, trindade.centro(), trindade.raio(), o -> emPvp.test(o)));
            // A field with no valid enemies falls back to the single-target mode.
            if (alvos.isEmpty()) trindade = null;
        }
        LivingEntity mirado = HerdeiroAlvos.miradoCone(dono, d.hakaiAlcance, d.hakaiCone, emPvp);
        if (trindade == null) {
            if (mirado == null) return "sem_alvo";
            alvos.add(mirado);
        } else if (mirado == null) {
            // With a field but nothing aimed, the first field target stands in for event and
            // immunity checks.
            mirado = alvos.get(0);
        }
        if (trindade == null && cfg.hakaiRegraH1) {
            String imun = HakaiRegra.imune(mirado);
            if (imun != null) {
                HerdeiroAlvos.avisoImune(dono, imun);
                // An immune single target gets a warning and returns null without charging Ki.
                return null;
            }
        } else if (trindade != null && cfg.hakaiRegraH1) {
            // filtra os alvos do campo que a regra do Hakai torna imunes, antes de cobrar Ki
            String imun = null;
            Iterator<LivingEntity> it = alvos.iterator();
            while (it.hasNext()) {
                String motivo = HakaiRegra.imune(it.next());
                if (motivo != null) {
                    imun = motivo;
                    it.remove();
                }
            }
            if (alvos.isEmpty()) {
                // When every field target is immune, the warning shows the last reason found.
                HerdeiroAlvos.avisoImune(dono, imun);
                return null;
            }
            if (HakaiRegra.imune(mirado) != null) mirado = alvos.get(0);
        }
        if (!HerdeiroServico.cobrar(dono, "d_hakai")) return "sem_ki";
        HerdeiroAlvos.pose(dono, "ki.bigbang_cast", true);
        long agora = System.currentTimeMillis();
        boolean chefe = HerdeiroAlvos.chefe(mirado);
        HerdeiroRede.enviar(dono, HerdeiroRede.alvo(HerdeiroRede.de("d_hakai", dono), mirado, chefe)
                .com("n", ruinas(mirado, agora)).com("prep", d.hakaiPreparo));
        boolean comCampo = trindade != null;
        if (comCampo) {
            List<Integer> em = new ArrayList<>();
            List<Integer> naoEm = new ArrayList<>();
            List<double[]> medidas = new ArrayList<>();
            for (LivingEntity a : alvos) {
                // Bosses are listed apart from the others, and only the others send their
                // positions.
                if (HerdeiroAlvos.chefe(a)) naoEm.add(a.m_19879_());
                else {
                    em.add(a.m_19879_());
                    medidas.add(new double[]{a.m_20185_(), a.m_20186_(), a.m_20189_()});
                }
            }
            Vec3 c = trindade.centro();
            HerdeiroRede.enviar(level, c, HerdeiroRede.de("t_tutela", dono)
                    .pos("", c.f_82479_, c.f_82480_, c.f_82481_).com("r", trindade.raio())
                    .ids("lista", em).ids("lista2", naoEm).pts("pts", medidas));
        }
        HerdeiroCampos.depois(d.hakaiPreparo, () -> {
            HerdeiroAlvos.pose(dono, "ki.bigbang_fire", false);
            for (LivingEntity alvo : alvos) {
                if (!alvo.m_6084_() || alvo.m_9236_() != level) continue;
                // The single-target mode drops targets that moved beyond hakaiAlcance + 6 during
                // the delay; field targets have no range check.
                if (!comCampo && alvo.m_20270_(dono) > d.hakaiAlcance + 6.0) continue;
                boolean chefeDoAlvo = HerdeiroAlvos.chefe(alvo);
                if (alvo instanceof Player) {
                    HerdeiroAlvos.danoVidaMax(dono, alvo, d.hakaiChefeBase, "d_hakai");
                } else if (chefeDoAlvo) {
                    if (cfg.hakaiRegraH1 && HakaiRegra.imune(alvo) != null) continue;
                    int n = ruinas(alvo, System.currentTimeMillis());
                    // The fraction comes from tutelaChefe in field mode, hakaiChefeFracao
                    // otherwise.
                    double fracao = comCampo
                            ? HerdeiroRegrasCombate.tutelaChefe(n, d, cfg.trindade)
                            : HerdeiroRegras.hakaiChefeFracao(n, d);
                    HerdeiroAlvos.danoHakai(dono, alvo, fracao, "d_hakai");
                    long agora2 = System.currentTimeMillis();
                    Long fimAtual = CORROSAO.get(alvo.m_20148_());
                    // Running corrosion keeps its start, so dur sent is elapsed time plus a full
                    // duration: started 3 s ago with corrosaoDuracao 5 gives 8.0 and elapsed 3000
                    // ms.
                    if (fimAtual == null || fimAtual <= agora2)
                        CORROSAO_INICIO.put(alvo.m_20148_(), agora2);
                    CORROSAO.put(alvo.m_20148_(), agora2 + Math.round(d.corrosaoDuracao * 1000));
                    long ini = CORROSAO_INICIO.getOrDefault(alvo.m_20148_(), agora2);
                    HerdeiroRede.enviar(alvo, HerdeiroRede.alvo(HerdeiroEvento.de("d_corrosao"),
                            alvo, true).com("dur", (agora2 - ini) / 1000.0 + d.corrosaoDuracao).ha(agora2 - ini));
                } else {
                    // Non-bosses go to dust when condemnation succeeds; otherwise, if still alive
                    // and not condemned by something else, they take the stack-based fraction.
                    if (condenarAoPo(dono, alvo, "d_hakai")) continue;
                    if (!alvo.m_6084_() || HerdeiroPo.condenado(alvo)) continue;
                    int n = ruinas(alvo, System.currentTimeMillis());
                    HerdeiroAlvos.danoHakai(dono, alvo, HerdeiroRegras.hakaiChefeFracao(n, d),
                            "d_hakai");
                }
            }
        });
        return null;
    }

    /**
     * Counts stack entries, including those at 0 still waiting for porSegundo.
     */
    public static int ruinasVivas() {
        return RUINAS.size();
    }

    /**
     * Live iterator over corroded target UUIDs, which may include expired entries until porSegundo
     * prunes them; removing through it removes the corrosion entry.
     */
    static Iterator<UUID> corroidos() {
        return CORROSAO.keySet().iterator();
    }
}
