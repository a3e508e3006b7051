package com.dragonminez.champions.realidades.cliente.hud;

import com.dragonminez.champions.realidades.cliente.hud.mundo.MundoMarcas;
import com.dragonminez.champions.realidades.cliente.tela.base.RealidadesDados;
import com.dragonminez.champions.realidades.rede.RealidadesFxS2C;

/**
 * Marcas de efeito no mundo. Cada {@link RealidadesFxS2C} vira uma
 * {@link MundoMarcas.Marca} ancorada no relogio local.
 */
public final class MundoFx {

    private MundoFx() {
        // utilitario de estado
    }

    /**
     * Single shared instance; limpar() empties it for every caller.
     */
    static final MundoMarcas MARCAS = new MundoMarcas();

    /** Entrada do pacote. */
    public static void fx(RealidadesFxS2C pacote) {
        receber(pacote, System.currentTimeMillis());
    }

    /** {@link #fx} com relogio injetavel. Devolve a marca criada (ou {@code null}). */
    public static MundoMarcas.Marca receber(RealidadesFxS2C pacote, long agora) {
        if (pacote == null) {
            return null;
        }
        try {
            // So o tipo 15 usa o nivel do prototipo.
            int niveis = pacote.tipo == 15
                    ? HudEstado.nivel(MundoMarcas.prototipo(pacote.ref)) : 0;
            // Ancora no relogio local; se divergir de agora por mais de 8s, ancora em agora.
            long inicio = RealidadesDados.local(pacote.inicioMs);
            // A start more than 8 s off in either direction counts as now. Example: a start 12 s
            // in the future is anchored at receipt.
            if (Math.abs(inicio - agora) > 8_000) {
                inicio = agora;
            }
            return MARCAS.receber(pacote.tipo, pacote.ref, inicio, pacote.duracaoMs,
                    pacote.x, pacote.y, pacote.z, pacote.raio, pacote.extraJson, niveis, agora);
        } catch (RuntimeException malformado) {
            return null;
        }
    }

    public static MundoMarcas marcas() {
        return MARCAS;
    }

    public static void limpar() {
        MARCAS.limpar();
    }
}
