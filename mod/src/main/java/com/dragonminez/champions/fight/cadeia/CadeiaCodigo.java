package com.dragonminez.champions.fight.cadeia;

/**
 * Empacota e desempacota os campos extras (ints) do aviso, do comeco e do extra1
 * da cadeia. O formato dos bits mora so aqui.
 */
public final class CadeiaCodigo {
    private CadeiaCodigo() {}

    // === extra0 do aviso: bits 0-2 op, 3-6 ramo, 7-9 direcao, 10 viaDash, 11-12 mod,
    //     13-14 upswing, 15 ar, 16-18 eco, 19-28 sequencia baixa. ===

    public static final int OP_COMECO = 1;

    public static final int E_COMECO = 1;

    public static final int E_CORTA = 2;
    public static final int MOD_NADA = 0;
    public static final int MOD_SOBE = 1;
    public static final int MOD_DESCE = 2;

    // bits 19-28 do extra0: sequencia do aviso (10 bits baixos).
    public static final int SEQ_MASCARA = 0x3FF;

    public record Aviso(int op, int ramo, int direcao, boolean viaDash, int mod, int upswing, boolean ar, int eco, int seqBaixa) {}

    /** Monta o extra0 do aviso. upswing e limitado a 0..3. */
    public static int aviso(int op, int ramo, int direcao, boolean viaDash, int mod, int upswing, boolean ar, int eco, int seqBaixa) {
        // Bits 29-31 always stay zero because the sequence field ends at bit 28, so an encoded
        // value is never negative and cannot be mistaken for the "no info" case in the decoder.
        return (op & 7)
                | ((ramo & 15) << 3)
                | ((direcao & 7) << 7)
                | ((viaDash ? 1 : 0) << 10)
                | ((mod & 3) << 11)
                | ((Math.max(0, Math.min(3, upswing)) & 3) << 13)
                | ((ar ? 1 : 0) << 15)
                | ((eco & 7) << 16)
                | ((seqBaixa & SEQ_MASCARA) << 19);
    }

    /** Valor negativo = sem info: tudo zerado. */
    public static Aviso aviso(int c) {
        // A negative value means the field is absent. The result is an all-zero record, with op 0
        // and ramo 0 (CORRENTE).
        if (c < 0) {
            return new Aviso(0, 0, 0, false, 0, 0, false, 0, 0);
        }
        return new Aviso(
                c & 7,
                (c >>> 3) & 15,
                (c >>> 7) & 7,
                ((c >>> 10) & 1) != 0,
                (c >>> 11) & 3,
                (c >>> 13) & 3,
                ((c >>> 15) & 1) != 0,
                (c >>> 16) & 7,
                (c >>> 19) & SEQ_MASCARA);
    }

    // === comeco: bits 0-2 vaga, 3 volta, 4 ar, 5-8 ramo, 9-11 eco ===

    public static int comeco(int vaga, int volta, boolean ar, int ramo, int eco) {
        // The fields fill bits 0-11. For example, vaga 5, volta 1, ar, ramo 2 and eco 3 give
        // 5|8|16|64|1536 = 1629.
        return (vaga & 7) | ((volta & 1) << 3) | ((ar ? 1 : 0) << 4) | ((ramo & 15) << 5) | ((eco & 7) << 9);
    }

    public record Comeco(int vaga, int volta, boolean ar, int ramo, int eco) {}

    public static Comeco comeco(int c) {
        if (c < 0) {
            return new Comeco(0, 0, false, 0, 0);
        }
        return new Comeco(c & 7, (c >>> 3) & 1, ((c >>> 4) & 1) != 0, (c >>> 5) & 15, (c >>> 9) & 7);
    }

    // === extra1: byte0 round(vel*100) limitado a 0..255 (vel nao finita conta como 1),
    //     bits 8-9 upswing (0..3). ===

    public static int extra(float vel, int upswing) {
        // Examples: vel 1.25 becomes 125, vel 3 becomes 300 and is clamped to 255, and a NaN vel
        // becomes 100. The largest speed that survives a round trip is 2.55.
        int f = Math.max(0, Math.min(255, Math.round((Float.isFinite(vel) ? vel : 1f) * 100f)));
        return f | ((Math.max(0, Math.min(3, upswing)) & 3) << 8);
    }

    public static float velocidade(int extra1) {
        // sem campo (< 0) conta como 100; byte zerado tambem vira velocidade 1
        int f = extra1 < 0 ? 100 : (extra1 & 0xFF);
        // A stored byte of 0 reads back as 1.0, so a speed of 0 cannot round-trip.
        return f <= 0 ? 1f : f / 100f;
    }

    /** Sem campo (< 0) devolve 2. */
    public static int upswing(int extra1) {
        // A missing field defaults to upswing 2. An encoded value always holds 0..3.
        return extra1 < 0 ? 2 : ((extra1 >>> 8) & 3);
    }

    /** Os 10 bits baixos casam. */
    public static boolean casa(int sa, int sb) {
        // Only 10 bits are compared, so sequences 1024 apart match. For example, 1025 matches 1.
        return (sa & SEQ_MASCARA) == (sb & SEQ_MASCARA);
    }
}
