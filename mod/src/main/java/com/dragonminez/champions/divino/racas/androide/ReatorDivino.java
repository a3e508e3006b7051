/*
 * Runs the Androide's divine mechanic on top of a per-player EstadoReator, which holds cell counts
 * for three systems (index 0 Ataque, 1 Blindagem, 2 Propulsão) that scale damage dealt, damage
 * taken and movement cost. A tap of the Dom asks to move one cell; the move goes through a single
 * transit slot and a small FIFO queue, and aoPasso advances both. Holding the Dom fires a
 * discharge whose effects are stored as deadlines that the damage and movement hooks read later.
 * aoPasso also returns cells after a restart and recharges discharged ones one at a time. All
 * timing comes from divino.agoraMs(), and all tunables come from divino.numero, with PADROES as
 * the defaults.
 */
package com.dragonminez.champions.divino.racas.androide;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.LadoGolpe;
import com.dragonminez.champions.divino.MecanicaDivina;
import com.dragonminez.champions.divino.MotivoFim;
import com.dragonminez.champions.divino.Movimento;
import com.dragonminez.champions.divino.PainelDados;
import com.dragonminez.champions.divino.PedidosDano;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.ResultadoDom;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.troca.PerdaLado;
import com.dragonminez.champions.divino.troca.TrocaLadoI;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

// Mecânica divina do Androide: células de energia distribuídas entre três sistemas
// (0 = Ataque, 1 = Blindagem, 2 = Propulsão), movidas pelo Dom e gastas de uma vez na Descarga.
public final class ReatorDivino implements MecanicaDivina<EstadoReator>, TrocaLadoI<EstadoReator> {

    /**
     * Returned by esquemaPainel so the panel reader knows which slot layout painel writes.
     */
    public static final int ESQUEMA = 1;
    /** Meia-abertura, em graus, do cone de mira da Descarga. */
    static final double MIRA_CONE_GRAUS = 15.0;

    // === eventos ===
    public static final int EV_CELULA = 100;
    /**
     * Event arguments as sent below: EV_CELULA carries the system index and its new count.
     * EV_DESCARGA packs the counts as atq*100+bld*10+prp plus 1 if the Ataque strike landed.
     * EV_REINICIO carries the wait in ms. EV_SOBRECARGA carries the system index.
     */
    public static final int EV_DESCARGA = 101;
    public static final int EV_ARCO = 102;
    public static final int EV_REFLEXO = 103;
    public static final int EV_REINICIO = 104;
    public static final int EV_REINICIO_FIM = 105;
    public static final int EV_SOBRECARGA = 106;

    // === chaves de número ===
    static final String CEL_TOTAL = "celulasTotal";
    /**
     * Keys read through divino.numero. Calls that pass the pvp flag pick one value of the pair;
     * calls without it do not.
     */
    static final String CEL_MAX = "celulasPorSistemaMax";
    static final String SOBRE_MIN = "sobrecargaMin";
    static final String ATQ_CEL = "ataqueCausadoPorCelula";
    static final String ATQ_ZERO = "ataqueZeroMalus";
    static final String BLD_CEL = "blindagemRecebidoPorCelula";
    static final String BLD_ZERO = "blindagemZeroPenalidade";
    static final String IMP_CEL = "propulsaoImpetoCausadoPorCelula";
    static final String IMP_BASE = "impetoBaseMs";
    static final String IMP_MS_CEL = "impetoMsPorCelula";
    static final String PRP_ZERO = "propulsaoZeroFlancoPenalidade";
    static final String MD_RED = "microDashReducaoPorCelula";
    static final String TRANS_MS = "transitoMs";
    static final String TRANS_RED = "transitoReducaoPorPropulsao";
    static final String TRANS_MIN = "transitoMinMs";
    static final String FILA = "filaMax";
    static final String ARCO_MULT = "arcoMult";
    static final String ARCO_REC = "arcoRecargaMs";
    static final String REFL_MULT = "reflexoMult";
    static final String REFL_REC = "reflexoRecargaMs";
    static final String DESC_REC = "descargaRecargaMs";
    static final String DESC_ATQ = "descargaMultPorCelulaAtaque";
    static final String DESC_ANULAR = "descargaAnularMsPorCelula";
    static final String DESC_IMP_MS = "descargaImpetoMsPorCelula";
    static final String DESC_IMP_MULT = "descargaImpetoMult";
    static final String DESC_ALVO = "descargaAlvoJanelaMs";
    static final String REINICIO_MS = "reinicioMs";
    static final String RETORNO_MS = "retornoMs";
    static final String RESERVA = "reservaSegundoEfeito";

