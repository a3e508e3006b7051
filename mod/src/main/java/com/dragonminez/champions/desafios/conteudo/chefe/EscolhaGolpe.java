package com.dragonminez.champions.desafios.conteudo.chefe;

import java.util.ArrayDeque;
import java.util.List;

/**
 * O sorteio ponderado por estilo: cada golpe carrega um peso base e etiquetas (anti_*), o
 * {@link Leitor} lê como os jogadores costumam lutar (ar/chão, à distância/perto, com Ki, guardando,
 * esquivando) e os golpes cujas etiquetas encaixam nesse estilo ganham peso.
 */
public final class EscolhaGolpe {

    private EscolhaGolpe() {
    }

    /** Um golpe candidato: em que faixa de distância serve e o quanto vale. */
    public record Candidato(String id, double peso, boolean pronto, double distMin, double distMax,
                            List<String> etiquetas) {
    }

    /** A leitura dos jogadores: fração de dano com Ki, distância média, postura e esquivas. */
    public record Perfil(double fracaoKi, double distanciaMedia, double fracaoAr, double fracaoGuarda,
                         int esquivas) {
        /**
         * With these values, anti_chao scores 0.7 and anti_ar 0.3. So a neutral profile still
         * favours ground-tagged moves.
         */
        public static final Perfil NEUTRO = new Perfil(0.3, 8.0, 0.3, 0.1, 0);
    }

    /**
     * O multiplicador por etiquetas: 1 + 0,6 vezes o maior encaixe de uma etiqueta no perfil.
     * Sem etiquetas ou sem perfil vale 1.
     */
    public static double multEtiquetas(List<String> etiquetas, Perfil p) {
        if (etiquetas == null || etiquetas.isEmpty() || p == null) return 1.0;
        double melhor = 0;
        for (String e : etiquetas) {
            double w = switch (e == null ? "" : e) {
                // The higher of two signals wins. One is how far the average distance goes past 8,
                // reaching full at 24. The other is the Ki fraction. At distance 16 with Ki 0.3
                // this gives max(0.5, 0.3) = 0.5.
                case "anti_distancia" -> Math.max(limitar((p.distanciaMedia() - 8.0) / 16.0), p.fracaoKi());
                // Reaches full at an average distance of 2 or less, and is 0 at 8 or more.
                case "anti_perto" -> limitar((8.0 - p.distanciaMedia()) / 6.0);
                case "anti_ar" -> limitar(p.fracaoAr());
                case "anti_chao" -> limitar(1.0 - p.fracaoAr());
                case "anti_guarda" -> limitar(p.fracaoGuarda() * 2.0);
                case "anti_esquiva" -> limitar(p.esquivas() / 4.0);
                // A fixed value, whatever the profile says.
                case "anti_grupo" -> 0.5;
                default -> 0.0;
            };
            melhor = Math.max(melhor, w);
        }
        // Since each tag score is clamped to [0,1], the multiplier stays in [1.0, 1.6]. A best
        // score of 0.5 gives 1.3.
        return 1.0 + 0.6 * melhor;
    }

    private static double limitar(double v) {
        // NaN or infinite scores count as 0, so a broken profile field adds no weight.
        return !Double.isFinite(v) ? 0 : Math.max(0, Math.min(1, v));
    }

    /**
     * Peso efetivo de um candidato: zero se não está pronto, sem peso ou fora da faixa de distância;
     * senão o peso base ponderado pelas etiquetas. O último golpe usado cai para 40%, para não repetir.
     */
    public static double peso(Candidato c, double distancia, Perfil p, String ultimo, boolean ignorarDistancia) {
        if (c == null || !c.pronto() || c.peso() <= 0) return 0;
        // Both range limits are inclusive.
        if (!ignorarDistancia && (distancia < c.distMin() || distancia > c.distMax())) return 0;
        double w = c.peso() * multEtiquetas(c.etiquetas(), p);
        // Example: base weight 2 with multiplier 1.3 gives 2.6. If this was the last move used, it
        // drops to 1.04.
        if (c.id() != null && c.id().equals(ultimo)) w *= 0.4;
        return w;
    }

