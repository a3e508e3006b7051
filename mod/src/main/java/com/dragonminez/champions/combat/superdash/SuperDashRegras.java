package com.dragonminez.champions.combat.superdash;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure rules of the Super Dash v2, one clock step at a time. No game types: vectors are double[3],
 * the world is read through {@link Mundo}. The service builds the state with {@link #estadoNovo},
 * calls {@link #passo} once per step and turns the returned events into damage, scenes and sounds.
 *
 * Phases: PREPARO (windup) -> VIAGEM (travel, chasing the predicted intercept) -> IMPACTO (contact,
 * hit-stop) or FREIO (brake: deadline, wall, distance, target gone or a perfect answer) -> FIM.
 * Speeds are blocks per step.
 */
public final class SuperDashRegras {

    public static final String PREPARO = "PREPARO";
    public static final String VIAGEM = "VIAGEM";
    public static final String IMPACTO = "IMPACTO";
    public static final String FREIO = "FREIO";
    public static final String FIM = "FIM";

    /** Steps per second at the normal clock; per-second costs are split over them. */
    private static final double PASSOS_POR_SEGUNDO = 20.0;

    private SuperDashRegras() {
    }

    /** Every number the rules read. Defaults match SuperDashV2Config and the flight config. */
    public static final class Config {
        // flight (CombatConfig.ChampionsFlightConfig)
        public double vooBoostMult = 1.6;
        public double vooSuperBonus = 0.4;
        public double vooHiperMult = 2.5;
        public double vooHiperTeto = 6.0;
        // tiers
        public double s1Min = 2.65;
        public double s1BoostMult = 1.2;
        public double s2Fator = 1.35;
        public double s2HiperMult = 1.15;
        public double teto = 6.0;
        // hold / burst
        public int estouroTicks = 6;
        public int extraMax = 40;
        public double estouroKiPct = 0.1;
        public double estouroStaminaPct = 0.03;
        public double segurarKiPctSeg = 0.1;
        public double segurarStaminaPctSeg = 0.04;
        // chase
        public double cacaMult = 1.2;
        public boolean pressaPrazo = true;
        public int pressaAlvo = 30;
        // timing and path
        public int preparo = 10;
        public int preparoVoo = 4;
        public int prazo = 48;
        public double distMax = 144.0;
        public double giro = 22.0;
        public double giroPerto = 70.0;
        public double giroArco = 45.0;
        public int degrauMax = 2;
        public int travadoErro = 3;
        /** Shortest slide, as a fraction of the wanted step, that still counts as a slide. */
        public double deslizaMin = 0.25;
        /** Below this fraction of the wanted step a travel step counts as stuck. */
        public double travadoFracao = 0.1;
        /** Distance under which the close turn limit applies. */
        public double perto = 6.0;
        /** Horizon, in steps, of every contact prediction. */
        public int previsaoMax = 40;
        // contact
        public double raio = 2.4;
        public double raioCostas = 2.8;
        public int janelaPerfeita = 3;
        public int hitStop = 3;
        public double guardaDano = 0.5;
        public int vitimaVooCombate = 30;
        public int freio = 6;
        public int exposto = 12;
        public double expostoDano = 1.2;
        public int recargaErro = 70;
        // clash between two dashes
        public double clashTtc = 3.0;
        public double passaTtc = 2.0;
        /** Distance between the two centres at which two dashes meet. */
        public double clashRaio = 2.0;
        // from the combat config
        public int recargaContato = 60;
        public int recargaHard = 120;
        public double danoContato = 1.0;
        public double danoHard = 1.5;
        /** Largest exit speed for a body that is not flying. */
        public double entregaChao = 0.6;
    }

    /** The two speed tiers: tap (s1) and burst (s2). */
    public record Degraus(double s1, double s2) {
    }

    /** Top flight speeds of one flyer, per step. */
    public record Maximas(double normal, double sprint, double combateSprint, double boost, double hiper) {
    }

    /** Result of moving a step against the world: what was done and how. */
    public record Obstaculo(double[] passo, String forma, int degraus) {
    }

    /** What the service decided when the dash began. */
    public static final class Params {
        /** RETO, ARCO_FRENTE, ARCO_ESQ, ARCO_DIR or COSTAS. */
        public String modo = "RETO";
        public boolean hard;
        public double s1;
        public double s2;
        public boolean doVoo;
        public double[] olho = new double[3];
        public double[] vel = new double[3];
        public int lado = 1;
        public double[] arcoControle;
        public double[] arcoFim;
        public boolean segurando;
    }

    /** Live state of one dash. */
    public static final class Estado {
        public String fase = PREPARO;
        public String modo = "RETO";
        public boolean hard;
        public boolean doVoo;
        public int lado = 1;
        public int preparo;
        public double s1;
        public double s2;
        /** 1 = tap tier, 2 = burst tier. */
        public int degrau = 1;
        public double v;
        public double[] dir = new double[3];
        public double[] olho = new double[3];
        public double[] alvo = new double[3];
        public double[] arcoControle;
        public boolean arcoFeito;
        /** Steps spent in the current phase. */
        public int t;
        /** Steps travelled so far (0 during the windup). */
        public int tv;
        /** Steps the button has been held. */
        public int segurado;
        /** Extra travel steps bought by holding. */
        public int extra;
        public boolean semRecurso;
        public double percorrido;
        public int travados;
        public String caca = "";
        public boolean barreira;
        /** Predicted steps from now until contact. */
        public long contatoEm;
        public String fimMotivo;
        public boolean guarda;
        public boolean contato;
        public double[] velFreio = new double[3];
    }

    /** What the service read from the world for one step. */
    public static final class Entrada {
        public long agora;
        public boolean alvoValido;
        public int passos = 1;
        public double[] alvoOlho;
        public double[] alvoPes;
        public double[] alvoVel;
        public double alvoLarg;
        public double alvoAlt;
        public double[] alvoOlhar;
        public boolean segurando;
        public double ki;
        public double stamina;
        public double staminaMax;
        public double kiBase = 80.0;
        public boolean criativo;
        public double maxEntrega;
        public double[] olhoReal;
    }

    /** What one step produced: the movement, the costs and the events. */
    public static final class Saida {
        public double[] vel = new double[3];
        public double custoKi;
        public double custoStamina;
        public final List<Evento> eventos = new ArrayList<>();
    }

    /** One event for the service: IGNICAO, BARREIRA, ESTOURO, CACA, SEM_RECURSO, OBSTACULO, CONTATO,
     * VITIMA_VOO_COMBATE, ERRO, FREIO, EXPOSTO or FIM. */
    public static final class Evento {
        public final String tipo;
        public String texto;
        public double num;
        public boolean hard;
        public boolean guarda;
        public boolean lancamento;
        public double[] vetor;

        public Evento(String tipo, String texto, double num) {
            this.tipo = tipo;
            this.texto = texto;
            this.num = num;
        }
    }

    /** The world as the rules see it. */
    public interface Mundo {
        /** Whether the body, placed at {@code olho}, can move by {@code delta}. */
        boolean livre(double[] olho, double[] delta);

        /** Resolves the threat at contact: an AmeacaResultado name (NADA, PERFEITO, GUARDA, ...). */
        String resolver();
    }

    // ------------------------------------------------------------------ speeds

    /**
     * Flight maxima by fly level (clamped to 0..20) and attribute scale. Normal grows 0.05 a level
     * from 0.5; sprint is 1.5x normal, combat sprint 1.25x; boost is sprint x the boost multiplier
     * plus the supersonic bonus; hiper is boost x the hiper multiplier up to the hiper cap, never
     * below boost.
     */
    public static Maximas maximasVoo(int nivel, double escala, Config c) {
        Config cfg = c == null ? new Config() : c;
        double k = Double.isFinite(escala) && escala > 0.0 ? escala : 1.0;
        int n = Math.max(0, Math.min(20, nivel));
        double normal = (0.5 + 0.05 * n) * k;
        double sprint = normal * 1.5;
        double combateSprint = normal * 1.25;
        double boost = sprint * Math.max(0.0, cfg.vooBoostMult) + Math.max(0.0, cfg.vooSuperBonus);
        double hiper = Math.max(boost, Math.min(cfg.vooHiperTeto, boost * Math.max(0.0, cfg.vooHiperMult)));
        return new Maximas(normal, sprint, combateSprint, boost, hiper);
    }

    /** Tier 1 = max(s1Min, s1BoostMult x boost); tier 2 = max(s2Fator x tier 1, s2HiperMult x hiper); both up to teto. */
    public static Degraus degraus(Config c, int nivel, double escala) {
        Maximas m = maximasVoo(nivel, escala, c);
        double s1 = Math.min(c.teto, Math.max(c.s1Min, c.s1BoostMult * m.boost()));
        double s2 = Math.min(c.teto, Math.max(c.s2Fator * s1, c.s2HiperMult * m.hiper()));
        return new Degraus(s1, Math.max(s1, s2));
    }

    /** Tiers of a body without flight: the minimum tier and its burst. */
    public static Degraus degrausSemVoo(Config c) {
        double s1 = Math.min(c.teto, c.s1Min);
        return new Degraus(s1, Math.max(s1, Math.min(c.teto, c.s2Fator * s1)));
    }

    // ------------------------------------------------------------------ state machine

    public static Estado estadoNovo(Config c, Params p) {
        Estado e = new Estado();
        e.modo = p.modo == null ? "RETO" : p.modo;
        e.hard = p.hard;
        e.doVoo = p.doVoo;
        e.lado = p.lado < 0 ? -1 : 1;
        e.preparo = Math.max(0, p.doVoo ? c.preparoVoo : c.preparo);
        e.s1 = p.s1;
        e.s2 = Math.max(p.s1, p.s2);
        e.olho = p.olho == null ? new double[3] : p.olho.clone();
        e.alvo = p.arcoFim == null ? e.olho.clone() : p.arcoFim.clone();
        e.arcoControle = p.arcoControle == null ? null : p.arcoControle.clone();
        double[] vel = p.vel == null ? new double[3] : p.vel;
        e.v = p.doVoo ? len(vel) : 0.0;
        e.dir = p.doVoo && len(vel) > 1e-9 ? norm(vel) : norm(sub(e.alvo, e.olho));
        e.segurado = p.segurando ? 1 : 0;
        e.contatoEm = e.preparo + ticksAteContato(tempoContato(e.olho, e.alvo, new double[3],
                Math.max(e.s1, 0.1), c.raio, c.previsaoMax));
        return e;
    }

    /** Advances the dash one clock step. A finished dash returns an empty result. */
    public static Saida passo(Config c, Estado e, Entrada in, Mundo mundo) {
        Saida s = new Saida();
        if (FIM.equals(e.fase)) return s;
        if (in.olhoReal != null) e.olho = in.olhoReal.clone();
        if (in.alvoOlho != null) e.alvo = in.alvoOlho.clone();
        switch (e.fase) {
            case PREPARO -> preparo(c, e, in, mundo, s);
            case VIAGEM -> viagem(c, e, in, mundo, s);
            case IMPACTO -> impacto(c, e, in, s);
            case FREIO -> freio(c, e, in, mundo, s);
            default -> {
            }
        }
        return s;
    }

    private static void preparo(Config c, Estado e, Entrada in, Mundo mundo, Saida s) {
        e.t++;
        if (!in.alvoValido) {
            fim(c, e, in, s, "sumiu", new double[3]);
            return;
        }
        segurar(c, e, in, s);
        double[] quer = norm(sub(e.alvo, e.olho));
        if (e.doVoo && e.v > 1e-9) {
            // Coming from flight the body keeps its momentum and bends toward the target.
            e.dir = girar(e.dir, quer, c.giro);
            double[] passo = mul(e.dir, e.v);
            Obstaculo r = resolverObstaculo(c, mundo, e.olho, passo, true);
            e.olho = add(e.olho, r.passo());
            s.vel = r.passo();
        } else if (len(quer) > 1e-9) {
            e.dir = quer;
        }
        double[] w = in.alvoVel == null ? new double[3] : in.alvoVel;
        double raio = raioContato(c, e, in);
        e.contatoEm = Math.max(0, e.preparo - e.t) + ticksAteContato(tempoContato(e.olho, e.alvo, w,
                Math.max(velocidadeQuerida(c, e, in, len(sub(e.alvo, e.olho)), w), 0.1), raio, c.previsaoMax));
        if (e.t >= e.preparo) {
            e.fase = VIAGEM;
            e.t = 0;
            double alvoV = velocidadeQuerida(c, e, in, len(sub(e.alvo, e.olho)), w);
            e.v = Math.max(e.v, alvoV * 0.7);
            s.eventos.add(new Evento("IGNICAO", e.doVoo ? "voo" : "chao", alvoV));
        }
    }

    private static void viagem(Config c, Estado e, Entrada in, Mundo mundo, Saida s) {
        e.t++;
        e.tv++;
        if (!in.alvoValido) {
            frear(c, e, s, "sumiu");
            return;
        }
        segurar(c, e, in, s);
        if (FIM.equals(e.fase)) return;
        double[] w = in.alvoVel == null ? new double[3] : in.alvoVel;
        double raio = raioContato(c, e, in);
        double dist = len(sub(e.alvo, e.olho));

        // speed: the tier, the chase and the hurry, whichever is highest, up to the cap
        double querida = velocidadeQuerida(c, e, in, dist, w);
        String caca = motivoVelocidade(c, e, dist, w);
        if (!caca.equals(e.caca)) {
            e.caca = caca;
            if (!"degrau".equals(caca)) s.eventos.add(new Evento("CACA", caca, querida));
        }
        e.v = e.tv <= 1 ? Math.max(e.v, querida * 0.7) : e.v + (querida - e.v) * 0.7;
        e.v = Math.max(0.0, Math.min(c.teto, e.v));
        if (!e.barreira && e.v >= querida * 0.95) {
            e.barreira = true;
            s.eventos.add(new Evento("BARREIRA", null, e.v));
        }

        // aim: predicted intercept, through the arc control point first
        double tc = tempoContato(e.olho, e.alvo, w, Math.max(e.v, 0.1), raio, c.previsaoMax);
        double[] pred = add(e.alvo, mul(w, tc));
        double limite = dist <= c.perto ? c.giroPerto : c.giro;
        double[] mira = pred;
        if (!"RETO".equals(e.modo) && !e.arcoFeito) {
            double[] controle = controleDoArco(e);
            if (controle != null && len(sub(controle, e.olho)) > Math.max(e.v * 1.5, raio)
                    && dist > c.perto) {
                mira = controle;
                limite = c.giroArco;
            } else {
                e.arcoFeito = true;
            }
        }
        if ("COSTAS".equals(e.modo) && in.alvoOlhar != null && dist > raio) {
            // blind side: aim behind the victim's back
            double[] costas = norm(new double[]{in.alvoOlhar[0], 0.0, in.alvoOlhar[2]});
            mira = sub(mira, mul(costas, raio * 0.8));
        }
        double[] quer = norm(sub(mira, e.olho));
        if (len(quer) > 1e-9) {
            e.dir = len(e.dir) < 1e-9 ? quer : girar(e.dir, quer, limite);
        }
        double[] delta = mul(e.dir, e.v);

        // contact inside this step?
        double f = entrada(e.olho, delta, e.alvo, raio);
        if (f >= 0.0) {
            Obstaculo r = resolverObstaculo(c, mundo, e.olho, mul(delta, f), false);
            e.olho = add(e.olho, r.passo());
            s.vel = r.passo();
            e.percorrido += len(r.passo());
            if (len(sub(e.alvo, e.olho)) <= raio + 1e-6) {
                contato(c, e, in, mundo, s);
                return;
            }
            e.travados++;
        } else {
            Obstaculo r = resolverObstaculo(c, mundo, e.olho, delta, true);
            double feito = len(r.passo());
            double prog = e.v > 1e-9 ? feito / e.v : 1.0;
            if (r.forma() != null && !"travado".equals(r.forma())) {
                s.eventos.add(new Evento("OBSTACULO", r.forma(), r.degraus()));
            }
            if ("travado".equals(r.forma()) || prog < c.travadoFracao) e.travados++;
            else e.travados = 0;
            e.olho = add(e.olho, r.passo());
            s.vel = r.passo();
            e.percorrido += feito;
        }
        e.contatoEm = ticksAteContato(tc);
        if (e.travados >= c.travadoErro) {
            frear(c, e, s, "parede");
        } else if (e.percorrido >= c.distMax) {
            frear(c, e, s, "distancia");
        } else if (e.tv >= c.prazo + e.extra) {
            frear(c, e, s, "prazo");
        }
    }

    /** Contact: the threat decides a perfect answer, a guard or a clean hit. */
    private static void contato(Config c, Estado e, Entrada in, Mundo mundo, Saida s) {
        String r = mundo == null ? "NADA" : mundo.resolver();
        if ("PERFEITO".equals(r)) {
            frear(c, e, s, "perfeito");
            return;
        }
        e.guarda = "GUARDA".equals(r);
        e.contato = true;
        e.fimMotivo = "contato";
        double dano = (e.hard ? c.danoHard : c.danoContato) * (e.guarda ? c.guardaDano : 1.0);
        Evento ev = new Evento("CONTATO", golpe(e.dir), dano);
        ev.hard = e.hard;
        ev.guarda = e.guarda;
        ev.lancamento = !e.guarda && (e.hard || e.degrau >= 2);
        ev.vetor = e.dir.clone();
        s.eventos.add(ev);
        if (!e.guarda && c.vitimaVooCombate > 0) {
            s.eventos.add(new Evento("VITIMA_VOO_COMBATE", null, c.vitimaVooCombate));
        }
        e.fase = IMPACTO;
        e.t = 0;
        e.contatoEm = 0;
        if (c.hitStop <= 0) impacto(c, e, in, s);
    }

    /** Hit-stop: still for hitStop steps, then the end. */
    private static void impacto(Config c, Estado e, Entrada in, Saida s) {
        if (e.t++ < c.hitStop) {
            s.vel = new double[3];
            return;
        }
        double saida = Math.min(Math.max(0.0, in.maxEntrega), e.v * 0.25);
        fim(c, e, in, s, "contato", mul(e.dir, saida));
    }

    private static void frear(Config c, Estado e, Saida s, String motivo) {
        e.fase = FREIO;
        e.t = 0;
        e.fimMotivo = motivo;
        e.contatoEm = 0;
        // Against a wall the body stops where it is; otherwise it glides to a stop.
        e.velFreio = "parede".equals(motivo) ? new double[3] : mul(e.dir, e.v);
        s.eventos.add(new Evento("ERRO", motivo, 0.0));
        s.eventos.add(new Evento("FREIO", motivo, e.v));
    }

    /** Brake: the speed falls to zero over freio steps; then the exposure and the end. */
    private static void freio(Config c, Estado e, Entrada in, Mundo mundo, Saida s) {
        e.t++;
        int total = Math.max(1, c.freio);
        double k = Math.max(0.0, 1.0 - (double) e.t / total);
        s.vel = resolverObstaculo(c, mundo, e.olho, mul(e.velFreio, k), false).passo();
        e.olho = add(e.olho, s.vel);
        e.v = len(s.vel);
        if (e.t < total) return;
        if (c.exposto > 0 && !"sumiu".equals(e.fimMotivo)) {
            s.eventos.add(new Evento("EXPOSTO", e.fimMotivo, in.agora + c.exposto));
        }
        double saida = Math.min(Math.max(0.0, in.maxEntrega), len(s.vel));
        fim(c, e, in, s, e.fimMotivo, mul(norm(e.velFreio), saida));
    }

    private static void fim(Config c, Estado e, Entrada in, Saida s, String motivo, double[] vetor) {
        if (!"contato".equals(motivo) && !FREIO.equals(e.fase)) {
            s.eventos.add(new Evento("ERRO", motivo, 0.0));
        }
        e.fase = FIM;
        e.fimMotivo = motivo;
        e.contatoEm = 0;
        Evento ev = new Evento("FIM", motivo,
                "contato".equals(motivo) ? (e.hard ? c.recargaHard : c.recargaContato) : c.recargaErro);
        ev.hard = e.hard;
        ev.guarda = e.guarda;
        ev.vetor = vetor == null ? new double[3] : vetor;
        s.eventos.add(ev);
    }

    /**
     * Holding the button: after estouroTicks held steps the tier goes up once (paying the burst);
     * while held in travel each step adds one step to the deadline, up to extraMax, paying the
     * per-second sustain. A step the body cannot pay ends the holding for good.
     */
    private static void segurar(Config c, Estado e, Entrada in, Saida s) {
        if (!in.segurando || e.semRecurso) return;
        e.segurado++;
        double porPasso = 1.0 / (PASSOS_POR_SEGUNDO * Math.max(1, in.passos));
        double ki = 0.0;
        double stamina = 0.0;
        boolean estoura = e.degrau == 1 && e.segurado >= c.estouroTicks;
        if (estoura) {
            ki += in.kiBase * c.estouroKiPct;
            stamina += in.staminaMax * c.estouroStaminaPct;
        }
        boolean estende = VIAGEM.equals(e.fase) && e.extra < c.extraMax;
        if (estende) {
            ki += in.kiBase * c.segurarKiPctSeg * porPasso;
            stamina += in.staminaMax * c.segurarStaminaPctSeg * porPasso;
        }
        if (!estoura && !estende) return;
        if (!in.criativo && (in.ki < ki || in.stamina < stamina)) {
            e.semRecurso = true;
            s.eventos.add(new Evento("SEM_RECURSO", null, 0.0));
            return;
        }
        s.custoKi += ki;
        s.custoStamina += stamina;
        if (estoura) {
            e.degrau = 2;
            s.eventos.add(new Evento("ESTOURO", null, e.s2));
        }
        if (estende) e.extra++;
    }

    private static double raioContato(Config c, Estado e, Entrada in) {
        return ("COSTAS".equals(e.modo) ? c.raioCostas : c.raio) + Math.max(0.0, in.alvoLarg) * 0.5;
    }

    /** max(tier, cacaMult x victim speed, the speed that arrives within pressaAlvo steps), up to teto. */
    private static double velocidadeQuerida(Config c, Estado e, Entrada in, double dist, double[] w) {
        double degrau = e.degrau >= 2 ? e.s2 : e.s1;
        double caca = c.cacaMult * len(w);
        double pressa = c.pressaPrazo ? dist / Math.max(1, c.pressaAlvo - e.tv) : 0.0;
        return Math.min(c.teto, Math.max(degrau, Math.max(caca, pressa)));
    }

    private static String motivoVelocidade(Config c, Estado e, double dist, double[] w) {
        double degrau = e.degrau >= 2 ? e.s2 : e.s1;
        double caca = c.cacaMult * len(w);
        double pressa = c.pressaPrazo ? dist / Math.max(1, c.pressaAlvo - e.tv) : 0.0;
        if (degrau >= caca && degrau >= pressa) return "degrau";
        return pressa > caca ? "pressa" : "caca";
    }

    /** The arc's control point, or one made from the side when the route gave none. */
    private static double[] controleDoArco(Estado e) {
        if (e.arcoControle != null) return e.arcoControle;
        double[] ate = sub(e.alvo, e.olho);
        double d = len(ate);
        if (d < 1e-6) return null;
        double[] lado = norm(new double[]{-ate[2], 0.0, ate[0]});
        if ("ARCO_FRENTE".equals(e.modo)) lado = new double[]{0.0, 1.0, 0.0};
        return add(add(e.olho, mul(ate, 0.5)), mul(lado, e.lado * d * 0.35));
    }

    /** Strike clip by angle: from above a knee, from below a punch, level a shoulder. */
    private static String golpe(double[] dir) {
        double[] d = norm(dir);
        if (d[1] < -0.45) return "joelho";
        if (d[1] > 0.45) return "soco";
        return "ombro";
    }

    // ------------------------------------------------------------------ clash

    /** CLASH when both allow it and they meet within clashTtc steps; CRUZAM within passaTtc otherwise; else NADA. */
    public static String gatilhoClash(Config c, double distancia, double ttc, boolean clash) {
        // A meeting already inside this batch (negative time) counts as now.
        double t = distancia <= c.clashRaio ? 0.0 : Math.max(0.0, ttc);
        if (Double.isNaN(t) || Double.isInfinite(t)) return "NADA";
        if (clash && t <= c.clashTtc) return "CLASH";
        if (!clash && t <= c.passaTtc) return "CRUZAM";
        return "NADA";
    }

    /** Steps until two points moving at constant speed come within raio; +infinity if never. */
    public static double tempoAteEncontro(double[] pa, double[] va, double[] pb, double[] vb, double raio) {
        double[] d = sub(pb, pa);
        double[] u = sub(vb, va);
        double cc = dot(d, d) - raio * raio;
        if (cc <= 0.0) return 0.0;
        double a = dot(u, u);
        double b = 2.0 * dot(d, u);
        if (a < 1e-12) return Double.POSITIVE_INFINITY;
        double disc = b * b - 4.0 * a * cc;
        if (disc < 0.0) return Double.POSITIVE_INFINITY;
        double t = (-b - Math.sqrt(disc)) / (2.0 * a);
        return t >= 0.0 ? t : Double.POSITIVE_INFINITY;
    }

    // ------------------------------------------------------------------ prediction

    /**
     * Steps until a chaser at {@code o} moving at speed v reaches within raio of a target at
     * {@code alvo} moving by w each step. 0 when already inside; horizonte when never within it.
     */
    public static double tempoContato(double[] o, double[] alvo, double[] w, double v, double raio, int horizonte) {
        double[] d = sub(alvo, o);
        double[] vw = w == null ? new double[3] : w;
        double dd = dot(d, d);
        if (dd <= raio * raio) return 0.0;
        // |d + w t| = raio + v t
        double a = dot(vw, vw) - v * v;
        double b = 2.0 * (dot(d, vw) - raio * v);
        double cc = dd - raio * raio;
        double t;
        if (Math.abs(a) < 1e-12) {
            t = Math.abs(b) < 1e-12 ? Double.POSITIVE_INFINITY : -cc / b;
        } else {
            double disc = b * b - 4.0 * a * cc;
            if (disc < 0.0) {
                t = Double.POSITIVE_INFINITY;
            } else {
                double q = Math.sqrt(disc);
                double t1 = (-b - q) / (2.0 * a);
                double t2 = (-b + q) / (2.0 * a);
                double lo = Math.min(t1, t2);
                double hi = Math.max(t1, t2);
                t = lo >= 0.0 ? lo : (hi >= 0.0 ? hi : Double.POSITIVE_INFINITY);
            }
        }
        if (!(t >= 0.0) || !Double.isFinite(t)) return horizonte;
        return Math.min(horizonte, t);
    }

    /** Whole steps for a contact time: rounded up, never negative. */
    public static long ticksAteContato(double tempo) {
        if (!Double.isFinite(tempo) || tempo <= 0.0) return 0L;
        return (long) Math.ceil(tempo - 1e-9);
    }

    // ------------------------------------------------------------------ obstacles

    /**
     * Moves {@code passo} from {@code pes} against the world: free as is (forma null); climbing up
     * to degrauMax blocks when allowed ("sobe"); sliding along one axis when that keeps at least
     * deslizaMin of the step ("desliza"); else the longest free part of the step ("travado").
     */
    public static Obstaculo resolverObstaculo(Config c, Mundo mundo, double[] pes, double[] passo, boolean subir) {
        if (mundo == null || mundo.livre(pes, passo)) return new Obstaculo(passo.clone(), null, 0);
        double tam = len(passo);
        if (subir) {
            for (int k = 1; k <= c.degrauMax; k++) {
                double[] sobe = {0.0, k, 0.0};
                if (mundo.livre(pes, sobe) && mundo.livre(add(pes, sobe), passo)) {
                    return new Obstaculo(add(passo, sobe), "sobe", k);
                }
            }
        }
        double[] melhor = null;
        for (int eixo = 0; eixo < 3; eixo++) {
            double[] d = passo.clone();
            d[eixo] = 0.0;
            double l = len(d);
            if (l < 1e-9 || l < c.deslizaMin * tam) continue;
            if ((melhor == null || l > len(melhor)) && mundo.livre(pes, d)) melhor = d;
        }
        if (melhor != null) return new Obstaculo(melhor, "desliza", 0);
        double lo = 0.0;
        double hi = 1.0;
        for (int i = 0; i < 5; i++) {
            double meio = (lo + hi) * 0.5;
            if (mundo.livre(pes, mul(passo, meio))) lo = meio;
            else hi = meio;
        }
        return new Obstaculo(mul(passo, lo), "travado", 0);
    }

    // ------------------------------------------------------------------ vectors

    public static double len(double[] a) {
        return a == null ? 0.0 : Math.sqrt(dot(a, a));
    }

    /** Unit vector, or the zero vector for a (near) zero one. */
    public static double[] norm(double[] a) {
        double l = len(a);
        return l < 1e-12 ? new double[3] : new double[]{a[0] / l, a[1] / l, a[2] / l};
    }

    /** Turns the unit {@code dir} toward the unit {@code quer} by at most {@code graus} degrees. */
    public static double[] girar(double[] dir, double[] quer, double graus) {
        double[] a = norm(dir);
        double[] b = norm(quer);
        if (len(a) < 1e-9) return b;
        if (len(b) < 1e-9) return a;
        double cos = Math.max(-1.0, Math.min(1.0, dot(a, b)));
        double ang = Math.acos(cos);
        double max = Math.toRadians(Math.max(0.0, graus));
        if (ang <= max) return b;
        // axis-free rotation in the plane of a and b
        double[] perp = sub(b, mul(a, cos));
        if (len(perp) < 1e-9) {
            perp = Math.abs(a[1]) < 0.9 ? cross(a, new double[]{0.0, 1.0, 0.0}) : cross(a, new double[]{1.0, 0.0, 0.0});
        }
        perp = norm(perp);
        return norm(add(mul(a, Math.cos(max)), mul(perp, Math.sin(max))));
    }

    /** Ray-sphere entry as a fraction of d: 0 when inside, -1 when no entry within the step. */
    static double entrada(double[] o, double[] d, double[] c, double r) {
        double[] m = sub(o, c);
        double cc = dot(m, m) - r * r;
        if (cc <= 0.0) return 0.0;
        double a = dot(d, d);
        if (a < 1e-12) return -1.0;
        double b = 2.0 * dot(m, d);
        double disc = b * b - 4.0 * a * cc;
        if (disc < 0.0) return -1.0;
        double s = (-b - Math.sqrt(disc)) / (2.0 * a);
        return s >= 0.0 && s <= 1.0 ? s : -1.0;
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] add(double[] a, double[] b) {
        return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] mul(double[] a, double k) {
        return new double[]{a[0] * k, a[1] * k, a[2] * k};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
