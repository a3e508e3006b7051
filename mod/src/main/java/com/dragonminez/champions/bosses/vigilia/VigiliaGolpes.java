package com.dragonminez.champions.bosses.vigilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Golpes da Vigília. Cada golpe é uma lista ORDENADA de etapas {@code {tMs, nome, índice}}
 * que dispara na ordem; os tempos vêm do {@link VigiliaAjustes}. Quem precisa saber
 * quando uma etapa acontece lê a própria lista ({@code g.quando(VigiliaGolpes.ABRE)}).
 */
public final class VigiliaGolpes {

    private VigiliaGolpes() {}

    // ------------------------------------------------------------------ marcos

    public static final String AVISO = "aviso";
    public static final String BATE = "bate";
    public static final String SAI = "sai";
    public static final String CHEGA = "chega";
    public static final String ABRE = "abre";
    public static final String FECHA = "fecha";
    public static final String TIQUE = "tique";
    public static final String INICIA = "inicia";

    // ----------------------------------------------------------------- cronograma

    /** Uma etapa do cronograma: em {@code tMs} faz {@code nome}. */
    public record Etapa(long tMs, String nome, int indice) {}

    /** Recebe cada etapa que dispara. */
    public interface Executor { void etapa(Golpe g, Etapa e, long agoraMs); }

    /**
     * Um golpe como LISTA ORDENADA de etapas, disparando na ordem.
     *
     * <p>{@code ultimoMs} guarda até onde o golpe já foi processado — as áreas e
     * marcas que vivem no tempo só acumulam o pedaço novo desse intervalo.
     */
    public static class Golpe {
        public final String id;
        public final long inicioMs;
        private final List<Etapa> etapas = new ArrayList<>();
        /**
         * Index of the next stage to fire. Every stage before it has already fired.
         */
        private int proxima;
        public long ultimoMs;

        Golpe(String id, long inicioMs) {
            this.id = id;
            this.inicioMs = inicioMs;
            // ultimoMs starts at inicioMs, so the first overlap measured by dentro() counts from
            // the start of the golpe.
            this.ultimoMs = inicioMs;
        }

        Golpe em(long tMs, String nome) { return em(tMs, nome, 0); }

        Golpe em(long tMs, String nome, int indice) {
            etapas.add(new Etapa(tMs, nome, indice));
            // Sorting after each add keeps the list ordered by time. List.sort is stable, so
            // stages at the same tMs keep their insertion order. For example, a FECHA added after
            // a TIQUE at the same time still fires after it.
            etapas.sort((a, b) -> Long.compare(a.tMs(), b.tMs()));
            return this;
        }

        public boolean acabou() { return proxima >= etapas.size(); }
        public int feitas() { return proxima; }
        /**
         * A golpe with no stages ends at its own start.
         */
        public long fimMs() { return etapas.isEmpty() ? inicioMs : etapas.get(etapas.size() - 1).tMs(); }

        /** Quando a etapa {@code nome} dispara ({@code -1} se o golpe nem tem). */
        public long quando(String nome) {
            // This returns the first match in time order. For names used more than once, such as
            // TIQUE, that is the earliest one.
            for (Etapa e : etapas) if (e.nome().equals(nome)) return e.tMs();
            return -1L;
        }

        /** Dispara as etapas vencidas até {@code agoraMs}, em ordem. */
        public void avancar(long agoraMs, Executor exec) {
            // Each stage fires exactly once. A late call fires all overdue stages in one go, and
            // each of them receives the same agoraMs.
            while (proxima < etapas.size() && etapas.get(proxima).tMs() <= agoraMs) {
                exec.etapa(this, etapas.get(proxima++), agoraMs);
            }
        }

        /** Quanto do intervalo {@code [ultimoMs, agora]} cabe EM {@code [ini, fim]}. */
        public long dentro(long agora, long ini, long fim) {
            // This is the overlap of [ultimoMs, agora] with [ini, fim], and it is never negative.
            // With ultimoMs 900, agora 1100 and a window of 1000–2000, it gives 100.
            return Math.max(0, Math.min(agora, fim) - Math.max(ultimoMs, ini));
        }
    }

