/*
 * Cuts a player's flight cost while they fly in the wake of a live rower in the space level. Setup
 * registers the config defaults. custoVoo reads them, scans the rower groups in the player's
 * level, and for the first rower whose trail contains the player it applies descontar and records
 * a ride reward. noRastro does the geometric test.
 */
package com.dragonminez.champions.fauna.espaco.lugares;

import com.dragonminez.champions.fauna.espaco.Especies;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoServico;
import com.dragonminez.champions.fauna.espaco.FaunaGrupo;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.champions.fauna.espaco.pop.Materializador;
import com.dragonminez.champions.fauna.espaco.premios.FaunaDiarias;
import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/** Carona do remador: desconto no custo de voo para quem segue no rastro dele. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FaunaCarona {

    private static final String SECAO = "carona";
    private static final double DESCONTO_PCT = 40.0;
    private static final double ALCANCE = 96.0; // distancia maxima atras do remador
    private static final double LARGURA = 16.0; // meia-largura lateral do rastro

    private FaunaCarona() {}

    @SubscribeEvent
    public static void registrarCarona(FMLCommonSetupEvent evento) {
        // The keys written here are the same ones custoVoo reads, so renaming one means changing
        // both places.
        evento.enqueueWork(() ->
                FaunaEspacoConfig.padraoDaSecao(SECAO, () -> {
                    JsonObject j = new JsonObject();
                    j.addProperty("desconto_pct", DESCONTO_PCT);
                    j.addProperty("alcance", ALCANCE);
                    j.addProperty("largura", LARGURA);
                    return j;
                }));
    }

    /** Custo efetivo do voo, com carona do remador quando cabivel. */
    public static int custoVoo(ServerPlayer jogador, int custo) {
        // Zero or negative costs pass through untouched, so a free flight never earns a discount
        // or a reward.
        if (custo <= 0) return custo;
        if (!FaunaEspacoChave.habilitada(Especies.REMADOR)) return custo;
        if (jogador.m_284548_() != FaunaEspacoServico.espaco()) return custo;
        Materializador materializador = FaunaEspacoServico.materializador();
        if (materializador == null) return custo;

        double alcance = Math.max(0.0, FaunaEspacoConfig.numero(SECAO, "alcance", ALCANCE));
        double largura = Math.max(0.0, FaunaEspacoConfig.numero(SECAO, "largura", LARGURA));
        double desconto = FaunaEspacoConfig.numero(SECAO, "desconto_pct", DESCONTO_PCT);

        for (FaunaGrupo grupo : materializador.grupos()) {
            if (grupo.especie() != Especies.REMADOR || grupo.nivel() != jogador.m_284548_()) continue;
            for (Mob corpo : grupo.corpos()) {
                // The squared-distance guard is a cheap early reject: a point at most alcance
                // behind and largura aside lies within sqrt(96² + 16²), about 97.3 with the
                // defaults.
                if (corpo instanceof FaunaEspacoEntity remador
                        && remador.m_6084_() && !remador.m_213877_()
                        && !(jogador.m_20280_(remador) > alcance * alcance + largura * largura)
                        && noRastro(jogador.m_20182_().m_82546_(remador.centro()),
                            jogador.m_20154_(), remador.m_20154_(), alcance, largura)) {
                    // Only the first matching rower counts, so several rowers never stack
                    // discounts.
                    int reduzido = descontar(custo, desconto);
                    // The reward fires only when rounding leaves a real saving: a cost of 1 at 40%
                    // gives ceil(0.6) = 1 and no reward.
                    if (reduzido < custo) FaunaDiarias.carona(jogador);
                    return reduzido;
                }
            }
        }
        return custo;
    }

    /**
     * Verdadeiro se o jogador esta atras do remador (ate o alcance), voando no mesmo sentido
     * e dentro da largura lateral do rastro.
     */
    static boolean noRastro(Vec3 deslocamento, Vec3 rumoJogador, Vec3 rumoRemador,
                            double alcance, double largura) {
        // With the rower's heading as a unit vector, atraso is how far behind the rower the player
        // is along that heading. The player's heading must also have a positive dot product with
        // it.
        double atraso = -deslocamento.m_82526_(rumoRemador);
        if (atraso <= 0.0 || atraso > alcance || rumoJogador.m_82526_(rumoRemador) <= 0.0) return false;
        // This is the squared sideways distance by Pythagoras. For example, heading (1,0,0) and
        // offset (-50,0,10) give atraso 50 and lateral 2600 - 2500 = 100, which is within 16² =
        // 256.
        double lateral = deslocamento.m_82556_() - atraso * atraso;
        return lateral <= largura * largura;
    }

    /** Aplica o desconto (percentual limitado a 0..100), arredondando para cima. */
    static int descontar(int custo, double percentual) {
        double parte = Math.max(0.0, Math.min(100.0, percentual));
        // Example: a cost of 7 at 40% gives 7*60/100 = 4.2, rounded up to 5. A percentage of 150
        // is clamped to 100 and yields 0.
        return (int) Math.ceil(custo * (100.0 - parte) / 100.0);
    }
}
