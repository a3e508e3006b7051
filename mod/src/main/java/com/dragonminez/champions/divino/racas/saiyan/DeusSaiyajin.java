/*
 * Runs a timed flame mechanic for the Saiyan race. On transform, the flame time and an optional
 * starting ember come from a per-player ledger. In the flame phase each step drains the flame
 * unless it is paused. At zero, the flame either goes out and blocks the form, or the state moves
 * into an interior phase. Hits, perfect dodges and Zenkai add ember, while the ritual price burns
 * flame time, and a reignite gift trades ember for a timed full window. Damage bonus, reduction
 * and form factor all derive from phase, window and ember, and storing or detransforming writes
 * flame and ember back to the ledger.
 */
package com.dragonminez.champions.divino.racas.saiyan;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.ItemKit;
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

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps no mutable state of its own: every per-player value lives in the EstadoChama handed to
 * each hook, and the only field is the source of game readings.
 */
public final class DeusSaiyajin implements MecanicaDivina<EstadoChama>, TrocaLadoI<EstadoChama> {

    public static final int ESQUEMA = 1;
    /**
     * Codes passed to ctx.evento with two ints whose meaning depends on the code; for example
     * EV_QUEIMOU sends the flame burned in tenths of a second plus the burn reason.
     */
    public static final int EV_INTERIOR = 100;
    public static final int EV_QUEIMOU = 101;
    public static final int EV_APAGOU = 102;
    public static final int EV_REACENDEU = 103;
    public static final int EV_ZENKAI = 104;
    public static final int EV_DEVOLVEU = 105;

    /**
     * Reason values sent as the second int of EV_QUEIMOU: a strong hit received, or a broken
     * posture.
     */
    public static final int QUEIMA_GOLPE = 0;
    public static final int QUEIMA_POSTURA = 1;

    // eventos e avisos do Deus Verdadeiro: a brasa inicial carregada ou travada na recarga.
    public static final int EV_DV_CARREGADO = 106;
    public static final int EV_DV_TRAVA = 107;
    public static final String MSG_DV_CARREGADO = "message.dragonminez.divino.saiyan.dv.carregado";
    public static final String MSG_DV_TRAVA = "message.dragonminez.divino.saiyan.dv.trava";

    /**
     * Keys read through ctx.numero; each one has a default in padroes().
     */
    static final String CHAMA_MAX = "chamaMaxMs";
    static final String CHAMA_RECARGA = "chamaRecargaMs";
    static final String CHAMA_MINIMA = "chamaMinimaAoEntrarMs";
    static final String BRASA_MAX = "brasaMax";
    static final String BRASA_MIN = "brasaMinima";
    static final String BRASA_GOLPE = "brasaPorGolpe";
    static final String BRASA_FORTE = "brasaPorGolpeForte";
    static final String BRASA_ESQUIVA = "brasaPorEsquivaPerfeita";
    static final String BRASA_SEG = "brasaMaxPorSegundo";
    static final String ASC_BONUS = "ascendenteBonusPorCarga";
    static final String DEVOLVE_ESQUIVA = "chamaDevolvidaEsquivaMs";
    static final String FURIA_PAUSA = "furiaPausa";
    static final String PRECO_FORTE = "precoGolpeForteMs";
    static final String PRECO_POSTURA = "precoPosturaMs";
    static final String PRECO_INTERVALO = "precoIntervaloMs";
    static final String APAGAR_BLOQUEIO = "apagarBloqueioMs";
    static final String BONUS_CAUSADO = "bonusCausado";
    static final String REDUCAO_RECEBIDA = "reducaoRecebida";
    static final String PLENA_FATOR = "plenaFatorBonus";
    static final String RETENCAO_MIN = "retencaoMinima";
    static final String DRENO_INTERIOR = "drenoInterior";
    static final String REAC_BRASA_MIN = "reacenderBrasaMin";
    static final String REAC_CUSTO = "reacenderCustoFracao";
    static final String REAC_MS = "reacenderMs";
    static final String REAC_RECARGA = "reacenderRecargaMs";
    static final String REAC_GANHO = "reacenderGanhoFator";
    static final String REAC_EXTRA = "reacenderExtraMs";
    static final String ZENKAI_VIDA = "zenkaiVidaFracao";
    static final String ZENKAI_BRASA = "zenkaiBrasa";
    static final String ZENKAI_REARMA = "zenkaiRearmaMs";
    static final String ALERTA_MS = "alertaChamaMs";
    static final String DV_BRASA_INICIAL = "deusVerdadeiroBrasaInicial";
    static final String DV_RECARGA = "deusVerdadeiroRecargaBrasaMs";
    static final String DV_SEM_QUEDA = "deusVerdadeiroSemQueda";

