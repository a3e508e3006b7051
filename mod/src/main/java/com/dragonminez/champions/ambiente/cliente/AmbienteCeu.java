/*
 * Draws the themed sky for the client in the after-sky render stage: a vertex-colored dome, stars,
 * scrolling cloud rings, and then, when the art assets are ready, a pumpkin moon with orbiting
 * bats, a passing witch, bat flocks and lightning. Every animation is driven by the shared sky
 * time and by AmbienteDraw hashes of a period index, so the audit helpers can predict upcoming
 * events from the same formulas. The static fields flash and flashAz carry the current lightning
 * or countdown glow from the stage handler into the dome color function. GL depth, cull and blend
 * state is changed for the pass and restored afterwards.
 */
package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.ambiente.comum.AmbienteTema;
import com.dragonminez.champions.ambiente.comum.ContadorCalc;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.eventoaovivo.cliente.EvCliente;
import com.dragonminez.champions.eventoaovivo.cliente.EvPresagios;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ScopedModelView;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Estagios do ceu: domo, estrelas, nuvens, lua, bruxa, bandos e raio. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmbienteCeu {
    private AmbienteCeu() {}

    static final float RAIO = 100f;
    static final float GRAU = (float) (Math.PI / 180.0);

    /**
     * Star table built once at class load. Each entry holds: [0..2] a unit direction above the
     * horizon with height between 0.04 and 1, [3] sprite size, [4] brightness and twinkle speed,
     * [5] twinkle phase, [6] a color selector. Each value comes from h01 of the star index, so the
     * sky is identical every run.
     */
    static final int N_ESTRELAS = 560;
    static final float[][] ESTRELAS = new float[N_ESTRELAS][];
    static {
        for (int i = 0; i < N_ESTRELAS; i++) {
            // The pow(u, 0.8) exponent skews heights upward, so fewer stars sit low. s is the
            // horizontal radius that keeps the vector at unit length.
            double u = AmbienteDraw.h01(i, 11), a = AmbienteDraw.h01(i, 12) * Math.PI * 2, y = 0.04 + 0.96 * Math.pow(u, 0.8);
            double s = Math.sqrt(1 - y * y);
            ESTRELAS[i] = new float[]{(float) (s * Math.cos(a)), (float) y, (float) (s * Math.sin(a)),
                    (float) (0.16 + 0.4 * Math.pow(AmbienteDraw.h01(i, 13), 3)), (float) AmbienteDraw.h01(i, 14),
                    (float) (AmbienteDraw.h01(i, 15) * Math.PI * 2), (float) AmbienteDraw.h01(i, 16)};
        }
    }

    /** Auditoria: um bit por estagio (1=domo). */
    public static volatile int auditDesligar = 0;
    /**
     * Shared per-frame state. estagio writes flash (0..1) and raioFlash writes flashAz (degrees),
     * and corDomo reads both while the dome is built. flash is cleared when the theme is off, so
     * no stale glow carries over.
     */
    static float flash, flashAz;

    static final double PERIODO_RAIO = 37;
    /**
     * Each 37 s period holds at most one strike. It returns NaN when h01(idx, 21) is above 0.72.
     * Otherwise the strike falls at the period start plus up to 33 s; for idx = 2 that is 74 s
     * plus h01·33.
     */
    static double raioEm(long idx) {
        if (AmbienteDraw.h01(idx, 21) > 0.72) return Double.NaN;
        return idx * PERIODO_RAIO + AmbienteDraw.h01(idx, 22) * 33.0;
    }

    static float raioFlash(double t) {
        // Checks the current and the previous period, because a strike late in one period can
        // still be fading (up to 1.6 s) after the next one begins.
        long idx = (long) Math.floor(t / PERIODO_RAIO);
        float f = 0;
        for (long i = idx - 1; i <= idx; i++) {
            double ts = raioEm(i);
            if (Double.isNaN(ts)) continue;
            double dt = t - ts;
            if (dt < 0 || dt > 1.6) continue;
            // A sharp initial flash plus a delayed second pulse after 0.14 s. At dt = 0, f = 1. At
            // dt = 0.2, f ≈ e^-1.4 + 0.75·e^-0.27 ≈ 0.25 + 0.57 = 0.82. The strongest contribution
            // wins.
            f = Math.max(f, (float) (Math.exp(-dt * 7.0) + (dt > 0.14 ? 0.75 * Math.exp(-(dt - 0.14) * 4.5) : 0)));
            // flashAz ends up set from the last period in range, which is the current one when
            // both qualify.
            flashAz = (float) (AmbienteDraw.h01(i, 23) * 360.0);
        }
        return Math.min(1f, f);
    }

    /** Bruxa: 97 s, passa em ~10 s, offset de 5 s. */
    static final double PERIODO_BRUXA = 97, DUR_BRUXA = 10;

    /** Momento (tempo do ceu) em que a bruxa PROXIMA aparece (auditoria). */
    public static double auditBruxa(double tc) {
        // Start of the current witch period plus 5 s. If that moment has already passed, it moves
        // one period on. For example, tc = 100 gives base 102, which is returned; tc = 103 gives
        // 199.
        double base = Math.floor(tc / PERIODO_BRUXA) * PERIODO_BRUXA + 5;
        return base < tc ? base + PERIODO_BRUXA : base;
    }

    /** Bando: a cada 26 s um bando cruza o ceu por ~16 s. */
    static final double PERIODO_BANDO = 26, DUR_BANDO = 16;

    /**
     * Predicts the next flock using the same hashed parameters as bandos. It returns [time at
     * phase 8 s, azimuth in degrees, negated elevation in degrees] for the flock centre at u =
     * 0.5, without the per-bat offsets.
     */
    public static double[] auditBando(double tc) {
        long idx = (long) Math.floor(tc / PERIODO_BANDO) + 1;    // proximo
        double t = idx * PERIODO_BANDO + 8;                      // meio do seu periodo
        float az0 = (float) (AmbienteDraw.h01(idx, 41) * Math.PI * 2);
        float span = (float) ((70 + 60 * AmbienteDraw.h01(idx, 42)) * GRAU);
        float lado = AmbienteDraw.h01(idx, 43) > 0.5 ? 1 : -1;
        // trilha baixa, poucos graus acima do horizonte.
        float el0 = (float) ((5 + 7 * AmbienteDraw.h01(idx, 44)) * GRAU);
        float el1 = (float) ((13 + 13 * AmbienteDraw.h01(idx, 45)) * GRAU);
        float az = az0 + lado * span * 0.5f, el = (el0 + el1) / 2;
        return new double[]{t, Math.toDegrees(az), -Math.toDegrees(el)};
    }

    /**
     * Scans forward from the next period and returns the first period that has a strike, with its
     * time and the flash azimuth in degrees. It stops only when raioEm returns a number.
     */
    public static double[] auditRaio(double tc) {    // [t, azDeg]
        for (long i = (long) Math.floor(tc / PERIODO_RAIO) + 1; ; i++) {
            double ts = raioEm(i);
            if (!Double.isNaN(ts)) return new double[]{ts, AmbienteDraw.h01(i, 23) * 360.0};
        }
    }

    /**
     * HIGH priority on the Forge bus. Only AFTER_SKY is handled, so the sky is drawn over vanilla
     * sky output.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void estagio(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        // The time step runs before the theme check, so sky time keeps moving even when nothing is
        // drawn.
        AmbienteCliente.passo();
        AmbienteTema t = AmbienteCliente.tema();
        float k = AmbienteCliente.intensidade();
        // With no theme or a near-zero intensity, flash is zeroed and nothing is drawn. These
        // early returns come before any GL state change, so there is nothing to restore.
        if (t == null || k <= 0.001f) { flash = 0; return; }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        try {                                                // Iris sombra
            // Skipped during the Iris shadow pass and whenever a shader pack is active.
            // Compatibility errors are swallowed, so a missing Iris lets drawing go on.
            if (IrisCompat.isRenderingShadowPass() || IrisCompat.isShaderPackInUse()) return;
        } catch (RuntimeException | LinkageError ignore) {}
        // When the art is not ready, only the untextured dome is drawn.
        boolean arte = AmbienteArte.garantir();
        AmbienteDraw.quadro();
        float pt = e.getPartialTick();
        double tc = AmbienteCliente.tempoCeu();
        // Cosine of a level value for this partial tick, smoothed into a 0..1 day factor that
        // fades stars and shifts dome colors.
        float dia = AmbienteDraw.suave(-0.12f, 0.32f, (float) Math.cos(mc.f_91073_.m_46490_(pt)));
        float drama = AmbienteCliente.drama();
        // Modo reduzido: sem raio nem clarao.
        boolean reduzido = AmbienteCliente.reduzido();
        // Lightning glow only when the theme allows it, reduced mode is off and audit bit 64 is
        // clear.
        flash = t.raios && !reduzido && (auditDesligar & 64) == 0 ? raioFlash(tc) : 0f;    // bit 6: raio
        long rest = AmbienteCliente.restanteMs();
        // restanteMs is Long.MAX_VALUE when there is no countdown, which disables the pulse.
        float pulso = rest != Long.MAX_VALUE ? ContadorCalc.pulso(rest) : 0f;
        // Estouro na virada: lua incha + clarao que decai.
        float estouro = 0;
        // Active only from 0 down to −4 s after the turn, and only with raw drama. At rest = 0 it
        // is 1, at −700 ms e^-1 ≈ 0.37, and at −4000 ms about 0.003.
        if (rest != Long.MAX_VALUE && rest <= 0 && rest > -4000 && AmbienteCliente.dramaBruto() > 0)
            estouro = (float) Math.exp(rest / 700.0);    // 1 na virada, decai depois
        if (!reduzido)                                   // clarao reusa o brilho do raio no domo
            flash = Math.max(flash, Math.max(estouro * 0.9f, drama > 0.4f ? pulso * 0.28f * drama : 0f));
        Matrix4f m = AmbienteDraw.vista;
        // Depth writes, depth test and culling are off, so sky layers stack purely by draw order.
        // Later calls paint over earlier ones.
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        // The model-view is reset to identity for the block, so the camera sits at the origin and
        // directions times RAIO give sky positions. The finally block ends any open batch and
        // restores vanilla state even if drawing throws.
        try (ScopedModelView sv = new ScopedModelView(new Matrix4f())) {
            float luaYaw = AmbienteCliente.luaYaw() * GRAU, luaEl = AmbienteCliente.luaElev() * GRAU;
            // A single moon direction is shared by the dome glow and the moon sprites, so the
            // bloom stays centred on the moon.
            float[] lua = dir(luaYaw, luaEl);            // direcao da lua no mundo
            if ((auditDesligar & 1) == 0) domo(m, t, k, dia, drama, lua);
            if (arte) {
                if (t.estrelas && (auditDesligar & 2) == 0) estrelas(m, k, dia, tc);
                // Clouds go before the moon, witch and lightning so those are drawn over them.
                if ((auditDesligar & 4) == 0) nuvens(m, t, k, dia, tc, luaYaw, drama);
                // A lua some para nao duplicar a lua do show.
                boolean showTemLua = luaDoShow();
                if (t.luaAbobora && !showTemLua && (auditDesligar & 8) == 0)
                    luaAbobora(m, k, tc, lua, drama, pulso, estouro, luaYaw, luaEl);
                if (t.bruxa && !showTemLua && (auditDesligar & 16) == 0) bruxa(m, k, tc, luaYaw, luaEl);
                if (t.morcegos && (auditDesligar & 32) == 0) bandos(m, k, tc, reduzido);          // 26/16
                if (flash > 0.02f && t.raios && !reduzido && (auditDesligar & 64) == 0) raio(m, t, k, tc);
            }
        } catch (RuntimeException | LinkageError f) {
            // Errors during drawing are handed to AmbienteArte with the "ceu" tag instead of
            // breaking the frame.
            AmbienteArte.falhou("ceu", f);
        } finally {
            AmbienteDraw.fim();
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            ChampionsBlend.restoreVanillaCache();
        }
    }

    /** O show desta noite tem lua visivel (evento ativo, ou anunciado). */
    static boolean luaDoShow() {
        // True while a live event runs, or when a sample exists with t at or above −600 and
        // liga(2) holds. Any runtime or linkage error counts as false.
        try {
            if (EvCliente.ativo()) return true;
            EvMotor.Amostra a = EvPresagios.amostra();
            return a != null && a.t >= -600 && EvPresagios.liga(2);
        } catch (RuntimeException | LinkageError ignore) { return false; }
    }

    /**
     * Converts yaw and elevation (radians) into a unit vector: yaw 0 gives (0, sin el, cos el),
     * and yaw 90° gives (−cos el, sin el, 0).
     */
    static float[] dir(float yaw, float el) {
        float c = (float) Math.cos(el);
        return new float[]{(float) -Math.sin(yaw) * c, (float) Math.sin(el), (float) Math.cos(yaw) * c};
    }

    /**
     * 36 azimuth sectors. ELEVS gives 14 elevation bands, packed tightly around 0° so the horizon
     * gradient and moon band stay smooth. In total the dome has 504 quads.
     */
    static final int LON = 36;
    static final float[] ELEVS = {-90f, -30f, -10f, -4f, -1f, 0f, 1.5f, 4f, 8f, 14f, 22f, 34f, 50f, 70f, 90f};

    /** Domo por cores (sem textura): gradiente + glow na lua + clarao do raio. */
    static void domo(Matrix4f m, AmbienteTema t, float k, float dia, float drama, float[] lua) {
        // Untextured quads, each colored per vertex, so colors blend between grid points.
        AmbienteDraw.comecarCor(false, VertexFormat.Mode.QUADS);
        float[] c = new float[3];
        for (int i = 0; i < ELEVS.length - 1; i++)
            for (int j = 0; j < LON; j++) {
                float e0 = ELEVS[i] * GRAU, e1 = ELEVS[i + 1] * GRAU;
                float a0 = (float) (j * Math.PI * 2 / LON), a1 = (float) ((j + 1) * Math.PI * 2 / LON);
                // Corner order (e0,a0), (e0,a1), (e1,a1), (e1,a0) forms one quad per cell.
                vDomo(m, t, k, dia, drama, lua, e0, a0, c);
                vDomo(m, t, k, dia, drama, lua, e0, a1, c);
                vDomo(m, t, k, dia, drama, lua, e1, a1, c);
                vDomo(m, t, k, dia, drama, lua, e1, a0, c);
            }
        AmbienteDraw.fim();
    }

    static void vDomo(Matrix4f m, AmbienteTema t, float k, float dia, float drama, float[] lua, float el, float az, float[] c) {
        float ce = (float) Math.cos(el);
        // The dome uses its own azimuth parametrization (x = cos, z = sin). Colors depend only on
        // the resulting point, so this does not change results.
        float x = (float) Math.cos(az) * ce, y = (float) Math.sin(el), z = (float) Math.sin(az) * ce;
        corDomo(t, dia, drama, lua, x, y, z, c);
        AmbienteDraw.vc(m, x * RAIO, y * RAIO, z * RAIO, c[0], c[1], c[2], k);
    }

    /** Cor do domo num ponto (x,y,z) unitario. */
    static void corDomo(AmbienteTema t, float dia, float drama, float[] lua, float x, float y, float z, float[] out) {
        // Night and day palettes are blended by at most 80% of the day factor, so some night tint
        // always stays.
        float[] meio = mix(t.meio, t.meioDia, dia * 0.8f);
        float[] hor = mix(t.horizonte, t.horizonteDia, dia * 0.8f);
        float r, g, b;
        // Below the horizon the color fades to the bottom color within y = 0.3.
        if (y < 0) {
            float u = AmbienteDraw.suave(0f, 0.3f, -y);
            r = AmbienteDraw.lerp(hor[0], t.baixo[0], u);
            g = AmbienteDraw.lerp(hor[1], t.baixo[1], u);
            b = AmbienteDraw.lerp(hor[2], t.baixo[2], u);
        } else if (y < 0.28f) {
            // Linear from horizon to mid color up to y = 0.28; at y = 0.14 it is halfway.
            float u = y / 0.28f;
            r = AmbienteDraw.lerp(hor[0], meio[0], u);
            g = AmbienteDraw.lerp(hor[1], meio[1], u);
            b = AmbienteDraw.lerp(hor[2], meio[2], u);
        } else {
            // The 0.75 exponent makes the change toward the zenith happen faster just above 0.28.
            float u = (float) Math.pow((y - 0.28f) / 0.72f, 0.75);
            r = AmbienteDraw.lerp(meio[0], t.zenite[0], u);
            g = AmbienteDraw.lerp(meio[1], t.zenite[1], u);
            b = AmbienteDraw.lerp(meio[2], t.zenite[2], u);
        }
        // O drama ESCURECE o domo
        float esc = 1f - 0.55f * drama;
        // At drama 1 every channel drops to 45%.
        r *= esc; g *= esc; b *= esc;
        // Glow da lua: banda no horizonte + bloom apertado em volta da lua
        float hl = (float) Math.sqrt(lua[0] * lua[0] + lua[2] * lua[2]),
            hx = (float) Math.sqrt(x * x + z * z);
        // Cosine of the horizontal angle between this point and the moon. It is 0 when either
        // vector is nearly vertical, which avoids dividing by zero.
        float cosAz = (hl < 1e-4f || hx < 1e-4f) ? 0 : (x * lua[0] + z * lua[2]) / (hl * hx);    // foco na lua
        // A gaussian band around y = 0 with width 0.075. At the horizon it is 1.0 facing the moon
        // and 0.45 facing away.
        float banda = (float) Math.exp(-(y / 0.075f) * (y / 0.075f)) * (0.45f + 0.55f * (float) Math.pow(Math.max(0f, cosAz), 3));
        float ang = x * lua[0] + y * lua[1] + z * lua[2];    // cosseno ate a lua
        // Tight bloom: 0.35 at the moon centre, about 0.13 when the cosine to the moon is 0.94.
        float bloom = (float) Math.exp(-(1f - ang) / 0.06f) * 0.35f;
        float gk = (banda + bloom) * (1f - 0.35f * dia) * (1f + 0.8f * drama);
        // Drama turns the glow up but cuts more of green and blue, which reddens it.
        r += t.brilho[0] * gk; g += t.brilho[1] * gk * (1f - 0.35f * drama); b += t.brilho[2] * gk * (1f - 0.5f * drama);
        // Clarao de raio sem sprite: mais forte perto do azimute do raio.
        if (flash > 0) {
            // The flash is centred at 0.25 rad of elevation in the lightning azimuth. A base of
            // 18% lights the whole dome and up to 63% lights near the strike.
            float[] fd = dir(flashAz * GRAU, 0.25f);
            float perto = (float) Math.exp(-(1f - (x * fd[0] + y * fd[1] + z * fd[2])) / 0.25f);
            float f = flash * (0.18f + 0.45f * perto);
            r += t.raio[0] * f; g += t.raio[1] * f; b += t.raio[2] * f;
        }
        // Channels are capped at 1 and not floored.
        out[0] = Math.min(1f, r); out[1] = Math.min(1f, g); out[2] = Math.min(1f, b);
    }

    static float[] mix(float[] a, float[] b, float u) {
        return new float[]{AmbienteDraw.lerp(a[0], b[0], u), AmbienteDraw.lerp(a[1], b[1], u), AmbienteDraw.lerp(a[2], b[2], u)};
    }

    static void estrelas(Matrix4f m, float k, float dia, double tc) {
        // At full day, stars keep only 20% of the intensity.
        float vis = k * (1f - 0.8f * dia);    // de dia some
        if (vis <= 0.01f) return;
        AmbienteDraw.comecarTex(AmbienteArte.BRILHO, true);
        for (float[] s : ESTRELAS) {
            // Twinkle ranges 0.2..1.0. Speed and phase come from the star's own fields.
            float tw = 0.6f + 0.4f * (float) Math.sin(tc * (1.1 + s[4] * 2.6) + s[5]);
            // Fade perto do horizonte
            float a = vis * (0.35f + 0.65f * s[4]) * tw * AmbienteDraw.suave(0.02f, 0.2f, s[1]);
            if (a <= 0.01f) continue;
            float r = 0.92f, g = 0.9f, b = 1f;    // brancas frias, com um toque quente/roxo em algumas
            // Stars with s[6] above 0.9 are warm orange, and those between 0.78 and 0.9 are
            // violet.
            if (s[6] > 0.9f) { r = 1f; g = 0.72f; b = 0.45f; }
            else if (s[6] > 0.78f) { r = 0.78f; g = 0.62f; b = 1f; }
            AmbienteDraw.ceuSprite(m, s[0], s[1], s[2], RAIO, s[3], s[3], 0,
                    false, 0, 0, 1, 1, r, g, b, a);
        }
        AmbienteDraw.fim();
    }

    // (elevacao media, meia altura, repeticoes da textura, velocidade, alfa)
    static final float[][] ANEIS = {{5.5f, 4.5f, 3f, 0.0021f, 0.62f}, {11f, 5f, 2f, -0.0015f, 0.46f}, {19f, 6f, 4f, 0.0011f, 0.30f}};

    /** Nuvens animadas. ORDEM: desenhadas ATRAS da lua/bruxa/raio (chamado antes). */
    static void nuvens(Matrix4f m, AmbienteTema t, float k, float dia, double tc, float luaYaw, float drama) {
        AmbienteDraw.comecarTex(AmbienteArte.NUVEM, false);
        final int seg = 40;
        float[] nv = t.nuvem;
        for (float[] anel : ANEIS) {
            float e0 = (anel[0] - anel[1]) * GRAU, e1 = (anel[0] + anel[1]) * GRAU;
            // The UV offset wraps into one texture width. Java's % keeps the sign, so a negative
            // speed gives an offset in (−1, 0].
            float desloca = (float) (tc * anel[3] % 1.0);
            for (int j = 0; j < seg; j++) {
                float a0 = (float) (j * Math.PI * 2 / seg), a1 = (float) ((j + 1) * Math.PI * 2 / seg);
                // U runs over anel[2] texture repeats around the full circle, plus the scroll
                // offset.
                float u0 = j * anel[2] / seg + desloca, u1 = (j + 1) * anel[2] / seg + desloca;
                // v = 1 at the bottom edge and 0 at the top of each ring strip.
                nuvemV(m, a0, e0, u0, 1, nv, k * anel[4], dia, luaYaw, drama);
                nuvemV(m, a1, e0, u1, 1, nv, k * anel[4], dia, luaYaw, drama);
                nuvemV(m, a1, e1, u1, 0, nv, k * anel[4], dia, luaYaw, drama);
                nuvemV(m, a0, e1, u0, 0, nv, k * anel[4], dia, luaYaw, drama);
            }
        }
        AmbienteDraw.fim();
    }

    static void nuvemV(Matrix4f m, float az, float el, float u, float v, float[] nv, float a, float dia, float luaYaw, float drama) {
        float ce = (float) Math.cos(el);
        float x = (float) Math.cos(az) * ce, y = (float) Math.sin(el), z = (float) Math.sin(az) * ce;
        // Borda clara no lado da lua
        float lx = (float) -Math.sin(luaYaw), lz = (float) Math.cos(luaYaw);
        // Horizontal cosine toward the moon's yaw, raised to the 4th power, so only cloud edges
        // facing the moon brighten, mostly in red.
        float lado = (float) Math.pow(Math.max(0f, (x * lx + z * lz) / Math.max(1e-4f, ce)), 4);
        float luz = 1f + 0.5f * dia;
        float r = nv[0] * luz + 0.45f * lado, g = nv[1] * luz + 0.2f * lado, b = nv[2] * luz + 0.06f * lado;
        float esc = 1f - 0.4f * drama;    // o drama escurece as nuvens
        // Drawn at 98% of RAIO, inside the dome.
        AmbienteDraw.vt(m, x * RAIO * 0.98f, y * RAIO * 0.98f, z * RAIO * 0.98f, u, v,
                Math.min(1f, r * esc), Math.min(1f, g * esc), Math.min(1f, b * esc), a);
    }

    /** Cintilação da chama: ondulação suave + variação viva em alta frequência (não é fixa). */
    static float chama(double tc) {
        // 0.80 plus two sines and a noise term. The result is clamped to 0.55..1, so the flame
        // never goes dark.
        float f = 0.80f + 0.09f * (float) Math.sin(tc * 7.3) + 0.06f * (float) Math.sin(tc * 13.1 + 1.7)
            + 0.08f * AmbienteDraw.ruido(tc * 3.2, 5);    // jitter de ruído: chama viva
        return AmbienteDraw.clamp(f, 0.55f, 1f);
    }

    static void luaAbobora(Matrix4f m, float k, double tc, float[] d, float drama, float pulso, float estouro, float yaw, float el) {
        float s = RAIO * (float) Math.tan(0.1186823882162571);    // tamanho angular da lua (~6.8 graus)
        // Drama: a lua cresce com o drama, pulsa com a contagem e incha no estouro
        s *= 1f + 0.01f * (float) Math.sin(tc * 0.5) + 0.30f * drama + 0.06f * drama * pulso + 0.12f * estouro;
        float giro = 0.035f * (float) Math.sin(tc * 0.21);    // giro lento
        // Flame brightness is also used as alpha for the corona and inner light. The burst adds
        // 0.5, and the later clamps keep alpha in range.
        float fl = chama(tc) * (1f + 0.45f * drama) + 0.5f * estouro;    // estouro aumenta o brilho
        // Halo roxo largo + corona laranja que pulsa com a chama e esquenta no drama
        AmbienteDraw.comecarTex(AmbienteArte.BRILHO, true);
        AmbienteDraw.ceuSprite(m, d[0], d[1], d[2], RAIO, s * 4.4f, s * 4.4f, 0, false, 0, 0, 1, 1, 0.50f, 0.22f, 0.85f, 0.24f * k);
        AmbienteDraw.ceuSprite(m, d[0], d[1], d[2], RAIO, s * 2.5f, s * 2.5f, 0, false, 0, 0, 1, 1, 1.0f, 0.52f, 0.18f,
                AmbienteDraw.clamp((0.30f + 0.25f * drama) * k * fl, 0f, 1f));
        AmbienteDraw.fim();
        // Corpo da lua
        AmbienteDraw.comecarTex(AmbienteArte.LUA_CORPO, false);
        // Body and inner light share size s/0.91 and the same slow roll giro, so the light stays
        // lined up with the body.
        AmbienteDraw.ceuSprite(m, d[0], d[1], d[2], RAIO, s / 0.91f, s / 0.91f, giro, false, 0, 0, 1, 1, 1, 1, 1, k);
        AmbienteDraw.fim();
        // Luz interna com a CHAMA pulsando
        AmbienteDraw.comecarTex(AmbienteArte.LUA_LUZ, true);
        AmbienteDraw.ceuSprite(m, d[0], d[1], d[2], RAIO, s / 0.91f, s / 0.91f, giro, false, 0, 0, 1, 1, 1.0f, 0.92f, 0.7f,
                AmbienteDraw.clamp(k * fl, 0f, 1f));
        AmbienteDraw.fim();
        // Luz por TRAS da boca (reusa o sprite de brilho)
        AmbienteDraw.comecarTex(AmbienteArte.BRILHO, true);
        // Moved slightly down (y − 0.02) and drawn just under the moon size.
        AmbienteDraw.ceuSprite(m, d[0], d[1] - 0.02f, d[2], RAIO, s * 0.95f, s * 0.95f, 0,
                false, 0, 0, 1, 1, 1.0f, 0.68f, 0.30f, 0.16f * k * fl);
        AmbienteDraw.fim();
        // Morcegos orbitando a lua.
        AmbienteDraw.comecarTex(AmbienteArte.MORCEGO, false);
        for (int i = 0; i < 3; i++) {
            // Three bats on ellipses around the moon. Offsets are in degrees added to the moon's
            // yaw and elevation, each with its own speed and phase.
            double a = tc * (0.32 + 0.05 * i) + i * 2.1;
            float oy = (float) Math.sin(a) * 1.25f * 6.8f * 0.9f, oz = (float) Math.cos(a) * 1.55f * 6.8f;
            float[] bd = dir(yaw + oz * GRAU, el + oy * GRAU);
            // Four-frame wing animation. & 3 keeps the frame in 0..3, which picks a quarter-width
            // column of the sprite sheet, v 0.2..0.8.
            int quadro = ((int) Math.floor(tc * (10 + i) + i)) & 3;
            float tam = 1.3f + 0.25f * i;
            AmbienteDraw.ceuSprite(m, bd[0], bd[1], bd[2], 97f, tam, tam * 0.6f, 0.2f * (float) Math.cos(a),
                    false, quadro / 4f, 0.2f, (quadro + 1) / 4f, 0.8f, 1, 1, 1, k);
        }
        AmbienteDraw.fim();
    }

    static void bruxa(Matrix4f m, float k, double tc, float yaw, float el) {
        final float DUR = (float) DUR_BRUXA;
        // The phase is pushed into [0, 97), so negative sky times still work. The witch shows only
        // during the first 10 s of each period.
        double fase = tc % PERIODO_BRUXA;
        if (fase < 0) fase += PERIODO_BRUXA;
        if (fase > DUR) return;
        float u = (float) (fase / DUR);
        long volta = (long) Math.floor(tc / PERIODO_BRUXA);
        // Each period's crossing direction is picked from the hash of its period index.
        float lado = AmbienteDraw.h01(volta, 31) > 0.5 ? 1 : -1;    // 50/50 esq<->dir
        // Fades in over the first 8% of the crossing and out over the last 8%.
        float alfa = k * AmbienteDraw.suave(0, 0.08f, u) * (1f - AmbienteDraw.suave(0.92f, 1f, u));

        AmbienteDraw.comecarTex(AmbienteArte.BRILHO, true);
        // Eight trail sparks follow the witch along her path, each 0.012 of u and 0.1 s behind the
        // previous. Size and alpha shrink with i, and the color alternates between orange and
        // violet.
        for (int i = 1; i <= 8; i++) {    // pontos luminosos que ficam atras
            float ut = u - i * 0.012f;
            float[] p = caminhoBruxa(ut, lado, yaw, el, tc - i * 0.1);
            float a = alfa * (1f - i / 9f) * 0.55f;
            AmbienteDraw.ceuSprite(m, p[0], p[1], p[2], RAIO * 0.96f, 0.9f - i * 0.06f, 0.9f - i * 0.06f, 0,
                    false, 0, 0, 1, 1, i % 2 == 0 ? 1f : 0.7f, i % 2 == 0 ? 0.6f : 0.4f, i % 2 == 0 ? 0.25f : 1f, a);
        }
        AmbienteDraw.fim();

        float[] p = caminhoBruxa(u, lado, yaw, el, tc);
        // Tilts against the direction of travel, with a small wobble.
        float inclina = -lado * 0.08f + 0.06f * (float) Math.sin(tc * 2.3);
        AmbienteDraw.comecarTex(AmbienteArte.BRILHO, true);    // aura atras da bruxa
        // A violet aura slightly larger than the witch sprite, drawn first so the witch covers it.
        AmbienteDraw.ceuSprite(m, p[0], p[1], p[2], RAIO * 0.955f, 9.5f, 6.0f, inclina, false, 0, 0, 1, 1, 0.75f, 0.45f, 1.0f, alfa * 0.55f);
        AmbienteDraw.fim();
        AmbienteDraw.comecarTex(AmbienteArte.BRUXA, false);
        // Sem tinta: so o alfa carrega o fade.
        AmbienteDraw.ceuSprite(m, p[0], p[1], p[2], RAIO * 0.95f, 8.6f, 4.3f, inclina,
                lado < 0, 0, 0, 1, 1, 1, 1, 1, alfa);
        AmbienteDraw.fim();
    }

    static float[] caminhoBruxa(float u, float lado, float yaw, float el, double tc) {
        // Sweeps 60° of azimuth centred on the moon's yaw. The side sign sets the direction.
        float az = yaw + lado * AmbienteDraw.lerp(-30f, 30f, u) * GRAU;    // esq <-> dir
        // Climbs from 5° below to 4° above the moon, with a small sine wave of 1.5 cycles over the
        // crossing.
        float e = el + AmbienteDraw.lerp(-5f, 4f, u) * GRAU + 0.019198623f * (float) Math.sin(u * Math.PI * 3);    // ondula suave
        return dir(az, e);
    }

    /** Bando: ~16 s cruzando o ceu, com vao entre bandos. */
    static void bandos(Matrix4f m, float k, double tc, boolean reduzido) {
        // Period index and phase. Flocks show for the first 16 s of each 26 s period, which leaves
        // a 10 s gap.
        long idx = (long) Math.floor(tc / PERIODO_BANDO);
        double fase = tc - idx * PERIODO_BANDO;
        if (fase > DUR_BANDO) return;
        float u = (float) (fase / DUR_BANDO);
        // These five hashed parameters must match auditBando for its prediction to hold.
        float az0 = (float) (AmbienteDraw.h01(idx, 41) * Math.PI * 2);
        float span = (float) ((70 + 60 * AmbienteDraw.h01(idx, 42)) * GRAU);
        float lado = AmbienteDraw.h01(idx, 43) > 0.5 ? 1 : -1;
        float el0 = (float) ((5 + 7 * AmbienteDraw.h01(idx, 44)) * GRAU);
        float el1 = (float) ((13 + 13 * AmbienteDraw.h01(idx, 45)) * GRAU);
        // Tamanho do bando varia; reduzido mostra menos morcegos.
        int n = (reduzido ? 5 : 8) + (int) (AmbienteDraw.h01(idx, 46) * (reduzido ? 3 : 9));
        // Fades in over the first 10% of the crossing and out over the last 12%.
        float alfa = k * AmbienteDraw.suave(0, 0.1f, u) * (1f - AmbienteDraw.suave(0.88f, 1f, u));
        // Duas passadas: halo de brilho por baixo e os morcegos por cima.
        for (int passo = 0; passo < 2; passo++) {
        // Each pass opens its own batch, because the halo and bat sprites use different textures.
        if (passo == 0) AmbienteDraw.comecarTex(AmbienteArte.BRILHO, true);
        else AmbienteDraw.comecarTex(AmbienteArte.MORCEGO, false);
        for (int i = 0; i < n; i++) {
            // Per-bat seed. It stays unique within a period while i is below 64.
            long sb = idx * 64 + i;
            // Each bat is up to 0.09 of u ahead. The result is clamped, so leaders stop at the end
            // of the path.
            float lag = (float) (AmbienteDraw.hash(sb, 51) * 0.09);    // atraso individual
            float ub = AmbienteDraw.clamp(u + lag, 0f, 1f);
            float az = az0 + lado * span * ub + (float) (AmbienteDraw.hash(sb, 52) * 6 * GRAU)
                + 0.010471975f * (float) Math.sin(tc * 1.7 + i);    // leve oscilacao
            float el = AmbienteDraw.lerp(el0, el1, ub) + (float) (AmbienteDraw.hash(sb, 53) * 4 * GRAU)
                + 0.008726646f * (float) Math.sin(tc * 2.2 + i * 1.3);
            float[] d = dir(az, el);
            float tam = (float) (2.6 + 1.6 * AmbienteDraw.h01(sb, 54));
            // Per-bat flap speed of 9..13 frames per second with a per-index phase; & 3 picks one
            // of four frames.
            int quadro = ((int) Math.floor(tc * (9 + 4 * AmbienteDraw.h01(sb, 55)) + i * 1.7)) & 3;
            if (passo == 0) {    // halo
                // The halo sits at 94.5, a little behind the bats at 94, and is drawn in the first
                // pass.
                AmbienteDraw.ceuSprite(m, d[0], d[1], d[2], 94.5f, tam * 1.1f, tam * 0.8f, 0, false, 0, 0, 1, 1, 0.7f, 0.4f, 0.95f, alfa * 0.35f);
            } else {
            AmbienteDraw.ceuSprite(m, d[0], d[1], d[2], 94f, tam, tam * 0.6f, 0.15f * lado,
                false, quadro / 4f, 0.2f, (quadro + 1) / 4f, 0.8f, 1, 1, 1, alfa);
            }
        }
        AmbienteDraw.fim();
        }
    }

    static void raio(Matrix4f m, AmbienteTema t, float k, double tc) {
        // The strike may belong to the current period, or to the previous one if the current
        // period has none yet.
        long idx = (long) Math.floor(tc / PERIODO_RAIO);
        double ts = raioEm(idx);
        if (Double.isNaN(ts) || tc - ts < 0) { idx--; ts = raioEm(idx); }
        if (Double.isNaN(ts)) return;
        double dt = tc - ts;
        // The bolt shape shows for only 0.4 s, while the dome flash lasts up to 1.6 s.
        if (dt < 0 || dt > 0.4) return;
        float a = (float) Math.exp(-dt * 6.0) * k;
        float az = (float) (AmbienteDraw.h01(idx, 23) * 360.0) * GRAU;
        final int N = 10;
        float[][] pts = new float[N][];
        for (int i = 0; i < N; i++) {
            // Ten points from 32° down to 0.5° of elevation. Every point but the top gets hashed
            // azimuth jitter.
            float u = (float) i / (N - 1);
            float e = AmbienteDraw.lerp(32f, 0.5f, u) * GRAU;
            float off = i == 0 ? 0 : (float) (AmbienteDraw.hash(idx * 31 + i, 61) * 2.4 * GRAU);
            pts[i] = dir(az + off, e);
        }
        AmbienteDraw.comecarTex(AmbienteArte.BRILHO, true);
        for (int i = 0; i < N - 1; i++) segmento(m, pts[i], pts[i + 1], 0.9f, t.raio, a);
        // Forks que terminam no meio: viram pra baixo e vao morrendo.
        int[] forkAt = {3};
        for (int fi : forkAt) {
            float[] p = pts[fi];
            for (int j = 1; j <= 3; j++) {
                float[] q = dir(az + (2.5f + j * 2f) * GRAU, (float) Math.asin(p[1]) - j * 3f * GRAU);
                segmento(m, p, q, 0.55f, t.raio, a * 0.7f);
                p = q;
            }
        }
        AmbienteDraw.fim();
    }

    /** Um trecho do raio = faixa orientada pela vista (brilho do proprio raio). */
    static void segmento(Matrix4f m, float[] p, float[] q, float largura, float[] cor, float a) {
        // Endpoints are scaled to the dome radius. The quad is centred on the segment midpoint.
        float px = p[0] * RAIO, py = p[1] * RAIO, pz = p[2] * RAIO,
            qx = q[0] * RAIO, qy = q[1] * RAIO, qz = q[2] * RAIO;
        float cx = (px + qx) / 2, cy = (py + qy) / 2, cz = (pz + qz) / 2;
        float dx = qx - px, dy = qy - py, dz = qz - pz;
        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Segments that are almost zero length are skipped, since they have no direction.
        if (l < 1e-3f) return;
        dx /= l; dy /= l; dz /= l;
        float wl = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        // With the camera at the origin, the midpoint direction approximates the view ray. The
        // cross product with it gives a width axis across the screen.
        float vx = cx / wl, vy = cy / wl, vz = cz / wl;    // dir. ate a camera (aprox.)
        float ux = dy * vz - dz * vy, uy = dz * vx - dx * vz, uz = dx * vy - dy * vx;
        float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        // Skipped when the segment points along the view ray, where the width axis is undefined.
        if (ul < 1e-4f) return;
        ux /= ul; uy /= ul; uz /= ul;
        // Two layers: a wide tinted glow and a narrow near-white core that uses the centre of the
        // texture. The length is extended by the width so neighbouring segments overlap at the
        // joints.
        AmbienteDraw.quad(m, cx, cy, cz, ux, uy, uz, dx, dy, dz, largura * 2.4f, l * 0.5f + largura, 0, 0, 1, 1, cor[0], cor[1], cor[2], a * 0.8f);
        AmbienteDraw.quad(m, cx, cy, cz, ux, uy, uz, dx, dy, dz, largura * 0.6f, l * 0.5f + largura * 0.4f, 0.25f, 0.25f, 0.75f, 0.75f, 1f, 0.95f, 1f, a);
    }
}
