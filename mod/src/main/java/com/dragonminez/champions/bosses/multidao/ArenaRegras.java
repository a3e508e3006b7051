package com.dragonminez.champions.bosses.multidao;

import com.dragonminez.champions.bosses.comum.BossVisao;

import java.util.Set;

/** Decisoes puras do modo de arena: em que fase o corte vale e quando o orcamento encolhe. */
public final class ArenaRegras {

    private ArenaRegras() {}

    /** Identificador do efeito de arena. */
    public static final String FX_ID = "multidao";

    /** Orcamento de efeitos da arena. */
    public static final class Orcamento {
        public int completos;
        public int leves;
        public int auras;
        public int quadro;
        public double particulasPorSeg;
        public double particulasRajada;
        public double sonsPorSeg;
        public double sonsRajada;

        public Orcamento() {}

        public Orcamento(int completos, int leves, int auras, int quadro,
                double particulasPorSeg, double particulasRajada,
                double sonsPorSeg, double sonsRajada) {
            this.completos = completos;
            this.leves = leves;
            this.auras = auras;
            this.quadro = quadro;
            this.particulasPorSeg = particulasPorSeg;
            this.particulasRajada = particulasRajada;
            this.sonsPorSeg = sonsPorSeg;
            this.sonsRajada = sonsRajada;
        }

        /** Copia com cada campo preso aos seus limites. */
        public Orcamento saneado() {
            // Only completos has a floor of 1; leves and auras may drop to 0. A quadro of 10 comes
            // back as 25.
            return new Orcamento(
                    Math.max(1, Math.min(100, completos)),
                    Math.max(0, Math.min(100, leves)),
                    Math.max(0, Math.min(100, auras)),
                    Math.max(25, Math.min(5000, quadro)),
                    Math.max(10, Math.min(100000, particulasPorSeg)),
                    Math.max(10, Math.min(100000, particulasRajada)),
                    Math.max(1, Math.min(1000, sonsPorSeg)),
                    Math.max(1, Math.min(1000, sonsRajada)));
        }
    }

    /** Orcamento normal. */
    public static Orcamento normal() {
        return new Orcamento(12, 8, 4, 300, 1500, 300, 16, 16);
    }

    /** Orcamento reduzido. */
    public static Orcamento reduzido() {
        return new Orcamento(8, 4, 2, 150, 750, 150, 8, 8);
    }

    /** Ajustes da arena; os campos podem ficar nulos. */
    public static final class Ajuste {
        public Integer limiarReduzido;
        public Double pertoBlocos;
        public Double detalhesBlocos;
        public Double feridasBlocos;
        public Double somProprioBlocos;
        public Double particulaPropriaBlocos;
        public Orcamento normal;
        public Orcamento reduzido;
    }

    /** Fases em que o modo de arena vale. */
    private static final Set<String> FASES = Set.of("queda", "abertura", "luta", "selando", "golpe_conjunto");

    /** Se a fase conta como arena. */
    public static boolean faseDeArena(String fase) {
        // Sets made by Set.of throw on contains(null), so the null check has to come first.
        return fase != null && FASES.contains(fase);
    }

    /** Por quanto tempo um sinal da barra mantem a arena ativa. */
    public static final long BARRA_VALE_MS = 3000;
    /** Folga em blocos somada ao raio da zona. */
    public static final double FOLGA_ZONA = 16.0;

    /** Resultado: se a arena esta ativa e se os efeitos vao reduzidos. */
    public record Decisao(boolean ativa, boolean reduzido) {}

    /**
     * A arena vale quando a barra foi vista ha pouco ou quando a posicao cai na
     * zona de um evento em fase de arena.
     */
    public static Decisao decidir(long agoraMs, long barraMs, String eventoBarra, int lutadoresBarra,
            Iterable<BossVisao> eventos, String dim, double x, double y, double z, int limiar) {
        // Long.MIN_VALUE means the bar was never seen. Testing it first also avoids the overflow
        // of subtracting it. If the bar was seen at 10000 ms, the arena stays on until 12999 ms
        // and turns off at 13000.
        boolean porBarra = barraMs != Long.MIN_VALUE && agoraMs - barraMs < BARRA_VALE_MS;
        BossVisao aqui = null;
        BossVisao daBarra = null;
        if (eventos != null) {
            for (BossVisao v : eventos) {
                // The bar's event is the last id that matches, while aqui keeps the first event
                // whose zone holds the position.
                if (porBarra && v.id != null && v.id.equals(eventoBarra)) daBarra = v;
                if (aqui == null && faseDeArena(v.fase)
                        && dentroDaZona(dim, x, y, z, v.dim, v.x, v.y, v.z, v.raioZona, FOLGA_ZONA)) {
                    aqui = v;
                }
            }
        }
        // After this return, either the bar is recent or aqui is set, so reading aqui.lutadores
        // below cannot hit null. A recent bar with no matching event still counts, as "mundial"
        // with one front and the bar's fighter count.
        if (!porBarra && aqui == null) return new ArenaRegras.Decisao(false, false);
        BossVisao ev = daBarra != null ? daBarra : aqui;
        int lutadores = porBarra ? lutadoresBarra : aqui.lutadores;
        return new ArenaRegras.Decisao(true, CortesRegras.efeitosReduzidos(
                ev == null ? "mundial" : ev.categoria,
                lutadores,
                ev == null ? 1 : ev.frentes,
                limiar));
    }

    /** Som de terceiro: categoria de jogadores, som nao relativo e fora do raio proprio. */
    public static boolean somDeTerceiro(boolean categoriaJogadores, boolean relativo,
            double dist2, double proprio2) {
        // A sound exactly at the own radius already counts as a third party.
        return categoriaJogadores && !relativo && dist2 >= proprio2;
    }

    /** Dentro da esfera da zona, com folga, e na mesma dimensao. */
    public static boolean dentroDaZona(String dimAqui, double x, double y, double z,
            String dimZona, double zx, double zy, double zz, double raio, double folga) {
        if (dimAqui == null || !dimAqui.equals(dimZona)) return false;
        double r = raio + folga;
        double dx = x - zx, dy = y - zy, dz = z - zz;
        // Comparing squared distances skips the square root. A radius of 48 plus the 16-block
        // slack reaches 64 blocks, which is a squared sum of at most 4096.
        return dx * dx + dy * dy + dz * dz <= r * r;
    }
}
