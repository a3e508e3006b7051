package com.dragonminez.champions.ultimates.divinas;

import com.dragonminez.champions.divino.RacaDivina;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * O mapa das ultimates divinas: as duas de cada raça, as comuns e as normais.
 */
public final class UltimatesDivinas {

    /** Sufixo que o nó recebe para virar o nome da técnica. */
    public static final String SUFIXO_TECNICA = "_ultimate";

    public static final String ARQUIVO = "ultimates_divinas.json";

    public static final String RECIBO = "champions:ult_divina/";

    private UltimatesDivinas() {
    }

    /** U1 = anel 2 da raça; U2 = anel 4 da raça; COMUM = sem raça; NORMAL = fora da árvore divina. */
    public enum Tipo { U1, U2, COMUM, NORMAL }

    /**
     * Um nó do mapa. {@code raca} é nula nas comuns e nas normais.
     */
    public record Ultimate(String no, RacaDivina raca, Tipo tipo, int anel, String family, boolean pvpAtivoPadrao) {

        /** O nome da técnica no jogo. */
        public String tecnica() {
            // For example, "mafuba" becomes "mafuba_ultimate".
            return no + SUFIXO_TECNICA;
        }

        public boolean comum() {
            return tipo == Tipo.COMUM;
        }

        public boolean normal() {
            return tipo == Tipo.NORMAL;
        }

        /** A família pelo nome; {@code null} se nenhuma corresponder. */
        public FamiliaDivina familiaNova() {
            // The match is exact and case-sensitive, so "captura" gives null while "CAPTURA"
            // resolves.
            for (FamiliaDivina f : FamiliaDivina.values()) {
                if (f.nomeFamily().equals(family)) return f;
            }
            return null;
        }

        /** O nome da cena deste nó; sem entrada na tabela, o próprio nó. */
        public String cena() {
            // A node with no scene entry is indexed under its own name in POR_CENA. For example,
            // "mafuba" is found as scene "mafuba".
            return CENAS.getOrDefault(no, no);
        }

        /** A chave de tradução do nome. */
        public String chaveNome() {
            return "ultimates_divinas." + no + ".nome";
        }
    }

    /** nó → nome da cena. */
    private static final java.util.Map<String, String> CENAS = java.util.Map.ofEntries(
            java.util.Map.entry("calmaria", "eco_dos_deuses"),
            java.util.Map.entry("graca_partilhada", "doze_tronos"),
            java.util.Map.entry("punho_silencioso", "grande_onda"),
            java.util.Map.entry("kamehameha_celeste", "ceu_de_vidro"),
            java.util.Map.entry("cauda_imperial", "gaiola_de_ouro"),
            java.util.Map.entry("palco_dourado", "ouro_negro"),
            java.util.Map.entry("cerco_dos_tres", "tres_sois"),
            java.util.Map.entry("makankosappo_divino", "mil_vozes"),
            java.util.Map.entry("caligrafia_viva", "boa_noite"),
            java.util.Map.entry("salva_estelar", "revoada_estelar"),
            java.util.Map.entry("cauda_faminta", "canto_da_cigarra"),
            java.util.Map.entry("carrossel", "bom_apetite"),
            java.util.Map.entry("cometa_rosa", "fim_de_festa"),
            java.util.Map.entry("toque_destruidor", "quebra_lua"),
            java.util.Map.entry("conjuncao", "esfinge_da_noite"),
            java.util.Map.entry("pacto_triplice", "sombra_vendida"),
            java.util.Map.entry("dia_cobranca", "portao_do_makai"),
            java.util.Map.entry("impacto_absoluto", "sem_piscar"),
            java.util.Map.entry("mundo_rachado", "equador"));

    /** As normais: sem raça, anel 0, uma por família. */
    private static final List<Ultimate> NORMAIS = List.of(
            new Ultimate("resposta_muda", null, Tipo.NORMAL, 0, "CONTRA", false),
            new Ultimate("ki_partilhado", null, Tipo.NORMAL, 0, "CAMPO", true),
            new Ultimate("tres_estalos", null, Tipo.NORMAL, 0, "CAPTURA", false));

    /**
     * Only nodes added through par use this check. The comuns and normais pass their flag
     * directly, so "calmaria" is repeated here without effect.
     */
    private static boolean pvpPadrao(String no) {
        // estas nascem com o PvP desligado
        return !no.equals("cauda_imperial") && !no.equals("palco_dourado")
                && !no.equals("mafuba") && !no.equals("calmaria");
    }

    private static void par(List<Ultimate> lista, RacaDivina raca,
                            String noU1, String familiaU1, String noU2, String familiaU2) {
        // U1 always sits on ring 2 and U2 on ring 4. Each pair is added U1 first, which daRaca
        // relies on.
        lista.add(new Ultimate(noU1, raca, Tipo.U1, 2, familiaU1, pvpPadrao(noU1)));
        lista.add(new Ultimate(noU2, raca, Tipo.U2, 4, familiaU2, pvpPadrao(noU2)));
    }