    @Override
    public void visivel(ContextoDivino divino, EstadoReator s, VisivelDados dados) {
        // Slots 0–2 hold the three counts. The flags at slot 3 are "restarting" and "some system's
        // overload is currently announced".
        dados.valor(0, s.cel[0]).valor(1, s.cel[1]).valor(2, s.cel[2])
                .bandeiras(3, s.reiniciando, s.sobrecargaAnunciada > 0);
    }

    /** Números padrão de cada chave; `igual` onde os dois valores do par coincidem. */
    private static final Map<String, DivinoConfig.Par> PADROES = padroes();
    public static final String AVISO_SEM_ALVO = "message.dragonminez.divino.recusa.sem_alvo";

    private static Map<String, DivinoConfig.Par> padroes() {
        // Map.copyOf returns an unmodifiable map, so numerosPadrao callers cannot change the
        // defaults. Its iteration order is not the insertion order used here.
        Map<String, DivinoConfig.Par> m = new LinkedHashMap<>();
        m.put(CEL_TOTAL, DivinoConfig.Par.igual(6));
        m.put(CEL_MAX, DivinoConfig.Par.igual(4));
        m.put(SOBRE_MIN, DivinoConfig.Par.igual(4));
        m.put(ATQ_CEL, new DivinoConfig.Par(0.04, 0.02));
        m.put(ATQ_ZERO, new DivinoConfig.Par(0.10, 0.05));
        m.put(BLD_CEL, new DivinoConfig.Par(0.04, 0.02));
        m.put(BLD_ZERO, new DivinoConfig.Par(0.10, 0.05));
        m.put(IMP_CEL, new DivinoConfig.Par(0.03, 0.015));
        m.put(IMP_BASE, new DivinoConfig.Par(500, 400));
        m.put(IMP_MS_CEL, new DivinoConfig.Par(250, 200));
        m.put(PRP_ZERO, new DivinoConfig.Par(0.10, 0.05));
        m.put(MD_RED, DivinoConfig.Par.igual(0.15));
        m.put(TRANS_MS, DivinoConfig.Par.igual(500));
        m.put(TRANS_RED, DivinoConfig.Par.igual(75));
        m.put(TRANS_MIN, DivinoConfig.Par.igual(200));
        m.put(FILA, DivinoConfig.Par.igual(3));
        m.put(ARCO_MULT, new DivinoConfig.Par(0.50, 0.25));
        m.put(ARCO_REC, new DivinoConfig.Par(1200, 1600));
        m.put(REFL_MULT, new DivinoConfig.Par(0.40, 0.20));
        m.put(REFL_REC, new DivinoConfig.Par(1500, 2000));
        m.put(DESC_REC, new DivinoConfig.Par(20000, 28000));
        m.put(DESC_ATQ, new DivinoConfig.Par(0.70, 0.35));
        m.put(DESC_ANULAR, new DivinoConfig.Par(200, 120));
        m.put(DESC_IMP_MS, new DivinoConfig.Par(500, 400));
        m.put(DESC_IMP_MULT, DivinoConfig.Par.igual(2.0));
        m.put(DESC_ALVO, DivinoConfig.Par.igual(4000));
        m.put(REINICIO_MS, new DivinoConfig.Par(3000, 2500));
        m.put(RETORNO_MS, new DivinoConfig.Par(700, 600));
        m.put(RESERVA, DivinoConfig.Par.igual(1));
        return Map.copyOf(m);
    }

    @Override
    public RacaDivina raca() {
        return RacaDivina.ANDROIDE;
    }

    @Override
    public int esquemaPainel() {
        return ESQUEMA;
    }

    @Override
    public Map<String, DivinoConfig.Par> numerosPadrao() {
        return PADROES;
    }

    @Override
    public EstadoReator novoEstado(ContextoDivino divino) {
        return new EstadoReator();
    }

    // === ciclo de vida ===

