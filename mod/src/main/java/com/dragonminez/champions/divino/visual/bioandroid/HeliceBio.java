/*
 * Builds a glowing double-helix mesh hung from one bone, configured from a JSON object and driven
 * each frame by integer signals. The constructor reads every setting once, falls back to defaults,
 * and records parse problems in invalidos; vale() then decides whether anything is drawn, and
 * validar() turns the problems and rule checks into messages. Per frame, montar asks passo to ease
 * the per-wearer Estado toward the levels and lock flag derived from the signals, then emits the
 * ribbon, the rungs and the lock axis. The scratch arrays alvo and travaAlvo belong to the
 * instance and are shared by every call to passo.
 */
package com.dragonminez.champions.divino.visual.bioandroid;

import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.SinalEstados;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.dragonminez.champions.divino.visual.peca.LuzMalha;
import com.dragonminez.champions.divino.visual.peca.PecaDef;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hélice dupla em nácar presa a um osso (por padrão "waist"). Os degraus acendem
 * conforme as trilhas Impacto, Energia e Quebra do sinal, e o estado 'travado'
 * acende uma trava vertical no eixo da hélice.
 */
public final class HeliceBio implements PecaDef {

    public static final String RACA = "bioandroid";

    /**
     * One rung group per trail, in the order Impacto, Energia, Quebra; vale() and validar()
     * require the trilhas array to have exactly this length.
     */
    public static final int TRILHAS = 3;
    /**
     * Ribbon segments per turn: the default 2.5 turns give 2.5 * 20 = 50 segments per strand.
     */
    public static final int PASSOS_POR_VOLTA = 20;

    /**
     * Shared empty instance returned by ler for null or empty input; its temArquivo is false, so
     * vale() is false and nothing is drawn.
     */
    public static final HeliceBio NENHUMA = new HeliceBio(new JsonObject());

    public final boolean ativo;
    public final boolean sobreAura;

    /** Osso âncora da hélice. */
    public final String osso;
    /** Base da espiral no espaço do osso. */
    public final float bx, by, bz;
    /** Altura total da hélice da base ao topo. */
    public final float altura;
    /** Raio da espiral. */
    public final float raio;
    /** Voltas da espiral. */
    public final float voltas;
    /** Velocidade angular da fita, rad/s. */
    public final float giro;
    /** Largura base da fita. */
    public final float largura;
    /** Quantos degraus a hélice carrega. */
    public final int degraus;
    /** Força do brilho em repouso (0 = sem efeito de calma). */
    public final float calmoForca;

    public final int corRosa, corLima, corPerola, corApagado, corTrava;
    public final int[] trilhas;
    public final SinalEstados estados;
    public final List<String> substitui;

    /**
     * Filled only during construction, including by cor(); validar() reports these messages even
     * when there is no file.
     */
    private final List<String> invalidos = new ArrayList<>();
    private final boolean temArquivo;

