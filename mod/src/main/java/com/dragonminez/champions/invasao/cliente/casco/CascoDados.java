/*
 * Turns the server's JSON invasion snapshot into immutable records, dropping any entry whose
 * fields are missing, out of range, or in a phase its type cannot have. ler walks the
 * constructions list and the relic through lerPeca, which builds positions with ponto and vetor
 * and warnings with aviso. aviso can also be called directly with evento set, for event payloads.
 * The readers texto and num return an empty string or NaN instead of null, so the checks
 * downstream need no null handling.
 */
package com.dragonminez.champions.invasao.cliente.casco;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** Decoded invasion state read from the server's JSON snapshot. */
final class CascoDados {
    /**
     * valvulas is how many valve bits lerPeca reads, so the relic, with 0, always ends up with an
     * integras mask of 0.
     */
    enum Tipo {FAROL("inv_farol", 3), CANHAO("inv_canhao", 3), GERADOR("inv_gerador", 2), RELIQUIA("inv_reliquia", 0);
        final String recurso; final int valvulas;
        Tipo(String r, int v) { recurso = r; valvulas = v; }
    }

    enum Fase {QUEDA, ERGUENDO, VIVO, DESATIVADO, CAPTURADO, TOMBA, DESTROCO, CAI, SOLTA, CARREGADA}

    record Ponto(double x, double y, double z) {
        Ponto somar(double dx, double dy, double dz) { return new Ponto(x + dx, y + dy, z + dz); }

        /**
         * Linear interpolation: t of 0 gives this point and 1 gives outro, e.g. (0,0,0) toward
         * (10,0,0) at 0.25 yields (2.5,0,0).
         */
        Ponto ate(Ponto outro, double t) {
            return somar((outro.x - x) * t, (outro.y - y) * t, (outro.z - z) * t);
        }
    }

    record Aviso(Ponto de, Ponto ate, boolean circulo, double raio, long totalMs, long restanteMs) {}

    record Peca(Tipo tipo, Fase fase, Ponto pos, float yaw, long ms,
                int integras, int liga, String frente, Ponto mira, Aviso aviso) {}

    record Quadro(Map<String, Peca> pecas, Peca reliquia, Ponto zona, boolean claro) {}

    private CascoDados() {}

    static Quadro ler(JsonObject estado) {
        var pecas = new LinkedHashMap<String, Peca>();
        JsonArray lista = array(estado, "construcoes");
        // Only the first 16 entries are examined, and a missing or non-array list yields an empty
        // map.
        for (int i = 0; lista != null && i < Math.min(16, lista.size()); i++) {
            JsonObject o = objeto(lista.get(i));
            if (o == null) {
                continue;
            }
            String id = texto(o, "id");
            Tipo tipo = switch (texto(o, "tipo")) {
                case "farol" -> Tipo.FAROL;
                case "canhao" -> Tipo.CANHAO;
                case "gerador" -> Tipo.GERADOR;
                default -> null;
            };
            // Ids must be 1 to 48 characters; the relic type is never accepted here, only through
            // the separate reliquia field.
            if (id.isEmpty() || id.length() > 48 || tipo == null) {
                continue;
            }
            Peca p = lerPeca(o, tipo);
            if (p != null) {
                // On a duplicate id the first valid entry wins, and the LinkedHashMap keeps server
                // order.
                pecas.putIfAbsent(id, p);
            }
        }
        JsonObject rel = objeto(estado.get("reliquia"));
        String exercito = texto(estado, "exercito");
        // claro is true only for the exercito values freeza and ginyu; a missing field reads as
        // empty and gives false.
        return new Quadro(pecas, rel == null ? null : lerPeca(rel, Tipo.RELIQUIA), ponto(objeto(estado.get("zona"))),
                "freeza".equals(exercito) || "ginyu".equals(exercito));
    }

