package com.dragonminez.champions.treinamentomental.cliente.cinematica;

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
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;

/**
 * O registro vivo das cenas: dados no disco, motor que interpreta.
 *
 * <p>Uma vez por quadro, escolhe que cena tocar na fase atual da sessao, amostra o relogio pedido,
 * monta o {@link TmCinematica.Contexto} e produz o {@link TmCinematica.Quadro}. Aplica na câmera,
 * na {@link TmOlhos} e nos clipes, e toca os sons.</p>
 */
public final class TmCenaAtiva implements TreinoMentalCliente.Ouvinte {

    public static final TmCenaAtiva INSTANCIA = new TmCenaAtiva();

    /** Prioridades na disputa da câmera e do clipe. */
    public static final int PRIO_CAMERA = 60, PRIO_CORPO = 28, PRIO_TELA = 60;

    private TmCenaAtiva() {
    }

    // ---- Estado vivo --------------------------------------------------------

    public static final Object DONO = new Object() {
        public String toString() {
            return "treinamento_mental:cena";
        }
    };

    /** A cena em tela; {@code null} sem cena. */
    private static TmCena cena;
    /** A chave da instancia em tela; mudar de chave recomeca a cena. */
    private static String instancia = "";
    /** Se a cena vista e a versao {@code .curta}. */
    private static boolean curta;

    /**
     * Readers copy it into a local once, so one call works on a single frame even if it is
     * replaced meanwhile.
     */
    private static volatile TmCinematica.Quadro quadro;
    /** O {@code t} da cena, em segundos, no ultimo quadro. */
    private static double tCena;
    /** O contexto de amostragem, reusado a cada quadro. */
    private static final TmCinematica.Contexto CTX = new TmCinematica.Contexto();

    // ---- Âncora do relogio da fase ------------------------------------------
    /**
     * A fase ancorada e o relogio dela: {@code faseTicks0} ticks decorridos na fase no instante
     * {@code relogio0} do {@link FightClock}.
     */
    private static TmFase faseAncora = TmFase.NENHUMA;
    /**
     * These start at Long.MIN_VALUE so the first state never matches the anchor.
     */
    private static long inicioAncora = Long.MIN_VALUE;
    private static long relogio0;
    private static double faseTicks0;

    // ---- Âncora do corpo do jogador -----------------------------------------
    private static double[] corpoPos;
    private static double corpoYaw;
    /** Se a âncora do corpo foi tirada fora da fase ENTRANDO, na volta da mente. */
    private static boolean corpoVolta;
    /** A posicao suavizada do jogador na arena. */
    private static double[] arenaSuave;

    // ---- Agendamento dos corpos ---------------------------------------------
    private static int agendadoJogador = Integer.MIN_VALUE, agendadoVilao = Integer.MIN_VALUE;
    /** O instante do {@link FightClock} que corresponde ao {@code t=0} da cena. */
    private static float relogioCena;
    private static String dominioCorpos = "";

    // ---- Áudio --------------------------------------------------------------
    private static final BitSet SONS = new BitSet();
    /** O ultimo abafamento aplicado na musica. */
    private static float abafarAntes = 1f;

    /** Contador de cortes passado ao plano da câmera. */
    private static int corte;
    /** Se a fase ENTRANDO foi vista nesta sessao. */
    private static boolean curtaVista;
    /** O indice da fase de onde parte a transicao em curso. */
    private static int trocaDe = -1;
    /**
     * Starts at Long.MIN_VALUE so the first transition always registers.
     */
    private static long trocaInicio = Long.MIN_VALUE;

    /** Quanto o relogio local pode estar adiantado, em ticks, sem reancorar. */
    static final double ADIANTO_MAX = 12.0;

    // ======================================================================
    // O quadro. Decide qual cena toca e em que instante dela.
    // ======================================================================

    /** O quadro a aplicar neste frame; {@code null} sem cena. */
    public static TmCinematica.Quadro quadro() {
        return quadro;
    }

    /** O contexto da ultima amostragem. */
    public static TmCinematica.Contexto contexto() {
        return CTX;
    }

    /** O {@code t} da cena, ou -1 sem cena. */
    public static double tempo() {
        return quadro == null ? -1 : tCena;
    }

    public static boolean ativa() {
        return quadro != null;
    }

