package com.dragonminez.champions.colheita.rede;

import com.dragonminez.champions.colheita.cliente.ColheitaCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Efeitos (servidor → cliente): {@code tipo} escolhe o efeito, na posição (x, y, z), com o número {@code n}
 *  e o texto {@code extra} (até 8192 caracteres; acima disso vai vazio). */
public record ColheitaFxS2C(int tipo, double x, double y, double z, int n, String extra) {
    public static final int ALMA = 0, NASCE = 1, APAGOU = 2,
            MARCO = 3, ESTAGIO = 4, ROLETA = 5, DOCES = 6, PRONTO = 7, SUSTO = 8;

    /**
     * Field order mirrors encode, and the 8192 limit must match on both sides.
     */
    public ColheitaFxS2C(FriendlyByteBuf b) {
        this(b.m_130242_(), b.readDouble(), b.readDouble(), b.readDouble(), b.m_130242_(), b.m_130136_(8192));
    }

    public static void encode(ColheitaFxS2C p, FriendlyByteBuf b) {
        b.m_130130_(p.tipo); b.writeDouble(p.x); b.writeDouble(p.y); b.writeDouble(p.z); b.m_130130_(p.n);
        String e = p.extra == null ? "" : p.extra;
        // An extra over 8192 characters is dropped to "" entirely, not trimmed.
        b.m_130072_(e.length() > 8192 ? "" : e, 8192);
    }

    public static void handle(ColheitaFxS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // ColheitaCliente is only reached on the client.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ColheitaCliente.receber(p)));
        ctx.setPacketHandled(true);
    }
}
