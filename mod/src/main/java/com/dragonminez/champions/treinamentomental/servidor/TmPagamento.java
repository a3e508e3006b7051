package com.dragonminez.champions.treinamentomental.servidor;

import com.dragonminez.champions.arquivos.SavedDataSeguro;
import com.dragonminez.champions.dragon.ManagedDragonBridge;
import com.dragonminez.champions.sintonia.cajado.servidor.SinaisCajado;
import com.dragonminez.champions.treinamentomental.api.TreinoMentalEvento;
import com.dragonminez.champions.treinamentomental.comum.TmEconomia;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.champions.treinamentomental.comum.TmResultado;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmConfigEconomia;
import com.dragonminez.champions.treinamentomental.servidor.dados.VilaoDef;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.math.BigInteger;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/** Calcula e credita a recompensa de TP ao fim de uma sessão de treino mental. */
public final class TmPagamento {

    private TmPagamento() {}

    /** Marca a thread enquanto esta classe credita TP diretamente pelo DMZ. */
    static final ThreadLocal<Boolean> PAGANDO = ThreadLocal.withInitial(() -> false);

    /** Modelo do comando de TP; vazio faz o crédito ir direto pelo DMZ. */
    public static volatile String comandoTp = "";
    public static volatile int percentualScripts = 100;

    /** Converte o valor base para o crédito direto: com comando configurado, só a percentagem dos scripts. */
    static BigInteger valorDireto(BigInteger valor, BigInteger maximo, String comando, int percentual) {
        // A direct credit pays only the script percentage while a command is configured. Example:
        // valor 1000, maximo 800, 50% gives min(1000, 800) * 50 / 100 = 400. Division truncates,
        // and a negative maximo or percentage counts as zero.
        if (comando != null && !comando.isBlank() && percentual != 100) {
            BigInteger teto = maximo == null ? valor : valor.min(maximo.max(BigInteger.ZERO));
            return teto.multiply(BigInteger.valueOf(Math.max(0, percentual)))
                    .divide(BigInteger.valueOf(100));
        }
        // With no command, or at exactly 100%, the value passes uncapped here and the cap is
        // applied by the credit call.
        return valor;
    }

    /** Resultado do crédito: {@code viaScripts} indica que o comando de TP foi executado em vez do crédito direto. */
    record Credito(BigInteger pago, boolean viaScripts) {}

