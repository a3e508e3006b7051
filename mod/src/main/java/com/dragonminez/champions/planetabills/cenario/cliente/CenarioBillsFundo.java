package com.dragonminez.champions.planetabills.cenario.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.planetabills.PlanetaBillsManifesto;
import com.dragonminez.champions.planetabills.cenario.CenarioBillsCalc;
import com.dragonminez.champions.planetabills.cenario.CenarioBillsGeometria;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * A base do terreno, os fragmentos ao redor e a beirada ao longe (geometria no
 * {@link CenarioBillsGeometria}), desenhados com o shader {@code fundo}.
 */
@OnlyIn(Dist.CLIENT)
final class CenarioBillsFundo {

    private CenarioBillsFundo() {}

    /** Centro da base, no mundo: os vertices sao relativos a este ponto. */
    static final float CX = 1327.5f;
    /**
     * The mesh vertices are relative to this centre, which is the middle of CAIXA_BASE: (1023 +
     * 1632) / 2 = 1327.5 on x and (-1 + 609) / 2 = 304 on z.
     */
    static final float CZ = 304f;

    /** Caixa da base no mundo absoluto, pro teste de frustum. */
    static final AABB CAIXA_BASE = new AABB(1023, -291, -1, 1632, 1, 609);
    /** Alcance dos fragmentos, usado no calculo da escala do ceu. */
    static final float ALCANCE_FRAGMENTOS = 2600f;
    /** Escala maxima dos fragmentos quando desenhados como ceu. */
    static final float ESCALA_CEU = 0.1f;
    /** Caixa da beirada no mundo absoluto, pro teste de frustum. */
    static final AABB CAIXA_BEIRADA = new AABB(1023, -15, -1, 1632, 20, 608);

    /**
     * Each buffer is null until montar() uploads it and again after soltar(); every draw path
     * checks for null first.
     */
    private static VertexBuffer vboBase;
    private static VertexBuffer vboFragmentos;
    private static VertexBuffer vboBeirada;
    /** Fica marcada ate o proximo soltar(), pra nao tentar montar de novo a cada frame. */
    private static boolean montarFalhou;
    /**
     * The visibility flags start true, so before the first pegar() nothing is culled.
     */
    private static boolean beiradaVisivel = true;
    /** Resultado cacheado de {@link #versaoBate()}. */
    private static Boolean versaoBate;
    /** Matrizes e camera do ultimo pegar(), usadas quando o desenho vem sem evento. */
    private static final Matrix4f POSE = new Matrix4f();
    /**
     * These are copied with set() rather than keeping the event's references, so they stay valid
     * after the event ends.
     */
    private static final Matrix4f PROJ = new Matrix4f();
    private static double camX;
    private static double camY;
    private static double camZ;
    private static boolean baseVisivel = true;

    /** Guarda matrizes, camera e visibilidade do frame atual, montando as malhas se preciso. */
    static void pegar(RenderLevelStageEvent event) {
        montar();
        // montar() runs first, so the buffers exist before any draw that relies on this frame's
        // state.
        POSE.set(event.getPoseStack().m_85850_().m_252922_());
        PROJ.set(event.getProjectionMatrix());
        Vec3 cam = event.getCamera().m_90583_();
        camX = cam.f_82479_;
        camY = cam.f_82480_;
        camZ = cam.f_82481_;
        Frustum fr = event.getFrustum();
        // A null frustum is treated as visible rather than skipping the draw.
        baseVisivel = fr == null || fr.m_113029_(CAIXA_BASE);
        beiradaVisivel = fr == null || fr.m_113029_(CAIXA_BEIRADA);
    }

    static boolean temAlgo() {
        return vboBase != null || vboFragmentos != null || vboBeirada != null;
    }

    /**
     * A beirada so entra quando o manifesto do jar traz a versao da construcao para a qual
     * ela foi desenhada; em outra situacao fica de fora.
     */
    static boolean versaoBate() {
        // A null value means the check has not run yet, so the manifest is read and the warning
        // logged only once.
        if (versaoBate == null) {
            PlanetaBillsManifesto man = PlanetaBillsManifesto.doJar();
            boolean bate = man != null && "fdc3c8102b821818".equals(man.versao());
            if (!bate) CenarioBillsCliente.LOG.warn(
                    "[PlanetaBills] a beirada é do desenho da construção {} e o jar traz {}: a beirada fica de fora",
                    "fdc3c8102b821818", man == null ? "nenhum manifesto" : man.versao());
            versaoBate = bate;
        }
        return versaoBate;
    }

