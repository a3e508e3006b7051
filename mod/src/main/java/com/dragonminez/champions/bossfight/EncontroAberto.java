package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.bossfight.net.BossFightS2C;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * A face de um {@link BossEncounter} exposta a um roteiro: cenas ({@link #cena}), golpes forçados
 * ({@link #forcarGolpe}/{@link #respiro}), virada ({@link #comecarVirada}/{@link #trocarPara}) e a trava
 * do corpo do chefe por fora ({@link #segurarPorFora}).
 *
 * <h3>Múltiplas cenas em paralelo</h3>
 * Um encontro guarda <b>várias</b> cenas vivas ao mesmo tempo (cada <i>sessão</i> com seu elenco e seu
 * palco). O servidor trava o corpo do chefe enquanto <b>alguma</b> sessão está em curso e só o solta
 * quando a <b>última</b> termina. Quem não está numa cena segue jogando normalmente.
 */
public final class EncontroAberto {
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Shared by every encounter, so each session's seq differs from the seq of every other session
     * in this server; pular() finds its session by this number.
     */
    private static final AtomicInteger SEQS = new AtomicInteger(0x01000000);

    /** Teto do elenco enviado por cena. */
    public static final int ELENCO_NO_PACOTE = 24;

    private final BossEncounter enc;
    private final EncontroRegras regras;

    /** Uma cena em curso: quem está, onde fica travado, e quem votou para pular. */
    private static final class Sessao {
        final BossFightDef.Cena cena;
        final long de;
        final int seq;
        /** quem está no palco → onde fica travado. */
        final Map<UUID, Vec3> palco = new LinkedHashMap<>();
        /** quem já votou {@code pular} NESTA sessão. */
        final Set<UUID> votos = new HashSet<>();

        Sessao(BossFightDef.Cena cena, long de, int seq) {
            this.cena = cena;
            this.de = de;
            this.seq = seq;
        }
    }

    private final List<Sessao> sessoes = new ArrayList<>();
    private final Set<UUID> conhecidos = new HashSet<>();
    /**
     * Set at each tick; cena(), abrir() and abrirEm() read the clock again instead, so a scene
     * opened between ticks starts at the current time.
     */
    private long agora;
    // cena timeada aberta (uma de cada vez)
    private BossFightDef.Cena aberta;
    private long abertaDe;
    /**
     * Index of the next event of the open scene to play; tickAberta() only moves it forward.
     */
    private int abertaEv;
    private boolean abertaTrocou;
    private boolean abertaSegura;
    private double abertaSobe;
    /**
     * Boss Y when the open scene began; the rise is measured from here.
     */
    private double sobeY;
    private Runnable abertaHandoff;
    private Runnable abertaFim;
    // cena agendada
    private long pendenteDe = Long.MIN_VALUE;
    private String pendenteCena;
    private boolean pendenteSegura;
    private double pendenteSobe;
    private Runnable pendenteHandoff;
    private Runnable pendenteFim;
    // prisão
    private boolean presoAgora;
    private boolean presoFora;
    /**
     * AI flag read when the hold starts, put back on release.
     */
    private boolean noAiAntes;
    /**
     * Where the boss was when held; it is pulled back here. Null while not held.
     */
    private net.minecraft.world.phys.Vec3 palcoChefe;

    /** Quando o corpo escondido pela cena de queda volta a ficar visível. */
    private long revelarEm = Long.MIN_VALUE;

    EncontroAberto(BossEncounter enc, EncontroRegras regras) {
        this.enc = enc;
        this.regras = regras;
        this.agora = BossFightClock.agora(enc.nivel.m_7654_(), enc.tempoReal);
    }

    // ─── leitura do estado do chefe ──────────────────────────────────────

    /** A entidade viva agora (o corpo troca na virada). */
    public DBSagasEntity corpo() {
        return enc.boss;
    }

    public int fase() {
        return enc.fase;
    }

    public int fases() {
        return enc.def.fases.size();
    }

    public BossFightDef def() {
        return enc.def;
    }

    public boolean fim() {
        return enc.estado == BossEncounter.Estado.FIM;
    }

    public boolean noAviso() {
        return enc.golpes.noAviso();
    }

    /** O golpe correndo agora (id de catálogo). */
    public String golpeAtual() {
        return enc.golpes.golpeAtual();
    }

    /** O alvo do golpe da vez. */
    public net.minecraft.server.level.ServerPlayer alvoGolpe() {
        return enc.golpes.alvoAtual();
    }

    public List<ServerPlayer> elenco() {
        return enc.elencoVivo();
    }

    public boolean noElenco(UUID jogador) {
        return enc.elenco.contains(jogador);
    }

    /** Há alguma cena, timeada ou parada, no ar ou agendada? */
    public boolean ocupado() {
        return aberta != null || !sessoes.isEmpty() || pendenteDe != Long.MIN_VALUE;
    }

    // ─── golpes ──────────────────────────────────────────────────────────

    /** Mete um golpe específico pelo encontro. */
    public void forcarGolpe(String golpeId) {
        enc.forcarGolpe(golpeId);
    }

    /** Dá ao chefe {@code unidades} de descanso a partir de agora. */
    public void respiro(int unidades) {
        enc.golpes.respiro(agora, unidades);
    }

    /** Relógio da batalha, o mesmo que o encontro usa para agendar. */
    public long relogio() {
        return BossFightClock.agora(enc.nivel.m_7654_(), enc.tempoReal);
    }

    /** Quando a última sessão com palco em curso acaba ({@code Long.MIN_VALUE} se não há). */
    public long fimDasCenas() {
        // Sessions whose stage has emptied do not count. Example: one started at 100 with dur 40
        // and another at 120 with dur 10 give 140.
        long fim = Long.MIN_VALUE;
        for (Sessao s : sessoes) {
            if (!s.palco.isEmpty())
                fim = Math.max(fim, s.de + s.cena.dur());
        }
        return fim;
    }

    // ─── o tick do encontro ──────────────────────────────────────────────

    /**
     * Chamado a cada tick do encontro: avança as sessões, abre a cena agendada, toca os eventos da
     * cena aberta e segura o corpo do chefe enquanto há qualquer cena em curso.
     */
    void tick(long agoraEnc) {
        agora = agoraEnc;
        // Sessions run first so ones that end this tick no longer count toward deveSegurar below.
        tickSessoes();
        // Runs before tickAberta so a due scene plays its first events in the same tick.
        if (pendenteDe != Long.MIN_VALUE && agora >= pendenteDe)
            abrirPendente();
        tickAberta();
        if (revelarEm != Long.MIN_VALUE && agora >= revelarEm)
            revelar();

        // há alguém em cena, cena aberta que segura, trava por fora ou cena agendada ⇒ o chefe trava;
        // nada disso ⇒ solta.
        boolean deveSegurar = !sessoes.isEmpty() || (aberta != null && abertaSegura) || presoFora
                || pendenteDe != Long.MIN_VALUE;
        if (deveSegurar && !presoAgora)
            prenderChefe();
        else if (!deveSegurar && presoAgora)
            soltarChefe();
        // The hold is applied again every tick, not only when it starts.
        if (presoAgora)
            segurarChefe();
    }

    /** O elenco mudou: avisa as regras de quem entrou e de quem saiu. */
    void elencoMudou() {
        for (ServerPlayer p : enc.elencoVivo()) {
            if (conhecidos.add(p.m_20148_()))
                regras.entrou(p);
        }
        var it = conhecidos.iterator();
        while (it.hasNext()) {
            UUID u = it.next();
            if (!enc.elenco.contains(u)) {
                it.remove();
                regras.saiu(u);
            }
        }
    }

    /** Segura o corpo do chefe por fora das cenas, até ser desligado. */
    public void segurarPorFora(boolean sim) {
        presoFora = sim;
    }

    // ─── a prisão do chefe ───────────────────────────────────────────────

    private void prenderChefe() {
        DBSagasEntity b = enc.boss;
        // With no boss presoAgora stays false, so tick() tries again on the next tick.
        if (b == null)
            return;
        presoAgora = true;
        noAiAntes = b.m_21525_();
        palcoChefe = b.m_20182_();
        // Any move in progress is cancelled before the body is frozen.
        enc.golpes.cancelar(b, "cena");
        congelar(b);
    }

    /** Desliga a IA, para a navegação, a conjuração 61 e o combo, e zera o movimento. */
    private static void congelar(DBSagasEntity b) {
        b.m_21557_(true);
        b.m_21573_().m_26573_();
        // só a conjuração 61 é interrompida; outras seguem
        if (b.isCasting() && b.getSkillType() == 61)
            b.stopCasting();
        if (b.isComboing())
            b.stopCombo();
        b.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
    }

    private void soltarChefe() {
        // The flag clears even if the body is gone; the AI flag is only restored on a living body.
        presoAgora = false;
        palcoChefe = null;
        DBSagasEntity b = enc.boss;
        if (b != null && b.m_6084_()) {
            b.m_21557_(noAiAntes);
            BossMoves.soltarAnim(b);
        }
    }

    /** Enquanto a prisão dura: mantém a IA desligada e, fora de cinemática, segue a subida da cena
     *  aberta ou ancora o chefe de volta no palco. */
    private void segurarChefe() {
        DBSagasEntity b = enc.boss;
        if (b == null || !b.m_6084_())
            return;
        // Something else may turn the AI back on, so it is switched off again every tick.
        if (!b.m_21525_())
            b.m_21557_(true);
        // Skipped while b.f_19794_ is set or a cinematic runs on the body.
        if (!b.f_19794_ && !ChampionsCinematicService.isActive(b)) {
            // cena aberta que sobe: o chefe sobe a partir da altura de abertura
            if (abertaSobe > 0.0 && aberta != null) {
                Vec3 p = b.m_20182_();
                // The height depends on elapsed time, not on steps. Example: sobe 0.05 and 20
                // ticks since opening put the boss 1.0 above sobeY. The rise only applies while
                // the boss is held.
                b.m_6034_(p.f_82479_, sobeY + abertaSobe * Math.max(0L, agora - abertaDe), p.f_82481_);
                b.m_20256_(Vec3.f_82478_);
                return;
            }
            // 0.0025 is a squared distance, so the boss is only moved once it drifts more than
            // 0.05 blocks.
            if (palcoChefe != null && b.m_20182_().m_82557_(palcoChefe) > 0.0025)
                b.m_146884_(palcoChefe);
            b.m_20256_(Vec3.f_82478_);
            b.m_21573_().m_26573_();
        }
    }

    /** Torna o corpo do chefe visível de novo. */
    private void revelar() {
        revelarEm = Long.MIN_VALUE;
        if (enc.boss != null)
            enc.boss.m_6842_(false);
    }

    // ─── cenas em paralelo ───────────────────────────────────────────────

    /**
     * Abre uma cena timeada para {@code quem}, agora. Várias chamadas empilham sessões, cada uma com o
     * seu palco. O chefe fica preso enquanto houver qualquer uma.
     */
    public boolean cena(String cenaId, Collection<ServerPlayer> quem) {
        // Returns false without side effects when the fight ended, scenes are off in config, or no
        // list is given.
        if (fim() || !BossFightConfig.cenas() || quem == null)
            return false;
        BossFightDef.Cena c = enc.def.cena(cenaId);
        if (c == null)
            return false;

        long t0 = BossFightClock.agora(enc.nivel.m_7654_(), enc.tempoReal);
        Sessao s = new Sessao(c, t0, SEQS.getAndIncrement());
        for (ServerPlayer p : quem) {
            if (p == null || !p.m_6084_() || p.m_9236_() != enc.nivel)
                continue;
            // The check covers scenes anywhere, so a player already on any stage is left out of
            // this one.
            if (BossFightService.emCena(p))
                continue; // uma cena por vez para cada jogador
            s.palco.put(p.m_20148_(), p.m_20182_());
        }
        // If nobody is left, no session is made and the boss is not held.
        if (s.palco.isEmpty())
            return false;

        // a cena de queda do público esconde o corpo até o handoff
        DBSagasEntity b = enc.boss;
        BossFightDef.Publico pub = enc.def.publico;
        // Only when the handoff falls strictly inside the scene. revelarEm is a single field, so a
        // second such scene replaces the first one's reveal time.
        if (b != null && pub != null && cenaId.equals(pub.cenaQueda())
                && c.handoff() > 0 && c.handoff() < c.dur()) {
            b.m_6842_(true); // invisível até o handoff
            revelarEm = t0 + c.handoff();
        }

        sessoes.add(s);
        // Held at once rather than on the next tick, so the boss does not act in between.
        if (!presoAgora)
            prenderChefe();

        // Worked out once and shared by every packet of this session.
        int[] perto = pertoPrimeiro(s);
        for (UUID u : s.palco.keySet()) {
            ServerPlayer p = enc.nivel.m_7654_().m_6846_().m_11259_(u);
            if (p != null)
                enviarCena(p, s, perto);
        }
        return true;
    }

    /** Ids das entidades do elenco da sessão, mais perto do chefe primeiro. */
    private int[] pertoPrimeiro(Sessao s) {
        List<ServerPlayer> l = new ArrayList<>();
        for (UUID u : s.palco.keySet()) {
            ServerPlayer p = enc.nivel.m_7654_().m_6846_().m_11259_(u);
            if (p != null)
                l.add(p);
        }
        DBSagasEntity b = enc.boss;
        // With no boss the order stays as players were added to the stage.
        if (b != null)
            l.sort((x, y) -> Double.compare(x.m_20280_(b), y.m_20280_(b)));
        int[] r = new int[l.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = l.get(i).m_19879_();
        return r;
    }

    /** Envia o início da sessão a um jogador do palco: chefe, elenco limitado e o ponto do palco. */
    private void enviarCena(ServerPlayer p, Sessao s, int[] perto) {
        DBSagasEntity b = enc.boss;
        JsonObject o = base();
        o.addProperty("publico", true);
        o.addProperty("seq", s.seq);
        o.addProperty("cena", s.cena.id());
        o.addProperty("decorrido", 0);
        o.addProperty("boss", b == null ? -1 : b.m_19879_());
        o.addProperty("matador", -1);
        JsonArray el = new JsonArray();
        // The list is capped at ELENCO_NO_PACOTE ids for each receiver.
        for (int id : FormasLivres.limitarElenco(p.m_19879_(), perto, ELENCO_NO_PACOTE))
            el.add(id);
        o.add("elenco", el);
        JsonArray mem = new JsonArray();
        o.add("membros", mem);
        // palco: onde o chefe foi preso, senão a posição do chefe, senão a do jogador
        o.add("palco", BossMoves.vec(palcoChefe != null ? palcoChefe : b == null ? p.m_20182_() : b.m_20182_()));
        o.addProperty("palcoYaw", b == null ? 0f : b.m_146908_());
        NetworkHandler.sendToPlayer(new BossFightS2C((byte) 2, o), p);
    }

    private void tickSessoes() {
        Iterator<Sessao> it = sessoes.iterator();
        while (it.hasNext()) {
            Sessao s = it.next();
            long t = agora - s.de;

            // votos de pular esperam até a cena permitir; então saem do palco
            if (!s.votos.isEmpty() && s.cena.pular() >= 0 && t >= s.cena.pular()) {
                for (UUID u : s.votos) {
                    if (s.palco.remove(u) != null)
                        fimDaCena(u, s);
                }
                s.votos.clear();
            }
            // prende quem está na cena (e solta quem saiu)
            segurarElenco(s);
            // A session ends once its duration has passed or its stage is empty.
            if (t < s.cena.dur() && !s.palco.isEmpty())
                continue;
            // a sessão acabou: libera quem ainda estava no palco
            for (UUID u : s.palco.keySet())
                fimDaCena(u, s);
            s.palco.clear();
            it.remove();
        }
    }

    /** Prende cada um da sessão onde estava ao entrar; quem saiu, morreu ou mudou de nível sai do palco. */
    private void segurarElenco(Sessao s) {
        var it = s.palco.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer p = enc.nivel.m_7654_().m_6846_().m_11259_(e.getKey());
            if (p == null || !p.m_6084_() || p.m_9236_() != enc.nivel) {
                it.remove();
                continue;
            }
            net.minecraft.world.phys.Vec3 a = e.getValue();
            // 0.36 is a squared distance: a player is only teleported back after moving more than
            // 0.6 blocks.
            if (p.m_20182_().m_82557_(a) > 0.36)
                p.f_8906_.m_9774_(a.f_82479_, a.f_82480_, a.f_82481_, p.m_146908_(), p.m_146909_());
            p.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            // Fall distance is zeroed every tick so the forced stillness does not build up fall
            // damage.
            p.f_19789_ = 0f; // não acumula queda
        }
    }

    private void fimDaCena(UUID u, Sessao s) {
        ServerPlayer p = enc.nivel.m_7654_().m_6846_().m_11259_(u);
        if (p == null)
            return;
        JsonObject o = base();
        o.addProperty("publico", true);
        o.addProperty("seq", s.seq);
        o.addProperty("cena", s.cena.id());
        NetworkHandler.sendToPlayer(new BossFightS2C((byte) 3, o), p);
    }

    /** {@code pular} de uma sessão específica: sai já se a cena permite, senão fica como voto. */
    void pular(ServerPlayer p, int seq) {
        for (Sessao s : sessoes) {
            // Only a player on that session's stage counts, and only in scenes that allow
            // skipping.
            if (s.seq != seq || !s.palco.containsKey(p.m_20148_()) || s.cena.pular() < 0)
                continue;
            if (agora - s.de >= s.cena.pular()) {
                s.palco.remove(p.m_20148_());
                fimDaCena(p.m_20148_(), s);
            } else {
                s.votos.add(p.m_20148_()); // quem espera
            }
        }
    }

    /** O jogador saiu: sai de todo palco e de todo voto. */
    void saiu(ServerPlayer p) {
        // No end packet is sent here; a session whose stage empties ends on the next tick.
        for (Sessao s : sessoes) {
            s.palco.remove(p.m_20148_());
            s.votos.remove(p.m_20148_());
        }
    }

    // ─── guardas do motor ────────────────────────────────────────────────

    /** O jogador está no palco de alguma sessão? */
    public boolean preso(ServerPlayer p) {
        for (Sessao s : sessoes) {
            if (s.palco.containsKey(p.m_20148_()))
                return true;
        }
        return false;
    }

    /** Protege um jogador em cena, ou o corpo do chefe enquanto há alguma sessão. */
    boolean protege(Entity e) {
        if (e == null)
            return false;
        if (e instanceof ServerPlayer p)
            return preso(p);
        // The boss body is only protected while a session runs. An open scene, a scheduled scene
        // or the outside hold do not protect it.
        return enc.doCorpo(e) && !sessoes.isEmpty();
    }

    /**
     * O corpo do chefe não morre no meio da luta: a vida volta à fração {@link EncontroRegras#fracaoVida()}
     * do máximo (entre 1% e 100%), ou a pelo menos 1 na vida comum.
     *
     * @return sempre {@code true}.
     */
    boolean seguraMorte() {
        DBSagasEntity b = enc.boss;
        if (b != null) {
            try {
                BigDecimal max = ChampionsExactHealthService.isManaged(b)
                        ? ChampionsExactHealthService.maximum(b) : null;
                if (max != null && max.signum() > 0) {
                    // The fraction is clamped to [0.01, 1], and the exact health is never below 1.
                    // Example: max 1000 and fraction 0.3 give 300; fraction 0.001 is raised to
                    // 0.01 and gives 10.
                    double fr = Math.max(0.01, Math.min(1.0, regras.fracaoVida()));
                    ChampionsExactHealthService.setCurrentSilently(b, max.multiply(BigDecimal.valueOf(fr)).max(BigDecimal.ONE));
                } else if (b.m_21223_() <= 0f) {
                    // Plain health is only touched at or below zero. Example: max 500 gives 5; max
                    // 50 gives 1.
                    b.m_21153_(Math.max(1f, b.m_21233_() * 0.01f));
                }
            } catch (RuntimeException falha) {
                // A failure is logged at debug level and the death is still held.
                LOG.debug("[DMZ bossfight] {} vida do corpo: {}", enc.id, falha.toString());
            }
        }
        return true;
    }

    // ─── a cena aberta ───────────────────────────────────────────────────

    /**
     * Abre uma cena timeada: {@code aoHandoff} roda no ponto de handoff, {@code aoFim} no fim. Sem a cena
     * na definição, os dois rodam na hora. {@code segura=true} trava o chefe enquanto ela corre;
     * {@code sobe>0} sobe o chefe essa altura por tick desde a abertura.
     */
    public boolean abrir(String cenaId, boolean segura, double sobe, Runnable aoHandoff, Runnable aoFim) {
        // Only one open scene at a time, and none while another is scheduled.
        if (aberta != null || pendenteDe != Long.MIN_VALUE || fim())
            return false;
        BossFightDef.Cena c = enc.def.cena(cenaId);
        if (c == null) {
            // A missing scene still runs both callbacks, handoff first, and counts as success.
            if (aoHandoff != null) aoHandoff.run();
            if (aoFim != null) aoFim.run();
            return true;
        }
        aberta = c;
        abertaDe = BossFightClock.agora(enc.nivel.m_7654_(), enc.tempoReal);
        abertaEv = 0;
        abertaTrocou = false;
        abertaSegura = segura;
        abertaSobe = sobe;
        abertaHandoff = aoHandoff;
        abertaFim = aoFim;
        DBSagasEntity b = enc.boss;
        sobeY = b == null ? 0 : b.m_20186_();
        if (segura && !presoAgora)
            prenderChefe();
        return true;
    }

    /** Abre a cena de virada: o handoff passa à fase seguinte e o fim dá descanso ao chefe. */
    void comecarVirada(String cenaId) {
        regras.aoComecarVirada(enc.fase);
        // aoComecarVirada has already run. If abrir refuses, because a scene is open or scheduled,
        // neither callback runs.
        abrir(cenaId, true, 0, this::handoffVirada, () -> enc.golpes.respiro(agora, 60));
    }

    /**
     * A virada: passa à fase seguinte e, se o corpo atual não serve a ela, pede às regras um corpo novo
     * ({@link EncontroRegras#trocarCorpo}).
     */
    private void handoffVirada() {
        int de = enc.fase;
        int para = de + 1;
        // On the last phase nothing changes and aoMudarFase is not called.
        if (para >= enc.def.fases.size())
            return;
        BossFightDef.Fase f = enc.def.fase(para);
        DBSagasEntity b = enc.boss;
        // The phase advances before trocarCorpo, so the rules already see the new phase. It stays
        // advanced even when no new body comes.
        enc.fase = para;
        if (b != null && !f.aceita(BossEncounter.tipo(b))) {
            // The first entity of the phase's list is the one asked for.
            String ent = f.entidades().iterator().next();
            DBSagasEntity novo = regras.trocarCorpo(b, ent);
            if (novo != null)
                trocarPara(novo);
            else
                LOG.warn("[DMZ bossfight] {} virada sem corpo novo {}; segue no corpo velho", enc.def.id, ent);
        }
        regras.aoMudarFase(de, para);
    }

    private void tickAberta() {
        BossFightDef.Cena c = aberta;
        if (c == null)
            return;
        long t = agora - abertaDe;
        List<BossFightDef.Evento> evs = c.eventos();
        // Events must be ordered by time: the loop stops at the first one not yet due. Several due
        // events play in the same tick.
        while (abertaEv < evs.size() && evs.get(abertaEv).t() <= t)
            tocar(evs.get(abertaEv++));
        if (!abertaTrocou && t >= c.handoff()) {
            abertaTrocou = true;
            // o handoff roda uma vez: é solto antes de ser chamado
            Runnable h = abertaHandoff;
            abertaHandoff = null;
            if (h != null)
                h.run();
        }
        // With a handoff at or after dur, both callbacks fire in this tick, handoff first.
        if (t >= c.dur()) {
            // Cleared before aoFim runs, so aoFim may open another scene.
            aberta = null;
            Runnable f = abertaFim;
            abertaFim = null;
            if (f != null)
                f.run();
        }
    }

    private void tocar(BossFightDef.Evento e) {
        DBSagasEntity b = enc.boss;
        if (b == null)
            return;
        BossFightDef.Json p = e.p();
        switch (e.tipo()) {
            case "pose" -> {
                // só a pose do chefe é tratada aqui
                if (!"chefe".equals(p.s("quem", "chefe")))
                    return;
                JsonObject o = new JsonObject();
                o.addProperty("ent", b.m_19879_());
                o.addProperty("clip", p.s("clip", ""));
                o.addProperty("laco", p.b("laco", false));
                o.addProperty("tr", p.i("transicao", 4));
                float vel = p.f("velocidade", 1f);
                // Speed is only sent when it differs from 1.
                if (Math.abs(vel - 1f) > 0.001)
                    o.addProperty("vel", vel);
                NetworkHandler.sendToTrackingEntityAndSelf(new BossFightS2C((byte) 9, o), b);
            }
            case "solta" -> {
                if ("chefe".equals(p.s("quem", "chefe")))
                    BossMoves.soltarAnim(b);
            }
            case "som" -> BossMoves.som(b, p.s("som", ""), p.f("vol", 1f), p.f("tom", 1f));
            case "fx" -> {
                // só efeitos ancorados no chefe; o cliente resolve o efeito a partir dos parâmetros
                if (!"chefe".equals(p.s("onde", "chefe")))
                    return;
                JsonObject o = base();
                o.addProperty("publico", true);
                o.addProperty("boss", b.m_19879_());
                o.addProperty("tipo", e.tipo());
                o.add("p", p.raw); // parâmetros do efeito vêm do evento
                NetworkHandler.sendToTrackingEntityAndSelf(new BossFightS2C((byte) 10, o), b);
            }
            case "tremor" -> {
                // mesmo envio do "fx"
                if (!"chefe".equals(p.s("onde", "chefe")))
                    return;
                JsonObject o = base();
                o.addProperty("publico", true);
                o.addProperty("boss", b.m_19879_());
                o.addProperty("tipo", e.tipo());
                o.add("p", p.raw);
                NetworkHandler.sendToTrackingEntityAndSelf(new BossFightS2C((byte) 10, o), b);
            }
            default -> {
                // Event types not listed here do nothing.
                return; // evento desconhecido: ignora
            }
        }
    }

    /**
     * Agenda uma cena para {@code em} (no {@link #relogio()}); se já passou, abre agora. Enquanto espera,
     * o chefe fica preso. Abre pelo {@link #abrir}, contando desde {@code em}.
     */
    public boolean abrirEm(long em, String cenaId, boolean segura, double sobe, Runnable aoHandoff, Runnable aoFim) {
        if (aberta != null || pendenteDe != Long.MIN_VALUE || fim())
            return false;
        // This local shadows the field and reads the clock fresh.
        long agora = relogio();
        if (em <= agora)
            return abrir(cenaId, segura, sobe, aoHandoff, aoFim);
        pendenteDe = em;
        pendenteCena = cenaId;
        pendenteSegura = segura;
        pendenteSobe = sobe;
        pendenteHandoff = aoHandoff;
        pendenteFim = aoFim;
        // The boss is held while the scene waits, even with segura false.
        if (!presoAgora)
            prenderChefe();
        return true;
    }

    private void abrirPendente() {
        long de = pendenteDe;
        String cenaId = pendenteCena;
        boolean segura = pendenteSegura;
        double sobe = pendenteSobe;
        Runnable h = pendenteHandoff, f = pendenteFim;
        pendenteDe = Long.MIN_VALUE;
        pendenteCena = null;
        pendenteHandoff = pendenteFim = null;
        // aberta is null when the scene was missing and its callbacks already ran; abertaDe is
        // then left alone.
        if (abrir(cenaId, segura, sobe, h, f) && aberta != null)
            abertaDe = de; // os eventos contam desde o horário agendado
    }

    // ─── ciclo de vida ───────────────────────────────────────────────────

    /** Troca a entidade viva mantendo a fase; se o chefe está preso, congela o corpo novo. */
    public void trocarPara(DBSagasEntity novo) {
        if (novo == null)
            return;
        int f = enc.fase;
        // The phase is saved around rebind so a body change never moves the phase.
        enc.rebind(novo);
        enc.fase = f;
        if (presoAgora)
            congelar(novo);
    }

    public void encerrar(String motivo) {
        for (Sessao s : sessoes)
            for (UUID u : s.palco.keySet())
                fimDaCena(u, s);
        sessoes.clear();
        aberta = null;
        // Callbacks still waiting are dropped without running.
        abertaFim = abertaHandoff = null;
        pendenteDe = Long.MIN_VALUE;
        pendenteCena = null;
        pendenteHandoff = pendenteFim = null;
        revelarEm = Long.MIN_VALUE;
        presoAgora = presoFora = false;
        enc.terminar(motivo);
    }

    private JsonObject base() {
        JsonObject o = new JsonObject();
        // Every packet carries the encounter and definition ids.
        o.addProperty("enc", enc.id);
        o.addProperty("def", enc.def.id);
        return o;
    }
}
