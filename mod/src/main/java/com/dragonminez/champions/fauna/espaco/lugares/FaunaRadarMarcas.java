/*
 * Shows radar markers for space fauna events to players in the space level and tracks which marker
 * types each player currently has. At the end of a server tick, once a configurable interval has
 * passed, it gathers the migration, carcass and seeder markers once, sends each player those
 * within range and removes the types that player had before but no longer gets, using one bit per
 * Tipo kept in ATUAIS. Dimension changes, logouts and server stop clean up or reset that state,
 * and agora reports migration and seeder timing as JSON.
 */
package com.dragonminez.champions.fauna.espaco.lugares;

import com.dragonminez.champions.bosses.fenda.RadarMarca;
import com.dragonminez.champions.fauna.espaco.Especies;
import com.dragonminez.champions.fauna.espaco.FaunaEspaco;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoServico;
import com.dragonminez.champions.fauna.espaco.LugarFauna;
import com.dragonminez.champions.fauna.espaco.colossos.servidor.FaunaColossosLugares;
import com.dragonminez.champions.fauna.espaco.colossos.servidor.FaunaSemeadoraAgenda;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.champions.fauna.espaco.movimento.Semana;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/** Marcas de radar da fauna do espaço para os jogadores na dimensão do espaço. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FaunaRadarMarcas {

    private static final String SECAO = "radar";
    private static final int ALCANCE = 32000;
    private static final int INTERVALO_MS = 5000;
    private static final int COR = 0x00A9C8E8;
    /**
     * Per player UUID, the bitmask of Tipo bits currently shown, so a later pass removes only
     * markers that went stale.
     */
    private static final Map<UUID, Integer> ATUAIS = new HashMap<>();
    /**
     * Wall-clock time of the next refresh; 0 makes the next tick refresh at once.
     */
    private static long proximo;

    private FaunaRadarMarcas() {
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class RegistroFaunaRadar {

        private RegistroFaunaRadar() {
        }

        @SubscribeEvent
        public static void registrarRadarDaFauna(FMLCommonSetupEvent evento) {
            evento.enqueueWork(() -> FaunaEspacoConfig.padraoDaSecao(SECAO, () -> {
                JsonObject j = new JsonObject();
                j.addProperty("ativo", true);
                j.addProperty("alcance", ALCANCE);
                j.addProperty("intervalo_ms", INTERVALO_MS);
                j.addProperty("cor_rgb", COR);
                return j;
            }));
        }
    }

    @SubscribeEvent
    public static void atualizarRadarDaFauna(TickEvent.ServerTickEvent evento) {
        if (evento.phase != TickEvent.Phase.END) return;
        MinecraftServer servidor = evento.getServer();
        ServerLevel espaco = FaunaEspacoServico.espaco();
        if (!FaunaEspacoChave.ligada() || !FaunaEspacoConfig.logico(SECAO, "ativo", true) || espaco == null) {
            // While disabled, markers are taken from online players only once, since ATUAIS is
            // then cleared; resetting proximo makes re-enabling refresh immediately.
            if (!ATUAIS.isEmpty()) {
                for (ServerPlayer p : servidor.m_6846_().m_11314_()) tirar(p);
                ATUAIS.clear();
            }
            proximo = 0L;
            return;
        }
        long agora = System.currentTimeMillis();
        if (agora < proximo) return;
        // The interval is clamped to 1000 to 60000 ms, so a configured 500 becomes 1000.
        proximo = agora + Math.max(1000L, Math.min(60000L, FaunaEspacoConfig.inteiro(SECAO, "intervalo_ms", INTERVALO_MS)));
        // The range is clamped to 0 to 32000 and compared squared against player distances below.
        double alcance = Math.max(0.0D, Math.min(32000.0D, FaunaEspacoConfig.numero(SECAO, "alcance", ALCANCE)));
        int cor = (int) FaunaEspacoConfig.inteiro(SECAO, "cor_rgb", COR);
        // Markers are computed once per pass and shared by all players.
        List<Marco> marcos = marcos(espaco, agora, alcance);
        for (ServerPlayer p : servidor.m_6846_().m_11314_()) {
            // Players outside the space level, fake players and those for whom m_5833_ holds lose
            // all their markers.
            if (p.m_284548_() != espaco || p instanceof FakePlayer || p.m_5833_()) {
                tirar(p);
                continue;
            }
            int atuais = 0;
            for (Marco marco : marcos) {
                LugarFauna.Lugar lugar = marco.lugar();
                if (p.m_20275_(lugar.x(), lugar.y(), lugar.z()) > alcance * alcance) continue;
                // The duration sent is the time left until the marker's end.
                RadarMarca.mostrar(p, marco.tipo().id, marco.tipo().nome, cor,
                        lugar.x(), lugar.y(), lugar.z(), marco.fim() - agora);
                atuais |= marco.tipo().bit();
            }
            int antigas = ATUAIS.getOrDefault(p.m_20148_(), 0);
            // With 5 before (MIGRACAO and CARCACA) and 2 now (SEMEADORA), 5 & ~2 = 5 removes both
            // old types, and the seeder was just shown.
            remover(p, antigas & ~atuais);
            // A zero mask drops the entry, so ATUAIS only holds players that have markers.
            if (atuais == 0) ATUAIS.remove(p.m_20148_());
            else ATUAIS.put(p.m_20148_(), atuais);
        }
    }

    @SubscribeEvent
    public static void mudouDimensaoRadarFauna(PlayerEvent.PlayerChangedDimensionEvent evento) {
        if (evento.getEntity() instanceof ServerPlayer p) {
            // Entering the space level resets proximo so markers appear on the next tick instead
            // of after the interval.
            if (p.m_284548_() != FaunaEspacoServico.espaco()) tirar(p);
            else proximo = 0L;
        }
    }

    @SubscribeEvent
    public static void saiuRadarFauna(PlayerEvent.PlayerLoggedOutEvent evento) {
        // Only the stored mask is forgotten; no removal is sent to a player who is leaving.
        ATUAIS.remove(evento.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void limparRadarDaFauna(ServerStoppedEvent evento) {
        // Static state outlives one server run in the same process, so it is reset when the server
        // stops.
        ATUAIS.clear();
        proximo = 0L;
    }

    public static JsonObject agora(net.minecraft.server.MinecraftServer servidor, long agora) {
        JsonObject j = new JsonObject();
        ServerLevel espaco = FaunaEspacoServico.espaco();
        // An empty object is returned when there is no server, no space level or the fauna is off.
        if (servidor == null || espaco == null || !FaunaEspacoChave.ligada()) return j;
        // Uses the default ALCANCE, not the configured range; the key is absent when there is no
        // migration marker.
        if (FaunaMigracaoRemadores.marca(espaco, agora, ALCANCE) != null) j.addProperty("migracaoFimMs", fimDaMigracao(agora));
        FaunaSemeadoraAgenda.Janela semeadora = FaunaSemeadoraAgenda.janelaVisivel(servidor, agora, true);
        if (semeadora != null) {
            j.addProperty("semeadoraInicioMs", semeadora.inicio());
            j.addProperty("semeadoraFimMs", semeadora.fim());
        }
        return j;
    }

    private static List<Marco> marcos(ServerLevel nivel, long agora, double alcance) {
        ArrayList<Marco> saida = new ArrayList<>(3);
        LugarFauna.Lugar remadores = FaunaMigracaoRemadores.marca(nivel, agora, alcance);
        // At most one migration marker is added.
        if (remadores != null) saida.add(new Marco(Tipo.MIGRACAO, remadores, fimDaMigracao(agora)));
        FaunaSemeadoraAgenda.Janela semeadora = FaunaSemeadoraAgenda.janelaVisivel(nivel.m_7654_(), agora, false);
        for (LugarFauna fornecedor : FaunaEspaco.lugares()) {
            // Only FaunaColossosLugares providers contribute carcass and seeder markers, queried
            // from the origin with the configured range.
            if (!(fornecedor instanceof FaunaColossosLugares)) continue;
            for (LugarFauna.Lugar lugar : fornecedor.lista(nivel, 0.0D, 0.0D, 0.0D, alcance, agora)) {
                if (Especies.CARCACA.id().equals(lugar.especie())) {
                    saida.add(new Marco(Tipo.CARCACA, lugar, FaunaColossosLugares.fimDaCarcaca(agora)));
                } else if (semeadora != null && Especies.SEMEADORA.id().equals(lugar.especie())) {
                    saida.add(new Marco(Tipo.SEMEADORA, lugar, semeadora.fim()));
                }
            }
        }
        return saida;
    }

    static long fimDaMigracao(long agora) {
        // The migration ends where the next Semana index begins, as computed by Semana.inicio with
        // these two parameters.
        return Semana.inicio(Semana.indice(agora) + 1L, 345600000L, 604800000L);
    }

    private static void tirar(ServerPlayer p) {
        Integer antes = ATUAIS.remove(p.m_20148_());
        // Only the types recorded for this player are removed.
        if (antes != null) remover(p, antes.intValue());
    }

    private static void remover(ServerPlayer p, int tirar) {
        for (Tipo tipo : Tipo.values()) {
            if ((tirar & tipo.bit()) != 0) RadarMarca.tirar(p, tipo.id);
        }
    }

    private enum Tipo {
        MIGRACAO("migracao", "fauna.radar.migracao"),
        SEMEADORA("semeadora", "fauna.espaco.semeadora.nome"),
        CARCACA("carcaca", "fauna.espaco.carcaca.nome");

        final String id;
        final String nome;

        Tipo(String id, String nome) {
            // Ids get the prefix fauna_, as in fauna_migracao, and the same id is used to show and
            // to remove a marker.
            this.id = "fauna_" + id;
            this.nome = nome;
        }

        int bit() {
            // Bits follow declaration order, 1, 2 and 4, so reordering the constants changes the
            // masks.
            return 1 << ordinal();
        }
    }

    private record Marco(Tipo tipo, LugarFauna.Lugar lugar, long fim) {
    }
}
