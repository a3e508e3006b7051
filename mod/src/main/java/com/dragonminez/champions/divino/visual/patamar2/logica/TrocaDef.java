/*
 * Builds the visual settings of a race's transformation effect from a JSON object and checks that
 * object for bad values. Any missing or rejected field gets a default taken from the race's
 * FormaII and RacaDivina colors, or from the race's own entry in the lists below. ler resolves two
 * color sets in turn, "ii" and "i", then the detail name, the Resquicio record and the numeric
 * tuning values. The accessors then pick one color set by a boolean. validar walks the same keys
 * but collects messages instead of substituting defaults.
 */
package com.dragonminez.champions.divino.visual.patamar2.logica;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TrocaDef {

    /**
     * DETALHES and TIPOS are parallel to RACAS: the race at index i defaults to entry i of each,
     * so all three lists must keep the same order and length.
     */
    public static final List<String> DETALHES = List.of(
                                                       "cabelo", "casca", "silhuetas", "cartas", "placas", "retratos",
                                                       "goma", "lua", "lacre",
                                                       "rachadura"
                                                       );

    public static final List<String> TIPOS = List.of(
                                                    "faiscas", "flocos", "labaredas", "tinta", "hexagonos",
                                                    "estilhacos", "goma", "poeira", "cera", "pedras"
                                                    );

    /**
     * Read only through indice; the position of a race here picks its defaults in DETALHES and
     * TIPOS, so "namekian" at index 2 gets "silhuetas" and "labaredas".
     */
    private static final String[] RACAS = {
                                          "saiyan", "frostdemon", "namekian", "human", "android",
                                          "bioandroid", "majin", "sphinxian", "demon", "grays"
    };

    /**
     * Built only by ler, which gives it the chosen type, two colors and three numbers read with
     * their own defaults and bounds.
     */
    public record Resquicio(String tipo, int cor, int brilho, int gotas, float veu, float queda) {
    }

    public final String raca;
    public final String detalhe;
    /**
     * The plain fields come from the "ii" block and the I-suffixed ones from the "i" block; the
     * boolean accessors choose between them.
     */
    public final int cor, borda, nucleo;
    public final int corI, bordaI, nucleoI;
    public final float raio, brilho, fov;
    public final int faiscas;
    public final Resquicio resquicio;

    private TrocaDef(String raca, String detalhe,
                     int cor, int borda, int nucleo, int corI, int bordaI, int nucleoI,
                     float raio, float brilho, float fov, int faiscas, Resquicio resquicio) {
        this.raca = raca; this.detalhe = detalhe;
        this.cor = cor; this.borda = borda; this.nucleo = nucleo;
        this.corI = corI; this.bordaI = bordaI; this.nucleoI = nucleoI;
        this.raio = raio; this.brilho = brilho; this.fov = fov;
        this.faiscas = faiscas; this.resquicio = resquicio;
    }

    /**
     * Exact, case-sensitive match; a null or unlisted race gives -1, which the default lookups
     * turn into fixed fallbacks.
     */
    private static int indice(String raca) {
        for (int i = 0; i < RACAS.length; i++) if (RACAS[i].equals(raca)) return i;
        return -1;
    }

    /**
     * For an unlisted race "nenhum" is returned, which ler accepts as a valid detail.
     */
    public static String detalhePadrao(String raca) {
        int i = indice(raca);
        return i < 0 ? "nenhum" : DETALHES.get(i);
    }

    /**
     * An unlisted race falls back to "faiscas", the first TIPOS entry.
     */
    public static String tipoPadrao(String raca) {
        int i = indice(raca);
        return i < 0 ? "faiscas" : TIPOS.get(i);
    }

    /**
     * Each color starts from the race's registered color and falls back to white 0xFFFFFF when the
     * race has no FormaII or RacaDivina entry or the hex cannot be read.
     */
    public static TrocaDef ler(String raca, JsonObject o) {
        FormaII ii = FormaII.porId(raca);
        int iiCor = ii == null ? 0xFFFFFF : Cor.hex(ii.cor, 0xFFFFFF);
        int iiBorda = ii == null ? 0xFFFFFF : Cor.hex(ii.corBorda, 0xFFFFFF);
        RacaDivina rd = RacaDivina.porId(raca);
        int iCor = rd == null ? 0xFFFFFF : Cor.hex(rd.corAura, 0xFFFFFF);

        JsonObject blocoII = VisualArquivos.obj(o, "ii");
        JsonObject blocoI = VisualArquivos.obj(o, "i");
        JsonObject res = VisualArquivos.obj(o, "resquicio");

        int cor = VisualArquivos.cor(blocoII, "cor", iiCor);
        int borda = VisualArquivos.cor(blocoII, "borda", iiBorda);
        // The default core is a blend of the already resolved cor with white, so overriding cor in
        // JSON also shifts this default.
        int nucleo = VisualArquivos.cor(blocoII, "nucleo", Cor.mix(cor, 0xFFFFFF, 0.80));
        int corI = VisualArquivos.cor(blocoI, "cor", iCor);
        // The "i" border and core defaults come from corI, not from the "ii" colors.
        int bordaI = VisualArquivos.cor(blocoI, "borda", Cor.mix(corI, 0xFFFFFF, 0.45));
        int nucleoI = VisualArquivos.cor(blocoI, "nucleo", Cor.mix(corI, 0xFFFFFF, 0.80));

        // The race default is passed in, so a missing key already yields it before normalization.
        String detalhe = VisualArquivos.texto(o, "detalhe", detalhePadrao(raca));
        // Names are matched trimmed and lower-cased. A null value becomes "nenhum", and an unknown
        // one falls back to the race default.
        detalhe = detalhe == null ? "nenhum" : detalhe.trim().toLowerCase(Locale.ROOT);
        // For an unlisted race an unknown detail resolves to "nenhum" through detalhePadrao.
        if (!DETALHES.contains(detalhe) && !"nenhum".equals(detalhe)) detalhe = detalhePadrao(raca);

        String tipo = VisualArquivos.texto(res, "tipo", tipoPadrao(raca));
        tipo = tipo == null ? "faiscas" : tipo.trim().toLowerCase(Locale.ROOT);
        // Unlike detalhe, "nenhum" is not an accepted type.
        if (!TIPOS.contains(tipo)) tipo = tipoPadrao(raca);
        Resquicio resquicio = new Resquicio(tipo,
                VisualArquivos.cor(res, "cor", cor),
                VisualArquivos.cor(res, "brilho", nucleo),
                (int) VisualArquivos.num(res, "gotas", 22, 0, 48),
                (float) VisualArquivos.num(res, "veu", 0.55, 0, 1),
                (float) VisualArquivos.num(res, "queda", 1.0, 0.2, 3));

        return new TrocaDef(raca, detalhe, cor, borda, nucleo, corI, bordaI, nucleoI,
                (float) VisualArquivos.num(o, "raio", 1.35, 0.5, 2.5),
                (float) VisualArquivos.num(o, "brilho", 1.00, 0, 1.5),
                (float) VisualArquivos.num(o, "fov", 4, 0, 8),
                (int) VisualArquivos.num(o, "faiscas", 26, 0, 48),
                resquicio);
    }

    /**
     * true selects the "ii" colors and false the "i" colors; borda and nucleo below follow the
     * same rule.
     */
    public int cor(boolean em2) {
        return em2 ? this.cor : this.corI;
    }

    public int borda(boolean em2) {
        return em2 ? this.borda : this.bordaI;
    }

    public int nucleo(boolean em2) {
        return em2 ? this.nucleo : this.nucleoI;
    }

    /**
     * Reports problems as messages instead of throwing; an empty list means nothing was flagged.
     * Values that come back null are not reported.
     */
    public static List<String> validar(String raca, JsonObject o) {
        List<String> out = new ArrayList<>();
        // With a null default, an absent key skips the check. The name is trimmed and lower-cased
        // as in ler, so " Lua " passes, but the message quotes the raw value.
        String detalhe = VisualArquivos.texto(o, "detalhe", null);
        if (detalhe != null && !DETALHES.contains(detalhe.trim().toLowerCase(Locale.ROOT))
                && !"nenhum".equals(detalhe.trim().toLowerCase(Locale.ROOT)))
            out.add(raca + "/troca: detalhe desconhecido: " + detalhe);
        JsonObject res = VisualArquivos.obj(o, "resquicio");
        String tipo = VisualArquivos.texto(res, "tipo", null);
        if (tipo != null && !TIPOS.contains(tipo.trim().toLowerCase(Locale.ROOT)))
            out.add(raca + "/troca: resquicio.tipo desconhecido: " + tipo);
        // Checks six colors, cor, borda and nucleo for each block, plus the two residue colors
        // below; numeric fields are not checked here.
        for (String bloco : new String[]{"ii", "i"})
            for (String k : new String[]{"cor", "borda", "nucleo"})
                cor(out, raca, bloco, VisualArquivos.obj(o, bloco), k);
        cor(out, raca, "resquicio", res, "cor");
        cor(out, raca, "resquicio", res, "brilho");
        return out;
    }

    /**
     * An absent key or block is skipped; any other value is checked only for whether Cor.hex
     * accepts it.
     */
    private static void cor(List<String> out, String raca, String bloco, JsonObject j, String k) {
        String s = VisualArquivos.texto(j, k, null);
        if (s == null) return;
        // Only an IllegalArgumentException from Cor.hex is turned into a message.
        try { Cor.hex(s); } catch (IllegalArgumentException e) {
            out.add(raca + "/troca: " + bloco + "." + k + " inválida: " + s);
        }
    }
}
