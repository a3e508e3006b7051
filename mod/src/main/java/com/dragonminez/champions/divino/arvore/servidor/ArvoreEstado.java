package com.dragonminez.champions.divino.arvore.servidor;

import com.dragonminez.champions.divino.RacaDivina;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * O estado da Árvore de UM jogador: o saldo, os recibos, o histórico e os ramos por raça.
 * Os defaults são os do JSON: tudo zero/vazio.
 */
public final class ArvoreEstado {

    /** A versão desta forma no registro. */
    public static final int VERSAO = 1;

    /** Quantos códigos de operação (e recibos fora do prefixo permanente) o registro guarda. */
    public static final int OPS_MAX = 64;
    /** Os movimentos do histórico que o registro guarda. */
    public static final int HIST_MAX = 32;

    /** O teto do saldo de pd. */
    public static final int PD_MAX = 9999;

    /** O prefixo dos recibos que a poda nunca remove. */
    public static final String PREFIXO_PERMANENTE = "event:";

    /** O GSON da forma do registro, sem escape de HTML. */
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** A versão da forma (o reparo sempre a volta para {@link #VERSAO}). */
    public int v = VERSAO;

    /** O saldo de pd. */
    public int pd;

    /** O total ganho (nunca negativo). */
    public int ganhos;

    /** Os recibos de operação já consumidos (id → de quando); os fora do prefixo permanente limitados a {@link #OPS_MAX}. */
    public Map<String, Integer> recibos = new LinkedHashMap<>();

    /** Os códigos de operação já usados (limitados a {@link #OPS_MAX}). */
    public List<String> ops = new ArrayList<>();

    /** O histórico recente de movimentos. */
    public List<Mov> hist = new ArrayList<>();

    /** Os ramos por raça. */
    public Map<String, Ramo> racas = new LinkedHashMap<>();

    /** Um ramo de uma raça: os nós pagos, o equipamento, os conjuntos e a doutrina escolhida. */
    public static final class Ramo {
        /** Os nós pagos: id → estado ({@code aprendendo}/{@code liberado}). */
        public Map<String, String> nos = new LinkedHashMap<>();

        /** O que cada nó já custou. */
        public Map<String, Integer> pagos = new LinkedHashMap<>();

        /** O equipamento ativo: 2 habilidades, 2 preceitos (vaga 1/vaga 2). */
        public String[] hab = {"", ""};
        public String[] prec = {"", ""};
        /** A Doutrina escolhida do ramo ("" enquanto não escolheu). */
        public String doutrina = "";

        /** Até 3 conjuntos (cada um guarda 2 habilidades + 2 preceitos). Os índices vagos são nulos. */
        public Conjunto[] conjuntos = new Conjunto[3];
        /** Quantas vezes o jogador trocou de Doutrina neste ramo. */
        public int trocasDoutrina;

        /** Os nós cuja Demonstração o jogador já fez neste ramo. */
        public List<String> demos = new ArrayList<>();

        /** A Demonstração deste nó já foi feita? */
        public boolean demonstrou(String noId) {
            return noId != null && demos.contains(noId);
        }

        void marcarDemo(String noId) {
            if (noId != null && !demos.contains(noId)) demos.add(noId);
        }
        /** Referências por chave deste ramo; entradas vazias caem no reparo. */
        public Map<String, String> ults = new LinkedHashMap<>();

        /** Conserta este ramo após ler o JSON do registro. */
        void reparar() {
            if (nos == null) nos = new LinkedHashMap<>();
            if (pagos == null) pagos = new LinkedHashMap<>();
            // After repair both pairs always have exactly two non-null entries. ArvoreJson indexes
            // [0] and [1] without checking.
            hab = dois(hab);
            prec = dois(prec);
            if (doutrina == null) doutrina = "";
            // The array is always rebuilt with length 3. Longer arrays are cut to 3, shorter ones
            // are padded with null (a vacant slot).
            Conjunto[] limpo = new Conjunto[3];
            if (conjuntos != null) {
                for (int i = 0; i < Math.min(3, conjuntos.length); i++) {
                    if (conjuntos[i] != null) {
                        conjuntos[i].hab = dois(conjuntos[i].hab);
                        conjuntos[i].prec = dois(conjuntos[i].prec);
                    }
                    limpo[i] = conjuntos[i];
                }
            }
            conjuntos = limpo;
            // Estados fora de aprendendo/liberado são descartados.
            nos.entrySet().removeIf(e -> !"aprendendo".equals(e.getValue()) && !"liberado".equals(e.getValue()));
            trocasDoutrina = Math.max(0, trocasDoutrina);
            if (ults == null) ults = new LinkedHashMap<>();
            // Referências nulas ou vazias são descartadas.
            ults.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null || e.getValue().isBlank());
            if (demos == null) demos = new ArrayList<>();
            demos.removeIf(d -> d == null || d.isBlank());
        }
    }

    /** Um conjunto do ramo (guarda o mesmo par de habilidades e preceitos do equipamento). */
    public static final class Conjunto {
        public String[] hab = {"", ""};
        public String[] prec = {"", ""};
    }

    /** Normaliza um par nulo/curto para exatamente duas vagas, sem nulos. */
    private static String[] dois(String[] origem) {
        // Example: {"a"} becomes {"a", ""}, and {null, "b", "c"} becomes {"", "b"}.
        String[] nova = {"", ""};
        if (origem != null) {
            for (int i = 0; i < Math.min(2, origem.length); i++) nova[i] = origem[i] == null ? "" : origem[i];
        }
        return nova;
    }

    /** Uma linha do histórico: quando mudou, quanto foi, a fonte e o código da operação. */
    public static final class Mov {
        public long t;
        public int pd;
        public String fonte = "";
        public String op = "";
        /**
         * Gson uses this constructor, so fields missing from the JSON keep their "" defaults.
         */
        public Mov() {}
        Mov(long t, int pd, String fonte, String op) {
            this.t = t; this.pd = pd; this.fonte = fonte; this.op = op;
        }
    }

    /** O ramo da raça, criado vazio sob demanda. */
    public Ramo ramo(RacaDivina raca) {
        // Unlike ramoSe, raca must not be null here.
        return racas.computeIfAbsent(raca.id, k -> new Ramo());
    }

    /** O ramo da raça, SEM criar um. */
    public Ramo ramoSe(RacaDivina raca) {
        return raca == null ? null : racas.get(raca.id);
    }

    /** Este recibo de operação já foi consumido? */
    public boolean temRecibo(String recibo) {
        return recibo != null && recibos.containsKey(recibo);
    }

    /** Este código de operação já foi usado? */
    public boolean opUsado(String op) {
        return op != null && ops.contains(op);
    }

    /** Registra um código de operação já consumido (limitado: o mais antigo sai). */
    void marcarOp(String op) {
        if (op == null || op.isEmpty()) return;
        // No duplicate check is made here. The oldest code sits at index 0, so the 65th addition
        // drops the first one.
        ops.add(op);
        while (ops.size() > OPS_MAX) ops.remove(0);
    }

    /** Registra um recibo consumido, podando os mais antigos fora do prefixo permanente. */
    void guardarRecibo(String recibo, int agora) {
        // The new receipt is stored before counting so it counts toward the limit. Re-storing an
        // existing key in a LinkedHashMap keeps its original position, so it does not become the
        // newest.
        recibos.put(recibo, agora);
        int normais = 0;
        // Only receipts outside the permanent prefix are counted. For example, 10 "event:"
        // receipts plus 65 others trigger exactly one removal.
        for (String chave : recibos.keySet()) if (!chave.startsWith(PREFIXO_PERMANENTE)) normais++;
        Iterator<String> it = recibos.keySet().iterator();
        // The iterator walks in insertion order, so the oldest non-permanent receipts go first.
        // "event:" keys are skipped and never removed.
        while (normais > OPS_MAX && it.hasNext()) {
            String chave = it.next();
            if (!chave.startsWith(PREFIXO_PERMANENTE)) {
                it.remove();
                normais--;
            }
        }
    }

    /** Anota um movimento no histórico, podando os mais antigos. */
    void historico(long t, int pd, String fonte, String op) {
        hist.add(new Mov(t, pd, fonte, op));
        while (hist.size() > HIST_MAX) hist.remove(0);
    }

    /** A serialização para o registro. */
    public String paraJson() {
        return GSON.toJson(this);
    }

    /** Lê o estado do registro com os reparos; vazio, corrompido ou nulo voltam o default. */
    public static ArvoreEstado deJson(String json) {
        ArvoreEstado e = null;
        try {
            // Gson can return null, for example for a literal null. That case is handled by the
            // check below.
            e = (json == null || json.isBlank()) ? new ArvoreEstado() : GSON.fromJson(json, ArvoreEstado.class);
        } catch (RuntimeException ignorado) {
            // Corrompido vira default.
        }
        if (e == null) e = new ArvoreEstado();
        e.reparar();
        return e;
    }

    /** O reparo: mapas nulos viram vazios, listas nulas viram vazias, números voltam às faixas válidas. */
    void reparar() {
        if (recibos == null) recibos = new LinkedHashMap<>();
        recibos.entrySet().removeIf(entry -> entry.getKey() == null || entry.getValue() == null);
        if (ops == null) ops = new ArrayList<>();
        ops.removeIf(x -> x == null);
        if (hist == null) hist = new ArrayList<>();
        hist.removeIf(x -> x == null);
        if (racas == null) racas = new LinkedHashMap<>();
        // A ramo whose race id is no longer known is dropped with all of its data.
        racas.entrySet().removeIf(entry -> entry.getValue() == null || RacaDivina.porId(entry.getKey()) == null);
        for (Ramo ramo : racas.values()) ramo.reparar();
        // Example: -5 becomes 0, 12000 becomes 9999.
        pd = Math.max(0, Math.min(PD_MAX, pd));
        ganhos = Math.max(0, ganhos);
        // Whatever version was read, the repaired state is always stamped with the current one.
        v = VERSAO;
    }

    /** Uma cópia independente pelo ciclo do JSON. */
    public ArvoreEstado copia() {
        // The copy also passes through reparar, so it comes out normalised.
        return deJson(paraJson());
    }
}
