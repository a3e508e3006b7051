package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Maos;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Servidor;
import com.dragonminez.champions.colheita.comum.AmCombateCalc;
import com.dragonminez.champions.colheita.comum.AmanhecerCalc;
import com.dragonminez.champions.colheita.rede.AmanhecerC2S;
import com.dragonminez.champions.colheita.rede.AmanhecerS2C;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

// Combate do Amanhecer: salvas, golpes do Rei, marcos de Lumes e esquivas. Decisão,
// tempo e regra são do servidor; o cliente só encena.
public final class AmCombate {
    /**
     * Never instantiated: all state and behaviour sit in static members shared by the service
     * step, the network handler and the boss hooks.
     */
    private AmCombate() {}

    /**
     * Normalised defaults, used whenever the loaded configuration has no combate section.
     */
    static final AmCombateConfig PADRAO = new AmCombateConfig().normalizar();

    /**
     * Re-read on each call, so a reloaded AmanhecerConfig takes effect on the next step. Falls
     * back to PADRAO when get() returns null or its combate field is null.
     */
    static AmCombateConfig cfg() {
        AmanhecerConfig a = AmanhecerConfig.get();
        AmCombateConfig c = a == null ? null : a.combate;
        return c == null ? PADRAO : c;
    }

    /**
     * Both the global Amanhecer switch and the combate section's own ativo flag must be on; each
     * public entry point checks this before touching state.
     */
    static boolean ligado() {
        return AmanhecerConfig.get().ligado() && cfg().ativo;
    }

    /**
     * One shared generator for salva and Rei intervals, the Rei's chosen target and the punch
     * block variant.
     */
    static final Random RND = new Random();

    /**
     * Holds e.bloco() + "@" + etapaInicioMs while a show stage runs, and "" otherwise. A change of
     * this value is what makes passo wipe all per-block state, and "" also marks that nothing is
     * held.
     */
    static String chave = "";        // bloco atual e o início da etapa
    static String lutaId = "";
    static long inicioLuta;
    static long inicioAurora;
    static long proximaSalva;        // relógio de jogo da próxima salva sorteada
    static long proximoRei;          // relógio de jogo do próximo golpe do Rei
    static long ultimaSalvaFim;
    static long ultimoRei;
    static long ultimoMarco;
    static long ultimoVivo;
    /**
     * A single counter feeds the "s" (salva), "r" (Rei threat) and "g" (Guardião threat) ids, so
     * ids never repeat across kinds. Neither limpar nor limparBloco resets it.
     */
    static long seq;
    /**
     * Counts each call of passo, including calls made while combat is off. Used both to resolve a
     * window one step late and to throttle the error log.
     */
    static long passos;
    /**
     * For example, once marco index 2 is done, bit value 4 is set and marcoDevido is given it to
     * skip that milestone.
     */
    static int marcosFeitos;         // bits dos marcos já cumpridos
    static int alterna;              // contador do modo "alterna"
    static String agoraPendente;     // id da luta atordoada que espera a salva "agora"
    /**
     * Also stays non-null for 4000 ms after resolution, which keeps the fight and aurora
     * schedulers from opening another salva during that hold.
     */
    static Janela janela;            // a salva em aberto (uma por vez)

    // a salva em curso
    static final class Janela {
        /**
         * "s" plus the shared counter; a client press must name exactly this id to count.
         */
        final String id;
        final String ctx;            // "agora" | "guardiao" | "aurora"
        final String luta;           // id da luta, ou "" na aurora
        final long de, ate;          // relógio de jogo
        final Vec3 centro;
        final double raio;
        /**
         * plateia is the number of players in the area at opening; meta is the participant count
         * AmCombateCalc.meta derives from it, and reaching it makes the salva a quebra.
         */
        final int plateia, meta;
        /**
         * Participants in press order; as a set it ignores a second press by the same player.
         */
        final LinkedHashSet<UUID> part = new LinkedHashSet<>();
        long fechandoPasso = -1L;    // qual passo viu o relógio passar do fim
        /**
         * resolvidaMs starts the 4000 ms hold before the window is cleared; ultimaConta is the
         * game time of the last "conta" broadcast.
         */
        long resolvidaMs, ultimaConta;
        /**
         * Starts at -1 so the first count, even 0, differs and gets sent.
         */
        int contaEnviada = -1;
        /**
         * resolvida and aplicada guard resolver and aplicar against running twice for the same
         * window; quebra is fixed at resolution.
         */
        boolean resolvida, aplicada, quebra;

        Janela(String id, String ctx, String luta, long de, long ate, Vec3 centro,
               double raio, int plateia, int meta) {
            this.id = id; this.ctx = ctx; this.luta = luta; this.de = de; this.ate = ate;
            this.centro = centro; this.raio = raio; this.plateia = plateia; this.meta = meta;
        }
    }

    /**
     * em is the game-clock time at which aplicar runs for j.
     */
    record Pendente(long em, Janela j) {}
    static final List<Pendente> PENDENTES = new ArrayList<>();

    // uma ameaça em curso e quem a esquivou
    static final class Ameaca {
        /**
         * Rei threats carry an "r" id with luta and chave set to ""; Guardião threats carry a "g"
         * id, the fight id and the swing key.
         */
        final String id, tipo, luta, chave;
        /**
         * roteiro is sent to the client unchanged; for Rei threats it is true for punches, "anel"
         * and "mao" golpes.
         */
        final boolean rei, roteiro;
        final long de, ate, em;      // a janela de aperto e o relógio de jogo do impacto
        /**
         * For Guardião threats these are System.currentTimeMillis values compared in esquivou; for
         * Rei threats they are game-clock values that esquivouRei does not check.
         */
        final long cobreDe, cobreAte;// o intervalo em que a esquiva protege
        /**
         * Compared by identity in esquivouRei; null for Guardião threats.
         */
        final Object golpe;          // o golpe do Rei que a originou
        /**
         * Only these players may register a dodge for the threat.
         */
        final Set<UUID> alvos;
        final Set<UUID> esquivaram = new HashSet<>();

        Ameaca(String id, String tipo, String luta, String chave, boolean rei, boolean roteiro,
               long de, long ate, long em, long cobreDe, long cobreAte, Object golpe,
               Set<UUID> alvos) {
            this.id = id; this.tipo = tipo; this.luta = luta; this.chave = chave;
            this.rei = rei; this.roteiro = roteiro; this.de = de; this.ate = ate; this.em = em;
            this.cobreDe = cobreDe; this.cobreAte = cobreAte; this.golpe = golpe; this.alvos = alvos;
        }
    }

    /**
     * Insertion ordered; an entry is dropped by expirar 4000 ms after its impact time.
     */
    static final LinkedHashMap<String, Ameaca> AMEACAS = new LinkedHashMap<>();
    /**
     * Keys of the form luta@golpeT0#tipo, so one swing yields at most one threat per telegraph
     * type. Cleared only once AMEACAS is empty.
     */
    static final Set<String> CHAVES = new HashSet<>();
    /**
     * Keyed by luta@golpeT0, so all telegraphs of one swing share the same yes or no.
     */
    static final Map<String, Boolean> DECIDIDO = new HashMap<>(); // decisão do "alterna" por golpe
    // golpes já vistos, por identidade
    static final Set<Object> VISTOS = Collections.newSetFromMap(new IdentityHashMap<>());
    // overlays vivos: nome do bloco -> {início, fim} no relógio
    static final LinkedHashMap<String, long[]> VIVOS = new LinkedHashMap<>();
    /**
     * Anchor name to world position, merged in by vivo and written to clients by ancoras. A later
     * overlay using the same anchor name overwrites the position.
     */
    static final LinkedHashMap<String, Vec3> ANC = new LinkedHashMap<>();
    /**
     * Block names already warned about as missing; kept across blocks so the warning is logged
     * once per name until limpar.
     */
    static final Set<String> FALTAM = new HashSet<>();

    // taxa por jogador: {início da janela, contagem}
    static final Map<UUID, long[]> TAXA = new HashMap<>();

    // observador opcional dos eventos
    public static volatile Consumer<Object[]> OBSERVADOR;
    /**
     * Reads the volatile field once, so a concurrent change to null between the check and the call
     * cannot throw.
     */
    static void obs(Object... o) {
        Consumer<Object[]> f = OBSERVADOR;
        if (f != null) f.accept(o);
    }