    @Override
    public void aoCue(TreinoMentalCliente.CueMental cue) {
        if ("transformacao".equals(cue.tipo())) {
            trocaForma = cue.id() == null ? "" : cue.id();
        }
    }

    /** A forma anunciada pelo ultimo cue de transformacao. */
    private static String trocaForma = "";

    @Override
    public void aoEstado(TreinoMentalCliente.EstadoMental antes, TreinoMentalCliente.EstadoMental est) {
        if (est.fase() == TmFase.ENTRANDO) {
            // A short entry is one lasting more than 0 and less than 80 ticks, which is under 4
            // seconds.
            curta = est.duracaoFase() > 0 && est.duracaoFase() < 80;
            curtaVista = true;
        }
        // Records the source form only once per transition start.
        if (est.fase() == TmFase.TRANSICAO && est.inicioFase() != trocaInicio) {
            trocaInicio = est.inicioFase();
            // Inside a run of transitions the source form is the current index minus one. Coming
            // from another phase, it is the index that phase had.
            trocaDe = antes.fase() == TmFase.TRANSICAO ? Math.max(0, est.indiceFase() - 1) : antes.indiceFase();
            // Vindo de outra sessao, o indice anterior nao vale.
            if (antes.sessao() == null || !antes.sessao().equals(est.sessao())) {
                trocaDe = Math.max(0, est.indiceFase() - 1);
            }
        }
        // An inactive session forgets the entry and the transition source.
        if (!est.ativa()) {
            curtaVista = false;
            trocaDe = -1;
        }
        // Mesma fase: so reancora quando o servidor diverge demais do relogio local.
        if (est.fase() == faseAncora && est.inicioFase() == inicioAncora) {
            // rt is the server's ticks into the phase and esperado is the local estimate from the
            // anchor. For example, anchor 100 at tick 500 and now tick 520 give esperado=120. If
            // the server says 110, the local clock is 10 ahead.
            double rt = est.rtSessao() - est.inicioFase();
            double esperado = faseTicks0 + (FightClock.tick() - relogio0);
            // Em tempo real, um adianto local pequeno e mantido.
            if (esperado - rt > 3.0 && CutsceneClock.Family.MENTAL.realTime()
                    && esperado - rt <= ADIANTO_MAX) return;
            // Reanchors only when the drift is over 3 ticks and the server time is plausible: not
            // negative, and not past the phase end plus 40 ticks unless the phase has no duration.
            if (rt >= 0 && Math.abs(rt - esperado) > 3.0 && (est.duracaoFase() <= 0
                    || rt <= est.duracaoFase() + 40)) {
                faseTicks0 = rt;
                relogio0 = FightClock.tick();
            }
        } else {
            reancorar(est);
        }
    }

    private static void reancorar(TreinoMentalCliente.EstadoMental est) {
        double rt = est.rtAgora(0f) - est.inicioFase();
        // A server time more than 2 ticks early or past the end plus 40 ticks restarts the phase
        // at 0. Smaller negatives are clamped to 0 below.
        if (rt < -2.0 || (est.duracaoFase() > 0 && rt > est.duracaoFase() + 40)) rt = 0.0;
        faseTicks0 = Math.max(0.0, rt);
        relogio0 = FightClock.tick();
        faseAncora = est.fase();
        inicioAncora = est.inicioFase();
    }

    /** Ticks decorridos na fase atual. */
    static double ticksNaFase() {
        TreinoMentalCliente.EstadoMental est = TreinoMentalCliente.estado();
        if (est.fase() != faseAncora || est.inicioFase() != inicioAncora) reancorar(est);
        // Elapsed ticks are never negative.
        return Math.max(0.0, faseTicks0 + (FightClock.now() - relogio0));
    }

    /**
     * A escolha de cena de um quadro: qual cena, em que instante dela, e a chave da instancia.
     */
    private record Escolha(String id, boolean curta, double t, String instancia) {
    }

