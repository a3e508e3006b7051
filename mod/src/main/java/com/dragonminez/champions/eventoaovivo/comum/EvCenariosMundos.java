package com.dragonminez.champions.eventoaovivo.comum;

import com.dragonminez.champions.eventoaovivo.comum.EvCenarios.Ctx;
import com.dragonminez.champions.eventoaovivo.comum.EvCenarios.Fenda;
import com.dragonminez.champions.eventoaovivo.comum.EvCenarios.Peca;

import java.util.List;
import java.util.Map;

import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.H;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.MZ;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.clamp;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.cubo;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.norm;

/**
 * Os mundos dos cenários: cores de cada mundo, o relevo (página, abóbora, caminho) e as montagens
 * fixas que o polimento lê.
 */
final class EvCenariosMundos {

    private EvCenariosMundos() {}

    // papel
    static final double[] PAP_TINTA = H("#2a2430");
    // pixel: paleta por letra
    static final Map<Character, double[]> PIX = Map.of(
            'd', H("#1a1a2a"), 'p', H("#e04a3a"), 'o', H("#f0c040"), 'l', H("#f8f8f0"));
    // catedral
    static final double[] CAT_PEDRA = H("#5a5060"), CAT_PEDRA_ESC = H("#3a3040");
    static final double[] CAT_OURO = H("#d8a840"), CAT_CHUMBO = H("#1a1820");
    static final double[] ROSACEA_C = {0, 42, -60};
    // gigante
    static final double[] GIG_PAVIO = H("#2a1a10"), GIG_TALO_ESC = H("#2a4a1a");
    // serpente
    static final double[] SER_NUVEM = H("#f0f4ff"), SER_NUVEM_B = H("#d0dcf0"), SER_ANEL = H("#ffe8a0");
    // escolha
    static final double[][] ESC_BALA = {H("#ff6a9a"), H("#6ad0ff"), H("#ffd84a"), H("#8aff8a")};
    static final double[] ESC_PAPEL = H("#fff4e0"), ESC_OSSO = H("#e8e0c8"), ESC_OLHO = H("#ff4040"),
            ESC_PALITO = H("#f8f0e0");
    // doces
    static final double[] CAM_DOCES = {0, 6, MZ + 30};
    static final double[][] DOC_PIRULITO = {H("#ff5a8a"), H("#5ad0ff"), H("#ffe05a"), H("#a07aff")};
    static final double[][] DOC_GOMA = {H("#ff7a5a"), H("#7aff9a"), H("#ffd05a"), H("#d07aff")};
    static final double[] DOC_PALITO = H("#f8f4ec"), DOC_ESPIRAL = H("#ffffff");
    // ossos
    static final double[] OSS_OSSO = H("#e0d8c0"), OSS_OSSO_ESC = H("#b0a488"), OSS_BURACO = H("#0a0806"),
            OSS_OLHO = H("#80ff60");
    // sombras
    static final double[] SOM_B = H("#050508");
    // abismo
    static final double[] ABI_ALGA = H("#1a5a4a");

    /** Altura da página aberta a d do meio: a página sobe suave rumo às bordas do livro. */
    static double yPagina(double d) { return 0.004 * d * d; }

    /** Mola que passa de 1 e volta: 0 em 0, 1 em 1, com um repique no meio. */
    static double voltaMola(double p) {
        p = clamp(p, 0, 1);
        return 1 - Math.exp(-6 * p) * Math.cos(9 * p) * (1 - p);
    }

    /** Casca da abóbora gigante: cúpula de raio R sobre o chão. */
    static final double ABOBORA_R = 60, ABOBORA_Y = -40;

    static double yAbobora(double x, double z) {
        double r2 = x * x + z * z, R2 = ABOBORA_R * ABOBORA_R;
        return r2 >= R2 ? ABOBORA_Y : ABOBORA_Y + Math.sqrt(R2 - r2);
    }

    static double[] normalAbobora(double x, double z) {
        double y = yAbobora(x, z) - ABOBORA_Y;
        return y <= 0 ? new double[]{0, 1, 0} : norm(new double[]{x, y, z});
    }

    /** x do caminho da serpente na distância s: curvas suaves. */
    static double caminhoX(double s) { return 6 * Math.sin(s * 0.021) + 3 * Math.sin(s * 0.047 + 1.3); }

    /** Quanto a escolha já fechou: 0 aberta, 1 quando as duas fendas da escolha fecharam. */
    static double fechaEscolha(Ctx ctx) {
        if (ctx == null || ctx.fendas == null) return 0;
        double f = 0;
        for (Fenda F : ctx.fendas) {
            if (F.id() == null || !F.id().startsWith("f_escolha")) continue;
            if ("fechada".equals(F.fase())) f = Math.max(f, 1);
            else if ("fecha".equals(F.fase())) f = Math.max(f, clamp(F.u(), 0, 1));
        }
        return f;
    }

    /**
     * Montagens fixas. "pixel": Object[] cuja entrada 8 é a volta (Double). "doces": {gomas [x, z, giro,
     * escala], bolinhas [x, z]}. "ossos": {crânios [x, z], ossinhos [x, z]}.
     */
    static Object montagem(String id) {
        return switch (id) {
            case "pixel" -> PIXEL;
            case "doces" -> DOCES;
            case "ossos" -> OSSOS;
            default -> null;
        };
    }

    static final Object[] PIXEL = {PIX.get('d'), PIX.get('p'), PIX.get('o'), PIX.get('l'), 8.5, 7.7, 24.0, 30.0, 240.0};
    static final double[][][] DOCES = {
            {{-14, -10, 0.3, 1.0}, {16, -18, 1.1, 1.2}, {-26, -28, 2.0, 0.8}, {28, -34, 0.7, 1.1}},
            {{-6, 4}, {8, -4}, {-18, 10}, {20, 6}, {2, -24}}};
    static final double[][][] OSSOS = {
            {{-20, -30}, {24, -44}},
            {{-8, 2}, {10, -6}, {-16, -14}, {18, -22}, {4, -36}}};

    /** Recorte de papel em pé na base, girado rx em X (−π/2 deitado); quant trava o giro em passos. */
    static void recorte(List<Peca> out, String tipo, double[] base, double rx, double e, boolean quant) {
        if (quant) rx = Math.round(rx / (Math.PI / 8)) * (Math.PI / 8);
        double[] cor = PAP_TINTA;
        double w, h;
        switch (tipo) {
            case "abobora" -> { w = 2.4; h = 2.0; cor = H("#e87a2a"); }
            case "lapide" -> { w = 1.8; h = 2.6; cor = H("#b8b0a8"); }
            case "casa" -> { w = 4.0; h = 4.4; cor = H("#c89a6a"); }
            case "arvore" -> { w = 3.0; h = 6.0; cor = H("#4a7a3a"); }
            default -> { w = 2.0; h = 2.0; }
        }
        w *= e; h *= e;
        double[] c = {base[0], base[1] + h / 2 * Math.cos(rx), base[2] - h / 2 * Math.sin(rx)};
        cubo(out, c, new double[]{w, h, 0.12}, cor, 0, "papel", new double[]{rx, 0, 0});
    }
}
