/*
 * Builds and runs the scripted events of a boss fight: a power ball that rises, minions, a bomb,
 * seeds, a shielded self-destruct, the boss splitting into pieces, a charged Death Ball, a final
 * explosion, summons, healing pillars and periodic hazards. criar maps an event definition's tipo
 * string to a subclass. Each subclass does its whole setup in its constructor, so creating the
 * event starts it at once. After that, tick advances the counter t and sets fim when the event
 * resolves. The hooks bloqueia, absorver, chefeApanhou, painel and cancelar let the caller block
 * other actions, route boss damage, show progress and tear the event down. The helpers alvo, vivo,
 * creditar and ao are shared by all events for spawning targets, checking them, awarding score and
 * picking spawn spots.
 */
package com.dragonminez.champions.desafios.conteudo.chefe;

import com.dragonminez.champions.desafios.comum.DsEscala;
import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.champions.desafios.comum.DsTempos;
import com.dragonminez.champions.desafios.conteudo.DsEntidades;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Sons;
import com.dragonminez.champions.desafios.conteudo.base.Tema;
import com.dragonminez.champions.desafios.conteudo.base.Vida;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.conteudo.entidade.PilarKiEntity;
import com.dragonminez.champions.desafios.servidor.DsUnidade;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/** Eventos do roteiro do chefe: lua, lacaios, bombas, juniors, pedaços. */
final class EventosFase {
    private EventosFase() {}

    /**
     * Progress shown for an event. Count-based events fill prog/meta and pass -1f as barra.
     * Bar-based events pass 0 and 1 with a fraction in barra.
     */
    record Painel(String chave, String args, int prog, int meta, float barra) {}

    /**
     * Base of every scripted event. It holds the director, its fight, the definition, the tick
     * counter t and the finished flag fim. The defaults do not block, do not absorb damage and
     * show no panel.
     */
    abstract static class Evento {
        final DiretorChefe d;
        /**
         * Cached from d.luta at construction, so every subclass reaches the fight through l.
         */
        final LutaChefe l;
        final ChefeDef.EventoDef e;
        /**
         * Incremented at the start of each subclass tick, so the first tick sees t == 1. All
         * deadlines compare against it.
         */
        int t;
        boolean fim;

        Evento(DiretorChefe d, ChefeDef.EventoDef e) {
            this.d = d;
            this.l = d.luta;
            this.e = e;
        }

        abstract void tick();
        /**
         * Subclasses that keep the boss busy (Lua, Autodestruicao, Pedacos, DeathBall,
         * ExplosaoFinal) return true here.
         */
        boolean bloqueia() { return false; }
        boolean acabou() { return fim; }
        @Nullable Painel painel() { return null; }
        /**
         * Overrides call super first and then remove the entities they spawned, so a cancelled
         * event leaves nothing behind.
         */
        void cancelar() { fim = true; }
        /**
         * Returning true means the event took the damage. Autodestruicao's override does this so
         * that its shield, not the boss, is hurt.
         */
        boolean absorver(BigDecimal dano) { return false; }
        /**
         * Hook for damage the boss received. Only DeathBall uses it, to sum damage toward its
         * interrupt threshold.
         */
        void chefeApanhou(@Nullable ServerPlayer autor, BigDecimal dano) {}
        SalaCtx ctx() { return l.ctx(); }
        ChefeDesafioEntity v() { return l.entidade(); }
        long agora() { return l.agora(); }
    }

    @Nullable
    static Evento criar(DiretorChefe d, ChefeDef.EventoDef e) {
        // An unknown tipo falls through to FaseExtras.criar, whose result may be null; the method
        // is annotated to allow that.
        return switch (e.tipo) {
            case "lua" -> new Lua(d, e);
            case "juniors" -> new Juniors(d, e);
            case "autodestruicao" -> new Autodestruicao(d, e);
            case "pedacos" -> new Pedacos(d, e);
            case "bomba" -> new Bomba(d, e);
            case "sementes" -> new Sementes(d, e);
            case "deathball" -> new DeathBall(d, e);
            case "explosao_final" -> new ExplosaoFinal(d, e);
            case "invocar" -> new Invocar(d, e);
            case "pilares_cura" -> new PilaresCura(d, e);
            case "perigo" -> new PerigoPeriodico(d, e);
            default -> FaseExtras.criar(d, e);
        };
    }

    /** Spawna um alvo (pilar) com vida escalada pelo grupo, já configurado. */
    static PilarKiEntity alvo(LutaChefe l, Vec3 pos, String estilo, int cor, float raio, double fracao) {
        // Returns null when the arena could not create the pillar, so every caller must check.
        // Health is the theme's mob health times max(0.2, fracao) times the group-size factor. For
        // example, a fracao of 0.1 is raised to 0.2 before scaling.
        PilarKiEntity p = l.ctx().objeto(DsEntidades.PILAR, pos);
        if (p == null) return null;
        p.definirEstilo(estilo);
        p.definirCor(cor);
        p.definirEscala(raio);
        BigDecimal vida = Tema.vidaMob(l.ctx()).multiply(
                BigDecimal.valueOf(Math.max(0.2, fracao) * DsEscala.vidaObjeto(l.ctx().jogadoresEscala())), Vida.MC);
        p.configurarVida(vida);
        return p;
    }

    static boolean vivo(@Nullable PilarKiEntity p) {
        // A target counts as alive only when it exists, m_6084_() is true and it has not been
        // marked destroyed. A null pillar is therefore simply dead.
        return p != null && p.m_6084_() && !p.destruido();
    }

    /** Crédito de pontuação por ação do objetivo. */
    static void creditar(SalaCtx l, @Nullable UUID quem, int valor) {
        // Kills with no known attacker give no score. Otherwise the player is first marked as
        // having done an objective, then the points are added.
        if (quem == null) return;
        l.pontuacao().objetivo(quem);
        l.pontuacao().somar(quem, valor);
    }

    /**
     * Tries up to eight random spots around the boss, at a random angle and at a distance from
     * alea().entre(di, dm). Each spot is dropped to the ground from 2 blocks above, searching 6
     * blocks. The first free spot wins; if none of the eight is free, the boss's own position is
     * used.
     */
    static Vec3 ao(LutaChefe l, double di, double dm) {
        Vec3 base = l.entidade().m_20182_();
        for (int i = 0; i < 8; i++) {
            Vec3 p = Geo.polar(base, l.alea().d() * Math.PI * 2,
                    l.alea().entre(di, dm));
            p = Geo.chao(l.ctx().nivel(), p.m_82520_(0, 2, 0), 6);
            if (Geo.livre(l.ctx().nivel(), p)) return p;
        }
        return base;
    }

