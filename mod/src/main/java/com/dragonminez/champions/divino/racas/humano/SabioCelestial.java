/*
 * Runs the human wheel mechanic: six points, each with its own expiry in EstadoRoda, are lit by
 * arts taken from hits, combo sequences and perfect defenses, by the lesson power (aoUsarDom) and
 * by one wildcard per wheel (aoChamadoDeAlma). When all six are lit, completar clears them and
 * opens a timed complete window in which the first ki hit fires an echo strike. aoPasso drives
 * time: it ends the window, expires points, forgets stale repetition streaks and pushes ki cost
 * and regeneration adjustments. With the PRECO item, repeating one art and taking strong hits put
 * points out or shorten the window. aoGuardar, aoRestaurar and devolverPerda strip points and
 * later hand part of them back.
 */
package com.dragonminez.champions.divino.racas.humano;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.MecanicaDivina;
import com.dragonminez.champions.divino.MotivoFim;
import com.dragonminez.champions.divino.PainelDados;
import com.dragonminez.champions.divino.PedidosDano;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.ResultadoDom;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.troca.PerdaLado;
import com.dragonminez.champions.divino.troca.TrocaLadoI;
import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Sábio Celestial (humano) — Roda da Sabedoria.
 *
 * <p>Artes diferentes acendem pontos de uma roda de seis pontos. Com os seis acesos a roda fica
 * completa por um tempo, e o primeiro golpe de ki nesse período gera uma técnica perfeita.</p>
 */
public final class SabioCelestial implements MecanicaDivina<EstadoRoda>, TrocaLadoI<EstadoRoda> {

    public static final int ESQUEMA = 1;

    /**
     * Range passed to divino.golpear for the perfect-technique echo.
     */
    static final double ALCANCE_ECO = 48.0;

    /**
     * Event codes for divino.evento. EV_ACESO carries index and origin, EV_APAGADO index and
     * motive, EV_COMPLETA the window in ms, EV_COMPLETA_FIM the motive, EV_AVISO_REPETICAO index
     * and count, and EV_COMPLETA_CORTADA the ms cut.
     */
    public static final int EV_ACESO = 100;
    public static final int EV_APAGADO = 101;
    public static final int EV_COMPLETA = 102;
    public static final int EV_PERFEITA = 103;
    public static final int EV_COMPLETA_FIM = 104;
    public static final int EV_AVISO_REPETICAO = 105;
    public static final int EV_COMPLETA_CORTADA = 106;

    /**
     * Origin codes sent as the third argument of EV_ACESO.
     */
    public static final int ORIGEM_ARTE = 0;
    public static final int ORIGEM_LICAO = 1;
    public static final int ORIGEM_CORINGA = 2;

    /**
     * Motive codes for EV_COMPLETA_FIM and EV_APAGADO; expiry in aoPasso sends a literal 0, which
     * matches MOTIVO_TEMPO.
     */
    public static final int MOTIVO_TEMPO = 0;
    public static final int MOTIVO_GOLPE_FORTE = 1;
    public static final int MOTIVO_REPETICAO = 2;

    /**
     * Built once and made immutable by Map.copyOf, so numerosPadrao always hands out the same
     * unmodifiable map.
     */
    private static final Map<String, DivinoConfig.Par> PADROES = padroes();