    private HeliceBio(JsonObject raiz) {
        // Only an object with at least one key counts as a file; vale() and most of validar()
        // depend on this.
        this.temArquivo = raiz.size() > 0;
        this.ativo = VisualArquivos.bool(raiz, "ativo", true);
        this.sobreAura = VisualArquivos.bool(raiz, "sobreAura", true);
        this.osso = VisualArquivos.texto(raiz, "osso", "waist");

        float[] base = VisualArquivos.vetor(raiz, "base", 3, new float[]{0f, 1.25f, 0.41f});
        this.bx = base[0];
        this.by = base[1];
        this.bz = base[2];
        // The three numbers after the key are the default and the bounds handed to
        // VisualArquivos.num; the same pattern is used for every numeric setting below.
        this.altura = (float) VisualArquivos.num(raiz, "altura", 1.6, 0.3, 3.0);
        this.raio = (float) VisualArquivos.num(raiz, "raio", 0.11, 0.03, 0.4);
        this.voltas = (float) VisualArquivos.num(raiz, "voltas", 2.5, 0.5, 6.0);
        this.giro = (float) VisualArquivos.num(raiz, "giro", 0.9, -6.0, 6.0);
        this.largura = (float) VisualArquivos.num(raiz, "largura", 0.014, 0.004, 0.06);
        this.degraus = (int) VisualArquivos.num(raiz, "degraus", 18.0, 3.0, 36.0);
        this.calmoForca = (float) VisualArquivos.num(VisualArquivos.obj(raiz, "calmo"),
                "forca", 1.0, 0.0, 1.0);
        JsonObject n = VisualArquivos.obj(raiz, "nacar");
        this.corRosa = cor(n, "rosa", 0xFFB3D9);
        this.corLima = cor(n, "lima", 0xC8F0A0);
        this.corPerola = cor(n, "perola", 0xF4ECF8);
        this.corApagado = cor(raiz, "apagado", 0x5A5070);
        this.corTrava = cor(raiz, "trava", 0xFFF0F8);
        int[] trilhasCfg = new int[]{0xFFB3D9, 0xC8F0A0, 0xD8B8FF};
        // A supplied array replaces the three defaults entirely and fixes the length of trilhas.
        // An entry that fails to parse stays 0 and is recorded, and any length other than TRILHAS
        // makes vale() false.
        if (raiz.has("trilhas") && raiz.get("trilhas").isJsonArray()) {
            JsonArray a = raiz.getAsJsonArray("trilhas");
            trilhasCfg = new int[a.size()];
            for (int i = 0; i < trilhasCfg.length; i++) {
                try {
                    trilhasCfg[i] = Cor.hex(a.get(i).getAsString());
                } catch (RuntimeException ignorado) {
                    invalidos.add("trilha " + i + " inválida");
                }
            }
        }
        this.trilhas = trilhasCfg;
        this.estados = SinalEstados.ler(raiz);
        List<String> s = new ArrayList<>();
        if (raiz.has("substitui") && raiz.get("substitui").isJsonArray()) {
            for (JsonElement e : raiz.getAsJsonArray("substitui")) {
                try {
                    s.add(e.getAsString());
                } catch (RuntimeException ignorado) {
                    invalidos.add("substitui: item inválido");
                }
            }
        }
        this.substitui = Collections.unmodifiableList(s);
    }

    public static HeliceBio ler(JsonObject raiz) {
        // Callers get the shared NENHUMA for null or {} instead of a new object.
        return raiz == null || raiz.size() == 0 ? NENHUMA : new HeliceBio(raiz);
    }

    /**
     * A missing key silently gives the default. An unparsable hex string also gives the default,
     * but its key and text are recorded for validar().
     */
    private int cor(JsonObject raiz, String chave, int padrao) {
        String val = VisualArquivos.texto(raiz, chave, null);
        if (val == null) return padrao;
        try {
            return Cor.hex(val);
        } catch (IllegalArgumentException e) {
            invalidos.add("cor '" + chave + "' inválida: " + val);
            return padrao;
        }
    }

    @Override
    public boolean vale() {
        // All four conditions must hold: a real file, ativo, exactly three trail colours, and at
        // least four state definitions in estados.
        return temArquivo && ativo && trilhas.length == TRILHAS && estados.defs().size() >= 4;
    }

    @Override
    public String osso() {
        return osso;
    }

    @Override
    public boolean sobreAura() {
        return sobreAura;
    }

    @Override
    public boolean substitui(String peca) {
        return vale() && peca != null && substitui.contains(peca);
    }

    @Override
    public int trisMax() {
        return 2800;
    }

