/*
 * Runs an orb mechanic for one race, keeping all progress in an EstadoOrbes that the host passes
 * to the ao* hooks on ticks, hits, posture breaks, defeats, gift use and side changes. Orbs are
 * earned from time spent in combat, from breaking a target's posture and from defeats. They are
 * spent by a released gift (regenerar) or, after a held gift opens the wish wheel on a full stock,
 * by escolher. The guard wish reserve is offered as a shield in contribuirRecebido and debited in
 * aoResolverRecebido. Each stock change calls atualizarDreno, which pushes the drain factor to the
 * host.
 */
package com.dragonminez.champions.divino.racas.namekian;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DivinoTetos;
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

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Mecânica Namekusei-jin: Sistema de Orbes
 */
public final class SeteOrbes implements MecanicaDivina<EstadoOrbes>, TrocaLadoI<EstadoOrbes> {


    /**
     * Returned by esquemaPainel to identify the layout that painel fills using the P_ slot indices
     * below.
     */
    public static final int ESQUEMA = 1;

    /**
     * Event codes passed first to divino.evento. The two numbers after the code vary by event:
     * EV_ORBE sends the new count and an ORIGEM_ code, and EV_RODA_FECHOU sends a FECHA_ reason
     * and zero.
     */
    public static final int EV_ORBE = 100;
    public static final int EV_REGENEROU = 101;
    public static final int EV_RODA_ABRIU = 102;
    public static final int EV_DESEJO = 103;
    public static final int EV_ESTILHACOU = 104;
    public static final int EV_RODA_FECHOU = 105;
    public static final int EV_GUARDA_ACABOU = 106;

    /**
     * Origin codes sent with EV_ORBE, from aoPasso, aoQuebrarPostura and aoDerrotar respectively.
     */
    public static final int ORIGEM_TEMPO = 0;
    public static final int ORIGEM_POSTURA = 1;
    public static final int ORIGEM_DERROTA = 2;

    /**
     * Wish codes. aoUsarDom maps selections 1, 3 and 4 to these, while selection 2 cancels the
     * wheel.
     */
    public static final int DESEJO_PODER = 0;
    public static final int DESEJO_VIDA = 1;
    public static final int DESEJO_GUARDA = 2;

    /**
     * Reasons that fecharRoda reports with EV_RODA_FECHOU.
     */
    public static final int FECHA_TEMPO = 0;
    public static final int FECHA_CANCELOU = 1;
    public static final int FECHA_FALTARAM_ORBES = 2;
    public static final int FECHA_SELO = 3;
    public static final int FECHA_MUNDO = 4;

    /**
     * Slot indices written by painel. P_BANDEIRAS holds six flags, whose order is given by the B_
     * constants.
     */
    public static final int P_ORBES = 0;
    public static final int P_MAX = 1;
    public static final int P_PROXIMA = 2;
    public static final int P_RODA = 3;
    public static final int P_PODER = 4;
    public static final int P_GUARDA = 5;
    public static final int P_GUARDA_CAP = 6;
    public static final int P_DRENO = 7;
    public static final int P_BANDEIRAS = 8;
    public static final int P_PRECO_POSTURA = 9;
    public static final int P_RODA_DURACAO = 10;
    public static final int P_INTERVALO = 11;

    /**
     * Flag positions at P_BANDEIRAS, in the same order as the arguments passed to bandeiras in
     * painel.
     */
    public static final int B_COMBATE = 0;
    public static final int B_POSTURA = 1;
    public static final int B_DESEJO_PRONTO = 2;
    public static final int B_PODER = 3;
    public static final int B_GUARDA = 4;
    public static final int B_RODA = 5;


    /**
     * Keys read through divino.numero. Each one has a default entry in PADROES.
     */
    static final String ORBES_MAX = "orbesMax";
    static final String ORBES_INICIAIS = "orbesIniciais";
    static final String ORBE_INTERVALO = "orbeIntervaloMs";
    static final String ORBE_COMBATE = "orbeCombateMs";
    static final String GANHO_POSTURA = "orbeGanhoPostura";
    static final String GANHO_DERROTA = "orbeGanhoDerrota";
    static final String CREDITO_ALVO = "orbeCreditoAlvoMs";
    static final String SONDA = "posturaSondaMs";
    static final String POSTURA_DEDUP = "posturaDedupMs";

    /**
     * The posture price is charged only while ItemKit.PRECO is held. The two drain numbers feed
     * atualizarDreno.
     */
    static final String PRECO_POSTURA = "precoPosturaOrbes";
    static final String DRENO_ORBE = "drenoPorOrbe";
    static final String DRENO_MAX = "drenoMax";

    /**
     * Used by graca: the heal per orb per second and the accumulation period before each heal.
     */
    static final String GRACA_ORBE = "gracaPorOrbe";
    static final String GRACA_PULSO = "gracaPulsoMs";

    /**
     * Cost, heal and cooldown of regenerar, plus the search radius and ally count that aliados
     * uses.
     */
    static final String REGEN_CUSTO = "regenCusto";
    static final String REGEN_MULT = "regenMult";
    static final String REGEN_RECARGA = "regenRecargaMs";
    static final String GRUPO_RAIO = "grupoRaio";
    static final String GRUPO_MAX = "grupoMax";
    static final String REGEN_ALIADO = "regenAliadoFator";