    /**
     * Each Par holds two values, and Par.igual uses one value for both. Keys ending in Ms are
     * milliseconds, and damage and ki fractions are clamped again where they are read.
     */
    private static Map<String, DivinoConfig.Par> padroes() {
        Map<String, DivinoConfig.Par> map = new LinkedHashMap<>();

        map.put(K.PONTO_MS, new DivinoConfig.Par(12000, 9000));
        map.put(K.DANO_PONTO, new DivinoConfig.Par(0.050, 0.026));
        map.put(K.DANO_SEM_PONTOS, new DivinoConfig.Par(0.060, 0.040));
        map.put(K.KI_PONTO, new DivinoConfig.Par(0.060, 0.040));
        map.put(K.KI_MAX, DivinoConfig.Par.igual(0.90));

        map.put(K.COMPLETA_MS, new DivinoConfig.Par(8000, 5000));
        map.put(K.COMPLETA_CORTE, new DivinoConfig.Par(2000, 2500));
        map.put(K.PERFEITA_MULT, new DivinoConfig.Par(1.50, 0.80));

        map.put(K.PUNHO_GOLPES, DivinoConfig.Par.igual(4));
        map.put(K.PUNHO_LACUNA, DivinoConfig.Par.igual(1500));
        map.put(K.PUNHO_ESPACO, DivinoConfig.Par.igual(100));
        map.put(K.REP_MAX, DivinoConfig.Par.igual(3));
        map.put(K.REP_JANELA, new DivinoConfig.Par(20000, 15000));
        map.put(K.FORTE_APAGA, DivinoConfig.Par.igual(2));
        map.put(K.FORTE_INTERVALO, new DivinoConfig.Par(3000, 2500));
        map.put(K.FORTE_STRIKE, DivinoConfig.Par.igual(1));
        map.put(K.FORTE_AGARRAO, DivinoConfig.Par.igual(1));
        map.put(K.LICAO_PONTOS, DivinoConfig.Par.igual(1));
        map.put(K.LICAO_PONTOS_2, DivinoConfig.Par.igual(2));
        map.put(K.LICAO_EXTRA, new DivinoConfig.Par(6000, 4000));
        map.put(K.DOM_RECARGA, new DivinoConfig.Par(30000, 40000));
        map.put(K.CORINGAS, DivinoConfig.Par.igual(1));
        map.put(K.RESP_ESPERA, new DivinoConfig.Par(2000, 3000));
        map.put(K.RESP_FATOR, new DivinoConfig.Par(2.0, 1.5));
        return Map.copyOf(map);
    }

    @Override public RacaDivina raca() { return RacaDivina.HUMANO; }
    @Override public int esquemaPainel() { return ESQUEMA; }
    @Override public Map<String, DivinoConfig.Par> numerosPadrao() { return PADROES; }
    @Override public EstadoRoda novoEstado(ContextoDivino divino) { return new EstadoRoda(); }

    /**
     * Counting the transformation as the last attack makes the breathing regeneration boost wait a
     * full RESP_ESPERA after transforming.
     */
    @Override
    public void aoTransformar(ContextoDivino divino, EstadoRoda roda) {
        roda.ultimoAtaqueMs = divino.agoraMs();
    }

    /**
     * The order matters: the window end is checked before expiry, and aplicarKi runs last so that
     * it sees the point count after this step's changes.
     */
    @Override
    public void aoPasso(ContextoDivino divino, EstadoRoda roda, long tempo) {
        long agora = divino.agoraMs();
        // A completaAte of 0 means no window is open.
        if (roda.completaAte > 0L && roda.completaAte <= agora) {
            fimDaCompleta(divino, roda, MOTIVO_TEMPO);
        }

        // expirar returns a bitmask where bit i set means point i went out now, so each expired
        // point gets exactly one EV_APAGADO.
        int expirados = roda.expirar(agora);
        for (int indice = 0; indice < 6; indice++) {
            if ((expirados & (1 << indice)) != 0) {
                divino.evento(EV_APAGADO, indice, 0);
            }
        }

        // A streak of the same art is forgotten once REP_JANELA passes with no new art, for
        // example 20000 ms with the first default.
        if (roda.ultima >= 0 && agora - roda.ultimaEm > (long) divino.numero(K.REP_JANELA)) {
            roda.ultima = -1;
            roda.repeticoes = 0;
        }

        aplicarKi(divino, roda, agora);
    }

    /** Custo menor com a roda acesa e regeneração maior depois de um tempo sem atacar. */
    private void aplicarKi(ContextoDivino divino, EstadoRoda roda, long agora) {
        // Worked case with the first defaults: 3 lit points times 0.06 gives 0.18, capped by
        // KI_MAX at 0.90; during the window the discount is a full 1.0. When suppressed, the
        // neutral 0.0 and 1.0 are pushed.
        double desconto = 0.0;
        double fator = 1.0;
        if (!divino.suprimido()) {
            desconto = roda.emCompleta(agora) ? 1.0 : Math.min(clamp(divino.numero(K.KI_MAX), 0.0, 1.0),
                    roda.acesos(agora) * Math.max(0.0, divino.numero(K.KI_PONTO)));
            // The GRACA item raises regeneration by RESP_FATOR, clamped to 1..4, once RESP_ESPERA
            // ms have passed since the last hit or transformation.
            if (divino.item(ItemKit.GRACA) && agora - roda.ultimoAtaqueMs >= (long) divino.numero(K.RESP_ESPERA)) {
                fator = clamp(divino.numero(K.RESP_FATOR), 1.0, 4.0);
            }
        }

        AjustesKi ki = AjustesKi.de(divino);
        if (ki == null) return;
        // Values are pushed only when they change, cached in descontoAplicado and regenAplicada.
        // Any code that resets the ki adjustments elsewhere must also reset these caches, or later
        // pushes would be skipped.
        if (desconto != roda.descontoAplicado) {
            ki.descontoCustoKi(desconto);
            roda.descontoAplicado = desconto;
        }
        if (fator != roda.regenAplicada) {
            ki.fatorRegenKi(fator);
            roda.regenAplicada = fator;
        }
    }

