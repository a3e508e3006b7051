/*
 * Holds the client's picture of the LS theme, built only from server cues. A cue passes minha
 * first, then receber parses its extra JSON with the lenient readers at the bottom and switches on
 * the cue id, overwriting fields or adding to the lists of spheres, plates, warnings and escapes,
 * each stamped with the tick the caller passes in. passo is then called with the current tick to
 * drop whatever has run out, and limpar resets the state in one go. Most timestamp fields start at
 * -1, meaning not set.
 */
package com.dragonminez.champions.desafios.tematicas.ls.cliente;

import com.dragonminez.champions.desafios.comum.DsCue;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * ESTADO LOCAL LS: intérprete dos cues que o servidor manda para a temática LS.
 */
public final class LsEstadoCliente {

    /**
     * Filled from the "c" and "o" arrays of each estrelas cue and replaced wholesale every time,
     * never merged.
     */
    public final List<Integer> cristal = new ArrayList<>();
    public final List<Integer> omega = new ArrayList<>();
    public String dragao = "";
    public String estadoOnda = "";
    /**
     * Read from key "s" of the estrelas cue, 0 when absent or unreadable.
     */
    public int estrelaOnda;
    /**
     * Origin of the latest estrelas cue; null until the first one and after limpar.
     */
    public @Nullable Vec3 cristalPos;
    /** Instante (tique) do primeiro cue de estrelas. */
    public long estrelasDesde = -1;

    /** Portadores: id da entidade → estrelas. */
    public final Map<Integer, Integer> portadores = new HashMap<>();

    /** Fase de uma esfera: subindo, pega ou fugindo. */
    public enum FaseEsfera { SUBINDO, PEGA, FOGE }

    /**
     * One sphere tracked by star count. Its fields are reassigned in place as it moves from rising
     * to caught or fleeing, and desde plus dur give the window of the current stage, which passo
     * uses to expire it.
     */
    public static final class Esfera {
        public final int estrelas;
        public FaseEsfera fase;
        public Vec3 de;
        public Vec3 ate;
        /** Alvo da fase PEGA. */
        public Vec3 alvo;
        /**
         * At least 1 from the constructor and at least 10 after a pega or foge cue, so naSubida
         * never divides by zero.
         */
        public int dur;
        /** Instante (tique) em que essa etapa começou. */
        public long desde;
        public long fimSubida;

        Esfera(int estrelas, FaseEsfera fase, Vec3 de, Vec3 ate, int dur, long desde) {
            this.estrelas = estrelas; this.fase = fase; this.de = de; this.ate = ate;
            this.dur = Math.max(1, dur); this.desde = desde;
        }

        /** Onde ela está no instante {@code momento} da subida (curva ease-in). */
        public Vec3 naSubida(float momento) {
            // Progress is clamped to 0..1 and squared. Example: desde 100, dur 20, momento 110
            // gives u 0.5 and k 0.25; before desde k stays 0 and after desde+dur it stays 1.
            double u = Math.max(0.0F, Math.min(1.0F, (momento - desde) / dur));
            double k = u * u; // ease-in
            return de.m_82549_(ate.m_82546_(de).m_82490_(k));
        }
    }

    /**
     * Grows on esfera_cai, and on esfera_pega or esfera_foge when no rising sphere matches;
     * entries leave only through passo or limpar.
     */
    public final List<Esfera> esferas = new ArrayList<>();

    /** Ids do cartão Omega em jogo. */
    public List<Integer> omegaCartao = java.util.List.of();
    /**
     * Set only by an omega cue whose "f" is 0 or missing; passo puts it back to -1 after 120 ticks
     * while omegaCartao keeps its ids.
     */
    public long omegaDesde = -1;
    public int omegaEntidade = -1;

