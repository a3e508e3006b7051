package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.ultimates.divinas.diretor.DiretorDivino;
import com.dragonminez.champions.ultimates.divinas.diretor.Quadro;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * Tudo que o diretor pinta no mundo: crateras, pedras e poeira no chão, o corpo
 * de cada energia (esfera ou feixe) e os raios com ramificação.
 */
final class DiretorMundo {

    private DiretorMundo() {}

    /**
     * Cache do topo sólido por coluna (bx,bz); NaN quando não há chão na faixa
     * varrida.
     */
    private static final java.util.Map<Long, Double> CHAO = new java.util.HashMap<>();

    static void limpar() {
        CHAO.clear();
    }

    /**
     * Topo sólido de (x,z) em coordenadas MUNDO, varrendo de chao()+3 até
     * chao()-14; NaN se nada sólido for achado.
     */
    private static double chao(double x, double z) {
        final int bx = net.minecraft.util.Mth.m_14107_(x);
        final int bz = net.minecraft.util.Mth.m_14107_(z);
        final long k = net.minecraft.core.BlockPos.m_121882_(bx, 0, bz);
        // The key packs only the column, with y fixed at 0. A cached height stays until limpar()
        // or the size cap clears it, even if DiretorCliente.chao() moves. NaN results are cached
        // too, so a column with no ground is not scanned again.
        final Double hit = CHAO.get(k);
        if (hit != null) return hit;
        double topo = Double.NaN;
        final net.minecraft.client.multiplayer.ClientLevel level =
                net.minecraft.client.Minecraft.m_91087_().f_91073_;
        if (level != null) {
            final int y0 = net.minecraft.util.Mth.m_14107_(DiretorCliente.chao());
            final net.minecraft.core.BlockPos.MutableBlockPos p =
                    new net.minecraft.core.BlockPos.MutableBlockPos();
            // Scans 18 levels, from y0+3 down to y0-14, and stops at the first block with a
            // non-empty collision shape; setting topo ends the loop.
            for (int y = y0 + 3; y >= y0 - 14 && Double.isNaN(topo); y--) {
                final net.minecraft.world.phys.shapes.VoxelShape shape =
                        level.m_8055_(p.m_122178_(bx, y, bz))
                                .m_60812_(level, p);
                if (!shape.m_83281_()) {
                    // The top is the block's y plus its shape's highest Y, so a bottom slab at
                    // y=64 gives 64.5.
                    topo = y + shape.m_83297_(net.minecraft.core.Direction.Axis.Y);
                }
            }
        }
        // Past 8192 entries the whole cache is dropped instead of evicting single entries. This
        // bounds memory, and the following lookups rebuild it.
        if (CHAO.size() > 8192) CHAO.clear();
        CHAO.put(k, topo);
        return topo;
    }

    // Base da câmera da frame, capturada a cada evento de render pra que os buffers
    // de mundo possam ser montados em relação ao olho (coordenadas pequenas pra fp32).
    private static net.minecraft.world.phys.Vec3 olho = net.minecraft.world.phys.Vec3.f_82478_;
    private static net.minecraft.world.phys.Vec3 direita = new net.minecraft.world.phys.Vec3(1, 0, 0);
    private static net.minecraft.world.phys.Vec3 cima = new net.minecraft.world.phys.Vec3(0, 1, 0);

    /** Mundo (coordenadas do mundo do cenário) -> relativo ao olho, onde passam os buffers. */
    private static net.minecraft.world.phys.Vec3 rel(final net.minecraft.world.phys.Vec3 p) {
        // Only valid after comecar() has run for this frame, which is why every entry point that
        // builds geometry calls it first.
        return p.m_82546_(olho);
    }

    /** Crateras, pedras e poeira. */
    static void fundo(final RenderLevelStageEvent e, final Quadro q) {
        comecar(e);
        final Quadro.Mundo m = q.mundo();
        if (!m.crateras().isEmpty()) crateras(e, q);
        if (!m.pedras().isEmpty()) pedras(e, m.pedras());
        if (!m.poeiras().isEmpty() && DiretorShaders.fx != null) {
            var lote = new Lote();
            for (var pz : m.poeiras()) poeira(lote, pz);
            fx(e, lote, POEIRA, (float) (q.tc() / 20.0), null);
        }
    }

    private static void comecar(final RenderLevelStageEvent e) {
        olho = e.getCamera().m_90583_();
        final org.joml.Vector3f r = e.getCamera().m_252775_();
        final org.joml.Vector3f u = e.getCamera().m_253028_();
        // disco builds its corners from direita and cima, so flipping this sign mirrors the uv of
        // every disc and ribbon side.
        direita = new net.minecraft.world.phys.Vec3(-r.x(), -r.y(), -r.z());
        cima = new net.minecraft.world.phys.Vec3(u.x(), u.y(), u.z());
    }

