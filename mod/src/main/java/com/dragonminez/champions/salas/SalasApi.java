package com.dragonminez.champions.salas;

import com.dragonminez.champions.arenas.api.ArenaOpcoes;
import com.dragonminez.champions.arenas.api.ArenaOuvinte;
import com.dragonminez.champions.arenas.api.ArenaReserva;
import com.dragonminez.champions.arenas.api.Marcador;
import com.dragonminez.champions.salas.logica.SalaDef;
import com.dragonminez.champions.salas.servidor.SalasNucleo;
import com.dragonminez.champions.salas.servidor.SalasServico;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Porta publica das salas: o modo pede a sala pelo salaId e acompanha o ciclo dela por um
 * {@link SalaOuvinte}. Quase tudo aqui so repassa ao {@link SalasNucleo}.
 */
public final class SalasApi {

    /**
     * Static-only entry point, never instantiated.
     */
    private SalasApi() {
    }

    /**
     * DENTRO and PREPARANDO count as being in the room (see naSala). MUNDO and RECUSADO do not.
     */
    public enum Resultado {
        DENTRO, PREPARANDO, MUNDO, RECUSADO
    }

    /**
     * Resultado do pedido: o que houve, o motivo e, quando houver, a {@link Sala}.
     */
    public record Pedido(Resultado resultado, String motivo, Sala sala) {
        /**
         * True for DENTRO or PREPARANDO. A PREPARANDO room counts as joined even before it is
         * ready.
         */
        public boolean naSala() {
            return resultado == Resultado.DENTRO || resultado == Resultado.PREPARANDO;
        }
    }

    public static boolean ativo() {
        return SalasNucleo.ativo();
    }

    public static Optional<SalaDef> sala(String salaId) {
        return SalasNucleo.sala(salaId);
    }

    /** Motivo pelo qual o jogador nao pode ir, se houver. */
    public static String recusa(ServerPlayer jogador) {
        return SalasNucleo.recusa(jogador);
    }

    /**
     * Pede para levar o jogador a uma sala, com o ouvinte de ciclo de quem chamou. Um jogador null
     * vira um pedido sem jogadores.
     */
    public static Pedido levar(ServerPlayer jogador, String salaId, String padrao, SalaOuvinte ouvinte, BooleanSupplier valendo) {
        // List.of rejects null elements, so the player is wrapped only when non-null. SalasNucleo
        // always gets a list.
        return SalasNucleo.levar(jogador == null ? List.of() : List.of(jogador), salaId, padrao, ouvinte, valendo);
    }

    /** Mesma coisa, para um grupo que vai junto. */
    public static Pedido levarGrupo(List<ServerPlayer> jogadores, String salaId, String padrao, SalaOuvinte ouvinte, BooleanSupplier valendo) {
        // The list is passed as given. There is no null handling here, unlike levar.
        return SalasNucleo.levar(jogadores, salaId, padrao, ouvinte, valendo);
    }

    /** Sala de modo em que este jogador esta agora, se houver. */
    public static Optional<Sala> salaDe(UUID uuid) {
        return SalasNucleo.salaDe(uuid);
    }

    /**
     * Same lookup as salaDe. True only when the player is in some room now.
     */
    public static boolean emSala(UUID uuid) {
        return salaDe(uuid).isPresent();
    }

    /** Marcador com esse identificador na sala em que o jogador esta, se houver. */
    public static Optional<Marcador> marcador(UUID uuid, String id) {
        // Empty both when the player is in no room and when the room has no such marker.
        return salaDe(uuid).flatMap(sala -> sala.marcador(id));
    }

    /** Devolve o jogador ao lugar de onde veio. */
    public static void devolver(ServerPlayer jogador, long travaMs) {
        SalasNucleo.devolver(jogador, travaMs);
    }

    /** Reserva uma arena em nome de {@code owner}. */
    public static Optional<ArenaReserva> reservarArena(MinecraftServer server, String owner, ArenaOpcoes opcoes, ArenaOuvinte ouvinte) {
        return SalasNucleo.reservarArena(server, owner, opcoes, ouvinte);
    }

    public static boolean voltaNoLogin(ServerPlayer jogador) {
        return SalasNucleo.voltaNoLogin(jogador);
    }

    public static boolean seguraNaMente(ServerPlayer jogador) {
        return SalasNucleo.seguraNaMente(jogador);
    }

    /** True quando a troca de itens deve ser bloqueada para este jogador. */
    public static boolean travaTroca(ServerPlayer jogador) {
        return SalasNucleo.travaTroca(jogador);
    }

    /** Visual que guarda uma vaga. */
    public static String visualDaVaga(int posicao) {
        return SalasServico.visualDaVaga(posicao);
    }
}
