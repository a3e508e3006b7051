/*
 * Runs the Firmeza state over ticks and events, with all state kept in EstadoFirmeza. aoPasso
 * grows segments while the player is planted, drains them during fast flight, and closes an
 * expired Olhar window. aoMover charges dashes. contribuirRecebido either nullifies an incoming
 * hit or reduces it, and aoResolverRecebido turns a nullified hit into one counter-attack.
 * aoGuardar, aoRestaurar and devolverPerda handle side swaps. Segments are only ever removed
 * through gastarSemEvento. That method removes nothing without the PRECO kit item, while
 * protected, or while frozen.
 */
package com.dragonminez.champions.divino.racas.grays;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DivinoTetos;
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

/**
 * Firmeza: parado, ganha um segmento por intervalo até o teto; movimentos gastam segmentos e cada segmento
 * reduz o dano recebido. O <b>Olhar</b> (dom) abre uma janela que anula golpes frontais; ao anular,
 * contra-ataca uma vez com força por segmento e, com kit nível 2+, recupera um segmento.
 */
public final class VontadeAbsoluta implements MecanicaDivina<EstadoFirmeza>, TrocaLadoI<EstadoFirmeza> {

    public static final int ESQUEMA = 1;
    /**
     * These event codes go to d.evento. For EV_FIRMEZA_GASTA, the second argument is the number of
     * segments lost and the third is the movement code: 0 dash, 1 micro-dash, 2 super-dash, 3 fast
     * flight.
     */
    public static final int EV_OLHAR_ANULOU = 100;
    public static final int EV_OLHAR_ERROU = 101;
    public static final int EV_FIRMEZA_GASTA = 102;

    /**
     * These keys are read through d.numero. When a key is read with a pvp flag, that flag picks
     * one value of the pair.
     */
    static final String SEG_MAX = "segmentosMax";
    static final String MS_SEG = "msPorSegmento";
    static final String VEL_PLANTADO = "velocidadePlantadoMax";
    static final String VEL_VOO = "velocidadeVooRapido";
    static final String RED_SEG = "reducaoPorSegmento";
    static final String COSTAS = "costasFator";
    static final String C_DASH = "custoDash";
    static final String C_MICRO = "custoMicroDash";
    static final String C_SUPER = "custoSuperDash";
    static final String C_VOO = "custoVooRapido";
    static final String OLHAR_MS = "olharJanelaMs";
    static final String OLHAR_RECARGA = "olharRecargaMs";
    static final String OLHAR_ERRO = "olharCustoErro";
    static final String CONTRA_BASE = "contraMultBase";
    static final String CONTRA_SEG = "contraMultPorSegmento";
    static final String CONGELA = "firmezaCongelaSuprimida";

    private static final Map<String, DivinoConfig.Par> PADROES = padroes();

    private static Map<String, DivinoConfig.Par> padroes() {
        Map<String, DivinoConfig.Par> m = new LinkedHashMap<>();
        m.put(SEG_MAX, DivinoConfig.Par.igual(5));
        m.put(MS_SEG, new DivinoConfig.Par(1500.0, 2000.0));
        m.put(VEL_PLANTADO, DivinoConfig.Par.igual(6.0));
        m.put(VEL_VOO, DivinoConfig.Par.igual(9.0));
        // With the first value, 5 segments give 5 × 0.04 = 0.20 reduction.
        m.put(RED_SEG, new DivinoConfig.Par(0.04, 0.02));
        m.put(COSTAS, DivinoConfig.Par.igual(0.5));
        m.put(C_DASH, DivinoConfig.Par.igual(1));
        m.put(C_MICRO, DivinoConfig.Par.igual(1));
        m.put(C_SUPER, DivinoConfig.Par.igual(2));
        m.put(C_VOO, DivinoConfig.Par.igual(1));
        m.put(OLHAR_MS, new DivinoConfig.Par(400.0, 300.0));
        m.put(OLHAR_RECARGA, new DivinoConfig.Par(12000.0, 15000.0));
        m.put(OLHAR_ERRO, DivinoConfig.Par.igual(2));
        m.put(CONTRA_BASE, new DivinoConfig.Par(1.0, 0.6));
        m.put(CONTRA_SEG, new DivinoConfig.Par(0.3, 0.15));
        m.put(CONGELA, DivinoConfig.Par.igual(1.0));
        return Map.copyOf(m);
    }

