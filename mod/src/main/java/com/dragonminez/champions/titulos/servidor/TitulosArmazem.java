package com.dragonminez.champions.titulos.servidor;

import com.dragonminez.champions.titulos.comum.TituloMeu;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Estado dos títulos por jogador, em memória. A persistência é um único JSON com todas as
 * contas ({@link #paraJson()} / {@link #deJson(JsonObject)}).
 */
public final class TitulosArmazem {

    /** Um título concedido a um jogador. */
    public static final class Registro {
        public int vezes;            // conquistas do MESMO título
        public long primeiro;        // primeiro conquistado (epoch ms)
        public long ultimo;          // conquistado mais recente
        public String origem = "";   // rótulo curto de onde veio o ganho
        public boolean visto = true; // false até o jogador marcar os títulos como vistos
    }

    /** A conta de um jogador (com o nome lembrado). */
    public static final class Conta {
        public String nome = "";
        public String equipado = ""; // id do título em uso ("" = nenhum)
        /**
         * LinkedHashMap keeps acquisition order for lista(). A re-grant reuses the existing key,
         * so the title keeps its original position.
         */
        public final Map<String, Registro> titulos = new LinkedHashMap<>();
        /** Progresso acumulado por jogador para titulos com limiar de eventos (ids em lowercase). */
        public final Map<String, Integer> progresso = new LinkedHashMap<>();
    }

    private final Map<UUID, Conta> contas = new HashMap<>();

    public Conta conta(UUID jogador) { return jogador == null ? null : this.contas.get(jogador); }
    /**
     * This is the live key view of the map, so it reflects later changes and removing from it
     * removes accounts.
     */
    public Set<UUID> uuids() { return this.contas.keySet(); }

    /**
     * Every map key goes through this: trimmed and lowercased with Locale.ROOT so case mapping
     * doesn't depend on the server locale, e.g. " Saiyan " becomes "saiyan". Null becomes "".
     */
    static String id(String tituloId) { return tituloId == null ? "" : tituloId.trim().toLowerCase(Locale.ROOT); }

    // ===== Títulos =====

    /** Concede um título. Reconquista soma +1 às conquistas. */
    public Registro conceder(UUID jogador, String nome, String tituloId, String origem, long agora) {
        Conta conta = this.contas.computeIfAbsent(jogador, u -> new Conta());
        if (nome != null && !nome.isBlank()) conta.nome = nome;
        Registro reg = conta.titulos.computeIfAbsent(id(tituloId), k -> new Registro());
        // vezes is 0 only on a freshly created Registro, so primeiro is set once and kept on later
        // grants.
        if (reg.vezes == 0) reg.primeiro = agora;
        reg.vezes++;
        reg.ultimo = agora;
        // Every grant, including a re-grant, marks the title as new again.
        reg.visto = false;
        // A blank origem keeps the previous label. Longer labels are cut to their first 96
        // characters.
        if (origem != null && !origem.isBlank()) reg.origem = origem.length() > 96 ? origem.substring(0, 96) : origem;
        // Ganhou o título: o progresso dessa régua zera (a próxima volta começa do zero).
        conta.progresso.remove(id(tituloId));
        return reg;
    }

    public boolean remover(UUID jogador, String tituloId) {
        Conta conta = this.contas.get(jogador);
        if (conta == null || conta.titulos.remove(id(tituloId)) == null) return false;
        // Título revogado equipado não fica fantasma: cai para "nenhum".
        if (conta.equipado.equals(id(tituloId))) conta.equipado = "";
        return true;
    }

    public boolean tem(UUID jogador, String tituloId) {
        Conta conta = this.contas.get(jogador);
        return conta != null && conta.titulos.containsKey(id(tituloId));
    }

    public int vezes(UUID jogador, String tituloId) {
        Conta conta = this.contas.get(jogador);
        Registro reg = conta == null ? null : conta.titulos.get(id(tituloId));
        return reg == null ? 0 : reg.vezes;
    }

    /** Equipa um título. @return false se o jogador não o possui. */
    public boolean equipar(UUID jogador, String tituloId) {
        if (!tem(jogador, tituloId)) return false;
        // get() cannot return null here because tem() just confirmed the account exists.
        this.contas.get(jogador).equipado = id(tituloId);
        return true;
    }

    /** Desequipa TODOS (volta a não exibir nenhum título). */
    public boolean desequipar(UUID jogador) {
        Conta conta = this.contas.get(jogador);
        if (conta == null || conta.equipado.isEmpty()) return false;
        conta.equipado = "";
        return true;
    }

    public String equipado(UUID jogador) {
        Conta conta = this.contas.get(jogador);
        return conta == null ? "" : conta.equipado;
    }

    /** Marca todos os títulos do jogador como vistos. @return true se algum ainda estava "novo". */
    public boolean marcarVistos(UUID jogador) {
        Conta conta = this.contas.get(jogador);
        if (conta == null) return false;
        boolean mudou = false;
        for (Registro reg : conta.titulos.values()) {
            if (!reg.visto) { reg.visto = true; mudou = true; }
        }
        return mudou;
    }

    // ===== Progresso por evento (eventos com "X vezes") =====

    /** Soma progresso a um título com limiar e devolve o NOVO total. Não remove do mapa quando chega
     * ao alvo — o zeramento é feito por {@link #conceder}. */
    public int somarProgresso(UUID jogador, String nome, String tituloId, int delta) {
        Conta conta = this.contas.computeIfAbsent(jogador, u -> new Conta());
        // Only fills the name when none is known yet, unlike conceder, which always overwrites it.
        if (nome != null && !nome.isBlank() && conta.nome.isEmpty()) conta.nome = nome;
        // The sum is done in long and negative deltas count as zero, so progress never goes down
        // here and cannot wrap past Integer.MAX_VALUE.
        long novo = (long) conta.progresso.getOrDefault(id(tituloId), 0) + Math.max(0, delta);
        // Clamps the stored total, e.g. MAX_VALUE - 1 plus 5 is saved as MAX_VALUE.
        int salvo = (int) Math.min(Integer.MAX_VALUE, novo);
        conta.progresso.put(id(tituloId), salvo);
        return salvo;
    }

    /** Fixa o progresso de um título. Zero ou menos limpa a entrada. */
    public void definirProgresso(UUID jogador, String tituloId, int total) {
        Conta conta = this.contas.computeIfAbsent(jogador, u -> new Conta());
        if (total <= 0) conta.progresso.remove(id(tituloId));
        else conta.progresso.put(id(tituloId), total);
    }

    public int progresso(UUID jogador, String tituloId) {
        Conta conta = this.contas.get(jogador);
        return conta == null ? 0 : conta.progresso.getOrDefault(id(tituloId), 0);
    }

    /** Cópia do progresso pendente do jogador (id → total). */
    public Map<String, Integer> progressoDe(UUID jogador) {
        Conta conta = this.contas.get(jogador);
        // Returns a copy, so callers cannot change the stored progress through it.
        return conta == null ? Map.of() : new LinkedHashMap<>(conta.progresso);
    }

    /** Títulos do jogador para exibir, na ordem de aquisição. */
    public List<TituloMeu> lista(UUID jogador) {
        List<TituloMeu> out = new ArrayList<>();
        Conta conta = this.contas.get(jogador);
        if (conta == null) return out;
        for (Map.Entry<String, Registro> e : conta.titulos.entrySet()) {
            out.add(new TituloMeu(e.getKey(), e.getValue().vezes, e.getValue().primeiro,
                    e.getValue().ultimo, e.getValue().origem, e.getValue().visto));
        }
        return out;
    }

    /** Em quantas contas o título aparece. */
    public int quantosTem(String tituloId) {
        int n = 0;
        for (Conta conta : this.contas.values()) if (conta.titulos.containsKey(id(tituloId))) n++;
        return n;
    }

    // ===== Nome lembrado =====

    /** Atualiza o nome lembrado do dono da conta (só se a conta existe e o nome foi informado). */
    public void lembrarNome(UUID jogador, String nome) {
        Conta conta = this.contas.get(jogador);
        if (conta != null && nome != null && !nome.isBlank()) conta.nome = nome;
    }

    // ===== Persistência =====

    /** Todas as contas com algo a guardar viram um JSON, ordenadas por UUID. */
    public JsonObject paraJson() {
        JsonObject raiz = new JsonObject();
        // deJson does not read this field.
        raiz.addProperty("versao", 2);
        JsonObject cs = new JsonObject();
        // Sorting by UUID makes the output order stable between saves.
        this.contas.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            Conta c = e.getValue();
            // Accounts with no titles, no equipped title and no progress are not written, so a
            // remembered name alone is lost on reload.
            if (c.titulos.isEmpty() && c.equipado.isEmpty() && c.progresso.isEmpty()) return;
            JsonObject j = new JsonObject();
            j.addProperty("nome", c.nome);
            j.addProperty("equipado", c.equipado);
            JsonObject ts = new JsonObject();
            for (Map.Entry<String, Registro> t : c.titulos.entrySet()) {
                JsonObject r = new JsonObject();
                r.addProperty("vezes", t.getValue().vezes);
                r.addProperty("primeiro", t.getValue().primeiro);
                r.addProperty("ultimo", t.getValue().ultimo);
                r.addProperty("origem", t.getValue().origem);
                r.addProperty("visto", t.getValue().visto);
                ts.add(t.getKey(), r);
            }
            j.add("titulos", ts);
            if (!c.progresso.isEmpty()) {
                JsonObject pr = new JsonObject();
                c.progresso.forEach(pr::addProperty);
                j.add("progresso", pr);
            }
            cs.add(e.getKey().toString(), j);
        });
        raiz.add("contas", cs);
        return raiz;
    }

    /** O JSON de volta em armazém. Tudo defensivo: dado inválido vira padrão ou é pulado. */
    public static TitulosArmazem deJson(JsonObject o) {
        TitulosArmazem armazem = new TitulosArmazem();
        // A null root or a missing or malformed "contas" yields an empty store.
        JsonElement cs = o == null ? null : o.get("contas");
        if (cs == null || !cs.isJsonObject()) return armazem;
        for (Map.Entry<String, JsonElement> e : cs.getAsJsonObject().entrySet()) {
            UUID jogador;
            try {
                // Keys that are not valid UUIDs are skipped rather than failing the whole load.
                jogador = UUID.fromString(e.getKey());
            } catch (IllegalArgumentException ruim) {
                continue;
            }
            if (!e.getValue().isJsonObject()) continue;
            JsonObject j = e.getValue().getAsJsonObject();
            Conta conta = new Conta();
            conta.nome = str(j, "nome");
            // Normalized before the ownership check below, which compares against the normalized
            // title keys.
            conta.equipado = id(str(j, "equipado"));
            JsonElement ts = j.get("titulos");
            if (ts != null && ts.isJsonObject()) {
                for (Map.Entry<String, JsonElement> t : ts.getAsJsonObject().entrySet()) {
                    if (!t.getValue().isJsonObject()) continue;
                    JsonObject r = t.getValue().getAsJsonObject();
                    Registro reg = new Registro();
                    // A stored title counts as earned at least once, so a missing, zero or
                    // negative count loads as 1.
                    reg.vezes = Math.max(1, (int) num(r, "vezes", 1));
                    reg.primeiro = num(r, "primeiro", 0);
                    // A missing ultimo falls back to primeiro.
                    reg.ultimo = num(r, "ultimo", reg.primeiro);
                    reg.origem = str(r, "origem");
                    JsonElement v = r.get("visto");
                    // Missing, null or non-primitive values load as seen. Only a primitive that
                    // reads as false leaves the title marked as new.
                    reg.visto = v == null || v.isJsonNull() || !v.isJsonPrimitive() || v.getAsBoolean();
                    // Keys are normalized on load, so keys that differ only in case or spacing
                    // collapse into one entry, and the last one read wins.
                    conta.titulos.put(id(t.getKey()), reg);
                }
            }
            JsonElement pr = j.get("progresso");
            if (pr != null && pr.isJsonObject()) {
                for (Map.Entry<String, JsonElement> p : pr.getAsJsonObject().entrySet()) {
                    try {
                        int v = p.getValue().getAsInt();
                        // Only positive totals are kept, the same rule definirProgresso applies.
                        if (v > 0) conta.progresso.put(id(p.getKey()), v);
                    } catch (RuntimeException ignorado) { /* valor não numérico: ignora */ }
                }
            }
            // Saneamento leve: equipado que a conta não possui vira nenhum.
            if (!conta.equipado.isEmpty() && !conta.titulos.containsKey(conta.equipado)) conta.equipado = "";
            armazem.contas.put(jogador, conta);
        }
        return armazem;
    }

    /**
     * Returns "" when the field is missing, null or not readable as a string.
     */
    private static String str(JsonObject o, String campo) {
        try {
            JsonElement e = o.get(campo);
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        } catch (RuntimeException ruim) {
            return "";
        }
    }

    /**
     * Returns padrao when the field is missing, null or not readable as a number.
     */
    private static long num(JsonObject o, String campo, long padrao) {
        try {
            JsonElement e = o.get(campo);
            return e == null || e.isJsonNull() ? padrao : e.getAsLong();
        } catch (RuntimeException ruim) {
            return padrao;
        }
    }
}
