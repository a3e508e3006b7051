/*
 * Describes the dawn placard for one client: whether it shows, its dimension, position, scale,
 * yaw, target instant, the server clock, theme, title, preview flag and posZeroS. The buffer
 * constructor must read fields in exactly the order encode writes them. handle hands the packet to
 * the client receiver on the main thread, and only on the client dist.
 */
package com.dragonminez.champions.ambiente.rede;

import com.dragonminez.champions.ambiente.cliente.AmbienteCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Servidor para cliente: a placa do amanhecer. O tema já chega decidido pelo
 * servidor; o cliente só desenha.
 *
 * @param alvoMs          T0 em epoch ms (0 sem contagem)
 * @param agoraServidorMs epoch do servidor, para o cliente contar com seu relógio
 * @param tema            fundo da placa
 */
public record ContadorS2C(boolean ativo,
                           String dimensao,
                           double x, double y, double z,
                           float escala,
                           float yaw,
                           long alvoMs,
                           long agoraServidorMs,
                           String tema,
                           String titulo,
                           boolean preview,
                           int posZeroS) {

    /**
     * The string limits here (128, 64, 256) match those in encode. A mismatch or a reordered read
     * misaligns all later fields.
     */
    public ContadorS2C(FriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.m_130136_(128),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(),
                buf.readLong(), buf.readLong(), buf.m_130136_(64), buf.m_130136_(256),
                buf.readBoolean(), buf.m_130242_());
    }

    /**
     * Builds the "off" packet: ativo false, empty strings, scale 1, yaw NaN and alvoMs 0, meaning
     * no countdown. It still carries the server clock that was passed in.
     */
    public static ContadorS2C desligado(long agoraServidor) {
        return new ContadorS2C(false, "", 0, 0, 0, 1f, Float.NaN, 0L, agoraServidor, "", "", false, 0);
    }

    public static void encode(ContadorS2C p, FriendlyByteBuf buf) {
        buf.writeBoolean(p.ativo);
        buf.m_130072_(p.dimensao == null ? "" : p.dimensao, 128);
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
        buf.writeFloat(p.escala);
        buf.writeFloat(p.yaw);
        buf.writeLong(p.alvoMs);
        buf.writeLong(p.agoraServidorMs);
        buf.m_130072_(p.tema == null ? "" : p.tema, 64);
        String tit = p.titulo == null ? "" : p.titulo;
        // Titles over 256 chars are truncated rather than dropped, so a 300-char title sends its
        // first 256 chars.
        buf.m_130072_(tit.length() > 256 ? tit.substring(0, 256) : tit, 256);
        buf.writeBoolean(p.preview);
        // A negative posZeroS is clamped before writing, so -5 arrives as 0.
        buf.m_130130_(Math.max(0, p.posZeroS));
    }

    public static void handle(ContadorS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AmbienteCliente.receber(p)));
        ctx.setPacketHandled(true);
    }
}
