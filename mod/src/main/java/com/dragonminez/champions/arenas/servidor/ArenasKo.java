package com.dragonminez.champions.arenas.servidor;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.comum.MembrosReserva;
import com.dragonminez.champions.arenas.comum.ReservaFase;
import com.dragonminez.champions.combat.ChampionsNonlethalDamage;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * "KO sem morte" nas reservas de arena. O K.O. e detectado por tres caminhos:
 * <ul>
 *   <li>{@link #confirmado} - o golpe confirmado deixou a vitima caida; leva o atacante real.</li>
 *   <li>{@link #vigiar} - a vitima esta caida sem K.O. registrado; o atacante vem do "ultimo atacante"
 *       registrado, se ainda estiver dentro da janela.</li>
 *   <li>{@link #morte} - a rede: a morte e cancelada e o jogador fica vivo.</li>
 * </ul>
 * Tambem bloqueia dano de e para espectadores e entre membros da mesma reserva sem PvP.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ArenasKo {

    /** Por quanto tempo o ultimo atacante registrado ainda conta para o K.O. detectado no {@link #vigiar}. */
    private static final long JANELA_ATACANTE_MS = 5_000L;

    /**
     * No instances; every member is static.
     */
    private ArenasKo() {}

    /** Jogadores que acabaram de ter a morte cancelada - a vida vai para 1 no proximo tick. */
    private static final List<UUID> PISO_PROXIMO = new ArrayList<>();

    /** Esvazia a lista pendente. */
    static void limpar() {
        // Drops every pending floor, so players already listed no longer get their health set to 1
        // on the next tick.
        PISO_PROXIMO.clear();
    }

    /** A vitima esta protegida contra este atacante? So entre membros ativos da mesma reserva pronta
     *  com KO sem morte. */
    public static boolean protege(LivingEntity atacante, LivingEntity alvo) {
        // Only player-on-player hits qualify. An empty member map means nobody can be protected,
        // so the lookups are skipped.
        if (ArenasServico.MEMBRO_DE.isEmpty() || !(alvo instanceof ServerPlayer vitima)
                || !(atacante instanceof ServerPlayer jogadorAtacante)) {
            return false;
        }
        ReservaImpl reserva = ArenasServico.MEMBRO_DE.get(vitima.m_20148_());
        if (reserva == null || reserva.fase != ReservaFase.PRONTA || !reserva.opcoes.koSemMorte()) {
            return false;
        }
        // So protege quem e da MESMA reserva e continua ativo.
        return ArenasServico.MEMBRO_DE.get(jogadorAtacante.m_20148_()) == reserva
                && reserva.membros.ativo(jogadorAtacante.m_20148_())
                && reserva.membros.ativo(vitima.m_20148_());
    }

    /** O membro, se ainda estiver ativo na reserva; senao null. */
    private static MembrosReserva.Membro membroAtivo(ReservaImpl reserva, UUID uid) {
        // Returns null for a null reservation, an unknown uid or any state other than ATIVO, so
        // callers need only one null check.
        MembrosReserva.Membro m = reserva == null ? null : reserva.membros.membro(uid);
        return m != null && m.estado() == MembrosReserva.Estado.ATIVO ? m : null;
    }

    /** Quem bateu: a fonte do dano seguindo ao dono do projetil. Pode devolver null. */
    static LivingEntity atacante(DamageSource origem) {
        if (origem == null) {
            return null;
        }
        Entity quem = origem.m_7639_();
        // If the first source entity is absent and the second one is a projectile, that
        // projectile's owner is used.
        if (quem == null && origem.m_7640_() instanceof Projectile projetil) {
            quem = projetil.m_19749_();
        }
        // A projectile reached by either path is replaced by its owner once. Anything that is not
        // living, including an ownerless projectile, gives null.
        if (quem instanceof Projectile projetil && projetil.m_19749_() != null) {
            quem = projetil.m_19749_();
        }
        return quem instanceof LivingEntity vivo ? vivo : null;
    }

    /** Registra o K.O.: marca o membro, protege-o pelo tempo pos-K.O. e avisa os ouvintes. */
    private static void ko(ReservaImpl reserva, MembrosReserva.Membro membro, ServerPlayer vitima,
                           LivingEntity atacante, DamageSource origem) {
        long agora = System.currentTimeMillis();
        membro.koReportado = true;
        // A negative config value counts as 0, so protection ends at once. For example, -500 ms
        // gives protegidoAte == agora.
        membro.protegidoAte = agora + Math.max(0, reserva.opcoes.protecaoPosKoMs());
        // Listeners may get a null attacker and source, because vigiar passes null for the source
        // and may pass null for the attacker.
        reserva.ouvir(o -> o.aoGolpeLetal(reserva, vitima, atacante, origem));
    }

    /** Golpe confirmado: guarda o ultimo atacante e marca o K.O. se a vitima ficou caida. */
    @SubscribeEvent
    public static void confirmado(ChampionsDamageCommittedEvent evento) {
        if (ArenasServico.MEMBRO_DE.isEmpty()
                || !(evento.getTarget() instanceof ServerPlayer vitima)) {
            return;
        }
        ReservaImpl reserva = ArenasServico.MEMBRO_DE.get(vitima.m_20148_());
        if (reserva == null || reserva.fase != ReservaFase.PRONTA) {
            return;
        }
        MembrosReserva.Membro membro = membroAtivo(reserva, vitima.m_20148_());
        if (membro == null) {
            return;
        }
        // Self-hits and hits without an attacker leave the recorded last attacker alone, so vigiar
        // can still credit the earlier hitter. This is recorded even when koSemMorte is off.
        if (evento.getAttacker() != null && evento.getAttacker() != vitima) {
            membro.ultimoAtacante = evento.getAttacker().m_20148_();
            membro.ultimoAtaqueEm = System.currentTimeMillis();
        }
        // koReportado allows one K.O. per knockdown. Only vigiar clears it, once the player is up
        // and protection has run out.
        if (reserva.opcoes.koSemMorte() && !membro.koReportado && ChampionsNonlethalDamage.knockedDown(vitima)) {
            ko(reserva, membro, vitima, evento.getAttacker(), evento.getSource());
        }
    }

    /** Acompanha um membro: libera o K.O. quando ele levantou e a protecao acabou, ou registra o K.O.
     *  de quem esta caido sem K.O. registrado. */
    static void vigiar(ReservaImpl reserva, MembrosReserva.Membro membro, ServerPlayer jogador, long agora) {
        boolean caido = ChampionsNonlethalDamage.knockedDown(jogador);
        if (membro.koReportado) {
            // Both conditions are needed. A player who stays down keeps the flag after protection
            // ends and gets no second K.O.
            if (!caido && agora >= membro.protegidoAte) {
                membro.koReportado = false;
            }
            return;
        }
        if (caido && reserva.opcoes.koSemMorte()) {
            LivingEntity atacante = null;
            // The window is inclusive. With the last hit at 10 000 ms, agora = 15 000 still counts
            // and 15 001 does not.
            if (membro.ultimoAtacante != null && agora - membro.ultimoAtaqueEm <= JANELA_ATACANTE_MS) {
                ServerPlayer candidato = jogador.m_20194_().m_6846_().m_11259_(membro.ultimoAtacante);
                // The candidate must be online and in the same level as the victim. Otherwise the
                // K.O. is reported with no attacker.
                if (candidato != null && candidato.m_9236_() == jogador.m_9236_()) {
                    atacante = candidato;
                }
            }
            ko(reserva, membro, jogador, atacante, null);
        }
    }

    /** Cancela a morte de quem esta numa reserva com KO sem morte (ou com K.O. pendente na dimensao). */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void morte(LivingDeathEvent evento) {
        // HIGHEST priority, so the cancel is set before lower-priority handlers run.
        if (!(evento.getEntity() instanceof ServerPlayer morto) || morto.m_9236_().m_5776_()) {
            return;
        }
        ReservaImpl reserva = ArenasServico.MEMBRO_DE.get(morto.m_20148_());
        if (reserva == null) {
            // Fora de reserva, mas na dimensao das arenas: um K.O. pendente tambem segura a morte.
            if (morto.m_9236_().m_46472_() != ChampionsArenasApi.DIMENSAO) {
                return;
            }
            ArenasRetorno.Retorno retorno = ArenasRetorno.ler(morto);
            if (retorno != null && retorno.ko()) {
                evento.setCanceled(true);
                manterVivo(morto);
            }
            return;
        }
        // Only LIBERADA lets death through. Every other phase, including those before PRONTA,
        // cancels it.
        if (!reserva.opcoes.koSemMorte() || reserva.fase == ReservaFase.LIBERADA) {
            return;
        }
        // The cancel comes before the member check, so an inactive member is also kept alive. Only
        // the floor and the K.O. need an active member.
        evento.setCanceled(true);
        manterVivo(morto);
        MembrosReserva.Membro membro = membroAtivo(reserva, morto.m_20148_());
        if (membro == null || morto.m_9232_()) {
            return;
        }
        // manterVivo only lifts health that is at or below zero. The next tick then sets it to
        // exactly 1.
        PISO_PROXIMO.add(morto.m_20148_());
        // During post-K.O. protection the death is still cancelled, but it is not reported again.
        if (!membro.koReportado && System.currentTimeMillis() >= membro.protegidoAte) {
            ko(reserva, membro, morto, atacante(evento.getSource()), evento.getSource());
        }
    }

    /** Cancelar a morte nao volta a vida sozinho nas duas pilhas que a governam. */
    private static void manterVivo(ServerPlayer jogador) {
        // Each stack is handled on its own. A positive value is left as it is; zero, negative or
        // null becomes 1.
        if (ChampionsExactHealthService.isManaged(jogador)) {
            BigDecimal atual = ChampionsExactHealthService.current(jogador);
            ChampionsExactHealthService.setCurrent(jogador, atual != null && atual.signum() > 0 ? atual : BigDecimal.ONE);
        }
        if (jogador.m_21223_() <= 0f) {
            jogador.m_21153_(1f);
        }
    }

    /** Chamado do tick do servidor: deixa em 1 de vida quem teve a morte cancelada. */
    static void tick(MinecraftServer servidor) {
        if (PISO_PROXIMO.isEmpty()) {
            return;
        }
        // The loop reads a snapshot. Entries added while it runs wait for the next tick.
        List<UUID> lista = new ArrayList<>(PISO_PROXIMO);
        PISO_PROXIMO.clear();
        for (UUID uuid : lista) {
            ServerPlayer jogador = servidor.m_6846_().m_11259_(uuid);
            ReservaImpl reserva = ArenasServico.MEMBRO_DE.get(uuid);
            // Skipped players are dropped, not retried.
            if (jogador == null || !jogador.m_6084_() || reserva == null || !reserva.membros.ativo(uuid)) {
                continue;
            }
            // Only one stack is set. The exact one wins when it manages the player.
            if (ChampionsExactHealthService.isManaged(jogador)) {
                ChampionsExactHealthService.setCurrent(jogador, BigDecimal.ONE);
            } else {
                jogador.m_21153_(1f);
            }
        }
    }

    // ---- paredes de dano: espectadores e membros da mesma reserva ----

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ataque(LivingAttackEvent evento) {
        // When both maps are empty, the lookups are skipped.
        if (!ArenasServico.MEMBRO_DE.isEmpty() || !ArenasServico.OBSERVA.isEmpty()) {
            if (evento.getEntity() instanceof ServerPlayer vitima
                    && recusa(vitima, atacante(evento.getSource()))) {
                evento.setCanceled(true);
            }
        }
    }

    /** Mesma parede para o caminho de dano exato. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void danoExato(ChampionsExactDamageEvent evento) {
        if (ArenasServico.MEMBRO_DE.isEmpty() && ArenasServico.OBSERVA.isEmpty()) {
            return;
        }
        if (!(evento.target() instanceof ServerPlayer vitima)) {
            return;
        }
        // The event's own attacker wins. The source is resolved only when the attacker is missing.
        LivingEntity atacante = evento.attacker() != null ? evento.attacker() : atacante(evento.source());
        if (recusa(vitima, atacante)) {
            evento.setCanceled(true);
        }
    }

    /** A parede do espectador e DUAS: ele nao bate NINGUEM, e ninguem bate nele. */
    private static boolean recusa(ServerPlayer vitima, LivingEntity atacante) {
        // The spectator wall comes first and does not depend on any reservation. A null attacker
        // is refused only when the victim is watching.
        if (!ArenasServico.OBSERVA.isEmpty()
                && (ArenasServico.OBSERVA.containsKey(vitima.m_20148_())
                || atacante instanceof ServerPlayer jogador && ArenasServico.OBSERVA.containsKey(jogador.m_20148_()))) {
            return true;
        }
        ReservaImpl reserva = ArenasServico.MEMBRO_DE.get(vitima.m_20148_());
        if (reserva == null) {
            return false;
        }
        // Protecao pos-K.O. ainda valendo.
        MembrosReserva.Membro vivo = reserva.membros.membro(vitima.m_20148_());
        // Post-K.O. protection blocks every attacker, including non-players and null. It applies
        // to a member in any state.
        if (vivo != null && System.currentTimeMillis() < vivo.protegidoAte) {
            return true;
        }
        // Self-hits, non-player attackers and players from other reservations go on to the normal
        // damage rules.
        if (atacante instanceof ServerPlayer jogadorAtac && jogadorAtac != vitima
                && ArenasServico.MEMBRO_DE.get(jogadorAtac.m_20148_()) == reserva) {
            // Mesma reserva: sem PvP, ou entre aliados, o golpe nao passa.
            return !reserva.opcoes.pvp() || reserva.aliados(jogadorAtac.m_20148_(), vitima.m_20148_());
        }
        return false;
    }
}
