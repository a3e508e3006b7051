/*
 * Runs podium ceremonies on the server. cerimonia checks its input, gathers the audience, holds
 * the stage chunk with a ticket and queues a Cerimonia in ATIVAS. The end-of-tick handler then
 * moves each queued ceremony along by its Relogio. On COMECAR the top three are moved onto their
 * steps, audience chunk tracking is refreshed and the scene packet is sent. While RODANDO,
 * honorees who stray are pulled back. On TERMINAR, or on any exception, the ceremony is removed,
 * its ticket released and its aoTerminar callback run.
 */
package com.dragonminez.champions.torneio.cena;

import com.dragonminez.champions.torneio.comum.TorneioIds;
import com.dragonminez.champions.torneio.rede.TorneioCenaS2C;
import com.dragonminez.champions.torneio.rede.TorneioRede;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dragonminez")
final class CerimoniaServico {
    private CerimoniaServico() {}

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Chunk ticket that holds the podium area for a ceremony; tickets are ordered by the packed
     * chunk coordinate, and 800 is the lifespan passed to the ticket type.
     */
    private static final TicketType<ChunkPos> TICKET = TicketType.m_9465_("torneio_cerimonia",
            Comparator.comparingLong(ChunkPos::m_45588_), 800);

    /**
     * One queued ceremony; publico holds audience and honorees together, and chunk is the chunk
     * under the mean podium position, the one ticketed at start and released in terminar.
     */
    private static final class Cerimonia {
        final MinecraftServer servidor;
        final int torneioId;
        final String nome;
        final String titulo;
        final ServerLevel nivel;
        final List<TorneioCenas.PodioLugar> podio;
        final List<UUID> top3;
        final Set<UUID> publico;
        final CerimoniaLinha.Relogio relogio;
        final ChunkPos chunk;

        Cerimonia(MinecraftServer servidor, int torneioId, String nome, String titulo,
                  ServerLevel nivel, List<TorneioCenas.PodioLugar> podio, List<UUID> top3,
                  Set<UUID> publico, Runnable aoTerminar, long agora) {
            this.servidor = servidor;
            this.torneioId = torneioId;
            // Null name or title become empty strings so enviar can always write them.
            this.nome = nome == null ? "" : nome;
            this.titulo = titulo == null ? "" : titulo;
            this.nivel = nivel;
            this.podio = podio;
            this.top3 = top3;
            this.publico = publico;
            this.relogio = new CerimoniaLinha.Relogio(agora, aoTerminar);
            Vec3 c = centro(podio);
            this.chunk = new ChunkPos(BlockPos.m_274446_(c));
        }
    }

    /**
     * Ceremonies in progress; tick loops over a copy because terminar removes entries during the
     * loop.
     */
    private static final List<Cerimonia> ATIVAS = new ArrayList<>();

    static void cerimonia(MinecraftServer servidor, int torneioId, String torneioNome,
                          ServerLevel nivel, List<TorneioCenas.PodioLugar> podio, List<UUID> top3,
                          String tituloId, Collection<ServerPlayer> publico, Runnable aoTerminar) {
        // Sem palco nem campeão não há cerimônia: o que vem depois não pode ficar nunca.
        if (servidor == null || nivel == null || podio == null || podio.isEmpty()
                || top3 == null || top3.isEmpty()) {
            rodar(aoTerminar);
            return;
        }
        // The LinkedHashSet keeps insertion order and drops duplicates, so an honoree who is also
        // in the audience is counted, and sent the packet, once.
        Set<UUID> quem = new LinkedHashSet<>();
        if (publico != null) {
            for (ServerPlayer p : publico) if (p != null) quem.add(p.m_20148_());
        }
        for (UUID u : top3) if (u != null) quem.add(u); // os homenageados assistem

        Cerimonia c = new Cerimonia(servidor, torneioId, torneioNome, tituloId, nivel,
                List.copyOf(podio), new ArrayList<>(top3), quem, aoTerminar, System.currentTimeMillis());
        try {
            // Ticket level 2 on the stage chunk; a failure here is only logged and the ceremony is
            // still queued.
            nivel.m_7726_().m_8387_(TICKET, c.chunk, 2, c.chunk);
        } catch (RuntimeException e) {
            LOG.debug("[torneio] ticket do palco: {}", e.toString());
        }
        ATIVAS.add(c);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Acts once per server tick, in the END phase only, and does nothing while no ceremony is
        // queued.
        if (event.phase != TickEvent.Phase.END || ATIVAS.isEmpty()) return;
        long agora = System.currentTimeMillis();
        for (Cerimonia c : List.copyOf(ATIVAS)) {
            try {
                // pronto tells the clock whether every podium chunk is loaded, and the step the
                // clock returns picks the action.
                switch (c.relogio.passo(agora, pronto(c))) {
                    case COMECAR -> {
                        levar(c);
                        rastrear(c);
                        enviar(c);
                    }
                    case RODANDO -> {
                        segurar(c);
                        // revisar decides when audience tracking is refreshed again during the
                        // run.
                        if (c.relogio.revisar(agora)) rastrear(c);
                    }
                    case TERMINAR -> terminar(c);
                    default -> {
                    }
                }
            } catch (RuntimeException falha) {
                // An error ends only this ceremony, at once, so its callback still runs and the
                // loop goes on with the others.
                LOG.error("[torneio] cerimônia {} falhou: termina já", c.torneioId, falha);
                terminar(c);
            }
        }
    }

