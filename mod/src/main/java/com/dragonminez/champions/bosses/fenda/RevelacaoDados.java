package com.dragonminez.champions.bosses.fenda;

import com.dragonminez.champions.bossfight.BossFightDefs;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A direção de câmera da chegada de um boss, lida da seção {@code "revelacao"} de uma cena em
 * {@code bossfights/<encontro>.json}. O leitor nunca lança: tempos fora de ordem são ajustados, e o que foi
 * ajustado ou ignorado fica anotado em {@link #problemas}.
 */
public final class RevelacaoDados {
    /** Folga usada quando um plano declara {@code "livre": "longe"}. */
    public static final double LONGE = 70.0;

    /** Duração, em segundos, usada quando não há cena declarada. */
    public static final double SEM_CENA_S = 8.0;

    /// Curvas de interpolação pedidas por segmento.
    public static final int LINEAR = 0, SUAVE = 1, ENTRA = 2, SAI = 3;

    // Quadros de referência.
    public static final char VAGA = 'v', PRACA = 'p', CORPO = 'c', ROSTO = 'r', TOPO = 'o', TRILHA = 't', HEROI = 'h';

    /**
     * O portal declarado na seção {@code "portal"} de uma cena. Os tempos são em segundos da cena.
     *
     * @param riscoEm primeiro tempo do portal
     * @param abreEm  quando ele abre
     * @param saiEm   quando as criaturas começam a sair
     * @param fechaEm quando ele fecha
     * @param altura  altura, blocos
     * @param largura largura, blocos
     * @param laminas até três números declarados em {@code "laminas"}; vazio quando ausente
     * @param raio    raio ao redor do portal
     * @param somemEm quando ele some; ausente = {@code fechaEm}
     */
    public record PortalDecl(double riscoEm, double abreEm, double saiEm, double fechaEm,
                             double altura, double largura, double[] laminas, double raio, double somemEm) {
    }

    /**
     * O palco declarado na seção {@code "palco"} de uma cena.
     *
     * @param marcador nome do marcador, ou vazio
     * @param mapa     posição no mapa (x y z), ou {@code null}
     * @param desloca  deslocamento adicional (x y z), zero quando ausente
     * @param yaw      rotação em graus em torno do eixo vertical, NaN quando ausente
     */
    public record PalcoDecl(String marcador, double[] mapa, double[] desloca, double yaw) {
    }

    /**
     * Um ponto de um plano: o {@code quadro} de referência e três coordenadas nele. O {@code t} só vale no quadro
     * {@link #TRILHA}.
     */
    public record Ponto(char quadro, double frente, double cima, double lado, double t) {
    }

    /**
     * Um plano de revelação.
     *
     * @param tipo   {@code "heroi"}, {@code "cartao"} ou vazio (os pontos mandam sozinhos)
     * @param nome   rótulo do plano
     * @param de     início, segundos da cena
     * @param ate    fim, segundos da cena
     * @param olhoA  posição da câmera no início
     * @param olhoB  posição da câmera no fim
     * @param focoA  para onde a câmera olha no início
     * @param focoB  para onde a câmera olha no fim
     * @param fovA   campo de visão inicial, em graus
     * @param fovB   campo de visão final, em graus
     * @param curva  curva de interpolação (LINEAR, SUAVE, ENTRA, SAI)
     * @param tremor intensidade do tremor
     * @param roloA  rolo inicial da câmera, em graus
     * @param roloB  rolo final da câmera, em graus
     * @param livre  folga, em blocos
     * @param segue  três números declarados em {@code "segue"}, ou {@code null}
     */
    public record PlanoDecl(String tipo, String nome, double de, double ate,
                            Ponto olhoA, Ponto olhoB, Ponto focoA, Ponto focoB,
                            double fovA, double fovB, int curva, double tremor, double roloA, double roloB, double livre, double[] segue) {
    }

    public final String boss;
    public final String cena;
    public final boolean declarada;
    /**
     * These are scene seconds and keep the ordering enforced in ler. rosto, topo and largura are
     * NaN when not declared; when both are present, topo >= rosto.
     */
    public final double dur, sinalEm, formaEm, picoEm, cartaoEm, ocultoAte, rosto, topo, largura;
    public final List<double[]> trilha;
    public final List<PlanoDecl> planos;
    /** O palco declarado, ou null. */
    public final PalcoDecl palco;
    /** O portal declarado, ou null. */
    public final PortalDecl portal;
    /** Avisos sobre o que foi ajustado ou ignorado na leitura. */
    public final List<String> problemas;

    /**
     * Kept as given, NaN included, so semDeclaracao can derive again from the same inputs.
     */
    private final double cartaoDaCena;

    private RevelacaoDados(String boss, String cena, boolean declarada, double dur, double sinalEm, double formaEm,
                           double picoEm, double cartaoEm, double ocultoAte, double rosto, double topo, double largura,
                           PalcoDecl palco, List<double[]> trilha, List<PlanoDecl> planos, List<String> problemas,
                           double cartaoDaCena) {
        this.boss = boss;
        this.cena = cena;
        this.declarada = declarada;
        this.dur = dur;
        this.sinalEm = sinalEm;
        this.formaEm = formaEm;
        this.picoEm = picoEm;
        this.cartaoEm = cartaoEm;
        this.ocultoAte = ocultoAte;
        this.rosto = rosto;
        this.topo = topo;
        this.largura = largura;
        this.palco = palco;
        // O portal vem do que o último ler/semPlanos desta thread deixou em PORTAL_EM_LEITURA
        this.portal = PORTAL_EM_LEITURA.get();
        // These wrap the given lists without copying them, which is why semPlanos passes fresh
        // lists.
        this.trilha = Collections.unmodifiableList(trilha);
        this.planos = Collections.unmodifiableList(planos);
        this.problemas = Collections.unmodifiableList(problemas);
        this.cartaoDaCena = cartaoDaCena;
    }

    /** Os valores derivados só da duração, sem seção declarada. */
    public static RevelacaoDados padrao(String boss, String cena, double dur) {
        return ler(boss, cena, dur, Double.NaN, null);
    }

    /**
     * Lê a seção {@code "revelacao"} de uma cena, ajustada contra a duração da cena e o tempo do evento {@code cartao}.
     *
     * @param boss         chave do boss
     * @param cena         nome da cena
     * @param dur          duração da cena, em segundos; abaixo de 2 ou não finita, vale 6
     * @param cartaoDaCena o {@code t} do evento {@code cartao}, em segundos, NaN = não declarado
     * @param cenaObj      a seção crua, {@code null} = não declarada: valores derivados da duração
     */
    public static RevelacaoDados ler(String boss, String cena, double dur, double cartaoDaCena, JsonObject cenaObj) {
        List<String> problemas = new ArrayList<>();
        // A duration that is not finite or is under 2 s is replaced by 6 s before anything is
        // derived from it.
        if (!Double.isFinite(dur) || dur < 2.0) dur = 6.0;
        boolean declarada = cenaObj != null;
        if (cenaObj == null) cenaObj = new JsonObject();

        // The cartao event time is used only when it is finite and positive; otherwise cartao
        // falls at 74% of the duration.
        double cartaoLido = num(cenaObj, "cartaoEm", Double.isFinite(cartaoDaCena) && cartaoDaCena > 0 ? cartaoDaCena : dur * 0.74);
        double picoLido = num(cenaObj, "picoEm", Math.min(dur * 0.62, cartaoLido - 0.3));
        double formaLido = num(cenaObj, "formaEm", Math.min(dur * 0.28, picoLido * 0.5));
        double sinalLido = num(cenaObj, "sinalEm", Math.min(Math.max(0.4, dur * 0.12), formaLido * 0.5));
        double limite = dur - 0.9;
        // Each time is clamped against the already-clamped later one, so cartaoEm must be settled
        // first. Afterwards sinalEm + 0.2 <= formaEm, formaEm + 0.3 <= picoEm, and picoEm <=
        // cartaoEm always hold. With dur 8 and no cartao event the derived values are 0.96, 2.24,
        // 4.96 and 5.92, and none of them moves.
        double cartaoEm = clamp(cartaoLido, 1.2, limite - 0.3);
        double picoEm = clamp(picoLido, 0.9, cartaoEm);
        double formaEm = clamp(formaLido, 0.4, picoEm - 0.3);
        double sinalEm = clamp(sinalLido, 0.1, formaEm - 0.2);
        // This is an exact comparison, so any clamp that moves a value adds the warning. That
        // includes derived values in short scenes, such as cartao 1.48 becoming 1.2 at dur 2.
        if (cartaoEm != cartaoLido || picoEm != picoLido || formaEm != formaLido || sinalEm != sinalLido)
            problemas.add(String.format(Locale.ROOT, "tempos fora de ordem (sinal %.2f, forma %.2f, pico %.2f, cartão %.2f, dur %.2f): ajustados",
                    sinalLido, formaLido, picoLido, cartaoLido, dur));

        double ocultoAte = clamp(num(cenaObj, "ocultoAte", formaEm), 0.0, limite);
        double rosto = num(cenaObj, "rosto", Double.NaN);
        double topo = num(cenaObj, "topo", Double.NaN);
        double largura = num(cenaObj, "largura", Double.NaN);
        if (Double.isFinite(rosto) && Double.isFinite(topo) && topo < rosto) {
            problemas.add("topo abaixo do rosto: trocados");
            double troca = rosto;
            rosto = topo;
            topo = troca;
        }
        PalcoDecl palco = palco(cenaObj.get("palco"), problemas);

        List<double[]> trilha = new ArrayList<>();
        if (cenaObj.has("trilha") && cenaObj.get("trilha").isJsonArray()) {
            for (JsonElement el : cenaObj.getAsJsonArray("trilha")) {
                double[] valores = numeros(el);
                if (valores == null || valores.length < 4) {
                    problemas.add("trilha: ponto ilegível " + el);
                    continue;
                }
                trilha.add(new double[]{valores[0], valores[1], valores[2], valores[3]});
            }
        }
        // trilhaEm depends on this ascending order. The sort is stable, so points with equal times
        // keep their file order.
        trilha.sort(Comparator.comparingDouble(r -> r[0]));

        // This must run before the constructor call below, because the constructor takes its
        // portal from this thread-local. Moving it later would give the new object the portal left
        // by the previous read on this thread.
        PORTAL_EM_LEITURA.set(portal(cenaObj.get("portal"), dur, problemas));

        // The index order must match the switch in tempo: 0 sinal, 1 forma, 2 pico, 3 cartao, 4
        // fim.
        double[] quadro = {sinalEm, formaEm, picoEm, cartaoEm, dur};
        List<PlanoDecl> planos = new ArrayList<>();
        if (cenaObj.has("planos") && cenaObj.get("planos").isJsonArray()) {
            // The count is 1-based and includes entries that are not objects, so warnings name the
            // entry's position in the array.
            int indice = 0;
            for (JsonElement el : cenaObj.getAsJsonArray("planos")) {
                indice++;
                PlanoDecl plano = el.isJsonObject() ? plano(el.getAsJsonObject(), quadro, !trilha.isEmpty(), indice, problemas) : null;
                if (plano != null) planos.add(plano);
            }
            planos.sort(Comparator.comparingDouble(PlanoDecl::de));
        }

        return new RevelacaoDados(boss == null ? "" : boss, cena == null ? "" : cena, declarada, dur,
                sinalEm, formaEm, picoEm, cartaoEm, ocultoAte, rosto, topo, largura, palco, trilha, planos, problemas, cartaoDaCena);
    }

    /** Uma cópia sem os planos, mantendo o portal. */
    public RevelacaoDados semPlanos() {
        // Restores this object's portal into the thread-local so the copy built next picks up the
        // same portal.
        PORTAL_EM_LEITURA.set(portal);
        return new RevelacaoDados(boss, cena, declarada, dur, sinalEm, formaEm, picoEm, cartaoEm, ocultoAte, rosto, topo,
                largura, palco, new ArrayList<>(trilha), new ArrayList<>(), new ArrayList<>(problemas), cartaoDaCena);
    }

    /** Os valores derivados só da duração e do cartão desta cena, sem a seção declarada. */
    public RevelacaoDados semDeclaracao() {
        // Passing null makes the portal read find no section, so the result never has a portal.
        return ler(boss, cena, dur, cartaoDaCena, null);
    }

    /**
     * Kept per thread, so reads running on different threads never pick up each other's portal.
     */
    private static final ThreadLocal<PortalDecl> PORTAL_EM_LEITURA = new ThreadLocal<>();
    private static final String RAIZ = "/assets/dragonminez/bossfights/";

    /// Lê a seção {@code "portal"}; exige riscoEm <= abreEm <= saiEm < dur, senão é ignorada com aviso.
    private static PortalDecl portal(JsonElement el, double dur, List<String> problemas) {
        if (el == null || !el.isJsonObject()) return null;
        JsonObject obj = el.getAsJsonObject();
        double riscoEm = num(obj, "riscoEm", Double.NaN);
        double abreEm = num(obj, "abreEm", Double.NaN);
        double saiEm = num(obj, "saiEm", Double.NaN);
        // Written as a negation so that a NaN from a missing key fails the test.
        if (!(riscoEm >= 0.0 && abreEm >= riscoEm && saiEm >= abreEm && saiEm < dur)) {
            problemas.add("portal: riscoEm <= abreEm <= saiEm < dur são obrigatórios; ignorado");
            return null;
        }
        // fechaEm is never earlier than saiEm + 0.8; when absent it is saiEm + 1.8. somemEm is not
        // clamped.
        double fechaEm = Math.max(saiEm + 0.8, num(obj, "fechaEm", saiEm + 1.8));
        double[] laminas = numeros(obj.get("laminas"));
        if (laminas == null) laminas = new double[0];
        if (laminas.length > 3) laminas = Arrays.copyOf(laminas, 3);
        return new PortalDecl(riscoEm, abreEm, saiEm, fechaEm, clamp(num(obj, "altura", 27.0), 4.0, 80.0),
                clamp(num(obj, "largura", 11.0), 2.0, 60.0), laminas,
                clamp(num(obj, "raio", 9.0), 3.0, 40.0), num(obj, "somemEm", fechaEm));
    }

    /// Clamp que devolve {@code lo} quando {@code hi < lo}.
    private static double clamp(double valor, double lo, double hi) {
        // When hi < lo the floor wins. With dur 2, cartaoLido 1.48 becomes 1.2, which is past
        // limite 1.1. A NaN value passes through as NaN.
        return hi < lo ? lo : Math.max(lo, Math.min(hi, valor));
    }

    /// Lê um número, ou o padrão quando a chave falta, não é primitiva, não é finita ou é ilegível.
    private static double num(JsonObject obj, String chave, double padrao) {
        try {
            JsonElement el = obj.get(chave);
            if (el == null || !el.isJsonPrimitive()) return padrao;
            // A string primitive is parsed as a number. A non-numeric string throws and falls to
            // the default.
            double v = el.getAsDouble();
            return Double.isFinite(v) ? v : padrao;
        } catch (RuntimeException ignorado) {
            return padrao;
        }
    }

    /// Números de um elemento, array ou string separada por espaço, vírgula ou ponto e vírgula. {@code null} se ilegível.
    static double[] numeros(JsonElement el) {
        try {
            if (el == null || el.isJsonNull()) return null;
            if (el.isJsonArray()) {
                JsonArray arr = el.getAsJsonArray();
                // An empty array gives an empty result, not null.
                double[] saida = new double[arr.size()];
                for (int i = 0; i < saida.length; i++) {
                    saida[i] = arr.get(i).getAsDouble();
                    if (!Double.isFinite(saida[i])) return null;
                }
                return saida;
            }
            // The string is trimmed first so the split never yields an empty leading part. An
            // empty string still fails to parse and gives null.
            String[] partes = el.getAsString().trim().split("[\\s,;]+");
            double[] saida = new double[partes.length];
            for (int i = 0; i < saida.length; i++) {
                saida[i] = Double.parseDouble(partes[i]);
                if (!Double.isFinite(saida[i])) return null;
            }
            return saida;
        } catch (RuntimeException ignorado) {
            return null;
        }
    }

    /**
     * Lê a seção {@code "palco"}. Precisa de {@code mapa} (três números ou mais) ou de {@code marcador}; sem nenhum
     * dos dois, devolve {@code null} com aviso.
     */
    private static PalcoDecl palco(JsonElement el, List<String> problemas) {
        if (el == null || !el.isJsonObject()) return null;
        JsonObject obj = el.getAsJsonObject();
        double[] mapa = numeros(obj.get("mapa"));
        double[] desloca = numeros(obj.get("desloca"));
        String marcador = obj.has("marcador") && obj.get("marcador").isJsonPrimitive()
                ? obj.get("marcador").getAsString().trim() : "";
        // Fewer than three numbers discards the value; more than three are kept as they are.
        if (mapa != null && mapa.length < 3) mapa = null;
        if (desloca != null && desloca.length < 3) desloca = null;
        if (mapa == null && marcador.isEmpty()) {
            problemas.add("palco sem \"mapa\" nem \"marcador\": ignorado");
            return null;
        }
        return new PalcoDecl(marcador, mapa, desloca == null ? new double[]{0, 0, 0} : desloca, num(obj, "yaw", Double.NaN));
    }

    /// Resolve um tempo do plano para segundos da cena: número, {@code "sinal"}, {@code "forma"}, {@code "pico"},
    /// {@code "cartao"}, {@code "fim"}, NaN se ilegível.
    private static double tempo(JsonElement el, double[] quadro) {
        if (el == null || !el.isJsonPrimitive()) return Double.NaN;
        try {
            if (el.getAsJsonPrimitive().isNumber()) return el.getAsDouble();
            String s = el.getAsString().trim().toLowerCase(Locale.ROOT);
            return switch (s) {
                case "sinal" -> quadro[0];
                case "forma" -> quadro[1];
                case "pico" -> quadro[2];
                case "cartao", "cartão" -> quadro[3];
                case "fim" -> quadro[4];
                default -> Double.parseDouble(s);
            };
        } catch (RuntimeException ignorado) {
            return Double.NaN;
        }
    }

    /**
     * Lê um ponto: o nome do quadro ({@code vaga}, {@code praca}, {@code corpo}, {@code rosto}, {@code topo},
     * {@code trilha}, {@code heroi}, ou a inicial, menos em {@code topo}) seguido de até três números; {@code trilha}
     * pede antes o instante. {@code null} se ilegível ou com números sobrando.
     */
    public static Ponto ponto(JsonElement el) {
        if (el == null || !el.isJsonPrimitive()) return null;
        String[] partes;
        try {
            partes = el.getAsString().trim().split("[\\s,;]+");
        } catch (RuntimeException ignorado) {
            return null;
        }
        if (partes.length == 0 || partes[0].isEmpty()) return null;
        int quadro = switch (partes[0].toLowerCase(Locale.ROOT)) {
            case "v", "vaga" -> VAGA;
            case "p", "praca", "praça" -> PRACA;
            case "c", "corpo" -> CORPO;
            case "r", "rosto" -> ROSTO;
            // topo has no one-letter form because "t" already means trilha.
            case "topo" -> TOPO;
            case "t", "trilha" -> TRILHA;
            case "h", "heroi", "herói" -> HEROI;
            // 0 means unknown, since no frame letter is 0.
            default -> 0;
        };
        if (quadro == 0) return null;
        try {
            double t = 0;
            int indice = 1;
            if (quadro == TRILHA) {
                if (partes.length < 2) return null;
                t = Double.parseDouble(partes[indice++]);
            }
            double[] valores = new double[3];
            // Missing coordinates stay 0, so "corpo 3" is frente 3, cima 0, lado 0.
            for (int i = 0; i < 3 && indice < partes.length; i++, indice++) valores[i] = Double.parseDouble(partes[indice]);
            // Número sobrando torna o ponto ilegível
            if (indice < partes.length) return null;
            // parseDouble accepts "NaN" and "Infinity", so the result still needs this check.
            for (double v : valores) if (!Double.isFinite(v)) return null;
            return Double.isFinite(t) ? new Ponto((char) quadro, valores[0], valores[1], valores[2], t) : null;
        } catch (NumberFormatException ignorado) {
            return null;
        }
    }

    /// Curva de interpolação do plano; ausente é {@link #LINEAR}.
    private static int curva(JsonObject obj) {
        if (!obj.has("curva") || !obj.get("curva").isJsonPrimitive()) return LINEAR;
        return switch (obj.get("curva").getAsString().trim().toLowerCase(Locale.ROOT)) {
            case "suave" -> SUAVE;
            case "entra" -> ENTRA;
            case "sai" -> SAI;
            default -> LINEAR;
        };
    }

    /// Um plano da seção, {@code null} se o intervalo ou os pontos forem ilegíveis (descartado com aviso).
    private static PlanoDecl plano(JsonObject obj, double[] quadro,
                                   boolean temTrilha, int indice, List<String> problemas) {
        double de = tempo(obj.get("de"), quadro);
        double ate = tempo(obj.get("ate"), quadro);
        String tipo = obj.has("tipo") && obj.get("tipo").isJsonPrimitive()
                ? obj.get("tipo").getAsString().trim().toLowerCase(Locale.ROOT) : "";
        String nome = obj.has("nome") && obj.get("nome").isJsonPrimitive() ? obj.get("nome").getAsString()
                : (tipo.isEmpty() ? "plano " + indice : tipo);
        // ate must be strictly after de, and de cannot be negative. ate is not bounded by the
        // duration.
        if (!Double.isFinite(de) || !Double.isFinite(ate) || ate <= de || de < 0) {
            problemas.add("plano " + indice + " (" + nome + "): de/ate ilegível");
            return null;
        }
        if (!tipo.isEmpty() && !tipo.equals("heroi") && !tipo.equals("cartao")) {
            problemas.add("plano " + indice + " (" + nome + "): tipo desconhecido \"" + tipo + "\"");
            return null;
        }

        Ponto olho = ponto(obj.get("olho"));
        // A key that is present but unreadable gives null here, not the start point. Only typeless
        // plans and the cartao focus reject that.
        Ponto olhoAte = obj.has("olhoAte") ? ponto(obj.get("olhoAte")) : olho;
        Ponto foco = ponto(obj.get("foco"));
        Ponto focoAte = obj.has("focoAte") ? ponto(obj.get("focoAte")) : foco;
        if (tipo.isEmpty() && (olho == null || olhoAte == null || foco == null || focoAte == null)) {
            problemas.add("plano " + indice + " (" + nome + "): olho ou foco ilegível");
            return null;
        }
        if (tipo.equals("cartao") && (foco == null || focoAte == null)) {
            problemas.add("plano " + indice + " (" + nome + "): o cartão precisa de \"foco\"");
            return null;
        }
        for (Ponto p : new Ponto[]{olho, olhoAte, foco, focoAte})
            if (p != null && p.quadro() == TRILHA && !temTrilha) {
                problemas.add("plano " + indice + " (" + nome + "): usa a trilha, que não foi declarada");
                return null;
            }

        double fov = clamp(num(obj, "fov", tipo.equals("heroi") ? 36 : 62), 8, 110);
        // Typeless plans keep the starting fov. heroi and cartao narrow it by 2, so heroi defaults
        // 36 to 34.
        double fovAte = clamp(num(obj, "fovAte", tipo.isEmpty() ? fov : fov - 2.0), 8, 110);
        double livre = 8;
        if (obj.has("livre") && obj.get("livre").isJsonPrimitive()) {
            // Only the string "longe" gives LONGE. Any other string is read as a number, or as 8
            // when it is not one.
            if (obj.get("livre").getAsJsonPrimitive().isString() && obj.get("livre").getAsString().trim().equalsIgnoreCase("longe")) livre = LONGE;
            else livre = clamp(num(obj, "livre", 8), 0, 200);
        }
        double[] segue = obj.has("segue") ? numeros(obj.get("segue")) : null;
        if (segue != null && segue.length != 3) {
            problemas.add("plano " + indice + " (" + nome + "): \"segue\" pede 3 números; ignorado");
            segue = null;
        }
        // roloAte defaults to rolo, so a single rolo holds for the whole plan.
        return new PlanoDecl(tipo, nome, de, ate, olho, olhoAte, foco, focoAte, fov, fovAte, curva(obj), clamp(num(obj, "tremor", 0), 0, 1.5), clamp(num(obj, "rolo", 0), -30, 30), clamp(num(obj, "roloAte", num(obj, "rolo", 0)), -30, 30), livre, segue);
    }

    /**
     * A posição da trilha no instante {@code t}, interpolada linearmente entre os pontos vizinhos e presa às pontas;
     * {@code null} quando não há trilha.
     */
    public double[] trilhaEm(double t) {
        if (trilha.isEmpty()) return null;
        double[] ant = trilha.get(0);
        // Times before the first point or after the last hold that point's position.
        if (t <= ant[0]) return new double[]{ant[1], ant[2], ant[3]};
        for (int i = 1; i < trilha.size(); i++) {
            double[] prox = trilha.get(i);
            if (t <= prox[0]) {
                // Points with the same time give f = 1 instead of dividing by zero. For points t 0
                // at (0,0,0) and t 2 at (4,0,0), t 0.5 gives f 0.25 and x 1.
                double f = prox[0] - ant[0] < 1e-9 ? 1 : (t - ant[0]) / (prox[0] - ant[0]);
                return new double[]{ant[1] + (prox[1] - ant[1]) * f, ant[2] + (prox[2] - ant[2]) * f, ant[3] + (prox[3] - ant[3]) * f};
            }
            ant = prox;
        }
        return new double[]{ant[1], ant[2], ant[3]};
    }

    private static final Map<String, RevelacaoDados> DO_BOSS = new ConcurrentHashMap<>();
    /// Marcado só no fim da carga inteira.
    private static volatile boolean lido;

    /**
     * Os dados de um boss, carregando as definições na primeira chamada. Nunca devolve {@code null}: sem entrada,
     * guarda e devolve os valores padrão.
     */
    public static RevelacaoDados doBoss(String boss) {
        // An empty or null key gets fresh defaults and is never cached.
        if (boss == null || boss.isEmpty()) return padrao("", "", SEM_CENA_S);
        // The flag is read without the lock; carregar checks it again under the lock, so only one
        // thread loads.
        if (!lido) carregar();
        RevelacaoDados achado = DO_BOSS.get(boss);
        // Unknown bosses are cached with the default values, so later calls return the same object
        // until recarregar.
        return achado != null ? achado : DO_BOSS.computeIfAbsent(boss, b -> padrao(b, "", SEM_CENA_S));
    }

    /** Esquece tudo o que foi carregado; a próxima consulta lê de novo. */
    public static synchronized void recarregar() {
        DO_BOSS.clear();
        lido = false;
    }

    /**
     * Lê todos os encontros listados no índice público. Um arquivo ilegível é pulado; falhas na leitura nunca
     * propagam.
     */
    private static synchronized void carregar() {
        if (lido) return;
        try {
            JsonObject indice = BossFightDefs.ler(RAIZ + "index_publico.json");
            if (indice != null && indice.has("encontros") && indice.get("encontros").isJsonArray()) {
                for (JsonElement id : indice.getAsJsonArray("encontros")) {
                    if (!id.isJsonPrimitive()) continue;
                    try {
                        RevelacaoDados dados = doArquivo(BossFightDefs.ler(RAIZ + id.getAsString() + ".json"));
                        // Entries with no chave are dropped. A later file with the same chave
                        // replaces the earlier one.
                        if (dados != null && !dados.boss.isEmpty()) DO_BOSS.put(dados.boss, dados);
                    } catch (RuntimeException arquivoRuim) { // arquivo ilegível: pula só este
                    }
                }
            }
        } catch (RuntimeException | LinkageError indiceRuim) { // índice ilegível: fica sem dados carregados
        }
        // Set even when the index could not be read, so a failed load is not retried until
        // recarregar.
        lido = true;
    }

    /**
     * Os dados de um arquivo de encontro, a partir da {@code cenaChegada} declarada em {@code publico}.
     * {@code null} quando não há seção {@code publico}.
     */
    public static RevelacaoDados doArquivo(JsonObject arquivo) {
        if (arquivo == null || !arquivo.has("publico") || !arquivo.get("publico").isJsonObject()) return null;
        JsonObject publico = arquivo.getAsJsonObject("publico");
        String boss = publico.has("chave") && publico.get("chave").isJsonPrimitive() ? publico.get("chave").getAsString() : "";
        String cena = publico.has("cenaChegada") && publico.get("cenaChegada").isJsonPrimitive() ? publico.get("cenaChegada").getAsString() : "";
        JsonObject obj = !cena.isEmpty() && arquivo.has("cenas") && arquivo.get("cenas").isJsonObject()
                && arquivo.getAsJsonObject("cenas").has(cena) && arquivo.getAsJsonObject("cenas").get(cena).isJsonObject()
                ? arquivo.getAsJsonObject("cenas").getAsJsonObject(cena) : null;
        // With no arrival scene the name is empty and the duration is SEM_CENA_S.
        if (obj == null) return padrao(boss, "", SEM_CENA_S);
        // The scene declares ticks at 20 per second. The default of 120 ticks gives 6 s, and 160
        // ticks gives 8 s.
        double dur = num(obj, "dur", 120) / 20.0; // a cena declara ticks; aqui são segundos
        double incorpora = Double.NaN;
        if (obj.has("eventos") && obj.get("eventos").isJsonArray())
            for (JsonElement el : obj.getAsJsonArray("eventos")) {
                if (!el.isJsonObject()) continue;
                JsonObject evento = el.getAsJsonObject();
                // Vale o primeiro evento do tipo "cartao"
                if (evento.has("tipo") && evento.get("tipo").isJsonPrimitive() && "cartao".equals(evento.get("tipo").getAsString())) {
                    // The event t is also in ticks, so t 118 gives 5.9 s. A missing t gives NaN,
                    // and ler then derives cartao from the duration.
                    incorpora = num(evento, "t", Double.NaN) / 20.0;
                    break;
                }
            }
        return ler(boss, cena, dur, incorpora,
                obj.has("revelacao") && obj.get("revelacao").isJsonObject() ? obj.getAsJsonObject("revelacao") : null);
    }
}
