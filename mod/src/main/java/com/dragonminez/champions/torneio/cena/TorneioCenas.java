/*
 * Public entry point for tournament scenes. Each static method forwards its arguments unchanged,
 * to CerimoniaServico for the podium ceremony and to CenaServico for the rest, and the nested
 * records carry the data those services take. Callbacks such as aoLutar and aoTerminar are handed
 * over as given, so the service decides when they run.
 */
package com.dragonminez.champions.torneio.cena;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class TorneioCenas {
    private TorneioCenas() {}

    /**
     * One side of an intro: the side's byte, its players, their marks and yaws, and pontoAvanco, a
     * position for that side.
     */
    public record IntroLado(byte lado, List<ServerPlayer> jogadores, List<Vec3> marcas,
                            List<Float> yaws, Vec3 pontoAvanco) {}

    /**
     * Everything an intro needs in one value: the match and tournament ids, round details, the
     * level, both sides, the meeting point, the opening camera position and the audience.
     */
    public record IntroPedido(UUID partidaId, int torneioId, String tituloRodada, int round, int melhorDe,
                              boolean comVersus, ServerLevel nivel, List<IntroLado> lados, Vec3 encontro,
                              Vec3 cameraAberta, Collection<ServerPlayer> publico) {}

    public static void intro(MinecraftServer servidor, IntroPedido pedido, Runnable aoLutar) {
        CenaServico.intro(servidor, pedido, aoLutar);
    }

    public static void contagem(MinecraftServer servidor, UUID partidaId,
                                Collection<ServerPlayer> publico, Runnable aoLutar) {
        CenaServico.contagem(servidor, partidaId, publico, aoLutar);
    }

    public static void pedirPular(UUID partidaId, ServerPlayer quem) {
        CenaServico.pedirPular(partidaId, quem);
    }

    public static void cancelar(UUID partidaId) {
        CenaServico.cancelar(partidaId);
    }

    public static void carimbo(MinecraftServer servidor, UUID partidaId,
                               Collection<ServerPlayer> publico, byte motivo, byte ladoVencedor, int round) {
        CenaServico.carimbo(servidor, partidaId, publico, motivo, ladoVencedor, round);
    }

    /**
     * colocacao is the 1-based rank; CerimoniaServico pairs it with top3 index colocacao - 1, and
     * yaw is the facing on that step.
     */
    public record PodioLugar(int colocacao, Vec3 posicao, float yaw) {}

    /**
     * aoTerminar runs at once when the server, level, podium or top3 is missing or empty;
     * otherwise it runs when the ceremony ends or fails.
     */
    public static void cerimonia(MinecraftServer servidor, int torneioId, String torneioNome,
                                 ServerLevel nivel, List<PodioLugar> podio, List<UUID> top3,
                                 String tituloId, Collection<ServerPlayer> publico, Runnable aoTerminar) {
        CerimoniaServico.cerimonia(servidor, torneioId, torneioNome, nivel, podio, top3,
                tituloId, publico, aoTerminar);
    }

    public static void campeao(MinecraftServer servidor, int torneioId, String torneioNome,
                               UUID campeao, String nomeCampeao, String tituloId,
                               Collection<ServerPlayer> publico) {
        CenaServico.campeao(servidor, torneioId, torneioNome, campeao, nomeCampeao, tituloId, publico);
    }
}
