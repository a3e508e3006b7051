/*
 * Defines the contract for a source of transformation cutscenes, plus the immutable records that
 * carry data into it and out of it. A caller passes a Ctx and a scene time to amostrar and gets
 * back an Amostra holding camera, body clip, aura, morph and screen state. fases gives the timing
 * of a scene, sonsEntre gives the sounds in a time window, and musica describes the track. The
 * active implementation sits in one volatile static slot that atual reads and registrar replaces.
 * Most records have short constructors that fill the trailing components with fixed defaults such
 * as NaN, null, 0 or 1.0.
 */
package com.dragonminez.champions.transformation;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.motor.TfCena;
import com.google.gson.JsonObject;

import java.util.List;

public interface TransformacaoCenas {

    /**
     * Colour sets per body part; Ctx carries one set for origem and one for alvo.
     */
    record Cores(double[] aura, double[] cabelo, double[] olhos, double[] pele, double[] raio) {
    }

    /**
     * Element type of the optional corpo list in Ancoras.
     */
    record CuboCorpo(double[] c, double[] x, double[] y, double[] z, String p) {
    }

    record Ancoras(double[] maoD, double[] maoE, double[] olhos,
                   java.util.List<CuboCorpo> corpo) {
        /**
         * Leaves corpo null, so any code reading the body list must handle its absence.
         */
        public Ancoras(double[] maoD, double[] maoE, double[] olhos) {
            this(maoD, maoE, olhos, null);
        }
    }

    /**
     * Per-request input to the scene methods. Components are final, so each com… method below
     * copies every component, swaps in only the ones it takes as parameters, and returns a new
     * Ctx; the receiver is left unchanged.
     */
    record Ctx(double R, TransformacaoModo modo, double s, double h, int sem,
               Cores origem, Cores alvo, double[] chao, boolean noChao, Ancoras ancoras,
               boolean segurandoPico, boolean cadeia, String raca, String grupo, String forma, boolean pilha,
               double segurou, boolean observador, int degraus, JsonObject clipes,
               double pitch, double distanciaTerceira, double fovJogo,
               boolean fx, double t, String fase, int ciclo) {

        /**
         * Defaults: segurou NaN, observador false, degraus 0, clipes null, pitch/distance/fov 0.0,
         * fx true, t 0.0, fase null, ciclo 0. Because segurou is NaN, any numeric comparison
         * against it is false until comPico supplies a value.
         */
        public Ctx(double R, TransformacaoModo modo, double s, double h, int sem,
                   Cores origem, Cores alvo, double[] chao, boolean noChao, Ancoras ancoras,
                   boolean segurandoPico, boolean cadeia, String raca, String grupo, String forma, boolean pilha) {
            this(R, modo, s, h, sem, origem, alvo, chao, noChao, ancoras,
                    segurandoPico, cadeia, raca, grupo, forma, pilha, Double.NaN, false, 0, null, 0.0, 0.0, 0.0,
                    true, 0.0, null, 0);
        }

        /**
         * Sets segurandoPico and segurou together so the flag and its value come from the same
         * call.
         */
        public Ctx comPico(boolean segurandoPico, double segurou) {
            return new Ctx(R, modo, s, h, sem, origem, alvo, chao, noChao, ancoras,
                    segurandoPico, cadeia, raca, grupo, forma, pilha, segurou, observador, degraus, clipes,
                    pitch, distanciaTerceira, fovJogo, fx, t, fase, ciclo);
        }

        public Ctx comObservador(boolean observador) {
            return new Ctx(R, modo, s, h, sem, origem, alvo, chao, noChao, ancoras,
                    segurandoPico, cadeia, raca, grupo, forma, pilha, segurou, observador, degraus, clipes,
                    pitch, distanciaTerceira, fovJogo, fx, t, fase, ciclo);
        }

        public Ctx comDegraus(int degraus) {
            return new Ctx(R, modo, s, h, sem, origem, alvo, chao, noChao, ancoras,
                    segurandoPico, cadeia, raca, grupo, forma, pilha, segurou, observador, degraus, clipes,
                    pitch, distanciaTerceira, fovJogo, fx, t, fase, ciclo);
        }

        public Ctx comClipes(JsonObject clipes) {
            return new Ctx(R, modo, s, h, sem, origem, alvo, chao, noChao, ancoras,
                    segurandoPico, cadeia, raca, grupo, forma, pilha, segurou, observador, degraus, clipes,
                    pitch, distanciaTerceira, fovJogo, fx, t, fase, ciclo);
        }

        public Ctx comAncoras(Ancoras ancoras) {
            return new Ctx(R, modo, s, h, sem, origem, alvo, chao, noChao, ancoras,
                    segurandoPico, cadeia, raca, grupo, forma, pilha, segurou, observador, degraus, clipes,
                    pitch, distanciaTerceira, fovJogo, fx, t, fase, ciclo);
        }

        /**
         * Replaces all three third-person camera values at once; the short constructor leaves them
         * at 0.0.
         */
        public Ctx comTerceiraPessoa(double pitch, double distanciaTerceira, double fovJogo) {
            return new Ctx(R, modo, s, h, sem, origem, alvo, chao, noChao, ancoras,
                    segurandoPico, cadeia, raca, grupo, forma, pilha, segurou, observador, degraus, clipes,
                    pitch, distanciaTerceira, fovJogo, fx, t, fase, ciclo);
        }

        public Ctx comFx(boolean fx) {
            return new Ctx(R, modo, s, h, sem, origem, alvo, chao, noChao, ancoras,
                    segurandoPico, cadeia, raca, grupo, forma, pilha, segurou, observador, degraus, clipes,
                    pitch, distanciaTerceira, fovJogo, fx, t, fase, ciclo);
        }

        /**
         * The parameter order (sem, t, fase, R, ciclo) differs from the record's component order;
         * t and R are both double, so swapped arguments still compile.
         */
        public Ctx doEmissor(int sem, double t, String fase, double R, int ciclo) {
            return new Ctx(R, modo, s, h, sem, origem, alvo, chao, noChao, ancoras,
                    segurandoPico, cadeia, raca, grupo, forma, pilha, segurou, observador, degraus, clipes,
                    pitch, distanciaTerceira, fovJogo, fx, t, fase, ciclo);
        }
    }

