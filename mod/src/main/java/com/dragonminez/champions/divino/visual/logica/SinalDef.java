package com.dragonminez.champions.divino.visual.logica;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * O sinal visual de uma forma divina, lido do json: uma placa de camadas
 * recortadas de um atlas e/ou cubos soltos ao redor do corpo, cada item com a
 * regra de quando brilha ou apaga.
 */
public final class SinalDef {

    /** O tipo do sinal; {@link #de} devolve null para nome ausente ou desconhecido. */
    public enum Tipo {
        /**
         * NENHUM is also the fallback the constructor uses for an unknown name, while tipoTexto
         * keeps the raw text so validar can report it.
         */
        NENHUM, PLACA, PLACA_CHAO, CUBOS, PARTICULAS;

        public static Tipo de(String nome) {
            if (nome == null) return null;
            try {
                return valueOf(nome.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /**
     * Para onde uma camada olha: {@code plano} segue a placa, {@code camera}
     * encara a camera e {@code eixo} gira em torno da normal da placa.
     * Sem valor vale {@code plano}; nome desconhecido devolve null.
     */
    public enum Frente {
        PLANO, CAMERA, EIXO;

        public static Frente de(String nome) {
            // A missing value means PLANO; only a present but unknown name gives null, which the
            // constructor records as an error and then replaces with PLANO.
            if (nome == null) return PLANO;
            try {
                return valueOf(nome.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    public record Camada(String id, int celula, float giro, float pulso, int quadros, float ritmo,
                         SinalEstados.Quando quando,
                         float dx, float dy, float dz, float w, float h,
                         float angulo, Frente frente, int cor, int apagado, float alfa, float alfaApagado,
                         float respira, float cintila, float flutua, float sobe, float periodo, float fase,
                         float orbita, String osso) {

        /** Celula do quadro no instante {@code tempoS}. */
        public int celulaEm(double tempoS) {
            // One frame, or no positive rate, keeps the base cell.
            if (quadros <= 1 || ritmo <= 0) return celula;
            // floorMod keeps the offset in 0..quadros-1 even for negative time. Example: celula 4,
            // quadros 3, ritmo 2, tempoS 2.3 gives floor(4.6) = 4, 4 mod 3 = 1, so cell 5.
            return celula + Math.floorMod((long) Math.floor(tempoS * ritmo), quadros);
        }

        /** A camada tem alguma animacao? */
        public boolean animada() {
            // periodo and fase alone do not count, since they only time the other effects.
            return giro != 0 || pulso != 0 || respira != 0 || cintila != 0 || flutua != 0
                    || sobe != 0 || orbita != 0 || quadros > 1;
        }
    }

    /** Cubo solto ao redor do corpo: posicao, tamanho, giro fixo, cores e animacao. */
    public record Cubo(String id, float x, float y, float z, float w, float h, float d,
                       float rx, float ry, float rz, int cor, int apagado, float alfa,
                       boolean luz, SinalEstados.Quando quando,
                       float flutua, float tomba, float periodo, float fase) {}

    /**
     * Pose de uma camada num instante: centro, meio-tamanhos, angulo, alfa e a
     * cor ja misturada entre o ligado e o apagado. Mutavel, para ser reaproveitada.
     */
    public static final class Pose {
        public float x, y, z;
        public float hw, hh;
        public float r, g, b, alfa;
        public double ang;
    }

    /**
     * Default distance that cantosDaPose pushes corners along the plate normal.
     */
    public static final float EPSILON = 0.004f;
    public static final float EPSILON_UM_LADO = 0.0005f;
    public static final int OSSOS_MAX = 6;
    public static final int CAMADAS_MAX = 32;
    public static final int CUBOS_MAX = 24;
    public static final int ITENS_MAX = 56;
    public static final int QUADS_MAX = 64;
    public static final int CELULA_MAX = 192;
    /** Periodo padrao do ciclo de animacao, em segundos. */
    public static final double PERIODO_S = 2.4;

    /**
     * Shared instance built from an empty object, so every field holds its default; ler returns it
     * for null or empty json.
     */
    public static final SinalDef NENHUM = new SinalDef(new JsonObject());

    public final Tipo tipo;
    public final String tipoTexto;
    public final String osso;
    public final String textura;
    public final String conta;

    public final float largura, altura;
    public final float cx, cy, cz;
    /** Inclinacao da placa em graus (ignorada no "placa_chao", cuja normal olha para cima). */
    public final float inclinacao;
    public final int celulaW, celulaH, colunas;
    public final boolean anel, pronto, profundidade, sobreAura;
    public final float recuaVista;
    public final float recuaVistaCima;
    public final float fundoDisco;
    public final float deTrasDe;
    public final float deTrasAte;

    private final Map<String, Float> deTrasCamadas;

    public final SinalEstados estados;

    public final List<Camada> camadas;

    public final List<Cubo> cubos;

    /** Ossos usados pelas camadas; o da placa primeiro. */
    public final List<String> ossos;

    private final int[] ossoDaCamada;

    private final List<String> invalidos = new ArrayList<>();

    /** Pesos que levam o deslocamento (y, normal) da placa para (y, z) do mundo. */
    private final double pesoYY, pesoYZ, pesoNY, pesoNZ;

    /**
     * noMundo multiplies by this same factor, 0.9375.
     */
    public static final float ESCALA_DO_JOGADOR = 0.9375F;


    private SinalDef(JsonObject o) {
        tipoTexto = VisualArquivos.texto(o, "tipo", "nenhum");
        Tipo t = Tipo.de(tipoTexto);
        tipo = (t == null) ? Tipo.NENHUM : t;

        osso = VisualArquivos.texto(o, "osso",
                (tipo == Tipo.PLACA_CHAO) ? "root" : "waist");
        float[] tam = VisualArquivos.vetor(o, "tamanho", 2, new float[]{1f, 1f});
        largura = tam[0];
        altura = tam[1];
        float[] centro = VisualArquivos.vetor(o, "centro", 3,
                (tipo == Tipo.PLACA_CHAO) ? new float[]{0f, 0.02f, 0f}
                        : new float[]{0f, 1.5f, 0.4f});
        cx = centro[0];
        cy = centro[1];
        cz = centro[2];
        inclinacao = (float) VisualArquivos.num(o, "inclinacao", 0.0);

        if (tipo == Tipo.PLACA_CHAO) {
            // Placa deitada no chao: o y da placa vira z do mundo e a normal aponta para cima.
            pesoYY = 0.0;
            pesoYZ = 1.0;
            pesoNY = 1.0;
            pesoNZ = 0.0;
        } else {
            // Rotation by inclinacao about the x axis. Example at 30 degrees: pesoYY 0.866, pesoYZ
            // 0.5, pesoNY -0.5, pesoNZ 0.866; normal() must give the same (0, pesoNY, pesoNZ).
            double inc = Math.toRadians(inclinacao);
            pesoYY = Math.cos(inc);
            pesoYZ = Math.sin(inc);
            pesoNY = -Math.sin(inc);
            pesoNZ = Math.cos(inc);
        }

        textura = VisualArquivos.texto(o, "textura", null);
        float[] cel = VisualArquivos.vetor(o, "celula", 2, new float[]{64f, 64f});
        celulaW = Math.round(cel[0]);
        celulaH = Math.round(cel[1]);
        // validar accepts only 1..16; uv, linhas and atlas still treat anything below 1 as 1.
        colunas = (int) VisualArquivos.num(o, "colunas", 1);
        anel = VisualArquivos.bool(o, "anel", false);

        pronto = VisualArquivos.bool(o, "pronto", true);
        profundidade = VisualArquivos.bool(o, "profundidade", true);
        recuaVista = (float) VisualArquivos.num(o, "recuaVista", 0.0, 0.0, 4.0);
        recuaVistaCima = (float) VisualArquivos.num(o, "recuaVistaCima", 0.0, 0.0, 4.0);
        fundoDisco = (float) VisualArquivos.num(o, "fundoDisco", 0.0, 0.0, 3.0);

        // deTras.camadas{id: alfa}: alfa de cada camada vista por tras; sem nenhuma, de/ate ficam 0.
        JsonObject deTras = VisualArquivos.obj(o, "deTras");
        JsonObject deTrasJson = VisualArquivos.obj(deTras, "camadas");

        Map<String, Float> mapa = new HashMap<>();
        for (Map.Entry<String, JsonElement> id : deTrasJson.entrySet()) {
            if (!id.getValue().isJsonPrimitive() || !id.getValue().getAsJsonPrimitive().isNumber()) continue;
            // Non-numeric entries are skipped and values are clamped to 0..1.
            mapa.put(id.getKey(), Math.max(0f, Math.min(1f, id.getValue().getAsFloat())));

        }
        // Immutable copy; alfaDeTras reads from it.
        deTrasCamadas = Map.copyOf(mapa);

        // With no camadas entry, de and ate both stay 0, so temDeTras is false.
        deTrasDe = mapa.isEmpty() ? 0f : (float) VisualArquivos.num(deTras, "de", 0.15, -1.0, 1.0);
        deTrasAte = mapa.isEmpty() ? 0f : (float) VisualArquivos.num(deTras, "ate", 0.7, -1.0, 1.0);

        conta = VisualArquivos.texto(o, "conta", "");
        sobreAura = VisualArquivos.bool(o, "sobreAura", true);
        estados = SinalEstados.ler(o);

        // Cada camada pode ter seu proprio osso; sem osso proprio, segue o da placa (indice 0).
        List<String> nomes = new ArrayList<>();
        // Index 0 is always the plate's bone; other bones are appended in first-use order.
        nomes.add(osso);
        List<Integer> ossoDe = new ArrayList<>();

        List<Camada> lista = new ArrayList<>();
        if (o.has("camadas") && o.get("camadas").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("camadas")) {
                if (!el.isJsonObject()) continue;
                JsonObject c = el.getAsJsonObject();
                // Default id and default celula both use the layer's position in the list; validar
                // reports repeated ids.
                String id = VisualArquivos.texto(c, "id", "camada" + lista.size());

                float[] em = VisualArquivos.vetor(c, "em", 3, new float[]{0f, 0f, 0f});
                float[] tc = VisualArquivos.vetor(c, "tam", 2, new float[]{0f, 0f});

                Frente frente = Frente.de(VisualArquivos.texto(c, "frente", null));
                if (frente == null) {
                    invalidos.add("camada '" + id + "': frente desconhecida (plano, camera, eixo)");
                    frente = Frente.PLANO;
                }
                float alfa = (float) VisualArquivos.num(c, "alfa", 1.0, 0.0, 1.0);

                String osCamada = VisualArquivos.texto(c, "osso", null);
                // A blank bone, or the plate's own bone after trim, maps to index 0 with osso
                // null. Example: plate "waist", layers with "head", none, " head ", "arm" give
                // ossos [waist, head, arm] and indices [1, 0, 1, 2].
                if (osCamada != null && (osCamada.isBlank() || osCamada.trim().equals(osso))) {
                    osCamada = null; // o mesmo osso da placa
                }
                if (osCamada != null) osCamada = osCamada.trim();
                int idx = (osCamada == null) ? 0 : nomes.indexOf(osCamada);
                if (idx < 0) {
                    nomes.add(osCamada);
                    idx = nomes.size() - 1;
                }
                ossoDe.add(idx);

                // Without "apagado" the off color is -1, which pose reads as no off color;
                // alfaApagado defaults to alfa. An unreadable apagado falls back to 0x404040 and
                // records the error.
                lista.add(new Camada(
                        id,
                        (int) VisualArquivos.num(c, "celula", lista.size()),
                        (float) VisualArquivos.num(c, "giro", 0.0),
                        (float) VisualArquivos.num(c, "pulso", 0.0, 0.0, 0.5),
                        (int) VisualArquivos.num(c, "quadros", 1, 1, 64),
                        (float) VisualArquivos.num(c, "ritmo", 0.0, 0.0, 30.0),

                        SinalEstados.quando(c),
                        em[0], em[1], em[2],
                        tc[0], tc[1],
                        (float) VisualArquivos.num(c, "angulo", 0.0), frente,
                        corDe(c, "cor", "camada '" + id + "'", 0xFFFFFF),
                        c.has("apagado") ? corDe(c, "apagado", "camada '" + id + "'", 0x404040) : -1,

                        alfa, (float) VisualArquivos.num(c, "alfaApagado", alfa, 0.0, 1.0),
                        (float) VisualArquivos.num(c, "respira", 0.0, 0.0, 1.0),
                        (float) VisualArquivos.num(c, "cintila", 0.0, 0.0, 1.0),
                        (float) VisualArquivos.num(c, "flutua", 0.0, -1.0, 1.0),
                        (float) VisualArquivos.num(c, "sobe", 0.0, -3.0, 3.0),
                        (float) VisualArquivos.num(c, "periodo", PERIODO_S, 0.2, 60.0),
                        (float) VisualArquivos.num(c, "fase", 0.0),
                        (float) VisualArquivos.num(c, "orbita", 0.0),
                        osCamada));

            }
        }
        // ossoDaCamada runs parallel to camadas: entry i is the ossos index of layer i.
        camadas = Collections.unmodifiableList(lista);
        ossos = Collections.unmodifiableList(nomes);
        ossoDaCamada = ossoDe.stream().mapToInt(Integer::intValue).toArray();

        List<Cubo> peças = new ArrayList<>();
        if (o.has("cubos") && o.get("cubos").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("cubos")) {
                if (!el.isJsonObject()) continue;
                JsonObject c = el.getAsJsonObject();
                String id = VisualArquivos.texto(c, "id", "cubo" + peças.size());

                float[] em = VisualArquivos.vetor(c, "em", 3, new float[]{0f, 1.5f, 0.4f});
                float[] tc = VisualArquivos.vetor(c, "tam", 3, new float[]{0.1f, 0.1f, 0.1f});
                float[] rot = VisualArquivos.vetor(c, "giro", 3, new float[]{0f, 0f, 0f});

                // Cube defaults: position (0, 1.5, 0.4), size 0.1 on each axis, and apagado -1
                // without the key.
                peças.add(new Cubo(
                        id, em[0], em[1], em[2],
                        tc[0], tc[1], tc[2],
                        rot[0], rot[1], rot[2],
                        corDe(c, "cor", "cubo '" + id + "'", 0xFFFFFF),
                        c.has("apagado") ? corDe(c, "apagado", "cubo '" + id + "'", 0x202020) : -1,

                        (float) VisualArquivos.num(c, "alfa", 1.0, 0.05, 1.0),
                        VisualArquivos.bool(c, "luz", false),
                        SinalEstados.quando(c),

                        (float) VisualArquivos.num(c, "flutua", 0.0, -1.0, 1.0),
                        (float) VisualArquivos.num(c, "tomba", 0.0, -90.0, 90.0),
                        (float) VisualArquivos.num(c, "periodo", PERIODO_S, 0.2, 60.0),
                        (float) VisualArquivos.num(c, "fase", 0.0)));

            }
        }
        cubos = Collections.unmodifiableList(peças);
    }

    /** Le uma cor do json; se for invalida, anota o erro para validar() e devolve o padrao. */
    private int corDe(JsonObject c, String campo, String de, int padrao) {
        String txt = VisualArquivos.texto(c, campo, null);
        // A missing field gives the default without recording an error.
        if (txt == null) return padrao;
        Integer cor = MarcaDef.cor(txt);
        if (cor == null) {
            invalidos.add(de + ": " + campo + " inválida: " + txt);
            return padrao;
        }
        return cor;
    }

    public static SinalDef ler(JsonObject o) {
        return (o == null || o.size() == 0) ? NENHUM : new SinalDef(o);

    }

    public boolean ehPlaca() {
        // pronto false turns off both the plate and the cubes.
        return pronto && (tipo == Tipo.PLACA || tipo == Tipo.PLACA_CHAO)
                && textura != null && !camadas.isEmpty();
    }

    public boolean ehCubos() {
        // Also true for PLACA and PLACA_CHAO when they carry cubes.
        return pronto && tipo != Tipo.NENHUM && tipo != Tipo.PARTICULAS && !cubos.isEmpty();
    }

    public boolean desenhavel() {
        return ehPlaca() || ehCubos();
    }

    /** Indice em {@link #ossos} do osso da camada {@code indice} (0 fora da faixa). */
    public int ossoDe(int indice) {
        // Out of range falls back to 0, the plate's bone.
        return (indice < 0 || indice >= ossoDaCamada.length) ? 0 : ossoDaCamada[indice];
    }

    /** Total de itens: camadas mais cubos. */
    public int itens() {
        return camadas.size() + cubos.size();
    }

    /** Mascara dos itens que valem no estado dado: bits das camadas primeiro, depois os cubos. */
    public long mascara(int[] estado) {
        // Layers take bits 0..n-1 and cubes follow. validar flags more than 62 items, so each item
        // keeps its own bit of the long.
        long m = 0;
        for (int i = 0; i < camadas.size(); i++) {
            if (estados.vale(camadas.get(i).quando, estado)) m |= 1L << i;
        }
        for (int i = 0; i < cubos.size(); i++) {
            if (estados.vale(cubos.get(i).quando, estado)) m |= 1L << (camadas.size() + i);
        }
        return m;
    }

    /** Cintilacao pelo produto de dois senos de frequencias distintas, em 0..1. */
    public static double cintilar(double tempoS, double fase) {
        // Each sine lies in -1..1, so the product maps to 0..1. After 50 units of the time
        // argument both sines have turned a half-integer number of cycles (65.5 and 23.5) and the
        // product is unchanged, so the pattern repeats only every 50 units.
        return 0.5 + 0.5 * Math.sin(2.0 * Math.PI * (1.31 * tempoS + fase))
                * Math.sin(2.0 * Math.PI * (0.47 * tempoS + 2.7 * fase));
    }

    /** Smoothstep de {@code x} entre {@code inicio} e {@code fim}. */
    private static double suave(double inicio, double fim, double x) {
        double t = Math.max(0.0, Math.min(1.0, (x - inicio) / (fim - inicio)));
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * A pose de uma camada no instante {@code tempoS}. {@code desvio} desloca a
     * fase da animacao; {@code alfa} mistura entre o apagado (0) e o ligado (1).
     */
    public void pose(int indice, double tempoS, double desvio, float alfa, double escalaTam, Pose out) {
        Camada c = camadas.get(indice);
        double per = c.periodo > 0f ? c.periodo : PERIODO_S;

        // Each unit of desvio shifts the phase by 0.173 cycles, so items with different desvio
        // move out of step.
        double fase = c.fase + desvio * 0.173;
        double ciclo = tempoS / per + fase;
        double p = Math.sin(2.0 * Math.PI * ciclo);

        // The size swings between 1 - pulso and 1 + pulso over each cycle.
        double sc = escalaTam * (1.0 + c.pulso * p);

        double ox = c.dx;

        double oy = c.dy;

        double oz = c.dz;


        float a = Math.max(0f, Math.min(1f, alfa));


        // Without an off color the RGB stays at cor and only the alpha fades.
        int ac = (c.apagado >= 0) ? c.apagado : c.cor;
        // Each channel lerps from off to on by a. Example: cor 0xFF0000, apagado 0x404040, a 0.5
        // gives r = (64 + 191 * 0.5) / 255 ≈ 0.63 and g = (64 - 64 * 0.5) / 255 ≈ 0.13.
        out.r = (((ac >> 16) & 255) + (((c.cor >> 16) & 255) - ((ac >> 16) & 255)) * a) / 255f;


        out.g = (((ac >> 8) & 255) + (((c.cor >> 8) & 255) - ((ac >> 8) & 255)) * a) / 255f;
        out.b = ((ac & 255) + ((c.cor & 255) - (ac & 255)) * a) / 255f;


        // With an off color the alpha lerps from alfaApagado to alfa; without one it scales alfa
        // by a, so a = 0 hides the layer.
        double alfaFinal = (c.apagado >= 0) ? (c.alfaApagado + (c.alfa - c.alfaApagado) * a) : c.alfa * a;

        if (c.respira > 0f) {
            // 0 at the cycle start and 1 at mid-cycle, so the fade from respira is deepest there.
            double sobe = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * ciclo);
            alfaFinal *= (1.0 - c.respira * sobe);
        }
        if (c.cintila > 0f) {
            alfaFinal *= (1.0 - c.cintila * cintilar(tempoS / per, fase));
        }

        double flutua = (c.flutua != 0f) ? c.flutua * p : 0.0;
        if (c.sobe != 0f) {
            // Fraction of the current cycle, 0..1, also for negative ciclo.
            double t = ciclo - Math.floor(ciclo);
            flutua += c.sobe * t;
            // Ao subir, a camada surge, cresce e some no fim de cada ciclo.
            double inOpacidade = suave(0.0, 0.12, t);
            double outOpacidade = 1.0 - suave(0.92, 1.0, t);
            alfaFinal *= inOpacidade * outOpacidade;
            double inEscala = 0.72 + 0.5 * t;
            double outEscala = 1.0 - 0.9 * suave(0.8, 1.0, t);
            sc *= inEscala * outEscala;
        }
        // For PLACA_CHAO, oz runs along the normal, which maps to world y, so floating stays
        // vertical for both plate types.
        if (tipo == Tipo.PLACA_CHAO) oz += flutua;
        else oy += flutua;

        if (c.orbita != 0f) {
            // orbita is in degrees per second, and each unit of desvio adds 53 degrees. It turns
            // the (ox, oz) pair before the pair is mapped to world axes.
            double ang = Math.toRadians((c.orbita * tempoS + desvio * 53.0) % 360.0);
            double rx = ox * Math.cos(ang) - oz * Math.sin(ang);
            double rz = ox * Math.sin(ang) + oz * Math.cos(ang);
            ox = rx;
            oz = rz;
        }
        // The plate's own x axis is always world x; y and the normal pass through the weights.
        out.x = (float) (cx + ox);
        out.y = (float) (cy + pesoYY * oy + pesoNY * oz);

        out.z = (float) (cz + pesoYZ * oy + pesoNZ * oz);


        // A layer size of 0, the default, takes the plate size.
        out.hw = (float) (0.5 * (c.w > 0f ? c.w : largura) * sc);
        out.hh = (float) (0.5 * (c.h > 0f ? c.h : altura) * sc);


        // giro is in degrees per second, plus 37 degrees per unit of desvio; a negative remainder
        // still works for the later sin and cos.
        out.ang = Math.toRadians(
                (c.angulo + (c.giro != 0f ? c.giro * tempoS + desvio * 37.0 : 0.0)) % 360.0);

        out.alfa = (float) Math.max(0.0, Math.min(1.0, alfaFinal));

    }

    /** Os 4 cantos da pose no plano da placa, afastados {@link #EPSILON} pela normal. */
    public void cantosDaPose(Pose p, int lado, int opostos, float[] out) {
        cantosDaPose(p, lado, opostos, EPSILON, out);

    }

    /**
     * Os 4 cantos da pose no plano da placa, girados pelo angulo da pose e
     * afastados pela normal de {@code lado * opostos * epsilon}.
     */
    public void cantosDaPose(Pose p, int lado, int opostos, double epsilon, float[] out) {
        double r = pesoYY, s = pesoYZ, sn = pesoNY, cn = pesoNZ;
        double a = Math.cos(p.ang), b = Math.sin(p.ang);
        // The sign of lado * opostos chooses which side of the plane the corners move to.
        double off = lado * opostos * epsilon;

        for (int k = 0; k < 4; k++) {
            // Corner order is (-,-), (+,-), (+,+), (-,+): counter-clockwise from the lower left in
            // the pose's own axes. cantosNaVista uses the same order.
            double xp = (k == 1 || k == 2) ? p.hw : -p.hw;
            double yp = (k >= 2) ? p.hh : -p.hh;
            // di runs along world x and dn along the plate's up axis.
            double di = xp * a - yp * b, dn = xp * b + yp * a;
            out[k * 3] = (float) (p.x + di);
            out[k * 3 + 1] = (float) (p.y + r * dn + sn * off);
            out[k * 3 + 2] = (float) (p.z + s * dn + cn * off);
        }
    }

    /**
     * Os eixos de uma camada conforme a frente dela: por padrao (1,0,0) e
     * (0,1,0); em {@code eixo}, o vertical passa a ser a normal e o horizontal
     * fica perpendicular a ela no plano xy.
     */
    public static void eixosDeFrente(Frente frente, float[] norte,
                                     float[] leste, float[] horizontal) {
        leste[0] = 1;
        leste[1] = 0;
        leste[2] = 0;
        horizontal[0] = 0;
        horizontal[1] = 1;
        horizontal[2] = 0;

        // Only EIXO changes the axes; any other front keeps the defaults set above.
        if (frente != Frente.EIXO) return;

        double nx = norte[0], ny = norte[1], nz = norte[2];

        double ln = Math.sqrt(norte[0] * norte[0] + norte[1] * norte[1] + norte[2] * norte[2]);

        // A zero-length normal leaves the defaults.
        if (ln < 1e-6) return;
        nx /= ln;
        ny /= ln;
        nz /= ln;
        double hn = Math.sqrt(nx * nx + ny * ny);
        // A normal nearly along z has no stable direction in the xy plane, so the defaults stay.
        if (hn < 0.05) return;

        horizontal[0] = (float) nx;
        horizontal[1] = (float) ny;
        horizontal[2] = (float) nz;
        // (ny, -nx) / hn is a unit vector at right angles to the xy part of the normal.
        leste[0] = (float) (ny / hn);
        leste[1] = (float) (-nx / hn);
        leste[2] = 0;
    }

    /**
     * Fator de recuo ao longo do deslocamento (dx, dy, dz): recua
     * {@code base} mais {@code peso} conforme a componente z do vetor p, tudo
     * vezes {@code escala}. Sem recuo devolve 1.
     */
    public static double fatorRecuo(double dx, double dy, double dz,
                                    double px, double py, double pz,
                                    double base, double peso, double escaler) {
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A non-positive or NaN base, or a near-zero offset, means no push.
        if (!(base > 0) || !(len > 1e-4)) return 1.0;
        double pl = Math.sqrt(px * px + py * py + pz * pz);
        double frente = (pl > 1e-6) ? Math.max(0.0, pz / pl) : 0.0;
        // Returns the multiplier that stretches the offset by the push distance. Example: len 2,
        // base 0.5, peso 1, p along +z, escaler 1 gives (2 + 1.5) / 2 = 1.75. A negative peso
        // counts as 0, and only the +z part of p adds.
        return (len + (base + Math.max(0.0, peso) * frente) * escaler) / len;
    }

    /** Os 4 cantos da pose em torno de {@code eye}, nos eixos {@code ua} e {@code ub}, escalados por {@code distViz}. */
    public static void cantosNaVista(Pose p, float[] eye, float[] ua, float[] ub,
                                     double distViz, float[] out) {
        double a = Math.cos(p.ang), b = Math.sin(p.ang);
        for (int k = 0; k < 4; k++) {
            double xp = (k == 1 || k == 2) ? p.hw : -p.hw;
            double yp = (k >= 2) ? p.hh : -p.hh;
            double ea = (xp * a - yp * b) * distViz, eb = (xp * b + yp * a) * distViz;
            out[k * 3] = (float) (eye[0] + ea * ua[0] + eb * ub[0]);
            out[k * 3 + 1] = (float) (eye[1] + ea * ua[1] + eb * ub[1]);
            out[k * 3 + 2] = (float) (eye[2] + ea * ua[2] + eb * ub[2]);
        }
    }

    /** Os 4 cantos da placa inteira, girada {@code angulo} graus e escalada por {@code escalaTam}. */
    public void cantos(int lado, double angulo, double escalaTam, int opostos, float[] out) {
        // Allocates a new Pose on every call.
        Pose p = new Pose();
        p.x = cx;
        p.y = cy;
        p.z = cz;

        p.hw = (float) (0.5 * largura * escalaTam);
        p.hh = (float) (0.5 * altura * escalaTam);

        p.ang = Math.toRadians(angulo);
        cantosDaPose(p, lado, opostos, out);

    }

    public boolean temDeTras() {
        // False whenever deTras listed no layers, since both ends are then 0.
        return deTrasAte > deTrasDe;
    }

    /** Alfa da camada vista por tras (1 se ela nao estiver em deTras.camadas). */
    public float alfaDeTras(String id) {
        // A null id, or a layer that is not listed, gives full alpha.
        Float f = id == null ? null : deTrasCamadas.get(id);
        return f == null ? 1.0F : f.floatValue();
    }

    /**
     * Quanto a placa e vista por tras: smoothstep do cosseno entre a vista v e
     * a normal n (invertido), de {@code de} ate {@code ate}.
     */
    public static float fatorDeTras(float vx, float vy, float vz, float nx, float ny, float nz, float de, float ate) {
        // Also returns 0 when de or ate is NaN.
        if (!(ate > de)) return 0f;
        double lv = Math.sqrt(vx * vx + vy * vy + vz * vz);
        double ln = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (lv < 1e-9 || ln < 1e-9) return 0f;
        // x = -cos(v, n), and t runs from 0 at x = de to 1 at x = ate. Example: de 0.15, ate 0.7,
        // cos -0.5 gives t = 0.35 / 0.55 ≈ 0.64, smoothed to about 0.70. It grows on the side
        // where ladoDaCamera returns 1.
        double t = Math.max(0.0, Math.min(1.0, (-(vx * nx + vy * ny + vz * nz) / (lv * ln) - de) / (ate - de)));
        return (float) (t * t * (3.0 - 2.0 * t));
    }

    public static float fatorDeTrasPara(boolean usa, float fator) {
        return usa ? fator : 0f;
    }

    /** 1 se a camera esta do lado da frente da normal, -1 do outro. */
    public static int ladoDaCamera(float vx, float vy, float vz, float nx, float ny, float nz) {
        // A dot product of exactly 0 counts as -1.
        return vx * nx + vy * ny + vz * nz < 0f ? 1 : -1;
    }

    public float[] normal() {
        if (tipo == Tipo.PLACA_CHAO) return new float[]{0f, 1f, 0f}; // para cima
        double inc = Math.toRadians(inclinacao);
        // Must match pesoNY and pesoNZ from the constructor.
        return new float[]{0f, (float) (-Math.sin(inc)), (float) Math.cos(inc)};
    }

    /** Indices dos cantos de cada face do cubo (bits 0-1: volta no plano xy, bit 2: z). */
    public static final int[][] FACES = {
            {0, 3, 2, 1},
            {4, 5, 6, 7},
            {0, 4, 7, 3},
            {1, 2, 6, 5},
            {3, 7, 6, 2},
            {0, 1, 5, 4},
    };

    /** Os 8 cantos do cubo {@code indice} parado, sem flutuar nem tombar. */
    public void cubo(int indice, double escalaTam, float[] out) {
        // A NaN time keeps flutua and tomba at 0.
        cubo(indice, escalaTam, Double.NaN, 0, out);
    }

    /**
     * Os 8 cantos do cubo {@code indice}, girado em z, x e y.
     *
     * @param tempoS {@code NaN} deixa o cubo parado; um numero liga o flutuar e o tombo (giro em y).
     * @param desvio deslocamento de fase entre os cubos.
     */
    public void cubo(int indice, double escalaTam, double tempoS, double desvio, float[] out) {
        Cubo c = cubos.get(indice);

        double mw = 0.5 * c.w * escalaTam;
        double mh = 0.5 * c.h * escalaTam;
        double md = 0.5 * c.d * escalaTam;

        double flutua = 0, tomba = 0;
        if (!Double.isNaN(tempoS)) {
            double per = c.periodo > 0f ? c.periodo : PERIODO_S;
            flutua = c.flutua * Math.sin(2.0 * Math.PI * (tempoS / per + c.fase + desvio * 0.173));
            // tomba is in degrees per second about y, plus 41 degrees per unit of desvio.
            tomba = (c.tomba * tempoS + desvio * 41.0) % 360.0;
        }

        // Rotation order is z first, then x, then y with tomba added. Changing the order changes
        // the result for cubes rotated on more than one axis.
        double az = Math.toRadians(c.rz), ax = Math.toRadians(c.rx), ay = Math.toRadians(c.ry + tomba);
        double caz = Math.cos(az), saz = Math.sin(az);
        double cax = Math.cos(ax), sax = Math.sin(ax);
        double cay = Math.cos(ay), say = Math.sin(ay);

        // Corner k uses bits 0-1 for the same xy walk as the quads and bit 2 for +z; FACES lists
        // -z, +z, -x, +x, +y, -y in that order.
        for (int k = 0; k < 8; k++) {
            double xp = ((k & 3) == 1 || (k & 3) == 2) ? mw : -mw;
            double yp = ((k & 3) >= 2) ? mh : -mh;
            double zp = (k >= 4) ? md : -md;

            double x1 = xp * caz - yp * saz, y1 = xp * saz + yp * caz, z1 = zp;

            double x2 = x1, y2 = y1 * cax - z1 * sax, z2 = y1 * sax + z1 * cax;

            double x3 = x2 * cay + z2 * say, z3 = -x2 * say + z2 * cay;
            out[k * 3] = (float) (c.x + x3);
            // Floating moves only y and is added after rotation, so it stays vertical.
            out[k * 3 + 1] = (float) (c.y + flutua + y2);
            out[k * 3 + 2] = (float) (c.z + z3);
        }
    }

    /** Faixa uv (u0, v0, u1, v1) da celula {@code indice} do atlas, recuada meio texel. */
    public float[] uv(int indice) {
        // Here the local cx and cy are the cell's column and row, not the plate centre.
        int col = Math.max(1, colunas), lin = linhas();
        int cx = indice % col, cy = indice / col;
        float du = 1f / col, dv = 1f / lin;
        // The half-texel inset keeps the edge from sampling the neighbouring cell. Example: 4
        // columns, 2 rows and 64-texel cells give du 0.25 and eu 0.5 / 256 ≈ 0.002; indice 5 is
        // column 1, row 1, with u from about 0.252 to 0.498.
        float eu = 0.5f / (col * Math.max(1, celulaW));
        float ev = 0.5f / (lin * Math.max(1, celulaH));
        return new float[]{cx * du + eu, cy * dv + ev, (cx + 1) * du - eu, (cy + 1) * dv - ev};
    }

    /** Quantas linhas o atlas precisa para o ultimo quadro de cada camada. */
    public int linhas() {
        int maior = 0;
        // Example: with 4 columns, a layer at cell 6 with 3 frames ends at cell 8, so 8 / 4 + 1 =
        // 3 rows. No layers gives one row.
        for (Camada c : camadas) maior = Math.max(maior, c.celula + Math.max(1, c.quadros) - 1);
        return (maior / Math.max(1, colunas)) + 1;
    }

    /** O tamanho do atlas em texels: largura e altura. */
    public int[] atlas() {
        return new int[]{Math.max(1, colunas) * celulaW, linhas() * celulaH};
    }

    public int quadsPorPasseUmLado() {
        return camadas.size();
    }

    /** Quads por passe: camadas de frente {@code plano} depois da primeira contam dois. */
    public int quadsPorPasse() {
        int c = 0;
        for (int i = 0; i < camadas.size(); i++) {
            // Example: three plano layers count 1 + 2 + 2 = 5.
            c += (camadas.get(i).frente == Frente.PLANO && i > 0) ? 2 : 1;
        }
        return c;
    }

    /** Largura e altura da placa no mundo, na escala do jogador. */
    public float[] noMundo() {
        return new float[]{largura * 0.9375f, altura * 0.9375f};
    }

    public static int quads(int camadas, boolean anel) {
        if (camadas <= 0) return 0;
        // Example: 4 layers give 7 quads with anel and 8 without.
        return anel ? 1 + 2 * (camadas - 1) : 2 * camadas;
    }

    public List<String> validar(String pasta) {
        List<String> erros = new ArrayList<>();
        String onde = pasta + "/sinal";

        // Checks the raw text, since tipo has already fallen back to NENHUM.
        if (Tipo.de(tipoTexto) == null) {
            erros.add(onde + ": tipo desconhecido '" + tipoTexto + "' (placa, placa_chao, particulas, nenhum)");
        }

        boolean ehDaFamilia = GramaticaDivina.ANEIS.contains(pasta);
        if (anel && !ehDaFamilia) {
            erros.add(onde + ": anel fechado fora da regra (só " + GramaticaDivina.ANEIS
                    + " têm anel na família)");
        }

        erros.addAll(estados.validar(onde));

        // NENHUM, including an unknown type, stops after the type, ring and state checks.
        if (tipo == Tipo.NENHUM) return erros;

        if (!(largura > 0.1f) || !(largura <= 3f) || !(altura > 0.1f) || !(altura <= 3f)) {
            erros.add(onde + ": tamanho fora de 0,1..3 blocos: " + largura + " x " + altura);
        }

        if (itens() > 62) {
            erros.add(onde + ": itens demais (camadas + cubos)");
        }

        // PARTICULAS skips the colour errors and all cube and plate rules.
        if (tipo == Tipo.PARTICULAS) return erros;

        for (String bug : invalidos) erros.add(onde + ": " + bug);

        // CUBOS is reported, but the cube checks below still run.
        if (tipo == Tipo.CUBOS) {
            erros.add(onde + ": o tipo 'cubos' saiu (caixa de luz lê como quadrado chapado): "
                    + "use 'placa' com camadas; cubos só de matéria, junto da placa");

        }


        if (cubos.size() > CUBOS_MAX) {
            erros.add(onde + ": " + cubos.size() + " cubos (o teto é " + CUBOS_MAX + ")");
        }

        for (int i = 0; i < cubos.size(); i++) {
            Cubo cu = cubos.get(i);
            String oc = onde + ": cubo '" + cu.id + "'";
            if (cu.luz) {
                erros.add(oc + ": cubo de LUZ é recusado (quadrado chapado); a luz do sinal é camada de placa. "
                        + "Cubo só de matéria (\"luz\": false)");
            }
            if (!(cu.w >= 0.01f) || !(cu.w <= 1.5f) || !(cu.h >= 0.01f) || !(cu.h <= 1.5f)
                    || !(cu.d >= 0.01f) || !(cu.d <= 1.5f)) {
                erros.add(oc + " com tamanho fora de 0,01..1,5 bloco");
            }
            if (Math.abs(cu.x) > 3f || cu.y < -1f || cu.y > 4f || Math.abs(cu.z) > 3f) {
                erros.add(oc + " longe demais do corpo");
            }

            if (cu.flutua == 0f && cu.tomba == 0f) {
                erros.add(oc + ": matéria solta no ar parada parece marcador de teste: "
                        + "declare \"flutua\" e/ou \"tomba\"");
            }
            for (int corItem : new int[]{cu.cor, cu.apagado}) {
                if (corItem < 0) continue;
                if (Cor.azulCiano(corItem)) {
                    erros.add(oc + ": " + Cor.hex(corItem) + " é AZUL-CIANO (reservado à 2ª forma divina)");
                }
                if ("frostdemon".equals(pasta) && Cor.dourado(corItem)) {
                    erros.add(oc + ": " + Cor.hex(corItem) + " é DOURADO (reservado: o Clã Freeza não usa ouro)");
                }
            }
            estados.validarQuando(cu.quando, oc, erros);
            // Each later duplicate is reported once for every earlier match.
            for (int j = 0; j < i; j++) {
                if (cubos.get(j).id.equals(cu.id)) erros.add(oc + " repetido");
            }
        }

        // O tipo cubos nao tem placa: as regras abaixo nao se aplicam.
        if (tipo == Tipo.CUBOS) return erros;

        if (textura == null || !textura.contains(":")) {
            erros.add(onde + ": placa sem 'textura' (namespace:caminho.png)");
        }

        if (camadas.isEmpty()) {
            erros.add(onde + ": placa sem camadas");
        }

        if (camadas.size() > CAMADAS_MAX) {
            erros.add(onde + ": " + camadas.size() + " camadas (o teto é " + CAMADAS_MAX + ")");
        }
        if (quadsPorPasse() > QUADS_MAX) {
            erros.add(onde + ": " + quadsPorPasse() + " quads por passe (o teto é " + QUADS_MAX + ")");

        }

        if (celulaW < 8 || celulaH < 8 || celulaW > CELULA_MAX || celulaH > CELULA_MAX) {
            erros.add(onde + ": célula de " + celulaW + "x" + celulaH + " texels (use 8.." + CELULA_MAX + ")");

        }

        if (colunas < 1 || colunas > 16) {
            erros.add(onde + ": colunas fora de 1..16");
        }

        if (Math.abs(inclinacao) > 60f) {
            erros.add(onde + ": inclinação maior que 60 graus (a placa some de frente)");

        }

        boolean algoSeMexe = false;
        for (int i = 0; i < camadas.size(); i++) {
            Camada c = camadas.get(i);
            String oc = onde + ": camada '" + c.id + "'";
            // celula plus its frames must stay within cells 0..63.
            if (c.celula < 0 || c.celula + c.quadros - 1 > 63) {
                erros.add(oc + " com célula " + c.celula + " (o atlas tem até 64 células)");
            }

            if (c.quadros > 1 && !(c.ritmo > 0f)) {
                erros.add(oc + " tem " + c.quadros + " quadros e nenhum 'ritmo' (trocas por segundo)");
            }

            if (Math.abs(c.giro) > 45f) {
                erros.add(oc + " gira a " + c.giro + " graus/s (o sinal gira DEVAGAR: até 45)");

            }

            if (Math.abs(c.orbita) > 90f) {
                erros.add(oc + " orbita a " + c.orbita + " graus/s (até 90)");

            }
            if (c.w < 0f || c.h < 0f || c.w > 3f || c.h > 3f) {
                erros.add(oc + " com 'tam' fora de 0..3 blocos");
            }
            if (Math.abs(c.dx) > 3f || Math.abs(c.dy) > 3f || Math.abs(c.dz) > 3f) {
                erros.add(oc + " longe demais do centro da placa");
            }

            for (int corItem : new int[]{c.cor, c.apagado}) {
                // o branco e a cor padrao da camada e passa sem checagem
                if (corItem < 0 || corItem == 0xFFFFFF) continue;
                if (Cor.azulCiano(corItem)) {
                    erros.add(oc + ": " + Cor.hex(corItem) + " é AZUL-CIANO (reservado à 2ª forma divina)");
                }
                if ("frostdemon".equals(pasta) && Cor.dourado(corItem)) {
                    erros.add(oc + ": " + Cor.hex(corItem) + " é DOURADO (reservado: o Clã Freeza não usa ouro)");
                }
            }

            estados.validarQuando(c.quando, oc, erros);
            for (int j = 0; j < i; j++) {
                if (camadas.get(j).id.equals(c.id)) erros.add(oc + " repetida");
            }

            if (c.osso != null && !c.osso.matches("[A-Za-z0-9_]{1,48}")) {
                erros.add(oc + ": osso '" + c.osso + "' inválido (o nome de um osso do modelo)");
            }

            algoSeMexe |= c.animada();
        }

        if (ossos.size() > OSSOS_MAX) {
            erros.add(onde + ": " + ossos.size() + " ossos diferentes (o teto é " + OSSOS_MAX + ")");

        }

        if (!camadas.isEmpty() && !algoSeMexe) {
            erros.add(onde + ": nenhuma camada se mexe (o sinal respira, gira devagar ou cintila: "
                    + "uma peça parada lê como adesivo)");

        }
        return erros;
    }
}
