/*
 * Drives the villain of a TmSessao fight from the server tick. DiretorVilao.tick first settles a
 * deferred zero-health, steers homing projectiles and times out the tail window, then lets a
 * running Evento or Golpe act before it picks a new attack. An attack (Golpe) moves through a
 * warning, an execution and a recovery window, and it judges from timestamps whether the player
 * was hit or dodged. Evento subclasses take over when a phase starts or the villain's health
 * reaches zero; they spawn helper entities and decide how the phase ends. Callers report hits,
 * damage, new projectiles and destroyed targets through the public hooks, and every timing is read
 * from s.agora().
 */
package com.dragonminez.champions.treinamentomental.servidor.ia;

import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.npc.rhythm.NpcFightRhythm;
import com.dragonminez.champions.treinamentomental.comum.TmEntidades;
import com.dragonminez.champions.treinamentomental.comum.TmEscala;
import com.dragonminez.champions.treinamentomental.comum.TmResultado;
import com.dragonminez.champions.treinamentomental.comum.entidade.AlvoMentalEntity;
import com.dragonminez.champions.treinamentomental.comum.entidade.MenteGiganteEntity;
import com.dragonminez.champions.treinamentomental.comum.entidade.MenteVilaoEntity;
import com.dragonminez.champions.treinamentomental.servidor.TmArena;
import com.dragonminez.champions.treinamentomental.servidor.TmJogador;
import com.dragonminez.champions.treinamentomental.servidor.TmSessao;
import com.dragonminez.champions.treinamentomental.servidor.dados.VilaoDef;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.helper.ComboManager;
import com.dragonminez.common.init.entities.sagas.helper.SkillManager;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.TaiyokenBlindS2C;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.events.players.combat.KnockbackHelper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.MinecraftForge;

/**
 * Holds the per-fight AI state for the TmSessao passed to the constructor. The inner Golpe and
 * Evento classes are non-static, so they read and write this state directly, for example clearing
 * golpe or evento when they finish.
 */
public final class DiretorVilao {

    /**
     * Precision shared by every BigDecimal multiply and divide here: 34 significant digits with
     * half-even rounding.
     */
    private static final MathContext MC = new MathContext(34, RoundingMode.HALF_EVEN);
    // Acertos padrao de cada combo, usados quando o golpe nao define os seus.
    private static final Map<String, Integer> ACERTOS_COMBO = Map.of(
            "BASIC", 3, "AIR", 2, "KI_CHARGE_ATTACK", 2, "METEOR_COMBINATION", 7,
            "ANDROID_ABSORPTION", 1, "GUM_PUNCH", 1, "GUM_EXPAND", 1,
            "SLEEP_RECOVERY", 1, "RAPID_KICKS", 9);

    private final TmSessao s;
    private final Random rnd = new Random();

    /**
     * Ticks left before the next attack choice. It starts at 80, so a fresh director waits before
     * acting, and it is reset by comecarFase, encerrar and the early returns in tick and escolher.
     */
    private int espera = 80;
    /**
     * Maps a golpe id to the agora() value from which that attack counts as ready again; an id
     * with no entry reads as 0, which means ready.
     */
    private final Map<String, Long> recargas = new HashMap<>();
    /**
     * Ids of health-threshold attacks already fired this phase. The Set add in escolher both tests
     * and marks an id, so each such attack fires at most once until comecarFase clears the set.
     */
    private final java.util.Set<String> garantidosUsados = new java.util.HashSet<>();
    /**
     * Id of the last attack started; it is handed to TmEscolha.escolher and starts empty.
     */
    private String ultimoGolpe = "";
    /**
     * The attack in progress, or null while the director is idle and counting down espera.
     */
    private Golpe golpe;
    /**
     * Active scripted event. While it is non-null and bloqueia() returns true, it replaces the
     * normal attack logic in tick.
     */
    private Evento evento;
    /**
     * Set by zerou and consumed in tick only once the villain has left its cinematic scene, so
     * phase changes never begin mid-scene.
     */
    private boolean zeroPendente;

    /**
     * agora() of the last damage to the villain or to the self-destruct shield; regeneration waits
     * pd.apos after this value.
     */
    private long ultimoDanoVilao;
    /**
     * True while the regeneration cue is showing, so the start cue and the end cue are each sent
     * once.
     */
    private boolean regenerando;
    /**
     * Next agora() at which the passive teleport fires; Long.MAX_VALUE means the phase has no
     * teleport passive.
     */
    private long proximoTeleporte = Long.MAX_VALUE;
    /**
     * Deadline of the open tail window, or -1 when it is closed. caudaGolpes counts hits inside
     * the window and caudasFase counts cuts this phase.
     */
    private long caudaAte = -1L;
    private int caudaGolpes;
    private int caudasFase;
    /**
     * Homing projectiles spawned during a disco attack, each stored with its expiry time and the
     * speed it is steered at.
     */
    private final List<Guia> guias = new ArrayList<>();
    private record Guia(UUID id, long ate, double vel) {}
    /**
     * UUIDs of every helper entity this director spawned (minions, pieces and the moon target), so
     * limpar can remove them.
     */
    private final List<UUID> auxiliares = new ArrayList<>();
    /**
     * Pedacos returns completed in this fight, compared with EventoDef.maxVoltas to decide whether
     * another split is allowed; comecarFase does not reset it.
     */
    private int voltasPedacos;
    /**
     * One-shot flag. The next Golpe constructor copies it into pelasCostas and then clears it;
     * abrirJanela sets it after a cegar attack, so that attack's follow-up strikes from behind.
     */
    private boolean proximoCostas;

    public DiretorVilao(TmSessao sessao) {
        this.s = sessao;
    }

    private long agora() {
        return s.agora();
    }

    /**
     * Wraps s.cue and converts the duration with s.emPassos before sending it.
     */
    private void cueJ(String tipo, String id, Entity e, net.minecraft.world.phys.Vec3 o,
                      net.minecraft.world.phys.Vec3 a, float raio, int dur, int cor, String extra) {
        s.cue(tipo, id, e, o, a, raio, s.emPassos(dur), cor, extra);
    }

    /**
     * Resets the per-phase state and is called at each phase start. The first attack waits half an
     * interval plus 20, so an interval of 60 gives 50. Only a passive of type teleporte schedules
     * the teleport clock; without one the clock stays at Long.MAX_VALUE.
     */
    public void comecarFase(VilaoDef.FaseDef f) {
        golpe = null;
        garantidosUsados.clear();
        caudaAte = -1L;
        caudaGolpes = 0;
        caudasFase = 0;
        espera = intervalo() / 2 + 20;
        // Regeneration then waits pd.apos from the phase start instead of from a hit taken in an
        // earlier phase.
        ultimoDanoVilao = agora();
        regenerando = false;
        proximoTeleporte = Long.MAX_VALUE;
        if (f != null) {
            for (VilaoDef.PassivaDef p : f.passivas) {
                if ("teleporte".equals(p.tipo)) proximoTeleporte = agora() + entre(p.intervaloMin, p.intervaloMax);
            }
        }
    }

    /**
     * Draws a uniform wait between intervaloMin and intervaloMax inclusive; a max below the min
     * collapses to the min. Under furia the result shrinks by a quarter and is truncated: a range
     * of 50..70 that draws 70 gives 52.
     */
    private int intervalo() {
        int a = s.nd.intervaloMin;
        int b = Math.max(a, s.nd.intervaloMax);
        int v = a + rnd.nextInt(b - a + 1);
        return s.furia ? (int) (v * 0.75) : v;
    }

    /**
     * Returns a random integer in [a, b] inclusive. If b < a the bound is clamped to 1 and the
     * result is a, so entre(5, 3) returns 5.
     */
    private int entre(int a, int b) {
        return a + rnd.nextInt(Math.max(1, b - a + 1));
    }

    /**
     * Per-tick entry point, and the order matters. The deferred zero runs first because it can end
     * the fight or swap the phase. Guided projectiles and the tail timer update even while an
     * event blocks. Events, passives and attacks act only after these steps.
     */
    public void tick(ServerPlayer p, MenteVilaoEntity v) {
        if (zeroPendente && !TmSessao.emCena(v)) {
            zeroPendente = false;
            processarZero();
            // processarZero may move the session out of LUTA through a victory or a transition;
            // returning here stops anything else from acting on stale state.
            if (s.fase() != com.dragonminez.champions.treinamentomental.comum.TmFase.LUTA) return;
        }

        tickGuias(p);
        tickCauda(v);

        if (evento != null) {
            evento.tick(p, v);
            // evento is checked again because evento.tick can set it to null when it finishes.
            if (evento != null && evento.bloqueia()) return;
        }
        if (v == null || p == null) return;
        if (v.m_5448_() != p) v.m_6710_(p);
        passivas(p, v);

        if (golpe != null) {
            // An attack still in its warning or execution is ended non-naturally when the villain
            // enters a cinematic or is knocked down; an attack in its recovery window runs out
            // normally. After an abort the wait is a fixed 20 ticks instead of a full interval.
            if (golpe.etapa < 2 && (TmSessao.emCena(v) || HitReactions.downed(v))) {
                golpe.encerrar(v, false);
                golpe = null;
                espera = 20;
                return;
            }
            golpe.tick(p, v);
            return;
        }
        // The decrement comes first, so with espera at 1 the choice happens on this tick.
        if (--espera > 0) return;
        // A villain that cannot act retries every 5 ticks instead of waiting a full interval.
        if (!podeAgir(p, v)) {
            espera = 5;
            return;
        }
        escolher(p, v);
    }

    /**
     * Refuses to act while the villain is stunned, downed, getting up, comboing or casting, while
     * its posture is broken or it has STUN, and while rhythm, knockdown or cinematic state forbids
     * an action on either side.
     */
    private boolean podeAgir(ServerPlayer p, MenteVilaoEntity v) {
        if (v.isStunned() || v.isDowned() || v.isGettingUp() || v.isComboing() || v.isCasting()
                || ChampionsPostureService.isBroken(v) || v.m_21023_(MainEffects.STUN.get())) return false;
        // O ritmo bloqueia a decisao por IA.
        try {
            if (!NpcFightRhythm.allowsSpecial(v)) return false;
            if (HitReactions.downed(v) || TmSessao.emCena(v)) return false;
            if (HitReactions.downed(p) || ChampionsCinematicService.isActive(p)) return false;
        } catch (RuntimeException | LinkageError ignored) {}
        return true;
    }

