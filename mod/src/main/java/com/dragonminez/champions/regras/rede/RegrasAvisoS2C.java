package com.dragonminez.champions.regras.rede;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Servidor → cliente: mostra o motivo de uma negativa de uso no toast do HUD. {@code arg} pode ser vazio. */
public record RegrasAvisoS2C(String chave, String arg) {

    // Receptor client-only, registrado num setup do cliente e lido só dentro do lambda do DistExecutor;
    // sem receptor, a mensagem vai para a action bar.
    public static volatile BiConsumer<String, String> receptor;
    /**
     * Null becomes "" and anything longer than 96 chars is cut, so encode's 96 limit is never
     * exceeded.
     */
    public RegrasAvisoS2C {
        chave = corta(chave, 96);
        arg = corta(arg, 96);
    }
    public RegrasAvisoS2C(FriendlyByteBuf buf) {
        // Reads in the same order and with the same limit as encode: chave first, then arg.
        this(buf.m_130136_(96), buf.m_130136_(96));
    }
    private static String corta(String valor, int max) {
        return valor == null ? "" : (valor.length() <= max ? valor : valor.substring(0, max));
    }
    public static void encode(RegrasAvisoS2C pacote, FriendlyByteBuf buf) {
        buf.m_130072_(pacote.chave, 96);
        buf.m_130072_(pacote.arg, 96);
    }

    public static void handle(RegrasAvisoS2C pacote, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // The volatile field is read once so the null check and the call see the same
            // receptor.
            BiConsumer<String, String> receptorAtual = receptor;
            if (receptorAtual != null) {
                receptorAtual.accept(pacote.chave, pacote.arg);
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                // Unlike the HUD path, an empty arg is still passed as an argument here.
                mc.f_91074_.m_5661_(Component.m_237110_(pacote.chave, new Object[]{pacote.arg}), true);
            }
        }));
        // The packet is marked handled at once; the queued work runs later on the main thread.
        ctx.setPacketHandled(true);
    }
}
