/*
 * Runs the screen passes of the divine stage for each frame. First, guardarProfundidade resets the
 * per-frame state and keeps a copy of the main target in antes. After the body is drawn,
 * fazerMascara builds a mask from that copy and the current target. Then ceu multiplies the world
 * by a shadow colour and draws a sky dome behind the scene, pos runs the post chain, and gui draws
 * a fallback veil and letterbox bars. Static flags carry results between these steps, and failures
 * turn a pass off until recarregou is called.
 */
package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.ultimates.divinas.diretor.Quadro;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.mixin.client.PostChainAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Os passes de tela do palco divino: a mascara de profundidade do corpo, a sombra e o ceu em domo sobre o mundo, e o pos
 * "diretor_pos" aplicado no quadro todo. */
final class DiretorTela {
    private DiretorTela() {}

    /**
     * Shared by both failure paths; each logs only on its first failure.
     */
    private static final Logger LOG = LoggerFactory.getLogger("DiretorDivino");

    private static final ResourceLocation POS = ResourceLocation.fromNamespaceAndPath("dragonminez", "shaders/post/diretor_pos.json");

    /** Raio do domo do ceu, em blocos. */
    private static final int RAIO_DO_DOMO = 120;
    /**
     * Null until preparar builds it, and null again after fechar or falhouPos.
     */
    private static PostChain cadeia;
    private static RenderTarget antes;
    private static RenderTarget mascara;
    private static RenderTarget vazio;
    /**
     * Size the chain was last resized to; preparar sets both to zero when it creates the chain,
     * which forces a resize on the first frame.
     */
    private static int largura;
    private static int altura;
    /**
     * Once set, preparar and pos return early until recarregou clears it.
     */
    private static boolean posFalhou;
    /** Mascara, sombra ou ceu falharam: ficam desligados ate recarregar os recursos. */
    private static boolean mundoFalhou;
    /** A profundidade do mundo deste quadro foi copiada para {@code antes}. */
    private static boolean temAntes;
    /** A textura da mascara ja traz o corpo deste quadro. */
    private static boolean temMascara;
    /**
     * True only if the post chain ran to the end this frame; gui reads it to decide whether to
     * paint the simple veil instead.
     */
    private static boolean posNoQuadro;
    /** Cor (RGB) e forca (A) da sombra deste quadro; 1 1 1 e 0 nao escurecem nada. */
    static float[] sombra = {1.0F, 1.0F, 1.0F, 0.0F};

    /** Os recursos foram recarregados: solta a cadeia e as texturas e da nova chance aos passes que falharam. */
    static void recarregou() {
        // Release before clearing the flags, so the next frame rebuilds the chain and targets from
        // scratch.
        fechar();
        mundoFalhou = false;
        posFalhou = false;
    }

    private static void fechar() {
        if (cadeia != null) cadeia.close();
        cadeia = null;
        // Each of the three targets may still be null if it was never needed, so each one is
        // checked on its own.
        for (RenderTarget alvo : new RenderTarget[] {antes, mascara, vazio}) if (alvo != null) alvo.m_83930_();
        vazio = null;
        mascara = null;
        antes = null;
        temMascara = false;
        temAntes = false;
    }

