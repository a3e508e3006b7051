/*
 * Builds, for one server player, the JSON catalog of active villains that is sent to the client.
 * `json` reads one data snapshot and the player's record sheet, and computes the player's budget
 * and cap once through `orcamento` and `teto`. It also derives a daily multiplier from the ticks
 * the player has played today. Each villain then scales the budget and cap by its own multiplier.
 * Each level adds availability, best records and TP previews, formatted through `fmt`. If the
 * serialized text grows past a size limit, it is replaced by a fixed empty catalog with a reason
 * key.
 */
package com.dragonminez.champions.treinamentomental.servidor;

import com.dragonminez.champions.treinamentomental.comum.TmEconomia;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmConfigEconomia;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmDados;
import com.dragonminez.champions.treinamentomental.servidor.dados.VilaoDef;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.TrainingConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.training.TrainingEconomy;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.minecraft.server.level.ServerPlayer;

/** Catálogo montado do servidor —contrato JSON alinhado ao cliente. */
public final class TmCatalogo {
    /** Eficiência assumida para prever o TP por minuto. */
    private static final double EF_PREVISAO = 0.71;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private TmCatalogo() {}

    public static String json(ServerPlayer jogador) {
        TmDados.Retrato ret = TmDados.retrato();
        TmRegistros reg = TmRegistros.de(jogador.m_20194_());
        TmRegistros.Ficha ficha = reg.ficha(jogador.m_20148_());
        var eco = ret.economia();
        BigInteger orcJ = orcamento(jogador);
        BigInteger tetoJ = teto(jogador);
        long hoje = reg.ticksHoje(jogador.m_20148_(), eco.diario.fusoHorario);
        // The band limits are configured in minutes and turned into ticks at 1200 ticks per
        // minute, so faixa1Minutos 30 becomes 36000 ticks.
        double multDiario = TmEconomia.multiplicadorDiario(hoje, 0,
            (long) (eco.diario.faixa1Minutos * 1200), (long) (eco.diario.faixa2Minutos * 1200),
            eco.diario.mult1, eco.diario.mult2, eco.diario.mult3);
        JsonObject raiz = new JsonObject();
        raiz.addProperty("motivo", TmRequisitos.agora(jogador, ret));
        jogador.m_20194_().m_129783_().m_46467_();
        // The cooldown end is stored in milliseconds; dividing the remaining time by 50 gives
        // ticks, so 3000 ms left becomes 60, and an expired cooldown becomes 0.
        raiz.addProperty("recarga", Math.max(0, (ficha.recargaAte - System.currentTimeMillis()) / 50));
        // Converts ticks to minutes with one decimal: 1830 ticks gives 1.525, then round(15.25) =
        // 15, which becomes 1.5.
        raiz.addProperty("hojeMinutos", Math.round(hoje / 1200.0 * 10) / 10.0);
        raiz.addProperty("faixaMinutos", eco.diario.faixa1Minutos);
        raiz.addProperty("multDiario", Math.round(multDiario * 100) / 100.0);
        raiz.addProperty("entradas", ficha.entradas);
        JsonArray viloes = new JsonArray();
        for (VilaoDef v : ret.viloes().values()) {
            if (!v.ativo) continue;
            double mult = eco.multiplicadorVilao(v.id);
            // Budget and cap are both scaled per villain, so the previews differ between villains
            // for the same player.
            BigInteger orc = TmEconomia.escalarOrcamento(orcJ, mult);
            BigInteger teto = TmEconomia.escalarOrcamento(tetoJ, mult);
            JsonObject vo = new JsonObject();
            vo.addProperty("id", v.id);
            vo.addProperty("nome", v.nome);
            vo.addProperty("arco", v.arco);
            vo.addProperty("titulo", v.titulo);
            vo.addProperty("cor", v.cor);
            VilaoDef.FormaDef rf = v.forma(v.retrato);
            JsonObject ro = new JsonObject();
            ro.addProperty("modelo", rf.modelo);
            ro.addProperty("textura", rf.texturaOuModelo());
            ro.addProperty("escala", rf.escala);
            ro.addProperty("gigante", rf.gigante);
            vo.add("retrato", ro);
            JsonArray niveis = new JsonArray();
            int maestria = 0;
            for (String n : TmIds.NIVEIS) {
                JsonObject no = new JsonObject();
                no.addProperty("id", n);
                no.addProperty("motivo", TmRequisitos.disponivel(jogador, ret, v.id, n));
                TmRegistros.Recorde rc = ficha.recordeOuNulo(v.id, n);
                no.addProperty("melhorTicks", rc == null ? 0L : rc.melhorTicks);
                no.addProperty("melhorNota", rc == null ? "" : rc.melhorNota);
                no.addProperty("vitorias", rc == null ? 0 : rc.vitorias);
                // Mastery is one more than the index of the highest level with at least one win,
                // and 0 when no level has been won.
                if (rc != null && rc.vitorias > 0) maestria = Math.max(maestria, TmIds.indiceNivel(n) + 1);
                TmConfigEconomia.Bonus b = eco.bonus(n);
                // Previews the reward for one minute (1200 ticks) at the assumed efficiency, then
                // applies today's multiplier.
                no.addProperty("tpPorMinuto", fmt(TrainingEconomy.reward(orc, teto, 1200L, EF_PREVISAO, eco.multiplicador, eco.minimoTicks), multDiario));
                no.addProperty("tpVitoria", fmt(TmEconomia.minutosVirtuais(orc, b.vitoria), multDiario));
                // Shows "0" once the first-clear bonus has been paid; unlike the other two values,
                // it is not scaled by the daily multiplier.
                no.addProperty("tpPrimeira", rc != null && rc.primeiraPaga ? "0"
                    : TmEconomia.minutosVirtuais(orc, b.primeira).toString());
                niveis.add(no);
            }
            TmRegistros.Recorde leg = ficha.recordeOuNulo(v.id, "lendario");
            // An S grade on the legendary level forces the top mastery of 4, whatever the wins.
            if (leg != null && "S".equals(leg.melhorNota)) maestria = 4;
            vo.addProperty("maestria", maestria);
            vo.add("niveis", niveis);
            JsonArray ds = new JsonArray();
            for (VilaoDef.DesafioDef d : v.desafios)
                ds.add((d.chave == null || d.chave.isBlank())
                    ? "treinamento_mental.desafio." + d.id : d.chave);
            vo.add("desafios", ds);
            viloes.add(vo);
        }
        raiz.add("viloes", viloes);
        String json = raiz.toString();
        // Past 16000 characters, the whole catalog is dropped for a fixed empty answer carrying
        // the oversize reason.
        return json.length() > 16000
            ? "{\"viloes\":[],\"motivo\":\"treinamento_mental.motivo.catalogo_grande\"}" : json;
    }

