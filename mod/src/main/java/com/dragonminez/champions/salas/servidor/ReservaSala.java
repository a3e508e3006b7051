/*
 * Wraps an ArenaReserva so the arena side works with a room through it. Most calls go straight to
 * the base reserve. Marker lookup, entry and positioning first translate the requested marker name
 * through the room's def, and entry and exit also go through the room's state machine. Marker
 * lookups try the def's real name first and fall back to the name as given, so both spellings
 * resolve. Entering a player who is already inside only repositions them; otherwise the room may
 * be ticked open, the player is added through the machine, and success is read back from the
 * machine state.
 */
package com.dragonminez.champions.salas.servidor;

import com.dragonminez.champions.arenas.api.ArenaReserva;
import com.dragonminez.champions.arenas.api.Marcador;
import com.dragonminez.champions.arenas.api.ModeloResumo;
import com.dragonminez.champions.salas.logica.SalaMaquina;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/**
 * A reserva que Arenas vê para uma {@link SalaViva}: delega à base, mas
 * marcadores, entrada, posição e saída passam pelos nomes e pela máquina da sala.
 */
final class ReservaSala implements ArenaReserva {
    /**
     * Room that supplies the name translation and the machine; entry and exit call back into it.
     */
    private final SalaViva sala;
    /**
     * Underlying reserve that answers every call this wrapper does not redirect.
     */
    private final ArenaReserva base;

    ReservaSala(SalaViva sala, ArenaReserva base) {
        this.sala = sala;
        this.base = base;
    }

    /**
     * Translates a requested marker name into the def's name for it, before each base marker
     * query.
     */
    String real(String nome) {
        return sala.def.real(nome);
    }

    // paredes, piso, limites e participantes: a base responde de verdade

    @Override
    public String id() {
        return base.id();
    }

    @Override
    public ModeloResumo modelo() {
        return base.modelo();
    }

    @Override
    public int vaga() {
        return base.vaga();
    }

    @Override
    public ServerLevel nivel() {
        return base.nivel();
    }

    @Override
    public BlockPos origem() {
        return base.origem();
    }

    @Override
    public boolean pronta() {
        return base.pronta();
    }

    @Override
    public Optional<Marcador> marcador(String nome) {
        // primeiro o nome real da def; senão, o nome pedido
        Optional<Marcador> r = base.marcador(real(nome));
        return r.isPresent() ? r : base.marcador(nome);
    }

    @Override
    public List<Marcador> marcadores(String nome) {
        List<Marcador> r = base.marcadores(real(nome));
        // Same fallback as the single lookup, but here absence is an empty list: a non-empty
        // result under the real name wins, otherwise the raw name is queried.
        return r.isEmpty() ? base.marcadores(nome) : r;
    }

    @Override
    public List<AABB> piso() {
        return base.piso();
    }

    @Override
    public AABB limites() {
        return base.limites();
    }

    @Override
    public boolean entrar(ServerPlayer jogador, String marca) {
        if (jogador == null)
            return false;
        // The real name is used only when the base actually has that marker; otherwise the name
        // reaches the base unchanged.
        String marcadano = base.marcador(real(marca)).isPresent() ? real(marca) : marca;
        // já dentro: só reposiciona
        if (sala.maq.estado(jogador.m_20148_()) == SalaMaquina.Estado.DENTRO)
            return base.posicionar(jogador, marcadano);
        // a base já está pronta mas a sala não: um tique a abre antes de entrar
        if (sala.maq.fase() != SalaMaquina.Fase.PRONTA && base.pronta())
            sala.tique();
        // The machine returns the actions for this addition, and the room runs them before the
        // state is checked below.
        sala.executar(sala.maq.adicionar(jogador.m_20148_(), marcadano, SalaViva.agora()));
        // True only if the player ended up DENTRO; any other state after the actions reports
        // false.
        return sala.maq.estado(jogador.m_20148_()) == SalaMaquina.Estado.DENTRO;
    }

    @Override
    public boolean posicionar(ServerPlayer jogador, String marca) {
        // Same name choice as entrar, but positioning never involves the machine.
        String marcadano = base.marcador(real(marca)).isPresent() ? real(marca) : marca;
        return base.posicionar(jogador, marcadano);
    }

    @Override
    public boolean sair(ServerPlayer jogador) {
        if (jogador == null)
            return false;
        // Membership is sampled before any exit, so the result reflects whether the player was a
        // member or spectator of the base.
        boolean era = base.membros().contains(jogador.m_20148_()) || base.observadores().contains(jogador.m_20148_());
        // com viagem na máquina, a saída passa por ela
        if (sala.maq.viagem(jogador.m_20148_()) != null)
            sala.devolver(jogador.m_20148_());
        else if (era)
            base.sair(jogador);
        // A player who has a machine trip but no base membership is still returned through the
        // room, yet this reports false.
        return era;
    }

    @Override
    public boolean observar(ServerPlayer jogador) {
        return base.observar(jogador);
    }

    @Override
    public void esquecer(UUID jogador) {
        // a base esquece e a sala devolve o jogador pela máquina
        base.esquecer(jogador);
        // Runs after the base has dropped the player; devolver executes the machine's return
        // actions for this id.
        sala.devolver(jogador);
    }

    @Override
    public Set<UUID> membros() {
        return base.membros();
    }

    @Override
    public boolean foraDoPiso(ServerPlayer jogador) {
        return base.foraDoPiso(jogador);
    }

    @Override
    public String instanciaVisibilidade() {
        return base.instanciaVisibilidade();
    }

    @Override
    public void liberar() {
        base.liberar();
    }

    @Override
    public boolean liberada() {
        return base.liberada();
    }

    @Override
    public void definirEquipes(Map<UUID, Integer> equipes) {
        base.definirEquipes(equipes);
    }

    @Override
    public boolean aliados(UUID a, UUID b) {
        return base.aliados(a, b);
    }

    @Override
    public Set<UUID> observadores() {
        return base.observadores();
    }

    @Override
    public Optional<String> entradaPara(String marca, int aposR, int aposY) {
        return base.entradaPara(marca, aposR, aposY);
    }

    @Override
    public void desmoronar(List<AABB> blocos) {
        base.desmoronar(blocos);
    }

    @Override
    public void restaurarPiso() {
        base.restaurarPiso();
    }
}
