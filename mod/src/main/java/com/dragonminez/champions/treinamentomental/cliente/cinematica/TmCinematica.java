package com.dragonminez.champions.treinamentomental.cliente.cinematica;

import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas;
import com.dragonminez.champions.treinamentomental.cliente.ambiente.TmDadosVisuais;
import com.dragonminez.champions.treinamentomental.cliente.ambiente.TmFx;
import com.dragonminez.champions.treinamentomental.cliente.ambiente.TmJson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A câmera (corte a corte), o mundo ao redor (tela/hud/céu) e as partículas — tudo como FUNÇÃO do tempo, sem
 * estado. {@link #amostrar} devolve um {@link Quadro} com TUDO o que a renderização precisa no instante {@code t}:
 * a pose da câmera resolvida do plano corrente, e as listas de efeitos, ondas, pulsos, brilhos e cartões ativos.
 */
public final class TmCinematica {

    private TmCinematica() {}

    /** Âncora do mundo: posição e yaw. */
    public record Ancora(double[] pos, double yaw) {}

    public static final class Contexto {
        public Ancora corpo = new Ancora(new double[]{0, 0, 0}, 0);
        public Ancora arena = new Ancora(new double[]{0, 0, 0}, 0);
        public Ancora vilao = new Ancora(new double[]{0, 0, 0}, 180);
        public Ancora meio = new Ancora(new double[]{0, 0, 0}, 90);
        public String vilaoId = "";
        public double altoVilao = 2.0;
        public double chaoY = 64.0;
        public float[] corAura = {1f, 0.82f, 0.28f};
        public double aspecto = 16.0 / 9.0;
        public boolean corpoComLuz = true;
        /** Pose inicial da câmera usada pelos planos ancorados no corpo. */
        public TmCurvas.Chave camInicio = null;
    }

    /** Um cartão legendado programado (texto renderizado pela HUD). */
    public record Cartao(String tipo, double u, String chave) {}

    /** TUDO necessário para desenhar um instante — aquilo que a renderização consome a cada frame. */
    public static final class Quadro {
        public TmCena cena;
        public double t;
        public String lugar = "mente";

        // câmera resolvida do plano corrente
        public double[] olho = new double[3];
        public double[] foco = new double[3];
        public double fov = 70;
        public double rolo = 0;
        public double peso = 1;
        public int corte;

        // vazio
        public double estrelas = 1, apaga = 0, clarao = 0, pocaJogador = 1, pocaVilao = 1;
        public double motasAtrai = 0;
        public boolean vilaoVisivel = true;
        public String ecoId = null; public double ecoForca = -1;     // silhueta-eco
        public final List<double[]> ondas = new ArrayList<>();       // {x, z, idade, forca}
        public double[] pulsoAlvo = null; public double pulsoIdade, pulsoForca;

        // efeitos ativos
        public final List<TmFx.Efeito> fx = new ArrayList<>();
        public final List<TmFx.Brilho> brilhos = new ArrayList<>();

        // tela
        public double escurece, dessatura, chave = 6, chaveMaciez = 3, croma = 0;
        public double[] testa = null;                                // ponto da testa do corpo durante a onda de tela
        public double ondaU = -1;                                    // frente da onda de tela (u 0..1; -1 = off)
        public double[] tinta = {1, 1, 1, 0};                        // tinta de tela (RGBA)

        // hud
        public double hClarao, hPreto, hVinheta, hBarras, hTrinca;
        public double[] hTinta;
        public final List<Cartao> cartoes = new ArrayList<>();

        // corpo do jogador
        public double olhosCorpo = 1, olhosJogador = 1, auraCorpo = 0;
    }

    private static double cv(double[] lista, double t, double padrao) {
        // A missing curve, or one with a single value, falls back to the default.
        return lista == null || lista.length < 2 ? padrao : TmCurvas.curva(lista, t, padrao);
    }

    /** Índice do plano de câmera ativo em {@code t}. */
    public static int plano(TmCena c, double t) {
        int k = 0;
        // Returns the last plane, by index, whose start has been reached. Before the first start
        // it returns 0.
        for (int i = 0; i < c.camera.length; i++) if (t >= c.camera[i].de()) k = i;
        return k;
    }

    /** Amostra TUDO da cena no instante {@code t}. {@code curta} = usa a versão curta da cena, se existir. */
    public static Quadro amostrar(TmCena c0, double t, Contexto ctx, boolean curta) {
        // Only the sampled content comes from the short version. The id checks for
        // derrota/interrupcao and the villain emptiness check for the eco still read c0.
        TmCena c = curta && c0.curta != null ? c0.curta : c0;
        Quadro q = new Quadro();
        q.cena = c;
        q.t = t;
        q.lugar = c.lugar(t);
        boolean mente = "mente".equals(q.lugar);
        JsonObject V = TmDadosVisuais.vilao(ctx.vilaoId);
        float[] corV = TmJson.cor(V, "cor", 0.7f, 0.6f, 1f);
        double altoV = ctx.altoVilao;
        double[] pv = ctx.vilao.pos();

        // ---- câmera: plano corrente, âncora, dupla, tremor ----
        if (c.camera.length > 0) {
            int k = plano(c, t);
            TmCurvas.Plano p = c.camera[k];
            TmCurvas.Amostra s = TmCurvas.amostraPlano(p,
                    TmCurvas.clamp(t - p.de(), 0, p.dur()),
                    "corpo".equals(p.ancora()) ? ctx.camInicio : null);
            Ancora A = ancora(ctx, p.ancora());
            double[] olho = TmCurvas.quadro(A.pos(), A.yaw(), s.olho()[0], s.olho()[1], s.olho()[2]);
            double[] foco = TmCurvas.quadro(A.pos(), A.yaw(), s.foco()[0], s.foco()[1], s.foco()[2]);
            double fov = s.fov();
            // dupla: recua o olho para enquadrar arena e vilão juntos
            if (c.dupla.length > k && c.dupla[k]) {
                double[] d0 = p.chaves()[0].olho();
                double[][] r = ajusteDupla(olho, foco, fov, ctx.arena.pos(), pv, ctx.aspecto,
                        new double[]{s.olho()[0] - d0[0], s.olho()[1] - d0[1], s.olho()[2] - d0[2]});
                olho = r[0]; foco = r[1]; fov = r[2][0];
            }
            double rolo = s.rolo();
            // The shake amplitude is scaled by the fight camera's motion setting.
            double tremor = cv(c.tremor, t, 0) * movimento();
            if (tremor > 0) {
                // sacode a direção do olhar e recoloca o foco a 5 blocos do olho nessa direção
                double[] yp = TmCurvas.yawPitch(olho, foco);
                double y1 = yp[0] + Math.cos(t * 97) * tremor;
                double p1 = yp[1] + Math.cos(t * 117 + 0.7) * tremor * 0.7;
                double r = Math.toRadians(y1), pp = Math.toRadians(p1);
                // At yaw 0 and pitch 0 the direction is {0, 0, 1}. A positive pitch points
                // downward.
                double[] d = {-Math.sin(r) * Math.cos(pp), -Math.sin(pp), Math.cos(r) * Math.cos(pp)};
                foco = new double[]{olho[0] + d[0] * 5, olho[1] + d[1] * 5, olho[2] + d[2] * 5};
                rolo += Math.cos(t * 71) * tremor * 0.35;
            }
            // With no camera planes, q keeps its defaults: olho and foco at the origin, fov 70,
            // corte 0. The key distance below is then measured from the origin.
            q.olho = olho; q.foco = foco; q.fov = fov; q.rolo = rolo; q.corte = k;
        }

        // ---- corpo, tela, hud, céu ----
        q.peso = cv(c.peso, t, 1);
        q.olhosCorpo = cv(c.olhos.get("corpo"), t, 1);
        q.olhosJogador = cv(c.olhos.get("jogador"), t, 1);
        q.auraCorpo = cv(c.aura.get("corpo"), t, 0);
        q.estrelas = cv(c.vazio.get("estrelas"), t, 1);
        q.apaga = cv(c.vazio.get("apaga"), t, 0);
        q.clarao = cv(c.vazio.get("clarao"), t, 0);
        q.pocaJogador = cv(c.vazio.get("pocaJogador"), t, 1);
        q.pocaVilao = cv(c.vazio.get("pocaVilao"), t, 1);
        // Without a curve, the default of 1 keeps the villain visible.
        q.vilaoVisivel = cv(c.vazio.get("vilaoVisivel"), t, 1) > 0.5;
        q.motasAtrai = cv(c.vazio.get("motasAtrai"), t, 0);
        if (c.vazio.containsKey("eco")) {
            // ecoForca stays at -1 when the scene has no eco curve.
            q.ecoId = c0.vilao.isEmpty() ? null : TmJson.str(V, "eco", null);
            q.ecoForca = cv(c.vazio.get("eco"), t, 0);
        }

        // ondas/pulsos partem do seu âncora com a idade calculada
        double[] meio = TmCurvas.quadro(ctx.arena.pos(), ctx.arena.yaw(), dist(ctx) / 2, 0, 0);
        for (TmCena.Onda o : c.ondas) {
            double idade = t - o.t();
            if (idade < 0) continue;
            double[] p = "vilao".equals(o.onde()) ? pv : "meio".equals(o.onde()) ? meio : ctx.arena.pos();
            // Only x and z are kept. Every wave whose start has passed is emitted, whatever its
            // age.
            q.ondas.add(new double[]{p[0], p[2], idade, o.forca()});
        }
        for (TmCena.Pulso p : c.pulsos) {
            double idade = t - p.t();
            // Only one pulse is reported. A later pulse in the list that is still under 2.2 s old
            // overwrites an earlier one.
            if (idade >= 0 && idade < 2.2) { q.pulsoAlvo = new double[]{pv[0], pv[1] + altoV * 0.5, pv[2]};
                q.pulsoIdade = idade; q.pulsoForca = p.forca(); }
        }

        // efeitos com janela de vida; as constelações dos inimigos são GERADAS AQUI
        double[] centroV = new double[]{pv[0], pv[1] + altoV * 0.5, pv[2]};
        double[] corpoPos = ctx.corpo.pos();
        double corpoYaw = ctx.corpo.yaw();
        boolean temCorpo = false;
        for (TmCena.Fx e : c.fx) {
            double fim = e.ate();
            // Effects stay in the loop from 1 ms before their start until 1.6 s after their end.
            // Cases without a t <= fim check keep being emitted through that tail, with their
            // original start time.
            if (t < e.de() - 0.001 || t > fim + 1.6) continue;
            JsonObject P = e.p();
            switch (e.tipo()) {
                case "corpo" -> {
                    // temCorpo suppresses the base light added after the loop.
                    if (!mente && t <= fim) {
                        q.fx.add(TmFx.Efeito.corpo(corpoPos, corpoYaw, ctx.corAura,
                                cv(TmJson.nums(P, "forca"), t, 1)));
                        temCorpo = true;
                    }
                }
                case "testa" -> {
                    if (t <= fim) {
                        double k = cv(TmJson.nums(P, "forca"), t, 1);
                        double[] p = TmCurvas.quadro(corpoPos, corpoYaw, 0.25, 1.69, 0);
                        q.brilhos.add(new TmFx.Brilho(p, 0.035 + 0.05 * k, 0.035 + 0.05 * k,
                                new float[]{1f, 1f, 1f}, 1.5 * k, 3, false));
                        q.brilhos.add(new TmFx.Brilho(p, 0.16 * k, 0.16 * k,
                                new float[]{1f, 0.95f, 0.8f}, 0.7 * k, 0, false));
                    }
                }
                case "brilhoOlhos" -> {
                    if (t <= fim) {
                        double k = TmCurvas.envelope(t, e.de(), fim, 0.04, 0.3);
                        for (int l = -1; l <= 1; l += 2)
                            q.brilhos.add(new TmFx.Brilho(TmCurvas.quadro(ctx.arena.pos(), ctx.arena.yaw(),
                                    0.245, 1.585, 0.117 * l), 0.07, 0.07, new float[]{0.85f, 1f, 0.95f},
                                    1.3 * k, 3, false));
                    }
                }
                case "anelChao" -> {
                    double u = t - e.de();
                    // The ring ignores ate and lives 1.4 s from its start, or less if the outer
                    // window ends sooner. At u = 1, R is 5.1 and k is about 0.29 times forca.
                    if (!mente && u >= 0 && u < 1.4) {
                        double R = 0.6 + u * 4.5;
                        double k = (1 - u / 1.4) * TmJson.num(P, "forca", 1);
                        for (int i = 0; i < 48; i++) {
                            double a = i / 48.0 * 6.2832;
                            q.brilhos.add(new TmFx.Brilho(new double[]{corpoPos[0] + Math.cos(a) * R,
                                    corpoPos[1] + 0.05, corpoPos[2] + Math.sin(a) * R}, 0.16, 0.16,
                                    new float[]{1f, 0.86f, 0.45f}, 0.9 * k, 0, false));
                        }
                    }
                }
                case "ondaBranca" -> q.fx.add(TmFx.Efeito.ondaBranca(e.de(), centroV,
                        TmJson.num(P, "vel", 9)));
                case "coalesce" -> q.fx.add(TmFx.Efeito.coalesce(e.de(), TmJson.num(P, "dur", 0.8),
                        pontosSilhueta(pv, ctx.vilao.yaw(), altoV, altoV * 0.42, 260, 707),
                        centroV, altoV, corV));
                case "estilhaca" -> q.fx.add(TmFx.Efeito.estilhaca(e.de(),
                        pontosSilhueta(pv, ctx.vilao.yaw(), altoV, altoV * 0.42, 220, 909),
                        centroV, altoV, new float[][]{corV, {1f, 1f, 1f},
                                {Math.min(1f, corV[0] * 0.7f + 0.3f), Math.min(1f, corV[1] * 0.7f + 0.3f), Math.min(1f, corV[2] * 0.7f + 0.3f)}}));
                case "fendas" -> {
                    if (t <= fim) q.fx.add(TmFx.Efeito.fendas(e.de(), fim,
                            pontosSilhueta(pv, ctx.vilao.yaw(), altoV, altoV * 0.36, 46, 515),
                            centroV, altoV, corV));
                }
                case "lacaios" -> {
                    int n = TmJson.i(P, "n", 3);
                    for (int k = 0; k < n; k++) {
                        // Even lacaios stand 2.2 ahead and odd ones 2.8. Laterally, k = 0, 1, 2
                        // land at -2.6, 0 and 2.6. Each one starts 0.12 s after the previous one
                        // and gets its own seed.
                        double[] p = TmCurvas.quadro(pv, ctx.vilao.yaw(), 2.2 + 0.6 * (k % 2), 0, (k - 1) * 2.6);
                        q.fx.add(TmFx.Efeito.coalesce(e.de() + k * 0.12, TmJson.num(P, "dur", 0.8),
                                pontosSilhueta(p, ctx.vilao.yaw(), 1.05, 0.45, 90, 801 + k),
                                new double[]{p[0], p[1] + 0.55, p[2]}, 1.05, corV));
                    }
                }
                case "trincas" -> q.fx.add(TmFx.Efeito.trincas(e.de(), TmJson.num(P, "dur", 1.2),
                        ctx.arena.pos(), ctx.chaoY, ctx.arena.yaw(), new float[]{0.55f, 0.62f, 1f},
                        cv(c.vazio.get("apaga"), t, 0)));
                case "estrias" -> {
                    if (t <= fim) {
                        double[] p = "corpo".equals(e.onde()) ? corpoPos : ctx.arena.pos();
                        q.fx.add(TmFx.Efeito.estrias(new double[]{p[0], p[1] + 1.1, p[2]},
                                new float[]{1f, 0.84f, 0.32f}, cv(TmJson.nums(P, "forca"), t, 1)));
                    }
                }
                case "brilho" -> {
                    if (t <= fim) {
                        // The fade-out takes 70% of the effect's duration.
                        double k = TmCurvas.envelope(t, e.de(), fim, 0.05, (fim - e.de()) * 0.7);
                        double tam = TmJson.num(P, "tam", 3), forca = TmJson.num(P, "forca", 1.5);
                        q.brilhos.add(new TmFx.Brilho(centroV, tam, tam, new float[]{1f, 1f, 1f}, forca * k, 0, false));
                        q.brilhos.add(new TmFx.Brilho(centroV, tam * 0.3, tam * 0.3, new float[]{1f, 1f, 1f}, forca * k, 3, false));
                    }
                }
            }
        }
        // fora da mente, sem efeito de corpo ativo, o corpo recebe uma luz de base (exceto em derrota/interrupção)
        if (!mente && !temCorpo && ctx.corpoComLuz && !"derrota".equals(c0.id) && !"interrupcao".equals(c0.id))
            q.fx.add(TmFx.Efeito.corpo(corpoPos, corpoYaw, ctx.corAura, 0.6));

        // ---- tela ----
        q.escurece = cv(c.tela.get("escurece"), t, 0);
        q.dessatura = cv(c.tela.get("dessatura"), t, 0);
        double chaveD = cv(c.tela.get("chave"), t, 3);
        // distância da câmera ao alvo (o mundo na mente, o corpo fora dela) somada a uma parte da chave do tema
        double[] alvo = mente ? ctx.arena.pos() : corpoPos;
        // The distance is measured to a point 1 block above the target. With the default chaveD of
        // 3 and dCam 5, chave is 6.05.
        double dCam = Math.sqrt(sq(alvo[0] - q.olho[0]) + sq(alvo[1] + 1.0 - q.olho[1]) + sq(alvo[2] - q.olho[2]));
        q.chave = dCam + chaveD * 0.35;
        // Softness never drops below 0.6.
        q.chaveMaciez = Math.max(0.6, chaveD);
        q.croma = cv(c.tela.get("croma"), t, 0);
        if (c.tela.containsKey("tinta"))
            q.tinta = new double[]{0.55, 0.65, 1.0, cv(c.tela.get("tinta"), t, 0)};
        // onda de tela: só existe enquanto u está em 0..1
        if (c.ondaTelaDe >= 0) {
            // A negative ondaTelaDe disables the screen wave.
            double u = (t - c.ondaTelaDe) / c.ondaTelaDur;
            if (u >= 0 && u <= 1) {
                q.ondaU = u;
                double[] f = TmCurvas.frente(corpoYaw);
                q.testa = new double[]{corpoPos[0] + f[0] * 0.27, corpoPos[1] + 1.66, corpoPos[2] + f[2] * 0.27};
            }
        }

        q.hClarao = cv(c.hud.get("clarao"), t, 0);
        q.hPreto = cv(c.hud.get("preto"), t, 0);
        q.hVinheta = cv(c.hud.get("vinheta"), t, 0);
        q.hBarras = cv(c.hud.get("barras"), t, 0);
        q.hTrinca = cv(c.hud.get("trinca"), t, 0);
        if (c.hud.containsKey("tinta"))
            q.hTinta = new double[]{0.3, 0.4, 0.75, cv(c.hud.get("tinta"), t, 0) * 0.5};

        for (TmCena.Cartao k : c.cartoes) {
            if (t < k.de() || t > k.ate() || k.doLider()) continue;
            // The duration is floored at 1 ms, so a zero-length card reports u = 0 instead of
            // dividing by zero. Cards flagged doLider are skipped here.
            q.cartoes.add(new Cartao(k.tipo(), (t - k.de()) / Math.max(0.001, k.ate() - k.de()), k.chave()));
        }
        return q;
    }

    private static double sq(double v) { return v * v; }

    private static double movimento() {
        // If the fight camera cannot be reached, even at class-linking level, full shake is used.
        try { return FightCamera.motionScale(); } catch (RuntimeException | LinkageError ignored) { return 1.0; }
    }

    static Ancora ancora(Contexto ctx, String nome) {
        // A null or unknown anchor name falls back to the arena.
        return switch (nome == null ? "" : nome) {
            case "corpo" -> ctx.corpo; case "vilao" -> ctx.vilao; case "meio" -> ctx.meio; default -> ctx.arena;
        };
    }

    static double dist(Contexto ctx) {
        double[] a = ctx.arena.pos(), b = ctx.vilao.pos();
        // The distance is horizontal only, and height is ignored.
        return Math.hypot(a[0] - b[0], a[2] - b[2]);
    }

    /**
     * Ajusta um plano FIXO para manter os DOIS pontos em quadro: recua o olho pelo eixo horizontal até caberem.
     * O foco e o fov ficam como estão; {@code deriva} não é usada.
     */
    public static double[][] ajusteDupla(double[] olho, double[] foco, double fov, double[] a, double[] b,
                                         double aspecto, double[] deriva) {
        return new double[][]{dupla(olho, foco, fov, a, b, aspecto), foco, {fov}};
    }

    /* Devolve só o olho recuado ao longo do eixo horizontal foco→olho até a separação caber no fov. */
    public static double[] dupla(double[] olho, double[] foco, double fov, double[] a, double[] b, double aspecto) {
        double sep = Math.hypot(a[0] - b[0], a[2] - b[2]);
        // This adds a 1-block margin on each side of the pair.
        double meia = sep / 2 + 1.0;
        double th = Math.tan(Math.toRadians(fov) / 2) * aspecto;
        // This is the horizontal half-extent per block of depth. For example, sep 10 at fov 70 and
        // aspect 16/9 gives meia 6 and th about 1.245, so the eye needs about 4.82 blocks of
        // horizontal distance from the focus.
        double d = meia / Math.max(0.05, th);
        double vx = olho[0] - foco[0], vz = olho[2] - foco[2];
        double lh = Math.hypot(vx, vz);
        if (lh < 1e-9) { lh = 1; }
        // The eye is only ever pushed outward, never pulled in. If the eye sits straight above or
        // below the focus, vx and vz are near zero, so it stays put because there is no horizontal
        // direction to retreat along.
        double k = Math.max(lh, d) / lh;
        return new double[]{foco[0] + vx * k, olho[1], foco[2] + vz * k};
    }

    /* ===================== silhuetas ===================== */

    /** (altura_frac, variação_altura, largura_lateral, profundidade, peso): cabeça, torso, ombros, pernas. */
    private static final double[][] PARTES = {
        {0.88, 0.10, 0.36, 0.30, 0.16},
        {0.62, 0.17, 0.62, 0.40, 0.34},
        {0.60, 0.15, 0.95, 0.22, 0.16},
        {0.25, 0.25, 0.42, 0.25, 0.34}
    };

    /** Constelação que desenha a silhueta do inimigo: pontos por volume de cada parte, em coords do mundo. */
    public static List<double[]> pontosSilhueta(double[] pes, double yaw, double alto, double larg, int n, int sem) {
        List<double[]> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Each point uses its own seed slots, i*5 to i*5+3. The same sem therefore yields the
            // same constellation every frame without any stored state.
            double r = TmCurvas.semente(sem, i * 5);
            double acc = 0; int parte = 0;
            // This is a weighted pick between parts. The weights add up to 1.0, and if r falls
            // past the sum the point goes to part 0.
            for (int j = 0; j < PARTES.length; j++) { acc += PARTES[j][4]; if (r <= acc) { parte = j; break; } }
            double[] P = PARTES[parte];
            double ux = TmCurvas.semente(sem, i * 5 + 1) * 2 - 1;
            double uy = TmCurvas.semente(sem, i * 5 + 2) * 2 - 1;
            double uz = TmCurvas.semente(sem, i * 5 + 3) * 2 - 1;
            double s = ux;
            // Shoulder offsets are kept between 0.55 and 1 of the half width. Leg offsets stay
            // between 0.15 and 0.55.
            if (parte == 2) s = (ux < 0 ? -1 : 1) * (0.55 + Math.abs(ux) * 0.45);   // ombros nas extremidades
            if (parte == 3) s = (ux < 0 ? -1 : 1) * (0.15 + Math.abs(ux) * 0.4);    // pernas separadas
            out.add(TmCurvas.quadro(pes, yaw,
                    uz * P[3] * larg * 0.5, (P[0] + uy * P[1]) * alto, s * P[2] * larg * 0.5));
        }
        return out;
    }
}
