package com.dragonminez.champions.arenas.comum;

import java.util.List;

import net.minecraft.world.phys.AABB;

/**
 * Geometria da arena pilar.
 */
public final class ArenasPilar {

    private ArenasPilar() {}

    /**
     * Distancia horizontal ate a caixa valida mais proxima: 0 se dentro de alguma, infinito se nao ha caixas.
     */
    public static double distanciaFora(List<AABB> validas, double x, double z) {
        // With no boxes, no position counts as inside.
        if (validas == null || validas.isEmpty()) {
            return Double.POSITIVE_INFINITY;
        }
        double melhor = Double.POSITIVE_INFINITY;
        for (AABB a : validas) {
            // dx is the gap to the box along x, and 0 when x lies between its two x bounds; dz
            // works the same way along z.
            double dx = x < a.f_82288_ ? a.f_82288_ - x : x > a.f_82291_ ? x - a.f_82291_ : 0;
            double dz = z < a.f_82290_ ? a.f_82290_ - z : z > a.f_82293_ ? z - a.f_82293_ : 0;
            // A point inside one box ends the search, since no distance can be smaller.
            if (dx == 0 && dz == 0) {
                return 0; // dentro
            }
            // Straight-line distance to the nearest edge or corner. Example: dx 3, dz 4 gives 5.
            melhor = Math.min(melhor, Math.hypot(dx, dz));
        }
        return melhor;
    }

    /**
     * Caixa do piso no passo {@code passo} de {@code passos}: encolhe em x/z para o centro ate a fracao {@code minimo}
     * do tamanho original; a altura fica.
     */
    public static AABB encolher(AABB piso, int passo, int passos, double minimo) {
        if (piso == null || passos <= 0) {
            return piso;
        }
        // t is clamped to 0..1, so a passo past passos stays at the minimum size. minimo is
        // clamped too.
        double t = Math.max(0, Math.min(1, (double) passo / passos));
        // Example: passo 2, passos 4, minimo 0.5 gives t 0.5 and f 0.75, so a floor 20 wide
        // becomes 15 wide about the same centre.
        double f = 1 - t * (1 - Math.max(0, Math.min(1, minimo)));
        double cx = (piso.f_82288_ + piso.f_82291_) / 2, cz = (piso.f_82290_ + piso.f_82293_) / 2;
        double hx = (piso.f_82291_ - piso.f_82288_) / 2 * f, hz = (piso.f_82293_ - piso.f_82290_) / 2 * f;
        return new AABB(cx - hx, piso.f_82289_, cz - hz, cx + hx, piso.f_82292_, cz + hz);
    }
}
