package com.dragonminez.champions.treinamentomental.cliente.cinematica;

import com.dragonminez.champions.almas.prova.AlmaProvaRegras;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.treinamentomental.cliente.MusicaMental;
import com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente;
import com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas;
import com.dragonminez.champions.treinamentomental.cliente.ambiente.TmDadosVisuais;
import com.dragonminez.champions.treinamentomental.cliente.ambiente.TmJson;
import com.dragonminez.champions.treinamentomental.cliente.ambiente.TmOlhos;
import com.dragonminez.champions.treinamentomental.comum.TmFase;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.champions.treinamentomental.comum.TmPosePolicy;
import com.dragonminez.champions.treinamentomental.comum.TmResultado;
import com.dragonminez.champions.treinamentomental.comum.entidade.MenteGiganteEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A cena que está no ar do lado do cliente. Escolhe a cena pela fase do treinamento mental,
 * mantém o tempo dela por quadro (ancorado no tempo da fase vindo do servidor), agenda as
 * animações dos corpos, dirige a câmera do combate, toca os sons da cena e abafa a música.
 *
 * <p>A cena é pura imagem e som: não usa Component nem Language.
 */
public final class TmCenaAtiva implements TreinoMentalCliente.Ouvinte {

    public static final TmCenaAtiva INSTANCIA = new TmCenaAtiva();

    /** Prioridade da cena na câmera do combate. */
    public static final int PRIO_CAMERA = 60;
    /** Prioridade dos clipes de corpo agendados pela cena. */
    public static final int PRIO_CORPO = 28;
    /** Prioridade da cena na tela. */
    public static final int PRIO_TELA = 60;

    /** O dono da câmera e dos corpos é este objeto fixo. */
    public static final Object DONO = new Object() {
        @Override
        public String toString() {
            return "treinamento_mental:cena";
        }
    };

    private TmCenaAtiva() {
    }

    /** A cena que está no ar. */
    private static TmCena cena;
    /** A instância que identifica a cena no ar; vazia quando não há cena. */
    private static String instancia = "";
    /** Se a versão curta da entrada está em uso, e se isso já veio do estado. */
    private static boolean curta;
    private static boolean curtaVista;
    /** A fase de origem da troca, fixada ao entrar na transição; -1 fora de sessão. */
    private static int trocaDe = -1;
    /**
     * MIN_VALUE ensures the first transition seen always counts as new.
     */
    private static long trocaInicio = Long.MIN_VALUE;
    /** O tempo atual dentro da cena, em segundos. */
    private static double tCena;
    /** O quadro vigente; null quando a cena não está no ar. Volátil: a thread de render o lê. */
    private static volatile TmCinematica.Quadro quadro;
    /** O contexto da cena em curso, reaproveitado a cada quadro. */
    private static final TmCinematica.Contexto CTX = new TmCinematica.Contexto();

    /** A âncora do tempo: qual fase, quando ela começou e em que ponto do relógio local foi ancorada. */
    private static TmFase faseAncora = TmFase.NENHUMA;
    /**
     * MIN_VALUE forces the first query to re-anchor.
     */
    private static long inicioAncora = Long.MIN_VALUE;
    private static long relogio0;
    private static double faseTicks0;

    /** A pose do corpo do jogador na cena, guardada ao entrar. */
    private static double[] corpoPos;
    private static double corpoYaw;
    private static boolean corpoVolta;
    /** A âncora da arena vem suavizada: a posição do jogador no cliente trepida. */
    private static double[] arenaSuave;

    /** As entidades em que os clipes da cena já foram agendados. */
    private static int agendadoJogador = Integer.MIN_VALUE;
    /**
     * MIN_VALUE means nothing is scheduled yet.
     */
    private static int agendadoVilao = Integer.MIN_VALUE;

    /** Relógio da cena no espaço do relógio do animador. */
    private static float relogioCena;
    /** Chave do domínio em que o corpo do jogador está (mente/fora + o papel): muda, os corpos são reagendados. */
    private static String dominioCorpos = "";
    /** Os sons já disparados, para cada um soar uma vez só. */
    private static final BitSet SONS = new BitSet();
    /** O abafo já aplicado, para não regravar a MusicaMental a cada quadro igual. */
    private static float abafarAntes = 1f;
    /** Contador de cortes passado ao plano da câmera; salta ao começar uma cena. */
    private static int corte;

