/*
 * Drives one training session through a preparation wait, timed rounds, pauses between rounds and
 * an end state, turning clock ticks and channel events into lists of Saida outputs. The caller
 * builds it, calls comecar once, then calls passo repeatedly with the current time and a Leitura,
 * feeding evento and reprovar in between. Each round hands scoring to a fresh Medida built from
 * that round's rule. Failures raised by forbidden channels or reprovar are only held, and take
 * effect on the next passo.
 */
package com.dragonminez.champions.sintonia.cajado.medida;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Maquina de estados dos modos de treino do cajado: exercicio, exame, rodada e demonstracao.
 * Cada rodada e uma {@link Medida}: ao ser cumprida, passa para a proxima apos o intervalo.
 * Recebe leituras e eventos e devolve as saidas geradas a cada passo.
 */
public final class MaquinaCajado {

    public enum Tipo {
        EXERCICIO, EXAME, RODADA, DEMONSTRACAO;

        /**
         * Lowercase enum name, so DEMONSTRACAO becomes "demonstracao"; paraJson writes this as
         * "tipo".
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Fase {PREPARO, RODADA, ENTRE, FIM}

    public enum Resultado {EM_CURSO, VENCEU, FALHOU, DESISTIU}

    public record Rodada(JsonObject regra, double tempoS, List<String> proibidos, String bills, int sombras) {
        public Rodada {
            // Null lists and bills become empty values, so later code can call contains and
            // isEmpty without null checks.
            var pros = proibidos == null ? List.<String>of() : List.copyOf(proibidos);
            var b = bills == null ? "" : bills;
            proibidos = pros;
            bills = b;
        }
    }

    public record Opcoes(boolean ajuda, int rodadaInicial, double fatorTempo, long preparoMs, long entreMs) {
        public static Opcoes padrao() {
            // Defaults are no help, start at the first round, unscaled time, and 3000 ms each for
            // preparation and the pause between rounds.
            return new Opcoes(false, 0, 1.0, 3000, 3000);
        }
    }

    /**
     * Saida da maquina: {@code preparo}, {@code rodada}, {@code quebra}, {@code contagem},
     * {@code rodada_vencida}, {@code entre}, {@code venceu} ou {@code falhou}.
     */
    public record Saida(String tipo, int rodada, long valor, String condicao) {
    }

    private final Tipo tipo;
    private final String id;
    private final int nivel;
    private final List<Rodada> rodadas;
    private final Function<String, JsonObject> partes;
    private final Opcoes op;
    /**
     * Best Medida mark per round, indexed 0-based, starting at 0 and only ever raised.
     */
    private final double[] melhor;
    private final boolean checkpoint;

    private Fase fase = Fase.PREPARO;
    private Resultado resultado = Resultado.EM_CURSO;
    /**
     * Zero-based index, while every Saida, accessor and JSON field reports it plus one.
     */
    private int rodada;
    /**
     * Counts GOLPE_FORTE events across all rounds and is never reset between rounds.
     */
    private int fortes;
    /**
     * Last countdown second emitted; -1 means none yet in this round.
     */
    private int ultimaContagem = -1;
    private int quebrasVistas;
    private long faseDesde;
    private long tempoRodadasMs;
    private long falhaMs = -1;
    private long quebraMs = -1;
    private Medida medida;
    private String falha = "";
    private String quebra = "";
    /**
     * Empty means no pending failure, and the first reason stored wins until the next round clears
     * it.
     */
    private String falhaPendente = "";
    private int falhaRodada = -1;

    public MaquinaCajado(Tipo tipo, String id, int nivel, List<Rodada> rodadas,
                         Function<String, JsonObject> partes, Opcoes op) {
        if (rodadas == null || rodadas.isEmpty()) throw new IllegalArgumentException("sem_rodadas");
        this.tipo = tipo;
        this.id = id == null ? "" : id;
        this.nivel = nivel;
        this.rodadas = List.copyOf(rodadas);
        this.partes = partes;
        this.op = op == null ? Opcoes.padrao() : op;
        if (this.op.rodadaInicial() < 0 || this.op.rodadaInicial() >= rodadas.size()) {
            throw new IllegalArgumentException("rodada_invalida");
        }
        // Valida todas as rodadas ja na criacao: uma regra invalida recusa a sessao inteira.
        for (Rodada r : rodadas) {
            // Written as a negated comparison so that NaN is rejected along with zero and negative
            // times.
            if (!(r.tempoS() > 0)) throw new IllegalArgumentException("valor_invalido:tempoS");
            // The Medida built here is discarded and serves only to check the rule.
            Medida.de(r.regra(), partes);
        }
        melhor = new double[rodadas.size()];
        // Um exame iniciado depois da primeira rodada conta como checkpoint.
        checkpoint = this.op.rodadaInicial() > 0 && tipo == Tipo.EXAME;
    }

