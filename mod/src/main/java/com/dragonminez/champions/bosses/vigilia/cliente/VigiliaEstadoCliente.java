/*
 * Client-side mirror of the boss fight state, built from JSON packets whose channel starts with
 * "vig_". receber parses each body, samples the shared clock from any "agoraMs", then sends the
 * packet to one handler by channel. Each handler overwrites configuration, clock state, attack
 * warnings, eye events, player status or hit markers; "vig_fim" instead wipes everything through
 * limpar. Handlers report timed moments through the replaceable eco callback, passing a name, a
 * clock time (or NaN when there is none) and a strength. varrer must be called periodically to
 * drop expired attacks and hits, and to clear all state once packets stop for SEM_NOTICIA_MS.
 */
package com.dragonminez.champions.bosses.vigilia.cliente;

import com.dragonminez.champions.bosses.vigilia.VigiliaForma;
import com.dragonminez.champions.bosses.vigilia.VigiliaFx;
import com.dragonminez.champions.bosses.vigilia.VigiliaOlhar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Estado da Vigília no cliente, montado a partir dos pacotes {@code vig_*} do servidor:
 * configuração, relógio, avisos de golpe, olhos, acertos e o que o servidor diz deste jogador.
 */
public final class VigiliaEstadoCliente {

    /**
     * Single shared instance; nothing in this class creates another.
     */
    public static final VigiliaEstadoCliente EU = new VigiliaEstadoCliente();

    /** Há Vigília enquanto houver notícia do servidor. */
    public boolean ativo() {
        // noticiaMs is set by every applied packet except vig_fim and is reset to 0 by limpar, so
        // the state is active from the first such packet until a vig_fim or a timeout in varrer.
        return noticiaMs != 0L;
    }

    /** Recebe os momentos de cada golpe e evento. O padrão não faz nada. */
    public interface Eco {
        void momento(String gente, double pos, float forca);
    }
    /**
     * Handlers call eco synchronously while applying a packet, so the callback sees the fields
     * that packet has already updated.
     */
    public Eco eco = (gente, pos, forca) -> {};

    public boolean temCfg;
    /**
     * t0 and fase are written by both vig_cfg and vig_relogio; a missing key keeps the current
     * value.
     */
    public long t0;
    public int fase;
    public int semente;
    /**
     * Boss position from vig_cfg; py is also the default height of a sweep in golpe.
     */
    public double px, py, pz;
    public VigiliaOlhar.Farol farol = new VigiliaOlhar.Farol();
    public VigiliaOlhar.Orbita orbita = new VigiliaOlhar.Orbita();
    /**
     * These default counts hold until a vig_cfg brings a non-empty "destrocos" array; limpar does
     * not restore config values.
     */
    public int[] destrocos = {6, 10, 13};
    public double nucleo = 2.3;
    public double caixa = 7.0;

    // Configuração do modo no ar (bloco "noAr" do vig_cfg).
    public boolean noAr;
    /**
     * These are overwritten only when the noAr block is present; without it noAr turns false but
     * these keep their last values.
     */
    public double teto = 140.0;
    public double olhoFolga = 1.5;
    public double olhoCaixaAr = 10.0;
    public double cascaFolga = 1.0;
    public double pupilaFolga = 1.0;
    public double cone = 10.0;
    public double alcance = 36.0;
    /** Quantos vig_cfg já foram aplicados. */
    public int cfgSerie;
    /** Já chegou algum vig_relogio? */
    public boolean temRelogio;

    // Estado vindo do vig_relogio: máscara dos olhos fechados, olho marcado, exposição e pontos fixos.
    public int olhosFechados;
    /**
     * -1 means no marked eye; vig_relogio sets it back to -1 whenever its "marcado" key is absent.
     */
    public int marcado = -1;
    public boolean exposta;
    /**
     * Rows from vig_relogio's "fixos" with at least two numeric columns, replaced whole on each
     * clock packet.
     */
    public double[][] fixos = new double[0][];

    /** Momento do último evento de cada olho e se esse evento foi de fechar. */
    public final long[] olhoEventoMs = new long[18];
    /**
     * Indexed by eyes 0 to 17, the range olho accepts; entries hold the wall time of the vig_olho
     * packet.
     */
    public final boolean[] olhoEventoFecha = new boolean[18];

