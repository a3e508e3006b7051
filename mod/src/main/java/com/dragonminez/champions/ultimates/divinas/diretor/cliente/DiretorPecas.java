package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.ultimates.divinas.diretor.CorposDaCena;
import com.dragonminez.champions.ultimates.divinas.diretor.DiretorDivino;
import com.dragonminez.champions.ultimates.divinas.diretor.PecaCena;
import com.dragonminez.champions.ultimates.divinas.diretor.PosePeca;
import com.dragonminez.champions.ultimates.divinas.diretor.Quadro;
import com.dragonminez.champions.ultimates.divinas.diretor.modelo.MalhaLisa;
import com.dragonminez.champions.ultimates.divinas.diretor.modelo.Recursos;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * As peças do cenário do diretor: peças de LUZ (casca inflada aditiva + núcleo), as
 * CÓPIAS do corpo (rastros e smears), as peças SÓLIDAS (com a pele do dono quando há)
 * e os HALOS em volta delas.
 *
 * Sem o shader de luz, só as peças sólidas entram.
 */
final class DiretorPecas {

    private DiretorPecas() {
    }

    /** Malhas já enviadas à placa de vídeo; passando de 24, todas são fechadas e refeitas. */
    private static final Map<MalhaLisa, MalhaGpu> NA_PLACA = new HashMap<>();

    private static MalhaGpu gpu(MalhaLisa malha) {
        // Null or vertex-less meshes give null, and every caller treats null as "skip this piece".
        if (malha == null || malha.vertices() == 0) return null;
        MalhaGpu g = NA_PLACA.get(malha);
        if (g == null) {
            // When a new mesh arrives and 24 are already uploaded, every entry is closed and the
            // map is emptied before the new one goes in. At most 24 stay resident, and meshes
            // still in use are uploaded again on their next call.
            if (NA_PLACA.size() >= 24) {
                NA_PLACA.values().forEach(MalhaGpu::fechar);
                NA_PLACA.clear();
            }
            NA_PLACA.put(malha, g = new MalhaGpu(malha));
        }
        return g;
    }

    /** Desempacota a cor 0xRRGGBB numa tripla de 0..1. */
    private static float[] rgb(int cor) {
        return new float[]{((cor >> 16) & 0xFF) / 255f, ((cor >> 8) & 0xFF) / 255f, (cor & 0xFF) / 255f};
    }

    /** Modelview da câmera, transladada até a origem da cena e girada pela direção do diretor. */
    private static Matrix4f vista(RenderLevelStageEvent event) {
        Vec3 cam = event.getCamera().m_90583_();
        Vec3 fase = DiretorCliente.mundo(Vec3.f_82478_).m_82546_(cam);
        Vec3 yaw = DiretorCliente.direcao(new Vec3(1, 0, 0));
        // The rotation sends local X to (x, 0, z) of the direction and local Z to (-z, 0, x). It
        // is a pure turn about Y only while the direction has no Y part and unit length.
        return new Matrix4f(event.getPoseStack().m_85850_().m_252922_())
                .translate((float) fase.f_82479_, (float) fase.f_82480_, (float) fase.f_82481_)
                .mul(new Matrix4f(
                        (float) yaw.f_82479_, 0, (float) yaw.f_82481_, 0,
                        0, 1, 0, 0,
                        (float) -yaw.f_82481_, 0, (float) yaw.f_82479_, 0,
                        0, 0, 0, 1));
    }

