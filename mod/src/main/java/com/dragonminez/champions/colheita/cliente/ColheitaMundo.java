/*
 * Renders world-space effects at the after-particles stage. When ColheitaCliente's barra is in a
 * drawing phase and the player is in the dimension, it draws a portal disc with a progress ring
 * and runes, a posed actor held by chains, soul flights, spawn bursts, creature auras, a floating
 * progress panel and booth markers; otherwise soCorpos draws only creature and boss effects. The
 * displayed stage and fraction (estVisto, fracVista) are static state eased toward the barra
 * values once per frame, and every draw helper reads them. Quads and ribbons go through
 * ColheitaDraw between quadro() and fim(), camera-relative, with depth writes off. A use-key
 * handler opens a ColheitaTela when the player aims at a nearby booth, and atravessar sends action
 * 6 when the player crosses the portal plane in phase 4.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.comum.ColheitaCalc;
import com.dragonminez.champions.colheita.criatura.ColheitaCriatura;
import com.dragonminez.champions.colheita.criatura.ColheitaModelos;
import com.dragonminez.champions.colheita.rede.ColheitaBarraS2C;
import com.dragonminez.champions.eventoaovivo.cliente.EvAtoresRender;
import com.dragonminez.champions.eventoaovivo.comum.EvAtores;
import com.dragonminez.champions.fauna.FaunaEntity;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ScopedModelView;
import com.dragonminez.client.util.FadeAlpha;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ColheitaMundo {
    private ColheitaMundo() {
    }

    /**
     * When false, estagio returns at once, so not even the creature-only path in soCorpos runs.
     */
    public static volatile boolean auditMostrar = true;

    /**
     * Stage as displayed, eased toward the target each frame; -1 means unset, so the next full
     * frame snaps straight to the target instead of easing up from zero.
     */
    private static double estVisto = -1;
    /**
     * Progress fraction as displayed, eased like estVisto; -1 means unset, and readers cap it at 1
     * with Math.min.
     */
    private static double fracVista = -1;

    /**
     * nanoTime of the previous full draw; 0 makes the first dt 0. Only the full path in estagio
     * updates it, so a gap spent in soCorpos yields one dt capped at 0.1 s.
     */
    private static long ultimoNs;
    /**
     * currentTimeMillis of the last crossing report, used by atravessar for a 3000 ms cooldown.
     */
    private static long atravessouEm;

    /**
     * Shared RGB tints in the 0..1 range; mix always builds a new array, so these constants are
     * only read, never written.
     */
    static final float[] VIOLETA = {0.55f, 0.32f, 1.00f};
    static final float[] ROSA = {1.00f, 0.45f, 0.72f};
    static final float[] OURO = {1.00f, 0.78f, 0.34f};
    static final float[] BRANCO = {1.00f, 0.96f, 0.86f};
    static final float[] ALMA = {0.60f, 0.95f, 1.00f};
    static final float[] BRASA = {1.00f, 0.50f, 0.16f};

    /**
     * Per-channel linear blend with f clamped to [0,1]. Example: VIOLETA to ROSA at 0.5 gives red
     * 0.55 + 0.45 * 0.5 = 0.775.
     */
    static float[] mix(float[] a, float[] b, float f) {
        float t = Math.max(0, Math.min(1, f));
        return new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    /**
     * Stage colour ramp: 0..1 violet to pink, 1..2.5 pink to gold, 2.5..4 gold to white. Example:
     * e = 1.75 gives t = 0.75 / 1.5 = 0.5 between ROSA and OURO. Because mix clamps, stages below
     * 0 stay violet and stages above 4 stay white.
     */
    static float[] corEstagio(double e) {
        if (e < 1) return mix(VIOLETA, ROSA, (float) e);
        if (e < 2.5) return mix(ROSA, OURO, (float) ((e - 1) / 1.5));
        return mix(OURO, BRANCO, (float) ((e - 2.5) / 1.5));
    }

    /**
     * Runs once per frame at LOW priority. It eases the displayed values, draws every layer inside
     * a try block, restores render state in finally, and then checks for a portal crossing.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void estagio(RenderLevelStageEvent event) {
        // The event fires for several stages; only AFTER_PARTICLES is handled.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !auditMostrar) return;
        Minecraft mc = Minecraft.m_91087_();
        ColheitaBarraS2C b = ColheitaCliente.barra();
        // Phases 0 and 5, no level, or being outside the dimension all fall back to the
        // creature-only path.
        if (b == null || b.fase() == 0 || b.fase() == 5 || mc.f_91073_ == null || !ColheitaCliente.naDimensao()) {
            soCorpos(event, mc);
            return;
        }
        // Nothing is drawn while IrisCompat reports a shadow pass. A runtime or linkage error from
        // that check is swallowed and drawing goes on.
        try {
            if (IrisCompat.isRenderingShadowPass()) return;
        } catch (RuntimeException | LinkageError ignored) {
        }
        // If ColheitaArte.garantir() returns false, the frame ends before any easing state is
        // touched.
        if (!ColheitaArte.garantir()) return;

        Vec3 cam = event.getCamera().m_90583_();
        long agora = System.nanoTime();
        // dt is in seconds and capped at 0.1, so a long stall advances the easing by at most 0.1
        // s.
        float dt = ultimoNs == 0 ? 0 : Math.min(0.1f, (agora - ultimoNs) / 1e9f);
        ultimoNs = agora;
        // Animation clock in seconds, wrapped at 100000 so the values fed into sin stay of bounded
        // size; the wrap makes animations jump once per wrap.
        double tempo = (agora / 1e9) % 100000;

        double estAlvo = b.estagio();
        double tApice = ColheitaCliente.tApice();
        // From phase 2 on, the target stage follows tApice instead of b.estagio: 3 + tApice / 9,
        // capped at 4, so tApice 4.5 gives 3.5; NaN gives 4. Easing also slows from rate 0.9 to
        // 0.25.
        if (b.fase() >= 2)
            estAlvo = Double.isNaN(tApice) ? 4 : Math.min(4, 3 + tApice / 9);
        if (estVisto < 0) estVisto = estAlvo;
        estVisto = ColheitaCalc.aproxima(estVisto, estAlvo, dt, b.fase() >= 2 ? 0.25 : 0.9);
        double fracao = b.fracao();
        if (fracVista < 0) fracVista = fracao;
        fracVista = ColheitaCalc.aproxima(fracVista, fracao, dt, 0.35);

        // Opens the ColheitaDraw batch. Depth test stays on so world geometry hides effects. Depth
        // writes are off so translucent layers do not hide each other. Culling is off so quads
        // show from both sides.
        ColheitaDraw.quadro();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        try (ScopedModelView ms = new ScopedModelView(new Matrix4f())) {
            // Squared distance to the barra's px/py/pz point, compared against 420 squared, so the
            // threshold is 420 blocks.
            boolean perto = cam.m_82557_(new Vec3(b.px(), b.py(), b.pz())) < 420 * 420;

            // While AmMundo.assume() is true, the portal, actor, chains and teaser text are
            // skipped.
            boolean assume = AmMundo.assume();
            // desenho is a bit set: bit 1 portal, bit 2 actor and chains (both also skipped in
            // phase 4), bit 4 panel. The actor goes first because rei turns depth writes on and
            // flushes buf before anything translucent is queued.
            if (perto && !assume && (b.desenho() & 2) != 0 && b.fase() != 4) rei(mc, buf, b, cam, tempo);

            // rei toggles depth writes, so they are forced off again before the translucent
            // layers.
            RenderSystem.depthMask(false);
            if (perto && !assume && (b.desenho() & 1) != 0) portal(b, cam, tempo);
            if (perto && !assume && (b.desenho() & 2) != 0 && b.fase() != 4) correntes(b, cam, tempo);

            // These layers do not depend on perto or assume and draw whenever their own lists are
            // non-empty.
            almasEmVoo(b, cam, tempo);
            nascimentos(cam, tempo);
            auras(mc, cam, tempo);
            ColheitaChefeCliente.mundo(mc, buf, cam, tempo);
            ColheitaCriaturaFx.mundo(cam, tempo);
            ColheitaSustosCliente.mundo(cam);
            // The ColheitaDraw batch ends here, before the panel and booths write text and
            // rectangles into buf. cabines reopens and ends ColheitaDraw for each booth it draws.
            ColheitaDraw.fim();
            if ((b.desenho() & 4) != 0) monumento(mc, buf, b, cam, tempo);
            cabines(mc, buf, cam, tempo);

            // Threshold 3.85 matches where teaserTexto's fade begins, so the text is never
            // submitted while fully transparent.
            if (perto && !assume && estVisto > 3.85) teaserTexto(mc, buf, b, cam, tempo);
            buf.m_109911_();
        } catch (RuntimeException | LinkageError falha) {
            ColheitaCliente.LOG.warn("[Colheita] world draw failed: {}", falha.toString());
        } finally {

            // Runs on every path, including after the earlier fim call on the normal path, so an
            // exception mid-draw cannot leave the batch open.
            ColheitaDraw.fim();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            ChampionsBlend.restoreVanillaCache();
        }
        // Runs after the finally block, so a crossing is still reported on frames where drawing
        // failed.
        atravessar(mc, b);
    }

    /**
     * Reduced path for frames without an active barra: only boss and creature effects, with the
     * same state setup and teardown as estagio. It does not touch ultimoNs or the eased values.
     */
    static void soCorpos(RenderLevelStageEvent event, Minecraft mc) {
        if (mc.f_91073_ == null || ColheitaCriaturaFx.desligado) return;
        // Skips all setup when there are no creature effects, no shapes and no boss world effects
        // to draw.
        if (ColheitaCriaturaFx.n == 0 && ColheitaCriaturaFx.FORMAS.isEmpty() && !ColheitaChefeCliente.temMundo()) return;
        try { if (IrisCompat.isRenderingShadowPass()) return; } catch (RuntimeException | LinkageError ignored) { }
        if (!ColheitaArte.garantir()) return;
        Vec3 cam = event.getCamera().m_90583_();
        double tempo = (System.nanoTime() / 1e9) % 100000;
        ColheitaDraw.quadro();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        try (ScopedModelView ms = new ScopedModelView(new Matrix4f())) {
            ColheitaChefeCliente.mundo(mc, buf, cam, tempo);
            ColheitaCriaturaFx.mundo(cam, tempo);
            ColheitaDraw.fim();
            buf.m_109911_();
        } catch (RuntimeException | LinkageError falha) {
            ColheitaCliente.LOG.warn("[Colheita] creature fx draw failed: {}", falha.toString());
        } finally {

            ColheitaDraw.fim();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            ChampionsBlend.restoreVanillaCache();
        }
    }

    /**
     * Local frame of the portal. x,y,z is the origin relative to the camera, (ux,uz) the
     * horizontal lateral axis, (nx,nz) the horizontal normal, and s the scale. px and pz read only
     * du and dn, and py reads only dy, so callers pass 0 or any value in the unused slots.
     */
    record Quadro(float x, float y, float z, float ux, float uz, float nx, float nz, float s) {
        float px(float du, float dy, float dn) {
            return x + ux * du + nx * dn;
        }

        float py(float du, float dy, float dn) {
            return y + dy;
        }

        float pz(float du, float dy, float dn) {
            return z + uz * du + nz * dn;
        }
    }

    /**
     * Builds the frame from the yaw in degrees: normal (-sin, cos) and lateral (cos, sin) are
     * perpendicular unit vectors. Example: yaw 0 gives normal +z and lateral +x. Scale is kept at
     * 0.2 or more.
     */
    static Quadro quadro(ColheitaBarraS2C b, Vec3 cam) {
        double r = Math.toRadians(b.yaw());
        float nx = (float) -Math.sin(r), nz = (float) Math.cos(r);
        float ux = (float) Math.cos(r), uz = (float) Math.sin(r);
        return new Quadro((float) (b.px() - cam.f_82479_), (float) (b.py() - cam.f_82480_),
            (float) (b.pz() - cam.f_82481_), ux, uz, nx, nz, Math.max(0.2f, b.escala()));
    }

    /**
     * Draws one quad centred at (dx lateral, dy up, dn normal), lying in the portal plane and
     * turned by ang inside it. Axis a = cos·lateral + sin·up and axis b = -sin·lateral + cos·up,
     * so ang 0 gives a along lateral and b vertical.
     */
    static void plano(Quadro q, float dx, float dy, float dn, float w, float h, float ang, float u0, float v0, float u1,
                      float v1, float r, float g, float b, float a) {
        float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
        float ax = q.ux * ca, ay = sa, az = q.uz * ca;
        float bx = -q.ux * sa, by = ca, bz = -q.uz * sa;
        ColheitaDraw.quad(q.px(dx, dy, dn), q.py(dx, dy, dn), q.pz(dx, dy, dn), ax, ay, az, bx, by, bz, w, h, u0, v0, u1,
            v1, r, g, b, a);
    }

    /**
     * Layers from back to front, ordered by their normal offsets from -0.4 to 0.30: halo, dark
     * disc, three counter-rotating swirls, core glow, teaser and crack overlays, rays, outer ring,
     * progress beads, runes, progress spark, pressure motes and landing flashes.
     */
    static void portal(ColheitaBarraS2C b, Vec3 cam, double tempo) {
        Quadro q = quadro(b, cam);
        float esc = q.s;
        float raio = 9 * esc;
        float aro = 7 * esc;
        float anelRaio = 8 * esc;
        double e = estVisto;
        double frac = Math.min(1, fracVista);
        float[] cor = corEstagio(e);

        // With pressure on, press pulses between 0 and 1 at 7 rad/s, and the origin jitters by up
        // to 5% of the scale on two axes.
        float press = b.pressao() ? (float) (0.5 + 0.5 * Math.sin(tempo * 7)) : 0;
        float treme = press * 0.05f * esc;
        Quadro qt = treme > 0
            ? new Quadro(q.x + (float) Math.sin(tempo * 41) * treme, q.y + (float) Math.sin(tempo * 37 + 1) * treme,
            q.z, q.ux, q.uz, q.nx, q.nz, esc)
            : q;

        // Openness in 0.04..1 taken from the displayed stage; it drives swirl size, disc darkness
        // and core brightness.
        double abertura = abertura(e);
        ColheitaDraw.tex(ColheitaArte.BRILHO, true);
        float aBrilho = (float) (0.22 + 0.12 * e + 0.08 * Math.sin(tempo * 1.3) + 0.2 * press);
        plano(qt, 0, 0, -0.4f, raio * 2.2f, raio * 2.2f, 0, 0, 0, 1, 1, cor[0], cor[1], cor[2], aBrilho * 0.55f);

        ColheitaDraw.tex(ColheitaArte.BRILHO, false);
        // Disc alpha is 0.92·(1 − 0.85·abertura), so it falls from about 0.89 at abertura 0.04 to
        // about 0.14 when fully open.
        plano(qt, 0, 0, -0.05f, aro * 1.05f, aro * 1.05f, 0, 0, 0, 1, 1, 0.05f, 0.02f, 0.10f,
            (float) (0.92 * (1.0 - abertura * 0.85)));

        ColheitaDraw.tex(ColheitaArte.ESPIRAL, true);
        // Swirl size grows from 0.18·aro to 1.04·aro as abertura goes from 0 to 1.
        float trav = (float) (aro * (0.18 + 0.86 * abertura));
        float[] v = mix(VIOLETA, cor, 0.6f);
        float[] w = mix(cor, BRANCO, 0.35f);
        float a = (float) (0.35 + 0.55 * abertura);
        plano(qt, 0, 0, 0.02f, trav, trav, (float) (tempo * 0.55), 0, 0, 1, 1, v[0], v[1], v[2], a);
        plano(qt, 0, 0, 0.04f, trav * 0.82f, trav * 0.82f, (float) (-tempo * 0.90 + 1.3), 0, 0, 1, 1, w[0], w[1], w[2],
            a * 0.8f);
        plano(qt, 0, 0, 0.06f, trav * 0.55f, trav * 0.55f, (float) (tempo * 1.60), 0, 0, 1, 1, BRANCO[0], BRANCO[1],
            BRANCO[2], (float) (0.25 + 0.5 * abertura));

        ColheitaDraw.tex(ColheitaArte.BRILHO, true);
        float brilho = (float) (0.25 + 0.65 * abertura + 0.10 * Math.sin(tempo * 3));
        plano(qt, 0, 0, 0.08f, trav * 0.60f, trav * 0.60f, 0, 0, 0, 1, 1, w[0], w[1], w[2], brilho);

        // Teaser strength is a weighted sum of two ramps (weights 0.55 and 0.45) between stages
        // 2.55–3.3 and 3.6–4.0.
        double tEscuro = ColheitaCalc.suave(2.55, 3.3, e) * 0.55 + ColheitaCalc.suave(3.6, 4.0, e) * 0.45;
        if (tEscuro > 0.01) teaser(qt, b, trav, (float) tEscuro, tempo);

        // Math.max keeps the first factor at 0.12 or more, so the crack can show at low stages.
        // The second factor removes it across stages 1.6–2.4, and the crack is skipped once the
        // product is 0.01 or less.
        double tRacha = Math.max(0.12, ColheitaCalc.suave(0.4, 1.0, e)) * (1.0 - ColheitaCalc.suave(1.6, 2.4, e));
        if (tRacha > 0.01) racha(qt, aro, (float) tRacha, tempo);

        ColheitaDraw.tex(ColheitaArte.RAIO, true);
        // Ray count is 6 + round(4e), so 6 at stage 0 and 22 at stage 4. Each ray starts at
        // 0.3·aro from the centre and tilts forward from normal offset 0.10 to 0.30.
        int n = 6 + (int) Math.round(e * 4);
        for (int i = 0; i < n; i++) {
            double ang = i * Math.PI * 2 / n + tempo * 0.05 + Math.sin(i * 7.3) * 0.2;
            float comp = (float) (raio * (0.9 + 0.35 * e) * (0.7 + 0.3 * Math.sin(tempo * 0.8 + i * 1.7)));
            float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
            float l = (float) ((0.10 + 0.12 * e) * (0.6 + 0.4 * Math.sin(tempo * 1.1 + i)));
            ColheitaDraw.faixa(qt.px(ca * aro * 0.3f, 0, 0.10f), qt.py(0, sa * aro * 0.3f, 0.10f),
                qt.pz(ca * aro * 0.3f, 0, 0.10f), qt.px(ca * (aro * 0.3f + comp), 0, 0.30f),
                qt.py(0, sa * (aro * 0.3f + comp), 0.30f), qt.pz(ca * (aro * 0.3f + comp), 0, 0.30f),
                esc * (0.9f + 0.3f * (float) e), cor[0], cor[1], cor[2], l);
        }

        ColheitaDraw.tex(ColheitaArte.ANEL, false);
        float pulso = (float) (0.55 + 0.25 * e / 4);
        plano(qt, 0, 0, 0, raio, raio, 0, 0, 0, 1, 1, pulso * 0.9f, pulso * 0.82f, pulso, 1);

        ColheitaDraw.tex(ColheitaArte.BRILHO, true);
        // 96 progress beads are lit in proportion to frac, for example 48 at 0.5. They start at
        // the top (angle π/2) and advance with decreasing angle, shading from violet to gold along
        // the way.
        int SEG = 96;
        int acesos = (int) Math.floor(frac * SEG);
        for (int i = 0; i < acesos; i++) {
            double ang = Math.PI / 2 - (i + 0.5) * Math.PI * 2 / SEG;
            float[] ms = mix(VIOLETA, OURO, (float) i / SEG);
            float qual = (float) (0.55 + 0.25 * Math.sin(tempo * 4 - i * 0.25));
            plano(qt, (float) Math.cos(ang) * aro * 1.03f, (float) Math.sin(ang) * aro * 1.03f, 0.12f, 0.42f * esc,
                0.42f * esc, 0, 0, 0, 1, 1, ms[0], ms[1], ms[2], qual);
        }

        ColheitaDraw.tex(ColheitaArte.RUNAS, true);
        double agora = ColheitaFx.agora();
        // 24 runes. atrib is each rune's lit share of frac·24: at frac 0.5 runes 0–11 are full and
        // the rest unlit. A landing whose angle, normalised to [0, 2π), falls in this rune's slot
        // flashes it, and the flash fades linearly over 1.2 s.
        for (int i = 0; i < 24; i++) {
            double ang = Math.PI / 2 - (i + 0.5) * Math.PI * 2 / 24;
            float atrib = (float) Math.max(0, Math.min(1, frac * 24 - i));
            float flash = 0;
            for (ColheitaFx.Pouso po : ColheitaFx.POUSOS) {
                int slot = (int) Math.floor(
                    ((po.ang() % (Math.PI * 2) + Math.PI * 2) % (Math.PI * 2)) / (Math.PI * 2) * 24);
                if (slot != i) continue;
                flash = Math.max(flash, (float) Math.max(0, 1 - (agora - po.t0()) / 1.2));
            }
            float[] cr = atrib > 0 ? mix(OURO, BRANCO, flash) : mix(new float[]{0.40f, 0.25f, 0.70f}, ALMA, flash);
            float al = atrib > 0 ? (float) (0.65 + 0.35 * atrib * (0.75 + 0.25 * Math.sin(tempo * 2 + i)))
                : 0.22f + 0.60f * flash;
            // The rune texture is split into 8 columns, so rune i uses column i mod 8.
            int cidx = i % 8;
            float u0 = cidx / 8f, u1 = (cidx + 1) / 8f;
            float r = 0.62f * esc * (1 + 0.25f * flash);
            plano(qt, (float) Math.cos(ang) * anelRaio, (float) Math.sin(ang) * anelRaio, 0.16f, r, r, (float) (ang - Math.PI / 2), u0, 0, u1, 1, cr[0], cr[1], cr[2], al);
        }

        ColheitaDraw.tex(ColheitaArte.BRILHO, true);
        // A gold glow behind each rune that has any lit share, scaled by that share.
        for (int i = 0; i < 24; i++) {
            float atrib = (float) Math.max(0, Math.min(1, frac * 24 - i));
            if (atrib <= 0) continue;
            double ang = Math.PI / 2 - (i + 0.5) * Math.PI * 2 / 24;
            plano(qt, (float) Math.cos(ang) * anelRaio, (float) Math.sin(ang) * anelRaio, 0.18f, 1.1f * esc,
                1.1f * esc, 0, 0, 0, 1, 1, OURO[0], OURO[1], OURO[2], 0.28f * atrib);
        }

        ColheitaDraw.tex(ColheitaArte.FAISCA, true);
        // Marks the head of the progress arc, at the same angle the bead loop reaches.
        double angFaisca = Math.PI / 2 - frac * Math.PI * 2;
        float p2 = (float) (0.75 + 0.25 * Math.sin(tempo * 9));
        plano(qt, (float) Math.cos(angFaisca) * aro * 1.03f, (float) Math.sin(angFaisca) * aro * 1.03f, 0.20f,
            1.4f * esc * p2, 1.4f * esc * p2, (float) (tempo * 2), 0, 0, 1, 1, 1, 0.95f, 0.80f, 1);

        // 18 motes with fixed hashed angles and phases drift outward from raio to 1.6·raio, fading
        // as they go, and only while press is above 0.05.
        if (press > 0.05) {
            for (int i = 0; i < 18; i++) {
                double fase = (tempo * 0.7 + ColheitaDraw.hash(i, 3)) % 1;
                double ang = ColheitaDraw.hash(i, 5) * Math.PI * 2;
                float rr = raio * (1 + (float) fase * 0.6f);
                plano(qt, (float) Math.cos(ang) * rr, (float) Math.sin(ang) * rr, 0.30f, 0.35f * esc, 0.35f * esc, 0,
                    0, 0, 1, 1, OURO[0], OURO[1], OURO[2], (float) (1 - fase) * press);
            }
        }

        ColheitaDraw.tex(ColheitaArte.BRILHO, true);
        for (ColheitaFx.Pouso p : ColheitaFx.POUSOS) {
            double t = (agora - p.t0()) / 1.2;
            if (t > 1) continue;
            // Snaps the landing to the centre of its rune slot, using the same mapping as the
            // flash above. The burst grows from 1.5 to 4 scale units and fades over 1.2 s.
            double ang = Math.PI / 2 - ((int) Math.floor(((p.ang() % (Math.PI * 2) + Math.PI * 2) % (Math.PI * 2)) / (Math.PI * 2) * 24) + 0.5) * Math.PI * 2 / 24;

            float r = (float) (1.5 + 2.5 * t) * esc;
            float[] cr = p.rank() == 2 ? ROSA : p.rank() == 1 ? OURO : ALMA;
            plano(qt, (float) Math.cos(ang) * anelRaio, (float) Math.sin(ang) * anelRaio, 0.22f, r, r, 0, 0, 0, 1, 1,
                cr[0], cr[1], cr[2], (float) (0.6 * (1 - t)));
        }
    }

    /**
     * Smoothstep interpolation between five control values placed at stages 0..4, with the index
     * clamped to 0..3. Example: t = 2.5 gives i = 2, fr = 0.5, smoothed 0.5, so 0.50 + 0.28·0.5 =
     * 0.64. t ≥ 4 gives 1.0 and t < 0 gives 0.04.
     */
    static double abertura(double t) {
        double[] pontos = {0.04, 0.20, 0.50, 0.78, 1.00};
        int i = (int) Math.max(0, Math.min(3, Math.floor(t)));
        double fr = Math.max(0, Math.min(1, t - i));
        double suave = fr * fr * (3 - 2 * fr);
        return pontos[i] + (pontos[i + 1] - pontos[i]) * suave;
    }

    /**
     * Draws a vertical zigzag crack of 9 ribbon segments from +alt/2 down to −alt/2, with a glow
     * strip over it. The lateral offsets come from a fixed hash, so the shape holds still and only
     * brightness flickers.
     */
    static void racha(Quadro q, float aro, float k, double tempo) {
        ColheitaDraw.tex(ColheitaArte.RAIO, true);
        float alt = aro * 1.5f * k;
        float y0 = alt / 2;
        int segs = 9;
        float x = 0, y = y0;
        for (int i = 1; i <= segs; i++) {
            float nxs = (float) ((ColheitaDraw.hash(i, 71) - 0.5) * 0.9 * q.s); // ziguezague controlado
            float nys = y0 - alt * i / segs;
            float p = (float) (0.75 + 0.25 * Math.sin(tempo * 13 + i));
            ColheitaDraw.faixa(q.px(x, 0, 0.10f), q.py(0, y, 0.10f), q.pz(x, 0, 0.10f),
                q.px(nxs, 0, 0.10f), q.py(0, nys, 0.10f), q.pz(nxs, 0, 0.10f), 0.55f * q.s, OURO[0], OURO[1],
                OURO[2], 0.9f * k * p);
            x = nxs;
            y = nys;
        }
        ColheitaDraw.tex(ColheitaArte.BRILHO, true);
        plano(q, 0, 0, 0.12f, 0.9f * q.s, alt * 0.6f, 0, 0, 0, 1, 1, BRANCO[0], BRANCO[1], BRANCO[2], 0.45f * k);
    }

    /**
     * teaserCor is unpacked as 0xRRGGBB into 0..1 channels. On top of that tinted backdrop come
     * four wavy horizontal bands and 46 drifting flakes. Flakes outside 0.92·raio are dropped, and
     * the rest fade as 1 − dist² toward the edge.
     */
    static void teaser(Quadro q, ColheitaBarraS2C b, float raio, float k, double tempo) {
        int tc = b.teaserCor();
        float r = ((tc >> 16) & 255) / 255f, g = ((tc >> 8) & 255) / 255f, bl = (tc & 255) / 255f;
        ColheitaDraw.tex(ColheitaArte.BRILHO, true);
        plano(q, 0, 0, 0.05f, raio * 0.95f, raio * 0.95f, 0, 0, 0, 1, 1, r, g, bl, 0.55f * k);

        ColheitaDraw.tex(ColheitaArte.RAIO, true);
        for (int n = 0; n < 4; n++) {
            float y = raio * (0.35f - n * 0.22f);
            float larg = (float) (raio * 1.4);
            float ondula = (float) Math.sin(tempo * 0.7 + n) * raio * 0.1f;
            ColheitaDraw.faixa(q.px(-larg / 2, 0, 0.07f), q.py(0, y + ondula, 0.07f), q.pz(-larg / 2, 0, 0.07f),
                q.px(larg / 2, 0, 0.07f), q.py(0, y - ondula, 0.07f), q.pz(larg / 2, 0, 0.07f), raio * 0.35f,
                0.55f + r * 0.3f, 1.0f, 0.8f + bl * 0.2f, 0.18f * k);
        }

        ColheitaDraw.tex(ColheitaArte.FLOCO, true);
        for (int i = 0; i < 46; i++) {
            double t2 = tempo * (0.05 + 0.04 * ColheitaDraw.hash(i, 9)) + ColheitaDraw.hash(i, 11);
            float qx = (float) ((ColheitaDraw.hash(i, 13) * 2 - 1) * raio * 0.85 + Math.sin(
                tempo * 0.9 + i) * 0.3 * q.s);
            // Each flake falls from 0.9·raio to −0.9·raio and wraps through the fractional part of
            // t2.
            float qy = (float) (raio * 0.9 - (t2 % 1) * raio * 1.8);
            double dist = Math.hypot(qx, qy) / (raio * 0.92);
            if (dist > 1) continue;
            float tam = (float) ((0.18 + 0.22 * ColheitaDraw.hash(i, 17)) * q.s);
            float a = (float) ((1 - dist * dist) * 0.9 * k);
            plano(q, qx, qy, 0.09f, tam, tam, (float) (tempo * 0.6 + i), 0, 0, 1, 1, 0.9f, 0.97f, 1.0f, a);
        }
    }

    static Vec3 reiBase(ColheitaBarraS2C b) {
        return new Vec3(b.rx(), b.ry(), b.rz());
    }

    /**
     * Example: reiEscala 2 gives 2·14/557 ≈ 0.0503 world units per model unit. Values below 0.2
     * are raised to 0.2.
     */
    static double reiEsc(ColheitaBarraS2C b) {
        return Math.max(0.2, b.reiEscala()) * 14.0 / 557.0; /* 557 unidades do modelo ≈ 14 blocos */
    }

    /**
     * Draws the actor through EvAtoresRender at the reiBase point, skipped beyond 480 blocks. It
     * then orbits soul sprites around it, and their count falls as progress rises.
     */
    static void rei(Minecraft mc, MultiBufferSource.BufferSource buf, ColheitaBarraS2C b, Vec3 cam, double tempo) {
        Vec3 base = reiBase(b);
        if (cam.m_82557_(base) > 480 * 480) return;
        double e = estVisto;

        // Animation by displayed stage: below 0.5 "sorri", below 1.5 an empty name, below 2.5
        // "racha", below 3.5 "escuro", and otherwise "racha" again.
        String anim = e < 0.5 ? "sorri" : e < 1.5 ? "" : e < 2.5 ? "racha" : e < 3.5 ? "escuro" : "racha";

        double y = Math.toRadians(b.yaw());

        // Row-major 3×3 turn about the vertical axis. At yaw 0 it is diag(−1, 1, −1), a half turn.
        // It is then multiplied on the right by r2, a sway about z.
        double[] r1 = {-Math.cos(y), 0, Math.sin(y), 0, 1, 0, -Math.sin(y), 0, -Math.cos(y)};
        double sc = reiEsc(b);

        // Sway only from stage 1 on, with an amplitude of 0.04 rad scaled by min(1, e/3).
        double bal = e >= 1 ? 0.04 * Math.sin(tempo * 1.7) * Math.min(1, e / 3) : 0;
        double[] r2 = {Math.cos(bal), -Math.sin(bal), 0, Math.sin(bal), Math.cos(bal), 0, 0, 0, 1};
        double[] r = new double[9];
        for (int a = 0; a < 3; a++) {
            for (int c = 0; c < 3; c++) {
                r[a * 3 + c] = r1[a * 3] * r2[c] + r1[a * 3 + 1] * r2[3 + c] + r1[a * 3 + 2] * r2[6 + c];
            }
        }

        // From stage 3.5, up to 0.6 is added to the 1 + 0.25·e argument passed to the instance.
        double selvagem = e > 3.5 ? 0.6 * (0.5 + 0.5 * Math.sin(tempo * 3)) : 0;
        EvAtores.Inst inst = new EvAtores.Inst("colheita_rei", "rei", anim,
            "rei.respira", tempo % 13.71429, new double[]{0, 0, 0}, r, new double[]{sc, sc, sc},
            1 + 0.25 * e + selvagem,
            "palco", "evento", false, null);
        PoseStack pm = new PoseStack();
        Matrix4f v = ColheitaDraw.vista;
        // Seeds the pose and normal matrices with ColheitaDraw.vista, then translates to the actor
        // position relative to the camera.
        pm.m_85850_().m_252922_().set(v);
        pm.m_85850_().m_252943_().set(new Matrix3f(v));
        pm.m_85837_(base.f_82479_ - cam.f_82479_, base.f_82480_ - cam.f_82480_, base.f_82481_ - cam.f_82481_);
        // Depth writes are on only while the actor is queued and flushed, so the model occludes
        // properly and later translucent layers do not write depth.
        RenderSystem.depthMask(true);
        EvAtoresRender.desenharAvulso(pm, buf, inst);
        buf.m_109911_();
        RenderSystem.depthMask(false);

        // 34 souls at progress 0, 17 at 0.5 and none once full.
        int partic = (int) Math.round(34 * (1 - Math.min(1, fracVista)));
        ColheitaDraw.tex(ColheitaArte.ALMA, true);
        double esc = Math.max(0.2, b.reiEscala()) / 2.2;
        for (int i = 0; i < partic; i++) {
            double ang = tempo * (0.25 + 0.15 * ColheitaDraw.hash(i, 21)) + ColheitaDraw.hash(i, 23) * Math.PI * 2;
            double raio = (11 + 5 * ColheitaDraw.hash(i, 25)) * esc;
            double alt = (6 + 18 * ColheitaDraw.hash(i, 27) + Math.sin(tempo * 1.3 + i) * 1.2) * esc;
            ColheitaDraw.sprite((float) (base.f_82479_ - cam.f_82479_ + Math.cos(ang) * raio),
                (float) (base.f_82480_ - cam.f_82480_ + alt),
                (float) (base.f_82481_ - cam.f_82481_ + Math.sin(ang) * raio), 0.45f * (float) esc,
                0.68f * (float) esc, 0, 0, 0, 1, 1, ALMA[0], ALMA[1], ALMA[2], 0.85f);
        }
    }

    /**
     * Each row pairs with the same index in ANCORAS_TH and ANCORAS_EST; correntes indexes all
     * three arrays by the length of this one.
     */
    static final double[][] ANCORAS_PX = {/* deslocamento lateral e altura, em unidades do modelo */{150, 302}, {-150, 302}, {108, 66}, {-108, 66}};
    /**
     * Rim angle in degrees where each chain ends on the portal.
     */
    static final double[] ANCORAS_TH = {120, 60, 210, 330};
    /**
     * Stage at which each chain is fully shown; it fades in over the 0.65 stages before it.
     */
    static final double[] ANCORAS_EST = {1, 2, 3, 3};

    /**
     * Turns each anchor's lateral offset by the yaw and scales it with reiEsc. The lateral axis
     * (−cos, −sin) points opposite to Quadro's lateral axis for the same yaw.
     */
    static Vec3[] ancorasRei(ColheitaBarraS2C b) {
        Vec3 base = reiBase(b);
        double sc = reiEsc(b);
        double y = Math.toRadians(b.yaw());
        double lx = -Math.cos(y), lz = -Math.sin(y); /* eixo lateral do rei */
        Vec3[] out = new Vec3[ANCORAS_PX.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = base.m_82520_(lx * ANCORAS_PX[i][0] * sc, ANCORAS_PX[i][1] * sc, lz * ANCORAS_PX[i][0] * sc);
        }
        return out;
    }

    /**
     * Draws one sagging chain from each actor anchor to its rim point: a glowing ribbon, link
     * sprites with a travelling pulse, and glows at both ends. Nothing is drawn below stage 0.35.
     */
    static void correntes(ColheitaBarraS2C b, Vec3 cam, double tempo) {
        double e = estVisto;
        if (e < 0.35) return;
        Quadro q = quadro(b, cam);
        float aro = 9 * q.s;
        Vec3[] ancoras = ancorasRei(b);
        for (int i = 0; i < ancoras.length; i++) {
            double visb = ColheitaCalc.suave(ANCORAS_EST[i] - 0.65, ANCORAS_EST[i], e);
            if (visb <= 0.01) continue;
            double th = Math.toRadians(ANCORAS_TH[i]);
            float ax = (float) (ancoras[i].f_82479_ - cam.f_82479_), ay = (float) (ancoras[i].f_82480_ - cam.f_82480_),
                az = (float) (ancoras[i].f_82481_ - cam.f_82481_);
            float cx = (float) Math.cos(th) * aro, cy = (float) Math.sin(th) * aro;
            float bx = q.px(cx, 0, -0.20f), by = q.py(0, cy, -0.20f), bz = q.pz(cx, 0, -0.20f);
            float vx = bx - ax, vy = by - ay, vz = bz - az;
            float dist = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);

            // Sag is 12% of the span, reduced by 22% per stage up to stage 4. Example: dist 50 at
            // stage 2 gives 50·0.12·0.56 = 3.36.
            float arco = (float) (dist * 0.12 * (1 - 0.22 * Math.min(4, e)));
            float trem = (float) (e > 3.5 ? 0.12 * Math.sin(tempo * 23 + i) : 0.03 * Math.sin(tempo * 5 + i));
            // About one segment per 0.85 scale units, never fewer than 8.
            int segs = Math.max(8, Math.round(dist / (0.85f * q.s)));
            ColheitaDraw.tex(ColheitaArte.RAIO, true);
            float[] cor = mix(OURO, BRANCO, (float) Math.max(0, e - 3));
            float pulso = (float) (0.55 + 0.45 * Math.sin(tempo * 3 + i * 2));
            float px = ax, py = ay, pz = az;
            for (int s = 1; s <= segs; s++) {
                float tn = (float) s / segs;
                // 4·tn·(1 − tn) is 0 at both ends and 1 at the middle, so the midpoint hangs down
                // by arco. The tremble is added with a sine that also vanishes at the ends.
                float qx = ax + vx * tn, qy = ay + vy * tn - arco * 4 * tn * (1 - tn) + trem * (float) Math.sin(tn * Math.PI),
                    qz = az + vz * tn;
                float pataf = 1.1f * q.s;
                ColheitaDraw.faixa(px, py, pz, qx, qy, qz, pataf, cor[0], cor[1], cor[2],
                    0.38f * (float) visb * pulso);
                px = qx;
                py = qy;
                pz = qz;
            }

            ColheitaDraw.tex(ColheitaArte.ELO, true);
            for (int s = 0; s <= segs; s++) {
                float tn = (float) s / segs;
                float qx = ax + vx * tn, qy = ay + vy * tn - arco * 4 * tn * (1 - tn) + trem * (float) Math.sin(tn * Math.PI),
                    qz = az + vz * tn;
                // A wave runs along the chain over time and brightens links by up to 0.6.
                float cheio = (float) Math.max(0, Math.sin((1 - tn) * 12 - tempo * 6)) * 0.6f;
                float tam = (s % 2 == 0 ? 0.70f : 0.34f) * q.s;
                // Link direction is the curve's derivative in tn divided by dist, giving each link
                // sprite its orientation.
                float tx = vx / dist, ty = (vy - arco * 4 * (1 - 2 * tn)) / dist, tz = vz / dist;
                ColheitaDraw.faixa(qx - tx * 0.6f * q.s, qy - ty * 0.6f * q.s,
                    qz - tz * 0.6f * q.s, qx + tx * 0.6f * q.s, qy + ty * 0.6f * q.s,
                    qz + tz * 0.6f * q.s, tam, cor[0], cor[1], cor[2],
                    Math.min(1, (0.75f + cheio) * (float) visb));
            }

            ColheitaDraw.tex(ColheitaArte.BRILHO, true);
            // After the loop, px/py/pz hold the last curve point, which is the rim end.
            ColheitaDraw.sprite(ax, ay, az, 2.6f * q.s, cor[0], cor[1], cor[2], 0.7f * (float) visb * pulso);
            ColheitaDraw.sprite(px, py, pz, 2.0f * q.s, cor[0], cor[1], cor[2], 0.6f * (float) visb * pulso);
        }
    }

    /**
     * Each active flight gets a trail of 8 glow samples taken 35 ms apart along ColheitaFx.posVoo,
     * then a soul sprite at its current position. Flights whose t0 is still ahead are skipped.
     */
    static void almasEmVoo(ColheitaBarraS2C b, Vec3 cam, double tempo) {
        if (ColheitaFx.VOOS.isEmpty()) return;
        Quadro q = quadro(b, cam);
        double agora = ColheitaFx.agora();
        float anelRaio = 8 * q.s;
        ColheitaDraw.tex(ColheitaArte.BRILHO, true);
        for (ColheitaFx.Voo v : ColheitaFx.VOOS) {
            if (agora < v.t0) continue; /* voo ainda não começou */
            Vec3 alvo = alvoRing(b, q, cam, v.ang, anelRaio);
            for (int k = 7; k >= 0; k--) {
                Vec3 p = ColheitaFx.posVoo(v, agora - k * 0.035, alvo);
                // k = 7 is the oldest sample, with alpha (1 − 7/8)·0.55 ≈ 0.069 for the player's
                // own flight and size 0.22·tam; k = 0 reaches 0.55 and 0.5·tam.
                float al = (1 - k / 8f) * (v.minha ? 0.55f : 0.32f);
                float tam = (float) (v.tam * (0.5 - k * 0.04));
                ColheitaDraw.sprite((float) (p.f_82479_ - cam.f_82479_), (float) (p.f_82480_ - cam.f_82480_),
                    (float) (p.f_82481_ - cam.f_82481_), tam, v.cor[0], v.cor[1], v.cor[2], al);
            }
        }

        ColheitaDraw.tex(ColheitaArte.ALMA, true);
        for (ColheitaFx.Voo v : ColheitaFx.VOOS) {
            if (agora < v.t0) continue;
            Vec3 alvo = alvoRing(b, q, cam, v.ang, anelRaio);
            Vec3 p = ColheitaFx.posVoo(v, agora, alvo);
            float tam = (float) v.tam * 0.38f;
            ColheitaDraw.sprite((float) (p.f_82479_ - cam.f_82479_), (float) (p.f_82480_ - cam.f_82480_),
                (float) (p.f_82481_ - cam.f_82481_), tam, tam * 1.5f,
                (float) Math.sin(agora * 6 + v.ang) * 0.2f, 0, 0, 1, 1, 1, 1, 1, v.minha ? 1.0f : 0.7f);
        }
    }

    /**
     * Snaps the angle to the centre of one of the 24 rune slots, using the portal's mapping, and
     * returns a world position at normal offset 0.3. Example: ang 0 lands in slot 0, so beta = π/2
     * − π/24 (82.5°).
     */
    static Vec3 alvoRing(ColheitaBarraS2C b, Quadro q, Vec3 cam, double ang, float anelRaio) {
        double beta = Math.PI / 2 - ((int) Math.floor(((ang % (Math.PI * 2) + Math.PI * 2) % (Math.PI * 2)) / (Math.PI * 2)
            * 24) + 0.5) * Math.PI * 2 / 24;
        float ox = (float) Math.cos(beta) * anelRaio, oy = (float) Math.sin(beta) * anelRaio;
        return new Vec3(q.px(ox, oy, 0.3f) + cam.f_82479_, q.py(ox, oy, 0.3f) + cam.f_82480_,
            q.pz(ox, oy, 0.3f) + cam.f_82481_);
    }

    /**
     * Each spawn plays for 1.6 s: eight ground runes circling outward, a ground glow and a rising
     * beam, all fading with 1 − t. Rank 2 uses a larger radius and a taller beam.
     */
    static void nascimentos(Vec3 cam, double tempo) {
        if (ColheitaFx.NASCES.isEmpty()) return;
        double agora = ColheitaFx.agora();
        for (ColheitaFx.Nasce nasc : ColheitaFx.NASCES) {
            double t = (agora - nasc.t0()) / 1.6;
            if (t < 0 || t > 1) continue;
            float x = (float) (nasc.p().f_82479_ - cam.f_82479_), y = (float) (nasc.p().f_82480_ - cam.f_82480_),
                z = (float) (nasc.p().f_82481_ - cam.f_82481_);
            float[] cr = nasc.rank() == 2 ? ROSA : (nasc.rank() == 1 ? OURO : VIOLETA);

            // The easing argument t·1.4 reaches 1 at t ≈ 0.71.
            float r = (float) ((nasc.rank() == 2 ? 3.2 : 1.8) * ColheitaCalc.easeOut(t * 1.4));
            ColheitaDraw.tex(ColheitaArte.RUNAS, true);
            for (int i = 0; i < 8; i++) {
                double ang = i * Math.PI / 4 + t * 2;
                // Axes (1,0,0) and (0,0,1) lay these quads flat on the ground.
                ColheitaDraw.quad(x + (float) Math.cos(ang) * r, y + 0.05f, z + (float) Math.sin(ang) * r, 1, 0, 0, 0, 0,
                    1, 0.35f, 0.35f, i / 8f, 0, (i + 1) / 8f, 1, cr[0], cr[1], cr[2], (float) (1 - t));
            }

            ColheitaDraw.tex(ColheitaArte.BRILHO, true);
            ColheitaDraw.quad(x, y + 0.04f, z, 1, 0, 0, 0, 0, 1, r * 1.3f, r * 1.3f, 0, 0, 1, 1, cr[0], cr[1], cr[2],
                (float) (0.7 * (1 - t)));
            ColheitaDraw.tex(ColheitaArte.RAIO, true);
            ColheitaDraw.faixa(x, y, z, x, y + (float) (4 + 6 * t) * (nasc.rank() == 2 ? 1.6f : 1), z, 1.1f * r, cr[0],
                cr[1], cr[2], (float) (0.6 * (1 - t)));
        }
    }

    /**
     * Auras go on living entities in a 96×64×96 box around the camera that pass the filter: a
     * FaunaEntity, or a ColheitaCriatura whose modelo ColheitaModelos.lacaio accepts.
     */
    static void auras(Minecraft mc, Vec3 cam, double tempo) {
        List<LivingEntity> cand = mc.f_91073_.m_6443_(LivingEntity.class,
            new AABB(cam.f_82479_ - 48, cam.f_82480_ - 32, cam.f_82481_ - 48, cam.f_82479_ + 48, cam.f_82480_ + 32,
                cam.f_82481_ + 48), e -> e.m_6084_() && (e instanceof
            FaunaEntity || (e instanceof ColheitaCriatura cri && ColheitaModelos.lacaio(cri.modelo()))));
        if (cand.isEmpty()) return;
        // Positions are blended between previous and current coordinates by the frame fraction, so
        // auras follow entities smoothly between ticks.
        float pt = mc.m_91296_();
        for (LivingEntity ent : cand) {

            double ex = ent.f_19854_ + (ent.m_20185_() - ent.f_19854_) * pt;
            double ey = ent.f_19855_ + (ent.m_20186_() - ent.f_19855_) * pt;
            double ez = ent.f_19856_ + (ent.m_20189_() - ent.f_19856_) * pt;
            int rank = rank(ent);
            float[] cr = rank == 2 ? ROSA : (rank == 1 ? OURO : mix(VIOLETA, BRASA, 0.25f));
            float largura = Math.max(0.6f, ent.m_20205_()) * (rank == 2 ? 1.25f : 1);
            float alt = ent.m_20206_();
            float x = (float) (ex - cam.f_82479_), y = (float) (ey - cam.f_82480_), z = (float) (ez - cam.f_82481_);
            // A phase taken from the entity id keeps neighbouring auras out of step.
            double fase = ent.m_19879_() * 0.37;

            ColheitaDraw.tex(ColheitaArte.BRILHO, true);
            ColheitaDraw.quad(x, y + 0.04f, z, 1, 0, 0, 0, 0, 1, largura * 1.5f, largura * 1.5f, 0, 0, 1, 1, cr[0],
                cr[1], cr[2], 0.5f);
            ColheitaDraw.sprite(x, y + alt * 0.55f, z, alt * 0.9f, cr[0], cr[1], cr[2],
                0.16f + 0.06f * (float) Math.sin(tempo * 3 + fase));

            ColheitaDraw.tex(ColheitaArte.RUNAS, true);
            for (int i = 0; i < 6; i++) {
                double ang = i * Math.PI / 3 + tempo * 0.6 + fase;
                float rr = largura * 1.1f;
                // Rune quads are oriented along the circle's tangent (−sin, 0, cos).
                ColheitaDraw.quad(x + (float) Math.cos(ang) * rr, y + 0.06f, z + (float) Math.sin(ang) * rr,
                    (float) -Math.sin(ang), 0, (float) Math.cos(ang), 0, 0, 1, 0.22f * largura, 0.22f * largura, i % 8 / 8f, 0, (i % 8 + 1) / 8f, 1, cr[0], cr[1], cr[2], 0.75f);
            }

            ColheitaDraw.tex(ColheitaArte.ALMA, true);
            // Ranked entities get 4 orbiting souls and the rest 3; each rises from 0.3 to 0.8 of
            // the entity height and wraps.
            for (int i = 0; i < (rank > 0 ? 4 : 3); i++) {
                double ang = tempo * 1.8 + i * Math.PI * 2 / (rank > 0 ? 4 : 3) + fase;
                ColheitaDraw.sprite(x + (float) Math.cos(ang) * largura * 0.9f,
                    y + (float) (alt * (0.3 + 0.5 * (((tempo * 0.4 + i * 0.33) % 1)))),
                    z + (float) Math.sin(ang) * largura * 0.9f, 0.16f, 0.24f, 0, 0, 0, 1, 1, cr[0], cr[1], cr[2], 0.9f);
            }
        }
    }

    /**
     * Reads the text colour from the style of the component returned by m_7770_. A match with the
     * first constant gives rank 1, the second gives 2, and anything else, including no component
     * or no colour, gives 0.
     */
    static int rank(LivingEntity e) {
        Component n = e.m_7770_();
        if (n == null || n.m_7383_().m_131135_() == null) return 0;
        int c = n.m_7383_().m_131135_().m_131265_();
        return c == 0xFFAA00 ? 1 : c == 0xFF55FF ? 2 : 0;
    }

    static Style estilo() {
        return Style.f_131099_.m_131150_(ChampionsMenuTheme.font());
    }

    /**
     * Builds a text pose at a world point. NaN yaw turns it toward the camera with atan2 plus π;
     * any other value uses −yawGraus in degrees. Negative x and y scale flip the text so it reads
     * upright in world space.
     */
    static PoseStack placa(Vec3 cam, double x, double y, double z, float escala, float yawGraus) {
        PoseStack pm = new PoseStack();
        pm.m_85850_().m_252922_().set(ColheitaDraw.vista);
        pm.m_85850_().m_252943_().set(new Matrix3f(ColheitaDraw.vista));
        pm.m_85837_(x - cam.f_82479_, y - cam.f_82480_, z - cam.f_82481_);
        float yaw = Float.isNaN(yawGraus) ? (float) (Math.atan2(cam.f_82479_ - x, cam.f_82481_ - z) + Math.PI)
            : (float) Math.toRadians(-yawGraus);
        pm.m_252781_(Axis.f_252436_.m_252961_(yaw));
        pm.m_85841_(-escala, -escala, escala);
        return pm;
    }

    /**
     * Centres the text on cx by subtracting half its width, and draws it without a shadow at light
     * value 15728880.
     */
    static void texto(Font font, MultiBufferSource buf, PoseStack pm, Component txt, float cx, float y, int cor) {
        font.m_272077_(txt, cx - font.m_92852_(txt) / 2f, y, cor, false, pm.m_85850_().m_252922_(), buf,
            Font.DisplayMode.NORMAL, 0, 15728880);
    }

    /**
     * Floating 150×54 panel scaled by 0.045·max(0.3, mEscala), bobbing 4 blocks above the point
     * and shown within 96 blocks. It holds a title, a large percentage, a 60-segment bar with
     * quarter ticks and a stage label.
     */
    static void monumento(Minecraft mc, MultiBufferSource.BufferSource buf, ColheitaBarraS2C b, Vec3 cam,
                          double tempo) {
        Vec3 topo = new Vec3(b.mx(), b.my() + 4.0 + 0.15 * Math.sin(tempo * 0.9), b.mz());
        if (cam.m_82557_(topo) > 96 * 96) return;
        float esc = Math.max(0.3f, b.mEscala());
        PoseStack pm = placa(cam, topo.f_82479_, topo.f_82480_, topo.f_82481_, 0.045f * esc, Float.NaN);
        Font font = mc.f_91062_;
        int L = 150, Hh = 54;

        Matrix4f m = pm.m_85850_().m_252922_();
        VertexConsumer vc = buf.m_6299_(RenderType.m_269058_());
        retangulo(vc, m, -L / 2f, -Hh / 2f, L, Hh, 0xE0100A1C); /* fundo */
        retangulo(vc, m, -L / 2f + 4, -Hh / 2f, L - 8, 1, 0xFFB48CFF); /* linha do topo */
        retangulo(vc, m, -L / 2f, Hh / 2f - 1, L - 6, 1, 0xC0FF8A2B); /* linha da base */

        double frac = Math.min(1, fracVista);
        boolean pronto = b.fase() >= 2;
        int estagio = b.estagio();

        texto(font, buf, pm, Component.m_237115_("colheita.hud.portal").m_130948_(estilo()), 0, -Hh / 2f + 5,
            0xFFB48CFF);

        // One decimal with a comma separator: frac 0.4567 becomes "45,7%".
        String pct = String.format(Locale.ROOT, "%.1f%%", 100 * frac).replace('.', ',');
        // The percentage is drawn at double size under push/pop, so later elements keep the
        // panel's scale.
        pm.m_85836_();
        pm.m_252880_(0, -Hh / 2f + 15, 0);
        pm.m_85841_(2f, 2f, 1f);
        texto(font, buf, pm, Component.m_237113_(pct).m_130948_(estilo()), 0, 0, pronto ? 0xFFFFC857 : 0xFFF4EAFF);
        pm.m_85849_();

        VertexConsumer vcB = buf.m_6299_(RenderType.m_269058_());
        float bx = -L / 2f + 10, by = Hh / 2f - 16, bw = L - 20;
        retangulo(vcB, pm.m_85850_().m_252922_(), bx, by, bw, 4, 0xFF0A1018);
        // Lit segments are round(frac·60), for example 30 at 0.5, each shading from violet to gold
        // by position.
        int nSeg = 60;
        for (int i = 0; i < Math.round(frac * nSeg); i++) {
            int cor = ChampionsMenuTheme.mix(0xFF7A4BD8, 0xFFFFC857, i / (float) nSeg);
            retangulo(vcB, pm.m_85850_().m_252922_(), bx + bw * i / nSeg, by, bw / nSeg + 0.3f, 4, cor);
        }

        // Three ticks at 25%, 50% and 75%, gold once frac has reached them.
        for (int i = 1; i <= 3; i++)
            retangulo(vcB, pm.m_85850_().m_252922_(), bx + bw * i / 4f, by - 2, 1, 8,
                frac >= i / 4.0 ? 0xFFFFC857 : 0xFF56637A);
        // Shows the ready key from phase 2 on, otherwise colheita.estagio.<estagio>.
        texto(font, buf, pm,
            Component.m_237115_(pronto ? "colheita.estagio.pronto" : "colheita.estagio." + estagio)
                .m_130948_(estilo()), 0, Hh / 2f - 10, 0xFF9FB3C8);
    }

    /**
     * Unpacks ARGB, taking alpha with an unsigned shift so 0xE0… stays positive, and emits four
     * vertices at z 0.01 with light value 15728880.
     */
    static void retangulo(VertexConsumer vc, Matrix4f m, float x, float y, float w, float h, int rgb) {
        int a = rgb >>> 24, r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        vc.m_252986_(m, x, y + h, 0.01f).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
        vc.m_252986_(m, x + w, y + h, 0.01f).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
        vc.m_252986_(m, x + w, y, 0.01f).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
        vc.m_252986_(m, x, y, 0.01f).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
    }

    /**
     * For each booth in defs within 26 blocks: if the panel (bit 4) is within 2.5 on both x and z,
     * only a usage hint is shown. Otherwise a glow, an icon and colour chosen by aba ("caldeirao",
     * "comunidade" or any other), a name and the hint are drawn.
     */
    static void cabines(Minecraft mc, MultiBufferSource.BufferSource buf, Vec3 cam, double tempo) {
        JsonObject defs = ColheitaCliente.defs();
        // With no "cabines" array in defs, no booths are drawn.
        if (!defs.has("cabines") || !defs.get("cabines").isJsonArray()) return;
        for (JsonElement el : defs.getAsJsonArray("cabines")) {
            JsonObject o = el.getAsJsonObject();
            double cx = ColheitaCliente.dbl(o, "x"), cy = ColheitaCliente.dbl(o, "y"), cz = ColheitaCliente.dbl(o, "z");
            if (cam.m_82531_(cx, cy, cz) > 26 * 26) continue;
            String aba = ColheitaCliente.str(o, "aba");
            // A phase taken from cx makes booths bob out of step with each other.
            float flut = (float) Math.sin(tempo * 1.6 + cx) * 0.12f;
            ColheitaBarraS2C b = ColheitaCliente.barra();
            boolean tocada = b != null && (b.desenho() & 4) != 0 && Math.abs(b.mx() - cx) < 2.5
                && Math.abs(b.mz() - cz) < 2.5;
            if (tocada) {
                PoseStack pm = placa(cam, cx, cy + 2.35, cz, 0.02f, Float.NaN);
                texto(mc.f_91062_, buf, pm,
                    Component.m_237110_("colheita.cabine.usar", new Object[]{mc.f_91066_.f_92095_.m_90863_()})
                        .m_130948_(estilo()), 0, 0, 0xFF9FB3C8);
                continue;
            }
            ResourceLocation icone = "caldeirao".equals(aba) ? ColheitaArte.DOCE
                : ("comunidade".equals(aba) ? ColheitaArte.FAISCA : ColheitaArte.ALMA);
            float[] cr = "caldeirao".equals(aba) ? BRASA : ("comunidade".equals(aba) ? OURO : ALMA);
            ColheitaDraw.tex(ColheitaArte.BRILHO, true);
            ColheitaDraw.quad((float) (cx - cam.f_82479_), (float) (cy - cam.f_82480_) + 0.03f,
                (float) (cz - cam.f_82481_), 1, 0, 0, 0, 0, 1, 1.4f, 1.4f, 0, 0, 1, 1, cr[0], cr[1], cr[2], 0.6f);
            ColheitaDraw.sprite((float) (cx - cam.f_82479_), (float) (cy - cam.f_82480_) + 1.6f + flut,
                (float) (cz - cam.f_82481_), 0.9f, cr[0], cr[1], cr[2], 0.35f);
            ColheitaDraw.tex(icone, true);
            ColheitaDraw.sprite((float) (cx - cam.f_82479_), (float) (cy - cam.f_82480_) + 1.6f + flut,
                (float) (cz - cam.f_82481_), 0.42f, 0.42f * (icone == ColheitaArte.ALMA ? 1.5f : 1),
                (float) Math.sin(tempo) * 0.15f, 0, 0, 1, 1, 1, 1, 1, 1);
            // The ColheitaDraw batch ends before the labels are queued into buf; the next booth's
            // tex call starts drawing again.
            ColheitaDraw.fim();
            PoseStack pm = placa(cam, cx, cy + 2.45 + flut, cz, 0.022f, Float.NaN);
            texto(mc.f_91062_, buf, pm, Component.m_237115_("colheita.cabine." + aba).m_130948_(estilo()), 0, 0,
                0xFFFFE6B0);
            texto(mc.f_91062_, buf, pm,
                Component.m_237110_("colheita.cabine.usar", new Object[]{mc.f_91066_.f_92095_.m_90863_()})
                    .m_130948_(estilo()), 0, 11, 0xFF9FB3C8);
        }
    }

    /**
     * Places the title 2.2 scale units below the portal's lower edge, facing along the portal
     * rather than the camera. It fades in across stages 3.85–4.0, and a half-size subtitle sits 24
     * units lower with alpha up to 220.
     */
    static void teaserTexto(Minecraft mc, MultiBufferSource.BufferSource buf, ColheitaBarraS2C b, Vec3 cam,
                            double tempo) {
        if (b.teaserTitulo().isEmpty()) return;
        Quadro q = quadro(b, cam);
        float raio = 9 * q.s;
        PoseStack pm = placa(cam, b.px(), b.py() - raio - 2.2 * q.s, b.pz(), 0.09f * q.s, -b.yaw() + 180);

        float ate = (float) ColheitaCalc.suave(3.85, 4.0, estVisto);
        int cor = FadeAlpha.text(b.teaserCor(), ate);
        texto(mc.f_91062_, buf, pm, ColheitaTexto.chaveOuTexto(b.teaserTitulo()).m_6881_().m_130948_(estilo()), 0, 0,
            cor);
        if (!b.teaserSub().isEmpty()) {
            pm.m_85841_(0.5f, 0.5f, 1f);
            texto(mc.f_91062_, buf, pm, ColheitaTexto.chaveOuTexto(b.teaserSub()).m_6881_().m_130948_(estilo()), 0,
                24, FadeAlpha.textAlpha(0x00E8F4FF, Math.round(ate * 220)));
        }
    }

    /**
     * On the use key, in the dimension and while active, finds the first booth whose point 1.2
     * above it lies within 4.2 blocks of the eyes and within acos(0.82) ≈ 35° of the look
     * direction. It then cancels the use, suppresses the swing and opens ColheitaTela for that
     * booth's aba.
     */
    @SubscribeEvent
    public static void usar(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !ColheitaCliente.naDimensao() || !ColheitaCliente.ativo()) return;
        JsonObject defs = ColheitaCliente.defs();
        if (!defs.has("cabines")) return;
        Vec3 olhos = mc.f_91074_.m_146892_();
        Vec3 olhar = mc.f_91074_.m_20252_(1);
        for (JsonElement el : defs.getAsJsonArray("cabines")) {
            JsonObject o = el.getAsJsonObject();
            Vec3 alvo = new Vec3(ColheitaCliente.dbl(o, "x"), ColheitaCliente.dbl(o, "y") + 1.2,
                ColheitaCliente.dbl(o, "z"));
            Vec3 para = alvo.m_82546_(olhos);
            double dist = para.m_82553_();
            // The lower bound avoids normalising a near-zero vector when the eyes sit on the
            // target.
            if (dist > 4.2 || dist < 1e-3) continue;
            if (para.m_82541_().m_82526_(olhar) < 0.82) continue;
            event.setCanceled(true); /* cancela o uso do item ao abrir a cabine */
            event.setSwingHand(false);
            mc.m_91152_(new ColheitaTela(ColheitaCliente.str(o, "aba")));
            return;
        }
    }

    /**
     * Only in phase 4. frente is the distance from the portal plane along the same normal as
     * quadro, and lado the distance within the plane. Example: with escala 1, a point 1 block
     * above the feet that is within 1.2 of the plane and 6.5 of the axis sends action 6, at most
     * once every 3 s.
     */
    static void atravessar(Minecraft mc, ColheitaBarraS2C b) {
        if (b.fase() != 4 || mc.f_91074_ == null) return;
        Vec3 p = mc.f_91074_.m_20182_().m_82520_(0, 1, 0);
        double y = Math.toRadians(b.yaw());
        double sx = -Math.sin(y), sz = Math.cos(y); /* versor da abertura */
        double dx = p.f_82479_ - b.px(), dy = p.f_82480_ - b.py(), dz = p.f_82481_ - b.pz();
        double frente = Math.abs(dx * sx + dz * sz);
        double lado = Math.sqrt(Math.max(0, dx * dx + dy * dy + dz * dz - frente * frente));
        long agora = System.currentTimeMillis();
        if (frente < 1.2 && lado < 6.5 * b.escala() && agora - atravessouEm > 3000) {
            atravessouEm = agora;
            ColheitaCliente.acao(6, 0);
        }
    }

    /**
     * Debug line with both eased values and the number of active flights.
     */
    public static String auditInfo() {
        return String.format(Locale.ROOT, "estVisto=%.2f fracVista=%.3f voos=%d", estVisto, fracVista,
            ColheitaFx.VOOS.size());
    }

    /**
     * Resets both eased values so the next full frame snaps to the server values without easing.
     */
    public static void auditSaltar() {
        estVisto = -1;
        fracVista = -1;
    }
}
