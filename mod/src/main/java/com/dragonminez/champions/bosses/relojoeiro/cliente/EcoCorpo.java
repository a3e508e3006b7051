/*
 * Draws tinted ghost copies of a humanoid model with GeckoLib on the client. A fixed pool holds
 * one EcoCorpo per slot index, and each keeps its clip name, tick and smoothing state from frame
 * to frame. desenhar picks the slot, flags a clip change, sets the tint, and renders through one
 * shared Desenho into a private buffer, which it flushes before it returns. The controller plays
 * the named clip and holds it, taking its time from the caller's tick. Modelo hides matching bones
 * and smooths the pose, opening a fresh smoothing window after a clip change.
 */
package com.dragonminez.champions.bosses.relojoeiro.cliente;

import com.dragonminez.champions.bosses.coro.suave.OssosInerciais;
import com.dragonminez.champions.bosses.coro.suave.PoseEstado;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.champions.client.AfterimageModel;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

final class EcoCorpo implements GeoAnimatable {

    private static final ResourceLocation MODELO = id("geo/entity/races/human.geo.json");
    private static final ResourceLocation TEXTURA = id("textures/entity/skills/champions_afterimage.png");
    private static final ResourceLocation MOVIMENTO = id("animations/entity/races/movement.animation.json");
    private static final ResourceLocation[] OUTROS = new ResourceLocation[]{
            id("animations/entity/races/ki.animation.json"),
            id("animations/entity/races/golpes.animation.json"),
            id("animations/entity/races/invasao.animation.json"),
            id("animations/entity/races/combat.animation.json")
    };

    /**
     * Case-insensitive full match: names that start with cf_ or contain armor, layer, tail, item
     * or qol are hidden. For example, "RightArmorLayer" matches.
     */
    private static final Pattern ESCONDIDOS = Pattern.compile("(?i)(cf_.*|.*(armor|layer|tail|item|qol).*)");

    /**
     * Together these size the pool at 9 + 2 = 11 slots; desenhar ignores any index outside 0 to
     * 10.
     */
    static final int LUGARES = 9;
    static final int DEFASADOS = 2;

    // SUAVIZAÇÃO NA TROCA DE CLIPE
    private static final double TROCA_MIN = 0.10;
    private static final double TROCA_MAX = 0.22;
    private static final double JANELA_S = 0.2;

    /**
     * Slots are created on their first draw and then reused, so each index keeps its own animation
     * and smoothing state.
     */
    private static final EcoCorpo[] POOL = new EcoCorpo[LUGARES + DEFASADOS];
    /**
     * Shared by every slot, so each clip name builds its RawAnimation only once.
     */
    private static final Map<String, RawAnimation> CLIPES = new HashMap<>();
    /**
     * One buffer serves every draw; each desenhar flushes it in its finally block before
     * returning.
     */
    private static final BufferBuilder BUFFER = new BufferBuilder(1024 * 64);
    /**
     * Created on the first draw and shared by all slots; its tint is overwritten on every call
     * before rendering.
     */
    private static Desenho desenho;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final PoseEstado suave = new PoseEstado();

    private String clipe = "";
    private double tique;
    private boolean clipeMudou;

    private EcoCorpo() {
    }