    /** Bola de poder: o chefe carrega e uma esfera sobe ao céu da arena.
     *  Se os jogadores a destruírem antes de abrir, o golpe é negado. */
    static final class Lua extends Evento {
        /**
         * The rising sphere. It stays null until the charge phase ends, and stays null if the
         * spawn fails.
         */
        PilarKiEntity bola;
        /**
         * de and ate are the start point (above the boss's eye) and the end point (14 blocks above
         * the arena centre) of the sphere's path.
         */
        Vec3 de;
        Vec3 ate;
        final int subida;
        /**
         * Guard that makes negar run its credit and transition only once.
         */
        boolean negada;

        Lua(DiretorChefe d, ChefeDef.EventoDef e) {
            super(d, e);
            // Subida com mínimo de 40 ticks, somando o ajuste da corrida.
            subida = Math.max(40, e.subida + (int) l.ctx().corrida().ajustes().soma("chefe.bolaPoderSubida"));
            // The boss is frozen under external control and shown charging. The warning cue covers
            // the full carga + subida + abre window from the start.
            var v = v();
            v.definirFlag(8, true);
            v.controleExterno(true);
            v.setKiCharge(true);
            ate = l.ctx().pontos().centro().m_82520_(0, 14, 0);
            l.h().cue(Deixas.aviso("bola_poder", v, DiretorChefe.olho(v), ate, 1.4,
                    e.carga + subida + e.abre, 0xFF5FA2, "bola", 1.4,
                    DsTempos.perfeita(l.ctx().altos(), l.ctx().tier()),
                    "dsc.golpe.bola_poder", "lua", false));
            // A blank configured sound falls back to the default charge sound.
            Sons.tocar(ctx(), v.m_20182_(), e.som.isBlank() ? "dragonminez:ki_explosion_charge" : e.som, 1.3f, 1f);
            l.h().anunciar("dsc.anuncio.bola_poder", 3, "");
        }

        @Override boolean bloqueia() { return true; }

        @Override
        void tick() {
            // Every tick the boss's navigation is stopped, its motion zeroed and it is turned to
            // face the current target.
            t++;
            var v = v();
            v.m_21573_().m_26573_();
            v.m_20256_(Vec3.f_82478_);
            var alvo = l.h().alvo();
            if (alvo != null) v.m_21391_(alvo, 360, 360);
            // When the charge ends, the sphere spawns just above the eye. Its alvo-computed health
            // is then replaced by the phase's max health times max(0.005, vidaAlvo), with a
            // minimum of 1. For example, 10000 × 0.02 gives 200.
            if (t == e.carga) {
                de = DiretorChefe.olho(v).m_82520_(0, 1, 0);
                bola = EventosFase.alvo(l, de, "bola_poder", 0xFF5FA2, 1.4f, Math.max(0.5, e.vidaAlvo * 100));
                if (bola != null) {
                    bola.configurarVida(l.vidaFaseMax().multiply(
                            BigDecimal.valueOf(Math.max(0.005, e.vidaAlvo)), Vida.MC).max(BigDecimal.ONE));
                    bola.definirPrazo(subida + e.abre);
                    l.h().cue(Deixas.objetivo("bola_poder", bola, de, subida + e.abre, 0xFF5FA2, Deixas.json("sobe", subida)));
                }
                // Charging stops even if the sphere failed to spawn. The event then just runs out
                // its timer.
                v.setKiCharge(false);
            }
            if (bola != null && t > e.carga) {
                // Linear interpolation along the path. With carga 20 and subida 40, at t = 40 we
                // get k = 0.5, so the sphere sits halfway. After t = 60, k stays clamped at 1
                // during the opening window.
                double k = Math.min(1.0, (double) (t - e.carga) / subida);
                var pos = de.m_82549_(ate.m_82546_(de).m_82490_(k));
                bola.m_6027_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                // The shown deadline is refreshed once per second, counting down to the same end
                // tick used below.
                if (t % 20 == 0) {
                    bola.definirPrazo(Math.max(0, e.carga + subida + e.abre - t));
                }
                // Se a esfera sumir durante a subida, o ataque foi negado:
                // evento alternativo (ou fallback para a próxima fase).
                if (!vivo(bola)) { negar(); return; }
            }
            // The sphere survived the whole window: the objective fails and the fight moves to the
            // next phase with a 1.0 multiplier and no delay.
            if (t >= e.carga + subida + e.abre) {
                if (bola != null) bola.m_146870_();
                l.ctx().falhaObjetivo("bola_poder");
                l.h().cue(Deixas.objetivo("bola_poder", v, ate, 40, 0xFF5FA2, Deixas.json("aberta", true)));
                fim = true;
                l.avancarFase(1.0, 0);
            }
        }

        /** Bola destruída: credita quem a derrubou e segue para a fase
         *  alternativa. Sem alternativa, a luta cai na próxima fase. */
        private void negar() {
            // Awards 300 points to the player who last hit the sphere. It then goes to the
            // definition's alternative phase, but only if that name is set and exists in the boss
            // definition; otherwise it advances normally. Both paths wait 100.
            if (negada) return;
            negada = true;
            EventosFase.creditar(l.ctx(), bola == null ? null : bola.ultimoAtacante(), 300);
            l.h().cue(Deixas.objetivo("bola_poder", v(), ate, 40, 0xFF5FA2, Deixas.json("negada", true)));
            l.h().anunciar("dsc.anuncio.bola_negada", 2, "");
            fim = true;
            String alt = e.alternativa;
            if (alt != null && !alt.isBlank() && l.config().def.fase(alt) != null) {
                l.transicao(alt, 1.0, 100);
            } else {
                l.avancarFase(1.0, 100);
            }
        }

        @Override Painel painel() {
            // Before the sphere exists the bar shows full (1f); afterwards it shows the sphere's
            // exact health fraction.
            float fr = bola == null ? 1f : (float) bola.fracaoExata();
            return new Painel("dsc.obj.bola_poder", "", 0, 1, fr);
        }

        @Override
        void cancelar() {
            super.cancelar();
            if (bola != null) bola.m_146870_();
        }
    }

    /** Juniors: lacaios que, se sobreviverem ao prazo, aumentam o dano do chefe. */
    static final class Juniors extends Evento {
        /**
         * Minions spawned by this event. Those that failed to spawn are never added, so total
         * counts only real ones.
         */
        final List<DsUnidade> jrs = new ArrayList<>();
        final int total;

