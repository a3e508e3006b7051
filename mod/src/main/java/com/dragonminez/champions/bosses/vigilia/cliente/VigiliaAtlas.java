/*
 * Holds the two effect textures used by the boss's client visuals and the rectangles cut from each
 * one. The rectangles are fractions of the whole image, from 0 to 1, in the order {u0, v0, u1,
 * v1}. The SOMA_ cuts index into TEX_SOMA, and the ALFA_ cuts index into TEX_ALFA.
 */
package com.dragonminez.champions.bosses.vigilia.cliente;

import net.minecraft.resources.ResourceLocation;

/**
 * As duas imagens de efeito dela e os recortes de cada uma.
 *
 * <p>Formato UV: {@code {u0, v0, u1, v1}}.
 */
final class VigiliaAtlas {

    /**
     * Only holds constants and is never instantiated.
     */
    private VigiliaAtlas() {}

    // soma
    static final ResourceLocation TEX_SOMA = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/entity/vigilia/vfx/vigilia_vfx_soma.png");
    // alfa
    static final ResourceLocation TEX_ALFA = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/entity/vigilia/vfx/vigilia_vfx.png");

    /**
     * Spans the full image width along a thin top strip. ALFA_IRIS uses the identical rectangle in
     * the other image.
     */
    static final float[] SOMA_NEB        = {0.0F, 0.00390625F, 1.0F, 0.12890625F};
    /**
     * The four wing cuts share one vertical band and sit side by side. Each is 0.0625 wide.
     */
    static final float[] SOMA_ASA        = {0.00390625F, 0.13671875F, 0.06640625F, 0.38671875F};
    static final float[] SOMA_ASA_PONTA  = {0.07421875F, 0.13671875F, 0.13671875F, 0.38671875F};
    static final float[] SOMA_HALO_ASA   = {0.14453125F, 0.13671875F, 0.20703125F, 0.38671875F};
    static final float[] SOMA_HALO_ASA_PONTA = {0.21484375F, 0.13671875F, 0.27734375F, 0.38671875F};

    /**
     * SOL_LUZ and SOL_CHAMAS are equal 0.25 by 0.25 squares, and this row shares one top edge.
     */
    static final float[] SOMA_SOL_LUZ    = {0.00390625F, 0.3984375F, 0.25390625F, 0.6484375F};
    static final float[] SOMA_SOL_CHAMAS = {0.26171875F, 0.3984375F, 0.51171875F, 0.6484375F};
    static final float[] SOMA_HALO       = {0.51953125F, 0.3984375F, 0.58203125F, 0.4609375F};
    static final float[] SOMA_OLHO       = {0.58984375F, 0.3984375F, 0.71484375F, 0.5234375F};
    static final float[] SOMA_CONE       = {0.72265625F, 0.3984375F, 0.75390625F, 0.4296875F};
    static final float[] SOMA_AUR        = {0.76171875F, 0.3984375F, 0.77734375F, 0.6484375F};

    static final float[] ALFA_IRIS       = {0.0F, 0.00390625F, 1.0F, 0.12890625F};
    static final float[] ALFA_SOL_MIOLO  = {0.00390625F, 0.13671875F, 0.50390625F, 0.63671875F};
    static final float[] ALFA_ASA        = {0.56640625F, 0.13671875F, 0.62890625F, 0.38671875F};
    static final float[] ALFA_ASA_PONTA  = {0.63671875F, 0.13671875F, 0.69921875F, 0.38671875F};
    static final float[] ALFA_AUR        = {0.70703125F, 0.13671875F, 0.72265625F, 0.38671875F};
    static final float[] ALFA_HALO       = {0.7421875F, 0.13671875F, 0.8046875F, 0.19921875F};
    /**
     * Shares the top edge of the wing cuts and sits just left of ALFA_ASA.
     */
    static final float[] ALFA_CONE       = {0.51953125F, 0.13671875F, 0.55078125F, 0.16796875F};
}
