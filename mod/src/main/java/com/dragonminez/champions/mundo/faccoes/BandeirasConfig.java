/*
 * Holds the world-wide flag settings as plain mutable fields that all start with a default value,
 * grouped into nested holders for the on/off switches, the two event windows, scoring and progress
 * bands. A freshly built instance therefore is itself the complete default, and normalizar builds
 * one to refill whatever a loaded copy left null. After normalizar, the nested holders, the lists
 * it checks and both dimension names can be read without null checks. definirPeca is the by-name
 * route for flipping one switch, with a few short aliases.
 */
package com.dragonminez.champions.mundo.faccoes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Tipos da configuração mundial das bandeiras. É uma casca de dados pura
 * (sem forge).
 */
public final class BandeirasConfig {

    /** Liga ou desliga cada peça das bandeiras. */
    public static final class Pecas {
        /**
         * Every switch defaults to on, and a missing Pecas block is replaced by a new one, so
         * absent settings leave all pieces enabled.
         */
        public boolean setores = true;
        public boolean setorQuente = true;
        public boolean contratosDiarios = true;
        public boolean escaramuca = true;
        public boolean operacao = true;
        public boolean contribuicao = true;
        public boolean faixas = true;
        public boolean semFogoAmigo = true;
        public boolean marcos = true;
        public boolean colunas = true;
    }

    /** Janela de um evento. */
    public static final class Evento {
        /**
         * Both lists start empty, so an Evento built with the no-argument constructor has no days
         * and no start times until they are filled in.
         */
        public List<Integer> dias = new ArrayList<>();
        public List<String> inicios = new ArrayList<>();
        public int minutos;
        public int pontosDeControle;
        public int capsulas;
        /**
         * Only avisoMin carries its own default; the five-argument constructor does not set it, so
         * both default events keep 15.
         */
        public int avisoMin = 15;

        /** Construtor vazio. */
        public Evento() {}

        /**
         * The lists are copied into new ArrayLists because the defaults pass List.of values, and
         * normalizar later calls removeIf on them, which an immutable List.of list rejects with an
         * exception.
         */
        Evento(List<Integer> dias, List<String> inicios, int minutos, int pontos, int capsulas) {
            this.dias = new ArrayList<>(dias);
            this.inicios = new ArrayList<>(inicios);
            this.minutos = minutos;
            this.pontosDeControle = pontos;
            this.capsulas = capsulas;
        }
    }

    /** Pontuação e parâmetros dos eventos. */
    public static final class Pontos {
        public int capturar = 30;
        public int segurar = 3;
        public int segurarSeg = 10;
        public int capsula = 20;
        public int abate = 15;
        public int abateMesmoPar = 2;
        public int tropa = 2;
        public int teto = 300;
        public int afkSeg = 60;
        public int raioPonto = 5;
        public int segCaptura = 10;
        public int raioCapsula = 2;
        public int segCapsula = 3;
    }

    /** Faixas de avanço e as recompensas. */
    public static final class Faixas {
        /**
         * Wrapped in ArrayList for the same reason as the event lists, so the defaults stay
         * editable; each default list has three entries.
         */
        public List<Integer> limites = new ArrayList<>(List.of(60, 150, 250));
        public List<Integer> insignias = new ArrayList<>(List.of(20, 35, 50));
        public List<Integer> gloria = new ArrayList<>(List.of(20, 40, 60));
        public List<Integer> merito = new ArrayList<>(List.of(20, 40, 60));
        public List<Integer> reputacao = new ArrayList<>(List.of(40, 80, 120));
        public double bonusVencedorInsignias = 0.25;
        public int divisorEscaramuca = 3;
    }

