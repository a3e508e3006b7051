/*
 * Supplies the GeckoLib model for the body entity, choosing between a full and a light geometry
 * and layering procedural motion over the baked animation each frame. detalheBaixo picks the mesh
 * from a system property or, in auto mode, from an fps hysteresis decided once per frame id.
 * setCustomAnimations advances the entity's spin state once per distinct frame time, turns the
 * spin bones, moves and scales the falling bones, aims the lens at the camera and shrinks dead
 * anchors. All scaling passes through escala, whose base and deixei arrays keep the per-slot
 * scales shared across frames.
 */
package com.dragonminez.champions.bosses.voragem.cliente;

import com.dragonminez.champions.bosses.voragem.VoragemCorpoEntity;
import com.dragonminez.champions.bosses.voragem.VoragemForma;
import com.dragonminez.champions.bosses.voragem.VoragemGiros;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.champions.fight.client.FightAnimator;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

public final class VoragemModelo extends GeoModel<VoragemCorpoEntity> {

    private static final ResourceLocation GEO = id("geo/entity/voragem.geo.json");
    private static final ResourceLocation GEO_LOD = id("geo/entity/voragem_lod.geo.json");
    private static final ResourceLocation TEX = id("textures/entity/voragem/voragem.png");
    private static final ResourceLocation ANIM = id("animations/entity/voragem.animation.json");
    private static final ResourceLocation[] NENHUM = new ResourceLocation[0];
    /**
     * Seven falling-bone names, queda_1 through queda_7, looked up by index in
     * setCustomAnimations.
     */
    private static final String[] QUEDA = new String[7];
    static {
        for (int i = 0; i < QUEDA.length; i++) {
            QUEDA[i] = "queda_" + (i + 1);
        }
    }

    /** Escala das ancoras da fase que ja nao estao vivas. */
    private static final float ANCORA_APAGADA = 0.30f;

    /**
     * Thirteen scale slots of three floats: anchors use slots 0 to 5 and falling bones 6 to 12, so
     * the last slot's Z sits at 12*3+2 = 38.
     */
    private final float[] base = new float[39];
    /**
     * Scale last written per slot; starting at NaN makes the first comparison in escala fail, so
     * the bone's own scale becomes the base on first use.
     */
    private final float[] deixei = new float[base.length];
    /**
     * Filled by VoragemGiros.queda with an X, Y and Z offset and a scale factor.
     */
    private final double[] quedaBuf = new double[4];
    private final double[] angulosLente = new double[2];

    {
        Arrays.fill(deixei, Float.NaN);
    }

