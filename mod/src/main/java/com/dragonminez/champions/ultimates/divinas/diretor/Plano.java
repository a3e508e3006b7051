package com.dragonminez.champions.ultimates.divinas.diretor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

/**
 * Um plano: trecho do tempo com UMA ideia de câmera.
 *
 * <p><b>O plano é UMA classe com tipo</b>, não uma hierarquia: cada {@link #tipo} só muda a conta
 * de olho, alvo e lente em {@link #cru}; o resto (mão, chicotes, atropelos, molas) vale para todos.
 */
public final class Plano {
    /** Limites da lente (graus). */
    public static final double FOV_MIN = 8.0, FOV_MAX = 110.0;
    /** Teto do Dutch Angle (graus) */
    public static final double HOLANDES_MAX = 25.0;
    /** Trapaças por plano. */
    public static final int MAX_TRAPACAS = 2;

    private static final Vec3 CIMA = new Vec3(0, 1, 0);

    private final Tipo tipo;
    private Ponto origem, destino;
    private Quem quem;   // close
    private Osso osso;

    private enum Tipo {
        FIXO, TRILHO, CLOSE, ORBITA, VERTIGO, TRAVELLING, OLHAR, AMOSTRAS
    }

    /**
     * Deslocamento de vista por cima da câmera do plano, ancorado em {@code quem}.
     *
     * <p>Deslocamentos ficam em ±8 blocos e o giro em ±360 graus; valores não finitos viram 0. A
     * escala fica entre 0.25 e 6, e não finita vira 1.
     */
    public record Trapaca(Quem quem, double dx, double dy, double dz, double giro, double escala) {
        public Trapaca(Quem quem, double dx, double dy, double dz, double giro, double escala) {
            if (quem == null) {
                throw new IllegalArgumentException("trapaca: quem");
            }
            // Offsets are clamped to ±8, and a non-finite offset becomes 0.
            double limX = lim(dx, 8), limY = lim(dy, 8), limZ = lim(dz, 8);
            double limGiro = lim(giro, 360);
            // Clamped to 0.25..6, and a non-finite scale becomes 1.
            double esc = Double.isFinite(escala) ? Math.max(0.25, Math.min(6, escala)) : 1;
            this.quem = quem;
            this.dx = limX;
            this.dy = limY;
            this.dz = limZ;
            this.giro = limGiro;
            this.escala = esc;
        }
        private static double lim(double v, double teto) {
            return Double.isFinite(v) ? Math.max(-teto, Math.min(teto, v)) : 0;
        }
    }

    /** Um arremesso: a partir do tick, a câmera é chutada numa direção e o chute decai oscilando. */
    private record Atropelo(double tick, Vec3 direcao, double forca) {}

    /** Chave do trilho; {@code chegada} é a curva opcional de chegada a esta chave. */
    private record Chave(int tick, Ponto olho, Ponto alvo, double fov, double rolo, Curva chegada) {}

    /* ═══════════════════════════════════ estado por tipo ═══════════════════════════════════ */

    private double distancia = 0.60, angulo = 20, altura = 0;  // close (altura também na órbita e no vertigo)
    private double empurra;
    private double raio, graus0, graus1, dist0, dist1;

    private double atras, acima, lado;                         // travelling

    private final List<Chave> chaves = new ArrayList<>();
    private Trilha fov = Trilha.fixa(50);
    private Trilha  rolo;                  // rolo por tempo: quando existe, substitui o holandes e o rolo das chaves
    private double maoAmplitude, maoHz = 0.6, holandes;
    private Curva curva = Curva.SUAVE;
    private boolean avisoChaves;

    private Trilha raioT, alturaT, grausT;          // órbita por trilhas: substitui a órbita constante

    private double tensao;                     // -1 a +1, tensão das tangentes do trilho

    private double pontaIni = 0.5, pontaFim = 0.5; // tangentes das pontas livres do trilho
    private double perto = 0.05;                    // near-plane (blocos)
    private Mola molaOlho, molaAlvo;
    private double chicoteSai, chicoteSaiGraus;     // Plano.saiDeChicote
    private double chicoteEntra, chicoteEntraGraus; // Plano.entraDeChicote
    private boolean livre;                          // Plano.livre: olho pode chegar mais perto do alvo

    private final List<Atropelo> atropelos = new ArrayList<>(2);

