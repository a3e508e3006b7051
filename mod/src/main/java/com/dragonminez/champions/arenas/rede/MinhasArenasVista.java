/*
 * Builds the author's panel data sent to the client: send permission with its block reason, counts
 * against limits, an optional draft, arena rows, result messages, allowed markers, maximum sizes
 * and reviewer status. The compact constructor bounds texts and lists, and recusada builds a
 * refused view. ler reads exactly the sequence escrever writes.
 */
package com.dragonminez.champions.arenas.rede;

import com.dragonminez.champions.arenas.comum.ArenasComunidadeIds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** Painel do autor: limites, rascunho, resultado, arenas e acesso de revisao. */
public record MinhasArenasVista(long agoraMs, boolean podeEnviar, String bloqueio, List<String> bloqueioArgs,
                                int pendentes, int maxPendentes, int total, int maxTotal, long proximoEnvioMs,
                                RascunhoVista rascunho, List<ArenaMinhaLinha> arenas, List<MensagemVista> ultimoResultado,
                                List<String> marcadoresPermitidos, int tamMaxX, int tamMaxY, int tamMaxZ,
                                boolean souRevisor, int filaRevisao) {
    /**
     * rascunho is left as given and may be null; escrever marks whether it is present with a
     * boolean written before it.
     */
    public MinhasArenasVista {
        bloqueio = ArenasComunidadeIds.txt(bloqueio, 256);
        bloqueioArgs = MensagemVista.textos(bloqueioArgs, 4, 256);
        arenas = MensagemVista.copia(arenas, 32);
        ultimoResultado = MensagemVista.copia(ultimoResultado, 32);
        marcadoresPermitidos = MensagemVista.textos(marcadoresPermitidos, 64, 64);
    }

    /**
     * Builds a view with podeEnviar false and bloqueio as the key. The args become text through
     * String.valueOf, and the constructor keeps at most four. Every count, size and list is zero
     * or empty.
     */
    public static MinhasArenasVista recusada(long agoraMs, String bloqueio, Object... args) {
        List<String> a = new ArrayList<>();
        if (args != null) for (Object o : args) a.add(String.valueOf(o));
        return new MinhasArenasVista(agoraMs, false, bloqueio, a, 0, 0, 0, 0, 0L, null,
                List.of(), List.of(), List.of(), 0, 0, 0, false, 0);
    }

    public static MinhasArenasVista ler(FriendlyByteBuf b) {
        long agora = b.readLong(); boolean pode = b.readBoolean(); String bloqueio = b.m_130136_(256);
        List<String> args = MensagemVista.lerTextos(b, 4, 256);
        int pend = b.m_130242_(), maxPend = b.m_130242_(), total = b.m_130242_(), maxTotal = b.m_130242_();
        // The presence flag is read first, and a RascunhoVista follows only when it is true,
        // matching the conditional write in escrever.
        long prox = b.readLong(); RascunhoVista r = b.readBoolean() ? RascunhoVista.ler(b) : null;
        int n = Math.min(b.m_130242_(), 32); List<ArenaMinhaLinha> arenas = new ArrayList<>(n);
        for (int i = 0; i < n; i++) arenas.add(ArenaMinhaLinha.ler(b));
        List<MensagemVista> ult = MensagemVista.lerLista(b);
        List<String> mk = MensagemVista.lerTextos(b, 64, 64);
        int tx = b.m_130242_(), ty = b.m_130242_(), tz = b.m_130242_();
        boolean revisor = b.readBoolean();
        return new MinhasArenasVista(agora, pode, bloqueio, args, pend, maxPend, total, maxTotal, prox,
                r, arenas, ult, mk, tx, ty, tz, revisor, b.m_130242_());
    }

    public void escrever(FriendlyByteBuf b) {
        b.writeLong(agoraMs); b.writeBoolean(podeEnviar); b.m_130072_(bloqueio, 256); MensagemVista.escreverTextos(b, bloqueioArgs, 256);
        b.m_130130_(pendentes); b.m_130130_(maxPendentes); b.m_130130_(total); b.m_130130_(maxTotal); b.writeLong(proximoEnvioMs);
        b.writeBoolean(rascunho != null); if (rascunho != null) rascunho.escrever(b);
        b.m_130130_(arenas.size()); for (ArenaMinhaLinha a : arenas) a.escrever(b); MensagemVista.escreverLista(b, ultimoResultado);
        MensagemVista.escreverTextos(b, marcadoresPermitidos, 64);
        b.m_130130_(tamMaxX); b.m_130130_(tamMaxY); b.m_130130_(tamMaxZ);
        b.writeBoolean(souRevisor); b.m_130130_(filaRevisao);
    }
}
