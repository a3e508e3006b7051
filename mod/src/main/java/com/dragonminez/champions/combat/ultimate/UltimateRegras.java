/*
 * A pure-logic state machine for one PvP ultimate between an attacker and a victim, working on
 * plain vectors with no game types. Config is read from a map and turned into the numbers
 * UltimateInvestida needs. Mundo carries the bodies, each body's inputs for the step, the physics
 * callbacks and the clock. A Maquina gets iniciar once and then tick on each step with the same
 * Mundo, adding Evento objects to the caller's list rather than acting. It reports to the threat
 * registry through Ameaca, using the id it keeps. The static helpers sort end reasons and decide
 * whether the victim may answer.
 */
package com.dragonminez.champions.combat.ultimate;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Maquina pura da ultimate PvP, sem Minecraft. A prensa DECLARA (a vitima e avisada e pode
 * responder); ao fim da declaracao o atacante investe num intercepto previsto
 * ({@link UltimateInvestida}); no contato a ameaca decide: PERFEITO (S+R no anel) faz o atacante
 * errar, GUARDA captura com menos dano, CLASH empata, o resto captura. O mundo entra por
 * {@link Mundo}; a ameaca de verdade, pela porta {@link Ameaca}. Fases: DECLARACAO, INVESTIDA, FIM.
 */
public final class UltimateRegras {

    /**
     * Only a holder for nested types and static helpers, so it is never instantiated.
     */
    private UltimateRegras() {
    }

    // ------------------------------------------------------------------ vetor

    public record Vec(double x, double y, double z) {
        /**
         * Returned by norm for near-zero vectors and passed as the victim's velocity in every
         * investida call below.
         */
        public static final Vec ZERO = new Vec(0.0, 0.0, 0.0);

        public Vec add(Vec o) { return new Vec(x + o.x, y + o.y, z + o.z); }
        public Vec sub(Vec o) { return new Vec(x - o.x, y - o.y, z - o.z); }
        public Vec mul(double k) { return new Vec(x * k, y * k, z * k); }
        public double dot(Vec o) { return x * o.x + y * o.y + z * o.z; }
        public double len() { return Math.sqrt(dot(this)); }
        public double dist(Vec o) { return sub(o).len(); }

        /** Unitario; o vetor nulo fica nulo. */
        public Vec norm() {
            double l = len();
            // Lengths under 1e-12 give ZERO instead of dividing by almost nothing; for example
            // (3,0,4) has length 5 and becomes (0.6,0,0.8).
            return l < 1e-12 ? ZERO : mul(1.0 / l);
        }
    }

    // ------------------------------------------------------------------ config

    /** Os numeros ja clampados de UltimatePvpConfig.regras(), por nome. */
    public static final class Config {
        /**
         * These are the defaults kept when Config.de gets no map or a key is missing. Where
         * Maquina uses the int fields (declaracao, declaracaoCombo, pisoAmeaca, pisoCombo,
         * preparoMin, investidaMax) they count steps of the threat clock.
         */
        public int declaracao = 14;
        public int declaracaoCombo = 6;
        public double vMin = 5.0;
        public double vFator = 1.25;
        public double vMax = 6.0;
        public int investidaMax = 20;
        public double alcanceExtra = 6.0;
        public double raioChoque = 2.2;
        public double subida = 2.0;
        public double contorno = 1.2;
        public int travadoMax = 2;
        public int janelaPerfeita = 4;
        public int expostoTicks = 30;
        public double expostoDano = 1.2;
        public double guardaDano = 0.75;
        public double pisoPvp = 0.18;
        public double tetoPvp = 0.38;
        public double fatorBase = 1.1;
        public int protecaoPvp = 200;
        public int protecaoPve = 40;
        public int recarga = 400;
        /**
         * The lowest cosine from olhando at which the victim may answer with a clash; 0.5 means
         * within 60 degrees in the horizontal plane.
         */
        public double clashDot = 0.5;
        public double saltoSumico = 8.0;
        public boolean suprimirVoo = true;
        /**
         * Only in rush mode: these set the fewest steps from the start of the declaration to the
         * predicted contact, through the formula in iniciar.
         */
        public int pisoAmeaca = 10;
        public int pisoCombo = 6;
        public int preparoMin = 4;
        public double ignicao = 0.7;
        public double aproxima = 0.7;
        public double giro = 22.0;
        public double giroPerto = 70.0;
        public double perto = 6.0;
        public int degrauMax = 2;
        public int travadoErro = 3;
        /** Barras que a ultimate (e a resposta) pedem. */
        public int barras = 5;