    /**
     * Wheel duration, wish cooldown and the amounts for the power, life and guard wishes. The
     * ALIADO factors scale what allies receive.
     */
    static final String RODA_MS = "rodaMs";
    static final String DESEJO_RECARGA = "desejoRecargaMs";
    static final String PODER_BONUS = "poderBonus";
    static final String PODER_MS = "poderMs";
    static final String PODER_ALIADO = "poderAliadoFator";
    static final String VIDA_MULT = "vidaMult";
    static final String VIDA_ALIADO = "vidaAliadoFator";
    static final String GUARDA_FRACAO = "guardaFracao";
    static final String GUARDA_CAP = "guardaCapacidade";
    static final String GUARDA_MS = "guardaMs";
    static final String GUARDA_ALIADO = "guardaAliadoFator";

    /**
     * Tabela padrão dos números do Namekusei-jin.
     */
    private static final Map<String, DivinoConfig.Par> PADROES = padroes();

    /**
     * Fills an insertion-ordered map and returns an immutable copy. Entries built with Par.igual
     * take a single value, and the others take two.
     */
    private static Map<String, DivinoConfig.Par> padroes() {
        Map<String, DivinoConfig.Par> p = new LinkedHashMap<>();
        // Estoque de orbes.
        p.put(ORBES_MAX,          DivinoConfig.Par.igual(7));
        p.put(ORBES_INICIAIS,     DivinoConfig.Par.igual(1));
        p.put(ORBE_INTERVALO,     new DivinoConfig.Par(8000, 12000));
        p.put(ORBE_COMBATE,       DivinoConfig.Par.igual(10000));
        p.put(GANHO_POSTURA,      DivinoConfig.Par.igual(1));
        p.put(GANHO_DERROTA,      DivinoConfig.Par.igual(1));
        // Janela do crédito por alvo.
        p.put(CREDITO_ALVO,       DivinoConfig.Par.igual(5000));
        p.put(SONDA,              DivinoConfig.Par.igual(250));
        // Duas leituras "quebrada" coladas contam como o mesmo estilhaço.
        p.put(POSTURA_DEDUP,      DivinoConfig.Par.igual(1500));

        // Consumo e dreno.
        p.put(PRECO_POSTURA,      DivinoConfig.Par.igual(3));
        p.put(DRENO_ORBE,         DivinoConfig.Par.igual(0.14D));
        p.put(DRENO_MAX,          DivinoConfig.Par.igual(2.0D));

        p.put(GRACA_ORBE,         new DivinoConfig.Par(0.05D, 0.02D));
        p.put(GRACA_PULSO,        DivinoConfig.Par.igual(1000));

        p.put(REGEN_CUSTO,        DivinoConfig.Par.igual(1));
        p.put(REGEN_MULT,         new DivinoConfig.Par(1.5D, 0.6D));
        p.put(REGEN_RECARGA,      new DivinoConfig.Par(1500, 2500));
        p.put(GRUPO_RAIO,         new DivinoConfig.Par(16.0D, 10.0D));
        p.put(GRUPO_MAX,          DivinoConfig.Par.igual(4));
        p.put(REGEN_ALIADO,       DivinoConfig.Par.igual(0.5D));

        p.put(RODA_MS,            new DivinoConfig.Par(6000, 4000));
        p.put(DESEJO_RECARGA,     DivinoConfig.Par.igual(3000));
        p.put(PODER_BONUS,        new DivinoConfig.Par(0.20D, 0.10D));
        p.put(PODER_MS,           new DivinoConfig.Par(12000, 8000));
        p.put(PODER_ALIADO,       DivinoConfig.Par.igual(0.6D));
        p.put(VIDA_MULT,          new DivinoConfig.Par(8.0D, 2.5D));
        p.put(VIDA_ALIADO,        DivinoConfig.Par.igual(0.5D));
        p.put(GUARDA_FRACAO,      new DivinoConfig.Par(0.7D, 0.5D));
        p.put(GUARDA_CAP,         new DivinoConfig.Par(4.0D, 1.2D));
        p.put(GUARDA_MS,          new DivinoConfig.Par(8000, 5000));
        p.put(GUARDA_ALIADO,      DivinoConfig.Par.igual(0.5D));

        // Map.copyOf returns an unmodifiable map, so numerosPadrao can hand out the same instance
        // on every call without callers altering it.
        return Map.copyOf(p);
    }


    /**
     * DECIMAL64 gives 16 significant digits to the BigDecimal shield multiplication and to the
     * absorbed-fraction division.
     */
    private static final MathContext MC = MathContext.DECIMAL64;
    // Por quanto tempo a bandeira de postura quebrada fica visível no painel.
    private static final long POSTURA_VISIVEL_MS = 2000L;

    /**
     * May be null. In that case aoAcertar never credits posture breaks from hits, and
     * sondarPostura never polls.
     */
    private final LeitorPostura leitor;

    /**
     * Construtor padrão: usa o leitor padrão.
     */
    @Deprecated
    public SeteOrbes() {
        this(LeitorPostura.PADRAO);
    }

    /**
     * @param leitor leitor da barra de postura (pode ser nulo: sem sonda).
     */
    public SeteOrbes(LeitorPostura leitor) {
        this.leitor = leitor;
    }

    @Override public RacaDivina raca() { return RacaDivina.NAMEKUSEIJIN; }
    @Override public int esquemaPainel() { return ESQUEMA; }
    @Override public Map<String, DivinoConfig.Par> numerosPadrao() { return PADROES; }

