package com.dragonminez.champions.missoes.cliente;

/** Janela de enquadramento por rosto dos props de cutscene. */
public final class EnquadraRosto {
    private EnquadraRosto() {
    }

    public static final double[] WHIS = {3.3, 1.64};
    public static final double[] BILLS = {2.66, 1.12};

    /**
     * Returns null for a null or unrecognized resource type, so callers must check before calling
     * conta.
     */
    public static double[] janela(String restype) {
        if (restype == null) return null;
        return switch (restype) {
            case "dragonminez:master_whis", "dragonminez:saga_whis" -> WHIS;
            case "dragonminez:master_beerus", "dragonminez:saga_beerus",
                    "dragonminez:saga_beerus_irritado", "dragonminez:saga_beerus_serio" -> BILLS;
            default -> null;
        };
    }

    /** Aplica a janela à largura de textura, com razão mínima de 0.1, e devolve os dois valores resultantes. */
    public static float[] conta(double[] janela, int glTexW, float razao) {
        // The 0.1 floor keeps the divisor away from zero for tiny or negative ratios.
        double razaoTimbrada = Math.max(0.1, razao);
        // Example: glTexW 256, WHIS, razao 1 gives metadeW 256/1.64 ≈ 156.1, and the second value
        // is 3.3 × 156.1 ≈ 515.1.
        float metadeW = (float) (glTexW / (janela[1] * razaoTimbrada));
        return new float[]{metadeW, (float) (janela[0] * razaoTimbrada * metadeW)};
    }
}
