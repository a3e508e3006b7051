/*
 * A boss-phase extra that plays the omega dragon and, in the last phase, the spirit bomb. On start
 * it reads the run's seven-star state, adds the omega's techniques for this phase to the phase's
 * attacks, sends an "omega" cue and announces it in phase 0. Unless it is the final phase with
 * enough stars in the crystal, it ends at once. Otherwise each tick waits `atraso`, arms,
 * accumulates charge from players charging ki near the crystal, launches once one player holds
 * `segurar` ticks, and after `viagem` ticks forces the phase change and ends.
 */
package com.dragonminez.champions.desafios.tematicas.ls.estrelas;

import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Mitigacao;
import com.dragonminez.champions.desafios.conteudo.base.Sons;
import com.dragonminez.champions.desafios.conteudo.chefe.ChefeDef;
import com.dragonminez.champions.desafios.conteudo.chefe.FaseExtras;
import com.dragonminez.champions.desafios.conteudo.chefe.LutaChefe;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.tematicas.ls.LsEnvio;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class OmegaEstrelas extends FaseExtras.Extra {

    public static final String TIPO = "sete_estrelas_omega";

    /**
     * The event definition and fight are not used; all setup happens in iniciar.
     */
    public static FaseExtras.Extra criar(LutaChefe luta, ChefeDef.EventoDef def) {
        return new OmegaEstrelas();
    }

    private SeteEstrelas.Corrida estrelas;
    private EstrelasRegras.CargaGenki carga;

    private int tempo;
    /**
     * MIN_VALUE marks that no tick has run yet.
     */
    private int ultimoAgora = Integer.MIN_VALUE;
    /**
     * Best single-player charge, in ticks, as of the last tick.
     */
    private int carregado;
    private boolean armada;
    private boolean lancou;
    /**
     * Ticks since launch, -1 before it.
     */
    private int tLancou = -1;
    /**
     * Earliest clock value for the next charge cue, which throttles cues to one per 5 ticks.
     */
    private int proximaDeixa;

    private Vec3 cristal;

    @Override
    protected void iniciar() {
        DsCorrida corrida = ctx().corrida();
        this.estrelas = SeteEstrelas.de(corrida);
        // Without seven-star state for this run there is nothing to show.
        if (estrelas == null) {
            terminar();
            return;
        }

        LutaChefe luta = luta();
        ChefeDef.FaseDef fd = luta.fase();
        int fase = luta.faseIndice();

        List<String> tecnicas = EstrelasRegras.tecnicasDaFase(
                estrelas.tecnicasDoOmega(), fase, estrelas.n.tetoPorFase());
        JsonArray tecArr = new JsonArray();
        if (fd != null) {
            for (String id : tecnicas) {
                // Ids the boss definition has no attack for are skipped; the rest are added once
                // to the phase's attack list and to the cue.
                if (!luta.config().def.golpes.containsKey(id)) {
                    continue;
                }
                if (!fd.golpes.contains(id)) {
                    fd.golpes.add(id);
                }
                tecArr.add(id);
            }
        }

        JsonObject extra = new JsonObject();
        JsonArray ondas = new JsonArray();
        for (int o : estrelas.doOmega()) {
            ondas.add(o);
        }
        // Cue payload: o is the omega's waves, t the accepted techniques, f the phase index.
        extra.add("o", ondas);
        extra.add("t", tecArr);
        extra.addProperty("f", fase);
        LsEnvio.cue(corrida, LsEnvio.de("omega").entidade(chefe())
                .em(chefe().m_20182_()).duracao(80).extra(extra).criar());

        if (fase == 0) {
            ctx().anunciar(estrelas.doOmega().isEmpty()
                    ? "dsc.tem.estrelas.omega_magro" : "dsc.tem.estrelas.omega",
                    2, Deixas.json("n", estrelas.doOmega().size()));
        }

        // The spirit bomb only arms in the last phase with enough stars in the crystal.
        boolean faseFinal = fase >= luta.config().fases() - 1;
        // With three phases only index 2 qualifies; with the default minimum of 4, four stars in
        // the crystal arm it and three do not.
        if (!faseFinal || !EstrelasRegras.genkiAcende(
                estrelas.n.genki(), estrelas.noCristal().size())) {
            terminar();
            return;
        }

        // These are only set when the genki goes ahead, and tick ends the extra whenever carga is
        // null.
        this.carga = new EstrelasRegras.CargaGenki();
        this.cristal = SeteEstrelas.centroCristal(corrida, ctx());
    }

    @Override
    protected void tick() {
        if (estrelas == null || carga == null) {
            terminar();
            return;
        }
        int agora = ctx().agora();
        // Elapsed ticks since the last call, clamped to 0–10; the first call counts 1, a jump of
        // 25 counts 10 and a clock going back counts 0.
        int passo = ultimoAgora == Integer.MIN_VALUE
                ? 1 : Math.max(0, Math.min(10, agora - ultimoAgora));
        ultimoAgora = agora;
        tempo += passo;
        EstrelasNumeros.Genki g = estrelas.n.genki();

        // After launch only the travel countdown runs, 24 ticks with the defaults.
        if (lancou) {
            tLancou += passo;
            if (tLancou >= g.viagem()) {
                Sons.tocar(ctx(), alvo(), "dragonminez:champions_ultimate_explosion",
                        2.0F, 1.0F);
                deixa("impacto", 1.0F);
                // The impact pushes the boss into its next phase before the extra ends.
                luta().forcarFase();
                terminar();
            }
            return;
        }

        // Arming waits for atraso accumulated ticks, 160 with the defaults, counted from the first
        // tick.
        if (!armada) {
            if (tempo < g.atraso()) {
                return;
            }
            armada = true;
            deixa("armada", 0.0F);
            ctx().anunciar("dsc.tem.genki.armada", 3, "");
            Sons.tocar(ctx(), cristal, "dragonminez:aura_start", 1.2F, 0.9F);
        }

        for (ServerPlayer p : ctx().emJogo()) {
            // A player counts only inside the crystal radius and while charging ki; leaving or
            // stopping drops that player's charge to zero.
            boolean pertoECarregando = Geo.noCirculo(p.m_20182_(), cristal, g.raio(), 4.0D)
                    && carregandoKi(p);
            carga.passo(p.m_20148_(), pertoECarregando, passo);
        }
        int antes = carregado;
        // Charges are not pooled: only the best single player's total counts.
        carregado = carga.melhor();

        // Progress is sent as a fraction of segurar, and only when it changed.
        if (carregado != antes && ctx().agora() >= proximaDeixa) {
            proximaDeixa = ctx().agora() + 5;
            deixa("carga", carregado / (float) g.segurar());
        }

        // With the defaults one player must hold 60 ticks.
        if (carregado < g.segurar()) {
            return;
        }
        // The top charger is the one credited with the objective and the points.
        UUID quem = carga.quemMelhor();
        lancou = true;
        tLancou = 0;
        deixa("lancada", 1.0F);
        ctx().anunciar("dsc.tem.genki.lancada", 3, "");
        Sons.tocar(ctx(), cristal, "dragonminez:ki_supernova_charge",
                1.6F, 1.1F);
        if (quem != null) {
            ctx().pontuacao().objetivo(quem);
            ctx().pontuacao().somar(quem, g.pontos());
        }
    }

    private Vec3 alvo() {
        ChefeDesafioEntity c = chefe();
        // Aims at a point on the boss via LsEnvio.altura, or at the crystal when there is no boss.
        return c == null ? cristal : LsEnvio.altura(c, 0.6D);
    }

    /**
     * Sends a "genki" cue from the crystal to the target, with event name e and progress p rounded
     * by LsEnvio.r2.
     */
    private void deixa(String e, float p) {
        LsEnvio.cue(ctx().corrida(), LsEnvio.de("genki").entidade(chefe())
                .em(cristal).alvo(alvo())
                .raio(estrelas.n.genki().raio())
                .duracao(estrelas.n.genki().viagem())
                .extra(Deixas.json("e", e, "p", LsEnvio.r2(p)))
                .criar());
    }

    static boolean carregandoKi(ServerPlayer p) {
        // Any runtime or linkage error while reading stats counts as not charging, so the tick
        // carries on.
        try {
            StatsData sd = Mitigacao.dados(p);
            return sd != null && sd.getStatus() != null && sd.getStatus().isChargingKi();
        } catch (RuntimeException | LinkageError ignorada) {
            return false;
        }
    }

    @Override
    @Nullable
    protected FaseExtras.Painel painel() {
        // The panel shows only between arming and launch; progress is capped at 1 and the divisor
        // is at least 1.
        if (!armada || carga == null || lancou) {
            return null;
        }
        return new FaseExtras.Painel("dsc.tem.genki.obj", "", 0, 0,
                Math.min(1.0F, carregado / (float) Math.max(1, estrelas.n.genki().segurar())));
    }

    @Override
    protected boolean absorver(BigDecimal dano) {
        // This extra never absorbs damage to the boss.
        return false;
    }

    @Override
    protected void aoCancelar() {
        // A closing "fim" cue is sent only when cancelled while armed and before launch.
        if (armada && !lancou && estrelas != null) {
            deixa("fim", 0.0F);
        }
    }
}
