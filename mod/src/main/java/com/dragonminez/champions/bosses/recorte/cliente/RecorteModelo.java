/*
 * Supplies the Recorte body's geometry, texture and animation files, and adds two per-frame bone
 * passes. First, when the entity's "recorte" controller is a Diretor, its switches and switch
 * duration feed the entity's inertial pose along with BossQuadro's clock. Then each bone flagged
 * in the caidas bitmask falls away from its initial snapshot until it is hidden after QUEDA_SEG.
 */
package com.dragonminez.champions.bosses.recorte.cliente;

import com.dragonminez.champions.bosses.executor.anim.SomaSegura;
import com.dragonminez.champions.bosses.executor.cliente.anim.Diretor;
import com.dragonminez.champions.bosses.recorte.RecorteCorpoEntity;
import com.dragonminez.champions.bosses.recorte.RecorteMecanica;
import com.dragonminez.champions.bossfight.client.BossQuadro;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/** Modelo do Recorte: pose inercial guiada pelas trocas do diretor e queda
 *  dos ossos soltos, que somem depois de QUEDA_SEG. */
public final class RecorteModelo extends GeoModel<RecorteCorpoEntity> {
    private static final ResourceLocation GEO =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/recorte/recorte.geo.json");
    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/recorte/recorte.png");
    private static final ResourceLocation ANIM =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/recorte/recorte.animation.json");

    private static final ResourceLocation[] NENHUM = new ResourceLocation[0];
    /**
     * Bit i of caidas() refers to the bone at index i of this list, and both accumulator arrays
     * are indexed the same way.
     */
    private static final List<String> OSSOS = RecorteMecanica.OSSOS_QUE_CAEM;
    private static final float QUEDA_SEG = 2.20f;
    private static final float GRAVIDADE_PX = 900f; // px/s²
    // Rotação de queda acumulada por osso.
    private final SomaSegura[] quedaZ = new SomaSegura[OSSOS.size()];
    private final SomaSegura[] quedaX = new SomaSegura[OSSOS.size()];

    public RecorteModelo() {
        for (int i = 0; i < quedaZ.length; i++) { quedaZ[i] = new SomaSegura(); quedaX[i] = new SomaSegura(); }
    }

    @Override public ResourceLocation getModelResource(RecorteCorpoEntity a) { return GEO; }
    @Override public ResourceLocation getTextureResource(RecorteCorpoEntity a) { return TEX; }
    @Override public ResourceLocation getAnimationResource(RecorteCorpoEntity a) { return ANIM; }
    @Override public ResourceLocation[] getAnimationResourceFallbacks(RecorteCorpoEntity a) { return NENHUM; }

    @Override
    public void setCustomAnimations(RecorteCorpoEntity ent, long instanceId, AnimationState<RecorteCorpoEntity> state) {
        // Pose inercial a partir das trocas do diretor.
        if (ent.getAnimatableInstanceCache().getManagerForId(instanceId)
                .getAnimationControllers().get("recorte") instanceof Diretor<?> dir) {
            ent.poseInercial().aplicar(getAnimationProcessor(), null, dir.trocas(), dir.trocaDur(),
                    BossQuadro.segundos(), BossQuadro.dt());
        }
        int caidas = ent.caidas();
        // With no bits set nothing falls; bones hidden in earlier frames are not unhidden here.
        if (caidas == 0) return;
        for (int i = 0; i < OSSOS.size(); i++) {
            if ((caidas & (1 << i)) == 0) continue;
            CoreGeoBone o = getAnimationProcessor().getBone(OSSOS.get(i));
            if (o == null) continue;
            float c = ent.segundosDeQueda(i);
            // From 2.2 s on the bone is only hidden; just before that it has dropped about 2178 px
            // (0.5·900·2.2²).
            if (c >= QUEDA_SEG) { o.setHidden(true); continue; }
            // Even indices drift toward +X with positive roll, and odd ones toward −X with
            // negative roll.
            float sgn = (i % 2 == 0) ? 1f : -1f;
            // Example at c = 1 s: the bone sits 450 px lower, 60 px to its side and 90 px back
            // from its snapshot.
            var init = o.getInitialSnapshot();
            // Queda livre: ½·g·t².
            o.setPosY(init.getOffsetY() - 0.5f * GRAVIDADE_PX * c * c);
            // Deriva lateral, pro lado conforme a paridade do osso.
            o.setPosX(init.getOffsetX() + 60f * sgn * c);
            // Cai pra trás (Z+).
            o.setPosZ(init.getOffsetZ() + 90f * c);
            // Targets grow linearly, e.g. roll 1.40 and pitch 0.90 at c = 1 s, and each target
            // goes with the current rotation to that bone's own SomaSegura.
            o.setRotZ(quedaZ[i].aplicar(o.getRotZ(), sgn * 1.40f * c));
            o.setRotX(quedaX[i].aplicar(o.getRotX(), 0.90f * c));
        }
    }
}
