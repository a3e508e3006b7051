package com.dragonminez.champions.invisivel;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Memoria limitada do diagnostico: os ultimos eventos em anel, os contadores por tipo/motivo e a trava
 * de linhas de log por minuto. Thread-safe.
 */
public final class InvisivelRegistro {

    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** Um evento decidido. ms = epoch. distancia/duracaoMs = -1 quando nao se aplica. */
    public record Evento(long ms, String tipo, String quemVe, String alvo, String motivo,
                         double distancia, long duracaoMs, String detalhe) {

        /** A linha compacta: HH:MM:SS TIPO quemVe -> alvo motivo=X d=N dur=Nms detalhe. */
        public String linha() {
            // Formatted in the server's default time zone.
            StringBuilder sb = new StringBuilder(LocalTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(HORA));
            sb.append(' ').append(tipo).append(' ');
            if (quemVe != null && !quemVe.isEmpty()) sb.append(quemVe).append(" -> ");
            sb.append(alvo == null ? "?" : alvo);
            if (motivo != null && !motivo.isEmpty()) sb.append(" motivo=").append(motivo);
            // Locale.ROOT keeps the decimal separator as a point in logs.
            if (distancia >= 0) sb.append(String.format(Locale.ROOT, " d=%.1f", distancia));
            if (duracaoMs >= 0) sb.append(" dur=").append(duracaoMs).append("ms");
            if (detalhe != null && !detalhe.isEmpty()) sb.append(' ').append(detalhe);
            return sb.toString();
        }

        public boolean envolve(String nome) {
            // A null quemVe or alvo simply does not match.
            return nome != null && (nome.equalsIgnoreCase(quemVe) || nome.equalsIgnoreCase(alvo));
        }
    }

    private final ArrayDeque<Evento> eventos = new ArrayDeque<>();
    private final Map<String, Long> contagem = new TreeMap<>();
    private int max;
    private long minutoAtual = -1L;
    private int linhasNoMinuto;
    private int suprimidas;

    public InvisivelRegistro(int max) {
        // Floor of 10, so 0 or a negative limit still keeps 10 events.
        this.max = Math.max(10, max);
    }

    /**
     * Shrinking drops the oldest events first.
     */
    public synchronized void limite(int max) {
        this.max = Math.max(10, max);
        while (eventos.size() > this.max) eventos.removeFirst();
    }

    /** Guarda o evento no anel e conta tipo[:motivo]. */
    public synchronized void guardar(Evento e) {
        if (e == null) return;
        eventos.addLast(e);
        while (eventos.size() > max) eventos.removeFirst();
        // Key is "tipo:motivo", or just "tipo" without a motive. Counts are not trimmed with the
        // ring, so they outlive evicted events.
        contar(e.tipo() + (e.motivo() == null || e.motivo().isEmpty() ? "" : ":" + e.motivo()));
    }

    public synchronized void contar(String chave) {
        contagem.merge(chave, 1L, Long::sum);
    }

    /**
     * Decide, no relogio (epoch ms), se a proxima linha sobe. Ao virar o minuto entrega o numero de
     * linhas suprimidas no minuto anterior via consumidor.
     */
    public synchronized boolean podeLogar(long epochMs, int porMinuto, Consumer<Integer> aoVirarMinuto) {
        // Bucket by whole epoch minute. Any change, even a clock moving backwards, starts a new
        // minute.
        long agora = epochMs / 60000L;
        if (agora != minutoAtual) {
            // The suppressed count is reported only when a later call crosses the minute, and the
            // callback runs while holding this lock.
            if (suprimidas > 0 && aoVirarMinuto != null) aoVirarMinuto.accept(suprimidas);
            minutoAtual = agora;
            linhasNoMinuto = 0;
            suprimidas = 0;
        }
        // porMinuto 0 suppresses every line. With 120, the 121st line in the same minute returns
        // false and counts as suppressed.
        if (porMinuto > 0 && linhasNoMinuto < porMinuto) {
            linhasNoMinuto++;
            return true;
        }
        suprimidas++;
        return false;
    }

    /**
     * Ultimos N eventos que passam nos filtros, em ordem cronologica: palavra = nome de quem ve ou do
     * alvo; tipo = o tipo de evento. null nos dois = tudo.
     */
    public synchronized List<Evento> ultimos(int n, String palavra, String tipo) {
        List<Evento> out = new ArrayList<>();
        Iterator<Evento> it = eventos.descendingIterator();
        // Walks newest to oldest, inserting at the front so the result stays chronological. An n
        // below 1 is treated as 1.
        while (it.hasNext() && out.size() < Math.max(1, n)) {
            Evento e = it.next();
            if (palavra != null && !e.envolve(palavra)) continue;
            // Type match is exact and case-sensitive. The name match is case-insensitive.
            if (tipo != null && !tipo.equals(e.tipo())) continue;
            out.add(0, e);
        }
        return out;
    }

    /** Copia da contagem. */
    public synchronized Map<String, Long> contagem() {
        return new TreeMap<>(contagem);
    }

    public synchronized int tamanho() {
        return eventos.size();
    }

    /**
     * Does not reset the per-minute log throttle.
     */
    public synchronized void limpar() {
        eventos.clear();
        contagem.clear();
    }
}
