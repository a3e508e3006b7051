/*
 * Bracket entry as the client sees it; per the two constants, tipo 0 marks a still-undefined slot
 * and 2 a bye. The eu flag marks the viewing player's own entry and is set per viewer through
 * comEu.
 */
package com.dragonminez.champions.torneio.comum;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/** Uma entrada de chave como o cliente a vê: a definir, um competidor ou um passe. */
public record EntradaVista(byte tipo, UUID uuid, String nome, int semente, String clanTag, boolean eu) {

    public static final EntradaVista A_DEFINIR = new EntradaVista((byte) 0, null, "", 0, "", false);
    public static final EntradaVista PASSE = new EntradaVista((byte) 2, null, "", 0, "", false);

    public EntradaVista {
        // A null uuid is replaced here so that escrever always has a UUID to write.
        uuid = uuid == null ? new UUID(0L, 0L) : uuid;
        nome = TorneioIds.txt(nome, 64);
        clanTag = TorneioIds.txt(clanTag, 16);
    }

    /**
     * Java evaluates arguments left to right, so these reads follow escrever's order field by
     * field.
     */
    public static EntradaVista ler(FriendlyByteBuf b) {
        return new EntradaVista(b.readByte(), b.m_130259_(), b.m_130136_(64), b.m_130242_(),
                b.m_130136_(16), b.readBoolean());
    }

    public void escrever(FriendlyByteBuf b) {
        b.writeByte(tipo);
        b.m_130077_(uuid);
        b.m_130072_(nome, 64);
        b.m_130130_(semente);
        b.m_130072_(clanTag, 16);
        b.writeBoolean(eu);
    }

    /**
     * Returns this when the flag already matches, so no new record is built.
     */
    public EntradaVista comEu(boolean souEu) {
        return souEu == eu ? this : new EntradaVista(tipo, uuid, nome, semente, clanTag, souEu);
    }
}
