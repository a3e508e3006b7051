/*
 * Decides when a fighter pauses, punishes or defends, using millisecond timestamps the caller
 * passes as agora. passo is polled with a Contexto and returns at most one Decisao, checking
 * punish, then passive pause, then scheduled pause. aoSerAtingido decides whether an incoming hit
 * is defended, while parry, morder and agiu report the fighter's own actions. These calls share a
 * pause deadline, a window deadline, the consecutive-defence count and a pending-punish flag, and
 * all randomness comes from the injected DoubleSupplier. Every call must use the same clock for
 * agora.
 */
package com.dragonminez.champions.corposdivinos.logica;

import java.util.List;
import java.util.UUID;
import java.util.function.DoubleSupplier;

public final class Ritmo {

    public enum Tipo { NADA, PAUSA, PUNIR }

    /**
     * PUNIR carries the golpe id and an empty clipe; PAUSA carries the clip and its length in ms.
     */
    public record Decisao(Tipo tipo, String clipe, long duracaoMs, String golpe) {
        public static final Decisao NADA = new Decisao(Tipo.NADA, "", 0L, "");
    }
    
    public record Defesa(boolean cancelar, String clipe, String motivo) {}
    
    /**
     * livre false or golpeEmCurso true makes passo return NADA.
     */
    public record Contexto(boolean livre, boolean golpeEmCurso, double interesse, boolean alguemPerto) {}

    private final RegrasRitmo regras;
    private final boolean whis;
    /**
     * Expected to return values in [0, 1); sortear clamps the index in case it returns 1.
     */
    private final DoubleSupplier rnd;

    private final Leitura leitura;

    private boolean comecou;
    /**
     * Long.MIN_VALUE keeps emPausa and naJanela false until a pause or window is set.
     */
    private long pausaAteMs = Long.MIN_VALUE;
    private long janelaAteMs = Long.MIN_VALUE;

    private long proximaPausaMs;
    // bem no passado, mas longe o bastante de Long.MIN_VALUE para subtrações não estourarem
    private long ultimoPassivoMs = -2305843009213693952L;
    private long ultimaDefesaMs = -2305843009213693952L;
    private long ultimaPunicaoMs = -2305843009213693952L;
    
    /**
     * Reset to 0 by every undefended hit and by morder, and compared against defesasAteBrecha.
     */
    private int defesasSeguidas;
    private int repetidosDefendidos;
    private boolean punirPendente;
    private String ultimaDefesa = "";
    /**
     * Holds golpeEmCurso from the previous passo, so the moment a golpe ends can be spotted.
     */
    private boolean golpeAntes;

    public Ritmo(RegrasRitmo regras, boolean whis, DoubleSupplier rnd) {
        this.regras = regras == null ? new RegrasRitmo() : regras;
        this.whis = whis;
        this.rnd = rnd == null ? Math::random : rnd;
        this.leitura = new Leitura(8);
    }

    public RegrasRitmo regras() {
        return regras;
    }

    public Leitura leitura() {
        return leitura;
    }

    public Decisao passo(long agora, Contexto c) {
        // The first call starts leitura and schedules the first pause from this call's time.
        if (!comecou) {
            comecou = true;
            leitura.comecar(agora);
            proximaPausaMs = agora + intervaloPausa(c.interesse());
        }

        // This runs before the early return, so the end of a golpe opens the window even while
        // paused or busy.
        if (golpeAntes && !c.golpeEmCurso()) {
            abrirJanela(agora + ms(regras.janelaAposGolpeS));
        }
        golpeAntes = c.golpeEmCurso();

        if (emPausa(agora) || !c.livre() || c.golpeEmCurso()) {
            return Decisao.NADA;
        }

        // Punishing clears the repeat count, so another punirAposDefesas repeated defences are
        // needed before the next punish.
        if (punirPendente && !regras.punirGolpe.isEmpty()
                && agora - ultimaPunicaoMs >= ms(regras.punirRecargaS)) {
            punirPendente = false;
            ultimaPunicaoMs = agora;
            repetidosDefendidos = 0;
            return new Decisao(Tipo.PUNIR, "", 0L, regras.punirGolpe);
        }

        if (regras.passivoS > 0 && !regras.passivoClipe.isEmpty() && c.alguemPerto()
                && leitura.passivo(agora, regras.passivoS)
                && agora - ultimoPassivoMs >= ms(regras.passivoRecargaS)) {
            ultimoPassivoMs = agora;
            Decisao d = pausar(agora, regras.passivoClipe);
            // Pushes the scheduled pause to at least one fresh interval after this pause ends, but
            // never earlier than already planned.
            proximaPausaMs = Math.max(proximaPausaMs, pausaAteMs + intervaloPausa(c.interesse()));
            return d;
        }

        // pausaCadaS[1] <= 0 disables scheduled pauses. The next one is counted from the end of
        // this pause, not from now.
        if (regras.pausaCadaS[1] > 0 && !regras.pausaClipes.isEmpty() && agora >= proximaPausaMs) {
            Decisao d = pausar(agora, sortear(regras.pausaClipes));
            proximaPausaMs = pausaAteMs + intervaloPausa(c.interesse());
            return d;
        }
        return Decisao.NADA;
    }

    private Decisao pausar(long agora, String clipe) {
        // While agora is before pausaAteMs, passo returns NADA.
        long dur = ms(MapaClipes.duracao(whis, clipe) + regras.pausaExtraS);
        pausaAteMs = agora + dur;
        return new Decisao(Tipo.PAUSA, clipe, dur, "");
    }

