/*
 * Answers the trade engine's questions from the live state of a single server player and carries
 * out the effects the engine asks for. The engine first reads a SituacaoTroca snapshot from
 * situacao and asks cancelado whether an API listener vetoes the change. virar then performs the
 * real form change. comecou and parou bracket the animation, and trocou, recusou, quebrou and
 * exaurir report outcomes to the Forge event bus, Avisos listeners and the player's action bar.
 * Inside virar, the outgoing form is measured before the side and multiplier change, and the
 * remnant opens only after them.
 */
package com.dragonminez.champions.divino.troca.servidor;

import com.dragonminez.champions.api.divino.DivinoTrocaEvent;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.servidor.ArmasServico;
import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.divino.CuraReduzida;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.patamar2.servidor.ConfigII;
import com.dragonminez.champions.divino.patamar2.servidor.LadosDivinos;
import com.dragonminez.champions.divino.patamar2.servidor.Patamar2Servico;
import com.dragonminez.champions.divino.servidor.DivinoEfeitos;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.divino.servidor.PonteTroca;
import com.dragonminez.champions.divino.troca.ConfigTroca;
import com.dragonminez.champions.divino.troca.MundoTroca;
import com.dragonminez.champions.divino.troca.SituacaoTroca;
import com.dragonminez.champions.divino.troca.Troca;
import com.dragonminez.champions.divino.troca.TrocaMarca;
import com.dragonminez.champions.divino.troca.TrocaRecusa;
import com.dragonminez.champions.divino.troca.TrocaVia;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.fusion.FusionCinematicService;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.champions.regras.Acao;
import com.dragonminez.champions.regras.RegrasGate;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.champions.transformation.TransformationPresentationService;
import com.dragonminez.champions.trilhasaga.SomTroca;
import com.dragonminez.common.combat.clash.BeamClashManager;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.network.C2S.ExecuteActionC2S;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.server.events.players.StatsEvents;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/**
 * O mundo do motor de troca sobre o jogador do servidor: cada pergunta do motor é respondida pelo estado real do jogador.
 */
final class MundoServidor implements MundoTroca {

    /**
     * Every answer reads and changes only this player. The config is fetched once when the
     * instance is built, and cfg() hands back that same object.
     */
    private final ServerPlayer jogador;
    private final ConfigTroca cfg = ConfigTroca.servidor();

    MundoServidor(ServerPlayer jogador) {
        this.jogador = jogador;
    }

    @Override
    public long agora() {
        return DivinoServico.agora();
    }

    @Override
    public ConfigTroca cfg() {
        return cfg;
    }

    /**
     * The switch window comes from the tier II server config, not from ConfigTroca.
     */
    @Override
    public int janela(int de, int para) {
        return ConfigII.servidor().janela(de, para);
    }