    /**
     * Created by the first genki cue and updated in place by later ones; removed by an "fim" state
     * or by passo 40 ticks after impact.
     */
    public static final class Genki {
        public Vec3 centro;
        public Vec3 alvo;
        public float raio;
        public float carga;
        /** Estado recebido ("lancada", "impacto", ...). */
        public String estado = "";
        public long desde;
        public long lancou = -1;
        public long impacto = -1;
        /** Quantos tiques a esfera leva até o impacto. */
        public int viagem = 24;
        /** Entidade alvo da esfera. */
        public int alvoEntidade = -1;
    }
    public @Nullable Genki genki;

    public int hospedeiro = -1;
    public int baby = -1;
    public String hospNome = "";
    /** Escudo do hospedeiro (-1 = nenhum). */
    public float hospEscudo = -1F;
    /** Vida do hospedeiro. */
    public float hospVida = 1F;
    /**
     * Changes only when the host entity differs, so repeated cues for the same host keep the
     * original start tick.
     */
    public long hospDesde = -1;
    /** Tique do último cue de hospedeiro recebido. */
    public long hospCue = -1;
    /**
     * Duration carried by the latest active hospedeiro cue.
     */
    public int hospResta;
    /**
     * At most one in flight. A new gosma cue clears the host, and a hospedeiro or expulso cue
     * clears the gosma.
     */
    public static final class Gosma {
        public int baby;
        public Vec3 de;
        public Vec3 ate;
        public int dur;
        /** Acertos da gosma até agora. */
        public int acertos;
        /** Meta de acertos (padrão 3). */
        public int meta;
        public long desde;
        /** Tique do último acerto. */
        public long ultimoAcerto = -1000;
    }
    public @Nullable Gosma gosma;
    /** Quando o hospedeiro foi expulso (tique) e por quantos tiques a animação dura. */
    public long expulsoDesde = -1;
    public int expulsoDur;
    /** Id da entidade expulsa. */
    public int expulsoEntidade = -1;

    /**
     * Built from a six-element tuple: x, y, z, state text, progress, item index.
     */
    public static final class Prato {
        public Vec3 p;
        public String estado = "tampado";
        public float prog;
        public int item;
        /** Instante (tique) em que o prato foi recebido. */
        public long desde;
    }
    /**
     * Emptied on every pratos cue before being refilled.
     */
    public final List<Prato> pratos = new ArrayList<>();
    /** Os itens do Whis (nomes traduzíveis). */
    public final List<String> itens = new ArrayList<>();
    /** Entidade do Whis — -1 fora do evento. */
    public int whis = -1;
    /** Quantos tiques a abertura leva. */
    public int abrir = 40;
    public long provaDesde = -1;
    public int provaDur;
    /** Quem fala: a entidade do Whis. */
    public int provaWhis = -1;
    public @Nullable Vec3 provaPrato;
    /** Lang key da fala. */
    public String provaFala = "";
    /** Escapes recentes: {entidade, tique}. */
    public final List<long[]> escapes = new ArrayList<>();
    public @Nullable Vec3 comeuOnde;
    public long comeuDesde = -1;

    public @Nullable Vec3 ringue;
    public float ringueRaio;
    public int escolhido = -1;
    public int bills = -1;
    public int ringueDur;
    public String escolhidoNome = "";
    public boolean solo;
    public long ringueDesde = -1;
    public long ringueFim = -1;
    public long piparoteDesde = -1;
    public int piparoteDur;
    public int piparotePerfeita;
    public String resultado = "";
    public long resultadoDesde = -1;

    /**
     * Copy of a cue's id, entity and extra text kept as a warning entry.
     */
    public record Aviso(String id, int entidade, String extra) {}

    public final List<Aviso> avisos = new ArrayList<>();
    public static final int AVISOS_MAX = 8;

    /**
     * Oldest entries are dropped first, so the list never holds more than AVISOS_MAX, e.g. a ninth
     * warning pushes out the first.
     */
    private void avisar(DsCue cue) {
        avisos.add(new Aviso(cue.id(), cue.entidade(), cue.extra()));
        while (avisos.size() > AVISOS_MAX) avisos.remove(0);
    }