    @Override
    public void contribuirCausado(ContextoDivino divino, EstadoRoda roda, GolpeDivino golpe, PedidosDano dano) {
        // Hits produced by a mechanic, such as the echo itself, get no wheel bonus.
        if (golpe.daMecanica()) return;

        long agora = divino.agoraMs();
        // The window counts as six points because completar cleared the real ones. With the first
        // defaults, 4 points give 4 times 0.05, which is 0.20. PRECO subtracts 0.06, leaving 0.14,
        // and with no points the bonus is -0.06.
        int acesos = roda.emCompleta(agora) ? 6 : roda.acesos(agora);
        double bonus = acesos * clamp(divino.numero(K.DANO_PONTO, golpe.pvp()), 0.0, 0.20);
        if (divino.item(ItemKit.PRECO)) {
            bonus -= clamp(divino.numero(K.DANO_SEM_PONTOS, golpe.pvp()), 0.0, 0.20);
        }
        dano.causado(bonus, "roda");
    }

    @Override
    public void aoAcertar(ContextoDivino divino, EstadoRoda roda, GolpeDivino golpe) {
        if (golpe.daMecanica() || divino.suprimido()) return;

        long agora = divino.agoraMs();
        // Marks the time of the last attack, which breathing regeneration measures against.
        roda.ultimoAtaqueMs = agora;
        boolean pvp = golpe.pvp();

        // Com a roda completa, o primeiro golpe de ki gera um eco extra no alvo.
        if (golpe.ki() && roda.perfeitaArmada && roda.emCompleta(agora)
                && golpe.alvo() != null) {
            double mult = divino.numero(K.PERFEITA_MULT, pvp);
            // perfeitaArmada is cleared only when golpear reports success, so a failed echo stays
            // armed for the next ki hit in the window.
            if (mult > 0.0 && divino.golpear(golpe.alvo(), mult, TipoGolpe.KI,
                    "tecnica_perfeita", ALCANCE_ECO)) {
                roda.perfeitaArmada = false;
                divino.evento(EV_PERFEITA, 0, 0);
            }
        }

        // Combo hits never register an art directly; only a full sequence lights PUNHO.
        if (golpe.tipo() == TipoGolpe.COMBO) {
            contarCombo(divino, roda, golpe, agora);
            return;
        }

        // deGolpe may return null, and then the hit lights nothing.
        ArteRoda arte = ArteRoda.deGolpe(golpe);
        if (arte != null) registrar(divino, roda, arte, pvp);
    }

    /**
     * Counts combo hits into a sequence: with the defaults, 4 hits spaced 100 to 1500 ms apart
     * register PUNHO once and restart the count.
     */
    private void contarCombo(ContextoDivino divino, EstadoRoda roda, GolpeDivino golpe, long agora) {
        boolean pvp = golpe.pvp();
        long lacuna = (long) divino.numero(K.PUNHO_LACUNA, pvp);
        long espaco = (long) divino.numero(K.PUNHO_ESPACO, pvp);
        int golpes = Math.max(1, (int) divino.numero(K.PUNHO_GOLPES, pvp));

        // A gap longer than lacuna drops the old sequence, and the current hit then starts a new
        // one as hit 1.
        if (roda.comboGolpes > 0 && agora - roda.comboUltimoMs > lacuna) roda.comboGolpes = 0;

        // Golpes mais próximos que o espaço mínimo não contam para a sequência.
        if (roda.comboGolpes > 0 && agora - roda.comboUltimoMs < espaco) return;

        roda.comboGolpes++;
        roda.comboUltimoMs = agora;
        if (roda.comboGolpes >= golpes) {
            roda.comboGolpes = 0;
            registrar(divino, roda, ArteRoda.PUNHO, pvp);
        }
    }