    public Pecas pecas = new Pecas();
    public int caixa = 192;
    public int distanciaBossPatrulha = 300;
    public int setoresTerra = 4;
    public int setoresNamek = 2;
    public String dimTerra = "minecraft:survival_smp";
    public String dimNamek = "dragonminez:namek";
    public double influenciaQuente = 2.0;
    /**
     * Kept in an ArrayList so the removeIf in normalizar can run on the default list.
     */
    public List<FaccaoServico.Contrato> contratosDiarios = new ArrayList<>(List.of(
            FaccaoServico.Contrato.diario("quente_presenca", "presenca", 600),
            FaccaoServico.Contrato.diario("quente_abates", "matar", 20)));
    /**
     * Default windows: escaramuca on days 1 to 6 at one start time, operacao on day 7 at two start
     * times, longer and with more points and capsules.
     */
    public Evento escaramuca = new Evento(List.of(1, 2, 3, 4, 5, 6), List.of("21:40"), 20, 1, 2);
    public Evento operacao = new Evento(List.of(7), List.of("14:00", "21:40"), 40, 3, 6);
    public Pontos pontos = new Pontos();
    public Faixas faixas = new Faixas();
    public int influenciaCaptura = 6;
    public int colunaDistancia = 256;

    /** Completa campos que vêm nulos com o padrão. */
    void normalizar() {
        // A throwaway default instance; each call builds its own, so the objects taken from it are
        // not shared with any other config.
        BandeirasConfig p = new BandeirasConfig();
        if (pecas == null) pecas = p.pecas;
        if (contratosDiarios == null) contratosDiarios = p.contratosDiarios;
        // Runs after the null fill, so the list exists; contracts missing an id or a type are
        // dropped instead of being kept half-formed.
        contratosDiarios.removeIf(k -> k == null || k.id == null || k.tipo == null);
        if (escaramuca == null) escaramuca = p.escaramuca;
        if (operacao == null) operacao = p.operacao;
        // Placed after both events are filled, so neither array element can be null here.
        for (Evento e : new Evento[]{escaramuca, operacao}) {
            if (e.dias == null) e.dias = new ArrayList<>();
            if (e.inicios == null) e.inicios = new ArrayList<>();
            e.dias.removeIf(Objects::isNull);
            e.inicios.removeIf(Objects::isNull);
        }
        if (pontos == null) pontos = p.pontos;
        if (faixas == null) faixas = p.faixas;
        if (faixas.limites == null) faixas.limites = p.faixas.limites;
        if (faixas.insignias == null) faixas.insignias = p.faixas.insignias;
        if (faixas.gloria == null) faixas.gloria = p.faixas.gloria;
        if (faixas.merito == null) faixas.merito = p.faixas.merito;
        if (faixas.reputacao == null) faixas.reputacao = p.faixas.reputacao;
        if (dimTerra == null) dimTerra = p.dimTerra;
        if (dimNamek == null) dimNamek = p.dimNamek;
        // Only caixa gets a range check: values below 16 fall back to 192 (0 or 10 become 192,
        // while 16 is kept). The other numbers are left as loaded.
        if (caixa < 16) caixa = p.caixa;
    }

    /** Liga/desliga uma peça pelo nome. {@code false} se o nome não existe. */
    boolean definirPeca(String nome, boolean v) {
        // A null name becomes the empty string, which no case matches, so it takes the default
        // branch and returns false instead of throwing.
        switch (nome == null ? "" : nome) {
            case "setores" -> pecas.setores = v;
            case "setorQuente", "quente" -> pecas.setorQuente = v;
            case "contratosDiarios", "contratos" -> pecas.contratosDiarios = v;
            case "escaramuca" -> pecas.escaramuca = v;
            case "operacao" -> pecas.operacao = v;
            case "contribuicao" -> pecas.contribuicao = v;
            case "faixas" -> pecas.faixas = v;
            case "semFogoAmigo", "fogoamigo" -> pecas.semFogoAmigo = v;
            case "marcos" -> pecas.marcos = v;
            case "colunas" -> pecas.colunas = v;
            // Unknown names return here, before the true at the end, so the caller can tell that
            // nothing changed.
            default -> { return false; }
        }
        return true;
    }
}
