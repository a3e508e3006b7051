/*
 * Each constant binds one RacaDivina to its Forma II: form id, action verb, resource name,
 * resource cap and two hex colours. Lookups scan the constants linearly to go from a race to its
 * form, or from a race id through RacaDivina.porId. The group and receipt are not stored; they are
 * taken from the bound race.
 */
package com.dragonminez.champions.divino.patamar2;

import com.dragonminez.champions.divino.RacaDivina;

/// As formas do patamar 2, uma por raça, com recurso, teto do recurso e cores.
public enum FormaII {

    /**
     * Arguments run race, form id, verb, resource name, resource cap, fill colour, border colour.
     * BLUE caps pureza at 10, while GOLDEN caps esplendor at 100.
     */
    BLUE(RacaDivina.SAIYAJIN, "supersaiyanblue", "afinar", "pureza", 10, "#3FB8FF", "#9FE6FF"),
    GOLDEN(RacaDivina.CLA_FREEZA, "goldenfrieza", "ostentar", "esplendor", 100, "#FFD34D", "#7B3FBF"),
    LARANJA(RacaDivina.NAMEKUSEIJIN, "orangeform",
            "dividir", "duplos", 2, "#FF7A1A", "#FFC266"),
    ARTE_VIVA(RacaDivina.HUMANO, "livingart", "fintar", "ardil", 3, "#FFFFFF", "#E8C766"),
    ARSENAL(RacaDivina.ANDROIDE, "stellararsenal", "armar", "cartuchos", 3, "#BFE9FF", "#FFD9A0"),
    MAXIMA(RacaDivina.BIO_ANDROIDE, "maxperfection", "herdar", "heranca", 15, "#E0243C", "#1B1A24"),
    SUPREMO(RacaDivina.MAJIN, "suprememajin", "esticar", "esticao", 100, "#FF8FC8", "#FFFFFF"),
    SOMBRA(RacaDivina.SPHINXIAN, "destroyershadow", "orbitar", "luas", 5, "#C77DFF", "#2B0A3D"),
    DEUS_DEMONIO(RacaDivina.DEMONIO, "demongod", "pactuar", "clausulas", 3, "#E8C547", "#3A0A1C"),
    ABSOLUTA(RacaDivina.GRAYS, "absolutestrength", "rachar", "cicatrizes", 3, "#FF5A2A", "#2A0E08");

    /// Esquema do painel da Forma II.
    public static final int ESQUEMA_PAINEL_II = 2;

    public final RacaDivina raca;
    public final String forma;
    public final String verbo;
    public final String recurso;
    public final int recursoMax;
    public final String cor;
    public final String corBorda;

    private FormaII(RacaDivina raca, String forma, String verbo, String recurso, int recursoMax,
                    String cor, String corBorda) {
        this.raca = raca;
        this.forma = forma;
        this.verbo = verbo;
        this.recurso = recurso;
        this.recursoMax = recursoMax;
        this.cor = cor;
        this.corBorda = corBorda;
    }

    /// Grupo da raça desta forma.
    public String grupo() {
        return raca.grupo;
    }

    /// Recibo de persistência da Forma II desta raça.
    public String recibo() {
        // The receipt is the shared patamar 2 prefix followed by raca.id, so two forms get
        // distinct receipts when their race ids differ.
        return Patamar2.RECIBO_PATAMAR2 + raca.id;
    }

    // ===== Consulta =====

    public static FormaII daRaca(RacaDivina raca) {
        if (raca == null) return null;
        // Returns the first constant whose race is the same instance, or null when no constant
        // uses that race.
        for (FormaII f : values()) if (f.raca == raca) return f;
        return null;
    }

    public static FormaII porId(String id) {
        return daRaca(RacaDivina.porId(id));
    }

    /// Compara grupo e forma sem caixa; nulo conta como vazio.
    public boolean ehForma(String grupo, String forma) {
        // A null argument is compared as "", so it matches only an empty group or form.
        // BLUE.ehForma(g, "SuperSaiyanBlue") passes the form part because case is ignored.
        return grupo().equalsIgnoreCase(grupo == null ? "" : grupo)
                && this.forma.equalsIgnoreCase(forma == null ? "" : forma);
    }
}