    @Override
    public void aoTransformar(ContextoDivino divino, EstadoReator s) {
        // The state is reset before the initial distribution, so nothing from an earlier form
        // carries over.
        s.limpar();
        // distribui todas as células entre os sistemas
        s.distribuir((int) divino.numero(CEL_TOTAL), max(divino));
        graca(divino);
    }

    @Override
    public void aoPasso(ContextoDivino divino, EstadoReator s, long tick) {
        long agora = divino.agoraMs();
        // Reapplied on every tick, so gaining or losing the Graça, or being suppressed, takes
        // effect on the next step.
        graca(divino);

        // trânsitos concluídos: aterrissa a célula e inicia os pedidos da fila a partir do
        // instante da chegada anterior.
        while (s.transitoDestino >= 0 && agora >= s.transitoChega) {
            // Queued moves start from the arrival instant, not from now, so a late tick catches
            // up. For example, an arrival at 1000 with agora 1700 and 500 ms transits starts the
            // next move at 1000. It then arrives at 1500, and the outer loop lands it in this same
            // tick.
            long chega = s.transitoChega;
            aterrissar(divino, s);
            // The inner loop stops once iniciar has opened a new transit. Requests that iniciar
            // drops or lands instantly leave the slot free, so dequeuing continues.
            while (s.filaN > 0 && s.transitoDestino < 0) {
                iniciar(divino, s, chega, desenfileirar(s));
            }
        }
        // canal livre: inicia agora os pedidos que ainda estão na fila.
        while (s.transitoDestino < 0 && s.filaN > 0) {
            // Covers requests that are still queued while no transit is open.
            iniciar(divino, s, agora, desenfileirar(s));
        }

        // reinício: devolve as células pendentes uma por vez, a cada retornoMs.
        if (s.reiniciando && agora >= s.reinicioAte) {
            // The first return happens at reinicioAte (reiniciar sets proximoRetorno to it).
            // Returns then follow every retornoMs, with catch-up. With 700 ms, reinicioAte 3000
            // and agora 4500, cells come back at 3000, 3700 and 4400, three in one tick. A zero
            // interval returns everything at once.
            long ms = Math.max(0L, (long) divino.numero(RETORNO_MS));
            int max = max(divino);
            while (s.pendenteTotal() > 0 && agora >= s.proximoRetorno) {
                int i = s.proximoDoRetorno();
                s.pendente[i]--;
                if (s.cel[i] < max) s.cel[i]++; // acima do máximo, a célula é descartada
                // The event fires even when the cell was discarded, reporting the unchanged count.
                divino.evento(EV_CELULA, i, s.cel[i]);
                s.proximoRetorno += ms;
            }
            if (s.pendenteTotal() <= 0) {
                s.reiniciando = false;
                divino.evento(EV_REINICIO_FIM, 0, 0);
            }
        }

        // recarga: devolve uma célula descarregada por vez.
        if (!s.reiniciando && s.proximaDescarregada() >= 0 && agora >= s.proximaRecarga) {
            // The index is read before recarregar, so the event names the system chosen by
            // proximaDescarregada.
            int i = s.proximaDescarregada();
            s.recarregar(1, max(divino));
            divino.evento(EV_CELULA, i, s.cel[i]);
            // Spacing is at least 250 ms, even when retornoMs is configured lower.
            s.proximaRecarga = agora + Math.max(250L, (long) divino.numero(RETORNO_MS));
        }

        // anuncia só os sistemas que acabaram de entrar em sobrecarga.
        int sb = s.mascaraSobrecarga(sobreMin(divino));
        // Only bits not set on the last step fire. With 0b001 announced and sb 0b011, novos is
        // 0b010 and only system 1 is announced. Because the mask is overwritten each step, a
        // system that drops out and later re-enters is announced again.
        int novos = sb & ~s.sobrecargaAnunciada;
        if (novos != 0) {
            for (int sistema = 0; sistema < 3; sistema++) {
                if ((novos & (1 << sistema)) != 0) divino.evento(EV_SOBRECARGA, sistema, 0);
            }
        }
        s.sobrecargaAnunciada = sb;
    }

