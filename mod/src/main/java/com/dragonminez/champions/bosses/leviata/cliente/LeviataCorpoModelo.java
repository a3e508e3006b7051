/*
 * Poses the Leviata body bones every frame in layers, all driven by the entity's choreography
 * output `saida` (tv, vida, boca, kEsp, abre, treme). If FightAnimator owns the pose the method
 * returns at once. Otherwise it first blends toward the xTodos table pose. It then adds sinusoidal
 * and LeviataVida offsets to antennae, whiskers, vertebrae, head, limbs, tail fingers and jaws.
 * When the choreography uses the rig, the current rotations go through the entity's rig and are
 * written back. FightAnimator's additive layer comes last. Bone-name arrays are built once in
 * static blocks, and any bone missing from the model is skipped.
 */
package com.dragonminez.champions.bosses.leviata.cliente;

import com.dragonminez.champions.bosses.leviata.LeviataCoreo;
import com.dragonminez.champions.bosses.leviata.LeviataCorpoEntity;
import com.dragonminez.champions.bosses.leviata.LeviataRig;
import com.dragonminez.champions.bosses.leviata.LeviataVida;
import com.dragonminez.champions.bossfight.client.BossOssos;
import com.dragonminez.champions.fight.client.FightAnimator;

import java.util.Collection;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

// Animação do Leviata: mistura a pose da tabela xTodos conforme a saída da coreografia e
// soma movimentos procedurais (antenas, bigodes, vértebras, cabeça, patas, dedos da cauda,
// mandíbulas). Nos momentos de rig, a coreografia escreve as rotações finais dos ossos.
public final class LeviataCorpoModelo extends GeoModel<LeviataCorpoEntity> {

    private static final ResourceLocation GEO = id("geo/entity/leviata.geo.json");
    private static final ResourceLocation TEX = id("textures/entity/leviata/leviata.png");
    private static final ResourceLocation ANIM = id("animations/entity/leviata.animation.json");
    private static final ResourceLocation[] NENHUM = new ResourceLocation[0];

    // Mandíbulas externas (nomes do .geo).
    private static final String[] MAND = {
            "mandibula_sup_r", "mandibula_sup_l", "mandibula_inf_l", "mandibula_inf_r"
    };
    /**
     * Opening angles (X, Y) for each jaw, in MAND order. Entries 0 and 2 have X and Y of the same
     * sign and follow the `aberto` curve; entries 1 and 3 have opposite signs and follow `fechado`
     * (see the selection below).
     */
    private static final float[][] ABRE = {{0.20f, 0.24f}, {0.20f, -0.24f}, {-0.26f, -0.26f}, {-0.26f, 0.26f}};
    /**
     * Each ±1 entry is used both as a phase offset and as the sign of the Y vibration, so jaws 0
     * and 2 shake against jaws 1 and 3.
     */
    private static final float[] TREME = {1.0f, -1.0f, 1.0f, -1.0f};

    private static final String[][] ANTENA = new String[2][5];
    private static final String[][] BIGODE = new String[2][3];
    private static final String[] VERTEBRA = new String[24];
    // Braços e antebraços, indexados como LeviataRig.BRACOS.
    private static final String[] BRACO = new String[4];
    private static final String[] ANTEBRACO = new String[4];

    static {
        for (int lado = 0; lado < 2; lado++) {
            String s = lado == 0 ? "l" : "r";
            for (int i = 1; i <= 5; i++) ANTENA[lado][i - 1] = "antena_" + s + "_" + i;
            for (int i = 1; i <= 3; i++) BIGODE[lado][i - 1] = "bigode_" + s + "_" + i;
        }
        // Numbers below ten are zero-padded, so the names run vertebra_01 … vertebra_09,
        // vertebra_10 … vertebra_24.
        for (int i = 1; i <= 24; i++) VERTEBRA[i - 1] = "vertebra_" + (i < 10 ? "0" : "") + i;
        for (int s = 0; s < 4; s++) {
            // Only indices 0–3 of LeviataRig.BRACOS are read, so BRACO[s] and ANTEBRACO[s] name
            // the shoulder and forearm of the same limb.
            BRACO[s] = "braco_" + LeviataRig.BRACOS[s];
            ANTEBRACO[s] = "antebraco_" + LeviataRig.BRACOS[s];
        }
    }
    // Dedos da cauda: 5 dedos com 3 falanges cada.
    private static final String[][] DEDO_CAUDA = new String[5][3];

