package com.dragonminez.champions.eventoaovivo.comum;

import java.util.Arrays;

/**
 * Disparador por tempo: dado um conjunto de instantes {@code tiros} (segundos), dispara cada um
 * uma vez quando o tempo da cena cruza o instante. Puro (sem Minecraft) pra testar.
 *
 * <p>Se o tempo pulou por cima de um instante, o tiro ainda é entregue, mas com
 * {@code atraso > 0}, e a {@link Decisao} escolhe se executa ou pula.
 * Rebobinar reseta quais já foram.
 */
public final class EvAcoes
{
    /** Instantes de cada tiro, na ordem original do array. */
    private final double[] ts;
    /** Quais tiros (por índice original) já foram tratados. */
    private final boolean[] feito;
    /** Ponteiro da próxima ação esperando (posição em {@code ordem}). */
    private int proxima;

    /** Contadores ({@link #vencer} devolve SÓ os executados). */
    public int feitas;
    public int atrasadas;
    /** Tiros em que a {@link Decisao} devolveu false. */
    public int puladas;
    public double piorAtraso;

    /** Decisão do tiro: executa ou PULA. {@code true} = rodou, {@code false} = pulou. */
    public interface Decisao
    {
        boolean executar(int indice, double atraso);
    }

    /** @param tiros instantes (s) de cada efeito — não precisam vir ordenados. */
    public EvAcoes(double[] tiros)
    {
        int n = tiros.length;
        ts = tiros.clone();
        // Ordena os índices pelo instante; empate fica na ordem do array.
        Integer[] o = new Integer[n];
        for (int i = 0; i < n; i++) o[i] = i;
        // Equal instants keep array order by comparing indices. A NaN instant sorts last and never
        // satisfies <= t, so it never fires.
        Arrays.sort(o, (ia, ib) -> ia.equals(ib) ? 0
                : ts[ia] != ts[ib] ? Double.compare(ts[ia], ts[ib]) : Integer.compare(ia, ib));
        int[] ordem = new int[n];
        for (int i = 0; i < n; i++) ordem[i] = o[i];
        this.ordem = ordem;
        this.feito = new boolean[n];
    }
    private final int[] ordem; // índices dos tiros em ORDEM DE EXECUÇÃO (tempo crescente)

    /** Dispara os tiros até {@code t}; runner recebe o índice e o atraso. Devolve quantos rodaram. */
    public int vencer(double t, Decisao runner)
    {
        int n = 0;
        // An instant equal to t fires on this call. An empty array returns 0.
        while (proxima < ordem.length && ts[ordem[proxima]] <= t)
        {
            int i = ordem[proxima++];
            // After a rewind the pointer can land on shots still marked done; they are skipped
            // without calling the runner.
            if (feito[i]) continue;
            feito[i] = true;
            // A shot at 10.0 reached at t = 10.5 gets atraso 0.5, which counts as late because it
            // exceeds 0.1.
            double atraso = t - ts[i];
            if (runner.executar(i, atraso)) { n++; feitas++;
                            // The late count and worst delay track executed shots only; skipped
                            // shots only raise puladas.
                            if (atraso > 0.1) atrasadas++; piorAtraso = Math.max(piorAtraso, atraso); }
            else puladas++;
        }
        return n;
    }

    /** Só fixa QUAIS efeitos já aconteceram até {@code t} (sem disparar) — pra entrar ao meio. */
    public void comecarEm(double t)
    {
        proxima = 0;
        while (proxima < ordem.length && ts[ordem[proxima]] <= t) feito[ordem[proxima++]] = true;
        for (int k = proxima; k < ordem.length; k++) feito[ordem[k]] = false;
    }

    /** Rebobinou: os posteriores a {@code t} deixam de ser {@link #feito}, o ponteiro volta. */
    public void voltarPara(double t)
    {
        int k = 0;
        // acha a primeira posição da ordem com instante > t
        while (k < ordem.length && ts[ordem[k]] <= t) k++;
        for (int j = k; j < ordem.length; j++) feito[ordem[j]] = false;
        // The minimum keeps an earlier pointer, so shots between it and t that never ran still
        // fire on the next call.
        proxima = Math.min(proxima, k);
    }

    public boolean feito(int indice) { return feito[indice]; }

    public int tamanho() { return ts.length; }
}
