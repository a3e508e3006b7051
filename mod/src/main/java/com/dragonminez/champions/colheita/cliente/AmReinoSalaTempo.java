package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

/** Sala do Tempo: a ampulheta, o ringue de treino e a porta, desenhados pelo palco. */
public final class AmReinoSalaTempo extends AmReino {
    static final String BLOCO = "reino_sala_tempo";

    static final double[] HOR = {0.80, 0.69, 0.50};     // cor do horizonte e da nevoa
    static final double[] AMB = {0.50, 0.46, 0.40};     // luz ambiente
    static final double[] SOL = {0.95, 0.86, 0.70};     // cor do sol
    static final double[] SOL_DIR = norm(0.35, 0.85, -0.40);
    // Densidade da nevoa da sala.
    static final double NEV_D = 0.003;
    // Exposicao base do quadro.
    static final double UEXP = 1.2;

    /** Os 4 shaders deste lugar, registrados no barramento de mod do cliente. */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Shaders {
        private Shaders() {}

        @SubscribeEvent
        public static void registrarAmReinoSalaTempo(RegisterShadersEvent e) {
            // The shaders stay null until this event fires, and every draw checks for null first.
            AmPalcoGl.registrar(e, "am_reino_sala_domo", DefaultVertexFormat.f_85811_, s -> DOMO = s);
            AmPalcoGl.registrar(e, "am_reino_sala_chao", DefaultVertexFormat.f_85811_, s -> CHAO = s);
            AmPalcoGl.registrar(e, "am_reino_sala_vidro", DefaultVertexFormat.f_85811_, s -> VIDRO = s);
            AmPalcoGl.registrar(e, "am_reino_sala_chapa", DefaultVertexFormat.f_85811_, s -> CHAPA = s);
        }
    }
    static ShaderInstance DOMO;     // domo do ceu
    static ShaderInstance CHAO;     // chao
    static ShaderInstance VIDRO;    // a ampulheta: vidro translucido
    static ShaderInstance CHAPA;    // chapas: sombras, ondas, mostrador, poeira

    // Marcos do show; estes sao os padroes quando o bloco nao traz o vetor.
    double[] amp = {-21, 2, 27};
    double[] colE = {-33, 2, 62};      // coluna oeste
    double[] colD = {33, 2, 62};       // coluna leste
    double[] ringue = {96, 0, 132};

    double[] batidas = {};                          // inicio de cada batida, em s
    double[][] golpes = {};                         // [t, par, forca, bateSom, petalas]
    Set<String> atoresIds = Set.of("popo");

    private AmShow visto;
    private boolean lido;

