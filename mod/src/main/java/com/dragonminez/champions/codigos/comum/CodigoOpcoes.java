/*
 * Parses the option=value text of a create or mark command into one CodigoOpcoes and checks it, or
 * returns null with the reason in erro. ler walks PAR matches left to right and rejects any stray
 * text between or after them. It dispatches each lowercased key to a converter (inteiro, data,
 * limpo or a regex test) and catches any RuntimeException as an invalid value. A final check
 * rejects a window whose fim is not after inicio.
 */
package com.dragonminez.champions.codigos.comum;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * As {@code opção=valor} de um comando que cria ou marca algo. Um valor errado em qualquer
 * delas aborta a operação inteira com a mensagem certa.
 */
public final class CodigoOpcoes {
    public String id = "", campanha = "", nota = "";
    public List<Recompensa> recompensas = new ArrayList<>();
    public List<Condicao> condicoes = new ArrayList<>();
    /**
     * usos= can only yield 0 or 1..100_000_000, so -1 stays here only when that option is absent.
     */
    public int maxUsos = -1, porJogador = 1, porIp;
    public long inicio, fim;
    public boolean anunciar, mostrar;
    public int tamanho;
    public String pedido = "";

    /**
     * A value is either quoted, with group 3 holding its inside, spaces included, or one run of
     * non-space characters. So nota="fim de ano" yields fim de ano.
     */
    private static final Pattern PAR = Pattern.compile("([A-Za-z_]+)=(\"([^\"]*)\"|\\S+)");

    /** Analisa e valida. Em caso de erro escreve o “porquê?” em {@code erro} e devolve null. */
    public static CodigoOpcoes ler(String texto, ZoneId zona, long agora, StringBuilder erro) {
        CodigoOpcoes o = new CodigoOpcoes();
        if (texto == null) texto = "";
        int cursor = 0;
        Matcher par = PAR.matcher(texto);
        while (par.find()) {
            // Text between the previous match and this one must be blank. In "usos=5 xyz porip=2"
            // the xyz is reported and parsing stops.
            if (!texto.substring(cursor, par.start()).isBlank()) {
                erro.append("não entendi: ").append(texto.substring(cursor, par.start()).trim());
                return null;
            }
            cursor = par.end();
            String chave = par.group(1).toLowerCase(Locale.ROOT);
            String valor = par.group(3) != null ? par.group(3) : par.group(2);
            try {
                switch (chave) {
                    case "premio", "premios", "recompensa", "recompensas" ->
                            { o.recompensas = Recompensa.ler(valor, erro); if (o.recompensas == null) return null; }
                    case "cond", "condicao", "condicoes" ->
                            { o.condicoes = Condicao.ler(valor, erro); if (o.condicoes == null) return null; }
                    // ilimitado, infinito and 0 all map to 0; any other number must fall within
                    // 1..100_000_000.
                    case "usos" -> o.maxUsos = valor.matches("(?i)ilimitado|infinito|0")
                            ? 0 : inteiro(valor, 1, 100_000_000);
                    case "porjogador" -> o.porJogador = inteiro(valor, 0, 1_000_000);
                    case "ip", "porip" -> o.porIp = inteiro(valor, 0, 1_000_000);
                    case "inicio" -> o.inicio = data(valor, zona, agora, false);
                    case "fim", "expira" -> o.fim = data(valor, zona, agora, true);
                    case "campanha" -> o.campanha = limpo(valor, 48);
                    case "nota" -> o.nota = limpo(valor, 120);
                    case "id", "lote" -> o.id = CodigoTexto.id(valor);
                    case "anunciar" -> o.anunciar = valor.matches("(?i)sim|s|true|1|on");
                    // Rejected values throw so that the catch below reports them with the same
                    // message as numeric errors.
                    case "pedido" -> { if (!valor.matches("[A-Za-z0-9_.:#-]{1,80}")) throw new IllegalArgumentException(valor); o.pedido = valor; }
                    case "mostrar" -> o.mostrar = valor.matches("(?i)sim|s|true|1|on");
                    case "tamanho" -> o.tamanho = inteiro(valor, CodigoTexto.GERADO_MIN, CodigoTexto.GERADO_MAX);
                    default -> { erro.append("opção desconhecida: ").append(chave); return null; }
                }
            } catch (RuntimeException e) {
                // Toda opção numérica ou de data cai aqui (inteiro/data) — IAE, DateTimeParseException
                // e NumberFormatException são todas RuntimeException.
                erro.append("valor inválido em ").append(chave).append("=").append(valor);
                return null;
            }
        }
        // Trailing text after the last pair is rejected the same way.
        if (!texto.substring(cursor).isBlank()) {
            erro.append("não entendi: ").append(texto.substring(cursor).trim());
            return null;
        }
        // A zero inicio or fim counts as unset, so the order is only checked when both are given.
        if (o.inicio > 0 && o.fim > 0 && o.fim <= o.inicio) {
            erro.append("o fim tem de ser depois do início");
            return null;
        }
        return o;
    }

    private static int inteiro(String v, int min, int max) {
        // Parsing trims first, so a range violation and a non-number both end in the catch in ler.
        int n = Integer.parseInt(v.trim());
        if (n < min || n > max) throw new IllegalArgumentException(v);
        return n;
    }

    static String limpo(String v, int tamanho) {
        // Control characters and § turn into spaces before trimming; limpo(" a§b ", 48) gives "a
        // b".
        String s = v.replaceAll("[\\p{Cntrl}§]", " ").trim();
        return s.length() > tamanho ? s.substring(0, tamanho) : s;
    }

    /**
     * Data relativa ({@code +24h}, {@code +7d}, {@code +30m}) ou absoluta ({@code AAAA-MM-DD} /
     * {@code AAAA-MM-DD_HH:MM}). Data pura: início é meia-noite, fim é meia-noite do dia seguinte
     * (um código “até” um dia vale durante todo esse dia).
     */
    static long data(String valor, ZoneId zona, long agora, boolean comoFim) {
        String v = valor.trim();
        // Relative values add to agora; +7d adds 604_800_000 ms, and at most five digits are
        // accepted.
        Matcher rel = Pattern.compile("\\+([0-9]{1,5})([dhm])").matcher(v.toLowerCase(Locale.ROOT));
        if (rel.matches()) {
            long n = Long.parseLong(rel.group(1));
            Duration d = switch (rel.group(2)) {
                case "d" -> Duration.ofDays(n);
                case "h" -> Duration.ofHours(n);
                default -> Duration.ofMinutes(n);
            };
            return agora + d.toMillis();
        }
        // nunca, sem and 0 return 0, the no-limit value.
        if (v.matches("(?i)nunca|0|sem")) return 0;
        // Ten characters or fewer are read as a bare date. Longer values have space or underscore
        // turned into T and are read as date and time.
        LocalDateTime quando = v.length() <= 10
                ? (comoFim ? LocalDate.parse(v).plusDays(1).atStartOfDay()
                : LocalDate.parse(v).atStartOfDay())
                : LocalDateTime.parse(v.replace(' ', 'T').replace('_', 'T'));
        // The local time is converted to epoch milliseconds in the given zona.
        return quando.atZone(zona).toInstant().toEpochMilli();
    }
}