        Juniors(DiretorChefe d, ChefeDef.EventoDef e) {
            super(d, e);
            // One extra minion when the definition asks for it and the player-scaling count is at
            // least 3. For example, quantidade 2 becomes 3 for three players.
            int n = e.quantidade + (e.maisComGrupo && l.ctx().jogadoresEscala() >= 3 ? 1 : 0);
            String grupo = Tema.grupo(l.ctx(), e.grupo);
            for (int i = 0; i < n; i++) {
                Vec3 p = EventosFase.ao(l, 3, 6);
                var u = l.ctx().spawnar(grupo, DsRank.porId(e.rank), p);
                if (u != null) {
                    u.marcar("junior");
                    jrs.add(u);
                }
            }
            // If no minion could be spawned, the event ends in the constructor and never applies
            // its penalty.
            total = jrs.size();
            Sons.tocar(ctx(), v().m_20182_(), "dragonminez:tp", 1f, 1f);
            l.h().anunciar(e.chave.isBlank() ? "dsc.anuncio.juniors" : e.chave, 2,
                    Deixas.json("n", total));
            if (total == 0) fim = true;
        }

        int vivos() {
            int n = 0;
            for (var u : jrs) if (u.viva()) n++;
            return n;
        }

        @Override
        void tick() {
            t++;
            // All minions dead before the deadline: every present player gets objective credit and
            // the event ends with no penalty.
            int v = vivos();
            if (v == 0) {
                for (ServerPlayer p : l.h().jogadores()) l.ctx().pontuacao().objetivo(p.m_20148_());
                fim = true;
                return;
            }
            if (t >= e.prazo) {
                // The damage bonus grows with survivors. For example, bonus 0.1 with 2 alive
                // multiplies boss damage by 1.2.
                l.multDano(1.0 + e.bonus * v);
                v().definirFlag(4, true);
                l.ctx().falhaObjetivo("juniors");
                l.h().anunciar("dsc.anuncio.juniors_furia", 2, Deixas.json("n", v));
                fim = true;
            }
        }

        @Override Painel painel() {
            // Progress is minions killed out of those spawned; barra -1f selects count display.
            return new Painel("dsc.obj.juniors", "", total - vivos(), total, -1f);
        }
    }

    /** Autodestruição: o chefe incha protegido por um escudo; zerar o escudo
     *  antes do fim o derrota. Se a contagem acabar, explode e volta com uma
     *  fração da vida (uma única vez) ou é derrotado. */
    static final class Autodestruicao extends Evento {
        /**
         * The shield starts at escudoMax and only goes down. It is clamped at zero in absorver.
         */
        BigDecimal escudo;
        BigDecimal escudoMax;
        /**
         * Set once either outcome fires, so later ticks and hits do nothing.
         */
        boolean acabou;

        Autodestruicao(DiretorChefe d, ChefeDef.EventoDef e) {
            super(d, e);
            // Shield size is the phase's max health times max(0.01, escudo), with a minimum of 1.
            // For example, 20000 × 0.05 gives 1000.
            escudoMax = l.vidaFaseMax().multiply(
                    BigDecimal.valueOf(Math.max(0.01, e.escudo)), Vida.MC).max(BigDecimal.ONE);
            escudo = escudoMax;
            var v = v();
            // Flag cleared on the boss before the shield phase starts, along with external control
            // and the charge pose.
            v.zerou(false);
            v.controleExterno(true);
            v.setKiCharge(true);
            v.definirEscudo(1f); // a esfera-escudo aparece
            l.h().cue(Deixas.aviso("autodestruicao", v, v.m_20182_(), v.m_20182_(), e.raio,
                    e.contagem, 0xFFB547, "circulo", e.raio, DsTempos.perfeita(l.ctx().altos(), l.ctx().tier()),
                    "dsc.golpe.autodestruicao", "autodestruicao", false));
            Sons.tocar(ctx(), v.m_20182_(), e.som.isBlank() ? "dragonminez:champions_explosion_build" : e.som, 1.4f, 0.9f);
            l.h().anunciar("dsc.anuncio.autodestruicao", 3, "");
        }

        @Override boolean bloqueia() { return true; }

        @Override
        boolean absorver(BigDecimal dano) {
            // Even after the event resolves, or with null damage, it still reports the hit as
            // absorbed, so the boss takes no damage through this event.
            if (acabou || dano == null) return true;
            escudo = escudo.subtract(dano).max(BigDecimal.ZERO);
            // The visible shield scales with the remaining fraction. For example, 250 left of 1000
            // shows 0.25.
            v().definirEscudo((float) Math.max(0,
                    escudo.doubleValue() / escudoMax.doubleValue()));
            return true; // o escudo absorve todo o dano
        }

        @Override
        void tick() {
            t++;
            var v = v();
            v.m_21573_().m_26573_();
            v.m_20256_(Vec3.f_82478_);
            // Every 10 ticks the boss swells toward 1.35×. Halfway through the countdown it is at
            // 1 + 0.35 × 0.5 = 1.175, and it stays at 1.35 once t reaches contagem.
            if (t % 10 == 0) {
                l.inchar(1f + 0.35f * Math.min(1f, (float) t / Math.max(1, e.contagem)));
            }
            if (acabou) return;
            // Shield broken in time: all players get objective credit, the swelling is reset and
            // the boss is defeated. This is checked before the timeout, so breaking it on the
            // final tick still counts.
            if (escudo.signum() <= 0) {
                acabou = true;
                v.setKiCharge(false);
                v.definirEscudo(-1f);
                for (ServerPlayer p : l.h().jogadores()) l.ctx().pontuacao().objetivo(p.m_20148_());
                l.h().cue(Deixas.objetivo("escudo", v, v.m_20182_(), 40, 0xFF5FA2, Deixas.json("desinflou", true)));
                fim = true;
                l.inchar(1f);
                l.derrotar();
                return;
            }
            // Only players within raio whose eye line to the boss's eye is not covered by blocks
            // take the explosion damage.
            if (t >= e.contagem) {
                // Estourou: fere quem está no raio e sem cobertura.
                acabou = true;
                v.setKiCharge(false);
                v.definirEscudo(-1f);
                Vec3 oc = DiretorChefe.olho(v);
                l.h().cue(Deixas.golpe("autodestruicao", v, v.m_20182_(), v.m_20182_(), e.raio, 30,
                        0xFFFFFF, true));
                Sons.tocar(ctx(), v.m_20182_(), "dragonminez:champions_ultimate_explosion", 2f, 1f);
                for (ServerPlayer p : l.h().jogadores()) {
                    if (p.m_20270_(v) <= e.raio
                            && !Geo.coberto(l.ctx().nivel(), oc, p.m_146892_())) {
                        Vida.ferirDireto(v, p, e.danoExplosao, "autodestruicao");
                    }
                }
                l.ctx().falhaObjetivo("autodestruicao");
                fim = true;
                l.inchar(1f);
                // On timeout the boss comes back with a fraction of its health, but only if
                // retorno is positive and it has not already come back once. Otherwise it is
                // defeated anyway.
                if (e.retorno > 0 && !l.jaVoltou()) l.voltarComFracao(e.retorno);
                else l.derrotar();
            }
        }

