/*
 * The server offers the client a choice among at most eight prototype options. The offer carries a
 * deadline in ms, a count of swaps left and the id of the next reality. encode writes the header
 * fields, then the option count, then each option's four fields. The buffer constructor reads them
 * back in that same order. handle passes the decoded packet to RealidadesRede.entregarAoCliente on
 * the client's game thread.
 */
package com.dragonminez.champions.realidades.rede;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C: convite pra escolher a obra-prima.
 *   [str16 subida][i64 prazoMs][u8 trocasRestantes][str48 proximaRealidade][varint n]
 *   n × ([str48 prototipoId][u8 nivel][u8 mk][bool combinaComProxima])
 *
 * No máx. 8 opções.
 */
public final class RealidadesEscolhaS2C {

    public static final int NIVEL_OBRA_PRIMA = 4;

    /** Uma opção oferecida. */
    public record Opcao(String prototipoId, int nivel, int mk, boolean combinaComProxima) {}

    public final String subida;
    public final long prazoMs;
    public final int trocasRestantes;
    /** Realidade seguinte. */
    public final String proximaRealidade;
    public final List<Opcao> opcoes;

    public RealidadesEscolhaS2C(String subida, long prazoMs, int trocasRestantes,
                                String proximaRealidade, List<Opcao> opcoes) {
        // Null strings become "" so encode never sees null.
        this.subida = subida == null ? "" : subida;
        this.prazoMs = prazoMs;
        this.trocasRestantes = trocasRestantes;
        this.proximaRealidade = proximaRealidade == null ? "" : proximaRealidade;
        this.opcoes = RealidadesRede.copia(opcoes);
    }

    public RealidadesEscolhaS2C(FriendlyByteBuf buf) {
        this.subida = buf.m_130136_(16);
        this.prazoMs = buf.readLong();
        this.trocasRestantes = buf.readUnsignedByte();
        this.proximaRealidade = buf.m_130136_(48);
        // The count is read through lerN with 8 as its limit, the same cap encode applies.
        int n = RealidadesRede.lerN(buf, 8);
        List<Opcao> lidas = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates these arguments left to right, so the reads follow the wire order:
            // id, nivel, mk, then combinaComProxima.
            lidas.add(new Opcao(buf.m_130136_(48), buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readBoolean()));
        }
        // List.copyOf gives the decoded packet an unmodifiable list.
        this.opcoes = List.copyOf(lidas);
    }

    public void encode(FriendlyByteBuf buf) {
        RealidadesRede.str(buf, subida, 16);
        buf.writeLong(prazoMs);
        RealidadesRede.u8(buf, trocasRestantes);
        RealidadesRede.str(buf, proximaRealidade, 48);
        // Only the first eight options go out. With 10 options, n is 8 and the last two are
        // dropped, so the count written always matches the entries that follow it.
        int n = Math.min(opcoes.size(), 8);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Opcao o = opcoes.get(i);
            RealidadesRede.str(buf, o.prototipoId(), 48);
            RealidadesRede.u8(buf, o.nivel());
            RealidadesRede.u8(buf, o.mk());
            buf.writeBoolean(o.combinaComProxima());
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> RealidadesRede.entregarAoCliente(this));
        ctx.get().setPacketHandled(true);
    }
}