    private static ResourceLocation id(String caminho) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", caminho);
    }

    // CADA ÍNDICE TEM SUA BONECA, QUE GUARDA O ESTADO ENTRE OS QUADROS
    static void desenhar(int indice, PoseStack pilha, double x, double y, double z, float corpoYaw, String clipe, double tique, float tr, float tg, float tb) {
        // A tint whose channels add up to 0.01 or less is not drawn at all.
        if (indice < 0 || indice >= POOL.length || (tr + tg + tb) <= 0.01f) return;
        if (POOL[indice] == null) POOL[indice] = new EcoCorpo();
        EcoCorpo eu = POOL[indice];
        // The flag is raised only when the name really changes, and Modelo.setCustomAnimations
        // clears it after opening one smoothing window.
        if (!clipe.equals(eu.clipe)) {
            eu.clipe = clipe;
            eu.clipeMudou = true;
        }
        eu.tique = Math.max(0.0, tique);

        if (desenho == null) desenho = new Desenho();
        // Alpha is always 1; only the colour channels vary.
        desenho.tinta = Color.ofRGBA(tr, tg, tb, 1.0f);

        pilha.m_85836_();
        MultiBufferSource.BufferSource tampao = MultiBufferSource.m_109898_(BUFFER);
        // The finally block runs m_109911_ and m_85849_ even if rendering throws, so the stack
        // stays paired with m_85836_ and the buffer is flushed.
        try {
            pilha.m_85837_(x, y, z);
            pilha.m_252781_(Axis.f_252436_.m_252977_(180.0f - corpoYaw));
            RenderType tipo = RenderType.m_110488_(TEXTURA);
            desenho.render(pilha, eu, tampao, tipo, tampao.m_6299_(tipo), 15728880);
        } finally {
            tampao.m_109911_();
            pilha.m_85849_();
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registro) {
        // No transition time; the clip plays once and holds its last frame. setAndContinue runs on
        // every frame with the slot's current clip name.
        registro.add(new AnimationController<>(this, "eco_relojoeiro", 0, estado ->
                estado.setAndContinue(CLIPES.computeIfAbsent(clipe, nome ->
                        RawAnimation.begin().thenPlayAndHold(nome))))
        {
            // Once an animation is set, this returns the caller's tick, so the clip is scrubbed to
            // that time. The controller's own tick is used only when it is flagged to reset and is
            // not running, or when there is no animation.
            @Override
            protected double adjustTick(double tick) {
                // COM CLIPE ATIVO, O TEMPO VEM DO ECO E NÃO DO CONTROLADOR
                boolean estabiliza = shouldResetTick;
                boolean rodando = animationState == State.RUNNING;
                double base = super.adjustTick(tick);
                return currentAnimation != null && (!estabiliza || rodando) ? tique : base;
            }
        });
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object tempo) {
        // Seconds times 20 gives the time in ticks at 20 per second.
        return BossQuadro.segundos() * 20.0;
    }

    private static final class Modelo extends AfterimageModel<EcoCorpo> {

        private final OssosInerciais ossos = new OssosInerciais();
        private CoreGeoBone[] escondidos = new CoreGeoBone[0];
        private CoreGeoBone marca;

        Modelo() {
            ossos.semClipeRot = Math.toRadians(360.0);
        }

        @Override
        public ResourceLocation getModelResource(EcoCorpo bicho) {
            return MODELO;
        }

        @Override
        public ResourceLocation getTextureResource(EcoCorpo bicho) {
            return TEXTURA;
        }

        @Override
        public ResourceLocation getAnimationResource(EcoCorpo bicho) {
            return MOVIMENTO;
        }

        @Override
        public ResourceLocation[] getAnimationResourceFallbacks(EcoCorpo bicho) {
            return OUTROS;
        }

        @Override
        public void setCustomAnimations(EcoCorpo bicho, long id, AnimationState<EcoCorpo> estado) {
            super.setCustomAnimations(bicho, id, estado);
            Collection<CoreGeoBone> ossosDoCorpo = getAnimationProcessor().getRegisteredBones();
            if (ossosDoCorpo.isEmpty()) return;

            // REFAZ A LISTA DE OSSOS ESCONDIDOS SÓ QUANDO O MODELO MUDA
            CoreGeoBone primeiro = ossosDoCorpo.iterator().next();
            if (primeiro != marca) {
                marca = primeiro;
                List<CoreGeoBone> sumir = new ArrayList<>();
                for (CoreGeoBone osso : ossosDoCorpo) {
                    if (ESCONDIDOS.matcher(osso.getName()).matches()) sumir.add(osso);
                }
                escondidos = sumir.toArray(new CoreGeoBone[0]);
            }
            for (CoreGeoBone osso : escondidos) osso.setHidden(true);

            // SUAVIZA OS OSSOS; TROCA DE CLIPE ABRE UMA JANELA NOVA
            ossos.preparar(getAnimationProcessor(), null);
            if (bicho.clipeMudou) {
                bicho.clipeMudou = false;
                bicho.suave.janela(BossQuadro.nanos(), JANELA_S);
            }
            ossos.suavizar(bicho.suave, TROCA_MIN, TROCA_MAX);
            ossos.fechar();
        }
    }

    private static final class Desenho extends GeoObjectRenderer<EcoCorpo> {

        private Color tinta = Color.WHITE;

        Desenho() {
            super(new Modelo());
        }

        // GUARDA A POSE ATUAL COMO TRANSLAÇÃO DO OBJETO
        @Override
        public void preRender(PoseStack pilha, EcoCorpo eco, BakedGeoModel modelo, MultiBufferSource tampao, VertexConsumer vertex, boolean espelho, float parcial, int luzCor, int luzOverlay, float v, float v1, float v2, float v3) {
            // The whole preRender is replaced by storing the stack's current matrix as the object
            // translation; super.preRender is not called.
            this.objectRenderTranslations = new Matrix4f(pilha.m_85850_().m_252922_());
        }

        @Override
        public RenderType getRenderType(EcoCorpo eco, ResourceLocation textura, MultiBufferSource tampao, float parcial) {
            return RenderType.m_110488_(textura);
        }

        @Override
        public Color getRenderColor(EcoCorpo eco, float parcial, int luz) {
            // The tint set by desenhar colours every vertex of the ghost.
            return tinta;
        }
    }
}
