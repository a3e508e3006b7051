/*
 * Handles falls, knockdowns, revives and lives for members of a challenge run. queda reacts to a
 * fall: it downs the member when a non-PvP ally is in play, and otherwise perderVida takes a life
 * and either returns the player through voltar or makes them a spirit. passo runs repeatedly to
 * advance revives by nearby allies and to expire knockdowns, and espiritosVoltam brings spirits
 * back. Timing is kept on DsMembro (derrubadoAte, reviver, protegidoAte) and compared against
 * c.real(), with fall protection granted by player name at each change of state.
 */
package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.api.instance.ChampionsFallGuardApi;
import com.dragonminez.champions.api.visual.ChampionsAuraApi;
import com.dragonminez.champions.desafios.api.DesafioEvento;
import com.dragonminez.champions.desafios.comum.DsCores;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.comum.DsEstadoMembro;
import com.dragonminez.champions.desafios.servidor.dados.DsGeral;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

final class DsVidas {

    private DsVidas() {}

    /**
     * Returns false only for non-members. Members not in OK state, or runs with no flow, a scene
     * playing or a terminal phase, just get a protection of 40 and lose nothing.
     */
    static boolean queda(DsCorrida c, ServerPlayer p, String causa) {
        DsMembro m = c.membro(p);
        if (m == null) return false;
        DsGeral.Reviver rv = c.retrato().geral().reviver();
        String nome = p.m_36316_().getName();

        if (m.estado() != DsEstadoMembro.OK || c.fluxo == null || c.fluxo.emCena() || c.fase().terminal()) {
            ChampionsFallGuardApi.protectByName(nome, 40);
            return true;
        }

        // The combo is reset before either outcome, so a knockdown breaks it as much as a lost
        // life.
        c.pontuacao().zerarCombo(p.m_20148_());

        c.quedaNaOnda = true;

        // A life is stolen only in PvP when the aggressor hit within 100 on the real clock and is
        // still a member; a hit at 500 counts for a fall at 590 but not at 601.
        if (c.pvp() && m.ultimoAgressor != null
                && c.real() - m.ultimoAgressorEm <= 100
                && c.membro(m.ultimoAgressor) != null) {
            c.pontuacao().roubar(m.ultimoAgressor, p.m_20148_(), c.retrato().economia().pvp().roubo());
        }

        // The player is skipped by UUID, so a player alone in emJogo never has an ally.
        boolean temAliado = false;
        for (ServerPlayer o : c.emJogo()) {
            if (!o.m_20148_().equals(p.m_20148_())) {
                temAliado = true;
                break;
            }
        }
        // The knockdown replaces life loss only with an ally and no PvP. Protection runs 20 past
        // the knockdown window, and revive progress is cleared so an earlier attempt does not
        // carry over.
        if (temAliado && !c.pvp()) {
            m.estado(DsEstadoMembro.DERRUBADO);
            m.derrubadoAte(c.real() + rv.derrubado());
            m.reviver = 0;
            m.revivendoPor = null;
            ChampionsFallGuardApi.protectByName(nome, rv.derrubado() + 20);
            DsService.cue(c, DsCue.de("queda", "derrubado").entidade(p).em(p.m_20182_())
                    .duracao(rv.derrubado()).criar());
            postar(new DesafioEvento.JogadorCaiu(c.run(), p, m.vidas(), true));
            return true;
        }

        perderVida(c, p, m);
        return true;
    }

    /**
     * Posts JogadorCaiu with the new life count and false. At zero or fewer lives the member
     * becomes a spirit; otherwise a cue carries the remaining lives as JSON, such as {"vidas":2},
     * and the player is returned healed.
     */
    static void perderVida(DsCorrida c, ServerPlayer p, DsMembro m) {
        m.perderVida();
        m.quedas++;
        c.pontuacao().queda(p.m_20148_());
        m.reviver = 0;
        m.revivendoPor = null;
        postar(new DesafioEvento.JogadorCaiu(c.run(), p, m.vidas(), false));

        if (m.vidas() <= 0) {
            espirito(c, p, m);
            return;
        }
        DsService.cue(c, DsCue.de("queda", "vida_perdida").entidade(p).em(p.m_20182_())
                .extra("{\"vidas\":" + m.vidas() + "}").criar());
        voltar(c, p, m, true);
    }