    record Fases(double I, double A, double C, double F,
                 double offIntro, double offClimax, double total,
                 double R, TransformacaoModo modo, double donoDe, double donoAte) {

        /**
         * Derives R as total minus F, e.g. total 12.0 and F 2.0 give 10.0; modo is left null and
         * donoDe/donoAte are left NaN.
         */
        public Fases(double I, double A, double C, double F,
                     double offIntro, double offClimax, double total) {
            this(I, A, C, F, offIntro, offClimax, total, total - F, null, Double.NaN, Double.NaN);
        }
    }

    record Camera(double[] pos, double[] alvo, double[] cima,
                  double fov, double rolo, double corte,
                  String plano, double tremor, double jogo) {

        /**
         * Converts the boolean cut flag into the double component, true to 0.0 and false to -1.0,
         * and defaults plano to null, tremor to 1.0 and jogo to 0.0.
         */
        public Camera(double[] pos, double[] alvo, double[] cima,
                      double fov, double rolo, boolean corte) {
            this(pos, alvo, cima, fov, rolo, corte ? 0.0 : -1.0, null, 1.0, 0.0);
        }
    }

    record Corpo(String clipe, double tempo, boolean laco, double periodo, double velocidade) {
        public Corpo(String clipe, double tempo, boolean laco) {
            // Defaults periodo to 0.0 and velocidade to 1.0.
            this(clipe, tempo, laco, 0.0, 1.0);
        }
    }

    /**
     * alfaBruto keeps the alpha before attenuation, so attenuation can be reapplied without
     * compounding.
     */
    record Aura(double alfa, double tamanho, double carga, double golpe,
                double raios, double cometa, double atenuacao, double alfaBruto) {

        /**
         * Recovers alfaBruto by dividing alfa by a positive atenuacao, e.g. alfa 0.4 with
         * atenuacao 0.5 gives 0.8; a zero or negative atenuacao takes alfa as is.
         */
        public Aura(double alfa, double tamanho, double carga, double golpe,
                    double raios, double cometa, double atenuacao) {
            this(alfa, tamanho, carga, golpe, raios, cometa, atenuacao,
                    atenuacao > 0.0 ? alfa / atenuacao : alfa);
        }

        public Aura(double alfa, double tamanho, double carga, double golpe,
                    double raios, double cometa) {
            // Uses atenuacao 1.0, so alfaBruto equals alfa.
            this(alfa, tamanho, carga, golpe, raios, cometa, 1.0);
        }

        /**
         * Scales from alfaBruto, not the current alfa, and goes through the canonical constructor
         * so alfaBruto passes through unchanged. With alfaBruto 0.8, k 0.25 gives alfa 0.2, and a
         * later k 0.5 gives 0.4, not 0.1.
         */
        public Aura comAtenuacao(double k) {
            return new Aura(alfaBruto * k, tamanho, carga, golpe, raios, cometa, k, alfaBruto);
        }
    }

