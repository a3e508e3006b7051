/*
 * Finds ground height on the client by scanning down from a point for the first block with a
 * non-empty shape. It returns NaN when there is no client level, no point, or nothing within
 * range.
 */
package com.dragonminez.champions.almas.cliente.fx.assinatura.guarda;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Busca, no cliente, o topo do solo logo abaixo de um ponto, pro estouro pousar sem flutuar. */
final class GuardaChao {
    private GuardaChao() {}

    static double y(Vec3 p, int alcance) {
        ClientLevel nivel = Minecraft.m_91087_().f_91073_;
        if (nivel == null || p == null) return Double.NaN;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Rounding y + 0.5 down starts the scan one block higher when the point is in the upper
        // half of its block. For example, y 64.6 starts at 65.
        int x = (int) Math.floor(p.f_82479_), y = (int) Math.floor(p.f_82480_ + 0.5), z = (int) Math.floor(p.f_82481_);
        // With alcance 3, this checks four blocks, from y down to y - 3.
        for (int i = 0; i <= alcance; i++) {
            m.m_122178_(x, y - i, z);
            VoxelShape forma = nivel.m_8055_(m).m_60812_(nivel, m);
            // The result is the block's y plus the top of its shape along Y, so a partial block is
            // measured at its real top.
            if (!forma.m_83281_()) return m.m_123342_() + forma.m_83297_(Direction.Axis.Y);
        }
        return Double.NaN;
    }
}