    /** Trapaças de vista, uma por {@link Quem}. */
    private final List<Trapaca> trapacas = new ArrayList<>(MAX_TRAPACAS);
    /** O trecho gravado lido por este plano (só no tipo amostras). */
    private CameraDados.Trecho dados;
    /** A lente vem de {@link #fov(Trilha)}: as chaves do trilho não mandam nela. */
    private boolean fovTrilha;
    /** Splines das lentes e dos rolos, derivadas das chaves no primeiro uso */
    private Trilha lentesT, rolosT;

    private Plano(Tipo tipo) {
        this.tipo = tipo;
    }

    /** Fixo: olho e alvo dados por pontos e lente travada. */
    public static Plano fixo(Ponto olho, Ponto alvo, double fovGraus) {
        var p = new Plano(Tipo.FIXO);
        p.origem = nn(olho);
        p.destino = nn(alvo);
        return p.fov(fovGraus);
    }

    /** Trilho: olho e alvo no tempo. Depois do {@code trilho()} vêm as chaves. */
    public static Plano trilho() {
        return new Plano(Tipo.TRILHO);
    }

    /** Close no osso de {@code quem}. Olhos e cabeça ficam mais perto e com lente mais fechada. */
    public static Plano close(Quem quem, Osso osso) {
        if (quem == null || osso == null) {
            throw new IllegalArgumentException("close: quem e o osso");
        }
        var p = new Plano(Tipo.CLOSE);
        p.quem = quem;
        p.osso = osso;
        boolean rosto = osso == Osso.OLHOS || osso == Osso.CABECA;
        // Eyes and head sit at 0.6 blocks, other bones at 0.9.
        p.distancia = rosto ? 0.6 : 0.9;
        return p.fov(rosto ? 30 : 34);
    }

    /**
     * Órbita em torno de {@code centro} com o raio dado (blocos), de {@code graus0} a {@code graus1}.
     */
    public static Plano orbita(Ponto centro, double raio, double altura, double graus0, double graus1) {
        var p = new Plano(Tipo.ORBITA);
        p.origem = nn(centro);
        // The radius has a floor of 0.3 blocks, so the eye never collapses onto the centre.
        p.raio = Math.max(0.3, raio);
        p.altura = altura;
        p.graus0 = graus0;
        p.graus1 = graus1;
        return p;
    }

    /**
     * Vertigo: o olho vai de {@code dist0} a {@code dist1} do centro enquanto a lente compensa, para o
     * sujeito manter o tamanho na tela.
     */
    public static Plano vertigo(Ponto centro, double graus0, double altura, double dist0, double dist1,
                         double fovInicialGraus) {
        var p = new Plano(Tipo.VERTIGO);
        p.origem = nn(centro);
        p.graus0 = graus0;
        p.altura = altura;
        // Both distances have a 0.3 floor, which also keeps the vertigo lens math away from zero.
        p.dist0 = Math.max(0.3, dist0);
        p.dist1 = Math.max(0.3, dist1);
        return p.fov(fovInicialGraus);
    }

    /**
     * Travelling: o olho vem atrás do movimento do {@code sujeito}, com altura e lado, mirando o {@code alvo}.
     */
    public static Plano travelling(Ponto sujeito, double atras, double acima, double lado, Ponto alvo) {
        var p = new Plano(Tipo.TRAVELLING);
        p.origem = nn(sujeito);
        p.destino = nn(alvo);
        p.atras = atras;
        p.acima = acima;
        p.lado = lado;
        return p.fov(60);
    }

    /** Pontos têm de existir. */
    private static Ponto nn(Ponto p) {
        if (p == null) {
            throw new IllegalArgumentException("plano: ponto vazio");
        }
        return p;
    }

    /**
     * Olhar: olho e alvo no tempo da cena.
     */
    public static Plano olhar(Ponto olho, Ponto alvo) {
        var p = new Plano(Tipo.OLHAR);
        p.origem = nn(olho);
        p.destino = nn(alvo);
        return p;
    }

    /**
     * Órbita com raio, altura e graus dados por trilhas no tempo.
     */
    public static Plano orbita(Ponto centro, Trilha raio, Trilha altura, Trilha graus) {
        var p = new Plano(Tipo.ORBITA);
        p.origem = nn(centro);
        p.raioT = raio.noTeto();
        p.alturaT = altura.noTeto();
        p.grausT = graus.noTeto();
        return p;
    }

