/*
 * Keeps each account's bestiary as SavedData in the server's level storage. Each account maps
 * canonical species ids to an entry holding the first-seen time, sighting and kill counters and a
 * revealed flag. Sightings and kills go through atualizar, which canonicalises the id and creates
 * entries on demand. bloco turns the map into JSON for callers, and ler and m_7176_ convert it
 * from and to NBT.
 */
package com.dragonminez.champions.fauna.espaco.bestiario;

import com.dragonminez.champions.fauna.espaco.EspecieDef;
import com.dragonminez.champions.fauna.espaco.Especies;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

final class FaunaBestiarioDados extends SavedData {
    private static final String ARQUIVO = "dragonminez_fauna_bestiario";
    /**
     * Keys are account UUIDs. Inner keys are always canonical ids, so "remador_filhote" never
     * appears here.
     */
    private final Map<UUID, Map<String, Ficha>> contas = new HashMap<>();

    private static final class Ficha {
        long primeiraMs, vistas, abatidas;
        boolean revelado;
    }

    /**
     * Builds the store through ler from the file named ARQUIVO, or as a new empty store, and the
     * storage returns its cached instance on later calls.
     */
    static FaunaBestiarioDados de(MinecraftServer servidor) {
        DimensionDataStorage storage = servidor.m_129783_().m_8895_();
        return storage.m_164861_(FaunaBestiarioDados::ler, FaunaBestiarioDados::new, ARQUIVO);
    }

    /**
     * Returns true only when the entry had neither sightings nor kills before this call, so a
     * species first met by killing it never later counts as a new sighting. The counter stops at
     * Long.MAX_VALUE instead of wrapping negative.
     */
    boolean ver(UUID conta, String especie, long agora, boolean revelou) {
        Ficha ficha = atualizar(conta, especie, agora, revelou);
        if (ficha == null) return false;
        boolean primeira = ficha.vistas == 0 && ficha.abatidas == 0;
        if (ficha.vistas < Long.MAX_VALUE) ficha.vistas++;
        m_77762_();
        return primeira;
    }

    /**
     * Returns false only when atualizar refuses the species. Otherwise it bumps the kill counter,
     * which also stops at the maximum.
     */
    boolean abater(UUID conta, String especie, long agora) {
        Ficha ficha = atualizar(conta, especie, agora, false);
        if (ficha == null) return false;
        if (ficha.abatidas < Long.MAX_VALUE) ficha.abatidas++;
        m_77762_();
        return true;
    }

    /**
     * Returns null for unknown ids, and for "engodo" unless this call reveals it or it was
     * revealed earlier, so a hidden lure never gains an entry. primeiraMs is set once on creation,
     * and the revealed flag stays set once raised.
     */
    private Ficha atualizar(UUID conta, String especie, long agora, boolean revelou) {
        String id = canonico(especie);
        if (id.isEmpty()) return null;
        Map<String, Ficha> fichas = contas.computeIfAbsent(conta, ignorada -> new HashMap<>());
        Ficha ficha = fichas.get(id);
        if ("engodo".equals(id) && !revelou && (ficha == null || !ficha.revelado)) return null;
        if (ficha == null) {
            ficha = new Ficha();
            ficha.primeiraMs = agora;
            fichas.put(id, ficha);
        }
        ficha.revelado |= revelou;
        return ficha;
    }

    /**
     * Complete means every species except REMADOR_FILHOTE has an entry, so an unrevealed lure
     * blocks completion. An account with no entries is never complete.
     */
    boolean completo(UUID conta) {
        Map<String, Ficha> fichas = contas.get(conta);
        if (fichas == null) return false;
        for (EspecieDef especie : Especies.todas()) {
            if (especie != Especies.REMADOR_FILHOTE && !fichas.containsKey(especie.id())) return false;
        }
        return true;
    }

