package com.dragonminez.champions.ceusala.servidor;

import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.comum.ArenasGrade;
import com.dragonminez.champions.ceusala.comum.CeuSalaPacote;
import com.dragonminez.champions.ceusala.comum.CeuSalaPerfil;
import com.dragonminez.champions.ceusala.comum.CeuSalaPerfis;
import com.dragonminez.champions.ceusala.comum.CeuSalaRegras;
import com.dragonminez.champions.planetabills.PlanetaBillsConfig;
import com.dragonminez.champions.planetabills.PlanetaBillsServico;
import com.dragonminez.champions.sagamotor.rede.SagaMotorRede;
import com.dragonminez.champions.sagamotor.rede.SagaMotorS2C;
import com.dragonminez.champions.salas.SalasApi;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Aplica/solta o perfil de céu por jogador no tick servidor, nas arenas
 * ({@link ChampionsArenasApi#DIMENSAO}) e no planeta Bills.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CeuSalaServico {
    private CeuSalaServico() {}

    /// Último contexto enviado por jogador (perfil + vaga + revisão + dimensão de origem).
    /// Só reenvia quando algum deles muda, ou no login.
    record Enviado(String perfil, int vaga, String rev, String dim) {}

    /**
     * An entry exists only while the player has a profile applied. Removing it both forgets the
     * context and forces the next resolver call to send.
     */
    static final Map<UUID, Enviado> ENVIADO = new HashMap<>();
    /**
     * Maps a profile name to its revision. It is computed once per rules version and cleared
     * whenever the version changes, so an edited profile gets a new revision.
     */
    private static final Map<String, String> REVS = new HashMap<>();

    /// Contador de tick: usado no hot-reload e no varrer escalonado.
    private static long tick;
    /// Última versão das regras vista. Mudou → apaga o cache de revisões e re-resolve
    /// todo mundo já.
    private static long versaoVista = Long.MIN_VALUE;

    @SubscribeEvent
    public static void iniciandoCeuSala(final ServerStartingEvent event) {
        // Carrega antes de qualquer tick; arquivo corrompido é recusado e só vai pro log.
        CeuSalaConfig.carregar();
        // Runs after carregar, so the version bump from the load is picked up by the first tick.
        limpar();
    }

    @SubscribeEvent
    public static void parouCeuSala(final ServerStoppedEvent event) {
        limpar();
    }

    /// Zera o estado por jogador, o cache de revisões, a versão vista e o contador de tick.
    static void limpar() {
        ENVIADO.clear();
        REVS.clear();
        versaoVista = Long.MIN_VALUE;
        tick = 0L;
    }

    @SubscribeEvent
    public static void entrouCeuSala(final PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ENVIADO.remove(player.m_20148_()); // força reenvio no login
        resolver(player, true);
    }

    @SubscribeEvent
    public static void saiuCeuSala(final PlayerEvent.PlayerLoggedOutEvent event) {
        ENVIADO.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void mudouDeMundoCeuSala(final PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            resolver(player, false);
        }
    }

    @SubscribeEvent
    public static void renasceuCeuSala(final PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            resolver(player, false);
        }
    }

    @SubscribeEvent
    public static void tiqueCeuSala(final TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        tick++;
        // IO preguiçoso (a cada 40 ticks): relê o arquivo só se o mtime mudou.
        if (tick % 40 == 17) {
            CeuSalaConfig.talvezRecarregar();
        }

        final CeuSalaRegras regras = CeuSalaConfig.get();
        // Versão das regras mudou → todo mundo re-resolve neste tick e o cache de revisões é apagado.
        final boolean publicacaoMudou = CeuSalaConfig.versao() != versaoVista;
        if (publicacaoMudou) {
            versaoVista = CeuSalaConfig.versao();
            REVS.clear();
        }
        // Desligado e ninguém com perfil aplicado → nada a fazer.
        if (!regras.ativo && ENVIADO.isEmpty()) {
            return;
        }
        try {
            // At least 2, which keeps the modulo away from zero or negative config values.
            // Example: intervaloTicks 5 at tick 12 gives slot 2, so roster indexes 2, 7, 12 are
            // resolved.
            final int intervalo = Math.max(2, regras.intervaloTicks);
            final long slot = tick % intervalo;

            // 1) Jogadores das arenas espalhados pelo intervalo (todos de uma vez se a versão mudou).
            final ServerLevel arenas = server.m_129880_(ChampionsArenasApi.DIMENSAO);
            if (arenas != null) {
                final List<ServerPlayer> roster = arenas.m_6907_();
                for (int i = 0; i < roster.size(); i++) {
                    // The spread is by list index. If the roster changes between ticks, a player
                    // may be skipped or visited twice in one cycle. That is harmless, because
                    // resolver only sends on a change.
                    if (!publicacaoMudou && i % intervalo != slot) {
                        continue;
                    }
                    resolver(roster.get(i), false);
                }
            }
            // Planeta Bills, com o mesmo escalonamento.
            final ServerLevel satelita = server.m_129880_(PlanetaBillsServico.NIVEL);
            if (satelita != null) {
                final List<ServerPlayer> roster = satelita.m_6907_();
                for (int i = 0; i < roster.size(); i++) {
                    if (!publicacaoMudou && i % intervalo != slot) {
                        continue;
                    }
                    resolver(roster.get(i), false);
                }
            }

            // 2) Limpeza no slot 0: jogador com perfil que desconectou é esquecido; quem saiu
            //    das duas dimensões é re-resolvido (e desligado).
            if (!ENVIADO.isEmpty() && slot == 0L) {
                // Iterates over a copy because both remove and resolver change ENVIADO inside the
                // loop.
                for (final UUID uuid : new ArrayList<>(ENVIADO.keySet())) {
                    final ServerPlayer jogador = server.m_6846_().m_11259_(uuid);
                    if (jogador == null) {
                        ENVIADO.remove(uuid);
                        continue;
                    }
                    if (jogador.m_9236_() != arenas && jogador.m_9236_() != satelita) {
                        resolver(jogador, false);
                    }
                }
            }
        } catch (final RuntimeException | LinkageError e) {
            // Resiliência: não quebra o tick.
            if (tick % 1200 == 1) { // log amortecido, não inunda o console
                CeuSalaConfig.LOG.error("{} tique falhou", "[CeuSala]", e);
            }
        }
    }

    /// Decide o perfil do jogador (arenas ou planeta Bills) e envia só se o contexto mudou,
    /// ou sempre com {@code forcar}.
    static void resolver(final ServerPlayer player, final boolean forcar) {
        if (player == null || player.f_8906_ == null) {
            return; // sem conexão não há como enviar
        }
        final CeuSalaRegras regras = CeuSalaConfig.get();
        // Arenas Champions.
        boolean agulha = player.m_9236_().m_46472_() == ChampionsArenasApi.DIMENSAO;
        // -1 means there is no slot, outside the arenas dimension.
        int faixa = agulha ? ArenasGrade.vagaDe(player.m_20185_(), player.m_20189_()) : -1;
        String visual = "";
        // The slot visual is looked up only when rules are on and the slot is valid. A failed
        // lookup leaves it empty.
        if (regras.ativo && faixa >= 0) {
            try {
                visual = SalasApi.visualDaVaga(faixa);
            } catch (RuntimeException | LinkageError e) {
                visual = "";
            }
        }
        String origem = "dragonminez:arenas";
        // Planeta Bills: só quando o jogador está lá e o planeta está disponível.
        if (!agulha && regras.ativo && PlanetaBillsServico.noPlaneta(player) && PlanetaBillsServico.disponivel()) {
            agulha = true;
            faixa = ArenasGrade.vagaDe(player.m_20185_(), player.m_20189_());
            visual = PlanetaBillsConfig.get().visual;
            origem = "dragonminez:planeta_bills";
        }
        final CeuSalaRegras.Decisao d = regras.decidir(agulha, faixa, visual);
        final UUID id = player.m_20148_();
        final Enviado antes = ENVIADO.get(id);

        if (d.nada()) {
            if (antes != null) { // tinha perfil e agora não tem → desliga.
                ENVIADO.remove(id);
                enviar(player, CeuSalaPacote.desligar());
            }
            return;
        }
        final CeuSalaPerfil perfil = regras.perfis.get(d.perfil());
        // If the decision names a profile that isn't in the map, nothing is sent and the stored
        // context stays as it was.
        if (perfil == null) {
            return;
        }
        // Computed at most once per profile for each rules version.
        final String rev = REVS.computeIfAbsent(d.perfil(), k -> CeuSalaPerfis.rev(perfil));
        // Reenvia se perfil, vaga, revisão ou origem mudou, ou com forcar.
        final boolean origemMudou = antes != null && !origem.equals(antes.dim());
        if (!forcar && antes != null && antes.perfil().equals(d.perfil()) && antes.vaga() == d.vaga()
                && antes.rev().equals(rev) && !origemMudou) {
            return; // contexto idêntico → nada a fazer.
        }
        // Records the context before sending, so the next call with the same context returns
        // early.
        ENVIADO.put(id, new Enviado(d.perfil(), d.vaga(), rev, origem));
        enviar(player, CeuSalaPacote.ligar(regras, perfil, d.vaga(), origem));
    }

    static void enviar(final ServerPlayer jogador, final JsonObject corpo) {
        SagaMotorRede.enviar(jogador, new SagaMotorS2C((byte) 20, corpo));
    }

    /** Quantos jogadores estão com perfil aplicado agora. */
    public static int comPerfil() {
        return ENVIADO.size();
    }
}
