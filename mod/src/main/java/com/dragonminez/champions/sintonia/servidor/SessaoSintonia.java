package com.dragonminez.champions.sintonia.servidor;

import com.dragonminez.champions.sintonia.licoes.Leitura;
import com.dragonminez.champions.sintonia.licoes.MaquinaLicao;
import com.dragonminez.champions.sintonia.licoes.MaquinaProva;
import com.dragonminez.champions.sintonia.licoes.Saida;
import com.dragonminez.champions.sintonia.licoes.Sinal;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/** Sessão de sintonia de um jogador: uma lição ou uma prova em curso. */
final class SessaoSintonia {

    /**
     * When prova is non-null it takes precedence in every delegate. Otherwise licao must be
     * non-null.
     */
    final UUID jogador;
    final String id;
    final MaquinaLicao licao;
    final MaquinaProva prova;

    LivingEntity whis;
    /** Painel de treino aberto. */
    boolean painelAberto;
    /** A postura do Whis acabou de quebrar. */
    boolean posturaQuebrouAgora;
    /** Vigor do jogador zerado. */
    boolean vigorZero;
    /**
     * px stays NaN until a position is stored, and any comparison with NaN is false.
     */
    double px = Double.NaN;
    double py;
    double pz;
    float pyaw;

    /** último momento em que o HUD foi enviado. */
    long ultimoHud;
    long ultimoVivo;
    /** último json de estado vivo enviado. */
    String ultimoVivoJson = "";
    /** momento da última finalização. */
    long ultimaFinalizacao;
    /** defesas perfeitas e acertos dados durante a luta. */
    int acoes;
    /** prova só de ensaio. */
    boolean ensaio;

    SessaoSintonia(UUID jogador, String id, MaquinaLicao licao, MaquinaProva prova) {
        this.jogador = jogador;
        this.id = id;
        this.licao = licao;
        this.prova = prova;
    }

    boolean ehProva() { return prova != null; }

    boolean acabou() { return prova != null ? prova.acabou() : licao.acabou(); }

    boolean sucesso() {
        return prova != null ? prova.fase() == MaquinaProva.Fase.SUCESSO : licao.fase() == MaquinaLicao.Fase.SUCESSO;
    }

    boolean emLuta() {
        return prova != null ? prova.fase() == MaquinaProva.Fase.LUTA : licao.fase() == MaquinaLicao.Fase.LUTA;
    }

    List<Saida> sinal(Sinal s, int forca, long tick) {
        // conta ações reais na luta.
        if (emLuta() && (s == Sinal.DEFESA_PERFEITA || s == Sinal.ACERTO_DADO)) acoes++;
        return prova != null ? prova.sinal(s, forca, tick) : licao.sinal(s, forca, tick);
    }

    List<Saida> tique(long tick, Leitura l) {
        return prova != null ? prova.tique(tick, l) : licao.tique(tick, l);
    }

    /** {@code true} quando a sessão usa o painel de treino. */
    boolean usaPainel() {
        // A prova uses the panel when its movement is 2. A lesson uses it only with the id
        // "sustentar_3".
        return prova != null ? prova.movimento() == 2 : "sustentar_3".equals(id);
    }

    String chaveHud() { return prova != null ? prova.chaveHud() : licao.chaveHud(); }

    Object[] hud(long tick) { return prova != null ? prova.hud(tick) : licao.hud(tick); }

    String motivo() { return prova != null ? prova.motivo() : licao.motivo(); }

    void abortar(String razao) { if (prova != null) prova.abortar(razao); else licao.abortar(razao); }
}
