package com.dragonminez.champions.cosmeticos.compat;

import com.dbchampions.core.cosmetics.api.CosmeticProvider;
import com.dbchampions.core.cosmetics.api.Cosmetics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import moe.plushie.armourers_workshop.api.skin.ISkinType;
import moe.plushie.armourers_workshop.core.capability.SkinWardrobe;
import moe.plushie.armourers_workshop.core.data.slot.SkinSlotType;
import moe.plushie.armourers_workshop.core.skin.SkinDescriptor;
import moe.plushie.armourers_workshop.core.skin.SkinTypes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * {@link CosmeticProvider} das peças do Armourer's Workshop.
 *
 * <p>O plano não olha o descriptor da skin: olha o que a NOSSA marca guarda
 * no item (o id do item do catálogo e o dono). Tint não é aceito por este
 * provider.
 */
public final class ArmourersWardrobeProvider implements CosmeticProvider {

    public static final String ID = "champions:armourers_workshop";

    private final Function<UUID, ServerPlayer> players;

    public ArmourersWardrobeProvider(Function<UUID, ServerPlayer> players) {
        this.players = Objects.requireNonNull(players);
    }

    /**
     * Item de catálogo resolvido no que a leitura precisa. Devolve null se o
     * item não é deste provider, a skin não é válida ou o tipo não tem vaga
     * fora do dye.
     */
    public record Peca(String item, String skin, ISkinType tipo, SkinSlotType vaga) {

        public static Peca of(Cosmetics.Item item) {
            if (item == null || !ID.equals(item.provider())) {
                return null;
            }
            String skin = item.assets().get("awSkin");
            String tipo = item.assets().get("awType");
            if (!ArmourersPlano.identificadorValido(skin) || tipo == null) {
                return null;
            }
            ISkinType t = SkinTypes.byName(tipo);
            if (t == null || t == SkinTypes.UNKNOWN) {
                return null;
            }
            // Dye-typed skins are rejected here, in line with vagas() and ArmourersTrava, which
            // both keep the dye out.
            SkinSlotType vaga = SkinSlotType.of(t);
            if (vaga == null || vaga == SkinSlotType.DYE) {
                // O dye não mora aqui.
                return null;
            }
            return new Peca(item.id(), skin, t, vaga);
        }

        /** Item-marca novo com a skin e o tipo da peça. */
        public ItemStack criar(UUID dono) {
            return ArmourersMarca.marcar(new SkinDescriptor(skin, tipo).asItemStack(), item, dono);
        }
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Cosmetics.ProviderStatus status(UUID playerId) {
        ServerPlayer player = players.apply(playerId);
        // An offline player reports the provider as available; the wardrobe is checked only once
        // the player can be resolved.
        if (player == null) {
            return new Cosmetics.ProviderStatus(true, "");
        }
        return SkinWardrobe.of(player) != null
                ? new Cosmetics.ProviderStatus(true, "")
                : new Cosmetics.ProviderStatus(false, "workshop_wardrobe_unavailable");
    }

    @Override
    public String validate(UUID playerId, Cosmetics.Item item, Cosmetics.Selection selection) {
        Peca peca = Peca.of(item);
        if (peca == null) {
            return "workshop_skin_not_approved";
        }
        // Tint is checked before visibility, so a tinted selection is refused even when it is
        // hidden.
        if (selection.tint() != null) {
            return "workshop_tint_requires_skin_specific_adapter";
        }
        if (!selection.visible()) {
            // Peça oculta não ocupa vaga, então não há capacidade a checar.
            return null;
        }
        ServerPlayer player = players.apply(playerId);
        if (player == null) {
            // Jogador fora do servidor: não há wardrobe a checar.
            return null;
        }
        SkinWardrobe wardrobe = SkinWardrobe.of(player);
        if (wardrobe == null) {
            return "workshop_wardrobe_unavailable";
        }
        // A type with no unlocked slots yields an empty list, which is passed to cabe as is.
        List<ArmourersPlano.Vaga> vaga = vagas(wardrobe).getOrDefault(peca.vaga().name(), List.of());
        if (!ArmourersPlano.cabe(vaga, playerId)) {
            return "workshop_slot_full";
        }
        return null;
    }