    /**
     * Builds agoraMs, especies and an optional selecionada, listing species in Especies.todas
     * order. REMADOR_FILHOTE is always skipped because its id is canonicalised away on write. An
     * unrevealed lure stays hidden from both the list and the selection, and the selection is
     * echoed only when the account has a visible entry for it.
     */
    JsonObject bloco(UUID conta, String selecionada, long agora) {
        Map<String, Ficha> fichas = contas.getOrDefault(conta, Map.of());
        JsonObject bloco = new JsonObject();
        bloco.addProperty("agoraMs", agora);
        JsonArray especies = new JsonArray();
        for (EspecieDef especie : Especies.todas()) {
            String id = especie.id();
            Ficha ficha = fichas.get(id);
            if (ficha == null || "engodo".equals(id) && !ficha.revelado) continue;
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("vista", true);
            item.addProperty("vistas", ficha.vistas);
            item.addProperty("abatidas", ficha.abatidas);
            item.addProperty("primeiraMs", ficha.primeiraMs);
            if ("engodo".equals(id)) item.addProperty("revelado", true);
            especies.add(item);
        }
        bloco.add("especies", especies);
        String id = canonico(selecionada);
        Ficha ficha = fichas.get(id);
        if (ficha != null && (!"engodo".equals(id) || ficha.revelado))
            bloco.addProperty("selecionada", id);
        return bloco;
    }

    /**
     * Maps null or blank ids to "", the juvenile rower to "remador", and ids unknown to Especies
     * to "". The empty string is the "no species" marker used by every caller above.
     */
    private static String canonico(String id) {
        if (id == null || id.isBlank()) return "";
        if ("remador_filhote".equals(id)) return "remador";
        return Especies.porId(id) == null ? "" : id;
    }

    static FaunaBestiarioDados ler(CompoundTag raiz) {
        FaunaBestiarioDados dados = new FaunaBestiarioDados();
        // Type 10 selects the compound-tag elements of the list.
        ListTag entradas = raiz.m_128437_("contas", 10);
        for (int i = 0; i < entradas.size(); i++) {
            CompoundTag entrada = entradas.m_128728_(i);
            // Entries without an account id are skipped.
            if (!entrada.m_128403_("conta")) continue;
            Map<String, Ficha> fichas = new HashMap<>();
            CompoundTag salvas = entrada.m_128469_("especies");
            for (String id : salvas.m_128431_()) {
                // Saved ids that are not canonical, such as the juvenile rower or species no
                // longer known, are dropped on load.
                if (!id.equals(canonico(id))) continue;
                CompoundTag salva = salvas.m_128469_(id);
                Ficha ficha = new Ficha();
                // Negative stored values are clamped to zero.
                ficha.vistas = Math.max(0L, salva.m_128454_("vistas"));
                ficha.abatidas = Math.max(0L, salva.m_128454_("abatidas"));
                ficha.primeiraMs = Math.max(0L, salva.m_128454_("primeiraMs"));
                ficha.revelado = salva.m_128471_("revelado");
                fichas.put(id, ficha);
            }
            dados.contas.put(entrada.m_128342_("conta"), fichas);
        }
        return dados;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag raiz) {
        ListTag entradas = new ListTag();
        contas.forEach((conta, fichas) -> {
            CompoundTag entrada = new CompoundTag();
            entrada.m_128362_("conta", conta);
            CompoundTag especies = new CompoundTag();
            fichas.forEach((id, ficha) -> {
                CompoundTag salva = new CompoundTag();
                salva.m_128356_("vistas", ficha.vistas);
                salva.m_128356_("abatidas", ficha.abatidas);
                salva.m_128356_("primeiraMs", ficha.primeiraMs);
                salva.m_128379_("revelado", ficha.revelado);
                especies.m_128365_(id, salva);
            });
            entrada.m_128365_("especies", especies);
            entradas.add(entrada);
        });
        raiz.m_128365_("contas", entradas);
        return raiz;
    }
}
