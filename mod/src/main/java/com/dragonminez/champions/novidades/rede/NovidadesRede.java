package com.dragonminez.champions.novidades.rede;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.LoggerFactory;

/**
 * Registro das mensagens do trailer e da aba num canal do hospedeiro.
 *
 * <p>Se o registro falhar, {@link #registrado()} fica {@code false} e os envios são descartados
 * com segurança.
 */
public final class NovidadesRede {

    /** Canal do hospedeiro. */
    public static final String CANAL_HOSPEDEIRO = "dragonminez:saga_motor";

    /**
     * Volatile because the send methods read it without the lock. Once set it is never cleared,
     * and non-null means the trailer pair is in the channel.
     */
    private static volatile SimpleChannel canal;

    /** Ids das mensagens no canal do hospedeiro. */
    public static final int ID_S2C = 2;
    /**
     * Ids must be identical on client and server and unique within the host channel, or messages
     * are decoded as the wrong type.
     */
    public static final int ID_C2S = 3;
    public static final int ID_CARTOES_S2C = 4;
    public static final int ID_CARTAO_C2S = 5;

    /** Se o par da aba entrou no canal. Gateia a aba sem derrubar o trailer. */
    private static volatile boolean aba;

    private NovidadesRede() {
    }

    /**
     * Registra as mensagens no canal do hospedeiro. No-op se {@code raiz} for {@code null} ou já
     * registrado. Falhas só são logadas.
     */
    public static synchronized void registrarEm(SimpleChannel raiz) {
        // A non-null canal also means "already registered", so a second call returns even if the
        // tab pair failed the first time.
        if (raiz == null || canal != null) return;
        try {
            raiz.messageBuilder(NovidadesS2C.class, ID_S2C, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(NovidadesS2C::encode)
                    .decoder(NovidadesS2C::new)
                    .consumerMainThread(NovidadesS2C::handle)
                    .add();

            raiz.messageBuilder(NovidadesC2S.class, ID_C2S, NetworkDirection.PLAY_TO_SERVER)
                    .encoder(NovidadesC2S::encode)
                    .decoder(NovidadesC2S::new)
                    .consumerMainThread(NovidadesC2S::handle)
                    .add();

            // Só publica o canal depois que o par do trailer entrou.
            canal = raiz;
        } catch (RuntimeException e) {
            LoggerFactory.getLogger("DMZ/Novidades")
                    .warn("[Novidades] as mensagens do trailer não entraram no canal (sem trailer): {}",
                            e.toString());
            // The tab pair is skipped too: it is never registered without the trailer pair.
            return;
        }
        // O par da aba tem o próprio catch: se falhar, só a aba cai e o trailer segue.
        try {
            raiz.messageBuilder(NovidadesCartoesS2C.class, ID_CARTOES_S2C, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(NovidadesCartoesS2C::encode)
                    .decoder(NovidadesCartoesS2C::new)
                    .consumerMainThread(NovidadesCartoesS2C::handle)
                    .add();

            raiz.messageBuilder(NovidadesCartaoC2S.class, ID_CARTAO_C2S, NetworkDirection.PLAY_TO_SERVER)
                    .encoder(NovidadesCartaoC2S::encode)
                    .decoder(NovidadesCartaoC2S::new)
                    .consumerMainThread(NovidadesCartaoC2S::handle)
                    .add();

            // Set only after both tab messages were added. If the second add throws, the flag
            // stays false even though the first may already be in the channel.
            aba = true;
        } catch (RuntimeException e) {
            LoggerFactory.getLogger("DMZ/Novidades")
                    .warn("[Novidades] as mensagens da aba não entraram no canal (sem aba): {}", e.toString());
        }
    }

    /**
     * Se o cliente do jogador tem este canal. Sem ele, o pacote não deve ser enviado.
     */
    public static boolean temCanal(ServerPlayer player) {
        // Any RuntimeException counts as "no channel", so callers simply skip the send.
        try {
            SimpleChannel c = canal;
            return c != null && player != null && player.f_8906_ != null
                    && c.isRemotePresent(player.f_8906_.f_9742_);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Envia {@code msg} pro jogador. No-op seguro se a mensagem for null, o canal não estiver
     * registrado, ou o cliente não tiver o canal.
     */
    public static boolean para(ServerPlayer player, NovidadesS2C msg) {
        if (msg == null || !temCanal(player)) return false;
        try {
            // canal is read again here. That is sound only because it is never reset after
            // temCanal saw it non-null.
            canal.send(PacketDistributor.PLAYER.with(() -> player), msg);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Envia uma mensagem da aba pro jogador. No-op seguro se a mensagem for null, a aba não estiver
     * registrada, ou o cliente não tiver o canal.
     */
    public static boolean para(ServerPlayer player, NovidadesCartoesS2C msg) {
        // Tab messages also need the tab pair registered. The trailer pair alone is not enough.
        if (msg == null || !aba || !temCanal(player)) return false;
        try {
            canal.send(PacketDistributor.PLAYER.with(() -> player), msg);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Envia um pedido do cliente pro servidor, se a conexão tiver o canal.
     */
    public static boolean paraServidor(NovidadesC2S msg, Connection conexao) {
        // Local copy so the null check and the send use the same value.
        var c = canal;
        if (c == null || msg == null || conexao == null) return false;
        try {
            if (!c.isRemotePresent(conexao)) return false;
            c.sendToServer(msg);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Se o par da aba entrou no canal.
     */
    public static boolean abaRegistrada() {
        return aba;
    }

    /**
     * Envia um pedido da aba pro servidor, se a aba estiver registrada e a conexão tiver o canal.
     */
    public static boolean paraServidor(NovidadesCartaoC2S msg, Connection conexao) {
        var c = canal;
        if (c == null || msg == null || conexao == null) return false;
        // Without the tab pair the server could not decode this id, so nothing is sent.
        if (!aba) return false;
        try {
            if (!c.isRemotePresent(conexao)) return false;
            c.sendToServer(msg);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * True once the trailer pair is registered. It says nothing about the tab; see abaRegistrada.
     */
    public static boolean registrado() {
        return canal != null;
    }
}
