/*
 * One side of a series, built for display. The canonical constructor copies the player list and
 * the rounds array and aligns ativos to one flag per player. On the wire at most 8 players and 16
 * round bytes go out. The active flags are packed into one byte mask, bit i for player i, which
 * ler unpacks against the player count it read.
 */
package com.dragonminez.champions.torneio.comum;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Um lado da série: jogadores, nome, título, cor, placar de rounds, pontos
 * e quais membros seguem ativos.
 */
public record LadoVista(java.util.List<java.util.UUID> jogadores, String nome, String titulo, int cor, byte vitorias,
                        byte[] rounds, java.util.List<Boolean> ativos, int pontos) {

    /**
     * Built through the six-argument constructor, so ativos comes out empty and pontos is 0.
     */
    public static final LadoVista VAZIO = new LadoVista(java.util.List.of(), "", "", 0, (byte) 0, new byte[0]);

    public LadoVista {
        jogadores = jogadores == null ? java.util.List.of() : java.util.List.copyOf(jogadores);
        nome = TorneioIds.txt(nome, 64);
        titulo = TorneioIds.txt(titulo, 64);
        // clone keeps later changes to the caller's array out of this record.
        rounds = rounds == null ? new byte[0] : rounds.clone();
        // Sem lista de ativos do mesmo tamanho, quem faltar conta como ativo.
        if (ativos == null || ativos.size() != jogadores.size()) {
            // Positions missing from ativos count as active, null ones as inactive, and extra ones
            // are dropped. For example, three players with [true, false] give [true, false, true].
            java.util.List<Boolean> t = new java.util.ArrayList<>(jogadores.size());
            for (int i = 0; i < jogadores.size(); i++)
                t.add(ativos == null || i >= ativos.size() || Boolean.TRUE.equals(ativos.get(i)));
            ativos = t;
        }
        // When the sizes already match, the list is copied as it is, and List.copyOf rejects null
        // flags.
        ativos = java.util.List.copyOf(ativos);
    }

    /** Tudo ativo, zero pontos. */
    public LadoVista(java.util.List<java.util.UUID> jogadores, String nome, String titulo, int cor, byte vitorias, byte[] rounds) {
        this(jogadores, nome, titulo, cor, vitorias, rounds, null, 0);
    }

    public static LadoVista ler(FriendlyByteBuf b) {
        // Reads at most 8 players, the most that the mask byte can describe.
        int n = Math.min(b.m_130242_(), 8);
        java.util.List<java.util.UUID> js = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) js.add(b.m_130259_());
        String nome = b.m_130136_(64);
        String titulo = b.m_130136_(64);
        int cor = b.readInt();
        byte vit = b.readByte();
        int nr = Math.min(b.m_130242_(), 16);
        byte[] rs = new byte[nr];
        for (int i = 0; i < nr; i++) rs[i] = b.readByte();
        int mask = b.readUnsignedByte();
        java.util.List<Boolean> at = new java.util.ArrayList<>(n);
        // For example, mask 5 (binary 101) with three players gives [true, false, true].
        for (int i = 0; i < n; i++) at.add((mask & (1 << i)) != 0);
        return new LadoVista(js, nome, titulo, cor, vit, rs, at, b.m_130242_());
    }

    public void escrever(FriendlyByteBuf b) {
        b.m_130130_(Math.min(jogadores.size(), 8));
        for (int i = 0; i < Math.min(jogadores.size(), 8); i++)
            b.m_130077_(jogadores.get(i));
        b.m_130072_(nome, 64);
        b.m_130072_(titulo, 64);
        b.writeInt(cor);
        b.writeByte(vitorias);
        b.m_130130_(Math.min(rounds.length, 16));
        for (int i = 0; i < Math.min(rounds.length, 16); i++) b.writeByte(rounds[i]);
        int mask = 0;
        // Only the first 8 flags fit in the byte written next.
        for (int i = 0; i < Math.min(ativos.size(), 8); i++) if (ativos.get(i)) mask |= 1 << i;
        b.writeByte(mask);
        b.m_130130_(pontos);
    }
}
