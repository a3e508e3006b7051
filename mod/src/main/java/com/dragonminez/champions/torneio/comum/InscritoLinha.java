/*
 * Registrant row sent to the client. The constructor fills in a null uuid and bounds the texts.
 * ler reads the uuid, name, the two flags, partner and clan tag in the order escrever writes them.
 */
package com.dragonminez.champions.torneio.comum;

import net.minecraft.network.FriendlyByteBuf;

/** Uma linha da lista de inscritos, com o parceiro e a tag do clã. */
public record InscritoLinha(java.util.UUID uuid, String nome, boolean confirmado, boolean online,
                            String parceiro, String claTag) {

    public InscritoLinha {
        uuid = uuid == null ? new java.util.UUID(0L, 0L) : uuid;
        nome = TorneioIds.txt(nome, 64);
        parceiro = TorneioIds.txt(parceiro, 64);
        claTag = TorneioIds.txt(claTag, 16);
    }

    public static InscritoLinha ler(FriendlyByteBuf b) {
        java.util.UUID u = b.m_130259_();
        String nome = b.m_130136_(64);
        // Declared in one statement but evaluated left to right, so confirmado is read before
        // online, as escrever writes them.
        boolean conf = b.readBoolean(), online = b.readBoolean();
        return new InscritoLinha(u, nome, conf, online,
                b.m_130136_(64), b.m_130136_(16));
    }

    public void escrever(FriendlyByteBuf b) {
        b.m_130077_(uuid);
        b.m_130072_(nome, 64);
        b.writeBoolean(confirmado);
        b.writeBoolean(online);
        b.m_130072_(parceiro, 64);
        b.m_130072_(claTag, 16);
    }
}
