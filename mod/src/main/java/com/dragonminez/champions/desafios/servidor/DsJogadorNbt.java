/*
 * Keeps per-player challenge data inside the player's persistent data: scene ids already seen, a
 * short history of plan signatures for each system, and the best marks for each catalog. Every
 * public method starts from raiz, which finds the nested root and attaches each level under its
 * key when that key is not there yet. Callers therefore need no setup step and may call these
 * methods in any order. Readers build plain Java values from what is stored. Writers change a list
 * or compound and then store it back under the same key.
 */
package com.dragonminez.champions.desafios.servidor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Persistência por jogador em PlayerPersisted. Raiz DMZChampionsDesafios:
 *
 * <pre>
 * cenas             ListTag<String>   cenas de história já vistas
 * planos.<sistema>  ListTag<String>   assinaturas dos últimos 3 planos
 * recordes          Compound<catalogo> → {pontos,tempo,combo}
 * </pre>
 */
public final class DsJogadorNbt {
    public static final int PLANOS_GUARDADOS = 3;

    private DsJogadorNbt() {}

    private static CompoundTag raiz(Player p) {
        CompoundTag persist = p.getPersistentData().m_128469_("PlayerPersisted");
        if (!p.getPersistentData().m_128441_("PlayerPersisted")) {
            p.getPersistentData().m_128365_("PlayerPersisted", persist);
        }
        CompoundTag r = persist.m_128469_("DMZChampionsDesafios");
        if (!persist.m_128441_("DMZChampionsDesafios")) {
            persist.m_128365_("DMZChampionsDesafios", r);
        }
        return r;
    }

    // 8 = tipo de tag string
    public static boolean viu(ServerPlayer p, String cena) {
        // The lookup compares against a freshly built string tag, so a match depends on the scene
        // text being equal, not on it being the same object.
        return raiz(p).m_128437_("cenas", 8).contains(StringTag.m_129297_(cena));
    }

    public static void marcarVista(ServerPlayer p, String cena) {
        CompoundTag r = raiz(p);
        ListTag l = r.m_128437_("cenas", 8);
        // Checking first means a scene is stored once, however many times it is marked.
        if (!l.contains(StringTag.m_129297_(cena))) {
            l.add(StringTag.m_129297_(cena));
        }
        r.m_128365_("cenas", l);
    }

    public static List<String> planos(ServerPlayer p, String sistema) {
        List<String> out = new ArrayList<>();
        for (Tag t : raiz(p).m_128437_("planos." + sistema, 8)) {
            out.add(t.m_7916_());
        }
        return out;
    }

    /** Acrescenta e mantém só os últimos {@value #PLANOS_GUARDADOS} planos. */
    public static void guardarPlano(ServerPlayer p, String sistema, String assinatura) {
        CompoundTag r = raiz(p);
        ListTag l = r.m_128437_("planos." + sistema, 8);
        l.add(StringTag.m_129297_(assinatura));
        // The list stays oldest first. For example, with a limit of 3, appending d to [a, b, c]
        // gives [a, b, c, d]; dropping index 0 leaves [b, c, d].
        while (l.size() > PLANOS_GUARDADOS) {
            l.remove(0);
        }
        r.m_128365_("planos." + sistema, l);
    }

    public static int[] recorde(ServerPlayer p, String catalogo) {
        CompoundTag c = raiz(p).m_128469_("recordes").m_128469_(catalogo);
        return new int[]{c.m_128451_("pontos"), c.m_128451_("tempo"), c.m_128451_("combo")};
    }

    /** Atualiza o melhor de cada métrica (pontos ↑, tempo ↓, combo ↑); devolve se houve recorde novo. */
    public static boolean registrar(ServerPlayer p, String catalogo, int pontos, int tempo, int combo) {
        CompoundTag r = raiz(p);
        CompoundTag todos = r.m_128469_("recordes");
        CompoundTag c = todos.m_128469_(catalogo);
        boolean novo = false;
        if (pontos > c.m_128451_("pontos")) {
            c.m_128405_("pontos", pontos);
            novo = true;
        }
        // For time, lower is better. A stored value of zero or less counts as no record, and a
        // time of zero or less is never saved. For example, stored 0 and time 900 stores 900; then
        // 1200 leaves it unchanged, and 850 replaces it.
        if (tempo > 0 && (c.m_128451_("tempo") <= 0 || tempo < c.m_128451_("tempo"))) {
            c.m_128405_("tempo", tempo);
            novo = true;
        }
        if (combo > c.m_128451_("combo")) {
            c.m_128405_("combo", combo);
            novo = true;
        }
        // Both levels are written back under their keys, as raiz does for the root, so the updated
        // marks stay attached to the player data.
        todos.m_128365_(catalogo, c);
        r.m_128365_("recordes", todos);
        return novo;
    }
}