    /** Primeiro passo: tempo de preparo, sem rodada ainda. */
    public List<Saida> comecar(long agora) {
        // Only the round index, phase and phase start are set; no round or Medida exists until
        // passo sees the preparation time elapse.
        rodada = op.rodadaInicial();
        fase = Fase.PREPARO;
        faseDesde = agora;
        var s = new ArrayList<Saida>(1);
        s.add(new Saida("preparo", rodada + 1, op.preparoMs(), ""));
        return s;
    }

    /** Alimenta a rodada atual com o que aconteceu no canal. */
    public void evento(String canal, double valor, long agora) {
        // Events arriving during preparation, between rounds or after the end are dropped,
        // including strong hits.
        if (fase != Fase.RODADA || canal == null) return;
        if (GOLPE_FORTE.equals(canal)) fortes++;
        // A forbidden channel is still forwarded to the Medida below; the failure is applied by
        // the next passo.
        if (rodadas.get(rodada).proibidos().contains(canal) && falhaPendente.isEmpty()) {
            falhaPendente = "proibido:" + canal;
        }
        medida.evento(canal, valor, agora);
    }

    /** Canal que conta os golpes fortes levados. */
    public static final String GOLPE_FORTE = "golpe_forte_levado";

    /** Reprova a rodada atual com o motivo dado, se ainda nao houver falha pendente. */
    public void reprovar(String canal) {
        if (fase == Fase.RODADA && falhaPendente.isEmpty()) falhaPendente = canal;
    }

    /** Abandona o treino. Ja encerrado: nada acontece e devolve false. */
    public boolean desistir() {
        // No Saida is produced here, so callers learn of the abandon only from the return value
        // and resultado.
        if (fase == Fase.FIM) return false;
        fase = Fase.FIM;
        resultado = Resultado.DESISTIU;
        return true;
    }

    /** Avanca o relogio e conta a rodada. */
    public List<Saida> passo(long agora, Leitura leitura) {
        var s = new ArrayList<Saida>(2);
        switch (fase) {
            case PREPARO -> {
                if (agora - faseDesde >= op.preparoMs()) iniciarRodada(agora, s);
            }
            case ENTRE -> {
                if (agora - faseDesde >= op.entreMs()) {
                    // ENTRE is only entered when another round exists, so this increment stays
                    // within the list.
                    rodada++;
                    iniciarRodada(agora, s);
                }
            }
            case RODADA -> passoRodada(agora, leitura, s);
            default -> {
                // fim: nada acontece sozinho
            }
        }
        return s;
    }

    private void iniciarRodada(long agora, List<Saida> s) {
        fase = Fase.RODADA;
        faseDesde = agora;
        ultimaContagem = -1;
        quebrasVistas = 0;
        falhaPendente = "";
        // A new Medida per round keeps one round's progress and breaks from carrying into the
        // next.
        medida = Medida.de(rodadas.get(rodada).regra(), partes);
        medida.comecar(agora);
        s.add(new Saida("rodada", rodada + 1, limiteMs(rodada), ""));
    }

    private void passoRodada(long agora, Leitura leitura, List<Saida> s) {
        Medida.Situacao sit = medida.passo(agora, leitura);
        melhor[rodada] = Math.max(melhor[rodada], medida.melhor());

        // A break is reported before the failure and success checks, so one step can emit both
        // quebra and falhou.
        if (medida.quebras() > quebrasVistas) {
            quebrasVistas = medida.quebras();
            quebra = medida.quebra();
            quebraMs = medida.quebraMs();
            s.add(new Saida("quebra", rodada + 1, quebraMs, quebra));
        }

        long naRodada = agora - faseDesde;
        // Falha pendente (canal proibido ou reprovacao) precede o resto.
        if (!falhaPendente.isEmpty()) {
            falhar(falhaPendente, naRodada, s);
            return;
        }
        if (sit == Medida.Situacao.FALHOU) {
            falhar(medida.falha(), naRodada, s);
            return;
        }
        if (sit == Medida.Situacao.CUMPRIDA) {
            // Only the time spent in won rounds is summed; preparation and pauses are excluded.
            tempoRodadasMs += naRodada;
            s.add(new Saida("rodada_vencida", rodada + 1, naRodada, ""));
            if (rodada + 1 >= rodadas.size()) {
                fase = Fase.FIM;
                resultado = Resultado.VENCEU;
                s.add(new Saida("venceu", rodada + 1, tempoRodadasMs, ""));
            } else {
                fase = Fase.ENTRE;
                faseDesde = agora;
                s.add(new Saida("entre", rodada + 1, op.entreMs(), ""));
            }
            return;
        }
        long limite = limiteMs(rodada);
        // Strictly greater, so at exactly the limit the round continues and the countdown below
        // emits 0.
        if (naRodada > limite) {
            falhar("tempo:" + medida.alvo(), naRodada, s);
            return;
        }
        // Contagem regressiva nos ultimos cinco segundos, uma saida por segundo.
        int restam = (int) Math.ceil((limite - naRodada) / 1000.0);
        if (restam <= 5 && restam != ultimaContagem) {
            ultimaContagem = restam;
            s.add(new Saida("contagem", rodada + 1, restam, ""));
        }
    }