    public record Impacto(String id, Vec3 c, Vec3 a, float raio, long desde) {}

    public final List<Impacto> impactos = new ArrayList<>();
    private static final int IMPACTOS_MAX = 8;

    /**
     * Public, so the caller supplies its own tick. The radius is floored at 0.5 (a radius of 0.2
     * is stored as 0.5), the list is trimmed oldest-first to eight, and passo drops entries older
     * than 24 ticks.
     */
    public void impacto(DsCue cue, long desde) {
        impactos.add(new Impacto(cue.id(), cue.origem(), cue.alvo(), Math.max(0.5F, cue.raio()), desde));
        while (impactos.size() > IMPACTOS_MAX) impactos.remove(0);
    }

    /** Cue desta temática? */
    public static boolean minha(DsCue cue) { return cue != null && "tematica_ls".equals(cue.tipo()); }

    /** Golpe de dragão: cue do tipo "golpe" com id {@code estrela_*}. */
    public static boolean impactoDeDragao(DsCue cue) {
        // Only "golpe" cues count, and only when the id begins with "estrela_".
        return cue != null && "golpe".equals(cue.tipo()) && cue.id().startsWith("estrela_");
    }

    /**
     * Aplica um cue do servidor ao estado local.
     * @param estrelasDesde o instante (tique) atribuído ao cue.
     */
    public void receber(DsCue cue, long estrelasDesde) {
        // A blank or malformed extra becomes an empty object, so every later lookup falls back to
        // its default instead of failing. The estrelasDesde parameter shadows the field and is the
        // tick of this cue.
        JsonObject ex = obj(cue.extra());
        switch (cue.id()) {
            case "estrelas" -> {
                cristal.clear(); omega.clear();
                cristal.addAll(ints(ex, "c"));
                omega.addAll(ints(ex, "o"));
                dragao = s(ex, "d", "");
                estrelaOnda = i(ex, "s", 0);
                estadoOnda = s(ex, "e", "");
                cristalPos = cue.origem();
                // Only the first estrelas cue sets the field; later ones leave it alone until
                // limpar.
                if (this.estrelasDesde < 0) this.estrelasDesde = estrelasDesde;
            }
            case "portador" -> {
                // A duration of zero or less removes the carrier; otherwise its count comes from
                // "s", default 1.
                if (cue.duracao() <= 0) portadores.remove(cue.entidade());
                else portadores.put(cue.entidade(), i(ex, "s", 1));
            }
            // Every falling sphere starts in the rising phase at the cue's tick.
            case "esfera_cai" -> esferas.add(new Esfera(i(ex, "s", 1),
                    FaseEsfera.SUBINDO, cue.origem(), cue.alvo(), cue.duracao(), estrelasDesde));
            case "esfera_pega" -> {
                // Default -1 makes maisPerto ignore star count, so a cue without "s" takes the
                // nearest rising sphere of any count.
                Esfera e = maisPerto(cue.origem(), i(ex, "s", -1));
                if (e == null) {
                    // With no rising sphere to match, a sphere is created on the spot so the catch
                    // can still be shown.
                    e = new Esfera(i(ex, "s", 1), FaseEsfera.PEGA, cue.origem(), cue.origem(), 20, estrelasDesde);
                    esferas.add(e);
                }
                e.fase = FaseEsfera.PEGA; e.de = cue.origem(); e.alvo = cue.alvo();
                // The catch lasts at least 10 ticks whatever the cue says.
                e.desde = estrelasDesde; e.dur = Math.max(10, cue.duracao());
                avisar(cue);
            }
            case "esfera_foge" -> {
                Esfera e = maisPerto(cue.origem(), i(ex, "s", -1));
                if (e == null) {
                    e = new Esfera(i(ex, "s", 1), FaseEsfera.FOGE, cue.origem(), cue.origem(), 20, estrelasDesde);
                    esferas.add(e);
                }
                // Unlike a catch, a flee keeps the old ate and alvo and only moves the starting
                // point.
                e.fase = FaseEsfera.FOGE; e.de = cue.origem();
                e.desde = estrelasDesde; e.dur = Math.max(10, cue.duracao());
            }
            case "omega" -> {
                // Card ids and their timer are taken only when flag "f" is 0 or absent; the entity
                // is updated in every case.
                if (i(ex, "f", 0) == 0) {
                    omegaCartao = ints(ex, "o");
                    omegaDesde = estrelasDesde;
                }
                omegaEntidade = cue.entidade();
            }
            case "genki" -> {
                String est = s(ex, "e", "");
                // The "fim" state discards the genki and stops processing this cue.
                if ("fim".equals(est)) { genki = null; return; }
                if (genki == null) { genki = new Genki(); genki.desde = estrelasDesde; }
                genki.centro = cue.origem();
                genki.alvo = cue.alvo();
                genki.raio = cue.raio();
                genki.viagem = Math.max(1, cue.duracao());
                genki.alvoEntidade = cue.entidade();
                genki.estado = est;
                // Charge keeps its previous value when "p" is absent.
                genki.carga = (float) d(ex, "p", genki.carga);
                // The launch tick is recorded once, while the impact tick is overwritten by each
                // impacto cue.
                if ("lancada".equals(est) && genki.lancou < 0) genki.lancou = estrelasDesde;
                if ("impacto".equals(est)) genki.impacto = estrelasDesde;
            }
            case "hospedeiro" -> {
                // Read before the branch, so even a clearing cue can update the baby entity.
                baby = i(ex, "baby", baby);
                // Clearing leaves hospVida, hospDesde and hospResta at their last values.
                if (cue.entidade() < 0 || cue.duracao() <= 0) {
                    hospedeiro = -1; hospNome = ""; hospEscudo = -1F;
                } else {
                    // Troca de hospedeiro: reinicia o instante
                    if (hospedeiro != cue.entidade()) hospDesde = estrelasDesde;
                    hospedeiro = cue.entidade();
                    hospNome = s(ex, "nome", "");
                    hospEscudo = (float) d(ex, "esc", -1D);
                    hospVida = (float) d(ex, "vida", 1D);
                    hospResta = cue.duracao();
                    hospCue = estrelasDesde;
                    // A confirmed host ends any gosma in flight.
                    gosma = null;
                }
            }
            case "gosma" -> {
                // A gosma cue with no duration only reports hits; without a gosma in flight it
                // changes nothing.
                if (cue.duracao() <= 0) {
                    // Só atualiza os acertos da gosma em voo
                    if (gosma != null) {
                        gosma.acertos = i(ex, "ac", gosma.acertos);
                        gosma.ultimoAcerto = estrelasDesde;
                    }
                    break;
                }
                Gosma g = new Gosma();
                g.baby = cue.entidade();
                g.de = cue.origem();
                g.ate = cue.alvo();
                g.dur = cue.duracao();
                g.desde = estrelasDesde;
                g.acertos = i(ex, "ac", 0);
                // Goal defaults to 3 and is never below 1.
                g.meta = Math.max(1, i(ex, "meta", 3));
                gosma = g;
                baby = cue.entidade();
                // Launching a gosma means the previous host is gone.
                hospedeiro = -1;
            }
            case "expulso" -> {
                expulsoDesde = estrelasDesde;
                // Duration at least 1 tick.
                expulsoDur = Math.max(1, cue.duracao());
                expulsoEntidade = cue.entidade();
                gosma = null;
                hospedeiro = -1;
                avisar(cue);
            }
            case "pratos" -> {
                pratos.clear();
                // An empty cue clears the plates but leaves whis, abrir and itens as they were.
                if (cue.duracao() <= 0) break;
                whis = i(ex, "w", -1);
                abrir = Math.max(1, i(ex, "abrir", 40));
                java.util.List<String> novos = strs(ex, "i");
                // Item names are replaced only when the cue carries a non-empty list.
                if (!novos.isEmpty()) { itens.clear(); itens.addAll(novos); }
                for (JsonElement el : arr(ex, "p")) {
                    // A tuple with a missing or mistyped element is skipped on its own; the
                    // remaining plates still load.
                    try {
                        JsonArray t = el.getAsJsonArray();
                        Prato p = new Prato();
                        p.p = new Vec3(t.get(0).getAsDouble(), t.get(1).getAsDouble(), t.get(2).getAsDouble());
                        p.estado = t.get(3).getAsString();
                        p.prog = t.get(4).getAsFloat();
                        p.item = t.get(5).getAsInt();
                        p.desde = estrelasDesde;
                        pratos.add(p);
                    } catch (RuntimeException e) { /* tupla quebrada: ignora */ }
                }
            }
            case "prova" -> {
                provaDesde = estrelasDesde;
                provaDur = Math.max(1, cue.duracao());
                provaWhis = cue.entidade();
                provaPrato = cue.origem();
                // Falls back to the given lang key when "fala" is absent.
                provaFala = s(ex, "fala", "dsc.tem.whis.delicia");
            }
            case "comeu" -> { comeuOnde = cue.origem(); comeuDesde = estrelasDesde; }
            case "escapou" -> {
                // Each entry is {entity, tick}; at most six are kept, oldest removed first, and
                // passo drops them after 20 ticks.
                escapes.add(new long[]{cue.entidade(), estrelasDesde});
                while (escapes.size() > 6) escapes.remove(0);
                avisar(cue);
            }
            case "ringue" -> {
                // duração <= 0 = o ringue acabou
                if (cue.duracao() <= 0) {
                    // The end tick is stamped only when a ring was active, so a repeated end cue
                    // does not move it.
                    if (ringue != null) ringueFim = estrelasDesde;
                    ringue = null; piparoteDesde = -1;
                    break;
                }
                ringue = cue.origem();
                ringueRaio = cue.raio();
                ringueDur = cue.duracao();
                ringueDesde = estrelasDesde;
                ringueFim = -1;
                escolhido = cue.entidade();
                bills = i(ex, "bills", -1);
                escolhidoNome = s(ex, "nome", "");
                solo = b(ex, "solo", false);
                piparoteDesde = -1;
                // Starting a ring clears the previous test result and any flick in progress.
                resultado = "";
                avisar(cue);
            }
            case "piparote" -> {
                piparoteDesde = estrelasDesde;
                piparoteDur = Math.max(1, cue.duracao());
                // Default 5, never below 1.
                piparotePerfeita = Math.max(1, i(ex, "perfeita", 5));
                escolhido = cue.entidade();
            }
            case "teste_fim" -> {
                resultado = s(ex, "r", "");
                resultadoDesde = estrelasDesde;
                piparoteDesde = -1;
                avisar(cue);
            }
            default -> {}
        }
    }

