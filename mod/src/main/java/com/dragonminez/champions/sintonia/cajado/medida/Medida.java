package com.dragonminez.champions.sintonia.cajado.medida;

import com.dragonminez.champions.sintonia.cajado.CajadoIds;
import com.dragonminez.champions.sintonia.cajado.RegraMedida;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.function.Function;

/**
 * A <b>rua</b> que o exercício mede: progresso 0..1, cumpriu ou decretou falha.
 * Alimenta-se de <i>eventos</i> e da {@link Leitura} de cada tick.
 */
public abstract class Medida {

    /**
     * EM_CURSO lasts until passo settles the measure. CUMPRIDA and FALHOU are final: passo returns
     * them unchanged until comecar runs again.
     */
    public enum Situacao { EM_CURSO, CUMPRIDA, FALHOU }

    /** Profundidade máxima de `juntas` aninhadas. */
    public static final int PROFUNDIDADE_MAX = 3;
    /** Teto de qualquer prazo em segundos. */
    public static final double SEGUNDOS_MAX = 600.0;

    public final RegraMedida regra;

    /** Instante em que a medida começou. */
    protected long inicioMs = Long.MIN_VALUE;
    private Situacao situacao = Situacao.EM_CURSO;
    private boolean satisfeitaAgora;

    /** Por que foi decretada a falha. Vazio = não falhou. */
    protected String falha = "";
    /** Por que a rua quebrou da última vez. Só se torna FALHOU se a regra mandar. */
    protected String quebra = "";
    /**
     * Time of the first failure, relative to the start. It stays -1 while nothing has failed.
     */
    protected long falhaMs = -1L;
    /** Instante, relativo ao início, em que a rua mais recente se quebrou. */
    protected long quebraMs = -1L;
    /** Quantas vezes a rua se quebrou. A composta (`juntas`) usa a SUBIDA deste contador para
     *  saber se uma folha quebrou de novo desde a última vez. */
    protected int quebras;
    protected double melhor; // melhor progresso alcançado (mesmo que depois caia)

    protected Medida(RegraMedida regra) { this.regra = regra; }

    /** Prepara a medida para avaliar a partir de {@code inicioMs}. Zera o acumulado. */
    public final void comecar(long inicioMs) {
        this.inicioMs = inicioMs;
        this.situacao = Situacao.EM_CURSO;
        this.satisfeitaAgora = false;
        this.falha = "";
        this.quebra = "";
        this.quebraMs = -1L;
        this.falhaMs = -1L;
        this.quebras = 0;
        this.melhor = 0;
        // The base state is reset before reiniciar so that a subclass (such as Juntas restarting
        // its leaves) starts from a clean slate.
        reiniciar(inicioMs);
    }

    /**
     * This resets only the subclass's own state. Juntas calls it directly on a leaf when `zera`
     * applies, which leaves that leaf's quebras, falha and melhor untouched.
     */
    protected abstract void reiniciar(long inicioMs);

    /** Um evento que aconteceu no mundo. Ignora o que não interessa. */
    public abstract void evento(String evento, double valor, long agoraMs);

    /**
     * Avança a medição usando a leitura do mundo neste tick. Devolve {@code true} se a
     * condição está satisfeita AGORA. Nunca recebe {@code null}: {@link #passo} troca-o por
     * {@link Leitura#NADA}.
     */
    protected abstract boolean atualizar(long agoraMs, Leitura leitura);

    /** Progresso 0..1 da medição (para a seta da UI). Pode cair se a rua quebra. */
    public abstract double progresso(long agoraMs);

    /** O alvo desta medição, curto, para a linha lateral (um id de stat ou de evento). */
    public abstract String alvo();

    /** O alvo a contar até (valor ou duração), para a UI mostrar "0/18". 0 quando não aplica. */
    public double total() { return 0; }

