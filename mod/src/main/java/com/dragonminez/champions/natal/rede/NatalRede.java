/*
 * Sets up a Forge SimpleChannel carrying two message kinds: S2C, an int type plus a JSON string of
 * at most 16384 chars, and C2S, an int action plus text of at most 64 chars. Registration is
 * queued from common setup and runs once; until it runs, canal is null and both enviar and pedir
 * send nothing. Before sending, the server side checks that the player has a connection and that
 * the client has the channel. Both handlers run on the main thread: S2C goes to
 * NatalClienteRede.recebeu on the client, and C2S goes to NatalServico.pedido on the server.
 */
package com.dragonminez.champions.natal.rede;

import com.dragonminez.champions.natal.cliente.NatalClienteRede;
import com.dragonminez.champions.natal.servidor.NatalServico;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * O canal de rede do Natal: o servidor manda JSON por tipo, o cliente manda
 * pedidos curtos por ação.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NatalRede {

    /**
     * Both directions use acceptMissingOr with this version, so a peer that lacks the channel, or
     * has this exact version, can still connect.
     */
    public static final String VERSAO = "1";

    /** Tipos de mensagem do servidor pro cliente. */
    public static final int S2C_EVENTO = 0;
    public static final int S2C_PRESENTES = 1;
    public static final int S2C_PRESENTE_ABERTO = 2;
    public static final int S2C_CARTEIRA = 3;
    public static final int S2C_HUD = 4;
    public static final int S2C_COMUNIDADE = 5;
    public static final int S2C_BAZAR = 6;
    public static final int S2C_BAZAR_RESULTADO = 7;
    public static final int S2C_AVISO = 8;
    public static final int S2C_ANUNCIO = 9;
    public static final int S2C_ABATE = 10;
    public static final int S2C_VEIOS = 11;
    public static final int S2C_CONTADOR_FINAL = 12;
    public static final int S2C_CORACAO = 13;
    /** Ações do cliente pro servidor. */
    public static final int C2S_PEDIR = 0;
    public static final int C2S_ABRIR_PRESENTE = 1;
    public static final int C2S_COMPRAR = 2;
    public static final int C2S_VERMELHA = 3;
    public static final int C2S_MARCA = 4;

    /** Tetos de transporte. */
    public static final int MAX_S2C = 16384;
    public static final int MAX_C2S = 64;

    private static SimpleChannel canal;

    private NatalRede() {}

    @SubscribeEvent
    public static void comum(FMLCommonSetupEvent e) {
        e.enqueueWork(NatalRede::registrar);
    }

    /**
     * The synchronized null check means a second call returns without registering again; S2C and
     * C2S get discriminators 0 and 1.
     */
    public static synchronized void registrar() {
        if (canal != null) return;
        SimpleChannel c = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("dragonminez", "natal"),
                () -> VERSAO, NetworkRegistry.acceptMissingOr(VERSAO), NetworkRegistry.acceptMissingOr(VERSAO));
        c.messageBuilder(S2C.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2C::encode).decoder(S2C::new).consumerMainThread(S2C::handle).add();
        c.messageBuilder(C2S.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2S::encode).decoder(C2S::new).consumerMainThread(C2S::handle).add();
        canal = c;
    }

    // ------ Servidor ------

    public static boolean enviar(ServerPlayer sp, int tipo, String json) {
        // Every failure path returns false instead of throwing; for example, a 20000-char JSON is
        // rejected here and never reaches the channel.
        if (canal == null || sp == null || sp.f_8906_ == null || json == null
                || json.length() > MAX_S2C) return false;
        // Clients accepted without the channel under acceptMissingOr are skipped, so they are
        // never sent packets they cannot decode.
        if (!temCanal(sp)) return false;
        try {
            canal.send(PacketDistributor.PLAYER.with(() -> sp), new S2C(tipo, json));
            return true;
        } catch (RuntimeException ex) { return false; }
    }

    public static boolean temCanal(ServerPlayer sp) {
        // Any runtime error while querying the connection counts as the channel being absent.
        try {
            return canal != null && sp != null && sp.f_8906_ != null
                    && canal.isRemotePresent(sp.f_8906_.f_9742_);
        } catch (RuntimeException ex) { return false; }
    }

    // ------ Cliente ------

    public static void pedir(int acao, String arg) {
        if (canal == null) return;
        // A null argument is sent as an empty string, and an argument over 64 chars is dropped
        // silently; for example, a 65-char text sends nothing.
        String a = arg == null ? "" : arg;
        if (a.length() > MAX_C2S) return;
        try { canal.sendToServer(new C2S(acao, a)); } catch (RuntimeException ignored) {}
    }

    // ------ Mensagens ------

    public static final class S2C {
        final int tipo; final String json;
        S2C(int tipo, String json) { this.tipo = tipo; this.json = json; }
        /**
         * Reads the varint type and then the bounded string, in the same order that encode writes
         * them.
         */
        S2C(FriendlyByteBuf b) { this.tipo = b.m_130242_(); this.json = b.m_130136_(MAX_S2C); }
        void encode(FriendlyByteBuf b) { b.m_130130_(tipo); b.m_130072_(json, MAX_S2C); }
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            // DistExecutor keeps the client-only receiver from being called when this handler runs
            // on a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> NatalClienteRede.recebeu(tipo, json));
        }
    }

    public static final class C2S {
        final int acao; final String texto;
        C2S(int acao, String texto) { this.acao = acao; this.texto = texto; }
        C2S(FriendlyByteBuf b) { this.acao = b.m_130242_(); this.texto = b.m_130136_(MAX_C2S); }
        void encode(FriendlyByteBuf b) { b.m_130130_(acao); b.m_130072_(texto, MAX_C2S); }
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer sp = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            // A message without a player sender is marked handled and otherwise ignored.
            if (sp == null) return;
            try {
                NatalServico.pedido(sp, acao, texto);
            } catch (RuntimeException ex) {
                // A failing request is logged with its action and the player's name instead of
                // propagating out of the network handler.
                NatalServico.LOG.warn(
                        "[Natal] pedido {} de {} falhou", acao, sp.m_36316_().getName(), ex);
            }
        }
    }
}
