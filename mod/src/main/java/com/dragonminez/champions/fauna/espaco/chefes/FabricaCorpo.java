package com.dragonminez.champions.fauna.espaco.chefes;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Cria a entidade que serve de corpo a um chefe. */
public interface FabricaCorpo {

    /** Um corpo novo no mundo, ou {@code null} se a espécie não nasce. */
    CorpoChefe criar(ServerLevel nivel, String especie, V3 pos, double yaw,
                     List<ChefeDef.PontoFraco> pontos);

    /**
     * A live boss body. Implementations must provide entidade, vivo, pose, clipe, pontoDe,
     * pontoAtivo and remover. estado, nomeVisivel and pontoNoModelo default to doing nothing or
     * returning null.
     */
    interface CorpoChefe {
        /** A entidade viva do corpo. */
        LivingEntity entidade();

        /** Se o corpo ainda está vivo no mundo. */
        boolean vivo();

        /** Coloca o corpo na posição e no yaw dados. */
        void pose(V3 pos, double yaw);

        /** Toca um clipe de animação. */
        void clipe(String clipe);

        /** Estado do corpo; por padrão não faz nada. */
        default void estado(int estado) {
        }

        /** Mostra ou esconde o nome do corpo; por padrão não faz nada. */
        default void nomeVisivel(boolean sim) {
        }

        /** A posição no modelo do ponto fraco de índice {@code indice}, ou {@code null} se não houver. */
        default V3 pontoNoModelo(int indice) {
            return null;
        }

        /** O índice do ponto fraco que a entidade representa, ou {@code -1}. */
        int pontoDe(Entity e);

        /** Ativa ou desativa um ponto fraco. */
        void pontoAtivo(int indice, boolean ativo);

        /** Remove o corpo do mundo. */
        void remover();
    }
}
