/*
 * Tracks one player's progress toward the three Selo bars within a fight, and turns actions,
 * received pressure and periodic ticks into point gains. Movement and activity calls refresh an
 * idle timestamp, and the gain paths refuse idle players before doing anything else. lutaPara
 * opens or extends the current Luta and moves stale fights into a bounded history; repeat fights
 * against the same key in that history get a smaller cap. acao applies repetition decay, the
 * lineage bonus, the fight cap and the bar cap, then writes to SintoniaEstado. trocaPropria and
 * tique feed it synthetic actions, and proeza keeps a separate decaying tally bound to the current
 * Luta.
 */
package com.dragonminez.champions.sintonia.logica;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MedidorJogador {

    /**
     * ganho is the number of points actually added. marcaNova is true only when the write pushed
     * the mark count up, and marcas is the count after the write. recusa builds a zero-gain result
     * that carries the reason.
     */
    public record Resultado(Selo selo, double ganho, String motivo, boolean marcaNova, int marcas) {
        public static Resultado recusa(Selo selo, String motivo) {
            return new Resultado(selo, 0.0, motivo, false, 0);
        }

        public boolean contou() {
            return ganho > 0.0;
        }
    }

    /**
     * One fight against a target key. inicio and ultimaTroca bound its lifetime, and fatorTeto
     * scales the per-fight cap. ganho holds the points earned per Selo ordinal, which is why the
     * array has three slots. contou lets estado.lutasComGanho count the fight at most once.
     */
    static final class Luta {
        final String chave;
        final long inicio;
        final double fatorTeto;
        long ultimaTroca;
        final double[] ganho = new double[3];
        boolean contou;
        Alvo alvo;

        Luta(String chave, long inicio, double fatorTeto) {
            this.chave = chave;
            this.inicio = inicio;
            this.fatorTeto = fatorTeto;
            // Starting ultimaTroca at inicio makes a brand-new fight count as freshly exchanged.
            this.ultimaTroca = inicio;
        }
    }

    /**
     * A closed fight, kept only as its key and its last exchange time, for fatorRevanche to count.
     */
    private static final class Passada {
        final String chave;
        final long fim;

        Passada(String chave, long fim) {
            this.chave = chave;
            this.fim = fim;
        }
    }

    private Luta luta;
    private final Deque<Passada> historico = new ArrayDeque<>();

    /**
     * Repetition tracking per Selo ordinal: the last signature, when it was last used, and how
     * many consecutive repeats have fallen inside the window.
     */
    private final String[] ultAss = new String[3];
    private final long[] ultMs = new long[3];
    private final int[] rep = new int[3];

    /**
     * Starting at Long.MIN_VALUE keeps tique from counting pressure or an own action before either
     * has ever been recorded.
     */
    private long pressaoMs = Long.MIN_VALUE;
    private long acaoMs = Long.MIN_VALUE;
    /**
     * pulsoInicio of 0 means no pulse window has started. pulsoSujo marks a heavy hit or broken
     * guard in the current window. serie counts own exchanges toward a SERIE_FIRME award.
     */
    private long pulsoInicio;
    private boolean pulsoSujo;
    private int serie;

    private boolean temPos;
    private double px, py, pz;
    private float pyaw, ppitch;
    private long ultimaAtividade;

    public MedidorJogador(long ultimaAtividade) {
        this.ultimaAtividade = ultimaAtividade;
    }

    /**
     * The first call only stores a reference pose. After that, activity is refreshed only when the
     * squared distance reaches moverMin squared, or when the wrapped yaw change plus the pitch
     * change reaches girarMinGraus. Only then does the reference move, so small drift builds up.
     * With moverMin 0.5, two steps of 0.3 in x give 0.09 (ignored) and then 0.36, which counts.
     */
    public void movimento(double x, double y, double z, float yaw, float pitch, long agora, SintoniaConfig config) {
        if (!temPos) {
            temPos = true;
            px = x;
            py = y;
            pz = z;
            pyaw = yaw;
            ppitch = pitch;
            return;
        }
        double dd = (x - px) * (x - px) + (y - py) * (y - py) + (z - pz) * (z - pz);
        // Wrapping makes a turn from 350 to 10 degrees count as 20 degrees, not -340.
        float dv = Math.abs(MedidorJogador.wrap(yaw - pyaw)) + Math.abs(pitch - ppitch);
        if (dd >= config.afk.moverMin * config.afk.moverMin || dv >= config.afk.girarMinGraus) {
            ultimaAtividade = agora;
            px = x;
            py = y;
            pz = z;
            pyaw = yaw;
            ppitch = pitch;
        }
    }

    public void atividade(long agora) {
        // Taking the max keeps the timestamp from moving backwards when calls arrive out of order.
        ultimaAtividade = Math.max(ultimaAtividade, agora);
    }

    public boolean afk(long agora, SintoniaConfig config) {
        // The comparison is strict, so exactly segundos seconds without activity still counts as
        // active.
        return agora - ultimaAtividade > config.afk.segundos * 1000L;
    }

    /**
     * Maps an angle into [-180, 180). Java's % keeps the sign of the dividend, so both corrections
     * are needed; 190 becomes -170 and -340 becomes 20.
     */
    private static float wrap(float a) {
        float r = a % 360.0F;
        if (r >= 180.0F) r -= 360.0F;
        if (r < -180.0F) r += 360.0F;
        return r;
    }

    /**
     * Closes the fight after lutaFimSemTrocaS seconds without an exchange, or lutaMaxS seconds in
     * total, then opens a new one if none is open. A change of target does not close the fight:
     * the open Luta keeps its original chave and fatorTeto and only alvo is replaced. Each call
     * counts as an exchange.
     */
    Luta lutaPara(Alvo alvo, long agora, SintoniaConfig config) {
        if (luta != null && (agora - luta.ultimaTroca > config.dominio.lutaFimSemTrocaS * 1000L
                || agora - luta.inicio > config.dominio.lutaMaxS * 1000L)) {
            fecharLuta();
        }
        if (luta == null) {
            luta = new Luta(alvo.chave(), agora, fatorRevanche(alvo.chave(), agora, config));
        }
        luta.ultimaTroca = agora;
        luta.alvo = alvo;
        return luta;
    }

    private void fecharLuta() {
        if (luta == null) {
            return;
        }
        // The last exchange time serves as the end time, and only the newest 64 closed fights are
        // kept.
        historico.addLast(new Passada(luta.chave, luta.ultimaTroca));
        while (historico.size() > 64) {
            historico.removeFirst();
        }
        luta = null;
    }

    /**
     * Counts closed fights with the same key that ended within revancheJanelaMin minutes and
     * returns revancheFator to that power, floored at revanchePiso. With factor 0.5 and floor 0.3,
     * two recent fights give 0.25, which is raised to 0.3.
     */
    double fatorRevanche(String chave, long agora, SintoniaConfig config) {
        long janela = config.dominio.revancheJanelaMin * 60000L;
        int passadas = 0;
        for (Passada p : historico) {
            if (p.chave.equals(chave) && agora - p.fim <= janela) {
                passadas++;
            }
        }
        return Math.max(config.dominio.revanchePiso, Math.pow(config.dominio.revancheFator, passadas));
    }

    /**
     * With no open fight this returns the full unscaled cap. Otherwise it returns the scaled cap
     * minus this Selo's gain so far, clamped at zero, without checking whether the fight has
     * already timed out.
     */
    public double tetoRestante(Selo selo, SintoniaConfig config) {
        double cheio = config.dominio.pontosPorMarca * config.dominio.tetoPorLutaMarcas;
        return luta == null ? cheio : Math.max(0.0, cheio * luta.fatorTeto - luta.ganho[selo.ordinal()]);
    }

    /**
     * Only the no-exchange timeout is checked here, not lutaMaxS.
     */
    public boolean emLuta(long agora, SintoniaConfig config) {
        return luta != null && agora - luta.ultimaTroca <= config.dominio.lutaFimSemTrocaS * 1000L;
    }

    /**
     * Checks run in this order: disabled config, target reason, idleness, CONTER without ki in
     * hand, grade, then full bar. Refusals from the target check onward are recorded in estado.
     */
    public Resultado acao(TipoAcao tipo, String assinatura, Alvo alvo, boolean comKiNaMao,
                          SintoniaEstado estado, String raca, Set<Selo> selosLinhagem,
                          SintoniaConfig config, long agora) {
        Selo selo = tipo.selo;
        if (config == null || !config.ativo) {
            return Resultado.recusa(selo, "desligado");
        }
        // avaliar returns null for an accepted target, otherwise the refusal reason.
        String motivoAlvo = alvo == null ? "sem_alvo" : alvo.avaliar(config.alvos);
        if (motivoAlvo != null) {
            return recusa(estado, selo, motivoAlvo);
        }
        if (afk(agora, config)) {
            return recusa(estado, selo, "parado");
        }
        // Activity is recorded only after the target and idle checks pass.
        atividade(agora);
        if (selo == Selo.CONTER && !comKiNaMao) {
            return recusa(estado, selo, "ki_solto");
        }
        // The fight is opened or extended before the grade and bar checks, so the refusals below
        // still keep the fight alive.
        Luta l = lutaPara(alvo, agora, config);
        int i = selo.ordinal();
        // The bar cap is grade times pontosPorMarca, so grade 0 gives 0 and the refusal "grau".
        double barra = Progressao.tetoBarra(estado, selo, raca, config);
        if (barra <= 0.0) {
            return recusa(estado, selo, "grau");
        }
        // The epsilon treats a bar within 1e-9 of its cap as full.
        if (estado.pontos(selo) >= barra - 1e-9) {
            return recusa(estado, selo, "barra_travada");
        }
        // A null signature falls back to the action type id, so unsigned actions of the same type
        // count as repeats of each other.
        String assin = assinatura == null ? tipo.id() : assinatura;
        double fRep = 1.0;
        // The window runs from the last use, so steady repetition keeps the chain going. With
        // factor 0.8 and floor 0.5, repeats 0 to 4 give 1, 0.8, 0.64, 0.512 and then 0.5.
        if (config.repeticaoPesa(selo)) {
            if (assin.equals(ultAss[i]) && agora - ultMs[i] <= config.dominio.repeticaoJanelaS * 1000L) {
                rep[i]++;
            } else {
                rep[i] = 0;
            }
            ultAss[i] = assin;
            ultMs[i] = agora;
            fRep = Math.max(config.dominio.repeticaoPiso,
                    Math.pow(config.dominio.repeticaoFator, rep[i]));
        }
        // A null lineage set gives no bonus.
        double bruto = config.valor(tipo) * fRep
                * (selosLinhagem != null && selosLinhagem.contains(selo) ? 1.0 + config.linhagem.bonus : 1.0);
        double teto = config.dominio.pontosPorMarca * config.dominio.tetoPorLutaMarcas;
        // With pontosPorMarca 100, tetoPorLutaMarcas 0.5 and fatorTeto 0.5 the cap is 25. After 20
        // points already earned, a raw 10 becomes 5.
        double ganho = Math.min(bruto, teto * l.fatorTeto - l.ganho[i]);
        if (ganho <= 1e-9) {
            return recusa(estado, selo, "teto_luta");
        }
        // The bar check above leaves more than 1e-9 of room, so the clipped gain stays positive.
        ganho = Math.min(ganho, barra - estado.pontos(selo));
        // Marks are read before and after the write to detect a newly crossed mark.
        int marcasAntes = estado.marcas(selo, config);
        estado.dominio[i] = estado.pontos(selo) + ganho;
        l.ganho[i] += ganho;
        if (!l.contou) {
            l.contou = true;
            estado.lutasComGanho++;
        }
        int marcasDepois = estado.marcas(selo, config);
        return new Resultado(selo, ganho, null, marcasDepois > marcasAntes, marcasDepois);
    }

    /**
     * Records the reason in estado when one is given. The public Resultado.recusa, used for
     * "desligado", does not record it.
     */
    private static Resultado recusa(SintoniaEstado estado, Selo selo, String motivo) {
        if (estado != null) {
            estado.recusa(motivo);
        }
        return Resultado.recusa(selo, motivo);
    }

    /**
     * A valid attacker opens or extends the fight and stamps the pressure time that tique
     * requires. Idleness is not checked here.
     */
    public void pressaoRecebida(Alvo atacante, long agora, SintoniaConfig config) {
        if (atacante == null || atacante.avaliar(config.alvos) != null) {
            return;
        }
        lutaPara(atacante, agora, config);
        pressaoMs = agora;
    }

    /**
     * Returns null until an award is due. Each accepted exchange stamps acaoMs and advances serie.
     * With serieAcoes 5, calls 1 to 4 return null and the fifth resets serie and passes
     * SERIE_FIRME to acao. Passing comKiNaMao as true keeps the CONTER check from refusing it.
     */
    public Resultado trocaPropria(Alvo alvo, SintoniaEstado estado, String raca, Set<Selo> selosLinhagem,
                                  SintoniaConfig config, long agora) {
        if (alvo == null || alvo.avaliar(config.alvos) != null) {
            return null;
        }
        if (afk(agora, config)) {
            return null;
        }
        atividade(agora);
        lutaPara(alvo, agora, config);
        acaoMs = agora;
        serie++;
        if (serie < config.dominio.serieAcoes) {
            return null;
        }
        serie = 0;
        return acao(TipoAcao.SERIE_FIRME, "serie", alvo, true, estado, raca, selosLinhagem, config, agora);
    }

    public static final List<String> SAGAS_ALVO = List.of("beerus_saga", "rof_saga");

    /**
     * Trims the name and compares it without regard to case; a null or blank name gives false.
     */
    public static boolean sagaAlvo(String saga) {
        if (saga == null || saga.isBlank()) {
            return false;
        }
        String s = saga.trim();
        for (String alvo : SAGAS_ALVO) {
            if (alvo.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the series and dirties the current pulse window, so the next closing tique pays
     * nothing.
     */
    public void golpeForteTomado() {
        serie = 0;
        pulsoSujo = true;
    }

    public void posturaQuebrada() {
        serie = 0;
        pulsoSujo = true;
    }

    public record RegrasProeza(double repeticao, double piso, double tetoPorLuta, double fracaoGrupo) {
        /**
         * Per-repeat factor, decay floor, per-fight cap and minimum group share.
         */
        public static final RegrasProeza PADRAO = new RegrasProeza(0.85, 0.40, 8.0, 0.20);
    }

    public record PagamentoProeza(String proeza, double pontos, String motivo, double fator) {
        public static PagamentoProeza recusa(String proeza, String motivo) {
            return new PagamentoProeza(proeza, 0.0, motivo, 0.0);
        }

        public boolean contou() {
            return pontos > 0.0;
        }
    }

    /**
     * Proeza counts belong to the Luta object they were computed for.
     */
    private final Map<String, Integer> proezaVezes = new HashMap<>();
    private Luta proezaLuta;
    private double proezaSoma;

    /**
     * Refuses blank names, a non-positive base and player targets. With comparsa, the share must
     * reach fracaoGrupo; the negated >= also refuses NaN. Points are base times max(piso,
     * repeticao to the power of prior uses in this fight), clipped to the scaled cap minus the
     * running sum. With PADRAO, base 3 and fatorTeto 1: 3, 2.55, 2.1675, then 0.2825, then
     * "teto_luta". Nothing is written to SintoniaEstado.
     */
    public PagamentoProeza proeza(String proeza, double base, Alvo alvo, boolean comparsa,
                                  double fracaoDoGrupo, RegrasProeza regras,
                                  SintoniaConfig config, long agora) {
        if (proeza == null || proeza.isBlank() || base <= 0.0) {
            return PagamentoProeza.recusa(proeza, "proeza_invalida");
        }
        if (config == null || regras == null) {
            return PagamentoProeza.recusa(proeza, "desligado");
        }
        if (alvo == null) {
            return PagamentoProeza.recusa(proeza, "sem_alvo");
        }
        if (alvo.categoria() == Alvo.Categoria.JOGADOR
                || alvo.categoria() == Alvo.Categoria.JOGADOR_TORNEIO) {
            return PagamentoProeza.recusa(proeza, "jogador");
        }
        String motivo = alvo.avaliar(config.alvos);
        if (motivo != null) {
            return PagamentoProeza.recusa(proeza, motivo);
        }
        if (afk(agora, config)) {
            return PagamentoProeza.recusa(proeza, "parado");
        }
        atividade(agora);

        if (comparsa && !(fracaoDoGrupo >= regras.fracaoGrupo())) {
            return PagamentoProeza.recusa(proeza, "grupo");
        }

        Luta l = lutaPara(alvo, agora, config);
        // Identity comparison: lutaPara returning a different object means a new fight, so the
        // counts and the sum restart.
        if (l != proezaLuta) {
            proezaLuta = l;
            proezaVezes.clear();
            proezaSoma = 0.0;
        }

        int n = proezaVezes.getOrDefault(proeza, 0);
        double fator = Math.max(regras.piso(), Math.pow(regras.repeticao(), n));
        double pontos = Math.min(base * fator, regras.tetoPorLuta() * l.fatorTeto - proezaSoma);
        if (pontos <= 1e-9) {
            return PagamentoProeza.recusa(proeza, "teto_luta");
        }
        proezaVezes.put(proeza, n + 1);
        proezaSoma += pontos;
        return new PagamentoProeza(proeza, pontos, null, fator);
    }

    /**
     * Returns the full unscaled cap when no proeza fight exists or the current fight is a
     * different one.
     */
    public double proezaTetoRestante(RegrasProeza regras) {
        return proezaLuta == null || luta != proezaLuta
                ? regras.tetoPorLuta()
                : Math.max(0.0, regras.tetoPorLuta() * proezaLuta.fatorTeto - proezaSoma);
    }

    // Pulso: fechado cada intervalo, paga PULSO_FIRME se houve pressão e ação sem golpe forte ou postura quebrada.
    public Resultado tique(long agora, int barras, boolean emFormaKi, double kiAtual,
                           SintoniaEstado estado, String raca, Set<Selo> selosLinhagem,
                           SintoniaConfig config) {
        // The first call only starts a window. A window closes after pulsoS seconds, and it is
        // reset and cleaned before the payout checks, so a window that fails them is lost.
        if (config == null || !config.ativo) {
            return null;
        }
        if (pulsoInicio == 0L) {
            pulsoInicio = agora;
            return null;
        }
        if (agora - pulsoInicio < config.dominio.pulsoS * 1000L) {
            return null;
        }
        long janelaMs = pulsoInicio;
        boolean sujo = pulsoSujo;
        pulsoInicio = agora;
        pulsoSujo = false;

        // Firm means at least pulsoBarrasMin bars, or being in ki form with at least
        // pulsoKiFormaMin ki.
        boolean firme = barras >= config.dominio.pulsoBarrasMin
                || (emFormaKi && kiAtual >= config.dominio.pulsoKiFormaMin);
        // Pressure and an own action must both fall at or after the window start.
        if (sujo || !firme || pressaoMs < janelaMs || acaoMs < janelaMs) {
            return null;
        }
        if (luta == null || !emLuta(agora, config)) {
            return null;
        }
        // acao checks idleness again and extends the fight through lutaPara.
        return acao(TipoAcao.PULSO_FIRME, "pulso", luta.alvo, true, estado, raca, selosLinhagem, config, agora);
    }
}
