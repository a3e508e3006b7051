package com.dragonminez.champions.treinamentomental.servidor.ia;

import java.util.ArrayDeque;
import java.util.List;

/**
 * Nucleo puro da IA (sem Minecraft): decide que golpe usar. Recebe pesos de golpe
 * + um snapshot de como o jogador briga e devolve o golpe.
 */
public final class TmEscolha {

    private TmEscolha() {
    }

    /** golpe candidato: id, peso-base, se esta pronto e a faixa de distancia */
    public record Candidato(String id, double peso, boolean pronto, double distMin, double distMax,
        List<String> etiquetas) {
    }

    /**
     * Snapshot de como o jogador vem brigando (use {@link #NEUTRO} sem dados).
     * fracaoKi: 0 = so corpo, 1 = so ki. distanciaMedia: media em blocos. fracaoAr:
     * quanto do tempo ele ta no ar. fracaoGuarda: quanto do tempo ele guarda. esquivas:
     * esquivas recentes.
     */
    public record Perfil(double fracaoKi, double distanciaMedia, double fracaoAr, double fracaoGuarda,
        int esquivas) {
        /**
         * With NEUTRO, anti_chao scores 0.7, for a multiplier of 1.42, and anti_distancia scores
         * 0.3, for 1.18.
         */
        public static final Perfil NEUTRO =
            new Perfil(0.3, 8.0, 0.3, 0.1, 0);
    }

    /** multiplicador >=1 se a etiqueta casa com o que o jogador mais faz, senao 1 */
    public static double multEtiquetas(List<String> etiquetas, Perfil p) {
        if (etiquetas == null || etiquetas.isEmpty() || p == null) {
            return 1.0;
        }
        // Starting at 0 means unknown tags leave the multiplier at 1.0. Only the strongest tag
        // counts, and tag scores are not added together.
        double melhor = 0.0;
        for (String e : etiquetas) {
            double s = switch (e == null ? "" : e) {
                // Either a long average distance or ki-heavy play triggers this. Distance 16
                // scores 0.5, and fracaoKi 0.7 scores 0.7.
                case "anti_distancia" -> Math.max(cl((p.distanciaMedia() - 8.0) / 16.0), p.fracaoKi());
                // Reaches 1 at 2 blocks or closer and drops to 0 at 8 or more. For example, 5
                // blocks scores 0.5.
                case "anti_perto" -> cl((8.0 - p.distanciaMedia()) / 6.0);
                case "anti_ar" -> cl(p.fracaoAr());
                case "anti_chao" -> cl(1.0 - p.fracaoAr());
                // Saturates once the player guards half of the time.
                case "anti_guarda" -> cl(p.fracaoGuarda() * 2.0);
                // Saturates at 4 recent dodges.
                case "anti_esquiva" -> cl(p.esquivas() / 4.0);
                default -> 0.0;
            };
            melhor = Math.max(melhor, s);
        }
        return 1.0 + 0.6 * melhor; // ate 1.6x quando a etiqueta casa forte
    }

    private static double cl(double v) {
        // NaN and infinity count as 0, so a bad profile never boosts a move.
        return Double.isFinite(v) ? Math.max(0.0, Math.min(1.0, v)) : 0.0;
    }

    /** peso efetivo: 0 se nao pronto / fora da faixa / sem peso; reduzido se for repetir o ultimo */
    public static double peso(Candidato c, double distancia, Perfil p, String ultimo, boolean ignorarDistancia) {
        if (c == null || !c.pronto() || c.peso() <= 0) {
            return 0.0;
        }
        if (!ignorarDistancia && (distancia < c.distMin() || distancia > c.distMax())) {
            return 0.0;
        }
        double w = c.peso() * multEtiquetas(c.etiquetas(), p);
        // A null ultimo never matches, so the first pick gets no repeat penalty.
        if (c.id() != null && c.id().equals(ultimo)) {
            w *= 0.4; // leve repulsao a repetir o mesmo golpe
        }
        return w;
    }

