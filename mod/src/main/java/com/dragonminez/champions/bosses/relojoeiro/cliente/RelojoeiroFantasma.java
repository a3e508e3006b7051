package com.dragonminez.champions.bosses.relojoeiro.cliente;

import com.dragonminez.champions.bosses.relojoeiro.RelojoeiroCorpoEntity;
import com.dragonminez.champions.bosses.relojoeiro.RelojoeiroEntidades;

import net.minecraft.world.level.Level;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Clone visual do relojoeiro, só do lado do cliente: toca a agulhada e a segura no fim, com o
 * relógio contado a partir do seu próprio início.
 */
final class RelojoeiroFantasma extends RelojoeiroCorpoEntity {

  static final String CLIPE = "animation.relojoeiro.agulhada";
  // Duração da agulhada, em milissegundos.
  static final long DURA_MS = 4400L;

  /**
   * Holds the last frame once the clip ends instead of looping.
   */
  private static final RawAnimation AGULHADA = RawAnimation.begin()
      .thenPlayAndHold(CLIPE);

  // Início da animação, no relógio do sistema.
  final long inicioMs;
  // Brilho atual (0 a 1), usado como fator da cor no render.
  float brilho;

  RelojoeiroFantasma(Level nivel, long inicioMs) {
    // Sharing the body's entity type routes the ghost to RelojoeiroDesenho, whose instanceof
    // checks give it its tint and no glow.
    super(RelojoeiroEntidades.CORPO, nivel);
    this.inicioMs = inicioMs;
  }

  /**
   * A transition length of 0 starts the clip without blending.
   */
  @Override
  public void registerControllers(AnimatableManager.ControllerRegistrar registrador) {
    // Um controlador só, que toca a agulhada.
    registrador.add(new AnimationController<>(this, "fantasma", 0,
        estado -> estado.setAndContinue(AGULHADA)));
  }

  // Ticks (50 ms) decorridos desde o início, nunca negativos.
  @Override
  public double getTick(Object objeto) {
    // Wall-clock time replaces the entity's tick count. Example: DURA_MS of 4400 ms is 88 ticks. A
    // start time in the future reads as 0.
    return Math.max(0L, System.currentTimeMillis() - inicioMs) / 50.0;
  }
}
