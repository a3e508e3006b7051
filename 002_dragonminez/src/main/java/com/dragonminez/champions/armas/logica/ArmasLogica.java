/*
 * Runs a fixed-step melee combat simulation over a world of fighters, covering attacks, guards,
 * parries, dashes, charges, finishers, scripted scenes, projectiles and slash arcs. Each tick
 * first turns every fighter's input into commands, then runs two 25 ms sub-steps. In each sub-step
 * every fighter advances its state, blade sweeps collect hits into pools, and the hits gathered in
 * that sub-step are resolved together. Movement and body separation are handed to the world's
 * hooks at the end of the tick. All state lives in the Mundo and Lutador objects passed in.
 * Results leave as Evento records written into a reused ring and as Acerto records in fixed pools,
 * and the scratch arrays A, B, C and R on the world are overwritten by many of these methods.
 */
package com.dragonminez.champions.armas.logica;

import com.dragonminez.champions.armas.dados.DadosArmas;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;

/**
 * Holds only static methods and has no instances; state is carried entirely by the Mundo and
 * Lutador arguments.
 */
public final class ArmasLogica {

    /** Fator de conversão de graus para radianos. */
    private static final double GRAU = 0.017453292519943295;

    private ArmasLogica() { }

    /**
     * Building the world is delegated entirely to ArmasCompilador; the parameters object is passed
     * through untouched.
     */
    public static Mundo criarMundo(DadosArmas dados, JsonObject parametros) {
        return ArmasCompilador.criarMundo(dados, parametros);
    }

    /**
     * Returns null rather than throwing for a negative or too-large index, so callers must
     * null-check the result.
     */
    public static Passo passo(Mundo mundo, int indice) {
        return indice < 0 || indice >= mundo.passos.size() ? null : mundo.passos.get(indice);
    }

    /**
     * The new fighter's id is the current list size, so criarLutadorEm appends it and the id
     * equals its list position.
     */
    public static Lutador criarLutador(Mundo mundo, String nome, boolean npc,
                                       double x, double z, double yaw,
                                       int[] estilos, double vida, int arma) {
        return criarLutadorEm(mundo, mundo.lutadores.size(), nome, npc, x, z, yaw, estilos, vida, arma);
    }

    /**
     * Creates a fighter with defaults for missing inputs: an empty or null name becomes "lutador",
     * null styles become {0, 1}, and a non-positive health becomes 1000. Posture, ki and body
     * height come from the world parameters. An id below the list size replaces the fighter
     * already stored at that position; any other id appends.
     */
    public static Lutador criarLutadorEm(Mundo mundo, int id, String nome, boolean npc,
                                         double x, double z, double yaw,
                                         int[] estilos, double vida, int arma) {
        Lutador lutador = new Lutador();
        lutador.id = id;
        lutador.nome = nome == null || nome.isEmpty() ? "lutador" : nome;
        lutador.npc = npc;
        lutador.x = x;
        lutador.y = 0;
        lutador.z = z;
        lutador.yaw = yaw;
        lutador.estilos = estilos != null ? estilos : new int[]{0, 1};
        lutador.arma = arma;
        lutador.posturaMax = mundo.P.posturaMax;
        lutador.vida = vida > 0 ? vida : 1000;
        lutador.vidaMax = lutador.vida;
        lutador.ki = mundo.P.kiMax;
        lutador.kiMax = mundo.P.kiMax;
        lutador.altura = mundo.P.alturaCorpo;
        lutador.largura = 1;
        // Previous-pose fields start equal to the current pose, so the first interpolated frame
        // does not slide in from the origin.
        lutador.px = lutador.x;
        lutador.pz = lutador.z;
        lutador.pyaw = lutador.yaw;
        if (id >= mundo.lutadores.size()) mundo.lutadores.add(lutador);
        else mundo.lutadores.set(id, lutador);

        // With no styles loaded, base stays null: a negative weapon falls back to 0 and the
        // fighter starts unsheathed. Otherwise a negative weapon takes the base style's weapon,
        // and style mechanic 2 starts sheathed.
        Estilo base = mundo.estilos.isEmpty() ? null : estiloDe(mundo, lutador);
        if (lutador.arma < 0) lutador.arma = base != null ? base.arma : 0;
        lutador.embainhado = base != null && base.mec == 2;
        return lutador;
    }

    /**
     * A base override (base >= 0) wins over the slot list; otherwise the style id comes from
     * estilos[estiloIdx]. Any index outside the world's style list falls back to style 0. Example:
     * estilos {3, 5}, estiloIdx 1 and four world styles gives index 5, which is out of range, so
     * style 0 is returned. The world must hold at least one style, because List.get(0) on an empty
     * list throws.
     */
    public static Estilo estiloDe(Mundo mundo, Lutador lutador) {
        int indice = lutador.base >= 0 ? lutador.base
                : lutador.estiloIdx >= 0 && lutador.estiloIdx < lutador.estilos.length
                ? lutador.estilos[lutador.estiloIdx] : -1;
        if (indice < 0 || indice >= mundo.estilos.size()) indice = 0;
        return mundo.estilos.get(indice);
    }

    /**
     * Prefers the step's table for the fighter's weapon when the weapon index lies in [0,
     * K.N_ARMAS) and that entry is present; otherwise falls back to the step's shared table, which
     * may itself be null.
     */
    public static Tabela tabDe(Lutador lutador, Passo passo) {
        Tabela arma = lutador.arma >= 0 && lutador.arma < K.N_ARMAS
                ? passo.tabArma[lutador.arma] : null;
        return arma != null ? arma : passo.tab;
    }

    /**
     * Indexes folgaArma directly with the weapon number, so the weapon must be a valid index into
     * that array.
     */
    public static double folgaDe(Lutador lutador, Passo passo) {
        return passo.folgaArma[lutador.arma];
    }

    /**
     * Gives the multiplier applied to the blade's second point. Only weapon 4 uses comprimento and
     * the step's stretch window [estica0, estica1], and alcance multiplies on top for every
     * weapon. Example: weapon 4, comprimento 1.5, a ms inside the window with esticaFator 2 and
     * alcance 1.2 gives 1.5 * 2 * 1.2 = 3.6.
     */
    public static double fatorLamina(Lutador lutador, Passo passo, double ms) {
        double fator = 1;
        if (lutador.arma == 4) {
            fator = lutador.comprimento;
            if (passo.estica0 >= 0 && ms >= passo.estica0 && ms <= passo.estica1) {
                fator *= passo.esticaFator;
            }
        }
        return lutador.alcance != 1 ? fator * lutador.alcance : fator;
    }

    /**
     * Maps a body-local point to world coordinates. lx runs along the facing direction (-sin yaw,
     * cos yaw), lz along (-cos yaw, -sin yaw), and ly is added to the feet height. Example: yaw 0
     * and local (1, 0, 0) lands one unit toward +z of the fighter.
     */
    public static void corpoParaMundo(Lutador l, double lx, double ly, double lz,
                                      double[] out, int off) {
        double seno = Mat.sin(l.yaw * GRAU);
        double cosseno = Mat.cos(l.yaw * GRAU);
        out[off] = l.x - seno * lx - cosseno * lz;
        out[off + 1] = l.y + ly;
        out[off + 2] = l.z + cosseno * lx - seno * lz;
    }

    /**
     * Tables hold one sample every 25 ms of step time, six values per sample (two 3D points). The
     * result is linearly interpolated between the neighbouring samples. Example: ms 60 gives
     * sample 2.4, so samples 2 and 3 are mixed at 0.4. Times past the end clamp to the last
     * sample, which is then used alone.
     */
    public static void lamina(Tabela tabela, double ms, double[] out, int off) {
        double amostra = Mat.clamp(ms / 25.0, 0, tabela.n - 1);
        int a = (int) Math.floor(amostra);
        int b = a + 1 < tabela.n ? a + 1 : a;
        double fracao = amostra - a;
        double[] v = tabela.v;
        for (int i = 0; i < 6; i++) {
            out[off + i] = v[a * 6 + i] + (v[b * 6 + i] - v[a * 6 + i]) * fracao;
        }
    }

    /**
     * Moves the second point along the line from the first by the factor, leaving the first point
     * fixed. Example: first (0, 1, 0), second (0, 1, 2) and factor 1.5 give (0, 1, 3). A factor of
     * exactly 1 returns early.
     */
    public static void escalarLamina(double[] amostras, int off, double fator) {
        if (fator == 1) return;
        for (int i = 0; i < 3; i++) {
            amostras[off + 3 + i] = amostras[off + i]
                    + (amostras[off + 3 + i] - amostras[off + i]) * fator;
        }
    }

    /**
     * Events live in a ring indexed by evN modulo 512, so only 512 slots are used and the 513th
     * event overwrites the first. Every field is reset because slots are reused; callers set
     * dx/dy/dz, cena, json, cleave or t on the returned object afterwards. tick records evIni so
     * readers can tell which events this tick produced.
     */
    static Evento emitir(Mundo mundo, int tipo, int de, int para,
                         double x, double y, double z, int classe, double valor, Passo passo) {
        Evento evento = mundo.ev[mundo.evN++ % 512];
        evento.tipo = tipo;
        evento.de = de;
        evento.para = para;
        evento.x = x;
        evento.y = y;
        evento.z = z;
        evento.dx = 0;
        evento.dy = 0;
        evento.dz = 0;
        evento.classe = classe;
        evento.valor = valor;
        evento.ponta = false;
        evento.t = mundo.agora;
        evento.passo = passo;
        evento.janela = 0;
        evento.cena = null;
        evento.json = null;
        evento.cleave = 0;
        return evento;
    }

    /**
     * Uses the style's own window unless it is 0 or NaN, in which case the world default applies.
     * Each recent missed parry shortens the window by parryPassoMs, but never below parryMinMs.
     * Example: window 200, step 40 and two misses give 120; with a minimum of 100 the result stays
     * 120. avancar caps falhas at 3.
     */
    public static double janelaParry(Mundo mundo, Lutador lutador) {
        Estilo.Defesa defesa = estiloDe(mundo, lutador).defesa;
        double janela = defesa.parryJanelaMs != 0 && !Double.isNaN(defesa.parryJanelaMs)
                ? defesa.parryJanelaMs : mundo.P.parryJanelaMs;
        return Math.max(mundo.P.parryMinMs, janela - lutador.falhas * mundo.P.parryPassoMs);
    }

    /**
     * The guard cone is centred on the defender's facing and is guardaAngulo wide in total.
     * Example: guardaAngulo 180 accepts attackers within 90 degrees either side.
     */
    public static boolean deFrente(Mundo mundo, Lutador defensor, Lutador atacante) {
        double angulo = Mat.yawPara(defensor.x, defensor.z, atacante.x, atacante.z);
        return Math.abs(Mat.difAng(angulo, defensor.yaw)) <= mundo.P.guardaAngulo / 2.0;
    }

    /**
     * Milliseconds of held guard beyond the aguardarSeguraMs threshold, never negative; it is 0
     * until the threshold is passed.
     */
    static double faseAguardar(Mundo mundo, Lutador lutador) {
        return Math.max(0, lutador.relogio - lutador.tGuardaSeguraDesde - mundo.P.aguardarSeguraMs);
    }

    /**
     * Only state 14 (set by comecarAguardar) with an aguardar config can be active. With cicloMs >
     * 0 the [gp0, gp1] window repeats every cycle. Otherwise the window opens once, and after gp1
     * it reopens for the last janelaMs of every renovaMs period. Example: gp1 300, renovaMs 1000,
     * janelaMs 200 and phase 1150 give (1150 - 300) % 1000 = 850, which is at least 800, so it is
     * active. A renovaMs of 0 makes the remainder NaN, so the test is false.
     */
    public static boolean guardPointAtivo(Mundo mundo, Lutador lutador) {
        Estilo.Aguardar aguardar = estiloDe(mundo, lutador).aguardar;
        if (aguardar == null || lutador.estado != 14) return false;
        double fase = faseAguardar(mundo, lutador);
        if (aguardar.cicloMs > 0) {
            double ciclo = fase % aguardar.cicloMs;
            return ciclo >= aguardar.gp0 && ciclo <= aguardar.gp1;
        }
        if (fase >= aguardar.gp0 && fase <= aguardar.gp1) return true;
        if (fase > aguardar.gp1) {
            double ciclo = (fase - aguardar.gp1) % aguardar.renovaMs;
            return ciclo >= aguardar.renovaMs - aguardar.janelaMs;
        }
        return false;
    }

    /**
     * Returns 0 for no defence, 1 for a block, 2 for a parry, 3 for a perfect parry, 4 for a guard
     * break and 5 for a guard point; resolverUm acts on these codes. Only states 0, 4, 7 and 14
     * can defend, and only against an attacker inside the guard cone.
     */
    public static int classificarDefesa(Mundo mundo, Lutador defensor, Lutador atacante,
                                        Passo passo, double tEvento) {
        boolean aguardar = defensor.estado == 14;
        if (!aguardar && defensor.estado != 0 && defensor.estado != 7 && defensor.estado != 4) {
            return 0;
        }
        if (!deFrente(mundo, defensor, atacante)) return 0;
        // An unparryable step, or a level-3 charge, skips both the parry check and the guard
        // point.
        boolean ignoraGuarda = passo.inaparavel || atacante.inaparavelAgora;
        int perfeita = 0;
        // A guard press that has not yet been consumed becomes a parry when the hit lands within
        // the parry window after the press, and a perfect one inside the first fraction of that
        // window. Example: window 150 and fraction 0.3 give a 45 ms perfect zone, so a 40 ms gap
        // returns 3, 100 ms returns 2 and 160 ms returns nothing.
        if (defensor.apertoPendente && defensor.tGuardaApertou >= 0 && !ignoraGuarda) {
            Estilo.Defesa defesa = estiloDe(mundo, defensor).defesa;
            double diferenca = tEvento - defensor.tGuardaApertou;
            double janela = janelaParry(mundo, defensor);
            if (diferenca >= 0 && diferenca <= janela) {
                perfeita = diferenca <= janela * (Double.isNaN(defesa.perfeitoFracao)
                        ? mundo.P.perfeitoFracao : defesa.perfeitoFracao)
                        ? 3 : 2;
            }
        }
        // While in state 14 the order is perfect parry, then guard point, then plain parry, then
        // block or guard break. The last two are returned even without a held guard, because
        // lerEntrada leaves state 14 as soon as the guard is released.
        if (aguardar) {
            if (perfeita == 3) return perfeita;
            if (!ignoraGuarda && guardPointAtivo(mundo, defensor)) return 5;
            if (perfeita == 2) return perfeita;
            return !ignoraGuarda && !passo.quebraGuarda ? 1 : 4;
        }
        if (perfeita != 0) return perfeita;
        // Outside state 14 a block needs the guard held; a guard-breaking or unparryable step
        // turns the block into code 4.
        if (defensor.guardaSegura) {
            return !ignoraGuarda && !passo.quebraGuarda
                    ? 1 : 4;
        }
        return 0;
    }

    /**
     * Tip hits bump classes 0 to 2 up by one before the lookup. Example: class 2 with the tip
     * reads paradas[3]. Class 3 and above are left unchanged.
     */
    public static double paradaMs(Mundo mundo, int classe, boolean ponta) {
        int valor = classe;
        if (ponta && valor <= 2) valor++;
        return mundo.P.paradas[valor];
    }

    /**
     * Returns 1 before the first active frame, 2 up to the later of ativo1 and contatoFinal, and 3
     * afterwards.
     */
    public static int faseDe(Passo passo, double t) {
        if (t < passo.ativo0) return 1;
        if (t <= Math.max(passo.ativo1, passo.contatoFinal)) return 2;
        return 3;
    }

    /**
     * Every switch read this way is on unless the system property equals "false" ignoring case, so
     * an unset property enables it. The field is volatile, so writes made at run time are seen by
     * other threads.
     */
    public static volatile boolean arContinua =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.arContinua"));

    /**
     * A rhythm-held step needs a rhythm window (ritmo0 >= 0) and either type 0, or types 1, 8 or 9
     * when arContinua is on.
     */
    public static boolean ritmoSegura(Passo passo) {
        return passo.ritmo0 >= 0 && (passo.tipo == 0
                || (arContinua && (passo.tipo == 1
                || passo.tipo == 8
                || passo.tipo == 9)));
    }

    /**
     * With arContinua on, some steps keep the next attack closed until the later of proximo and
     * libera: type 9 always, type 8 only on the ground, and type 1 when it has no follow-up clip.
     */
    public static double proximoDoAtaque(Lutador lutador, Passo passo) {
        if (!arContinua) return passo.proximo;
        boolean abre = passo.tipo == 9
                || (passo.tipo == 8 && lutador.noChao)
                || (passo.tipo == 1
                && (passo.proximoClipe == null || passo.proximoClipe.isEmpty()));
        return abre ? Math.max(passo.proximo, passo.libera) : passo.proximo;
    }

    /**
     * Air steps need the fighter off the ground and a non-empty air list. Under arContinua, flying
     * fighters use ground steps. With puloCombo, a target within a 120 degree cone and 4.5 units
     * that is still on the ground also keeps the ground combo.
     */
    public static boolean usaPassosDoAr(Mundo mundo, Lutador lutador, Estilo estilo) {
        if (lutador.noChao || estilo.ar.isEmpty()) return false;
        if (!arContinua) return true;
        if (lutador.voando) return false;
        if (!puloCombo) return true;
        Lutador alvo = alvoNaFrente(mundo, lutador, 120, 4.5);
        return alvo == null || !alvo.noChao;
    }

    public static volatile boolean vooFirmeLigado =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.vooFirme"));
    /**
     * Multiplier on knockback for a defender in steady flight; reagir and reagirCleave apply it.
     */
    public static final double VOO_EMPURRA = 0.20;

    /**
     * True only when the steady-flight switch and arContinua are both on and the defender is
     * flying.
     */
    static boolean vooFirme(Lutador defensor) {
        return vooFirmeLigado && arContinua && defensor.voando;
    }

    public static volatile boolean vooImaLigado =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.vooIma"));

    /**
     * Lets magnetismo pull and track a flying attacker; it needs arContinua as well as its own
     * switch.
     */
    public static boolean vooIma() {
        return vooImaLigado && arContinua;
    }

    public static volatile boolean puloCombo =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.puloCombo"));

    /**
     * Under arContinua any airborne fighter counts as mid-air combo, which makes attacar pick a
     * step's cima variant for type 0 steps.
     */
    static boolean comboNoAr(Lutador lutador) {
        return arContinua && !lutador.noChao;
    }

    /**
     * Answers 0 to refuse, so comando buffers the command, 1 to run it now, and 2 to run it as a
     * cancel, which costs posture in executar. Commands are 1 attack, 2 dash, 3 guard, 4 style
     * swap and 5 zanzoken, as executar dispatches them.
     */
    public static int podeExecutar(Mundo mundo, Lutador lutador, int comando) {
        final int estado = lutador.estado;
        // State 1 is an active step. Attacks wait for ritmo0 on rhythm-held steps, otherwise for
        // proximoDoAtaque; guard, dash and swap become free once t passes contatoFinal. Example: t
        // 180 and contatoFinal 200 let guard cancel (2) but refuse dash.
        if (estado == 1) {
            final Passo passo = lutador.passo;
            boolean prog = lutador.t >= passo.contatoFinal;
            if (comando == 1) {
                if (passo.ritmo0 >= 0 && ritmoSegura(passo)) {
                    return lutador.t < passo.ritmo0 ? 0 : 1;
                }
                return lutador.t >= proximoDoAtaque(lutador, passo)
                        ? 1 : 0;
            }
            // While a heavy charge is building inside the step, dash and zanzoken are always
            // allowed.
            if ((comando == 2 || comando == 5)
                    && lutador.carregando) {
                return 1;
            }
            if (comando == 2) {
                return prog ? 1 : 0;
            }
            // Before contatoFinal, guard and zanzoken cancel the step, except on type 7 steps,
            // which refuse.
            if (comando == 3 || comando == 5) {
                if (prog) return 1;
                return passo.tipo == 7 ? 0 : 2;
            }
            if (comando == 4) {
                return prog ? 1 : 0;
            }
            return 0;
        }
        if (estado == 0) return 1;
        // State 2 (charging) refuses attack and swap, accepting the rest; state 14 refuses only
        // the swap.
        if (estado == 2) {
            if (comando == 1) return 0;
            if (comando == 4) return 0;
            return 1;
        }
        if (estado == 14) return comando == 4 ? 0 : 1;
        // State 4 (after a deflect) allows attack only once the visual clock reaches the deflect's
        // splice point, or when no splice point is set; guard, dash, swap and zanzoken are always
        // allowed.
        if (estado == 4) {
            if (comando == 1) {
                return lutador.desvioEmenda < 0 || lutador.vis.t >= lutador.desvioEmenda
                        ? 1 : 0;
            }
            return comando == 4 || comando == 3
                    || comando == 2 || comando == 5
                    ? 1 : 0;
        }
        // State 7 (block stun) accepts only guard and zanzoken; state 3 (dash) accepts only an
        // attack, which lets atacar pick a lunge; all other states refuse everything.
        if (estado == 7) {
            return comando == 3 || comando == 5
                    ? 1 : 0;
        }
        if (estado == 3) return comando == 1 ? 1 : 0;
        return 0;
    }

    /**
     * Turns one tick's input into commands in a fixed order: charge release, leaving state 14,
     * guard, dash, swap, attack, then jump. One-shot flags are cleared at the end so each press
     * acts once, while held values such as guardaSegura, segura, frente and lado persist.
     */
    static void lerEntrada(Mundo mundo, Lutador lutador) {
        Lutador.Entrada entrada = lutador.ent;
        // Records when the guard started being held; faseAguardar and the aguardar trigger in
        // avancar measure from this edge.
        if (entrada.guardaSegura && !lutador.guardaSegura) lutador.tGuardaSeguraDesde = lutador.relogio;
        lutador.guardaSegura = entrada.guardaSegura;
        // Modifier bits: 1 space, 2 shift, 4 moving backward, 8 any movement. Example: space while
        // walking back gives 1 | 4 | 8 = 13.
        int mods = (entrada.espaco ? 1 : 0)
                | (entrada.shift ? 2 : 0)
                | (entrada.frente < -0.5 ? 4 : 0)
                | (entrada.frente != 0 || entrada.lado != 0 ? 8 : 0);

        if (entrada.soltouAtaque) {
            lutador.segurandoAtaque = false;
            if (lutador.estado == 2) soltarCarga(mundo, lutador);
        }
        // A fighter waiting in state 14 drops back to guard as soon as the held guard is released,
        // before any command in this tick runs.
        if (lutador.estado == 14 && !lutador.guardaSegura) entrarGuarda(mundo, lutador);

        if (entrada.guarda) comando(mundo, lutador, 3, mods);
        // A backward dash while not idle turns into zanzoken (command 5).
        if (entrada.dash) {
            comando(mundo, lutador, entrada.frente < -0.5 && lutador.estado != 0
                    ? 5 : 2, mods);
        }
        if (entrada.troca) comando(mundo, lutador, 4, mods);
        // A fresh press while an earlier held press is still deferred fires the deferred attack
        // first, with its stored modifiers.
        if (entrada.ataque && lutador.ataqueAdiado) {
            lutador.ataqueAdiado = false;
            comando(mundo, lutador, 1, lutador.modsAdiados);
        }
        if (entrada.ataque) {
            lutador.segurandoAtaque = entrada.segura;
            lutador.tAtaqueApertou = lutador.relogio;
            // A held press may be deferred so the hold can grow into a charge instead of a light
            // attack; otherwise it runs at once.
            if (entrada.segura && adiaAtaqueSegurado(mundo, lutador, entrada)) {
                lutador.ataqueAdiado = true;
                lutador.modsAdiados = mods;
            } else {
                comando(mundo, lutador, 1, mods);
            }
        } else if (!entrada.segura) {
            lutador.segurandoAtaque = false;
        }
        // Releasing the button before the hold turns into a charge fires the deferred attack as a
        // normal one.
        if (lutador.ataqueAdiado && !lutador.segurandoAtaque) {
            lutador.ataqueAdiado = false;
            comando(mundo, lutador, 1, lutador.modsAdiados);
        }

        // Jumping needs the ground, state 0, and no open combo grace with a combo index above 0,
        // so a jump cannot cut into a combo that can still continue.
        if (entrada.pulo && lutador.noChao && lutador.estado == 0
                && !(lutador.comboFim >= 0 && lutador.relogio <= lutador.comboFim && lutador.comboIdx > 0)) {
            lutador.vy = mundo.P.pulo;
            lutador.noChao = false;
        }
        entrada.ataque = false;
        entrada.soltouAtaque = false;
        entrada.guarda = false;
        entrada.dash = false;
        entrada.troca = false;
        entrada.pulo = false;
        entrada.finaliza = false;
    }

    public static volatile boolean kiSeguraAdia =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.kiSegura"));
    public static volatile boolean seguraTodos =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.seguraTodos"));