    /** Comando, falha e DMZ-only usam o mesmo teto.
     *  Quando {@code podeScript} é falso (quedas), o comando nem corre: a fração vai direto pela API. */
    static Credito creditar(ServerPlayer p, BigInteger valor, BigInteger maximo,
                            String compra, String vilao, String nivel, String resultado,
                            boolean podeScript) {
        // A null player, a null value or a value of zero or less credits nothing and reports the
        // direct path.
        if (p == null || valor == null || valor.signum() <= 0) return new Credito(BigInteger.ZERO, false);
        // The volatile field is read once, so the check, the substitution and valorDireto all use
        // the same template.
        String cmd = comandoTp;
        if (podeScript && cmd != null && !cmd.isBlank() && p.f_8906_ != null && !p.m_9232_()) {
            // A negative maximo clamps to zero, which pays nothing.
            BigInteger usar = maximo == null ? valor : valor.min(maximo.max(BigInteger.ZERO));
            if (usar.signum() <= 0) return new Credito(BigInteger.ZERO, false);
            // Placeholders are replaced literally, and null ids become empty text.
            String exec = cmd
                    .replace("{player}", p.m_36316_().getName())
                    .replace("{uuid}", p.m_20149_())
                    .replace("{tp}", usar.toString())
                    .replace("{id}", compra == null ? "" : compra)
                    .replace("{vilao}", vilao == null ? "" : vilao)
                    .replace("{nivel}", nivel == null ? "" : nivel)
                    .replace("{resultado}", resultado == null ? "" : resultado);
            // Templates work with or without a leading slash.
            if (exec.startsWith("/")) exec = exec.substring(1);
            try {
                // The capped value counts as paid only when the command reports success; a zero
                // result falls through to the direct credit like an exception.
                if (p.f_8924_.m_129892_().m_230957_(
                        p.f_8924_.m_129893_().m_81324_(), exec) > 0) return new Credito(usar, true);
                LogUtils.getLogger().warn("[TreinoMental] comando de TP falhou ({}); o DMZ paga", exec);
            } catch (RuntimeException ex) {
                // The code falls through to the direct credit, which then pays only the script
                // percentage.
                LogUtils.getLogger().warn("[TreinoMental] comando de TP falhou ({}); o DMZ paga", exec);
            }
        }
        StatsData d = TmJogador.dados(p);
        if (d == null) return new Credito(BigInteger.ZERO, false);
        // This passes the same template read above, so a failed command still triggers the
        // percentage.
        BigInteger pagar = valorDireto(valor, maximo, cmd, percentualScripts);
        if (pagar.signum() <= 0) return new Credito(BigInteger.ZERO, false);
        PAGANDO.set(true);
        BigInteger real;
        try {
            // With no maximo the value is its own cap, and the returned amount may be lower than
            // pagar.
            real = d.getResources().addTrainingPointsCappedExact(pagar, maximo == null ? pagar : maximo);
        } finally {
            PAGANDO.set(false);
        }
        // The client is synced only when something was actually credited.
        if (real.signum() > 0) NetworkHandler.sendToPlayer(new ProgressionSyncS2C(p), p);
        return new Credito(real, false);
    }

    /** {@code json} resume a luta e o pagamento para a GUI. */
    public record Resultado(TmEconomia.Conta conta, BigInteger pago, String nota, String json) {}