        @Override Painel painel() {
            // Bar shows the shield fraction left, never below zero.
            return new Painel("dsc.obj.autodestruicao", "", 0, 1,
                    (float) Math.max(0, escudo.doubleValue() / escudoMax.doubleValue()));
        }
    }

    /** Pedaços: o chefe se divide em pedaços que fogem dos jogadores. Os que
     *  sobrevivem ao prazo voltam ao chefe e reforçam a próxima fase. */
    static final class Pedacos extends Evento {
        /**
         * Spawned pieces; caidos records the UUIDs of those knocked out through their control
         * callback.
         */
        final List<ChefeDesafioEntity> pedacos = new ArrayList<>();
        final Set<UUID> caidos = new HashSet<>();
        final int total;
        boolean voltando;
        int tVolta;

        /**
         * The boss is hidden (flags 16 and 8, m_6842_(true)) and put under external control while
         * its pieces fly around.
         */
        Pedacos(DiretorChefe d, ChefeDef.EventoDef e) {
            super(d, e);
            var v = v();
            Vec3 centro = v.m_20182_();
            v.definirFlag(16, true);
            v.definirFlag(8, true);
            v.m_6842_(true);
            v.controleExterno(true);
            // One extra piece for three or more scaled players. Each piece gets max(0.002, vida)
            // of the boss's total health, with a minimum of 1.
            int n = e.pedacos + (l.ctx().jogadoresEscala() >= 3 ? 1 : 0);
            BigDecimal vida = l.config().vidaTotal.multiply(BigDecimal.valueOf(Math.max(0.002, e.vida)), Vida.MC).max(BigDecimal.ONE);
            var fuente = l.config().def.forma(e.forma);
            for (int i = 0; i < n; i++) {
                var p = l.ctx().objeto(DsEntidades.CHEFE, centro.m_82520_(0, 1, 0));
                // A failed spawn is skipped, so total can be smaller than n.
                if (p == null) continue;
                p.definirChefe(l.config().chefeId + "_pedaco", (byte) 2);
                p.definirForma(e.forma, fuente.modelo, fuente.texturaOuModelo(), fuente.largura, fuente.altura, 0xFF5FA2);
                p.botoesNativos(fuente.escala, ChefeDef.cor(fuente.aura, 0xFF5FA2), fuente.estiloDbz,
                        fuente.velocidade, true, 1);
                p.m_21557_(true);
                p.m_20242_(true);
                Vida.aplicar(p, vida, vida);
                // When a piece hits zero it is recorded as fallen, the player source (if any) gets
                // 120 points, and it vanishes one tick later. Returning true marks the zero as
                // handled. The control stays valid only until fim is set.
                p.controle(new ChefeDesafioEntity.Controle() {
                    @Override
                    public boolean zerou(ChefeDesafioEntity c, DamageSource fonte) {
                        caidos.add(c.m_20148_());
                        UUID quem = fonte != null && fonte.m_7639_() instanceof ServerPlayer sp
                                ? sp.m_20148_() : null;
                        EventosFase.creditar(l.ctx(), quem, 120);
                        l.h().cue(Deixas.objetivo("pedaco", c, c.m_20182_(), 20, 0xFF5FA2, ""));
                        c.sumirEm(1);
                        return true;
                    }
                    @Override public boolean valido() { return !fim; }
                });
                // Pieces burst out evenly on a circle. With n = 4 they leave at 0°, 90°, 180° and
                // 270°, at 0.9 horizontal speed and 0.5 upward.
                double a = Math.PI * 2 * i / n;
                p.m_20334_(Math.cos(a) * 0.9, 0.5, Math.sin(a) * 0.9);
                pedacos.add(p);
            }
            total = pedacos.size();
            l.h().cue(Deixas.objetivo("pedaco", v, centro, e.prazo, 0xFF5FA2, Deixas.json("n", total)));
            Sons.tocar(ctx(), centro, e.som.isBlank() ? "dragonminez:majin_absorb" : e.som, 1.4f, 1f);
            l.h().anunciar("dsc.anuncio.pedacos", 3, Deixas.json("n", total));
        }

        @Override boolean bloqueia() { return true; }

        int vivos() {
            int n = 0;
            // Alive means m_6084_() is true and the piece has not been knocked out by its control
            // callback.
            for (var p : pedacos) if (p.m_6084_() && !caidos.contains(p.m_20148_())) n++;
            return n;
        }

