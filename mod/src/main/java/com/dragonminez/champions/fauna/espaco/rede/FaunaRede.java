package com.dragonminez.champions.fauna.espaco.rede;

import com.dragonminez.champions.ChampionsBuildInfo;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Canal de rede da Fauna no Espaço ({@code dragonminez:fauna}). Três pacotes:
 *
 * <ul>
 *   <li>{@link FaunaListaS2C}: a lista de fauna enviada ao cliente.</li>
 *   <li>{@link FaunaEventoS2C}: os eventos pontuais.</li>
 *   <li>{@link FaunaPedidoC2S}: os pedidos do jogador ao servidor.</li>
 * </ul>
 *
 * Os envios ao cliente só saem com o canal registrado e a chave da fauna ligada.
 */
public final class FaunaRede {

      private FaunaRede() {
      }

      private static final Logger LOG = LoggerFactory.getLogger("DMZ/FaunaEspaco");

      /** Canal (ResourceLocation {@code dragonminez:fauna}). */
      public static final ResourceLocation CANAL = ResourceLocation.fromNamespaceAndPath("dragonminez",
                  "fauna");

      private static volatile SimpleChannel canal;

      /** Ações de pedido registradas: nome → quem atende. */
      private static final Map<String, BiConsumer<ServerPlayer, String>> ACOES = new ConcurrentHashMap<>();
      /** Ritmo por jogador: {início da janela de 1s, contagem}. */
      private static final Map<UUID, long[]> RITMO = new ConcurrentHashMap<>();
      /** Pedidos por segundo aceitos por jogador. */
      private static final int PEDIDOS_POR_SEGUNDO = 10;

      /** Número de pacotes do canal. */
      public static final int PACOTES = 3;

      /** Registra o canal e os três pacotes (idempotente). */
      public static synchronized void registrar() {
            // Synchronized with a volatile field, so repeated or concurrent calls register only
            // once.
            if (canal != null) {
                  return;
            }
            final SimpleChannel c = NetworkRegistry.ChannelBuilder.named(CANAL)
                        .networkProtocolVersion(() -> ChampionsBuildInfo.NETWORK_PROTOCOL)
                        .clientAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
                        .serverAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
                        .simpleChannel();
            // Ids follow registration order, 0, 1, 2. Client and server must register the same
            // order for packets to match.
            int id = 0;
            c.messageBuilder(FaunaListaS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                        .decoder(FaunaListaS2C::new)
                        .encoder(FaunaListaS2C::encode)
                        .consumerMainThread(FaunaListaS2C::handle)
                        .add();
            c.messageBuilder(FaunaEventoS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                        .decoder(FaunaEventoS2C::new)
                        .encoder(FaunaEventoS2C::encode)
                        .consumerMainThread(FaunaEventoS2C::handle)
                        .add();
            c.messageBuilder(FaunaPedidoC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                        .decoder(FaunaPedidoC2S::new)
                        .encoder(FaunaPedidoC2S::encode)
                        .consumerMainThread(FaunaPedidoC2S::handle)
                        .add();
            // The field is published only after all three packets are added, so a caller never
            // sees a partial channel.
            canal = c;
      }

      /** O canal já foi registrado. */
      public static boolean pronta() {
            return canal != null;
      }

      // --- servidor → cliente ---

      /**
       * Manda a lista da fauna pra um jogador. No-op sem canal, sem conexão ou com a chave da
       * fauna desligada.
       */
      public static void lista(final ServerPlayer p, final FaunaListaS2C msg) {
            if (canal != null && FaunaEspacoChave.ligada() && p != null && p.f_8906_ != null) {
                  canal.send(PacketDistributor.PLAYER.with(() -> p), msg);
            }
      }

      /** Manda o evento pontual para o jogador (mesmos guardas do envio da lista). */
      public static void evento(final ServerPlayer p, final FaunaEventoS2C msg) {
            if (canal != null && FaunaEspacoChave.ligada() && p != null && p.f_8906_ != null) {
                  canal.send(PacketDistributor.PLAYER.with(() -> p), msg);
            }
      }

      /** Manda o evento a todo jogador do nível dentro do raio da posição. */
      public static void eventoPerto(final ServerLevel nivel, final Vec3 pos,
                  final double raio, final FaunaEventoS2C msg) {
            if (canal == null || !FaunaEspacoChave.ligada() || nivel == null || pos == null) {
                  return;
            }
            // The radius is compared squared. A negative radius acts like its absolute value.
            final double r2 = raio * raio;
            for (final ServerPlayer p : nivel.m_6907_()) {
                  if (p.m_20238_(pos) <= r2 && p.f_8906_ != null) {
                        canal.send(PacketDistributor.PLAYER.with(() -> p), msg);
                  }
            }
      }

      /** Manda o evento {@code desligar} ao jogador (vale mesmo com a chave desligada). */
      public static void desligarCliente(final ServerPlayer p, final long agoraMs) {
            // This skips the key check so clients can still be turned off after the key goes off.
            if (canal != null && p != null && p.f_8906_ != null) {
                  canal.send(PacketDistributor.PLAYER.with(() -> p),
                              FaunaEventoS2C.simples("desligar", "", agoraMs));
            }
      }

      // --- cliente → servidor ---

      /** Manda um pedido ao servidor. No-op sem canal. */
      public static void pedir(final String acao, final String arg) {
            if (canal != null) {
                  canal.sendToServer(new FaunaPedidoC2S(acao, arg));
            }
      }

      /** Registra quem atende uma ação de pedido do jogador. */
      public static void acao(final String acao, final BiConsumer<ServerPlayer, String> atende) {
            if (acao != null && atende != null) {
                  // A later registration with the same name replaces the earlier handler.
                  ACOES.put(acao, atende);
            }
      }

      /**
       * A recepção do pedido no servidor: limite de ritmo por jogador, ação conhecida e
       * entrega a quem atende; falha de quem atende só avisa no log.
       */
      static void atender(final ServerPlayer p, final String acao, final String arg) {
            if (p == null || !FaunaEspacoChave.ligada()) {
                  return;
            }
            // nanoTime is monotonic, so wall clock changes do not reset or stretch the window.
            final long agora = System.nanoTime() / 1_000_000L;
            final long[] r = RITMO.computeIfAbsent(p.m_20148_(), k -> new long[] { agora, 0 });
            // This is a fixed one-second window, not a sliding one. Up to 10 requests at the end
            // of one window and 10 at the start of the next can pass within about a second.
            if (agora - r[0] >= 1000L) {
                  r[0] = agora;
                  r[1] = 0;
            }
            // Counting happens before the action lookup, so unknown actions also use up the quota.
            if (++r[1] > PEDIDOS_POR_SEGUNDO) {
                  return; // flood engolido
            }
            final BiConsumer<ServerPlayer, String> a = ACOES.get(acao);
            if (a == null) {
                  return; // ação desconhecida: morre aqui
            }
            try {
                  a.accept(p, arg);
            } catch (final RuntimeException x) {
                  // Only RuntimeException is caught, and only its text is logged, without the
                  // stack trace.
                  LOG.warn("[FaunaEspaco] ação {}: {}", acao, x.toString());
            }
      }

      /** O jogador saiu do servidor: solta a cota do ritmo. */
      public static void esquecer(final UUID jogador) {
            // A returning player starts with a fresh window.
            RITMO.remove(jogador);
      }
}
