/*
 * Runs the server side of a cinematic scene shared by an attacker and a victim fighter. `abrir`
 * checks the pairing, eligibility, boss immunity and a combat-coordinator lease. It then stores a
 * `Cena` in `mundo.cenas` keyed by the attacker's fighter id, freezes both entities and sends
 * phase 0. `evento` turns logic events into phase 1 and 2 packets. `fechar` removes the scene,
 * releases the lease, restores gravity and sends phase 3 or 4. The cancel paths reach `fechar`
 * through `cancelar` with `anulado` set.
 */
package com.dragonminez.champions.armas.servidor;

import com.dragonminez.champions.armas.logica.ArmasLogica;
import com.dragonminez.champions.armas.logica.Evento;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.bosses.luta.BossImunidade;
import com.dragonminez.champions.bosses.luta.BossImunidadeRegras;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.common.numeric.ChampionsAirborneStun;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Detalhe interno da composição principal do runtime de Armas. */
final class ArmasCenaServidor {

    private ArmasCenaServidor() {
    }

    /** Runtime de uma cena compartilhada entre atacante e vítima. */
    static final class Cena {
        /**
         * One random id per scene names both the coordinator lease and the scene packets.
         */
        final UUID sessao = UUID.randomUUID();
        int serial;
        final LivingEntity atk, vit;
        final Lutador logAtk, logVit;
        /**
         * `lease` records whether the coordinator granted the lock; `solta` records whether the
         * victim has already been released.
         */
        boolean lease, solta;
        /**
         * Counts consecutive `validar` calls in which the attacker's logic no longer matches this
         * scene.
         */
        int orfa;
        /**
         * The `SemGrav` fields hold each entity's gravity setting from before capture; the capture
         * flags tell `fechar` which of them it actually overrode.
         */
        boolean atkSemGrav, vitSemGrav, atkCapturado, vitCapturada;
        Cena(LivingEntity a, LivingEntity v, Lutador la, Lutador lv) {
            atk = a; vit = v; logAtk = la; logVit = lv;
        }
    }

    /**
     * The attacker must have a logical scene that names this victim. Unless the scene is loose
     * (`cenaSolta`), the victim must point back to the same scene and attacker. An existing
     * runtime for this attacker stops the call.
     */
    static void abrir(MundoNivel mundo, Evento e, LivingEntity atk, LivingEntity vit) {
        Lutador la = mundo.M.lutador(e.de);
        if (la == null || atk == null || vit == null) return;
        if (la.cena == null) return;
        Lutador lv = mundo.M.lutador(e.para);
        if (lv == null || la.cenaOutro != lv.id) return;
        if (!la.cenaSolta && !(lv.cena == la.cena && lv.cenaOutro == la.id)) return;
        if (mundo.cenas.containsKey(la.id)) return;
        // A rejected target also cancels the logical scene, so the fighter logic does not stay in
        // a scene that has no server runtime.
        if (!ChampionsCombatEligibility.canTarget(atk, vit)) {
            ArmasLogica.cancelarCena(mundo.M, la);
            return;
        }
        if (BossImunidade.bloqueia(vit, BossImunidadeRegras.Tipo.PERSEGUICAO, atk)) {
            ArmasLogica.cancelarCena(mundo.M, la);
            return;
        }
        Cena cena = new Cena(atk, vit, la, lv);
        // One lease covers both entity UUIDs; if either is busy, the scene is dropped.
        cena.lease = ChampionsCombatCoordinator.tryAcquire(List.of(atk.m_20148_(), vit.m_20148_()),
                ChampionsCombatCoordinator.State.CINEMATIC_SKILL, cena.sessao);
        if (!cena.lease) {
            ArmasLogica.cancelarCena(mundo.M, la);
            return;
        }
        // The scene is registered before the entities are touched, so `cancelar` in the catch can
        // find it and undo whatever was done.
        mundo.cenas.put(la.id, cena);
        try {
            ChampionsAirborneStun.cancel(atk);
            ChampionsAirborneStun.cancel(vit);
            HitReactions.release(atk);
            HitReactions.release(vit);
            // The previous gravity settings are saved before they are overridden, so `fechar` can
            // put back exactly what was there.
            cena.atkSemGrav = atk.m_20068_();
            cena.vitSemGrav = vit.m_20068_();
            cena.atkCapturado = true;
            atk.m_20242_(true);
            cena.vitCapturada = true;
            vit.m_20242_(true); // vítima sem gravidade até ser solta
            atk.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            vit.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            vit.f_19864_ = true;
            atk.f_19864_ = true;
            // Suppression lasts ceil(solta / 50) + 4; for example a release value of 1000 gives 20
            // + 4 = 24.
            HitReactions.suppress(vit, (int) Math.ceil(la.cena.solta / 50.0) + 4);
            // Phase 0 carries the active style id, clamped into the styles array (0 when there are
            // no styles), plus the scene origin and yaw.
            enviar(cena, 0, la.estilos.length > 0
                            ? la.estilos[Math.max(0, Math.min(la.estiloIdx, la.estilos.length - 1))] : 0,
                    0, new net.minecraft.world.phys.Vec3(la.cenaOx, la.cenaOy, la.cenaOz), (float) la.cenaYaw);
        } catch (RuntimeException ex) {
            cancelar(mundo, la.id);
            ArmasServico.aviso("abrirCena", ex);
        }
    }

