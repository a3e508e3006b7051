/*
 * Each frame, this code builds and then draws the light beams of the race scene: the thread from
 * each member's hand to the target, the sun, the beacon beams, the shock at the king's mouth with
 * its lightning, and the rings. preparar() checks the switches, the block and the data, and steps
 * aside when the show carries v3 ribbons. It then calls quadro(), which resets the shared batches,
 * fills them, and publishes the frame in qPronto only if it reaches the end. desenharPreparado()
 * must run after it: it draws with desenharTudo() and always clears the light batches and the
 * sphere count. The helpers share the static PTS/WW/AA buffers, and each fita call consumes them
 * before the next helper overwrites them; members live in the reused POOL, counted by nM.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmCorridaCalc;
import com.dragonminez.champions.colheita.amanhecer.AmCorridaDados;
import com.dragonminez.champions.colheita.amanhecer.AmCorridaFeixesCalc;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Os feixes da Corrida: a preparação monta os fios, o feixe do sol, os faróis,
 * o choque na boca do rei e os relâmpagos; o desenho os pendura depois do mundo.
 */
final class AmCorridaFeixes {

    /**
     * Only static state and static methods; no instance is ever created.
     */
    private AmCorridaFeixes() {
    }

    // ---- Interruptores JVM ----
    static final String P_JVM = "dragonminez.champions.amanhecer.v4.corrida";
    /**
     * Read once when the class loads: any value other than "false" (in any case) keeps the beams
     * on, and a missing property counts as "true".
     */
    static final boolean FEIXES_JVM = !"false".equalsIgnoreCase(
            System.getProperty(P_JVM + ".feixes", "true"));
    /**
     * The opposite default: only the text "true" turns on reduced mode from the property.
     */
    static final boolean REDUZIDO_JVM = "true".equalsIgnoreCase(
            System.getProperty(P_JVM + ".reduzido", "false"));

    /** Bits da auditoria: 1 = os fios, 2 = o sol, 4 = o choque, 16 = faíscas e raios, 32 = as esferas. */
    public static volatile int auditDesligar = 0;

    // ---- Os lotes ----
    static final AmCorridaFitas FIOS = new AmCorridaFitas("cr.fios", 102, 22, true);
    /**
     * The four ribbon batches persist across frames; quadro() calls inicio on each before filling,
     * so nothing from an earlier frame is drawn again.
     */
    static final AmCorridaFitas GRANDES = new AmCorridaFitas("cr.grandes", 32, 26, true);
    static final AmCorridaFitas ESCURAS = new AmCorridaFitas("cr.escuras", 4, 12, false);
    static final AmCorridaFitas RAIOS = new AmCorridaFitas("cr.raios", 24, 16, true);
    /**
     * The three sprite/quad batches are cleared at the start of quadro(), after a failure in
     * preparar(), and after every draw.
     */
    static final AmCorridaLuz L_BRILHO = new AmCorridaLuz("cr.brilho");
    static final AmCorridaLuz L_RISCO = new AmCorridaLuz("cr.risco");
    static final AmCorridaLuz L_ONDA = new AmCorridaLuz("cr.onda");

    // ---- Esferas: guardadas na preparação, desenhadas em desenharTudo ----
    static final double[][] ESF = new double[2][11];
    /**
     * Number of filled rows in ESF. desenharTudo() resets it to zero after drawing, and so does
     * desenharPreparado() when nothing was prepared.
     */
    static int nEsf;
    /**
     * Copies one sphere into the next free ESF row: 0-2 centre, 3 radius, 4 tau, 5 side, 6 k, 7
     * pulse, 8-10 axis. desenharTudo() reads the rows back in that order. quadro() asks for at
     * most two spheres (sun and shock).
     */
    static void esferaPara(double[] c, double r, double tau, double lado, double k,
                           double pu, double[] eixo) {
        // Once both rows are used, or audit bit 0x20 is set, the request is silently dropped.
        if (nEsf >= ESF.length || (auditDesligar & 0x20) != 0) return;
        double[] d = ESF[nEsf++];
        d[0] = c[0]; d[1] = c[1]; d[2] = c[2]; d[3] = r; d[4] = tau; d[5] = lado;
        d[6] = k; d[7] = pu;
        d[8] = eixo[0]; d[9] = eixo[1]; d[10] = eixo[2];
    }

    /**
     * Automatic reduced mode; it changes only inside reduzido(), with hysteresis.
     */
    static boolean reduzidoAuto;
    /**
     * Start times in nanoseconds of the current slow and fast streaks; zero means no streak is
     * being timed.
     */
    private static long lentoDesde;
    private static long rapidoDesde;

    /**
     * All four conditions must hold: the race switch, the JVM property, and both config flags.
     */
    static boolean ligado() {
        return AmCorrida.LIGADO && FEIXES_JVM && AmCorrida.cfg().ativo() && AmCorrida.cfg().feixes();
    }

    /**
     * Clamps the configured value into [0,1]; for example 1.7 gives 1.0 and -0.2 gives 0.0.
     */
    static double somaMacia() {
        return Math.max(0.0, Math.min(1.0, AmCorrida.cfg().somaMacia()));
    }

    /** Modo reduzido: propriedade, config, a opção do DMZ ou o automático (quadro lento por 3 s, volta após 5 s rápido). */
    static boolean reduzido() {
        // Hysteresis on the average frame time. Above 25 ms a slow streak is timed, and after 3 s
        // the flag turns on. Below 20 ms a fast streak is timed, and after 5 s it turns off.
        // Readings between 20 and 25 ms reset neither timer, so a streak keeps counting across
        // them.
        long agora = System.nanoTime();
        double ms = AmPalco.msMedio;
        if (ms > 25.0) {
            rapidoDesde = 0L;
            if (lentoDesde == 0L) lentoDesde = agora;
            if (!reduzidoAuto && agora - lentoDesde > 3_000_000_000L) {
                reduzidoAuto = true;
                AmCliente.LOG.info("[Amanhecer/corrida] o quadro passou de 25 ms por 3 s: os feixes no modo reduzido");
            }
        } else if (ms < 20.0) {
            lentoDesde = 0L;
            if (rapidoDesde == 0L) rapidoDesde = agora;
            if (reduzidoAuto && agora - rapidoDesde > 5_000_000_000L) {
                reduzidoAuto = false;
            }
        }
        // If the DMZ config can't be read (runtime or linkage error), this source counts as off
        // instead of failing the frame.
        boolean dmz = false;
        try {
            dmz = ConfigManager.getUserConfig().isChampionsReducedParticles();
        } catch (RuntimeException | LinkageError e) {
            // sem a config do DMZ: segue sem ela
        }
        // Any one of the four sources is enough to turn reduced mode on.
        return REDUZIDO_JVM || AmCorrida.cfg().reduzido() || reduzidoAuto || dmz;
    }

    // ---- Buffers reutilizados ----
    static final class Membro {
        /**
         * Positions are in stage coordinates (show z negated): pe is the foot, mao the hand where
         * the thread starts. aura is a linear colour.
         */
        final double[] pe = new double[3];
        final double[] mao = new double[3];
        final double[] aura = new double[3];
        /**
         * ang and dc are the angle and horizontal distance from the arena, set in lugar(). fase,
         * rb and chave2 come from chave, and d2 is the squared camera distance used only for the
         * reduced-mode sort.
         */
        double ang, dc, rb, fase, chave, chave2, carga, desde, d2;
        int nivel;
        /**
         * voce marks the local player, who is kept in slot 0; semCorpo marks replicas with no body
         * behind them.
         */
        boolean voce, semCorpo;
    }
    /**
     * 101 members are allocated once and reused. coletar() swaps them and quadro() sorts them in
     * place, so an index means nothing from one frame to the next.
     */
    static final Membro[] POOL = new Membro[101];
    static { for (int i = 0; i < POOL.length; i++) POOL[i] = new Membro(); }
    /**
     * Members in use this frame; coletar() resets it to zero first.
     */
    static int nM;
    private static final double[] PORTAL = new double[3];
    private static final double[] SOL = new double[3];
    private static final double[] ARENA = new double[3];
    private static final double[] ALVO = new double[3];
    private static final double[] BOCA = new double[3];
    private static final double[] FRENTE = new double[3];
    private static final double[] EIXO = new double[3];
    /**
     * Four 3D control points of the cubic thread, written by caminhoFora and read by bezier3 and
     * helice.
     */
    private static final double[] CP = new double[12];
    private static final double[] PT = new double[3];
    private static final double[] TMP = new double[3];
    /**
     * Room for 27 points with one width and one alpha each. feixeFora uses 23 of them, retaEscura
     * 13, and the other writers all 27.
     */
    private static final double[] PTS = new double[27 * 3];
    private static final double[] WW = new double[27];
    private static final double[] AA = new double[27];
    /**
     * The 17 points of one lightning arc, written by arco.
     */
    private static final double[] RAIO_PTS = new double[17 * 3];
    /**
     * Scratch output of riscoTiro and faiscaChoque. For sparks, 0-2 are the position, 3-5 the
     * direction, 6-8 the colour, and 9 must be positive to draw.
     */
    private static final double[] FA = new double[10];
    private static final double[][] CRISTAL3 = new double[3][3];
    /** A frente do choque em coordenadas do mundo, válida só no quadro {@link #quadroFrente}. */
    static final double[] FRENTE_MUNDO = new double[3];
    /**
     * Both flags together gate frenteMundo(), so a front from an earlier frame is never reported.
     */
    static boolean temFrente;
    static long quadroFrente = -1;
    /**
     * The frame published by quadro(); null means there is nothing to draw. redPronto keeps the
     * reduced flag that went with it.
     */
    private static AmPalcoQuadro qPronto;
    private static boolean redPronto;

