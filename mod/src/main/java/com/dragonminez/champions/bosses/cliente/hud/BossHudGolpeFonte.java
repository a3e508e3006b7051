/*
 * Copies the local combined-strike HUD snapshot into the boss HUD's own record, turning the
 * category string into a single flag.
 */
package com.dragonminez.champions.bosses.cliente.hud;

import com.dragonminez.champions.bosses.cliente.fx.mundo.GolpeConjuntoCliente;

/** Lê o estado local do `GolpeConjuntoCliente` e entrega o snapshot do HUD. */
final class BossHudGolpeFonte {

    private BossHudGolpeFonte() {}

    static BossHudEstado.Golpe ler() {
        GolpeConjuntoCliente.Hud h = GolpeConjuntoCliente.hud();
        // With no snapshot available, null is returned, so callers must treat the strike widget as
        // absent.
        if (h == null) {
            return null;
        }
        return new BossHudEstado.Golpe(
                h.carga(),
                h.segurando(),
                h.total(),
                h.segundosRestantes(),
                h.euSegurando(),
                "universal".equals(h.categoria()));
    }
}
