package com.dragonminez.champions.sagarof.cena.logica;

import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.Plano;
import com.dragonminez.champions.ultimates.divinas.diretor.PontoLivre;
import com.dragonminez.champions.ultimates.divinas.diretor.Quadro;
import com.dragonminez.champions.ultimates.divinas.diretor.Roteiro;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleFunction;

import net.minecraft.world.phys.Vec3;

/**
 * Uma cena: a junção do diretor do sagarof com os atores, o tempo e os planos nomeados.
 *
 * <p>Ela responde onde a câmera está, que plano é o atual, quem aparece e o que está sendo dito
 * em cada tick.</p>
 *
 * <p><b>Tempo da cena, e o do ato.</b> A cena tem um tempo único, em ticks, do início ao fim.
 * Cada ato guarda um deslocamento `de`, e por dentro tudo é medido a partir dele — `local = t -
 * ato.de`.</p>
 */
public final class CenaRof {

    public final String id;
    public final int duracao;
    public final Cenario cenario;
    public final String ceu;

    private final List<Ato> atos;
    private final Map<String, Ator> atores;
    private final List<Fala> falas;
    private final List<Som> sons;
    private final List<Faixa> efeitos;
    /** As músicas da cena, pelo id do evento. */
    private final List<Musica> musicas;
    private final Trilha preto;
    private final List<String> avisos;

    private CenaRof(Construtor construtor, List<Ato> atos, List<String> avisos) {
        this.id = construtor.id;
        this.duracao = construtor.duracao;
        this.cenario = construtor.cenario;
        // With no explicit sky, the scenery id is used.
        this.ceu = construtor.ceu != null ? construtor.ceu : construtor.cenario.id;
        // Every collection is copied, so builder calls made after construir do not reach this
        // scene.
        this.atos = List.copyOf(atos);
        this.atores = Collections.unmodifiableMap(new LinkedHashMap<>(construtor.atores));
        this.falas = List.copyOf(construtor.falas);
        this.sons = List.copyOf(construtor.sons);
        this.efeitos = List.copyOf(construtor.efeitos);
        this.musicas = List.copyOf(construtor.musicas);
        this.preto = construtor.preto;
        this.avisos = List.copyOf(avisos);
    }

    /** Uma música da cena na escala dela. {@code evento} é o id do evento de som. */
    public record Musica(double t, double ate, String evento, double inicioS, double volume,
            double entraS, double saiS) {}
    private record Faixa(double de, double ate, Efeito e) {}

    /**
     * A câmera na escala do MUNDO. {@code corte} é o número do plano na cena inteira;
     * {@code tremor} é o deslocamento do olho por eixo.
     */
    public record Camera(Vec3 olho, Vec3 alvo, double fov, double rolo, int corte, Vec3 tremor) {

        /** A lente pronta pra desenhar. */
        public Lente lente() {
            return Lente.de(olho, alvo, rolo, fov);
        }
    }

    /** Um ato: o intervalo, o referencial, o roteiro e os planos em que ele se divide. */
    public static final class Ato {
        public final int de, ate;
        public final Base base;
        public final Roteiro roteiro;
        final CorposRof corpos;
        private final List<NomePlano> planos;
        /** O voo de cada plano — ausente quando o plano é o diretor puro. */
        private final Map<Integer, Voo> voos;

        Ato(int de, int ate, Base base, Roteiro roteiro, CorposRof corpos,
                List<NomePlano> planos, Map<Integer, Voo> voos) {
            this.de = de; this.ate = ate; this.base = base;
            this.roteiro = roteiro; this.corpos = corpos;
            this.planos = planos; this.voos = voos;
        }
    }

    /** Um plano com nome, no tempo da cena. */
    public record NomePlano(int de, int ate, String nome) {}

    /** Uma fala na legenda: de quando a quando e quem fala. */
    public record Fala(int de, int ate, String quem, int n) {}

    public record Som(double t, String id, double volume, double tom, int ate, Vec3 pos) {}

    public static Construtor de(String id, int duracao, Cenario cenario) {
        return new Construtor(id, duracao, cenario);
    }

    public List<Ato> atos() { return atos; }
    public Map<String, Ator> atores() { return atores; }
    public List<Fala> falas() { return falas; }
    public List<Som> sons() { return sons; }
    public List<Musica> musicas() { return musicas; }
    public List<String> avisos() { return avisos; }

    /** Todos os planos da cena, na ordem. */
    public List<NomePlano> planos() {
        List<NomePlano> todos = new ArrayList<>();
        for (Ato ato : atos) todos.addAll(ato.planos);
        return todos;
    }