    // --------------------------------------------------------------------
    // consultas (a render lê)
    // --------------------------------------------------------------------

    /** O quadro vigente, ou null quando a cena não está no ar. */
    public static TmCinematica.Quadro quadro() {
        return quadro;
    }

    /** O contexto da cena em curso. */
    public static TmCinematica.Contexto contexto() {
        return CTX;
    }

    /** O tempo dentro da cena, em segundos; -1 quando não há cena. */
    public static double tempo() {
        return quadro == null ? -1 : tCena;
    }

    /** Se a cena está no ar agora. */
    public static boolean ativa() {
        return quadro != null;
    }

    // --------------------------------------------------------------------
    // o tempo da câmera
    // --------------------------------------------------------------------

    /** A forma anunciada pelo último cue de transformação. */
    private static String trocaForma = "";

    /** Quanto o relógio local pode seguir adiantado ao servidor, em ticks, sem ser puxado de volta (relógio em tempo real). */
    static final double ADIANTO_MAX = 12.0;

    @Override
    public void aoCue(TreinoMentalCliente.CueMental c) {
        if ("transformacao".equals(c.tipo())) trocaForma = c.id() == null ? "" : c.id();
    }

    @Override
    public void aoEstado(TreinoMentalCliente.EstadoMental antes, TreinoMentalCliente.EstadoMental agora) {
        // A entrada é curta quando a fase dura menos de 80 ticks.
        if (agora.fase() == TmFase.ENTRANDO) {
            // A zero or negative duration never counts as short.
            curta = agora.duracaoFase() > 0 && agora.duracaoFase() < 80;
            curtaVista = true;
        }
        // Uma troca nova: fixa a fase de origem dela.
        if (agora.fase() == TmFase.TRANSICAO && agora.inicioFase() != trocaInicio) {
            trocaInicio = agora.inicioFase();
            // Em transições encadeadas, ou vindo de outra sessão, a origem é a fase anterior à anunciada.
            int de = antes.fase() == TmFase.TRANSICAO ? Math.max(0, agora.indiceFase() - 1) : antes.indiceFase();
            if (antes.sessao() == null || !antes.sessao().equals(agora.sessao())) {
                de = Math.max(0, agora.indiceFase() - 1);
            }
            trocaDe = de;
        }
        // Leaving the session clears the origin, so chaveDaForma falls back to the default Vegeta
        // key.
        if (!agora.ativa()) {
            curtaVista = false;
            trocaDe = -1;
        }
        // Mesma fase: corrige o relógio local só quando ele se desvia mais de 3 ticks do servidor.
        if (agora.fase() == faseAncora && agora.inicioFase() == inicioAncora) {
            double real = agora.rtSessao() - agora.inicioFase();
            double previsto = faseTicks0 + (FightClock.tick() - relogio0);
            // Example: previsto 50 and real 46 is 4 ticks ahead. On the real-time clock, up to 12
            // ahead is kept as is. Otherwise any gap above 3 snaps the local clock back to the
            // server. Snapping happens only if real is not negative and is within 40 ticks past
            // the phase end.
            boolean adiantado = previsto - real > 3.0;
            if (adiantado && CutsceneClock.Family.MENTAL.realTime() && previsto - real <= ADIANTO_MAX) return;
            if (real >= 0.0 && Math.abs(real - previsto) > 3.0
                    && (agora.duracaoFase() <= 0 || real <= agora.duracaoFase() + 40)) {
                faseTicks0 = real;
                relogio0 = FightClock.tick();
            }
        } else {
            reancorar(agora);
        }
    }

    /** Reancora o relógio local na fase em curso. */
    private static void reancorar(TreinoMentalCliente.EstadoMental e) {
        double tf = e.rtAgora(0f) - e.inicioFase();
        // A start more than 2 ticks in the future, or more than 40 ticks past the phase end,
        // counts as the phase start. Small negative values are clamped to 0.
        if (tf < -2.0 || (e.duracaoFase() > 0 && tf > e.duracaoFase() + 40)) tf = 0;
        faseTicks0 = Math.max(0, tf);
        relogio0 = FightClock.tick();
        faseAncora = e.fase();
        inicioAncora = e.inicioFase();
    }

    /** Quantos ticks se passaram dentro da fase atual, pelo relógio local ancorado. */
    static double ticksNaFase() {
        TreinoMentalCliente.EstadoMental e = TreinoMentalCliente.estado();
        if (e.fase() != faseAncora || e.inicioFase() != inicioAncora) reancorar(e);
        return Math.max(0, faseTicks0 + (FightClock.now() - relogio0));
    }