        /** Le o mapa da config; chaves ausentes ou de tipo errado ficam no padrao. */
        public static Config de(Map<String, Object> m) {
            // The result starts from the defaults, so a null map gives a default Config, and each
            // key is read on its own.
            Config c = new Config();
            if (m == null) return c;
            c.declaracao = inteiro(m, "declaracao", c.declaracao);
            c.declaracaoCombo = inteiro(m, "declaracaoCombo", c.declaracaoCombo);
            c.vMin = real(m, "vMin", c.vMin);
            c.vFator = real(m, "vFator", c.vFator);
            c.vMax = real(m, "vMax", c.vMax);
            c.investidaMax = inteiro(m, "investidaMax", c.investidaMax);
            c.alcanceExtra = real(m, "alcanceExtra", c.alcanceExtra);
            c.raioChoque = real(m, "raioChoque", c.raioChoque);
            c.subida = real(m, "subida", c.subida);
            c.contorno = real(m, "contorno", c.contorno);
            c.travadoMax = inteiro(m, "travadoMax", c.travadoMax);
            c.janelaPerfeita = inteiro(m, "janelaPerfeita", c.janelaPerfeita);
            c.expostoTicks = inteiro(m, "expostoTicks", c.expostoTicks);
            c.expostoDano = real(m, "expostoDano", c.expostoDano);
            c.guardaDano = real(m, "guardaDano", c.guardaDano);
            c.pisoPvp = real(m, "pisoPvp", c.pisoPvp);
            c.tetoPvp = real(m, "tetoPvp", c.tetoPvp);
            c.fatorBase = real(m, "fatorBase", c.fatorBase);
            c.protecaoPvp = inteiro(m, "protecaoPvp", c.protecaoPvp);
            c.protecaoPve = inteiro(m, "protecaoPve", c.protecaoPve);
            c.recarga = inteiro(m, "recarga", c.recarga);
            c.clashDot = real(m, "clashDot", c.clashDot);
            c.saltoSumico = real(m, "saltoSumico", c.saltoSumico);
            // Only a real Boolean is taken here; a number or a string under this key leaves the
            // default.
            Object voo = m.get("suprimirVoo");
            if (voo instanceof Boolean b) c.suprimirVoo = b;
            c.pisoAmeaca = inteiro(m, "pisoAmeaca", c.pisoAmeaca);
            c.pisoCombo = inteiro(m, "pisoCombo", c.pisoCombo);
            c.preparoMin = inteiro(m, "preparoMin", c.preparoMin);
            c.ignicao = real(m, "ignicao", c.ignicao);
            c.aproxima = real(m, "aproxima", c.aproxima);
            c.giro = real(m, "giro", c.giro);
            c.giroPerto = real(m, "giroPerto", c.giroPerto);
            c.perto = real(m, "perto", c.perto);
            c.degrauMax = inteiro(m, "degrauMax", c.degrauMax);
            c.travadoErro = inteiro(m, "travadoErro", c.travadoErro);
            return c;
        }

        /** Os numeros da investida, com horizonte de investidaMax passos. */
        public UltimateInvestida.Numeros investida() {
            UltimateInvestida.Numeros n = new UltimateInvestida.Numeros();
            n.vMin = vMin;
            n.vFator = vFator;
            n.vMax = vMax;
            n.raioChoque = raioChoque;
            n.ignicao = ignicao;
            n.aproxima = aproxima;
            n.giro = giro;
            n.giroPerto = giroPerto;
            n.perto = perto;
            n.degrauMax = degrauMax;
            n.travadoErro = travadoErro;
            // Clamped to at least 1, so a zero or negative investidaMax still gives a one-step
            // horizon; viagem also returns this value when positions are missing.
            n.horizonte = Math.max(1, investidaMax);
            return n;
        }

        private static int inteiro(Map<String, Object> m, String k, int padrao) {
            // Any Number is truncated by intValue, so 14.9 becomes 14; a string such as "14" falls
            // back to the default.
            return m.get(k) instanceof Number n ? n.intValue() : padrao;
        }

        private static double real(Map<String, Object> m, String k, double padrao) {
            // NaN and infinite values are turned away as well, keeping the default.
            return m.get(k) instanceof Number n && Double.isFinite(n.doubleValue()) ? n.doubleValue() : padrao;
        }
    }