    /** O ato que cobre um tempo. */
    public Ato ato(double t) {
        // Acts are contiguous from tick 0 and in order (enforced by construir), so the last act
        // whose start is not after t wins. A time before 0 falls to the first act, and a time past
        // the end stays on the last one. There is always at least one act.
        Ato escolhido = atos.get(0);
        for (Ato ato : atos) if (t >= ato.de) escolhido = ato;
        return escolhido;
    }

    /**
     * A câmera dentro do MUNDO. Toda a tradução de referencial mora aqui.
     */
    public Camera camera(double tempo, boolean pico) {
        Ato ato = ato(tempo);
        double t = tempo - ato.de;
        Quadro.Camera c = ato.roteiro.camera(t, ato.corpos, pico);
        double fov = c.fov();
        double rolo = c.rolo();
        // The cut index is used against this act's plan list, which construir sorted by start.
        CenaRof.NomePlano plano = ato.planos.get(c.corte());
        // Flights are keyed by the plan's start in scene time, the same value NomePlano.de holds,
        // so this lookup matches what voo() stored.
        Voo voo = ato.voos.get(plano.de);
        if (voo != null) {
            // Clampa o tempo DENTRO do plano.
            double tp = Math.max(plano.de - ato.de,
                    Math.min(plano.ate - ato.de - 0.0001, t));
            fov = voo.fov(tp);
            // In pico mode the flight's roll is dropped.
            rolo = pico ? 0.0 : voo.rolo(tp);
        }
        // Counts the plans of every earlier act, so corte is unique across the scene. Example:
        // acts with 3 and 4 plans, cut 1 in the second act gives 5.
        int planoGlobal = 0;
        for (Ato a : atos) { if (a == ato) break; planoGlobal += a.planos.size(); }
        // The script works in the act's frame. Only eye and target go through base.mundo; fov,
        // roll and tremor pass through unchanged.
        return new Camera(ato.base.mundo(c.olho()), ato.base.mundo(c.alvo()), fov, rolo,
                planoGlobal + c.corte(), c.tremor());
    }

    /** O quadro cru, na escala do sagarof. */
    public Quadro quadro(double tempo, boolean pico) {
        Ato ato = ato(tempo);
        return ato.roteiro.amostrar(tempo - ato.de, ato.corpos, pico);
    }

    /** Quem está em cena agora, no mundo. */
    public List<Ator.Estado> emCena(double tempo) {
        List<Ator.Estado> vivos = new ArrayList<>();
        for (Ator ator : atores.values()) if (ator.visivel(tempo)) vivos.add(ator.estado(tempo));
        return vivos;
    }

    /** O preto da cena, entre 0 e 1. */
    public double preto(double tempo) {
        // Clamped to 0..1 whatever the track returns.
        return Math.max(0, Math.min(1, preto.em(tempo)));
    }

    /** A fala em andamento, ou null. */
    public Fala fala(double tempo) {
        // Intervals are half-open. If falas overlap, the one added first wins.
        for (Fala fala : falas) {
            if (tempo >= fala.de && tempo < fala.ate) return fala;
        }
        return null;
    }

    /** Desenha os efeitos da cena em andamento. */
    public void efeitos(double tempo, Lente lente, Saida saida, boolean pico) {
        for (Faixa faixa : efeitos) {
            if (tempo >= faixa.de && tempo < faixa.ate) faixa.e.desenhar(tempo, lente, saida, pico);
        }
    }

    // ---- construção -----------------------------------------------------

    public static final class Construtor {
        private final String id;
        private final int duracao;
        private final Cenario cenario;
        private final Map<String, Ator> atores = new LinkedHashMap<>();
        private final List<AtoCena> atos = new ArrayList<>();
        /** O foco de cada ato, por nome de ator. */
        private final List<String[]> focos = new ArrayList<>();
        private final List<Fala> falas = new ArrayList<>();
        private final List<Som> sons = new ArrayList<>();
        private final List<Faixa> efeitos = new ArrayList<>();
        private final List<Musica> musicas = new ArrayList<>();
        private String ceu;
        private Trilha preto = Trilha.ZERO;

        private Construtor(String id, int duracao, Cenario cenario) {
            // Same id rule as the scenery lookup. A null scenery is rejected as state, not as an
            // argument.
            if (id == null || !id.matches("[a-z0-9_]{1,64}"))
                throw new IllegalArgumentException("cena: id");
            if (cenario == null) throw new IllegalStateException("cena " + id + ": sem cenario");
            this.id = id;
            this.duracao = duracao;
            this.cenario = cenario;
        }

