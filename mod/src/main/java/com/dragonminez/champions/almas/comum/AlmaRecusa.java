package com.dragonminez.champions.almas.comum;

import java.util.Locale;

/**
 * O motivo unico da recusa do chamado.
 */
public enum AlmaRecusa {
    /** Sem recusa. */
    NENHUMA,
    /**
     * Ordinals are packed into 4 bits, so reordering these constants changes what decodes, and at
     * most 16 fit.
     */
    SEM_ALMA,
    ALMA_FORA,
    BLOQUEADO,
    OCUPADO,
    RECARGA,
    CARGA,
    SEM_ALVO;

    /** Chave de idioma do motivo. */
    public String chave() {
        return "almas.recusa." + name().toLowerCase(Locale.ROOT);
    }

    // Empacota num int: flags (bits 0..3), motivo (4..7), contador (8..11) e vinculos (12..15).
    public static int comFlags(int flags, AlmaRecusa motivo, int contador) {
        return comFlags(flags, motivo, contador, 0);
    }

    public static int comFlags(int flags, AlmaRecusa motivo, int contador, int vinculos) {
        // Each field is masked to 4 bits, so contador 17 is stored as 1. A null motivo throws.
        return (flags & 0b00001111) | ((motivo.ordinal() & 0xF) << 4) | ((contador & 0xF) << 8)
                | ((vinculos & 0xF) << 12);
    }

    public static int vinculos(int flags) {
        return (flags >> 12) & 0xF;
    }

    public static AlmaRecusa de(int flags) {
        int i = (flags >> 4) & 0xF;
        // An index with no matching constant decodes as NENHUMA.
        return i < values().length ? values()[i] : NENHUMA;
    }

    public static int contador(int flags) {
        return (flags >> 8) & 0xF;
    }
}