    @Override
    public EstadoOrbes novoEstado(ContextoDivino divino) {
        // Starts from a fresh state; the initial stock is set later, in aoTransformar.
        return new EstadoOrbes();
    }

    @Override
    public void aoTransformar(ContextoDivino divino, EstadoOrbes s) {
        // Os orbes iniciais ficam entre 0 e o teto.
        s.orbes = Math.max(0, Math.min(max(divino), (int) divino.numero(ORBES_INICIAIS)));
        // The value -1 never equals a rounded factor, so the next atualizarDreno sees a change and
        // pushes the factor to the host.
        s.drenoAplicado = -1;
    }

    @Override
    public void aoPasso(ContextoDivino divino, EstadoOrbes s, long passoMs) {
        long agora = divino.agoraMs();
        int max = max(divino);

        // A config pode ter baixado o teto com orbes a mais.
        if (s.orbes > max) s.orbes = max;


        // While suppressed, the only action is closing an open wheel with FECHA_SELO. Timers, orb
        // gain, grace healing and drain updates are skipped until suppression ends.
        if (divino.suprimido()) {
            if (s.rodaAte > 0L) fecharRoda(divino, s, FECHA_SELO);
            return;
        }


        // Each timer is zeroed on the first tick at or after its deadline. acabarGuarda receives
        // reason 0 for expiry, while aoResolverRecebido passes 1 when the reserve runs out.
        if (s.poderAte > 0L && agora >= s.poderAte) s.poderAte = 0L;
        if (s.guardaAte > 0L && agora >= s.guardaAte) acabarGuarda(divino, s, 0);
        if (s.rodaAte > 0L && agora >= s.rodaAte) fecharRoda(divino, s, FECHA_TEMPO);

        // Polling runs before regeneration, so a break found this tick, which spends orbs under
        // PRECO, is applied before any time gain.
        sondarPostura(divino, s, agora);

        // Regeneração de orbes
        if (s.orbes >= max) {
            // Estoque cheio: o acúmulo não começa adiantado.
            s.progressoMs = 0L;
        } else if (emCombate(divino, s, agora)) {
            // Progress is kept, not reset, while out of combat. Example: with an interval of 8000,
            // progress of 7000 and a step of 2500, progress reaches 9500; one orb is gained and
            // 1500 carries over.
            s.progressoMs += passoMs;
            long intervalo = intervalo(divino);
            // while, não if: pode ganhar mais de um orbe no mesmo passo.
            while (s.progressoMs >= intervalo && s.orbes < max) {
                s.progressoMs -= intervalo;
                ganhar(divino, s, 1, ORIGEM_TEMPO);
            }
            // When the loop fills the stock, the leftover progress is discarded.
            if (s.orbes >= max) s.progressoMs = 0L;
        }

        // Grace and drain run on every unsuppressed tick, whether or not combat is active.
        graca(divino, s, passoMs);
        atualizarDreno(divino, s);
    }

    @Override
    public void aoAcertar(ContextoDivino divino, EstadoOrbes s, GolpeDivino golpe) {
        // Golpe infligido pela própria mecânica não conta como combate.
        if (golpe.daMecanica()) return;
        // Every hit from outside the mechanic refreshes the combat clock, which gates time-based
        // gain in aoPasso.
        marcarCombate(divino, s);
        // Se a postura do alvo está quebrada, tenta creditar o orbe.
        if (leitor != null && golpe.alvo() != null && s.orbes < max(divino)) {
            // A RuntimeException or LinkageError from the reader counts as not broken, so the hit
            // hook carries on without propagating it.
            boolean rachou;
            try { rachou = leitor.quebrada(golpe.alvo()); }
            catch (RuntimeException | LinkageError ignorado) { rachou = false; }
            // aoQuebrarPostura applies the per-target credit window, so repeated hits on the same
            // broken target within CREDITO_ALVO earn a single orb.
            if (rachou) aoQuebrarPostura(divino, s, golpe.alvo());
        }
    }

    @Override
    public void aoApanhar(ContextoDivino divino, EstadoOrbes s, GolpeDivino golpe) {
        // Damage from the mechanic itself is excluded here too, matching aoAcertar.
        if (golpe.daMecanica()) return;
        marcarCombate(divino, s);
    }

    @Override
    public void aoQuebrarPostura(ContextoDivino divino, EstadoOrbes s, UUID alvo) {
        // Combat is marked even while suppressed, so the combat clock stays current once
        // suppression ends.
        marcarCombate(divino, s);
        if (divino.suprimido()) return;
        // Crédito por alvo dentro da janela.
        if (!EstadoOrbes.creditar(s.creditoPostura, alvo, divino.agoraMs(),
                (long) divino.numero(CREDITO_ALVO))) return;
        // ganhar clamps the result to the maximum, treats negative amounts as zero and emits
        // EV_ORBE only on a real increase.
        ganhar(divino, s, (int) divino.numero(GANHO_POSTURA), ORIGEM_POSTURA);
    }

    @Override
    public void aoDerrotar(ContextoDivino divino, EstadoOrbes s, UUID alvo) {
        // Derrotar também é combate.
        marcarCombate(divino, s);
        if (divino.suprimido()) return;
        if (!EstadoOrbes.creditar(s.creditoDerrota, alvo, divino.agoraMs(),
                (long) divino.numero(CREDITO_ALVO))) return;
        ganhar(divino, s, (int) divino.numero(GANHO_DERROTA), ORIGEM_DERROTA);
    }

