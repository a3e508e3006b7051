package com.dragonminez.champions.desafios.visual.fx;

import com.dragonminez.champions.desafios.comum.DsCue;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Capa "aviso": lo que se dibuja en el piso ANTES de que caiga el golpe. Dura el
 * {@code duracao} del cue más una cola corta de desvanecido.
 *
 * <p>{@link #receber} arma una malla por región, muestreada contra el suelo con raycasts
 * verticales. Donde falta suelo o queda un desnivel entre nodos, se omite la celda.
 *
 * <p>Presupuesto: ≤400 nodos por malla. Todo CLIENT-only.
 */
@OnlyIn(Dist.CLIENT)
public final class DsAvisos {

    /** Tamaño de celda objetivo (~2 celdas por bloque) y holgura vertical por nodo. */
    static final double PASSO = 0.5;
    static final double QUEDA_MAX = 3.0;
    static final double SOBE = 1.2;
    /** Flotación de la malla sobre el suelo. */
    static final double ACIMA = 0.035;
    static final int MAX_AMOSTRAS = 400;

    private DsAvisos() {
    }

    /** Malla muestreada: rejilla de nodos mundo (null = sin suelo). */
    static final class Malha {
        final int linhas;
        final int colunas;
        final Vec3[][] pontos;
        /** Progreso 0..1 de cada nodo, para barrer el llenado sin re-medir. */
        final float[][] uv;
        /** Bordes (cada uno es la lista de índices de nodos del borde, en orden). */
        final List<int[][]> bordas = new ArrayList<>();

        Malha(int linhas, int colunas) {
            this.linhas = linhas;
            this.colunas = colunas;
            pontos = new Vec3[linhas][colunas];
            uv = new float[linhas][colunas];
        }
    }

    /** Aviso activo con su malla ya muestreada. */
    static final class Aviso {
        final DsCue cue;
        final long chegou;
        final String forma;
        final String classe;
        final int perfeita;
        final int cor;
        int duracao;
        final Malha malha;
        /** Tubo del camino de la esfera (solo forma=bola con destino), opcional. */
        final Malha caminho;
        /** Escarcha de las auras de hielo (extra.neve>0), dibujada bajo la forma. */
        boolean neve;

        Aviso(DsCue cue, long chegou, String forma, String classe, int perfeita, int cor, Malha malha, Malha caminho) {
            this.cue = cue;
            this.chegou = chegou;
            this.forma = forma;
            this.classe = classe;
            this.perfeita = perfeita;
            this.cor = cor;
            this.malha = malha;
            this.caminho = caminho;
            // duracao is at least 1, so the el / duracao division in desenhar can never divide by
            // zero.
            duracao = Math.max(1, cue.duracao());
        }

        /** Fin absoluto: llenado + cola corta de desvanecido. */
        float fim() {
            // The 6-tick tail must match the fade in desenhar, where vida goes from 1 to 0 over
            // the same 6 ticks.
            return duracao + 6;
        }
    }

    private static final List<Aviso> ATIVOS = new ArrayList<>();

    public static void limpar() {
        ATIVOS.clear();
    }

    /** Quita todos los avisos cuyo id empieza con el prefijo dado. */
    public static void removerPrefixo(String prefixo) {
        // A null or empty prefix does nothing. Otherwise an empty prefix would match and remove
        // every warning.
        if (prefixo == null || prefixo.isEmpty()) return;
        ATIVOS.removeIf(aviso -> aviso.cue.id().startsWith(prefixo));
    }

    /** Avisos activos (stats para el overlay). */
    public static int ativos() {
        return ATIVOS.size();
    }

    /** Un cue de aviso recién recibido: mide la malla y la encola. */
    public static void receber(DsCue cue, long chegou) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level or player the cue is dropped and nothing is queued.
        if (level == null || mc.f_91074_ == null) return;
        JsonObject ext = DsJsonCue.extra(cue);
        String forma = DsJsonCue.s(ext, "forma", "circulo");
        String classe = DsJsonCue.s(ext, "classe", "golpe");
        int perfeita = DsJsonCue.i(ext, "perfeita", 6);
        // The cue colour is used unless it is 0 or pure white. Otherwise the colour comes from the
        // class: "ambiente" gets its own tone and every other class gets the default tone.
        int cor = cue.cor() != 0 && cue.cor() != 0xFFFFFF ? cue.cor() : "ambiente".equals(classe) ? 0xB07CFF : 0xFFB547;
        Vec3 o = cue.origem();
        Vec3 d = cue.alvo();
        Malha caminho = null;
        Malha malha;
        switch (forma) {
            case "linha" -> {
                // Sin destino a distancia útil: largo tomado del extra.
                Vec3 rumo = d.m_82546_(o);
                double comprimento;
                // A target less than 1 block away gives no usable direction, so the length comes
                // from the extra (default 30). A zero vector falls back to +X. Otherwise the
                // length is the distance to the target, capped at 48.
                if (rumo.m_82553_() < 1) {
                    comprimento = DsJsonCue.d(ext, "comprimento", 30);
                    rumo = rumo.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : rumo;
                } else comprimento = Math.min(48, rumo.m_82553_());
                double largura = DsJsonCue.d(ext, "largura", cue.raio() > 0 ? cue.raio() * 2 : 2);
                // The direction is flattened to XZ so the strip lies along the ground.
                malha = linha(level, mc.f_91074_, o, new Vec3(rumo.f_82479_, 0, rumo.f_82481_), comprimento, largura);
            }
            case "cone" -> {
                Vec3 rumo = d.m_82546_(o);
                malha = cone(level, mc.f_91074_, o, new Vec3(rumo.f_82479_, 0, rumo.f_82481_),
                        Math.max(1, cue.raio()), Math.toRadians(DsJsonCue.d(ext, "angulo", 50)));
            }
            case "anel" -> {
                double exterior = Math.max(1, cue.raio());
                // The inner radius is the outer radius minus the width, with a default width of
                // max(2, 40% of the outer radius). For example, outer 10 gives inner 6, and outer
                // 3 gives inner 1. A negative result clamps to 0, which makes a full disc.
                double interior = Math.max(0, exterior - DsJsonCue.d(ext, "largura", Math.max(2, exterior * 0.4)));
                malha = polar(level, mc.f_91074_, o, interior, exterior);
            }
            case "bola" -> {
                // Retícula donde llega la esfera; el camino es un tubo tenue de origem→alvo.
                malha = polar(level, mc.f_91074_, d.m_82556_() < 1.0E-6 ? o : d, 0, Math.max(0.8, cue.raio()));
                // The path tube is only built for a set target more than 2 blocks from the origin.
                if (d.m_82556_() > 1.0E-6 && o.m_82554_(d) > 2) {
                    Vec3 rumo = d.m_82546_(o);
                    caminho = linha(level, mc.f_91074_, o, new Vec3(rumo.f_82479_, 0, rumo.f_82481_),
                            Math.min(48, rumo.m_82553_()), 0.6);
                }
            }
            default -> malha = polar(level, mc.f_91074_, o, 0, Math.max(0.8, cue.raio()));
        }
        // Mismo id y misma entidad: el aviso se reemplaza, no se apila.
        ATIVOS.removeIf(a -> a.cue.id().equals(cue.id()) && a.cue.entidade() == cue.entidade()
                && cue.entidade() >= 0);
        Aviso aviso = new Aviso(cue, chegou, forma, classe, perfeita, cor, malha, caminho);
        aviso.neve = DsJsonCue.i(ext, "neve", 0) > 0; // auras de hielo: escarcha en la forma
        ATIVOS.add(aviso);
        DsOrcamento.contou(DsOrcamento.Item.AVISO);
        DsOrcamento.vivos(DsOrcamento.Item.AVISO, ATIVOS.size());
    }

    // ---- suelo ----------------------------------------------------------------

    /** Y del suelo bajo (x,z) entre {@code y+SOBE} y {@code y-QUEDA_MAX}; NaN si no hay. */
    static double chao(Level level, Entity casa, double x, double y, double z) {
        Vec3 de = new Vec3(x, y + SOBE, z);
        Vec3 ate = new Vec3(x, y - QUEDA_MAX, z);
        BlockHitResult hit = level.m_45547_(new ClipContext(de, ate,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, casa));
        // A miss means no ground inside the window, and callers store null for that node.
        return hit.m_6662_() == HitResult.Type.MISS ? Double.NaN : hit.m_82450_().f_82480_;
    }

    private static Vec3 noChao(Level level, Entity casa, double x, double y, double z) {
        double chao = chao(level, casa, x, y, z);
        return Double.isNaN(chao) ? null : new Vec3(x, chao + ACIMA, z);
    }

    // ---- mallas ---------------------------------------------------------------

    /** Corona / disco polar. Filas = aros. */
    static Malha polar(Level level, Entity casa, Vec3 centro, double raioIn, double raioOut) {
        // Ring rows are the cell count clamped to 2..14 plus one, so there are always at least 3
        // rows and the division by (anéis - 1) is safe. For example, raioIn 0 and raioOut 3 give
        // ceil(6) = 6 cells, which is 7 rings.
        int anéis = Math.max(2, Math.min(14, (int) Math.ceil((raioOut - raioIn) / PASSO))) + 1;
        // Sectors follow the circumference at one per PASSO, clamped to 16..56. With radius 3,
        // 2π·3/0.5 = 37.7, so 38 sectors and 7·39 = 273 nodes.
        int setores = Math.max(16, Math.min(56, (int) Math.ceil(2 * Math.PI * raioOut / PASSO)));
        while (anéis * (setores + 1) > MAX_AMOSTRAS && setores > 16) setores -= 4;
        while (anéis * (setores + 1) > MAX_AMOSTRAS && anéis > 3) anéis--;
        Malha malha = new Malha(anéis, setores + 1);
        for (int a = 0; a < anéis; a++) {
            double raio = raioIn + (raioOut - raioIn) * a / (anéis - 1);
            for (int s = 0; s <= setores; s++) {  // <= : la última columna CIERRA el anillo
                // When s equals setores the angle is 2π, the same position as s = 0, so the seam
                // quads join the last column back to the first.
                double ang = 2 * Math.PI * s / setores;
                malha.pontos[a][s] = noChao(level, casa, centro.f_82479_ + Math.cos(ang) * raio,
                        centro.f_82480_, centro.f_82481_ + Math.sin(ang) * raio);
                // Progress runs from the inner ring (0) to the outer ring (1), so the fill sweeps
                // outward.
                malha.uv[a][s] = (float) ((double) a / (anéis - 1));
            }
        }
        malha.bordas.add(linhaDe(malha, anéis - 1, true));
        // The inner edge only gets a border when there is a real hole; a full disc has only its
        // outer rim.
        if (raioIn > 0.2) malha.bordas.add(linhaDe(malha, 0, true));
        return malha;
    }

    /** Rectángulo mirando a {@code rumo} desde {@code origem}. */
    static Malha linha(Level level, Entity casa, Vec3 origem, Vec3 rumo, double comprimento, double largura) {
        Vec3 fwd = rumo.m_82556_() < 1.0E-8 ? new Vec3(1, 0, 0) : rumo.m_82541_();
        // lado is fwd rotated 90° in XZ. Offsets run from -largura/2 to +largura/2, so origem lies
        // on the centre line.
        Vec3 lado = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        // The width uses 3..8 nodes. A width of 2 gives ceil(4) + 1 = 5 nodes.
        int largas = Math.max(2, Math.min(7, (int) Math.ceil(largura / PASSO))) + 1;
        // The row count is capped at MAX_AMOSTRAS / largas to keep the mesh near the node budget.
        // For example, a length of 30 and 5 width nodes gives min(80, 60) + 1 = 61 rows, which is
        // 305 nodes.
        int fondas = Math.max(2, Math.min(MAX_AMOSTRAS / largas, (int) Math.ceil(comprimento / PASSO))) + 1;
        Malha malha = new Malha(fondas, largas);
        for (int f = 0; f < fondas; f++) {
            double prof = comprimento * f / (fondas - 1);
            for (int l = 0; l < largas; l++) {
                Vec3 p = origem.m_82549_(fwd.m_82490_(prof)).m_82549_(lado.m_82490_(((double) l / (largas - 1) - 0.5) * largura));
                // Every node is probed from the height of origem, not the height of the shifted
                // point, so the whole strip searches the same vertical window.
                malha.pontos[f][l] = noChao(level, casa, p.f_82479_, origem.f_82480_, p.f_82481_);
                malha.uv[f][l] = (float) ((double) f / (fondas - 1));
            }
        }
        malha.bordas.add(colunaDe(malha, 0));
        malha.bordas.add(colunaDe(malha, largas - 1));
        malha.bordas.add(linhaDe(malha, fondas - 1, false));
        malha.bordas.add(linhaDe(malha, 0, false));
        return malha;
    }

    /** Sector de cono centrado en {@code rumo} con apertura {@code abertura} (radianes). */
    static Malha cone(Level level, Entity casa, Vec3 origem, Vec3 rumo, double raio, double abertura) {
        // atan2(z, x) gives the angle that the cos → x, sin → z mapping below expects.
        double eixo = Math.atan2(rumo.f_82481_, rumo.f_82479_);
        int anéis = Math.max(2, Math.min(14, (int) Math.ceil(raio / PASSO))) + 1;
        // Sectors follow the outer arc length. For example, radius 6 and 50° (0.873 rad) give
        // 6·0.873/0.5 = 10.5, so 11 sectors, clamped to 6..28.
        int setores = Math.max(6, Math.min(28, (int) Math.ceil(raio * abertura / PASSO)));
        Malha malha = new Malha(anéis, setores + 1);
        for (int a = 0; a < anéis; a++) {
            // The first ring sits at 0.15 instead of 0, so the apex row is a tiny arc and not a
            // single repeated point.
            double raio2 = Math.max(0.15, raio * a / (anéis - 1));
            for (int s = 0; s <= setores; s++) {
                double ang = eixo - abertura / 2 + abertura * s / setores;
                malha.pontos[a][s] = noChao(level, casa, origem.f_82479_ + Math.cos(ang) * raio2,
                        origem.f_82480_, origem.f_82481_ + Math.sin(ang) * raio2);
                malha.uv[a][s] = (float) ((double) a / (anéis - 1));
            }
        }
        // A cone gets borders on its outer arc and its two straight sides only.
        malha.bordas.add(linhaDe(malha, anéis - 1, false));
        malha.bordas.add(colunaDe(malha, 0));
        malha.bordas.add(colunaDe(malha, setores));
        return malha;
    }

    private static int[][] linhaDe(Malha malha, int fila, boolean fechado) {
        int[][] out = new int[malha.colunas][];
        for (int c = 0; c < malha.colunas; c++) out[c] = new int[]{fila, c};
        return out;
    }

    private static int[][] colunaDe(Malha malha, int coluna) {
        int[][] out = new int[malha.linhas][];
        for (int f = 0; f < malha.linhas; f++) out[f] = new int[]{f, coluna};
        return out;
    }

    // ---- dibujo ---------------------------------------------------------------

    public static void desenhar(PoseStack desembocos, Camera camera, float spire) {
        if (ATIVOS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        DsDesenho.Pincel pincel = new DsDesenho.Pincel(desembocos, camera, DsDesenho.chaoVeu());
        DsDesenho.Pincel pinza = new DsDesenho.Pincel(desembocos, camera, DsDesenho.chaoLuz());
        DsDesenho.Pincel luz = new DsDesenho.Pincel(desembocos, camera, DsDesenho.luz());
        Iterator<Aviso> it = ATIVOS.iterator();
        while (it.hasNext()) {
            Aviso a = it.next();
            float el = spire - a.chegou;
            // The warning is removed through the iterator once the fade tail has ended.
            if (el > a.fim()) {
                it.remove();
                continue;
            }
            // t is the fill progress, 0..1 over duracao.
            float t = Math.max(0, Math.min(1, el / a.duracao));
            boolean na = el >= a.duracao;
            // After impact the alpha fades out. For example, 3 ticks past duracao gives vida 0.5.
            float vida = na ? 1 - (el - a.duracao) / 6f : 1;
            // This is the last perfeita ticks before impact. With duracao 20 and perfeita 6, that
            // covers el 14..20.
            boolean janela = !na && el >= a.duracao - a.perfeita;
            // The pulse oscillates between 0.7 and 1.0.
            float pulso = 0.85f + 0.15f * (float) Math.sin(el * 0.9);
            float punch = Math.min(1, el / 3f); // fundido de entrada durante los primeros ticks
            // The frost is drawn first so it ends up under the main shape.
            if (a.neve) desenharNeve(pincel, a.malha, a.cor, t, na, vida, janela, pulso * punch);
            desenharMalha(pincel, pinza, a.malha, a.cor, t, na, vida, janela, pulso * punch);
            // The path tube disappears once the hit lands.
            if (a.caminho != null && !na) {
                // Tubo tenue del recorrido de la esfera.
                desenharMalha(pincel, pinza, a.caminho, a.cor, t, false, 1, false, 0.45f * punch);
            }
            // Brillo sobre la entidad del cue mientras el aviso se llena.
            if (!na && a.cue.temEntidade() && mc.f_91073_ != null) {
                var m = mc.f_91073_.m_6815_(a.cue.entidade());
                if (m != null) {
                    Vec3 c = m.m_20182_().m_82520_(0, m.m_20206_() * 0.6, 0);
                    luz.brilho(c, 0.6 + 1.4 * t, DsDesenho.argb(0.28f + 0.35f * t, janela ? 0xFFFFFF : a.cor));
                }
            }
        }
        // The live count is refreshed after expired warnings were removed.
        DsOrcamento.vivos(DsOrcamento.Item.AVISO, ATIVOS.size());
    }

    private static void desenharMalha(DsDesenho.Pincel pincel, DsDesenho.Pincel pinza, Malha malha, int cor,
                                      float t, boolean na, float vida, boolean janela, float pulso) {
        float fundoA = (na ? 0.55f * vida : 0.13f) * pulso;
        float fundoT = (na ? 0.70f * vida : 0.30f) * pulso;
        // Relleno: quads tenues; la fila en el frente del progreso recibe un filete luminoso.
        for (int f = 0; f + 1 < malha.linhas; f++) {
            for (int l = 0; l + 1 < malha.colunas; l++) {
                Vec3 a = malha.pontos[f][l], b = malha.pontos[f + 1][l];
                Vec3 c = malha.pontos[f + 1][l + 1], d = malha.pontos[f][l + 1];
                if (a == null || b == null || c == null || d == null) continue;
                // A cell is skipped when either diagonal climbs more than 1.6 blocks, so no quad
                // is stretched up a wall or step.
                if (Math.abs(a.f_82480_ - c.f_82480_) > 1.6) continue;
                if (Math.abs(b.f_82480_ - d.f_82480_) > 1.6) continue;
                float u0 = malha.uv[f][l], u1 = malha.uv[f + 1][l];
                int c0 = DsDesenho.argb(u0 <= t ? fundoT : fundoA, cor);
                int c1 = DsDesenho.argb(u1 <= t ? fundoT : fundoA, cor);
                pincel.quad(a, b, c, d, c0, c1, c1, c0);
                // Only the row that straddles t gets the glow. Its far edge has alpha 0, because
                // masking with 0xFFFFFF clears the alpha byte.
                if (!na && u0 <= t && u1 > t) {
                    int frente = DsDesenho.argb(0.55f * pulso, DsDesenho.mix(cor, 0xFFFFFF, 0.35f));
                    pinza.quad(a, b, c, d, frente, frente & 0xFFFFFF, frente & 0xFFFFFF, frente);
                }
            }
        }
        // Bordes: fita acento; blanco + más ancha en la ventana final. Se CORTAN donde la
        // malla cortó (nodo null) para no trazar alas sobre vacío/muro.
        int bordeCor = janela ? 0xFFFFFF : cor;
        float bordeA = (na ? vida : janela ? 1f : 0.75f) * pulso;
        float grossura = janela ? 0.22f : 0.12f;
        for (int[][] borda : malha.bordas) {
            List<Vec3> trecho = new ArrayList<>();
            for (int[] ij : borda) {
                Vec3 p = malha.pontos[ij[0]][ij[1]];
                // A missing node ends the current stretch, so the border breaks over gaps. A
                // stretch needs 2 points to draw.
                if (p == null) {
                    if (trecho.size() > 1) fita(pinza, trecho, grossura, bordeCor, bordeA);
                    trecho.clear();
                } else {
                    // The border is lifted above the fill so it draws on top of it. The frost
                    // border uses a smaller lift.
                    trecho.add(p.m_82520_(0, 0.01, 0));
                }
            }
            if (trecho.size() > 1) fita(pinza, trecho, grossura, bordeCor, bordeA);
        }
    }

    private static void fita(DsDesenho.Pincel pincel, List<Vec3> pontos, float grossura, int cor, float alpha) {
        Vec3[] pts = pontos.toArray(new Vec3[0]);
        float[] grossuras = new float[pts.length];
        int[] cores = new int[pts.length];
        for (int i = 0; i < pts.length; i++) {
            grossuras[i] = grossura;
            cores[i] = DsDesenho.argb(alpha, cor);
        }
        // Fita plana en el plano horizontal: perpendicular = rotar 90° en XZ.
        for (int i = 0; i + 1 < pts.length; i++) {
            Vec3 a = pts[i], b = pts[i + 1];
            Vec3 direcao = b.m_82546_(a);
            Vec3 perp = new Vec3(-direcao.f_82481_, 0, direcao.f_82479_);
            // A vertical segment has no horizontal perpendicular, so it is skipped.
            if (perp.m_82556_() < 1.0E-8) continue;
            perp = perp.m_82541_().m_82490_(grossura * 0.5);
            pincel.quad(a.m_82549_(perp), a.m_82546_(perp), b.m_82546_(perp), b.m_82549_(perp),
                    cores[i], cores[i], cores[i + 1], cores[i + 1]);
        }
    }

    /**
     * Escarcha de las auras de hielo bajo la forma del aviso: relleno en el color del tema y
     * borde más grueso en un tono oscurecido.
     */
    private static void desenharNeve(DsDesenho.Pincel pincel, Malha malha, int corTema,
                                     float t, boolean na, float vida, boolean janela, float pulso) {
        // The border tone is the theme colour pushed 55% toward a dark blue.
        int crio = DsDesenho.mix(corTema, 0x0A0C1A, 0.55f);
        float fixoA = (na ? 0.45f * vida : 0.16f) * pulso;
        float fixoT = (na ? 0.60f * vida : 0.34f) * pulso;
        for (int f = 0; f + 1 < malha.linhas; f++) {
            for (int l = 0; l + 1 < malha.colunas; l++) {
                Vec3 a = malha.pontos[f][l], b = malha.pontos[f + 1][l];
                Vec3 c = malha.pontos[f + 1][l + 1], d = malha.pontos[f][l + 1];
                if (a == null || b == null || c == null || d == null) continue;
                if (Math.abs(a.f_82480_ - c.f_82480_) > 1.6) continue;
                if (Math.abs(b.f_82480_ - d.f_82480_) > 1.6) continue;
                float u0 = malha.uv[f][l], u1 = malha.uv[f + 1][l];
                int c0 = DsDesenho.argb(u0 <= t ? fixoT : fixoA, corTema);
                int c1 = DsDesenho.argb(u1 <= t ? fixoT : fixoA, corTema);
                pincel.quad(a, b, c, d, c0, c1, c1, c0);
            }
        }
        float bordeA = (na ? vida : janela ? 0.95f : 0.7f) * pulso;
        float grossura = janela ? 0.42f : 0.26f;
        for (int[][] borda : malha.bordas) {
            List<Vec3> trecho = new ArrayList<>();
            for (int[] ij : borda) {
                Vec3 p = malha.pontos[ij[0]][ij[1]];
                if (p == null) {
                    if (trecho.size() > 1) fita(pincel, trecho, grossura, crio, bordeA);
                    trecho.clear();
                } else trecho.add(p.m_82520_(0, 0.005, 0));
            }
            if (trecho.size() > 1) fita(pincel, trecho, grossura, crio, bordeA);
        }
    }
}