    @Override
    public void aoDefesaPerfeita(ContextoDivino divino, EstadoRoda roda, TipoDefesa tipo, UUID atacante) {
        if (divino.suprimido() || tipo == null) return;
        // A parry lights GUARDA, and any other perfect defense type lights PASSO.
        registrar(divino, roda, tipo == TipoDefesa.PARRY ? ArteRoda.GUARDA : ArteRoda.PASSO, divino.emPvp());
    }

    @Override
    public boolean aoChamadoDeAlma(ContextoDivino divino, EstadoRoda roda) {
        long agora = divino.agoraMs();
        // Refused when suppressed, during the window or when wildcards are spent. coringasUsados
        // is reset by completar and fimDaCompleta, so CORINGAS is a per-wheel allowance.
        if (divino.suprimido() || roda.emCompleta(agora)
                || roda.coringasUsados >= (int) divino.numero(K.CORINGAS)) return false;

        int indice = roda.primeiraQueFalta(agora);
        if (indice < 0) return false;
        roda.coringasUsados++;
        acender(divino, roda, indice, divino.emPvp(), ORIGEM_CORINGA);
        // The wildcard can fill the last gap, and then it completes the wheel just like an art.
        if (roda.acesos(agora) >= 6) completar(divino, roda, divino.emPvp());
        return true;
    }

    private void registrar(ContextoDivino divino, EstadoRoda roda, ArteRoda arte, boolean pvp) {
        long agora = divino.agoraMs();
        // Arts are ignored during the window, so streaks are not counted then.
        if (roda.emCompleta(agora)) return;

        // The wheel position is the art's ordinal, so the order of ArteRoda fixes which point each
        // art lights.
        int indice = arte.ordinal();
        if (roda.ultima == indice && agora - roda.ultimaEm <= (long) divino.numero(K.REP_JANELA, pvp)) {
            roda.repeticoes++;
        } else {
            roda.ultima = indice;
            roda.repeticoes = 1;
        }
        roda.ultimaEm = agora;

        // With PRECO the limit is at least 2 (default 3). A second consecutive same art sends a
        // warning, and a third within REP_JANELA puts that point out instead of lighting it.
        // Because repeticoes keeps growing, each further repeat also puts it out until another art
        // or the window lapse breaks the streak.
        if (divino.item(ItemKit.PRECO)) {
            int limite = Math.max(2, (int) divino.numero(K.REP_MAX, pvp));
            if (roda.repeticoes >= limite) {
                // The event is sent only when apagar returns true.
                if (roda.apagar(indice, agora)) divino.evento(EV_APAGADO, indice, MOTIVO_REPETICAO);
                return;
            }
            if (roda.repeticoes == limite - 1) divino.evento(EV_AVISO_REPETICAO, indice, roda.repeticoes);
        }

        acender(divino, roda, indice, pvp, ORIGEM_ARTE);
        if (roda.acesos(agora) >= 6) completar(divino, roda, pvp);
    }

    private void acender(ContextoDivino divino, EstadoRoda roda, int indice, boolean pvp, int origem) {
        // Point lifetimes are at least 500 ms, whatever the configured value.
        roda.acender(indice, divino.agoraMs(), Math.max(500L, (long) divino.numero(K.PONTO_MS, pvp)));
        divino.evento(EV_ACESO, indice, origem);
    }

    /**
     * The window lasts at least 500 ms. The event value is capped at Integer.MAX_VALUE so that the
     * cast cannot overflow.
     */
    private void completar(ContextoDivino divino, EstadoRoda roda, boolean pvp) {
        long janela = Math.max(500L, (long) divino.numero(K.COMPLETA_MS, pvp));
        roda.zerarRoda();
        roda.completaAte = divino.agoraMs() + janela;
        roda.perfeitaArmada = true;
        roda.coringasUsados = 0;
        divino.evento(EV_COMPLETA, (int) Math.min(Integer.MAX_VALUE, janela), 0);
    }

    /**
     * Shared by window expiry and strong-hit cuts; it disarms the echo and restores the wildcard
     * allowance.
     */
    private void fimDaCompleta(ContextoDivino divino, EstadoRoda roda, int motivo) {
        roda.completaAte = 0L;
        roda.perfeitaArmada = false;
        roda.coringasUsados = 0;
        divino.evento(EV_COMPLETA_FIM, motivo, 0);
    }

