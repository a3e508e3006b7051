/*
 * Renders route B of the crossing stage in two passes. desenharFundo clears the screen, swaps in a
 * projection with near/far planes 0.5 and 30000, and draws the sky, dome and sun sprite, then the
 * planet, and outside vacuum the atmosphere halo and cloud shells; desenharPerto then draws the
 * veil shell and camera effects with the caller's projection. Frame state comes from a Quadro,
 * whose cam position lives in a stage frame with the planet centre at (0, -R, 0), and rel maps
 * stage offsets into the render frame through the Quadro axes. One cached unit sphere mesh serves
 * the planet, atmosphere, clouds and veil, each scaled to its own radius. The nested Shaders class
 * registers the shaders at startup, and the planet, atmosphere, cloud, veil and dome draws are
 * skipped when their shader or the visual definition is null.
 */
package com.dragonminez.champions.client;

import static org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.PlanetVisualDefinition;
import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.cosmos.travessia.TravessiaPalco;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.client.render.shader.DMZShaders;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Palco da travessia (rota B): céu, planeta, atmosfera, nuvens, véu e efeitos de câmera,
 * com os tons do planeta definidos em {@link PlanetVisualDefinition}.
 */
public final class TravessiaPalcoB {
    /**
     * Planet radius in stage units. The sphere centre sits at (0, -R, 0), so the surface passes
     * through the stage origin.
     */
    public static final double R = 1200.0;
    /**
     * Altitude unit: altitude() divides the height above the surface by this value, and the veil
     * shell has radius R + CAMADA, so the veil lies exactly at altitude 1.0 (radius 1368).
     */
    public static final double CAMADA = 168.0;
    /**
     * Height of the middle cloud shell above the surface; nuvens also uses it as the threshold
     * that flips the order in which the layers are drawn.
     */
    public static final double NUVENS = 22.0;
    public static final double NUVENS_ESP = 7.0;
    /**
     * Unit sphere shared by every body drawn here; it is built on the first esfera() call and kept
     * for later frames.
     */
    private static VertexBuffer esfera;

    private TravessiaPalcoB() {
    }

    /** Estado de um quadro da travessia. */
    public record Quadro(boolean saida, boolean vacuo, double t, int lado, int semente, PlanetVisualDefinition visual,
            String corpo, long dia, double[] cam, double[] eixoX, double[] eixoY, double[] eixoZ, double fov,
            double[] jogador, int corAura, double linhas, double fogo, double nuvem, double[] furo, double furoR, float partial) {
    }

    /**
     * Returns a one-line status of which of the five shaders used by this stage are loaded.
     */
    public static String diagnostico() {
        return "planeta=" + (Shaders.planeta != null) + " nuvem=" + (Shaders.nuvem != null)
                + " domo=" + (Shaders.domo != null) + " veu=" + (Shaders.veu != null)
                + " skybox=" + (DMZShaders.cosmosSkyboxShader != null);
    }

    /**
     * Subscribed on the mod event bus on the client only. The four static fields stay null until
     * registration succeeds, and each draw method checks its own shader before using it.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Shaders {
        static ShaderInstance planeta;
        static ShaderInstance nuvem;
        static ShaderInstance domo;
        static ShaderInstance veu;

        /**
         * Each shader is built with the same vertex format the sphere mesh uses, and the callback
         * stores the ready instance. On an IOException or a runtime failure the slot is set to
         * null and the error is logged, so one bad shader does not stop the other three from
         * registering.
         */
        @SubscribeEvent
        public static void registrar(RegisterShadersEvent evento) {
            for (String nome : new String[]{"travessia_planeta", "travessia_nuvem", "travessia_domo",
                    "travessia_veu"}) {
                try {
                    evento.registerShader(new ShaderInstance(evento.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("dragonminez", nome),
                            DefaultVertexFormat.f_85818_), s -> guardar(nome, s));
                } catch (IOException | RuntimeException falha) {
                    guardar(nome, null);
                    LogUtil.error(Env.CLIENT, "Could not register travessia shader {}: {}", nome, falha.toString(), falha);
                }
            }
        }

