package com.dragonminez.champions.natal.comum;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * O diário em linhas JSON, a sua cópia de auditoria e a foto do estado, gravada num fio próprio quando assíncrono.
 */
public final class NatalDiario implements AutoCloseable {

    public static final String FOTO = "estado.json";
    public static final String DIARIO = "diario.jsonl";
    public static final String ANTERIOR = "diario.anterior.jsonl";
    public static final String AUDITORIA = "auditoria.jsonl";

    private final Path dir;
    private FileOutputStream saida;
    private BufferedWriter escritor;
    private BufferedWriter auditoria;
    private final ExecutorService fotos;
    private final AtomicLong geracao = new AtomicLong();
    private final boolean assincrono;
    /**
     * Volatile because the photo thread also writes it.
     */
    private volatile String ultimoErro = "";

    public NatalDiario(Path dir, boolean assincrono) throws IOException {
        this.dir = dir;
        this.assincrono = assincrono;
        Files.createDirectories(dir);
        abrir();
        auditoria = Files.newBufferedWriter(dir.resolve(AUDITORIA), StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // A single thread keeps photos in submission order, which esperar() relies on. It is a
        // daemon so it does not keep the JVM alive.
        fotos = assincrono ? Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "natal-foto");
            t.setDaemon(true);
            return t;
        }) : null;
    }

    public Path dir() {
        return dir;
    }

    public String ultimoErro() {
        return ultimoErro;
    }

    private void abrir() throws IOException {
        Path diario = dir.resolve(DIARIO);
        boolean quebrarLinha = false;
        // If the diary ends without a newline, a partial last line was left behind. A newline is
        // written first so the next record starts on its own line; lerLinhas skips the partial one
        // if it does not parse.
        if (Files.exists(diario) && Files.size(diario) > 0) {
            try (FileChannel canal = FileChannel.open(diario, StandardOpenOption.READ)) {
                ByteBuffer b = ByteBuffer.allocate(1);
                canal.read(b, canal.size() - 1);
                quebrarLinha = b.get(0) != '\n';
            }
        }
        saida = new FileOutputStream(diario.toFile(), true);
        escritor = new BufferedWriter(new OutputStreamWriter(saida, StandardCharsets.UTF_8));
        if (quebrarLinha) {
            escritor.write('\n');
            escritor.flush();
        }
    }

    /** Grava a linha no diário (com fsync se pedido) e a copia na auditoria; falha na auditoria só fica em ultimoErro. */
    public synchronized void escrever(JsonObject obj, boolean fsync) throws IOException {
        String linha = obj.toString();
        escritor.write(linha);
        escritor.write('\n');
        escritor.flush();
        // force(false) pushes the data to disk without requiring the metadata.
        if (fsync) saida.getChannel().force(false);
        // The diary line is already written by now, so an audit failure must not throw.
        try {
            auditoria.write(linha);
            auditoria.write('\n');
            auditoria.flush();
        } catch (IOException e) {
            ultimoErro = "auditoria: " + e.getMessage();
        }
    }

    /**
     * Passa o diário atual para o anterior, reabre um diário vazio e grava a foto. O anterior só é apagado se nenhuma foto
     * mais nova foi pedida entretanto.
     */
    public synchronized void foto(String json) throws IOException {
        escritor.flush();
        escritor.close();
        Path vivo = dir.resolve(DIARIO);
        Path velho = dir.resolve(ANTERIOR);
        try {
            // An existing previous diary means the last photo was not confirmed. The current lines
            // are appended to it rather than replacing it, so none of them is lost.
            if (Files.exists(velho)) {
                Files.write(velho, Files.readAllBytes(vivo), StandardOpenOption.APPEND);
                Files.delete(vivo);
            } else if (Files.exists(vivo)) {
                Files.move(vivo, velho, StandardCopyOption.ATOMIC_MOVE);
            }
        } finally {
            // Reopened even if the rotation fails, so escrever keeps working.
            abrir();
        }
        // Only the newest request may delete the previous diary. The check runs under the lock, so
        // it cannot interleave with a rotation.
        long g = geracao.incrementAndGet();
        Runnable tarefa = () -> {
            try {
                gravarFoto(json);
                synchronized (this) {
                    if (geracao.get() == g) Files.deleteIfExists(dir.resolve(ANTERIOR));
                }
            } catch (IOException e) {
                ultimoErro = "foto: " + e.getMessage();
            }
        };
        // In async mode this returns before the photo is on disk, and errors show up only in
        // ultimoErro.
        if (fotos != null) fotos.submit(tarefa);
        else tarefa.run();
    }

    private void gravarFoto(String json) throws IOException {
        Path tmp = dir.resolve(FOTO + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp.toFile())) {
            // Grava num temporário e só então troca atomicamente pela foto.
            out.write(json.getBytes(StandardCharsets.UTF_8));
            // The contents are forced to disk before the rename, so the photo that appears is
            // complete.
            out.getChannel().force(true);
        }
        Files.move(tmp, dir.resolve(FOTO), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Espera a fila de fotos esvaziar, no máximo 30 s. */
    public void esperar() {
        if (fotos == null) return;
        try {
            // On the single thread, an empty task completes only after every earlier one. Timeouts
            // and errors are ignored.
            fotos.submit(() -> { }).get(30, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void close() {
        // Waits for pending photos before the writers are closed.
        esperar();
        synchronized (this) {
            try {
                escritor.close();
            } catch (IOException ignored) {
            }
            try {
                auditoria.close();
            } catch (IOException ignored) {
            }
        }
        if (fotos != null) fotos.shutdown();
    }

    /** O conteúdo cru da foto, ou null se ela não existe. */
    public static String lerFoto(Path dir) throws IOException {
        Path f = dir.resolve(FOTO);
        return Files.exists(f) ? Files.readString(f, StandardCharsets.UTF_8) : null;
    }

    /** As linhas com s maior que desdeSeq, do diário anterior e do atual, ordenadas por s e sem s repetido. */
    public static List<JsonObject> lerLinhas(Path dir, long desdeSeq) throws IOException {
        List<JsonObject> saida = new ArrayList<>();
        // ANTERIOR is read first and List.sort is stable, so on a repeated s the older file's line
        // is the one kept.
        for (String nome : new String[]{ANTERIOR, DIARIO}) {
            Path f = dir.resolve(nome);
            if (!Files.exists(f)) continue;
            for (String linha : new String(Files.readAllBytes(f), StandardCharsets.UTF_8).split("\n")) {
                if (linha.isBlank()) continue;
                try {
                    JsonObject o = JsonParser.parseString(linha).getAsJsonObject();
                    // Lines that don't parse, aren't objects, or lack s are skipped.
                    if (o.has("s") && o.get("s").getAsLong() > desdeSeq) saida.add(o);
                } catch (RuntimeException ignored) {
                }
            }
        }
        saida.sort((a, b) -> Long.compare(a.get("s").getAsLong(), b.get("s").getAsLong()));
        // O mesmo s pode estar nos dois arquivos: fica só a primeira ocorrência.
        List<JsonObject> unicas = new ArrayList<>();
        long ultimoS = Long.MIN_VALUE;
        for (JsonObject o : saida) {
            long s = o.get("s").getAsLong();
            if (s != ultimoS) unicas.add(o);
            ultimoS = s;
        }
        return unicas;
    }

    /** As últimas linhas da auditoria que contêm o filtro (todas, se vazio), até o limite, na ordem do arquivo. */
    public static List<String> auditoria(Path dir, String filtro, int limite) throws IOException {
        Path f = dir.resolve(AUDITORIA);
        if (!Files.exists(f)) return List.of();
        // Só os 2 MiB do fim do arquivo.
        final long CAUDA = 2L * 1024 * 1024;
        byte[] cauda;
        try (FileChannel canal = FileChannel.open(f, StandardOpenOption.READ)) {
            long de = Math.max(0, canal.size() - CAUDA);
            // At most 2 MiB, so the int cast cannot overflow.
            ByteBuffer b = ByteBuffer.allocate((int) (canal.size() - de));
            // Reads until the buffer is full or read reports no more bytes.
            while (b.hasRemaining() && canal.read(b, de + b.position()) > 0) { }
            cauda = b.array();
        }
        List<String> linhas = new ArrayList<>(List.of(new String(cauda, StandardCharsets.UTF_8).split("\n")));
        List<String> saida = new ArrayList<>();
        if (cauda.length >= CAUDA && !linhas.isEmpty()) linhas.remove(0); // a da borda, provavelmente truncada
        // Tira o \r das linhas gravadas com CRLF.
        linhas.replaceAll(l -> l.endsWith("\r") ? l.substring(0, l.length() - 1) : l);
        // Scans from the end so the newest lines are kept when limite cuts. A limite of 0 or less
        // gives an empty list.
        for (int i = linhas.size() - 1; i >= 0 && saida.size() < limite; i--) {
            if (filtro == null || filtro.isEmpty() || linhas.get(i).contains(filtro)) saida.add(linhas.get(i));
        }
        Collections.reverse(saida);
        return saida;
    }
}
