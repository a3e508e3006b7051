package com.dragonminez.champions.mundo.herdeiro.cena;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Roteiro puro da cena de nomeação do Herdeiro: tempos, gestos, sons, falas, curvas da tela e
 * planos de câmera — sem o mod nem o mundo. O servidor usa a duração; o cliente toca o resto.
 *
 * <p>Coordenadas locais do {@link Palco}: {x lateral em blocos, y altura em blocos a partir dos pés
 * do jogador, z fração da distância jogador→deus (0 = jogador, 1 = deus)}.</p>
 */
public final class NomeacaoRoteiro {

    private NomeacaoRoteiro() {}

    /** Um clipe de animação num instante (s). */
    public record Gesto(double t, String clip, boolean laco, int transicao) {}

    /** Um som curto num instante (s). */
    public record Som(double t, String id, double volume, double tom) {}

    /** Uma legenda do deus entre t0 e t1 (s). */
    public record Fala(double t0, double t1, String chave) {}

    /** A faixa da cena: trecho de..ate (s), fades em ticks e volume. */
    public record Musica(String faixa, double de, double ate, int fadeInTicks, int fadeOutTicks, double volume) {}

    /** O caminho normalizado ("hakaishin", "anjo", "kaioshin") de um id, chave de cadeira ou deus; "" se nenhum. */
    public static String caminho(String id) {
        if (id == null) return "";
        String s = id.trim().toLowerCase(Locale.ROOT);
        // chaves de cadeira vêm como "universo:caminho"
        int dois = s.lastIndexOf(':');
        if (dois >= 0) s = s.substring(dois + 1);
        return switch (s) {
            case "hakaishin", "hakai", "destruicao", "beerus" -> "hakaishin";
            case "anjo", "angelical", "whis" -> "anjo";
            case "kaioshin", "kai", "shin" -> "kaioshin";
            default -> "";
        };
    }

    /** Altura do corpo do deus de cada caminho. */
    public static double alturaDeus(String caminho) {
        return switch (caminho(caminho)) {
            case "anjo" -> 2.1;
            case "hakaishin" -> 1.9;
            default -> 1.7;
        };
    }

    /** Cor do caminho (RGB). */
    public static int cor(String caminho) {
        return switch (caminho(caminho)) {
            case "hakaishin" -> 0xB45CFF;
            case "anjo" -> 0x8FD8FF;
            default -> 0xFFD66B;
        };
    }

    /** Tom escuro do caminho para a vinheta (RGB). */
    public static int corEscura(String caminho) {
        return switch (caminho(caminho)) {
            case "hakaishin" -> 0x12041E;
            case "anjo" -> 0x04121C;
            default -> 0x1A1004;
        };
    }

    /** Curva suave 0→1 entre a e b. */
    public static double ss(double a, double b, double t) {
        if (b <= a) return t >= b ? 1.0 : 0.0;
        double x = Math.max(0.0, Math.min(1.0, (t - a) / (b - a)));
        return x * x * (3.0 - 2.0 * x);
    }

    /** Um pixel da pele em blocos, para um corpo de altura h (32 px de altura). */
    public static double pxJogador(double h) {
        return h / 32.0;
    }

    /** Uma cena montada. */
    public static final class Cena {
        public final String caminho;
        public final boolean curta;
        public final boolean temPeca;
        /** Duração total (s). */
        public final double dur;
        /** Chegada do deus (s). */
        public final double tChegada;
        /** O corte: a nomeação propriamente dita (s). */
        public final double tc;
        /** Silêncio antes do corte (s). */
        public final double tVacuo;
        /** A peça nasce (s). */
        public final double tNasce;
        /** A luz assenta no jogador (s). */
        public final double tAssenta;
        public final List<Gesto> jogador = new ArrayList<>();
        public final List<Gesto> deus = new ArrayList<>();
        public final List<Som> sons = new ArrayList<>();
        public final List<Fala> falas = new ArrayList<>();
        public final Musica musica;

        Cena(String caminho, boolean curta, boolean temPeca) {
            this.caminho = caminho;
            this.curta = curta;
            this.temPeca = temPeca;
            this.tChegada = curta ? 0.0 : 0.8;
            this.tc = curta ? 3.0 : 8.0;
            this.tVacuo = tc - (curta ? 0.5 : 0.9);
            this.tNasce = tc + 0.35;
            this.tAssenta = tc + 1.2;
            this.dur = (curta ? 6.5 : 12.5) + (temPeca ? 1.0 : 0.0);
            this.musica = new Musica("dragonminez:herdeiro_nomeacao_" + caminho, 0.0, dur + 1.0,
                    curta ? 10 : 30, 40, 0.8);
        }

        /** O deus aparece na chegada (a curta já começa com ele). */
        public boolean deusVisivel(double t) {
            return curta || t >= tChegada + 0.2;
        }