    @Override
    public void aoApanhar(ContextoDivino divino, EstadoRoda roda, GolpeDivino golpe) {
        // Only with PRECO, and only hits that golpeForte classes as strong, not counting mechanic
        // hits.
        if (golpe.daMecanica() || divino.suprimido() || !divino.item(ItemKit.PRECO) || !golpeForte(divino, golpe)) return;

        long agora = divino.agoraMs();
        // golpeForteLivreEm lets at most one strong hit take effect per FORTE_INTERVALO. The stamp
        // is set before the zero-cut early return, so even a no-op hit starts the interval.
        if (agora < roda.golpeForteLivreEm) return;

        boolean pvp = golpe.pvp();
        roda.golpeForteLivreEm = agora + (long) divino.numero(K.FORTE_INTERVALO, pvp);
        // During the window, each strong hit shortens it by COMPLETA_CORTE. With 3000 ms left, a
        // 2000 ms cut leaves 1000 ms and sends EV_COMPLETA_CORTADA; with 1500 ms left, the window
        // ends with MOTIVO_GOLPE_FORTE.
        if (roda.emCompleta(agora)) {
            long corte = Math.max(0L, (long) divino.numero(K.COMPLETA_CORTE, pvp));
            if (corte <= 0L) return;
            roda.completaAte -= corte;
            if (roda.completaAte <= agora) {
                fimDaCompleta(divino, roda, MOTIVO_GOLPE_FORTE);
            } else {
                divino.evento(EV_COMPLETA_CORTADA, (int) Math.min(Integer.MAX_VALUE, corte), 0);
            }
            return;
        }

        // Outside the window, up to FORTE_APAGA points are put out, and each cleared bit in the
        // returned mask yields one event.
        int quantidade = Math.max(0, (int) divino.numero(K.FORTE_APAGA, pvp));
        int removidos = roda.apagarMaisAntigos(quantidade, agora);
        for (int indice = 0; indice < 6; indice++) {
            if ((removidos & (1 << indice)) != 0) divino.evento(EV_APAGADO, indice, MOTIVO_GOLPE_FORTE);
        }
    }

    /**
     * FORTE and FINALIZACAO always count as strong, while STRIKE and AGARRAO count only when their
     * config value is above 0.
     */
    private static boolean golpeForte(ContextoDivino divino, GolpeDivino golpe) {
        return switch (golpe.tipo()) {
            case FORTE, FINALIZACAO -> true;
            case STRIKE -> divino.numero(K.FORTE_STRIKE, golpe.pvp()) > 0;
            case AGARRAO -> divino.numero(K.FORTE_AGARRAO, golpe.pvp()) > 0;
            default -> false;
        };
    }

    @Override
    public ResultadoDom aoUsarDom(ContextoDivino divino, EstadoRoda roda, DomEntrada.Acao acao, int indice) {
        long agora = divino.agoraMs();
        boolean pvp = divino.emPvp();
        // Both the open window and a wheel with no gap are refused with the same reason.
        if (roda.emCompleta(agora)) return ResultadoDom.recusado("completa");
        if (roda.primeiraQueFalta(agora) < 0) return ResultadoDom.recusado("completa");

        // Kit level 2 or higher uses LICAO_PONTOS_2, and at least one point is lit, filling the
        // first missing positions in index order.
        int pontos = Math.max(1, (int) divino.numero(divino.nivelKit() >= 2 ? K.LICAO_PONTOS_2 : K.LICAO_PONTOS, pvp));
        long duracao = Math.max(500L, (long) divino.numero(K.PONTO_MS, pvp));
        long extra = Math.max(0L, (long) divino.numero(K.LICAO_EXTRA, pvp));

        for (int escrito = 0; escrito < pontos; escrito++) {
            int primeiraLivre = roda.primeiraQueFalta(agora);
            if (primeiraLivre < 0) break;
            acender(divino, roda, primeiraLivre, pvp, ORIGEM_LICAO);
        }

        // A lição zera a contagem de repetições.
        roda.ultima = -1;
        roda.repeticoes = 0;

        if (roda.acesos(agora) >= 6) {
            completar(divino, roda, pvp);
        } else {
            // When the lesson does not complete the wheel, every lit point is extended by extra,
            // capped at agora + duracao + extra. With the first defaults, a point with 3000 ms
            // left goes to 9000, while a just-lit one stays at 18000, the cap.
            for (int posicao = 0; posicao < 6; posicao++) {
                if (roda.ate[posicao] > agora) {
                    roda.ate[posicao] = Math.min(roda.ate[posicao] + extra, agora + duracao + extra);
                }
            }
        }
        return ResultadoDom.usado((long) divino.numero(K.DOM_RECARGA, pvp));
    }

