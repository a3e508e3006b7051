package com.dragonminez.champions.armas.servidor;

import com.dragonminez.champions.armas.logica.ArmasLogica;
import com.dragonminez.champions.armas.logica.Evento;
import com.dragonminez.champions.armas.logica.Lutador;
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

/** Lado servidor da cena de finalização das armas: prende os dois corpos, replica os eventos
 *  da cena aos dois participantes e solta os corpos quando a cena termina. Uma falha de
 *  animação não derruba a lógica. As cenas ficam em {@code MundoNivel.cenas}, pelo id do atacante. */
final class ArmasCenaServidor {

    private ArmasCenaServidor() {}

    /** Uma cena viva: os participantes (entidades e lutadores lógicos), a sessão, o lease,
     *  se o alvo já foi solto e a gravidade anterior de cada corpo capturado. */
    static final class Cena {
        final UUID sessao = UUID.randomUUID();
        int serial;
        final LivingEntity atk;
        final LivingEntity vit;
        final Lutador logAtk;
        final Lutador logVit;
        boolean lease;
        boolean solta;
        boolean atkSemGrav;
        boolean vitSemGrav;
        boolean atkCapturado;
        boolean vitCapturada;

        Cena(LivingEntity atk, LivingEntity vit, Lutador logAtk, Lutador logVit) {
            this.atk = atk;
            this.vit = vit;
            this.logAtk = logAtk;
            this.logVit = logVit;
        }
    }

    /** Abre a cena que a lógica iniciou entre os dois lutadores: adquire o lease, prende os
     *  corpos e envia o início. Não abre se a cena já existe ou se o par não está coerente. */
    static void abrir(MundoNivel n, Evento e, LivingEntity atk, LivingEntity vit) {
        Lutador A = n.M.lutador(e.de);
        // Only a fighter that still holds a logical scene can open a server scene.
        if (A == null || A.cena == null || atk == null || vit == null) return;
        Lutador D = n.M.lutador(e.para);
        // The pair must point at each other, unless the attacker's target is already released.
        if (D == null || A.cenaOutro != D.id) return;
        if (!(A.cenaSolta || (D.cena == A.cena && D.cenaOutro == A.id))) return;
        // There is one server scene per attacker id, so a repeated start is ignored.
        if (n.cenas.containsKey(A.id)) return;        // cena já aberta
        if (!ChampionsCombatEligibility.canTarget(atk, vit)) {
            // Ineligible pairs also cancel the logical scene, so logic and server never disagree
            // about it.
            ArmasLogica.cancelarCena(n.M, A); return;
        }
        Cena c = new Cena(atk, vit, A, D);
        // A single lease covers both bodies under this scene's session. If it fails, nothing has
        // been touched yet and only the logic is cancelled.
        c.lease = ChampionsCombatCoordinator.tryAcquire(List.of(atk.m_20148_(), vit.m_20148_()),
                ChampionsCombatCoordinator.State.CINEMATIC_SKILL, c.sessao);
        if (!c.lease) { ArmasLogica.cancelarCena(n.M, A); return; }
        // The scene is stored before the try so that cancelar in catch can find it and undo a
        // partial capture.
        n.cenas.put(A.id, c);
        try {
            // Retira atordoamentos aéreos e reações de golpe em curso dos dois corpos.
            ChampionsAirborneStun.cancel(atk);
            ChampionsAirborneStun.cancel(vit);
            HitReactions.release(atk);
            HitReactions.release(vit);
            c.atkSemGrav = atk.m_20068_();      // memoriza a gravidade original para restaurá-la no fim
            c.vitSemGrav = vit.m_20068_();
            // Each captured flag is set just before that body's gravity changes, so fechar
            // restores only the bodies that were actually altered.
            c.atkCapturado = true;
            atk.m_20242_(true);                 // corpos presos no lugar durante a cena
            c.vitCapturada = true;
            vit.m_20242_(true);
            atk.m_20256_(Vec3.f_82478_);
            vit.m_20256_(Vec3.f_82478_);
            vit.f_19864_ = true;                // força a sincronização do movimento com o cliente
            atk.f_19864_ = true;
            HitReactions.suppress(
                    vit, (int) Math.ceil(A.cena.solta / 50.0) + 4);
            // estiloIdx is clamped into range; an empty style list sends style 0.
            int estilo = A.estilos.length > 0 ? A.estilos[Math.max(0, Math.min(A.estiloIdx, A.estilos.length - 1))] : 0;
            enviar(c, 0, estilo, 0, new Vec3(A.cenaOx, A.cenaOy, A.cenaOz), (float) A.cenaYaw);
        } catch (RuntimeException ex) {
            cancelar(n, A.id);
            ArmasServico.aviso("abrirCena", ex);
        }
    }