    @Override
    public SituacaoTroca situacao(int digitado) {
        // The cheap fields up to the early return are filled on every call. The rest stay as the
        // fresh SituacaoTroca holds them when nothing is typed or the stats are missing.
        SituacaoTroca s = new SituacaoTroca();
        UUID uuid = jogador.m_20148_();
        StatsData dados = TrocaServico.dados(jogador);
        s.lado = PonteTroca.lado(jogador);
        s.temII = TrocaServico.vale(jogador);
        s.degrau = PonteTroca.degrau(jogador);
        s.pvp = PonteTroca.emPvp(jogador);
        s.pingMs = PonteTroca.ping(jogador);
        s.fusao = dados != null && dados.getStatus().isFused();
        s.trava = PonteTroca.bloqueado(uuid);
        s.preco = s.lado != 0 && LadosDivinos.precoAtivo(jogador);
        if (digitado == 0 || dados == null) return s; // sem alvo digitado, cena, carga e ki não são lidos

        s.modoForma = dados.getStatus().getSelectedAction() == ActionMode.FORM;
        // The player counts as in a scene if PonteTroca says so or if any cinematic service
        // checked by cenas() reports busy.
        s.emCena = PonteTroca.emCena(jogador) || cenas();
        s.ultimate = sim(() -> ChampionsCinematicService.isActive(jogador));
        s.agarrao = sim(() -> ChampionsCombatService.isGrabActive(jogador));
        // modoForma is assigned before this lambda runs, and the lambda runs at once inside sim.
        // Action charging blocks only when the selected action is not FORM, so charging the form
        // action itself does not count as a charge.
        s.carga = sim(() -> dados.getTechniques().isTechniqueCharging()
                || dados.getTechniques().isTechniqueChargeActive()
                || (dados.getStatus().isActionCharging() && !s.modoForma)
                || carregandoArma());
        s.choque = sim(() -> BeamClashManager.isClashing(uuid)
                || ChampionsCinematicService.isUltimateClashing(uuid));
        s.exausto = DivinoEfeitos.exausto(uuid, agora());
        // Any healing factor below 1.0, such as 0.75, marks the player as cursed.
        s.maldicao = CuraReduzida.fator(uuid, agora()) < 1.0;

        RacaDivina raca = DivinoFormas.racaDe(dados);
        // Without a divine race the mastery reads 0.0 rather than failing.
        s.maestriaII = raca == null ? 0.0 : Patamar2Servico.maestria(dados, raca);
        s.ki = ki(dados);

        // o alvo digitado precisa existir e ser permitido pelas regras do lugar
        String[] alvo = forma(raca, digitado);
        // The target is blocked when it cannot be resolved or the rules deny TRANSFORMAR on
        // "grupo/forma". For example, typed 1 checks the race's own group and form joined by a
        // slash.
        s.sala = alvo == null || !RegrasGate.permite(jogador, Acao.TRANSFORMAR, alvo[0] + "/" + alvo[1]);
        return s;
    }

    /* — uma pergunta que lança conta como falso. — */
    private static boolean sim(Pergunta p) {
        // Both RuntimeException and LinkageError are caught, so a failing or unloadable service
        // reads as "no" instead of aborting the whole snapshot.
        try {
            return p.responder();
        } catch (RuntimeException | LinkageError erro) {
            return false;
        }
    }

    private boolean cenas() {
        // The || chain stops at the first service that reports busy, so later services are not
        // queried once one answers yes.
        return sim(() -> TransformacaoCinematicService.ocupado(jogador))
                || sim(() -> TransformationPresentationService.recovering(jogador, ActionMode.FORM))
                || sim(() -> FusionCinematicService.busy(jogador))
                || sim(() -> PrestigeCinematicService.busy(jogador))
                || sim(() -> TravessiaService.busy(jogador))
                || sim(() -> GalacticCinematicService.busy(jogador))
                || sim(() -> DuelCinematicService.locked(jogador.m_20148_()));
    }

    private boolean carregandoArma() {
        // A weapon fighter that is charging counts toward the charge flag; no fighter means no
        // charge.
        Lutador l = ArmasServico.lutador(jogador);
        return l != null && l.carregando;
    }

    private double ki(StatsData dados) {
        // Energy is returned as a fraction of the maximum. Any runtime error gives 0.0.
        if (jogador.m_7500_()) return 1.0; // criativo conta como ki cheio
        try {
            // Exact mode divides BigDecimals with DECIMAL64, so current 250 over max 1000 gives
            // 0.25. A zero or negative maximum returns 0.0 instead of dividing.
            if (ChampionsExactHealthService.isExact(jogador)) {
                BigDecimal max = dados.getMaxEnergyExact();
                if (max.signum() <= 0) return 0.0;
                return dados.getResources().getCurrentEnergyExact()
                        .divide(max, MathContext.DECIMAL64).doubleValue();
            }
            if (dados.getMaxEnergy() <= 0f) return 0.0;
            return (double) dados.getResources().getCurrentEnergy() / dados.getMaxEnergy();
        } catch (RuntimeException erro) {
            return 0.0;
        }
    }

    /**
     * Grupo e forma do alvo: 1 é a forma da raça, o resto a forma II dela. {@code null} sem raça ou sem forma II.
     */
    static String[] forma(RacaDivina raca, int digitado) {
        // Typed 1 maps to the race's base form. Any other number, including 2, maps to the race's
        // form II, which can be absent.
        if (raca == null) return null;
        if (digitado == 1) return new String[]{raca.grupo, raca.forma};
        FormaII alvo = FormaII.daRaca(raca);
        return alvo == null ? null : new String[]{alvo.grupo(), alvo.forma};
    }