    /** Com a Graça e sem supressão, o dreno fica zerado. */
    private static void graca(ContextoDivino divino) {
        divino.fatorDreno(divino.item(ItemKit.GRACA) && !divino.suprimido() ? 0.0 : 1.0);
    }

    // === hooks de mecânica ===

    @Override
    public void contribuirCausado(ContextoDivino divino, EstadoReator s, GolpeDivino golpe,
                                  PedidosDano dano) {
        // Hits created by the mechanic itself (arco, reflexo, descarga) get no Ataque or ímpeto
        // bonus.
        if (golpe.daMecanica()) return;
        boolean pvp = golpe.pvp();
        long agora = divino.agoraMs();

        // Ataque: cada célula soma a porcentagem; sem células, o Preço aplica um malus.
        int ataque = s.cel[0];
        if (ataque > 0) {
            // The damage bonus is linear in cells: 3 cells at 0.04 add 0.12.
            dano.causado(ataque * divino.numero(ATQ_CEL, pvp), "ataque");
        } else if (divino.item(ItemKit.PRECO)) {
            dano.causado(-divino.numero(ATQ_ZERO, pvp), "ataque_zero");
        }

        // Ímpeto após movimento ou pulso da descarga: vale o maior dos dois.
        int prop = s.cel[2];
        double impulso = 0;
        if (agora < s.impetoAte && prop > 0) {
            impulso = prop * divino.numero(IMP_CEL, pvp);
        }
        // The pulse uses pulsoCelulas captured at discharge time, because reiniciar may have
        // zeroed cel[2]. With prop 2, pulsoCelulas 3, 0.03 per cell and multiplier 2, the two
        // values are 0.06 and 0.18, so 0.18 is applied.
        if (agora < s.pulsoAte) {
            impulso = Math.max(impulso, s.pulsoCelulas * divino.numero(IMP_CEL, pvp)
                    * divino.numero(DESC_IMP_MULT, pvp));
        }
        if (impulso > 0) dano.causado(impulso, "impeto");
    }

    @Override
    public void contribuirRecebido(ContextoDivino divino, EstadoReator s, GolpeDivino golpe,
                                   PedidosDano dano) {
        boolean pvp = golpe.pvp();

        // durante a janela de anulação da descarga, o dano recebido é anulado.
        if (divino.agoraMs() < s.anularAte) {
            // Returning here also skips the Blindagem and Propulsão modifiers for this hit.
            dano.anular("descarga");
            return;
        }
        int bld = s.cel[1];
        if (bld > 0) {
            // Negative means less damage taken: 2 cells at 0.04 give -0.08.
            dano.recebido(-bld * divino.numero(BLD_CEL, pvp), "blindagem");
        } else if (divino.item(ItemKit.PRECO)) {
            dano.recebido(divino.numero(BLD_ZERO, pvp), "blindagem_zero");
        }

        // sem Propulsão e com o Preço, golpes que não venham de frente causam dano extra.
        if (s.cel[2] <= 0 && divino.item(ItemKit.PRECO) && golpe.lado() != LadoGolpe.FRENTE) {
            dano.recebido(divino.numero(PRP_ZERO, pvp), "propulsao_zero");
        }
    }

    @Override
    public void aoAcertar(ContextoDivino divino, EstadoReator s, GolpeDivino golpe) {
        long agora = divino.agoraMs();
        // The last target is recorded before the early returns, so even weak, mechanic or
        // suppressed hits refresh the descarga's fallback target.
        if (golpe.alvo() != null) {
            s.ultimoAlvo = golpe.alvo();
            s.ultimoAlvoMs = agora;
        }
        if (divino.suprimido() || golpe.daMecanica() || !golpe.forte() || golpe.alvo() == null) return;
        // Arco: golpe forte extra com o Ataque em sobrecarga, sujeito à própria recarga.
        if (s.cel[0] < sobreMin(divino) || agora < s.arcoProntoMs) return;
        // The cooldown starts only when golpear reports success, so a failed Arco can be retried
        // on the next strong hit.
        if (divino.golpear(golpe.alvo(), divino.numero(ARCO_MULT, golpe.pvp()),
                TipoGolpe.FORTE, "arco")) {
            s.arcoProntoMs = agora + (long) divino.numero(ARCO_REC, golpe.pvp());
            divino.evento(EV_ARCO, 0, 0);
        }
    }

