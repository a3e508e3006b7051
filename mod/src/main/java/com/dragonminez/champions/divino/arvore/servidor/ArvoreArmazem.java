/*
 * Keeps each player's divine tree state per character, keyed by the character token in the
 * player's stats data, with an in-memory cache in front of the player's persistent tag. ler serves
 * from the cache or loads from the tag, and gravar updates both. esquecer and esquecerTudo only
 * drop cached entries, so the next ler reads the tag again. Each stored entry holds the state as
 * JSON plus its write time, and the oldest entries are evicted once a player has more than
 * MAX_PERSONAGENS characters saved.
 */
package com.dragonminez.champions.divino.arvore.servidor;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class ArvoreArmazem {

    private ArvoreArmazem() {}


    /**
     * Maps "uuid|token" to the state object; ler hands out this same instance and gravar replaces
     * it, so callers share it.
     */
    private static final Map<String, ArvoreEstado> CACHE = new ConcurrentHashMap<>();


    /**
     * Yields null for a null player, a missing capability, or any runtime or linkage failure
     * during the lookup, so every caller must handle null.
     */
    public static StatsData dados(ServerPlayer player) {
        try {
            return player == null ? null
                    : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    public static String token(ServerPlayer player) {
        StatsData d = dados(player);
        try {
            String t = d == null ? null : d.getPlayerQuestData().getRewardChoices().characterToken();
            // A blank token counts as no character: ler then returns null and gravar does nothing.
            return t == null || t.isBlank() ? null : t;
        } catch (RuntimeException e) {
            return null;
        }
    }


    public static ArvoreEstado ler(ServerPlayer player) {
        String token = token(player);
        if (token == null) return null;
        String k = chave(player, token);
        ArvoreEstado hit = CACHE.get(k);
        if (hit != null) return hit;
        // Reads without creating tags; when nothing is stored, lerDe gives an empty state, and
        // that empty state is cached too.
        ArvoreEstado lido = lerDe(raiz(player, false), token);
        CACHE.put(k, lido);
        return lido;
    }


    public static void gravar(ServerPlayer player, ArvoreEstado estado) {
        String token = token(player);
        if (token == null || estado == null) return;
        CACHE.put(chave(player, token), estado);
        gravarEm(raiz(player, true), token, estado, System.currentTimeMillis());
    }


    public static void esquecer(UUID uuid) {
        if (uuid == null) return;
        String prefixo = uuid + "|";
        CACHE.keySet().removeIf(k -> k.startsWith(prefixo));
    }


    public static void esquecerTudo() {
        CACHE.clear();
    }



    public static final String RAIZ = "dmz_arvore_divina";


    public static final int MAX_PERSONAGENS = 32;

    // Chave do cache: UUID do jogador + token do personagem.
    private static String chave(ServerPlayer player, String token) {
        return String.valueOf(player.m_20148_()) + "|" + token;
    }

    /**
     * Walks PlayerPersisted, then RAIZ, in the player's persistent data. With criar it adds each
     * missing level as an empty tag; without it, it returns null at the first missing level.
     */
    private static CompoundTag raiz(ServerPlayer player, boolean criar) {
        CompoundTag persistented = player.getPersistentData();
        if (!persistented.m_128425_("PlayerPersisted", 10)) {
            if (!criar) return null;
            persistented.m_128365_("PlayerPersisted", new CompoundTag());
        }
        CompoundTag persisted = persistented.m_128469_("PlayerPersisted");
        if (!persisted.m_128425_(RAIZ, 10)) {
            if (!criar) return null;
            persisted.m_128365_(RAIZ, new CompoundTag());
        }
        return persisted.m_128469_(RAIZ);
    }







    static ArvoreEstado lerDe(CompoundTag raiz, String token) {
        if (raiz == null || token == null || !raiz.m_128425_(token, 10)) {
            return new ArvoreEstado();
        }
        return ArvoreEstado.deJson(raiz.m_128469_(token).m_128461_("j"));
    }







    static void gravarEm(CompoundTag raiz, String token, ArvoreEstado estado, long agora) {
        if (raiz == null || token == null || estado == null) return;
        CompoundTag entrada = new CompoundTag();
        entrada.m_128359_("j", estado.paraJson());
        entrada.m_128356_("t", agora);
        raiz.m_128365_(token, entrada);

        // Acima do limite, descarta o personagem gravado há mais tempo (nunca o atual).
        while (raiz.m_128431_().size() > MAX_PERSONAGENS) {
            String maisAntigo = null;
            long menor = Long.MAX_VALUE;
            for (String outro : (Set<String>) (Set) raiz.m_128431_()) {
                if (outro.equals(token)) continue;
                long t = raiz.m_128469_(outro).m_128454_("t");
                if (t < menor) { menor = t; maisAntigo = outro; }
            }
            if (maisAntigo == null) break;
            raiz.m_128473_(maisAntigo);
        }
    }
}