    /** Sobe as malhas pra GPU se ainda nao existem e a ultima tentativa nao falhou. */
    static void montar() {
        // Once any buffer exists, nothing is rebuilt; soltar() has to clear all three first.
        if (temAlgo() || montarFalhou) return;
        try {
            vboBase = subir(CenarioBillsGeometria.malha(CenarioBillsGeometria.base(), CX, 0f, CZ));
            vboFragmentos = subir(CenarioBillsGeometria.malha(CenarioBillsGeometria.fragmentos(), CX, 0f, CZ));
            // The rim is uploaded only when versaoBate() holds, so vboBeirada can stay null while
            // the other two exist.
            if (versaoBate()) vboBeirada = subir(CenarioBillsGeometria.beirada(CX, 0f, CZ));
        } catch (RuntimeException | LinkageError erro) {
            // Buffers uploaded before the failure are released before the error propagates.
            soltar();
            // Set after soltar(), which clears it.
            montarFalhou = true;
            throw erro;
        }
    }

    private static VertexBuffer subir(float[] malha) {
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        // This vertex format must match the one the fundo shader is registered with in
        // CenarioBillsShaders. In QUADS mode, the mesh length is expected to be a multiple of 4
        // vertices.
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        // Cada vertice ocupa 12 floats na malha.
        final int floatsVertice = 12;
        // A trailing partial vertex (fewer than 12 floats) is dropped rather than read past the
        // end.
        for (int i = 0; i + floatsVertice <= malha.length; i += floatsVertice) {
            // Os canais de cor levam valores da malha limitados a 0..1.
            float ll = Math.max(0f, Math.min(1f, malha[i + 9] / 1.25f));
            float al = Math.max(0f, Math.min(1f, malha[i + 11]));
            bb.m_5483_(malha[i], malha[i + 1], malha[i + 2])
                    .m_85950_(ll, al, 1f, 1f)
                    .m_7421_(malha[i + 3], malha[i + 4])
                    .m_7122_((int) malha[i + 8], (int) malha[i + 10])
                    .m_7120_(0, 0)
                    .m_5601_(malha[i + 5], malha[i + 6], malha[i + 7])
                    .m_5752_();
        }
        VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vbo.m_85921_();
        vbo.m_231221_(bb.m_231175_());
        VertexBuffer.m_85931_();
        return vbo;
    }

    static void soltar() {
        // Each close is guarded on its own, so one failure still lets the rest be released and all
        // three fields be cleared.
        try { if (vboBase != null) vboBase.close(); } catch (RuntimeException | LinkageError ignorado) {}
        try { if (vboFragmentos != null) vboFragmentos.close(); } catch (RuntimeException | LinkageError ignorado) {}
        try { if (vboBeirada != null) vboBeirada.close(); } catch (RuntimeException | LinkageError ignorado) {}
        vboBase = null;
        vboFragmentos = null;
        vboBeirada = null;
        montarFalhou = false;
    }

    // -- Desenho ----------------------------------------------------------------------------

    /** Um uniform de sprite por material, na ordem de {@link CenarioBillsGeometria.Material}. */
    private static final AbstractUniform[] U_SPRITE = new AbstractUniform[CenarioBillsGeometria.Material.values().length];
    private static final ResourceLocation[] TEXTURAS = new ResourceLocation[CenarioBillsGeometria.Material.values().length];
    /**
     * This is a single-slot holder reused by desenhar() to avoid allocating on each frame.
     */
    private static final int[] TEX0;

    static {
        CenarioBillsGeometria.Material[] materiais = CenarioBillsGeometria.Material.values();
        for (int i = 0; i < materiais.length; i++) {
            TEXTURAS[i] = new ResourceLocation("minecraft", materiais[i].textura);
        }
        TEX0 = new int[1];
    }

    /** So re-busca os uniforms quando o shader muda. */
    private static ShaderInstance shaderAtual;
    private static AbstractUniform uDesloc, uEscala, uProfFundo, uTempo, uBalanco,
            uLuz, uNevoa, uNevoaDist, uForca;

