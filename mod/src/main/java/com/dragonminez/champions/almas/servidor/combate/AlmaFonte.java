package com.dragonminez.champions.almas.servidor.combate;

import com.dbchampions.core.api.ChampionsAlmaApi;
import com.dbchampions.core.api.model.alma.AlmaView;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

/**
 * Tudo o que o combate pergunta à Alma está atrás desta porta.
 *
 * <p>O Core implementa de verdade; outras implementações podem substituí-lo.
 */
public interface AlmaFonte {

    /** Se a fonte pode ser consultada agora. */
    boolean disponivel();

    AlmaView.Elo elo(ServerPlayer jogador);
    AlmaView.Alma alma(UUID dono, String almaId);

    /**
     * Epoch milliseconds, in the same unit as marcarRecarga's ateEpochMs.
     */
    long recargaAte(UUID dono, String chave);
    void marcarRecarga(UUID dono, String chave, long ateEpochMs);

    void ganharVinculo(UUID dono, String almaId, long xp, String fonte);

    /** O perfil do NPC pela definição. */
    String perfilNpc(String definicao);

    /** A implementação que repassa tudo ao Core. */
    AlmaFonte CORE = new AlmaFonte() {

        @Override
        public boolean disponivel() {
            // The mod check comes first, and && stops there, so ChampionsAlmaApi is never called
            // when the Core is not loaded.
            return ModList.get().isLoaded("championscore") && ChampionsAlmaApi.disponivel();
        }

        @Override
        public AlmaView.Elo elo(ServerPlayer jogador) {
            return ChampionsAlmaApi.elo(jogador);
        }

        @Override
        public AlmaView.Alma alma(UUID dono, String almaId) {
            return ChampionsAlmaApi.alma(dono, almaId);
        }

        @Override
        public long recargaAte(UUID dono, String chave) {
            return ChampionsAlmaApi.recargaAte(dono, chave);
        }

        @Override
        public void marcarRecarga(UUID dono, String chave, long ateEpochMs) {
            ChampionsAlmaApi.marcarRecarga(dono, chave, ateEpochMs);
        }

        @Override
        public void ganharVinculo(UUID dono, String almaId, long xp, String fonte) {
            ChampionsAlmaApi.ganharVinculo(dono, almaId, xp, fonte);
        }

        @Override
        public String perfilNpc(String definicao) {
            return ChampionsAlmaApi.perfilNpc(definicao);
        }
    };
}