    // ------------------------------------------------------------------ lâmina

    /** Lâmina: uma ou mais linhas saindo de um ponto. */
    public static final class Lamina extends Golpe {
        public final double[][] linhas; // {ox, oy, oz, dirX, dirZ}
        public final double largura, comprimento, altura;

        Lamina(String id, long inicioMs, double[][] linhas, VigiliaAjustes a, double altura) {
            super(id, inicioMs);
            this.linhas = linhas;
            this.largura = a.laminaLargura;
            this.comprimento = a.laminaComprimento;
            this.altura = altura;
            // The warning fires at the start and the hit fires laminaAvisoMs later.
            em(inicioMs,                    AVISO);
            em(inicioMs + a.laminaAvisoMs,  BATE);
        }

        public boolean pega(double px, double py, double pz) {
            for (double[] l : linhas) {
                if (VigiliaOlhar.naLinha(px, py, pz, l[0], l[1], l[2], l[3], l[4], largura, comprimento, altura)) return true;
            }
            return false;
        }
    }

    /** Lâmina com a altura dos ajustes. */
    public static Lamina lamina(String id, long inicioMs, double[][] linhas, VigiliaAjustes a) {
        return new Lamina(id, inicioMs, linhas, a, a.laminaAltura);
    }

    /** {@link #lamina} com altura de pelo menos {@code alturaMin}. */
    public static Lamina lamina(String id, long inicioMs, double[][] linhas, VigiliaAjustes a, double alturaMin) {
        // alturaMin can only raise the height above laminaAltura, never lower it.
        return new Lamina(id, inicioMs, linhas, a, Math.max(a.laminaAltura, alturaMin));
    }

    /**
     * Raios de um leque: {@code quantos} lados (pelo menos 1), centrados na direção de
     * {@code (ox,oz)} para {@code (tx,tz)}, cada um abrindo {@code abertura°} do vizinho.
     */
    public static double[][] leque(double ox, double oy, double oz, double tx, double tz, int quantos, double aberturaGraus) {
        double dx = tx - ox, dz = tz - oz;
        double em = Math.sqrt(dx * dx + dz * dz);
        // When the target sits on the origin (closer than 1e-6), the fan points along +x instead
        // of using an undefined angle.
        double base = em < 1.0e-6 ? 0.0 : Math.atan2(dz, dx);
        // A quantos of zero or less still produces one ray.
        double[][] r = new double[Math.max(1, quantos)][];
        double meio = (r.length - 1) * 0.5;
        for (int k = 0; k < r.length; k++) {
            // The rays are symmetric around the base direction. Three rays 30° apart point at
            // −30°, 0° and +30°; two rays point at −15° and +15°.
            double ang = base + Math.toRadians(aberturaGraus) * (k - meio);
            // The direction stored is a unit vector in the xz plane.
            r[k] = new double[] {ox, oy, oz, Math.cos(ang), Math.sin(ang)};
        }
        return r;
    }

    // -------------------------------------------------------------- lágrimas

    /**
     * Lágrimas: marcas no chão que batem depois do aviso; cada uma pega num cilindro
     * de raio {@code raio}. A poça dura até {@code pocaAte}.
     */
    public static final class Lagrimas extends Golpe {
        public final double[][] pts;    // {x,y,z} por marca
        public final double raio;
        public final long pocaAte;
        public final double topo;       // altura máxima atingida (NaN = só a altura padrão acima da marca)

        Lagrimas(long inicioMs, double[][] pts, VigiliaAjustes a, double topo) {
            super("lagrimas", inicioMs);
            this.pts = pts;
            this.raio = a.lagrimasRaio;
            // The puddle lasts pocaMs counted from the hit, not from the warning.
            this.pocaAte = inicioMs + a.lagrimasAvisoMs + a.pocaMs;
            this.topo = topo;
            em(inicioMs,                     AVISO);
            em(inicioMs + a.lagrimasAvisoMs, BATE);
        }