        @Override
        void tick() {
            t++;
            var v = v();
            Vec3 centro = l.ctx().pontos().centro();
            int vivos = 0;
            for (var p : pedacos) {
                // Knocked-out or removed pieces are not moved or counted.
                if (!p.m_6084_() || caidos.contains(p.m_20148_())) continue;
                vivos++;
                Vec3 pos = p.m_20182_();
                Vec3 mov;
                if (voltando) {
                    // While returning, each piece closes 15% of the remaining gap to a point 1
                    // block above the boss every tick.
                    mov = v.m_20182_().m_82520_(0, 1, 0).m_82546_(pos).m_82490_(0.15);
                } else {
                    // Fleeing: pick the nearest player by squared distance and move horizontally
                    // away at 0.14 per tick, plus a small per-entity wobble.
                    ServerPlayer perto = null;
                    double md = Double.MAX_VALUE;
                    for (ServerPlayer j : l.h().jogadores()) {
                        double dd = j.m_20280_(p);
                        if (dd < md) { md = dd; perto = j; }
                    }
                    Vec3 fuga = perto == null ? Vec3.f_82478_
                            : pos.m_82546_(perto.m_20182_()).m_82542_(1, 0, 1);
                    // The length check avoids normalising a zero vector when no player is found or
                    // a player is exactly above.
                    if (fuga.m_82556_() > 0.0001) fuga = fuga.m_82541_().m_82490_(0.14);
                    double angulo = (p.f_19797_ * 0.11 + p.m_19879_()) % (Math.PI * 2);
                    mov = fuga.m_82520_(Math.cos(angulo) * 0.05,
                            Math.sin(p.f_19797_ * 0.2) * 0.04, Math.sin(angulo) * 0.05);
                    Vec3 chao = Geo.chao(l.ctx().nivel(), pos, 8);
                    // Pieces are kept between 0.8 and 5 blocks above the ground, and are steered
                    // back when more than 16 blocks from the arena centre.
                    if (pos.f_82480_ < chao.f_82480_ + 0.8) mov = mov.m_82520_(0, 0.08, 0);
                    if (pos.f_82480_ > chao.f_82480_ + 5.0) mov = mov.m_82520_(0, -0.08, 0);
                    if (Geo.distH(pos, centro) > 16) mov = mov.m_82549_(Geo.dirH(pos, centro).m_82490_(0.12));
                }
                p.m_20256_(mov);
                p.m_6478_(MoverType.SELF, mov);
            }
            // Every piece fell before the return began: all players get objective credit and the
            // fight advances with no extra strength.
            if (vivos == 0 && !voltando) {
                for (ServerPlayer j : l.h().jogadores()) l.ctx().pontuacao().objetivo(j.m_20148_());
                acabar(0);
                return;
            }
            if (!voltando && t >= e.prazo) {
                voltando = true;
                tVolta = 0;
            }
            // The return lasts 20 ticks. After that, the pieces still alive decide the penalty.
            if (voltando && ++tVolta >= 20) acabar(vivos);
        }

        private void acabar(int vivos) {
            for (var p : pedacos) if (p.m_6084_()) p.m_146870_();
            var v = v();
            v.definirFlag(16, false);
            v.m_6842_(false);
            // The objective fails when at least half survived. For example, with total 5, 3
            // survivors give 6 ≥ 5 (fail), while 2 survivors give 4 < 5 (pass).
            if (vivos * 2 >= Math.max(1, total)) l.ctx().falhaObjetivo("pedacos");
            fim = true;
            double perda = Math.max(0.0, e.voltaCom);
            // Each survivor adds voltaCom to the next phase's multiplier. For example, 0.1 with 2
            // survivors gives 1.2.
            l.avancarFase(1.0 + (perda * vivos), 0);
        }

        @Override Painel painel() {
            int v = vivos();
            return new Painel("dsc.obj.pedacos", "", total - v, total, -1f);
        }

        @Override
        void cancelar() {
            super.cancelar();
            for (var p : pedacos) if (p.m_6084_()) p.m_146870_();
        }
    }

    /** Bomba: abre portais de tropa e planta uma bomba no centro da arena;
     *  quem a destrói antes do fim da contagem a desarma. */
    static final class Bomba extends Evento {
        PilarKiEntity bomba;
        Vec3 c;

        Bomba(DiretorChefe d, ChefeDef.EventoDef e) {
            super(d, e);
            // The local l shadows the field and holds the room context; this.l is still the fight.
            var l = this.l.ctx();
            String grupo = Tema.grupo(l, e.grupo);
            // Troops are split across two portals, with the odd one going to the first. For
            // example, 5 gives 3 and 2.
            int n = DsEscala.contar(e.quantidade, l.jogadoresEscala());
            java.util.List<Vec3> ext = l.pontos().longeDe(v().m_20182_(), 8);
            // Portal spots are picked from points at least 8 from the boss. With none, the
            // entrance and exit are used; with exactly one, the second portal uses the exit. Both
            // random picks may land on the same point.
            Vec3 a = ext.isEmpty() ? l.pontos().entrada() : ext.get(this.l.alea().i(ext.size()));
            Vec3 b = ext.size() > 1 ? ext.get(this.l.alea().i(ext.size())) : l.pontos().saida();
            l.portal(a, 30, (n + 1) / 2, grupo, DsRank.porId(e.rank));
            l.portal(b, 30, n / 2, grupo, DsRank.porId(e.rank));
            Sons.tocar(ctx(), v().m_20182_(), "dragonminez:switch_on", 1f, 0.8f);
            c = Geo.chao(l.nivel(), l.pontos().centro(), 6);
            // The bomb sits on the ground at the arena centre, with its health fraction from
            // vidaMobs.
            bomba = EventosFase.alvo(this.l, c.m_82520_(0, 0.2, 0), "bomba", 0xFF5FA2, 0.7f, e.vidaMobs);
            if (bomba != null) bomba.definirPrazo(e.contagem);
            l.cue(Deixas.aviso("bomba", bomba, c, c, e.raio, e.contagem, 0xFFB547, "anel", e.raio,
                    DsTempos.perfeita(l.altos(), l.tier()), "dsc.golpe.bomba", "bomba", false));
            l.cue(Deixas.objetivo("bomba", bomba, c, e.contagem, 0xFF5FA2, ""));
            this.l.h().anunciar("dsc.anuncio.radio", 3, "");
        }

        @Override
        void tick() {
            t++;
            // If the bomb failed to spawn, the event ends on its first tick with no effect.
            if (bomba == null) { fim = true; return; }
            if (t % 20 == 0 && EventosFase.vivo(bomba)) {
                bomba.definirPrazo(Math.max(0, e.contagem - t));
            }
            // Destroyed before time: its last attacker gets 300 points and the event ends without
            // exploding.
            if (!EventosFase.vivo(bomba)) {
                EventosFase.creditar(l.ctx(), bomba.ultimoAtacante(), 300);
                l.ctx().cue(Deixas.objetivo("bomba", null, c, 30, 0xFF5FA2,
                        Deixas.json("desarmada", true)));
                fim = true;
                return;
            }
            // Players inside the ring (noCirculo with raio and 5) lose a fraction of their health
            // and are knocked away from the centre. The fraction is e.dano when above 0.05,
            // otherwise 0.3, never below 0.04. For example, 0.02 becomes 0.3.
            if (t >= e.contagem) {
                bomba.m_146870_();
                l.ctx().cue(Deixas.golpe("bomba", null, c, c, e.raio, 20, 0xFFB547, true));
                Sons.tocar(l.ctx(), c, "dragonminez:champions_ultimate_explosion", 1.6f, 1f);
                for (ServerPlayer p : l.h().jogadores()) {
                    if (!Geo.noCirculo(p.m_20182_(), c, e.raio, 5)) continue;
                    l.ctx().efeitos().ferirFracao(p,
                            Math.max(0.04, e.dano > 0.05 ? e.dano : 0.3), null, "bomba");
                    p.m_20256_(Geo.dirH(c, p.m_20182_()).m_82490_(1.2).m_82520_(0, 0.5, 0));
                    // Marks the player so the new velocity set just above is pushed to the client.
                    p.f_19864_ = true;
                }
                l.ctx().falhaObjetivo("bomba");
                fim = true;
            }
        }

