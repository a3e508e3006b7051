/*
 * Keeps a client-side map from player UUID to a small JSON record and turns each record into
 * badges for ChampionsTabBadgesApi. During client setup, selos is registered with that API; a
 * LinkageError from the call is ignored so setup continues. receber replaces the whole map with
 * what TabSelos.aplicar returns for the incoming JSON.
 */
package com.dragonminez.champions.mundo.cliente;

import com.dbchampions.core.api.ChampionsTabBadgesApi;
import com.dragonminez.champions.mundo.nucleo.TabSelos;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MundoTabCliente {

    private static final ResourceLocation SELO = tex("universo_selo");
    private static final Map<String, ResourceLocation> TEX = new HashMap<>();

    private static ResourceLocation tex(String nome) { return new ResourceLocation("dragonminez", "textures/gui/mundo/tab/" + nome + ".png"); }

    /**
     * Volatile and swapped wholesale rather than mutated, so the thread running selos reads either
     * the old or the new complete map.
     */
    private static volatile Map<UUID, JsonObject> dados = Map.of();

    private MundoTabCliente() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        e.enqueueWork(() -> {
            try { ChampionsTabBadgesApi.register(MundoTabCliente::selos); } catch (LinkageError ignored) {}
        });
    }

    public static void receber(String json) { dados = TabSelos.aplicar(dados, json); }

    /**
     * Returns an empty list for unknown players. Badges are added in the order universe, role,
     * faction. A u value from 1 to 12 becomes a glyph; any other value, including one that fails
     * to parse, gets the SELO texture labelled with the raw text. Only the three listed c values
     * add a glyph. When e is "herdeiro" a second glyph set is used, and a missing e counts as
     * "candidato". f adds a glyph only for "z" or "freeza".
     */
    static List<ChampionsTabBadgesApi.Badge> selos(UUID id) {
        JsonObject d = dados.get(id);
        if (d == null) return List.of();
        List<ChampionsTabBadgesApi.Badge> out = new ArrayList<>(3);
        if (d.has("u")) {
            int u = 0;
            try { u = Integer.parseInt(d.get("u").getAsString()); } catch (RuntimeException ignored) {}
            // universes 1..12 map to consecutive private-use font glyphs
            if (u >= 1 && u <= 12) out.add(ChampionsTabBadgesApi.Badge.glifo(String.valueOf((char) (0xE12F + u))));
            else out.add(new ChampionsTabBadgesApi.Badge(SELO, d.get("u").getAsString(), 0xFFE9FFF6));
        }
        if (d.has("c")) {
            String c = d.get("c").getAsString();
            String e = d.has("e") ? d.get("e").getAsString() : "candidato";
            if (c.equals("hakaishin") || c.equals("anjo") || c.equals("kaioshin")) {
                int base = "herdeiro".equals(e) ? 0xE141 : 0xE13E;
                out.add(ChampionsTabBadgesApi.Badge.glifo(String.valueOf((char) (base + (c.equals("hakaishin") ? 0 : c.equals("anjo") ? 1 : 2)))));
            }
        }
        if (d.has("f")) {
            String f = d.get("f").getAsString();
            if (f.equals("z") || f.equals("freeza")) out.add(ChampionsTabBadgesApi.Badge.glifo(f.equals("z") ? "\uE13C" : "\uE13D"));
        }
        return out;
    }
}