    private void falhar(String motivo, long naRodada, List<Saida> s) {
        fase = Fase.FIM;
        resultado = Resultado.FALHOU;
        // An empty or null reason from the Medida is recorded as "regra".
        falha = motivo != null && !motivo.isEmpty() ? motivo : "regra";
        falhaMs = naRodada;
        falhaRodada = rodada + 1;
        s.add(new Saida("falhou", rodada + 1, naRodada, falha));
    }

    /** Tempo da rodada {@code r} (0-based) com o fator do modo aplicado. */
    public long limiteMs(int r) {
        // The index is clamped to the valid range, so out-of-range values use the first or last
        // round; tempoS 20 with fatorTempo 1.5 gives 30000 ms.
        double base = rodadas.get(Math.max(0, Math.min(rodadas.size() - 1, r))).tempoS();
        return Math.round(base * op.fatorTempo() * 1000.0);
    }

    public long restanteMs(long agora) {
        if (fase != Fase.RODADA) return 0;
        // Clamped to zero, so an overdue round that has not been stepped yet reports no time left.
        return Math.max(0, limiteMs(rodada) - (agora - faseDesde));
    }

    public long naFaseMs(long agora) {
        return Math.max(0, agora - faseDesde);
    }

    // -------------------------------------------------------------- acessores

    public Tipo tipo() {
        return tipo;
    }

    public String id() {
        return id;
    }

    public int nivel() {
        return nivel;
    }

    public Fase fase() {
        return fase;
    }

    public Resultado resultado() {
        return resultado;
    }

    public int rodada() {
        return rodada + 1;
    }

    public int rodadas() {
        return rodadas.size();
    }

    public Rodada rodadaAtual() {
        return rodadas.get(rodada);
    }

    public Medida medida() {
        return medida;
    }

    public int fortes() {
        return fortes;
    }

    public boolean ajuda() {
        return op.ajuda();
    }

    public boolean checkpoint() {
        return checkpoint;
    }

    public long tempoTotalMs() {
        return tempoRodadasMs;
    }

    public String falha() {
        return falha;
    }

    public long falhaMs() {
        return falhaMs;
    }

    public int falhaRodada() {
        return falhaRodada;
    }

    public String quebra() {
        return quebra;
    }

    public long quebraMs() {
        return quebraMs;
    }

    /** Melhor marca da rodada {@code r} (1-based). */
    public double melhor(int r) {
        // Out-of-range round numbers give 0 instead of throwing.
        return (r >= 1 && r <= melhor.length) ? melhor[r - 1] : 0;
    }

    public double melhorAgora() {
        return melhor[Math.max(0, Math.min(melhor.length - 1, rodada))];
    }

    public JsonObject paraJson(long agora) {
        var o = new JsonObject();
        o.addProperty("tipo", tipo.id());
        o.addProperty("id", id);
        o.addProperty("nivel", nivel);
        o.addProperty("fase", fase.name().toLowerCase(Locale.ROOT));
        o.addProperty("rodada", rodada + 1);
        o.addProperty("rodadas", rodadas.size());
        o.addProperty("restanteMs", restanteMs(agora));
        o.addProperty("limiteMs", limiteMs(rodada));
        o.addProperty("fortes", fortes);
        o.addProperty("ajuda", op.ajuda());
        o.addProperty("checkpoint", checkpoint);
        // Adds the running time of the current round to the time of the rounds already won.
        o.addProperty("tempoMs", tempoRodadasMs + (fase == Fase.RODADA ? agora - faseDesde : 0));
        var mel = new JsonArray();
        for (double m : melhor) mel.add(Medida.arred(m));
        o.add("melhor", mel);
        // medida stays null until the first round starts, so during preparation the snapshot has
        // no "medida" field.
        if (medida != null) o.add("medida", medida.paraJson(agora));
        return o;
    }
}