    @Override public RacaDivina raca() { return RacaDivina.GRAYS; }
    @Override public int esquemaPainel() { return ESQUEMA; }
    @Override public Map<String, DivinoConfig.Par> numerosPadrao() { return PADROES; }
    @Override public EstadoFirmeza novoEstado(ContextoDivino d) { return new EstadoFirmeza(); }

    @Override
    public void aoPasso(ContextoDivino d, EstadoFirmeza s, long dtMs) {
        long agora = d.agoraMs();
        int maxSeg = max(d);
        // The interval is floored at 100 ms, so a zero or tiny config value cannot make the loop
        // below grant segments on every tick.
        long msSeg = Math.max(100L, (long) d.numero(MS_SEG));
        Movimento.Estado est = d.movimento();

        boolean voandoRapido = est.voando() && est.velocidade() > d.numero(VEL_VOO);
        boolean congelada = congelada(d);

        // Planted means not flying fast and moving no faster than VEL_PLANTADO.
        s.plantado = !voandoRapido && est.velocidade() <= d.numero(VEL_PLANTADO);
        if (!congelada && s.plantado && s.segmentos < maxSeg) {
            s.progressoMs += dtMs;
            // The loop handles large ticks. For example, with msSeg 1500, progress 1400 and dt
            // 250, the total is 1650, which gives +1 segment and leaves 150. Progress is zeroed at
            // the cap so no partial progress sits waiting.
            while (s.progressoMs >= msSeg && s.segmentos < maxSeg) {
                s.segmentos++;
                s.progressoMs -= msSeg;
            }
            if (s.segmentos >= maxSeg) {
                s.progressoMs = 0L;
            }
        } else if (!congelada && !s.plantado) {
            s.progressoMs = 0L;
        }

        if (!congelada && voandoRapido) {
            s.vooRapidoMs += dtMs;
            // Each full interval of fast flight charges C_VOO. For example, 3200 ms at msSeg 1500
            // charges twice and carries 200 ms forward.
            while (s.vooRapidoMs >= msSeg) {
                s.vooRapidoMs -= msSeg;
                gastar(d, s, (int) d.numero(C_VOO), 3);
            }
        } else if (!congelada) {
            s.vooRapidoMs = 0L;
        }

        // The window closes only strictly after olharAte, which matches the inclusive check in
        // contribuirRecebido. If the window ended without nullifying anything, the miss cost is
        // charged and EV_OLHAR_ERROU is sent, even when 0 segments were lost.
        if (s.olharAte > 0L && agora > s.olharAte) {
            if (!congelada && !s.olharAnulou && d.item(ItemKit.PRECO) && !protegido(d)) {
                int perd = gastarSemEvento(d, s, (int) d.numero(OLHAR_ERRO));
                d.evento(EV_OLHAR_ERROU, perd, 0);
            }
            s.olharAte = 0L;
            s.olharAnulou = false;
            s.contraFeito = false;
        }
    }

    @Override
    public void aoMover(ContextoDivino d, EstadoFirmeza s, Movimento tipo) {
        // While frozen, a movement neither spends segments nor resets progress.
        if (congelada(d)) {
            return;
        }
        switch (tipo) {
            case DASH -> gastar(d, s, (int) d.numero(C_DASH), 0);
            case MICRO_DASH -> gastar(d, s, (int) d.numero(C_MICRO), 1);
            case SUPER_DASH -> gastar(d, s, (int) d.numero(C_SUPER), 2);
            case VOO_RAPIDO -> gastar(d, s, (int) d.numero(C_VOO), 3);
            default -> {
            }
        }
        // Every movement type resets progress toward the next segment, including types that cost
        // nothing.
        s.progressoMs = 0L;
    }