    /** Calcula e entrega a recompensa, atualiza o diário/recordes, e devolve o resumo para a GUI. */
    static Resultado pagar(TmSessao s, ServerPlayer p) {
        TmConfigEconomia eco = s.dados.economia();
        TmRegistros reg = TmRegistros.de(s.server);
        String fuso = eco.diario.fusoHorario;
        TmRegistros.Ficha ficha = reg.ficha(s.jogadorId);

        boolean vitoria = s.resultado() == TmResultado.VITORIA;
        TmRegistros.Recorde rec = ficha.recorde(s.vilao.id, s.nivel);
        // The first-win bonus needs a victory, no earlier payment for this villain and level, and
        // no refusal from negarPagamento.
        boolean primeira = vitoria && !rec.primeiraPaga && !SavedDataSeguro.negarPagamento(
                TmRegistros.NOME, "bônus de 1ª vitória de " + s.nomeJogador + " em "
                + s.vilao.id + "/" + s.nivel);

        // Os pontos contam sempre; a nota só existe com vitória.
        double focoMedio = s.foco.media();
        // Par is in ticks: minutes * 1200 * the level factor. Example: 5 min with factor 1.2 gives
        // 7200 ticks.
        long par = Math.round(s.vilao.parMinutos * (20.0 * 60.0) * s.nd.parFator);
        double pontos = TmEconomia.pontos(focoMedio, s.danoTomadoFracao, s.ticksLuta, par, s.desafioFeito);
        String nota = vitoria ? TmEconomia.letra(pontos) : "";

        double extra = (s.desafioFeito ? eco.bonusDesafio : 0.0)
                + ("S".equals(nota) ? eco.bonusNotaS : 0.0);

        // This is read before somarHoje adds this session, so the multiplier sees only earlier
        // play today; a new day starts at zero.
        long hojeAntes = reg.ticksHoje(s.jogadorId, fuso);
        double md = TmEconomia.multiplicadorDiario(hojeAntes, s.ticksAtivos,
                (long) (eco.diario.faixa1Minutos * (20.0 * 60.0)), (long) (eco.diario.faixa2Minutos * (20.0 * 60.0)),
                eco.diario.mult1, eco.diario.mult2, eco.diario.mult3);

        TmConfigEconomia.Bonus bonus = eco.bonus(s.nivel);
        // Zero active ticks gives an efficiency of 0 instead of dividing by zero.
        double ef = s.ticksAtivos <= 0 ? 0 : s.somaEficiencia / s.ticksAtivos;
        TmEconomia.Conta conta = TmEconomia.calcular(new TmEconomia.Entrada(
                s.orcamento, s.teto, s.ticksAtivos, ef, eco.multiplicador * s.multRecompensa,
                eco.minimoTicks, eco.fracao(s.resultado()),
                vitoria, primeira, bonus.vitoria, bonus.primeira, extra, md));

        BigInteger total = conta.total();
        // Plugins podem reduzir o pagamento, nunca elevá-lo acima do teto.
        TreinoMentalEvento.Recompensa evPag =
                new TreinoMentalEvento.Recompensa(p, s.vilao.id,
                        conta.basePaga(), total.subtract(conta.basePaga()).max(BigInteger.ZERO), total);
        // A cancelled event pays nothing. Otherwise the plugin total is clamped to teto, where a
        // negative teto counts as zero.
        if (MinecraftForge.EVENT_BUS.post(evPag)) total = BigInteger.ZERO;
        else total = evPag.total().min(conta.teto().max(BigInteger.ZERO));
        BigInteger pago = BigInteger.ZERO;
        boolean viaScripts = false;
        if (total.signum() > 0) {
            // A ponte do dragão pode ajustar o valor proposto.
            long ticksBonus = (vitoria ? bonus.vitoria : 0L) + (primeira ? bonus.primeira : 0L);
            BigInteger valorDmz;
            try {
                valorDmz = ManagedDragonBridge.training(p, total,
                        (int) Math.min(Integer.MAX_VALUE, s.ticksAtivos + ticksBonus));
            } catch (RuntimeException | LinkageError canalFisico) {
                // Sem a ponte, paga o total calculado.
                valorDmz = total;
            }
            // O teto nunca fica abaixo do total já aprovado.
            Credito r = creditar(p, valorDmz, conta.teto().max(total),
                    "treinomental_" + s.id, s.vilao.id, s.nivel,
                    s.resultado().name().toLowerCase(Locale.ROOT),
                    // Quedas não passam pelo comando de TP.
                    s.resultado() != TmResultado.QUEDA);
            pago = r.pago();
            viaScripts = r.viaScripts();
        }

        // Today's ticks are added even when nothing was paid.
        reg.somarHoje(s.jogadorId, s.ticksAtivos, fuso);
        String chaveRecarga = s.resultado().name().toLowerCase(Locale.ROOT);
        // The cooldown is configured in ticks at 50 ms each. Example: 1200 ticks gives 60000 ms.
        ficha.recargaAte = System.currentTimeMillis() + 50L * s.dados.geral().recarga(chaveRecarga);

        // Sessions with no active ticks are not recorded at all, so lutas and vitorias stay
        // unchanged.
        boolean recorde = s.ticksAtivos > 0 && reg.registrarLuta(s.jogadorId, s.vilao.id, s.nivel,
                vitoria, s.ticksLuta, nota);
        // Sinal de progressão para o Cajado.
        if (vitoria && "lendario".equals(s.nivel)) {
            SinaisCajado.evento(
                    p, "treino_lendario", 1.0);
        }

        // The flag is persisted by the dirty mark on the next line.
        if (primeira) rec.primeiraPaga = true;
        reg.m_77762_();

        if (eco.debug) {
            LogUtils.getLogger().info(
                    "[TreinoMental] {} {}/{} {} ativos={} ef={} md={} base={} total={} pago={}",
                    s.nomeJogador, s.vilao.id, s.nivel, s.resultado(), s.ticksAtivos,
                    String.format(Locale.ROOT, "%.2f", ef),
                    String.format(Locale.ROOT, "%.2f", md),
                    conta.base(), total, pago);
        }

        JsonObject j = new JsonObject();
        j.addProperty("resultado", s.resultado().name());
        j.addProperty("vilao", s.vilao.id);
        j.addProperty("nomeVilao", s.vilao.nome);
        j.addProperty("nivel", s.nivel);
        j.addProperty("ticksLuta", s.ticksLuta);
        j.addProperty("ticksAtivos", s.ticksAtivos);
        j.addProperty("focoMedio", Math.round(focoMedio * 10) / 10.0);
        j.addProperty("nota", nota);
        j.addProperty("pontos", Math.round(pontos));
        JsonObject tp = new JsonObject();
        tp.addProperty("base", conta.basePaga().toString());
        tp.addProperty("vitoria", conta.vitoria().toString());
        tp.addProperty("primeira", conta.primeira().toString());
        tp.addProperty("extras", conta.extras().toString());
        tp.addProperty("reducaoDiaria", conta.reducaoDiaria().toString());
        tp.addProperty("multDiario", Math.round(md * 100) / 100.0);
        // This shows what was really credited, not the computed total.
        tp.addProperty("total", pago.toString());
        j.add("tp", tp);
        j.addProperty("viaRecompensas", viaScripts);
        j.addProperty("desafio", s.desafio == null ? "" : s.desafio.chave != null
                && !s.desafio.chave.isBlank() ? s.desafio.chave
                : "treinamento_mental.desafio." + s.desafio.id);
        j.addProperty("desafioFeito", s.desafioFeito);
        j.addProperty("recorde", recorde);
        // rec is the same map entry registrarLuta updated, so it already reflects this fight.
        j.addProperty("melhorTicks", rec.melhorTicks);
        j.addProperty("primeiraVitoria", primeira);
        j.addProperty("desbloqueio", desbloqueio(s, vitoria));
        j.addProperty("recargaTicks", s.dados.geral().recarga(chaveRecarga));
        return new Resultado(conta, pago, nota, j.toString());
    }