    /**
     * Mapa {@code item → vaga} das seleções visíveis que são peças deste
     * provider.
     */
    public static Map<String, String> esperado(Cosmetics.Catalog catalog, Cosmetics.Loadout loadout) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Cosmetics.Selection s : loadout.equipment().values()) {
            if (!s.visible()) {
                continue;
            }
            Peca p = Peca.of(catalog.items().get(s.itemId()));
            if (p != null) {
                // The map is keyed by catalog item id, so the same item selected twice counts
                // once.
                out.put(p.item(), p.vaga().name());
            }
        }
        return out;
    }

    /**
     * O wardrobe como vagas por tipo, em ordem estável, até a capacidade
     * desbloqueada naquele instante. O dye fica de fora.
     */
    public static Map<String, List<ArmourersPlano.Vaga>> vagas(SkinWardrobe wardrobe) {
        Map<String, List<ArmourersPlano.Vaga>> out = new LinkedHashMap<>();
        for (SkinSlotType tipo : SkinSlotType.values()) {
            if (tipo == SkinSlotType.DYE) {
                continue; // o dye não mora aqui
            }
            int n = wardrobe.getUnlockedSize(tipo);
            List<ArmourersPlano.Vaga> lista = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                ItemStack s = wardrobe.getItem(tipo, i);
                // Every unlocked index gets an entry, empty or not, so list positions match the
                // wardrobe indices the plan's changes refer to.
                if (s.m_41619_()) {
                    lista.add(ArmourersPlano.Vaga.VAZIA);
                } else if (ArmourersMarca.marcado(s)) {
                    String item = ArmourersMarca.item(s);
                    // A marked stack whose mark has no item id still counts as ours, under the
                    // placeholder "?".
                    lista.add(ArmourersPlano.Vaga.nossa(item == null ? "?" : item,
                            ArmourersMarca.dono(s)));
                } else {
                    lista.add(ArmourersPlano.Vaga.ALHEIA);
                }
            }
            out.put(tipo.name(), lista);
        }
        return out;
    }

    /**
     * Aplica as mudanças do plano no wardrobe e devolve uma cópia do que cada
     * vaga alterada tinha antes, chaveada por {@code [ordinal do tipo, índice]}.
     */
    static Map<int[], ItemStack> aplicar(SkinWardrobe wardrobe, Cosmetics.Catalog catalog,
                                         ArmourersPlano.Resultado plano, UUID dono) {
        // Array keys compare by identity, so these entries can only be iterated, never looked up
        // with a fresh array.
        Map<int[], ItemStack> antes = new LinkedHashMap<>();
        for (ArmourersPlano.Mudanca mudanca : plano.mudancas()) {
            SkinSlotType tipo = SkinSlotType.valueOf(mudanca.tipo());
            ItemStack novo = ItemStack.f_41583_;
            if (mudanca.item() != null) {
                Peca peca = Peca.of(catalog.items().get(mudanca.item()));
                if (peca == null) {
                    // A change whose item no longer resolves is skipped without a backup, so that
                    // slot keeps its contents.
                    continue;
                }
                novo = peca.criar(dono);
            }
            // Guarda o conteúdo anterior para o rollback.
            antes.put(new int[]{tipo.ordinal(), mudanca.indice()},
                    wardrobe.getItem(tipo, mudanca.indice()).m_41777_());
            wardrobe.setItem(tipo, mudanca.indice(), novo);
        }
        return antes;
    }

    @Override
    public Prepared prepare(UUID playerId, Cosmetics.Catalog catalog,
                            Cosmetics.Loadout before, Cosmetics.Loadout after) {
        ServerPlayer player = players.apply(playerId);
        if (player == null) {
            return Prepared.NONE;
        }
        SkinWardrobe wardrobe = SkinWardrobe.of(player);
        // This is computed before the null check, so a missing wardrobe fails only when the new
        // loadout actually wants workshop pieces.
        Map<String, String> quer = esperado(catalog, after);
        if (wardrobe == null) {
            if (quer.isEmpty()) {
                return Prepared.NONE;
            }
            throw new IllegalStateException("workshop_wardrobe_unavailable");
        }
        // Items wanted after the change that were not wanted before. Only these can abort the
        // commit for lack of a slot.
        Set<String> novas = new HashSet<>(quer.keySet());
        novas.removeAll(esperado(catalog, before).keySet());
        return new Prepared() {
            private Map<int[], ItemStack> antes = Map.of();

            @Override
            public void commit() {
                // The plan is built from the wardrobe as it stands at commit time, not as it was
                // during prepare.
                ArmourersPlano.Resultado plano = ArmourersPlano.planejar(
                        vagas(wardrobe), quer, playerId);
                // Só falha se uma peça NOVA ficou sem vaga.
                for (String item : plano.semVaga()) {
                    if (novas.contains(item)) {
                        throw new IllegalStateException("workshop_slot_full");
                    }
                }
                // This is assigned only after aplicar returns. Until then rollback has nothing to
                // restore and afterSave does not broadcast.
                antes = aplicar(wardrobe, catalog, plano, playerId);
            }

            @Override
            public void rollback() {
                // Devolve cada vaga alterada ao conteúdo anterior, pelo índice guardado.
                for (Map.Entry<int[], ItemStack> entry : antes.entrySet()) {
                    wardrobe.setItem(SkinSlotType.values()[entry.getKey()[0]],
                            entry.getKey()[1], entry.getValue().m_41777_());
                }
                if (!antes.isEmpty()) {
                    wardrobe.broadcast();
                }
                // Clearing this makes a second rollback, or an afterSave after rollback, do
                // nothing.
                antes = Map.of();
            }

            @Override
            public void afterSave() {
                // Propaga as mudanças do wardrobe.
                if (!antes.isEmpty()) {
                    wardrobe.broadcast();
                }
            }
        };
    }
}