    /**
     * Draws uniformly between pausaCadaS[0] and [1] seconds, then stretches by animoPausa times
     * the mood clamped to [0, 1]. Example: {4, 8}, draw 0.5, animoPausa 0.5 and mood 1 give (4 +
     * 2) * 1.5 = 9 s, i.e. 9000 ms.
     */
    long intervaloPausa(double animoQuerer) {
        double menor = regras.pausaCadaS[0];
        double maior = regras.pausaCadaS[1];
        if (maior <= 0) {
            // "nunca", mas ainda somável a um instante sem estourar
            return 2305843009213693951L;
        }
        double a = animoQuerer < 0 ? 0 : Math.min(1, animoQuerer);
        double esperaS = (menor + (maior - menor) * rnd.getAsDouble()) * (1 + regras.animoPausa * a);
        return ms(esperaS);
    }

    public Defesa aoSerAtingido(long agora, UUID atacante, String golpe,
                                boolean comprometidoComGolpe, double animoDefender) {
        // Every hit is registered first, even when it is not defended, so repetition tracking sees
        // the whole sequence.
        Leitura.Registro reg = leitura.registrar(atacante, golpe, agora, regras.repeticaoLimiar);

        // Refusals are checked in this order, and each one resets defesasSeguidas through entra.
        if (emPausa(agora)) {
            return entra("pausa");
        }
        if (comprometidoComGolpe) {
            return entra("comprometido");
        }
        if (agora < janelaAteMs) {
            return entra("janela");
        }
        if (regras.defesaRecargaS > 0 && agora - ultimaDefesaMs < ms(regras.defesaRecargaS)) {
            return entra("recarga");
        }

        // After defesasAteBrecha defences in a row, a non-repeated hit gets through; repeated hits
        // skip this check.
        if (!reg.repetido() && regras.defesasAteBrecha > 0 && defesasSeguidas >= regras.defesasAteBrecha) {
            return entra("brecha");
        }

        // Example: defesaBase 0.6, animoDefesa 0.5 and mood 1 give 0.6 * 0.5 = 0.3, so a draw of
        // 0.4 lets the hit in with motivo variou.
        double a = animoDefender < 0 ? 0 : Math.min(1, animoDefender);
        double chance = reg.repetido() ? regras.defesaRepeticao
                : regras.defesaBase * (1 - regras.animoDefesa * a);
        if (rnd.getAsDouble() >= chance) {
            return entra(reg.repetido() ? "sorte" : "variou");
        }

        ultimaDefesaMs = agora;
        defesasSeguidas++;
        // The increment runs only for repeated hits when a punish golpe is set; reaching
        // punirAposDefesas arms the punish that passo fires.
        if (reg.repetido() && !regras.punirGolpe.isEmpty()
                && ++repetidosDefendidos >= regras.punirAposDefesas) {
            punirPendente = true;
        }
        ultimaDefesa = regras.defesaClipes.isEmpty() ? "" : sortear(regras.defesaClipes);
        return new Defesa(true, ultimaDefesa, reg.repetido() ? "repetido" : "base");
    }

    private Defesa entra(String motivo) {
        defesasSeguidas = 0;
        return new Defesa(false, "", motivo);
    }

    public void parry(long agora) {
        leitura.agiu(agora);
        abrirJanela(agora + ms(regras.janelaAposParryS));
    }

    /**
     * Negative durations count as 0. This also clears the defence streak and drops any pending
     * punish.
     */
    public void morder(long agora, long duracaoMs) {
        leitura.agiu(agora);
        abrirJanela(agora + Math.max(0, duracaoMs));
        defesasSeguidas = 0;
        punirPendente = false;
    }

    public void agiu(long agora) {
        leitura.agiu(agora);
    }

    /**
     * Keeping the later deadline means a short window never cuts a longer one that is already
     * open.
     */
    private void abrirJanela(long ate) {
        janelaAteMs = Math.max(janelaAteMs, ate);
    }

    public boolean emPausa(long agora) {
        return agora < pausaAteMs;
    }

    public boolean naJanela(long agora) {
        return agora < janelaAteMs;
    }

    public boolean punicaoPendente() {
        return punirPendente;
    }

    public long pausaAteMs() {
        return pausaAteMs;
    }

    /**
     * Only shortens the current pause; proximaPausaMs stays as scheduled.
     */
    public void cortarPausa(long agora) {
        if (pausaAteMs > agora) {
            pausaAteMs = agora;
        }
    }

    /**
     * Remaining times show only while active, and proximaPausa is floored at 0.
     */
    public String resumo(long agora) {
        return "pausa=" + (emPausa(agora) ? (pausaAteMs - agora) + "ms" : "nao")
                + " janela=" + (naJanela(agora) ? (janelaAteMs - agora) + "ms" : "nao")
                + " defesasSeguidas=" + defesasSeguidas
                + " punir=" + punirPendente
                + " proximaPausa=" + Math.max(0, proximaPausaMs - agora) + "ms";
    }

    private String sortear(List<String> lista) {
        // Truncates draw * size to an index, e.g. draw 0.7 over 3 clips gives 2; the min covers a
        // draw of exactly 1. Callers check isEmpty first, because an empty list would fail.
        return lista.get(Math.min(lista.size() - 1, (int) (rnd.getAsDouble() * lista.size())));
    }

    /**
     * Rounds to the nearest millisecond, so 0.0005 s becomes 1 ms.
     */
    static long ms(double segundos) {
        return Math.round(segundos * 1000.0);
    }
}