    /**
     * Releases the same ticket added in cerimonia (same level 2 and chunk) and runs whatever
     * callback the clock hands over.
     */
    private static void terminar(Cerimonia c) {
        ATIVAS.remove(c);
        try {
            c.nivel.m_7726_().m_8438_(TICKET, c.chunk, 2, c.chunk);
        } catch (RuntimeException ignored) {
        }
        rodar(c.relogio.tomar());
    }

    @SubscribeEvent
    public static void parando(ServerStoppingEvent event) {
        // On server stop each clock's callback is taken but not run, and the tickets are not
        // released.
        for (Cerimonia c : ATIVAS) c.relogio.tomar();
        ATIVAS.clear();
    }

    private static boolean pronto(Cerimonia c) {
        for (TorneioCenas.PodioLugar l : c.podio) {
            if (l == null) continue;
            // Null places are skipped; a single unloaded podium chunk makes the whole ceremony not
            // ready.
            if (!c.nivel.m_46805_(BlockPos.m_274446_(l.posicao()))) return false;
        }
        return true;
    }

    /**
     * Linear search for the place with the given rank; it returns null when there is none, and
     * callers then skip that step.
     */
    static TorneioCenas.PodioLugar degrau(List<TorneioCenas.PodioLugar> podio, int colocacao) {
        for (TorneioCenas.PodioLugar l : podio) {
            if (l != null && l.colocacao() == colocacao) return l;
        }
        return null;
    }

    // cada um sobe em seu degrau
    private static void levar(Cerimonia c) {
        // top3 index i goes to rank i + 1, so index 0, the champion, stands on step 1; at most
        // three players are moved.
        for (int i = 0; i < c.top3.size() && i < 3; i++) {
            ServerPlayer p = c.servidor.m_6846_().m_11259_(c.top3.get(i));
            TorneioCenas.PodioLugar l = degrau(c.podio, i + 1);
            if (p == null || l == null) continue; // saiu: cai fora, sem erro
            Vec3 v = l.posicao();
            // The player is dismounted before the teleport, then left facing the place's yaw with
            // pitch 0, no velocity and no fall distance, so the landing deals no fall damage.
            p.m_8127_();
            p.m_8999_(c.nivel, v.f_82479_, v.f_82480_, v.f_82481_, l.yaw(), 0.0F);
            p.m_20256_(Vec3.f_82478_);
            p.f_19789_ = 0.0F;
        }
    }

    // atualiza o rastreio de chunks do público que está no mundo da cerimônia
    private static void rastrear(Cerimonia c) {
        for (UUID u : c.publico) {
            ServerPlayer p = c.servidor.m_6846_().m_11259_(u);
            // Skips players who are gone, disconnected or in another level, since only the
            // ceremony level's chunk map is updated.
            if (p == null || p.m_9232_() || p.m_9236_() != c.nivel) continue;
            try {
                c.nivel.m_7726_().m_8385_(p);
            } catch (RuntimeException falha) {
                LOG.debug("[torneio] rastreio da cerimônia: {}", falha.toString());
            }
        }
    }

