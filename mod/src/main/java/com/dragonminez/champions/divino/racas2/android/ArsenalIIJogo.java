package com.dragonminez.champions.divino.racas2.android;

import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoRegistro;
import com.dragonminez.champions.divino.patamar2.servidor.ProezasII;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Ponte do jogo para o arsenal: encaminha proezas a {@link ProezasII} e emite os avisos
 * {@code divino.graca2.disparou} e {@code divino.preco2}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ArsenalIIJogo implements PonteArsenal {

    /**
     * This is the one shared bridge; the constructor is private.
     */
    public static final ArsenalIIJogo INSTANCIA = new ArsenalIIJogo();

    private ArsenalIIJogo() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent evento) { registrar(); }

    /**
     * Wraps the shared instance in a new ArsenalII on each call.
     */
    public static void registrar() { DivinoRegistro.registrar(new ArsenalII(INSTANCIA)); }

    @Override public void proeza(ContextoDivino contexto, String chave, UUID perfil) {
        // Uma falha do outro lado não pode derrubar o golpe que chamou a ponte.
        try { ProezasII.proeza(contexto, chave, perfil); } catch (RuntimeException | LinkageError ignorada) { /* ignorada de propósito */ }
    }
    /**
     * The winner is passed as a name, while the loser is passed as a profile id and sent as the
     * alvo field.
     */
    @Override public void graca(ContextoDivino contexto, String venceu, UUID perdeu) {
        avisar(contexto, "divino.graca2.disparou", "graca", venceu, perdeu);
    }
    @Override public void preco(ContextoDivino contexto, String chave) {
        // A price has no third party, so null is passed as terceiro.
        avisar(contexto, "divino.preco2", "preco", chave, null);
    }

    /**
     * Sem ninguém escutando, aviso algum é montado. Qualquer falha ao montar ou emitir é engolida.
     */
    static void avisar(ContextoDivino contexto, String chave, String campo, String valor, UUID terceiro) {
        try {
            ServerPlayer jogador = contexto == null ? null : contexto.jogador();
            // Nothing is built unless there is a player and the key has listeners.
            if (jogador != null && Avisos.ouvindo(chave)) {
                // Only the price key omits alvo. Every other key is emitted with alvo, which is
                // empty when terceiro is null.
                if ("divino.preco2".equals(chave)) {
                    Avisos.emitir(chave, jogador.m_20149_(), jogador.m_36316_().getName(),
                            "raca", contexto.raca().id, campo, valor);
                } else {
                    String perdedor = terceiro == null ? "" : terceiro.toString();
                    Avisos.emitir(chave, jogador.m_20149_(), jogador.m_36316_().getName(),
                            "raca", contexto.raca().id, campo, valor, "alvo", perdedor);
                }
            }
        } catch (RuntimeException | LinkageError ignorada) { /* o aviso nunca derruba quem chamou */ }
    }
}
