package com.dragonminez.champions.natal.show.comum;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Agenda do show: o admin marca a data/hora e o estado sai do momento
 * {@code agora} recebido. As datas usam o fuso dado ou, se nulo, o do sistema.
 * Puro: sem relógio oculto, sem I/O.
 */
public final class NatalShowAgenda {

    public enum Estado {NENHUM, AGENDADO, CONTAGEM, AO_VIVO, FIM}

    public enum Motivo {OK, FORMATO, DATA_INVALIDA, PASSADO, PERTO_DEMAIS, JA_AO_VIVO, DESLIGADO, CASA, MAPA, SHOW}

    /**
     * On a parse failure t0Ms is 0. On JA_AO_VIVO it carries the time already booked.
     */
    public record Resultado(Motivo motivo, long t0Ms, String detalhe) {
        public boolean ok() {
            return motivo == Motivo.OK;
        }
    }

    /** ano-mês-dia hora:minuto, com hífen. */
    static final Pattern FORMATO =
            Pattern.compile("^\\s*(\\d{4})-(\\d{1,2})-(\\d{1,2})[ T]+(\\d{1,2}):(\\d{2})\\s*$");

    public static final String EXEMPLO = "2026-11-28 18:00";

    public long t0Ms;
    public String por = "";
    public boolean ensaio;
    public long terminouMs;