    @Override
    public void aoTrocarMundo(ContextoDivino divino, EstadoRoda roda) {
        // Só a sequência de combo em andamento é descartada.
        roda.comboGolpes = 0;
    }

    @Override public boolean precoAtivo(ContextoDivino divino, EstadoRoda roda) { return false; }

    /**
     * Keeps PerdaLado.ficam(acesos, fracao) points and removes the rest with apagarMaisAntigos.
     * The copies taken before removal supply the recorded expiry and light times of the removed
     * points, which devolverPerda later reads.
     */
    @Override
    public void aoGuardar(ContextoDivino divino, EstadoRoda roda, double fracao) {
        long agora = divino.agoraMs();
        roda.expirar(agora);
        long[] ate = roda.ate.clone();
        long[] acesoEm = roda.acesoEm.clone();
        int acesos = roda.acesos(agora);
        int visiveis = PerdaLado.ficam(acesos, fracao);
        int perdidos = roda.apagarMaisAntigos(acesos - visiveis, agora);
        for (int indice = 0; indice < 6; indice++) {
            boolean foi = (perdidos & (1 << indice)) != 0;
            roda.atePerdido[indice] = foi ? ate[indice] : 0L;
            roda.acesoPerdido[indice] = foi ? acesoEm[indice] : 0L;
        }
        // A sequência de combo em andamento não é guardada.
        roda.comboGolpes = 0;
        // Resets the ki adjustments and their caches together, so the next aplicarKi pushes fresh
        // values.
        AjustesKi ki = AjustesKi.de(divino);
        if (ki != null) {
            ki.descontoCustoKi(0.0);
            ki.fatorRegenKi(1.0);
        }
        roda.descontoAplicado = 0.0;
        roda.regenAplicada = 1.0;
    }

    @Override
    public boolean aoRestaurar(ContextoDivino divino, EstadoRoda roda, long segundosDepois) {
        // Neutral caches before aplicarKi force it to push the current discount and factor again.
        // The streak is dropped and the last attack time is set to now; the method always returns
        // true.
        long agora = divino.agoraMs();
        roda.expirar(agora);
        roda.ultimoAtaqueMs = agora;
        roda.ultima = -1;
        roda.repeticoes = 0;
        roda.descontoAplicado = 0.0;
        roda.regenAplicada = 1.0;
        aplicarKi(divino, roda, agora);
        return true;
    }

    @Override
    public void devolverPerda(ContextoDivino divino, EstadoRoda roda, double fracao) {
        // PerdaLado.voltam decides how many stored points return, chosen by the highest
        // acesoPerdido first. A point comes back only if its saved expiry is still in the future
        // and it is not lit now, and each chosen record is cleared either way.
        long agora = divino.agoraMs();
        int perdidos = 0;
        for (int indice = 0; indice < 6; indice++) if (roda.atePerdido[indice] > 0L) perdidos++;
        int voltam = PerdaLado.voltam(perdidos, fracao);
        while (voltam-- > 0) {
            int escolhido = -1;
            for (int indice = 0; indice < 6; indice++) {
                if (roda.atePerdido[indice] <= 0L) continue;
                if (escolhido < 0 || roda.acesoPerdido[indice] > roda.acesoPerdido[escolhido]) escolhido = indice;
            }
            if (escolhido < 0) break;
            if (roda.atePerdido[escolhido] > agora && !roda.aceso(escolhido, agora)) {
                roda.ate[escolhido] = roda.atePerdido[escolhido];
                roda.acesoEm[escolhido] = roda.acesoPerdido[escolhido];
            }
            roda.atePerdido[escolhido] = 0L;
        }
        // Any records not chosen are discarded, so a loss can be returned only once.
        Arrays.fill(roda.atePerdido, 0L);
        Arrays.fill(roda.acesoPerdido, 0L);
        aplicarKi(divino, roda, agora);
    }

