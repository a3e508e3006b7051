package com.dragonminez.champions.bosses.vigilia;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * As regras puras das tres rodas. Nada aqui conhece entidade nem pacote.
 *
 * <p>Quem guarda os numeros e os {@linkplain VigiliaAjustes ajustes}.
 *
 * <p>Tres trilhos separados, que nao se misturam:
 * <ul>
 *   <li>o estado da roda viva: os olhos dela e a exposicao;</li>
 *   <li>o {@code test} por jogador; e</li>
 *   <li>os {@linkplain Fixados fixados}.</li>
 * </ul>
 */
public final class VigiliaRegras {

    /** Maior avanco de relogio que um tique de olhar conta. */
    static final long PASSO_MAX_MS = 1000L;

    /** Olho fechado ate nova ordem: {@code fechadoAte} guarda isto, e nunca e alcancado. */
    private static final long FECHADO_POR_ESTADO = Long.MAX_VALUE;

    private final VigiliaAjustes ajustes;
    private final Ouvinte ouvinte;

    /** Resultado de um golpe num olho: fechou, so feriu, ou nao acertou nada que valesse. */
    public enum Golpe { NADA, FERIU, FECHOU }

    /** O que mudou, para quem poe camera, som e palavra em cima. */
    public interface Ouvinte {
        default void olhoFechou(int olhoGlobal, String alvo, int olhosNaRoda, long agoraMs) {}
        default void olhoAbriu(int olhoGlobal, long agoraMs) {}
        default void rodaFechada(int roda, long agoraMs) {}
        default void cega(int rodaViva, long agoraMs) {}
        default void recobra(int rodaViva, long agoraMs) {}
        default void fixou(String alvo, long ateMs, boolean sozinho, long agoraMs) {}
        default void solto(String alvo, String porQuem, long agoraMs) {}
        /** {@code fracao} ja com o "sozinho" aplicado. */
        default void sentenca(String alvo, double fracao, long agoraMs) {}
    }

    // Estado dos 18 olhos.
    private final double[] feridas = new double[18];
    /**
     * Each slot is 0 when the eye is open, FECHADO_POR_ESTADO when it is shut until something
     * reopens it, and any other value is the time at which passo reopens it.
     */
    private final long[] fechadoAte = new long[18];
    private int fase;
    private long t0;
    private boolean exposta;

    /** Um por jogador. Ausencia significa zero. */
    private static final class Jogador {
        double test;
        /** Desde quando ninguem o ve, para esvaziar so depois da folga. */
        long foraDesde;
        /** Tique passado, para o passo vir do relogio e nao do tique. */
        long ultimoMs;
        /** Ultimo golpe em olho que contou; os que vem antes de {@code olhoIntervaloMs} nao ferem. */
        long golpeOlhoMs = Long.MIN_VALUE;
        boolean vista;
    }

    private final Map<String, Jogador> jogadores = new HashMap<>();
    private final Fixados fixados = new Fixados();

    public VigiliaRegras(VigiliaAjustes ajustes, Ouvinte ouvinte) {
        this.ajustes = ajustes;
        this.ouvinte = ouvinte == null ? new Ouvinte() {} : ouvinte;
        // Todos fechados ate a luta comecar.
        Arrays.fill(fechadoAte, FECHADO_POR_ESTADO);
    }

    /** A luta esta rolando de verdade: plantou, comecou, e nao acabou. */
    public static boolean lutaAtiva(boolean plantado, boolean comecou, boolean vencida) {
        return plantado && comecou && !vencida;
    }

    /**
     * Quando a luta pode comecar: plantada e ainda nao comecada. Com prazo, so quando ele vence;
     * sem prazo, decide {@code semPrazo}.
     */
    public static boolean podeComecar(boolean plantado, boolean comecou, boolean comPrazo, long prazoMs,
            long agoraMs, boolean semPrazo) {
        if (plantado && !comecou) {
            return comPrazo ? prazoMs > 0L && agoraMs >= prazoMs : semPrazo;
        }
        return false;
    }

    public boolean comecou() {
        // A t0 of zero means the fight has not started, so a start recorded at time 0 would read
        // as not started.
        return t0 != 0L;
    }

    public long t0() {
        return t0;
    }

    /** Segundos de luta desde {@code t0}. */
    public double tLuta(long agoraMs) {
        return t0 == 0L ? 0.0 : Math.max(0L, agoraMs - t0) / 1000.0;
    }

    public int fase() {
        return fase;
    }

    public boolean exposta() {
        return exposta;
    }

    /** A roda que tem de ser batida agora; -1 depois da ultima fase. */
    public int rodaViva() {
        // Phases 0 to 2 each have a live wheel; fase reaches 3 at most, and then no wheel is left.
        return fase < 3 ? fase : -1;
    }