    private static void cachear(ShaderInstance sh) {
        // The comparison is by identity: a shader reload produces a new instance, which forces the
        // uniforms to be looked up again.
        if (sh == shaderAtual) return;
        uDesloc = sh.m_173356_("Deslocamento");
        uEscala = sh.m_173356_("Escala");
        uProfFundo = sh.m_173356_("ProfundidadeFundo");
        uTempo = sh.m_173356_("Tempo");
        uBalanco = sh.m_173356_("Balanco");
        uLuz = sh.m_173356_("Luz");
        uNevoa = sh.m_173356_("Nevoa");
        uNevoaDist = sh.m_173356_("NevoaDist");
        uForca = sh.m_173356_("Forca");
        // The uniform names, including Sprite0..SpriteN, must exist in the shader; the array
        // length follows the Material count.
        for (int i = 0; i < U_SPRITE.length; i++) U_SPRITE[i] = sh.m_173356_("Sprite" + i);
        shaderAtual = sh;
    }

    /** Uniforms de uma passada. Com {@code ceu} a malha e escalada e pintada com a nevoa cheia. */
    private static void uniformes(ShaderInstance sh, double camX, double camY, double camZ, boolean ceu, boolean nuvem) {
        cachear(sh);
        // The camera is subtracted in double before the cast to float, so far-from-origin
        // coordinates keep their precision.
        uDesloc.m_5889_((float) (CX - camX), (float) (0 - camY), (float) (CZ - camZ));
        uEscala.m_5985_(ceu ? escalaCeu() : 1f);
        uProfFundo.m_5985_(ceu ? 1f : 0f);
        uTempo.m_5985_(CenarioBillsCliente.tempoS);
        uBalanco.m_5805_(1.6f, 0.13f, 0, 0);
        TextureAtlas atlas = Minecraft.m_91087_().m_91304_().m_119428_(InventoryMenu.f_39692_);
        for (int i = 0; i < U_SPRITE.length; i++) {
            // Each slot gets the UV bounds of its material's sprite in the block atlas.
            TextureAtlasSprite spt = atlas.m_118316_(TEXTURAS[Math.min(i, TEXTURAS.length - 1)]);
            U_SPRITE[i].m_5805_(spt.m_118409_(), spt.m_118411_(), spt.m_118410_(), spt.m_118412_());
        }

        CenarioBillsCalc.Paleta pal = CenarioBillsCliente.PALETA;
        uLuz.m_5805_(pal.luz[0] * pal.luzCeu, pal.luz[1] * pal.luzCeu, pal.luz[2] * pal.luzCeu, 0.18f);
        float[] cor = CenarioBillsCliente.NEVOA_COR;
        if (ceu) {
            // For the sky, the fog alpha is 1 and the fog range is fixed; for the world pass, the
            // alpha is 0 and the range comes from the current fog.
            uNevoa.m_5805_(cor[0], cor[1], cor[2], 1f);
            uNevoaDist.m_7971_(0.78f, 2400f);
        } else {
            float inicio = CenarioBillsCliente.nevoaInicio;
            float fim = CenarioBillsCliente.nevoaFim;
            // Sem fim de nevoa valido, empurra a nevoa pra bem longe.
            boolean semFog = !(fim > 0f);
            if (semFog) { inicio = 1E06f; fim = 2E06f; }
            uNevoa.m_5805_(cor[0], cor[1], cor[2], 0f);
            uNevoaDist.m_7971_(inicio, fim);
        }
        uForca.m_5985_(1f);
    }

    /** Escala do ceu conforme a distancia de renderizacao atual, limitada a {@link #ESCALA_CEU}. */
    static float escalaCeu() {
        float alcance = Minecraft.m_91087_().f_91063_.m_172790_();
        // For example, a distance of 256 gives 0.9 * 256 / 2600 ≈ 0.089. Above about 289, the
        // result is capped at 0.1. A distance of 1 or less falls back to the cap.
        return alcance > 1f ? Math.min(ESCALA_CEU, 0.9f * alcance / ALCANCE_FRAGMENTOS) : ESCALA_CEU;
    }

