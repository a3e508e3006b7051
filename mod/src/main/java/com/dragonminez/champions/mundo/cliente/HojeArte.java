package com.dragonminez.champions.mundo.cliente;

/**
 * Ícones de pixel do Hoje. Cada arte tem:
 * <ul>
 *   <li>uma rampa de 5 tons, do mais escuro ao mais claro;
 *   <li>uma grelha de 9x9: cada '.' é transparente e cada dígito 1..5 indica o tom da rampa.
 * </ul>
 */
public final class HojeArte {
    /**
     * Holder of constants and static lookups only, so it has no instances.
     */
    private HojeArte() {}

    // ---- rampas (escuro → claro) -------------------------------------------------------------
    /** Brasa — setor, operação e insígnia. */
    public static final int[] BRASA = {0xFF3A1A08, 0xFF8A4214, 0xFFD8722A, 0xFFFF9A4D, 0xFFFFD9B0};
    /** Rubro — ponto. */
    public static final int[] RUBRO = {0xFF3A1210, 0xFF84301F, 0xFFC9533A, 0xFFF08A6A, 0xFFFFD0BE};
    /** Azul — planeta. */
    public static final int[] AZUL = {0xFF0C2338, 0xFF1D4F7A, 0xFF3A86C0, 0xFF6FC3FF, 0xFFCBEBFF};
    /** Jade — universo e glória. */
    public static final int[] JADE = {0xFF0E2A22, 0xFF23604C, 0xFF4CA584, 0xFF9FE6C8, 0xFFE2FFF2};
    /** Lilás — rito e mérito. */
    public static final int[] LILAS = {0xFF24183A, 0xFF4E3A7E, 0xFF8A6FC4, 0xFFD7B8FF, 0xFFF3E9FF};
    /** Ouro — escaramuça, degrau e patente. */
    public static final int[] OURO = {0xFF3A2A08, 0xFF8A6418, 0xFFD9A830, 0xFFFFD45C, 0xFFFFF3C4};
    /** Vazio — sentença. */
    public static final int[] VAZIO = {0xFF120A2C, 0xFF3E2E86, 0xFF6F58CC, 0xFFA78BFF, 0xFFE2DAFF};
    /** Ciano — fenda maior. */
    public static final int[] CIANO = {0xFF0A2430, 0xFF1A5566, 0xFF2F9AB0, 0xFF7FD8E8, 0xFFD8F7FF};
    /** Silhueta — ids sem rampa própria. */
    public static final int[] OFF = {0xFF1E2731, 0xFF2E3A46, 0xFF45525E, 0xFF5E6C78, 0xFF7E8C98};

    // ---- ARTES (9x9; '.' transparente; dígito = posição na rampa) ----------------------------
    /** Setor. */
    public static final String[] SETOR = {
            "....5....",
            "...45....",
            "...454...",
            "..34554..",
            ".3455543.",
            ".3454543.",
            ".3445443.",
            "..34443..",
            "...222..."
    };

    /** Ponto. */
    public static final String[] PONTO = {
            "...343...",
            "..45554..",
            ".3551553.",
            ".3511153.",
            ".3551553.",
            "..35553..",
            "...353...",
            "....3....",
            "..22222.."
    };

    /** Planeta. */
    public static final String[] PLANETA = {
            "...444...",
            "..45554..",
            ".3455543.",
            "4345554.4",
            ".4444444.",
            "4.33433.4",
            ".2333332.",
            "..23332..",
            "...222..."
    };

    /** Universo. */
    public static final String[] UNIVERSO = {
            "..2333...",
            ".3....33.",
            "3..444..3",
            "3.45554..",
            ".3455543.",
            "..45554.3",
            "3..444..3",
            ".33....3.",
            "...3332.."
    };

    /** Rito. */
    public static final String[] RITO = {
            "....5....",
            "...454...",
            "..4.3.4..",
            ".4.353.4.",
            "53.555.35",
            ".3.353.3.",
            "..3.3.3..",
            "...323...",
            "....2...."
    };

    /** Operação. */
    public static final String[] OPERACAO = {
            "4.......4",
            "54.....45",
            ".54...45.",
            "..54.45..",
            "...454...",
            "..34.43..",
            ".23...32.",
            "12.....21",
            "1.......1"
    };

    /** Escaramuça. */
    public static final String[] ESCARAMUCA = {
            "....445..",
            "...455...",
            "..455....",
            ".4555554.",
            "....554..",
            "...454...",
            "..44.....",
            ".43......",
            ".3......."
    };

