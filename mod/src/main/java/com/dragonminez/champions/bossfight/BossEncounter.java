/*
 * Runs one boss fight on the server, stepped once per tick by tick. It follows the current boss
 * body and phase through a state machine (ENTRADA, LUTA, APICE, FINAL, FIM). It plays scripted
 * scenes while holding the body, group members and cast players in place, and keeps a boss bar and
 * network messages flowing to the cast. Quest fights are built from a quest key and owner and may
 * carry motor15 and rof. Public fights are built from EncontroRegras and hand protection, death
 * and ticking to EncontroAberto. Death interception turns a lethal blow into the finale, and the
 * finale scene's end calls concluir, which pays the kill once and closes through terminar.
 */
package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.bossfight.net.BossFightS2C;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.trilhasaga.TrilhaSagaLutas;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.QuestEvents;
import com.dragonminez.server.events.QuestKillLedger;
import com.dragonminez.server.events.QuestPartyGuard;
import com.dragonminez.server.events.TamagamiSequence;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

// o encontro de uma luta de chefe: estado da luta, cenas, palco, barra e credito da finalizacao

final class BossEncounter {
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Encounter ids shared by every encounter; each instance takes one at construction and sends
     * it as "enc" in every payload and log line.
     */
    private static final AtomicInteger IDS = new AtomicInteger(1);
    /**
     * Scene sequence numbers, unique across all encounters, so a skip vote or a body-swap message
     * can be matched to the exact scene run it belongs to.
     */
    private static final AtomicInteger SEQS = new AtomicInteger(1);
    /**
     * Key of a string list in the player's persisted data that holds the ids of definitions whose
     * entry scene the player has already been sent.
     */
    static final String VISTAS = "champions_bossfight_vistas";
    /**
     * Persistent-data keys that keep an entity's own NoAI and invisibility flags while a scene
     * holds it, so restaurarNoAi can put them back later, even on a body left frozen by an earlier
     * encounter.
     */
    static final String NOAI_ANTES = "champions_bossfight_noai_antes";
    static final String INVISIVEL_ANTES = "champions_bossfight_invisivel_antes";

    final int id = IDS.getAndIncrement();
    final BossFightDef def;
    /**
     * Lookup key: the given key in public mode, or questKey and owner joined by "|" for quest
     * fights.
     */
    final String chave;
    // a missao a que o encontro pertence e o dono dela ("publico" no modo aberto)
    final String questKey;
    final UUID dono;
    /**
     * Fixed at construction; every clock read here passes it to BossFightClock.agora, so all times
     * in one encounter share one time base.
     */
    final boolean tempoReal = BossFightClock.tempoReal();
    final BossMoves golpes = new BossMoves(this);

    /**
     * Reassigned by rebind, because a new body may live in a different level.
     */
    ServerLevel nivel;
    DBSagasEntity boss;
    /**
     * Index into def.fases. It is set from the body type at construction and by rebind, advanced
     * at an apex handoff, and jumped to the last phase when the meter fills.
     */
    int fase;

    enum Estado { ENTRADA, LUTA, APICE, FINAL, FIM }

    /**
     * FIM is terminal: it turns off protection, death interception, devCena and repeated closing.
     */
    Estado estado = Estado.ENTRADA;
    BossFightDef.Cena cena;
    /**
     * cenaInicio and handoffEm are clock values; handoffFeito marks that the scene's mid-point
     * handoff already ran, corte that the cast voted the scene away, and trocouNaCena that the
     * body or phase changed during the current scene.
     */
    private long cenaInicio;
    private long handoffEm;
    private int cenaSeq;
    private boolean handoffFeito;
    private boolean corte;
    private boolean trocouNaCena;
    /**
     * Players who voted to skip the current scene; cleared each time a scene starts.
     */
    private final Set<UUID> pulos = new HashSet<>();

    // palco da cena: posicoes seguradas enquanto a cena roda
    private Vec3 palcoChefe;
    private float palcoYaw;
    /**
     * Spots players are held at; segurar adds any cast player missing here at their current
     * position.
     */
    private final Map<UUID, Vec3> palcoJogadores = new HashMap<>();
    /**
     * Original NoAI flag per frozen entity; the first saved value wins, and descongelar restores
     * and empties it.
     */
    private final Map<UUID, Boolean> noAiSalvo = new HashMap<>();
    // os chefes do grupo, na ordem em que assumem o palco
    final LinkedHashSet<UUID> membros = new LinkedHashSet<>();
    private final Map<UUID, Vec3> palcoMembros = new HashMap<>();
    /**
     * Player credited with the finisher, set when the finale is triggered; read by concluir,
     * creditarPendente, afastarMatador and the scene payload.
     */
    private UUID matador;

    /**
     * finalPendente: the finale was triggered but its scene waits for the boss's active ultimate
     * to end. finalDesligado: a finale found no participant, so interceptarMorte and assumirTreino
     * stop starting finales. creditado guards the one-time kill payment and fechado the one-time
     * close.
     */
    private boolean finalPendente;
    private boolean finalDesligado;
    private boolean creditado;
    private boolean fechado;
    /**
     * Long.MIN_VALUE means no finale start time was recorded, which keeps the ultimate timeout in
     * tick from firing.
     */
    private long finalDesde = Long.MIN_VALUE;
    // quanto a finalizacao espera uma ultimate ativa no chefe antes de seguir sem ela
    static final long ESPERA_ULTIMATE_MAX = Long.getLong("dragonminez.champions.bossfight.finalUltimateWait", 600L);

    // jogadores que participam do encontro agora
    final LinkedHashSet<UUID> elenco = new LinkedHashSet<>();
    /**
     * Keys of one-shot events already fired ("inicio:phase", "apice:phase",
     * "m:phase:lifeFraction"), so each opening line, apex and moment triggers once per phase.
     */
    private final Set<String> feitos = new HashSet<>();
    /**
     * Move name a moment asked for; empty means none, and it is cleared once golpes.tick reports
     * that it used it.
     */
    private String golpeForcado = "";
    /**
     * Created on demand by atualizarBarra and removed in terminar.
     */
    private ServerBossEvent barra;
    /**
     * Clock value when the body was first seen gone; -1 while a body is present.
     */
    private long sumiuDesde = -1L;
    private long ultimaFala = -2305843009213693952L;
    /**
     * Tick counter used to spread work: the cast is refreshed at remainder 1 of 10, meter healing
     * runs at remainder 0 of 10, and the meter bar name is refreshed at remainder 1 of 20.
     */
    private int passos;
    /**
     * Clock value read at the start of each tick; every timer in the class compares against it.
     */
    private long agora;
    // lutas ja vencidas nesta missao; -1 = ainda nao lida
    private int luta = -1;
    // null nas lutas de quest
    final EncontroRegras regras;
    // null fora do modo publico
    final EncontroAberto aberto;
    // null no modo publico
    final BossMotor15 motor15; final BossRof15 rof;
    static final String BARRA_MEDIDOR = "gui.dragonminez.saga_motor.barra";

    /**
     * Public-mode constructor: the quest key is always "publico", it starts straight in LUTA, and
     * open-mode work goes to EncontroAberto; motor15 and rof stay null.
     */
    BossEncounter(BossFightDef def, DBSagasEntity boss, String chave, EncontroRegras regras) {
        this.def = def; this.questKey = "publico"; this.dono = new UUID(0, 0);
        this.chave = chave;
        this.boss = boss; this.nivel = (ServerLevel) boss.m_9236_();
        this.regras = regras;
        restaurarNoAi(boss);
        // faseDa maps the body's entity type to a phase with 0 as fallback; a negative answer is
        // clamped to phase 0.
        this.fase = Math.max(0, def.faseDa(tipo(boss), 0));
        this.estado = Estado.LUTA;
        this.aberto = new EncontroAberto(this, regras);
        this.motor15 = null; this.rof = null;
        LOG.info("[DMZ bossfight] encontro {} '{}' publico {}", id, def.id, chave);
    }

