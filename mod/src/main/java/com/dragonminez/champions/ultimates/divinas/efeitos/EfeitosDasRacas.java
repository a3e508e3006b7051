/*
 * Implements the lingering effects that divine ultimates leave behind, one per race, and registers
 * each under its ultimate id with EfeitosQueFicam. Every effect extends Base for its PvE/PvP
 * duration and overrides hooks. abrir checks the caster's race state and returns "" on success or
 * a failure code such as "so_ii", "sem_alvo" or "cheio". passo runs each tick and returns false to
 * end early, while fechar, acertou, apanhou and usou react to the end, hits and technique use.
 * Per-cast data lives on the Ativo (centro, alvo, mem slots, dados), while race state and the
 * divine session are changed in place.
 */
package com.dragonminez.champions.ultimates.divinas.efeitos;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.SessaoDivina;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.racas.bioandroide.EstadoAdaptacao;
import com.dragonminez.champions.divino.racas.bioandroide.Trilha;
import com.dragonminez.champions.divino.racas.demonio.EstadoSelos;
import com.dragonminez.champions.divino.racas.demonio.PortaSelos;
import com.dragonminez.champions.divino.racas.grays.EstadoFirmeza;
import com.dragonminez.champions.divino.racas.sphinxian.EstadoEspreita;
import com.dragonminez.champions.divino.racas2.android.ArsenalII;
import com.dragonminez.champions.divino.racas2.bioandroid.EstadoHeranca;
import com.dragonminez.champions.divino.racas2.bioandroid.PerfeicaoMaxima;
import com.dragonminez.champions.divino.racas2.bioandroid.PortaHeranca;
import com.dragonminez.champions.divino.racas2.comum.PonteII;
import com.dragonminez.champions.divino.racas2.demon.DeusDemonio;
import com.dragonminez.champions.divino.racas2.demon.EstadoClausulas;
import com.dragonminez.champions.divino.racas2.demon.PortaClausulas;
import com.dragonminez.champions.divino.racas2.frostdemon.GoldenII;
import com.dragonminez.champions.divino.racas2.grays.EstadoCicatrizes;
import com.dragonminez.champions.divino.racas2.human.ArteVivaII;
import com.dragonminez.champions.divino.racas2.majin.EstadoEsticao;
import com.dragonminez.champions.divino.racas2.majin.MajinSupremo;
import com.dragonminez.champions.divino.racas2.majin.PortaMajinII;
import com.dragonminez.champions.divino.racas2.namekian.LaranjaII;
import com.dragonminez.champions.divino.racas2.namekian.PortaLaranja;
import com.dragonminez.champions.divino.racas2.saiyan.BlueII;
import com.dragonminez.champions.divino.racas2.sphinxian.EstadoLuas;
import com.dragonminez.champions.divino.racas2.sphinxian.PortaLuas;
import com.dragonminez.champions.divino.racas2.sphinxian.SombraDestruidor;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.linhagem.TipoGolpe;
import com.dragonminez.champions.ultimates.divinas.familias.ConfigUltimatesDivinas;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Only static members; the effect classes are private, so registrarTudo is the only route by which
 * they reach EfeitosQueFicam.
 */
final class EfeitosDasRacas {

    private EfeitosDasRacas() {}

    // =====================================================================
    //                              BASE COMUM
    // =====================================================================

    private abstract static class Base implements EfeitosQueFicam.Efeito {
        /**
         * Length in seconds returned by segundos when PvP is off.
         */
        private final double pve;
        /**
         * Length in seconds returned by segundos when PvP is on.
         */
        private final double pvp;
        Base(double pve, double pvp) { this.pve = pve; this.pvp = pvp; }
        /**
         * AlvoNoTom, for example, lasts 8 s outside PvP and 4 s inside; Sossego replaces this with
         * a config lookup.
         */
        @Override public double segundos(boolean pvpAtivo) { return pvpAtivo ? pvp : pve; }
    }

    /**
     * None of the effect classes keep mutable fields, so a single instance per id can serve every
     * activation; all per-cast data goes on the Ativo passed to each hook.
     */
    static void registrarTudo() {
        EfeitosQueFicam.registrar("calmaria", new Sossego());
        EfeitosQueFicam.registrar("punho_silencioso", new AlvoNoTom());
        EfeitosQueFicam.registrar("kamehameha_celeste", new AzulPleno());
        EfeitosQueFicam.registrar("cauda_imperial", new BrilhoRoubado());
        EfeitosQueFicam.registrar("palco_dourado", new EspelhoNegro());
        EfeitosQueFicam.registrar("cerco_dos_tres", new DoisDuplos());
        EfeitosQueFicam.registrar("makankosappo_divino", new Coro());
        EfeitosQueFicam.registrar("mafuba", new Lacre());
        EfeitosQueFicam.registrar("caligrafia_viva", new TintaDoMestre());
        EfeitosQueFicam.registrar("salva_estelar", new CampoNoMaximo());
        EfeitosQueFicam.registrar("estrela_cadente", new Interferencia());
        EfeitosQueFicam.registrar("cauda_faminta", new Retratos());
        EfeitosQueFicam.registrar("heranca_perfeita", new HerancaLivre());
        EfeitosQueFicam.registrar("carrossel", new Embrulhado());
        EfeitosQueFicam.registrar("cometa_rosa", new Glace());
        EfeitosQueFicam.registrar("toque_destruidor", new LuaPlantada());
        EfeitosQueFicam.registrar("conjuncao", new CeuCheio());
        EfeitosQueFicam.registrar("pacto_triplice", new TresClausulas());
        EfeitosQueFicam.registrar("dia_cobranca", new Juros());
        EfeitosQueFicam.registrar("impacto_absoluto", new Cicatrizes());
        EfeitosQueFicam.registrar("mundo_rachado", new PesoAbsoluto());
    }