    /**
     * A derrubadoAte of -1 means no pending knockdown deadline; passo only expires values of zero
     * or more.
     */
    static void voltar(DsCorrida c, ServerPlayer p, DsMembro m, boolean curar) {
        m.estado(DsEstadoMembro.OK);
        m.derrubadoAte(-1);

        String nome = p.m_36316_().getName();

        Vec3 ponto = pontoDeVolta(c, p);
        // Joining before the teleport covers a player in the run's level but another instance; the
        // second check after it catches players who arrived from a different level.
        if (!c.instancia().equals(ChampionsInstanceService.instanceId(p))
                && p.m_9236_() == c.nivel()) {
            ChampionsInstanceService.join(p, c.instancia(), false);
        }
        teleportar(c, p, ponto);

        if (!c.instancia().equals(ChampionsInstanceService.instanceId(p))) {
            ChampionsInstanceService.join(p, c.instancia(), false);
        }
        p.m_20095_();
        p.f_19789_ = 0f;
        if (curar) {
            ChampionsExactHealthService.fullHeal(p);
        }

        // The same protection length drives fall protection, protegidoAte on the real clock and
        // the forced aura colour.
        int protecao = c.retrato().geral().reviver().protecao();
        ChampionsFallGuardApi.guardByName(nome, c.instancia());
        ChampionsFallGuardApi.protectByName(nome, protecao);
        m.protegidoAte(c.real() + protecao);
        ChampionsAuraApi.forceColor(nome, DsCores.hex(14087935), "envelope", 0.55, protecao);

        // ignarSaltoAte is set on c.agora(), a different clock from the c.real() used for the
        // other deadlines.
        m.ignorarSaltoAte = c.agora() + 4;
    }

    /**
     * Spirits are healed, joined with true where the other joins pass false, and given a
     * protection of 1200, which passo tops up while they stay spirits.
     */
    static void espirito(DsCorrida c, ServerPlayer p, DsMembro m) {
        m.estado(DsEstadoMembro.ESPIRITO);
        m.derrubadoAte(-1);
        ChampionsExactHealthService.fullHeal(p);

        ChampionsInstanceService.join(p, c.instancia(), true);

        ChampionsFallGuardApi.guardByName(p.m_36316_().getName(), c.instancia());
        ChampionsFallGuardApi.protectByName(p.m_36316_().getName(), 1200);
        DsService.cue(c, DsCue.de("queda", "espirito").entidade(p).em(p.m_20182_()).criar());

    }

    static void espiritosVoltam(DsCorrida c) {
        for (ServerPlayer p : c.online()) {
            DsMembro m = c.membro(p);
            if (m == null || m.estado() != DsEstadoMembro.ESPIRITO) continue;
            // Lives are raised to at least one, so a spirit at 0 returns with 1 while a higher
            // count is kept.
            m.vidas(Math.max(1, m.vidas()));
            voltar(c, p, m, true);
            DsService.cue(c, DsCue.de("queda", "voltou").entidade(p).em(p.m_20182_()).criar());
        }
    }

    /**
     * Only the first other online member who is in play, in the same level, has m_6144_() true and
     * stands within raio counts as reviver. Progress per call is max(1, round(passo / max(0.1,
     * fator))): passo 10 with fator 2 adds 5, fator 0.5 adds 20, and fator 0 is clamped to give
     * 100.
     */
    static void passo(DsCorrida c, int passo) {
        DsGeral.Reviver rv = c.retrato().geral().reviver();
        List<ServerPlayer> online = c.online();
        for (ServerPlayer p : online) {
            DsMembro m = c.membro(p);
            if (m == null) continue;

            if (m.estado() == DsEstadoMembro.ESPIRITO) {
                // Spirit protection is refreshed to 1200 once fewer than 200 remain, so it never
                // lapses between calls.
                if (ChampionsFallGuardApi.protectedTicksByName(p.m_36316_().getName()) < 200) {
                    ChampionsFallGuardApi.protectByName(p.m_36316_().getName(), 1200);
                }
                continue;
            }
            if (m.estado() != DsEstadoMembro.DERRUBADO) continue;

            ServerPlayer quem = null;
            for (ServerPlayer o : online) {
                if (o == p) continue;
                DsMembro mo = c.membro(o);
                if (mo == null || !mo.emJogo() || !o.m_6144_()
                        || o.m_9236_() != p.m_9236_()) continue;
                // The comparison is against raio squared, so the call yields a squared distance.
                if (o.m_20280_(p) <= rv.raio() * rv.raio()) {
                    quem = o;
                    break;
                }
            }

            if (quem != null) {
                // The start cue fires only on the first step of an attempt.
                if (m.reviver == 0) {
                    DsService.cue(c, DsCue.de("queda", "reviver_inicio").entidade(p)
                            .em(p.m_20182_()).criar());
                }
                double fator = c.membro(quem).ajustes().fator("reviver.tempo");
                m.reviver += (int) Math.max(1L, Math.round(passo / Math.max(0.1, fator)));
                m.revivendoPor = quem.m_20148_();

                if (m.reviver >= rv.ticks()) {
                    levantar(c, p, m, quem, rv);
                    continue;
                }
            } else if (m.reviver > 0) {
                m.reviver = 0;
                m.revivendoPor = null;
            }

            // Expiry is checked even while an unfinished revive is in progress, so a revive must
            // complete before derrubadoAte.
            if (m.derrubadoAte() >= 0 && c.real() >= m.derrubadoAte()) {
                perderVida(c, p, m);
            }
        }
    }