    @Override
    public void aoPosturaQuebrada(ContextoDivino divino, EstadoOrbes s) {
        // Example: with a dedup window of 1500 and a counted break at 10000, a call at 11000 is
        // absorbed (1000 < 1500), while one at 11600 counts.
        long agora = divino.agoraMs();
        // Vários avisos colados contam como um estilhaço só.
        if (agora - s.posturaPropriaMs < (long) divino.numero(POSTURA_DEDUP)) {
            // Inside the window the edge flag is still set, so sondarPostura does not fire again
            // until it sees the posture unbroken.
            s.posturaVista = true;
            return;
        }
        // This timestamp also drives the posture-broken flag in painel for POSTURA_VISIVEL_MS.
        s.posturaPropriaMs = agora;
        s.posturaVista = true;

        // Com o item de preço, cada postura estilhaçada consome orbes.
        if (!divino.item(ItemKit.PRECO)) return;
        // The charge is clamped between 0 and the stock: a price of 3 with 2 orbs spends 2, and a
        // negative price spends nothing.
        int gasto = Math.min(s.orbes, Math.max(0, (int) divino.numero(PRECO_POSTURA)));
        if (gasto <= 0) return;
        s.orbes -= gasto;
        divino.evento(EV_ESTILHACOU, gasto, s.orbes);
        // Sem o estoque cheio a roda se desfaz.
        if (s.rodaAte > 0L && s.orbes < max(divino)) fecharRoda(divino, s, FECHA_FALTARAM_ORBES);
        atualizarDreno(divino, s);
    }

    @Override
    public void contribuirCausado(ContextoDivino divino, EstadoOrbes s, GolpeDivino golpe, PedidosDano pedidos) {
        // The bonus applies only while the power timer runs and ItemKit.DOM is held. numero
        // receives golpe.pvp() as a second argument.
        if (s.poderAte > divino.agoraMs() && divino.item(ItemKit.DOM)) {
            // Bônus ancorado no PvP do golpe.
            pedidos.causado(divino.numero(PODER_BONUS, golpe.pvp()), "poder");
        }
    }

    @Override
    public void contribuirRecebido(ContextoDivino divino, EstadoOrbes s, GolpeDivino golpe, PedidosDano pedidos) {
        // Guarda sem reserva não protege.
        if (s.guardaAte <= divino.agoraMs() || s.guardaCap <= 1e-9) return;
        if (!divino.item(ItemKit.DOM)) return;
        // Hits of zero or negative value request no shield.
        if (golpe.valor().signum() <= 0) return;
        // Fração da guarda, ancorada no PvP do golpe e limitada pela reserva.
        double fracao = Math.min(divino.numero(GUARDA_FRACAO, golpe.pvp()), s.guardaCap);
        // A NaN fraction fails this test and is skipped. The reserve caps the fraction: a
        // configured 0.7 with a reserve of 0.4 shields 40% of the hit.
        if (!(fracao > 0.0D)) return;
        // Acima de 1.0 absorve o golpe inteiro.
        if (fracao > 1.0D) {
            // Reached only when both the configured fraction and the reserve exceed 1; the shield
            // is then the whole hit, not more.
            pedidos.escudo(golpe.valor(), "guarda");
        } else {
            pedidos.escudo(golpe.valor().multiply(BigDecimal.valueOf(fracao), MC), "guarda");
        }
    }

    @Override
    public void aoResolverRecebido(ContextoDivino divino, EstadoOrbes s, GolpeDivino golpe,
                                   DivinoTetos.Resultado resultado) {
        // Example of the debit: a hit of 200 with 140 absorbed gives 0.7, so a reserve of 4.0
        // drops to 3.3. The reserve is therefore measured in whole hits.
        if (s.guardaAte <= 0L || resultado.absorvido().signum() <= 0 || golpe.valor().signum() <= 0) return;
        // Desconta da reserva a fração do golpe que o escudo de fato absorveu.
        double fracaoAbsorvida = resultado.absorvido().divide(golpe.valor(), MC).doubleValue();
        // A non-finite quotient debits nothing, and the reserve never goes below zero.
        s.guardaCap = Math.max(0.0D, s.guardaCap - (Double.isFinite(fracaoAbsorvida) ? fracaoAbsorvida : 0.0D));
        // Reserva esgotada encerra a guarda.
        if (s.guardaCap <= 1e-6D) acabarGuarda(divino, s, 1);
    }