    /**
     * Carried in Morph.degrau; every short Morph constructor sets it to whatever it is given, with
     * no default.
     */
    record Degrau(int i, int n, double k) {
    }

    record Morph(double cabelo, double olhos, double pele, double piscar,
                 double olhosBranco, double piscarOlhos,
                 Degrau degrau, int origemDegrau, boolean depois,
                 double cabeloCresce, double sobrancelha,
                 double luz, double contraluz, double[] corContraluz,
                 double[] corContraluzClara,
                 double contraluzCabeca, double[] corContraluzCabeca) {

        /**
         * Shortest form: no degrau (null), origemDegrau -1, depois false, cabeloCresce 1.0; all
         * light and backlight values are zero or null.
         */
        public Morph(double cabelo, double olhos, double pele, double piscar) {
            this(cabelo, olhos, pele, piscar, 0.0, 0.0, null, -1, false, 1.0, 0.0, 0.0, 0.0, null, null, 0.0, null);
        }

        /**
         * Same as the full form but with no backlight: contraluz values are 0.0 and their colours
         * null.
         */
        public Morph(double cabelo, double olhos, double pele, double piscar,
                     double olhosBranco, double piscarOlhos, Degrau degrau, int origemDegrau,
                     boolean depois, double cabeloCresce, double sobrancelha, double luz) {
            this(cabelo, olhos, pele, piscar, olhosBranco, piscarOlhos, degrau, origemDegrau, depois, cabeloCresce,
                    sobrancelha, luz, 0.0, null, null, 0.0, null);
        }

        /**
         * Like the previous constructor with luz fixed at 0.0.
         */
        public Morph(double cabelo, double olhos, double pele, double piscar,
                     double olhosBranco, double piscarOlhos, Degrau degrau, int origemDegrau,
                     boolean depois, double cabeloCresce, double sobrancelha) {
            this(cabelo, olhos, pele, piscar, olhosBranco, piscarOlhos, degrau, origemDegrau, depois, cabeloCresce,
                    sobrancelha, 0.0, 0.0, null, null, 0.0, null);
        }

        public Morph(double cabelo, double olhos, double pele, double piscar,
                     double olhosBranco, double piscarOlhos, Degrau degrau, int origemDegrau) {
            // Defaults depois to false and cabeloCresce to 1.0, with sobrancelha and all light
            // values at zero or null.
            this(cabelo, olhos, pele, piscar, olhosBranco, piscarOlhos, degrau, origemDegrau, false, 1.0,
                    0.0, 0.0, 0.0, null, null, 0.0, null);
        }

        public Morph(double cabelo, double olhos, double pele, double piscar,
                     double olhosBranco, double piscarOlhos, Degrau degrau, int origemDegrau, boolean depois) {
            this(cabelo, olhos, pele, piscar, olhosBranco, piscarOlhos, degrau, origemDegrau, depois, 1.0,
                    0.0, 0.0, 0.0, null, null, 0.0, null);
        }

        /**
         * Hands this morph and both colours to TfCena.corDosOlhos and returns its result
         * unchanged.
         */
        public double[] corDosOlhos(double[] origem, double[] alvo) {
            return TfCena.corDosOlhos(this, origem, alvo);
        }
    }

    record Clarao(double alfa, double[] cor) {
    }

    record Faixa(double[] cor, double[] nucleo, double angulo, double[] pos,
                 double largura, double afina, double ruido, double brilho, int sem, Abre abre) {
        public Faixa(double[] cor, double[] nucleo, double angulo, double[] pos,
                     double largura, double afina, double ruido, double brilho, int sem) {
            // Leaves abre null; comAbre attaches one to a copy.
            this(cor, nucleo, angulo, pos, largura, afina, ruido, brilho, sem, null);
        }

        public Faixa comAbre(Abre a) {
            return new Faixa(cor, nucleo, angulo, pos, largura, afina, ruido, brilho, sem, a);
        }
    }

