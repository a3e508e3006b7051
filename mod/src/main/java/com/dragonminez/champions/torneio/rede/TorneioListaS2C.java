/*
 * Sends a list of TorneioResumo and a hall of CampeaoVista to the client, with an agoraMs
 * timestamp. The compact constructor trims both lists to 128 entries, the readers cap the counts
 * they read to the same bound, and handle applies the record through
 * TorneioClienteEstado.aplicarLista.
 */
package com.dragonminez.champions.torneio.rede;

import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.comum.CampeaoVista;
import com.dragonminez.champions.torneio.comum.TorneioResumo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// S2C. Lista de torneios e hall da fama, com no maximo 128 itens cada.
public record TorneioListaS2C(long agoraMs, List<TorneioResumo> torneios, List<CampeaoVista> hall) {

    /**
     * A null list becomes empty. Otherwise List.copyOf copies at most the first 128 entries, so a
     * list of 200 keeps items 0 to 127, and later changes to the caller's list are not seen.
     * List.copyOf also throws NullPointerException on a null element.
     */
    public TorneioListaS2C {
        torneios = torneios == null ? List.of() : List.copyOf(torneios.size() > 128
            ? torneios.subList(0, 128) : torneios);
        hall = hall == null ? List.of() : List.copyOf(hall.size() > 128
            ? hall.subList(0, 128) : hall);
    }

    public TorneioListaS2C(FriendlyByteBuf buf) {
        this(buf.readLong(), lerTorneios(buf), lerHall(buf));
    }

    private static List<TorneioResumo> lerTorneios(FriendlyByteBuf buf) {
        // The count is capped at 128 before the ArrayList is sized, so a sent count of 1000 reads
        // only 128 entries. encode never writes more than 128, because the constructor has already
        // trimmed the list.
        int n = Math.min(buf.m_130242_(), 128);
        List<TorneioResumo> r = new ArrayList<>(n);
        for (int i = 0; i < n; i++) r.add(TorneioResumo.ler(buf));
        return r;
    }

    private static List<CampeaoVista> lerHall(FriendlyByteBuf buf) {
        int n = Math.min(buf.m_130242_(), 128);
        List<CampeaoVista> r = new ArrayList<>(n);
        for (int i = 0; i < n; i++) r.add(CampeaoVista.ler(buf));
        return r;
    }

    public static void encode(TorneioListaS2C p, FriendlyByteBuf buf) {
        buf.writeLong(p.agoraMs);
        buf.m_130130_(p.torneios.size());
        for (TorneioResumo t : p.torneios) t.escrever(buf);
        buf.m_130130_(p.hall.size());
        for (CampeaoVista c : p.hall) c.escrever(buf);
    }

    public static void handle(TorneioListaS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
            () -> TorneioClienteEstado.aplicarLista(p)));
        ctx.setPacketHandled(true);
    }
}
