package com.dragonminez.champions.combat.furia.client;

import com.dragonminez.champions.fight.client.FightAnimator;

import net.minecraft.resources.ResourceLocation;

/**
 * Os clipes do {@code furia.animation.json} e as camadas aditivas da Fúria.
 */
public final class FuriaClipes {

    private FuriaClipes() { }

    /** Arquivo de animações da Fúria. */
    public static final ResourceLocation ANIMATIONS =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/races/furia.animation.json");

    // --- clipes (dentro de {@link #ANIMATIONS}) ---

    public static final String CARGA = "combat.fur_carga";         // carregamento no chão
    /**
     * carga(true) picks this name, so it must match the clip in ANIMATIONS exactly.
     */
    public static final String CARGA_AR = "combat.fur_carga_ar";    // carregamento no ar
    public static final String ROMPANTE = "combat.fur_rompante";
    public static final String QUEBRA = "combat.fur_quebra";
    public static final String FIM = "combat.fur_fim";
    public static final String TREMOR = "combat.fur_tremor";
    public static final String BATIDA = "combat.fur_batida";

    // Durações dos clipes, na mesma unidade dos tempos das chaves abaixo.
    public static final int DUR_CARGA = 40;
    public static final int DUR_CARGA_AR = 40;
    public static final int DUR_ROMPANTE = 16;
    /**
     * Each duration equals the time of the last key in its table (QUEBRA 9, FIM 24, TREMOR 8,
     * BATIDA 6), so change both together.
     */
    public static final int DUR_QUEBRA = 9;
    public static final int DUR_FIM = 24;
    public static final int DUR_TREMOR = 8;
    public static final int DUR_BATIDA = 6;

    // Prioridades dos clipes.
    public static final int CARGA_PRIO = 8;
    public static final int ROMPANTE_PRIO = 26;

    // Transições de entrada dos clipes.
    public static final int CARGA_TRANS = 5;
    public static final int ROMPANTE_TRANS = 2;

    /**
     * O loop de carregamento: no chão ou no ar, conforme {@code noAr}, com a camada aditiva ligada.
     */
    public static FightAnimator.Clip carga(boolean noAr) {
        // Ground and air loops share the same transition and duration (40), so noAr only changes
        // which clip name is played.
        return FightAnimator.loop(noAr ? CARGA_AR : CARGA, CARGA_TRANS).withAdditive();
    }

    public static FightAnimator.Clip rompante() {
        // Unlike carga, this clip uses hold and has no additive layer.
        return FightAnimator.hold(ROMPANTE, ROMPANTE_TRANS);
    }

    // --- Camadas ADITIVAS ---

    // Ossos das camadas aditivas, na ordem das colunas das chaves.
    public static final String[] OSSOS = {"waist", "head", "right_arm", "left_arm"};

    /**
     * O sacode da quebra da hiper armadura, aditivo por cima do que estiver tocando.
     */
    private static final float[][] QUEBRA_CHAVES = {
            /* tempo  cintura(x y z)  cabeça(x y z)   braço dir(x y z)  braço esq(x y z) */
            {0.0f,  0f,  0f,  0f,   0f,  0f,  0f,   0f,  0f,  0f,   0f,  0f,  0f},
            {1.5f, -7f,  0f,  2f,   9f,  0f,  -3f,  8f,  0f,  16f,  8f,  0f,  -16f},
            {4.0f, -4f,  0f,  1f,   3f,  0f,  -1f,  -6f, 0f,  5f,   -6f, 0f,  -5f},
            {9.0f,  0f,  0f,  0f,   0f,  0f,  0f,   0f,  0f,  0f,   0f,  0f,  0f}};

