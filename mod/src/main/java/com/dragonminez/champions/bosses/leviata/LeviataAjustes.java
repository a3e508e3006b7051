package com.dragonminez.champions.bosses.leviata;

import com.dragonminez.champions.bosses.config.BossesConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Os ajustes da mecânica do Leviatã lidos da configuração, com padrão e faixa válida para cada campo. */
public final class LeviataAjustes {

    public final double garganta;       // garganta fechada
    public final double gargantaAberto; // garganta aberta
    public final double olhos;
    public final double cabeca;
    public final double corpo;

    public final double maoPresa;
    public final double maoSolta;
    public final double posturaFraco;

    /** fração da vida que o sopro usa perto */
    public final double soproFracao;
    /** e longe */
    public final double soproFracaoLonge;
    public final double soproPerto;
    public final double soproLonge;

    public final double soproPuxada;
    public final double soproPosturaGolpe;

    /** intervalo entre sopros */
    public final long soproIntervaloMs;
    /** tempo que a boca fica aberta */
    public final long soproAbertoMs;

    public final double gritoLargura;

    public final double varreduraAltura;
    /** espera entre uma varredura e outra */
    public final long varreduraEsperaMs;

    public final double presasAlcance;
    public final long presasEsperaMs;

    public final long selandoIntervaloMs;

    public final double[] criasVida;
    public final int[] criasQtd;

    /** os valores padrão, sem nada configurado. */
    public static final LeviataAjustes PADRAO = new LeviataAjustes(new JsonObject());

    /**
     * Each field falls back to its own default on its own. Because sub returns an empty object,
     * missing sections never throw.
     */
    LeviataAjustes(JsonObject dados) {
        JsonObject pontos = sub(dados, "pontosFracos");
        garganta = n(pontos, "garganta", 2.0, 0.05, 20.0);
        gargantaAberto = n(pontos, "gargantaAberto", 3.0, 0.05, 20.0);
        olhos = n(pontos, "olhos", 1.5, 0.05, 20.0);
        cabeca = n(pontos, "cabeca", 0.6, 0.05, 20.0);
        corpo = n(pontos, "corpo", 0.35, 0.05, 20.0);
        maoPresa = n(pontos, "maoPresa", 1.6, 0.05, 20.0);
        maoSolta = n(pontos, "maoSolta", 0.5, 0.05, 20.0);
        posturaFraco = n(pontos, "posturaFraco", 0.0015, 0.0, 1.0);
        JsonObject sopro = sub(dados, "sopro");
        soproFracao = n(sopro, "fracaoVida", 0.6, 0.0, 0.95);
        soproFracaoLonge = n(sopro, "fracaoVidaLonge", 0.3, 0.0, 0.95);
        soproPerto = n(sopro, "perto", 90., 1.0, 1000.0);
        soproLonge = n(sopro, "longe", 180.0, 1.0, 1000.0);
        soproPuxada = n(sopro, "puxada", 0.09, 0., 2.0);
        soproPosturaGolpe = n(sopro, "posturaPorGolpe", 0.03, 0.0, 1.0);
        // Seconds are turned into rounded milliseconds. For example, 60 s becomes 60000 ms.
        soproIntervaloMs = Math.round(n(sopro, "intervaloSeg", 60.0, 5.0, 3_600.0) * 1000.0);
        soproAbertoMs = Math.round(n(sopro, "abertoSeg", 10.0, 1.0, 120.0) * 1000.0);
        gritoLargura = n(sub(dados, "grito"), "largura", 3.2, 0.5, 32.0);
        JsonObject varredura = sub(dados, "varredura");
        varreduraAltura = n(varredura, "alturaMin", 25.0, 2.0, 512.0);
        varreduraEsperaMs = Math.round(n(varredura, "esperaSeg", 12.0, 1.0, 3_600.0) * 1000.0);
        JsonObject presas = sub(dados, "presas");
        presasAlcance = n(presas, "alcance", 34.0, 2.0, 128.0);
        presasEsperaMs = Math.round(n(presas, "esperaSeg", 10.0, 1.0, 3_600.0) * 1000.0);
        // Example: 1.6 s becomes 1600 ms, and the minimum of 0.2 s is 200 ms.
        selandoIntervaloMs = Math.round(n(sub(dados, "selando"), "intervaloSeg", 1.6, 0.2, 60.0) * 1000.0);
        // as levas de crias só substituem o padrão se todas forem válidas
        double[] vidasPadrao = {0.75, 0.5};
        int[] qtdsPadrao = {4, 7};
        JsonElement elemento = sub(dados, "crias").get("levas");
        // An empty array keeps completo true, so zero-length arrays replace both defaults.
        if (elemento != null && elemento.isJsonArray()) {
            JsonArray trocas = elemento.getAsJsonArray();
            double[] vidas = new double[trocas.size()];
            int[] quantidades = new int[trocas.size()];
            boolean completo = true;
            // The loop stops at the first bad entry. One bad entry keeps both default arrays.
            for (int i = 0; i < trocas.size() && completo; i++) {
                if (trocas.get(i).isJsonObject()) {
                    JsonObject objeto = trocas.get(i).getAsJsonObject();
                    // The default of -1 is outside the range, so a missing or invalid value comes
                    // back as -1 and marks the set as incomplete.
                    vidas[i] = n(objeto, "vida", -1.0, 0.01, 0.99);
                    // The cast truncates, so 4.7 becomes 4. Zero is allowed.
                    quantidades[i] = (int) n(objeto, "qtd", -1.0, 0.0, 24.0);
                    if (vidas[i] < 0.0 || quantidades[i] < 0) completo = false;
                } else completo = false;
            }
            if (completo) {
                vidasPadrao = vidas;
                qtdsPadrao = quantidades;
            }
        }
        criasVida = vidasPadrao;
        criasQtd = qtdsPadrao;
    }

