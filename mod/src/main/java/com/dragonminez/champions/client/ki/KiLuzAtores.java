package com.dragonminez.champions.client.ki;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector4f;

/**
 * Decora o buffer de um ator para que seus vértices recebam a luz e a tinta do Ki da ultimate em curso.
 * {@link #envolver(MultiBufferSource, PoseStack, Entity, float)} devolve {@code null} quando o ator não
 * deve ser alterado.
 */
public final class KiLuzAtores {

    private KiLuzAtores() {
    }

    /**
     * Returns null whenever the actor should render unchanged. This covers a null actor, mode 0,
     * an actor that is neither attacker nor victim, and light and tint that are too faint. Only
     * buffers whose format is DefaultVertexFormat.f_85812_ get wrapped; every other render type
     * goes straight to fonte.
     */
    public static MultiBufferSource envolver(MultiBufferSource fonte, PoseStack pose, Entity ator, float partial) {
        if (ator == null) return null;
        // preparar(partial) runs before modo(), paleta(), estado() and the death queries below
        // read anything.
        KiUltimates.preparar(partial);
        int modo = KiUltimates.modo();
        if (modo == 0) return null;
        Entity atacante = ChampionsCinematicClientState.attackerEntity();
        Entity vitima = ChampionsCinematicClientState.victimEntity();
        KiDados.Paleta P = KiUltimates.paleta();

        // Morte: o corpo da vítima é puxado para a cor da tinta (modo 1) ou do interior da morte.
        if (ator == vitima && KiUltimates.morteAtiva()) {
            // The palette tint is used only in mode 1 with a palette present; otherwise the death
            // data's dentro[2] colour is used.
            double[] cor = modo == 1 && P != null
                    ? P.tinta : KiUltimates.morte().dentro[2];
            double quanto = KiUltimates.mortePlano(4);
            return tipo -> tipo.m_110508_() == DefaultVertexFormat.f_85812_
                    ? new Engolida(fonte.m_6299_(tipo), cor, quanto) : fonte.m_6299_(tipo);
        }

        // a luz nos atores só existe no modo 1
        if (modo != 1 || P == null || atacante == null) return null;
        KiEstado e = KiUltimates.estado();
        KiDados.Ataque a = KiUltimates.ataque();
        Vec3 base = ator.m_20318_(partial);

        if (ator == atacante) {
            // a lanterna: luz na mão do atacante, tinta concentrada perto da cabeça
            double luz = e.v[12] * 0.42;
            // The tint is capped by the palette's tintaMax, whatever e.v[11] holds.
            double tinta = Math.min(e.v[11], P.tintaMax);
            // When both values are at or below 0.002, no wrapper is built, so faint frames cost no
            // per-vertex work.
            if (luz <= 0.002 && tinta <= 0.002) return null;
            // a mão usada depende de o golpe já ter sido disparado
            boolean disparou = ChampionsCinematicClientState.presentationTicks(partial)
                    >= ChampionsCinematicClientState.definition().timeline()
                    .at(ChampionsUltimateTimeline.Kind.RELEASE);
            Vec3 socket = ChampionsCinematicClientState.handSocket(atacante, disparou, partial);
            // The light point and head are moved into pose space relative to the actor's base,
            // because Luz measures distances against the raw vertex positions it receives.
            Vector4f l = vista(pose, socket, base);
            Vector4f cabeca = vista(pose, ator.m_20299_(partial), base);
            return tipo -> tipo.m_110508_() == DefaultVertexFormat.f_85812_
                    ? new Luz(fonte.m_6299_(tipo), l, cabeca, P.luz, luz, 6.0,
                    P.tinta, tinta) : fonte.m_6299_(tipo);
        }
        if (ator == vitima) {
            // a vítima só brilha depois do disparo, proporcional ao contato
            double contato = e.tick >= a.disparo ? Math.min(1.0, e.v[25]) : 0.0;
            if (contato <= 0.002) return null;
            Vector4f l = vista(pose, ChampionsCinematicClientState.victimPosition(), base);
            Vector4f cabeca = vista(pose, ator.m_20299_(partial), base);
            return tipo -> tipo.m_110508_() == DefaultVertexFormat.f_85812_
                    ? new Luz(fonte.m_6299_(tipo), l, cabeca, P.luz, contato * 1.6,
                    5.0, P.tinta, contato * 0.35)
                    : fonte.m_6299_(tipo);
        }
        return null;
    }

    /** Leva um ponto do mundo, relativo à base do ator, para o espaço da pose. */
    private static Vector4f vista(PoseStack pose, Vec3 mundo, Vec3 base) {
        // w = 1 makes the matrix translation apply to the point.
        return pose.m_85850_().m_252922_().transform(new Vector4f(
                (float) (mundo.f_82479_ - base.f_82479_), (float) (mundo.f_82480_ - base.f_82480_),
                (float) (mundo.f_82481_ - base.f_82481_), 1f));
    }

    /** Base comum: guarda o estado do vértice e o emitir() o grava no buffer de destino com a cor
     *  multiplicada e a luz de bloco elevada. */
    private abstract static class Vertice implements VertexConsumer {
        final VertexConsumer alvo;
        double x, y, z;
        float u, v, nx, ny, nz;
        /**
         * Colour starts at 255, so a vertex that never sets a colour is scaled only by the emitir
         * factors.
         */
        int r = 255, g = 255, b = 255, a = 255, ou, ov, lu, lv;
        boolean padrao;
        int pr, pg, pb, pa;