    /**
     * Made unmodifiable by Map.copyOf, so callers of numerosPadrao cannot change the defaults.
     */
    private static final Map<String, DivinoConfig.Par> PADROES = padroes();

    private final LeiturasSaiyajin leituras;

    private static Map<String, DivinoConfig.Par> padroes() {
        Map<String, DivinoConfig.Par> m = new LinkedHashMap<>();
        m.put(CHAMA_MAX, DivinoConfig.Par.igual(60000));
        m.put(CHAMA_RECARGA, DivinoConfig.Par.igual(120000));
        m.put(CHAMA_MINIMA, DivinoConfig.Par.igual(15000));
        m.put(BRASA_MAX, DivinoConfig.Par.igual(100));
        m.put(BRASA_MIN, DivinoConfig.Par.igual(25));
        m.put(BRASA_GOLPE, new DivinoConfig.Par(1.0, 0.7));
        m.put(BRASA_FORTE, new DivinoConfig.Par(3.0, 2.0));
        m.put(BRASA_ESQUIVA, new DivinoConfig.Par(8.0, 6.0));
        m.put(BRASA_SEG, new DivinoConfig.Par(4.0, 3.0));
        m.put(ASC_BONUS, new DivinoConfig.Par(0.10, 0.05));
        m.put(DEVOLVE_ESQUIVA, new DivinoConfig.Par(2000, 1500));
        m.put(FURIA_PAUSA, DivinoConfig.Par.igual(1));
        m.put(PRECO_FORTE, DivinoConfig.Par.igual(3000));
        m.put(PRECO_POSTURA, DivinoConfig.Par.igual(5000));
        m.put(PRECO_INTERVALO, DivinoConfig.Par.igual(1500));
        m.put(APAGAR_BLOQUEIO, new DivinoConfig.Par(90000, 120000));
        m.put(ALERTA_MS, DivinoConfig.Par.igual(10000));
        m.put(BONUS_CAUSADO, new DivinoConfig.Par(0.12, 0.06));
        m.put(REDUCAO_RECEBIDA, new DivinoConfig.Par(0.10, 0.05));
        m.put(PLENA_FATOR, DivinoConfig.Par.igual(2.0));
        m.put(RETENCAO_MIN, DivinoConfig.Par.igual(0.6));
        m.put(DRENO_INTERIOR, DivinoConfig.Par.igual(0.0));
        m.put(REAC_BRASA_MIN, DivinoConfig.Par.igual(20));
        m.put(REAC_CUSTO, DivinoConfig.Par.igual(0.5));
        m.put(REAC_MS, new DivinoConfig.Par(8000, 6000));
        m.put(REAC_RECARGA, new DivinoConfig.Par(45000, 60000));
        m.put(REAC_GANHO, DivinoConfig.Par.igual(2.0));
        m.put(REAC_EXTRA, new DivinoConfig.Par(5000, 3000));
        m.put(ZENKAI_VIDA, DivinoConfig.Par.igual(0.30));
        m.put(ZENKAI_BRASA, new DivinoConfig.Par(30, 20));
        m.put(ZENKAI_REARMA, DivinoConfig.Par.igual(45000));
        m.put(DV_BRASA_INICIAL, DivinoConfig.Par.igual(25));
        m.put(DV_RECARGA, DivinoConfig.Par.igual(120000));
        m.put(DV_SEM_QUEDA, DivinoConfig.Par.igual(1));
        return Map.copyOf(m);
    }

    /**
     * Uses the shared game readings; the other constructor lets any LeiturasSaiyajin supply
     * posture, dodge, fury, life and charge readings.
     */
    public DeusSaiyajin() {
        this(LeiturasJogo.INSTANCIA);
    }

    public DeusSaiyajin(LeiturasSaiyajin leituras) {
        this.leituras = leituras;
    }

