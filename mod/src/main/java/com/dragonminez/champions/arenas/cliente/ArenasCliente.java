package com.dragonminez.champions.arenas.cliente;

import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.comum.EdicaoNbt;
import com.dragonminez.champions.arenas.rede.ArenaEdicaoS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Lado cliente das arenas: guarda a prévia de edição recebida do servidor e tira a chuva na
 *  dimensão de arenas. */
public final class ArenasCliente {

    private ArenasCliente() {}

    /**
     * volatile so a preview written by the packet receiver is visible to readers on other threads.
     */
    private static volatile EdicaoNbt.Previa previa;

    public static EdicaoNbt.Previa previa() {
        return previa;
    }

    /** Recebe os dados de edição do servidor e guarda a prévia lida. */
    static void receber(CompoundTag dados) {
        // Each packet replaces the whole preview; nothing is merged with the previous one.
        previa = EdicaoNbt.ler(dados);
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        /**
         * The receptor is only set on the client side, so a dedicated server never points the
         * packet at this class.
         */
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent e) {
            // Liga o pacote de edição ao receptor do cliente.
            ArenaEdicaoS2C.receptor = ArenasCliente::receber;
        }
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
    public static final class Eventos {
        private Eventos() {}

        /** Sem chuva nem trovoada na dimensão de arenas. */
        @SubscribeEvent
        public static void tique(TickEvent.ClientTickEvent e) {
            // Runs once per tick, in the END phase only.
            if (e.phase != TickEvent.Phase.END) {
                return;
            }
            ClientLevel l = Minecraft.m_91087_().f_91073_;
            if (l == null || l.m_46472_() != ChampionsArenasApi.DIMENSAO) {
                return;
            }
            // Values are reset only when one is above zero, so calm weather is not rewritten every
            // tick.
            if (l.m_46722_(1.0F) > 0.0F || l.m_46661_(1.0F) > 0.0F) {
                l.m_46734_(0.0F);
                l.m_46707_(0.0F);
            }
        }

        @SubscribeEvent
        public static void saindo(ClientPlayerNetworkEvent.LoggingOut e) {
            // Clears the preview so nothing from one server carries over to the next.
            ArenasCliente.previa = null;
        }
    }
}
