package com.dragonminez.champions.aura.silhueta;

import com.dragonminez.champions.network.AuraSilhuetaS2C;
import com.dragonminez.common.network.NetworkHandler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Estado e difusão do Silhueta no servidor. Uma silhueta activa por entidade; expira sozinha. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AuraSilhuetaServidor {

    private AuraSilhuetaServidor() {}

    /**
     * ate is the absolute server tick at which it ends; Long.MAX_VALUE means no end.
     */
    private record Ativo(AuraSilhuetaPedido pedido, long ate) {}

    private static final Map<UUID, Ativo> ATIVOS = new ConcurrentHashMap<>();

    /** Força uma silhueta sobre a entidade e avisa quem a vê (e ela própria, se for jogador). */
    public static void forcar(Entity alvo, AuraSilhuetaPedido pedido) {
        if (alvo == null || alvo.m_9236_().f_46443_ || pedido == null) return;
        long agora = tick();
        // A duration of 0 still lasts one tick. At tick 1000 with 40 ticks, ate = 1040.
        long ate = pedido.duracaoTicks < 0 ? Long.MAX_VALUE : agora + Math.max(1, pedido.duracaoTicks);
        // Replaces any earlier silhouette on the same entity.
        ATIVOS.put(alvo.m_20148_(), new Ativo(pedido, ate));
        // State changes at once; the packet goes out on the server thread. With no server running
        // the packet is dropped but the entry stays.
        naThread(() -> NetworkHandler.sendToTrackingEntityAndSelf(new AuraSilhuetaS2C(alvo.m_19879_(), pedido), alvo));
    }

    /** Baixa a silhueta de uma entidade. */
    public static void soltar(Entity alvo) {
        if (alvo == null || alvo.m_9236_().f_46443_) return;
        ATIVOS.remove(alvo.m_20148_());
        naThread(() -> NetworkHandler.sendToTrackingEntityAndSelf(new AuraSilhuetaS2C(alvo.m_19879_(), null), alvo));
    }

    /** A silhueta activa, ou {@code null}. */
    @Nullable
    public static AuraSilhuetaPedido ativo(Entity alvo) {
        return alvo == null ? null : ativo(alvo.m_20148_());
    }

    @Nullable
    public static AuraSilhuetaPedido ativo(UUID id) {
        if (id == null) return null;
        Ativo registro = ATIVOS.get(id);
        if (registro == null) return null;
        long agora = tick();
        // Expiry is also checked here because the sweep in aoTick runs only every 20 ticks.
        // remove(id, registro) leaves a newer record from forcar untouched.
        if (agora >= registro.ate) {
            ATIVOS.remove(id, registro);
            return null;
        }
        // The copy carries the remaining ticks, so a resend counts from now: ate 1040 at tick 1010
        // gives 30.
        return registro.ate == Long.MAX_VALUE ? registro.pedido
                : registro.pedido.comDuracao((int) Math.min(Integer.MAX_VALUE, registro.ate - agora));
    }

    /** Quantas silhuetas estão activas. */
    public static int quantos() {
        return ATIVOS.size();
    }

    /** Reenvia a silhueta de uma entidade a um jogador (por omissão, a ela própria se for jogador). */
    private static void reenviar(Entity alvo, @Nullable ServerPlayer para) {
        if (alvo == null) return;
        AuraSilhuetaPedido pedidoAtual = ativo(alvo.m_20148_());
        if (pedidoAtual == null) return;
        // With no para, only a player target receives its own state; otherwise nothing is sent.
        ServerPlayer destino = para != null ? para : (alvo instanceof ServerPlayer sp ? sp : null);
        if (destino != null) {
            NetworkHandler.sendToPlayer(new AuraSilhuetaS2C(alvo.m_19879_(), pedidoAtual), destino);
        }
    }

    // Um jogador que comece a ver uma entidade com silhueta activa recebe o estado.
    @SubscribeEvent
    public static void aoComecarAVer(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer quem && !ATIVOS.isEmpty()) {
            reenviar(event.getTarget(), quem);
        }
    }

    // Ao entrar, renascer ou trocar de dimensão, o próprio jogador recebe de novo a sua silhueta.
    @SubscribeEvent
    public static void aoEntrar(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp && !ATIVOS.isEmpty()) reenviar(sp, sp);
    }

    @SubscribeEvent
    public static void aoRenascer(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp && !ATIVOS.isEmpty()) reenviar(sp, sp);
    }

    @SubscribeEvent
    public static void aoTrocarDimensao(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp && !ATIVOS.isEmpty()) reenviar(sp, sp);
    }

    /** Um jogador já ligado que entra num mundo recebe a sua silhueta. */
    @SubscribeEvent
    public static void aoEntrarNoMundo(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || ATIVOS.isEmpty()) return;
        if (event.getEntity() instanceof ServerPlayer sp && sp.f_8906_ != null) reenviar(sp, sp);
    }

    /** Uma entidade (não jogador) removida de vez perde a sua silhueta. */
    @SubscribeEvent
    public static void aoSairEntidade(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_() || ATIVOS.isEmpty()) return;
        Entity entidade = event.getEntity();
        // Players keep their entry when leaving a level, so the join, respawn and dimension
        // handlers can resend it.
        if (!(entidade instanceof Player) && entidade.m_146911_() != null && entidade.m_146911_().m_146965_()) {
            ATIVOS.remove(entidade.m_20148_());
        }
    }

    /** A cada segundo apaga as que venceram. */
    @SubscribeEvent
    public static void aoTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ATIVOS.isEmpty()) return;
        long agora = tick();
        // Between sweeps expired records stay in the map, so quantos may count them for up to 19
        // ticks. ativo already hides them.
        if (agora % 20L != 0L) return;
        ATIVOS.entrySet().removeIf(e -> agora >= e.getValue().ate);
    }

    /** Limpa o estado quando o servidor pára. */
    @SubscribeEvent
    public static void aoPararServidor(ServerStoppedEvent event) {
        // Cleared so a later server in the same process starts empty.
        ATIVOS.clear();
    }

    private static long tick() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        // With no server, time reads 0.
        return s != null ? s.m_129921_() : 0L;
    }

    /** Corre a tarefa na thread do servidor (directamente se já lá estiver). */
    private static void naThread(Runnable tarefa) {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null) return;
        if (s.m_18695_()) tarefa.run();
        else s.execute(tarefa);
    }
}
