package com.dragonminez.champions.musica;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

// O núcleo puro da música de combate/boss: decide qual pacote cada jogador recebe, sem Minecraft nem Forge.
// Guarda o que cada jogador está tocando; pedir de novo a mesma base não manda nada (devolve null).
final class MusicaServidor {

    // Janela em que um fecho repetido da mesma chave é ignorado.
    static final long FECHO_MS = 30_000L;

    // Estado de um jogador: a última chave enviada (TOCAR ou FECHO), quando, até quando ela segura a próxima e quando começa a tocar.
    private record Estado(String chave, boolean fecho, long quandoMs, long seguraAteMs, long tocaEmMs) {}

    private final Map<UUID, Estado> estados = new ConcurrentHashMap<>();
    private final Predicate<String> ligado;
    private final Supplier<MusicaTabela> tabela;
    private final LongSupplier relogioMs;

    MusicaServidor(Predicate<String> ligado, Supplier<MusicaTabela> tabela, LongSupplier relogioMs) {
        this.ligado = ligado;
        this.tabela = tabela;
        this.relogioMs = relogioMs;
    }

    // O jogador vai tocar "chave". Devolve o pacote a mandar, null se já é a base tocando, ou PARAR se desligada ou sem entrada.
    MusicaS2C tocar(UUID uuid, String chave) {
        return tocar(uuid, chave, false);
    }

    // agora=true ignora a segura da música anterior.
    MusicaS2C tocar(UUID uuid, String chave, boolean agora) {
        // A disabled key goes through parar, so it also clears the stored state.
        if (!ligado.test(chave)) return parar(uuid);
        Estado e = estados.get(uuid);
        // With agora=true, null comes only if the base has already started; a base still waiting
        // out its delay is resent with no delay.
        if (e != null && !e.fecho && e.chave.equals(chave)
                && (!agora || e.tocaEmMs <= relogioMs.getAsLong())) return null; // já está tocando essa base
        MusicaTabela.Entrada entrada = tabela.get().entrada(chave);
        if (entrada == null) return parar(uuid); // sem música para essa chave
        long agoraMs = relogioMs.getAsLong();
        // Se a base anterior ainda segura, a nova entra com atraso até o fim da segura.
        long segure = !agora && (e != null && !e.fecho) ? e.seguraAteMs : 0L;
        long quinta = segure > agoraMs ? (segure - agoraMs) : 0L;
        float atraso = quinta / 1000.0f;
        // tocaEm comes from the same atraso that is sent, so server and client count the same
        // start.
        long tocaEm = agoraMs + (long) (atraso * 1000f);
        estados.put(uuid, new Estado(chave, false, agoraMs,
                Math.max(segure, tocaEm + (long) (entrada.segura() * 1000f)), tocaEm));
        return MusicaS2C.tocar(entrada, atraso);
    }

    // O jogador toca o fecho da chave. O mesmo fecho repetido dentro de FECHO_MS dá null.
    MusicaS2C fecho(UUID uuid, String chave) {
        if (!ligado.test(chave)) return parar(uuid);
        Estado e = estados.get(uuid);
        long agora = relogioMs.getAsLong();
        if (e != null && e.fecho && e.chave.equals(chave)) {
            // Example: a fecho at 0 repeated at 29999 gives null; repeated at 30000 it is sent
            // again.
            if (agora - e.quandoMs < FECHO_MS) return null;
        }
        MusicaTabela.Entrada entrada = tabela.get().entrada(chave);
        if (entrada == null) return parar(uuid);
        // O fecho não segura a próxima música.
        estados.put(uuid, new Estado(chave, true, agora, 0L, agora));
        return MusicaS2C.fecho(entrada);
    }

    // Esquece o estado; só manda PARAR se havia uma base (não fecho) tocando.
    MusicaS2C parar(UUID uuid) {
        // The state is removed first, so it is forgotten even when no PARAR goes out.
        Estado e = estados.remove(uuid);
        if (e == null || e.fecho) return null;
        MusicaTabela.Entrada entrada = entradaSemDisco(e.chave);
        // Falls back to a 2.5 s fade-out when the entry can't be read.
        return MusicaS2C.parar(entrada != null ? entrada.sai() : 2.5f);
    }

    // Abafa só se o jogador tem estado guardado.
    MusicaS2C abafar(UUID uuid, float volume, float entra) {
        return estados.containsKey(uuid) ? MusicaS2C.abafar(volume, entra) : null;
    }

    // Re-envia a base atual, se ela tem laço; o atraso é o que falta até ela começar.
    MusicaS2C lembrar(UUID uuid) {
        Estado e = estados.get(uuid);
        if (e == null || e.fecho || !ligado.test(e.chave)) return null;
        MusicaTabela.Entrada entrada = entradaSemDisco(e.chave);
        // Only looping bases are resent; a one-shot would replay from the start.
        if (entrada == null || !entrada.laco()) return null;
        long agora = relogioMs.getAsLong();
        return MusicaS2C.tocar(entrada, e.tocaEmMs > agora ? (e.tocaEmMs - agora) / 1000.0f : 0f);
    }

    // A chave da base atual do jogador (não fecho), ou null.
    String chave(UUID uuid) {
        Estado e = estados.get(uuid);
        return e != null && !e.fecho ? e.chave : null;
    }

    // O jogador saiu: esquece o estado dele no servidor.
    void esquecer(UUID uuid) {
        estados.remove(uuid);
    }

    boolean vazio() {
        return estados.isEmpty();
    }

    int tocando() {
        return estados.size();
    }

    // Busca a entrada sem deixar falha de leitura escapar: devolve null.
    private MusicaTabela.Entrada entradaSemDisco(String chave) {
        try {
            return tabela.get().entrada(chave);
        } catch (RuntimeException naoConsegueLer) {
            return null;
        }
    }
}