    @Override
    public void aoApanhar(ContextoDivino divino, EstadoReator s, GolpeDivino golpe) {
        long agora = divino.agoraMs();
        if (divino.suprimido() || golpe.daMecanica() || !golpe.ki() || golpe.atacante() == null) return;
        // Reflexo: contra Ki, com a Blindagem em sobrecarga, sujeito à própria recarga.
        if (s.cel[1] < sobreMin(divino) || agora < s.reflexoProntoMs) return;
        // The counter-hit goes back to the attacker. As with Arco, the cooldown is set only on
        // success.
        if (divino.golpear(golpe.atacante(), divino.numero(REFL_MULT, golpe.pvp()), TipoGolpe.KI, "reflexo")) {
            s.reflexoProntoMs = agora + (long) divino.numero(REFL_REC, golpe.pvp());
            divino.evento(EV_REFLEXO, 0, 0);
        }
    }

    @Override
    public void aoMover(ContextoDivino divino, EstadoReator s, Movimento movimento) {
        // VOO_RAPIDO never opens the ímpeto window.
        if (divino.suprimido() || movimento == Movimento.VOO_RAPIDO) return;
        // Ímpeto: a janela dura uma base mais um tanto por célula de Propulsão.
        int prop = s.cel[2];
        if (prop <= 0) return;
        // The window length is base plus a per-cell amount, without the pvp pair: 500 + 3 × 250 =
        // 1250 ms with the defaults.
        s.impetoAte = divino.agoraMs()
                + (long) (divino.numero(IMP_BASE) + prop * divino.numero(IMP_MS_CEL));
    }

    @Override
    public double fatorCustoMovimento(ContextoDivino divino, EstadoReator s, Movimento movimento) {
        if (movimento != Movimento.MICRO_DASH || divino.suprimido()) return 1.0;
        int prop = s.cel[2];
        // The order of checks matters: an active pulse makes the microdash free even with zero
        // Propulsão cells.
        if (divino.agoraMs() < s.pulsoAte) return 0.0; // microdash grátis durante o pulso da descarga
        // também grátis com a Propulsão em sobrecarga; fora disso, cada célula reduz o custo.
        if (sobreMin(divino) > 0 && prop >= sobreMin(divino)) return 0.0;
        // 3 cells at 0.15 give a factor of 0.55. The clamp keeps large counts from turning the
        // cost negative.
        return Math.max(0.0, 1.0 - prop * divino.numero(MD_RED));
    }

    // === o Dom ===

    @Override
    public boolean domRespeitaRecarga(DomEntrada.Acao acao) {
        // só a descarga (segurar) respeita a recarga do Dom; mover células não.
        return acao == DomEntrada.Acao.SEGURAR;
    }

    @Override
    public ResultadoDom aoUsarDom(ContextoDivino divino, EstadoReator s, DomEntrada.Acao acao, int indice) {
        // A restart refuses every Dom action, including cell moves.
        if (s.reiniciando) return ResultadoDom.recusado("reinicio");
        return acao == DomEntrada.Acao.SEGURAR ? descarga(divino, s) : mover(divino, s, indice);
    }

    /** Move uma célula para o sistema do índice; outros índices pedem reequilíbrio (3). */
    private ResultadoDom mover(ContextoDivino divino, EstadoReator s, int indice) {
        // Indices 3 and 4 both select Propulsão. Any other index, 0 included, asks for a rebalance
        // (destino 3).
        int destino = switch (indice) {
            case 1 -> 0; // Ataque
            case 2 -> 1; // Blindagem
            case 3, 4 -> 2; // Propulsão
            default -> 3; // reequilibrar
        };
        int celMax = max(divino);
        // The request is checked against the projected state from s.projetado, not the current
        // cells, so queued moves are taken into account. aplicavel returns 0 when allowed; 1, 2
        // and other values map to the refusal reasons below.
        int motivo = EstadoReator.aplicavel(s.projetado(celMax), destino, celMax);
        if (motivo != 0) {
            return ResultadoDom.recusado(motivo == 1 ? "cheio" : motivo == 2 ? "vazio" : "equilibrado");
        }
        if (s.transitoDestino < 0 && s.filaN == 0) {
            iniciar(divino, s, divino.agoraMs(), destino);
            return ResultadoDom.usado(0L);
        }
        // The cap is clamped to 8, the number of slots desenfileirar shifts. With filaMax 3, a
        // fourth pending request is refused with "fila".
        if (s.filaN >= Math.min(8, Math.max(0, (int) divino.numero(FILA)))) {
            return ResultadoDom.recusado("fila");
        }
        s.fila[s.filaN++] = destino;
        // Moves report zero cooldown, which matches domRespeitaRecarga letting them bypass the Dom
        // recharge.
        return ResultadoDom.usado(0L);
    }