    /**
     * Defers only when the style has a strong step and either mechanic 3 or the seguraTodos
     * switch, the fighter is idle or in a step, the ki blade is lit, and no counter window is
     * open. Presses that would start a scene, a forced step, a post-dash lunge or a finisher on a
     * broken target are never deferred, so those actions go through at once.
     */
    static boolean adiaAtaqueSegurado(Mundo mundo, Lutador lutador, Lutador.Entrada entrada) {
        if (!kiSeguraAdia || entrada.finaliza || lutador.cena != null
                || lutador.forcarPasso != null) {
            return false;
        }
        Estilo estilo = estiloDe(mundo, lutador);
        if (estilo == null || estilo.forte == null) return false;
        if (!(estilo.mec == 3 || seguraTodos)) {
            return false;
        }
        if (lutador.estado != 0 && lutador.estado != 1) return false;
        if (lutador.laminaApagadaAte >= mundo.agora) return false;
        if (lutador.contraAte >= mundo.agora) return false;
        if (lutador.relogio - lutador.dashFim <= mundo.P.posDashInvestidaMs
                && estilo.investida != null
                && lutador.noChao) {
            return false;
        }
        Lutador alvo = alvoQuebrado(mundo, lutador);
        return alvo == null || !mundo.ganchos.podeFinalizar(mundo, lutador, alvo);
    }

    /**
     * State 11 (finisher or scene actor) ignores commands. A refused command is buffered only when
     * the buffer is empty, or when a newer attack replaces a buffered attack; other buffered
     * commands are not overwritten.
     */
    public static void comando(Mundo mundo, Lutador lutador, int comando, int mods) {
        if (lutador.estado == 11) return;
        int resposta = podeExecutar(mundo, lutador, comando);
        if (resposta == 3) {
            tropecar(mundo, lutador);
            return;
        }
        if (resposta != 0) {
            // Running an attack clears a buffered attack, so the same press is not replayed later
            // by tentarBuffer.
            if (comando == 1 && lutador.bufCmd == 1) lutador.bufCmd = 0;
            executar(mundo, lutador, comando, mods, resposta == 2);
            return;
        }
        if (lutador.bufCmd == 0 || (comando == 1
                && lutador.bufCmd == 1)) {
            lutador.bufCmd = comando;
            lutador.bufT = lutador.relogio;
            lutador.bufMods = mods;
            lutador.bufAte = validadeDoBuffer(mundo, lutador, comando);
            // Marks an attack pressed before the current step's rhythm window opened; tentarBuffer
            // turns it into semRitmo, and avancarGolpe uses it to rush the step.
            lutador.bufCedo = comando == 1
                    && lutador.estado == 1 && lutador.passo != null
                    && lutador.passo.ritmo0 >= 0 && lutador.t < lutador.passo.ritmo0;
        }
    }

    /**
     * Buffered commands normally live bufferMs. An attack buffered during a step or finisher lives
     * until the moment it could fire, converted from step time to clock time through the step
     * speed, plus half the buffer. Example: relogio 1000, bufferMs 150, t 100, target 400 and
     * speed 1.5 give 1000 + 200 + 75 = 1275, which beats 1150.
     */
    static double validadeDoBuffer(Mundo mundo, Lutador lutador, int comando) {
        double ate = lutador.relogio + mundo.P.bufferMs;
        if (comando != 1
                || (lutador.estado != 1 && lutador.estado != 11)
                || lutador.passo == null) {
            return ate;
        }
        double alvo = lutador.passo.ritmo0 >= 0 && (!arContinua || ritmoSegura(lutador.passo))
                ? lutador.passo.ritmo1 : proximoDoAtaque(lutador, lutador.passo);
        double vel = lutador.passo.vel != 0 && !Double.isNaN(lutador.passo.vel)
                ? lutador.passo.vel : 1;
        if (lutador.t >= alvo) return ate;
        return Math.max(ate, lutador.relogio + (alvo - lutador.t) / vel + mundo.P.bufferMs * 0.5);
    }

    /**
     * Retries the buffered command once per sub-step until bufAte passes. avaliaBuffer is set only
     * while podeExecutar evaluates it. A response of 3 discards the command.
     */
    static void tentarBuffer(Mundo mundo, Lutador lutador) {
        if (lutador.bufCmd == 0) return;
        if (lutador.relogio > lutador.bufAte) {
            lutador.bufCmd = 0;
            return;
        }
        lutador.avaliaBuffer = true;
        int resposta = podeExecutar(mundo, lutador, lutador.bufCmd);
        lutador.avaliaBuffer = false;
        if (resposta == 3) {
            lutador.bufCmd = 0;
            return;
        }
        if (resposta == 0) return;
        int comando = lutador.bufCmd;
        int mods = lutador.bufMods;
        lutador.bufCmd = 0;
        // An attack that was buffered too early runs with semRitmo set, which denies the rhythm
        // level-up; the flag is cleared right after.
        lutador.semRitmo = comando == 1 && lutador.bufCedo;
        lutador.bufCedo = false;
        executar(mundo, lutador, comando, mods, resposta == 2);
        lutador.semRitmo = false;
    }

    static void executar(Mundo mundo, Lutador lutador, int comando, int mods,
                         boolean cancelando) {
        // A cancel costs posture and emits event 19 before the new action starts, while
        // lutador.passo still names the cancelled step.
        if (cancelando) {
            somarPostura(mundo, lutador, mundo.P.posturaCancelaAntes, null);
            emitir(mundo, 19, lutador.id, -1, lutador.x, lutador.y + 1, lutador.z, 0, 0, lutador.passo);
        }
        if (comando == 1) atacar(mundo, lutador, mods);
        else if (comando == 3) erguerGuarda(mundo, lutador);
        else if (comando == 2) dash(mundo, lutador, mods);
        else if (comando == 5) zanzoken(mundo, lutador);
        else if (comando == 4) trocarEstilo(mundo, lutador);
    }

    /**
     * Leaving state 1 starts the combo grace, unless a grace is already set, and ends the step's
     * effects; any pending needles fire first. The checks read the old state, so they must come
     * before estado is overwritten. The duration is rounded through Mat.i32, and per-state timers
     * and holds are cleared.
     */
    static void mudarEstado(Mundo mundo, Lutador lutador, int estado, double durMs) {
        if (lutador.estado == 1 && estado != 1 && lutador.comboFim < 0) {
            lutador.comboFim = lutador.relogio + mundo.P.comboGracaMs;
        }
        if (lutador.estado == 1 && estado != 1) fimDosEfeitosDoGolpe(mundo, lutador);
        if (lutador.agulhasEm >= 0) soltarAgulhas(mundo, lutador);
        lutador.estado = estado;
        lutador.tEstado = 0;
        lutador.durEstado = Mat.i32(durMs);
        lutador.fase = 0;
        lutador.vis.aviso = 0;
        lutador.segurarAte = -1;
        lutador.segVisEm = -1;
        lutador.segVisAte = -1;
        lutador.desvioEmenda = -1;
        lutador.desvioProximo = null;
    }

    /**
     * Clears charge and unparryable flags and multipliers. A mechanic-3 ki blade (weapon 4)
     * shrinks by encolheErro when its step missed, except for type 5 steps and steps that fire a
     * projectile.
     */
    static void fimDosEfeitosDoGolpe(Mundo mundo, Lutador lutador) {
        Estilo estilo = estiloDe(mundo, lutador);
        lutador.carregando = false;
        lutador.cargaNivel = 0;
        lutador.multDano = 1;
        lutador.multPostura = 1;
        lutador.inaparavelAgora = false;
        lutador.vis.tremor = 0;
        if (estilo.mec == 3 && estilo.ki != null && lutador.passo != null
                && !lutador.golpeAcertou
                && lutador.passo.tipo != 5
                && lutador.passo.proj == null && lutador.arma == 4) {
            mudarComprimento(mundo, lutador, -estilo.ki.encolheErro);
        }
    }

    /**
     * Restarts the clip (seq increments and tInicio resets) when the name differs or the time
     * jumps back by more than 1 ms; otherwise it only updates time, speed and blend. The previous
     * clip and seq are kept for clipeVisual and seqVisual. Example: the same clip at vis.t 300
     * replayed at ms 0 restarts.
     */
    static void tocar(Lutador lutador, String clipe, double ms, double vel, double mistura) {
        Lutador.Visual visual = lutador.vis;
        if (!Objects.equals(visual.clipe, clipe) || ms < visual.t - 1) {
            visual.clipeAnt = visual.clipe;
            visual.seqAnt = visual.seq;
            visual.clipe = clipe;
            visual.seq++;
            visual.tInicio = ms;
        }
        visual.t = ms;
        visual.vel = vel;
        visual.mistura = mistura;
        visual.segurando = false;
    }

    /**
     * A held guard shows the style's block clip when one is set and aguardarRmb is off. Otherwise
     * the ground guard clip is used, and in the air the air guard clip, falling back to the ground
     * one.
     */
    public static String clipeDaGuarda(Mundo mundo, Lutador lutador) {
        Estilo estilo = estiloDe(mundo, lutador);
        if (lutador.guardaSegura && estilo.defesa.bloqueio != null
                && !estilo.defesa.bloqueio.isEmpty() && !estilo.defesa.aguardarRmb) {
            return estilo.defesa.bloqueio;
        }
        if (lutador.noChao) return estilo.guardaClipe;
        return estilo.guardaClipeAr != null ? estilo.guardaClipeAr : estilo.guardaClipe;
    }

    /**
     * Returns to state 0 with no step and resets rhythm, trip and speed. A transition clip that is
     * still inside transicaoAte keeps playing instead of the guard clip.
     */
    public static void entrarGuarda(Mundo mundo, Lutador lutador) {
        final Estilo estilo = estiloDe(mundo, lutador);
        lutador.ritmoNivel = 0;
        lutador.tropeco = false;
        lutador.velMult = 1;
        mudarEstado(mundo, lutador, 0, 0);
        lutador.passo = null;
        lutador.t = 0;
        lutador.embainhado = estilo.mec == 2;
        lutador.vis.base = estilo.guardaClipe;
        if (lutador.transicaoAte > lutador.relogio
                && Objects.equals(lutador.vis.clipe, lutador.transicaoClipe)) {
            return;
        }
        tocar(lutador, clipeDaGuarda(mundo, lutador), 0, 1, 140);
    }

    /**
     * Picks the step for an attack press by priority: a finisher on a nearby broken target, a
     * forced step, an open counter, a post-dash lunge, air steps, the launcher (space), the low
     * finisher (shift), the combo pause, then the regular combo.
     */
    static void atacar(Mundo mundo, Lutador lutador, int mods) {
        Estilo estilo = estiloDe(mundo, lutador);
        Lutador alvoQuebrado = alvoQuebrado(mundo, lutador);
        if (alvoQuebrado != null) {
            // Fist styles finish through finalPunho; other styles need a registered scene or
            // finisher steps. In both cases the hook must allow finishing.
            if (estilo.punho && mundo.ganchos.podeFinalizar(mundo, lutador, alvoQuebrado)) {
                finalPunho(mundo, lutador, alvoQuebrado);
                return;
            }
            if ((estilo.cena != null && mundo.cenas.get(estilo.cena) != null
                    || !estilo.fin.isEmpty())
                    && mundo.ganchos.podeFinalizar(mundo, lutador, alvoQuebrado)) {
                iniciarFinal(mundo, lutador, alvoQuebrado, mods);
                return;
            }
        }
        // A mechanic-3 fighter whose blade is off cannot attack at all, and the facing is not
        // updated either.
        if (estilo.mec == 3 && lutador.laminaApagadaAte >= mundo.agora) return;
        lutador.yaw = lutador.ent.yaw;

        // An attack continues a combo when pressed during a step or inside the combo grace after
        // one.
        boolean combo = lutador.estado == 1
                || lutador.comboFim >= 0 && lutador.relogio <= lutador.comboFim;
        Passo passo = null;
        // A forced step bypasses every other choice, including rhythm and the cima variant.
        if (lutador.forcarPasso != null) {
            passo = lutador.forcarPasso;
            lutador.forcarPasso = null;
            comecarPasso(mundo, lutador, passo);
            return;
        } else {
            // After a perfect parry the perfect counter is preferred when present; the counter is
            // consumed (contraAte -1) when used.
            Passo contra = lutador.contraPerfeito
                    ? (estilo.contraPerfeito != null ? estilo.contraPerfeito : estilo.contra) : estilo.contra;
            if (lutador.contraAte >= mundo.agora && contra != null) {
                passo = contra;
                lutador.contraAte = -1;
                emitir(mundo, 22, lutador.id, lutador.alvoContra, lutador.x, lutador.y + 1, lutador.z,
                        0, lutador.contraPerfeito ? 1 : 0, passo);
            } else {
                // A lunge needs the ground and either state 3 or a press within posDashInvestidaMs
                // after the dash ended.
                boolean investida = (lutador.estado == 3
                        || lutador.relogio - lutador.dashFim <= mundo.P.posDashInvestidaMs)
                        && estilo.investida != null && lutador.noChao;
                if (investida) {
                    passo = estilo.investida;
                } else if (usaPassosDoAr(mundo, lutador, estilo)) {
                    passo = estilo.ar.get(lutador.arIdx % estilo.ar.size());
                    lutador.arIdx++;
                } else if ((mods & 1) != 0 && estilo.lancador != null && lutador.noChao) {
                    passo = estilo.lancador;
                } else if ((mods & 2) != 0 && estilo.finalBaixo != null && lutador.noChao) {
                    passo = estilo.finalBaixo;
                } else if (estilo.pausa != null
                        && lutador.estado == 0
                        && lutador.ultimoPasso != null && lutador.ultimoPasso.tipo == 0
                        && lutador.comboIdx == estilo.pausaDepois && lutador.fimClipe >= 0
                        && lutador.relogio > lutador.fimClipe && lutador.relogio <= lutador.comboFim) {
                    passo = estilo.pausa;
                } else {
                    // The combo index restarts at 0 once the grace has run out; the index wraps
                    // modulo the combo length.
                    if (lutador.estado != 1 && lutador.comboFim >= 0
                            && lutador.relogio > lutador.comboFim) lutador.comboIdx = 0;
                    if (!estilo.combo.isEmpty()) {
                        passo = estilo.combo.get(lutador.comboIdx % estilo.combo.size());
                        lutador.comboIdx = (lutador.comboIdx + 1) % estilo.combo.size();
                    }
                }
            }
        }
        if (passo == null) return;

        // Steps of type 2 or 4 make the combo continue from its second entry; types 6, 8 and 9
        // restart it, and type 8 also restarts the air list.
        if (passo.tipo == 2 || passo.tipo == 4) lutador.comboIdx = Math.min(1, estilo.combo.size() - 1);
        if (passo.tipo == 6 || passo.tipo == 8 || passo.tipo == 9) lutador.comboIdx = 0;
        if (passo.tipo == 8) lutador.arIdx = 0;

        // Mechanic 2 gains a rhythm level, up to ritmoMax, when a type 0 step is pressed inside
        // the running step's rhythm window, and emits event 26. An early press (semRitmo) or a
        // press outside a combo resets the level to 0.
        if (estilo.mec == 2 && !lutador.semRitmo && lutador.estado == 1
                && lutador.passo != null && lutador.passo.ritmo0 >= 0
                && lutador.t >= lutador.passo.ritmo0 && lutador.t <= lutador.passo.ritmo1
                && passo.tipo == 0) {
            lutador.ritmoNivel = (int) Math.min(mundo.P.ritmoMax, lutador.ritmoNivel + 1);
            emitir(mundo, 26, lutador.id, -1, lutador.x, lutador.y + 1, lutador.z, 0, lutador.ritmoNivel, passo);
        } else if (estilo.mec == 2 && (lutador.semRitmo || !combo)) {
            lutador.ritmoNivel = 0;
        }
        // The cima variant replaces the step when moving on the ground, or for type 0 steps in an
        // air combo.
        if (passo.cima != null && (lutador.noChao && (lutador.ent.frente != 0 || lutador.ent.lado != 0)
                || comboNoAr(lutador) && passo.tipo == 0)) {
            passo = passo.cima;
        }

        comecarPasso(mundo, lutador, passo);
        // Mechanic 1 spends a stored guard-impact charge on the next step as charge level 1.
        if (estilo.mec == 1 && lutador.cargaGuardada > 0 && estilo.carga != null) {
            aplicarNivel(mundo, lutador, estilo, 1);
            lutador.cargaGuardada = 0;
        }
    }

    /**
     * Returns the step time at which the next step should begin, and writes the blend time into
     * mundo.R[0] for the caller. Inside the running step's rhythm window the result is 0 with a 50
     * ms blend (0 when semRitmo). With no splice point, or a visual time outside [emenda - 1,
     * emenda + emendaFolgaMs], the result is 0 with the late blend.
     */
    static double emendar(Mundo mundo, Lutador lutador, Passo vindo) {
        double emenda = -1;
        String proximo = null;
        if (lutador.estado == 1 && lutador.passo != null) {
            emenda = lutador.passo.emenda;
            proximo = lutador.passo.proximoClipe;
        } else if (lutador.estado == 4) {
            emenda = lutador.desvioEmenda;
            proximo = lutador.desvioProximo;
        }
        mundo.R[0] = mundo.P.misturaTardeMs;
        if (lutador.estado == 1 && lutador.passo != null && lutador.passo.ritmo0 >= 0
                && lutador.t >= lutador.passo.ritmo0 && lutador.t <= lutador.passo.ritmo1) {
            mundo.R[0] = lutador.semRitmo ? 0 : 50.0;
            return 0;
        }
        if (emenda < 0 || proximo == null || proximo.isEmpty()
                || lutador.vis.t < emenda - 1
                || lutador.vis.t - emenda > mundo.P.emendaFolgaMs) {
            return 0;
        }
        // When the next clip is the one the running step names, the overshoot past the splice
        // point carries over with no blend, rescaled from the old visual speed to the new step
        // speed and capped at emendaFolgaMs. Example: emenda 300, vis.t 330, visual speed 1.5 and
        // new speed 1 start the step at 20.
        if (proximo.equals(vindo.clipe)) {
            mundo.R[0] = 0;
            double velVisual = lutador.vis.vel != 0 && !Double.isNaN(lutador.vis.vel) ? lutador.vis.vel : 1;
            return Math.max(0, Math.min(mundo.P.emendaFolgaMs,
                    (lutador.vis.t - emenda) / velVisual * vindo.vel));
        }
        // Names that match after Mat.semCima get a 60 ms blend instead of the late default.
        if (Objects.equals(Mat.semCima(proximo), Mat.semCima(vindo.clipe))) mundo.R[0] = 60.0;
        return 0;
    }

    /**
     * Starts a step in state 1. The splice start and blend are computed before mudarEstado because
     * emendar reads the current state and step.
     */
    static void comecarPasso(Mundo mundo, Lutador lutador, Passo passo) {
        boolean vindoDoDash = lutador.estado == 3;
        Estilo estilo = estiloDe(mundo, lutador);
        if (lutador.armaDepois >= 0) {
            lutador.arma = lutador.armaDepois;
            lutador.armaDepois = -1;
        }
        double inicio = Mat.round(emendar(mundo, lutador, passo));
        double velPasso = passo.vel != 0 && !Double.isNaN(passo.vel) ? passo.vel : 1;
        // The blend is capped at the time left before the first active frame, so it ends before
        // the blade can hit. Example: blend 130, ativo0 100 and start 20 at speed 1 give 80.
        double costura = Math.min(mundo.R[0],
                Math.max(0, (passo.ativo0 - inicio) / velPasso));
        int ritmo = lutador.ritmoNivel;

        // mudarEstado only ends step effects when leaving state 1, so chaining one step straight
        // into another ends them here.
        if (lutador.estado == 1 && lutador.passo != null) fimDosEfeitosDoGolpe(mundo, lutador);
        mudarEstado(mundo, lutador, 1, passo.duracao);
        lutador.ritmoNivel = ritmo;
        lutador.passo = passo;
        lutador.t = inicio;
        lutador.tAnt = inicio;
        lutador.fase = faseDe(passo, inicio);
        lutador.acertados = 0;
        lutador.janela = -1;
        lutador.golpeAcertou = false;
        lutador.avancoFeito = 0;
        lutador.segurarAte = -1;
        lutador.alvo = -1;
        lutador.cargaCheia = false;
        lutador.apertoPendente = false;
        // Combo grace is cleared while a step runs; fimDoGolpe and mudarEstado set it again when
        // the step ends.
        lutador.comboFim = -1;
        lutador.avEscala = passo.atravessa && passo.avDist > 0
                ? escalaDaPassagem(mundo, lutador, passo) : 1;
        lutador.ondaFeita = false;
        lutador.estaloFeito = false;
        lutador.tropeco = false;
        lutador.embainhado = false;
        lutador.cargaFeita = false;
        lutador.projFeito = false;
        lutador.arcoN = -1;
        // Mechanic 2 plays faster with each rhythm level. Example: ritmoVel 0.1 at level 3 gives
        // 1.3.
        lutador.velMult = estilo.mec == 2 ? 1 + mundo.P.ritmoVel * lutador.ritmoNivel : 1;
        // A pending telegraph (avisoMs) holds the step at its segurar time until relogio plus
        // avisoMs and emits event 14; the pending value is always consumed.
        if (lutador.avisoMs > 0 && passo.segurar >= 0) {
            lutador.segurarAte = lutador.relogio + lutador.avisoMs;
            lutador.vis.aviso = lutador.avisoVermelho ? 2 : 1;
            lutador.vis.avisoVermelho = lutador.avisoVermelho;
            emitir(mundo, 14, lutador.id, -1, lutador.x, lutador.y + 1.4, lutador.z,
                    0, lutador.avisoVermelho ? 1 : 0, passo);
        }
        lutador.avisoMs = 0;
        // Momentum drops to 30% when starting a step, except straight out of a dash or while
        // flying.
        if (!vindoDoDash && !lutador.voando) {
            lutador.vx *= 0.3;
            lutador.vz *= 0.3;
        }
        // The ki cost is a percentage of kiMax. Example: cost 10 with kiMax 200 spends 20, and
        // reaching 0 shatters the blade.
        if (estilo.mec == 3 && passo.custoKi > 0) {
            gastarKi(mundo, lutador, passo.custoKi * lutador.kiMax / 100.0);
        }
        tocar(lutador, passo.clipe, inicio, passo.vel * lutador.velMult, costura);
        lutador.ultimoPasso = passo;
        emitir(mundo, 1, lutador.id, -1, lutador.x, lutador.y + 1.2, lutador.z, passo.parada, passo.tipo, passo);
    }

    /**
     * Leaving a step, charge or deflect goes back to guard first. The press time from input is
     * accepted when it is not in the future and not older than 50 ms plus the hook's latency
     * compensation; otherwise the press counts as now. The input's timestamp is consumed.
     */
    static void erguerGuarda(Mundo mundo, Lutador lutador) {
        if (lutador.estado == 1
                || lutador.estado == 2) entrarGuarda(mundo, lutador);
        if (lutador.estado == 4) entrarGuarda(mundo, lutador);
        double inicio = lutador.ent.tGuarda;
        lutador.tGuardaApertou = inicio >= 0 && inicio <= mundo.agora
                && inicio >= mundo.agora - 50.0
                - mundo.ganchos.compensacaoMs(lutador)
                ? inicio : mundo.agora;
        lutador.apertoPendente = true;
        lutador.ent.tGuarda = -1;
    }

    /**
     * Dashing is refused while the recharge runs, which is counted from the dash start as dashMs
     * plus dashRecargaMs. No movement input means a backward dash. The direction uses the same
     * axes as corpoParaMundo, and moverPrevia turns dashDx/dashDz into velocity each tick.
     */
    static void dash(Mundo mundo, Lutador lutador, int mods) {
        if (lutador.dashRecargaAte > mundo.agora) return;
        Lutador.Entrada entrada = lutador.ent;
        double frente = entrada.frente;
        double lado = entrada.lado;
        if (frente == 0 && lado == 0) frente = -1;
        double norma = Mat.hypot(frente, lado);
        frente /= norma;
        lado /= norma;
        double seno = Mat.sin(entrada.yaw * GRAU);
        double cosseno = Mat.cos(entrada.yaw * GRAU);
        lutador.dashDx = -seno * frente - cosseno * lado;
        lutador.dashDz = cosseno * frente - seno * lado;

        mudarEstado(mundo, lutador, 3, mundo.P.dashMs);
        lutador.passo = null;
        lutador.dashRecargaAte = mundo.agora + mundo.P.dashMs + mundo.P.dashRecargaMs;
        tocar(lutador, estiloDe(mundo, lutador).guardaClipe, 0,1, 80);

        emitir(mundo, 8, lutador.id, -1, lutador.x, lutador.y + 0.9, lutador.z,
                0, 0, null);
    }

    /**
     * Emits event 17 at the old position, then teleports zanzokenDist backward along the facing:
     * at yaw 0 the fighter faces +z and moves toward -z. State 13 ends through the duration check
     * in avancar.
     */
    static void zanzoken(Mundo mundo, Lutador lutador) {
        double seno = Mat.sin(lutador.yaw * GRAU);
        double cosseno = Mat.cos(lutador.yaw * GRAU);
        double distancia = mundo.P.zanzokenDist;
        emitir(mundo, 17, lutador.id, -1, lutador.x, lutador.y + 0.9, lutador.z,
                0, 0, null);
        lutador.x += seno * distancia;
        lutador.z -= cosseno * distancia;
        lutador.vx = 0;
        lutador.vz = 0;
        mudarEstado(mundo, lutador, 13, mundo.P.zanzokenMs);
        lutador.passo = null;
        tocar(lutador, estiloDe(mundo, lutador).guardaClipe, 0,1, 60);
    }

