package com.dragonminez.champions.salas.servidor;

import com.dragonminez.champions.arenas.api.ArenaReserva;
import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.api.Marcador;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Um palco sobre uma reserva do {@code ChampionsArenasApi}. */
final class PalcoArena implements Palco {

    final ArenaReserva reserva;

    PalcoArena(ArenaReserva reserva) {
        this.reserva = reserva;
    }

    @Override
    public String tipo() {
        return "arena";
    }

    @Override
    public ServerLevel nivel() {
        return this.reserva.nivel();
    }

    @Override
    public boolean pronta() {
        // A released reservation never counts as ready, even if it had finished preparing.
        return this.reserva.pronta() && !this.reserva.liberada();
    }

    @Override
    public Optional<Marcador> marcador(String nome) {
        return this.reserva.marcador(nome);
    }

    @Override
    public List<Marcador> marcadores(String prefixo) {
        return this.reserva.marcadores(prefixo);
    }

    @Override
    public boolean levar(ServerPlayer player, String ponto) {
        // so vale se o jogador chegou mesmo no nivel da arena
        return this.reserva.entrar(player, ponto) && player.m_9236_() == this.reserva.nivel();
    }

    @Override
    public void recolocar(ServerPlayer player, String ponto) {
        // nada a fazer na arena
    }

    @Override
    public boolean devolver(ServerPlayer player, AncoraSala sala, boolean forcado) {
        // The reservation's own exit is tried only when not forced, the player is still a member
        // and the reservation is still held. Otherwise the return goes straight to
        // SalasVolta.devolver.
        if (!forcado && this.reserva.membros().contains(player.m_20148_()) && !this.reserva.liberada()) {
            // a reserva tira o jogador; se isso ja o levou pra fora da dimensao de sala, pronto
            this.reserva.sair(player);
            if (!SalasVolta.naDimensaoDeSala(player)) {
                return true;
            }
        }
        return SalasVolta.devolver(player, sala, forcado);
    }

    @Override
    public boolean naSala(ServerPlayer player) {
        return player.m_9236_() == this.reserva.nivel();
    }

    @Override
    public void liberar() {
        // The guard keeps a second call from releasing the reservation twice.
        if (!this.reserva.liberada()) {
            this.reserva.liberar();
        }
    }

    @Override
    public String descricao() {
        return "arena " + this.reserva.modelo().id() + " vaga " + this.reserva.vaga()
                + " reserva " + this.reserva.id() + (this.reserva.pronta() ? "" : " (colando)");
    }

    /** Se o jogador esta na dimensao das arenas. */
    static boolean dimensaoDasArenas(ServerPlayer player) {
        // Compares against ChampionsArenasApi.DIMENSAO, whereas naSala requires the reservation's
        // own level instance.
        return player.m_9236_().m_46472_() == ChampionsArenasApi.DIMENSAO;
    }
}
