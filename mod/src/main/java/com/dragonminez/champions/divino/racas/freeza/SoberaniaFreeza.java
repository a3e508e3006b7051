/*
 * Implements the Freeza clan mechanic: a tension valve, kept in micro-units, heats or cools at a
 * rate set by the current gear (1 to 4), and its zone adds damage bonuses. A tap of the gift
 * shifts gear, and the other gift action spends all tension on a charged Decree that hits up to a
 * few aimed targets. Per-player state lives in EstadoValvula. Steps, hits and gift use first call
 * integrar to charge elapsed time at the old rate, then change state and recompute taxa, so the
 * stored rate matches the current gear and tension. Speed, guard and posture effects go through
 * GanchosFreeza and are pushed only when their value changes.
 */
package com.dragonminez.champions.divino.racas.freeza;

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
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Mecânica do clã Freeza: uma válvula de tensão (0-100) controlada por marchas
 * e descarregada pelo Decreto.
 */
public final class SoberaniaFreeza implements MecanicaDivina<EstadoValvula>, TrocaLadoI<EstadoValvula> {

    /**
     * Panel layout id returned by esquemaPainel; painel fills slots 0 to 9 in this layout.
     */
    public static final int ESQUEMA = 1;

    /**
     * Event codes passed to divino.evento; the two int arguments of each are described where the
     * event is raised.
     */
    public static final int EV_MARCHA = 100;
    public static final int EV_DECRETO_INICIOU = 101;
    public static final int EV_DECRETO_DISPAROU = 102;
    public static final int EV_VAZAMENTO = 103;
    public static final int EV_ESFRIOU = 104;
    public static final int EV_ZONA = 105;
    public static final int EV_DECRETO_ERROU = 106;

    /** Teto da tensão em micro-unidades (100 pontos). */
    private static final long ESCALA = 100_000_000L;

    /** Taxa por marcha em tensão/s (índice 0 = marcha 1). */
    static final String[] TAXA = {"taxaMarcha1", "taxaMarcha2", "taxaMarcha3", "taxaMarcha4"};
    /** Bônus de dano causado por marcha. */
    static final String[] DANO = {"danoMarcha1", "danoMarcha2", "danoMarcha3", "danoMarcha4"};
    /** Velocidade aplicada por marcha. */
    static final String[] VEL = {"velocidadeMarcha1", "velocidadeMarcha2", "velocidadeMarcha3", "velocidadeMarcha4"};
    /**
     * Zone thresholds are in tension points (0-100). The bonuses are added to the gear damage
     * bonus in contribuirCausado.
     */
    static final String ZONA_DOURADA = "zonaDourada";
    static final String ZONA_CRITICA = "zonaCritica";
    static final String BONUS_DOURADA = "bonusZonaDourada";
    static final String BONUS_CRITICA = "bonusZonaCritica";
    /**
     * Graça in gear 1: COMPOSTURA is the damage-taken reduction and COMPOSTURA_POSTURA is the
     * posture regen factor. The factor is floored at 1.0 when applied.
     */
    static final String COMPOSTURA = "composturaRecebido";
    static final String COMPOSTURA_POSTURA = "composturaPostura";
    /** Janela mínima entre trocas de marcha, em milissegundos. */
    static final String TROCA_MS = "trocaIntervaloMs";
    /** Marcha a partir da qual o Preço tira a guarda. */
    static final String SEM_GUARDA = "marchaSemGuarda";
    /** Esfriamento por finalização, em pontos de tensão. */
    static final String FIN_ESFRIA = "finalizacaoEsfria";
    /**
     * Read as a boolean: 0.5 or more means a finisher does not cool the valve while the flow is
     * suppressed.
     */
    static final String FIN_NAO_SUP = "finalizacaoNaoEsfriaSuprimida";
    /**
     * Per-node cut to heating only. The total cut is capped at 0.5 in taxa.
     */
    static final String PODER_SUPRIMIDO = "poderSuprimidoPorNo";
    /**
     * Decree settings: minimum tension in points, charge and recharge in ms, damage multiplier
     * pieces, aim shape, target cap, per-target pass-through factor and ms between queued hits.
     */
    static final String D_MIN = "decretoTensaoMin";
    static final String D_CARGA = "decretoCargaMs";
    static final String D_RECARGA = "decretoRecargaMs";
    static final String D_RECARGA_2 = "decretoRecargaSegundoFator";
    static final String D_BASE = "decretoMultBase";
    static final String D_POR_TENSAO = "decretoMultPorTensao";
    static final String D_ALCANCE = "decretoAlcance";
    static final String D_LARGURA = "decretoLarguraBlocos";
    static final String D_ALVOS = "decretoAlvosMax";
    static final String D_ATRAVESSA = "decretoAtravessaFator";
    static final String D_ESPACO = "decretoEspacoAlvosMs";
    /**
     * Leak settings in ms: exhaustion time and form lock. The lock is raised to at least the
     * exhaustion time.
     */
    static final String V_EXAUSTO = "vazamentoExaustoMs";
    static final String V_RECARGA = "vazamentoRecargaMs";