    // =================== GOLPES ===================

    /** Máximo de acertos guardados; ao passar dele, o mais antigo sai. */
    public static final int MAX_ACERTOS = 12;
    /**
     * One hit marker; coordinates are required, tipo defaults to 1, olho to -1, and paredeMs lets
     * varrer drop it after 600 ms.
     */
    public static final class Acerto {
        public double x, y, z;
        public int tipo;
        public int olho = -1;
        public long paredeMs;
    }
    /**
     * Oldest first: acerto removes index 0 when full and appends at the end.
     */
    public final List<Acerto> acertos = new ArrayList<>();

    /**
     * Blade warning for "lamina_d" or "lamina_e"; at most one per id is kept.
     */
    public static final class Lamina {
        public String id = "";
        public long inicia;
        public long bate;
        /**
         * Rows of at least seven numbers each.
         */
        public double[][] linhas = new double[0][];
        /**
         * NaN when the packet carries no "topo".
         */
        public double topo = Double.NaN;
    }

    /**
     * Tear attack that hits at bate and leaves a pool until pocaAte; several may coexist in
     * lagrimas.
     */
    public static final class Lagrimas {
        public long inicia;
        public long bate;
        public long pocaAte;
        public double raio = 4.5;
        public double pocaRaio = 4.5;
        /**
         * Rows of at least three numbers.
         */
        public double[][] pts = new double[0][];
        public double topo = Double.NaN;
    }

    /**
     * Only one sweep is held; a new warning replaces it.
     */
    public static final class Varredura {
        public long inicia, sai, chega;
        public double x0, x1, z0, z1;
        public double y;
        public double larg = 9.0;
        public double topo = Double.NaN;
    }

    /**
     * varrer drops the flash 1200 ms after fecha.
     */
    public static final class Clarao {
        public long inicia, abre, fecha;
    }

    /** Golpe de marcação: olho que marca, fim, k e a carga recebida. */
    public static final class Marcado {
        public long inicia;
        public long ate;
        public int olho = -1;
        public int k = 1;
        public double carga;
        /**
         * Reset to 0 by each vig_carga that omits "encarando".
         */
        public int encarando;
        /** Tempo de parede em que a carga foi recebida. */
        public long cargaMs;
    }

    /**
     * Timing chain inicia, abre, fecha, exposta; each default builds on the previous one.
     */
    public static final class OlharTotal {
        public long inicia, abre, fecha, exposta;
    }

    /**
     * The lists keep every active warning of their kind; the fields below hold at most one each
     * and are null when none is active.
     */
    public final List<Lamina> laminas = new ArrayList<>();
    public final List<Lagrimas> lagrimas = new ArrayList<>();
    public Varredura varredura;
    public Clarao clarao;
    public Marcado marcadoGolpe;
    public OlharTotal olharTotal;

    // =================== O MEU — vig_meu ===================

    /** Já chegou algum vig_meu? */
    public boolean temMeu;
    /** Fração [0,1]. */
    public double test;
    /** Fração [0,1]. */
    public double soltando;
    /**
     * Reset to false by every vig_meu that lacks the key.
     */
    public boolean vista;
    /**
     * fixadoAte is compared with VigiliaRelogio.agoraMs in meu; both times default to 0 when a
     * vig_meu omits them.
     */
    public long fixadoAte;
    public long imuneAte;

    public long noticiaMs;       // tempo de parede do último pacote vig_* aplicado

    /** Fase como índice de roda (0 a 2), ou -1 fora disso. */
    public int rodaViva() {
        // Example: fase 2 gives 2; fase 3 or -1 gives -1.
        return fase >= 0 && fase < 3 ? fase : -1;
    }

    /** Sem pacote por este tempo, o estado é limpo. */
    public static final long SEM_NOTICIA_MS = 20_000;

    /**
     * Only JSON numbers pass; a numeric string such as "5" fails, so readers fall back to their
     * default.
     */
    private static boolean num(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber();
    }

