/*
 * Gives room content one view of the room it runs in. That view covers the run with its seed and
 * tier, the world level and spawn points, the players in play and the units spawned so far. It
 * also provides outputs for objectives, HUD bars, announcements, cues, music and boss state. New
 * things enter the room through spawnar, chefe, portal and objeto. unidade maps a world entity
 * back to its DsUnidade, and dodge queries report what a player did within an int window.
 */
package com.dragonminez.champions.desafios.servidor.nucleo;

import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.champions.desafios.comum.DsTempos;
import com.dragonminez.champions.desafios.comum.DsTipo;
import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.DsDiretorIntensidade;
import com.dragonminez.champions.desafios.servidor.DsEfeitosRun;
import com.dragonminez.champions.desafios.servidor.DsPontosSala;
import com.dragonminez.champions.desafios.servidor.DsPontuacao;
import com.dragonminez.champions.desafios.servidor.DsUnidade;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public interface SalaCtx {

    DsCorrida corrida();

    long semente();

    int tier();

    /**
     * Reads the run's altos when there is one, and otherwise falls back to
     * DsTempos.retratoAltos(), so a context with no run still answers.
     */
    default Map<String, int[]> altos() {
        DsCorrida corrida = corrida();
        return corrida == null ? DsTempos.retratoAltos() : corrida.altos();
    }

    int jogadoresEscala();

    int agora();

    ServerLevel nivel();

    String instancia();

    DsPontosSala pontos();

    JsonObject parametros();

    List<ServerPlayer> emJogo();

    DsUnidade spawnar(String templateId, DsRank rank, Vec3 pos);

    void portal(Vec3 pos, int tier, int onda, String origem, DsRank rank);

    <E extends Entity> E objeto(EntityType<E> tipo, Vec3 pos);

    DsUnidade chefe(String chefeRef, String fase, Vec3 pos);

    void objetivo(String texto, String progresso);

    void progresso(int morto, int total);

    void barra(float valor);

    void anunciar(String texto, int duracao, String tom);

    void cue(DsCue cue);

    void musica(String musicaRef);

    void falhaObjetivo(String motivo);

    DsDiretorIntensidade diretor();

    DsEfeitosRun efeitos();

    DsPontuacao pontuacao();

    int indice();

    int etapa();

    DsTipo tipoSala();

    List<DsUnidade> unidades();

    /**
     * chefeEstado, chefeHud and chefeFase each push a different part of boss state: current
     * technique and timers, health and shield bars, and phase position.
     */
    void chefeEstado(DsUnidade chefe, String fase, String tecnica, int ataque, int cooldown);

    void chefeHud(float integridade, float escudo, boolean enrage, float limiar);

    void chefeFase(int indice, int total, String acao, boolean reset);

    int ultimaEsquiva(ServerPlayer jogador);

    boolean esquivouEntre(ServerPlayer jogador, int de, int ate);

    boolean perfeitaEntre(ServerPlayer jogador, int de, int ate);

    void powerUp(String powerUpId, ServerPlayer gatilho);

    boolean emCena();

    /**
     * May return null when the entity corresponds to no unit.
     */
    @Nullable
    DsUnidade unidade(Entity entidade);
}