    /**
     * Defaults for every numeric key. Each Par holds two values; Par.igual uses one value for
     * both. The map from Map.copyOf is unmodifiable.
     */
    private static final Map<String, DivinoConfig.Par> PADROES = padroes();

    private static Map<String, DivinoConfig.Par> padroes() {
        Map<String, DivinoConfig.Par> m = new LinkedHashMap<>();
        m.put(TAXA[0], DivinoConfig.Par.igual(-8.0));
        m.put(TAXA[1], DivinoConfig.Par.igual(1.5));
        m.put(TAXA[2], DivinoConfig.Par.igual(5.0));
        m.put(TAXA[3], DivinoConfig.Par.igual(12.0));
        m.put(DANO[0], DivinoConfig.Par.igual(0.0));
        m.put(DANO[1], new DivinoConfig.Par(0.05, 0.025));
        m.put(DANO[2], new DivinoConfig.Par(0.11, 0.055));
        m.put(DANO[3], new DivinoConfig.Par(0.18, 0.09));
        m.put(VEL[0], DivinoConfig.Par.igual(0.0));
        m.put(VEL[1], new DivinoConfig.Par(0.04, 0.02));
        m.put(VEL[2], new DivinoConfig.Par(0.08, 0.04));
        m.put(VEL[3], new DivinoConfig.Par(0.12, 0.06));
        m.put(ZONA_DOURADA, DivinoConfig.Par.igual(60.0));
        m.put(ZONA_CRITICA, DivinoConfig.Par.igual(90.0));
        m.put(BONUS_DOURADA, new DivinoConfig.Par(0.04, 0.02));
        m.put(BONUS_CRITICA, new DivinoConfig.Par(0.06, 0.03));
        m.put(COMPOSTURA, new DivinoConfig.Par(0.10, 0.05));
        m.put(COMPOSTURA_POSTURA, new DivinoConfig.Par(1.5, 1.3));
        m.put(TROCA_MS, DivinoConfig.Par.igual(250.0));
        m.put(SEM_GUARDA, DivinoConfig.Par.igual(4.0));
        m.put(FIN_ESFRIA, new DivinoConfig.Par(25.0, 15.0));
        m.put(FIN_NAO_SUP, DivinoConfig.Par.igual(1.0));
        m.put(PODER_SUPRIMIDO, DivinoConfig.Par.igual(0.03));
        m.put(D_MIN, DivinoConfig.Par.igual(25.0));
        m.put(D_CARGA, new DivinoConfig.Par(700.0, 900.0));
        m.put(D_RECARGA, new DivinoConfig.Par(18_000.0, 22_000.0));
        m.put(D_RECARGA_2, DivinoConfig.Par.igual(0.75));
        m.put(D_BASE, new DivinoConfig.Par(0.5, 0.3));
        m.put(D_POR_TENSAO, new DivinoConfig.Par(0.025, 0.012));
        m.put(D_ALCANCE, new DivinoConfig.Par(16.0, 14.0));
        m.put(D_LARGURA, new DivinoConfig.Par(1.2, 1.0));
        m.put(D_ALVOS, new DivinoConfig.Par(3.0, 2.0));
        m.put(D_ATRAVESSA, DivinoConfig.Par.igual(0.8));
        m.put(D_ESPACO, DivinoConfig.Par.igual(160.0));
        m.put(V_EXAUSTO, new DivinoConfig.Par(5_000.0, 3_000.0));
        m.put(V_RECARGA, new DivinoConfig.Par(30_000.0, 20_000.0));
        return Map.copyOf(m);
    }

    /**
     * Each MecanicaDivina/TrocaLadoI hook receives the per-player EstadoValvula created by
     * novoEstado.
     */
    @Override public RacaDivina raca() { return RacaDivina.CLA_FREEZA; }
    @Override public int esquemaPainel() { return ESQUEMA; }
    @Override public Map<String, DivinoConfig.Par> numerosPadrao() { return PADROES; }