    /**
     * Quest-mode constructor. Group members are searched for only when the definition names group
     * objectives.
     */
    BossEncounter(BossFightDef def, DBSagasEntity boss, String questKey, UUID dono) {
        this.regras = null; this.aberto = null;
        this.def = def; this.questKey = questKey; this.dono = dono;
        this.chave = questKey + "|" + dono;
        this.boss = boss; this.nivel = (ServerLevel) boss.m_9236_();
        // um chefe que ficou congelado de uma cena anterior volta ao estado salvo
        restaurarNoAi(boss);
        this.fase = Math.max(0, def.faseDa(tipo(boss), 0));
        if (!def.grupoObjetivos.isEmpty()) acharMembros();
        // The entry scene is skipped when there is none, scenes are off in config, or the body
        // already maps to a later phase, e.g. a body whose type gives fase 1.
        if (def.entrada.isEmpty() || !BossFightConfig.cenas() || this.fase > 0) this.estado = Estado.LUTA;
        // Both helpers get the start time in milliseconds (clock value times 50, as in agoraMs);
        // the rest of the class checks each for null before use.
        this.motor15 = BossMotor15.criar(this, BossFightClock.agora(nivel.m_7654_(), tempoReal) * 50L);
        this.rof = BossRof15.criar(this, BossFightClock.agora(nivel.m_7654_(), tempoReal) * 50L);
        LOG.info("[DMZ bossfight] encontro {} '{}' em {} (fase {}, dono {})",
                id, def.id, questKey, fase, dono);
    }

    /**
     * Registry id of the entity's type as text, or an empty string when the registry has no key
     * for it; used to look up phases by body type.
     */
    static String tipo(Entity e) {
        ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        return k == null ? "" : k.toString();
    }

    /**
     * Identity check against the current body only, so a body replaced by rebind no longer counts.
     */
    boolean doCorpo(Entity e) { return e != null && boss != null && e == boss; }
    /**
     * True during a scene, or while motor15 reports trocaSegura.
     */
    boolean emCena() { return cena != null || motor15 != null && motor15.trocaSegura(); }

    /**
     * Decides whether an entity is shielded. Nothing is after FIM; public mode defers entirely to
     * EncontroAberto; motor15 may protect first. Otherwise group members and cast players are
     * protected only while a scene runs.
     */
    boolean protege(Entity quem) {
        if (estado == Estado.FIM) return false;
        if (aberto != null) return aberto.protege(quem);
        if (motor15 != null && motor15.protege(this, quem)) return true;
        // o corpo so e protegido durante a cena ou a finalizacao
        if (doCorpo(quem)) return cena != null || estado == Estado.FINAL;
        if (cena != null && quem instanceof DBSagasEntity d && membros.contains(d.m_20148_())) return true;
        return cena != null && quem instanceof ServerPlayer p && elenco.contains(p.m_20148_());
    }

    /**
     * Main step, once per server tick. Public encounters run tickPublico inside the rules' context
     * and stop there. For quest fights a missing or dead body either hands the stage to the next
     * living group member or, after a grace period, ends the fight. With a body present it
     * refreshes cast and bar, steps rof, starts a pending finale once no ultimate runs, and
     * dispatches on estado.
     */
    void tick(MinecraftServer servidor) {
        agora = BossFightClock.agora(servidor, tempoReal);
        passos++;
        if (regras != null) { regras.noContexto(this::tickPublico); return; }
        if (boss == null || boss.m_213877_() || !boss.m_6084_()) {
            // o corpo morreu: o proximo membro do grupo assume o palco, senao encerra depois de uma espera
            DBSagasEntity proximo = estado == Estado.FINAL || estado == Estado.APICE || boss == null || !boss.m_21224_() || def.grupoFinalChefe ? null : proximoMembro();
            // The successor leaves the member set and its stage spot before rebind, so it is not
            // held or credited as a member while it is the main body.
            if (proximo != null) { membros.remove(proximo.m_20148_()); palcoMembros.remove(proximo.m_20148_()); rebind(proximo); sumiuDesde = -1L; return; }
            if (sumiuDesde < 0) sumiuDesde = agora;
            // Grace before closing is 80 clock units in apex and 40 otherwise; a running scene
            // keeps ticking meanwhile so its handoff and end can still happen.
            long faltam = estado == Estado.APICE ? 80 : 40;
            if (cena != null) tickCena();
            if (agora - sumiuDesde > faltam) terminar("chefe_sumiu");
            return;
        }
        sumiuDesde = -1L;
        // Passos is incremented first, so the very first tick (passos 1) builds the cast, then
        // ticks 11, 21 and so on refresh it.
        if (passos % 10 == 1) atualizarElenco();
        atualizarBarra();
        if (rof != null) rof.passo(agora * 50L);
        boolean active = ChampionsCinematicService.isActive(boss);
        // a espera pela ultimate tem limite
        if (finalPendente && active && finalDesde != Long.MIN_VALUE && agora - finalDesde > ESPERA_ULTIMATE_MAX && QuestKillLedger.gapFixes()) {
            LOG.warn("[DMZ bossfight] {} finalizacao esperou a ultimate {} unidades; segue sem ela", id, agora - finalDesde);
            active = false;
        }
        // A triggered finale starts only once no ultimate is active on the boss.
        if (finalPendente && !active) { finalPendente = false; comecarFinal(); }
        // Reached only while still waiting for the ultimate: the boss is pinned at 1 health and
        // the state switch is skipped.
        if (estado == Estado.FINAL && finalPendente) { travarVida(); return; }
        switch (estado) {
            case ENTRADA:
                if (cena == null) {
                    // a entrada so comeca quando ha alguem no elenco
                    if (elenco.isEmpty()) break;
                    // Without a usable entry scene the fight starts at once.
                    if (!comecarCena(entradaDaVez())) irParaLuta();
                } else tickCena();
                break;
            case LUTA: tickLuta(); break;
            case APICE:
                if (cena != null) tickCena();
                break;
            case FINAL:
                // Pinning the boss to 1 health every tick keeps it alive until the finale scene
                // ends and concluir kills it.
                travarVida();
                if (cena != null) tickCena();
                break;
            default: break;
        }
    }

    // ===== modo publico =====

    private void tickPublico() {
        // Rules that are no longer alive close the encounter themselves; a missing body is
        // reported to the rules.
        if (!regras.vivo()) { regras.encerrarOrfao(); return; }
        if (boss == null || boss.m_213877_() || !boss.m_6084_()) {
            regras.corpoSumiu();
            return;
        }
        // EncontroAberto is told about cast changes right after each refresh.
        if (passos % 10 == 1) { atualizarElenco(); aberto.elencoMudou(); }
        aberto.tick(agora);
        // aberto.tick may end the fight or lose the body, so the state is checked again before
        // acting.
        if (estado == Estado.FIM || boss == null || !boss.m_6084_()) return;
        // Lines, apex and moments fire only while the rules say the fight is on and EncontroAberto
        // is not busy; once the fight stops, a running move is cancelled with reason "parou".
        if (regras.lutando() && !aberto.ocupado()) {
            BossFightDef.Fase f = def.fase(fase);
            if (!f.falaInicio().isEmpty() && feitos.add("inicio:" + fase)) falar(f.falaInicio());
            double fr = fracaoVida();
            // The apex turn needs the life fraction at or below its threshold and no ultimate on
            // the boss; it fires once per phase and ends this tick.
            if (f.apice() != null && fr <= f.apice().vida() && !ChampionsCinematicService.isActive(boss)
                    && feitos.add("apice:" + fase)) { aberto.comecarVirada(f.apice().cena()); return; }
            // Unlike momentos, this also fires moments that force a move. Example: moments at 0.5
            // and 0.25 with life at 0.2 both fire on one tick in list order, the later forced move
            // wins, and the second line may be dropped by falar's 30-unit gap.
            for (BossFightDef.Momento m : f.momentos()) if (fr <= m.vida() && feitos.add("m:" + fase + ":" + m.vida())) {
                if (!m.fala().isEmpty()) falar(m.fala());
                if (!m.golpe().isEmpty()) golpeForcado = m.golpe();
            }
            // golpes.tick returns true once it used the forced move, which clears it.
            if (golpes.tick(agora, boss, f, golpeForcado)) golpeForcado = "";
        } else if (golpes.ativo() && !regras.lutando()) golpes.cancelar(boss, "parou");
    }

    /** Sem regras usa a guarda de grupo da quest, com regras usa as regras do encontro publico. */
    private boolean participa(ServerPlayer player) {
        return regras != null ? regras.participa(player) : QuestPartyGuard.isParticipant(player, boss);
    }

    /**
     * null is stored as empty, which means no forced move.
     */
    void forcarGolpe(String golpe) { golpeForcado = golpe == null ? "" : golpe; }

    /**
     * The full entry plays when there is no short version or any living cast member has not seen
     * this definition; the short one only when everyone living has seen it and the cast is not
     * empty.
     */
    private String entradaDaVez() {
        if (def.entradaCurta.isEmpty()) return def.entrada;
        for (ServerPlayer p : elencoVivo()) if (!viu(p)) return def.entrada;
        return elenco.isEmpty() ? def.entrada : def.entradaCurta;
    }

