/*
 * Returns the panel projection as a JSON string with a result and the operation it answers, and
 * passes it to AlmasClienteEstado.projecao on the client main thread.
 */
package com.dragonminez.champions.almas.rede;

import com.dragonminez.champions.almas.cliente.AlmasClienteEstado;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Projeção do painel em JSON, com o resultado da operação. */
public record AlmaProjecaoS2C(String json, String resultado, String operacao) {

    /** Tamanho máximo do JSON da projeção. */
    public static final int MAX = 262144;

    public AlmaProjecaoS2C(FriendlyByteBuf buffer) {
        // The JSON limit MAX, 262144, is shared with encode, so changing it affects both sides;
        // result and operation use 32 and 64, and operation has the same 64 limit as in
        // AlmaAcaoC2S.
        this(buffer.m_130136_(MAX), buffer.m_130136_(32), buffer.m_130136_(64));
    }

    public static void encode(AlmaProjecaoS2C pacote, FriendlyByteBuf buffer) {
        buffer.m_130072_(pacote.json, MAX);
        buffer.m_130072_(pacote.resultado, 32);
        buffer.m_130072_(pacote.operacao, 64);
    }

    public static void handle(AlmaProjecaoS2C pacote, Supplier<NetworkEvent.Context> fornecedor) {
        NetworkEvent.Context contexto = fornecedor.get();
        contexto.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AlmasClienteEstado.projecao(pacote)));
        contexto.setPacketHandled(true);
    }
}