    record Abre(double k, double largura, double afina, double mistura,
                double[] cor, double[] nucleo, double inunda, double contraluz) {
    }

    /**
     * Background layer; faixas lists the Faixa bands drawn in it.
     */
    record Fundo(double alfa, double[] cor, double atras, double luz, List<Faixa> faixas) {
    }

    record Tela(double letterbox, double vinheta, double[] corVinheta,
                double ceu, double linhas, double tremor, double fov, Clarao clarao,
                String impacto, double cartao,
                double cartaoDur, double cartaoPos, Fundo fundo, double negativo) {

        public Tela(double letterbox, double vinheta, double[] corVinheta,
                    double ceu, double linhas, double tremor, double fov, Clarao clarao,
                    String impacto, double cartao) {
            // Defaults cartaoDur 2.5, cartaoPos -1.0, fundo null and negativo 0.0; the longer
            // constructors below override these from the left.
            this(letterbox, vinheta, corVinheta, ceu, linhas, tremor, fov, clarao, impacto, cartao, 2.5, -1.0, null, 0.0);
        }

        public Tela(double letterbox, double vinheta, double[] corVinheta,
                    double ceu, double linhas, double tremor, double fov, Clarao clarao,
                    String impacto, double cartao,
                    double cartaoDur, double cartaoPos) {
            this(letterbox, vinheta, corVinheta, ceu, linhas, tremor, fov, clarao, impacto, cartao, cartaoDur,
                    cartaoPos, null, 0.0);
        }

        public Tela(double letterbox, double vinheta, double[] corVinheta,
                    double ceu, double linhas, double tremor, double fov, Clarao clarao,
                    String impacto, double cartao,
                    double cartaoDur, double cartaoPos, Fundo fundo) {
            this(letterbox, vinheta, corVinheta, ceu, linhas, tremor, fov, clarao, impacto,
                    cartao, cartaoDur, cartaoPos, fundo, 0.0);
        }
    }

    record MusicaEm(String evento, double pos, double vol, double ganho) {
    }

    record AuraUI(String paleta, String formato, double intensidade, double brilhoCorpo,
                  double luz, double tracos, double brilhoLuz, double descasca, double descascaBracos,
                  double[][] coresLuz) {

        public AuraUI(String paleta, String formato, double intensidade, double brilhoCorpo) {
            // Defaults luz 0.0 (so luzAcesa is false), tracos and brilhoLuz 1.0, descasca -1.0,
            // descascaBracos -2.0 and coresLuz null.
            this(paleta, formato, intensidade, brilhoCorpo, 0.0, 1.0, 1.0, -1.0, -2.0, null);
        }

        /**
         * Strict threshold: an intensidade of exactly 0.001 counts as off.
         */
        public boolean ligada() {
            return intensidade > 0.001;
        }

        /**
         * Strict threshold of 0.002 on luz, so the 0.0 default is off.
         */
        public boolean luzAcesa() {
            return luz > 0.002;
        }
    }

    record Amostra(String fase, double tl, double u, Camera camera, Corpo corpo,
                   Aura aura, Morph morph, Tela tela, boolean silencio,
                   List<TravessiaFx.Prim> fx,
                   double dur, double t, double R,
                   boolean segurando, MusicaEm musica, AuraUI auraUI,
                   double corpoVisivel) {

        /**
         * Fills dur, t, R and corpoVisivel with NaN, segurando with false, and musica and auraUI
         * with null.
         */
        public Amostra(String fase, double tl, double u, Camera camera, Corpo corpo,
                       Aura aura, Morph morph, Tela tela, boolean silencio,
                       List<TravessiaFx.Prim> fx) {
            this(fase, tl, u, camera, corpo, aura, morph, tela, silencio, fx,
                    Double.NaN, Double.NaN, Double.NaN, false, null, null, Double.NaN);
        }

        public Amostra(String fase, double tl, double u, Camera camera, Corpo corpo,
                       Aura aura, Morph morph, Tela tela, boolean silencio,
                       List<TravessiaFx.Prim> fx, double dur, double t, double R,
                       boolean segurando, MusicaEm musica) {
            this(fase, tl, u, camera, corpo, aura, morph, tela, silencio, fx,
                    dur, t, R, segurando, musica, null, Double.NaN);
        }

        public Amostra(String fase, double tl, double u, Camera camera, Corpo corpo,
                       Aura aura, Morph morph, Tela tela, boolean silencio,
                       List<TravessiaFx.Prim> fx, double dur, double t, double R,
                       boolean segurando, MusicaEm musica, AuraUI auraUI) {
            this(fase, tl, u, camera, corpo, aura, morph, tela, silencio, fx,
                    dur, t, R, segurando, musica, auraUI, Double.NaN);
        }

        /**
         * NaN means no visibility was given, so the body is not hidden; otherwise it is hidden
         * below 0.5, e.g. 0.3 hides it and 0.5 does not.
         */
        public boolean corpoOculto() {
            return !Double.isNaN(corpoVisivel) && corpoVisivel < 0.5;
        }
    }

