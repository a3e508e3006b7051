package com.dragonminez.champions.sagarof.figurantes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

/**
 * A fachada servidor-lado para criar figurantes no mundo. O comando OP `/dmzfigurante`
 * chama esta API.
 *
 * <p>Toda criação passa por {@link com.dragonminez.champions.sagarof.figurantes.FiguranteCriadoEvent}
 * (cancelável): quem escuta o evento pode vetar um spawn.
 */
public final class ChampionsFigurantesApi {

    private ChampionsFigurantesApi() {
    }

    /** Ids registrados das fichas. */
    public static List<String> ids() {
        return RofFigurantes.fichas().stream().map(RofFigurantes.Ficha::id).toList();
    }

    /** Os clipes tocáveis de uma ficha, com prefixo; vazio se o id não existe. */
    public static List<String> clipes(String id) {
        var f = RofFigurantes.ficha(id);
        return f == null ? List.of() : f.clipes();
    }

    /**
     * Cria um figurante e o coloca no mundo. Nulo se o id ou o clipe não existem, se o veto de
     * {@link FiguranteCriadoEvent} cancelou, se o mundo já está no máximo configurado
     * (maximoPorMundo) ou se o mundo recusou a entidade.
     *
     * @param segundos duração; &lt;= 0 usa segundosPadrao, e o teto é segundosMaximo
     */
    public static FiguranteEntity criar(ServerLevel nivel, String id, Vec3 pos, float yaw,
                                        String clipe, int segundos) {
        var ficha = RofFigurantes.ficha(id);
        if (ficha == null || ficha.clipe(clipe) == null) return null;
        var cfg = com.dragonminez.champions.sagarof.figurantes.FigurantesConfig.atual();
        // The cap is checked before building the entity, against figurantes not yet removed.
        // maximoPorMundo 0 blocks every spawn.
        if (todos(nivel).size() >= cfg.maximoPorMundo()) return null;
        var fig = new FiguranteEntity(RofFigurantes.TIPOS.get(ficha.id()), nivel);
        fig.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, 0);
        // The return value is ignored because the clip was already checked against the ficha
        // above.
        fig.tocar(clipe);
        // Seconds become ticks at 20 per second. Passing 0 with the defaults gives 60 s = 1200
        // ticks, and 4000 s is capped to 1800 s = 36000 ticks.
        int vida = segundos <= 0 ? cfg.segundosPadrao() : segundos;
        fig.vida(20 * Math.min(cfg.segundosMaximo(), vida));
        // The event is posted with the entity fully set up but not yet in the world. post returns
        // true when a listener cancels, and then nothing is added.
        if (!MinecraftForge.EVENT_BUS.post(new FiguranteCriadoEvent(fig))
                && nivel.m_7967_(fig)) {
            return fig;
        }
        return null;
    }

    /** Figurantes ainda não removidos em um mundo. */
    public static List<FiguranteEntity> todos(ServerLevel nivel) {
        var lista = new ArrayList<FiguranteEntity>();
        for (Entity e : nivel.m_8583_()) {
            // Removed entities are skipped so they do not count toward the per-world cap.
            if (e instanceof FiguranteEntity f && !f.m_213877_()) {
                lista.add(f);
            }
        }
        return lista;
    }

    /** Remove todos os figurantes de um mundo (se uma pos for dada, só os dentro do raio). Devolve a quantidade. */
    public static int limpar(ServerLevel nivel, Vec3 pos, double raio) {
        int n = 0;
        for (FiguranteEntity f : todos(nivel)) {
            // With a position, only figurantes within raio of it are removed. A null position
            // removes them all.
            if (pos != null && f.m_20182_().m_82509_(pos, raio)) {
                f.m_146870_();
                n++;
            } else if (pos == null) {
                f.m_146870_();
                n++;
            }
        }
        return n;
    }
}