        /** O palco. */
        public Cenario cenario() { return cenario; }

        public Ator ator(String nome, ModeloAtor modelo) {
            // Actor names are unique. Insertion order is kept, so emCena lists actors in
            // declaration order.
            if (atores.containsKey(nome)) throw new IllegalArgumentException(id + ": dois atores " + nome);
            Ator ator = new Ator(nome, modelo);
            atores.put(nome, ator);
            return ator;
        }

        public Ator atorDe(String nome) { return ator(nome); }

        Ator ator(String nome) {
            Ator ator = atores.get(nome);
            if (ator == null) throw new IllegalArgumentException(id + ": sem o ator " + nome);
            return ator;
        }

        /** Um ato: de um tick a outro, num referencial só, com os dois focos dele. */
        public Construtor ato(int de, int ate, Base base, String foco1, String foco2, Consumer<AtoCena> planos) {
            // The act keeps its length, not its end. Its script is built for that length.
            AtoCena ato = new AtoCena(this, de, ate - de, base);
            // Plans are added before the act joins the list, so an exception here leaves no
            // partial act behind.
            planos.accept(ato);
            atos.add(ato);
            // Indexed in step with atos: focos[i] belongs to act i.
            focos.add(new String[] {foco1, foco2});
            return this;
        }

        public Construtor fala(int de, int ate, String quem, int n) {
            falas.add(new Fala(de, ate, quem, n));
            return this;
        }

        public Construtor som(double t, String id, double volume, double tom) {
            // No end tick and no position.
            return som(t, id, volume, tom, 0, null);
        }

        public Construtor som(double t, String id, double volume, double tom, int ate, Vec3 pos) {
            sons.add(new Som(t, id, volume, tom, ate, pos));
            return this;
        }

        /** Música da cena pelo id do evento. */
        public Construtor musica(String evento, double inicioS, double volume, double entraS,
                double saiS) {
            return musica(0, 0, evento, inicioS, volume, entraS, saiS);
        }

        /** Música por um trecho da cena. */
        public Construtor musica(double t, double ate, String evento, double inicioS,
                double volume, double entraS, double saiS) {
            musicas.add(new Musica(t, ate, evento, inicioS, volume, entraS, saiS));
            return this;
        }

        public Construtor ceu(String id) { this.ceu = id; return this; }

        /** A trilha do preto da cena. */
        public Construtor preto(Trilha preto) { this.preto = preto; return this; }

        /** Um efeito da cena: começa em `de`, termina em `ate`. */
        public Construtor efeito(double de, double ate, Efeito e) {
            efeitos.add(new Faixa(de, ate, e));
            return this;
        }

        public CenaRof construir() {
            // ato(t) reads atos.get(0), so a scene needs at least one act.
            if (atos.isEmpty()) throw new IllegalStateException(id + ": sem atos");
            List<Ato> prontos = new ArrayList<>();
            List<String> avisos = new ArrayList<>();
            int cursor = 0;
            for (int i = 0; i < atos.size(); i++) {
                AtoCena ato = atos.get(i);
                // Acts must be added in time order and without gaps, starting at 0. Example: acts
                // 0..80 then 90..150 fail at cursor 80.
                if (ato.de != cursor)
                    throw new IllegalStateException(id + ": buraco entre atos em " + cursor + " / " + ato.de);
                cursor = ato.de + ato.dur;
                Roteiro roteiro = ato.r.construir();
                avisos.addAll(roteiro.avisos());
                // Plans may be declared in any order. After sorting they must tile the act with no
                // gap or overlap, from its start to its end.
                ato.planos.sort(Comparator.comparingInt(NomePlano::de));
                int esperado = ato.de;
                for (NomePlano plano : ato.planos) {
                    if (plano.de != esperado)
                        throw new IllegalStateException(id + ": buraco entre planos em " + esperado + " / " + plano.de);
                    esperado = plano.ate;
                }
                // Plan ends are already capped at the act's length in plano(), so only a shortfall
                // reaches this check.
                if (esperado != cursor)
                    throw new IllegalStateException(id + ": o ato termina em " + cursor
                            + " e os planos em " + esperado);
                // Both focus names must already be registered as actors, or ator() throws here.
                CorposRof corpos = new CorposRof(ato.base, ator(focos.get(i)[0]), ator(focos.get(i)[1]), ato.de);
                prontos.add(new Ato(ato.de, cursor, ato.base, roteiro, corpos,
                        List.copyOf(ato.planos), Map.copyOf(ato.voos)));
            }
            // The acts together must last exactly the declared duration.
            if (cursor != duracao)
                throw new IllegalStateException(id + ": os atos terminam em " + cursor + ", a cena em " + duracao);
            return new CenaRof(this, prontos, avisos);
        }
    }