        @Override Painel painel() {
            return bomba == null ? null :
                    new Painel("dsc.obj.bomba", "", 0, 1, (float) bomba.fracaoExata());
        }

        @Override
        void cancelar() {
            super.cancelar();
            if (bomba != null) bomba.m_146870_();
        }
    }

    /** Sementes Saibaman: alvos espalhados que viram minions; bônus por
     *  destruí-las antes de brotarem. */
    static final class Sementes extends Evento {
        /**
         * Seeds planted by this event; creditadas makes sure each destroyed seed pays out once.
         */
        final List<PilarKiEntity> sementes = new ArrayList<>();
        final Set<UUID> creditadas = new HashSet<>();

        Sementes(DiretorChefe d, ChefeDef.EventoDef e) {
            super(d, e);
            // At least one seed is attempted even if quantidade is zero or negative.
            int n = Math.max(1, e.quantidade);
            for (int i = 0; i < n; i++) {
                PilarKiEntity s = EventosFase.alvo(l, EventosFase.ao(l, 4, 7),
                        "semente", 0xFF5FA2, 0.45f, e.vidaMobs);
                if (s != null) {
                    s.definirPrazo(e.prazo);
                    sementes.add(s);
                    l.ctx().cue(Deixas.objetivo("semente", s, s.m_20182_(), e.prazo, 0xFF5FA2, ""));
                }
            }
            Sons.tocar(ctx(), v().m_20182_(), "dragonminez:champions_ground_impact", 1f, 1.3f);
            l.h().anunciar("dsc.anuncio.sementes", 2, Deixas.json("n", sementes.size()));
            if (sementes.isEmpty()) fim = true;
        }

        @Override
        void tick() {
            t++;
            for (var s : sementes) {
                // A dead seed is credited 60 points on the first tick it is seen dead. Set.add
                // returns false afterwards. Live seeds refresh their shown deadline every 20
                // ticks.
                if (!EventosFase.vivo(s) && creditadas.add(s.m_20148_())) {
                    EventosFase.creditar(l.ctx(), s.ultimoAtacante(), 60);
                } else if (EventosFase.vivo(s) && t % 20 == 0) {
                    s.definirPrazo(Math.max(0, e.prazo - t));
                }
            }
            // At the deadline each seed still alive is removed and replaced by a spawned minion at
            // its spot.
            if (t >= e.prazo) {
                String grupo = Tema.grupo(l.ctx(), e.grupo);
                for (var s : sementes) {
                    if (!EventosFase.vivo(s)) continue;
                    Vec3 p = s.m_20182_();
                    s.m_146870_();
                    var u = l.ctx().spawnar(grupo, DsRank.porId(e.rank), p);
                    if (u != null) u.marcar("saibaman_semente");
                    l.ctx().cue(Deixas.objetivo("semente", null, p, 10, 0xFF5FA2,
                            Deixas.json("brotou", true)));
                }
                fim = true;
                return;
            }
            boolean alguma = false;
            // All seeds destroyed before the deadline ends the event early.
            for (var s : sementes) alguma |= EventosFase.vivo(s);
            if (!alguma) fim = true;
        }

        @Override Painel painel() {
            int mortas = 0;
            for (var s : sementes) if (!EventosFase.vivo(s)) mortas++;
            // Progress counts destroyed seeds out of those actually planted.
            return new Painel("dsc.obj.sementes", "", mortas, sementes.size(), -1f);
        }

        @Override
        void cancelar() {
            super.cancelar();
            for (var s : sementes) if (s.m_6084_()) s.m_146870_();
        }
    }

    /** Death Ball: o chefe fica parado no alto carregando o golpe. Dano
     *  suficiente nele durante a carga interrompe o golpe e o atordoa; se a
     *  carga terminar, reduz a vida dos jogadores próximos e abre fissuras. */
    static final class DeathBall extends Evento {
        /**
         * Damage the boss took during the charge, compared with limiar to decide the interrupt.
         */
        BigDecimal dano = BigDecimal.ZERO;
        BigDecimal limiar;
        /**
         * Set of players who hit the boss during the charge; each is credited once on interrupt,
         * however many hits it landed.
         */
        final Set<UUID> quem = new HashSet<>();
        Vec3 fixo;

        DeathBall(DiretorChefe d, ChefeDef.EventoDef e) {
            super(d, e);
            var v = v();
            // Threshold is the phase's max health times max(0.01, escudo), with a minimum of 1.
            limiar = l.vidaFaseMax().multiply(
                    BigDecimal.valueOf(Math.max(0.01, e.escudo)), Vida.MC).max(BigDecimal.ONE);
            v.controleExterno(true);
            v.m_21573_().m_26573_();
            Vec3 alto = v.m_20182_().m_82520_(0, 3, 0);
            // The boss is lifted 3 blocks if that spot is free, otherwise held where it stands.
            // tick keeps it pinned there.
            fixo = Geo.livre(l.ctx().nivel(), alto) ? alto : v.m_20182_();
            v.m_7678_(fixo.f_82479_, fixo.f_82480_, fixo.f_82481_, v.m_146908_(), v.m_146909_());
            // If the native Death Ball cast cannot start, only the charge pose is shown. The
            // timeout below still fires.
            if (!v.lancarNativo(DBSagasEntity.KiSkillType.DEATH_BALL, 2.6f,
                    0xFF6A00, 0xFFB347, e.contagem)) v.setKiCharge(true);
            Vec3 destino = l.ctx().pontos().centro();
            l.h().cue(Deixas.aviso("death_ball", v, DiretorChefe.olho(v).m_82520_(0, 3, 0),
                    destino, e.raio, e.contagem, 0xFFB547, "bola", e.raio,
                    DsTempos.perfeita(l.ctx().altos(), l.ctx().tier()),
                    "dsc.golpe.death_ball", "bola", false));
            Sons.tocar(ctx(), v.m_20182_(), "dragonminez:ki_supernova_charge", 1.4f, 0.9f);
            l.h().anunciar("dsc.anuncio.death_ball", 3, "");
        }

        @Override boolean bloqueia() { return true; }