    public Fixados fixados() {
        return fixados;
    }

    // ---- ciclo da luta e das fases -------------------------------------------------------------

    public void comecar(long agoraMs) {
        // A second start is ignored, so t0 and the wheel's wounds are set only once.
        if (t0 != 0L) return;
        t0 = agoraMs;
        acordar(rodaViva());
    }

    /** Entra numa fase nova: fecha a roda anterior e acorda a da fase nova. */
    public void mudarFase(int novaFase, long agoraMs) {
        // Phases only move forward; repeated or older values are ignored, and anything past 3 is
        // clamped to 3.
        if (novaFase <= fase) return;
        int rodaAnterior = rodaViva();
        fase = Math.min(3, novaFase);
        if (rodaAnterior >= 0) {
            for (int i = VigiliaForma.BASE[rodaAnterior]; i < VigiliaForma.BASE[rodaAnterior] + VigiliaForma.N[rodaAnterior]; i++) {
                fechadoAte[i] = FECHADO_POR_ESTADO;
            }
        }
        // While exposed the new wheel stays shut; passo wakes it when the exposure ends.
        if (t0 != 0L && !exposta) acordar(rodaViva());
    }

    private void acordar(int roda) {
        if (roda < 0) return;
        for (int i = VigiliaForma.BASE[roda]; i < VigiliaForma.BASE[roda] + VigiliaForma.N[roda]; i++) {
            fechadoAte[i] = 0L;
            feridas[i] = 0.0;
        }
    }

    // ---- olhos ---------------------------------------------------------------------------------

    /** Se o olho deste indice global e vulneravel agora: so os abertos da roda viva, fora da exposicao. */
    public boolean aberto(int olhoGlobal) {
        if (olhoGlobal < 0 || olhoGlobal >= 18 || t0 == 0L || exposta) return false;
        if (VigiliaForma.rodaDoOlho(olhoGlobal) != rodaViva()) return false;
        return fechadoAte[olhoGlobal] == 0L;
    }

    /** Bit {@code i} ligado quando o olho global {@code i} nao esta aberto. */
    public int mascaraFechados() {
        int mascara = 0;
        for (int i = 0; i < 18; i++) {
            // 18 eyes fit in the low bits of an int, so bit 17 is the highest ever set.
            if (!aberto(i)) mascara |= 1 << i;
        }
        return mascara;
    }

    /** Quantos olhos da roda viva estao abertos. */
    public int abertosNaRoda() {
        int n = 0;
        int roda = rodaViva();
        if (roda < 0) return 0;
        for (int i = VigiliaForma.BASE[roda]; i < VigiliaForma.BASE[roda] + VigiliaForma.N[roda]; i++) {
            if (aberto(i)) n++;
        }
        return n;
    }

    public double vidaDoOlho(int olhoGlobal, int rodaNaFase) {
        if (!aberto(olhoGlobal)) return 0.0;
        // For example, with olhoVida 3 and 1 wound the eye shows 0.667 of its life.
        return Math.max(0.0, 1.0 - feridas[olhoGlobal] / ajustes.olhoVida(rodaNaFase));
    }

    /**
     * Um golpe num olho aberto da roda viva. {@code rodaNaFase} diz quantos golpes o olho leva.
     */
    public Golpe golpeNoOlho(int olhoGlobal, String alvo, int rodaNaFase, long agoraMs) {
        if (!aberto(olhoGlobal)) return Golpe.NADA;
        // Cada jogador so conta um golpe em olho a cada olhoIntervaloMs.
        Jogador jogador = jogador(alvo);
        // The sentinel check is needed because agoraMs minus Long.MIN_VALUE overflows to a
        // negative value, which would throttle the first hit. A throttled hit still reports FERIU
        // but adds no wound.
        if (agoraMs - jogador.golpeOlhoMs < ajustes.olhoIntervaloMs
                && jogador.golpeOlhoMs != Long.MIN_VALUE) return Golpe.FERIU;
        jogador.golpeOlhoMs = agoraMs;
        feridas[olhoGlobal] += 1.0;
        // The small tolerance lets a fractional olhoVida close on time. For example, with olhoVida
        // 3 the third counted hit closes the eye.
        if (feridas[olhoGlobal] + 1e-9 < ajustes.olhoVida(rodaNaFase)) return Golpe.FERIU;
        fecharOlho(olhoGlobal, alvo, agoraMs);
        return Golpe.FECHOU;
    }