        /** Encostou em alguma marca? */
        public boolean pega(double px, double py, double pz) {
            for (double[] m : pts) {
                double dx = px - m[0], dz = pz - m[2];
                // The vertical band runs from 2 below the mark to 48 above it. A topo above that
                // extends the band, but it never lowers it, and a NaN topo keeps the default.
                if (dx * dx + dz * dz <= raio * raio && py >= m[1] - 2.0
                        && py <= (Double.isNaN(topo) ? m[1] + 48.0 : Math.max(m[1] + 48.0, topo))) {
                    return true;
                }
            }
            return false;
        }
    }

    public static Lagrimas lagrimas(long inicioMs, double[][] pts, VigiliaAjustes a) {
        return new Lagrimas(inicioMs, pts, a, Double.NaN);
    }

    public static Lagrimas lagrimas(long inicioMs, double[][] pts, VigiliaAjustes a, double topo) {
        return new Lagrimas(inicioMs, pts, a, topo);
    }

    /** Uma poça com fim marcado: um cilindro raso em volta de {@code (x,y,z)}. */
    public record Poca(double x, double y, double z, double raio, long fimMs) {
        public boolean dentro(double px, double py, double pz) {
            double dx = px - x, dz = pz - z;
            // This is a shallow band, from 1.5 below the centre to 3 above it.
            return dx * dx + dz * dz <= raio * raio && py >= y - 1.5 && py <= y + 3.0;
        }
    }

    // --------------------------------------------------------------- varredura

    /**
     * Uma parede que cruza a arena em x, de {@code x0} a {@code x1}, entre {@code sai} e
     * {@code chega}; pega cada jogador uma vez só.
     */
    public static final class Varredura extends Golpe {
        public final double x0, x1, z0, z1, y, largura, altura;
        public final long sai, chega;
        private final Set<String> pegos = new HashSet<>();

        Varredura(long inicioMs, boolean daDireita, double px, double py, double zCentro,
                  VigiliaAjustes a, double altura) {
            super("varredura", inicioMs);
            double meia = a.varreduraMeia;
            // With daDireita the wall runs from px − meia to px + meia; otherwise it runs the
            // opposite way.
            this.x0 = px + (daDireita ? -meia : meia);
            this.x1 = px + (daDireita ? meia : -meia);
            this.z0 = zCentro - a.varreduraFundo;
            this.z1 = zCentro + a.varreduraFundo;
            this.y = py;
            this.largura = a.varreduraLargura;
            this.altura = altura;
            this.sai = inicioMs + a.varreduraAvisoMs;
            this.chega = sai + a.varreduraCruzaMs;
            em(inicioMs, AVISO).em(sai, SAI).em(chega, CHEGA);
        }

        /** Onde a parede está no instante {@code agoraMs} (fora da janela fica parada). */
        public double x(long agoraMs) {
            // Before sai the wall sits at x0 and after chega at x1. A crossing time of zero or
            // less puts it straight at x1. With x0 −10, x1 10, halfway through the window gives x
            // 0.
            double k = chega <= sai ? 1.0 : Math.max(0.0, Math.min(1.0, (agoraMs - sai) / (double) (chega - sai)));
            return x0 + (x1 - x0) * k;
        }

        /**
         * O jogador foi varrido por este tique da parede? Conta quem a parede cruzou
         * no intervalo do tique, uma vez só, e respeita a faixa de fundo/altura.
         */
        public boolean passou(String id, double px, double py, double pz, long agoraMs) {
            // Nothing is hit before the wall leaves, or once the last processed time has reached
            // chega.
            if (agoraMs < sai || ultimoMs >= chega) return false;
            if (pegos.contains(id)) return false;
            if (pz < z0 || pz > z1) return false;
            if (py < y - 2.0 || py > y + altura) return false;
            // Só conta se a parede cruzou o jogador no intervalo do tique
            if (!VigiliaOlhar.varrido(px, x(Math.max(ultimoMs, sai)), x(agoraMs), largura)) return false;
            // Once hit, a player is never hit again by this wall.
            pegos.add(id);
            return true;
        }
    }