    @Override
    public void contribuirRecebido(ContextoDivino d, EstadoFirmeza s, GolpeDivino g, PedidosDano ped) {
        // Durante a janela do Olhar, golpes frontais que não vêm de mecânica são anulados.
        long agora = d.agoraMs();
        // A nullified hit returns early, so it never also receives the segment reduction. Hits
        // that come from a mechanic skip nullification and fall through to the reduction.
        if (s.olharAte > 0L && agora <= s.olharAte && g.lado() == LadoGolpe.FRENTE && !g.daMecanica()) {
            ped.anular("olhar");
            return;
        }
        if (s.segmentos <= 0) {
            return;
        }
        // For example, 5 segments × 0.04 = 0.20. A hit from behind with PRECO is scaled by COSTAS
        // 0.5, giving 0.10, which is passed negated.
        double red = s.segmentos * d.numero(RED_SEG, g.pvp());
        if (g.lado() == LadoGolpe.COSTAS && d.item(ItemKit.PRECO)) {
            red *= d.numero(COSTAS, g.pvp());
        }
        ped.recebido(-red, "firmeza");
    }

    @Override
    public void aoResolverRecebido(ContextoDivino d, EstadoFirmeza s, GolpeDivino g,
                                   DivinoTetos.Resultado alvo) {
        // Marking olharAnulou stops both the window expiry and aoGuardar from charging the miss
        // cost.
        if (!alvo.anulado()) {
            return;
        }
        s.olharAnulou = true;
        if (!s.contraFeito && g.atacante() != null) { // 1×/janela
            s.contraFeito = true;
            // The multiplier uses the segment count before the kit bonus. For example, with 4
            // segments, 1.0 + 0.3 × 4 = 2.2 under the first values.
            double mult = d.numero(CONTRA_BASE, g.pvp()) + d.numero(CONTRA_SEG, g.pvp()) * s.segmentos;
            d.golpear(g.atacante(), mult, TipoGolpe.CONTRA, "olhar");
            if (d.nivelKit() >= 2) {
                s.segmentos = Math.min(max(d), s.segmentos + 1);
            }
            d.evento(EV_OLHAR_ANULOU, s.segmentos, 0);
        }
    }

    @Override
    public ResultadoDom aoUsarDom(ContextoDivino d, EstadoFirmeza s, DomEntrada.Acao acao, int dom) {
        long agora = d.agoraMs();
        // A new window is refused while the current one is still open. The flags are reset so the
        // new window can counter again.
        if (s.olharAte > agora) {
            return ResultadoDom.recusado("ativo");
        }
        // The window always lasts at least 50 ms, and the recharge is returned for the caller to
        // apply.
        s.olharAte = agora + Math.max(50L, (long) d.numero(OLHAR_MS));
        s.olharAnulou = false;
        s.contraFeito = false;
        return ResultadoDom.usado((long) d.numero(OLHAR_RECARGA));
    }

    @Override
    public boolean precoAtivo(ContextoDivino d, EstadoFirmeza s) {
        return false;
    }

    @Override
    public void aoGuardar(ContextoDivino d, EstadoFirmeza s, double fracao) {
        // A window that nullified nothing is charged the miss cost here without an event. The
        // usual PRECO, protection and frozen checks still apply.
        if (s.olharAte > 0L && !s.olharAnulou) {
            gastarSemEvento(d, s, (int) d.numero(OLHAR_ERRO)); // a janela não anulou nada
        }
        s.olharAte = 0L;
        s.olharAnulou = false;
        s.contraFeito = false;
        int antes = s.segmentos;
        // PerdaLado.ficam decides how many segments are kept. The difference is stored so
        // devolverPerda can return part of it later.
        s.segmentos = PerdaLado.ficam(s.segmentos, fracao);
        s.segmentosPerdidos = antes - s.segmentos;
        s.progressoMs = 0L;
        s.vooRapidoMs = 0L;
        s.plantado = false;
    }

