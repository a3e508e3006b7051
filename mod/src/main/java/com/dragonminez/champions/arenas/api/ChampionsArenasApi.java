package com.dragonminez.champions.arenas.api;

import com.dragonminez.champions.arenas.comum.ArenasUsos;
import com.dragonminez.champions.arenas.comum.ComunidadeRegras;
import com.dragonminez.champions.arenas.servidor.ArenasConfig;
import com.dragonminez.champions.arenas.servidor.ArenasServico;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Ponto de entrada público do serviço de arenas: modelos, reservas, vagas, suporte e usos. */
public final class ChampionsArenasApi {

    private ChampionsArenasApi() {}

    public static final ResourceLocation DIMENSAO_ID = new ResourceLocation("dragonminez", "arenas");

    /**
     * naDimensao compares against this key with ==, which works because ResourceKey instances are
     * interned.
     */
    public static final ResourceKey<Level> DIMENSAO =
            ResourceKey.m_135785_(Registries.f_256858_, DIMENSAO_ID);

    public static List<ModeloResumo> modelos() {
        return ArenasServico.modelos();
    }

    public static Optional<ModeloResumo> modelo(String id) {
        return ArenasServico.modelo(id);
    }

    /** Reserva uma sala do modelo dado com as opções e o ouvinte informados. */
    public static Optional<ArenaReserva> reservar(MinecraftServer servidor, String modeloId, ArenaOpcoes opcoes,
                                                  ArenaOuvinte ouvinte) {
        // Arguments pass straight through to ArenasServico; nothing is checked here.
        return ArenasServico.reservar(servidor, modeloId, opcoes, ouvinte);
    }

    public static Optional<ArenaReserva> reserva(String id) {
        return ArenasServico.reserva(id);
    }

    /** A reserva em que este jogador está, se houver. */
    public static Optional<ArenaReserva> reservaDe(UUID jogador) {
        return ArenasServico.reservaDe(jogador);
    }

    /** A entidade está na dimensão de arenas? */
    public static boolean naDimensao(Entity e) {
        // A null entity gives false instead of throwing.
        return e != null && e.m_9236_().m_46472_() == DIMENSAO;
    }

    /** Vagas ainda livres. */
    public static int vagasLivres() {
        return ArenasServico.vagasLivres();
    }

    /** Vagas livres para reservas de prioridade baixa, descontadas as reservadas à prioridade. */
    public static int vagasLivresPrioridadeBaixa() {
        // The reserved count is read from config on every call, so a config change affects the
        // next call. How the two numbers combine is left to ComunidadeRegras.livresBaixa.
        return ComunidadeRegras.livresBaixa(vagasLivres(), ArenasConfig.get().vagasReservadasPrioridade);
    }

    /** Suporte a formatos declarado para o modelo, se houver. */
    public static Optional<ArenaSuporte> suporte(String modeloId) {
        return ArenasServico.suporte(modeloId);
    }

    /** Registra um sistema que informa, por modelo, onde ele é usado. */
    public static void registrarUso(String sistemaId, Function<String, List<String>> usosPorModelo) {
        // Providers are keyed by sistemaId; usosDe asks them by model id.
        ArenasUsos.registrar(sistemaId, usosPorModelo);
    }

    public static List<String> usosDe(String modeloId) {
        return ArenasUsos.de(modeloId);
    }
}
