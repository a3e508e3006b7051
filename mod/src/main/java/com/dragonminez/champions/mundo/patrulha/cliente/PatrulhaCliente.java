/*
 * Keeps the client's copy of the rifts announced by the server: aviso parses each "pat_fx" message
 * into immutable Fenda records and swaps the whole list in, and fendas serves that list to
 * renderers until it goes stale. Both fields are volatile, so a reader sees either the old list or
 * the new one, never a half-built one.
 */
package com.dragonminez.champions.mundo.patrulha.cliente;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Cache client-side das fendas recebidas do servidor. */
@OnlyIn(Dist.CLIENT)
public final class PatrulhaCliente {

    /**
     * Built from a four-number JSON array: x, y, z, then progress.
     */
    public record Foco(double x, double y, double z, float progresso) {}

    /**
     * tempo() adds the time since receipt to the server time t, so t=5000 received 2000 ms ago
     * gives 7000.
     */
    public record Fenda(String id, double x, double y, double z, String fase, String classe,
                        long t, long recebido, boolean vitoria, boolean farol,
                        String dimensao, java.util.List<Foco> focos) {
        /** Server time projected to now, based on the local receive time. */
        public long tempo() { return t + (System.currentTimeMillis() - recebido); }
    }

    private static volatile java.util.List<Fenda> FENDAS = java.util.List.of();
    private static volatile long recebidoEm;

    private PatrulhaCliente() {}

    public static void aviso(String tipo, String json) {
        if (!"pat_fx".equals(tipo)) return;
        java.util.List<Fenda> out = new java.util.ArrayList<>();
        long agora = System.currentTimeMillis();
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            // The dimension is read once per message and copied into every rift in it.
            String dim = o.has("dim") ? o.get("dim").getAsString() : "";
            for (JsonElement e : o.getAsJsonArray("f")) {
                JsonObject f = e.getAsJsonObject();
                java.util.List<Foco> fo = new java.util.ArrayList<>();
                if (f.has("focos")) {
                    for (JsonElement q : f.getAsJsonArray("focos")) {
                        JsonArray a = q.getAsJsonArray();
                        fo.add(new Foco(a.get(0).getAsDouble(), a.get(1).getAsDouble(),
                                a.get(2).getAsDouble(), a.get(3).getAsFloat()));
                    }
                }
                // Missing "vit" or "farol" keys read as false; missing required keys throw and end
                // the loop.
                out.add(new Fenda(f.get("id").getAsString(),
                        f.get("x").getAsDouble(), f.get("y").getAsDouble(), f.get("z").getAsDouble(),
                        f.get("fase").getAsString(), f.get("classe").getAsString(),
                        f.get("t").getAsLong(), agora,
                        f.has("vit") && f.get("vit").getAsBoolean(),
                        f.has("farol") && f.get("farol").getAsBoolean(),
                        dim, java.util.List.copyOf(fo)));
            }
        } catch (RuntimeException ignored) {
        }
        // After a parse error, the rifts parsed before it are still published, and the receive
        // time is still refreshed.
        FENDAS = java.util.List.copyOf(out);
        recebidoEm = agora;
    }

    public static java.util.List<Fenda> fendas() {
        // If nothing arrived for 15s, consider the rifts gone.
        if (System.currentTimeMillis() - recebidoEm > 15_000L) {
            return java.util.List.of();
        }
        return FENDAS;
    }

    /**
     * Leaves recebidoEm alone; fendas returns the now-empty list until the 15 s window passes.
     */
    public static void limpar() {
        FENDAS = java.util.List.of();
    }
}