    /**
     * Picks the next attack for the current phase. An attack with garantidoAbaixo fires first,
     * once, when the villain's health fraction drops under its threshold; a threshold of 0.5
     * triggers at 49%. Otherwise every known attack becomes a candidate with its readiness and
     * range, and TmEscolha.escolher picks one from weight, distance, the profile from s.leitor and
     * the previous attack.
     */
    private void escolher(ServerPlayer p, MenteVilaoEntity v) {
        VilaoDef.FaseDef f = s.faseDef();
        // With no phase or an empty attack list, the director just waits another interval.
        if (f == null || f.golpes.isEmpty()) {
            espera = intervalo();
            return;
        }
        double fracao = s.fracaoVilao();
        for (String gid : f.golpes) {
            VilaoDef.GolpeDef g = s.vilao.golpes.get(gid);
            if (g != null && g.garantidoAbaixo > 0.0 && fracao < g.garantidoAbaixo
                    && garantidosUsados.add(gid)) {
                // If iniciar is vetoed, the id stays marked as used and the loop moves on to the
                // next threshold attack.
                if (iniciar(p, v, g, false)) return;
            }
        }
        long agora = agora();
        // cs and defs are filled in step, so the index returned for cs selects the matching
        // GolpeDef in defs. Ids missing from s.vilao.golpes are skipped in both lists.
        List<TmEscolha.Candidato> cs = new ArrayList<>();
        List<VilaoDef.GolpeDef> defs = new ArrayList<>();
        for (String gid : f.golpes) {
            VilaoDef.GolpeDef g = s.vilao.golpes.get(gid);
            if (g == null) continue;
            boolean pronto = recargas.getOrDefault(gid, 0L) <= agora;
            cs.add(new TmEscolha.Candidato(gid, g.peso, pronto, g.distMin, g.distMax, g.etiquetas));
            defs.add(g);
        }
        int i = TmEscolha.escolher(cs, p.m_20270_(v), s.leitor.perfil(s.rt()), ultimoGolpe, rnd.nextDouble());
        // A negative index means no candidate fits, so the choice is tried again in 20 ticks.
        if (i < 0) {
            espera = 20;
            return;
        }
        // A vetoed start retries after 10 ticks.
        if (!iniciar(p, v, defs.get(i), false)) espera = 10;
    }

    /**
     * Makes g the current attack unless a GolpeIniciado event posted on the Forge bus is
     * cancelled; in that case g only receives a 40-tick cooldown. The cooldown is recarga scaled
     * by the phase recargaFator and by 0.75 under furia, for example 100 * 0.8 * 0.75 = 60. With
     * seguimento true the warning can drop below the usual 4-tick floor.
     */
    public boolean iniciar(ServerPlayer p, MenteVilaoEntity v, VilaoDef.GolpeDef g, boolean seguimento) {
        if (g == null || v == null || p == null) return false;
        if (MinecraftForge.EVENT_BUS.post(new com.dragonminez.champions.treinamentomental.api.TreinoMentalEvento.GolpeIniciado(
                p, s.vilao.id, g.id))) {
            recargas.put(g.id, agora() + 40);
            return false;
        }
        // The Golpe constructor consumes proximoCostas, so it must be built before anything else
        // resets that flag.
        golpe = new Golpe(g, seguimento);
        ultimoGolpe = g.id;
        double fator = s.faseDef() == null ? 1.0 : s.faseDef().recargaFator;
        recargas.put(g.id, agora() + Math.round(g.recarga * fator * (s.furia ? 0.75 : 1.0)));
        // comecar may jump straight to execution when the warning length is zero.
        golpe.comecar(p, v);
        return true;
    }

    /**
     * Starts the attack with this id at once as a follow-up and cancels any running attack. It is
     * refused outside the LUTA phase or when the player, the villain or the definition is missing.
     */
    public boolean forcar(String id) {
        ServerPlayer p = s.jogador();
        MenteVilaoEntity v = s.vilaoEntidade();
        VilaoDef.GolpeDef g = s.vilao.golpes.get(id);
        if (p == null || v == null || g == null || s.fase() != com.dragonminez.champions.treinamentomental.comum.TmFase.LUTA) return false;
        if (golpe != null) golpe.encerrar(v, false);
        golpe = null;
        return iniciar(p, v, g, true);
    }

    /**
     * Cancels the running attack and event and stops guiding projectiles. It then clears the
     * villain's flags 1, 2 and 16 and its golpe id, and resets its body damage to meleePadrao.
     * Helper entities in auxiliares are left for limpar.
     */
    public void pararTudo() {
        MenteVilaoEntity v = s.vilaoEntidade();
        if (golpe != null && v != null) golpe.encerrar(v, false);
        golpe = null;
        if (evento != null) evento.cancelar();
        evento = null;
        guias.clear();
        if (v != null) {
            v.definirFlag(1, false);
            v.definirFlag(2, false);
            v.definirFlag(16, false);
            v.definirGolpe("");
            if (v.meleePadrao() != null) v.definirDanoCorpo(v.meleePadrao());
        }
    }

    /**
     * Removes every helper entity still found by UUID in the mind level, then forgets both the
     * helper list and the guided projectile list.
     */
    public void limpar() {
        ServerLevel m = s.nivelMente();
        for (UUID id : auxiliares) {
            Entity e = TmSessao.entidade(m, id);
            if (e != null) e.m_146870_();
        }
        auxiliares.clear();
        guias.clear();
    }

    /**
     * Only the self-destruct event reacts: its escudoMax is multiplied by fator. Other events and
     * the running attack are unaffected.
     */
    public void reescalar(double fator) {
        if (evento instanceof EventoAutodestruicao a) a.escudoMax = a.escudoMax.multiply(BigDecimal.valueOf(fator), MC);
    }

    /**
     * True only while the villain is split into pieces, the one event that hides it.
     */
    public boolean vilaoEscondidoPermitido() {
        return evento instanceof EventoPedacos;
    }

    /**
     * HUD data for the active event. A -1 in a numeric field and an empty objetivo mean the value
     * is absent, as in NADA.
     */
    public record Painel(float vidaOverride, float escudo, int contagem, String objetivo,
                         int prog, int meta) {
        static final Painel NADA = new Painel(-1, -1, -1, "", 0, 0);
    }

    public Painel painel() {
        return evento == null ? Painel.NADA : evento.painel();
    }

    /**
     * Hook for damage dealt to the player. It counts only when the attacker is this session's
     * villain and an attack is running. Golpe.acertou decides whether the hit is credited, and it
     * returns false during a warning except for investida.
     */
    public boolean registrarAcertoNoJogador(LivingEntity atacante) {
        MenteVilaoEntity v = s.vilaoEntidade();
        if (golpe == null || v == null || atacante != v) return false;
        return golpe.acertou();
    }

    /**
     * Hook for damage taken by the villain. It restarts the regeneration delay, ends a visible
     * regeneration with an end cue, and forwards the amount to the running attack, which uses it
     * to interrupt a bola and to shorten a grab.
     */
    public void vilaoAtingido(LivingEntity alvo, BigDecimal valor) {
        MenteVilaoEntity v = s.vilaoEntidade();
        if (alvo == null || alvo != v) return;
        ultimoDanoVilao = agora();
        if (regenerando) {
            regenerando = false;
            cueJ("regenerando", "fim", v, v.m_20182_(), net.minecraft.world.phys.Vec3.f_82478_, 0, 0, s.corAmbiente, "");
        }
        if (golpe != null) golpe.vilaoApanhou(valor);
    }

    /**
     * Only records the zero. Processing is deferred to tick so that it waits for any cinematic on
     * the villain to finish.
     */
    public void zerou() {
        this.zeroPendente = true;
    }

    /**
     * A helper reached zero: it leaves the tracking list, m_146870_ is called on it, and the
     * active event can update its own list.
     */
    public void auxiliarZerou(MenteVilaoEntity aux) {
        auxiliares.remove(aux.m_20148_());
        aux.m_146870_();
        if (evento != null) evento.auxiliarCaiu(aux);
    }

    /**
     * The moon target was destroyed. Only an active EventoLua reacts, and it denies the
     * transformation.
     */
    public void alvoDestruido(AlvoMentalEntity alvo) {
        auxiliares.remove(alvo.m_20148_());
        if (evento instanceof EventoLua lua) lua.destruida();
    }

    /**
     * Registers a new projectile for homing while a disco attack runs. It is steered for 60 time
     * units at a speed taken from the length of its m_20184_ vector, floored at 0.6.
     */
    public void projetilNasceu(AbstractKiProjectile proj) {
        if (golpe != null && "disco".equals(golpe.g.tipo)) {
            guias.add(new Guia(proj.m_20148_(), agora() + 60L, Math.max(0.6, proj.m_20184_().m_82553_())));
        }
    }

    /**
     * Returns true when the self-destruct shield took the damage, and false when no such event is
     * active.
     */
    public boolean absorverNoEscudo(BigDecimal valor) {
        if (evento instanceof EventoAutodestruicao a) {
            a.absorver(valor);
            return true;
        }
        return false;
    }

    public boolean autodestruicaoAtiva() {
        return evento instanceof EventoAutodestruicao;
    }

    /**
     * Resolves the villain reaching zero health. Outside LUTA it does nothing, and with no phase
     * definition the result is a victory. An active event may swallow the zero. Otherwise the
     * phase's aoZerar event starts: lua, autodestruicao, or pedacos while voltasPedacos is below
     * maxVoltas. An unknown or exhausted type, or a missing aoZerar, advances to the next phase.
     */
    private void processarZero() {
        VilaoDef.FaseDef f = s.faseDef();
        if (s.fase() != com.dragonminez.champions.treinamentomental.comum.TmFase.LUTA) return;
        if (f == null) {
            s.finalizar(TmResultado.VITORIA);
            return;
        }
        if (evento != null && evento.tratarZero()) return;
        VilaoDef.EventoDef z = f.aoZerar;
        if (z != null && z.tipo != null && !z.tipo.isBlank()) {
            // The running attack is ended non-naturally before a zero event takes over, which
            // resets the villain's charge, flags and control.
            if (golpe != null) {
                MenteVilaoEntity v = s.vilaoEntidade();
                if (v != null) golpe.encerrar(v, false);
                golpe = null;
            }
            switch (z.tipo) {
                case "lua" -> { evento = new EventoLua(z); return; }
                case "autodestruicao" -> { evento = new EventoAutodestruicao(z); return; }
                // There is no return when the limit is reached, so control leaves the switch and
                // falls through to avancarFase below.
                case "pedacos" -> { if (voltasPedacos < z.maxVoltas) { evento = new EventoPedacos(z); return; } }
                default -> {}
            }
        }
        avancarFase(1.0);
    }

    /**
     * Ends the fight in victory when there is no next phase; otherwise it starts the transition.
     * fatiaMult is passed through, and the shield break uses fatiaSeInterrompido here.
     */
    private void avancarFase(double fatiaMult) {
        String prox = proximaFase();
        if (prox.isEmpty()) s.finalizar(TmResultado.VITORIA);
        else s.iniciarTransicao(prox, fatiaMult);
    }

    /**
     * An explicit proxima wins but must name an existing phase; if it does not, the result is
     * empty and the fight ends. Without proxima, the phase after the current one in s.vilao.fases
     * is used, and the last phase yields an empty result.
     */
    private String proximaFase() {
        VilaoDef.FaseDef f = s.faseDef();
        if (f == null) return "";
        if (f.proxima != null && !f.proxima.isBlank()) {
            return s.vilao.fase(f.proxima) == null ? "" : f.proxima;
        }
        int i = s.vilao.indiceFase(f.id);
        if (i >= 0 && i + 1 < s.vilao.fases.size()) return s.vilao.fases.get(i + 1).id;
        return "";
    }