    static {
        for (int i = 1; i <= 5; i++)
            for (int f = 1; f <= 3; f++) DEDO_CAUDA[i - 1][f - 1] = "dedo_cauda_" + i + "_" + f;
    }

    /**
     * Scratch output reused for every bone when rig.eulerDe reads the rig's result back. It must
     * not be held between calls.
     */
    private final double[] euler = new double[3];
    private final BossOssos ossos = new BossOssos();

    private static ResourceLocation id(String p) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", p);
    }

    @Override
    public ResourceLocation getModelResource(LeviataCorpoEntity o) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureResource(LeviataCorpoEntity o) {
        return TEX;
    }

    @Override
    public ResourceLocation getAnimationResource(LeviataCorpoEntity o) {
        return ANIM;
    }

    @Override
    public ResourceLocation[] getAnimationResourceFallbacks(LeviataCorpoEntity o) {
        // The fallback list is whatever FightAnimator.withFiles returns for an empty array.
        return FightAnimator.withFiles(NENHUM);
    }

    @Override
    public void setCustomAnimations(LeviataCorpoEntity o, long tick, AnimationState<LeviataCorpoEntity> state) {
        // Quando o FightAnimator controla a pose, não posamos manualmente aqui.
        if (FightAnimator.ownsPose(o)) return;
        LeviataCoreo.Saida s = o.saida;
        final BossOssos ovos = ossos;
        // Every bone edit in this method happens between ovos.comecar and ovos.terminar on the
        // same registered-bone collection, so new steps belong inside that window.
        ovos.comecar(getAnimationProcessor().getRegisteredBones());

        // Mistura rumo à pose da tabela xTodos, na fração dada pela boca.
        float idle = (float) s.boca;
        // Runs before every additive layer, so the procedural offsets below sit on top of the
        // blended pose instead of being pulled back toward the table.
        misturarX(idle);

        float t = (float) s.tv;
        float p = (float) s.vida; // máscara de vida

        // Antenas e bigodes: balanço senoidal, com fase diferente por lado.
        for (int lado = 0; lado < 2; lado++) {
            float tipo = lado == 0 ? 1f : -1f; // espelha pro balanço ir pra fora
            float faseA = lado == 0 ? 0f : 1.3f;
            float faseB = lado == 0 ? 2.1f : 0f;
            for (int i = 1; i <= 5; i++) {
                CoreGeoBone f = getAnimationProcessor().getBone(ANTENA[lado][i - 1]);
                if (f == null) continue;
                float fase = t * 0.85f - i * 0.62f + faseA;
                // Amplitude grows toward the tip. Antenna 1 gets (0.018+0.016)·p = 0.034·p,
                // antenna 5 gets 0.098·p, and p = 0 freezes all swaying.
                float a = (0.018f + 0.016f * i) * p;
                f.setRotX(f.getRotX() + (float) Math.sin(fase) * a);
                f.setRotY(f.getRotY() + (float) Math.cos(fase * 0.77f + 0.6f) * a * 0.85f * tipo);
            }
            for (int i = 1; i <= 3; i++) {
                CoreGeoBone b = getAnimationProcessor().getBone(BIGODE[lado][i - 1]);
                if (b == null) continue;
                float fase = t * 1.25f - i * 0.8f + faseB;
                float a = (0.03f + 0.03f * i) * p;
                b.setRotX(b.getRotX() + (float) Math.sin(fase) * a);
                b.setRotZ(b.getRotZ() + (float) Math.cos(fase * 0.9f) * a * 0.7f * tipo);
            }
        }

        // Corpo: ondulação por vértebra somada à vida de LeviataVida, atenuada por kEsp.
        double kEsp = 1.0 - Math.min(1.0, s.kEsp);
        // The kEsp computed above turns s.kEsp 0.3 into 0.7 and any s.kEsp of 1 or more into 0
        // before it reaches LeviataVida.
        for (int i = 1; i <= 24; i++) {
            CoreGeoBone v = getAnimationProcessor().getBone(VERTEBRA[i - 1]);
            if (v == null) continue;
            // The ripple weight rises along the spine: vertebra 1 gets 0.0035·p·0.45 ≈ 0.0016·p,
            // vertebra 24 gets 0.0035·p·1.6 = 0.0056·p.
            float wave = 0.0035f * p * (0.4f + i * 0.05f);
            v.setRotY(v.getRotY() + (float) Math.sin(t * 0.42f - i * 0.33f) * wave
                    + (float) LeviataVida.vertebraY(i, s.tv, s.vida, kEsp));
            v.setRotX(v.getRotX() + (float) Math.sin(t * 0.31f - i * 0.27f + 1.2f) * wave * 0.6f
                    + (float) LeviataVida.vertebraX(i, s.tv, s.vida, kEsp));
        }
        // Cabeça (aditivo): respiração lenta + meneio.
        CoreGeoBone cab = getAnimationProcessor().getBone("cabeca");
        if (cab != null) {
            cab.setRotX(cab.getRotX() + (float) Math.sin(t * 0.8f) * 0.006f * p
                    + (float) LeviataVida.cabecaX(s.tv, s.vida));
            cab.setRotZ(cab.getRotZ() + (float) Math.sin(t * 0.53f + 0.7f) * 0.004f * p);
        }

        // Patas: ombro em Z e antebraço em X, ambos vindos de LeviataVida.
        for (int s0 = 0; s0 < 4; s0++) {
            CoreGeoBone ombro = getAnimationProcessor().getBone(BRACO[s0]);
            CoreGeoBone ante = getAnimationProcessor().getBone(ANTEBRACO[s0]);
            if (ombro != null)
                ombro.setRotZ(ombro.getRotZ() + (float) LeviataVida.ombroZ(s0, s.tv, s.vida));
            if (ante != null)
                ante.setRotX(ante.getRotX() + (float) LeviataVida.antebracoX(s0, s.tv, s.vida));
        }

        // Dedos da cauda.
        for (int i = 1; i <= 5; i++)
            for (int f = 1; f <= 3; f++) {
                CoreGeoBone d = getAnimationProcessor().getBone(DEDO_CAUDA[i - 1][f - 1]);
                if (d != null)
                    d.setRotX(d.getRotX() + (float) LeviataVida.dedoCaudaX(i, f, s.tv, s.vida));
            }

        float abre = (float) s.abre;
        float treme = (float) s.treme;
        // With abre at 0 the jaws are only touched when treme is noticeable; when both are idle
        // the block is skipped entirely.
        if (abre != 0f || treme > 0.001f) {
            float fechado = (float) LeviataCoreo.su((abre - 0.08f) * 1.15f);
            float aberto = (float) LeviataCoreo.su(abre * 1.15f);
            // The sign of abre sets the direction. Negative abre flips every opening angle, and
            // abre = 0 gives dir = 0, leaving only the tremor.
            float dir = Math.signum(abre);

            for (int s2 = 0; s2 < 4; s2++) {
                CoreGeoBone b = getAnimationProcessor().getBone(MAND[s2]);
                if (b == null) continue;
                float ax = ABRE[s2][0];
                float ay = ABRE[s2][1];
                // Same-sign pairs take `aberto` and mixed-sign pairs take `fechado`. For example,
                // jaw 1 {0.20, −0.24} uses `fechado`, whose argument is shifted by 0.08.
                float dDeltas = (ax > 0f) == (ay > 0f) ? aberto : fechado;
                ax *= dDeltas * dir;
                ay *= dDeltas * dir;

                float diferenca = TREME[s2];
                // The fast sine (97 for X, 83 for Y) scales linearly with treme, so treme = 1
                // gives at most 0.016 rad on X and 0.014 rad on Y.
                float guiso = (float) Math.sin(t * 97f + diferenca) * 0.016f * treme;
                float vibY = (float) Math.sin(t * 83f + diferenca * 2f) * 0.014f * treme;
                b.setRotX(b.getRotX() + ax + guiso);
                b.setRotY(b.getRotY() + ay + vibY * diferenca);
            }
        }

        // Small and inner jaws keep moving even without tremor, at a quarter of their amplitude
        // (see mexer).
        mexer("mini_mandibula_1", t, 7.3f, 0.20f, treme);
        mexer("mini_mandibula_2", t, 8.7f, 0.20f, treme);
        mexer("mini_mandibula_3", t, 6.1f, 0.20f, treme);
        mexer("mandibula_interna", t, 3.1f, 0.07f, treme);

        // Rig: passa as rotações atuais ao rig, aplica a coreografia e escreve o resultado
        // de volta nos ossos (o osso 0 não é reescrito).
        if (LeviataCoreo.usaRig(s)) {
            LeviataRig rig = o.rig;
            // Every rig bone, index 0 included, is loaded from the fully layered current rotations
            // before the choreography runs. The loops expect LeviataRig.NOMES to hold at least 38
            // names.
            for (int k = 0; k < 38; k++) {
                CoreGeoBone b = getAnimationProcessor().getBone(LeviataRig.NOMES[k]);
                if (b != null) rig.euler(k, b.getRotX(), b.getRotY(), b.getRotZ());
            }
            // aplicar works on the rig alone; bones change only in the write-back loop that
            // follows.
            o.coreo.aplicar(rig, s);
            // The write-back sets absolute rotations, replacing every earlier layer on these
            // bones. Only FightAnimator's layer below still adds on top.
            for (int k = 1; k < 38; k++) {
                CoreGeoBone b = getAnimationProcessor().getBone(LeviataRig.NOMES[k]);
                if (b != null) {
                    rig.eulerDe(k, euler);
                    b.setRotX((float) euler[0]);
                    b.setRotY((float) euler[1]);
                    b.setRotZ((float) euler[2]);
                }
            }
        }

        // Animação de combate ativa (FightAnimator), aplicada por cima de tudo.
        FightAnimator.applyAdditive(o, getAnimationProcessor(), state.getPartialTick());

        // Closes the window opened by comecar; it must stay after FightAnimator's layer.
        ovos.terminar(getAnimationProcessor().getRegisteredBones());
    }

    // Blend x = base + fração×(x_all − base).
    private void misturarX(float fracao) {
        // A zero or negative fraction leaves the pose untouched. A fraction of 1 snaps to the
        // table; 0.5 moves rotX 0.2 toward 1.0 to give 0.6.
        if (fracao <= 0f) return;
        Map<String, float[]> xTodos = LeviataRig.tabela().xTodos;
        for (CoreGeoBone b : (Collection<CoreGeoBone>) (Collection) getAnimationProcessor().getRegisteredBones()) {
            float[] tod = xTodos.get(b.getName());
            if (tod == null) continue;
            b.setRotX(b.getRotX() + (tod[0] - b.getRotX()) * fracao);
            b.setRotY(b.getRotY() + (tod[1] - b.getRotY()) * fracao);
            b.setRotZ(b.getRotZ() + (tod[2] - b.getRotZ()) * fracao);
            // Position is blended only when the table entry is longer than 3, and indices 3–5 are
            // then read as X, Y, Z.
            if (tod.length > 3) {
                b.setPosX(b.getPosX() + (tod[3] - b.getPosX()) * fracao);
                b.setPosY(b.getPosY() + (tod[4] - b.getPosY()) * fracao);
                b.setPosZ(b.getPosZ() + (tod[5] - b.getPosZ()) * fracao);
            }
        }
    }

    private void mexer(String nome, float t, float hz, float amp, float treme) {
        CoreGeoBone b = getAnimationProcessor().getBone(nome);
        // The amplitude factor is 0.25 + treme. A mini jaw (amp 0.20) swings ±0.05 rad at rest and
        // ±0.25 rad at treme = 1.
        if (b != null) b.setRotX(b.getRotX() + (float) Math.sin(t * hz + hz) * amp * (0.25f + treme));
    }

}
