package com.dragonminez.champions.sagamotor.logica;

import java.util.ArrayList;
import java.util.List;

/**
 Variantes de texto por raça: tenta a chave com o sufixo ".raca.<raça>" e, sem variante, fica com a
 chave pura. Humano mecânico conta como "android".
 */
public final class TextoPorRaca {

    public static final String SUFIXO = ".raca.";

    private TextoPorRaca() {}

    public static final java.util.Set<String> RACAS = java.util.Set.of(
            "human", "android", "saiyan", "namekian", "frostdemon", "bioandroid", "majin", "sphinxian",
            "demon", "grays");

    /** Raça normalizada (aparada, minúsculas); humano mecânico -> android. Vazia se não houver. */
    public static String raca(String ctRace, boolean mecanico) {
        if (ctRace == null || ctRace.isBlank()) return "";
        String id = ctRace.trim().toLowerCase(java.util.Locale.ROOT);
        // mecanico only matters for human.
        if ("human".equals(id) && mecanico) return "android";
        return id;
    }

    /** Variantes a tentar em ordem (a mais específica primeiro; sem raça, a chave pura). */
    public static List<String> candidatas(String chave, String raca) {
        List<String> r = new ArrayList<>(3);
        if (chave == null || chave.isEmpty()) return r;
        if (raca == null || raca.isEmpty()) { r.add(chave); return r; }
        // For example, "intro" with "android" tries "intro.raca.android", then "intro.raca.human",
        // then "intro".
        r.add(chave + SUFIXO + raca);
        // O android também aceita a variante "human".
        if ("android".equals(raca)) r.add(chave + SUFIXO + "human");
        r.add(chave);
        return r;
    }

    /**
     Escolhe a primeira variante específica que "existe" aceitar; a chave pura é sempre o último recurso.
     */
    public static String resolver(String chave, String raca, java.util.function.Predicate<String> existe) {
        List<String> cand = candidatas(chave, raca);
        // The loop stops before the last candidate, so the plain key is returned without testing.
        // An empty key returns chave as given.
        for (int i = 0; i < cand.size() - 1; i++) {
            if (existe.test(cand.get(i))) return cand.get(i);
        }
        return chave;
    }

    /** Condição de raça: "android" = humano mecânico, "human_puro" = humano não mecânico. */
    public static boolean condicaoRaca(String condicao, String raca, boolean mecanico) {
        if (condicao == null || raca == null) return false;
        String c = condicao.trim().toLowerCase(java.util.Locale.ROOT);
        String r = raca.trim().toLowerCase(java.util.Locale.ROOT);
        return switch (c) {
            // This expects the raw race plus the flag. A race already mapped to "android" by
            // raca() does not satisfy "android".
            case "android" -> "human".equals(r) && mecanico;
            case "human_puro" -> "human".equals(r) && !mecanico;
            default -> c.equals(r);
        };
    }
}