    /** Sentença. */
    public static final String[] SENTENCA = {
            "...444...",
            "..45554..",
            ".4551554.",
            ".3455153.",
            ".3451543.",
            ".3315433.",
            "..23332..",
            "...222...",
            "....1...."
    };

    /** Fenda maior. */
    public static final String[] FENDA_MAIOR = {
            "..34443..",
            ".4..5..4.",
            "3..454..3",
            "4.45154.4",
            "4.45154.4",
            "4.45154.4",
            "3..454..3",
            ".4..5..4.",
            "..34443.."
    };

    /** Glória. */
    public static final String[] GLORIA = {
            "4.55555.4",
            "4.45554.4",
            ".3455543.",
            "..34443..",
            "...343...",
            "....3....",
            "...333...",
            "..22222..",
            "..11111.."
    };

    /** Mérito. */
    public static final String[] MERITO = {
            "......45.",
            ".....455.",
            "....4554.",
            "...4554..",
            "..4554...",
            "..354....",
            ".33......",
            ".2.......",
            "1........"
    };

    /** Insígnia. */
    public static final String[] INSIGNIA = {
            ".4444444.",
            "455555554",
            "455343554",
            "454535454",
            "455343554",
            ".3455543.",
            "..34543..",
            "...343...",
            "....3...."
    };

    /** Degrau. */
    public static final String[] DEGRAU = {
            "......555",
            "......444",
            "....55333",
            "....44...",
            "..553....",
            "..443....",
            "553......",
            "443......",
            "333......"
    };

    /** Patente. */
    public static final String[] PATENTE = {
            "....5....",
            "...454...",
            "..45.54..",
            ".45...54.",
            "....5....",
            "...454...",
            "..45.54..",
            ".45...54.",
            "3.......3"
    };

    // ---- lookups por id sem prefixo ----------------------------------------------------------
    /** Arte de um id ('operacao', 'insignia'…), ou {@code null} se não há ícone para ele. */
    public static String[] arte(String id) {
        // A switch on a null String throws, so null becomes "", which matches no case and yields
        // null.
        return switch (id == null ? "" : id) {
            // Every id here also needs a case in rampa; otherwise its art is drawn with the OFF
            // silhouette ramp.
            case "setor" -> SETOR;
            case "ponto" -> PONTO;
            case "planeta" -> PLANETA;
            case "universo" -> UNIVERSO;
            case "rito" -> RITO;
            case "operacao" -> OPERACAO;
            case "escaramuca" -> ESCARAMUCA;
            case "sentenca" -> SENTENCA;
            case "fenda_maior" -> FENDA_MAIOR;
            case "gloria" -> GLORIA;
            case "merito" -> MERITO;
            case "insignia" -> INSIGNIA;
            case "degrau" -> DEGRAU;
            case "patente" -> PATENTE;
            default -> null;
        };
    }

    /** Rampa de 5 tons da arte de um id. */
    public static int[] rampa(String id) {
        // Null goes through "" like in arte, so it lands in default and gets OFF rather than
        // throwing.
        return switch (id == null ? "" : id) {
            case "setor", "operacao", "insignia" -> BRASA;
            case "ponto" -> RUBRO;
            case "planeta" -> AZUL;
            case "universo", "gloria" -> JADE;
            case "rito", "merito" -> LILAS;
            case "escaramuca", "degrau", "patente" -> OURO;
            case "sentenca" -> VAZIO;
            case "fenda_maior" -> CIANO;
            default -> OFF; // id desconhecido: silhueta
        };
    }

    /** Cor de destaque da arte: o segundo tom mais claro da rampa. */
    public static int cor(String id) {
        // Index 3 is always in range: rampa never returns null, and every ramp has exactly five
        // tones.
        return rampa(id)[3];
    }

    /**
     * O id da arte de um chip: {@code "mv_<id>"} → {@code "<id>"} quando há arte para esse id,
     * {@code null} quando não há ou quando o ícone não tem o prefixo {@code "mv_"}.
     */
    public static String doChip(String icone) {
        // Only icons of the form "mv_<id>" carry art. Anything else, including null, returns null
        // before substring.
        if (icone == null || !icone.startsWith("mv_")) return null;
        // Strips the three-character "mv_" prefix, e.g. "mv_rito" → "rito".
        String id = icone.substring(3);
        // A bare "mv_" leaves "", and an unknown id has no art. Both give null, so a non-null
        // result always has art and a ramp of its own.
        return arte(id) == null ? null : id;
    }
}