    @Override
    public EstadoValvula novoEstado(ContextoDivino divino) { return new EstadoValvula(); }

    // =====================================================================
    // GANCHOS
    // =====================================================================

    /**
     * Os ganchos pelo contexto; inertes onde não há jogador nem mira.
     */
    static GanchosFreeza ganchos(ContextoDivino divino) {
        // A context that implements the hooks itself is used directly. A context with no player
        // and no aim hook gets the inert NENHUM, so effects and aiming do nothing. Anything else
        // goes through the server bridge singleton.
        if (divino instanceof GanchosFreeza g) return g;
        if (divino.jogador() == null && !divino.tem(ContextoDivino.Gancho.MIRA)) return GanchosFreeza.NENHUM;
        return PonteServidor.INSTANCIA;
    }

    // =====================================================================
    // CICLO DE VIDA
    // =====================================================================

    @Override
    public void aoTransformar(ContextoDivino divino, EstadoValvula estado) {
        // tAgora is the integration start, so time before the transformation is never charged.
        estado.tAgora = divino.agoraMs();
        // Bem no passado: a primeira troca de marcha nunca é barrada pela janela.
        estado.ultimaTrocaMs = -2_305_843_009_213_693_952L;
        // Control nodes are read here, on world change and on restore, but not on every step.
        estado.nosControle = nos(divino);
        estado.taxa = taxa(divino, estado);
        aplicarGanchos(divino, estado);
    }

    /**
     * Order per step: charge elapsed time, check for a leak, update the zone, resolve a due
     * Decree, release one queued hit, and refresh effects. A leak cancels the Decree before the
     * Decree check runs.
     */
    @Override
    public void aoPasso(ContextoDivino divino, EstadoValvula estado, long tempoPasso) {
        long agora = divino.agoraMs();
        integrar(divino, estado, agora);

        // Vazamento: Preço ativo e a válvula chegou ao teto.
        if (!estado.vazou && estado.tensao >= ESCALA && divino.item(ItemKit.PRECO)) {
            vazar(divino, estado);
        }

        // Subida de zona gera evento.
        int zAgora = zona(divino, estado);
        // The event fires only when the zone rises (0→1, 1→2 or 0→2). Drops update the stored zone
        // silently.
        if (zAgora > estado.zona) divino.evento(EV_ZONA, zAgora, 0);
        estado.zona = zAgora;

        // Decreto carregado: dispara quando o temporizador vence. Com o fluxo
        // suprimido a carga é cancelada e a tensão volta.
        if (estado.decretoAte > 0 && agora >= estado.decretoAte) {
            if (divino.suprimido()) cancelarDecreto(divino, estado);
            else disparar(divino, estado, agora);
        }

        // Rajada em curso: um alvo por passo, no espaçamento curto.
        if (!estado.filaAlvos.isEmpty()) drenarFila(divino, estado, agora);
        aplicarGanchos(divino, estado);
    }

    /** Integra o último intervalo na TAXA que vigorava e fixa a taxa nova. */
    static void integrar(ContextoDivino divino, EstadoValvula estado, long agora) {
        // dt is clamped to 0..1000 ms. A clock going backwards charges nothing, and a gap of 3 s
        // is charged as 1 s. For example, gear 4 at 12000 micro/ms over a clamped 1000 ms adds
        // 12_000_000, which is 12 points. The result is clamped to 0..ESCALA.
        long dt = Math.max(0, Math.min(1000, agora - estado.tAgora));
        if (dt > 0 && estado.taxa != 0 && !divino.suprimido()) {
            estado.tensao = Math.max(0, Math.min(ESCALA, estado.tensao + estado.taxa * dt));
        }
        estado.tAgora = agora;
        // The new rate is what the next call to integrar charges, so it must be recomputed after
        // every tension or gear change.
        estado.taxa = taxa(divino, estado);
    }

