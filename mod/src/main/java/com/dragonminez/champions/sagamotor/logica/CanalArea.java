package com.dragonminez.champions.sagamotor.logica;

/**
 * Geometria do canal de chefe. Puro (sem Minecraft) = JUnit.
 *
 * SÓ matemática.
 */
public final class CanalArea {

    private CanalArea() {}

    /**
     * A área canalizável: raio horizontal a partir do centro + abaixo/acima
     * medidos do Y-base. Valores inválidos voltam ao padrão (4, 2, 5); raio é
     * limitado a 256 e abaixo/acima a 64.
     */
    public record Faixa(double raio, double abaixo, double acima) {
        public Faixa {
            // The negated comparisons also catch NaN, so NaN and 0 both become the defaults.
            if (!(raio > 0)) raio = 4.0;
            if (!(abaixo >= 0)) abaixo = 2.0;
            if (!(acima >= 0)) acima = 5.0;
            // Caps are applied after the defaults, so an infinite radius becomes 256.
            raio = Math.min(256, raio);
            abaixo = Math.min(64, abaixo);
            acima = Math.min(64, acima);
        }
    }

    /** A posição relativa está dentro da faixa? */
    public static boolean dentro(Faixa f, double dx, double dy, double dz) {
        // This is a vertical cylinder. The horizontal check compares squares, with no sqrt, and
        // the vertical bounds get a 1e-9 tolerance so rounding at the edge still counts as inside.
        return dx * dx + dz * dz <= f.raio * f.raio
                && dy >= -f.abaixo - 1e-9 && dy <= f.acima + 1e-9;
    }

    /** Distância horizontal a um ponto. */
    public static double distH(double dx, double dz) {
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** O aviso que o jogador vê sobre o canal. */
    public enum Aviso { NADA, FORA, SEM_CARGA, CANALIZANDO, GOLPE }

    /**
     * Aviso atual. {@code naArena} é o gate global; em descanso não há aviso.
     * ORDEM: golpe recente (menos de 1.5s) vence tudo; sem canalizar, FORA se
     * a distância está no raio; segurando sem carga = SEM_CARGA; senão CANALIZANDO.
     */
    public static Aviso aviso(boolean naArena, double dist, double raio,
                               boolean canalizando, boolean temCarga, boolean segurando,
                               long msDesdeGolpe, boolean descanso) {
        if (descanso || !naArena) return Aviso.NADA;
        // A negative msDesdeGolpe means there was no recent hit and skips this branch.
        if (msDesdeGolpe >= 0 && msDesdeGolpe < 1500) return Aviso.GOLPE; // 1.5s
        if (!canalizando) return dist <= raio ? Aviso.FORA : Aviso.NADA;
        if (segurando && !temCarga) return Aviso.SEM_CARGA;
        return Aviso.CANALIZANDO;
    }

    /** Barra de texto: '|' cheio, '.' vazio. {@code frac} é limitado a [0,1]. */
    public static String barra(double frac, int largura) {
        frac = Math.max(0, Math.min(1, frac));
        // Example: frac 0.5 with largura 5 rounds 2.5 up to 3 and gives "|||..". largura must not
        // be negative, because StringBuilder rejects a negative capacity.
        int cheio = (int) Math.round(frac * largura);
        StringBuilder sb = new StringBuilder(largura);
        for (int i = 0; i < largura; i++) sb.append(i < cheio ? '|' : '.');
        return sb.toString();
    }
}