    /**
     * With a base override active, the swap only drops the override and returns to the current
     * slot's style.
     */
    static void trocarEstilo(Mundo mundo, Lutador lutador) {
        if (lutador.base >= 0) {
            Estilo anterior = estiloDe(mundo, lutador);
            lutador.base = -1;
            aplicarEstilo(mundo, lutador, anterior);
            emitir(mundo, 9, lutador.id, -1, lutador.x, lutador.y + 1, lutador.z,
                    0, lutador.estiloIdx, null);
            if (lutador.estado == 0 && !(lutador.transicaoAte > lutador.relogio)) {
                tocar(lutador, clipeDaGuarda(mundo, lutador), 0,1, 200);
            }
            return;
        }
        // Cycling needs at least two slots. A swap within fluxoJanelaMs of the last hit or parry,
        // into a style with a swap step, starts that step at once and removes 10 posture. Setting
        // tUltAcertoOuParry far in the past then stops a second swap from chaining.
        if (lutador.estilos.length < 2) return;
        boolean fluxo = mundo.agora - lutador.tUltAcertoOuParry <= mundo.P.fluxoJanelaMs;
        Estilo anterior = estiloDe(mundo, lutador);
        lutador.estiloIdx = (lutador.estiloIdx + 1) % lutador.estilos.length;
        aplicarEstilo(mundo, lutador, anterior);
        Estilo estilo = estiloDe(mundo, lutador);
        if (fluxo && estilo.troca != null) {
            lutador.tUltAcertoOuParry = -100000;
            lutador.postura = Math.max(0, lutador.postura - 10);
            emitir(mundo, 10, lutador.id, -1, lutador.x, lutador.y + 1, lutador.z,
                    0, lutador.estiloIdx, estilo.troca);
            comecarPasso(mundo, lutador, estilo.troca);
            return;
        }
        emitir(mundo, 9, lutador.id, -1, lutador.x, lutador.y + 1, lutador.z,
                0, lutador.estiloIdx, null);
        if (lutador.estado == 0 && !(lutador.transicaoAte > lutador.relogio)) {
            tocar(lutador, clipeDaGuarda(mundo, lutador), 0,1, 200);
        }
    }

    /**
     * Resets combo, air index, rhythm and stored charge, and takes the new style's weapon. Leaving
     * mechanic 3 emits event 37 and may play a put-away transition, keeping weapon 4 until
     * armaDepois is applied. Entering mechanic 3 resets the blade to compMin and emits event 36
     * with value 0; moving between two different mechanic-3 styles emits event 36 with value 1.
     */
    public static void aplicarEstilo(Mundo mundo, Lutador lutador, Estilo anterior) {
        Estilo novo = estiloDe(mundo, lutador);
        lutador.comboIdx = 0;
        lutador.arIdx = 0;
        lutador.ritmoNivel = 0;
        lutador.carregando = false;
        lutador.cargaGuardada = 0;
        lutador.arma = novo.arma;
        lutador.armaDepois = -1;
        lutador.embainhado = novo.mec == 2 && lutador.estado == 0;
        lutador.vis.base = novo.guardaClipe;

        if (anterior != null && anterior.mec == 3 && novo.mec != 3) {
            emitir(mundo, 37, lutador.id, -1, lutador.x, lutador.y + 1, lutador.z,
                    0, 0, null);
            if (anterior.ki != null && anterior.ki.guardar != null && anterior.ki.guardarMs > 0) {
                lutador.armaDepois = novo.arma;
                lutador.arma = 4;
                transicao(mundo, lutador, anterior.ki.guardar, anterior.ki.guardarMs);
            }
        }
        if (novo.mec == 3 && (anterior == null || anterior.mec != 3)) {
            lutador.comprimento = novo.ki != null ? novo.ki.compMin : 1;
            emitir(mundo, 36, lutador.id, -1, lutador.x, lutador.y + 1, lutador.z,
                    0, 0, null);
            if (novo.ki != null && novo.ki.invocar != null && novo.ki.invocarMs > 0) {
                transicao(mundo, lutador, novo.ki.invocar, novo.ki.invocarMs);
            }
        }
        if (novo.mec == 3 && anterior != null && anterior.mec == 3
                && anterior != novo) {
            emitir(mundo, 36, lutador.id, -1, lutador.x, lutador.y + 1, lutador.z,
                    0, 1, null);
            if (novo.ki != null && novo.ki.invocar != null && novo.ki.invocarMs > 0) {
                transicao(mundo, lutador, novo.ki.invocar, novo.ki.invocarMs);
            }
        }
    }

    /**
     * The transition clip plays now only from state 0; entrarGuarda and the state-0 branch of
     * avancar keep it until transicaoAte.
     */
    static void transicao(Mundo mundo, Lutador lutador, String clipe, double ms) {
        lutador.transicaoClipe = clipe;
        lutador.transicaoAte = lutador.relogio + ms;
        if (lutador.estado == 0) tocar(lutador, clipe, 0,1, 80);
    }

    /**
     * Mechanic 1 turns a hold into a heavy combo step instead. Other styles enter state 2 on their
     * strong step. For mechanic 2 inside a step before its rhythm window, the rest of that step up
     * to ritmo0 plays first at iaiEmbainhaVel, and avancarCarga switches to the charge clip
     * afterwards.
     */
    static void comecarCarga(Mundo mundo, Lutador lutador) {
        Estilo estilo = estiloDe(mundo, lutador);
        if (estilo.mec == 1) {
            comecarCargaPesada(mundo, lutador);
            return;
        }
        Passo forte = estilo.forte;
        if (forte == null) return;
        lutador.ataqueAdiado = false;
        boolean pre = estilo.mec == 2 && lutador.estado == 1
                && lutador.passo != null && lutador.passo.ritmo0 >= 0
                && lutador.t < lutador.passo.ritmo0;
        double pt0 = 0;
        double pt1 = 0;
        double pvel = 1;
        if (pre) {
            pt0 = lutador.t;
            pt1 = lutador.passo.ritmo0;
            pvel = lutador.passo.vel != 0 && !Double.isNaN(lutador.passo.vel) ? lutador.passo.vel : 1;
        }
        mudarEstado(mundo, lutador, 2, 0);
        lutador.passo = forte;
        lutador.t = 0;
        lutador.cargaMs = 0;
        lutador.cargaCheia = false;
        lutador.fase = 1;
        if (lutador.bufCmd == 1) lutador.bufCmd = 0;
        lutador.preIai = pre;
        lutador.preIaiT = pt0;
        lutador.preIaiAte = pt1;
        lutador.preIaiVel = pvel;
        if (!pre) tocar(lutador, forte.clipe, 0,1, 100);
        emitir(mundo, 11, lutador.id, -1, lutador.x, lutador.y + 1, lutador.z, 0, 0, forte);
    }

    /**
     * A full charge uses the full-charge step when present. With no strong step at all the fighter
     * returns to guard. The release starts at the current t when the step has a charge window,
     * otherwise no earlier than its segurar point.
     */
    static void soltarCarga(Mundo mundo, Lutador lutador) {
        Estilo estilo = estiloDe(mundo, lutador);
        boolean cheio = lutador.cargaCheia;
        Passo passo = cheio && estilo.forteCheio != null ? estilo.forteCheio : estilo.forte;
        if (passo == null) {
            entrarGuarda(mundo, lutador);
            return;
        }
        double comeco = passo.carga0 >= 0 ? lutador.t
                : Math.max(lutador.t, passo.segurar >= 0 ? passo.segurar : 0);
        mudarEstado(mundo, lutador, 1, passo.duracao);
        lutador.passo = passo;
        lutador.t = comeco;
        lutador.tAnt = comeco;
        lutador.fase = faseDe(passo, comeco);
        lutador.acertados = 0;
        lutador.janela = -1;
        lutador.golpeAcertou = false;
        lutador.avancoFeito = 0;
        lutador.segurarAte = -1;
        lutador.ultimoPasso = passo;
        lutador.comboIdx = 0;
        lutador.ondaFeita = false;
        lutador.projFeito = false;
        if (estilo.mec == 3 && passo.custoKi > 0) {
            gastarKi(mundo, lutador, passo.custoKi * lutador.kiMax / 100.0);
        }
        tocar(lutador, passo.clipe, comeco, passo.vel, 40);
        emitir(mundo, 1, lutador.id, -1, lutador.x, lutador.y + 1.2, lutador.z, passo.parada, passo.tipo, passo);
    }

    /**
     * Picks the next heavy combo entry, restarting the index after the grace ran out, and faces
     * the input direction before starting it.
     */
    static void comecarCargaPesada(Mundo mundo, Lutador lutador) {
        Estilo estilo = estiloDe(mundo, lutador);
        if (lutador.comboFim >= 0 && lutador.relogio > lutador.comboFim
                && lutador.estado != 1) {
            lutador.comboIdx = 0;
        }
        if (estilo.combo.isEmpty()) return;
        Passo passo = estilo.combo.get(lutador.comboIdx % estilo.combo.size());
        lutador.comboIdx = (lutador.comboIdx + 1) % estilo.combo.size();
        lutador.yaw = lutador.ent.yaw;
        comecarPasso(mundo, lutador, passo);
        if (lutador.bufCmd == 1) lutador.bufCmd = 0;
    }

    /**
     * Levels run 1 to 3 and index the charge arrays at level - 1. Level 3 makes the attack
     * unparryable, shows a red warning and emits event 14. brilho goes up in thirds.
     */
    static void aplicarNivel(Mundo mundo, Lutador lutador, Estilo estilo, int nivel) {
        lutador.cargaNivel = nivel;
        lutador.multDano = estilo.carga.dano[nivel - 1];
        lutador.multPostura = estilo.carga.postura[nivel - 1];
        lutador.vis.brilho = nivel / 3.0;
        if (nivel >= 3) {
            lutador.inaparavelAgora = true;
            lutador.vis.aviso = 2;
            lutador.vis.avisoVermelho = true;
            emitir(mundo, 14, lutador.id, -1, lutador.x, lutador.y + 1.4, lutador.z,
                    0, 1, lutador.passo);
        }
        emitir(mundo, 25, lutador.id, -1, lutador.x, lutador.y + 1.2, lutador.z,
                0, nivel, lutador.passo);
    }

    /**
     * The clip starts at the current aguardar phase, so the animation lines up with the
     * guard-point timing guardPointAtivo uses.
     */
    static void comecarAguardar(Mundo mundo, Lutador lutador) {
        Estilo estilo = estiloDe(mundo, lutador);
        Estilo.Aguardar aguardar = estilo.aguardar;
        if (aguardar == null) return;
        mudarEstado(mundo, lutador, 14, 0);
        lutador.passo = null;
        lutador.gpAtivo = false;
        tocar(lutador, aguardar.clipe != null ? aguardar.clipe : estilo.guardaClipe,
                faseAguardar(mundo, lutador), 1, 120);
        emitir(mundo, 43, lutador.id, -1, lutador.x, lutador.y + 1, lutador.z, 0, 0, null);
    }

    /**
     * Teleports the defender behind the attacker at the counter's spacing (1.6 when there is no
     * counter). With the attacker at yaw 0 facing +z, the defender lands at attacker.z - folga.
     * The attacker is parried into state 5; the defender faces it and starts the counter, or
     * returns to guard when none exists.
     */
    static void saltoTemporal(Mundo mundo, Lutador defensor, Lutador atacante) {
        Estilo estilo = estiloDe(mundo, defensor);
        Passo contra = estilo.contraPerfeito != null ? estilo.contraPerfeito : estilo.contra;
        double folga = contra != null ? folgaDe(defensor, contra) : 1.6;
        double seno = Mat.sin(atacante.yaw * GRAU);
        double cosseno = Mat.cos(atacante.yaw * GRAU);
        emitir(mundo, 29, defensor.id, atacante.id, defensor.x, defensor.y + 1, defensor.z,
                0, mundo.P.saltoTemporalMs, null);
        defensor.x = atacante.x + seno * folga;
        defensor.z = atacante.z - cosseno * folga;
        defensor.vx = 0;
        defensor.vz = 0;
        defensor.yaw = Mat.yawPara(defensor.x, defensor.z, atacante.x, atacante.z);
        defensor.ent.yaw = defensor.yaw;
        mudarEstado(mundo, atacante, 5, mundo.P.aparadoMs);
        atacante.passo = null;
        tocar(atacante, estiloDe(mundo, atacante).defesa.aparado.clipe, 0,1, mundo.P.misturaAparadoMs);
        defensor.alvoContra = atacante.id;
        defensor.tUltAcertoOuParry = mundo.agora;
        if (contra != null) {
            comecarPasso(mundo, defensor, contra);
        } else {
            entrarGuarda(mundo, defensor);
        }
    }

    /**
     * Happens at most once per step, because tropeco is cleared when a step or guard starts.
     * Clears rhythm, speed and the buffer, and resets the visual speed to the step's base speed.
     */
    static void tropecar(Mundo mundo, Lutador lutador) {
        if (lutador.tropeco) return;
        lutador.tropeco = true;
        lutador.ritmoNivel = 0;
        lutador.velMult = 1;
        lutador.bufCmd = 0;
        if (lutador.passo != null) lutador.vis.vel = lutador.passo.vel;
        emitir(mundo, 28, lutador.id, -1, lutador.x, lutador.y + 1, lutador.z,
                0, 0, lutador.passo);
    }

    /**
     * Ki is floored at 0, and reaching 0 shatters a mechanic-3 blade.
     */
    public static void gastarKi(Mundo mundo, Lutador lutador, double valor) {
        lutador.ki = Math.max(0, lutador.ki - valor);
        lutador.tUltGastoKi = mundo.agora;
        if (lutador.ki <= 0) estilhacar(mundo, lutador);
    }

    /**
     * Only a lit mechanic-3 blade can shatter; it stays off for estilhacaMs at minimum length.
     */
    static void estilhacar(Mundo mundo, Lutador lutador) {
        Estilo estilo = estiloDe(mundo, lutador);
        if (estilo.mec != 3 || estilo.ki == null
                || lutador.laminaApagadaAte >= mundo.agora) {
            return;
        }
        lutador.laminaApagadaAte = mundo.agora + estilo.ki.estilhacaMs;
        lutador.comprimento = estilo.ki.compMin;
        emitir(mundo, 34, lutador.id, -1, lutador.x, lutador.y + 1.2, lutador.z,
                0, 0, null);
    }

    /**
     * The length is clamped to [compMin, compMax]; event 46 fires only when it actually changes by
     * at least 1e-6.
     */
    public static void mudarComprimento(Mundo mundo, Lutador lutador, double delta) {
        Estilo estilo = estiloDe(mundo, lutador);
        if (estilo.ki == null) return;
        double novo = Mat.clamp(lutador.comprimento + delta, estilo.ki.compMin, estilo.ki.compMax);
        if (Math.abs(novo - lutador.comprimento) < 1e-6) return;
        lutador.comprimento = novo;
        emitir(mundo, 46, lutador.id, -1, lutador.x, lutador.y + 1.2, lutador.z,
                0, novo, null);
    }

    /**
     * For a mechanic-3 blade: once the off time has passed, it relights when regeneration is
     * allowed (ki then raised to 20%) or ki is already at least 20%. While lit it drains
     * manutencaoPorS percent of kiMax per second. It regenerates only after regenAtrasoMs since
     * the last spend. Example: 2% per second, kiMax 100 and dt 25 drain 0.05.
     */
    static void kiPorTick(Mundo mundo, Lutador lutador, double dt) {
        Estilo estilo = estiloDe(mundo, lutador);
        boolean regen = mundo.ganchos.regeneraKi(lutador);
        if (estilo.mec == 3 && estilo.ki != null) {
            if (lutador.laminaApagadaAte >= 0 && mundo.agora >= lutador.laminaApagadaAte
                    && (regen || lutador.ki >= lutador.kiMax * 0.2)) {
                lutador.laminaApagadaAte = -1;
                if (regen) lutador.ki = Math.max(lutador.ki, lutador.kiMax * 0.2);
                emitir(mundo, 35, lutador.id, -1, lutador.x, lutador.y + 1, lutador.z,
                        0, 0, null);
            }
            if (lutador.laminaApagadaAte < 0) {
                lutador.ki = Math.max(0, lutador.ki
                        - estilo.ki.manutencaoPorS * lutador.kiMax / 100.0 * dt / 1000.0);
            }
            if (regen && mundo.agora - lutador.tUltGastoKi >= estilo.ki.regenAtrasoMs) {
                lutador.ki = Math.min(lutador.kiMax, lutador.ki
                        + estilo.ki.regenPorS * lutador.kiMax / 100.0 * dt / 1000.0);
            }
            if (lutador.ki <= 0 && lutador.laminaApagadaAte < 0) estilhacar(mundo, lutador);
            return;
        }
        // Other styles regenerate a flat regenPorS per second, not a percentage, defaulting to 6
        // when the style has no ki config.
        if (regen) {
            lutador.ki = Math.min(lutador.kiMax, lutador.ki
                    + (estilo.ki != null ? estilo.ki.regenPorS : 6) * dt / 1000.0);
        }
    }

    /**
     * Returns the first fighter in list order that is in state 9 (broken), within finalAlcance and
     * targetable; it is not necessarily the nearest.
     */
    static Lutador alvoQuebrado(Mundo mundo, Lutador atacante) {
        for (Lutador lutador : mundo.lutadores) {
            if (lutador == atacante || lutador.ausente || lutador.estado != 9) continue;
            double distancia = Mat.hypot(lutador.x - atacante.x, lutador.z - atacante.z);
            if (distancia <= mundo.P.finalAlcance && mundo.ganchos.podeAlvejar(mundo, atacante, lutador)) {
                return lutador;
            }
        }
        return null;
    }

    /**
     * Direction from modifiers: space gives 1 (upward launch), shift gives -1, otherwise 0;
     * proximoFinal uses it. A registered scene takes over instead. Otherwise the attacker is
     * placed the first finisher step's spacing away from the target on the line toward itself,
     * both turn to face each other, and the target is held in state 12.
     */
    static void iniciarFinal(Mundo mundo, Lutador atacante, Lutador alvo, int mods) {
        atacante.finalDir = (mods & 1) != 0 ? 1 : (mods & 2) != 0 ? -1 : 0;
        atacante.finalPasso = 0;
        atacante.finalAlvo = alvo.id;
        atacante.comboIdx = 0;
        atacante.arIdx = 0;
        atacante.bufCmd = 0;

        Estilo estilo = estiloDe(mundo, atacante);
        Cena cena = estilo.cena != null ? mundo.cenas.get(estilo.cena) : null;
        if (cena != null) {
            iniciarCena(mundo, atacante, alvo, cena);
            return;
        }

        double rumo = Mat.yawPara(alvo.x, alvo.z, atacante.x, atacante.z) * GRAU;
        double folga = estilo.fin.isEmpty() ? mundo.P.distanciaAlvo : folgaDe(atacante, estilo.fin.get(0));
        atacante.x = alvo.x - Mat.sin(rumo) * folga;
        atacante.z = alvo.z + Mat.cos(rumo) * folga;
        atacante.yaw = Mat.yawPara(atacante.x, atacante.z, alvo.x, alvo.z);
        alvo.yaw = Mat.yawPara(alvo.x, alvo.z, atacante.x, atacante.z);

        mudarEstado(mundo, alvo, 12, 0);
        alvo.passo = null;
        emitir(mundo, 16, atacante.id, alvo.id, alvo.x, alvo.y + 1, alvo.z,
                0, atacante.finalDir, null);
        proximoFinal(mundo, atacante);
    }

    /**
     * With no finisher step left, the target is launched by direction, put in state 8 for 1600 ms
     * with posture reset and protection, and the attacker returns to guard.
     */
    static void proximoFinal(Mundo mundo, Lutador atacante) {
        Estilo estilo = estiloDe(mundo, atacante);
        Passo passo = atacante.finalPasso < estilo.fin.size() ? estilo.fin.get(atacante.finalPasso) : null;
        if (passo == null) {
            Lutador alvo = mundo.lutador(atacante.finalAlvo);
            if (alvo != null) {
                double seno = Mat.sin(atacante.yaw * GRAU);
                double cosseno = Mat.cos(atacante.yaw * GRAU);
                alvo.lancado = true;
                alvo.reacao = 3;
                if (atacante.finalDir > 0) {
                    alvo.vy = 0.95;
                    alvo.vx = -seno * 0.15;
                    alvo.vz = cosseno * 0.15;
                    alvo.noChao = false;
                } else if (atacante.finalDir < 0) {
                    alvo.vy = -0.4;
                    alvo.vx = -seno * 0.1;
                    alvo.vz = cosseno * 0.1;
                } else {
                    alvo.vy = 0.45;
                    alvo.vx = -seno * 0.75;
                    alvo.vz = cosseno * 0.75;
                    alvo.noChao = false;
                }
                mudarEstado(mundo, alvo, 8, 1600);
                alvo.postura = 0;
                alvo.protecaoAte = mundo.agora + 1600;
                tocar(alvo,
                        atacante.finalDir > 0 ? "combat.rea_lancado_cima"
                                : atacante.finalDir < 0 ? "combat.rea_chao"
                                : "combat.rea_lancado_costas", 0,1, 40);
                emitir(mundo, 20, atacante.id, alvo.id, alvo.x, alvo.y + 1, alvo.z,
                        0, atacante.finalDir, null);
            }
            entrarGuarda(mundo, atacante);
            return;
        }
        // Each finisher step runs in state 11 with the same splice logic as comecarPasso; the
        // first one blends over a fixed 60 ms.
        double inicio = Mat.round(emendar(mundo, atacante, passo));
        double costura = atacante.finalPasso == 0 ? 60.0 : mundo.R[0];
        mudarEstado(mundo, atacante, 11, passo.duracao);
        atacante.passo = passo;
        atacante.t = inicio;
        atacante.tAnt = inicio;
        atacante.fase = faseDe(passo, inicio);
        atacante.acertados = 0;
        atacante.janela = -1;
        atacante.golpeAcertou = false;
        atacante.avancoFeito = 0;
        tocar(atacante, passo.clipe, inicio, passo.vel, costura);
        emitir(mundo, 1, atacante.id, -1, atacante.x, atacante.y + 1.2, atacante.z,
                passo.parada, passo.tipo, passo);
    }

    /**
     * The scene's origin is the target's position and its frame faces from the target toward the
     * actor. The actor's offset from the path start is kept in cenaDx/cenaDz so posarCena can ease
     * from the real position. Both fighters stop and enter states 11 and 12, and the first pose is
     * applied at once.
     */
    public static void iniciarCena(Mundo mundo, Lutador ator, Lutador alvo, Cena cena) {
        if (!mundo.ganchos.podeAlvejar(mundo, ator, alvo)) return;
        double chao = mundo.ganchos.chaoDaCena(mundo, alvo);
        ator.cena = cena;
        ator.cenaT = 0;
        ator.cenaEv = 0;
        ator.cenaOutro = alvo.id;
        ator.cenaSolta = false;
        ator.cenaGuardado = 0;
        ator.cenaOx = alvo.x;
        ator.cenaOz = alvo.z;
        ator.cenaYaw = Mat.yawPara(alvo.x, alvo.z, ator.x, ator.z);
        ator.cenaOy = chao;

        double seno = Mat.sin(ator.cenaYaw * GRAU);
        double cosseno = Mat.cos(ator.cenaYaw * GRAU);
        double rx = ator.x - ator.cenaOx;
        double rz = ator.z - ator.cenaOz;
        // Inverse of cenaParaMundo: projects the world offset onto the scene axes.
        double lx = rx * -seno + rz * cosseno;
        double lz = rx * -cosseno + rz * -seno;
        ator.cenaDx = lx - cena.atk[0];
        ator.cenaDz = lz - cena.atk[2];
        mudarEstado(mundo, ator, 11, cena.dur);
        ator.passo = null;
        ator.t = 0;

        mudarEstado(mundo, alvo, 12, 0);
        alvo.passo = null;
        alvo.cena = cena;
        alvo.cenaOutro = ator.id;
        alvo.vz = 0;
        alvo.vy = 0;
        alvo.vx = 0;
        ator.vz = 0;
        ator.vy = 0;
        ator.vx = 0;

        if (cena.atkClipe != null) tocar(ator, cena.atkClipe, 0,1, 80);
        if (cena.vitClipe != null) tocar(alvo, cena.vitClipe, 0,1, 60);

        Evento inicio = emitir(mundo, 38, ator.id, alvo.id,
                alvo.x, alvo.y + 1, alvo.z, 0, ator.cenaYaw, null);
        inicio.cena = cena;
        emitir(mundo, 16, ator.id, alvo.id, alvo.x, alvo.y + 1, alvo.z, 0, 0, null);
        posarCena(mundo, ator, alvo, cena, 0);
    }

