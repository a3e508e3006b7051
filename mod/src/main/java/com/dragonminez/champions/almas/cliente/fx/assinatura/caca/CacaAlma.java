/*
 * Base for the hunter souls, linking the shared signature interface to a simpler per-soul
 * contract. The clip and the drawing run only for the golpe scene kinds. `luz` builds the
 * per-frame `CacaKi.Estado` (passing itself as the body provider) before handing it to `desenhar`.
 * The `som` and `faiscas` helpers fire an event once per id after its start time.
 */
package com.dragonminez.champions.almas.cliente.fx.assinatura.caca;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinatura;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;

import net.minecraft.world.phys.Vec3;

abstract class CacaAlma implements AlmaAssinatura, CacaKi.Corpos {

    abstract String nomeClipe();

    abstract void desenhar(AlmaCenaInfo c, AlmaAssinaturaFx fx, CacaKi.Estado K, float u);

    @Override
    public final String clipe(AlmaCenaInfo c) {
        return CacaDesenho.ehGolpe(c) ? nomeClipe() : null;
    }

    @Override
    public final void luz(AlmaCenaInfo c, AlmaAssinaturaFx fx, float u, float parcial) {
        if (!CacaDesenho.ehGolpe(c)) {
            return;
        }
        desenhar(c, fx, CacaKi.de(c, this, u, parcial), u);
    }

    @Override
    public void corpos(AlmaCenaInfo c, CacaKi.Estado K, float u) {
    }

    static void som(AlmaCenaInfo c, AlmaAssinaturaFx fx, CacaKi.Estado K, int id, float u,
                    float em, String nome, Vec3 onde, float volume, float pitch) {
        // In effect-only mode the id is never consumed, because `umaVez` is not reached.
        if (u < em || c.soEfeito() || onde == null) {
            return;
        }
        if (K.umaVez(id)) {
            fx.som(nome, onde, volume, pitch);
        }
    }

    static void faiscas(AlmaCenaInfo c, AlmaAssinaturaFx fx, CacaKi.Estado K, int id, float u,
                        float em, Vec3 onde, int qtd, int cor, float ligeiro) {
        // `umaVez` is tested last, so an id is spent only when time and position allow the sparks.
        // Effect-only mode cuts the count by integer division by 3 (7 becomes 2).
        if (u < em || onde == null || !K.umaVez(id)) {
            return;
        }
        fx.faiscas(onde, c.soEfeito() ? qtd / 3 : qtd, cor, ligeiro);
    }

}
