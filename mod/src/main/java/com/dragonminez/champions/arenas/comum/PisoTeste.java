package com.dragonminez.champions.arenas.comum;

import java.util.List;

/** Regra pura do piso de teste. O piso pode ter várias caixas {@code [mínimos, máximos+1)}; diz se uma posição
 *  está fora do piso. */
public final class PisoTeste {
    public static final double FOLGA_CORPO = 0.3;

    private PisoTeste() {}

    /** Caixa contínua do piso (máximos exclusivos: o bloco máximo é incluído somando 1). */
    public record Caixa3(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        public static Caixa3 de(Caixa c) {
            // Block coordinates name whole blocks, so adding 1 covers the top block fully: a max X
            // of 10 spans to 11.0.
            return new Caixa3(c.minX(), c.minY(), c.minZ(), c.maxX() + 1, c.maxY() + 1, c.maxZ() + 1);
        }
    }

    /** Fora do piso? Com folga XZ de {@value #FOLGA_CORPO}. Ver {@link #foraDoPiso(double,double,double,boolean,List,double)}. */
    public static boolean foraDoPiso(double x, double y, double z, boolean noChao, List<Caixa3> pisos) {
        return foraDoPiso(x, y, z, noChao, pisos, FOLGA_CORPO);
    }

    /**
     * Fora do piso? <b>(1)</b> caiu: {@code y < (ymin das caixas) − 3} (não precisa de estar no chão).
     * <b>(2)</b> {@code noChao} e não está sobre nenhuma caixa (margem XZ {@code folga}). Sem piso → nada é fora.
     */
    public static boolean foraDoPiso(double x, double y, double z, boolean noChao, List<Caixa3> pisos, double folga) {
        if (pisos == null || pisos.isEmpty()) return false;
        double minY = Double.MAX_VALUE;
        for (Caixa3 b : pisos) minY = Math.min(minY, b.minY());
        // Dropping more than 3 below the lowest box counts as out even in mid-air, because this
        // runs before the noChao check.
        if (y < minY - 3) return true;
        // Above that depth an airborne player is never out, so jumping across a gap doesn't
        // trigger.
        if (!noChao) return false;
        return !sobrePiso(x, y, z, pisos, folga);
    }

    /** Está sobre alguma caixa do piso? (XZ com {@code folga} de margem; Y de 0.5 abaixo da base até 1.5 acima do
     *  máximo). */
    public static boolean sobrePiso(double x, double y, double z, List<Caixa3> pisos, double folga) {
        // A negative margin is treated as 0 and never shrinks the boxes.
        double f = Math.max(0.0, folga);
        for (Caixa3 b : pisos) {
            if (x >= b.minX() - f && x <= b.maxX() + f
                    && z >= b.minZ() - f && z <= b.maxZ() + f
                    && y >= b.minY() - 0.5 && y <= b.maxY() + 1.5) {
                return true;
            }
        }
        return false;
    }

    /** O {@code ymin} (base) do piso: {@link Double#NaN} se vazio. */
    public static double minimoY(List<Caixa3> pisos) {
        // Callers must test for NaN; unlike foraDoPiso, an empty floor has no neutral answer here.
        if (pisos == null || pisos.isEmpty()) return Double.NaN;
        double m = Double.MAX_VALUE;
        for (Caixa3 b : pisos) m = Math.min(m, b.minY());
        return m;
    }
}