        Vertice(VertexConsumer alvo) {
            this.alvo = alvo;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            ou = u;
            ov = v;
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            lu = u;
            lv = v;
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            nx = x;
            ny = y;
            nz = z;
            return this;
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            // While set, this fixed colour replaces the per-vertex colour in emitir until
            // m_141991_ clears it.
            padrao = true;
            pr = r;
            pg = g;
            pb = b;
            pa = a;
        }

        @Override
        public void m_141991_() {
            padrao = false;
        }

        // o vértice completo passa pelos setters e fecha com m_5752_
        @Override
        public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                            int overlay, int light, float nx, float ny, float nz) {
            // Every field passes through the setters, so the subclass's m_5752_ sees one uniform
            // state.
            m_5483_(x, y, z).m_85950_(r, g, b, a).m_7421_(u, v).m_86008_(overlay).m_85969_(light)
                    .m_5601_(nx, ny, nz).m_5752_();
        }

        void emitir(double fr, double fg, double fb, int bloco) {
            int R = padrao ? pr : r;
            int G = padrao ? pg : g;
            int B = padrao ? pb : b;
            int A = padrao ? pa : a;
            alvo.m_5483_(x, y, z).m_6122_(clamp(R * fr), clamp(G * fg), clamp(B * fb), A)
                    .m_7421_(u, v).m_7122_(ou, ov)
                    .m_7120_(Math.max(lu, bloco), lv) // a luz original é piso: só é elevada, nunca reduzida
                    .m_5601_(nx, ny, nz).m_5752_();
        }

        static int clamp(double c) {
            // Truncates after clamping, e.g. 300.0 → 255 and 127.9 → 127.
            return (int) Math.max(0, Math.min(255, c));
        }
    }

    /** Ilumina cada vértice a partir de um ponto de luz, com queda por distância, realce de borda (rim)
     *  e tinta concentrada perto da cabeça. */
    private static final class Luz extends Vertice {
        final Vector4f l;
        final Vector4f cabeca;
        final double luzForca, alcance, bloom;
        final double[] cor, bloomTinta;

        Luz(VertexConsumer alvo, Vector4f l, Vector4f cabeca, double[] cor, double luzForca,
            double alcance, double[] bloomTinta, double bloom) {
            super(alvo);
            this.l = l;
            this.cabeca = cabeca;
            this.cor = cor;
            this.luzForca = luzForca;
            this.alcance = alcance;
            this.bloom = bloom;
            this.bloomTinta = bloomTinta;
        }

        @Override
        public void m_5752_() {
            double lx = l.x - x, ly = l.y - y, lz = l.z - z;
            double d = Math.sqrt(lx * lx + ly * ly + lz * lz);
            double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Cosine between the normal and the direction to the light, with back faces giving 0.
            // A degenerate length gives 0 instead of a division by zero.
            double frente = d * nl < 1.0e-6 ? 0 : Math.max(0, (nx * lx + ny * ly + nz * lz) / (d * nl));
            // Linear falloff that reaches 0 at alcance; e.g. d = 3 with alcance 6 gives 0.5.
            double queda = Math.max(0, Math.min(1, 1 - d / alcance));
            // A 25% floor keeps surfaces facing away slightly lit; e.g. frente 1, luzForca 1,
            // queda 0.5 gives 0.5.
            double ki = (frente * 0.75 + 0.25) * luzForca * queda;
            // rim: quanto mais a normal se afasta do olhar, mais forte
            double vl = Math.sqrt(x * x + y * y + z * z);
            // The pose-space origin is treated as the eye. A degenerate vector gives 1, which
            // makes rim 0.
            double olha = vl * nl < 1e-6 ? 1 : Math.max(0, -(nx * x + ny * y + nz * z) / (vl * nl));
            double rim = Math.pow(1 - olha, 2.5);
            // rosto: 1 perto da cabeça, caindo suavemente até 0
            double hx = x - cabeca.x, hy = y - cabeca.y, hz = z - cabeca.z;
            double dh = Math.sqrt(hx * hx + hy * hy + hz * hz);
            // Smoothstep band: rosto is 1 within 0.256 of the head and 0 beyond 0.512. At 0.384,
            // kr is 0.5 and rosto is 0.5.
            double kr = Math.max(0, Math.min(1, (dh - 0.256) / 0.256));
            double rosto = 1 - kr * kr * (3 - 2 * kr);
            double t = bloom * (0.3 + 0.7 * rosto);
            double brilho = Math.min(1, ki + t * (0.12 + 0.55 * frente * queda) + 0.4 * rim * t);
            // Capped at 0.82, so some of the original colour always survives.
            double puxa = Math.min(0.82, 0.6 * Math.min(1, ki) + t * (0.3 + 0.4 * rim));
            // Whichever of light or tint dominates picks the target colour.
            double[] c = ki >= t ? cor : bloomTinta;
            // With puxa 0.82 and a channel of 0, that channel is multiplied by 0.18. Block light
            // is 240 × brilho, so it never exceeds 240.
            emitir(1 - puxa * (1 - c[0]), 1 - puxa * (1 - c[1]), 1 - puxa * (1 - c[2]),
                    (int) (240 * brilho));
        }
    }

    /** Puxa a cor de cada vértice para {@code cor} na proporção {@code quanto}. */
    private static final class Engolida extends Vertice {
        final double[] cor;
        final double quanto;

        Engolida(VertexConsumer alvo, double[] cor, double quanto) {
            super(alvo);
            this.cor = cor;
            this.quanto = quanto;
        }

        @Override
        public void m_5752_() {
            // Linear blend: quanto 0 keeps the colour, and quanto 1 gives exactly cor. Block light
            // is raised to at least 216.
            emitir(1 - quanto + quanto * cor[0], 1 - quanto + quanto * cor[1],
                    1 - quanto + quanto * cor[2], 216);
        }
    }
}
