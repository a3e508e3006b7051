/*
 * Holds the participa settings as public mutable fields with their defaults, read by AmV4Participa
 * each step and written by the command layer. normalizar clamps every number to its range and
 * cleans the King's window list; the numeric and text setters call it after each write, while the
 * boolean setter does not. BOOLS, NUMS and TEXTOS name the keys the commands expose, and the bool,
 * num and texto accessors map those names to fields through switches whose default branch catches
 * any unmatched name.
 */
package com.dragonminez.champions.colheita.amanhecer.v4;

import java.util.Locale;

/**
 * O bloco {@code participa} da config v4: o interruptor {@code ativo} e uma chave por aparência.
 */
public final class AmV4ParticipaConfig {

    /** O interruptor da participação inteira. */
    public boolean ativo = true;

    // === A solta ===
    public boolean solte = true;
    // === Os disparos ===
    public boolean disparo = true;
    public boolean disparoDaVaga = false;
    // === A chama ===
    public boolean chama = true;
    /**
     * These defaults are repeated as the fallback values in normalizar, so a changed default must
     * change there too.
     */
    public double chamaOpacidade = 0.85;
    public double chamaTamanho = 1.0;
    public double chamaPrimeiraPessoa = 0.6;
    public double chamaTetoTela = 0.22;
    public boolean chamaPalcos = true;
    public double chamaPalcoTamanho = 1.0;
    // === As leituras ===
    public boolean marcador = true;
    public boolean pessoais = true;
    public boolean linhaPortador = true;
    public boolean segura = true;
    public double solteChipDepois = 0.36;
    // === O nível sobreposto ===
    public boolean nivelSobreposto = true;
    /**
     * Seconds after the stage start; AmV4Participa.nivel only fires the overlay while the elapsed
     * time is between nivelEm - 0.5 and nivelEm + 30.
     */
    public double nivelEm = 30.0;
    /** Espera (s após nivelEm) antes de usar o nível padrão. */
    public double nivelEspera = 2.0;
    /** Nível usado quando o jogador não tem nível (0 desliga). */
    public double nivelPadrao = 2.0;
    public double nivelCartaoEm = 32.3;
    public boolean nivelCartaoCanto = false;
    // === O rei ===
    public boolean rei = true;
    /** Ids das janelas de ataque a que o rei reage, separados por vírgula. */
    public String reiJanelas = "corrente1";
    public boolean reiLutas = true;
    public boolean reiAurora = false;
    /**
     * Seconds added to a window's impact time before the King reacts; 0.25 becomes 250 ms in
     * reiJanelas.
     */
    public double reiAtraso = 0.25;
    /** Intervalo mínimo (s) entre duas reações do rei. */
    public double reiIntervalo = 4.0;
    public boolean reiCalaComPrimario = true;
    public double reiFalaEspera = 2.5;

    /**
     * A NaN or infinite value returns def, anything else is clamped: fin(5, 0.85, 0.1, 1.0) gives
     * 1.0 and fin(NaN, 0.85, 0.1, 1.0) gives 0.85.
     */
    static double fin(double v, double def, double min, double max) {
        return !Double.isFinite(v) ? def : Math.max(min, Math.min(max, v));
    }

    /** Limita cada valor à sua faixa (não finito volta ao padrão) e devolve this. */
    public AmV4ParticipaConfig normalizar() {
        chamaOpacidade = fin(chamaOpacidade, 0.85, 0.1, 1.0);
        chamaTamanho = fin(chamaTamanho, 1.0, 0.3, 2.0);
        chamaPrimeiraPessoa = fin(chamaPrimeiraPessoa, 0.6, 0.0, 1.0);
        chamaTetoTela = fin(chamaTetoTela, 0.22, 0.05, 0.6);
        chamaPalcoTamanho = fin(chamaPalcoTamanho, 1.0, 0.0, 2.0);
        solteChipDepois = fin(solteChipDepois, 0.36, 0.0, 3.0);
        nivelEm = fin(nivelEm, 30.0, 0.0, 118.0);
        nivelEspera = fin(nivelEspera, 2.0, 0.0, 20.0);
        // Rounded to a whole level after clamping, so 2.6 is stored as 3; 0 turns the default
        // level off.
        nivelPadrao = Math.round(fin(nivelPadrao, 2.0, 0.0, 3.0));
        nivelCartaoEm = fin(nivelCartaoEm, 32.3, 0.0, 118.0);
        reiAtraso = fin(reiAtraso, 0.25, 0.0, 3.0);
        reiIntervalo = fin(reiIntervalo, 4.0, 0.0, 60.0);
        reiFalaEspera = fin(reiFalaEspera, 2.5, 0.0, 5.0);
        // If nothing valid survives, reiJanelas becomes empty and AmV4Participa.reiJanelas returns
        // at once because the list is blank.
        reiJanelas = limparIds(reiJanelas);
        return this;
    }

    /** Limpa a lista de janelas do rei ("corrente1, pista" → "corrente1,pista"): só [a-z0-9_],
     *  separados por vírgula; null volta a "corrente1". */
    static String limparIds(String s) {
        // Only null falls back to the default; an empty string stays empty.
        if (s == null) return "corrente1";
        StringBuilder b = new StringBuilder();
        // Splits on runs of commas, semicolons and whitespace and then drops every other
        // character: "Corrente1; pista-2" gives "corrente1" and "pista2", joined as
        // "corrente1,pista2". A leading separator yields an empty first piece, skipped below.
        for (String p : s.toLowerCase(Locale.ROOT).split("[,;\\s]+")) {
            String q = p.replaceAll("[^a-z0-9_]", "");
            if (!q.isEmpty()) { if (b.length() > 0) b.append(','); b.append(q); }
        }
        return b.toString();
    }

