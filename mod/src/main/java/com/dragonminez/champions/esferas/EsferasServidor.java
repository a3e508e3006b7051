/*
 * Runs on the server and, while ManagedDragonBridge is active, registers one
 * ChampionsDragonShowApi.Show implementation that turns each dragon-cycle show callback into an
 * EsferasRede packet for the right clients. The servidor field is the shared state: it is set when
 * the server starts, cleared when it stops, and read by naDimensao to pick recipients by
 * dimension. The static pedido methods run the other way: they pass a player's chosen wish ids to
 * ChampionsDragonShowApi.choose and send the result string back to that player.
 */
package com.dragonminez.champions.esferas;

import com.dbchampions.core.api.ChampionsDragonApi;
import com.dbchampions.core.api.ChampionsDragonShowApi;
import com.dbchampions.core.server.dragon.DragonCycle;
import com.dragonminez.champions.dragon.ManagedDragonBridge;
import com.dragonminez.common.network.NetworkHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class EsferasServidor {

    /**
     * Null before ServerStartedEvent and after ServerStoppedEvent; while it is null, naDimensao
     * returns an empty list, so the dimension broadcasts send nothing.
     */
    private static MinecraftServer servidor;

    private EsferasServidor() {}

    /**
     * Lowest priority, so every handler of this event at a higher priority runs before the show is
     * registered.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void iniciou(ServerStartedEvent e) {
        if (!ManagedDragonBridge.active()) return;
        servidor = e.getServer();
        Apresentacao.registrar();
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent e) {
        if (!ManagedDragonBridge.active()) return;
        servidor = null;
        // Drops the registered show on shutdown, so a later server start in the same process
        // registers a fresh one.
        ChampionsDragonShowApi.clear();
    }

    /**
     * The position's dimension is dropped; callers send the dimension separately where the client
     * needs it.
     */
    static BlockPos bp(DragonCycle.Position p) {
        return new BlockPos(p.x(), p.y(), p.z());
    }

    private static final class Apresentacao implements ChampionsDragonShowApi.Show {

        static void registrar() {
            ChampionsDragonShowApi.register(new Apresentacao());
        }

        private static List<ServerPlayer> naDimensao(String dim) {
            List<ServerPlayer> out = new ArrayList<>();
            if (servidor == null) return out;
            for (ServerPlayer p : servidor.m_6846_().m_11314_()) {
                // Compares the level's dimension key id as a string, for example
                // "minecraft:overworld", with the position's dimension text.
                if (p.m_9236_().m_46472_().m_135782_().toString().equals(dim)) out.add(p);
            }
            return out;
        }

        @Override
        public void fallWarning(String set, DragonCycle.Position shrine, long inMillis) {
            for (ServerPlayer p : naDimensao(shrine.dimension())) {
                NetworkHandler.sendToPlayer(new EsferasRede.Evento(EsferasRede.Tipo.AVISO, bp(shrine), inMillis, 0L, "", set), p);
            }
        }

        @Override
        public void fall(String set, DragonCycle.Position shrine, List<DragonCycle.Position> spots, long fallMillis) {
            DragonCycle.State estado = null;
            // If the snapshot fails or returns null, estado stays null and every player gets only
            // the approximate spots.
            try { estado = ChampionsDragonApi.snapshot(set); } catch (RuntimeException ignored) {}
            for (ServerPlayer p : naDimensao(shrine.dimension())) {
                List<BlockPos> destinos = new ArrayList<>(7);
                for (int i = 0; i < spots.size(); i++) {
                    DragonCycle.Position aprox = spots.get(i);
                    // Spot i is paired with ball i of the snapshot; when the snapshot has fewer
                    // balls, the approximate spot is used for that index.
                    DragonCycle.Position exato = (estado != null && i < estado.balls().size())
                            ? estado.balls().get(i).position() : aprox;
                    // só revela a posição exata a quem está a menos de 192 blocos dela
                    boolean perto = p.m_20275_(exato.x() + 0.5, exato.y(), exato.z() + 0.5) < 192.0 * 192.0;
                    // Example: a player 150 blocks from the exact spot gives 22500 < 36864, so the
                    // exact block is sent; at 200 blocks, 40000 fails and the approximate one is
                    // sent.
                    destinos.add(bp(perto ? exato : aprox));
                }
                NetworkHandler.sendToPlayer(new EsferasRede.Queda(shrine.dimension(), bp(shrine), destinos,
                        (int) fallMillis), p);
            }
        }

        @Override
        public void radar(ServerPlayer player, String set, ChampionsDragonShowApi.View view) {
            // No more than 8 marks are sent; any beyond that are dropped, and all three arrays
            // share this length.
            int n = Math.min(8, view.marks().size());
            int[] estrelas = new int[n];
            int[] tipos = new int[n];
            List<BlockPos> sinais = new ArrayList<>(n);

            String dim = player.m_9236_().m_46472_().m_135782_().toString();
            for (int i = 0; i < n; i++) {
                ChampionsDragonShowApi.Mark m = view.marks().get(i);
                estrelas[i] = m.star();

                // Kind text is coded for the packet: carried 1, container 2, crystal 3, and
                // anything else 0.
                tipos[i] = "carried".equals(m.kind()) ? 1 : "container".equals(m.kind()) ? 2
                        : "crystal".equals(m.kind()) ? 3 : 0;
                sinais.add(bp(m.position()));
                // Each mark overwrites dim, so it ends as the last mark's dimension, or the
                // player's own dimension when there are no marks.
                dim = m.position().dimension();
            }

            List<BlockPos> baus = new ArrayList<>();
            for (DragonCycle.Position g : view.glows()) baus.add(bp(g));

            // The set's configured dimension wins when a snapshot is available; otherwise the
            // value worked out above is kept.
            String dimSet = dim;
            try {
                DragonCycle.State s = ChampionsDragonApi.snapshot(set);
                if (s != null) dimSet = s.config().dimension();
            } catch (RuntimeException ignored) {}
            NetworkHandler.sendToPlayer(new EsferasRede.Radar(set, dimSet, estrelas, tipos, sinais, baus,
                    view.restMillis(), view.falling()), player);
        }

        @Override
        public boolean wishMenu(ServerPlayer player, ChampionsDragonShowApi.Menu menu) {
            // Outside selection mode, an active ritual suppresses the menu packet but still
            // reports it as handled.
            if (!menu.selecting()) {
                DragonCycle.State st = null;
                try { st = ChampionsDragonApi.snapshot(menu.set()); } catch (RuntimeException ignored) {}
                if (st != null && st.ritual() != null) return true;
            }

            List<EsferasRede.Desejo> desejos = new ArrayList<>();
            for (ChampionsDragonShowApi.Entry e : menu.entries()) {
                desejos.add(new EsferasRede.Desejo(e.id(), e.category(), e.title(), e.description(),
                        e.icon(), e.enabled(), e.reason(), e.details()));
            }
            List<EsferasRede.Linha> linhas = new ArrayList<>();
            for (ChampionsDragonShowApi.Ball b : menu.balls()) {
                linhas.add(new EsferasRede.Linha(b.star(), b.kind(), b.where()));
            }
            // Remaining time is clamped to Integer.MAX_VALUE before the int cast, so very long
            // timers do not wrap to negative.
            NetworkHandler.sendToPlayer(new EsferasRede.Menu(menu.selecting(),
                    (int) Math.min(Integer.MAX_VALUE, menu.remainingMillis()), desejos, linhas,
                    menu.restMillis(), menu.history(), menu.set(), menu.slots()), player);
            return true;
        }

        @Override
        public void ended(String set, DragonCycle.Position shrine, long restMillis) {
            for (ServerPlayer p : naDimensao(shrine.dimension())) {
                NetworkHandler.sendToPlayer(new EsferasRede.Evento(EsferasRede.Tipo.FIM, bp(shrine), restMillis, 0L, "", set), p);
            }
        }

        @Override
        public void altarChannel(ServerPlayer player, DragonCycle.Position altar, long durationMillis, int state) {
            // The altar state goes in the packet's second numeric slot, and both text fields are
            // empty.
            NetworkHandler.sendToPlayer(new EsferasRede.Evento(EsferasRede.Tipo.CANAL, bp(altar), durationMillis, state, "", ""), player);
        }

        @Override
        public void picked(ServerPlayer player, int star, int held) {
            // For a pick-up, the star number and held count fill the two numeric slots and the
            // player's name fills the text, so nearby clients can show who picked it.
            EsferasRede.Evento ev = new EsferasRede.Evento(EsferasRede.Tipo.PEGOU,
                    player.m_20183_().m_7494_(), star, held, player.m_36316_().getName(), "");
            NetworkHandler.sendToTrackingEntityAndSelf(ev, player);
        }

        @Override
        public void granted(ServerPlayer player, String wishId, String title, String category) {
            EsferasRede.Evento ev = new EsferasRede.Evento(EsferasRede.Tipo.DESEJO,
                    player.m_20183_(), 0L, 0L, title, category);
            NetworkHandler.sendToTrackingEntityAndSelf(ev, player);
        }
    }

    static void pedido(ServerPlayer quem, String desejo) {
        // A null id becomes an empty list, which the list overload rejects without sending
        // anything.
        pedido(quem, desejo == null ? List.of() : List.of(desejo));
    }

    static void pedido(ServerPlayer quem, List<String> desejos) {
        if (quem == null || desejos == null || desejos.isEmpty()) return;
        // A single null or blank id cancels the whole request, with no result packet.
        for (String d : desejos) if (d == null || d.isBlank()) return;
        String r;
        try {
            // One id uses the single-wish overload of choose, and several ids use the list
            // overload.
            r = desejos.size() == 1 ? ChampionsDragonShowApi.choose(quem, desejos.get(0))
                    : ChampionsDragonShowApi.choose(quem, desejos);
        } catch (RuntimeException falha) {
            // Any runtime failure in choose is reported to the client as "invalid".
            r = "invalid";
        }

        // The flag is 1 only for "success" or "targets". The comma-joined ids go through
        // EsferasRede.cut with a limit of 32 before they are sent.
        NetworkHandler.sendToPlayer(new EsferasRede.Evento(EsferasRede.Tipo.RESULTADO, quem.m_20183_(),
                ("success".equals(r) || "targets".equals(r)) ? 1L : 0L, 0L, r,
                EsferasRede.cut(String.join(",", desejos), 32)), quem);
    }
}