    AmPalcoGl.Malha mPedra, mTopo, mRingue, mFolha, mAntessala, mVidro, mSombras, mMostrador, mChao;
    AmPalcoGl.Tex tAzulejo, tLaje, tMostrador, tPorta, tSombra, tPoeira, tBrilho, tRaio, tAnel, tOnda, tBranco;
    private AmPalcoGl.MalhaB pedraB;     // o buffer da pedra entre o passo de montar e o de enviar
    private int passo;
    final AmPalcoLote lPonteiro = new AmPalcoLote("sala_ponteiro", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lGraos = new AmPalcoLote("sala_graos", AmPalcoLote.Mistura.ADITIVO);
    // Os efeitos de luta, preenchidos pelo treino e desenhados em translucidos().
    final AmPalcoLote lFx = new AmPalcoLote("sala_fx", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lAneis = new AmPalcoLote("sala_aneis", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lRastro = new AmPalcoLote("sala_rastro", AmPalcoLote.Mistura.ADITIVO);
    // A simulacao do treino: espadas, poeira, golpes.
    final AmReinoSalaTempoTreino treino = new AmReinoSalaTempoTreino();
    double exp = UEXP;               // exposicao do quadro
    /**
     * This value is used until the first solidos() call computes the real height.
     */
    private double fioH = 4.0;       // altura do fio de areia que cai
    private final Matrix4f ident = new Matrix4f();
    private final Matrix4f modelo = new Matrix4f();
    private final Matrix4f projAntes = new Matrix4f();

    @Override
    public String id() {
        return "sala_tempo";
    }

    @Override
    public boolean preparar() {
        // Amortizado em fatias: um passo por chamada; true quando tudo esta pronto.
        switch (passo) {
            case 0 -> {
                lerShow();
                treino.pares(ringue);
                AmReinoSalaTempoTexturas.pedir();
            }
            case 1 -> {
                pedraB = new AmPalcoGl.MalhaB();
                AmReinoSalaTempoMalhas.corpo(pedraB);
            }
            case 2 -> AmReinoSalaTempoMalhas.adornos(pedraB);
            case 3 -> AmReinoSalaTempoMalhas.frente(pedraB, amp, colE, colD, ringue);
            case 4 -> {
                AmReinoSalaTempoMalhas.orientar(pedraB);
                mPedra = pedraB.enviar("sala_pedra");
                // The builder is needed only until the upload.
                pedraB = null;
            }
            // as malhas do resto da sala
            case 5 -> {
                mTopo = AmReinoSalaTempoMalhas.topoPlataforma().enviar("sala_topo");
                mRingue = AmReinoSalaTempoMalhas.topoRingue(ringue).enviar("sala_ringue");
                var folha = AmReinoSalaTempoMalhas.folha();
                AmReinoSalaTempoMalhas.orientar(folha);
                mFolha = folha.enviar("sala_folha");
                mAntessala = AmReinoSalaTempoMalhas.antessala().enviar("sala_antessala");
                mVidro = AmReinoSalaTempoMalhas.vidro(amp).enviar("sala_vidro");
                mSombras = AmReinoSalaTempoMalhas.sombras(amp, colE, colD, ringue).enviar("sala_sombras");
                mMostrador = AmReinoSalaTempoMalhas.mostrador().enviar("sala_mostrador");
                mChao = AmReinoSalaTempoMalhas.chao().enviar("sala_chao");
            }
            // as texturas grandes, uma por passo, com anisotropia
            case 6 -> { tAzulejo = AmReinoSalaTempoTexturas.azulejo(); anisotropia(tAzulejo); }
            case 7 -> { tMostrador = AmReinoSalaTempoTexturas.mostrador(); anisotropia(tMostrador); }
            case 8 -> { tPorta = AmReinoSalaTempoTexturas.porta(); anisotropia(tPorta); }
            case 9 -> { tLaje = AmReinoSalaTempoTexturas.laje(); anisotropia(tLaje);
            }
            default -> {
                // as texturas pequenas, todas de uma vez
                tSombra = AmReinoSalaTempoTexturas.sombra();
                tPoeira = AmReinoSalaTempoTexturas.poeira();
                tBrilho = AmReinoSalaTempoTexturas.brilho();
                tRaio = AmReinoSalaTempoTexturas.raio();
                tAnel = AmReinoSalaTempoTexturas.anel();
                tOnda = AmReinoSalaTempoTexturas.onda();
                tBranco = AmPalcoLote.branco();
                // Resetting here means the next preparar() rereads the show and rebuilds
                // everything.
                passo = 0;
                return true;
            }
        }
        passo++;
        return false;
    }

    @Override
    public void liberar() {
        mChao = null;
        mMostrador = null;
        mSombras = null;
        mVidro = null;
        mAntessala = null;
        mFolha = null;
        mRingue = null;
        mTopo = null;
        mPedra = null;
        tBranco = null;
        tOnda = null;
        tAnel = null;
        tRaio = null;
        tBrilho = null;
        tPoeira = null;
        tSombra = null;
        tPorta = null;
        tMostrador = null;
        tLaje = null;
        tAzulejo = null;
        pedraB = null;
        // Clearing passo lets a later preparar() start over from step 0.
        passo = 0;
    }

    /** Refaz os pares do treino e, se a sala ja foi montada, as malhas que dependem dos marcos. */
    private void remontar() {
        treino.pares(ringue);
        if (mPedra == null) return;
        var pb = new AmPalcoGl.MalhaB();
        AmReinoSalaTempoMalhas.corpo(pb);
        AmReinoSalaTempoMalhas.adornos(pb);
        AmReinoSalaTempoMalhas.frente(pb, amp, colE, colD, ringue);
        AmReinoSalaTempoMalhas.orientar(pb);
        mPedra = pb.enviar("sala_pedra");
        mRingue = AmReinoSalaTempoMalhas.topoRingue(ringue).enviar("sala_ringue");
        mVidro = AmReinoSalaTempoMalhas.vidro(amp).enviar("sala_vidro");
        mSombras = AmReinoSalaTempoMalhas.sombras(amp, colE, colD, ringue).enviar("sala_sombras");
    }

    void lerShow() {
        AmShow S = AmShow.get();
        visto = S;
        lido = true;
        var B = S == null ? null : S.bloco(BLOCO);
        if (B != null) {
            // Marcos: vetor ausente no bloco mantem o padrao.
            amp = marco(B, "sala.ampulheta", amp);
            colE = marco(B, "sala.coluna_e", colE);
            colD = marco(B, "sala.coluna_d", colD);
            ringue = marco(B, "sala.ringue", ringue);
            var ids = new HashSet<String>();
            // The actor set is replaced as a whole. A block with no actors draws none.
            for (var a : B.atores) ids.add(a.id);
            atoresIds = ids;
            // Batimento: cada ponto da curva no topo (v >= 0,99) e uma batida.
            var k = B.curvas.get("sala.coracao");
            var bt = new ArrayList<Double>();
            // A show without the "sala.coracao" curve leaves batidas empty, so no floor waves are
            // drawn.
            if (k != null) for (int i = 0; i < k.n(); i++) if (k.v[i] >= 0.99) bt.add(k.t[i]);
            // Sorted ascending because chao() takes the last beat with batidas[i] <= t to be the
            // newest and draws only the two before it.
            batidas = bt.stream().mapToDouble(d -> d).sorted().toArray();
            // Golpes: eventos "golpe_sala" viram [t, par, forca, 0, 0].
            var gs = new ArrayList<double[]>();
            for (var e : B.eventos) if ("golpe_sala".equals(e.tipo))
                    gs.add(new double[]{e.t, e.num("par", 0), e.num("forca", 1), 0, 0});
            golpes = ordenar(gs);
            return;
        }
        // Sem o show: batidas e golpes sinteticos sobre um compasso fixo.
        double bar = 2.72721;
        var b = new ArrayList<Double>();
        for (int c = 0; c < 10; c++)
            for (int t = 0; t < 4; t++)
                if (c >= 7 || t % 2 == 0) b.add(AmPalcoRuido.c(c, t) + 0.07);
        batidas = b.stream().mapToDouble(d -> d).toArray();
        // [compasso, tempo dentro do compasso]
        double[][] G = {{2, 1.5}, {3, 3}, {4, .5}, {4, 2.5}, {5, 1.5}, {5, 3.5}, {6, .5}, {6, 2}, {6, 3}, {7, 1.5}, {7, 2.5},
                {8, .5}, {8, 1.5}, {8, 3}};
        int[] pares = {1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 0, 1, 0, 1};
        var gs = new ArrayList<double[]>();
        for (int i = 0; i < G.length; i++)
            gs.add(new double[]{G[i][0] * bar + G[i][1] * bar / 4.0, pares[i], 0.7 + 0.3 * (i * 7 % 5) / 4.0, 0, 0});
        golpes = ordenar(gs);
    }

    static double[][] ordenar(java.util.List<double[]> gs) {
        // Flags are assigned after the sort, so the alternating sound and the every-third petals
        // follow time order, not event order. The arrays in the list are modified in place.
        gs.sort((a, b) -> Double.compare(a[0], b[0]));
        double[][] o = gs.toArray(new double[0][]);
        for (int i = 0; i < o.length; i++) {
            o[i][3] = i % 2; // som alternado
            o[i][4] = (i % 3 == 2) ? 1 : 0; // petalas em alguns
        }
        return o;
    }

    /** Marco do show: o primeiro ponto do vetor no bloco; ausente ou vazio mantem o padrao. */
    static double[] marco(AmShow.Bloco B, String n, double[] padrao) {
        var v = B.vetores.get(n);
        // Only the first point of the vector is used.
        return v == null || v.n() == 0 ? padrao : new double[]{v.x[0], v.y[0], v.z[0]};
    }

    // ==================== a luz da sala ====================

    @Override
    public double[] fundo(AmPalcoQuadro q) {
        aplicarExposicao(q);
        return HOR;
    }

    /** [direcao do sol, cor do sol, cor ambiente], atenuadas pelo pulso. */
    @Override
    public double[][] luzCorpos(AmPalcoQuadro q) {
        // The pulse is clamped to 0 to 1, so the light only dims, by at most 6 % (k runs from 0.94
        // to 1).
        double k = 1 - 0.06 * AmPalcoRuido.clamp(q.curva("sala.coracao", 0), 0, 1);
        // A clone, so callers cannot alter the shared sun direction.
        return new double[][]{SOL_DIR.clone(), {SOL[0] * k, SOL[1] * k, SOL[2] * k},
                {AMB[0] * k, AMB[1] * k, AMB[2] * k}};
    }

    void aplicarExposicao(AmPalcoQuadro q) {
        exp = exposicao(q, AmPalcoRuido.clamp(q.curva("sala.coracao", 0), 0, 1), q.curva("sala.passagem", 0.6));
        q.exposicao = exp;
    }

    // ==================== o frame ====================

    @Override
    public void desenhar(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        // Compared by identity: loading a different AmShow instance rereads the landmarks, beats
        // and hits on the next frame.
        if (!lido || AmShow.get() != visto) { lerShow(); remontar(); } // show trocado: rele
        double t = q.t;
        double pulso = AmPalcoRuido.clamp(q.curva("sala.coracao", 0), 0, 1);
        double kLuz = 1 - 0.06 * pulso;
        double kp = q.curva("sala.passagem", 0.6);
        aplicarExposicao(q);

        // The batches and the dust count are emptied every frame, before treino.atualizar() fills
        // them. They are drawn only later, in translucidos().
        lFx.limpar();
        lAneis.limpar();
        lRastro.limpar();
        treino.nPoeira = 0;
        lFx.textura(tBrilho);
        lAneis.textura(tAnel);
        lRastro.textura(tRaio);

        treino.atualizar(q, t, golpes, lFx, lAneis, lRastro);

        try {
            var d = DOMO;
            if (d != null) {
                AmPalcoGl.u(d, "Sala", (float) t, (float) pulso);
                AmPalcoGl.u(d, "Hor", HOR);
                AmPalcoCeu.desenhar(q, d);
            }
            var ch = CHAO;
            if (ch != null && mChao != null) {
                AmPalcoGl.opaco(ch);
                AmPalcoGl.u(ch, "CamPos", q.cam);
                AmPalcoGl.u(ch, "Centro", (float) q.cam[0], (float) q.cam[2]);
                AmPalcoGl.u(ch, "Sala", (float) t, (float) pulso, (float) NEV_D);
                AmPalcoGl.u(ch, "Hor", HOR);
                AmPalcoGl.u(ch, "Exposicao", new float[]{(float) exp});
                RenderSystem.enableDepthTest();
                RenderSystem.depthMask(true);
                AmPalcoGl.desenhar(mChao, ch, q.mv, q.proj);
            }
            var s = AmPalcoGl.SOLIDO;
            if (s != null) solidos(q, s, t, kLuz, kp);
            // Nothing may be left open on the Tesselator builder while the models draw through
            // their own buffers.
            soltar();
            modelos(q, buffers, kLuz);

            var chapa = CHAPA;
            if (chapa != null) chao(q, chapa, t);
        } finally {
            // o que ficou aberto na Tesselator nao pode atrapalhar os outros reinos
            soltar();
            RenderSystem.disablePolygonOffset();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        }
    }

    /** Abre o BufferBuilder da Tesselator em QUADS, soltando antes o que ficou aberto. */
    static BufferBuilder comecar() {
        // Starting a builder that is already building would fail, so whatever was left open is
        // discarded first.
        soltar();
        var bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
        return bb;
    }

    static void soltar() {
        try {
            var bb = Tesselator.m_85913_().m_85915_();
            if (bb.m_85732_()) bb.m_231175_().m_231200_(); // encerra e descarta, sem enviar a GPU
        } catch (RuntimeException ignorado) {
            // ja estava solto
        }
    }

    void solidos(AmPalcoQuadro q, ShaderInstance s, double t, double kLuz, double kp) {
        AmPalcoGl.opaco(s);
        luz(s, q, kLuz);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);

        // The white texture is bound even for untextured surfaces, so the sampler always reads
        // white.
        int branco = tBranco != null ? tBranco.id() : AmPalcoLote.branco().id();
        RenderSystem.setShaderTexture(0, branco);
        // a pedra sai com cor lisa, sem textura
        material(s, ident, 1, 1, 1, 0, 0, 0, 0);
        AmPalcoGl.desenhar(mPedra, s, q.mv, q.proj);

        if (tAzulejo != null) {
            RenderSystem.setShaderTexture(0, tAzulejo.id());
            material(s, ident, 1, 1, 1, 0, 0, 0, 1);
            AmPalcoGl.desenhar(mTopo, s, q.mv, q.proj);
        }

        if (tLaje != null) {
            RenderSystem.setShaderTexture(0, tLaje.id());
            material(s, ident, 1, 1, 1, 0, 0, 0, 1);
            AmPalcoGl.desenhar(mRingue, s, q.mv, q.proj);
        }

        // as duas folhas da porta, giradas em torno do marco
        if (tPorta != null && mFolha != null) {
            RenderSystem.setShaderTexture(0, tPorta.id());
            double abre = AmPalcoRuido.clamp(q.curva("sala.porta", 1), 0, 1);
            // 1.72 scales the eased opening into a rotation in radians. The left leaf turns one
            // way and the right leaf the other.
            double ang = AmPalcoRuido.ss(abre) * 1.72;
            for (int lado = -1; lado <= 1; lado += 2) {
                // The leaf pivots at x = ±11, the edge of the opening, and then moves back half a
                // leaf width (5.5) and up 12 to its center.
                modelo.identity()
                        .translate(lado * 11F, 0F, -1.6F)            // pivo no marco
                        .rotateY((float) (lado < 0 ? ang : -ang))
                        .translate(-lado * 5.5F, 12F, -0.5F);         // meio da folha
                // a folha direita e o espelho da esquerda
                if (lado > 0) modelo.scale(-1F, 1F, 1F);
                material(s, modelo, 1, 1, 1, 0, 0, 0, 1);
                // o espelho inverte a ordem dos vertices, entao a face da frente passa a ser a horaria
                if (lado > 0) GL11.glFrontFace(GL11.GL_CW);
                try {
                    AmPalcoGl.desenhar(mFolha, s, q.mv, q.proj);
                } finally {
                    if (lado > 0) GL11.glFrontFace(GL11.GL_CCW);
                }
            }
        }

        RenderSystem.setShaderTexture(0, branco);
        // a antessala acende com a passagem
        material(s, ident, 2.0 * (0.55 + 0.6 * kp), 2.0 * (0.55 + 0.6 * kp), 2.0 * (0.55 + 0.6 * kp), 0, 0, 0, 0);
        AmPalcoGl.desenhar(mAntessala, s, q.mv, q.proj);

        // === a areia da ampulheta: o fundo enche enquanto o topo drena ===
        double ar = AmPalcoRuido.clamp(q.curva("sala.areia", 0.2), 0, 1);
        // Heights follow the cube root of the fill. The top cone scales radius and height
        // together, and a similar cone's volume grows with the cube of its height. With the
        // default ar = 0.2: hb ≈ 3.875, ht ≈ 5.013, sf ≈ 0.882, topo ≈ 5.225, fioH ≈ 3.375.
        double hb = 0.6 + 5.6 * Math.cbrt(ar);
        double ht = Math.max(0.05, 5.4 * Math.cbrt(1 - ar));
        double sf = 0.95 * Math.max(0.15, Math.cbrt(1 - ar));
        // The show's z is negated here, as it is for the falling grains in translucidos().
        double ax = amp[0], ay = amp[1], az = -amp[2], topo = 1.35 + hb;
        // fioH is stored for the grains drawn later in translucidos(), so solidos() must run
        // before it in the same frame. Until it does, the initial 4.0 is used.
        fioH = Math.max(0.1, 8.6 - topo);
        var bb = comecar();
        AmReinoSalaTempoMalhas.cone(bb, ax, az, ay + 1.35, ay + topo, 3.956, 36, 0.86F, 0.62F, 0.28F);    // monte de baixo
        // The upper mound is inverted: its base sits ht above the neck at 8.85 and its tip at the
        // neck.
        AmReinoSalaTempoMalhas.cone(bb, ax, az, ay + 8.85 + ht, ay + 8.85, 4.2 * sf, 36, 0.86F, 0.62F, 0.28F);
        material(s, ident, 1, 1, 1, 0.18, 0.10, 0.02, 0);
        dinamico(q, s, bb);
        // o fio de areia caindo
        bb = comecar();
        AmReinoSalaTempoMalhas.fio(bb, ax, ay + topo, az, 0.12, fioH, 8);
        material(s, ident, 1.6, 1.1, 0.5, 0, 0, 0, 0);
        dinamico(q, s, bb);
    }

    /** Direcao da luz fixa que se soma ao sol na iluminacao dos modelos. */
    static final double[] FIXA_DIR = norm(0.4, 0.3, -0.8);
    static final double FIXA = 0.25;
    /** Uma instancia, reusada a cada quadro. */
    final AmReinoModelos.Luz luzModelos = new AmReinoModelos.Luz();
    private long avisou;

    /** Desenha o treino e os atores do show que estao na tela. */
    void modelos(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers, double kLuz) {
        var luz = luzModelos(kLuz);
        try {
            treino.desenhar(q, buffers, luz);
            // Without est only the training is drawn, and the show's actors are skipped.
            if (q.est == null) return;
            for (String id : atoresIds) {
                var a = q.ator(id);
                // Actors that are hidden, scaled to nearly zero or have no model are skipped
                // before the screen test.
                if (a == null || a.modelo == null || a.vis <= 0.01 || a.esc <= 1e-5) continue;
                double[] p = q.doShow(a.pos);
                // The culling sphere grows with scale and is centered half its radius above the
                // feet.
                double r = 40 * a.esc + 1;
                if (!AmReinoModelos.naTela(q, p[0], p[1] + r * 0.5, p[2], r)) continue;
                AmReinoModelos.ator(q, buffers, a, luz, null, null);
            }
        } catch (RuntimeException | LinkageError f) {
            // uma falha nos modelos nao pode derrubar a sala
            avisar(f);
        }
    }

    void avisar(Throwable f) {
        long a = System.currentTimeMillis();
        // Warnings are logged at most once every 10 s. avisou starts at 0, so the first failure
        // always logs.
        if (a - avisou < 10_000) return;
        avisou = a;
        AmCliente.LOG.warn("[Amanhecer] sala_tempo: os modelos do DMZ falharam: {}", f.toString());
    }

    /** Luz da sala para os modelos: sol e luz fixa somados numa so direcao. */
    AmReinoModelos.Luz luzModelos(double k) {
        double sr = SOL[0] * k, sg = SOL[1] * k, sb = SOL[2] * k;
        // o peso do sol na direcao combinada segue a luminancia dele
        double ls = 0.2126 * sr + 0.7152 * sg + 0.0722 * sb;
        double cx = SOL_DIR[0] * ls + FIXA_DIR[0] * FIXA, cy = SOL_DIR[1] * ls + FIXA_DIR[1] * FIXA,
                cz = SOL_DIR[2] * ls + FIXA_DIR[2] * FIXA, cl = Math.sqrt(cx * cx + cy * cy + cz * cz);
        cx /= cl;
        cy /= cl;
        cz /= cl;
        // a cor e a de cada luz projetada na direcao combinada
        double ds = Math.max(0, SOL_DIR[0] * cx + SOL_DIR[1] * cy + SOL_DIR[2] * cz);
        double df = Math.max(0, FIXA_DIR[0] * cx + FIXA_DIR[1] * cy + FIXA_DIR[2] * cz);
        double br = sr * ds + FIXA * df, bg = sg * ds + FIXA * df, bb = sb * ds + FIXA * df;
        // The same Luz instance comes back on every call. Each call overwrites it, so it holds
        // only the current frame's light.
        return this.luzModelos.sol(cx, cy, cz).solCor(br, bg, bb)
                .amb(AMB[0] * k, AMB[1] * k, AMB[2] * k).nevoa(HOR[0], HOR[1], HOR[2], NEV_D);
    }

    /** As chapas do chao: sombras, ondas das batidas e o mostrador. */
    void chao(AmPalcoQuadro q, ShaderInstance ch, double t) {
        AmPalcoGl.alfa(ch);
        AmPalcoGl.u(ch, "CamPos", q.cam);
        AmPalcoGl.u(ch, "NevoaCor", HOR);
        AmPalcoGl.u(ch, "Exposicao", new float[]{(float) exp});
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        // puxa as chapas para frente do chao, contra z-fighting
        RenderSystem.enablePolygonOffset();
        // Negative offsets pull the decals toward the camera. The depth mask is off, so the decals
        // never hide each other or later translucent layers.
        RenderSystem.polygonOffset(-1, -4);
        if (tSombra != null) {
            RenderSystem.setShaderTexture(0, tSombra.id());
            AmPalcoGl.u(ch, "Cor", 0.16F, 0.11F, 0.06F);
            AmPalcoGl.u(ch, "Nevoa", (float) NEV_D, 0F);
            AmPalcoGl.desenhar(mSombras, ch, q.mv, q.proj);
        }
        // a onda de cada batida recente, saindo do centro da multidao
        double[] cc = q.vetor("multidao.centro");
        if (tOnda != null && cc != null){
            int ultimo = -1;
            for (int i = 0; i < batidas.length; i++) if (batidas[i] <= t) ultimo = i;
            int n = 0;
            BufferBuilder bb = null;
            // At most the three newest beats, and only those younger than 1.3 s, make a wave.
            for (int i = Math.max(0, ultimo - 2); i <= ultimo; i++) {
                double b = batidas[i], idade = t - b;
                if (idade >= 1.3) continue;
                // The radius grows from 6 to 61 over 1.3 s. At 0.65 s: 6 + 55 * 0.5^0.7 ≈ 39.9.
                double r = 6 + 55 * Math.pow(idade / 1.3, 0.7);
                // Strength fades linearly to zero at 1.3 s. Beats before 19.09047 s are drawn at
                // 65 %.
                double k = 0.30 * (1 - idade / 1.3) * (b >= 19.09047 ? 1.0 : 0.65);
                if (bb == null) bb = comecar();
                AmReinoSalaTempoMalhas.chapaDeitada(bb, cc[0], 0.06, cc[2], r, (float) k);
                n++;
            }
            // The builder is opened only when at least one wave exists, so bb is never null here.
            if (n > 0) {
                RenderSystem.setShaderTexture(0, tOnda.id());
                AmPalcoGl.u(ch, "Cor", 0.16F, 0.13F, 0.10F);
                AmPalcoGl.u(ch, "Nevoa", 0F, 0F);
                dinamico(q, ch, bb);
            }
        }
        if (tMostrador != null) {
            RenderSystem.setShaderTexture(0, tMostrador.id());
            AmPalcoGl.u(ch, "Cor", 1.15F, 0.95F, 0.60F);
            AmPalcoGl.u(ch, "Nevoa", (float) NEV_D, 0F);
            AmPalcoGl.desenhar(mMostrador, ch, q.mv, q.proj);
        }
    }

    // ==================== os translucidos, por cima dos corpos ====================

    @Override
    public void depoisDosCorpos(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        try {
            translucidos(q);
            AmReinoVida.eventos(q);
        } finally {
            soltar();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        }
    }

    void translucidos(AmPalcoQuadro q) {
        double t = q.t;
        RenderSystem.enableDepthTest();

        // o ponteiro do mostrador, que salta 9 graus por tique
        if (tRaio != null) {
            lPonteiro.limpar();
            lPonteiro.textura(tRaio);
            // The 1e-6 keeps a tick value stored slightly below an integer from dropping one step.
            // At 9° per tick, 40 ticks make a full turn.
            int pa = (int) Math.floor(q.curva("sala.tique", 0) + 1e-6);
            // Tick 0 points along -z (dx = 0, dz = -1). The dial's center is at x = 0, z = -33,
            // and the glow sits at radius 11.6.
            double angP = -(pa * 9) * Math.PI / 180 + Math.PI / 2;
            double dx = Math.cos(angP), dz = -Math.sin(angP);
            treino.esticado(lPonteiro, q, dx * 5.6, 2.15, -33 + dz * 5.6, 0.9, 12.5, dx, 0, dz, 1.8, 1.25, 0.55, 1);
            // brilho na ponta do ponteiro
            lPonteiro.sprite(q, dx * 11.6, 2.25, -33 + dz * 11.6, 2.2, 1.6, 1.1, 0.45, 1);
            lPonteiro.desenhar(q);
        }

        // o vidro da ampulheta
        var v = VIDRO;
        if (v != null && mVidro != null) {
            AmPalcoGl.alfa(v);
            AmPalcoGl.u(v, "CamPos", q.cam);
            AmPalcoGl.u(v, "Exposicao", new float[]{(float) exp});
            RenderSystem.depthMask(false);
            AmPalcoGl.desenhar(mVidro, v, q.mv, q.proj);
        }

        // graos brilhantes caindo pelo fio
        if (tBrilho != null) {
            lGraos.limpar();
            lGraos.textura(tBrilho);
            double vel = 1 + 2.2 * AmPalcoRuido.sss(19.0, 27.0, t);
            double ax = amp[0], ay = amp[1], az = -amp[2];
            int n = q.pedir(24);
            for (int i = 0; i < n; i++) {
                // Each grain has a fixed phase offset of i / 24, so the grains stay spread along
                // the thread whatever count pedir() grants. The speed runs from 1 to 3.2.
                double f = t * vel * 1.4 + i / 24.0;
                f -= Math.floor(f);
                lGraos.sprite(q, ax + Math.sin(i * 7.7) * 0.18, ay + 8.6 - f * fioH,
                        az + Math.cos(i * 5.3) * 0.18, 0.22, 1.3, 0.9, 0.4, 0.9);
            }
            lGraos.desenhar(q);
        }

        // a poeira do treino: chapas voltadas para a camera
        var ch = CHAPA;
        if (ch != null && tPoeira != null && treino.nPoeira > 0) {
            AmPalcoGl.alfa(ch);
            AmPalcoGl.u(ch, "CamPos", q.cam);
            AmPalcoGl.u(ch, "Cor", 1F, 1F, 1F);
            AmPalcoGl.u(ch, "Nevoa", 0F, 0F);
            AmPalcoGl.u(ch, "Exposicao", new float[]{(float) exp});
            RenderSystem.setShaderTexture(0, tPoeira.id());
            RenderSystem.depthMask(false);
            var bb = comecar();
            float[] P = treino.poeira;
            double[] dr = q.camDireita, cm = q.camCima;
            for (int i = 0; i < treino.nPoeira; i++) {
                // Each particle is a screen-facing square with half-size h, built from the
                // camera's right and up vectors.
                int j = i * 8; // [x, y, z, tamanho, r, g, b, a]
                double h = P[j + 3] * 0.5;
                double x = P[j], y = P[j + 1], z = P[j + 2];
                float r = P[j + 4], g = P[j + 5], b = P[j + 6], a = P[j + 7];
                vp(bb, x - dr[0] * h - cm[0] * h, y - dr[1] * h - cm[1] * h, z - dr[2] * h - cm[2] * h, 0, 1,
                        r, g, b, a);
                vp(bb, x + dr[0] * h - cm[0] * h, y + dr[1] * h - cm[1] * h, z + dr[2] * h - cm[2] * h, 1, 1,
                        r, g, b, a);
                vp(bb, x + dr[0] * h + cm[0] * h, y + dr[1] * h + cm[1] * h, z + dr[2] * h + cm[2] * h, 1, 0,
                        r, g, b, a);
                vp(bb, x - dr[0] * h + cm[0] * h, y - dr[1] * h + cm[1] * h, z - dr[2] * h + cm[2] * h, 0, 0,
                        r, g, b, a);
            }
            dinamico(q, ch, bb);
        }

        lFx.desenhar(q);
        lAneis.desenhar(q);
        lRastro.desenhar(q);

        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    /** Vertice de {@link #dinamico}, com normal fixa para cima. */
    static void vp(BufferBuilder bb, double x, double y, double z, float u, float v, float r, float g, float b, float a) {
        bb.m_5483_(x, y, z).m_85950_(r, g, b, a).m_7421_(u, v).m_7120_(0, 0).m_5601_(0, 1, 0).m_5752_();
    }

    // ==================== apoio ====================

    /** Uniformes de luz, nevoa e exposicao do shader solido. */
    void luz(ShaderInstance s, AmPalcoQuadro q, double k) {
        AmPalcoGl.u(s, "CamPos", q.cam);
        AmPalcoGl.u(s, "SolDir", SOL_DIR);
        AmPalcoGl.u(s, "SolCor", (float) (SOL[0] * k), (float) (SOL[1] * k), (float) (SOL[2] * k));
        AmPalcoGl.u(s, "CeuCor", (float) (AMB[0] * k), (float) (AMB[1] * k), (float) (AMB[2] * k));
        AmPalcoGl.u(s, "ChaoCor", (float) (AMB[0] * k), (float) (AMB[1] * k), (float) (AMB[2] * k));
        AmPalcoGl.u(s, "RimCor", 0F, 0F, 0F); // sem luz de borda
        AmPalcoGl.u(s, "NevoaCor", HOR);
        AmPalcoGl.u(s, "Nevoa", (float) NEV_D, 0F, 0F, 1F);
        AmPalcoGl.u(s, "AlfaTeste", new float[]{0f}); // solido: nunca descarta
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) exp});
    }

