/*
 * Renders the space part of a cinematic from static state. preparar builds the rift renderer, the
 * armada, 1400 debris paths, the planet visual and an optional faction ship from a Cena and its
 * route-table entry. desenhar draws one frame at time t, and encerrar drops that state and frees
 * the background copy. Each frame takes a camera from the table, adds shake and roll, and draws
 * sky, suns and planets with a rotation-only view. It then copies that color into fundo for the
 * rift and draws the rift and all world-anchored actors relative to the eye. desenhar does nothing
 * until preparar has set cena, and it restores the projection and model-view state in a finally
 * block.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.cosmos.PlanetVisualDefinition;
import com.dragonminez.champions.cosmos.PlanetVisualGenerator;
import com.dragonminez.champions.galactic.cinematic.client.GalacticAtores;
import com.dragonminez.champions.galactic.cinematic.client.GalacticCinematicTabelas;
import com.dragonminez.champions.galactic.cinematic.client.GalacticCinematicTimeline;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.champions.galactic.cinematic.client.GalacticRift;
import com.dragonminez.champions.galactic.cinematic.client.GalacticRiftRenderer;
import com.dragonminez.client.render.shader.DMZShaders;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** A leitura espacial da cinemática: skybox/planetas do cosmos, a fenda, a armada, nave e scouter. */
public final class GalacticSpaceStage {

    /**
     * Scene parameters. rota indexes GalacticCinematicTimeline.ROTAS, namek selects the planet
     * look, extra suns and moon material, semente seeds every random draw, and rompe switches to
     * the rupture variant, which is held open, parked and pulsing.
     */
    public record Cena(GalacticCinematicTimeline.Faccao faccao, int rota, boolean namek, int semente, boolean rompe) {}

    /**
     * Current scene; null means nothing is prepared, and desenhar returns at once.
     */
    private static Cena cena;
    private static GalacticRiftRenderer fenda;
    /**
     * Pods and squads built in preparar and walked by time in armada().
     */
    private static GalacticRift.Armada armada;
    /**
     * Debris paths, refilled on every preparar call; the list is cleared first, so calling
     * preparar twice does not accumulate entries.
     */
    private static final List<GalacticRift.Caminho> enxame = new ArrayList<>();
    private static PlanetVisualDefinition visual;
    /**
     * Present only when the faction has a ship; otherwise null and skipped in armada().
     */
    private static Nave nave;
    /** Cópia da cor do frame com céu e planetas, entregue à fenda. */
    private static TextureTarget fundo;

    /**
     * Reusable batches. Each draw begins them, fills them and flushes them, so their contents
     * never carry over between frames.
     */
    private static final GalacticDraw.Fitas rastroGlow = new GalacticDraw.Fitas();
    private static final GalacticDraw.Fitas rastroNucleo = new GalacticDraw.Fitas();
    private static final GalacticDraw.Quads brilhos = new GalacticDraw.Quads();
    private static final GalacticDraw.Quads fumaca = new GalacticDraw.Quads();
    /**
     * Sun sprites are batched on their own because they use the sky's rotation-only matrix rather
     * than the actor batches' setup.
     */
    private static final GalacticDraw.Quads sois = new GalacticDraw.Quads();
    private static final GalacticDraw.Quads luzesNave = new GalacticDraw.Quads();
    /**
     * Pod scale multiplier, also used to offset a pod's glow along its direction so the glow sits
     * at the pod's tail.
     */
    private static final float ESC_POD = 1.3F;

    private GalacticSpaceStage() {}

    /** Monta a fenda, a armada, o enxame de destroços, o visual do planeta e a nave da facção. */
    public static void preparar(Cena c) {
        // Store the scene first, because every later step and all draw calls read it.
        cena = c;
        GalacticCinematicTimeline.Rota r = GalacticCinematicTimeline.ROTAS[c.rota()];
        fenda = new GalacticRiftRenderer(arr(r.fendaC()), arr(r.fendaX()), arr(r.fendaY()), arr(r.fendaZ()),
                r.fendaL(), c.semente(), c.faccao(), true);
        // Eye position at t = 8.65 s of this route's camera table (elements 0–2), passed to the
        // armada builder. It is null when the tables fail to load.
        double[] rente = GalacticCinematicTabelas.carregar()
                ? sub3(GalacticCinematicTabelas.camera(c.rota(), 8.65f), 0) : null;
        // The 7.75 passed here matches the moment the rift stops being held fully open in
        // desenhar.
        armada = GalacticRift.armada(c.semente(), arr(r.fendaC()), arr(r.fendaX()), arr(r.fendaY()), arr(r.fendaZ()),
                r.fendaL(), GalacticRift.v(0, 0, 0), r.raioPlaneta(), arr(r.alvo()), 7.75, 320, 12, rente, c.rompe());
        enxame.clear();
        // A separate generator seeded from semente, so debris is reproducible per scene and
        // independent of the armada's draws.
        GalacticRift.Sorteio rE = new GalacticRift.Sorteio(c.semente() ^ 0xe4a3e);
        // Unit direction toward the target; every debris destination is clustered around this
        // point on the planet.
        double[] nrm = GalacticRift.norm(arr(r.alvo()));
        // Each of the 1400 debris paths is a 4-point curve: start on the rift plane, a control
        // point pushed out along fendaZ, an arrival point above the surface, and the surface
        // destination.
        for (int i = 0; i < 1400; i++) {
            // Start offsets span 0.6 of the rift length along fendaX and 0.25 along fendaY, so
            // debris leaves a wide, flat band of the opening.
            double fx = (rE.next() - 0.5) * 0.6 * r.fendaL(), fy = (rE.next() - 0.5) * 0.25 * r.fendaL();
            double[] inicioPonto = GalacticRift.add(arr(r.fendaC()), GalacticRift.add(
                    GalacticRift.mul(arr(r.fendaX()), fx), GalacticRift.mul(arr(r.fendaY()), fy)));
            double[] esp = GalacticRift.norm(GalacticRift.v(rE.next() - 0.5, rE.next() - 0.5, rE.next() - 0.5));
            // The random spread is scaled by 0.35 before normalizing, so destinations stay near
            // the target direction. They lie at 1.01 × planet radius, just above the surface
            // sphere.
            double[] dest = GalacticRift.mul(GalacticRift.norm(GalacticRift.add(nrm, GalacticRift.mul(esp, 0.35))),
                    r.raioPlaneta() * 1.01);
            double[] controle = GalacticRift.add(inicioPonto,
                    GalacticRift.add(GalacticRift.mul(arr(r.fendaZ()), rE.entre(40, 120)), GalacticRift.mul(esp, 40)));
            // Arrival sits 60–160 units out along the destination's radial direction, so paths
            // descend roughly vertically onto the surface.
            double[] chegada = GalacticRift.add(dest, GalacticRift.mul(GalacticRift.norm(dest), rE.entre(60, 160)));
            GalacticRift.Caminho e = new GalacticRift.Caminho();
            // The power 1.4 skews start times toward 8.1 s. For example, a draw of 0.5 gives 8.1 +
            // 0.379 × 4.2 ≈ 9.69 s.
            e.inicio = 8.1 + Math.pow(rE.next(), 1.4) * 4.2;
            e.dur = rE.entre(3.5, 6.0);
            e.p = new double[][]{inicioPonto, controle, chegada, dest};
            e.tam = rE.entre(0.8, 1.6);
            if (c.rompe()) { // Na ruptura, cada destroço começa parado perto da fenda.
                e.parado = GalacticRift.lerp(inicioPonto, controle, 0.35);
                e.p[0] = e.parado;
                e.fase = i * 0.37;
            }
            enxame.add(e);
        }
        // The id only seeds a stable visual; the same scene type always gets the same planet look.
        String id = c.namek() ? "dragonminez:namek" : "dragonminez:earth";
        visual = PlanetVisualGenerator.generate(PlanetVisualGenerator.stableSeed(id, 0L),
                c.namek() ? "ALIEN" : "OCEAN", 1);
        nave = c.faccao().nave() ? new Nave(c.faccao(), r.naveDiametro()) : null;
        // Actor cache is cleared so models from a previous scene are not reused under the same
        // keys.
        GalacticAtores.limpar();
    }

