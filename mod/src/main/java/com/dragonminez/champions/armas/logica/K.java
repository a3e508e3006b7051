/*
 * Holds the integer codes the weapon logic shares: states, swing phases, commands, modifier bits,
 * step types, stop classes, defense results, reaction severities, mechanics, weapons and event
 * types. Each group sits in a nested holder class that cannot be instantiated. Name arrays turn a
 * code back into text by index, and indice does the reverse lookup, so each array's order must
 * match its codes.
 */
package com.dragonminez.champions.armas.logica;

/** Constantes da logica de armas. */
public final class K {
    private K() { }

    /**
     * SUB_MS comes from this by integer division: 50 / 2 = 25. An odd value would be cut down, so
     * 45 would give 22.
     */
    public static final int TICK_MS = 50;
    /** Subdivisao da logica: meio tick. */
    public static final int SUB_MS = TICK_MS / 2;

    /** Estados. */
    public static final class EST {
        /**
         * The codes run 0 to 14 with no gaps, so NOME_EST[estado] gives the name. A new state
         * needs its name added at the same position.
         */
        public static final int GUARDA = 0, GOLPE = 1, CARGA = 2, DASH = 3,
            DESVIO = 4, APARADO = 5, ATORDOADO = 6, BLOQUEIO = 7, REACAO = 8,
            QUEBRADO = 9, PARRY_VAZIO = 10, FINAL = 11, FINALIZADO = 12,
            ZANZOKEN = 13, AGUARDAR = 14;

        private EST() { }
    }
    /** Nomes dos estados, por indice. */
    public static final String[] NOME_EST = { "GUARDA", "GOLPE", "CARGA", "DASH",
        "DESVIO", "APARADO", "ATORDOADO", "BLOQUEIO", "REACAO", "QUEBRADO",
        "PARRY_VAZIO", "FINAL", "FINALIZADO", "ZANZOKEN", "AGUARDAR" };
    /** Fases de um golpe. */
    public static final class FASE {
        public static final int NENHUMA = 0, PREPARO = 1, ATIVO = 2, RECUPERACAO = 3;

        private FASE() { }
    }
    /** Comandos. */
    public static final class CMD {
        public static final int NADA = 0, ATAQUE = 1, DASH = 2,
            GUARDA = 3, TROCA = 4, ZANZOKEN = 5;

        private CMD() { }
    }
    /** Modificadores (bits). */
    public static final class MOD {
        /**
         * Each modifier is a power of two, so several fit in one int with OR and are tested with
         * AND. For example, SHIFT | TRAS = 6.
         */
        public static final int ESPACO = 1, SHIFT = 2, TRAS = 4, DIRECAO = 8;

        private MOD() { }
    }
    /** Tipos de passo. */
    public static final class TIPO {
        public static final int COMBO = 0, AR = 1, INVESTIDA = 2, FORTE = 3,
            CONTRA = 4, TROCA = 5, PAUSA = 6, FINAL = 7, LANCADOR = 8, FINAL_BAIXO = 9, IAI = 10;

        private TIPO() { }
    }
    /** Classes de parada. */
    public static final class PARADA {
        /**
         * The codes 0 to 7 index PARADA_NOMES, so PESADO_PONTA (3) gives "pesado_ponta".
         */
        public static final int LEVE = 0, MEDIO = 1, PESADO = 2, PESADO_PONTA = 3,
            PARRY = 4, PERFEITO = 5, QUEBRA = 6, FINAL = 7;

        private PARADA() { }
    }
    /** Nomes das paradas, por indice. */
    public static final String[] PARADA_NOMES = { "leve", "medio", "pesado",
        "pesado_ponta", "parry", "perfeito", "quebra", "final" };
    /** Resultados de defesa. */
    public static final class DEF {
        public static final int NADA = 0, GUARDA = 1, PARRY = 2, PERFEITO = 3,
            QUEBRA_GUARDA = 4, SALTO = 5;

        private DEF() { }
    }
    /** Severidades de reacao. */
    public static final class REA {
        public static final int LEVE = 0, MEDIA = 1, PESADA = 2, LANCA = 3,
            LANCA_CIMA = 4, CHAO = 5, METEORO = 6;

        private REA() { }
    }
    /** Mecanicas. */
    public static final class MEC {
        public static final int RELAMPAGO = 0, PESADA = 1, IAI = 2, KI = 3;

        private MEC() { }
    }
    /** Nomes das mecanicas, por indice. */
    public static final String[] MEC_NOMES = { "relampago", "pesada", "iai", "ki" };