    /**
     * Paths hold x, y, z and yaw every 50 ms (stride 4). Example: ms 120 mixes samples 2 and 3 at
     * 0.4. When a salto time equals the next sample's time, the earlier sample is held so the cut
     * is not smoothed. Yaw goes the short way round through Mat.difAng.
     */
    public static void caminhoEm(double[] caminho, int n, double ms, double[] out, double[] saltos) {
        double amostra = Mat.clamp(ms / 50.0, 0, n - 1);
        int a = (int) Math.floor(amostra);
        int b = a + 1 < n ? a + 1 : a;
        double fracao = amostra - a;
        if (saltos != null) {
            for (double s : saltos) {
                if (s == b * 50.0 && b != a) {
                    fracao = 0;
                    break;
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            out[i] = caminho[a * 4 + i] + (caminho[b * 4 + i] - caminho[a * 4 + i]) * fracao;
        }
        out[3] = caminho[a * 4 + 3] + Mat.difAng(caminho[b * 4 + 3], caminho[a * 4 + 3]) * fracao;
    }

    /**
     * Same axes as corpoParaMundo, but around the scene origin with the scene yaw and the scene
     * floor height.
     */
    public static void cenaParaMundo(Lutador ator, double lx, double y, double lz,
                                     double[] out, int off) {
        double seno = Mat.sin(ator.cenaYaw * GRAU);
        double cosseno = Mat.cos(ator.cenaYaw * GRAU);
        out[off] = ator.cenaOx + (-seno) * lx + (-cosseno) * lz;
        out[off + 1] = ator.cenaOy + y;
        out[off + 2] = ator.cenaOz + cosseno * lx + (-seno) * lz;
    }

    /**
     * Turns a scene-frame heading into a direction vector, rotates it into the world, and recovers
     * the yaw with atan2(-x, z), the inverse of the facing vector (-sin, cos).
     */
    public static double yawCenaParaMundo(Lutador ator, double yawCena) {
        double dx = Mat.cos(yawCena * GRAU);
        double dz = -Mat.sin(yawCena * GRAU);
        double seno = Mat.sin(ator.cenaYaw * GRAU);
        double cosseno = Mat.cos(ator.cenaYaw * GRAU);
        double wx = -seno * dx + (-cosseno) * dz;
        double wz = cosseno * dx + (-seno) * dz;
        return Mat.atan2(-wx, wz) / GRAU;
    }

    /**
     * mundo.C holds the path sample in 0..3 and the world point in 4..6. The actor's starting
     * offset fades out over origemAte. The victim follows its path only until the release time.
     */
    static void posarCena(Mundo mundo, Lutador ator, Lutador alvo, Cena cena, double t) {
        double[] out = mundo.C;
        caminhoEm(cena.atk, cena.atkN, t, out, cena.saltos);
        double k = cena.origemAte > 0 ? 1 - Mat.curva(2, t / cena.origemAte) : 0;
        cenaParaMundo(ator, out[0] + ator.cenaDx * k, out[1], out[2] + ator.cenaDz * k, out, 4);
        ator.x = out[4];
        ator.y = out[5];
        ator.z = out[6];
        ator.yaw = yawCenaParaMundo(ator, out[3]);

        if (alvo != null && !ator.cenaSolta) {
            double tVit = Math.min(t, cena.solta);
            caminhoEm(cena.vit, cena.vitN, tVit, out, null);
            cenaParaMundo(ator, out[0], out[1], out[2], out, 4);
            alvo.x = out[4];
            alvo.y = out[5];
            alvo.z = out[6];
            alvo.yaw = yawCenaParaMundo(ator, out[3]);
            alvo.noChao = alvo.y - ator.cenaOy <= 0.001;
        }
    }

    /**
     * The victim in state 12 returns early from avancar, so its sub-step record is filled here
     * from its visual clock before and after the actor advances it.
     */
    static void avancarCenaMeio(Mundo mundo, Lutador ator, int s, double anda, Lutador.SubRegistro r) {
        Lutador alvo = ator.cenaOutro >= 0 ? mundo.lutador(ator.cenaOutro) : null;
        Lutador.SubRegistro ra = alvo == null || ator.cenaSolta ? null : alvo.sub[s];
        if (ra != null) {
            ra.t0 = alvo.vis.t;
            ra.seq0 = alvo.vis.seq;
            ra.congela = 25.0 - anda;
            ra.anda = anda;
        }
        if (anda > 0) {
            ator.relogio += anda;
            ator.tEstado += anda;
            ator.livreTick += anda;
            avancarCena(mundo, ator, anda);
        }
        r.t1 = ator.vis.t;
        r.seq1 = ator.vis.seq;
        if (ra != null) {
            ra.t1 = alvo.vis.t;
            ra.seq1 = alvo.vis.seq;
        }
    }

    /**
     * Cancels when the pair no longer matches (victim missing, in another scene, or untargetable)
     * unless the victim was already released.
     */
    static void avancarCena(Mundo mundo, Lutador ator, double anda) {
        Cena cena = ator.cena;
        Lutador alvo = ator.cenaOutro >= 0 ? mundo.lutador(ator.cenaOutro) : null;
        if (!(ator.cenaSolta || alvo != null && !alvo.ausente && alvo.cena == cena
                && alvo.cenaOutro == ator.id && mundo.ganchos.podeAlvejar(mundo, ator, alvo))) {
            cancelarCena(mundo, ator);
            return;
        }

        double escala = 1;
        // tempos entries are [from, to, scale]; when ranges overlap, the last matching entry wins.
        for (double[] tempo : cena.tempos) {
            if (ator.cenaT >= tempo[0] && ator.cenaT < tempo[1]) escala = tempo[2];
        }
        double anterior = ator.cenaT;
        ator.cenaT = Math.min(cena.dur, ator.cenaT + anda * escala);
        posarCena(mundo, ator, alvo, cena, ator.cenaT);
        ator.vis.t = ator.cenaT;
        if (alvo != null && !ator.cenaSolta) alvo.vis.t = Math.min(ator.cenaT, cena.solta);
        // Emits event 50 once for each salto crossed in this advance.
        for (int i = 0; i < cena.saltos.length; i++) {
            if (anterior < cena.saltos[i] && ator.cenaT >= cena.saltos[i]) {
                emitir(mundo, 50, ator.id, alvo != null ? alvo.id : -1,
                        ator.x, ator.y, ator.z, 0, i, null);
            }
        }

        // Scene events fire in order once their time is reached; "acerto" events deal damage and
        // any other type is passed on as event 39 with its data.
        while (ator.cenaEv < cena.eventos.length && cena.eventos[ator.cenaEv].ms <= ator.cenaT) {
            Cena.Evento evento = cena.eventos[ator.cenaEv++];
            if ("acerto".equals(evento.tipo) && alvo != null) {
                acertoDeCena(mundo, ator, alvo, cena, evento);
            } else {
                Evento emitido = emitir(mundo, 39, ator.id, alvo != null ? alvo.id : -1,
                        ator.x, ator.y + 1, ator.z, 0, ator.cenaEv - 1, null);
                emitido.cena = cena;
                emitido.json = evento;
            }
        }

        // At the release time the victim is thrown with soltaVel rotated into the world and leaves
        // the scene in state 8 for 1400 ms, with posture reset.
        if (alvo != null && !ator.cenaSolta && ator.cenaT >= cena.solta) {
            ator.cenaSolta = true;
            double seno = Mat.sin(ator.cenaYaw * GRAU);
            double cosseno = Mat.cos(ator.cenaYaw * GRAU);
            double[] arremesso = cena.soltaVel;
            alvo.vx = -seno * arremesso[0] + (-cosseno) * arremesso[2];
            alvo.vz = cosseno * arremesso[0] + (-seno) * arremesso[2];
            alvo.vy = arremesso[1];
            alvo.cena = null;
            alvo.lancado = alvo.vy > 0 || alvo.y - ator.cenaOy > 0.01;
            alvo.noChao = !(alvo.y - ator.cenaOy > 0.01) && !(alvo.vy > 0);
            mudarEstado(mundo, alvo, 8, 1400);
            alvo.reacao = 3;
            tocar(alvo, cena.soltaReacao, 0,1, 60);
            alvo.postura = 0;
            alvo.protecaoAte = mundo.agora + 1400;
            emitir(mundo, 40, ator.id, alvo.id, alvo.x, alvo.y + 1, alvo.z, 0, 0, null);
        }

        // At the end the actor lands on the scene floor and returns to guard.
        if (ator.cenaT >= cena.dur) {
            ator.cena = null;
            emitir(mundo, 41, ator.id, alvo != null ? alvo.id : -1,
                    ator.x, ator.y + 1, ator.z, 0, 0, null);
            emitir(mundo, 20, ator.id, alvo != null ? alvo.id : -1,
                    alvo != null ? alvo.x : ator.x, alvo != null ? alvo.y + 1 : ator.y + 1,
                    alvo != null ? alvo.z : ator.z, 0, 0, null);
            ator.y = ator.cenaOy;
            ator.noChao = true;
            entrarGuarda(mundo, ator);
        }
    }

    /**
     * The class comes from the event's stop name, defaulting to "medio" and to 1 when the name is
     * unknown; the final hit uses class 7. Both fighters get the stop.
     */
    static void acertoDeCena(Mundo mundo, Lutador atacante, Lutador alvo,
                             Cena cena, Cena.Evento evento) {
        boolean ponta = evento.fim;
        int indiceClasse = K.indice(K.PARADA_NOMES, evento.parada != null ? evento.parada : "medio");
        int classe = ponta ? 7 : indiceClasse >= 0 ? indiceClasse : 1;
        double parada = mundo.P.paradas[classe];
        aplicarParada(mundo, atacante, parada, classe);
        aplicarParada(mundo, alvo, parada, classe);

        // Damage is a fraction of a cap; for players the cap is also limited by a share of their
        // max health.
        double teto = mundo.P.cenaDanoMult * 40;
        if (!alvo.npc) teto = Math.min(teto, mundo.P.cenaTetoJogador * alvo.vidaMax);
        double fracao = evento.dano + (ponta ? atacante.cenaGuardado : 0);
        double dano = Mat.round(teto * fracao);
        // A non-final hit that would kill is banked and added to the final hit, so the kill lands
        // on the finishing event. Example: cap 80, health 40, fractions 0.3, 0.3 then final 0.4:
        // the first deals 24, the second is banked, and the final deals 56.
        if (ponta) atacante.cenaGuardado = 0;
        else if (dano >= alvo.vida) {
            atacante.cenaGuardado += evento.dano;
            dano = 0;
        }
        alvo.vida = Math.max(0, alvo.vida - dano);
        atacante.danoTotal += dano;

        double[] out = mundo.B;
        double lx = evento.ponto != null ? evento.ponto[0] : 0;
        double ly = evento.ponto != null ? evento.ponto[1] : 1.1;
        double lz = evento.ponto != null ? evento.ponto[2] : 0;
        double dlx = evento.dir != null ? evento.dir[0] : 0;
        double dly = evento.dir != null ? evento.dir[1] : 0;
        double dlz = evento.dir != null ? evento.dir[2] : 1;
        cenaParaMundo(atacante, lx, ly, lz, out, 0);
        double seno = Mat.sin(atacante.cenaYaw * GRAU);
        double cosseno = Mat.cos(atacante.cenaYaw * GRAU);
        Evento emitido = emitir(mundo, 7, atacante.id, alvo.id,
                out[0], out[1], out[2], classe, dano, null);
        emitido.dx = -seno * dlx + (-cosseno) * dlz;
        emitido.dy = dly;
        emitido.dz = cosseno * dlx + (-seno) * dlz;
        emitido.cena = cena;
        emitido.valor = dano;
        emitido.ponta = ponta;
        emitido.json = evento;
    }

    /**
     * Input for every fighter is read before anyone advances, so all commands act from the same
     * world time. The previous pose is saved for render interpolation.
     */
    public static void tick(Mundo mundo) {
        mundo.evIni = mundo.evN;
        List<Lutador> lutadores = mundo.lutadores;
        for (int i = 0; i < lutadores.size(); i++) {
            Lutador lutador = lutadores.get(i);
            if (lutador.ausente) continue;
            lutador.px = lutador.x;
            lutador.py = lutador.y;
            lutador.pz = lutador.z;
            lutador.pyaw = lutador.yaw;
            lutador.livreTick = 0;
            lerEntrada(mundo, lutador);
        }

        // Two 25 ms sub-steps per tick. Hits collected in a sub-step are resolved together, so two
        // fighters hitting each other in the same sub-step clash instead of both landing.
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < lutadores.size(); i++) {
                Lutador lutador = lutadores.get(i);
                if (lutador.ausente) continue;
                avancar(mundo, lutador, s);
            }
            resolverAtrasados(mundo);
            avancarProjeteis(mundo);
            avancarArcos(mundo);
            resolverAcertos(mundo);
            mundo.agora += 25.0;
        }

        // Movement and separation run once per tick through hooks, after both sub-steps.
        for (int i = 0; i < lutadores.size(); i++) {
            Lutador lutador = lutadores.get(i);
            if (lutador.ausente) continue;
            mundo.ganchos.mover(mundo, lutador);
        }
        mundo.ganchos.separar(mundo);
        mundo.tick++;
    }

    /**
     * Advances one fighter by one 25 ms sub-step and records visual times for tempoVisual.
     */
    static void avancar(Mundo mundo, Lutador lutador, int s) {
        Lutador.SubRegistro registro = lutador.sub[s];
        // A scene victim is posed by the actor, so only its hitstop counts down.
        if (lutador.estado == 12 && lutador.cena != null) {
            if (lutador.parada > 0) {
                lutador.parada = Math.max(0, lutador.parada - 25.0);
            }
            return;
        }

        // Hitstop eats into the 25 ms first. Example: a stop of 40 freezes the whole first
        // sub-step, then 15 ms of the second, leaving 10 ms to advance.
        double anda = 25.0;
        if (lutador.parada > 0) {
            double congela = Math.min(lutador.parada, anda);
            lutador.parada -= congela;
            anda -= congela;
            registro.congela = congela;
        } else {
            registro.congela = 0;
        }
        registro.t0 = lutador.vis.t;
        registro.seq0 = lutador.vis.seq;
        registro.anda = anda;
        registro.t1 = lutador.vis.t;
        registro.seq1 = lutador.vis.seq;

        // A scene actor advances the scene instead of the normal state logic.
        if (lutador.estado == 11 && lutador.cena != null) {
            avancarCenaMeio(mundo, lutador, s, anda, registro);
            return;
        }

        // A guard press that outlives its parry window counts as a miss (up to 3), which shortens
        // later windows. Missing while idle or deflecting without holding guard plays the whiff in
        // state 10. This runs even when fully frozen.
        if (lutador.apertoPendente
                && mundo.agora - lutador.tGuardaApertou > janelaParry(mundo, lutador)) {
            lutador.apertoPendente = false;
            lutador.falhas = Math.min(lutador.falhas + 1, 3);
            lutador.tUltFalha = mundo.agora;
            emitir(mundo, 21, lutador.id, -1, lutador.x, lutador.y + 1, lutador.z,
                    0, lutador.falhas, null);
            if (!lutador.guardaSegura && (lutador.estado == 0 || lutador.estado == 4)) {
                Estilo.Defesa defesa = estiloDe(mundo, lutador).defesa;
                mudarEstado(mundo, lutador, 10, mundo.P.parryVazioMs);
                tocar(lutador, defesa.desvioAlto.clipe, defesa.desvioAlto.contatoMs * 0.5, 0.8, 60);
                emitir(mundo, 13, lutador.id, -1, lutador.x, lutador.y + 1, lutador.z,
                        0, 0, null);
            }
        }
        if (lutador.falhas > 0 && mundo.agora - lutador.tUltFalha >= mundo.P.parryResetMs) {
            lutador.falhas = 0;
        }
        // Clocks, regeneration and state logic only run for time that was not frozen.
        if (anda <= 0) return;

        lutador.relogio += anda;
        lutador.tEstado += anda;
        lutador.livreTick += anda;
        // The deferred weapon swap happens once the put-away transition ends or the fighter leaves
        // idle.
        if (lutador.armaDepois >= 0
                && (lutador.relogio >= lutador.transicaoAte || lutador.estado != 0)) {
            lutador.arma = lutador.armaDepois;
            lutador.armaDepois = -1;
        }
        mundo.ganchos.regenerarPostura(mundo, lutador, anda);
        kiPorTick(mundo, lutador, anda);

        switch (lutador.estado) {
            case 0: {
                // Idle keeps the guard clip playing unless a transition is showing; the block clip
                // blends in faster (90 ms against 130).
                String clipeGuarda = clipeDaGuarda(mundo, lutador);
                boolean passagem = lutador.transicaoAte > lutador.relogio
                        && Objects.equals(lutador.vis.clipe, lutador.transicaoClipe);
                if (!passagem && !Objects.equals(lutador.vis.clipe, clipeGuarda)) {
                    tocar(lutador, clipeGuarda, 0, 1, Objects.equals(clipeGuarda,
                            estiloDe(mundo, lutador).defesa.bloqueio) ? 90 : 130);
                }
                lutador.vis.t += anda;
                lutador.vis.brilho = lutador.cargaGuardada > 0 ? 0.34 : 0;
                // Holding attack for seguraFormeMs starts a charge; otherwise a long held guard on
                // the ground starts the aguardar stance.
                if (lutador.segurandoAtaque
                        && lutador.relogio - lutador.tAtaqueApertou >= mundo.P.seguraFormeMs) {
                    comecarCarga(mundo, lutador);
                } else {
                    Estilo estiloGuarda = estiloDe(mundo, lutador);
                    if (lutador.guardaSegura && estiloGuarda.defesa.aguardarRmb
                            && estiloGuarda.aguardar != null && lutador.noChao
                            && lutador.relogio - lutador.tGuardaSeguraDesde >= mundo.P.aguardarSeguraMs) {
                        comecarAguardar(mundo, lutador);
                    }
                }
                break;
            }
            case 1:
            case 11:
                avancarGolpe(mundo, lutador, anda);
                break;
            case 2:
                avancarCarga(mundo, lutador, anda);
                break;
            case 3:
                lutador.vis.t += anda;
                // Dash end is recorded so a lunge can follow within posDashInvestidaMs.
                if (lutador.tEstado >= lutador.durEstado) {
                    lutador.dashFim = lutador.relogio;
                    entrarGuarda(mundo, lutador);
                }
                break;
            case 12:
                break;
            case 14: {
                // Releasing the guard ends the stance; emits event 44 only on the frame the guard
                // point turns on.
                if (!lutador.guardaSegura) {
                    entrarGuarda(mundo, lutador);
                    break;
                }
                lutador.vis.t += anda;
                boolean ponto = guardPointAtivo(mundo, lutador);
                if (ponto && !lutador.gpAtivo) {
                    emitir(mundo, 44, lutador.id, -1, lutador.x, lutador.y + 1, lutador.z,
                            0, 0, null);
                }
                lutador.gpAtivo = ponto;
                lutador.vis.brilho = ponto ? 1 : 0;
                break;
            }
            default:
                // States such as stun and break can freeze their clip at segVisEm until tEstado
                // reaches segVisAte; otherwise the clip runs at its visual speed.
                if (lutador.segVisEm >= 0 && lutador.vis.t >= lutador.segVisEm
                        && lutador.tEstado < lutador.segVisAte) {
                    lutador.vis.t = lutador.segVisEm;
                    lutador.vis.segurando = true;
                } else {
                    lutador.vis.t += anda * lutador.vis.vel;
                    lutador.vis.segurando = false;
                }
                if (lutador.agulhasEm >= 0 && lutador.vis.t >= lutador.agulhasEm) {
                    soltarAgulhas(mundo, lutador);
                }
                if (lutador.durEstado > 0 && lutador.tEstado >= lutador.durEstado) {
                    fimDeEstado(mundo, lutador);
                }
                break;
        }

        // Buffered commands are retried after the state advanced, so a step that just opened its
        // next-attack point takes the buffered attack in the same sub-step.
        tentarBuffer(mundo, lutador);
        registro.t1 = lutador.vis.t;
        registro.seq1 = lutador.vis.seq;
    }

    /**
     * During the pre-charge part, the previous step's time moves toward ritmo0 at iaiEmbainhaVel
     * times its speed. Reaching it switches to the charge clip; releasing early fires the charge
     * at once.
     */
    static void avancarCarga(Mundo mundo, Lutador lutador, double dt) {
        if (lutador.preIai) {
            lutador.preIaiT = Math.min(lutador.preIaiAte,
                    lutador.preIaiT + dt * mundo.P.iaiEmbainhaVel * lutador.preIaiVel);
            lutador.vis.t = lutador.preIaiT;
            lutador.cargaMs += dt;
            if (lutador.preIaiT >= lutador.preIaiAte) {
                lutador.preIai = false;
                tocar(lutador, lutador.passo.clipe, 0, 1, 0);
            } else if (!lutador.segurandoAtaque) {
                lutador.preIai = false;
                soltarCarga(mundo, lutador);
            }
            return;
        }

        Passo passo = lutador.passo;
        // The charge holds between c0 and c1: t first runs to c0, then maps charge progress onto
        // [c0, c1] and never goes back. Example: c0 200, c1 400, cargaCheiaMs 800 and 400 ms
        // charged give t 300.
        double c0 = passo.carga0 >= 0 ? passo.carga0 : passo.segurar >= 0 ? passo.segurar : 0;
        double c1 = passo.carga0 >= 0 ? Math.max(passo.carga1, c0) : c0;
        lutador.cargaMs += dt;
        lutador.t = lutador.t < c0 ? Math.min(c0, lutador.t + dt)
                : Math.max(lutador.t, c0 + (c1 - c0) * Math.min(1, lutador.cargaMs / mundo.P.cargaCheiaMs));
        lutador.vis.t = lutador.t;
        lutador.vis.segurando = lutador.t >= c0;
        if (!lutador.cargaCheia && lutador.cargaMs >= mundo.P.cargaCheiaMs) {
            lutador.cargaCheia = true;
            emitir(mundo, 12, lutador.id, -1, lutador.x, lutador.y + 1, lutador.z,
                    0, 0, passo);
        }
        lutador.vis.brilho = Math.min(1, lutador.cargaMs / mundo.P.cargaCheiaMs);
        // Reaching cargaMaxMs releases the charge automatically, as does letting go.
        if (lutador.cargaMs >= mundo.P.cargaMaxMs || !lutador.segurandoAtaque) {
            soltarCarga(mundo, lutador);
        }
    }

    /**
     * The end of a break resets posture and grants quebraProtecaoTicks * 50 ms of protection.
     */
    static void fimDeEstado(Mundo mundo, Lutador lutador) {
        int estado = lutador.estado;
        if (estado == 9) {
            lutador.postura = 0;
            lutador.protecaoAte = mundo.agora + mundo.P.quebraProtecaoTicks * 50.0;
        }
        // A launched fighter still airborne and not flying keeps the reaction, extended in 50 ms
        // slices until it lands.
        if (estado == 8 && lutador.lancado && !lutador.noChao && !lutador.voando) {
            lutador.durEstado += 50.0;
            return;
        }
        // A grounded reaction 5 or 6 gets one extra get-up period before returning to guard.
        if (estado == 8 && lutador.noChao
                && (lutador.reacao == 5 || lutador.reacao == 6)
                && !lutador.levantando) {
            lutador.levantando = true;
            lutador.durEstado += mundo.P.levantaMs;
            tocar(lutador, "combat.rea_levanta", 0,1, 80);
            return;
        }
        lutador.lancado = false;
        lutador.levantando = false;
        lutador.apanhandoNoAr = false;
        entrarGuarda(mundo, lutador);
    }