    // ------------------------------------------------------------------ mundo

    /** Um corpo no mundo da maquina. */
    public static final class Corpo {
        /**
         * The caller fills these; Maquina only writes back the attacker's pos during the rush.
         */
        public boolean jogador;
        public Vec pos;
        public Vec olhar = Vec.ZERO;
        public boolean vivo = true;
        public boolean presente = true;
        public boolean saiu;
        public boolean atordoado;
        public boolean ocupado;
        /** Fim da exposicao no relogio da ameaca; null sem exposicao. */
        public Long exposto;
        /** chao, voo_busca ou voo_combate. */
        public String estado = "chao";
        public boolean boost;
        public boolean hiper;
        public int barras;
        public boolean hitstun;
        public boolean lancado;
        public boolean caido;
    }

    /** O que um corpo fez neste passo. */
    public static final class Entrada {
        /** Instante de um S+R, quando houve. */
        public Long sr;
        /** Apertou a propria ultimate. */
        public boolean ult;
        public boolean guarda;
    }

    /** Colisao e linha de visao, pelo id do corpo. */
    public interface Fisica {
        /**
         * livre asks whether the body with this id may stand at p; linha asks whether there is
         * line of sight between two ids.
         */
        boolean livre(String id, Vec p);

        boolean linha(String de, String para);
    }

    /** A porta para o registro de ameacas. */
    public interface Ameaca {
        /**
         * The returned id is clamped at 0 by the caller, and Maquina treats 0 as "no threat open".
         */
        int abrir(Mundo mundo, String atacante, String vitima, long contato, int janela);

        void atualizar(int id, long contato);

        void marcarClash(int id);

        /** Nome de um AmeacaResultado. */
        String resolver(Mundo mundo, int id, long tempo);

        void fechar(int id, String motivo);
    }

    public static final class Mundo {
        public final Map<String, Corpo> corpos = new HashMap<>();
        /**
         * Filled lazily: entrada never returns null, and for an id with no input it makes a
         * default Entrada whose guarda is false.
         */
        private final Map<String, Entrada> entradas = new HashMap<>();
        public Fisica fisica;
        /** Agora, no relogio da ameaca. */
        public long t;

        public Entrada entrada(String id) {
            return entradas.computeIfAbsent(id, k -> new Entrada());
        }
    }

    public static final class Opcoes {
        /**
         * This plus cfg.alcanceExtra is the greatest distance the bodies may reach during the rush
         * before it ends with FORA_DE_ALCANCE.
         */
        public double alcance;
        /** "ki" ou "rush". */
        public String familia = "rush";
        /**
         * Picks the duration formula in iniciar; familia is only copied into the DECLARACAO event.
         */
        public boolean rush;
    }

    /** Um evento da maquina, com dados por nome. */
    public static final class Evento {
        public final String tipo;
        /**
         * LinkedHashMap keeps the order in which data was added. The getters below return "", 0.0
         * or false for a missing key or a value of the wrong type.
         */
        private final Map<String, Object> dados = new LinkedHashMap<>();

        public Evento(String tipo) {
            this.tipo = tipo;
        }

        public Evento com(String chave, Object valor) {
            dados.put(chave, valor);
            return this;
        }

        public String texto(String chave) {
            Object v = dados.get(chave);
            return v == null ? "" : v.toString();
        }

        public double numero(String chave) {
            return dados.get(chave) instanceof Number n ? n.doubleValue() : 0.0;
        }

        public boolean sim(String chave) {
            return Boolean.TRUE.equals(dados.get(chave));
        }
    }

    // ------------------------------------------------------------------ maquina

    public static final class Maquina {
        /**
         * One of DECLARACAO, INVESTIDA or FIM; public so the caller can read it, with
         * janelaDeResposta giving the same test.
         */
        public String fase = "DECLARACAO";

        private final Config cfg;
        private final Ameaca ameaca;
        private final String a;
        private final String v;
        private final Opcoes op;
        private final UltimateInvestida.Numeros numeros;

        /**
         * 0 means no open threat; it is reset after resolver or fechar, so the registry hears
         * about one id only once.
         */
        private int ameacaId;
        private long inicio;
        private long fimDeclaracao;
        private long contato;
        /**
         * Set once in iniciar from the victim's hitstun, launched or fallen state.
         */
        private boolean curta;
        /**
         * Null until tick enters INVESTIDA.
         */
        private UltimateInvestida.Estado investida;