    /** O que a câmera deve mostrar agora: qual cena e em que instante dela. */
    private record Escolha(String id, boolean curta, double t, String instancia) {
    }

    private static Escolha escolher() {
        TreinoMentalCliente.EstadoMental e = TreinoMentalCliente.estado();
        if (!e.ativa()) return null;
        double s = ticksNaFase() / 20.0;
        String sessao = String.valueOf(e.sessao());
        return switch (e.fase()) {
            case ENTRANDO, REVELACAO -> {
                // Before any ENTRANDO state has been seen, a player who is not there for the first
                // time gets the short version.
                boolean c = curtaVista ? curta : !e.primeiraVez();
                TmCena full = TmDadosVisuais.cena("entrada");
                if (full == null) yield null;
                // A revelação começa no ponto da cena marcado para ela.
                TmCena ec = c && full.curta != null ? full.curta : full;
                double base = e.fase() == TmFase.REVELACAO ? Math.max(0, ec.inicioDaFase("REVELACAO")) : 0;
                // ENTRANDO and REVELACAO share the same instance key. Moving into the reveal
                // therefore continues the running scene and does not call comecar again.
                yield new Escolha("entrada", c, base + s, sessao + "/entrada");
            }
            case TRANSICAO -> {
                int de = trocaDe >= 0 ? trocaDe : Math.max(0, e.indiceFase() - 1);
                String id = idDaTroca(e.vilao(), de, trocaForma);
                TmCena c = TmDadosVisuais.cena(id);
                if (c == null) {
                    // Sem cena própria, a troca 1→2 do mesmo vilão; no fim da linha, a do Freeza.
                    id = "troca_" + e.vilao() + "_1_2";
                    c = TmDadosVisuais.cena(id);
                }
                if (c == null) {
                    id = "troca_freeza_1_2";
                    c = TmDadosVisuais.cena(id);
                }
                if (c == null) yield null;
                // O bloco de câmera da troca é escalado para o começo da fase; o resto da cena
                // estica sobre o que sobra da duração da fase.
                double durS = Math.max(1, e.duracaoFase()) / 20.0;          // duração real da fase (s)
                // Worked example: duracaoFase 60 gives min(34, max(1, 50)) = 34 ticks, so trocaS
                // is 1.7 s and durS is 3 s. With c.dur 4, s = 1.7 maps to 1.72 and s = 3 maps to
                // 1.72 + 1.3 × 2.28 / 1.3 = 4.0, so the scene ends with the phase. Any phase of 11
                // ticks or less gets a 1-tick (0.05 s) camera block.
                double trocaS = Math.min(34, Math.max(1, e.duracaoFase() - 10)) / 20.0; // no máximo 34 ticks, 10 antes do fim
                double trocaC = 1.72;              // duração do bloco de câmera da troca
                double t = s <= trocaS
                        ? s * (trocaC / trocaS)                                   // bloco da troca, tempo escalado
                        : trocaC + (s - trocaS) * (c.dur - trocaC) / Math.max(0.05, (durS - trocaS)); // cauda
                // The key carries the phase start, so each new transition restarts the scene even
                // when the cue id repeats.
                yield new Escolha(id, false, t, sessao + "/" + id + "/" + e.inicioFase());
            }
            case RESULTADO, SAINDO, RECOMPENSA -> {
                String id = idDoFim(e.resultado());
                TmCena c = TmDadosVisuais.cena(id);
                if (c == null) yield null;
                double base = Math.max(0, c.inicioDaFase(e.fase().name()));
                double t = base + s;
                // Na recompensa a cena sai do ar quando passa do fim.
                yield e.fase() == TmFase.RECOMPENSA && t > c.dur ? null
                        : new Escolha(id, false, t, sessao + "/" + id);
            }
            default -> null;
        };
    }

    /** A cena de troca de um vilão, pela fase de origem; o Vegeta escolhe pela forma anunciada. */
    static String idDaTroca(String vilao, int de, String forma) {
        if ("vegeta".equals(vilao)) {
            boolean saiDoOozaru = "oozaru".equals(forma);
            return saiDoOozaru ? "troca_vegeta_0_1" : "troca_vegeta_1_2";
        }
        return "troca_" + vilao + "_" + de + "_" + (de + 1);
    }