    private static Peca lerPeca(JsonObject o, Tipo tipo) {
        Ponto p = ponto(o);
        Fase fase = switch (texto(o, "estado")) {
            case "queda" -> Fase.QUEDA;
            case "erguendo" -> Fase.ERGUENDO;
            case "vivo" -> Fase.VIVO;
            case "desativado" -> Fase.DESATIVADO;
            case "capturado" -> Fase.CAPTURADO;
            case "tomba" -> Fase.TOMBA;
            case "destroco" -> Fase.DESTROCO;
            case "cai" -> Fase.CAI;
            case "solta" -> Fase.SOLTA;
            case "carregada" -> Fase.CARREGADA;
            default -> null;
        };
        // A phase is kept only if it fits the type: the three relic phases belong to the relic
        // alone, queda and erguendo only to the beacon, desativado and capturado only to the
        // cannon.
        if (p == null || fase == null
                || (tipo == Tipo.RELIQUIA) != (fase == Fase.CAI || fase == Fase.SOLTA || fase == Fase.CARREGADA)
                || (tipo != Tipo.FAROL && (fase == Fase.QUEDA || fase == Fase.ERGUENDO))
                || (tipo != Tipo.CANHAO && (fase == Fase.DESATIVADO || fase == Fase.CAPTURADO))) {
            return null;
        }
        JsonArray v = array(o, "valvulas");
        // Without a valvulas array every valve counts as intact, e.g. a beacon gets (1<<3)-1 = 7;
        // with one, bit i is set only for a literal true, so extra entries are ignored and
        // non-booleans count as broken.
        int integras = v == null ? (1 << tipo.valvulas) - 1 : 0;
        for (int i = 0; v != null && i < Math.min(v.size(), tipo.valvulas); i++) {
            JsonElement val = v.get(i);
            if (val.isJsonPrimitive() && val.getAsJsonPrimitive().isBoolean() && val.getAsBoolean()) {
                integras |= 1 << i;
            }
        }
        double yaw = num(o, "yaw"), ms = num(o, "ms"),
                liga = num(o, tipo == Tipo.RELIQUIA ? "portadorEid" : "liga");
        // The remainder keeps its sign, so a yaw of -370 becomes -10; ms is clamped to
        // 0..86,400,000, and a missing liga or portadorEid becomes -1.
        return new Peca(tipo, fase, p, Double.isFinite(yaw) ? (float) (yaw % 360.0) : 0.0F,
                Double.isFinite(ms) ? Math.max(0L, Math.min(86_400_000L, (long) ms)) : 0L,
                integras, Double.isFinite(liga) ? (int) liga : -1, texto(o, "frente"), vetor(o, "mira"),
                aviso(objeto(o.get("aviso")), false));
    }

    static Aviso aviso(JsonObject o, boolean evento) {
        if (o == null) {
            return null;
        }
        Ponto de = vetor(o, "de"), ate = vetor(o, "ate");
        double raio = num(o, "r");
        String forma = texto(o, "forma");
        if (de == null || ate == null || !Double.isFinite(raio) || raio <= 0.0
                || !("linha".equals(forma) || "circulo".equals(forma))) {
            return null;
        }
        double total = num(o, evento ? "ms" : "msTotal");
        double r = evento ? total : num(o, "msRestante");
        // Event payloads use one ms as both total and remaining time. NaN fails both the isFinite
        // and r >= 1 tests, so missing times reject the warning; remaining time is capped at the
        // total, e.g. msTotal 2000 with msRestante 3500 gives 2000.
        return total < 1 || !Double.isFinite(total) || !(r >= 1)
                ? null
                : new Aviso(de, ate, "circulo".equals(forma), raio, (long) total, (long) Math.min(r, total));
    }

    static Ponto ponto(JsonObject o) {
        return o == null ? null : ponto(num(o, "x"), num(o, "y"), num(o, "z"));
    }

    static Ponto vetor(JsonObject o, String k) {
        JsonArray a = array(o, k);
        return a != null && a.size() == 3 ? ponto(num(a.get(0)), num(a.get(1)), num(a.get(2))) : null;
    }

    private static Ponto ponto(double x, double y, double z) {
        // NaN fails every comparison, so a missing coordinate also yields null.
        return Math.abs(x) <= 3.0e7 && Math.abs(y) <= 2.0e7 && Math.abs(z) <= 3.0e7 ? new Ponto(x, y, z) : null;
    }

    private static JsonArray array(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    private static JsonObject objeto(JsonElement e) {
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static String texto(JsonObject o, String k) {
        JsonElement e = o.get(k);
        // Returning empty rather than null keeps the string switches in ler and lerPeca from
        // throwing on absent fields.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : "";
    }

    static double num(JsonObject o, String k) {
        return num(o.get(k));
    }

    private static double num(JsonElement e) {
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            return Double.NaN;
        }
        try {
            return e.getAsDouble();
        } catch (NumberFormatException x) {
            return Double.NaN;
        }
    }
}
