/*
 * Places up to eight client-side ghost bodies in the seats that real players leave empty, and
 * draws them only inside three script windows looked up by beat name. assentos() picks the free
 * seats once per frame. pose() builds each body's pose from the script, the sample and the arrival
 * packet, and caches it for that frame. ondeNoMundo() turns a pose into a world position, used
 * both for drawing and for the hand-point list. noVortice and noTunel instead draw the bodies on a
 * pose stack built from a supplied view matrix. The per-frame caches are keyed on EvVisual.quadro,
 * so that counter must change between frames.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.eventoaovivo.comum.EvFormacao;
import com.dragonminez.champions.eventoaovivo.comum.EvFxBase;
import com.dragonminez.champions.eventoaovivo.comum.EvIds;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvPalco;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class EvCompanheiros {

    /**
     * Total bodies per show, real players plus ghosts; the ghost count is CORPOS minus the result
     * of reais().
     */
    static final int CORPOS = 8;
    /**
     * Only seat indices 0 to BUSCA-1 are searched for free seats.
     */
    static final int BUSCA = 160;
    /**
     * Spread factor for landing points: a seat's offset from the player's seat is scaled by this
     * around the arrival point.
     */
    static final double ABRE_POUSO = 1.6;

    private EvCompanheiros() {}

    static final String[] RACAS = { "saiyan", "namekian", "human", "majin",
            "frostdemon", "bioandroid", "saiyan", "human" };

    static boolean ligado() {
        return EvCliente.fantasmasCompanheiros && EvCliente.ativo();
    }

    static String id(int k) { return "fantasma_" + k; }

    /**
     * floorMod keeps any seat number in range, including negative ones: 9 maps to the same entry
     * as 1, and -1 maps to the last entry.
     */
    static String raca(int k) {
        return RACAS[Math.floorMod(k, RACAS.length)];
    }

    enum Janela { NENHUMA, CHUVA, AVESSO, CHEGADA }

    /**
     * The checks run in order and the first match wins; CHUVA covers only beat B03's own span,
     * because its start and end beat are the same.
     */
    static Janela janela(EvRoteiro R, double t) {
        if (entre(R, t, "B03", "B03"))  return Janela.CHUVA;
        if (entre(R, t, "B17", "B21")) return Janela.AVESSO;
        if (entre(R, t, "B47", "B48")) return Janela.CHEGADA;
        return Janela.NENHUMA;
    }

    /**
     * Half-open interval from the start of the first beat to the end of the second; false when
     * either beat name is missing from the script.
     */
    static boolean entre(EvRoteiro R, double t, String de, String ate) {
        EvRoteiro.Beat a = R.beat(de);
        EvRoteiro.Beat b = R.beat(ate);
        return a != null && b != null && t >= a.de() && t < b.ate();
    }

    /**
     * Counts the local player if it holds a seat, either through its own seat index or an entry in
     * the seat map, plus every other loaded player found in the seat map; zero when no level is
     * loaded.
     */
    static int reais() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return 0;
        int n = (mc.f_91074_ != null && (EvCliente.vaga >= 0
                || EvCliente.vagas.containsKey(mc.f_91074_.m_19879_()))) ? 1 : 0;
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_())
            if (p != mc.f_91074_ && EvCliente.vagas.containsKey(p.m_19879_())) n++;
        return n;
    }

    private static long quadroAssentos = -1L;
    private static int[] assentos = new int[0];

    /**
     * Recomputed at most once per frame. Example: with three real players falta is 5, so the five
     * free seats nearest the player's seat come back, with ties broken by the lower index.
     */
    static int[] assentos() {
        if (quadroAssentos == EvVisual.quadro && quadroAssentos >= 0L) return assentos;
        quadroAssentos = EvVisual.quadro;
        int falta = CORPOS - reais();
        // The empty array is stored as well, so the rest of the frame gets no ghosts without
        // counting again.
        if (falta <= 0) return assentos = new int[0];

        Set<Integer> ocupadas = new HashSet<>();
        for (int[] v : EvCliente.vagas.values())
            if (v != null && v.length > 0) ocupadas.add(v[0]);
        if (EvCliente.vaga >= 0) ocupadas.add(EvCliente.vaga);

        // Distances use X and Z only; with no own seat, seat 0's position is used as the centre.
        double[] c = EvPalco.vaga(Math.max(0, EvCliente.vaga)).pos();

        // vagas livres, das mais próximas à do jogador para as mais distantes
        List<Integer> livres = new ArrayList<>();
        for (int k = 0; k < BUSCA; k++) if (!ocupadas.contains(k)) livres.add(k);
        livres.sort((a, b) -> {
            double[] pa = EvPalco.vaga(a).pos(), pb = EvPalco.vaga(b).pos();
            int o = Double.compare(Math.hypot(pa[0] - c[0], pa[2] - c[2]), Math.hypot(pb[0] - c[0], pb[2] - c[2]));
            return o != 0 ? o : Integer.compare(a, b);
        });
        // Fewer than falta seats come back when the first BUSCA indices hold too few free ones.
        int n = Math.min(falta, livres.size());
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = livres.get(i);
        return assentos = out;
    }

    private static long quadroPoses = -1L;
    private static final Map<Integer, EvFormacao.Pose> POSES = new HashMap<>();

    /**
     * Only calls for the sample's own time are cached, keyed by seat and cleared when the frame
     * counter changes. Other times, such as the clamped time in noTunel after B46 ends, are
     * computed fresh on every call. An exception from poseAgora leaves nothing cached, so the next
     * call tries again.
     */
    static EvFormacao.Pose pose(EvRoteiro R, EvMotor.Amostra S, int k, double t) {
        boolean agora = (t == S.t);
        if (agora) {
            if (quadroPoses != EvVisual.quadro) { POSES.clear(); quadroPoses = EvVisual.quadro; }
            if (POSES.containsKey(k)) return POSES.get(k);
        }
        EvFormacao.Pose p = poseAgora(R, S, k, t);
        if (agora) POSES.put(k, p);
        return p;
    }

    /**
     * Arrival data is set only while a chegada packet exists and the time falls inside the CHEGADA
     * window, so poses in other windows get no landing point.
     */
    static EvFormacao.Pose poseAgora(EvRoteiro R, EvMotor.Amostra S, int k, double t) {
        EvFormacao.Ctx c = new EvFormacao.Ctx();
        c.cenario = S.cenario == null ? "" : S.cenario;
        c.inter = S.inter == null ? null
                : new EvFormacao.Inter(S.inter.id(), S.inter.tl(), S.inter.virou());
        EvFxBase.Ctx fx = EvVisual.ultimoCtx();
        if (fx != null) c.rostoRei = fx.reiRosto;
        EvPacotes.EvChegadaS2C ch = EvCliente.chegada;
        if (ch != null && janela(R, t) == Janela.CHEGADA) {
            c.praca = new double[]{ ch.dx(), ch.dy(), ch.dz() };
            c.revela = EvMarionete.revela();
            c.saidaChegada = EvMarionete.saidaChegada();
            c.pouso  = pouso(k, ch);
            c.pousoYaw = ch.pyaw();
            c.onda   = ch.onda();
        }
        // A null pose skips the world adjustment and is returned, and cached by pose(), as null.
        EvFormacao.Pose p = EvFormacao.corpo(R, k, t, S.tv, c);
        if (p != null) EvMarionete.ajusteDoMundo(p, k, S);
        return p;
    }

    /**
     * The pose mode selects the frame. mundo positions are offsets from EvIds.ORIGEM and are valid
     * only inside the event dimension; real positions are already absolute. Any other mode or a
     * missing position gives null, which callers treat as not drawable.
     */
    static Vec3 ondeNoMundo(EvFormacao.Pose p) {
        double[] q = p.pos();
        if (q == null) return null;
        if ("mundo".equals(p.modo()))
            return EvCliente.naDimensaoDoEvento()
                    ? new Vec3(EvIds.ORIGEM[0] + q[0], EvIds.ORIGEM[1] + q[1], EvIds.ORIGEM[2] + q[2])
                    : null;
        if ("real".equals(p.modo())) return new Vec3(q[0], q[1], q[2]);
        return null;
    }

    private static final Map<Integer, double[]> POUSOS = new HashMap<>();
    private static Object pousosDe;

    /**
     * Landing spot per seat for one arrival packet; the cache is dropped whenever a different
     * packet object arrives. Example with ABRE_POUSO 1.6: a seat offset by (2, -1) on X and Z from
     * the player's seat lands at px+3.2, pz-1.6.
     */
    static double[] pouso(int k, EvPacotes.EvChegadaS2C ch) {
        if (pousosDe != ch) { POUSOS.clear(); pousosDe = ch; }
        double[] p = POUSOS.get(k);
        if (p != null) return p;
        double[] a = EvPalco.vaga(k).pos(), b = EvPalco.vaga(Math.max(0, EvCliente.vaga)).pos();
        double x = ch.px() + (a[0] - b[0]) * ABRE_POUSO;
        double z = ch.pz() + (a[2] - b[2]) * ABRE_POUSO;
        // With no ground in reach, the packet's height is used and nothing is cached, so later
        // frames retry once the blocks there are available.
        Double y = chao(x, ch.py(), z);
        p = new double[]{ x, y == null ? ch.py() : y, z };
        if (y != null) POUSOS.put(k, p);
        return p;
    }

    // procura, até 3 blocos acima ou abaixo, um bloco sólido com dois livres por cima
    static Double chao(double x, double y, double z) {
        ClientLevel l = Minecraft.m_91087_().f_91073_;
        if (l == null) return null;
        int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z), by = Mth.m_14107_(y);
        // Chunk coordinates are block coordinates shifted right by 4; an unloaded chunk gives
        // null.
        if (!l.m_7232_(bx >> 4, bz >> 4)) return null;
        // The scan order is by, by+1, by-1, by+2, by-2 and so on out to 3, so nearer heights win
        // and the upward side wins ties.
        for (int d = 0; d <= 3; d++) {
            for (int s = 0; s < (d == 0 ? 1 : 2); s++) {
                int yy = by + (s == 0 ? d : -d);
                BlockPos pe = new BlockPos(bx, yy, bz);
                if (l.m_8055_(pe.m_7495_()).m_280555_()
                        && !l.m_8055_(pe).m_280555_()
                        && !l.m_8055_(pe.m_7494_()).m_280555_())
                    return (double) yy;
            }
        }
        return null;
    }

    /**
     * Only the CHEGADA window may draw outside the event dimension, and there only real-mode poses
     * get a position from ondeNoMundo.
     */
    static void noMundo(EvRoteiro R, EvMotor.Amostra S, float pt) {
        if (!ligado() || R == null || S == null) return;
        Janela j = janela(R, S.t);
        if (j == Janela.NENHUMA) return;
        if (j != Janela.CHEGADA && !EvCliente.naDimensaoDoEvento()) return;

        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        // Squared 2.2-block radius, matched against a squared distance below.
        double perto = 2.2 * 2.2;
        for (int k : assentos()) {
            EvFormacao.Pose p;
            // A failing pose skips only this seat; the remaining ghosts still draw.
            try { p = pose(R, S, k, S.t); } catch (RuntimeException f) { continue; }
            Vec3 w = (p != null && p.visivel()) ? ondeNoMundo(p) : null;
            if (w == null) continue;
            // While EvCamera is active, a ghost is skipped if the point 0.9 above its position
            // lies within 2.2 blocks of the camera.
            if (EvCamera.ativa() && w.m_82520_(0, 0.9, 0).m_82557_(cam) < perto) continue;
            EvGuiasCorpo.fantasma(id(k), raca(k), w, p.yaw(), p.giro, p.pivo, p.clipe(), p.tl(), pt);
        }
    }

    /**
     * During the AVESSO window inside the event dimension, appends one point per visible ghost,
     * relative to o and shifted by 0.3 on X and 2.2 on Y.
     */
    static void maos(java.util.List<double[]> l, EvMotor.Amostra S, Vec3 o) {
        EvRoteiro R = EvCliente.roteiro();
        if (!ligado() || R == null || S == null || o == null) return;
        if (janela(R, S.t) != Janela.AVESSO) return;
        if (!EvCliente.naDimensaoDoEvento()) return;
        for (int k : assentos()) {
            // The cap of 32 also counts entries already in the list, so points added earlier leave
            // less room.
            if (l.size() >= 32) return;
            EvFormacao.Pose p;
            try { p = pose(R, S, k, S.t); } catch (RuntimeException f) { continue; }
            Vec3 w = (p != null && p.visivel()) ? ondeNoMundo(p) : null;
            if (w == null) continue;
            l.add(new double[]{ w.f_82479_ - o.f_82479_ + 0.3, w.f_82480_ - o.f_82480_ + 2.2, w.f_82481_ - o.f_82481_ });
        }
    }

    /**
     * Copies the view matrix into a fresh stack; the normal matrix takes its upper-left 3x3 part.
     */
    static PoseStack noPalco(org.joml.Matrix4f vista) {
        PoseStack ps = new PoseStack();
        ps.m_85850_().m_252922_().set(vista);
        ps.m_85850_().m_252943_().set(new org.joml.Matrix3f(vista));
        return ps;
    }

    /**
     * Poses here come from EvFormacao.vortice at time tq, indexed by body number rather than by
     * free seat.
     */
    static void noVortice(EvRoteiro R, double tq, int reais, Vec3 o, org.joml.Matrix4f vista, float pt) {
        if (!ligado() || R == null) return;
        Minecraft mc = Minecraft.m_91087_();
        Vec3 camW = mc.f_91063_.m_109153_().m_90583_();
        // k runs from max(1, reais) to CORPOS-1, so with 3 real players ghosts 3 to 7 are drawn,
        // and index 0 never is.
        for (int k = Math.max(1, reais); k < CORPOS; k++) {
            EvFormacao.Pose v = EvFormacao.vortice(R, k, tq, tq);
            double cx = o.f_82479_ + v.pos[0] - camW.f_82479_;
            double cy = o.f_82480_ + v.pos[1] - camW.f_82480_;
            double cz = o.f_82481_ + v.pos[2] - camW.f_82481_;
            PoseStack ps = noPalco(vista);
            EvMarionete.girar(ps, cx, cy, cz, v.yaw, v.giro, v.pivo);
            ps.m_85837_(cx, cy, cz);
            EvGuiasCorpo.fantasmaNoPalco(id(k), raca(k), ps, (float) v.yaw, v.clipe, v.tl, pt);
        }
    }

    static void noTunel(EvRoteiro R, EvMotor.Amostra S, Vec3 o, org.joml.Matrix4f vista, float pt) {
        if (!ligado() || R == null || S == null) return;
        EvRoteiro.Beat b = R.beat("B46");
        if (b == null || S.t < b.de()) return;
        // Time is held 0.02 before B46 ends, so after that beat the ghosts keep their last tunnel
        // pose; before B46 starts nothing is drawn.
        double t = Math.min(S.t, b.ate() - 0.02);
        Minecraft mc = Minecraft.m_91087_();
        Vec3 camW = mc.f_91063_.m_109153_().m_90583_();
        for (int k : assentos()) {
            EvFormacao.Pose p;
            try { p = pose(R, S, k, t); } catch (RuntimeException f) { continue; }
            // Only mundo-mode poses are drawn here, placed relative to o rather than EvIds.ORIGEM.
            if (p == null || !p.visivel() || p.pos() == null || !"mundo".equals(p.modo())) continue;
            double[] q = p.pos();
            double cx = o.f_82479_ + q[0] - camW.f_82479_;
            double cy = o.f_82480_ + q[1] - camW.f_82480_;
            double cz = o.f_82481_ + q[2] - camW.f_82481_;
            PoseStack ps = noPalco(vista);
            EvMarionete.girar(ps, cx, cy, cz, p.yaw(), p.giro, p.pivo);
            ps.m_85837_(cx, cy, cz);
            EvGuiasCorpo.fantasmaNoPalco(id(k), raca(k), ps, (float) p.yaw(), p.clipe(), p.tl(), pt);
        }
    }
}