    /**
     * Scans the persisted VISTAS list (tag type 8, string) for this definition's id.
     */
    private boolean viu(ServerPlayer p) {
        ListTag l = p.getPersistentData().m_128469_("PlayerPersisted").m_128437_(VISTAS, 8);
        for (int i = 0; i < l.size(); i++) if (def.id.equals(l.m_128778_(i))) return true;
        return false;
    }

    private void marcarVisto(ServerPlayer p) {
        // An id already present is not added again, so the list holds each definition at most
        // once.
        if (viu(p)) return;
        // grava de volta as tags, pois m_128469_ devolve uma tag nova quando ela ainda nao existe
        CompoundTag root = p.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        ListTag vistas = persisted.m_128437_(VISTAS, 8);
        vistas.add(StringTag.m_129297_(def.id));
        persisted.m_128365_(VISTAS, vistas);
        root.m_128365_("PlayerPersisted", persisted);
    }

    /**
     * Quest-mode fight step. While the boss has an active ultimate only motor15 may run. If
     * motor15 occupies the fight it takes over, with moments limited to those without forced moves
     * when it allows lines during the clash. Otherwise an apex may start, then moments and moves
     * run, then motor15 ticks.
     */
    private void tickLuta() {
        if (ChampionsCinematicService.isActive(boss)) {
            if (motor15 != null && motor15.ocupaLuta()) tickMotor15();
            return;
        }
        BossFightDef.Fase f = def.fase(fase);
        double fracao = fracaoVida();
        if (motor15 != null && motor15.ocupaLuta()) { if (motor15.falasNoChoque()) momentos(f, fracao, false); tickMotor15(); return; }
        // The apex fires either when the body starts transforming or when life drops to the
        // threshold. It is marked done before the scene starts, so a missing scene is not retried
        // every tick and the state simply returns to LUTA.
        if (f.apice() != null && !feitos.contains("apice:" + fase) && BossFightConfig.cenas()
                && (f.apice().pelaTransformacao() ? boss.isTransforming() : fracao <= f.apice().vida())) {
            feitos.add("apice:" + fase);
            estado = Estado.APICE;
            trocouNaCena = false;
            if (comecarCena(f.apice().cena())) return;
            estado = Estado.LUTA;
        }
        momentos(f, fracao, true);
        if (golpes.tick(agora, boss, f, golpeForcado)) golpeForcado = "";

        if (motor15 != null) tickMotor15();
    }

    /** Dispara os momentos vencidos da fase; com todos = false so os que nao forcam golpe. */
    private void momentos(BossFightDef.Fase f, double fracao, boolean todos) {
        for (BossFightDef.Momento m : f.momentos()) {
            String key = "m:" + fase + ":" + m.vida();
            if (fracao > m.vida() || feitos.contains(key) || !todos && !m.golpe().isEmpty()) continue;
            feitos.add(key);
            if (!m.fala().isEmpty()) falar(m.fala());
            if (!m.golpe().isEmpty()) {
                golpeForcado = m.golpe();
            }
        }
    }

    /**
     * motor15 runs on milliseconds. With a meter, the body is healed every tenth tick and a
     * finished meter sends the boss into the finale.
     */
    private void tickMotor15() {
        motor15.tick(agora * 50L);
        if (motor15.temMedidor()) {
            if ((passos % 10) == 0) curarCorpo();
            if (motor15.medidorAcabou()) assumirMedidor();
        }
    }

    // com medidor, a vida do corpo fica sempre cheia
    private void curarCorpo() {
        if (boss == null || !boss.m_6084_()) return;
        try {
            // Exact-health bodies are raised to their exact maximum, others to their float
            // maximum; runtime errors are swallowed so a failed heal never breaks the tick.
            if (ChampionsExactHealthService.isManaged(boss)) {
                BigDecimal maximo = ChampionsExactHealthService.maximum(boss);
                if (maximo.signum() > 0 && ChampionsExactHealthService.current(boss).compareTo(maximo) < 0)
                    ChampionsExactHealthService.setCurrent(boss, maximo);
            } else if (boss.m_21223_() < boss.m_21233_()) boss.m_21153_(boss.m_21233_());
        } catch (RuntimeException ignored) { }
    }

    // medidor cheio: o chefe vai para a finalizacao com credito para o participante mais perto
    private void assumirMedidor() {
        if (estado != Estado.LUTA || boss == null || !boss.m_6084_()) return;
        ServerPlayer ancora = maisPerto();
        // Needs a nearest living cast player who participates; otherwise nothing changes and a
        // later tick tries again.
        if (ancora == null || !participa(ancora)) return;
        // Jumps to the last phase first, so the finale scene of the last phase is used.
        if (fase < def.fases.size() - 1) { fase = def.fases.size() - 1; enviarEstado(); }
        matador = ancora.m_20148_();
        estado = Estado.FINAL;
        finalPendente = true;
        finalDesde = agora;
        LOG.info("[DMZ bossfight] {} medidor cheio: o chefe encerra (credito para {})", id, ancora.m_36316_().getName());
    }

    // ===== cenas =====

    private boolean comecarCena(String nome) {
        // Resolves the per-fight variant of the name; returns false, changing nothing, when that
        // scene is missing or scenes are off.
        BossFightDef.Cena c = def.cena(cenaDaLuta(nome));
        if (c == null || !BossFightConfig.cenas()) return false;
        // Order matters: cancel the move, record scene, start time and a fresh seq, freeze bodies
        // and players (which fills the stage spots), move the finisher using those spots, clear
        // projectiles, then send the scene to each living cast member and mark it seen.
        golpes.cancelar(boss, "cena");
        this.cena = c;
        this.cenaInicio = agora;
        this.cenaSeq = SEQS.getAndIncrement();
        this.handoffFeito = false;
        this.corte = false;
        pulos.clear();
        congelar();
        // afastarMatador only moves a player who already has a stage spot from congelar.
        afastarMatador(c);
        limparProjeteis();
        for (ServerPlayer p : elencoVivo()) {
            enviarCena(p, 0);
            marcarVisto(p);
        }
        LOG.debug("[DMZ bossfight] {} cena {} ({} t, handoff {})", id, c.id(), c.dur(), c.handoff());
        return true;
    }

    /**
     * Scene step: recheck skip votes, hold everyone on stage, run the handoff once its time is
     * reached, and finish at the scene duration.
     */
    private void tickCena() {
        BossFightDef.Cena c = cena;
        if (c == null) return;
        votosValem();
        long decorrido = agora - cenaInicio;
        segurar();
        // uma cena cortada pelos votos ainda passa pelo handoff
        if (corte && !handoffFeito) decorrido = Math.max(decorrido, c.handoff());
        // Example: handoff 40, dur 120, scene started at 100; at agora 140 the handoff runs and at
        // 220 the scene ends.
        if (!handoffFeito && decorrido >= c.handoff()) { handoffFeito = true; handoffEm = agora; aoHandoff(); }
        boolean fim = decorrido >= c.dur();
        // After a skip the scene ends 6 units after the handoff, except a transformation apex with
        // no body change yet, which waits until 60 units after it.
        if (corte && handoffFeito) {
            fim = (!(estado == Estado.APICE && pelaTransformacao() && !trocouNaCena && agora - handoffEm < 60) && agora - handoffEm >= 6);
        }
        // um apice por transformacao espera a troca de corpo por ate 60 unidades
        if (fim && estado == Estado.APICE && pelaTransformacao() && !trocouNaCena && agora - handoffEm < 60
                && boss != null && boss.isTransforming()) fim = false;
        if (fim) terminarCena();
    }

    private boolean pelaTransformacao() {
        BossFightDef.Fase f = def.fase(fase);
        return f.apice() != null && f.apice().pelaTransformacao();
    }

    /**
     * A health apex advances the phase at the handoff when a next phase exists; a transformation
     * apex leaves the phase to rebind and the new body's type.
     */
    private void aoHandoff() {
        if (estado == Estado.APICE && !pelaTransformacao() && fase + 1 < def.fases.size()) {
            fase++;
            trocouNaCena = true;
            enviarEstado();
        }
    }

    /**
     * Transformation length while an apex scene runs: held with Integer.MAX_VALUE until the
     * handoff, then 0 so it completes at once; otherwise the given duration stands.
     */
    int duracaoDaTransformacao(int duracao) {
        if (estado == Estado.APICE && cena != null) return handoffFeito ? 0 : Integer.MAX_VALUE;
        return duracao;
    }

