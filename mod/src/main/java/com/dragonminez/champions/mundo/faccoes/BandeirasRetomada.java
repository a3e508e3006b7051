package com.dragonminez.champions.mundo.faccoes;

import com.dragonminez.champions.mundo.nucleo.BandeirasRegras;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Contabilidade da retomada de capturas: quem já pagou não paga de novo, e uma captura aberta pode
 * ser retomada dentro da janela. Sem Minecraft: só a decisão e o formato gravado em JSON.
 */
final class BandeirasRetomada {

    // 14 dias: por quanto tempo um pagamento fica guardado depois do fim.
    static final long GUARDAR_MS = 14L * 24 * 60 * 60 * 1000;

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private BandeirasRetomada() {}

    /**
     * Decisão desta retomada:
     * <ul>
     *   <li>{@link Acao#NADA} - sem foto, ou a foto veio sem chave;</li>
     *   <li>{@link Acao#JA_PAGO} - a chave já foi paga;</li>
     *   <li>{@link Acao#RETOMAR} - ainda dentro da janela, com a peça ligada e o setor existente;</li>
     *   <li>{@link Acao#PAGAR} - nos demais casos.</li>
     * </ul>
     */
    static Acao decidir(
            Foto f,
            Map<String, Long> pagos,
            long agora,
            boolean alocacaoLigada,
            boolean setorExiste) {
        // Empty and null photos or keys both give NADA, so a photo read back with chave "" never
        // pays or resumes.
        if (f == null || f.chave == null || f.chave.isEmpty()) return Acao.NADA;
        // Checked before the window, so a paid key never resumes, even while agora is still before
        // fim.
        if (pagos.containsKey(f.chave)) return Acao.JA_PAGO;
        // The comparison is strict, so at agora == fim the result is already PAGAR.
        if (agora < f.fim && alocacaoLigada && setorExiste) return Acao.RETOMAR;
        return Acao.PAGAR;
    }

    /** Uma captura só se abre se a chave existir e ainda não tiver sido paga. */
    static boolean podeAbrir(String chave, Map<String, Long> pagos) {
        // Only null is refused here. An empty key passes this check, but marcarPago and decidir
        // both treat it as absent.
        return chave != null && !pagos.containsKey(chave);
    }

    /**
     * Registra a chave como paga até {@code fim} e poda os pagamentos antigos; false se a chave for
     * vazia ou já estiver paga.
     */
    static boolean marcarPago(Map<String, Long> pagos, String chave, long fim, long agora) {
        if (chave == null || chave.isEmpty() || pagos.containsKey(chave)) return false;
        pagos.put(chave, fim);
        // Pruning runs after the insert, so a fim already older than agora - GUARDAR_MS is dropped
        // at once even though true is returned. Example: agora 2,000,000,000 drops any fim below
        // 790,400,000.
        podar(pagos, agora);
        return true;
    }

    /** Remove os pagamentos vencidos há mais de {@link #GUARDAR_MS}. */
    static void podar(Map<String, Long> pagos, long agora) {
        // GUARDAR_MS is 1,209,600,000 ms. A fim exactly at agora - GUARDAR_MS is kept, and null
        // values are removed too.
        pagos.values().removeIf(fim -> fim == null || fim < agora - GUARDAR_MS);
    }

    /** Foto da captura aberta, gravada para poder ser retomada. */
    static final class Foto {
        String tipo = "";
        String chave = "";
        String setor = "";
        long ini;
        long fim;
        /** Contribuição de cada jogador na captura. */
        final Map<UUID, BandeirasRegras.Contribuicao> contrib = new LinkedHashMap<>();
        /** Donos registrados na captura. */
        final List<String> donos = new ArrayList<>();
        int capsCaidas;
    }

    // --- (de)serialização ------------------------------------------------------------------------

    static JsonObject json(Map<String, Long> pagos, Foto aberto) {
        JsonObject o = new JsonObject();
        JsonObject p = new JsonObject();
        // Insertion order of the map is kept in the JSON, and lerPagos reads it back into a
        // LinkedHashMap.
        pagos.forEach(p::addProperty);
        o.add("pagos", p);
        if (aberto != null) o.add("aberto", fotoJson(aberto));
        return o;
    }