    /**
     * Escolhe o indice do golpe. sorteio em [0,1) (ex.: Math.random()). Tenta com a
     * faixa de distancia; se nenhum servir (ex.: tudo de perto e o cara esta longe),
     * afrouxa a distancia. Devolve -1 so se nao houver nenhum pronto.
     */
    public static int escolher(List<Candidato> cs, double distancia, Perfil p, String ultimo, double sorteio) {
        if (cs == null || cs.isEmpty()) {
            return -1;
        }
        double total = 0;
        double[] w = new double[cs.size()];
        for (int i = 0; i < cs.size(); i++) {
            total += (w[i] = peso(cs.get(i), distancia, p, ultimo, false));
        }
        // The second pass overwrites every weight, not just the zero ones.
        if (total <= 0) { // nada na faixa atual: afrouxa a distancia
            for (int i = 0; i < cs.size(); i++) {
                total += (w[i] = peso(cs.get(i), distancia, p, ultimo, true));
            }
            if (total <= 0) {
                return -1; // nem vestigio -> nada pronto
            }
        }
        // The draw is capped below 1 so the target stays under total. For example, weights [1,3]
        // with draw 0.5 give target 2, and 2 - 1 - 3 < 0 picks index 1.
        double alvo = Math.max(0.0, Math.min(0.999999, sorteio)) * total;
        for (int i = 0; i < w.length; i++) {
            alvo -= w[i];
            // The weight check keeps a zero-weight candidate from ever being returned.
            if (alvo < 0 && w[i] > 0) {
                return i;
            }
        }
        // Floating-point rounding can leave the target just above 0 after the last subtraction. In
        // that case the last candidate with positive weight is chosen.
        for (int i = w.length - 1; i >= 0; i--) {
            if (w[i] > 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Leitor do estilo do jogador: acumula, numa janela deslizante, distancia/ar/guarda
     * amostradas, acertos e esquivas, e entrega o {@link Perfil} que guia a IA pras
     * etiquetas anti_*. Determinista (recebe o tempo por parametro). Tudo limitado.
     */
    public static final class Leitor {
        private record Amostra(long t, double dist, boolean ar, boolean guarda) {}
        private record Acerto(long t, boolean ki) {}

        private final ArrayDeque<Amostra> amostras = new ArrayDeque<>();
        private final ArrayDeque<Acerto> acertos = new ArrayDeque<>();
        private final ArrayDeque<Long> esquivas = new ArrayDeque<>();
        private final long janela;

        /** @param janelaTicks por quanto tempo o leitor "lembra" (minimo 20) */
        public Leitor(long janelaTicks) {
            // Windows under 20 ticks are raised to 20.
            this.janela = Math.max(20, janelaTicks);
        }

        /** amostra a posicao: distancia ate o cara, se esta no ar, se guarda */
        public void amostrar(long agora, double dist, boolean noAr, boolean guardando) {
            amostras.addLast(new Amostra(agora, dist, noAr, guardando));
            podar(agora);
        }

        /** cada acerto: {@code ki} true = energia, false = corpo */
        public void acerto(long agora, boolean ki) {
            acertos.addLast(new Acerto(agora, ki));
            podar(agora);
        }

        /** uma esquiva do jogador */
        public void esquiva(long agora) {
            esquivas.addLast(agora);
            podar(agora);
        }

        /**
         * Pruning only looks at the head of each queue, so the times passed in must not decrease.
         * An entry exactly janela old is kept. Samples and hits are also capped at the newest
         * 2000, while dodges are bounded only by time.
         */
        private void podar(long agora) {
            while (!amostras.isEmpty() && agora - amostras.peekFirst().t() > janela) amostras.removeFirst();
            while (!acertos.isEmpty() && agora - acertos.peekFirst().t() > janela) acertos.removeFirst();
            while (!esquivas.isEmpty() && agora - esquivas.peekFirst() > janela) esquivas.removeFirst();
            while (amostras.size() > 2000) amostras.removeFirst(); // teto, nao cresce sem fim
            while (acertos.size() > 2000) acertos.removeFirst();
        }

        /** snapshot atual (neutro quando nao ha amostra) */
        public Perfil perfil(long agora) {
            // Without position samples the profile stays neutral even if hits or dodges were
            // recorded. With no hits, fracaoKi keeps the neutral 0.3.
            podar(agora);
            if (amostras.isEmpty()) {
                return Perfil.NEUTRO;
            }
            double d = 0;
            int ar = 0, gu = 0;
            for (Amostra a : amostras) {
                d += a.dist();
                if (a.ar()) ar++;
                if (a.guarda()) gu++;
            }
            int ki = 0;
            for (Acerto a : acertos) if (a.ki()) ki++;
            double fKi = acertos.isEmpty() ? Perfil.NEUTRO.fracaoKi() : (double) ki / acertos.size();
            int n = amostras.size();
            return new Perfil(fKi, d / n, (double) ar / n, (double) gu / n, esquivas.size());
        }
    }
}
