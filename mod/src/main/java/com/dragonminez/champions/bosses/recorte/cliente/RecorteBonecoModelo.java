/*
 * Supplies the decoy's geometry, plus the texture and animation files it shares with
 * RecorteModelo, and an empty fallback list. Each frame it then shows only the variant bone the
 * entity picked. It also moves the root bone from its initial snapshot: a sway and bob driven by
 * limb swing, plus a forward pitch while attacking.
 */
package com.dragonminez.champions.bosses.recorte.cliente;

import com.dragonminez.champions.bosses.recorte.RecorteBonecoEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/** Modelo do boneco: as variantes são os ossos `bn0`..`bn2`; só o da
 *  `variante()` fica visível. */
public final class RecorteBonecoModelo extends GeoModel<RecorteBonecoEntity> {
    private static final ResourceLocation GEO =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/recorte/recorte_boneco.geo.json");
    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/recorte/recorte.png");
    private static final ResourceLocation ANIM =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/recorte/recorte.animation.json");

    private static final ResourceLocation[] NENHUM = new ResourceLocation[0];

    @Override public ResourceLocation getModelResource(RecorteBonecoEntity a) { return GEO; }
    @Override public ResourceLocation getTextureResource(RecorteBonecoEntity a) { return TEX; }
    @Override public ResourceLocation getAnimationResource(RecorteBonecoEntity a) { return ANIM; }
    @Override public ResourceLocation[] getAnimationResourceFallbacks(RecorteBonecoEntity a) { return NENHUM; }

    @Override
    public void setCustomAnimations(RecorteBonecoEntity ent, long instanceId, AnimationState<RecorteBonecoEntity> state) {
        int sorteada = ent.variante();
        // Each pass hides every bone whose index differs from variante(), so a value outside 0..2
        // hides all three; a missing bone is skipped.
        for (int i = 0; i < 3; i++) {
            CoreGeoBone b = getAnimationProcessor().getBone("bn" + i);
            if (b != null) b.setHidden(i != sorteada);
        }
        // Balanço ao andar + inclinação pra frente durante o ataque.
        CoreGeoBone root = getAnimationProcessor().getBone("root");
        if (root == null) return;
        float fase = state.getLimbSwing() * 0.66f;
        // Strength is capped at 1: an amount of 0.5 gives 0.8, and anything from 0.625 up gives
        // full strength.
        float esf = Math.min(1f, state.getLimbSwingAmount() * 1.6f);
        float att = ent.m_21324_(state.getPartialTick());
        // Every channel is written from the initial snapshot, not the current value, so offsets
        // never pile up from frame to frame.
        var snap = root.getInitialSnapshot();
        root.setRotZ(snap.getRotZ() + (float) Math.sin(fase) * 0.12f * esf);
        root.setRotY(snap.getRotY());
        root.setPosX(snap.getOffsetX());
        root.setPosY(snap.getOffsetY() + Math.abs((float) Math.sin(fase)) * 1.2f * esf);
        root.setPosZ(snap.getOffsetZ());
        // With att at 0.5 the sine is 1 and the pitch drops by 0.5; at 0 or 1 it adds nothing.
        root.setRotX(snap.getRotX() - (float) Math.sin(att * Math.PI) * 0.5f);
    }
}