    /**
     * Resets all scene state so desenhar returns early, and releases the background render target
     * so it is recreated at the next frame's size.
     */
    public static void encerrar() {
        cena = null;
        fenda = null;
        armada = null;
        enxame.clear();
        nave = null;
        GalacticAtores.limpar();
        if (fundo != null) { fundo.m_83930_(); fundo = null; }
    }

    /** Desenha céu, sóis, planetas, fenda e armada com a câmera da tabela. */
    public static void desenhar(float t, float partial) {
        // Nothing is drawn without a prepared scene or when the camera tables fail to load.
        if (cena == null || !GalacticCinematicTabelas.carregar()) return;
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        int w = main.f_83915_, h = main.f_83916_;
        GalacticCinematicTimeline.Rota r = GalacticCinematicTimeline.ROTAS[cena.rota()];
        // Camera row layout used below: 0–2 eye, 3–5 look-at target, 6 field of view in degrees, 7
        // roll, 8–10 up hint.
        double[] c = GalacticCinematicTabelas.camera(cena.rota(), t);
        // Antes da ruptura, a câmera fica a pelo menos 95 unidades do centro da fenda.
        if (cena.rompe() && t < 7.75f) {
            // Clamping works on a clone, so the array returned by the table is never modified.
            double[] fcR = arr(r.fendaC());
            double[] dR = GalacticRift.v(c[0] - fcR[0], c[1] - fcR[1], c[2] - fcR[2]);
            double nR = GalacticRift.len(dR);
            if (nR < 95) {
                c = c.clone();
                // Rescales the offset from the rift center to length 95. For example, at distance
                // 50, kR = 1.9, so the eye moves out to exactly 95. The max guards against
                // division by zero when the eye sits on the center.
                double kR = 95 / Math.max(0.001, nR);
                c[0] = fcR[0] + dR[0] * kR;
                c[1] = fcR[1] + dR[1] * kR;
                c[2] = fcR[2] + dR[2] * kR;
            }
        }
        // Tremor: a amplitude cresce com a distância ao alvo, limitada a 2.2.
        float tr = GalacticCinematicTimeline.amostra(GalacticCinematicTimeline.FX_TREMOR, t);
        double distA = Math.sqrt(sq(c[3] - c[0]) + sq(c[4] - c[1]) + sq(c[5] - c[2]));
        // For example, at 100 units from the target the factor is 0.012 × 100 + 0.05 = 1.25. At
        // 200 units it would be 2.45 but is capped at 2.2; the result is then scaled by the tremor
        // curve tr.
        double k = tr * Math.min(2.2, 0.012 * distA + 0.05);
        // Each axis uses a different phase k, so the three offsets do not move in lockstep.
        double[] olho = {c[0] + ruido(t, 1) * k, c[1] + ruido(t, 2) * k, c[2] + ruido(t, 3) * k};

        // The forward direction uses the shaken eye, so shake also tilts the view slightly rather
        // than only translating it.
        double[] fw = GalacticRift.norm(GalacticRift.sub(GalacticRift.v(c[3], c[4], c[5]), olho));
        double[] up0 = GalacticRift.norm(GalacticRift.v(c[8], c[9], c[10]));
        // Builds an orthonormal basis from the forward and up hint; cima is recomputed so it is
        // exactly perpendicular to fw.
        double[] dir = GalacticRift.norm(GalacticRift.cross(fw, up0));
        double[] cima = GalacticRift.cross(dir, fw);
        // Roll from the table plus a small tremor term; the right and up vectors are then rotated
        // by this angle about forward.
        double rolo = c[7] + ruido(t, 4) * tr * 0.012;
        double[] dirR = GalacticRift.add(GalacticRift.mul(dir, Math.cos(rolo)),
                GalacticRift.mul(cima, Math.sin(rolo)));
        double[] cimaR = GalacticRift.add(GalacticRift.mul(cima, Math.cos(rolo)),
                GalacticRift.mul(dir, -Math.sin(rolo)));
        // The view sits at the origin on purpose. World-anchored geometry is later passed as
        // positions minus olho, which keeps coordinates small near the camera.
        Matrix4f vista = new Matrix4f().setLookAt(0, 0, 0,
                (float) fw[0], (float) fw[1], (float) fw[2], (float) cimaR[0], (float) cimaR[1], (float) cimaR[2]);
        float fov = (float) c[6];
        // Far plane 20000 leaves room for the planet and the distant sky.
        Matrix4f proj = new Matrix4f().setPerspective((float) Math.toRadians(fov), (float) w / h, 0.1f, 20000f);
        // World-units-per-pixel at unit distance, used to size trails and the rift in pixels. For
        // example, a 70° FOV at h = 1080 gives 2 × tan 35° / 1080 ≈ 0.0013.
        double porPx = 2.0 * Math.tan(Math.toRadians(fov / 2.0)) / h;

        // O skybox/planetas usam a matriz da tela só de rotação (posição zero). Os efeitos ancorados no mundo usam `olho`.
        Matrix4f projAntes = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting ordemAntes = RenderSystem.getVertexSorting();
        RenderSystem.setProjectionMatrix(proj, VertexSorting.f_276450_);
        PoseStack mv = RenderSystem.getModelViewStack();
        // The model-view stack is pushed and reset here, so only the matrices passed per draw
        // apply. It is popped in finally.
        mv.m_85836_();
        mv.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            main.m_83947_(true);
            RenderSystem.clearColor(0f, 0f, 0f, 1f);
            // Clears both color and depth, so this stage replaces whatever the frame held.
            RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);

            PoseStack ps = new PoseStack();
            // Both the pose and its normal matrix take the view rotation; the normal matrix is the
            // 3×3 part of vista.
            ps.m_85850_().m_252922_().set(vista);
            ps.m_85850_().m_252943_().set(new Matrix3f(vista));
            // Darkness from the timeline, capped at 0.85, so the sky never goes fully black from
            // this term.
            float escuro = GalacticCinematicTimeline.amostra(GalacticCinematicTimeline.FX_ESCURO, t) * 0.85f;
            ceu(ps, proj, partial, escuro, r);
            planetas(ps, proj, olho, t, escuro, r);
            // Must run after sky and planets and before the rift, because the rift receives this
            // copy's texture id. The id is 0 when no copy exists.
            copiarFundo(main);

