/*
 * Gives the body fixed geometry, texture and animation locations, then adds procedural motion on
 * top of the animated pose each frame in setCustomAnimations. Bone handles are cached and fetched
 * again only when the "corpo" lookup changes. Per frame the steps are: standing offset, inertial
 * bone preparation and smoothing across clip changes, falling towers, CoroVida motion, necks
 * turned toward a heard target, additive fight animation, and finally ossos.fechar(). The shared
 * OssosInerciais is prepared before smoothing and closed last, so the bone edits in between fall
 * inside that bracket.
 */
package com.dragonminez.champions.bosses.coro.cliente;

import com.dragonminez.champions.bosses.coro.CoroCorpoEntity;
import com.dragonminez.champions.bosses.coro.CoroPose;
import com.dragonminez.champions.bosses.coro.CoroVida;
import com.dragonminez.champions.bosses.coro.suave.OssosInerciais;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.champions.fight.client.FightAnimator;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/** GeoModel do corpo do Coro: geo.json + textura + anim.json + o {@link OssosInerciais}. */
public final class CoroCorpoModelo extends GeoModel<CoroCorpoEntity> {
    /**
     * Every entity gets the same three locations; the getters below ignore their argument.
     */
    private static final ResourceLocation GEO = id("geo/entity/coro.geo.json");
    private static final ResourceLocation TEX = id("textures/entity/coro/coro.png");
    private static final ResourceLocation ANIM = id("animations/entity/coro.animation.json");
    /**
     * Empty file list handed to FightAnimator.withFiles as this model's own fallbacks.
     */
    private static final ResourceLocation[] NENHUM = {};

    /**
     * Degree-to-radian factor; torre uses it to turn the 70 degree tilt into a rotation.
     */
    private static final float RAD = (float) Math.PI / 180f;
    /**
     * Offsets for dePe at full strength; each is multiplied by the strength, so at 0.5 the body
     * rises 75 and moves -20 in Z.
     */
    private static final float DE_PE_Y = 150f;
    private static final float DE_PE_Z = -40f;
    private static final float DE_PE_RX = 0.06981317f;
    private static final float DE_PE_COSTELA = 0.2268928f;
    /** Duração da queda das torres, em segundos. */
    private static final float TORRE_CAI_S = 1.8f;

    /**
     * Window in seconds given to suave.clipes and suave.janela when the clip changes or the clock
     * jumps.
     */
    private static final double JANELA_S = 0.4;
    /**
     * Normal duration bounds for ossos.suavizar; the ESTALO pair replaces them early in the
     * silence clip.
     */
    private static final double DUR_MIN = 0.32;
    private static final double DUR_MAX = 0.85;
    private static final double ESTALO_MIN = 0.1;
    private static final double ESTALO_MAX = 0.24;

    /**
     * Time into sino_bate when the unison is due; a clip already 0.4 s in schedules it 0.75 s
     * ahead.
     */
    private static final double SINO_BATE_S = 1.15;

    /**
     * Bone names built once; index i in each array matches index i in the bone handle arrays
     * below.
     */
    private static final String[] N_TUBO = new String[14];
    private static final String[] N_PESC = new String[14];
    private static final String[] N_BOCA_S = new String[14];
    private static final String[] N_BOCA_I = new String[14];
    private static final String[] N_COSTELA = new String[12];
    private static final String[] N_CAUDA = new String[7];
    static {
        for (int i = 0; i < 14; i++) {
            // One suffix per tube is shared by its tube, neck and both mouth bones.
            String t = CoroFxCalc.tubo(i);
            N_TUBO[i] = "tubo_" + t;
            N_PESC[i] = "pesc_" + t;
            N_BOCA_S[i] = "boca_s_" + t;
            N_BOCA_I[i] = "boca_i_" + t;
        }
        // Indexes 0 to 5 are the left ribs and 6 to 11 the right ones, so i = 8 gives
        // "costela_d_2".
        for (int i = 0; i < 12; i++) N_COSTELA[i] = (i < 6 ? "costela_e_" : "costela_d_") + (i % 6);
        for (int i = 0; i < 7; i++) N_CAUDA[i] = "cauda_" + i;
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", path);
    }

    @Override
    public ResourceLocation getModelResource(CoroCorpoEntity animatable) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureResource(CoroCorpoEntity animatable) {
        return TEX;
    }

    @Override
    public ResourceLocation getAnimationResource(CoroCorpoEntity animatable) {
        return ANIM;
    }

    @Override
    public ResourceLocation[] getAnimationResourceFallbacks(CoroCorpoEntity animatable) {
        return FightAnimator.withFiles(NENHUM);
    }

    private final OssosInerciais ossos = new OssosInerciais();
    /**
     * Handles stay null when the model lacks that bone; every use below checks for null first.
     */
    private CoreGeoBone corpo, sino, badalo, torreE, torreD, bocaTE, bocaTD;
    private final CoreGeoBone[] tubo = new CoreGeoBone[14];
    private final CoreGeoBone[] pesc = new CoreGeoBone[14];
    private final CoreGeoBone[] bocaS = new CoreGeoBone[14];
    private final CoreGeoBone[] bocaI = new CoreGeoBone[14];
    private final CoreGeoBone[] costela = new CoreGeoBone[12];
    private final CoreGeoBone[] cauda = new CoreGeoBone[7];