    /** Nome do vilão ou chave do nível que esta vitória desbloqueou, ou vazio. */
    private static String desbloqueio(TmSessao s, boolean vitoria) {
        if (!vitoria) return "";
        int i = TmIds.indiceNivel(s.nivel);
        TmRegistros.Recorde r = TmRegistros.de(s.server).ficha(s.jogadorId)
                .recorde(s.vilao.id, s.nivel);
        // This relies on registrarLuta having run first. If it was skipped for zero active ticks,
        // a first win can still read 0 here.
        if (r.vitorias != 1) return ""; // só a primeira vitória desbloqueia algo
        // Vilão seguinte liberado pela vitória no nível exigido.
        String exigido = s.dados.geral().nivelParaProximoVilao;
        // A requirement of "normal" never unlocks a villain here; it falls through to the next
        // level.
        if (s.dados.geral().desbloqueioSequencial && !"normal".equals(exigido) && exigido.equals(s.nivel)) {
            TmRegistros.Ficha ficha = TmRegistros.de(s.server).ficha(s.jogadorId);
            for (VilaoDef w : s.dados.viloes().values()) {
                // This returns the first matching villain in map iteration order when several
                // depend on this one.
                if (w.ativo && s.vilao.id.equalsIgnoreCase(w.requisito) && !TmRequisitos.venceuAlgum(ficha, w.id)
                        && w.nome != null && !w.nome.isBlank()) return w.nome;
            }
        }
        // Winning the last level unlocks nothing.
        if (i >= 0 && i + 1 < TmIds.NIVEIS.length)
            return "treinamento_mental.nivel." + TmIds.NIVEIS[i + 1]; // chave de lang
        return "";
    }

}
