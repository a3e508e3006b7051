/*
 * Holds the int codes and small enums shared by the garimpo code: bit flags for state, carga and
 * world marks, plain tone codes, and one enum per concept. Each enum maps an int back to a
 * constant with a static de(int) that indexes a cached values() array. Most of them go through the
 * shared helper and fall back to a fixed constant when the index is out of range; Acao.de returns
 * null instead. Because these ids are positions in the declaration, reordering or inserting
 * constants changes which constant a given int decodes to.
 */
package com.dragonminez.champions.garimpo.comum;

/**
 * Constantes e enums compartilhados do garimpo.
 */
public final class GarimpoTipos {

    /**
     * A private constructor keeps this holder of constants and nested enums from being
     * instantiated.
     */
    private GarimpoTipos() {
    }

    // Bits de estado.
    public static final int EST_PVP = 1;
    /**
     * Each state bit is a distinct power of two, so several can be OR'd into one int and tested
     * with a mask; EST_PVP | EST_TREGUA is 3, and (3 & EST_TREGUA) != 0 holds.
     */
    public static final int EST_TREGUA = 1 << 1;
    public static final int EST_REDUZIDO = 1 << 2;
    public static final int EST_PRIMEIRA = 1 << 3;
    public static final int EST_ENTRADA = 1 << 4;
    public static final int EST_SEM_QUORUM = 1 << 5;
    public static final int EST_FORA_FAIXA = 1 << 6;

    // Bits de carga.
    public static final int CARGA_INATIVO = 1;
    /**
     * Carga bits follow the same power-of-two rule, so combined flags such as CARGA_INATIVO |
     * CARGA_NA_DOCA (17) stay separable.
     */
    public static final int CARGA_CAPSULA = 1 << 1;
    public static final int CARGA_SEM_PAGAMENTO = 1 << 2;
    public static final int CARGA_TETO_CHEIO = 1 << 3;
    public static final int CARGA_NA_DOCA = 1 << 4;

    // Marcas de mundo.
    public static final int MARCA_CAPSULA = 1;
    /**
     * World marks are 1, 2 and 4, so they can also be combined as bits.
     */
    public static final int MARCA_SAQUEADOR = 2;
    public static final int MARCA_CASCA = 4;

    // Tons de texto.
    public static final int TOM_INFO = 0;
    /**
     * Tones are consecutive values rather than bits, so only one tone applies at a time.
     */
    public static final int TOM_BOM = 1;
    public static final int TOM_PERIGO = 2;
    public static final int TOM_FASE = 3;

    /** Valor pelo índice, ou o padrão se o índice estiver fora do intervalo. */
    static <E extends Enum<E>> E de(E[] valores, int id, E padrao) {
        // The check rejects negatives as well as values past the end; with six values, id 6 or -1
        // both return padrao instead of throwing.
        return id >= 0 && id < valores.length ? valores[id] : padrao;
    }

    /** Papel do jogador. */
    public enum Papel {
        FORA,
        NO_ANEL,
        CHEGANDO,
        DENTRO,
        ABATIDO,
        SAINDO,
        OBSERVADOR;

        /**
         * The array is cached once because values() builds a new array on every call.
         */
        private static final Papel[] V = values();

        public static Papel de(int id) {
            // Out-of-range ids decode as FORA.
            return GarimpoTipos.de(V, id, FORA);
        }
    }

    /** Marcos do ciclo. */
    public enum Batida {
        NENHUMA,
        PORTAIS_ABREM,
        PUXADA,
        PVP_LIGA,
        EXTRATORAS,
        ONDA_VEIOS,
        KATCHIN,
        KATCHIN_FECHA,
        ENTRADA_FECHA,
        DESABAMENTO,
        ULTIMA_REMESSA,
        FIM;

        private static final Batida[] V = values();

        public static Batida de(int id) {
            // Unknown ids decode as NENHUMA, the first constant.
            return GarimpoTipos.de(V, id, NENHUMA);
        }
    }

    /** Estado de um veio. */
    public enum VeioEstado {
        BROTANDO,
        ATIVO,
        SUMINDO,
        QUEBRADO,
        ESGOTADO;

        private static final VeioEstado[] V = values();

