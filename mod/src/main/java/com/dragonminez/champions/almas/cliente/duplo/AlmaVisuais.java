/*
 * Tracks the latest presence packet for each author on the client and builds display-only fighter
 * entities from them. Normal presences and echo presences sit in separate maps: chegou sorts each
 * packet into one of them, and logging out clears both. The criar methods look up a presence,
 * check that its model and texture exist as resources, and then create and configure a
 * ChampionsNpcFighterEntity. They return null whenever any step fails.
 */
package com.dragonminez.champions.almas.cliente.duplo;

import com.dragonminez.champions.almas.rede.AlmaPresencaS2C;
import com.dragonminez.champions.client.ClientOnlyEntityIds;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.npc.ChampionsNpcFighterEntity;
import com.dragonminez.common.init.MainEntities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AlmaVisuais {
    private AlmaVisuais() {}

    /**
     * Normal presences keyed by author id. Only entries whose definicao is non-empty are kept.
     */
    private static final Map<Integer, AlmaPresencaS2C> POR_AUTOR = new HashMap<>();

    /**
     * Echo presences keyed by author id, holding the last echo received. They are removed only at
     * logout, never by an empty definicao.
     */
    private static final Map<Integer, AlmaPresencaS2C> ECOS = new HashMap<>();
    public static void chegou(AlmaPresencaS2C dados) {
        // Flag bit 2 marks an echo presence.
        if ((dados.flags() & 2) != 0) {
            ECOS.put(dados.autor(), dados);
            return;
        }
        // A normal presence with a null or empty definicao removes that author's entry. For
        // example, flags 0 with definicao "" clears the author.
        if (dados.definicao() == null || dados.definicao().isEmpty()) {
            POR_AUTOR.remove(dados.autor());
        } else {
            POR_AUTOR.put(dados.autor(), dados);
        }
    }

    public static Map<Integer, AlmaPresencaS2C> todos() {
        // Returns the live map itself, so later chegou calls show through to callers.
        return POR_AUTOR;
    }

    public static AlmaPresencaS2C de(int autor) {
        return POR_AUTOR.get(autor);
    }

    public static AlmaPresencaS2C ecoDe(int autor) {
        return ECOS.get(autor);
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        // Both maps are emptied so no presences carry over into the next connection.
        POR_AUTOR.clear();
        ECOS.clear();
    }

    public static boolean valido(String modelo, String textura) {
        // A null model or texture is treated as "" before being turned into a ResourceLocation.
        ResourceLocation m = ResourceLocation.m_135820_(modelo == null ? "" : modelo);
        ResourceLocation t = ResourceLocation.m_135820_(textura == null ? "" : textura);
        // Either string part containing "..", for example "textures/../x.png", is rejected before
        // any resource lookup.
        if (m == null || t == null || m.m_135815_().contains("..") || t.m_135815_().contains("..")) return false;
        if (!m.m_135815_().startsWith("geo/") || !t.m_135815_().startsWith("textures/")) return false;
        ResourceManager rm = Minecraft.m_91087_().m_91098_();
        // Both files must also exist in the client's resource manager, not just look well formed.
        return rm.m_213713_(m).isPresent() && rm.m_213713_(t).isPresent();
    }

    public static ChampionsNpcFighterEntity criar(ClientLevel nivel, int autor) {
        return criar(nivel, POR_AUTOR.get(autor));
    }

    public static ChampionsNpcFighterEntity criarEco(ClientLevel nivel, int autor, String tecnica) {
        AlmaPresencaS2C p = ECOS.get(autor);
        // Returns null if the author has no echo or the echo's definicao differs from the
        // requested technique.
        return (p == null || !p.definicao().equals(tecnica)) ? null : criar(nivel, p);
    }

    private static ChampionsNpcFighterEntity criar(ClientLevel nivel, AlmaPresencaS2C p) {
        // Invalid or missing resources stop here, before any entity is created.
        if (p == null || !valido(p.modelo(), p.textura())) return null;
        ChampionsNpcFighterEntity c;
        try {
            c = MainEntities.CHAMPIONS_NPC_FIGHTER.get().m_20615_(nivel);
        } catch (RuntimeException | LinkageError falha) {
            return null;
        }
        if (c == null) return null;

        // The id is assigned before the model and texture are set and before the entity's id is
        // passed to FightAnimator.manterSoCliente.
        ClientOnlyEntityIds.assign(c);
        c.setModelLocation(p.modelo());
        c.setTextureLocation(p.textura());

        c.m_21557_(true);
        c.m_20242_(true);
        c.m_20225_(true);
        c.m_6853_(true);

        c.m_20340_(false);
        c.f_19794_ = true;
        FightAnimator.manterSoCliente(c.m_19879_(), true);
        return c;
    }
}