    public static Varredura varredura(long inicioMs, boolean daDireita, double px, double py, double zCentro, VigiliaAjustes a) {
        return new Varredura(inicioMs, daDireita, px, py, zCentro, a, a.varreduraAltura);
    }

    /** {@link #varredura} com altura de pelo menos {@code alturaMin}. */
    public static Varredura varredura(long inicioMs, boolean daDireita, double px, double py, double zCentro, VigiliaAjustes a, double alturaMin) {
        return new Varredura(inicioMs, daDireita, px, py, zCentro, a, Math.max(a.varreduraAltura, alturaMin));
    }

    // ------------------------------------------------------------------ clarão

    /**
     * O Clarão: entre {@code abre} e {@code fecha} soma quanto tempo cada jogador visível
     * ficou olhando. Quem olhou pelo menos {@code olharMs} {@link #levou}; quem foi visto
     * na janela e não levou {@link #desviou}.
     */
    public static final class Clarao extends Golpe {
        public final long abre, fecha;        // janela do clarão
        public final long olharMs;            // olhar acumulado a partir do qual levou
        private final Map<String, Long> olhando = new HashMap<>();    // só conta o olhar NA JANELA
        private final Set<String> vistos = new HashSet<>(); // quem esteve visível dentro da janela

        Clarao(long inicioMs, VigiliaAjustes a) {
            super("clarao", inicioMs);
            this.abre = inicioMs + a.claraoAvisoMs;
            this.fecha = abre + a.claraoJanelaMs;
            this.olharMs = a.claraoOlharMs;
            em(inicioMs, AVISO).em(abre, ABRE).em(fecha, FECHA);
        }

        /**
         * Uma amostra: {@code visivel} marca o jogador como visto; {@code olhar} soma o
         * tempo olhando. Só importa DENTRO da janela.
         */
        public void amostra(String id, boolean visivel, boolean olhar, long agoraMs) {
            // Only the part of the tick inside the window counts. Outside the window, and while a
            // player is not visible, nothing is recorded, not even being seen.
            long dur = dentro(agoraMs, abre, fecha);
            if (dur <= 0 || !visivel) return;
            vistos.add(id);
            // Looking time adds up only while the player is visible inside the window.
            if (olhar) olhando.merge(id, dur, Long::sum);
        }

        /** Quanto tempo o jogador olhou dentro da janela. */
        public long olhou(String id) { return olhando.getOrDefault(id, 0L); }
        /** Olhou pelo menos {@code olharMs}. */
        public boolean levou(String id) { return olhou(id) >= olharMs; }
        /** Foi visto na janela e não levou. */
        public boolean desviou(String id) { return vistos.contains(id) && !levou(id); }
        /** Todos que foram vistos dentro da janela. */
        public Set<String> vistos() { return vistos; }
    }

    /**
     * Each call returns a new Clarao with its own tallies.
     */
    public static Clarao clarao(long inicioMs, VigiliaAjustes a) { return new Clarao(inicioMs, a); }

    // ----------------------------------------------------------------- marcado

    /** Resultado de um passo do {@link Marcado}. */
    public enum Marca { CARREGANDO, VEREDITO, DESISTE }

    /**
     * A carga sobe com o tempo e desce enquanto pelo menos {@code k} jogadores encaram.
     * Se encher, é o veredito; se o tempo acabar antes, a Vigília desiste.
     */
    public static final class Marcado extends Golpe {
        public final int olho;
        public final int k;                   // quorum de QUEM encara
        public final long inicia, ate;        // janela de carga
        public final long cargaMs;            // tempo para encher a carga sem quorum
        public final double desce;            // fator de descida com quorum
        private double carga;                 // 0..1
        private int encarando;                // quantos encaravam no último passo
        private final Map<String, Long> encarou = new HashMap<>(); // tempo encarado por jogador, na janela

