/*
 * Runs the ermitão as a state machine. It stays hidden until a player lingers near it, hits it, or
 * mexeram is called. It then walks after a target and slams a sphere warning on a cooldown. Each
 * body point has an armour plate that absorbs hits only while hidden or walking. Breaking the last
 * plate moves it to SOLTANDO, runs the aoSoltar hook, and after the release clip schedules CORRE.
 * In CORRE it flees, takes damage scaled by erm.mole, and vanishes after fugaMs. Delayed steps go
 * through the Agenda, which passo runs first on every step.
 */
package com.dragonminez.champions.fauna.espaco.comportamento;

import com.dragonminez.champions.fauna.espaco.entidade.AvisoFauna;
import com.dragonminez.champions.fauna.espaco.entidade.AvisoRegras;
import com.dragonminez.champions.fauna.espaco.entidade.ConfigCorpo;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.champions.fauna.espaco.entidade.Orientacao;
import com.dragonminez.champions.fauna.espaco.entidade.RelogioFauna;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class ErmitaoRegra implements RegraCorpo {

    /**
     * These values are passed straight to c.estado; laco gives SOLTANDO no loop name (null).
     */
    public static final int ESCONDIDO = 0;
    public static final int ANDA = 1;
    public static final int CORRE = 2;
    public static final int SOLTANDO = 3;

    /**
     * Acionado uma vez quando todas as placas se quebram e o ermitão entra em SOLTANDO.
     * Por padrão não faz nada.
     */
    public static volatile Consumer<FaunaEspacoEntity> aoSoltar = e -> {
    };

    /**
     * Hit counters, one per body point; a plate stays whole while its count is below max.
     */
    public static final class Placas {

        public final int[] golpes;

        public Placas(final int n) {
            this.golpes = new int[n];
        }

        /**
         * An index outside the array counts as not whole.
         */
        public boolean inteira(final int i, final int max) {
            return i >= 0 && i < this.golpes.length && this.golpes[i] < max;
        }

        /**
         * Returns true only on the hit that brings a plate to max; hits on broken or invalid
         * plates count nothing. Example with max 3: counts 0→1 and 1→2 return false, 2→3 returns
         * true, and later hits return false.
         */
        public boolean golpe(final int i, final int max) {
            if (!this.inteira(i, max)) {
                return false;
            }
            this.golpes[i]++;
            return this.golpes[i] >= max;
        }

        /**
         * With no plates at all this returns true.
         */
        public boolean todas(final int max) {
            for (final int g : this.golpes) {
                if (g < max) {
                    return false;
                }
            }
            return true;
        }
    }

    private final Agenda agenda = new Agenda();
    private Placas placas;
    private int fase = ESCONDIDO;
    /**
     * -1 means no player is currently near; it is reset as soon as the area is empty.
     */
    private long pertoDesde = -1;
    /**
     * Start time of CORRE, set by the scheduled callback in soltar.
     */
    private long fugaDesde = -1;
    private long recargaAte;
    private LivingEntity alvo;
    private AvisoFauna pancada;

    public static String laco(final int estado) {
        return switch (estado) {
            case ANDA -> "anda";
            case CORRE -> "corre";
            case SOLTANDO -> null;
            default -> "escondido";
        };
    }

    /**
     * Does nothing when the body's rule is not an ErmitaoRegra.
     */
    public static void mexeram(final FaunaEspacoEntity c, final ServerPlayer quem) {
        if (c.regra() instanceof final ErmitaoRegra r) {
            r.acordar(c, quem, RelogioFauna.agoraMs());
        }
    }

    public int fase() {
        return this.fase;
    }

    @Override
    public void iniciar(final FaunaEspacoEntity c, final long agora) {
        this.placas = new Placas(c.corpo().pontos().size());
    }

    @Override
    public void passo(final FaunaEspacoEntity c, final long agora) {
        // Runs first, so a scheduled switch to CORRE or a scheduled sound takes effect within this
        // same step.
        this.agenda.rodar(agora);
        if (this.placas == null) {
            // Creates the plates if iniciar has not done so yet.
            this.placas = new Placas(c.corpo().pontos().size());
        }
        c.estado(this.fase);
        switch (this.fase) {
            case ESCONDIDO -> {
                c.intencao().parado();
                final List<ServerPlayer> perto =
                        c.jogadores(ConfigCorpo.num("erm.raioMexer") + c.corpo().raio() * 0.5);
                if (perto.isEmpty()) {
                    this.pertoDesde = -1;
                    return;
                }
                if (this.pertoDesde < 0) {
                    this.pertoDesde = agora;
                }
                // Example with mexerMs 2000: a player arriving at 1000 wakes the body on the first
                // step at 3000 or later. Leaving before then resets the timer.
                if (agora - this.pertoDesde >= ConfigCorpo.ms("erm.mexerMs")) {
                    this.acordar(c, perto.get(0), agora);
                }
            }
            case ANDA -> {
                // The target is replaced when it is dead, in another level, or beyond 96 blocks
                // (compared squared). The new target is the first player within 48 blocks.
                if (this.alvo == null
                        || !this.alvo.m_6084_()
                        || this.alvo.m_9236_() != c.m_9236_()
                        || c.m_20280_(this.alvo) > 96.0 * 96.0) {
                    final List<ServerPlayer> js = c.jogadores(48.0);
                    this.alvo = js.isEmpty() ? null : js.get(0);
                }
                if (this.alvo == null) {
                    c.intencao()
                            .ir(c.casa(), 0.4);
                    return;
                }
                // The body stands still while a slam warning runs unlocked, and follows the target
                // otherwise.
                if (this.pancada != null && !this.pancada.acabou() && !this.pancada.travado()) {
                    c.intencao().parado();
                } else {
                    c.intencao().seguir(this.alvo, 6.0, 0.6);
                }
                // A slam needs the cooldown passed, no warning running, and the target within
                // reach. Reach is erm.raioPancada plus 30% of the body radius, compared squared.
                if (agora >= this.recargaAte
                        && (this.pancada == null || this.pancada.acabou())
                        && c.m_20280_(this.alvo)
                        <= Math.pow(ConfigCorpo.num("erm.raioPancada") + c.corpo().raio() * 0.3,
                            2)) {
                    this.bater(c, agora);
                }
            }
            case CORRE -> {
                final List<ServerPlayer> js = c.jogadores(64.0);
                // Flees from the first player within 64 blocks, or from home if there is none.
                c.intencao().fugir(js.isEmpty() ? c.casa() : js.get(0).m_20182_(), 1.4);
                if (agora - this.fugaDesde >= ConfigCorpo.ms("erm.fugaMs")) {
                    c.sumir();
                }
            }
            default -> c.intencao().parado(); // SOLTANDO
        }
    }

    private void acordar(final FaunaEspacoEntity c, final LivingEntity quem, final long agora) {
        // Only a hidden body can wake, so repeated wake calls never reset the target or the
        // cooldown.
        if (this.fase != ESCONDIDO) {
            return;
        }
        this.alvo = quem;
        this.fase = ANDA;
        c.tocar("levanta");
        // The cooldown lasts as long as the "levanta" clip (3200 ms fallback), so no slam starts
        // while it is standing up.
        this.recargaAte = agora + c.corpo().clipeMs("levanta", 3200L);
    }

    private void bater(final FaunaEspacoEntity c, final long agora) {
        this.recargaAte = agora + ConfigCorpo.ms("erm.recargaMs");
        final double r = ConfigCorpo.num("erm.raioGolpe");
        final long bate = 420;
        // The warning lasts at least the 420 ms hit lead plus 300 ms, possibly longer by
        // Golpes.duracao for escape time.
        final long dur = Golpes.duracao(c, bate + 300, AvisoRegras.fugaEsfera(r));
        final Vec3 d = Golpes.centro(this.alvo).m_82546_(c.centro());
        c.virar(Orientacao.yawPara(d.f_82479_, d.f_82481_), 30.0F);
        // The sphere sits toward the target at most 6 blocks from the body's centre; a near-zero
        // offset leaves it on the centre.
        final Vec3 centro =
                c.centro().m_82549_(d.m_82556_() < 1.0E-6 ? Vec3.f_82478_
                        : d.m_82541_().m_82490_(Math.min(d.m_82553_(), 6.0)));
        this.pancada =
                c.avisar(AvisoFauna
                        .esfera(c,
                                "pancada",
                                centro.f_82479_,
                                centro.f_82480_,
                                centro.f_82481_,
                                r,
                                agora,
                                dur)
                        .cor(0x6FF0D8)
                        .aoImpacto(
                                av -> Golpes.atingir(c, av, ConfigCorpo.num("erm.pancada"),
                                    ConfigCorpo.num("erm.lancar"), null)));
        // The sound is scheduled bate ms before the warning ends. Example: dur 720 gives agora +
        // 300. If dur is below 420, the time clamps to agora and the sound plays on the next
        // rodar.
        this.agenda.em(agora + Math.max(0L, dur - bate), () -> c.tocar("pancada"));
    }

    @Override
    public double multiplicador(final FaunaEspacoEntity c, final int ponto, final LivingEntity atacante, final DamageSource fonte) {
        // Returns erm.mole only while fleeing, and 0 in every other phase.
        return this.fase == CORRE ? ConfigCorpo.num("erm.mole") : 0.0;
    }

    @Override
    public boolean pontoAtivo(final FaunaEspacoEntity c, final int ponto) {
        // A point accepts hits only while hidden or walking and while its plate is whole.
        return (this.fase == ESCONDIDO || this.fase == ANDA)
                && this.placas != null
                && this.placas.inteira(ponto, ConfigCorpo.inteiro("erm.placaGolpes"));
    }

    @Override
    public boolean consumir(final FaunaEspacoEntity c, final int ponto, final LivingEntity atacante, final DamageSource fonte, final long agora) {
        if (this.placas == null) {
            return false;
        }
        final int max = ConfigCorpo.inteiro("erm.placaGolpes");
        if (this.fase == ESCONDIDO) {
            this.acordar(c, atacante, agora); // o 1º golpe numa placa escondida acorda
        }
        if (this.placas.golpe(ponto, max)) {
            c.tocar("reage");
            if (this.placas.todas(max)) {
                this.soltar(c, agora);
            }
        }
        return true;
    }

    /**
     * Cancelling the warnings keeps a pending slam from landing after release.
     */
    private void soltar(final FaunaEspacoEntity c, final long agora) {
        this.fase = SOLTANDO;
        c.cancelarAvisos();
        c.tocar("solta");
        // A hook that throws is ignored, so the switch to CORRE below is still scheduled.
        try {
            aoSoltar.accept(c);
        } catch (final RuntimeException ignored) {
            // uma falha no gancho não pode deixar o ermitão preso em SOLTANDO
        }
        // After the "solta" clip (2600 ms fallback), the body switches to CORRE, timing the flight
        // from the moment the callback runs.
        this.agenda.em(agora + c.corpo().clipeMs("solta", 2600L), () -> {
            this.fase = CORRE;
            this.fugaDesde = RelogioFauna.agoraMs();
        });
    }

    @Override
    public void aoFerido(final FaunaEspacoEntity c, final LivingEntity atacante, final DamageSource fonte, final long agora) {
        // Damage that does not land on a plate also wakes a hidden body.
        if (this.fase == ESCONDIDO) {
            this.acordar(c, atacante, agora);
        }
    }
}