    /**
     * Events from fighters that have no open scene are ignored.
     */
    static void evento(MundoNivel mundo, Evento e, LivingEntity atk, LivingEntity vit) {
        Cena cena = mundo.cenas.get(e.de);
        if (cena == null) return;
        switch (e.tipo) {
            case 7 -> {
                if (e.json == null) return;
                float max = cena.vit.m_21233_();
                // Health as a rounded percentage capped at 100; for example 37 of a maximum 50
                // gives 74, and a non-positive maximum gives 0.
                int hp = max > 0f
                        ? (int) Math.min(100L, Math.round(100.0 * Math.max(0f, cena.vit.m_21223_()) / max)) : 0;
                enviar(cena, 1, e.json.indice, hp,
                        new net.minecraft.world.phys.Vec3(e.x, e.y, e.z), cena.atk.m_146908_());
            }
            // `e.valor` is truncated to an int and sent as the cylinder, at the attacker's
            // position.
            case 39 -> enviar(cena, 1, (int) e.valor, 0, cena.atk.m_20182_(), cena.atk.m_146908_());
            case 40 -> {
                // The victim must still be present and `e.para` must still resolve to the same
                // fighter object; otherwise the scene is cancelled.
                if (!presente(mundo, cena.vit) || mundo.M.lutador(e.para) != cena.logVit) {
                    cancelar(mundo, e.de);
                    return;
                }
                // A vítima recupera a gravidade só ao ser solta.
                cena.vit.m_20242_(cena.vitSemGrav);
                cena.solta = true;
                Lutador lv = mundo.M.lutador(e.para);
                if (lv != null) {
                    if (cena.vit instanceof ServerPlayer sp) {
                        // Only players are teleported to the logic position; every victim gets the
                        // logic velocity.
                        CombatTeleport.move(sp, lv.x, lv.y, lv.z, (float) lv.yaw);
                    }
                    cena.vit.m_20334_(lv.vx, lv.vy, lv.vz);
                    cena.vit.f_19864_ = true;
                }
                enviar(cena, 2, 0, 0, cena.vit.m_20182_(), cena.vit.m_146908_());
            }
            // A value of exactly 1.0 closes the scene as annulled.
            case 41 -> fechar(mundo, e.de, e.valor == 1.0);
            default -> { }
        }
    }

    /**
     * Removing the scene first makes a repeated call a no-op. The nested `finally` blocks restore
     * both gravity settings even if an earlier step throws. The victim's gravity is skipped once
     * `solta` is set, because the release already restored it.
     */
    static void fechar(MundoNivel mundo, int lutId, boolean anulado) {
        Cena cena = mundo.cenas.remove(lutId);
        if (cena == null) return;
        if (cena.lease) {
            ChampionsCombatCoordinator.releaseSession(cena.sessao);
        }
        Lutador la = mundo.M.lutador(lutId);
        try {
            // Only cancels the logical scene while the id still resolves to the attacker fighter
            // that opened it.
            if (anulado && la == cena.logAtk) {
                ArmasLogica.cancelarCena(mundo.M, la);
            }
        } finally {
            try {
                if (cena.atkCapturado) {
                    cena.atk.m_20242_(cena.atkSemGrav);
                }
            } finally {
                if (cena.vitCapturada && !cena.solta) {
                    cena.vit.m_20242_(cena.vitSemGrav);
                }
            }
        }
        try {
            // On a normal end, a living player attacker still in this level is teleported to the
            // fighter's final logic position.
            if (!anulado && la != null && la == cena.logAtk
                    && cena.atk instanceof ServerPlayer sp
                    && cena.atk.m_6084_() && sp.m_284548_() == mundo.nivel) {
                CombatTeleport.move(sp, la.x, la.y, la.z, (float) la.yaw);
            }
        } finally {
            // Whatever happened above, the attacker's velocity is zeroed and a phase 4 (annulled)
            // or phase 3 packet is sent.
            cena.atk.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            cena.atk.f_19864_ = true;
            enviar(cena, anulado ? 4 : 3, 0, 0,
                    cena.atk.m_20182_(), cena.atk.m_146908_());
        }
    }

