package com.dragonminez.champions.voo;

/**
 * Os codigos dos eventos do voo, com o id usado na rede.
 */
public enum VooEvento {
    IGNICAO(0), BARREIRA(1), FREIO(2), GIRO_E(3), GIRO_D(4),
    DECOLAGEM(5), POUSO(6), SEM_KI(7), FIM(8),
    HIPER_PREPARO(9), HIPER(10);

    public final int id;
    private static final VooEvento[] POR_ID;
    static {
        // The table is sized by the largest id, so ids may be sparse; any gaps stay null.
        int maior = 0;
        for (VooEvento e : values()) maior = Math.max(maior, e.id);
        POR_ID = new VooEvento[maior + 1];
        for (VooEvento e : values()) POR_ID[e.id] = e;
    }

    VooEvento(int id) { this.id = id; }

    public static VooEvento of(int id) {
        // Out-of-range ids and gaps return null.
        return id >= 0 && id < POR_ID.length ? POR_ID[id] : null;
    }

    /** Os eventos que vem do servidor. */
    public boolean doServidor() {
        // Only these three events come from the server.
        return this == IGNICAO || this == FIM || this == HIPER_PREPARO;
    }
}