    /** Snapshot da medida para a UI. */
    public JsonObject paraJson(long agoraMs) {
        JsonObject s = new JsonObject();
        s.addProperty("regra", this.regra.id);
        s.addProperty("alvo", alvo());
        s.addProperty("progresso", arred(progresso(agoraMs)));
        s.addProperty("melhor", arred(this.melhor));
        s.addProperty("ok", this.satisfeitaAgora);
        if (total() > 0) s.addProperty("total", total());
        return s;
    }

    /**
     * Clamps to 0..1, then rounds to three decimals. For example, 0.66666 becomes 0.667, 1.2
     * becomes 1.0, and NaN becomes 0.0 through Math.round.
     */
    static double arred(double v) {
        return Math.round(Math.max(0, Math.min(1, v)) * 1000.0) / 1000.0;
    }

    // ─── uma rua de cada vez ─────────────────────────────────────────────────────

    public final Situacao passo(long agoraMs, Leitura leitura) {
        if (situacao != Situacao.EM_CURSO) return situacao;
        satisfeitaAgora = atualizar(agoraMs, leitura != null ? leitura : Leitura.NADA);
        double p = progresso(agoraMs);
        // melhor is kept at or below 1 even if a subclass reports more.
        if (p > melhor) melhor = Math.min(1.0, p);
        // Uma falha tem prioridade sobre o cumprimento no mesmo tick.
        if (!falha.isEmpty()) situacao = Situacao.FALHOU;
        else if (satisfeitaAgora) { situacao = Situacao.CUMPRIDA; melhor = 1.0; }
        return situacao;
    }

    /** A situação atual, sem avançar a medição — quem mede é {@link #passo}. */
    public Situacao situacao() { return situacao; }

    public boolean satisfeitaAgora() { return satisfeitaAgora; }
    public String falha() { return falha; }
    public long falhaMs() { return falhaMs; }
    public String quebra() { return quebra; }
    public long quebraMs() { return quebraMs; }
    public int quebras() { return quebras; }
    public double melhor() { return melhor; }

    /**
     * The first reason wins and later calls are ignored. falhaMs is clamped to 0 if agoraMs is
     * earlier than the start.
     */
    protected void falhar(String porque, long agoraMs) {
        if (!falha.isEmpty()) return;
        this.falha = porque;
        this.falhaMs = Math.max(0, agoraMs - inicioMs);
    }

    /** A rua quebrou SEM falhar. É por aqui que a composta sabe que uma folha se quebrou. */
    protected void quebrar(String porque, long agoraMs) {
        // Unlike falhar, each break overwrites the reason and always raises the counter.
        this.quebra = porque;
        this.quebraMs = Math.max(0, agoraMs - inicioMs);
        this.quebras++;
    }

    // ─── as ruas do exercício ────────────────────────────────────────────────────

    /** Manter um stat entre {@code min} e {@code max} durante N segundos seguidos. */
    public static final class Manter extends Medida {
        final String valor; final double min, max; final long durMs; final boolean falhaAoSair;
        private long dentroDesde = -1; private long seq;
        Manter(String valor, double min, double max, double seg, boolean falhaAoSair) {
            super(RegraMedida.MANTER);
            this.valor = valor; this.min = min; this.max = max;
            // Seconds are rounded to whole milliseconds, so 2.5 s becomes 2500 ms.
            this.durMs = Math.round(seg * 1000.0); this.falhaAoSair = falhaAoSair;
        }
        @Override protected void reiniciar(long i) { dentroDesde = -1; seq = 0; }
        @Override public void evento(String e, double v, long a) { /* manter não reage a eventos */ }
        @Override protected boolean atualizar(long agora, Leitura leitura) {
            double v = leitura.valor(valor);
            // A missing reading (NaN) counts as outside the range.
            boolean dentro = !Double.isNaN(v) && v >= min && v <= max;
            if (dentro) {
                // The streak starts at the first tick seen inside, so seq grows by tick intervals.
                if (dentroDesde < 0) dentroDesde = agora;
                seq = agora - dentroDesde;
                return seq >= durMs;
            }
            // Only leaving after having been inside counts as a break. Starting outside is neither
            // a break nor a failure.
            if (dentroDesde >= 0) {
                String razao = Double.isNaN(v)
                        ? "sem_leitura:" + valor
                        : (v < min ? "abaixo:" : "acima:") + valor;
                quebrar(razao, agora);
                if (falhaAoSair) falhar("saiu:" + valor, agora);
            }
            dentroDesde = -1; seq = 0; return false;
        }
        /**
         * This uses seq from the last tick, not the time passed in.
         */
        @Override public double progresso(long a) { return durMs <= 0 ? 1 : Math.min(1, (double) seq / durMs); }
        @Override public String alvo() { return valor; }
        @Override public double total() { return durMs / 1000.0; } // a duração durante a qual TEM de se manter
        public double seguidosS() { return seq / 1000.0; } // há quantos segundos JÁ se aguentou
    }

