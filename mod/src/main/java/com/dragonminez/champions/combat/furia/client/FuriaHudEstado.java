package com.dragonminez.champions.combat.furia.client;

import com.dragonminez.champions.client.FusionClient;
import com.dragonminez.champions.combat.furia.FuriaControleRegras;
import com.dragonminez.champions.combat.furia.FuriaRegras;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.voo.client.VooCliente;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * A foto da Fúria que a HUD de combate desenha, reunida num lugar só.
 *
 * <p>A escolha da frase fica em {@link FuriaControleRegras#faseHud}; aqui mora só a ligação dela
 * com o estado vivo (Ki, fase, modo, tecla).
 */
public final class FuriaHudEstado {

    /** A janela, em ticks, em que a Fúria conta como recém-quebrada. */
    public static final float JANELA_QUEBROU = 26f;

    private FuriaHudEstado() {}

    /** O quadro da Fúria agora; cada barra decide como desenha o que aqui aparece. */
    public static Estado agora() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            // Outside a world there is no player or level, so the HUD gets the empty frame.
            if (mc.f_91074_ == null || mc.f_91073_ == null) return Estado.NADA;
            float agora = FightClock.now();
            FuriaCliente.Corpo c = FuriaCliente.corpoDaHud();
            FuriaCliente.Fase f = FuriaCliente.fase(c, agora);
            // It counts as broken from quebraEm up to, but not including, 26 ticks later. With
            // quebraEm at 100, ticks 100 to 125.9 count and 126 does not.
            boolean quebrou = c != null && agora >= c.quebraEm
                    && agora - c.quebraEm < JANELA_QUEBROU;
            // Clamped so an expired cooldown reads 0, which is what turns the cooldown flag off.
            float recargaTicks = c == null ? 0f : Math.max(0f, c.recargaAte - agora);
            double ki = ki();
            double kiMax = kiMax();
            // A mesma regra de Ki cheio de FuriaRegras.kiCheio.
            boolean kiCheio = kiCheio(ki, kiMax);
            boolean intencao = FuriaControle.intencao();
            // Com o boost do Vôo ligado, a intenção não conta para a fase da HUD.
            boolean boostBloqueia = intencao && VooCliente.boostLigado();
            FuriaControleRegras.FaseHud fase = FuriaControleRegras.faseHud(quebrou,
                    f == FuriaCliente.Fase.ROMPANTE, f == FuriaCliente.Fase.ATIVA,
                    f == FuriaCliente.Fase.CARGA, recargaTicks > 0f, kiCheio, intencao && !boostBloqueia);
            int restanteTicks = 0;
            float restante = 0f;
            if (c != null && fase == FuriaControleRegras.FaseHud.ATIVA) {
                // Rounded and floored at 0, so a phase that ended between ticks shows 0 instead of
                // a negative count.
                restanteTicks = Math.max(0, Math.round(c.ativaAte - agora));
                restante = FuriaCliente.restante();
            } else if (c != null && fase == FuriaControleRegras.FaseHud.ROMPANTE) {
                // For example, rompanteEm 200, rompanteTicks 40 and now 230 give fim 240, 10 ticks
                // left and 0.25 remaining.
                float fim = c.rompanteEm + c.rompanteTicks;
                restanteTicks = Math.max(0, Math.round(fim - agora));
                // The divisor is at least 1, so a zero length cannot divide by zero, and the
                // fraction stays within 0..1.
                restante = Math.max(0f, Math.min(1f, (fim - agora) / Math.max(1f, c.rompanteTicks)));
            }
            // The Ki share is 0 when kiMax is not positive and capped at 1, so 150 of 100 shows as
            // full.
            return new Estado(fase,
                    c == null ? 0f : c.progresso(agora), c != null && c.enchendo,
                    restanteTicks, restante,
                    Math.round(recargaTicks), FuriaCliente.recarga(),
                    kiMax > 0 ? (float) Math.max(0, Math.min(1, ki / kiMax)) : 0f,
                    FuriaControle.segurandoC(), FuriaControle.segurandoTecla(),
                    intencao, FuriaControle.modo(), FuriaControle.rotuloTecla(),
                    FuriaControle.semTecla(), boostBloqueia);
        } catch (RuntimeException | LinkageError ignored) {
            // Any failure while gathering state yields the empty frame, so the HUD still has
            // something to draw.
            return Estado.NADA;
        }
    }

    private static Player corpo() {
        // This uses the player FusionClient gives for the HUD when there is one. A null result or
        // a failure falls back to the local player.
        try { Player h = FusionClient.hudPlayer(); if (h != null) return h; }
        catch (RuntimeException | LinkageError ignored) {}
        return Minecraft.m_91087_().f_91074_;
    }

    private static double ki() {
        Player p = corpo();
        if (p == null) return 0d;
        // Without stats data this reads 0, the same as in kiMax, which leaves the Ki bar empty.
        return StatsProvider.get(StatsCapability.INSTANCE, p)
                .map(d -> (double) d.getResources().getCurrentEnergy()).orElse(0d);
    }

    private static double kiMax() {
        Player p = corpo();
        if (p == null) return 0d;
        return StatsProvider.get(StatsCapability.INSTANCE, p)
                .map(d -> (double) d.getMaxEnergy()).orElse(0d);
    }

    /**
     * Ki "cheio o suficiente" pra Fúria ligar, pela regra de {@link FuriaRegras#kiCheio} com a
     * configuração de combate (ou a padrão, se ela não puder ser lida).
     */
    static boolean kiCheio(double ki, double kiMax) {
        FuriaRegras.Entrada e = new FuriaRegras.Entrada();
        e.ki = ki;
        e.kiMax = kiMax;
        FuriaRegras.Config cfg;
        try { cfg = FuriaRegras.Config.de(ConfigManager.getCombatConfig().getFuria()); }
        catch (RuntimeException | LinkageError x) { cfg = FuriaRegras.Config.de(null); }
        return FuriaRegras.kiCheio(e, cfg);
    }

    /**
     * O que a HUD precisa desenhar da Fúria neste frame.
     *
     * @param fase          qual mensagem (se há alguma) — já decidida
     * @param progresso     progresso da carga
     * @param enchendo      se a carga está enchendo agora
     * @param restanteTicks os ticks que ainda faltam da fase ativa ou do rompante
     * @param restante      0..1 do quanto da fase ativa ou do rompante sobrou
     * @param recargaTicks  ticks de recarga que ainda faltam
     * @param recarga       progresso da recarga
     * @param ki            0..1 do Ki agora
     * @param segurandoC    se o C está segurado
     * @param segurandoTecla se a tecla da Fúria está segurada
     * @param intencao      se há intenção de ligar a Fúria
     * @param modo          como a Fúria é pedida
     * @param tecla         o nome da tecla da Fúria pronto pra pôr no texto
     * @param semTecla      se a tecla está sem atribuir
     * @param boostBloqueia se o boost do Vôo está impedindo a intenção
     */
    public record Estado(FuriaControleRegras.FaseHud fase, float progresso, boolean enchendo,
                         int restanteTicks, float restante, int recargaTicks, float recarga,
                         float ki, boolean segurandoC, boolean segurandoTecla, boolean intencao,
                         FuriaControleRegras.Modo modo,
                         Component tecla, boolean semTecla, boolean boostBloqueia) {

        /**
         * NORMAL phase, MANUAL mode, an empty label and semTecla true. This is the frame used
         * outside a world and after any failure.
         */
        public static final Estado NADA = new Estado(FuriaControleRegras.FaseHud.NORMAL, 0f, false,
                0, 0f, 0, 0f, 0f, false, false, false, FuriaControleRegras.Modo.MANUAL,
                Component.m_237119_(), true, false);
    }
}