    // contadores (mostrados em status())
    static long salvasAbertas, salvasResolvidas, salvasFalhas, quebras, apertos, esquivas,
            esquivasHonradas, ameacasN, intervencoes, marcosN, recusados, danosAplicados;

    /**
     * Full reset: per-block state plus the rate limits, the missing-block list and all status
     * counters.
     */
    public static void limpar() {
        limparBloco();
        TAXA.clear();
        FALTAM.clear();
        salvasAbertas = salvasResolvidas = salvasFalhas = quebras = apertos = esquivas = 0;
        esquivasHonradas = ameacasN = intervencoes = marcosN = recusados = danosAplicados = 0;
    }

    /**
     * Per-block reset run on each stage change; counters, TAXA, FALTAM, seq and passos survive it.
     */
    static void limparBloco() {
        chave = "";
        lutaId = "";
        janela = null;
        agoraPendente = null;
        ultimoVivo = ultimoMarco = ultimoRei = ultimaSalvaFim = 0;
        proximoRei = proximaSalva = inicioAurora = inicioLuta = 0;
        marcosFeitos = alterna = 0;
        PENDENTES.clear();
        AMEACAS.clear();
        CHAVES.clear();
        DECIDIDO.clear();
        VISTOS.clear();
        VIVOS.clear();
        ANC.clear();
    }

    // chamado a cada passo do serviço
    public static void passo(MinecraftServer server, AmanhecerDados d,
                             AmanhecerServico.Etapa e, List<ServerPlayer> jog, long agora) {
        // Incremented first, so the count advances even when the step returns early or throws.
        passos++;
        try {
            // While off, state is wiped once, when chave is still non-empty, and then the step
            // does nothing.
            if (!ligado()) {
                if (!chave.isEmpty()) limparBloco();
                return;
            }
            // For example, a show stage with bloco "x" that began at 5000 gives "x@5000"; a
            // non-show stage gives "", so leaving a show stage also resets everything.
            String nova = e.show() ? e.bloco() + "@" + d.etapaInicioMs : "";
            if (!nova.equals(chave)) {
                limparBloco();
                chave = nova;
            }
            // Runs on each enabled step before any stage check, so overlays and threats also age
            // out in stages that schedule nothing.
            expirar(agora);
            boolean guardiao = e == AmanhecerServico.Etapa.GUARDIAO1
                    || e == AmanhecerServico.Etapa.GUARDIAO2;
            boolean aurora = e == AmanhecerServico.Etapa.AURORA;
            // Outside the two Guardião fights and the aurora, queued effects and the open window
            // are not advanced.
            if (!guardiao && !aurora) return;

            // Scanned before the schedulers, so Rei golpes created elsewhere since the last step
            // become threats first; golpes made by intervencao mark themselves as seen.
            golpesDoRei(server, jog, agora);

            if (guardiao) {
                passoLuta(server, d, e, jog, agora);
            } else {
                passoAurora(server, d, jog, agora);
            }
            // A queued effect runs on the first step whose agora has reached its em, before the
            // open window is advanced.
            pendentes(server, d, agora);
            passoJanela(server, d, jog, agora);
        } catch (RuntimeException | LinkageError ex) {
            if (passos % 400 < 2) ColheitaConfig.LOG.warn("[Amanhecer/combate] step failed", ex);
        }
    }

    /**
     * Overlays end when their end time has passed and threats 4000 ms after impact. The dedupe
     * maps are cleared only when no threat remains, and VISTOS keeps only the golpe objects still
     * listed in AmanhecerServico.GOLPES.
     */
    static void expirar(long agora) {
        VIVOS.entrySet().removeIf(en -> en.getValue()[1] < agora);
        AMEACAS.values().removeIf(a -> a.em + 4000 < agora);
        if (AMEACAS.isEmpty()) {
            CHAVES.clear();
            DECIDIDO.clear();
        }
        VISTOS.removeIf(v -> !AmanhecerServico.GOLPES.contains(v));
    }

    /**
     * Latest start time among the script overlays; 0 when there are none, which the gap checks
     * treat as the base.
     */
    static long ultimoSobreposto(AmanhecerDados d) {
        long u = 0;
        for (long v : d.sobrepostos.values()) u = Math.max(u, v);
        return u;
    }

