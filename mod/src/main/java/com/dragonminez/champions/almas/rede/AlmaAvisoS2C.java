/*
 * Short client notice made of a kind code, a definition string and an index; the client decodes it
 * in the order encode writes it and hands it to AlmasClienteEstado.aviso on its main thread.
 */
package com.dragonminez.champions.almas.rede;

import com.dragonminez.champions.almas.cliente.AlmasClienteEstado;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Avisos curtos (memória, domínio, marco, alma nova, relatório) enviados ao cliente. */
public record AlmaAvisoS2C(int tipo, String definicao, int indice) {

    /**
     * Values for tipo; the record does not check them, so any other int reaches the client handler
     * unchanged.
     */
    public static final int MEMORIA = 0;
    public static final int DOMINIO = 1;
    public static final int MARCO = 2;
    public static final int ALMA_NOVA = 3;
    public static final int RELATORIO = 4;

    public AlmaAvisoS2C(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130136_(96), buffer.m_130242_());
    }

    public static void encode(AlmaAvisoS2C pacote, FriendlyByteBuf buffer) {
        buffer.m_130130_(pacote.tipo);
        buffer.m_130072_(pacote.definicao, 96);
        buffer.m_130130_(pacote.indice);
    }

    public static void handle(AlmaAvisoS2C pacote, Supplier<NetworkEvent.Context> fornecedor) {
        NetworkEvent.Context contexto = fornecedor.get();
        // The supplier-of-supplier form with Dist.CLIENT keeps the client-only call from running,
        // or its class from being needed, on a dedicated server.
        contexto.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AlmasClienteEstado.aviso(pacote)));
        contexto.setPacketHandled(true);
    }
}
