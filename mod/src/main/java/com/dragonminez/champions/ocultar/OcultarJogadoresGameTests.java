package com.dragonminez.champions.ocultar;

import com.dragonminez.champions.ocultar.net.OcultarJogadoresS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.network.NetworkDirection;

import org.slf4j.Logger;

/**
 * Gametests no servidor real do ocultar jogadores e do vanish, todos no template {@code empty}.
 *
 * <p>Para provar que o pacote REALMENTE parte, a gente le as {@link ClientboundCustomPayloadPacket} que o
 * {@link ServerPlayer#f_8906_} enfileirou no {@code EmbeddedChannel} da conexao forjada (o caminho de SAIDA
 * completo — o {@link NetworkHandler} serializa no canal {@code dragonminez:network}), e decodifica de volta
 * pra ver {@code ativo} + a lista.
 */
@GameTestHolder("dragonminez_ocultar")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class OcultarJogadoresGameTests {

    private static final Logger LOGGER = LogUtils.getLogger();

    private OcultarJogadoresGameTests() {}

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(OcultarJogadoresGameTests.class);
    }

    /**
     * Liga, atravessa o ciclo de save/load, e desliga: cada estado chega ao cliente via
     * {@link OcultarJogadoresS2C}; desligado, {@code sempreVisiveis} chega vazia.
     */
    @GameTest(templateNamespace = "dragonminez_ocultar", template = "empty", timeoutTicks = 60)
    public static void flagPersistsAndSyncs(GameTestHelper h) {
        List<ServerPlayer> ps = new ArrayList<>();
        try {
            ServerPlayer a = player(h, "OcA", 1.5, ps);
            // Packets from joining and positioning are discarded so lastSent sees only what the
            // toggle sent.
            drain(a);

            h.m_246336_(!OcultarJogadoresServico.ativo(a), "fresh player starts hidden-off");

            h.m_246336_(OcultarJogadoresServico.alternar(a), "toggle did not turn it on");
            OcultarJogadoresS2C sent = lastSent(a);
            LOGGER.info("[ocultar] sent after toggle: {}", sent);
            h.m_246336_(sent != null && sent.ativo(), "client never got ativo=true (sent=" + sent + ")");

            // The tag is loaded into a new player with a random UUID and another name. The flag
            // can only carry over through the saved data itself, not through anything keyed by the
            // original player.
            CompoundTag saved = a.m_20240_(new CompoundTag());
            ServerPlayer relog = new ServerPlayer(h.m_177100_().m_7654_(), h.m_177100_(),
                    new GameProfile(UUID.randomUUID(), "OcRelog"));
            relog.m_20258_(saved);
            h.m_246336_(OcultarJogadoresServico.ativo(relog), "flag lost in the save/load round trip (relog)");

            h.m_246336_(!OcultarJogadoresServico.alternar(a), "second toggle did not turn it off");
            OcultarJogadoresS2C off = lastSent(a);
            // Switching off must also send an empty sempreVisiveis, not only ativo=false.
            h.m_246336_(off != null && !off.ativo() && off.sempreVisiveis().isEmpty(),
                    "client never got ativo=false (sent=" + off + ")");

            h.m_177412_();
        } finally {
            cleanup(h, ps);
        }
    }

    @GameTest(templateNamespace = "dragonminez_ocultar", template = "empty", timeoutTicks = 60)
    public static void flagSurvivesRespawn(GameTestHelper h) {
        List<ServerPlayer> ps = new ArrayList<>();
        try {
            ServerPlayer a = player(h, "OcResp", 1.5, ps);
            OcultarJogadoresServico.definir(a, true);

            // The returned player joins ps so cleanup removes it too. The log records whether it
            // is the same object, because the flag must hold either way.
            ServerPlayer novo = h.m_177100_().m_7654_().m_6846_().m_11236_(a, false);
            ps.add(novo);
            LOGGER.info("[ocultar] respawn same object={} ativo={}", novo == a, OcultarJogadoresServico.ativo(novo));
            h.m_246336_(OcultarJogadoresServico.ativo(novo), "flag lost on respawn");

            h.m_177412_();
        } finally {
            cleanup(h, ps);
        }
    }

    /**
     * Um combate registrado contra o jogador com o ocultar ligado mantem o atacante sempre visivel pra ele,
     * e essa lista chega ao CLIENTE; desligar o ocultar limpa a lista. A checagem do pacote roda 2 ticks
     * depois ({@code m_177306_}), lendo o S2C enfileirado na conexao forjada.
     */
    @GameTest(templateNamespace = "dragonminez_ocultar", template = "empty", timeoutTicks = 60)
    public static void opponentStaysVisible(GameTestHelper h) {
        List<ServerPlayer> ps = new ArrayList<>();
        try {
            ServerPlayer a = player(h, "OcFightA", 1.5, ps);
            ServerPlayer b = player(h, "OcFightB", 3.5, ps);

            OcultarJogadoresServico.definir(a, true);
            // Antes de bater, um desconhecido NAO e sempre visivel.
            h.m_246336_(!OcultarJogadoresServico.sempreVisiveis(a).contains(b.m_20148_()),
                    "stranger visible before any hit");

            // Com A anonimo, registra o combate direto.
            OcultarJogadoresServico.registrarCombate(b, a);
            h.m_246336_(OcultarJogadoresServico.sempreVisiveis(a).contains(b.m_20148_()),
                    "attacker not kept visible for the hidden viewer");
            // Lado oposto: B NAO esta anonimo, entao nao recebe lista.
            h.m_246336_(!OcultarJogadoresServico.sempreVisiveis(b).contains(a.m_20148_()),
                    "viewer without the flag got a list");
            // Everything queued so far is dropped. The check two ticks later then passes only if a
            // packet carrying the attacker is queued after this point.
            drain(a);

            // 2 ticks depois, o ultimo S2C lido do canal deve trazer o atacante.
            h.m_177306_(2L, () -> {
                try {
                    OcultarJogadoresS2C s = lastSent(a);
                    LOGGER.info("[ocultar] after hit sent: {}", s);
                    h.m_246336_(s != null && s.ativo() && s.sempreVisiveis().contains(b.m_20148_()),
                            "combat exception never reached the client: " + s);
                    OcultarJogadoresServico.definir(a, false);
                    h.m_246336_(OcultarJogadoresServico.sempreVisiveis(a).isEmpty(),
                            "combat list survived turning it off");
                    h.m_177412_();
                } finally {
                    cleanup(h, ps);
                }
            });
        } catch (RuntimeException e) {
            cleanup(h, ps);
            throw e;
        }
    }

    /**
     * Prova no {@code ChunkMap} que um jogador em vanish sai do {@code seenBy} de um jogador comum e FICA no
     * de um staff (op); que o comum recebe {@code PlayerInfoRemove} e o staff nao; que mover o comum nao o
     * pareia de novo; e que sair do vanish recoloca o comum no {@code seenBy}.
     */
    @GameTest(templateNamespace = "dragonminez_ocultar", template = "empty", timeoutTicks = 60)
    public static void vanishTrackerAndTab(GameTestHelper h) {
        List<ServerPlayer> ps = new ArrayList<>();
        MinecraftServer server = h.m_177100_().m_7654_();
        try {
            ServerPlayer adm = player(h, "VnAdm", 1.5, ps);
            ServerPlayer comum = player(h, "VnComum", 3.5, ps);
            ServerPlayer op = player(h, "VnOp", 5.5, ps);
            // The op entry is server-wide. The finally block removes it again by the profile of
            // the player named "VnOp", so it does not leak into other tests.
            server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(op.m_36316_(), 4, false));

            h.m_177100_().m_7726_().m_8385_(adm); // atualiza o tracking do adm no ChunkMap
            h.m_246336_(seenBy(h, adm).contains(comum.f_8906_), "sanity: regular viewer not paired before vanish");
            // Both viewers are drained so the removal checks below count only packets caused by
            // VanishServico.definir.
            drain(comum);
            drain(op);

            VanishServico.definir(adm, true);

            boolean comumVe = seenBy(h, adm).contains(comum.f_8906_);
            boolean opVe = seenBy(h, adm).contains(op.f_8906_);
            // sentInfoRemove empties the channel it reads, so each viewer is checked once, right
            // after the vanish change.
            boolean tabFora = sentInfoRemove(comum, adm.m_20148_());
            boolean tabOp = sentInfoRemove(op, adm.m_20148_());
            LOGGER.info("[ocultar] vanish: comumVe={} opVe={} tabRemovidoComum={} tabRemovidoOp={}",
                    comumVe, opVe, tabFora, tabOp);

            h.m_246336_(!comumVe, "vanished player still paired with a non-staff viewer");
            h.m_246336_(opVe, "staff (op) lost sight of the vanished player");
            h.m_246336_(tabFora && !tabOp, "tab-list removal wrong: comum=" + tabFora + " op=" + tabOp);

            // Mover o comum NAO pode voltar a parear o jogador em vanish.
            comum.m_8999_(h.m_177100_(), comum.m_20185_() + 1.0, comum.m_20186_(), comum.m_20189_(), 0f, 0f);
            // Both the mover and the vanished player are updated, so pairing is re-evaluated from
            // each side after the move.
            h.m_177100_().m_7726_().m_8385_(comum);
            h.m_177100_().m_7726_().m_8385_(adm);
            h.m_246336_(!seenBy(h, adm).contains(comum.f_8906_), "a move re-paired the vanished player");

            VanishServico.definir(adm, false);
            h.m_246336_(seenBy(h, adm).contains(comum.f_8906_), "unvanish did not pair the viewer back");

            h.m_177412_();
        } finally {
            try {
                // This runs in its own try, so a failure here still lets cleanup remove every
                // player.
                ps.stream().filter(p -> p.m_36316_().getName().equals("VnOp"))
                        .forEach(p -> server.m_6846_().m_5750_(p.m_36316_()));
            } catch (RuntimeException ignored) {}
            cleanup(h, ps);
        }
    }

    /**
     * Vanish sobrevive ao save/load e ao respawn, e um jogador em vanish nao vira excecao de combate para
     * quem esta com o ocultar ligado.
     */
    @GameTest(templateNamespace = "dragonminez_ocultar", template = "empty", timeoutTicks = 60)
    public static void vanishPersistsAndSkipsCombatException(GameTestHelper h) {
        List<ServerPlayer> ps = new ArrayList<>();
        try {
            ServerPlayer adm = player(h, "VnPers", 1.5, ps);
            ServerPlayer viewer = player(h, "VnOc", 3.5, ps);

            VanishServico.definir(adm, true);

            ServerPlayer relog = new ServerPlayer(h.m_177100_().m_7654_(), h.m_177100_(),
                    new GameProfile(UUID.randomUUID(), "VnRelog"));
            relog.m_20258_(adm.m_20240_(new CompoundTag()));
            h.m_246336_(VanishServico.ativo(relog), "vanish lost in the save/load round trip");

            OcultarJogadoresServico.definir(viewer, true);
            OcultarJogadoresServico.registrarCombate(adm, viewer);
            h.m_246336_(!OcultarJogadoresServico.sempreVisiveis(viewer).contains(adm.m_20148_()),
                    "vanished staff became a combat exception");

            ServerPlayer novo = h.m_177100_().m_7654_().m_6846_().m_11236_(adm, false);
            ps.add(novo);
            h.m_246336_(VanishServico.ativo(novo) && VanishServico.escondeDe(novo, viewer),
                    "vanish lost on respawn");

            VanishServico.definir(novo, false);
            h.m_177412_();
        } finally {
            cleanup(h, ps);
        }
    }

    private static Set<Object> seenBy(GameTestHelper h, ServerPlayer alvo) {
        try {
            ChunkMap cm = h.m_177100_().m_7726_().f_8325_;
            // Fields are looked up by name. A missing field surfaces as IllegalStateException and
            // fails the test.
            Field fm = ChunkMap.class.getDeclaredField("f_140150_");
            fm.setAccessible(true);
            Object te = ((Int2ObjectMap<?>) fm.get(cm)).get(alvo.m_19879_());
            // An untracked entity gives an empty set, so every contains check reads as not paired.
            if (te == null) return Set.of();
            Field fs = te.getClass().getDeclaredField("f_140475_");
            fs.setAccessible(true);
            return (Set<Object>) fs.get(te);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Se o servidor mandou a este jogador uma remocao da tablist com {@code id} (drena o canal forjado). */
    private static boolean sentInfoRemove(ServerPlayer p, UUID id) {
        EmbeddedChannel c = channel(p);
        if (c == null) return false;
        // Pending event-loop tasks run first, so writes scheduled but not yet flushed show up in
        // readOutbound.
        c.runPendingTasks();
        boolean achou = false;
        Object o;
        while ((o = c.readOutbound()) != null) {
            if (o instanceof ClientboundPlayerInfoRemovePacket r && r.f_244383_().contains(id)) {
                achou = true;
            }
        }
        return achou;
    }

    /** O roundtrip puro do {@link OcultarJogadoresS2C} (o codec que cruza no canal {@code dragonminez:network}). */
    @GameTest(templateNamespace = "dragonminez_ocultar", template = "empty", timeoutTicks = 20)
    public static void packetRoundTrip(GameTestHelper h) {
        List<UUID> ids = List.of(UUID.randomUUID(), UUID.randomUUID());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        OcultarJogadoresS2C.encode(new OcultarJogadoresS2C(true, ids), buf);
        OcultarJogadoresS2C back = new OcultarJogadoresS2C(buf);
        // readableBytes() == 0 proves the decoder reads exactly what encode wrote, with no
        // trailing bytes.
        h.m_246336_(back.ativo() && back.sempreVisiveis().equals(ids) && buf.readableBytes() == 0,
                "round trip: " + back);

        // Party e cla fazem o round trip integro.
        List<UUID> party = List.of(UUID.randomUUID());
        List<UUID> cla = List.of(UUID.randomUUID(), UUID.randomUUID());
        FriendlyByteBuf b2 = new FriendlyByteBuf(Unpooled.buffer());
        OcultarJogadoresS2C.encode(new OcultarJogadoresS2C(false, List.of(), party, cla), b2);
        OcultarJogadoresS2C back2 = new OcultarJogadoresS2C(b2);
        h.m_246336_(!back2.ativo() && back2.party().equals(party) && back2.cla().equals(cla)
                        && b2.readableBytes() == 0,
                "round trip party/clan: " + back2);

        // Compat payload antigo (so sempreVisiveis): le com party/clan vazios.
        FriendlyByteBuf velho = new FriendlyByteBuf(Unpooled.buffer());
        velho.writeBoolean(true);
        velho.m_130130_(ids.size());
        for (UUID id : ids) velho.m_130077_(id);
        OcultarJogadoresS2C back3 = new OcultarJogadoresS2C(velho);
        h.m_246336_(back3.ativo() && back3.sempreVisiveis().equals(ids)
                        && back3.party().isEmpty() && back3.cla().isEmpty(),
                "legacy payload: " + back3);
        h.m_177412_();
    }

    /** Cria um jogador com conexao forjada num {@code EmbeddedChannel}, no x relativo ao teste, em Survival. */
    private static ServerPlayer player(GameTestHelper h, String name, double x, List<ServerPlayer> ps) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer player = new ServerPlayer(server, h.m_177100_(), new GameProfile(UUID.randomUUID(), name));
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The channel is not kept; it stays reachable through the connection installed as its
        // handler, which is how channel() finds it later. Without this line the player has no
        // embedded channel, and lastSent, drain and sentInfoRemove all see nothing.
        new EmbeddedChannel(connection);
        server.m_6846_().m_11261_(connection, player);
        ps.add(player);
        // Test-relative x values of 1.5, 3.5 and 5.5 place the players two blocks apart on the
        // same row, close enough to pair with each other.
        Vec3 at = h.m_177227_(new Vec3(x, 2D, 1.5));
        player.m_8999_(h.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
        player.m_143403_(GameType.SURVIVAL);
        return player;
    }

    private static void cleanup(GameTestHelper h, List<ServerPlayer> ps) {
        // Each removal has its own try, so a player that is already gone, or one that fails, does
        // not stop the others from being removed.
        for (ServerPlayer p : ps) {
            try {
                h.m_177100_().m_7654_().m_6846_().m_11286_(p);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static EmbeddedChannel channel(ServerPlayer p) {
        // This returns null when there is no connection or the channel is not embedded. The
        // callers then treat it as nothing sent.
        return (p.f_8906_ != null && p.f_8906_.f_9742_.channel() instanceof EmbeddedChannel c) ? c : null;
    }

    private static void drain(ServerPlayer p) {
        EmbeddedChannel c = channel(p);
        if (c == null) return;
        c.runPendingTasks();
        Object o;
        while ((o = c.readOutbound()) != null) ReferenceCountUtil.release(o);
    }

    /** Pega o ultimo S2C nosso no canal {@code dragonminez:network} da conexao forjada, decodificado. */
    private static OcultarJogadoresS2C lastSent(ServerPlayer p) {
        EmbeddedChannel c = channel(p);
        if (c == null) return null;
        c.runPendingTasks();
        OcultarJogadoresS2C last = null;
        Object o;
        // The loop empties the channel and keeps only the last matching message. A second call
        // therefore sees only packets queued after the first.
        while ((o = c.readOutbound()) != null) {
            if (o instanceof ClientboundCustomPayloadPacket pk
                    && pk.m_132042_().toString().equals("dragonminez:network")) {
                OcultarJogadoresS2C m = decode(pk.m_132045_());
                if (m != null) last = m;
            }
        }
        return last;
    }

    /** Le o cabecalho (discriminador) e tenta decodar o nosso S2C; {@code null} se for outro discriminador. */
    private static OcultarJogadoresS2C decode(FriendlyByteBuf data) {
        int nosso = discriminator();
        // Decoding works on a copy so the packet's own buffer keeps its reader index. The copy is
        // released in the finally on every path, including the early null returns.
        FriendlyByteBuf b = new FriendlyByteBuf(data.copy());
        try {
            // Frames shorter than 3 bytes are rejected before the discriminator byte is consumed.
            // A frame with a different discriminator yields null, so lastSent skips other messages
            // on the same channel.
            if (b.readableBytes() < 3 || b.readUnsignedByte() != nosso) return null;
            OcultarJogadoresS2C m = new OcultarJogadoresS2C(b);
            // A decode that leaves bytes unread is treated as not ours, so a frame must be
            // consumed exactly.
            return b.readableBytes() == 0 ? m : null;
        } catch (RuntimeException ignored) {
            return null;
        } finally {
            b.release();
        }
    }

    /** O discriminador que o NOSSO S2C recebe, lido do pacote que o {@link NetworkHandler} monta. */
    private static int discriminator() {
        Packet<?> packet = NetworkHandler.INSTANCE.toVanillaPacket(new OcultarJogadoresS2C(false, List.of()),
                NetworkDirection.PLAY_TO_CLIENT);
        if (packet instanceof ClientboundCustomPayloadPacket custom) {
            FriendlyByteBuf probe = custom.m_132045_();
            // The byte is read at readerIndex without advancing it, so the probe packet's buffer
            // is left as built. The value is rebuilt on every decode call.
            return probe.getUnsignedByte(probe.readerIndex());
        }
        throw new IllegalStateException("unexpected packet " + packet);
    }
}
