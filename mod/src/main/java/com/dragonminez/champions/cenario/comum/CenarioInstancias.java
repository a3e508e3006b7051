package com.dragonminez.champions.cenario.comum;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Dados de instancia de um cenario, montados uma vez a partir da definicao, em coordenadas locais
 * do cenario (a origem e o giro ficam com {@link CenarioGiro}). Testavel sem Minecraft.
 * <ul>
 *   <li>estatuas: uma por render "estatua" com modelo;</li>
 *   <li>esferas: 11 floats por render "esfera", no layout lido por {@link CenarioCalc#esfera};</li>
 *   <li>brilhos: 11 floats por ponto (posicao 3, cor 4, tamanho 2, modo 2); os pontos grandes
 *       (olhos, brilho, ki, chama, aura, foco) vem antes das fagulhas, e
 *       {@link #brilhosGrandes} conta esses;</li>
 *   <li>planos: 17 floats por quadro (centro 3, eixo U 3, eixo V 3, cor 4, modo 4) para
 *       palco, moldura e holograma.</li>
 * </ul>
 */
public final class CenarioInstancias {

    public static final int FLOATS_ESFERA = 11;
    public static final int FLOATS_BRILHO = 11;
    public static final int FLOATS_PLANO = 17;

    /** Modos do brilho (primeiro float do "Modo"). */
    public static final int OLHO = 0, BRILHO = 1, KI = 2, CHAMA = 3, AURA = 4, FOCO = 5, FAGULHA = 6;
    /** Modos do plano (primeiro float do "Modo"). */
    public static final int PALCO = 0, MOLDURA = 1, HOLOGRAMA = 2;

    /** Uma estatua: modelo, posicao local e o brilho dos olhos, a aura e a luz de baixo. */
    public record Estatua(String modelo, double[] pos, double brilhoOlhos, float aura, float luzDeBaixo) {}

    public final List<Estatua> estatuas;
    public final float[] esferas;
    public final float[] brilhos;
    public final float[] planos;
    /** Cores dos 7 elos (rgba), na ordem de {@link CenarioDef#CORES_ELOS}. */
    public final float[] coresElo;
    /** Quantos brilhos do inicio sao grandes (o desenho parcial so usa esses). */
    public final int brilhosGrandes;
    /** Maior alcance de uma peca a partir da origem do cenario (posicao, altura e tamanho). */
    public final double alcanceTudo;

    private CenarioInstancias(List<Estatua> estatuas, float[] esferas, float[] brilhos, int brilhosGrandes,
                              float[] planos, float[] coresElo, double alcanceTudo) {
        this.alcanceTudo = alcanceTudo;
        this.estatuas = estatuas;
        this.esferas = esferas;
        this.brilhos = brilhos;
        this.brilhosGrandes = brilhosGrandes;
        this.planos = planos;
        this.coresElo = coresElo;
    }

    public int nEsferas() {
        return esferas.length / FLOATS_ESFERA;
    }

    public int nBrilhos() {
        return brilhos.length / FLOATS_BRILHO;
    }

    public int nPlanos() {
        return planos.length / FLOATS_PLANO;
    }

    public static CenarioInstancias montar(CenarioDef def) {
        List<Estatua> estatuas = new ArrayList<>();
        List<float[]> esferas = new ArrayList<>();
        List<float[]> grandes = new ArrayList<>();
        List<float[]> fagulhas = new ArrayList<>();
        List<float[]> planos = new ArrayList<>();
        int particulas = 0;
        double alcance = 0;
        for (CenarioDef.Render r : def.renders) {
            if (r == null || !r.ativo) continue;
            double[] p = r.pos;
            double tamanho = r.tamanho == null ? 0 : Math.max(r.tamanho[0], r.tamanho[1]);
            // The piece reaches as far as its position plus its largest size and height.
            alcance = Math.max(alcance, Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2])
                    + Math.max(r.raio * Math.max(1.0, "aura".equals(r.tipo) ? r.halo : 1.0), tamanho) + r.altura);
            switch (r.tipo) {
                case "estatua" -> {
                    if (r.modelo.isEmpty()) break;
                    estatuas.add(new Estatua(r.modelo, p.clone(), r.brilhoOlhos, (float) r.aura, (float) r.luzDeBaixo));
                    // Each eye is a small glow placed relative to the statue.
                    if (r.olhos != null) for (double[] o : r.olhos) {
                        grandes.add(brilho(p[0] + o[0], p[1] + o[1], p[2] + o[2], cor(r.cor, 0xFFE28A), 1f,
                                0.18 * r.brilhoOlhos, 0.18 * r.brilhoOlhos, OLHO, r.fase));
                    }
                }
                case "esfera" -> esferas.add(esfera(r));
                case "brilho" -> grandes.add(brilho(p[0], p[1] + r.altura, p[2], cor(r.cor, 0xFFF1C2), 1f,
                        r.raio, r.raio, BRILHO, r.fase));
                case "ki" -> grandes.add(brilho(p[0], p[1] + r.altura, p[2], cor(r.cor, 0x8FDCFF), 1f,
                        r.raio, r.raio * 1.6, KI, r.fase));
                case "chama" -> grandes.add(brilho(p[0], p[1] + r.altura, p[2], cor(r.cor, 0xFF8A3D), 1f,
                        r.raio, Math.max(r.raio, r.altura) * 2.0, CHAMA, r.fase));
                case "aura" -> grandes.add(brilho(p[0], p[1] + r.altura, p[2], cor(r.cor, 0xFFCF45), 0.8f,
                        r.raio * r.halo, r.raio * r.halo, AURA, r.fase));
                case "foco" -> grandes.add(brilho(p[0], p[1] + r.altura, p[2], cor(r.cor, 0xFFFFFF), 0.9f,
                        r.raio, r.raio * r.adiante, FOCO, r.fase));
                case "fagulhas" -> {
                    // Sparks are scattered in a cylinder of raio and height altura, seeded so
                    // every client gets the same cloud. The scene-wide cap cuts the excess.
                    Random sorte = new Random(r.semente * 0x9E3779B97F4A7C15L);
                    int n = Math.min(r.n, CenarioDef.MAX_PARTICULAS - particulas);
                    int c = cor(r.cor, 0xFFB347);
                    for (int i = 0; i < n; i++) {
                        double ang = sorte.nextDouble() * Math.PI * 2;
                        double raio = Math.sqrt(sorte.nextDouble()) * r.raio;
                        fagulhas.add(brilho(p[0] + Math.cos(ang) * raio, p[1] + sorte.nextDouble() * Math.max(0.1, r.altura),
                                p[2] + Math.sin(ang) * raio, c, 0.85f, r.tam, r.tam, FAGULHA,
                                r.fase + sorte.nextDouble() * 100.0));
                    }
                    particulas += Math.max(0, n);
                }
                case "palco" -> planos.add(plano(p, new double[]{r.raio, 0, 0}, new double[]{0, 0, r.raio},
                        cor(r.cor, 0xF6EFD2), 0.6f, PALCO, r));
                case "moldura", "holograma" -> {
                    if (r.tamanho == null) break;
                    double[] f = r.frente == null ? new double[]{0, 0, 1} : r.frente;
                    double fl = Math.hypot(f[0], f[2]);
                    // The frame stands upright facing frente: U runs sideways, V straight up.
                    double ux = fl < 1e-6 ? 1 : f[2] / fl, uz = fl < 1e-6 ? 0 : -f[0] / fl;
                    double[] u = {ux * r.tamanho[0] * 0.5, 0, uz * r.tamanho[0] * 0.5};
                    double[] v = {0, r.tamanho[1] * 0.5, 0};
                    double[] centro = {p[0], p[1] + r.altura + r.tamanho[1] * 0.5, p[2]};
                    boolean holo = "holograma".equals(r.tipo);
                    planos.add(plano(centro, u, v, cor(r.cor, holo ? 0x7FE6CF : 0xFFCF45), holo ? 0.7f : 1f,
                            holo ? HOLOGRAMA : MOLDURA, r));
                }
                default -> { }
            }
        }
        List<float[]> todosBrilhos = new ArrayList<>(grandes);
        todosBrilhos.addAll(fagulhas);
        return new CenarioInstancias(List.copyOf(estatuas), juntar(esferas, FLOATS_ESFERA),
                juntar(todosBrilhos, FLOATS_BRILHO), grandes.size(), juntar(planos, FLOATS_PLANO), cores(), alcance);
    }

    /** Esfera no layout de {@link CenarioCalc#esfera}. Com frente, balanca em torno dela; sem, gira. */
    static float[] esfera(CenarioDef.Render r) {
        boolean balanca = r.frente != null && r.balanco > 0;
        double base = r.frente == null ? 0 : Math.atan2(r.frente[0], r.frente[2]);
        return new float[]{(float) r.pos[0], (float) (r.pos[1] + r.altura), (float) r.pos[2], (float) r.raio,
                r.estrelas, (float) r.fase, (float) r.flutua, (float) base, (float) Math.toRadians(r.balanco),
                (float) r.periodoGiro, balanca ? 1f : 0f};
    }

    private static float[] brilho(double x, double y, double z, int cor, float alfa, double tam, double tam2,
                                  int modo, double fase) {
        return new float[]{(float) x, (float) y, (float) z, (cor >> 16 & 255) / 255f, (cor >> 8 & 255) / 255f,
                (cor & 255) / 255f, alfa, (float) tam, (float) tam2, modo, (float) fase};
    }

    private static float[] plano(double[] c, double[] u, double[] v, int cor, float alfa, int modo,
                                 CenarioDef.Render r) {
        return new float[]{(float) c[0], (float) c[1], (float) c[2], (float) u[0], (float) u[1], (float) u[2],
                (float) v[0], (float) v[1], (float) v[2], (cor >> 16 & 255) / 255f, (cor >> 8 & 255) / 255f,
                (cor & 255) / 255f, alfa, modo, (float) r.fase, r.estrelas - 1, (float) r.periodoGiro};
    }

    private static float[] juntar(List<float[]> linhas, int largura) {
        float[] out = new float[linhas.size() * largura];
        for (int i = 0; i < linhas.size(); i++) System.arraycopy(linhas.get(i), 0, out, i * largura, largura);
        return out;
    }

    private static float[] cores() {
        float[] out = new float[CenarioDef.CORES_ELOS.size() * 4];
        for (int i = 0; i < CenarioDef.CORES_ELOS.size(); i++) {
            int c = cor(CenarioDef.CORES_ELOS.get(i), 0xFFFFFF);
            out[i * 4] = (c >> 16 & 255) / 255f;
            out[i * 4 + 1] = (c >> 8 & 255) / 255f;
            out[i * 4 + 2] = (c & 255) / 255f;
            out[i * 4 + 3] = 1f;
        }
        return out;
    }

    /** "#rrggbb" (ou "rrggbb"); qualquer outra coisa devolve o padrao. */
    static int cor(String texto, int padrao) {
        if (texto == null) return padrao;
        String t = texto.trim();
        if (t.startsWith("#")) t = t.substring(1);
        if (!t.matches("[0-9a-fA-F]{6}")) return padrao;
        return Integer.parseInt(t, 16);
    }
}
