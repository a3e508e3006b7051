package com.dragonminez.champions.sagarof.figurantes;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Postado quando a API vai colocar um figurante no mundo. Cancelável: cancelar veta a criação
 * (o método devolve null e nada entra no mundo). Disparado no servidor, antes do {@code addFreshEntity}.
 */
@Cancelable
public class FiguranteCriadoEvent extends Event {

    /**
     * Listeners receive the entity before it is added to the world.
     */
    private final FiguranteEntity entidade;

    public FiguranteCriadoEvent(FiguranteEntity entidade) {
        this.entidade = entidade;
    }

    public FiguranteEntity figurante() {
        return entidade;
    }
}
