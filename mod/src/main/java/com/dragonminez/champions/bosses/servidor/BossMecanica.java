package com.dragonminez.champions.bosses.servidor;

import java.math.BigDecimal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Hooks da mecânica de um boss sobre o ciclo de vida do {@link EventoBoss}. Defaults neutros:
 * filtro de dano em 1×, golpes sempre permitidos. Cada boss implementa o que precisa.
 */
public interface BossMecanica {

  /** Criação da frente. */
  default void aoNascer(EventoBoss evento, EventoBoss.Frente frente) {}

  /** O corpo da frente foi trocado; {@code antigo} é o corpo anterior. */
  default void aoTrocarCorpo(
      EventoBoss evento, EventoBoss.Frente frente, LivingEntity antigo) {}

  /** Passo periódico da mecânica. */
  default void passo(EventoBoss evento, EventoBoss.Frente frente, long agoraMs) {}

  /** A barra cruzou a fase {@code deIdx}→{@code paraIdx}. */
  default void aoFaseBarra(
      EventoBoss evento, EventoBoss.Frente frente, int deIdx, int paraIdx) {}

  /**
   * Multiplicador de dano de um golpe que chegou ao boss. Multiplicador 0× = golpe anulado.
   *
   * @param cru dano bruto do golpe
   * @param habilidade habilidade usada no golpe
   * @param fonte origem do dano
   */
  default double filtroGolpe(
      EventoBoss evento,
      EventoBoss.Frente frente,
      LivingEntity atacante,
      BigDecimal cru,
      String habilidade,
      DamageSource fonte) {
    // 1.0 leaves damage unchanged, 0.5 halves it and 0 cancels the hit.
    return 1.0D;
  }

  /** Ação do jogador na arena, sem dano. */
  default void aoAcaoJogador(
      EventoBoss evento, EventoBoss.Frente frente, ServerPlayer jogador, String acao, long agoraMs) {}

  /** Remoção da frente; {@code venceu} indica vitória. */
  default void aoRemover(EventoBoss evento, EventoBoss.Frente frente, boolean venceu) {}

  /** Etapa de um golpe do catálogo. */
  default void aoGolpe(EventoBoss evento, EventoBoss.Frente frente, String golpeId, String etapa) {}

  /** Falso impede a frente de golpear agora. */
  default boolean podeGolpear(EventoBoss evento, EventoBoss.Frente frente, long agoraMs) {
    // By default a front with no rule of its own may always attack.
    return true;
  }
}