    private void fecharOlho(int olhoGlobal, String alvo, long agoraMs) {
        int roda = VigiliaForma.rodaDoOlho(olhoGlobal);
        // The floor of 1 ms keeps a zero or negative reopen setting from reopening the eye within
        // the same instant.
        fechadoAte[olhoGlobal] = agoraMs + Math.max(1L, ajustes.olhoReabreMs);
        ouvinte.olhoFechou(olhoGlobal, alvo, VigiliaForma.N[roda], agoraMs);
        // This runs after fechadoAte is set, so the eye just closed already counts as shut and the
        // last one fires rodaFechada.
        if (!exposta && abertosNaRoda() == 0) ouvinte.rodaFechada(roda, agoraMs);
    }

    /**
     * Fecha de uma vez os olhos abertos da roda viva, sem golpe e sem dono.
     *
     * @return quantos olhos ESTA chamada fechou. Zero quando nao havia roda viva, ou quando a
     *         roda ja estava inteira fechada.
     */
    public int provaFecharRoda(long agoraMs) {
        int roda = rodaViva();
        if (roda < 0 || t0 == 0L || exposta) return 0;
        int fechou = 0;
        for (int i = VigiliaForma.BASE[roda]; i < VigiliaForma.BASE[roda] + VigiliaForma.N[roda]; i++) {
            // Only eyes that are fully open are closed and counted; eyes waiting on a timer are
            // left as they are.
            if (fechadoAte[i] == 0L) {
                // An empty alvo marks a close with no player behind it.
                fecharOlho(i, "", agoraMs);
                fechou++;
            }
        }
        return fechou;
    }

    /** Tica os olhos: liga ou desliga a exposicao e reabre os fechados cujo prazo venceu. */
    public void passo(long agoraMs, boolean alguemVivo) {
        if (t0 == 0L) return;
        int roda = rodaViva();
        if (alguemVivo && !exposta) {
            exposta = true;
            if (roda >= 0) {
                for (int i = VigiliaForma.BASE[roda]; i < VigiliaForma.BASE[roda] + VigiliaForma.N[roda]; i++) {
                    // Exposure overwrites pending reopen times, so eyes that were closing lose
                    // their timers.
                    fechadoAte[i] = FECHADO_POR_ESTADO;
                }
            }
            ouvinte.cega(roda, agoraMs);
        } else if (!alguemVivo && exposta) {
            exposta = false;
            // acordar reopens the whole wheel and clears all its wounds, not only the eyes that
            // exposure closed.
            acordar(roda);
            ouvinte.recobra(roda, agoraMs);
        }
        if (exposta || roda < 0) return;
        for (int i = VigiliaForma.BASE[roda]; i < VigiliaForma.BASE[roda] + VigiliaForma.N[roda]; i++) {
            // Open eyes and eyes shut until further notice are skipped; only timed closes can
            // expire here.
            if (fechadoAte[i] == 0L || fechadoAte[i] == FECHADO_POR_ESTADO) continue;
            if (agoraMs >= fechadoAte[i]) {
                fechadoAte[i] = 0L;
                feridas[i] = 0.0;
                ouvinte.olhoAbriu(i, agoraMs);
            }
        }
    }

    // ---- rodinha -------------------------------------------------------------------------------

    private Jogador jogador(String alvo) {
        // Only the write paths create an entry; the read methods use get, so asking about a player
        // adds nothing.
        return jogadores.computeIfAbsent(alvo, k -> new Jogador());
    }

    public double test(String alvo) {
        Jogador j = jogadores.get(alvo);
        return j == null ? 0.0 : j.test;
    }

    public boolean vista(String alvo) {
        Jogador j = jogadores.get(alvo);
        return j != null && j.vista;
    }

    public boolean fixado(String alvo) {
        return fixados.preso(alvo);
    }

    public long fixadoAte(String alvo) {
        Fixados.Estado e = fixados.estado(alvo);
        return e == null ? 0L : e.fimMs;
    }

    /** Ate esta hora este alvo nao pode ser fixado de novo. */
    public long imuneAte(String alvo) {
        return fixados.imuneAte(alvo);
    }

    /** Progresso da soltura, de 0 a 1. */
    public double soltando(String alvo) {
        return fixados.progresso(alvo, ajustes.soltarMs);
    }