    /** Um pacote de shaders em uso desliga os passes do mundo. */
    static boolean iris() {
        Minecraft mc = Minecraft.m_91087_();
        // No world means no shader pack check; any runtime or linkage error from the compat layer
        // counts as "not in use", so a broken integration does not disable the passes.
        try {
            return mc.f_91073_ != null && IrisCompat.isShaderPackInUse(mc.f_91073_.m_46467_());
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    static boolean ceuLigado() {
        // The sky needs three things: no earlier world failure, a loaded sky shader and no shader
        // pack.
        return !mundoFalhou && DiretorShaders.ceu != null && !iris();
    }

    private static final RelogioGpu GPU = new RelogioGpu();
    static double gpuMs() {
        return GPU.media();
    }

    /**
     * Builds a status line, for example "pos=ok (pacote de shaders) ceu=desligado" when the chain
     * is loaded, a pack is active and the world passes have failed.
     */
    static String estado() {
        return (posFalhou ? "pos=desligado" : cadeia == null ? "pos=ainda não" : "pos=ok")
                + (iris() ? " (pacote de shaders)" : "")
                + (mundoFalhou ? " ceu=desligado" : "");
    }

    /**
     * A mask is needed when the mask shader exists and either this client owns the screen and the
     * frame asks for post, or the sky will be drawn.
     */
    private static boolean querMascara(Quadro f) {
        return DiretorShaders.mascara != null
                && (DiretorCliente.donoDaTela() && f.tela().pos() || temCeu(f));
    }

    private static boolean temCeu(Quadro f) {
        // The sky is skipped when its force is at most 0.003, when this client does not own the
        // sky, or when the stage coverage has reached 1.0.
        return f.mundo().ceu() != null && f.mundo().ceu().forca() > 0.003 && DiretorCliente.donoDoCeu() && DiretorPalco.cobertura(f) < 1.0;
    }

    /** Guarda a profundidade do mundo antes do corpo ser desenhado, para a mascara comparar depois. */
    static void guardarProfundidade(Quadro f) {
        // Reset every per-frame flag and the shadow first, so a frame that returns early never
        // reuses the previous frame's mask or shadow.
        posNoQuadro = false;
        temMascara = false;
        temAntes = false;
        sombra = new float[] {1, 1, 1, 0};
        if (mundoFalhou || iris() || !querMascara(f)) return;
        RenderTarget original = Minecraft.m_91087_().m_91385_();
        try {
            alvos(original);
            // Gives antes a stencil when the main target has one, before the copy is made.
            if (original.isStencilEnabled() && !antes.isStencilEnabled()) antes.enableStencil();
            antes.m_83945_(original);
            // The main target is bound again on both the success and failure paths, so later world
            // rendering still draws into it.
            original.m_83947_(false);
            temAntes = true;
        } catch (RuntimeException e) {
            mundoFalhou(e);
            original.m_83947_(false);
        }
    }

    /** Cria ou redimensiona as texturas para o tamanho do alvo principal. */
    private static void alvos(RenderTarget original) {
        // antes is created with the depth flag set and mascara without it; both follow the main
        // target's width and height.
        if (antes == null) antes = new TextureTarget(original.f_83915_, original.f_83916_, true, Minecraft.f_91002_);
        else if (antes.f_83915_ != original.f_83915_ || antes.f_83916_ != original.f_83916_) antes.m_83941_(original.f_83915_, original.f_83916_, Minecraft.f_91002_);
        if (mascara == null) {
            mascara = new TextureTarget(original.f_83915_, original.f_83916_, false, Minecraft.f_91002_);
            // Filtering is set again after each resize, as it is on creation.
            mascara.m_83936_(9729); // GL_LINEAR
        } else if (mascara.f_83915_ != original.f_83915_ || mascara.f_83916_ != original.f_83916_) {
            mascara.m_83941_(original.f_83915_, original.f_83916_, Minecraft.f_91002_);
            mascara.m_83936_(9729);
        }
    }

    private static void mundoFalhou(Throwable e) {
        if (!mundoFalhou) LOG.error("a máscara/céu do Diretor falhou e fica desligada até recarregar os recursos", e);
        mundoFalhou = true;
        // Clearing both flags makes fazerMascara and the shadow skip the mask for the rest of this
        // frame.
        temAntes = false;
        temMascara = false;
    }

    /** Desenha a mascara do corpo comparando a profundidade guardada com a atual. */
    static void fazerMascara() {
        // Needs the copy made by guardarProfundidade in this same frame.
        if (!temAntes) return;
        RenderTarget original = Minecraft.m_91087_().m_91385_();
        // Texture units 0 and 1 are saved here and restored in finally, because this pass replaces
        // both.
        int antiga = RenderSystem.getShaderTexture(0);
        int antigaRecorte = RenderSystem.getShaderTexture(1);
        try (ScopedRenderState ignored = new ScopedRenderState()) {
            mascara.m_83947_(true);
            RenderSystem.setShaderTexture(0, antes.m_83980_());
            RenderSystem.setShaderTexture(1, original.m_83980_());
            ChampionsBlend.prime(() -> DiretorShaders.mascara);
            RenderSystem.disableBlend();
            telaInteira();
            // Set only after the quad is drawn, so a failure leaves later passes using the neutral
            // mask.
            temMascara = true;
        } catch (RuntimeException e) {
            mundoFalhou(e);
        } finally {
            // Whatever happens, the main target is bound again after drawing into mascara.
            original.m_83947_(true);
            RenderSystem.setShaderTexture(0, antiga);
            RenderSystem.setShaderTexture(1, antigaRecorte);
            ChampionsBlend.restoreVanillaCache();
        }
    }

    /** Um quadrado que cobre a tela inteira. */
    private static void telaInteira() {
        // Depth test, depth writes and culling end up enabled afterwards, whatever their state was
        // before the call.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        buffer.m_5483_(-1, -1, 0).m_5752_();
        buffer.m_5483_(1, -1, 0).m_5752_();
        buffer.m_5483_(1, 1, 0).m_5752_();
        buffer.m_5483_(-1, 1, 0).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    private static float[] rgb(int cor) {
        // Splits a packed 0xRRGGBB value into three 0..1 floats; for example 0xFF8000 gives 1.0,
        // about 0.502 and 0.0.
        return new float[] {((cor >> 16) & 0xFF) / 255f, ((cor >> 8) & 0xFF) / 255f, (cor & 0xFF) / 255f};
    }

    /** Escurece o mundo com a sombra (fora do corpo) e pinta o ceu do palco num domo ao fundo. */
    static void ceu(RenderLevelStageEvent ev, Quadro f) {
        if (mundoFalhou || iris() || !temCeu(f)) return;
        RenderTarget original = Minecraft.m_91087_().m_91385_();
        Quadro.Ceu ceu = f.mundo().ceu();
        float[] rgb = rgb(ceu.cor());
        // The brightest channel, floored at 0.01 so a black sky does not divide by zero.
        float top = Math.max(0.01f, Math.max(rgb[0], Math.max(rgb[1], rgb[2])));
        float escuro = (float) ceu.escuro();
        // Worked example: colour 0xFF8000 with escuro 0.5 gives a factor of 0.8, so RGB is about
        // 0.688, 0.505 and 0.32. With force 1 and piscar 0, the strength is 1 × 0.5 × 1 = 0.5.
        sombra = new float[] {
                (0.40f + 0.46f * rgb[0] / top) * (1 - 0.40f * escuro),
                (0.40f + 0.46f * rgb[1] / top) * (1 - 0.40f * escuro),
                (0.40f + 0.46f * rgb[2] / top) * (1 - 0.40f * escuro),
                (float) Math.max(0.0, ceu.forca() * escuro * (1 - 0.75 * ceu.piscar()))};
        int antiga = RenderSystem.getShaderTexture(0);
        PoseStack pilha = RenderSystem.getModelViewStack();
        // Pushed outside the try so that the finally block can always pop it and reapply the
        // model-view matrix, even after a failure.
        pilha.m_85836_();
        try (ScopedRenderState ignored = new ScopedRenderState()) {
            original.m_83947_(false);
            // The shadow pass runs only with its shader loaded and a strength above 0.003; without
            // a mask of its own it samples the 1x1 neutral target.
            if (DiretorShaders.sombra != null && sombra[3] > 0.003f) {
                RenderSystem.setShaderTexture(0, (temMascara ? mascara : vazio()).m_83975_());
                ShaderInstance shader = ChampionsBlend.prime(() -> DiretorShaders.sombra);
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(774, 0); // DST_COLOR, ZERO: multiplica a cor do mundo
                shader.m_173356_("Cor").m_5805_(sombra[0], sombra[1], sombra[2], sombra[3]);
                shader.m_173356_("Corpo").m_5985_(0.35f);
                telaInteira();
            }
            if (DiretorShaders.ceu != null) {
                // Resets the model-view stack, then multiplies in the event's pose, so the dome is
                // placed relative to the camera.
                pilha.m_166856_();
                pilha.m_252931_(ev.getPoseStack().m_85850_().m_252922_());
                RenderSystem.applyModelViewMatrix();
                ShaderInstance shader = ChampionsBlend.prime(() -> DiretorShaders.ceu);
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(770, 771); // SRC_ALPHA, ONE_MINUS_SRC_ALPHA
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                shader.m_173356_("Cor").m_5805_(rgb[0], rgb[1], rgb[2], (float) ceu.forca());
                // Time goes in as f.t() / 20, which turns ticks into seconds at 20 ticks per
                // second.
                shader.m_173356_("Estado").m_5805_(escuro, (float) ceu.piscar(), (float) (f.t() / 20.0), 0f);
                GL11.glDepthRange(1.0, 1.0); // empurrado para o far: so aparece onde nada do mundo foi desenhado
                try {
                    domo();
                } finally {
                    // Restored in its own finally, so an exception inside domo cannot leave the
                    // depth range stuck at 1..1.
                    GL11.glDepthRange(0.0, 1.0);
                }
            }
        } catch (RuntimeException e) {
            mundoFalhou(e);
        } finally {
            pilha.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderTexture(0, antiga);
            ChampionsBlend.restoreVanillaCache();
        }
    }

    /** Uma esfera em faixas de triangulos em volta da camera. */
    private static void domo() {
        // Twenty latitude bands from -π/2 to π/2, each with 33 columns and two vertices per
        // column, all in one strip: 1320 vertices in total, on a sphere of radius RAIO_DO_DOMO.
        final int ramos = 20, pernas = 32, r = RAIO_DO_DOMO;
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
        for (int i = 0; i < ramos; i++) {
            double a = Math.PI * i / ramos - Math.PI / 2;
            double a1 = Math.PI * (i + 1) / ramos - Math.PI / 2;
            for (int j = 0; j <= pernas; j++) {
                double b = 2 * Math.PI * j / pernas;
                buffer.m_5483_(Math.cos(b) * Math.cos(a) * r, Math.sin(a) * r, Math.sin(b) * Math.cos(a) * r).m_5752_();
                buffer.m_5483_(Math.cos(b) * Math.cos(a1) * r, Math.sin(a1) * r, Math.sin(b) * Math.cos(a1) * r).m_5752_();
            }
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    /** Mascara neutra de 1x1, usada quando o quadro nao tem mascara propria. */
    private static RenderTarget vazio() {
        if (vazio == null) {
            // Built lazily and cleared to (0,0,0,1) once, then reused until fechar.
            vazio = new TextureTarget(1, 1, false, Minecraft.f_91002_);
            vazio.m_83931_(0, 0, 0, 1);
            vazio.m_83954_(Minecraft.f_91002_);
            // Binds the main target again, so callers that create this target in the middle of a
            // pass keep drawing to the screen.
            Minecraft.m_91087_().m_91385_().m_83947_(true);
        }
        return vazio;
    }

    /** Carrega a cadeia se preciso e acompanha o tamanho da tela. */
    private static boolean preparar(RenderTarget tela) {
        if (posFalhou) return false;
        Minecraft mc = Minecraft.m_91087_();
        try {
            if (cadeia == null) {
                // The chain is built against the current main target; any exception from it goes
                // to falhouPos, which turns post off until a reload.
                cadeia = new PostChain(mc.m_91097_(), mc.m_91098_(), tela, POS);
                largura = altura = 0;
            }
            // Resizes only when the screen size changes; for example, going from 1920x1080 to
            // 1280x720 triggers one resize and one re-filter.
            if (tela.f_83915_ != largura || tela.f_83916_ != altura) {
                cadeia.m_110025_(tela.f_83915_, tela.f_83916_);
                largura = tela.f_83915_;
                altura = tela.f_83916_;
                // os alvos intermediarios do JSON passam a filtrar em linear
                for (String nome : new String[] {"dir_b0", "dir_b1", "dir_c0", "dir_c1", "dir_troca"}) {
                    RenderTarget degrau = cadeia.m_110036_(nome);
                    // Targets that the JSON does not declare come back null and are skipped.
                    if (degrau != null) degrau.m_83936_(GL11.GL_LINEAR);
                }
            }
            return true;
        } catch (Exception e) {
            falhouPos(e);
            return false;
        }
    }

    private static void falhouPos(Throwable e) {
        if (!posFalhou) LOG.error("o pós do Diretor não carregou ou falhou (a tela cai para o véu simples até recarregar os recursos)", e);
        posFalhou = true;
        if (cadeia != null) cadeia.close();
        cadeia = null;
    }

    /**
     * Aplica a cadeia de pos-processamento sobre a tela.
     */
    static void pos(RenderLevelStageEvent ev, Quadro f) {
        // Cleared first, so that every early return leaves gui to paint the veil.
        posNoQuadro = false;
        Minecraft mc = Minecraft.m_91087_();
        if (posFalhou || !DiretorCliente.donoDaTela() || !ConfigManager.getUserConfig().getCinematicScreenEffects()) return;
        RenderTarget tela = mc.m_91385_();
        if (cadeia == null) {
            // On the frame that creates the chain, the main target is rebound afterwards. The
            // second preparar below then only reports success or failure, because the size is
            // already recorded.
            preparar(tela);
            tela.m_83947_(true); // volta a ligar o alvo principal depois de criar a cadeia
        }
        if (!preparar(tela)) return;
        // The GPU clock brackets only the chain work, and gpuMs reports its average.
        GPU.inicio();
        try {
            uniformes(ev, f);
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            cadeia.m_110023_(ev.getPartialTick());
            posNoQuadro = true;
        } catch (RuntimeException e) {
            falhouPos(e);
        } finally {
            GPU.fim();
            // In finally the screen target is rebound and cull, depth test and depth writes are
            // turned back on, even when the chain throws.
            tela.m_83947_(true);
            ChampionsBlend.restoreVanillaCache();
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
        }
    }

    private static void uniformes(RenderLevelStageEvent ev, Quadro f) {
        Quadro.Tela g = f.tela();
        // Reduced mode turns off the impact, halves the lens glow factor and sets the lens w flag
        // to 1.
        boolean seguro = DiretorCliente.reduzido();
        float intensidade = Minecraft.m_91087_().f_91066_.m_231924_().m_231551_().floatValue();
        float clarao = (float) g.clarao() * (ChampionsFlash.hidden() ? 0.3f : 1.0f);
        // The impact counts as off when its value is 0, in reduced mode, or when the flash helper
        // refuses this frame; an off effect gets a centre of 0.5, 0.5.
        int impactoAtivo = g.impacto() == 0 || seguro || !ChampionsFlash.frameAllowed() ? 0 : 1;
        int linhasAtivas = g.linhas() == null || !FightCamera.speedLinesOn() ? 0 : 1;
        float[] centroImpacto = impactoAtivo == 0 ? new float[] {0.5f, 0.5f} : naTela(ev, g.impactoCentro());
        float[] centroRacha = g.rachadura() == null ? new float[] {0.5f, 0.5f} : naTela(ev, g.rachadura().centro());
        float[] centroLinhas = linhasAtivas == 0 ? new float[] {0.5f, 0.5f} : naTela(ev, g.linhas().centro());
        float[] preserva = rgb(g.corPreservada());
        float[] tinta = rgb(g.tinta());
        float[] claraoCor = rgb(g.claraoCor());
        // Only passes whose name ends in "diretor_pos" receive these uniforms; other passes in the
        // chain are left as they are.
        for (PostPass passe : ((PostChainAccessor) cadeia).dragonminez$getPasses()) {
            if (!passe.m_173046_().endsWith("diretor_pos")) continue;
            EffectInstance fx = passe.m_110074_();
            fx.m_108954_("MascaraSampler", (temMascara ? mascara : vazio())::m_83975_);
            fx.m_108960_("Tempo").m_5985_((float) (f.t() / 20.0));
            fx.m_108960_("Grad").m_5805_((float) g.dessatura(), (float) g.contraste(), (float) g.exposicao(), (float) g.largura());
            fx.m_108960_("Preserva").m_5805_(preserva[0], preserva[1], preserva[2], 1);
            fx.m_108960_("Tinta").m_5805_(tinta[0], tinta[1], tinta[2], (float) g.tintaForca());
            fx.m_108960_("Lente").m_5805_((float) g.vinheta(), (float) g.aberracao() * intensidade,
                    (seguro ? 0.35f : 0.70f) * brilho(f), seguro ? 1f : 0f);
            fx.m_108960_("Clarao").m_5805_(claraoCor[0], claraoCor[1], claraoCor[2], clarao);
            fx.m_108960_("Impacto").m_5805_(impactoAtivo == 0 ? 0f : g.impacto(), centroImpacto[0], centroImpacto[1], (float) g.impactoIdade());
            if (g.rachadura() != null) {
                fx.m_108960_("Racha").m_5805_(centroRacha[0], centroRacha[1], (float) g.rachadura().forca() * intensidade, (float) g.rachadura().idade());
                // o uniforme so leva float: a semente entra reduzida a menos de 1000
                fx.m_108960_("Semente").m_5985_(g.rachadura().semente() % 1000L);
            } else fx.m_108960_("Racha").m_5805_(0.5f, 0.5f, 0f, 0f);
            fx.m_108960_("Linhas").m_5805_(centroLinhas[0], centroLinhas[1],
                    linhasAtivas == 0 ? 0f : (float) g.linhas().forca() * intensidade,
                    (float) Math.floor(f.t()));
        }
    }

    /** Sobe nos primeiros 6 ticks do roteiro e desce nos ultimos 8. */
    private static float brilho(Quadro f) {
        // With no script, restam is 0 and the glow is 0. Example: t = 3 with a duration of 40
        // gives min(1, 0.5) × min(1, 37/8 capped at 1) = 0.5.
        double restam = DiretorCliente.roteiro() == null ? 0 : DiretorCliente.roteiro().duracao() - f.t();
        return (float) (Math.max(0, Math.min(1, f.t() / 6.0)) * Math.max(0, Math.min(1, restam / 8.0)));
    }

    /** A posicao de um ponto do mundo na tela, de 0 a 1, limitada entre -1 e 2. */
    private static float[] naTela(RenderLevelStageEvent ev, Vec3 mundo) {
        // The point is mapped with DiretorCliente.mundo and made relative to the camera before the
        // pose matrix is applied.
        Vec3 rel = DiretorCliente.mundo(mundo).m_82546_(ev.getCamera().m_90583_());
        Vector4f clip = new Matrix4f(ev.getPoseStack().m_85850_().m_252922_())
                .transform(new Vector4f((float) rel.f_82479_, (float) rel.f_82480_, (float) rel.f_82481_, 1));
        if (clip.z > -0.05f) clip.z = -0.05f; // pontos atras da camera ficam logo a frente dela
        new Matrix4f(ev.getProjectionMatrix()).transform(clip);
        // The divisor is kept at least 1e-5 in magnitude when w is near zero. A point that lands
        // at the centre of the clip space comes out as 0.5, 0.5.
        float w = Math.abs(clip.w) < 1.0e-5f ? 1.0e-5f : clip.w;
        return new float[] {
                Math.max(-1f, Math.min(2f, clip.x / w * 0.5f + 0.5f)),
                Math.max(-1f, Math.min(2f, clip.y / w * 0.5f + 0.5f))};
    }

    /**
     * O veu simples quando o pos nao rodou neste quadro, e as faixas de letterbox.
     */
    static boolean gui(GuiGraphics gg, int w, int h, float pt) {
        // Returns false when this client does not own the screen or has no frame, and true once
        // the overlay has been drawn.
        if (!DiretorCliente.donoDaTela()) return false;
        Quadro f = DiretorCliente.quadro(pt);
        if (f == null) return false;
        Quadro.Tela g = f.tela();
        if (!posNoQuadro && g.pos()) {
            // Example: exposure -1 gives 0.8 × (1 - 0.5) = 0.4; adding 0.12 × a vignette of 0.5
            // gives 0.46, which is under the 0.55 cap, so the alpha is 117.
            double abrir = Math.min(0.55, Math.max(0.0, 0.8 * (1 - Math.pow(2.0, g.exposicao()))) + 0.12 * g.vinheta());
            if (abrir > 0.004) gg.m_280509_(0, 0, w, h, ((int) Math.round(abrir * 255)) << 24);
            // The flash is capped at 0.45 before it goes through wash, with 0.12 added when an
            // impact is active; the RGB comes from claraoCor.
            int round = Math.round(ChampionsFlash.wash((float) Math.min(0.45, 0.45 * g.clarao() + (g.impacto() == 0 ? 0.0 : 0.12))) * 255);
            if (round > 0) gg.m_280509_(0, 0, w, h, (round << 24) | (g.claraoCor() & 0xFFFFFF));
        }
        // Each bar is 12% of the height times letterbox; for example, 1080 × 0.12 × 1 gives bars
        // of 130 pixels at the top and bottom.
        int faixa = (int) Math.round(0.12 * h * g.letterbox());
        if (faixa > 0) {
            gg.m_280509_(0, 0, w, faixa, 0xEE030710);
            gg.m_280509_(0, h - faixa, w, h, 0xEE030710);
        }
        return true;
    }
}
