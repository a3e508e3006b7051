package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.ambiente.comum.AmbienteTema;
import com.dragonminez.champions.ambiente.comum.EspacoCeuCalc;
import com.dragonminez.champions.client.CeuSemBalanco;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * O ceu do tema espaco: nebulosa, sol e ate quatro astros desenhados num quad de tela cheia com o shader
 * ambiente_espaco_ceu, mais a cor e a distancia da nevoa puxadas para as do espaco enquanto o tema esta ativo.
 * As texturas vem de EspacoTexturas; um corpo sem textura fica invisivel.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EspacoCeu {

    private EspacoCeu() {
    }

    static final Logger LOG = LoggerFactory.getLogger("DMZ/Espaco");

    /** Shader do ceu; null se nao carregou. */
    public static volatile ShaderInstance SHADER;

    // Bits de auditoria (1 = desligado).
    public static volatile int auditDesligar; // b0 ceu, b1 nevoa (cor e distancia), b2 esconder skybox vanilla, b3 nevoa no ceu
    /** Vista da camera, atualizada a cada desenho. */
    static final NatalGl.Vista V = new NatalGl.Vista();

    static float pronto; // 0..1 em rampa de 0,4s depois que as texturas ficam prontas
    /** Se as texturas do layout ja ficaram prontas. */
    static boolean completo;
    private static long ultimoNs;
    /** Tema do layout guardado em cache. */
    static String layoutDe;
    /** Layout em cache para layoutDe. */
    static EspacoCeuCalc.Layout layout = EspacoCeuCalc.padrao();
    /** Momento do ultimo salto (troca de nivel, deslocamento grande ou morte). */
    static long saltoMs;
    /** Desde quando ha texturas carregadas sem o tema espaco; passados 90s elas sao soltas na render thread. */
    private static long ociosoDesde;
    /** Nivel e posicao do jogador no tick anterior, para detectar saltos. */
    static Object ultimoNivel;
    static double px;
    static double py;
    static double pz;
    static boolean temPos;
    static int avisos;

    static boolean eh(final String t) {
        return "espaco".equals(AmbienteTema.base(t));
    }

    /** Forca do ceu do espaco: k do tema vezes a rampa de prontidao, zero com o bit 0 de auditoria. */
    public static float forca() {
        // Bit 0 of auditDesligar switches the sky off. For non-negative values "% 2 == 0" matches
        // "& 1 == 0"; a negative odd value gives -1 and also switches it off.
        return eh(AmbienteCliente.tema) && auditDesligar % 2 == 0
                ? AmbienteCliente.k * pronto : 0f;
    }

    /** Se o ceu vanilla deve ser escondido. */
    static boolean esconderVanilla() {
        // The vanilla sky is hidden only once the blend passes 0.02. At a fainter strength it
        // stays, so the fade-in never shows an empty sky.
        return (auditDesligar & 4) == 0 && forca() > 0.02f;
    }

    /** Se houve salto nos ultimos 2,5s. */
    static boolean saltoRecente() {
        return System.currentTimeMillis() - saltoMs < 2500L;
    }

    static EspacoCeuCalc.Layout layout(final String tema) {
        // A null theme is never cached, so each call with null computes the layout again.
        if (tema == null || !tema.equals(layoutDe)) {
            layout = EspacoCeuCalc.layout(tema);
            layoutDe = tema;
        }
        return layout;
    }

    static void preparar(final String tema) {
        try {
            if (eh(tema)) EspacoTexturas.preparar(layout(tema));
        } catch (final RuntimeException | LinkageError ex) { falhou("preparar", ex); }
    }

    /** Zera o estado e solta as texturas e o alvo de profundidade; roda na render thread. */
    static void limpar() {
        pronto = 0f;
        completo = false;
        ultimoNs = 0L;
        layoutDe = null;
        ociosoDesde = 0L;
        temPos = false;
        ultimoNivel = null;
        quadro = null;
        nevoaNossa = nevoaFalhou = false;
        try {
            EspacoTexturas.soltar();
        } catch (final RuntimeException | LinkageError ignored) { /* nunca sobe */ }
        try {
            if (profundidade != null) profundidade.m_83930_();
        } catch (final RuntimeException | LinkageError ignored) { /* nunca sobe */ }
        profundidade = null;
    }

    static void falhou(final String qual, final Throwable t) {
        // Logs the first failure and then every 200th, so a failure repeating each frame does not
        // flood the log. After the int wraps, multiples of 200 still give 0.
        if (avisos++ % 200 == 0) LOG.warn("[Espaco] {} failed: {}", qual, t.toString());
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registro {

        private Registro() {
        }

        @SubscribeEvent
        public static void shaders(final RegisterShadersEvent e) {
            try {
                // SHADER is set only through this callback once the shader has loaded. It stays
                // null when loading throws.
                e.registerShader(new ShaderInstance(e.getResourceProvider(),
                        new ResourceLocation("dragonminez", "ambiente_espaco_ceu"), DefaultVertexFormat.f_85817_),
                        shader -> EspacoCeu.SHADER = shader);
            } catch (final Exception err) {
                // sem o shader o ceu do espaco fica desligado
                SHADER = null;
                LOG.error("[Espaco] the shader ambiente_espaco_ceu did not load (the space sky stays off): {}", err.toString());
            }
            // solta o estado antigo na render thread depois do reload de shaders
            RenderSystem.recordRenderCall(EspacoCeu::limpar);
        }
    }

    // Deteccao de saltos do jogador e liberacao das texturas ociosas.
    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        final Minecraft mc = Minecraft.m_91087_();
        final long agora = System.currentTimeMillis();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            ultimoNivel = null;
            temPos = false;
            return;
        }
        // A level change counts as a jump. It also drops the old position so the distance check
        // never compares positions from two levels.
        if (mc.f_91073_ != ultimoNivel) { ultimoNivel = mc.f_91073_; saltoMs = agora; temPos = false; }
        final double camX = mc.f_91074_.m_20185_();
        final double camY = mc.f_91074_.m_20186_();
        final double camZ = mc.f_91074_.m_20189_();
        // salto: mais de 24 blocos entre ticks (576 = 24^2) ou o jogador morrendo
        if (temPos && ((camX - px) * (camX - px) + (camY - py) * (camY - py) + (camZ - pz) * (camZ - pz) > 576.0
                || mc.f_91074_.f_20919_ > 0)) {
            saltoMs = agora;
        }
        px = camX;
        py = camY;
        pz = camZ;
        temPos = true;
        // com o tema espaco ativo ou como alvo as texturas ficam; senao sao soltas depois de 90s
        final boolean espacoJa = eh(AmbienteCliente.tema) && AmbienteCliente.k > 0f || eh(AmbienteCliente.temaAlvo);
        if (espacoJa) {
            ociosoDesde = 0L;
        } else if (EspacoTexturas.temAlgo()) {
            // ociosoDesde == 0 means no idle timer is running. The first idle tick starts it.
            if (ociosoDesde == 0L) ociosoDesde = agora;
            else if (agora - ociosoDesde > 90_000L) {
                // Textures and the depth target are GL objects, so the release is queued to the
                // render thread. The timer is reset so the release is queued once, not every tick
                // after 90s.
                RenderSystem.recordRenderCall(EspacoCeu::limpar);
                ociosoDesde = 0L;
            }
        }
    }

    // O fundo: desenhado no estagio AFTER_SKY.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void estagio(final RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        if (Minecraft.m_91087_().f_91073_ == null) return;
        // Cleared every frame, so AFTER_LEVEL only reuses a frame built in this same frame.
        quadro = null;
        AmbienteCliente.passo();

        final long agora = System.nanoTime();
        // dt is clamped to 0.25s so a stall does not jump the ramp. The first frame after a reset
        // gives 0. At 60 fps dt is about 0.0167, so the 0.4s ramp takes about 24 frames.
        final float dt = ultimoNs == 0L ? 0f : Math.min(0.25f, (agora - ultimoNs) / 1_000_000_000f);
        ultimoNs = agora;

        if (!eh(AmbienteCliente.tema) || AmbienteCliente.k <= 0.001f) {
            pronto = 0f;
            completo = false;
            return;
        }
        boolean sombraIris = false;
        try {
            // Nothing is drawn during the Iris shadow pass. This return skips the drawing below,
            // even though it sits inside the try.
            if (IrisCompat.isRenderingShadowPass()) return;
            sombraIris = IrisCompat.isShaderPackInUse();
        } catch (final RuntimeException | LinkageError ig) { /* sem Iris */ }
        final ShaderInstance prog = SHADER;
        if (prog == null) {
            pronto = 0f; // sem shader = sem rampa
            return;
        }
        try {
            final EspacoCeuCalc.Layout np = layout(AmbienteCliente.tema);
            // sobe no maximo uma textura por quadro
            EspacoTexturas.subirUm();
            // Once true, completo stays true until limpar or the theme turns off. A later preparar
            // returning false does not stop the ramp.
            if (EspacoTexturas.preparar(np)) completo = true;
            if (completo) pronto = Math.min(1f, pronto + dt / 0.4f);
            final float forca = forca();
            // forca can still be near zero while the ramp starts. The draw is skipped then, but
            // the ramp keeps advancing.
            if (forca <= 0.001f) return;
            desenhar(e, prog, np, forca, sombraIris);
        } catch (final RuntimeException | LinkageError ex) { falhou("ceu", ex); }
    }

    /** Chave do passe no ShaderPackEffectPass. */
    private static final Object CHAVE_PACK = new Object();
    /** Quadro do ultimo desenho, reaproveitado pela nevoa no ceu em AFTER_LEVEL. */
    static EspacoCeuCalc.Quadro quadro;
    /**
     * Sampler layout: 0 nebula, 1..4 the bodies in ordem, 5 terra_extra. Sampler 6 is set in
     * passada.
     */
    static final int[] TEX = new int[6];
    static boolean temNebulosa;
    static float nevoaInicio, nevoaFim;
    static boolean nevoaCilindro, nevoaNossa, nevoaFalhou;
    static TextureTarget profundidade;

    static final Vector3f DIREITA = new Vector3f();
    static final Vector3f CIMA = new Vector3f();
    static final Vector3f FRENTE = new Vector3f();

    static void desenhar(final RenderLevelStageEvent e, final ShaderInstance p,
                                 final EspacoCeuCalc.Layout np, final float forca, final boolean sombraIris) {
        V.pegar(e.getCamera(), e.getProjectionMatrix());

        // base do ceu sem o balanco da camera
        CeuSemBalanco.base(V.proj, V.tanY, V.aspecto, V.direita, V.cima, V.frente);
        DIREITA.set(CeuSemBalanco.DIREITA);
        CIMA.set(CeuSemBalanco.CIMA);
        FRENTE.set(CeuSemBalanco.FRENTE);
        // These arrays cover the four body slots, so ordem must not hold more than four entries.
        final int[] tiposSol = new int[4];
        final int[] texIds = new int[4];
        final List<EspacoCeuCalc.Astro> ordem = EspacoCeuCalc.ordem(np);
        for (int i = 0; i < ordem.size(); i++) {
            final EspacoCeuCalc.Astro a = ordem.get(i);
            final EspacoTexturas.Tex t = EspacoTexturas.tex(EspacoTexturas.chave(a.tipo(), a.raio()));
            texIds[i] = t == null ? 0 : t.id;
            tiposSol[i] = t == null ? 0 : t.w;
        }
        final EspacoCeuCalc.Quadro q = EspacoCeuCalc.quadro(np, AmbienteCliente.tempoCeu(), forca, tiposSol);

        // Texturas ainda ausentes usam a vazia, e o corpo sem textura fica invisivel (alfa 0).
        final EspacoTexturas.Tex t1 = EspacoTexturas.tex("nebulosa"), tEc = EspacoTexturas.tex("terra_extra");
        final int branca = EspacoTexturas.vazio();
        for (int i = 0; i < 4; i++) {
            final boolean terraComEc = q.tipo[i] == EspacoCeuCalc.Tipo.TERRA && tEc != null;
            // A TERRA body is drawn only when both its own texture and terra_extra are loaded. Any
            // other type only needs its own texture.
            final boolean temTex = q.tipo[i] != null && texIds[i] != 0 && (q.tipo[i] != EspacoCeuCalc.Tipo.TERRA || terraComEc);
            // Alpha 0 makes the shader leave this body out instead of drawing it with the empty
            // texture.
            if (!temTex) q.corpo[i][3] = 0f;
        }
        TEX[0] = t1 == null ? branca : t1.id;
        for (int i = 0; i < 4; i++) {
            TEX[1 + i] = texIds[i] == 0 ? branca : texIds[i];
        }
        TEX[5] = tEc == null ? branca : tEc.id;
        temNebulosa = t1 != null;
        // Kept for nevoaNoCeu, which repeats the sky with fog after the level is drawn.
        quadro = q;

        if (sombraIris) {
            // With a shader pack in use the pass is handed to ShaderPackEffectPass instead of
            // drawn now. It runs with the depth test set to LEQUAL.
            ShaderPackEffectPass.submit(CHAVE_PACK, false, () -> {
                uniformes(p, q);
                // Nevoa with start 0, end 1 and a last component of 0 draws the sky with no world
                // fog. Only nevoaNoCeu sends 1 there.
                NatalGl.u(p, "Nevoa", 0f, 1f, 1f, 0f);
                passada(p, -1, false, true);
            });
            return;
        }
        uniformes(p, q);
        NatalGl.u(p, "Nevoa", 0f, 1f, 1f, 0f);
        passada(p, -1, false, false);
    }

    static void uniformes(final ShaderInstance p, final EspacoCeuCalc.Quadro q) {
        NatalGl.u(p, "Direita", DIREITA);
        NatalGl.u(p, "Cima", CIMA);
        NatalGl.u(p, "Frente", FRENTE);
        NatalGl.u(p, "TanY", new float[]{V.tanY});
        NatalGl.u(p, "Aspecto", new float[]{V.aspecto});
        NatalGl.u(p, "PixelK", new float[]{V.pixelK});
        NatalGl.u(p, "Forca", new float[]{q.forca});
        p.m_173356_("CeuRot").m_5941_(q.ceuRot);
        // The third component is a nebula-present flag. In reduced mode the fourth is fixed at
        // 0.5.
        NatalGl.u(p, "Ceu", q.ceu[0], q.ceu[1], temNebulosa ? 1f : 0f,
                AmbienteCliente.reduzido() ? 0.5f : q.ceu[3]);
        NatalGl.u(p, "SolDir", q.solDir[0], q.solDir[1], q.solDir[2]);
        NatalGl.u(p, "Sol", q.sol[0], q.sol[1], q.sol[2], q.sol[3]);
        for (int i = 0; i < 4; i++) {
            final float[] c = q.corpo[i];
            NatalGl.u(p, "Corpo" + i, c[0], c[1], c[2], c[3]);
            p.m_173356_("Rot" + i).m_5941_(q.rot[i]);
            NatalGl.u(p, "Atm" + i, q.atm[i][0], q.atm[i][1], q.atm[i][2], q.atm[i][3]);
            NatalGl.u(p, "Mat" + i, q.mat[i][0], q.mat[i][1], q.mat[i][2], q.mat[i][3]);
        }
        p.m_173356_("NuvemRot").m_5941_(q.nuvemRot);
    }

    /**
     * Uma passada do quad de tela cheia: texturas 0..5 vindas de TEX e 6 com a profundidade (ou a vazia),
     * restaurando depois as texturas, o teste e a escrita de profundidade, o cull e o blend.
     * {@code aditivo}: blend aditivo em vez de translucido. {@code semTeste}: quando verdadeiro liga o teste de
     * profundidade com LEQUAL; quando falso o teste fica desligado.
     */
    static void passada(final ShaderInstance p, final int nProf, final boolean aditivo, final boolean semTeste) {
        // All seven samplers and the depth, cull and blend state are saved first. The finally
        // block restores them even when the draw throws.
        final int[] antes = new int[7];
        for (int b = 0; b < 7; b++) antes[b] = RenderSystem.getShaderTexture(b);
        final boolean testeAntes = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        final boolean escritaAntes = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        final boolean cullAntes = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        final int funcAntes = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        try {
            // The sky never writes depth, so later geometry is not hidden by it.
            RenderSystem.depthMask(false);
            if (semTeste) {
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
            } else {
                RenderSystem.disableDepthTest();
            }
            RenderSystem.disableCull();
            for (int k = 0; k < 6; k++) RenderSystem.setShaderTexture(k, TEX[k]);
            // Any nProf of 0 or below binds the empty texture, so the shader always samples
            // something valid at sampler 6.
            RenderSystem.setShaderTexture(6, nProf > 0 ? nProf : EspacoTexturas.vazio()); // vazia sem profundidade
            if (aditivo) {
                ChampionsBlend.additive(() -> p);
            } else {
                ChampionsBlend.translucent(() -> p);
            }
            RenderSystem.setShader(() -> p);

            final BufferBuilder tess = Tesselator.m_85913_().m_85915_();
            tess.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            tess.m_5483_(-1, -1, 0).m_7421_(0f, 0f).m_5752_();
            tess.m_5483_(1, -1, 0).m_7421_(1f, 0f).m_5752_();
            tess.m_5483_(1, 1, 0).m_7421_(1f, 1f).m_5752_();
            tess.m_5483_(-1, 1, 0).m_7421_(0f, 1f).m_5752_();
            BufferUploader.m_231202_(tess.m_231175_());
        } finally {
            for (int k = 0; k < 7; k++) RenderSystem.setShaderTexture(k, antes[k]);
            RenderSystem.depthMask(escritaAntes);
            RenderSystem.depthFunc(funcAntes);
            if (testeAntes) RenderSystem.enableDepthTest();
            else RenderSystem.disableDepthTest();
            if (cullAntes) RenderSystem.enableCull();
            else RenderSystem.disableCull();
            // Blend is put back through ChampionsBlend rather than from a saved value.
            ChampionsBlend.restoreVanillaCache();
        }
    }

    // Nevoa: cor e distancia puxadas para as do espaco na medida da forca.

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void corNevoa(final ViewportEvent.ComputeFogColor e) {
        // Bit 1 turns off both fog handlers, color and distance.
        final float forca = (auditDesligar & 2) != 0 ? 0f : forca();
        if (forca <= 0.001f || !AmbienteNevoa.livre(e)) return;
        final float[] corNevoa = EspacoCeuCalc.NEVOA_COR;
        e.setRed(AmbienteDraw.lerp(e.getRed(), corNevoa[0], forca));
        e.setGreen(AmbienteDraw.lerp(e.getGreen(), corNevoa[1], forca));
        e.setBlue(AmbienteDraw.lerp(e.getBlue(), corNevoa[2], forca));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void distanciaNevoa(final ViewportEvent.RenderFog e) {
        final float forca = (auditDesligar & 2) != 0 ? 0f : forca();
        if (forca <= 0.001f || !AmbienteNevoa.livre(e)) return;
        // so a nevoa sem fluido
        if (e.getType() != FogType.NONE) return;
        // a nevoa do ceu fica intacta
        if (e.getMode() == FogRenderer.FogMode.FOG_SKY) return;
        final float far = e.getFarPlaneDistance();
        final float near = e.getNearPlaneDistance();
        e.setFarPlaneDistance(AmbienteDraw.lerp(far,
                Math.min(far, far * 1.0f), forca));
        e.setNearPlaneDistance(AmbienteDraw.lerp(near,
                Math.min(near, far * 0.7f), forca));
        e.setCanceled(true); // aplica os valores alterados
        // These are read back after the change so the sky fog pass uses exactly the values applied
        // to the world.
        nevoaInicio = e.getNearPlaneDistance();
        nevoaFim = e.getFarPlaneDistance();
        nevoaCilindro = e.getFogShape() == FogShape.CYLINDER;
        // Marks that this frame's fog went through this handler. nevoaNoCeu runs only when it is
        // set.
        nevoaNossa = true;
    }

    /**
     * Em AFTER_LEVEL repassa o ceu em modo aditivo com a nevoa do mundo, lendo uma copia da profundidade do alvo
     * principal. Fica desligada no modo reduzido, com shader pack ou depois de uma falha.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void nevoaNoCeu(final RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        final boolean nossa = nevoaNossa;
        // The flag and the frame are consumed once per frame, so a frame without our fog or sky
        // does not reuse old values.
        nevoaNossa = false;
        final ShaderInstance prog = SHADER;
        final EspacoCeuCalc.Quadro qd = quadro;
        quadro = null;
        if (!nossa || nevoaFalhou || prog == null || qd == null || (auditDesligar & 8) != 0
                || forca() <= 0.001f || nevoaFim <= nevoaInicio) return;
        if (AmbienteCliente.reduzido()) return;
        try {
            if (IrisCompat.isRenderingShadowPass()
                    || IrisCompat.isShaderPackInUse()) return;
        } catch (final RuntimeException | LinkageError ignored) { /* sem Iris */ }
        final Minecraft mc = Minecraft.m_91087_();
        try {
            final RenderTarget principal = mc.m_91385_();
            // The copy is recreated whenever the main target changes size, so the depth sampled
            // always matches the screen.
            if (profundidade == null || profundidade.f_83915_ != principal.f_83915_
                    || profundidade.f_83916_ != principal.f_83916_) {
                if (profundidade != null) profundidade.m_83930_();
                profundidade = new TextureTarget(principal.f_83915_, principal.f_83916_, true, Minecraft.f_91002_);
                if (principal.isStencilEnabled()) {
                    profundidade.enableStencil();
                }
            }
            // The pass reads a copy of the depth. Sampling the depth attachment of the framebuffer
            // being drawn into would be a feedback loop.
            profundidade.m_83945_(principal);
            // The depth copy leaves another framebuffer bound, so the main target is bound again
            // before drawing.
            principal.m_83947_(false);
            final Matrix4f proj = e.getProjectionMatrix();
            uniformes(prog, qd);
            NatalGl.u(prog, "Nevoa", nevoaInicio, nevoaFim, nevoaCilindro ? 1f : 0f, 1f);
            // termos de profundidade da projecao
            NatalGl.u(prog, "ProjZ", proj.m22(), proj.m32());
            // Additive and without a depth test, so fog light is added over the whole screen.
            passada(prog, profundidade.m_83980_(), true, false);
        } catch (final RuntimeException | LinkageError ex) {
            // After one failure this pass stays off until limpar resets it.
            nevoaFalhou = true;
            falhou("nevoa no ceu", ex);
            try {
                // The main target is bound again even after a failure, so the rest of the frame
                // still draws into it.
                mc.m_91385_().m_83947_(false);
            } catch (final RuntimeException ignored) {
            }
        }
    }

    public static String auditInfo() {
        return String.format(Locale.ROOT,
                "espaco forca=%.2f pronto=%.2f completo=%s layout=%s mapas=%s pedidos=%s falhas=%s shader=%s salto=%s",
                forca(),
                pronto,
                completo,
                layoutDe,
                EspacoTexturas.PRONTAS.keySet(),
                EspacoTexturas.PEDIDOS.keySet(),
                EspacoTexturas.FALHAS,
                SHADER != null,
                saltoRecente());
    }
}