    /** Fazer um evento N vezes (ou soma N) dentro de W segundos. */
    public static final class Contar extends Medida {
        final String evento; final double n; final long janelaMs;
        /** Fila da janela deslizante: [instante, valor] por evento. */
        private final ArrayDeque<double[]> fila = new ArrayDeque<>();
        private double soma;
        Contar(String evento, double n, double seg) {
            super(RegraMedida.CONTAR);
            this.evento = evento; this.n = n; this.janelaMs = Math.round(seg * 1000.0);
        }
        @Override protected void reiniciar(long i) { fila.clear(); soma = 0; }
        @Override public void evento(String e, double valor, long agora) {
            // Only positive, finite values from the matching event count, so soma only ever grows
            // by positive amounts.
            if (!evento.equals(e) || valor <= 0 || !Double.isFinite(valor)) return;
            fila.addLast(new double[]{agora, valor});
            soma += valor;
            // The queue is capped at 512 entries. Beyond that, the new value is folded into the
            // previous entry and expires with it, so nothing inside the window is dropped.
            if (fila.size() > 512) { double[] ex = fila.pollLast(); fila.peekLast()[1] += ex[1]; }
        }
        @Override protected boolean atualizar(long agora, Leitura leitura) {
            boolean tinha = soma > 0;
            while (!fila.isEmpty() && fila.peekFirst()[0] < agora - janelaMs) soma -= fila.pollFirst()[1];
            // An empty queue forces soma back to 0, discarding leftover floating-point error from
            // repeated subtraction.
            if (fila.isEmpty()) soma = 0;
            // A break is counted once, when a window that had something becomes empty.
            if (tinha && soma <= 0) quebrar("janela:" + evento, agora);
            // The tolerance lets ten values of 0.1 (which sum to 0.9999999999999999) reach n = 1.
            return soma >= n - 1e-9;
        }
        @Override public double progresso(long a) { return n <= 0 ? 1 : Math.min(1, soma / n); }
        @Override public String alvo() { return evento; }
        @Override public double total() { return n; } // o alvo (em valor, não em segundos)
        public double soma() { return soma; } // o acumulado, para a UI contar
    }