    @Override
    public ResultadoDom aoUsarDom(ContextoDivino divino, EstadoOrbes s, DomEntrada.Acao acao, int selecao) {
        long agora = divino.agoraMs();

        // Com a roda aberta, o dom só escolhe o desejo ou cancela.
        if (s.rodaAte > agora) {
            // With the wheel open, holding is refused, and the selection number decides the result
            // instead of the action.
            if (acao == DomEntrada.Acao.SEGURAR) return ResultadoDom.recusado("nk_roda");
            switch (selecao) {
                case 1:  return escolher(divino, s, DESEJO_PODER);
                case 2:  fecharRoda(divino, s, FECHA_CANCELOU); return ResultadoDom.NADA;
                case 3:  return escolher(divino, s, DESEJO_VIDA);
                case 4:  return escolher(divino, s, DESEJO_GUARDA);
                default: return ResultadoDom.recusado("nk_escolha");
            }
        }

        // Solto: regenerar. Segurando: abrir a roda do desejo.
        if (acao == DomEntrada.Acao.SEGURAR) {
            // A roda só abre com o estoque cheio; o desejo cobra os orbes.
            if (s.orbes < max(divino)) return ResultadoDom.recusado("nk_desejo");
            // Opening costs no orbs and returns a zero cooldown; escolher charges the stock later.
            // The duration is floored at 500 ms.
            s.rodaAte = agora + Math.max(500L, (long) divino.numero(RODA_MS));
            divino.evento(EV_RODA_ABRIU, 0, 0);
            return ResultadoDom.usado(0L);
        }
        // A released gift outside the wheel regenerates.
        return regenerar(divino, s);
    }

    /**
     * @param acao ação do dom.
     * @return true se o dom respeita a recarga; false ao segurar.
     */
    @Override
    public boolean domRespeitaRecarga(DomEntrada.Acao acao) {
        // Holding, which opens the wheel, is exempt from the cooldown.
        return acao != DomEntrada.Acao.SEGURAR;
    }

    /**
     * Variante com o estado: com a roda aberta o dom também não respeita a recarga.
     *
     * @param s estado; nulo cai só na regra da ação.
     * @param acao ação do dom.
     * @return true se o dom respeita a recarga.
     */
    @Override
    public boolean domRespeitaRecarga(EstadoOrbes s, DomEntrada.Acao acao) {
        // While rodaAte is positive, every action is exempt, so a selection goes through right
        // after opening. This holds until the tick or a close zeroes rodaAte.
        return acao != DomEntrada.Acao.SEGURAR && (s == null || s.rodaAte <= 0L);
    }

    @Override
    public void visivel(ContextoDivino divino, EstadoOrbes s, VisivelDados dados) {
        long agora = divino.agoraMs();
        // Slot 0 holds the count, and flags start at slot 1 in the order wheel, power, guard.
        dados.valor(0, s.orbes)
                .bandeiras(1,
                        s.rodaAte > agora, s.poderAte > agora, s.guardaAte > agora);
    }


    /** @return desfecho da escolha; sem orbes suficientes fecha a roda. */

    public ResultadoDom escolher(ContextoDivino divino, EstadoOrbes s, int desejo) {
        // The method is public, so it rechecks the open wheel and the full stock rather than
        // relying on aoUsarDom.
        long agora = divino.agoraMs();
        // Sem roda aberta não há desejo.
        if (s.rodaAte <= agora) return ResultadoDom.recusado("nk_semroda");


        int max = max(divino);
        // The stock can drop after the wheel opens, for example from the posture price. The wheel
        // then closes with FECHA_FALTARAM_ORBES and nothing is charged.
        if (s.orbes < max) {
            fecharRoda(divino, s, FECHA_FALTARAM_ORBES);
            return ResultadoDom.recusado("nk_semorbes");
        }

        // Without support, power and guard still apply to the player, but the life wish is
        // refused.
        ApoioOrbes apoio = ApoioOrbes.de(divino);
        int atingidos = 0;
        switch (desejo) {
            case DESEJO_PODER -> {
                // Ally bonus is PODER_BONUS times PODER_ALIADO: 0.20 × 0.6 gives 0.12. Only allies
                // whose apoiarAliado returns true are counted.
                s.poderAte = agora + Math.max(500L, (long) divino.numero(PODER_MS));
                // Abençoa os aliados ao alcance.
                if (apoio != null) {
                    double bonus = divino.numero(PODER_BONUS) * divino.numero(PODER_ALIADO);
                    for (UUID aliado : aliados(divino, apoio)) {
                        boolean ok = apoio.apoiarAliado(aliado, new ApoioOrbes.Efeito(
                                ApoioOrbes.Efeito.Tipo.PODER, bonus, 0.0D,
                                (long) divino.numero(PODER_MS), "namek_poder"));
                        if (ok) atingidos++;
                    }
                }
            }
            case DESEJO_VIDA -> {
                if (apoio == null) return ResultadoDom.recusado("nk_apoio");
                // Heals pass through seguro and are clamped to 0..50. The ally heal is VIDA_MULT ×
                // VIDA_ALIADO, for example 8.0 × 0.5 = 4.0. If neither the player nor any ally is
                // healed, the wish is refused and no orbs are charged.
                boolean eu = apoio.curar(divino.jogadorId(), seguro(divino.numero(VIDA_MULT)), "desejo_vida");
                double cura = seguro(divino.numero(VIDA_MULT) * divino.numero(VIDA_ALIADO));
                for (UUID aliado : aliados(divino, apoio)) {
                    if (apoio.curar(aliado, cura, "desejo_vida")) atingidos++;
                }
                // Só cobra se curou alguém.
                if (!eu && atingidos == 0) return ResultadoDom.recusado("nk_cheio");
            }
            case DESEJO_GUARDA -> {
                s.guardaAte = agora + Math.max(500L, (long) divino.numero(GUARDA_MS));
                // Allies get the same fraction and a reserve of guardaCap × GUARDA_ALIADO, for
                // example 4.0 × 0.5 = 2.0.
                s.guardaCap = Math.max(0.0D, divino.numero(GUARDA_CAP));
                // Os aliados recebem uma guarda com parte da reserva.
                if (apoio != null) {
                    for (UUID aliado : aliados(divino, apoio)) {
                        boolean ok = apoio.apoiarAliado(aliado, new ApoioOrbes.Efeito(
                                ApoioOrbes.Efeito.Tipo.GUARDA, divino.numero(GUARDA_FRACAO),
                                s.guardaCap * divino.numero(GUARDA_ALIADO),
                                (long) divino.numero(GUARDA_MS), "namek_guarda"));
                        if (ok) atingidos++;
                    }
                }
            }
            // An unknown wish is refused without closing the wheel or charging orbs.
            default -> { return ResultadoDom.recusado("nk_escolha"); }
        }

        // The wish costs exactly the maximum. The wheel is zeroed here without EV_RODA_FECHOU;
        // EV_DESEJO carries the wish and the number of allies reached.
        s.orbes -= max;
        s.rodaAte = 0L;
        divino.evento(EV_DESEJO, desejo, atingidos);
        atualizarDreno(divino, s);
        return ResultadoDom.usado((long) divino.numero(DESEJO_RECARGA));
    }