    // ---------------------------------------------------------------
    // ENERGIA: primeiro o brilho pelo shader fx (discos nas pontas e fitas
    // nos feixes); depois o corpo de cada energia com o shader próprio,
    // do mais longe da câmera pro mais perto.
    // ---------------------------------------------------------------

    static void energia(final RenderLevelStageEvent e, final Quadro q) {
        if (q.energia().isEmpty()) return;
        comecar(e);

        // 1) o brilho: fitas ao longo dos feixes e discos nas pontas.
        final var fundo = new Lote();
        final var discos = new Lote();
        final float custo = DiretorCliente.reduzido() ? 0.5F : 1F;
        for (var en : q.energia()) {
            // Near-zero alpha or radius skips both glow and body; the body loop repeats the test
            // on the sorted copy.
            if (en.alfa() <= 0.004 || en.raio() <= 0.004) continue;
            final float[] rgb = rgb(en.borda() < 0
                    ? DiretorDivino.cores(DiretorCliente.roteiro(), DiretorCliente.definicao())[1] : en.borda());
            final net.minecraft.world.phys.Vec3 a = rel(DiretorCliente.mundo(en.a()));
            final float alfa = (float) en.alfa() * custo;
            if (en.feixe()) {
                final net.minecraft.world.phys.Vec3 b = rel(DiretorCliente.mundo(en.b()));
                fundo.fita(a, b, en.raio() * 2.2, rgb, 0.34F * alfa);
                discos.disco(a, en.raio() * 2.4, rgb, 0.6F * alfa); // na origem
                discos.disco(b, en.raio() * 2.8, rgb, 0.7F * alfa); // na boca
            } else {
                discos.disco(a, en.raio() * 2.6, rgb, 0.6F * alfa);
            }
        }
        fx(e, discos, DISCO, (float) (q.tc() / 20.0), null);
        fx(e, fundo, FITA, (float) (q.tc() / 20.0), null);

        // Without the energy shader, the glow is still drawn but the bodies are skipped.
        if (DiretorShaders.energia == null) return;

        // DISTÂNCIA na ordem: longe primeiro, perto por último.
        final java.util.List<Quadro.Energia> veis = new java.util.ArrayList<>(q.energia());
        // Sorted by the squared eye distance of point a, farthest first. Depth writes are off, so
        // nearer translucent bodies must be drawn last to blend over farther ones. For a beam,
        // only its start point decides the order.
        veis.sort(java.util.Comparator
                .comparingDouble((Quadro.Energia en) -> rel(DiretorCliente.mundo(en.a()))
                        .m_82556_()).reversed());

        try (var s = new ScopedRenderState()) {
            final var sh = ChampionsBlend.prime(() -> DiretorShaders.energia);
            RenderSystem.enableBlend();
            RenderSystem.enableDepthTest();
            // 515 is GL_LEQUAL. Depth is tested but not written, and the finally block turns
            // writes back on.
            RenderSystem.depthFunc(515);
            RenderSystem.depthMask(false);
            RenderSystem.enableCull(); // é casca fechada (esfera/tronco): corta o de trás.

            // Cores padrão do roteiro, usadas pelos papéis sem cor própria.
            final var m = DiretorCliente.roteiro();
            final var def = DiretorCliente.definicao();
            final int[] cores = DiretorDivino.cores(m, def);

            for (var en : veis) {
                if (en.alfa() <= 0.004 || en.raio() <= 0.004) continue;
                corpoDeEnergia(e, sh, en, cores, custo);
            }
        } finally {
            VertexBuffer.m_85931_();
            BufferUploader.m_166835_();
            RenderSystem.depthMask(true);
            ChampionsBlend.restoreVanillaCache();
        }
    }