    /** Não fazer algo durante T segundos. {@code falha} faz de um fazer uma falha;
     *  por defeito só quebra a janela. {@code ritmo} (opcional) quebra e recomeça a janela se o
     *  seu {@code evento} não acontecer pelo menos uma vez em cada {@code cadaS} segundos. */
    public static final class NaoFazer extends Medida {
        final String evento; final long durMs; final boolean falhaAoFazer;
        final String ritmoEvento; final long ritmoMs;
        /**
         * agoraMs holds the time of the last tick. progresso uses it and ignores its own argument.
         */
        private long limpoDesde; private long ultimoRitmo; private long agoraMs;
        NaoFazer(String evento, double seg, boolean falhaAoFazer, String ritmoEvento, double ritmoCadaS) {
            super(RegraMedida.NAO_FAZER);
            this.evento = evento; this.durMs = Math.round(seg * 1000.0);
            this.falhaAoFazer = falhaAoFazer;
            this.ritmoEvento = ritmoEvento == null ? "" : ritmoEvento;
            // A negative ritmoCadaS counts as 0, meaning no rhythm check.
            this.ritmoMs = Math.round(Math.max(0, ritmoCadaS) * 1000.0);
        }
        /**
         * Both the clean window and the rhythm clock start at the moment the measure begins.
         */
        @Override protected void reiniciar(long i) { limpoDesde = i; ultimoRitmo = i; agoraMs = i; }
        @Override public void evento(String e, double v, long agora) {
            if (evento.equals(e)) {
                // Um fazer quebra SEMPRE; só FALHA quando a regra o manda.
                quebrar("fez:" + evento, agora);
                if (falhaAoFazer) falhar("fez:" + evento, agora);
                // max ensures that an event with an older timestamp never moves the window back.
                limpoDesde = Math.max(limpoDesde, agora);
            }
            if (!ritmoEvento.isEmpty() && ritmoEvento.equals(e)) ultimoRitmo = Math.max(ultimoRitmo, agora);
        }
        @Override protected boolean atualizar(long agora, Leitura leitura) {
            agoraMs = agora;
            // The comparison is strict: a gap of exactly ritmoMs does not break.
            if (!ritmoEvento.isEmpty() && ritmoMs > 0 && agora - ultimoRitmo > ritmoMs) {
                // Parou o ritmo: quebra e recomeça a janela.
                quebrar("parou:" + ritmoEvento, agora);
                // Both clocks restart here, so the next break needs another full ritmoMs without
                // the event.
                limpoDesde = agora; ultimoRitmo = agora;
            }
            // For example, with durMs 30000 and limpoDesde 5000, this is satisfied from 35000
            // onward.
            return agora - limpoDesde >= durMs;
        }
        @Override public double progresso(long a) { return durMs <= 0 ? 1 : Math.min(1, (double) Math.max(0, agoraMs - limpoDesde) / durMs); }
        @Override public String alvo() { return evento; }
        @Override public double total() { return durMs / 1000.0; } // a duração durante a qual NÃO TEM de fazer
    }

    /** Cumprir DUAS medições ao mesmo tempo. Por defeito andam lado a lado; {@code zera}
     *  faz a outra voltar a 0 quando uma quebra. O progresso é a média das duas. */
    public static final class Juntas extends Medida {
        final Medida a, b; final boolean zera;
        public Medida a() { return a; } public Medida b() { return b; }
        private int vistasA, vistasB;
        Juntas(Medida a, Medida b, boolean zera) {
            super(RegraMedida.JUNTAS);
            this.a = a; this.b = b; this.zera = zera;
        }
        /**
         * The leaves are restarted through comecar so their base state is reset too. The seen
         * counters go back to 0 to match their quebras.
         */
        @Override protected void reiniciar(long i) { a.comecar(i); b.comecar(i); vistasA = 0; vistasB = 0; }
        // Os eventos chegam a AMBAS as folhas.
        @Override public void evento(String e, double v, long agora) { a.evento(e, v, agora); b.evento(e, v, agora); }
        @Override protected boolean atualizar(long agora, Leitura leitura) {
            // This calls atualizar directly, not passo, so the leaves never settle on their own.
            // The pair is met only when both are satisfied in the same tick.
            boolean pa = a.atualizar(agora, leitura), pb = b.atualizar(agora, leitura);
            double qa = a.progresso(agora), qb = b.progresso(agora);
            // melhor is updated here for each leaf because passo never runs on the leaves.
            if (qa > a.melhor) a.melhor = Math.min(1, qa);
            if (qb > b.melhor) b.melhor = Math.min(1, qb);
            // Uma folha quebrou quando o seu CONTADOR de quebras sobe. Com `zera`, a outra
            // folha recomeça também.
            if (a.quebras > vistasA) {
                vistasA = a.quebras; this.quebrar(a.quebra, agora);
                // reiniciar leaves b.quebras alone, so the check on b below does not see a false
                // break. pb is cleared so b does not count as met in this tick.
                if (zera) { b.reiniciar(agora); pb = false; }
            }
            if (b.quebras > vistasB) {
                vistasB = b.quebras; this.quebrar(b.quebra, agora);
                if (zera) { a.reiniciar(agora); pa = false; }
            }
            // A failure in a is reported before one in b, and falhar keeps only the first.
            if (!a.falha.isEmpty()) falhar(a.falha, agora);
            else if (!b.falha.isEmpty()) falhar(b.falha, agora);
            a.satisfeitaAgora = pa; b.satisfeitaAgora = pb;
            return pa && pb;
        }
        /**
         * The result is the mean of both leaves: progress of 1.0 and 0.5 gives 0.75.
         */
        @Override public double progresso(long agora) { return (Math.min(1, a.progresso(agora)) + Math.min(1, b.progresso(agora))) / 2.0; }
        @Override public String alvo() { return a.alvo() + "+" + b.alvo(); }

