/*
 * Sends the client a small map of balances keyed by id, plus a flag saying whether the balances
 * are known. The map is applied to the client-side artefact state on the client's work queue.
 */
package com.dragonminez.champions.artefatos.net;

import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ArtefatosSaldoS2C(boolean conhecido, Map<String, Long> saldos) {

    private static final int ID = 32;
    private static final int MAX = 16;

    public ArtefatosSaldoS2C(FriendlyByteBuf buf) {
        this(buf.readBoolean(), ler(buf));
    }

    private static Map<String, Long> ler(FriendlyByteBuf buf) {
        // The count is capped at MAX, so a corrupt length can't force more than 16 reads;
        // LinkedHashMap keeps the order in which the sender wrote the entries.
        int n = Math.min(MAX, buf.m_130242_());
        Map<String, Long> m = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) m.put(buf.m_130136_(ID), buf.m_130258_());
        return m;
    }

    public static void encode(ArtefatosSaldoS2C m, FriendlyByteBuf buf) {
        buf.writeBoolean(m.conhecido);
        Map<String, Long> s = m.saldos == null ? Map.of() : m.saldos;
        int n = 0;
        // Counting first is needed because the count prefix must equal what the second loop
        // writes; both loops use the same filter (non-null key, at most ID chars, first MAX), so
        // 20 valid keys send 16.
        for (Map.Entry<String, Long> e : s.entrySet())
            if (e.getKey() != null && e.getKey().length() <= ID && n < MAX) n++;
        buf.m_130130_(n);
        int k = 0;
        for (Map.Entry<String, Long> e : s.entrySet()) {
            if (e.getKey() == null || e.getKey().length() > ID || k >= n) continue;
            buf.m_130072_(e.getKey(), ID);
            // Null or negative balances go out as 0.
            buf.m_130103_(Math.max(0L, e.getValue() == null ? 0L : e.getValue()));
            k++;
        }
    }

    public static void handle(ArtefatosSaldoS2C m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ArtefatosClienteEstado.aplicarSaldo(m)));
        context.setPacketHandled(true);
    }
}
