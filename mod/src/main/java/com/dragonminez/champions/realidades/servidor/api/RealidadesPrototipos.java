package com.dragonminez.champions.realidades.servidor.api;

import com.dragonminez.champions.realidades.rede.RealidadesEscolhaS2C;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Catálogo de protótipos e o seu inventário, por membro do grupo. O motor chama
 * {@link #sortear} para oferecer as opções, {@link #aplicar} ao gravar a escolha,
 * {@link #ids} para listar o catálogo e {@link #limpar} ao terminar a subida.
 */
public interface RealidadesPrototipos {

    /** Todos os IDs de protótipo que existem no catálogo. */
    List<String> ids();

    /** Nível de um id de protótipo; 0 se o id não existe. */
    int nivel(String id);

    /**
     * Sorteia as opções de protótipo para esse membro, dados o nível de laboratório dele e
     * a realidade atual.
     */
    List<RealidadesEscolhaS2C.Opcao> sortear(SubidaContexto c, UUID membro, int labNivel, String realidadeId, Random rng);

    /** Instala um protótipo no membro durante uma subida. */
    void aplicar(SubidaContexto c, UUID membro, String id, int nivel);

    /** Zera o estado dos protótipos daquela subida. */
    void limpar(SubidaContexto c);

    /** Chance de um protótipo salvar a queda do jogador; true = salvou. Default: não salva. */
    default boolean salvarQueda(SubidaContexto c, ServerPlayer player, String causa) {
        // The default never saves. Every fall counts unless an implementation overrides this. The
        // Esbocos stub does not override it.
        return false;
    }

    /** Avanço dos protótipos neste tique. Default: nada. */
    default void tique(SubidaContexto c, long agora) {
    }
}