    /** Interpreta a data sem marcar nada. */
    public static Resultado interpretar(String texto, ZoneId zona) {
        if (texto == null) {
            return new Resultado(Motivo.FORMATO, 0L, "vazio");
        }
        Matcher m = FORMATO.matcher(texto);
        if (!m.matches()) {
            return new Resultado(Motivo.FORMATO, 0L, "use " + EXEMPLO + " (ano-mês-dia hora:minuto, com hífen)");
        }
        try {
            // Impossible values such as 2026-02-30 or 24:00 throw DateTimeException and become
            // DATA_INVALIDA.
            LocalDateTime quando = LocalDateTime.of(
                    LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))),
                    LocalTime.of(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5))));
            // A local time inside a daylight-saving gap is moved later by the gap length.
            ZonedDateTime quandoZ = quando.atZone(zona == null ? ZoneId.systemDefault() : zona);
            return new Resultado(Motivo.OK, quandoZ.toInstant().toEpochMilli(), quandoZ.toString());
        } catch (DateTimeException | NumberFormatException e) {
            return new Resultado(Motivo.DATA_INVALIDA, 0L, "essa data ou hora não existe: " + texto.trim());
        }
    }

    /**
     * Valida e guarda a data de {@code texto}. Não abre show: a contagem e o show
     * saem de {@link #estado} conforme {@code agora} passa.
     *
     * @param antecedenciaMs  antecedência mínima exigida
     * @param fimMs           marca absoluta de término (0 se não houver)
     */
    public Resultado agendar(String texto, ZoneId zona, long agora, String por,
                             long antecedenciaMs, long fimMs) {
        Resultado parse = interpretar(texto, zona);
        if (!parse.ok()) {
            return parse;
        }
        return agendarEm(parse.t0Ms(), agora, por, antecedenciaMs, fimMs, false);
    }

    /** Marca o show em {@code t0}, como admin ou como ensaio. */
    public Resultado agendarEm(long t0, long agora, String por, long antecedenciaMs,
                               long fimMs, boolean ensaio) {
        // Não remarca por cima de show em contagem ou ao vivo: é preciso abortar antes.
        if (t0Ms > 0L && terminouMs == 0L
                && agora >= t0Ms - antecedenciaMs && (fimMs <= 0L || agora < fimMs)) {
            return new Resultado(Motivo.JA_AO_VIVO, t0Ms,
                    "o show já está na contagem ou ao vivo: aborte antes de marcar de novo");
        }
        // t0 equal to agora already counts as past.
        if (t0 <= agora) {
            return new Resultado(Motivo.PASSADO, t0, "essa hora já passou (agora são " + quando(agora, null) + ")");
        }
        if (t0 - agora < antecedenciaMs) {
            return new Resultado(Motivo.PERTO_DEMAIS, t0, "precisa de pelo menos " + antecedenciaMs / 1000L + " s de antecedência");
        }
        t0Ms = t0;
        this.por = (ensaio ? "ensaio:" : "admin:") + (por == null || por.isBlank() ? "console" : por.trim());
        this.ensaio = ensaio;
        // This clears an earlier end so estado does not report FIM.
        terminouMs = 0L;
        return new Resultado(Motivo.OK, t0, "");
    }

    /**
     * Marca um ensaio em {@code t0}, sem exigir hora futura nem antecedência,
     * desde que nenhum show esteja em contagem ou ao vivo.
     */
    public Resultado ensaiar(long t0, long agora, String por, long antecedenciaMs, long fimMs) {
        // This is the same guard as agendarEm. With fimMs <= 0 the window has no end, so only
        // terminar or abortar unblocks it.
        if (t0Ms > 0L && terminouMs == 0L
                && agora >= t0Ms - antecedenciaMs && (fimMs <= 0L || agora < fimMs)) {
            return new Resultado(Motivo.JA_AO_VIVO, t0Ms,
                    "o show já está na contagem ou ao vivo: aborte antes de ensaiar");
        }
        // Any t0 is accepted, including past ones. A t0 <= 0 leaves estado at NENHUM.
        t0Ms = t0;
        this.por = "ensaio:" + (por == null || por.isBlank() ? "console" : por.trim());
        ensaio = true;
        terminouMs = 0L;
        return new Resultado(Motivo.OK, t0, "");
    }

    /** Cancela a marcação e limpa tudo. */
    public void abortar() {
        t0Ms = 0L;
        por = "";
        ensaio = false;
        terminouMs = 0L;
    }

    /** Marca o fim do show; só a primeira chamada conta. */
    public void terminar(long agora) {
        if (terminouMs == 0L) {
            // The floor of 1 keeps an agora <= 0 from reading as "not ended", since 0 marks that.
            terminouMs = Math.max(1L, agora);
        }
    }

    /**
     * Estado no momento {@code agora}. O fim não apaga a agenda; só
     * {@link #abortar()} limpa.
     */
    public Estado estado(long agora, long inicioMs, long fimMs, long antecedenciaMs) {
        if (t0Ms <= 0L) {
            return Estado.NENHUM;
        }
        // O término explícito congela a leitura.
        if (terminouMs > 0L) {
            // The end takes precedence over every time-based state.
            return Estado.FIM;
        }
        // Times come from inicioMs; t0Ms only decides NENHUM. A negative antecedenciaMs counts as
        // 0.
        if (agora < inicioMs - Math.max(0L, antecedenciaMs)) {
            return Estado.AGENDADO;
        }
        if (agora < inicioMs) {
            return Estado.CONTAGEM;
        }
        // fimMs <= 0 means no end, so the state stays AO_VIVO.
        if (fimMs > 0L && agora >= fimMs) {
            return Estado.FIM;
        }
        return Estado.AO_VIVO;
    }

    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss zzz", Locale.ROOT);

    /** Data formatada (zona opcional; nula = do sistema), ou "-" se {@code ms} &lt;= 0. */
    public static String quando(long ms, ZoneId zona) {
        if (ms <= 0L) {
            return "-";
        }
        return FMT.format(Instant.ofEpochMilli(ms).atZone(zona == null ? ZoneId.systemDefault() : zona));
    }

    /** {@code falta 2 h 30 min 05 s} / {@code há 05 s}. */
    public static String falta(long deltaMs) {
        // The sign only picks "falta" or "há". Sub-second parts are truncated. For example,
        // 9005000 gives "falta 2 h 30 min 05 s", and -5000 gives "há 05 s".
        long s = Math.abs(deltaMs) / 1000L;
        long h = s / 3600L;
        long m = (s % 3600L) / 60L;
        long seg = s % 60L;
        String parte = (h > 0 ? h + " h " : "")
                + (h > 0 || m > 0 ? String.format(Locale.ROOT, "%02d min ", m) : "")
                + String.format(Locale.ROOT, "%02d s", seg);
        return deltaMs >= 0L ? "falta " + parte : "há " + parte;
    }
}