    /** Plano presa: olhar com o olho preso em {@code ponta} por uma mola. */
    public static Plano presa(Ponto ponta, double rigidez, double amortecimento, Ponto centro) {
        return olhar(nn(ponta), centro).molaOlho(rigidez, amortecimento);
    }

    /** Plano amostras: um trecho gravado tal-e-qual, com as trapaças do trecho. */
    public static Plano amostras(CameraDados dados, int trecho) {
        var p = new Plano(Tipo.AMOSTRAS);
        p.dados = dados.planos().get(trecho);
        p.livre = true;
        // Recorded cheats go through the same replace-and-cap rule.
        for (var tr : p.dados.trapacas) {
            p.trapaca(tr);
        }
        return p;
    }

    /* ═══════════════════════════════════ construção fluente ═══════════════════════════════════ */

    /** Chave do trilho: olho, alvo, lente e rolo num instante absoluto da cena. */
    public Plano chave(int tick, Ponto olho, Ponto alvo, double fovGraus, double rolo) {
        return chave(tick, olho, alvo, fovGraus, rolo, null);
    }

    /**
     * Chave com curva de chegada: da chave anterior até esta, olho e alvo vão em linha reta no ritmo
     * da curva. {@code null} usa o Hermite entre as chaves.
     */
    public Plano chave(int tick, Ponto olho, Ponto alvo, double fovGraus, double rolo, Curva curva) {
        so(Tipo.TRILHO, "chave");
        // Ticks must strictly increase. A repeated tick would make a segment zero ticks long.
        if (!chaves.isEmpty() && tick <= chaves.get(chaves.size() - 1).tick) {
            throw new IllegalArgumentException("trilho: chaves em ordem crescente (" + tick + ")");
        }
        // From the 129th key on, keys are dropped, and cortouChaves then reports true.
        if (chaves.size() < 128) {
            chaves.add(new Chave(tick, nn(olho), nn(alvo), lente(fovGraus), rolo, curva));
        } else {
            avisoChaves = true;
        }
        return this;
    }

    /**
     * Tensão do trilho, entre {@code -1} e {@code +1}.
     */
    public Plano tensao(double t) {
        so(Tipo.TRILHO, "tensao");
        tensao = Math.max(-1, Math.min(1, t));
        return this;
    }

    /**
     * Tangentes das pontas livres do Hermite, entre 0 e 1.5.
     */
    public Plano pontas(double sai, double entra) {
        so(Tipo.TRILHO, "pontas");
        pontaIni = Math.max(0, Math.min(1.5, sai));
        pontaFim = Math.max(0, Math.min(1.5, entra));
        return this;
    }

    /**
     * Distância do olho ao osso no close (blocos).
     */
    public Plano distancia(double blocos) {
        so(Tipo.CLOSE, "distancia");
        distancia = Math.max(0.3, blocos);
        return this;
    }

    /**
     * Quantos graus o olho se afasta da frente do osso, no plano horizontal.
     */
    public Plano angulo(double graus) {
        so(Tipo.CLOSE, "angulo");
        angulo = graus;
        return this;
    }

    /** Altura somada ao olho. */
    public Plano altura(double blocos) {
        altura = blocos;
        return this;
    }

    /**
     * Quanto o close se aproxima no decorrer do plano, fração da distância.
     */
    public Plano empurra(double frac) {
        so(Tipo.CLOSE, "empurra");
        empurra = Math.max(-2, Math.min(0.9, frac));
        return this;
    }