    /**
     * Advances an attack step, or a finisher step in state 11, by one sub-step: time, holds,
     * movement, blade sweeps, side effects, then the exit checks.
     */
    static void avancarGolpe(Mundo mundo, Lutador lutador, double dt) {
        Passo passo = lutador.passo;
        Estilo estilo = estiloDe(mundo, lutador);
        double tAntes = lutador.t;
        double tDepois = tAntes + dt * passo.vel * lutador.velMult;
        lutador.pressa = false;

        // An attack buffered before the rhythm window rushes the dead time: past the floor, the
        // rest of the sub-step runs at iaiPressaVel, capped at ritmo0. Example: floor 300, t 290,
        // dt 25, speed 1 and rush 3 give 300 + 15 * 3 = 345.
        if (ritmoSegura(passo) && lutador.estado == 1 && lutador.bufCmd == 1
                && lutador.bufCedo && tAntes < passo.ritmo0) {
            double piso = Math.max(passo.ativo1, passo.contatoFinal + mundo.P.iaiPressaApos);
            double vel = passo.vel * lutador.velMult;
            if (tDepois > piso) {
                double de = Math.max(tAntes, piso);
                tDepois = Math.min(passo.ritmo0,
                        de + (dt - (de - tAntes) / vel) * vel * mundo.P.iaiPressaVel);
                lutador.pressa = true;
            }
        }

        // A telegraphed step freezes at segurar until segurarAte passes, then resumes and clears
        // the warning.
        if (lutador.segurarAte >= 0 && passo.segurar >= 0 && tDepois >= passo.segurar) {
            if (lutador.relogio < lutador.segurarAte) {
                tDepois = Math.max(tAntes, passo.segurar);
                lutador.vis.segurando = true;
            } else {
                lutador.segurarAte = -1;
                lutador.vis.segurando = false;
                lutador.vis.aviso = 0;
            }
        }

        // Mechanic 1 can charge inside the step: holding while crossing carga0 starts it, levels
        // rise at niveisMs, and t is held along [carga0, carga1] by progress. Release or
        // cargaMaxPesadaMs ends it, and cargaFeita stops a second charge in the same step.
        if (estilo.mec == 1 && passo.carga0 >= 0 && estilo.carga != null
                && lutador.estado == 1) {
            if (!lutador.carregando && !lutador.cargaFeita
                    && lutador.segurandoAtaque && tDepois >= passo.carga0
                    && tAntes <= Math.max(passo.carga1, passo.carga0)) {
                lutador.carregando = true;
                lutador.cargaMs = 0;
                lutador.cargaNivel = 0;
                if (lutador.bufCmd == 1) lutador.bufCmd = 0;
                emitir(mundo, 11, lutador.id, -1, lutador.x, lutador.y + 1, lutador.z,
                        0, 0, passo);
            }
            if (lutador.carregando) {
                if (lutador.segurandoAtaque && lutador.cargaMs < mundo.P.cargaMaxPesadaMs) {
                    lutador.cargaMs += dt;
                    double[] marcos = estilo.carga.niveisMs;
                    int nivel = lutador.cargaMs >= marcos[2] ? 3
                            : lutador.cargaMs >= marcos[1] ? 2
                            : lutador.cargaMs >= marcos[0] ? 1 : 0;
                    if (nivel > lutador.cargaNivel) aplicarNivel(mundo, lutador, estilo, nivel);
                    double fracao = Math.min(1, lutador.cargaMs / marcos[2]);
                    tDepois = Math.max(tAntes, passo.carga0
                            + (Math.max(passo.carga1, passo.carga0) - passo.carga0) * fracao);
                    lutador.vis.segurando = true;
                    lutador.vis.tremor = fracao;
                } else {
                    lutador.carregando = false;
                    lutador.cargaFeita = true;
                    lutador.vis.segurando = false;
                    lutador.vis.tremor = 0;
                }
            }
        }

        lutador.tAnt = tAntes;
        lutador.t = tDepois;
        lutador.vis.t = tDepois;
        lutador.fase = faseDe(passo, tDepois);
        // The pose before movement is saved so varrer can interpolate the body between the two
        // poses across the sub-step.
        lutador.sx0 = lutador.x;
        lutador.sz0 = lutador.z;
        lutador.syaw0 = lutador.yaw;
        avancoDoPasso(mundo, lutador, passo, tAntes, tDepois);
        orbitaDoPasso(mundo, lutador, passo, tAntes, tDepois);
        // Magnetism runs only before contact and not on orbit steps. A frozen step passes tAntes +
        // dt so the pull still has a span to work with.
        if (tAntes < passo.contato && passo.orbGraus == 0) {
            magnetismo(mundo, lutador, passo, tAntes, tDepois > tAntes ? tDepois : tAntes + dt);
        }

        Tabela tabela = tabDe(lutador, passo);
        if (tabela != null) {
            // Each active window overlapping this sub-step is swept. Entering a new window clears
            // the hit mask, so each window can hit the same target again.
            for (int i = 0; i < passo.nJan; i++) {
                double a = passo.ativos[2 * i];
                double b = passo.ativos[2 * i + 1];
                if (tDepois < a || tAntes > b) continue;
                if (i != lutador.janela) {
                    lutador.janela = i;
                    lutador.acertados = 0;
                }
                varrer(mundo, lutador, passo, Math.max(tAntes, a), Math.min(tDepois, b), dt, i);
                // A finisher window that closes without touching its target forces the hit.
                if (lutador.estado == 11 && tAntes <= b && tDepois > b) {
                    forcarAcertoFinal(mundo, lutador, passo, i);
                }
            }
        }

        // The shockwave fires once at impacto, else ondaT, else contato. Its radius is the larger
        // of the step's and the level-3 charge bonus.
        double tOnda = passo.impacto >= 0 ? passo.impacto
                : passo.ondaT >= 0 ? passo.ondaT : passo.contato;
        if (!lutador.ondaFeita && tAntes <= tOnda && tDepois >= tOnda
                && (passo.ondaRaio > 0
                || lutador.cargaNivel >= 3 && estilo.carga != null)) {
            lutador.ondaFeita = true;
            onda(mundo, lutador, passo, Math.max(passo.ondaRaio,
                    lutador.cargaNivel >= 3 && estilo.carga != null
                            ? estilo.carga.ondaNivel3 : 0));
        }

        // Emits event 48 at the blade's second point in world space, never below the fighter's
        // feet.
        if (passo.impacto >= 0 && tAntes < passo.impacto && tDepois >= passo.impacto
                && tabela != null) {
            lamina(tabela, passo.impacto, mundo.C, 0);
            corpoParaMundo(lutador, mundo.C[3], mundo.C[4], mundo.C[5], mundo.C, 6);
            emitir(mundo, 48, lutador.id, -1, mundo.C[6],
                    Math.max(lutador.y, mundo.C[7]), mundo.C[8], 0, lutador.cargaNivel, passo);
        }

        // Collects at most one blade point per sub-step between arcoDe and arcoAte, up to 32, then
        // turns them into a live arc. arcoPts must hold 96 values.
        if (passo.arcoAte >= 0 && tabela != null) {
            if (tAntes <= passo.arcoDe && tDepois >= passo.arcoDe) lutador.arcoN = 0;
            if (lutador.arcoN >= 0 && tDepois >= passo.arcoDe && tAntes <= passo.arcoAte
                    && lutador.arcoN < 32) {
                double tt = Math.min(tDepois, passo.arcoAte);
                lamina(tabela, tt, mundo.C, 0);
                escalarLamina(mundo.C, 0, fatorLamina(lutador, passo, tt));
                corpoParaMundo(lutador, mundo.C[3], mundo.C[4], mundo.C[5], mundo.C, 6);
                lutador.arcoPts[lutador.arcoN * 3] = mundo.C[6];
                lutador.arcoPts[lutador.arcoN * 3 + 1] = mundo.C[7];
                lutador.arcoPts[lutador.arcoN * 3 + 2] = mundo.C[8];
                lutador.arcoN++;
            }
            if (tAntes < passo.arcoAte && tDepois >= passo.arcoAte) {
                ativarArco(mundo, lutador, passo);
                emitir(mundo, 49, lutador.id, -1, lutador.x, lutador.y + 1, lutador.z,
                        0, passo.arcoVida, passo);
            }
        }

        // The projectile fires once, in the sub-step that crosses contato.
        if (passo.proj != null && !lutador.projFeito
                && tAntes <= passo.contato && tDepois >= passo.contato) {
            lutador.projFeito = true;
            lancarProjetil(mundo, lutador, passo.proj, passo);
        }
        // A launcher queues a jump when crossing salto0 while space is held on the ground;
        // movement performs it later.
        if (passo.lanca && passo.salto && passo.salto0 >= 0
                && tAntes < passo.salto0 && tDepois >= passo.salto0
                && lutador.ent.espaco && lutador.noChao) {
            lutador.saltoPendente = true;
        }
        if (passo.tipo == 2 && passo.atravessa && passo.avDist > 0
                && tDepois >= passo.avAte) {
            virarParaAlvo(mundo, lutador, dt);
        }

        // The rhythm cue (event 27) fires once per step unless the step tripped or is being
        // rushed.
        if (passo.ritmo0 >= 0 && !lutador.estaloFeito && tDepois >= passo.ritmo0
                && !lutador.tropeco && !lutador.pressa) {
            lutador.estaloFeito = true;
            emitir(mundo, 27, lutador.id, -1, lutador.x, lutador.y + 1, lutador.z,
                    0, lutador.ritmoNivel, passo);
        }

        lutador.vis.brilho = passo.brilho0 >= 0 && tDepois >= passo.brilho0
                && tDepois <= passo.brilho1
                ? 1 : lutador.carregando ? lutador.cargaNivel / 3.0 : 0;

        // Movement input after libera ends the step early, except on cima steps, while charging,
        // with a buffered command or a pending jump.
        if (lutador.estado == 1 && !passo.ehCima && !lutador.carregando
                && tDepois >= passo.libera
                && (lutador.ent.frente != 0 || lutador.ent.lado != 0)
                && lutador.bufCmd == 0 && !lutador.saltoPendente) {
            fimDoGolpe(mundo, lutador);
            return;
        }
        // Holding attack through a type 0 combo step turns into a charge after the earlier of
        // proximo and contatoFinal + 50. Mechanic-2 rhythm steps wait until contatoFinal.
        if (lutador.estado == 1 && !lutador.carregando
                && passo.tipo == 0 && lutador.segurandoAtaque
                && tDepois >= Math.min(passo.proximo, passo.contatoFinal + 50.0)
                && lutador.relogio - lutador.tAtaqueApertou >= mundo.P.seguraFormeMs
                && (estilo.mec != 2 || !(passo.ritmo0 >= 0) || !(tDepois < passo.contatoFinal))) {
            comecarCarga(mundo, lutador);
            return;
        }
        // A deferred press during another step type becomes a charge once an attack would be
        // allowed.
        if (lutador.estado == 1 && !lutador.carregando
                && lutador.ataqueAdiado && lutador.segurandoAtaque
                && passo.tipo != 0
                && lutador.relogio - lutador.tAtaqueApertou >= mundo.P.seguraFormeMs
                && podeExecutar(mundo, lutador, 1) == 1) {
            comecarCarga(mundo, lutador);
            return;
        }
        // Finisher steps chain at their splice point, except the last one, which runs to its full
        // duration.
        if (lutador.estado == 11 && passo.emenda >= 0 && tDepois >= passo.emenda
                && lutador.finalPasso < estiloDe(mundo, lutador).fin.size() - 1) {
            fimDoGolpe(mundo, lutador);
            return;
        }
        if (tDepois >= passo.duracao) fimDoGolpe(mundo, lutador);
    }

    /**
     * Adds a tip hit at the full blade fraction on the finisher target, unless it was already hit
     * in this window or the hit pool is full.
     */
    static void forcarAcertoFinal(Mundo mundo, Lutador atacante, Passo passo, int janela) {
        if (atacante.finalAlvo < 0 || (atacante.acertados & (1L << atacante.finalAlvo)) != 0) return;
        if (mundo.acertosN >= mundo.acertos.length) return;
        Lutador alvo = mundo.lutador(atacante.finalAlvo);
        if (alvo == null || !mundo.ganchos.podeAlvejar(mundo, atacante, alvo)) return;
        Acerto acerto = mundo.acertos[mundo.acertosN++];
        atacante.acertados |= 1L << alvo.id;
        acerto.a = atacante;
        acerto.d = alvo;
        acerto.passo = passo;
        acerto.u = 1;
        acerto.ponta = true;
        acerto.x = alvo.x;
        acerto.y = alvo.y + 1.1;
        acerto.z = alvo.z;
        acerto.t = mundo.agora;
        acerto.janela = janela;
        acerto.defPre = -1;
        acerto.projetil = false;
        acerto.dx = -Mat.sin(atacante.yaw * GRAU + 1.2);
        acerto.dy = -0.3;
        acerto.dz = Mat.cos(atacante.yaw * GRAU + 1.2);
    }

    /**
     * Records the clip end and opens the combo grace. In state 11 it moves to the next finisher
     * step; an air step that ends on the ground resets the air list.
     */
    static void fimDoGolpe(Mundo mundo, Lutador lutador) {
        Passo passo = lutador.passo;
        lutador.fimClipe = lutador.relogio;
        lutador.comboFim = lutador.relogio + mundo.P.comboGracaMs;

        if (lutador.estado == 11) {
            lutador.finalPasso++;
            proximoFinal(mundo, lutador);
            return;
        }
        if (passo != null && passo.tipo == 1 && lutador.noChao) {
            lutador.arIdx = 0;
        }
        entrarGuarda(mundo, lutador);
    }

    /**
     * Scales a passing step's travel so the attacker ends near the target. Example: travel 3 with
     * the curve at 0.5 by contact expects 1.5; a target 4 away with spacing 1 gives 3 / 1.5 = 2,
     * clamped to 1.6. No target, or a curve at or below 0.05, leaves scale 1.
     */
    static double escalaDaPassagem(Mundo mundo, Lutador atacante, Passo passo) {
        double alcance = passo.avDist * 1.6 + folgaDe(atacante, passo) + 1.0;
        Lutador alvo = alvoNaFrente(mundo, atacante, 120, alcance);
        if (alvo == null) return 1;
        double progresso = Mat.clamp((passo.contato - passo.avDe)
                / Math.max(1, passo.avAte - passo.avDe), 0, 1);
        double k = Mat.curva(passo.avCurva, progresso);
        if (k <= 0.05) return 1;
        double distancia = Mat.hypot(alvo.x - atacante.x, alvo.z - atacante.z);
        return Mat.clamp((distancia - folgaDe(atacante, passo)) / (passo.avDist * k), 0.35, 1.6);
    }

    /**
     * Moves along the facing by the travel curve's growth across this sub-step. Non-passing steps
     * stop short of the nearest target in a 40 degree cone, at no closer than the larger of the
     * spacing and two body radii plus 0.25. Example: 0.3 of room left caps a 0.6 step to 0.3.
     */
    static void avancoDoPasso(Mundo mundo, Lutador lutador, Passo passo, double t0, double t1) {
        if (lutador.voando) return;
        if (passo.avDist == 0 || t1 <= passo.avDe || t0 >= passo.avAte) return;
        double frac0 = Mat.curva(passo.avCurva,
                (Math.max(t0, passo.avDe) - passo.avDe) / Math.max(1, passo.avAte - passo.avDe));
        double frac1 = Mat.curva(passo.avCurva,
                (Math.min(t1, passo.avAte) - passo.avDe) / Math.max(1, passo.avAte - passo.avDe));
        double passo01 = passo.avDist * (frac1 - frac0) * (passo.atravessa ? lutador.avEscala : 1);

        if (!passo.atravessa) {
            double alcance = passo.avDist + folgaDe(lutador, passo) + 1.0;
            Lutador alvo = lutador.estado == 11 && lutador.finalAlvo >= 0
                    ? mundo.lutador(lutador.finalAlvo) : alvoNaFrente(mundo, lutador, 40, alcance);
            if (alvo != null) {
                double distancia = Mat.hypot(alvo.x - lutador.x, alvo.z - lutador.z);
                double limite = Math.max(0, distancia - Math.max(folgaDe(lutador, passo),
                        mundo.P.raioCorpo * 2 + 0.25));
                if (passo01 > limite) passo01 = limite;
            }
        }

        double seno = Mat.sin(lutador.yaw * GRAU);
        double cosseno = Mat.cos(lutador.yaw * GRAU);
        lutador.x -= seno * passo01;
        lutador.z += cosseno * passo01;
        lutador.avancoFeito += passo01;
    }

    /**
     * Circles the counter target, or the nearest target ahead, by orbGraus across the orbit window
     * while easing the distance to the step's spacing. The k1 * 1.2 factor makes the spacing reach
     * its value at about 83% of the window.
     */
    static void orbitaDoPasso(Mundo mundo, Lutador lutador, Passo passo, double t0, double t1) {
        if (lutador.voando) return;
        if (passo.orbGraus == 0 || t1 <= passo.orbDe || t0 >= passo.orbAte) return;
        Lutador alvo = lutador.alvoContra >= 0 && lutador.alvoContra != lutador.id
                ? mundo.lutador(lutador.alvoContra) : alvoNaFrente(mundo, lutador, 120, 4.0);
        if (alvo == null || !mundo.ganchos.podeAlvejar(mundo, lutador, alvo)) return;
        double janela = Math.max(1, passo.orbAte - passo.orbDe);
        double k0 = Mat.curva(2, (Math.max(t0, passo.orbDe) - passo.orbDe) / janela);
        double k1 = Mat.curva(2, (Math.min(t1, passo.orbAte) - passo.orbDe) / janela);
        double anguloAtual = Mat.yawPara(alvo.x, alvo.z, lutador.x, lutador.z)
                + passo.orbGraus * (k1 - k0);
        double rumo = anguloAtual * GRAU;
        double distancia = Mat.hypot(lutador.x - alvo.x, lutador.z - alvo.z);
        double folga = folgaDe(lutador, passo);
        distancia += (folga - distancia) * Math.min(1, k1 * 1.2);
        lutador.x = alvo.x - Mat.sin(rumo) * distancia;
        lutador.z = alvo.z + Mat.cos(rumo) * distancia;
        lutador.yaw = Mat.yawPara(lutador.x, lutador.z, alvo.x, alvo.z);
    }

    /**
     * Returns the nearest targetable fighter within range and inside a cone of the given total
     * width around the facing, skipping state 12.
     */
    public static Lutador alvoNaFrente(Mundo mundo, Lutador lutador, double cone, double range) {
        Lutador melhor = null;
        double melhorDist = 1E9;
        for (Lutador alvo : mundo.lutadores) {
            if (alvo == lutador || alvo.ausente || alvo.estado == 12) continue;
            double distancia = Mat.hypot(alvo.x - lutador.x, alvo.z - lutador.z);
            if (distancia > range || distancia >= melhorDist) continue;
            if (Math.abs(Mat.difAng(Mat.yawPara(lutador.x, lutador.z, alvo.x, alvo.z), lutador.yaw))
                    > cone / 2.0) {
                continue;
            }
            if (!mundo.ganchos.podeAlvejar(mundo, lutador, alvo)) continue;
            melhor = alvo;
            melhorDist = distancia;
        }
        return melhor;
    }

    /**
     * The wanted distance is the step's spacing plus the ki blade's extra length and any alcance
     * extension, measured from the blade at contact.
     */
    static void magnetismo(Mundo mundo, Lutador lutador, Passo passo, double t0, double t1) {
        if (lutador.voando && !vooIma()) return;
        double alvoDist = folgaDe(lutador, passo)
                + (lutador.arma == 4
                ? (lutador.comprimento - 1) * mundo.P.kiAlcancePorComp : 0);
        if (lutador.alcance != 1 && tabDe(lutador, passo) != null) {
            lamina(tabDe(lutador, passo), passo.contato, mundo.B, 0);
            alvoDist += Mat.hypot(mundo.B[3] - mundo.B[0], mundo.B[5] - mundo.B[2])
                    * (lutador.alcance - 1);
        }

        Lutador alvo = lutador.estado == 11 && lutador.finalAlvo >= 0
                ? mundo.lutador(lutador.finalAlvo)
                : alvoNaFrente(mundo, lutador, mundo.P.magnetCone,
                alvoDist + mundo.P.magnetExtra);
        if (alvo == null) return;
        lutador.alvo = alvo.id;

        // Turns toward the target faster as contact nears. Example: contact 200, t0 150 and t1 175
        // give a factor of 0.5, so 75% of the angle error is corrected.
        double alvoYaw = Mat.yawPara(lutador.x, lutador.z, alvo.x, alvo.z);
        double erro = Mat.difAng(alvoYaw, lutador.yaw);
        double falta = Math.max(1, passo.contato - t0);
        double passoK = Math.min(1, (t1 - t0) / falta);
        lutador.yaw += erro * Math.min(1, passoK * 1.5);

        // Closes or opens the gap by at most magnetVelMax per 50 ms. Backing away uses twice the
        // proportional factor, and gaps under 0.03 are left alone.
        double distancia = Mat.hypot(alvo.x - lutador.x, alvo.z - lutador.z);
        double diferenca = distancia - alvoDist;
        if (Math.abs(diferenca) < 0.03 || distancia < 1e-6) return;
        double limite = mundo.P.magnetVelMax * (t1 - t0) / 50.0;
        double passo01 = diferenca > 0 ? Math.min(diferenca * passoK, limite)
                : Math.max(diferenca * Math.min(1, passoK * 2), -limite);
        double ux = (alvo.x - lutador.x) / distancia;
        double uz = (alvo.z - lutador.z) / distancia;
        lutador.x += ux * passo01;
        lutador.z += uz * passo01;

        // Air steps and flying also track the target's height at the same limit; air steps stop
        // falling while doing so.
        if (!lutador.noChao && passo.tipo == 1) {
            double deltaY = alvo.y - lutador.y;
            lutador.y += Mat.clamp(deltaY * Math.min(1, passoK * 1.5), -limite, limite);
            if (lutador.vy < 0) lutador.vy = 0;
        } else if (lutador.voando) {
            double deltaY = alvo.y - lutador.y;
            lutador.y += Mat.clamp(deltaY * Math.min(1, passoK * 1.5), -limite, limite);
        }
    }

    /**
     * Sweeps the blade over [t0, t1] at n + 1 evenly spaced samples. Example: a 25 ms span with
     * four samples per half tick gives n 4 and five samples.
     */
    static void varrer(Mundo mundo, Lutador lutador, Passo passo, double t0, double t1, double tickDt, int janela) {
        int n = (int) Math.max(1, Math.ceil((t1 - t0) / (25.0 / mundo.P.amostrasMeioTick)));
        double[] a = mundo.A;
        double[] tmp = mundo.R;
        int acertosNoGolpe = Long.bitCount(lutador.acertados);
        Tabela tabela = tabDe(lutador, passo);
        double fracao = fracaoCleave(mundo, lutador, passo);
        boolean cl = fracao > 0;
        if (cl && (lutador.cleaveP != passo || lutador.cleaveK != janela || t0 < lutador.cleaveT)) {
            iniciarCleave(lutador, passo, janela);
        }
        double cx = lutador.x, cz = lutador.z, cyaw = lutador.yaw;

        // For each sample the body pose is interpolated between the saved start pose and the
        // current one, used for the blade, then restored. A moving attacker is therefore not swept
        // from its final pose only.
        for (int i = 0; i <= n; i++) {
            double ms = t0 + (t1 - t0) * ((double) i / n);
            lamina(tabela, ms, a, 0);
            escalarLamina(a, 0, fatorLamina(lutador, passo, ms));
            double lx = lutador.x;
            double lz = lutador.z;
            double lyaw = lutador.yaw;
            double q = (ms - lutador.tAnt) / Math.max(1e-6, lutador.t - lutador.tAnt);
            double posK = q < 0 ? 0 : q > 1 ? 1 : q;
            lutador.x = lutador.sx0 + (lx - lutador.sx0) * posK;
            lutador.z = lutador.sz0 + (lz - lutador.sz0) * posK;
            lutador.yaw = lutador.syaw0 + Mat.difAng(lyaw, lutador.syaw0) * posK;
            corpoParaMundo(lutador, a[0], a[1], a[2], a, 6);
            corpoParaMundo(lutador, a[3], a[4], a[5], a, 9);
            cx = lutador.x;
            cz = lutador.z;
            cyaw = lutador.yaw;
            lutador.x = lx;
            lutador.z = lz;
            lutador.yaw = lyaw;

            if (cl) acumularCleave(lutador, cx, cz, a);
            // Already-hit fighters are skipped, scene victims can only be hit by finishers, and a
            // finisher hits only its own target.
            for (Lutador d : mundo.lutadores) {
                if (d == lutador || d.ausente) continue;
                if ((lutador.acertados & (1L << d.id)) != 0) continue;
                if (d.estado == 12 && lutador.estado != 11) continue;
                if (lutador.estado == 11 && d.id != lutador.finalAlvo) continue;
                // Once the step's target limit is reached, the sweep stops: without cleave it
                // returns outright; with cleave it moves to the next sample so the arc keeps
                // accumulating.
                if (acertosNoGolpe >= passo.alvosMax) {
                    if (!mundo.ganchos.podeAlvejar(mundo, lutador, d)) continue;
                    if (cl) break;
                    return;
                }

                // The blade is tested only against fighters in the step's arc or within 0.8; the
                // distance is compared against the squared capsule radius.
                boolean naFrente = Math.abs(Mat.difAng(Mat.yawPara(lutador.x, lutador.z, d.x, d.z), lutador.yaw))
                        <= passo.angulo / 2.0
                        || Mat.hypot(d.x - lutador.x, d.z - lutador.z) <= 0.8;
                double quadrado = naFrente
                        ? Mat.segSeg(a[6], a[7], a[8], a[9], a[10], a[11],
                        d.x, d.y + 0.15, d.z, d.x, d.y + d.altura - 0.2, d.z, tmp)
                        : Double.MAX_VALUE;
                double raioCapsula = mundo.P.raioCapsula * d.largura;
                // On a miss, the hook may supply other positions for the target as NaN-terminated
                // triples; any one inside the arc and the capsule counts as a hit.
                if (quadrado > raioCapsula * raioCapsula) {
                    double[] vistas = mundo.ganchos.vistas(mundo, lutador, d);
                    if (vistas == null) continue;
                    boolean viu = false;
                    for (int k = 0; k + 2 < vistas.length && !Double.isNaN(vistas[k]); k += 3) {
                        double vx = vistas[k];
                        double vy = vistas[k + 1];
                        double vz = vistas[k + 2];
                        if (Math.abs(Mat.difAng(Mat.yawPara(lutador.x, lutador.z, vx, vz), lutador.yaw))
                                            > passo.angulo / 2.0 && Mat.hypot(vx - lutador.x, vz - lutador.z) > 0.8) continue;
                        if (Mat.segSeg(a[6], a[7], a[8], a[9], a[10], a[11],
                                vx, vy + 0.15, vz, vx, vy + d.altura - 0.2, vz, tmp) <= raioCapsula * raioCapsula) {
                            viu = true;
                            break;
                        }
                    }
                    if (!viu) continue;
                }
                if (!mundo.ganchos.podeAlvejar(mundo, lutador, d)) continue;

                // The hit mask gives fighter id its own bit in a long, so ids 0 to 63 can be told
                // apart.
                lutador.acertados |= 1L << d.id;
                acertosNoGolpe++;
                if (cl) lutador.cleaveOk = true;
                // tmp[1] is the blade fraction at the closest point; at or past pontaFracao it
                // counts as a tip hit.
                double u = tmp[1];
                // Converts the sample's step time into world time inside the current sub-step.
                double tAcerto = mundo.agora + (25.0 - tickDt)
                        + Mat.round((ms - lutador.tAnt) / Math.max(1e-6, passo.vel));
                double latencia = passo.atraso > 0 ? 0 : mundo.ganchos.compensacaoMs(d);
                Acerto hit;
                // A step delay or latency compensation sends the hit to the delayed pool; with a
                // step delay the defence is judged at the hit time. A full pool drops the hit.
                if (passo.atraso > 0 || latencia > 0) {
                    hit = atrasadoLivre(mundo);
                    if (hit == null) continue;
                    hit.ativo = true;
                    hit.tResolve = tAcerto + passo.atraso + latencia;
                    hit.defPre = passo.atraso > 0 ? classificarDefesa(mundo, d, lutador, passo, tAcerto) : -1;
                    hit.pingComp = passo.atraso <= 0;
                } else {
                    if (mundo.acertosN >= mundo.acertos.length) continue;
                    hit = mundo.acertos[mundo.acertosN++];
                    hit.defPre = -1;
                }
                hit.a = lutador;
                hit.d = d;
                hit.passo = passo;
                hit.u = u;
                hit.ponta = u >= mundo.P.pontaFracao;
                hit.janela = janela;
                hit.projetil = false;
                hit.cleave = 0;
                hit.x = a[6] + (a[9] - a[6]) * u;
                hit.y = a[7] + (a[10] - a[7]) * u;
                hit.z = a[8] + (a[11] - a[8]) * u;
                hit.t = tAcerto;
                // The hit direction is the blade's second point's motion over the last 12 ms of
                // step time.
                lamina(tabela, Math.max(0, ms - 12), mundo.B, 0);
                corpoParaMundo(lutador, mundo.B[3], mundo.B[4], mundo.B[5], mundo.B, 9);
                hit.dx = a[9] - mundo.B[9];
                hit.dy = a[10] - mundo.B[10];
                hit.dz = a[11] - mundo.B[11];
            }
        }

        // Cleave extras are added only after the window ends and only if the window landed a
        // direct hit.
        if (cl) {
            lutador.cleaveT = t1;
            if (lutador.cleaveOk && t1 >= passo.ativos[2 * janela + 1]) {
                clivar(mundo, lutador, passo, fracao, t1, tickDt, janela,
                        tabela, cx, cz, cyaw, acertosNoGolpe);
            }
        }
    }