    /**
     * Runs the phase passives each tick. regenerar heals only on ticks where agora is a multiple
     * of 20, after pd.apos without damage and below 99.9% health; vidaFaseMax 10000 with
     * porSegundo 0.01 heals 100 per pulse. teleporte fires only between attacks and reschedules
     * itself with entre.
     */
    private void passivas(ServerPlayer p, MenteVilaoEntity v) {
        VilaoDef.FaseDef f = s.faseDef();
        if (f == null) return;
        long agora = agora();
        for (VilaoDef.PassivaDef pd : f.passivas) {
            if ("regenerar".equals(pd.tipo)) {
                if (agora - ultimoDanoVilao >= pd.apos && s.fracaoVilao() < 0.999 && (agora % 20L) == 0L) {
                    if (!regenerando) {
                        regenerando = true;
                        cueJ("regenerando", "inicio", v, v.m_20182_(), net.minecraft.world.phys.Vec3.f_82478_, 0, 0, s.corAmbiente, "");
                    }
                    BigDecimal cura = s.vidaFaseMax.multiply(BigDecimal.valueOf(pd.porSegundo), MC);
                    // Entities managed by the exact service heal by the BigDecimal amount; others
                    // receive the float value through m_5634_.
                    if (ChampionsExactHealthService.isManaged(v)) {
                        ChampionsExactHealthService.heal(v, cura);
                    } else {
                        v.m_5634_(cura.floatValue());
                    }
                }
            } else if ("teleporte".equals(pd.tipo) && golpe == null && agora >= proximoTeleporte) {
                proximoTeleporte = agora + entre(pd.intervaloMin, pd.intervaloMax);
                // The destination lies on a circle of radius pd.distancia around the player at a
                // random angle. It is 3 higher with a 30% chance and never below Y 64.0.
                double a = rnd.nextDouble() * Math.PI * 2.0;
                double alto = rnd.nextDouble() < 0.3 ? 3.0 : 0.0;
                net.minecraft.world.phys.Vec3 alvo = p.m_20182_().m_82520_(
                        Math.cos(a) * pd.distancia, alto, Math.sin(a) * pd.distancia);
                alvo = new net.minecraft.world.phys.Vec3(alvo.f_82479_,
                        Math.max(64.0, alvo.f_82480_), alvo.f_82481_);
                net.minecraft.world.phys.Vec3 de = v.m_20182_();
                CombatTeleport.move(v, alvo.f_82479_, alvo.f_82480_, alvo.f_82481_);
                v.m_21391_(p, 360f, 360f);
                TmSessao.som(v.m_9236_(), alvo, "dragonminez:tp_short", 1f, 1.2f);
                // The cue carries both the old and the new position.
                cueJ("golpe_exec", "teleporte", v, de, alvo, 0f, 4, s.corAmbiente, "");
            }
        }
    }

    /**
     * Closes a tail window whose deadline has passed, resetting the hit count and clearing flag
     * 16.
     */
    private void tickCauda(MenteVilaoEntity v) {
        if (caudaAte >= 0L && agora() > caudaAte) {
            caudaAte = -1L;
            caudaGolpes = 0;
            if (v != null) v.definirFlag(16, false);
        }
    }

    /**
     * Opens a 50-tick window in which three tail hits cut the tail. It requires a phase with cauda
     * above 0 and a MenteGiganteEntity villain. The objective cue sits 3.6 backward along the
     * direction built from f_20883_ and 2.6 up.
     */
    private void abrirCauda(MenteVilaoEntity v) {
        VilaoDef.FaseDef f = s.faseDef();
        if (f == null || f.cauda <= 0.0 || !(v instanceof MenteGiganteEntity)) return;
        caudaAte = agora() + 50L;
        caudaGolpes = 0;
        v.definirFlag(16, true);
        net.minecraft.world.phys.Vec3 atras = v.m_20182_()
                .m_82549_(net.minecraft.world.phys.Vec3.m_82498_(0, v.f_20883_).m_82490_(-3.6))
                .m_82520_(0, 2.6, 0);
        cueJ("objetivo", "cauda_exposta", v, atras, net.minecraft.world.phys.Vec3.f_82478_,
                1.2f, 50, 0xFFE070, "");
    }

    /**
     * Damage multiplier for tail hits. It is the phase cauda value while the window is open;
     * otherwise it is 1.5, which also applies when the phase has no tail.
     */
    public double multCauda() {
        VilaoDef.FaseDef f = s.faseDef();
        boolean aberta = caudaAte >= 0L && agora() <= caudaAte;
        if (!aberta || f == null || f.cauda <= 0.0) return 1.5;
        return f.cauda;
    }

