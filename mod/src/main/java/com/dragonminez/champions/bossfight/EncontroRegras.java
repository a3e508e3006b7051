package com.dragonminez.champions.bossfight;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * As regras que a partida fornece ao encontro: quem participa, como o dano cai, onde o chefe pode
 * pisar, o ritmo dos golpes e os ganchos de fase, corpo e elenco.
 */
public interface EncontroRegras {

    // ─── o ALVO e quem está na RODA ──────────────────────────────────────

    /** Quem faz parte desta partida. */
    boolean participa(ServerPlayer jogador);

    /** O jogador pode levar golpes? Default: sim. */
    default boolean podeApanhar(ServerPlayer p) {
        return true;
    }

    /** Fração da vida máxima a que o corpo do chefe volta quando a morte é segurada. */
    double fracaoVida();

    // ─── quando o chefe PODE trabalhar ───────────────────────────────────

    /** A partida corre? */
    boolean lutando();

    // ─── a MIRA ──────────────────────────────────────────────────────────

    /** O alvo do chefe. */
    ServerPlayer alvo(DBSagasEntity boss);

    // ─── o DANO ──────────────────────────────────────────────────────────

    /** Aplica o golpe do chefe ao alvo; devolve se o golpe caiu. */
    boolean ferir(DBSagasEntity boss, ServerPlayer alvo, double dano, boolean critico);

    // ─── onde o chefe PODE pisar ─────────────────────────────────────────

    /** {@code true} = o chefe pode saltar ali. Default aceita. */
    default boolean podeSaltarPara(Vec3 ponto) {
        return true;
    }

    /** A cota do chão em {@code ponto}. Default: o próprio {@code y}. */
    default double chaoEm(Vec3 ponto) {
        return ponto.f_82480_;
    }

    /** Altura antiaérea do chefe. Default 48. */
    default double alturaAntiaerea() {
        return 48.0;
    }

    // ─── velocidade e aviso dos golpes ───────────────────────────────────

    /** Fator do intervalo entre golpes. Default 1. */
    default double fatorIntervalo() {
        return 1.0;
    }

    /** Fator do aviso dos golpes. Default 1. */
    default double fatorAviso() {
        return 1.0;
    }

    /** Aviso mínimo por golpe (em ticks). Default 0. */
    default int avisoMinimo() {
        return 0;
    }

    // ─── ganchos (default = nada) ────────────────────────────────────────

    /** O chefe pode golpear? Default: sim. */
    default boolean podeGolpear() {
        return true;
    }

    /** Aviso de uma etapa de golpe. Default silencioso. */
    default void aoGolpe(String golpeId, String etapa) {}

    /** A virada vai começar a partir de {@code fase}. */
    default void aoComecarVirada(int fase) {}

    /** A fase mudou de {@code de} a {@code para}. */
    default void aoMudarFase(int de, int para) {}

    /**
     * Troca o corpo de combate por uma entidade {@code entidadeId} no lugar de {@code corpoAtual} e
     * devolve o novo. Default {@code null}: não troca.
     */
    default DBSagasEntity trocarCorpo(DBSagasEntity corpoAtual, String entidadeId) {
        // A null result keeps the old body, but the phase has already advanced.
        return null;
    }

    /** O corpo vivo do chefe sumiu. */
    default void corpoSumiu() {}

    // ─── o elenco ────────────────────────────────────────────────────────

    /** Alguém entrou no encontro. Default nada. */
    default void entrou(ServerPlayer jogador) {}

    /** Alguém saiu do encontro. Default nada. */
    default void saiu(UUID jogador) {}

    // ─── contexto e vida do encontro ─────────────────────────────────────

    /** Roda {@code executar} no contexto da partida. Default: roda direto. */
    default void noContexto(Runnable executar) {
        // By default the task runs on the caller's thread, before this method returns.
        executar.run();
    }

    /** O encontro ainda tem quem responda por ele? Default: sim. */
    default boolean vivo() {
        return true;
    }

    /** Encerra um encontro que ficou sem dono. Default nada. */
    default void encerrarOrfao() {}
}