        @Override
        void chefeApanhou(@Nullable ServerPlayer autor, BigDecimal ganho) {
            // Hits after the event has ended are ignored, so the interrupt runs only once.
            if (fim || ganho == null) return;
            dano = dano.add(ganho);
            if (autor != null) quem.add(autor.m_20148_());
            // For example, with limiar 1000, hits of 600 and then 450 trigger the interrupt on the
            // second hit.
            if (dano.compareTo(limiar) >= 0) interromper();
        }

        private void interromper() {
            var v = v();
            if (v.isCasting()) v.stopCasting();
            v.setKiCharge(false);
            for (UUID q : quem) EventosFase.creditar(l.ctx(), q, 250);
            l.h().cue(Deixas.objetivo("interrompido", v, v.m_20182_(), 40, 0xFF5FA2,
                    Deixas.json("golpe", "death_ball")));
            Sons.tocar(ctx(), v.m_20182_(), "dragonminez:ki_explosion_impact", 1.4f, 1f);
            l.h().anunciar("dsc.anuncio.death_ball_interrompida", 2, "");
            fim = true;
            v.controleExterno(false);
            // After an interrupt, control returns to the boss and it is stunned for 80 ticks, with
            // a matching free window on the director.
            DiretorChefe.atordoar(v, 80);
            d.janelaLivre(80);
        }

        @Override
        void tick() {
            t++;
            var v = v();
            v.m_21573_().m_26573_();
            v.m_20256_(Vec3.f_82478_);
            // The boss is snapped back when it drifts more than 0.3 blocks (squared distance 0.09)
            // from the pinned spot.
            if (v.m_20182_().m_82557_(fixo) > 0.09) {
                v.m_7678_(fixo.f_82479_, fixo.f_82480_, fixo.f_82481_, v.m_146908_(), v.m_146909_());
            }
            if (t < e.contagem) return;
            if (v.isCasting()) v.stopCasting();
            v.setKiCharge(false);
            Vec3 at = l.ctx().pontos().centro();
            l.h().cue(Deixas.golpe("death_ball", v, at, at, 24, 30, 0xFF6A00, true));
            Sons.tocar(ctx(), at, "dragonminez:champions_ultimate_explosion", 2f, 0.9f);
            // Every player within 48 blocks of the boss has health reduced to vidaFinal rather
            // than taking a set amount.
            for (ServerPlayer p : l.h().jogadores()) {
                if (p.m_20270_(v) <= 48)
                    Vida.reduzirA(p, e.vidaFinal);
            }
            // Each fissure is a 20-block line through a random point 2–8 from the centre, at an
            // angle in [0, π). Because the line extends both ways, that half-turn covers every
            // direction.
            for (int i = 0; i < Math.max(0, e.fissuras); i++) {
                double a = l.alea().d() * Math.PI;
                Vec3 p = Geo.polar(at, l.alea().d() * Math.PI * 2,
                        l.alea().entre(2, 8));
                l.perigos().fissura(Geo.polar(p, a, -10), Geo.polar(p, a, 10),
                        1.6, 0.03, 12000);
            }
            l.ctx().falhaObjetivo("death_ball");
            fim = true;
            v.controleExterno(false);
        }

        @Override Painel painel() {
            return new Painel("dsc.obj.death_ball", "", 0, 1,
                    (float) Math.max(0, 1 - (dano.doubleValue() / limiar.doubleValue())));
        }
    }

    /** Explosão Final: uma bolha protetora surge longe do chefe; ao fim da
     *  contagem, a explosão fere quem está no raio e fora da bolha. */
    static final class ExplosaoFinal extends Evento {
        /**
         * Length of the boss's pose before the countdown starts. All of the event's timers use
         * POSE + contagem.
         */
        static final int POSE = 40;
        PilarKiEntity bolha;
        Vec3 c;

        ExplosaoFinal(DiretorChefe d, ChefeDef.EventoDef e) {
            super(d, e);
            var v = v();
            v.definirFlag(8, true);
            v.controleExterno(true);
            v.setKiCharge(true);
            c = v.m_20182_();
            Vec3 alvo = l.ctx().pontos().altar();
            // The bubble goes to the altar unless that is within raio + 2 of the boss; in that
            // case it goes to the point farthest from the boss.
            if (Geo.distH(alvo, c) < e.raio + 2) alvo = l.ctx().pontos().maisLonge(c);
            bolha = l.ctx().objeto(DsEntidades.PILAR, Geo.chao(l.ctx().nivel(), alvo, 6));
            if (bolha != null) {
                bolha.definirEstilo("bolha");
                bolha.definirCor(0x5FE3F0);
                bolha.definirRaio(3f);
                bolha.definirPrazo(POSE + e.contagem);
                // The bubble gets a very large health so it lasts until the explosion, when it is
                // removed.
                bolha.configurarVida(BigDecimal.valueOf(1.0E12));
            }
            l.h().cue(Deixas.chefe("explosao_final", v, POSE, ""));
            l.h().cue(Deixas.aviso("explosao_final", v, c, c, e.raio, POSE + e.contagem,
                    0xFFB547, "circulo", e.raio, DsTempos.perfeita(l.ctx().altos(), l.ctx().tier()),
                    "dsc.golpe.explosao_final", "area", false,
                    "bolha", bolha == null ? -1 : bolha.m_19879_()));
            Sons.tocar(ctx(), c, "dragonminez:ki_burning_charge", 1.4f, 0.8f);
            l.h().anunciar("dsc.anuncio.explosao_final", 3, "");
        }

        @Override boolean bloqueia() { return true; }

        @Override
        void tick() {
            t++;
            var v = v();
            v.m_21573_().m_26573_();
            v.m_20256_(Vec3.f_82478_);
            if (t % 20 == 0 && bolha != null)
                bolha.definirPrazo(Math.max(0, POSE + e.contagem - t));
            // Nothing happens until the pose and the countdown have both passed.
            if (t < POSE + e.contagem) return;
            v.setKiCharge(false);
            l.h().cue(Deixas.golpe("explosao_final", v, c, c, e.raio, 30, 0xFFE070, true));
            Sons.tocar(ctx(), c, "dragonminez:champions_ultimate_explosion", 2f, 1f);
            Vec3 b = bolha == null ? null : bolha.m_20182_();
            for (ServerPlayer p : l.h().jogadores()) {
                // Players inside the blast circle take damage unless they stand within 3.4 blocks
                // of the bubble's position.
                if (!Geo.noCirculo(p.m_20182_(), c, e.raio, 8)) continue;
                if (b != null && p.m_20182_().m_82554_(b) <= 3.4) continue;
                Vida.ferirDireto(v, p, e.danoExplosao, "explosao_final");
            }
            if (bolha != null) bolha.m_146870_();
            fim = true;
            // The boss is defeated after the explosion, whether or not anyone was hurt.
            l.derrotar();
        }