        public static VeioEstado de(int id) {
            // The fallback here is ESGOTADO, the last constant, not the first, so an unknown id
            // reads as an exhausted veio.
            return GarimpoTipos.de(V, id, ESGOTADO);
        }
    }

    /** Tipo de um veio. */
    public enum VeioTipo {
        COMUM,
        RARO,
        INSTAVEL;

        private static final VeioTipo[] V = values();

        public static VeioTipo de(int id) {
            return GarimpoTipos.de(V, id, COMUM);
        }
    }

    /** Estado de uma extratora. */
    public enum ExtratoraEstado {
        SELADA,
        NEUTRA,
        CAPTURANDO,
        DOMINADA,
        DISPUTADA,
        DESLIGADA;

        private static final ExtratoraEstado[] V = values();

        public static ExtratoraEstado de(int id) {
            // Unknown ids decode as SELADA.
            return GarimpoTipos.de(V, id, SELADA);
        }
    }

    /** Estado da cápsula. */
    public enum CapsulaEstado {
        NA_TORRE,
        NO_CHAO,
        CARREGADA,
        ENTREGUE,
        VOLTOU;

        private static final CapsulaEstado[] V = values();

        public static CapsulaEstado de(int id) {
            // The fallback is VOLTOU, the last constant.
            return GarimpoTipos.de(V, id, VOLTOU);
        }
    }

    /** Estado do katchin. */
    public enum KatchinEstado {
        FECHADO,
        AVISO,
        ABERTO,
        RACHADO,
        FALHOU;

        private static final KatchinEstado[] V = values();

        public static KatchinEstado de(int id) {
            return GarimpoTipos.de(V, id, FECHADO);
        }
    }

    /** Origem de uma pedra. */
    public enum PedraOrigem {
        QUEDA,
        CHUVA;

        private static final PedraOrigem[] V = values();

        public static PedraOrigem de(int id) {
            return GarimpoTipos.de(V, id, QUEDA);
        }
    }

    /** Objetivo do momento. */
    public enum Objetivo {
        NENHUM,
        QUEBRE_VEIOS,
        LEVE_A_DOCA,
        CARGA_CHEIA,
        PROTEJA_CAPSULA,
        LEVE_CAPSULA,
        DOMINE_EXTRATORA,
        BATA_NO_KATCHIN,
        PEGUE_A_CHUVA,
        VOLTE_A_ZONA_SEGURA,
        GUARDE_TUDO,
        ESPERE_NO_PORTAL,
        TREGUA_APRENDA;

        private static final Objetivo[] V = values();

        public static Objetivo de(int id) {
            return GarimpoTipos.de(V, id, NENHUM);
        }
    }

    /** Tipo de objeto do mundo. */
    public enum MundoKind {
        REMOVER,
        VEIO,
        EXTRATORA,
        CAPSULA,
        KATCHIN,
        PEDRA,
        DESABAMENTO,
        MARCA;

        private static final MundoKind[] V = values();

        public static MundoKind de(int id) {
            // An out-of-range id decodes as REMOVER.
            return GarimpoTipos.de(V, id, REMOVER);
        }
    }

    /** Motivo do resultado. */
    public enum Motivo {
        PAGO,
        INATIVO,
        CONTA_NOVA,
        LIMITE_IP,
        CANCELADO,
        NADA_GUARDADO,
        PARCIAL;

        private static final Motivo[] V = values();

        public static Motivo de(int id) {
            // An out-of-range id decodes as PAGO, the first constant.
            return GarimpoTipos.de(V, id, PAGO);
        }
    }

    /** Ação de intenção do cliente. */
    public enum Acao {
        GOLPE_VEIO,
        GOLPE_KATCHIN,
        CARTOES_VISTOS,
        SAIR,
        ROTA_PORTAL,
        PEDIR_MAPA,
        PEDIR_RESULTADO,
        SOLTAR_CAPSULA;

        private static final Acao[] V = values();

        /** null se o índice estiver fora do intervalo. */
        public static Acao de(int id) {
            // This skips the shared helper, so callers must handle a null result for an unknown
            // action id.
            return id >= 0 && id < V.length ? V[id] : null;
        }
    }
}
