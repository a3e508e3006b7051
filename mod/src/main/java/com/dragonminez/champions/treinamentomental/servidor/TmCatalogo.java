package com.dragonminez.champions.treinamentomental.servidor;

import com.dragonminez.champions.treinamentomental.comum.TmEconomia;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.champions.treinamentomental.comum.TmMinimos;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmConfigEconomia;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmDados;
import com.dragonminez.champions.treinamentomental.servidor.dados.VilaoDef;
import com.dragonminez.common.training.TrainingEconomy;
import com.google.gson.JsonArray;

import java.math.BigInteger;

import net.minecraft.server.level.ServerPlayer;

/**
 * These are static helpers with no instances. The only shared state is the minimums table, which
 * one thread can set while others read it.
 */
public final class TmCatalogo {

    /** Eficiência presumida usada na previsão da recompensa por minuto. */
    private static final double EF_PREVISAO = 0.71;

    private TmCatalogo() {
    }

    /**
     * JSON do catálogo e do estado do jogador para a tela: motivo, recarga, rendimento diário,
     * entradas e, por vilão ativo, retrato, níveis com recordes e previsão de TP, maestria e desafios.
     */
    public static String json(ServerPlayer p) {
        TmDados.Retrato r = TmDados.retrato();
        TmRegistros reg = TmRegistros.de(p.m_20194_());
        TmRegistros.Ficha f = reg.ficha(p.m_20148_());
        TmConfigEconomia eco = r.economia();
        // Orçamento na meta e no máximo de stats por hora.
        BigInteger orc = orcamento(p);
        BigInteger limite = teto(p);
        // Multiplicador do rendimento diário conforme os ticks já treinados hoje.
        long hoje = reg.ticksHoje(p.m_20148_(), eco.diario.fusoHorario);
        // One minute is 1200 ticks (20 ticks per second times 60), so a 30 minute band becomes a
        // 36000 tick limit.
        double md = TmEconomia.multiplicadorDiario(hoje, 0, (long) (eco.diario.faixa1Minutos * 1200.0),
                (long) (eco.diario.faixa2Minutos * 1200.0), eco.diario.mult1, eco.diario.mult2, eco.diario.mult3);
        com.google.gson.JsonObject raiz = new com.google.gson.JsonObject();
        raiz.addProperty("motivo", TmRequisitos.agora(p, r));
        p.m_20194_().m_129783_().m_46467_();
        // Recarga restante, de milissegundos para ticks.
        raiz.addProperty("recarga", Math.max(0, (f.recargaAte - System.currentTimeMillis()) / 50L));
        // Ticks are turned into minutes with one decimal place, so 1260 ticks gives 1.05, which
        // rounds up to 1.1.
        raiz.addProperty("hojeMinutos", Math.round(hoje / 1200.0 * 10) / 10.0);
        raiz.addProperty("faixaMinutos", eco.diario.faixa1Minutos);
        raiz.addProperty("multDiario", Math.round(md * 100) / 100.0);
        raiz.addProperty("entradas", f.entradas);
        // Sem comando de TP configurado, a previsão usa 100% e nenhuma tabela de mínimos.
        boolean scripts = TmPagamento.comandoTp != null && !TmPagamento.comandoTp.isBlank();
        int pct = scripts ? TmPagamento.percentualScripts : 100;
        TmMinimos.Tabela minimos = scripts ? MINIMOS : TmMinimos.Tabela.VAZIA;
        // The phase is only worked out when a minimums table is in use, so saga and legacy lookups
        // are skipped otherwise. With no table the phase stays 0.
        int fase = minimos.vazia() ? 0 : minimos.fase(s -> sagaConcluida(p, s), legado(p));
        JsonArray lista = new JsonArray();
        for (VilaoDef v : r.viloes().values()) {
            if (!v.ativo) continue;
            // Orçamento e teto escalados pelo multiplicador do vilão.
            double fatorVilao = eco.multiplicadorVilao(v.id);
            BigInteger orcVilao = TmEconomia.escalarOrcamento(orc, fatorVilao);
            BigInteger tetoVilao = TmEconomia.escalarOrcamento(limite, fatorVilao);
            com.google.gson.JsonObject c = new com.google.gson.JsonObject();
            c.addProperty("id", v.id);
            c.addProperty("nome", v.nome);
            c.addProperty("arco", v.arco);
            c.addProperty("titulo", v.titulo);
            c.addProperty("cor", v.cor);
            // Forma usada no retrato do vilão na tela.
            VilaoDef.FormaDef retrato = v.forma(v.retrato);
            com.google.gson.JsonObject ret = new com.google.gson.JsonObject();
            ret.addProperty("modelo", retrato.modelo);
            ret.addProperty("textura", retrato.texturaOuModelo());
            ret.addProperty("escala", retrato.escala);
            ret.addProperty("gigante", retrato.gigante);
            c.add("retrato", ret);
            JsonArray niveis = new JsonArray();
            int maestria = 0;
            for (String n : TmIds.NIVEIS) {
                com.google.gson.JsonObject nj = new com.google.gson.JsonObject();
                nj.addProperty("id", n);
                nj.addProperty("motivo", TmRequisitos.disponivel(p, r, v.id, n));
                TmRegistros.Recorde rec = f.recordeOuNulo(v.id, n);
                nj.addProperty("melhorTicks", rec == null ? 0L : rec.melhorTicks);
                nj.addProperty("melhorNota", rec == null ? "" : rec.melhorNota);
                nj.addProperty("vitorias", rec == null ? 0 : rec.vitorias);
                // Mastery is one more than the index of the highest level already won. For
                // example, a win at index 2 gives mastery 3.
                if (rec != null && rec.vitorias > 0) maestria = Math.max(maestria, TmIds.indiceNivel(n) + 1);
                // Previsão das recompensas (por minuto, vitória e primeira vitória),
                // escaladas pelo multiplicador diário.
                TmConfigEconomia.Bonus b = eco.bonus(n);
                // The forecast models one minute (1200 ticks) of training at the assumed 0.71
                // efficiency.
                BigInteger porMin = escalar(TrainingEconomy.reward(
                        orcVilao, tetoVilao, 1200L, EF_PREVISAO, eco.multiplicador, eco.minimoTicks), md);
                BigInteger vit = escalar(TmEconomia.minutosVirtuais(orcVilao, b.vitoria), md);
                // O bônus de primeira vitória só é pago uma vez.
                BigInteger pri = rec != null && rec.primeiraPaga
                        ? BigInteger.ZERO : TmEconomia.minutosVirtuais(orcVilao, b.primeira);
                // Mínimo da tabela para o vilão efetivo da fase do jogador.
                BigInteger minimo = minimos.vazia() ? BigInteger.ZERO
                        : minimos.minimo(minimos.vilaoEfetivo(v.id, fase), n);
                // Referência: minutos de par do vilão vezes o fator de par do nível.
                BigInteger base = escalar(porMin, Math.max(0.0, v.parMinutos * r.geral().nivel(n).parFator));
                // The per-minute value, the par reference, the win and first-win bonuses, the
                // table minimum and the script percentage are all combined here into the values
                // sent to the screen.
                TmMinimos.Previsao prev = TmMinimos.previsao(porMin, base, vit, pri, minimo, pct);
                nj.addProperty("tpPorMinuto", prev.porMinuto().toString());
                nj.addProperty("tpVitoria", prev.vitoria().toString());
                nj.addProperty("tpPrimeira", prev.primeira().toString());
                niveis.add(nj);
            }
            // Nota S no lendário dá a maestria máxima (4).
            TmRegistros.Recorde lend = f.recordeOuNulo(v.id, "lendario");
            // This runs after the level loop, so an S on the legendary level sets mastery to 4
            // whatever the wins were.
            if (lend != null && "S".equals(lend.melhorNota)) maestria = 4;
            c.addProperty("maestria", maestria);
            c.add("niveis", niveis);
            JsonArray des = new JsonArray();
            for (VilaoDef.DesafioDef d : v.desafios) {
                // A challenge with a null or blank key falls back to a translation key built from
                // its id.
                des.add(d.chave != null && !d.chave.isBlank() ? d.chave : ("treinamento_mental.desafio." + d.id));
            }
            c.add("desafios", des);
            lista.add(c);
        }
        raiz.add("viloes", lista);
        // The size limit counts characters, not bytes. Anything over 16000 is replaced by an empty
        // list that carries only the reason.
        String s = raiz.toString();
        // Catálogo grande demais: envia lista vazia com o motivo.
        return s.length() > 16_000
                ? "{\"viloes\":[],\"motivo\":\"treinamento_mental.motivo.catalogo_grande\"}" : s;
    }

