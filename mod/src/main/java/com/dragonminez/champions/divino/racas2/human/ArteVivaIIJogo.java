/*
 * Bridges the ArteVivaII divine power to the game. Common setup registers an ArteVivaII holding
 * the one shared instance, which then forwards feats to ProezasII, turns grace and price into
 * Avisos notifications, and asks for the target-to-player power ratio. RuntimeException and
 * LinkageError are caught, so a failure sends no notification or returns a NaN ratio.
 */
package com.dragonminez.champions.divino.racas2.human;

import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoRegistro;
import com.dragonminez.champions.divino.patamar2.servidor.ProezasII;
import com.dragonminez.champions.linhagem.LinhagemEfeitos;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ArteVivaIIJogo implements PonteArteViva {

    public static final ArteVivaIIJogo INSTANCIA = new ArteVivaIIJogo();

    private ArteVivaIIJogo() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) { registrar(); }

    /**
     * Each call registers another ArteVivaII wrapping INSTANCIA, and setup makes one call for each
     * common setup event.
     */
    public static void registrar() { DivinoRegistro.registrar(new ArteVivaII(INSTANCIA)); }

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
            // The ratio is target power over player power, so 300 against 150 gives 2.0. It is NaN
            // when the player's power is not above 0, the target's is not finite, or either side
            // is missing.
            return mio > 0.0 && Double.isFinite(delu) ? delu / mio : Double.NaN;
        } catch (RuntimeException | LinkageError ignorado) {
            return Double.NaN;
        }
    }

    static LivingEntity viva(ServerPlayer jogador, UUID alvo) {
        if (jogador == null || alvo == null) return null;
        Entity entidade = jogador.m_284548_().m_8791_(alvo);
        // Null unless the UUID resolves through the player to a LivingEntity that passes the final
        // check.
        return entidade instanceof LivingEntity viva && viva.m_6084_() ? viva : null;
    }

    static void avisar(ContextoDivino contexto, String evento, String chave, String habilidade, UUID alvo) {
        try {
            ServerPlayer jogador = contexto == null ? null : contexto.jogador();
            // Nothing is built when the player is missing or no listener is registered for the
            // event.
            if (jogador == null || !Avisos.ouvindo(evento)) return;
            // The price notification omits the alvo pair. Other events send alvo as its string, or
            // an empty string when it is null.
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
