/*
 * Decides whether an ultimate, given by its id string, is switched off on the server, and through
 * recusa refuses its use and notifies the player. The public bloqueia gathers the live tree state
 * and configs and hands them to the package overload, which holds all the rules and takes its
 * inputs as arguments.
 */
package com.dragonminez.champions.divino.arvore.servidor;

import com.dragonminez.champions.divino.arvore.ArvoreDivinaIds;
import com.dragonminez.champions.divino.arvore.NoDivino;
import com.dragonminez.champions.divino.arvore.TipoNo;
import com.dragonminez.champions.ultimates.divinas.UltimatesDivinas;
import com.dragonminez.champions.ultimates.divinas.familias.ConfigUltimatesDivinas;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class UltimateDesligada {

    public static final String AVISO = "sagaui.ult.desligada.dica";

    private UltimateDesligada() { }

    public static boolean bloqueia(String ultimate) {
        try {
            return bloqueia(ultimate,
                    ArvoreDivinaServico.ligada(),
                    ArvoreConfig.servidor(),
                    ConfigUltimatesDivinas.get());
        } catch (RuntimeException | LinkageError exc) {
            // Any failure while reading the live state lets the ultimate through rather than
            // blocking it.
            return false;
        }
    }

    static boolean bloqueia(String ultimate, boolean ligada, ArvoreConfig config,
                            ConfigUltimatesDivinas.Valores ults) {
        if (ultimate == null || ultimate.isEmpty()) return false;

        // An id that UltimatesDivinas.normal recognizes is decided only by its own active flag in
        // the divine-ultimates config, ahead of every tree rule.
        if (UltimatesDivinas.normal(ultimate) != null) {
            return !ults.ativa(ultimate);
        }

        NoDivino dono = dono(ultimate, config);
        boolean divina = UltimatesDivinas.daArvoreDivina(ultimate);

        // Ids that no tree node owns and that are not from the divine tree are never blocked.
        if (dono == null && !divina) return false;

        // From here the ultimate belongs to the tree, so a tree that is off in the service or in
        // the config blocks it.
        if (!ligada || !config.ativa) return true;

        if (dono != null && !config.noAtivo(dono)) return true;

        // Example: tree on, owner node active and a divine id with ults.ativa false gives true; a
        // non-divine id with an active owner gives false.
        return divina && !ults.ativa(ultimate);
    }

    /**
     * Searches the native nodes, then the catalogue extras, for the first ULTIMATE node whose
     * configured ultimate equals the id, so a native node wins over an extra with the same id.
     */
    private static NoDivino dono(String ultimate, ArvoreConfig config) {
        List<NoDivino> ults = new ArrayList<>(ArvoreDivinaIds.nativos());
        ults.addAll(ArvoreCatalogo.extras());
        for (NoDivino n : ults) {
            if (n.tipo() == TipoNo.ULTIMATE && ultimate.equals(config.ultimateDe(n))) return n;
        }
        return null;
    }

    /**
     * Returns true when the gem's ultimate is blocked, after sending AVISO to the player if one is
     * given; a null player still gets true.
     */
    public static boolean recusa(ServerPlayer jogador, String gema) {
        if (!bloqueia(gema)) return false;
        if (jogador != null) {
            jogador.m_5661_(Component.m_237115_(AVISO), true);
        }
        return true;
    }
}
