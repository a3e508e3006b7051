package com.dragonminez.champions.desafios.tematicas.ls.cliente;

import net.minecraft.world.phys.Vec3;

/**
 * O que {@code LsMundo} precisa para desenhar no mundo sem conhecer o cliente
 * ({@code PoseStack}, buffers, câmera, itens).
 *
 * <ul>
 *   <li>{@link #quad}: uma face num dos formatos {@link #LUZ}, {@link #VEU},
 *       {@link #CHAO_LUZ} ou {@link #CHAO_VEU}.</li>
 *   <li>{@link #esferaDoDragao}: a esfera do dragão.</li>
 *   <li>{@link #gosma}: um pedaço de gosma.</li>
 *   <li>{@link #prato}: um prato com comida e cúpula.</li>
 * </ul>
 */
public interface LsPincel {

    /** Formato de luz. */
    int LUZ = 0;
    /** Formato de véu. */
    int VEU = 1;
    /** Formato de luz no chão. */
    int CHAO_LUZ = 2;
    /** Formato de véu no chão. */
    int CHAO_VEU = 3;

    /** A posição do olho da câmera. */
    Vec3 olho();

    /** Para onde a câmera olha. */
    Vec3 frente();

    /** O "cima" da câmera no mundo. */
    Vec3 cima();

    /** Uma face de quatro vértices no formato {@code fmt}, com uma cor por vértice. */
    void quad(int fmt, Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4, int c1, int c2, int c3, int c4);

    /**
     * A esfera do dragão em {@code centro}, com tamanho {@code raio} e girada por
     * {@code nasceu}; {@code verso} pede a pedra por cima.
     */
    void esferaDoDragao(Vec3 centro, double raio, int cor, float bandas, float grau, float tempo,
                         float nasceu, boolean verso);

    /** Um pedaço de gosma em {@code centro}, com a cor e a semente dadas. */
    void gosma(Vec3 centro, double raio, float crescimento, int cor, int semente);

    /** Um prato com a comida de id {@code itemId}. */
    void prato(Vec3 centro, String itemId, float contentamento, float abertura);
}