        @Override public JsonObject paraJson(long agora) {
            JsonObject s = super.paraJson(agora);
            s.add("a", a.paraJson(agora));
            s.add("b", b.paraJson(agora));
            return s;
        }
    }

    // ─── a árvore ────────────────────────────────────────────────────────────────

    /** Lê uma medida do JSON. {@code arvore} resolve as partes de `juntas` dadas por id;
     *  devolver {@code null} para um id desconhecido dá {@code parte_desconhecida}. */
    public static Medida de(JsonObject j, Function<String, JsonObject> arvore) {
        // The root sits at depth 0.
        return de(j, arvore, 0);
    }

    /**
     * Lê uma medida à profundidade {@code prof}. Lança {@link IllegalArgumentException}
     * com o código do erro.
     */
    static Medida de(JsonObject j, Function<String, JsonObject> arvore, int prof) {
        if (j == null) throw new IllegalArgumentException("sem_regra");
        // Depths 0..3 are accepted: the root plus three levels of nested parts.
        if (prof > PROFUNDIDADE_MAX) throw new IllegalArgumentException("juntas_fundo_demais");
        RegraMedida regra = RegraMedida.porId(texto(j, "regra"));
        if (regra == null) throw new IllegalArgumentException("regra_invalida");
        switch (regra) {
            case MANTER -> {
                String stat = id(j, "valor");
                // A missing bound is open, so with neither min nor max any reading other than NaN
                // counts as inside.
                double min = numero(j, "min", Double.NEGATIVE_INFINITY);
                double max = numero(j, "max", Double.POSITIVE_INFINITY);
                if (min > max) throw new IllegalArgumentException("valor_invalido:min");
                return new Manter(stat, min, max, segundos(j), bool(j, "falha"));
            }
            case CONTAR -> {
                String ev = id(j, "evento");
                double n = numero(j, "n", Double.NaN);
                // The negated test also rejects NaN, so a missing n is an error.
                if (!(n >= 1 && n <= 100000)) throw new IllegalArgumentException("valor_invalido:n");
                return new Contar(ev, n, segundos(j));
            }
            case NAO_FAZER -> {
                String nao = id(j, "evento");
                String ritmoEvento = ""; double ritmoCadaS = 0;
                // A `ritmo` field that is not an object is ignored, and no rhythm is checked.
                if (j.has("ritmo") && j.get("ritmo").isJsonObject()) {
                    JsonObject r = j.getAsJsonObject("ritmo");
                    ritmoEvento = id(r, "evento");
                    ritmoCadaS = numero(r, "cadaS", Double.NaN);
                    // The negated test also rejects a missing (NaN) cadaS.
                    if (!(ritmoCadaS > 0 && ritmoCadaS <= SEGUNDOS_MAX))
                        throw new IllegalArgumentException("valor_invalido:ritmo.cadaS");
                }
                return new NaoFazer(nao, segundos(j), bool(j, "falha"), ritmoEvento, ritmoCadaS);
            }
            case JUNTAS -> {
                Medida a = parte(j, "a", arvore, prof);
                Medida b = parte(j, "b", arvore, prof);
                return new Juntas(a, b, bool(j, "zera"));
            }
            default -> throw new IllegalArgumentException("regra_invalida");
        }
    }