    /** Desenha as pintadas e, depois, as peças do quadro. */
    static void desenhar(RenderLevelStageEvent event, Quadro s) {
        // Painted pieces may hand back a different frame, and every later check reads the returned
        // one.
        s = DiretorPintadas.desenhar(event, s);
        boolean haVulto = !s.corpo().rastros().isEmpty() || !s.corpo().smears().isEmpty();
        // The light pass needs both the loaded shader and something to draw. Without the shader,
        // copies and light pieces are dropped and solids still draw.
        boolean haLuz = DiretorShaders.luz != null
                && (haVulto || !s.pecas().isEmpty());
        if (haLuz) {
            try (ScopedRenderState ignored = new ScopedRenderState()) {
                ShaderInstance sh = ChampionsBlend.prime(() -> DiretorShaders.luz);
                sh.m_173356_("ModelViewMat").m_5679_(vista(event));
                sh.m_173356_("ProjMat").m_5679_(event.getProjectionMatrix());

                RenderSystem.enableBlend();
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
                BufferUploader.m_166835_();
                if (haVulto) copias(sh, s);
                for (PecaCena.Estado q : s.pecas()) {
                    // tc is in ticks, so tc/20 is seconds; 50 ticks gives 2.5.
                    if (q.luz()) deLuz(sh, q, (float) (s.tc() / 20.0));
                }
            } finally {
                // This runs even if a draw throws, so color and depth writes are never left off
                // after the light pass.
                RenderSystem.colorMask(true, true, true, true);
                RenderSystem.depthMask(true);
                BufferUploader.m_166835_();
                // Devolve o cache de shader do vanilla.
                ChampionsBlend.restoreVanillaCache();
            }
        }
        // Peças sólidas; as que têm halo ganham depois uma casca aditiva.
        boolean haHalo = false;
        // Halo strength of 0.004 or less counts as no halo, matching the test in halos.
        for (PecaCena.Estado q : s.pecas()) if (!q.luz()) { solida(event, q); haHalo |= q.halo() > 0.004; }
        if (haHalo && DiretorShaders.luz != null) halos(event, s);
    }

