/*
 * Keeps a client-side view of the player's techniques, read from StatsData at most once per 200
 * ms. slots() and tecnica() trigger the read, which builds an 8-entry equipped grid, a map of
 * learned divine-tree or ultimate techniques, and 4 shortcut labels. Ids missing from the map are
 * built on demand and added to a copy of it. A failed read keeps the previous result, while null
 * stats reset everything.
 */
package com.dragonminez.champions.sagarof.cliente.jogo;

import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.sagarof.cliente.ultimates.EquiparPintor;
import com.dragonminez.champions.sagarof.cliente.ultimates.PalcoPintor;
import com.dragonminez.champions.sagarof.cliente.ultimates.UltimatesVista;
import com.dragonminez.champions.ultimates.divinas.UltimatesDivinas;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.C2S.EquipTechniqueC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.StrikeAttackData;
import com.dragonminez.common.stats.techniques.TechniqueData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Tecnicas do jogador lidas do StatsData. */
@OnlyIn(Dist.CLIENT)
final class TecnicasJogo {

    private TecnicasJogo() {
    }

    /**
     * Always replaced as a whole, never changed in place, so a map already handed out stays
     * stable.
     */
    private static Map<String, UltimatesVista.Tecnica> minhas = Map.of();
    private static EquiparPintor.Slots slots = EquiparPintor.Slots.NENHUM;
    /**
     * -1 means no read yet, which forces the next ler to read.
     */
    private static long lidoMs = -1;

    static void limpar() {
        minhas = Map.of();
        slots = EquiparPintor.Slots.NENHUM;
        lidoMs = -1;
    }

    static void reler() {
        lidoMs = -1;
    }

    static EquiparPintor.Slots slots() {
        ler();
        return slots;
    }

    static UltimatesVista.Tecnica tecnica(String id) {
        ler();
        UltimatesVista.Tecnica vista = minhas.get(id);
        if (vista == null) {
            // A missing id is built with no data, so it shows as not learned with slot -1; it
            // stays until the next read replaces the map.
            vista = montar(id, null, -1);
            Map<String, UltimatesVista.Tecnica> nova = new HashMap<>(minhas);
            nova.put(id, vista);
            minhas = nova;
        }
        return vista;
    }

    /** Envia o pedido de equipar pelo packet existente. */
    static void equipar(String id, int vaga) {
        NetworkHandler.sendToServer(new EquipTechniqueC2S(vaga, id));
    }

    private static void ler() {
        long agora = SagaUiCliente.agora();
        // Throttle: a read within 200 ms of the last one is skipped.
        if (lidoMs >= 0 && agora - lidoMs < 200) return;
        lidoMs = agora;
        try {
            StatsData dados = JogadorSaga.stats();
            if (dados == null) {
                limpar();
                // Set again because limpar sets it back to -1; without this line the throttle
                // would stop applying while stats are null.
                lidoMs = agora;
                return;
            }
            Map<String, TechniqueData> aprendidas =
                    dados.getTechniques().getUnlockedTechniques();
            String[] equipadas = dados.getTechniques().getEquippedSlots();

            List<EquiparPintor.Slot> grade = new ArrayList<>(8);
            Map<String, Integer> vaga = new HashMap<>();
            for (int i = 0; i < 8; i++) {
                // A null array, a short array or a null entry counts as an empty slot.
                String id = equipadas != null && i < equipadas.length && equipadas[i] != null
                        ? equipadas[i] : "";
                TechniqueData dado = id.isEmpty() ? null : aprendidas.get(id);
                grade.add(id.isEmpty() ? EquiparPintor.Slot.VAZIO
                        : new EquiparPintor.Slot(id, nome(id, dado), ChampionsUltimateAttacks.isUltimate(id)));
                // A technique equipped in several slots keeps its lowest index.
                if (!id.isEmpty()) vaga.putIfAbsent(id, i);
            }

            Map<String, UltimatesVista.Tecnica> tecnicas = new HashMap<>();
            for (var e : aprendidas.entrySet()) {
                // Only divine-tree or ultimate techniques are kept.
                if (!UltimatesDivinas.daArvoreDivina(e.getKey())
                        && !ChampionsUltimateAttacks.isUltimate(e.getKey())) continue;
                tecnicas.put(e.getKey(), montar(e.getKey(), e.getValue(), vaga.getOrDefault(e.getKey(), -1)));
            }
            List<String> atalhos = new ArrayList<>(4);
            // Four shortcut labels; slots without a key binding get "".
            for (int i = 0; i < 4; i++)
                atalhos.add(i < KeyBinds.TECHNIQUE_SLOTS.length
                        ? TextosJogo.curta(KeyBinds.TECHNIQUE_SLOTS[i]) : "");
            // Both fields are assigned only after every step succeeds, so an exception leaves the
            // earlier read intact.
            minhas = tecnicas;
            slots = new EquiparPintor.Slots(List.copyOf(grade), List.copyOf(atalhos));
        } catch (RuntimeException | LinkageError ignorado) {
            // Mantem a ultima leitura valida.
        }
    }

    private static UltimatesVista.Tecnica montar(String id, TechniqueData aprendida, int vaga) {
        boolean ok = aprendida != null;
        // Falls back from the learned data to REGISTRY and then to STRIKE_REGISTRY; if none has
        // the id, the cooldown is 0.
        TechniqueData dados = aprendida != null ? aprendida : PredefinedTechniques.REGISTRY.get(id);
        if (dados == null) dados = PredefinedTechniques.STRIKE_REGISTRY.get(id);
        int cd = dados instanceof KiAttackData kiAtaque ? kiAtaque.getActualCooldown()
                : dados instanceof StrikeAttackData golpe ? golpe.getActualCooldown() : 0;
        return new UltimatesVista.Tecnica(ok, vaga, familia(id),
                ChampionsUltimateAttacks.isUltimate(id) || UltimatesDivinas.daArvoreDivina(id) ? 5 : 0,
                Math.round(cd / 2.0) / 10.0);
    }

    private static String familia(String id) {
        var referencia = ChampionsUltimateAttacks.definition(id);
        // The divine lookup happens only when there is no combat definition; the lowercased family
        // is kept only if PalcoPintor lists it.
        var divina = referencia == null ? UltimatesDivinas.porId(id) : null;
        String familia = referencia != null ? referencia.family().name()
                : divina == null ? "" : divina.family();
        familia = familia.toLowerCase(Locale.ROOT);
        return PalcoPintor.FAMILIAS.contains(familia) ? familia : "";
    }

    private static String nome(String id, TechniqueData dados) {
        // Ids ending in "_ultimate" are tried first by their stem under the divine name key.
        String divino = id.endsWith("_ultimate")
                ? id.substring(0, id.length() - "_ultimate".length()) : "";
        var jogo = TextosJogo.JOGO;
        String traduzido = divino.isEmpty() ? "" : jogo.primeira(
                "ultimates_divinas." + divino + ".nome");
        if (!traduzido.isEmpty()) return traduzido;
        String nome = dados != null && dados.getName() != null ? dados.getName() : id;
        // Names that look like technique or gui translation keys are translated; others are shown
        // as they are.
        return nome.startsWith("technique.") || nome.startsWith("gui.")
                ? I18n.m_118938_(nome) : nome;
    }
}
