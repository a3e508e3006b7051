/*
 * Provides an in-memory Alma source that needs no Core. Each player has at most one main Alma and
 * one Eco, both built with fixed defaults and stored in maps keyed by player UUID. The helpers
 * dar, eco, tirar and zerarRecargas set up that state, and the AlmaFonte methods read it back.
 * Cooldowns are kept under the key of the UUID, a slash and chave. The source always reports
 * itself as available.
 */
package com.dragonminez.champions.almas.servidor.combate;

import com.dbchampions.core.api.model.alma.AlmaView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Fonte de Almas em memória, sem coleção no disco e sem Core: uma Alma e um Eco por
 * jogador, recargas e Vínculo ganho guardados em mapas.
 */
final class AlmaFonteFicha implements AlmaFonte {

    private final Map<UUID, AlmaView.Alma> almas = new HashMap<>();
    private final Map<String, Long> recargas = new HashMap<>();
    /**
     * Package-visible and keyed only by fonte, so gains from different players and Almas add into
     * one total.
     */
    final Map<String, Long> vinculo = new HashMap<>();
    private final Map<UUID, AlmaView.Alma> ecos = new HashMap<>();

    /** Dá ao jogador a Alma da definição, substituindo a anterior. */
    AlmaView.Alma dar(UUID dono, String definicao, int raridade, int estrelas, int vinculoNivel) {
        // The ficha: prefix keeps this id distinct from the Eco's ficha-eco: id, even when both
        // use the same definition, which matters for the lookup in alma.
        AlmaView.Alma a = new AlmaView.Alma("ficha:" + definicao, definicao, definicao,
                raridade, "", estrelas, vinculoNivel, 0L, 0L, 40, AlmaView.Posto.PANTEAO, 0, true, false);
        almas.put(dono, a);
        return a;
    }

    /** Define o Eco do jogador; {@code definicao} nula o remove. */
    void eco(UUID dono, String definicao, int raridade, int estrelas) {
        if (definicao == null) { ecos.remove(dono); return; }
        // Built like the main Alma, but with 1 where dar passes vinculoNivel.
        ecos.put(dono, new AlmaView.Alma("ficha-eco:" + definicao, definicao, definicao,
                raridade, "", estrelas, 1, 0L, 0L, 40, AlmaView.Posto.PANTEAO, 0, true, false));
    }

    void tirar(UUID dono) {
        almas.remove(dono);
        ecos.remove(dono);
    }

    void zerarRecargas() {
        // Clears the cooldowns of every player, not just one.
        recargas.clear();
    }

    @Override
    public boolean disponivel() {
        return true;
    }

    @Override
    public AlmaView.Elo elo(ServerPlayer jogador) {
        AlmaView.Alma a = almas.get(jogador.m_20148_());
        AlmaView.Alma e = ecos.get(jogador.m_20148_());
        // A missing Alma or Eco becomes an empty id, and the last argument is 1 only when an Eco
        // exists. For example, an Alma for x with no Eco gives ficha:x, empty, empty, 0.
        return new AlmaView.Elo(a == null ? "" : a.id(), e == null ? "" : e.id(), "", e == null ? 0 : 1);
    }

    @Override
    public AlmaView.Alma alma(UUID dono, String almaId) {
        AlmaView.Alma a = almas.get(dono);
        AlmaView.Alma e = ecos.get(dono);
        // The main Alma is checked before the Eco; an id that matches neither, or a player with no
        // Alma and no Eco, gets null.
        return a != null && a.id().equals(almaId) ? a : e != null && e.id().equals(almaId) ? e : null;
    }

    @Override
    public long recargaAte(UUID dono, String chave) {
        return recargas.getOrDefault(dono + "/" + chave, 0L);
    }

    @Override
    public void marcarRecarga(UUID dono, String chave, long ateEpochMs) {
        recargas.put(dono + "/" + chave, ateEpochMs);
    }

    @Override
    public void ganharVinculo(UUID dono, String almaId, long xp, String fonte) {
        // The owner and almaId are ignored. merge adds xp to the total for fonte, so 10 and then 5
        // from the same fonte give 15.
        vinculo.merge(fonte, xp, Long::sum);
    }

    /**
     * Modelo e textura fixos para as definições conhecidas; vazio para as outras.
     */
    @Override
    public String perfilNpc(String definicao) {
        // A null definition is switched as an empty string, which falls to default and so yields
        // an empty result.
        String[] v = switch (definicao == null ? "" : definicao) {
            case "championscore:broly_ssjl" -> new String[]{"sagas/saga_broly_lssj", "sagas/saga_broly_lssj"};
            case "championscore:cell_perfeito" -> new String[]{"sagas/saga_cell_perfect", "sagas/saga_cell_perfect"};
            case "championscore:dabura" -> new String[]{"sagas/saga_dabura", "sagas/saga_dabura"};
            case "championscore:freeza" -> new String[]{"sagas/saga_frieza_fp", "sagas/saga_frieza_fp"};
            case "championscore:gohan_ssj2" -> new String[]{"sagas/saga_gohan_mid_ssj2", "sagas/saga_gohan_mid_ssj2"};
            case "championscore:goku_ssj", "championscore:goku_ssj1" -> new String[]{"sagas/saga_goku_ssj", "sagas/saga_goku_mid_ssj"};
            case "championscore:gotenks" -> new String[]{"sagas/saga_gotenks", "sagas/saga_gotenks"};
            case "championscore:kid_buu" -> new String[]{"sagas/saga_kidbuu", "sagas/saga_kidbuu"};
            case "championscore:kuririn" -> new String[]{"sagas/saga_vegeta", "sagas/saga_krillin"};
            case "championscore:mestre_kame" -> new String[]{"master/master_roshi", "master/master_roshi"};
            case "championscore:piccolo" -> new String[]{"sagas/saga_piccolo", "sagas/saga_piccolo"};
            case "championscore:saibamen" -> new String[]{"sagas/saga_saibaman", "sagas/saga_saibaman1"};
            case "championscore:tenshinhan" -> new String[]{"sagas/saga_goku", "sagas/saga_tien_early"};
            case "championscore:trunks" -> new String[]{"sagas/saga_trunks", "sagas/saga_ftrunks_base"};
            case "championscore:vegeta" -> new String[]{"sagas/saga_vegeta", "sagas/saga_vegeta_namek"};
            case "championscore:yamcha" -> new String[]{"sagas/saga_yamcha", "sagas/saga_yamcha"};
            default -> null;
        };
        if (v == null) return "";
        // v[0] fills the model path and v[1] the texture path. For example, yamcha gives the model
        // dragonminez:geo/entity/sagas/saga_yamcha.geo.json.
        return "{\"model\":\"dragonminez:geo/entity/" + v[0] + ".geo.json\","
                + "\"texture\":\"dragonminez:textures/entity/" + v[1] + ".png\"}";
    }
}
