/*
 * Carries a server-to-client message made of an integer type code and a JSON text, and a null text
 * becomes empty. handle passes both to BossesCliente.recebeu on the main thread, but only in a
 * client distribution.
 */
package com.dragonminez.champions.bosses.rede;

import com.dragonminez.champions.bosses.cliente.BossesCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

public final class BossEstadoS2C {

    public final int tipo;
    public final String json;

    public BossEstadoS2C(int tipo, String json) {
        this.tipo = tipo;
        this.json = json == null ? "" : json;
    }

    /**
     * The field order must match encode: the type code first, then the text with 65534 as its
     * argument.
     */
    public BossEstadoS2C(FriendlyByteBuf buf) {
        this.tipo = buf.m_130242_();
        this.json = buf.m_130136_(65534);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(tipo);
        buf.m_130072_(json, 65534);
    }

    public void handle(Supplier<NetworkEvent.Context> contexto) {
        contexto.get().enqueueWork(() -> {
            // This check keeps a dedicated server from ever calling into client-side code.
            if (FMLEnvironment.dist.isClient()) {
                BossesCliente.recebeu(tipo, json);
            }
        });
        contexto.get().setPacketHandled(true);
    }
}