        /** Quanto o deus flutua acima do chão (s). */
        public double deusAcima(double t) {
            double base = "anjo".equals(caminho) ? 0.12 + 0.04 * Math.sin(t * 2.0) : 0.0;
            // no corte o deus se ergue um pouco
            return base + 0.25 * ss(tc - 0.4, tc, t) * (1.0 - ss(tAssenta, tAssenta + 1.0, t));
        }

        /** Peso da cena sobre a tela (0..1): esconde o HUD acima de quase zero. */
        public double peso(double t) {
            return ss(0.0, 0.4, t) * (1.0 - ss(dur - 0.5, dur, t));
        }

        /** Barras de cinema (0..1). */
        public double barras(double t) {
            return peso(t);
        }

        /** Escurecimento das bordas (0..1), mais forte no silêncio antes do corte. */
        public double vinheta(double t) {
            return 0.35 * peso(t) + 0.4 * ss(tVacuo, tc, t) * (1.0 - ss(tc, tc + 0.6, t));
        }

        /** Clarão do corte (0..1). */
        public double clarao(double t) {
            return ss(tc - 0.05, tc, t) * (1.0 - ss(tc + 0.05, tc + 0.7, t));
        }

        /** Intensidade da luz no chão (0..1). */
        public double luz(double t) {
            return ss(tChegada, tChegada + 1.0, t) * (0.6 + 0.4 * ss(tVacuo, tc, t)) * (1.0 - ss(dur - 1.0, dur, t));
        }

        /** Tinta do letreiro (0..1). */
        public double letreiro(double t) {
            double ini = tc + 0.6;
            return ss(ini, ini + 0.4, t) * (1.0 - ss(dur - 1.2, dur - 0.5, t));
        }

        /** Soco do título ao entrar: escala extra que decai. */
        public double socoTitulo(double t) {
            double ini = tc + 0.6;
            if (t < ini) return 0.0;
            return 0.35 * Math.exp(-(t - ini) * 6.0);
        }

        /** A legenda em curso; null entre falas. */
        public Fala fala(double t) {
            for (Fala f : falas) {
                if (t >= f.t0() && t < f.t1()) return f;
            }
            return null;
        }
    }

    /** Monta a cena do caminho; null se o caminho não é conhecido. */
    public static Cena de(String caminhoId, boolean curta, boolean temPeca) {
        String cam = caminho(caminhoId);
        if (cam.isEmpty()) return null;
        Cena c = new Cena(cam, curta, temPeca);
        String[] g = switch (cam) {
            case "anjo" -> new String[]{"talk_1", "staff_tap", "delight"};
            case "hakaishin" -> new String[]{"talk_arms_crossed", "talk_point", "talk_dismiss"};
            default -> new String[]{"bf.buu2.shin_vivo", "ki_barrier", "grab_ki"};
        };
        boolean lacoFala = !"hakaishin".equals(cam);
        String chave = "herdeiro.cena.fala." + cam + ".";
        if (curta) {
            c.deus.add(new Gesto(0.3, g[0], lacoFala, 6));
            c.deus.add(new Gesto(c.tc - 0.4, g[1], false, 4));
            c.deus.add(new Gesto(c.tc + 0.8, g[2], false, 6));
            c.falas.add(new Fala(0.6, c.tc - 0.3, chave + "curta"));
        } else {
            c.deus.add(new Gesto(c.tChegada + 0.4, g[0], lacoFala, 8));
            c.deus.add(new Gesto(c.tc - 0.6, g[1], false, 4));
            c.deus.add(new Gesto(c.tc + 1.0, g[2], false, 6));
            c.falas.add(new Fala(2.0, 4.6, chave + "1"));
            c.falas.add(new Fala(4.8, c.tVacuo, chave + "2"));
            c.falas.add(new Fala(c.tc + 1.6, Math.min(c.dur - 1.0, c.tc + 3.8), chave + "3"));
            c.sons.add(new Som(c.tChegada, "dragonminez:champions_fall_whoosh", 0.7, 0.8));
        }
        c.jogador.add(new Gesto(c.tc - 0.1, "combat.per_eco", false, 3));
        c.jogador.add(new Gesto(c.tc + 1.4, "dsv.levanta", false, 6));
        c.sons.add(new Som(c.tc, "dragonminez:champions_ground_impact", 1.0, 0.7));
        if (temPeca) c.sons.add(new Som(c.tNasce, "dragonminez:ki_explosion_impact", 0.6, 1.3));
        c.sons.sort((a, b) -> Double.compare(a.t(), b.t()));
        return c;
    }

    /** Ponto da luz (local): sobe do chão do jogador e para acima da cabeça. */
    public static double[] pontoLuz(Cena c, double hJ, double t) {
        double sobe = ss(c.tVacuo, c.tc, t);
        double desce = c.temPeca ? ss(c.tNasce, c.tAssenta, t) : ss(c.tc, c.tAssenta, t);
        double y = hJ * (0.2 + 1.0 * sobe - 0.45 * desce);
        // começa perto do deus e vem até o jogador
        double z = 0.6 * (1.0 - ss(c.tChegada, c.tc, t));
        return new double[]{0.0, y, z};
    }