    /**
     * Sorteia um índice da lista pelos pesos, com {@code sorteio} em [0,1). Se nenhum candidato serve
     * na distância, a faixa deixa de filtrar. {@code -1} se nada tem peso.
     */
    public static int escolher(List<Candidato> cs, double distancia, Perfil p, String ultimo, double sorteio) {
        if (cs == null || cs.isEmpty()) return -1;
        double total = 0;
        double[] w = new double[cs.size()];
        // The chained assignment stores each weight in w and adds it to the total in one step.
        for (int i = 0; i < cs.size(); i++) total += w[i] = peso(cs.get(i), distancia, p, ultimo, false);
        if (total <= 0) {
            total = 0;
            // The second pass drops only the distance filter. Moves that are not ready or have no
            // weight stay at 0.
            for (int i = 0; i < cs.size(); i++) total += w[i] = peso(cs.get(i), distancia, p, ultimo, true);
            if (total <= 0) return -1;
        }
        // Clamping below 1 keeps alvo under total, so the walk normally ends inside the list. A
        // NaN draw stays NaN, never goes below 0, and falls through to the last weighted
        // candidate.
        double alvo = Math.max(0, Math.min(0.999999, sorteio)) * total;
        for (int i = 0; i < w.length; i++) {
            alvo -= w[i];
            // A zero-weight candidate is never returned, even when alvo is already below zero.
            if (alvo < 0 && w[i] > 0) return i;
        }
        // Rounding can leave alvo at or above zero after every subtraction. In that case the last
        // candidate with weight is picked.
        for (int i = w.length - 1; i >= 0; i--) if (w[i] > 0) return i;
        return -1;
    }

    /**
     * A leitura do estilo dos jogadores: guarda, numa janela dos últimos tiques, as amostras de
     * distância e postura, os acertos (com Ki ou não, e o peso) e as esquivas, e entrega o
     * {@link Perfil} que o sorteio lê. A janela é podada a cada registro e a cada leitura.
     */
    public static final class Leitor {
        private final long janela;
        private record Amostra(long t, double dist, boolean ar, boolean guarda) {}
        private record Acerto(long t, boolean ki, double peso) {}
        private final ArrayDeque<Amostra> amostras = new ArrayDeque<>();
        private final ArrayDeque<Acerto> acertos = new ArrayDeque<>();
        private final ArrayDeque<Long> esquivas = new ArrayDeque<>();

        public Leitor(long janelaTicks) {
            // The window is never shorter than 20 ticks.
            this.janela = Math.max(20, janelaTicks);
        }

        /** Registra uma amostra: distância ao chefe e a postura. */
        public void amostrar(long agora, double dist, boolean noAr, boolean guardando) {
            amostras.addLast(new Amostra(agora, dist, noAr, guardando));
            podar(agora);
        }

        /** Registra um acerto no chefe, se foi com Ki e o seu peso. */
        public void acerto(long agora, boolean ki, double peso) {
            // Negative hit weights count as 0, so they cannot lower the Ki fraction below what it
            // should be.
            acertos.addLast(new Acerto(agora, ki, Math.max(0, peso)));
            podar(agora);
        }

        /** Registra uma esquiva. */
        public void esquiva(long agora) {
            esquivas.addLast(agora);
            podar(agora);
        }

        private void podar(long agora) {
            while (!amostras.isEmpty() && agora - amostras.peekFirst().t() > janela) amostras.removeFirst();
            while (!acertos.isEmpty() && agora - acertos.peekFirst().t() > janela) acertos.removeFirst();
            while (!esquivas.isEmpty() && agora - esquivas.peekFirst() > janela) esquivas.removeFirst();
            while (amostras.size() > 2000) amostras.removeFirst();
            while (acertos.size() > 2000) acertos.removeFirst();
        }

        /** O perfil da janela atual; {@link Perfil#NEUTRO} sem amostras. */
        public Perfil perfil(long agora) {
            podar(agora);
            if (amostras.isEmpty()) return Perfil.NEUTRO;
            double somaDist = 0;
            int ar = 0, guarda = 0;
            for (Amostra a : amostras) {
                somaDist += a.dist();
                if (a.ar()) ar++;
                if (a.guarda()) guarda++;
            }
            double ki = 0, tot = 0;
            for (Acerto a : acertos) {
                tot += a.peso();
                if (a.ki()) ki += a.peso();
            }
            // With no hit weight in the window, the Ki fraction falls back to the neutral 0.3.
            double fracKi = tot <= 0 ? 0.3 : ki / tot;
            return new Perfil(fracKi, somaDist / amostras.size(), (double) ar / amostras.size(),
                    (double) guarda / amostras.size(), esquivas.size());
        }
    }
}