    /**
     * Methods specific to one plane type fail fast on other types.
     */
    private void so(Tipo esperado, String metodo) {
        if (tipo != esperado) {
            throw new IllegalStateException("." + metodo + " só vale para Plano." + esperado.name().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Lente travada, em graus.
     */
    public Plano fov(double graus) {
        this.fov = Trilha.fixa(lente(graus));
        return this;
    }

    /**
     * Lente como trilha no tempo.
     */
    public Plano fov(Trilha fov) {
        this.fov = fov.noTeto();
        this.fovTrilha = true;
        return this;
    }

    /**
     * A câmera na mão: o olho treme com amplitude {@code amp} e frequência {@code hz}.
     */
    public Plano naMao(double amp, double hz) {
        maoAmplitude = Math.max(0, Math.min(0.2, amp));
        maoHz = Math.max(0.1, Math.min(4, hz));
        return this;
    }

    /**
     * Dutch Angle constante, em graus, limitado a {@value #HOLANDES_MAX}.
     */
    public Plano holandes(double graus) {
        holandes = Math.max(-HOLANDES_MAX, Math.min(HOLANDES_MAX, graus));
        return this;
    }

    /**
     * Rolo como trilha no tempo; quando existe, substitui o holandes.
     */
    public Plano rolo(Trilha graus) {
        rolo = graus.noTeto();

        return this;
    }

    /**
     * Mola no olho: ele segue a trajetória crua com atraso.
     */
    public Plano molaOlho(double rigidez, double fluidez) {
        molaOlho = new Mola(rigidez, fluidez);
        return this;
    }

    /**
     * Mola no alvo, separada da do olho.
     */
    public Plano molaAlvo(double rigidez, double fluidez) {
        molaAlvo = new Mola(rigidez, fluidez);
        return this;
    }

    /**
     * Gira o alvo em torno do olho nos últimos {@code trecho} ticks do plano, até {@code graus}.
     */
    public Plano saiDeChicote(double trecho, double graus) {
        chicoteSai = Math.max(1.0, Math.min(20, trecho));
        chicoteSaiGraus = Math.max(-120, Math.min(120, graus));
        return this;
    }

    /**
     * Nos primeiros {@code trecho} ticks o alvo chega girado de {@code graus} e volta ao lugar.
     */
    public Plano entraDeChicote(double trecho, double graus) {
        chicoteEntra = Math.max(1.0, Math.min(20, trecho));
        chicoteEntraGraus = Math.max(-120, Math.min(120, graus));
        return this;
    }

    /**
     * Chuta a câmera na direção dada a partir do tick; o tranco decai oscilando. Até quatro por plano.
     */
    public Plano atropela(double tick, double dx, double dy, double dz, double forca) {
        var dir = Ponto.unitario(new Vec3(dx, dy, dz), new Vec3(1, 0, 0));
        // From the fifth hit on, hits are ignored. The force stays in 0..1.5.
        if (atropelos.size() < 4) {
            atropelos.add(new Atropelo(tick, dir, Math.max(0, Math.min(1.5, forca))));
        }
        return this;
    }

    /**
     * O near-plane, em blocos, entre 0.01 e 0.05.
     */
    public Plano perto(double blocos) {
        perto = Math.max(0.01, Math.min(0.05, blocos));
        return this;
    }

    /**
     * Deixa o olho chegar mais perto do alvo.
     */
    public Plano livre() {
        livre = true;
        return this;
    }

    /**
     * Trapaça de vista para {@code quem}; substitui a anterior do mesmo {@code quem}.
     */
    public Plano trapaca(Quem quem, double dx, double dy, double dz, double giro, double escala) {
        return trapaca(new Trapaca(quem, dx, dy, dz, giro, escala));
    }

    private Plano trapaca(Trapaca t) {
        // A cheat for the same quem is removed first. A new quem beyond MAX_TRAPACAS is dropped
        // without error.
        trapacas.removeIf(o -> o.quem == t.quem);
        if (trapacas.size() < MAX_TRAPACAS) {
            trapacas.add(t);
        }
        return this;
    }

    List<Trapaca> trapacas() {
        return trapacas;
    }

    /**
     * Curva das transições do trajeto. {@code null} = padrão (suave).
     */
    public Plano curva(Curva curva) {
        this.curva = curva == null ? Curva.SUAVE : curva;
        return this;
    }

    private static double lente(double graus) {
        // Non-finite values become 50 degrees.
        return Double.isFinite(graus) ? Math.max(FOV_MIN, Math.min(FOV_MAX, graus)) : 50;
    }

    /** As chaves foram cortadas no limite? */
    boolean cortouChaves() {
        return avisoChaves;
    }

    /**
     * O osso do close, ou {@code null} se o plano não for um close.
     */
    Osso closeEm() {
        return tipo == Tipo.CLOSE ? osso : null;
    }

    /** Trilho sem chaves é erro. */
    void conferir() {
        // A rail with no keys has nothing to sample.
        if (tipo == Tipo.TRILHO && chaves.isEmpty()) {
            throw new IllegalArgumentException("trilho sem chaves");
        }
    }

    /** Junta as peças usadas por cada Ponto do plano. */
    void pecasUsadas(Set<String> atores) {
        if (origem != null) {
            origem.pecasUsadas(atores);
        }
        if (destino != null) {
            destino.pecasUsadas(atores);
        }
        for (var c : chaves) {
            c.olho.pecasUsadas(atores);
            c.alvo.pecasUsadas(atores);
        }
    }

    /** Onde um plano põe a câmera e onde ela mira, no instante pedido. */
    record Amostra(Vec3 olho, Vec3 alvo, double fov, double rolo, double perto) {
        Amostra(Vec3 olho, Vec3 alvo, double fov, double rolo) {
            // Without perto the near plane is 0.05 blocks.
            this(olho, alvo, fov, rolo, 0.05);
        }
    }

    Amostra amostrar(double tempo, double t0, double t1, int seed, Ponto.Contexto ctx, double intensidade, double blend) {
        var a = cru(tempo, t0, t1, ctx);
        var olho = a.olho;
        var alvo = a.alvo;
        var rolo = a.rolo;
        // The spring asks for the raw path at other instants, so cru can run several times per
        // sample.
        if (molaOlho != null) olho = molaOlho.em(tempo, t0, t -> cru(t, t0, t1, ctx).olho);
        if (molaAlvo != null) alvo = molaAlvo.em(tempo, t0, t -> cru(t, t0, t1, ctx).alvo);
        // Sem blend, o trecho gravado é suavizado pela média de nove ticks em volta
        if (blend <= 0 && tipo == Tipo.AMOSTRAS) {
            var somaO = Vec3.f_82478_;
            var somaA = Vec3.f_82478_;
            double somaFov = 0;
            for (int k = -4; k <= 4; k++) {
                var p = cru(Math.max(t0, Math.min(t1, tempo + k)), t0, t1, ctx);
                somaO = somaO.m_82549_(p.olho);
                somaA = somaA.m_82549_(p.alvo);
                somaFov += p.fov;
            }
            olho = somaO.m_82490_(1.0 / 9);
            alvo = somaA.m_82490_(1.0 / 9);
            a = new Amostra(olho, alvo, somaFov / 9, a.rolo, a.perto);
        }
        if (blend > 0) {
            // Chicotadas: olho ancorado, alvo gira em torno dele.
            double sai = 0;
            if (chicoteSai > 0 && tempo > t1 - chicoteSai) {
                // Cubic ease-in. For example, with chicoteSai 8 and 40 degrees, at 4 ticks before
                // t1 the turn is 40/8 = 5 degrees.
                sai = chicoteSaiGraus * Math.pow((tempo - (t1 - chicoteSai)) / chicoteSai, 3);
            }
            double entra = 0;
            if (chicoteEntra > 0 && tempo < t0 + chicoteEntra) {
                // The entry turn is scaled by 1 minus the overshoot curve.
                entra = -chicoteEntraGraus * (1 - Curva.SOBREPASSO.em((tempo - t0) / chicoteEntra));
            }
            double giro = sai + entra;
            if (Math.abs(giro) > 1e-4) {
                // The rotation is about the vertical through the eye, so only the aim moves.
                alvo = olho.m_82549_(gira(alvo.m_82546_(olho), giro));
            }
        }
        // Atropelos: pulso amortecido e oscilante ao longo de 24 ticks, que também inclina o rolo.
        for (var h : atropelos) {
            double dt = tempo - h.tick;
            if (dt < 0 || dt > 24 || intensidade <= 0) continue;
            // The pulse is zero outside 0..24 ticks after h.tick. It decays as exp(-0.2 dt), which
            // is about 0.135 at dt 10. It oscillates with a period of about 12.6 ticks. Over the
            // last 6 ticks it fades linearly to 0, so nothing jumps at tick 24.
            double pulso = h.forca * intensidade * Curva.MACIA.em(dt / 1.8) * Math.exp(-0.2 * dt) * Math.cos(0.5 * dt)
                * Math.min(1, (24 - dt) / 6);
            olho = olho.m_82549_(h.direcao.m_82490_(pulso));
            // Moving the target only 0.35 as far as the eye turns the view as well as shifting it.
            alvo = alvo.m_82549_(h.direcao.m_82490_(pulso * 0.35));
            // The roll sign follows the z of the direction, and a z of zero counts as positive.
            rolo += pulso * 14 * Math.signum(h.direcao.f_82481_ == 0 ? 1 : h.direcao.f_82481_);
        }
        // Câmera na mão: ruído liso no plano da tela e no rolo.
        if (maoAmplitude > 0 && intensidade > 0) {
            // Ticks divided by 20 give seconds, so maoHz is in cycles per second. For example, 0.6
            // Hz at tempo 20 gives a phase of 1.2π.
            double fase = tempo / 20.0 * maoHz * 2 * Math.PI;
            double amp = maoAmplitude * intensidade;
            var fwd = Ponto.unitario(alvo.m_82546_(olho), new Vec3(1, 0, 0));
            var right = Ponto.direita(fwd);
            var up = right.m_82537_(fwd);
            // Three separate seeds per plane seed keep the side, up and roll noise from moving
            // together.
            double ruidoR = ruido(fase, seed * 3 + 1);
            double ruidoU = ruido(fase, seed * 3 + 2);
            double ruidoG = ruido(fase * 0.7, seed * 3 + 3);
            var deriva = right.m_82490_(ruidoR * amp).m_82549_(up.m_82490_(ruidoU * amp));
            olho = olho.m_82549_(deriva);
            // The target moves against the drift at 0.35 of it, which makes the aim wobble too.
            alvo = alvo.m_82546_(deriva.m_82490_(0.35));
            rolo += ruidoG * amp * 22;
        }
        // Olho colado no alvo: afasta até a distância mínima
        double minimo = livre ? 0.02 : 0.3;
        var dir = olho.m_82546_(alvo);
        if (dir.m_82553_() < minimo) {
            olho = alvo.m_82549_(Ponto.unitario(dir, new Vec3(-1, 0, 0)).m_82490_(minimo));
        }
        // Roll is scaled by blend, so a blend of 0 gives no roll at all. The lens is clamped again
        // after the averaging.
        return new Amostra(olho, alvo, lente(a.fov), rolo * blend, a.perto);
    }

    /** Gira {@code v} em torno do vertical, em graus. */
    private static Vec3 gira(Vec3 v, double graus) {
        double r = Math.toRadians(graus), c = Math.cos(r), s = Math.sin(r);
        // Rotation about Y. For example, (1,0,0) at 90 degrees becomes (0,0,1).
        return new Vec3(v.f_82479_ * c - v.f_82481_ * s, v.f_82480_, v.f_82479_ * s + v.f_82481_ * c);
    }

    /** O plano CRU no instante: trajetória (olho/alvo), lente e ROLO base, sem a câmera na mão. */
    private Amostra cru(double tempo, double t0, double t1, Ponto.Contexto ctx) {
        if (tipo == Tipo.AMOSTRAS) {
            // Trecho gravado: olho, alvo, lente, rolo e perto vêm prontos.
            double[] v = dados.em(tempo, ctx);
            return new Amostra(new Vec3(v[0], v[1], v[2]), new Vec3(v[3], v[4], v[5]), v[6],
                rolo == null ? v[7] + holandes : rolo.em(tempo), v[8]);
        }
        // Plane progress before the curve. For example, t0 10, t1 30 and tempo 20 give 0.5. A
        // zero-length or inverted plane jumps straight to 1, which avoids dividing by zero.
        double atual = curva.em(t1 <= t0 ? 1 : (tempo - t0) / (t1 - t0));
        double fov = lente(this.fov.em(tempo));
        double roll = holandes;

        Vec3 olho, alvo;
        switch (tipo) {
            case FIXO, OLHAR -> {
                olho = origem.em(tempo, ctx);
                alvo = destino.em(tempo, ctx);
            }
            case TRILHO -> {
                // The array is copied on every sample.
                var nós = chaves.toArray(new Chave[0]);
                int n = nós.length, i = 0;
                // Keys are strictly ascending, so this stops at the last key whose tick is at or
                // before tempo.
                while (i < n - 1 && tempo >= nós[i + 1].tick) {
                    i++;
                }
                // Before the first key, or with a single key, the camera holds that key unchanged.
                if (n == 1 || tempo <= nós[0].tick) {
                    var k = tempo <= nós[0].tick ? nós[0] : nós[n - 1];
                    olho = k.olho.em(tempo, ctx);
                    alvo = k.alvo.em(tempo, ctx);
                    fov = fovTrilha ? fov : k.fov;
                    roll = roll + k.rolo;
                } else if (i >= n - 1) {
                    var k = nós[n - 1];
                    olho = k.olho.em(tempo, ctx);
                    alvo = k.alvo.em(tempo, ctx);
                    fov = fovTrilha ? fov : k.fov;
                    roll = roll + k.rolo;
                } else {
                    var a = nós[i];
                    var b = nós[i + 1];
                    // The divisor is never zero because chave rejects repeated ticks. For example,
                    // keys at 10 and 30 with tempo 15 give f 0.25.
                    double f = (tempo - a.tick) / (double) (b.tick - a.tick);
                    var oa = a.olho.em(tempo, ctx);
                    var ob = b.olho.em(tempo, ctx);
                    var aa = a.alvo.em(tempo, ctx);
                    var ab = b.alvo.em(tempo, ctx);
                    if (b.chegada != null) {
                        // Segmento reto entre as chaves, percorrido no ritmo da curva de chegada.
                        double e = b.chegada.em(f);
                        olho = oa.m_165921_(ob, e);
                        alvo = aa.m_165921_(ab, e);
                        // Lens and roll follow the same eased fraction as the eye, unless the lens
                        // comes from a trail.
                        fov = fovTrilha ? fov : a.fov + (b.fov - a.fov) * e;
                        roll = roll + a.rolo + (b.rolo - a.rolo) * e;
                    } else {
                        // Hermite usando as chaves vizinhas para as tangentes.
                        var pa = i > 0 ? nós[i - 1] : null;
                        var pd = i + 2 < n ? nós[i + 2] : null;
                        var oPa = pa == null ? null : pa.olho.em(tempo, ctx);
                        var oPd = pd == null ? null : pd.olho.em(tempo, ctx);
                        var aPa = pa == null ? null : pa.alvo.em(tempo, ctx);
                        var aPd = pd == null ? null : pd.alvo.em(tempo, ctx);
                        double tPa = pa == null ? 0 : pa.tick;
                        double tPd = pd == null ? 0 : pd.tick;
                        olho = hermite(oPa, tPa, oa, a.tick, ob, b.tick, oPd, tPd, f);
                        alvo = hermite(aPa, tPa, aa, a.tick, ab, b.tick, aPd, tPd, f);
                        // The lens and roll splines are built on first use and cached. Keys added
                        // after the first sample do not reach them.
                        fov = fovTrilha ? fov : lentes().em(tempo);
                        roll = roll + rolos().em(tempo);
                    }
                }
            }
            case CLOSE -> {
                alvo = ctx.corpos().osso(quem, osso, tempo);
                var frenteOsto = ctx.corpos().frenteDoOsso(quem, osso, tempo);
                // Only the horizontal part of the bone's facing counts, with the body's facing
                // passed as the alternative.
                var frente = Ponto.unitario(new Vec3(frenteOsto.f_82479_, 0, frenteOsto.f_82481_),
                    ctx.corpos().frente(quem, tempo));
                var direita = Ponto.direita(frente);
                double ang = Math.toRadians(angulo);
                // For example, distancia 0.9 with empurra 0.5 at full progress gives 0.45. A
                // negative empurra pulls back, and distance never drops below 0.3.
                double aprox = Math.max(0.3, distancia * (1 - empurra * atual));
                olho = alvo
                    .m_82549_(frente.m_82490_(Math.cos(ang) * aprox))
                    .m_82549_(direita.m_82490_(Math.sin(ang) * aprox))
                    .m_82520_(0, altura, 0);
            }
            case ORBITA -> {
                alvo = origem.em(tempo, ctx);
                // Com trilhas, raio, altura e graus vêm delas; sem, a órbita vai de graus0 a graus1.
                olho = grausT != null
                    ? alvo.m_82549_(volta(grausT.em(tempo), Math.max(0.1, raioT.em(tempo))))
                        .m_82520_(0, alturaT.em(tempo), 0)
                    : alvo.m_82549_(volta(graus0 + (graus1 - graus0) * atual, raio)).m_82520_(0, altura, 0);
            }
            case VERTIGO -> {
                alvo = origem.em(tempo, ctx);
                // Distância horizontal do olho ao alvo
                double dist = dist0 + (dist1 - dist0) * atual;
                olho = alvo.m_82549_(volta(graus0, dist)).m_82520_(0, altura, 0);
                // Lente que compensa a distância para manter o tamanho do sujeito
                fov = lente(Math.toDegrees(2.0 * Math.atan2(Math.tan(Math.toRadians(fov) / 2.0) * Math.hypot(dist0, altura), Math.hypot(dist, altura))));
            }
            case TRAVELLING -> {
                var pos = origem.em(tempo, ctx);
                alvo = destino.em(tempo, ctx);
                // Tangente do movimento do sujeito, puxada um pouco na direção do alvo.
                var tan = origem.em(Math.min(t1, tempo + 2), ctx).m_82546_(origem.em(Math.max(t0, tempo - 2), ctx)).m_82490_(0.25);
                var aFrente = Ponto.unitario(alvo.m_82546_(pos), new Vec3(1, 0, 0));
                // The small pull toward the target still gives a forward direction when the
                // subject stands still.
                var frente = Ponto.unitario(tan.m_82549_(aFrente.m_82490_(0.12)), aFrente);
                var direita = Ponto.direita(frente);
                // The eye sits atras behind, acima above and lado to the right of the subject.
                olho = pos.m_82546_(frente.m_82490_(atras)).m_82520_(0, acima, 0).m_82549_(direita.m_82490_(lado));
            }
            default -> throw new IllegalStateException();
        }
        // A trilha de rolo, quando existe, substitui o holandes e o rolo das chaves.
        if (rolo != null) {
            roll = rolo.em(tempo);
        }
        return new Amostra(olho, alvo, lente(fov), roll, perto);
    }

    /** As trilhas por tempo das lentes e dos rolos do trilho, montadas uma vez */
    private Trilha lentes() {
        return lentesT == null ? (lentesT = dasChaves(true)) : lentesT;
    }

    private Trilha rolos() {
        return rolosT == null ? (rolosT = dasChaves(false)) : rolosT;
    }

    private Trilha dasChaves(boolean fov) {
        double[] p = new double[chaves.size() * 2];
        for (int i = 0; i < chaves.size(); i++) {
            p[2 * i] = chaves.get(i).tick;
            p[2 * i + 1] = fov ? chaves.get(i).fov : chaves.get(i).rolo;
        }
        return Trilha.comTensao(tensao, p);
    }

    /** Vetor horizontal de comprimento {@code r} no ângulo {@code graus}. */
    static Vec3 volta(double graus, double r) {
        double a = Math.toRadians(graus);
        // Angle 0 gives (-r,0,0) and 90 gives (0,0,r).
        return new Vec3(-Math.cos(a) * r, 0, Math.sin(a) * r);
    }

    /** Hermite com a tangente de Cardinal e as pontas livres. */
    private Vec3 hermite(Vec3 pPrev, double tPrev, Vec3 p0, double t0, Vec3 p1, double t1, Vec3 pProx,
                         double tProx, double f) {
        // Non-uniform Cardinal tangents, expressed per tick. Each inner tangent is the
        // time-weighted mean of the slopes on both sides, times 1 - tensao. So tensao 1 flattens
        // the inner tangents and -1 doubles them. A free end uses the secant times pontaIni or
        // pontaFim. At f 0 the result is p0 and at f 1 it is p1.
        double h = t1 - t0;
        var sec = p1.m_82546_(p0).m_82490_(1.0 / h);
        double k = 1 - tensao;
        var my0 = pPrev == null ? sec.m_82490_(pontaIni)
            : p0.m_82546_(pPrev).m_82490_(h / (t0 - tPrev)).m_82549_(sec.m_82490_(t0 - tPrev))
            .m_82490_(k / (t1 - tPrev));
        var my1 = pProx == null ? sec.m_82490_(pontaFim)
            : pProx.m_82546_(p1).m_82490_(h / (tProx - t1)).m_82549_(sec.m_82490_(tProx - t1))
            .m_82490_(k / (tProx - t0));
        double f2 = f * f, f3 = f2 * f;
        // The tangents are per tick, so the basis multiplies them by h, the segment length in
        // ticks.
        return p0.m_82490_(2 * f3 - 3 * f2 + 1)
            .m_82549_(my0.m_82490_((f3 - 2 * f2 + f) * h))
            .m_82549_(p1.m_82490_(-2 * f3 + 3 * f2))
            .m_82549_(my1.m_82490_((f3 - f2) * h));
    }

    /**
     * Ruído determinístico e liso (soma de senos dessincronizados), aproximadamente em {@code [-1, 1]}.
     */
    static double ruido(double fase, int seed) {
        // 2.399963 is the golden angle in radians, which spreads consecutive seeds around the
        // circle. The weights add up to 1, so the value never leaves [-1, 1].
        double s = seed * 2.399963; // ângulo de ouro
        return 0.55 * Math.sin(fase + s)
            + 0.30 * Math.sin(fase * 1.73 + s * 1.9)
            + 0.15 * Math.sin(fase * 2.91 + s * 3.1);
    }
}
