/*
 * Draws a silhouette aura for each captured body in a frame. Each capture's model batches are
 * rasterised into a mask target. The mask is then downsampled and blurred, one axis at a time,
 * through a chain of half-, quarter-, eighth- and sometimes sixteenth-size targets, and a compose
 * shader reads the mask, the blurs and an optional copy of the scene to blend the aura onto the
 * frame. Three frame events set the order: the render-tick start resets per-frame flags, the
 * entities stage copies scene depth, and the end of the level draws the ready captures from far to
 * near. All targets, scratch vectors and the cached quality record are static and reused by every
 * capture, so the work runs on the render thread one capture at a time. A runtime or linkage error
 * caught in the stage handlers latches a session-wide broken flag until religar clears it.
 */
package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.client.aura.AuraOtim;
import com.dragonminez.champions.divino.visual.aura.AuraPatamar;
import com.dragonminez.champions.divino.visual.sinal.SinalSobreAura;
import com.dragonminez.champions.transformation.client.TransformacaoClient;
import com.dragonminez.champions.transformation.client.TransformacaoFundo;
import com.dragonminez.champions.transformation.client.TransformacaoSombra;
import com.dragonminez.champions.ultimates.divinas.diretor.cliente.DiretorCliente;
import com.dragonminez.champions.voo.client.VooFx;
import com.dragonminez.champions.voo.client.VooOssos;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/**
 * Aura de silhueta: rasteriza a máscara do corpo de cada captura, desfoca essa máscara em várias
 * larguras e compõe a aura sobre o quadro a partir dela.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AuraSilhuetaRender {

    /// Larguras do borrão, como fração do tamanho do corpo na tela.
    private static final float SIGMA_PERTO = 0.05F;
    private static final float SIGMA_LONGE = 0.16F;
    private static final float SIGMA_AMPLO = 0.30F;
    /**
     * Only the divine path blurs to this fourth level; there the sigma is also floored at 40
     * pixels and capped at 360 before the intensity factor.
     */
    private static final float SIGMA_VASTO = 0.40F;

    /**
     * Static-only holder; no instances are made.
     */
    private AuraSilhuetaRender() {
    }

    /**
     * Scratch that the transition's valores call fills; entries 0..3 go to Transicao, and entries
     * 4 and 5 go to Transicao2 with verticality and ground strength between them.
     */
    private static final float[] TRANSICAO = new float[6];
    /**
     * Used when the state has no transition: entry 0 is zero and entry 1 is above 0.95, so every
     * widening branch keyed on tr[0] > 0.001 and tr[1] < 0.95 is skipped.
     */
    private static final float[] TRANSICAO_PARADA = new float[]{0f, 9f, 9f, 0f, 9f, 0f};
    /**
     * Sixteen outputs of AuraSilhuetaCometa.uniformes, read back four at a time as the Persp,
     * Fluxo3, Base3a and Base3b vectors in cometa.
     */
    private static final float[] COMETA = new float[16];
    /**
     * Column-major copies (JOML get order) of pv and of the capture's model-view, filled in cometa
     * just before the comet helper reads them.
     */
    private static final float[] PV16 = new float[16];
    private static final float[] MV16 = new float[16];
    private static final BlendMode NEUTRO = new BlendMode();

    /// [mascara] e [profundidadeCena] têm profundidade; b0..b4 e [copia] só cor.
    private static TextureTarget mascara, profundidadeCena, b0, b1a, b1b, b2a, b2b, b3a, b3b, copia, b4a, b4b;

    /**
     * Session-wide latch set by falhou; the stage handlers and comporCena return early while it is
     * set, and only religar clears it.
     */
    private static boolean quebrado;
    /// A profundidade da cena já foi copiada neste quadro.
    private static boolean profundidadeCopiada;
    /// Se a máscara escreve profundidade ao ser rasterizada.
    static boolean mascaraEscreveProfundidade = true;
    /**
     * The frame values last seen with a clean depth blit; -1 forces the next copy to check GL
     * errors again.
     */
    private static int conferidoFbo = -1;
    private static int conferidaProf = -1;

    /**
     * Shared spark buffer handed to the generators, which return how many leading entries they
     * filled for the current capture.
     */
    private static final AuraSilhuetaFaiscas.Faisca[] FAISCAS = new AuraSilhuetaFaiscas.Faisca[96];

    /**
     * Lets other renderers ask whether this path has been switched off for the session.
     */
    public static boolean quebrado() {
        return quebrado;
    }

    /**
     * Only the first failure is logged; later calls just keep the latch set, so a failure that
     * repeats every frame does not flood the log.
     */
    static void falhou(Throwable e) {
        if (!quebrado) {
            LogUtil.error(Env.CLIENT, "Aura de silhueta desligada na sessão (a aura do DMZ volta): {}",
                    e.toString());
        }
        quebrado = true;
    }

    /* A cena */

    @SubscribeEvent
    public static void aoComecarQuadro(TickEvent.RenderTickEvent event) {
        // Only the START phase resets state, so the reset happens once per frame before any world
        // stage runs.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        // Per-frame bookkeeping and the capture buffers start fresh before the world renders and
        // fills them again.
        AuraSilhuetaQuadro.novo();
        AuraSilhuetaCaptura.comecoDoQuadro();
        // Cleared so desenhar can tell whether the entities-stage copy happened this frame or
        // whether it must copy depth late.
        profundidadeCopiada = false;
    }

    /**
     * LOW priority lets normal-priority listeners of the same stage run before the depth is
     * copied.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void aoEstagio(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        // Stages fired during a shadow pass are ignored, so the copy only ever holds the main
        // view's depth.
        if (IrisCompat.isRenderingShadowPass()) {
            return;
        }
        // Signalled before the broken and shader checks, so frame bookkeeping advances even when
        // the aura is off.
        AuraSilhuetaQuadro.entidadesProntas();

        if (quebrado || !AuraSilhuetaShaders.prontos()) {
            return;
        }
        try {
            // The depth copy is skipped on frames with no captures, since nothing would read it.
            if (AuraSilhuetaCaptura.temCapturas()) {
                // Guarda a profundidade da cena logo depois das entidades.
                copiarProfundidade();
            }
        } catch (RuntimeException | LinkageError e) {
            // After a failure the frame's captures are reset, so their data is not carried into
            // the next frame.
            falhou(e);
            AuraSilhuetaCaptura.novoQuadro();
        }
    }

    /**
     * HIGHEST priority makes the aura one of the first things drawn once the level is finished.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void aoFimDoMundo(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        if (IrisCompat.isRenderingShadowPass()) {
            return;
        }
        // Every branch ends the frame the same way: marcarDesenhado and novoQuadro run whether the
        // draw succeeds, fails or is skipped, so captures never pile up across frames.
        if (!quebrado && AuraSilhuetaShaders.prontos()) {
            try {
                desenhar();
            } catch (RuntimeException | LinkageError e) {
                falhou(e);
                // The GL state may be half-set at the point of failure, so defaults are restored
                // before the frame continues.
                restaurar();
                AuraSilhuetaQuadro.marcarDesenhado();
                AuraSilhuetaCaptura.novoQuadro();
            }
        } else {
            AuraSilhuetaQuadro.marcarDesenhado();
            AuraSilhuetaCaptura.novoQuadro();
        }
    }

    /* Os alvos */

    /// Reaproveita o alvo ou o recria quando o tamanho ou o stencil mudam.
    private static TextureTarget alvo(TextureTarget reusar, int w, int h, boolean textura, boolean stencil) {
        // Sizes are clamped to at least one pixel, so the reduced chain of a tiny frame still
        // forms valid targets.
        w = Math.max(1, w);
        h = Math.max(1, h);
        // textura is passed as TextureTarget's depth flag, so only the full-size depth targets
        // follow the stencil setting; colour-only chain targets never trigger a rebuild here.
        if (reusar != null && textura && reusar.isStencilEnabled() != stencil) {
            // A stencil mismatch is not patched in place: the old target goes through m_83930_, is
            // dropped, and is built again below.
            reusar.m_83930_();
            reusar = null;
        }
        if (reusar == null) {
            reusar = new TextureTarget(w, h, textura, Minecraft.f_91002_);
            if (textura && stencil) {
                reusar.enableStencil();
            }
            // GL_LINEAR is passed to m_83936_ both on creation and after a resize, so every path
            // leaves the target with the same setting.
            reusar.m_83936_(GL11.GL_LINEAR);
        } else if (reusar.f_83915_ != w || reusar.f_83916_ != h) {
            reusar.m_83941_(w, h, Minecraft.f_91002_);
            reusar.m_83936_(GL11.GL_LINEAR);
        }
        return reusar;
    }

    /// Alvos do tamanho do quadro e a cadeia de alvos reduzidos do borrão.
    private static void garantirAlvos(RenderTarget quadro) {
        // The frame's size and stencil setting drive the full-size targets, so a depth blit
        // between them and the frame sees matching sizes and formats.
        int w = quadro.f_83915_;
        int h = quadro.f_83916_;
        boolean stencil = quadro.isStencilEnabled();
        TextureTarget antes = mascara;
        mascara = alvo(mascara, w, h, true, stencil);
        profundidadeCena = alvo(profundidadeCena, w, h, true, stencil);
        // A rebuilt mask invalidates the verified blit, so the next depth copy checks GL errors
        // again.
        if (mascara != antes) {
            conferidoFbo = -1;
        }
        // Each level uses ceiling division; for a 1921-pixel-wide frame the levels are 961, 481,
        // 241 and 121 pixels wide, so no level loses the frame's last column.
        b0 = alvo(b0, (w + 1) / 2, (h + 1) / 2, false, false);
        b1a = alvo(b1a, (w + 1) / 2, (h + 1) / 2, false, false);
        b1b = alvo(b1b, (w + 1) / 2, (h + 1) / 2, false, false);
        b2a = alvo(b2a, (w + 3) / 4, (h + 3) / 4, false, false);
        b2b = alvo(b2b, (w + 3) / 4, (h + 3) / 4, false, false);
        b3a = alvo(b3a, (w + 7) / 8, (h + 7) / 8, false, false);
        b3b = alvo(b3b, (w + 7) / 8, (h + 7) / 8, false, false);
        // Full-size and colour-only; it holds the frame colour inside the aura rectangle for heat,
        // partial opacity and the front pass.
        copia = alvo(copia, w, h, false, false);
        b4a = alvo(b4a, (w + 15) / 16, (h + 15) / 16, false, false);
        b4b = alvo(b4b, (w + 15) / 16, (h + 15) / 16, false, false);
        quadro.m_83947_(false);
    }

    private static void copiarProfundidade() {
        copiarProfundidade(Minecraft.m_91087_().m_91385_());
    }

    /// Copia a profundidade do quadro para [profundidadeCena], restaurando os framebuffers e o viewport.
    private static void copiarProfundidade(@Nullable RenderTarget quadro) {
        // An absent or zero-size frame copies nothing and leaves profundidadeCopiada unchanged.
        if (quadro == null || quadro.f_83915_ <= 0 || quadro.f_83916_ <= 0) {
            return;
        }
        // The read and draw bindings and the viewport are saved because this runs inside the level
        // render; the finally block puts them back even when the blit throws.
        final int leituraAnterior = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        final int escritaAnterior = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        final int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        try {
            // Makes sure profundidadeCena exists and matches the frame's size before it is used as
            // the blit destination.
            garantirAlvos(quadro);

            // Só confere o erro de GL quando o par de alvos mudou; antes limpa os erros pendentes.
            final boolean conferir = quadro.f_83920_ != conferidoFbo || quadro.m_83980_() != conferidaProf;
            if (conferir) {
                // Reading is capped at 16 errors, so a context that keeps reporting errors cannot
                // stall the loop.
                for (int i = 0; i < 16 && GlStateManager._getError() != GL11.GL_NO_ERROR; i++) {
                }
            }

            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, quadro.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, profundidadeCena.f_83920_);
            // Depth blits must use GL_NEAREST, and both rectangles span the whole target because
            // garantirAlvos has just matched the sizes.
            GlStateManager._glBlitFrameBuffer(0, 0, quadro.f_83915_, quadro.f_83916_,
                    0, 0, profundidadeCena.f_83915_, profundidadeCena.f_83916_,
                    GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);

            if (conferir) {
                int erro = GlStateManager._getError();
                if (erro != GL11.GL_NO_ERROR) {
                    // A failing blit throws; in the stage handlers this ends in falhou, which
                    // turns the whole path off for the session.
                    throw new IllegalStateException(
                            "o blit da profundidade deu o erro de GL 0x" + Integer.toHexString(erro));
                }
                // The pair is recorded only after a clean check, so a failed check is retried on
                // the next copy.
                conferidoFbo = quadro.f_83920_;
                conferidaProf = quadro.m_83980_();
            }
            // Set only after the blit succeeds, so desenhar copies again if this one threw.
            profundidadeCopiada = true;
        } finally {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, leituraAnterior);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, escritaAnterior);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
    }

    /// Solta os alvos, sempre na thread de render.
    public static void liberar() {
        // Called from another thread, the release is queued with recordRenderCall and runs later
        // on the render thread.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(AuraSilhuetaRender::liberar);
            return;
        }
        // Each non-null target goes through m_83930_; the array literal covers all twelve fields.
        for (TextureTarget t : new TextureTarget[]{mascara, profundidadeCena, b0, b1a, b1b, b2a, b2b, b3a, b3b, copia, b4a, b4b}) {
            if (t != null) {
                t.m_83930_();
            }
        }
        // Nulling the fields makes the next garantirAlvos rebuild every target from scratch.
        mascara = profundidadeCena = b0 = b1a = b1b = b2a = b2b = b3a = b3b = copia = b4a = b4b = null;
        profundidadeCopiada = false;
        // Forces the next depth copy to verify the blit against the new targets.
        conferidaProf = conferidoFbo = -1;
        AuraSilhuetaCaptura.liberar();
    }

    /**
     * Clears the broken latch and forces a fresh error check on the next depth copy; existing
     * targets are kept.
     */
    public static void religar() {
        quebrado = false;
        conferidaProf = conferidoFbo = -1;
    }

    /* O desenho do quadro */

    private static final List<AuraSilhuetaCaptura.Captura> DESENHAR = new ArrayList<>(8);

    /// Alvo das faíscas durante [comporCena]; fora dela, o quadro principal.
    private static @Nullable RenderTarget alvoDasFaiscas;

    private static void desenhar() {
        // Marked first, so the frame counts as drawn even on the early returns below.
        AuraSilhuetaQuadro.marcarDesenhado();
        List<AuraSilhuetaCaptura.Captura> lista = DESENHAR;
        lista.clear();
        // Only captures flagged desenha are drawn; the others stay in the capture store until
        // novoQuadro.
        for (AuraSilhuetaCaptura.Captura c : AuraSilhuetaCaptura.prontas()) {
            if (c.desenha) {
                lista.add(c);
            }
        }
        if (lista.isEmpty()) {
            // With nothing to draw, the captures are still reset so the next frame starts empty.
            AuraSilhuetaCaptura.novoQuadro();
            return;
        }
        RenderTarget quadro = Minecraft.m_91087_().m_91385_();
        if (quadro == null || quadro.f_83915_ <= 0 || quadro.f_83916_ <= 0) {
            AuraSilhuetaCaptura.novoQuadro();
            return;
        }
        // Targets are re-checked here because the entities-stage copy may have been skipped, for
        // example when captures only appeared later in the frame.
        garantirAlvos(quadro);
        if (!profundidadeCopiada) {
            // A late copy reads the frame's depth as it is now, including anything drawn after the
            // entities stage.
            copiarProfundidade();
        }
        // The main pass draws ground pools and the spark batch and, through comporLista, resets
        // the captures when it finishes.
        comporLista(lista, quadro, true, true);
    }

    /// Compõe as capturas dadas sobre outro alvo do mesmo tamanho do quadro principal.
    static void comporCena(List<AuraSilhuetaCaptura.Captura> lista, @Nullable RenderTarget destino, boolean rodapeFagulhas) {
        // The destination must be exactly the main frame's size, so garantirAlvos never resizes
        // the shared targets away from the size the main pass uses.
        RenderTarget quadro = Minecraft.m_91087_().m_91385_();
        if (quebrado || destino == null || quadro == null || !AuraSilhuetaShaders.prontos()
                || destino.f_83915_ != quadro.f_83915_ || destino.f_83916_ != quadro.f_83916_) {
            return;
        }
        // comporLista sorts its list, so filtering into a new list also leaves the caller's order
        // untouched.
        List<AuraSilhuetaCaptura.Captura> aComer = new ArrayList<>(lista.size());
        for (AuraSilhuetaCaptura.Captura c : lista) {
            if (desenhavel(c, destino.f_83915_, destino.f_83916_)) {
                aComer.add(c);
            }
        }
        if (aComer.isEmpty()) {
            return;
        }
        try {
            garantirAlvos(destino);
            // The shared depth target now holds the destination's depth, not the main frame's.
            copiarProfundidade(destino);
            // Routes the spark batch to the destination for the duration of this call.
            alvoDasFaiscas = destino;
            comporLista(aComer, destino, false, rodapeFagulhas);
        } finally {
            // profundidadeCopiada is cleared because profundidadeCena now holds foreign depth, so
            // a later desenhar in this frame copies the main frame's depth again.
            alvoDasFaiscas = null;
            profundidadeCopiada = false;
            destino.m_83947_(true);
        }
    }

    /**
     * Shared draw loop for the main frame and for comporCena. It refreshes quality, sorts,
     * computes anatomy, then draws pools, auras and sparks, and restores GL and polygon-offset
     * state whatever happens.
     */
    private static void comporLista(List<AuraSilhuetaCaptura.Captura> lista, RenderTarget quadro, boolean doMundo, boolean rodapeFagulhas) {
        Minecraft mc = Minecraft.m_91087_();

        // Settings are read on every call, so a change in the options takes effect on the next
        // frame.
        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        String qualidade = cfg.getCinematicQuality();
        boolean baixaLocal = "LOW".equals(qualidade);
        boolean mediaLocal = "MEDIUM".equals(qualidade);
        boolean efeitosLocal = Boolean.TRUE.equals(cfg.getCinematicScreenEffects());
        boolean reduzidoLocal = cfg.isChampionsReducedMotion();
        boolean poucasOpcao = cfg.isChampionsReducedParticles();
        // Gentle transitions are chosen when the player asks for reduced motion or fewer
        // particles, or when semClaroes reports true.
        boolean transicaoSuave = reduzidoLocal || poucasOpcao || semClaroes(mc);

        Qualidade state = q;
        // The record is rebuilt only when one of its six settings changed, so the same instance is
        // kept across frames.
        if (state == null || state.baixa != baixaLocal || state.media != mediaLocal || state.efeitos != efeitosLocal || state.reduzido != reduzidoLocal || state.poucas != poucasOpcao || state.transicaoSuave != transicaoSuave) {
            q = state = new Qualidade(baixaLocal, mediaLocal, efeitosLocal, reduzidoLocal, poucasOpcao, transicaoSuave);
        }

        // De longe para perto.
        lista.sort((a, b) -> Float.compare(distancia2(b), distancia2(a)));

        // Polygon offset is captured before mask batches toggle it, and is restored exactly in the
        // innermost finally.
        boolean deslocavaInicio = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);
        float fatorInicio = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_FACTOR);
        float unidadesInicio = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_UNITS);
        try {
            RenderSystem.disablePolygonOffset();
            for (AuraSilhuetaCaptura.Captura c : lista) {
                // Anatomy is computed for every capture first, because the pools, auras, sparks
                // and light all read c.anatomia.
                c.anatomia = anatomia(c);
            }
            // Pools belong only to the main world pass and are drawn before any aura, so the auras
            // cover them.
            if (doMundo) {
                for (AuraSilhuetaCaptura.Captura c : lista) {
                    pocaDe(c, state);
                }
            }
            // The sign hook runs after each capture's aura, so its output sits between that aura
            // and the next, nearer one.
            if (SinalSobreAura.tem()) {
                for (AuraSilhuetaCaptura.Captura c : lista) {
                    desenharUm(c, quadro, state);
                    SinalSobreAura.depoisDaAura(c.entidade);
                }
            } else {
                for (AuraSilhuetaCaptura.Captura c : lista) {
                    desenharUm(c, quadro, state);
                }
            }
            // Sparks of all captures go out in one batch after every aura.
            if (rodapeFagulhas) {
                faiscas(lista, state);
            }
        } finally {
            // restaurar and novoQuadro run even when drawing throws; the outer finally restores
            // polygon offset even when restaurar itself throws.
            try {
                restaurar();
                if (doMundo) {
                    AuraSilhuetaCaptura.novoQuadro();
                }
            } finally {
                RenderSystem.polygonOffset(fatorInicio, unidadesInicio);
                if (deslocavaInicio) {
                    RenderSystem.enablePolygonOffset();
                } else {
                    RenderSystem.disablePolygonOffset();
                }
            }
        }
    }

    /// As escolhas de qualidade do quadro.
    private record Qualidade(boolean baixa, boolean media, boolean efeitos, boolean reduzido,
                             boolean poucas, boolean transicaoSuave) {
    }

    /**
     * Any runtime exception while reading the option counts as false, so the transition keeps its
     * normal mode.
     */
    private static boolean semClaroes(Minecraft mc) {
        try {
            return mc.f_91066_.m_231935_().m_231551_();
        } catch (RuntimeException ignorado) {
            return false;
        }
    }

    /// Se a captura tem algo a desenhar e ocupa ao menos 10 pixels por bloco na tela.
    static boolean desenhavel(AuraSilhuetaCaptura.Captura c, int w, int h) {
        // Applies the same draw checks as the main pass ahead of time, so comporCena only sets up
        // targets when at least one capture will produce output.
        if (c == null || !c.valida()) {
            return false;
        }
        AuraSilhueta.Estado d = c.estado;
        AuraSilhuetaPaleta pal = d.paleta;
        if (pal == null) {
            // Without a palette, a capture is kept only for one of three reasons: shadow strength
            // above 0.002, body light with its shader ready, or a fury effect.
            if (TransformacaoSombra.forcaCaptura(c.jogador, c.parcial) <= 0.002F
                    && (!(d.luz > 0.002F) || !AuraSilhuetaShaders.corpoLuzPronto())
                    && !AuraSilhuetaFuria.desenha(c.jogador)) {
                return false;
            }
        } else if (pal.ehDivina() && (pal.divina == null || !AuraSilhuetaShaders.divinaPronta())) {
            return false;
        }
        // Overwrites the shared pv, so any pv value a caller set earlier is lost.
        pv.set(c.proj).mul(c.mv);
        float cx = (c.minX + c.maxX) * 0.5F;
        float cy = (c.minY + c.maxY) * 0.5F;
        float cz = (c.minZ + c.maxZ) * 0.5F;
        // Both the centre and a point one block to its side must project in front of the camera,
        // since a point behind gives no pixel distance.
        if (!tela(cx, cy, cz, w, h, telaCentro) || !tela(cx + 1.0F, cy, cz, w, h, telaLado)) {
            return false;
        }
        // Rejects captures smaller than 10 pixels per block: a centre at x 500 with its side point
        // at x 507 gives 7 and is skipped.
        return Math.max(1.0F, (float) Math.hypot(telaLado[0] - telaCentro[0], telaLado[1] - telaCentro[1])) >= 10.0F;
    }

    /// Quadrado da distância do centro da captura à câmera.
    private static float distancia2(AuraSilhuetaCaptura.Captura c) {
        // Only the order of these values matters, so the square root is skipped.
        float cx = (c.minX + c.maxX) * 0.5F;
        float cy = (c.minY + c.maxY) * 0.5F;
        float cz = (c.minZ + c.maxZ) * 0.5F;
        return cx * cx + cy * cy + cz * cz;
    }

    /* Scratch */

    private static final Matrix4f pv = new Matrix4f();
    /**
     * The scratch objects below are shared by every method and overwritten on each use; a value
     * such as telaCentro is only valid until the next tela call that writes the same array. They
     * rely on single-threaded use on the render thread.
     */
    private static final Matrix4f mvCamada = new Matrix4f();
    private static final Vector4f v4 = new Vector4f();
    private static final Vector4f v4Camada = new Vector4f();
    private static final float[] telaCentro = new float[3];
    private static final float[] telaPonta = new float[3];
    private static final float[] telaLado = new float[3];
    private static final float[] telaPes = new float[3];
    private static final float[] telaCabeca = new float[3];
    private static final float[] telaZ = new float[3];
    private static final float[] telaCanto = new float[3];
    private static final float[] FORMA = new float[4];
    private static final float[] CADENCIA = new float[4];
    private static final float[] CENTRO = new float[3];
    private static final float[] FRENTE = new float[3];
    private static final float[] PRIMARIO = new float[3];
    /// Retorno do [retangulo]: x, y, largura, altura.
    private static final int[] RET = new int[4];

    private static final Vector3f fV = new Vector3f();
    private static final Vector3f CIMA = new Vector3f();
    private static final Vector3f fvFaisca = new Vector3f();
    private static final Vector3f PRIM_V = new Vector3f();
    private static final Vector3f pocaPonto = new Vector3f();
    private static final Vector3f EIXO = new Vector3f();
    private static final Vector3f XL = new Vector3f();
    private static final Vector3f ZL = new Vector3f();
    private static final Vector3f TMP = new Vector3f();
    /**
     * Uniform names for the four ramp stops, index-matched with dv.rampa.
     */
    private static final String[] RAMPA = {"Rampa0", "Rampa1", "Rampa2", "Rampa3"};
    /**
     * Corners of the unit square, used for pool quad positions and as their -1..1 texture
     * coordinates.
     */
    private static final float[][] CANTOS = {{-1f, -1f}, {1f, -1f}, {1f, 1f}, {-1f, 1f}};

    /**
     * Cached quality record, rebuilt by comporLista only when a setting changes.
     */
    private static @Nullable Qualidade q;

    /// Profundidade NDC para o quadro de tela cheia: a menor entre um ponto recuado do centro e os
    /// cantos recuados da caixa; -1 quando a câmera está perto ou dentro da caixa.
    private static float profundidadeDoQuadro(AuraSilhuetaCaptura.Captura c, float cx, float cy,
                                              float cz, float distQuadro, int w, int h) {
        // Close to the box, the quad goes at NDC depth -1, the near plane, so with LEQUAL it
        // passes every depth test and the aura is never cut by the body's own depth.
        if (distQuadro <= 0.8F) {
            return -1.0F;
        }
        float[] res = telaZ;
        // Pulls the centre 0.6 toward the origin: at distance 5, k is 0.88 and the point ends up
        // at distance 4.4.
        float k = (distQuadro - 0.6F) / distQuadro;
        // If the pulled centre does not project, z starts at -1, and the min below keeps it there.
        float z = tela(cx * k, cy * k, cz * k, w, h, res) ? res[2] : -1.0F;
        // The three low bits of i pick min or max on X, Y and Z, covering all eight corners of the
        // box.
        for (int i = 0; i < 8; i++) {
            float sx = (i & 1) == 0 ? c.minX : c.maxX;
            float sy = (i & 2) == 0 ? c.minY : c.maxY;
            float sz = (i & 4) == 0 ? c.minZ : c.maxZ;
            float lenTopo = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            // A corner within 0.25 of the origin means the camera is practically inside the box,
            // so depth is disabled with -1.
            if (lenTopo <= 0.25F) {
                return -1.0F;
            }
            // Each corner moves 0.12 toward the origin: a corner at distance 2 is scaled by 0.94
            // to 1.88.
            float fTopo = (lenTopo - 0.12F) / lenTopo;
            if (!tela(sx * fTopo, sy * fTopo, sz * fTopo, w, h, res)) {
                return -1.0F;
            }
            z = Math.min(z, res[2]);
        }
        // The nearest of the nine points wins, clamped to the NDC range.
        return Math.max(-1.0F, Math.min(1.0F, z));
    }

    /**
     * Projects a point through pv into pixel x, pixel y and NDC depth. Points with clip w of 0.02
     * or less are at or behind the camera and return false. An NDC x of 0 maps to w / 2 pixels.
     */
    private static boolean tela(float x, float y, float z, int w, int h, float[] out) {
        v4.set(x, y, z, 1.0F);
        pv.transform(v4);
        if (v4.w <= 0.02F) {
            return false;
        }
        out[0] = (v4.x / v4.w * 0.5F + 0.5F) * w;
        out[1] = (v4.y / v4.w * 0.5F + 0.5F) * h;
        out[2] = v4.z / v4.w;
        return true;
    }

    /// O eixo pés-cabeça da pessoa, no mundo e na vista da aura.
    record Anatomia(
            double[] pesMundo,
            /** Pés na vista da aura. */
            Vector3f pesV,
            /** Cabeça na vista da aura. */
            Vector3f cabV,
            /** Direção normalizada pés-cabeça no mundo, ou {@code null} se o eixo é curto demais. */
            @Nullable float[] eixo,
            /** Comprimento do eixo em blocos. */
            float comprimento) {
    }

    /**
     * Chooses feet and head from the scene anchors first, then from the flight bones, then from
     * the capture origin plus body height. It returns both world and aura-view positions along
     * with the normalised axis.
     */
    private static Anatomia anatomia(AuraSilhuetaCaptura.Captura c) {
        double[] pes = null;
        double[] cabeca = null;
        if (c.cena != null) {
            Vec3 pT = c.cena.pes();
            Vec3 top = c.cena.cabeca();
            pes = new double[]{pT.f_82479_, pT.f_82480_, pT.f_82481_};
            cabeca = new double[]{top.f_82479_, top.f_82480_, top.f_82481_};
        } else {
            try {
                VooFx.Ancoras a = VooOssos.ancoras(c.entidade, null);
                // The bone anchors count only when both feet are present; otherwise this falls
                // back to the origin.
                if (a != null && a.pes() != null && a.pes().length >= 2 && a.pes()[0] != null && a.pes()[1] != null) {
                    double[] pE = a.pes()[0];
                    double[] pD = a.pes()[1];
                    // Feet are the midpoint of the two foot anchors.
                    pes = new double[]{(pE[0] + pD[0]) * 0.5, (pE[1] + pD[1]) * 0.5, (pE[2] + pD[2]) * 0.5};
                    if (a.centro() != null) {
                        double[] cn = a.centro();
                        // O centro é a meia altura: espelhado nos pés, dá a cabeça.
                        cabeca = new double[]{2.0 * cn[0] - pes[0], 2.0 * cn[1] - pes[1], 2.0 * cn[2] - pes[2]};
                    }
                }
            } catch (RuntimeException | LinkageError ignorada) {
                // A failure in the bone lookup discards partial results, so both fallbacks below
                // apply.
                pes = cabeca = null;
            }
        }
        if (pes == null) {
            pes = new double[]{c.origem.f_82479_, c.origem.f_82480_, c.origem.f_82481_};
        }
        if (cabeca == null) {
            // The head fallback sits straight above the feet, at least 0.5 blocks up even for very
            // short bodies.
            cabeca = new double[]{pes[0], pes[1] + Math.max(0.5, c.alturaCorpo()), pes[2]};
        }
        float ax = (float) (cabeca[0] - pes[0]);
        float ay = (float) (cabeca[1] - pes[1]);
        float az = (float) (cabeca[2] - pes[2]);
        float comp = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // Axes of 0.3 blocks or less get a null direction; the stored length is floored at 0.3, so
        // a 0.2 axis is reported as 0.3.
        float[] ex = comp > 0.3F ? new float[]{ax / comp, ay / comp, az / comp} : null;
        return new Anatomia(pes, naVista(c, pes), naVista(c, cabeca), ex, Math.max(0.3F, comp));
    }

    /**
     * Maps a world point into the aura view by subtracting the capture origin and applying c.pose.
     * It allocates new vectors because Anatomia keeps them past the next scratch use.
     */
    private static Vector3f naVista(AuraSilhuetaCaptura.Captura c, double[] p) {
        Vector4f v = new Vector4f((float) (p[0] - c.origem.f_82479_),
                (float) (p[1] - c.origem.f_82480_),
                (float) (p[2] - c.origem.f_82481_), 1.0F);
        c.pose.transform(v);
        return new Vector3f(v.x, v.y, v.z);
    }

    /**
     * Non-allocating variant for short-lived points, such as pool corners; it writes into out
     * through the v4Camada scratch.
     */
    private static Vector3f naVista(AuraSilhuetaCaptura.Captura c, double x, double y, double z, Vector3f out) {
        Vector4f v = v4Camada.set((float) (x - c.origem.f_82479_),
                (float) (y - c.origem.f_82480_),
                (float) (z - c.origem.f_82481_), 1.0F);
        c.pose.transform(v);
        return out.set(v.x, v.y, v.z);
    }

    /// Uma direção do mundo na vista da aura, normalizada.
    private static Vector3f direcaoNaVista(AuraSilhuetaCaptura.Captura c, float dx, float dy, float dz, Vector3f out) {
        out.set(dx, dy, dz);
        c.pose.transformDirection(out);
        float len = out.length();
        return len > 1.0e-6F ? out.div(len) : out.set(0.0F, 1.0F, 0.0F);
    }

    /* Uma captura */

    private static void desenharUm(AuraSilhuetaCaptura.Captura c, RenderTarget quadro, Qualidade q) {
        AuraSilhueta.Estado d = c.estado;
        AuraSilhuetaPaleta pal = d.paleta;
        int w = quadro.f_83915_;
        int h = quadro.f_83916_;
        // Every tela call below projects with this capture's matrices.
        pv.set(c.proj).mul(c.mv);
        Anatomia an = c.anatomia;
        // The flow is advanced on every draw, with the body axis (possibly null) and the
        // reduced-motion setting.
        AuraSilhueta.atualizarFluxo(d, an.eixo(), q.reduzido);

        // A transformação em sombra toma o lugar da aura.
        float trans = TransformacaoSombra.forca(c.jogador, c.parcial);
        // A shadow transformation replaces the whole aura, including the light and fury layers.
        if (trans > 0.002F) {
            desenharSombra(c, quadro, trans);
            return;
        }

        float cx = (c.minX + c.maxX) * 0.5F;
        float cy = (c.minY + c.maxY) * 0.5F;
        float cz = (c.minZ + c.maxZ) * 0.5F;
        // Off-screen or tiny captures are dropped with the same test as desenhavel.
        if (!tela(cx, cy, cz, w, h, telaCentro) || !tela(cx + 1.0F, cy, cz, w, h, telaLado)) {
            return;
        }

        // Pixels por bloco no centro da captura.
        float localPixel = Math.max(1.0F, (float) Math.hypot(telaLado[0] - telaCentro[0], telaLado[1] - telaCentro[1]));
        if (localPixel < 10.0F) {
            return;
        }

        // Direção do fluxo na tela, misturada com "para cima" quando ela encurta.
        Vector3f dirV = direcaoNaVista(c, d.dir[0], d.dir[1], d.dir[2], fV);
        float ldx = 0.0F;
        float ldy = 1.0F;
        float compEixoPx = localPixel;
        if (tela(cx + dirV.x, cy + dirV.y, cz + dirV.z, w, h, telaPonta)) {
            float ddx = telaPonta[0] - telaCentro[0];
            float ddy = telaPonta[1] - telaCentro[1];
            compEixoPx = (float) Math.hypot(ddx, ddy);
            float fr = Math.max(0.0F, Math.min(1.0F, (compEixoPx / localPixel - 0.10F) / 0.25F));
            float bx;
            float by;
            if (compEixoPx > 1.0e-4F) {
                bx = ddx / compEixoPx;
                by = ddy / compEixoPx;
            } else {
                bx = 0.0F;
                by = 1.0F;
            }
            float mx = bx * fr;
            float my = by * fr + (1.0F - fr);
            float md = (float) Math.hypot(mx, my);
            if (md > 1.0e-5F) {
                ldx = mx / md;
                ldy = my / md;
            } else {
                ldx = 0.0F;
                ldy = 1.0F;
            }
        }
        // If the feet do not project, they are placed 0.9 blocks' worth of pixels below the
        // centre.
        if (!tela(an.pesV().x, an.pesV().y, an.pesV().z, w, h, telaPes)) {
            telaPes[0] = telaCentro[0];
            telaPes[1] = telaCentro[1] - localPixel * 0.90F;
        }
        // Direção pés-cabeça na tela, misturada com a do fluxo quando ela encurta.
        float pbx = ldx;
        float pby = ldy;
        float comprimentoEixoPx = 0.0F;
        if (tela(an.cabV().x, an.cabV().y, an.cabV().z, w, h, telaCabeca)) {
            float ddx = telaCabeca[0] - telaPes[0];
            float ddy = telaCabeca[1] - telaPes[1];
            comprimentoEixoPx = (float) Math.hypot(ddx, ddy);
            // The body axis wins once it is long enough on screen. A 1.8-block body drawn 54
            // pixels long at 40 pixels per block gives 54 / 40 / 1.8 = 0.75, and (0.75 - 0.15) /
            // 0.30 clamps to 1, so the pose direction is fully the body axis.
            float fb = Math.max(0.0F, Math.min(1.0F, (comprimentoEixoPx / localPixel / an.comprimento() - 0.15F) / 0.30F));
            float bx;
            float by;
            if (comprimentoEixoPx > 1.0e-4F) {
                bx = ddx / comprimentoEixoPx;
                by = ddy / comprimentoEixoPx;
            } else {
                bx = ldx;
                by = ldy;
            }
            float mx = bx * fb + ldx * (1.0F - fb);
            float my = by * fb + ldy * (1.0F - fb);
            float md = (float) Math.hypot(mx, my);
            if (md > 1.0e-5F) {
                pbx = mx / md;
                pby = my / md;
            } else {
                pbx = ldx;
                pby = ldy;
            }
        }

        // Without a palette, only the body light is drawn, or failing that only the fury.
        if (pal == null) {
            if (d.luz > 0.002F) {
                desenharSoLuz(c, quadro, q, d, telaCentro, localPixel, dirV, w, h);
            } else {
                furiaSo(c, quadro, q, w, h);
            }
            return;
        }
        if (pal.ehDivina()) {
            // Verticality is the absolute cosine between the direction to the feet and world up,
            // both in the aura view; it is 0.5 when the feet sit at the view origin.
            Vector3f fUp = direcaoNaVista(c, 0.0F, 1.0F, 0.0F, CIMA);
            Vector3f pesV = an.pesV();
            float lp = pesV.length();
            float verticalidade = lp > 1.0e-4F ? Math.abs(pesV.x * fUp.x + pesV.y * fUp.y + pesV.z * fUp.z) / lp : 0.5F;
            desenharDivina(c, quadro, q, d, pal, telaCentro, localPixel, dirV, ldx, ldy, compEixoPx, telaPes, pbx, pby,
                    comprimentoEixoPx, cx, cy, cz, w, h, verticalidade);
            return;
        }
        float intensidade = d.intensidade;
        // field is intensity clamped to 0..1, used for the blur surge; intensidade itself may
        // exceed 1.
        float field = Math.max(0.0F, Math.min(1.0F, intensidade));
        float carga = AuraSilhueta.cargaDe(intensidade);
        float[] forma = AuraSilhueta.forma(d.ponta, FORMA);
        float plumaCalor = pal.campoAltura * forma[3];
        // With campoLargura 1, intensity 1, carga 0 and largura 0.2, the width is 1.6 + 0.5 + 0.35
        // = 2.45 blocks.
        float plumaGrossura = pal.campoLargura * 1.6F * (0.4F + 0.6F * intensidade) * (1.0F + 0.25F * carga) + pal.largura * 2.5F + 0.35F;
        float[] tr = d.transicao != null ? d.transicao.valores(q.transicaoSuave, TRANSICAO) : TRANSICAO_PARADA;
        // During a transition's growth, the width is floored by an ease-out curve: at tr[1] = 0.3,
        // t is 0.5, cresc is 0.75, and the floor is 0.45 + 2.10 * 0.75 = 2.025.
        if (tr[0] > 0.001F && tr[1] < 0.95F) {
            float t = Math.min(1.0F, tr[1] / 0.60F);
            float cresc = 1.0F - (1.0F - t) * (1.0F - t);
            plumaGrossura = Math.max(plumaGrossura, 0.45F + 2.10F * cresc);
        }
        float folgaLateral = plumaGrossura;
        // The rise is the larger of the heat plume and the stretch term, plus twice the palette
        // reach.
        float folgaSubida = Math.max(plumaCalor * 1.75F * (0.4F + 0.6F * intensidade) * (1.0F + 0.30F * carga),
                1.25F * d.estica * 1.35F) + pal.alcance * 2.0F;
        // A null rectangle means the padded box lies entirely off-screen, so nothing is drawn.
        int[] rct = retangulo(c, folgaLateral, dirV, folgaSubida, w, h);
        if (rct == null) {
            return;
        }
        int rx = rct[0];
        int ry = rct[1];
        int rw = rct[2];
        int rh = rct[3];
        float distQuadro = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        float profQuadro = profundidadeDoQuadro(c, cx, cy, cz, distQuadro, w, h);

        // Clears the mask's colour over the whole target; limparCorDaMascara turns scissoring off
        // first, so nothing from the previous capture leaks into this one.
        limparCorDaMascara();

        RenderSystem.enableScissor(rx, ry, rw, rh);
        // With body light, the mask depth is cleared and the whole body rasterises. Without it,
        // the scene depth of the rectangle is copied in, so parts hidden by the scene fail LEQUAL
        // and stay out of the mask.
        prepararProfundidadeDaMascara(d.luz > 0.002F, rx, ry, rw, rh);

        ShaderInstance mascaraSh = AuraSilhuetaShaders.mascara;
        // Set once for the shader; each batch overwrites ModelViewMat with its own matrix inside
        // the loop.
        mascaraSh.m_173356_("ModelViewMat").m_5679_(c.mv);
        mascaraSh.m_173356_("ProjMat").m_5679_(c.proj);
        Minecraft mc = Minecraft.m_91087_();
        for (Map.Entry<AuraSilhuetaCaptura.Material, BufferBuilder> e : c.lotes()) {
            BufferBuilder.RenderedBuffer buffer = e.getValue().m_231175_();
            ResourceLocation localTextura = e.getKey().textura();
            // Batches without a texture bind the missing-texture sprite and send UsaTextura 0.
            int binding = localTextura != null
                    ? mc.m_91097_().m_118506_(localTextura).m_117963_()
                    : MissingTextureAtlasSprite.m_118080_().m_117963_();
            mascaraSh.m_173350_("Sampler0", binding);
            mascaraSh.m_173356_("UsaTextura").m_5985_(localTextura != null ? 1.0F : 0.0F);
            mascaraSh.m_173356_("Cabelo").m_5985_(ehCabelo(localTextura) ? 1.0F : 0.0F);
            mascaraSh.m_173356_("ModelViewMat").m_5679_(e.getKey().modelView(c.mv, mvCamada));
            // State is set after the shader is applied, because applying it may change blend,
            // depth and cull state.
            aplicarLoteMascara(mascaraSh, binding);
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            // Depth writes follow the static mascaraEscreveProfundidade toggle in this path.
            RenderSystem.depthMask(mascaraEscreveProfundidade);
            RenderSystem.disableCull();
            RenderSystem.colorMask(true, true, true, true);
            desenharLoteMascara(buffer, e.getKey());
        }
        fecharMascara(mascaraSh);

        // Holes are punched only when there is no body light, since the light pass reads the full
        // mask.
        if (!(d.luz > 0.002F)) {
            SinalSobreAura.furarMascara(c.entidade);
        }

        // Scissor is turned off here because each blur pass sets its own window in its target's
        // scale.
        RenderSystem.disableScissor();

        // Sigmas do borrão em pixels, limitados e levemente crescentes com a intensidade.
        float surto = 0.85F + 0.15F * field;
        float s0 = Math.min(SIGMA_PERTO * localPixel, 36.0F) * surto;
        float s1 = Math.min(SIGMA_LONGE * localPixel, 120.0F) * surto;
        float s2 = Math.min(SIGMA_AMPLO * localPixel, 240.0F) * surto;
        float tapa = s0 / 2.83F;
        float tap1 = s1 / 2.83F;
        float tap2 = s2 / 2.83F;
        // Sets the base region used by the batched passes to trim their scissor windows.
        regiaoDaMascara(c, dirV, w, h);
        // A half-size reduction, then horizontal and vertical pairs at half, quarter and eighth
        // size. Each pass reads the previous one, so the blur widths accumulate.
        passe(b0, AuraSilhuetaShaders.reduz, rx, ry, rw, rh, w, mascara.m_83975_(),
                "Texel", 1.0F / w, 1.0F / h, false, 0f, 0f);
        passe(b1a, AuraSilhuetaShaders.borrao, rx, ry, rw, rh, w, b0.m_83975_(), "Passo", tapa / w, 0f, false, 0f, 0f);
        passe(b1b, AuraSilhuetaShaders.borrao, rx, ry, rw, rh, w, b1a.m_83975_(), "Passo", 0f, tapa / h, false, 0f, 0f);
        passe(b2a, AuraSilhuetaShaders.borrao, rx, ry, rw, rh, w, b1b.m_83975_(), "Passo", tap1 / w, 0f, false, 0f, 0f);
        passe(b2b, AuraSilhuetaShaders.borrao, rx, ry, rw, rh, w, b2a.m_83975_(), "Passo", 0f, tap1 / h, false, 0f, 0f);
        passe(b3a, AuraSilhuetaShaders.borrao, rx, ry, rw, rh, w, b2b.m_83975_(), "Passo", tap2 / w, 0f, false, 0f, 0f);
        passe(b3b, AuraSilhuetaShaders.borrao, rx, ry, rw, rh, w, b3a.m_83975_(), "Passo", 0f, tap2 / h, false, 0f, 0f);
        fecharPasses();

        // A cópia da cena só é necessária para o calor ou para a opacidade parcial.
        float calor = q.baixa || !q.efeitos || q.reduzido ? 0.0F : (d.calor ? pal.calor : 0.0F);
        // Only the aura rectangle of the frame is copied, and before the aura is drawn, so copia
        // holds the scene without this aura.
        if (calor > 0.0F || d.opacidade < 0.999F) {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, quadro.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copia.f_83920_);
            GlStateManager._glBlitFrameBuffer(rx, ry, rx + rw, ry + rh, rx, ry, rx + rw, ry + rh,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            // Unbinds the framebuffers; the frame is selected again right after.
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        }
        quadro.m_83947_(true);
        RenderSystem.enableScissor(rx, ry, rw, rh);

        // Picks one of four compose programs: plain or polished, each with or without the flight
        // variant.
        boolean usarPolida = AuraSilhuetaShaders.composicaoPolida != null
                && AuraSilhuetaTransicao.usaPolidaUI(intensidade, tr);
        boolean usarVoo = d.cometa > 0.001F && AuraSilhuetaShaders.composicaoVoo != null;
        ShaderInstance composicao = usarVoo
                ? (usarPolida && AuraSilhuetaShaders.composicaoPolidaVoo != null
                ? AuraSilhuetaShaders.composicaoPolidaVoo
                : AuraSilhuetaShaders.composicaoVoo)
                : (usarPolida ? AuraSilhuetaShaders.composicaoPolida : AuraSilhuetaShaders.composicao);
        composicao.m_173350_("Mascara", mascara.m_83975_());
        composicao.m_173350_("Borrao", b1b.m_83975_());
        composicao.m_173350_("Halo", b2b.m_83975_());
        composicao.m_173350_("Amplo", b3b.m_83975_());
        composicao.m_173350_("Cena", copia.m_83975_());
        composicao.m_173356_("Tela").m_7971_(w, h);
        composicao.m_173356_("Corpo").m_5805_(telaCentro[0], telaCentro[1], localPixel, an.comprimento());
        // Radii in body units: the first sigma alone, then s0 and s1 added in quadrature because
        // chained Gaussians combine that way; sigmas of 5 and 16 give about 16.76.
        composicao.m_173356_("Medidas").m_5805_(s0 / localPixel, (float) Math.sqrt(s0 * s0 + s1 * s1) / localPixel, telaPes[0], telaPes[1]);
        // The last component is the flow axis's on-screen length in blocks, capped at 1.
        composicao.m_173356_("Eixo").m_5805_(ldx, ldy, d.rastro, Math.min(1.0F, compEixoPx / localPixel));
        composicao.m_173356_("Pose").m_5805_(pbx, pby, Math.max(0.5F, comprimentoEixoPx / localPixel), d.estica);
        // Reduced motion slows time to 60 percent and removes the surge.
        composicao.m_173356_("Tempo").m_5805_(
                q.reduzido ? d.tempo * 0.6F : d.tempo,
                q.reduzido ? 0.0F : d.surto,
                d.pulso,
                d.semente);
        composicao.m_173356_("CorFundo").m_5805_(pal.fundo[0], pal.fundo[1], pal.fundo[2], pal.fundo[3]);
        // Low quality zeroes the middle layer's alpha; further down it also drops the cells and,
        // with reduced motion, the instability.
        composicao.m_173356_("CorMeio").m_5805_(pal.meio[0], pal.meio[1], pal.meio[2], q.baixa ? 0f : pal.meio[3]);
        composicao.m_173356_("CorNucleo").m_5805_(pal.nucleo[0], pal.nucleo[1], pal.nucleo[2], pal.nucleo[3]);
        composicao.m_173356_("CorContorno").m_5805_(pal.contorno[0], pal.contorno[1], pal.contorno[2], d.contorno ? pal.contorno[3] : 0f);
        composicao.m_173356_("CorAro").m_5805_(pal.aro[0], pal.aro[1], pal.aro[2], d.aro ? pal.aro[3] : 0f);
        composicao.m_173356_("CorVasto").m_5805_(pal.vasto[0], pal.vasto[1], pal.vasto[2], pal.vasto[3]);
        composicao.m_173356_("CorFranja").m_5805_(pal.franja[0], pal.franja[1], pal.franja[2], pal.franja[3]);
        composicao.m_173356_("Chama").m_5805_(pal.alcance, pal.largura, intensidade, pal.velocidade);
        composicao.m_173356_("Estilo").m_5805_(pal.estrias, q.baixa ? 0f : pal.celulas, q.reduzido ? 0f : pal.instabilidade, pal.sobre);
        // Spark size grows 0.008 per pixel per block, clamped to 1..2.4; 200 pixels per block
        // gives 1.6.
        float sTam = Math.max(1.0F, Math.min(2.4F, localPixel * 0.008F));
        // The last component is the quality tier: 0 low, 1 medium, 2 high.
        composicao.m_173356_("Efeitos").m_5805_(sTam, calor, d.brilhoCorpo, q.baixa ? 0f : (q.media ? 1f : 2f));
        composicao.m_173356_("Campo").m_5805_(pal.campoLargura, plumaCalor,
                (float) Math.sqrt(s0 * s0 + s1 * s1 + s2 * s2) / localPixel, pal.cabelo);
        composicao.m_173356_("Forma").m_5805_(forma[0], forma[1], forma[2], 0f);
        composicao.m_173356_("Ondas").m_5805_(q.reduzido ? pal.ondas[0] * 0.6F : pal.ondas[0], pal.ondas[1], pal.ondas[2], pal.ondas[3]);
        composicao.m_173356_("Iris").m_5805_(pal.iris[0], pal.iris[1], pal.iris[2], pal.iris[3]);

        if (usarVoo) {
            cometa(composicao, c, d, cx, cy, cz, dirV, w, h);
        }
        // Only the polished programs take the transition uniforms, with the same verticality
        // measure as the divine path.
        if (composicao == AuraSilhuetaShaders.composicaoPolida || composicao == AuraSilhuetaShaders.composicaoPolidaVoo) {
            Vector3f fUp2 = direcaoNaVista(c, 0.0F, 1.0F, 0.0F, CIMA);
            Vector3f pesV2 = an.pesV();
            float lp2 = pesV2.length();
            float vert2 = lp2 > 1.0e-4F ? Math.abs(pesV2.x * fUp2.x + pesV2.y * fUp2.y + pesV2.z * fUp2.z) / lp2 : 0.5F;
            composicao.m_173356_("Transicao").m_5805_(tr[0], tr[1], tr[2], tr[3]);
            composicao.m_173356_("Transicao2").m_5805_(tr[4], vert2, d.chao, tr[5]);
        }

        // Mote density is scaled by quality and halved with fewer particles: medium with fewer
        // particles gives 0.8 * 0.5 = 0.4 of the palette's amount.
        float motas = !d.faiscas ? 0.0F
                : pal.motas * (q.baixa ? 0.5F : (q.media ? 0.8F : 1.0F)) * (q.poucas ? 0.5F : 1.0F);
        // Scene captures carry their own camera; world captures use the game camera's position.
        Vec3 camera = c.cena != null
                ? c.cena.camera()
                : mc.f_91063_.m_109153_().m_90583_();
        float vista = q.reduzido ? 0.0F
                : AuraSilhueta.vista(d, camera.f_82479_, camera.f_82481_, c.origem.f_82479_, c.origem.f_82481_);
        composicao.m_173356_("Vida").m_5805_(d.fluxo, d.noite, vista, motas);
        // O retângulo em que a máscara foi desenhada, alargado nas bordas da tela.
        composicao.m_173356_("Recorte").m_5805_(rx == 0 ? -64F : rx, ry == 0 ? -64F : ry,
                rx + rw >= w ? w + 64F : rx + rw, ry + rh >= h ? h + 64F : ry + rh);

        // Colour blends as premultiplied (ONE, ONE_MINUS_SRC_ALPHA), while ZERO/ONE keeps the
        // frame's alpha unchanged. The depth test without writes at profQuadro lets scene geometry
        // in front of the box hide the aura.
        composicao.m_173363_();
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        quadro(profQuadro);
        composicao.m_173362_();
        RenderSystem.disableScissor();
        // Partial opacity blends the saved scene back in; an opacity of 0.7 blends copia in with
        // weight 0.3.
        if (d.opacidade < 0.999F) {
            misturaDeVolta(quadro, rx, ry, rw, rh, 1.0F - d.opacidade);
        }
        // Body light and fury are layered on top of the composed aura, in that order.
        if (d.luz > 0.002F) {
            corpoLuz(c, quadro, q, d, telaCentro, localPixel, rx, ry, rw, rh, w, h);
        }
        furiaPorCima(c, quadro, q, w, h);
    }

    /* A fúria */

    private static final float[] FURIA_A = new float[3];
    private static final float[] FURIA_B = new float[3];

    /// Fúria sem aura: desenha a própria máscara e compõe só a fúria.
    private static void furiaSo(AuraSilhuetaCaptura.Captura c, RenderTarget quadro, Qualidade q, int w, int h) {
        // Fury with no aura draws its own mask, since no aura pass has filled it.
        if (!AuraSilhuetaFuria.desenhaAgora(c.jogador) || AuraSilhuetaFuria.shader() == null) {
            return;
        }

        // Reuses the CIMA scratch as world up with no rise, so the rectangle is just the box
        // widened by the fury margin.
        int[] rct = retangulo(c, AuraSilhuetaFuria.margem(c.jogador), CIMA.set(0.0F, 1.0F, 0.0F), 0.0F, w, h);
        if (rct == null) {
            return;
        }
        int rx = rct[0];
        int ry = rct[1];
        int rw = rct[2];
        int rh = rct[3];

        limparCorDaMascara();
        RenderSystem.enableScissor(rx, ry, rw, rh);
        // Scene depth is copied into the rectangle, so the fury mask excludes parts of the body
        // the scene hides.
        prepararProfundidadeDaMascara(false, rx, ry, rw, rh);

        ShaderInstance mascaraSh = AuraSilhuetaShaders.mascara;
        mascaraSh.m_173356_("ModelViewMat").m_5679_(c.mv);
        mascaraSh.m_173356_("ProjMat").m_5679_(c.proj);
        Minecraft mc = Minecraft.m_91087_();
        for (Map.Entry<AuraSilhuetaCaptura.Material, BufferBuilder> e : c.lotes()) {
            BufferBuilder.RenderedBuffer buffer = e.getValue().m_231175_();
            ResourceLocation localTextura = e.getKey().textura();
            int binding = localTextura != null
                    ? mc.m_91097_().m_118506_(localTextura).m_117963_()
                    : MissingTextureAtlasSprite.m_118080_().m_117963_();
            mascaraSh.m_173350_("Sampler0", binding);
            mascaraSh.m_173356_("UsaTextura").m_5985_(localTextura != null ? 1.0F : 0.0F);
            mascaraSh.m_173356_("Cabelo").m_5985_(ehCabelo(localTextura) ? 1.0F : 0.0F);
            mascaraSh.m_173356_("ModelViewMat").m_5679_(e.getKey().modelView(c.mv, mvCamada));
            aplicarLoteMascara(mascaraSh, binding);
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(mascaraEscreveProfundidade);
            RenderSystem.disableCull();
            RenderSystem.colorMask(true, true, true, true);
            desenharLoteMascara(buffer, e.getKey());
        }
        fecharMascara(mascaraSh);

        // Holes are always punched here, because this path never carries body light.
        SinalSobreAura.furarMascara(c.entidade);

        RenderSystem.disableScissor();
        furiaCompor(c, quadro, q, w, h, rx, ry, rw, rh);
    }

    /// Fúria por cima da aura, usando a máscara já desenhada.
    private static void furiaPorCima(AuraSilhuetaCaptura.Captura c, RenderTarget quadro, Qualidade q, int w, int h) {
        // Reuses the mask that the aura pass has just drawn for this capture, without rasterising
        // it again.
        if (!AuraSilhuetaFuria.desenhaAgora(c.jogador) || AuraSilhuetaFuria.shader() == null) {
            return;
        }
        int[] rct = retangulo(c, AuraSilhuetaFuria.margem(c.jogador), CIMA.set(0.0F, 1.0F, 0.0F), 0.0F, w, h);
        if (rct == null) {
            return;
        }
        furiaCompor(c, quadro, q, w, h, rct[0], rct[1], rct[2], rct[3]);
    }

    private static void furiaCompor(AuraSilhuetaCaptura.Captura c, RenderTarget quadro, Qualidade q,
                                    int w, int h, int rx, int ry, int rw, int rh) {
        ShaderInstance sh = AuraSilhuetaFuria.shader();
        // A null mask means no target exists yet, so there is nothing to sample.
        if (sh == null || mascara == null) {
            return;
        }

        // Projection and centre are recomputed into its own FURIA arrays, so this does not depend
        // on, or overwrite, the caller's scratch values.
        pv.set(c.proj).mul(c.mv);
        float cx = (c.minX + c.maxX) * 0.5F;
        float cy = (c.minY + c.maxY) * 0.5F;
        float cz = (c.minZ + c.maxZ) * 0.5F;
        if (!tela(cx, cy, cz, w, h, FURIA_A) || !tela(cx + 1.0F, cy, cz, w, h, FURIA_B)) {
            return;
        }
        float localPixel = Math.max(1.0F, (float) Math.hypot(FURIA_B[0] - FURIA_A[0], FURIA_B[1] - FURIA_A[1]));
        float distQuadro = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        float profQuadro = profundidadeDoQuadro(c, cx, cy, cz, distQuadro, w, h);

        quadro.m_83947_(true);

        RenderSystem.enableScissor(rx, ry, rw, rh);
        sh.m_173350_("Mascara", mascara.m_83975_());
        // When uniformes returns false, the draw is skipped and the scissor is switched off before
        // returning.
        if (!AuraSilhuetaFuria.uniformes(sh, c.jogador, w, h, FURIA_A[0], FURIA_A[1], localPixel,
                rx, ry, rw, rh, q.baixa ? 0 : (q.media ? 1 : 2), q.reduzido)) {
            RenderSystem.disableScissor();
            return;
        }
        sh.m_173363_();
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        quadro(profQuadro);
        sh.m_173362_();
        RenderSystem.disableScissor();
    }

    /* A sombra */

    private static void desenharSombra(AuraSilhuetaCaptura.Captura c, RenderTarget quadro, float trans) {
        // Shadow transformation: rasterises the full body into the mask with its own depth, then
        // has the shadow shader compare the body depth with the scene depth over the whole screen.
        ShaderInstance sh = TransformacaoSombra.shader;
        if (sh == null) {
            return;
        }
        limparCorDaMascara();
        // Depth is cleared over the whole mask (scissor is off), so the body's own depth is
        // recorded without scene occlusion.
        limparProfundidadeDaMascara();
        ShaderInstance mascaraSh = AuraSilhuetaShaders.mascara;
        mascaraSh.m_173356_("ModelViewMat").m_5679_(c.mv);
        mascaraSh.m_173356_("ProjMat").m_5679_(c.proj);
        Minecraft mc = Minecraft.m_91087_();
        for (Map.Entry<AuraSilhuetaCaptura.Material, BufferBuilder> e : c.lotes()) {
            ResourceLocation localTextura = e.getKey().textura();
            int binding = localTextura != null
                    ? mc.m_91097_().m_118506_(localTextura).m_117963_()
                    : MissingTextureAtlasSprite.m_118080_().m_117963_();
            mascaraSh.m_173350_("Sampler0", binding);
            mascaraSh.m_173356_("UsaTextura").m_5985_(localTextura != null ? 1.0F : 0.0F);
            mascaraSh.m_173356_("Cabelo").m_5985_(ehCabelo(localTextura) ? 1.0F : 0.0F);
            mascaraSh.m_173356_("ModelViewMat").m_5679_(e.getKey().modelView(c.mv, mvCamada));
            // Each batch applies the shader in full, outside the batched mask path, so
            // mascaraAberta is not involved here.
            mascaraSh.m_173363_();
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            // Depth writes are forced on because the shader samples the mask's depth as
            // ProfundidadeCorpo.
            RenderSystem.depthMask(true);
            RenderSystem.disableCull();
            RenderSystem.colorMask(true, true, true, true);
            desenharLoteMascara(e.getValue().m_231175_(), e.getKey());
        }
        mascaraSh.m_173362_();

        quadro.m_83947_(true);
        sh.m_173350_("Mascara", mascara.m_83975_());
        sh.m_173350_("ProfundidadeCorpo", mascara.m_83980_());
        sh.m_173350_("ProfundidadeCena", profundidadeCena.m_83980_());
        float local = TransformacaoFundo.profundidadeNdc();
        // NaN means no backdrop depth and is sent as -1; otherwise NDC is mapped to 0..1, so 0.2
        // becomes 0.6.
        sh.m_173356_("ProfundidadeFundo").m_5985_(Float.isNaN(local) ? -1.0F : local * 0.5F + 0.5F);
        sh.m_173356_("Forca").m_5985_(trans);
        sh.m_173363_();
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        // No depth test and no scissor: the shadow quad covers the screen, and occlusion is
        // decided inside the shader.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        quadro(0.0F);
        sh.m_173362_();
    }

    /* A aura divina */

    private static final Vector3f FV_PATAMAR = new Vector3f();

    private static void desenharDivina(AuraSilhuetaCaptura.Captura c, RenderTarget quadro, Qualidade q,
                                       AuraSilhueta.Estado d, AuraSilhuetaPaleta pal, float[] centroTela,
                                       float localPixel, Vector3f dirV, float ex, float ey, float compEixoPx,
                                       float[] pesTela, float pbx, float pby, float compCorpoPx, float cx, float cy,
                                       float cz, int w, int h, float verticalidade) {
        // Divine palette draw. A level profile (patamar) or a solar program may replace the
        // shader. The mask is blurred one level further with the vasto shader, and the scene copy
        // may feed heat or the front pass.
        AuraSilhuetaDivina div = pal.divina;
        boolean usarVoo = d.cometa > 0.001F && AuraSilhuetaShaders.divinaVoo != null;
        ShaderInstance sh = usarVoo ? AuraSilhuetaShaders.divinaVoo : AuraSilhuetaShaders.divina;
        ShaderInstance vasto = AuraSilhuetaShaders.vasto;
        if (div == null || sh == null || vasto == null) {
            return;
        }
        // A level profile is used only if its shader is loaded; otherwise it is dropped, along
        // with its direction flip.
        AuraPatamar.Quadro patamar = AuraSilhuetaBrasa.crescimento(AuraPatamar.quadro(pal, d, c.jogador, q.reduzido));
        if (patamar != null) {
            ShaderInstance shPatamar = usarVoo ? AuraSilhuetaShaders.patamarVoo : AuraSilhuetaShaders.patamar;
            if (shPatamar != null) {
                sh = shPatamar;
            } else {
                patamar = null;
            }
            // Patamar que desce inverte o sentido do fluxo.
            if (patamar != null && patamar.desce) {
                // The flip goes through FV_PATAMAR, so the caller's fV scratch vector is left
                // unchanged.
                dirV = FV_PATAMAR.set(dirV).negate();
                ex = -ex;
                ey = -ey;
            }
        }
        // A solar program overrides the shader and turns off the flight variant, so the comet
        // uniforms are not sent to it.
        ShaderInstance solar = patamar != null
                ? AuraSilhuetaSolar.programa(pal, c, d, patamar, localPixel, q.reduzido) : null;
        if (solar != null) {
            sh = solar;
            usarVoo = false;
        }
        float intensidade = d.intensidade;
        float field = Math.max(0.0F, Math.min(1.0F, intensidade));
        float carga = AuraSilhueta.cargaDe(intensidade);
        // Palette data resolved for the current charge level.
        AuraSilhuetaDivina dv = div.naCarga(carga);
        float[] forma = AuraSilhueta.formaDivina(d.ponta, d.coluna, intensidade, dv.coluna,
                dv.respira, q.reduzido, d.opacidade, FORMA);
        float coluna = forma[1];
        float[] tr = d.transicao != null ? d.transicao.valores(q.transicaoSuave, TRANSICAO) : TRANSICAO_PARADA;
        float entrada = tr[0];
        // At intensity 1, with carga, column and entrance all 0, the side reach is exactly
        // lingua[1] and the height below is exactly lingua[0].
        float lingLado = dv.lingua[1] * (0.45F + 0.55F * intensidade) * (1.0F + 0.22F * carga)
                * (1.0F + 0.25F * coluna) * (1.0F + 0.1F * entrada);
        float lingAlto = dv.lingua[0] * (0.4F + 0.6F * intensidade) * (1.0F + 0.35F * carga) * (1.0F + 1.6F * coluna)
                * (1.0F + 0.45F * entrada);
        // A level profile with a relative height floors the tongue height so it scales with
        // charge.
        if (patamar != null && patamar.alturaRelativa > 0.0F) {
            lingAlto = Math.max(lingAlto,
                    dv.lingua[0] * (1.0F + (patamar.alturaRelativa - 1.0F) * carga) * (1.0F + 0.45F * entrada)
                            * 1.05F);
        }
        float subida = lingAlto * AuraSilhuetaBrasa.altura;
        // The lateral margin covers the tongues widened by both lobe weights, or the field width,
        // whichever is larger, plus a column term.
        float folgaLateral = Math.max(lingLado * (1.9F + dv.lobos[0] * 1.2F + dv.lobos[1] * 1.45F),
                dv.campo[0] * 1.3F) + 0.35F + 0.6F * coluna;
        // The same transition-growth floor as the plain aura.
        if (entrada > 0.001F && tr[1] < 0.95F) {
            float t = Math.min(1.0F, tr[1] / 0.60F);
            folgaLateral = Math.max(folgaLateral, 0.45F + 2.10F * (1.0F - (1.0F - t) * (1.0F - t)));
        }
        // The level's ground radius can only widen the margin.
        if (patamar != null && patamar.raioChao > folgaLateral) {
            folgaLateral = patamar.raioChao;
        }
        if (solar != null) {
            subida = Math.max(subida, AuraSilhuetaSolar.altura * (1.0F + 0.45F * entrada));
            folgaLateral = Math.max(folgaLateral, AuraSilhuetaSolar.lado);
        }
        // The rise multiplies the tongue height by stretch and trail factors, with the tail only
        // growing it as rastro rises. The stretch term is a floor, and the field's second
        // component is added on top.
        int[] rct = retangulo(c, folgaLateral, dirV,
                Math.max(subida * 1.45F * 1.75F * (0.5F + 0.5F * d.estica + 0.5F * d.rastro)
                        * (1.0F + (dv.cauda - 1.0F) * d.rastro), 1.25F * d.estica * 1.35F) + dv.campo[1],
                w, h);
        if (rct == null) {
            return;
        }
        int rx = rct[0];
        int ry = rct[1];
        int rw = rct[2];
        int rh = rct[3];
        float distQuadro = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        float profQuadro = profundidadeDoQuadro(c, cx, cy, cz, distQuadro, w, h);

        limparCorDaMascara();
        RenderSystem.enableScissor(rx, ry, rw, rh);
        // As in the plain path, body light clears the depth and otherwise the scene depth is
        // copied into the rectangle.
        prepararProfundidadeDaMascara(d.luz > 0.002F, rx, ry, rw, rh);

        ShaderInstance mascaraSh = AuraSilhuetaShaders.mascara;
        mascaraSh.m_173356_("ModelViewMat").m_5679_(c.mv);
        mascaraSh.m_173356_("ProjMat").m_5679_(c.proj);
        Minecraft mc = Minecraft.m_91087_();
        for (Map.Entry<AuraSilhuetaCaptura.Material, BufferBuilder> e : c.lotes()) {
            BufferBuilder.RenderedBuffer buffer = e.getValue().m_231175_();
            ResourceLocation localTextura = e.getKey().textura();
            int binding = localTextura != null
                    ? mc.m_91097_().m_118506_(localTextura).m_117963_()
                    : MissingTextureAtlasSprite.m_118080_().m_117963_();
            mascaraSh.m_173350_("Sampler0", binding);
            mascaraSh.m_173356_("UsaTextura").m_5985_(localTextura != null ? 1.0F : 0.0F);
            mascaraSh.m_173356_("Cabelo").m_5985_(ehCabelo(localTextura) ? 1.0F : 0.0F);
            mascaraSh.m_173356_("ModelViewMat").m_5679_(e.getKey().modelView(c.mv, mvCamada));
            aplicarLoteMascara(mascaraSh, binding);
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(mascaraEscreveProfundidade);
            RenderSystem.disableCull();
            RenderSystem.colorMask(true, true, true, true);
            desenharLoteMascara(buffer, e.getKey());
        }
        fecharMascara(mascaraSh);
        if (!(d.luz > 0.002F)) {
            SinalSobreAura.furarMascara(c.entidade);
        }
        RenderSystem.disableScissor();

        float surto = 0.85F + 0.15F * field;
        float s0 = Math.min(SIGMA_PERTO * localPixel, 36.0F) * surto;
        float s1 = Math.min(SIGMA_LONGE * localPixel, 120.0F) * surto;
        float s2 = Math.min(SIGMA_AMPLO * localPixel, 240.0F) * surto;
        // The outer sigma is floored at 40 pixels, so a small body at 50 pixels per block still
        // gets 40 rather than 20.
        float s3 = Math.min(Math.max(SIGMA_VASTO * localPixel, 40.0F), 360.0F) * surto;
        float tapa = s0 / 2.83F;
        float tap1 = s1 / 2.83F;
        float tap2 = s2 / 2.83F;
        float tap3 = s3 / 2.83F;
        regiaoDaMascara(c, dirV, w, h);
        passe(b0, AuraSilhuetaShaders.reduz, rx, ry, rw, rh, w, mascara.m_83975_(), "Texel",
                1.0F / w, 1.0F / h, false, 0f, 0f);
        passe(b1a, AuraSilhuetaShaders.borrao, rx, ry, rw, rh, w, b0.m_83975_(), "Passo", tapa / w, 0f, false, 0f, 0f);
        passe(b1b, AuraSilhuetaShaders.borrao, rx, ry, rw, rh, w, b1a.m_83975_(), "Passo", 0f, tapa / h, false, 0f, 0f);
        passe(b2a, AuraSilhuetaShaders.borrao, rx, ry, rw, rh, w, b1b.m_83975_(), "Passo", tap1 / w, 0f, false, 0f, 0f);
        passe(b2b, AuraSilhuetaShaders.borrao, rx, ry, rw, rh, w, b2a.m_83975_(), "Passo", 0f, tap1 / h, false, 0f, 0f);
        passe(b3a, AuraSilhuetaShaders.borrao, rx, ry, rw, rh, w, b2b.m_83975_(), "Passo", tap2 / w, 0f, false, 0f, 0f);
        passe(b3b, AuraSilhuetaShaders.borrao, rx, ry, rw, rh, w, b3a.m_83975_(), "Passo", 0f, tap2 / h, false, 0f, 0f);
        // The fourth level runs at sixteenth size with the vasto shader and also sends Codifica:
        // (0, 1) on the horizontal pass and (1, 1) on the vertical one.
        passe(b4a, vasto, rx, ry, rw, rh, w, b3b.m_83975_(), "Passo", tap3 / w, 0f, true, 0f, 1f);
        passe(b4b, vasto, rx, ry, rw, rh, w, b4a.m_83975_(), "Passo", 0f, tap3 / h, true, 1f, 1f);
        fecharPasses();

        float calor = !q.baixa && q.efeitos && !q.reduzido && d.calor ? dv.calor : 0.0F;
        // The front pass samples copia, so it also requires the scene copy below.
        boolean outroNaFrente = outroNaFrente(c);
        if (calor > 0.0F || outroNaFrente) {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, quadro.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copia.f_83920_);
            GlStateManager._glBlitFrameBuffer(rx, ry, rx + rw, ry + rh, rx, ry, rx + rw, ry + rh,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        }
        quadro.m_83947_(true);
        RenderSystem.enableScissor(rx, ry, rw, rh);
        sh.m_173350_("Mascara", mascara.m_83975_());
        sh.m_173350_("Borrao", b1b.m_83975_());
        sh.m_173350_("Halo", b2b.m_83975_());
        sh.m_173350_("Amplo", b3b.m_83975_());
        sh.m_173350_("Vasto", b4b.m_83975_());
        sh.m_173350_("Cena", copia.m_83975_());
        sh.m_173356_("Tela").m_7971_(w, h);
        // The body length is sent as a fixed 1.8 here, not the anatomy length used by the plain
        // path.
        sh.m_173356_("Corpo").m_5805_(centroTela[0], centroTela[1], localPixel, 1.8F);
        sh.m_173356_("Medidas").m_5805_(s0 / localPixel, (float) Math.sqrt(s0 * s0 + s1 * s1) / localPixel, pesTela[0], pesTela[1]);
        // Combined radii of three and of four blur levels in body units, added in quadrature like
        // Medidas.
        sh.m_173356_("Sigmas").m_5805_(
                (float) Math.sqrt(s0 * s0 + s1 * s1 + s2 * s2) / localPixel,
                (float) Math.sqrt(s0 * s0 + s1 * s1 + s2 * s2 + s3 * s3) / localPixel, 0f, 0f);
        sh.m_173356_("Eixo").m_5805_(ex, ey, d.rastro, Math.min(1.0F, compEixoPx / localPixel));
        sh.m_173356_("Pose").m_5805_(pbx, pby, Math.max(0.5F, compCorpoPx / localPixel), d.estica);
        // Reduced motion slows both time channels to 60 percent.
        sh.m_173356_("Tempo").m_5805_(
                q.reduzido ? d.tempo * 0.6F : d.tempo,
                q.reduzido ? d.desenho * 0.6F : d.desenho,
                d.pulso,
                d.semente);
        for (int i = 0; i < 4; i++) {
            sh.m_173356_(RAMPA[i]).m_5805_(dv.rampa[i][0], dv.rampa[i][1], dv.rampa[i][2], dv.rampa[i][3]);
        }
        sh.m_173356_("CorVao").m_5805_(dv.vao[0], dv.vao[1], dv.vao[2], dv.vao[3]);
        // Low quality halves the glow's alpha.
        sh.m_173356_("CorBrilho").m_5805_(dv.brilho[0], dv.brilho[1], dv.brilho[2],
                dv.brilho[3] * (q.baixa ? 0.5F : 1.0F));
        sh.m_173356_("CorAro").m_5805_(dv.aro[0], dv.aro[1], dv.aro[2], d.aro ? dv.aro[3] : 0f);
        sh.m_173356_("CorContorno").m_5805_(dv.contorno[0], dv.contorno[1], dv.contorno[2],
                d.contorno ? dv.contorno[3] : 0f);
        sh.m_173356_("CorLinha").m_5805_(dv.linha[0], dv.linha[1], dv.linha[2], dv.linha[3]);
        sh.m_173356_("CorCabelo").m_5805_(dv.corCabelo[0], dv.corCabelo[1], dv.corCabelo[2], dv.corCabelo[3]);
        sh.m_173356_("CorParticula").m_5805_(dv.particula[0], dv.particula[1], dv.particula[2],
                dv.particula[3] * (q.reduzido ? 0.5F : 1.0F));
        sh.m_173356_("Lingua").m_5805_(dv.lingua[0], dv.lingua[1], intensidade, dv.lingua[2]);
        sh.m_173356_("Fogo").m_5805_(dv.fogo[0], dv.fogo[1], dv.fogo[2],
                q.reduzido ? dv.fogo[3] * 0.7F : dv.fogo[3]);
        sh.m_173356_("Luz").m_5805_(dv.luz[0], dv.luz[1], dv.luz[2], dv.luz[3]);
        float[] traco = AuraSilhueta.cadencia(dv.traco, q.reduzido, CADENCIA);
        sh.m_173356_("Traco").m_5805_(traco[0], traco[1], traco[2], traco[3]);
        sh.m_173356_("Borda").m_5805_(dv.borda[0], dv.borda[1], dv.borda[2], dv.borda[3]);
        sh.m_173356_("Lobos").m_5805_(dv.lobos[0], dv.lobos[1], dv.lobos[2],
                q.reduzido ? dv.lobos[3] * 0.5F : dv.lobos[3]);
        sh.m_173356_("Bandas").m_5805_(dv.bandas[0], dv.bandas[1], dv.bandas[2], dv.bandas[3]);
        sh.m_173356_("Eletrico").m_5805_(dv.eletrico[0], dv.eletrico[1], dv.eletrico[2], dv.eletrico[3]);
        sh.m_173356_("Particulas").m_5805_(dv.particulas[0], dv.particulas[1], dv.particulas[2], dv.particulas[3]);
        sh.m_173356_("Forma").m_5805_(forma[0], forma[1], forma[2], forma[3]);
        sh.m_173356_("Campo").m_5805_(dv.campo[0], dv.campo[1], dv.cauda, dv.cabelo);
        float sTam = Math.max(1.0F, Math.min(2.4F, localPixel * 0.008F));
        sh.m_173356_("Efeitos").m_5805_(sTam, calor, Math.max(d.brilhoCorpo, dv.brilhoCorpo),
                q.baixa ? 0f : (q.media ? 1f : 2f));
        // Unlike the plain path, mote density here has no palette factor, only the quality and
        // particle settings.
        float motas = !d.faiscas ? 0.0F
                : (q.baixa ? 0.5F : (q.media ? 0.8F : 1.0F)) * (q.poucas ? 0.5F : 1.0F);
        Vec3 camera = c.cena != null ? c.cena.camera() : mc.f_91063_.m_109153_().m_90583_();
        float vista = q.reduzido ? 0.0F
                : AuraSilhueta.vista(d, camera.f_82479_, camera.f_82481_, c.origem.f_82479_, c.origem.f_82481_);
        sh.m_173356_("Vida").m_5805_(d.fluxo, d.noite, vista, motas);
        sh.m_173356_("Recorte").m_5805_(rx == 0 ? -64F : rx, ry == 0 ? -64F : ry,
                rx + rw >= w ? w + 64F : rx + rw, ry + rh >= h ? h + 64F : ry + rh);
        sh.m_173356_("Transicao").m_5805_(tr[0], tr[1], tr[2], tr[3]);
        sh.m_173356_("Transicao2").m_5805_(tr[4], verticalidade, d.chao, tr[5]);
        // Level, ember and solar uniforms are applied after the common ones.
        if (patamar != null) {
            patamar.aplicar(sh);
        }
        AuraSilhuetaBrasa.uniformes(sh, dv, intensidade, q.baixa);
        if (solar != null) {
            AuraSilhuetaSolar.uniformes(sh, c);
        }
        if (usarVoo) {
            cometa(sh, c, d, cx, cy, cz, dirV, w, h);
        }
        sh.m_173363_();
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        quadro(profQuadro);
        sh.m_173362_();
        RenderSystem.disableScissor();
        // Runs after the aura is drawn, so it restores in front of the aura what the front shader
        // selects from the saved scene.
        if (outroNaFrente) {
            devolverAFrente(c.anatomia, quadro, rx, ry, rw, rh);
        }
        if (d.luz > 0.002F) {
            corpoLuz(c, quadro, q, d, centroTela, localPixel, rx, ry, rw, rh, w, h);
        }
        furiaPorCima(c, quadro, q, w, h);
    }

    /// Só a luz do corpo, sem aura.
    private static void desenharSoLuz(AuraSilhuetaCaptura.Captura c, RenderTarget quadro, Qualidade q,
                                      AuraSilhueta.Estado d, float[] centroTela, float localPixel, Vector3f dirV,
                                      int w, int h) {
        // Light without an aura: masks the body, blurs it three levels deep without the surge
        // factor, and hands the result to corpoLuz.
        if (!(d.luz > 0.002F) || !AuraSilhuetaShaders.corpoLuzPronto()) {
            return;
        }
        // The margin grows with glow clamped to 0..2: a glow of 1 gives 0.55 + 0.55 = 1.1 blocks,
        // and the rise is a fixed 0.35.
        int[] rct = retangulo(c, 0.55F + 0.55F * Math.min(2.0F, Math.max(0.0F, d.luzBrilho)), dirV, 0.35F, w, h);
        if (rct == null) {
            return;
        }
        int rx = rct[0];
        int ry = rct[1];
        int rw = rct[2];
        int rh = rct[3];
        limparCorDaMascara();
        RenderSystem.enableScissor(rx, ry, rw, rh);
        // Called with the scissor on, so only the rectangle's depth is cleared.
        limparProfundidadeDaMascara();
        ShaderInstance mascaraSh = AuraSilhuetaShaders.mascara;
        mascaraSh.m_173356_("ModelViewMat").m_5679_(c.mv);
        mascaraSh.m_173356_("ProjMat").m_5679_(c.proj);
        Minecraft mc = Minecraft.m_91087_();
        for (Map.Entry<AuraSilhuetaCaptura.Material, BufferBuilder> e : c.lotes()) {
            BufferBuilder.RenderedBuffer buffer = e.getValue().m_231175_();
            ResourceLocation localTextura = e.getKey().textura();
            int binding = localTextura != null
                    ? mc.m_91097_().m_118506_(localTextura).m_117963_()
                    : MissingTextureAtlasSprite.m_118080_().m_117963_();
            mascaraSh.m_173350_("Sampler0", binding);
            mascaraSh.m_173356_("UsaTextura").m_5985_(localTextura != null ? 1.0F : 0.0F);
            mascaraSh.m_173356_("Cabelo").m_5985_(ehCabelo(localTextura) ? 1.0F : 0.0F);
            mascaraSh.m_173356_("ModelViewMat").m_5679_(e.getKey().modelView(c.mv, mvCamada));
            aplicarLoteMascara(mascaraSh, binding);
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            // Depth writes stay on because corpoLuz samples the mask's depth.
            RenderSystem.depthMask(true);
            RenderSystem.disableCull();
            RenderSystem.colorMask(true, true, true, true);
            desenharLoteMascara(buffer, e.getKey());
        }
        fecharMascara(mascaraSh);
        RenderSystem.disableScissor();
        // These sigmas skip the intensity surge that the aura paths apply.
        float s0 = Math.min(SIGMA_PERTO * localPixel, 36.0F);
        float s1 = Math.min(SIGMA_LONGE * localPixel, 120.0F);
        float s2 = Math.min(SIGMA_AMPLO * localPixel, 240.0F);
        float tapa = s0 / 2.83F;
        float tap1 = s1 / 2.83F;
        float tap2 = s2 / 2.83F;
        regiaoDaMascara(c, dirV, w, h);
        passe(b0, AuraSilhuetaShaders.reduz, rx, ry, rw, rh, w, mascara.m_83975_(), "Texel",
                1.0F / w, 1.0F / h, false, 0f, 0f);
        passe(b1a, AuraSilhuetaShaders.borrao, rx, ry, rw, rh, w, b0.m_83975_(), "Passo", tapa / w, 0f, false, 0f, 0f);
        passe(b1b, AuraSilhuetaShaders.borrao, rx, ry, rw, rh, w, b1a.m_83975_(), "Passo", 0f, tapa / h, false, 0f, 0f);
        passe(b2a, AuraSilhuetaShaders.borrao, rx, ry, rw, rh, w, b1b.m_83975_(), "Passo", tap1 / w, 0f, false, 0f, 0f);
        passe(b2b, AuraSilhuetaShaders.borrao, rx, ry, rw, rh, w, b2a.m_83975_(), "Passo", 0f, tap1 / h, false, 0f, 0f);
        passe(b3a, AuraSilhuetaShaders.borrao, rx, ry, rw, rh, w, b2b.m_83975_(), "Passo", tap2 / w, 0f, false, 0f, 0f);
        passe(b3b, AuraSilhuetaShaders.borrao, rx, ry, rw, rh, w, b3a.m_83975_(), "Passo", 0f, tap2 / h, false, 0f, 0f);
        fecharPasses();
        corpoLuz(c, quadro, q, d, centroTela, localPixel, rx, ry, rw, rh, w, h);
        furiaPorCima(c, quadro, q, w, h);
    }

    /* A luz do corpo */

    private static final Matrix4f INV_PROJ = new Matrix4f();
    private static final Matrix4f BRACO_TMP = new Matrix4f();
    /// Últimos valores enviados ao shader da luz, para depuração.
    public static final float[] DEPURA_LUZ = new float[14];
    /// Até quatro braços, 12 floats cada: posição e três eixos.
    private static final float[] BRACOS = new float[48];
    private static final Matrix4f[] BRACO_INV = {
            new Matrix4f(), new Matrix4f(), new Matrix4f(), new Matrix4f()};
    private static final String[] BRACO_NOMES = {"BracoInv0", "BracoInv1", "BracoInv2", "BracoInv3"};
    private static final Vector3f LUZ_PES = new Vector3f();
    private static final Vector3f LUZ_CAB = new Vector3f();
    private static final Vector3f LUZ_CIMA = new Vector3f();
    private static final Vector3f LUZ_LADO = new Vector3f();
    /// Olhos: posição e três eixos.
    private static final float[] OLHOS = new float[12];
    private static final Matrix4f OLHOS_M4 = new Matrix4f();
    private static final Vector3f OLHO_M = new Vector3f();
    private static final Vector3f OLHO_L = new Vector3f();
    private static final Vector3f OLHO_A = new Vector3f();
    private static final Vector3f OLHO_F = new Vector3f();
    private static final float LUZ_PEITO = 0.62F;

    private static void corpoLuz(AuraSilhuetaCaptura.Captura c, RenderTarget quadro, Qualidade q, AuraSilhueta.Estado d,
                                 float[] telaCentro, float localPixel, int rx, int ry, int rw, int rh, int w, int h) {
        // Body light pass. It builds a camera-space body frame (feet, up, side), arm and eye
        // frames and an inverse projection, then draws a full-screen quad scissored to the
        // rectangle.
        ShaderInstance sh = AuraSilhuetaShaders.corpoLuz;
        if (sh == null || !(d.luz > 0.002F) || mascara == null) {
            return;
        }
        Anatomia an = c.anatomia;
        if (an == null) {
            return;
        }

        // Eixo do corpo no espaço da câmera.
        Vector3f pV = an.pesV();
        Vector3f cV = an.cabV();
        // Feet and head are taken from aura view to camera space through the capture's model-view.
        c.mv.transformPosition(LUZ_PES.set(pV));
        c.mv.transformPosition(LUZ_CAB.set(cV));
        Vector3f cimaV = LUZ_CIMA.set(LUZ_CAB).sub(LUZ_PES);
        float len = cimaV.length();
        // A body axis of 0.3 or less falls back to world up mapped through pose and model-view,
        // with the anatomy's floored length as the length.
        if (len > 0.3F) {
            cimaV.div(len);
        } else {
            c.mv.transformDirection(direcaoNaVista(c, 0.0F, 1.0F, 0.0F, cimaV));
            cimaV.normalize();
            len = an.comprimento();
        }
        Vector3f ladoV = LUZ_LADO;
        // Yaw is computed from c.parcial and two rotation fields of the player through m_14189_
        // and converted to radians; without a player it is 0.
        float yaw = c.jogador != null
                ? (float) Math.toRadians(Mth.m_14189_(c.parcial, c.jogador.f_20884_, c.jogador.f_20883_))
                : 0.0F;
        // The side vector starts as (cos yaw, 0, sin yaw) in the world, is brought into camera
        // space, and loses its component along up.
        c.mv.transformDirection(direcaoNaVista(c, (float) Math.cos(yaw), 0.0F, (float) Math.sin(yaw), ladoV));
        ladoV.sub(TMP.set(cimaV).mul(ladoV.dot(cimaV)));
        // If side is nearly parallel to up, camera X minus its up component is used instead.
        if (ladoV.lengthSquared() < 1.0e-5F) {
            ladoV.set(1.0F, 0.0F, 0.0F).sub(TMP.set(cimaV).mul(cimaV.x));
        }
        ladoV.normalize();

        float cx = (c.minX + c.maxX) * 0.5F;
        float cy = (c.minY + c.maxY) * 0.5F;
        float cz = (c.minZ + c.maxZ) * 0.5F;
        float distQuadro = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        float profQuadro = profundidadeDoQuadro(c, cx, cy, cz, distQuadro, w, h);
        // When a backdrop depth exists, the light quad goes to the near plane so the backdrop
        // cannot hide it.
        if (!Float.isNaN(TransformacaoFundo.profundidadeNdc())) {
            profQuadro = -1.0F;
        }

        // Inverse of the capture's projection, sent as InvProj.
        INV_PROJ.set(c.proj).invert();

        // Twelve light colours read as four RGB triples: core, two strokes and glow.
        float[] cr = d.luzCores;
        // Copies of the values sent to the shader, kept public for inspection.
        DEPURA_LUZ[0] = rx;
        DEPURA_LUZ[1] = ry;
        DEPURA_LUZ[2] = rw;
        DEPURA_LUZ[3] = rh;
        DEPURA_LUZ[4] = profQuadro;
        DEPURA_LUZ[5] = localPixel;
        DEPURA_LUZ[6] = LUZ_PES.x;
        DEPURA_LUZ[7] = LUZ_PES.y;
        DEPURA_LUZ[8] = LUZ_PES.z;
        DEPURA_LUZ[9] = len;

        quadro.m_83947_(true);
        RenderSystem.enableScissor(rx, ry, rw, rh);

        sh.m_173350_("Mascara", mascara.m_83975_());
        sh.m_173350_("Profundidade", mascara.m_83980_());
        sh.m_173350_("Borrao", b1b.m_83975_());
        sh.m_173350_("Halo", b2b.m_83975_());
        sh.m_173350_("Amplo", b3b.m_83975_());
        sh.m_173356_("Tela").m_7971_(w, h);
        sh.m_173356_("Corpo").m_5805_(telaCentro[0], telaCentro[1], localPixel, len);
        sh.m_173356_("Luz").m_5805_(d.luz, d.luzTinta, d.luzBrilho * (q.baixa ? 0.75F : 1.0F), d.luzFrente);
        sh.m_173356_("Tempo").m_5805_(d.luzTempo, d.semente,
                q.baixa ? 0f : (q.media ? 1f : 2f), q.reduzido ? 1f : 0f);
        sh.m_173356_("CorMiolo").m_5805_(cr[0], cr[1], cr[2], 0.80F);
        sh.m_173356_("CorTraco").m_5805_(cr[3], cr[4], cr[5], d.luzDentro);
        sh.m_173356_("CorTraco2").m_5805_(cr[6], cr[7], cr[8], 0.80F);
        sh.m_173356_("CorBrilho").m_5805_(cr[9], cr[10], cr[11], 1.0F);

        sh.m_173356_("PesV").m_5805_(LUZ_PES.x, LUZ_PES.y, LUZ_PES.z, 1.0F);
        sh.m_173356_("CimaV").m_5805_(cimaV.x, cimaV.y, cimaV.z, len);
        sh.m_173356_("LadoV").m_5805_(ladoV.x, ladoV.y, ladoV.z, LUZ_PEITO);
        sh.m_173356_("InvProj").m_5679_(INV_PROJ);

        int nBracos = 0;
        // Arms are queried only when luzFrenteBracos is above -1.5 and a player exists; any error
        // counts as zero arms.
        if (d.luzFrenteBracos > -1.5F && c.jogador != null) {
            try {
                nBracos = TransformacaoClient.bracosDaLuz(c.jogador,
                        c.origem.f_82479_, c.origem.f_82480_, c.origem.f_82481_, BRACOS);
            } catch (RuntimeException | LinkageError ignorada) {
                nBracos = 0;
            }
        }
        for (int i = 0; i < BRACO_INV.length; i++) {
            Matrix4f inv = BRACO_INV[i];
            if (i < nBracos) {
                // Each arm takes 12 floats: position at o..o+2, then three axes. JOML's set is
                // column-major, so the axes become columns 0..2 and the position column 3.
                int o = i * 12;
                inv.set(BRACOS[o + 3], BRACOS[o + 4], BRACOS[o + 5], 0f,
                        BRACOS[o + 6], BRACOS[o + 7], BRACOS[o + 8], 0f,
                        BRACOS[o + 9], BRACOS[o + 10], BRACOS[o + 11], 0f,
                        BRACOS[o], BRACOS[o + 1], BRACOS[o + 2], 1f);
                // Inversa de câmera × pose × braço; braço degenerado fica zerado.
                BRACO_TMP.set(c.mv).mul(c.pose).mul(inv);
                // Near-singular arms, and unused slots, are sent as all-zero matrices.
                if (Math.abs(BRACO_TMP.determinant()) < 1.0e-12F) {
                    inv.zero();
                } else {
                    BRACO_TMP.invert(inv);
                }
            } else {
                inv.zero();
            }
            sh.m_173356_(BRACO_NOMES[i]).m_5679_(inv);
        }
        // The arm count is also sent, so the shader knows how many of the four matrices are
        // filled.
        sh.m_173356_("Bracos").m_5805_(nBracos, d.luzFrenteBracos, 0f, 0f);

        DEPURA_LUZ[10] = d.luz;
        DEPURA_LUZ[11] = d.luzFrente;
        DEPURA_LUZ[12] = d.luzFrenteBracos;
        DEPURA_LUZ[13] = nBracos;

        boolean temOlhos = false;
        if (c.jogador != null) {
            try {
                temOlhos = TransformacaoClient.olhosDaLuz(c.jogador,
                        c.origem.f_82479_, c.origem.f_82480_, c.origem.f_82481_, OLHOS);
            } catch (RuntimeException | LinkageError ignorado) {
                temOlhos = false;
            }
        }
        // Eyes go forward through model-view times pose, with no inverse as for the arms; the axes
        // use transformDirection so translation is ignored.
        if (temOlhos) {
            BRACO_TMP.set(c.mv).mul(c.pose);
            BRACO_TMP.transformPosition(OLHO_M.set(OLHOS[0], OLHOS[1], OLHOS[2]));
            BRACO_TMP.transformDirection(OLHO_L.set(OLHOS[3], OLHOS[4], OLHOS[5]));
            BRACO_TMP.transformDirection(OLHO_A.set(OLHOS[6], OLHOS[7], OLHOS[8]));
            BRACO_TMP.transformDirection(OLHO_F.set(OLHOS[9], OLHOS[10], OLHOS[11]));
            // Coluna 0: posição; colunas 1..3: eixos.
            OLHOS_M4.set(OLHO_M.x, OLHO_M.y, OLHO_M.z, 1f,
                    OLHO_L.x, OLHO_L.y, OLHO_L.z, 0f,
                    OLHO_A.x, OLHO_A.y, OLHO_A.z, 0f,
                    OLHO_F.x, OLHO_F.y, OLHO_F.z, 0f);
        } else {
            // Without eyes the matrix is all zeros, including the w of its position column.
            OLHOS_M4.zero();
        }
        sh.m_173356_("Olhos").m_5679_(OLHOS_M4);

        sh.m_173356_("Recorte").m_5805_(rx == 0 ? -64F : rx, ry == 0 ? -64F : ry,
                rx + rw >= w ? w + 64F : rx + rw, ry + rh >= h ? h + 64F : ry + rh);

        sh.m_173363_();
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        quadro(profQuadro);
        sh.m_173362_();
        RenderSystem.disableScissor();
    }

    /* A máscara */

    /// Limpa a profundidade da máscara, ou copia para ela a profundidade da cena no retângulo.
    private static void prepararProfundidadeDaMascara(boolean limpar, int rx, int ry, int rw, int rh) {
        // The copy covers only the rectangle; outside it the mask keeps whatever depth it had
        // before.
        if (limpar) {
            limparProfundidadeDaMascara();
            return;
        }
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, profundidadeCena.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mascara.f_83920_);
        GlStateManager._glBlitFrameBuffer(rx, ry, rx + rw, ry + rh, rx, ry, rx + rw, ry + rh,
                GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        mascara.m_83947_(true);
    }

    /// Desenha um lote da máscara; decalques ganham deslocamento de polígono.
    private static void desenharLoteMascara(BufferBuilder.RenderedBuffer buffer, AuraSilhuetaCaptura.Material material) {
        // Decal batches get an offset of -1 and -10 toward the camera, so they win the LEQUAL test
        // against the body surface they lie on. The finally block always turns the offset off, so
        // the next batch starts clean.
        try {
            if (material.decalque()) {
                RenderSystem.polygonOffset(-1.0F, -10.0F);
                RenderSystem.enablePolygonOffset();
            } else {
                RenderSystem.disablePolygonOffset();
            }
            BufferUploader.m_231209_(buffer);
        } finally {
            RenderSystem.disablePolygonOffset();
            RenderSystem.polygonOffset(0.0F, 0.0F);
        }
    }

    /**
     * Scissor is turned off first so the clear covers the whole mask with transparent black.
     */
    private static void limparCorDaMascara() {
        mascara.m_83947_(true);
        RenderSystem.disableScissor();
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.clearColor(0.0F, 0.0F, 0.0F, 0.0F);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT, Minecraft.f_91002_);
    }

    /**
     * Depth writes must be on for the depth clear to take effect; 1.0 is the far value, so any
     * body fragment passes LEQUAL. Callers decide whether a scissor limits the clear.
     */
    private static void limparProfundidadeDaMascara() {
        RenderSystem.depthMask(true);
        RenderSystem.clearDepth(1.0);
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
    }

    /// Mistura de volta a cópia da cena, na proporção k, para a opacidade parcial.
    private static void misturaDeVolta(RenderTarget quadro, int rx, int ry, int rw, int rh, float k) {
        // Skipped when the weight is 0.001 or less; weights above 1 are clamped.
        ShaderInstance sh = AuraSilhuetaShaders.mistura;
        if (sh == null || k <= 0.001F) {
            return;
        }
        quadro.m_83947_(true);
        RenderSystem.enableScissor(rx, ry, rw, rh);
        sh.m_173350_("Fonte", copia.m_83975_());
        sh.m_173356_("K").m_5985_(Math.min(1.0F, k));
        sh.m_173363_();
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        quadro(0.0F);
        sh.m_173362_();
        RenderSystem.disableScissor();
    }

    /**
     * The front pass applies only to world captures with anatomy and a body, without body light,
     * with the front shader loaded, and when DiretorCliente reports corpoSempre; errors count as
     * no.
     */
    private static boolean outroNaFrente(AuraSilhuetaCaptura.Captura c) {
        if (AuraSilhuetaShaders.frente == null || c.cena != null || c.anatomia == null
                || c.corpo == null || c.estado.luz > 0.002F) {
            return false;
        }
        try {
            return DiretorCliente.corpoSempre(c.corpo);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Inverse of pv, used by the front pass.
     */
    private static final Matrix4f PVI = new Matrix4f();
    /**
     * Shader left applied between batched blur passes; null when none is open.
     */
    private static ShaderInstance passeAberto;
    /**
     * Static full-screen quad for the batched passes, built once on first use.
     */
    private static VertexBuffer quadroFixo;
    /**
     * Mask region in full-resolution pixels, widened by each batched pass; regValida says whether
     * it applies.
     */
    private static float regX0;
    private static float regY0;
    private static float regX1;
    private static float regY1;
    private static boolean regValida;

    /// Devolve à frente, a partir da cópia da cena, o que está diante do corpo.
    private static void devolverAFrente(Anatomia an, RenderTarget quadro, int rx, int ry, int rw, int rh) {
        ShaderInstance sh = AuraSilhuetaShaders.frente;
        Vector3f pesV = an.pesV();
        Vector3f cabV = an.cabV();
        float ax = cabV.x - pesV.x;
        float ay = cabV.y - pesV.y;
        float az = cabV.z - pesV.z;
        float comp = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // The negated test also returns on a NaN length.
        if (!(comp > 0.3F)) {
            return;
        }
        // pv still holds this capture's projection times model-view, set in desenharUm; nothing
        // between there and here rewrites it.
        pv.invert(PVI);
        quadro.m_83947_(true);
        RenderSystem.enableScissor(rx, ry, rw, rh);
        sh.m_173350_("Fonte", copia.m_83975_());
        sh.m_173350_("Mascara", mascara.m_83975_());
        sh.m_173350_("Profundidade", profundidadeCena.m_83980_());
        sh.m_173356_("ProjInv").m_5679_(PVI);
        sh.m_173356_("Pes").m_5889_(pesV.x, pesV.y, pesV.z);
        sh.m_173356_("Eixo").m_5805_(ax / comp, ay / comp, az / comp, comp);
        sh.m_173363_();
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        quadro(0.0F);
        sh.m_173362_();
        RenderSystem.disableScissor();
    }

    private static void cometa(ShaderInstance sh, AuraSilhuetaCaptura.Captura c, AuraSilhueta.Estado d,
                               float cx, float cy, float cz, Vector3f dirV, int w, int h) {
        // The comet helper gets the box centre, the flow direction and the primary base in view
        // space, plus both matrices as column arrays.
        Vector3f base1 = direcaoNaVista(c, d.base1[0], d.base1[1], d.base1[2], PRIM_V);
        pv.get(PV16);
        c.mv.get(MV16);
        CENTRO[0] = cx;
        CENTRO[1] = cy;
        CENTRO[2] = cz;
        FRENTE[0] = dirV.x;
        FRENTE[1] = dirV.y;
        FRENTE[2] = dirV.z;
        PRIMARIO[0] = base1.x;
        PRIMARIO[1] = base1.y;
        PRIMARIO[2] = base1.z;
        AuraSilhuetaCometa.uniformes(PV16, MV16, CENTRO, FRENTE, PRIMARIO, d.cometa, w, h, COMETA);
        sh.m_173356_("Persp").m_5805_(COMETA[0], COMETA[1], COMETA[2], COMETA[3]);
        sh.m_173356_("Fluxo3").m_5805_(COMETA[4], COMETA[5], COMETA[6], COMETA[7]);
        // The comet phase is sent on its own, not through COMETA.
        sh.m_173356_("FluxoCometa").m_5985_(d.faseCometa.valor());
        sh.m_173356_("Base3a").m_5805_(COMETA[8], COMETA[9], COMETA[10], COMETA[11]);
        sh.m_173356_("Base3b").m_5805_(COMETA[12], COMETA[13], COMETA[14], COMETA[15]);
    }

    private static boolean ehCabelo(@Nullable ResourceLocation textura) {
        // Only textures in the dragonminez namespace whose path ends in one of four hair file
        // names are flagged as hair.
        if (textura == null || !"dragonminez".equals(textura.m_135827_())) {
            return false;
        }
        String caminho = textura.m_135815_();
        return caminho.endsWith("races/hair.png") || caminho.endsWith("races/hair_base.png")
                || caminho.endsWith("races/hair_v2.png") || caminho.endsWith("races/hair_base_v2.png");
    }

    /// Retângulo de tela que cobre a caixa alargada por `folga` e estendida por `subida` ao longo de
    /// `dirV`; a tela inteira se algum canto fica atrás da câmera, ou `null` se vazio.
    private static int[] retangulo(AuraSilhuetaCaptura.Captura c, float folga, Vector3f dirV, float subida, int w,
                                   int h) {
        // Projects the 16 corners of the box widened by folga, at rest and shifted by subida along
        // dirV. Any corner behind the camera returns the whole screen rather than null. The result
        // lives in the shared RET array, so callers must read it before calling retangulo again.
        float x0 = Float.POSITIVE_INFINITY;
        float y0 = Float.POSITIVE_INFINITY;
        float x1 = Float.NEGATIVE_INFINITY;
        float y1 = Float.NEGATIVE_INFINITY;
        float[] p = telaCanto;
        for (int passo = 0; passo < 2; passo++) {
            float ox = passo == 0 ? 0.0F : dirV.x * subida;
            float oy = passo == 0 ? 0.0F : dirV.y * subida;
            float oz = passo == 0 ? 0.0F : dirV.z * subida;
            for (int i = 0; i < 8; i++) {
                if (!tela(((i & 1) == 0 ? c.minX - folga : c.maxX + folga) + ox,
                        ((i & 2) == 0 ? c.minY - folga : c.maxY + folga) + oy,
                        ((i & 4) == 0 ? c.minZ - folga : c.maxZ + folga) + oz, w, h, p)) {
                    return ret(0, 0, w, h);
                }
                x0 = Math.min(x0, p[0]);
                y0 = Math.min(y0, p[1]);
                x1 = Math.max(x1, p[0]);
                y1 = Math.max(y1, p[1]);
            }
        }
        // Pads by 2 pixels and clamps: x from 10.4 to 50.2 gives rx 8 and rx1 53, a width of 45.
        int rx = Math.max(0, (int) Math.floor(x0) - 2);
        int ry = Math.max(0, (int) Math.floor(y0) - 2);
        int rx1 = Math.min(w, (int) Math.ceil(x1) + 2);
        int ry1 = Math.min(h, (int) Math.ceil(y1) + 2);
        if (rx1 > rx && ry1 > ry) {
            return ret(rx, ry, rx1 - rx, ry1 - ry);
        }
        // Null only when the clamped span is empty, meaning the box is entirely off one side of
        // the screen.
        return null;
    }

    private static int[] ret(int x, int y, int w, int h) {
        RET[0] = x;
        RET[1] = y;
        RET[2] = w;
        RET[3] = h;
        return RET;
    }

    /* Os passes do borrão */

    /// Um passe de tela cheia de `fonte` para `alvo`, recortado ao retângulo da aura na escala do alvo.
    private static void passe(TextureTarget alvo, ShaderInstance sh, int rx, int ry, int rw, int rh, int w,
                              int fonte, String nome, float px, float py, boolean codifica, float c0, float c1) {
        // With AuraOtim.silhueta set, the batched variant does all the work.
        if (AuraOtim.silhueta) {
            passeEmLote(alvo, sh, rx, ry, rw, rh, w, fonte, nome, px, py, codifica, c0, c1);
            return;
        }
        // The whole target is cleared first, so texels outside the scissor window read as zero
        // when later passes sample past it.
        alvo.m_83947_(true);
        RenderSystem.disableScissor();
        RenderSystem.clearColor(0.0F, 0.0F, 0.0F, 0.0F);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT, Minecraft.f_91002_);
        // Maps the full-resolution rectangle into the target's scale: with w 1920 and a 960-wide
        // target, escala is 0.5, rx 100 gives x 48 and rw 200 gives 104.
        float escala = (float) alvo.f_83915_ / w;
        int x0 = Math.max(0, (int) Math.floor(rx * escala) - 2);
        int y0 = Math.max(0, (int) Math.floor(ry * escala) - 2);
        int lw = Math.min(alvo.f_83915_ - x0, (int) Math.ceil(rw * escala) + 4);
        int lh = Math.min(alvo.f_83916_ - y0, (int) Math.ceil(rh * escala) + 4);
        // The window is at least one pixel each way, even when the clamps shrink it to nothing.
        RenderSystem.enableScissor(x0, y0, Math.max(1, lw), Math.max(1, lh));
        sh.m_173350_("Fonte", fonte);
        sh.m_173356_(nome).m_7971_(px, py);
        if (codifica) {
            sh.m_173356_("Codifica").m_7971_(c0, c1);
        }
        sh.m_173363_();
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        quadro(0.0F);
        sh.m_173362_();
        RenderSystem.disableScissor();
    }

    /// Como [passe], mas mantém o shader aberto entre passes iguais, desenha o quadro fixo e recorta
    /// à região da máscara alargada pelo borrão acumulado.
    private static void passeEmLote(TextureTarget alvo, ShaderInstance sh, int rx, int ry, int rw, int rh, int w,
                                    int fonte, String nome, float px, float py, boolean codifica, float c0, float c1) {
        alvo.m_83947_(true);
        RenderSystem.disableScissor();
        RenderSystem.clearColor(0.0F, 0.0F, 0.0F, 0.0F);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT, Minecraft.f_91002_);
        float escala = (float) alvo.f_83915_ / w;
        int x0 = Math.max(0, (int) Math.floor(rx * escala) - 2);
        int y0 = Math.max(0, (int) Math.floor(ry * escala) - 2);
        int lw = Math.min(alvo.f_83915_ - x0, (int) Math.ceil(rw * escala) + 4);
        int lh = Math.min(alvo.f_83916_ - y0, (int) Math.ceil(rh * escala) + 4);
        if (regValida) {
            // The target height expressed in full-resolution pixels: a 960 by 540 target with w
            // 1920 gives 1080.
            int hCheio = Math.round((float) alvo.f_83916_ * w / alvo.f_83915_);
            float texel = 1.0F / escala;
            // Padding is one target texel, plus two of the previous pass's texels (one when
            // reading the mask), plus 1. A half-size pass reading the mask gets 2 + 2 + 1 = 5.
            float folga = texel + 2.0F * (fonte == mascara.m_83975_() ? 1.0F : Math.max(1.0F, ultimoTexel)) + 1.0F;
            // Each pass widens the region by six times its step in full-resolution pixels; a step
            // of tapa / w adds 6 * tapa, about 10.6 pixels when tapa is 1.77.
            regX0 -= Math.abs(px) * w * 6.0F + folga;
            regX1 += Math.abs(px) * w * 6.0F + folga;
            regY0 -= Math.abs(py) * hCheio * 6.0F + folga;
            regY1 += Math.abs(py) * hCheio * 6.0F + folga;
            // The widened region is intersected with the rectangle window and used only when the
            // result is non-empty.
            int nx0 = Math.max(x0, (int) Math.floor(regX0 * escala) - 1);
            int ny0 = Math.max(y0, (int) Math.floor(regY0 * escala) - 1);
            int nx1 = Math.min(x0 + lw, (int) Math.ceil(regX1 * escala) + 1);
            int ny1 = Math.min(y0 + lh, (int) Math.ceil(regY1 * escala) + 1);
            if (nx1 > nx0 && ny1 > ny0) {
                x0 = nx0;
                y0 = ny0;
                lw = nx1 - nx0;
                lh = ny1 - ny0;
            }
            ultimoTexel = texel;
        }
        RenderSystem.enableScissor(x0, y0, Math.max(1, lw), Math.max(1, lh));
        // A different shader closes the open one, applies this one in full, and binds the static
        // quad.
        if (passeAberto != sh) {
            fecharPasses();
            sh.m_173350_("Fonte", fonte);
            sh.m_173356_(nome).m_7971_(px, py);
            if (codifica) {
                sh.m_173356_("Codifica").m_7971_(c0, c1);
            }
            sh.m_173363_();
            passeAberto = sh;
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            quadroDeTela().m_85921_();
        } else {
            // Shader já aplicado: troca só a textura e os uniformes que mudam.
            sh.m_173350_("Fonte", fonte);
            int ativa = GlStateManager._getActiveTexture();
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(fonte);
            GlStateManager._activeTexture(ativa);
            // Only the step uniform and, for encoded passes, Codifica are set and pushed again
            // through m_85633_.
            Uniform u = sh.m_173348_(nome);
            if (u != null) {
                u.m_7971_(px, py);
                u.m_85633_();
            }
            if (codifica) {
                Uniform uc = sh.m_173348_("Codifica");
                if (uc != null) {
                    uc.m_7971_(c0, c1);
                    uc.m_85633_();
                }
            }
        }
        quadroDeTela().m_166882_();
        RenderSystem.disableScissor();
    }

    /**
     * Texel size of the previous batched pass in full-resolution pixels, part of the next pass's
     * padding; regiaoDaMascara resets it to 1.
     */
    private static float ultimoTexel = 1.0F;
    /**
     * Mask shader currently applied in batched mode, so later batches can skip applying it again.
     */
    private static ShaderInstance mascaraAberta;

    /**
     * Does nothing when no pass is open; the field is cleared before the shader is closed.
     */
    private static void fecharPasses() {
        if (passeAberto == null) {
            return;
        }
        ShaderInstance sh = passeAberto;
        passeAberto = null;
        sh.m_173362_();
        VertexBuffer.m_85931_();
    }

    private static VertexBuffer quadroDeTela() {
        // Built once as four QUADS vertices at z 0, with UVs 0..1 matching quadro.
        if (quadroFixo == null) {
            BufferBuilder b = new BufferBuilder(256);
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            b.m_5483_(-1.0, -1.0, 0.0).m_7421_(0.0F, 0.0F).m_5752_();
            b.m_5483_(1.0, -1.0, 0.0).m_7421_(1.0F, 0.0F).m_5752_();
            b.m_5483_(1.0, 1.0, 0.0).m_7421_(1.0F, 1.0F).m_5752_();
            b.m_5483_(-1.0, 1.0, 0.0).m_7421_(0.0F, 1.0F).m_5752_();
            quadroFixo = new VertexBuffer(VertexBuffer.Usage.STATIC);
            quadroFixo.m_85921_();
            quadroFixo.m_231221_(b.m_231175_());
        }
        return quadroFixo;
    }

    /// Região da máscara em pixels, base do recorte dos passes em lote.
    private static void regiaoDaMascara(AuraSilhuetaCaptura.Captura c, Vector3f dirV, int w, int h) {
        // Invalid by default, so when batching is off or the box is off-screen, passeEmLote keeps
        // the plain rectangle window.
        regValida = false;
        if (!AuraOtim.silhueta) {
            return;
        }
        // The base region is the unwidened box, with no rise, padded by 2 pixels.
        int[] rct = retangulo(c, 0.0F, dirV, 0.0F, w, h);
        ultimoTexel = 1.0F;
        if (rct == null) {
            return;
        }
        regX0 = rct[0] - 2.0F;
        regY0 = rct[1] - 2.0F;
        regX1 = rct[0] + rct[2] + 2.0F;
        regY1 = rct[1] + rct[3] + 2.0F;
        regValida = true;
    }

    /// Aplica o shader da máscara; com ele já aberto, só troca a textura e reenvia os uniformes do lote.
    private static void aplicarLoteMascara(ShaderInstance sh, int textura) {
        // Only in batched mode, and only while this shader is still applied from a previous batch:
        // the texture is bound on unit 0 by hand and just the three per-batch uniforms are pushed.
        if (AuraOtim.silhueta && mascaraAberta == sh) {
            int ativa = GlStateManager._getActiveTexture();
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(textura);
            GlStateManager._activeTexture(ativa);
            subir(sh, "UsaTextura");
            subir(sh, "Cabelo");
            subir(sh, "ModelViewMat");
            return;
        }
        sh.m_173363_();
        mascaraAberta = sh;
    }

    /**
     * Pushes an already-set uniform again; a missing uniform is skipped.
     */
    private static void subir(ShaderInstance sh, String nome) {
        Uniform u = sh.m_173348_(nome);
        if (u != null) {
            u.m_85633_();
        }
    }

    /**
     * Clearing mascaraAberta makes the next mask draw apply the shader in full.
     */
    private static void fecharMascara(ShaderInstance sh) {
        mascaraAberta = null;
        sh.m_173362_();
    }

    /// Quadro de tela cheia na profundidade NDC dada.
    private static void quadro(float z) {
        // Built through the shared Tesselator each call, with corners at NDC -1..1, depth z and
        // UVs 0..1.
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        b.m_5483_(-1.0, -1.0, z).m_7421_(0.0F, 0.0F).m_5752_();
        b.m_5483_(1.0, -1.0, z).m_7421_(1.0F, 0.0F).m_5752_();
        b.m_5483_(1.0, 1.0, z).m_7421_(1.0F, 1.0F).m_5752_();
        b.m_5483_(-1.0, 1.0, z).m_7421_(0.0F, 1.0F).m_5752_();
        BufferUploader.m_231209_(b.m_231175_());
    }

    /* A poça */

    private static float suave(float a, float b, float x) {
        // Smoothstep from a to b: with a 0.3, b 2.5 and x 1.4, t is 0.5 and the result 0.5;
        // heights at or below 0.3 give 0.
        float t = Math.max(0.0F, Math.min(1.0F, (x - a) / (b - a)));
        return t * t * (3.0F - 2.0F * t);
    }

    /// Força da poça no chão, que some com a altura acima dele.
    static float forcaPoca(AuraSilhuetaPaleta pal, float intensidade, float noite, float altura) {
        // Pool strength is scaled by intensity, charge and night, and fades with height above the
        // ground; at full intensity, a charge of 0, night 1 and height 0, it equals pal.poca.
        return pal.poca * Math.max(0.0F, Math.min(1.0F, intensidade)) * (1.0F + 0.3F * AuraSilhueta.cargaDe(intensidade))
                * (0.55F + 0.45F * noite) * (1.0F - suave(0.3F, 2.5F, altura));
    }

    private static void pocaDe(AuraSilhuetaCaptura.Captura c, Qualidade q) {
        ShaderInstance sh = AuraSilhuetaShaders.poca;
        AuraSilhueta.Estado d = c.estado;
        // Reset every call, so a capture without a pool sends ground 0 through Transicao2.
        d.chao = 0.0F;
        if (sh == null || c.corpo == null || d.paleta == null || d.paleta.poca <= 0.001F
                || d.intensidade <= 0.01F) {
            return;
        }
        // The ray runs from 0.25 above the feet to 3 below them, hits block colliders only and
        // ignores fluids.
        double[] pes = c.anatomia.pesMundo();
        Vec3 de = new Vec3(pes[0], pes[1] + 0.25, pes[2]);
        Vec3 ate = de.m_82520_(0.0, -3.25, 0.0);
        BlockHitResult hit = c.corpo.m_9236_()
                .m_45547_(new ClipContext(de, ate, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, c.corpo));
        if (hit == null || hit.m_6662_() == HitResult.Type.MISS) {
            return;
        }
        double chaoY = hit.m_82450_().f_82480_;
        // Ground strength is 1 at or below 0.3 blocks of height and 0 from 2.5 blocks up.
        d.chao = 1.0F - suave(0.3F, 2.5F, (float) (pes[1] - chaoY));
        // When the solar ground effect is drawn, the ordinary pool is skipped.
        if (AuraSilhuetaSolar.chao(c, pes, chaoY, q.reduzido, q.transicaoSuave)) {
            return;
        }
        float forca = forcaPoca(d.paleta, d.intensidade, d.noite, (float) (pes[1] - chaoY))
                * d.opacidade
                * (d.paleta.ehDivina() ? 1.0F - 0.75F * AuraSilhueta.presencaDe(d.intensidade) : 1.0F);
        if (forca < 0.003F) {
            return;
        }
        AuraSilhuetaPaleta pal = d.paleta;
        // At intensity 1 the radius is 1.15 blocks; divine palettes multiply that by 1.12.
        float raio = (0.85F + 0.3F * Math.min(1.35F, d.intensidade)) * (pal.ehDivina() ? 1.12F : 1.0F);
        // The pool colour averages the outer and middle layers; divine palettes use the glow and
        // the second ramp stop instead.
        float r = (pal.vasto[0] + pal.meio[0]) * 0.5F;
        float g = (pal.vasto[1] + pal.meio[1]) * 0.5F;
        float bl = (pal.vasto[2] + pal.meio[2]) * 0.5F;
        if (pal.ehDivina()) {
            r = (pal.divina.brilho[0] + pal.divina.rampa[1][0]) * 0.5F;
            g = (pal.divina.brilho[1] + pal.divina.rampa[1][1]) * 0.5F;
            bl = (pal.divina.brilho[2] + pal.divina.rampa[1][2]) * 0.5F;
        }
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        for (float[] canto : CANTOS) {
            // Corners sit 0.012 above the hit height, so the quad is not coplanar with the block
            // top.
            Vector3f v = naVista(c, pes[0] + canto[0] * raio, chaoY + 0.012, pes[2] + canto[1] * raio, pocaPonto);
            b.m_5483_(v.x, v.y, v.z).m_85950_(r, g, bl, Math.min(1.0F, forca))
                    .m_7421_(canto[0], canto[1]).m_5752_();
        }
        // Pools always go to the main frame, which only the main world pass reaches.
        Minecraft.m_91087_().m_91385_().m_83947_(true);
        sh.m_173356_("ModelViewMat").m_5679_(c.mv);
        sh.m_173356_("ProjMat").m_5679_(c.proj);
        sh.m_173356_("Poca").m_5805_(q.reduzido ? d.tempo * 0.6F : d.tempo, d.semente, 0.0F, 0.0F);
        sh.m_173363_();
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        BufferUploader.m_231209_(b.m_231175_());
        sh.m_173362_();
    }

    /* As faíscas */

    private static void faiscas(List<AuraSilhuetaCaptura.Captura> lista, Qualidade q) {
        // Collects the sparks of every eligible capture into one buffer and draws them once with
        // the matrices of the last capture that contributed.
        ShaderInstance sh = AuraSilhuetaShaders.faisca;

        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);

        int usados = 0;
        Matrix4f ultMv = null;
        Matrix4f ultPv = null;

        for (AuraSilhuetaCaptura.Captura c : lista) {
            AuraSilhueta.Estado d = c.estado;
            if (!d.faiscas || d.intensidade <= 0.01F) {
                continue;
            }
            AuraSilhuetaPaleta pal = d.paleta;
            // Per-capture cap: 40 palette sparks at medium quality give 26, or 13 with fewer
            // particles.
            int maximo = Math.round(pal.faiscas * (q.baixa ? 0.40F : (q.media ? 0.65F : 1.0F)) * (q.poucas ? 0.5F : 1.0F));
            if (pal.ehDivina()) {
                // Divine palettes shed up to 60 percent of their sparks as presence rises.
                maximo = Math.round(maximo * (1.0F - 0.6F * AuraSilhueta.presencaDe(d.intensidade)));
            }
            if (maximo <= 0) {
                continue;
            }
            // Base local do corpo: eixo pés-cabeça, lado e profundidade.
            Anatomia an = c.anatomia;
            Vector3f pesV = an.pesV();
            Vector3f eixo = EIXO.set(an.cabV()).sub(pesV);
            float len = eixo.length();
            float altura;
            // Spark height spans the body axis plus 0.55; with a short axis, the pose's second
            // column and the box height are used instead.
            if (len > 0.3F) {
                eixo.div(len);
                altura = len + 0.55F;
            } else {
                eixo.set(c.pose.m10(), c.pose.m11(), c.pose.m12()).normalize();
                altura = Math.max(0.5F, c.maxY - c.minY);
            }
            // The side comes from the pose's first column, made orthogonal to the body axis; if
            // that leaves nothing, +X is used.
            Vector3f lado = XL.set(c.pose.m00(), c.pose.m01(), c.pose.m02());
            lado.sub(TMP.set(eixo).mul(lado.dot(eixo)));
            if (lado.lengthSquared() < 1.0e-5F) {
                lado.set(1.0F, 0.0F, 0.0F);
            }
            lado.normalize();
            // The third axis is side cross body axis, completing a right-handed frame.
            Vector3f fundo = ZL.set(lado).cross(eixo).normalize();
            Vector3f fluxo = direcaoNaVista(c, d.dir[0], d.dir[1], d.dir[2], fvFaisca);
            float sobeFator = 1.0F + 0.6F * d.rastro;
            int n = pal.ehDivina()
                    ? AuraSilhuetaFaiscas.gerarDivinas(FAISCAS, maximo, d.tempo, altura, d.intensidade,
                    d.semente, q.reduzido, pal.divina.brasa())
                    : AuraSilhuetaFaiscas.gerar(FAISCAS, maximo, d.tempo, altura, d.intensidade, d.semente,
                    q.reduzido);
            for (int i = 0; i < n; i++) {
                AuraSilhuetaFaiscas.Faisca f = FAISCAS[i];
                float sobe = f.sobe * sobeFator;
                // Each spark is placed from the feet along the body axis, side and depth, then
                // pushed along the flow by its rise scaled by trail.
                float px = pesV.x + eixo.x * f.y + lado.x * f.x + fundo.x * f.z + fluxo.x * sobe;
                float py = pesV.y + eixo.y * f.y + lado.y * f.x + fundo.y * f.z + fluxo.y * sobe;
                float pz = pesV.z + eixo.z * f.y + lado.z * f.x + fundo.z * f.z + fluxo.z * sobe;
                // Quads are built in the view xy plane at the spark's own depth, with half size
                // four times the spark size.
                float t = f.tamanho * 4.0F;
                float r = pal.faisca[0];
                float g = pal.faisca[1];
                float bl = pal.faisca[2];
                float a = Math.min(1.0F, f.brilho * d.opacidade);
                b.m_5483_(px - t, py - t, pz).m_85950_(r, g, bl, a).m_7421_(-1.0F, -1.0F).m_5752_();
                b.m_5483_(px + t, py - t, pz).m_85950_(r, g, bl, a).m_7421_(1.0F, -1.0F).m_5752_();
                b.m_5483_(px + t, py + t, pz).m_85950_(r, g, bl, a).m_7421_(1.0F, 1.0F).m_5752_();
                b.m_5483_(px - t, py + t, pz).m_85950_(r, g, bl, a).m_7421_(-1.0F, 1.0F).m_5752_();
                usados++;
            }
            // Ember sparks are appended to the same buffer and counted.
            usados += AuraSilhuetaBrasa.faiscas(b, c, d, pal, maximo, altura, pesV, eixo,
                    lado, fundo, fluxo, sobeFator, q.reduzido, q.poucas);
            ultMv = c.mv;
            ultPv = c.proj;
        }

        BufferBuilder.RenderedBuffer buffer = b.m_231175_();
        // With nothing emitted, the built buffer goes to m_231200_ instead of being drawn.
        if (usados == 0 || ultMv == null) {
            buffer.m_231200_();
            return;
        }

        // Sparks go to comporCena's destination while it runs, otherwise to the main frame.
        RenderTarget destino = alvoDasFaiscas != null ? alvoDasFaiscas : Minecraft.m_91087_().m_91385_();
        destino.m_83947_(true);
        sh.m_173356_("ModelViewMat").m_5679_(ultMv);
        sh.m_173356_("ProjMat").m_5679_(ultPv);
        sh.m_173363_();
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        BufferUploader.m_231209_(buffer);
        sh.m_173362_();
    }

    /* Estado do GL */

    private static void restaurar() {
        // Returns to a default state after every compose: no scissor, blend cache reset before the
        // default blend, depth test with writes, culling, full colour mask and the main frame
        // selected.
        RenderSystem.disableScissor();
        ChampionsBlend.restoreVanillaCache();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.colorMask(true, true, true, true);
        Minecraft.m_91087_().m_91385_().m_83947_(true);
    }
}
