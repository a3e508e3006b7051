/*
 * Converts between a structure's local coordinates and world coordinates for a placement at an
 * origin turned by whole quarter turns about the vertical axis. giro stores 0 to 3 quarter turns
 * derived from a yaw. rx and rz rotate a horizontal pair, and inverso gives the turn that undoes
 * it. Instance methods add the origin to map points, integer blocks, vectors, a column matrix,
 * Direction and BlockState both ways. Point conversions pivot on the origin block's centre (CX,
 * CZ), while block conversions pivot on the integer origin bx, bz.
 */
package com.dragonminez.champions.ambiente.comum;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NatalGiro {
    static final Logger LOG = LoggerFactory.getLogger("DMZ/Natal");

    public final double ox, oy, oz;
    public final int giro;
    public static final double CX = 0.5, CZ = 0.5;
    /**
     * Zero origin with no turn; de returns it when the state has no usable origin.
     */
    public static final NatalGiro NENHUM = new NatalGiro(0, 0, 0, 0);

    /**
     * Remembers the last yaw warned about, so the same non-square yaw logs only once in a row;
     * volatile makes the latest value visible across threads.
     */
    private static volatile double ultimoAviso = Double.NaN;

    public NatalGiro(double ox, double oy, double oz, int giro) {
        // The mask keeps turns in 0..3, so 5 becomes 1 and -1 becomes 3.
        this.ox = ox; this.oy = oy; this.oz = oz; this.giro = giro & 3;
        // floor rounds negative coordinates down, so -6145.5 becomes -6146 rather than -6145.
        this.bx = (int) Math.floor(ox); this.by = (int) Math.floor(oy); this.bz = (int) Math.floor(oz);
    }

    public final int bx, by, bz;

    public static NatalGiro de(NatalEstado estado) {
        if (estado == null || estado.origemSpawn == null || estado.origemSpawn.length < 3) return NENHUM;
        return new NatalGiro(estado.origemSpawn[0], estado.origemSpawn[1], estado.origemSpawn[2], giro(estado.yaw));
    }

    public static int giro(double yaw) {
        if (!Double.isFinite(yaw)) { avisar(yaw, 0); return 0; }
        // Rounds to the nearest quarter, and floorMod wraps negatives. For example, -90 gives 3,
        // 100 gives 1 with a warning, and 135 gives 2 because Math.round rounds 1.5 up.
        long quartos = Math.round(yaw / 90.0);
        int g = (int) Math.floorMod(quartos, 4L);
        if (Math.abs(yaw - quartos * 90.0) > 1e-6) avisar(yaw, g);
        return g;
    }

    private static void avisar(double yaw, int usado) {
        if (Double.compare(yaw, ultimoAviso) != 0) {
            ultimoAviso = yaw;
            LOG.warn("[Natal] yaw {} não é 0/90/180/270: arredondado para {}°", yaw, usado * 90);
        }
    }

    public static int graus(int giro) { return (giro & 3) * 90; }

    /**
     * For example, 1 gives 3 and 0 gives 0, so rotating by g and then by inverso(g) is the
     * identity.
     */
    public static int inverso(int g) { return (4 - (g & 3)) & 3; }

    /**
     * One quarter turn maps (lx, lz) to (-lz, lx), so (1, 0) goes to (0, 1); the double overloads
     * below use the same table.
     */
    public static int rx(int g, int lx, int lz) {
        return switch (g & 3) {
            case 1 -> -lz;
            case 2 -> -lx;
            case 3 -> lz;
            default -> lx;
        };
    }

    public static int rz(int g, int lx, int lz) {
        return switch (g & 3) {
            case 1 -> lx;
            case 2 -> -lz;
            case 3 -> -lx;
            default -> lz;
        };
    }

    public static double rx(int g, double lx, double lz) {
        return switch (g & 3) {
            case 1 -> -lz;
            case 2 -> -lx;
            case 3 -> lz;
            default -> lx;
        };
    }

    public static double rz(int g, double lx, double lz) {
        return switch (g & 3) {
            case 1 -> lx;
            case 2 -> -lz;
            case 3 -> -lx;
            default -> lz;
        };
    }


    /**
     * Rotating about the block centre keeps local (0.5, y, 0.5) at world (ox + 0.5, oy + y, oz +
     * 0.5) for every turn; paraLocal undoes this.
     */
    public double[] paraMundo(double lx, double ly, double lz) {
        double dx = lx - CX, dz = lz - CZ;
        return new double[]{ox + CX + rx(giro, dx, dz), oy + ly, oz + CZ + rz(giro, dx, dz)};
    }

    public double[] paraLocal(double wx, double wy, double wz) {
        double dx = wx - ox - CX, dz = wz - oz - CZ;
        int iv = inverso(giro);
        return new double[]{CX + rx(iv, dx, dz), wy - oy, CZ + rz(iv, dx, dz)};
    }

    /**
     * Local block (0, 0, 0) is always the origin block; with giro 1, local (2, 0, 0) maps to (bx,
     * by, bz + 2).
     */
    public int[] blocoParaMundo(int lx, int ly, int lz) {
        return new int[]{bx + rx(giro, lx, lz), by + ly, bz + rz(giro, lx, lz)};
    }

    public int[] blocoParaLocal(int wx, int wy, int wz) {
        int iv = inverso(giro);
        int dx = wx - bx, dz = wz - bz;
        return new int[]{rx(iv, dx, dz), wy - by, rz(iv, dx, dz)};
    }

    public double[] vetorParaMundo(double x, double y, double z) {
        return new double[]{rx(giro, x, z), y, rz(giro, x, z)};
    }

    public double[] vetorParaLocal(double x, double y, double z) {
        int iv = inverso(giro);
        return new double[]{rx(iv, x, z), y, rz(iv, x, z)};
    }

    /**
     * A column-major 4x4 matrix whose first and third columns are the turned local x and z axes,
     * with y unchanged and no translation.
     */
    public float[] colunas() {
        return new float[]{
                rx(giro, 1, 0), 0f, rz(giro, 1, 0), 0f,
                0f, 1f, 0f, 0f,
                rx(giro, 0, 1), 0f, rz(giro, 0, 1), 0f,
                0f, 0f, 0f, 1f};
    }

    /**
     * Treats the first triple as local, converts it to world, subtracts the world point (cx, cy,
     * cz), and turns that difference back into the local frame.
     */
    public double[] relLocal(double wx, double wy, double wz, double cx, double cy, double cz) {
        double[] p = paraMundo(wx, wy, wz);
        return vetorParaLocal(p[0] - cx, p[1] - cy, p[2] - cz);
    }

    /**
     * A horizontal circle test around a local point placed in the world; y is ignored and the
     * boundary counts as inside.
     */
    public boolean dentro(double wx, double wz, double lx, double lz, double raio) {
        double[] c = paraMundo(lx, 0, lz);
        double dx = wx - c[0], dz = wz - c[2];
        return dx * dx + dz * dz <= raio * raio;
    }


    public static Rotation rotacao(int giro) {
        return switch (giro & 3) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    public static Direction direcaoParaMundo(Direction local, int giro) {
        // The world-to-local method below applies rotacao(inverso(giro)) instead, mirroring this
        // one.
        return rotacao(giro).m_55954_(local);
    }

    public static Direction direcaoParaLocal(Direction mundo, int giro) {
        return rotacao(inverso(giro)).m_55954_(mundo);
    }

    public static BlockState estadoParaMundo(BlockState s, int giro) {
        // Null states and turns that are a multiple of four return s itself without calling
        // m_60717_.
        return (s == null || (giro & 3) == 0) ? s : s.m_60717_(rotacao(giro));
    }

    public static BlockState estadoParaLocal(BlockState s, int giro) {
        return (s == null || (giro & 3) == 0) ? s : s.m_60717_(rotacao(inverso(giro)));
    }

    public BlockState estadoParaMundo(BlockState s) {
        return estadoParaMundo(s, giro);
    }

    public BlockState estadoParaLocal(BlockState s) {
        return estadoParaLocal(s, giro);
    }
}