    /** Descarga: gasta todas as células; Ataque golpeia o alvo, Blindagem anula dano por um
     * tempo e Propulsão abre um pulso de ímpeto. */
    private ResultadoDom descarga(ContextoDivino divino, EstadoReator s) {
        s.assentar(); // células em trânsito chegam antes da descarga
        int atq = s.cel[0];
        int bld = s.cel[1];
        int prp = s.cel[2];
        if (atq + bld + prp <= 0) return ResultadoDom.recusado("vazio");
        long agora = divino.agoraMs();

        boolean acertou = false;
        if (atq > 0) {
            // alvo à frente; senão, o último alvo se ainda for recente.
            ContextoDivino.AlvoVisto visto = divino.alvoNaFrente(Double.NaN, MIRA_CONE_GRAUS);
            UUID alvo = visto != null ? visto.id()
                    : (s.ultimoAlvo != null && agora - s.ultimoAlvoMs <= (long) divino.numero(DESC_ALVO)
                       ? s.ultimoAlvo : null);
            if (alvo != null) {
                // The multiplier grows with Ataque cells: 3 cells at 0.70 give 2.1.
                acertou = divino.golpear(alvo, atq * divino.numero(DESC_ATQ), TipoGolpe.FORTE,
                        "descarga");
            } else {
                // Missing a target only cancels the strike. Blindagem, Propulsão and the cooldown
                // below still apply.
                divino.aviso("message.dragonminez.divino.recusa.sem_alvo");
            }
        }
        // Each Blindagem cell buys descargaAnularMsPorCelula of full damage cancellation in
        // contribuirRecebido: 2 × 200 = 400 ms.
        if (bld > 0) s.anularAte = agora + (long) (bld * divino.numero(DESC_ANULAR));
        if (prp > 0) {
            s.pulsoAte = agora + (long) (prp * divino.numero(DESC_IMP_MS));
            s.pulsoCelulas = prp;
        }
        // Each count takes one decimal digit only while it stays below 10. For example, 3/1/2
        // becomes 312.
        divino.evento(EV_DESCARGA, atq * 100 + bld * 10 + prp, acertou ? 1 : 0);

        // Cell counts are taken away only here, through reiniciar, which runs only with the Preço.
        // Without it, the counts stay as they were.
        if (divino.item(ItemKit.PRECO)) reiniciar(divino, s, atq, bld, prp, agora);
        return ResultadoDom.usado((long) divino.numero(DESC_REC)); // recarga própria da descarga
    }

    private void reiniciar(ContextoDivino divino, EstadoReator s,
                           int atq, int bld, int prp, long agora) {
        s.cel[0] = s.cel[1] = s.cel[2] = 0;
        s.pendente[0] = atq;
        s.pendente[1] = bld;
        s.pendente[2] = prp;
        // Reserve keeps reservaSegundoEfeito cells at once, each time from the system with the
        // most pending cells, with ties going to the lowest index. Pending {3,1,2} with one
        // reserve gives cel[0]=1 and pending {2,1,2}.
        if (divino.nivelKit() >= 2) { // Reserva: nível 2
            for (int i = 0; i < (int) divino.numero(RESERVA); i++) {
                int melhor = -1;
                for (int k = 0; k < 3; k++) {
                    if (s.pendente[k] > 0 && (melhor < 0 || s.pendente[k] > s.pendente[melhor])) melhor = k;
                }
                if (melhor < 0) break;
                s.pendente[melhor]--;
                s.cel[melhor]++;
            }
        }
        // If the reserve kept everything, no restart is entered.
        if (s.pendenteTotal() <= 0) return;
        s.reiniciando = true;
        s.reinicioMs = Math.max(0L, (long) divino.numero(REINICIO_MS));
        s.reinicioAte = agora + s.reinicioMs;
        s.proximoRetorno = s.reinicioAte;
        divino.evento(EV_REINICIO, (int) s.reinicioMs, 0);
    }

