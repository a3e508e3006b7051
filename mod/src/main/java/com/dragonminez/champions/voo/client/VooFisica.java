package com.dragonminez.champions.voo.client;

import java.util.ArrayList;
import java.util.List;

/// A física do voo: um passo por tick, sem nada do jogo; recebe as teclas e devolve a velocidade,
/// o deslocamento e os eventos. Os vetores são `double[]{x, y, z}` por tick.
public final class VooFisica {
    private VooFisica() {}

    /// Constantes da física.
    public static final class K {
        private K() {}
        /// velocidade de cruzeiro por nível (blocos por tick)
        public static final double BASE = 0.55;
        public static final double POR_NIVEL = 0.06;
        public static final double SPRINT = 1.35;
        public static final double ACEL = 0.18;
        public static final double ACEL_BOOST = 0.30;
        public static final double ARRASTO = 0.86;
        public static final double FREIO = 0.70;
        public static final double SUPER_APOS = 20;
        /// força do dash por nível (0..3) e o passo extra de cada nível
        public static final double[] DASH_FORCA = {1.0, 1.25, 1.5, 1.8};
        public static final double[] DASH_DEGRAU = {6.0, 7.5, 9.0, 11.0};
        public static final int GIRO_JANELA = 7;
        public static final int HIPER_CARGA = 10;
        public static final int DASH_VALE = 5;
        public static final int FREIO_TICKS = 8;
        public static final int GIRO_TICKS = 12;
        public static final int PAREDE_TICKS = 10;
        public static final double PAREDE_REBOTE = 0.6;
        public static final double POUSO_MAX = 0.9;
    }