    /**
     * The scene is cleared before unfreezing so protection and emCena drop at once. A finale scene
     * goes to concluir; if that finds nobody to credit, the fight continues and the scene-end
     * message (kind 3) still goes out. Entry and apex scenes lead back to the fight.
     */
    private void terminarCena() {
        if (cena == null) return;
        Estado depois = estado;
        String cenaId = cena.id();
        int seq = cenaSeq;
        cena = null;
        descongelar();
        if (motor15 != null) motor15.cenaAcabou(cenaId);
        // a finalizacao acabou: credita e fecha o encontro
        if (depois == Estado.FINAL && concluir()) return;
        JsonObject det = base();
        det.addProperty("seq", seq);
        det.addProperty("cena", cenaId);
        for (ServerPlayer p : elencoVivo()) NetworkHandler.sendToPlayer(new BossFightS2C((byte) 3, det), p);
        if (depois == Estado.ENTRADA || depois == Estado.APICE) irParaLuta();
    }

    /**
     * Gives the boss a 60-unit pause before its next move, fires the phase's opening line once,
     * and aims the boss at the nearest cast player when it has no target.
     */
    private void irParaLuta() {
        estado = Estado.LUTA;
        golpes.respiro(agora, 60);
        BossFightDef.Fase f = def.fase(fase);
        if (!f.falaInicio().isEmpty() && feitos.add("inicio:" + fase)) falar(f.falaInicio());
        if (boss != null && boss.m_5448_() == null) {
            ServerPlayer alvo = maisPerto();
            if (alvo != null) boss.m_6710_(alvo);
        }
        enviarEstado();
    }

    // ===== troca de corpo =====

    /** Devolve a invisibilidade e o NoAI salvos antes de uma cena. */
    static void restaurarNoAi(DBSagasEntity boss) {
        CompoundTag d = boss.getPersistentData();
        // Each saved flag is applied and its key removed, so a second call does nothing.
        if (d.m_128441_(INVISIVEL_ANTES)) {
            boss.m_6842_(d.m_128471_(INVISIVEL_ANTES));
            d.m_128473_(INVISIVEL_ANTES);
        }
        if (!d.m_128441_(NOAI_ANTES)) return;
        boss.m_21557_(d.m_128471_(NOAI_ANTES));
        d.m_128473_(NOAI_ANTES);
    }

    /** O encontro passa a seguir um novo corpo do chefe. */
    void rebind(DBSagasEntity novo) {
        if (novo == null || novo == boss) return;
        DBSagasEntity antigo = boss;
        // o golpe em curso era do corpo velho
        golpes.cancelar(antigo, "troca");
        boss = novo;
        nivel = (ServerLevel) novo.m_9236_();
        // faseDa falls back to the current phase; a negative answer also keeps it.
        int marcada = def.faseDa(tipo(novo), fase);
        if (marcada >= 0) fase = marcada;
        // Records a body change during the scene, which lets a transformation apex end.
        if (cena != null && antigo != null) trocouNaCena = true;
        // durante a cena o corpo novo fica preso no palco
        if (cena != null) {
            congelarCorpo(novo);
            if (palcoChefe != null) novo.m_146884_(palcoChefe);
            JsonObject det = base();
            det.addProperty("seq", cenaSeq);
            // Kind 4 tells clients, with the current seq, which entity is now the body.
            det.addProperty("boss", novo.m_19879_());
            for (ServerPlayer p : elencoVivo()) NetworkHandler.sendToPlayer(new BossFightS2C((byte) 4, det), p);
        }
        // The bar name carries the body's entity id, so it is rebuilt for the new body.
        if (barra != null) barra.m_6456_(nomeBarra());
        enviarEstado();
        LOG.debug("[DMZ bossfight] {} rebind -> {} (fase {})", id, tipo(novo), fase);
    }

    /**
     * With no usable finale scene the fight is concluded at once.
     */
    private void comecarFinal() {
        travarVida();
        if (!comecarCena(def.fase(fase).finalizacao())) concluir();
    }

    /**
     * Exact-health bodies are set to exactly 1, float bodies only lowered to 1; errors are
     * ignored.
     */
    private void travarVida() {
        if (boss != null && boss.m_6084_()) {
            try {
                if (ChampionsExactHealthService.isManaged(boss)) { if (ChampionsExactHealthService.current(boss).compareTo(BigDecimal.ONE) != 0) ChampionsExactHealthService.setCurrent(boss, BigDecimal.ONE);
                } else if (boss.m_21223_() > 1.0f) boss.m_21153_(1.0f);
            } catch (RuntimeException ignored) {}
        }
    }

    /** Com grupoFinalPrimeiro, um membro do grupo fica com 1 de vida em vez de morrer. */
    boolean interceptarMorteMembro(DBSagasEntity dono, DamageSource fonte) {
        if (!def.grupoFinalPrimeiro || dono == null || estado == Estado.FIM) return false;
        if (!membros.contains(dono.m_20148_())) return false;
        // Outside the finale, the member is saved only when the boss's own death would be
        // intercepted right now, asked without switching state.
        if (estado != Estado.FINAL && !interceptarMorte(fonte, false)) return false;
        travarVidaDe(dono);
        return true;
    }

    private static void travarVidaDe(LivingEntity mob) {
        if (mob == null || !mob.m_6084_()) return;
        try {
            if (ChampionsExactHealthService.isManaged(mob)) { if (ChampionsExactHealthService.current(mob).compareTo(BigDecimal.ONE) != 0) ChampionsExactHealthService.setCurrent(mob, BigDecimal.ONE);
            } else if (mob.m_21223_() > 1.0f) mob.m_21153_(1.0f);
        } catch (RuntimeException ignored) {}
    }

    /** true quando a morte do chefe deve ser cancelada. */
    boolean interceptarMorte(DamageSource fonte) { return interceptarMorte(fonte, true); }

    // com aplicar = false so responde, sem mudar o encontro para a finalizacao
    private boolean interceptarMorte(DamageSource fonte, boolean aplicar) {
        // Check order: a running finale always blocks death; a meter heals and blocks. Then
        // finales must be enabled, the fight in its last phase (e.g. fase 1 of 3 lets the boss
        // die), group members dead unless grupoFinalChefe, a finale scene defined, and the blow
        // from a participating player.
        if (estado == Estado.FIM) return false;
        if (aberto != null) return aberto.seguraMorte();
        if (estado == Estado.FINAL) return true;
        if (motor15 != null && motor15.temMedidor()) { curarCorpo(); return true; }
        if (finalDesligado || !BossFightConfig.finalizacao() || !BossFightConfig.cenas()) return false;
        if (fase < def.fases.size() - 1) return false;
        if (!def.grupoFinalChefe && !membrosVivos().isEmpty()) return false;
        BossFightDef.Fase f = def.fase(fase);
        if (f.finalizacao().isEmpty() || def.cena(f.finalizacao()) == null) return false;
        // so um participante inicia a finalizacao
        if (fonte == null || !(fonte.m_7639_() instanceof ServerPlayer p) || !participa(p)) return false;
        if (!aplicar) return true;
        matador = p.m_20148_();
        estado = Estado.FINAL;
        finalPendente = true;
        finalDesde = agora;
        return true;
    }

    /**
     * Picks who gets credit, then ends the fight. With nobody: if the kill was already paid,
     * bodies are removed and it closes as a win; otherwise finales are turned off, the fight
     * returns to LUTA and false is returned.
     */
    private boolean concluir() {
        // matador primeiro; senao o primeiro participante vivo do elenco
        ServerPlayer atrib = matador == null ? null : nivel.m_7654_().m_6846_().m_11259_(matador);
        if (atrib == null || !participa(atrib)) { atrib = null;
            for (ServerPlayer p : elencoVivo()) if (participa(p)) { atrib = p; break; }
        }
        if (atrib == null)  {
            if (creditado) {
                DBSagasEntity b = boss;
                estado = Estado.FIM;
                if (def.grupoFinalChefe) for (DBSagasEntity m : membrosVivos()) m.m_146870_();
                if (b != null && !b.m_213877_()) b.m_146870_();
                LOG.info("[DMZ bossfight] {} concluido (credito ja pago na saida)", id);
                terminar("vitoria");
                return true;
            }
            LOG.info("[DMZ bossfight] {} finalizacao sem participante; volta a luta", id);
            finalDesligado = true;
            estado = Estado.LUTA;
            enviarEstado();
            return false;
        }
        DBSagasEntity b = boss;
        // FIM is set before crediting and killing, so protection and death interception let the
        // body die.
        estado = Estado.FIM;
        creditar(atrib, b);
        if (def.grupoFinalChefe) for (DBSagasEntity m : membrosVivos()) m.m_146870_();
        // Phases marked some are removed without dying; others are killed, with removal as
        // fallback if the body survives.
        if (def.fase(fase).some()) { b.m_146870_(); } else {
            // mata normalmente; se continuar vivo, remove
            try { b.m_6074_(); } catch (RuntimeException ignored) { }
            if (b.m_6084_() && !b.m_213877_()) b.m_146870_();
        }
        LOG.info("[DMZ bossfight] {} concluido por {}", id, atrib.m_36316_().getName());
        terminar("vitoria");
        return true;
    }