    static void material(ShaderInstance s, Matrix4f m, double r, double g, double b,
                         double er, double eg, double eb, double mapa) {
        AmPalcoGl.u(s, "Modelo", m);
        AmPalcoGl.u(s, "Cor", (float) r, (float) g, (float) b);
        AmPalcoGl.u(s, "Emis", (float) er, (float) eg, (float) eb);
        AmPalcoGl.u(s, "Mat", 0F, 0F, (float) mapa, 1F);
        AmPalcoGl.u(s, "Rep", 1F, 1F);
    }

    /** Envia o BufferBuilder aberto por comecar() com as matrizes do palco, restaurando as do jogo depois. */
    void dinamico(AmPalcoQuadro q, ShaderInstance s, BufferBuilder bb) {
        // The previous projection and vertex sorting are saved, and the model-view stack is
        // pushed. The finally block restores them even if the upload throws, so the game's
        // matrices never keep the stage's.
        VertexSorting ordem = RenderSystem.getVertexSorting();
        projAntes.set(RenderSystem.getProjectionMatrix());
        var mvs = RenderSystem.getModelViewStack();
        mvs.m_85836_();
        mvs.m_85850_().m_252922_().set(q.mv);
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(q.proj, ordem);
        try {
            RenderSystem.setShader(() -> s);
            // This consumes the builder opened by comecar(). Every dinamico() call needs a fresh
            // comecar() before it.
            BufferUploader.m_231202_(bb.m_231175_());
        } finally {
            mvs.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projAntes, ordem);
        }
    }

    /** Liga filtro anisotropico (ate 8x) na textura, se o driver tiver a extensao. */
    static void anisotropia(AmPalcoGl.Tex t){
        if  (t == null) return;
        try {
            if (!GL.getCapabilities().GL_EXT_texture_filter_anisotropic) return;
            float max = GL11.glGetFloat(34047); // GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT
            RenderSystem.bindTexture(t.id());
            // Capped at 8x, or lower if the driver's maximum is lower. Any failure just leaves the
            // texture without anisotropy.
            GL11.glTexParameterf(GL11.GL_TEXTURE_2D, 34046, Math.min(8, max)); // GL_TEXTURE_MAX_ANISOTROPY_EXT
            RenderSystem.bindTexture(0);
        } catch (RuntimeException | LinkageError ignorado) { /* sem anisotropia */ }
    }

    /**
     * Exposicao do quadro: 8x8 raios pela tela, cada um com a cor da cena estimada por corRaio(); a media da
     * luminancia tonemapeada define o ganho.
     */
    static double exposicao(AmPalcoQuadro q, double pulso, double kp) {
        double tg = Math.tan(Math.toRadians(q.fov) * 0.5);
        double asp = (double) q.largura / Math.max(1, q.altura);
        double soma = 0;
        double[] f = q.camFrente, r = q.camDireita, u = q.camCima, c = RAIO_C;
        for (int j = 0; j < 8; j++)
            for (int i = 0; i < 8; i++) {
                // The 8x8 sample centers span -0.875 to 0.875 of the half field of view. For i =
                // 0: (0.5 / 4 - 1) = -0.875.
                double sx = ((i + 0.5) / 4 - 1) * tg * asp, sy = ((j + 0.5) / 4 - 1) * tg;
                double dx = f[0] + r[0] * sx + u[0] * sy;
                double dy = f[1] + r[1] * sx + u[1] * sy;
                double dz = f[2] + r[2] * sx + u[2] * sy;
                double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // A skipped ray still counts in the division by 64 below.
                if (l < 1e-9) continue;
                corRaio(q.cam[0], q.cam[1], q.cam[2], dx / l, dy / l, dz / l, pulso, kp, c);
                // Measured with the fixed UEXP, not the current exp, so one frame's exposure never
                // feeds back into the next.
                soma += lumTom(c, UEXP);
            }
        // The gain is 0.32 over the mean tonemapped luminance, clamped to 0.35 to 1.0 and then
        // scaled by UEXP, so exposure stays between 0.42 and 1.2. A mean of 0.5 gives 1.2 * 0.64 =
        // 0.768. A black scene hits the 1e-3 floor and gets the full 1.2.
        return UEXP * AmPalcoRuido.clamp(0.32 / Math.max(soma / 64, 1e-3), 0.35, 1.0);
    }

    /**
     * These are shared scratch arrays. caixa() overwrites CX_T and CX_F on every call, so corRaio
     * reads each result before the next test, and only one exposure estimate may run at a time.
     */
    private static final double[] RAIO_C = new double[3];
    private static final double[] CX_T = new double[2];
    private static final int[] CX_F = new int[2];

    // cores do gradiente do ceu e a media da textura de azulejo
    static final double[] MEIO = {0.50, 0.43, 0.32};
    static final double[] ZEN = {0.20, 0.17, 0.13} ;
    static final double[] AZULEJO_MEDIO = {0.602, 0.540, 0.424};

    /**
     * Cor aproximada da cena ao longo de um raio: a sala como caixas, cilindro e elipsoide, o chao como planos e o
     * ceu como gradiente. Escreve o resultado em c.
     */
    static void corRaio(double ox, double oy, double oz, double dx, double dy, double dz,
                                 double pulso, double kp, double[] c) {
        double kL = 1 - 0.06 * pulso; // o pulso da sala
        double melhor = Double.MAX_VALUE, tMin = 1e-4;
        double nx = 0, ny = 1, nz = 0, zOuro = 0;
        int tipo = 0; // 0 ceu, 1 pedra, 2 interior dourado, 3 azulejo, 4 chao
        boolean fundoOuro = false;

        boolean dentro = ox > -11 && ox < 11 && oy > 0 && oy < 24 && oz > -2.6 && oz < 38;
        // caixa interna da sala
        if (caixa(ox,oy,oz,dx,dy,dz, -11,0,-2.6, 11,24,38)) {
            if (dentro) {
                // From inside the room, any exit face except 4 (the low-z side, where the opening
                // is) shows the gold interior and ends the ray. Leaving through face 4 continues
                // outside from the exit t.
                if (CX_F[1] != 4) { ouro(oz + dz * CX_T[1], CX_F[1] == 5, kp, c); nevoa(c, CX_T[1]); return; }
                tMin = CX_T[1];          // saiu pela abertura: segue para fora
            } else if (CX_T[0] > tMin && CX_F[0] == 4) {
                melhor = CX_T[0]; tipo = 2; zOuro = oz + dz * CX_T[1]; fundoOuro = CX_F[1] == 5;
            }
        }
        // paredao da fachada, com o vao da porta
        if (caixa(ox,oy,oz,dx,dy,dz, -27,0,-2.6, 27,36.1,2.3) && CX_T[0] > tMin && CX_T[0] < melhor) {
            double px = ox + dx * CX_T[0], py = oy + dy * CX_T[0];
            // Hits on the front or back face within |x| < 11 and y < 24 fall into the door opening
            // and pass through.
            boolean vao = (CX_F[0] == 4 || CX_F[0] == 5) && Math.abs(px) < 11 && py < 24;
            if (!vao) {
                melhor = CX_T[0]; tipo = 1;
                int ax = CX_F[0] / 2;
                double sg = (CX_F[0] & 1) == 0 ? -1 : 1;
                nx = ax == 0 ? sg : 0; ny = ax == 1 ? sg : 0; nz = ax == 2 ? sg : 0;
            }
        }
        // parede cilindrica: x² + (z-31)² = 33,5²
        double ez = oz - 31, a = dx * dx + dz * dz, b = 2 * (ox * dx + ez * dz), cc = ox * ox + ez * ez - 1122.25;
        double disc = b * b - 4 * a * cc;
        if (a > 1e-9 && disc > 0) {
            double tc = (-b - Math.sqrt(disc)) / (2 * a);
            if (tc > tMin && tc < melhor) {
                double px = ox + dx * tc, py = oy + dy * tc, pz = oz + dz * tc;
                // The cylinder is open in front: |x| < 13.5 with z < 31 is not wall. Its height
                // runs from 0 to 30, under the dome.
                if (py > 0 && py < 30 && !(Math.abs(px) < 13.5 && pz < 31)) {
                    melhor = tc; tipo = 1; nx = px / 33.5; ny = 0; nz = (pz - 31) / 33.5;
                }
            }
        }
        // cupula: elipsoide de semieixos (33, 23.76, 33) acima de y=30
        double ex = ox / 33, ey = (oy - 30) / 23.76, ez1 = (oz - 31) / 33;
        double fx = dx / 33, fy = dy / 23.76, fz = dz / 33;
        double a1 = fx * fx + fy * fy + fz * fz, b1 = 2 * (ex * fx + ey * fy + ez1 * fz), c1 = ex * ex + ey * ey + ez1 * ez1 - 1;
        double disc1 = b1 * b1 - 4 * a1 * c1;
        if (disc1 > 0) {
            double tc = (-b1 - Math.sqrt(disc1)) / (2 * a1);
            if (tc > tMin && tc < melhor && oy + dy * tc >= 30) {
                double px = ox + dx * tc, py = oy + dy * tc - 30, pz = oz + dz * tc - 31;
                // The normal of an ellipsoid is its gradient, each component divided by the
                // squared semi-axis, then normalized.
                double gx = px / (33 * 33), gy = py / (23.76 * 23.76), gz = pz / (33 * 33);
                double l = Math.sqrt(gx * gx + gy * gy + gz * gz);
                melhor = tc; tipo = 1; nx = gx / l; ny = gy / l; nz = gz / l;
            }
        }
        // plataforma de azulejo em y=2 e chao em y=0
        if (dy < -1e-6) {
            double tp = (2 - oy) / dy;
            if (tp > tMin && tp < melhor) {
                double px = ox + dx * tp, pz = oz + dz * tp;
                // The tile platform at y = 2 exists only for |x| < 50 and -66 < z < 0.
                if (Math.abs(px) < 50 && pz > -66 && pz < 0) { melhor = tp; tipo = 3; }
            }
            double tc = -oy / dy;
            // The ground at y = 0 has no bounds and catches every downward ray that missed
            // everything else.
            if (tc > tMin && tc < melhor) { melhor = tc; tipo = 4; }
        }

        switch (tipo) {
            case 1 -> {
                double nl = Math.max(0, nx * SOL_DIR[0] + ny * SOL_DIR[1] + nz * SOL_DIR[2]);
                for (int i = 0; i < 3; i++) c[i] = AmReinoSalaTempoMalhas.PEDRA[i] * 0.92 * (AMB[i] * kL + SOL[i] * kL * nl);
            }
            case 2 -> ouro(zOuro, fundoOuro, kp, c);
            case 3 -> { for (int i = 0; i < 3; i++) c[i] = AZULEJO_MEDIO[i] * (AMB[i] * kL + SOL[i] * kL * SOL_DIR[1]); }
            case 4 -> {
                // The floor brightens with distance, from a factor of 0.82 to 1.0 between 10 and
                // 90 units.
                double k = 0.98 * (0.82 + 0.18 * AmPalcoRuido.sss(10, 90, melhor)) * (1 - 0.06 * pulso);
                c[0] = 0.47 * k; c[1] = 0.40 * k; c[2] = 0.29 * k;
            }
            default -> { // o ceu: gradiente horizonte / meio / zenite
                double el = dy, a2 = AmPalcoRuido.sss(0, 0.25, el), b2 = AmPalcoRuido.sss(0.16, 0.9, el),
                        e = el < 0 ? AmPalcoRuido.ss(-el / 0.1) : 0;
                double k = 0.9864 * (1 - 0.07 * pulso);
                for (int i = 0; i < 3; i++) {
                    double x = HOR[i] + (MEIO[i] - HOR[i]) * a2;
                    x += (ZEN[i] - x) * b2;
                    x += (HOR[i] * 0.97 - x) * e;
                    c[i] = x * k;
                }
                // Returns before the fog step, so the sky keeps its gradient.
                return;        // o ceu nao leva nevoa
            }
        }
        nevoa(c, melhor);
    }

    /** Cor do interior dourado: o fundo e uniforme, as paredes clareiam com a profundidade z. */
    static void ouro(double z, boolean fundo, double kp, double[] c) {
        // At the default passagem of 0.6, m = 0.91.
        double m = 0.55 + 0.6 * kp;
        if (fundo) {
            c[0] = 1.7 * m; c[1] = 1.08 * m; c[2] = 0.46 * m;
        } else {
            // The side walls brighten from z = 2 (f = 0) to z = 38 (f = 1). At z = 20, f = 0.5.
            double f = AmPalcoRuido.clamp((z - 2) / 36, 0.0, 1.0);
            c[0] = AmPalcoRuido.lerp(0.55, 1.5, f) * 0.75 * m;
            c[1] = AmPalcoRuido.lerp(0.36, 0.95, f) * 0.75 * m;
            c[2] = AmPalcoRuido.lerp(0.18, 0.42, f) * 0.75 * m;
        }
    }

    static void nevoa(double[] c, double d) {
        double x = d * NEV_D;
        // Squared-exponential fog: 100 units gives f ≈ 0.086, and 300 units gives f ≈ 0.555.
        double f = 1 - Math.exp(-x * x);
        for (int i = 0; i < 3; i++) c[i] += (HOR[i] - c[i]) * f;
    }

    /**
     * Slab test de uma caixa. Em CX_T ficam os t de entrada e saida, em CX_F as faces
     * (eixo * 2, +1 para a face do limite maior quando o raio a cruza por ultimo).
     */
    static boolean caixa(double ox, double oy, double oz, double dx, double dy, double dz,
                                  double x0, double y0, double z0, double x1, double y1, double z1) {
        double te = -Double.MAX_VALUE, ts = Double.MAX_VALUE;
        // Face codes are axis * 2, plus 1 for the upper bound. A negative direction swaps them, so
        // fe is the face crossed on entry and fs the face crossed on exit.
        int fe = -1, fs = -1;
        double[] o = {ox, oy, oz}, d = {dx, dy, dz}, lo = {x0, y0, z0}, hi = {x1, y1, z1};
        for (int a = 0; a < 3; a++) {
            // For a ray parallel to a slab, the hit depends only on whether the origin lies
            // between the bounds.
            if (Math.abs(d[a]) < 1e-12) {
                if (o[a] < lo[a] || o[a] > hi[a]) return false;
                continue;
            }
            double t1 = (lo[a] - o[a]) / d[a], t2 = (hi[a] - o[a]) / d[a];
            int f1 = a * 2, f2 = a * 2 + 1;
            if (t1 > t2) { double x = t1; t1 = t2; t2 = x; int y = f1; f1 = f2; f2 = y; }
            if (t1 > te) { te = t1; fe = f1; }
            if (t2 < ts) { ts = t2; fs = f2; }
            if (te > ts) return false;
        }
        // The box is entirely behind the origin. A negative te with ts >= 0 means the origin is
        // inside.
        if (ts < 0) return false;
        CX_T[0] = te; CX_T[1] = ts; CX_F[0] = fe; CX_F[1] = fs;
        return true;
    }

    /** Luminancia da cor depois de exposta e tonemapeada. */
    static double lumTom(double[] c, double e) {
        double r = Math.max(0, c[0] * e), g = Math.max(0, c[1] * e), b = Math.max(0, c[2] * e);
        double m = Math.max(r, Math.max(g, b));
        // Scaling every channel by the same max-based ratio keeps the hue. 10 % of a per-channel
        // curve is mixed in. For m = 1, ka ≈ 0.571.
        double ka = m / (1 + m * 0.75) / Math.max(m, 1e-4);
        double tr = (r * ka + (r / (1 + r) - r * ka) * 0.10) * 1.08;
        double tgr = (g * ka + (g / (1 + g) - g * ka) * 0.10) * 1.08;
        double tb = (b * ka + (b / (1 + b) - b * ka) * 0.10) * 1.08;
        return 0.2126 * tr + 0.7152 * tgr + 0.0722 * tb;
    }

    /**
     * Only nonzero constants are passed here. A zero vector would divide by zero.
     */
    static double[] norm(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        return new double[]{x / l, y / l, z / l};
    }
}