    /**
     * Taxa de tensão em micro-unidades/ms pela marcha atual. Zero com vazamento,
     * fluxo suprimido, ou quando a tensão já está no limite na direção da taxa.
     */
    static long taxa(ContextoDivino divino, EstadoValvula estado) {
        if (estado.vazou || divino.suprimido()) return 0L;
        // The configured rate is in points per second, and ×1000 gives micro-units per ms. For
        // example, 12 points/s becomes 12_000_000 micro/s, which is 12_000 micro/ms. Gear 1
        // defaults to -8.0, so it cools at -8000 micro/ms.
        double porSegundo = divino.numero(TAXA[marcha(estado) - 1]);
        long micropor = Math.round(porSegundo * 1000.0);
        if (micropor > 0) {
            // Nós de controle reduzem só o aquecimento, no máximo pela metade.
            double corte = Math.max(0, Math.min(0.5, estado.nosControle * divino.numero(PODER_SUPRIMIDO)));
            micropor = Math.round(micropor * (1.0 - corte));
            // No teto não aquece mais.
            if (estado.tensao >= ESCALA) return 0L;
        } else if (micropor < 0 && estado.tensao <= 0) {
            // A cooling rate at zero tension becomes 0, so the panel shows a stopped valve instead
            // of a countdown.
            return 0L;
        }
        return micropor;
    }

    private static int marcha(EstadoValvula estado) {
        // Clamps the stored gear to 1..4. Array lookups use marcha - 1, so this keeps the TAXA,
        // DANO and VEL indexes in range.
        return Math.max(1, Math.min(4, estado.marcha));
    }

    /** Zona de tensão: 0 morna, 1 Dourada, 2 Crítica. */
    static int zona(ContextoDivino divino, EstadoValvula estado) {
        // Both checks use >=. With the defaults, 60.0 points is Dourada and 90.0 is Crítica.
        double pontos = estado.pontos();
        if (pontos >= divino.numero(ZONA_CRITICA)) return 2;
        if (pontos >= divino.numero(ZONA_DOURADA)) return 1;
        return 0;
    }

    /** Nós de controle de poder, entre 0 e 5; 0 se os ganchos falharem. */
    private static int nos(ContextoDivino divino) {
        try {
            // Linkage errors are caught as well, so a missing hook implementation counts as zero
            // nodes instead of aborting the call.
            return Math.max(0, Math.min(5, ganchos(divino).nosControleDePoder(divino)));
        } catch (RuntimeException | LinkageError ausente) {
            return 0;
        }
    }

    private static void vazar(ContextoDivino divino, EstadoValvula estado) {
        // vazou zeroes taxa and blocks the gift, gear effects, visibility and finisher cooling.
        // precoAtivo reports it as true.
        estado.vazou = true;
        estado.taxa = 0;
        long exausto = Math.max(0, (long) divino.numero(V_EXAUSTO));
        long recarga = Math.max(exausto, (long) divino.numero(V_RECARGA));
        // O Decreto é cancelado junto.
        cancelarDecreto(divino, estado);
        // Arguments are the lock and the exhaustion time in whole seconds. With defaults 30000 and
        // 5000 ms they are 30 and 5.
        divino.evento(EV_VAZAMENTO, (int) (recarga / 1000), (int) (exausto / 1000));
        ganchos(divino).exaurir(divino, exausto);
        divino.bloquearForma(recarga);
        // The form lock is set before the form is ended.
        divino.encerrarForma("vazamento");
    }

    // =====================================================================
    // GANCHOS DE COMBATE
    // =====================================================================

    @Override
    public void contribuirCausado(ContextoDivino divino, EstadoValvula estado,
                                  GolpeDivino golpe, PedidosDano pedidos) {
        // Golpes da própria mecânica não recebem o bônus de marcha.
        if (golpe.daMecanica()) return;
        // Atualiza a tensão antes de ler a zona.
        integrar(divino, estado, divino.agoraMs());
        // The second argument picks the pvp or non-pvp value of the pair. For example, with the
        // first defaults, gear 3 in the Dourada zone gives 0.11 + 0.04 = 0.15, tagged
        // "marcha3/zona1". Gear 1 has no bonus outside a zone, so no request is made.
        double base = divino.numero(DANO[marcha(estado) - 1], golpe.pvp());
        int zona = zona(divino, estado);
        if (zona == 2) base += divino.numero(BONUS_CRITICA, golpe.pvp());
        else if (zona == 1) base += divino.numero(BONUS_DOURADA, golpe.pvp());
        if (base > 0) pedidos.causado(base, "marcha" + marcha(estado) + (zona > 0 ? "/zona" + zona : ""));
    }

    @Override
    public void contribuirRecebido(ContextoDivino divino, EstadoValvula estado,
                                   GolpeDivino golpe, PedidosDano pedidos) {
        // Marcha 1 com Graça reduz o dano recebido.
        if (marcha(estado) == 1 && divino.item(ItemKit.GRACA)) {
            // The request is negative, so it lowers damage taken (default 0.10 or 0.05 depending
            // on pvp).
            pedidos.recebido(-divino.numero(COMPOSTURA, golpe.pvp()), "compostura");
        }
    }

