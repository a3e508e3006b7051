/*
 * Registers one instance of this mechanic with BossesServico under BOSS_ID when the server is
 * about to start, then keeps one LeviataLuta per fight front. Lifecycle callbacks (birth, body
 * swap, tick, phase change, strike) go through luta(), which creates the fight on first use or
 * moves it onto a new body. The strike check, player actions and the damage filter only look up an
 * existing fight and fall back to a neutral answer when there is none. aoRemover drops the map
 * entry and closes the fight.
 */
package com.dragonminez.champions.bosses.leviata;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.servidor.BossMecanica;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;

import java.math.BigDecimal;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Dono das lutas do leviatã. <b>Uma luta por frente</b>, chaveada pela identidade da frente.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class LeviataMecanica implements BossMecanica {

    public static final String BOSS_ID = "leviata";

    /** Liga a telemetria de depuração ({@code -Ddragonminez.bosses.leviata.log=true}). */
    static final boolean LOG = Boolean.getBoolean("dragonminez.bosses.leviata.log");

    @SubscribeEvent
    public static void subir(ServerAboutToStartEvent evento) {
        // A new instance is made on each server start, so the fight map starts empty each time.
        BossesServico.mecanica(BOSS_ID, new LeviataMecanica());
    }

    /**
     * Keyed by reference, so two fronts that compare equal still get separate fights; an entry
     * lives until aoRemover takes it out.
     */
    private final Map<EventoBoss.Frente, LeviataLuta> lutas = new IdentityHashMap<>();

    /** Acha (criando) a luta desta frente; re-encaixa no corpo novo quando ele muda. */
    private LeviataLuta luta(EventoBoss evento, EventoBoss.Frente frente) {
        // Any other body type yields null, and each caller then skips the fight.
        if (!(frente.corpo instanceof LeviataCorpoEntity corpo)) return null;

        LeviataLuta luta = lutas.get(frente);
        if (luta == null) {
            luta = new LeviataLuta(evento, frente, corpo);
            lutas.put(frente, luta);
        } else if (luta.corpo != corpo) {
            // se a luta não aceita o corpo novo, ela é encerrada e recriada
            if (!luta.trocarCorpo(corpo)) {
                // The old fight is closed as a non-victory before its replacement takes the same
                // key.
                luta.aoRemover(false);
                luta = new LeviataLuta(evento, frente, corpo);
                lutas.put(frente, luta);
            }
        }
        return luta;
    }

    @Override
    public void aoTrocarCorpo(EventoBoss evento, EventoBoss.Frente frente, LivingEntity velho) {
        // With the switch off, this method, aoNascer and passo do nothing; aoFaseBarra and aoGolpe
        // below do not check the switch.
        if (!BossesChave.ligada()) return;
        luta(evento, frente);
    }

    @Override
    public void aoNascer(EventoBoss evento, EventoBoss.Frente frente) {
        if (!BossesChave.ligada()) return;
        luta(evento, frente);
    }

    @Override
    public void passo(EventoBoss evento, EventoBoss.Frente frente, long agoraMs) {
        if (!BossesChave.ligada()) return;
        LeviataLuta luta = luta(evento, frente);
        if (luta != null) luta.passo(agoraMs);
    }

    @Override
    public void aoFaseBarra(EventoBoss evento, EventoBoss.Frente frente, int faseDe, int fasePara) {
        LeviataLuta luta = luta(evento, frente);
        if (luta != null) luta.aoFase(faseDe, fasePara);
    }

    @Override
    public boolean podeGolpear(EventoBoss evento, EventoBoss.Frente frente, long agoraMs) {
        // A plain lookup, so asking never creates a fight; with no fight the strike is allowed.
        LeviataLuta luta = lutas.get(frente);
        return luta == null || luta.podeGolpear(agoraMs);
    }

    @Override
    public void aoGolpe(EventoBoss evento, EventoBoss.Frente frente, String golpeId, String etapa) {
        LeviataLuta luta = luta(evento, frente);
        // The time passed on comes from the system clock, since this callback receives none.
        if (luta != null) luta.aoGolpe(golpeId, etapa, System.currentTimeMillis());
    }

    @Override
    public void aoAcaoJogador(EventoBoss evento, EventoBoss.Frente frente, ServerPlayer jogador,
                              String acao, long agoraMs) {
        LeviataLuta luta = lutas.get(frente);
        // Only the dash action is forwarded; any other action string is ignored.
        if (luta != null && "dash".equals(acao)) luta.dash(jogador, agoraMs);
    }

    @Override
    public double filtroGolpe(EventoBoss evento, EventoBoss.Frente frente, LivingEntity atacante,
                              BigDecimal bruto, String habilidade, DamageSource fonte) {
        LeviataLuta luta = lutas.get(frente);
        return luta == null ? 1D : luta.filtro(atacante, habilidade, fonte);
    }

    @Override
    public void aoRemover(EventoBoss evento, EventoBoss.Frente frente, boolean vitoria) {
        // The entry is removed before the fight is closed, so a later callback for this front
        // starts a fresh fight.
        LeviataLuta luta = lutas.remove(frente);
        if (luta != null) luta.aoRemover(vitoria);
    }
}
