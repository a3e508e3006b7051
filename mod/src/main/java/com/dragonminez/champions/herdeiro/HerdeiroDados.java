package com.dragonminez.champions.herdeiro;

import com.dragonminez.champions.herdeiro.servidor.HerdeiroLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * O que cada jogador ganhou nas árvores do Herdeiro: uma conta por jogador, uma entrada por árvore
 * (coroada, ordens, tempo no posto, nós liberados, dias de bônus). Guardado em
 * {@code <world>/dragonminez/herdeiro_dados.json}, escrito quando sujo.
 */
public final class HerdeiroDados {

    public static final String FILE = "herdeiro_dados.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private HerdeiroDados() {
    }

    /** Uma árvore de um jogador. */
    public static final class Arvore {
        public HerdeiroRegras.Estado s = new HerdeiroRegras.Estado();
        /** Dias somados por um admin ao tempo no posto (podem ser negativos). */
        public int bonus;

        public int nivel(String no) {
            return s.nivel(no);
        }
    }

    /** Um jogador: a árvore do posto atual ("" sem posto) e toda árvore que já teve. */
    public static final class Conta {
        public String posto = "";
        public Map<String, Arvore> arvores = new LinkedHashMap<>();

        /** A entrada de uma árvore, ou null quando a árvore é vazia ou nunca foi tida. */
        public Arvore arvore(String arvore) {
            if (arvore == null || arvore.isEmpty()) return null;
            return arvores.get(arvore);
        }
    }

    /** O que {@link #atualizar} mudou, para as mensagens e o envio do estado. */
    public static final class Mudanca {
        public boolean mudou;
        public boolean coroou;
        public boolean acordou;
        public boolean dormiu;
        /** Epifanias novas ganhas nesta atualização. */
        public int novas;
        /** A árvore que adormeceu, quando dormiu. */
        public String arvore = "";
    }

    private static final class Arquivo {
        int versao = 1;
        Map<String, Conta> contas = new TreeMap<>();
    }

    private static Arquivo dados = new Arquivo();
    private static Path arquivo;
    private static boolean sujo;

    /* ================= file ================= */

    /** Lê as contas do mundo em raiz. Um arquivo ilegível vai ao log e começa vazio. */
    public static synchronized void carregar(Path raiz) {
        dados = new Arquivo();
        sujo = false;
        arquivo = raiz == null ? null : raiz.resolve("dragonminez").resolve(FILE);
        if (arquivo == null || !Files.exists(arquivo)) return;
        try {
            Arquivo lido = GSON.fromJson(Files.readString(arquivo, StandardCharsets.UTF_8), Arquivo.class);
            if (lido != null && lido.contas != null) {
                for (Map.Entry<String, Conta> e : lido.contas.entrySet()) {
                    Conta c = e.getValue();
                    if (e.getKey() == null || c == null) continue;
                    if (c.posto == null) c.posto = "";
                    if (c.arvores == null) c.arvores = new LinkedHashMap<>();
                    c.arvores.values().removeIf(a -> a == null);
                    for (Arvore a : c.arvores.values()) {
                        if (a.s == null) a.s = new HerdeiroRegras.Estado();
                        if (a.s.nos == null) a.s.nos = new java.util.HashMap<>();
                    }
                    dados.contas.put(e.getKey(), c);
                }
            }
        } catch (IOException | RuntimeException e) {
            HerdeiroLog.uma("dados.carregar", e);
            dados = new Arquivo();
        }
    }

    /** Marca os dados para serem escritos no próximo {@link #salvarSeSujo}. */
    public static synchronized void marcar() {
        sujo = true;
    }

    public static synchronized void salvarSeSujo() {
        if (sujo) salvarAgora();
    }

    /** Escreve o arquivo agora (por um arquivo temporário), quando um mundo foi carregado. */
    public static synchronized void salvarAgora() {
        if (arquivo == null) return;
        try {
            Files.createDirectories(arquivo.getParent());
            Path tmp = arquivo.resolveSibling(FILE + ".tmp");
            Files.writeString(tmp, GSON.toJson(dados), StandardCharsets.UTF_8);
            Files.move(tmp, arquivo, StandardCopyOption.REPLACE_EXISTING);
            sujo = false;
        } catch (IOException | RuntimeException e) {
            HerdeiroLog.uma("dados.salvar", e);
        }
    }

    /* ================= accounts ================= */

    /** A conta do jogador, ou null quando não há. */
    public static synchronized Conta existente(UUID id) {
        return id == null ? null : dados.contas.get(id.toString());
    }

    /** A conta do jogador, criada quando falta. */
    public static synchronized Conta conta(UUID id) {
        Conta c = dados.contas.get(id.toString());
        if (c == null) {
            c = new Conta();
            dados.contas.put(id.toString(), c);
            sujo = true;
        }
        return c;
    }

    /** Descarta a conta do jogador. */
    public static synchronized void zerar(UUID id) {
        if (id != null && dados.contas.remove(id.toString()) != null) sujo = true;
    }

    /**
     * Leva a conta ao posto informado agora: coroa uma árvore no seu primeiro posto, acorda uma
     * árvore coroada retomada, põe a árvore anterior para dormir e renova as ordens e o tempo no
     * posto.
     */
    public static synchronized Mudanca atualizar(Conta conta, HerdeiroPorta.Posto posto, long agora,
                                                 HerdeiroConfig.Economia e) {
        Mudanca m = new Mudanca();
        if (conta == null) return m;
        String antes = conta.posto == null ? "" : conta.posto;
        String agoraPosto = posto == null || !posto.tem() ? "" : posto.arvore();
        if (!antes.isEmpty() && !antes.equals(agoraPosto)) {
            m.dormiu = true;
            m.arvore = antes;
            m.mudou = true;
        }
        conta.posto = agoraPosto;
        if (agoraPosto.isEmpty()) return m;

        Arvore a = conta.arvores.get(agoraPosto);
        if (a == null) {
            a = new Arvore();
            conta.arvores.put(agoraPosto, a);
        }
        int ganhasAntes = ganhas(a, e);
        if (!a.s.coroado) {
            a.s.coroado = true;
            m.coroou = true;
            m.mudou = true;
        } else if (!antes.equals(agoraPosto)) {
            m.acordou = true;
            m.mudou = true;
        }
        int ordens = Math.max(0, posto.ordens());
        if (ordens > a.s.ordensGanhas) {
            a.s.ordensGanhas = ordens;
            m.mudou = true;
        }
        if (posto.desdeMs() > 0 && agora > posto.desdeMs()) {
            a.s.msNoPosto = Math.max(a.s.msNoPosto, agora - posto.desdeMs());
        }
        int novas = ganhas(a, e) - ganhasAntes;
        if (novas > 0 && !m.coroou) {
            m.novas = novas;
            m.mudou = true;
        } else if (m.coroou) {
            m.novas = Math.max(0, novas);
        }
        return m;
    }

    /* ================= epiphanies ================= */

    /** O estado da árvore com os dias de bônus contados no tempo no posto. */
    private static HerdeiroRegras.Estado efetivo(Arvore a) {
        if (a.bonus == 0) return a.s;
        HerdeiroRegras.Estado s = new HerdeiroRegras.Estado();
        s.coroado = a.s.coroado;
        s.ordensGanhas = a.s.ordensGanhas;
        s.msNoPosto = Math.max(0L, a.s.msNoPosto + a.bonus * HerdeiroRegras.DIA_MS);
        s.nos = a.s.nos;
        return s;
    }

    public static int ganhas(Arvore a, HerdeiroConfig.Economia e) {
        return a == null ? 0 : HerdeiroRegras.epifaniasGanhas(efetivo(a), e);
    }

    public static int gasto(Arvore a, HerdeiroConfig.Economia e) {
        return a == null ? 0 : HerdeiroRegras.gasto(a.s, e);
    }

    public static int disponivel(Arvore a, HerdeiroConfig.Economia e) {
        return a == null ? 0 : HerdeiroRegras.disponivel(efetivo(a), e);
    }

    public static int[] progresso(String arvore, Arvore a) {
        return HerdeiroRegras.progresso(arvore, a == null ? null : a.s);
    }

    public static HerdeiroRegras.Pode podeLiberar(String arvoreAtual, String arvore, Arvore a, String idNo,
                                                  HerdeiroConfig.Valores cfg) {
        return HerdeiroRegras.podeLiberar(arvoreAtual, arvore, a == null ? null : efetivo(a), idNo, cfg);
    }

    /** Libera o próximo nível do nó e o devolve. */
    public static synchronized int liberar(Arvore a, String idNo) {
        if (a == null || idNo == null) return 0;
        int nivel = a.s.nivel(idNo) + 1;
        a.s.nos.put(idNo, nivel);
        sujo = true;
        return nivel;
    }
}