    @Override
    public void aoAcertar(ContextoDivino divino, EstadoValvula estado, GolpeDivino golpe) {
        // Finalização esfria a válvula; suprimido, só se a config permitir.
        if (golpe.tipo() != TipoGolpe.FINALIZACAO || golpe.daMecanica() || estado.vazou) return;
        // Ordinary finishers only. Mechanic hits, a leaked valve and, with the default setting, a
        // suppressed flow are all ignored.
        if (divino.suprimido() && divino.numero(FIN_NAO_SUP) >= 0.5) return;
        integrar(divino, estado, divino.agoraMs());
        long antes = estado.tensao;
        // Pontos (0-100) → micro-unidades.
        long esfria = Math.round(Math.max(0, divino.numero(FIN_ESFRIA, golpe.pvp())) * (ESCALA / 100.0));
        estado.tensao = Math.max(0, estado.tensao - esfria);
        estado.taxa = taxa(divino, estado);
        // The event carries the whole points actually removed. For example, 10 points of tension
        // hit by a 25-point cooling reports 10.
        if (antes > estado.tensao) divino.evento(EV_ESFRIOU, (int) ((antes - estado.tensao) / 1_000_000L), 0);
    }

    // =====================================================================
    // DOM — a marcha e o Decreto
    // =====================================================================

    /** A troca de marcha (TOQUE) ignora a recarga do dom. */
    @Override
    public boolean domRespeitaRecarga(DomEntrada.Acao acao) {
        // A gear shift returns usado(0L) and skips the gift recharge. Only the Decree starts a
        // recharge.
        return acao != DomEntrada.Acao.TOQUE;
    }

    @Override
    public ResultadoDom aoUsarDom(ContextoDivino divino, EstadoValvula estado,
                                  DomEntrada.Acao acao, int direcao) {
        // A leaked valve refuses both actions silently.
        if (estado.vazou) return ResultadoDom.NADA;
        long agora = divino.agoraMs();
        // Charges time at the old gear before any shift or Decree changes the rate.
        integrar(divino, estado, agora);
        if (acao == DomEntrada.Acao.TOQUE) {
            return trocarMarcha(divino, estado, agora, direcao);
        }
        return decreto(divino, estado, agora);
    }

    private static ResultadoDom trocarMarcha(ContextoDivino divino, EstadoValvula estado, long agora, int direcao) {
        // Janela mínima entre trocas.
        if (agora - estado.ultimaTrocaMs < (long) divino.numero(TROCA_MS)) return ResultadoDom.NADA;
        int atual = marcha(estado);
        // Direção 2 desce a marcha; qualquer outra sobe.
        int nova = direcao == 2 ? atual - 1 : atual + 1;
        // Out-of-range shifts are refused without touching ultimaTrocaMs, so the window is not
        // restarted.
        if (nova < 1) return ResultadoDom.recusado("marcha_min");
        if (nova > 4) return ResultadoDom.recusado("marcha_max");
        estado.marcha = nova;
        estado.ultimaTrocaMs = agora;
        estado.taxa = taxa(divino, estado);
        aplicarGanchos(divino, estado);
        // The event arguments are the new gear and the previous gear.
        divino.evento(EV_MARCHA, nova, atual);
        return ResultadoDom.usado(0L);
    }

    private static ResultadoDom decreto(ContextoDivino divino, EstadoValvula estado, long agora) {
        // A Decree is refused while one is charging or its hit queue still has targets.
        if (estado.decretoAte > 0 || !estado.filaAlvos.isEmpty()) return ResultadoDom.recusado("ativo");
        // Exige a tensão mínima.
        if (estado.tensao < Math.round(divino.numero(D_MIN) * (ESCALA / 100.0))) {
            return ResultadoDom.recusado("tensao");
        }
        // Toda a tensão vira carga do Decreto, e a recarga começa aqui.
        estado.decretoGasto = estado.tensao;
        estado.tensao = 0;
        estado.taxa = taxa(divino, estado);
        // The charge is at least 50 ms, so decretoAte is always later than now and stays > 0 as
        // the "charging" marker. The event reports the spent tension in whole points.
        estado.decretoAte = agora + Math.max(50, (long) divino.numero(D_CARGA));
        divino.evento(EV_DECRETO_INICIOU, (int) (estado.decretoGasto / 1_000_000L), 0);
        // Kit de nível 2 ou mais encurta a recarga.
        double recarga = divino.numero(D_RECARGA);
        // The factor is clamped to 0..1. For example, an 18000 ms recharge at kit level 2 becomes
        // 13500 ms.
        if (divino.nivelKit() >= 2) recarga *= Math.max(0, Math.min(1, divino.numero(D_RECARGA_2)));
        return ResultadoDom.usado(Math.round(recarga));
    }