    /** Paga o kill da quest uma unica vez. */
    private void creditar(ServerPlayer atrib, DBSagasEntity b) {
        if (creditado || atrib == null || b == null) return;
        creditado = true;
        try {
            // A TamagamiSequence target gets its own finisher credit before the quest kill. A
            // failure is logged while creditado stays true, so it is never retried.
            if (TamagamiSequence.target(b)) TamagamiSequence.creditarFinalizacao(atrib, b);
            QuestEvents.creditQuestKill(atrib, b);
        } catch (RuntimeException e) {
            LOG.error("[DMZ bossfight] {} credito falhou: {}", id, e.toString());
        }
        // With grupoFinalChefe each living member is credited to the same player, each in its own
        // try so one failure does not stop the rest.
        if (def.grupoFinalChefe) for (DBSagasEntity m : membrosVivos()) try {
            QuestEvents.creditQuestKill(atrib, m);
        } catch (RuntimeException ex) { LOG.error("[DMZ bossfight] {} credito do membro falhou: {}", id, ex.toString()); }
    }

    /** Paga a finalizacao antes do fim da cena, se ela ainda nao foi paga. */
    void creditarPendente(String motivo, ServerPlayer ao) {
        // Only in FINAL, only once, and only with QuestKillLedger.gapFixes() on; a body already
        // flagged dmz_quest_kill_credited counts as paid.
        if (estado != Estado.FINAL || creditado || boss == null || !QuestKillLedger.gapFixes()) return;
        if (boss.getPersistentData().m_128471_("dmz_quest_kill_credited")) { creditado = true; return; }
        MinecraftServer servidor = nivel.m_7654_();
        ServerPlayer atrib = matador == null ? null : servidor.m_6846_().m_11259_(matador);
        // Credit order: the finisher if still a participant, then the given player, then the first
        // living participant in the cast.
        if (atrib == null || !participa(atrib)) atrib = ao != null && participa(ao) ? ao : null;
        if (atrib == null) for (ServerPlayer p : elencoVivo()) if (participa(p)) { atrib = p; break; }
        if (atrib == null) return;
        LOG.info("[DMZ bossfight] {} finalizacao paga antes do fim da cena ({}) para {}", id, motivo, atrib.m_36316_().getName());
        creditar(atrib, boss);
    }

    /**
     * For a cast player or the finisher during the finale, pays the pending finale with that
     * player as fallback recipient.
     */
    void saindo(ServerPlayer p) {
        if (estado == Estado.FINAL && p != null && boss != null && (elenco.contains(p.m_20148_()) || matador != null && matador.equals(p.m_20148_()))) creditarPendente("saida", p);
    }

    /**
     * Adds a member once; the main body, dead entities and repeats are ignored. Leftover frozen
     * flags are restored, and it is frozen right away if a scene runs.
     */
    void membro(DBSagasEntity e) {
        if (e == null || e == boss || !e.m_6084_() || !membros.add(e.m_20148_())) return;
        restaurarNoAi(e);
        if (cena != null) congelarMembro(e);
        LOG.debug("[DMZ bossfight] {} membro {}", id, tipo(e));
    }

    private void acharMembros() {
        if (boss == null) return;
        String owner = boss.getPersistentData().m_128461_("dmz_quest_owner");
        // Searches the body's box grown by def.alcance.
        for (DBSagasEntity e : nivel.m_45976_(DBSagasEntity.class, boss.m_20191_().m_82400_(def.alcance))) {
            if (e == boss || !e.m_6084_()) continue;
            CompoundTag ed = e.getPersistentData();
            // mesma missao, mesmo dono e objetivo do grupo
            if (!questKey.equals(ed.m_128461_("dmz_quest_key"))) continue;
            if (!owner.equals(ed.m_128461_("dmz_quest_owner"))) continue;
            if (!def.grupoObjetivos.contains(ed.m_128451_("dmz_quest_objective_index"))) continue;
            membro(e);
        }
    }

    /**
     * Resolves member UUIDs in the current level in join order, dropping dead or removed ones.
     */
    List<DBSagasEntity> membrosVivos() {
        if (membros.isEmpty()) return List.of();
        List<DBSagasEntity> vivos = new ArrayList<>(membros.size());
        for (UUID u : membros) {
            if (nivel.m_8791_(u) instanceof DBSagasEntity e && e.m_6084_() && !e.m_213877_()) vivos.add(e);
        }
        return vivos;
    }

    private DBSagasEntity proximoMembro() {
        List<DBSagasEntity> vivos = membrosVivos();
        return vivos.isEmpty() ? null : vivos.get(0);
    }

    /**
     * Saves the original NoAI flag only the first time (an already persisted value wins), then
     * stops AI, navigation, combo and motion and records its stage spot.
     */
    private void congelarMembro(DBSagasEntity e) {
        CompoundTag d = e.getPersistentData();
        boolean nativa = d.m_128441_(NOAI_ANTES) ? d.m_128471_(NOAI_ANTES) : e.m_21525_();
        d.m_128379_(NOAI_ANTES, nativa);
        noAiSalvo.putIfAbsent(e.m_20148_(), nativa);
        e.m_21557_(true);
        e.m_21573_().m_26573_();
        if (e.isComboing()) e.stopCombo();
        e.m_20256_(Vec3.f_82478_);
        palcoMembros.put(e.m_20148_(), e.m_20182_());
    }

    // ===== sequencia de lutas =====

    /** Quantas lutas o dono ja venceu neste objetivo, limitado a sequencia. */
    private int luta() {
        // Cached after the first read. Owner progress is clamped to 0..sequenciaLutas-1, e.g.
        // progress 5 with a sequence of 3 gives 2; an offline owner or read error leaves 0.
        if (luta >= 0) return luta;
        luta = 0;
        if (def.sequenciaLutas <= 0) return luta;
        try {
            ServerPlayer p = nivel.m_7654_().m_6846_().m_11259_(dono);
            PlayerQuestData q = p == null ? null : StatsProvider.get(StatsCapability.INSTANCE, p)
                    .map(s -> s.getPlayerQuestData()).orElse(null);
            if (q != null) luta = Math.max(0, Math.min(def.sequenciaLutas - 1, q.getObjectiveProgress(questKey, def.missao.objetivo())));
        } catch (RuntimeException ignored) { }
        return luta;
    }

    /** Usa a variante "_lN" da cena quando ela existe. */
    private String cenaDaLuta(String base) {
        if (def.sequenciaLutas <= 0 || base == null || base.isEmpty()) return base;
        // Example: base "final" after one won fight looks for "final_l2" and falls back to "final"
        // if that scene is not defined.
        String nome = base + "_l" + (luta() + 1);
        return def.cena(nome) != null ? nome : base;
    }

    boolean esperaProximaLuta() { return def.sequenciaLutas > 0 && estado == Estado.FINAL; }

    /**
     * With a meter it always takes over and heals the body unless in FINAL. Otherwise it starts
     * the finale as if p struck the killing blow, under the same conditions interceptarMorte
     * checks.
     */
    boolean assumirTreino(ServerPlayer p) {
        if (motor15 != null && motor15.temMedidor() && estado != Estado.FIM) {
            if (estado != Estado.FINAL) curarCorpo();
            return true;
        }
        if (estado != Estado.LUTA || finalDesligado || !BossFightConfig.finalizacao() || !BossFightConfig.cenas()) return false;
        if (fase < def.fases.size() - 1 || boss == null || !boss.m_6084_()) return false;
        BossFightDef.Fase f = def.fase(fase);
        if (f.finalizacao().isEmpty() || def.cena(f.finalizacao()) == null) return false;
        if (p == null || !participa(p)) return false;
        matador = p.m_20148_();
        estado = Estado.FINAL;
        finalPendente = true;
        finalDesde = agora;
        LOG.info("[DMZ bossfight] {} treino: concessao assumida por {}", id, p.m_36316_().getName());
        return true;
    }

    /**
     * Reports a fallen cast player to rof and, during LUTA, plays the "membroCaiu" trigger line if
     * defined.
     */
    void membroCaiu(ServerPlayer p) {
        if (rof != null && elenco.contains(p.m_20148_())) rof.caiu(p);
        if (estado == Estado.LUTA && elenco.contains(p.m_20148_())) {
            String fala = def.falasGatilho.get("membroCaiu");
            if (fala != null) falar(fala);
        }
    }

