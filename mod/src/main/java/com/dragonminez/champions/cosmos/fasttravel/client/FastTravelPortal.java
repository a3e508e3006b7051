/*
 * Draws the client-side fast-travel visuals in the world: entry and exit portal discs with their
 * glow effects, and, during travel, a tunnel around the local player. Each frame, portais gathers
 * the portals to show from the local session and from FastTravelVistas. desenhar then picks the
 * render stage and calls tubo, disco and luzes, which calls luz once per portal. Each drawing pass
 * first hands the work to FastTravelTunelV2 and builds its own geometry only when that call
 * returns false. All vertices are made camera-relative with rel and transformed by a rotation-only
 * matrix, and the static batches and builders are reused from frame to frame.
 */
package com.dragonminez.champions.cosmos.fasttravel.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelTimeline;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FastTravelPortal {

    /**
     * Set after the first drawing failure is logged, so any later failure in this session is
     * swallowed without logging.
     */
    private static boolean avisou;

    private FastTravelPortal() {
    }

    /**
     * One portal to draw. c is the point the disc is built around, z is the axis eixos derives the
     * disc plane from, and tau is the portal's own timeline position. saida marks an exit portal,
     * aura and destino are 0xRRGGBB colors, and semente seeds hash so the jagged and particle
     * details stay the same from frame to frame.
     */
    record Portal(Vec3 c, Vec3 z, double raio, double tau, boolean saida, int aura, int destino,
                  long semente) {
    }

    /**
     * Shared batches: luzes and tubo each begin them with comecar, fill them and draw them with
     * desenhar, so they hold nothing between passes.
     */
    private static final GalacticDraw.Fitas GLOW = new GalacticDraw.Fitas();
    private static final GalacticDraw.Fitas NUCLEO = new GalacticDraw.Fitas();
    private static final GalacticDraw.Quads PONTOS = new GalacticDraw.Quads();
    private static final GalacticDraw.Quads SPRITES = new GalacticDraw.Quads();
    private static final GalacticDraw.Quads RISCOS = new GalacticDraw.Quads();
    /**
     * Reused vertex builders: OPACO holds the tunnel walls and VORTICE holds each vortex disc, and
     * each one is drawn before it is begun again.
     */
    private static final BufferBuilder OPACO = new BufferBuilder(65536);
    private static final BufferBuilder VORTICE = new BufferBuilder(16384);

    /**
     * Builds the list fresh on every call, entry portals before exit portals. Both sources use the
     * same windows: an entry portal is shown for tau in [0.13, 2.31) and an exit portal while tau
     * is below 1.17.
     */
    private static List<Portal> portais(float pt) {
        List<Portal> lista = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        FastTravelClient.Sessao s = FastTravelClient.sessao();

        // Falls back to the fixed color 0x52E6FF when there is no local player; the same default
        // is used for a vista whose entity is not a loaded Player.
        int auraChef = mc.player != null ? TravessiaClient.corAura(mc.player) : 0x52E6FF;

        // The session adds portals only while it exists, fim is false, cine is true and pulou is
        // false.
        if (s != null && !s.fim && s.cine && !s.pulou) {
            double tv = s.tv(pt);
            if (!s.teleportou && tv >= 0.13 && tv < 2.31) {
                // The entry portal uses the reversed travel direction as its axis, and it is
                // dropped once teleportou is set even if tv is still inside the window.
                lista.add(new Portal(s.portal, s.dir.scale(-1), s.raio, tv, false, auraChef, s.corDestino, s.id));
            }
            double sx = s.sx(pt);
            // sx can be NaN, and a NaN fails both the NaN check and the comparison, so no exit
            // portal is added until the exit timeline starts.
            if (!Double.isNaN(sx) && s.saidaPortal != null && sx < 1.17) {
                // Seed id*31+7 keeps the exit portal's random layout different from the entry
                // portal's, which uses the plain id. For example, id 5 gives the seed 162.
                lista.add(new Portal(s.saidaPortal, s.dirSaida(), s.raio, sx, true, auraChef, auraChef, s.id * 31L + 7));
            }
        }

        for (FastTravelVistas.Vista v : FastTravelVistas.todas()) {
            if (!v.viva()) continue;
            int av = mc.level != null && mc.level.getEntity(v.entidade) instanceof Player p
                    ? TravessiaClient.corAura(p) : 0x52E6FF;
            double t = v.t(pt);
            if (v.saida) {
                // An exit vista's axis is used as given, while an entry vista's axis below is
                // reversed, which matches the local session's handling.
                if (t < 1.17) lista.add(new Portal(v.portal, v.dir, v.raio, t, true, av, av, v.sessao * 31L + 7));
            } else if (t >= 0.13 && t < 2.31) {
                lista.add(new Portal(v.portal, v.dir.scale(-1), v.raio, t, false, av, v.cor, v.sessao));
            }
        }
        return lista;
    }

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent event) {
        // Nothing is drawn into the shadow pass.
        if (IrisCompat.isRenderingShadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        // With a shader pack active, everything is drawn in the late stage instead of after the sky
        boolean iris = IrisCompat.isShaderPackInUse();
        // cedo is the after-sky stage and tarde is the late stage. Any other stage returns at
        // once, so the handler does its work at most twice per frame.
        boolean cedo = event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY;
        boolean tarde = event.getStage() == (iris
                ? RenderLevelStageEvent.Stage.AFTER_PARTICLES : RenderLevelStageEvent.Stage.AFTER_LEVEL);
        if (!cedo && !tarde) return;

        FastTravelClient.Sessao s = FastTravelClient.sessao();
        // viajando is true only between entrou and saiu of an active cinematic session; the tunnel
        // is drawn only then.
        boolean viajando = s != null && !s.fim && s.cine && !s.pulou
                && s.entrou() && !s.saiu();
        // Skips all work when there is no tunnel, no vista and no live session.
        if (!viajando && FastTravelVistas.todas().isEmpty()
                && !(s != null && !s.fim)) {
            return;
        }

        try {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

            float pt = event.getPartialTick();
            Vec3 cam = event.getCamera().getPosition();
            // Inverting the inverse view rotation gives the view rotation itself. It has no
            // translation, which is why every position passes through rel first.
            Matrix4f rotInv = new Matrix4f().set(
                    new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert());
            List<Portal> portais = portais(pt);

            // Without a shader pack, the opaque tunnel and discs go in after the sky and the glow
            // goes in at the end of the level. With one, both go in at the particle stage, and the
            // after-sky call draws nothing.
            if (cedo && !iris) {
                if (viajando) tubo(mc, s, cam, rotInv, pt);
                for (Portal p : portais) disco(p, cam, rotInv);
            }
            if (tarde) {
                if (iris) {
                    if (viajando) tubo(mc, s, cam, rotInv, pt);
                    for (Portal p : portais) disco(p, cam, rotInv);
                }
                if (!portais.isEmpty()) luzes(mc, portais, cam, rotInv);
            }
        } catch (RuntimeException ex) {
            if (!avisou) {
                avisou = true;
                LogUtil.error(Env.CLIENT,
                        "v1.3: the fast travel portal failed to draw: {}", ex.toString());
            }
        } finally {
            GalacticDraw.restaurar();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }

    private static double sm(double a, double b, double x) {
        return FastTravelTimeline.sm(a, b, x);
    }

    /**
     * Cubic ease-out on x clamped to [0,1]: x=0.5 gives 1-0.5³ = 0.875.
     */
    private static double eout(double x) {
        x = Math.max(0, Math.min(1, x));
        return 1 - (1 - x) * (1 - x) * (1 - x);
    }

    /**
     * r, g and b read one byte of a 0xRRGGBB value as 0..1; any bits above bit 23 are ignored.
     */
    private static float r(int color) {
        return ((color >> 16) & 0xFF) / 255f;
    }

    private static float g(int color) {
        return ((color >> 8) & 0xFF) / 255f;
    }

    private static float b(int color) {
        return (color & 0xFF) / 255f;
    }

    /**
     * Blends two 0xRRGGBB colors channel by channel, with t clamped to [0,1] and no alpha in the
     * result. For example, mix(0xFF0000, 0x0000FF, 0.5) rounds 127.5 up to 128 in each channel and
     * gives 0x800080.
     */
    private static int mix(int a, int b, double t) {
        t = Math.max(0, Math.min(1, t));
        int r = (int) Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int gg = (int) Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bb = (int) Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (gg << 8) | bb;
    }

    /**
     * Builds an orthonormal basis {side, up, normal} around z. Near-vertical normals (|y| > 0.92)
     * switch the reference to +X, because a reference almost parallel to n would make the cross
     * product nearly zero. For n=(0,0,1) the result is side=(1,0,0), up=(0,1,0).
     */
    private static Vec3[] eixos(Vec3 z) {
        Vec3 n = z.normalize();
        Vec3 ref = Math.abs(n.y) > 0.92 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 lado = ref.cross(n).normalize();
        Vec3 cima = n.cross(lado).normalize();
        return new Vec3[]{lado, cima, n};
    }

    // Position relative to the camera, pulled toward it by the given distance
    private static double[] rel(Vec3 p, Vec3 cam, double pull) {
        double dx = p.x - cam.x, dy = p.y - cam.y, dz = p.z - cam.z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The pull shortens the offset by that distance in world units: a point 10 away with pull
        // 0.12 gets k=0.988, so it ends up 9.88 away. A pull greater than the distance collapses
        // the point onto the camera, and a zero length leaves the point unchanged.
        double k = len < 1.0e-6 || pull <= 0.0 ? 1 : Math.max(0, 1 - pull / len);
        return new double[]{dx * k, dy * k, dz * k};
    }

    // SplitMix64-style hash mapped to [0, 1)
    private static double hash(long semente, int i) {
        long mix = semente * -7046029254386353131L + i * -4658895280553007687L;
        mix = (mix ^ (mix >>> 31)) * -7723592293110705685L;
        mix = mix ^ (mix >>> 29);
        // Keeps the top 53 bits, the width of a double's mantissa, so the result is exact and
        // always below 1.
        return (mix >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Returns {half-width along side, half-height along up, visibility, flash}. disco and luz both
     * read these values, so changing them changes the disc and its glow together.
     */
    static double[] forma(Portal p) {
        double raio = p.raio, t = p.tau;
        if (p.saida) {
            // An exit portal grows in over sm(-0.02, 0.14) and shrinks out over sm(0.72, 1.07),
            // and it uses the same factor for both radii, so it stays round.
            double nasce = sm(-0.02, 0.14, t);
            double sai = 1 - sm(0.72, 1.0699999999999998, t);
            double impacto = 0.55 * Math.exp(-Math.max(0, t) * 6)
                    + 0.5 * FastTravelTimeline.soco(t, 0.9199999999999999, 0.03, 0.15);
            return new double[]{raio * nasce * sai, raio * nasce * sai, nasce * sai, impacto};
        }
        // An entry portal opens as a slit first. With ja at 0 the width is 0.04·raio·eng against a
        // height of 0.92·raio·eng·sm(0.18,0.42,t), and as ja rises to 1 both reach raio·eng.
        double ja = Math.pow(sm(0.40, 1.00, t), 0.8);
        double eng = FastTravelTimeline.engole(t);
        double r = raio * (0.04 + 0.96 * ja) * eng;
        double h = raio * (0.92 + 0.08 * ja) * eng * sm(0.18, 0.42, t);
        // The flash is a decaying kick starting at t=0.40 plus two timed pulses at 1.42 and 1.86.
        double fl = (t >= 0.40 ? 0.30 * Math.exp(-(t - 0.40) * 5) : 0)
                + 0.25 * FastTravelTimeline.soco(t, 1.42, 0.03, 0.25)
                + 0.70 * FastTravelTimeline.soco(t, 1.86, 0.03, 0.20);
        return new double[]{r, h, ja * eng, fl};
    }


    private static void disco(Portal p, Vec3 cam, Matrix4f mat) {
        // When FastTravelTunelV2 reports that it drew the disc, nothing else is drawn here.
        if (FastTravelTunelV2.disco(p, cam, mat)) return;
        if (GalacticDraw.vortex == null) return;
        double[] dim = forma(p);
        // Discs that are too thin or too faint are skipped, so degenerate triangles are never
        // built.
        if (dim[0] < 0.03 || dim[1] < 0.03 || dim[2] < 0.02) return;
        Vec3[] ax = eixos(p.z);

        BufferBuilder b = VORTICE;
        // BufferBuilder.begin needs a builder that is not already building, so a leftover batch is
        // ended and released first.
        if (b.building()) b.end().release();
        b.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR_TEX);
        // The disc is a fan of 56 wedges, each written as a separate triangle from the centre.
        int n = 56;
        // Only the red channel carries a value, the flash capped at 1 and divided by 4, so it
        // ranges from 0 to 0.25.
        float flash = (float) (Math.min(1.0, dim[3]) / 4.0);
        double[] c = rel(p.c, cam, 0.0);
        double raio = p.raio;
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n;
            double a1 = 2 * Math.PI * (i + 1) / n;
            double[] v0 = ponto(p.c, ax, Math.cos(a0) * dim[0], Math.sin(a0) * dim[1], cam);
            double[] v1 = ponto(p.c, ax, Math.cos(a1) * dim[0], Math.sin(a1) * dim[1], cam);
            b.vertex(mat, (float) c[0], (float) c[1], (float) c[2])
                    .color(flash, 0f, 0f, 1f).uv(0f, 0f).endVertex();
            // The rim UV is the rim offset over the full radius times 0.85, so a fully open disc
            // reaches 0.85 at its edge and a half-size one reaches 0.425.
            b.vertex(mat, (float) v0[0], (float) v0[1], (float) v0[2]).color(flash, 0f, 0f, 1f)
                    .uv((float) (Math.cos(a0) * dim[0] / raio * 0.85),
                        (float) (Math.sin(a0) * dim[1] / raio * 0.85)).endVertex();
            b.vertex(mat, (float) v1[0], (float) v1[1], (float) v1[2]).color(flash, 0f, 0f, 1f)
                    .uv((float) (Math.cos(a1) * dim[0] / raio * 0.85),
                        (float) (Math.sin(a1) * dim[1] / raio * 0.85)).endVertex();
        }
        int beira = mix(p.aura, 0, 0.82);
        // When destino is 0 the centre color falls back to the aura color.
        int centro = mix(p.destino == 0 ? p.aura : p.destino, 0xFFFFFF, 0.35);
        vortice(b.end(), p.tau * 1.15, beira, p.aura, centro,
                1.0 + 0.6 * FastTravelTimeline.soco(p.tau, 1.42, 0.03, 0.30));
    }

    private static double[] ponto(Vec3 c, Vec3[] ax, double lx, double ly, Vec3 cam) {
        return rel(c.add(ax[0].scale(lx)).add(ax[1].scale(ly)), cam, 0.0);
    }


    /**
     * Binds the vortex shader and texture, then fills each uniform only if the shader declares it.
     * The draw is opaque and writes depth with culling off, so the disc hides what lies behind it
     * and shows from both sides.
     */
    private static void vortice(BufferBuilder.RenderedBuffer buf, double time,
                                int colorInner, int colorMiddle, int colorOuter,
                                double opacity) {
        ShaderInstance vortice = GalacticDraw.vortex;
        RenderSystem.setShader(() -> vortice);
        RenderSystem.setShaderTexture(0, GalacticDraw.REDEMOINHO);
        if (vortice.getUniform("CFundo") != null) {
            vortice.getUniform("CFundo").set(r(colorInner), g(colorInner), b(colorInner));
        }
        if (vortice.getUniform("CBrilho") != null) {
            vortice.getUniform("CBrilho").set(r(colorMiddle), g(colorMiddle), b(colorMiddle));
        }
        if (vortice.getUniform("CMiolo") != null) {
            vortice.getUniform("CMiolo").set(r(colorOuter), g(colorOuter), b(colorOuter));
        }
        if (vortice.getUniform("Tempo") != null) vortice.getUniform("Tempo").set((float) time);
        if (vortice.getUniform("Intens") != null) vortice.getUniform("Intens").set((float) opacity);
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        BufferUploader.drawWithShader(buf);
    }


    private static void luzes(Minecraft mc, List<Portal> portais, Vec3 cam, Matrix4f mat) {
        int alt = mc.getWindow().getHeight();
        // fovK is the world size of one screen pixel at unit distance. With fov 70 and a
        // 1080-pixel-high window it is 2·tan(35°)/1080 ≈ 0.0013. Math.max keeps a zero-height
        // window from dividing by zero.
        double fovK = 2.0 * Math.tan(Math.toRadians(mc.options.fov().get() / 2.0)) / Math.max(1, alt);
        // The origin is zero because every point handed to the batches is already camera-relative.
        double[] cameraOrigem = new double[]{0, 0, 0};
        // Rows 0 and 1 of the view rotation are the screen's right and up directions in world
        // axes, which the sprite quads use to face the camera.
        Vector3f ladoTela = new Vector3f(mat.m00(), mat.m10(), mat.m20()).normalize();
        Vector3f cimaTela = new Vector3f(mat.m01(), mat.m11(), mat.m21()).normalize();

        GLOW.comecar(mat, cameraOrigem, fovK);
        NUCLEO.comecar(mat, cameraOrigem, fovK);
        PONTOS.comecar(mat, ladoTela, cimaTela);
        SPRITES.comecar(mat, ladoTela, cimaTela);
        RISCOS.comecar(mat, ladoTela, cimaTela);
        // All portals are gathered first and then each batch is drawn once, in a fixed order:
        // glow, core, points, streaks, sprites.
        for (Portal p : portais) luz(p, cam);
        GLOW.desenhar(true);
        NUCLEO.desenhar(true);
        PONTOS.desenhar(GalacticDraw.PONTO, true);
        RISCOS.desenhar(GalacticDraw.RISCO, true);
        SPRITES.desenhar(GalacticDraw.ESTRELA, true);

        FastTravelTunelV2.aros(portais, cam, mat);
    }

    private static void luz(Portal p, Vec3 cam) {
        double t = p.tau, raio = p.raio;
        double[] dim = forma(p);
        Vec3[] ax = eixos(p.z);
        int corC = p.aura;
        int corB = mix(corC, 0xFFFFFF, 0.72);
        float rc = r(corC), gc = g(corC), bc = b(corC);
        float rb = r(corB), gb = g(corB), bb = b(corB);
        // eleva pulls every glow point 0.12 blocks toward the camera, so the glow sits just in
        // front of the depth-writing disc at the same spot.
        double eleva = 0.12;
        boolean v2aro = FastTravelTunelV2.aroNovo();
        // abre is the opening time: -0.02 for an exit portal and 0.18 for an entry portal.
        double abre = p.saida ? -0.02 : 0.18;

        double estouro = p.saida
                ? FastTravelTimeline.soco(t, 0.0, 0.03, 0.18)
                : FastTravelTimeline.soco(t, abre, 0.06, 0.16);
        if (estouro > 0.01) {
            double[] c = rel(p.c, cam, eleva);
            double bs = raio * (0.7 + 1.5 * sm(abre, abre + 0.25, t));
            SPRITES.sprite(c, bs, bs, (float) (t * 0.6), rb, gb, bb, (float) (0.95 * estouro));
            RISCOS.sprite(c, raio * 7.0, raio * 0.32, 0.0f, rb, gb, bb, (float) (0.7 * estouro));
        }

        // The entry tear is a vertical line of 9 points along the up axis, drawn from abre until t
        // reaches 1.0 and fading out over sm(0.50, 1.00).
        if (!p.saida && t < 1.0 && t >= abre) {
            double prog = eout((t - abre) / 0.22);
            double aberto = raio * prog * FastTravelTimeline.engole(t);
            double calm = 1.0 - sm(0.50, 1.00, t);
            if (aberto > 0.05 && calm > 0.01) {
                int segs = 9;
                double[][] f = new double[segs][];
                for (int i = 0; i < segs; i++) {
                    double u = -1 + 2.0 * i / (segs - 1);
                    // The inner points are shifted sideways by up to ±0.12·raio, scaled down
                    // toward the ends, and the two end points stay on the axis so the tear closes
                    // to a point.
                    double serr = (i == 0 || i == segs - 1)
                            ? 0.0 : (hash(p.semente, i) - 0.5) * 0.24 * raio;
                    f[i] = rel(p.c.add(ax[1].scale(u * aberto))
                            .add(ax[0].scale(serr * (1 - Math.abs(u)))), cam, eleva);
                }
                // The glow alpha drops from full at the middle (u=0) to half at the ends (|u|=1).
                GLOW.fita(f, i -> 0.90, i -> 0.55 * calm * (1 - Math.abs(-1 + 2.0 * i / (segs - 1)) * 0.5),
                        rc, gc, bc, false, false);
                NUCLEO.fita(f, i -> 0.14, i -> 0.95 * calm, rb, gb, bb, false, true);
            }
        }

        // This older ring, its arcs and the inflowing points further down are skipped when
        // FastTravelTunelV2 supplies the new ring.
        if (!v2aro && dim[2] > 0.02 && dim[0] > 0.05) {
            int segs = 72;
            double[][] anel = new double[segs][];
            for (int i = 0; i < segs; i++) {
                double a = 2 * Math.PI * i / segs;
                // Two sine ripples, with 3 and 7 lobes, move in opposite directions and wobble the
                // ring by up to about 5.5%.
                double r = 1.0 + 0.035 * Math.sin(a * 3 + t * 2.1) + 0.020 * Math.sin(a * 7 - t * 3.3);
                anel[i] = rel(p.c.add(ax[0].scale(Math.cos(a) * dim[0] * r))
                        .add(ax[1].scale(Math.sin(a) * dim[1] * r)), cam, eleva);
            }
            double pulso = p.saida ? 1.0
                    : (0.75 + 0.25 * sm(1.02, 1.42, t) + 0.6 * FastTravelTimeline.soco(t, 1.42, 0.03, 0.30));
            double vida = Math.min(1.0, dim[2] * 1.4);
            GLOW.fita(anel, i -> 1.3 + 0.5 * Math.min(1, pulso - 0.75), i -> Math.min(1.0, 0.50 * vida * pulso), rc, gc, bc, true, false);
            NUCLEO.fita(anel, i -> 0.20, i -> Math.min(1.0, 0.95 * vida), rb, gb, bb, true, true);

            // Four short arcs just outside the ring, turning in alternating directions at speeds
            // of 1.4 to 1.9. Each spans 34° to 52°, and its brightness follows sin so it fades to
            // zero at both ends.
            for (int i = 0; i < 4; i++) {
                double det = (i % 2 == 0 ? 1 : -1) * (1.4 + 0.5 * hash(p.semente, 40 + i));
                double fase = hash(p.semente, 50 + i) * Math.PI * 2 + t * det;
                double amp = Math.toRadians(34 + 18 * hash(p.semente, 60 + i));
                double pulsa = 0.55 + 0.45 * Math.sin(t * 23 + i * 1.7);
                int segs2 = 12;
                double[][] arc = new double[segs2][];
                for (int j = 0; j < segs2; j++) {
                    double a = fase + amp * j / (segs2 - 1);
                    double r = 1.07 + 0.03 * Math.sin(j * 1.9 + t * 9);
                    arc[j] = rel(p.c.add(ax[0].scale(Math.cos(a) * dim[0] * r))
                            .add(ax[1].scale(Math.sin(a) * dim[1] * r)), cam, eleva);
                }
                double forca = 0.55 * vida * pulsa;
                GLOW.fita(arc, j -> 0.45, j -> forca * Math.sin(Math.PI * j / (segs2 - 1)), rc, gc, bc, false, false);
                NUCLEO.fita(arc, j -> 0.07, j -> forca * 1.2 * Math.sin(Math.PI * j / (segs2 - 1)), rb, gb, bb, false, true);
            }
        }

        // A shockwave starts at t=0.40 for entry and t=0 for exit and lasts 0.60. At fs=0.5 its
        // radius is raio·(1+1.9·0.875) ≈ 2.66·raio and its strength is 0.42·0.25 = 0.105.
        double fs = (t - (p.saida ? 0.0 : 0.40)) / 0.60;
        if (fs > 0 && fs < 1) {
            int segs = 64;
            double r = raio * (1.0 + 1.9 * eout(fs));
            double[][] anel = new double[segs][];
            for (int i = 0; i < segs; i++) {
                double a = 2 * Math.PI * i / segs;
                anel[i] = rel(p.c.add(ax[0].scale(Math.cos(a) * r)).add(ax[1].scale(Math.sin(a) * r)), cam, eleva);
            }
            double forca = 0.42 * (1 - fs) * (1 - fs);
            GLOW.fita(anel, i -> 0.6 + 0.9 * fs, i -> forca, rc, gc, bc, true, false);
        }

        double vents = p.saida ? 0.0 : sm(0.40, 1.00, t) * FastTravelTimeline.engole(t);
        if (!v2aro && vents > 0.02) {
            double girar = 0.55 + 0.9 * sm(1.02, 1.42, t);
            // 70 points spiral inward. Each one's phase cycles through [0,1), so its distance
            // shrinks from near to 0 as (1-fase)^1.5 and then jumps back to the start. Points
            // inside 0.35·raio are skipped, and outer points lie up to 1.6 blocks along the
            // normal.
            for (int i = 0; i < 70; i++) {
                double a0 = hash(p.semente, 100 + i) * Math.PI * 2;
                double near = raio * (1.4 + 1.8 * hash(p.semente, 200 + i));
                double fase = (hash(p.semente, 300 + i)
                        + t * girar * (0.6 + 0.6 * hash(p.semente, 400 + i))) % 1.0;
                double dist = near * Math.pow(1 - fase, 1.5);
                if (dist < raio * 0.35) continue;
                double angulo = a0 + 2.4 * (1 - dist / near);
                Vec3 pos = p.c.add(ax[0].scale(Math.cos(angulo) * dist))
                        .add(ax[1].scale(Math.sin(angulo) * dist))
                        .add(ax[2].scale(1.6 * (dist / near)));
                // Math.min(1, fase·4) fades each point in over the first quarter of its cycle,
                // hiding the jump back to the start.
                double alpha = vents * Math.min(1, fase * 4) * (0.35 + 0.65 * (1 - dist / near));
                int c = mix(corC, 0xFFFFFF, 0.25 + 0.6 * (1 - dist / near));
                PONTOS.ponto(rel(pos, cam, eleva), r(c), g(c), b(c), (float) alpha, 0.16 + 0.22 * hash(p.semente, 500 + i));
            }
        }

        double bloom = p.saida
                ? FastTravelTimeline.soco(t, 0.8999999999999999, 0.03, 0.18)
                : FastTravelTimeline.soco(t, 1.9100000000000001, 0.04, 0.20);
        if (bloom > 0.01) {
            double[] c = rel(p.c, cam, eleva);
            SPRITES.sprite(c, raio * 2.6, raio * 2.6, (float) (t * 1.3), rb, gb, bb, (float) (0.9 * bloom));
            RISCOS.sprite(c, raio * 9.0, raio * 0.40, 0.0f, rb, gb, bb, (float) (0.75 * bloom));
        }
    }


    private static void tubo(Minecraft mc, FastTravelClient.Sessao s, Vec3 cam, Matrix4f mat, float pt) {
        // When FastTravelTunelV2 reports that it drew the tunnel, nothing else is drawn here.
        if (FastTravelTunelV2.tubo(mc, s, cam, mat, pt)) return;
        LocalPlayer lp = mc.player;
        Vec3 O = FastTravelClient.corpo(lp, pt);
        Vec3[] fr = FastTravelCamera.quadro(s.dir);
        Vec3 z = fr[0], w = fr[1], v = fr[2];
        double vt = s.tt(pt);
        // The tunnel length is 70% of the far plane, clamped to 60..220; a far plane of 256 gives
        // 179.2.
        double fullLen = Math.max(60, Math.min(220, mc.gameRenderer.getDepthFar() * 0.7));
        double base = 26;
        double r0 = 9;
        int corA = TravessiaClient.corAura(lp);
        int corD = s.corDestino != 0 ? s.corDestino : corA;

        // prog stays 0 until ticksChegando is set. After that it follows the ticks since arrival
        // divided by 20, with the partial tick added so the motion is smooth between ticks.
        double prog = s.ticksChegando < 0 ? 0
                : sm(0.0, 0.32, (s.ticks - 1 + pt - s.ticksChegando) / 20.0);
        // The length shrinks quadratically toward 10 as the player arrives: with fullLen 180 and
        // prog 0.5 it is 180 - 170·0.25 = 137.5.
        double len = fullLen - (fullLen - 10.0) * prog * prog;
        double crescer = sm(0.0, 0.18, vt);

        int longe = mix(corA, 0x02040A, 0.86);
        int perto = mix(mix(corA, corD, 0.35), 0x02040A, 0.35);

        BufferBuilder b = OPACO;
        if (b.building()) b.end().release();
        b.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        int lados = 64;
        int anelSeg = 56;
        // The grid holds 57 rings (anelSeg+1) of 64 points each, running from base blocks behind
        // the body to len ahead of it, with the far-end ring included.
        double[][][] pos = new double[anelSeg + 1][lados][];
        float[][][] cor = new float[anelSeg + 1][lados][];

        int aca = mix(corA, 0xFFFFFF, 0.25);
        int acb = mix(corD, 0xFFFFFF, 0.35);
        boolean mov = FightCamera.reducedMotion();
        for (int zi = 0; zi <= anelSeg; zi++) {
            double zl = -base + (len + base) * zi / anelSeg;
            // k is the fraction of the forward length; points behind the body clamp to 0.
            double k = Math.max(0, zl) / len;
            int interior = mix(longe, perto, Math.pow(k, 2.2) * (0.85 + 0.15 * prog));
            double boca = sm(-base, 12.0, zl);
            // Raising the sine to the 12th power turns it into narrow bright bands moving along
            // the tube. Reduced motion slows these bands from 13 to 5 and dims them to 40%.
            double lufada = Math.pow(0.5 + 0.5 * Math.sin(zl * 0.11 + vt * (mov ? 5.0 : 13.0)), 12.0)
                    * (0.25 + 0.45 * k) * boca * crescer * (mov ? 0.4 : 1.0);
            double r = r0 * (1.0 + 0.08 * Math.sin(zl * 0.08 - vt * 3.0));
            for (int j = 0; j < lados; j++) {
                double a = 2 * Math.PI * j / lados;
                // Five spiral stripes around the wall, made sharp by the 7th power.
                double fibra = Math.pow(0.5 + 0.5 * Math.sin(a * 5 + zl * 0.05 - vt * 2.6), 7.0)
                        * 0.42 * (0.35 + 0.65 * boca) * crescer;
                int c = mix(mix(interior, aca, fibra), acb, lufada);
                cor[zi][j] = new float[]{r(c), g(c), b(c)};
                Vec3 p = O.add(z.scale(zl)).add(w.scale(Math.cos(a) * r))
                        .add(v.scale(Math.sin(a) * r));
                pos[zi][j] = rel(p, cam, 0);
            }
        }
        // Each grid cell is split into two triangles, and j2 wraps the last side back to the first
        // to close the tube.
        for (int zi = 0; zi < anelSeg; zi++) {
            for (int j = 0; j < lados; j++) {
                int j2 = (j + 1) % lados;
                vtx(b, mat, pos[zi][j], cor[zi][j]);
                vtx(b, mat, pos[zi + 1][j], cor[zi + 1][j]);
                vtx(b, mat, pos[zi + 1][j2], cor[zi + 1][j2]);
                vtx(b, mat, pos[zi][j], cor[zi][j]);
                vtx(b, mat, pos[zi + 1][j2], cor[zi + 1][j2]);
                vtx(b, mat, pos[zi][j2], cor[zi][j2]);
            }
        }
        // A fan from a point base blocks behind the body closes the rear end, using the far-end
        // color throughout.
        double[] fundo = rel(O.add(z.scale(-base)), cam, 0);
        float[] cfundo = new float[]{r(longe), g(longe), b(longe)};
        for (int j = 0; j < lados; j++) {
            int j2 = (j + 1) % lados;
            vtx(b, mat, fundo, cfundo);
            vtx(b, mat, pos[0][j], cfundo);
            vtx(b, mat, pos[0][j2], cfundo);
        }
        ShaderInstance sh = GameRenderer.getPositionColorShader();
        RenderSystem.setShader(() -> sh);
        // Shader instances can be null, so apply is guarded here; the vortex path instead skips
        // drawing when GalacticDraw.vortex is null.
        if (sh != null) sh.apply();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        BufferUploader.drawWithShader(b.end());

        if (GalacticDraw.vortex != null) {
            BufferBuilder vb = VORTICE;
            if (vb.building()) vb.end().release();
            vb.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR_TEX);
            // The vortex disc sits at the far end of the tube with 1.02·r0 radius, slightly wider
            // than the wall, and glows brighter as prog rises.
            Vec3 boca = O.add(z.scale(len));
            double[] bc = rel(boca, cam, 0);
            float clarea = (float) (Math.min(1.0, 0.2 + 0.8 * prog) / 4.0);
            int seg = 48;
            for (int i = 0; i < seg; i++) {
                double a0 = 2 * Math.PI * i / seg;
                double a1 = 2 * Math.PI * (i + 1) / seg;
                double[] p0 = rel(boca.add(w.scale(Math.cos(a0) * r0 * 1.02))
                        .add(v.scale(Math.sin(a0) * r0 * 1.02)), cam, 0);
                double[] p1 = rel(boca.add(w.scale(Math.cos(a1) * r0 * 1.02))
                        .add(v.scale(Math.sin(a1) * r0 * 1.02)), cam, 0);
                vb.vertex(mat, (float) bc[0], (float) bc[1], (float) bc[2])
                        .color(clarea, 0f, 0f, 1f).uv(0f, 0f).endVertex();
                vb.vertex(mat, (float) p0[0], (float) p0[1], (float) p0[2])
                        .color(clarea, 0f, 0f, 1f)
                        .uv((float) Math.cos(a0) * 0.95f, (float) Math.sin(a0) * 0.95f).endVertex();
                vb.vertex(mat, (float) p1[0], (float) p1[1], (float) p1[2])
                        .color(clarea, 0f, 0f, 1f)
                        .uv((float) Math.cos(a1) * 0.95f, (float) Math.sin(a1) * 0.95f).endVertex();
            }
            vortice(vb.end(), vt * 2.4, longe, corA,
                    mix(corD, 0xFFFFFF, 0.4), 1.15 + 0.9 * prog);
        }

        int altG = mc.getWindow().getHeight();
        double pxK = 2.0 * Math.tan(Math.toRadians(mc.options.fov().get() / 2.0)) / Math.max(1, altG);
        GLOW.comecar(mat, new double[]{0, 0, 0}, pxK);
        NUCLEO.comecar(mat, new double[]{0, 0, 0}, pxK);
        int aarc = mix(corA, 0xFFFFFF, 0.55);
        int narc = mix(corD, 0xFFFFFF, 0.5);
        double total = len + base;
        // 150 streaks fly along the tube. Numbers 0–119 run on the wall at 0.82–0.94·r0, and
        // 120–149 run closer to the axis at 2.6–6.2 blocks, faster and fainter.
        for (int k = 0; k < 150; k++) {
            boolean cerca = k >= 120;
            double ang = hash(s.id, 1000 + k) * Math.PI * 2;
            double raio = cerca
                    ? 2.6 + 3.6 * hash(s.id, 1100 + k)
                    : r0 * (0.82 + 0.12 * hash(s.id, 1200 + k));
            double corda = (cerca ? 10 : 6) + 22 * hash(s.id, 1300 + k);
            double vel = cerca ? 260 + 120 * hash(s.id, 1400 + k) : 150 + 120 * hash(s.id, 1400 + k);
            // traj wraps modulo the full tube length, so each streak moves from the far end back
            // toward the rear and then starts over.
            double traj = (hash(s.id, 1500 + k) * total + vt * vel) % total;
            double zA = len - traj;
            double zB = Math.min(len, zA + corda);
            // A streak that lies entirely within 2 blocks of the rear end is skipped.
            if (zB < -base + 2) continue;
            Vec3 off = w.scale(Math.cos(ang) * raio).add(v.scale(Math.sin(ang) * raio));
            double[][] arc = new double[3][];
            for (int q = 0; q < 3; q++) {
                double zs = zA + (zB - zA) * q / 2.0;
                arc[q] = rel(O.add(off).add(z.scale(zs)), cam, 0);
            }
            double kz = Math.max(0, zA) / len;
            // Alpha fades out over the last quarter of the length toward the far end and fades in
            // over the 12 blocks after the rear cutoff.
            double alpha = crescer * (1 - sm(0.75, 1.0, kz))
                    * sm(-base + 2, -base + 14, zA) * (cerca ? 0.55 : 0.85);
            if (alpha < 0.01) continue;
            int c = mix(aarc, narc, kz * 0.8);
            double larg = cerca ? 0.05 : 0.09 + 0.08 * hash(s.id, 1600 + k);
            // The zA end of each streak is dimmed to 20% in the glow and 25% in the core.
            GLOW.fita(arc, i -> larg * 5.0, i -> alpha * 0.35 * (i == 0 ? 0.2 : 1.0),
                    r(c), g(c), b(c), false, false);
            NUCLEO.fita(arc, i -> larg, i -> alpha * (i == 0 ? 0.25 : 1.0),
                    r(c), g(c), b(c), false, true);
        }
        GLOW.desenhar(true);
        NUCLEO.desenhar(true);
    }

    /**
     * Writes one position-color vertex with full alpha.
     */
    private static void vtx(BufferBuilder b, Matrix4f mat, double[] p, float[] c) {
        b.vertex(mat, (float) p[0], (float) p[1], (float) p[2]).color(c[0], c[1], c[2], 1f).endVertex();
    }
}