    /**
     * Um corpo por energia: a malha (esfera ou feixe apontado de a pra b)
     * desenhada duas vezes, primeiro aditiva e depois com alfa pré-multiplicado.
     */
    private static void corpoDeEnergia(final RenderLevelStageEvent e, final ShaderInstance sh,
            final Quadro.Energia en, final int[] cores, final float custo) {
        final net.minecraft.world.phys.Vec3 a = rel(DiretorCliente.mundo(en.a()));
        final org.joml.Matrix4f ident = new org.joml.Matrix4f(e.getPoseStack().m_85850_().m_252922_())
                .translate((float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_);
        float dist = 1F;
        if (en.feixe()) {
            final var fimRel = rel(DiretorCliente.mundo(en.b())).m_82546_(a);
            // The 0.1 floor keeps the beam length positive even when b sits on a.
            dist = (float) Math.max(0.1, fimRel.m_82553_());
            // aponta o eixo z da malha de a pra b
            ident.rotateY((float) Math.atan2(fimRel.f_82479_, fimRel.f_82481_))
                    .rotateX((float) -Math.atan2(fimRel.f_82480_,
                            Math.sqrt(fimRel.f_82479_ * fimRel.f_82479_ + fimRel.f_82481_ * fimRel.f_82481_)));
        }
        final var ponta = malha(en.feixe());
        // Cada papel com a cor dele: cor negativa usa a cor padrão do roteiro.
        final int[] papeis = {en.nucleo() < 0 ? cores[0] : en.nucleo(),
                en.borda() < 0 ? cores[1] : en.borda(),
                en.contorno() < 0 ? cores[2] : en.contorno()};
        final String[] camadas = {"Nucleo", "Borda", "Contorno"};

        for (int c = 0; c < 3; c++) {
            final float[] rgb = rgb(papeis[c]);
            sh.m_173356_(camadas[c]).m_5889_(rgb[0], rgb[1], rgb[2]);
        }
        final float r = (float) en.raio();
        sh.m_173356_("Estado").m_5805_((float) Math.min(1.0, en.alfa()), custo,
                (float) (en.tempo() / 20.0), en.quente() ? 1F : 0F);
        // 1) passo aditivo.
        sh.m_173356_("Forma").m_5805_(en.feixe() ? 1F : 0F, r, dist, 0.12F + 0.42F * r);
        // In GL terms (1,1) is ONE, ONE, which is purely additive.
        RenderSystem.blendFunc(1, 1);
        ponta.m_85921_();
        ponta.m_253207_(ident, e.getProjectionMatrix(), sh);

        // 2) passo com alfa pré-multiplicado, sem o termo de borda.
        sh.m_173356_("Estado").m_5805_((float) Math.min(1.0, en.alfa()),
                custo < 1F ? 0.8F : 1F, (float) (en.tempo() / 20.0),
                en.quente() ? 1F : 0F);
        sh.m_173356_("Forma").m_5805_(en.feixe() ? 1F : 0F, r, dist, 0F);
        // (1,771) is ONE, ONE_MINUS_SRC_ALPHA, so the shader's output colour must already be
        // multiplied by its alpha.
        RenderSystem.blendFunc(1, 771);
        ponta.m_85921_();
        ponta.m_253207_(ident, e.getProjectionMatrix(), sh);
    }

    private static VertexBuffer malha;
    private static VertexBuffer malhaFeixe;

    /**
     * Malha do corpo, criada uma vez por forma (VBO) em triângulos: a esfera
     * unitária, ou o tronco do feixe ao longo do eixo z.
     */
    private static VertexBuffer malha(final boolean feixe) {
        var vb = feixe ? malhaFeixe : malha;
        // Each shape is built on first use, on the render thread, and kept from then on.
        if (vb != null) return vb;
        final var buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);
        // Vertex counts: the sphere has 24·40·6 = 5760 and the beam has 64·40·6 = 15360.
        final int anel = 40;
        final int fatias = feixe ? 64 : 24;
        for (int i = 0; i < fatias; i++) {
            for (int j = 0; j < anel; j++) {
                // Two triangles per cell. i+1 can reach fatias and j+1 can reach anel, and ponto
                // accepts both.
                for (int[] d : new int[][]{{0, 0}, {0, 1}, {1, 1}, {0, 0}, {1, 1}, {1, 0}}) {
                    final float[] p = ponto(feixe, i + d[0], j + d[1], anel, fatias);
                    buf.m_5483_(p[0], p[1], p[2]).m_5752_();
                }
            }
        }
        vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.m_85921_();
        vb.m_231221_(buf.m_231175_());
        VertexBuffer.m_85931_();
        if (feixe) malhaFeixe = vb;
        else malha = vb;
        return vb;
    }

    /** (fatia, volta) -> vértice, parametrizado no eixo z pro feixe. */
    private static float[] ponto(final boolean feixe, final int i, final int j,
                                 final int anel, final int fatias) {
        // j % anel closes the ring, so j=40 maps back to angle 0.
        final double a = 2 * Math.PI * (j % anel) / anel;
        if (!feixe) { // a esfera inteira
            // t runs from 0 to π, pole to pole, so the cells at i=0 and at the last ring shrink to
            // a point.
            final double t = Math.PI * i / fatias;
            return new float[]{(float) (Math.sin(t) * Math.cos(a)), (float) Math.cos(t),
                    (float) (Math.sin(t) * Math.sin(a))};
        }
        // o tronco: z de -1 a 0 nas primeiras 8 fatias, de 0 a 1 no miolo
        // (curva 1.6) e de 1 a 2 nas últimas 8.
        final double z;
        // With 64 slices: i 0..8 gives -1..0, i 8..56 gives 0..1 via pow, and i 56..64 gives 1..2.
        // The branches agree at i=8 (0) and i=56 (1). For example, i=32 gives 0.5^1.6 ≈ 0.33.
        if (i <= 8) z = i / 8D - 1;
        else if (i >= fatias - 8) z = 1 + (i - (fatias - 8)) / 8D;
        else z = Math.pow((i - 8D) / (fatias - 16), 1.6);
        return new float[]{(float) Math.cos(a), (float) Math.sin(a), (float) z};
    }

