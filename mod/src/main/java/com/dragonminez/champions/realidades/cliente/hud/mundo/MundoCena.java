package com.dragonminez.champions.realidades.cliente.hud.mundo;

import com.dragonminez.champions.realidades.regras.cliente.RegrasGeo;
import com.dragonminez.champions.realidades.regras.cliente.RegrasGeo.Malha;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Monta, a cada quadro, as malhas das marcas vivas do mundo das Realidades ({@link MundoMarcas}):
 * uma com profundidade e outra que atravessa os blocos (alvos e portas). Cada forma vira anéis,
 * discos, colunas, feixes e esferas de {@link MundoGeo}/{@link RegrasGeo}, com o fade da marca;
 * marcas que seguem alguém ({@code alvo}) leem a posição do corpo pelas {@link Corpos}.
 */
public final class MundoCena {

    private MundoCena() {
    }

    /** O que a cena precisa do mundo do cliente. */
    public interface Corpos {
        /** Id de entidade do UUID, ou -1. */
        int porUuid(String uuid);

        /** Jogador mais perto de (x, y, z) dentro do raio, ou -1. */
        int jogadorPerto(double x, double y, double z, double raio);

        /** Posição (interpolada) da entidade, ou {@code null} se sumiu. */
        double[] pos(int entityId);

        /** Se a entidade está carregando ki; {@code null} = desconhecido. */
        Boolean carregandoKi(int entityId);
    }

    static final int OURO = 0xFFEBC568;
    static final int CIANO = 0xFF5FE3F0;
    static final int VERMELHO = 0xFFFF5A4E;
    static final int VIOLETA = 0xFFB07CFF;
    static final int VERDE = 0xFF7CF0A0;
    static final int BRANCO = 0xFFFFFFFF;

    /** Quanto tempo (ms) a marca de alvo espera achar o corpo antes de ficar parada. */
    static final long PROCURA_MS = 1500L;