    @Override
    public boolean cancelado(int de, int para, TrocaVia via, boolean deixa) {
        // The event's post result is returned as the veto. A listener that throws is reported
        // through PonteTroca.falha and treated as no veto.
        try { // a API não derruba a troca
            return MinecraftForge.EVENT_BUS.post(new DivinoTrocaEvent.Trocando(
                    jogador, TrocaServico.raca(jogador), de, para, via.id(), deixa));
        } catch (RuntimeException e) {
            PonteTroca.falha("Trocando", e);
            return false;
        }
    }

    @Override
    public void pagarKi(double fracao) {
        // The fraction is taken of the maximum energy, not the current energy: fraction 0.2 with
        // max 500 removes 100. Missing stats, a non-positive fraction or creative mode charge
        // nothing.
        StatsData dados = TrocaServico.dados(jogador);
        if (dados == null || fracao <= 0 || jogador.m_7500_()) return;
        if (ChampionsExactHealthService.isExact(jogador)) {
            dados.getResources().removeEnergyExact(dados.getMaxEnergyExact().multiply(BigDecimal.valueOf(fracao)));
        } else {
            dados.getResources().removeEnergy((float) (dados.getMaxEnergy() * fracao));
        }
        StatsEvents.publishCurrentState(jogador, dados); // o painel recebe o ki novo na hora
    }

    @Override
    public void comecou(Troca troca) {
        // Starting the animation turns the guard off, sets the animation speed from config and
        // plays the race's trade sound.
        PonteTroca.semGuarda(jogador, true);
        TrocaCorpo.velocidade(jogador, cfg.velocidadeAnimacao);
        SomTroca.tocar(jogador, TrocaServico.raca(jogador), troca.sobe(), troca.deixa());
    }

    @Override
    public void parou(Troca troca) {
        // Undoes what comecou set: the guard is restored and the body released.
        PonteTroca.semGuarda(jogador, false);
        TrocaCorpo.soltar(jogador);
    }

    @Override
    public boolean virar(Troca troca) {
        StatsData dados = TrocaServico.dados(jogador);
        RacaDivina raca = DivinoFormas.racaDe(dados);
        String[] alvo = forma(raca, troca.para());
        // virar gives up without changing anything when the stats or target form are missing or
        // the player fails the entity checks. The config lookup on the next line must also find
        // the form.
        if (dados == null || alvo == null || !jogador.m_6084_() || jogador.m_213877_()) return false;

        FormConfig.FormData dados2 =
                ConfigManager.getForm(dados.getCharacter().getRaceName(), alvo[0], alvo[1]);
        if (dados2 == null) return false; // a forma não existe na config

        // antesDeTrocar can change state, so the player must still be alive and on the side the
        // trade started from. Otherwise nothing is applied.
        PonteTroca.antesDeTrocar(jogador);
        if (!jogador.m_6084_() || PonteTroca.lado(jogador) != troca.de()) return false; // morreu ou o lado mudou no caminho

        // a medida da forma que sai, lida antes de o multiplicador novo existir
        ResquicioServico.Medida medida = troca.resquicio() && troca.guardar() && cfg.resquicioAtivo
                ? ResquicioServico.medir(jogador, dados) : null;

        LadosDivinos.prepararTroca(jogador, troca.perda(), troca.guardar());
        // a marca antes de o multiplicador trocar
        TrocaMarca.marcar(
                jogador.m_20148_(), alvo[0], dados.getCharacter().getActiveForm(), alvo[1], agora());
        ExecuteActionC2S.aplicarTrocaDivina(jogador, dados, dados2, alvo[0], troca.sobe());

        // When the trade's start and end coincide, the race sound is played here with deixa false.
        if (troca.inicio() == troca.fim()) SomTroca.tocar(jogador, raca.id, troca.sobe(), false);

        DivinoServico.reconciliar(jogador);
        // After reconciliation the player must be on the target side, or the trade reports failure
        // even though the form was applied.
        if (PonteTroca.lado(jogador) != troca.para()) return false; // a reconciliação deixou outro lado

        // Going up grants the leaving bonus. Going down refunds the loss: the whole of it outside
        // PvP, or cfg.bonusPvpFracao of it in PvP.
        if (troca.bonus()) {
            if (troca.sobe()) PonteTroca.bonusDeixa(jogador, troca.pvp());
            else PonteTroca.devolverPerda(jogador, troca.pvp() ? cfg.bonusPvpFracao : 1.0);
        }
        // The remnant opens after the new multiplier exists, so comecar can compare the measured
        // drain with the new one.
        ResquicioServico.comecar(jogador, dados, medida, troca, cfg);
        jogador.m_6210_();
        StatsEvents.publishCurrentState(jogador, dados); // o painel recebe a forma nova na hora
        return true;
    }

