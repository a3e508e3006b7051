/*
 * Keeps and draws the ground seals of each owner on the client. Packets from the "demon" listener
 * reach receber, which stores one Estado per owner id, stamped with the local receive time and the
 * current level. Seal timers then count down locally from that stamp. On every AFTER_PARTICLES
 * render stage, entries that are expired or from an older level are pruned, and owners within
 * range are drawn: links, seal rings and, in circle mode, the walled triangle or circle. Logging
 * out empties the map.
 */
package com.dragonminez.champions.divino.racas.demonio.cliente;

import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.champions.divino.cliente.DivinoCliente;
import com.dragonminez.champions.divino.racas.demonio.rede.SelosS2C;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Estado e visual dos selos no lado cliente. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class SelosCliente {

    /**
     * Colours are plain RGB; alpha is added at draw time through DsDesenho.argb.
     */
    static final int ENXOFRE = 0xE8C547;
    static final int VINHO = 0x7A1F3D;
    static final int BRASA = 0xFF5A2A;
    static final int APAGADO = 0x5A3040;

    private SelosCliente() {}

    /**
     * A horizontal distance in blocks; perto compares it squared.
     */
    static final double DIST_MAX = 160.0;
    /**
     * One entry per owner id, so a newer packet replaces the older one.
     */
    private static final Map<Integer, Estado> ESTADOS = new HashMap<>();

    /**
     * Remaining milliseconds for seal i: the sent value minus the time elapsed since receipt,
     * clamped at zero. With 5000 sent and 1200 ms elapsed it gives 3800; after 6000 ms it gives 0.
     */
    private record Estado(SelosS2C s, long recebidoEm, ClientLevel nivel) {
        long falta(int i) { return Math.max(0L, s.falta[i] - (agora() - recebidoEm)); }
    }

    static { DivinoCliente.ouvirVisivel("demon", c -> receber(SelosS2C.de(c))); }

    /**
     * Milliseconds from the monotonic nanoTime clock; only differences are ever used.
     */
    static long agora() { return System.nanoTime() / 1_000_000L; }

    /**
     * A null packet is ignored. A packet with zero seals, or one arriving with no level loaded,
     * removes the owner's entry. Anything else replaces the entry with a fresh snapshot.
     */
    public static void receber(SelosS2C c) {
        if (c == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (c.n == 0 || mc.f_91073_ == null) { ESTADOS.remove(c.dono); return; }
        ESTADOS.put(c.dono, new Estado(c, agora(), mc.f_91073_));
    }

    public static boolean temSelos() { return !ESTADOS.isEmpty(); }

    /**
     * Clears every state so seals from the world just left do not carry over.
     */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) { ESTADOS.clear(); }

    @SubscribeEvent
    public static void estagio(RenderLevelStageEvent e) {
        // Only this stage draws; every other stage returns at once.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (ESTADOS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded, every stored state is stale.
        if (mc.f_91073_ == null) { ESTADOS.clear(); return; }
        Camera cam = e.getCamera();
        PoseStack pose = e.getPoseStack();
        Vec3 cp = cam.m_90583_();
        // The brushes are opened only for the first owner in range, so fechar runs only when
        // something was opened.
        DsDesenho.Pincel luz = null;
        DsDesenho.Pincel veu = null;
        long agora = agora();
        Iterator<Estado> it = ESTADOS.values().iterator();
        while (it.hasNext()) {
            Estado st = it.next();
            // Removal goes through the iterator. A state from another level or with every timer at
            // zero is dropped.
            if (st.nivel() != mc.f_91073_ || vencido(st)) { it.remove(); continue; }
            if (!perto(st, cp)) continue;
            if (luz == null) {
                luz = new DsDesenho.Pincel(pose, cam, DsDesenho.chaoLuz());
                veu = new DsDesenho.Pincel(pose, cam, DsDesenho.chaoVeu());
            }
            // An exception while drawing one owner is swallowed, so the remaining owners still
            // draw and fechar still runs.
            try { desenhar(luz, veu, st, agora); } catch (RuntimeException ignorado) {}
        }
        if (luz != null) DsDesenho.fechar();
    }

    /**
     * True only when every seal's remaining time is zero; with n equal to 0 it is also true.
     */
    private static boolean vencido(Estado st) {
        for (int i = 0; i < st.s().n; i++) if (st.falta(i) > 0L) return false;
        return true;
    }

    /**
     * Height is ignored. One seal within DIST_MAX on the XZ plane is enough.
     */
    private static boolean perto(Estado st, Vec3 cp) {
        for (int i = 0; i < st.s().n; i++) {
            double dx = st.s().x[i] - cp.f_82479_, dz = st.s().z[i] - cp.f_82481_;
            if (dx * dx + dz * dz <= DIST_MAX * DIST_MAX) return true;
        }
        return false;
    }

    // --- desenho --------------------------------------------------------

    private static void desenhar(DsDesenho.Pincel p, DsDesenho.Pincel v, Estado st, long agora) {
        SelosS2C s = st.s();
        boolean circulo = s.circulo;

        // Ligações entre os selos ativos; acendem quando a distância está
        // dentro dos limites do lado, e no modo círculo ficam mais fortes.
        for (int i = 0; i < s.n; i++) {
            for (int j = i + 1; j < s.n; j++) {
                // A link is drawn only while both of its seals are still active.
                if (st.falta(i) <= 0L || st.falta(j) <= 0L) continue;
                double dx = s.x[i] - s.x[j], dz = s.z[i] - s.z[j];
                double d = Math.sqrt(dx * dx + dz * dz);
                // The side counts when its length is within [ladoMin, ladoMax]. With limits 8 and
                // 20, d=15 gives ENXOFRE at alpha 0.55, and d=25 gives APAGADO at 0.35. Circle
                // mode overrides both to ENXOFRE at 0.75.
                boolean aPeso = d >= s.ladoMin && d <= s.ladoMax;
                float a = circulo ? 0.75f : (aPeso ? 0.55f : 0.35f);
                int cor = (circulo || aPeso) ? ENXOFRE : APAGADO;
                // no modo círculo a faixa é mais larga
                double w = circulo ? 0.32 : 0.20;
                // Links are lifted 0.08, and seal discs only 0.06, so links sit just above the
                // discs.
                faixa(p, new Vec3(s.x[i], s.y[i] + 0.08, s.z[i]),
                      new Vec3(s.x[j], s.y[j] + 0.08, s.z[j]), w, DsDesenho.argb(a, cor));
            }
        }

        // Selos no chão.
        for (int i = 0; i < s.n; i++) {
            long falta = st.falta(i);
            if (falta <= 0L) continue;
            // pulsa quando está perto de acabar
            float pulso = falta < 3000L ? (float) (0.55 + 0.45 * Math.sin(agora / 80.0)) : 1f;
            // The radius is floored at 1 and integMax at 1, so the segment angles in selo never
            // divide by zero.
            selo(p, v, new Vec3(s.x[i], s.y[i] + 0.06, s.z[i]), Math.max(1.0, s.raioSelo),
                    s.integ[i], Math.max(1, s.integMax[i]), pulso, agora);
        }

        if (circulo) circulo(p, v, s, agora);
    }

    private static void selo(DsDesenho.Pincel p, DsDesenho.Pincel v, Vec3 c, double r,
            int integ, int integMax, float pulso, long agora) {
        // Disco translúcido de fundo.
        v.disco(c, new Vec3(0, 1, 0), r, DsDesenho.argb(0.16f * pulso, VINHO),
                DsDesenho.argb(0.05f * pulso, VINHO), 24);

        // Anel segmentado: um segmento por peça, só os intactos acendem.
        double gap = 0.18;            // gap angular entre segmentos
        double largura = 0.22;        // peso do "anel" na borda
        for (int i = 0; i < integMax; i++) {
            // Each segment spans its share of the full turn, trimmed by gap at both ends. With
            // integMax 4, segment 0 runs from 0.18 to about 1.39 rad.
            double a0 = (Math.PI * 2 * i) / integMax + gap;
            double a1 = (Math.PI * 2 * (i + 1)) / integMax - gap;
            // The first integ segments are lit; an integ at or above integMax lights them all.
            boolean aceso = i < integ;
            float af = (aceso ? 0.85f : 0.22f) * pulso;
            int cor = aceso ? ENXOFRE : APAGADO;
            arco(p, c, r - largura, r, a0, a1, DsDesenho.argb(af, cor), 10);
        }

        // Triângulo interno girando lentamente.
        double rot = ((agora % 6000L) / 6000.0) * Math.PI * 2;
        // The triangle's circumradius is 0.35·r, capped at 1.1: r=2 gives 0.7, and r=5 gives 1.1.
        double tri = Math.min(1.1, r * 0.35);
        Vec3[] t = new Vec3[3];
        for (int i = 0; i < 3; i++) {
            double a = rot + (Math.PI * 2 * i) / 3;
            t[i] = c.m_82520_(Math.cos(a) * tri, 0.01, Math.sin(a) * tri);
        }
        int triCor = DsDesenho.argb(0.8f * pulso, BRASA);
        for (int i = 0; i < 3; i++) faixa(p, t[i], t[(i + 1) % 3], 0.09, triCor);
    }

    private static void circulo(DsDesenho.Pincel p, DsDesenho.Pincel v, SelosS2C s, long agora) {
        // Wall height is at least one block.
        double al = Math.max(1.0, s.cAcima);
        // The triangle form joins seals 0, 1 and 2, so the arrays must hold at least three
        // entries.
        if (s.forma == 1) {
            for (int i = 0; i < 3; i++) {
                int j = (i + 1) % 3;
                Vec3 a = new Vec3(s.x[i], s.y[i] + 0.1, s.z[i]);
                Vec3 b = new Vec3(s.x[j], s.y[j] + 0.1, s.z[j]);
                // The wall below ground is drawn only if either end seal is flagged noAr.
                parede(v, a, b, al, s.cAbaixo, s.noAr[i] || s.noAr[j]);
            }
        } else {
            // Roughly one segment per 1.5 blocks of perimeter, clamped to 24..96. Radius 10 gives
            // a perimeter of 62.8, so 42 segments.
            double per = 2 * Math.PI * s.raio;
            int segs = (int) Math.max(24, Math.min(96, Math.ceil(per / 1.5)));
            Vec3 antOuroE = null, antOuroD = null;
            int ouro = DsDesenho.argb(0.80f, VINHO);
            int ouroB = DsDesenho.argb(0.90f, ENXOFRE);
            boolean noAr = s.noAr[0] || s.noAr[1] || s.noAr[2];
            // The loop runs segs+1 times so the last point, at 2π, closes on the first.
            for (int i = 0; i <= segs; i++) {
                double a = (Math.PI * 2 * i) / segs;
                double px = s.cx + Math.cos(a) * s.raio;
                double pz = s.cz + Math.sin(a) * s.raio;
                // The inner edge of the band sits 0.7 blocks inside the radius.
                double ix = s.cx + Math.cos(a) * (s.raio - 0.7);
                double iz = s.cz + Math.sin(a) * (s.raio - 0.7);
                // Heights follow the tilted plane, so the band lies on the slope.
                Vec3 oe = new Vec3(px, planoY(s, px, pz) + 0.1, pz);
                Vec3 oi = new Vec3(ix, planoY(s, ix, iz) + 0.1, iz);
                if (antOuroE != null) {
                    // Joins the previous and current inner/outer points, VINHO on the inner edge
                    // and ENXOFRE on the outer.
                    p.quad(antOuroD, antOuroE, oe, oi, ouro, ouroB, ouroB, ouro);
                    parede(v, antOuroE, oe, al, s.cAbaixo, noAr);
                }
                antOuroE = oe; antOuroD = oi;
            }
        }
        // triângulo central girando no sentido contrário
        Vec3 meio = new Vec3(s.cx, planoY(s, s.cx, s.cz) + 0.12, s.cz);
        // Negative angle: one full turn the other way every 9000 ms.
        double rot = -((agora % 9000L) / 9000.0) * Math.PI * 2;
        // Radius 8 gives 1.6; larger circles cap at 2.2.
        double tr = Math.min(2.2, s.raio * 0.2);
        int triCor = DsDesenho.argb(0.55f, BRASA);
        Vec3[] t = new Vec3[3];
        for (int i = 0; i < 3; i++) {
            double a = rot + (Math.PI * 2 * i) / 3;
            t[i] = meio.m_82520_(Math.cos(a) * tr, 0, Math.sin(a) * tr);
        }
        for (int i = 0; i < 3; i++) faixa(p, t[i], t[(i + 1) % 3], 0.14, triCor);
    }

    /** Altura do plano (a, b, c) no ponto (x, z). */
    private static double planoY(SelosS2C s, double x, double z) {
        // For a=0.1 and x−ox=10, with b·(z−oz)=0, the height is c+1.
        return s.a * (x - s.ox) + s.b * (z - s.oz) + s.c;
    }

    // --- primitivas de chão ----------------------------------------------

    private static void parede(DsDesenho.Pincel p, Vec3 a, Vec3 b, double al, double cb, boolean multi) {
        int topo = DsDesenho.argb(0.22f, VINHO);
        int nada = DsDesenho.argb(0.0f, VINHO);
        p.quad(a, b, b.m_82520_(0, al, 0), a.m_82520_(0, al, 0), topo, topo, nada, nada);
        if (multi && cb > 0.5)
            p.quad(a, b, b.m_82520_(0, -cb, 0), a.m_82520_(0, -cb, 0), topo, topo, nada, nada);
    }

    /** Faixa (quad) de largura {@code w} sobre um segmento do chão. */
    private static void faixa(DsDesenho.Pincel p, Vec3 a, Vec3 b, double w, int cor) {
        double dx = b.f_82479_ - a.f_82479_, dz = b.f_82481_ - a.f_82481_;
        double len = Math.sqrt(dx * dx + dz * dz);
        // A near-zero length would divide by zero below, so the segment is skipped.
        if (len < 1.0e-6) return;
        // Half-width perpendicular in XZ. A segment along +x with w=0.2 offsets by ±0.1 in z.
        double px = -dz / len * w * 0.5, pz = dx / len * w * 0.5;
        p.quad(a.m_82520_(px, 0, pz), a.m_82520_(-px, 0, -pz),
               b.m_82520_(-px, 0, -pz), b.m_82520_(px, 0, pz), cor, cor, cor, cor);
    }

    /** Setor de anel (quad fan) plano, eixo +Y. */
    private static void arco(DsDesenho.Pincel p, Vec3 c, double ri, double ra,
            double a0, double a1, int cor, int segs) {
        // Splits [a0, a1] into segs equal steps; each quad joins radius ri to radius ra.
        for (int i = 0; i < segs; i++) {
            double t0 = a0 + (a1 - a0) * i / segs;
            double t1 = a0 + (a1 - a0) * (i + 1) / segs;
            p.quad(c.m_82520_(Math.cos(t0) * ri, 0, Math.sin(t0) * ri),
                   c.m_82520_(Math.cos(t0) * ra, 0, Math.sin(t0) * ra),
                   c.m_82520_(Math.cos(t1) * ra, 0, Math.sin(t1) * ra),
                   c.m_82520_(Math.cos(t1) * ri, 0, Math.sin(t1) * ri),
                   cor, cor, cor, cor);
        }
    }
}
