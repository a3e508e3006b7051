/*
 * Computes and pays the TP (training points) reward for a finished mental training session, then
 * records its outcome. `pagar` feeds session and economy-config values into `TmEconomia.calcular`.
 * It then posts a Forge `Recompensa` event that may cancel or change the total, and passes the
 * amount through `ManagedDragonBridge`. `creditar` pays either by dispatching the `comandoTp`
 * command template or by adding exact training points to the player's `StatsData`. Daily ticks,
 * cooldown, fight record and the first-win flag are stored whether or not anything was paid. The
 * result is returned with a JSON summary for display.
 */
package com.dragonminez.champions.treinamentomental.servidor;

import com.dragonminez.champions.dragon.ManagedDragonBridge;
import com.dragonminez.champions.treinamentomental.api.TreinoMentalEvento;
import com.dragonminez.champions.treinamentomental.comum.TmEconomia;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.champions.treinamentomental.comum.TmResultado;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmConfigEconomia;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.math.BigInteger;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/**
 * Paga o TP do treino: pelo comando configurado em {@link #comandoTp}, ou direto no DMZ quando não
 * há comando, ele falha ou não pode ser usado.
 */
public final class TmPagamento {
    private TmPagamento() {}

    /** Ligado enquanto o próprio pagamento credita TP direto no DMZ. */
    static final ThreadLocal<Boolean> PAGANDO = ThreadLocal.withInitial(() -> false);

    /** Modelo do comando de TP; vazio/null = pagamento direto no DMZ. */
    public static volatile String comandoTp = "";

    /**
     * `pago` is the amount actually credited. `viaScripts` is true only when the command path
     * reported success.
     */
    record Credito(BigInteger pago, boolean viaScripts) {}

    /**
     * Returns a zero credit for a null player, or for a null or non-positive amount. The command
     * path is tried only when `podeScript` is set, the template is non-blank and both player
     * checks pass; any failure there falls back to the direct DMZ credit.
     */
    static Credito creditar(ServerPlayer p, BigInteger valor, BigInteger maximo,
                                    String id, String vilao, String nivel, String resultado,
                                    boolean podeScript) {
        if (p == null || valor == null || valor.signum() <= 0) {
            return new Credito(BigInteger.ZERO, false);
        }
        String modelo = comandoTp;
        if (podeScript && modelo != null && !modelo.isBlank()
                && p.f_8906_ != null && !p.m_9232_()) {
            // Caps the command amount at `maximo`, with a negative `maximo` treated as zero.
            // Example: `valor` 500 and `maximo` 300 give 300; `maximo` -5 gives 0.
            BigInteger v = maximo == null ? valor : valor.min(maximo.max(BigInteger.ZERO));
            // A cap of zero ends the payment here with nothing credited; it does not fall back to
            // the direct path.
            if (v.signum() <= 0) {
                return new Credito(BigInteger.ZERO, false);
            }
            // Placeholders are filled in sequence, and null text values become empty strings.
            // Example: a template like "give-tp {player} {tp}" for a capped 300 becomes that
            // command with the player name and 300.
            String cmd = modelo
                    .replace("{player}", p.m_36316_().getName())
                    .replace("{uuid}", p.m_20149_())
                    .replace("{tp}", v.toString())
                    .replace("{id}", id == null ? "" : id)
                    .replace("{vilao}", vilao == null ? "" : vilao)
                    .replace("{nivel}", nivel == null ? "" : nivel)
                    .replace("{resultado}", resultado == null ? "" : resultado);
            // Strips one leading slash, so the template can be written with or without it.
            if (cmd.startsWith("/")) {
                cmd = cmd.substring(1);
            }
            try {
                // Once dispatch reports success, the capped amount counts as paid. On an exception
                // or a zero result, control falls through to direct payment with the original
                // valor and maximo.
                if (p.f_8924_.m_129892_().m_230957_(p.f_8924_.m_129893_().m_81324_(), cmd) > 0) {
                    return new Credito(v, true);
                }
                LogUtils.getLogger().warn(
                        "[TreinoMental] comando de TP falhou ({}); o DMZ paga", cmd);
            } catch (RuntimeException falha) {
                LogUtils.getLogger().warn(
                        "[TreinoMental] comando de TP falhou ({}); o DMZ paga", cmd);
            }
        }

        // Direct path, reached when the command is not allowed, not configured, returns zero or
        // throws. Without stats data nothing is paid.
        StatsData d = TmJogador.dados(p);
        if (d == null) {
            return new Credito(BigInteger.ZERO, false);
        }
        PAGANDO.set(true);
        BigInteger pago;
        try {
            // The direct credit uses the original `valor` and caps it at `maximo`, or at `valor`
            // itself when `maximo` is null. Its return value is what was really added.
            pago = d.getResources().addTrainingPointsCappedExact(valor, maximo == null ? valor : maximo);
        } finally {
            PAGANDO.set(false);
        }
        // The progression sync packet goes out only when something was credited.
        if (pago.signum() > 0) {
            NetworkHandler.sendToPlayer(new ProgressionSyncS2C(p), p);
        }
        return new Credito(pago, false);
    }

