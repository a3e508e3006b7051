package com.dragonminez.champions.natal.chefes;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registro persistente: vitórias e recuos por jogador e as chaves de pagamento já fechadas,
 * gravados em JSON.
 */
public final class ChefesRegistro {

    /**
     * Public mutable fields with defaults so Gson can fill them from the file and write them back
     * unchanged.
     */
    public static final class Dados {
        public Map<String, Integer> vitorias = new LinkedHashMap<>();
        public Map<String, Integer> recuos = new LinkedHashMap<>();
        /** Chaves de pagamento já concedidas (idempotência por disco). */
        public Map<String, Long> pagas = new LinkedHashMap<>();
        /** Último ordinal entregue por {@link ChefesRegistro#proximoSeq()}. */
        public long seq;
    }

    private static final Gson GSON = new Gson();

    private final Path arquivo;
    private Dados dados = new Dados();

    public ChefesRegistro(Path arquivo) {
        this.arquivo = arquivo;
        // A null path keeps everything in memory only, and a missing file starts empty.
        if (arquivo != null && Files.exists(arquivo)) {
            try {
                Dados lido = GSON.fromJson(JsonParser.parseString(
                        Files.readString(arquivo, StandardCharsets.UTF_8)).getAsJsonObject(), Dados.class);
                if (lido != null) dados = lido;
            } catch (Exception e) {
                // Any read or parse failure, including JSON that is not an object, starts from
                // empty data, and the next `gravar` overwrites the old file with it.
                dados = new Dados(); // não derruba o servidor por causa do registro
            }
        }
        // JSON that holds explicit nulls for these maps leaves the fields null after Gson, so they
        // are reset before any lookup or merge.
        if (dados.vitorias == null) dados.vitorias = new LinkedHashMap<>();
        if (dados.recuos == null) dados.recuos = new LinkedHashMap<>();
        if (dados.pagas == null) dados.pagas = new LinkedHashMap<>();
    }

    /**
     * This returns the live instance. Changes made through it skip the lock and are written only
     * on the next mutation here.
     */
    public synchronized Dados dados() { return dados; }

    /**
     * The counter is saved on every call, so numbering continues across restarts.
     */
    public synchronized long proximoSeq() { dados.seq++; gravar(); return dados.seq; }

    public synchronized int vitorias(String jogador) { return dados.vitorias.getOrDefault(jogador, 0); }
    public synchronized int recuos(String jogador) { return dados.recuos.getOrDefault(jogador, 0); }

    /**
     * Registra a saída de uma sessão: vitória/recuo do jogador e a marca de pagamento, num só gravar.
     * Idempotente por chave.
     * @return true só na primeira vez que a chave foi vista
     */
    public synchronized boolean fechar(String chave, String jogador, boolean vitoria, long agora) {
        // A null key is refused without recording anything. A repeated key neither counts another
        // win or retreat nor writes again.
        if (chave == null || dados.pagas.containsKey(chave)) return false;
        dados.pagas.put(chave, agora);
        if (jogador != null && !jogador.isEmpty()) {
            (vitoria ? dados.vitorias : dados.recuos).merge(jogador, 1, Integer::sum);
        }
        // One week is 604,800,000 ms. The key just added has time `agora` and always survives, but
        // a key pruned here would be accepted again by `fechar`.
        dados.pagas.values().removeIf(t -> t < agora - 7 * 24 * 3600_000L); // descarta chaves com mais de uma semana
        gravar();
        return true;
    }

    /** Já houve pagamento para esta chave de idempotência. */
    public synchronized boolean fechada(String chave) { return dados.pagas.containsKey(chave); }

    /** Grava o estado atual: tmp + move atômico, com move comum se o atômico falhar. */
    synchronized void gravar() {
        if (arquivo == null) return;
        try {
            Files.createDirectories(arquivo.getParent());
            // The temp file sits beside the target so the move is a rename within one directory.
            Path temp = arquivo.resolveSibling(arquivo.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(dados), StandardCharsets.UTF_8);
            try {
                Files.move(temp, arquivo, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomico) {
                // Fallback for file systems that reject ATOMIC_MOVE. Here the replace is not
                // atomic.
                Files.move(temp, arquivo, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
            // o estado em memória segue válido e a próxima mutação regrava
        }
    }
}
