/*
 * Turns JSON strings from the server into plain, mutable models for the codes screen: a redemption
 * result, a history list and the screen-opening data. Each public parser first passes the string
 * through objeto. That gives an empty object for null, malformed or non-object input. Fields are
 * then read with texto, numero and logico, which fall back to an empty string, zero or a default
 * instead of throwing. Text is cut to fixed lengths, numbers are clamped and lists are capped.
 * resultado and historico both build their Linha values through linha.
 */
package com.dragonminez.champions.codigos.cliente;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/** Modelos da tela de códigos, lidos de JSON com limites de tamanho. */
public final class CodigosVisao {

    private CodigosVisao() {
    }

    // -------------------------------------------------------------- modelos

    public static final class Item {
        public String tipo = "";
        public String id = "";
        public String qtd = "1";
        public String nome = "";
        public String tex = "";
        public String enc = "";
        public boolean ok = true;
    }

    public static final class Linha {
        public String id = "";
        public String campanha = "";
        public String mascara = "";
        /**
         * linha always overwrites this, with an empty string when the key is absent, so the
         * default only holds for a Linha built directly.
         */
        public String origem = "codigo";
        public long quando;
        public final List<Item> itens = new ArrayList<>();

        /**
         * Counts the items whose ok flag is false; three items with one marked not ok give 1.
         */
        public int pendentes() {
            int n = 0;
            for (Item item : itens) if (!item.ok) n++;
            return n;
        }
    }

    public static final class Resultado {
        /**
         * resultado also puts this value back when the parsed status is empty, so a reply without
         * a status reads as an error.
         */
        public String status = "ERRO";
        public String cond = "";
        public String valor = "";
        public long esperaS;
        public int pendentes;
        public Linha resgate;
    }

    public static final class Historico {
        public final List<Linha> linhas = new ArrayList<>();
        public int pendentes;
        public boolean ativo = true;
    }

    public static final class Abrir {
        public String codigo = "";
        public int pendentes;
        public boolean ativo = true;
    }

    // -------------------------------------------------------------- parse

    private static String texto(JsonObject o, String k, int max) {
        com.google.gson.JsonElement e = o.get(k);
        // Objects, arrays and JSON null become an empty string; numbers and booleans come back in
        // their text form.
        if (e == null || !e.isJsonPrimitive()) return "";
        String s = e.getAsString();
        // Cuts by UTF-16 chars: a 50-char campanha keeps its first 48.
        return s.length() > max ? s.substring(0, max) : s;
    }

    private static long numero(JsonObject o, String k) {
        try {
            com.google.gson.JsonElement e = o.get(k);
            // A primitive that is not a number throws inside getAsLong; the catch turns that into
            // 0.
            return e != null && e.isJsonPrimitive() ? e.getAsLong() : 0L;
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    private static boolean logico(JsonObject o, String k, boolean padrao) {
        try {
            com.google.gson.JsonElement e = o.get(k);
            return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : padrao;
        } catch (RuntimeException ignored) {
            return padrao;
        }
    }

    private static JsonObject objeto(String json) {
        try {
            // A null argument is parsed as empty text, which does not yield an object, so the
            // caller gets an empty JsonObject.
            com.google.gson.JsonElement e = JsonParser.parseString(json == null ? "" : json);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ignored) {
            return new JsonObject();
        }
    }

    public static Linha linha(JsonObject o) {
        Linha l = new Linha();
        l.id = texto(o, "id", 40);
        l.campanha = texto(o, "campanha", 48);
        l.mascara = texto(o, "mascara", 12);
        l.origem = texto(o, "origem", 12);
        l.quando = numero(o, "quando");
        com.google.gson.JsonElement arr = o.get("itens");
        if (arr != null && arr.isJsonArray()) {
            for (com.google.gson.JsonElement e : (JsonArray) arr) {
                // Non-object entries and anything past the 12th item are skipped, so the loop
                // keeps running but adds nothing.
                if (!e.isJsonObject() || l.itens.size() >= 12) continue;
                JsonObject io = e.getAsJsonObject();
                Item it = new Item();
                it.tipo = texto(io, "tipo", 24);
                it.id = texto(io, "id", 64);
                it.qtd = texto(io, "qtd", 40);
                // qtd must be 1 to 40 digits. "-5", "2.5" and "" all become "1".
                if (!it.qtd.matches("[0-9]{1,40}")) it.qtd = "1";
                it.nome = texto(io, "nome", 60);
                it.tex = texto(io, "tex", 200);
                it.enc = texto(io, "enc", 11000);
                it.ok = logico(io, "ok", true);
                l.itens.add(it);
            }
        }
        return l;
    }

    public static Resultado resultado(String json) {
        JsonObject o = objeto(json);
        Resultado r = new Resultado();
        r.status = texto(o, "status", 20);
        if (r.status.isEmpty()) r.status = "ERRO";
        r.cond = texto(o, "cond", 24);
        r.valor = texto(o, "valor", 16);
        // Keeps the wait between 0 and 604800 seconds (seven days); -3 becomes 0.
        r.esperaS = Math.max(0L, Math.min(604_800L, numero(o, "esperaS")));
        // Clamping to 0..999 before the int cast keeps the cast from overflowing.
        r.pendentes = (int) Math.max(0L, Math.min(999L, numero(o, "pendentes")));
        com.google.gson.JsonElement res = o.get("resgate");
        if (res != null && res.isJsonObject()) r.resgate = linha(res.getAsJsonObject());
        return r;
    }

    public static Historico historico(String json) {
        JsonObject o = objeto(json);
        Historico h = new Historico();
        h.pendentes = (int) Math.max(0L, Math.min(999L, numero(o, "pendentes")));
        h.ativo = logico(o, "ativo", true);
        com.google.gson.JsonElement arr = o.get("linhas");
        if (arr != null && arr.isJsonArray()) {
            for (com.google.gson.JsonElement e : (JsonArray) arr) {
                // At most 200 history lines are kept; later ones are dropped.
                if (e.isJsonObject() && h.linhas.size() < 200) h.linhas.add(linha(e.getAsJsonObject()));
            }
        }
        return h;
    }

    public static Abrir abrir(String json) {
        JsonObject o = objeto(json);
        Abrir a = new Abrir();
        a.codigo = texto(o, "codigo", 32);
        a.pendentes = (int) Math.max(0L, Math.min(999L, numero(o, "pendentes")));
        a.ativo = logico(o, "ativo", true);
        return a;
    }
}