    /**
     * Cleave never applies to NPC attackers, finishers or scenes. The fraction comes from the
     * step, otherwise from the world, with a heavier value for wide steps, and is capped at 1.
     */
    static double fracaoCleave(Mundo mundo, Lutador lutador, Passo passo) {
        if (mundo.P.cleave <= 0 || lutador.npc || lutador.estado == 11
                || lutador.cena != null || passo == null) return 0;
        double f = !Double.isNaN(passo.cleaveFracao) ? passo.cleaveFracao
                : passoAmplo(lutador, passo) ? mundo.P.cleaveFracaoPesado : mundo.P.cleaveFracao;
        return f > 0 ? Math.min(1, f) : 0;
    }

    /**
     * Wide covers steps of 180 degrees or more, stop class 2 and above, type 3, shockwave steps
     * and level-3 charges.
     */
    static boolean passoAmplo(Lutador lutador, Passo passo) {
        return passo.angulo >= 180 || passo.parada >= 2 || passo.tipo == 3
                || passo.ondaRaio > 0 || lutador.cargaNivel >= 3;
    }

    /**
     * The cleave cap is never below the step's own target limit.
     */
    static int tetoCleave(Mundo mundo, Lutador lutador, Passo passo) {
        return Math.max(passo.alvosMax, (int) (passoAmplo(lutador, passo)
                ? mundo.P.cleaveAlvosAmplo : mundo.P.cleaveAlvos));
    }

    /**
     * cleaveMin above cleaveMax marks an empty arc until the first usable point.
     */
    static void iniciarCleave(Lutador lutador, Passo passo, int janela) {
        lutador.cleaveP = passo;
        lutador.cleaveK = janela;
        lutador.cleaveT = -1;
        lutador.cleaveOk = false;
        lutador.cleaveUlt = Double.NaN;
        lutador.cleaveMin = 1;
        lutador.cleaveMax = -1;
        lutador.cleaveRaio = 0;
        lutador.cleaveY0 = Double.MAX_VALUE;
        lutador.cleaveY1 = -Double.MAX_VALUE;
    }

    /**
     * Tracks the blade's reach and height span. Angles are unwrapped against the last one so a
     * sweep across 180 keeps growing. Example: last 170 and new -175 give 185. Points within 0.35
     * of the centre give no angle.
     */
    static void acumularCleave(Lutador lutador, double cx, double cz, double[] a) {
        double r = Mat.hypot(a[9] - cx, a[11] - cz);
        lutador.cleaveRaio = Math.max(lutador.cleaveRaio, r);
        lutador.cleaveY0 = Math.min(lutador.cleaveY0, Math.min(a[7], a[10]));
        lutador.cleaveY1 = Math.max(lutador.cleaveY1, Math.max(a[7], a[10]));
        if (r < 0.35) return;
        double yaw = Mat.yawPara(cx, cz, a[9], a[11]);
        double vindo = Double.isNaN(lutador.cleaveUlt) ? yaw
                : lutador.cleaveUlt + Mat.difAng(yaw, lutador.cleaveUlt);
        if (Double.isNaN(lutador.cleaveUlt) || lutador.cleaveMax < lutador.cleaveMin) {
            lutador.cleaveMin = vindo;
            lutador.cleaveMax = vindo;
        } else {
            lutador.cleaveMin = Math.min(lutador.cleaveMin, vindo);
            lutador.cleaveMax = Math.max(lutador.cleaveMax, vindo);
        }
        lutador.cleaveUlt = vindo;
    }

    /**
     * Adds extra hits, nearest first, up to the cleave cap. A candidate must be inside the reach,
     * the height span, the attacker's front, and the swept arc widened by tolerance plus the
     * body's angular half-width.
     */
    static int clivar(Mundo mundo, Lutador lutador, Passo passo, double fracao, double ms,
                      double tickDt, int janela, Tabela tabela, double cx, double cz,
                      double cyaw, int acertosNoGolpe) {
        int teto = tetoCleave(mundo, lutador, passo);
        if (acertosNoGolpe >= teto || lutador.cleaveMax < lutador.cleaveMin) return acertosNoGolpe;

        double centro = (lutador.cleaveMin + lutador.cleaveMax) / 2;
        double meio = (lutador.cleaveMax - lutador.cleaveMin) / 2;
        double tolera = !Double.isNaN(passo.cleaveArco) ? passo.cleaveArco : mundo.P.cleaveArco;
        // Example: arc -30 to 60 gives centre 15 and half 45. With tolerance 20, a body of radius
        // 0.4 at distance 2 adds about 11.3, so a yaw of 90 (75 off) is inside.
        boolean circular = meio * 2 + tolera * 2 >= 360;
        double[] a = mundo.A;

        while (acertosNoGolpe < teto) {
            Lutador melhor = null;
            double melhorDist = Double.MAX_VALUE;
            for (Lutador candidato : mundo.lutadores) {
                if (candidato == lutador || candidato.ausente) continue;
                if ((lutador.acertados & (1L << candidato.id)) != 0) continue;
                if (candidato.estado == 12 || candidato.cena != null) continue;
                // Players are cleaved only when cleaveJogadores is positive, and the hook must
                // also allow the cleave.
                if (!candidato.npc && mundo.P.cleaveJogadores <= 0) continue;
                double dx = candidato.x - cx;
                double dz = candidato.z - cz;
                double dist = Mat.hypot(dx, dz);
                double boundingRaio = mundo.P.raioCorpo * candidato.largura;
                if (dist >= melhorDist || dist > lutador.cleaveRaio + mundo.P.cleaveAlcance + boundingRaio
                        || candidato.y + candidato.altura < lutador.cleaveY0 - 0.35
                        || candidato.y > lutador.cleaveY1 + 0.35) continue;
                double yaw = Mat.yawPara(cx, cz, candidato.x, candidato.z);
                boolean naFrente = Math.abs(Mat.difAng(yaw, cyaw)) <= passo.angulo / 2.0 || dist <= 0.8;
                boolean dentro = circular || dist <= 0.8
                        || Math.abs(Mat.difAng(yaw, centro)) <= meio + tolera
                        + Math.toDegrees(Math.atan2(boundingRaio, dist));
                if (!naFrente || !dentro) continue;
                if (!mundo.ganchos.podeAlvejar(mundo, lutador, candidato)) continue;
                if (!mundo.ganchos.podeClivar(mundo, lutador, candidato)) continue;
                melhor = candidato;
                melhorDist = dist;
            }
            if (melhor == null) break;

            double dx = melhor.x - cx;
            double dz = melhor.z - cz;
            double dist = Mat.hypot(dx, dz);
            double boundingRaio = mundo.P.raioCorpo * melhor.largura;
            double Ht = mundo.agora + (25.0 - tickDt)
                    + Mat.round((ms - lutador.tAnt) / Math.max(1e-6, passo.vel));
            double latencia = passo.atraso > 0 ? 0 : mundo.ganchos.compensacaoMs(melhor);
            Acerto hit;
            if (passo.atraso > 0 || latencia > 0) {
                hit = atrasadoLivre(mundo);
                if (hit == null) return acertosNoGolpe;
                hit.ativo = true;
                hit.tResolve = Ht + passo.atraso + latencia;
                hit.defPre = passo.atraso > 0 ? classificarDefesa(mundo, melhor, lutador, passo, Ht) : -1;
                hit.pingComp = passo.atraso <= 0;
            } else {
                if (mundo.acertosN >= mundo.acertos.length) return acertosNoGolpe;
                hit = mundo.acertos[mundo.acertosN++];
                hit.defPre = -1;
            }
            lutador.acertados |= 1L << melhor.id;
            acertosNoGolpe++;
            hit.a = lutador;
            hit.d = melhor;
            hit.passo = passo;
            hit.u = 0.5;
            hit.ponta = false;
            hit.janela = janela;
            hit.projetil = false;
            hit.cleave = fracao;
            double ux = dist > 1e-6 ? dx / dist : 0;
            double uz = dist > 1e-6 ? dz / dist : 0;
            // The hit point sits on the body's surface facing the sweep centre, at a clamped blade
            // height.
            hit.x = melhor.x - ux * boundingRaio;
            hit.z = melhor.z - uz * boundingRaio;
            hit.y = Mat.clamp(a[10], melhor.y + 0.30,
                    melhor.y + Math.max(0.5, melhor.altura - 0.2));
            hit.t = Ht;
            lamina(tabela, Math.max(0, ms - 12), mundo.B, 0);
            corpoParaMundo(lutador, mundo.B[3], mundo.B[4], mundo.B[5], mundo.B, 9);
            hit.dx = a[9] - mundo.B[9];
            hit.dy = a[10] - mundo.B[10];
            hit.dz = a[11] - mundo.B[11];
        }
        return acertosNoGolpe;
    }

    /**
     * Returns null when all delayed slots are busy; callers then drop the hit.
     */
    static Acerto atrasadoLivre(Mundo mundo) {
        for (Acerto candidato : mundo.atrasados) if (!candidato.ativo) return candidato;
        return null;
    }

    /**
     * Moves delayed hits due before the end of this sub-step into the hit pool.
     * Latency-compensated ones keep their recorded point; step-delayed ones land on the target's
     * current body.
     */
    static void resolverAtrasados(Mundo mundo) {
        for (Acerto p : mundo.atrasados) {
            if (!p.ativo || p.tResolve > mundo.agora + 25.0) continue;
            p.ativo = false;
            if (mundo.acertosN >= mundo.acertos.length) continue;
            Acerto hit = mundo.acertos[mundo.acertosN++];
            hit.a = p.a;
            hit.d = p.d;
            hit.passo = p.passo;
            hit.u = p.u;
            hit.ponta = p.ponta;
            hit.janela = p.janela;
            hit.projetil = false;
            if (p.pingComp) {
                hit.x = p.x;
                hit.y = p.y;
                hit.z = p.z;
            } else {
                hit.x = p.d.x;
                hit.y = p.d.y + 1.1;
                hit.z = p.d.z;
            }
            hit.t = p.t;
            hit.dx = p.dx;
            hit.dy = p.dy;
            hit.dz = p.dz;
            hit.defPre = p.defPre;
            hit.cleave = p.cleave;
            p.pingComp = false;
            p.cleave = 0;
        }
    }

    /**
     * Predicts the world time of the first contact over the remaining windows, assuming neither
     * fighter moves, and includes the telegraph hold and step delay. Returns -1 when no contact or
     * no target.
     */
    public static double preverAcerto(Mundo mundo, Lutador atacante, Lutador alvo) {
        if (!mundo.ganchos.podeAlvejar(mundo, atacante, alvo)) return -1;
        if (atacante.estado != 1 && atacante.estado != 11
                || atacante.passo == null || tabDe(atacante, atacante.passo) == null) return -1;
        Passo passo = atacante.passo;
        Tabela tabela = tabDe(atacante, passo);
        double[] a = mundo.C;
        double[] tmp = mundo.R;
        double raioCapsula = mundo.P.raioCapsula * alvo.largura;
        double q = raioCapsula * raioCapsula;
        double vel = passo.vel * atacante.velMult;
        boolean seguraTravada = atacante.segurarAte >= 0 && passo.segurar >= 0
                && atacante.relogio < atacante.segurarAte;
        for (int i = 0; i < passo.nJan; i++) {
            double b0 = passo.ativos[2 * i];
            double b1 = passo.ativos[2 * i + 1];
            if (b1 < atacante.t) continue;
            for (double ms = Math.max(b0, atacante.t); ms <= b1; ms += 25.0 / mundo.P.amostrasMeioTick) {
                lamina(tabela, ms, a, 0);
                escalarLamina(a, 0, fatorLamina(atacante, passo, ms));
                corpoParaMundo(atacante, a[0], a[1], a[2], a, 6);
                corpoParaMundo(atacante, a[3], a[4], a[5], a, 9);
                if (Mat.segSeg(a[6], a[7], a[8], a[9], a[10], a[11],
                        alvo.x, alvo.y + 0.15, alvo.z, alvo.x, alvo.y + alvo.altura - 0.2, alvo.z, tmp) <= q) {
                    double ate;
                    if (seguraTravada && ms > passo.segurar) {
                        double chega = Math.max(0, (passo.segurar - atacante.t) / vel);
                        double solta = Math.max(chega, atacante.segurarAte - atacante.relogio);
                        ate = solta + (ms - passo.segurar) / vel;
                    } else {
                        ate = (ms - atacante.t) / vel;
                    }
                    return mundo.agora + Mat.round(ate) + passo.atraso;
                }
            }
        }
        return -1;
    }

    /**
     * The shockwave centres on ondaPonto, else the blade at ondaT, else 0.7 of the spacing ahead.
     * It hits grounded fighters within the radius plus body size and counts as the step's last
     * window.
     */
    static void onda(Mundo mundo, Lutador lutador, Passo passo, double raio) {
        double ox;
        double oz;
        if (passo.ondaPonto != null) {
            corpoParaMundo(lutador, passo.ondaPonto[0], 0, passo.ondaPonto[2], mundo.C, 0);
            ox = mundo.C[0];
            oz = mundo.C[2];
        } else if (passo.ondaT >= 0 && tabDe(lutador, passo) != null) {
            lamina(tabDe(lutador, passo), passo.ondaT, mundo.C, 0);
            escalarLamina(mundo.C, 0, fatorLamina(lutador, passo, passo.ondaT));
            corpoParaMundo(lutador, mundo.C[3], 0, mundo.C[5], mundo.C, 6);
            ox = mundo.C[6];
            oz = mundo.C[8];
        } else {
            double seno = Mat.sin(lutador.yaw * GRAU);
            double cosseno = Mat.cos(lutador.yaw * GRAU);
            double folga = folgaDe(lutador, passo) * 0.7;
            ox = lutador.x - seno * folga;
            oz = lutador.z + cosseno * folga;
        }
        emitir(mundo, 23, lutador.id, -1, ox, lutador.y, oz, 0, raio, passo);

        for (Lutador d : mundo.lutadores) {
            if (d == lutador || d.ausente || !d.noChao) continue;
            if ((lutador.acertados & (1L << d.id)) != 0) continue;
            if (d.estado == 12) continue;
            double distancia = Mat.hypot(d.x - ox, d.z - oz);
            if (distancia > raio + mundo.P.raioCorpo * d.largura) continue;
            if (!mundo.ganchos.podeAlvejar(mundo, lutador, d)) continue;
            if (mundo.acertosN >= mundo.acertos.length) return;
            lutador.acertados |= 1L << d.id;
            Acerto hit = mundo.acertos[mundo.acertosN++];
            hit.a = lutador;
            hit.d = d;
            hit.passo = passo;
            hit.u = 0.5;
            hit.ponta = false;
            hit.janela = passo.nJan - 1;
            hit.projetil = false;
            hit.defPre = -1;
            hit.x = d.x;
            hit.y = d.y + 0.3;
            hit.z = d.z;
            hit.t = mundo.agora;
            hit.dx = d.x - ox;
            hit.dy = 0.4;
            hit.dz = d.z - oz;
        }
    }

    /**
     * Pending needles are cleared before firing, so they fire once even when triggered by a state
     * change.
     */
    static void soltarAgulhas(Mundo mundo, Lutador defensor) {
        Lutador alvo = defensor.agulhasAlvo >= 0 ? mundo.lutador(defensor.agulhasAlvo) : null;
        defensor.agulhasEm = -1;
        defensor.agulhasAlvo = -1;
        if (alvo != null) agulhas(mundo, defensor, alvo);
    }

    /**
     * An arc needs at least two points. It reuses a free slot or the one expiring first, and sets
     * the owner's own bit so it never hits its owner.
     */
    static void ativarArco(Mundo mundo, Lutador lutador, Passo passo) {
        if (lutador.arcoN < 2) {
            lutador.arcoN = -1;
            return;
        }

        Arco arco = null;
        for (Arco candidato : mundo.arcos) if (!candidato.ativo) {
            arco = candidato;
            break;
        }
        if (arco == null) {
            arco = mundo.arcos[0];
            for (Arco candidato : mundo.arcos) {
                if (candidato.vidaAte < arco.vidaAte) arco = candidato;
            }
        }
        arco.ativo = true;
        arco.dono = lutador.id;
        arco.n = lutador.arcoN;
        arco.vidaAte = mundo.agora + passo.arcoVida;
        arco.acertados = 1L << lutador.id;
        arco.passo = estiloDe(mundo, lutador).arcoPasso;
        System.arraycopy(lutador.arcoPts, 0, arco.pts, 0, lutador.arcoN * 3);
        lutador.arcoN = -1;
    }

    /**
     * Each fighter is hit at most once per arc, on the first segment within arcoRaio. It is marked
     * hit even when the pool is full, so it is not retried.
     */
    static void avancarArcos(Mundo mundo) {
        double raio2 = mundo.P.arcoRaio * mundo.P.arcoRaio;
        double[] tmp = mundo.R;
        for (Arco arco : mundo.arcos) {
            if (!arco.ativo) continue;
            if (mundo.agora >= arco.vidaAte) {
                arco.ativo = false;
                continue;
            }
            Lutador dono = mundo.lutador(arco.dono);
            for (Lutador d : mundo.lutadores) {
                if ((arco.acertados & (1L << d.id)) != 0 || d.ausente
                        || d.estado == 12 || dono == null) continue;
                for (int s = 0; s + 1 < arco.n; s++) {
                    int o = s * 3;
                    double dist = Mat.segSeg(arco.pts[o], arco.pts[o + 1], arco.pts[o + 2],
                            arco.pts[o + 3], arco.pts[o + 4], arco.pts[o + 5],
                            d.x, d.y + 0.15, d.z, d.x, d.y + d.altura - 0.2, d.z, tmp);
                    if (dist > raio2) continue;
                    if (!mundo.ganchos.podeAlvejar(mundo, dono, d)) break;
                    arco.acertados |= 1L << d.id;
                    if (mundo.acertosN >= mundo.acertos.length) break;
                    Acerto hit = mundo.acertos[mundo.acertosN++];
                    double u = tmp[1];
                    hit.a = dono;
                    hit.d = d;
                    hit.passo = arco.passo;
                    hit.u = 0.5;
                    hit.ponta = false;
                    hit.janela = 0;
                    hit.projetil = true;
                    hit.arco = true;
                    hit.defPre = -1;
                    hit.proj = null;
                    hit.x = arco.pts[o] + (arco.pts[o + 3] - arco.pts[o]) * u;
                    hit.y = arco.pts[o + 1] + (arco.pts[o + 4] - arco.pts[o + 1]) * u;
                    hit.z = arco.pts[o + 2] + (arco.pts[o + 5] - arco.pts[o + 2]) * u;
                    hit.t = mundo.agora;
                    hit.dx = arco.pts[o + 3] - arco.pts[o];
                    hit.dy = arco.pts[o + 4] - arco.pts[o + 1];
                    hit.dz = arco.pts[o + 5] - arco.pts[o + 2];
                    break;
                }
            }
        }
    }

    /**
     * Turns toward the nearest targetable fighter within 8, at most 0.72 degrees per ms (18 per 25
     * ms sub-step).
     */
    static void virarParaAlvo(Mundo mundo, Lutador lutador, double dt) {
        Lutador melhor = null;
        double melhorDist = 1E9;
        for (Lutador d : mundo.lutadores) {
            if (d == lutador || d.ausente || d.estado == 12) continue;
            double dist = Mat.hypot(d.x - lutador.x, d.z - lutador.z);
            if (dist >= melhorDist || dist >= 8) continue;
            if (!mundo.ganchos.podeAlvejar(mundo, lutador, d)) continue;
            melhor = d;
            melhorDist = dist;
        }
        if (melhor == null) return;
        double delta = Mat.difAng(Mat.yawPara(lutador.x, lutador.z, melhor.x, melhor.z), lutador.yaw);
        double max = 0.72 * dt;
        lutador.yaw += Mat.clamp(delta, -max, max);
    }

    /**
     * Returns null when every projectile slot is busy. Speed is given per second and stored per
     * ms. geracao increases on each launch so holders can spot a reused slot. Returning
     * projectiles live at least until voltaEm + voltaMs + 800.
     */
    static Projetil lancarProjetil(Mundo mundo, Lutador lutador, ProjetilDef def, Passo passo) {
        Projetil projetil = null;
        for (Projetil candidato : mundo.projeteis) if (!candidato.ativo) {
            projetil = candidato;
            break;
        }
        if (projetil == null) return null;

        double seno = Mat.sin(lutador.yaw * GRAU);
        double cosseno = Mat.cos(lutador.yaw * GRAU);
        double velMs = def.vel / 1000.0;
        if (def.ponto != null) {
            corpoParaMundo(lutador, def.ponto[0], def.ponto[1], def.ponto[2], mundo.C, 0);
            projetil.x = mundo.C[0];
            projetil.y = mundo.C[1];
            projetil.z = mundo.C[2];
        } else {
            projetil.x = lutador.x - seno * 0.9;
            projetil.y = lutador.y + 1.1;
            projetil.z = lutador.z + cosseno * 0.9;
        }
        projetil.ativo = true;
        projetil.dono = lutador.id;
        projetil.vx = -seno * velMs;
        projetil.vy = 0;
        projetil.vz = cosseno * velMs;
        projetil.raio = def.raio;
        projetil.vidaAte = mundo.agora + def.vidaMs;
        projetil.nivel = def.nivel;
        projetil.acertados = 0;
        projetil.geracao++;
        projetil.voltaEm = def.voltaMs > 0 ? mundo.agora + def.voltaMs : -1;
        projetil.voltou = false;
        projetil.perfura = def.perfura;
        projetil.vel = velMs;
        if (projetil.voltaEm >= 0) {
            projetil.vidaAte = Math.max(projetil.vidaAte, projetil.voltaEm + def.voltaMs + 800.0);
        }
        projetil.passo = passo.projPasso;

        Evento evento = emitir(mundo, 30, lutador.id, -1, projetil.x, projetil.y, projetil.z,
                0, projetil.nivel, passo);
        evento.dx = projetil.vx;
        evento.dy = 0;
        evento.dz = projetil.vz;
        return projetil;
    }

