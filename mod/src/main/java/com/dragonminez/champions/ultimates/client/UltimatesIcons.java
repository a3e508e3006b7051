/*
 * Maps ultimate ids to cells of two 4x4 icon sheets, one lit and one locked, and draws those cells
 * through LinhagemPincel. celula turns an id into a cell index, and null or unlisted ids fall to
 * the emblem cell that follows the listed ids. desenhar draws a whole cell from either sheet,
 * while face draws a cropped inner square from the lit sheet only.
 */
package com.dragonminez.champions.ultimates.client;

import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Central icon resolver for Ultimate-Tree cards. Keeps sheet coordinates out of renderers. */
public final class UltimatesIcons {

    public static final ResourceLocation ACESO =
            new ResourceLocation("dragonminez", "textures/gui/ultimate_tree/icones.png");
    public static final ResourceLocation BLOQUEADO =
            new ResourceLocation("dragonminez", "textures/gui/ultimate_tree/icones_bloqueado.png");

    /* Order must stay synchronized with both 4x4 sheets. */
    public static final List<String> ORDEM = List.of(
            "burst_rush_ultimate", "hellzone_grenade_ultimate", "wolf_fang_ultimate",
            "point_blank_kamehameha_ultimate", "meteor_combo_ultimate", "big_bang_ultimate",
            "infinity_flasher_ultimate", "teleport_kamehameha", "instant_rush_ultimate",
            "ultimate_dragon_fist", "supernova_ultimate", "ultimate_super_genki_dama");

    /**
     * With twelve ids listed, the emblem is cell 12, the first cell of the sheet's last row.
     */
    public static final int EMBLEMA = ORDEM.size();

    private UltimatesIcons() {}

    public static int celula(String id) {
        int i = id == null ? -1 : ORDEM.indexOf(id);
        return i < 0 ? EMBLEMA : i;
    }

    public static void desenhar(LinhagemPincel p, int celula, int x, int y, int t,
                                boolean aceso, float a) {
        // Cells are clamped to 0..15, and each one is 64 px of a 256 px sheet, so 0.25 in UV; cell
        // 5 sits at column 1, row 1, giving u0 = v0 = 0.25.
        int c = Math.max(0, Math.min(15, celula));
        float u0 = (c % 4) * 64 / 256f, v0 = (c / 4) * 64 / 256f;
        p.tex(aceso ? ACESO : BLOQUEADO, x, y, x + t, y + t,
                u0, v0, u0 + 0.25f, v0 + 0.25f, LinhagemPincel.alpha(0xFFFFFF, a), false);
    }

    public static void face(LinhagemPincel p, int celula, int x, int y, int t, float a) {
        int c = Math.max(0, Math.min(15, celula));
        // The face crop skips a 7 px border and takes a 50 px square; for cell 5, u0 = (64 + 7) /
        // 256.
        float u0 = (c % 4 * 64 + 7) / 256f, v0 = (c / 4 * 64 + 7) / 256f;
        float s = 50f / 256f;
        p.tex(ACESO, x, y, x + t, y + t, u0, v0, u0 + s, v0 + s, LinhagemPincel.alpha(0xFFFFFF, a), false);
    }
}