    @Override
    public void aoDestransformar(ContextoDivino divino, EstadoRoda roda, MotivoFim motivo) {
        // The ki adjustments are reset directly here, since the state's caches are cleared by
        // zerarTudo.
        roda.zerarTudo();
        AjustesKi ki = AjustesKi.de(divino);
        if (ki != null) {
            ki.descontoCustoKi(0.0);
            ki.fatorRegenKi(1.0);
        }
    }

    @Override
    public void visivel(ContextoDivino divino, EstadoRoda roda, VisivelDados dados) {
        long agora = divino.agoraMs();
        int mascara = 0;
        for (int indice = 0; indice < 6; indice++) if (roda.ate[indice] > agora) mascara |= 1 << indice;
        // Slot 0 is a bitmask of lit points (bit i for point i), and slot 1 is 1 while the window
        // is open.
        dados.valor(0, mascara).valor(1, roda.emCompleta(agora) ? 1 : 0);
    }

    @Override
    public void painel(ContextoDivino divino, EstadoRoda roda, PainelDados dados) {
        long agora = divino.agoraMs();
        // Slots 0 to 5 hold each point's expiry, or 0 when it is out, and slot 6 holds the window
        // end.
        for (int indice = 0; indice < 6; indice++) {
            dados.prazo(indice, roda.ate[indice] > agora ? roda.ate[indice] : 0L);
        }

        boolean completa = roda.emCompleta(agora);
        int limiteRepeticao = Math.max(2, (int) divino.numero(K.REP_MAX));
        // True when one more repeat of the last art would put its point out under PRECO.
        boolean punhoProximo = divino.item(ItemKit.PRECO) && !completa
                && roda.ultima >= 0 && roda.repeticoes >= limiteRepeticao - 1;
        boolean coringa = !completa && roda.coringasUsados < (int) divino.numero(K.CORINGAS);

        // Slot 8 is the last art plus one, so 0 means none; it and slot 9 read 0 during the
        // window.
        dados.prazo(6, completa ? roda.completaAte : 0L)
                .bandeiras(7, roda.perfeitaArmada && completa, coringa, punhoProximo, !divino.item(ItemKit.PRECO))
                .valor(8, completa ? 0 : roda.ultima + 1)
                .valor(9, completa ? 0 : roda.repeticoes)
                .valor(10, roda.acesos(agora))
                .valor(11, limiteRepeticao);
    }

    private static double clamp(double valor, double minimo, double maximo) {
        // NaN or infinite config values fall back to the minimum rather than passing through.
        return Double.isFinite(valor) ? Math.max(minimo, Math.min(maximo, valor)) : minimo;
    }

    /**
     * Config keys for numerosPadrao and divino.numero; each key maps to one default pair in
     * padroes.
     */
    public interface K {
        String PONTO_MS = "pontoMs";
        String DANO_PONTO = "danoPorPonto";
        String DANO_SEM_PONTOS = "danoSemPontos";
        String KI_PONTO = "custoKiPorPonto";
        String KI_MAX = "descontoKiMax";
        String COMPLETA_MS = "completaMs";
        String COMPLETA_CORTE = "completaCorteGolpeForteMs";
        String PERFEITA_MULT = "perfeitaMult";

        String PUNHO_GOLPES = "punhoGolpes";
        String PUNHO_LACUNA = "punhoLacunaMs";
        String PUNHO_ESPACO = "punhoEspacoMs";
        String REP_MAX = "repeticoesMax";
        String REP_JANELA = "repeticaoJanelaMs";
        String FORTE_APAGA = "golpeForteApaga";
        String FORTE_INTERVALO = "golpeForteIntervaloMs";
        String FORTE_STRIKE = "golpeForteContaStrike";
        String FORTE_AGARRAO = "golpeForteContaAgarrao";
        String LICAO_PONTOS = "licaoPontos";
        String LICAO_PONTOS_2 = "licaoPontosSegundo";
        String LICAO_EXTRA = "licaoExtraMs";
        String DOM_RECARGA = "domRecargaMs";
        String CORINGAS = "coringasPorRoda";
        String RESP_ESPERA = "respiracaoEsperaMs";
        String RESP_FATOR = "respiracaoFator";
    }
}
