package com.dragonminez.champions.arenas.servidor;

import com.dragonminez.champions.arquivos.ArquivoSeguro;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Pastas das arenas no mundo ({@code <mundo>/dragonminez/arenas}: {@code modelos/<id>/}, {@code rascunhos/},
 * {@code lixeira/}, {@code vagas.json}) e a fila de disco: gravações e leituras pesadas rodam numa linha
 * própria, em ordem, fora do tique do servidor.
 */
public final class ArenasArquivos {
    private ArenasArquivos() {}

    public static final Logger LOG = LoggerFactory.getLogger("DMZ Arenas");

    /** Uma tarefa de disco; a exceção vai para o log, com o nome da tarefa. */
    @FunctionalInterface
    public interface Tarefa {
        void fazer() throws IOException;
    }

    private static volatile Path raiz;
    private static volatile ExecutorService fila;

    /** Aponta a raiz para o mundo do servidor e abre a fila. */
    public static synchronized void iniciar(MinecraftServer servidor) {
        raiz = servidor.m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve("arenas");
        if (fila == null || fila.isShutdown()) fila = novaFila();
    }

    private static ExecutorService novaFila() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "DMZ-Arenas-Disco");
            t.setDaemon(true);
            return t;
        });
    }

    /** A raiz, ou {@code null} antes de {@link #iniciar}. */
    public static Path raiz() {
        return raiz;
    }

    public static Path modelos() {
        return raiz.resolve("modelos");
    }

    public static Path pastaModelo(String id) {
        return modelos().resolve(id);
    }

    public static Path rascunhos() {
        return raiz.resolve("rascunhos");
    }

    public static Path lixeira() {
        return raiz.resolve("lixeira");
    }

    public static Path vagas() {
        return raiz.resolve("vagas.json");
    }

    private static synchronized ExecutorService fila() {
        if (fila == null || fila.isShutdown()) fila = novaFila();
        return fila;
    }

    /** Põe a tarefa na fila de disco; uma falha só é registrada. */
    public static void async(String nome, Tarefa tarefa) {
        fila().execute(() -> {
            try {
                tarefa.fazer();
            } catch (IOException | RuntimeException e) {
                LOG.error("[Arenas] falha em segundo plano ({}): {}", nome, e.toString());
            }
        });
    }

    /** Calcula na fila de disco; o futuro falha com a exceção do cálculo. */
    public static <T> CompletableFuture<T> calcular(Supplier<T> calculo) {
        return CompletableFuture.supplyAsync(calculo, fila());
    }

    /** Fecha a fila, esperando até {@code maxMs} pelo que ainda falta gravar. */
    public static synchronized void esvaziar(long maxMs) {
        ExecutorService f = fila;
        fila = null;
        if (f == null) return;
        f.shutdown();
        try {
            if (!f.awaitTermination(maxMs, TimeUnit.MILLISECONDS))
                LOG.warn("[Arenas] a fila de disco não terminou em {} ms", maxMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Grava o texto de forma atômica (com cópias de segurança). */
    public static void gravarTexto(Path arquivo, String texto) throws IOException {
        ArquivoSeguro.gravar(arquivo, texto);
    }

    /** Grava a NBT comprimida, de forma atômica. */
    public static void gravarNbt(Path arquivo, CompoundTag nbt) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.m_128947_(nbt, out);
        ArquivoSeguro.gravar(arquivo, out.toByteArray());
    }
}
