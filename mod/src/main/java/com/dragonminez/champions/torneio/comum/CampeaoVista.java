/*
 * One tournament champion for display: the tournament id and name, the winner's uuid and name, a
 * time, a preset, the runner-up, a type byte, the host and a lumens prize. The compact constructor
 * limits the strings, fills in a missing uuid and clamps the prize. The two shorter constructors
 * delegate with defaults, and ler reads fields in the order escrever writes them.
 */
package com.dragonminez.champions.torneio.comum;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record CampeaoVista(int torneioId, String torneioNome, UUID uuid, String nome, long quandoMs,
                           String preset, String vice, byte tipo, String anfitriao, long lumens) {

    public CampeaoVista {
        torneioNome = TorneioIds.txt(torneioNome, 64);
        // A null uuid is replaced with a fixed value, so escrever never receives null.
        uuid = uuid == null ? new UUID(0L, 0L) : uuid;
        nome = TorneioIds.txt(nome, 64);
        preset = TorneioIds.txt(preset, 96);
        vice = TorneioIds.txt(vice, 64);
        anfitriao = TorneioIds.txt(anfitriao, 64);
        // Um placar nunca guarda premio negativo
        lumens = Math.max(0L, lumens);
    }

    /// Sem premio
    public CampeaoVista(int torneioId, String torneioNome, UUID uuid, String nome, long quandoMs,
                        String preset, String vice, byte tipo, String anfitriao) {
        // Delegates with lumens 0.
        this(torneioId, torneioNome, uuid, nome, quandoMs, preset, vice, tipo, anfitriao, 0L);
    }

    public CampeaoVista(int torneioId, String torneioNome, UUID uuid, String nome, long quandoMs,
                        String preset, String vice) {
        // Delegates with tipo 0 and an empty host, so comunidade() is false for champions built
        // this way.
        this(torneioId, torneioNome, uuid, nome, quandoMs, preset, vice, (byte) 0, "");
    }

    public boolean comunidade() {
        // Only tipo 1 counts as community; 0 and every other byte value return false.
        return tipo == 1;
    }

    public static CampeaoVista ler(FriendlyByteBuf b) {
        // The arguments evaluate left to right, so this chain must follow escrever exactly; the
        // last value becomes lumens and is clamped to zero or more again by the constructor.
        return new CampeaoVista(b.m_130242_(), b.m_130136_(64), b.m_130259_(),
                b.m_130136_(64), b.readLong(), b.m_130136_(96),
                b.m_130136_(64), b.readByte(), b.m_130136_(64),
                b.m_130258_());
    }

    public void escrever(FriendlyByteBuf b) {
        b.m_130130_(torneioId);
        b.m_130072_(torneioNome, 64);
        b.m_130077_(uuid);
        b.m_130072_(nome, 64);
        b.writeLong(quandoMs);
        b.m_130072_(preset, 96);
        b.m_130072_(vice, 64);
        b.writeByte(tipo);
        b.m_130072_(anfitriao, 64);
        b.m_130103_(lumens);
    }
}