    /** Encaminha um evento da cena: quadros, projéteis, soltura do alvo e fim. */
    static void evento(MundoNivel n, Evento e, LivingEntity de, LivingEntity para) {
        Cena c = n.cenas.get(e.de);
        if (c == null) return;
        switch (e.tipo) {
            case 7 -> {
                if (e.json == null) return;
                // Percentual de vida do alvo (0..100); vida máxima zero vira 0.
                float max = c.vit.m_21233_();
                // For example, 15 health of 40 gives 37.5, which rounds to 38. Negative health
                // counts as 0 and the result is capped at 100.
                int pat = (int) (max > 0f ? Math.min(100L, Math.round(100.0 * Math.max(0f, c.vit.m_21223_()) / max)) : 0);
                enviar(c, 1, e.json.indice, pat, new Vec3(e.x, e.y, e.z), c.atk.m_146908_());
            }
            case 39 -> enviar(c, 1, (int) e.valor, 0, c.atk.m_20182_(), c.atk.m_146908_());
            case 40 -> {
                if (!presente(n, c.vit) || n.M.lutador(e.para) != c.logVit) {
                    // O alvo saiu deste nível ou o lutador lógico mudou: a cena não pode seguir.
                    cancelar(n, e.de);
                    return;
                }
                // Solta o alvo: volta à gravidade original e recebe a posição e a velocidade lógicas.
                c.vit.m_20242_(c.vitSemGrav);
                c.solta = true;
                Lutador D = n.M.lutador(e.para);
                if (D != null) {
                    // Only players are teleported here; other bodies just take the logical
                    // velocity.
                    if (c.vit instanceof ServerPlayer p) {
                        CombatTeleport.move(p, D.x, D.y, D.z, (float) D.yaw);
                    }
                    c.vit.m_20334_(D.vx, D.vy, D.vz);
                    c.vit.f_19864_ = true;
                }
                enviar(c, 2, 0, 0, c.vit.m_20182_(), c.vit.m_146908_());
            }
            case 41 -> fechar(n, e.de, e.valor == 1.0);
            default -> { }
        }
    }

    /** Fecha a cena de um atacante: libera o lease, restaura a gravidade dos corpos e envia o fim.
     *  {@code cancelada}: a cena foi interrompida (e a cena lógica também é cancelada). */
    static void fechar(MundoNivel n, int atacante, boolean cancelada) {
        // Removing the scene first makes a re-entrant or repeated close find nothing, so the
        // teardown runs once.
        Cena c = n.cenas.remove(atacante);
        if (c == null) return;
        // The lease is released before any step that can throw.
        if (c.lease) ChampionsCombatCoordinator.releaseSession(c.sessao);
        Lutador A = n.M.lutador(atacante);
        // The nested finally blocks make each body's gravity restore run even if the logical
        // cancel or the other restore throws.
        try {
            // The logic is cancelled only if that id still belongs to the scene's own fighter.
            if (cancelada && A == c.logAtk) ArmasLogica.cancelarCena(n.M, A);
        } finally {
            try {
                if (c.atkCapturado) c.atk.m_20242_(c.atkSemGrav);
            } finally {
                if (c.vitCapturada && !c.solta) c.vit.m_20242_(c.vitSemGrav);
            }
        }
        try {
            // Num fim normal, o jogador atacante vai para a posição lógica final.
            if (!cancelada && A != null && A == c.logAtk && c.atk instanceof ServerPlayer p
                    && c.atk.m_6084_() && p.m_284548_() == n.nivel) {
                CombatTeleport.move(p, A.x, A.y, A.z, (float) A.yaw);
            }
        } finally {
            c.atk.m_20256_(Vec3.f_82478_);      // o atacante não sai deslizando
            c.atk.f_19864_ = true;
            // Event 4 marks a cancelled scene and 3 a finished one; it is sent even if the
            // teleport threw.
            enviar(c, cancelada ? 4 : 3, 0, 0, c.atk.m_20182_(), c.atk.m_146908_());
        }
    }