    /** Desenha os fragmentos como ceu, com a camera do ultimo pegar(). */
    static void fragmentos(boolean nuvem) {
        VertexBuffer vbo = vboFragmentos;
        ShaderInstance sh = CenarioBillsShaders.fundo;
        if (vbo == null || sh == null) return;
        uniformes(sh, camX, camY, camZ, true, nuvem);
        desenhar(vbo, sh, POSE, PROJ, Modo.FUNDO);
    }

    /**
     * Desenha a beirada. Sem evento usa a camera e a visibilidade do ultimo pegar(); com evento
     * testa o frustum e usa a camera e as matrizes dele.
     */
    static void beirada(RenderLevelStageEvent event, boolean nuvem) {
        VertexBuffer vbo = vboBeirada;
        ShaderInstance sh = CenarioBillsShaders.fundo;
        if (vbo == null || sh == null) return;
        // With no event, the drawing depends on a previous pegar() having filled the camera, the
        // matrices and the visibility.
        if (event == null) {
            if (!beiradaVisivel) return;
            uniformes(sh, camX, camY, camZ, false, nuvem);
            desenhar(vbo, sh, POSE, PROJ, Modo.MUNDO_PACK);
            return;
        }
        Frustum fr = event.getFrustum();
        if (fr != null && !fr.m_113029_(CAIXA_BEIRADA)) return;

        Vec3 cam = event.getCamera().m_90583_();
        uniformes(sh, cam.f_82479_, cam.f_82480_, cam.f_82481_, false, false);
        desenhar(vbo, sh, event.getPoseStack().m_85850_().m_252922_(), event.getProjectionMatrix(), Modo.MUNDO);
    }

    /**
     * Desenha a base. Sem evento usa a camera e a visibilidade do ultimo pegar(); com evento
     * testa o frustum e usa a camera e as matrizes dele.
     */
    static void base(RenderLevelStageEvent event, boolean nuvem) {
        VertexBuffer vbo = vboBase;
        ShaderInstance sh = CenarioBillsShaders.fundo;
        if (vbo == null || sh == null) return;

        if (event == null) {
            if (!baseVisivel) return;
            uniformes(sh, camX, camY, camZ, false, nuvem);
            desenhar(vbo, sh, POSE, PROJ, Modo.MUNDO_PACK);
            return;
        }
        Frustum fr = event.getFrustum();
        if (fr != null && !fr.m_113029_(CAIXA_BASE)) return;

        Vec3 cam = event.getCamera().m_90583_();
        uniformes(sh, cam.f_82479_, cam.f_82480_, cam.f_82481_, false, false);
        desenhar(vbo, sh, event.getPoseStack().m_85850_().m_252922_(), event.getProjectionMatrix(), Modo.MUNDO);
    }

    enum Modo {
        /** Fragmentos desenhados como ceu, sem blend. */
        FUNDO,
        /** Desenho no mundo com as matrizes do evento, com blend. */
        MUNDO,
        /** Desenho no mundo com as matrizes guardadas no pegar(), com blend. */
        MUNDO_PACK,
    }

    /** Uma passada do shader, restaurando depois o estado de profundidade, cull e textura. */
    private static void desenhar(VertexBuffer vbo, ShaderInstance sh, Matrix4f pose, Matrix4f proj, Modo modo) {
        // The GL state is read before being changed, so the finally block can put back exactly
        // what the caller had, even if the draw throws.
        TEX0[0] = RenderSystem.getShaderTexture(0);
        boolean prof = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean escr = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        int func = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);

        try {
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            // Only FUNDO draws without blending; both world modes use the default blend function.
            if (modo != Modo.MUNDO && modo != Modo.MUNDO_PACK) {
                RenderSystem.disableBlend();
            } else {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
            }
            RenderSystem.setShaderTexture(0, InventoryMenu.f_39692_);

            vbo.m_85921_();
            vbo.m_253207_(pose, proj, sh);
            VertexBuffer.m_85931_();
        } finally {
            RenderSystem.setShaderTexture(0, TEX0[0]);
            RenderSystem.depthMask(escr);
            RenderSystem.depthFunc(func);
            if (prof) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            // Restoring the blend state is left to ChampionsBlend.
            ChampionsBlend.restoreVanillaCache();
        }
    }
}