    /** Tronco e ramos de cada raio em fitas, e um disco no ponto de impacto. */
    static void raios(final RenderLevelStageEvent e, final Quadro q) {
        if (q.mundo().raios().isEmpty()) return;
        comecar(e);
        final var fita = new Lote();
        final var disco = new Lote();
        for (var ra : q.mundo().raios()) raio(fita, disco, ra);
        fx(e, fita, FITA, (float) (q.tc() / 20.0), null);
        fx(e, disco, DISCO, (float) (q.tc() / 20.0), null);
    }

    // ---------------------------------------------------------------
    // O montador: quads com posição, uv e cor, empilhados em float[]
    // (9 floats por vértice).
    // ---------------------------------------------------------------

    private static final class Lote {
        float[] d = new float[512];
        int n;

        void v(final net.minecraft.world.phys.Vec3 p, final float u, final float v,
               final float[] rgb, final float a) {
            // n counts floats, not vertices. A vertex takes 9 floats and a quad takes 36. The
            // array doubles whenever the next vertex would not fit.
            if (n + 9 > d.length) d = java.util.Arrays.copyOf(d, d.length * 2);
            d[n++] = (float) p.f_82479_;
            d[n++] = (float) p.f_82480_;
            d[n++] = (float) p.f_82481_;
            d[n++] = u;
            d[n++] = v;
            d[n++] = rgb[0];
            d[n++] = rgb[1];
            d[n++] = rgb[2];
            // Only alpha is clamped; colour passes through unchanged.
            d[n++] = Math.max(0F, Math.min(1F, a));
        }

        /** Disco cheio de glow, voltado pra câmera. */
        void disco(final net.minecraft.world.phys.Vec3 c, final double r, final float[] rgb,
                   final float a) {
            final var r1 = direita.m_82490_(r);
            final var u1 = cima.m_82490_(r);
            v(c.m_82546_(r1).m_82546_(u1), -1, -1, rgb, a);
            v(c.m_82549_(r1).m_82546_(u1), 1, -1, rgb, a);
            v(c.m_82549_(r1).m_82549_(u1), 1, 1, rgb, a);
            v(c.m_82546_(r1).m_82549_(u1), -1, 1, rgb, a);
        }

        /** Fita plana voltada pra câmera entre a e b (pontos relativos ao olho), borda em v=±1. */
        void fita(final net.minecraft.world.phys.Vec3 a, final net.minecraft.world.phys.Vec3 b,
                  final double grossura, final float[] rgb, final float alfa) {
            final var seg = b.m_82546_(a);
            if (seg.m_82556_() < 1.0E-10) return;
            final var meio = a.m_82549_(b).m_82490_(0.5);
            // The eye is the origin, so meio is the view direction to the segment. Crossing it
            // with the segment gives a sideways vector that faces the ribbon toward the camera.
            // When the segment points straight at the eye, this vector collapses and the ribbon is
            // skipped.
            var off = seg.m_82537_(meio); // plano que vê a câmera
            final double o = off.m_82553_();
            if (o < 1.0E-9) return;
            // The offset is applied on both sides, so the full width is 2·grossura.
            off = off.m_82490_(grossura / o);
            v(a.m_82549_(off), 0, 1, rgb, alfa);
            v(a.m_82546_(off), 0, -1, rgb, alfa);
            v(b.m_82546_(off), 1, -1, rgb, alfa);
            v(b.m_82549_(off), 1, 1, rgb, alfa);
        }
    }

    private static float[] rgb(final int c) {
        return new float[]{((c >> 16) & 0xFF) / 255F, ((c >> 8) & 0xFF) / 255F, (c & 0xFF) / 255F};
    }

    /**
     * These are the Modo values sent to the fx shader, so they must match its branches.
     */
    private static final int FITA = 0, DISCO = 1, POEIRA = 2, CRATERA = 3;