    /** Regeneração: gasta orbes pra curar e tirar lentidão; no nível 2+ cura também os aliados. */
    private ResultadoDom regenerar(ContextoDivino divino, EstadoOrbes s) {
        // The cost is at least one orb, even if the config gives zero or less.
        int custo = Math.max(1, (int) divino.numero(REGEN_CUSTO));
        if (s.orbes < custo) return ResultadoDom.recusado("nk_semorbes");

        ApoioOrbes apoio = ApoioOrbes.de(divino);
        // Both the stock check and the support check come before any heal, so a refusal here
        // changes nothing.
        if (apoio == null) return ResultadoDom.recusado("nk_apoio");


        // Sem lentidão pra tirar e sem HP pra curar: não consome o orbe nem a recarga.
        boolean curou = apoio.curar(divino.jogadorId(), seguro(divino.numero(REGEN_MULT)), "regenerar");
        // The heal and the slow removal both run. Only when neither had an effect is the use
        // refused, keeping the orbs and the cooldown.
        boolean limpou = apoio.limparLentidao();
        if (!curou && !limpou) return ResultadoDom.recusado("nk_cheio");

        // Nível 2+: cura em grupo.
        int curados = 0;
        // At kit level 2 or above, each ally gets REGEN_MULT × REGEN_ALIADO, for example 1.5 × 0.5
        // = 0.75. EV_REGENEROU reports the remaining stock and the allies healed.
        if (divino.nivelKit() >= 2) {
            double cura = seguro(divino.numero(REGEN_MULT) * divino.numero(REGEN_ALIADO));
            for (UUID aliado : aliados(divino, apoio)) {
                if (apoio.curar(aliado, cura, "regenerar_grupo")) curados++;
            }
        }

        s.orbes -= custo;
        divino.evento(EV_REGENEROU, s.orbes, curados);
        atualizarDreno(divino, s);
        return ResultadoDom.usado((long) divino.numero(REGEN_RECARGA));
    }

    /**
     * Trocar de mundo fecha a roda e limpa os créditos.
     */
    @Override
    public void aoTrocarMundo(ContextoDivino divino, EstadoOrbes s) {
        // The wheel closes with FECHA_MUNDO. Stock, progress and the power and guard timers are
        // kept.
        if (s.rodaAte > 0L) fecharRoda(divino, s, FECHA_MUNDO);
        s.creditoPostura.clear();
        s.creditoDerrota.clear();
        s.posturaVista = false;
    }

    // ======================================================================
    // TrocaLadoI — divisão ida/volta: os orbes perdidos são guardados e
    // parte deles volta.
    // ======================================================================

    @Override
    public void aoGuardar(ContextoDivino divino, EstadoOrbes e, double fracao) {
        // A roda fecha na ida.
        if (e.rodaAte > 0L) fecharRoda(divino, e, FECHA_CANCELOU);
        // Guarda quantos orbes foram perdidos pra devolver parte na volta.
        e.orbesPerdidas = e.orbes - (e.orbes = PerdaLado.ficam(e.orbes, fracao));
        // In the line above, Java reads the left e.orbes before the nested assignment runs, so
        // orbesPerdidas holds the old stock minus what PerdaLado.ficam keeps. Accumulated progress
        // and grace then restart from zero.
        e.progressoMs = 0L;
        e.gracaMs = 0L;
        e.creditoPostura.clear();
        e.creditoDerrota.clear();
        e.posturaVista = false;
        // Dreno volta ao neutro.
        divino.fatorDreno(1.0D);
        // The host is set to neutral directly, and -1 forces the next atualizarDreno to push the
        // real factor again.
        e.drenoAplicado = -1.0D;
    }

    @Override
    public boolean aoRestaurar(ContextoDivino divino, EstadoOrbes e, long agoraMs) {
        // After a restore, a fresh hit is needed before time-based gain resumes. The reset drain
        // value makes atualizarDreno push the factor.
        e.teveCombate = false;
        e.drenoAplicado = -1.0D;
        atualizarDreno(divino, e);
        return true;
    }