    @Override
    public List<String> validar() {
        List<String> out = new ArrayList<>();
        String a = RACA + "/helice";
        for (String msg : invalidos) out.add(a + ": " + msg);
        // Parse errors are listed first; the structural checks below only make sense once a file
        // exists.
        if (!temArquivo) return out;
        out.addAll(estados.validar(a));
        if (trilhas.length != TRILHAS)
            out.add(a + ": " + trilhas.length + " trilhas (Impacto, Energia, Quebra)");
        // With 20 rungs, porTrilha is 6 and rungs 18 and 19 get rank 6, so marca = level * 2 - 6
        // never rises above 0 even at level 3.
        if (degraus % TRILHAS != 0)
            out.add(a + ": " + degraus + " degraus (um múltiplo de " + TRILHAS
                    + ": a mesma conta para as três trilhas)");
        for (int c : new int[]{corRosa, corLima, corPerola, corApagado, corTrava}) {
            if (Cor.azulCiano(c)) out.add(a + ": " + Cor.hex(c) + " é AZUL-CIANO (nunca no nácar)");
        }
        for (int t : trilhas) {
            if (Cor.azulCiano(t)) out.add(a + ": a trilha " + Cor.hex(t) + " é AZUL-CIANO");
        }
        if (estados.indice("travado") < 0) out.add(a + ": falta o estado 'travado'");
        for (String exigido : new String[]{"impacto", "energia", "quebra"}) {
            if (estados.indice(exigido) < 0) out.add(a + ": falta o estado '" + exigido + "'");
        }
        return out;
    }

    /**
     * Animation state for one wearer, created by novoEstado and advanced only by passo.
     */
    public static final class Estado {
        /** Força viva (0..3) de Impacto, Energia e Quebra. */
        public final float[] nivel = new float[TRILHAS];
        /** 0..1, acesa pelo estado 'travado'. */
        public float trava;
        /**
         * Rotation offset in radians, added to every ribbon and rung angle.
         */
        public float fase;
        /**
         * Time in milliseconds of the previous passo call, used to compute the frame delta.
         */
        long ultimo;
        /**
         * False until the first passo call, which snaps the state to its targets instead of
         * easing.
         */
        boolean visto;
    }

    @Override
    public Object novoEstado() {
        return new Estado();
    }

    // Saídas reutilizadas por passo() a cada quadro.
    private final float[] alvo = new float[3];
    private final boolean[] travaAlvo = new boolean[1];

    public void alvos(int[] sinais, float[] alvoNivel, boolean[] alvoTrava) {
        int[] c = estados.deCrus(sinais, null);
        String[] trilhaId = {"impacto", "energia", "quebra"};
        for (int i = 0; i < trilhaId.length; i++) {
            int idx = estados.indice(trilhaId[i]);
            // Each level is the raw state value clamped to 0..3; null signals or a missing state
            // give 0.
            alvoNivel[i] = sinais == null || idx < 0 ? 0
                    : Math.max(0, Math.min(3, c[idx]));
        }
        int trava = estados.indice("travado");
        // The lock is on only when the signals exist, the 'travado' state is defined, and its
        // value is positive.
        alvoTrava[0] = sinais != null && trava >= 0 && c[trava] > 0;
    }

    public void passo(int[] sinais, long agora, Estado prog) {
        alvos(sinais, alvo, travaAlvo);
        if (!prog.visto) {
            prog.visto = true;
            System.arraycopy(alvo, 0, prog.nivel, 0, TRILHAS);
            prog.trava = travaAlvo[0] ? 1f : 0f;
            // The first frame takes its phase from the clock, e.g. agora % 600000 = 30000 ms gives
            // 30 s * 0.9 = 27 rad.
            prog.fase = (float) ((agora % 600000L) / 1000.0 * giro);
        } else {
            // The delta is clamped to 0..250 ms, so a long pause moves each value by at most one
            // quarter-second step. At rate dt / 0.20, a level moves 5 units per second, so going
            // from 0 to 3 takes 0.6 s. The lock rises over 0.15 s and falls over 0.30 s. The phase
            // is wrapped at 1000 * 2π so the float stays small without a visible jump.
            float dt = Math.max(0, Math.min(250, agora - prog.ultimo)) / 1000f;
            for (int i = 0; i < TRILHAS; i++) {
                prog.nivel[i] = ir(prog.nivel[i], alvo[i], dt / 0.20f);
            }
            prog.trava = ir(prog.trava, travaAlvo[0] ? 1f : 0f,
                    dt / (travaAlvo[0] ? 0.15f : 0.30f));
            // mil voltas completas (múltiplo de 2π)
            prog.fase = (float) ((prog.fase + giro * dt) % 6283.185307179586);
        }
        prog.ultimo = agora;
    }