    /**
     * Passa o tempo local: descarta esferas, gosma, escapes, impactos e genki vencidos
     * e expira o cartão Omega.
     */
    public void passo(long agora) {
        var itInner = esferas.iterator();
        while (itInner.hasNext()) {
            Esfera e = itInner.next();
            // Rising spheres get 40 ticks of grace, other phases 6. Example: rising, desde 100,
            // dur 20 is removed once agora passes 160.
            long folga = e.fase == FaseEsfera.SUBINDO ? 40 : 6;
            if (agora - e.desde > e.dur + folga) itInner.remove();
        }
        // The gosma lingers 60 ticks past its flight time.
        if (gosma != null && agora - gosma.desde > gosma.dur + 60) gosma = null;
        escapes.removeIf(x -> agora - x[1] > 20);
        impactos.removeIf(im -> agora - im.desde() > 24);
        // A genki only expires after its impact, 40 ticks later; before impact it stays until a
        // "fim" cue.
        if (genki != null && genki.impacto >= 0 && agora - genki.impacto > 40) genki = null;
        if (omegaDesde >= 0 && agora - omegaDesde > 120) omegaDesde = -1;
    }

    /**
     * Returns the lists and most markers to their starting values in one call.
     */
    public void limpar() {
        cristal.clear(); omega.clear(); dragao = ""; estadoOnda = ""; estrelaOnda = 0; cristalPos = null;
        estrelasDesde = -1;
        portadores.clear(); esferas.clear();
        omegaCartao = java.util.List.of(); omegaDesde = -1;
        genki = null;
        hospedeiro = -1; baby = -1; hospNome = ""; gosma = null; expulsoDesde = -1;
        pratos.clear(); whis = -1; provaDesde = -1;
        escapes.clear();
        comeuDesde = -1;
        ringue = null; escolhido = -1; bills = -1; piparoteDesde = -1;
        resultado = ""; resultadoDesde = -1;
        avisos.clear(); impactos.clear();
    }

