/*
 * Converts a valve pivot from a hull model's local pixel coordinates into world coordinates,
 * rotating it by the given yaw around the hull origin and dividing by 16.
 */
package com.dragonminez.champions.invasao.visual;

import net.minecraft.world.phys.Vec3;

/**
 * Geometria dos cascos: pivôs das válvulas de cada tipo, em pixels do modelo (1/16 de bloco).
 */
public final class CascoGeometria {

    private static final Vec3[] FAROL = {
        new Vec3(0.0, 33.0, -123.0),
        new Vec3(-106.5211, 33.0, 61.5),
        new Vec3(106.5211, 33.0, 61.5),
    };
    private static final Vec3[] CANHAO = {
        new Vec3(55.9888, 33.0, 0.0),
        new Vec3(-55.9888, 33.0, 0.0),
        new Vec3(0.0, 33.0, 55.9888),
    };
    private static final Vec3[] GERADOR = {
        new Vec3(-58.0, 34.0, 0.0),
        new Vec3(58.0, 34.0, 0.0),
    };

    private CascoGeometria() {}

    /** Pivô da válvula no mundo, yaw aplicado. */
    public static Vec3 valvula(String casco, int indice, double x, double y, double z, float y0) {
        // An index outside the chosen table throws ArrayIndexOutOfBoundsException; farol and
        // canhao have three valves each, gerador has two.
        Vec3 p = switch (casco) {
            case "farol" -> FAROL[indice];
            case "canhao" -> CANHAO[indice];
            case "gerador" -> GERADOR[indice];
            default -> throw new IllegalArgumentException("Casco sem válvulas: " + casco);
        };
        // Example: at yaw 0 the pivot (0, 33, -123) becomes the offset (0, 2.0625, 7.6875) from x,
        // y, z, because z is negated.
        double r = Math.toRadians(y0), s = Math.sin(r), c = Math.cos(r);
        return new Vec3(
            x + (p.f_82479_ * c + p.f_82481_ * s) / 16.0,
            y + p.f_82480_ / 16.0,
            z + (p.f_82479_ * s - p.f_82481_ * c) / 16.0);
    }
}