    /**
     * Each name here must match a case in both bool methods; a name missing from the switches
     * would read and write segura through the default branch.
     */
    public static final String[] BOOLS = {
            "ativo", "solte", "disparo", "disparoDaVaga", "chama", "chamaPalcos", "marcador", "pessoais",
            "linhaPortador", "segura", "nivelSobreposto", "nivelCartaoCanto", "rei", "reiLutas",
            "reiAurora", "reiCalaComPrimario"
    };
    /** {nome, min, max} */
    public static final String[][] NUMS = {
            {"chamaOpacidade", "0.1", "1"}, {"chamaTamanho", "0.3", "2"},
            {"chamaPrimeiraPessoa", "0", "1"}, {"chamaTetoTela", "0.05", "0.6"},
            {"chamaPalcoTamanho", "0", "2"}, {"solteChipDepois", "0", "3"},
            {"nivelEm", "0", "118"}, {"nivelEspera", "0", "20"}, {"nivelPadrao", "0", "3"},
            {"nivelCartaoEm", "0", "118"}, {"reiAtraso", "0", "3"}, {"reiIntervalo", "0", "60"},
            {"reiFalaEspera", "0", "5"}
    };
    /** Chaves de texto (a lista de janelas do rei, separada por vírgula). */
    public static final String[] TEXTOS = {"reiJanelas"};

    /**
     * Any key that matches no case returns segura.
     */
    public boolean bool(String k) {
        return switch (k) {
            case "ativo" -> this.ativo;
            case "solte" -> solte;
            case "disparo" -> disparo;
            case "disparoDaVaga" -> disparoDaVaga;
            case "chama" -> chama;
            case "chamaPalcos" -> chamaPalcos;
            case "marcador" -> marcador;
            case "pessoais" -> pessoais;
            case "linhaPortador" -> linhaPortador;
            case "nivelSobreposto" -> nivelSobreposto;
            case "nivelCartaoCanto" -> nivelCartaoCanto;
            case "rei" -> rei;
            case "reiLutas" -> reiLutas;
            case "reiAurora" -> reiAurora;
            case "reiCalaComPrimario" -> reiCalaComPrimario;
            default -> segura;
        };
    }

    /**
     * No normalizar call here, since booleans have no range to enforce.
     */
    public void bool(String k, boolean v) {
        switch (k) {
            case "ativo" -> this.ativo = v;
            case "solte" -> solte = v;
            case "disparo" -> disparo = v;
            case "disparoDaVaga" -> disparoDaVaga = v;
            case "chama" -> chama = v;
            case "chamaPalcos" -> chamaPalcos = v;
            case "marcador" -> marcador = v;
            case "pessoais" -> pessoais = v;
            case "linhaPortador" -> linhaPortador = v;
            case "nivelSobreposto" -> nivelSobreposto = v;
            case "nivelCartaoCanto" -> nivelCartaoCanto = v;
            case "rei" -> rei = v;
            case "reiLutas" -> reiLutas = v;
            case "reiAurora" -> reiAurora = v;
            case "reiCalaComPrimario" -> reiCalaComPrimario = v;
            default -> segura = v;
        }
    }

    /**
     * Any key that matches no case returns solteChipDepois.
     */
    public double num(String k) {
        return switch (k) {
            case "chamaOpacidade" -> chamaOpacidade;
            case "chamaTamanho" -> chamaTamanho;
            case "chamaPrimeiraPessoa" -> chamaPrimeiraPessoa;
            case "chamaTetoTela" -> chamaTetoTela;
            case "chamaPalcoTamanho" -> chamaPalcoTamanho;
            case "nivelEm" -> nivelEm;
            case "nivelEspera" -> nivelEspera;
            case "nivelPadrao" -> nivelPadrao;
            case "nivelCartaoEm" -> nivelCartaoEm;
            case "reiAtraso" -> reiAtraso;
            case "reiIntervalo" -> reiIntervalo;
            case "reiFalaEspera" -> reiFalaEspera;
            default -> solteChipDepois;
        };
    }

    /**
     * The value is written raw and then normalizar clamps it, along with every other field:
     * chamaOpacidade 5 is stored as 1.0.
     */
    public void num(String k, double v) {
        switch (k) {
            case "chamaOpacidade" -> chamaOpacidade = v;
            case "chamaTamanho" -> chamaTamanho = v;
            case "chamaPrimeiraPessoa" -> chamaPrimeiraPessoa = v;
            case "chamaTetoTela" -> chamaTetoTela = v;
            case "chamaPalcoTamanho" -> chamaPalcoTamanho = v;
            case "nivelEm" -> nivelEm = v;
            case "nivelEspera" -> nivelEspera = v;
            case "nivelPadrao" -> nivelPadrao = v;
            case "nivelCartaoEm" -> nivelCartaoEm = v;
            case "reiAtraso" -> reiAtraso = v;
            case "reiIntervalo" -> reiIntervalo = v;
            case "reiFalaEspera" -> reiFalaEspera = v;
            default -> solteChipDepois = v;
        }
        normalizar();
    }

    /**
     * The key is ignored because reiJanelas is the only text key.
     */
    public String texto(String k) { return reiJanelas; }

    /**
     * The raw text is cleaned by normalizar, so "Corrente1, PISTA" is stored as "corrente1,pista".
     */
    public void texto(String k, String v) {
        reiJanelas = v;
        normalizar();
    }
}
