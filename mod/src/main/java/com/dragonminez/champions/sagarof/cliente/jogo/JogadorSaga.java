/*
 * Reads the local player's stats and turns them into small values for the game tab, keeping each
 * in static fields for a short time measured with SagaUiCliente.agora(): the Foto snapshot for 250
 * ms and the saga quest progress for 500 ms. Both progresso and jornada call foto, so they share
 * its race, forms and degree. jornada also remembers the last journey step it saw and when that
 * step rose, and forgets both when the race changes. limpar drops every cache so the next call
 * reads again.
 */
package com.dragonminez.champions.sagarof.cliente.jogo;

import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.patamar2.servidor.Recibos2;
import com.dragonminez.champions.sagarof.cliente.dados.SagaEstado;
import com.dragonminez.champions.sagarof.cliente.kit.JornadaDados;
import com.dragonminez.champions.sagarof.cliente.kit.JornadaPintor;
import com.dragonminez.champions.sagarof.cliente.kit.Progresso;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Leitura em cache do estado do jogador para a aba jogo.
 */
@OnlyIn(Dist.CLIENT)
public final class JogadorSaga {

    private JogadorSaga() {
    }

    /**
     * Estado do jogador: raça divina, formas obtidas, degrau, maestrias e patamar da forma ativa.
     */
    public record Foto(RacaDivina raca, boolean temI, boolean temII, int degrau, double maestriaI,
            double maestriaII, int lado) {
        /**
         * Snapshot used when there is no player or divine race, or when reading fails: no race, no
         * forms, both masteries NaN.
         */
        static final Foto NINGUEM = new Foto(null, false, false, 0, Double.NaN, Double.NaN, 0);

        /**
         * Gives an empty string when there is no race, so callers compare ids with equals without
         * null checks.
         */
        public String id() {
            return raca == null ? "" : raca.id;
        }
    }

    private static Foto foto = Foto.NINGUEM;
    /**
     * -1 means never read, so the first call reads no matter what the clock shows.
     */
    private static long fotoMs = -1;
    private static long progressoMs = -1;
    private static long passoMs;
    private static Progresso progresso = Progresso.PADRAO;
    /**
     * Last step seen by jornada; -1 means none yet, so the first view is never treated as an
     * advance.
     */
    private static int passo = -1;
    private static String passoRaca = "";

    static void limpar() {
        fotoMs = progressoMs = -1;
        foto = Foto.NINGUEM;
        // Empty progress: no forms and zero of zero quests.
        progresso = new Progresso(false, false, 0, 0);
        passo = -1;
        passoMs = 0;
    }

    static StatsData stats() {
        var p = Minecraft.m_91087_().f_91074_;
        return p == null ? null : StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    /** Foto em cache por 250 ms. */
    public static Foto foto() {
        long agora = SagaUiCliente.agora();
        // E.g. a read at 1000 is reused when asked at 1200, and a new read happens at 1250.
        if (fotoMs >= 0 && agora - fotoMs < 250) return foto;
        fotoMs = agora;
        // The timestamp is already updated, so a failure is also kept as NINGUEM for the next 250
        // ms.
        try {
            foto = tirar();
        } catch (RuntimeException | LinkageError interurbano) {
            foto = Foto.NINGUEM;
        }
        return foto;
    }

    private static Foto tirar() {
        var st = stats();
        var raca = DivinoFormas.racaDe(st);
        // Without stats or a divine race, the empty snapshot is returned.
        if (st == null || raca == null) return Foto.NINGUEM;
        var recibos = st.getPlayerQuestData().getRewardChoices();
        var ii = FormaII.daRaca(raca);
        // The degree is clamped to 0..3, e.g. a lapidation of 5 gives 3 and -1 gives 0; form II
        // mastery is NaN when the race has no form II.
        return new Foto(raca, DivinoFormas.ascendido(st, raca),
                Recibos2.temPatamar2(recibos, raca),
                Math.max(0, Math.min(3, Recibos2.lapidacao(recibos, raca))),
                maestria(st, raca.grupo, raca.forma),
                ii == null ? Double.NaN : maestria(st, ii.grupo(), ii.forma),
                raca.patamarDa(st.getCharacter().getActiveFormGroup(),
                        st.getCharacter().getActiveForm()));
    }

    /** Maestria de uma forma; NaN se a leitura falhar. */
    private static double maestria(StatsData st, String grupo, String forma) {
        try {
            // Any runtime failure while reading gives NaN instead of an exception.
            return st.getCharacter().getFormMasteries().getMastery(grupo, forma);
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /** Missões concluídas e total da saga, em cache por 500 ms. */
    public static Progresso progresso() {
        long agora = SagaUiCliente.agora();
        // Same cache pattern as foto, but held for 500 ms.
        if (progressoMs >= 0 && agora - progressoMs < 500) return progresso;
        progressoMs = agora;
        var fx = foto();
        int feitas = 0;
        int total = 0;
        try {
            var st = stats();
            var saga = QuestRegistry.getClientSaga("rof_saga");
            if (st != null && saga != null) {
                var dados = st.getPlayerQuestData();
                // Each quest of "rof_saga" adds one to the total and, if its saga key is marked
                // completed, one to the done count.
                for (var q : saga.getQuests()) {
                    total++;
                    if (dados.isQuestCompleted(
                            PlayerQuestData.sagaQuestKey("rof_saga", q.getId())))
                        feitas++;
                }
            }
        } catch (RuntimeException | LinkageError interurbano) {
            // On failure both counts drop to 0, so a partial count is never shown.
            total = feitas = 0;
        }
        // The form flags come from the snapshot even when reading the quests failed.
        progresso = new Progresso(fx.temI(), fx.temII(), feitas, total);
        return progresso;
    }

    /** Vista da jornada; marca o instante em que o passo avança. */
    public static JornadaPintor.Vista jornada(SagaEstado s) {
        // The staff level is for the next degree (degrau + 1) and only when the staff race
        // matches; otherwise -1 done and 0 asked are passed.
        var fx = foto();
        // O cajado só vale para a raça atual.
        var nivelCajado = s.cajado().raca().equals(fx.id())
                ? s.cajado().nivelDe(fx.degrau() + 1) : null;
        var vista = JornadaDados.montar(TextosJogo.JOGO, fx.temII(), fx.degrau(), fx.maestriaII(),
                nivelCajado == null ? -1 : nivelCajado.feitos(),
                nivelCajado == null ? 0 : nivelCajado.pede(),
                s.recorte().cor(fx.id()), s.recorte().borda(fx.id()), passoMs);
        // On a race change the step memory resets, so the first view of the new race never counts
        // as an advance.
        if (!passoRaca.equals(fx.id())) {
            // Troca de raça: o passo anterior não vale.
            passoRaca = fx.id();
            passo = -1;
            passoMs = 0;
        }
        // E.g. stored step 2 and view step 3: the moment is set to now and the view is rebuilt,
        // since it was built with the old moment.
        if (passo >= 0 && vista.passo() > passo) {
            passoMs = SagaUiCliente.agora();
            vista = new JornadaPintor.Vista(vista.passo(), vista.falta(), vista.cor(),
                    vista.borda(), passoMs, vista.destino());
        }
        // Stored even when lower, so stepping back and then forward again marks a new advance.
        passo = vista.passo();
        return vista;
    }
}