    /** Busca os ossos de novo só quando o osso "corpo" muda (ou ainda não foi achado). */
    private void acharOssos() {
        AnimationProcessor processor = getAnimationProcessor();
        CoreGeoBone achado = processor.getBone("corpo");
        // Returns early only when "corpo" is found and is the same object; while it is missing,
        // every frame repeats the whole search.
        if (achado == corpo && achado != null) return;
        corpo = achado;
        sino = processor.getBone("sino");
        badalo = processor.getBone("badalo");
        torreE = processor.getBone("torre_e");
        torreD = processor.getBone("torre_d");
        bocaTE = processor.getBone("boca_t_e");
        bocaTD = processor.getBone("boca_t_d");
        for (int i = 0; i < 14; i++) {
            tubo[i] = processor.getBone(N_TUBO[i]);
            pesc[i] = processor.getBone(N_PESC[i]);
            bocaS[i] = processor.getBone(N_BOCA_S[i]);
            bocaI[i] = processor.getBone(N_BOCA_I[i]);
        }
        for (int i = 0; i < 12; i++) costela[i] = processor.getBone(N_COSTELA[i]);
        for (int i = 0; i < 7; i++) cauda[i] = processor.getBone(N_CAUDA[i]);
    }

    @Override
    public void setCustomAnimations(CoroCorpoEntity entity, long instanceId,
                                    AnimationState<CoroCorpoEntity> animationState) {
        // Bones come first so every later step edits the current handles.
        acharOssos();
        byte bits = entity.estado();
        long agora = BossQuadro.nanos();
        double dtS = entity.suave.dt(agora);
        FightAnimator.Clip fightClip = FightAnimator.clipFor(entity);
        String anim = entity.clipe();
        boolean levantar = fightClip != null && "animation.coro.levantar".equals(fightClip.name());
        // Standing strength depends on the sopro bit (2), the levantar fight clip and the first 40
        // ticks of life.
        float depe = (float) entity.dePe.passo((bits & 2) != 0,
                levantar, entity.f_19797_ < 40, dtS);
        // At zero strength dePe would add nothing, so it is skipped.
        if (depe > 0f) dePe(depe);
        ossos.preparar(getAnimationProcessor(), ANIM);
        // A nonzero result means the clip changed; 2 also cuts the smoothing short.
        int troca = entity.suave.clipes(fightClip, fightClip != null && fightClip.transition() == 0,
                anim, agora, JANELA_S);

        if (troca == 2) entity.suave.corte();
        if (entity.relogioSaltou()) entity.suave.janela(agora, JANELA_S);
        if (troca != 0) {
            // A fight clip counts from time 0; an entity clip uses its client time.
            agendarUnissono(entity, fightClip != null ? fightClip.name() : anim,
                    fightClip != null ? 0.0 : entity.tempoCliente());
        }

        // Logo no começo do silêncio, a suavização fica mais curta.
        boolean silencio = fightClip == null && "animation.coro.silencio".equals(anim);
        // Within the first 0.6 s of silence the bounds shrink from 0.32–0.85 to 0.1–0.24.
        boolean perto = silencio && entity.tempoCliente() < 0.6;
        ossos.suavizar(entity.suave, perto ? ESTALO_MIN : DUR_MIN, perto ? ESTALO_MAX : DUR_MAX);

        // Bit 4 of the state gates the tower fall.
        if ((bits & 4) != 0) torres(entity);

        // Fase da voz: 2 = calado, 1 = CANTO/GRITO, 0 = o resto.
        int fase = CoroCliente.calado() ? 2
                : ("CANTO".equals(CoroCliente.tempo) || "GRITO".equals(CoroCliente.tempo)) ? 1 : 0;
        CoroVida vida = entity.vida;
        vida.passo(fase, CoroCliente.tuboFechado(), dtS);

        // Necks follow the target only in ouvir without a fight clip; any other clip lets CoroVida
        // drop its listening state.
        if (fightClip == null && "animation.coro.ouvir".equals(anim)) {
            pescocos(entity, dtS);
        } else {
            vida.semOuvir();
        }
        // Runs after pescocos, so the added tube X and Z offsets are not scaled by the neck
        // factor.
        vida(vida);
        // Additive fight motion goes on after all procedural offsets, just before the inertial
        // bones close.
        FightAnimator.applyAdditive(entity, getAnimationProcessor(), animationState.getPartialTick());
        ossos.fechar();
    }

    /** Agenda o uníssono para o momento do bate do sino, descontando o tempo já passado no clipe. */
    private static void agendarUnissono(CoroCorpoEntity entity, String anim, double tempo) {
        // Other clips schedule nothing; past 1.15 s the delay clamps to zero.
        if ("animation.coro.sino_bate".equals(anim)) {
            entity.vida.agendarUnissono(Math.max(0.0, SINO_BATE_S - tempo));
        }
    }

