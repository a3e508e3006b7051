package com.dragonminez.champions.desafios.conteudo.chefe;

import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.common.init.MainEffects;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Porta de ENTRADA dos drivers para o host da run.
 * <p>
 * A maquina chama SO este contrato. A run real implementa esses metodos sobre
 * o SalaCtx + LutaChefe.
 */
public interface AnfitriaoChefe {

    /** Conectados na sala (plateia). */
    List<ServerPlayer> jogadores();

    /** Alvo preferencial; null = nenhum alvo disponivel. */
    @Nullable ServerPlayer alvo();

    /** A propria entidade-chefe (pode ser null). */
    ChefeDesafioEntity chefe();

    /** Tick atual do host. */
    int agora();

    /** Telegraph. */
    void cue(DsCue c);

    /** Este alvo esquivou dentro da janela em torno do tick -> a tecnica NAO acertou. */
    boolean esquivou(ServerPlayer alvo, int tick, int raioJanela);

    /** Causa dano no alvo. */
    void ferir(ServerPlayer alvo, double dano, String tag);

    /**
     * Igual a {@link #ferir}, mas com TETO por golpe e o dano REAL aplicado como
     * retorno. Por padrao cai no {@code ferir} puro e devolve 0.0.
     */
    default double ferirComTeto(ServerPlayer alvo, double dano, String tag, double capFracMaxHp){
        // The cap is ignored and 0.0 is always returned; callers must not read 0.0 as a miss.
        ferir(alvo,dano,tag); return 0.0;
    }

    /** Aplica o STUN do mod no alvo; devolve a duracao aplicada. */
    default int atordoar(ServerPlayer alvo, int duracao){
        // Nothing is applied for a null target or a non-positive duration, and 0 is reported.
        if(alvo==null||duracao<=0)return 0;
        // Amplifier 0, not ambient, no particles, icon shown.
        alvo.m_7292_(new MobEffectInstance(MainEffects.STUN.get(),duracao,0,false,false,true));
        return duracao;
    }

    /** Barra de boss / cronometro. */
    void anunciar(String rotulo, int durTicks, String chaveMusica);

    /** Troca da musica. */
    void musica(String faixa);

    /** Sinaliza a virada de fase. */
    void faseMudou(int faseAtivaIdx, int totalFases, String chaveForma);
}