        public Maquina(Config cfg, Ameaca ameaca, String atacante, String vitima, Opcoes op) {
            // A null cfg or op is replaced by defaults; ameaca may stay null, and every registry
            // call then checks for it.
            this.cfg = cfg == null ? new Config() : cfg;
            this.ameaca = ameaca;
            this.a = atacante;
            this.v = vitima;
            this.op = op == null ? new Opcoes() : op;
            this.numeros = this.cfg.investida();
        }

        /**
         * Abre a declaracao: duracao curta contra vitima atordoada, lancada ou caida; no rush o
         * preparo parado dura max(preparoMin, piso - viagem + 1). Abre a ameaca com o contato
         * previsto e, contra quem voa em busca, suprime o voo.
         */
        public void iniciar(Mundo mundo, List<Evento> ev) {
            Corpo ca = mundo.corpos.get(a);
            Corpo cv = mundo.corpos.get(v);
            inicio = mundo.t;
            curta = cv != null && (cv.hitstun || cv.lancado || cv.caido);
            // Steps the rush would need from where the bodies stand now, predicted against a
            // victim that does not move.
            int viagem = viagem(mundo);
            int duracao;
            if (op.rush) {
                int piso = curta ? cfg.pisoCombo : cfg.pisoAmeaca;
                // Example with defaults, not curta, viagem 3: max(4, 10-3+1 = 8) = 8, so contact
                // comes at start+11; a long trip of 9 gives max(4, 2) = 4.
                duracao = Math.max(cfg.preparoMin, piso - viagem + 1);
            } else {
                duracao = curta ? cfg.declaracaoCombo : cfg.declaracao;
            }
            // Clamped to at least one step, so a zero duration still leaves a one-step
            // declaration; contato is the step of fimDeclaracao plus the predicted trip.
            fimDeclaracao = inicio + Math.max(1, duracao);
            contato = fimDeclaracao + viagem;
            ev.add(new Evento("DECLARACAO")
                    .com("familia", op.familia)
                    .com("curta", curta)
                    .com("pvp", cv != null && cv.jogador)
                    .com("rush", op.rush)
                    .com("duracao", (double) duracao));
            // Only an event is added; whoever consumes it must stop the flight.
            if (cfg.suprimirVoo && cv != null && cv.jogador && "voo_busca".equals(cv.estado)) {
                ev.add(new Evento("VOO_SUPRIMIDO"));
            }
            if (ameaca != null && ca != null && cv != null) {
                // The threat opens only when both bodies exist, with the predicted contact step
                // and janelaPerfeita as the window.
                ameacaId = Math.max(0, ameaca.abrir(mundo, a, v, contato, cfg.janelaPerfeita));
            }
        }

        /** Um micro-passo do relogio da ameaca. */
        public void tick(Mundo mundo, List<Evento> ev) {
            // Once finished, further ticks do nothing.
            if ("FIM".equals(fase)) return;
            Corpo ca = mundo.corpos.get(a);
            Corpo cv = mundo.corpos.get(v);
            // Absent, departed or dead bodies end the machine before either phase runs, so the
            // code below may use ca and cv freely.
            String queda = queda(ca, cv);
            if (queda != null) {
                fim(ev, mundo.t, queda);
                return;
            }
            if ("DECLARACAO".equals(fase)) {
                // During the declaration only the attacker being stunned ends it; the victim's
                // state is checked only through queda.
                if (ca.atordoado) {
                    fim(ev, mundo.t, "ATORDOADO");
                    return;
                }
                if (mundo.t < fimDeclaracao) return;
                // Line of sight is checked once, when the declaration ends, and only if physics is
                // set.
                if (mundo.fisica != null && !mundo.fisica.linha(a, v)) {
                    fim(ev, mundo.t, "SEM_LINHA");
                    return;
                }
                fase = "INVESTIDA";
                investida = UltimateInvestida.novo(ca.pos);
                // Contact is predicted again from the current positions because the victim may
                // have moved while warned, and the registry moves its window to match.
                contato = mundo.t + viagem(mundo);
                if (ameacaId != 0 && ameaca != null) ameaca.atualizar(ameacaId, contato);
                ev.add(new Evento("INVESTIDA").com("vel", UltimateInvestida.topo(numeros, Vec.ZERO)));
                return;
            }
            // INVESTIDA
            if (ca.pos.dist(cv.pos) > op.alcance + cfg.alcanceExtra) {
                fim(ev, mundo.t, "FORA_DE_ALCANCE");
                return;
            }
            // The intercept aims at the victim's current position, since the victim's velocity is
            // always given as ZERO.
            UltimateInvestida.Passo p = UltimateInvestida.passo(numeros, investida, cv.pos, Vec.ZERO,
                    passagem(mundo));
            // Only the machine's copy changes; the caller must carry the new position back into
            // the world.
            ca.pos = p.pos();
            ev.add(new Evento("PASSO").com("x", p.pos().x()).com("y", p.pos().y()).com("z", p.pos().z())
                    .com("modo", p.modo()).com("vel", p.v()));
            // Contact is tested before the wall, so a step that both touches the victim and hits a
            // wall counts as contact.
            if (p.contato()) {
                choque(mundo, ev, cv);
                return;
            }
            if (p.parede()) {
                fim(ev, mundo.t, "PAREDE");
                return;
            }
            if (investida.k >= cfg.investidaMax) {
                fim(ev, mundo.t, "PRAZO");
                return;
            }
            // The remaining trip is counted again on every step, so the registry's contact step
            // follows the victim.
            contato = mundo.t + UltimateInvestida.passosAteContato(numeros, investida, cv.pos, Vec.ZERO,
                    passagem(mundo));
            if (ameacaId != 0 && ameaca != null) ameaca.atualizar(ameacaId, contato);
        }