    /**
     * Os halos das peças sólidas: 18 cascas cada vez mais infladas, aditivas, com o alfa
     * caindo ao quadrado. Só as faces de trás são desenhadas.
     */
    private static void halos(RenderLevelStageEvent event, Quadro s) {
        try (ScopedRenderState ignored = new ScopedRenderState()) {
            ShaderInstance sh = ChampionsBlend.prime(() -> DiretorShaders.luz);
            sh.m_173356_("ModelViewMat").m_5679_(vista(event));
            sh.m_173356_("ProjMat").m_5679_(event.getProjectionMatrix());
            RenderSystem.enableBlend();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(false);
            RenderSystem.enableCull();
            // Culling front faces keeps only back faces, so each inflated shell reads as a rim
            // around the piece instead of covering it.
            GL11.glCullFace(GL11.GL_FRONT);
            // Additive blending with depth writes off makes the shell order irrelevant, and no
            // shell hides another.
            RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);
            BufferUploader.m_166835_();
            // Em economia só uma etapa de cada 4, com alfa 4x maior.
            int passo = DiretorCliente.economia() ? 4 : 1;
            for (PecaCena.Estado q : s.pecas()) {
                if (q.luz() || q.halo() <= 0.004 || q.alfa() <= 0.004 || q.escala() <= 0.004) continue;
                MalhaGpu mh = gpu(Recursos.malhaDoHalo(q.peca().modelo().geo()));
                Matrix4f[] pose = mh == null ? null : PosePeca.matrizes(q);
                if (pose == null) continue;
                mh.posar(pose);
                cores(sh, q.nucleo(), q.borda());
                for (int i = 0; i < 18; i += passo) {
                    // Inflation grows linearly. At scale 1 it runs from 0.10 at i=0 to 0.10 +
                    // 17*0.068 = 1.256 at i=17. Scales under 0.5 count as 0.5, so small pieces
                    // keep a visible halo.
                    float infla = (float) ((0.10 + i * 0.068) * Math.max(0.5, q.escala()));
                    sh.m_173356_("Infla").m_5985_(infla);
                    // Alpha falls off as (1 - i/18)^2: 1.0 at i=0, 0.25 at i=9, about 0.003 at
                    // i=17. The fourth value is 2 here, against 1 for the light shell and 0 for
                    // cores and copies.
                    sh.m_173356_("Estado").m_5805_(
                            (float) (q.alfa() * q.halo() * passo
                                    * Math.pow(1.0 - i / 18.0, 2.0)),
                            (float) q.brilho(), (float) (s.tc() / 20.0), 2f);
                    mh.desenhar(sh);
                }
            }
        } finally {
            GL11.glCullFace(GL11.GL_BACK);
            RenderSystem.depthMask(true);
            BufferUploader.m_166835_();
            ChampionsBlend.restoreVanillaCache();
        }
    }

    /** Passa as cores de núcleo e borda ao shader. */
    private static void cores(ShaderInstance sh, int nucleo, int borda) {
        float[] n = rgb(nucleo);
        float[] b = rgb(borda);
        sh.m_173356_("Nucleo").m_5889_(n[0], n[1], n[2]);
        sh.m_173356_("Borda").m_5889_(b[0], b[1], b[2]);
    }

    /**
     * Peça de LUZ: uma casca inflada aditiva, depois o Z do núcleo sem cor e por fim o
     * núcleo em blend pré-multiplicado (ONE, ONE_MINUS_SRC_ALPHA).
     */
    private static void deLuz(ShaderInstance sh, PecaCena.Estado q, float tc) {
        if (q.alfa() <= 0.004 || q.escala() <= 0.004) return;
        MalhaGpu mh = gpu(Recursos.malha(q.peca().modelo().geo()));
        Matrix4f[] pose = mh == null ? null : PosePeca.matrizes(q);
        if (pose == null) return;
        mh.posar(pose);
        cores(sh, q.nucleo(), q.borda());

        // Casca inflada, aditiva, sem escrever profundidade.
        RenderSystem.depthMask(false);
        RenderSystem.enableCull();
        RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE); // ADITIVO
        // Example: scale 2 inflates the shell by 0.52; scale 0.3 gives 0.13.
        sh.m_173356_("Infla").m_5985_((float) (0.26 * Math.max(0.5, q.escala())));
        sh.m_173356_("Estado").m_5805_((float) q.alfa(), (float) q.brilho(), tc, 1f);
        mh.desenhar(sh);
        // The same uniforms serve every pass, so inflation and the fourth value go back to 0
        // before the core passes.
        sh.m_173356_("Infla").m_5985_(0f);
        sh.m_173356_("Estado").m_5805_((float) q.alfa(), (float) q.brilho(), tc, 0f);
        RenderSystem.disableCull();
        // Planta só a profundidade do núcleo.
        RenderSystem.depthMask(true);
        // Depth-only pass with culling off. The colored pass then runs with depth writes off under
        // LEQUAL, so only the nearest surface of the core blends and its hidden faces are not
        // stacked twice.
        RenderSystem.colorMask(false, false, false, false);
        mh.desenhar(sh);
        RenderSystem.colorMask(true, true, true, true);
        // Núcleo com cor, sobre o Z já plantado.
        RenderSystem.depthMask(false);
        // This premultiplied blend expects the shader output already multiplied by alpha.
        RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        mh.desenhar(sh);

        RenderSystem.depthMask(true);
    }

    /**
     * As cópias do corpo na cor do roteiro: os rastros (metade deles em economia) e
     * quatro cópias recuadas ao longo da velocidade por smear.
     */
    private static void copias(ShaderInstance sh, Quadro s) {
        MalhaGpu mh = gpu(Recursos.corpoDeLuz());
        CorposVivos vivos = DiretorCliente.corpos();
        if (mh == null || vivos == null) return;
        int[] cor = DiretorDivino.cores(DiretorCliente.roteiro(),
                DiretorCliente.definicao());
        cores(sh, cor[0], cor[1]);
        sh.m_173356_("Infla").m_5985_(0f);

        RenderSystem.depthMask(false);
        RenderSystem.enableCull();
        RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);

        float tempo = (float) (s.tc() / 20.0);
        float fator = DiretorCliente.reduzido() ? 0.5f : 1f;
        int i = 0;
        for (Quadro.Copia c : s.corpo().rastros()) {
            // In economy mode every odd-indexed trail is skipped, so of 5 trails only 0, 2 and 4
            // draw.
            if (DiretorCliente.economia() && (i++ & 1) == 1) continue;
            corpo(sh, mh, CorposDaCena.matrizes(vivos.clipe(c.quem()), c.tc(), c.pos(), c.frente(),
                    vivos.escala(c.quem())), (float) c.alfa(), fator, tempo);
        }
        for (Quadro.Smear q : s.corpo().smears()) {
            Vec3 pos = vivos.pes(q.quem(), s.t());
            Vec3 frente = vivos.frente(q.quem(), s.t());
            for (int k = 1; k <= 4; k++) {
                // Copy k trails behind along the velocity by 0.16*k*forca. With forca 1 that is
                // 0.16, 0.32, 0.48 and 0.64.
                Vec3 p = pos.m_82546_(q.velocidade().m_82490_(0.16 * k * q.forca()));
                // Alpha is 0.34*forca*(1 - k/5.5). With forca 1 this gives about 0.28, 0.22, 0.15
                // and 0.09 from nearest to farthest.
                corpo(sh, mh, CorposDaCena.matrizes(vivos.clipe(q.quem()), s.tc(), p, frente,
                        vivos.escala(q.quem())), (float) (0.34 * q.forca() * (1 - k / 5.5)),
                        fator, tempo);
            }
        }

        RenderSystem.depthMask(true);
    }

    /** Uma cópia do corpo; pulada sem pose ou quando quase transparente. */
    private static void corpo(ShaderInstance sh, MalhaGpu mh, Matrix4f[] pose, float alfa,
                              float fator, float tempo) {
        if (pose == null || alfa <= 0.01f) return;
        mh.posar(pose);
        sh.m_173356_("Estado").m_5805_(alfa, fator, tempo, 0f);
        mh.desenhar(sh);
    }

    /** A peça do modelo, sólida, na pose do quadro e com o alfa do estado. */
    private static void solida(RenderLevelStageEvent event, PecaCena.Estado q) {
        Minecraft mc = Minecraft.m_91087_();
        if (q.alfa() <= 0.004 || q.escala() <= 0.004 || mc.f_91073_ == null) return;

        String geo = q.peca().modelo().geo();
        Matrix4f[] pose = PosePeca.matrizes(q);
        if (pose == null) return;
        Matrix4f vista = vista(event);
        // Luz do mundo no bloco onde a peça está.
        int luz = LevelRenderer.m_109541_(mc.f_91073_,
                BlockPos.m_274446_(DiretorCliente.mundo(q.pos())));
        float[] sombra = DiretorTela.sombra;
        // Mistura a cor da sombra da tela pela força em sombra[3].
        float sr = 1f + (sombra[0] - 1f) * sombra[3];
        float sg = 1f + (sombra[1] - 1f) * sombra[3];
        float sb = 1f + (sombra[2] - 1f) * sombra[3];

        ResourceLocation textura = ResourceLocation.fromNamespaceAndPath("dragonminez", q.peca().modelo().textura());
        MultiBufferSource.BufferSource fonte = mc.m_91269_().m_110104_();
        Lighting.m_252756_(event.getPoseStack().m_85850_().m_252922_());

        // Peças com pele usam as camadas do corpo do dono.
        List<DiretorPele.Camada> camadas = q.peca().modelo().pele() && DiretorCliente.corpos() != null
                ? DiretorPele.de(DiretorCliente.corpos().entidade(q.pele()), DiretorCliente.parcial)
                : List.of();
        // Plain cubes are used when the piece has no skin or the owner yields no layers, such as a
        // non-player or an owner without stats.
        if (camadas.isEmpty()) {
            MalhaLisa malha = q.peca().modelo().pele()
                    ? Recursos.cubosDaPele(geo, false) : Recursos.cubos(geo);
            // Only alpha above 0.99 takes the first render type. Anything lower uses the same type
            // as the skin layers.
            RenderType tipo = q.alfa() > 0.99
                    ? RenderType.m_110458_(textura) : RenderType.m_110473_(textura);
            cubos(fonte, tipo, malha, pose, vista, luz,
                    sr, sg, sb, (float) q.alfa());
            return;
        }
        // Every layer reuses the same pose. Its color is multiplied by the shadow tint and its
        // alpha by the piece's alpha.
        for (DiretorPele.Camada c : camadas) {
            cubos(fonte, RenderType.m_110473_(c.textura()),
                    Recursos.cubosDaPele(geo, c.roupa()), pose, vista, luz,
                    sr * c.r(), sg * c.g(), sb * c.b(), (float) q.alfa() * c.alfa());
        }
    }

    private static void cubos(MultiBufferSource.BufferSource fonte, RenderType tipo, MalhaLisa malha,
                              Matrix4f[] matrizes, Matrix4f vista, int luz, float r, float g, float b, float alfa) {
        if (malha == null || malha.vertices() == 0) return;
        // Posição e normal de cada vértice, 6 floats por vértice.
        float[] buf = new float[malha.vertices() * 6];
        malha.posar(matrizes, buf);

        VertexConsumer v = fonte.m_6299_(tipo);
        Vector3f posicao = new Vector3f();
        Vector3f normal = new Vector3f();
        for (int i = 0; i < malha.vertices(); i++) {
            int o = i * 6;
            vista.transformPosition(posicao.set(buf[o], buf[o + 1], buf[o + 2]));
            vista.transformDirection(normal.set(buf[o + 3], buf[o + 4], buf[o + 5]));
            v.m_5954_(posicao.x, posicao.y, posicao.z, r, g, b, alfa, malha.uv[i * 2], malha.uv[i * 2 + 1],
                    OverlayTexture.f_118083_, luz, normal.x, normal.y, normal.z);
        }
        // The batch is ended per call, so layers are drawn in list order.
        fonte.m_109912_(tipo);
    }
}