    @Override
    public RacaDivina raca() {
        return RacaDivina.SAIYAJIN;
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
    public EstadoChama novoEstado(ContextoDivino ctx) {
        return new EstadoChama();
    }

    @Override
    public void aoTransformar(ContextoDivino ctx, EstadoChama e) {
        long now = ctx.agoraMs();
        // Clamped to at least one second, so a zero or negative config never yields an empty
        // maximum.
        e.chamaMaxMs = Math.max(1000L, (long) ctx.numero(CHAMA_MAX, false));
        // The per-player ledger decides the starting flame for this entry from the max, the
        // recharge time and the minimum on entry.
        e.chamaMs = LedgerChama.aoEntrar(ctx.jogadorId(), now, e.chamaMaxMs,
                (long) ctx.numero(CHAMA_RECARGA, false), (long) ctx.numero(CHAMA_MINIMA, false));
        // fase 0 = chama, fase 1 = interior
        e.fase = 0;
        // Ember starts at zero unless the true-god path below loads an initial amount.
        e.brasa = 0;
        if (ctx.deusVerdadeiro()) {
            brasaInicial(ctx, e, now);
        }
        // Puts the last hit far in the past so the Zenkai rearm check already passes; the division
        // by four keeps now minus this value from overflowing.
        e.ultimoGolpeMs = Long.MIN_VALUE / 4;
        // Snapshots posture and the dodge counter so aoPasso reacts only to later changes, not to
        // values already present when the form starts.
        e.posturaVista = lerPostura(ctx);
        e.esquivaVista = leituras.esquivaPerfeita(ctx);
    }

    @Override
    public void aoPasso(ContextoDivino ctx, EstadoChama e, long decorridoMs) {
        // Once out, the state stays frozen here: no timers, readings or events run until the form
        // ends.
        if (e.apagou) {
            return;
        }
        long now = ctx.agoraMs();

        // The true-god notice waits for the scene clock to run, so it is not sent during a stopped
        // scene.
        if (e.dvAvisoPendente && !ctx.relogioParadoNaCena()) {
            avisarDeusVerdadeiro(ctx, e);
        }

        // a janela plena expira sozinha.
        if (e.plenaAte > 0 && now >= e.plenaAte) {
            e.plenaAte = 0;
        }

        // Runs in both phases, but pedirForma only pushes a factor when its rounded value changes.
        pedirForma(ctx, e);

        // o Zenkai rearma depois de um tempo sem golpes.
        if (e.zenkaiUsado && now - e.ultimoGolpeMs >= (long) ctx.numero(ZENKAI_REARMA)) {
            e.zenkaiUsado = false;
        }

        boolean suprimido = ctx.suprimido();
        boolean paradoNaCena = ctx.relogioParadoNaCena();

        // a esquiva perfeita conta quando o contador lido muda.
        long esquiva = leituras.esquivaPerfeita(ctx);
        // Fires only on a nonzero reading that differs from the last one seen. The snapshot below
        // is updated even when suppressed or paused, so a dodge then is dropped rather than
        // counted later.
        if (esquiva != 0L && esquiva != e.esquivaVista && !suprimido && !paradoNaCena) {
            esquivaPerfeita(ctx, e, now);
        }
        e.esquivaVista = esquiva;

        // The interior phase has no drain, posture price or pause, so only the pause flag is
        // cleared.
        if (e.fase != 0) {
            e.pausada = false;
            return;
        }

        // Preco do Ritual pela postura quebrada.
        boolean postura = lerPostura(ctx);
        // Burns only on a false-to-true change of the reading. aoPosturaQuebrada may burn too, and
        // the interval check in queimar stops both from charging within PRECO_INTERVALO.
        if (postura && !e.posturaVista && !suprimido && ctx.item(ItemKit.PRECO)) {
            queimar(ctx, e, now, (long) ctx.numero(PRECO_POSTURA), QUEIMA_POSTURA);
        }
        e.posturaVista = postura;

        // && binds tighter than ||, so fury pauses only when FURIA_PAUSA is positive, while
        // suppression or a stopped scene always pause.
        e.pausada = suprimido || paradoNaCena
                || ctx.numero(FURIA_PAUSA) > 0 && leituras.furia(ctx);
        if (!e.pausada) {
            // Negative elapsed time is ignored and the flame never drops below zero; for example,
            // 300 ms left and a 500 ms step leaves 0.
            e.chamaMs = Math.max(0, e.chamaMs - Math.max(0, decorridoMs));
        }
        // Also reached when a burn from queimar has already left exactly zero.
        if (e.chamaMs <= 0) {
            fimDaChama(ctx, e);
        }
    }

    // Fim da chama: apaga se o Preco cobra e a brasa ficou abaixo do minimo; senao entra no interior.
    private void fimDaChama(ContextoDivino ctx, EstadoChama e) {
        e.chamaMs = 0;
        // Goes out only with the price item, outside the true-god no-fall option, and with ember
        // under BRASA_MIN; with a minimum of 25, ember 20 goes out while 25 enters the interior.
        if (ctx.item(ItemKit.PRECO) && !semQueda(ctx) && e.brasa < ctx.numero(BRASA_MIN)) {
            e.apagou = true;
            e.plenaAte = 0;
            ctx.evento(EV_APAGOU, (int) e.brasa, 0);
            // Blocks the form for APAGAR_BLOQUEIO ms before ending it, and the apagou flag makes
            // aoPasso, visivel and aoUsarDom stop acting.
            ctx.bloquearForma((long) ctx.numero(APAGAR_BLOQUEIO));
            ctx.encerrarForma("chama");
            return;
        }
        e.fase = 1;
        e.pausada = false;
        // The interior applies the DRENO_INTERIOR drain factor; aoGuardar resets it to 1 and
        // aoRestaurar applies it again.
        ctx.fatorDreno(ctx.numero(DRENO_INTERIOR));
        ctx.evento(EV_INTERIOR, (int) e.brasa, 0);
    }

    private boolean lerPostura(ContextoDivino ctx) {
        return leituras.posturaQuebrada(ctx);
    }

    // No Deus Verdadeiro, com a opcao ligada, a chama nunca apaga.
    static boolean semQueda(ContextoDivino ctx) {
        return ctx.deusVerdadeiro() && ctx.numero(DV_SEM_QUEDA, false) > 0;
    }

    // A brasa inicial do Deus Verdadeiro, limitada entre zero e o teto.
    private static double brasaInicialCheia(ContextoDivino ctx) {
        // With a max of 100, a configured 25 stays 25, 150 becomes 100, and a negative value
        // becomes 0.
        return Math.max(0, Math.min(brasaMax(ctx), ctx.numero(DV_BRASA_INICIAL, false)));
    }

    // Arma a brasa inicial pelo Ledger e deixa o aviso pendente.
    private static void brasaInicial(ContextoDivino ctx, EstadoChama e, long now) {
        double cheia = brasaInicialCheia(ctx);
        // A start of zero or less loads nothing and leaves no notice pending.
        if (cheia <= 0) {
            return;
        }
        // The ledger returns the ember actually given and the time still missing for a full
        // refill; the notice is only flagged here and sent later by aoPasso.
        LedgerChama.BrasaInicial dada = LedgerChama.aoEntrarDV(ctx.jogadorId(), now, cheia,
                (long) ctx.numero(DV_RECARGA, false));
        e.brasa = dada.brasa();
        e.dvBrasaDada = dada.brasa();
        e.dvFaltaMs = dada.faltaMs();
        e.dvAvisoPendente = true;
    }

    // Avisa a brasa carregada ou, se ela ainda recarrega, quantos segundos faltam.
    private static void avisarDeusVerdadeiro(ContextoDivino ctx, EstadoChama e) {
        e.dvAvisoPendente = false;
        // The small epsilon keeps a value such as 24.9999999 from flooring to 24.
        int valor = (int) Math.floor(e.dvBrasaDada + 1.0E-6);
        if (e.dvFaltaMs > 0) {
            // Rounds up to whole seconds, at least one; for example, 1500 ms left is shown as 2 s.
            int seg = (int) Math.max(1, Math.min(Integer.MAX_VALUE, (e.dvFaltaMs + 999) / 1000));
            ctx.evento(EV_DV_TRAVA, valor, seg);
            ctx.aviso(MSG_DV_TRAVA, valor, (int) Math.round(brasaInicialCheia(ctx)), seg);
        } else {
            ctx.evento(EV_DV_CARREGADO, valor, 0);
            ctx.aviso(MSG_DV_CARREGADO, valor);
        }
    }

    // Guarda a brasa atual pro proximo acesso - so no Deus Verdadeiro.
    private static void guardarBrasaDV(ContextoDivino ctx, double brasa) {
        if (ctx.deusVerdadeiro()) {
            LedgerChama.guardarBrasaDV(ctx.jogadorId(), ctx.agoraMs(), brasa,
                    (long) ctx.numero(DV_RECARGA, false));
        }
    }

    @Override
    public void contribuirCausado(ContextoDivino ctx, EstadoChama e, GolpeDivino golpe, PedidosDano pedidos) {
        // The bonus scales by fatorBonus, which is PLENA_FATOR in the full window, 1 in the flame
        // and retention in the interior; for example, 0.12 with factor 2 asks for 0.24.
        double fator = fatorBonus(ctx, e);
        if (fator > 0) {
            pedidos.causado(ctx.numero(BONUS_CAUSADO, golpe.pvp()) * fator, "chama");
        }
    }

    @Override
    public void contribuirRecebido(ContextoDivino ctx, EstadoChama e, GolpeDivino golpe, PedidosDano pedidos) {
        double fator = fatorBonus(ctx, e);
        if (fator > 0) {
            // Sent negative as a reduction; for example, 0.10 at an interior retention of 0.8 asks
            // for -0.08.
            pedidos.recebido(-ctx.numero(REDUCAO_RECEBIDA, golpe.pvp()) * fator, "chama");
        }
    }

    @Override
    public void aoAcertar(ContextoDivino ctx, EstadoChama e, GolpeDivino golpe) {
        long now = ctx.agoraMs();
        // Every hit, even one that gives no ember, refreshes the time the Zenkai rearm waits on.
        e.ultimoGolpeMs = now;
        // Only clean hits with a positive value that are not from the mechanic itself can feed
        // ember.
        if (!golpe.daMecanica() && golpe.limpo() && golpe.valor().signum() > 0) {
            if (!ctx.suprimido() && e.ardendo(now)) {
                // Ember from hits passes the per-second cap, unlike ember from perfect dodges.
                guardar(ctx, e, now, golpe.pvp(),
                        golpe.forte() ? ctx.numero(BRASA_FORTE, golpe.pvp()) : ctx.numero(BRASA_GOLPE, golpe.pvp()),
                        true);
            }
        }
    }

    @Override
    public void aoApanhar(ContextoDivino ctx, EstadoChama e, GolpeDivino golpe) {
        long now = ctx.agoraMs();
        e.ultimoGolpeMs = now;
        // Zero-value hits and suppression skip both Zenkai and the price, but the hit time above
        // is still refreshed.
        if (golpe.valor().signum() <= 0 || ctx.suprimido()) {
            return;
        }
        // Zenkai: uma vez ate rearmar, quando a vida cai abaixo da fracao configurada.
        if (ctx.item(ItemKit.GRACA) && !e.zenkaiUsado) {
            double fracao = leituras.fracaoVida(ctx);
            // A zero life reading never triggers; with ZENKAI_VIDA at 0.30, life at 0.25 triggers
            // once until the rearm.
            if (fracao > 0 && fracao < ctx.numero(ZENKAI_VIDA, golpe.pvp())) {
                e.zenkaiUsado = true;
                double antes = e.brasa;
                e.brasa = Math.min(brasaMax(ctx), e.brasa + ctx.numero(ZENKAI_BRASA, golpe.pvp()));
                // Reports the ember actually added after the cap, so near the max it can be less
                // than ZENKAI_BRASA.
                ctx.evento(EV_ZENKAI, (int) Math.round(e.brasa - antes), 0);
            }
        }
        // Preco do Ritual: so golpe FORTE queima, e nao um da propria mecanica.
        if (ctx.item(ItemKit.PRECO) && !golpe.daMecanica() && golpe.forte()) {
            queimar(ctx, e, now, (long) ctx.numero(PRECO_FORTE, golpe.pvp()), QUEIMA_GOLPE);
        }
    }

    private void queimar(ContextoDivino ctx, EstadoChama e, long now, long custo, int motivo) {
        // Burns only in the flame phase, while lit and unsuppressed, and with a positive cost.
        if (e.fase != 0 || e.apagou || custo <= 0 || ctx.suprimido()) {
            return;
        }
        // A throttle shared by both burn reasons: a call within PRECO_INTERVALO of the last burn
        // is dropped, not queued.
        if (now - e.precoUltimoMs < (long) ctx.numero(PRECO_INTERVALO)) {
            return;
        }
        e.precoUltimoMs = now;
        // Never takes more than remains; for example, cost 3000 with 2000 left burns 2000, reports
        // 20, and aoPasso then ends the flame.
        long gasto = Math.min(custo, e.chamaMs);
        e.chamaMs -= gasto;
        ctx.evento(EV_QUEIMOU, (int) (gasto / 100L), motivo);
    }

    // A esquiva perfeita da brasa e devolve tempo de chama.
    private void esquivaPerfeita(ContextoDivino ctx, EstadoChama e, long now) {
        if (!e.ardendo(now)) {
            return;
        }
        // Dodge ember skips the per-second cap and takes the pvp flag from the context, since
        // there is no hit to ask.
        guardar(ctx, e, now, ctx.emPvp(), ctx.numero(BRASA_ESQUIVA), false);
        // Time is given back only in the flame phase while some flame remains.
        if (e.fase != 0 || e.chamaMs <= 0) {
            return;
        }
        long devolve = (long) ctx.numero(DEVOLVE_ESQUIVA);
        if (devolve <= 0) {
            return;
        }
        // Capped at the max; for example, 59000 of 60000 plus 2000 gives 60000 and reports 10
        // tenths.
        long refeito = Math.min(e.chamaMaxMs, e.chamaMs + devolve);
        if (refeito > e.chamaMs) {
            ctx.evento(EV_DEVOLVEU, (int) ((refeito - e.chamaMs) / 100L), 0);
            e.chamaMs = refeito;
        }
    }

    // Soma brasa; com 'limitar' o ganho passa pelo teto por segundo.
    private void guardar(ContextoDivino ctx, EstadoChama e, long now, boolean pvp, double pontos, boolean limitar) {
        if (pontos <= 0) {
            return;
        }
        double valor = pontos;
        if (e.plena(now)) {
            // The full window multiplies the gain by at least 1.
            valor *= Math.max(1.0, ctx.numero(REAC_GANHO, pvp));
        }
        int cargas = leituras.cargasAscendentes(ctx);
        if (cargas > 0) {
            // For example, three ascendant charges at 0.10 multiply the gain by 1.3.
            valor *= 1.0 + cargas * Math.max(0.0, ctx.numero(ASC_BONUS, pvp));
        }
        if (limitar) {
            // A one-second window starts at the first limited gain after the last one expired, and
            // BRASA_SEG is the total allowed inside it.
            if (now - e.ganhoJanelaIni >= 1000L) {
                e.ganhoJanelaIni = now;
                e.ganhoJanela = 0;
            }
            // With a cap of 4 and 3.5 already gained, a gain of 1.0 is cut to 0.5; at 4, later
            // hits add nothing until the window resets.
            valor = Math.min(valor, Math.max(0, ctx.numero(BRASA_SEG, pvp) - e.ganhoJanela));
            if (valor <= 0) {
                return;
            }
            e.ganhoJanela += valor;
        }
        e.brasa = Math.min(brasaMax(ctx), e.brasa + valor);
    }

    // Pede o fator de forma, arredondado a centesimos, so quando ele muda.
    private static void pedirForma(ContextoDivino ctx, EstadoChama e) {
        // Rounding to hundredths means a retention of 0.8333 is sent as 0.83, so small ember
        // changes do not resend the same factor.
        double f = Math.round(fatorForma(ctx, e) * 100.0) / 100.0;
        if (f != e.formaPedida) {
            e.formaPedida = f;
            ctx.fatorForma(f);
        }
    }

    @Override
    public void aoMover(ContextoDivino ctx, EstadoChama e, Movimento mov) {
        // A perfect micro dash also counts as a perfect dodge, on top of the counter read in
        // aoPasso.
        if (mov == Movimento.MICRO_DASH_PERFEITO) {
            if (!e.apagou && !ctx.suprimido()) {
                esquivaPerfeita(ctx, e, ctx.agoraMs());
            }
        }
    }

    @Override
    public void aoPosturaQuebrada(ContextoDivino ctx, EstadoChama e) {
        if (!e.apagou && !ctx.suprimido() && ctx.item(ItemKit.PRECO)) {
            queimar(ctx, e, ctx.agoraMs(), (long) ctx.numero(PRECO_POSTURA), QUEIMA_POSTURA);
        }
    }

    @Override
    public void visivel(ContextoDivino ctx, EstadoChama e, VisivelDados dados) {
        if (e.apagou) {
            return;
        }
        boolean plena = e.plena(ctx.agoraMs());
        // 1 = chama, 2 = chama plena, 3 = interior, 4 = interior pleno
        dados.valor(0, e.fase == 0
                ? (plena ? 2 : 1)
                : (plena ? 4 : 3));
        // Ember is shown in tenths of the max, from 0 to 10; for example, 37 of 100 shows 4.
        dados.valor(1, (int) Math.round(Math.max(0, Math.min(1, e.brasa / brasaMax(ctx))) * 10.0));
    }

    @Override
    public ResultadoDom aoUsarDom(ContextoDivino ctx, EstadoChama e, DomEntrada.Acao acao, int slot) {
        long now = ctx.agoraMs();
        if (e.apagou) {
            // Refusals carry a reason: the window is already active, or ember is under
            // REAC_BRASA_MIN.
            return ResultadoDom.NADA;
        }
        if (e.plena(now)) {
            return ResultadoDom.recusado("ativo");
        }
        if (e.brasa < ctx.numero(REAC_BRASA_MIN)) {
            return ResultadoDom.recusado("brasa");
        }
        // The cost fraction is clamped to 0..1; for example, 60 ember at 0.5 spends 30 and keeps
        // 30.
        double fracao = Math.max(0, Math.min(1, ctx.numero(REAC_CUSTO)));
        double custo = e.brasa * fracao;
        e.brasa -= custo;
        // The window lasts at least 100 ms.
        e.plenaAte = now + Math.max(100L, (long) ctx.numero(REAC_MS));
        // From kit level 2, the extra time refills the flame up to its max in the flame phase, or
        // lengthens the window in the interior.
        if (ctx.nivelKit() >= 2) {
            long extra = (long) ctx.numero(REAC_EXTRA);
            if (e.fase == 0) {
                e.chamaMs = Math.min(e.chamaMaxMs, e.chamaMs + extra);
            } else {
                e.plenaAte += extra;
            }
        }
        ctx.evento(EV_REACENDEU, (int) Math.round(custo), 0);
        return ResultadoDom.usado((long) ctx.numero(REAC_RECARGA));
    }

    @Override
    public void aoTrocarMundo(ContextoDivino ctx, EstadoChama e) {
        // Snapshots the readings again after a world change, so changed counters are not taken as
        // new dodges or posture breaks.
        e.posturaVista = lerPostura(ctx);
        e.esquivaVista = leituras.esquivaPerfeita(ctx);
    }

    @Override
    public boolean precoAtivo(ContextoDivino ctx, EstadoChama e) {
        return e.apagou;
    }

    @Override
    public void aoGuardar(ContextoDivino ctx, EstadoChama e, double fracao) {
        double antes = e.brasa;
        // Keeps part of the ember through PerdaLado and records the difference so devolverPerda
        // can give it back.
        e.brasa = PerdaLado.fica(e.brasa, fracao);
        e.brasaPerdida = antes - e.brasa;
        e.guardadoEm = ctx.agoraMs();
        // While stored, the form and drain factors are neutral, and formaPedida is set to match
        // the 1.0 just sent.
        e.pausada = false;
        ctx.fatorForma(1.0);
        ctx.fatorDreno(1.0);
        e.formaPedida = 1.0;
    }

    @Override
    public boolean aoRestaurar(ContextoDivino ctx, EstadoChama e, long decorridoMs) {
        // Time spent stored is taken off the flame only in the flame phase; the interior is left
        // as it was.
        e.chamaMs = chamaAgora(e, decorridoMs);
        if (e.fase == 1) {
            ctx.fatorDreno(ctx.numero(DRENO_INTERIOR));
        }
        // Marks 1.0 as the last factor sent, so the next aoPasso pushes the real factor if it
        // differs.
        e.formaPedida = 1.0;
        e.posturaVista = lerPostura(ctx);
        e.esquivaVista = leituras.esquivaPerfeita(ctx);
        return true;
    }

    @Override
    public void devolverPerda(ContextoDivino ctx, EstadoChama e, double fracao) {
        // Returns a fraction of the ember lost on storing, capped at the max, and clears the
        // record so it cannot be returned twice.
        e.brasa = Math.min(brasaMax(ctx), e.brasa + e.brasaPerdida * PerdaLado.fracao(fracao));
        e.brasaPerdida = 0;
    }

    @Override
    public void aoPerderGuardado(ContextoDivino ctx, EstadoChama e) {
        long now = ctx.agoraMs();
        // If guardadoEm still holds Long.MIN_VALUE / 4, no elapsed time is subtracted.
        long decorrido = e.guardadoEm == Long.MIN_VALUE / 4 ? 0 : Math.max(0, now - e.guardadoEm);
        // Saves the remaining flame to the ledger, or zero from the interior, then the ember when
        // in true god.
        LedgerChama.guardar(ctx.jogadorId(), now,
                e.fase == 0 ? chamaAgora(e, decorrido) : 0L,
                (long) ctx.numero(CHAMA_RECARGA, false));
        guardarBrasaDV(ctx, e.brasa);
    }

    // Na fase da chama desconta o tempo decorrido; no interior fica como esta.
    private static long chamaAgora(EstadoChama e, long decorridoMs) {
        return e.fase == 0
                ? Math.max(0, e.chamaMs - Math.max(0, decorridoMs)) : e.chamaMs;
    }

    @Override
    public void aoDestransformar(ContextoDivino ctx, EstadoChama e, MotivoFim motivo) {
        // After going out the ledger is cleared instead of saved, and when the reason is DESLIGADO
        // nothing is saved at all.
        if (e.apagou) {
            LedgerChama.limpar(ctx.jogadorId());
        } else if (motivo != MotivoFim.DESLIGADO) {
            LedgerChama.guardar(ctx.jogadorId(), ctx.agoraMs(),
                    e.fase == 0 ? e.chamaMs : 0L,
                    (long) ctx.numero(CHAMA_RECARGA, false));
            guardarBrasaDV(ctx, e.brasa);
        }
        // a brasa e a chama nao atravessam a forma.
        e.brasa = 0;
        e.chamaMs = 0;
        e.plenaAte = 0;
        e.pausada = false;
    }

    @Override
    public void painel(ContextoDivino ctx, EstadoChama e, PainelDados dados) {
        long now = ctx.agoraMs();
        boolean plena = e.plena(now);
        boolean chama = e.fase == 0;
        // Os prazos sao arredondados a 50 ms para o painel nao mudar a cada passo;
        // pausada, a chama vai em decimos de segundo.
        long prazoFim = chama && !e.pausada ? now + e.chamaMs : 0;
        if (prazoFim > 0) {
            // For example, a deadline of 123457 becomes 123450.
            prazoFim = prazoFim / 50L * 50L;
        }
        // Rounded up to tenths of a second; for example, 1234 ms is shown as 13.
        long pausadoSeg = chama && e.pausada ? (e.chamaMs + 99L) / 100L : 0;
        // O alerta acende quando o Preco pode apagar, a brasa esta abaixo do minimo e a
        // chama esta perto do fim.
        boolean cobra = ctx.item(ItemKit.PRECO) && !semQueda(ctx);
        boolean alerta = chama && cobra && e.brasa < ctx.numero(BRASA_MIN)
                && e.chamaMs <= (long) ctx.numero(ALERTA_MS);
        // Slot 6 sends the max flame in tenths, so 60000 ms is sent as 600, and slot 9 sends the
        // bonus factor as a percent, so 2.0 is sent as 200.
        dados.valor(0, e.fase)
                .valor(1, (int) e.brasa)
                .prazo(2, prazoFim)
                .valor(3, (int) pausadoSeg)
                .prazo(4, plena ? e.plenaAte / 50L * 50L : 0)
                .bandeiras(5,
                        chama && e.pausada,
                        plena,
                        alerta,
                        !e.zenkaiUsado,
                        cobra,
                        ctx.item(ItemKit.GRACA),
                        ctx.numero(DRENO_INTERIOR) > 0)
                .valor(6, (int) (e.chamaMaxMs / 100L))
                .valor(7, (int) ctx.numero(BRASA_MIN))
                .valor(8, (int) brasaMax(ctx))
                .valor(9, (int) Math.round(fatorBonus(ctx, e) * 100.0))
                .valor(10, (int) Math.ceil(ctx.numero(REAC_BRASA_MIN)));
    }

    private static double brasaMax(ContextoDivino ctx) {
        // Clamped to 1..1000, so the ember divisions never divide by zero.
        return Math.max(1, Math.min(1000, ctx.numero(BRASA_MAX)));
    }

    // A retencao vai do minimo configurado (sem brasa) ate 1 (brasa cheia).
    public static double retencao(ContextoDivino ctx, EstadoChama e) {
        // For example, a minimum of 0.6 with ember 50 of 100 gives 0.6 + 0.4 × 0.5 = 0.8.
        double base = Math.max(0, Math.min(1, ctx.numero(RETENCAO_MIN)));
        return base + (1.0 - base) * Math.max(0, Math.min(1, e.brasa / brasaMax(ctx)));
    }

    public static double fatorBonus(ContextoDivino ctx, EstadoChama e) {
        // Gone out means no bonus or reduction; the full window gives at least 1.
        if (e.apagou) {
            return 0.0;
        }
        if (e.plena(ctx.agoraMs())) {
            return Math.max(1.0, ctx.numero(PLENA_FATOR));
        }
        return e.fase == 0 ? 1.0 : retencao(ctx, e);
    }

    /**
     * Unlike fatorBonus, going out or the full window leave the form at 1.0, and only the interior
     * scales it by retention.
     */
    public static double fatorForma(ContextoDivino ctx, EstadoChama e) {
        if (e.apagou) {
            return 1.0;
        }
        if (e.plena(ctx.agoraMs())) {
            return 1.0;
        }
        return e.fase == 0 ? 1.0 : retencao(ctx, e);
    }
}