    /**
     * Clamps to [0,1]: 1.4 becomes 1 and -0.2 becomes 0. NaN passes unchanged because both
     * comparisons are false.
     */
    private static double sat(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /** Aplica um pacote {@code vig_*}; {@code false} se o canal não é da Vigília ou o corpo é inválido. */
    public boolean receber(String canal, String corpoJson, long agoraMs, long paredeMs) {
        // Other channels are refused without parsing.
        if (canal == null || !canal.startsWith("vig_")) return false;
        JsonObject o;
        // A null or empty body becomes an empty object, so the handler runs on its defaults.
        // Malformed JSON or a non-object top level throws and yields false.
        try { o = corpoJson == null || corpoJson.isEmpty() ? new JsonObject() : JsonParser.parseString(corpoJson).getAsJsonObject(); }
        catch (RuntimeException f) { return false; }
        // Any runtime exception in a handler, such as a non-integer entry in "destrocos", returns
        // false. Fields assigned before the exception keep their new values.
        try {
        // o relógio é amostrado de todo pacote, inclusive do vig_fim
        if (o.has("agoraMs")) VigiliaRelogio.amostra(o.get("agoraMs").getAsLong());
        if ("vig_fim".equals(canal)) { limpar(); return true; }
        // Set before dispatch, so a vig_ channel without a case below still counts as news and
        // returns true.
        noticiaMs = paredeMs;

        switch (canal) {
            case "vig_cfg" -> cfg(o);
            case "vig_relogio" -> relogio(o);
            case "vig_golpe" -> golpe(o, agoraMs);
            case "vig_carga" -> carga(o, paredeMs);
            case "vig_olho" -> olho(o, paredeMs);
            case "vig_meu" -> meu(o);
            case "vig_acerto" -> acerto(o, paredeMs);
        }
        } catch (RuntimeException f) {
            return false;
        }
        return true;
    }

    private void cfg(JsonObject o) {
        // Every read uses the current value as fallback, so a partial vig_cfg changes only the
        // keys it carries.
        t0 = lerLong(o, "t0", t0);
        fase = (int) lerLong(o, "fase", fase);
        semente = (int) lerLong(o, "semente", semente);
        px = lerDouble(o, "px", px);
        py = lerDouble(o, "py", py);
        pz = lerDouble(o, "pz", pz);
        // farol and orbita are always replaced by what VigiliaFx builds, even when lerObj gives
        // null.
        farol = VigiliaFx.farol(lerObj(o, "farol"));
        orbita = VigiliaFx.orbita(lerObj(o, "orbita"));
        JsonElement d = o.get("destrocos");
        // An absent or empty array keeps the previous counts.
        if (d != null && d.isJsonArray() && d.getAsJsonArray().size() > 0) {
            JsonArray a = d.getAsJsonArray();
            int[] v = new int[a.size()];
            for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsInt();
            destrocos = v;
        }
        nucleo = lerDouble(o, "nucleo", nucleo);
        caixa = lerDouble(o, "caixa", caixa);
        JsonObject na = lerObj(o, "noAr");
        // noAr turns off whenever the block or its "ligado" flag is missing.
        noAr = na != null && lerBool(na, "ligado", false);
        if (na != null) {
            teto = lerDouble(na, "teto", teto);
            olhoFolga = lerDouble(na, "olhoFolga", olhoFolga);
            olhoCaixaAr = lerDouble(na, "olhoCaixa", olhoCaixaAr);
            cascaFolga = lerDouble(na, "cascaFolga", cascaFolga);
            pupilaFolga = lerDouble(na, "pupilaFolga", pupilaFolga);
            cone = lerDouble(na, "cone", cone);
            alcance = lerDouble(na, "alcance", alcance);
        }
        // Counts every applied vig_cfg; limpar does not reset it.
        cfgSerie++;
        temCfg = true;
    }

    private void relogio(JsonObject o) {
        t0 = lerLong(o, "t0", t0);
        fase = (int) lerLong(o, "fase", fase);
        // Bit i set means eye i is closed; the mask is kept when "olhos" is missing.
        olhosFechados = (int) lerLong(o, "olhos", olhosFechados);
        // Defaults to -1, which lets the check below drop a marking older than 1.5 s. Example:
        // with inicia 10000 the marking survives at clock 11400 but is dropped at 11600.
        marcado = (int) lerLong(o, "marcado", -1);
        boolean exAntes = exposta;
        exposta = lerBool(o, "exposta", false);
        fixos = matriz(o, "fixos", 2);
        // sem olho marcado no relógio, o golpe de marcação some passados 1,5 s do início
        if (marcado < 0 && marcadoGolpe != null
                && VigiliaRelogio.agoraMs() > marcadoGolpe.inicia + 1500) marcadoGolpe = null;
        if (exposta != exAntes && temRelogio) { }
        temRelogio = true;
    }

    /** Aviso de um golpe, ou o cancelamento dele. */
    private void golpe(JsonObject o, long agoraMs) {
        // A missing id gives "", which matches no case, so the packet changes nothing.
        String id = lerTexto(o, "id");
        // The start time falls back from "inicia" to "t0", then to the agoraMs argument.
        long inicia = lerLong(o, "inicia",
                lerLong(o, "t0", agoraMs));
        // A cancel is handled before any warning is built, so none of the attack's echoes fire.
        if (lerBool(o, "cancela", false)) { cancelar(id); return; }
        switch (id) {
            case "lamina_d", "lamina_e" -> {
                Lamina l = new Lamina();
                l.id = id;
                l.inicia = inicia;
                // Defaults are relative to inicia; inicia 5000 gives bate 6300.
                l.bate = lerLong(o, "bate", inicia + 1300);
                l.linhas = matriz(o, "linhas", 7);
                l.topo = lerDouble(o, "topo", Double.NaN);
                laminas.removeIf(x -> x.id.equals(id)); // o re-toque sobrescreve, não empilha
                laminas.add(l);
                eco.momento("lamina_sobe", inicia, 1);
                eco.momento("lamina_bate", l.bate, 1);
            }
            case "lagrimas" -> {
                Lagrimas g = new Lagrimas();
                g.inicia = inicia;
                // Example with inicia 0: bate 1200, pocaAte 8200, and the falling echo at 750.
                g.bate = lerLong(o, "bate", inicia + 1200);
                g.raio = lerDouble(o, "raio", 4.5);
                // The pool radius defaults to the attack radius just read.
                g.pocaRaio = lerDouble(o, "pocaRaio", g.raio);
                g.pocaAte = lerLong(o, "pocaAte", g.bate + 7000);
                g.pts = matriz(o, "pts", 3);
                g.topo = lerDouble(o, "topo", Double.NaN);
                // Appended without replacing, so overlapping tear warnings accumulate until varrer
                // or a cancel removes them.
                lagrimas.add(g);
                eco.momento("lagrimas_cai", g.bate - 450, 1);
                eco.momento("lagrimas_bate", g.bate, 1);
            }
            case "varredura" -> {
                Varredura w = new Varredura();
                w.inicia = inicia;
                w.sai = lerLong(o, "sai", inicia + 1200);
                // chega defaults to 3000 ms after sai, which itself defaults to 1200 ms after
                // inicia.
                w.chega = lerLong(o, "chega", w.sai + 3000);
                w.x0 = lerDouble(o, "x0", -44.0);
                w.x1 = lerDouble(o, "x1", 44.0);
                w.z0 = lerDouble(o, "z0", -44.0);
                w.z1 = lerDouble(o, "z1", 44.0);
                w.y = lerDouble(o, "y", py);
                w.larg = lerDouble(o, "larg", 9.0);
                w.topo = lerDouble(o, "topo", Double.NaN);
                varredura = w;
                eco.momento("varredura_arma", inicia, 1);
                eco.momento("varredura_sai", w.sai, 1);
            }
            case "clarao" -> {
                Clarao c = new Clarao();
                c.inicia = inicia;
                c.abre = lerLong(o, "abre", inicia + 1700);
                // Example: inicia 1000 gives abre 2700 and fecha 3500.
                c.fecha = lerLong(o, "fecha", c.abre + 800);
                clarao = c;
                eco.momento("clarao_aviso", inicia, 1);
                eco.momento("clarao_abre", c.abre, 1);
            }
            case "marcado" -> {
                // A new object, so carga and encarando restart at 0 even if vig_carga had already
                // built a marking.
                Marcado m = new Marcado();
                m.inicia = inicia;
                m.olho = (int) lerLong(o, "olho", -1);
                m.ate = lerLong(o, "ate", inicia + 8600);
                m.k = (int) lerLong(o, "k", 1);
                marcadoGolpe = m;
                // Updating marcado here lets a "fecha" event in olho match the marked eye before
                // the next clock packet.
                marcado = m.olho;
                eco.momento("marcado_inicia", inicia, 1);
            }
            case "olhar_total" -> {
                OlharTotal t = new OlharTotal();
                t.inicia = inicia;
                t.abre = lerLong(o, "abre", inicia + 1600);
                t.fecha = lerLong(o, "fecha", t.abre + 4800);
                // Example: inicia 0 gives abre 1600, fecha 6400 and exposta 12400.
                t.exposta = lerLong(o, "exposta", t.fecha + 6000);
                olharTotal = t;
                eco.momento("olhar_aviso", inicia, 1);
                eco.momento("olhar_abre", t.abre, 1);
                eco.momento("olhar_fecha", t.fecha, 1);
            }
        }
    }

    /** Desfaz o golpe cancelado. */
    private void cancelar(String id) {
        // Unknown ids remove nothing but still send the "cancela" echo.
        switch (id) {
            case "lamina_d", "lamina_e" -> laminas.removeIf(x -> x.id.equals(id));
            // Every tear warning is removed, not only one.
            case "lagrimas" -> lagrimas.clear();
            case "varredura" -> varredura = null;
            case "clarao" -> clarao = null;
            case "marcado" -> { marcadoGolpe = null; marcado = -1; }
            case "olhar_total" -> olharTotal = null;
        }
        eco.momento("cancela", Double.NaN, 1);
    }

    /** Carga do golpe de marcação; cria o golpe se o aviso ainda não chegou. */
    private void carga(JsonObject o, long paredeMs) {
        Marcado m = marcadoGolpe;
        // A charge may arrive before its warning. A marking is then built from the current clock
        // with an 8000 ms end, and a later "marcado" warning replaces it.
        if (m == null) {
            m = new Marcado();
            m.inicia = (long) VigiliaRelogio.agoraMs();
            m.ate = m.inicia + 8000L;
            marcadoGolpe = m;
        }
        // The eye and charge keep their previous values when missing; the charge is clamped, so
        // 1.3 is stored as 1.
        int novo = (int) lerLong(o, "olho", m.olho);
        m.olho = novo;
        m.carga = sat(lerDouble(o, "carga", m.carga));
        m.encarando = (int) lerLong(o, "encarando", 0);
        m.cargaMs = paredeMs;
        marcado = m.olho;
    }

    /** Evento de olho: fecha ou abre um olho; a roda cega ou recobra; a marcação termina. */
    private void olho(JsonObject o, long agoraMs) {
        // The default -1 is out of range, so only the echoes and roda-wide events still apply.
        int i = (int) lerLong(o, "olho", -1);
        String evento = lerTexto(o, "evento");
        // Only eyes 0 to 17 touch the mask; with i = 3, "fecha" sets the bit worth 8 and "abre"
        // clears it.
        boolean emRoda = i >= 0 && i < 18;
        // Derived from the current fase; cega and recobra close or reopen all of that roda's eyes
        // at once.
        int mascaraRoda = VigiliaForma.mascaraDaRoda(fase);
        switch (evento) {
            case "fecha" -> {
                // receber passes the packet's wall time here, and that is what the event entries
                // store.
                if (emRoda) { olhosFechados |= (1 << i); olhoEventoMs[i] = agoraMs; olhoEventoFecha[i] = true; }
                // fechar o olho marcado cancela a marcação
                if (emRoda && i == marcado) { marcadoGolpe = null; marcado = -1; eco.momento("marcado_cancela", Double.NaN, 1); }
                // Sent for every "fecha" event, even with an out-of-range eye.
                eco.momento("olho_fecha", Double.NaN, 1);
            }
            case "abre" -> {
                if (emRoda) { olhosFechados &= ~(1 << i); olhoEventoMs[i] = agoraMs; olhoEventoFecha[i] = false; }
                eco.momento("olho_abre", Double.NaN, 0.6f);
            }
            // Blinding also exposes the boss and ends any marking.
            case "cega" -> { olhosFechados |= mascaraRoda; exposta = true; marcadoGolpe = null; marcado = -1;
                eco.momento("roda_cega", Double.NaN, 1); }
            case "recobra" -> { olhosFechados &= ~mascaraRoda; exposta = false; eco.momento("roda_recobra", Double.NaN, 1); }
            case "veredito" -> { marcadoGolpe = null; marcado = -1; eco.momento("marcado_veredito", Double.NaN, 1); }
            // Same as "veredito" but without an echo.
            case "desiste" -> { marcadoGolpe = null; marcado = -1; }
        }
    }

    /** Guarda um acerto, se o ponto veio completo. */
    private void acerto(JsonObject o, long paredeMs) {
        // px, py and pz default to NaN, so any missing or non-numeric coordinate drops the whole
        // hit.
        Acerto a = new Acerto();
        a.x = lerDouble(o, "px", Double.NaN);
        a.y = lerDouble(o, "py", Double.NaN);
        a.z = lerDouble(o, "pz", Double.NaN);
        if (Double.isNaN(a.x) || Double.isNaN(a.y) || Double.isNaN(a.z)) return;
        a.tipo = (int) lerLong(o, "tipo", 1);
        a.olho = (int) lerLong(o, "olho", -1);
        a.paredeMs = paredeMs;
        // With 12 hits stored, the oldest goes before appending, so the size never exceeds
        // MAX_ACERTOS.
        if (acertos.size() >= MAX_ACERTOS) acertos.remove(0);
        acertos.add(a);
    }

    private void meu(JsonObject o) {
        // The previous values are kept to detect transitions after the update.
        double efeitoAnterior = test;
        long fixadoAnterior = fixadoAte;
        // Only test keeps its old value when absent; the other fields fall back to 0 or false on
        // every packet.
        test = sat(lerDouble(o, "test", test));
        vista = lerBool(o, "vista", false);
        fixadoAte = lerLong(o, "fixadoAte", 0);
        imuneAte = lerLong(o, "imuneAte", 0);
        soltando = sat(lerDouble(o, "soltando", 0));
        double agora = VigiliaRelogio.agoraMs();
        // The first vig_meu only records state and fires no transition echoes.
        if (temMeu) {
            if (fixadoAte > agora && !(fixadoAnterior > agora)) eco.momento("fixado", Double.NaN, 1);
            // Fires only if the previous fixation had more than 250 ms left. At clock 10000, an
            // old end of 10400 gives "solto"; an end of 10100 does not.
            if (fixadoAnterior > agora + 250 && !(fixadoAte > agora)) eco.momento("solto", Double.NaN, 1);
            // Sent with the new end time whenever an active fixation starts or its end changes.
            if (fixadoAte > agora && fixadoAte != fixadoAnterior) eco.momento("sentenca", fixadoAte, 1);
            // Fires on an upward crossing of 0.75 while not fixed: 0.6 to 0.8 fires, 0.8 to 0.9
            // does not.
            if (efeitoAnterior < 0.75 && test >= 0.75 && !(fixadoAte > agora)) eco.momento("testemunhado_alto", Double.NaN, 1);
        }
        temMeu = true;
    }

    // =================== varrida ===================

    /** Tira o que já passou. {@code false} = sem notícia há tempo demais: o estado foi limpo. */
    public boolean varrer(double agora, long paredeMs) {
        // agora is the boss clock used for attack times; paredeMs is wall time, compared with
        // noticiaMs and hit times. Example: last packet at 1000 and paredeMs 21001 differ by
        // 20001, over the limit, so all state is cleared. A zero noticiaMs never times out.
        if (noticiaMs != 0 && paredeMs - noticiaMs > SEM_NOTICIA_MS) { limpar(); return false; }
        // Each attack lingers for a grace period after its last time before removal.
        laminas.removeIf(l -> agora > l.bate + 900);
        lagrimas.removeIf(g -> agora > g.pocaAte + 800);
        if (varredura != null && agora > varredura.chega + 900) varredura = null;
        if (clarao != null && agora > clarao.fecha + 1200) clarao = null;
        if (olharTotal != null && agora > olharTotal.fecha + 1200) olharTotal = null;
        // A marking lingers 20000 ms past ate unless an eye event or clock packet ends it sooner.
        if (marcadoGolpe != null && agora > marcadoGolpe.ate + 20_000) { marcadoGolpe = null; marcado = -1; }
        // Hits last 600 ms of wall time.
        acertos.removeIf(a -> paredeMs - a.paredeMs > 600);
        return true;
    }

    public void limpar() {
        // Resets fight and player state. Position, destrocos, nucleo, caixa and the noAr values
        // stay, but temCfg turns false.
        temCfg = false; temRelogio = false; temMeu = false;
        t0 = 0; fase = 0; semente = 0; olhosFechados = 0; marcado = -1; exposta = false;
        fixos = new double[0][];
        laminas.clear(); lagrimas.clear(); varredura = null; clarao = null; marcadoGolpe = null;
        olharTotal = null;
        acertos.clear();
        noAr = false;
        test = 0; soltando = 0; vista = false; fixadoAte = 0; imuneAte = 0;
        noticiaMs = 0;
        Arrays.fill(olhoEventoMs, 0L);
        // The echo is sent even when the state was already empty.
        eco.momento("limpar", Double.NaN, 0);
    }

    public int quantosDestrocos() {
        return VigiliaOlhar.quantosDestrocos(destrocos, fase);
    }

    /**
     * Tests bit id of the mask; with olhosFechados 8, id 3 counts as closed.
     */
    public boolean fechado(int id) {
        return ((olhosFechados >> id) & 1) != 0;
    }

    // =================== helpers de parse ===================

    private static double lerDouble(JsonObject o, String k, double fallback) {
        JsonElement e = o.get(k);
        return num(e) ? e.getAsDouble() : fallback;
    }

    private static long lerLong(JsonObject o, String k, long fallback) {
        JsonElement e = o.get(k);
        return num(e) ? e.getAsLong() : fallback;
    }

    /**
     * Accepts JSON booleans, or numbers where any nonzero value is true; strings fall back.
     */
    private static boolean lerBool(JsonObject o, String k, boolean fallback) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonPrimitive()) return fallback;
        if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
        if (num(e)) return e.getAsDouble() != 0.0;
        return fallback;
    }

    private static String lerTexto(JsonObject o, String k) {
        JsonElement e = o.get(k);
        // Never null, so the string switches in golpe, cancelar and olho can use the result
        // directly; a number is returned as its text.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static JsonObject lerObj(JsonObject o, String k) {
        JsonElement e = o.get(k);
        // Null for a missing key or a non-object value; cfg uses this null to tell whether the
        // noAr block exists.
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /**
     * Linhas numéricas com ao menos {@code minimo} colunas; linhas curtas ou com valor não
     * numérico são puladas.
     */
    private static double[][] matriz(JsonObject o, String k, int minimo) {
        JsonElement e = o.get(k);
        // A missing or non-array key gives an empty matrix, never null.
        if (e == null || !e.isJsonArray()) return new double[0][];
        List<double[]> lista = new ArrayList<>();
        for (JsonElement el : e.getAsJsonArray()) {
            // Example with minimo 2: [[1,2],[3],[4,"a"],[5,6,7]] yields [[1,2],[5,6,7]]; longer
            // rows keep all their columns.
            if (!el.isJsonArray() || el.getAsJsonArray().size() < minimo) continue;
            JsonArray a = el.getAsJsonArray();
            double[] v = new double[a.size()];
            boolean ok = true;
            for (int j = 0; j < v.length; j++) {
                if (!num(a.get(j))) { ok = false; break; }
                v[j] = a.get(j).getAsDouble();
            }
            if (ok) lista.add(v);
        }
        return lista.toArray(new double[0][]);
    }

}