        /** No contato a ameaca decide. */
        private void choque(Mundo mundo, List<Evento> ev, Corpo cv) {
            // With no open threat or no registry, or a null answer, the result is NADA and leads
            // to capture.
            String r = ameacaId != 0 && ameaca != null ? ameaca.resolver(mundo, ameacaId, mundo.t) : "NADA";
            if (r == null) r = "NADA";
            // Cleared before any fim call, so a threat that was just resolved is not closed again.
            ameacaId = 0;
            // A guard counts if the registry said GUARDA or if the victim pressed guard in this
            // step's input.
            boolean guarda = "GUARDA".equals(r) || mundo.entrada(v).guarda;
            ev.add(new Evento("CHOQUE").com("resultado", r).com("guarda", guarda));
            if ("PERFEITO".equals(r)) {
                ev.add(new Evento("CONTRA"));
                fim(ev, mundo.t, "PERFEITO");
                return;
            }
            if ("CLASH".equals(r)) {
                ev.add(new Evento("CLASH"));
                fim(ev, mundo.t, "CLASH");
                return;
            }
            // Every other result, including NADA and GUARDA, captures. The phase is set directly
            // here, so there is no FIM event and no fechar call.
            ev.add(new Evento("CAPTURA").com("guarda", guarda));
            fase = "FIM";
        }

        /** A vitima respondeu com a propria ultimate: clash na hora. */
        public void clashAgora(Mundo mundo, List<Evento> ev, long agora, Corpo atacante, Corpo vitima) {
            if ("FIM".equals(fase)) return;
            // The open threat is marked as a clash first, then fim closes it with the same reason.
            if (ameacaId != 0 && ameaca != null) ameaca.marcarClash(ameacaId);
            ev.add(new Evento("CHOQUE").com("resultado", "CLASH").com("guarda", false));
            ev.add(new Evento("CLASH"));
            fim(ev, agora, "CLASH");
        }

        /** Fecha a ameaca aberta (uma vez) com o motivo dado. */
        public void fecharAmeaca(List<Evento> ev, long agora, String motivo) {
            // Runs only once: the id is cleared before the registry is called, so later calls do
            // nothing.
            if (ameacaId == 0) return;
            int id = ameacaId;
            ameacaId = 0;
            if (ameaca != null) ameaca.fechar(id, motivo);
        }

        public long contato() {
            return contato;
        }

        public long fimDeclaracao() {
            return fimDeclaracao;
        }

        /**
         * The victim can answer only while warned; motivoResposta uses the same phase test.
         */
        public boolean janelaDeResposta() {
            return "DECLARACAO".equals(fase);
        }

        public boolean rush() {
            return op.rush;
        }

        private void fim(List<Evento> ev, long agora, String motivo) {
            fecharAmeaca(ev, agora, motivo);
            fase = "FIM";
            ev.add(new Evento("FIM").com("motivo", motivo));
        }