    /** Um ato em construção. Acumula planos e o voo de cada um, na escala do ato. */
    public static final class AtoCena {
        private final Construtor cena;
        private final int de, dur;
        private final Base base;
        private final Roteiro.Construtor r;
        private final List<NomePlano> planos = new ArrayList<>();
        private final Map<Integer, Voo> voos = new HashMap<>();

        AtoCena(Construtor cena, int de, int dur, Base base) {
            this.cena = cena; this.de = de; this.dur = dur; this.base = base;
            this.r = Roteiro.de(cena.id, dur);
        }

        /** O roteiro do ato. */
        public Roteiro.Construtor r() { return r; }

        public AtoCena plano(int de, int ate, String nome, Plano plano) {
            r.plano(de, ate, plano);
            // Stored in scene time, with the end capped at the act's length. Example: act at 100
            // with dur 80, plano(60, 100) gives 160..180.
            this.planos.add(new NomePlano(this.de + de, this.de + Math.min(ate, dur), nome));
            return this;
        }

        /**
         * Um plano que VOA — a câmera segue o olho e o alvo do voo durante ele.
         *
         * <p>Com {@code naMao} maior que zero a câmera fica na mão, oscilando.</p>
         */
        public AtoCena voo(int de, int ate, String nome, Voo voo, double naMao, double oscilar) {
            Plano plano = Plano.olhar(PontoLivre.de(voo::olho), PontoLivre.de(voo::alvo))
                    .fov(voo.fov(de));
            if (naMao > 0) plano.naMao(naMao, oscilar);
            plano(de, ate, nome, plano);
            // A second flight starting on the same tick replaces the first.
            voos.put(this.de + de, voo);
            return this;
        }

        /** Atalho do voo bruto: sem sacudida. */
        public AtoCena voo(int de, int ate, String nome, Voo voo) {
            return voo(de, ate, nome, voo, 0, 0);
        }

        /** Uma articulação COLADA no ator, suavizada. */
        public Voo.Onde osso(String quem, Osso osso) {
            Ator ator = cena.ator(quem);
            // t arrives in act time. Adding de gives scene time for the actor, and base.local
            // brings the bone back into the act frame.
            return ((Voo.Onde) t -> base.local(CorposRof.osso(ator, osso, t + de))).macio(3.0);
        }

        /** Um ponto do ator com um deslocamento, suavizado. */
        public Voo.Onde ponto(String quem, String ponto, double dx, double dy, double dz) {
            Ator ator = cena.ator(quem);
            Vec3 desl = new Vec3(dx, dy, dz);
            return ((Voo.Onde) t -> base.local(CorposRof.ponto(ator, ponto, desl, t + de))).macio(3.0);
        }

        /** Junto de um ator, pelo referencial dele — delta lateral/altura/frente. */
        public Voo.Onde junto(String quem, double direita, double alto, double frente) {
            Ator ator = cena.ator(quem);
            // Unlike osso and ponto, this one is not smoothed.
            return t -> base.local(Base.de(ator.pos(t + de), ator.yaw(t + de))
                    .mundo(direita, alto, frente));
        }

        /** Um marcador do cenário — fixo, com o deslocamento no referencial do ato. */
        public Voo.Onde marca(String nome, double dx, double dy, double dz) {
            // The offset is added after converting to the act frame. In mundo() it is added
            // before. The point is computed once, here, and a missing marker throws now.
            Vec3 ponto = base.local(cena.cenario.marca(nome).pos()).m_82520_(dx, dy, dz);
            return t -> ponto;
        }

        /** Um marcador do cenário — fixo, com o deslocamento no mundo. */
        public Voo.Onde mundo(String marca, double dx, double dy, double dz) {
            // The offset is in world axes, applied before converting to the act frame.
            Vec3 ponto = base.local(cena.cenario.marca(marca).pos().m_82520_(dx, dy, dz));
            return t -> ponto;
        }

        /** Um ponto do mundo por tempo da cena, trazido pro referencial do ato. */
        public Voo.Onde noCenario(DoubleFunction<Vec3> ponto) {
            return t -> base.local(ponto.apply(t + de));
        }

        public Base base() { return base; }
    }
}