    private static int desenfileirar(EstadoReator s) {
        int destino = s.fila[0];
        // Shifts the eight-slot queue left by one. Only the first filaN entries are meaningful, so
        // the last slot's old value does not matter.
        System.arraycopy(s.fila, 1, s.fila, 0, 7);
        s.filaN--;
        return destino;
    }

    /** Tira uma célula da origem; com o Preço ela viaja por transitoMs até o destino. */
    private void iniciar(ContextoDivino divino, EstadoReator s, long agora, int destino) {
        int celMax = max(divino);
        // The check is repeated against the current cells, because a queued request may no longer
        // apply. In that case it is dropped silently.
        if (EstadoReator.aplicavel(s.cel, destino, celMax) != 0) return;
        // par {origem, destino}
        int[] par = destino == 3
                ? EstadoReator.reequilibrar(s.cel)
                : new int[]{EstadoReator.escolherOrigem(s.cel, destino), destino};
        // The cell leaves its origin at once, so while in transit it counts in no system. This
        // also means transitoMs sees the reduced Propulsão when Propulsão is the origin.
        s.cel[par[0]]--;
        long ms = divino.item(ItemKit.PRECO) ? transitoMs(divino, s) : 0L;
        // Without the Preço, or with a zero duration, the cell lands instantly and the transit
        // slot stays free.
        if (ms <= 0L) {
            s.cel[par[1]]++;
            divino.evento(EV_CELULA, par[1], s.cel[par[1]]);
            return;
        }
        s.transitoDestino = par[1];
        s.transitoMs = ms;
        s.transitoChega = agora + ms;
    }

    private void aterrissar(ContextoDivino divino, EstadoReator s) {
        int destino = s.transitoDestino;
        // No cap check here; the limit was enforced by aplicavel when the move started.
        s.cel[destino]++;
        s.transitoDestino = -1;
        divino.evento(EV_CELULA, destino, s.cel[destino]);
    }

    private static long transitoMs(ContextoDivino divino, EstadoReator s) {
        // With the defaults, 2 Propulsão cells give 500 − 150 = 350 ms, and 4 or more cells hit
        // the 200 ms floor.
        double ms = divino.numero(TRANS_MS) - s.cel[2] * divino.numero(TRANS_RED);
        return Math.max((long) divino.numero(TRANS_MIN), (long) ms);
    }

    @Override
    public void aoTrocarMundo(ContextoDivino divino, EstadoReator s) {
        // Clearing the target keeps the descarga fallback from aiming at an entity recorded in the
        // previous world.
        s.ultimoAlvo = null;
    }

    @Override
    public boolean precoAtivo(ContextoDivino divino, EstadoReator s) {
        return divino.item(ItemKit.PRECO) && s.reiniciando;
    }

    @Override
    public long precoRestanteMs(ContextoDivino divino, EstadoReator s) {
        if (!precoAtivo(divino, s)) return 0L;
        // The remaining wait plus one retornoMs per pending cell. For example, 1000 ms left and 3
        // pending at 700 ms give 3100 ms.
        return Math.max(0L, s.reinicioAte - divino.agoraMs())
                + s.pendenteTotal() * Math.max(0L, (long) divino.numero(RETORNO_MS));
    }

    // === troca de lado ===
    // Ao guardar, parte das células é descarregada conforme o fator; devolverPerda as recarrega.

    @Override
    public void aoGuardar(ContextoDivino divino, EstadoReator s, double fator) {
        s.assentar(); // células em trânsito chegam antes de guardar
        int restantes = s.total();
        // PerdaLado.ficam decides how many cells stay for the factor. The rest go through
        // descarregar, and devolverPerda later recharges from s.descarregada.
        s.descarregar(restantes - PerdaLado.ficam(restantes, fator));
        // zera as janelas ativas e a memória do alvo.
        s.pulsoAte = s.anularAte = s.impetoAte = 0L;
        s.pulsoCelulas = 0;
        s.ultimoAlvo = null;
        // The drain factor is reset to 1 while the form is put away. aoRestaurar reapplies the
        // Graça.
        divino.fatorDreno(1.0);
    }

