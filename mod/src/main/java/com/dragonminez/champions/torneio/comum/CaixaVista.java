/*
 * Six-double copy of an AABB for the network. de and aabb convert between the record and an AABB,
 * and ler and escrever move the six coordinates in the order x0, y0, z0, x1, y1, z1, which both
 * methods must keep.
 */
package com.dragonminez.champions.torneio.comum;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.AABB;

public record CaixaVista(double x0, double y0, double z0, double x1, double y1, double z1) {

    public static CaixaVista de(AABB a) {
        return new CaixaVista(a.f_82288_, a.f_82289_, a.f_82290_, a.f_82291_, a.f_82292_, a.f_82293_);
    }

    public AABB aabb() {
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    public static CaixaVista ler(FriendlyByteBuf b) {
        return new CaixaVista(b.readDouble(), b.readDouble(), b.readDouble(),
                b.readDouble(), b.readDouble(), b.readDouble());
    }

    public void escrever(FriendlyByteBuf b) {
        b.writeDouble(x0);
        b.writeDouble(y0);
        b.writeDouble(z0);
        b.writeDouble(x1);
        b.writeDouble(y1);
        b.writeDouble(z1);
    }
}