        Marcado(long inicioMs, int olho, int k, VigiliaAjustes a) {
            super("marcado", inicioMs);
            this.olho = olho;
            // The quorum is at least 1, so zero players looking can never count as a quorum.
            this.k = Math.max(1, k);
            this.inicia = inicioMs + a.marcadoAvisoMs;
            this.ate = inicia + a.marcadoMaxMs;
            this.cargaMs = a.marcadoCargaMs;
            this.desce = a.marcadoDesce;
            // There is no stage at ate. The time limit shows up only through passo returning
            // DESISTE.
            em(inicioMs, AVISO).em(inicia, INICIA);
        }

        public double carga() { return carga; }
        public int encarando() { return encarando; }

        /** {@code id} encarou neste tique; soma só o pedaço dentro da janela. */
        public void encarou(String id, long agoraMs) {
            long dur = dentro(agoraMs, inicia, ate);
            if (dur > 0) encarou.merge(id, dur, Long::sum);
        }
        public long encarouMs(String id) { return encarou.getOrDefault(id, 0L); }

        /**
         * Um tique: {@code encarando} é quantos jogadores encaram agora. Com quorum a carga
         * desce, sem ele sobe. Devolve VEREDITO se encheu, DESISTE se o tempo acabou, senão
         * CARREGANDO.
         */
        public Marca passo(int encarando, long agoraMs) {
            this.encarando = encarando;
            long dur = dentro(agoraMs, inicia, ate);
            if (dur > 0) {
                // Without a quorum the charge fills in cargaMs; with one it drains desce times as
                // fast, and it never goes below 0. With cargaMs 5000, a 50 ms tick adds 0.01, and
                // with desce 2 it removes 0.02.
                carga = Math.max(0.0, carga + (encarando >= k ? -desce : 1.0) * dur / cargaMs);
            }
            // A full charge is checked before the time limit, so filling on the last tick still
            // gives VEREDITO.
            if (carga >= 1.0) { carga = 1.0; return Marca.VEREDITO; }
            // After ate the charge stops changing, and every later call returns DESISTE unless the
            // charge is already full.
            if (agoraMs >= ate) return Marca.DESISTE;
            return Marca.CARREGANDO;
        }

        /** Quem encarou pelo menos {@code gloriaMs}. */
        public List<String> premiados(long gloriaMs) {
            // The order of the list follows the HashMap iteration order, which is unspecified.
            List<String> out = new ArrayList<>();
            for (Map.Entry<String, Long> e : encarou.entrySet()) {
                if (e.getValue() >= gloriaMs) out.add(e.getKey());
            }
            return out;
        }
    }

    public static Marcado marcado(long inicioMs, int olho, int k, VigiliaAjustes a) {
        return new Marcado(inicioMs, olho, k, a);
    }

    // ------------------------------------------------------------- olhar total

    /**
     * O Olhar Total: acende em {@code abre}, dispara um tique a cada {@code totalTiqueMs}
     * até {@code fecha}, e deixa a Vigília exposta até {@code expostaAte}.
     */
    public static final class OlharTotal extends Golpe {
        public final long abre;
        public final long fecha;
        public final long expostaAte;

        OlharTotal(long inicioMs, VigiliaAjustes a) {
            super("olhar_total", inicioMs);
            this.abre = inicioMs + a.totalAvisoMs;
            this.fecha = abre + a.totalSalaMs;
            this.expostaAte = fecha + a.totalExpostaMs;
            em(inicioMs, AVISO).em(abre, ABRE);
            int i = 0;
            // Ticks fire every totalTiqueMs after abre, up to and including fecha, with indices
            // starting at 0. With abre 1000, tique 500 and sala 2000, ticks fire at 1500, 2000,
            // 2500 and 3000 (indices 0–3), and FECHA at 3000 comes after the last tick.
            long t = abre + a.totalTiqueMs;
            while (t <= fecha) { em(t, TIQUE, i++); t += a.totalTiqueMs; }
            em(fecha, FECHA);
        }

        /** Está aceso agora? */
        public boolean aceso(long agoraMs) { return agoraMs >= abre && agoraMs < fecha; }
    }

    public static OlharTotal olharTotal(long inicioMs, VigiliaAjustes a) { return new OlharTotal(inicioMs, a); }

}
