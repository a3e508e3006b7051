/*
 * Draws space fauna as a client pass of its own in two world-render stages, only in the
 * "dragonminez:space" dimension, only while FaunaDesenho is active, and never during the Iris
 * shadow pass. At AFTER_ENTITIES, modelos walks fauna entities and then entity-less bodies from
 * FaunaCorpos. For each it picks a level of detail, culls it against the frustum, renders
 * full-rate or half-rate models into a private buffer, and queues distant ones as impostor images,
 * while also collecting obstacles, halos and effect observations. At AFTER_PARTICLES, efeitos
 * draws the queued images, warnings, sparks steered around the collected obstacles, and effect
 * ribbons. The static lists and counters carry this data from the first stage to the second and to
 * the debug summary.
 */
package com.dragonminez.champions.fauna.espaco.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.client.SpaceAtmosphere;
import com.dragonminez.champions.fauna.espaco.Especies;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoCliente;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationProcessor;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FaunaPasse {
    private FaunaPasse() {}

    /**
     * Private vertex buffer for the model stage. modelos wraps it in an immediate buffer source
     * and flushes that source in its finally block.
     */
    private static final BufferBuilder MODELOS = new BufferBuilder(256 * 1024);
    /**
     * One batch per kind of billboard drawn in efeitos. Each batch is started with comecar,
     * filled, drawn with a profile, and then discarded in efeitos' finally block.
     */
    private static final FaunaFitas.Lote FITAS = new FaunaFitas.Lote(256 * 1024);
    private static final FaunaFitas.Lote PONTOS = new FaunaFitas.Lote(32 * 1024);
    private static final FaunaFitas.Lote SETAS = new FaunaFitas.Lote(32 * 1024);
    private static final FaunaFitas.Lote IMAGENS = new FaunaFitas.Lote(16 * 1024);
    private static final FaunaFitas.Lote AVISO_VEU = new FaunaFitas.Lote(32 * 1024);
    private static final FaunaFitas.Lote AVISO_LUZ = new FaunaFitas.Lote(32 * 1024);

    /**
     * Last level of detail per entity or body, passed back into FaunaLod.decidir so the hysteresis
     * can compare with the previous frame. The weak keys let removed objects drop out without
     * explicit removal.
     */
    private static final Map<Object, FaunaLod.Nivel> NIVEL = new WeakHashMap<>();
    /**
     * Baked models whose effect bones already have matrix tracking switched on, so the bone loop
     * runs once per model instance.
     */
    private static final Set<BakedGeoModel> RASTREANDO =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Filled during modelos and consumed by efeitos later in the same frame. Both lists are
     * cleared at the start of each model pass.
     */
    private static final List<FaunaImpostores.Item> IMAGENS_QUADRO = new ArrayList<>();
    private static final List<FaunaCentelhas.Obstaculo> OBSTACULOS = new ArrayList<>();
    /**
     * Model-pass counter used to stagger half-rate refreshes and to trigger the periodic impostor
     * release in efeitos.
     */
    private static long quadro;
    /**
     * Previous timestamps of each stage. Zero means there was no previous frame, which makes the
     * next dt 0.
     */
    private static long ultimoNanos;
    private static long ultimoModelosNanos;
    private static Matrix4f vistaQuadro;

    /**
     * Per-frame statistics reported by resumo.
     */
    static int nModelos;
    static int nMeia;
    static int nImagens;
    static int nCorposSemEntidade;
    static int nCentelhas;
    static int nFitas;
    static float ultimoMs;

    /**
     * Compares the current dimension key as a string. Returns false when no level is loaded.
     */
    static boolean noEspaco(Minecraft mc) {
        return mc.f_91073_ != null && "dragonminez:space".equals(mc.f_91073_.m_46472_().m_135782_().toString());
    }

    /**
     * At the start of each render tick, before world rendering, lets FaunaImpostores generate
     * pending impostor work under the same gating as drawing.
     */
    @SubscribeEvent
    public static void comecoDoQuadro(TickEvent.RenderTickEvent evento) {
        if (evento.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !FaunaDesenho.ativo() || !noEspaco(mc)) return;
        FaunaImpostores.gerarPendente();
    }

    /**
     * Only the two stages below do any work. Any runtime or linkage error is caught and reported
     * through FaunaDesenho, so a failing frame does not propagate out of the event handler.
     */
    @SubscribeEvent
    public static void aoDesenhar(RenderLevelStageEvent evento) {
        var estagio = evento.getStage();
        if (estagio != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                && estagio != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        if (!FaunaDesenho.ativo() || !noEspaco(mc)) return;
        // Returns early so fauna is drawn only in the main pass and not also into the shader
        // pack's shadow map.
        if (IrisCompat.isRenderingShadowPass()) return;

        try {
            if (estagio == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                modelos(evento, mc);
            } else {
                efeitos(evento, mc);
            }
        } catch (RuntimeException | LinkageError falha) {
            FaunaDesenho.avisarFalha("passe " + estagio, falha);
        }
    }

    /**
     * Renders every model-level creature for the frame and gathers the data efeitos needs. It
     * saves fog and sun lighting state and restores it, with the buffer flush, in a finally block
     * even if a renderer throws.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void modelos(RenderLevelStageEvent evento, Minecraft mc) {
        long inicio = System.nanoTime();
        quadro++;

        Camera camera = evento.getCamera();
        Vec3 cam = camera.m_90583_();
        float parcial = evento.getPartialTick();
        float far = mc.f_91063_.m_172790_();
        Frustum frustum = evento.getFrustum();
        PoseStack ps = evento.getPoseStack();
        // Copy of the camera pose matrix taken before any push, so later translations do not
        // change it. The sun lighting is applied and restored with this same matrix.
        Matrix4f vista = new Matrix4f(ps.m_85850_().m_252922_());
        vistaQuadro = vista;
        // The same tint is pushed into both renderers before drawing, so entities and entity-less
        // bodies are lit alike.
        float[] tinta = FaunaLuz.tintaAgora();
        FaunaEspacoRenderer.tinta = tinta;
        FaunaCorpos.RENDERER.tinta = tinta;
        float histerese = DesenhoParametros.histerese();
        long agoraMs = System.currentTimeMillis();

        IMAGENS_QUADRO.clear();
        OBSTACULOS.clear();
        FaunaRegrasFx.comecarQuadro();
        nCorposSemEntidade = 0;
        nImagens = 0;
        nMeia = 0;
        nModelos = 0;
        Map<String, List<double[]>> centros = new HashMap<>();
        long agoraN = System.nanoTime();
        // Frame delta in seconds, clamped to 0.1. For example, a 16 ms gap gives 0.016, a 2 s
        // stall gives 0.1, and the first frame after a reset gives 0.
        float dtQuadro = ultimoModelosNanos == 0L ? 0f
                : (float) Math.min(0.1, (agoraN - ultimoModelosNanos) / 1e9);
        ultimoModelosNanos = agoraN;

        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        // Moves the fog start to Float.MAX_VALUE so the models are not fogged. Both fog values are
        // restored in the finally block.
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        boolean sol = FaunaLuz.aplicarSol(vista);

        MultiBufferSource.BufferSource buf = MultiBufferSource.m_109898_(MODELOS);
        try {
            // Skips entities without a known species drawing, entities that are not GeoAnimatable,
            // and entities whose renderer is not a FaunaEspacoRenderer.
            for (Entity ent : mc.f_91073_.m_104735_()) {
                String especie = FaunaDesenho.especieDe(ent);
                DesenhoEspecie desenho = especie == null ? null : DesenhoEspecies.de(especie);
                if (desenho == null || !(ent instanceof GeoAnimatable)) {
                    continue;
                }

                EntityRenderer<? super Entity> renderer = mc.m_91290_().m_114382_(ent);
                if (!(renderer instanceof FaunaEspacoRenderer fauna)) continue;

                Vec3 posicao = ent.m_20318_(parcial);
                // Distances and the culling box use the body centre, derived from the entity
                // height, rather than the feet position.
                double centroY = posicao.f_82480_ + DesenhoEspecie.alturaDoCentro(ent.m_20206_());
                float escala = ent instanceof LivingEntity vivente ? vivente.m_6134_() : 1f;

                double dx = posicao.f_82479_ - cam.f_82479_;
                double dy = centroY - cam.f_82480_;
                double dz = posicao.f_82481_ - cam.f_82481_;
                float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // The radius is scaled by the entity scale. For example, raio 2 at scale 1.5 gives
                // a box extending 3 blocks from the centre on each axis.
                float raio = desenho.raio() * escala;

                // Obstacles and centres are recorded before level-of-detail and frustum checks, so
                // hidden or off-screen creatures still steer sparks and feed FaunaLista.
                OBSTACULOS.add(new FaunaCentelhas.Obstaculo(
                        posicao.f_82479_, centroY, posicao.f_82481_,
                        FaunaCentelhas.raioDesvio(desenho, escala)));
                centros.computeIfAbsent(especie, k -> new ArrayList<>())
                        .add(new double[]{posicao.f_82479_, centroY, posicao.f_82481_});

                // The level is stored even when it is NADA, so the next frame's hysteresis sees
                // it.
                FaunaLod.Nivel nivel = FaunaLod.decidir(dist, DesenhoParametros.lod(desenho.porte()),
                        NIVEL.get(ent), far, histerese);
                NIVEL.put(ent, nivel);
                if (nivel == FaunaLod.Nivel.NADA) continue;

                if (!frustum.m_113029_(new AABB(
                        posicao.f_82479_ - raio, centroY - raio, posicao.f_82481_ - raio,
                        posicao.f_82479_ + raio, centroY + raio, posicao.f_82481_ + raio))) {
                    continue;
                }

                float yaw = Mth.m_14179_(parcial, ent.f_19859_, ent.m_146908_());
                // Body yaw uses the angle-wrapping interpolation. Non-living entities reuse the
                // plain interpolated yaw.
                float yawCorpo = ent instanceof LivingEntity vivente
                        ? Mth.m_14189_(parcial, vivente.f_20884_, vivente.f_20883_) : yaw;

                // Impostor level: the creature is queued with a distance-based alpha for efeitos,
                // and no model, halos or effects are drawn for it.
                if (nivel == FaunaLod.Nivel.IMAGEM) {
                    IMAGENS_QUADRO.add(new FaunaImpostores.Item(especie,
                            posicao.f_82479_, centroY, posicao.f_82481_, yawCorpo, escala,
                            FaunaLod.alfaImagem(dist, DesenhoParametros.lod(desenho.porte()))));
                    continue;
                }

                // Tracking must be enabled before rendering so that this render fills the bone
                // matrices FaunaFx reads.
                rastrearOssos(fauna, ent, especie);

                // Half-rate level: the pose is recomputed only on frames that refazNaMeia picks
                // for this entity id, which staggers work across entities. Full-rate models always
                // recompute.
                fauna.meiaTaxa = nivel == FaunaLod.Nivel.MEIA;
                fauna.refazer = !fauna.meiaTaxa
                        || FaunaLod.refazNaMeia(quadro, ent.m_19879_());
                ps.m_85836_();
                try {
                    // The pose stack is camera-relative, so the entity is translated by its offset
                    // from the camera.
                    ps.m_85837_(posicao.f_82479_ - cam.f_82479_,
                            posicao.f_82480_ - cam.f_82480_,
                            posicao.f_82481_ - cam.f_82481_);
                    // 0x00F000F0 packs maximum block and sky light, so fauna ignores world
                    // lighting.
                    renderer.m_7392_(ent, yaw, parcial, ps, buf, 0x00F000F0);
                } finally {
                    ps.m_85849_();
                    // The renderer is shared by every entity it draws, so its flags are reset even
                    // on failure to avoid leaking into the next entity.
                    fauna.meiaTaxa = false;
                    fauna.refazer = true;
                }
                if (nivel == FaunaLod.Nivel.MEIA) nMeia++; else nModelos++;

                FaunaPontos.halos(ent, new double[]{posicao.f_82479_, centroY, posicao.f_82481_},
                        yawCorpo, Mth.m_14179_(parcial, ent.f_19860_, ent.m_146909_()),
                        escala, FaunaPontos.rgb(desenho.acento()), agoraMs);

                if (FaunaFx.temFx(especie)) {
                    BakedGeoModel modelo = modeloDe(fauna, ent);
                    float pitch = Mth.m_14179_(parcial, ent.f_19860_, ent.m_146909_());
                    boolean vivo = !(ent instanceof LivingEntity vivente) || !vivente.m_21224_();
                    // Dead living entities are reported as not alive. The clip is the first active
                    // animation found by clipeAtual.
                    FaunaFx.observar(ent, ent.m_19879_(), especie,
                            clipeAtual((GeoAnimatable) ent, ent.m_19879_()),
                            modelo, new double[]{posicao.f_82479_, centroY, posicao.f_82481_},
                            yawCorpo, pitch, escala, vivo, agoraMs);
                }
            }

            // Runs once per frame after the entity loop, with centres grouped by species and the
            // clamped frame delta.
            FaunaLista.quadro(centros, agoraMs, dtQuadro);

            // Entity-less bodies follow the same steps, but their stored position is already the
            // centre and invisible ones are skipped entirely.
            for (FaunaCorpos.Corpo corpo : FaunaCorpos.todos()) {
                if (!corpo.visivel) continue;
                DesenhoEspecie desenho = DesenhoEspecies.de(corpo.especie);
                if (desenho == null) continue;

                double dx = corpo.x - cam.f_82479_;
                double dy = corpo.y - cam.f_82480_;
                double dz = corpo.z - cam.f_82481_;
                float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                float raio = desenho.raio() * corpo.escala;

                OBSTACULOS.add(new FaunaCentelhas.Obstaculo(
                        corpo.x, corpo.y, corpo.z, FaunaCentelhas.raioDesvio(desenho, corpo.escala)));

                FaunaLod.Nivel nivel = FaunaLod.decidir(dist, DesenhoParametros.lod(desenho.porte()),
                        NIVEL.get(corpo), far, histerese);
                NIVEL.put(corpo, nivel);
                if (nivel == FaunaLod.Nivel.NADA) continue;

                if (!frustum.m_113029_(new AABB(
                        corpo.x - raio, corpo.y - raio, corpo.z - raio,
                        corpo.x + raio, corpo.y + raio, corpo.z + raio))) {
                    continue;
                }
                if (nivel == FaunaLod.Nivel.IMAGEM) {
                    IMAGENS_QUADRO.add(new FaunaImpostores.Item(corpo.especie,
                            corpo.x, corpo.y, corpo.z, corpo.yaw, corpo.escala,
                            FaunaLod.alfaImagem(dist, DesenhoParametros.lod(desenho.porte()))));
                    continue;
                }

                BakedGeoModel modelo = rastrearOssosCorpo(corpo);
                FaunaCorpos.RENDERER.meiaTaxa = nivel == FaunaLod.Nivel.MEIA;
                // The body id is narrowed to int only to pick its half-rate refresh frames.
                FaunaCorpos.RENDERER.refazer = nivel != FaunaLod.Nivel.MEIA
                        || FaunaLod.refazNaMeia(quadro, (int) corpo.id);
                ps.m_85836_();
                try {
                    ps.m_85837_(dx, dy, dz);
                    FaunaCorpos.desenhar(ps, corpo, buf);
                } finally {
                    ps.m_85849_();
                    FaunaCorpos.RENDERER.meiaTaxa = false;
                    FaunaCorpos.RENDERER.refazer = true;
                }
                if (nivel == FaunaLod.Nivel.MEIA) nMeia++;
                // Every drawn body is counted here. A half-rate body is also counted in nMeia.
                nCorposSemEntidade++;

                // Halos are drawn only for bodies whose pontos value is not negative.
                if (corpo.pontos >= 0) {
                    FaunaPontos.halos(corpo, new double[]{corpo.x, corpo.y, corpo.z},
                            corpo.yaw, corpo.pitch, corpo.escala, FaunaPontos.rgb(desenho.acento()), agoraMs);
                }
                if (FaunaFx.temFx(corpo.especie)) {
                    // Bodies are always reported as alive.
                    FaunaFx.observar(corpo, (int) corpo.id, corpo.especie, corpo.clipe, modelo,
                            new double[]{corpo.x, corpo.y, corpo.z}, corpo.yaw, corpo.pitch, corpo.escala, true, agoraMs);
                }
            }

            // The local player counts as an obstacle only when the camera is detached. The centre
            // sits 1 block above the feet, and the radius grows from 3 to 9 when speed exceeds 2
            // blocks per tick.
            for (Player jogador : mc.f_91073_.m_6907_()) {
                if (jogador == mc.f_91074_ && !camera.m_90594_()) continue;
                Vec3 posicaoJogador = jogador.m_20318_(parcial);
                OBSTACULOS.add(new FaunaCentelhas.Obstaculo(
                        posicaoJogador.f_82479_, posicaoJogador.f_82480_ + 1.0, posicaoJogador.f_82481_,
                        jogador.m_20184_().m_82553_() > 2.0 ? 9.0 : 3.0));
            }
        } finally {
            buf.m_109911_();
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            if (sol) FaunaLuz.restaurar(vista);
            ChampionsBlend.restoreVanillaCache();
        }
        // Stage time in milliseconds, shown by resumo.
        ultimoMs = (System.nanoTime() - inicio) / 1e6f;
    }

    /**
     * Turns on matrix tracking for the effect bones of a species with effects, once per baked
     * model. Bones missing from the model are ignored.
     */
    private static void rastrearOssos(FaunaEspacoRenderer<?> fauna, Entity ent, String especie) {
        if (!FaunaFx.temFx(especie)) return;
        BakedGeoModel modelo = modeloDe(fauna, ent);
        if (modelo == null || RASTREANDO.contains(modelo)) return;
        for (String nome : FaunaFx.ossosDe(especie)) {
            modelo.getBone(nome).ifPresent(b -> b.setTrackingMatrices(true));
        }
        RASTREANDO.add(modelo);
    }

    /**
     * Same as rastrearOssos for entity-less bodies. The model is found through
     * FaunaModelo.recursos slot 0, so unknown species use the fallback model. The model is
     * returned even when no tracking is needed, because FaunaFx.observar uses it.
     */
    private static BakedGeoModel rastrearOssosCorpo(FaunaCorpos.Corpo corpo) {
        BakedGeoModel modelo = FaunaCorpos.RENDERER.getGeoModel()
                .getBakedModel(FaunaModelo.recursos(corpo.especie)[0]);
        if (modelo == null || !FaunaFx.temFx(corpo.especie) || RASTREANDO.contains(modelo)) return modelo;
        for (String nome : FaunaFx.ossosDe(corpo.especie)) {
            modelo.getBone(nome).ifPresent(b -> b.setTrackingMatrices(true));
        }
        RASTREANDO.add(modelo);
        return modelo;
    }

    /**
     * Returns null on any runtime exception, so callers skip tracking instead of failing the pass.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BakedGeoModel modeloDe(FaunaEspacoRenderer fauna, Entity ent) {
        try {
            return fauna.getGeoModel().getBakedModel(
                    fauna.getGeoModel().getModelResource((GeoAnimatable) ent));
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Returns the name of the first controller, in map iteration order, that has a current
     * animation. Returns "" when none is playing or the lookup throws.
     */
    static String clipeAtual(GeoAnimatable animavel, long instancia) {
        try {
            for (AnimationController<?> controlador
                    : animavel.getAnimatableInstanceCache().getManagerForId(instancia).getAnimationControllers().values()) {
                AnimationProcessor.QueuedAnimation atual = controlador.getCurrentAnimation();
                if (atual != null) return atual.animation().name();
            }
        } catch (RuntimeException ignorado) {
        }
        return "";
    }

    /**
     * Draws impostors, then warnings (veil and light), then sparks, then effect ribbons. Points
     * are drawn last so both sparks and ribbons can add to them first.
     */
    private static void efeitos(RenderLevelStageEvent evento, Minecraft mc) {
        Camera camera = evento.getCamera();
        Vec3 cam = camera.m_90583_();
        Matrix4f vista = new Matrix4f(evento.getPoseStack().m_85850_().m_252922_());
        float far = mc.f_91063_.m_172790_();

        long agora = System.nanoTime();
        long agoraMs = System.currentTimeMillis();
        // This stage keeps its own timestamp, so its dt is independent of the model stage's, with
        // the same 0.1 s clamp.
        float dt = ultimoNanos == 0L ? 0f : (float) Math.min(0.1, (agora - ultimoNanos) / 1e9);
        ultimoNanos = agora;

        Matrix4f proj = evento.getProjectionMatrix();
        // World units per pixel at unit distance: 2 / (m11 * window height). For example, m11 = 1
        // (a 90° vertical field of view) and a height of 1000 give 0.002. The max calls guard
        // against a zero divisor.
        double porPx = 2.0 / Math.max(1e-6, (double) proj.m11()
                * Math.max(1, mc.m_91268_().m_85442_()));

        // The camera's left vector negated gives screen right for the billboards.
        Vector3f direita = new Vector3f(camera.m_252775_()).negate();
        Vector3f cima = new Vector3f(camera.m_253028_());
        float[] tinta = FaunaLuz.tintaAgora();

        try {
            FaunaImpostores.externos(IMAGENS_QUADRO, cam, dt, agoraMs, far);
            nImagens = IMAGENS_QUADRO.size();
            FaunaImpostores.desenhar(IMAGENS_QUADRO, IMAGENS, cam, vista, porPx,
                    direita, cima, far, tinta, agoraMs);

            AVISO_VEU.comecar(vista, cam, porPx, direita, cima);
            AVISO_LUZ.comecar(vista, cam, porPx, direita, cima);
            Vec3 posicaoJogador = mc.f_91074_.m_20318_(evento.getPartialTick());
            FaunaAvisos.desenhar(AVISO_VEU, AVISO_LUZ, cam,
                    new double[]{posicaoJogador.f_82479_, posicaoJogador.f_82480_ + 1.0, posicaoJogador.f_82481_},
                    mc.f_91073_.m_46472_().m_135782_().toString());
            AVISO_VEU.desenhar(FaunaFitas.PERFIL, false);
            AVISO_LUZ.desenhar(FaunaFitas.PERFIL, true);

            ParticleStatus ps = mc.f_91066_.m_231929_().m_231551_();
            // The budget comes from the particle setting's ordinal. Outside audit mode it drops to
            // 0 when the spark species is disabled and is halved, by integer division, in reduced
            // mode.
            int orcamento = FaunaCentelhas.orcamento(ps.ordinal());
            if (!FaunaDesenho.auditoria) {
                if (!FaunaEspacoCliente.habilitada(Especies.CENTELHAS)) {
                    orcamento = 0;
                }
                if (FaunaEspacoCliente.reduzido()) {
                    orcamento /= 2;
                }
            }
            double[] centro = {cam.f_82479_, cam.f_82480_, cam.f_82481_};
            double velJog = mc.f_91074_.m_20184_().m_82553_();
            FaunaCentelhas.passo(centro, velJog, OBSTACULOS, orcamento,
                    agoraMs / 1000.0, dt, LocalDate.now(ZoneOffset.UTC).toEpochDay());
            SETAS.comecar(vista, cam, porPx, direita, cima);
            PONTOS.comecar(vista, cam, porPx, direita, cima);
            FaunaCentelhas.desenhar(SETAS, PONTOS, centro, SpaceAtmosphere.glowLight());
            // Counts are read before each batch is drawn.
            nCentelhas = SETAS.quads();
            SETAS.desenhar(FaunaFitas.SETA, true);
            FITAS.comecar(vista, cam, porPx, direita, cima);
            FaunaFx.desenhar(FITAS, PONTOS, agoraMs);
            nFitas = FITAS.quads();
            FITAS.desenhar(FaunaFitas.PERFIL, true);
            PONTOS.desenhar(FaunaFitas.PONTO, true);
        } finally {
            // Every batch is discarded and shader colour, depth writes and culling are reset even
            // if drawing failed.
            FITAS.descartar();
            PONTOS.descartar();
            SETAS.descartar();
            IMAGENS.descartar();
            AVISO_VEU.descartar();
            AVISO_LUZ.descartar();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            ChampionsBlend.restoreVanillaCache();
        }

        // Checked against the model-pass counter, so the release runs only when quadro is a
        // multiple of 600.
        if (quadro % 600L == 0L) {
            FaunaImpostores.soltar(false, agoraMs);
        }
    }

    /**
     * Forgets levels, tracked models, queued data and pose cache, and zeroes both timers so the
     * next deltas start at 0.
     */
    static void limpar() {
        NIVEL.clear();
        RASTREANDO.clear();
        IMAGENS_QUADRO.clear();
        OBSTACULOS.clear();
        FaunaPoseCache.limpar();
        ultimoNanos = 0L;
        ultimoModelosNanos = 0L;
    }

    static String resumo() {
        return String.format(Locale.ROOT,
                "modelos=%d meia=%d imagens=%d semEntidade=%d centelhas=%d fitas=%d atlas=%d passe=%.2fms",
                nModelos, nMeia, nImagens, nCorposSemEntidade, nCentelhas, nFitas,
                FaunaImpostores.atlasProntos(), ultimoMs);
    }

    /**
     * Returns null for a null object or one with no recorded level.
     */
    static String nivelDe(Object objeto) {
        FaunaLod.Nivel nivel = objeto == null ? null : NIVEL.get(objeto);
        return nivel == null ? null : nivel.name();
    }

    /**
     * Collects the id of every registered species drawing.
     */
    static Set<String> especiesComModelo() {
        Set<String> especies = new HashSet<>();
        for (DesenhoEspecie desenho : DesenhoEspecies.todas()) especies.add(desenho.id());
        return especies;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static GeoBone osso(BakedGeoModel modelo, String nome) {
        return modelo == null ? null : modelo.getBone(nome).orElse(null);
    }
}
