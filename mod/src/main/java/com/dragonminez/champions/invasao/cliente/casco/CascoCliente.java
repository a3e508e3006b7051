/*
 * Mirrors the invasion state from InvasaoCliente into one animated Boneco per piece id, plus a
 * reserved relic entry, and draws them with GeckoLib after particles. Each render event calls
 * atualizar. It reparses the state only when InvasaoCliente hands back a different JsonObject,
 * prunes mirrors the new frame no longer lists, and creates or updates the rest through aplicar.
 * The render loop then places each mirror by phase and culls it by distance, chunk and frustum.
 * Boneco.preparar picks clip, tick, glow and aim, and a per-type Renderizador draws the result.
 * All state is static; a runtime or linkage error sets falhou, which stops drawing until logout.
 */
package com.dragonminez.champions.invasao.cliente.casco;

import com.dragonminez.champions.invasao.cliente.InvasaoCliente;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.LoggerFactory;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Cliente do casco: mantém o espelho das peças e da relíquia a partir do estado da invasão,
 * escolhe os clipes do .geo de cada boneco e os desenha com GeckoLib.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CascoCliente {
    /**
     * Keyed by piece id, with RELIQUIA as one extra key; the linked map keeps a stable draw order
     * across frames.
     */
    private static final Map<String, Boneco> BONECOS = new LinkedHashMap<>();
    /**
     * One renderer per piece type, created on first draw; limpar clears BONECOS but leaves these
     * renderers in place.
     */
    private static final Map<CascoDados.Tipo, Renderizador> RENDERERS =
            new EnumMap<>(CascoDados.Tipo.class);
    /**
     * Relic key in BONECOS, also passed to the CascoEfeitos lookups like any piece id.
     */
    private static final String RELIQUIA = "@reliquia";
    /**
     * The shot lands 500 ms into the 1600 ms firing clip, so the clip can start up to 500 ms
     * before the shot and run 1100 ms after it.
     */
    private static final long DISPARO_NO_CLIPE_MS = 500L;
    private static final long DURACAO_CLIPE_TIRO_MS = 1600L;
    /**
     * Level the mirror belongs to; a different instance forces a full clear in atualizar.
     */
    private static ClientLevel mundo;
    /**
     * Last applied state, compared by reference, so an unchanged object is never reparsed.
     */
    private static JsonObject ultimo;
    /**
     * Last parsed frame; null while the mirror is empty.
     */
    private static CascoDados.Quadro quadro;
    /**
     * Set by a failed draw and cleared only by sair.
     */
    private static boolean falhou;

    static {
        // Runs once, when this class is first initialised.
        CascoEfeitos.registrar();
    }

    private CascoCliente() {
    }

    /**
     * Monotonic milliseconds; only differences between calls are meaningful, so it feeds ages and
     * start times only.
     */
    static long agora() {
        return System.nanoTime() / 1_000_000L;
    }

    /** Atualiza o espelho a partir do estado (usado também pelo gancho do render). */
    static CascoDados.Quadro atualizar(Minecraft mc, long agora) {
        // An inactive invasion or a missing level drops any mirror so stale pieces are not drawn.
        if (!InvasaoCliente.ativo() || mc.f_91073_ == null) {
            if (quadro != null) limpar();
            return null;
        }

        JsonObject estado = InvasaoCliente.estado();
        // On the first level after a clear, ultimo is null and the state is applied. On a switch
        // between two levels the state is marked as seen, so atualizar returns null until a newer
        // state object arrives.
        if (mundo != mc.f_91073_) {
            boolean mudouMundo = mundo != null;
            limpar();
            mundo = mc.f_91073_;
            // Troca de mundo: o estado atual passa a ser a referência, sem reaplicá-lo.
            if (mudouMundo) ultimo = estado;
        }
        // Same object means no change: return the cached frame, which may be null.
        if (estado == ultimo) return quadro;
        ultimo = estado;

        quadro = CascoDados.ler(estado);
        // The relic entry survives only while the frame has a relic, and every other entry only
        // while its id is in pecas. Example: pecas {a, b} after {a, b, c} removes c and keeps the
        // animation start of a and b.
        BONECOS.keySet().removeIf(id -> RELIQUIA.equals(id) ? quadro.reliquia() == null :
                !quadro.pecas().containsKey(id));
        quadro.pecas().forEach((id, peca) -> aplicar(id, peca, agora));
        if (quadro.reliquia() != null) {
            aplicar(RELIQUIA, quadro.reliquia(), agora);
        }
        // Effects get the frame after the mirrors are updated, on the same clock.
        CascoEfeitos.estado(quadro, agora);
        return quadro;
    }

    /** Cria ou reaproveita o boneco; na mesma fase a animação não é reiniciada. */
    private static void aplicar(String id, CascoDados.Peca peca, long agora) {
        // Mirror update for one id; the phase start is kept as a local-clock time so idade can be
        // read every frame.
        Boneco b = BONECOS.get(id);
        // A new Boneco, and so a fresh GeckoLib cache, is made for a new id, a changed type, or a
        // moved anchor; the relic keeps its Boneco when its anchor moves.
        if (b == null || b.peca.tipo() != peca.tipo()
                || (!b.peca.pos().equals(peca.pos()) && peca.tipo() != CascoDados.Tipo.RELIQUIA)) {
            b = new Boneco();
            BONECOS.put(id, b);
        }
        // Within one phase the earliest start wins, so a later report cannot jump the clip back.
        // Example: start 10000, now 10500, ms 300 gives min(10000, 10200) = 10000 and the age
        // stays 500. A new phase or a new Boneco restarts at now minus ms.
        if (b.peca != null && b.peca.fase() == peca.fase()) {
            b.inicio = Math.min(b.inicio, agora - peca.ms());
        } else {
            b.inicio = agora - peca.ms();
        }
        b.peca = peca;
    }

    /**
     * Milliseconds since the phase began, clamped to 0 when the start is in the future; an unknown
     * id gives 0.
     */
    static long idade(String id, long agora) {
        Boneco b = BONECOS.get(id);
        return b == null ? 0L : Math.max(0L, agora - b.inicio);
    }

    /** Ao sair do servidor: limpa o espelho e reativa o render. */
    @SubscribeEvent
    public static void sair(ClientPlayerNetworkEvent.LoggingOut e) {
        // Resets everything for the next login: the mirror, the level, the failure flag, and the
        // current state marked as seen.
        limpar();
        ultimo = InvasaoCliente.estado();
        mundo = null;
        falhou = false;
    }

    /**
     * ultimo is nulled so the next atualizar reparses whatever state is current.
     */
    private static void limpar() {
        BONECOS.clear();
        CascoEfeitos.limpar();
        quadro = null;
        ultimo = null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // Draws only at the after-particles stage, never during an Iris shadow pass, and not at
        // all after a failure.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || falhou
                || IrisCompat.isRenderingShadowPass()) return;
        Minecraft mc = Minecraft.m_91087_();
        long agora = agora();
        // Rendering drives the mirror update, so a new state shows on the next frame.
        CascoDados.Quadro q = atualizar(mc, agora);
        if (q == null || BONECOS.isEmpty()) return;

        Vec3 cam = e.getCamera().m_90583_();
        // A single catch around the whole loop turns any runtime or linkage error into the
        // disabled state and logs it.
        try (ScopedRenderState ignored = new ScopedRenderState()) {
            for (var entrada : BONECOS.entrySet()) {
                Boneco b = entrada.getValue();
                long idade = idade(entrada.getKey(), agora);
                // A null position (falling phase CAI, or a missing owner) skips the piece.
                CascoDados.Ponto pos = posicao(b.peca, idade, mc.f_91073_, e.getPartialTick());
                if (pos == null) continue; // sem posição nesta fase: não desenha
                if (!visivel(e, mc.f_91073_, cam, b.peca, pos)) continue;
                // Shot age and remaining warning share the mirror's key; preparar turns them into
                // a clip time.
                long tiro = CascoEfeitos.idadeTiro(entrada.getKey(), agora);
                long aviso = CascoEfeitos.restanteAviso(entrada.getKey(), agora);
                b.preparar(idade, tiro, aviso,
                        CascoEfeitos.alvoTiro(entrada.getKey()), q.claro());
                // A missing baked model is thrown so the catch disables drawing instead of
                // rendering a broken piece.
                if (!GeckoLibCache.getBakedModels().containsKey(b.geo()))
                    throw new IllegalStateException("Geo ausente: " + b.geo());
                Renderizador r = RENDERERS.computeIfAbsent(b.peca.tipo(), t -> new Renderizador());
                MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
                PoseStack ps = e.getPoseStack();
                // Both layers are resolved up front so the finally can flush them: the base
                // texture for opaque, the glowmask for the glow layer.
                RenderType opaco = RenderType.m_110458_(b.textura(false));
                RenderType brilho = RenderType.m_110488_(b.textura(true));
                ps.m_85836_();
                try {
                    ps.m_85837_(pos.x() - cam.f_82479_, pos.y() - cam.f_82480_, pos.z() - cam.f_82481_);
                    // Turns the model by 180 minus the piece's yaw degrees about a fixed axis
                    // before any scaling.
                    ps.m_252781_(Axis.f_252436_.m_252977_(180.0F - b.peca.yaw()));
                    if (b.peca.tipo() == CascoDados.Tipo.RELIQUIA) {
                        // The relic is drawn at 1.30x while carried and 1.15x otherwise.
                        float escala = b.peca.fase() == CascoDados.Fase.CARREGADA ? 1.30F : 1.15F;
                        ps.m_85841_(escala, escala, escala);
                    }
                    // Light is sampled from a block taken from the anchor, not from the drawn
                    // position, so a falling or carried piece lights like its anchor.
                    BlockPos luzEm = BlockPos.m_274561_(b.peca.pos().x(), b.peca.pos().y(),
                            b.peca.pos().z());
                    int luz = LevelRenderer.m_109541_(mc.f_91073_, luzEm.m_7494_());
                    r.render(ps, b, buf, opaco, buf.m_6299_(opaco), luz);
                } finally {
                    // Both layers are flushed and the batch ended before the pose is popped, even
                    // when rendering threw.
                    try {
                        buf.m_109912_(opaco);
                        buf.m_109912_(brilho);
                        buf.m_109911_();
                    } finally {
                        ps.m_85849_();
                    }
                }
            }
        } catch (RuntimeException | LinkageError x) {
            // Later frames return at the first check until sair clears this.
            falhou = true;
            LoggerFactory.getLogger("DMZ/Invasao").error("Casco I3 desligado neste login", x);
        }
    }

    /**
     * Culls in three steps: more than 320 blocks from the camera, then the anchor's chunk not
     * loaded, then a frustum box around the drawn point. The box is 2.5 blocks each side for the
     * relic or 25 for other pieces, from 4 below to 27 above.
     */
    private static boolean visivel(RenderLevelStageEvent e, ClientLevel nivel, Vec3 cam, CascoDados.Peca p,
                                   CascoDados.Ponto pos) {
        double dx = pos.x() - cam.f_82479_, dy = pos.y() - cam.f_82480_, dz = pos.z() - cam.f_82481_;
        if (dx * dx + dy * dy + dz * dz > 320.0D * 320.0D
                || !carregado(nivel, p.pos().x(), p.pos().z())) return false;
        double r = p.tipo() == CascoDados.Tipo.RELIQUIA ? 2.5D : 25.0D;
        return e.getFrustum().m_113029_(new AABB(
                pos.x() - r, pos.y() - 4.0D, pos.z() - r,
                pos.x() + r, pos.y() + 27.0D, pos.z() + r));
    }

    static boolean carregado(ClientLevel nivel, double x, double z) {
        // Floor before the shift keeps negatives right: x = -0.5 floors to -1 and gives chunk -1,
        // where a plain cast would give 0.
        return nivel.m_7726_().m_5563_((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    /** Posição da peça conforme a fase: descida na queda, sobre o dono quando carregada,
     *  nenhuma ao cair, e a âncora fixa nas demais. */
    private static CascoDados.Ponto posicao(CascoDados.Peca p, long idade, ClientLevel nivel, float parcial) {
        // Falling eases in over 2300 ms with e = 0.75f³ + 0.25f. Example: at 1150 ms, f = 0.5 and
        // e = 0.21875, so the offset is (62.5, 160.06, -93.75). At the end the offset is (0, -4,
        // 0).
        if (p.fase() == CascoDados.Fase.QUEDA) {
            double f = Math.min(1.0D, (double) idade / 2300.0D);
            double e = 0.75D * f * f * f + 0.25D * f;
            return p.pos().somar(80.0D * (1.0D - e), 210.0D * (1.0D - e) - 4.0D,
                    -120.0D * (1.0D - e));
        }
        if (p.fase() == CascoDados.Fase.CAI) return null;
        if (p.fase() == CascoDados.Fase.CARREGADA) {
            // The owner is found from p.liga(); if it is missing or m_213877_() is true, nothing
            // is drawn. Otherwise the piece sits 0.32 above the owner's partial-tick position
            // raised by m_20206_().
            Entity dono = nivel.m_6815_(p.liga());
            if (dono == null || dono.m_213877_()) return null;
            Vec3 base = dono.m_20318_(parcial);
            return new CascoDados.Ponto(base.f_82479_, base.f_82480_ + dono.m_20206_() + 0.32D, base.f_82481_);
        }
        // Every other phase is drawn at the fixed anchor.
        return p.pos();
    }

    /** Estado de animação de uma peça ou da relíquia. */
    private static final class Boneco implements GeoAnimatable {
        /** O índice de cada válvula é o seu bit em {@code integras}. */
        private static final String[] VALVULAS = {"valvula_0", "valvula_1", "valvula_2"};

        /**
         * Per-mirror GeckoLib cache, so replacing a Boneco also resets its controller state.
         */
        final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
        CascoDados.Peca peca;
        /**
         * Local-clock time in ms when the current phase began.
         */
        long inicio;
        /**
         * Clip time in ticks (20 per second), written each frame by preparar and read by the
         * controller.
         */
        double tique;
        /**
         * Name of the active clip; animacao is rebuilt only when this changes.
         */
        String clipe;
        RawAnimation animacao;
        boolean claro;
        float emissao;
        /** Rotação Y da torre em radianos; NaN = sem mira. */
        float mira;

        /** Escolhe o clipe, o tique (20 por segundo), a emissão e a mira deste quadro. */
        void preparar(long idade, long tiro, long aviso, CascoDados.Ponto disparo, boolean claro) {
            // Clip time for a shot. Example: a shot 200 ms ago gives 700. If no shot is under 1100
            // ms old and 300 ms of warning remain, it gives 200. Otherwise it gives MAX_VALUE,
            // which means not firing.
            long clipeTiro = tiro < DURACAO_CLIPE_TIRO_MS - DISPARO_NO_CLIPE_MS ?
                    tiro + DISPARO_NO_CLIPE_MS
                    : aviso <= DISPARO_NO_CLIPE_MS ?
                    DISPARO_NO_CLIPE_MS - aviso : Long.MAX_VALUE;
            boolean disparando = clipeTiro < DURACAO_CLIPE_TIRO_MS;
            // The relic never uses the bright textures.
            this.claro = claro && peca.tipo() != CascoDados.Tipo.RELIQUIA;
            // DESATIVADO plays "desativa" for 1.4 s and then loops "caido"; CAPTURADO plays
            // "capturado" for 1.2 s and then either fires or idles.
            String nome = switch (peca.fase()) {
                case QUEDA -> "fechado";
                case ERGUENDO -> "erguer";
                case VIVO -> peca.tipo() == CascoDados.Tipo.CANHAO && disparando ?
                        "dispara" : "vivo";
                case DESATIVADO -> idade < 1400L ? "desativa" : "caido";
                case CAPTURADO -> idade < 1200L ? "capturado"
                        : disparando ? "dispara" : "vivo";
                case TOMBA -> peca.tipo() == CascoDados.Tipo.CANHAO ? "desativa" : "cai";
                case DESTROCO -> peca.tipo() == CascoDados.Tipo.CANHAO ? "caido" : "destroco";
                default -> "vivo";
            };
            if (!nome.equals(clipe)) {
                clipe = nome;
                String chave = "animation." + peca.tipo().recurso + "." + nome;
                // Idle clips loop; every other clip plays once and holds its last frame. The key
                // follows animation.<recurso>.<name>.
                animacao = switch (nome) {
                    case "fechado", "vivo", "caido", "destroco" ->
                            RawAnimation.begin().thenLoop(chave);
                    default -> RawAnimation.begin().thenPlayAndHold(chave);
                };
            }
            // Firing uses the shot clock and falling freezes at 0. The "caido" loop is shifted 1.4
            // s so it starts at 0 after "desativa". Example for a toppling lamp: an age of 2 s
            // gives 0.4 + 1.1 = 1.5 s.
            double segundos = idade / 1000.0D;
            if ("dispara".equals(nome)) {
                segundos = clipeTiro / 1000.0D;
            } else if (peca.fase() == CascoDados.Fase.QUEDA) {
                segundos = 0.0D;
            } else if (peca.fase() == CascoDados.Fase.DESATIVADO && "caido".equals(nome)) {
                segundos -= 1.4D;
            } else if (peca.fase() == CascoDados.Fase.TOMBA && peca.tipo() == CascoDados.Tipo.FAROL) {
                // Farol tombando: primeiro segundo mais lento, depois um pouco acelerado.
                segundos = segundos < 1.0D ? segundos * 0.4D : 0.4D + (segundos - 1.0D) * 1.1D;
            }
            // Example: 1.5 s gives 30 ticks.
            tique = segundos * 20.0D;
            // Glow dims for disabled and wrecked phases.
            emissao = switch (peca.fase()) {
                case DESATIVADO -> 0.22F;
                case TOMBA, DESTROCO -> 0.35F;
                default -> 1.0F;
            };
            // Aims at the piece's own target or, while firing, at the shot target. Angle = yaw
            // minus the atan2 bearing in degrees, then converted to radians; a target straight
            // along +z gives a bearing of 0, so mira equals the yaw in radians.
            CascoDados.Ponto alvo = peca.mira();
            if (alvo == null && "dispara".equals(nome)) alvo = disparo;
            mira = alvo == null ? Float.NaN : (float) Math.toRadians(peca.yaw()
                    - Math.toDegrees(Math.atan2(peca.pos().x() - alvo.x(),
                    alvo.z() - peca.pos().z())));
        }

        ResourceLocation geo() {
            return CascoCliente.recurso("geo/invasao/", peca.tipo().recurso, ".geo.json");
        }

        /**
         * Example: bright glow resolves to
         * textures/invasao/<recurso>/<recurso>_claro_glowmask.png.
         */
        ResourceLocation textura(boolean brilho) {
            String nome = peca.tipo().recurso;
            return CascoCliente.recurso("textures/invasao/" + nome + "/", nome,
                    (claro ? "_claro" : "") + (brilho ? "_glowmask" : "") + ".png");
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar c) {
            // Zero transition ticks, and the predicate re-sets animacao every frame, so a clip
            // change takes effect at once.
            c.add(new AnimationController<Boneco>(this, "casco", 0,
                    s -> s.setAndContinue(animacao)) {
                @Override
                protected double adjustTick(double nominal) {
                    // Read before the super call; on a reset frame GeckoLib's own value is kept.
                    boolean reset = shouldResetTick;
                    double normal = super.adjustTick(nominal);
                    if (reset || currentAnimation == null) return normal;
                    Animation a = currentAnimation.animation();
                    double dur = a.length();
                    // Example with a duration of 40 and tique 50: a loop plays at 10, a held clip
                    // at 40. A zero-length clip stays at 0.
                    if (dur <= 0.0D) return 0.0D;
                    // O tempo do clipe segue o tique do boneco, não o do controlador.
                    return a.loopType() == Animation.LoopType.LOOP ?
                            tique % dur :
                            Math.min(tique, dur);
                }
            });
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public double getTick(Object relacionado) {
            return tique;
        }

        /**
         * Only the first valvulas names of the type count; any other bone gives -1.
         */
        int indiceValvula(String osso) {
            for (int i = 0; i < peca.tipo().valvulas; i++) {
                if (VALVULAS[i].equals(osso)) return i;
            }
            return -1;
        }

        /** Oculta válvulas quebradas e a lâmpada que não corresponde à fase. */
        boolean oculto(String osso, int valvula) {
            // A valve is hidden when its bit in integras is clear: with integras 0b101, only valve
            // 1 is hidden.
            if (valvula >= 0) return (peca.integras() & (1 << valvula)) == 0;
            if ("luz_verde".equals(osso)) return peca.fase() != CascoDados.Fase.CAPTURADO;
            if ("luz_carmim".equals(osso)) {
                return peca.fase() == CascoDados.Fase.CAPTURADO
                        || peca.fase() == CascoDados.Fase.DESATIVADO
                        || peca.fase() == CascoDados.Fase.TOMBA
                        || peca.fase() == CascoDados.Fase.DESTROCO;
            }
            return false;
        }
    }

    /**
     * All resources live in the dragonminez namespace.
     */
    private static ResourceLocation recurso(String pasta, String nome, String sufixo) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", pasta + nome + sufixo);
    }

    /**
     * Model, texture and animation paths all derive from the piece type's recurso.
     */
    private static final class Modelo extends GeoModel<Boneco> {
        @Override
        public ResourceLocation getModelResource(Boneco b) {
            return b.geo();
        }

        @Override
        public ResourceLocation getTextureResource(Boneco b) {
            return b.textura(false);
        }

        @Override
        public ResourceLocation getAnimationResource(Boneco b) {
            return CascoCliente.recurso("animations/invasao/", b.peca.tipo().recurso, ".animation.json");
        }

        @Override
        public void setCustomAnimations(Boneco b, long id, AnimationState<Boneco> estado) {
            super.setCustomAnimations(b, id, estado);
            // Aponta a torre do canhão para o alvo, quando houver.
            if (b.peca.tipo() == CascoDados.Tipo.CANHAO && Float.isFinite(b.mira)) {
                CoreGeoBone torre = getAnimationProcessor().getBone("torre");
                if (torre != null) torre.setRotY(b.mira);
            }
        }
    }

    private static final class Renderizador extends GeoObjectRenderer<Boneco> {
        /**
         * Pose of the corpo bone as last visited while firing, reused for the valve bones.
         */
        private final Matrix4f poseAntesRecuo = new Matrix4f();
        private final Matrix3f normalAntesRecuo = new Matrix3f();
        Renderizador() {
            super(new Modelo());
            // Glow pass: re-renders the whole model with the glowmask texture at a fixed light,
            // tinted grey by emissao.
            addRenderLayer(new GeoRenderLayer<Boneco>(this) {
                @Override
                public void render(PoseStack ps, Boneco b, BakedGeoModel m, RenderType tipo,
                                   MultiBufferSource buf, VertexConsumer vc, float pt, int luz, int over) {
                    RenderType glow = RenderType.m_110488_(b.textura(true));
                    float k = b.emissao;
                    getRenderer().reRender(m, ps, buf, b, glow, buf.m_6299_(glow), pt,
                            15728880, OverlayTexture.f_118083_, k, k, k, 1.0F);
                }
            });
        }

        /**
         * Skips the base translation; the object transform is taken from the pose already built in
         * render.
         */
        @Override
        public void preRender(PoseStack ps, Boneco b, BakedGeoModel m, MultiBufferSource buf,
                              VertexConsumer vc, boolean re, float pt, int luz, int over,
                              float r, float g, float bl, float a) {
            // Sem a translação padrão: a posição já vem montada no PoseStack.
            objectRenderTranslations = new Matrix4f(ps.m_85850_().m_252922_());
        }

        @Override
        public void renderRecursively(PoseStack ps, Boneco b, GeoBone osso, RenderType tipo,
                                      MultiBufferSource buf, VertexConsumer vc, boolean re, float pt,
                                      int luz, int over, float r, float g, float bl, float a) {
            // Returning before the super call also hides every child bone.
            String nome = osso.getName();
            int valvula = b.indiceValvula(nome);
            if (b.oculto(nome, valvula)) return;
            if (!"dispara".equals(b.clipe)) {
                super.renderRecursively(ps, b, osso, tipo, buf, vc, re, pt, luz, over, r, g, bl, a);
                return;
            }
            // Firing depends on corpo being visited before the valves, since the valves read the
            // pose saved here.
            if ("corpo".equals(nome)) {
                poseAntesRecuo.set(ps.m_85850_().m_252922_());
                normalAntesRecuo.set(ps.m_85850_().m_252943_());
            }
            if (valvula < 0) {
                super.renderRecursively(ps, b, osso, tipo, buf, vc, re, pt, luz, over, r, g, bl, a);
                return;
            }
            // Válvulas durante o disparo usam a pose do corpo anterior ao recuo.
            ps.m_85836_();
            try {
                ps.m_85850_().m_252922_().set(poseAntesRecuo);
                ps.m_85850_().m_252943_().set(normalAntesRecuo);
                super.renderRecursively(ps, b, osso, tipo, buf, vc, re, pt, luz, over, r, g, bl, a);
            } finally {
                ps.m_85849_();
            }
        }
    }
}
