package com.dragonminez.champions.arenas.servidor.comunidade;

import com.dragonminez.champions.arenas.servidor.ArenasArquivos;
import com.dragonminez.champions.arenas.servidor.ArenasConfig;
import com.dragonminez.champions.arquivos.ArquivoSeguro;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A memória de envios (envios.json), por jogador: o último envio, o último teste e os avisos de
 * decisão que o dono ainda não viu.
 *
 * <p>UUID guardado em texto. Toda mudança é gravada de forma assíncrona via {@code ArenasArquivos}.
 */
public final class EnviosArquivo {

    /** Decisões que aparecem no aviso do dono. */
    public static final String APROVADA = "aprovada";
    public static final String REJEITADA = "rejeitada";
    public static final String VERSAO_APROVADA = "versao_aprovada";
    public static final String VERSAO_REJEITADA = "versao_rejeitada";
    public static final String DESPUBLICADA = "despublicada";

    /** Teto de avisos guardados por jogador; os mais antigos saem primeiro. */
    static final int MAX_AVISOS = 16;

    private EnviosArquivo() {
    }

    public static final class Jogador {
        public String nome = "";
        public long ultimoEnvio; // 0 = nunca
        public long ultimoTeste; // 0 = nunca
        public List<Aviso> avisos = new ArrayList<>();
    }

    /** Um aviso de decisão: o modelo, a decisão, o recado, quem decidiu e quando. */
    public static final class Aviso {
        public String modelo = "";
        public String nome = "";
        public String decisao = "";
        public String recado = "";
        public String quem = "";
        public long em;

        public Aviso() {
        }

        public Aviso(String modelo, String nome, String decisao, String recado, String quem, long em) {
            this.modelo = modelo == null ? "" : modelo;
            this.nome = nome == null ? "" : nome;
            this.decisao = decisao == null ? "" : decisao;
            this.recado = recado == null ? "" : recado;
            this.quem = quem == null ? "" : quem;
            this.em = em;
        }
    }

    public static final class Arquivo {
        public int formato = 1;
        /**
         * TreeMap keeps players sorted by key, so the written file has a stable order.
         */
        public Map<String, Jogador> jogadores = new TreeMap<>(); // UUID em texto -> memória
    }

    private static Arquivo dados = new Arquivo();
    private static Path arquivo;

    // ------------------ LEITURA ------------------

    /** Carrega a memória de envios. Ilegível: registra no log e recomeça vazia. */
    public static void carregar(Path arq) {
        // The path is kept even if reading fails, so later changes are still written there.
        arquivo = arq;
        dados = new Arquivo();
        if (arq == null || !Files.exists(arq)) return;
        try {
            ArquivoSeguro.conferir(arq);
            Arquivo a = ArenasConfig.GSON.fromJson(
                    Files.readString(arq, StandardCharsets.UTF_8), Arquivo.class);
            if (a != null && a.jogadores != null) {
                for (Map.Entry<String, Jogador> e : a.jogadores.entrySet()) {
                    if (e.getKey() == null || e.getValue() == null) continue;
                    Jogador j = e.getValue();
                    if (j.nome == null) j.nome = "";
                    if (j.avisos == null) j.avisos = new ArrayList<>();
                    // Notices with no decision are dropped on load, as are null notices.
                    j.avisos.removeIf(x -> x == null || x.decisao == null || x.decisao.isBlank());
                    dados.jogadores.put(e.getKey(), j);
                }
            }
        } catch (IOException | RuntimeException e) {
            ArenasArquivos.LOG.warn("[Arenas] envios.json ilegível ({}); as esperas recomeçam",
                    e.toString());
            // After a failure the memory is empty, and the next gravar writes that empty state,
            // plus the new change, over the unreadable file.
            dados = new Arquivo();
        }
    }

    /** Solta a memória e o caminho do arquivo. */
    public static void limpar() {
        dados = new Arquivo();
        // With no path, gravar does nothing until carregar runs again.
        arquivo = null;
    }

    private static Jogador de(UUID id) {
        // A null id reads as an unknown player, so the getters answer 0.
        return id == null ? null : dados.jogadores.get(id.toString());
    }

    private static Jogador criar(UUID id, String nome) {
        Jogador j = dados.jogadores.computeIfAbsent(id.toString(), k -> new Jogador());
        // A blank name never overwrites a stored one. avisar relies on this by passing "".
        if (nome != null && !nome.isBlank()) j.nome = nome;
        return j;
    }

    // ------------------ ENVIO ------------------

    /** Momento do último envio (0 = sem envio registrado). */
    public static long ultimoEnvio(UUID id) {
        Jogador j = de(id);
        return j == null ? 0 : j.ultimoEnvio;
    }

    /** Registra o momento de um envio. */
    public static void registrarEnvio(UUID id, String nome, long agora) {
        // A null id is ignored and nothing is written.
        if (id == null) return;
        criar(id, nome).ultimoEnvio = agora;
        gravar();
    }

    // ------------------ TESTE ------------------

    /** Momento do último teste (0 = nunca). */
    public static long ultimoTeste(UUID id) {
        Jogador j = de(id);
        return j == null ? 0 : j.ultimoTeste;
    }

    /** Registra o momento de um teste. */
    public static void registrarTeste(UUID id, String nome, long agora) {
        if (id == null) return;
        criar(id, nome).ultimoTeste = agora;
        gravar();
    }

    // ------------------ AVISOS ------------------

    /** Empilha um aviso para o dono, mantendo no máximo {@link #MAX_AVISOS}. */
    public static void avisar(UUID autor, Aviso a) {
        if (autor == null || a == null) return;
        Jogador j = criar(autor, "");
        // Adding and then trimming from the front keeps the newest 16. The 17th notice pushes out
        // the first.
        j.avisos.add(a);
        while (j.avisos.size() > MAX_AVISOS) j.avisos.remove(0);
        gravar();
    }

    /** Tira e devolve os avisos pendentes do dono. */
    public static List<Aviso> tirarAvisos(UUID autor) {
        Jogador j = de(autor);
        // When there are no notices, nothing is written and an immutable empty list is returned.
        if (j == null || j.avisos.isEmpty()) return List.of();
        // The list is copied before clearing, so the caller gets the notices that were just
        // removed.
        List<Aviso> r = new ArrayList<>(j.avisos);
        j.avisos.clear();
        gravar();
        return r;
    }

    /** Só a contagem de avisos pendentes. */
    public static int avisosPendentes(UUID autor) {
        // Counting neither consumes notices nor triggers a write.
        Jogador j = de(autor);
        return j == null ? 0 : j.avisos.size();
    }

    // ------------------ PERSISTÊNCIA ------------------

    private static void gravar() {
        // The path is captured first, so a later limpar does not change where a queued write goes.
        // With no path, changes stay in memory only.
        Path arq = arquivo;
        if (arq == null) return;
        String json = ArenasConfig.GSON.toJson(dados); // cópia em texto agora; escrita assíncrona
        ArenasArquivos.async("envios.json", () -> ArenasArquivos.gravarTexto(arq, json));
    }
}