    private static final List<Ultimate> TODAS;
    private static final List<Ultimate> COM_NORMAIS;
    /**
     * Insertion order follows COM_NORMAIS. A later entry with a key already present replaces the
     * earlier one.
     */
    private static final java.util.Map<String, Ultimate> POR_NO = new java.util.LinkedHashMap<>();
    private static final java.util.Map<String, Ultimate> POR_TECNICA = new java.util.LinkedHashMap<>();
    private static final java.util.Map<String, Ultimate> POR_CENA = new java.util.LinkedHashMap<>();

    static {
        List<Ultimate> lista = new ArrayList<>();
        par(lista, RacaDivina.SAIYAJIN, "punho_silencioso", "ATRASO",
                "kamehameha_celeste", "CAPTURA");
        par(lista, RacaDivina.CLA_FREEZA, "cauda_imperial", "CAPTURA",
                "palco_dourado", "CAMPO");
        par(lista, RacaDivina.NAMEKUSEIJIN, "cerco_dos_tres", "CAPTURA",
                "makankosappo_divino", "ATRASO");
        par(lista, RacaDivina.HUMANO, "mafuba", "CAPTURA",
                "caligrafia_viva", "CAPTURA");
        par(lista, RacaDivina.ANDROIDE, "salva_estelar", "ATRASO",
                "estrela_cadente", "CAMPO");
        par(lista, RacaDivina.BIO_ANDROIDE, "cauda_faminta", "CAPTURA",
                "heranca_perfeita", "CAPTURA");
        par(lista, RacaDivina.MAJIN, "carrossel", "CAPTURA",
                "cometa_rosa", "CAMPO");
        par(lista, RacaDivina.SPHINXIAN, "toque_destruidor", "ATRASO",
                "conjuncao", "CAMPO");
        par(lista, RacaDivina.DEMONIO, "pacto_triplice", "CAPTURA",
                "dia_cobranca", "CAMPO");
        par(lista, RacaDivina.GRAYS, "impacto_absoluto", "CAMPO",
                "mundo_rachado", "ATRASO");
        // as comuns, sem raça
        lista.add(new Ultimate("calmaria", null, Tipo.COMUM, 2, "CONTRA", false));
        lista.add(new Ultimate("graca_partilhada", null, Tipo.COMUM, 3, "CAMPO", true));
        // TODAS holds only race and common nodes, never the normais.
        TODAS = Collections.unmodifiableList(lista);

        List<Ultimate> comNormais = new ArrayList<>(TODAS);
        comNormais.addAll(NORMAIS);
        COM_NORMAIS = Collections.unmodifiableList(comNormais);

        // The indices are built from COM_NORMAIS, so porId and normal also resolve the normais.
        for (Ultimate u : COM_NORMAIS) {
            POR_NO.put(u.no(), u);
            POR_TECNICA.put(u.tecnica(), u);
            POR_CENA.put(u.cena(), u);
        }
    }

    public static List<Ultimate> todas() {
        return TODAS;
    }

    public static List<Ultimate> normais() {
        return NORMAIS;
    }

    public static List<Ultimate> comNormais() {
        return COM_NORMAIS;
    }

    /** A normal com este id; {@code null} se não for normal. */
    public static Ultimate normal(String no) {
        Ultimate u = porId(no);
        // A known node that is not NORMAL still gives null.
        return u != null && u.normal() ? u : null;
    }

    /** Resolve o nó, o nome da técnica ou o nome da cena (com ou sem {@code _ultimate});
     *  {@code null} se nada corresponder. */
    public static Ultimate porId(String id) {
        // The lookup order is technique name, then node, then scene with the suffix removed. For
        // example, " Eco_dos_deuses_ultimate " becomes "eco_dos_deuses", which resolves to
        // calmaria.
        if (id == null) return null;
        String chave = id.trim().toLowerCase(java.util.Locale.ROOT);
        Ultimate u = POR_TECNICA.get(chave);
        if (u == null) u = POR_NO.get(chave);
        if (u != null) return u;
        return POR_CENA.get(chave.endsWith(SUFIXO_TECNICA)
                ? chave.substring(0, chave.length() - SUFIXO_TECNICA.length()) : chave);
    }

    /** Verdadeiro para qualquer ultimate conhecida que não seja normal. */
    public static boolean daArvoreDivina(String id) {
        Ultimate u = porId(id);
        return u != null && !u.normal();
    }

    /** As duas da raça, U1 primeiro. */
    public static List<Ultimate> daRaca(RacaDivina raca) {
        // A null raca matches the two comuns, since their race is null.
        List<Ultimate> out = new ArrayList<>(2);
        for (Ultimate u : TODAS) if (u.raca() == raca) out.add(u);
        return out;
    }

    public static List<Ultimate> daFamilia(FamiliaDivina familia) {
        List<Ultimate> out = new ArrayList<>();
        // Only TODAS is searched, so the normais never appear here.
        for (Ultimate u : TODAS) if (familia.nomeFamily().equals(u.family())) out.add(u);
        return out;
    }
}