    private static ResourceLocation id(String caminho) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", caminho);
    }

    /** 0=auto, 1=forçar alto, 2=forçar baixo. */
    private static final int MODO;

    static {
        String valor = System.getProperty("dragonminez.champions.voragem.detalhe", "auto")
                .trim().toLowerCase(Locale.ROOT);
        // The value is trimmed and lowercased, so " ALTO " forces high; anything else, including
        // "auto", gives 0.
        MODO = "alto".equals(valor) ? 1 : "baixo".equals(valor) ? 2 : 0;
    }

    /** @return true = usar a malha LEVE. Hysteresis: rebaixa se fps < 40 por 3s,
     *  volta a alto se fps > 55 por 5s (anti-oscilaçao). */
    public static boolean detalheBaixo() {
        if (MODO != 0) {
            return MODO == 2;
        }
        // Several calls can arrive in one frame; only the first with a new frame id re-evaluates,
        // the rest reuse that answer.
        long frame = BossQuadro.id();
        if (frame == vistoQuadro) {
            return baixo;   // mesmo quadro: resposta ja decidida
        }
        vistoQuadro = frame;
        int fps = Minecraft.m_91087_().m_260875_();
        long agora = BossQuadro.nanos();
        // True when fps lies past the threshold for leaving the current mode: in high mode 35 fps
        // counts, 45 does not; a reading of 0 or less never counts.
        boolean sufoco = fps > 0 && (baixo ? fps > FPS_VOLTA : fps < FPS_BAIXA);
        if (!sufoco) {
            desdeNanos = 0L;
            return baixo;
        }
        // The first stressed frame starts the timer and any calm frame resets it, so the swap
        // needs 3 s (or 5 s to return) of unbroken stress.
        if (desdeNanos == 0L) {
            desdeNanos = agora;
        } else if (agora - desdeNanos >= (baixo ? VOLTA_NANOS : BAIXA_NANOS)) {
            baixo = !baixo;
            desdeNanos = 0L;
        }
        return baixo;
    }

    /**
     * Declared after MODO's static block in text order, so it is initialised from the final mode.
     */
    private static boolean baixo = MODO == 2;
    private static long desdeNanos;
    private static long vistoQuadro = Long.MIN_VALUE;
    static final int FPS_BAIXA = 40;
    static final int FPS_VOLTA = 55;
    static final long BAIXA_NANOS = 3_000_000_000L;
    static final long VOLTA_NANOS = 5_000_000_000L;

    @Override
    public ResourceLocation getModelResource(VoragemCorpoEntity entidade) {
        // The answer can change between frames, so the geometry swaps while the entity is on
        // screen.
        return detalheBaixo() ? GEO_LOD : GEO;
    }

    @Override
    public ResourceLocation getTextureResource(VoragemCorpoEntity entidade) {
        return TEX;
    }

    @Override
    public ResourceLocation getAnimationResource(VoragemCorpoEntity entidade) {
        return ANIM;
    }

    @Override
    public ResourceLocation[] getAnimationResourceFallbacks(VoragemCorpoEntity entidade) {
        return FightAnimator.withFiles(NENHUM);
    }

    @Override
    public void setCustomAnimations(VoragemCorpoEntity entidade, long tempoInstancia,
                                    AnimationState<VoragemCorpoEntity> estado) {
        AnimationProcessor processor = getAnimationProcessor();
        int fase = entidade.fase();
        long nanos = BossQuadro.nanos();
        // Advances the spin state at most once per frame time; dt is 0 on the first call, and e.g.
        // 2.5e9 after 2.0e9 ns gives 0.5 s.
        if (nanos != entidade.girosNanos) {
            double dt = entidade.girosNanos == 0L ? 0.0 : (nanos - entidade.girosNanos) / 1.0E9;
            entidade.girosNanos = nanos;
            entidade.giros.passo(dt, fase, VoragemCliente.engolindo() ? 1.0 : 0.0);
        }
        for (int i = 0; i < VoragemGiros.N; i++) {
            CoreGeoBone bone = processor.getBone(VoragemGiros.OSSOS[i]);
            if (bone != null) {
                // Adding to the initial snapshot rather than the current rotation keeps the spin
                // from accumulating across frames.
                bone.setRotY(bone.getInitialSnapshot().getRotY() + entidade.giros.rad(i));
            }
        }
        for (int i = 0; i < QUEDA.length; i++) {
            CoreGeoBone bone = processor.getBone(QUEDA[i]);
            if (bone == null) {
                continue;
            }
            VoragemGiros.queda(i, entidade.giros.queda, quedaBuf);
            BoneSnapshot base = bone.getInitialSnapshot();
            bone.setPosX(base.getOffsetX() + (float) quedaBuf[0]);
            bone.setPosY(base.getOffsetY() + (float) quedaBuf[1]);
            bone.setPosZ(base.getOffsetZ() + (float) quedaBuf[2]);
            // Falling bone i uses scale slot 6+i, after the six anchor slots.
            escala(bone, 6 + i, (float) quedaBuf[3]);
        }
        CoreGeoBone lente = processor.getBone("lente");
        if (lente != null) {
            Vec3 olhos = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            Vec3 eu = entidade.m_20318_(estado.getPartialTick());
            // The vector runs from a point 8 units above the entity's partial-tick position to the
            // camera position.
            VoragemGiros.lente(olhos.f_82479_ - eu.f_82479_, olhos.f_82480_ - (eu.f_82480_ + 8.0),
                    olhos.f_82481_ - eu.f_82481_, angulosLente);
            BoneSnapshot base = lente.getInitialSnapshot();
            lente.setRotX(base.getRotX() + (float) angulosLente[0]);
            lente.setRotY(base.getRotY() + (float) angulosLente[1]);
        }
        for (int i = 0; i < 6; i++) {
            CoreGeoBone ancora = processor.getBone(VoragemForma.ANCORA_OSSO[i]);
            if (ancora != null) {
                // Anchors outside the current phase stay at full scale; those in the phase drop to
                // ANCORA_APAGADA once not alive.
                boolean ativa = !VoragemForma.ancoraDaFase(i, fase) || entidade.ancoraViva(i);
                escala(ancora, i, ativa ? 1.0f : ANCORA_APAGADA);
            }
        }
    }

    /** Aplica o fator sobre a escala base do bone; se a escala atual e a que foi
     *  deixada no quadro anterior, reusa a base guardada para nao acumular. */
    private void escala(CoreGeoBone bone, int indice, float fator) {
        int reg = indice * 3;
        float base = bone.getScaleX();
        float base1 = bone.getScaleY();
        float base2 = bone.getScaleZ();
        // A scale that differs from what was last written means something else set it this frame,
        // so it becomes the new base; if it matches, the stored base is reused. Example: base 1.0,
        // factor 0.3 writes 0.3; next frame the bone still reads 0.3, so 1.0 is reused and 0.3
        // results, not 0.09.
        if (Float.compare(base, deixei[reg]) != 0
                || Float.compare(base1, deixei[reg + 1]) != 0
                || Float.compare(base2, deixei[reg + 2]) != 0) {
            this.base[reg] = base;
            this.base[reg + 1] = base1;
            this.base[reg + 2] = base2;
        } else {
            base = this.base[reg];
            base1 = this.base[reg + 1];
            base2 = this.base[reg + 2];
        }
        this.deixei[reg] = base * fator;
        this.deixei[reg + 1] = base1 * fator;
        this.deixei[reg + 2] = base2 * fator;
        bone.setScaleX(this.deixei[reg]);
        bone.setScaleY(this.deixei[reg + 1]);
        bone.setScaleZ(this.deixei[reg + 2]);
        bone.resetStateChanges();
    }
}
