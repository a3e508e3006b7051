/*
 * Runs the rift "god flame" boss phase: a `ChamaRegras` flame that burns down over real time and
 * is burned further by players' perfect actions and by posture breaks. Each tick converts elapsed
 * time to seconds for the rules, turns new per-player perfect counts into burns, and turns rule
 * events into sounds, cues, rhythm and window changes. State snapshots go out on every change and
 * at least every 20 ticks. Ending via victory or cancellation always stops the rhythm and sends a
 * single end cue.
 */
package com.dragonminez.champions.desafios.conteudo.chefe;

import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Sons;
import com.dragonminez.champions.desafios.tematicas.rift.ChamaRegras;
import com.dragonminez.champions.desafios.tematicas.rift.RiftConfig;
import com.dragonminez.champions.desafios.tematicas.rift.RiftCues;
import com.dragonminez.champions.desafios.tematicas.rift.RiftRelogio;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

final class RiftChamaDeus extends EventosFase.Evento {
    final RiftConfig.Chama cfg;
    final ChamaRegras regras;
    private final RiftRelogio relogio = new RiftRelogio();
    /**
     * Last seen perfect count per player, snapshotted in the constructor so only perfects earned
     * after the phase starts burn the flame.
     */
    private final Map<UUID, Integer> perfeitas = new HashMap<>();
    private int ultimaDeixa = -100;

    RiftChamaDeus(DiretorChefe c, RiftConfig.Chama cfg) {
        super(c, def());
        this.cfg = cfg;
        this.regras = new ChamaRegras(cfg);
        for (ServerPlayer p : l.h().jogadores())
            perfeitas.put(p.m_20148_(), ctx().pontuacao().de(p.m_20148_()).perfeitos);
        deixa();
    }

    private static ChefeDef.EventoDef def() {
        ChefeDef.EventoDef d = new ChefeDef.EventoDef();
        d.tipo = "rift_chama_deus";
        return d;
    }

    @Override
    boolean bloqueia() {
        return false;
    }

    /**
     * Damage reduction from the flame applies only while the phase runs and the boss is not
     * beaten.
     */
    double reducao() {
        return !fim && !l.vencido() ? regras.reducao() : 0.0;
    }

    @Override
    void tick() {
        t++;
        if (l.vencido()) {
            fim();
            return;
        }
        // Elapsed time from the rift clock, divided by 20 to get seconds, drives the flame's own
        // decay.
        double segundos = relogio.passo(RiftChefes.agoraReal()) / 20.0;
        tratar(regras.tick(segundos));

        for (ServerPlayer p : l.h().jogadores()) {
            int agora = ctx().pontuacao().de(p.m_20148_()).perfeitos;
            Integer antes = perfeitas.put(p.m_20148_(), agora);
            // A player with no snapshot is only recorded this tick, so joining mid-phase does not
            // count past perfects.
            if (antes == null) continue;
            // Each new perfect burns the flame once, but only while it still burns; e.g. three new
            // perfects where the second puts it out apply only two burns.
            for (int i = antes; i < agora && regras.arde(); i++) {
                ChamaRegras.Evento ev = regras.perfeita();
                queimou(cfg.queimaPerfeita());
                tratar(ev);
            }
        }

        RiftChefes.ritmo(l, regras.ritmo());

        // Refreshes the client snapshot at least every 20 ticks even when nothing happened.
        if (t - ultimaDeixa >= 20) deixa();
    }

    void posturaQuebrou() {
        if (fim || !regras.arde()) return;
        ChamaRegras.Evento ev = regras.postura();
        queimou(cfg.queimaPostura());
        tratar(ev);
    }

    /**
     * Zero or negative burns send nothing. Otherwise the burn is cued rounded to a tenth of a
     * second (2.345 → 2.3), followed by a fresh snapshot.
     */
    private void queimou(double segundos) {
        if (segundos <= 0) return;
        ctx().cue(RiftCues.de("chama_ev", v(), null, 10, 16742973, Deixas.json(
                "ev", "queimou", "s", Math.round(segundos * 10.0) / 10.0)));
        deixa();
    }

    /**
     * Only flame going out or relighting has effects; going out stops the rhythm and opens a
     * vulnerability window of `cfg.interior()` seconds.
     */
    private void tratar(ChamaRegras.Evento ev) {
        switch (ev) {
            case APAGOU -> {
                Sons.tocar(ctx(), v().m_20182_(), "dragonminez:ki_explosion_impact", 1.3f, 0.7f);
                ctx().cue(RiftCues.de("chama_ev", v(), null, 30, 16734780, Deixas.json(
                        "ev", "apagou", "s", cfg.interior())));
                l.h().anunciar("dsc.anuncio.chama_apagou", 3, "");
                RiftChefes.ritmo(l, false);
                RiftChefes.janela(l, cfg.interior());
                deixa();
            }
            case REACENDEU -> {
                Sons.tocar(ctx(), v().m_20182_(), "dragonminez:aura_start", 1.2f, 1.1f);
                ctx().cue(RiftCues.de("chama_ev", v(), null, 20, 16766282, Deixas.json(
                        "ev", "reacendeu", "s", Math.round(regras.max()))));
                deixa();
            }
            default -> {
            }
        }
    }

    /**
     * Sends flame state with fraction to thousandths and times to tenths, and resets the 20-tick
     * refresh timer.
     */
    private void deixa() {
        ultimaDeixa = t;
        ctx().cue(RiftCues.de("chama", v(), null, 30, 16742973, Deixas.json(
                "f", Math.round(regras.fracao() * 1000.0) / 1000.0,
                "r", Math.round(regras.resta() * 10.0) / 10.0,
                "max", Math.round(regras.max() * 10.0) / 10.0,
                "int", regras.interior() ? 1 : 0,
                "j", Math.round(regras.janela() * 10.0) / 10.0)));
    }

    /**
     * Victory path: marks the event finished so `reducao`, `posturaQuebrou` and `cancelar` treat
     * it as done.
     */
    private void fim() {
        RiftChefes.ritmo(l, false);
        ctx().cue(RiftCues.de("fim", v(), null, 0, 0, ""));
        fim = true;
    }

    @Override
    void cancelar() {
        // fim() has already stopped the rhythm and sent the end cue, so both are done here only
        // when the event never finished.
        if (!fim) {
            RiftChefes.ritmo(l, false);
            ctx().cue(RiftCues.de("fim", v(), null, 0, 0, ""));
        }
        super.cancelar();
    }
}
