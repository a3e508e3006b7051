/*
 * Sends the client a snapshot of IT combat state: up to MAX_PARCEIROS partner entries plus
 * recharge ticks, recharge total and a ready flag. Entries are sanitized on construction and
 * capped in both the main constructor and the buffer constructor, so encode never writes more than
 * 32. encode and the buffer constructor must mirror each other field by field. handle forwards the
 * message to CombatITClient.onState on the client game thread.
 */
package com.dragonminez.champions.combat.it.net;

import com.dragonminez.champions.combat.it.client.CombatITClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class CombatITStateS2C {

    public static final int MAX_PARCEIROS = 32;

    /**
     * One partner row. The constructor replaces null uuid and name with placeholder values, a
     * non-finite distance with 0 and negative ticks with 0, so encode never meets a null or
     * invalid field.
     */
    public static final class Parceiro {
        public final UUID uuid;
        public final String nome;
        public final int entityId;
        public final float distancia;
        public final int ticksRestantes;
        public final boolean noAlcance;

        public Parceiro(UUID uuid, String nome, int entityId, float distancia, int ticksRestantes,
                        boolean noAlcance) {
            this.uuid = uuid == null ? new UUID(0L, 0L) : uuid;
            this.nome = nome == null ? "" : nome;
            this.entityId = entityId;
            this.distancia = Float.isFinite(distancia) ? distancia : 0F;
            this.ticksRestantes = Math.max(0, ticksRestantes);
            this.noAlcance = noAlcance;
        }

        public UUID uuid() {
            return uuid;
        }

        public String nome() {
            return nome;
        }

        public int entityId() {
            return entityId;
        }

        public float distancia() {
            return distancia;
        }

        public int ticksRestantes() {
            return ticksRestantes;
        }

        public boolean noAlcance() {
            return noAlcance;
        }
    }

    public final List<Parceiro> parceiros;
    public final int recargaTicks;
    public final int recargaTotal;
    public final boolean pronto;

    public CombatITStateS2C(List<Parceiro> parceiros, int recargaTicks, int recargaTotal, boolean pronto) {
        List<Parceiro> lista = parceiros == null ? List.of() : parceiros;
        // A 40-entry list keeps only its first 32 entries. List.copyOf makes the result immutable
        // and throws on a null element.
        this.parceiros = List.copyOf(lista.size() > MAX_PARCEIROS ? lista.subList(0, MAX_PARCEIROS) : lista);
        this.recargaTicks = Math.max(0, recargaTicks);
        this.recargaTotal = Math.max(0, recargaTotal);
        this.pronto = pronto;
    }

    public CombatITStateS2C(FriendlyByteBuf buf) {
        // The count from the wire is clamped to the range 0 to 32 before anything is allocated,
        // which bounds the list size whatever the count says.
        int n = Math.min(MAX_PARCEIROS, Math.max(0, buf.m_130242_()));
        List<Parceiro> lista = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // The argument order matches the encode order: uuid, name of at most 64, shifted
            // entity id, distance, ticks, in-range flag.
            lista.add(new Parceiro(buf.m_130259_(), buf.m_130136_(64), buf.m_130242_() - 1,
                    buf.readFloat(), buf.m_130242_(), buf.readBoolean()));
        }
        this.parceiros = List.copyOf(lista);
        // These two are read as written, without the clamp the main constructor applies.
        this.recargaTicks = buf.m_130242_();
        this.recargaTotal = buf.m_130242_();
        this.pronto = buf.readBoolean();
    }

    public List<Parceiro> parceiros() {
        return parceiros;
    }

    public int recargaTicks() {
        return recargaTicks;
    }

    public int recargaTotal() {
        return recargaTotal;
    }

    public boolean pronto() {
        return pronto;
    }

    public static void encode(CombatITStateS2C msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.parceiros.size());
        for (Parceiro p : msg.parceiros) {
            buf.m_130077_(p.uuid);
            // Truncation to 64 characters matches the 64 limit passed when the name is read back.
            buf.m_130072_(p.nome.length() > 64 ? p.nome.substring(0, 64) : p.nome, 64);
            // Shifted by one so that -1 (no entity) fits in an unsigned varint
            buf.m_130130_(Math.max(0, p.entityId + 1));
            buf.writeFloat(p.distancia);
            buf.m_130130_(p.ticksRestantes);
            buf.writeBoolean(p.noAlcance);
        }
        buf.m_130130_(msg.recargaTicks);
        buf.m_130130_(msg.recargaTotal);
        buf.writeBoolean(msg.pronto);
    }

    public static void handle(CombatITStateS2C msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CombatITClient.onState(msg)));
        ctx.setPacketHandled(true);
    }
}
