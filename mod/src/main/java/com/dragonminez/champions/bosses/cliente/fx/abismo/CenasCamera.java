package com.dragonminez.champions.bosses.cliente.fx.abismo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Ergue a camera no abismo quando o olho estaria dentro de bloco ou colado
 * no piso.
 */
public final class CenasCamera {

    private CenasCamera() {}

    private static final double PASSO = 0.25;
    private static final double MAX = 6.0;

    /** Devolve o olho erguido ate uma posicao boa, ou o proprio olho. */
    public static Vec3 noAbismo(BlockGetter blocos, Vec3 olho, Vec3 foco) {
        if (olho == null || blocos == null || !AbismoCliente.naDimensao()
                || ChegadaCena.cameraDaCena())
            return olho;
        try {
            // A null level makes carregado treat every column as loaded.
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            double[] p = subir(new MundoCliente(blocos, level), olho.f_82479_, olho.f_82480_, olho.f_82481_);
            // Null means either already good or nothing fits, and both cases keep the original
            // eye.
            return p == null ? olho : new Vec3(p[0], p[1], p[2]);
        } catch (RuntimeException ex) {
            // Falha ao ler o mundo: fica com o olho original.
            return olho;
        }
    }

    static final class MundoCliente implements CameraSegura.Mundo {
        final BlockGetter blocos;
        final ClientLevel level;
        /**
         * One mutable position is reused by every solido call instead of allocating.
         */
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        MundoCliente(BlockGetter blocos, ClientLevel level) {
            this.blocos = blocos;
            this.level = level;
        }

        @Override
        public boolean solido(int x, int y, int z) {
            if (blocos.m_151562_(y)) {
                return false;
            }
            BlockState s = blocos.m_8055_(pos.m_122178_(x, y, z));
            return !s.m_60795_() && !s.m_60812_(blocos, pos).m_83281_();
        }

        @Override
        public boolean carregado(int cx, int cz) {
            // carregado receives block coordinates, and shifting by 4 turns them into chunk
            // coordinates (x = -1 gives chunk -1).
            return level == null || level.m_7726_().m_5563_(cx >> 4, cz >> 4);
        }
    }

    /** Sobe o olho em passos de PASSO ate MAX blocos; null se ja estava bom
     *  ou se nada servir. */
    static double[] subir(CameraSegura.Mundo mundo, double x, double y, double z) {
        if (bom(mundo, x, y, z)) {
            return null;
        }
        // The small epsilon lets the last step reach exactly MAX, which makes 24 tries.
        for (double s = PASSO; s <= MAX + 1.0E-9; s += PASSO) {
            if (bom(mundo, x, y + s, z)) {
                return new double[] { x, y + s, z };
            }
        }
        return null;
    }

    private static boolean bom(CameraSegura.Mundo mundo, double x, double y, double z) {
        if (!CameraSegura.livre(mundo, x, y, z, CameraSegura.LENTE)) {
            return false;
        }
        double solo = CameraSegura.piso(mundo, x, y, z);
        // This is the same floor rule as serve, without the sight check.
        return Double.isNaN(solo) || y - solo >= CameraSegura.PISO_MIN;
    }

}