    @Override
    public void devolverPerda(ContextoDivino divino, EstadoOrbes e, double fracao) {
        // Returned orbs are capped at the maximum. Clearing orbesPerdidas makes a second call
        // return nothing.
        e.orbes = Math.min(max(divino), e.orbes + PerdaLado.voltam(e.orbesPerdidas, fracao));
        e.orbesPerdidas = 0;
        atualizarDreno(divino, e);
    }

    @Override
    public boolean precoAtivo(ContextoDivino divino, EstadoOrbes estado) {
        // Always false, whatever the state or items.
        return false;
    }

    @Override
    public void aoDestransformar(ContextoDivino divino, EstadoOrbes s, MotivoFim motivo) {
        // Destransformar zera o estoque inteiro.
        s.orbes = 0;
        // Every timer, the reserve, progress and credits are cleared together, so nothing from the
        // previous form carries into the next aoTransformar.
        s.progressoMs = 0L;
        s.rodaAte = 0L;
        s.poderAte = 0L;
        s.guardaAte = 0L;
        s.guardaCap = 0.0D;
        s.gracaMs = 0L;
        s.teveCombate = false;
        s.posturaVista = false;
        // Long.MIN_VALUE / 4 keeps agora minus this value from overflowing, while lying far
        // outside the dedup and visibility windows.
        s.posturaPropriaMs = Long.MIN_VALUE / 4; // longe de agora, sem underflow
        s.creditoPostura.clear();
        s.creditoDerrota.clear();
    }

    @Override
    public void painel(ContextoDivino divino, EstadoOrbes s, PainelDados d) {
        long agora = divino.agoraMs();
        int max = max(divino);

        // The next-orb deadline is 0 when the stock is full, the player is suppressed or out of
        // combat, matching when aoPasso adds no progress.
        boolean parado = s.orbes >= max || divino.suprimido() || !emCombate(divino, s, agora);
        // Example: at 10030 with an interval of 8000 and progress of 3000, the deadline is 15030,
        // shown as 15000.
        long proxima = parado ? 0L
                // Alinha num grid de 50ms.
                : (agora + Math.max(0L, intervalo(divino) - s.progressoMs)) / 50L * 50L;

        boolean roda = s.rodaAte > agora;
        boolean poder = s.poderAte > agora;
        boolean guarda = s.guardaAte > agora;
        // True for 2000 ms after a counted break of the player's own posture; dedup-absorbed calls
        // do not refresh it.
        boolean posturaQuebrada = agora - s.posturaPropriaMs < POSTURA_VISIVEL_MS;

        // Sem o item de preço, quebrar a postura não custa orbes.
        int preco = divino.item(ItemKit.PRECO)
                ? Math.max(0, (int) divino.numero(PRECO_POSTURA)) : 0;

        // The guard reserve is sent in tenths (3.3 becomes 33) and drain in hundredths, with -1
        // shown as 100. Slot values that are off are sent as 0.
        d
                .valor(P_ORBES, s.orbes)
                .valor(P_MAX, max)
                .prazo(P_PROXIMA, proxima)
                .prazo(P_RODA, roda ? s.rodaAte : 0L)
                .prazo(P_PODER, poder ? s.poderAte : 0L)
                .prazo(P_GUARDA, guarda ? s.guardaAte : 0L)
                // Décimos
                .valor(P_GUARDA_CAP, guarda ? (int) Math.round(s.guardaCap * 10.0D) : 0)
                .valor(P_DRENO, (int) Math.round((s.drenoAplicado < 0 ? 1.0D : s.drenoAplicado) * 100.0D))
                .bandeiras(P_BANDEIRAS,
                        emCombate(divino, s, agora),
                        posturaQuebrada,
                        s.orbes >= max && max > 0,
                        poder, guarda, roda)
                .valor(P_PRECO_POSTURA, preco)
                .valor(P_RODA_DURACAO, (int) Math.max(500, divino.numero(RODA_MS)))
                .valor(P_INTERVALO, (int) intervalo(divino));
    }


    /**
     * Clamps the configured value to 1..7, so a zero or negative setting still gives a stock of
     * one.
     */
    private static int max(ContextoDivino divino) {
        // Teto entre 1 e 7.
        return Math.max(1, Math.min(7, (int) divino.numero(ORBES_MAX)));
    }

    private static long intervalo(ContextoDivino divino) {
        // Flooring at 500 ms keeps the while loop in aoPasso from spinning on a zero or negative
        // interval.
        return Math.max(500L, (long) divino.numero(ORBE_INTERVALO));
    }

    private static boolean emCombate(ContextoDivino divino, EstadoOrbes s, long agora) {
        // False until the first marked combat. The window is inclusive: with 10000, a hit at 5000
        // keeps combat active through 15000.
        return s.teveCombate && (agora - s.ultimoCombateMs) <= (long) divino.numero(ORBE_COMBATE);
    }

    private static void marcarCombate(ContextoDivino divino, EstadoOrbes s) {
        s.teveCombate = true;
        s.ultimoCombateMs = divino.agoraMs();
    }

    private static void ganhar(ContextoDivino divino, EstadoOrbes s, int quantos, int origem) {
        int max = max(divino);
        int antes = s.orbes;
        // A negative amount adds nothing. Events and the drain update fire only on a real
        // increase, so gains onto a full stock are silent.
        s.orbes = Math.max(0, Math.min(max, s.orbes + Math.max(0, quantos)));
        if (s.orbes > antes) {
            divino.evento(EV_ORBE, s.orbes, origem);
            atualizarDreno(divino, s);
        }
    }