    @Override
    public boolean aoRestaurar(ContextoDivino d, EstadoFirmeza s, long fimGuardaMs) {
        // The count is clamped into 0..max because the configured max may differ after the swap.
        s.segmentos = Math.max(0, Math.min(max(d), s.segmentos));
        return true;
    }

    @Override
    public void devolverPerda(ContextoDivino d, EstadoFirmeza s, double frac) {
        // The record is cleared after this, so a second call returns nothing.
        s.segmentos = Math.min(max(d), s.segmentos + PerdaLado.voltam(s.segmentosPerdidos, frac));
        s.segmentosPerdidos = 0;
    }

    @Override
    public void aoDestransformar(ContextoDivino d, EstadoFirmeza s, MotivoFim motivo) {
        s.segmentos = 0;
        s.olharAte = 0L;
    }

    @Override
    public void painel(ContextoDivino d, EstadoFirmeza s, PainelDados out) {
        int maxSeg = max(d);
        long agora = d.agoraMs();
        // prontoEm is the moment the next segment completes. It is 0 whenever segments are not
        // growing. This uses the raw MS_SEG value, not the 100 ms floor.
        long prontoEm = s.plantado && s.segmentos < maxSeg && !congelada(d)
                ? agora + Math.max(0L, (long) d.numero(MS_SEG) - s.progressoMs) : 0L;
        if (prontoEm > 0L) {
            // For example, 12 345 becomes 12 300.
            prontoEm = (prontoEm / 50L) * 50L; // arredonda a 50 ms para o valor não mudar a cada tick
        }
        out.valor(0, s.segmentos)
                .valor(1, maxSeg)
                .prazo(2, prontoEm)
                .prazo(3, s.olharAte > agora ? s.olharAte : 0L)
                .bandeiras(4, s.plantado, s.segmentos >= maxSeg && maxSeg > 0,
                        protegido(d), s.olharAte > agora, !d.item(ItemKit.PRECO))
                .valor(5, (int) Math.max(100L, (long) d.numero(MS_SEG)));
    }

    @Override
    public void visivel(ContextoDivino d, EstadoFirmeza s, VisivelDados out) {
        out.valor(0, s.segmentos)
                .bandeiras(1, s.plantado, s.olharAte > d.agoraMs());
    }

    private static int max(ContextoDivino d) {
        // The configured max is clamped to 0..10. For example, 12 gives 10 and -3 gives 0.
        return Math.max(0, Math.min(10, (int) d.numero(SEG_MAX)));
    }

    static boolean protegido(ContextoDivino d) {
        // Protection requires both the GRACA kit item and an active racial passive.
        return d.item(ItemKit.GRACA) && d.passivaRacialAtiva();
    }

    private static void gastar(ContextoDivino d, EstadoFirmeza s, int custo, int arg) {
        int perd = gastarSemEvento(d, s, custo);
        // The event fires only when at least one segment was actually lost.
        if (perd > 0) {
            d.evento(EV_FIRMEZA_GASTA, perd, arg);
        }
    }

    private static int gastarSemEvento(ContextoDivino d, EstadoFirmeza s, int custo) {
        if (custo <= 0 || congelada(d) || !d.item(ItemKit.PRECO) || protegido(d)) {
            return 0;
        }
        // The cost is capped at the segments held. For example, 1 segment against a cost of 2
        // loses 1.
        int perd = Math.min(custo, s.segmentos);
        s.segmentos -= perd;
        return perd;
    }

    /** Suprimido congela a Firmeza se {@code firmezaCongelaSuprimida≥0.5}. */
    static boolean congelada(ContextoDivino d) {
        // The default of 1.0 means suppression freezes Firmeza unless the config lowers it below
        // 0.5.
        return d.suprimido() && d.numero(CONGELA) >= 0.5;
    }
}
