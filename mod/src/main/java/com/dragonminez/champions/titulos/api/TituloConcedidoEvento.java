package com.dragonminez.champions.titulos.api;

import java.util.UUID;

import net.minecraftforge.eventbus.api.Event;

/**
 * Evento publico disparado quando um titulo e concedido.
 * <pre>
 * {@literal @SubscribeEvent}
 * public static void ao(TituloConcedidoEvento e) {
 *   if (e.novo() && "campeao_torneio".equals(e.tituloId())) {
 *     // dar recompensa extra
 *   }
 * }
 * </pre>
 */
public class TituloConcedidoEvento extends Event {
    private final UUID conta;
    private final String nome, tituloId, origem;
    private final boolean novo;

    /**
     * Null nome and origem are stored as "", so subscribers can call string methods on them
     * directly. conta and tituloId are kept as given and may be null.
     */
    public TituloConcedidoEvento(UUID conta, String nome, String tituloId, boolean novo, String origem) {
        this.conta = conta;
        this.nome = nome == null ? "" : nome;
        this.tituloId = tituloId;
        this.novo = novo;
        this.origem = origem == null ? "" : origem;
    }

    public UUID conta() {
        return conta;
    }

    public String nome() {
        return nome;
    }

    public String tituloId() {
        return tituloId;
    }

    public boolean novo() {
        return novo;
    }

    public String origem() {
        return origem;
    }
}