    /** A cena a tocar na fase atual, ou {@code null} se nenhuma. */
    private static Escolha escolher() {
        TreinoMentalCliente.EstadoMental est = TreinoMentalCliente.estado();
        if (!est.ativa()) return null;
        // Converts ticks to seconds at 20 per second.
        double t = ticksNaFase() / 20.0;
        String sessao = String.valueOf(est.sessao());
        switch (est.fase()) {
            case ENTRANDO:
            case REVELACAO: {
                // If ENTRANDO was seen, its duration decides. Otherwise the session was joined
                // later, and the short version is used unless this is the first time.
                boolean ehCurta = curtaVista ? curta : !est.primeiraVez();
                TmCena c = TmDadosVisuais.cena("entrada");
                if (c == null) return null;
                TmCena dados = ehCurta && c.curta != null ? c.curta : c;
                double base = est.fase() == TmFase.REVELACAO ? Math.max(0.0, dados.inicioDaFase("REVELACAO")) : 0.0;
                // The key has no phase in it, so moving from ENTRANDO to REVELACAO keeps the same
                // instance. The scene continues instead of restarting, and REVELACAO is offset to
                // its own start inside it.
                return new Escolha("entrada", ehCurta, base + t, sessao + "/entrada");
            }
            case TRANSICAO: {
                // If no transition start was recorded, the source is the current index minus one,
                // never below 0.
                int de = trocaDe >= 0 ? trocaDe : Math.max(0, est.indiceFase() - 1);
                String id = idDaTroca(est.vilao(), de, trocaForma);
                TmCena c = TmDadosVisuais.cena(id);
                // The lookup falls back from the exact transition, to this villain's 1-to-2, to
                // freeza's 1-to-2. The result is null if none exists.
                if (c == null) {
                    id = "troca_" + est.vilao() + "_1_2";
                    c = TmDadosVisuais.cena(id);
                }
                if (c == null) {
                    id = "troca_freeza_1_2";
                    c = TmDadosVisuais.cena(id);
                }
                if (c == null) return null;
                double durFase = Math.max(1, est.duracaoFase()) / 20.0;
                // The transition scene is retimed to fit the phase. The first part of the phase,
                // at most 34 ticks and never under 1, plays the scene up to its 1.72 s mark. The
                // rest of the phase stretches the rest of the scene. With a 60-tick phase:
                // durFase=3.0 s and inicio=1.7 s. With a 4.0 s scene, t=0.85 gives tc≈0.86, t=2.35
                // gives tc≈2.86, and t=3.0 lands exactly on 4.0.
                double inicio = Math.min(34, Math.max(1, est.duracaoFase() - 10)) / 20.0;
                double marco = 1.72;
                // O inicio da fase cobre ate o marco da cena; o resto da fase estica o resto da cena.
                double tc = t <= inicio ? t * (marco / inicio)
                        : marco + (t - inicio) * (c.dur - marco) / Math.max(0.05, durFase - inicio);
                // The phase start is part of the key, so each new transition restarts the scene
                // even when the id repeats.
                return new Escolha(id, false, tc, sessao + "/" + id + "/" + est.inicioFase());
            }
            case RESULTADO:
            case SAINDO:
            case RECOMPENSA: {
                String id = idDoFim(est.resultado());
                TmCena c = TmDadosVisuais.cena(id);
                if (c == null) return null;
                double tc = Math.max(0.0, c.inicioDaFase(est.fase().name())) + t;
                // Only in RECOMPENSA does running past the scene's end stop it.
                if (est.fase() == TmFase.RECOMPENSA && tc > c.dur) return null;
                // The same key serves RESULTADO, SAINDO and RECOMPENSA, so one end scene runs
                // across them. Each phase starts at its own offset in the scene.
                return new Escolha(id, false, tc, sessao + "/" + id);
            }
            default:
                return null;
        }
    }

    /** O id da cena de troca entre duas formas do vilao. */
    static String idDaTroca(String vilao, int de, String forma) {
        // For vegeta the source index is ignored, and only the announced form picks the scene.
        if ("vegeta".equals(vilao)) {
            if ("oozaru".equals(forma)) return "troca_vegeta_0_1";
            return "troca_vegeta_1_2";
        }
        return "troca_" + vilao + "_" + de + "_" + (de + 1);
    }

    /** A chave de traducao do nome da forma. */
    public static String chaveDaForma(String vilao, String forma) {
        if ("vegeta".equals(vilao) && !"oozaru".equals(forma)) {
            // For vegeta, the form name follows the recorded source index: 1 gives orgulho,
            // anything else gives furia.
            return trocaDe == 1 ? "treinamento_mental.visual.forma.vegeta.orgulho"
                    : "treinamento_mental.visual.forma.vegeta.furia";
        }
        return "treinamento_mental.forma." + vilao + "." + forma;
    }

