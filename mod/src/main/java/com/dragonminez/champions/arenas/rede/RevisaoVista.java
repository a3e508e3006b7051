/*
 * Carries the review screen data: a timestamp, the pending queue and the published list, each
 * bounded to 128 rows, and up to 16 quick reasons. ler reads the two lists through lerLinhas in
 * the same order that escrever writes them.
 */
package com.dragonminez.champions.arenas.rede;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public record RevisaoVista(long agoraMs, List<RevisaoLinha> fila, List<RevisaoLinha> publicadas, List<String> motivosRapidos) {
    /**
     * This is a shared empty instance; its empty lists already fit the constructor's bounds.
     */
    public static final RevisaoVista VAZIA = new RevisaoVista(0L, List.of(), List.of(), List.of());

    public RevisaoVista {
        fila = MensagemVista.copia(fila, 128);
        publicadas = MensagemVista.copia(publicadas, 128);
        motivosRapidos = MensagemVista.textos(motivosRapidos, 16, 256);
    }

    public static RevisaoVista ler(FriendlyByteBuf b) {
        long agora = b.readLong();
        List<RevisaoLinha> fila = lerLinhas(b);
        List<RevisaoLinha> pub = lerLinhas(b);
        return new RevisaoVista(agora, fila, pub, MensagemVista.lerTextos(b, 16, 256));
    }

    private static List<RevisaoLinha> lerLinhas(FriendlyByteBuf b) {
        // The count is capped at 128 before allocation, the same bound copia applies in the
        // constructor.
        int n = Math.min(b.m_130242_(), 128);
        List<RevisaoLinha> r = new ArrayList<>(n);
        for (int i = 0; i < n; i++) r.add(RevisaoLinha.ler(b));
        return r;
    }

    public void escrever(FriendlyByteBuf b) {
        b.writeLong(agoraMs);
        b.m_130130_(fila.size()); for (RevisaoLinha l : fila) l.escrever(b);
        b.m_130130_(publicadas.size()); for (RevisaoLinha l : publicadas) l.escrever(b);
        MensagemVista.escreverTextos(b, motivosRapidos, 256);
    }
}
