package com.dragonminez.champions.eventoaovivo.comum;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Atores do evento: as instâncias animadas (modelo, clipe, tempo, pose) que o cliente desenha, e as
 * âncoras que a câmera e os efeitos seguem (cabeça do dragão, rosto do rei, esferas, guia).
 */
public final class EvAtores {

    private EvAtores() {}

    /**
     * Uma instância a desenhar: ator (modelo), variante, clipe no tempo tl, posição, rotação 3x3 linha a
     * linha, escala, brilho, quadro ("palco", "vortice", …), cena de origem, silhueta e contorno (cor e
     * espessura em blocos; NaN usa a espessura em pixels).
     */
    public record Inst(String id, String ator, String variante, String clip, double tl, double[] pos, double[] m,
                       double[] esc, double brilho, String quadro, String cena, boolean silhueta, String contorno,
                       double contornoBlocos) {
        public Inst(String id, String ator, String variante, String clip, double tl, double[] pos, double[] m,
                    double[] esc, double brilho, String quadro, String cena, boolean silhueta, String contorno) {
            this(id, ator, variante, clip, tl, pos, m, esc, brilho, quadro, cena, silhueta, contorno, Double.NaN);
        }
    }

    /** Estado do show para os atores: tempo do grande, vida do grande (0..1), nível e estouros por onda. */
    public record Est(double tGrande, double vidaGrande, int nivel, Map<String, List<double[]>> estouros) {}

    /** Câmera do jogador no quadro. */
    public record Camera(double[] olho, double[] jogador) {}

    /** O leviatã do abismo (ver EvCenarios.leviata). */
    public record Leviata(double passa, double[] olho, double raioOlho, double[] rumo, double[] cabeca, double abre) {}

    /** O que os atores leem além do roteiro: mãos da fenda, gato, leviatã, pupila e câmera. */
    public record Extras(List<EvFenda.Mao> maos, double gato, Leviata leviata, double pupila, Camera cam) {}

    public record Cabeca(double[] pos, double[] frente, double escala) {}

    public record AncorasRei(double[] rosto) {}

    public record Guia(String id, double[] pos, double yaw, String clip, double tl) {}

    /** A cabeça do dragão no céu: o primeiro elo do corpo, voltada do segundo para o primeiro. */
    public static Cabeca cabecaDragao(EvRoteiro R, EvMotor.Amostra S) {
        if (S == null || S.mundo == null) return null;
        EvMotor.MundoS M = S.mundo;
        double[] a = EvPalco.dragao(0, S.t, M.dragSobe, M.dragCabeca), b = EvPalco.dragao(1, S.t, M.dragSobe, M.dragCabeca);
        return new Cabeca(a, EvCenarios.norm(EvCenarios.sub(a, b)), 1.0);
    }

    /** O rosto do rei que sobe atrás do palco, pela subida do mundo. */
    public static AncorasRei ancorasRei(EvRoteiro R, EvMotor.Amostra S) {
        if (S == null || S.mundo == null || !(S.mundo.reiVisivel > 0)) return null;
        return new AncorasRei(new double[]{0, -30 + 90 * EvCenarios.clamp(S.mundo.reiSobe, 0, 1), EvCenarios.MZ - 90});
    }

    /** As esferas do fim em anel sobre o palco, alinhando-se com esfAlinha; vazio enquanto ocultas. */
    public static List<double[]> esferasFim(EvRoteiro R, EvMotor.Amostra S) {
        List<double[]> l = new ArrayList<>();
        if (S == null || S.mundo == null || !(S.mundo.esfVisivel > 0.01)) return l;
        double al = EvCenarios.clamp(S.mundo.esfAlinha, 0, 1);
        for (int i = 0; i < 7; i++) {
            double a = i * Math.PI * 2 / 7 + S.t * 0.3 * (1 - al);
            double r = 14 * (1 - 0.5 * al);
            l.add(new double[]{r * Math.cos(a), 30 + 4 * Math.sin(a * 2) * (1 - al), EvCenarios.MZ - 30 + r * Math.sin(a)});
        }
        return l;
    }

    /** O ator que guia o público (entrada "guia" do ATORES no roteiro) enquanto está no ar. */
    public static Guia guia(EvRoteiro R, EvMotor.Amostra S) {
        for (JsonObject o : lista(R)) {
            if (!EvJson.sim(o, "guia") || !noAr(o, S)) continue;
            return new Guia(EvJson.texto(o, "id", "guia"), vet(o, "pos"), EvJson.num(o, "yaw"),
                    EvJson.texto(o, "clip", null), S.t - EvJson.num(o, "de"));
        }
        return null;
    }

    /**
     * As instâncias no ar: as entradas do ATORES do roteiro cujo trecho [de, ate) contém o tempo e
     * cuja cena (se dada) é a do quadro. O brilho cai com a vida do grande para o ator "grande".
     */
    public static List<Inst> atores(EvRoteiro R, EvMotor.Amostra S, Est est, Extras ex, String cenarioReal) {
        List<Inst> l = new ArrayList<>();
        if (S == null) return l;
        String cen = cenarioReal != null ? cenarioReal : S.cenario;
        for (JsonObject o : lista(R)) {
            if (EvJson.sim(o, "guia") || !noAr(o, S)) continue;
            String c = EvJson.texto(o, "cena", null);
            if (c != null && !c.equals(cen)) continue;
            double yaw = Math.toRadians(EvJson.num(o, "yaw")), co = Math.cos(yaw), si = Math.sin(yaw);
            double e = EvJson.tem(o, "esc") ? EvJson.num(o, "esc") : 1.0;
            double brilho = EvJson.tem(o, "brilho") ? EvJson.num(o, "brilho") : 0.0;
            String ator = EvJson.texto(o, "ator", "boneco");
            if ("grande".equals(ator) && est != null && !Double.isNaN(est.vidaGrande()))
                brilho *= EvCenarios.clamp(est.vidaGrande(), 0, 1);
            l.add(new Inst(EvJson.texto(o, "id", ator), ator, EvJson.texto(o, "variante", null),
                    EvJson.texto(o, "clip", null), S.t - EvJson.num(o, "de"), vet(o, "pos"),
                    new double[]{co, 0, si, 0, 1, 0, -si, 0, co}, new double[]{e, e, e}, brilho,
                    EvJson.texto(o, "quadro", "palco"), c != null ? c : "evento", EvJson.sim(o, "silhueta"),
                    EvJson.texto(o, "contorno", null)));
        }
        return l;
    }

    static boolean noAr(JsonObject o, EvMotor.Amostra S) {
        return S != null && S.t >= EvJson.num(o, "de") && (!EvJson.tem(o, "ate") || S.t < EvJson.num(o, "ate"));
    }

    static double[] vet(JsonObject o, String k) {
        double[] v = EvJson.vetor(o, k);
        return v != null ? v : new double[]{0, 0, 0};
    }

    static List<JsonObject> lista(EvRoteiro R) {
        List<JsonObject> l = new ArrayList<>();
        if (R == null || R.raiz == null || !R.raiz.has("ATORES")) return l;
        for (JsonElement e : EvJson.lista(R.raiz, "ATORES")) if (e.isJsonObject()) l.add(e.getAsJsonObject());
        return l;
    }
}