    /** Um ponto {@code [x, y, z]} ou {@code {"x":..,"y":..,"z":..}}; {@code null} se ilegível. */
    public static double[] ponto(JsonElement el) {
        try {
            if (el instanceof JsonArray a && a.size() >= 3) {
                double[] p = {a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
                return finito(p) ? p : null;
            }
            if (el instanceof JsonObject o && o.has("x") && o.has("y") && o.has("z")) {
                double[] p = {o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble()};
                return finito(p) ? p : null;
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    private static boolean finito(double[] p) {
        return Double.isFinite(p[0]) && Double.isFinite(p[1]) && Double.isFinite(p[2]);
    }

    /**
     * Constrói as malhas de todas as marcas vivas em {@code t} (ms), vistas de (cx, cy, cz).
     * Com {@code reduzido} nada pulsa nem gira.
     */
    public static void construir(Malha malha, Malha atraves, List<MundoMarcas.Marca> marcas, long t,
                                 double cx, double cy, double cz, Corpos corpos, boolean reduzido) {
        double[] olho = {cx, cy, cz};
        double seg = t / 1000.0;
        for (MundoMarcas.Marca m : marcas) {
            if (!m.viva(t)) continue;
            double f = m.forca(t, 250);
            if (f <= 0.003) continue;
            double pulso = RegrasGeo.pulso(seg, 1.2, reduzido);
            double giro = reduzido ? 0 : seg * 40.0;
            double raio = m.raio > 0 ? m.raio : 1.5;
            switch (m.forma) {
                case "portas" -> portas(atraves, m, t, f, olho);
                case "zona" -> zona(malha, m, t, f, pulso);
                case "limite" -> {
                    RegrasGeo.anelSuave(malha, m.x, m.y + 0.05, m.z, raio, 0.35, VERMELHO, f * (0.5 + 0.3 * pulso));
                    MundoGeo.tracosRadiais(malha, m.x, m.y + 0.05, m.z, raio - 0.8, raio, 12, giro, 0.12, VERMELHO, f * 0.5);
                }
                case "cofre", "cofre_vista" -> {
                    RegrasGeo.bordaQuadrado(malha, m.x, m.y + 0.05, m.z, raio, 0.2, OURO, f * 0.7);
                    if ("cofre_vista".equals(m.forma)) MundoGeo.coluna(atraves, m.x, m.y, m.z, 6, 0.4, OURO, f * 0.5, 0, olho);
                }
                case "armadilha" -> RegrasGeo.disco(malha, m.x, m.y + 0.05, m.z, Math.max(1.0, raio), 0.5, VERMELHO,
                        f * 0.45, 0);
                case "bau" -> MundoGeo.gema(malha, m.x, m.y + 1.2, m.z, 0.35, 0.6, giro, BRANCO, OURO, f);
                case "alvo" -> alvo(atraves, m, t, f, pulso, olho, corpos);
                case "salto" -> {
                    double u = MundoGeo.sai(m.u(t));
                    double[] de = {m.ox, m.oy + 1, m.oz};
                    double[] ate = {m.x, m.y + 1, m.z};
                    double[] meio = {de[0] + (ate[0] - de[0]) * u, de[1] + (ate[1] - de[1]) * u, de[2] + (ate[2] - de[2]) * u};
                    MundoGeo.feixe(atraves, de, meio, 0.15, 0.04, CIANO, f * 0.2, f * 0.8, olho);
                }
                case "radar" -> radar(malha, m, f, pulso, olho);
                case "leva" -> RegrasGeo.anelSuave(malha, m.x, m.y + 0.05, m.z, raio * MundoGeo.sai(m.u(t)) + 0.5, 0.4,
                        OURO, f * (1 - m.u(t)));
                case "pouso", "onda" -> {
                    double u = MundoGeo.sai(m.u(t));
                    RegrasGeo.anelSuave(malha, m.x, m.y + 0.05, m.z, 0.5 + raio * u, 0.3, CIANO, f * (1 - u));
                }
                case "propulsao" -> MundoGeo.coluna(malha, m.x, m.y, m.z, 2.5 * (1 - m.u(t)), 0.3, CIANO, f * 0.7, 0, olho);
                case "retorno" -> {
                    double u = m.u(t);
                    MundoGeo.coluna(malha, m.x, m.y, m.z, 3, 0.5 * (1 - u) + 0.1, VIOLETA, f * 0.8, f * 0.1, olho);
                    RegrasGeo.anelSuave(malha, m.x, m.y + 0.05, m.z, 0.6 + u, 0.2, VIOLETA, f * (1 - u));
                }
                case "lentidao" -> RegrasGeo.disco(malha, m.x, m.y + 0.05, m.z, raio, 0.6, VIOLETA, f * 0.25, 0);
                case "estase" -> MundoGeo.esfera(malha, m.x, m.y + raio * 0.5, m.z, raio, CIANO, f * 0.08, f * 0.45,
                        olho, false);
                case "fixador" -> RegrasGeo.espiral(malha, m.x, m.y + 0.05, m.z, 0.3, raio, 3, giro, 1.0, VERDE, f * 0.05);
                case "holograma" -> MundoGeo.coluna(malha, m.x, m.y, m.z, 2.0, 0.45, CIANO, f * 0.3 * (0.7 + 0.3 * pulso),
                        f * 0.1, olho);
                case "holo_explode", "descarga", "bombardeio", "tiro" -> {
                    double u = MundoGeo.sai(m.u(t));
                    int cor = "bombardeio".equals(m.forma) ? VERMELHO : "tiro".equals(m.forma) ? OURO : CIANO;
                    MundoGeo.esfera(malha, m.x, m.y + 0.5, m.z, 0.3 + raio * u, cor, f * (1 - u) * 0.2,
                            f * (1 - u) * 0.7, olho, false);
                }
                case "raio" -> {
                    double[] de = {m.x, m.y + 30, m.z};
                    double[] ate = {m.x, m.y, m.z};
                    MundoGeo.feixe(malha, de, ate, 0.4 * (1 - m.u(t)) + 0.1, 0.1, BRANCO, f * 0.4, f, olho);
                }
                case "torreta" -> MundoGeo.gema(malha, m.x, m.y + 1.0, m.z, 0.3, 0.5, giro, BRANCO, VERMELHO, f);
                case "bateria", "carga" -> carga(malha, m, t, f, pulso, olho, corpos);
                case "relogio" -> MundoGeo.arcoChao(malha, m.x, m.y + 0.05, m.z, Math.max(1.0, raio), 0.3, 0,
                        360 * (1 - m.u(t)), OURO, f * 0.7);
                case "sinal" -> {
                    MundoGeo.coluna(atraves, m.x, m.y, m.z, 12, 0.25, VERMELHO, f * 0.6, 0, olho);
                    RegrasGeo.anelSuave(malha, m.x, m.y + 0.05, m.z, Math.max(1.5, raio), 0.3, VERMELHO,
                            f * (0.4 + 0.3 * pulso));
                }
                case "amortecedor" -> MundoGeo.esfera(malha, m.x, m.y + 1.0, m.z, Math.max(1.0, raio), VERDE, f * 0.05,
                        f * 0.35, olho, true);
                default -> RegrasGeo.anelSuave(malha, m.x, m.y + 0.05, m.z, raio, 0.25, BRANCO, f * 0.4);
            }
        }
    }

    /** Portas da encruzilhada: duas colunas (estável e instável); a escolhida acende, a outra some. */
    private static void portas(Malha m, MundoMarcas.Marca k, long t, double f, double[] olho) {
        double[] estavel = ponto(k.j.get("estavel"));
        double[] instavel = ponto(k.j.get("instavel"));
        if (estavel == null && instavel == null) {
            MundoGeo.coluna(m, k.x, k.y, k.z, 4, 0.6, OURO, f * 0.6, 0, olho);
            return;
        }
        double apos = k.escolha == 0 ? 0 : Math.min(1, (t - k.decidido) / 600.0);
        if (estavel != null) {
            double a = k.escolha == 2 ? f * (1 - apos) : f * (k.escolha == 1 ? 0.6 + 0.4 * apos : 0.6);
            MundoGeo.coluna(m, estavel[0], estavel[1], estavel[2], 4, 0.6, CIANO, a, 0, olho);
        }
        if (instavel != null) {
            double a = k.escolha == 1 ? f * (1 - apos) : f * (k.escolha == 2 ? 0.6 + 0.4 * apos : 0.6);
            MundoGeo.coluna(m, instavel[0], instavel[1], instavel[2], 4, 0.6, VIOLETA, a, 0, olho);
        }
    }

    /** Zona de cerco: o disco e o arco do progresso, que anda até o valor do servidor. */
    private static void zona(Malha m, MundoMarcas.Marca k, long t, double f, double pulso) {
        long dt = k.quadro == 0 ? 0 : Math.max(0, t - k.quadro);
        k.quadro = t;
        // The shown progress eases toward the real one at about 2 units per second.
        double passo = dt / 500.0;
        k.mostrado = k.mostrado < k.progresso ? Math.min(k.progresso, k.mostrado + passo)
                : Math.max(k.progresso, k.mostrado - passo);
        double r = k.raio > 0 ? k.raio : 4;
        int cor = k.concluida > 0 ? VERDE : OURO;
        RegrasGeo.disco(m, k.x, k.y + 0.04, k.z, r, 0.4, cor, f * 0.12, f * 0.25);
        MundoGeo.arcoChao(m, k.x, k.y + 0.06, k.z, r, 0.4, 0, 360 * k.mostrado, cor, f * (0.6 + 0.2 * pulso));
    }

    /** Alvo da caçada: segue o corpo do alvo (uuid do evento ou o jogador mais perto). */
    private static void alvo(Malha m, MundoMarcas.Marca k, long t, double f, double pulso, double[] olho, Corpos corpos) {
        if (corpos != null && !k.achou && (k.procurado == Long.MIN_VALUE || t - k.procurado < PROCURA_MS)) {
            if (k.procurado == Long.MIN_VALUE) k.procurado = t;
            int id = -1;
            if (k.j.has("uuid")) {
                try {
                    id = corpos.porUuid(k.j.get("uuid").getAsString());
                } catch (RuntimeException ignored) {
                }
            }
            if (id < 0) id = corpos.jogadorPerto(k.x, k.y, k.z, 4);
            if (id >= 0) {
                k.seguir = id;
                k.achou = true;
            }
        }
        if (k.seguir >= 0 && corpos != null) {
            double[] p = corpos.pos(k.seguir);
            if (p != null) {
                k.x = p[0];
                k.y = p[1];
                k.z = p[2];
            } else {
                k.seguir = -1;
            }
        }
        double r = k.raio > 0 ? k.raio : 1.2;
        RegrasGeo.anelSuave(m, k.x, k.y + 0.05, k.z, r, 0.2, VERMELHO, f * (0.6 + 0.3 * pulso));
        double[] centro = {k.x, k.y + 1.0, k.z};
        MundoGeo.losango(m, centro, 0.6, 0.08, 45, VERMELHO, f * 0.8, olho);
    }

    /** Radar do Nexo: cada ponto do evento vira uma coluna, o centro um anel. */
    private static void radar(Malha m, MundoMarcas.Marca k, double f, double pulso, double[] olho) {
        RegrasGeo.anelSuave(m, k.x, k.y + 0.05, k.z, k.raio > 0 ? k.raio : 8, 0.3, CIANO, f * (0.3 + 0.3 * pulso));
        if (!(k.j.get("pontos") instanceof JsonArray pts)) return;
        for (JsonElement e : pts) {
            double[] p = ponto(e);
            if (p != null) MundoGeo.coluna(m, p[0], p[1], p[2], 3 + k.nivel, 0.2, CIANO, f * 0.6, 0, olho);
        }
    }

    /** Bateria/carga: acende enquanto o dono carrega ki; sem carga por 1,5 s, apaga devagar. */
    private static void carga(Malha m, MundoMarcas.Marca k, long t, double f, double pulso, double[] olho, Corpos corpos) {
        double forca = f;
        if (corpos != null) {
            int dono = corpos.jogadorPerto(k.x, k.y, k.z, 3);
            Boolean carrega = dono < 0 ? null : corpos.carregandoKi(dono);
            if (Boolean.FALSE.equals(carrega)) {
                if (k.semCarga == 0) k.semCarga = t;
                forca *= Math.max(0.25, 1 - (t - k.semCarga) / 1500.0);
            } else {
                k.semCarga = 0;
            }
        }
        int cor = "carga".equals(k.forma) ? OURO : CIANO;
        MundoGeo.esfera(m, k.x, k.y + 1.0, k.z, 0.3 + 0.1 * k.nivel, cor, forca * 0.3, forca * (0.5 + 0.3 * pulso), olho,
                false);
    }
}