    static void avancarProjeteis(Mundo mundo) {
        for (Projetil p : mundo.projeteis) {
            if (!p.ativo) continue;
            if (mundo.agora >= p.vidaAte) {
                p.ativo = false;
                emitir(mundo, 33, p.dono, -1, p.x, p.y, p.z, 0, p.nivel, null);
                continue;
            }

            // Projétil com volta: ao chegar em voltaEm inverte e persegue o dono até recolhê-lo.
            if (p.voltaEm >= 0) {
                if (!p.voltou && mundo.agora >= p.voltaEm) {
                    p.voltou = true;
                    p.acertados = 0;
                    emitir(mundo, 54, p.dono, -1, p.x, p.y, p.z, 0, p.nivel, null);
                }
                if (p.voltou) {
                    Lutador dono = mundo.lutador(p.dono);
                    if (dono == null || dono.ausente) { p.ativo = false; emitir(mundo, 33, p.dono, -1, p.x, p.y, p.z, 0, p.nivel, null); continue; }
                    double rx = dono.x - p.x, ry = (dono.y + 1.1) - p.y, rz = dono.z - p.z;
                    double d = Mat.hypot(rx, ry, rz);
                    if (d < 0.9) {
                        p.ativo = false;
                        emitir(mundo, 33, p.dono, p.dono, p.x, p.y, p.z, 0, p.nivel, null);
                        continue;
                    }
                    p.vx = rx / d * p.vel; p.vy = ry / d * p.vel; p.vz = rz / d * p.vel;
                }
            }

            // Positions advance by one 25 ms sub-step.
            p.x += p.vx * 25.0;
            p.y += p.vy * 25.0;
            p.z += p.vz * 25.0;

            boolean colidiu = false;
            // Projectiles of different owners that touch destroy each other.
            for (Projetil outro : mundo.projeteis) {
                if (outro == p || !outro.ativo || outro.dono == p.dono) continue;
                if (Mat.hypot(outro.x - p.x, outro.y - p.y, outro.z - p.z) <= p.raio + outro.raio) {
                    p.ativo = false;
                    outro.ativo = false;
                    emitir(mundo, 32, p.dono, outro.dono, (p.x + outro.x) / 2,
                            (p.y + outro.y) / 2, (p.z + outro.z) / 2, 4, 0, null);
                    colidiu = true;
                    break;
                }
            }
            if (colidiu) continue;

            for (Lutador d : mundo.lutadores) {
                if (d.id == p.dono || d.ausente) continue;
                if ((p.acertados & (1L << d.id)) != 0) continue;
                if (d.estado == 12) continue;
                Lutador dono = mundo.lutador(p.dono);
                if (dono == null) continue;
                // dy is the vertical gap to the body segment, 0 when the projectile is level with
                // it.
                double dy = p.y < d.y + 0.15 ? (d.y + 0.15 - p.y)
                        : p.y > d.y + d.altura - 0.2 ? (p.y - (d.y + d.altura - 0.2)) : 0;
                if (Mat.hypot(d.x - p.x, dy, d.z - p.z) > p.raio + mundo.P.raioCorpo * d.largura) continue;
                if (!mundo.ganchos.podeAlvejar(mundo, dono, d)) continue;
                p.acertados |= 1L << d.id;
                if (mundo.acertosN >= mundo.acertos.length) continue;
                Acerto hit = mundo.acertos[mundo.acertosN++];
                hit.a = dono;
                hit.d = d;
                hit.passo = p.passo;
                hit.u = 1;
                hit.ponta = false;
                hit.janela = 0;
                hit.projetil = true;
                hit.defPre = -1;
                hit.x = p.x;
                hit.y = p.y;
                hit.z = p.z;
                hit.t = mundo.agora;
                hit.dx = p.vx;
                hit.dy = 0;
                hit.dz = p.vz;
                hit.proj = p;
                // Projéteis com volta ou que ainda podem perfurar seguem adiante;
                // os demais são destruídos no primeiro acerto.
                if ((p.voltaEm >= 0) || (p.perfura > 0 && Long.bitCount(p.acertados & ~(1L << p.dono)) < p.perfura)) {
                    emitir(mundo, 31, p.dono, d.id, p.x, p.y, p.z, 0, p.nivel, null);
                    continue;
                }
                p.ativo = false;
                emitir(mundo, 31, p.dono, d.id, p.x, p.y, p.z, 0, p.nivel, null);
                break;
            }
        }
    }

    /**
     * Hits invalidated since capture are dropped first; then any two sword hits that target each
     * other become one clash, projectiles and cleave excluded. The rest resolve in capture order,
     * and per-hit flags are reset for reuse.
     */
    static void resolverAcertos(Mundo mundo) {
        if (mundo.acertosN == 0) return;
        for (int i = 0; i < mundo.acertosN; i++) {
            Acerto hit = mundo.acertos[i];
            if (hit.a != null && !mundo.ganchos.podeAlvejar(mundo, hit.a, hit.d)) hit.a = null;
        }

        for (int i = 0; i < mundo.acertosN; i++) {
            for (int j = i + 1; j < mundo.acertosN; j++) {
                Acerto x = mundo.acertos[i];
                Acerto y = mundo.acertos[j];
                if (x.a == null || y.a == null || x.projetil || y.projetil
                        || x.cleave != 0 || y.cleave != 0 || x.a != y.d || x.d != y.a) continue;
                choque(mundo, x.a, x.d, (x.x + y.x) / 2, (x.y + y.y) / 2, (x.z + y.z) / 2);
                x.a = null;
                y.a = null;
            }
        }

        for (int i = 0; i < mundo.acertosN; i++) {
            Acerto hit = mundo.acertos[i];
            if (hit.a != null) resolverUm(mundo, hit);
        }
        for (int i = 0; i < mundo.acertosN; i++) {
            Acerto hit = mundo.acertos[i];
            hit.arco = false;
            hit.proj = null;
            hit.cleave = 0;
        }
        mundo.acertosN = 0;
    }

    /**
     * Stops do not stack; only a longer stop replaces the current one.
     */
    static void aplicarParada(Mundo mundo, Lutador lutador, double parada, int classe) {
        if (parada > lutador.parada) {
            lutador.parada = parada;
            lutador.paradaTotal = parada;
            lutador.paradaClasse = classe;
        }
    }

    static void tocarDefesa(Lutador lutador, Estilo.ClipeDefesa clip, double mistura) {
        tocar(lutador, clip.clipe, clip.contatoMs, 1, mistura);
    }

    /**
     * Resolves one hit through defence and damage. Finishers ignore defence, and a pre-judged
     * defence is used when present.
     */
    static void resolverUm(Mundo mundo, Acerto hit) {
        Lutador atacante = hit.a;
        Lutador defensor = hit.d;
        Passo passo = hit.passo;

        if (defensor.estado == 12 && atacante.estado != 11) return;
        if (hit.cleave > 0) { resolverCleave(mundo, hit); return; }
        int def = atacante.estado == 11 ? 0
                : hit.defPre >= 0 ? hit.defPre
                : classificarDefesa(mundo, defensor, atacante, passo, hit.t);
        // Arcos só podem ser bloqueados com a guarda segurada; não admitem parry.
        if (hit.arco) def = defensor.guardaSegura
                && (defensor.estado == 0 || defensor.estado == 7
                || defensor.estado == 14) ? 1 : 0;

        double seno = Mat.sin(atacante.yaw * GRAU);
        double cosseno = Mat.cos(atacante.yaw * GRAU);
        Estilo estiloAtacante = estiloDe(mundo, atacante);
        Estilo estiloDefensor = estiloDe(mundo, defensor);
        Estilo.Defesa defatk = estiloAtacante.defesa;
        Estilo.Defesa defdef = estiloDefensor.defesa;

        // A guard point, or a perfect parry with perfeitoSalto against a melee hit, time-skips the
        // defender behind the attacker.
        if (def == 5 || def == 3 && defdef.perfeitoSalto && !hit.projetil) {
            defensor.apertoPendente = false;
            defensor.falhas = 0;
            double parada = mundo.P.paradas[5];
            aplicarParada(mundo, atacante, parada, 5);
            aplicarParada(mundo, defensor, parada, 5);
            somarPostura(mundo, atacante, mundo.P.posturaPerfeito, defensor);
            Evento evento = emitir(mundo, 5, defensor.id, atacante.id, hit.x, hit.y, hit.z,
                    5, parada, passo);
            evento.dx = hit.dx;
            evento.dy = hit.dy;
            evento.dz = hit.dz;
            evento.t = hit.t;
            saltoTemporal(mundo, defensor, atacante);
            return;
        }

        // A parried projectile is reflected: it changes owner, reverses direction and lives 900 ms
        // more.
        if (hit.projetil && (def == 2 || def == 3) && hit.proj != null) {
            Projetil projetil = hit.proj;
            projetil.ativo = true;
            projetil.dono = defensor.id;
            projetil.vx = -projetil.vx;
            projetil.vz = -projetil.vz;
            projetil.acertados = 0;
            projetil.voltaEm = -1;
            projetil.voltou = false;
            projetil.perfura = 0;
            projetil.vidaAte = mundo.agora + 900;
            defensor.apertoPendente = false;
            defensor.falhas = 0;
            Evento evento = emitir(mundo, 4, defensor.id, atacante.id, hit.x, hit.y, hit.z,
                    4, mundo.P.paradas[4], passo);
            evento.dx = hit.dx;
            evento.dz = hit.dz;
            evento.t = hit.t;
            mudarEstado(mundo, defensor, 4, 300);
            defensor.passo = null;
            tocarDefesa(defensor, defdef.desvioAlto, 30);
            return;
        }

        // A parry stuns the attacker: a perfect one holds its clip for the stun ticks * 50 ms, a
        // plain one uses aparadoMs. The defender deflects high or low by hit height, opens a
        // counter window and may fire needles.
        if (def == 3 || def == 2) {
            boolean perf = def == 3;
            double parada = mundo.P.paradas[perf ? 5 : 4];
            defensor.apertoPendente = false;
            defensor.falhas = 0;
            aplicarParada(mundo, atacante, parada, perf ? 5 : 4);
            aplicarParada(mundo, defensor, parada, perf ? 5 : 4);
            boolean quebrouA = somarPostura(mundo, atacante, perf ? mundo.P.posturaPerfeito
                    : mundo.P.posturaParry, defensor);
            if (atacante.estado != 9) {
                Estilo.ClipeDefesa aparado = defatk.aparado;
                if (perf) {
                    double atordoa = (atacante.npc ? mundo.P.atordoaPveTicks : mundo.P.atordoaPvpTicks)
                            * 50.0;
                    double seg = Math.max(0, aparado.seguraMs);
                    mudarEstado(mundo, atacante, 6, seg + atordoa
                            + Mat.round((aparado.duracaoMs - seg) * 0.5));
                    atacante.segVisEm = aparado.seguraMs;
                    atacante.segVisAte = seg + atordoa;
                } else {
                    mudarEstado(mundo, atacante, 5, mundo.P.aparadoMs);
                }
                atacante.passo = null;
                tocar(atacante, aparado.clipe, 0,1, mundo.P.misturaAparadoMs);
                atacante.vx = seno * 0.12;
                atacante.vz = -cosseno * 0.12;
            }

            Estilo.ClipeDefesa dc = perf ? defdef.perfeito
                    : hit.y - defensor.y > 1.05 ? defdef.desvioAlto : defdef.desvioBaixo;
            mudarEstado(mundo, defensor, 4, Math.max(150, dc.duracaoMs - dc.contatoMs));
            defensor.passo = null;
            defensor.desvioEmenda = dc.emendaMs;
            defensor.desvioProximo = dc.proximo;
            tocarDefesa(defensor, dc, 30);
            defensor.contraAte = mundo.agora + mundo.P.contraJanelaMs;
            defensor.contraPerfeito = perf;
            defensor.alvoContra = atacante.id;
            defensor.tUltAcertoOuParry = mundo.agora;
            Evento evento = emitir(mundo, perf ? 5 : 4, defensor.id, atacante.id,
                    hit.x, hit.y, hit.z, perf ? 5 : 4, parada, passo);
            evento.dx = hit.dx;
            evento.dy = hit.dy;
            evento.dz = hit.dz;
            evento.t = hit.t;
            if (perf && defdef.perfeitoAgulhas) {
                Estilo.Agulhas ag = dc.agulhas;
                if (ag != null && ag.tMs > dc.contatoMs) {
                    defensor.agulhasEm = ag.tMs;
                    defensor.agulhasAlvo = atacante.id;
                } else {
                    agulhas(mundo, defensor, atacante);
                }
            }
            if (quebrouA) quebrar(mundo, atacante, defensor);
            return;
        }

        // A block uses a stop one class lower, pushes the defender back and adds posture with
        // pressure, charge and rhythm multipliers.
        if (def == 1) {
            int classeBloqueio = Math.max(0, passo.parada - 1);
            double parada = paradaMs(mundo, classeBloqueio, false);
            if (!hit.projetil) aplicarParada(mundo, atacante, parada, classeBloqueio);
            aplicarParada(mundo, defensor, parada, classeBloqueio);
            defensor.apertoPendente = false;
            mudarEstado(mundo, defensor, 7,
                    Math.min(mundo.P.bloqueioMaxMs, defdef.atingida.duracaoMs - defdef.atingida.contatoMs));
            defensor.passo = null;
            tocarDefesa(defensor, defdef.atingida, 30);
            defensor.vx += -seno * passo.empurra * 0.5;
            defensor.vz += cosseno * passo.empurra * 0.5;
            double pressao = defatk.pressaoGuarda != 0 && !Double.isNaN(defatk.pressaoGuarda)
                    ? defatk.pressaoGuarda : 1;
            boolean quebrou = somarPostura(mundo, defensor,
                    passo.postura * mundo.P.posturaBloqueioMult * pressao
                            * atacante.multPostura
                            * (estiloDe(mundo, atacante).mec == 2
                            ? 1 + mundo.P.ritmoPostura * atacante.ritmoNivel : 1), atacante);
            Evento evento = emitir(mundo, 3, atacante.id, defensor.id, hit.x, hit.y, hit.z,
                    classeBloqueio, parada, passo);
            evento.dx = hit.dx;
            evento.dy = hit.dy;
            evento.dz = hit.dz;
            evento.t = hit.t;
            // Blocking a heavy hit stores one guard-impact charge for the defender's next step.
            if (defdef.guardaImpacto && passo.parada >= 2 && defensor.cargaGuardada == 0) {
                defensor.cargaGuardada = 1;
                emitir(mundo, 45, defensor.id, atacante.id, defensor.x,
                        defensor.y + 1.2, defensor.z, 0, 1, null);
            }
            if (quebrou) quebrar(mundo, defensor, atacante);
            atacante.tUltAcertoOuParry = mundo.agora;
            return;
        }

        // A guard break fills posture and breaks the defender at once.
        if (def == 4) {
            defensor.postura = defensor.posturaMax;
            Evento evento = emitir(mundo, 18, atacante.id, defensor.id, hit.x, hit.y, hit.z,
                    6, mundo.P.paradas[6], passo);
            evento.dx = hit.dx;
            evento.dy = hit.dy;
            evento.dz = hit.dz;
            evento.t = hit.t;
            quebrar(mundo, defensor, atacante);
            return;
        }

        // Armour, during a charge or the armour window, takes reduced damage and posture with no
        // reaction against light hits that do not break guard.
        if (defensor.estado == 1 && defensor.passo != null
                && (defensor.carregando
                || defensor.passo.armadura0 >= 0 && defensor.t >= defensor.passo.armadura0
                && defensor.t <= defensor.passo.armadura1)
                && passo.parada <= 1 && !passo.quebraGuarda
                && !atacante.inaparavelAgora) {
            double dano = Mat.round(40 * passo.dano * mundo.P.armaduraMult);
            defensor.vida = Math.max(0, defensor.vida - dano);
            atacante.danoTotal += dano;
            somarPostura(mundo, defensor, passo.postura * mundo.P.armaduraMult, atacante);
            double parada = paradaMs(mundo, 0, false);
            aplicarParada(mundo, atacante, parada, 0);
            Evento evento = emitir(mundo, 24, atacante.id, defensor.id, hit.x, hit.y, hit.z,
                    0, dano, passo);
            evento.dx = hit.dx;
            evento.dy = hit.dy;
            evento.dz = hit.dz;
            evento.t = hit.t;
            atacante.golpeAcertou = true;
            atacante.tUltAcertoOuParry = mundo.agora;
            return;
        }

        // The last window of the last finisher step uses class 7; middle windows after the first
        // use class 0. Example: damage 1.5 with a tip (1.15) and multDano 1.2 is about 82.8 before
        // Mat.round.
        boolean ultimoFinal = atacante.estado == 11
                && atacante.finalPasso >= estiloDe(mundo, atacante).fin.size() - 1
                && hit.janela == passo.nJan - 1;
        boolean meio = passo.nJan > 1 && hit.janela < passo.nJan - 1;
        int classe = ultimoFinal ? 7 : meio && hit.janela > 0 ? 0 : passo.parada;
        double parada = classe == 7 ? mundo.P.paradas[7]
                : paradaMs(mundo, classe, hit.ponta);
        if (!hit.projetil) aplicarParada(mundo, atacante, parada, classe);
        aplicarParada(mundo, defensor, parada, classe);
        double ritmo = estiloAtacante.mec == 2 ? 1 + mundo.P.ritmoDano * atacante.ritmoNivel : 1;
        double ritmoP = estiloAtacante.mec == 2 ? 1 + mundo.P.ritmoPostura * atacante.ritmoNivel : 1;
        double dano = Mat.round(40 * passo.dano * (hit.ponta ? 1.15 : 1)
                * (hit.projetil ? 1 : atacante.multDano) * ritmo);
        defensor.vida = Math.max(0, defensor.vida - dano);
        atacante.danoTotal += dano;
        atacante.golpeAcertou = true;
        atacante.tUltAcertoOuParry = mundo.agora;
        // A mechanic-3 blade grows when it lands a melee hit and shrinks when its holder is hit.
        if (estiloAtacante.mec == 3 && atacante.arma == 4 && !hit.projetil && estiloAtacante.ki != null) {
            mudarComprimento(mundo, atacante, estiloAtacante.ki.passo);
        }
        if (estiloDefensor.mec == 3 && defensor.arma == 4 && estiloDefensor.ki != null) {
            mudarComprimento(mundo, defensor, -estiloDefensor.ki.encolheApanha);
        }
        Evento evento = emitir(mundo, atacante.estado == 11 ? 7 : 2,
                atacante.id, defensor.id, hit.x, hit.y, hit.z, classe, dano, passo);
        evento.dx = hit.dx;
        evento.dy = hit.dy;
        evento.dz = hit.dz;
        evento.ponta = hit.ponta;
        evento.t = hit.t;
        evento.janela = hit.janela;

        if (defensor.estado == 12) return;
        // An unparryable step before contact takes only posture, so it keeps going.
        if (defensor.estado == 1 && defensor.passo != null
                && (defensor.passo.inaparavel || defensor.inaparavelAgora)
                && defensor.t < defensor.passo.contato) {
            somarPostura(mundo, defensor, passo.postura, atacante);
            return;
        }
        // A break replaces the reaction; an already broken defender is only pushed.
        boolean quebrou = defensor.estado != 9
                && somarPostura(mundo, defensor, passo.postura
                * (hit.projetil ? 1 : atacante.multPostura) * ritmoP, atacante);
        if (quebrou) {
            quebrar(mundo, defensor, atacante);
            return;
        }
        if (defensor.estado == 9) {
            defensor.vx += -seno * passo.empurra * 0.3;
            defensor.vz += cosseno * passo.empurra * 0.3;
            return;
        }
        reagir(mundo, defensor, atacante, passo, hit, meio);
        // Pulling and launcher jumps apply after the reaction.
        if (passo.puxa > 0 && !hit.projetil) puxar(mundo, defensor, atacante, passo.puxa);
        if (passo.lanca && passo.salto && passo.salto0 < 0
                && atacante.ent.espaco && atacante.noChao) {
            atacante.saltoPendente = true;
        }
    }

    /**
     * Any defence counts as a block against a cleave hit; damage, posture and push are scaled by
     * the cleave fraction and cleavePostura.
     */
    static void resolverCleave(Mundo mundo, Acerto hit) {
        Lutador atacante = hit.a;
        Lutador defensor = hit.d;
        Passo passo = hit.passo;
        double fracao = hit.cleave;
        int def = hit.defPre >= 0 ? hit.defPre
                : classificarDefesa(mundo, defensor, atacante, passo, hit.t);
        Estilo estiloAtacante = estiloDe(mundo, atacante);
        Estilo estiloDefensor = estiloDe(mundo, defensor);
        double ritmo = estiloAtacante.mec == 2 ? 1 + mundo.P.ritmoDano * atacante.ritmoNivel : 1;
        double ritmoP = estiloAtacante.mec == 2 ? 1 + mundo.P.ritmoPostura * atacante.ritmoNivel : 1;
        double parada = paradaMs(mundo, 0, false);

        if (def != 0) {
            Estilo.Defesa defdef = estiloDefensor.defesa;
            aplicarParada(mundo, defensor, parada, 0);
            defensor.apertoPendente = false;
            mudarEstado(mundo, defensor, 7,
                    Math.min(mundo.P.bloqueioMaxMs, defdef.atingida.duracaoMs - defdef.atingida.contatoMs));
            defensor.passo = null;
            tocarDefesa(defensor, defdef.atingida, 30);
            empurrarCleave(defensor, atacante, passo.empurra * 0.5 * fracao);
            boolean quebrou = somarPostura(mundo, defensor,
                    passo.postura * mundo.P.posturaBloqueioMult * mundo.P.cleavePostura
                            * atacante.multPostura * ritmoP, atacante);
            Evento evento = emitir(mundo, 3, atacante.id, defensor.id, hit.x, hit.y, hit.z,
                    0, parada, passo);
            evento.dx = hit.dx;
            evento.dy = hit.dy;
            evento.dz = hit.dz;
            evento.t = hit.t;
            evento.cleave = fracao;
            if (quebrou) quebrar(mundo, defensor, atacante);
            return;
        }

        if (defensor.estado == 1 && defensor.passo != null
                && (defensor.carregando
                || defensor.passo.armadura0 >= 0 && defensor.t >= defensor.passo.armadura0
                && defensor.t <= defensor.passo.armadura1)
                && !passo.quebraGuarda && !atacante.inaparavelAgora) {
            double dano = Mat.round(40 * passo.dano * fracao * mundo.P.armaduraMult);
            defensor.vida = Math.max(0, defensor.vida - dano);
            atacante.danoTotal += dano;
            somarPostura(mundo, defensor,
                    passo.postura * mundo.P.armaduraMult * mundo.P.cleavePostura, atacante);
            Evento evento = emitir(mundo, 24, atacante.id, defensor.id, hit.x, hit.y, hit.z,
                    0, dano, passo);
            evento.dx = hit.dx;
            evento.dy = hit.dy;
            evento.dz = hit.dz;
            evento.t = hit.t;
            evento.cleave = fracao;
            return;
        }

        double dano = Mat.round(40 * passo.dano * fracao * atacante.multDano * ritmo);
        defensor.vida = Math.max(0, defensor.vida - dano);
        atacante.danoTotal += dano;
        atacante.golpeAcertou = true;
        atacante.tUltAcertoOuParry = mundo.agora;
        aplicarParada(mundo, defensor, parada, 0);
        Evento evento = emitir(mundo, 2, atacante.id, defensor.id, hit.x, hit.y, hit.z,
                0, dano, passo);
        evento.dx = hit.dx;
        evento.dy = hit.dy;
        evento.dz = hit.dz;
        evento.ponta = false;
        evento.t = hit.t;
        evento.janela = hit.janela;
        evento.cleave = fracao;

        if (defensor.estado == 12) return;
        if (defensor.estado == 1 && defensor.passo != null
                && (defensor.passo.inaparavel || defensor.inaparavelAgora)
                && defensor.t < defensor.passo.contato) {
            somarPostura(mundo, defensor, passo.postura * mundo.P.cleavePostura, atacante);
            return;
        }
        boolean quebrou = defensor.estado != 9
                && somarPostura(mundo, defensor, passo.postura * mundo.P.cleavePostura
                * atacante.multPostura * ritmoP, atacante);
        if (quebrou) {
            quebrar(mundo, defensor, atacante);
            return;
        }
        if (defensor.estado == 9) {
            empurrarCleave(defensor, atacante, passo.empurra * 0.3 * fracao);
            return;
        }
        reagirCleave(mundo, defensor, atacante, passo, hit, fracao);
    }