    /** O id da cena final pelo resultado. */
    static String idDoFim(TmResultado resultado) {
        switch (resultado) {
            case VITORIA:
                return "vitoria";
            case DERROTA:
            case QUEDA:
                return "derrota";
            case INTERROMPIDA:
                return "interrupcao";
            default:
                return "calma";
        }
    }

    /** Escolhe e amostra a cena deste frame. */
    public static void quadroDoFrame() {
        // Without a world or a player there is nothing to frame, so the scene ends.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            encerrar();
            return;
        }
        Escolha e;
        // Any failure while choosing a scene ends the scene rather than propagating out of the
        // frame.
        try {
            e = escolher();
        } catch (RuntimeException ex) {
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
        // Only a new instance key restarts the scene. The same key keeps sounds, clips and the
        // camera running.
        if (!e.instancia().equals(instancia)) comecar(c, e);

        cena = c;
        curta = e.curta();
        tCena = e.t();
        // When the short version plays, the context is built from its data.
        contexto(mc, c.curta != null && e.curta() ? c.curta : c);
        try {
            quadro = TmCinematica.amostrar(c, tCena, CTX, e.curta());
        } catch (RuntimeException ex) {
            quadro = null;
            LogUtils.getLogger().warn("[TreinoMental] cena {} falhou: {}", e.id(), ex.toString());
        }
    }

    /**
     * Poe uma cena no ar: solta os corpos, marca a instancia e os sons ja passados, e assume a câmera.
     */
    private static void comecar(TmCena c, Escolha e) {
        soltarCorpos();

        instancia = e.instancia();
        // Maps scene t=0 onto the fight clock. At now=1000 and t=1.5 s, relogioCena=970, so clips
        // and the scene end are scheduled from tick 970.
        relogioCena = (float) (FightClock.now() - e.t() * 20.0);
        agendadoVilao = Integer.MIN_VALUE;
        agendadoJogador = Integer.MIN_VALUE;
        // Sons anteriores ao instante de entrada contam como ja tocados.
        SONS.clear();
        TmCena dados = e.curta() && c.curta != null ? c.curta : c;
        // The 0.15 s margin lets a sound placed right at the entry instant still play. Anything
        // earlier is marked as already played.
        for (int i = 0; i < dados.sons.length; i++) if (dados.sons[i].t() < e.t() - 0.15) SONS.set(i);
        arenaSuave = null;
        corte += 1000;

        FightCamera.direct(DONO, PRIO_CAMERA, DIRETOR);
    }

    /** Encerra a cena em curso e devolve câmera, corpos e musica. */
    private static void encerrar() {
        // With nothing playing this returns at once, so calling it every frame without a scene
        // does nothing.
        if (quadro == null && instancia.isEmpty()) return;
        quadro = null;
        cena = null;
        instancia = "";

        soltarCorpos();

        // Na recompensa a musica segue ate perto do fim da fase.
        TreinoMentalCliente.EstadoMental agora = TreinoMentalCliente.estado();
        // In RECOMPENSA the music is released 30 ticks before the phase ends. With a 200-tick
        // phase at 150 ticks, that is in 20 ticks, never less than 0.
        if (agora.fase() == TmFase.RECOMPENSA) TmMusicaCena.soltarEm(
                (int) Math.max(0, agora.duracaoFase() - ticksNaFase() - 30));
        else TmMusicaCena.soltar();
        // The music is restored over 20 ticks, and only if it had been muffled.
        if (abafarAntes < 0.999f) {
            MusicaMental.abafar(1f, 20);
            abafarAntes = 1f;
        }
        corpoPos = null;
        corpoVolta = false;
        arenaSuave = null;
        CTX.camInicio = null;
        FightCamera.release(DONO);
    }

    /** Solta os corpos agendados e zera o agendamento. */
    private static void soltarCorpos() {
        try {
            FightAnimator.release(DONO);
        } catch (RuntimeException | LinkageError e) {
        }
        agendadoVilao = Integer.MIN_VALUE;
        agendadoJogador = Integer.MIN_VALUE;
    }

