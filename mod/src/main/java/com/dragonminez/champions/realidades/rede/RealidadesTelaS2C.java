/*
 * Carries one screen update from server to client as a version number, a tab index and a JSON
 * text. A null json becomes "{}", and encode cuts the text to MAX_JSON chars. versao is written
 * without clamping, and aba is clamped to 0..255.
 */
package com.dragonminez.champions.realidades.rede;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class RealidadesTelaS2C {

    public final int versao;
    public final int aba;
    public final String json;

    public static final int MAX_JSON = 30000;

    public RealidadesTelaS2C(int versao, int aba, String json) {
        this.versao = versao; this.aba = aba; this.json = json == null ? "{}" : json;
    }

    public RealidadesTelaS2C(FriendlyByteBuf buf) {
        this.versao = buf.m_130242_();
        this.aba = buf.readUnsignedByte();
        this.json = buf.m_130136_(MAX_JSON);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(versao);
        RealidadesRede.u8(buf, aba);
        RealidadesRede.str(buf, json, MAX_JSON);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> RealidadesRede.entregarAoCliente(this));
        ctx.get().setPacketHandled(true);
    }
}
