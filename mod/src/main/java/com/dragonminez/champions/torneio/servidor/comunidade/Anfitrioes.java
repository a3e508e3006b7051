/*
 * Tracks, per host UUID, the tournaments the host created within a rolling 24-hour window, when
 * the host last cancelled one, and any timed block with its reason and author. registrarCriacao
 * and registrarCancelamento write this history, creating a Registro on first use. criadosEm24h,
 * liberaDiario, esperaAte and bloqueado read it to answer limit and cooldown questions. podar
 * drops expired creations and records with nothing left to enforce. paraJson and deJson round-trip
 * the whole map.
 */
package com.dragonminez.champions.torneio.servidor.comunidade;

import com.dragonminez.champions.torneio.servidor.dominio.Json;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Anfitrioes {

    /**
     * 86,400,000 ms; a timestamp t counts as recent while agora - t is below this value.
     */
    public static final long DIA_MS = 24L * 60 * 60 * 1000;

    /**
     * Holds one host's state; bloqueadoAteMs of 0 means no block, and ultimoCancelamentoMs of 0
     * means no cancellation on record.
     */
    public static final class Registro {
        public final UUID uuid;
        public String nome = "";
        public final List<Long> criacoes = new ArrayList<>();
        public long ultimoCancelamentoMs;
        public long bloqueadoAteMs;
        public String bloqueioMotivo = "";
        public String bloqueioPor = "";

        Registro(UUID uuid) {
            this.uuid = uuid;
        }

        /**
         * True only when the record has no creations, no active block, and no cancellation recent
         * enough to still impose a wait, so podar can discard it.
         */
        boolean vazio(long agora, long esperaMaximaMs) {
            return criacoes.isEmpty()
                    && bloqueadoAteMs <= agora
                    && (ultimoCancelamentoMs == 0 || agora - ultimoCancelamentoMs > esperaMaximaMs);
        }
    }

    /**
     * Upper bound on stored creation timestamps per host, applied both when recording and when
     * loading from JSON.
     */
    static final int MAX_CRIACOES = 64;

    private final Map<UUID, Registro> mapa = new LinkedHashMap<>();

    public Registro de(UUID u) {
        return u == null ? null : mapa.get(u);
    }

    /**
     * Read-only view over the live map, so it reflects later changes.
     */
    public Collection<Registro> todos() {
        return Collections.unmodifiableCollection(mapa.values());
    }

    /**
     * A null or blank name never overwrites a name already stored.
     */
    private Registro obter(UUID u, String nome) {
        Registro r = mapa.computeIfAbsent(u, Registro::new);
        if (nome != null && !nome.isBlank()) {
            r.nome = nome;
        }
        return r;
    }

    public void registrarCriacao(UUID u, String nome, long agora) {
        if (u == null) {
            return;
        }
        Registro r = obter(u, nome);
        // Expired entries are pruned before adding, so the cap below only trims when more than 64
        // recent creations exist; the front element is the oldest inserted.
        r.criacoes.removeIf(t -> agora - t >= DIA_MS);
        r.criacoes.add(agora);
        while (r.criacoes.size() > MAX_CRIACOES) {
            r.criacoes.remove(0);
        }
    }

    public void registrarCancelamento(UUID u, String nome, long agora) {
        if (u == null) {
            return;
        }
        obter(u, nome).ultimoCancelamentoMs = agora;
    }

    public int criadosEm24h(UUID u, long agora) {
        Registro r = de(u);
        if (r == null) {
            return 0;
        }
        int n = 0;
        for (long t : r.criacoes) {
            // Timestamps later than agora are excluded from the count.
            if (agora - t < DIA_MS && t <= agora) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns the instant the host drops back below maximo recent creations, or 0 if already
     * below. With maximo 3 and recent creations at 1h, 2h and 5h, index 0 is picked and the result
     * is 1h plus a day; with four creations, index 1 is picked, since two must expire.
     */
    public long liberaDiario(UUID u, long agora, int maximo) {
        Registro r = de(u);
        if (r == null || maximo <= 0) {
            return 0;
        }
        List<Long> dentro = new ArrayList<>();
        for (long t : r.criacoes) {
            if (agora - t < DIA_MS && t <= agora) {
                dentro.add(t);
            }
        }
        if (dentro.size() < maximo) {
            return 0;
        }
        java.util.Collections.sort(dentro);
        return dentro.get(dentro.size() - maximo) + DIA_MS;
    }

    public long esperaAte(UUID u, int minutos) {
        Registro r = de(u);
        // 0 means no wait: no record, no cancellation, or a non-positive cooldown.
        if (r == null || r.ultimoCancelamentoMs <= 0 || minutos <= 0) {
            return 0;
        }
        return r.ultimoCancelamentoMs + minutos * 60_000L;
    }

    public boolean bloqueado(UUID u, long agora) {
        Registro r = de(u);
        return r != null && r.bloqueadoAteMs > agora;
    }

    public void bloquear(UUID u, String nome, long ateMs, String motivo, String por) {
        if (u == null) {
            return;
        }
        Registro r = obter(u, nome);
        r.bloqueadoAteMs = ateMs;
        r.bloqueioMotivo = motivo == null ? "" : motivo;
        r.bloqueioPor = por == null ? "" : por;
    }

    /**
     * Returns false when there is no block still in force, so callers can tell whether anything
     * changed.
     */
    public boolean desbloquear(UUID u, long agora) {
        Registro r = de(u);
        if (r == null || r.bloqueadoAteMs <= agora) {
            return false;
        }
        r.bloqueadoAteMs = 0;
        r.bloqueioMotivo = "";
        r.bloqueioPor = "";
        return true;
    }

    /**
     * Clears creation history and cancellation cooldown but leaves any block untouched.
     */
    public boolean liberar(UUID u) {
        Registro r = de(u);
        if (r == null || (r.criacoes.isEmpty() && r.ultimoCancelamentoMs == 0)) {
            return false;
        }
        r.criacoes.clear();
        r.ultimoCancelamentoMs = 0;
        return true;
    }

    public boolean podar(long agora, long esperaMaximaMs) {
        boolean mudou = false;
        for (Registro r : mapa.values()) {
            mudou |= r.criacoes.removeIf(t -> agora - t >= DIA_MS);
        }
        // Removing through the values view deletes the map entries; a discarded host's stored name
        // is lost with it.
        mudou |= mapa.values().removeIf(r -> r.vazio(agora, esperaMaximaMs));
        return mudou;
    }

    /**
     * Cancellation and block fields are written only when positive; motivo and por appear only
     * alongside bloqueadoAte.
     */
    public JsonObject paraJson() {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        for (Registro r : mapa.values()) {
            JsonObject j = new JsonObject();
            j.addProperty("uuid", r.uuid.toString());
            j.addProperty("nome", r.nome);
            JsonArray c = new JsonArray();
            for (long t : r.criacoes) {
                c.add(t);
            }
            j.add("criacoes", c);
            if (r.ultimoCancelamentoMs > 0) {
                j.addProperty("ultimoCancelamento", r.ultimoCancelamentoMs);
            }
            if (r.bloqueadoAteMs > 0) {
                j.addProperty("bloqueadoAte", r.bloqueadoAteMs);
                j.addProperty("motivo", r.bloqueioMotivo);
                j.addProperty("por", r.bloqueioPor);
            }
            a.add(j);
        }
        o.add("anfitrioes", a);
        return o;
    }

    /**
     * A null object yields an empty instance. Entries that are not objects, lack a parsable uuid,
     * or repeat an earlier uuid are skipped, keeping the first.
     */
    public static Anfitrioes deJson(JsonObject o) {
        Anfitrioes x = new Anfitrioes();
        if (o == null) {
            return x;
        }
        for (JsonElement e : Json.arr(o, "anfitrioes")) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject j = e.getAsJsonObject();
            UUID u = Json.uuid(j, "uuid");
            if (u == null || x.mapa.containsKey(u)) {
                continue;
            }
            Registro r = new Registro(u);
            r.nome = Json.str(j, "nome", "");
            for (JsonElement t : Json.arr(j, "criacoes")) {
                // Creation entries that cannot be read as a long are skipped individually, and at
                // most MAX_CRIACOES are kept.
                try {
                    if (r.criacoes.size() < MAX_CRIACOES) {
                        r.criacoes.add(t.getAsLong());
                    }
                } catch (RuntimeException ignorada) {
                }
            }
            // Negative stored times are clamped to 0, which the rest of the class treats as unset.
            r.ultimoCancelamentoMs = Math.max(0, Json.longo(j, "ultimoCancelamento", 0));
            r.bloqueadoAteMs = Math.max(0, Json.longo(j, "bloqueadoAte", 0));
            r.bloqueioMotivo = Json.str(j, "motivo", "");
            r.bloqueioPor = Json.str(j, "por", "");
            x.mapa.put(u, r);
        }
        return x;
    }
}