    /** Cancela as cenas em que o lutador participa (exceto como alvo já solto e presente) e
     *  limpa a cena lógica que ficou pendurada nele ou no seu atacante. */
    static void cancelarSe(MundoNivel n, Lutador L) {
        // The entries are copied because cancelar removes them from n.cenas during the loop.
        for (Map.Entry<Integer, Cena> entrada : new ArrayList<>(n.cenas.entrySet())) {
            Cena cena = entrada.getValue();
            // A victim that is already released and still present is left alone, so its attacker's
            // scene continues.
            if (cena.logAtk == L || (cena.logVit == L && (!cena.solta || !presente(n, cena.vit))))
                cancelar(n, entrada.getKey());
        }
        // A fighter in state 11 has its own logical scene cancelled; otherwise the partner holding
        // the same scene is cancelled.
        if (L.cena != null && L.estado == 11) {
            ArmasLogica.cancelarCena(n.M, L); return;
        }
        if (L.cena != null && L.cenaOutro >= 0) {
            Lutador A = n.M.lutador(L.cenaOutro);
            if (A != null && A.estado == 11 && A.cenaOutro == L.id && A.cena == L.cena)
                ArmasLogica.cancelarCena(n.M, A);
        }
    }

    /** Cancela as cenas cujos corpos saíram deste nível ou não podem mais agir. */
    static void validar(MundoNivel n) {
        for (Map.Entry<Integer, Cena> entry : new ArrayList<>(n.cenas.entrySet())) {
            Cena c = entry.getValue();
            if (!presente(n, c.atk) || !presente(n, c.vit))
                cancelar(n, entry.getKey());
        }
    }

    /**
     * Every scene where the entity is either attacker or victim is cancelled.
     */
    static void cancelarEntidade(MundoNivel n, LivingEntity e) {
        for (Map.Entry<Integer, Cena> entry : new ArrayList<>(n.cenas.entrySet())) {
            Cena c = entry.getValue();
            if (c.atk == e || c.vit == e) cancelar(n, entry.getKey());
        }
    }

    /** A entidade ainda está neste nível e pode agir como participante. */
    private static boolean presente(MundoNivel n, LivingEntity e) {
        return e.m_9236_() == n.nivel && ChampionsCombatEligibility.canAct(e);
    }

    /** Fecha uma cena como cancelada sem deixar a falha escapar ao tick. */
    private static void cancelar(MundoNivel n, int atacante) {
        try {
            fechar(n, atacante, true);
        } catch (RuntimeException ex) {
            ArmasServico.aviso("cancelarCena", ex);
        }
    }

    /** Envia o evento da cena aos dois participantes. O início leva serial 0; os demais, o
     *  próximo serial da cena. */
    static void enviar(Cena c, int evento, int indice, int pat, Vec3 pos, float yaw) {
        UUID sessao = c.sessao;
        int atk = c.atk.m_19879_(), vit = c.vit.m_19879_();
        // The start always carries serial 0; every later event pre-increments, so the first one
        // after the start is 1.
        int serial = evento == 0 ? 0 : ++c.serial;
        FightSceneS2C p = new FightSceneS2C(13, sessao, evento, atk, vit, indice, pat, serial, pos, yaw);
        FightNet.send(p, c.atk, c.vit);
    }
}