    private static float ir(float de, float para, float taxa) {
        // Moves de toward para by at most taxa and never past it, in either direction.
        return para > de ? Math.min(para, de + taxa) : Math.max(para, de - taxa);
    }

    @Override
    public void montar(int[] sinais, boolean morto, long agora, Object prog,
                       int argb, LuzMalha.Saida out) {
        out.tris = 0;
        if (!vale()) return;
        // Anything that is not an Estado gets a fresh one each frame, so it snaps to its targets
        // every time instead of easing.
        Estado est = prog instanceof Estado ? (Estado) prog : new Estado();
        passo(sinais, agora, est);
        montar(est, (agora % 600000L) / 1000.0, out);
    }

    /** Monta a hélice a partir de um estado pronto; seg é o tempo em segundos. */
    public void montar(Estado estado, double seg, LuzMalha.Saida out) {
        out.tris = 0;
        if (!vale()) return;

        final double TAU = Math.PI * 2;
        // The segment count is rounded and never below 8, even for the minimum voltas.
        int voltasInt = Math.max(8, Math.round(voltas * PASSOS_POR_VOLTA));
        // Levels 3, 0, 0 give 3/9 = 0.33 activity, out of a maximum of 9.
        float atividade = Math.min(1f,
                (estado.nivel[0] + estado.nivel[1] + estado.nivel[2]) / 9f);
        // Calm glow fades as activity or the lock rise. With activity 0.33, no lock and calmoForca
        // 1, calma = 0.67; at full activity or full lock it is 0.
        float calma = calmoForca * (1f - atividade) * (1f - estado.trava);

        // 1) a fita: dupla hélice em nácar + dois relevos cruzados.
        for (int fita = 0; fita < 2; fita++) {
            // The second strand is offset by π, which places it opposite the first across the
            // axis.
            double ds = fita * Math.PI;
            for (int i = 0; i < voltasInt; i++) {
                double t0 = (double) i / voltasInt;
                double t1 = (double) (i + 1) / voltasInt;
                double a0 = estado.fase + t0 * voltas * TAU + ds;
                double a1 = estado.fase + t1 * voltas * TAU + ds;
                float px = (float) (bx + raio * Math.cos(a0));
                float py = (float) (by + t0 * altura);
                float pz = (float) (bz + raio * Math.sin(a0));
                float qx = (float) (bx + raio * Math.cos(a1));
                float qy = (float) (by + t1 * altura);
                float qz = (float) (bz + raio * Math.sin(a1));
                int c0 = nacar(a0);
                int c1 = nacar(a1);
                // Fades both ends of each strand: at t0 = 0 the factor is 0.15, and it reaches 1
                // once the segment is 0.085 from either end (e.g. t0 = 0.1 with 50 segments).
                float f0 = (float) Math.min(1.0, 0.15 + 10 * Math.min(t0, 1 - t1));
                fitaContinua(out, a0, a1, px, py, pz, qx, qy, qz,
                        largura * (1f + 1.3f * calma), c0, c1, 0.95f * f0);
                float lar = 3.5f * largura * (1f + 0.9f * calma);
                float rel = 0.22f * (1f + 1.6f * calma) * f0;
                int claro = Cor.mix(c0, corPerola, 0.35 * calma);
                LuzMalha.fita(out, px, py, pz, qx, qy, qz, lar, 0f, 0f, claro, claro, rel, rel);
                LuzMalha.fita(out, px, py, pz, qx, qy, qz, 0f, 0f, lar, claro, claro, rel, rel);
            }
        }

        // 2) os degraus: cada um pertence a uma trilha e acende conforme o nível dela.
        int porTrilha = degraus / TRILHAS;
        // Rungs are interleaved: rung i belongs to trail i % 3 with rank i / 3, so i = 7 is trail
        // 1, rank 2. Each rung is centred at (i + 0.5) / degraus of the height.
        for (int i = 0; i < degraus; i++) {
            int trilha = i % TRILHAS;
            int rank = i / TRILHAS;
            double t = (i + 0.5) / degraus;
            double ang = estado.fase + t * voltas * TAU;
            float y = (float) (by + t * altura);
            float cxr = (float) (bx + raio * Math.cos(ang));
            float czr = (float) (bz + raio * Math.sin(ang));
            // Mirror point through the axis, so each rung joins the two strands.
            float ox = (float) (bx - raio * Math.cos(ang));
            float oz = (float) (bz - raio * Math.sin(ang));

            // quanto deste degrau está aceso (0..1): o nível sobe pelos degraus da trilha em ordem
            float marca = Math.max(0f, Math.min(1f,
                    estado.nivel[trilha] * (porTrilha / 3f) - rank));

            // The unlit colour is pulled toward a pearl-tinted version as calma grows.
            int apagado = Cor.mix(corApagado, Cor.mix(corPerola, corApagado, 0.35), calma);
            int alvoCor = trilhas[trilha];
            int cor = Cor.mix(apagado, alvoCor, marca);
            int corOssea = Cor.mix(cor, 0xFFFFFF, 0.35 * marca);
            // An unlit rung in full calm has opacity 0.75 and a fully lit one 0.95; with no calm
            // an unlit rung has 0.45.
            float opac = 0.45f + 0.5f * marca + 0.3f * calma * (1f - marca);

            LuzMalha.linha(out, cxr, y, czr, ox, y, oz,
                    largura * 0.75f * (1f + 0.8f * calma * (1f - marca)), corOssea, corOssea, opac, opac);

            // The glow ribbon and centre star are added only to rungs that are more than 2% lit,
            // which keeps dark rungs cheap.
            if (marca > 0.02f) {
                LuzMalha.fita(out, cxr, y, czr, ox, y, oz, 0, largura * 3.2f, 0, cor, cor,
                        0.35f * marca, 0.35f * marca);
                LuzMalha.estrela(out, bx, y, bz, 0.03f * marca,
                        Cor.mix(alvoCor, 0xFFFFFF, 0.6), 0.8f * marca);
            }
        }

        // 3) a trava: eixo vertical, anéis nas pontas e um ponto no topo, pulsando.
        if (estado.trava > 0.01f) {
            // Pulse swings between 0.6 and 1.0 with a period of 1.8 s, using the seconds value
            // passed in rather than the state phase.
            float pulso = (float) (0.8 + 0.2 * Math.sin(seg * TAU / 1.8));
            float trava = estado.trava * pulso;
            float travaBaixo = by - 0.12f;
            float travaAlta = by + altura + 0.18f;
            LuzMalha.linha(out, bx, travaBaixo, bz, bx, travaAlta, bz, 0.012f, corTrava, trava);
            LuzMalha.fita(out, bx, travaBaixo, bz, bx, travaAlta, bz, 0.06f, 0, 0, corTrava,
                    Cor.mix(corTrava, corRosa, 0.5), 0.4f * trava, 0.4f * trava);
            LuzMalha.fita(out, bx, travaBaixo, bz, bx, travaAlta, bz, 0, 0, 0.06f, corTrava,
                    Cor.mix(corTrava, corRosa, 0.5), 0.4f * trava, 0.4f * trava);
            // anéis horizontais em volta do eixo
            double[] px = {1, 0, 0};
            double[] pz = {0, 0, 1};
            LuzMalha.anel(out, bx, travaBaixo + 0.04f, bz, px, pz, raio * 1.35f, 0.012f,
                    0, TAU, 16, corTrava, Cor.mix(corTrava, corRosa, 0.5), 0.8f * trava);
            LuzMalha.anel(out, bx, travaAlta - 0.06f, bz, px, pz, raio * 1.35f, 0.012f,
                    0, TAU, 16, corTrava, Cor.mix(corTrava, corRosa, 0.5), 0.8f * trava);
            LuzMalha.estrela(out, bx, travaAlta, bz, 0.07f, 0xFFFFFF, trava);
        }
    }