    // ===== palco =====

    private void congelar() {
        if (boss != null) congelarCorpo(boss);
        palcoMembros.clear();
        for (DBSagasEntity m : membrosVivos()) congelarMembro(m);
        palcoJogadores.clear();
        for (ServerPlayer p : elencoVivo()) palcoJogadores.put(p.m_20148_(), p.m_20182_());
    }

    /**
     * Same flag saving as congelarMembro, plus it records the body's stage position and yaw; a
     * cast of skill type 61 is stopped too.
     */
    private void congelarCorpo(DBSagasEntity e) {
        CompoundTag d = e.getPersistentData();
        boolean nativa = d.m_128441_(NOAI_ANTES) ? d.m_128471_(NOAI_ANTES) : e.m_21525_();
        d.m_128379_(NOAI_ANTES, nativa);
        noAiSalvo.putIfAbsent(e.m_20148_(), nativa);
        e.m_21557_(true);
        e.m_21573_().m_26573_();
        if (e.isCasting() && e.getSkillType() == 61) e.stopCasting();
        if (e.isComboing()) e.stopCombo();
        e.m_20256_(Vec3.f_82478_);
        palcoChefe = e.m_20182_();
        palcoYaw = e.m_146908_();
    }

    // o evento "palco" da cena pode pedir que o matador recue ou se aproxime do chefe
    private void afastarMatador(BossFightDef.Cena c) {
        double recuo = 0.0;
        double perto = 0.0;
        // When several palco events exist, the last one's values win.
        for (BossFightDef.Evento ev : c.eventos()) {
            if ("palco".equals(ev.tipo())) {
                recuo = ev.p().d("recuo", 0.0);
                perto = ev.p().d("perto", 0.0);
            }
        }
        // Needs a distance, a body and a finisher; perto takes priority over recuo.
        if (recuo <= 0.0 && perto <= 0.0 || boss == null || matador == null) return;
        ServerPlayer p = nivel.m_7654_().m_6846_().m_11259_(matador);
        if (p == null || p.m_9236_() != nivel || !palcoJogadores.containsKey(p.m_20148_())) return;
        Vec3 centro = boss.m_20182_();
        Vec3 pos = p.m_20182_();
        Vec3 plano = new Vec3(pos.f_82479_ - centro.f_82479_, 0.0, pos.f_82481_ - centro.f_82481_);
        double dist = plano.m_82553_();
        if (perto > 0.0) { aproximarMatador(p, centro, pos, plano, dist, perto); return; }
        if (dist >= recuo) return;
        Vec3 dir;
        // Standing almost on the boss gives no direction, so the boss's facing from its yaw is
        // used instead.
        if (dist < 0.5) {
            double rad = Math.toRadians(boss.m_146908_());
            dir = new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
        } else dir = plano.m_82490_(1.0 / dist);
        Vec3 olhos = centro.m_82520_(0.0, boss.m_20206_() * 0.6, 0.0);
        // Tries from the full recuo distance inward one block at a time, keeping the first free
        // ground with a clear line from 1.2 above it to the boss's eyes at 0.6 of its height.
        // Example: recuo 6 at distance 2 tries 6, 5, 4 and 3; if none works the player keeps their
        // spot.
        for (double d = recuo; d > dist + 0.5; d -= 1.0) {
            Vec3 chao = chaoLivre(centro.m_82549_(dir.m_82490_(d)), pos.f_82480_);
            if (chao != null && nivel.m_45547_(new ClipContext(chao.m_82520_(0.0, 1.2, 0.0), olhos,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.MISS) {
                palcoJogadores.put(p.m_20148_(), chao);
                LOG.debug("[DMZ bossfight] {} palco: matador recua {} -> {} blocos",
                        id, String.format("%.1f", dist), String.format("%.1f", d));
                return;
            }
        }
    }

    /**
     * Within 0.25 of the wanted distance nothing moves. Otherwise tries perto, perto+0.5 and
     * perto+1 blocks out, searching ground near the boss's height, with no line-of-sight check.
     */
    private void aproximarMatador(ServerPlayer p, Vec3 centro, Vec3 pos, Vec3 plano, double dist, double perto) {
        if (Math.abs(dist - perto) < 0.25) return;
        Vec3 dir;
        if (dist < 0.5) {
            double rad = Math.toRadians(boss.m_146908_());
            dir = new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
        } else dir = plano.m_82490_(1.0 / dist);
        for (double d = perto; d <= perto + 1.01; d += 0.5) {
            Vec3 chao = chaoLivre(centro.m_82549_(dir.m_82490_(d)), centro.f_82480_);
            if (chao != null) {
                palcoJogadores.put(p.m_20148_(), chao);
                LOG.debug("[DMZ bossfight] {} palco: matador aproxima {} -> {} blocos",
                        id, String.format("%.1f", dist), String.format("%.1f", d));
                return;
            }
        }
    }

    // bloco solido com dois blocos livres acima, procurado perto da altura dada
    private Vec3 chaoLivre(Vec3 v, double y) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int bx = Mth.m_14107_(v.f_82479_);
        int bz = Mth.m_14107_(v.f_82481_);
        int by = Mth.m_14107_(y);
        // Scans from 3 above to 6 below the given height, top down, so the highest standable spot
        // in that band wins, returned on top of the block.
        for (int i = by + 3; i >= by - 6; i--) {
            pos.m_122178_(bx, i, bz);
            if (!nivel.m_8055_(pos).m_60812_(nivel, pos).m_83281_()
                    && nivel.m_8055_(pos.m_122178_(bx, i + 1, bz)).m_60812_(nivel, pos).m_83281_()
                    && nivel.m_8055_(pos.m_122178_(bx, i + 2, bz)).m_60812_(nivel, pos).m_83281_()) {
                return new Vec3(v.f_82479_, i + 1, v.f_82481_);
            }
        }
        return null;
    }

    /**
     * Restores each saved NoAI flag on living entities and drops its persisted key, then clears
     * every stage spot; entities not found keep their persisted key for restaurarNoAi.
     */
    private void descongelar() {
        for (Map.Entry<UUID, Boolean> en : noAiSalvo.entrySet()) {
            if (nivel.m_8791_(en.getKey()) instanceof DBSagasEntity e && e.m_6084_()) {
                e.m_21557_(en.getValue());
                e.getPersistentData().m_128473_(NOAI_ANTES);
            }
        }
        noAiSalvo.clear();
        palcoMembros.clear();
        palcoJogadores.clear();
        palcoChefe = null;
    }

    /**
     * Body and members are snapped back beyond 0.05 blocks (0.0025 squared) and stopped; players
     * are teleported back beyond 0.6 blocks (0.36 squared) and their fall distance is reset.
     */
    private void segurar() {
        if (boss != null && boss.m_6084_() && palcoChefe != null) {
            if (boss.m_20182_().m_82557_(palcoChefe) > 0.0025) boss.m_146884_(palcoChefe);
            boss.m_20256_(Vec3.f_82478_);
            boss.m_21573_().m_26573_();
        }
        for (DBSagasEntity m : membrosVivos()) {
            Vec3 v = palcoMembros.get(m.m_20148_());
            if (v == null) continue;
            if (m.m_20182_().m_82557_(v) > 0.0025) m.m_146884_(v);
            m.m_20256_(Vec3.f_82478_);
            m.m_21573_().m_26573_();
        }
        for (ServerPlayer p : elencoVivo()) {
            Vec3 v = palcoJogadores.computeIfAbsent(p.m_20148_(), u -> p.m_20182_());
            if (p.m_20182_().m_82557_(v) > 0.36) {
                p.f_8906_.m_9774_(v.f_82479_, v.f_82480_, v.f_82481_, p.m_146908_(), p.m_146909_());
            }
            p.m_20256_(Vec3.f_82478_);
            p.f_19789_ = 0.0F;
        }
    }

    // remove os projeteis de ki do elenco, do chefe e dos membros em volta
    private void limparProjeteis() {
        if (boss == null) return;
        Set<UUID> donos = new HashSet<>(elenco);
        donos.add(boss.m_20148_());
        donos.addAll(membros);
        // The search box grows the body's bounds by 64 blocks; projectiles without an owner stay.
        AABB area = boss.m_20191_().m_82400_(64.0);
        for (AbstractKiProjectile pr : nivel.m_45976_(AbstractKiProjectile.class, area)) {
            Entity dono = pr.m_19749_();
            if (dono != null && donos.contains(dono.m_20148_())) pr.m_146870_();
        }
    }

    // ===== elenco =====

    List<ServerPlayer> elencoVivo() {
        List<ServerPlayer> vivos = new ArrayList<>(elenco.size());
        MinecraftServer servidor = nivel.m_7654_();
        for (UUID u : elenco) {
            ServerPlayer p = servidor.m_6846_().m_11259_(u);
            if (p != null && p.m_6084_() && p.m_9236_() == nivel) vivos.add(p);
        }
        return vivos;
    }

    /**
     * Rebuilds the cast from the level's players that pass the checks, participate and, without
     * public rules, stand within def.alcance (compared squared, so range 32 means 1024). Dropped
     * players get kind 8 and lose the bar, stage spot and motor15 entry.
     */
    private void atualizarElenco() {
        double raio2 = (double) def.alcance * def.alcance;
        LinkedHashSet<UUID> atual = new LinkedHashSet<>();
        for (ServerPlayer p : nivel.m_6907_()) {
            if (p.m_6084_() && !p.m_5833_() && (regras != null || p.m_20280_(boss) <= raio2) && participa(p)) {
                atual.add(p.m_20148_());
            }
        }
        MinecraftServer servidor = nivel.m_7654_();
        for (UUID u : elenco) {
            if (atual.contains(u)) continue;
            ServerPlayer p = servidor.m_6846_().m_11259_(u);
            if (p != null) {
                NetworkHandler.sendToPlayer(new BossFightS2C((byte) 8, base()), p);
                if (barra != null) barra.m_6539_(p);
            }
            palcoJogadores.remove(u);
            if (motor15 != null) motor15.saiu(u);
        }
        List<UUID> novos = new ArrayList<>();
        for (UUID u : atual) if (!elenco.contains(u)) novos.add(u);
        elenco.clear();
        elenco.addAll(atual);
        for (UUID u : novos) {
            ServerPlayer p = servidor.m_6846_().m_11259_(u);
            if (p == null) continue;
            enviarEstado(p);
            if (motor15 != null) motor15.entrou(p);
            if (cena != null) {
                // quem chega no meio da cena recebe a cena a partir do ponto atual
                long decorrido = agora - cenaInicio;
                // Late joiners get the scene from its current point unless fewer than 20 units
                // remain or they already voted to skip; they are held where they stand.
                if (decorrido < cena.dur() - 20 && !pulos.contains(u)) enviarCena(p, (int) decorrido);
                palcoJogadores.put(u, p.m_20182_());
            }
        }
    }

    /**
     * Public rules choose the target and the boss is retargeted when it differs. Quest fights keep
     * a living cast player already targeted, else switch to the nearest.
     */
    ServerPlayer alvoDoChefe(DBSagasEntity chefe) {
        if (regras != null) {
            ServerPlayer alvo = regras.alvo(chefe);
            if (alvo != null && chefe.m_5448_() != alvo) chefe.m_6710_(alvo);
            return alvo;
        }
        if (chefe.m_5448_() instanceof ServerPlayer p && elenco.contains(p.m_20148_()) && p.m_6084_()) return p;
        ServerPlayer perto = maisPerto();
        if (perto != null) chefe.m_6710_(perto);
        return perto;
    }

    /**
     * Nearest living cast player by squared distance to the body, or null when nobody is there.
     */
    private ServerPlayer maisPerto() {
        ServerPlayer melhor = null;
        double menor = Double.MAX_VALUE;
        for (ServerPlayer p : elencoVivo()) {
            double d = p.m_20280_(boss);
            if (d < menor) { menor = d; melhor = p; }
        }
        return melhor;
    }

    /**
     * A vote counts only for the current seq, from a cast member, on a skippable scene (pular >=
     * 0). Without gapFixes, early votes are dropped; with it they are kept and take effect once
     * the pular time passes.
     */
    void votoPular(ServerPlayer p, int seq) {
        if (aberto != null) { aberto.pular(p, seq); return; }
        if (cena == null || seq != cenaSeq || !elenco.contains(p.m_20148_()) || cena.pular() < 0) return;
        if (!QuestKillLedger.gapFixes() && agora - cenaInicio < Math.max(0, cena.pular())) return;
        pulos.add(p.m_20148_());
        votosValem();
    }

    // a cena e cortada quando todo o elenco vivo votou para pular
    private void votosValem() {
        if (cena == null || corte || pulos.isEmpty() || cena.pular() < 0
                || agora - cenaInicio < Math.max(0, cena.pular())) return;
        // Votes of players who left the living cast are not needed: with three cast, two votes and
        // the third gone, the next check cuts.
        for (ServerPlayer p : elencoVivo()) if (!pulos.contains(p.m_20148_())) return;
        corte = true;
    }

    /**
     * Life fraction from rules, meter, exact health (6 decimals, half-even) or float health; no
     * body or a zero maximum reads as full. Example: exact 250 of 1000 gives 0.25.
     */
    private double fracaoVida() {
        if (regras != null) return regras.fracaoVida();
        if (motor15 != null && motor15.temMedidor()) return motor15.comoVida();
        if (boss == null) return 1.0;
        if (ChampionsExactHealthService.isManaged(boss)) {
            BigDecimal maximo = ChampionsExactHealthService.maximum(boss);
            if (maximo.signum() > 0) {
                return ChampionsExactHealthService.current(boss).divide(maximo, 6, RoundingMode.HALF_EVEN).doubleValue();
            }
        }
        return boss.m_21233_() <= 0.0F ? 1.0 : boss.m_21223_() / boss.m_21233_();
    }

    // ===== barra =====

    private Component nomeBarra() {
        String nome = def.fase(fase).nome().isEmpty() ? def.nome : def.fase(fase).nome();
        String corpo = String.valueOf(boss == null ? -1 : boss.m_19879_());
        if (motor15 != null && motor15.temMedidor()) {
            return Component.m_237110_(BARRA_MEDIDOR, new Object[]{Component.m_237115_(nome), corpo, motor15.tierNome()});
        }
        return Component.m_237110_("gui.dragonminez.planet_boss_bar", new Object[]{Component.m_237115_(nome), corpo});
    }

    /**
     * Created only when the config enables the bar. Progress comes from the meter or the life
     * fraction, clamped to 0..1; living cast members are added, players out of the cast removed,
     * and the final flag is true only outside scenes and trocaSegura.
     */
    private void atualizarBarra() {
        if (!BossFightConfig.barra()) return;
        if (barra == null) {
            barra = new ServerBossEvent(nomeBarra(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
            barra.m_7003_(false);
        }
        if (motor15 != null && motor15.temMedidor()) {
            barra.m_142711_(Math.max(0.0F, Math.min(1.0F, motor15.barra())));
            if (passos % 20 == 1) barra.m_6456_(nomeBarra());
        } else {
            barra.m_142711_((float) Math.max(0.0, Math.min(1.0, fracaoVida())));
        }
        Set<ServerPlayer> jaVe = new HashSet<>(barra.m_8324_());
        for (ServerPlayer p : elencoVivo()) if (!jaVe.contains(p)) barra.m_6543_(p);
        for (ServerPlayer p : jaVe) if (!elenco.contains(p.m_20148_())) barra.m_6539_(p);
        barra.m_8321_(cena == null && (motor15 == null || !motor15.trocaSegura()));
    }

    /**
     * Clock units to milliseconds at 50 each.
     */
    long agoraMs() { return agora * 50L; }

    /**
     * Meter fill, or the share of life lost: 1 minus the life fraction.
     */
    double progresso() {
        if (motor15 != null && motor15.temMedidor()) return motor15.barra();
        return 1.0 - fracaoVida();
    }

    boolean ultimateNoChefe() { return boss != null && ChampionsCinematicService.isActive(boss); }

    // ===== palco controlado de fora =====

    void prenderTroca() {
        golpes.cancelar(boss, "palco");
        congelar();
        limparProjeteis();
    }

    void segurarTroca() { segurar(); }

    void soltarTroca() {
        descongelar();
        golpes.respiro(agora, 60);
        if (boss != null && boss.m_5448_() == null) {
            ServerPlayer alvo = maisPerto();
            if (alvo != null) boss.m_6710_(alvo);
        }
    }

    /**
     * Moves the body at once; the stored stage spot changes only while a stage is held, so segurar
     * keeps the body at the new spot.
     */
    void repalcarChefe(Vec3 palcoChefe, float palcoYaw) {
        if (boss == null || palcoChefe == null) return;
        boss.m_7678_(palcoChefe.f_82479_, palcoChefe.f_82480_, palcoChefe.f_82481_, palcoYaw, 0.0F);
        boss.m_5616_(palcoYaw);
        boss.m_20256_(Vec3.f_82478_);
        boss.f_19789_ = 0.0F;
        if (this.palcoChefe != null) {
            this.palcoChefe = palcoChefe;
            this.palcoYaw = palcoYaw;
        }
    }

    /**
     * Ignored during a scene, whose spots come from congelar.
     */
    void repalcarJogador(UUID u, Vec3 v) {
        if (v != null && cena == null) palcoJogadores.put(u, v);
    }

    /**
     * The stored spot is updated only when the member is already on stage.
     */
    void repalcarMembro(DBSagasEntity e, Vec3 v) {
        if (e == null || v == null) return;
        e.m_7678_(v.f_82479_, v.f_82480_, v.f_82481_, e.m_146908_(), 0.0F);
        e.m_20256_(Vec3.f_82478_);
        if (palcoMembros.containsKey(e.m_20148_())) palcoMembros.put(e.m_20148_(), v);
    }

    /**
     * Freezes only the body, not members or players; segurarChefe holds it in place.
     */
    void prenderChefe() {
        golpes.cancelar(boss, "choque");
        if (boss != null) congelarCorpo(boss);
        limparProjeteis();
    }

    void segurarChefe() {
        if (boss == null || !boss.m_6084_() || palcoChefe == null) return;
        if (boss.m_20182_().m_82557_(palcoChefe) > 0.0025) boss.m_146884_(palcoChefe);
        boss.m_20256_(Vec3.f_82478_);
        boss.m_21573_().m_26573_();
    }

    /**
     * Does nothing during a scene; descongelar releases members and players too, then the boss
     * gets a 30-unit pause.
     */
    void soltarChefe() {
        if (cena != null) return;
        descongelar();
        golpes.respiro(agora, 30);
    }

    void cancelarGolpe(String motivo) { golpes.cancelar(boss, motivo); }
    String golpeAtual() { return golpes.golpeAtual(); }
    boolean golpeNoAviso() { return golpes.noAviso(); }

    // ===== rede =====

    private JsonObject base() {
        JsonObject o = new JsonObject();
        o.addProperty("enc", id);
        o.addProperty("def", def.id);
        return o;
    }

    /**
     * Scene start (kind 2): seq, scene, elapsed units for late joiners, body, finisher, cast and
     * member entity ids, and the stage point, falling back to the body's and then the player's
     * position.
     */
    private void enviarCena(ServerPlayer p, int decorrido) {
        JsonObject o = base();
        o.addProperty("seq", cenaSeq);
        o.addProperty("cena", cena.id());
        o.addProperty("decorrido", decorrido);
        o.addProperty("boss", boss == null ? -1 : boss.m_19879_());
        ServerPlayer mat = matador == null ? null : nivel.m_7654_().m_6846_().m_11259_(matador);
        o.addProperty("matador", mat == null ? -1 : mat.m_19879_());
        JsonArray el = new JsonArray();
        for (ServerPlayer q : elencoVivo()) el.add(q.m_19879_());
        o.add("elenco", el);
        JsonArray mb = new JsonArray();
        for (DBSagasEntity m : membrosVivos()) mb.add(m.m_19879_());
        o.add("membros", mb);
        o.add("palco", BossMoves.vec(palcoChefe != null ? palcoChefe : boss == null ? p.m_20182_() : boss.m_20182_()));
        o.addProperty("palcoYaw", palcoYaw);
        TrilhaSagaLutas.anexar(o, def);
        NetworkHandler.sendToPlayer(new BossFightS2C((byte) 2, o), p);
    }

    /**
     * Sends kind 1 state to each living cast member; the per-player version sends nothing in
     * public mode.
     */
    void enviarEstado() {
        for (ServerPlayer p : elencoVivo()) enviarEstado(p);
    }

    private void enviarEstado(ServerPlayer p) {
        if (regras != null) return;
        JsonObject o = base();
        o.addProperty("boss", boss == null ? -1 : boss.m_19879_());
        o.addProperty("quest", questKey);
        o.addProperty("fase", fase);
        o.addProperty("fases", def.fases.size());
        o.addProperty("faseNome", def.fase(fase).nome());
        o.addProperty("estado", estado.name());
        // Music is sent only in LUTA; other states send an empty string.
        o.addProperty("musica", estado == Estado.LUTA ? def.fase(fase).musica() : "");
        TrilhaSagaLutas.anexar(o, def);
        NetworkHandler.sendToPlayer(new BossFightS2C((byte) 1, o), p);
    }

    void falar(String fala) {
        // Lines not defined in def.falas, or any line while lines are off, are dropped; a line
        // dropped by the gap is never retried.
        if (!BossFightConfig.falas() || !def.falas.containsKey(fala)) return;
        // no maximo uma fala a cada 30 unidades
        if (agora - ultimaFala < 30L) return;
        ultimaFala = agora;
        JsonObject o = base();
        o.addProperty("fala", fala);
        o.addProperty("boss", boss == null ? -1 : boss.m_19879_());
        for (ServerPlayer p : elencoVivo()) NetworkHandler.sendToPlayer(new BossFightS2C((byte) 5, o), p);
    }

    /**
     * Closes the encounter: in FINAL it first tries to pay the kill; then, once, it ends motor15,
     * rof and the arena, sets FIM, cancels the move, releases the stage, sends kind 8 to online
     * cast, removes the bar and empties cast and scene.
     */
    void terminar(String motivo) {
        if (estado == Estado.FINAL) {
            try {
                creditarPendente(motivo, null);
            } catch (RuntimeException e) {
                LOG.error("[DMZ bossfight] {} credito pendente falhou: {}", id, e.toString());
            }
        }
        // A second call after a full close does nothing. concluir sets FIM before calling, so the
        // close is tracked on its own flag and still runs then.
        if (fechado) return;
        fechado = true;
        if (motor15 != null) {
            try { motor15.fim(motivo); } catch (RuntimeException ignored) { }
        }
        if (rof != null) {
            try { rof.fim(motivo); } catch (RuntimeException e) {
                LOG.error("[sf7 lutas] {} fim: {}", id, e.toString());
            }
        }
        BossArena15.fimDoEncontro(this, motivo);
        estado = Estado.FIM;
        golpes.cancelar(boss, motivo);
        descongelar();
        JsonObject o = base();
        o.addProperty("motivo", motivo);
        MinecraftServer servidor = nivel.m_7654_();
        for (UUID u : elenco) {
            ServerPlayer p = servidor.m_6846_().m_11259_(u);
            if (p != null) NetworkHandler.sendToPlayer(new BossFightS2C((byte) 8, o), p);
        }
        if (barra != null) {
            barra.m_7706_();
            barra = null;
        }
        elenco.clear();
        cena = null;
        LOG.info("[DMZ bossfight] encontro {} '{}' fim: {}", id, def.id, motivo);
    }

    /**
     * EncontroAberto hears first; the rest runs only for a cast member, ending with a kind 8
     * message.
     */
    void saiu(ServerPlayer p) {
        if (aberto != null) aberto.saiu(p);
        if (!elenco.remove(p.m_20148_())) return;
        palcoJogadores.remove(p.m_20148_());
        if (motor15 != null) motor15.saiu(p.m_20148_());
        if (rof != null) rof.saiu(p);
        if (barra != null) barra.m_6539_(p);
        NetworkHandler.sendToPlayer(new BossFightS2C((byte) 8, base()), p);
    }

    // ===== dev =====

    String descricao() {
        return "#" + id + " " + def.id + " " + questKey + " estado=" + estado + " fase=" + fase
                + " cena=" + (cena == null ? "-" : cena.id())
                + (estado == Estado.FINAL ? " finalPendente=" + finalPendente + " creditado=" + creditado : "")
                + " elenco=" + elenco.size() + " golpe=" + golpes.golpeAtual() + " vida="
                + String.format(Locale.ROOT, "%.3f", fracaoVida()) + (rof == null ? "" : rof.descricao());
    }

    /**
     * Test hook: ends any running scene and starts the named one; from LUTA the state becomes
     * ENTRADA so the scene's end returns to the fight through irParaLuta.
     */
    void devCena(String id) {
        if (estado == Estado.FIM) return;
        if (cena != null) terminarCena();
        Estado antes = estado;
        if (!comecarCena(id)) return;
        // uma cena de teste no meio da luta volta para a luta ao terminar
        if (antes == Estado.LUTA && estado == Estado.LUTA) estado = Estado.ENTRADA;
    }

    /**
     * Marks the scene cut, so it ends shortly after its handoff.
     */
    void devPular() { if (cena != null) corte = true; }
    int passosRof() { return passos; }

    /**
     * Sends the fight into the meter finale path from outside.
     */
    void encerrarRof() { assumirMedidor(); }

}