    public static final class ARMA {
        /**
         * The codes 0 to 6 follow the order of ARMAS_IDS, so KATANA (3) is "katana".
         */
        public static final int FERRO = 0, BRAVE = 1,
            Z = 2, KATANA = 3, KI = 4, POLO = 5, GARRA = 6;

        private ARMA() { }
    }
    public static final String[] ARMAS_IDS =
        { "ferro", "brave", "z", "katana", "ki", "polo", "garra" };
    /**
     * N_ARMAS is taken from the id array, so the weapon count stays in step with the ids.
     */
    public static final int N_ARMAS = ARMAS_IDS.length;

    /** Tipos de evento. */
    public static final class EV {
        public static final int GOLPE_INICIO = 1, ACERTO = 2, BLOQUEIO = 3,
            PARRY = 4, PERFEITO = 5, QUEBRA = 6, FINAL_ACERTO = 7, DASH = 8,
            TROCA = 9, TROCA_FLUXO = 10, CARGA_INICIO = 11, CARGA_CHEIA = 12,
            PARRY_VAZIO = 13, AVISO = 14, CHOQUE = 15, FINAL_INICIO = 16,
            ZANZOKEN = 17, QUEBRA_GUARDA = 18, CANCELA = 19, FINAL_FIM = 20,
            APERTO_FALHO = 21, CONTRA = 22, ONDA = 23, ARMADURA = 24,
            NIVEL = 25, RITMO = 26, RITMO_ESTALO = 27, TROPECO = 28,
            SALTO_TEMPORAL = 29, PROJETIL = 30, PROJETIL_ACERTO = 31,
            PROJETIL_CHOQUE = 32, PROJETIL_FIM = 33, KI_ESTILHACA = 34,
            KI_VOLTA = 35, INVOCAR = 36, GUARDAR = 37, CENA_INICIO = 38,
            CENA_EVENTO = 39, CENA_SOLTA = 40, CENA_FIM = 41, SALTO = 42,
            AGUARDAR = 43, GUARD_POINT = 44, CARGA_GUARDADA = 45,
            COMPRIMENTO = 46, DERRUBADO = 47, IMPACTO = 48, ARCO_FICA = 49,
            CENA_SALTO = 50, AGULHAS = 51, FINAL_PUNHO = 52, PUXAO = 53,
            PROJETIL_VOLTA = 54;
        public static final int MAX = 54;

        private EV() { }
    }
    /**
     * The array has the last code plus one slots (55), so any event code from 0 to MAX indexes it
     * directly.
     */
    public static final String[] NOME_EV = new String[EV.PROJETIL_VOLTA + 1];
    static {
        // Entry 0 is null because no event uses code 0. The remaining entries must follow the EV
        // numbering one to one.
        String[] n = { null, "GOLPE_INICIO","ACERTO","BLOQUEIO","PARRY","PERFEITO",
            "QUEBRA","FINAL_ACERTO","DASH","TROCA","TROCA_FLUXO","CARGA_INICIO",
            "CARGA_CHEIA","PARRY_VAZIO","AVISO","CHOQUE","FINAL_INICIO","ZANZOKEN",
            "QUEBRA_GUARDA","CANCELA","FINAL_FIM","APERTO_FALHO","CONTRA","ONDA",
            "ARMADURA","NIVEL","RITMO","RITMO_ESTALO","TROPECO","SALTO_TEMPORAL",
            "PROJETIL","PROJETIL_ACERTO","PROJETIL_CHOQUE","PROJETIL_FIM",
            "KI_ESTILHACA","KI_VOLTA","INVOCAR","GUARDAR","CENA_INICIO",
            "CENA_EVENTO","CENA_SOLTA","CENA_FIM","SALTO","AGUARDAR",
            "GUARD_POINT","CARGA_GUARDADA","COMPRIMENTO","DERRUBADO","IMPACTO",
            "ARCO_FICA","CENA_SALTO","AGULHAS","FINAL_PUNHO","PUXAO",
            "PROJETIL_VOLTA" };
        // Only n.length entries are copied, so any slot beyond the literal stays null.
        System.arraycopy(n, 0, NOME_EV, 0, n.length);
    }

    /** Indice de {@code nome} em {@code nomes}, ou -1 se ausente. */
    public static int indice(String[] nomes, String nome) {
        // This is a linear scan that returns the first match, so with duplicate names the lower
        // index wins.
        for (int i = 0; i < nomes.length; i++) if (nomes[i].equals(nome)) return i;
        return -1;
    }
}