    /**
     * Returns null once all 101 members are handed out; every caller stops its loop at that point.
     */
    private static Membro novo() {
        return nM < POOL.length ? POOL[nM++] : null;
    }

    // =====================  CAPTURA  =====================

    /**
     * Coleta os membros dos feixes: os corpos da multidão (ou os jogadores por perto),
     * você na vaga 0, e as réplicas sem corpo até o total pedido.
     */
    static void coletar(Minecraft mc, boolean palco, double[] arenaS, double[] alvo,
                       double forca, double tMus) {
        // Restarts the pool from zero each call, so members from the last frame are overwritten,
        // not kept.
        nM = 0;
        AmMultidao.calcular();
        // Summed below into the wanted total of members, and also used to pick a level for each
        // non-local member.
        int[] carga = AmCorrida.niveisDosOutros();
        // The crowd is used only if it is active, non-empty and its weight is above a threshold:
        // any positive weight on stage, more than 0.5 off stage.
        boolean fiadas = AmMultidao.ativo
                && AmMultidao.peso > (palco ? 0.0 : 0.5)
                && !AmMultidao.LISTA.isEmpty();
        double[] s3 = new double[3];
        if (fiadas) {
            for (AmMultidao.Corpo ci : AmMultidao.LISTA) {
                // Bodies flagged oc or without m are skipped. Off stage, bodies with the lens flag
                // are skipped too, except your own.
                if (ci.oc || ci.m == null) continue;
                if (!palco && ci.lente && !ci.eu) continue;
                Membro m = novo();
                if (m == null) break;
                double sx, sz;
                // On stage, p3 is already in stage coordinates. Otherwise the drawn position goes
                // through show() and z is negated. sx/sz keep show-space z either way, because
                // lugar() compares them with arenaS, which is in show space.
                if (palco) {
                    m.pe[0] = ci.p3[0]; m.pe[1] = ci.p3[1]; m.pe[2] = ci.p3[2];
                    sx = ci.show[0]; sz = ci.show[2];
                } else {
                    double[] sh = AmCliente.show(ci.desenho[0], ci.desenho[1], ci.desenho[2]);
                    m.pe[0] = sh[0]; m.pe[1] = sh[1]; m.pe[2] = -sh[2];
                    sx = sh[0]; sz = sh[2];
                }
                double[] au = AmMultidaoDesenho.auraLin(ci);
                m.aura[0] = au[0]; m.aura[1] = au[1]; m.aura[2] = au[2];
                m.voce = ci.eu;
                m.semCorpo = false;
                // The key comes from the UUID bits when there is one, otherwise from a hash of the
                // slot, so each body keeps the same key from frame to frame.
                m.chave = ci.uuid != null
                        ? AmCorridaFeixesCalc.chave(ci.uuid.getMostSignificantBits(),
                        ci.uuid.getLeastSignificantBits())
                        : AmCorridaFeixesCalc.hash(ci.vaga, 3, 1);
                lugar(m, sx, sz, arenaS);
            }
        } else if (!palco && mc.f_91073_ != null) {
            // sem a multidão: os jogadores vivos perto da arena
            double raio = AmCliente.raioAurora() + 6.0;
            float pt = mc.m_91296_();
            for (AbstractClientPlayer jogador : mc.f_91073_.m_6907_()) {
                // Players for which m_5833_ is true are skipped, as the local player is also
                // skipped below when it holds.
                if (jogador.m_5833_()) continue;
                if (jogador != mc.f_91074_ && AmMultidao.ocultoPeloJogador(jogador)) continue;
                Vec3 pos = jogador.m_20318_(pt);
                // Foot height is raised by the crowd's per-player offset before converting to show
                // space.
                double[] sh = AmCliente.show(pos.f_82479_, pos.f_82480_ + AmMultidao.dy(jogador), pos.f_82481_);
                // The distance test applies only to other players; the local player is kept at any
                // distance.
                if (jogador != mc.f_91074_ && Math.hypot(sh[0] - arenaS[0], sh[2] - arenaS[2]) > raio) continue;
                Membro m = novo();
                if (m == null) break;
                m.pe[0] = sh[0]; m.pe[1] = sh[1]; m.pe[2] = -sh[2];
                float[] ar = AmMundoFx.aura(jogador);
                // Aura channels are turned into linear colour one by one.
                m.aura[0] = AmPalcoRuido.lin(ar[0]); m.aura[1] = AmPalcoRuido.lin(ar[1]); m.aura[2] = AmPalcoRuido.lin(ar[2]);
                m.voce = jogador == mc.f_91074_;
                m.semCorpo = false;
                m.chave = AmCorridaFeixesCalc.chave(jogador.m_20148_().getMostSignificantBits(),
                        jogador.m_20148_().getLeastSignificantBits());
                lugar(m, sh[0], sh[2], arenaS);
            }
        }
        // você sempre na vaga 0: troca se já está na lista, senão entra por cima
        boolean euDentro = false;
        for (int i = 0; i < nM; i++) {
            if (!POOL[i].voce) continue;
            euDentro = true;
            if (i > 0) {
                Membro t = POOL[0]; POOL[0] = POOL[i]; POOL[i] = t;
            }
            break;
        }
        // If you weren't collected and this isn't the stage, you are added. Example: with nM=5 you
        // land at index 5, nM becomes 6, and slots 0 and 5 swap, so whoever was first moves to the
        // end.
        if (!euDentro && mc.f_91074_ != null && !mc.f_91074_.m_5833_() && !palco) {
            Membro m = nM < POOL.length ? POOL[nM] : null;
            if (m != null) {
                nM++;
                Vec3 pos = mc.f_91074_.m_20318_(mc.m_91296_());
                double[] sh = AmCliente.show(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                m.pe[0] = sh[0]; m.pe[1] = sh[1]; m.pe[2] = -sh[2];
                float[] ar = AmMundoFx.aura(mc.f_91074_);
                m.aura[0] = AmPalcoRuido.lin(ar[0]); m.aura[1] = AmPalcoRuido.lin(ar[1]); m.aura[2] = AmPalcoRuido.lin(ar[2]);
                m.voce = true;
                m.semCorpo = false;
                // Fixed key for you, because no UUID is read on this path.
                m.chave = 0.5;
                lugar(m, sh[0], sh[2], arenaS);
                Membro t = POOL[0]; POOL[0] = m; POOL[nM - 1] = t;
            }
        }
        // réplicas sem corpo até o total pedido
        long tot = 0;
        if (carga != null) for (int tcar : carga) tot += Math.max(0, tcar);
        long alvoTot = Math.max(tot, AmCorrida.cfg().feixesMinimo());
        int apeList = (int) Math.max(0, Math.min(POOL.length - 1 - nM, alvoTot - nM));
        // semCorpo fills five values: show x, show z, an aura index, a phase and rb.
        double[] lado = new double[5];
        for (int i = 0; i < apeList; i++) {
            Membro m = novo();
            if (m == null) break;
            AmCorridaFeixesCalc.semCorpo(i, arenaS, lado);
            // Replicas stand at the arena height; z is negated into stage space.
            m.pe[0] = lado[0]; m.pe[1] = arenaS[1]; m.pe[2] = -lado[1];
            // The index is masked to 0..7 before picking the aura colour.
            double[] au = AmCorridaFeixesCalc.AURAS[(int) lado[2] & 7];
            m.aura[0] = au[0]; m.aura[1] = au[1]; m.aura[2] = au[2];
            m.voce = false;
            m.semCorpo = true;
            m.chave = AmCorridaFeixesCalc.hash(i, 21, 3);
            // lugar() sets fase and rb from the key, so the replica's own values must be written
            // after it.
            lugar(m, lado[0], lado[1], arenaS);
            m.fase = lado[3];
            m.rb = lado[4];
        }
        // carga, nível e último acerto de cada um: você pelo estado real, os outros simulados
        double[] nd = AmCorrida.gabarito(AmCliente.tBloco());
        double laco = AmCorrida.laco();
        for (int i = 0; i < nM; i++) {
            Membro m = POOL[i];
            // You get the real charge, level and time since your last hit. Your hand sits 0.5
            // toward the target horizontally and 2.05 up. Example: a target 3 east and 4 north
            // (dz=-4) gives an offset of (0.3, 2.05, -0.4).
            if (m.voce) {
                m.carga = AmCorrida.carga(); m.nivel = AmCorrida.nivel();
                m.desde = Math.max(0.0, AmCorrida.desdeAcerto());
                // Fixed phase and radius for you, replacing those derived from the key in lugar().
                m.fase = 1.3;
                m.rb = 0.5;
                double dx = alvo[0] - m.pe[0];
                double dz = alvo[2] - m.pe[2];
                double dist = Math.hypot(dx, dz);
                // With the target right above you the direction is undefined, so it falls back to
                // -z.
                if (dist < 1e-6) { dx = 0; dz = -1; dist = 1; }
                m.mao[0] = m.pe[0] + (dx / dist) * 0.5;
                m.mao[1] = m.pe[1] + 2.05;
                m.mao[2] = m.pe[2] + (dz / dist) * 0.5;
            } else {
                // A level found from the charge list wins; otherwise a charge is simulated from
                // chave2 and the past notes, and the level is derived from it.
                int nv = AmCorridaFeixesCalc.nivelPorChave(carga, m.chave2);
                m.carga = nv >= 0 ? AmCorridaFeixesCalc.CARGA_NIVEL[nv]
                        : AmCorridaFeixesCalc.cargaSimulada(m.chave2, AmCorrida.notasPassadas);
                m.nivel = nv >= 0 ? nv : AmCorridaCalc.nivelDe(m.carga);
                // The key scaled to an int seeds the simulated time since the last hit, with a hit
                // chance from chave2 and the force.
                m.desde = AmCorridaFeixesCalc.desdeSimulado(nd, laco, tMus,
                        (int) (m.chave * Integer.MAX_VALUE),
                        AmCorridaFeixesCalc.chanceDeAcerto(m.chave2, forca));
                m.mao[0] = m.pe[0]; m.mao[1] = m.pe[1] + 2.0; m.mao[2] = m.pe[2];
            }
        }
    }

    /** Posição em relação à arena + hashes derivados da chave. */
    static void lugar(Membro m, double sx, double sz, double[] arenaS) {
        // Angle and horizontal distance from the arena, both in show space because sx/sz are show
        // coordinates.
        m.ang = Math.atan2(sz - arenaS[2], sx - arenaS[0]);
        m.dc = Math.hypot(sx - arenaS[0], sz - arenaS[2]);
        // The key is scaled to an int so the integer hash gives stable derived values: chave2, and
        // rb as 0.55 plus 0.45 times a hash.
        m.chave2 = AmCorridaFeixesCalc.hash((int) (m.chave * 1_000_000_000L), 77, 5);
        m.fase = m.chave * 10.0;
        m.rb = 0.55 + 0.45 * AmCorridaFeixesCalc.hash((int) (m.chave * 1_000_000_000L), 31, 7);
    }

    /** A frente do choque no mundo, se foi montada neste quadro. */
    public static boolean frenteMundo(double[] out) {
        // True only in the frame whose counter quadro() stamped when it built the shock. out must
        // have room for three values.
        if (!temFrente || quadroFrente != AmMundo.quadros) return false;
        out[0] = FRENTE_MUNDO[0]; out[1] = FRENTE_MUNDO[1]; out[2] = FRENTE_MUNDO[2];
        return true;
    }

    // =====================  PREPARAR / DESENHAR  =====================

    /** Monta o quadro dos feixes; uma falha limpa os lotes e só é registrada de tempos em tempos. */
    static void preparar() {
        // Reset first, so every early return leaves nothing to draw and no front published.
        qPronto = null;
        temFrente = false;
        // Off while a stage frame is active.
        if (!ligado() || AmCliente.palco() != null) return;
        String b = AmCliente.bloco();
        boolean noAm = "amanhecer".equals(b);
        // Only the "amanhecer" and "aurora" blocks have beams.
        if (!noAm && !"aurora".equals(b)) return;
        AmCorridaDados d = AmCorrida.dados();
        // The data must carry the part for the current block.
        if (d == null || (noAm ? !d.temAmanhecer : !d.temAurora)) return;
        if (v3(noAm)) return; // as fitas v3 do show ocupam a janela
        // On failure, nothing is published, the light batches are cleared, and a warning is logged
        // only on frames whose counter modulo 600 equals 1.
        try {
            quadro(d, noAm);
        } catch (RuntimeException | LinkageError t) {
            qPronto = null;
            L_BRILHO.limpar();
            L_RISCO.limpar();
            L_ONDA.limpar();
            if (AmMundo.quadros % 600 == 1) {
                AmCliente.LOG.warn("[Amanhecer/corrida] os feixes falharam: {}", t.toString());
            }
        }
    }

    /** Desenha o que a preparação montou e limpa os lotes em qualquer caso. */
    static void desenharPreparado() {
        // The published frame is taken and nulled, so one preparation is drawn at most once.
        AmPalcoQuadro q = qPronto;
        qPronto = null;
        // With nothing prepared, the batches and the sphere count are still cleared, so leftovers
        // never reach the next draw.
        if (q == null) {
            L_BRILHO.limpar();
            L_RISCO.limpar();
            L_ONDA.limpar();
            nEsf = 0;
            return;
        }
        // A draw failure is logged at the same 1-in-600-frame rate; the finally block clears the
        // batches in every case.
        try {
            desenharTudo(q, redPronto, q.exposicao);
        } catch (RuntimeException | LinkageError t) {
            if (AmMundo.quadros % 600 == 1) {
                AmCliente.LOG.warn("[Amanhecer/corrida] o desenho dos feixes falhou: {}", t.toString());
            }
        } finally {
            L_BRILHO.limpar();
            L_RISCO.limpar();
            L_ONDA.limpar();
            nEsf = 0;
        }
    }

    // =====================  OS FEIXES V3  =====================

    /** Cache do teste por show. */
    private static AmShow showV3;
    /**
     * Cached answers for the aurora and amanhecer windows; they are valid while showV3 is the same
     * object.
     */
    private static boolean v3Au, v3Am;

    /**
     * Se o show traz as fitas v3 ({@code multidao.feixes} na aurora,
     * {@code aurora.feixe}/{@code noite.feixe} no amanhecer), os feixes daqui cedem.
     */
    static boolean v3(boolean noAm) {
        // The test runs again only when AmShow.get() returns a different object. A curve counts as
        // present when its value at the fixed sample time is above 0.01.
        AmShow s = AmShow.get();
        if (s != showV3) {
            showV3 = s;
            v3Au = false;
            v3Am = false;
            try {
                AmShow.Bloco au = s == null ? null : s.bloco("aurora");
                AmShow.Bloco am = s == null ? null : s.bloco("amanhecer");
                AmShow.Curva k = au == null ? null : au.curvas.get("multidao.feixes");
                v3Au = k != null
                        && AmMotor.curva(k, 44.57142857142857, 0) > 0.01;
                AmShow.Curva a = am == null ? null : am.curvas.get("aurora.feixe");
                AmShow.Curva n = am == null ? null : am.curvas.get("noite.feixe");
                v3Am = (a != null && AmMotor.curva(a, 10, 0) > 0.01)
                        || (n != null && AmMotor.curva(n, 10, 0) > 0.01);
                // Logged once per show change, not every frame.
                if (v3Au || v3Am) {
                    AmCliente.LOG.info("[Amanhecer/corrida] o show traz as fitas v3"
                                    + " (aurora {}, amanhecer {}): os feixes novos cedem nessas janelas",
                            v3Au, v3Am);
                }
            } catch (RuntimeException ignorado) {
                v3Au = false;
                v3Am = false;
            }
        }
        return noAm ? v3Am : v3Au;
    }

    // =====================  QUADRO  =====================

    static final AmPalcoQuadro QW = new AmPalcoQuadro();
    /**
     * The frame with its origin shifted, also reused, so each quadro3 call overwrites the previous
     * result.
     */
    static final AmPalcoQuadro QP = new AmPalcoQuadro();

    /** O quadro do mundo, reaproveitado a cada chamada. */
    static AmPalcoQuadro quadroMundo() {
        // Always returns the same QW object, overwritten on each call, so callers must not keep it
        // across frames.
        AmPalcoQuadro q = QW;
        // The world position of the show origin.
        Vec3 o = AmCliente.mundo(0, 0, 0);
        q.origemMundo[0] = o.f_82479_; q.origemMundo[1] = o.f_82480_; q.origemMundo[2] = o.f_82481_;
        q.origemShow[0] = 0; q.origemShow[1] = 0; q.origemShow[2] = 0;
        q.eixos(AmCliente.fx(), AmCliente.fz());
        // Works on a copy of the render system's projection matrix, so later changes to q don't
        // touch it.
        Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
        q.matrizes(ColheitaDraw.vista, proj, AmMundo.camX, AmMundo.camY, AmMundo.camZ);
        q.proj.set(proj);
        q.exposicao = 1.45;
        q.dens = AmMundo.densQuadro;
        q.est = AmMundo.est;
        return q;
    }

    /** A partir de um quadro montado, o equivalente com a origem do show em zero. */
    static AmPalcoQuadro quadro3(AmPalcoQuadro q) {
        AmPalcoQuadro p = QP;
        p.palco = q.palco;
        p.est = q.est;
        p.t = q.t; p.dur = q.dur; p.bloco = q.bloco; p.mundo = q.mundo; p.pt = q.pt; p.dt = q.dt;
        p.fov = q.fov; p.largura = q.largura; p.altura = q.altura;
        p.dens = q.dens;
        p.exposicao = q.exposicao;
        p.telaCheia2D = q.telaCheia2D;
        // x and y shift by the negated origin while z keeps its sign, matching the negated stage
        // z.
        double dx = -q.origemShow[0], dy = -q.origemShow[1], dz = q.origemShow[2];
        p.mv.set(q.mv).translate((float) dx, (float) dy, (float) dz);
        p.mvGiro.set(q.mvGiro);
        p.proj.set(q.proj);
        p.vista.set(q.vista);
        p.projJogo.set(q.projJogo);
        for (int i = 0; i < 3; i++) {
            p.camFrente[i] = q.camFrente[i]; p.camDireita[i] = q.camDireita[i];
            p.camCima[i] = q.camCima[i]; p.ex[i] = q.ex[i]; p.ey[i] = q.ey[i];
            p.ez[i] = q.ez[i]; p.camMundo[i] = q.camMundo[i];
            p.origemShow[i] = 0;
        }
        // The camera moves by the opposite of the shift; the world origin moves along the ex/ey/ez
        // axes by the same amounts.
        p.cam[0] = q.cam[0] - dx; p.cam[1] = q.cam[1] - dy; p.cam[2] = q.cam[2] - dz;
        for (int i = 0; i < 3; i++) {
            p.origemMundo[i] = q.origemMundo[i] + q.ex[i] * dx + q.ey[i] * dy + q.ez[i] * dz;
        }
        return p;
    }

    /** Ponto do show → ponto do palco (z invertido). */
    static void tres(double[] s, double[] o) {
        // Stage space is show space with z negated.
        o[0] = s[0]; o[1] = s[1]; o[2] = -s[2];
    }

    /** Ponto do mundo → ponto do palco. */
    static void tresDoMundo(double wx, double wy, double wz, double[] o) {
        double[] s = AmCliente.show(wx, wy, wz);
        o[0] = s[0]; o[1] = s[1]; o[2] = -s[2];
    }

    /** Âncora do show + deslocamento → ponto do palco. */
    static void ancora3(String n, double dx, double dy, double dz, double[] o) {
        double[] a = AmCliente.ancora(n);
        // The offsets are added in show space before z is negated; for example dz=6 ends at stage
        // z -(a+6).
        o[0] = a[0] + dx; o[1] = a[1] + dy; o[2] = -(a[2] + dz);
    }

    /**
     * Clamps into [0,1]; NaN passes both tests and comes back as NaN.
     */
    static double c01(double v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /** O tau do estado do motor, ou o tempo do bloco sem estado. */
    static double tau() {
        // Without an engine state, the block time stands in for tau.
        AmMotor.Estado e = AmCliente.estado();
        return e != null ? e.tau : AmCliente.tBloco();
    }

    /** Monta todos os feixes do quadro; só publica o quadro se chegar ao fim. */
    static void quadro(AmCorridaDados d, boolean noAm) {
        Minecraft mc = Minecraft.m_91087_();
        // In amanhecer, or with fixed aurora curves, the curves drive activity; otherwise the
        // trail and the aurora fraction do. Example: trail on with aurora 0.5 gives solK
        // 0.42+0.49=0.91 and ouro 0.55.
        boolean fixa = noAm || AmCorrida.auroraFixa();
        double t = AmCliente.tBloco();
        double tau = tau();
        double forca = AmCorrida.forca();
        double ativa = c01(AmCliente.curva("cr.ativa", 0.0));
        double solK = AmCliente.curva("cr.sol.k", 0.0);
        double ouro = c01(AmCliente.curva("cr.sol.ouro", 0.0));
        if (!fixa) {
            // fora das curvas fixas, o trilho e a aurora conduzem
            boolean trilho = AmCorrida.trilho();
            double pct = AmCliente.aurora();
            ativa = trilho ? 1.0 : 0.0;
            solK = trilho ? 0.42 + 0.98 * pct : 0.0;
            ouro = c01(pct * 1.1);
        }
        double tronco = c01(AmCliente.curva("cr.tronco", 0.0));
        double choqueK = c01(AmCliente.curva("cr.choque.k", 0.0));
        double disp = c01(AmCliente.curva("cr.farois.dispara", 0.0));
        List<AmCliente.EvAtivo> ondasSol = AmCliente.eventos("cr_onda_sol", 0.0);
        boolean heroi = ativa > 0.01;
        // Nothing active: return before touching the batches. qPronto stays null, so
        // desenharPreparado() only clears.
        if (!heroi && solK <= 0.01 && choqueK <= 0.01 && disp <= 0.01 && ondasSol.isEmpty()) return;

        // Evaluated once per frame, so the timers advance once per frame and the flag is stored
        // with the frame.
        boolean reduzido = reduzido();
        AmPalcoQuadro q = quadroMundo();
        double[] camMundo = q.cam;

        // Every batch is reset before any fita or sprite call below; the camera position is passed
        // to each.
        FIOS.inicio(camMundo, tau);
        GRANDES.inicio(camMundo, tau);
        ESCURAS.inicio(camMundo, tau);
        RAIOS.inicio(camMundo, tau);
        L_BRILHO.limpar();
        L_RISCO.limpar();
        L_ONDA.limpar();
        nEsf = 0;

        ancora3("portal", 0, 0, 0, PORTAL);
        double[] arenaS = AmCliente.ancora("arena");
        tres(arenaS, ARENA);
        tres(d.sol, SOL);
        double vai = c01(AmCliente.curva("cr.sol.vai", 0));
        // The sun slides toward the portal by the "vai" curve; 0.25 moves it a quarter of the way.
        for (int i = 0; i < 3; i++) SOL[i] += (PORTAL[i] - SOL[i]) * vai;

        double paraPortal = AmCorridaFeixesCalc.paraPortal(t, noAm);
        // ALVO, the threads' target, lies between the sun and the portal at a fraction that
        // depends on time.
        for (int i = 0; i < 3; i++) ALVO[i] = SOL[i] + (PORTAL[i] - SOL[i]) * paraPortal;
        double pulso = AmCorridaFeixesCalc.pulsoComp(t);
        for (int i = 0; i < 3; i++) {
            double[] c = AmCorridaFarois.CRISTAL[i];
            tresDoMundo(c[0], c[1], c[2], CRISTAL3[i]);
        }
        boolean farois = AmCorridaFarois.visiveis;
        // With pedidas at Integer.MAX_VALUE, the pedidas - usadas checks don't lower any count
        // here; usadas only tallies what was added.
        int pedidas = Integer.MAX_VALUE, usadas = 0;

        // ---- O FEIXE DO SOL ----
        if (solK > 0.01 && ativa > 0.01 && (auditDesligar & 2) == 0) {
            double r = AmCorridaFeixesCalc.raioSol(solK, pulso, forca);
            esferaPara(SOL, r, tau * 0.6, -3.0, 0.82, pulso,
                    new double[]{0, 1, 0});
            AmCorridaLuzes.pedir3(SOL, AmCorridaFeixesCalc.luzSol(solK));
            // The outer glow grows warmer as ouro rises; the inner one keeps a fixed colour.
            L_BRILHO.sprite(q, SOL[0], SOL[1], SOL[2], r * 7.5,
                    1.0 + 0.8 * ouro, 0.56 + 0.34 * ouro, 0.20, 0.55 + 0.30 * pulso);
            L_BRILHO.sprite(q, SOL[0], SOL[1], SOL[2], r * 3.6,
                    1.6, 0.9, 0.30, 0.8);

            // riscos radiais em volta do sol, girando em sentidos alternados
            int nr = reduzido ? 8 : 16;
            for (int i = 0; i < nr; i++) {
                double a = (double) i / nr * Math.PI * 2.0 + tau * 0.12 * (i % 2 == 1 ? 1 : -1);
                double L = r * (1.6 + 0.9 * Math.sin(i * 2.3 + tau) * 0.5);
                double dx = Math.cos(a), dz = Math.sin(a);
                risco(q, SOL[0] + dx * (r + L * 0.5), SOL[1],
                        SOL[2] + dz * (r + L * 0.5), r * 0.32, 2.2, 1.25, 0.36, 0.85,
                        L / (r * 0.32), dx, 0.0, dz);
            }
            usadas += 2 + nr;
        }

        // ---- AS ONDAS DO SOL ----
        for (AmCliente.EvAtivo ev : ondasSol) {
            // Age over duration (default 1.3 s) gives u; the radius eases from 6 to 64 and the
            // alpha falls as (1-u)^2*0.8.
            double u = c01(ev.idade() / ev.e().num("dur", 1.3));
            double R = 6.0 + 58.0 * AmCorridaFeixesCalc.eout(u);
            double a = Math.pow(1.0 - u, 2.0) * 0.80;
            int nb = Math.min(reduzido ? 16 : 40, Math.max(0, pedidas - usadas));
            for (int i = 0; i < nb; i++) {
                double an = (double) i / nb * Math.PI * 2.0;
                L_BRILHO.sprite(q, SOL[0] + Math.cos(an) * R, SOL[1], SOL[2] + Math.sin(an) * R,
                        2.2, 1.5 * a, 0.86 * a, 0.28 * a, 1.0);
            }
            usadas += nb;
        }

        // ---- OS FIOS DOS MEMBROS ----
        if (heroi && (auditDesligar & 1) == 0) {
            // In amanhecer, the hand faces a point 10 above the portal; otherwise it faces the
            // sun. This target only sets your hand direction.
            coletar(mc, false, arenaS, noAm ? new double[]{PORTAL[0], PORTAL[1] + 10, PORTAL[2]} : SOL,
                    forca, AmCorrida.tMusica());
            int lim = nM;
            // You get d2 = -1e9, so the in-place sort keeps you at index 0 and only the 16 nearest
            // are drawn.
            if (reduzido) {
                // no reduzido só os 16 mais perto da câmera
                for (int i = 0; i < nM; i++) {
                    Membro m = POOL[i];
                    double dx = m.pe[0] - camMundo[0], dy = m.pe[1] - camMundo[1], dz = m.pe[2] - camMundo[2];
                    m.d2 = m.voce ? -1e9 : dx * dx + dy * dy + dz * dz; // você sempre no topo
                }
                Arrays.sort(POOL, 0, nM, (a, b) -> Double.compare(a.d2, b.d2));
                lim = Math.min(nM, 16);
            }
            for (int i = 0; i < lim; i++) {
                Membro m = POOL[i];
                feixeFora(q, m, reduzido, ativa, solK, ouro, tronco, paraPortal, noAm, tau);
                // brilho na mão logo após um acerto
                if (m.desde < 0.3 && !(reduzido && !m.voce) && usadas < pedidas) {
                    double k = 1.0 - m.desde / 0.3;
                    double w0 = AmCorridaFeixesCalc.largura0(m.carga, m.voce, reduzido);
                    L_BRILHO.sprite(q, m.mao[0], m.mao[1], m.mao[2],
                            (m.voce ? 2.4 : 1.2) * (0.5 + 0.5 * k) + w0,
                            1.8 * k, 1.1 * k, 0.4 * k, 1.0);
                    usadas++;
                }
            }
            // The ribbon rises from 3 above the arena to the target, with width going from 5.2 to
            // 2.2 times ativa. Alpha reaches full 0.30*ativa once u is 0.125, that is from point 4
            // of 26.
            if (reduzido) {
                // no reduzido uma fita larga da arena ao alvo cobre as réplicas cortadas
                for (int i = 0; i <= 26; i++) {
                    double u = i / 26.0;
                    PTS[i * 3] = ARENA[0] + (ALVO[0] - ARENA[0]) * u;
                    PTS[i * 3 + 1] = ARENA[1] + 3.0 + (ALVO[1] - ARENA[1] - 3.0) * u;
                    PTS[i * 3 + 2] = ARENA[2] + (ALVO[2] - ARENA[2]) * u;
                    WW[i] = (5.2 - 3.0 * u) * ativa;
                    AA[i] = 0.30 * ativa * Math.min(1.0, u * 8.0);
                }
                GRANDES.fita(PTS, WW, AA, AmCorridaFeixesCalc.OURO, -1, 0.5);
            }
            // a luz sobre você
            if (heroi && nM > 0 && POOL[0].voce) {
                Membro self = POOL[0];
                AmCorridaLuzes.pedir3(new double[]{self.pe[0], self.pe[1] + 2.0, self.pe[2]},
                        AmCorridaFeixesCalc.luzVoce(self.nivel));
            }
            // o anel de brilhos aos seus pés e, no nível 4+, o anel que sobe da mão
            if (heroi && nM > 0 && POOL[0].voce && usadas < pedidas) {
                Membro self = POOL[0];
                // Example: level 2 at desde 0.15 gives 0.45+0.28+0.25=0.98.
                double k = 0.45 + self.nivel * 0.14 + (self.desde < 0.3 ? (1.0 - self.desde / 0.3) * 0.5 : 0.0);
                int nA = reduzido ? 10 : 22;
                for (int i = 0; i < nA; i++) {
                    double a = (double) i / nA * Math.PI * 2.0 + tau * 0.8;
                    L_BRILHO.sprite(q, self.pe[0] + Math.cos(a) * 1.4, self.pe[1] + 0.12,
                            self.pe[2] + Math.sin(a) * 1.4, 0.38, 1.6 * k, 1.05 * k, 0.4 * k, 1.0);
                }
                usadas += nA;
                // At level 4 and up, for half a second after a hit, a ring of 14 grows from the
                // hand and rises. At desde 0.25 its radius is 3.65, it is 1.5 up, and the fade is
                // 0.5.
                if (self.nivel >= 4 && self.desde < 0.5) {
                    double R = 1.4 + self.desde * 9.0;
                    double a0 = (1.0 - self.desde / 0.5);
                    for (int i = 0; i < 14; i++) {
                        double a = i / 14.0 * Math.PI * 2.0;
                        L_BRILHO.sprite(q, self.mao[0] + Math.cos(a) * R, self.mao[1] + self.desde * 6.0,
                                self.mao[2] + Math.sin(a) * R, 0.5, 2.6 * a0, 1.6 * a0, 0.5 * a0, 1.0);
                    }
                    usadas += 14;
                }
            }

            // ---- O TRONCO do sol ao primeiro farol ainda apagado ----
            if (!noAm && farois && solK > 0.05) {
                int da = -1;
                for (int i = 0; i < 3 && da < 0; i++) {
                    if (AmCorrida.farolAceso(i + 1) < 0.5) da = i;
                }
                if (da >= 0) {
                    double[] dst = CRISTAL3[da];
                    // The control point sits 3 above the midpoint, so the trunk arcs upward.
                    double[] pc = {(SOL[0] + dst[0]) * 0.5, (SOL[1] + dst[1]) * 0.5 + 3.0,
                            (SOL[2] + dst[2]) * 0.5};
                    double larg = AmCorridaFeixesCalc.larguraTroncoFarol(solK, forca);
                    for (int i = 0; i <= 26; i++) {
                        double u = i / 26.0;
                        AmCorridaFeixesCalc.bezier2(SOL, pc, dst, u, PT);
                        PTS[i * 3] = PT[0]; PTS[i * 3 + 1] = PT[1]; PTS[i * 3 + 2] = PT[2];
                        // Alpha fades in and out over the first and last 1/14 of the curve.
                        WW[i] = larg * (1.0 + 0.5 * pulso) * (1.0 - 0.35 * u);
                        AA[i] = 0.65 * ativa * Math.min(1.0, u * 14.0) * Math.min(1.0, (1.0 - u) * 14.0);
                    }
                    GRANDES.fita(PTS, WW, AA, AmCorridaFeixesCalc.OURO,
                            (t / 0.42857142857142855) % 2.0 / 2.0, 0.9);
                }
            }
        }

        // ---- FARÓIS: os feixes dos cristais ao portal ----
        if (disp > 0.01 && farois) {
            for (int i = 0; i < 3; i++) {
                int n = i + 1;
                double[] a = CRISTAL3[i];
                double[] m = {(a[0] + PORTAL[0]) * 0.5, (a[1] + PORTAL[1]) * 0.5 + 12.0 + (n == 3 ? 20.0 : 4.0),
                        (a[2] + PORTAL[2]) * 0.5};
                double puls = 1.0 + 0.2 * Math.sin(t * 22.0 + n);
                for (int k = 0; k <= 26; k++) {
                    double u = k / 26.0;
                    AmCorridaFeixesCalc.bezier2(a, m, PORTAL, u, PT);
                    PTS[k * 3] = PT[0]; PTS[k * 3 + 1] = PT[1]; PTS[k * 3 + 2] = PT[2];
                    // o feixe só existe até a fração "disp" do caminho
                    boolean dentro = u <= disp;
                    WW[k] = 2.1 * disp * puls * (dentro ? 1 : 0);
                    AA[k] = (dentro ? 0.95 : 0.0) * Math.min(1.0, u * 16.0);
                }
                GRANDES.fita(PTS, WW, AA, AmCorridaFeixesCalc.OURO, (tau * 1.5 + n * 0.3) % 1.0, 1.2);
                // o miolo claro sobre a mesma curva
                for (int k = 0; k <= 26; k++) {
                    double u = k / 26.0;
                    boolean dentro = u <= disp;
                    WW[k] = 0.65 * disp * (dentro ? 1 : 0);
                    AA[k] = (dentro ? 1.0 : 0.0) * Math.min(1.0, u * 16.0);
                }
                GRANDES.fita(PTS, WW, AA, AmCorridaFeixesCalc.OUROC, -1, 1.2);
                // A light request at the portal for each crystal, three per frame.
                AmCorridaLuzes.pedir3(PORTAL, AmCorridaFeixesCalc.luzDisparo(disp));
                int nr = Math.min(reduzido ? 6 : 16, Math.max(0, pedidas - usadas));
                for (int k = 0; k < nr; k++) {
                    // FA[0] is the curve parameter of the spark and FA[1..3] its offset from that
                    // point.
                    AmCorridaFeixesCalc.riscoTiro(k, n, tau, FA);
                    AmCorridaFeixesCalc.bezier2(a, m, PORTAL, FA[0], PT);
                    risco(q, PT[0] + FA[1], PT[1] + FA[2], PT[2] + FA[3],
                            0.22, 2.8 * disp, 1.6 * disp, 0.5 * disp, 1.0, 5.0,
                            PORTAL[0] - a[0], PORTAL[1] - a[1], PORTAL[2] - a[2]);
                }
                usadas += nr;
            }
        }

        // ---- CHOQUE na boca do rei + raios nos alvos ----
        if (choqueK > 0.01 && (auditDesligar & 4) == 0) {
            boca3(BOCA);
            double kF = c01(AmCliente.curva("clash.pos", 0.5));
            double tam = Math.max(0.5, AmCliente.curva("clash.tam", 3.0));
            double noite = AmCliente.curva("cr.choque.noite", 0);
            double lado = AmCliente.curva("cr.choque.lado", 0);
            double meuDesde = Math.max(0.0, AmCorrida.desdeAcerto());
            // kL is the front's fraction along the portal-to-mouth line, from the clash position,
            // the force and your time since your last hit.
            double kL = AmCorridaFeixesCalc.frenteFora(kF, forca, meuDesde);
            for (int i = 0; i < 3; i++) {
                FRENTE[i] = PORTAL[i] + (BOCA[i] - PORTAL[i]) * kL;
                EIXO[i] = BOCA[i] - PORTAL[i];
            }
            // a frente no mundo, publicada para este quadro
            Vec3 fm = AmCliente.mundo(FRENTE[0], FRENTE[1], -FRENTE[2]);
            FRENTE_MUNDO[0] = fm.f_82479_; FRENTE_MUNDO[1] = fm.f_82480_; FRENTE_MUNDO[2] = fm.f_82481_;
            temFrente = true;
            quadroFrente = AmMundo.quadros;
            double EL = Math.sqrt(EIXO[0] * EIXO[0] + EIXO[1] * EIXO[1] + EIXO[2] * EIXO[2]);
            // A zero-length axis falls back to straight up, so the sphere and the rings still get
            // an orientation.
            if (EL > 1e-6) { EIXO[0] /= EL; EIXO[1] /= EL; EIXO[2] /= EL; } else { EIXO[0] = 0; EIXO[1] = 1; EIXO[2] = 0; }
            double r = AmCorridaFeixesCalc.raioChoque(tam, choqueK, pulso, t);
            // Only the colour blends use the clamped side value; the sphere and the light get the
            // raw value.
            double cl = c01(lado);
            esferaPara(FRENTE, r, tau, lado, 1.0, pulso, EIXO);
            AmCorridaLuzes.pedir3(FRENTE, AmCorridaFeixesCalc.luzChoque(lado, choqueK, r));
            L_BRILHO.sprite(q, FRENTE[0], FRENTE[1], FRENTE[2], r * 4.6,
                    AmCorridaFeixesCalc.lerp(2.0, 0.7, cl), AmCorridaFeixesCalc.lerp(1.05, 0.22, cl),
                    AmCorridaFeixesCalc.lerp(0.32, 1.0, cl), 0.6);
            // o tronco do portal à frente: halo, corpo e miolo
            double larg = AmCorridaFeixesCalc.larguraTronco(tronco, forca, choqueK, pulso);
            // One line of points serves all three layers (halo 1.9x, body 1x, core 0.38x); faixa
            // rewrites only widths and alphas between them.
            reta(PORTAL, FRENTE);
            faixa(larg * 1.9, 0.42 * choqueK);
            GRANDES.fita(PTS, WW, AA, AmCorridaFeixesCalc.OURO, -1, 0.4);
            faixa(larg, 0.95 * choqueK);
            GRANDES.fita(PTS, WW, AA, AmCorridaFeixesCalc.mix3(AmCorridaFeixesCalc.OURO,
                    AmCorridaFeixesCalc.OUROC, tronco), (t / 0.42857142857142855) % 1.0, 1.2);
            faixa(larg * 0.38, 1.0 * choqueK);
            GRANDES.fita(PTS, WW, AA, AmCorridaFeixesCalc.OUROC, (t / 0.42857142857142855 + 0.5) % 1.0, 1.3);
            // duas fitas em hélice em volta do tronco
            if (!reduzido) {
                double[] ax = new double[3], bx = new double[3];
                // If EIXO is parallel to x, cruzN returns zero for ax and bx, and the helix points
                // fall on the trunk line.
                cruzN(EIXO, new double[]{1, 0, 0}, ax);
                cruzN(EIXO, ax, bx);
                for (int e = 0; e < 2; e++) {
                    for (int i = 0; i <= 26; i++) {
                        double u = i / 26.0;
                        // 22 radians along the length is about 3.5 turns; adding pi per strand
                        // puts the two strands on opposite sides.
                        double a = u * 22.0 + e * Math.PI + tau * 7.0;
                        double ca = Math.cos(a) * larg * 0.95, sa = Math.sin(a) * larg * 0.95;
                        for (int c = 0; c < 3; c++) {
                            PTS[i * 3 + c] = PORTAL[c] + (FRENTE[c] - PORTAL[c]) * u + ax[c] * ca + bx[c] * sa;
                        }
                        WW[i] = 0.22 + 0.20 * tronco;
                        // sin(pi*u) keeps both ends of each strand at zero alpha.
                        AA[i] = 0.8 * choqueK * Math.sin(Math.PI * u);
                    }
                    GRANDES.fita(PTS, WW, AA, AmCorridaFeixesCalc.OUROC, -1, 1.0);
                }
            }
            // o lado noite: fita escura da boca à frente, com brilho violeta
            if (noite > 0.01) {
                double lN = AmCorridaFeixesCalc.larguraNoite(noite, choqueK, t);
                // retaEscura and reta both write PTS, so the dark ribbon must be consumed by
                // ESCURAS.fita before reta overwrites it for the violet glow.
                retaEscura(BOCA, FRENTE, lN, 0.96 * choqueK);
                ESCURAS.fita(PTS, WW, AA, AmCorridaFeixesCalc.VIOLETA, -1, 0.0);
                reta(BOCA, FRENTE);
                faixa(lN * 1.7, 0.5 * choqueK * Math.min(1, noite * 1.5));
                GRANDES.fita(PTS, WW, AA, AmCorridaFeixesCalc.VIOLETA, (tau * 1.3) % 1.0, 0.0);
            }

            // Audit bit 16 turns off the sparks and all lightning.
            if ((auditDesligar & 16) == 0) {
            // faíscas da frente do choque
            int nf = Math.min(reduzido ? 30 : 60, Math.max(0, pedidas - usadas));
            for (int i = 0; i < nf; i++) {
                AmCorridaFeixesCalc.faiscaChoque(i, tau, FRENTE, r, lado, FA);
                // Sparks whose FA[9] is not positive are skipped.
                if (FA[9] <= 0) continue;
                risco(q, FA[0], FA[1], FA[2], 0.26, FA[6], FA[7], FA[8], 1.0, 6.0,
                        FA[3], FA[4], FA[5]);
            }
            usadas += nf;
            // os alvos dos relâmpagos
            double[][] alvos = new double[8][3];
            System.arraycopy(PORTAL, 0, alvos[0], 0, 3);
            System.arraycopy(BOCA, 0, alvos[1], 0, 3);
            ancora3("bosque", 0, 2, 0, alvos[2]);
            ancora3("pantano", 0, 2, 0, alvos[3]);
            ancora3("praca", 0, 0, 6, alvos[4]);
            ancora3("campo", 0, 2, 0, alvos[5]);
            ancora3("arena", 12, 0, -8, alvos[6]);
            ancora3("arena", -12, 0, 6, alvos[7]);
            // os arcos fixos
            for (int k = 0; k < (reduzido ? 1 : 3); k++) {
                relampago(AmCorridaFeixesCalc.semArcoFixo(k, tau), r, alvos, lado, 0.75 * choqueK);
            }
            // os golpes dos eventos "cr_relampago", até 16 por quadro
            int nRaio = 0;
            for (AmCliente.EvAtivo ev : AmCliente.eventos("cr_relampago", 0.0)) {
                // The fade is 1 - age/dur and goes negative past the duration; relampago() then
                // returns early.
                double a0 = 1.0 - ev.idade() / ev.e().num("dur", 0.4);
                int n = (int) Math.round(ev.e().num("n", 4.0));
                int sem = (int) Math.round(ev.e().num("semente", 1.0));
                if (reduzido) n = Math.min(3, n);
                // The cap of 16 bolts counts across all events together.
                for (int k = 0; k < n && nRaio < 16; k++, nRaio++) {
                    relampago(AmCorridaFeixesCalc.semArcoGolpe(sem, k, ev.idade()),
                            r, alvos, lado, a0);
                }
            }
            } // ---- fim bit 16 ----

            // as ondas da esfera, no máximo 6
            int nO = 0;
            for (AmCliente.EvAtivo ev : AmCliente.eventos("cr_onda_esfera", 0.0)) {
                // The seventh and any later event ends the loop.
                if (nO++ >= 6) break;
                AmShow.Evento e = ev.e();
                double u = c01(ev.idade() / e.num("dur", 1.1));
                double fo = e.num("forca", 0.5);
                // Radius eases out from 1.1r by up to 34+70*forca.
                double Rr = r * 1.1 + (34.0 + 70.0 * fo) * AmCorridaFeixesCalc.eout(u);
                int c = e.cor(0xFFD36A);
                // Each 8-bit channel is scaled to 0..2.2; for example 128 gives about 1.10.
                double cr = ((c >> 16) & 0xFF) / 255.0 * 2.2;
                double cg = ((c >> 8) & 0xFF) / 255.0 * 2.2;
                double cb = (c & 0xFF) / 255.0 * 2.2;
                // Ring thickness eases from 0.15 down to 0.05 as the wave ages.
                onda(q, FRENTE, EIXO, Rr, 0.05 + 0.10 * (1.0 - u),
                        cr, cg, cb, Math.pow(1.0 - u, 2.0) * (0.5 + 0.5 * fo),
                        reduzido ? 24 : 40);
            }
        }

        // Reached only if nothing above threw, so a partly built frame is never published.
        qPronto = q;
        redPronto = reduzido;
    }

    // =====================  FEIXE  =====================

    /** O fio de um membro: da mão ao alvo, com hélices conforme o nível. */
    static void feixeFora(AmPalcoQuadro q, Membro m, boolean reduzido, double ativa,
                          double solK, double ouro, double tronco, double paraPortal,
                          boolean noAm, double tau) {
        // Width, swelling and base alpha depend on charge, time since the last hit and whether
        // it's you.
        double w0 = AmCorridaFeixesCalc.largura0(m.carga, m.voce, reduzido);
        double inch = AmCorridaFeixesCalc.inchado(m.desde);
        double aF = AmCorridaFeixesCalc.alfaBase(ativa, m.desde, m.voce, m.carga);
        AmCorridaFeixesCalc.caminhoFora(m.mao, m.ang, m.dc, m.rb, m.fase,
                ALVO, solK, paraPortal, tronco, ARENA, CP);
        double[] cam = FIOS.cam();
        boolean algum = false;
        // The thread uses 23 points (0..22). algum records whether any point is visible enough to
        // be worth drawing.
        for (int i = 0; i <= 22; i++) {
            double u = i / 22.0;
            AmCorridaFeixesCalc.bezier3(CP, u, PT);
            PTS[i * 3] = PT[0]; PTS[i * 3 + 1] = PT[1]; PTS[i * 3 + 2] = PT[2];
            double dC = dist(PT, cam);
            WW[i] = AmCorridaFeixesCalc.larguraFora(u, w0, inch, dC, m.voce);
            AA[i] = AmCorridaFeixesCalc.alfaFora(u, aF, m.voce, noAm, dC);
            algum |= AA[i] > 0.002;
        }
        // Fully faint threads add nothing to the batch.
        if (!algum) return;
        double[] cor = AmCorridaFeixesCalc.corFora(m.voce, m.aura, m.nivel, tronco, ouro);
        FIOS.fita(PTS, WW, AA, cor, AmCorridaFeixesCalc.no(m.desde),
                AmCorridaFeixesCalc.nucleo(m.nivel, m.voce));
        // The helix count for the level, with the level clamped to 0..4. You get all h strands.
        // Others get one strand, only outside reduced mode and when (int)(chave*9973) % 9 is 0;
        // chave 0.5 gives 4986, which qualifies.
        int h = AmCorridaCalc.NIVEL_HELICE[Math.max(0, Math.min(4, m.nivel))];
        if (h > 0 && (m.voce || (!reduzido && ((int) (m.chave * 9973)) % 9 == 0))) {
            for (int q2 = 0; q2 < (m.voce ? h : 1); q2++) {
                double fase0 = q2 * Math.PI + tau * 4.5;
                for (int i = 0; i <= 26; i++) {
                    double u = i / 26.0;
                    AmCorridaFeixesCalc.helice(CP, u, w0, fase0, PT);
                    PTS[i * 3] = PT[0]; PTS[i * 3 + 1] = PT[1]; PTS[i * 3 + 2] = PT[2];
                    // Width grows with level; level 3 gives 0.28.
                    WW[i] = 0.10 + 0.06 * m.nivel;
                    AA[i] = 0.85 * aF * Math.sin(Math.PI * u);
                }
                GRANDES.fita(PTS, WW, AA, AmCorridaFeixesCalc.OUROC, -1, 1.0);
            }
        }
    }

    // =====================  RELÂMPAGO  =====================

    /** A boca do rei: o osso da mandíbula ou a boca do modelo; sem eles, a âncora "rei". */
    static void boca3(double[] o) {
        double[] w = new double[3];
        // First the jaw bone, then the model's mouth; without either, the "rei" anchor 24 up, and
        // -3 in show z (+3 in stage z).
        if (!AmMundoRei.osso("mandibula", w) && !AmMundoRei.boca(w)) {
            ancora3("rei", 0, 24.0, -3.0, o);
            return;
        }
        tresDoMundo(w[0], w[1], w[2], o);
    }

    /** Um relâmpago da frente do choque até um dos alvos. */
    static void relampago(int sem, double r, double[][] alvos, double lado, double a0) {
        // Too-faint arcs are skipped, and so is everything once the RAIOS batch is full.
        if (a0 <= 0.002 || RAIOS.cheio()) return;
        AmCorridaFeixesCalc.arco(sem, FRENTE, r, alvos, RAIO_PTS);
        // Width grows with the shock radius; r=10 gives 0.30.
        double w = 0.22 + r * 0.008;
        for (int i = 0; i <= 16; i++) {
            WW[i] = w;
            AA[i] = a0;
        }
        RAIOS.fita(RAIO_PTS, WW, AA, AmCorridaFeixesCalc.corRaio(sem, lado), -1, 1.2);
    }

    // =====================  BUFFERS  =====================

    static void reta(double[] a, double[] b) {
        // Only positions are written; widths and alphas come from faixa or from the caller.
        for (int i = 0; i <= 26; i++) {
            double u = i / 26.0;
            for (int c = 0; c < 3; c++) PTS[i * 3 + c] = a[c] + (b[c] - a[c]) * u;
        }
    }

    /**
     * Writes 13 points with their widths and alphas, for the ESCURAS batch.
     */
    static void retaEscura(double[] a, double[] b, double w, double al) {
        for (int i = 0; i <= 12; i++) {
            double u = i / 12.0;
            for (int c = 0; c < 3; c++) PTS[i * 3 + c] = a[c] + (b[c] - a[c]) * u;
            WW[i] = w;
            AA[i] = al;
        }
    }

    /**
     * Fills all 27 widths and alphas with one value each.
     */
    static void faixa(double w, double a) {
        for (int i = 0; i <= 26; i++) {
            WW[i] = w;
            AA[i] = a;
        }
    }

    static double dist(double[] a, double[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Produto vetorial normalizado (fica zero se os vetores forem paralelos). */
    static void cruzN(double[] a, double[] b, double[] o) {
        double x = a[1] * b[2] - a[2] * b[1];
        double y = a[2] * b[0] - a[0] * b[2];
        double z = a[0] * b[1] - a[1] * b[0];
        double l = Math.sqrt(x * x + y * y + z * z);
        // Parallel inputs give a zero vector, left at zero instead of divided.
        if (l > 0) {
            x /= l; y /= l; z /= l;
        }
        o[0] = x; o[1] = y; o[2] = z;
    }

    /** Uma faísca alongada: um traço na direção dada, 70% atrás e 30% à frente do ponto. */
    static void risco(AmPalcoQuadro q, double x, double y, double z, double tam, double r, double g,
                     double b, double a, double alonga, double dx, double dy, double dz) {
        // A zero direction draws nothing.
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (l < 1e-9) return;
        double L = tam * alonga;
        dx /= l; dy /= l; dz /= l;
        // The stroke runs from 0.7L behind the point to 0.3L ahead of it, with width tam*0.6 at
        // both ends.
        L_RISCO.traco(q, x - dx * L * 0.7, y - dy * L * 0.7, z - dz * L * 0.7,
                x + dx * L * 0.3, y + dy * L * 0.3, z + dz * L * 0.3,
                tam * 0.6, tam * 0.6, r, g, b, a);
    }

    /** Um anel de n quads perpendicular ao eixo. */
    static void onda(AmPalcoQuadro q, double[] c, double[] eixo, double R, double esp, double r, double g,
                    double b, double a, int n) {
        // Faint rings are skipped entirely.
        if (a <= 0.002) return;
        double[] ax = new double[3], bx = new double[3];
        cruzN(eixo, new double[]{1, 0, 0}, ax);
        // If the axis is parallel to x, the first cross product is zero, so z is used instead.
        if (ax[0] * ax[0] + ax[1] * ax[1] + ax[2] * ax[2] < 1e-6) cruzN(eixo, new double[]{0, 0, 1}, ax);
        cruzN(eixo, ax, bx);
        // Inner and outer radius from the thickness; esp 0.1 gives 0.68R and 1.12R. The inner
        // radius stays at zero from esp 0.3125 up.
        double ri = R * Math.max(0.0, 1.0 - 3.2 * esp);
        double ro = R * (1.0 + 1.2 * esp);
        double[] p0 = new double[3], p1 = new double[3], p2 = new double[3], p3 = new double[3];
        for (int i = 0; i < n; i++) {
            double a0 = (double) i / n * Math.PI * 2.0, a1 = (double) (i + 1) / n * Math.PI * 2.0;
            double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
            for (int k = 0; k < 3; k++) {
                p0[k] = c[k] + (ax[k] * c0 + bx[k] * s0) * ri;
                p1[k] = c[k] + (ax[k] * c0 + bx[k] * s0) * ro;
                p2[k] = c[k] + (ax[k] * c1 + bx[k] * s1) * ro;
                p3[k] = c[k] + (ax[k] * c1 + bx[k] * s1) * ri;
            }
            // One quad per segment, all with the same UV band.
            L_ONDA.quadUv(q, p0, p1, p2, p3, 0.0f, 0.4f, 1.0f, 0.6f, r, g, b, a);
        }
    }

    // =====================  DESENHO  =====================

    static void desenharTudo(AmPalcoQuadro q, boolean reduzido, double exposicao) {
        // ColheitaDraw.fim() is called before anything here is drawn.
        ColheitaDraw.fim();
        for (int i = 0; i < nEsf; i++) {
            double[] d = ESF[i];
            AmCorridaGl.esfera(q, d[0], d[1], d[2], d[3], d[4], d[5], d[6], d[7],
                    new double[]{d[8], d[9], d[10]}, reduzido, exposicao);
        }
        nEsf = 0;
        // The HDR target is closed only if opening it succeeded, and the finally block closes it
        // even when a batch draw throws.
        boolean hdr = AmCorridaHdr.abrir();
        try {
            // as escuras primeiro, os realces depois
            ESCURAS.desenhar(q, AmCorridaGl.FITA_ESC, exposicao);
            FIOS.desenhar(q, AmCorridaGl.FITA, exposicao);
            GRANDES.desenhar(q, AmCorridaGl.FITA, exposicao);
            RAIOS.desenhar(q, AmCorridaGl.FITA, exposicao);
            // Each light batch gets its texture right before it draws.
            L_BRILHO.textura(AmPalcoLote.BRILHO());
            L_BRILHO.desenhar(q);
            L_RISCO.textura(AmPalcoLote.RASTRO());
            L_RISCO.desenhar(q);
            L_ONDA.textura(AmPalcoLote.FEIXE());
            L_ONDA.desenhar(q);
        } finally {
            if (hdr) AmCorridaHdr.fechar(exposicao);
        }
        L_BRILHO.limpar();
        L_RISCO.limpar();
        L_ONDA.limpar();
        // devolve o estado de render esperado depois
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
    }

    /** Uma linha da auditoria. */
    static String auditInfo() {
        // Locale.ROOT keeps the number format the same on every system. "red" shows only the
        // automatic flag, not the full result of reduzido().
        return String.format(Locale.ROOT,
                "feixes %s red=%s fios=%d grandes=%d escuras=%d raios=%d membros=%d gl=%s/%s/%s/%s/%s | %s | %s",
                ligado() ? "on" : "off", reduzidoAuto, FIOS.total(), GRANDES.total(), ESCURAS.total(),
                RAIOS.total(), nM, AmCorridaGl.FITA != null, AmCorridaGl.FITA_ESC != null,
                AmCorridaGl.ESFERA != null, AmCorridaGl.SPRITE != null, AmCorridaGl.HDR != null,
                AmCorridaHdr.auditInfo(), AmCorridaLuzes.auditInfo());
    }
}
