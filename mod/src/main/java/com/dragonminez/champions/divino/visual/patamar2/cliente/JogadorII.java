/*
 * Client-side queries about a player's second-tier divine form and the synced visual state for it.
 * formaDe returns the race's FormaII only when the visual part, RecorteII and the race's part
 * switch are on and the active form matches it. lado classifies the active form. estado, valores
 * and degrau read the packet synced for an entity, and degrau falls back to the local player's own
 * state. The last two methods read the user config and return a default if reading throws.
 */
package com.dragonminez.champions.divino.visual.patamar2.cliente;

import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.cliente.DivinoCliente;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.rede.PacoteEstado;
import com.dragonminez.champions.divino.rede.PacoteVisivel;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;
import com.dragonminez.champions.divino.visual.patamar2.logica.RecorteDef;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public final class JogadorII {

    private JogadorII() {
    }

    /**
     * Both overloads repeat the switch checks, so either can be called directly.
     */
    @Nullable
    public static FormaII formaDe(@Nullable Player player, VisualConfig.Parte parte) {
        if (player == null || !VisualDivino.ligado(parte) || !RecorteII.ligado()) {
            return null;
        }
        return formaDe(StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null), parte);
    }

    @Nullable
    public static FormaII formaDe(@Nullable StatsData data, VisualConfig.Parte parte) {
        if (data == null || !VisualDivino.ligado(parte) || !RecorteII.ligado()) {
            return null;
        }
        Character c = data.getCharacter();
        if (c == null || !c.hasActiveForm()) {
            return null;
        }
        FormaII forma = FormaII.daRaca(DivinoFormas.racaDe(data));
        if (forma == null || !forma.ehForma(c.getActiveFormGroup(), c.getActiveForm())) {
            return null;
        }
        // The per-race switch for this part is checked last, once the form is known.
        return VisualDivino.ligado(parte, forma.raca) ? forma : null;
    }

    // 0 = no divine form, 1 = the race's first divine form, 2 = its second-tier form
    public static int lado(@Nullable StatsData data) {
        if (data == null) {
            return 0;
        }
        Character c = data.getCharacter();
        if (c == null || !c.hasActiveForm()) {
            return 0;
        }
        RacaDivina raca = DivinoFormas.racaDe(data);
        if (raca == null) {
            return 0;
        }
        if (raca.ehForma(c.getActiveFormGroup(), c.getActiveForm())) {
            return 1;
        }
        FormaII forma = FormaII.daRaca(raca);
        return forma != null && forma.ehForma(c.getActiveFormGroup(), c.getActiveForm())
            ? 2 : 0;
    }

    /**
     * Only an active packet with esquema 2 for this same race counts; a null raca gives null
     * without any lookup.
     */
    @Nullable
    public static PacoteVisivel estado(int entityId, RacaDivina raca) {
        DivinoCliente.EstadoVisivel vis = raca == null ? null : DivinoCliente.visivelDe(entityId);
        PacoteVisivel pacote = vis == null ? null : vis.pacote();
        if (pacote == null || !pacote.ativo()
            || pacote.esquema() != 2
            || !raca.id.equals(pacote.raca())) {
            return null;
        }
        return pacote;
    }

    @Nullable
    public static int[] valores(int entityId, RacaDivina raca) {
        PacoteVisivel pacote = estado(entityId, raca);
        return pacote == null ? null : pacote.valores();
    }

    /**
     * Index 7 of the synced values holds the raw stage, mapped through RecorteDef.degrau. The
     * result is 0 when neither the packet nor the local state applies.
     */
    public static int degrau(int entityId, RacaDivina raca) {
        int[] valores = valores(entityId, raca);
        if (valores != null && valores.length > 7) {
            return RecorteDef.degrau(valores[7]);
        }

        // The local player falls back to its own transformation state
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_19879_() == entityId) {
            PacoteEstado estado = DivinoCliente.atual();
            if (estado != null && estado.troca() != null
                && raca != null && raca.id.equals(estado.raca())) {
                return RecorteDef.degrau(estado.troca().degrau());
            }
        }
        return 0;
    }

    /**
     * Any failure reading the user config, including a linkage error, counts as reduced motion
     * being off.
     */
    public static boolean reduzido() {
        try {
            return ConfigManager.getUserConfig().isChampionsReducedMotion();
        } catch (RuntimeException | LinkageError ignorada) {
            return false;
        }
    }

    /**
     * Defaults to true on failure, while a null setting counts as false through
     * Boolean.TRUE.equals.
     */
    public static boolean efeitosDeTela() {
        try {
            return Boolean.TRUE.equals(ConfigManager.getUserConfig().getCinematicScreenEffects());
        } catch (RuntimeException | LinkageError ignorada) {
            return true;
        }
    }
}