    private static Medida parte(JsonObject j, String campo, Function<String, JsonObject> arvore, int prof) {
        JsonElement o = j.get(campo);
        if (o == null || o.isJsonNull()) throw new IllegalArgumentException("campo_faltando:" + campo);
        // Uma parte é uma regra INLINE ou um id resolvido pela árvore. Ambos descem um nível,
        // para a profundidade limitar também as árvores de ids.
        if (o.isJsonObject()) return de(o.getAsJsonObject(), arvore, prof + 1);
        // An id given as a string is trimmed and lowercased in the same way as in id().
        String idParte = o.isJsonPrimitive() ? o.getAsString().trim().toLowerCase(Locale.ROOT) : "";
        if (!CajadoIds.ID_EXERCICIO.matcher(idParte).matches())
            throw new IllegalArgumentException("valor_invalido:" + campo);
        // A null arvore makes every referenced id unknown.
        JsonObject resolvido = arvore == null ? null : arvore.apply(idParte);
        if (resolvido == null) throw new IllegalArgumentException("parte_desconhecida:" + idParte);
        return de(resolvido, arvore, prof + 1);
    }

    // ─── leitura guardada do JSON ────────────────────────────────────────────────

    static String texto(JsonObject j, String c) {
        JsonElement e = j == null ? null : j.get(c);
        // This never returns null: a missing, null or non-primitive field gives "".
        return e != null && e.isJsonPrimitive() ? e.getAsString().trim() : "";
    }

    private static String id(JsonObject j, String c) {
        // Lowercasing happens before the pattern check, and an empty value counts as missing.
        String s = texto(j, c).toLowerCase(Locale.ROOT);
        if (s.isEmpty()) throw new IllegalArgumentException("campo_faltando:" + c);
        if (!CajadoIds.ID_EXERCICIO.matcher(s).matches())
            throw new IllegalArgumentException("valor_invalido:" + c);
        return s;
    }

    static double numero(JsonObject j, String c, double dflt) {
        JsonElement e = j == null ? null : j.get(c);
        if (e == null || e.isJsonNull()) return dflt;
        try {
            // Any parse error, and the non-finite case thrown just above, ends up as the same
            // valor_invalido code.
            double v = e.getAsDouble();
            if (!Double.isFinite(v)) throw new IllegalArgumentException("valor_invalido:" + c);
            return v;
        } catch (RuntimeException ex) { throw new IllegalArgumentException("valor_invalido:" + c); }
    }

    private static double segundos(JsonObject j) {
        double s = numero(j, "segundos", Double.NaN);
        // Obrigatório e dentro de 1..SEGUNDOS_MAX.
        if (Double.isNaN(s)) throw new IllegalArgumentException("campo_faltando:segundos");
        // For example, 0.5 or 601 is rejected, while 1 and 600 are accepted.
        if (!(s >= 1 && s <= SEGUNDOS_MAX)) throw new IllegalArgumentException("valor_invalido:segundos");
        return s;
    }

    static boolean bool(JsonObject j, String c) {
        JsonElement e = j == null ? null : j.get(c);
        // A missing field, a non-primitive, or a value Gson cannot read as a boolean gives false
        // and never throws.
        try { return e != null && e.isJsonPrimitive() && e.getAsBoolean(); }
        catch (RuntimeException ex) { return false; }
    }
}