    /** O dono esta dentro do raio em volta do centro do efeito? */
    private static boolean dentro(EfeitosQueFicam.Ativo a, ContextoDivino ctx, double raio) {
        ContextoDivino.Posicao p = ctx.posicao();
        // Compares squared distances to skip a square root: raio 2.5 accepts distancia2 up to
        // 6.25. False when the effect has no centre or the owner's position is unknown.
        return a.centro != null && p != null && a.centro.distancia2(p) <= raio * raio;
    }

    private static void prova(EfeitosQueFicam.Ativo a, String id) {
        // The proof always goes to the effect's owner (a.dono), whoever triggered the hook.
        ProvasDasUltimates.emitir(a.dono, id);
    }

    /** Entidade viva com esse uuid no mundo do jogador, ou null. */
    private static LivingEntity viva(ContextoDivino ctx, UUID alvo) {
        ServerPlayer sp = ctx.jogador();
        // Null when the player or uuid is null, or when the lookup result is not a LivingEntity or
        // fails the m_6084_ check.
        return sp != null && alvo != null
                && sp.m_284548_().m_8791_(alvo) instanceof LivingEntity le && le.m_6084_() ? le : null;
    }

    // =====================================================================
    //                                SAIYAN
    // =====================================================================

    private static final class Sossego extends Base {
        /**
         * These 4/4 seconds are never read, because segundos is overridden below.
         */
        Sossego() { super(4, 4); }

        @Override public double segundos(boolean pvpAtivo) {
            // Duration comes from the "calmaria" config entry sossegoS, so it can be tuned without
            // touching Base.
            return ConfigUltimatesDivinas.get().numero("calmaria", pvpAtivo, "sossegoS", 4, 0, 18);
        }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            // The zone is fixed where the owner stood at cast time; moving away from it restores
            // the drain.
            a.centro = ctx.posicao();
            a.mem[0] = Double.NaN; // fator-dreno guardado (NaN = nada guardado)
            // With no position dentro could never pass, so the cast fails up front.
            return a.centro == null ? "sem_alvo" : "";
        }

        @Override public boolean passo(EfeitosQueFicam.Ativo a, ContextoDivino ctx, long agora, long dMs) {
            // Without a session there is nothing to suspend, and returning false ends the effect.
            SessaoDivina<?> sessao = DivinoServico.sessao(a.dono);
            if (sessao == null) return false;
            // dentro do raio o dreno fica zerado; fora dele o fator guardado volta
            if (dentro(a, ctx, ConfigUltimatesDivinas.get().efeito("calmaria", "raio", 2.5, 0.5, 6.0))) {
                // Only a non-zero factor is stashed, so a later tick inside the radius does not
                // overwrite the saved value with the 0 written here.
                if (sessao.fatorDreno != 0) {
                    a.mem[0] = sessao.fatorDreno;
                    sessao.fatorDreno = 0;
                }
            } else {
                // Leaving the radius restores the factor at once; re-entering stashes it again on
                // the next tick.
                soltar(a, sessao);
            }
            return true; // o efeito segue ate o tempo acabar
        }

        @Override public void fechar(EfeitosQueFicam.Ativo a, ContextoDivino ctx, boolean sucesso) {
            // Runs on every end, successful or not, so the drain factor is never left at 0 by this
            // effect.
            soltar(a, DivinoServico.sessao(a.dono));
        }