    // algum sobreposto do roteiro ainda tocando? Os blocos elásticos contam 10 s.
    static boolean roteiroTocando(AmanhecerDados d, long agora) {
        AmShow show = AmShow.get();
        for (var en : d.sobrepostos.entrySet()) {
            AmShow.Bloco b = show == null ? null : show.bloco(en.getKey());
            double dur = b == null || b.elastico() ? 10 : b.dur;
            if (agora >= en.getValue()
                    && agora < en.getValue() + Math.round((dur + 1.5) * 1000)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Seconds to milliseconds, rounded: 1.25 gives 1250 and 0.0004 gives 0.
     */
    static long ms(double s) {
        return Math.round(s * 1000);
    }

    // ---------------------------------------------------- combate (Guardião 1/2)
    static void passoLuta(MinecraftServer server, AmanhecerDados d, AmanhecerServico.Etapa e,
                          List<ServerPlayer> jog, long agora) {
        // Only a live fight in its LUTA stage with a boss is scheduled; otherwise the step leaves
        // all timers as they are.
        ColheitaChefes.Luta luta = AmanhecerServico.luta;
        if (luta == null || luta.boss == null || luta.etapa != ColheitaChefes.Etapa.LUTA) return;
        AmCombateConfig c = cfg();
        // A new fight id restarts both schedules from this step, so the first salva and first Rei
        // punch come a configured time after the fight is first seen.
        if (!luta.id.equals(lutaId)) {
            lutaId = luta.id;
            inicioLuta = agora;
            alterna = 0;
            DECIDIDO.clear();
            proximaSalva = inicioLuta + ms(c.salva.primeiraSegundos);
            proximoRei = inicioLuta + ms(c.rei.primeiraSegundos);
        }
        // frac, the boss's life fraction from luta.vida(), scales the intervals between salvas and
        // Rei interventions.
        double frac = luta.vida();
        boolean mostrando = "eclipse".equals(luta.golpe) || "lua".equals(luta.golpe);
        // The stun end is stored in system milliseconds, so it is compared with
        // System.currentTimeMillis rather than agora.
        boolean atordoado = luta.atordoadoAte > System.currentTimeMillis();
        long seOv = ultimoSobreposto(d);

        // o Guardião atordoado abre a salva "agora"
        if (agoraPendente != null) {
            // The pending "agora" salva opens only for the same fight while it is still stunned
            // and enabled. If a window is still unresolved, the request waits for a later step;
            // otherwise a mismatch or expired stun drops it.
            if (agoraPendente.equals(luta.id) && c.salva.ativo && c.salva.noAtordoado
                    && atordoado) {
                if (janela == null || janela.resolvida) {
                    agoraPendente = null;
                    abrir(server, d, e, "agora", luta, jog, agora, c.salva.janelaAgoraSegundos);
                    // Keeps the next regular salva at least intervaloMinSegundos after the "agora"
                    // one without pulling an already later time forward.
                    proximaSalva = Math.max(proximaSalva,
                            agora + ms(c.salva.intervaloMinSegundos));
                }
            } else {
                agoraPendente = null;
            }
        }

        // a intervenção do Rei, afastada do roteiro, da última salva e dos overlays
        if (c.rei.ativo && agora >= proximoRei) {
            boolean ok = !mostrando
                    && (janela == null || janela.resolvida)
                    && !roteiroTocando(d, agora)
                    && AmCombateCalc.afastado(agora, seOv, ms(c.rei.afastarSegundos))
                    && AmCombateCalc.afastado(agora, ultimaSalvaFim, ms(c.rei.afastarSegundos))
                    && AmCombateCalc.afastado(agora, ultimoVivo, 2000);
            if (!ok) {
                // Blocked: tries again in 1500 ms instead of drawing a new interval.
                proximoRei = agora + 1500;
            } else {
                intervencao(server, d, e, luta, jog, agora);
                // A random interval between the configured minimum and maximum, scaled through
                // escalaGuardiao by the boss's life fraction.
                proximoRei = agora + AmCombateCalc.intervalo(c.rei.intervaloMinSegundos,
                        c.rei.intervaloMaxSegundos, RND.nextDouble(),
                        AmCombateCalc.escalaGuardiao(frac, c.rei.escalaMinima));
            }
        }

        // a salva sorteada da luta
        if (!c.salva.ativo || janela != null) return;
        if (agora < proximaSalva) return;
        boolean ok = !mostrando && !atordoado
                && AmCombateCalc.afastado(agora, seOv, ms(c.salva.afastarSegundos))
                && AmCombateCalc.afastado(agora, ultimoRei, ms(c.salva.afastarSegundos))
                && AmCombateCalc.afastado(agora, ultimoVivo, 2000);
        if (!ok) {
            // Blocked by the show, a stun or a recent Rei or overlay: retries after adiarSegundos.
            proximaSalva = agora + ms(c.salva.adiarSegundos);
            return;
        }
        abrir(server, d, e, "guardiao", luta, jog, agora, c.salva.janelaSegundos);
        proximaSalva = agora + AmCombateCalc.intervalo(c.salva.intervaloMinSegundos,
                c.salva.intervaloMaxSegundos, RND.nextDouble(),
                AmCombateCalc.escalaGuardiao(frac, c.salva.escalaMinimaGuardiao));
    }

    // ---------------------------------------------------- aurora livre
    static void passoAurora(MinecraftServer server, AmanhecerDados d, List<ServerPlayer> jog,
                            long agora) {
        // enquanto o v4 reserva a tela, marcos e salvas esperam
        if (AmV4Maos.reservado(agora)) return;
        // inicioAurora of 0 means the aurora has not been seen in this block; limparBloco sets it
        // back to 0.
        AmCombateConfig c = cfg();
        if (inicioAurora == 0) {
            inicioAurora = agora;
            proximaSalva = agora + ms(c.salva.primeiraAuroraSegundos);
        }
        // Progress toward the Lumes goal, capped at 1; for example 300 of 1000 gives 0.3. A goal
        // of 0 or less gives 0.
        double frac = d.metaLumes <= 0 ? 0 : Math.min(1.0, d.lumes / d.metaLumes);
        long seOv = ultimoSobreposto(d);
        boolean comRoteiro = roteiroTocando(d, agora);

        // os marcos de Lumes: não tocam com o roteiro nem com uma salva aberta
        if (c.marcos.ativo) {
            // marcoDevido returns the index of a milestone whose threshold frac has passed and
            // whose bit is not set, or a negative value when none is due.
            int q = AmCombateCalc.marcoDevido(frac, c.marcos.em, marcosFeitos);
            if (q >= 0 && !comRoteiro
                    && AmCombateCalc.afastado(agora, seOv, ms(c.marcos.afastarSegundos))
                    && AmCombateCalc.afastado(agora, ultimoVivo, 2000)
                    && (janela == null || janela.resolvida)) {
                // The bit is set before vivo, so a milestone whose overlay block is missing still
                // counts as done and is not retried.
                marcosFeitos |= 1 << q;
                // The name comes from the threshold as a percentage: a threshold of 0.25 gives
                // "cb_aurora_25".
                String bloco = "cb_aurora_" + Math.round(c.marcos.em[q] * 100);
                vivo(server, d, bloco, agora + 100, Map.of());
                ultimoMarco = agora;
                marcosN++;
                obs("marco", bloco, frac, agora);
            }
        }

        if (!c.salva.ativo || janela != null) return;
        // No salva is opened once progress reaches 97 %.
        if (agora < proximaSalva || frac >= 0.97) return;
        boolean ok = !comRoteiro
                && AmCombateCalc.afastado(agora, seOv, ms(c.salva.afastarSegundos))
                && AmCombateCalc.afastado(agora, ultimoMarco, ms(c.salva.afastarSegundos))
                && AmCombateCalc.afastado(agora, ultimoVivo, 2000);
        if (!ok) {
            proximaSalva = agora + ms(c.salva.adiarSegundos);
            return;
        }
        // Opened with a null fight, so the window's luta is "" and its effect pays out Lumes
        // instead of damage.
        abrir(server, d, AmanhecerServico.Etapa.AURORA, "aurora", null, jog, agora,
                c.salva.janelaSegundos);
        proximaSalva = agora + AmCombateCalc.intervalo(c.salva.intervaloMinAurora,
                c.salva.intervaloMaxAurora, RND.nextDouble(),
                AmCombateCalc.escalaAurora(frac, c.salva.escalaMinimaAurora));
    }

    // ---------------------------------------------------- a janela de aperto
    static boolean perto(ServerPlayer p, Vec3 centro, double raio) {
        // True when the player lies within raio of centro measured on the two axes used for dx and
        // dz, and the remaining coordinate differs from centro's by less than 60.
        double dx = p.m_20185_() - centro.f_82479_, dz = p.m_20189_() - centro.f_82481_;
        if (dx * dx + dz * dz > raio * raio) return false;
        return !(Math.abs(p.m_20186_() - centro.f_82480_) >= 60);
    }

    /**
     * Keeps the players that pass both of the player state checks and perto, in the order of jog.
     */
    static List<ServerPlayer> naArea(List<ServerPlayer> jog, Vec3 centro, double raio) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : jog) {
            if (p.m_6084_() && !p.m_5833_() && perto(p, centro, raio)) out.add(p);
        }
        return out;
    }

    static Janela abrir(MinecraftServer server, AmanhecerDados d, AmanhecerServico.Etapa e,
                        String ctx, ColheitaChefes.Luta luta, List<ServerPlayer> jog, long agora,
                        double janelaSeg) {
        // Aborts without changing any state when nobody is in the area, so callers can use the
        // null result as "nobody there".
        AmCombateConfig.Salva c = cfg().salva;
        Vec3 centro = luta != null ? luta.arena : AmanhecerLugares.arenaAurora();
        double raio = (luta != null ? luta.raioLuta() : AmanhecerConfig.get().raioAurora)
                + c.margemArea;
        List<ServerPlayer> plateia = naArea(jog, centro, raio);
        if (plateia.isEmpty()) return null; // ninguém na área: não abre
        // The window runs from agora to agora plus the given seconds on the game clock; meta comes
        // from the audience size and the quebra settings.
        Janela j = new Janela("s" + (++seq), ctx, luta == null ? "" : luta.id,
                agora, agora + ms(janelaSeg), centro, raio, plateia.size(),
                AmCombateCalc.meta(plateia.size(), c.quebraFracao, c.quebraMinimo));
        janela = j;
        salvasAbertas++;

        JsonObject out = new JsonObject();
        out.addProperty("fase", "abre");
        out.addProperty("id", j.id);
        out.addProperty("ctx", ctx);
        out.addProperty("de", j.de);
        out.addProperty("ate", j.ate);
        out.addProperty("meta", j.meta);
        out.addProperty("plateia", j.plateia);
        out.add("centro", AmanhecerServico.vec(centro));
        out.addProperty("raio", AmanhecerServico.r2(raio));
        // Message kind 5 with fase "abre", sent to the whole jog list, not only to the players in
        // the area.
        AmanhecerServico.enviarLista(jog, new AmanhecerS2C(5, out.toString()));

        // a salva "agora" traz o seu overlay, ancorado no Guardião
        if ("agora".equals(ctx) && luta != null) {
            // The overlay name follows the fight: cb_agora_2 in the second Guardião stage,
            // cb_agora_1 otherwise, anchored at the boss through cb_alvo.
            int n = e == AmanhecerServico.Etapa.GUARDIAO2 ? 2 : 1;
            vivo(server, d, "cb_agora_" + n, agora, Map.of("cb_alvo", alvoGuardiao(luta)));
        }
        obs("salva_abre", j.id, ctx, j.de, j.ate, j.plateia, j.meta);
        return j;
    }

    /**
     * Without a fight, Vec3.f_82478_; without a boss, the arena centre; otherwise the boss
     * position raised by the larger of 1.2 and 0.55 times m_20206_() (4 gives 2.2).
     */
    static Vec3 alvoGuardiao(ColheitaChefes.Luta luta) {
        return luta == null || luta.boss == null ? (luta == null ? Vec3.f_82478_ : luta.arena)
                : luta.boss.m_20182_().m_82520_(0, Math.max(1.2, luta.boss.m_20206_() * 0.55), 0);
    }

    // contagem viva + fechamento
    static void passoJanela(MinecraftServer server, AmanhecerDados d, List<ServerPlayer> jog,
                            long agora) {
        // Count updates go out at most once per 250 ms, only when the count changed, and only
        // until 500 ms after the window end.
        Janela j = janela;
        if (j == null) return;
        if (!j.resolvida) {
            int n = j.part.size();
            if (n != j.contaEnviada && agora - j.ultimaConta >= 250 && agora <= j.ate + 500) {
                j.contaEnviada = n;
                j.ultimaConta = agora;
                JsonObject out = new JsonObject();
                out.addProperty("fase", "conta");
                out.addProperty("id", j.id);
                out.addProperty("n", n);
                AmanhecerServico.enviarLista(jog,
                        new AmanhecerS2C(5, out.toString()));
            }
            // resolve um passo depois de o relógio passar do fim mais a folga
            if (AmCombateCalc.fechou(j.ate, ms(cfg().salva.folgaSegundos), agora)) {
                // The first step that sees the close condition only records its passos; resolution
                // waits for a later step, so presses handled between those steps still count.
                if (j.fechandoPasso < 0) {
                    j.fechandoPasso = passos;
                } else if (passos > j.fechandoPasso) {
                    resolver(server, d, j, jog, agora);
                }
            }
        }
        // After resolution the window is kept for 4000 ms and then cleared, freeing the slot for
        // the next salva.
        if (j.resolvida && agora > j.resolvidaMs + 4000) janela = null;
    }

    /**
     * Resolves once: counts participants, decides quebra, then either reports a fizzle or starts
     * the overlay, locks or stuns the Guardião and queues the effect.
     */
    static void resolver(MinecraftServer server, AmanhecerDados d, Janela j,
                         List<ServerPlayer> jog, long agora) {
        if (j.resolvida) return;
        j.resolvida = true;
        j.resolvidaMs = agora;
        salvasResolvidas++;
        // Set even when the salva fizzles, so the Rei's gap check also waits after a failed salva.
        ultimaSalvaFim = agora;
        AmCombateConfig.Salva c = cfg().salva;
        int n = j.part.size();
        // With meta 5, five or more participants make a quebra; zero participants never do, even
        // if meta is 0.
        j.quebra = n > 0 && n >= j.meta;

        JsonObject out = new JsonObject();
        out.addProperty("fase", "fim");
        out.addProperty("id", j.id);
        out.addProperty("ctx", j.ctx);
        out.addProperty("n", n);
        out.addProperty("meta", j.meta);
        out.addProperty("quebra", j.quebra);

        // sem participantes, ou com a luta trocada ou o Guardião morto, a salva falha
        ColheitaChefes.Luta luta = j.luta.isEmpty() ? null : AmanhecerServico.luta;
        // A fight window whose fight has since been replaced is treated as having no fight.
        if (luta != null && !luta.id.equals(j.luta)) luta = null;
        boolean hp = luta != null && luta.boss != null && luta.etapa == ColheitaChefes.Etapa.LUTA
                && luta.boss.m_6084_();
        // Fails with no participants, or, for a fight window, when the fight changed, left LUTA or
        // the boss fails its state check; nothing is queued then.
        if (n == 0 || (!j.luta.isEmpty() && !hp)) {
            out.addProperty("falhou", true);
            salvasFalhas++;
            AmanhecerServico.enviarLista(jog, new AmanhecerS2C(5, out.toString()));
            obs("salva_fim", j.id, n, false, true);
            return;
        }

        if (j.quebra) quebras++;
        // Picks the overlay size from the participant count through BALDES; for example, if balde
        // gives 16 for a quebra in a fight, the block is "cb_salva_16_q".
        int faixa = AmCombateCalc.balde(n, BALDES);
        String bloco = (j.luta.isEmpty() ? "cb_salva_rei_" : "cb_salva_") + faixa
                + (j.quebra ? "_q" : "");
        // The overlay starts visualAtrasoSegundos after resolution; the damage or Lumes come
        // impactoSegundos after that.
        long impacto = agora + ms(c.visualAtrasoSegundos);

        // o alvo visual: o Guardião, ou na aurora a posição do Rei
        Vec3 alvo = luta != null ? alvoGuardiao(luta) : alvoRei(d, impacto + 600);
        // In the aurora the target is the Rei's position 600 ms after the overlay starts; when
        // that cannot be found the overlay gets no cb_alvo anchor.
        Map<String, Vec3> anc = new HashMap<>();
        if (alvo != null) anc.put("cb_alvo", alvo);
        vivo(server, d, bloco, impacto, anc);

        // na luta: a salva "agora" só estende o atordoamento na quebra; as outras travam o Guardião
        if (luta != null) {
            // An "agora" salva only extends the existing stun and only on a quebra; other fight
            // salvas lock the Guardião for quebraSegundos on a quebra, or travaSegundos otherwise.
            if ("agora".equals(j.ctx)) {
                if (j.quebra) estenderAtordoado(luta, c.quebraSegundos);
            } else {
                travar(server, luta, j.quebra ? c.quebraSegundos : c.travaSegundos, j.quebra);
            }
        }
        // o efeito entra junto com o impacto visual
        PENDENTES.add(new Pendente(impacto + ms(c.impactoSegundos), j));

        // The reported impact time equals the time queued in PENDENTES.
        out.addProperty("visual", bloco);
        out.addProperty("impacto", impacto + ms(c.impactoSegundos));
        // A Lumes preview computed with the same formula aplicar uses, taken from metaLumes at
        // resolution.
        if (j.luta.isEmpty()) {
            out.addProperty("lumes", Math.round(
                    AmCombateCalc.lumes(n, c.lumesPorParticipante, d.metaLumes, c.tetoFracaoAurora)));
        }
        AmanhecerServico.enviarLista(jog, new AmanhecerS2C(5, out.toString()));
        obs("salva_fim", j.id, n, j.quebra, false);
    }

    /**
     * Participant count thresholds passed to AmCombateCalc.balde to choose the salva overlay size.
     */
    static final int[] BALDES = {8, 16, 24, 32, 40, 48};
    static final double PEITO_PX = 200;

    // interrompe o golpe em curso e atordoa o Guardião
    static void travar(MinecraftServer server, ColheitaChefes.Luta luta, double segundos,
                       boolean quebra) {
        // Does nothing without a live LUTA fight or with a zero or negative duration; during
        // "eclipse" or "lua" the boss is never interrupted.
        if (luta == null || luta.boss == null || luta.etapa != ColheitaChefes.Etapa.LUTA
                || segundos <= 0) return;
        if ("eclipse".equals(luta.golpe) || "lua".equals(luta.golpe)) return;
        long agora = System.currentTimeMillis();
        // Ends the running golpe and drops its queued impacts before the stun begins.
        if (!luta.golpe.isEmpty()) ColheitaChefes.fim(luta, agora);
        luta.impactos.clear();
        luta.atordoadoAte = Math.max(luta.atordoadoAte, agora + ms(segundos));
        // The stun only grows; the next golpe waits at least 600 ms after it ends.
        luta.proximoGolpe = Math.max(luta.proximoGolpe, luta.atordoadoAte + 600);
        if (quebra) {
            // Only a quebra sets the boss state to 4 and plays the "atordoado" effect.
            luta.boss.estado(4);
            if (server != null) ColheitaChefes.fx(server, luta, "atordoado", null);
        }
    }

    // marca a luta para abrir a salva "agora" enquanto o Guardião estiver atordoado
    public static void atordoado(ColheitaChefes.Luta luta) {
        // Only fights whose origem is "amanhecer" are marked; passoLuta consumes the mark on a
        // later step.
        if (luta != null && "amanhecer".equals(luta.origem)) agoraPendente = luta.id;
    }

    // ---------------------------------------------------- a intervenção do Rei
    static void intervencao(MinecraftServer server, AmanhecerDados d,
                            AmanhecerServico.Etapa e, ColheitaChefes.Luta luta,
                            List<ServerPlayer> jog, long agora) {
        // The arena follows the stage: PANTANO in the second Guardião stage, BOSQUE otherwise;
        // only players inside its raioLuta can be aimed at.
        AmCombateConfig.Rei c = cfg().rei;
        boolean s2 = e == AmanhecerServico.Etapa.GUARDIAO2;
        AmanhecerCalc.Lugar lugar = s2
                ? AmanhecerCalc.Lugar.PANTANO : AmanhecerCalc.Lugar.BOSQUE;
        // só quem está na arena da etapa
        List<ServerPlayer> tethered = naArea(jog, AmanhecerLugares.centroLuta(lugar),
                AmanhecerConfig.get().raioLuta);
        // With nobody in the arena nothing happens and intervencoes is not counted; forcarRei
        // relies on that.
        if (tethered.isEmpty()) return;

        // o punho cai a meio caminho entre o centro dos lutadores e um alvo sorteado
        Vec3 errado = AmanhecerServico.centroDosLutadores(server,
                AmanhecerLugares.centroLuta(lugar));
        ServerPlayer alvo = tethered.get(RND.nextInt(tethered.size()));
        // The strike point blends the fighters' centre and the chosen player's position with
        // factor 0.5 through m_165921_.
        Vec3 mirar = errado.m_165921_(alvo.m_20182_(), 0.5);
        double y = alvo.m_20186_();
        try {
            // Snaps to the ground height from chao near the player's height; on a RuntimeException
            // it keeps the player's own height.
            y = ColheitaChefes.chao((ServerLevel) alvo.m_9236_(),
                    mirar.f_82479_, mirar.f_82481_, alvo.m_20186_());
        } catch (RuntimeException ignorado) {
        }
        Vec3 pos = new Vec3(mirar.f_82479_, y, mirar.f_82481_);

        // o impacto segue o lead-in do bloco que traz o golpe
        String bloco = "cb_rei_punho_" + (1 + RND.nextInt(c.variacoes));
        // The punch variant is 1 to variacoes; the warning time is the block's own golpe_rei
        // lead-in, falling back to avisoSegundos.
        long aviso = impactoDoSobreposto(bloco, c.avisoSegundos);
        long cai = agora + aviso;

        // The golpe lands at cai, aviso milliseconds from now, with the configured radius.
        AmanhecerServico.Golpe g = new AmanhecerServico.Golpe(pos, cai, c.raio, "punho_rei");
        // Marked as seen before it is published, so golpesDoRei does not build a second threat for
        // it.
        VISTOS.add(g);
        AmanhecerServico.GOLPES.add(g);
        // The warning id ends in agora % 100000, and its duration in ticks is aviso / 50 rounded,
        // at least 1: 1800 ms gives 36.
        AmanhecerServico.aviso(jog, "colheita_amanhecer_punho_rei_" + (agora % 100000),
                pos, c.raio, (int) Math.max(1, Math.round(aviso / 50.0)), 0xFF9B59FF, "punho_rei");
        vivo(server, d, bloco, agora, Map.of("cb_punho", pos));
        // Registers the dodge threat right away, flagged as roteiro.
        ameacaRei(jog, g, true, agora);
        ultimoRei = agora;
        intervencoes++;
        obs("rei", bloco, pos, cai);
    }

    // o lead-in "em" do golpe do Rei dentro do bloco que o traz
    static long impactoDoSobreposto(String bloco, double def) {
        // Returns the "em" of the first golpe_rei event in the block, with def as fallback; with
        // no such block or event, def itself. For example, def 1.8 gives 1800.
        AmShow show = AmShow.get();
        AmShow.Bloco b = show == null ? null : show.bloco(bloco);
        if (b != null) for (AmShow.Evento e : b.eventos) {
            if ("golpe_rei".equals(e.tipo)) return ms(e.num("em", def));
        }
        return ms(def);
    }

    // ---------------------------------------------------- desvie: ameaças
    static void golpesDoRei(MinecraftServer server, List<ServerPlayer> jog, long agora) {
        // Each golpe is marked seen even when dodging is off, so golpes already seen never become
        // threats when dodging is later turned on.
        AmCombateConfig.Desvie c = cfg().desvie;
        for (AmanhecerServico.Golpe g : AmanhecerServico.GOLPES) {
            if (!VISTOS.add(g)) continue;
            if (!c.ativo || !c.golpesDoRei) continue;
            ameacaRei(jog, g, "anel".equals(g.tipo()) || "mao".equals(g.tipo()), agora);
        }
    }

    // a ameaça vai só a quem está no cilindro do golpe
    static void ameacaRei(List<ServerPlayer> jog, AmanhecerServico.Golpe g, boolean inteiro,
                          long agora) {
        // Targets are players within the golpe radius plus margemArea on the dx/dz plane and
        // within 8 of its height; with nobody inside, no threat is created.
        AmCombateConfig.Desvie c = cfg().desvie;
        if (!c.ativo) return;
        double raio = g.raio() + c.margemArea;
        Set<UUID> alvos = new LinkedHashSet<>();
        List<ServerPlayer> quem = new ArrayList<>();
        for (ServerPlayer p : jog) {
            if (!p.m_6084_() || p.m_5833_()) continue;
            double dx = p.m_20185_() - g.pos().f_82479_, dz = p.m_20189_() - g.pos().f_82481_;
            if (dx * dx + dz * dz > raio * raio) continue;
            if (Math.abs(p.m_20186_() - g.pos().f_82480_) > 8) continue;
            alvos.add(p.m_20148_());
            quem.add(p);
        }
        if (alvos.isEmpty()) return;
        // janelaQte gives the press window before impact; a null result, when no valid window
        // fits, creates no threat.
        long[] janela = AmCombateCalc.janelaQte(agora, g.em(), ms(c.margemSegundos),
                ms(c.minimoSegundos));
        if (janela == null) return;

        // Dodge cover runs from 200 ms before impact to cobreDepoisSegundos after it, all on the
        // game clock.
        Ameaca a = new Ameaca("r" + (++seq), g.tipo(), "", "", true, inteiro, janela[0],
                janela[1], g.em(), g.em() - 200, g.em() + ms(c.cobreDepoisSegundos), g, alvos);
        AMEACAS.put(a.id, a);
        ameacasN++;
        enviarAmeaca(quem, a);
        obs("ameaca", a.id, a.tipo, alvos.size(), a.de, a.ate, a.em, inteiro);
    }

    /**
     * Message kind 6, sent only to the targeted players.
     */
    static void enviarAmeaca(List<ServerPlayer> quem, Ameaca a) {
        JsonObject out = new JsonObject();
        out.addProperty("id", a.id);
        out.addProperty("tipo", a.tipo);
        out.addProperty("de", a.de);
        out.addProperty("ate", a.ate);
        out.addProperty("em", a.em);
        out.addProperty("roteiro", a.roteiro);
        AmanhecerServico.enviarLista(quem, new AmanhecerS2C(6, out.toString()));
    }

    // o telégrafo de um golpe do Guardião: vira ameaça para quem está na área
    public static void telegrafo(ColheitaChefes.Luta luta, String forma, Vec3 origem, Vec3 pos,
                                 double raio, int atrasoTicks, double largura, double comprimento, String tipo) {
        // Runs from the boss's attack code and swallows runtime and linkage errors, logging only
        // at debug level.
        try {
            if (luta == null || luta.boss == null) return;
            if (!"amanhecer".equals(luta.origem) || luta.etapa != ColheitaChefes.Etapa.LUTA) return;
            if (!ligado()) return;
            AmCombateConfig.Desvie c = cfg().desvie;
            if (!c.ativo) return;
            if (luta.golpe == null || luta.golpe.isEmpty()) return;
            // A golpe missing from the config map counts as "nunca" and never becomes a threat.
            String modo = c.golpes.getOrDefault(luta.golpe, "nunca");
            if ("nunca".equals(modo)) return;

            // um telégrafo por golpe e tipo
            String chave = luta.id + "@" + luta.golpeT0;
            // This local chave shadows the static block key, which stays untouched. In "alterna"
            // mode the first telegraph of a swing draws the decision and advances the counter;
            // later telegraphs of that swing reuse it.
            boolean com;
            if ("alterna".equals(modo)) {
                Boolean já = DECIDIDO.get(chave);
                if (já == null) {
                    já = AmCombateCalc.qteDoGolpe(modo, alterna++, raio, c.raioFinal);
                    DECIDIDO.put(chave, já);
                }
                com = já;
            } else {
                com = AmCombateCalc.qteDoGolpe(modo, 0, raio, c.raioFinal);
            }
            if (!com) return;
            // With the type appended, a second telegraph of the same swing and type is dropped.
            chave += "#" + tipo;
            if (!CHAVES.add(chave)) return;

            MinecraftServer server = luta.boss.m_20194_();
            if (server == null) return;
            long agoraMs = System.currentTimeMillis();
            long base = AmanhecerServico.agora();
            // The offset from the system clock to the game clock, used to turn the system-time
            // impact into game time for the window and the expiry.
            long baseMs = base - agoraMs;                 // relógio de jogo - relógio do sistema
            // For example, 20 ticks give an impact 1000 ms after now in system time.
            long impactoMs = agoraMs + atrasoTicks * 50L;
            // quanto a esquiva cobre depois do impacto, por golpe
            long depois = ms(switch (luta.golpe) {
                case "arremesso" -> c.cobreArremessoSegundos;
                case "giro" -> c.cobreGiroSegundos;
                default -> c.cobreDepoisSegundos;
            });
            // a janela de aperto, no relógio de jogo
            long[] janela = AmCombateCalc.janelaQte(base, impactoMs + baseMs,
                    ms(c.margemSegundos), ms(c.minimoSegundos));
            // When janelaQte finds no valid window the swing creates no threat, although its key
            // already sits in CHAVES.
            if (janela == null) return;

            Set<UUID> alvos = new LinkedHashSet<>();
            List<ServerPlayer> quem = new ArrayList<>();
            // The aim direction ignores height; when origem and pos nearly coincide, the fight's
            // stored direction is used.
            Vec3 dLin = new Vec3(pos.f_82479_ - origem.f_82479_, 0, pos.f_82481_ - origem.f_82481_);
            Vec3 dir = dLin.m_82556_() < 1e-6 ? luta.dir : dLin.m_82541_();
            double folgaCapsula = c.margemArea;
            // Each player returned by ColheitaChefes.alvos is tested against the telegraph shape,
            // widened by margemArea.
            for (ServerPlayer p : ColheitaChefes.alvos(server, luta)) {
                boolean hit = switch (forma) {
                    // The cone angle is half the width plus 8, capped at 180: a width of 90 gives
                    // 53.
                    case "cone" -> ColheitaChefes.noCone(p.m_20182_(), origem, dir,
                            raio + folgaCapsula, Math.min(180, largura * 0.5 + 8));
                    // A line gets the margin on both ends, so its length grows by twice
                    // margemArea.
                    case "linha" -> ColheitaChefes.naLinha(p.m_20182_(), origem, pos,
                            comprimento + folgaCapsula * 2);
                    // cilindro vertical em volta da origem
                    default -> {
                        // Any other shape is a vertical cylinder around origem, within raio plus
                        // the margin and less than 6 in height.
                        double dx = p.m_20185_() - origem.f_82479_, dz = p.m_20189_() - origem.f_82481_;
                        double rr = raio + folgaCapsula;
                        yield dx * dx + dz * dz <= rr * rr && Math.abs(p.m_20186_() - origem.f_82480_) < 6;
                    }
                };
                if (hit) {
                    alvos.add(p.m_20148_());
                    quem.add(p);
                }
            }
            if (alvos.isEmpty()) return;

            // em is in game time for expiry, while the cover runs in system time from now to
            // impact plus depois, matching the clock esquivou reads.
            Ameaca a = new Ameaca("g" + (++seq), luta.golpe, luta.id, chave, false, false,
                    janela[0], janela[1], impactoMs + baseMs, agoraMs, impactoMs + depois,
                    null, alvos);
            AMEACAS.put(a.id, a);
            ameacasN++;
            enviarAmeaca(quem, a);
            obs("ameaca", a.id, a.tipo, alvos.size(), a.de, a.ate, a.em, false);
        } catch (RuntimeException | LinkageError ex) {
            ColheitaConfig.LOG.debug("[Amanhecer/combate] telegraph: {}", ex.toString());
        }
    }

    // ---------------------- os ganchos (chamados pelos golpes dos chefes)
    // o alvo esquivou a tempo este golpe do Guardião?
    public static boolean esquivou(ColheitaChefes.Luta dono,
                                   ServerPlayer alvo) {
        // Honoured only for Guardião threats of this fight, within their cover and when the player
        // registered a dodge; each honoured hit is counted.
        if (dono == null || alvo == null || AMEACAS.isEmpty()) return false;
        if (!"amanhecer".equals(dono.origem) || !ligado() || !cfg().desvie.protegeGuardiao) return false;
        long agora = System.currentTimeMillis();
        UUID id = alvo.m_20148_();
        for (Ameaca a : AMEACAS.values()) {
            if (a.rei || !dono.id.equals(a.luta)) continue;
            // For example, with impact at T and cobreGiroSegundos of 0.5, a hit arriving at T+400
            // is still covered.
            if (agora < a.cobreDe || agora > a.cobreAte) continue; // só dentro da cobertura
            if (a.esquivaram.contains(id)) {
                esquivasHonradas++;
                obs("esquivou", a.id, id);
                return true;
            }
        }
        return false;
    }

    // o alvo esquivou este golpe do Rei?
    public static boolean esquivouRei(Object golpe, ServerPlayer alvo) {
        // Matches the exact golpe object and ignores time, so a dodge covers that golpe for as
        // long as its threat lives.
        if (golpe == null || alvo == null || AMEACAS.isEmpty() || !ligado()
                || !cfg().desvie.protegeRei) return false;
        UUID id = alvo.m_20148_();
        for (Ameaca a : AMEACAS.values()) {
            // Compared by reference, so only the golpe instance registered in ameacaRei matches.
            if (!a.rei || a.golpe != golpe) continue;
            if (a.esquivaram.contains(id)) {
                esquivasHonradas++;
                obs("esquivou", a.id, id);
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------- os apertos do cliente
    public static void recebido(ServerPlayer p, AmanhecerC2S msg) {
        // Each message, whatever its type, uses up one rate slot before validation; type 1 is a
        // salva press, type 2 a dodge, and other types are ignored.
        if (p == null || msg == null || !ligado()) return;
        if (!taxa(p)) {
            recusados++;
            return;
        }
        long agora = AmanhecerServico.agora();
        if (msg.tipo() == 1) {
            apertoSalva(p, msg.bloco(), msg.blocoMs(), agora);
        } else if (msg.tipo() == 2) {
            apertoDesvie(p, msg.bloco(), msg.blocoMs(), agora);
        }
    }

    // limite de mensagens por jogador a cada 10 s
    static boolean taxa(ServerPlayer p) {
        // A fixed 10 s window per player starting with their first message; with taxaPor10s of 20,
        // the 21st message in the window is refused.
        long agora = System.currentTimeMillis();
        long[] t = TAXA.computeIfAbsent(p.m_20148_(), u -> new long[] {agora, 0});
        if (agora - t[0] > 10000) {
            t[0] = agora;
            t[1] = 0;
        }
        return ++t[1] <= cfg().taxaPor10s;
    }

    /**
     * Checks run in order: the open, unresolved window and its id, the press timing with fixed
     * 150, 150 and 2500 ms tolerances, then the player's state, participation and position.
     */
    public static boolean apertoSalva(ServerPlayer p, String id, long blocoMs, long agora) {
        Janela j = janela;
        if (j == null || j.resolvida || id == null || !j.id.equals(id)) {
            recusados++;
            return false;
        }
        if (!AmCombateCalc.apertoValido(j.de, j.ate, blocoMs, agora, 150L, 150L, 2500L)) {
            recusados++;
            obs("salva_recusa", j.id, p.m_20148_(), blocoMs);
            return false;
        }
        if (!p.m_6084_() || p.m_5833_() || !AmanhecerLugares.participa(p)
                || !perto(p, j.centro, j.raio)) {
            recusados++;
            return false;
        }
        // A repeat press from the same player returns false without counting as refused.
        if (!j.part.add(p.m_20148_())) return false;
        apertos++;
        AmV4Servidor.contarSalvaPd(p.m_20148_());
        obs("salva_aperto", j.id, p.m_20148_(), blocoMs);
        return true;
    }

    /**
     * Only a targeted player who has not dodged this threat yet may dodge, with timing checked
     * against the window and the impact time.
     */
    public static boolean apertoDesvie(ServerPlayer p, String id, long blocoMs, long agora) {
        Ameaca a = id == null ? null : AMEACAS.get(id);
        if (a == null || !a.alvos.contains(p.m_20148_()) || a.esquivaram.contains(p.m_20148_())) {
            recusados++;
            return false;
        }
        if (!AmCombateCalc.esquivaValida(a.de, a.ate, a.em, blocoMs, agora, 150L, 150L, 60L)) {
            recusados++;
            obs("desvie_recusa", a.id, p.m_20148_(), blocoMs);
            return false;
        }
        // Recording the UUID is what esquivou and esquivouRei later check.
        a.esquivaram.add(p.m_20148_());
        esquivas++;
        AmV4Servidor.contarEsquivaPd(p.m_20148_());
        obs("desviou", a.id, p.m_20148_(), blocoMs);
        return true;
    }

    // estende o atordoamento do Guardião
    static void estenderAtordoado(ColheitaChefes.Luta luta, double segundos) {
        // Unlike travar, this neither ends the current golpe nor changes the boss state, and it
        // holds the next golpe 1200 ms past the stun.
        if (luta == null || luta.boss == null) return;
        long agora = System.currentTimeMillis();
        luta.atordoadoAte = Math.max(luta.atordoadoAte, agora + ms(segundos));
        luta.proximoGolpe = Math.max(luta.proximoGolpe, luta.atordoadoAte + 1200);
    }

    // ---------------------------------------------------- o efeito
    static void pendentes(MinecraftServer server, AmanhecerDados d, long agora) {
        // Removes due entries through the iterator while looping, so each queued effect runs once.
        Iterator<Pendente> it = PENDENTES.iterator();
        while (it.hasNext()) {
            Pendente pe = it.next();
            if (agora < pe.em()) continue;
            it.remove();
            aplicar(server, d, pe.j(), agora);
        }
    }

    /**
     * The aplicada flag keeps a window from applying twice; aurora windows pay Lumes, fight
     * windows deal damage.
     */
    static void aplicar(MinecraftServer server, AmanhecerDados d, Janela j, long agora) {
        if (j == null || j.aplicada) return;
        j.aplicada = true;
        AmCombateConfig.Salva c = cfg().salva;

        // No Lumes are given when dano is 0 or less, but the effect is still counted.
        if (j.luta.isEmpty()) {
            // na aurora a salva rende Lumes
            double dano = AmCombateCalc.lumes(j.part.size(), c.lumesPorParticipante,
                    d.metaLumes, c.tetoFracaoAurora);
            if (dano > 0) {
                d.lumes += dano;
                // a parte de cada participante
                double cada = dano / Math.max(1, j.part.size());
                // The gain is split evenly: 90 Lumes for 3 participants gives each 30.
                for (UUID u : j.part) d.fichaComOrdem(u).lumes += cada;
                d.m_77762_();
            }
            // a quebra adia o próximo punho
            if (j.quebra) {
                // The next punch time only moves later, never earlier.
                AmanhecerServico.proximoPunho = Math.max(AmanhecerServico.proximoPunho,
                        agora + ms(c.atrasoPunhoSegundos));
            }
            danosAplicados++;
            obs("salva_efeito", j.id, "aurora", dano, j.quebra);
            return;
        }

        ColheitaChefes.Luta luta = AmanhecerServico.luta;
        // If the fight changed, ended or lost its boss since resolution, nothing is dealt.
        if (luta == null || !luta.id.equals(j.luta) || luta.boss == null
                || luta.etapa != ColheitaChefes.Etapa.LUTA || !luta.boss.m_6084_()) {
            obs("salva_efeito", j.id, "sem_luta", 0.0, j.quebra);
            return;
        }
        try {
            // A missing or non-positive maximum skips the effect without counting it.
            BigDecimal hp = ChampionsExactHealthService.maximum(luta.boss);
            BigDecimal atual = ChampionsExactHealthService.current(luta.boss);
            if (hp == null || atual == null || hp.signum() <= 0) return;
            // The "agora" salva multiplies each participant's share by multAgora.
            double base = c.golpesPorParticipante
                    * ("agora".equals(j.ctx) ? c.multAgora : 1.0);
            // cada participante contribui o seu golpe mais forte, nunca menos que 1
            BigDecimal soma = BigDecimal.ZERO;
            for (UUID u : j.part) {
                // A participant not found on the server counts with a hit of 1.
                ServerPlayer sp = server.m_6846_().m_11259_(u);
                BigDecimal mx = sp != null
                        ? PercentHpGuard.strongestHit(sp)
                        : BigDecimal.ONE;
                BigDecimal contrib = mx.max(BigDecimal.ONE);
                soma = soma.add(contrib.multiply(BigDecimal.valueOf(base)));
            }
            // The second value returned by AmCombateCalc.dano scales the summed hits into the
            // damage actually dealt.
            double[] f = AmCombateCalc.dano(soma.doubleValue(), atual.doubleValue(),
                    hp.doubleValue(), c.tetoFracaoVida, c.pisoFracaoVida);
            BigDecimal aplicado = soma.multiply(BigDecimal.valueOf(f[1]))
                    .setScale(6, RoundingMode.HALF_UP);
            // Health never drops below the floor fraction of maximum or below 1: with max 1000,
            // floor 0.1, current 150 and 80 applied, the new value is max(70, 100, 1) = 100, so 50
            // is removed.
            BigDecimal piso = hp.multiply(BigDecimal.valueOf(c.pisoFracaoVida));
            BigDecimal novo = atual.subtract(aplicado).max(piso).max(BigDecimal.ONE);
            // Only a real drop writes health and reports the hit through ColheitaAcerto.
            if (novo.compareTo(atual) < 0) {
                ChampionsExactHealthService.setCurrent(luta.boss, novo);
                ColheitaAcerto.salva(server, luta, atual.subtract(novo), j.part, j.quebra);
            }

            // o crédito de cada participante na luta
            double creditado = base * f[1];
            // Each participant is credited base times the same factor, as both golpes and ameaca,
            // whatever their own hit size.
            long now = System.currentTimeMillis();
            for (UUID u : j.part) {
                ColheitaChefes.Parte pt = luta.partes.computeIfAbsent(u, ColheitaChefes.Parte::new);
                ServerPlayer p = server.m_6846_().m_11259_(u);
                // The name is filled only the first time, and only if the player is online.
                if (p != null && pt.nome.isEmpty()) pt.nome = p.m_36316_().getName();
                pt.golpes += creditado;
                pt.ameaca += creditado;
                pt.ultimoVisto = now;
            }
            danosAplicados++;
            obs("salva_efeito", j.id, "dano", atual.subtract(novo).doubleValue(), j.quebra);
        } catch (RuntimeException ex) {
            // A failure here leaves aplicada true, so the effect is not retried.
            ColheitaConfig.LOG.warn("[Amanhecer/combate] the volley's damage failed", ex);
        }
    }

    // ---------------------------------------------------- os overlays
    // põe um bloco do show no ar a partir de "inicio", com as suas âncoras
    static void vivo(MinecraftServer server, AmanhecerDados d, String bloco, long inicio,
                     Map<String, Vec3> anc) {
        // A missing block is warned about once per name; the mechanic continues without the
        // overlay.
        AmShow show = AmShow.get();
        AmShow.Bloco b = show == null ? null : show.bloco(bloco);
        if (b == null) {
            if (FALTAM.add(bloco)) ColheitaConfig.LOG.warn(
                    "[Amanhecer/combate] overlay {} is not in show.json (the show package 'combate' is off?): the mechanic runs without its visual", bloco);
            return;
        }
        // Elastic blocks count as 10 s; the entry lives 2000 ms past the block's end, so a 6 s
        // block starting at T lives until T + 8000.
        double dur = b.elastico() ? 10 : b.dur;
        // Keyed by block name, so starting the same block again replaces its times.
        VIVOS.put(bloco, new long[] {inicio, inicio + Math.round(dur * 1000) + 2000});
        ANC.putAll(anc);
        // Tracks the latest overlay start for the 2000 ms gap checks; a start in the future holds
        // those checks until after it.
        ultimoVivo = Math.max(ultimoVivo, inicio);
        // sincroniza já, sem esperar o próximo passo
        if (server != null) {
            // Pushes a sync right away instead of waiting for the next step.
            AmanhecerServico.sincronizar(server, d,
                    AmanhecerServico.participantes(server), AmanhecerServico.agora(), true);
        }
        obs("vivo", bloco, inicio);
    }

    // os overlays ainda no ar
    public static void sobrepostos(JsonObject out, long agora) {
        // Adds each live overlay's start time under its name, never overwriting a key the output
        // already has.
        if (VIVOS.isEmpty()) return;
        for (var en : VIVOS.entrySet()) {
            if (en.getValue()[1] > agora && !out.has(en.getKey())) {
                out.addProperty(en.getKey(), en.getValue()[0]);
            }
        }
    }

    // e as âncoras dinâmicas
    public static void ancoras(JsonObject out) {
        // Like sobrepostos, a key already in the output wins over the combat anchor.
        for (var en : ANC.entrySet()) {
            if (!out.has(en.getKey())) out.add(en.getKey(), AmanhecerServico.vec(en.getValue()));
        }
    }

    // a posição do Rei no bloco "aurora" no instante dado, trazida para o mundo
    static Vec3 alvoRei(AmanhecerDados d, long agora) {
        // Maps world anchors into a local frame at "o", evaluates the aurora block at the given
        // time, and maps the Rei actor back to world space; any failure gives null.
        try {
            AmShow show = AmShow.get();
            if (show == null || show.bloco("aurora") == null) return null;
            Map<String, Vec3> anc = AmanhecerLugares.ancoras();
            Vec3 o = anc.get("o");
            if (o == null) return null;
            Vec3 portal = anc.get("portal");
            // a frente aponta de "o" para o portal (sem portal, -Z)
            double fx = 0, fz = -1;
            // The forward axis points from "o" to the portal on the dx/dz plane; without a portal,
            // or with the portal on top of "o", it stays (0, -1).
            if (portal != null) {
                double px = portal.f_82479_ - o.f_82479_, pz = portal.f_82481_ - o.f_82481_;
                double n = Math.hypot(px, pz);
                if (n > 1e-6) {
                    fx = px / n;
                    fz = pz / n;
                }
            }
            // âncoras locais (x lado, y cima, z frente)
            Map<String, double[]> local = new HashMap<>();
            // Local x = -dx·fz + dz·fx and z = dx·fx + dz·fz. With the portal straight along +x
            // (fx 1, fz 0), a point 5 along z gives local x 5, z 0.
            for (var en : anc.entrySet()) {
                double dx = en.getValue().f_82479_ - o.f_82479_;
                double dz = en.getValue().f_82481_ - o.f_82481_;
                local.put(en.getKey(), new double[] {-dx * fz + dz * fx,
                        en.getValue().f_82480_ - o.f_82480_, dx * fx + dz * fz});
            }
            // The block time is in seconds since the stage start.
            var show2 = AmMotor.estado(show, "aurora", (agora - d.etapaInicioMs) / 1000.0, local, null);
            AmMotor.AtorS a = show2 == null ? null : show2.atores.get("rei");
            if (a == null) return null;
            // The actor's height is raised by 200 times its esc.
            double lx = a.pos[0], ly = a.pos[1] + 200 * a.esc, lz = a.pos[2];
            // The inverse of the local mapping above, adding o back.
            return new Vec3(o.f_82479_ - lx * fz + lz * fx, o.f_82480_ + ly,
                    o.f_82481_ + lx * fx + lz * fz);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------- status e forçar
    public static String status() {
        // Returns a one-line summary; the open volley part shows only for an unresolved window,
        // and the timers only while a block is held.
        if (!ligado()) return "combat OFF";
        Janela j = janela;
        long now = AmanhecerServico.agora();
        return String.format(Locale.ROOT,
                "combat: volleys %d open / %d resolved (%d fizzled, %d guard breaks, %d effects), presses %d | dodges %d (%d honoured) of %d threats | King %d | milestones %d | refused %d%s%s",
                salvasAbertas, salvasResolvidas, salvasFalhas, quebras, danosAplicados, apertos,
                esquivas, esquivasHonradas, ameacasN, intervencoes, marcosN, recusados,
                j == null || j.resolvida ? "" : String.format(Locale.ROOT,
                        " | VOLLEY %s %s %d/%d (%.1f s left)", j.id, j.ctx, j.part.size(), j.meta,
                        (j.ate - now) / 1000.0),
                chave.isEmpty() ? "" : String.format(Locale.ROOT,
                        " | next volley in %.0f s, King in %.0f s",
                        Math.max(0, proximaSalva - now) / 1000.0,
                        Math.max(0, proximoRei - now) / 1000.0));
    }

    /**
     * Returns "ja" with a window open, "ninguem" when nobody is in the area, "fora" outside a
     * fighting Guardião stage, and "" on success; it uses janelaSegundos even in a fight.
     */
    public static String forcarSalva(MinecraftServer server) {
        AmanhecerDados d = AmanhecerDados.de(server);
        AmanhecerServico.Etapa e = AmanhecerServico.etapa(d);
        long agora = AmanhecerServico.agora();
        if (janela != null && !janela.resolvida) return "ja";
        List<ServerPlayer> jog = AmanhecerServico.participantes(server);
        if (e == AmanhecerServico.Etapa.AURORA) {
            return abrir(server, d, e, "aurora", null, jog, agora,
                    cfg().salva.janelaSegundos) == null ? "ninguem" : "";
        }
        ColheitaChefes.Luta luta = AmanhecerServico.luta;
        if ((e != AmanhecerServico.Etapa.GUARDIAO1 && e != AmanhecerServico.Etapa.GUARDIAO2)
                || luta == null || luta.etapa != ColheitaChefes.Etapa.LUTA) return "fora";
        return abrir(server, d, e, "guardiao", luta, jog, agora,
                cfg().salva.janelaSegundos) == null ? "ninguem" : "";
    }

    // força uma intervenção do Rei; só durante a luta de um Guardião
    public static String forcarRei(MinecraftServer server) {
        // Success is read from the intervencoes counter, since intervencao returns nothing and
        // counts only when it struck.
        AmanhecerDados d = AmanhecerDados.de(server);
        AmanhecerServico.Etapa e = AmanhecerServico.etapa(d);
        ColheitaChefes.Luta luta = AmanhecerServico.luta;
        if ((e != AmanhecerServico.Etapa.GUARDIAO1 && e != AmanhecerServico.Etapa.GUARDIAO2)
                || luta == null || luta.etapa != ColheitaChefes.Etapa.LUTA) return "fora";
        long anterior = intervencoes;
        intervencao(server, d, e, luta,
                AmanhecerServico.participantes(server), AmanhecerServico.agora());
        return intervencoes > anterior ? "" : "ninguem";
    }

    /**
     * q is used as the name suffix as given, so 25 opens "cb_aurora_25"; it does not set
     * marcosFeitos, so the regular milestone can still fire.
     */
    public static String forcarMarco(MinecraftServer server, int q) {
        AmanhecerDados d = AmanhecerDados.de(server);
        if (AmanhecerServico.etapa(d) != AmanhecerServico.Etapa.AURORA) return "fora";
        vivo(server, d, "cb_aurora_" + q, AmanhecerServico.agora() + 100, Map.of());
        // FALTAM also holds names warned earlier, so a missing block gives "sem_bloco" on every
        // call.
        return FALTAM.contains("cb_aurora_" + q) ? "sem_bloco" : "";
    }

    /**
     * Delegates to AmanhecerServico.vec.
     */
    static JsonArray vec(Vec3 v) {
        return AmanhecerServico.vec(v);
    }

}
