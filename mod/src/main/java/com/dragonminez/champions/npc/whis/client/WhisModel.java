/*
 * Supplies the Whis geometry, texture and animation files to GeckoLib and turns the head toward
 * where the entity looks on each animation pass. setCustomAnimations reads netHeadYaw and
 * headPitch from the entity model data and maps them through OlharCabeca.alvo with the limits and
 * gains below. It feeds those targets and the tick time to a per-entity OlharCabeca.Estado. The
 * resulting pitch and yaw are written to the head bone, and the pitch alone to the halo bone,
 * through the model-wide Soma accumulators.
 */
package com.dragonminez.champions.npc.whis.client;

import com.dragonminez.champions.npc.olhar.OlharCabeca;
import com.dragonminez.champions.npc.whis.WhisEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * Modelo do Whis:
 * <ul>
 *   <li><b>{@link OlharCabeca}</b> — a cabeça segue o olhar (yaw e pitch), e o
 *       HALO herda o pitch.</li>
 * </ul>
 */
public class WhisModel<T extends WhisEntity> extends GeoModel<T> {

    public static final ResourceLocation GEO = ResourceLocation.fromNamespaceAndPath("dragonminez",
            "geo/entity/master/master_whis.geo.json");
    public static final ResourceLocation TEXTURA = ResourceLocation.fromNamespaceAndPath("dragonminez",
            "textures/entity/master/master_whis.png");
    public static final ResourceLocation ANIMACOES = ResourceLocation.fromNamespaceAndPath("dragonminez",
            "animations/entity/master/master_whis.animation.json");

    // Limites e ganhos do olhar da cabeça.
    static final float YAW_LIMITE = 55f, YAW_GANHO = 0.85f;
    static final float PITCH_LIMITE = 18f, PITCH_GANHO = 0.80f;
    /**
     * TAU and VEL_MAX are passed unchanged to estado.seguir on every frame, where time is measured
     * in ticks.
     */
    static final float TAU = 2.5f;
    static final float VEL_MAX = 9f;

    /**
     * One accumulator per written bone axis, held by the model and so shared by every Whis it
     * animates.
     */
    private final OlharCabeca.Soma headX = new OlharCabeca.Soma();
    private final OlharCabeca.Soma headY = new OlharCabeca.Soma();
    private final OlharCabeca.Soma haloX = new OlharCabeca.Soma();
    /**
     * Weak keys let an entity's look state be dropped once nothing else references that entity, so
     * the map does not grow with despawned Whis.
     */
    private final Map<WhisEntity, OlharCabeca.Estado> olhares = new WeakHashMap<>();

    @Override
    public ResourceLocation getModelResource(T object) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureResource(T object) {
        return TEXTURA;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return ANIMACOES;
    }

    @Override
    public RenderType getRenderType(T animatable, ResourceLocation texture) {
        return RenderType.m_110458_(texture);
    }

    @Override
    public void setCustomAnimations(T whis, long instanceId, AnimationState<T> state) {
        CoreGeoBone cabeca = getAnimationProcessor().getBone("head");
        if (cabeca == null)
            return; // modelo sem o osso `head`: nada a fazer

        EntityModelData modelData = state.getData(DataTickets.ENTITY_MODEL_DATA);
        // Without entity model data, both targets fall back to 0.
        float yawAlvo = modelData == null ? 0f : OlharCabeca.alvo(modelData.netHeadYaw(), YAW_LIMITE, YAW_GANHO);
        float pitchAlvo = modelData == null ? 0f : OlharCabeca.alvo(modelData.headPitch(), PITCH_LIMITE, PITCH_GANHO);

        // Estado por ENTIDADE, não um global do modelo.
        OlharCabeca.Estado estado = olhares.computeIfAbsent(whis, w -> new OlharCabeca.Estado());
        // Time is whole ticks plus the partial tick, so the state advances smoothly between ticks.
        estado.seguir(yawAlvo, pitchAlvo, (double) whis.f_19797_ + state.getPartialTick(), TAU, VEL_MAX);

        // graus -> radianos; soma só o delta do olhar sobre a pose inicial.
        float x = estado.pitch * 0.017453292f, y = estado.yaw * 0.017453292f;
        // Pitch goes to rotX and yaw to rotY, each after the degrees-to-radians step above (for
        // example, 18 degrees is about 0.314 radians).
        OlharCabeca.escrever(headX, cabeca.getRotX(), x, cabeca.getInitialSnapshot().getRotX(), cabeca::setRotX);
        OlharCabeca.escrever(headY, cabeca.getRotY(), y, cabeca.getInitialSnapshot().getRotY(), cabeca::setRotY);

        // O HALO herda SÓ o pitch da cabeça.
        CoreGeoBone halo = getAnimationProcessor().getBone("halo");
        // A model without a halo bone only turns the head.
        if (halo != null)
            OlharCabeca.escrever(haloX, halo.getRotX(), x, halo.getInitialSnapshot().getRotX(), halo::setRotX);
    }
}
