/*
 * Gatekeeper for Armourer's Workshop integration: caches whether version 2.1.4 is loaded before
 * installing the miniature thumbnail, and answers hiding hooks from CosmeticosVisibilidade,
 * reporting any failure through CosmeticosGanchos.falhou and then answering false so the other
 * mod's rendering is left unchanged.
 */
package com.dragonminez.champions.cosmeticos.client;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.ModList;

public final class ArmourersCosmeticosCliente {

    /**
     * Null until the first aw214 call; afterwards holds the cached answer, including a false
     * caused by an exception.
     */
    private static Boolean versaoCache;

    private ArmourersCosmeticosCliente() {
    }

    // Only Armourer's Workshop 2.1.4 is supported; the result is cached after the first lookup.
    static boolean aw214() {
        Boolean ok = versaoCache;
        if (ok == null) {
            try {
                // An absent ModList or missing mod container yields false; the version must equal
                // the string exactly.
                ok = ModList.get() != null && ModList.get().getModContainerById("armourers_workshop")
                        .map(c -> "2.1.4".equals(((Object) c.getModInfo().getVersion()).toString()))
                        .orElse(false);
            } catch (RuntimeException e) {
                ok = false;
            }
            versaoCache = ok;
        }
        return ok;
    }

    public static boolean ocultaCamada(Entity e, float partial) {
        // Returns false for non-players and when CosmeticosGanchos.core() is off; only then is the
        // body-hidden check consulted.
        if (e instanceof AbstractClientPlayer p && CosmeticosGanchos.core())
            try {
                return CosmeticosVisibilidade.corpoOculto(p, partial);
            } catch (RuntimeException | LinkageError erro) {
                CosmeticosGanchos.falhou("aw.ocultaCamada", erro);
                return false;
            }
        return false;
    }

    public static boolean escondeNaTransformacao(Entity e, String parte) {
        // Only parts named with a "wings.", "head." or "hat." prefix can be hidden during
        // transformation; null or other parts are always kept.
        if (parte == null
                || !(parte.startsWith("wings.") || parte.startsWith("head.") || parte.startsWith("hat.")))
            return false;
        if (!(e instanceof AbstractClientPlayer p) || !CosmeticosGanchos.core())
            return false;
        try {
            return CosmeticosVisibilidade.emTransformacao(p);
        } catch (RuntimeException | LinkageError erro) {
            CosmeticosGanchos.falhou("aw.escondeNaTransformacao", erro);
            return false;
        }
    }

    static void instalar() {
        if (!aw214()) return;
        ArmourersMiniatura.instalar();
    }
}