    /**
     * Every key row has 13 columns: the time, then x y z for each bone of OSSOS in that order. The
     * first and last rows are all zeros, so the layer adds no offset when it starts or ends.
     */
    public static FightAnimator.Additive quebra() {
        // OSSOS and the keys are copied on every call, so a caller that edits its Additive never
        // changes the shared tables or another caller's layer.
        return new FightAnimator.Additive(OSSOS.clone(), copia(QUEBRA_CHAVES));
    }
    /**
     * O sacode do FIM. O braço esquerdo gira ao contrário do direito.
     */
    private static final float[][] FIM_CHAVES = {
            /* tempo  cintura(x y z)   cabeça(x y z)    braço dir(x y z)   braço esq(x y z) */
            {0.0f,  0f,  0f,  0f,   0f,  0f,  0f,    0f,  0f,  0f,   0f,  0f,  0f},
            {4.0f,  2f,  0f,  0f,   3f,  0f,  0f,   -2f,  0f,  2f,  -2f,  0f, -2f},
            {11f,  -8f,  0f,  0f,  -9f,  0f,  0f,    5f,  0f, -4f,   5f,  0f,  4f},
            {17f,  -6f,  0f,  0f,  -6f,  0f,  0f,    4f,  0f, -3f,   4f,  0f,  3f},
            {24f,   0f,  0f,  0f,   0f,  0f,  0f,    0f,  0f,  0f,   0f,  0f,  0f}};

    public static FightAnimator.Additive fim() {
        return new FightAnimator.Additive(OSSOS.clone(), copia(FIM_CHAVES));
    }

    /**
     * A vibração do tremor: tronco, cabeça e braços tremem com amplitude pequena, já que a
     * camada soma na animação que estiver tocando.
     */
    private static final float[][] TREMOR_CHAVES = {
            /* tempo  cintura(x y z)   cabeça(x y z)    braço dir(x y z)   braço esq(x y z) */
            {0.0f,  0.0f,0f,0f,   0.0f,0f,0f,    0.0f,0f,0f,   0.0f,0f,0f},
            {1.0f,  1.2f,0f,-0.6f,-1.0f,0.8f,0f, 1.5f,0f,-0.8f,-1.3f,0f,0.9f},
            {2.0f, -0.9f,0f,0.9f, 1.4f,-0.4f,0f,-1.1f,0f,1.2f, 0.8f,0f,-1.4f},
            {3.0f,  0.6f,0f,-1.0f,-0.5f,-0.9f,0f,0.9f,0f,-1.4f,1.2f,0f,0.7f},
            {4.0f, -1.3f,0f,0.4f, 0.8f,1.3f,0f,-1.5f,0f,0.6f,-1.5f,0f,1.0f},
            {5.0f,  1.0f,0f,0.7f,-1.4f,-0.6f,0f,0.4f,0f,1.0f, 1.1f,0f,-1.2f},
            {6.0f, -0.4f,0f,-1.1f,0.9f,-0.7f,0f,1.1f,0f,-1.2f,-0.6f,0f,0.4f},
            {7.0f, -0.2f,0f,0.7f,-0.2f,0.5f,0f,-1.3f,0f,0.6f, 0.3f,0f,-0.4f},
            {8.0f,  0f,  0f,  0f,   0f,  0f,  0f,    0f,  0f,  0f,   0f,  0f,  0f}};

    public static FightAnimator.Additive tremor() {
        return new FightAnimator.Additive(OSSOS.clone(), copia(TREMOR_CHAVES));
    }

    /**
     * O tranco da batida: um golpe curto no corpo, com um eco menor logo depois.
     */
    private static final float[][] BATIDA_CHAVES = {
            /* tempo  cintura(x y z)   cabeça(x y z)    braço dir(x y z)   braço esq(x y z) */
            {0.0f,  0f,  0f,  0f,   0f,  0f,  0f,    0f,  0f,  0f,   0f,  0f,  0f},
            {1.0f,  2f,  0f,  0f,   1.5f,0f,  0f,    1f,  0f,  2f,   1f,  0f, -2f},
            {2.0f,  0.4f,0f,  0f,   0.3f,0f,  0f,    0.2f,0f,  0.4f, 0.2f,0f,-0.4f},
            {3.0f,  1.2f,0f,  0f,   0.9f,0f,  0f,    0.6f,0f,  1.2f, 0.6f,0f,-1.2f},
            {6.0f,  0f,  0f,  0f,   0f,  0f,  0f,    0f,  0f,  0f,   0f,  0f,  0f}};

    public static FightAnimator.Additive batida() {
        return new FightAnimator.Additive(OSSOS.clone(), copia(BATIDA_CHAVES));
    }

    /** Cópia profunda das chaves, pra quem recebe não alterar as tabelas. */
    private static float[][] copia(float[][] chaves) {
        float[][] out = new float[chaves.length][];
        // Cloning each row is a full copy, since the rows hold only floats.
        for (int i = 0; i < chaves.length; i++) out[i] = chaves[i].clone();
        return out;
    }
}
