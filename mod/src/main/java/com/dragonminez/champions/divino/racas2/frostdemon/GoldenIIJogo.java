/*
 * Serves as the game-side bridge for the GoldenII divine power. Common setup hands the one shared
 * instance to a new GoldenII, which calls back into it. Feats go to ProezasII, grace and price
 * become Avisos notifications, and both queries resolve the target UUID through the player before
 * reading power or form. RuntimeException and LinkageError are caught in each method, so a failure
 * sends nothing, returns NaN or returns false.
 */
package com.dragonminez.champions.divino.racas2.frostdemon;

import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoRegistro;
import com.dragonminez.champions.divino.patamar2.servidor.ProezasII;
import com.dragonminez.champions.linhagem.LinhagemEfeitos;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.Tags;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Listens on the MOD bus, where FMLCommonSetupEvent is posted, so registration happens during
 * common setup.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GoldenIIJogo implements PonteGolden {

    public static final GoldenIIJogo INSTANCIA = new GoldenIIJogo();

    private GoldenIIJogo() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) { registrar(); }

    /**
     * Each call registers another GoldenII wrapping the same INSTANCIA.
     */
    public static void registrar() { DivinoRegistro.registrar(new GoldenII(INSTANCIA)); }

    @Override
    public void proeza(ContextoDivino contexto, String habilidade, UUID alvo) {
        try { ProezasII.proeza(contexto, habilidade, alvo); } catch (RuntimeException | LinkageError ignorado) { }
    }

    @Override
    public void graca(ContextoDivino contexto, String habilidade, UUID alvo) {
        avisar(contexto, "divino.graca2.disparou", "graca", habilidade, alvo);
    }

    @Override
    public void preco(ContextoDivino contexto, String habilidade) {
        avisar(contexto, "divino.preco2", "preco", habilidade, null);
    }

    @Override
    public double razaoPoder(ContextoDivino contexto, UUID alvo) {
        try {
            ServerPlayer jogador = contexto == null ? null : contexto.jogador();
            LivingEntity entidade = viva(jogador, alvo);
            if (jogador == null || entidade == null) return Double.NaN;
            double mio = LinhagemEfeitos.poder(jogador);
            double delu = LinhagemEfeitos.poder(entidade);
            // The result is the target's power over the player's: a player at 200 and a target at
            // 500 give 2.5. A player power of 0 or less, or a non-finite target power, gives NaN,
            // which also avoids dividing by zero.
            return mio > 0.0 && Double.isFinite(delu) ? delu / mio : Double.NaN;
        } catch (RuntimeException | LinkageError ignorado) {
            return Double.NaN;
        }
    }

    @Override
    public boolean transformado(ContextoDivino contexto, UUID alvo) {
        try {
            ServerPlayer jogador = contexto == null ? null : contexto.jogador();
            LivingEntity entidade = viva(jogador, alvo);
            if (entidade == null) return false;
            // A player target is judged only by whether its stats show an active form, and missing
            // stats count as not transformed. The checks below are never reached for players.
            if (entidade instanceof ServerPlayer outro) {
                StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, outro).orElse(null);
                return dados != null && dados.getCharacter().hasActiveForm();
            }
            // For any other entity, one of three signals is enough, tried in order: the
            // DmzCajadoTransformado persistent flag, the BOSSES entity-type tag, then
            // BossFightService.
            if (entidade.getPersistentData().m_128471_("DmzCajadoTransformado")) return true;
            if (entidade.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)) return true;
            return BossFightService.chefeDeEncontro(entidade);
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    static LivingEntity viva(ServerPlayer jogador, UUID alvo) {
        if (jogador == null || alvo == null) return null;
        Entity entidade = jogador.m_284548_().m_8791_(alvo);
        // Returns null for a null player or UUID, an unresolved UUID, a non-living entity, or one
        // that fails the final check, so callers treat all of these as no target.
        return entidade instanceof LivingEntity viva && viva.m_6084_() ? viva : null;
    }

    static void avisar(ContextoDivino contexto, String evento, String chave, String habilidade, UUID alvo) {
        try {
            ServerPlayer jogador = contexto == null ? null : contexto.jogador();
            if (jogador == null || !Avisos.ouvindo(evento)) return;
            // The price event carries no target field, and this literal must match the one preco
            // passes, or the alvo pair would be added.
            if ("divino.preco2".equals(evento)) {
                Avisos.emitir(evento, jogador.m_20149_(), jogador.m_36316_().getName(),
                        "raca", contexto.raca().id, chave, habilidade);
                return;
            }
            Avisos.emitir(evento, jogador.m_20149_(), jogador.m_36316_().getName(),
                    "raca", contexto.raca().id, chave, habilidade,
                    "alvo", alvo == null ? "" : alvo.toString());
        } catch (RuntimeException | LinkageError ignorado) { }
    }
}