    private static void disparar(ContextoDivino divino, EstadoValvula estado, long agora) {
        // Reads the spent tension in points before both fields are cleared.
        double pontos = estado.decretoGasto / 1E06;
        estado.decretoAte = 0;
        estado.decretoGasto = 0;

        List<GanchosFreeza.AlvoMira> alvos = ganchos(divino).alvosNaMira(
                divino, divino.numero(D_ALCANCE), divino.numero(D_LARGURA), (int) divino.numero(D_ALVOS));
        // Sem alvo, a carga se perde e só o evento de erro é emitido.
        if (alvos == null || alvos.isEmpty()) {
            // On a miss the spent tension is not refunded.
            divino.evento(EV_DECRETO_ERROU, (int) pontos, 0);
            return;
        }

        int max = Math.max(1, (int) divino.numero(D_ALVOS));
        double perdaAcumulada = 1.0;
        int golpeados = 0;
        double multiplicador0 = 0;
        List<ContextoDivino.AlvoGolpe> lista = new ArrayList<>();
        for (GanchosFreeza.AlvoMira alvo : alvos) {
            if (golpeados >= max) break;
            // Each hit's multiplier is (base + per-point × points) times the pass-through factors
            // of the earlier targets. For example, 80 points with base 0.5 and per-point 0.025
            // gives 2.5, then 2.0 after a factor of 0.8, then 1.6. The loop stops at max targets.
            double mult = (divino.numero(D_BASE, alvo.jogador())
                    + divino.numero(D_POR_TENSAO, alvo.jogador()) * pontos) * perdaAcumulada;
            if (golpeados == 0) multiplicador0 = mult;
            estado.filaAlvos.add(alvo.id());
            estado.filaMult.add(mult);
            lista.add(new ContextoDivino.AlvoGolpe(alvo.id(), mult));
            perdaAcumulada *= Math.max(0, Math.min(1, divino.numero(D_ATRAVESSA, alvo.jogador())));
            golpeados++;
        }
        // O evento leva o multiplicador do primeiro alvo, em centésimos.
        estado.proximoAlvoMs = agora;
        estado.decretoAcertos = golpeados;
        // For example, a first-target multiplier of 2.5 is sent as 250.
        divino.evento(EV_DECRETO_DISPAROU, golpeados, (int) Math.round(multiplicador0 * 100));
        double alcance = divino.numero(D_ALCANCE) + 1.0;
        // Se o lote foi aceito de uma vez, a fila não é usada.
        if (divino.golpearLote(lista, TipoGolpe.KI, "decreto", alcance)) {
            estado.filaAlvos.clear();
            estado.filaMult.clear();
            return;
        }
        // If the batch is not accepted, the first target is hit now, and aoPasso releases the rest
        // one per step at the configured spacing.
        drenarFila(divino, estado, agora);
    }

    /** Solta um alvo da rajada por vez, no espaçamento configurado. */
    private static void drenarFila(ContextoDivino divino, EstadoValvula estado, long agora) {
        // Only one target per call. The two queues are polled together, so each id stays paired
        // with its multiplier.
        if (agora < estado.proximoAlvoMs || estado.filaAlvos.isEmpty()) return;
        UUID id = estado.filaAlvos.poll();
        Double mult = estado.filaMult.poll();
        if (id != null && mult != null && mult > 0) {
            divino.golpear(id, mult, TipoGolpe.KI, "decreto", divino.numero(D_ALCANCE) + 1.0);
        }
        // A spacing of 0 still releases at most one hit per step.
        estado.proximoAlvoMs = agora + Math.max(0, (long) divino.numero(D_ESPACO));
    }