        private String queda(Corpo ca, Corpo cv) {
            // Order matters: the attacker is checked first, so if both sides are gone the reason
            // names the attacker. saiu is checked before presente to tell a victim that left from
            // one that vanished.
            if (ca == null || !ca.presente) return "ATACANTE_SAIU";
            if (!ca.vivo) return "ATACANTE_MORTO";
            if (ca.pos == null) return "TECNICO";
            if (cv == null) return "ALVO_SUMIU";
            if (cv.saiu) return "ALVO_SAIU";
            if (!cv.presente || cv.pos == null) return "ALVO_SUMIU";
            if (!cv.vivo) return "ALVO_MORTO";
            return null;
        }

        private int viagem(Mundo mundo) {
            Corpo ca = mundo.corpos.get(a);
            Corpo cv = mundo.corpos.get(v);
            // Without both positions the full horizon is used as the trip.
            if (ca == null || cv == null || ca.pos == null || cv.pos == null) return numeros.horizonte;
            return UltimateInvestida.passosAteContato(numeros, UltimateInvestida.novo(ca.pos), cv.pos,
                    Vec.ZERO, passagem(mundo));
        }

        private UltimateInvestida.Mundo passagem(Mundo mundo) {
            Fisica f = mundo.fisica;
            // Null when there is no physics; otherwise each move from origin by delta is checked
            // against the attacker's own id.
            return f == null ? null : (origem, delta) -> f.livre(a, origem.add(delta));
        }
    }

    // ------------------------------------------------------------------ regras soltas

    private static final List<String> ESTORNOS = List.of("TECNICO", "SEM_ESPACO_CENA", "SEM_ANCORA",
            "ALVO_SAIU", "ALVO_SUMIU");
    private static final List<String> ERROS = List.of("PERFEITO", "PAREDE", "PRAZO", "FORA_DE_ALCANCE",
            "SEM_LINHA", "ATORDOADO");

    /**
     * Politica de fim do motivo (o texto depois do primeiro ':' conta): ESTORNO para falhas
     * tecnicas (a prensa e devolvida), ERRO para o atacante que errou, FIM para o resto.
     */
    public static String politicaFim(String motivo) {
        if (motivo == null) return "FIM";
        // Only the text after the first colon counts: "ult:perfeito" becomes "PERFEITO" and gives
        // ERRO, "x:alvo_saiu" gives ESTORNO, "CLASH" gives FIM, and "a:b:TECNICO" keeps
        // "b:TECNICO" and gives FIM.
        String m = motivo.indexOf(':') >= 0 ? motivo.substring(motivo.indexOf(':') + 1) : motivo;
        m = m.trim().toUpperCase(Locale.ROOT);
        if (ESTORNOS.contains(m)) return "ESTORNO";
        if (ERROS.contains(m)) return "ERRO";
        return "FIM";
    }

    /** Cosseno entre o olhar e a direcao de {@code de} ate {@code alvo}; 0 sem direcao. */
    public static double olhando(Vec olhar, Vec de, Vec alvo) {
        if (olhar == null || de == null || alvo == null) return 0.0;
        // Measured in the horizontal plane. When the target is straight above or below, or the
        // look is vertical, it falls back to the full 3D vectors. For example, looking (0,1,0)
        // from the origin at (1,0,0) gives 0.
        Vec d = new Vec(alvo.x() - de.x(), 0.0, alvo.z() - de.z()).norm();
        Vec o = new Vec(olhar.x(), 0.0, olhar.z()).norm();
        if (d.len() < 1e-9) d = alvo.sub(de).norm();
        if (o.len() < 1e-9) o = olhar.norm();
        return o.dot(d);
    }

    /**
     * Se a vitima pode responder com a propria ultimate: null quando pode, senao o nome do motivo
     * (FORA_DA_JANELA fora da declaracao, PROTEGIDO sem permissao, SEM_BARRA, DE_COSTAS fora do
     * cone do clash).
     */
    public static String motivoResposta(Config cfg, String fase, int barras, boolean permitido, double dot) {
        // The checks run in order and the first failure is returned, so a victim outside the
        // window is told FORA_DA_JANELA even when out of bars.
        Config c = cfg == null ? new Config() : cfg;
        if (!"DECLARACAO".equals(fase)) return "FORA_DA_JANELA";
        if (!permitido) return "PROTEGIDO";
        if (barras < c.barras) return "SEM_BARRA";
        if (dot < c.clashDot) return "DE_COSTAS";
        return null;
    }
}