    /**
     * Restores health to the fraction rv.vida() of the maximum: with vida 0.5 and maximum 40 the
     * player gets 20. The exact-health path is used when it reports a positive maximum; otherwise,
     * or on a RuntimeException, the float fallback sets at least 1. The reviver is credited with
     * the rescue.
     */
    private static void levantar(DsCorrida c, ServerPlayer p, DsMembro m, ServerPlayer quem,
                                  DsGeral.Reviver rv) {
        m.estado(DsEstadoMembro.OK);
        m.derrubadoAte(-1);
        m.reviver = 0;
        m.revivendoPor = null;

        try {
            BigDecimal max = ChampionsExactHealthService.maximum(p);
            if (max != null && max.signum() > 0) {
                ChampionsExactHealthService.setCurrent(p,
                        max.multiply(BigDecimal.valueOf(rv.vida()), MathContext.DECIMAL64));
            } else {
                p.m_21153_((float) Math.max(1D, p.m_21233_() * rv.vida()));
            }
        } catch (RuntimeException ignorado) {
            p.m_21153_((float) Math.max(1D, p.m_21233_() * rv.vida()));
        }
        ChampionsFallGuardApi.protectByName(p.m_36316_().getName(), rv.protecao());
        m.protegidoAte(c.real() + rv.protecao());
        c.pontuacao().resgate(quem.m_20148_());
        DsService.cue(c, DsCue.de("queda", "revivido").entidade(p).em(p.m_20182_())
                .alvo(quem.m_20182_()).criar());
    }

    /**
     * True only when some member is not FORA and none of those is OK; an empty run or one where
     * all are FORA gives false.
     */
    static boolean todosFora(DsCorrida c) {
        int conectados = 0;
        for (DsMembro m : c.membros()) {
            if (m.estado() == DsEstadoMembro.FORA) continue;
            conectados++;
            if (m.estado() == DsEstadoMembro.OK) return false;
        }
        return conectados > 0;
    }

    /**
     * The base is the room's entry in rift runs or its centre otherwise; without a room, a rift
     * plan's current stage entry is used, then the arena destination, then the player's own
     * position.
     */
    static Vec3 pontoDeVolta(DsCorrida c, ServerPlayer p) {
        Vec3 base = null;
        if (c.sala != null) {
            base = c.rift() ? c.sala.pontos().entrada() : c.sala.pontos().centro();
        } else if (c.rift() && c.plano != null) {
            // The index is clamped to the last room so a run past the end still finds a stage.
            DsPlano.Sala s = c.plano.sala(Math.min(c.indice(), c.plano.total() - 1));
            DsPontosSala ps = s == null ? null : DsArenas.pontos(c.arena(), s.etapa());
            if (ps != null) base = ps.entrada();
        }
        if (base == null) {
            DsArenas.Destino d = DsArenas.destino(c.arena());
            base = d != null ? d.pos() : p.m_20182_();
        }

        // Members are spread on a circle of radius 1.5 by their index k among n members: with 4
        // members, k=1 gives angle π/2 and an offset of (0, 0, 1.5). A player not found keeps k=0.
        int i = 0;
        int n = 1;
        int k = 0;
        for (DsMembro m : c.membros()) {
            if (m.uuid().equals(p.m_20148_())) k = i;
            i++;
        }
        n = Math.max(1, i);
        double ang = k * (Math.PI * 2D / n);
        return n <= 1 ? base : base.m_82520_(Math.cos(ang) * 1.5D, 0D, Math.sin(ang) * 1.5D);
    }

    static void teleportar(DsCorrida c, ServerPlayer p, Vec3 onde) {
        ServerLevel lvl = c.nivel();
        // A missing level or point leaves the player where they are; otherwise the same-level move
        // or the cross-level variant is used.
        if (lvl == null || onde == null) return;
        if (p.m_9236_() == lvl) {
            p.m_6021_(onde.f_82479_, onde.f_82480_, onde.f_82481_);
        } else {
            p.m_8999_(lvl, onde.f_82479_, onde.f_82480_, onde.f_82481_,
                    p.m_146908_(), p.m_146909_());
        }
    }

    /**
     * Listener failures are logged and swallowed so fall handling still finishes its state
     * changes.
     */
    private static void postar(DesafioEvento e) {
        try {
            MinecraftForge.EVENT_BUS.post(e);
        } catch (RuntimeException ex) {
            DsLog.warn("[Desafios] evento {}: {}", e.getClass().getSimpleName(), ex.toString());
        }
    }

    /** Fração (0..1) do reviver em curso ou, sem reviver, do tempo de derrubado já passado. */
    static float fracaoReviver(DsCorrida c, DsMembro m) {
        DsGeral.Reviver rv = c.retrato().geral().reviver();
        if (m.estado() != DsEstadoMembro.DERRUBADO) return 0f;
        if (m.reviver > 0) return m.reviverFracao(rv.ticks());
        // Without a revive the fraction is elapsed knockdown time: with derrubado 200 and 50 left
        // it is 0.75; max(1, ...) avoids dividing by zero.
        int resta = m.derrubadoAte() - c.real();
        return Math.max(0f, Math.min(1f, 1f - (float) resta / Math.max(1, rv.derrubado())));
    }

    /** Duração padrão de derrubado. */
    static int derrubadoPadrao() {
        return 200;
    }
}