    @Override
    public boolean aoRestaurar(ContextoDivino divino, EstadoReator s, long restantesMs) {
        // The first recharge after a restore waits one retornoMs instead of firing immediately.
        s.proximaRecarga = divino.agoraMs() + Math.max(0L, (long) divino.numero(RETORNO_MS));
        // sobrecargas já existentes não são anunciadas de novo.
        s.sobrecargaAnunciada = s.mascaraSobrecarga(sobreMin(divino));
        graca(divino);
        return true;
    }

    @Override
    public void devolverPerda(ContextoDivino divino, EstadoReator s, double fator) {
        // Only the share PerdaLado.voltam gives back for this factor is recharged, capped per
        // system by max.
        s.recarregar(PerdaLado.voltam(
                s.descarregada[0] + s.descarregada[1] + s.descarregada[2], fator), max(divino));
    }

    @Override
    public void aoDestransformar(ContextoDivino divino, EstadoReator s, MotivoFim motivo) {
        // com o Preço, sair no meio do reinício bloqueia a forma pelo tempo que ainda faltava.
        if (s.reiniciando && divino.item(ItemKit.PRECO) &&
                (motivo == MotivoFim.DESTRANSFORMOU || motivo == MotivoFim.SAIU)) {
            long agora = divino.agoraMs();
            // The lock uses the same remaining-time formula as precoRestanteMs. It applies only
            // when the player transforms back or leaves, not for other end reasons.
            divino.bloquearForma(Math.max(0L, s.reinicioAte - agora)
                    + s.pendenteTotal() * Math.max(0L, (long) divino.numero(RETORNO_MS)));
        }
        s.limpar();
    }

    @Override
    public void painel(ContextoDivino divino, EstadoReator s, PainelDados dados) {
        long agora = divino.agoraMs();
        int sb = s.mascaraSobrecarga(sobreMin(divino));
        boolean alvoVivo = s.ultimoAlvo != null
                && agora - s.ultimoAlvoMs <= (long) divino.numero(DESC_ALVO);
        // Slot 5 is transitoDestino+1, so 0 means no transit and 1–3 name the system. Slot 8 is
        // the deadline of the restart wait. Slot 10 is the next return once that wait is over. The
        // flags at 15 are the three overload bits, restart, active Graça, live target, Preço and
        // kit level 2.
        dados.valor(0, s.cel[0]).valor(1, s.cel[1]).valor(2, s.cel[2]).valor(3, max(divino))
                .prazo(4, s.transitoDestino >= 0 ? s.transitoChega : 0L)
                .valor(5, s.transitoDestino + 1).valor(6, s.transitoDestino >= 0 ? (int) s.transitoMs : 0)
                .valor(7, s.filaN)
                .prazo(8, s.reiniciando && s.reinicioAte > agora ? s.reinicioAte : 0L)
                .valor(9, s.pendenteTotal())
                .prazo(10, s.reiniciando && s.reinicioAte <= agora && s.pendenteTotal() > 0
                        ? s.proximoRetorno : 0L)
                .valor(11, s.reiniciando ? (int) s.reinicioMs : 0)
                .prazo(12, s.anularAte > agora ? s.anularAte : 0L)
                .prazo(13, s.pulsoAte > agora ? s.pulsoAte : 0L)
                .prazo(14, s.impetoAte > agora ? s.impetoAte : 0L)
                .bandeiras(15, (sb & 1) != 0, (sb & 2) != 0, (sb & 4) != 0, s.reiniciando,
                        divino.item(ItemKit.GRACA) && !divino.suprimido(),
                        alvoVivo, divino.item(ItemKit.PRECO), divino.nivelKit() >= 2);
    }

    // Teto de células por sistema, entre 1 e 8.
    private static int max(ContextoDivino divino) {
        // The cap of 8 also keeps each system's count to one digit in the EV_DESCARGA code.
        return Math.max(1, Math.min(8, (int) divino.numero(CEL_MAX)));
    }

    private static int sobreMin(ContextoDivino divino) {
        // The floor of 1 means a system with no cells is never treated as overloaded.
        return Math.max(1, (int) divino.numero(SOBRE_MIN));
    }
}
