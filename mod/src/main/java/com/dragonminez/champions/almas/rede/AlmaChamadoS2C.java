/*
 * Announces a soul released on stage: author and target ids, definition, family, stars, a kind
 * code, an echo string and a sequence number. Fields go over the wire in declaration order, and
 * the client passes the decoded record to AlmasClienteEstado.chamado on its main thread.
 */
package com.dragonminez.champions.almas.rede;

import com.dragonminez.champions.almas.cliente.AlmasClienteEstado;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Alma solta no palco (chamado, contra, suspiro, dupla). */
public record AlmaChamadoS2C(int autor, int alvo, String definicao, int familia,
                             int estrelas, int tipo, String eco, int sequencia) {

    /**
     * Codes for tipo; nothing here validates them.
     */
    public static final int CHAMADO = 0;
    public static final int CONTRA = 1;
    public static final int SUSPIRO = 2;
    public static final int DUPLA = 3;

    /**
     * Eight reads matching the eight writes in encode, with both strings limited to 96 on each
     * side; reordering either method without the other shifts every later field.
     */
    public AlmaChamadoS2C(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130136_(96),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130136_(96), buffer.m_130242_());
    }

    public static void encode(AlmaChamadoS2C pacote, FriendlyByteBuf buffer) {
        buffer.m_130130_(pacote.autor);
        buffer.m_130130_(pacote.alvo);
        buffer.m_130072_(pacote.definicao, 96);
        buffer.m_130130_(pacote.familia);
        buffer.m_130130_(pacote.estrelas);
        buffer.m_130130_(pacote.tipo);
        buffer.m_130072_(pacote.eco, 96);
        buffer.m_130130_(pacote.sequencia);
    }

    public static void handle(AlmaChamadoS2C pacote, Supplier<NetworkEvent.Context> fornecedor) {
        NetworkEvent.Context contexto = fornecedor.get();
        // Runs only on the client dist, so a server that receives this does nothing.
        contexto.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AlmasClienteEstado.chamado(pacote)));
        contexto.setPacketHandled(true);
    }
}
