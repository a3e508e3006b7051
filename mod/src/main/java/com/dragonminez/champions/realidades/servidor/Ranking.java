/*
 * Keeps weekly leaderboards per board key, where each entry is a single player or a pair, and
 * keeps only the best entry for each player or pair, sorted and trimmed to a limit. `congelar`
 * turns the live lists into a numbered snapshot. `jsonAssinado` and `sha256` give that snapshot a
 * text form and a hash. `premios` turns snapshot positions into rewards through position bands.
 * `Hall` is separate from the weekly lists and keeps one all-time record per board, where the
 * lower value wins.
 */
package com.dragonminez.champions.realidades.servidor;

import com.dragonminez.champions.realidades.comum.Quadro;
import com.dragonminez.champions.realidades.config.RealidadesConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Ranking {

    /**
     * HTML escaping is off, so characters such as <, > and & in player names are written as they
     * are rather than as unicode escapes; this affects the exact text that `jsonAssinado`
     * produces.
     */
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static final class Linha {
        public String uuid = "";
        public String nome = "";
        public String parceiro = "";
        public String parceiroNome = "";
        public String subida = "";
        public long valor = 0L;
        public long quando = 0L;

        public Linha() {}

        public Linha(String uuid, String nome, String parceiro, String parceiroNome, long valor, String subida, long quando) {
            this.uuid = uuid;
            this.nome = nome;
            this.parceiro = parceiro == null ? "" : parceiro;
            this.parceiroNome = parceiroNome == null ? "" : parceiroNome;
            this.valor = valor;
            this.subida = subida;
            this.quando = quando;
        }

        /**
         * Identity of an entry. For a pair the two UUIDs are put in string order, so A with
         * partner B and B with partner A both give "A+B" (taking A < B), and either member's
         * submission matches the same entry.
         */
        String chave() {
            if (parceiro.isEmpty()) return uuid;
            return uuid.compareTo(parceiro) < 0 ? uuid + "+" + parceiro : parceiro + "+" + uuid;
        }

        /**
         * True when the id is either the main player or the partner.
         */
        boolean tem(String id) {
            return uuid.equals(id) || parceiro.equals(id);
        }
    }

    public String semana = "";

    /**
     * Board key to entry list; `registrar` keeps each list sorted by `ordem` and cut to its limit.
     */
    public Map<String, List<Linha>> quadros = new LinkedHashMap<>();

    /**
     * Points boards rank higher values first by negating the value, and time boards rank lower
     * values first; on equal values the earlier `quando` ranks ahead.
     */
    public static Comparator<Linha> ordem(Quadro q) {
        Comparator<Linha> c = q.pontos()
                ? Comparator.comparingLong(l -> -l.valor)
                : Comparator.comparingLong(l -> l.valor);
        return c.thenComparingLong(l -> l.quando);
    }

    /**
     * Returns the 1-based position of `nova.uuid` after the update, or 0 if the entry was cut off
     * the end. An existing entry with the same key is replaced only when strictly better; an equal
     * value leaves the list unchanged and returns the current position. A limit below 1 is treated
     * as 1.
     */
    public int registrar(Quadro q, Linha nova, int limit) {
        var lista = quadros.computeIfAbsent(q.chave(), k -> new ArrayList<>());
        String chave = nova.chave();
        Linha atual = null;
        // Matching goes by the pair key, so a resubmission from either partner replaces the pair's
        // single entry instead of adding a duplicate.
        for (Linha l : lista) if (l.chave().equals(chave)) { atual = l; break; }
        if (atual != null) {
            boolean melhor = q.pontos() ? nova.valor > atual.valor : nova.valor < atual.valor;
            if (!melhor) return posicao(q, nova.uuid);
            lista.remove(atual);
        }
        lista.add(nova);
        // Sorting must happen before trimming so that the worst entries are the ones dropped. For
        // example, with limit 3 and four entries after the add, the fourth is removed; if that was
        // `nova`, `posicao` returns 0.
        lista.sort(ordem(q));
        while (lista.size() > Math.max(1, limit)) lista.remove(lista.size() - 1);
        return posicao(q, nova.uuid);
    }

    /**
     * Scans in rank order and returns the first line where the uuid is a member, so a player in
     * both a solo and a pair entry gets the better rank. Returns 0 when the board has no list or
     * the player is absent.
     */
    public int posicao(Quadro q, String uuid) {
        var lista = quadros.get(q.chave());
        if (lista == null) return 0;
        for (int i = 0; i < lista.size(); i++) {
            if (lista.get(i).tem(uuid)) return i + 1;
        }
        return 0;
    }

    public List<Linha> linhas(Quadro q) {
        // Returns the live list itself when present; the fallback `List.of()` is immutable.
        return quadros.getOrDefault(q.chave(), List.of());
    }

    public static final class Posicao {
        public int pos;
        public String uuid, nome, parceiro, parceiroNome, subida;
        public Long tempoMs;
        public Long pontos;

        /**
         * Time takes priority, then points, and 0 when neither is set.
         */
        public long valor() { return tempoMs != null ? tempoMs : (pontos != null ? pontos : 0L); }

        @Override public String toString() {
            return pos + ". " + nome + (parceiroNome == null ? "" : " + " + parceiroNome) + " " + valor();
        }
    }

    /**
     * Frozen copy of the boards at one moment, with numbered positions; `pagos` is left out of the
     * text that `jsonAssinado` produces.
     */
    public static final class Congelado {
        public String semana = "";
        public long congelado = 0L;
        public Map<String, List<Posicao>> quadros = new LinkedHashMap<>();
        public List<String> pagos = new ArrayList<>();
    }

    /**
     * Hall boards and empty boards are skipped. Each list is copied before sorting so the live
     * lists are not reordered. On every `Posicao` exactly one of `pontos` or `tempoMs` is set,
     * depending on the board type.
     */
    public Congelado congelar(long agora) {
        Congelado c = new Congelado();
        c.semana = semana;
        c.congelado = agora;
        for (Quadro q : Quadro.values()) {
            if (q.hall()) continue;
            List<Linha> lista = quadros.get(q.chave());
            if (lista == null || lista.isEmpty()) continue;
            List<Linha> ord = new ArrayList<>(lista);
            ord.sort(ordem(q));
            List<Posicao> out = new ArrayList<>();
            for (int i = 0; i < ord.size(); i++) {
                Linha l = ord.get(i);
                Posicao p = new Posicao();
                p.pos = i + 1;
                p.uuid = l.uuid;
                p.nome = l.nome;
                // Solo entries keep `parceiro` and `parceiroNome` null instead of "", which the
                // `toString` and `premios` null checks rely on.
                if (!l.parceiro.isEmpty()) {
                    p.parceiro = l.parceiro;
                    p.parceiroNome = l.parceiroNome;
                }
                if (q.pontos()) p.pontos = l.valor; else p.tempoMs = l.valor;
                p.subida = l.subida;
                out.add(p);
            }
            c.quadros.put(q.chave(), out);
        }
        return c;
    }

    /**
     * Builds a copy holding only week, timestamp and boards, so changes to `pagos` do not alter
     * the JSON text or any hash taken from it; the boards map is shared, not copied.
     */
    public static String jsonAssinado(Congelado c) {
        Congelado sem = new Congelado();
        sem.semana = c.semana;
        sem.congelado = c.congelado;
        sem.quadros = c.quadros;
        return GSON.toJson(sem);
    }

    /**
     * Lowercase hex of the SHA-256 digest of the UTF-8 bytes, always 64 characters; the checked
     * exception for a missing algorithm is rethrown as unchecked.
     */
    public static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256")
                            .digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public record Premio(String quadro, String uuid, String nome, int pos, int vestigios, boolean topo) {}

    /**
     * Unknown board keys and hall boards are skipped, and points boards use `premioDivergencia`
     * instead of `premio`. A pair entry produces two rewards of the same value, one per member,
     * and `topo` marks first place.
     */
    public static List<Premio> premios(Congelado c, RealidadesConfig.Ranking cfg) {
        List<Premio> out = new ArrayList<>();
        for (var e : c.quadros.entrySet()) {
            Quadro q = Quadro.porChave(e.getKey());
            if (q == null || q.hall()) continue;
            int[] tabela = q.pontos() ? cfg.premioDivergencia : cfg.premio;
            for (Posicao p : e.getValue()) {
                if (p == null) continue;
                int v = valor(p.pos, cfg.faixas, tabela);
                if (v <= 0) continue;
                out.add(new Premio(q.chave(), p.uuid, p.nome, p.pos, v, p.pos == 1));
                if (p.parceiro != null && !p.parceiro.isEmpty())
                    out.add(new Premio(q.chave(), p.parceiro, p.parceiroNome, p.pos, v, p.pos == 1));
            }
        }
        return out;
    }

    /**
     * `faixas` holds the last position of each band, checked in order. With faixas {1,3,10} and
     * premio {50,20,5}, position 2 fails 1 and passes 3, giving 20, while position 11 gives 0.
     * Extra items in the longer array are ignored.
     */
    static int valor(int pos, int[] faixas, int[] premio) {
        for (int i = 0; i < faixas.length && i < premio.length; i++) {
            if (pos <= faixas[i]) return premio[i];
        }
        return 0;
    }

    /**
     * One record per board key, independent of the weekly lists.
     */
    public static final class Hall {
        public int versao = 1;
        public Map<String, Linha> recordes = new LinkedHashMap<>();

        /**
         * Lower value always wins here, whatever the board type, and a tie keeps the old record.
         * On rejection `nova` itself is returned; on acceptance the replaced record is returned,
         * or null when the board had none.
         */
        public Linha tentar(Quadro q, Linha nova) {
            Linha atual = recordes.get(q.chave());
            if (atual != null && atual.valor <= nova.valor) return nova;
            recordes.put(q.chave(), nova);
            return atual;
        }

        /**
         * True if the uuid is either member of any stored record; null values are skipped.
         */
        public boolean dono(String uuid) {
            for (Linha l : recordes.values()) if (l != null && l.tem(uuid)) return true;
            return false;
        }

        /**
         * Removes the board's record only when the given uuid is one of its members; returns
         * whether anything was removed.
         */
        public boolean remover(Quadro q, String uuid) {
            Linha atual = recordes.get(q.chave());
            if (atual == null || !atual.tem(uuid)) return false;
            recordes.remove(q.chave());
            return true;
        }
    }
}