    /**
     * Desenha um Lote com o shader fx, com o modelview trocado pela pose do
     * evento, pra que vértices em relação ao olho desenhem no lugar certo.
     * Mistura com alfa pré-multiplicado.
     */
    private static void fx(final RenderLevelStageEvent e, final Lote lote, final int modo,
                           final float tempo, final float[] extra) {
        if (lote.n == 0 || DiretorShaders.fx == null) return;
        final PoseStack pilha = RenderSystem.getModelViewStack();
        // The vertices are relative to the eye, so the model-view is reset and then set to the
        // event pose. The pop in finally restores it even if drawing throws.
        pilha.m_85836_();
        try (var s = new ScopedRenderState()) {
            pilha.m_166856_();
            pilha.m_252931_(e.getPoseStack().m_85850_().m_252922_());
            RenderSystem.applyModelViewMatrix();
            final var sh = ChampionsBlend.prime(() -> DiretorShaders.fx);
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(1, 771);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515);
            RenderSystem.depthMask(false);
            // Cull is off because ribbons and discs are single quads whose winding depends on the
            // view.
            RenderSystem.disableCull();
            sh.m_173356_("Modo").m_5985_(modo);
            sh.m_173356_("Tempo").m_5985_(tempo);
            if (extra != null) sh.m_173356_("Extra").m_5805_(extra[0], extra[1], extra[2], extra[3]);
            final var buf = Tesselator.m_85913_().m_85915_();
            // Lote's 9 floats feed position, uv and colour, in that order.
            buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
            for (int i = 0; i < lote.n; i += 9) {
                buf.m_5483_(lote.d[i], lote.d[i + 1], lote.d[i + 2])
                        .m_7421_(lote.d[i + 3], lote.d[i + 4])
                        .m_85950_(lote.d[i + 5], lote.d[i + 6], lote.d[i + 7], lote.d[i + 8])
                        .m_5752_();
            }
            BufferUploader.m_231202_(buf.m_231175_());
        } finally {
            pilha.m_85849_();
            RenderSystem.applyModelViewMatrix();
            ChampionsBlend.restoreVanillaCache();
        }
    }

    // ---------------------------------------------------------------
    // CRATERA: um quad por bloco dentro do raio, colado no chão local,
    // com uv relativo ao centro em unidades do raio.
    // ---------------------------------------------------------------

    private static void crateras(final RenderLevelStageEvent e, final Quadro q) {
        final float[] brasa = rgb(DiretorDivino.cores(DiretorCliente.roteiro(), DiretorCliente.definicao())[1]);
        for (var cr : q.mundo().crateras()) {
            final net.minecraft.world.phys.Vec3 c = DiretorCliente.mundo(cr.centro());
            final double base = chao(c.f_82479_, c.f_82481_);
            final double r = cr.raio();
            if (Double.isNaN(base)) continue;
            final var lote = new Lote();
            // alc = ceil(r)+1. For r=2.3 that is 4, which scans a 9×9 block square.
            final int alc = net.minecraft.util.Mth.m_14165_(r) + 1;
            final int ax = net.minecraft.util.Mth.m_14107_(c.f_82479_);
            final int az = net.minecraft.util.Mth.m_14107_(c.f_82481_);
            for (int x = ax - alc; x <= ax + alc; x++)
                for (int z = az - alc; z <= az + alc; z++) {
                    // This is the distance from the centre to the nearest point of the block's
                    // square, so a block counts if any part of it lies within r.
                    if (Math.hypot(Math.max(0D, Math.abs(x + 0.5 - c.f_82479_) - 0.5),
                            Math.max(0D, Math.abs(z + 0.5 - c.f_82481_) - 0.5)) > r) continue;
                    final double yj = chao(x + 0.5, z + 0.5);
                    if (Double.isNaN(yj) || Math.abs(yj - base) > 3) continue; // longe demais da altura do centro
                    final double y = yj + 0.02; // levemente acima do chão
                    // Each uv is the corner's offset divided by r, so the crater's rim falls at
                    // length 1.
                    for (int[] d : new int[][]{{0, 0}, {0, 1}, {1, 1}, {1, 0}})
                        lote.v(rel(new net.minecraft.world.phys.Vec3(x + d[0], y, z + d[1])),
                                (float) ((x + d[0] - c.f_82479_) / r),
                                (float) ((z + d[1] - c.f_82481_) / r),
                                brasa, (float) cr.alfa());
                }
            // Extra holds abre, brasa, a seed phase and the radius. The phase is (semente %
            // 97)·0.37, up to 35.52, and negative when semente is negative. Extra is set per draw,
            // so each crater gets its own batch.
            fx(e, lote, CRATERA, (float) (q.tc() / 20.0),
                    new float[]{(float) cr.abre(), (float) cr.brasa(),
                            (cr.semente() % 97L) * 0.37F, (float) r});
        }
    }

    // ---------------------------------------------------------------
    // POEIRA: discos de poeira em anel ao redor do centro, cada um apoiado
    // no chão da sua coluna.
    // ---------------------------------------------------------------

    private static void poeira(final Lote lote, final Quadro.Poeira pz) {
        final net.minecraft.world.phys.Vec3 c = DiretorCliente.mundo(pz.centro());
        final int n = 30;
        // Economy mode keeps every other disc of the 30, giving 15.
        final int passo = DiretorCliente.economia() ? 2 : 1;
        for (int i = 0; i < n; i += passo) {
            // h1 is in [0,1], so each disc stays within its own 12° slot. The hash depends only on
            // i, so every poeira gets the same pattern.
            final double ang = (i + h1(i, 7)) / n * Math.PI * 2;
            // The ring radius varies from 0.86 to 1.14 of pz.raio().
            final double rr = pz.raio() * (0.86 + 0.28 * h1(i, 3));
            final double px = c.f_82479_ + Math.cos(ang) * rr;
            final double pzz = c.f_82481_ + Math.sin(ang) * rr;
            final double base = chao(px, pzz);
            if (Double.isNaN(base)) continue;
            // Disc size is 0.55 to 1.30 of altura, and the disc is lifted by 0.35 to 0.65 of its
            // size.
            final double tam = pz.altura() * (0.55 + 0.75 * h1(i, 5));
            lote.disco(rel(new net.minecraft.world.phys.Vec3(px,
                    base + tam * (0.35 + 0.3 * h1(i, 6)), pzz)), tam,
                    new float[]{(float) (0.66 + 0.06 * h1(i, 1)),
                            (float) (0.60 + 0.04 * h1(i, 2)),
                            (float) (0.50 + 0.04 * h1(i, 4))},
                    (float) (pz.alfa() * (0.35 + 0.35 * h1(i, 8))));
        }
    }

    // ---------------------------------------------------------------
    // PEDRAS: cada pedra é um cubo com a textura do bloco do chão, girado
    // pelo seu giro e sombreado por face. Tudo num buffer só, uma draw call.
    // Cada face: a normal e depois os quatro cantos.
    // ---------------------------------------------------------------

    private static final float[][][] CUBO = {
            {{0, 1, 0}, {-0.5F, 0.5F, -0.5F}, {-0.5F, 0.5F, 0.5F}, {0.5F, 0.5F, 0.5F}, {0.5F, 0.5F, -0.5F}},
            {{0, -1, 0}, {-0.5F, -0.5F, 0.5F}, {-0.5F, -0.5F, -0.5F}, {0.5F, -0.5F, -0.5F}, {0.5F, -0.5F, 0.5F}},
            {{0, 0, 1}, {-0.5F, 0.5F, 0.5F}, {-0.5F, -0.5F, 0.5F}, {0.5F, -0.5F, 0.5F}, {0.5F, 0.5F, 0.5F}},
            {{0, 0, -1}, {0.5F, 0.5F, -0.5F}, {0.5F, -0.5F, -0.5F}, {-0.5F, -0.5F, -0.5F}, {-0.5F, 0.5F, -0.5F}},
            {{1, 0, 0}, {0.5F, 0.5F, 0.5F}, {0.5F, -0.5F, 0.5F}, {0.5F, -0.5F, -0.5F}, {0.5F, 0.5F, -0.5F}},
            {{-1, 0, 0}, {-0.5F, 0.5F, -0.5F}, {-0.5F, -0.5F, -0.5F}, {-0.5F, -0.5F, 0.5F}, {-0.5F, 0.5F, 0.5F}},
    };

    private static void pedras(final RenderLevelStageEvent e, final java.util.List<Quadro.Pedra> lista) {
        final net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        final var level = mc.f_91073_;
        if (level == null) return;

        // Escurecimento da tela aplicado também às pedras.
        final float[] esc = DiretorTela.sombra;
        // The tint is 1 + (esc−1)·esc[3]. esc[3]=0 leaves 1; esc 0.4 at strength 0.5 gives 0.7.
        final float mR = 1 + (esc[0] - 1) * esc[3];
        final float mG = 1 + (esc[1] - 1) * esc[3];
        final float mB = 1 + (esc[2] - 1) * esc[3];

        final var pilha = RenderSystem.getModelViewStack();
        pilha.m_85836_();
        // Texture 0 is saved here so the finally block can restore it and turn the lightmap back
        // off.
        final int texAnt = RenderSystem.getShaderTexture(0);
        try (var s = new ScopedRenderState()) {
            pilha.m_166856_();
            pilha.m_252931_(e.getPoseStack().m_85850_().m_252922_());
            RenderSystem.applyModelViewMatrix();
            mc.f_91063_.m_109154_().m_109896_(); // liga o lightmap
            RenderSystem.setShaderTexture(0, net.minecraft.client.renderer.texture.TextureAtlas.f_118259_);
            ChampionsBlend.translucent(net.minecraft.client.renderer.GameRenderer::m_172835_);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515);
            // GRAVA PROFUNDIDADE: as pedras são sólidas.
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();

            final var buf = Tesselator.m_85913_().m_85915_();
            buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85820_);
            final var rot = new org.joml.Matrix3f();
            final var v = new org.joml.Vector3f();
            final var normal = new org.joml.Vector3f();
            final var bpos = new net.minecraft.core.BlockPos.MutableBlockPos();
            int pulo = 0;
            for (var pe : lista) {
                if (pe.tamanho() <= 0.01 || pe.alfa() <= 0.01) continue;
                // In economy mode, every second stone that passes the size and alpha check is
                // dropped, counted in list order.
                if (DiretorCliente.economia() && (pulo++ & 1) == 1) continue;
                final net.minecraft.world.phys.Vec3 c = DiretorCliente.mundo(pe.pos());
                final double chao = chao(c.f_82479_, c.f_82481_);
                if (Double.isNaN(chao)) continue;
                final int luz = net.minecraft.client.renderer.LevelRenderer.m_109541_(level,
                        bpos.m_122169_(c.f_82479_, Math.max(chao + 0.5, chao + pe.pos().f_82480_), c.f_82481_));
                final var spr = textura(mc, level, bpos.m_122169_(c.f_82479_, chao - 0.01, c.f_82481_), pe.indice());
                // pe.pos().y is a height above the local ground, not a world Y.
                final var o = rel(new net.minecraft.world.phys.Vec3(c.f_82479_, chao + pe.pos().f_82480_, c.f_82481_));
                rot.rotationXYZ((float) pe.giro().f_82479_, (float) pe.giro().f_82480_, (float) pe.giro().f_82481_);
                final float t = (float) pe.tamanho();
                for (var face : CUBO) {
                    rot.transform(normal.set(face[0][0], face[0][1], face[0][2]));
                    // sombreamento por face: topo claro, fundo escuro, lados por eixo.
                    final float base = normal.y > 0.5F ? 1F
                            : normal.y < -0.5F ? 0.5F
                            : (Math.abs(normal.z) > Math.abs(normal.x) ? 0.8F : 0.6F);
                    // mistura com um termo direcional contínuo da normal girada.
                    final float sombra = Math.min(1F, base + (0.5F * normal.y + 0.72F
                            + 0.12F * normal.x - base) * 0.6F);
                    for (int i = 0; i < 4; i++) {
                        rot.transform(v.set(face[i + 1][0], face[i + 1][1], face[i + 1][2])).mul(t);
                        buf.m_5483_(o.f_82479_ + v.x, o.f_82480_ + v.y, o.f_82481_ + v.z)
                                .m_85950_(sombra * mR, sombra * mG, sombra * mB, (float) pe.alfa())
                                .m_7421_(i < 2 ? spr.m_118409_() : spr.m_118410_(),
                                        (i == 0 || i == 3) ? spr.m_118411_() : spr.m_118412_())
                                .m_85969_(luz).m_5752_();
                    }
                }
            }
            BufferUploader.m_231202_(buf.m_231175_());
        } finally {
            mc.f_91063_.m_109154_().m_109891_();
            RenderSystem.setShaderTexture(0, texAnt);
            pilha.m_85849_();
            RenderSystem.applyModelViewMatrix();
            ChampionsBlend.restoreVanillaCache();
        }
    }

    /**
     * Sprite do bloco 0, 1 ou 3 abaixo do chão (pelo índice da pedra); pedra
     * comum se o bloco for ar, tiver fluido ou não tiver colisão.
     */
    private static net.minecraft.client.renderer.texture.TextureAtlasSprite textura(
            final net.minecraft.client.Minecraft mc, final net.minecraft.client.multiplayer.ClientLevel level,
            final net.minecraft.core.BlockPos.MutableBlockPos bpos, final int indice) {
        // floorMod keeps negative indices in range: −1 becomes 2, which is 3 blocks down. This
        // moves the caller's bpos.
        bpos.m_122184_(0, -new int[]{0, 1, 3}[Math.floorMod(indice, 3)], 0);
        var st = level.m_8055_(bpos);
        if (st.m_60795_() || !st.m_60819_().m_76178_() || st.m_60812_(level, bpos).m_83281_())
            st = net.minecraft.world.level.block.Blocks.f_50069_.m_49966_();
        return mc.m_91289_().m_110907_().m_110882_(st);
    }

    // ---------------------------------------------------------------
    // utilidades compartilhadas
    // ---------------------------------------------------------------

    /**
     * Hash determinístico em [0,1] (sem estado, sem Math.random): a mesma
     * (semente, ordem) dá sempre o mesmo número.
     */
    static double h1(final int s, final int ordem) {
        // The int multiplications wrap on overflow. Dividing by 2^32−1 makes both 0 and 1
        // reachable.
        int h = s * 374761393 + ordem * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        return Integer.toUnsignedLong(h) / 4294967295.0;
    }

    /**
     * Polilinha zigue-zague a->b por deslocamento do ponto médio em dois eixos
     * ortonormais perpendiculares à direção. {@code espalho}: fração do
     * comprimento usada no primeiro deslocamento, que cai por 0.52 a cada nível.
     */
    static java.util.List<net.minecraft.world.phys.Vec3> pontosDoRaio(
            final net.minecraft.world.phys.Vec3 a, final net.minecraft.world.phys.Vec3 b,
            final int semente, final int niveis, final double espalho) {
        // Each level doubles the segment count, so n levels give 2^n + 1 points; 6 levels give 65.
        var pts = new java.util.ArrayList<>(java.util.List.of(a, b));
        final var dir = b.m_82546_(a).m_82541_();
        // When dir is nearly vertical, crossing it with up would give an almost zero vector, so
        // the x axis is used instead.
        final var ortX = (Math.abs(dir.f_82480_) < 0.9 ? dir.m_82537_(new net.minecraft.world.phys.Vec3(0, 1, 0))
                : dir.m_82537_(new net.minecraft.world.phys.Vec3(1, 0, 0))).m_82541_();
        final var ortY = dir.m_82537_(ortX);
        // The first offset is espalho·length and shrinks by ×0.52 per level: 0.16, then 0.083, and
        // so on.
        double desloc = b.m_82554_(a) * espalho;
        int conta = 0;
        for (int nivel = 0; nivel < niveis; nivel++) {
            final var nova = new java.util.ArrayList<net.minecraft.world.phys.Vec3>(pts.size() * 2);
            nova.add(pts.get(0));
            for (int i = 0; i + 1 < pts.size(); i++) {
                final double dx = (h1(semente + conta, 1) - 0.5) * desloc;
                final double dy = (h1(semente + conta, 2) - 0.5) * desloc;
                // conta keeps growing across levels, so every midpoint gets its own hash.
                conta++;
                nova.add(pts.get(i).m_82549_(pts.get(i + 1)).m_82490_(0.5)
                        .m_82549_(ortX.m_82490_(dx)).m_82549_(ortY.m_82490_(dy)));
                nova.add(pts.get(i + 1));
            }
            pts = nova;
            desloc *= 0.52;
        }
        return pts;
    }

    private static void raio(final Lote fita, final Lote disco, final Quadro.Raio r) {
        // The seed steps once per whole unit of idade, times 31, so the bolt's shape changes in
        // jumps rather than smoothly.
        final int s = (int) (Math.abs(r.semente()) % 100000) + (int) Math.floor(r.idade()) * 31;
        final float[] rgb = rgb(r.cor()), clar = {0.6F + 0.4F * rgb[0], 0.6F + 0.4F * rgb[1], 0.6F + 0.4F * rgb[2]};
        final float a = (float) r.alfa();
        final double len = r.ate().m_82554_(r.de());
        // The thickness is never below 0.05; a length of 100 gives 0.45.
        final double esp = Math.max(0.05, len * 0.0045);
        // tronco zigue-zague
        final var pts = pontosDoRaio(r.de(), r.ate(), s, 6, 0.16);
        final net.minecraft.world.phys.Vec3[] c = naCamera(pts);
        for (int i = 0; i + 1 < c.length; i++) {
            fita.fita(c[i], c[i + 1], esp * 4.4, rgb, a * 0.55F); // corpo
            fita.fita(c[i], c[i + 1], esp * 1.4, clar, a);        // alma clara
        }
        // Ramos: três cadeias menores saindo do tronco, sumindo pra ponta.
        for (int k = 0; k < 3; k++) {
            // Each branch starts between 25% and 75% of the way along the trunk's point list.
            final var de0 = pts.get((int) Math.floor(pts.size() * (0.25 + 0.5 * h1(s + k, 9))));
            // A branch drops by 8% to 22% of len and drifts sideways up to ±15% on x and z.
            final var ate0 = de0.m_82520_((h1(s + k, 3) - 0.5) * len * 0.3,
                    -len * (0.08 + 0.14 * h1(s + k, 4)), (h1(s + k, 5) - 0.5) * len * 0.3);
            final net.minecraft.world.phys.Vec3[] rc = naCamera(pontosDoRaio(de0, ate0, s + 100 + k, 4, 0.2));
            for (int i = 0; i + 1 < rc.length; i++) {
                // Alpha fades linearly toward the branch tip.
                final float af = 1F - (float) i / rc.length;
                fita.fita(rc[i], rc[i + 1], esp * 2.6, rgb, a * 0.4F * af);
                fita.fita(rc[i], rc[i + 1], esp * 0.8, clar, a * 0.8F * af);
            }
        }
        // The flash size is 1.6 plus 3% of the bolt length.
        disco.disco(rel(DiretorCliente.mundo(r.ate())), 1.6 + len * 0.03, rgb, a * 0.8F); // clarão no impacto
    }

    private static net.minecraft.world.phys.Vec3[] naCamera(final java.util.List<net.minecraft.world.phys.Vec3> p) {
        final net.minecraft.world.phys.Vec3[] c = new net.minecraft.world.phys.Vec3[p.size()];
        for (int i = 0; i < c.length; i++) c[i] = rel(DiretorCliente.mundo(p.get(i)));
        return c;
    }
}