    @Override
    public void trocou(Troca troca, long recargaMs) {
        // A failing API listener is reported and does not stop the Avisos broadcast. The ki cost
        // is formatted with three decimals under Locale.ROOT, so 0.2 becomes "0.200" on any server
        // locale.
        String raca = TrocaServico.raca(jogador);
        try {
            MinecraftForge.EVENT_BUS.post(new DivinoTrocaEvent.Trocou(
                    jogador, raca, troca.de(), troca.para(), troca.via().id(),
                    troca.deixa(), troca.kiPago(), recargaMs));
        } catch (RuntimeException e) {
            PonteTroca.falha("Trocou", e);
        }
        if (Avisos.ouvindo("divino.troca")) {
            Avisos.emitir("divino.troca",
                    jogador.m_20149_(), jogador.m_36316_().getName(),
                    "raca", raca, "de", troca.de(), "para", troca.para(),
                    "via", troca.via().id(), "deixa", troca.deixa(),
                    "ki", String.format(Locale.ROOT, "%.3f", troca.kiPago()),
                    "recargaMs", recargaMs);
        }
    }

    @Override
    public void recusou(TrocaRecusa recusa, TrocaVia via) {
        // só o toque, a tecla e o radial mostram a recusa na barra
        if (via == TrocaVia.TOQUE_DUPLO || via == TrocaVia.TECLA || via == TrocaVia.RADIAL) {
            // Other routes such as COMANDO, API or CENA refuse silently on the bar but still reach
            // Avisos listeners.
            jogador.m_5661_(RecusaTexto.de(jogador, recusa), true);
        }
        if (Avisos.ouvindo("divino.troca.recusada")) {
            Avisos.emitir("divino.troca.recusada",
                    jogador.m_20149_(), jogador.m_36316_().getName(),
                    "raca", TrocaServico.raca(jogador),
                    "motivo", recusa.id(), "via", via.id());
        }
    }

    @Override
    public void quebrou(Troca troca, String por) {
        // Leaving and dying show no bar message. "golpe" gets its own key, and every other reason
        // shares the generic one.
        if (!"saiu".equals(por) && !"morreu".equals(por)) {
            jogador.m_5661_(Component.m_237115_("golpe".equals(por) ? "patamar2.troca.quebrou_golpe" : "patamar2.troca.quebrou"), true);
        }
        if (Avisos.ouvindo("divino.troca.quebrada")) {
            Avisos.emitir("divino.troca.quebrada",
                    jogador.m_20149_(), jogador.m_36316_().getName(),
                    "raca", TrocaServico.raca(jogador), "por", por);
        }
    }

    @Override
    public void exaurir(long ms) {
        // Non-positive durations do nothing. The shown seconds round up, so 1500 ms displays as 2.
        if (ms <= 0) return;
        PonteTroca.exaurir(jogador, ms);
        jogador.m_5661_(Component.m_237110_("patamar2.troca.exaustao", (int) Math.ceil(ms / 1000.0)), true);
    }

    @Override
    public void painel() {
        PonteTroca.enviarPainel(jogador);
    }

    @Override
    public void fimResquicio(String motivo) {
        ResquicioServico.acabar(jogador, motivo);
    }

    @Override
    public long precoRestanteMs() {
        return LadosDivinos.precoRestanteMs(jogador);
    }

    /**
     * A yes/no check whose exceptions sim turns into false.
     */
    private interface Pergunta {
        boolean responder();
    }
}
