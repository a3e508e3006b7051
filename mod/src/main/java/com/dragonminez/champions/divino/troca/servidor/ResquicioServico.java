package com.dragonminez.champions.divino.troca.servidor;

import com.dragonminez.champions.api.divino.DivinoTrocaEvent;
import com.dragonminez.champions.divino.DivinoLimites;
import com.dragonminez.champions.divino.patamar2.servidor.GanchosServidor;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.divino.servidor.PonteTroca;
import com.dragonminez.champions.divino.troca.ConfigTroca;
import com.dragonminez.champions.divino.troca.Resquicio;
import com.dragonminez.champions.divino.troca.Troca;
import com.dragonminez.common.stats.StatsData;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

/**
 * A ponte do resquício com o jogador: um gancho na forma, um no dreno, a medida tirada na hora da troca e o passo que fecha a janela.
 */
public final class ResquicioServico {

    private ResquicioServico() {
    }

    /**
     * O valor do atributo com o limite da forma e o resquício por cima. Sem resquício ativo, só o limite.
     *
     * @param referencia o fator da forma; a partir de 1.0 o valor passa sem limite.
     * @param valor      o valor do atributo a limitar.
     */
    public static double forma(Player jogador, String chave, double referencia, double valor) {
        double teto;
        // Keys match in any case. Only these five stats are capped, and any other key passes
        // through unchanged.
        switch (chave.toUpperCase(Locale.ROOT)) {
            case "STR": case "SKP": case "PWR": case "DEF": case "RES":
                // Below 1.0 the value goes through formaEfetiva; at 1.0 or above it is left as it
                // is.
                teto = referencia >= 1.0 ? valor : DivinoLimites.formaEfetiva(valor, referencia);
                break;
            default:
                teto = valor;
        }
        Resquicio r = Resquicio.de(jogador.m_20148_());
        // The resquício works on the already capped value, never on the raw one.
        return r == null ? teto : r.forma(chave, teto, DivinoServico.agora());
    }

    /**
     * O dreno com o resquício por cima, escalado pelo fator de fora. Sem resquício, o dreno passa igual.
     */
    public static double dreno(UUID uuid, double base) {
        Resquicio r = Resquicio.de(uuid);
        if (r == null) return base;
        long agora = DivinoServico.agora();
        double proprio = PonteTroca.drenoProprio(uuid);
        // The resquício's own drain is scaled by how much the outside drain differs from the
        // player's own.
        return r.dreno(proprio, agora) * deFora(base, proprio, GanchosServidor.fatorDrenoAlvo(uuid, agora));
    }

    /** A razão do dreno de fora pelo próprio. Sem próprio, vale o fator cheio; não finito vale 1. */
    static double deFora(double base, double proprio, double fatorCheio) {
        // For example, base 30 with own 10 gives 3. With own 0 the full factor is used, a negative
        // result becomes 0, and NaN or infinity becomes 1.
        double fora = proprio > 0 ? base / proprio : fatorCheio;
        return Double.isFinite(fora) ? Math.max(0.0, fora) : 1.0;
    }

    /**
     * Para o painel: ms de agora até o resquício fechar.
     */
    public static long restanteMs(UUID uuid) {
        Resquicio r = Resquicio.de(uuid);
        return r == null ? 0 : r.restanteMs(DivinoServico.agora());
    }

    /** A medida da forma que sai, lida antes de trocar o multiplicador. */
    record Medida(double[] formaII,     // multiplicadores da forma por atributo
                  double drenoCruII,    // o dreno efetivo
                  double fatorII) {     // o dreno próprio
    }

    static Medida medir(ServerPlayer jogador, StatsData dados) {
        double[] f = new double[Resquicio.STATS.length];
        // There is one multiplier per entry of Resquicio.STATS, in the same order.
        for (int i = 0; i < f.length; i++) f[i] = dados.getFormMultiplier(Resquicio.STATS[i]);
        return new Medida(f, dados.getEffectiveEnergyDrain(),
                PonteTroca.drenoProprio(jogador.m_20148_()));
    }

    /**
     * Abre o resquício, depois do multiplicador novo. Sem medida ou com o resquício desligado, não faz nada.
     */
    static void comecar(ServerPlayer jogador, StatsData dados, Medida m, Troca troca, ConfigTroca cfg) {
        if (m == null || !cfg.resquicioAtivo) return;
        double dreno = dados.getEffectiveEnergyDrain();
        // For example, an old effective drain of 20, a new drain of 10 and an old own drain of 1.5
        // give 3.0.
        double fatorII = dreno > 0 ? (m.drenoCruII / dreno) * m.fatorII : Double.NaN; // sem dreno novo, NaN
        Resquicio r = new Resquicio(DivinoServico.agora(), cfg.resquicioCheio(troca.degrau()),
                cfg.resquicioDeslizeMs, m.formaII, fatorII,
                troca.bonus() && cfg.limpoAtivo, troca.pvp(), cfg);
        Resquicio.comecar(jogador.m_20148_(), r);
    }

    /**
     * O passo da janela: fecha se desligado ou no fim do tempo, senão atualiza o estado de PvP.
     */
    static void passo(ServerPlayer jogador, ConfigTroca cfg) {
        Resquicio r = Resquicio.de(jogador.m_20148_());
        if (r == null) return;
        // Turning the resquício off in the config closes an open one at the next step with
        // "desligado".
        if (!cfg.resquicioAtivo) {
            acabar(jogador, "desligado");
            return;
        }
        long agora = DivinoServico.agora();
        if (r.acabou(agora)) {
            acabar(jogador, "tempo");
            return;
        }
        // The PvP state is refreshed on every step while the resquício is open.
        r.pvp(PonteTroca.emPvp(jogador));
    }

    /**
     * O fim do resquício: avisa a API e atualiza o painel.
     */
    static void acabar(ServerPlayer jogador, String motivo) {
        Resquicio r = Resquicio.acabar(jogador.m_20148_());
        // With nothing open no event is posted, so calling this again posts no extra event.
        if (r == null) return;
        try {
            MinecraftForge.EVENT_BUS.post(new DivinoTrocaEvent.ResquicioFim(
                    jogador, TrocaServico.raca(jogador), motivo, r.limpo));
        } catch (RuntimeException e) {
            PonteTroca.falha("resquicioFim", e);
        }
        PonteTroca.enviarPainel(jogador); // o painel fecha sem esperar o próximo tick
    }
}