    private static void cancelarDecreto(ContextoDivino divino, EstadoValvula estado) {
        // The tension refund applies only while charging. A queue of hits already fired is just
        // dropped.
        if (estado.decretoAte > 0) {
            // A tensão da carga volta, mantida abaixo do teto.
            estado.tensao = Math.min(ESCALA - 1, estado.tensao + estado.decretoGasto);
            estado.decretoAte = 0;
            estado.decretoGasto = 0;
            estado.taxa = taxa(divino, estado);
        }
        estado.filaAlvos.clear();
        estado.filaMult.clear();
    }

    // =====================================================================
    // TROCA DE MUNDO E DE LADO
    // =====================================================================

    @Override
    public void aoTrocarMundo(ContextoDivino divino, EstadoValvula estado) {
        // Changing worlds cancels a pending Decree with a refund and re-reads the control nodes.
        integrar(divino, estado, divino.agoraMs());
        cancelarDecreto(divino, estado);
        estado.nosControle = nos(divino);
        estado.taxa = taxa(divino, estado);
    }

    /** O Preço está ativo enquanto a válvula estiver vazada. */
    @Override
    public boolean precoAtivo(ContextoDivino divino, EstadoValvula estado) {
        return estado.vazou;
    }

    @Override
    public void aoGuardar(ContextoDivino divino, EstadoValvula estado, double proporcao) {
        // Integra o tempo ativo, cancela a carga (devolvendo a tensão) e corta a
        // reserva; os efeitos aplicados no jogador são desfeitos.
        integrar(divino, estado, divino.agoraMs());
        cancelarDecreto(divino, estado);
        long antes = estado.tensao;
        // PerdaLado.fica gives the tension kept for this proportion. The difference is kept in
        // tensaoPerdida so devolverPerda can return a share of it.
        estado.tensao = (long) Math.floor(PerdaLado.fica(antes, proporcao));
        estado.tensaoPerdida = antes - estado.tensao;
        estado.taxa = taxa(divino, estado);
        GanchosFreeza g = ganchos(divino);
        // Effects are reset to neutral (speed 0, guard on, regen 1.0) so nothing stays on the
        // player while the state is stored.
        if (estado.velAplicada != 0.0) g.velocidade(divino, 0.0);
        if (estado.guardaAplicada) g.guardaDesligada(divino, false);
        if (estado.regenAplicada != 1.0) g.regenPostura(divino, 1.0);
        estado.velAplicada = 0.0;
        estado.guardaAplicada = false;
        estado.regenAplicada = 1.0;
    }

    @Override
    public boolean aoRestaurar(ContextoDivino divino, EstadoValvula estado, long decorrido) {
        estado.nosControle = nos(divino);
        long taxa = taxa(divino, estado);
        // Only cooling is applied for the time away, using the rate at the stored tension. For
        // example, gear 1 at -8000 micro/ms over 5000 ms removes 40 points, floored at 0. Heating
        // is never charged for this time.
        if (taxa < 0) estado.tensao = Math.max(0, estado.tensao + taxa * Math.max(0, decorrido));
        estado.tAgora = divino.agoraMs();
        estado.taxa = taxa(divino, estado);
        estado.zona = zona(divino, estado);
        // Resetting the applied markers to neutral makes aplicarGanchos re-send every non-neutral
        // effect, since it pushes only values that differ from these markers.
        estado.velAplicada = 0.0;
        estado.guardaAplicada = false;
        estado.regenAplicada = 1.0;
        aplicarGanchos(divino, estado);
        return true;
    }

    @Override
    public void devolverPerda(ContextoDivino divino, EstadoValvula estado, double proporcao) {
        // Returns the PerdaLado.fracao share of the stored loss, capped below ESCALA like a Decree
        // refund. The loss record is then cleared.
        long perdido = (long) Math.floor(estado.tensaoPerdida * PerdaLado.fracao(proporcao));
        estado.tensao = Math.min(ESCALA - 1, estado.tensao + perdido);
        estado.tensaoPerdida = 0;
        estado.taxa = taxa(divino, estado);
        estado.zona = zona(divino, estado);
    }

    /** Zera decreto e tensão e desfaz os efeitos aplicados no jogador. */
    @Override
    public void aoDestransformar(ContextoDivino divino, EstadoValvula estado, MotivoFim motivo) {
        // Gear and vazou are not touched here. Only the tension, the Decree and the player effects
        // are reset.
        estado.filaAlvos.clear();
        estado.filaMult.clear();
        estado.decretoAte = 0;
        estado.decretoGasto = 0;
        estado.tensao = 0;
        estado.taxa = 0;
        GanchosFreeza g = ganchos(divino);
        if (estado.velAplicada != 0.0) g.velocidade(divino, 0.0);
        if (estado.guardaAplicada) g.guardaDesligada(divino, false);
        if (estado.regenAplicada != 1.0) g.regenPostura(divino, 1.0);
        estado.velAplicada = 0.0;
        estado.guardaAplicada = false;
        estado.regenAplicada = 1.0;
    }