        /**
         * Maps a resource name to its field. Any name other than the first three falls to veu,
         * which holds because registrar only passes the four known names.
         */
        private static void guardar(String nome, ShaderInstance shader) {
            switch (nome) {
                case "travessia_planeta" -> planeta = shader;
                case "travessia_nuvem" -> nuvem = shader;
                case "travessia_domo" -> domo = shader;
                default -> veu = shader;
            }
        }
    }

    // ========================================================= malha

    private static VertexBuffer esfera() {
        if (esfera != null) {
            return esfera;
        }
        // 256 meridians by 128 parallels gives 32768 quads, or 131072 vertices.
        int meridianos = 256;
        int paralelos = 128;
        // Each array holds one extra entry so that indices lat + 1 and lon + 1 stay in range.
        // Entry 256 of the longitude tables repeats the angle 2π, which closes the seam while u
        // reaches 1.0.
        double[] cosLat = new double[paralelos + 1];
        double[] senLat = new double[paralelos + 1];
        double[] cosLon = new double[meridianos + 1];
        double[] senLon = new double[meridianos + 1];
        for (int lat = 0; lat <= paralelos; lat++) {
            // Latitude runs from +π/2 at lat 0 (north pole, y = 1) down to -π/2 at lat 128, so v
            // grows from top to bottom.
            double ang = Math.PI / 2 - Math.PI * lat / paralelos;
            cosLat[lat] = Math.cos(ang);
            senLat[lat] = Math.sin(ang);
        }
        for (int lon = 0; lon <= meridianos; lon++) {
            double ang = 2 * Math.PI * lon / meridianos;
            cosLon[lon] = Math.cos(ang);
            senLon[lon] = Math.sin(ang);
        }
        BufferBuilder bob = Tesselator.m_85913_().m_85915_();
        bob.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        for (int lat = 0; lat < paralelos; lat++) {
            float v0 = (float) lat / paralelos;
            float v1 = (float) (lat + 1) / paralelos;
            for (int lon = 0; lon < meridianos; lon++) {
                float u0 = (float) lon / meridianos;
                float u1 = (float) (lon + 1) / meridianos;
                // The corners go out in the order (lat, lon), (lat, lon+1), (lat+1, lon+1),
                // (lat+1, lon), which gives every quad the same winding. This matters because
                // planeta draws with back-face culling enabled.
                vtx(bob, cosLat[lat], senLat[lat], cosLon[lon], senLon[lon], u0, v0);
                vtx(bob, cosLat[lat], senLat[lat], cosLon[lon + 1], senLon[lon + 1], u1, v0);
                vtx(bob, cosLat[lat + 1], senLat[lat + 1], cosLon[lon + 1], senLon[lon + 1], u1, v1);
                vtx(bob, cosLat[lat + 1], senLat[lat + 1], cosLon[lon], senLon[lon], u0, v1);
            }
        }
        // Static usage: the mesh is uploaded once and is not rebuilt while the field stays set.
        esfera = new VertexBuffer(VertexBuffer.Usage.STATIC);
        esfera.m_85921_();
        esfera.m_231221_(bob.m_231175_());
        VertexBuffer.m_85931_();
        return esfera;
    }

    /**
     * The position is the unit-sphere point (cosLat·cosLon, senLat, cosLat·senLon), with an opaque
     * white colour and the given texture coordinate.
     */
    private static void vtx(BufferBuilder bob, double cosLat, double senLat, double cosLon, double senLon, float u, float v) {
        bob.m_5483_((float) (cosLat * cosLon), (float) senLat, (float) (cosLat * senLon))
                .m_6122_(255, 255, 255, 255).m_7421_(u, v).m_5752_();
    }

    /** Pré-aquece a malha da esfera e os recursos dos efeitos. */
    public static void aquecer() {
        // Builds the sphere ahead of time, so the first stage frame does not have to emit 32768
        // quads.
        esfera();
        TravessiaFxDraw.aquecer();
    }

    /**
     * Requests each texture that the planet pass samples, including the body's albedo, and binds
     * its id once ahead of use. Binding 0 at the end leaves no texture bound.
     */
    public static void preCarregar(String corpo) {
        TextureManager manager = Minecraft.m_91087_().m_91097_();
        for (ResourceLocation location : new ResourceLocation[]{ChampionsSpaceEffects.SKYBOX,
                ChampionsCosmosClientRenderer.SOLID_MASKS, ChampionsCosmosClientRenderer.FEATURE_MASKS,
                ChampionsCosmosClientRenderer.GAS_MASKS, albedo(corpo)}) {
            manager.m_118501_(location, Util.m_183991_());
            RenderSystem.bindTexture(manager.m_118506_(location).m_117963_());
        }
        RenderSystem.bindTexture(0);
    }

    /**
     * Sprite batch reused for the sun glare in ceu; comecar restarts it on each use.
     */
    private static final GalacticDraw.Quads brilhos = new GalacticDraw.Quads();

    // ========================================================= fundo (FAR)

    /** Desenha céu, planeta, atmosfera e nuvens com planos de recorte 0.5/30000. */
    public static void desenharFundo(PoseStack stack, Matrix4f matriz, Quadro quadro) {
        // Copies the current pose matrix so the caller's stack is left untouched; pilhaVista is
        // rebuilt from this copy below.
        Matrix4f matrizVista = new Matrix4f(stack.m_85850_().m_252922_());
        // comPlanos keeps the caller's field of view and off-axis terms but sets the near plane to
        // 0.5 and the far plane to 30000, beyond a planet of radius 1200 seen from above.
        Matrix4f projecaoPlanos = comPlanos(matriz, 0.5F, 30000.0F);
        // Saved so that the finally block restores the caller's projection and sorting even if a
        // stage throws.
        Matrix4f projecaoAnterior = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting vertexSorting = RenderSystem.getVertexSorting();
        RenderSystem.setProjectionMatrix(projecaoPlanos, VertexSorting.f_276450_);
        try {
            // Black clear colour and a fresh depth buffer, because the stage replaces the whole
            // background.
            RenderSystem.clearColor(0.0F, 0.0F, 0.0F, 1.0F);
            RenderSystem.clear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
            PoseStack pilhaVista = new PoseStack();
            pilhaVista.m_85850_().m_252922_().set(matrizVista);
            // The normal matrix is set from the upper 3x3 of the same pose.
            pilhaVista.m_85850_().m_252943_().set(new Matrix3f(matrizVista));
            Luz luz = luz(quadro.dia());
            double altitude = altitude(quadro);
            ceu(pilhaVista, projecaoPlanos, quadro, luz, altitude);
            // Depth is cleared after the sky, so nothing the sky pass wrote to depth can hide the
            // planet, which lies far beyond the sky box's 100-unit scale.
            RenderSystem.clear(GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
            planeta(pilhaVista, projecaoPlanos, quadro, luz, altitude);
            // In vacuum only the sky and the planet are drawn.
            if (!quadro.vacuo()) {
                atmosfera(pilhaVista, projecaoPlanos, quadro, luz, altitude);
                nuvens(pilhaVista, projecaoPlanos, quadro, luz, altitude);
            }
        } finally {
            // Runs even on failure: it calls stageReset, restores the projection and clears depth.
            // Depth written under the 0.5/30000 projection does not match the caller's projection
            // and would wrongly occlude whatever is drawn next.
            ChampionsCosmosClientRenderer.stageReset();
            RenderSystem.setProjectionMatrix(projecaoAnterior, vertexSorting);
            GalacticDraw.restaurar();
            RenderSystem.enableDepthTest();
            RenderSystem.clear(GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
        }
    }

    // ========================================================= perto (NEAR)

    /** Desenha o véu e os efeitos de câmera com a projeção recebida. */
    public static void desenharPerto(PoseStack stack, Matrix4f matriz, Quadro quadro) {
        // Builds a fresh stack from a copy of the pose, as desenharFundo does. There is no
        // projection swap here, so the veil and the effects share the caller's near and far
        // planes.
        Matrix4f matrizVista = new Matrix4f(stack.m_85850_().m_252922_());
        PoseStack pilhaVista = new PoseStack();
        pilhaVista.m_85850_().m_252922_().set(matrizVista);
        pilhaVista.m_85850_().m_252943_().set(new Matrix3f(matrizVista));
        try {
            // No veil is drawn in vacuum, but the effects still draw.
            if (!quadro.vacuo()) {
                veu(pilhaVista, matriz, quadro);
            }
            efeitos(matrizVista, quadro);
        } finally {
            GalacticDraw.restaurar();
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Rebuilds only the depth row of a perspective matrix (m02, m12, m22, m32) as -fatorA times
     * the w row, plus fatorB in the last column, so any skew or off-centre terms are kept. For a
     * standard matrix, whose w row is (0, 0, -1, 0), this gives m22 = fatorA and m32 = fatorB.
     * With near 0.5 and far 30000, fatorA ≈ -1.0000333 and fatorB ≈ -1.0000167.
     */
    static Matrix4f comPlanos(Matrix4f matriz, float perto, float longe) {
        float fatorA = (longe + perto) / (perto - longe);
        float fatorB = 2.0F * longe * perto / (perto - longe);
        // A w row that is nearly zero means the matrix is not a perspective one. In that case a
        // new perspective is built from the recovered field of view and the window aspect, with
        // the height floored at 1 to avoid dividing by zero.
        if (Math.abs(matriz.m03()) + Math.abs(matriz.m13()) + Math.abs(matriz.m23()) < 1.0E-4F) {
            Window window = Minecraft.m_91087_().m_91268_();
            return new Matrix4f().setPerspective((float) Math.toRadians(fovDe(matriz)),
                    (float) window.m_85441_() / Math.max(1, window.m_85442_()), perto, longe);
        }
        return new Matrix4f(matriz)
                .m02(-fatorA * matriz.m03()).m12(-fatorA * matriz.m13()).m22(-fatorA * matriz.m23())
                .m32(-fatorA * matriz.m33() + fatorB).determineProperties();
    }

    /**
     * For a perspective matrix, the length of row 1 across the first three columns equals
     * 1/tan(fov/2), even with rotation mixed in. For example, a 70° matrix gives a length of about
     * 1.428 and returns 70. A row that is nearly zero returns 70 as the fallback.
     */
    public static double fovDe(Matrix4f matriz) {
        double sqrt = Math.sqrt((double) matriz.m01() * matriz.m01()
                + (double) matriz.m11() * matriz.m11() + (double) matriz.m21() * matriz.m21());
        return sqrt > 1.0E-6 ? Math.toDegrees(2.0 * Math.atan(1.0 / sqrt)) : 70.0;
    }

    // ========================================================= iluminação de dia

    /** Direção e cor do sol, fator de noite e luz ambiente, derivados do tempo do dia. */
    record Luz(double[] sol, float[] cor, double noite, double amb) {
    }

    /**
     * Maps the time of day onto an angle with a 24000-tick cycle, and floorMod keeps negative
     * times in range; the sine of that angle drives every output. noite is 0 while sin ≥ 0.05 and
     * 1 once sin ≤ -0.25. The sunset tint tom rises from 0 at sin 0.45 to 1 at sin 0.05 and fades
     * as night takes over. Example: tempo 6000 gives sin 1, noite 0, tom 0, colour corDia, ambient
     * 0.62 and sun ≈ (0, 0.970, 0.243).
     */
    static Luz luz(long tempo) {
        double angulo = 2 * Math.PI * (Math.floorMod(tempo, 24000L) / 24000.0);
        double sin = Math.sin(angulo);
        double[] sol = norm(new double[]{-0.45 * Math.cos(angulo), 0.05 + 0.95 * sin, 0.25 + 0.55 * Math.cos(angulo)});
        // sm with reversed edges (0.05 down to -0.25) rises as the sun sinks. tempo 0 gives sin 0
        // and x = 1/6, so noite ≈ 0.074, tom ≈ 0.926 and the ambient ≈ 0.465.
        double transicao = sm(0.05, -0.25, sin);
        double tom = sm(0.45, 0.05, sin) * (1.0 - transicao);
        float[] corDia = {1.0f, 0.97f, 0.90f};
        float[] corPor = {1.0f, 0.72f, 0.45f};
        float[] corNoite = {0.55f, 0.62f, 0.90f};
        float[] corFinal = new float[3];
        // Each channel blends the day colour toward the sunset colour by tom, then blends that
        // result toward the night tint by noite.
        for (int i = 0; i < 3; i++) {
            corFinal[i] = (float) ((corDia[i] * (1 - tom) + corPor[i] * tom) * (1 - transicao)
                    + corNoite[i] * transicao);
        }
        return new Luz(sol, corFinal, transicao, 0.62 - 0.34 * transicao - 0.14 * tom);
    }

    /** Fator de noite para o tempo dado. */
    public static double noite(long tempo) {
        return luz(tempo).noite();
    }

    /**
     * Draws the background around the camera with depth test, depth writes, culling and blending
     * switched off. A dome tinted by the planet's atmosphere and a sun glare sprite are layered on
     * top, and the depth state is switched back on before returning.
     */
    private static void ceu(PoseStack stack, Matrix4f matriz, Quadro quadro, Luz luz, double altitude) {
        PlanetVisualDefinition definition = quadro.visual();
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        // Sky fill is 1 at altitude ≤ 0.70 and 0 at altitude ≥ 1.08, reduced by up to 60% at
        // night. For example, altitude 0.89 by day gives 0.5. In vacuum it is always 0.
        double fatorCeu = quadro.vacuo() ? 0.0
                : clamp((1.08 - altitude) / 0.38, 0.0, 1.0) * (1.0 - luz.noite() * 0.6);
        var cosmosSkybox = DMZShaders.cosmosSkyboxShader;
        // Default path: drawSky runs inside a SpaceAtmosphere stage fed with the sky fill, the sun
        // direction and the daylight (1 - noite). endStage sits in finally, so the stage is closed
        // even if drawing throws.
        if (!SpaceAtmosphere.auditLegacyStages) {
            double[] dir = dirMundo(quadro, luz.sol());
            SpaceAtmosphere.beginStage((float) fatorCeu, new Vec3(dir[0], dir[1], dir[2]),
                    (float) (1.0 - luz.noite()));
            try {
                ChampionsSpaceEffects.drawSky(stack, matriz,
                        Minecraft.m_91087_().f_91063_.m_109153_(), quadro.partial(), false, 0.0F);
            } finally {
                SpaceAtmosphere.endStage();
            }
            // The state is set again after drawSky, so the dome and glare start from the same
            // flags as they do on the legacy path.
            RenderSystem.depthMask(false);
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
        } else if (cosmosSkybox != null) {
            RenderSystem.setShader(() -> cosmosSkybox);
            RenderSystem.setShaderTexture(0, ChampionsSpaceEffects.SKYBOX);
            RenderSystem.setShaderTexture(1, ChampionsSpaceEffects.SKYBOX);
            float f = (float) (1.0 - fatorCeu);
            cosmosSkybox.m_173356_("SkyTint").m_5805_(0.88f * f, 0.90f * f, 0.94f * f, 1.0f);
            cosmosSkybox.m_173356_("SkyParams").m_5805_(0.0f, 1.04f, 0.20f, 1.0f);
            stack.m_85836_();
            stack.m_85841_(100.0f, 100.0f, 100.0f);
            VertexBuffer buffer = CosmosMeshCache.skybox();
            buffer.m_85921_();
            buffer.m_253207_(stack.m_85850_().m_252922_(), matriz, cosmosSkybox);
            VertexBuffer.m_85931_();
            stack.m_85849_();
        }
        // Legacy sky layers: a runtime failure here is dropped, and the dome still draws.
        if (SpaceAtmosphere.auditLegacyStages) {
            try {
                SpaceAmbience.renderSkyLayers(stack, matriz, quadro.partial());
            } catch (RuntimeException ambiencia) {
            }
        }
        ShaderInstance domo = Shaders.domo;
        if (domo != null && !quadro.vacuo() && definition != null) {
            // Horizon colour: the atmosphere moves 55% toward white, then 20% toward a pale
            // blue-white, then up to 85% toward near-black at night. The zenith colour below is
            // half the atmosphere mixed with deep blue, darkened up to 90% at night.
            double[] atmos = cor(definition.atmosphereColor());
            double[] corBaixa = mix(mix(mix(atmos, new double[]{1.0, 1.0, 1.0}, 0.55),
                    new double[]{0.95, 0.97, 1.0}, 0.20), new double[]{0.02, 0.03, 0.08}, luz.noite() * 0.85);
            double[] corAlta = mix(mix(mul(atmos, 0.5), new double[]{0.04, 0.10, 0.32}, 0.5),
                    new double[]{0.0, 0.0, 0.02}, luz.noite() * 0.90);
            // Local up at the camera: the vector from the planet centre to the camera, turned into
            // the render frame and normalised.
            double[] cima = norm(rel(quadro, sub(quadro.cam(), new double[]{0.0, -R, 0.0}),
                    null, true));
            double len = len(sub(quadro.cam(), new double[]{0.0, -R, 0.0}));
            // Dot product of the horizon line with cima for a camera at distance len from the
            // centre: -sqrt(1 - R²/len²). At altitude 1 (len 1368) this is about -0.480. At or
            // below the surface, max clamps the root to 0.
            double horizonte = -Math.sqrt(Math.max(0.0, 1.0 - (R * R) / (len * len)));
            double[] solDir = dirMundo(quadro, luz.sol());
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(() -> domo);
            domo.m_173356_("Cima").m_5889_((float) cima[0], (float) cima[1], (float) cima[2]);
            domo.m_173356_("DomoParams").m_5805_((float) altitude, (float) horizonte, 1.0f,
                    (float) luz.noite());
            domo.m_173356_("CorBaixa").m_5805_((float) corBaixa[0], (float) corBaixa[1], (float) corBaixa[2], 1.0f);
            domo.m_173356_("CorAlta").m_5805_((float) corAlta[0], (float) corAlta[1], (float) corAlta[2], 1.0f);
            domo.m_173356_("SolDir").m_5889_((float) solDir[0], (float) solDir[1], (float) solDir[2]);
            domo.m_173356_("SolCor").m_5805_(luz.cor()[0], luz.cor()[1], luz.cor()[2], 1.0f);
            stack.m_85836_();
            // The dome uses the same camera-centred box mesh as the skybox, at scale 90 instead of
            // 100.
            stack.m_85841_(90.0f, 90.0f, 90.0f);
            VertexBuffer buffer = CosmosMeshCache.skybox();
            buffer.m_85921_();
            buffer.m_253207_(stack.m_85850_().m_252922_(), matriz, domo);
            VertexBuffer.m_85931_();
            stack.m_85849_();
        }
        // The sun glare is skipped once night reaches 0.95; otherwise its alpha is 1 - noite.
        if (luz.noite() < 0.95) {
            Matrix4f pose = stack.m_85850_().m_252922_();
            // Rows 0 and 1 of the pose give the screen's right and up directions, so the 26-unit
            // sprite placed 82 units along the sun direction faces the camera.
            Vector3f[] eixos = eixosTela(pose);
            brilhos.comecar(pose, eixos[0], eixos[1]);
            brilhos.sprite(mul(dirMundo(quadro, luz.sol()), 82.0), 26.0, 26.0, 0.0f, 1.0f,
                    0.97f, 0.92f, (float) (1.0 - luz.noite()));
            brilhos.desenhar(GalacticDraw.BRILHO, true);
        }
        // Restores blend and shader state and turns depth test and depth writes back on for the
        // planet pass.
        GalacticDraw.restaurar();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
    }

    /**
     * The base orientation turns the sphere by -90° about X, then spins it about Z by the body's
     * rotationDegrees plus the seed reduced to 0–359; for example, seed -30 gives 330°. The planet
     * and the clouds share this rotation, so the cloud patterns stay aligned to the surface.
     */
    private static Quaternionf giro(Quadro quadro) {
        PlanetVisualDefinition definition = quadro.visual();
        double radianos = Math.toRadians((definition == null ? 0.0F : definition.rotationDegrees())
                + Math.floorMod(quadro.semente(), 360));
        Quaternionf rotacao = new Quaternionf().rotateX(-1.5707964f).rotateZ((float) radianos);
        // On entry, an extra tilt about X from entradaGiroB(t) is multiplied on the left, so it
        // applies after the base orientation, about the stage's X axis.
        if (!quadro.saida()) {
            rotacao = new Quaternionf().rotateX((float) -TravessiaPalco.entradaGiroB(quadro.t))
                    .mul(rotacao);
        }
        return rotacao;
    }

    /**
     * Depth test, depth writes and back-face culling are on and blending is off, so the planet
     * writes depth that the atmosphere and cloud passes test against.
     */
    private static void planeta(PoseStack stack, Matrix4f matriz, Quadro quadro, Luz luz, double altitude) {
        ShaderInstance planeta = TravessiaPalcoB.Shaders.planeta;
        PlanetVisualDefinition definition = quadro.visual();
        if (planeta == null || definition == null) {
            return;
        }
        // Per-body material index for the planet shader; unknown bodies use 0.
        int material = material(quadro.corpo());
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.setShader(() -> planeta);
        // Units 0–2 hold the shared mask textures and unit 3 holds the body's albedo, which is
        // SOLID_MASKS again for unknown bodies.
        RenderSystem.setShaderTexture(0, ChampionsCosmosClientRenderer.SOLID_MASKS);
        RenderSystem.setShaderTexture(1, ChampionsCosmosClientRenderer.FEATURE_MASKS);
        RenderSystem.setShaderTexture(2, ChampionsCosmosClientRenderer.GAS_MASKS);
        RenderSystem.setShaderTexture(3, albedo(quadro.corpo()));
        cor(planeta, "BaseColor", definition.baseColor(), 1.0F);
        cor(planeta, "SecondaryColor", definition.secondaryColor(), 1.0F);
        cor(planeta, "AccentColor", definition.accentColor(), 1.0F);
        cor(planeta, "CloudColor", definition.cloudColor(), 1.0F);
        cor(planeta, "EmissiveColor", definition.emissiveColor(), definition.emissiveStrength());
        planeta.m_173356_("SurfaceParams").m_5805_(definition.surfaceScale(), definition.detailScale(), 0.0F,
                definition.continentThreshold());
        planeta.m_173356_("FeatureParams").m_5805_(definition.fissureIntensity(), definition.crystalIntensity(),
                definition.cloudCoverage(), definition.stormIntensity());
        planeta.m_173356_("MaterialParams").m_5805_(material, 0.0F, 0.0F, 0.0F);
        planeta.m_173356_("StateTint").m_5805_(1.0F, 1.0F, 1.0F, 1.0F);
        // Cloud scroll is t·20·cloudSpeed/24000, wrapped to [0, 1), plus 0.13; for example, t =
        // 600 with speed 1 gives 0.63. The third value repeats every 1000 units of t.
        planeta.m_173356_("CloudParams").m_5805_(1.0F,
                (float) (quadro.t * 20.0 * definition.cloudSpeed() / 24000.0 % 1.0) + 0.13F,
                (float) (quadro.t % 1000.0), 0.0F);
        planeta.m_173356_("StateParams").m_5805_(0.0F, 0.0F, 0.0F, 0.0F);
        Quaternionf rotacao = giro(quadro);
        // naMalha turns the sun direction into the sphere's rotated frame, matching the mesh the
        // shader receives.
        double[] luzPlaneta = naMalha(rotacao, dirMundo(quadro, luz.sol()));
        planeta.m_173356_("LightDirection").m_5889_((float) luzPlaneta[0], (float) luzPlaneta[1], (float) luzPlaneta[2]);
        // Air density falls linearly from 0.0019 at the surface to 0.000665 at altitude 1 and
        // stays there above it; in vacuum it is 0. The last PalcoParams value is 1 up to altitude
        // 0.85 and 0 from altitude 1.1.
        double densidadeAr = quadro.vacuo() ? 0.0 : 0.0019 * (1.0 - 0.65 * clamp(altitude, 0.0, 1.0));
        planeta.m_173356_("PalcoParams").m_5805_((float) R, (float) densidadeAr, 0.9f,
                (float) clamp((1.1 - altitude) / 0.25, 0.0, 1.0));
        double[] nevoa = corNevoa(quadro, luz);
        planeta.m_173356_("CorNevoa").m_5805_((float) nevoa[0], (float) nevoa[1], (float) nevoa[2], 1.0f);
        // In vacuum the planet is brightened by 1.7, with blue raised a further 3%.
        float tinta = quadro.vacuo() ? 1.7F : 1.0F;
        planeta.m_173356_("Tinta").m_5805_(tinta, tinta, tinta * 1.03f, 1.0f);
        // Posição do centro do planeta relativa à câmera.
        double[] posPlaneta = rel(quadro, new double[]{0.0, -R, 0.0}, quadro.cam, false);
        // Camera position relative to the centre, in units of R and in mesh space. It is not
        // normalised, so at altitude 1 its length is 1368/1200 = 1.14.
        double[] direcaoVista = naMalha(rotacao, new double[]{-posPlaneta[0] / R, -posPlaneta[1] / R, -posPlaneta[2] / R});
        ChampionsCosmosClientRenderer.stageLitPlanet(planeta, definition, CosmosBodyKind.PLANET,
                new Vec3(direcaoVista[0], direcaoVista[1], direcaoVista[2]));
        stack.m_85836_();
        // The unit sphere is moved to the planet centre, rotated by giro and scaled to R.
        stack.m_85837_(posPlaneta[0], posPlaneta[1], posPlaneta[2]);
        stack.m_252781_(rotacao);
        stack.m_85841_((float) R, (float) R, (float) R);
        VertexBuffer buffer = esfera();
        buffer.m_85921_();
        buffer.m_253207_(stack.m_85850_().m_252922_(), matriz, planeta);
        VertexBuffer.m_85931_();
        stack.m_85849_();
    }

    /** Halo atmosférico, que aparece a partir de certa altitude. */
    private static void atmosfera(PoseStack stack, Matrix4f matriz, Quadro quadro, Luz luz, double altitude) {
        ShaderInstance cosmosAtmosphere = DMZShaders.cosmosAtmosphereShader;
        PlanetVisualDefinition definition = quadro.visual();
        if (cosmosAtmosphere == null || definition == null) {
            return;
        }
        // The halo fades in from altitude 0.85 and is full at 1.15; below about 0.8503 nothing is
        // drawn. Example: altitude 1.0 with atmosphereStrength 0.6 gives intensity 0.5 and alpha
        // (0.55 + 0.3)·0.5 = 0.425.
        double intensidade = clamp((altitude - 0.85) / 0.30, 0.0, 1.0);
        if (intensidade <= 1.0E-3) {
            return;
        }
        // The halo tint is the atmosphere colour moved 20% toward white.
        double[] corAtmos = mix(cor(definition.atmosphereColor()), new double[]{1.0, 1.0, 1.0}, 0.20);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With depth writes and culling off, the translucent shell writes no depth and both of its
        // faces blend.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(() -> cosmosAtmosphere);
        cosmosAtmosphere.m_173356_("AtmosphereColor").m_5805_((float) corAtmos[0], (float) corAtmos[1], (float) corAtmos[2],
                (float) ((0.55 + definition.atmosphereStrength() * 0.5) * intensidade));
        double[] posRel = rel(quadro, new double[]{0.0, -R, 0.0}, quadro.cam(), false);
        double[] direcaoSol = dirMundo(quadro, luz.sol());
        // The shell radius is 3% above R, which is 1236. The camera direction passed in is divided
        // by that radius, so it is expressed in shell units.
        ChampionsCosmosClientRenderer.stageLitAtmosphere(cosmosAtmosphere, definition,
                new Vec3(direcaoSol[0], direcaoSol[1], direcaoSol[2]),
                new Vec3(-posRel[0] / (R * 1.03), -posRel[1] / (R * 1.03), -posRel[2] / (R * 1.03)));
        stack.m_85836_();
        stack.m_85837_(posRel[0], posRel[1], posRel[2]);
        stack.m_85841_((float) (R * 1.03), (float) (R * 1.03), (float) (R * 1.03));
        VertexBuffer buffer = esfera();
        buffer.m_85921_();
        buffer.m_253207_(stack.m_85850_().m_252922_(), matriz, cosmosAtmosphere);
        VertexBuffer.m_85931_();
        stack.m_85849_();
        // Restores depth writes, blending and culling to the state the cloud pass expects.
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
    }

    /** Três camadas de nuvens, desenhadas na ordem conforme a câmera está acima ou abaixo delas. */
    private static void nuvens(PoseStack stack, Matrix4f matriz, Quadro quadro, Luz luz, double altitude) {
        ShaderInstance nuvem = TravessiaPalcoB.Shaders.nuvem;
        PlanetVisualDefinition definition = quadro.visual();
        if (nuvem == null || definition == null) {
            return;
        }
        // {índice, deslocamento vertical, opacidade}.
        double[][] camadas = {{0, -3.5, 0.55}, {1, 0.0, 0.70}, {2, 3.5, 0.50}};
        // A camera more than NUVENS above the surface draws layers 0, 1, 2 (lowest first);
        // otherwise it draws 2, 1, 0, so the shell nearest the camera is blended last. Only the
        // middle layer's height decides, so a camera between 18.5 and 25.5 uses the middle shell's
        // side.
        boolean ordemInversa = len(sub(quadro.cam(), new double[]{0.0, -R, 0.0})) - R > NUVENS;
        // Using the same rotation as the planet keeps the cloud patterns fixed to the surface.
        Quaternionf rotacao = giro(quadro);
        double[] luzNuvem = naMalha(rotacao, dirMundo(quadro, luz.sol()));
        double[] corNevoa = corNevoa(quadro, luz);
        // At night the cloud colour moves up to 75% toward a dark blue-grey.
        double[] corNuvem = mix(cor(definition.cloudColor()), new double[]{0.12, 0.14, 0.22}, luz.noite() * 0.75);
        // The fog density is 0.8 times the planet's air density at this altitude.
        double densidade = 0.0019 * (1.0 - 0.65 * clamp(altitude, 0.0, 1.0)) * 0.8;
        double[] posRel = rel(quadro, new double[]{0.0, -R, 0.0}, quadro.cam, false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.setShader(() -> nuvem);
        RenderSystem.setShaderTexture(1, ChampionsCosmosClientRenderer.FEATURE_MASKS);
        // The uniforms are set inside the loop because each shell carries its own opacity and its
        // own index offset (index × 0.013).
        for (int c = 0; c < 3; c++) {
            double[] camada = camadas[ordemInversa ? c : 2 - c];
            nuvem.m_173356_("CloudColor").m_5805_((float) corNuvem[0], (float) corNuvem[1], (float) corNuvem[2], 1.0f);
            nuvem.m_173356_("NuvemParams").m_5805_(definition.cloudCoverage(), (float) camada[2],
                    (float) R, (float) (camada[0] * 0.013));
            nuvem.m_173356_("LightDirection").m_5889_((float) luzNuvem[0], (float) luzNuvem[1], (float) luzNuvem[2]);
            nuvem.m_173356_("CorNevoa").m_5805_((float) corNevoa[0], (float) corNevoa[1], (float) corNevoa[2], 1.0f);
            nuvem.m_173356_("NevoaParams").m_5805_((float) densidade, 0.0f, 0.0f, 0.0f);
            // The shell radii are 1218.5, 1222 and 1225.5 for layers 0, 1 and 2.
            float raio = (float) (R + NUVENS + camada[1]);
            stack.m_85836_();
            stack.m_85837_(posRel[0], posRel[1], posRel[2]);
            stack.m_252781_(rotacao);
            stack.m_85841_(raio, raio, raio);
            VertexBuffer buffer = esfera();
            buffer.m_85921_();
            buffer.m_253207_(stack.m_85850_().m_252922_(), matriz, nuvem);
            VertexBuffer.m_85931_();
            stack.m_85849_();
        }
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
    }

    // ========================================================= véu de retorno

    /** Casca do véu ao redor do planeta, com um furo na posição indicada pelo quadro. */
    private static void veu(PoseStack stack, Matrix4f matriz, Quadro quadro) {
        ShaderInstance veuShader = TravessiaPalcoB.Shaders.veu;
        PlanetVisualDefinition definition = quadro.visual();
        if (veuShader == null || definition == null) {
            return;
        }
        // The veil colour is the atmosphere tone moved 35% toward white.
        double[] corVeu = mix(cor(definition.atmosphereColor()), new double[]{1.0, 1.0, 1.0}, 0.35);
        // Furo is an offset from the planet centre in the render frame. With no hole position, it
        // defaults to straight up on the shell at (0, 1368, 0).
        double[] posFuro = quadro.furo() == null ? new double[]{0.0, R + CAMADA, 0.0}
                : rel(quadro, sub(quadro.furo(), new double[]{0.0, -R, 0.0}),
                null, true);
        RenderSystem.enableBlend();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.setShader(() -> veuShader);
        veuShader.m_173356_("Cor").m_5805_((float) corVeu[0], (float) corVeu[1], (float) corVeu[2], 1.0f);
        // The radius R + CAMADA places the veil at altitude 1.0, and t is passed through for
        // animation.
        veuShader.m_173356_("VeuParams").m_5805_(1.0f, (float) (R + CAMADA),
                (float) quadro.furoR(), (float) quadro.t);
        veuShader.m_173356_("Furo").m_5889_((float) posFuro[0], (float) posFuro[1], (float) posFuro[2]);
        // Exit frames pass 95 and entry frames pass 32.
        veuShader.m_173356_("VeuParams2").m_5805_(quadro.saida() ? 95.0f : 32.0f, 0.0f, 0.0f, 0.0f);
        double[] posRel = rel(quadro, new double[]{0.0, -R, 0.0}, quadro.cam, false);
        float raio = (float) (R + CAMADA);
        stack.m_85836_();
        // The shell is only translated and scaled, never rotated, so the render-frame offset in
        // Furo lines up with the shell's own axes.
        stack.m_85837_(posRel[0], posRel[1], posRel[2]);
        stack.m_85841_(raio, raio, raio);
        VertexBuffer buffer = esfera();
        buffer.m_85921_();
        buffer.m_253207_(stack.m_85850_().m_252922_(), matriz, veuShader);
        VertexBuffer.m_85931_();
        stack.m_85849_();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
    }

    // ========================================================= efeitos de câmera

    private static void efeitos(Matrix4f matriz, Quadro quadro) {
        // Size of one screen pixel at unit distance: 2·tan(fov/2)/height, with the height floored
        // at 1. For example, fov 70 at 1080 rows gives about 0.0013.
        int altura = Minecraft.m_91087_().m_91268_().m_85442_();
        double escalaPixel = 2.0 * Math.tan(Math.toRadians(quadro.fov() / 2.0)) / Math.max(1, altura);
        // Unpacks 0xRRGGBB into channels from 0 to 1; for example, 0xFF8000 gives (1.0, 0.502,
        // 0.0).
        double[] corAura = {(quadro.corAura() >> 16 & 0xFF) / 255.0, (quadro.corAura() >> 8 & 0xFF) / 255.0,
                (quadro.corAura() & 0xFF) / 255.0};
        double[] branco = {1, 1, 1};
        PlanetVisualDefinition definition = quadro.visual();
        // Without a visual definition, a light blue atmosphere and white clouds are used. The
        // clouds darken up to 70% toward blue-grey at night.
        double[] corAtm = definition == null ? new double[]{0.6, 0.8, 1.0} : cor(definition.atmosphereColor());
        double[] corNuvem = mix(definition == null ? branco : cor(definition.cloudColor()), new double[]{0.15, 0.17, 0.25}, luz(quadro.dia()).noite() * 0.7);
        // Com o plasma v2 ativo, o fogo dos efeitos v1 é desligado.
        boolean usar = TravessiaPlasmaV2.usar(quadro);
        TravessiaFxDraw.desenhar(TravessiaFx.efeitos(new TravessiaFx.Ctx(quadro.saida(), quadro.vacuo(), 'B',
                quadro.t, -1.0, quadro.semente(), quadro.cam, corAura, mix(corAura, branco, 0.55), corAtm, corNuvem, corAtm,
                quadro.linhas(), usar ? 0.0 : quadro.fogo(), quadro.nuvem(), quadro.jogador(), 0.0, 0.0)),
                matriz, new TravessiaFxDraw.Rel() {
                    @Override
                    public double[] ponto(double[] mundo) {
                        return TravessiaPalcoB.rel(quadro, mundo, quadro.cam, false);
                    }

                    @Override
                    public double[] dir(double[] v) {
                        return TravessiaPalcoB.rel(quadro, v, null, true);
                    }
                }, escalaPixel);
        if (usar) {
            TravessiaPlasmaV2.desenhar(matriz, quadro);
        }
    }

    // ========================================================= materiais por corpo

    static int material(String corpo) {
        if (corpo == null) {
            return 0;
        }
        return switch (corpo) {
            case "dragonminez:mercury" -> 4;
            case "dragonminez:venus" -> 5;
            case "dragonminez:earth" -> 3;
            case "dragonminez:moon" -> 2;
            case "dragonminez:mars" -> 6;
            case "dragonminez:europa" -> 11;
            case "dragonminez:titan" -> 12;
            default -> 0;
        };
    }

    /**
     * Returns the surface texture for a body, with SOLID_MASKS as the fallback for null or
     * unlisted ids.
     */
    static ResourceLocation albedo(String corpo) {
        if (corpo == null) {
            return ChampionsCosmosClientRenderer.SOLID_MASKS;
        }
        return switch (corpo) {
            case "dragonminez:mercury" -> ChampionsCosmosClientRenderer.MERCURY_SURFACE;
            case "dragonminez:venus" -> ChampionsCosmosClientRenderer.VENUS_SURFACE;
            case "dragonminez:earth" -> ChampionsCosmosClientRenderer.EARTH_SURFACE;
            case "dragonminez:moon" -> ChampionsCosmosClientRenderer.MOON_SURFACE;
            case "dragonminez:mars" -> ChampionsCosmosClientRenderer.MARS_SURFACE;
            case "dragonminez:europa" -> ChampionsCosmosClientRenderer.EUROPA_SURFACE;
            case "dragonminez:titan" -> ChampionsCosmosClientRenderer.TITAN_SURFACE;
            default -> ChampionsCosmosClientRenderer.SOLID_MASKS;
        };
    }

    /**
     * Height above the surface in CAMADA units: a camera at the origin gives 0, and one at (0,
     * 168, 0) gives 1.0. Inside the sphere the value goes negative.
     */
    static double altitude(Quadro quadro) {
        return (len(sub(quadro.cam, new double[]{0.0, -R, 0.0})) - R) / CAMADA;
    }

    /** Cor da névoa: tom da atmosfera clareado e escurecido à noite; preta no vácuo. */
    private static double[] corNevoa(Quadro quadro, Luz luz) {
        // Uses light blue when the definition is null; otherwise the atmosphere is moved 35%
        // toward white, then up to 85% toward near-black at night.
        double[] atmos = quadro.visual() == null ? new double[]{0.6, 0.8, 1.0} : cor(quadro.visual().atmosphereColor());
        return quadro.vacuo()
                ? new double[]{0.0, 0.0, 0.0}
                : mix(mix(atmos, new double[]{1.0, 1.0, 1.0}, 0.35),
                        new double[]{0.02, 0.03, 0.06}, luz.noite() * 0.85);
    }

    // ========================================================= álgebra vetorial

    static double[] rel(Quadro quadro, double[] origem, double[] alvo, boolean somenteDirecao) {
        // Expresses either the offset origem - alvo or, with somenteDirecao, the vector origem
        // alone, taking eixoX, eixoY and eixoZ as the images of the stage axes: the result is
        // dx·ex + dy·ey + dz·ez. For directions alvo is ignored and may be null. Example: with
        // identity axes and cam at (0, 200, 0), the planet centre maps to (0, -1400, 0).
        double dx = somenteDirecao ? origem[0] : origem[0] - alvo[0];
        double dy = somenteDirecao ? origem[1] : origem[1] - alvo[1];
        double dz = somenteDirecao ? origem[2] : origem[2] - alvo[2];
        double[] ex = quadro.eixoX;
        double[] ey = quadro.eixoY;
        double[] ez = quadro.eixoZ;
        return new double[]{ex[0] * dx + ey[0] * dy + ez[0] * dz, ex[1] * dx + ey[1] * dy + ez[1] * dz,
                ex[2] * dx + ey[2] * dy + ez[2] * dz};
    }

    private static double[] dirMundo(Quadro quadro, double[] vetor) {
        // Turns a direction into the render frame and normalises it; a zero vector comes back as
        // (0, 1, 0) through norm.
        return norm(rel(quadro, vetor, null, true));
    }

    private static double[] naMalha(Quaternionf rotacao, double[] vetor) {
        // The conjugate of a unit quaternion is its inverse, so this undoes rotacao and gives the
        // vector in the sphere's local frame. A copy is conjugated because JOML's conjugate
        // changes the quaternion in place.
        Vector3f v = new Vector3f((float) vetor[0], (float) vetor[1], (float) vetor[2]);
        new Quaternionf(rotacao).conjugate().transform(v);
        return new double[]{v.x, v.y, v.z};
    }

    private static Vector3f[] eixosTela(Matrix4f matriz) {
        // Rows 0 and 1 of the upper 3x3, normalised, are the screen's right and up directions in
        // the matrix's source space.
        return new Vector3f[]{new Vector3f(matriz.m00(), matriz.m10(), matriz.m20()).normalize(),
                new Vector3f(matriz.m01(), matriz.m11(), matriz.m21()).normalize()};
    }

    /**
     * Sets a vec4 colour uniform from a definition colour, using the given alpha.
     */
    private static void cor(ShaderInstance shader, String nome, PlanetVisualDefinition.Color color, float alfa) {
        shader.m_173356_(nome).m_5805_(color.red(), color.green(), color.blue(), alfa);
    }

    private static double[] cor(PlanetVisualDefinition.Color c) {
        return new double[]{c.red(), c.green(), c.blue()};
    }

    static double clamp(double valor, double minimo, double maximo) {
        return Math.max(minimo, Math.min(maximo, valor));
    }

    /**
     * Smoothstep on [0, 1] with the input clamped; for example, ease(0.5) = 0.5.
     */
    static double ease(double t) {
        double x = clamp(t, 0, 1);
        return x * x * (3 - 2 * x);
    }

    /**
     * Cubic ease-out, which starts fast and ends slow; for example, eout(0.5) = 0.875.
     */
    static double eout(double t) {
        double x = clamp(t, 0, 1);
        return 1 - (1 - x) * (1 - x) * (1 - x);
    }

    /**
     * Smoothstep between two edges given in either order. borda0 maps to 0 and borda1 to 1, so
     * reversed edges give a falling curve. The two edges must differ.
     */
    static double sm(double borda0, double borda1, double valor) {
        double x = clamp((valor - borda0) / (borda1 - borda0), 0, 1);
        return x * x * (3 - 2 * x);
    }

    static double[] add(double[] a, double[] b) {
        return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    static double[] mul(double[] v, double escala) {
        return new double[]{v[0] * escala, v[1] * escala, v[2] * escala};
    }

    static double len(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    /**
     * Vectors shorter than 1e-9 return (0, 1, 0) instead of being divided by a length near zero.
     */
    static double[] norm(double[] v) {
        double len = len(v);
        return len < 1e-9 ? new double[]{0, 1, 0} : mul(v, 1.0 / len);
    }

    static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]};
    }

    /**
     * Linear blend from a (t = 0) to b (t = 1); t is not clamped.
     */
    static double[] mix(double[] a, double[] b, double t) {
        return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }
}
