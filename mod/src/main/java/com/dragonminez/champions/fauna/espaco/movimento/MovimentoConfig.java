/*
 * Holds the movement tuning for space creatures, builds it from a JSON section and writes it back
 * out. de starts from the code defaults and overrides only keys that hold finite numbers, clamping
 * each to a fixed range. predador and deriva fill the shared sub-objects, and a missing or
 * non-object sub-section leaves its defaults untouched. recarregar parses a section and swaps the
 * volatile shared instance that atual returns. paraJson emits the same keys that de reads, turning
 * step counts back into seconds by dividing by 20.
 */
package com.dragonminez.champions.fauna.espaco.movimento;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class MovimentoConfig {

    public static final String SECAO = "movimento";

    /**
     * These field values are what de keeps when the section or a key is missing. When read,
     * esferasRaio is clamped to 32–4096 and esferasHz to 0.1–4.
     */
    public double esferasRaio = 384.0;

    public double esferasHz = 1.0;

    public double margemPlaneta = 24.0;
    public double margemPedra = 3.0;

    /**
     * After reading, both bounds lie within -30000 to 30000, and yMax is also held at or above
     * yMin.
     */
    public double yMin = -9000.0;

    public double yMax = 12800.0;

    public JeitoMo.Param mo = new JeitoMo.Param();

    /**
     * This value lives on this class but is read from and written to the mo sub-object under
     * espaco_fila, clamped to 1–16.
     */
    public double espacoFilaMo = 3.0;

    public BandoCarpideira.Param carpideira = new BandoCarpideira.Param();
    /**
     * Each ParamPredador factory gives its own starting values, and predador overwrites them in
     * place when the matching JSON object exists.
     */
    public ParamPredador mergulhoCarpideira = ParamPredador.mergulhoCarpideira();

    public TrioFiandeira.Param fiandeira = new TrioFiandeira.Param();
    public ParamPredador estocadaFiandeira = ParamPredador.estocadaFiandeira();

    public ParamPredador talhaCometa = ParamPredador.talhaCometa();

    public ParamManada remador = remadorPadrao();
    /**
     * This is read from the remador object under the key susto, clamped to 0–3.
     */
    public double sustoRemador = 0.8;

    /**
     * Constructor order is raio, vel, periodoS, balanco, balancoS. For odre that means radius 24,
     * speed 0.05, a 90-second period, and a sway of 1.5 every 4 seconds.
     */
    public Deriva odre = new Deriva(24.0, 0.05, 90.0, 1.5, 4.0);
    public Deriva vidraceiro = new Deriva(40.0, 0.08, 120.0, 0.6, 6.0);

    public ParamManada centelhas = centelhasPadrao();

    /**
     * These two values are only consumed through aproximacaoGrandes, which builds a Limites from
     * them on each call.
     */
    public double velAproximacaoGrandes = 1.2;

    public double giroAproximacaoGrandes = 20.0;

    /**
     * The fields are public and mutable so that deriva can overwrite them in place from JSON.
     * Periods ending in S are in seconds, not steps.
     */
    public static final class Deriva {
        public double raio;
        public double vel;

        public double periodoS;
        public double balanco;
        public double balancoS;

        Deriva(double raio, double vel, double periodoS, double balanco, double balancoS) {
            this.raio = raio;
            this.vel = vel;
            this.periodoS = periodoS;
            this.balanco = balanco;
            this.balancoS = balancoS;
        }
    }

    /**
     * recarregar builds the whole new instance in de before assigning this reference. A thread
     * calling atual() therefore gets either the old object or the fully read new one.
     */
    private static volatile MovimentoConfig atual = new MovimentoConfig();

    /**
     * This returns the shared instance itself. A reload replaces the instance rather than editing
     * it, so a caller holding an older reference keeps the old values until it calls atual()
     * again.
     */
    public static MovimentoConfig atual() {
        return atual;
    }

    /**
     * Parse first, then publish. A null section still publishes a fresh all-default config.
     */
    public static MovimentoConfig recarregar(JsonObject secao) {
        MovimentoConfig c = de(secao);
        atual = c;
        return c;
    }

    /**
     * This creates a new instance on each call, independent of whatever atual currently holds.
     */
    public static MovimentoConfig padrao() {
        return new MovimentoConfig();
    }

    /**
     * These are the remador defaults. lider, adulto and filhote get their own Limites, with the
     * turn value rising from 12 to 14 to 30 and the last argument from 2 to 5.
     */
    static ParamManada remadorPadrao() {
        ParamManada p = new ParamManada();
        p.raioAdulto = 35.0;
        p.raioFilhote = 7.0;
        p.folgaSeparacao = 1.1;
        p.raioVizinho = 160.0;
        p.espaco = 90.0;
        p.pesoSeparacao = 2.4;
        p.pesoAlinhamento = 0.5;
        p.pesoCoesao = 0.25;
        p.pesoVaga = 1.6;
        p.antecipacao = 60.0;

        p.remadaAmplitude = 0.12;
        p.remadaPeriodo = 80.0;
        p.remadaPeriodoFilhote = 52.0;
        p.filhoteLado = 1.1;
        p.filhoteCima = -0.3;
        p.filhoteTras = 0.2;
        p.lider = Limites.de(0.45, 1.2, 12.0, 2.0);
        p.adulto = Limites.de(0.45, 1.3, 14.0, 3.0);
        p.filhote = Limites.de(0.45, 1.4, 30.0, 5.0);
        return p;
    }

    /**
     * In the centelhas defaults, lider and filhote reuse the adulto Limites object, so all three
     * ranks share one set of limits.
     */
    static ParamManada centelhasPadrao() {
        ParamManada p = new ParamManada();
        p.raioAdulto = 0.3;
        p.raioFilhote = 0.3;
        p.folgaSeparacao = 2.5;
        p.raioVizinho = 4.0;
        p.espaco = 0.0;
        p.pesoSeparacao = 2.5;
        p.pesoAlinhamento = 1.0;
        p.pesoCoesao = 0.8;
        p.pesoAlvo = 0.4;
        p.pesoFuga = 4.0;
        p.pesoInercia = 0.4;
        p.antecipacao = 30.0;
        p.lider = Limites.de(0.35, 1.0, 360.0, 20.0);
        p.adulto = Limites.de(0.35, 1.0, 360.0, 20.0);
        p.filhote = p.adulto;
        return p;
    }

    /**
     * The speed value is passed as both of the first two arguments, the turn value third, and 3.0
     * is fixed as the last.
     */
    public Limites aproximacaoGrandes() {
        return Limites.de(velAproximacaoGrandes, velAproximacaoGrandes, giroAproximacaoGrandes, 3.0);
    }

    public static MovimentoConfig de(JsonObject s) {
        MovimentoConfig c = new MovimentoConfig();
        // A null section yields pure defaults and never reaches the key lookups.
        if (s == null) return c;

        c.esferasRaio = num(s, "esferas_raio", c.esferasRaio, 32.0, 4096.0);
        c.esferasHz = num(s, "esferas_hz", c.esferasHz, 0.1, 4.0);
        c.margemPlaneta = num(s, "margem_planeta", c.margemPlaneta, 0.0, 512.0);
        c.margemPedra = num(s, "margem_pedra", c.margemPedra, 0.0, 64.0);
        c.yMin = num(s, "y_min", c.yMin, -30000.0, 30000.0);
        // y_max uses the already-read yMin as its floor, so this line must follow the y_min line.
        // For example, y_min 500 with y_max 100 gives yMax 500.
        c.yMax = num(s, "y_max", c.yMax, c.yMin, 30000.0);

        JsonObject o;
        if ((o = obj(s, "mo")) != null) {
            JeitoMo.Param m = c.mo;
            m.raio = num(o, "raio", m.raio, 0.25, 4.0);
            m.velRolar = num(o, "vel_rolar", m.velRolar, 0.0, 1.5);
            m.velCaca = num(o, "vel_caca", m.velCaca, 0.0, 1.5);
            m.aceleracao = num(o, "aceleracao", m.aceleracao, 0.001, 0.5);
            // The default is turned from steps into seconds by dividing by 20, clamped to 0.2–10
            // s, then handed to Tempo.passos to store back into the step field. The same pattern
            // recurs for every key ending in _s that fills a step field.
            m.passosSalto = Tempo.passos(num(o, "salto_s", m.passosSalto / 20.0, 0.2, 10.0));
            m.velSaltoMax = num(o, "vel_salto_max", m.velSaltoMax, 0.1, 1.49);
            m.alturaSalto = num(o, "altura_salto", m.alturaSalto, 0.0, 2.0);
            m.alcanceSalto = num(o, "alcance_salto", m.alcanceSalto, 0.0, 512.0);
            m.pertoDaPedra = num(o, "perto_da_pedra", m.pertoDaPedra, 0.0, 64.0);
            c.espacoFilaMo = num(o, "espaco_fila", c.espacoFilaMo, 1.0, 16.0);
        }

        if ((o = obj(s, "carpideira")) != null) {
            BandoCarpideira.Param b = c.carpideira;
            b.raioAnel = num(o, "raio_anel", b.raioAnel, 2.0, 128.0);
            b.alturaAnel = num(o, "altura_anel", b.alturaAnel, -64.0, 128.0);
            b.periodoVoltaS = num(o, "volta_s", b.periodoVoltaS, 4.0, 600.0);
            b.respira = num(o, "respira", b.respira, 0.0, 0.6);
            b.onda = num(o, "onda", b.onda, 0.0, 32.0);
            b.inclinacaoGraus = num(o, "inclinacao", b.inclinacaoGraus, 0.0, 80.0);
            b.precessaoS = num(o, "precessao_s", b.precessaoS, 4.0, 3600.0);
            b.alturaHelice = num(o, "helice", b.alturaHelice, 0.0, 64.0);
            b.periodoHeliceS = num(o, "helice_s", b.periodoHeliceS, 2.0, 600.0);
            b.velMax = num(o, "vel_max", b.velMax, 0.05, 1.5);
            b.giroGrausS = num(o, "giro", b.giroGrausS, 1.0, 720.0);
            b.ganho = num(o, "ganho", b.ganho, 0.0, 1.0);
            // mergulho is only looked at inside carpideira, so a top-level mergulho key is
            // ignored. A missing carpideira object leaves mergulhoCarpideira at its factory
            // values.
            JsonObject pm = obj(o, "mergulho");
            if (pm != null) predador(pm, c.mergulhoCarpideira);
        }

        if ((o = obj(s, "fiandeira")) != null) {
            TrioFiandeira.Param f = c.fiandeira;
            f.raioTriangulo = num(o, "raio_triangulo", f.raioTriangulo, 2.0, 128.0);
            f.inclinacaoGraus = num(o, "inclinacao", f.inclinacaoGraus, 0.0, 89.0);
            f.periodoVarreduraS = num(o, "varredura_s", f.periodoVarreduraS, 2.0, 3600.0);
            f.periodoGiroS = num(o, "giro_s", f.periodoGiroS, 2.0, 3600.0);
            f.pontoS = num(o, "ponto_s", f.pontoS, 0.2, 10.0);
            f.comprimentoPonto = num(o, "comprimento_ponto", f.comprimentoPonto, 0.0, 32.0);
            f.alturaPonto = num(o, "altura_ponto", f.alturaPonto, 0.0, 16.0);
            f.velMax = num(o, "vel_max", f.velMax, 0.05, 1.5);
            f.giroGrausS = num(o, "giro", f.giroGrausS, 1.0, 1080.0);
            f.ganho = num(o, "ganho", f.ganho, 0.0, 1.0);
            JsonObject pe = obj(o, "estocada");
            if (pe != null) predador(pe, c.estocadaFiandeira);
        }

        // Unlike mergulho and estocada, the talha_cometa object is itself the predator parameter
        // block.
        if ((o = obj(s, "talha_cometa")) != null) predador(o, c.talhaCometa);

        if ((o = obj(s, "remador")) != null) {
            ParamManada r = c.remador;
            r.raioAdulto = num(o, "raio", r.raioAdulto, 1.0, 128.0);
            r.raioFilhote = num(o, "raio_filhote", r.raioFilhote, 0.5, 64.0);
            r.espaco = num(o, "espaco", r.espaco, 0.0, 512.0);
            r.raioVizinho = num(o, "vizinhanca", r.raioVizinho, 4.0, 1024.0);
            r.remadaAmplitude = num(o, "remada", r.remadaAmplitude, 0.0, 0.5);
            r.remadaPeriodo = Tempo.passos(num(o, "remada_s", r.remadaPeriodo / 20.0, 0.5, 30.0));
            r.remadaPeriodoFilhote = Tempo.passos(num(o, "remada_filhote_s", r.remadaPeriodoFilhote / 20.0, 0.5, 30.0));
            // The cruise default comes from the current lider limits and the max default from
            // adulto. All three ranks are then rebuilt from these shared values.
            double cru = num(o, "cruzeiro", r.lider.cruzeiro, 0.0, 1.5);
            double max = num(o, "vel_max", r.adulto.velocidadeMax, 0.05, 1.5);
            // The turn value defaults to the literal 14, not to the stored limits. Any remador
            // section therefore rebuilds lider at 14 × 0.85 = 11.9 and filhote at 28, rather than
            // the 12 and 30 set by remadorPadrao.
            double giro = num(o, "giro", 14.0, 1.0, 360.0);
            // lider speed is capped by its existing maximum (1.2 by default). With vel_max 1.3,
            // lider stays at 1.2, adulto gets 1.3, and filhote gets min(1.5, 1.4) = 1.4.
            r.lider = Limites.de(cru, Math.min(max, r.lider.velocidadeMax), giro * 0.85, 2.0);
            r.adulto = Limites.de(cru, max, giro, 3.0);
            r.filhote = Limites.de(cru, Math.min(1.5, max + 0.1), giro * 2.0, 5.0);
            c.sustoRemador = num(o, "susto", c.sustoRemador, 0.0, 3.0);
        }

        if ((o = obj(s, "odre")) != null) deriva(o, c.odre);
        if ((o = obj(s, "vidraceiro")) != null) deriva(o, c.vidraceiro);

        if ((o = obj(s, "centelhas")) != null) {
            ParamManada z = c.centelhas;
            z.raioVizinho = num(o, "vizinhanca", z.raioVizinho, 1.0, 64.0);
            z.pesoSeparacao = num(o, "separacao", z.pesoSeparacao, 0.0, 10.0);
            z.pesoAlinhamento = num(o, "alinhamento", z.pesoAlinhamento, 0.0, 10.0);
            z.pesoCoesao = num(o, "coesao", z.pesoCoesao, 0.0, 10.0);
            z.pesoFuga = num(o, "fuga", z.pesoFuga, 0.0, 20.0);
            // Only cruise and max speed are configurable here. Turn 360 and the last value 20 are
            // fixed, and one new Limites is shared by all three ranks.
            double cru = num(o, "cruzeiro", z.adulto.cruzeiro, 0.0, 1.5);
            double max = num(o, "vel_max", z.adulto.velocidadeMax, 0.05, 1.5);
            z.adulto = Limites.de(cru, max, 360.0, 20.0);
            z.lider = z.adulto;
            z.filhote = z.adulto;
        }

        if ((o = obj(s, "grandes")) != null) {
            c.velAproximacaoGrandes = num(o, "vel_aproximacao", c.velAproximacaoGrandes, 0.05, 1.5);
            c.giroAproximacaoGrandes = num(o, "giro_aproximacao", c.giroAproximacaoGrandes, 1.0, 360.0);
        }
        return c;
    }

    /**
     * This overwrites p in place, so absent keys keep whatever the ParamPredador factory set. Each
     * step field is read as seconds (steps divided by 20) and stored back through Tempo.passos.
     */
    private static void predador(JsonObject o, ParamPredador p) {
        p.raioEspreita = num(o, "raio_espreita", p.raioEspreita, 2.0, 256.0);
        p.alturaEspreita = num(o, "altura_espreita", p.alturaEspreita, 0.0, 64.0);
        p.velEspreita = num(o, "vel_espreita", p.velEspreita, 0.05, 1.5);
        p.giroGrausS = num(o, "giro", p.giroGrausS, 1.0, 720.0);
        p.espreitaMinPassos = Tempo.passos(num(o, "espreita_min_s", p.espreitaMinPassos / 20.0, 0.0, 120.0));
        p.avisoPassos = Tempo.passos(num(o, "aviso_s", p.avisoPassos / 20.0, 0.0, 10.0));
        p.travaFracao = num(o, "trava", p.travaFracao, 0.0, 1.0);
        p.raioLinha = num(o, "raio_linha", p.raioLinha, 0.5, 64.0);
        p.recuoAviso = num(o, "recuo", p.recuoAviso, 0.0, 32.0);
        p.nariz = num(o, "nariz", p.nariz, 0.0, 64.0);
        p.velArrancada = num(o, "vel_arrancada", p.velArrancada, 0.0, 6.0);
        p.arrancadaPassos = Tempo.passos(num(o, "arrancada_s", p.arrancadaPassos / 20.0, 0.05, 1.0));
        p.rampa = num(o, "rampa", p.rampa, 0.05, 6.0);
        p.frenagem = num(o, "frenagem", p.frenagem, 0.05, 6.0);
        p.velPassa = num(o, "vel_passa", p.velPassa, 0.0, 1.5);
        p.passaPassos = Tempo.passos(num(o, "passa_s", p.passaPassos / 20.0, 0.0, 10.0));
        p.velVolta = num(o, "vel_volta", p.velVolta, 0.05, 1.5);
        p.voltaMinPassos = Tempo.passos(num(o, "volta_min_s", p.voltaMinPassos / 20.0, 0.0, 60.0));
        // The maximum is forced to at least the minimum after both are converted to steps. For
        // example, volta_min_s 5 with volta_max_s 2 yields equal step counts.
        p.voltaMaxPassos = Math.max(p.voltaMinPassos, Tempo.passos(num(o, "volta_max_s", p.voltaMaxPassos / 20.0, 0.0, 120.0)));
        // This value is a count, not a time: it is clamped to 0–20 and rounded, so 2.6 becomes 3.
        p.passadasAteCansar = (int) Math.round(num(o, "passadas", p.passadasAteCansar, 0.0, 20.0));
        p.cansaPassos = Tempo.passos(num(o, "cansa_s", p.cansaPassos / 20.0, 0.0, 60.0));
        p.distMinAviso = num(o, "dist_min", p.distMinAviso, 0.0, 256.0);
        p.raioRonda = num(o, "raio_ronda", p.raioRonda, 4.0, 1024.0);
        p.velRonda = num(o, "vel_ronda", p.velRonda, 0.05, 1.5);
    }

    /**
     * All five fields are optional. The periods are kept in seconds here, with no step conversion.
     */
    private static void deriva(JsonObject o, Deriva d) {
        d.raio = num(o, "raio", d.raio, 0.0, 512.0);
        d.vel = num(o, "vel", d.vel, 0.0, 1.5);
        d.periodoS = num(o, "periodo_s", d.periodoS, 1.0, 3600.0);
        d.balanco = num(o, "balanco", d.balanco, 0.0, 32.0);
        d.balancoS = num(o, "balanco_s", d.balancoS, 0.5, 120.0);
    }

    /**
     * If the key is missing or holds something other than an object (for example "mo": 5), this
     * returns null, and the caller skips that whole sub-section.
     */
    private static JsonObject obj(JsonObject s, String k) {
        JsonElement e = s.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    // Reads a finite number clamped to [min, max]; anything else yields the default.
    static double num(JsonObject o, String k, double padrao, double min, double max) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return padrao;
        double v = e.getAsDouble();
        if (!Double.isFinite(v)) return padrao;
        // The low bound is checked first, so esferas_hz 0.01 gives 0.1 and 8 gives 4.0. A number
        // given as a string fails isNumber and keeps the default.
        return v < min ? min : Math.min(v, max);
    }

    /**
     * Only the fields that de reads are written. Values such as pesoVaga, pesoInercia or the
     * filhote offsets stay at their code defaults and never appear here.
     */
    public JsonObject paraJson() {
        JsonObject s = new JsonObject();
        s.addProperty("esferas_raio", esferasRaio);
        s.addProperty("esferas_hz", esferasHz);
        s.addProperty("margem_planeta", margemPlaneta);
        s.addProperty("margem_pedra", margemPedra);
        s.addProperty("y_min", yMin);
        s.addProperty("y_max", yMax);

        JsonObject m = new JsonObject();
        m.addProperty("raio", mo.raio);
        m.addProperty("vel_rolar", mo.velRolar);
        m.addProperty("vel_caca", mo.velCaca);
        m.addProperty("aceleracao", mo.aceleracao);
        // Steps are written as seconds by dividing by 20, mirroring the conversion in de.
        m.addProperty("salto_s", mo.passosSalto / 20.0);
        m.addProperty("vel_salto_max", mo.velSaltoMax);
        m.addProperty("altura_salto", mo.alturaSalto);
        m.addProperty("alcance_salto", mo.alcanceSalto);
        m.addProperty("perto_da_pedra", mo.pertoDaPedra);
        m.addProperty("espaco_fila", espacoFilaMo);
        s.add("mo", m);

        JsonObject b = new JsonObject();
        b.addProperty("raio_anel", carpideira.raioAnel);
        b.addProperty("altura_anel", carpideira.alturaAnel);
        b.addProperty("volta_s", carpideira.periodoVoltaS);
        b.addProperty("respira", carpideira.respira);
        b.addProperty("onda", carpideira.onda);
        b.addProperty("inclinacao", carpideira.inclinacaoGraus);
        b.addProperty("precessao_s", carpideira.precessaoS);
        b.addProperty("helice", carpideira.alturaHelice);
        b.addProperty("helice_s", carpideira.periodoHeliceS);
        b.addProperty("vel_max", carpideira.velMax);
        b.addProperty("giro", carpideira.giroGrausS);
        b.addProperty("ganho", carpideira.ganho);
        b.add("mergulho", predadorJson(mergulhoCarpideira));
        s.add("carpideira", b);

        JsonObject f = new JsonObject();
        f.addProperty("raio_triangulo", fiandeira.raioTriangulo);
        f.addProperty("inclinacao", fiandeira.inclinacaoGraus);
        f.addProperty("varredura_s", fiandeira.periodoVarreduraS);
        f.addProperty("giro_s", fiandeira.periodoGiroS);
        f.addProperty("ponto_s", fiandeira.pontoS);
        f.addProperty("comprimento_ponto", fiandeira.comprimentoPonto);
        f.addProperty("altura_ponto", fiandeira.alturaPonto);
        f.addProperty("vel_max", fiandeira.velMax);
        f.addProperty("giro", fiandeira.giroGrausS);
        f.addProperty("ganho", fiandeira.ganho);
        f.add("estocada", predadorJson(estocadaFiandeira));
        s.add("fiandeira", f);

        s.add("talha_cometa", predadorJson(talhaCometa));

        JsonObject r = new JsonObject();
        r.addProperty("raio", remador.raioAdulto);
        r.addProperty("raio_filhote", remador.raioFilhote);
        r.addProperty("espaco", remador.espaco);
        r.addProperty("vizinhanca", remador.raioVizinho);
        r.addProperty("remada", remador.remadaAmplitude);
        // With the default of 80 steps, this writes 4.0.
        r.addProperty("remada_s", remador.remadaPeriodo / 20.0);
        r.addProperty("remada_filhote_s", remador.remadaPeriodoFilhote / 20.0);
        // The cruise value comes from lider and the max from adulto, matching the defaults that de
        // falls back on for these keys.
        r.addProperty("cruzeiro", remador.lider.cruzeiro);
        r.addProperty("vel_max", remador.adulto.velocidadeMax);
        // Turn rate is held per tick in radians; written out in degrees per second.
        r.addProperty("giro", Math.toDegrees(remador.adulto.giro) * 20.0);
        r.addProperty("susto", sustoRemador);
        s.add("remador", r);

        s.add("odre", derivaJson(odre));
        s.add("vidraceiro", derivaJson(vidraceiro));

        JsonObject z = new JsonObject();
        z.addProperty("vizinhanca", centelhas.raioVizinho);
        z.addProperty("separacao", centelhas.pesoSeparacao);
        z.addProperty("alinhamento", centelhas.pesoAlinhamento);
        z.addProperty("coesao", centelhas.pesoCoesao);
        z.addProperty("fuga", centelhas.pesoFuga);
        z.addProperty("cruzeiro", centelhas.adulto.cruzeiro);
        z.addProperty("vel_max", centelhas.adulto.velocidadeMax);
        s.add("centelhas", z);

        JsonObject g = new JsonObject();
        g.addProperty("vel_aproximacao", velAproximacaoGrandes);
        g.addProperty("giro_aproximacao", giroAproximacaoGrandes);
        s.add("grandes", g);
        return s;
    }

    /**
     * The key names must match those read in predador, so that this output can be fed back through
     * de.
     */
    private static JsonObject predadorJson(ParamPredador p) {
        JsonObject o = new JsonObject();
        o.addProperty("raio_espreita", p.raioEspreita);
        o.addProperty("altura_espreita", p.alturaEspreita);
        o.addProperty("vel_espreita", p.velEspreita);
        o.addProperty("giro", p.giroGrausS);
        o.addProperty("espreita_min_s", p.espreitaMinPassos / 20.0);
        o.addProperty("aviso_s", p.avisoPassos / 20.0);
        o.addProperty("trava", p.travaFracao);
        o.addProperty("raio_linha", p.raioLinha);
        o.addProperty("recuo", p.recuoAviso);
        o.addProperty("nariz", p.nariz);
        o.addProperty("vel_arrancada", p.velArrancada);
        o.addProperty("arrancada_s", p.arrancadaPassos / 20.0);
        o.addProperty("rampa", p.rampa);
        o.addProperty("frenagem", p.frenagem);
        o.addProperty("vel_passa", p.velPassa);
        o.addProperty("passa_s", p.passaPassos / 20.0);
        o.addProperty("vel_volta", p.velVolta);
        o.addProperty("volta_min_s", p.voltaMinPassos / 20.0);
        o.addProperty("volta_max_s", p.voltaMaxPassos / 20.0);
        o.addProperty("passadas", p.passadasAteCansar);
        o.addProperty("cansa_s", p.cansaPassos / 20.0);
        o.addProperty("dist_min", p.distMinAviso);
        o.addProperty("raio_ronda", p.raioRonda);
        o.addProperty("vel_ronda", p.velRonda);
        return o;
    }

    /**
     * Seconds fields are written as stored, since Deriva keeps periods in seconds.
     */
    private static JsonObject derivaJson(Deriva d) {
        JsonObject o = new JsonObject();
        o.addProperty("raio", d.raio);
        o.addProperty("vel", d.vel);
        o.addProperty("periodo_s", d.periodoS);
        o.addProperty("balanco", d.balanco);
        o.addProperty("balanco_s", d.balancoS);
        return o;
    }
}