    private static String fmt(BigInteger ticks, double mult) {
        // Multiplies exactly and truncates toward zero: 1000 × 0.85 = 850, and 7 × 0.5 = 3.5
        // becomes 3.
        return new BigDecimal(ticks).multiply(BigDecimal.valueOf(mult)).toBigInteger().toString();
    }

    /** Orçamento de treino do jogador na meta por hora, ou zero se indisponível. */
    public static BigInteger orcamento(ServerPlayer jogador) {
        StatsData d = TmJogador.dados(jogador);
        // No stats data yields a zero budget rather than an error.
        if (d == null) return BigInteger.ZERO;
        try {
            TrainingConfig.RewardConfig c = ConfigManager.getTrainingConfig().getTrainingReward();
            return d.calculateTrainingBudgetExact(c.getTargetStatsPerHour());
        } catch (RuntimeException e) {
            return BigInteger.ZERO;
        }
    }

    /** Teto de orçamento do jogador no máximo por hora, ou zero. */
    public static BigInteger teto(ServerPlayer jogador) {
        StatsData dados = TmJogador.dados(jogador);
        if (dados == null) return BigInteger.ZERO;
        try {
            TrainingConfig.RewardConfig cfg = ConfigManager.getTrainingConfig().getTrainingReward();
            // When target and maximum per hour are equal, the cap is the budget itself, computed
            // through `orcamento`.
            return cfg.getTargetStatsPerHour() == cfg.getMaxStatsPerHour() ? orcamento(jogador)
                : dados.calculateTrainingBudgetExact(cfg.getMaxStatsPerHour());
        } catch (RuntimeException e) {
            return BigInteger.ZERO;
        }
    }
}