    // =====================================================================
    // EFEITOS NO JOGADOR
    // =====================================================================

    private static void aplicarGanchos(ContextoDivino divino, EstadoValvula estado) {
        // Vazada ou suprimida: nenhum efeito de marcha.
        boolean bloqueada = divino.suprimido() || estado.vazou;
        GanchosFreeza g = ganchos(divino);

        // Speed is floored at 0. With the first defaults, gear 4 gives 0.12.
        double velocidade = bloqueada ? 0.0 : Math.max(0, divino.numero(VEL[marcha(estado) - 1]));
        boolean semGuarda = !bloqueada && semGuarda(divino, estado);
        double regen = !bloqueada && marcha(estado) == 1 && divino.item(ItemKit.GRACA)
                ? Math.max(1.0, divino.numero(COMPOSTURA_POSTURA)) : 1.0;

        // Each hook is called only when its value changes, so calling this on every step is cheap
        // and sends nothing repeated.
        if (velocidade != estado.velAplicada) {
            estado.velAplicada = velocidade;
            g.velocidade(divino, velocidade);
        }
        if (semGuarda != estado.guardaAplicada) {
            estado.guardaAplicada = semGuarda;
            g.guardaDesligada(divino, semGuarda);
        }
        if (regen != estado.regenAplicada) {
            estado.regenAplicada = regen;
            g.regenPostura(divino, regen);
        }
    }

    private static boolean semGuarda(ContextoDivino divino, EstadoValvula estado) {
        // With Preço and the default threshold of 4.0, only gear 4 drops the guard.
        return divino.item(ItemKit.PRECO) && marcha(estado) >= (int) divino.numero(SEM_GUARDA);
    }

    // =====================================================================
    // PERCEPÇÃO
    // =====================================================================

    @Override
    public void visivel(ContextoDivino divino, EstadoValvula estado, VisivelDados visivel) {
        // Nada é exibido com a válvula vazada.
        if (estado.vazou) return;
        // Slots: 0 gear, 1 stored zone, 2 flags for Decree charging and guard dropped.
        visivel.valor(0, marcha(estado))
                .valor(1, estado.zona)
                .bandeiras(2, estado.decretoAte > 0, estado.guardaAplicada);
    }

    @Override
    public void painel(ContextoDivino divino, EstadoValvula estado, PainelDados painel) {
        painel.valor(0, marcha(estado));
        // Parada: mostra a tensão; em movimento: o prazo até o teto ou o zero.
        if (estado.taxa == 0) {
            // A stopped valve shows tension in tenths of a point. For example, 62_500_000 is shown
            // as 625.
            painel.valor(1, (int) (estado.tensao / 100_000L))
                    .prazo(2, 0).valor(3, 0);
        } else {
            long alvo = estado.taxa > 0 ? ESCALA - estado.tensao : estado.tensao;
            // Time in ms until the ceiling or zero. For example, 40 points heating at 12000
            // micro/ms gives 60_000_000 / 12000 = 5000 ms after tAgora. The minimum of 1 keeps the
            // deadline after tAgora. Slot 3 shows the raw rate.
            long faltam = alvo / Math.abs(estado.taxa);
            painel.valor(1, 0).prazo(2, estado.tAgora + Math.max(1, faltam)).valor(3, (int) estado.taxa);
        }
        painel.prazo(4, estado.decretoAte);
        // The flags are computed the same way as in aplicarGanchos, so the panel matches the
        // effects actually applied.
        boolean bloqueada = divino.suprimido() || estado.vazou;
        painel.bandeiras(5, estado.decretoAte > 0, !bloqueada && semGuarda(divino, estado),
                !bloqueada && marcha(estado) == 1 && divino.item(ItemKit.GRACA), divino.item(ItemKit.PRECO));
        // Slots 6 to 9 send the zone thresholds, the charge time and the minimum Decree tension,
        // so the client can draw markers.
        painel.valor(6, (int) divino.numero(ZONA_DOURADA)).valor(7, (int) divino.numero(ZONA_CRITICA))
                .valor(8, (int) divino.numero(D_CARGA)).valor(9, (int) Math.round(divino.numero(D_MIN)));
    }
}
