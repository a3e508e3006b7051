package com.dragonminez.champions.divino;

import com.dragonminez.champions.divino.patamar2.FormaII;

import java.util.Locale;

/**
 * Identidade estática de cada mecânica divina: raça, grupo e forma do
 * patamar 1, grupo/forma T8 e cor da aura. FormaII conhece RacaDivina
 * na direção oposta (daRaca).
 */
public enum RacaDivina {

    /**
     * Column order: id, raca, grupo, forma, tipoGrupo, grupoT8, formaT8, corAura.
     */
    SAIYAJIN("saiyan", "saiyan", "godforms", "supersaiyangod",
            "godforms", "supersaiyan", "supersaiyan4", "#E0313A"),
    HUMANO("human", "human", "godforms", "celestialsage",
            "godforms", "superforms", "ancestralspirit", "#F4F1EA"),
    /**
     * ANDROIDE shares raca "human" with HUMANO. de() reaches it only through the androide flag;
     * porId reaches it by its own id.
     */
    ANDROIDE("android", "human", "androidgodforms", "divinereactor",
            "god", "androidforms", "eternalreactor", "#FFD9A0"),
    NAMEKUSEIJIN("namekian", "namekian", "godforms", "dragongod",
            "godforms", "superforms", "ancestralguardian", "#5FD39A"),
    CLA_FREEZA("frostdemon", "frostdemon", "godforms", "sovereignform",
            "godforms", "evolutionforms", "eclipse", "#F2E2A8"),
    BIO_ANDROIDE("bioandroid", "bioandroid", "godforms", "divineperfection",
            "godforms", "bioevolution", "originperfect", "#C9B8E8"),
    MAJIN("majin", "majin", "godforms", "sacredmajin",
            "godforms", "pureforms", "primordialmajin", "#E0548F"),
    SPHINXIAN("sphinxian", "sphinxian", "godforms", "divinepredator",
            "godforms", "sphinxianforms", "solaravatar", "#B24FD6"),
    DEMONIO("demon", "demon", "godforms", "supremedemonking",
            "godforms", "demonforms", "primordialdemon", "#7A1F3D"),
    GRAYS("grays", "grays", "godforms", "absolutewill",
            "godforms", "graysforms", "transcendence", "#FF6B4A");

    /** Chave estável procurada por {@link #porId}. */
    public final String id;
    public final String raca;
    public final String grupo;
    public final String forma;
    public final String tipoGrupo;
    public final String grupoT8;
    public final String formaT8;
    public final String corAura;

    RacaDivina(String id, String raca, String grupo, String forma,
               String tipoGrupo, String grupoT8, String formaT8, String corAura) {
        this.id = id;
        this.raca = raca;
        this.grupo = grupo;
        this.forma = forma;
        this.tipoGrupo = tipoGrupo;
        this.grupoT8 = grupoT8;
        this.formaT8 = formaT8;
        this.corAura = corAura;
    }

    /**
     * For example, SAIYAJIN gives "races/saiyan/forms/godforms".
     */
    public String caminhoGrupo() {
        return "races/" + raca + "/forms/" + grupo;
    }

    /**
     * Resolve pela raça da linhagem. A raça human escolhe ANDROIDE ou HUMANO
     * pelo {@code androide}; as demais casam pela raça, ignorando ANDROIDE.
     */
    public static RacaDivina de(String lineageRace, boolean androide) {
        if (lineageRace == null) return null;
        // Locale.ROOT lowercasing keeps the match independent of the default locale's case rules.
        String r = lineageRace.trim().toLowerCase(Locale.ROOT);
        if ("human".equals(r)) return androide ? ANDROIDE : HUMANO;
        for (RacaDivina d : values()) {
            // ANDROIDE is skipped so its shared raca never resolves to it. "human" has already
            // returned above.
            if (d != ANDROIDE && d.raca.equals(r)) return d;
        }
        return null;
    }

    /** Procura pelo id, sem diferenciar maiúsculas nem espaços nas pontas. */
    public static RacaDivina porId(String divina) {
        if (divina == null) return null;
        String chave = divina.trim().toLowerCase(Locale.ROOT);
        for (RacaDivina d : values()) {
            if (d.id.equals(chave)) return d;
        }
        return null;
    }

    /** Se grupo/forma informados são a forma de patamar 1 desta raça. */
    public boolean ehForma(String groupId, String formId) {
        if (groupId == null || formId == null) return false;
        // Only the input is trimmed; the stored grupo and forma are compared as written, ignoring
        // case.
        return grupo.equalsIgnoreCase(groupId.trim())
                && forma.equalsIgnoreCase(formId.trim());
    }

    /** Patamar da forma atual informada: 0 = fora, 1 = P1, 2 = P2. */
    public int patamarDa(String groupId, String formId) {
        // Patamar 1 is checked first, so a pair matching both patamares reports 1.
        if (ehForma(groupId, formId)) return 1;
        FormaII p2 = FormaII.daRaca(this);
        // Null ids give 0 without consulting FormaII.
        return p2 != null && groupId != null && formId != null
                && p2.ehForma(groupId.trim(), formId.trim()) ? 2 : 0;
    }
}