    /**
     * Counts a tail hit made inside the open window during LUTA. The third hit closes the window,
     * removes 15% of vidaFaseMax while leaving at least 1 health, breaks posture, stuns for 80 and
     * reports the objective; vidaFaseMax 20000 removes 3000. The second cut in a phase advances
     * it.
     */
    public void caudaAtingida(MenteGiganteEntity g, Entity atacante) {
        if (caudaAte < 0L || agora() > caudaAte || s.fase() != com.dragonminez.champions.treinamentomental.comum.TmFase.LUTA) return;
        caudaGolpes++;
        if (caudaGolpes < 3) return;
        caudaAte = -1L;
        caudaGolpes = 0;
        g.definirFlag(16, false);

        BigDecimal atual = TmSessao.vidaDe(g);
        BigDecimal corte = s.vidaFaseMax.multiply(BigDecimal.valueOf(0.15), MC);
        aplicarVidaAtual(g, atual.subtract(corte).max(BigDecimal.ONE));
        // Posture errors are ignored so the cut still completes.
        try { ChampionsPostureService.breakPosture(g); }
        catch (RuntimeException ignored) {}
        g.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), 80, 0, false, false, true));
        cueJ("objetivo", "cauda_cortada", g, g.m_20182_(), net.minecraft.world.phys.Vec3.f_82478_,
                0f, 60, 0xFFE070, "");
        TmSessao.som(g.m_9236_(), g.m_20182_(), "dragonminez:vegeta_oozaru_death", 1.4f, 1f);
        s.foco.objetivo(s.rt());
        s.contar("caudas", 1);
        caudasFase++;
        if (caudasFase >= 2) avancarFase(1.0);
    }

    /**
     * Sets current health through the exact service when that service manages the entity, and
     * otherwise as a float floored at 1.
     */
    private static void aplicarVidaAtual(LivingEntity e, BigDecimal valor) {
        if (ChampionsExactHealthService.isManaged(e)) {
            ChampionsExactHealthService.setCurrent(e, ExactNumericPolicy.normalizeComputedDecimal(valor));
        } else {
            e.m_21153_(Math.max(1f, valor.floatValue()));
        }
    }

    /**
     * Steers each guided projectile toward the player's mid-height. The new velocity keeps 82% of
     * the old one and adds 18% of the guide speed toward the target, then is rescaled to exactly
     * the guide speed, so the projectile turns gradually without speeding up. Every guide is
     * dropped once the player has used an evasive within the last 20, and a single guide is
     * dropped when it expires or its entity is gone.
     */
    private void tickGuias(ServerPlayer p) {
        if (guias.isEmpty() || p == null) return;
        ServerLevel m = s.nivelMente();
        long agora = agora();
        boolean perdeu = agora - s.ultimoEvasivo() < 20L;
        var it = guias.iterator();
        while (it.hasNext()) {
            Guia g = it.next();
            Entity e = TmSessao.entidade(m, g.id());
            if (e == null || !e.m_6084_() || agora > g.ate() || perdeu) { it.remove(); continue; }
            net.minecraft.world.phys.Vec3 dir = p.m_20182_().m_82520_(0, p.m_20206_() * 0.5, 0).m_82546_(e.m_20182_());
            // A projectile already at the target point is skipped, which avoids normalizing a zero
            // vector.
            if (dir.m_82556_() < 1e-4) continue;
            net.minecraft.world.phys.Vec3 nova = e.m_20184_().m_82490_(0.82)
                    .m_82549_(dir.m_82541_().m_82490_(g.vel() * 0.18));
            if (nova.m_82556_() > 1e-6) nova = nova.m_82541_().m_82490_(g.vel());
            e.m_20256_(nova);
            e.f_19864_ = true;
            e.f_19812_ = true;
        }
    }

    /**
     * Spawns and tracks a helper copy of the villain with the given forma and papel byte. Health
     * is set to vida, at least 1, through the exact service, or as a float attribute capped at
     * 1e9. All four damage values come from s.bruto(danoFrac), and ritmo is one below the
     * session's but at least 1. With ia false, m_21557_(true) is called and no target is set. It
     * returns null without a level or a player.
     */
    MenteVilaoEntity gerarAuxiliar(String formaId, byte papel, net.minecraft.world.phys.Vec3 pos,
                                   BigDecimal vida, double danoFrac, boolean ia) {
        ServerLevel m = s.nivelMente();
        ServerPlayer p = s.jogador();
        if (m == null || p == null) return null;
        VilaoDef.FormaDef forma = s.vilao.forma(formaId);
        MenteVilaoEntity a = new MenteVilaoEntity(TmEntidades.VILAO, m);
        a.configurarSessao(s.id, s.jogadorId, s.vilao.id, papel);
        a.aplicarForma(formaId, forma, s.corAmbiente, 1f, Math.max(1, s.nd.ritmo - 1));
        a.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, rnd.nextFloat() * 360f, 0);
        if (!ia) a.m_21557_(true);
        ChampionsInstanceService.bind(a, s.instancia, true);
        m.m_7967_(a);

        if (ChampionsExactHealthService.isManaged(a)) {
            ChampionsExactHealthService.setMaximum(
                    a, ExactNumericPolicy.normalizeComputedDecimal(vida).max(BigDecimal.ONE));
            ChampionsExactHealthService.setCurrent(
                    a, ExactNumericPolicy.normalizeComputedDecimal(vida).max(BigDecimal.ONE));
        } else if (a.m_21051_(Attributes.f_22276_) != null) {
            a.m_21051_(Attributes.f_22276_).m_22100_(Math.min(1e9, vida.doubleValue()));
            a.m_21153_(a.m_21233_());
        }
        BigDecimal dano = s.bruto(danoFrac);
        a.meleePadrao(dano);
        a.definirDanoCorpo(dano);
        a.definirDanoKi(dano);
        a.danoProjetil(dano);
        if (ia) a.m_6710_(p);
        auxiliares.add(a.m_20148_());
        return a;
    }

    /**
     * Counts the ids that still resolve to a LivingEntity for which m_6084_ is true; an entity
     * that cannot be found counts as dead.
     */
    private int vivos(List<UUID> ids) {
        ServerLevel m = s.nivelMente();
        int n = 0;
        for (UUID id : ids) {
            if (TmSessao.entidade(m, id) instanceof LivingEntity le && le.m_6084_()) n++;
        }
        return n;
    }

    /** Dano direto no jogador, reduzido se ele estiver em guarda de frente para o vilao. */
    boolean ferir(ServerPlayer p, MenteVilaoEntity v, double fracao, String modo) {
        // Zero or negative fractions deal nothing and report no hit.
        if (fracao <= 0.0) return false;
        // fracao is scaled by assinaturaMult first and then by guardaFator when guarding. Guarding
        // requires blocking and a facing dot product above 0.3 toward the villain, roughly within
        // 72 degrees. With assinaturaMult 1.5 and guardaFator 0.5, a fracao of 0.2 becomes 0.3 and
        // then 0.15.
        double f = fracao * s.nd.assinaturaMult;
        StatsData d = TmJogador.dados(p);
        boolean guarda = d != null && d.getStatus().isBlocking()
                && p.m_20154_().m_82526_(
                        v.m_20182_().m_82546_(p.m_20182_()).m_82541_()) > 0.3;
        if (guarda) {
            f *= s.dados.geral().guardaFator;
            s.foco.guarda(s.rt());
        }
        // Returns the gateway's hurt result, which area uses to set atingiu; modo defaults to
        // TREINO_MENTAL.
        return ChampionsCombatDamageGateway.hurt(v, p, s.bruto(f), true,
                modo == null ? "TREINO_MENTAL" : modo);
    }

    /**
     * One attack in progress. etapa 0 is the warning, 1 the execution and 2 the recovery window,
     * and t counts Golpe ticks from construction. Hits and dodges are judged by timestamps:
     * impacto, or each entry of tiros, is an expected hit time, ultimoAcerto is the last confirmed
     * hit, and s.evasivoEntre looks for an evasive in a window around it.
     */
    final class Golpe {
        final VilaoDef.GolpeDef g;
        final boolean seguimento;
        final int aviso;
        final int exec;
        final int janela;

        int t;
        int etapa;
        boolean nativo;
        boolean emPerigo;
        boolean atingiu;
        boolean julgado;
        boolean interrompido;
        boolean caught;
        long tExecAbs;
        long impacto = -1;
        long ultimoAcerto = -1000;
        net.minecraft.world.phys.Vec3 fixo;
        net.minecraft.world.phys.Vec3 alvoAviso;
        BigDecimal danoNaCarga = BigDecimal.ZERO;
        long presoAte;
        int tFimJanela = Integer.MAX_VALUE;
        int disparos;
        final List<Long> tiros = new ArrayList<>();
        int comboTimer;
        boolean comboNativo;
        boolean pelasCostas;

        /**
         * The warning length is g.aviso scaled by the difficulty avisoFator and the phase
         * avisoFator, except that bola keeps its raw value. Its floor is 4 ticks, or 0 for a
         * follow-up; aviso 30 with factors 0.8 and 0.5 gives 12. janela falls back to s.nd.janela
         * when recuperacao is negative.
         */
        Golpe(VilaoDef.GolpeDef g, boolean seguimento) {
            this.g = g;
            this.seguimento = seguimento;
            this.pelasCostas = proximoCostas;
            proximoCostas = false;
            double fa = s.nd.avisoFator * (s.faseDef() == null ? 1.0 : s.faseDef().avisoFator);
            this.aviso = Math.max(seguimento ? 0 : 4,
                    (int) Math.round(g.aviso * (g.tipo.equals("bola") ? 1.0 : fa)));
            this.exec = Math.max(1, g.execucao);
            this.janela = g.recuperacao >= 0 ? g.recuperacao : s.nd.janela;
        }

        /**
         * Resolves the configured skill name. A blank, null or unknown name gives null, and
         * callers then skip the ki shot.
         */
        DBSagasEntity.KiSkillType skill() {
            try {
                return g.skill == null || g.skill.isBlank()
                        ? null : DBSagasEntity.KiSkillType.valueOf(g.skill);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /**
         * Same lookup for the combo. A null result makes investir and tickCombo do nothing, and
         * barriga then starts no combo.
         */
        DBSagasEntity.ComboType combo() {
            try {
                return g.combo == null || g.combo.isBlank()
                        ? null : DBSagasEntity.ComboType.valueOf(g.combo);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        int cor() {
            return VilaoDef.cor(g.cor, s.corAmbiente);
        }

        /**
         * Starts the warning. It takes external control of the villain, calls m_26573_ on m_21573_
         * and fixes the hold point at fixo. emPerigo is decided here, once, from distance and
         * facing at warning start, and a player outside the zone then receives no dodge credit. It
         * also sends the warning cue with a JSON extra, sets projectile damage, and begins a ki
         * charge or a native cast for ki types.
         */
        void comecar(ServerPlayer p, MenteVilaoEntity v) {
            v.controleExterno(true);
            v.m_21573_().m_26573_();
            v.definirGolpe(g.id);
            v.definirFlag(1, true);
            v.definirFlag(2, false);
            v.m_21391_(p, 360f, 360f);
            fixo = new net.minecraft.world.phys.Vec3(v.m_20185_(),
                    TmArena.acimaDoPiso(v.m_20186_()), v.m_20189_());
            alvoAviso = p.m_20182_().m_82520_(0, p.m_20206_() * 0.5, 0);

            double dist = p.m_20270_(v);
            // Reach per type, each with a margin: area uses raio+1.5 and also needs the player
            // grounded if soChao; agarrao uses alcance+1.5; investida uses alcance+2.5; cegar uses
            // a view-cone test; barriga is never in danger; all other types use distMax+6.
            boolean z = switch (g.tipo) {
                case "area" -> dist <= g.raio + 1.5 && (!g.soChao || noChao(p));
                case "agarrao" -> dist <= g.alcance + 1.5;
                case "investida" -> dist <= g.alcance + 2.5;
                case "cegar" -> olhando(p, v, g.cone);
                case "barriga" -> false;
                default -> dist <= g.distMax + 6.0;
            };
            emPerigo = z;
            String extra = "{\"forma\":\"" + g.forma + "\",\"largura\":" + Math.max(0.5f, g.tamanho)
                    + ",\"perfeita\":" + s.emPassos(g.perfeita)
                    + ",\"nome\":\"" + g.chaveNome() + "\",\"tipo\":\"" + g.tipo + "\"}";
            // Cue radius: raio for area, cegar and barriga, alcance for agarrao and investida, and
            // tamanho for the rest.
            float raio = g.tipo.equals("area") || g.tipo.equals("cegar") || g.tipo.equals("barriga")
                    ? (float) g.raio
                    : (g.tipo.equals("agarrao") || g.tipo.equals("investida") ? (float) g.alcance : g.tamanho);
            cueJ("golpe_aviso", g.id, v, olho(v), alvoAviso, raio, aviso, cor(), extra);
            TmSessao.som(v.m_9236_(), v.m_20182_(), g.som, 1.2f, 1f);
            if (g.fala != null && !g.fala.isBlank()) s.fala(v, g.fala, 50);

            v.danoProjetil(s.bruto(g.dano * s.nd.assinaturaMult));
            DBSagasEntity.KiSkillType sk = skill();
            if (g.tipo.equals("feixe") && sk != null) {
                // A feixe with a skill first tries the villain's native cast, which uses aviso as
                // its charge time. If the cast is refused, it falls back to a plain ki charge and
                // fires in entrarExec.
                nativo = v.lancarNativo(sk, g.tamanho, cor(), cor(), aviso);
                if (!nativo) v.setKiCharge(true);
            } else if (g.tipo.equals("bola") || g.tipo.equals("raio")
                    || g.tipo.equals("disco") || g.tipo.equals("doce")
                    || g.tipo.equals("rajada")) {
                v.setKiCharge(true);
            }
            // A bola is held 2.0 higher than the villain's starting spot during its warning and
            // execution.
            if (g.tipo.equals("bola")) fixo = fixo.m_82520_(0, 2.0, 0);
            if (aviso == 0) entrarExec(p, v);
        }

        /**
         * Advances one tick in the current stage; the recovery stage ends naturally once t reaches
         * tFimJanela.
         */
        void tick(ServerPlayer p, MenteVilaoEntity v) {
            t++;
            if (etapa == 0) tickAviso(p, v);
            else if (etapa == 1) tickExec(p, v);
            else if (t >= tFimJanela) encerrar(v, true);
        }

        /**
         * Pins the villain in place: it calls m_26573_ on m_21573_, snaps the villain back to fixo
         * once m_82557_ exceeds 0.09, and zeroes its motion.
         */
        private void segurar(MenteVilaoEntity v) {
            v.m_21573_().m_26573_();
            if (fixo != null && v.m_20182_().m_82557_(fixo) > 0.09) {
                v.m_7678_(fixo.f_82479_, fixo.f_82480_, fixo.f_82481_,
                        v.m_146908_(), v.m_146909_());
            }
            v.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        }

        private void tickAviso(ServerPlayer p, MenteVilaoEntity v) {
            // Investida nao fica presa ao ponto fixo durante a carga; os demais golpes ficam.
            if (!g.tipo.equals("investida")) segurar(v);
            v.m_21391_(p, 360f, 360f);
            // A native cast that stopped before the warning ended counts as an interruption.
            if (nativo && !v.isCasting()) { interromper(p, v); return; }
            // A bola is interrupted once the damage taken during its charge reaches interromper
            // times vidaFaseMax; 0.08 of 10000 is 800.
            if (g.tipo.equals("bola") && g.interromper > 0.0
                    && danoNaCarga.compareTo(s.vidaFaseMax
                    .multiply(BigDecimal.valueOf(g.interromper), MC)) >= 0) {
                interromper(p, v);
                return;
            }
            if (t >= aviso) entrarExec(p, v);
        }

        /**
         * Switches to execution, ends the charge and performs the type's first action. For
         * projectile types, impacto estimates arrival as distance over ki speed, clamped to 2..30
         * for feixe and doce and to 4..60 for bola, which also uses its velocidade. A bola 20
         * blocks away at speed 1.0 with velocidade 0.5 gives 40.
         */
        private void entrarExec(ServerPlayer p, MenteVilaoEntity v) {
            etapa = 1;
            tExecAbs = agora();
            v.definirFlag(1, false);
            v.setKiCharge(false);
            v.m_21391_(p, 360f, 360f);

            double dist = p.m_20270_(v);
            DBSagasEntity.KiSkillType sk = skill();
            switch (g.tipo) {
                case "feixe" -> {
                    if (!nativo && sk != null) disparar(p, v, sk);
                    impacto = tExecAbs + Math.max(2, Math.min(30,
                            Math.round(dist / Math.max(0.6, v.getKiBlastSpeed()))));
                }
                case "bola" -> {
                    if (sk != null) {
                        // A bola fires at a speed scaled by velocidade, and the previous speed is
                        // restored right after so later shots are unchanged.
                        float antes = v.getKiBlastSpeed();
                        if (g.velocidade > 0) v.setKiBlastSpeed((float) (antes * g.velocidade));
                        disparar(p, v, sk);
                        v.setKiBlastSpeed(antes);
                    }
                    impacto = tExecAbs + Math.max(4, Math.min(60, Math.round(dist
                            / Math.max(0.3, v.getKiBlastSpeed()
                            * Math.max(0.2, g.velocidade)))));
                }
                case "doce" -> {
                    if (sk != null) disparar(p, v, sk);
                    impacto = tExecAbs + Math.max(2, Math.min(30,
                            Math.round(dist / Math.max(0.6, v.getKiBlastSpeed()))));
                }
                case "investida" -> investir(p, v, false);
                case "area" -> area(p, v);
                case "agarrao" -> agarrar(p, v);
                case "cegar" -> cegar(p, v);
                case "barriga" -> barriga(p, v);
                default -> {}
            }

            cueJ("golpe_exec", g.id, v, olho(v), p.m_20182_(), g.tamanho, exec, cor(), "");
            TmSessao.som(v.m_9236_(), v.m_20182_(), g.somExec, 1.2f, 1f);
        }

        /**
         * te is the time since execution began. Volley types fire once every intervalo until
         * quantidade shots. Each shot records an expected hit time from distance over an adjusted
         * speed (raio times 3, disco times 1.2), clamped to 1..20.
         */
        private void tickExec(ServerPlayer p, MenteVilaoEntity v) {
            long agora = agora();
            int te = (int) (agora - tExecAbs);
            DBSagasEntity.KiSkillType sk = skill();

            switch (g.tipo) {
                case "raio", "rajada", "disco" -> {
                    if (disparos < g.quantidade && te % Math.max(1, g.intervalo) == 0) {
                        segurar(v);
                        v.m_21391_(p, 360f, 360f);
                        if (sk != null) disparar(p, v, sk);
                        double vel = v.getKiBlastSpeed() * (g.tipo.equals("raio") ? 3.0
                                : (g.tipo.equals("disco") ? 1.2 : 1.0));
                        tiros.add(agora + Math.max(1, Math.min(20,
                                Math.round(p.m_20270_(v) / Math.max(0.6, vel)))));
                        disparos++;
                    } else segurar(v);
                    julgarTiros(p);
                }
                case "investida" -> tickCombo(p, v, te);
                case "agarrao" -> tickPreso(p, v, agora);
                case "barriga" -> tickCombo(p, v, te);
                default -> segurar(v);
            }

            // Single-impact types are judged 6 after impacto, which gives late hit reports time to
            // arrive.
            if (impacto >= 0 && !julgado && agora >= impacto + 6L) {
                julgar(p);
            }
            // Execution ends once exec has elapsed, any grab has released, and any native combo
            // has finished or had 20 extra ticks. Anything not yet judged is judged before the
            // recovery window opens.
            boolean fimExec = te >= exec
                    && (!g.tipo.equals("agarrao") || !caught || agora >= presoAte)
                    && (!comboNativo || !v.isComboing() || te >= exec + 20);
            if (fimExec) {
                if (!julgado && impacto < 0 && tiros.isEmpty()) julgar(p);
                if (!tiros.isEmpty()) julgarTiros(p);
                abrirJanela(p, v);
            }
        }

        /**
         * Faces the player, colours the skill with cor() and runs it through SkillManager with the
         * player as the target.
         */
        private void disparar(ServerPlayer p, MenteVilaoEntity v, DBSagasEntity.KiSkillType sk) {
            v.m_21391_(p, 360f, 360f);
            v.m_146922_(v.m_6080_());
            v.setSkillColors(cor(), cor());
            SkillManager.execute(sk.getId(), v, p);
        }

        /**
         * Each shot is judged 6 after its expected hit. A hit reported from 3 before to 6 after
         * counts. Otherwise, if the player started in danger, the shot is a dodge, and it is
         * perfect when an evasive fell between perfeita+2 before and 2 after; imp 100 with
         * perfeita 5 checks 93..102.
         */
        private void julgarTiros(ServerPlayer p) {
            long agora = agora();
            Iterator<Long> it = tiros.iterator();
            while (it.hasNext()) {
                long imp = it.next();
                if (agora < imp + 6L) continue;
                it.remove();
                boolean acertou = ultimoAcerto >= imp - 3L
                        && ultimoAcerto <= imp + 6L;
                if (acertou) {
                    atingiu = true;
                } else if (emPerigo) {
                    boolean perfeita = s.evasivoEntre(
                            imp - g.perfeita - 2L,
                            imp + 2L);
                    esquivou(perfeita, p);
                }
            }
            // The volley is marked judged once all shots are fired and resolved.
            if (disparos >= g.quantidade && tiros.isEmpty()) julgado = true;
        }

        /**
         * Judges a single impact once. A landed hit, a player outside the zone at warning start,
         * or a barriga attack gives no dodge. Without impacto, the execution start time is used.
         */
        private void julgar(ServerPlayer p) {
            julgado = true;
            if (atingiu || !emPerigo || g.tipo.equals("barriga")) return;
            long imp = impacto >= 0 ? impacto : tExecAbs;
            boolean perfeita = s.evasivoEntre(
                    imp - g.perfeita - 2L,
                    imp + 2L);
            esquivou(perfeita, p);
        }

        private void esquivou(boolean perfeita, ServerPlayer p) {
            DiretorVilao.this.invokeEsquiva(perfeita, p);
        }

        /**
         * Opens the recovery window once, with 20 extra ticks after an interruption. It restores
         * body damage and may open the tail. A caught cegar, or a caught doce on a stunned player,
         * chains at once into g.seguir as a follow-up, and after cegar that follow-up starts from
         * behind.
         */
        private void abrirJanela(ServerPlayer p, MenteVilaoEntity v) {
            if (etapa >= 2) return;
            etapa = 2;
            tFimJanela = t + janela + (interrompido ? 20 : 0);
            restaurarCorpo(v);
            v.definirFlag(2, true);
            cueJ("golpe_fim", g.id, v, v.m_20182_(), net.minecraft.world.phys.Vec3.f_82478_,
                    0f, janela, cor(), "");
            if (g.abreCauda) abrirCauda(v);
            if (g.seguir != null && !g.seguir.isBlank() && seguirAgora(p)) {
                VilaoDef.GolpeDef prox = s.vilao.golpes.get(g.seguir);
                if (prox != null) {
                    // encerrar with natural false leaves golpe set, so it is cleared here before
                    // iniciar installs the follow-up.
                    encerrar(v, false);
                    golpe = null;
                    proximoCostas = g.tipo.equals("cegar");
                    iniciar(p, v, prox, true);
                }
            }
        }

        private boolean seguirAgora(ServerPlayer p) {
            if (g.tipo.equals("cegar")) return caught;
            if (g.tipo.equals("doce")) return caught && p.m_21023_(MainEffects.STUN.get());
            return false;
        }

        /**
         * Cuts the attack short into its recovery window. For a bola the villain also loses 5% of
         * vidaFaseMax, keeping at least 1 health, is stunned for 60 and has its posture broken.
         * julgado is set so no dodge is awarded, and tExecAbs is rewound by exec so the execution
         * reads as already elapsed.
         */
        private void interromper(ServerPlayer p, MenteVilaoEntity v) {
            interrompido = true;
            if (v.isCasting()) v.stopCasting();
            v.setKiCharge(false);
            v.definirFlag(1, false);
            s.foco.interrompeu(s.rt());
            cueJ("objetivo", "interrompido", v, v.m_20182_(), net.minecraft.world.phys.Vec3.f_82478_,
                    0f, 30, cor(), "{\"golpe\":\"" + g.id + "\"}");
            if (g.tipo.equals("bola")) {
                BigDecimal atual = TmSessao.vidaDe(v);
                aplicarVidaAtual(v, atual.subtract(s.vidaFaseMax
                        .multiply(BigDecimal.valueOf(0.05), MC)).max(BigDecimal.ONE));
                v.m_7292_(new MobEffectInstance(
                        MainEffects.STUN.get(), 60, 0, false, false, true));
                try { ChampionsPostureService.breakPosture(v); }
                catch (RuntimeException ignored) {}
                TmSessao.som(v.m_9236_(), v.m_20182_(),
                        "dragonminez:ki_explosion_impact", 1.4f, 1f);
                DiretorVilao.this.cueJ("impacto", "area", v, v.m_20182_(),
                        net.minecraft.world.phys.Vec3.f_82478_, 4f, 10, cor(), "");
                s.foco.objetivo(s.rt());
                s.contar("interrompeu_bola", 1);
            }
            julgado = true;
            etapa = 1;
            tExecAbs = agora() - exec;
            abrirJanela(p, v);
        }

        /**
         * Starts a melee combo. When the player is within alcance+2.5, or the attack comes from
         * behind, the villain teleports to 1.4 from the player, either on its own side or behind
         * along the player's m_20154_. The total dano is split across the hits, so 0.6 over 3 hits
         * is 0.2 each with assinaturaMult 1. impacto is set 2 ahead so the combo is judged soon
         * after.
         */
        private void investir(ServerPlayer p, MenteVilaoEntity v, boolean costas) {
            DBSagasEntity.ComboType c = combo();
            if (c == null) return;
            double dist = p.m_20270_(v);
            if (dist <= g.alcance + 2.5 || pelasCostas) {
                net.minecraft.world.phys.Vec3 lado = pelasCostas
                        ? p.m_20154_().m_82542_(1, 0, 1)
                        : v.m_20182_().m_82546_(p.m_20182_()).m_82542_(1, 0, 1);
                // Fallback direction for when both stand on the same spot.
                if (lado.m_82556_() < 1e-4) lado = new net.minecraft.world.phys.Vec3(1, 0, 0);
                net.minecraft.world.phys.Vec3 destino = p.m_20182_()
                        .m_82549_(lado.m_82541_().m_82490_(pelasCostas ? -1.4 : 1.4));
                net.minecraft.world.phys.Vec3 de = v.m_20182_();
                CombatTeleport.move(v,
                        destino.f_82479_, Math.max(64.0, destino.f_82480_),
                        destino.f_82481_);
                v.m_21391_(p, 360f, 360f);
                TmSessao.som(v.m_9236_(), destino, "dragonminez:tp_short", 1f, 1.1f);
                cueJ("golpe_exec", "arrancada", v, de, destino, 0f, 4, cor(), "");
            }
            int acertos = g.acertos > 0 ? g.acertos : ACERTOS_COMBO.getOrDefault(c.name(), 3);
            if (g.dano > 0.0) {
                v.definirDanoCorpo(s.bruto(g.dano * s.nd.assinaturaMult / Math.max(1, acertos)));
            }
            impacto = agora() + 2L;
            v.startCombo(c.getId());
            comboNativo = v.isComboing();
            comboTimer = 0;
        }

        /**
         * Drives the combo each tick. A native combo advances the villain's own comboTimer while
         * it runs; otherwise a local timer is used, and only until exec elapses.
         */
        private void tickCombo(ServerPlayer p, MenteVilaoEntity v, int te) {
            DBSagasEntity.ComboType c = combo();
            if (c == null) return;
            if (comboNativo) {
                if (v.isComboing()) {
                    ComboManager.handleCombo(v, p, v.getComboId(), ++v.comboTimer);
                }
            } else if (te < exec) {
                ComboManager.handleCombo(v, p, c.getId(), ++comboTimer);
            }
        }

        /**
         * Instant area hit. A giant's circle is centred 2.5 ahead of it. Reach uses horizontal
         * distance, and the height gap must be within 2.0 for ground-only attacks and within raio
         * otherwise. A hit may also stun for atordoa and push the player outward by empurra with
         * 0.35 upward.
         */
        private void area(ServerPlayer p, MenteVilaoEntity v) {
            net.minecraft.world.phys.Vec3 centro = v.m_20182_();
            if (g.forma.equals("circulo") && v instanceof MenteGiganteEntity) {
                centro = centro.m_82549_(net.minecraft.world.phys.Vec3
                        .m_82498_(0, v.f_20883_).m_82490_(2.5));
            }
            double dist = Math.sqrt(p.m_20275_(centro.f_82479_, p.m_20186_(), centro.f_82481_));
            boolean pega = dist <= g.raio
                    && (!g.soChao || noChao(p))
                    && Math.abs(p.m_20186_() - centro.f_82480_)
                    <= (g.soChao ? 2.0 : g.raio);
            cueJ("impacto", "area", v, centro, net.minecraft.world.phys.Vec3.f_82478_,
                    (float) g.raio, 12, cor(), "");
            impacto = agora();
            if (!pega) return;
            if (ferir(p, v, g.dano, "TREINO_MENTAL_AREA")) atingiu = true;
            if (g.atordoa > 0) {
                p.m_7292_(new MobEffectInstance(
                        MainEffects.STUN.get(), g.atordoa, 0, false, false, true));
            }
            if (g.empurra > 0.0) {
                net.minecraft.world.phys.Vec3 d = p.m_20182_().m_82546_(centro)
                        .m_82542_(1, 0, 1);
                if (d.m_82556_() < 1e-4) d = new net.minecraft.world.phys.Vec3(1, 0, 0);
                KnockbackHelper.apply(p, d.m_82541_().m_82490_(g.empurra)
                        .m_82520_(0, 0.35, 0));
            }
        }

        /**
         * Grabs the player when within alcance and inside the villain's look cone of g.cone
         * degrees. The hold is g.preso, or s.nd.agarraoTicks, times max(0.5, agarraoTicks/40);
         * agarraoTicks 60 with preso 40 gives 60. A miss still sets impacto so julgar can award
         * the dodge.
         */
        private void agarrar(ServerPlayer p, MenteVilaoEntity v) {
            net.minecraft.world.phys.Vec3 dir = p.m_20182_().m_82546_(v.m_20182_());
            double dist = dir.m_82553_();
            net.minecraft.world.phys.Vec3 olhar = v.m_20154_();
            boolean noCone = dist > 1e-3
                    && olhar.m_82526_(dir.m_82541_())
                    >= Math.cos(Math.toRadians(g.cone / 2.0));
            impacto = agora();
            if (dist > g.alcance || !noCone) return;
            caught = true;
            atingiu = true;
            double fatorNivel = Math.max(0.5, s.nd.agarraoTicks / 40.0);
            int preso = (int) Math.round((g.preso > 0 ? g.preso : s.nd.agarraoTicks) * fatorNivel);
            presoAte = agora() + preso;
            s.foco.dano(0, true, s.rt());
        }

        /**
         * While held, the player is moved to a point in front of the villain, at most 6 high, and
         * is damaged every 10 counted from execution start. On release the player is pushed away
         * by 1.1 with 0.4 upward.
         */
        private void tickPreso(ServerPlayer p, MenteVilaoEntity v, long agora) {
            segurar(v);
            if (!caught) return;
            if (agora >= presoAte) {
                caught = false;
                net.minecraft.world.phys.Vec3 d = p.m_20182_().m_82546_(v.m_20182_())
                        .m_82542_(1, 0, 1);
                if (d.m_82556_() < 1e-4) d = new net.minecraft.world.phys.Vec3(1, 0, 0);
                KnockbackHelper.apply(p, d.m_82541_().m_82490_(1.1).m_82520_(0, 0.4, 0));
                return;
            }
            net.minecraft.world.phys.Vec3 mao = v.m_20182_()
                    .m_82549_(v.m_20154_().m_82542_(1, 0, 1).m_82541_()
                            .m_82490_(v.m_20205_() * 0.5 + 0.9))
                    .m_82520_(0, Math.min(v.m_20206_() * 0.55, 6.0), 0);
            CombatTeleport.move(p, mao.f_82479_, mao.f_82480_, mao.f_82481_);
            p.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            if ((agora - tExecAbs) % 10L == 0L) {
                ferir(p, v, g.danoPorPulso, "TREINO_MENTAL_AGARRAO");
            }
        }

        /**
         * Blinds the player for at least 10 when they look toward the villain within the cone.
         * Looking away counts as a perfect dodge if the player was in danger.
         */
        private void cegar(ServerPlayer p, MenteVilaoEntity v) {
            impacto = agora();
            if (olhando(p, v, g.cone)) {
                caught = true;
                atingiu = true;
                int dur = Math.max(10, g.preso);
                cueJ("cegueira", "taiyoken", v, v.m_20182_(),
                        net.minecraft.world.phys.Vec3.f_82478_, 0f, dur, 0xFFFFFF, "{\"olhando\":true}");
                NetworkHandler.sendToPlayer(new TaiyokenBlindS2C(s.emPassos(dur)), p);
                s.contar("assinaturas_tomadas", 1);
                s.foco.dano(0, true, s.rt());
            } else {
                julgado = true;
                if (emPerigo) invokeEsquiva(true, p);
            }
        }

        /**
         * Turns on the villain's reflexo until max(10, preso) ahead, with g.dano clamped to 0..1.
         * It starts the combo if one is configured and marks the attack judged, so no dodge is
         * awarded.
         */
        private void barriga(ServerPlayer p, MenteVilaoEntity v) {
            v.reflexo(agora() + Math.max(10, g.preso),
                    Math.max(0.0, Math.min(1.0, g.dano)));
            DBSagasEntity.ComboType c = combo();
            if (c != null) {
                v.startCombo(c.getId());
                comboNativo = v.isComboing();
            }
            julgado = true;
        }

        /**
         * Registers a hit on the player. It returns false during the warning except for investida,
         * whose combo can land before execution. A doce stuns the player once and fails the
         * sem_doce challenge, and that catch is also what allows its follow-up.
         */
        boolean acertou() {
            if (etapa == 0 && !g.tipo.equals("investida")) return false;
            ultimoAcerto = agora();
            atingiu = true;
            if (g.tipo.equals("doce") && !caught) {
                caught = true;
                ServerPlayer p = s.jogador();
                if (p != null) {
                    int dur = Math.max(10, g.preso);
                    p.m_7292_(new MobEffectInstance(
                            MainEffects.STUN.get(), dur, 0, false, false, true));
                    cueJ("doce", "doce", p, p.m_20182_(),
                            net.minecraft.world.phys.Vec3.f_82478_, 0f, dur, cor(), "");
                    s.contar("doces", 1);
                    s.falharDesafio("sem_doce");
                }
            }
            return true;
        }

        /**
         * Damage counts toward a bola interruption only during its warning; each hit taken during
         * a grab shortens the hold by 8.
         */
        void vilaoApanhou(BigDecimal valor) {
            if (etapa == 0 && g.tipo.equals("bola")) {
                danoNaCarga = danoNaCarga.add(valor == null ? BigDecimal.ZERO : valor);
            }
            if (g.tipo.equals("agarrao") && caught) presoAte -= 8L;
        }

        private void restaurarCorpo(MenteVilaoEntity v) {
            if (v.meleePadrao() != null) v.definirDanoCorpo(v.meleePadrao());
        }

        /**
         * Resets the villain after the attack. With natural true, when the recovery window has
         * ended, it also clears golpe and schedules the next choice. With natural false it stops
         * an active combo and leaves clearing golpe to the caller.
         */
        void encerrar(MenteVilaoEntity v, boolean natural) {
            restaurarCorpo(v);
            if (v.isCasting()) v.stopCasting();
            if (v.isComboing() && !natural) v.stopCombo();
            v.setKiCharge(false);
            v.definirFlag(1, false);
            v.definirFlag(2, false);
            v.definirGolpe("");
            v.controleExterno(false);
            if (natural) {
                golpe = null;
                espera = intervalo();
            }
        }
    }

    private void invokeEsquiva(boolean perfeita, ServerPlayer p) {
        s.esquivou(perfeita, p.m_20182_());
    }

    /**
     * The player counts as grounded when m_20096_ is true or their Y is within 1.2 above 64.0.
     */
    private static boolean noChao(ServerPlayer p) {
        return p.m_20096_() || p.m_20186_() - 64.0 < 1.2;
    }

    /**
     * True when the player's m_20154_ is within half of cone degrees of the direction from the
     * player's m_146892_ to the villain's m_146892_. Coincident points count as looking.
     */
    private static boolean olhando(ServerPlayer p, LivingEntity v, double cone) {
        net.minecraft.world.phys.Vec3 dir = v.m_146892_().m_82546_(p.m_146892_());
        if (dir.m_82556_() < 1e-4) return true;
        return p.m_20154_().m_82526_(dir.m_82541_())
                >= Math.cos(Math.toRadians(cone / 2.0));
    }

    /**
     * Cue origin placed three quarters of the villain's m_20206_ above its m_20182_.
     */
    private static net.minecraft.world.phys.Vec3 olho(LivingEntity v) {
        return v.m_20182_().m_82520_(0, v.m_20206_() * 0.75, 0);
    }

    /**
     * Scripted phase event. By default it blocks normal villain AI, shows no panel, ignores helper
     * deaths, swallows zero-health so the phase does not advance, and has nothing to clean up.
     */
    abstract class Evento {
        int t;

        abstract void tick(ServerPlayer p, MenteVilaoEntity v);

        boolean bloqueia() { return true; }

        Painel painel() { return Painel.NADA; }

        void auxiliarCaiu(MenteVilaoEntity aux) {}

        boolean tratarZero() { return true; }

        void cancelar() {}
    }

    /**
     * Moon event. The villain rises and charges for e.carga, then a target with vidaTotal times
     * vidaAlvo health flies up for e.subida. If the target survives until carga+subida+abre, the
     * echo starts and the phase advances; destroying it earlier denies the moon.
     */
    final class EventoLua extends Evento {
        final VilaoDef.EventoDef e;
        UUID bola;
        BigDecimal vidaBola = BigDecimal.ONE;
        boolean negada;

        EventoLua(VilaoDef.EventoDef e) {
            this.e = e;
            MenteVilaoEntity v = s.vilaoEntidade();
            if (v != null) {
                v.definirFlag(8, true);
                v.controleExterno(true);
                v.setKiCharge(true);
                cueJ("golpe_aviso", "bola_poder", v, olho(v), olho(v).m_82520_(0, 12, 0),
                        1.4f, e.carga, s.corAmbiente,
                        "{\"forma\":\"bola\",\"nome\":\"treinamento_mental.golpe.bola_poder\",\"tipo\":\"lua\"}");
                TmSessao.som(v.m_9236_(), v.m_20182_(), e.som, 1.3f, 1f);
                s.fala(v, "treinamento_mental.fala.vegeta.lua", 60);
            }
        }

        @Override
        void tick(ServerPlayer p, MenteVilaoEntity v) {
            t++;
            if (v != null) {
                net.minecraft.world.phys.Vec3 alvo = new net.minecraft.world.phys.Vec3(
                        v.m_20185_(), 70.0, v.m_20189_());
                net.minecraft.world.phys.Vec3 pos = v.m_20182_();
                // Rises 0.25 per tick until near Y 70, and its motion is zeroed on each tick while
                // the villain exists.
                if (pos.f_82480_ < alvo.f_82480_ - 0.2) {
                    v.m_7678_(pos.f_82479_, Math.min(alvo.f_82480_, pos.f_82480_ + 0.25),
                            pos.f_82481_, v.m_146908_(), v.m_146909_());
                }
                v.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
                if (p != null) v.m_21391_(p, 360f, 360f);
            }

            // The target spawns on the single tick where t equals carga, provided the villain
            // exists.
            if (t == e.carga && v != null) {
                ServerLevel m = s.nivelMente();
                AlvoMentalEntity a = new AlvoMentalEntity(TmEntidades.ALVO, m);
                net.minecraft.world.phys.Vec3 de = olho(v).m_82520_(0, 1, 0);
                net.minecraft.world.phys.Vec3 ate = s.centro.m_82520_(0, 16, 0);
                a.configurar(s.id, "bola_poder", 0xFFF2C0, 1.4f, de, ate, e.subida);
                ChampionsInstanceService.bind(a, s.instancia, true);
                m.m_7967_(a);
                vidaBola = s.vidaTotal.multiply(BigDecimal.valueOf(e.vidaAlvo), MC).max(BigDecimal.ONE);
                if (ChampionsExactHealthService.isManaged(a)) {
                    ChampionsExactHealthService.setMaximum(
                            a, ExactNumericPolicy.normalizeComputedDecimal(vidaBola));
                    ChampionsExactHealthService.setCurrent(
                            a, ExactNumericPolicy.normalizeComputedDecimal(vidaBola));
                } else if (a.m_21051_(Attributes.f_22276_) != null) {
                    a.m_21051_(Attributes.f_22276_).m_22100_(Math.min(1e9, vidaBola.doubleValue()));
                    a.m_21153_(a.m_21233_());
                }
                bola = a.m_20148_();
                auxiliares.add(bola);
                v.setKiCharge(false);
                cueJ("alvo", "bola_poder", a, de, ate, 1.4f, e.subida + e.abre, 0xFFF2C0, "");
            }
            if (negada) return;
            // Reaching the end removes the target and its tracking entry, starts the echo
            // (lua_cheia unless e.eco is set) and advances the phase.
            if (t >= e.carga + e.subida + e.abre) {
                Entity b = TmSessao.entidade(s.nivelMente(), bola);
                if (b != null) b.m_146870_();
                auxiliares.remove(bola);
                s.comecarEco(e.eco != null && !e.eco.isBlank() ? e.eco : "lua_cheia", e.ecoDuracao);
                cueJ("objetivo", "lua_aberta", v,
                        s.centro.m_82520_(0, 16, 0), net.minecraft.world.phys.Vec3.f_82478_,
                        0f, e.ecoDuracao, 0xFFF2C0, "");
                evento = null;
                avancarFase(1.0);
            }
        }

        /**
         * negada makes a repeat call do nothing. The fight goes to e.alternativa when that phase
         * exists, and otherwise to the next phase.
         */
        void destruida() {
            if (negada) return;
            negada = true;
            s.foco.objetivo(s.rt());
            s.contar("lua_negada", 1);
            MenteVilaoEntity v = s.vilaoEntidade();
            cueJ("objetivo", "lua_negada", v, s.centro.m_82520_(0, 14, 0),
                    net.minecraft.world.phys.Vec3.f_82478_, 0f, 40, 0xFFF2C0, "");
            evento = null;
            if (e.alternativa != null && !e.alternativa.isBlank()
                    && s.vilao.fase(e.alternativa) != null) {
                s.iniciarTransicao(e.alternativa, 1.0);
            } else avancarFase(1.0);
        }

        /**
         * The shield bar shows the target's remaining health fraction, clamped to 0..1, and the
         * countdown is the time left until the moon opens.
         */
        @Override
        Painel painel() {
            float esc = -1f;
            Entity b = TmSessao.entidade(s.nivelMente(), bola);
            if (b instanceof LivingEntity le) {
                esc = (float) Math.max(0, Math.min(1, TmSessao.vidaDe(le)
                        .divide(vidaBola.max(BigDecimal.ONE), MC).doubleValue()));
            }
            int falta = Math.max(0, e.carga + e.subida + e.abre - t);
            return new Painel(-1f, esc, s.emPassos(falta),
                    "treinamento_mental.objetivo.bola_poder", 0, 1);
        }

        /**
         * Calls m_146870_ on the target if it still exists.
         */
        @Override
        void cancelar() {
            Entity b = TmSessao.entidade(s.nivelMente(), bola);
            if (b != null) b.m_146870_();
        }
    }

    /**
     * Minion event started by eventoInicio. It spawns between 1 and maxLacaios helpers around the
     * player, each with vidaTotal times e.vida health. It blocks normal AI only while the villain
     * is invulnerable until they fall, and it ends when none remain.
     */
    final class EventoLacaios extends Evento {
        final VilaoDef.EventoDef e;
        final List<UUID> ids = new ArrayList<>();
        final int total;
        long proximoTiro;

        EventoLacaios(VilaoDef.EventoDef e, ServerPlayer p) {
            this.e = e;
            int n = Math.max(1, Math.min(s.dados.geral().maxLacaios, e.quantidade));
            this.total = n;
            BigDecimal vida = s.vidaTotal.multiply(BigDecimal.valueOf(e.vida), MC)
                    .max(BigDecimal.ONE);
            for (int i = 0; i < n; i++) {
                // Minions are spaced evenly around a ring of radius 6, plus up to 0.4 radians of
                // jitter; with 4 minions the base angles are 0, 90, 180 and 270 degrees.
                double a = Math.PI * 2.0 * i / n + rnd.nextDouble() * 0.4;
                net.minecraft.world.phys.Vec3 pos = p.m_20182_()
                        .m_82520_(Math.cos(a) * 6.0, 0.5, Math.sin(a) * 6.0);
                MenteVilaoEntity aux = gerarAuxiliar(e.forma, (byte) 1, pos, vida, e.dano, true);
                if (aux != null) {
                    ids.add(aux.m_20148_());
                    DiretorVilao.this.cueJ("golpe_exec", "surge", aux, pos,
                            net.minecraft.world.phys.Vec3.f_82478_, 0f, 10, s.corAmbiente, "");
                }
            }
            TmSessao.som(p.m_9236_(), p.m_20182_(), "dragonminez:tp", 1f, 1f);
            MenteVilaoEntity v = s.vilaoEntidade();
            if (v != null && e.invulneravelAteVencer) {
                v.definirFlag(8, true);
                v.controleExterno(true);
                s.fala(v, "treinamento_mental.fala.cell.juniors", 60);
            }
            proximoTiro = agora() + e.intervaloGolpe;
        }

        @Override
        void tick(ServerPlayer p, MenteVilaoEntity v) {
            t++;
            int vivos = vivos(ids);
            if (v != null && e.invulneravelAteVencer) {
                // Enquanto invulneravel, o vilao fica parado no alto e dispara o golpe do alto
                // a cada intervalo.
                net.minecraft.world.phys.Vec3 alto = s.centro.m_82520_(5, 7, 0);
                // bloqueia is true in this branch, so DiretorVilao.tick returns before its own
                // attack handling, and this event ticks any running golpe itself.
                if (golpe == null) {
                    v.controleExterno(true);
                    v.m_7678_(alto.f_82479_, alto.f_82480_, alto.f_82481_,
                            v.m_146908_(), v.m_146909_());
                    v.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
                    if (p != null) v.m_21391_(p, 360f, 360f);
                } else golpe.tick(p, v);

                // The overhead attack starts again only between attacks and at most once per
                // intervaloGolpe, as a follow-up.
                if (golpe == null && agora() >= proximoTiro && p != null
                        && e.golpeDoAlto != null && !e.golpeDoAlto.isBlank()) {
                    proximoTiro = agora() + e.intervaloGolpe;
                    VilaoDef.GolpeDef g = s.vilao.golpes.get(e.golpeDoAlto);
                    if (g != null) iniciar(p, v, g, true);
                }
            }
            if (vivos == 0) {
                // The juniors_rapido challenge succeeds when every minion falls within meta event
                // ticks.
                if (s.desafio != null && "juniors_rapido".equals(s.desafio.tipo)
                        && t <= s.desafio.meta) s.contar("juniors_ok", 1);
                s.foco.objetivo(s.rt());
                cueJ("objetivo", "juniors", v, v == null ? s.centro : v.m_20182_(),
                        net.minecraft.world.phys.Vec3.f_82478_, 0f, 40, s.corAmbiente, "");
                if (v != null) {
                    v.definirFlag(8, false);
                    // Control is handed back only if no attack is running; a running attack
                    // releases it in encerrar.
                    if (golpe == null) v.controleExterno(false);
                }
                evento = null;
            }
        }

        /**
         * The variants that are not invulnerable run alongside normal attacks.
         */
        @Override
        boolean bloqueia() { return e.invulneravelAteVencer; }

        @Override
        Painel painel() {
            return new Painel(-1f, -1f, -1, "treinamento_mental.objetivo.juniors",
                    total - vivos(ids), total);
        }

        /**
         * Lets the villain's zero go through normal processing during this event.
         */
        @Override
        boolean tratarZero() { return false; }

        /**
         * Calls m_146870_ on the remaining minions; their UUIDs stay in auxiliares for limpar.
         */
        @Override
        void cancelar() {
            ServerLevel m = s.nivelMente();
            for (UUID id : ids) {
                Entity x = TmSessao.entidade(m, id);
                if (x != null) x.m_146870_();
            }
        }
    }

    /**
     * Self-destruct event. The villain charges and swells for e.contagem while a shield of
     * vidaTotal times e.escudo absorbs damage. Breaking the shield stuns the villain and advances
     * the phase with fatiaSeInterrompido; otherwise the explosion hits the player and the phase
     * advances normally.
     */
    final class EventoAutodestruicao extends Evento {
        final VilaoDef.EventoDef e;
        BigDecimal escudoMax;
        BigDecimal escudo;
        boolean acabou;

        EventoAutodestruicao(VilaoDef.EventoDef e) {
            this.e = e;
            escudoMax = s.vidaTotal.multiply(BigDecimal.valueOf(e.escudo), MC)
                    .max(BigDecimal.ONE);
            escudo = escudoMax;
            MenteVilaoEntity v = s.vilaoEntidade();
            if (v != null) {
                v.zerou(false);
                v.controleExterno(true);
                v.setKiCharge(true);
                cueJ("contagem", "autodestruicao", v, v.m_20182_(),
                        net.minecraft.world.phys.Vec3.f_82478_, 0f, e.contagem, s.corAmbiente, "");
                TmSessao.som(v.m_9236_(), v.m_20182_(), e.som, 1.4f, 0.9f);
                s.fala(v, "treinamento_mental.fala.cell.explode", 60);
            }
        }

        /**
         * Subtracts the damage down to zero and counts it as villain damage for the regeneration
         * delay. It is ignored once the event has ended.
         */
        void absorver(BigDecimal valor) {
            if (acabou || valor == null) return;
            escudo = escudo.subtract(valor).max(BigDecimal.ZERO);
            ultimoDanoVilao = agora();
        }

        @Override
        void tick(ServerPlayer p, MenteVilaoEntity v) {
            t++;
            if (v != null) {
                v.m_21573_().m_26573_();
                v.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
                if (t % 10 == 0) {
                    // The scale rises linearly from 1 to 1.35 over the countdown and is reapplied
                    // every 10 ticks; at t 100 of 200 it is 1.175.
                    float inchaco = 1f + 0.35f * Math.min(1f, t / (float) Math.max(1, e.contagem));
                    VilaoDef.FaseDef f = s.faseDef();
                    if (f != null) v.aplicarForma(f.forma, s.vilao.forma(f.forma),
                            s.corAmbiente, inchaco, s.nd.ritmo);
                }
            }
            if (acabou) return;
            // The shield break is checked before the countdown, so breaking the shield on the last
            // tick still counts as a break.
            if (escudo.signum() <= 0) {
                acabou = true;
                s.foco.objetivo(s.rt());
                s.contar("escudo", 1);
                if (v != null) {
                    v.setKiCharge(false);
                    v.m_7292_(new MobEffectInstance(
                            MainEffects.STUN.get(), 40, 0, false, false, true));
                    cueJ("objetivo", "escudo_quebrado", v, v.m_20182_(),
                            net.minecraft.world.phys.Vec3.f_82478_, 0f, 40, s.corAmbiente, "");
                }
                evento = null;
                avancarFase(e.fatiaSeInterrompido);
                return;
            }
            if (t >= e.contagem) {
                acabou = true;
                if (v != null && p != null) {
                    v.setKiCharge(false);
                    cueJ("impacto", "area", v, v.m_20182_(),
                            net.minecraft.world.phys.Vec3.f_82478_, 30f, 30, 0xFFFFFF,
                            "{\"forca\":2}");
                    TmSessao.som(v.m_9236_(), v.m_20182_(),
                            "dragonminez:champions_ultimate_explosion", 2f, 1f);
                    // Divide pelo multiplicador que ferir aplica, para a explosao valer danoExplosao.
                    ferir(p, v, e.danoExplosao / Math.max(0.05, s.nd.assinaturaMult),
                            "TREINO_MENTAL_EXPLOSAO");
                }
                evento = null;
                avancarFase(1.0);
            }
        }

        @Override
        Painel painel() {
            // The shield fraction is clamped to 0..1, and the remaining countdown is converted
            // with emPassos.
            float f = (float) Math.max(0, Math.min(1, escudo.divide(escudoMax, MC).doubleValue()));
            return new Painel(-1f, f, s.emPassos(Math.max(0, e.contagem - t)),
                    "treinamento_mental.objetivo.escudo", 0, 1);
        }
    }

    /**
     * Split event. The villain is hidden and made invulnerable while between 1 and maxAlvos pieces
     * scatter, each with vidaTotal times e.vida health and no AI. Killing all of them before
     * e.prazo wins the fight. Otherwise they return over 20 ticks and the villain comes back with
     * a health slice scaled by e.voltaCom.
     */
    final class EventoPedacos extends Evento {
        final VilaoDef.EventoDef e;
        final List<UUID> ids = new ArrayList<>();
        final int total;
        boolean voltando;
        int tVolta;

        EventoPedacos(VilaoDef.EventoDef e) {
            this.e = e;
            MenteVilaoEntity v = s.vilaoEntidade();
            net.minecraft.world.phys.Vec3 base = v == null ? s.centro : v.m_20182_();
            if (v != null) {
                v.definirFlag(32, true);
                v.definirFlag(8, true);
                v.m_6842_(true);
                v.m_21557_(true);
                v.controleExterno(true);
            }
            int n = Math.max(1, Math.min(s.dados.geral().maxAlvos, e.pedacos));
            total = n;
            BigDecimal vida = s.vidaTotal.multiply(BigDecimal.valueOf(e.vida), MC)
                    .max(BigDecimal.ONE);
            for (int i = 0; i < n; i++) {
                MenteVilaoEntity aux = gerarAuxiliar(e.forma, (byte) 2,
                        base.m_82520_(0, 1, 0), vida, 0.01, false);
                if (aux != null) {
                    double a = Math.PI * 2.0 * i / n;
                    // Each piece is launched outward around a ring at 0.9 with 0.5 upward.
                    aux.m_20334_(Math.cos(a) * 0.9, 0.5, Math.sin(a) * 0.9);
                    aux.m_20242_(true);
                    ids.add(aux.m_20148_());
                }
            }
            DiretorVilao.this.cueJ("objetivo", "pedacos", v, base,
                    net.minecraft.world.phys.Vec3.f_82478_, 0f, e.prazo, s.corAmbiente, "");
            if (v != null) TmSessao.som(v.m_9236_(), base, e.som, 1.4f, 1f);
        }

        @Override
        void tick(ServerPlayer p, MenteVilaoEntity v) {
            t++;
            ServerLevel m = s.nivelMente();
            int vivos = 0;
            for (UUID id : ids) {
                if (TmSessao.entidade(m, id) instanceof MenteVilaoEntity aux && aux.m_6084_()) {
                    vivos++;
                    net.minecraft.world.phys.Vec3 pos = aux.m_20182_();
                    net.minecraft.world.phys.Vec3 vel;
                    // Each tick, a returning piece moves 15% of the gap to a point 1 above the
                    // villain.
                    if (voltando && v != null) {
                        vel = v.m_20182_().m_82520_(0, 1, 0).m_82546_(pos).m_82490_(0.15);
                    } else {
                        // A fleeing piece moves horizontally away from the player at 0.16, plus a
                        // small wobble derived from f_19797_ and m_19879_, and is pushed back
                        // whenever it goes below Y 64.5 or above 72.
                        net.minecraft.world.phys.Vec3 fuga = p == null ? net.minecraft.world.phys.Vec3.f_82478_
                                : pos.m_82546_(p.m_20182_()).m_82542_(1, 0, 1);
                        if (fuga.m_82556_() > 1e-4) fuga = fuga.m_82541_().m_82490_(0.16);
                        double ang = (aux.f_19797_ * 0.11 + aux.m_19879_()) % (Math.PI * 2.0);
                        vel = fuga.m_82520_(Math.cos(ang) * 0.05,
                                Math.sin(aux.f_19797_ * 0.2) * 0.04, Math.sin(ang) * 0.05);
                        if (pos.f_82480_ < 64.5) vel = vel.m_82520_(0, 0.08, 0);
                        if (pos.f_82480_ > 72.0) vel = vel.m_82520_(0, -0.08, 0);
                    }
                    aux.m_20256_(vel);
                    aux.m_6478_(MoverType.SELF, vel);
                    TmArena.conter(aux, s.centro,
                            s.centro.m_82520_(0, 2.0, 0), true);
                }
            }
            // Killing all pieces before the return ends the fight in victory, and doing so before
            // any return also counts pedacos_primeira.
            if (vivos == 0 && !voltando) {
                if (voltasPedacos == 0) s.contar("pedacos_primeira", 1);
                s.foco.objetivo(s.rt());
                evento = null;
                s.finalizar(TmResultado.VITORIA);
                return;
            }
            if (!voltando && t >= e.prazo) {
                voltando = true;
                tVolta = 0;
            }
            // After 20 return ticks the pieces are removed and the villain comes back at full
            // health, with vidaFaseMax = vidaFatia(vidaTotal, fatia * voltaCom), using 0.3 as
            // fatia when there is no phase.
            if (voltando && ++tVolta >= 20) {
                for (UUID id : ids) {
                    Entity x = TmSessao.entidade(m, id);
                    if (x != null) x.m_146870_();
                    auxiliares.remove(id);
                }
                // Counts returns so processarZero stops starting splits after maxVoltas.
                voltasPedacos++;
                if (v != null) {
                    v.definirFlag(32, false);
                    v.definirFlag(8, false);
                    v.m_6842_(false);
                    v.m_21557_(false);
                    v.controleExterno(false);
                    v.zerou(false);
                    VilaoDef.FaseDef f = s.faseDef();
                    s.vidaFaseMax = TmEscala.vidaFatia(s.vidaTotal,
                            (f == null ? 0.3 : f.fatia) * e.voltaCom);
                    BigDecimal max = s.vidaFaseMax;
                    if (ChampionsExactHealthService.isManaged(v)) {
                        ChampionsExactHealthService.setMaximum(
                                v, ExactNumericPolicy.normalizeComputedDecimal(max));
                        ChampionsExactHealthService.setCurrent(
                                v, ExactNumericPolicy.normalizeComputedDecimal(max));
                    } else {
                        v.m_21153_(v.m_21233_());
                    }
                    s.fala(v, "treinamento_mental.fala.boo.volta", 60);
                    cueJ("regenerando", "inicio", v, v.m_20182_(),
                            net.minecraft.world.phys.Vec3.f_82478_, 0f, 20, s.corAmbiente, "");
                }
                evento = null;
            }
        }

        @Override
        Painel painel() {
            int vivos = vivos(ids);
            // The health override shows the surviving fraction, so 2 of 5 pieces gives 0.4, and
            // the progress is the number of pieces destroyed.
            return new Painel(total == 0 ? 0 : (float) vivos / total, -1f,
                    voltando ? 0 : s.emPassos(Math.max(0, e.prazo - t)),
                    "treinamento_mental.objetivo.pedacos", total - vivos, total);
        }

        /**
         * Destroyed pieces leave ids, so the later loops and the panel see only survivors.
         */
        @Override
        void auxiliarCaiu(MenteVilaoEntity aux) {
            ids.remove(aux.m_20148_());
        }

        @Override
        void cancelar() {
            ServerLevel m = s.nivelMente();
            for (UUID id : ids) {
                Entity x = TmSessao.entidade(m, id);
                if (x != null) x.m_146870_();
            }
        }
    }

    /**
     * Start-of-phase hook. Only the lacaios type creates an event; other types and a missing
     * player are ignored.
     */
    public void eventoInicio(VilaoDef.EventoDef e) {
        ServerPlayer p = s.jogador();
        if (e == null || p == null) return;
        if ("lacaios".equals(e.tipo)) evento = new EventoLacaios(e, p);
    }
}