    /// Contas de vetor.
    public static final class V {
        private V() {}
        public static double[] add(double[] a, double[] b) { return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]}; }
        public static double[] sub(double[] a, double[] b) { return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]}; }
        public static double[] mul(double[] a, double k) { return new double[]{a[0] * k, a[1] * k, a[2] * k}; }
        public static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
        public static double[] cross(double[] a, double[] b) {
            return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
        }
        public static double len(double[] a) { return a == null ? 0.0 : Math.sqrt(dot(a, a)); }
        /// Unitário; o vetor nulo fica nulo.
        public static double[] norm(double[] a) {
            double l = len(a);
            return l < 1e-9 ? new double[]{0, 0, 0} : mul(a, 1.0 / l);
        }
        public static double[] lerp(double[] a, double[] b, double k) { return add(a, mul(sub(b, a), k)); }
    }

    /// O que a rede deve avisar ao servidor.
    public enum Rede { BOOST_LIGA, BOOST_DESLIGA, HIPER_LIGA, HIPER_DESLIGA, ASCENSAO }

    /// As velocidades máximas do tick.
    public record Maximas(double normal, double sprint, double boost, double sup, double hiper, double mult) {}

    /// Batida do último movimento: parede (com a normal), apoio no chão ou na água e o ponto.
    public record Colisao(boolean parede, double[] normal, boolean chao, boolean agua, double[] ponto) {}

    /// Direção de um dash e o lado (0 frente, 1 trás, 2 esquerda, 3 direita, 4 cima, 5 baixo).
    public record DashDir(double[] dir, int lado) {}

    /// Um acontecimento do voo, para pose, câmera, som, tela e rede.
    public record Evento(String tipo, double[] dir, double forca, String acro, String modo, int lado,
                         Boolean chao, double[] normal, Boolean agua, double[] ponto, VooAcro.Herda herda,
                         String floreio, double[] rumo, int dur, double dist, int nivel) {
        public Evento(String tipo, double[] dir, double forca, String acro, String modo, int lado,
                      Boolean chao, double[] normal, Boolean agua, double[] ponto, VooAcro.Herda herda,
                      String floreio) {
            this(tipo, dir, forca, acro, modo, lado, chao, normal, agua, ponto, herda, floreio, null, 0, Double.NaN, 0);
        }
        public Evento(String tipo, double[] dir, double forca) {
            this(tipo, dir, forca, null, null, 0, null, null, null, null, null, null);
        }
        public Evento(String tipo) { this(tipo, null, 1.0); }

        public static Evento dash(int lado, double[] dir, double dist, int dur, int nivel, double forca) {
            return new Evento("DASH", dir, forca, null, null, lado, null, null, null, null, null, null, null, dur, dist, nivel);
        }
        public static Evento acrobacia(String tipo, int lado, double[] rumo) {
            return new Evento("ACRO", null, 1.0, tipo, null, lado, null, null, null, null, null, null, rumo, 0, Double.NaN, 0);
        }
        public static Evento deFloreio(String tipo, int lado) {
            return new Evento("FLOREIO", null, 1.0, null, null, lado, null, null, null, null, null, tipo);
        }
        public static Evento parede(String modo, double forca, double[] normal, double[] ponto) {
            return new Evento("PAREDE", null, forca, null, modo, 0, null, normal, null, ponto, null, null);
        }
        public static Evento quica(double forca, double[] ponto, boolean agua) {
            return new Evento("QUICA", null, forca, null, null, 0, null, null, agua, ponto, null, null);
        }
    }

    /// Teclas tocadas há pouco (duplo toque).
    public static final class Toques {
        public long w = -999, s = -999, a = -999, d = -999, espaco = -999, shift = -999;
    }

    public static final class Boost {
        public String fase = "fora";
        public long t, desde = -999, ultimaIgn = -999, hiperPedido = -999, hiperFim = -999;
        public int ticksBoost, ticksSuper;
        public boolean sup, hiper, pediu, pediuHiper;
        /// ticks até o hiper acender depois do pedido; negativo quando nada está pendente
        public int hiperCarga = -1;
    }

    public static final class Freio { public int t = -1; public long pedido = -999; }

    public static final class Giro { public int t = -1; public long ultimoA = -999, ultimoD = -999; public int lado; }

    public static final class Parede { public String modo; public int t, dur; public double[] normal; }

    /// Memória de pedidos (relógio da física).
    public static final class Mem {
        public long relogio, ascPedida = -999, dashPedida = -999, dashUltima = -999, dashNativo = -999, ascUltima = -999;
    }

    /// O estado do voo entre os ticks.
    public static final class Estado {
        public double[] vet = {0, 0, 0};
        public long tick;
        public boolean rapido;
        public int strafe;
        public double curva;
        public VooAcro.Acro acro;
        public VooAcro.Floreio floreio;
        public VooAcro.Dash dash;
        public Parede parede;
        public Boost boost = new Boost();
        public Freio freio = new Freio();
        public Giro giro = new Giro();
        public Mem mem = new Mem();
        public Toques toques = new Toques();
        double[] olharAnt;
        /// o tick da física em que a ascensão pedida sai (-1: nenhuma)
        long ascEm = -1;
        boolean ascChao;
    }

    /// O que o jogo passa a cada tick.
    public static final class Entrada {
        public boolean w, s, a, d, espaco, shift, ctrl;
        public boolean bordaA, bordaD, bordaS, bordaW, bordaShift, bordaEspaco, bordaG, bordaCtrl, bordaR;
        public boolean bordasCtrlConfiaveis;
        public double yaw, pitch;
        public int nivel;
        public double escala = 1.0;
        public double boostMult = 2.0, superBonus = 0.25, hiperMult = 3.0, hiperTeto = 12.0;
        public int igRecarga, giroRecarga, ascRecarga, hiperRecarga;
        public boolean boostAtivo = true, direcaoAntiga, floreios, kiOk = true, desligando, bloqueado, busca = true;
        public String hiperModo;
        public double alturaChao = Double.POSITIVE_INFINITY;
        public int semente;
        public Colisao colisao;
        public boolean noChao;
        public Double livreFrente;
        /// a última resposta do servidor ao boost (-1: nenhuma nova); 0 desligado, 1 boost, 2 hiper
        public int respostaFase = -1;
        public int respostaMotivo;
        /// "negado" ou "cortado"; null quando nada muda
        public String respostaHiper;
        /// dash
        public boolean dashAtivo, dashLivre, dashKi = true;
        public int dashRecarga, dashEspera;
        public double dashEscala = 1.0;
        /// "aceito" ou "negado"; null quando não chegou resposta nova
        public String respostaDash;
        public int respostaDashMotivo;
    }

    /// O resultado de um passo no ar.
    public static final class Saida {
        public double[] mov;
        public final List<Evento> eventos = new ArrayList<>();
        public final List<Rede> rede = new ArrayList<>();
        public int dashLado = -1;
    }

    /// O resultado de um passo no chão.
    public static final class Solo {
        public boolean decolar;
        public final List<Evento> eventos = new ArrayList<>();
        public final List<Rede> rede = new ArrayList<>();
    }

    public static Estado novoEstado() { return new Estado(); }

    /// Um estado novo que mantém o relógio e a memória de recargas do anterior.
    public static Estado novoEstado(Estado antes) {
        Estado e = new Estado();
        if (antes != null) {
            e.tick = antes.tick;
            e.mem = antes.mem;
            e.boost.ultimaIgn = antes.boost.ultimaIgn;
            e.toques = antes.toques;
            e.giro.ultimoA = antes.giro.ultimoA;
            e.giro.ultimoD = antes.giro.ultimoD;
        }
        return e;
    }

    /// Começa o voo com a velocidade que o jogador trazia.
    public static void comecar(Estado e, Entrada in, double[] vel) {
        e.vet = vel == null ? new double[]{0, 0, 0} : vel.clone();
        long ign = e.boost.ultimaIgn;
        e.boost = new Boost();
        e.boost.ultimaIgn = ign;
        e.rapido = false;
        e.acro = null;
        e.parede = null;
        e.olharAnt = olharVetor(in.yaw, in.pitch);
    }

    public static Maximas maximas(Entrada in) {
        double esc = in == null ? 1.0 : Math.max(0.25, in.escala);
        int nivel = in == null ? 0 : Math.max(0, in.nivel);
        double normal = (K.BASE + K.POR_NIVEL * nivel) * esc;
        double boostMult = in == null ? 2.0 : in.boostMult;
        double boost = normal * boostMult;
        double sup = boost * (1.0 + (in == null ? 0.25 : in.superBonus));
        double hiper = Math.min(sup * (in == null ? 3.0 : in.hiperMult), in == null ? 12.0 : in.hiperTeto);
        return new Maximas(normal, normal * K.SPRINT, boost, sup, Math.max(sup, hiper), esc);
    }

    /// A direção da vista (yaw e pitch em graus, como no jogo).
    public static double[] olharVetor(double yaw, double pitch) {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        double c = Math.cos(p);
        return new double[]{-Math.sin(y) * c, -Math.sin(p), Math.cos(y) * c};
    }

    /// A direção do dash pelas teclas; sem tecla de lado ou vertical, vai para a frente da vista.
    public static DashDir dashDirecao(boolean s, boolean a, boolean d, boolean espaco, boolean shift, double[] olhar) {
        double[] frente = V.norm(olhar == null ? new double[]{0, 0, 1} : olhar);
        double[] direita = V.norm(V.cross(frente, new double[]{0, 1, 0}));
        if (V.len(direita) < 1e-6) direita = new double[]{1, 0, 0};
        int ladoK = (d ? 1 : 0) - (a ? 1 : 0);
        int vert = espaco == shift ? 0 : (espaco ? 1 : -1);
        double[] dir = s ? V.mul(frente, -1) : new double[]{0, 0, 0};
        if (ladoK != 0) dir = V.add(dir, V.mul(direita, ladoK));
        if (vert != 0) dir = V.add(dir, new double[]{0, vert, 0});
        if (V.len(dir) < 1e-6) return new DashDir(frente, 0);
        int lado = s ? 1 : ladoK < 0 ? 2 : ladoK > 0 ? 3 : vert > 0 ? 4 : 5;
        return new DashDir(V.norm(dir), lado);
    }

    /// Escala do dash pela config (nunca negativa).
    public static double escalaDoDash(double escalaConfig) {
        return Double.isNaN(escalaConfig) ? 1.0 : Math.max(0.0, escalaConfig);
    }

    /// A distância de um dash: o degrau do nível, mais o que a velocidade já leva.
    public static double dashDistancia(int lado, Maximas lim, int nivel, double vel, double escalaConfig) {
        int n = Math.max(0, Math.min(3, nivel));
        double mult = lim == null ? 1.0 : lim.mult();
        double base = K.DASH_DEGRAU[n] * mult * escalaDoDash(escalaConfig);
        double extra = lado == 0 ? Math.max(0.0, vel) * 2.0 : 0.0;
        return base + extra;
    }

    /// Um passo no chão: decola com Ctrl e espaço apertado agora, se pode voar.
    public static Solo solo(Estado e, Entrada in, double[] vel) {
        Solo s = new Solo();
        e.tick++;
        e.mem.relogio++;
        if (in.bordaEspaco) e.toques.espaco = e.tick;
        if (in.busca && !in.bloqueado && !in.desligando && in.ctrl && in.bordaEspaco) {
            comecar(e, in, vel);
            e.vet = new double[]{vel == null ? 0 : vel[0], Math.max(0.4, vel == null ? 0 : vel[1]), vel == null ? 0 : vel[2]};
            s.decolar = true;
            s.eventos.add(new Evento("DECOLAGEM", new double[]{0, 1, 0}, 0.6));
        }
        return s;
    }

    /// Um passo no ar.
    public static Saida novo(Estado e, Entrada in) {
        Saida out = new Saida();
        e.tick++;
        e.mem.relogio++;
        Maximas lim = maximas(in);
        double[] olhar = olharVetor(in.yaw, in.pitch);
        e.curva = e.olharAnt == null ? 0.0 : curvaEntre(e.olharAnt, olhar);
        e.olharAnt = olhar;

        if (in.desligando || !in.busca) {
            e.vet = V.mul(e.vet, K.ARRASTO);
            desligarBoost(e, out);
            out.mov = e.vet.clone();
            return out;
        }

        boolean travado = in.bloqueado;
        boolean w = !travado && in.w, s = !travado && in.s, a = !travado && in.a, d = !travado && in.d;
        boolean sobe = !travado && in.espaco, desce = !travado && in.shift;

        // boost: Ctrl apertado agora liga; solto ou sem Ki desliga
        boolean querBoost = !travado && in.boostAtivo && in.ctrl && w;
        if (querBoost && !"boost".equals(e.boost.fase)) {
            if (!in.kiOk) {
                out.eventos.add(new Evento("SEM_KI"));
            } else if (e.tick - e.boost.ultimaIgn >= in.igRecarga) {
                e.boost.fase = "boost";
                e.boost.t = 0;
                e.boost.desde = e.tick;
                e.boost.ultimaIgn = e.tick;
                e.boost.ticksBoost = 0;
                e.boost.pediu = true;
                e.rapido = true;
                out.rede.add(Rede.BOOST_LIGA);
                out.eventos.add(new Evento("IGNICAO", V.norm(olhar), 1.0));
            }
        } else if (!querBoost && "boost".equals(e.boost.fase)) {
            desligarBoost(e, out);
        }
        if ("boost".equals(e.boost.fase)) {
            e.boost.t++;
            e.boost.ticksBoost++;
            if (!in.kiOk) {
                desligarBoost(e, out);
                out.eventos.add(new Evento("SEM_KI"));
            } else if (!e.boost.sup && e.boost.ticksBoost >= K.SUPER_APOS) {
                e.boost.sup = true;
                out.eventos.add(new Evento("BARREIRA", V.norm(e.vet), 1.0));
            }
            if (e.boost.sup) e.boost.ticksSuper++;
            // hiper: G durante o supersônico, se o modo deixa e passou a recarga
            if (in.bordaG && VooConta.podePedirHiper(e.boost.fase, e.boost.sup, e.boost.hiper, e.boost.hiperCarga, in.hiperModo)
                    && e.tick - e.boost.hiperFim >= in.hiperRecarga) {
                if (!in.kiOk) {
                    out.eventos.add(new Evento("SEM_KI"));
                } else {
                    e.boost.hiperPedido = e.tick;
                    e.boost.pediuHiper = true;
                    e.boost.hiperCarga = K.HIPER_CARGA;
                    out.rede.add(Rede.HIPER_LIGA);
                    out.eventos.add(new Evento("HIPER_PREPARO", V.norm(e.vet), 1.0));
                }
            }
        }
        // o servidor nega o pedido ou corta o hiper
        if ("negado".equals(in.respostaHiper) || "cortado".equals(in.respostaHiper)) {
            if (e.boost.hiper) e.boost.hiperFim = e.tick;
            e.boost.hiper = false;
            e.boost.hiperCarga = -1;
            e.boost.pediuHiper = false;
        }
        if (e.boost.hiperCarga > 0 && --e.boost.hiperCarga == 0) {
            e.boost.hiperCarga = -1;
            if ("boost".equals(e.boost.fase) && e.boost.sup) {
                e.boost.hiper = true;
                out.eventos.add(new Evento("HIPER", V.norm(e.vet), 1.0));
            }
        }
        // o servidor recusou o boost
        if (in.respostaFase == 0 && in.respostaMotivo != 0 && "boost".equals(e.boost.fase)) {
            desligarBoost(e, out);
            if (in.respostaMotivo == 1) out.eventos.add(new Evento("SEM_KI"));
        }

        // freio: trás apertado agora em velocidade
        if (in.bordaS) {
            e.freio.pedido = e.tick;
            if (V.len(e.vet) > lim.normal() * 0.8 && e.freio.t < 0) {
                e.freio.t = 0;
                out.eventos.add(new Evento("FREIO", V.norm(e.vet), Math.min(1.0, V.len(e.vet) / lim.boost())));
            }
        }
        if (e.freio.t >= 0 && ++e.freio.t > K.FREIO_TICKS) e.freio.t = -1;

        // giro: duplo toque de A ou D
        if (in.bordaA) {
            if (e.tick - e.giro.ultimoA <= K.GIRO_JANELA && e.giro.t < 0) comecarGiro(e, in, out, -1);
            e.giro.ultimoA = e.tick;
        }
        if (in.bordaD) {
            if (e.tick - e.giro.ultimoD <= K.GIRO_JANELA && e.giro.t < 0) comecarGiro(e, in, out, 1);
            e.giro.ultimoD = e.tick;
        }
        if (e.giro.t >= 0 && ++e.giro.t > K.GIRO_TICKS) e.giro.t = -1;

        // ascensão: Ctrl e espaço apertado agora
        if (!travado && in.ctrl && in.bordaEspaco) {
            if (e.mem.relogio - e.mem.ascUltima >= in.ascRecarga && in.kiOk && e.ascEm < 0) {
                VooAcro.Def def = VooAcro.def("ascensao");
                e.mem.ascPedida = e.mem.relogio;
                e.mem.ascUltima = e.mem.relogio;
                e.ascEm = e.mem.relogio + (def == null ? 3 : def.coil()) + 1;
                e.ascChao = in.noChao;
                out.rede.add(Rede.ASCENSAO);
                out.eventos.add(new Evento("ASCENSAO_PREPARO", null, Double.NaN, null, null, 1, in.noChao,
                        null, null, null, null, null));
            } else if (!in.kiOk) {
                out.eventos.add(new Evento("SEM_KI"));
            }
        }
        // a ascensão sai depois da carga: sobe de uma vez na velocidade do boost
        if (e.ascEm >= 0 && e.mem.relogio >= e.ascEm) {
            e.ascEm = -1;
            VooAcro.Def def = VooAcro.def("ascensao");
            VooAcro.Acro acro = new VooAcro.Acro("ascensao", 0, def == null ? 16 : def.dur(), 1);
            acro.rumo0 = new double[]{0, 1, 0};
            acro.rumo = acro.rumo0.clone();
            acro.chao = e.ascChao;
            acro.v0 = V.len(e.vet);
            e.acro = acro;
            e.vet = new double[]{e.vet[0] * 0.3, lim.boost(), e.vet[2] * 0.3};
            out.eventos.add(new Evento("ASCENSAO", new double[]{0, 1, 0}, 1.0, null, null, 1, e.ascChao,
                    null, null, null, null, null));
        }

        // dash: R apertado há pouco, fora da recarga
        if (in.bordaR) e.mem.dashPedida = e.mem.relogio;
        if (in.respostaDash != null) {
            if ("negado".equals(in.respostaDash) && in.respostaDashMotivo == 7) e.mem.dashUltima = -999;
        }
        if (!travado && e.mem.relogio - e.mem.dashPedida < K.DASH_VALE && in.dashAtivo && in.dashKi
                && in.dashEspera <= 0 && e.mem.relogio - e.mem.dashUltima >= in.dashRecarga) {
            DashDir dd = dashDirecao(in.s, in.a, in.d, in.espaco, in.shift, olhar);
            int nivel = Math.max(0, Math.min(3, in.nivel / 25));
            double dist = dashDistancia(dd.lado(), lim, nivel, V.len(e.vet), in.dashEscala);
            int dur = VooAcro.dashSpec(dd.lado()).dur();
            e.mem.dashPedida = -999;
            e.mem.dashUltima = e.mem.relogio;
            e.dash = new VooAcro.Dash(dd.lado(), 0, dur, dd.dir().clone(), dist, dd.dir()[1] * dist, nivel);
            e.vet = V.add(e.vet, V.mul(dd.dir(), K.DASH_FORCA[nivel] * lim.mult()));
            out.dashLado = dd.lado();
            out.eventos.add(Evento.dash(dd.lado(), dd.dir().clone(), dist, dur, nivel, K.DASH_FORCA[nivel]));
        }
        if (e.dash != null && ++e.dash.t >= e.dash.dur) e.dash = null;

        // o alvo da velocidade
        double[] frente = in.direcaoAntiga ? V.norm(new double[]{olhar[0], 0, olhar[2]}) : olhar;
        double[] direita = V.norm(V.cross(olhar, new double[]{0, 1, 0}));
        double[] alvo = new double[]{0, 0, 0};
        if (w) alvo = V.add(alvo, frente);
        if (s && !"boost".equals(e.boost.fase)) alvo = V.sub(alvo, frente);
        int ladoK = (d ? 1 : 0) - (a ? 1 : 0);
        e.strafe = ladoK;
        if (ladoK != 0) alvo = V.add(alvo, V.mul(direita, ladoK));
        if (sobe) alvo = V.add(alvo, new double[]{0, 1, 0});
        if (desce) alvo = V.add(alvo, new double[]{0, -1, 0});
        double teto = "boost".equals(e.boost.fase) ? (e.boost.hiper ? lim.hiper() : e.boost.sup ? lim.sup() : lim.boost())
                : in.ctrl ? lim.sprint() : lim.normal();
        if ("boost".equals(e.boost.fase)) alvo = V.mul(olhar, teto);
        else if (V.len(alvo) > 1e-9) alvo = V.mul(V.norm(alvo), teto);

        double acel = ("boost".equals(e.boost.fase) ? K.ACEL_BOOST : K.ACEL) * Math.max(0.5, lim.mult());
        if (V.len(alvo) < 1e-9) {
            e.vet = V.mul(e.vet, K.ARRASTO);
        } else {
            double[] dv = V.sub(alvo, e.vet);
            double l = V.len(dv);
            e.vet = l <= acel ? alvo : V.add(e.vet, V.mul(dv, acel / l));
        }
        if (e.freio.t >= 0) e.vet = V.mul(e.vet, K.FREIO);
        // durante o dash o impulso não é freado pelo alvo
        if (e.dash != null && e.dash.dir != null && e.dash.t < e.dash.dur / 2) {
            double ja = V.dot(e.vet, e.dash.dir);
            double quer = e.dash.dist / Math.max(1, e.dash.dur);
            if (ja < quer) e.vet = V.add(e.vet, V.mul(e.dash.dir, quer - ja));
        }
        e.rapido = "boost".equals(e.boost.fase) || V.len(e.vet) > lim.normal() * 1.1;

        // a batida do tick anterior: parede raspa ou rebate; chão e água quicam
        Colisao c = in.colisao;
        if (c != null && c.parede() && c.normal() != null) {
            double contra = -V.dot(e.vet, c.normal());
            if (contra > 0) {
                double forca = Math.min(1.0, contra / Math.max(1e-6, lim.boost()));
                String modo = e.rapido && forca > 0.35 ? "rebote" : "raspa";
                double[] n = c.normal();
                e.vet = V.add(e.vet, V.mul(n, contra * ("rebote".equals(modo) ? 1.0 + K.PAREDE_REBOTE : 1.0)));
                e.parede = new Parede();
                e.parede.modo = modo;
                e.parede.dur = K.PAREDE_TICKS;
                e.parede.normal = n.clone();
                out.eventos.add(Evento.parede(modo, forca, n.clone(), c.ponto()));
                if ("rebote".equals(modo)) desligarBoost(e, out);
            }
        }
        if (c != null && (c.chao() || c.agua()) && e.vet[1] < -0.2) {
            double forca = Math.min(1.0, -e.vet[1] / Math.max(1e-6, lim.boost()));
            e.vet[1] = -e.vet[1] * 0.3;
            out.eventos.add(Evento.quica(forca, c.ponto(), c.agua()));
        }
        if (e.parede != null && ++e.parede.t >= e.parede.dur) e.parede = null;

        // floreios à frente livre: nada além de avisar a pose quando o espaço some
        if (in.floreios && in.livreFrente != null && in.livreFrente < 2.0 && e.rapido) {
            e.vet = V.mul(e.vet, 0.9);
        }

        // acrobacia em curso: avança e some no fim
        if (e.acro != null) {
            e.acro.t++;
            e.acro.yawDelta = 0;
            if (e.acro.t >= e.acro.dur) e.acro = null;
        }

        // parado, sem teclas: a física não dá deslocamento e o jogo paira
        boolean parado = V.len(alvo) < 1e-9 && V.len(e.vet) < 0.02;
        if (parado) e.vet = new double[]{0, 0, 0};
        out.mov = parado ? null : e.vet.clone();
        return out;
    }

    /// Pairar parado: uma leve oscilação, que cresce perto do chão.
    public static double[] pairar(Estado e, Entrada in, double[] movAnt, double alturaChao, int ticks) {
        double amp = alturaChao < 2.0 ? 0.012 : 0.006;
        double y = Math.sin(ticks * 0.12) * amp;
        return new double[]{0, y, 0};
    }

    /// Se a descida até o chão encerra o voo: só descendo, fora do boost e devagar.
    public static boolean pousar(Estado e, Entrada in, double[] desejado) {
        if (desejado == null || desejado[1] > 0.0) return false;
        if (e != null && "boost".equals(e.boost.fase)) return false;
        Maximas lim = maximas(in);
        double horiz = Math.hypot(desejado[0], desejado[2]);
        return (in == null || in.shift || !in.espaco) && horiz <= lim.normal() * K.POUSO_MAX;
    }

    /// O giro (tonneau) para o lado do duplo toque: um empurrão lateral e o evento GIRO_E/GIRO_D.
    private static void comecarGiro(Estado e, Entrada in, Saida out, int lado) {
        e.giro.t = 0;
        e.giro.lado = lado;
        double[] olhar = olharVetor(in.yaw, in.pitch);
        double[] direita = V.norm(V.cross(olhar, new double[]{0, 1, 0}));
        e.vet = V.add(e.vet, V.mul(direita, lado * 0.35 * maximas(in).mult()));
        out.eventos.add(new Evento(lado < 0 ? "GIRO_E" : "GIRO_D", direita, 1.0));
    }

    private static void desligarBoost(Estado e, Saida out) {
        if ("boost".equals(e.boost.fase)) {
            if (e.boost.pediuHiper || e.boost.hiper) out.rede.add(Rede.HIPER_DESLIGA);
            out.rede.add(Rede.BOOST_DESLIGA);
        }
        if (e.boost.hiper) e.boost.hiperFim = e.tick;
        e.boost.fase = "fora";
        e.boost.hiperCarga = -1;
        e.boost.ticksSuper = 0;
        e.boost.sup = false;
        e.boost.hiper = false;
        e.boost.pediu = false;
        e.boost.pediuHiper = false;
        e.boost.ticksBoost = 0;
    }

    /// Ângulo em graus entre duas vistas, com sinal pelo lado da virada.
    private static double curvaEntre(double[] antes, double[] agora) {
        double ya = Math.atan2(antes[0], antes[2]), yb = Math.atan2(agora[0], agora[2]);
        double d = Math.toDegrees(yb - ya);
        while (d > 180) d -= 360;
        while (d < -180) d += 360;
        return d;
    }
}