    /** Lê os ajustes da configuração atual a cada chamada. */
    public static LeviataAjustes atuais() {
        // A new object is built on every call, so config changes apply on the next call. A kept
        // result keeps the old values.
        return new LeviataAjustes(sub(sub(BossesConfig.secao("encontro"), "leviata"), "mecanica"));
    }

    private static JsonObject sub(JsonObject pai, String chave) {
        JsonElement elemento = pai.get(chave);
        return elemento != null && elemento.isJsonObject() ? elemento.getAsJsonObject() : new JsonObject();
    }

    /** O número em {@code chave}, ou {@code padrao} se faltar, não for número finito ou sair da faixa. */
    private static double n(JsonObject pai, String chave, double padrao, double min, double max) {
        JsonElement elemento = pai.get(chave);
        if (elemento == null || !elemento.isJsonPrimitive() || !elemento.getAsJsonPrimitive().isNumber())
            return padrao;
        double lido = elemento.getAsDouble();
        return Double.isFinite(lido) && lido >= min && lido <= max ? lido : padrao;
    }

    /** O multiplicador de dano da região, conforme a garganta aberta e a mão presa, nunca abaixo de 0,05. */
    public double multiplicador(LeviataRegiao regiao, boolean aberto, boolean presa) {
        return Math.max(0.05, switch (regiao.tipo) {
            case GARGANTA -> aberto ? gargantaAberto : garganta;
            case OLHOS -> olhos;
            case CABECA -> cabeca;
            case CORPO -> corpo;
            case MAO -> presa ? maoPresa : maoSolta;
        });
    }

    /** a fração da vida do sopro a essa {@code distancia}, entre a de perto e a de longe. */
    public double soproEm(double distancia) {
        // The max keeps the span at least one unit wide when longe is not above perto. At t = 0
        // the result is the near fraction, and at t = 1 the far one.
        double t = LeviataCoreo.ss(soproPerto, Math.max(soproPerto + 1, soproLonge), distancia);
        return soproFracao + (soproFracaoLonge - soproFracao) * t;
    }

    /** a puxada do sopro a essa distância, caindo até 20% dela longe. */
    public double puxadaEm(double distancia) {
        double t = LeviataCoreo.ss(soproPerto, Math.max(soproPerto + 1, soproLonge), distancia);
        // At t = 1 the pull is 20% of soproPuxada. For example, 0.09 becomes 0.018.
        return soproPuxada * (1.0 - 0.8 * t);
    }
}
