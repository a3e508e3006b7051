package com.dragonminez.champions.divino.comofunciona;

import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.RacaDivina;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

/**
 * Os números das páginas "como funciona": cada chave vale o que a config do Divino dá para a
 * raça, no lado pedido (PvE ou PvP), caindo no padrão da mecânica. Os argumentos das linhas são
 * chaves, opcionalmente com o formato depois de {@code :} ({@code n} número, {@code s} segundos
 * de um valor em ms, {@code p} porcentagem de uma fração, {@code x} multiplicador), e saem
 * marcados com {@link #MARCA} para o texto rico destacar.
 */
public final class ComoFuncionaNumeros {

    /** O lado dos números. */
    public enum Lado { PVE, PVP }

    /** Liga e desliga o destaque no texto rico. */
    public static final char MARCA = '*';

    private final RacaDivina raca;
    private final DivinoConfig config;
    private final Map<String, DivinoConfig.Par> padroes;
    private final Lado lado;
    private final String modo;
    private final boolean ambos;
    private final String rotuloPvp;

    /**
     * @param modo      modo da página (troca de textos), pode ser null
     * @param ambos     mostra também o valor PvP quando difere do PvE
     * @param rotuloPvp rótulo que precede o valor PvP
     */
    public ComoFuncionaNumeros(RacaDivina raca, DivinoConfig config, Map<String, DivinoConfig.Par> padroes,
                               Lado lado, String modo, boolean ambos, String rotuloPvp) {
        this.raca = raca;
        this.config = config == null ? DivinoConfig.PADRAO : config;
        this.padroes = padroes == null ? Map.of() : padroes;
        this.lado = lado == null ? Lado.PVE : lado;
        this.modo = modo;
        this.ambos = ambos;
        this.rotuloPvp = rotuloPvp == null ? "PvP" : rotuloPvp;
    }

    public RacaDivina raca() { return raca; }
    public DivinoConfig config() { return config; }
    public Lado lado() { return lado; }
    public String modo() { return modo; }

    /** O valor da chave no lado desta página. */
    public double valor(String chave) {
        return valor(chave, lado == Lado.PVP);
    }

    /** O valor da chave no lado dado. */
    public double valor(String chave, boolean pvp) {
        if (chave == null) return 0.0;
        return config.numero(raca, chave, pvp, padroes.get(chave));
    }

    /** Número com até {@code casas} casas, sem zeros sobrando: 2.50 → "2.5". */
    public String num(double v, int casas) {
        if (!Double.isFinite(v)) return "?";
        BigDecimal b = BigDecimal.valueOf(v).setScale(Math.max(0, casas), RoundingMode.HALF_UP).stripTrailingZeros();
        if (b.signum() == 0) return "0";
        return b.scale() < 0 ? b.setScale(0).toPlainString() : b.toPlainString();
    }

    /** Segundos com uma casa: 1.25 → "1.3s", 2 → "2s". */
    public String segundos(double s) {
        return num(s, 1) + "s";
    }

    /** Formata pelo tipo: {@code p} fração em %, {@code s} ms em segundos, {@code x} multiplicador, senão número. */
    public String fmt(String tipo, double v) {
        if (tipo == null) return num(v, 2);
        return switch (tipo) {
            case "p" -> num(v * 100.0, 1) + "%";
            case "s" -> segundos(v / 1000.0);
            case "x" -> "x" + num(v, 2);
            default -> num(v, 2);
        };
    }

    /** Os argumentos de uma linha, formatados e marcados para o destaque. */
    public Object[] args(List<String> args) {
        if (args == null || args.isEmpty()) return new Object[0];
        Object[] out = new Object[args.size()];
        for (int i = 0; i < out.length; i++) out[i] = arg(args.get(i));
        return out;
    }

    private String arg(String spec) {
        if (spec == null || spec.isBlank()) return "";
        int dois = spec.indexOf(':');
        String chave = dois < 0 ? spec.trim() : spec.substring(0, dois).trim();
        String tipo = dois < 0 ? "n" : spec.substring(dois + 1).trim();
        String texto = fmt(tipo, valor(chave));
        if (ambos && lado == Lado.PVE) {
            double pve = valor(chave, false), pvp = valor(chave, true);
            if (Double.compare(pve, pvp) != 0) texto += " (" + rotuloPvp + " " + fmt(tipo, pvp) + ")";
        }
        return MARCA + texto + MARCA;
    }

    /** O texto sem as marcas de destaque nem códigos de formatação (§x). */
    public static String limpo(String texto) {
        if (texto == null || texto.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(texto.length());
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            if (c == MARCA) continue;
            if (c == '\u00a7' && i + 1 < texto.length()) {
                i++;
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