    /**
     * Cleave reactions are throttled by cleaveLivreAte and do not interrupt a stronger reaction
     * already running.
     */
    static void reagirCleave(Mundo mundo, Lutador defensor, Lutador atacante,
                             Passo passo, Acerto hit, double fracao) {
        // Passos amplos com reação >= 1 provocam reação média; os demais, só a leve.
        boolean firme = vooFirme(defensor);
        empurrarCleave(defensor, atacante, passo.empurra * fracao * (firme ? VOO_EMPURRA : 1));
        if (mundo.agora < defensor.cleaveLivreAte) return;
        if (defensor.estado == 8 && defensor.reacao != 0
                && defensor.tEstado < defensor.durEstado) return;

        int r = passoAmplo(atacante, passo) && passo.reacao >= 1 ? 1 : 0;
        boolean noAr = !defensor.noChao;
        boolean eraLeve = defensor.estado == 8 && defensor.reacao == 0;
        double dur = r == 0 ? 300 : 600;
        mudarEstado(mundo, defensor, 8, dur);
        defensor.passo = null;
        defensor.reacao = r;
        defensor.levantando = false;
        defensor.reacaoDx = hit.dx;
        defensor.reacaoDz = hit.dz;
        if (noAr && !firme) {
            defensor.vy = Math.max(defensor.vy, mundo.P.refrescoAr);
            defensor.lancado = true;
        }
        defensor.apanhandoNoAr = !defensor.noChao || defensor.vy > 0;
        if (r != 0) {
            tocar(defensor, ladoDaReacao(defensor, atacante), 0,1, 40);
        } else if (!eraLeve) {
            tocar(defensor, clipeDaGuarda(mundo, defensor), 0,1, 80);
        }
        defensor.cleaveLivreAte = mundo.agora + dur + mundo.P.cleaveGracaMs;
    }

    /**
     * Pushes straight away from the attacker; overlapping fighters or a zero push are ignored.
     */
    static void empurrarCleave(Lutador defensor, Lutador atacante, double emp) {
        double dx = defensor.x - atacante.x;
        double dz = defensor.z - atacante.z;
        double d = Mat.hypot(dx, dz);
        if (d < 1e-6 || emp <= 0) return;
        defensor.vx += dx / d * emp;
        defensor.vz += dz / d * emp;
    }

    /**
     * Middle windows use reaction 0. In the air only reactions 3, 4 and 6 survive, except 4 is
     * kept and others become 0. Under arContinua a grounded hit from an air step turns reaction 6
     * into 1.
     */
    static void reagir(Mundo mundo, Lutador defensor, Lutador atacante,
                       Passo passo, Acerto hit, boolean meio) {
        double seno = Mat.sin(atacante.yaw * GRAU);
        double cosseno = Mat.cos(atacante.yaw * GRAU);
        boolean noAr = !defensor.noChao;
        int r = meio ? 0 : passo.reacao;
        if (noAr && r != 6 && r != 3) {
            r = r == 4 ? 4 : 0;
        }

        if (arContinua && !noAr && r == 6
                && passo != null && passo.tipo == 1) {
            r = 1;
        }

        double dur = r == 0 ? meio ? 450 : 300
                : r == 1 ? 600
                : r == 2 ? 800
                : r == 5 ? mundo.P.chaoMs
                : r == 6 ? 900 : 1200;
        boolean eraLeve = defensor.estado == 8 && defensor.reacao == 0;
        mudarEstado(mundo, defensor, 8, dur);
        defensor.passo = null;
        defensor.reacao = r;
        defensor.levantando = false;
        defensor.reacaoDx = hit.dx;
        defensor.reacaoDz = hit.dz;

        // Knockback follows the attacker's facing; middle windows push at 20%.
        boolean firme = vooFirme(defensor);
        double emp = (meio ? passo.empurra * 0.2 : passo.empurra)
                * (firme ? VOO_EMPURRA : 1);
        defensor.vx += -seno * emp;
        defensor.vz += cosseno * emp;
        if (r == 3) {
            defensor.vy = 0.42;
            defensor.noChao = false;
            defensor.lancado = true;
        } else if (r == 4) {
            defensor.vy = mundo.P.lancaVy;
            defensor.noChao = false;
            defensor.lancado = true;
            defensor.vx *= 0.3;
            defensor.vz *= 0.3;
        } else if (r == 6) {
            defensor.vy = mundo.P.meteoroVy;
            defensor.lancado = true;
        } else if (noAr && !firme) {
            defensor.vy = Math.max(defensor.vy, mundo.P.refrescoAr);
            defensor.lancado = true;
        }
        defensor.apanhandoNoAr = !defensor.noChao || defensor.vy > 0;

        if (r == 5) {
            tocar(defensor, "combat.rea_chao", 0,1, 40);
            emitir(mundo, 47, atacante.id, defensor.id,
                    defensor.x, defensor.y, defensor.z, 0, 0, passo);
        } else if (r == 4) {
            tocar(defensor, "combat.rea_lancado_cima", 0,1, 40);
        } else if (r == 6) {
            tocar(defensor, "combat.rea_lancado_baixo", 0,1, 40);
        } else if (r != 0) {
            tocar(defensor, r == 3
                    ? "combat.rea_lancado_costas"
                    : ladoDaReacao(defensor, atacante), 0,1, 40);
        } else if (!eraLeve) {
            tocar(defensor, clipeDaGuarda(mundo, defensor), 0,1, 80);
        }
    }

    /**
     * Launches the broken defender backward along the attacker's facing, with posture reset and
     * 1400 ms of protection.
     */
    static void finalPunho(Mundo mundo, Lutador atacante, Lutador defensor) {
        double seno = Mat.sin(atacante.yaw * GRAU);
        double cosseno = Mat.cos(atacante.yaw * GRAU);
        emitir(mundo, 52, atacante.id, defensor.id,
                defensor.x, defensor.y + 1.0, defensor.z, 0, 0, null);
        atacante.comboIdx = 0;
        atacante.arIdx = 0;
        atacante.bufCmd = 0;
        defensor.lancado = true;
        defensor.reacao = 3;
        defensor.vy = 0.45;
        defensor.vx = -seno * 0.6;
        defensor.vz = cosseno * 0.6;
        defensor.noChao = false;
        mudarEstado(mundo, defensor, 8, 1400);
        defensor.passo = null;
        defensor.postura = 0;
        defensor.protecaoAte = mundo.agora + 1400;
        tocar(defensor, "combat.rea_lancado_costas", 0,1, 40);
    }

    /**
     * Pulls the defender toward the attacker by up to blocos, stopping one unit short, as a
     * velocity of the distance over 2.2.
     */
    static void puxar(Mundo mundo, Lutador defensor, Lutador atacante, double blocos) {
        double dx = atacante.x - defensor.x;
        double dz = atacante.z - defensor.z;
        double d = Mat.hypot(dx, dz);
        if (d < 1e-6) return;
        double quanto = Math.max(0, Math.min(blocos, d - 1));
        double v = quanto / 2.2;
        defensor.vx = dx / d * v;
        defensor.vz = dz / d * v;
        emitir(mundo, 53, atacante.id, defensor.id, defensor.x, defensor.y + 1, defensor.z,
                0, quanto, null);
    }

    /**
     * Applies a hit from outside the sweep system and returns 0 when ignored, 1 when blocked and 2
     * when the defender reacts.
     */
    public static int acertoExterno(Mundo mundo, Lutador defensor, Lutador atacante,
                                    Passo passo, Acerto hit) {
        if (defensor.cena != null || defensor.estado == 11
                || defensor.estado == 12 || defensor.estado == 9) return 0;

        if (defensor.estado == 1 && defensor.passo != null) {
            boolean armadura = defensor.carregando
                    || defensor.passo.armadura0 >= 0 && defensor.t >= defensor.passo.armadura0
                    && defensor.t <= defensor.passo.armadura1;
            if (armadura && passo.reacao <= 1) return 0;
            if ((defensor.passo.inaparavel || defensor.inaparavelAgora)
                    && defensor.t < defensor.passo.contato) return 0;
        }

        if (defensor.guardaSegura && (defensor.estado == 0
                || defensor.estado == 7 || defensor.estado == 14)) {
            Estilo.Defesa defesa = estiloDe(mundo, defensor).defesa;
            mudarEstado(mundo, defensor, 7,
                    Math.min(mundo.P.bloqueioMaxMs, defesa.atingida.duracaoMs - defesa.atingida.contatoMs));
            defensor.passo = null;
            tocarDefesa(defensor, defesa.atingida, 30);
            return 1;
        }

        reagir(mundo, defensor, atacante, passo, hit, false);
        return 2;
    }

    /**
     * More than 110 degrees off the facing is a back hit; beyond 35 either side is a flank hit;
     * the rest hit the face.
     */
    static String ladoDaReacao(Lutador defensor, Lutador atacante) {
        double angulo = Mat.yawPara(defensor.x, defensor.z, atacante.x, atacante.z);
        double dif = Mat.difAng(angulo, defensor.yaw);
        return Math.abs(dif) > 110 ? "combat.rea_media_costas"
                : dif > 35 ? "combat.rea_media_flanco_esq"
                : dif < -35 ? "combat.rea_media_flanco_dir" : "combat.rea_media_rosto";
    }

    /**
     * Fires n needles (3 by default) spaced 8 degrees apart and centred on the attacker. Example:
     * n 3 aims at -8, 0 and +8. The defender's yaw is borrowed for aiming and then restored.
     */
    static void agulhas(Mundo mundo, Lutador defensor, Lutador atacante) {
        Estilo estilo = estiloDe(mundo, defensor);
        double yaw0 = defensor.yaw;
        Estilo.Agulhas ag = estilo.defesa.perfeito.agulhas;
        int n = ag != null && ag.n != 0 ? ag.n : 3;
        mundo.agulha.ponto = ag != null && ag.ponto != null ? ag.ponto : null;
        defensor.yaw = Mat.yawPara(defensor.x, defensor.z, atacante.x, atacante.z);
        if (mundo.agulha.ponto != null) {
            corpoParaMundo(defensor, mundo.agulha.ponto[0], mundo.agulha.ponto[1], mundo.agulha.ponto[2], mundo.C, 0);
        } else {
            corpoParaMundo(defensor, 0.9, 1.1, 0, mundo.C, 0);
        }
        emitir(mundo, 51, defensor.id, atacante.id, mundo.C[0], mundo.C[1], mundo.C[2],
                0, n, null);
        for (int i = 0; i < n; i++) {
            defensor.yaw = Mat.yawPara(defensor.x, defensor.z, atacante.x, atacante.z)
                    + (i - (n - 1) / 2.0) * 8;
            lancarProjetil(mundo, defensor, mundo.agulha, estilo.agulha);
        }
        defensor.yaw = yaw0;
    }

    /**
     * Both fighters get the clash stop, are pushed 0.35 apart and block-stagger for 300 ms.
     */
    static void choque(Mundo mundo, Lutador a, Lutador d, double x, double y, double z) {
        double parada = mundo.P.paradas[4];
        aplicarParada(mundo, a, parada, 4);
        aplicarParada(mundo, d, parada, 4);

        for (int i = 0; i < 2; i++) {
            Lutador lutador = i == 0 ? a : d;
            Lutador outro = i == 0 ? d : a;
            double distancia = Mat.hypot(lutador.x - outro.x, lutador.z - outro.z);
            if (distancia == 0 || Double.isNaN(distancia)) distancia = 1;
            Estilo.Defesa defesa = estiloDe(mundo, lutador).defesa;
            lutador.vx += (lutador.x - outro.x) / distancia * 0.35;
            lutador.vz += (lutador.z - outro.z) / distancia * 0.35;
            mudarEstado(mundo, lutador, 7, 300);
            lutador.passo = null;
            tocarDefesa(lutador, defesa.atingida, 30);
        }
        emitir(mundo, 15, a.id, d.id, x, y, z, 4, parada, null);
    }

    static boolean somarPostura(Mundo mundo, Lutador lutador, double valor, Lutador atacante) {
        return mundo.ganchos.somarPostura(mundo, lutador, valor, atacante);
    }

    /**
     * Posture fills toward the max; a break needs the max, a fighter not already broken, and
     * expired protection.
     */
    public static boolean somarPosturaPrevia(Mundo mundo, Lutador lutador, double valor) {
        lutador.postura = Math.min(lutador.posturaMax, lutador.postura + valor);
        lutador.tUltPostura = mundo.agora;
        return lutador.postura >= lutador.posturaMax
                && lutador.estado != 9
                && mundo.agora >= lutador.protecaoAte;
    }

    /**
     * Breaking fills posture, holds the clip until near the end of the break and shatters any ki
     * blade; the length is break ticks * 50 ms.
     */
    public static void quebrar(Mundo mundo, Lutador defensor, Lutador atacante) {
        double parada = mundo.P.paradas[6];
        Estilo.ClipeDefesa aparado = estiloDe(mundo, defensor).defesa.aparado;
        aplicarParada(mundo, defensor, parada, 6);
        if (atacante != null) aplicarParada(mundo, atacante, parada, 6);
        double dur = (defensor.npc ? mundo.P.quebraPveTicks : mundo.P.quebraPvpTicks)
                * 50.0;
        mudarEstado(mundo, defensor, 9, dur);
        defensor.passo = null;
        defensor.postura = defensor.posturaMax;
        defensor.apertoPendente = false;
        defensor.segVisEm = aparado.seguraMs;
        defensor.segVisAte = Math.max(0, dur - Mat.round(
                (aparado.duracaoMs - Math.max(0, aparado.seguraMs)) * 0.6));
        tocar(defensor, aparado.clipe, 0,0.8, 40);
        estilhacar(mundo, defensor);
        emitir(mundo, 6, atacante != null ? atacante.id : -1, defensor.id,
                defensor.x, defensor.y + 1.1, defensor.z, 6, parada, null);
    }

    /**
     * Posture drains back toward 0 after posturaRegenAtrasoMs without new posture, scaled while
     * holding guard.
     */
    public static void regenerarPosturaPrevia(Mundo mundo, Lutador lutador, double dt) {
        if (lutador.estado == 9 || lutador.postura <= 0
                || mundo.agora - lutador.tUltPostura < mundo.P.posturaRegenAtrasoMs) return;
        double multiplicador = lutador.guardaSegura ? mundo.P.posturaRegenGuardaMult : 1;
        lutador.postura = Math.max(0, lutador.postura
                - mundo.P.posturaRegenPorS * multiplicador * dt / 1000.0);
    }

    /**
     * Scene fighters are posed by the scene and skipped here. Free states turn toward the input
     * yaw, NPCs more slowly.
     */
    public static void moverPrevia(Mundo mundo, Lutador lutador) {
        Parametros parametros = mundo.P;
        Lutador.Entrada entrada = lutador.ent;
        if (lutador.estado == 11 && lutador.cena != null
                || lutador.estado == 12 && lutador.cena != null) return;

        boolean livreE = lutador.estado == 0
                || lutador.estado == 2
                || lutador.estado == 4
                || lutador.estado == 7
                || lutador.estado == 14;
        if (livreE) {
            lutador.yaw += Mat.difAng(entrada.yaw, lutador.yaw) * (lutador.npc ? 0.35 : 0.6);
        }

        // livreTick counts the non-frozen ms of this tick, so movement scales by the unfrozen
        // share of 50 ms.
        double k = lutador.livreTick / 50.0;
        if (k <= 0) return;

        if (lutador.saltoPendente && lutador.parada <= 0) {
            lutador.saltoPendente = false;
            lutador.vy = parametros.saltoVy;
            lutador.noChao = false;
            lutador.arIdx = 0;
            emitir(mundo, 42, lutador.id, -1, lutador.x, lutador.y, lutador.z, 0, 0, null);
        }

        double mx = 0;
        double mz = 0;
        boolean andaGolpe = lutador.estado == 1 && lutador.passo != null && lutador.passo.ehCima;
        if ((lutador.estado == 0 || andaGolpe) && (entrada.frente != 0 || entrada.lado != 0)) {
            double norma = Mat.hypot(entrada.frente, entrada.lado);
            double frente = entrada.frente / norma;
            double lado = entrada.lado / norma;
            double seno = Mat.sin(entrada.yaw * GRAU);
            double cosseno = Mat.cos(entrada.yaw * GRAU);
            double velocidade = andaGolpe ? parametros.andarVel * parametros.cimaVel
                    : lutador.guardaSegura ? parametros.guardaVel : parametros.andarVel;
            mx = (-seno * frente - cosseno * lado) * velocidade * k;
            mz = (cosseno * frente - seno * lado) * velocidade * k;
        }

        // Dash speed covers dashDist over dashMs, starting at 1.45 times the average and easing to
        // 0.55. Example: distance 4 over 200 ms gives 1 per 50 ms on average.
        if (lutador.estado == 3) {
            double quanto = 1 - lutador.tEstado / Math.max(1.0, lutador.durEstado);
            double velDash = parametros.dashDist / (parametros.dashMs / 50.0)
                    * (0.55 + 0.9 * quanto);
            lutador.vx = lutador.dashDx * velDash;
            lutador.vz = lutador.dashDz * velDash;
        }

        // Air steps fall slower and cut downward speed; reactions use their own gravity, except
        // reaction 6; scene victims have none.
        if (!lutador.noChao) {
            boolean ar = lutador.estado == 1 && lutador.passo != null
                    && lutador.passo.tipo == 1;
            boolean caindo = lutador.estado == 8
                    && lutador.reacao != 6;
            double gravidade = ar ? parametros.gravidade * parametros.gravidadeGolpeAr
                    : caindo ? parametros.gravidade * parametros.gravidadeApanhando
                    : lutador.estado == 12 ? 0 : parametros.gravidade;
            if (ar && lutador.vy < 0) lutador.vy *= 0.6;
            lutador.vy = (lutador.vy - gravidade) * parametros.arrasto;
        }

        lutador.x += lutador.vx * k + mx;
        lutador.z += lutador.vz * k + mz;
        lutador.y += lutador.vy * k;
        if (lutador.y <= 0) {
            boolean estavaNoAr = !lutador.noChao;
            lutador.y = 0;
            lutador.vy = 0;
            if (estavaNoAr) pousou(mundo, lutador);
        }

        if (lutador.estado != 3) {
            double friccao = lutador.noChao ? 0.55 : 0.9;
            lutador.vx *= friccao;
            lutador.vz *= friccao;
        }

        // The arena is a square of half-width arenaRaio.
        if (lutador.x > parametros.arenaRaio) lutador.x = parametros.arenaRaio;
        else if (lutador.x < -parametros.arenaRaio) lutador.x = -parametros.arenaRaio;
        if (lutador.z > parametros.arenaRaio) lutador.z = parametros.arenaRaio;
        else if (lutador.z < -parametros.arenaRaio) lutador.z = -parametros.arenaRaio;
    }

    /**
     * A meteor reaction (6) that lands becomes reaction 5 with a fresh chaoMs duration and event
     * 47.
     */
    public static void pousou(Mundo mundo, Lutador lutador) {
        lutador.noChao = true;
        lutador.arIdx = 0;
        lutador.apanhandoNoAr = false;
        if (lutador.estado == 8 && lutador.reacao == 6) {
            lutador.reacao = 5;
            tocar(lutador, "combat.rea_chao", 0,1, 40);
            lutador.tEstado = 0;
            lutador.durEstado = mundo.P.chaoMs;
            emitir(mundo, 47, -1, lutador.id, lutador.x, lutador.y, lutador.z,
                    0, 1, null);
        }
    }

    /**
     * Performs the queued launcher jump and reports whether it happened.
     */
    public static boolean saltoDoLancador(Mundo mundo, Lutador lutador) {
        if (!(lutador.saltoPendente && lutador.parada <= 0)) return false;
        lutador.saltoPendente = false;
        lutador.vy = mundo.P.saltoVy;
        lutador.noChao = false;
        lutador.arIdx = 0;
        emitir(mundo, 42, lutador.id, -1, lutador.x, lutador.y, lutador.z, 0, 0, null);
        return true;
    }

    /**
     * Pairs closer than two body radii are pushed apart equally. Example: distance 0.6 with limit
     * 1.0 moves each by 0.2. Passing steps and scenes are skipped.
     */
    public static void separarPrevia(Mundo mundo) {
        List<Lutador> lutadores = mundo.lutadores;
        double distancia = mundo.P.raioCorpo * 2;
        for (int i = 0; i < lutadores.size(); i++) {
            for (int j = i + 1; j < lutadores.size(); j++) {
                Lutador a = lutadores.get(i);
                Lutador b = lutadores.get(j);
                if (a.ausente || b.ausente) continue;
                if (a.passo != null && a.passo.atravessa && a.estado == 1) continue;
                if (b.passo != null && b.passo.atravessa && b.estado == 1) continue;
                if (a.cena != null || b.cena != null) continue;

                double dx = b.x - a.x;
                double dz = b.z - a.z;
                double dist = Mat.hypot(dx, dz);
                if (dist >= distancia || dist < 1e-6) continue;
                double corrige = (distancia - dist) / dist / 2;
                a.x -= dx * corrige;
                a.z -= dz * corrige;
                b.x += dx * corrige;
                b.z += dz * corrige;
            }
        }
    }

    /**
     * alfa spans one 50 ms tick and selects the sub-step. Example: alfa 0.7 gives sub-step 1 at 10
     * ms; with a 5 ms freeze and 20 ms advance the time is 25% of the way. A clip started in that
     * sub-step interpolates from its start.
     */
    public static double tempoVisual(Lutador lutador, double alfa) {
        alfa = Mat.clamp(alfa, 0, 1);
        double ms = alfa * 50.0;
        int s = ms < 25.0 ? 0 : 1;
        Lutador.SubRegistro registro = lutador.sub[s];
        double u = ms - s * 25;
        Lutador.Visual visual = lutador.vis;
        if (registro.seq1 == visual.seq && registro.seq0 != registro.seq1) {
            return visual.tInicio + (registro.t1 - visual.tInicio)
                    * Mat.clamp(u / 25.0, 0, 1);
        }
        if (registro.seq0 != registro.seq1 || registro.t1 < registro.t0) return registro.t1;
        if (registro.anda <= 0) return registro.t0;
        return registro.t0 + (registro.t1 - registro.t0)
                * Mat.clamp((u - registro.congela) / registro.anda, 0, 1);
    }

    /**
     * Returns the previous clip when a newer clip started after that sub-step.
     */
    public static String clipeVisual(Lutador lutador, double alfa) {
        alfa = Mat.clamp(alfa, 0, 1);
        double ms = alfa * 50.0;
        int s = ms < 25.0 ? 0 : 1;
        return lutador.sub[s].seq1 == lutador.vis.seq ? lutador.vis.clipe : lutador.vis.clipeAnt;
    }

    public static int seqVisual(Lutador lutador, double alfa) {
        alfa = Mat.clamp(alfa, 0, 1);
        double ms = alfa * 50.0;
        int s = ms < 25.0 ? 0 : 1;
        return lutador.sub[s].seq1 == lutador.vis.seq ? lutador.vis.seq : lutador.vis.seqAnt;
    }

    /**
     * Returns the first window containing t after widening it by the margins, or -1.
     */
    public static int janelaEm(Passo passo, double t, double antes, double depois) {
        for (int i = 0; i < passo.nJan; i++) {
            if (t >= passo.ativos[2 * i] - antes && t <= passo.ativos[2 * i + 1] + depois) return i;
        }
        return -1;
    }

    public static boolean congelado(Lutador lutador) {
        return lutador.parada > 0;
    }

    /**
     * Closes an active projectile once; choque selects event 32 instead of 33.
     */
    public static void encerrarProjetil(Mundo mundo, Projetil projetil, boolean choque) {
        if (!projetil.ativo) return;
        projetil.ativo = false;
        if (choque) {
            emitir(mundo, 32, projetil.dono, -1,
                    projetil.x, projetil.y, projetil.z, 4, 0, null);
        } else {
            emitir(mundo, 33, projetil.dono, -1,
                    projetil.x, projetil.y, projetil.z, 0, projetil.nivel, null);
        }
    }

    /**
     * Frees a still-held victim into a 600 ms light reaction and emits event 41 with value 1; an
     * actor in state 11 returns to guard.
     */
    public static void cancelarCena(Mundo mundo, Lutador ator) {
        Cena cena = ator.cena;
        if (cena == null) return;
        Lutador alvo = ator.cenaOutro >= 0 ? mundo.lutador(ator.cenaOutro) : null;
        ator.cena = null;
        if (!ator.cenaSolta && alvo != null && alvo.cena == cena && alvo.cenaOutro == ator.id) {
            alvo.cena = null;
            if (alvo.estado == 12) {
                mudarEstado(mundo, alvo, 8, 600);
                alvo.reacao = 0;
                tocar(alvo, cena.soltaReacao, 0,1, 60);
            }
        }
        emitir(mundo, 41, ator.id, alvo != null ? alvo.id : -1,
                ator.x, ator.y + 1, ator.z, 0, 1, null);
        if (ator.estado == 11) entrarGuarda(mundo, ator);
    }

    /**
     * Opens the same counter window a parry opens, without the parry itself.
     */
    public static void abrirContra(Mundo mundo, Lutador defensor, Lutador atacante,
                                   boolean perfeito) {
        defensor.contraAte = mundo.agora + mundo.P.contraJanelaMs;
        defensor.contraPerfeito = perfeito;
        defensor.alvoContra = atacante != null ? atacante.id : -1;
        defensor.tUltAcertoOuParry = mundo.agora;
    }
}