    private static void atualizarDreno(ContextoDivino divino, EstadoOrbes s) {
        final double fator;
        // Example with 0.14 per orb: 5 orbs give 1.70 and 7 orbs give 1.98. DRENO_MAX is floored
        // at 1.0 and caps the result.
        if (divino.item(ItemKit.PRECO)) {
            // Cada orbe aumenta o dreno, até o teto.
            double fator1 = 1.0D + s.orbes * divino.numero(DRENO_ORBE);
            fator = Math.min(Math.max(1.0D, divino.numero(DRENO_MAX)), fator1);
        } else {
            fator = 1.0D;
        }
        // Arredonda a centésimos e só avisa quando muda.
        double arredondado = Math.round(fator * 100.0D) / 100.0D;
        // Comparing rounded values means the host is called only when the factor actually changes,
        // not on every tick.
        if (arredondado != s.drenoAplicado) {
            s.drenoAplicado = arredondado;
            divino.fatorDreno(arredondado);
        }
    }

    private static void graca(ContextoDivino divino, EstadoOrbes s, long passoMs) {
        // With no orbs or without ItemKit.GRACA, accumulated time is dropped so no heal builds up.
        if (s.orbes <= 0 || !divino.item(ItemKit.GRACA)) {
            s.gracaMs = 0L;
            return;
        }
        s.gracaMs += passoMs;
        // The pulse is floored at 250 ms; below the pulse the time keeps accumulating.
        long pulso = Math.max(250L, (long) divino.numero(GRACA_PULSO));
        if (s.gracaMs < pulso) return;

        // The whole accumulated time is used, which may exceed the pulse after a long step.
        // Example: 3 orbs × 0.05 × 1.2 s gives a heal of 0.18.
        double segundos = s.gracaMs / 1000.0D;
        s.gracaMs = 0L;


        ApoioOrbes apoio = ApoioOrbes.de(divino);
        if (apoio != null) {
            // Cura proporcional aos orbes e ao tempo acumulado.
            apoio.curar(divino.jogadorId(),
                    seguro(s.orbes * divino.numero(GRACA_ORBE) * segundos), "graca");
        }
    }

    /**
     * Sonda a postura do próprio jogador; a transição pra quebrada conta como um estilhaço.
     */
    private void sondarPostura(ContextoDivino divino, EstadoOrbes s, long agora) {
        // Polling is throttled through proximaSondaMs, at least 100 ms apart.
        if (leitor == null || agora < s.proximaSondaMs) return;
        s.proximaSondaMs = agora + Math.max(100L, (long) divino.numero(SONDA));

        boolean quebrada;
        try { quebrada = leitor.quebrada(divino.jogadorId()); }
        catch (RuntimeException | LinkageError ignorado) { quebrada = false; }

        // Only the transition from unseen to broken calls aoPosturaQuebrada; a posture that stays
        // broken fires once.
        if (quebrada && !s.posturaVista) {
            aoPosturaQuebrada(divino, s);
        } else if (!quebrada) {
            // Rearma a borda pro próximo estilhaço.
            s.posturaVista = false;
        }
    }

    /**
     * @param motivo por que a roda fechou.
     */
    private static void fecharRoda(ContextoDivino divino, EstadoOrbes s, int motivo) {
        // Closing an already closed wheel does nothing and emits no event.
        if (s.rodaAte <= 0L) return;
        s.rodaAte = 0L;
        divino.evento(EV_RODA_FECHOU, motivo, 0);
    }

    private static void acabarGuarda(ContextoDivino divino, EstadoOrbes s, int motivo) {
        // A guard with no time and no reserve left emits nothing, so expiry and exhaustion cannot
        // report twice.
        if (s.guardaAte <= 0L && s.guardaCap <= 0.0D) return;
        s.guardaAte = 0L;
        s.guardaCap = 0.0D;
        divino.evento(EV_GUARDA_ACABOU, motivo, 0);
    }

    /**
     * Aliados próximos, sem nulos, sem o próprio jogador e sem repetidos, até o máximo do grupo.
     */
    private static List<UUID> aliados(ContextoDivino divino, ApoioOrbes apoio) {
        // A zero or negative GRUPO_MAX skips the support call entirely.
        int maximo = Math.max(0, (int) divino.numero(GRUPO_MAX));
        if (maximo == 0) return List.of();
        final List<UUID> dados;
        try { dados = apoio.aliadosProximos(divino.numero(GRUPO_RAIO), maximo); }
        catch (RuntimeException ignorado) { return List.of(); }
        if (dados == null || dados.isEmpty()) return List.of();
        // Example: [A, null, self, A, B] with a maximum of 4 becomes [A, B].
        List<UUID> limite = new ArrayList<>(Math.min(maximo, dados.size()));
        for (UUID uuid : dados) {
            if (uuid == null || uuid.equals(divino.jogadorId()) || limite.contains(uuid)) continue;
            limite.add(uuid);
            if (limite.size() >= maximo) break;
        }
        return limite;
    }

    /**
     * Limita o valor entre 0 e 50; não finito vira 0.
     */
    private static double seguro(double valor) {
        // Example: 80 becomes 50, -3 becomes 0, and NaN becomes 0.
        return Double.isFinite(valor) ? Math.max(0.0D, Math.min(50.0D, valor)) : 0.0D;
    }
}