    /** Aplica os movimentos de {@link CoroVida} sobre a pose animada. */
    private void vida(CoroVida vida) {
        for (int i = 0; i < 14; i++) {
            if (tubo[i] != null) {
                tubo[i].setRotX(tubo[i].getRotX() + (float) vida.tuboX[i]);
                tubo[i].setRotZ(tubo[i].getRotZ() + (float) vida.tuboZ[i]);
            }
            // Fechar a boca encolhe a abertura animada.
            float guarda = 1f - (float) vida.fecha[i];
            if (guarda < 0.999f) {
                if (bocaS[i] != null) bocaS[i].setRotX(bocaS[i].getRotX() * guarda);
                if (bocaI[i] != null) bocaI[i].setRotX(bocaI[i].getRotX() * guarda);
            }
        }
        for (int i = 0; i < 12; i++) {
            // O lado direito espelha o sinal.
            if (costela[i] != null)
                costela[i].setRotZ(costela[i].getRotZ() + (i < 6 ? 1f : -1f) * (float) vida.costela[i]);
        }
        for (int i = 0; i < 7; i++) {
            if (cauda[i] != null) cauda[i].setRotY(cauda[i].getRotY() + (float) vida.cauda[i]);
        }
        if (sino != null) sino.setRotX(sino.getRotX() + (float) vida.sino);
        if (badalo != null) badalo.setRotX(badalo.getRotX() + (float) vida.badalo);
    }

    /** Vira cada tubo e pescoço em direção ao alvo ouvido (sem alvo, fator 1). */
    private void pescocos(CoroCorpoEntity entity, double dtS) {
        double[] foco = CoroCliente.alvoOuvido();
        CoroPose pose = entity.pose;
        double dx = 0, dz = 0;
        if (foco != null) {
            dx = pose.ladoDe(foco[0], foco[2]);
            dz = pose.frenteDe(foco[0], foco[2]);
        }
        for (int i = 0; i < CoroPose.bocas(); i++) {
            // Without a focus the factor stays 1; otherwise the target is taken relative to each
            // mouth's own side and front offset.
            double ang = foco == null ? 1.0
                    : CoroFxCalc.giroDoTubo(dx - pose.bocaLado(i), dz - pose.bocaFrente(i));
            // CoroVida turns the target factor into a smoothed one that scales the tube and the
            // neck alike.
            float f = (float) entity.vida.girar(i, ang, dtS);
            girar(tubo[i], f);
            girar(pesc[i], f);
        }
    }

    /** Escala as rotações Y e Z do osso pelo fator. */
    private static void girar(CoreGeoBone b, float f) {
        if (b == null) return;
        // Scaling keeps the animated direction: 0 flattens Y and Z, 1 leaves them as animated.
        b.setRotY(b.getRotY() * f);
        b.setRotZ(b.getRotZ() * f);
    }

    /** Ergue e inclina o corpo e abre as costelas, na proporção da força. */
    private void dePe(float força) {
        if (corpo != null) {
            corpo.setPosY(corpo.getPosY() + DE_PE_Y * força);
            corpo.setPosZ(corpo.getPosZ() + DE_PE_Z * força);
            corpo.setRotX(corpo.getRotX() + DE_PE_RX * força);
        }
        for (int i = 0; i < 12; i++) {
            // Left ribs open by a positive angle and right ribs by a negative one, mirroring the
            // spread.
            if (costela[i] != null) costela[i].setRotZ(costela[i].getRotZ()
                    + (i < 6 ? DE_PE_COSTELA : -DE_PE_COSTELA) * força);
        }
    }

    /** As duas torres caem em {@code TORRE_CAI_S} segundos e depois somem. */
    private void torres(CoroCorpoEntity entity) {
        double t = entity.torresCaindo();
        // A negative time means the towers are not falling.
        if (t < 0) return;
        // At t = 0.9 s, p is 0.5 and f is 0.25; from 1.8 s on, p stays at 1.
        float p = Math.min(1f, (float) t / TORRE_CAI_S);
        float f = p * p; // curva quadrática: começa lenta e acelera
        // Opposite signs tilt the two towers away to mirrored sides.
        torre(torreE, bocaTE, +1f, f, t >= TORRE_CAI_S);
        torre(torreD, bocaTD, -1f, f, t >= TORRE_CAI_S);
    }

    private static void torre(CoreGeoBone casa, CoreGeoBone boca, float lado, float f, boolean fim) {
        if (casa == null) return;
        // Ao fim da queda esconde a torre e a boca dela.
        casa.setHidden(fim);
        if (boca != null) boca.setHidden(fim);
        if (fim) return;
        // At f = 1 the tower has tilted 70 degrees and dropped 420 units.
        casa.setRotZ(casa.getRotZ() + lado * 70f * RAD * f);
        casa.setPosY(casa.getPosY() - 420f * f);
    }
}