            Vector3f vDir = new Vector3f((float) dirR[0], (float) dirR[1], (float) dirR[2]);
            Vector3f vCima = new Vector3f((float) cimaR[0], (float) cimaR[1], (float) cimaR[2]);
            GalacticRiftRenderer.Quadro quadro = new GalacticRiftRenderer.Quadro(
                    olho, vista, vDir, vCima, porPx, h, fundo == null ? 0 : fundo.m_83975_());
            // Na ruptura a fenda fica toda aberta até 7.75 s e depois segue a onda.
            if (cena.rompe()) {
                // Rupture: openness is 1 before 7.75 s, then follows FX_ONDA, and the flash curve
                // FX_CLARAO is passed alongside.
                fenda.desenharAberta(t, quadro,
                        t < 7.75f ? 1f : GalacticCinematicTimeline.amostra(GalacticCinematicTimeline.FX_ONDA, t),
                        GalacticCinematicTimeline.amostra(GalacticCinematicTimeline.FX_CLARAO, t));
            } else {
                // Normal variant: the rift is drawn with fixed arguments; its own timing comes
                // from t.
                fenda.desenhar(t, quadro, 0f, 0f, -1f, -1f);
            }
            // Actors are drawn after the rift, so they appear over it where depth allows.
            armada(ps, vista, olho, vDir, vCima, porPx, t, r);
        } finally {
            // Restore order mirrors setup: model-view, then projection and sorting, then blend
            // state. Depth test is left enabled.
            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projAntes, ordemAntes);
            GalacticDraw.restaurar();
            RenderSystem.enableDepthTest();
        }
    }

    /** Skybox, camadas do céu e sóis, sem profundidade. */
    private static void ceu(PoseStack ps, Matrix4f proj, float partial, float escuro, GalacticCinematicTimeline.Rota r) {
        // The sky is drawn without depth writes or tests, so planets and actors later draw over it
        // regardless of distance.
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        ShaderInstance s = DMZShaders.cosmosSkyboxShader;
        if (s != null) {
            RenderSystem.setShader(() -> s);
            RenderSystem.setShaderTexture(0, ChampionsSpaceEffects.SKYBOX);
            RenderSystem.setShaderTexture(1, ChampionsSpaceEffects.SKYBOX);
            float k = 1.0f - escuro; // o céu escurece junto com a cena
            if (s.m_173348_("SkyTint") != null) s.m_173348_("SkyTint").m_5805_(0.88f * k, 0.90f * k, 0.94f * k, 1f);
            if (s.m_173348_("SkyParams") != null) s.m_173348_("SkyParams").m_5805_(0.0f, 1.04f, 0.2f, 1f);
            ps.m_85836_();
            // The skybox mesh is scaled to 100 units. This is inside the far plane and behind the
            // sun sprites at 82.
            ps.m_85841_(100f, 100f, 100f);
            VertexBuffer mesh = CosmosMeshCache.skybox();
            mesh.m_85921_();
            mesh.m_253207_(ps.m_85850_().m_252922_(), proj, s);
            VertexBuffer.m_85931_();
            ps.m_85849_();
        }
        // Camadas extras do céu; uma falha nelas não interrompe a cena.
        try {
            // Any runtime exception from the extra layers is swallowed, so the rest of the frame
            // still draws.
            SpaceAmbience.renderSkyLayers(ps, proj, partial);
        } catch (RuntimeException ignored) {
        }
        // Sóis: sprites na direção da luz, três em Namek, apagados pelo escuro.
        double[] sd = arr(r.sol());
        // Namek adds two more suns, each offset from the main light direction by a fixed vector
        // and renormalized.
        double[][] dirs = cena.namek()
                ? new double[][]{sd, GalacticRift.norm(GalacticRift.add(sd, GalacticRift.v(0.35, 0.18, -0.2))),
                GalacticRift.norm(GalacticRift.add(sd, GalacticRift.v(-0.22, 0.30, 0.25)))}
                : new double[][]{sd};
        GalacticDraw.Quads q = sois;
        Matrix4f m = ps.m_85850_().m_252922_();
        Vector3f[] eixos = eixosTela(m);
        q.comecar(m, eixos[0], eixos[1]);
        for (int i = 0; i < dirs.length; i++) {
            // Suns sit 82 units along their direction. The main sun is 26 units wide and the extra
            // ones are 0.55 × 26 = 14.3. Alpha 1 − escuro fades them as the scene darkens.
            q.sprite(GalacticRift.mul(dirs[i], 82), (i > 0 ? 0.55 : 1.0) * 26, (i > 0 ? 0.55 : 1.0) * 26, 0,
                    1f, 0.97f, 0.92f, 1f - escuro);
        }
        // Flushed immediately so the sun sprites land in the background copy made after the
        // planets.
        q.desenhar(GalacticDraw.BRILHO, true);
        GalacticDraw.restaurar();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
    }

    /** Planetas com o shader do cosmos: planeta na origem, atmosfera e lua opcional. */
    private static void planetas(PoseStack ps, Matrix4f proj, double[] olho, float t, float escuro,
                                 GalacticCinematicTimeline.Rota r) {
        ShaderInstance s = DMZShaders.cosmosPlanetShader;
        if (s == null || visual == null) return;
        // Namek usa a rotação do visual; a Terra é girada conforme a direção do alvo.
        double[] nA = GalacticRift.norm(arr(r.alvo()));
        // Earth's spin depends on the target's horizontal angle atan2(z, x), so the target always
        // faces the same way on the globe.
        double rot = cena.namek() ? Math.toRadians(visual.rotationDegrees()) : 3.4871678454846706 - Math.atan2(nA[2], nA[0]);
        // Planet at the world origin. Material id 0 is used for Namek and 3 for Earth, each with
        // its own surface texture.
        corpo(ps, proj, olho, GalacticRift.v(0, 0, 0), r.raioPlaneta(), rot, cena.namek() ? 0 : 3,
                cena.namek() ? ChampionsCosmosClientRenderer.SOLID_MASKS : ChampionsCosmosClientRenderer.EARTH_SURFACE,
                arr(r.sol()), t, escuro);
        // Atmosphere is added only when its strength exceeds 0.12, as a shell 3.5% larger than the
        // planet.
        if (visual.atmosphereStrength() > 0.12f) atmosfera(ps, proj, olho, r.raioPlaneta() * 1.035f);
        // The moon is optional per route and uses material 1 on Namek or 2 on Earth.
        if (r.lua() != null) {
            corpo(ps, proj, olho, arr(r.lua()), r.raioLua(), 0, cena.namek() ? 1 : 2,
                    cena.namek() ? ROCHA : ChampionsCosmosClientRenderer.MOON_SURFACE, arr(r.sol()), t, escuro);
        }
    }

    private static final ResourceLocation ROCHA = ResourceLocation.fromNamespaceAndPath("dragonminez",
            "textures/cosmos/asteroid_material_v1_cratered.png");

    /**
     * Draws one sphere with the planet shader. It binds mask textures 0–2, amostra3 in slot 3, and
     * fills uniforms from the shared visual. Any uniform the shader lacks is skipped by cor and
     * set4.
     */
    private static void corpo(PoseStack ps, Matrix4f proj, double[] olho, double[] centro, float raio, double rot,
                              int material, ResourceLocation amostra3, double[] luz, float t, float escuro) {
        ShaderInstance s = DMZShaders.cosmosPlanetShader;
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.setShader(() -> s);
        RenderSystem.setShaderTexture(0, ChampionsCosmosClientRenderer.SOLID_MASKS);
        RenderSystem.setShaderTexture(1, ChampionsCosmosClientRenderer.FEATURE_MASKS);
        RenderSystem.setShaderTexture(2, ChampionsCosmosClientRenderer.GAS_MASKS);
        RenderSystem.setShaderTexture(3, amostra3);
        cor(s, "BaseColor", visual.baseColor(), 1);
        cor(s, "SecondaryColor", visual.secondaryColor(), 1);
        cor(s, "AccentColor", visual.accentColor(), 1);
        cor(s, "CloudColor", visual.cloudColor(), 1);
        cor(s, "EmissiveColor", visual.emissiveColor(), visual.emissiveStrength());
        set4(s, "SurfaceParams", visual.surfaceScale(), visual.detailScale(), 0.0f, visual.continentThreshold());
        set4(s, "FeatureParams", visual.fissureIntensity(), visual.crystalIntensity(), visual.cloudCoverage(), visual.stormIntensity());
        // Only the x component carries the material id; the rest are zero.
        set4(s, "MaterialParams", material, 0.0f, 0.0f, 0.0f);
        // Bodies darken only to 1 − 0.75 × escuro. For example, escuro 0.85 gives 0.3625, so
        // planets stay visible when the sky dims.
        float k = 1.0f - escuro * 0.75f;
        set4(s, "StateTint", k, k, k, 1.0f);
        // Cloud offset wraps at 1. For example, t = 10 s with cloudSpeed 1 gives 10 × 20 / 24000 ≈
        // 0.0083.
        set4(s, "CloudParams", 1.0f, (float) ((t * 20.0f * visual.cloudSpeed() / 24000.0) % 1.0), 0.0f, 0.0f);
        set4(s, "StateParams", 0.0f, 0.0f, 0.0f, 0.0f);
        if (s.m_173348_("LightDirection") != null) { // luz girada para o espaço do corpo
            s.m_173348_("LightDirection").m_5889_((float) (luz[0] * Math.cos(rot) - luz[2] * Math.sin(rot)),
                    (float) luz[1], (float) (luz[0] * Math.sin(rot) + luz[2] * Math.cos(rot)));
        }
        ps.m_85836_();
        // Translation is relative to the eye, matching the view at the origin.
        ps.m_85837_(centro[0] - olho[0], centro[1] - olho[1], centro[2] - olho[2]);
        // The same angle rot rotates the mesh and the light direction above, so lighting stays
        // consistent in world space.
        ps.m_252781_(Axis.f_252436_.m_252961_((float) rot));
        // Uniform scale by the radius; the cached sphere mesh is unit-sized in this use.
        ps.m_85841_(raio, raio, raio);
        VertexBuffer mesh = CosmosMeshCache.sphere(CosmosLod.Level.SPHERE_64X32);
        mesh.m_85921_();
        mesh.m_253207_(ps.m_85850_().m_252922_(), proj, s);
        VertexBuffer.m_85931_();
        ps.m_85849_();
    }

    /** Atmosfera: esfera um pouco maior com blend padrão, na cor e força do visual. */
    private static void atmosfera(PoseStack ps, Matrix4f proj, double[] olho, float raio) {
        // Returns quietly when the atmosphere shader is unavailable; the planet still draws.
        ShaderInstance s = DMZShaders.cosmosAtmosphereShader;
        if (s == null) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(() -> s);
        // Alpha is 0.42 of the visual's strength. For example, strength 0.5 gives 0.21.
        cor(s, "AtmosphereColor", visual.atmosphereColor(), visual.atmosphereStrength() * 0.42f);
        ps.m_85836_();
        // Centered on the world origin like the planet, offset by the eye.
        ps.m_85837_(-olho[0], -olho[1], -olho[2]);
        ps.m_85841_(raio, raio, raio);
        VertexBuffer mesh = CosmosMeshCache.sphere(CosmosLod.Level.SPHERE_64X32);
        mesh.m_85921_();
        mesh.m_253207_(ps.m_85850_().m_252922_(), proj, s);
        VertexBuffer.m_85931_();
        ps.m_85849_();
        // Depth writes, blend and cull are put back to the state corpo expects for the moon drawn
        // next.
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
    }

    /**
     * Sets a color uniform only if the shader defines it; the alpha comes from the caller.
     */
    private static void cor(ShaderInstance s, String n, PlanetVisualDefinition.Color c, float a) {
        if (s.m_173348_(n) != null) s.m_173348_(n).m_5805_(c.red(), c.green(), c.blue(), a);
    }

    /**
     * Same guard as cor for four-float uniforms.
     */
    private static void set4(ShaderInstance s, String n, float a, float b, float c, float d) {
        if (s.m_173348_(n) != null) s.m_173348_(n).m_5805_(a, b, c, d);
    }

    /** Copia a cor do frame atual para `fundo`, recriando-o quando o tamanho muda. */
    private static void copiarFundo(RenderTarget main) {
        // The copy is recreated when missing or when the window size changed, so the blit always
        // covers the full frame.
        if (fundo == null || fundo.f_83915_ != main.f_83915_ || fundo.f_83916_ != main.f_83916_) {
            if (fundo != null) fundo.m_83930_();
            fundo = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
            fundo.m_83936_(GL11.GL_LINEAR);
        }
        // A raw framebuffer blit from main to fundo, color only, with nearest filtering since the
        // sizes match.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fundo.f_83920_);
        GlStateManager._glBlitFrameBuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0,
                fundo.f_83915_, fundo.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        // Binding main again is required because the blit left fundo bound as the draw target.
        main.m_83947_(true);
    }

    /** Cápsulas, enxame, esquadrões, grupo de destaque, scouter e nave, com rastros e brilhos. */
    private static void armada(PoseStack ps, Matrix4f vista, double[] olho, Vector3f vDir, Vector3f vCima,
                               double porPx, float t, GalacticCinematicTimeline.Rota r) {
        // Shared buffer source for actor models, flushed once after all actors are submitted.
        MultiBufferSource.BufferSource buffers = GalacticAtores.buffers();
        // ateAtmos = 1.45 × radius is where reentry fire starts ramping; it reaches full strength
        // near 1.08 × radius.
        double PR = r.raioPlaneta(), ateAtmos = PR * 1.45;
        GalacticCinematicTimeline.Plano pl = GalacticCinematicTimeline.planoEm(t);
        double[] heroi = GalacticCinematicTabelas.heroi(cena.rota(), GalacticCinematicTimeline.destaque(
                cena.faccao().destaque()), t);
        // In rupture, before 9.05 s the hero group is frozen at its 9.05 s table position.
        boolean heroiEspera = cena.rompe() && t < 9.05f;
        if (heroiEspera) heroi = GalacticCinematicTabelas.heroi(cena.rota(), GalacticCinematicTimeline.destaque(
                cena.faccao().destaque()), 9.05f);
        // Charge pulse from FX_INSPIRA, used only in rupture to brighten parked glows.
        float carga = cena.rompe() ? GalacticCinematicTimeline.amostra(GalacticCinematicTimeline.FX_INSPIRA, t) : 0f;
        // No plano de destaque, some quem está a menos de 28 unidades do herói.
        boolean limpa = pl.tipo() == 4 && heroi != null;
        // Faction trail color, split into float channels.
        float cr = GalacticDraw.r(cena.faccao().raio()), cg = GalacticDraw.g(cena.faccao().raio()),
                cb = GalacticDraw.b(cena.faccao().raio());
        // The batches begin with this frame's view and eye; they are drawn at the end of this
        // method.
        rastroGlow.comecar(vista, olho, porPx);
        rastroNucleo.comecar(vista, olho, porPx);
        brilhos.comecar(vista, vDir, vCima);
        // Pods whose path is not alive at t are skipped.
        for (int i = 0; i < armada.capsulas.size(); i++) {
            GalacticRift.Caminho c = armada.capsulas.get(i);
            GalacticRift.Ponto k = GalacticRift.noCaminho(c, t);
            if (!k.viva()) continue;
            // Pods within 28 units of the hero are hidden in the highlight shot, so they do not
            // block the group.
            if (limpa && GalacticRift.len(GalacticRift.sub(k.p(), GalacticRift.v(heroi[0], heroi[1], heroi[2]))) < 28) continue;
            // Cápsulas muito perto da câmera encolhem até sumir.
            double perto = GalacticRift.sm(4, 14, GalacticRift.len(GalacticRift.sub(k.p(), olho)));
            // Parked pods appear at full size. Moving ones grow in over 0.35 s after their start,
            // and both are scaled by the closeness factor.
            double nasce = (c.parado != null ? 1 : GalacticRift.sm(0, 0.35, t - c.inicio)) * perto;
            double esc = ESC_POD * c.tam * nasce;
            if (esc > 0.01) {
                // The pod's up axis points backward along its path. The reference axis switches to
                // X when the direction is nearly vertical, which avoids a degenerate cross
                // product.
                double[] y = GalacticRift.mul(k.d(), -1), ref = Math.abs(y[1]) > 0.9
                        ? GalacticRift.v(1, 0, 0) : GalacticRift.v(0, 1, 0);
                double[] x = GalacticRift.norm(GalacticRift.cross(ref, y)), z = GalacticRift.cross(x, y);
                // Spin starts at the pod's phase and grows at twice its giro rate after the start
                // time.
                double giro = c.fase + c.giro * Math.max(0, t - c.inicio) * 2;
                double cgi = Math.cos(giro), sgi = Math.sin(giro);
                double[] x2 = GalacticRift.add(GalacticRift.mul(x, cgi), GalacticRift.mul(z, sgi)),
                        z2 = GalacticRift.sub(GalacticRift.mul(z, cgi), GalacticRift.mul(x, sgi));
                GalacticAtores.Ator a = GalacticAtores.ator("pod" + i, "spacepod");
                a.clipe("", false);
                GalacticAtores.desenhar(ps, buffers, a, GalacticRift.sub(k.p(), olho), x2, y, z2, (float) esc, t * 20);
            }
            // Parked pods only get a pulsing glow sized 3 + 5 × charge, and skip the trail code.
            if (k.parado()) {
                brilhos.ponto(GalacticRift.sub(GalacticRift.sub(k.p(), GalacticRift.mul(k.d(), 0.7F * ESC_POD)), olho),
                        cr, cg, cb, (float) ((0.35 + 0.55 * carga) * nasce * (0.85 + 0.15 * Math.sin(t * 9 + c.fase))),
                        3.0F + 5.0F * carga);
                continue;
            }
            // Reentrada: o rastro passa da cor da facção para fogo perto da atmosfera.
            double alt = GalacticRift.len(k.p()), fogo = GalacticRift.sm(ateAtmos, PR * 1.08, alt);
            // Speed weight from the path parameter, saturating at u = 1/3.
            double vel = Math.min(1, k.u() * 3);
            float rr = (float) (cr * (1 - fogo) + fogo), rg = (float) (cg * (1 - fogo) + 0.5 * fogo),
                    rb = (float) (cb * (1 - fogo) + 0.15 * fogo);
            // Trail length in units. For example, vel 1 with no fire, no ejection and full scale
            // gives 5 + 22 = 27.
            double len = (5 + 22 * vel + 26 * fogo + 40 * k.ejecao()) * nasce;
            // Three trail points run from far to near: len behind, 0.45 × len behind, and 0.78
            // behind the pod, all relative to the eye.
            double[][] P = {GalacticRift.sub(GalacticRift.sub(k.p(), GalacticRift.mul(k.d(), len)), olho),
                    GalacticRift.sub(GalacticRift.sub(k.p(), GalacticRift.mul(k.d(), len * 0.45)), olho),
                    GalacticRift.sub(GalacticRift.sub(k.p(), GalacticRift.mul(k.d(), 0.78F)), olho)};
            double n2 = nasce, fg = fogo;
            // The width factor rises 0.4, 0.7, 1.0 along the three points, and alpha goes 0, 0.25,
            // 0.4, so the trail fades toward its tail. The core ribbon is thinner and more opaque.
            rastroGlow.fita(P, j -> (1.6 + 2.6 * fg) * (0.4 + 0.3 * j), j -> new double[]{0, 0.25, 0.4}[j] * n2,
                    rr, rg, rb, false, false);
            rastroNucleo.fita(P, j -> (0.3 + 0.5 * fg) * (0.4 + 0.3 * j), j -> new double[]{0, 0.5, 0.85}[j] * n2,
                    fogo > 0.3 ? 1f : 1f, fogo > 0.3 ? 0.85f : 1f, fogo > 0.3 ? 0.6f : 1f, false, true);
            brilhos.ponto(GalacticRift.sub(GalacticRift.sub(k.p(), GalacticRift.mul(k.d(), 0.7F * ESC_POD)), olho),
                    rr, rg, rb, (float) (0.8 * n2), 4.5 + 6.0 * fogo);
        }
        // Debris is drawn only as glow points, with no models.
        for (GalacticRift.Caminho e : enxame) {
            GalacticRift.Ponto k = GalacticRift.noCaminho(e, t);
            if (!k.viva()) continue;
            // Parked debris pulses slowly in the faction color; the charge adds up to 0.3 to its
            // alpha.
            if (k.parado()) {
                brilhos.ponto(GalacticRift.sub(k.p(), olho), cr, cg, cb,
                        (float) ((0.25 + 0.3 * carga) * (0.7 + 0.3 * Math.sin(t * 2.3 + e.fase))), e.tam * 1.4);
            } else {
                double fogo = GalacticRift.sm(ateAtmos, PR * 1.08, GalacticRift.len(k.p()));
                // Fades in over 0.3 s after start and out over the last 10% of the path.
                double a = GalacticRift.sm(0, 0.3, t - e.inicio) * (1 - GalacticRift.sm(0.9, 1, k.u()));
                if (fogo > 0.2) brilhos.ponto(GalacticRift.sub(k.p(), olho), 1f, 0.6f, 0.25f,
                        (float) (0.6 * a), e.tam * 1.6 * (1 + fogo)); // centelhas de escombro em reentrada
                else brilhos.ponto(GalacticRift.sub(k.p(), olho), cr, cg, cb, (float) (0.6 * a), e.tam * 1.6);
            }
        }
        // Esquadrões de cinco soldados em formação.
        String[] sold = cena.faccao().soldados();
        // Each squad path carries five soldiers; their model cycles through the faction's list
        // starting at the path's tipo.
        for (int e = 0; e < armada.esquadroes.size(); e++) {
            GalacticRift.Caminho s = armada.esquadroes.get(e);
            GalacticRift.Ponto k = GalacticRift.noCaminho(s, t);
            if (!k.viva()) continue;
            for (int q = 0; q < 5; q++) {
                // Up for each soldier is the radial direction from the planet center.
                double[] cimo = GalacticRift.norm(k.p());
                // Formation offsets from V_FORMA are scaled by 5: f[0] to the side, f[1] behind
                // along the path direction.
                double[] lado = GalacticRift.norm(GalacticRift.cross(k.d(), cimo)), f = GalacticRift.V_FORMA[q];
                double[] p = GalacticRift.add(k.p(), GalacticRift.add(GalacticRift.mul(lado, f[0] * 5),
                        GalacticRift.mul(k.d(), -f[1] * 5)));
                if (limpa && GalacticRift.len(GalacticRift.sub(p, GalacticRift.v(heroi[0], heroi[1], heroi[2]))) < 28) continue;
                // Actor keys include the squad and slot, so each soldier keeps its own cached
                // actor across frames.
                GalacticAtores.Ator a = GalacticAtores.ator("esq" + e + "_" + q, sold[(s.tipo + q) % sold.length]);
                // Parked soldiers hover upright using the radial up. Moving ones fly, scale in
                // over 0.35 s, and get an engine glow 1.5 units behind.
                if (k.parado()) {
                    a.clipe("invasao.fly_idle4", true);
                    empe(ps, buffers, a, p, k.d(), cimo, olho, 1.6f, (t + q * 0.37) * 20);
                } else {
                    a.clipe("invasao.fly_fast", true);
                    voando(ps, buffers, a, p, k.d(), olho, (float) (1.6 * (s.parado != null
                            ? 1 : GalacticRift.sm(0, 0.35, t - s.inicio))), (t + q * 0.37) * 20);
                    brilhos.ponto(GalacticRift.sub(GalacticRift.sub(p, GalacticRift.mul(k.d(), 1.5)), olho),
                            GalacticDraw.r(cena.faccao().brilho()), GalacticDraw.g(cena.faccao().brilho()),
                            GalacticDraw.b(cena.faccao().brilho()), 0.35f, 4.0);
                }
            }
        }
        fumaca.comecar(vista, vDir, vCima); // fumaça da pose do grupo de destaque
        // The hero group adds its pose smoke to fumaca, so fumaca is begun just before.
        if (heroi != null) grupoDestaque(ps, buffers, heroi, olho, t, r, heroiEspera);
        if (pl.tipo() == 5) { // plano do scouter: um soldado parado olhando para o alvo
            double[] H = arr(r.scouter());
            double[] d = GalacticRift.norm(GalacticRift.sub(arr(r.alvo()), H));
            GalacticAtores.Ator a = GalacticAtores.ator("scouter", sold[0]);
            a.clipe("invasao.idle", true);
            // Head pitch from the target direction, clamped and damped. For example, d[1] = −0.6
            // gives asin(0.6) ≈ 0.644, times −0.55 ≈ −0.354 rad.
            a.cabeca = (float) (-Math.asin(Math.max(-0.6, Math.min(0.6, -d[1]))) * 0.55);
            empe(ps, buffers, a, H, d, GalacticRift.v(0, 1, 0), olho, 1f, t * 20);
            scouter(ps, H, d, olho, a.cabeca, t);
        }
        // The ship is always shown in rupture; otherwise it appears only from its route start
        // time.
        if (nave != null && (cena.rompe() || t >= r.naveInicio())) nave.desenhar(ps, olho, t, r, fenda, cena.rompe());
        // Actor models are flushed before trails and glows, so those blend over solid geometry.
        buffers.m_109911_();
        // Glows use additive drawing (true); smoke uses normal blending (false).
        rastroGlow.desenhar();
        rastroNucleo.desenhar();
        brilhos.desenhar(GalacticDraw.PONTO, true);
        fumaca.desenhar(GalacticDraw.PONTO, false);
        GalacticDraw.restaurar();
    }

    /** Grupo de destaque em formação ao redor da posição do herói. */
    private static void grupoDestaque(PoseStack ps, MultiBufferSource buffers, double[] h, double[] olho, float t,
                                      GalacticCinematicTimeline.Rota r, boolean espera) {
        // Places the highlight group around the hero position from the table row h. It picks per
        // member among waiting, posing, boss pose or flying.
        GalacticCinematicTimeline.Faccao f = cena.faccao();
        int dst = GalacticCinematicTimeline.destaque(f.destaque());
        // Highlight 0 builds five members from the soldier list with modulo wrap, so shorter lists
        // repeat.
        String[] membros = dst == 0
                ? new String[]{f.soldados()[0], f.soldados()[1 % f.soldados().length], f.soldados()[2 % f.soldados().length],
                f.soldados()[0], f.soldados()[1 % f.soldados().length]} : f.membros();
        // While waiting, facing comes from the route's fixed hero direction instead of the table's
        // velocity, elements 3–5.
        double[] p0 = GalacticRift.v(h[0], h[1], h[2]), d = espera ? arr(r.heroiDir())
                : GalacticRift.v(h[3], h[4], h[5]);
        double[] lado = arr(r.heroiLado()), cima = arr(r.heroiCima()), hdir = arr(r.heroiDir());
        boolean posa = dst == 1;
        // Only highlight 1 poses, and only between 10.05 s and 11.2 s.
        boolean parado = posa && t >= 10.05f && t <= 11.2f;
        // Pose animation time origin: 10.2 s when posing, else 10.52 s.
        float tPass = 9.9f + (posa ? 0.30f : 0.62f);
        // Stops at whichever is shorter, the member list or the formation table row.
        for (int m = 0; m < membros.length && m < GalacticCinematicTimeline.FORMACAO[dst].length; m++) {
            float[] fo = GalacticCinematicTimeline.FORMACAO[dst][m];
            double[] p = GalacticRift.add(p0, GalacticRift.add(GalacticRift.mul(lado, fo[0]),
                    GalacticRift.add(GalacticRift.mul(d, -fo[1]), GalacticRift.mul(cima, fo[2]))));
            GalacticAtores.Ator a = GalacticAtores.ator("heroi" + m, membros[m]);
            boolean chefe = dst == 2 && m == 0;
            // In highlight 2, member 0 is the boss. It holds a non-looping pose at fixed tick 26,
            // while others idle with staggered ticks.
            if (espera) {
                a.clipe(chefe ? "invasao.pose_cooler" : "invasao.fly_idle4", !chefe);
                empe(ps, buffers, a, p, d, cima, olho, 1f, chefe ? 26 : (t + m * 0.40) * 20);
            } else if (parado) {
                // Members beyond the pose table reuse its last entry.
                a.clipe(GalacticCinematicTimeline.POSE_GINYU[Math.min(m, GalacticCinematicTimeline.POSE_GINYU.length - 1)], false);
                empe(ps, buffers, a, p, hdir, cima, olho, 1f, (t - tPass) * 20);
                // The ring starts 0.14 s into the pose and lasts 1.3 s. There are 14 puffs per
                // member, and the member index offsets the angle.
                double dp = t - tPass - 0.14; // anel de fumaça colorida atrás de cada membro
                if (dp > 0 && dp < 1.3) for (int q = 0; q < 14; q++) {
                    double an = q / 14.0 * Math.PI * 2 + m, rr = 0.6 + 2.6 * (1 - Math.pow(1 - Math.min(1, dp / 0.5), 2))
                            * (0.7 + 0.3 * Math.sin(q * 7.1));
                    float[] cc = CORES_POSE[m % CORES_POSE.length];
                    fumaca.ponto(GalacticRift.sub(GalacticRift.add(p, GalacticRift.add(GalacticRift.mul(hdir, -1.6),
                                    GalacticRift.add(GalacticRift.mul(lado, Math.cos(an) * rr),
                                            GalacticRift.mul(cima, 1.0 + Math.sin(an) * rr)))), olho),
                            cc[0], cc[1], cc[2], (float) (0.85 * Math.min(1, dp * 8) * (1 - GalacticRift.sm(0.9, 1.3, dp))),
                            1.8 + 1.2 * dp);
                }
            } else if (chefe) {
                a.clipe("invasao.pose_cooler", false);
                empe(ps, buffers, a, p, d, cima, olho, 1f, 26);
            } else {
                // Flying clip choice: highlight 2 always uses plain fly; otherwise fast fly when
                // element 6 of the row exceeds 12.
                a.clipe(dst == 2 ? "invasao.fly" : h[6] > 12 ? "invasao.fly_fast" : "invasao.fly", true);
                voando(ps, buffers, a, p, d, olho, 1f, (t + m * 0.23) * 20);
            }
        }
    }

    /**
     * Smoke colors per member, wrapping by index.
     */
    private static final float[][] CORES_POSE = {{0.62f, 0.32f, 0.88f}, {0.92f, 0.26f, 0.26f},
            {0.30f, 0.46f, 0.96f}, {0.96f, 0.56f, 0.16f}, {0.36f, 0.82f, 0.36f}};

    /** Ator em voo: frente ao longo de d, cima apontando para fora do planeta. */
    private static void voando(PoseStack ps, MultiBufferSource buffers, GalacticAtores.Ator a, double[] p, double[] d,
                               double[] olho, float esc, double tick) {
        // Near-zero scale skips drawing entirely.
        if (esc <= 0.001f) return;
        double[] cimo = GalacticRift.norm(p);
        // Up is the radial direction with its component along d removed. When d is radial, the
        // fallback uses a cross product with a fixed reference axis.
        double[] up = GalacticRift.sub(cimo, GalacticRift.mul(d, GalacticRift.dot(cimo, d)));
        up = GalacticRift.len(up) < 0.0001 ? GalacticRift.norm(GalacticRift.cross(d,
                Math.abs(d[1]) > 0.9 ? GalacticRift.v(1, 0, 0) : GalacticRift.v(0, 1, 0))) : GalacticRift.norm(up);
        double[] z = GalacticRift.mul(d, -1), x = GalacticRift.cross(up, z); // corpo -Z para frente
        GalacticAtores.desenhar(ps, buffers, a, GalacticRift.sub(p, olho), x, up, z, esc, tick);
    }

    /** Ator de pé: cima fixo, frente é d projetado no plano perpendicular a cima. */
    private static void empe(PoseStack ps, MultiBufferSource buffers, GalacticAtores.Ator a, double[] p, double[] d,
                             double[] cima, double[] olho, float esc, double tick) {
        // Forward is d flattened onto the plane perpendicular to cima, then negated, because
        // models face −Z. A d parallel to cima has no such projection.
        double[] z = GalacticRift.mul(GalacticRift.norm(GalacticRift.sub(d, GalacticRift.mul(cima, GalacticRift.dot(d, cima)))), -1);
        double[] x = GalacticRift.cross(cima, z);
        GalacticAtores.desenhar(ps, buffers, a, GalacticRift.sub(p, olho), x, cima, z, esc, tick);
    }

    /** Scouter feito de caixas presas à cabeça do ator, giradas pelo pitch da cabeça. */
    private static void scouter(PoseStack ps, double[] H, double[] d, double[] olho, float pitch, float t) {
        double[] cima = GalacticRift.v(0, 1, 0);
        double[] z = GalacticRift.mul(GalacticRift.norm(GalacticRift.sub(d,
                GalacticRift.mul(cima, GalacticRift.dot(d, cima)))), -1), x = GalacticRift.cross(cima, z);
        // One model pixel is 1/16 unit; box sizes below are in pixels.
        double px = 0.0625;
        // Pivô da cabeça a 24 px acima dos pés.
        double[] pivo = GalacticRift.add(H, GalacticRift.mul(cima, 24.0 * px));
        double cp = Math.cos(pitch), sp = Math.sin(pitch);
        // Maps a head-space pixel point to world. It rotates y and z by the pitch about the pivot,
        // then uses the side, up and back axes.
        Function<double[], double[]> cab = q -> {
            double yy = q[1] * cp - q[2] * sp, zz = q[1] * sp + q[2] * cp;
            return GalacticRift.add(pivo, GalacticRift.add(GalacticRift.mul(x, q[0] * px),
                    GalacticRift.add(GalacticRift.mul(cima, yy * px), GalacticRift.mul(z, zz * px))));
        };
        // Opaque parts first: hull and red strip in one quads build with position and color.
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        Matrix4f m = ps.m_85850_().m_252922_();
        caixa(b, m, cab, olho, -4.6, 3.6, 0.4, 2.2, 3.2, 2.6, 0.75f, 0.77f, 0.80f, 1f); // casco
        caixa(b, m, cab, olho, -4.4, 4.9, -2.0, 0.8, 0.8, 4.6, 0.54f, 0.11f, 0.17f, 1f); // tira vermelha
        caixa(b, m, cab, olho, -4.2, 4.6, -4.3, 0.4, 2.8, 0.5, 0.54f, 0.11f, 0.17f, 1f);
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        // The lens is drawn after the opaque parts, so its additive blend adds over them.
        BufferUploader.m_231202_(b.m_231175_()); // Tesselator compartilhado: cada build envia o seu antes do próximo
        BufferBuilder l = Tesselator.m_85913_().m_85915_();
        l.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        caixa(l, m, cab, olho, -2.3, 4.7, -4.4, 4.2, 3.0, 0.3, 0.27f, 1f, 0.48f,
                0.45f + 0.15f * (float) Math.sin(t * 20)); // lente aditiva, pulsando
        GalacticDraw.aditivo();
        BufferUploader.m_231202_(l.m_231175_());
        GalacticDraw.restaurar();
    }

    private static void caixa(BufferBuilder b, Matrix4f m, Function<double[], double[]> cab,
                              double[] olho, double cx, double cy, double cz, double w, double h, double dd,
                              float r, float g, float bl, float a) {
        // Corner index bits pick the sign per axis: bit 0 for x, bit 1 for y, bit 2 for z. So
        // corner 0 is (−, −, −) and corner 7 is (+, +, +).
        double[][] c = new double[8][];
        for (int i = 0; i < 8; i++) c[i] = GalacticRift.sub(cab.apply(new double[]{
                cx + ((i & 1) == 0 ? -w : w) / 2, cy + ((i & 2) == 0 ? -h : h) / 2, cz + ((i & 4) == 0 ? -dd : dd) / 2}), olho);
        // Six faces as corner-index quads; each face's color is scaled by a fixed shade from luz.
        int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
        float[] luz = {0.8f, 0.8f, 0.6f, 1f, 0.9f, 0.9f};
        for (int f = 0; f < 6; f++) for (int i : faces[f]) b.m_252986_(m, (float) c[i][0], (float) c[i][1], (float) c[i][2])
                .m_85950_(r * luz[f], g * luz[f], bl * luz[f], a).m_5752_();
    }

    /**
     * Nave da facção: casco de revolução gerado a partir de um perfil, recortado pelo plano da fenda, com luzes de
     * janelas e um núcleo inferior.
     */
    public static final class Nave {
        /**
         * Radius in world units, half the faction's ship diameter.
         */
        final float R;
        /**
         * ARGB colors from the faction: hull, stripe, window lights and core light.
         */
        final int casco, faixa, janelas, luz;
        /**
         * Flat triangle list, nine doubles per triangle in the ship's local frame, with one color
         * entry per triangle in cores.
         */
        final List<double[]> tris = new ArrayList<>();
        final List<int[]> cores = new ArrayList<>();

        public Nave(GalacticCinematicTimeline.Faccao f, float diametro) {
            R = diametro / 2f;
            casco = f.casco();
            faixa = f.faixa();
            janelas = f.janelas();
            luz = f.luz();
            // perfil de revolução: {raio, altura}, em unidades de R
            double[][] perfil = {{0.0, -0.28}, {0.25, -0.27}, {0.5, -0.22}, {0.72, -0.14}, {0.88, -0.06},
                    {0.97, -0.025}, {1.045, -0.02}, {1.045, 0.065}, {0.98, 0.075}, {0.95, 0.15}, {0.88, 0.26},
                    {0.76, 0.37}, {0.6, 0.46}, {0.42, 0.52}, {0.22, 0.555}, {0.0, 0.565}};
            // 16 profile points give 15 bands; with 32 segments and 2 triangles each, that is 960
            // triangles.
            int S = 32;
            // Each band is swept around the vertical axis between consecutive profile points.
            for (int i = 0; i < perfil.length - 1; i++) {
                for (int s = 0; s < S; s++) {
                    double a0 = 2 * Math.PI * s / S, a1 = 2 * Math.PI * (s + 1) / S;
                    double[] p00 = ponto(perfil[i], a0), p01 = ponto(perfil[i], a1);
                    double[] p10 = ponto(perfil[i + 1], a0), p11 = ponto(perfil[i + 1], a1);
                    // Color is chosen from the band's average height and radius. Examples: the rim
                    // band at radius 1.045 spanning −0.02 to 0.065 gets the darkened stripe, and
                    // the band near 0.26 gets the stripe.
                    double y = (perfil[i][1] + perfil[i + 1][1]) / 2, rr = (perfil[i][0] + perfil[i + 1][0]) / 2;
                    // cor por faixa de altura: borda, listra, fundo, metade inferior e casco
                    int base = rr > 1.0 && y > -0.03 && y < 0.07 ? escurecer(faixa, 0.75f)
                            : y > 0.24 && y < 0.29 ? faixa : y < -0.2 ? escurecer(faixa, 0.55f)
                            : y < 0.0 ? escurecer(casco, 0.8f) : casco;
                    // The quad splits into two triangles sharing p00 and p11.
                    tri(p00, p10, p11, base);
                    tri(p00, p11, p01, base);
                }
            }
        }

        /**
         * Profile point swept to angle a and scaled by R, with x = cos·r, y = height, z = sin·r.
         */
        private double[] ponto(double[] pr, double a) {
            return GalacticRift.v(Math.cos(a) * pr[0] * R, pr[1] * R, Math.sin(a) * pr[0] * R);
        }

        /**
         * Copies the three vertices, so later changes to the input arrays do not affect the mesh.
         */
        private void tri(double[] a, double[] b, double[] c, int cor) {
            tris.add(new double[]{a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2]});
            cores.add(new int[]{cor});
        }

        /**
         * Scales the RGB channels by k and forces full alpha. For example, a channel of 1.0 with k
         * = 0.75 becomes round(191.25) = 191.
         */
        private static int escurecer(int argb, float k) {
            return 0xFF000000 | Math.round(GalacticDraw.r(argb) * k * 255f) << 16
                    | Math.round(GalacticDraw.g(argb) * k * 255f) << 8 | Math.round(GalacticDraw.b(argb) * k * 255f);
        }

        /**
         * Position follows an eased path over naveDur seconds from naveInicio, with u clamped to
         * [0, 1].
         */
        void desenhar(PoseStack ps, double[] olho, float t, GalacticCinematicTimeline.Rota r,
                      GalacticRiftRenderer fenda, boolean rompe) {
            // Clamps u, so before the start the ship sits at its first point and after the end at
            // its last.
            double u = Math.max(0f, Math.min(1f, (t - r.naveInicio()) / r.naveDur()));
            // Na ruptura a nave só desliza entre os pontos de espera e o plano de corte fica longe, atrás dela.
            if (rompe) {
                // Ease-in-out cubic. For example, u = 0.25 gives 4 × 0.0156 = 0.0625, and u = 0.75
                // gives 0.9375.
                double k = u < 0.5 ? 4 * u * u * u : 1 - Math.pow(-2 * u + 2, 3) / 2;
                double[] p = GalacticRift.lerp(arr(r.naveEspera()), arr(r.naveEsperaAte()), k);
                double[] fz = arr(r.fendaZ());
                desenharEm(ps, olho, p, GalacticRift.norm(p), t * 0.06, arr(r.sol()),
                        GalacticRift.sub(p, GalacticRift.mul(fz, 10000)), fz, t);
                return;
            }
            // Ease-out cubic. For example, u = 0.5 gives 1 − 0.125 = 0.875.
            double k = 1 - Math.pow(1 - u, 3);
            double[] p = GalacticRift.lerp(arr(r.naveDe()), arr(r.naveAte()), k);
            desenharEm(ps, olho, p, GalacticRift.norm(p), t * 0.06, arr(r.sol()),
                    arr(r.fendaC()), arr(r.fendaZ()), t);
        }

        /** Desenha a nave em p, com cimo como eixo vertical e giro g; só aparece o lado positivo do plano (fc, fz). */
        public void desenharEm(PoseStack ps, double[] olho, double[] p, double[] cimo, double g, double[] sol,
                               double[] fc, double[] fz, float t) {
            // Builds a local frame with cimo as up. The reference switches near vertical to avoid
            // a zero cross product; x and z are then rotated by g around cimo.
            double[] ref = Math.abs(cimo[1]) > 0.9 ? GalacticRift.v(1, 0, 0) : GalacticRift.v(0, 1, 0);
            double[] ex = GalacticRift.norm(GalacticRift.cross(ref, cimo)), ez = GalacticRift.cross(ex, cimo);
            double cg = Math.cos(g), sg = Math.sin(g);
            double[] x = GalacticRift.add(GalacticRift.mul(ex, cg), GalacticRift.mul(ez, sg)),
                    z = GalacticRift.sub(GalacticRift.mul(ez, cg), GalacticRift.mul(ex, sg));
            // Only the clipped triangles of the hull are written; n counts emitted vertices.
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            Matrix4f m = ps.m_85850_().m_252922_();
            int n = 0;
            for (int i = 0; i < tris.size(); i++) {
                double[] q = tris.get(i);
                double[][] w = new double[3][];
                for (int j = 0; j < 3; j++) w[j] = GalacticRift.add(p, GalacticRift.add(GalacticRift.mul(x, q[j * 3]),
                        GalacticRift.add(GalacticRift.mul(cimo, q[j * 3 + 1]), GalacticRift.mul(z, q[j * 3 + 2]))));
                double[] nrm = GalacticRift.norm(GalacticRift.cross(GalacticRift.sub(w[1], w[0]),
                        GalacticRift.sub(w[2], w[0])));
                // Two-sided shading from the absolute dot with sol. A face square to a unit sol
                // gets 1.0; an edge-on face gets 0.42.
                float luzK = (float) (0.42 + 0.58 * Math.max(0, Math.abs(GalacticRift.dot(nrm, sol))));
                int c = cores.get(i)[0];
                // Each triangle may become zero, one or two triangles after clipping against the
                // plane.
                for (double[][] tr : cortar(w, fc, fz)) for (double[] v : tr) {
                    double[] rel = GalacticRift.sub(v, olho);
                    b.m_252986_(m, (float) rel[0], (float) rel[1], (float) rel[2])
                            .m_85950_(GalacticDraw.r(c) * luzK, GalacticDraw.g(c) * luzK, GalacticDraw.b(c) * luzK, 1)
                            .m_5752_();
                    n++;
                }
            }
            RenderSystem.setShader(GameRenderer::m_172811_);
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            // Sem vértices, o buffer é só liberado.
            BufferBuilder.RenderedBuffer buf = b.m_231175_();
            // Uploading an empty buffer is avoided; with nothing to draw, the built buffer is
            // released instead.
            if (n > 0) BufferUploader.m_231202_(buf);
            else buf.m_231200_();
            // Luzes: anel de janelas e núcleo inferior, ocultas atrás do plano de corte.
            GalacticDraw.Quads q = luzesNave;
            Vector3f[] eixos = eixosTela(m);
            q.comecar(m, eixos[0], eixos[1]);
            // 26 window lights on a ring at 1.06 R, slightly above the equator. Even indices, 13
            // in all, add a larger, fainter halo.
            for (int i = 0; i < 26; i++) {
                double a = i / 26.0 * Math.PI * 2;
                double[] wv = GalacticRift.add(p, GalacticRift.add(
                        GalacticRift.mul(x, Math.cos(a) * R * 1.06), GalacticRift.add(
                                GalacticRift.mul(cimo, R * 0.022), GalacticRift.mul(z, Math.sin(a) * R * 1.06))));
                if (GalacticRift.dot(GalacticRift.sub(wv, fc), fz) < 0) continue; // atrás da fenda: não desenha
                q.ponto(GalacticRift.sub(wv, olho), GalacticDraw.r(janelas), GalacticDraw.g(janelas),
                        GalacticDraw.b(janelas), 0.95f, R * 0.075);
                // The halo uses alpha 0.35 and size 0.16 R, over the 0.075 R window point.
                if (i % 2 == 0) q.ponto(GalacticRift.sub(wv, olho), GalacticDraw.r(janelas), GalacticDraw.g(janelas),
                        GalacticDraw.b(janelas), 0.35f, R * 0.16);
            }
            // Six core lights on a ring of 0.45 R at −0.26 R below center, each pulsing with its
            // own phase.
            for (int i = 0; i < 6; i++) {
                double a = i / 6.0 * Math.PI * 2;
                double[] wv = GalacticRift.add(p, GalacticRift.add(GalacticRift.mul(x, Math.cos(a) * R * 0.45),
                        GalacticRift.add(GalacticRift.mul(cimo, -R * 0.26), GalacticRift.mul(z, Math.sin(a) * R * 0.45))));
                if (GalacticRift.dot(GalacticRift.sub(wv, fc), fz) < 0) continue;
                q.ponto(GalacticRift.sub(wv, olho), GalacticDraw.r(luz), GalacticDraw.g(luz), GalacticDraw.b(luz),
                        0.6f + 0.4f * (float) Math.sin(t * 6 + i), R * 0.20); // núcleo
            }
            // Lights are flushed here, separately from the armada's glow batch.
            q.desenhar(GalacticDraw.BRILHO, true);
            GalacticDraw.restaurar();
        }

        /** Recorta o triângulo pelo plano (c, n), mantendo o lado positivo, e triangula o resultado em leque. */
        private static List<double[][]> cortar(double[][] w, double[] c, double[] n) {
            // Walks the triangle's edges, keeping vertices with non-negative signed distance and
            // inserting the crossing point on each edge that changes side.
            List<double[][]> out = new ArrayList<>();
            List<double[]> poly = new ArrayList<>();
            // With one vertex behind, this gives a four-point polygon and two fan triangles. With
            // two behind it gives three points and one triangle. With all three behind the result
            // is empty.
            for (int i = 0; i < 3; i++) {
                double[] a = w[i], b = w[(i + 1) % 3];
                double da = GalacticRift.dot(GalacticRift.sub(a, c), n),
                        db = GalacticRift.dot(GalacticRift.sub(b, c), n);
                if (da >= 0) poly.add(a);
                // Crossing parameter da / (da − db). For example, da = 2 and db = −2 place the
                // point halfway along the edge. The sign test guarantees da ≠ db here.
                if ((da >= 0) != (db >= 0)) poly.add(GalacticRift.lerp(a, b, da / (da - db)));
            }
            // Fan triangulation from the first kept point; fewer than three points yields no
            // triangles.
            for (int i = 1; i + 1 < poly.size(); i++) out.add(new double[][]{poly.get(0), poly.get(i), poly.get(i + 1)});
            return out;
        }
    }

    /** Vec3 para array de 3. */
    private static double[] arr(Vec3 p) {
        return new double[]{p.f_82479_, p.f_82480_, p.f_82481_};
    }

    /**
     * Three consecutive elements starting at index i, used to pull the eye position out of a
     * camera row.
     */
    private static double[] sub3(double[] a, int i) {
        return new double[]{a[i], a[i + 1], a[i + 2]};
    }

    private static double sq(double x) {
        return x * x;
    }

    /** Soma de senos usada como ruído barato para o tremor da câmera. */
    private static double ruido(float t, int k) {
        // Three sines with unrelated frequencies and phases shifted by k. The weights sum to 1, so
        // the output stays within [−1, 1].
        return Math.sin(t * 31.1 + k) * 0.5 + Math.sin(t * 47.3 + k * 2.1) * 0.3 + Math.sin(t * 73.9 + k * 3.7) * 0.2;
    }

    /** Eixos direita/cima da tela tirados da matriz de vista, para sprites billboard. */
    private static Vector3f[] eixosTela(Matrix4f m) {
        // Right and up screen axes come from the matrix's first and second rows, normalized, so
        // sprites face the camera under this view rotation.
        return new Vector3f[]{new Vector3f(m.m00(), m.m10(), m.m20()).normalize(),
                new Vector3f(m.m01(), m.m11(), m.m21()).normalize()};
    }
}
