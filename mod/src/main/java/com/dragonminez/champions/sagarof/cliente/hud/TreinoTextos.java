/*
 * Builds the training texts from TextosSaga keys: session names, request text, round text and the
 * best result for a report. Keys are checked with tem before use, and fallbacks go to generic
 * keys. nome, pede and titulo share the id-to-node lookup in no. pede and comRaca share the 1..3
 * round clamp with rodada.
 */
package com.dragonminez.champions.sagarof.cliente.hud;

import com.dragonminez.champions.sagarof.cliente.kit.TextosSaga;
import com.dragonminez.champions.sintonia.cliente.cajado.CajadoVista;

/** Presentation resources for treino: prevents panels from displaying technical IDs as entity names. */
public final class TreinoTextos {
    private static final String DEMO = "demo_";

    private TreinoTextos() {}

    /** Node with a known name: first the id without the "demo_" prefix, then the alternative id; else empty. */
    public static String no(TextosSaga textos, String idDemo, String idAlt) {
        // Example: "demo_x" tries node "x" first. A null id, or an id without the prefix, skips
        // straight to idAlt.
        String split = idDemo != null && idDemo.startsWith(DEMO) ? idDemo.substring(DEMO.length()) : "";
        if (!split.isEmpty() && textos.tem("arvore.no." + split + ".nome")) return split;
        return idAlt != null && !idAlt.isEmpty() && textos.tem("arvore.no." + idAlt + ".nome") ? idAlt : "";
    }

    public static String nome(TextosSaga textos, String tipo, String id, int nivel, String raca, String idAlt) {
        return switch (tipo == null ? "" : tipo) {
            // Exams and rounds take the level's name key and pass the generic staff page key as a
            // second option.
            case "exame", "rodada" -> textos.primeira("cajado.exame." + nivel + ".nome", "sagaui.pagina.cajado");
            case "demonstracao" -> {
                String no = no(textos, id, idAlt);
                yield no.isEmpty() ? textos.t("cajado.demonstracao") : textos.t("arvore.no." + no + ".nome");
            }
            default -> {
                String ex = textos.primeira("cajado.ex." + raca + "." + id + ".nome");
                // With no race-specific name, the generic text receives the id with underscores
                // turned into dots, so "ki_2" becomes "ki.2"; a null id gives an empty string.
                yield ex.isEmpty() ? textos.t("cajado.ex.extra", id == null ? "" : id.replace('_', '.')) : ex;
            }
        };
    }

    public static String pede(TextosSaga textos, TreinoVista v, String raca, String idAlt) {
        return switch (v.tipo()) {
            // Before the first round (rodada below 1) the level description is shown. A "rodada"
            // session takes its round number from the id's trailing digit.
            case "exame" -> v.rodada() < 1
                    ? textos.primeira("cajado.exame." + v.nivel() + ".desc")
                    : rodada(textos, raca, v.nivel(), v.rodada());
            case "rodada" -> rodada(textos, raca, v.nivel(), doFim(v.id()));
            case "demonstracao" -> {
                String no = no(textos, v.id(), idAlt);
                yield no.isEmpty() ? textos.t("cajado.demonstracao.desc")
                        : textos.t("sagaui.treino.demo", textos.t("arvore.no." + no + ".nome"));
            }
            default -> textos.primeira("cajado.ex." + raca + "." + v.id() + ".desc",
                    "cajado.ex.extra.desc");
        };
    }

    /** Round text; level 3 round 2 uses the race's feat, other rounds may take the race's high state. */
    public static String rodada(TextosSaga textos, String raca, int nivel, int rodada) {
        // Rounds are clamped to 1..3. The "_raca" variant is used only when both that key and the
        // race's high-state key exist, and the high-state text is filled into it.
        if (nivel == 3 && rodada == 2) return textos.primeira("cajado.facanha." + raca, "cajado.exame.3.r2");
        String base = "cajado.exame." + nivel + ".r" + Math.max(1, Math.min(3, rodada));
        return comRaca(textos, raca, nivel, rodada)
                ? textos.t(base + "_raca", textos.t("patamar2." + raca + ".estado_alto"))
                : textos.primeira(base);
    }

    public static boolean comRaca(TextosSaga textos, String raca, int nivel, int rodada) {
        // Level 3 round 2 is excluded because rodada already handles it through the feat keys.
        return (nivel != 3 || rodada != 2)
                && textos.tem("cajado.exame." + nivel + ".r" + Math.max(1, Math.min(3, rodada)) + "_raca")
                && textos.tem("patamar2." + raca + ".estado_alto");
    }

    /** Round number (1 to 3) from a trailing "_N" in the id; 1 when there is none. */
    static int doFim(String id) {
        // Examples: "x_2" gives 2, "x_7" gives 3, "x_0" gives 1, "x_12" gives 1 (more than one
        // character after the underscore), and null gives 1.
        int barra = id == null ? -1 : id.lastIndexOf('_');
        return barra >= 0 && barra + 2 == id.length() && Character.isDigit(id.charAt(barra + 1))
                ? Math.max(1, Math.min(3, id.charAt(barra + 1) - '0')) : 1;
    }

    public static String titulo(TextosSaga textos, CajadoVista.Relatorio relatorio, String raca, String idAlt) {
        return nome(textos, relatorio.tipo(), relatorio.id(), relatorio.nivel(), raca, idAlt);
    }

    /** Best result of the report for the current simple measure, or empty when it doesn't apply. */
    public static String ateOnde(TextosSaga textos, TreinoVista v, CajadoVista.Relatorio r) {
        // Applies only when the report has the same id as the view, and for exams the same round
        // as well.
        if (v == null || r == null || r.vazio() || v.medida() == null || !v.id().equals(r.id())) return "";
        if ("exame".equals(r.tipo()) && v.rodada() != r.rodada()) return "";
        TreinoVista.Medida m = v.medida();
        // Only simple measures (no part a) with a positive total produce text.
        return m.a() == null && m.total() > 0D ? MedidaTexto.quanto(textos, m, r.melhor()) : "";
    }
}