    /**
     * A câmera real do jogador como chave de curva, no referencial do corpo. Devolve {@code null} se a
     * câmera nao estiver pronta.
     */
    private static TmCurvas.Chave camDoJogador(
            net.minecraft.client.Minecraft mc, net.minecraft.client.player.LocalPlayer jogador, float parcial,
            double[] corpo, double yaw) {
        try {
            net.minecraft.client.Camera cam = mc.f_91063_.m_109153_();
            if (cam == null || !cam.m_90593_()) return null;
            net.minecraft.world.phys.Vec3 olho = cam.m_90583_();
            net.minecraft.world.phys.Vec3 foco = olho.m_82549_(new net.minecraft.world.phys.Vec3(cam.m_253058_())
                    .m_82490_(Math.max(1.0, olho.m_82554_(jogador.m_20299_(parcial)))));
            return new TmCurvas.Chave(0, noCorpo(olho, corpo, yaw), noCorpo(foco, corpo, yaw),
                    mc.f_91066_.m_231837_().m_231551_().intValue(), 0, true);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** O ponto posto no referencial do corpo. */
    private static double[] noCorpo(net.minecraft.world.phys.Vec3 p, double[] corpo, double yaw) {
        double[] f = TmCurvas.frente(yaw);
        double dx = p.f_82479_ - corpo[0];
        double dy = p.f_82480_ - corpo[1];
        double dz = p.f_82481_ - corpo[2];
        // The result holds the distance along the facing from TmCurvas.frente, the height, and the
        // sideways offset, all relative to the body.
        return new double[]{dx * f[0] + dz * f[2], dy, dx * -f[2] + dz * f[0]};
    }

    /**
     * Monta o contexto de amostragem do quadro.
     */
    private static void contexto(net.minecraft.client.Minecraft mc, TmCena c) {
        TreinoMentalCliente.EstadoMental est = TreinoMentalCliente.estado();
        net.minecraft.client.player.LocalPlayer jogador = mc.f_91074_;
        float parcial = mc.m_91296_();
        net.minecraft.world.phys.Vec3 olho = jogador.m_20318_(parcial);
        boolean mente = mc.f_91073_.m_46472_() == TmIds.DIMENSAO;

        CTX.chaoY = est.centro().f_82480_;
        CTX.vilaoId = est.vilao();
        // A window height of 0 falls back to a 16:9 aspect.
        CTX.aspecto = mc.m_91268_().m_85442_() > 0
                ? (double) mc.m_91268_().m_85441_() / mc.m_91268_().m_85442_() : 16.0 / 9.0;
        CTX.corAura = corAura(jogador);
        CTX.corpoComLuz = true;

        // Fora da mente, a âncora do corpo e tirada na entrada e de novo na volta.
        if (!mente) {
            boolean entrando = est.fase() == TmFase.ENTRANDO;
            // On entry, the body anchor is taken if there is none or if the stored one came from a
            // return. After entry, it is taken once for the return, and corpoVolta then blocks
            // repeats. The starting camera is captured only on entry.
            if (entrando ? (corpoPos == null || corpoVolta) : !corpoVolta) {
                corpoPos = new double[]{olho.f_82479_, olho.f_82480_, olho.f_82481_};
                corpoYaw = jogador.m_146908_();
                corpoVolta = !entrando;
                CTX.camInicio = entrando ? camDoJogador(mc, jogador, parcial, corpoPos, corpoYaw) : null;
            }
        } else if (corpoPos == null) {
            corpoPos = new double[]{olho.f_82479_, olho.f_82480_, olho.f_82481_};
            corpoYaw = jogador.m_146908_();
        }
        CTX.corpo = new TmCinematica.Ancora(corpoPos, corpoYaw);

        double yaw = est.yawJogador();
        double[] centro = {est.centro().f_82479_, est.centro().f_82480_, est.centro().f_82481_};
        net.minecraft.world.entity.Entity v = est.vilaoId() >= 0 ? mc.f_91073_.m_6815_(est.vilaoId()) : null;
        // Fora da dimensao mental a entidade do vilao nao e usada.
        if (v != null && !mente) v = null;

        boolean gigante = v instanceof com.dragonminez.champions.treinamentomental.comum.entidade
                .MenteGiganteEntity;

        double[] arena = TmCurvas.quadro(centro, yaw, -3.0, 0, 0);
        // With no loaded villain, it is placed 3 blocks ahead of the centre, or 12 for a giant.
        // The arena point sits 3 blocks behind.
        double[] porPadrao = TmCurvas.quadro(centro, yaw, gigante ? 12.0 : 3.0, 0, 0);
        double[] vilao = v != null ? new double[]{v.m_20185_(), v.m_20186_(), v.m_20189_()} : porPadrao;

        // Na mente, fora da entrada e da revelacao, a arena segue o jogador suavizada e olha para o vilao.
        double[] mundo;
        double anguloFoco;
        if (est.fase() == TmFase.ENTRANDO || est.fase() == TmFase.REVELACAO || !mente) {
            mundo = arena;
            anguloFoco = yaw;
            arenaSuave = null;
        } else {
            double[] jog = {olho.f_82479_, olho.f_82480_, olho.f_82481_};
            if (arenaSuave == null) arenaSuave = jog.clone();
            else for (int i = 0; i < 3; i++) arenaSuave[i] += (jog[i] - arenaSuave[i]) * 0.12;
            mundo = arenaSuave.clone();
            // This is the yaw from the arena point toward the villain, in the game's convention
            // where yaw 0 faces +Z.
            anguloFoco = Math.toDegrees(Math.atan2(-(vilao[0] - mundo[0]), vilao[2] - mundo[2]));
        }
        CTX.arena = new TmCinematica.Ancora(mundo, anguloFoco);
        // The villain faces back toward the arena, and the midpoint anchor faces across the line
        // between them.
        CTX.vilao = new TmCinematica.Ancora(vilao, anguloFoco + 180.0);
        CTX.meio = new TmCinematica.Ancora(
                new double[]{(mundo[0] + vilao[0]) / 2, (mundo[1] + vilao[1]) / 2, (mundo[2] + vilao[2]) / 2},
                anguloFoco + 90.0);
        // A loaded villain's height is never taken below 1.0.
        CTX.altoVilao = v != null ? Math.max(1.0, v.m_20206_()) : altoDaForma(est.vilao(), est.indiceFase());
    }

    /** A altura do vilao pela escala da forma nos dados visuais. */
    private static double altoDaForma(String vilao, int fase) {
        com.google.gson.JsonElement f = TmJson.el(TmDadosVisuais.vilao(vilao), "fases");
        if (f != null && f.isJsonArray() && fase >= 0 && fase < f.getAsJsonArray().size()
                && f.getAsJsonArray().get(fase).isJsonObject()) {
            // The height is twice the form's scale, so a scale of 1 gives 2.0.
            return 2.0 * TmJson.num(f.getAsJsonArray().get(fase).getAsJsonObject(), "escala", 1.0);
        }
        return 2.0;
    }

    /** A cor da aura do jogador; dourado se indisponivel. */
    static float[] corAura(LocalPlayer jogador) {
        try {
            com.dragonminez.common.stats.StatsData stats = com.dragonminez.common.stats.StatsProvider
                    .get(com.dragonminez.common.stats.StatsCapability.INSTANCE, jogador).orElse(null);
            if (stats != null) {
                float[] c = stats.getCharacter().getRgbAuraColor();
                if (c != null && c.length >= 3) return new float[]{c[0], c[1], c[2]};
            }
        } catch (RuntimeException ignored) {
        }
        return new float[]{1.0f, 0.82f, 0.28f};
    }

    // ======================================================================
    // Esconder o vilao
    // ======================================================================

    /** Se a entidade e o vilao e o quadro pede para esconde-lo. */
    public static boolean esconderVilao(net.minecraft.world.entity.Entity entidade) {
        TmCinematica.Quadro q = quadro;
        // Hides the villain only while a frame exists and asks for it.
        return q != null && !q.vilaoVisivel && entidade != null
                && entidade.m_19879_() == TreinoMentalCliente.estado().vilaoId();
    }

    // ======================================================================
    // tick: agendar os corpos e tocar os sons
    // ======================================================================

    /** Uma vez por tick: agenda os corpos, aplica olhos e aura, toca sons e segue a musica. */
    public static void tick() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        TmCinematica.Quadro q = quadro;
        if (q == null || cena == null || mc.f_91074_ == null || mc.f_91073_ == null) return;

        TmCena c = curta && cena.curta != null ? cena.curta : cena;
        TreinoMentalCliente.EstadoMental agora = TreinoMentalCliente.estado();
        int idJog = mc.f_91074_.m_19879_();

        // Trocar de dominio troca quem atua; os corpos sao reagendados.
        boolean mente = mc.f_91073_.m_46472_() == TmIds.DIMENSAO;
        // The world together with the player's actor decides who acts. Any change releases and
        // reschedules both bodies.
        String dom = mente + "/" + TmPosePolicy.atorDoJogador("jogador", mente, agora.fase());
        if (!dom.equals(dominioCorpos)) {
            soltarCorpos();
            dominioCorpos = dom;
        }

        try {
            // A body is scheduled once per entity id. soltarCorpos resets both ids, which forces a
            // reschedule.
            if (agendadoJogador != idJog) {
                agendar(c, idJog, true);
                agendadoJogador = idJog;
            }
            int idV = agora.vilaoId();
            // The villain is scheduled only once its entity is loaded, and is retried on later
            // ticks until then.
            if (idV >= 0 && idV != agendadoVilao && mc.f_91073_.m_6815_(idV) != null) {
                agendar(c, idV, false);
                agendadoVilao = idV;
            }
        } catch (RuntimeException | LinkageError e) {
            LogUtils.getLogger().debug("[TreinoMental] agenda dos corpos: {}", e.toString());
        }

        boolean naMente = "mente".equals(q.lugar);
        TmOlhos.definir(idJog, (float) (naMente ? q.olhosJogador : q.olhosCorpo));
        // A aura do corpo so acende fora da mente.
        if (!naMente && q.auraCorpo > 0.01)
            try {
                int rgb = rgb(CTX.corAura);
                AuraSilhuetaApi.definir(idJog, String.format("forma#%06X", rgb), (float) q.auraCorpo, 0,
                        "envelope");
            } catch (RuntimeException | LinkageError ignored) {
            }

        // Sons: um de cada, no instante em que a cena o cruza.
        for (int i = 0; i < c.sons.length; i++) {
            TmCena.Som s = c.sons[i];
            // Each sound is marked the moment the scene passes it, so it fires at most once per
            // instance.
            if (SONS.get(i)) continue;
            if (tCena < s.t()) continue;
            SONS.set(i);
            // A sound over half a second late is marked but stays silent, so a jump forward does
            // not fire a burst of sounds.
            if (tCena - s.t() > 0.5) continue; // atrasado mais de meio segundo: nao toca.
            ResourceLocation rl = ResourceLocation.m_135820_(s.som());
            // Only sounds in the dragonminez namespace are played, and an id that does not parse
            // is skipped.
            if (rl == null || !"dragonminez".equals(rl.m_135827_())) continue;
            net.minecraft.client.Minecraft.m_91087_().m_91106_().m_120367_(
                    net.minecraft.client.resources.sounds.SimpleSoundInstance.m_119755_(
                            net.minecraft.sounds.SoundEvent.m_262824_(rl), 1.0f, s.vol()));
        }

        TmMusicaCena.seguir(c, tCena, instancia);
        // With no muffle curve the value is 1.0. The music is only updated when the value moves by
        // more than 0.02.
        float fecho = (float) TmCurvas.curva(c.abafa, tCena, 1.0);
        if (Math.abs(fecho - abafarAntes) > 0.02f) {
            MusicaMental.abafar(fecho, 4);
            abafarAntes = fecho;
        }
    }

    private static int rgb(float[] rgb) {
        // Each channel is clamped to 0..1 and packed as 0xRRGGBB. The default gold (1, 0.82, 0.28)
        // becomes 255, 209, 71, which is 0xFFD147.
        return (int) Math.round(TmCurvas.clamp(rgb[0], 0, 1) * 255) << 16
                | (int) Math.round(TmCurvas.clamp(rgb[1], 0, 1) * 255) << 8
                | (int) Math.round(TmCurvas.clamp(rgb[2], 0, 1) * 255);
    }

    /** Agenda no corpo os clipes dos atores dele nesta cena, a partir do {@code t=0} dela. */
    private static void agendar(TmCena c, int idEntidade, boolean ehJogador) {
        List<TmCena.Ator> regs = new ArrayList<>();
        for (TmCena.Ator r : c.atores) {
            if (ehJogador ? TmPosePolicy.atorDoJogador(r.quem(), net.minecraft.client.Minecraft.m_91087_().f_91073_.m_46472_() == com.dragonminez.champions.treinamentomental.comum.TmIds.DIMENSAO, com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente.estado().fase()) : "vilao".equals(r.quem())) regs.add(r);
        }
        if (regs.isEmpty()) return;
        // Clips are queued in order of their start time.
        regs.sort((x, y) -> Double.compare(x.de(), y.de()));
        for (TmCena.Ator r : regs) {
            String id = r.clipe();
            if ("@pose".equals(id)) id = poseDoVilao(r.fase());
            if (id == null || id.isEmpty()) continue;
            long via = Math.max(0, r.transicao());
            FightAnimator.Clip clip = FightAnimator.clip(id, r.loop(), (int) via);
            // Each clip starts at its offset in the scene, converted to ticks from relogioCena.
            FightAnimator.play(idEntidade, DONO, PRIO_CORPO, relogioCena + (float) (r.de() * 20.0), clip);
        }
        // Clips stop at the scene's end. Facing is held for the whole scene and is read from the
        // current frame each time.
        float fim = relogioCena + (float) (c.dur * 20.0);
        FightAnimator.stop(idEntidade, DONO, fim);
        FightAnimator.face(idEntidade, DONO, PRIO_CORPO, relogioCena, fim, () -> rumo(ehJogador));
    }

    /** Para onde os corpos olham no quadro atual. */
    private static float rumo(boolean ehJogador) {
        TmCinematica.Quadro q = quadro;
        if (q == null) return 0f;
        // Outside the mind, the bodies keep the yaw of the anchored body.
        if (!"mente".equals(q.lugar)) return (float) corpoYaw;
        return (float) (ehJogador ? CTX.arena.yaw() : CTX.vilao.yaw());
    }

    /**
     * A pose do vilao na forma dada, ou na fase atual se a forma for negativa.
     */
    private static String poseDoVilao(int fase) {
        TreinoMentalCliente.EstadoMental agora = TreinoMentalCliente.estado();
        com.google.gson.JsonElement f = TmJson.el(TmDadosVisuais.vilao(agora.vilao()), "fases");
        // A negative form index uses the session's current index.
        int ix = fase >= 0 ? fase : agora.indiceFase();
        if (f != null && f.isJsonArray() && ix >= 0 && ix < f.getAsJsonArray().size()
                && f.getAsJsonArray().get(ix).isJsonObject()) {
            return TmJson.str(f.getAsJsonArray().get(ix).getAsJsonObject(), "pose", "idle");
        }
        return "idle";
    }

    // ======================================================================
    // O diretor: passa o quadro a FightCamera.
    // ======================================================================

    /**
     * A cena e dona da câmera enquanto o quadro tiver peso; sem quadro ou com peso quase zero, nao ha plano.
     */
    public static final FightCamera.Director DIRETOR = (now, alpha) -> {
        TmCinematica.Quadro q = quadro;
        // A weight of 0.001 or less produces no plan, so the camera goes back to the player.
        if (q == null || q.peso <= 0.001) return null;
        double fov = net.minecraft.client.Minecraft.m_91087_().f_91066_.m_231837_().m_231551_().intValue();
        // The cut counter rises every frame. Starting a scene also adds 1000 to it.
        corte++;
        return new FightCamera.Plan(
                new net.minecraft.world.phys.Vec3(q.olho[0], q.olho[1], q.olho[2]),
                new net.minecraft.world.phys.Vec3(q.foco[0], q.foco[1], q.foco[2]),
                (float) (q.fov / Math.max(1, fov)),
                corte, (float) q.peso, 0f);
    };

    /** A rolagem do quadro, pesada pela câmera. */
    public static float rolo() {
        TmCinematica.Quadro q = quadro;
        if (q == null) return 0f;
        try {
            return (float) (q.rolo * FightCamera.weight() * FightCamera.rollScale());
        } catch (RuntimeException | LinkageError e) {
            return 0f;
        }
    }

    /** Se a cena cobre a tela na fase atual. */
    public static boolean cobrindo() {
        if (quadro == null) return false;
        TmFase f = TreinoMentalCliente.estado().fase();
        // Only the entry, reveal, exit and reward phases cover the screen.
        return f == TmFase.ENTRANDO || f == TmFase.REVELACAO || f == TmFase.SAINDO
                || f == TmFase.RECOMPENSA;
    }

    /** A chave da instancia em tela. */
    static String instancia() {
        return instancia;
    }
}
