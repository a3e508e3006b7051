/*
 * Declares the world operations the prototypes rely on, keyed either by player UUID or by entity
 * UUID string. They cover reading position, facing, ground state and health, moving and hurting
 * players and entities, applying status effects, placing and removing marker entities, and sending
 * effect events.
 */
package com.dragonminez.champions.realidades.prototipos;

import com.dragonminez.champions.realidades.salas.Marcadores;

import java.util.List;
import java.util.UUID;

public interface Corpo {
    Marcadores.Ponto pos(UUID jogador);
    Marcadores.Ponto olhar(UUID jogador);
    boolean noChao(UUID jogador);
    float vida(UUID jogador);
    void definirVida(UUID jogador, float valor);
    void teleportar(UUID jogador, Marcadores.Ponto para);
    void impulso(UUID jogador, double velocidade);

    /**
     * Returns the UUID strings of the enemies found within raio of the point em.
     */
    List<String> inimigosPerto(Marcadores.Ponto em, double raio);
    Marcadores.Ponto posEntidade(String entidadeUuid);
    double fracaoVida(String entidadeUuid);
    void derrubar(String entidadeUuid, Marcadores.Ponto origem, double forca, int tiques);
    void empurrar(String entidadeUuid, Marcadores.Ponto origem, double forca);
    void atordoar(String entidadeUuid, int tiques);
    void lentidao(String entidadeUuid, double fator, int tiques);
    void cegar(String entidadeUuid, int tiques);
    void brilhar(String entidadeUuid, int tiques);
    void dano(UUID jogador, String entidadeUuid, double multiplicador);
    void projeteis(Marcadores.Ponto em, double raio, double lentidao);
    void atrair(String mobUuid, String jogadorUuid);
    void recuperarPostura(UUID jogador);

    /**
     * Returns the UUID string of the placed marker, which removerMarca takes back.
     */
    String marca(String tipo, Marcadores.Ponto em, UUID dono);
    void removerMarca(String uuid);

    void fx(String evento, Marcadores.Ponto em, int tiqueServidor, float escala, String extra);
}
