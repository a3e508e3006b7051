/*
 * Checks a HUD layout given as JSON and returns readable error strings, where an empty list means
 * no problem was found. zona turns a zone description into a rectangle for a given screen size.
 * verificarZonas looks for zones that overlap or leave the 8 px margin. verificar then, for each
 * screen and each scheduled group, builds the group's lines with linhasDe and measures the widest
 * variant of each line across the languages, with placeholders filled by the widest samples. It
 * checks wrapping, scale and total height against the zone. The lines, scales and screens all come
 * from the same object H.
 */
package com.dragonminez.champions.eventoaovivo.comum;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EvHudLayout {

    private EvHudLayout() {
    }

    public record Ret(double x, double y, double w, double h) {
    }

    /**
     * The width is the smaller of a screen fraction and a pixel cap. The zone's "x" places it
     * centred, 8 px from the left, or 8 px from the right. For example, GW 640 with larg [0.5,280]
     * gives w 280, and "centro" gives x 180.
     */
    public static Ret zona(JsonObject zonas, String z, double GW, double GH, double sobe) {
        JsonObject zonaJson = zonas.getAsJsonObject(z);
        JsonArray lg = zonaJson.getAsJsonArray("larg");
        double w = Math.min(lg.get(0).getAsDouble() * GW, lg.get(1).getAsDouble());
        String xs = zonaJson.get("x").getAsString();
        double x = "centro".equals(xs) ? (GW - w) / 2 : "esquerda".equals(xs) ? 8 : GW - 8 - w;
        double alt = zonaJson.get("alt").getAsDouble();
        // The vertical rule comes from the zone name: "topo" uses a fixed y, "direita" centres on
        // GH·yMeio, and any other zone sits yBase above the bottom, raised further by sobe.
        double y = "topo".equals(z) ? zonaJson.get("y").getAsDouble()
                : "direita".equals(z) ? GH * zonaJson.get("yMeio").getAsDouble() - alt / 2
                : GH - zonaJson.get("yBase").getAsDouble() - alt - sobe;
        return new Ret(x, y, w, alt);
    }

    // Rótulos no pior caso de largura para cada metro.
    static final Map<String, String> ROTULO_METRO = Map.of(
            "almas", "ALMAS LIBERTADAS 999/999",
            "alma_grande", "A ALMA GRANDE · TODOS JUNTOS",
            "ritmo", "NO RITMO 100%",
            "firmes", "FIRMES 100%",
            "aneis", "ANÉIS 999",
            "voto", "DOCES 100% | 100% OSSOS",
            "intactos", "INTACTOS 100%",
            "energia", "ENERGIA DAS ALMAS 100% · NÍVEL 3"
    );

    // Valores de exemplo, os mais largos, para os marcadores dos textos.
    static final String[][] AMOSTRA = {
            {"{MUNDO}", "DESERTO DE OSSOS"}, {"{n}", "9999"}, {"{outros}", "9999"},
            {"{almas}", "999/999"}, {"{firmes}", "100%"}, {"{intactos}", "100%"},
            {"{nivel}", "3"},
    };

    /**
     * Widest label for each personal counter type. linhasDe uses the raw type when the type is not
     * listed here.
     */
    static final Map<String, String> PESSOAL = Map.of(
            "almas", "ALMAS ×99", "ritmo", "RITMO ×99", "aneis", "ANÉIS ×99",
            "intacto", "INTACTO ×9", "ki", "PERFEITO!"
    );

    static String preencher(String s) {
        // A null text becomes empty, and each placeholder becomes its widest sample, so the
        // measurements cover the worst case.
        String x = s == null ? "" : s;
        for (String[] a : AMOSTRA) x = x.replace(a[0], a[1]);
        return x;
    }

    static String texto(JsonObject o, String k) {
        // Returns null when the object is null, the key is absent, or the value is JSON null.
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    /**
     * tipo selects the scale entry, chave is the translation key, teclas counts the key prompts
     * removed from txt, and quebra is the maximum number of wrapped lines (0 means the line is
     * scaled instead of wrapped).
     */
    record Linha(String txt, String tipo, String chave, int teclas, int quebra) {
    }

    /**
     * l labels the language in the error messages, and k multiplies the measured width.
     */
    record Variante(String l, String txt, double k) {
    }

    // Confere se cada texto programado cabe na sua zona em todas as telas e línguas.
    public static List<String> verificar(JsonObject H, Map<Integer, Double> larg,
                                         Map<String, Map<String, String>> linguas) {
        List<String> erros = new ArrayList<>();
        // Without zones or a schedule nothing else can be checked, so this is the only error
        // reported.
        if (H == null || !H.has("zonas") || !H.has("programacao")) {
            erros.add("HUD sem zonas/programação");
            return erros;
        }
        JsonObject zonas = H.getAsJsonObject("zonas");
        JsonObject escalas = H.getAsJsonObject("escalas");
        JsonObject prog = H.getAsJsonObject("programacao");
        JsonObject hudJogo = H.has("hudDoJogo") && H.get("hudDoJogo").isJsonObject()
                ? H.getAsJsonObject("hudDoJogo") : null;
        // Without hudDoJogo, deJogo is infinite, so no group is ever raised.
        double sobeJogo = hudJogo != null ? hudJogo.get("sobe").getAsDouble() : 0;
        double deJogo = hudJogo != null ? hudJogo.get("de").getAsDouble() : Double.POSITIVE_INFINITY;

        // Text is measured code point by code point with the width table, falling back to 6 for
        // missing glyphs. Without a table a space counts 4 and any other character 6, so "AB C" is
        // 22 before the scale k.
        BiFunction<String, Double, Double> medir = (txt, k) -> {
            double w = 0;
            for (int i = 0; i < txt.length(); ) {
                int c = txt.codePointAt(i);
                i += Character.charCount(c);
                w += larg != null ? larg.getOrDefault(c, 6.0) : c == ' ' ? 4.0 : 6.0;
            }
            return w * k;
        };

        List<String> nomes = new ArrayList<>(linguas.keySet());
        // Sem línguas suficientes, supõe uma tradução 30% mais longa.
        final double FALTA = 1.3;
        BiFunction<String, String, List<Variante>> variantes = (chave, txt) -> {
            List<Variante> v = new ArrayList<>();
            v.add(new Variante("pt_br", txt, 1.0));
            for (String n : nomes) {
                String s = chave == null ? null : linguas.get(n).get(chave);
                if (s != null) v.add(new Variante(n, s, 1.0));
            }
            // Portuguese always comes first, followed by each language that has the key. With
            // fewer than three languages, a copy 30% wider also counts as a candidate.
            if (nomes.size() < 3) v.add(new Variante("outra (+30%)", txt, FALTA));
            return v;
        };

        JsonArray telas = H.getAsJsonArray("telas");

        erros.addAll(verificarZonas(H));

        // The width of the longest key name inside brackets, plus 8 of padding, is the space each
        // key prompt takes.
        double tecla = medir.apply("[" + texto(H, "teclaMaisLonga") + "]", 1.0) + 8;

        for (JsonElement te : telas) {
            double GW = te.getAsJsonArray().get(0).getAsDouble();
            double GH = te.getAsJsonArray().get(1).getAsDouble();
            for (Map.Entry<String, JsonElement> zp : prog.entrySet()) {
                String z = zp.getKey();
                for (JsonElement ge : zp.getValue().getAsJsonArray()) {
                    JsonObject g = ge.getAsJsonObject();
                    double vis0 = g.get("vis0").getAsDouble();
                    // A group whose visibility starts at or after deJogo is placed in the zone
                    // raised above the game's HUD.
                    Ret r = zona(zonas, z, GW, GH, vis0 >= deJogo ? sobeJogo : 0);
                    List<Linha> linhas = linhasDe(H, g);
                    // The height starts at 12 of padding, and each line below adds its own height.
                    double altura = 12;
                    for (Linha ln : linhas) {
                        JsonArray e = escalas.has(ln.tipo()) ? escalas.getAsJsonArray(ln.tipo()) : null;
                        double kDes = e != null ? e.get(0).getAsDouble() : 1.0;
                        double kMin = e != null ? e.get(1).getAsDouble() : 1.0;
                        // Largura da variante mais longa.
                        double pior = 0;
                        String quem = "";
                        for (Variante v : variantes.apply(ln.chave(), ln.txt())) {
                            // The key width is divided by kDes because pior is later multiplied by
                            // the scale, so key prompts keep a fixed pixel width.
                            double w = medir.apply(preencher(v.txt()), 1.0) * v.k()
                                    + (ln.teclas() > 0 ? ln.teclas() * (tecla + 4) / kDes : 0);
                            if (w > pior) {
                                pior = w;
                                quem = v.l();
                            }
                        }
                        // Twelve pixels of horizontal padding are taken from the zone width.
                        double util = r.w() - 12;
                        if (ln.quebra() > 0) {
                            // A wrapping line needs ceil(width·scale / usable) lines. For example,
                            // pior 300, kDes 1 and util 268 give 2 lines, and the height counts at
                            // most quebra of them.
                            int nl = (int) Math.ceil(pior * kDes / util);
                            if (nl > ln.quebra())
                                erros.add("HUD " + z + ": a fala \"" + ln.txt() + "\" precisa de " + nl
                                        + " linhas (máx. " + ln.quebra() + ") em "
                                        + fmt(GW) + "×" + fmt(GH) + " (" + quem + ")");
                            altura += Math.min(nl, ln.quebra()) * (9 * kDes + 2);
                            continue;
                        }
                        double k = kDes;
                        // A line too wide is scaled down to fit. For example, pior 400 with util
                        // 268 gives k 0.67, which is an error when kMin is 0.75.
                        if (pior * k > util) k = util / pior;
                        // In a group of several lines, title-like lines are also limited by the
                        // zone height left after the fixed reserve, but not below kMin. Meters,
                        // captions and personal lines are exempt.
                        if (!"metro".equals(ln.tipo()) && !"legenda".equals(ln.tipo())
                                && !"pessoal".equals(ln.tipo()) && linhas.size() > 1)
                            k = Math.min(k, Math.max(kMin, (r.h() - 12 - 12 - 3) / 9.0));
                        if (k < kMin - 1e-6)
                            erros.add("HUD " + z + ": \"" + ln.txt() + "\" não cabe nem na escala mínima "
                                    + fmt(kMin) + " em " + fmt(GW) + "×" + fmt(GH)
                                    + " (" + quem + "; precisa " + String.format(Locale.ROOT, "%.2f", k) + ")");
                        altura += 9 * k + 3;
                    }
                    // Half a pixel of rounding is allowed before the height counts as too tall.
                    if (altura > r.h() + 0.5)
                        erros.add("HUD " + z + ": " + texto(g, "lista") + "#"
                                + (g.has("i") ? g.get("i").getAsInt() : 0) + " tem " + Math.round(altura)
                                + " px de altura (a zona tem " + fmt(r.h()) + ")");
                }
            }
        }
        return erros;
    }

    // Confere se as zonas se cruzam ou saem da margem segura, com e sem o HUD do jogo.
    public static List<String> verificarZonas(JsonObject H) {
        List<String> erros = new ArrayList<>();
        JsonObject zonas = H.getAsJsonObject("zonas");
        JsonObject hudJogo = H.has("hudDoJogo") && H.get("hudDoJogo").isJsonObject()
                ? H.getAsJsonObject("hudDoJogo") : null;
        double sobeJogo = hudJogo != null ? hudJogo.get("sobe").getAsDouble() : 0;
        JsonArray telas = H.getAsJsonArray("telas");
        List<String> zs = new ArrayList<>(zonas.keySet());
        for (JsonElement te : telas) {
            double GW = te.getAsJsonArray().get(0).getAsDouble();
            double GH = te.getAsJsonArray().get(1).getAsDouble();
            // Each screen is checked with the zones at rest and again raised by the game's HUD.
            for (double sobe : new double[]{0, sobeJogo}) {
                Map<String, Ret> rets = new LinkedHashMap<>();
                for (String z : zs) rets.put(z, zona(zonas, z, GW, GH, sobe));
                for (int i = 0; i < zs.size(); i++)
                    for (int j = i + 1; j < zs.size(); j++) {
                        Ret a = rets.get(zs.get(i)), b = rets.get(zs.get(j));
                        // The comparisons are strict, so zones that only share an edge do not
                        // count as crossing.
                        if (a.x() < b.x() + b.w() && b.x() < a.x() + a.w()
                                && a.y() < b.y() + b.h() && b.y() < a.y() + a.h())
                            erros.add("HUD: as zonas " + zs.get(i) + " e " + zs.get(j)
                                    + " se cruzam em " + fmt(GW) + "×" + fmt(GH)
                                    + (sobe != 0 ? " (com o HUD do jogo)" : ""));
                    }
                for (String z : zs) {
                    Ret r = rets.get(z);
                    // The small tolerances keep values that land on the 8 px margin by rounding
                    // from being reported.
                    if (r.x() < 7.999999 || r.y() < 7.999999
                            || r.x() + r.w() > GW - 8 + 1e-6 || r.y() + r.h() > GH - 8 + 1e-6)
                        erros.add("HUD: a zona " + z + " sai da margem segura em " + fmt(GW) + "×" + fmt(GH));
                }
                // With no game HUD raise, the second pass would repeat the first, so it is
                // skipped.
                if (sobeJogo == 0) break;
            }
        }
        return erros;
    }

    static String fmt(double v) {
        // Whole numbers print without a decimal part, so 640.0 becomes "640", while 0.75 stays as
        // it is.
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    static List<Linha> linhasDe(JsonObject H, JsonObject g) {
        String lst = texto(g, "lista");
        List<Linha> out = new ArrayList<>();
        // The countdown and channel groups have fixed texts that are not looked up in H.
        if ("contagem".equals(lst)) {
            out.add(new Linha("A NOITE ETERNA", "contagem", null, 0, 0));
            out.add(new Linha("COMEÇA EM 29:59", "metro", null, 0, 0));
            return out;
        }
        if ("canal".equals(lst)) {
            out.add(new Linha("CANAL 20 · NAMEK À MEIA-NOITE", "canal", null, 0, 0));
            return out;
        }
        // A group naming no list, or a list absent from H, yields no lines, so only the 12 of base
        // height is checked.
        if (lst == null || !H.has(lst)) return out;
        JsonObject el = H.getAsJsonArray(lst).get(g.get("i").getAsInt()).getAsJsonObject();
        switch (lst) {
            case "metros" -> {
                String m = texto(el, "metro");
                out.add(new Linha(ROTULO_METRO.getOrDefault(m, m), "metro", null, 0, 0));
            }
            case "cartoes" -> {
                // The card's own tipo picks the title's scale. The subtitle is measured as a meter
                // under the key chave + ".sub".
                out.add(new Linha(preencher(texto(el, "titulo")), texto(el, "tipo"), texto(el, "chave"), 0, 0));
                String sub = texto(el, "sub");
                out.add(new Linha(preencher(sub == null ? "" : sub),
                        "metro", texto(el, "chave") + ".sub", 0, 0));
            }
            case "prompts" -> {
                String t = texto(el, "txt");
                int n = 0;
                // Uppercase key tokens in brackets are counted and then removed with the space
                // after them. "[E] ABRIR [Q] SAIR" becomes "ABRIR SAIR" with 2 keys, whose width
                // is added in verificar.
                Matcher mt = Pattern.compile("\\[[A-Z]+\\]").matcher(t);
                while (mt.find()) n++;
                out.add(new Linha(t.replaceAll("\\[[A-Z]+\\]\\s*", ""), "aviso", texto(el, "chave"), n, 0));
            }
            case "legendas" -> {
                out.add(new Linha(texto(el, "quem"), "legenda", texto(el, "chaveQuem"), 0, 0));
                // The speaker's name stays on one line, while the caption text may wrap onto two
                // lines.
                out.add(new Linha(texto(el, "txt"), "legenda", texto(el, "chave"), 0, 2));
            }
            case "pessoal" -> {
                String tp = texto(el, "tipo");
                out.add(new Linha(PESSOAL.getOrDefault(tp, tp), "pessoal", null, 0, 0));
            }
            default -> {
            }
        }
        return out;
    }
}