    static Map<String, Long> lerPagos(JsonObject o) {
        Map<String, Long> m = new LinkedHashMap<>();
        if (o == null || !o.has("pagos") || !o.get("pagos").isJsonObject()) return m;
        for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("pagos").entrySet()) {
            try {
                // A bad value drops only its own entry. The rest of the map still loads.
                m.put(en.getKey(), en.getValue().getAsLong());
            } catch (RuntimeException ignorado) {
                // valor inválido: a entrada é ignorada.
            }
        }
        return m;
    }

    static Foto lerAberto(JsonObject o) {
        if (o == null || !o.has("aberto") || !o.get("aberto").isJsonObject()) return null;
        try {
            // Any malformed field discards the whole photo. The resulting null makes decidir
            // answer NADA.
            return foto(o.getAsJsonObject("aberto"));
        } catch (RuntimeException quebrada) {
            return null;
        }
    }

    static JsonObject fotoJson(Foto f) {
        JsonObject o = new JsonObject();
        o.addProperty("tipo", f.tipo);
        o.addProperty("chave", f.chave);
        o.addProperty("setor", f.setor);
        o.addProperty("ini", f.ini);
        o.addProperty("fim", f.fim);
        o.addProperty("capsCaidas", f.capsCaidas);
        JsonObject c = new JsonObject();
        for (Map.Entry<UUID, BandeirasRegras.Contribuicao> en : f.contrib.entrySet()) {
            BandeirasRegras.Contribuicao k = en.getValue();
            JsonObject x = new JsonObject();
            JsonObject pares = new JsonObject();
            x.addProperty("lado", k.lado);
            x.addProperty("pontos", k.pontos);
            k.pares.forEach(pares::addProperty);
            x.add("pares", pares);
            c.add(en.getKey().toString(), x);
        }
        o.add("contrib", c);
        JsonArray d = new JsonArray();
        // A null owner is written as "", and foto() also reads JSON null as "", so nulls do not
        // survive a round trip.
        for (String s : f.donos) d.add(s == null ? "" : s);
        o.add("donos", d);
        return o;
    }

    static Foto foto(JsonObject o) {
        Foto f = new Foto();
        f.tipo = texto(o, "tipo");
        f.chave = texto(o, "chave");
        f.setor = texto(o, "setor");
        f.ini = o.has("ini") ? o.get("ini").getAsLong() : 0L;
        f.fim = o.has("fim") ? o.get("fim").getAsLong() : 0L;
        f.capsCaidas = o.has("capsCaidas") ? o.get("capsCaidas").getAsInt() : 0;
        if (o.has("contrib") && o.get("contrib").isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("contrib").entrySet()) {
                UUID u;
                try {
                    // Entries whose key is not a UUID are skipped. A value that is not an object
                    // throws, and lerAberto turns that into null.
                    u = UUID.fromString(en.getKey());
                } catch (IllegalArgumentException inválido) {
                    continue;
                }
                JsonObject x = en.getValue().getAsJsonObject();
                BandeirasRegras.Contribuicao k = new BandeirasRegras.Contribuicao(texto(x, "lado"));
                k.pontos = x.has("pontos") ? x.get("pontos").getAsInt() : 0;
                if (x.has("pares") && x.get("pares").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> p : x.getAsJsonObject("pares").entrySet())
                        k.pares.put(p.getKey(), p.getValue().getAsInt());
                }
                f.contrib.put(u, k);
            }
        }
        if (o.has("donos") && o.get("donos").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("donos"))
                f.donos.add(e.isJsonNull() ? "" : e.getAsString());
        }
        return f;
    }

    private static String texto(JsonObject o, String k) {
        // A missing key or JSON null both become "". This includes fields that were null when
        // fotoJson wrote them.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /** Resultado de {@link BandeirasRetomada#decidir}. */
    enum Acao { NADA, JA_PAGO, PAGAR, RETOMAR }
}
