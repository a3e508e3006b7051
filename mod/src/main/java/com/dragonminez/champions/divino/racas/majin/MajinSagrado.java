/*
 * Implements the Majin divine mechanic: part of each incoming hit is deferred into a bubble of
 * per-attacker parcels held in EstadoGoma, then charged back in pulses instead of landing at once.
 * Incoming damage passes through three hooks. contribuirRecebido asks for a deferral fraction,
 * aoResolverRecebido records a pending entry with its digestible share, and aoApanhar confirms
 * that entry into the bubble. aoPasso drains due parcels each tick and drops unconfirmed entries.
 * The player's own hits erase part of the bubble (digestion), and the gift vents a fraction as
 * vapor with optional healing. With PRECO a bubble reaching the burst threshold is charged at once
 * and opens an exposed window; without it, deferral is capped to stay below that threshold.
 */
package com.dragonminez.champions.divino.racas.majin;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig.Par;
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
import com.dragonminez.champions.divino.troca.TrocaLadoI;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MajinSagrado implements MecanicaDivina<EstadoGoma>, TrocaLadoI<EstadoGoma> {

    /**
     * Panel layout id returned by esquemaPainel; the slot indices written in painel belong to this
     * layout.
     */
    public static final int ESQUEMA = 1;

    /**
     * Event ids passed to ctx.evento; in every call here the first int argument is a per-mille of
     * max life as computed by permil.
     */
    public static final int EV_ESTOURO = 100;
    public static final int EV_DIGERIU = 101;
    public static final int EV_VAPOR = 102;
    public static final int EV_INCHOU = 103;
    public static final int EV_DESCARTADA = 104;

    /**
     * Ability ids starting with this prefix are treated by daGoma as coming from this mechanic and
     * are skipped by the damage and digestion hooks.
     */
    public static final String MARCA = "divino:majin";

    /**
     * Hard upper bounds for the digestible ceiling in teto; a configured TETO above them is
     * clamped down, so 0.3 in PvP becomes 0.10.
     */
    public static final double TETO_PVE_MAX = 0.20;
    public static final double TETO_PVP_MAX = 0.10;

    /**
     * Parcel limit handed to every bolha.adicionar call, both for new deferrals and for charges
     * pushed back after a failed cobrar.
     */
    public static final int MAX_PARCELAS = 12;

    /**
     * Configuration keys read through ctx.numero; each has a default pair in PADROES.
     */
    static final String ADIAR = "fracaoAdiada";
    static final String ESCORRER = "escorrerMs";
    static final String PULSO = "pulsoMs";
    static final String INCHADO = "inchadoFracaoVida";
    static final String ESTOURO = "estouroFracaoVida";
    static final String TETO = "tetoDigestao";
    static final String DIG = "digestaoPorAcerto";
    static final String DIG_FORTE = "digestaoForteMult";
    static final String DIG_KI = "digestaoKiMult";
    static final String DIG_INCHADO = "digestaoInchadoMult";
    static final String DIG_INTERVALO = "digestaoIntervaloMs";
    static final String EXPOSTO_MS = "expostoMs";
    static final String EXPOSTO_PEN = "expostoPenalidade";
    static final String VAPOR_FRACAO = "vaporFracao";
    static final String VAPOR_CURA = "vaporCuraFracao";
    static final String VAPOR_RAIO = "vaporRaio";
    static final String VAPOR_FORCA = "vaporForca";
    static final String VAPOR_RECARGA = "vaporRecargaMs";
    static final String ACEL_MS = "aceleradaMs";
    static final String ACEL_MULT = "aceleradaMult";
    static final String GRACA_LIMIAR = "gracaLimiarFracaoVida";
    static final String GRACA_REGEN = "gracaRegenMult";
    static final String INCHADO_VEL = "inchadoVelocidade";
    static final String PAUSA_MAX = "pausaMaxMs";

    private static final Map<String, Par> PADROES = padroes();

    /**
     * For TETO the pair equals (TETO_PVE_MAX, TETO_PVP_MAX), so the first value reads as the PvE
     * one and the second as PvP, while Par.igual uses one value for both. Map.copyOf yields an
     * unmodifiable map, so numerosPadrao can return the same instance every time.
     */
    private static Map<String, Par> padroes() {
        Map<String, Par> m = new LinkedHashMap<>();
        m.put(ADIAR, new Par(0.40, 0.25));
        m.put(ESCORRER, new Par(6000, 4000));
        m.put(PULSO, Par.igual(500));
        m.put(INCHADO, new Par(0.10, 0.07));
        m.put(ESTOURO, new Par(0.25, 0.18));
        m.put(TETO, new Par(0.20, 0.10));
        m.put(DIG, new Par(0.06, 0.04));
        m.put(DIG_FORTE, Par.igual(2.0));
        m.put(DIG_KI, Par.igual(0.5));
        m.put(DIG_INCHADO, Par.igual(2.0));
        m.put(DIG_INTERVALO, new Par(150, 250));
        m.put(EXPOSTO_MS, new Par(3000, 2000));
        m.put(EXPOSTO_PEN, new Par(0.15, 0.08));
        m.put(VAPOR_FRACAO, Par.igual(0.5));
        m.put(VAPOR_CURA, new Par(0.25, 0.0));
        m.put(VAPOR_RAIO, new Par(4.0, 3.0));
        m.put(VAPOR_FORCA, new Par(1.0, 0.6));
        m.put(VAPOR_RECARGA, new Par(25000, 30000));
        m.put(ACEL_MS, new Par(4000, 3000));
        m.put(ACEL_MULT, new Par(2.0, 1.5));
        m.put(GRACA_LIMIAR, Par.igual(0.03));
        m.put(GRACA_REGEN, new Par(2.0, 1.5));
        m.put(INCHADO_VEL, new Par(0.85, 0.9));
        m.put(PAUSA_MAX, Par.igual(15000));
        return Map.copyOf(m);
    }

    @Override
    public RacaDivina raca() {
        return RacaDivina.MAJIN;
    }

    @Override
    public int esquemaPainel() {
        return ESQUEMA;
    }

    @Override
    public Map<String, Par> numerosPadrao() {
        return PADROES;
    }

    @Override
    public EstadoGoma novoEstado(ContextoDivino ctx) {
        return new EstadoGoma();
    }

    @Override
    public void aoTransformar(ContextoDivino ctx, EstadoGoma est) {
        // Anchors the pulse clock at transformation so the first pulse waits a full interval.
        est.ultimoPulsoMs = ctx.agoraMs();
    }

    /**
     * Runs each tick. It drains or pauses the bubble, then refreshes the bloated and lethal flags,
     * and pushes regeneration and speed factors to the goma context only when they change.
     */
    @Override
    public void aoPasso(ContextoDivino ctx, EstadoGoma est, long dtMs) {
        long agora = ctx.agoraMs();
        // Pending entries only live between aoResolverRecebido and aoApanhar of the same hit;
        // anything left at the next tick was never confirmed and is dropped.
        est.pendentes.clear();

        ContextoGoma goma = goma(ctx);
        est.gomaLigada = goma != null;
        if (goma == null) return;

        BigDecimal vidaMax = goma.vidaMaxima();
        // A missing or non-positive max life is stored as zero. That makes acima and gracaAcesa
        // return false, makes permil return 0, and blocks new deferrals in contribuirRecebido.
        est.vidaMax = vidaMax != null && vidaMax.signum() > 0 ? vidaMax : BigDecimal.ZERO;

        boolean emCena = goma.emCena();
        long pausaMax = Math.max(0L, (long) ctx.numero(PAUSA_MAX));
        // While in a scene the bubble is frozen: parcel deadlines and the pulse anchor move
        // forward by dt, so nothing is charged, until pausaMs reaches PAUSA_MAX (15000 ms by
        // default).
        if (emCena && !est.bolha.vazia() && est.pausaMs < pausaMax) {
            est.pausaMs += dtMs;
            est.bolha.adiar(dtMs);
            est.ultimoPulsoMs += dtMs;
            est.pausado = true;
        } else {
            // The pause budget only refills after leaving the scene; once it runs out inside a
            // scene, draining resumes and stays on until emCena turns false.
            if (!emCena) est.pausaMs = 0L;
            est.pausado = false;
            // Pulse period is clamped to 100..2000 ms; a configured 50 becomes 100, the default
            // 500 stays.
            long pulso = Math.max(100L, Math.min(2000L, (long) ctx.numero(PULSO)));
            if (!est.bolha.vazia() && agora - est.ultimoPulsoMs >= pulso) {
                // cobrarAte(agora) yields the parcels due by now; charges that fail are pushed
                // back by cobrar for one pulse period.
                cobrar(ctx, goma, est, est.bolha.cobrarAte(agora), "goma", agora, pulso);
                est.ultimoPulsoMs = agora;
            } else if (est.bolha.vazia()) {
                // With an empty bubble the anchor follows the clock, so a freshly added parcel is
                // not charged until a full pulse has passed.
                est.ultimoPulsoMs = agora;
            }
        }

        // Bloat means total >= INCHADO * vidaMax, and the event fires only on the rising edge:
        // with vidaMax 1000 and 0.10, a bubble going from 90 to 120 sends EV_INCHOU with 120.
        boolean inchado = acima(est.bolha.total(), est.vidaMax, ctx.numero(INCHADO));
        if (inchado && !est.inchado) {
            ctx.evento(EV_INCHOU, permil(est.bolha.total(), est.vidaMax), 0);
        }
        est.inchado = inchado;

        avisarLetal(ctx, est, agora);

        // Regeneration multiplier is clamped to 1..3 while gracaAcesa holds, else neutral 1.0;
        // comparing with regenPedido avoids re-sending the same factor every tick.
        double regen = gracaAcesa(ctx, est) ? limitar(ctx.numero(GRACA_REGEN), 1.0, 3.0) : 1.0;
        if (regen != est.regenPedido) {
            goma.fatorRegeneracao(regen);
            est.regenPedido = regen;
        }

        // Slowdown only applies while bloated and holding PRECO, clamped to 0.5..1.0.
        double vel = est.inchado && ctx.item(ItemKit.PRECO)
                ? limitar(ctx.numero(INCHADO_VEL), 0.5, 1.0) : 1.0;
        if (vel != est.velocidadePedida) {
            goma.fatorVelocidade(vel);
            est.velocidadePedida = vel;
        }
    }

    /**
     * Decides how much of an incoming hit to defer; it only adds requests to pedidos, and the
     * actual split arrives later in aoResolverRecebido.
     */
    @Override
    public void contribuirRecebido(ContextoDivino ctx, EstadoGoma est,
                                   GolpeDivino golpe, PedidosDano pedidos) {
        if (daGoma(golpe)) return;

        // During the exposed window after a burst (PRECO only) the hit is not deferred at all and
        // instead gets the EXPOSTO_PEN penalty, 0.15 PvE by default.
        if (ctx.agoraMs() < est.expostoAte && ctx.item(ItemKit.PRECO)) {
            double pen = limitar(ctx.numero(EXPOSTO_PEN, golpe.pvp()), 0.0, 1.0);
            if (pen > 0) pedidos.recebido(pen, "estouro");
            return;
        }

        if (goma(ctx) == null || est.vidaMax.signum() <= 0 || golpe.valor().signum() <= 0) return;

        double fracao = limitar(ctx.numero(ADIAR, golpe.pvp()), 0.0, 0.9);

        // Without PRECO there is no burst, so the fraction is capped to keep bubble plus
        // unconfirmed pendentes under ESTOURO * vidaMax. Example: vidaMax 1000 and ESTOURO 0.25
        // give 250, and a bubble of 200 leaves 50. A 200 hit then gets 50/200 = 0.25, times 0.999
        // = 0.24975, below the 0.40 default.
        if (!ctx.item(ItemKit.PRECO)) {
            BigDecimal vao = limite(est.vidaMax, ctx.numero(ESTOURO, golpe.pvp()))
                    .subtract(est.bolha.total())
                    .subtract(pendentes(est));
            if (vao.signum() <= 0) return;
            BigDecimal limAdiar = vao.divide(golpe.valor(), Bolha.MC);
            // The 0.999 factor leaves the deferred share slightly under the gap, so the bubble
            // ends just below the ESTOURO limit rather than on it.
            fracao = Math.min(fracao, limAdiar.doubleValue() * 0.999);
        }
        if (fracao > 0) pedidos.adiar(fracao, "goma");
    }

    /**
     * Turns the resolved split into a pending entry; hits with nothing deferred, annulled or from
     * this mechanic are ignored.
     */
    @Override
    public void aoResolverRecebido(ContextoDivino ctx, EstadoGoma est,
                                   GolpeDivino golpe, DivinoTetos.Resultado res) {
        if (daGoma(golpe) || res == null || res.anulado() || res.adiado().signum() <= 0) return;

        BigDecimal base = golpe.valor();
        // outros is the part of the base removed by anything other than the final value, the
        // deferral and absorption, never negative.
        BigDecimal outros = base.subtract(res.valor().add(res.adiado()).add(res.absorvido()))
                .max(BigDecimal.ZERO);
        // The digestible share is up to teto of the base minus outros, capped at the deferred
        // amount. Example PvE: base 100, teto 0.20, final 55, deferred 40, absorbed 0 give outros
        // 5 and digestible min(20 - 5, 40) = 15.
        BigDecimal escorrido = base.multiply(BigDecimal.valueOf(teto(ctx, golpe.pvp())), Bolha.MC)
                .subtract(outros)
                .max(BigDecimal.ZERO)
                .min(res.adiado());

        // est.confirmar later looks this entry up by attacker, in aoApanhar.
        est.pendente(new EstadoGoma.Pendente(golpe.atacante(), golpe.pvp(), res.adiado(), escorrido));
    }

    /**
     * Confirms the attacker's pending entry and adds it to the bubble as a parcel that drains over
     * ESCORRER ms, clamped to 500..30000 (6000 PvE by default).
     */
    @Override
    public void aoApanhar(ContextoDivino ctx, EstadoGoma est, GolpeDivino golpe) {
        if (daGoma(golpe)) return;
        EstadoGoma.Pendente p = est.confirmar(golpe.atacante());
        if (p == null) return;

        ContextoGoma goma = goma(ctx);
        if (goma == null) return;

        long agora = ctx.agoraMs();
        long escorrer = Math.max(500L, Math.min(30000L, (long) ctx.numero(ESCORRER, p.pvp())));
        est.bolha.adicionar(p.atacante(), p.pvp(), p.adiado(), p.digerivel(),
                agora, agora + escorrer, MAX_PARCELAS);
        est.totalAdiado = est.totalAdiado.add(p.adiado());
        est.totalBase = est.totalBase.add(golpe.valor()).add(p.adiado());

        // With PRECO, reaching ESTOURO of max life right after the addition bursts the whole
        // bubble at once.
        if (ctx.item(ItemKit.PRECO)
                && acima(est.bolha.total(), est.vidaMax, ctx.numero(ESTOURO, p.pvp()))) {
            estourar(ctx, goma, est);
        }
    }

    /**
     * Digestion: the player's own hits erase a fraction of the bubble total.
     */
    @Override
    public void aoAcertar(ContextoDivino ctx, EstadoGoma est, GolpeDivino golpe) {
        if (golpe.daMecanica() || daGoma(golpe) || ctx.suprimido() || est.bolha.vazia()) return;
        if (goma(ctx) == null) return;

        long agora = ctx.agoraMs();
        // Digestion runs at most once per DIG_INTERVALO (150 ms PvE by default); the clock only
        // advances when something was actually erased.
        if (agora - est.ultimaDigestaoMs < Math.max(0L, (long) ctx.numero(DIG_INTERVALO, golpe.pvp()))) return;

        double mult;
        int tipo;
        // Strong is checked before ki, so a strong ki hit uses DIG_FORTE; hits that are none of
        // the three do not digest. tipo is sent with EV_DIGERIU.
        if (golpe.forte()) { mult = ctx.numero(DIG_FORTE, golpe.pvp()); tipo = 1; }
        else if (golpe.ki()) { mult = ctx.numero(DIG_KI, golpe.pvp()); tipo = 2; }
        else if (golpe.corpoACorpo()) { mult = 1.0; tipo = 0; }
        else return;

        if (est.inchado) mult *= ctx.numero(DIG_INCHADO, golpe.pvp());
        if (agora < est.aceleradaAte) mult *= ctx.numero(ACEL_MULT, golpe.pvp());

        // Example PvE: DIG 0.06 with strong 2.0 and bloated 2.0 gives mult 4 and erases 0.24 of
        // the bubble; with acceleration 2.0 on top, 0.48. mult is capped at 10 and the result at
        // 1.
        double fracao = limitar(ctx.numero(DIG, golpe.pvp()) * limitar(mult, 0.0, 10.0), 0.0, 1.0);
        if (fracao <= 0) return;

        BigDecimal apagado = est.bolha.apagar(est.bolha.total().multiply(BigDecimal.valueOf(fracao), Bolha.MC));
        if (apagado.signum() <= 0) return;

        est.ultimaDigestaoMs = agora;
        est.totalApagado = est.totalApagado.add(apagado);

        // The event is limited to one per 250 ms and reports at least 1 per-mille, so tiny
        // erasures still show.
        if (agora - est.ultimoEventoDigestaoMs >= 250L) {
            est.ultimoEventoDigestaoMs = agora;
            ctx.evento(EV_DIGERIU, Math.max(1, permil(apagado, est.vidaMax)), tipo);
        }
    }

    /**
     * Gift use: vents VAPOR_FRACAO of the bubble and heals VAPOR_CURA of what was vented. It calls
     * goma.empurrar with the clamped radius and force, then returns VAPOR_RECARGA as cooldown.
     * Example PvE: a bubble of 200 at 0.5 vents 100 and heals 25.
     */
    @Override
    public ResultadoDom aoUsarDom(ContextoDivino ctx, EstadoGoma est, DomEntrada.Acao acao, int nivelDom) {
        ContextoGoma goma = goma(ctx);
        if (goma == null) return ResultadoDom.recusado("goma");

        long agora = ctx.agoraMs();
        boolean pvp = ctx.emPvp();

        double fracao = limitar(ctx.numero(VAPOR_FRACAO, pvp), 0.0, 1.0);
        BigDecimal vapor = est.bolha.apagar(est.bolha.total().multiply(BigDecimal.valueOf(fracao), Bolha.MC));

        BigDecimal cura = vapor.multiply(BigDecimal.valueOf(limitar(ctx.numero(VAPOR_CURA, pvp), 0.0, 1.0)), Bolha.MC);
        // In PvP the heal goes through bolha.gastarOrcamento and only what it returns is applied;
        // the PvP default cure fraction is 0.
        if (pvp) cura = est.bolha.gastarOrcamento(cura);
        // totalCurado counts only heals that goma.curar reports as applied.
        if (cura.signum() > 0 && goma.curar(cura)) {
            est.totalCurado = est.totalCurado.add(cura);
        }

        est.totalApagado = est.totalApagado.add(vapor);

        goma.empurrar(limitar(ctx.numero(VAPOR_RAIO, pvp), 0.0, 8.0),
                limitar(ctx.numero(VAPOR_FORCA, pvp), 0.0, 3.0));

        // Kit level 2 or more also opens the acceleration window that multiplies digestion in
        // aoAcertar by ACEL_MULT.
        if (ctx.nivelKit() >= 2) {
            est.aceleradaAte = agora + Math.max(0L, (long) ctx.numero(ACEL_MS, pvp));
        }

        ctx.evento(EV_VAPOR, permil(vapor, est.vidaMax), permil(cura, est.vidaMax));
        return ResultadoDom.usado(Math.max(0L, (long) ctx.numero(VAPOR_RECARGA, pvp)));
    }

    /**
     * The price is active only while holding PRECO inside the exposed window set by estourar.
     */
    @Override
    public boolean precoAtivo(ContextoDivino ctx, EstadoGoma est) {
        return ctx.item(ItemKit.PRECO) && ctx.agoraMs() < est.expostoAte;
    }

    @Override
    public long precoRestanteMs(ContextoDivino ctx, EstadoGoma est) {
        return precoAtivo(ctx, est) ? est.expostoAte - ctx.agoraMs() : 0L;
    }

    /**
     * Before swapping, the whole bubble is charged with reason troca; failed parcels return with a
     * 1000 ms deadline, so that debt stays in the bubble.
     */
    @Override
    public void antesDeTrocar(ContextoDivino ctx, EstadoGoma est) {
        ContextoGoma goma = goma(ctx);
        est.pendentes.clear();
        if (goma == null || est.bolha.vazia()) return;
        cobrar(ctx, goma, est, est.bolha.tudo(), "troca", ctx.agoraMs(), 1000L);
    }

    /**
     * On storing, only the runtime factors and flags are reset; the bubble and the exposed and
     * acceleration deadlines stay in est.
     */
    @Override
    public void aoGuardar(ContextoDivino ctx, EstadoGoma est, double fracaoAt) {
        est.pendentes.clear();
        ContextoGoma goma = goma(ctx);
        if (goma != null) {
            if (est.regenPedido != 1.0) goma.fatorRegeneracao(1.0);
            if (est.velocidadePedida != 1.0) goma.fatorVelocidade(1.0);
        }
        est.regenPedido = 1.0;
        est.velocidadePedida = 1.0;
        est.inchado = false;
        est.letal = false;
        est.pausado = false;
        est.pausaMs = 0L;
    }

    /**
     * Re-anchors the pulse so the stored time does not trigger an immediate pulse. It also marks
     * both factors as neutral, so the next aoPasso sends any non-neutral value again.
     */
    @Override
    public boolean aoRestaurar(ContextoDivino ctx, EstadoGoma est, long msDecorrido) {
        est.ultimoPulsoMs = ctx.agoraMs();
        est.regenPedido = 1.0;
        est.velocidadePedida = 1.0;
        return true;
    }

    /**
     * Ending the form charges the remaining bubble unless the player died, with devolverMs 0 so
     * failed charges are dropped. descartar then clears the state, and both factors go back to
     * 1.0.
     */
    @Override
    public void aoDestransformar(ContextoDivino ctx, EstadoGoma est, MotivoFim motivo) {
        ContextoGoma goma = goma(ctx);
        est.pendentes.clear();
        if (motivo != MotivoFim.MORREU && goma != null && !est.bolha.vazia()) {
            cobrar(ctx, goma, est, est.bolha.tudo(), "fim", ctx.agoraMs(), 0L);
        }
        est.descartar();
        est.expostoAte = 0L;
        est.aceleradaAte = 0L;
        if (goma != null) {
            if (est.regenPedido != 1.0) goma.fatorRegeneracao(1.0);
            if (est.velocidadePedida != 1.0) goma.fatorVelocidade(1.0);
        }
        est.regenPedido = 1.0;
        est.velocidadePedida = 1.0;
    }

    /**
     * When a death is avoided, the bubble and pending entries are discarded without charging; the
     * per-mille is read before descartar empties the total.
     */
    @Override
    public void aoMorteEvitada(ContextoDivino ctx, EstadoGoma est) {
        if (est.bolha.vazia() && est.pendentes.isEmpty()) return;
        int fracao = permil(est.bolha.total(), est.vidaMax);
        est.descartar();
        ctx.evento(EV_DESCARTADA, fracao, 0);
    }

    /**
     * Slots 0 and 3 are per-mille rounded up to tens by degrau, and 1 and 2 are the configured
     * thresholds in per-mille. Slots 4 to 6 are deadlines, or 0 when inactive, and 7 holds the
     * flags. The bubble deadline is 0 while paused because it keeps moving.
     */
    @Override
    public void painel(ContextoDivino ctx, EstadoGoma est, PainelDados dados) {
        long agora = ctx.agoraMs();
        BigDecimal total = est.bolha.total();
        // fim da bolha arredondado para baixo em passos de 50 ms
        long fim = !est.bolha.vazia() && !est.pausado ? est.bolha.fimMax() / 50L * 50L : 0L;
        dados.valor(0, degrau(permil(total, est.vidaMax)))
                .valor(1, (int) Math.round(limitar(ctx.numero(INCHADO), 0.0, 1.0) * 1000.0))
                .valor(2, (int) Math.round(limitar(ctx.numero(ESTOURO), 0.0, 1.0) * 1000.0))
                .valor(3, degrau(permil(est.bolha.digerivel(), est.vidaMax)))
                .prazo(4, est.expostoAte > agora ? est.expostoAte : 0L)
                .prazo(5, est.aceleradaAte > agora ? est.aceleradaAte : 0L)
                .prazo(6, fim)
                .bandeiras(7, est.inchado, gracaAcesa(ctx, est), est.expostoAte > agora, est.pausado,
                        est.gomaLigada, est.aceleradaAte > agora, !ctx.item(ItemKit.PRECO));
    }

    public static final String T_LETAL = "message.dragonminez.divino.majin.letal";
    public static final long AVISO_LETAL_MS = 1500L;

    /**
     * Debt is lethal when it is positive and at least the positive current life; null or
     * non-positive inputs are never lethal.
     */
    static boolean dividaLetal(BigDecimal divida, BigDecimal vidaAtual) {
        return divida != null && vidaAtual != null
                && divida.signum() > 0 && vidaAtual.signum() > 0
                && divida.compareTo(vidaAtual) >= 0;
    }

    /**
     * Warns when the debt first becomes lethal and repeats every AVISO_LETAL_MS while it stays
     * lethal; est.letal remembers the previous tick's result.
     */
    static void avisarLetal(ContextoDivino ctx, EstadoGoma est, long agora) {
        boolean letal = dividaLetal(est.bolha.total(), ctx.vidaAtual());
        if (letal && (!est.letal || agora - est.ultimoAvisoLetalMs >= AVISO_LETAL_MS)) {
            ctx.aviso(T_LETAL);
            est.ultimoAvisoLetalMs = agora;
            est.avisosLetais++;
        }
        est.letal = letal;
    }

    /**
     * Returns the charging context or null. A ContextoGoma is used directly and any other context
     * is wrapped through ContextoGoma.de, in both cases only when cobrancaDisponivel is true.
     */
    static ContextoGoma goma(ContextoDivino ctx) {
        if (ctx instanceof ContextoGoma g) return g.cobrancaDisponivel() ? g : null;
        return ctx != null && ctx.cobrancaDisponivel() ? ContextoGoma.de(ctx) : null;
    }

    /**
     * Visible level is the bubble in tenths of max life, rounded down and capped at 10: 370 of
     * 1000 gives 3, and 1500 gives 10.
     */
    @Override
    public void visivel(ContextoDivino ctx, EstadoGoma est, VisivelDados dados) {
        long agora = ctx.agoraMs();
        int nivel = 0;
        if (est.vidaMax != null && est.vidaMax.signum() > 0) {
            nivel = (int) Math.min(10, est.bolha.total()
                    .multiply(BigDecimal.TEN)
                    .divide(est.vidaMax, 0, RoundingMode.FLOOR)
                    .longValue());
        }
        dados.valor(0, nivel)
                .bandeiras(1, est.inchado, est.expostoAte > agora, est.pausado, est.gomaLigada);
    }

    static boolean daGoma(GolpeDivino golpe) {
        return golpe.habilidade().startsWith(MARCA);
    }

    static double teto(ContextoDivino ctx, boolean pvp) {
        return limitar(ctx.numero(TETO, pvp), 0.0, pvp ? TETO_PVP_MAX : TETO_PVE_MAX);
    }

    /**
     * Grace needs GRACA, no suppression, a known max life and a bubble of at most GRACA_LIMIAR of
     * it. An empty bubble qualifies, so the regen bonus also applies with no debt.
     */
    static boolean gracaAcesa(ContextoDivino ctx, EstadoGoma est) {
        if (!ctx.item(ItemKit.GRACA) || ctx.suprimido() || !est.gomaLigada
                || est.vidaMax.signum() <= 0) return false;
        return est.bolha.total().compareTo(limite(est.vidaMax, ctx.numero(GRACA_LIMIAR))) <= 0;
    }

    /**
     * Burst: the per-mille is read before charging empties the bubble, and failed charges are
     * dropped (devolverMs 0). Bloat is cleared and the exposed window starts.
     */
    private void estourar(ContextoDivino ctx, ContextoGoma goma, EstadoGoma est) {
        long agora = ctx.agoraMs();
        int fracao = permil(est.bolha.total(), est.vidaMax);
        cobrar(ctx, goma, est, est.bolha.tudo(), "estouro", agora, 0L);
        est.inchado = false;
        est.expostoAte = agora + Math.max(0L, (long) ctx.numero(EXPOSTO_MS));
        ctx.evento(EV_ESTOURO, fracao, 0);
    }

    /**
     * Charges each parcel to its attacker through goma.cobrar, and successes add to totalCobrado.
     * A failure is re-added as a non-digestible parcel due within devolverMs, or dropped when
     * devolverMs is 0.
     */
    private static void cobrar(ContextoDivino ctx, ContextoGoma goma, EstadoGoma est,
                               List<Bolha.Cobranca> cobrancas, String motivo,
                               long agora, long devolverMs) {
        for (Bolha.Cobranca c : cobrancas) {
            if (goma.cobrar(c.atacante(), c.valor(), c.pvp(), motivo)) {
                est.totalCobrado = est.totalCobrado.add(c.valor());
            } else if (devolverMs > 0L) {
                est.bolha.adicionar(c.atacante(), c.pvp(), c.valor(), BigDecimal.ZERO,
                        agora, agora + devolverMs, MAX_PARCELAS);
            }
        }
    }

    /**
     * Sum of deferred amounts still awaiting confirmation, so contribuirRecebido counts them
     * against the burst gap.
     */
    private static BigDecimal pendentes(EstadoGoma est) {
        BigDecimal pendentes = BigDecimal.ZERO;
        for (EstadoGoma.Pendente p : est.pendentes) pendentes = pendentes.add(p.adiado());
        return pendentes;
    }

    /**
     * Fraction of max life, with the fraction clamped to 0..1 first.
     */
    static BigDecimal limite(BigDecimal vidaMax, double fracao) {
        return vidaMax.multiply(BigDecimal.valueOf(limitar(fracao, 0.0, 1.0)), Bolha.MC);
    }

    /**
     * True only with positive life and bubble and a total at or above the limit, so an empty
     * bubble is never bloated or bursting.
     */
    static boolean acima(BigDecimal total, BigDecimal vidaMax, double fracao) {
        return vidaMax.signum() > 0 && total.signum() > 0
                && total.compareTo(limite(vidaMax, fracao)) >= 0;
    }

    /**
     * Per-mille of max life, rounded half up and capped at 100000: 37 of 1000 gives 37, and 0.5 of
     * 1000 gives 1.
     */
    static int permil(BigDecimal valor, BigDecimal vidaMax) {
        if (valor == null || vidaMax == null || vidaMax.signum() <= 0 || valor.signum() <= 0) return 0;
        BigDecimal p = valor.multiply(BigDecimal.valueOf(1000L)).divide(vidaMax, 0, RoundingMode.HALF_UP);
        return p.compareTo(BigDecimal.valueOf(100000L)) > 0 ? 100000 : p.intValue();
    }

    /**
     * Rounds up to a multiple of 10: 1 gives 10, 10 stays 10, 11 gives 20; zero and negatives give
     * 0.
     */
    static int degrau(int permil) {
        return permil <= 0 ? 0 : ((permil + 9) / 10) * 10;
    }

    /**
     * Clamps to min..max; NaN or infinite input returns min.
     */
    static double limitar(double v, double min, double max) {
        return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : min;
    }
}
