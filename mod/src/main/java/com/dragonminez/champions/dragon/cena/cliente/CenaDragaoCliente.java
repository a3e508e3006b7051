package com.dragonminez.champions.dragon.cena.cliente;

import com.dragonminez.champions.dragon.cena.CenaDragaoRegras;
import com.dragonminez.common.quest.QuestObjective;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lado cliente das mensagens da cena do dragão (tipo {@link CenaDragaoRegras#TIPO}, separadas por
 * "etapa"): guarda a cena em curso (inicio/parou/adeus), a config enviada pelo servidor (cfg) e a
 * máscara da caça de cada missão (caca). Daqui saem o altar do rito do Porunga em curso e a dica do
 * objetivo DRAGON_SUMMON.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CenaDragaoCliente {

    private CenaDragaoCliente() {}

    /** A cena em curso, como o servidor a começou. */
    record Cena(String id, String dim, BlockPos centro, float yaw, String esferas, int seq) {}

    private static Cena cena;
    private static boolean cenas;
    private static boolean caca;
    private static final Map<String, Integer> MASCARAS = new LinkedHashMap<>();
    private static String ultimaCaca;

    /** Recebe uma mensagem do tipo 22. */
    public static void receber(JsonObject jo) {
        if (jo == null) return;
        switch (s(jo, "etapa")) {
            case "inicio" -> cena = new Cena(s(jo, "cena"), s(jo, "dim"),
                    new BlockPos(i(jo, "x"), i(jo, "y"), i(jo, "z")), (float) d(jo, "yaw"), s(jo, "esferas"),
                    i(jo, "seq"));
            // A stop or farewell only closes the scene it names, so a late packet of an old scene
            // does not close a newer one.
            case "parou", "adeus" -> {
                if (cena != null && cena.id().equals(s(jo, "cena"))) cena = null;
            }
            case "cfg" -> {
                cenas = b(jo, "cenas");
                caca = b(jo, "caca");
            }
            case "caca" -> {
                String quest = s(jo, "quest");
                if (quest.isEmpty()) return;
                MASCARAS.put(quest, i(jo, "m"));
                ultimaCaca = quest;
            }
            default -> { }
        }
    }

    /** Centro da cena do rito do Porunga em curso, ou null. */
    public static BlockPos ritoPorungaAltar() {
        Cena c = porunga();
        return c == null ? null : c.centro();
    }

    /** Dimensão da cena do rito do Porunga em curso, ou null. */
    public static String ritoPorungaDim() {
        Cena c = porunga();
        return c == null ? null : c.dim();
    }

    private static Cena porunga() {
        Cena c = cena;
        if (c == null) return null;
        CenaDragaoRegras.Roteiro r = CenaDragaoRegras.roteiro(c.id());
        return r != null && r.porunga() ? c : null;
    }

    /**
     * Dica do objetivo DRAGON_SUMMON durante a caça: quantas Esferas ainda faltam na última caça
     * enviada. null quando não há dica (a descrição padrão vale).
     */
    public static Component dica(QuestObjective objetivo) {
        if (objetivo == null || objetivo.getType() != QuestObjective.ObjectiveType.DRAGON_SUMMON) return null;
        if (!cenas || !caca || ultimaCaca == null) return null;
        Integer m = MASCARAS.get(ultimaCaca);
        if (m == null) return null;
        int faltam = CenaDragaoRegras.quantas(m);
        return faltam > 0 ? Component.m_237110_("dmz.cena.circulo.faltam", faltam) : null;
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        cena = null;
        cenas = false;
        caca = false;
        MASCARAS.clear();
        ultimaCaca = null;
    }

    private static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static int i(JsonObject o, String k) {
        JsonElement e = o.get(k);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsInt() : 0;
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    private static double d(JsonObject o, String k) {
        JsonElement e = o.get(k);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsDouble() : 0.0;
        } catch (RuntimeException ex) {
            return 0.0;
        }
    }

    private static boolean b(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }
}