    /**
     * Um trecho de fita que acompanha a hélice, em duas faces cruzadas: uma no
     * sentido radial e outra perpendicular à tangente da espiral.
     * `cor0/cor1` dão o gradiente de cor entre as duas pontas do trecho.
     */
    private void fitaContinua(LuzMalha.Saida out, double a0, double a1,
                              float ax, float ay, float az, float bx2, float by2, float bz2,
                              float laterais, int cor0, int cor1, float alfa) {
        // Vertical rise per radian of the spiral; with the defaults this is 1.6 / (2.5 * 2π) ≈
        // 0.102 beside a radius of 0.11. The spiral tangent is (-r sinθ, rise, r cosθ), whose
        // length is tamanhoTangente.
        double deltaTheta = altura / (voltas * 2.0f * Math.PI);
        double tamanhoTangente = Math.sqrt(deltaTheta * deltaTheta + raio * raio);
        
        // Vetor Radial (Chato) - Olhando de cima
        double cos0 = Math.cos(a0), sin0 = Math.sin(a0);
        double cos1 = Math.cos(a1), sin1 = Math.sin(a1);
        float rx0 = (float)(cos0 * laterais), rz0 = (float)(sin0 * laterais);
        float rx1 = (float)(cos1 * laterais), rz1 = (float)(sin1 * laterais);

        // Quad 1: Chato
        LuzMalha.quad4(out, (byte) 1, ax - rx0, ay, az - rz0, bx2 - rx1, by2, bz2 - rz1,
                bx2 + rx1, by2, bz2 + rz1, ax + rx0, ay, az + rz0,
                cor0, cor1, cor1, cor0, alfa, alfa, alfa, alfa);

        // Vetor perpendicular à tangente da espiral (espessura)
        float l = laterais;
        // (rise * sinθ, r, -rise * cosθ) / tamanhoTangente is a unit vector perpendicular to both
        // the tangent and the radial direction (cosθ, 0, sinθ). Scaled by laterais, it gives the
        // second face the same width as the first.
        float Vx0 = (float)(deltaTheta * sin0 / tamanhoTangente * l);
        float Vy  = (float)(raio / tamanhoTangente * l);
        float Vz0 = (float)(-deltaTheta * cos0 / tamanhoTangente * l);
        
        float Vx1 = (float)(deltaTheta * sin1 / tamanhoTangente * l);
        float Vz1 = (float)(-deltaTheta * cos1 / tamanhoTangente * l);

        // Quad 2: Espessura
        LuzMalha.quad4(out, (byte) 1, ax - Vx0, ay - Vy, az - Vz0, bx2 - Vx1, by2 - Vy, bz2 - Vz1,
                bx2 + Vx1, by2 + Vy, bz2 + Vz1, ax + Vx0, ay + Vy, az + Vz0,
                cor0, cor1, cor1, cor0, alfa, alfa, alfa, alfa);
    }

    /** A cor nacarada: rosa ou lima conforme o lado, puxada para pérola perto das bordas. */
    int nacar(double ang) {
        // Cosine ≥ 0 picks rosa, otherwise lima. The pearl weight is max(0, 1 - |cos| * 1.6) * 0.8
        // plus up to 0.1 of shimmer, so it is about 0.8–0.9 where cos is 0. Once |cos| ≥ 0.625,
        // only the shimmer part remains.
        double c = Math.cos(ang);
        double cintilar = 0.5 + 0.5 * Math.sin(ang);
        return Cor.mix(
                c >= 0 ? corRosa : corLima,
                corPerola,
                Math.max(0, 1 - Math.abs(c) * 1.6) * 0.8 + 0.1 * cintilar);
    }
}