    /** A chave de tradução da forma de um vilão; na prova das almas a regra da prova decide. */
    public static String chaveDaForma(String vilao, String forma) {
        if (AlmaProvaRegras.ehProva(vilao))
            return AlmaProvaRegras.chaveForma(vilao, forma);
        // Vegeta fora do oozaru: orgulho quando a troca saiu da fase 1, fúria nas demais.
        if ("vegeta".equals(vilao) && !"oozaru".equals(forma))
            return trocaDe == 1
                    ? "treinamento_mental.visual.forma.vegeta.orgulho"
                    : "treinamento_mental.visual.forma.vegeta.furia";
        return "treinamento_mental.forma." + vilao + "." + forma;
    }

    /** A cena de fim para cada resultado. */
    static String idDoFim(TmResultado r) {
        return switch (r) {
            case VITORIA -> "vitoria";
            case DERROTA, QUEDA -> "derrota";
            case INTERROMPIDA -> "interrupcao";
            default -> "calma";
        };
    }

    // --------------------------------------------------------------------
    // o quadro (render thread): cena + tempo + contexto
    // --------------------------------------------------------------------

    /**
     * Prepara o quadro da cinemática: escolhe a cena, avança o tempo dela, monta o contexto
     * e amostra o quadro. Chamado a cada frame da render.
     */
    public static void quadroDoFrame() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // Sem mundo ou sem jogador não há cena.
            encerrar();
            return;
        }
        Escolha e;
        // A failure while choosing is treated as no scene, so the scene goes off air rather than
        // breaking the frame.
        try {
            e = escolher();
        } catch (RuntimeException falha) {
            e = null;
        }
        if (e == null) {
            encerrar();
            return;
        }
        TmCena c = TmDadosVisuais.cena(e.id());
        if (c == null) {
            encerrar();
            return;
        }
        // comecar runs before cena, curta and tCena are updated, so it works only from the choice
        // it is given.
        if (!e.instancia().equals(instancia)) comecar(c, e);
        cena = c;
        curta = e.curta();
        tCena = e.t();
        // The context uses the short variant when chosen. amostrar gets the full scene plus the
        // flag.
        contexto(mc, c.curta != null && e.curta() ? c.curta : c);
        try {
            quadro = TmCinematica.amostrar(c, tCena, CTX, e.curta());
        } catch (RuntimeException falha) {
            // A cena sai do ar em vez de derrubar a render.
            quadro = null;
            LogUtils.getLogger().warn("[TreinoMental] cena {} falhou: {}", e.id(), falha.toString());
        }
    }

    /** A cena acabou de entrar no ar (ou mudou de instância): zera as marcas e toma a câmera. */
    private static void comecar(TmCena c, Escolha e) {
        soltarCorpos();
        instancia = e.instancia();
        // Maps scene time 0 onto the animator clock. Example: now 1000 and t 2.5 s gives 950, and
        // a clip starting at 1 s plays at 970.
        relogioCena = (float) (FightClock.now() - e.t() * 20.0);
        agendadoVilao = Integer.MIN_VALUE;
        agendadoJogador = Integer.MIN_VALUE;
        SONS.clear();
        TmCena cc = e.curta() && c.curta != null ? c.curta : c;
        // Os sons que a cena já passou nascem marcados: entrar no meio não os toca todos de uma vez.
        for (int i = 0; i < cc.sons.length; i++)
            if (cc.sons[i].t() < e.t() - 0.15) SONS.set(i);
        arenaSuave = null;
        // Jumping the cut counter by 1000 marks a new scene as a camera cut. DIRETOR raises it by
        // one on each call after that.
        corte += 1000;
        FightCamera.direct(DONO, PRIO_CAMERA, DIRETOR);
    }

    /** A cena acabou. Solta corpos, música e câmera. */
    private static void encerrar() {
        // This is called every frame while no scene is on air. The early return makes repeat calls
        // cost nothing.
        if (quadro == null && instancia.isEmpty()) return;
        quadro = null;
        cena = null;
        instancia = "";
        soltarCorpos();
        // Na recompensa a música da cena é solta com atraso, perto do fim da fase; fora dela, de imediato.
        TreinoMentalCliente.EstadoMental em = TreinoMentalCliente.estado();
        if (em.fase() == TmFase.RECOMPENSA)
            TmMusicaCena.soltarEm((int) Math.max(0, em.duracaoFase() - ticksNaFase() - 30));
        else TmMusicaCena.soltar();
        // The world music is only restored if the scene actually muffled it.
        if (abafarAntes < 0.999f) {
            MusicaMental.abafar(1f, 20);   // a música do mundo volta devagar
            abafarAntes = 1f;
        }
        corpoPos = null;
        corpoVolta = false;
        arenaSuave = null;
        CTX.camInicio = null;
        FightCamera.release(DONO);
    }

    /** Solta os corpos da cena e zera as marcas. Não toca na câmera. */
    private static void soltarCorpos() {
        try {
            FightAnimator.release(DONO);
        } catch (RuntimeException | LinkageError ignored) { }
        agendadoVilao = Integer.MIN_VALUE;
        agendadoJogador = Integer.MIN_VALUE;
    }

    /** A câmera do jogador no momento em que a cena o toma, no referencial do corpo. */
    private static TmCurvas.Chave camDoJogador(Minecraft mc, LocalPlayer p, float parcial,
                                               double[] origem, double yaw) {
        try {
            Camera cam = mc.f_91063_.m_109153_();
            if (cam == null || !cam.m_90593_()) return null;
            Vec3 c = cam.m_90583_();
            Vec3 olhar = new Vec3(cam.m_253058_());
            // The focus point always lies at least 1 block in front of the camera.
            double dist = Math.max(1.0, c.m_82554_(p.m_20299_(parcial)));
            Vec3 f = c.m_82549_(olhar.m_82490_(dist));
            return new TmCurvas.Chave(0.0, noCorpo(c, origem, yaw), noCorpo(f, origem, yaw),
                    ((Integer) mc.f_91066_.m_231837_().m_231551_()).intValue(), 0.0, true);
        } catch (RuntimeException e) {
            return null;   // sem câmera pronta, a cena começa sem a abertura a partir do jogador
        }
    }

    /** Leva um ponto do mundo para o referencial do corpo (origem e yaw). */
    private static double[] noCorpo(Vec3 v, double[] origem, double yaw) {
        double[] h = TmCurvas.frente(yaw);
        double x = v.f_82479_ - origem[0], y = v.f_82480_ - origem[1], z = v.f_82481_ - origem[2];
        // The point is made relative to origem and rotated by yaw. The height is only shifted,
        // never rotated.
        return new double[]{x * h[0] + z * h[2], y, x * -h[2] + z * h[0]};
    }

    /** Monta o contexto da cena: chão, aspecto, aura, e as âncoras do corpo, da arena, do vilão e do meio. */
    private static void contexto(Minecraft mc, TmCena c) {
        TreinoMentalCliente.EstadoMental e = TreinoMentalCliente.estado();
        LocalPlayer p = mc.f_91074_;
        float parcial = mc.m_91296_();
        Vec3 pj = p.m_20318_(parcial);
        boolean naMente = mc.f_91073_.m_46472_() == TmIds.DIMENSAO;
        TmCinematica.Contexto ctx = CTX;
        ctx.chaoY = e.centro().f_82480_;
        ctx.vilaoId = e.vilao();
        // A window of zero height falls back to 16:9.
        ctx.aspecto = mc.m_91268_().m_85442_() > 0
                ? (double) mc.m_91268_().m_85441_() / mc.m_91268_().m_85442_() : 16.0 / 9.0;
        ctx.corAura = corAura(p);
        ctx.corpoComLuz = true;

        // Fora da mente, a pose do corpo é guardada ao entrar e de novo uma vez ao voltar.
        if (!naMente) {
            boolean entrada = e.fase() == TmFase.ENTRANDO;
            // On ENTRANDO the pose is captured if none exists or the stored one came from the
            // return. In later phases it is captured once, and corpoVolta then blocks further
            // captures.
            if (entrada ? (corpoPos == null || corpoVolta) : !corpoVolta) {
                corpoPos = new double[]{pj.f_82479_, pj.f_82480_, pj.f_82481_};
                corpoYaw = p.m_146908_();
                corpoVolta = !entrada;
                // Só na entrada a cena parte da câmera em que o jogador estava.
                ctx.camInicio = entrada ? camDoJogador(mc, p, parcial, corpoPos, corpoYaw) : null;
            }
        } else if (corpoPos == null) {
            corpoPos = new double[]{pj.f_82479_, pj.f_82480_, pj.f_82481_};
            corpoYaw = p.m_146908_();
        }
        ctx.corpo = new TmCinematica.Ancora(corpoPos, corpoYaw);

        double yawJ = e.yawJogador();
        double[] centro = new double[]{e.centro().f_82479_, e.centro().f_82480_, e.centro().f_82481_};
        Entity v = e.vilaoId() >= 0 ? mc.f_91073_.m_6815_(e.vilaoId()) : null;
        // O vilão só conta dentro da mente.
        if (v != null && !naMente) v = null;
        boolean gigante = v instanceof MenteGiganteEntity;
        double[] spotJ = TmCurvas.quadro(centro, yawJ, -3.0, 0.0, 0.0);
        // The player spot is 3 blocks behind the center. The villain spot is 3 blocks ahead, or 12
        // for the giant.
        double[] spotV = TmCurvas.quadro(centro, yawJ, gigante ? 12.0 : 3.0, 0.0, 0.0);
        // A âncora do vilão segue a entidade quando ela existe.
        double[] pv = v != null ? new double[]{v.m_20185_(), v.m_20186_(), v.m_20189_()} : spotV;
        // Na entrada, na revelação e fora da mente a arena é o ponto fixo do jogador; nas demais
        // fases dentro da mente segue o jogador, suavizada, virada para o vilão.
        double yawA;
        double[] pa;
        if (e.fase() == TmFase.ENTRANDO || e.fase() == TmFase.REVELACAO || !naMente) {
            pa = spotJ;
            yawA = yawJ;
            arenaSuave = null;
        } else {
            double[] alvo = new double[]{pj.f_82479_, pj.f_82480_, pj.f_82481_};
            if (arenaSuave == null) arenaSuave = alvo.clone();
            else for (int i = 0; i < 3; i++) arenaSuave[i] += (alvo[i] - arenaSuave[i]) * 0.12;
            pa = arenaSuave.clone();
            // This is the yaw from the arena toward the villain. The villain anchor faces back
            // (+180), and the midpoint faces sideways (+90).
            yawA = Math.toDegrees(Math.atan2(-(pv[0] - pa[0]), (pv[2] - pa[2])));
        }
        ctx.arena = new TmCinematica.Ancora(pa, yawA);
        ctx.vilao = new TmCinematica.Ancora(pv, yawA + 180);
        ctx.meio = new TmCinematica.Ancora(new double[]{(pa[0] + pv[0]) / 2, (pa[1] + pv[1]) / 2, (pa[2] + pv[2]) / 2}, yawA + 90);
        // A loaded villain is never shorter than 1 block.
        ctx.altoVilao = v != null ? Math.max(1.0, v.m_20206_()) : altoDaForma(e.vilao(), e.indiceFase());
    }

    /** A altura do vilão na fase: 2 blocos vezes a escala da forma (2 sem dados). */
    private static double altoDaForma(String vilao, int indice) {
        JsonElement f = TmJson.el(TmDadosVisuais.vilao(vilao), "fases");
        // A missing, non-array or out-of-range phase entry falls back to 2 blocks.
        if (f != null && f.isJsonArray() && indice >= 0 && indice < f.getAsJsonArray().size()
                && f.getAsJsonArray().get(indice).isJsonObject())
            return 2.0 * TmJson.num(f.getAsJsonArray().get(indice).getAsJsonObject(), "escala", 1.0);
        return 2.0;
    }

    /** A cor da aura do jogador (StatsData), com um dourado de reserva. */
    static float[] corAura(LocalPlayer p) {
        try {
            StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (d != null) {
                float[] c = d.getCharacter().getRgbAuraColor();
                // Only the first three components are copied, and any extra ones are dropped.
                if (c != null && c.length >= 3) return new float[]{c[0], c[1], c[2]};
            }
        } catch (RuntimeException ignorado) { }
        return new float[]{1f, 0.82f, 0.28f};
    }

    /** Se o vilão deve sumir neste quadro. */
    public static boolean esconderVilao(Entity e) {
        TmCinematica.Quadro q = quadro;
        return q != null && !q.vilaoVisivel && e != null
                && e.m_19879_() == TreinoMentalCliente.estado().vilaoId();
    }

    // --------------------------------------------------------------------
    // o palco (tick): corpos, olhos, aura, sons e música
    // --------------------------------------------------------------------

    /** Aplica o quadro montado pela render: agenda os corpos, define olhos e aura, toca os sons e abafa a música. */
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        TmCinematica.Quadro q = quadro;
        if (q == null || cena == null || mc.f_91074_ == null || mc.f_91073_ == null) return;
        TmCena c = curta && cena.curta != null ? cena.curta : cena;
        TreinoMentalCliente.EstadoMental e = TreinoMentalCliente.estado();
        int jogador = mc.f_91074_.m_19879_();

        // Os corpos só são reagendados quando o domínio muda, não a cada tick.
        boolean naMente = mc.f_91073_.m_46472_() == TmIds.DIMENSAO;
        // The key combines the dimension with the player's role in this phase. When it changes,
        // the marks are cleared and both bodies are scheduled again below.
        String dominio = naMente + "/" + TmPosePolicy.atorDoJogador("jogador", naMente, e.fase());
        if (!dominio.equals(dominioCorpos)) {
            soltarCorpos();
            dominioCorpos = dominio;
        }
        try {
            if (agendadoJogador != jogador) { agendar(c, jogador, true); agendadoJogador = jogador; }
            int vid = e.vilaoId();
            // The villain is scheduled only once its entity exists on the client, so this retries
            // each tick until it does.
            if (vid >= 0 && vid != agendadoVilao && mc.f_91073_.m_6815_(vid) != null) {
                agendar(c, vid, false);
                agendadoVilao = vid;
            }
        } catch (RuntimeException | LinkageError falha) {
            LogUtils.getLogger().debug("[TreinoMental] agenda dos corpos: {}", falha.toString());
        }
        // Fora da mente o corpo do jogador ganha a silhueta de aura do quadro.
        boolean mente = "mente".equals(q.lugar);
        TmOlhos.definir(jogador, (float) (mente ? q.olhosJogador : q.olhosCorpo));
        if (!mente && q.auraCorpo > 0.01)
            try {
                int rgb = rgb(CTX.corAura);
                AuraSilhuetaApi.definir(jogador,
                        String.format("forma#%06X", rgb), (float) q.auraCorpo, 0f, "envelope");
            } catch (RuntimeException | LinkageError ignorado) { }

        // Som: cada um toca uma vez, quando a cena passa por ele.
        for (int i = 0; i < c.sons.length; i++) {
            TmCena.Som s = c.sons[i];
            if (SONS.get(i) || tCena < s.t()) continue;
            // The sound is marked before the lateness check, so a skipped sound never fires later.
            SONS.set(i);
            // Sons atrasados mais de meio segundo são pulados.
            if (tCena - s.t() > 0.5) continue;
            ResourceLocation rl = ResourceLocation.m_135820_(s.som());
            // Only sounds in the dragonminez namespace are played. Unparsable ids are skipped.
            if (rl == null || !"dragonminez".equals(rl.m_135827_())) continue;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvent.m_262824_(rl), 1f, s.vol()));
        }

        TmMusicaCena.seguir(c, tCena, instancia);

        // O abafo da música do mundo segue a curva da cena; só repassa quando muda.
        float abafa = (float) TmCurvas.curva(c.abafa, tCena, 1.0);
        // Changes of 0.02 or less are not resent.
        if (Math.abs(abafa - abafarAntes) > 0.02f) {
            MusicaMental.abafar(abafa, 4);
            abafarAntes = abafa;
        }
    }

    private static int rgb(float[] c) {
        // Each channel is clamped to 0..1 and packed as 0xRRGGBB. The fallback 1, 0.82, 0.28 gives
        // 255, 209, 71, which is 0xFFD147.
        int r = (int) Math.round(TmCurvas.clamp(c[0], 0, 1) * 255);
        int g = (int) Math.round(TmCurvas.clamp(c[1], 0, 1) * 255);
        int b = (int) Math.round(TmCurvas.clamp(c[2], 0, 1) * 255);
        return (r << 16) | (g << 8) | b;
    }

    /** Agenda para a entidade os clipes do papel dela, o fim deles e o rumo do corpo. */
    private static void agendar(TmCena c, int entidade, boolean jogador) {
        List<TmCena.Ator> lista = new ArrayList<>();
        for (TmCena.Ator a : c.atores) {
            boolean dele = jogador
                    ? TmPosePolicy.atorDoJogador(
                        a.quem(), Minecraft.m_91087_().f_91073_.m_46472_() == TmIds.DIMENSAO, TreinoMentalCliente.estado().fase())
                    : "vilao".equals(a.quem());
            if (dele) lista.add(a);
        }
        if (lista.isEmpty()) return;
        // Sorting by start time hands clips to the animator in the order they begin.
        lista.sort((x, y) -> Double.compare(x.de(), y.de()));
        for (TmCena.Ator a : lista) {
            String nome = a.clipe();
            // "@pose" resolve para a pose do vilão na fase.
            if ("@pose".equals(nome)) nome = poseDoVilao(a.fase());
            if (nome == null || nome.isEmpty()) continue;
            // A negative transition length is clamped to 0.
            FightAnimator.Clip clip = FightAnimator.clip(nome, a.loop(), Math.max(0, a.transicao()));
            FightAnimator.play(entidade, DONO, PRIO_CORPO, relogioCena + (float) (a.de() * 20.0), clip);
        }
        // Ao fim da cena os clipes param.
        float fim = relogioCena + (float) (c.dur * 20.0);
        FightAnimator.stop(entidade, DONO, fim);
        // O rumo do corpo é consultado a cada vez durante a cena.
        boolean ehJogador = jogador;
        // The supplier is read later, on each query. It returns 0 once no frame is on air.
        FightAnimator.face(entidade, DONO, PRIO_CORPO, relogioCena, fim,
                () -> rumo(ehJogador));
    }

    /** O rumo do corpo no quadro atual. */
    private static float rumo(boolean jogador) {
        TmCinematica.Quadro q = quadro;
        if (q == null) return 0f;
        // Outside the mind both bodies turn to the yaw stored for the body.
        if (!"mente".equals(q.lugar)) return (float) corpoYaw;   // fora da mente, o yaw guardado do corpo
        return (float) (jogador ? CTX.arena.yaw() : CTX.vilao.yaw());
    }

    /** O clipe de pose do vilão na fase dada (ou na atual, quando negativa); "idle" sem dados. */
    private static String poseDoVilao(int fase) {
        TreinoMentalCliente.EstadoMental e = TreinoMentalCliente.estado();
        JsonElement f = TmJson.el(TmDadosVisuais.vilao(e.vilao()), "fases");
        int i = fase >= 0 ? fase : e.indiceFase();
        if (f != null && f.isJsonArray() && i >= 0 && i < f.getAsJsonArray().size()
                && f.getAsJsonArray().get(i).isJsonObject())
            return TmJson.str(f.getAsJsonArray().get(i).getAsJsonObject(), "pose", "idle");
        return "idle";
    }

    // --------------------------------------------------------------------
    // os ganchos de câmera
    // --------------------------------------------------------------------

    /** O plano da câmera do combate vindo do quadro: olho, foco, escala do FOV e peso. */
    public static final FightCamera.Director DIRETOR =
            (alvo, parcial) -> {
                TmCinematica.Quadro q = quadro;
                // Below this weight the scene returns no plan for the camera.
                if (q == null || q.peso <= 0.001) return null;
                // The FOV is sent as a ratio to the player's FOV setting. Example: 50 against a
                // setting of 70 gives about 0.714. The setting is floored at 1.
                double fovJ = ((Integer) Minecraft.m_91087_().f_91066_.m_231837_().m_231551_()).intValue();
                // Every plan carries a fresh cut number.
                corte++;
                return new FightCamera.Plan(
                        new Vec3(q.olho[0], q.olho[1], q.olho[2]),
                        new Vec3(q.foco[0], q.foco[1], q.foco[2]),
                        (float) (q.fov / Math.max(1.0, fovJ)),
                        corte, (float) q.peso, 0f);
            };

    /** O rolo do quadro, pesado pela câmera do combate. */
    public static float rolo() {
        TmCinematica.Quadro q = quadro;
        if (q == null) return 0f;
        try {
            // The roll fades with the camera's weight. Any failure in the camera gives no roll.
            return (float) (q.rolo * FightCamera.weight() * FightCamera.rollScale());
        } catch (RuntimeException | LinkageError ignorado) {
            return 0f;
        }
    }

    /** Se a cena está no ar numa fase de entrada, revelação, saída ou recompensa. */
    public static boolean cobrindo() {
        if (quadro == null) return false;
        TmFase f = TreinoMentalCliente.estado().fase();
        return f == TmFase.ENTRANDO || f == TmFase.REVELACAO || f == TmFase.SAINDO || f == TmFase.RECOMPENSA;
    }

    /** A instância da cena no ar; vazia sem cena. */
    static String instancia() {
        return instancia;
    }

}