    /** Resultado pra mostrar ao player + registrar. */
    public record Resultado(TmEconomia.Conta conta, BigInteger pago, String nota, String json) {}

    /** Calcula o TP, paga, grava recorde/recarga/primeira e escreve o JSON. */
    static Resultado pagar(TmSessao s, ServerPlayer p) {
        TmConfigEconomia eco = s.dados.economia();
        TmRegistros reg = TmRegistros.de(s.server);
        String fuso = eco.diario.fusoHorario;
        TmRegistros.Ficha ficha = reg.ficha(s.jogadorId);
        boolean vitoria = s.resultado() == TmResultado.VITORIA;
        TmRegistros.Recorde rec = ficha.recorde(s.vilao.id, s.nivel);
        // A first-win bonus applies only to a victory on a villain/level whose record has not yet
        // been marked as paid.
        boolean primeira = vitoria && !rec.primeiraPaga;

        double focoMedio = s.foco.media();
        // Converts the par time from minutes to ticks at 1200 ticks per minute, scaled by the
        // level factor. Example: `parMinutos` 2 and `parFator` 1.5 give 3600 ticks.
        long par = Math.round(s.vilao.parMinutos * 1200.0 * s.nd.parFator);
        double pontos = TmEconomia.pontos(focoMedio, s.danoTomadoFracao, s.ticksLuta, par,
                s.desafioFeito);
        // A grade exists only for victories, so the S-grade bonus below can never apply to a loss.
        String nota = vitoria ? TmEconomia.letra(pontos) : "";

        // Example: with the challenge done, `bonusDesafio` 0.1, grade "S" and `bonusNotaS` 0.2,
        // `extra` is 0.3.
        double extra = (s.desafioFeito ? eco.bonusDesafio : 0.0)
                + ("S".equals(nota) ? eco.bonusNotaS : 0.0);
        // Read before `somarHoje` adds this session, so the daily multiplier depends only on time
        // already trained today.
        long hojeAntes = reg.ticksHoje(s.jogadorId, fuso);
        // Tier limits are converted from minutes to ticks. Example: `faixa1Minutos` 30 becomes
        // 36000 ticks.
        double md = TmEconomia.multiplicadorDiario(hojeAntes, s.ticksAtivos,
                (long) (eco.diario.faixa1Minutos * 1200.0),
                (long) (eco.diario.faixa2Minutos * 1200.0),
                eco.diario.mult1, eco.diario.mult2, eco.diario.mult3);

        TmConfigEconomia.Bonus bonus = eco.bonus(s.nivel);
        // Average efficiency per active tick. Zero active ticks give 0 instead of dividing by
        // zero.
        double ef = s.ticksAtivos <= 0L ? 0.0 : s.somaEficiencia / s.ticksAtivos;
        TmEconomia.Conta conta = TmEconomia.calcular(new TmEconomia.Entrada(
                s.orcamento, s.teto, s.ticksAtivos, ef,
                eco.multiplicador * s.multRecompensa,
                eco.minimoTicks, eco.fracao(s.resultado()),
                vitoria, primeira, bonus.vitoria, bonus.primeira, extra, md));

        // The event receives the base, the non-negative remainder above the base, and the full
        // total.
        BigInteger total = conta.total();
        // Evento antes de pagar, pra addons ajustarem ou cancelarem.
        TreinoMentalEvento.Recompensa ev =
                new TreinoMentalEvento.Recompensa(
                        p, s.vilao.id, conta.basePaga(),
                        total.subtract(conta.basePaga()).max(BigInteger.ZERO), total);
        // A cancelled event pays nothing. Otherwise the event's total is capped at `teto`, with a
        // negative cap treated as zero. Example: event total 900 and `teto` 700 give 700.
        if (MinecraftForge.EVENT_BUS.post(ev)) {
            total = BigInteger.ZERO;
        } else {
            total = ev.total().min(conta.teto().max(BigInteger.ZERO));
        }

        BigInteger pago = BigInteger.ZERO;
        boolean viaScripts = false;
        // A non-positive total skips the bridge and the credit entirely; `pago` stays zero.
        if (total.signum() > 0) {
            // Passa pela ponte do dragão gerenciado; se ela falhar, usa o total calculado.
            long ticksBonus = (vitoria ? bonus.vitoria : 0L) + (primeira ? bonus.primeira : 0L);
            BigInteger proposto;
            try {
                proposto = ManagedDragonBridge.training(p, total,
                        (int) Math.min(Integer.MAX_VALUE, s.ticksAtivos + ticksBonus));
            } catch (RuntimeException | LinkageError falha) {
                proposto = total;
            }
            // Queda não usa o comando: paga direto no DMZ.
            Credito r = creditar(p, proposto, conta.teto().max(total),
                    "treinomental_" + s.id, s.vilao.id, s.nivel,
                    s.resultado().name().toLowerCase(Locale.ROOT),
                    s.resultado() != TmResultado.QUEDA);
            pago = r.pago();
            viaScripts = r.viaScripts();
        }

        // Recorde/recarga/primeira: grava mesmo se o pagamento não saiu.
        reg.somarHoje(s.jogadorId, s.ticksAtivos, fuso);
        String chaveRecarga = s.resultado().name().toLowerCase(Locale.ROOT);
        // `recarga` is in ticks and each tick counts as 50 ms. Example: 600 ticks gives a cooldown
        // 30,000 ms from now.
        ficha.recargaAte = System.currentTimeMillis()
                + 50L * s.dados.geral().recarga(chaveRecarga);
        // The short-circuit means a fight with no active ticks is neither registered nor reported
        // as a record.
        boolean recorde = s.ticksAtivos > 0L && reg.registrarLuta(s.jogadorId, s.vilao.id,
                s.nivel, vitoria, s.ticksLuta, nota);
        // Marks the first win as paid even when the payment was cancelled or zero, so the bonus
        // cannot be earned again on this villain/level.
        if (primeira) {
            rec.primeiraPaga = true;
        }
        reg.m_77762_();

        if (eco.debug) {
            LogUtils.getLogger().info("[TreinoMental] {} {}/{} {} ativos={} ef={} md={} base={} total={} pago={}",
                    s.nomeJogador, s.vilao.id, s.nivel, s.resultado(), s.ticksAtivos,
                    String.format(Locale.ROOT, "%.2f", ef),
                    String.format(Locale.ROOT, "%.2f", md),
                    conta.base(), total, pago);
        }

        // TP amounts are written as decimal strings, so values beyond the `long` range keep every
        // digit.
        JsonObject j = new JsonObject();
        j.addProperty("resultado", s.resultado().name());
        j.addProperty("vilao", s.vilao.id);
        j.addProperty("nomeVilao", s.vilao.nome);
        j.addProperty("nivel", s.nivel);
        j.addProperty("ticksLuta", s.ticksLuta);
        j.addProperty("ticksAtivos", s.ticksAtivos);
        // Rounds to one decimal, for example 73.46 becomes 73.5.
        j.addProperty("focoMedio", Math.round(focoMedio * 10.0) / 10.0);
        j.addProperty("nota", nota);
        j.addProperty("pontos", Math.round(pontos));
        JsonObject tp = new JsonObject();
        tp.addProperty("base", conta.basePaga().toString());
        tp.addProperty("vitoria", conta.vitoria().toString());
        tp.addProperty("primeira", conta.primeira().toString());
        tp.addProperty("extras", conta.extras().toString());
        tp.addProperty("reducaoDiaria", conta.reducaoDiaria().toString());
        tp.addProperty("multDiario", Math.round(md * 100.0) / 100.0);
        // `total` reports what was actually credited, which may differ from the computed
        // `conta.total()`.
        tp.addProperty("total", pago.toString());
        j.add("tp", tp);
        j.addProperty("viaRecompensas", viaScripts);
        // Uses the challenge's own key when it has one. Otherwise it builds a key from the
        // challenge id, and it writes an empty string when there is no challenge.
        j.addProperty("desafio", s.desafio == null ? "" :
                (s.desafio.chave == null || s.desafio.chave.isBlank()
                        ? "treinamento_mental.desafio." + s.desafio.id : s.desafio.chave));
        j.addProperty("desafioFeito", s.desafioFeito);
        j.addProperty("recorde", recorde);
        j.addProperty("melhorTicks", rec.melhorTicks);
        j.addProperty("primeiraVitoria", primeira);
        // Runs after `registrarLuta`, so the victory count it checks already includes this fight
        // when that call ran.
        j.addProperty("desbloqueio", desbloqueio(s, vitoria));
        j.addProperty("recargaTicks", s.dados.geral().recarga(chaveRecarga));

        return new Resultado(conta, pago, nota, j.toString());
    }

    /**
     * Chave do próximo nível quando esta é a primeira vitória no nível atual (usa o recorde já
     * atualizado pela própria vitória); vazio caso contrário.
     */
    private static String desbloqueio(TmSessao s, boolean vitoria) {
        if (!vitoria) {
            return "";
        }
        int i = TmIds.indiceNivel(s.nivel);
        TmRegistros.Recorde r = TmRegistros.de(s.server).ficha(s.jogadorId).recorde(s.vilao.id, s.nivel);
        // Exactly one recorded victory identifies the first win. Later wins, or a count the record
        // update did not raise, unlock nothing.
        if (r.vitorias != 1) {
            return "";
        }
        // An unknown level (index -1) or the last level yields no unlock. Example: index 2 in a
        // four-entry `NIVEIS` returns the key for `NIVEIS[3]`.
        if (i >= 0 && i + 1 < TmIds.NIVEIS.length) {
            return "treinamento_mental.nivel." + TmIds.NIVEIS[i + 1];
        }
        return "";
    }
}