    /**
     * BigDecimal.valueOf takes the double's shortest decimal form, so 0.71 multiplies as exactly
     * 0.71. toBigInteger truncates toward zero, so 10 times 1.25 gives 12.
     */
    private static BigInteger escalar(BigInteger v, double md) {
        return new java.math.BigDecimal(v)
                .multiply(java.math.BigDecimal.valueOf(md)).toBigInteger();
    }

    /** Tabela de mínimos em uso; VAZIA quando não há tabela. */
    static volatile TmMinimos.Tabela MINIMOS = TmMinimos.Tabela.VAZIA;

    /**
     * Lê e aplica a tabela de mínimos.
     *
     * @return a mensagem de rejeição se a tabela for inválida; vazio, se aceitou
     */
    public static String definirMinimos(String tabela, boolean porGrau, boolean porSaga) {
        try {
            // The volatile field is swapped in a single assignment, so readers always see either
            // the old table or the new one. If parsing throws, the previous table stays in use.
            MINIMOS = TmMinimos.ler(tabela, porGrau, porSaga);
            return "";
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    /** Se o jogador concluiu a saga; sem dados do jogador, {@code false}. */
    private static boolean sagaConcluida(ServerPlayer p, String saga) {
        com.dragonminez.common.stats.StatsData d = TmJogador.dados(p);
        if (d == null) return false;
        return com.dragonminez.common.quest.QuestAvailabilityChecker.isSagaCompleted(
                com.dragonminez.common.quest.QuestRegistry.getSaga(saga), d.getPlayerQuestData());
    }

    /** {@code true} se o jogador está em algum estágio do legado; falhas contam como {@code false}. */
    private static boolean legado(ServerPlayer p) {
        try {
            // LinkageError is caught as well, so a legacy class that fails to load counts as
            // having no legacy stage.
            return com.dragonminez.champions.mundo.legado.LegadoServico.estagio(p) > 0;
        } catch (RuntimeException | LinkageError ignorado) { return false; }
    }

    /** Orçamento de treino do jogador pela meta de stats por hora. */
    public static BigInteger orcamento(ServerPlayer p) {
        com.dragonminez.common.stats.StatsData d = TmJogador.dados(p);
        if (d == null) return BigInteger.ZERO;
        try {
            return d.calculateTrainingBudgetExact(com.dragonminez.common.config.ConfigManager.getTrainingConfig()
                    .getTrainingReward().getTargetStatsPerHour());
        } catch (RuntimeException ignored) {
            return BigInteger.ZERO;
        }
    }

    /** Orçamento de treino do jogador pelo máximo de stats por hora. */
    public static BigInteger teto(ServerPlayer p) {
        com.dragonminez.common.stats.StatsData d = TmJogador.dados(p);
        if (d == null) return BigInteger.ZERO;
        try {
            com.dragonminez.common.config.TrainingConfig.RewardConfig rw =
                    com.dragonminez.common.config.ConfigManager.getTrainingConfig().getTrainingReward();
            // When target and max are equal, the ceiling is the same as the budget, so the budget
            // calculation is reused.
            if (rw.getTargetStatsPerHour() == rw.getMaxStatsPerHour()) return orcamento(p);
            return d.calculateTrainingBudgetExact(rw.getMaxStatsPerHour());
        } catch (RuntimeException ignored) {
            return BigInteger.ZERO;
        }
    }
}
