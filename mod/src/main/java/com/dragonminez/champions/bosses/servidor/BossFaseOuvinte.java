package com.dragonminez.champions.bosses.servidor;

import com.dragonminez.champions.bosses.comum.BossFase;

/** Ouvinte de transições entre fases do evento. */
public interface BossFaseOuvinte {
  /**
   * Receives the phase being left and the phase being entered.
   */
  void aoMudar(EventoBoss evento, BossFase de, BossFase para);
}