        private static void soltar(EfeitosQueFicam.Ativo a, SessaoDivina<?> sessao) {
            // Restores only when the session drain is still 0, leaving alone a value set
            // meanwhile; e.g. saved 0.5, owner steps out, fatorDreno goes back to 0.5.
            if (sessao != null && sessao.fatorDreno == 0 && !Double.isNaN(a.mem[0])) {
                sessao.fatorDreno = a.mem[0];
            }
            // Clearing to NaN means one stash is restored at most once.
            a.mem[0] = Double.NaN;
        }
    }

    private static final class AlvoNoTom extends Base {
        AlvoNoTom() { super(8, 4); }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            // Needs a target, because its purpose is reacting to hits on that target.
            if (a.alvo == null) return "sem_alvo";
            if (!(a.estado instanceof BlueII.Estado est)) return "so_ii";
            // Baseline of the emenda_azul counter; only increases after cast count.
            a.mem[0] = est.contagens.de("emenda_azul");
            return "";
        }

        @Override public boolean passo(EfeitosQueFicam.Ativo a, ContextoDivino ctx, long agora, long dMs) {
            // If the form changed mid-effect, the effect idles until it times out instead of
            // ending.
            if (!(a.estado instanceof BlueII.Estado est) || !(a.base instanceof BlueII base)) return true;
            long b = est.contagens.de("emenda_azul");
            // New emenda_azul count since the last credited baseline.
            long d = b - (long) a.mem[0];
            // A flat or falling counter just rebases, so a reset counter does not make d negative
            // later.
            if (d <= 0) { a.mem[0] = b; return true; } // nada novo
            // The baseline is not advanced here, so increases seen outside the 1.5 s window stay
            // pending and are credited once a later hit brings acertouEm back within range.
            if (agora - a.acertouEm > 1500) return true; // fora da janela de 1.5s apos o acerto
            // Advancing the baseline before the next check means increases during full blue or
            // agitated ki are consumed with no gain.
            a.mem[0] = b;
            // Example of the raise that follows: pureza 4, max 9, d 5 gives min(8, 4+3) = 7; at
            // pureza 8 the outer max keeps it at 8, since it never lowers.
            if (BlueII.azulPleno(est, agora) || est.kiAgitadoAte > agora) return true;
            // sobe ate 3 de pureza, sem passar de um abaixo do teto
            est.pureza = Math.max(est.pureza, Math.min(base.max(ctx) - 1, est.pureza + (int) Math.min(3L, d)));
            return true;
        }
    }

    private static final class AzulPleno extends Base {
        AzulPleno() { super(8, 4); }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            // The same check that keeps the floor decides the cast: only the BlueII form can open
            // it.
            return piso(a, ctx, ctx.agoraMs()) ? "" : "so_ii";
        }

        @Override public boolean passo(EfeitosQueFicam.Ativo a, ContextoDivino ctx, long agora, long dMs) {
            piso(a, ctx, agora); // mantem o piso de pureza enquanto durar
            return true;
        }

        private static boolean piso(EfeitosQueFicam.Ativo a, ContextoDivino ctx, long agora) {
            if (!(a.estado instanceof BlueII.Estado est) || !(a.base instanceof BlueII base)) return false;
            // Floor is the configured pureza capped at the form's max, e.g. a configured 7 with
            // max 6 gives 6.
            int alvo = (int) Math.min(base.max(ctx), a.num("pureza", 7, 7, 1, 9));
            // Only raises pureza and skips while ki is agitated; the floor is re-applied on the
            // next tick once that ends.
            if (est.pureza < alvo && est.kiAgitadoAte <= agora) est.pureza = alvo;
            return true;
        }
    }

    // =====================================================================
    //                              FROST DEMON
    // =====================================================================

    private static final class BrilhoRoubado extends Base {
        BrilhoRoubado() { super(6, 3); }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            // Requires the GoldenII state; the target's form hold is a bonus applied only when a
            // target exists.
            if (!(a.estado instanceof GoldenII.Estado)) return "so_ii";
            // segura a forma do alvo por 3s
            if (a.alvo != null) ctx.segurarFormaDoAlvo(a.alvo, 3000, 1.0);
            return "";
        }

        @Override public boolean passo(EfeitosQueFicam.Ativo a, ContextoDivino ctx, long agora, long dMs) {
            if (!(a.estado instanceof GoldenII.Estado est) || !(a.base instanceof GoldenII base)) return true;
            // While apagado, this tick's share is skipped, not deferred, so the total granted can
            // end up below teto.
            if (est.apagadoAte > agora) return true; // apagado: nada a ganhar
            // teto is the total esplendor granted over the whole effect, not per tick.
            double teto = a.num("esplendor", 30, 15, 0, 60);
            double falta = teto - a.mem[0];
            // Spreads teto over the duration in ms by tick length: teto 30, 6000 ms, 50 ms tick
            // gives 0.25 per tick; falta trims the last tick so mem[0] never passes teto.
            double recarga = Math.min(falta, teto * dMs / a.dura());
            if (recarga <= 0) return true;
            a.mem[0] += recarga;
            // Clamps the result to 0..max of the form.
            est.esplendor = Math.max(0, Math.min(base.max(ctx), est.esplendor + recarga));
            return true;
        }

        @Override public void fechar(EfeitosQueFicam.Ativo a, ContextoDivino ctx, boolean sucesso) {
            // Proof only when the effect ended with sucesso true and a.levou false.
            if (sucesso && !a.levou) prova(a, "cauda_imperial_limpa");
        }
    }

    private static final class EspelhoNegro extends Base {
        EspelhoNegro() { super(10, 5); }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            if (!(a.estado instanceof GoldenII.Estado est)) return "so_ii";
            // The stage is fixed at the owner's cast position.
            a.centro = ctx.posicao();
            // Baseline esplendor, compared against each tick to find that tick's change.
            a.mem[0] = est.esplendor;
            return "";
        }

        @Override public boolean passo(EfeitosQueFicam.Ativo a, ContextoDivino ctx, long agora, long dMs) {
            if (!(a.estado instanceof GoldenII.Estado est) || !(a.base instanceof GoldenII base)) return true;
            // dentro do raio: perda de Esplendor desfeita, ganho multiplicado
            if (dentro(a, ctx, a.num("raio", 6, 4, 1, 10)) && est.apagadoAte <= agora) {
                // Change since the end of the previous tick, read only inside the radius and
                // outside apagado.
                double delta = est.esplendor - a.mem[0];
                if (delta < 0) {
                    // A loss is undone by restoring the previous value.
                    est.esplendor = a.mem[0];
                } else if (delta > 0) {
                    double g = a.num("ganho", 1.5, 1.25, 1, 2);
                    // A gain is scaled: baseline 20, now 24, ganho 1.5 gives 20 + 4 * 1.5 = 26,
                    // capped at max.
                    est.esplendor = Math.min(base.max(ctx), a.mem[0] + delta * g);
                }
            }
            // Rebased every tick, even outside the radius, so changes made there stand and are not
            // credited when the owner returns.
            a.mem[0] = est.esplendor;
            return true;
        }

        @Override public void fechar(EfeitosQueFicam.Ativo a, ContextoDivino ctx, boolean sucesso) {
            // Same proof rule as BrilhoRoubado, under its own id.
            if (sucesso && !a.levou) prova(a, "palco_dourado_limpo");
        }
    }

    // =====================================================================
    //                               NAMEKIAN
    // =====================================================================

    private static final class DoisDuplos extends Base {
        /**
         * Has no passo; all its work is done by PortaLaranja.aoLado in abrir.
         */
        DoisDuplos() { super(12, 6); }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            if (!(a.estado instanceof LaranjaII.Estado est)) return "so_ii";
            // A positive result from aoLado opens the effect; zero or less fails with "cheio".
            return PortaLaranja.aoLado(ctx, est, a.dura()) > 0 ? "" : "cheio";
        }
    }

    private static final class Coro extends Base {
        /**
         * Zero seconds: it only raises coro once in abrir.
         */
        Coro() { super(0, 0); }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            if (!(a.estado instanceof LaranjaII.Estado est)) return "so_ii";
            // Cap comes from domSegurar.coroMax, rounded and floored at 0.
            int teto = Math.max(0, (int) Math.round(ctx.numero("domSegurar.coroMax")));
            // Raises coro to the configured value within the cap, never lowering it: coro 0, cap
            // 1, value 2 gives 1.
            est.coro = Math.max(est.coro, Math.min(teto, (int) a.num("coro", 2, 1, 0, 3)));
            return "";
        }
    }

    // =====================================================================
    //                                HUMAN
    // =====================================================================

    private static final class Lacre extends Base {
        Lacre() { super(2, 1); }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            LivingEntity vivo = viva(ctx, a.alvo);
            // Needs a live target entity in the owner's world.
            if (vivo == null) return "sem_alvo";
            // remove efeitos beneficos do alvo, ate o limite
            int cap = a.pvp ? 1 : 8;
            int limpos = 0;
            // Bosses keep all their effects, but the marking and proof below still happen.
            if (!PonteII.chefe(ctx, a.alvo)) { // chefe: nada e removido
                // Iterates over a copy, because removing effects changes the entity's own
                // collection during the loop.
                for (MobEffectInstance eff : new ArrayList<>(vivo.m_21220_())) {
                    if (limpos >= cap) break;
                    // Skips entries by the two flag checks on the effect and its type.
                    if (!eff.m_19544_().m_19486_() || eff.m_267577_()) continue;
                    if (eff.m_19557_() > 12000) continue; // so efeitos de ate 12000 ticks
                    // The count rises only when removal reports success, so failed removals do not
                    // use up the cap.
                    if (vivo.m_21195_(eff.m_19544_())) limpos++;
                }
            }
            // marca o alvo como vendido ate o fim do efeito
            if (a.estado instanceof ArteVivaII.Estado est) {
                // Marks the target in ArteVivaII state until the effect ends; non-ArteVivaII
                // casters skip the marking but still remove effects.
                est.vendido = a.alvo;
                est.vendidoAte = ctx.agoraMs() + a.dura();
                est.vendidoReacao = 1;
                est.vendidoCoragem = false;
            }
            // The proof fires whenever a live target exists, even if nothing was removed.
            prova(a, "mafuba_apagou");
            return "";
        }
    }

    private static final class TintaDoMestre extends Base {
        TintaDoMestre() { super(10, 5); }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            if (a.alvo == null) return "sem_alvo";
            if (!(a.estado instanceof ArteVivaII.Estado est)) return "so_ii";
            // Baseline finta end, used to spot renewals.
            a.mem[0] = est.fintaAte;
            // Baseline count of secas, used to spot new ones.
            a.mem[1] = est.secas.size();
            return "";
        }

        @Override public boolean passo(EfeitosQueFicam.Ativo a, ContextoDivino ctx, long agora, long dMs) {
            if (!(a.estado instanceof ArteVivaII.Estado est)) return true;
            // Proximity is a fixed 10 blocks, not configurable.
            boolean perto = ctx.distanciaAte(a.alvo) <= 10.0;
            // finta renovada perto do alvo dura um pouco mais
            if (est.fintaAberta && est.fintaAte != (long) a.mem[0]) {
                // Each renewal near the target adds mordidaS in ms (0.2 s gives 200 ms). Saving
                // the extended value in mem[0] stops the next tick from treating this extension as
                // another renewal.
                if (perto) est.fintaAte += Math.round(a.num("mordidaS", 0.2, 0.1, 0, 0.5) * 1000);
                a.mem[0] = est.fintaAte;
            }
            // seca nova perto do alvo e desfeita
            if (est.secas.size() > a.mem[1] && perto) est.secas.pollLast();
            // At most one seca, the last, is removed per tick; rebasing right after means a second
            // new seca from the same tick is kept.
            a.mem[1] = est.secas.size();
            return true;
        }
    }

    // =====================================================================
    //                                ANDROID
    // =====================================================================

    private static int cartuchosMax(ContextoDivino ctx) {
        // Never below 1, e.g. recurso.max 0.4 rounds to 0 and becomes 1.
        return Math.max(1, (int) Math.round(ctx.numero("recurso.max")));
    }

    private static final class CampoNoMaximo extends Base {
        CampoNoMaximo() { super(6, 3); }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            if (!(a.estado instanceof ArsenalII.Estado est)) return "so_ii";
            // Fills cartridges to the max without lowering a higher count.
            est.cartuchos = Math.max(est.cartuchos, cartuchosMax(ctx));
            return "";
        }

        @Override public boolean passo(EfeitosQueFicam.Ativo a, ContextoDivino ctx, long agora, long dMs) {
            if (!(a.estado instanceof ArsenalII.Estado)) return true;
            // Projectile braking needs the PROJETIL_INIMIGO hook; without it the tick does
            // nothing.
            if (ctx.tem(ContextoDivino.Gancho.PROJETIL_INIMIGO)) {
                // Radius is at least 1 and brake at least 0, both from the context; the braking
                // call is renewed each tick.
                ctx.frearProjeteisInimigos(null,
                        Math.max(1, ctx.numero("graca.raioMax")),
                        Math.max(0, ctx.numero("graca.freioProjetil")), 600);
            }
            return true;
        }
    }

    private static final class Interferencia extends Base {
        Interferencia() { super(8, 4); }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            if (!(a.estado instanceof ArsenalII.Estado)) return "so_ii";
            // The field is centred on the target's position when known, otherwise on the owner.
            ContextoDivino.Posicao alvoPos = a.alvo == null ? null : ctx.posicaoDe(a.alvo);
            a.centro = alvoPos != null ? alvoPos : ctx.posicao();
            // Fails only when neither position is known.
            return a.centro == null ? "sem_alvo" : "";
        }

        @Override public boolean passo(EfeitosQueFicam.Ativo a, ContextoDivino ctx, long agora, long dMs) {
            if (!(a.estado instanceof ArsenalII.Estado est)) return true;
            double raio = a.num("raio", 6, 4, 1, 10);
            if (ctx.tem(ContextoDivino.Gancho.PROJETIL_INIMIGO)) {
                // Brakes projectiles around the fixed centre every tick, whether or not the owner
                // is inside.
                ctx.frearProjeteisInimigos(a.centro, raio, a.num("freio", 0.25, 0.1, 0, 0.4), 600);
            }
            // cartuchos pelo tempo passado dentro do raio
            if (!dentro(a, ctx, raio)) { a.mem[0] = 0; return true; }
            // Leaving the radius resets this timer to 0, so the time inside must be unbroken. With
            // cartuchoS 2 and 50 ms ticks, one cartridge every 40 ticks.
            a.mem[0] += dMs;
            double passo = a.num("cartuchoS", 2, 3, 0.5, 10) * 1000;
            if (a.mem[0] >= passo) {
                // Subtracting keeps the remainder; at most one cartridge per tick, and time still
                // runs down when already full.
                a.mem[0] -= passo;
                if (est.cartuchos < cartuchosMax(ctx)) est.cartuchos++;
            }
            return true;
        }
    }

    // =====================================================================
    //                               BIO-ANDROID
    // =====================================================================

    /** Sobe o nivel da ultima trilha (IMPACTO se ainda nao houver). */
    private static String trilha(Object estado, ContextoDivino ctx) {
        if (estado instanceof EstadoAdaptacao est) {
            // Fallback used by the Bio-Android ultimates when the caster has the adaptation state:
            // levels the last trail, or IMPACTO if none, with nivelMaxTrilha clamped to 1..5 and
            // niveisTotalMax to 1..12.
            est.ganhar(est.ultimaTrilha == null ? Trilha.IMPACTO : est.ultimaTrilha,
                    (int) Math.max(1, Math.min(5, ctx.numero("nivelMaxTrilha"))),
                    (int) Math.max(1, Math.min(12, ctx.numero("niveisTotalMax"))));
            return "";
        }
        // Neither state present, so the caster cannot use it.
        return "so_ii";
    }

    private static final class Retratos extends Base {
        /**
         * Zero seconds: everything happens in abrir.
         */
        Retratos() { super(0, 0); }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            // Casters without the heritage state fall back to leveling a trail.
            if (!(a.estado instanceof EstadoHeranca est) || !(a.base instanceof PerfeicaoMaxima base))
                return trilha(a.estado, ctx);
            // carrega os 5 de uma vez
            for (int i = 0; i < 5; i++) { est.cargaUltima[i] = 0; PortaHeranca.carregar(base, ctx, est, i); }
            // Each of the 5 slots has cargaUltima zeroed before PortaHeranca.carregar runs on it;
            // the proof needs at least 3 lit afterwards.
            if (PortaHeranca.acesos(base, ctx, est) >= 3) prova(a, "cauda_faminta_tres");
            return "";
        }
    }

    private static final class HerancaLivre extends Base {
        HerancaLivre() { super(8, 4); }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            if (!(a.estado instanceof EstadoHeranca est) || !(a.base instanceof PerfeicaoMaxima base))
                return trilha(a.estado, ctx);
            // Baseline size of sobrecarga; anything added above it during the effect is undone.
            a.mem[0] = est.sobrecarga.size();
            // The five-lit proof also needs ProvasDasUltimates.provou for the owner.
            if (PortaHeranca.acesos(base, ctx, est) >= 5 && ProvasDasUltimates.provou(a.dono))
                prova(a, "heranca_perfeita_cinco");
            return "";
        }

        @Override public boolean passo(EfeitosQueFicam.Ativo a, ContextoDivino ctx, long agora, long dMs) {
            if (!(a.estado instanceof EstadoHeranca est) || !(a.base instanceof PerfeicaoMaxima base)) return true;
            boolean habRemovida = false;
            // Pops back to the baseline size, newest first, so each entry added since the last
            // tick is removed.
            while (est.sobrecarga.size() > a.mem[0]) { est.sobrecarga.pollLast(); habRemovida = true; }
            // Rebased even if the deque shrank, so later removals by other code are not refilled.
            a.mem[0] = est.sobrecarga.size();
            // Drain applies once per tick with removals, however many entries were popped.
            if (habRemovida) PortaHeranca.dreno(base, ctx, est);
            return true;
        }
    }

    // =====================================================================
    //                                MAJIN
    // =====================================================================

    private static final class Embrulhado extends Base {
        Embrulhado() { super(6, 3); }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            if (a.alvo == null) return "sem_alvo";
            if (!(a.estado instanceof EstadoEsticao est) || !(a.base instanceof MajinSupremo base))
                return "so_ii";
            // A non-empty failure code from prender is returned unchanged as this cast's failure.
            String falha = PortaMajinII.prender(base, ctx, est, a.alvo);
            if (!falha.isEmpty()) return falha;
            // Raises esticao to the configured value without lowering it.
            est.esticao = Math.max(est.esticao, a.num("esticao", 50, 50, 0, 100));
            // Math.min keeps lacoAte from being pushed past this effect's end.
            est.lacoAte = Math.min(est.lacoAte, ctx.agoraMs() + a.dura());
            ContextoDivino.Posicao alvoPos = ctx.posicaoDe(a.alvo);
            // The pull only happens when atoEntrou holds and the target's position is known.
            if (ProvasDasUltimates.atoEntrou(a.dono) && alvoPos != null) {
                // Checks up to 4 opponents within 4 blocks of the target and pulls the first that
                // is not the target; break limits it to one.
                for (ContextoDivino.AlvoVisto outro : ctx.oponentesPerto(alvoPos, 4.0, 4)) {
                    if (outro.id().equals(a.alvo)) continue;
                    // -Math.abs makes the impulse negative whatever sign is configured.
                    ctx.impulso(outro.id(), alvoPos, -Math.abs(a.num("puxa", 0.8, 0.4, 0, 1.5)));
                    prova(a, "carrossel_dois");
                    break;
                }
            }
            return "";
        }
    }

    private static final class Glace extends Base {
        Glace() { super(4, 2); }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            ContextoDivino.Posicao alvoPos = a.alvo == null ? null : ctx.posicaoDe(a.alvo);
            // Centred on the target when its position is known, otherwise on the owner.
            a.centro = alvoPos != null ? alvoPos : ctx.posicao();
            if (a.centro == null) return "sem_alvo";
            // Tracks enemies already pushed so each is pushed once.
            a.dados = new HashSet<UUID>(); // ja empurrados (1x cada)
            if (a.estado instanceof EstadoEsticao est) {
                // The proof needs 2 ricochetes counted before the cast and provou for the owner.
                if (est.contagens.de("ricochete") >= 2 && ProvasDasUltimates.provou(a.dono))
                    prova(a, "cometa_rosa_choque");
            }
            return "";
        }

        @Override public void apanhou(EfeitosQueFicam.Ativo a, ContextoDivino ctx, UUID dono, UUID inimigo) {
            // The owner is never pushed by its own field.
            if (inimigo.equals(a.dono)) return;
            Set<UUID> ja = (Set<UUID>) a.dados;
            // Once per enemy, and 12 enemies at most.
            if (ja.contains(inimigo) || ja.size() >= 12) return;
            double raio = a.num("raio", 4, 4, 1, 8);
            ContextoDivino.Posicao pos = ctx.posicaoDe(inimigo);
            // The enemy must be within raio of the fixed centre; unknown positions are ignored.
            if (pos == null || pos.distancia2(a.centro) > raio * raio) return;
            boolean naSala = false;
            // The enemy must also appear among up to 12 opponents near the centre.
            for (ContextoDivino.AlvoVisto v : ctx.oponentesPerto(a.centro, raio, 12)) {
                if (v.id().equals(inimigo)) { naSala = true; break; }
            }
            if (!naSala) return;
            // Recorded before pushing, so a repeat in the same tick is ignored. Pushed away from
            // the owner's position when the owner hit, otherwise from the hitter's.
            ja.add(inimigo);
            // empurra a partir de quem bateu
            ctx.impulso(inimigo, dono.equals(a.dono) ? ctx.posicao() : ctx.posicaoDe(dono),
                    a.num("empurra", 1.1, 0.6, 0, 1.5));
        }

    }

    // =====================================================================
    //                              SPHINXIAN
    // =====================================================================

    private static final class LuaPlantada extends Base {
        LuaPlantada() { super(4, 4); }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            if (a.alvo == null) return "sem_alvo";
            // Baseline olhar count; 0 when the state is not EstadoLuas.
            a.mem[0] = a.estado instanceof EstadoLuas est ? est.contagens.de("olhar") : 0;
            return "";
        }

        @Override public boolean passo(EfeitosQueFicam.Ativo a, ContextoDivino ctx, long agora, long dMs) {
            if (!(a.estado instanceof EstadoLuas est)) return true;
            long olhares = est.contagens.de("olhar");
            // Only a new olhar within 400 ms of the last hit triggers the extra strike.
            if (olhares > a.mem[0] && agora - a.acertouEm <= 400) {
                // olhar novo logo apos o acerto: golpe extra e o efeito acaba
                a.mem[1] = 1;
                ctx.golpear(a.alvo, a.num("multOlhar", 0.5, 0.25, 0, 1), TipoGolpe.KI, "lua_plantada", 24.0);
                prova(a, "toque_olhar");
                // Returning false ends the effect right after the strike.
                return false;
            }
            // Rebased only when no strike fired, so an olhar outside the window is absorbed.
            a.mem[0] = olhares;
            return true;
        }

        @Override public void fechar(EfeitosQueFicam.Ativo a, ContextoDivino ctx, boolean sucesso) {
            // The closing strike needs sucesso and no early strike; its multiplier differs from
            // the early one.
            if (sucesso && a.mem[1] == 0)
                ctx.golpear(a.alvo, a.num("mult", 0.30, 0.15, 0, 1), TipoGolpe.KI, "lua_plantada", 24.0);
        }
    }

    private static final class CeuCheio extends Base {
        CeuCheio() { super(8, 4); }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            if (a.estado instanceof EstadoEspreita est) {
                // Fallback for the stalking state: raises instinto to instintoMax clamped 1..10.
                est.instinto = Math.max(est.instinto, Math.max(1, Math.min(10, (int) ctx.numero("instintoMax"))));
                return "";
            }
            if (!(a.estado instanceof EstadoLuas est) || !(a.base instanceof SombraDestruidor base))
                return "so_ii";
            // Checked before the refill, so the proof counts moons held at cast: at least min(5,
            // max) plus provou.
            if (est.luas >= Math.min(5, PortaLuas.max(base, ctx)) && ProvasDasUltimates.provou(a.dono))
                prova(a, "conjuncao_cinco");
            // Clearing semLuaAte and filling luas to the max makes the cast a full sky.
            est.semLuaAte = 0;
            est.luas = Math.max(est.luas, PortaLuas.max(base, ctx));
            PortaLuas.leve(ctx, est);
            return "";
        }

        @Override public boolean passo(EfeitosQueFicam.Ativo a, ContextoDivino ctx, long agora, long dMs) {
            if (!(a.estado instanceof EstadoLuas est)) return true;
            // Without resetting each tick, moons would start expiring mid-effect.
            est.semLuaAte = 0; // mantem as luas enquanto durar
            PortaLuas.leve(ctx, est);
            return true;
        }

        @Override public void fechar(EfeitosQueFicam.Ativo a, ContextoDivino ctx, boolean sucesso) {
            // The weight cost is applied on every end, successful or not.
            if (a.estado instanceof EstadoLuas est && a.base instanceof SombraDestruidor base)
                PortaLuas.peso(base, ctx, est);
        }
    }

    // =====================================================================
    //                                DEMONIO
    // =====================================================================

    private static final class TresClausulas extends Base {
        TresClausulas() { super(5, 3); }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            // Seal-state casters get a free seal and need no target; "cheio" when none is granted.
            if (a.estado instanceof EstadoSelos est) return PortaSelos.gratis(ctx, est) ? "" : "cheio";
            if (a.alvo == null) return "sem_alvo";
            if (!(a.estado instanceof EstadoClausulas est)) return "so_ii";
            PortaClausulas.tres(ctx, est, a.alvo, a.alvoJogador, a.dura());
            // Baseline of quebras for the two-break proof.
            a.mem[0] = est.contagens.de("quebra");
            return "";
        }

        @Override public boolean passo(EfeitosQueFicam.Ativo a, ContextoDivino ctx, long agora, long dMs) {
            // mem[1] makes the proof fire once: two quebras counted after the cast.
            if (a.mem[1] == 0 && a.estado instanceof EstadoClausulas est
                    && est.contagens.de("quebra") - a.mem[0] >= 2) {
                a.mem[1] = 1;
                prova(a, "pacto_triplice_duas");
            }
            return true;
        }

        @Override public void fechar(EfeitosQueFicam.Ativo a, ContextoDivino ctx, boolean sucesso) {
            // The zero times passed are unused by passo.
            passo(a, ctx, 0, 0); // confere as quebras uma ultima vez
        }
    }

    private static final class Juros extends Base {
        Juros() { super(8, 4); }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            if (a.alvo == null) return "sem_alvo";
            if (!(a.estado instanceof EstadoClausulas est)) return "so_ii";
            // The proof needs 10 quebras counted at cast time and provou.
            if (est.contagens.de("quebra") >= 10 && ProvasDasUltimates.provou(a.dono))
                prova(a, "dia_cobranca_choque");
            return "";
        }

        @Override public void usou(EfeitosQueFicam.Ativo a, ContextoDivino ctx, GanchosII.TecnicaUsada usada) {
            // Techniques of category GOLPE are ignored; any other category charges interest.
            if (usada.categoria() == GanchosII.Categoria.GOLPE
                    || !(a.estado instanceof EstadoClausulas est) || !(a.base instanceof DeusDemonio base))
                return;
            PortaClausulas.juros(base, ctx, est, a.alvo, a.alvoJogador, usada);
        }
    }

    // =====================================================================
    //                                 GRAYS
    // =====================================================================

    private static final class Cicatrizes extends Base {
        /**
         * Same 12 seconds in PvE and PvP.
         */
        Cicatrizes() { super(12, 12); }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            // Firmeza-state casters only get segmentos raised to segmentosMax clamped 0..10.
            if (a.estado instanceof EstadoFirmeza est) {
                est.segmentos = Math.max(est.segmentos,
                        Math.max(0, Math.min(10, (int) ctx.numero("segmentosMax"))));
                return "";
            }
            if (!(a.estado instanceof EstadoCicatrizes est)) return "so_ii";
            // a cruz: quatro cicatrizes cruzando a posicao do dono
            ContextoDivino.Posicao centroPos = ctx.posicao();
            // The cross is centred on the owner, so an unknown position fails the cast.
            if (centroPos == null) return "sem_alvo";
            long agora = ctx.agoraMs();
            long dura = a.dura();
            // braco is half the configured length on each side: 6 blocos give 3 each way.
            double braco = a.num("blocos", 6, 6, 2, 12) / 2.0;
            // Scar width is at least 0.5.
            double larg = Math.max(0.5, ctx.numero("recurso.largura"));
            // refaz a cruz do zero: fecha as cicatrizes antigas
            for (EstadoCicatrizes.Cicatriz velha : new ArrayList<>(est.cicatrizes)) {
                // Old zones are closed and their occupancy dropped so the new cross does not stack
                // on the old one.
                ctx.fecharZona(velha.id());
                est.emCimaPor.remove(velha.id());
            }
            est.cicatrizes.clear();
            int feitas = 0;
            // Four lines through the centre at 0, 45, 90 and 135 degrees form a star; with braco 3
            // and i=1, ux = uz ≈ 2.12.
            for (int i = 0; i < 4; i++) {
                double a2 = Math.PI * i / 4.0;
                double ux = Math.cos(a2) * braco, uz = Math.sin(a2) * braco;
                ContextoDivino.Posicao ponta1 =
                        new ContextoDivino.Posicao(centroPos.x() - ux, centroPos.y(), centroPos.z() - uz);
                ContextoDivino.Posicao ponta2 =
                        new ContextoDivino.Posicao(centroPos.x() + ux, centroPos.y(), centroPos.z() + uz);
                // seq advances even when the zone fails, so ids are never reused.
                String id = "cic" + (++est.seq);
                String falha = ctx.abrirZona(new GanchosII.ZonaPedido(
                        ponta1, ponta2, larg, dura, "cicatriz", id));
                // Only scars whose zone opened are recorded; each expires at most 18000 ms after
                // the cast.
                if (falha.isEmpty()) {
                    est.cicatrizes.add(new EstadoCicatrizes.Cicatriz(
                            id, ponta1, ponta2, larg, agora + Math.min(dura, 18000)));
                    est.contagens.somar("cicatriz");
                    feitas++;
                }
            }
            est.ultimaCicatriz = agora;
            est.proximaConferencia = 0;
            // "sem_gancho" only when none of the four zones opened.
            return feitas > 0 ? "" : "sem_gancho";
        }

        @Override public void acertou(EfeitosQueFicam.Ativo a, ContextoDivino ctx, UUID alvoGolpe) {
            // Counts only while tranco holds, and stops once the proof has fired.
            if (!(a.estado instanceof EstadoCicatrizes est) || !est.tranco || a.mem[7] > 0) return;
            long agora = ctx.agoraMs();
            // mem[0..2] = tempos dos tres ultimos acertos
            a.mem[2] = a.mem[1];
            a.mem[1] = a.mem[0];
            a.mem[0] = agora;
            // mem[2] is the hit two before this one: 1000, 3500, 6800 spans 5800 ms, within 6000,
            // so the proof fires.
            if (a.mem[2] > 0 && agora - a.mem[2] <= 6000) { // tres em ate 6s
                a.mem[7] = 1;
                prova(a, "impacto_tranco_tres");
            }
        }
    }

    private static final class PesoAbsoluto extends Base {
        PesoAbsoluto() { super(6, 3); }

        @Override public String abrir(EfeitosQueFicam.Ativo a, ContextoDivino ctx) {
            if (a.alvo == null) return "sem_alvo";
            if (!(a.estado instanceof EstadoCicatrizes)) return "so_ii";
            passo(a, ctx, ctx.agoraMs(), 0); // aplica ja, sem esperar o proximo passo
            return "";
        }

        @Override public boolean passo(EfeitosQueFicam.Ativo a, ContextoDivino ctx, long agora, long dMs) {
            if (!(a.estado instanceof EstadoCicatrizes est)) return true;
            // merge keeps the later end time if the target already has a longer one.
            est.pesadoAte.merge(a.alvo, a.fim, Math::max); // alvo pesado ate o fim do efeito
            return true;
        }

        @Override public void acertou(EfeitosQueFicam.Ativo a, ContextoDivino ctx, UUID alvoGolpe) {
            // Fires once, needing 5 hits on the effect and provou.
            if (a.mem[7] == 0 && a.acertos >= 5 && ProvasDasUltimates.provou(a.dono)) {
                a.mem[7] = 1;
                prova(a, "mundo_peso_cinco");
            }
        }
    }
}