    /**
     * Um tique de olhar. {@code olhando} e a forca com que o alvo e visto: visto, a rodinha enche
     * pelo tempo; sem ser visto, ela esvazia devagar depois da folga.
     */
    public void olhar(String alvo, double olhando, boolean sozinho, long agoraMs) {
        Jogador j = jogador(alvo);
        // The first tick counts as 0 ms. Gaps are capped at PASSO_MAX_MS, so after a 5 s pause
        // only 1 s is counted.
        long delta = j.ultimoMs == 0L ? 0L : Math.max(0L, Math.min(PASSO_MAX_MS, agoraMs - j.ultimoMs));
        j.ultimoMs = agoraMs;
        j.vista = olhando > 0.0;
        // ultimoMs and vista are updated even while the player is held, so the first delta after
        // release is not inflated.
        if (fixados.preso(alvo)) return;
        if (fixados.imune(alvo, agoraMs)) {
            // Enquanto imune, a rodinha fica zerada.
            j.test = 0.0;
            j.foraDesde = 0L;
            return;
        }
        if (olhando > 0.0) {
            j.foraDesde = 0L;
            // For example, olhando 0.5 over a 1000 ms step adds 0.5, so the bar fills in 2 s at
            // that strength.
            j.test = Math.min(1.0, j.test + olhando * delta / 1000.0);
            if (j.test >= 1.0) fixar(alvo, j, sozinho, agoraMs);
            return;
        }
        // Ninguem viu: foraDesde nasce no comeco deste passo, para a folga contar o delta inteiro.
        if (j.foraDesde == 0L) j.foraDesde = agoraMs - delta;
        // Only the time past farolFolgaMs drains the bar, and at most this step's delta. With a
        // grace of 2000 ms and farolDesceMs of 4000 ms, a full bar is empty 6 s after the player
        // leaves sight.
        long descarregando = (agoraMs - j.foraDesde) - ajustes.farolFolgaMs;
        if (descarregando > 0L && j.test > 0.0) {
            j.test = Math.max(0.0, j.test - (double) Math.min(delta, descarregando) / Math.max(1L, ajustes.farolDesceMs));
        }
    }

    /** Soma de uma vez na rodinha, fora de quem esta preso ou imune. */
    public void somar(String alvo, double valor, boolean sozinho, long agoraMs) {
        if (valor <= 0.0 || fixados.preso(alvo) || fixados.imune(alvo, agoraMs)) return;
        Jogador j = jogador(alvo);
        j.foraDesde = 0L;
        j.test = Math.min(1.0, j.test + valor);
        if (j.test >= 1.0) fixar(alvo, j, sozinho, agoraMs);
    }

    private void fixar(String alvo, Jogador j, boolean sozinho, long agoraMs) {
        long duracao = sozinho ? ajustes.fixadoSozinhoMs : ajustes.fixadoMs;
        // When prender refuses, the full bar is dropped instead of staying at 1.
        if (!fixados.prender(alvo, agoraMs, duracao, sozinho)) {
            // Nao pode ser preso agora: zera a rodinha.
            j.test = 0.0;
            return;
        }
        // The bar stays full while the player is held; the ending in passoFixado or soltarSemPena
        // zeroes it.
        j.test = 1.0;
        ouvinte.fixou(alvo, agoraMs + duracao, sozinho, agoraMs);
    }

    /**
     * Um tique de quem esta fixado. Quando acaba, zera a rodinha e avisa: solto por um aliado, ou
     * sentenca, mais pesada se estava sozinho.
     */
    public Fixados.Fim passoFixado(String alvo, String porInimigo, long agoraMs) {
        Fixados.Estado estado = fixados.estado(alvo);
        if (estado == null) return Fixados.Fim.NADA;
        // sozinho is read before fixados.passo, since ending the hold can drop the stored state.
        boolean sozinho = estado.sozinho;
        Fixados.Fim fim = fixados.passo(alvo, porInimigo, agoraMs, ajustes.soltarMs, ajustes.fixadoImuneMs);
        if (fim == Fixados.Fim.NADA) return fim;
        Jogador j = jogador(alvo);
        j.test = 0.0;
        j.foraDesde = 0L;
        if (fim == Fixados.Fim.ALIADO) {
            ouvinte.solto(alvo, porInimigo, agoraMs);
        } else {
            // For example, a fraction of 0.3 with a sozinho multiplier of 1.5 gives 0.45.
            double fracao = ajustes.sentencaFracao * (sozinho ? ajustes.sentencaSozinho : 1.0);
            ouvinte.sentenca(alvo, fracao, agoraMs);
        }
        return fim;
    }

    /** Solta o alvo sem sentenca e zera a rodinha dele. */
    public void soltarSemPena(String alvo, long agoraMs) {
        fixados.soltar(alvo, agoraMs, ajustes.fixadoImuneMs);
        // get is used so that releasing a player never creates an entry for them.
        Jogador j = jogadores.get(alvo);
        if (j != null) { j.test = 0.0; j.foraDesde = 0L; }
    }

    public void limpar() {
        // Only players and holds are cleared; the eyes, fase and t0 keep their values.
        fixados.limpar();
        jogadores.clear();
    }
}