    // âncora: quem se afasta do degrau volta a ele
    private static void segurar(Cerimonia c) {
        for (int i = 0; i < c.top3.size() && i < 3; i++) {
            ServerPlayer p = c.servidor.m_6846_().m_11259_(c.top3.get(i));
            TorneioCenas.PodioLugar l = degrau(c.podio, i + 1);
            if (p == null || l == null || p.m_9236_() != c.nivel) continue;
            Vec3 v = l.posicao();
            // The check uses squared distance: a player 1.6 blocks away (2.56) is sent back, one
            // 1.4 blocks away (1.96) is not.
            if (p.m_20238_(v) > 2.25D) { // 1,5 bloco
                // Teleports through the connection and keeps the player's own pitch, so only
                // position and yaw are forced.
                p.f_8906_.m_9774_(v.f_82479_, v.f_82480_, v.f_82481_, l.yaw(), p.m_146909_());
                p.m_20256_(Vec3.f_82478_);
            }
        }
    }

    private static void enviar(Cerimonia c) {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("v", 1);
        nbt.m_128405_("torneio", c.torneioId);
        nbt.m_128359_("nomeTorneio", TorneioIds.txt(c.nome, 64));
        nbt.m_128359_("titulo", TorneioIds.txt(c.titulo, 64));
        nbt.m_128359_("dim", c.nivel.m_46472_().m_135782_().toString());
        // fimMs is written as a fixed 10000 ms, not taken from the clock.
        nbt.m_128405_("fimMs", 10000);
        ListTag ls = new ListTag();
        for (TorneioCenas.PodioLugar l : c.podio) {
            if (l == null || l.posicao() == null) continue;
            // a aparência é do vivo; quem sumiu do servidor cai na forma padrão
            int i = l.colocacao() - 1;
            // Rank maps back to top3 index: rank 2 reads top3[1], and a rank outside the list
            // gives no player.
            ServerPlayer p = (i >= 0 && i < c.top3.size())
                    ? c.servidor.m_6846_().m_11259_(c.top3.get(i)) : null;
            CompoundTag t = p != null ? CenaFicha.de(p, l.posicao(), l.yaw(), l.posicao()) : new CompoundTag();
            t.m_128405_("colocacao", l.colocacao());
            CenaNbt.vec(t, "pos", l.posicao().f_82479_, l.posicao().f_82480_, l.posicao().f_82481_);
            t.m_128350_("yaw", l.yaw());
            if (p == null && i >= 0 && i < c.top3.size() && c.top3.get(i) != null) {
                t.m_128362_("u", c.top3.get(i)); // mesmo ausente, ocupa o seu degrau
            }
            ls.add(t);
        }
        nbt.m_128365_("podio", ls);

        // The scene id is built from the tournament id: tournament 7 gives a UUID with high bits 1
        // and low bits 7; the clock's start and the current time go alongside.
        TorneioCenaS2C pkt = new TorneioCenaS2C((byte) 8, new UUID(1L, c.torneioId),
                c.relogio.inicioMs(), System.currentTimeMillis(), nbt);

        for (UUID u : c.publico) {
            ServerPlayer p = c.servidor.m_6846_().m_11259_(u);
            // Disconnected players are skipped, and a send failure for one player is logged
            // without stopping the others.
            if (p == null || p.m_9232_()) continue;
            try {
                TorneioRede.paraJogador(pkt, p);
            } catch (RuntimeException falha) {
                LOG.debug("[torneio] cerimônia não foi: {}", falha.toString());
            }
        }
    }

    // centro médio das posições do pódio
    static Vec3 centro(List<TorneioCenas.PodioLugar> podio) {
        double x = 0, y = 0, z = 0;
        int n = 0;
        for (TorneioCenas.PodioLugar l : podio) {
            if (l == null || l.posicao() == null) continue;
            x += l.posicao().f_82479_; y += l.posicao().f_82480_; z += l.posicao().f_82481_; n++;
        }
        // Example: places at (0,64,0) and (4,64,2) average to (2,64,1); with no usable place the
        // origin is returned.
        return n == 0 ? Vec3.f_82478_ : new Vec3(x / n, y / n, z / n);
    }

    /**
     * Runs a callback that may be null; an exception from it is logged and does not reach the tick
     * loop.
     */
    private static void rodar(Runnable r) {
        if (r == null) return;
        try {
            r.run();
        } catch (RuntimeException falha) {
            LOG.error("[torneio] aoTerminar da cerimônia falhou", falha);
        }
    }
}