        @Override Painel painel() {
            return new Painel("dsc.obj.explosao_final", "", 0, 1, -1f);
        }

        @Override
        void cancelar() {
            super.cancelar();
            if (bolha != null) bolha.m_146870_();
        }
    }

    // ===== Eventos configuráveis =====

    /** Invocar: portais/spawns de tropa uma vez, sem harness próprio. */
    static final class Invocar extends Evento {
        /**
         * The work is done entirely at construction and fim is set there, so the first tick just
         * confirms the end.
         */
        Invocar(DiretorChefe d, ChefeDef.EventoDef e) {
            super(d, e);
            var l = this.l.ctx();
            String grupo = Tema.grupo(l, e.grupo);
            int n = DsEscala.contar(e.quantidade, l.jogadoresEscala());
            DsRank rank = DsRank.porId(e.rank);
            if (e.portais > 0) {
                // Portal spots are points at least 6 from the boss. Each used spot is removed, so
                // portals differ until the list runs out; then the centre is reused.
                java.util.List<Vec3> slots = new ArrayList<>(l.pontos().longeDe(v().m_20182_(), 6));
                if (slots.isEmpty()) slots.add(l.pontos().centro());
                // Portal count is clamped to 1–3.
                int portais = Math.max(1, Math.min(3, e.portais));
                for (int i = 0; i < portais; i++) {
                    Vec3 s = slots.remove(this.l.alea().i(slots.size()));
                    // Troops are spread with the remainder going first. For example, 7 troops over
                    // 3 portals gives 3, 2 and 2, and a portal whose share is 0 is not opened.
                    int q = n / portais + (i < n % portais ? 1 : 0);
                    if (q > 0) l.portal(s, 30, q, grupo, rank);
                    // Elites come through the first portal only, with their own group and ELITE
                    // rank.
                    if (i == 0 && e.elite > 0) l.portal(s, 34, e.elite,
                            Tema.grupo(l, "eliteDe"), DsRank.ELITE);
                    if (slots.isEmpty()) slots.add(l.pontos().centro());
                }
            } else {
                // Without portals, troops and elites spawn directly at random free spots near the
                // boss.
                for (int i = 0; i < n; i++) {
                    var u = l.spawnar(grupo, rank, EventosFase.ao(this.l, 3, 7));
                    if (u != null) u.marcar("lacaio");
                }
                for (int i = 0; i < e.elite; i++)
                    l.spawnar(Tema.grupo(l, "eliteDe"), DsRank.ELITE, EventosFase.ao(this.l, 4, 7));
            }
            Sons.tocar(ctx(), v().m_20182_(), "dragonminez:tp", 1f, 0.9f);
            // Announced only when the definition gives a message key.
            if (!e.chave.isBlank())
                this.l.h().anunciar(e.chave, 2, Deixas.json("n", n));
            fim = true;
        }

        @Override void tick() { fim = true; }
    }

    /** Pilares de cura: pilares-alvo configuráveis curam o chefe enquanto vivos. */
    static final class PilaresCura extends Evento {
        /**
         * Pillars placed by this event; creditados ensures each fallen pillar is credited and cued
         * once.
         */
        final List<PilarKiEntity> pilares = new ArrayList<>();
        final Set<UUID> creditados = new HashSet<>();

        PilaresCura(DiretorChefe d, ChefeDef.EventoDef e) {
            super(d, e);
            int n = Math.max(1, e.quantidade);
            // Spread points are requested first. Any pillar beyond the number returned falls back
            // to a random spot 8–12 from the boss.
            List<Vec3> pts = l.ctx().pontos().espalhados("pilar", n, 10);
            for (int i = 0; i < n; i++) {
                Vec3 pos = i < pts.size() ? pts.get(i) : EventosFase.ao(l, 8, 12);
                PilarKiEntity p = EventosFase.alvo(l, Geo.chao(l.ctx().nivel(), pos, 6),
                        "cura", 0xFF5FA2, 1f, e.vidaMobs);
                if (p != null) {
                    // Each pillar is linked to the boss's entity id.
                    p.definirLigado(v().m_19879_());
                    pilares.add(p);
                }
            }
            l.h().anunciar("dsc.anuncio.pilares_cura", 2, Deixas.json("n", pilares.size()));
            if (pilares.isEmpty()) fim = true;
        }

        @Override
        void tick() {
            t++;
            int vivos = 0;
            for (var p : pilares) {
                if (EventosFase.vivo(p)) {
                    vivos++;
                } else if (creditados.add(p.m_20148_())) {
                    EventosFase.creditar(l.ctx(), p.ultimoAtacante(), 120);
                    l.ctx().cue(Deixas.objetivo("pilar_caiu", null, p.m_20182_(), 20, 0xFF5FA2, ""));
                }
            }
            if (vivos == 0) { fim = true; return; }
            // Once per second, while the fight is not won, the boss heals curaPorSegundo times the
            // live pillars. For example, 50 with 2 pillars heals 100.
            if (t % 20 == 0 && !l.vencido())
                l.curar(e.curaPorSegundo * vivos);
        }

        @Override Painel painel() {
            int mortos = 0;
            for (var p : pilares) if (!EventosFase.vivo(p)) mortos++;
            return new Painel("dsc.obj.pilares_cura", "", mortos, pilares.size(), -1f);
        }

        @Override
        void cancelar() {
            super.cancelar();
            for (var p : pilares) if (p.m_6084_()) p.m_146870_();
        }
    }

    /** Perigo periódico: lança perigos do tema das salas a cada intervalo. */
    static final class PerigoPeriodico extends Evento {
        /**
         * Never sets fim itself; it keeps running until cancelled or ended from outside.
         */
        PerigoPeriodico(DiretorChefe d, ChefeDef.EventoDef e) {
            super(d, e);
        }

        @Override
        void tick() {
            t++;
            // The interval is at least 40 ticks; an intervalo of 30 fires every 40. Hazards are
            // skipped while the fight is won or while the director has a golpe in progress.
            if (t % Math.max(40, e.intervalo) == 0 && !l.vencido() && d.golpe == null)
                l.perigos().lancarTema(Tema.perigos(l.ctx()), 1);
        }
    }
}
