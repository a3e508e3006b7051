/*
 * Renders one frame of a scripted cutscene straight into the game's main render target, in place
 * of the normal world view. quadro builds a camera from the scene's Camera through lente, widens
 * the fov on narrow screens, and derives the view and projection matrices. It then has the scene
 * fill the shared SAIDA collector with weather, lights, sky choice and effect geometry. Drawing
 * follows a fixed order: clear, sky, opaque stage, ground shadows, actor bodies with optional
 * auras, translucent stage water, aura compositing, effect batches, screen post-processing, then
 * letterbox bars and fade. Render state is saved first and restored in a finally block; preto
 * reuses that wrapper to draw only the fade.
 */
package com.dragonminez.champions.sagarof.cena.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.sagarof.cena.logica.Ator;
import com.dragonminez.champions.sagarof.cena.logica.CenaRof;
import com.dragonminez.champions.sagarof.cena.logica.Lente;
import com.dragonminez.champions.sagarof.cena.logica.Saida;
import com.dragonminez.champions.ultimates.divinas.diretor.Quadro;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class CenaDesenho {

    private CenaDesenho() {
    }

    /**
     * Per-frame collector, cleared and refilled by the scene at the start of every quadro and read
     * back by the sky, stage, lights and effects passes of that same frame.
     */
    private static final Saida SAIDA = new Saida();

    /**
     * Near clip plane of the cutscene projection; naTela also clamps points to this depth so
     * points behind the eye still project.
     */
    static final float PERTO = 0.05F;

    /**
     * Far clip plane; the sky cube (half-size 300, corners about 520 away) fits inside it.
     */
    static final float LONGE = 900.0F;

    /**
     * Backing store for BUFFERS with an initial capacity of 1 << 20 = 1,048,576 bytes, reused for
     * every actor on every frame.
     */
    private static final BufferBuilder MEMORIA = new BufferBuilder(1 << 20);

    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109898_(MEMORIA);

    /**
     * Identity matrix used to reset the model-view after a pass that set its own view.
     */
    private static final Matrix4f EU = new Matrix4f();

    /**
     * Screen centre in 0..1 coordinates, returned as the default focus point; the same array is
     * handed out, so callers must not write into it.
     */
    private static final float[] MEIO = {0.5F, 0.5F};

    /**
     * Turns the scene camera into a Lente: direction from eye to target, shake added as yaw and
     * pitch offsets in degrees plus a roll offset, then a point 10 units along the new forward is
     * used as the look target.
     */
    static Lente lente(CenaRof.Camera c) {
        Vec3 d = c.alvo().m_82546_(c.olho());
        // When eye and target almost coincide (squared length under 1e-9) normalising would divide
        // by about zero, so the camera falls back to looking along +Z.
        Vec3 f = d.m_82556_() < 1.0E-9 ? new Vec3(0, 0, 1) : d.m_82541_();
        // Yaw from atan2(x, z) so that a forward of (0, 0, 1) gives yaw 0; the tremor x component
        // is added in degrees.
        double yaw = Math.atan2(f.f_82479_, f.f_82481_) + Math.toRadians(c.tremor().f_82479_);
        // The y component is clamped to [-1, 1] before asin because rounding in a normalised
        // vector can push it just past 1 and yield NaN.
        double pit = Math.asin(Math.max(-1, Math.min(1, f.f_82480_)))
                + Math.toRadians(c.tremor().f_82480_);
        // Rebuilds a unit forward vector from the shaken yaw and pitch; with no shake it equals
        // the normalised eye-to-target direction.
        Vec3 fr = new Vec3(
                Math.sin(yaw) * Math.cos(pit),
                Math.sin(pit),
                Math.cos(yaw) * Math.cos(pit));
        return Lente.de(c.olho(), c.olho().m_82549_(fr.m_82490_(10)),
                c.rolo() + c.tremor().f_82481_, c.fov());
    }

    static void quadro(CenaRof rof, double t, PalcoCliente palco,
            boolean casa, float tela, double preto) {
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget mainRt = mc.m_91385_();
        // Scene frame data for time t; its tela() part drives the post pass and the letterbox
        // amount.
        Quadro q = rof.quadro(t, casa);
        Lente lente = lente(rof.camera(t, casa));
        // Height is floored at 1 so a minimised or zero-height window gives no division by zero.
        double aspect = (double) mainRt.f_83915_ / Math.max(1, mainRt.f_83916_);

        // Narrower than 16:9: widen the vertical fov so the horizontal framing is kept
        double reddeFov = lente.fov();
        if (aspect < 16.0 / 9.0) {
            // Keeps the horizontal view angle a 16:9 screen would have. Example at 4:3 with fov
            // 70: tan(35°) = 0.700, times (16/9)/(4/3) = 1.333 gives 0.934, atan gives 43.0°, so
            // the vertical fov becomes about 86°.
            double vRed = Math.toDegrees(2 * Math.atan(
                    Math.tan(Math.toRadians(reddeFov) / 2) * (16.0 / 9.0) / aspect));
            if (vRed != reddeFov) {
                // Only the fov changes; eye and basis vectors are copied, and the result is capped
                // at 150 degrees.
                lente = new Lente(lente.olho(), lente.frente(),
                        lente.direita(), lente.cima(), Math.min(150, vRed));
            }
        }
        Matrix4f proj = new Matrix4f().setPerspective(
                (float) Math.toRadians(lente.fov()),
                (float) aspect, PERTO, LONGE);

        Vec3 r = lente.direita(), u = lente.cima(), f = lente.frente(),
                e = lente.olho();
        // JOML takes this constructor column by column, so the rows of the matrix are right, up
        // and minus forward: a rotation-only view matrix for a camera looking down -Z. The sky
        // pass uses it alone so the sky never moves with the eye.
        Matrix4f rot = new Matrix4f(
                (float) r.f_82479_, (float) u.f_82479_, (float) -f.f_82479_, 0,
                (float) r.f_82480_, (float) u.f_82480_, (float) -f.f_82480_, 0,
                (float) r.f_82481_, (float) u.f_82481_, (float) -f.f_82481_, 0,
                0, 0, 0, 1);
        // Translation is the eye expressed in that basis and negated; the third term has a plus
        // sign because the third row is minus forward.
        Matrix4f view = new Matrix4f(rot)
                .m30((float) -r.m_82526_(e))
                .m31((float) -u.m_82526_(e))
                .m32((float) f.m_82526_(e));

        SAIDA.limpar();
        // Must run after limpar so this frame's lights, weather and effect batches do not pile up
        // on the previous frame's.
        rof.efeitos(t, lente, SAIDA, casa);

        // Flushes whatever the game still holds in its batched buffers before projection and
        // model-view are replaced underneath it.
        mc.m_91269_().m_110104_().m_109911_();

        Matrix4f projSave = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sortSave = RenderSystem.getVertexSorting();
        // Texture units 0 to 2 are saved because the sky and actor passes bind their own textures
        // on them.
        int[] texSave = {RenderSystem.getShaderTexture(0),
                RenderSystem.getShaderTexture(1), RenderSystem.getShaderTexture(2)};
        PoseStack ms = RenderSystem.getModelViewStack();
        // Pushes a fresh model-view entry and sets it to identity; the finally block pops it so
        // the caller's model-view returns unchanged even on an exception.
        ms.m_85836_();
        ms.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            mainRt.m_83947_(true);
            RenderSystem.setProjectionMatrix(proj, VertexSorting.f_276450_);

            RenderSystem.depthMask(true);
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.clearColor(0, 0, 0, 1);
            // color | depth buffer bits
            RenderSystem.clear(16640, Minecraft.f_91002_);

            Saida.Clima clima = SAIDA.clima();
            float[] tintLin = lin(clima.tinta());
            List<Saida.Luz> luzes = SAIDA.luzes();
            // A sky named by the scene's effects for this frame takes precedence over the scene's
            // default sky.
            ceu(SAIDA.ceu() == null ? rof.ceu : SAIDA.ceu(), rot, proj, clima, tintLin);
            // The stage is drawn only when the effects ask for it, a stage exists, it has not
            // failed and its shader loaded; the same flag gates the shadow pass.
            boolean outst = SAIDA.palco() && palco != null && !palco.falhou()
                    && CenaShaders.palco != null;
            // Combined projection times view, handed to the stage for its own world-to-clip work.
            Matrix4f mapaMat = new Matrix4f(proj).mul(view);
            // Opaque stage pass first so it writes depth that shadows and bodies are then tested
            // against.
            if (outst) palco(palco, view, mapaMat, proj, lente, clima, tintLin, luzes, false);
            List<Ator.Estado> emCena = rof.emCena(t);
            if (outst) sombras(palco, emCena, view, proj);
            List<String> auras = corpos(rof, emCena, t, lente, aspect, rot, proj, clima, tintLin,
                    luzes, palco);
            // Water pass comes after the bodies so blended water shows them through it while depth
            // writes stay off.
            if (outst) palco(palco, view, mapaMat, proj, lente, clima, tintLin, luzes, true);
            if (!auras.isEmpty()) {
                PonteAura.compor(mainRt, auras, true);

                // The main target and the scene projection are set again after compositing so the
                // effect batches land in the right target with the right projection.
                mainRt.m_83947_(true);
                RenderSystem.setProjectionMatrix(proj, VertexSorting.f_276450_);
            }
            efeitos(view, proj);
            ChampionsBlend.restoreVanillaCache();
            // Feeds the post pass the screen positions of the impact centre and of the lines
            // centre, each falling back to the screen middle when absent.
            CenaPos.passar(q.tela(), t, naTela(rof, t, q.tela().impactoCentro(), view, proj),
                    q.tela().linhas() == null ? MEIO
                            : naTela(rof, t, q.tela().linhas().centro(), view, proj),
                    casa, tela);
            mainRt.m_83947_(true);
            // The fade uses whichever is darker, the scene's own black level or the caller's.
            tarjas(q.tela().letterbox(), Math.max(rof.preto(t), preto));
        } finally {
            ms.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projSave, sortSave);
            for (int i = 0; i < 3; i++) RenderSystem.setShaderTexture(i, texSave[i]);
            RenderSystem.enableDepthTest();
            // Depth and cull state are put back unconditionally because the passes above leave
            // them in different states depending on which ran.
            RenderSystem.depthFunc(515);
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.setShaderColor(1, 1, 1, 1);
            ChampionsBlend.restoreVanillaCache();
            mainRt.m_83947_(true);
        }
    }

    /**
     * Draws only a full-screen black fade of strength a over whatever is already in the main
     * target, without clearing it, with the same save and restore of projection and model-view as
     * quadro.
     */
    static void preto(double a) {
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget mainRt = mc.m_91385_();
        mc.m_91269_().m_110104_().m_109911_();
        Matrix4f projSave = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sortSave = RenderSystem.getVertexSorting();
        PoseStack ms = RenderSystem.getModelViewStack();
        ms.m_85836_();
        ms.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            mainRt.m_83947_(true);
            tarjas(0, a);
        } finally {
            ms.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projSave, sortSave);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            ChampionsBlend.restoreVanillaCache();
        }
    }

    // sRGB to linear
    static float lin(float c) {
        // Standard sRGB transfer curve, input and output in 0..1. Example: 0.5 becomes ((0.5 +
        // 0.055) / 1.055)^2.4, about 0.214.
        return c <= 0.04045F ? c / 12.92F : (float) Math.pow((c + 0.055F) / 1.055F, 2.4);
    }

    /**
     * Splits a packed 0xRRGGBB value into three linear channels; bits above 24 are ignored.
     * Example: 0xFF8000 gives about 1.0, 0.216, 0.0.
     */
    static float[] lin(int rgb) {
        return new float[]{
                lin(((rgb >> 16) & 255) / 255.0F),
                lin(((rgb >> 8) & 255) / 255.0F),
                lin((rgb & 255) / 255.0F)};
    }

    /**
     * Looks up the texture, applies its filter and wrap flags, and returns the GL id so it can be
     * bound to a sampler.
     */
    private static int gl(ResourceLocation res, boolean linear, boolean repete) {
        AbstractTexture tex = Minecraft.m_91087_().m_91097_().m_118506_(res);
        tex.m_117960_(linear, repete);
        return tex.m_117963_();
    }

    /**
     * Draws a 600-unit cube around the eye using only the camera rotation, so the sky keeps its
     * direction and never gets closer. Depth test and depth writes are off, so everything drawn
     * later covers it.
     */
    private static void ceu(String nome, Matrix4f rot, Matrix4f proj,
            Saida.Clima clima, float[] tintLin) {
        if (CenaShaders.ceu == null) return;
        ResourceLocation tex =
                AtorDesenho.textura("textures/rof_cena/ceu/" + nome + ".png");
        // A missing sky texture skips the sky entirely and leaves the black clear colour showing.
        if (!AtorDesenho.tem(tex)) return;
        ShaderInstance sh = ChampionsBlend.prime(() -> CenaShaders.ceu);

        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShaderTexture(0, gl(tex, true, false));
        sh.m_173356_("Clima")
                .m_5805_((float) clima.ceu(), (float) clima.cinza(), 0, 0);
        sh.m_173356_("Tinta")
                .m_5805_(tintLin[0], tintLin[1], tintLin[2], 1);
        mv(rot);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        float s = 300;
        // Six faces of four corners each, 24 vertices in QUADS mode; cull is disabled, so winding
        // direction does not matter.
        for (float[] p : new float[][]{
                {-s, -s, s}, {s, -s, s}, {s, s, s}, {-s, s, s},
                {s, -s, -s}, {-s, -s, -s}, {-s, s, -s}, {s, s, -s},
                {s, -s, s}, {s, -s, -s}, {s, s, -s}, {s, s, s},
                {-s, -s, -s}, {-s, -s, s}, {-s, s, s}, {-s, s, -s},
                {-s, s, s}, {s, s, s}, {s, s, -s}, {-s, s, -s},
                {-s, -s, -s}, {s, -s, -s}, {s, -s, s}, {-s, -s, s}}) {
            b.m_5483_(p[0], p[1], p[2]).m_5752_();
        }
        BufferUploader.m_231202_(b.m_231175_());
        // Model-view goes back to identity and depth is turned back on so the next pass starts
        // from a known state.
        mv(EU);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
    }

    /**
     * Overwrites the top of the model-view stack instead of pushing, relying on the entry pushed
     * in quadro or preto to be popped afterwards.
     */
    private static void mv(Matrix4f m) {
        RenderSystem.getModelViewStack().m_85850_().m_252922_().set(m);
        RenderSystem.applyModelViewMatrix();
    }

    /**
     * Draws the stage, called once opaque (agua false: no blending, depth writes on) and once for
     * water (agua true: blended, depth writes off). Lights here are passed as world positions
     * together with the eye position Cam.
     */
    private static void palco(PalcoCliente palco, Matrix4f viewRot, Matrix4f mapaMat,
            Matrix4f proj, Lente lente, Saida.Clima clima, float[] tintLin,
            List<Saida.Luz> luzes, boolean agua) {
        ShaderInstance sh = ChampionsBlend.prime(() -> CenaShaders.palco);
        if (agua) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(false);
        } else {
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
        }
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.disableCull();

        sh.m_173350_("Sampler0",
                gl(TextureAtlas.f_118259_, false, !agua));
        sh.m_173350_("Sampler2", palco.mapa());
        if (sh.f_173308_ != null) sh.f_173308_.m_5679_(viewRot);
        if (sh.f_173309_ != null) sh.f_173309_.m_5679_(proj);
        sh.m_173356_("Tinta").m_5805_(tintLin[0], tintLin[1], tintLin[2], 1);
        sh.m_173356_("Cam").m_5805_(
                (float) lente.olho().f_82479_, (float) lente.olho().f_82480_,
                (float) lente.olho().f_82481_, 0);

        // Fog values for the current view direction; entries 0 to 3 go to Nevoa and entry 4 to
        // NevoaFim.
        float[] nv = palco.nevoa(lente.frente());
        sh.m_173356_("Nevoa").m_5805_(nv[0], nv[1], nv[2], nv[3]);
        sh.m_173356_("NevoaFim").m_5805_(nv[4], 0, 0, 0);

        // The shader has four light slots; unused slots get a light parked at y = -999 with zero
        // colour so they add nothing.
        for (int i = 0; i < 4; i++) {
            Saida.Luz lz = i < luzes.size() ? luzes.get(i) : null;
            if (lz == null) {
                sh.m_173356_("Luz" + i).m_5805_(0, -999, 0, 1);
                sh.m_173356_("Cor" + i).m_5805_(0, 0, 0, 0);
            } else {
                float[] cl = lin(lz.cor());
                float forca = (float) lz.forca();
                sh.m_173356_("Luz" + i).m_5805_((float) lz.pos().f_82479_,
                        (float) lz.pos().f_82480_, (float) lz.pos().f_82481_, (float) lz.raio());
                sh.m_173356_("Cor" + i).m_5805_(cl[0] * forca, cl[1] * forca, cl[2] * forca, 0);
            }
        }

        // Weather light and grey levels are handed to the stage object before it draws.
        palco.climaLuz = (float) clima.luz();
        palco.climaCinza = (float) clima.cinza();
        palco.desenhar(sh, mapaMat, lente.olho(), agua);

        // Puts the atlas back to repeat wrapping after the water pass may have set it to clamp.
        gl(TextureAtlas.f_118259_, false, true);
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
    }

    /**
     * Draws a soft square on the ground under each actor that is near the floor. Actors with no
     * floor found (below -900), at least 6 units up, or with alpha at most 0.3 are skipped.
     */
    private static void sombras(PalcoCliente palco, List<Ator.Estado> emCena, Matrix4f view,
            Matrix4f proj) {
        if (CenaShaders.fx == null) return;
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        int n = 0;
        for (Ator.Estado e : emCena) {
            double chao = palco.chao(e.pos());
            double alt = e.pos().f_82480_ - chao;
            if (chao < -900 || alt >= 6.0 || e.alfa() <= 0.3) continue;
            // Half-width scales with actor scale and half the model height, with a floor of 0.6 on
            // that half-height.
            float meia = (float) (0.5 * e.escala()
                    * Math.max(0.6, e.modelo().altura() / 2.0));
            // Lifted 0.02 above the floor so the shadow does not flicker against the ground
            // surface at the same depth.
            float y = (float) chao + 0.02F;
            float x = (float) e.pos().f_82479_, z = (float) e.pos().f_82481_;
            // Fades linearly with height. Example: 3 units up with alpha 1 gives 0.8 × 0.5 = 0.4,
            // which raiz encodes as 81.
            double abv = 0.8 * (1.0 - Math.max(0, alt) / 6.0) * e.alfa();
            int a = raiz(abv);
            b.m_5483_(x - meia, y, z - meia).m_7421_(0, 0).m_6122_(0, 0, 0, a).m_5752_();
            b.m_5483_(x - meia, y, z + meia).m_7421_(0, 1).m_6122_(0, 0, 0, a).m_5752_();
            b.m_5483_(x + meia, y, z + meia).m_7421_(1, 1).m_6122_(0, 0, 0, a).m_5752_();
            b.m_5483_(x + meia, y, z - meia).m_7421_(1, 0).m_6122_(0, 0, 0, a).m_5752_();
            n++;
        }
        // With no quads the started buffer is still finished and dropped so the shared Tesselator
        // builder is not left mid-build.
        if (n == 0) {
            b.m_231175_().m_231200_();
            return;
        }
        ShaderInstance sh = ChampionsBlend.prime(() -> CenaShaders.fx);
        sh.m_173356_("Modo").m_5985_(4);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(770, 771);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        mv(view);
        BufferUploader.m_231202_(b.m_231175_());
        mv(EU);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    /**
     * Packs a 0..4 strength into a byte through a square root: a clamped to [0, 4], divided by 4,
     * square-rooted, scaled to 255. Examples: 1 gives 128, 0.97 gives 126, 4 or more gives 255.
     */
    static int raiz(double a) {
        double v = Math.sqrt(Math.max(0, Math.min(4, a)) / 4.0) * 255.0;
        return (int) Math.round(v);
    }

    /**
     * Draws each visible actor with the actor shader and returns the ids of actors whose aura was
     * opened, at most three, for compositing. An empty list comes back when the shader did not
     * load.
     */
    private static List<String> corpos(CenaRof rof, List<Ator.Estado> emCena, double t,
            Lente lente, double aspect, Matrix4f rot, Matrix4f proj, Saida.Clima clima,
            float[] tintLin, List<Saida.Luz> luzes, PalcoCliente palco) {
        List<String> feitas = new ArrayList<>();
        ShaderInstance sh = CenaShaders.ator;
        if (sh == null) return feitas;
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(true);

        float lf = (float) clima.luz();
        // Ambient, key and fill light colours are the weather tint scaled by the weather light
        // level with fixed weights 0.46, 0.80 and 0.34.
        sh.m_173356_("Amb").m_5805_(0.46F * lf * tintLin[0], 0.46F * lf * tintLin[1],
                0.46F * lf * tintLin[2], 0);
        sh.m_173356_("Sol").m_5805_(0.80F * lf * tintLin[0], 0.80F * lf * tintLin[1],
                0.80F * lf * tintLin[2], 0);
        sh.m_173356_("Fill").m_5805_(0.34F * lf * tintLin[0], 0.34F * lf * tintLin[1],
                0.34F * lf * tintLin[2], 0);
        // Key and fill directions are fixed in world space and turned into view space by the
        // camera rotation.
        dir(sh, "SolDir", rot, 0.20F, 1.0F, -0.7F);
        dir(sh, "FillDir", rot, -0.20F, 0.60F, 0.8F);

        sh.m_173356_("Cinza").m_5985_((float) clima.cinza());
        for (int i = 0; i < 4; i++) {
            Saida.Luz lz = i < luzes.size() ? luzes.get(i) : null;
            if (lz == null) {
                sh.m_173356_("Luz" + i).m_5805_(0, -999, 0, 1);
                sh.m_173356_("Cor" + i).m_5805_(0, 0, 0, 0);
                continue;
            }
            // light position relative to the eye, in view space
            Vec3 rel = lz.pos().m_82546_(lente.olho());
            // Only the rotation is applied, since the eye offset was already subtracted, so the
            // shader receives the light in view space around the eye.
            Vector4f v = rot.transform(new Vector4f(
                    (float) rel.f_82479_, (float) rel.f_82480_, (float) rel.f_82481_, 1));
            float[] cl = lin(lz.cor());
            float forca = (float) lz.forca();
            sh.m_173356_("Luz" + i).m_5805_(v.x, v.y, v.z, (float) lz.raio());
            sh.m_173356_("Cor" + i).m_5805_(cl[0] * forca, cl[1] * forca, cl[2] * forca, 0);
        }

        for (Ator.Estado e : emCena) {
            // Actors the lens check rejects get no uniforms and no draw.
            if (!AtorDesenho.naTela(e, lente, aspect)) continue;
            float[] cl = lin(e.tinta());
            sh.m_173356_("TintaCor")
                    .m_5805_(cl[0], cl[1], cl[2], (float) e.tintaForca());
            // The crack effect applies only when the actor carries crack data and the crack
            // texture exists; otherwise Sampler3 gets a white texture.
            boolean racha = e.racha() != null && AtorDesenho.tem(RACHA);
            sh.m_173356_("Corte").m_5805_(
                    (float) e.corteDe(), (float) e.corteAte(), 0.1F,
                    racha ? 1 : 0);
            if (racha) {
                float[] cr = lin(e.racha().cor());
                sh.m_173356_("Racha").m_5805_((float) e.racha().peito(),
                        (float) e.racha().braco(), (float) e.racha().rosto(),
                        (float) e.racha().resto());
                sh.m_173356_("RachaCor")
                        .m_5805_(cr[0], cr[1], cr[2], (float) e.racha().brilho());
            }
            sh.m_173350_("Sampler3", gl(racha ? RACHA : VAZIA, true, false));

            MultiBufferSource buf = BUFFERS;
            String ponteId = null;
            // An aura is opened only while fewer than three have been opened this frame and the
            // actor is visibly present (alpha above 0.02).
            if (e.aura() != null && feitas.size() < 3
                    && e.alfa() > 0.02) {
                ponteId = rof.id + "/" + e.nome();
                List<Vec3> pc = AtorDesenho.pesECabeca(e);
                // Position one unit of time earlier, used as a motion estimate scaled by 20; no
                // previous state means zero motion.
                Ator.Estado ant = anterior(rof, e.nome(), t - 1);
                Vec3 desl = ant == null ? Vec3.f_82478_
                        : e.pos().m_82546_(ant.pos()).m_82490_(20);
                double chaoY = palco == null ? -999 : palco.chao(e.pos());
                // Ground contact is 1 on the floor and drops to 0 at 0.6 above it. Example: 0.3
                // above the floor gives 0.5; with no stage or no floor it is 0.
                float contato = chaoY < -900 ? 0
                        : (float) Math.max(0.0, 1.0 - Math.max(0, e.pos().f_82480_ - chaoY) / 0.6);
                buf = PonteAura.abrir(ponteId, new Matrix4f(), proj,
                        new PonteAura.Corpo(e.aura().paleta(), (float) e.aura().intensidade(),
                                (float) (e.aura().opacidade() * e.alfa()), rot, lente.olho(),
                                pc.get(0), pc.get(1), desl, contato, t / 20.0),
                        BUFFERS);
                // Getting the plain BUFFERS back means no aura target was opened, so the id is
                // cleared and not recorded for compositing.
                if (buf == BUFFERS) ponteId = null;
            }
            AtorDesenho.emitir(e, AtorDesenho.doModelo(e, lente, rot), buf);
            if (ponteId != null) {
                PonteAura.fechar(ponteId);
                feitas.add(ponteId);
            }
            // Flushed per actor because the uniforms set above belong to this actor; batching
            // several actors would draw them with the last actor's settings.
            BUFFERS.m_109911_();
        }

        // Resets the crack texture, cut range and tint to neutral values so later users of the
        // shader are unaffected.
        sh.m_173350_("Sampler3", gl(VAZIA, true, false));
        sh.m_173356_("Corte").m_5805_(-99, 99, 0.1F, 0);
        sh.m_173356_("TintaCor").m_5805_(1, 1, 1, 0);
        return feitas;
    }

    private static final ResourceLocation RACHA = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/entity/sagas/rof_cena/freeza_racha.png");
    private static final ResourceLocation VAZIA =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");

    /**
     * Returns null for an unknown actor, a negative time, or an actor not visible at that time.
     */
    private static Ator.Estado anterior(CenaRof rof, String nome, double t) {
        Ator a = rof.atores().get(nome);
        return a == null || t < 0 || !a.visivel(t) ? null : a.estado(t);
    }

    private static void dir(ShaderInstance sh, String nome, Matrix4f m,
            float x, float y, float z) {
        // transformDirection ignores translation, and the result is normalised so the shader gets
        // a unit direction.
        Vector3f v = m.transformDirection(new Vector3f(x, y, z)).normalize();
        sh.m_173356_(nome).m_5805_(v.x, v.y, v.z, 0);
    }

    /**
     * Draws the effect batches collected in SAIDA in the fixed order CORPO, VIDRO, LUZ, FITA, in
     * world space through the view matrix. Only CORPO writes depth, so glass, light and ribbon
     * effects never hide one another.
     */
    private static void efeitos(Matrix4f view, Matrix4f proj) {
        if (CenaShaders.fx == null) return;
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.disableCull();
        mv(view);
        Map<Saida.Material, Saida.Lote> lotes = SAIDA.lotes();
        for (Saida.Material m : new Saida.Material[]{
                Saida.Material.CORPO, Saida.Material.VIDRO,
                Saida.Material.LUZ, Saida.Material.FITA}) {
            Saida.Lote lote = lotes.get(m);
            if (lote == null || lote.n == 0) continue;
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
            // 9 floats per vertex: position, uv, rgb, alpha
            for (int i = 0; i < lote.n; i++) {
                int k = i * 9;
                b.m_5483_(lote.v[k], lote.v[k + 1], lote.v[k + 2])
                        .m_7421_(lote.v[k + 3], lote.v[k + 4])
                        .m_6122_(byteDe(lote.v[k + 5]), byteDe(lote.v[k + 6]),
                                byteDe(lote.v[k + 7]), raiz(lote.v[k + 8]))
                        .m_5752_();
            }
            ShaderInstance sh = ChampionsBlend.prime(() -> CenaShaders.fx);
            // Shader mode per material: LUZ 0, FITA 1, CORPO 2, VIDRO 3.
            sh.m_173356_("Modo").m_5985_(m == Saida.Material.LUZ ? 0
                    : m == Saida.Material.FITA ? 1 : m == Saida.Material.CORPO ? 2 : 3);
            RenderSystem.enableBlend();
            boolean cheio = m == Saida.Material.LUZ || m == Saida.Material.FITA;
            if (cheio) {
                // LUZ and FITA use the first colour blend pair, the other materials the second;
                // both leave destination alpha as it is.
                RenderSystem.blendFuncSeparate(1, 769, 0, 1);
            } else {
                RenderSystem.blendFuncSeparate(770, 771, 0, 1);
            }
            RenderSystem.depthMask(m == Saida.Material.CORPO);
            BufferUploader.m_231202_(b.m_231175_());
        }
        mv(EU);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    /**
     * Rounds a 0..1 channel to a byte and clamps out-of-range input. Example: 0.5 gives 128, -0.2
     * gives 0.
     */
    private static int byteDe(float c) {
        return Math.max(0, Math.min(255, Math.round(c * 255)));
    }

    /**
     * Projects a point to 0..1 screen coordinates, with (0.5, 0.5) the centre. The point first
     * goes through the current act's base, and results are clamped to [-1, 2] so far off-screen
     * points stay bounded.
     */
    private static float[] naTela(CenaRof rof, double t, Vec3 mundoP, Matrix4f view,
            Matrix4f proj) {
        if (mundoP == null) return MEIO;
        Vec3 m = rof.ato(t).base.mundo(mundoP);
        Vector4f c = new Vector4f((float) m.f_82479_, (float) m.f_82480_, (float) m.f_82481_, 1);
        c = view.transform(c);
        // A point behind or very close to the eye is pushed onto the near plane so the perspective
        // divide keeps a usable sign.
        if (c.z > -PERTO) c.z = -PERTO;
        proj.transform(c);
        // A w of almost zero is replaced by 1e-5 to avoid dividing by zero.
        float w = Math.abs(c.w) < 1.0E-5F ? 1.0E-5F : c.w;
        return new float[]{
                Math.max(-1, Math.min(2, c.x / w * 0.5F + 0.5F)),
                Math.max(-1, Math.min(2, c.y / w * 0.5F + 0.5F))};
    }

    /**
     * Draws letterbox bars and a full-screen black fade directly in clip space. lb in [0, 1] gives
     * bars of up to 0.24 clip units each, which is 12% of the screen height top and bottom. When
     * both bars and fade are negligible nothing is drawn.
     */
    private static void tarjas(double lb, double a) {
        double band = 0.12 * Math.max(0, Math.min(1, lb)) * 2.0;
        if (band < 0.002 && a < 0.004) return;
        if (CenaShaders.fx == null) return;
        ChampionsBlend.prime(() -> CenaShaders.fx).m_173356_("Modo").m_5985_(3);
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(770, 771, 0, 1);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // An identity projection with identity model-view lets the quad corners be given straight
        // in -1..1 clip coordinates.
        RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.f_276633_);
        mv(EU);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        if (band >= 0.002) {
            int neg = raiz(0.97);
            ret(b, -1, 1 - (float) band, 1, 1, 3, 7, 16, neg);
            ret(b, -1, -1, 1, -1 + (float) band, 3, 7, 16, neg);
        }
        // Fade strength is capped at 1 before packing, so the largest alpha passed is raiz(1) =
        // 128.
        if (a >= 0.004) ret(b, -1, -1, 1, 1, 0, 0, 0, raiz(Math.min(1, a)));
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /**
     * Appends one screen quad from (x1, y1) to (x2, y2) in one flat colour, with texture
     * coordinates running 0..1 across it.
     */
    private static void ret(BufferBuilder b, float x1, float y1, float x2, float y2,
            int r, int g, int bl, int a) {
        b.m_5483_(x1, y1, 0).m_7421_(0, 0).m_6122_(r, g, bl, a).m_5752_();
        b.m_5483_(x2, y1, 0).m_7421_(1, 0).m_6122_(r, g, bl, a).m_5752_();
        b.m_5483_(x2, y2, 0).m_7421_(1, 1).m_6122_(r, g, bl, a).m_5752_();
        b.m_5483_(x1, y2, 0).m_7421_(0, 1).m_6122_(r, g, bl, a).m_5752_();
    }
}