    record Som(String som, double vol, double tom, double tomFim, double dur, boolean laco,
               double t, double rampa, String curvaTom, double corta,
               String fase, int i, int degrau) {

        public Som(String som, double vol, double tom, double tomFim, double dur, boolean laco) {
            // rampa copies dur; t and corta are NaN, curvaTom is "linear", fase null, i 0 and
            // degrau -1.
            this(som, vol, tom, tomFim, dur, laco, Double.NaN, dur, "linear", Double.NaN, null, 0, -1);
        }

        public double tomEm(double tCena) {
            // Forwards this sound and the scene time to TfCena.tomEm.
            return TfCena.tomEm(this, tCena);
        }
    }

    record Musica(String evento, double marca, double ganho,
                  double de, double ate, double seek, double ganhoFaixa,
                  double entra, double sai, String noPico, double abafa, double seekMarca) {

        public Musica(String evento, double marca, double ganho) {
            // ganhoFaixa copies ganho and seekMarca copies marca; de, ate and seek are NaN, entra
            // 0.03, sai 0.6, noPico "abafa" and abafa 0.15.
            this(evento, marca, ganho, Double.NaN, Double.NaN, Double.NaN, ganho,
                    0.03, 0.6, "abafa", 0.15, marca);
        }
    }

    boolean existe(String cena);

    String chaveVista(String cena);

    Fases fases(String cena, double R, TransformacaoModo modo);

    Amostra amostrar(String cena, double t, Ctx ctx);

    List<Som> sonsEntre(String cena, double de, double ate, Ctx ctx);

    Musica musica(String cena);

    /**
     * Ignores R and modo and forwards to musica(cena); an implementation whose music depends on
     * length or mode must override this overload.
     */
    default Musica musica(String cena, double R, TransformacaoModo modo) {
        return musica(cena);
    }

    default List<Fundo> fundos(String cena, Ctx ctx) {
        // List.of() is immutable, so callers must not add to the default result.
        return List.of();
    }

    default double ceu(String cena, double t, Ctx ctx) {
        return 1.0;
    }

    /**
     * A factor of 1.0 passed to Aura.comAtenuacao leaves alfa equal to alfaBruto.
     */
    default double atenuacaoAura(String cena, double[] camPES, Ctx ctx) {
        return 1.0;
    }

    /**
     * Defaults to null, as does coresPadrao below, so callers must null-check both.
     */
    default JsonObject degraus(String cena) {
        return null;
    }

    default double[][] coresPadrao(String cena, String papel) {
        return null;
    }

    /**
     * tRevela is a boxed Double and may be null; the call forwards to TfCena.relogio with a fixed
     * last argument of 1.0.
     */
    static Relogio relogio(double tReal, double R, Double tRevela) {
        return TfCena.relogio(tReal, R, tRevela, 1.0);
    }

    record Relogio(double t, boolean segurandoPico, double segurou) {
    }

    static TransformacaoCenas atual() {
        return Registro.atual;
    }

    static void registrar(TransformacaoCenas cenas) {
        // A null argument restores CenasProvisorias.INSTANCIA, the slot's initial value, so
        // passing null unregisters a custom source.
        Registro.atual = (cenas == null) ? CenasProvisorias.INSTANCIA : cenas;
    }

    /**
     * Holder class: fields declared directly in an interface are implicitly final and could not be
     * reassigned. volatile makes a registrar write on one thread visible to atual on others, and
     * the private constructor blocks instantiation.
     */
    final class Registro {
        private static volatile TransformacaoCenas atual = CenasProvisorias.INSTANCIA;

        private Registro() {
        }
    }
}