    static void cancelarSe(MundoNivel mundo, Lutador la) {
        // Iterates over a copy because `cancelar` removes entries from `mundo.cenas`.
        for (Map.Entry<Integer, Cena> en : new ArrayList<>(mundo.cenas.entrySet())) {
            Cena cena = en.getValue();
            // Como vítima, só cancela antes da soltura ou se a vítima já não está presente.
            if (cena.logAtk == la || (cena.logVit == la && (!cena.solta || !presente(mundo, cena.vit)))) {
                cancelar(mundo, en.getKey());
            }
        }
        // Encerra também a cena lógica ainda aberta, do próprio lutador ou do parceiro.
        if (la.cena != null && la.estado == 11) {
            ArmasLogica.cancelarCena(mundo.M, la);
        } else if (la.cena != null && la.cenaOutro >= 0) {
            Lutador vit = mundo.M.lutador(la.cenaOutro);
            if (vit != null && vit.estado == 11 && vit.cenaOutro == la.id && vit.cena == la.cena) {
                ArmasLogica.cancelarCena(mundo.M, vit);
            }
        }
    }

    static void validar(MundoNivel mundo) {
        for (Map.Entry<Integer, Cena> en : new ArrayList<>(mundo.cenas.entrySet())) {
            Cena cena = en.getValue();
            if (!presente(mundo, cena.atk) || !presente(mundo, cena.vit)) {
                cancelar(mundo, en.getKey());
                continue;
            }
            // Conta validações seguidas em que o atacante já não está na cena; na terceira, cancela.
            boolean correlata = cena.logAtk.cena != null && cena.logAtk.estado == 11
                    && mundo.M.lutador(en.getKey()) == cena.logAtk;
            // Any matching call resets the count; three mismatches in a row reach 3 and cancel the
            // scene.
            cena.orfa = correlata ? 0 : cena.orfa + 1;
            if (cena.orfa >= 3) {
                cancelar(mundo, en.getKey());
            }
        }
    }

    static void cancelarEntidade(MundoNivel mundo, LivingEntity ent) {
        for (Map.Entry<Integer, Cena> en : new ArrayList<>(mundo.cenas.entrySet())) {
            Cena cena = en.getValue();
            // Matches entities by identity, whether they are the attacker or the victim.
            if (cena.atk == ent || cena.vit == ent) cancelar(mundo, en.getKey());
        }
    }

    private static boolean presente(MundoNivel mundo, LivingEntity ent) {
        // Mesmo mundo da cena e ainda apta a agir.
        return ent.m_9236_() == mundo.nivel && ChampionsCombatEligibility.canAct(ent);
    }

    /**
     * Failures are logged and not rethrown, so the loops that call this go on to the remaining
     * scenes.
     */
    private static void cancelar(MundoNivel mundo, int lutId) {
        try {
            fechar(mundo, lutId, true);
        } catch (RuntimeException ex) {
            ArmasServico.aviso("cancelarCena", ex);
        }
    }

    static void enviar(Cena cena, int fase, int cilindro, int hp, net.minecraft.world.phys.Vec3 pos, float yaw) {
        java.util.UUID sessao = cena.sessao;
        int atk = cena.atk.m_19879_();
        int vit = cena.vit.m_19879_();
        // The opening packet always has serial 0; each later packet pre-increments the counter, so
        // the first one after opening carries 1.
        int serial = fase == 0 ? 0 : ++cena.serial;
        FightNet.send(new FightSceneS2C(13, sessao, fase, atk, vit,
                cilindro, hp, serial, pos, yaw), cena.atk, cena.vit);
    }
}