    /** Mão do deus (local), erguida em direção ao jogador até o corte. */
    public static double[] maoDeus(String caminho, double hD, double t, double tc) {
        double ergue = ss(tc - 0.8, tc - 0.2, t) * (1.0 - ss(tc + 0.6, tc + 1.4, t));
        double lado = "anjo".equals(caminho(caminho)) ? -0.35 : 0.35;
        return new double[]{lado, hD * (0.55 + 0.3 * ergue), 1.0 - 0.12 - 0.1 * ergue};
    }

    /** Inclinação do disco da peça (graus): em pé até nascer, deita ao assentar. */
    public static double inclinacaoPeca(Cena c, double t) {
        return 90.0 * ss(c.tNasce, c.tAssenta, t);
    }

    /**
     * Plano da câmera no instante t: {olho x,y,z, foco x,y,z, fov, corte, peso, tremor}; null fora da
     * cena.
     */
    public static double[] camera(Cena c, Palco p, double t) {
        if (c == null || p == null || t < 0 || t > c.dur) return null;
        double peso = ss(0.0, 0.5, t) * (1.0 - ss(c.dur - 0.6, c.dur, t));
        double[] olho;
        double[] foco;
        int corte;
        double fov;
        if (!c.curta && t < c.tChegada + 1.5) {
            // abertura: atrás e acima do jogador, olhando o deus
            olho = p.mundo(new double[]{1.2, p.hJ + 1.4, -0.9});
            foco = p.mundo(new double[]{0.0, p.hD * 0.7, 1.0});
            corte = 0;
            fov = 70;
        } else if (t < c.tVacuo) {
            // sobre o ombro: o deus falando
            olho = p.mundo(new double[]{0.7, p.hJ * 0.95, -0.25});
            foco = p.mundo(new double[]{0.0, p.hD * 0.85, 1.0});
            corte = 1;
            fov = 55;
        } else if (t < c.tc + 1.0) {
            // o corte: de frente para o jogador
            olho = p.mundo(new double[]{-0.4, p.hJ * 0.9, 0.45});
            foco = p.mundo(new double[]{0.0, p.hJ * 0.8, 0.0});
            corte = 2;
            fov = 50 - 8 * ss(c.tVacuo, c.tc, t);
        } else {
            // órbita lenta ao redor dos dois
            double a = (t - c.tc - 1.0) * 0.25;
            olho = p.mundo(new double[]{2.6 * Math.cos(a), p.hJ + 0.8, 0.5 + 0.9 * Math.sin(a)});
            foco = p.mundo(new double[]{0.0, p.hJ * 0.7, 0.5});
            corte = 3;
            fov = 65;
        }
        double tremor = 0.6 * ss(c.tc - 0.02, c.tc, t) * (1.0 - ss(c.tc, c.tc + 0.5, t));
        return new double[]{olho[0], olho[1], olho[2], foco[0], foco[1], foco[2], fov, corte, peso, tremor};
    }

    /** O palco: jogador e deus no mundo e a base local entre eles. */
    public static final class Palco {
        /** Pés do jogador. */
        public final double gx, gy, gz;
        /** Pés do deus. */
        public final double dx, dy, dz;
        /** Centro da cena (os pés do jogador). */
        public final double px, py, pz;
        /** Alturas do jogador e do deus. */
        public final double hJ, hD;
        /** Direção horizontal jogador→deus (u) e o lado (s). */
        public final double ux, uz, sx, sz;
        /** Distância horizontal jogador→deus. */
        public final double dist;

        public Palco(double gx, double gy, double gz, double dx, double dy, double dz, double hJ, double hD) {
            this.gx = gx;
            this.gy = gy;
            this.gz = gz;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.px = gx;
            this.py = gy;
            this.pz = gz;
            this.hJ = hJ;
            this.hD = hD;
            double ex = dx - gx;
            double ez = dz - gz;
            double d = Math.sqrt(ex * ex + ez * ez);
            this.dist = d;
            // deus em cima do jogador: a base olha para +z
            this.ux = d < 1.0E-4 ? 0.0 : ex / d;
            this.uz = d < 1.0E-4 ? 1.0 : ez / d;
            this.sx = -this.uz;
            this.sz = this.ux;
        }

        /** Local → mundo. */
        public double[] mundo(double[] l) {
            double frente = l[2] * dist;
            return new double[]{gx + sx * l[0] + ux * frente, gy + l[1], gz + sz * l[0] + uz * frente};
        }

        /** Yaw (graus) do deus olhando o jogador. */
        public float yawDeus() {
            return yaw(dx, dz, gx, gz);
        }

        /** Yaw (graus) do jogador olhando o deus. */
        public float yawJogador() {
            return yaw(gx, gz, dx, dz);
        }

        /** Yaw do Minecraft (0 = +z) de (x, z) olhando (xAlvo, zAlvo). */
        public static float yaw(double x, double z, double xAlvo, double zAlvo) {
            return (float) Math.toDegrees(Math.atan2(-(xAlvo - x), zAlvo - z));
        }
    }
}