    /**
     * Inclusive at the end: desde 50 and dur 30 are still true at tick 80.
     */
    public boolean provando(long agora) { return provaDesde >= 0 && agora - provaDesde <= provaDur; }

    public boolean testando() { return ringue != null; }

    /** A esfera subindo mais perto de {@code p} (com {@code anos} estrelas, se positivo). */
    private @Nullable Esfera maisPerto(Vec3 p, int anos) {
        // The strict comparison keeps the earlier sphere when two give the same m_82557_ value.
        Esfera melhor = null;
        double menor = Double.MAX_VALUE;
        for (Esfera e : esferas) {
            if (e.fase != FaseEsfera.SUBINDO) continue;
            if (anos > 0 && e.estrelas != anos) continue;
            double d = e.de.m_82557_(p);
            if (d < menor) { menor = d; melhor = e; }
        }
        return melhor;
    }

    // ---- leitura tolerante do JSON extra ----
    static JsonObject obj(String s) {
        // Parse failures and non-object JSON both yield an empty object.
        if (s == null || s.isBlank()) return new JsonObject();
        try { JsonElement e = JsonParser.parseString(s); return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject(); }
        catch (RuntimeException e) { return new JsonObject(); }
    }
    /**
     * A JSON null counts as missing here; every reader returns its default on a type mismatch
     * instead of throwing.
     */
    static String s(JsonObject o, String k, String def) { try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def; } catch (RuntimeException e) { return def; } }
    static int i(JsonObject o, String k, int def) { try { return o.has(k) ? o.get(k).getAsInt() : def; } catch (RuntimeException e) { return def; } }
    static double d(JsonObject o, String k, double def) { try { return o.has(k) ? o.get(k).getAsDouble() : def; } catch (RuntimeException e) { return def; } }
    static boolean b(JsonObject o, String k, boolean def) { try { return o.has(k) ? o.get(k).getAsBoolean() : def; } catch (RuntimeException e) { return def; } }
    /**
     * A missing key or a non-array value gives an empty array, so callers can loop without checks.
     */
    static JsonArray arr(JsonObject o, String k) { return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray(); }
    /**
     * Elements that are not numbers are skipped, so [1, {}, 3] gives [1, 3].
     */
    static List<Integer> ints(JsonObject o, String k) { List<Integer> l = new ArrayList<>(); for (JsonElement e : arr(o, k)) try { l.add(e.getAsInt()); } catch (RuntimeException ig) { /* elemento inválido: ignora */ } return l; }
    static List<String> strs(JsonObject o, String k) { List<String> l = new ArrayList<>(); for (JsonElement e : arr(o, k)) try { l.add(e.getAsString()); } catch (RuntimeException ig) { /* elemento inválido: ignora */ } return l; }
}
