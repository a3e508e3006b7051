package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.fenda.AbismoMapa;

import java.util.ArrayList;
import java.util.List;

/**
 * A regra da coleira pura: zero Forge, zero mundo. Lê o config, decide SE o boss está fora e SE o
 * estado já dura o bastante para virar volta.
 */
public final class ColeiraArenaRegras {

    /**
     * Config section that every key below is read from.
     */
    static final String CHAVE = "coleira";

    private ColeiraArenaRegras() { }

    /** Por que a coleira puxou o boss de volta. */
    public enum Motivo {
        FORA("fora_do_volume"),
        SEM_CHAO("sem_chao"),
        COMANDO("comando");

        public final String id;

        Motivo(String id) {
            this.id = id;
        }
    }

    /** O pedaço lido do config. */
    public static final class Regras {
        public boolean ligado = true;
        public boolean imune = true;
        public boolean volta = true;
        public boolean porBoss = true;
        public boolean log = true;

        public double margemH = 48.0D;
        public double margemBaixo = 16.0D;
        public double margemAlto = 80.0D;
        public double chaoMax = 16.0D;

        public long foraMs = 500L;
        public long semChaoMs = 1000L;
        public long intervaloMs = 2000L;

        public boolean imuneLigado() {
            return ligado && porBoss && imune;
        }

        public boolean voltaLigada() {
            return ligado && porBoss && volta;
        }

        public static Regras ler(String bossId) {
            Regras r = new Regras();
            r.ligado = BossesConfig.logico(CHAVE, "ligado", r.ligado);
            r.imune = BossesConfig.logico(CHAVE, "imune", r.imune);
            r.volta = BossesConfig.logico(CHAVE, "volta", r.volta);
            // A null boss id counts as enabled. The per-boss key is "boss_<id>" and defaults to
            // on.
            r.porBoss = bossId == null || BossesConfig.logico(CHAVE, "boss_" + bossId, true);
            r.log = BossesConfig.logico(CHAVE, "log", r.log);

            r.margemH = limite(BossesConfig.numero(CHAVE, "margemH", r.margemH), 0.0D, 256.0D);
            r.margemBaixo = limite(BossesConfig.numero(CHAVE, "margemBaixo", r.margemBaixo), 0.0D, 128.0D);
            r.margemAlto = limite(BossesConfig.numero(CHAVE, "margemAlto", r.margemAlto), 0.0D, 256.0D);
            r.chaoMax = limite(BossesConfig.numero(CHAVE, "chaoMax", r.chaoMax), 2.0D, 64.0D);

            // The config holds seconds and the rule keeps milliseconds. A foraSeg of 0.75 gives
            // 750 ms. Zero is allowed here, so an out-of-box boss can be due on its first tick.
            r.foraMs = Math.round(limite(BossesConfig.numero(CHAVE, "foraSeg", r.foraMs / 1000.0D), 0.0D, 30.0D)
                    * 1000.0D);
            // The floor is 0.1 s (100 ms), so a single tick without ground never counts as due.
            r.semChaoMs = Math.round(
                    limite(BossesConfig.numero(CHAVE, "semChaoSeg", r.semChaoMs / 1000.0D), 0.1D, 30.0D)
                            * 1000.0D);
            // The floor is 0.5 s, so two returns are always at least 500 ms apart.
            r.intervaloMs = Math
                    .round(limite(BossesConfig.numero(CHAVE, "intervaloSeg", r.intervaloMs / 1000.0D), 0.5D, 60.0D)
                            * 1000.0D);
            return r;
        }
    }

    /** Imunidade barata, sem montar volume nenhum. */
    public static boolean imuneLigado(String bossId) {
        // Must match Regras.imuneLigado, but skips reading the margins and times.
        return BossesConfig.logico(CHAVE, "ligado", true)
                && BossesConfig.logico(CHAVE, "imune", true)
                && (bossId == null || BossesConfig.logico(CHAVE, "boss_" + bossId, true));
    }

    static double limite(double valor, double min, double max) {
        // NaN and infinities fall to min, not max. limite(300, 0, 256) gives 256.
        return Double.isFinite(valor) ? Math.max(min, Math.min(max, valor)) : min;
    }

    /** A caixa onde o boss pode ficar: o bounding box dos marcos, esticado pelas margens. */
    public record Volume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {

        public boolean contem(double x, double y, double z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }

        /** `[x, y, z]` de cada marco → volume. Null se não houver marco nenhum. */
        public static Volume daSala(List<double[]> marcos, double margemH, double margemBaixo, double margemAlto) {
            if (marcos == null) {
                return null;
            }
            // Starting at the infinities lets the first valid mark set both ends of every axis.
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;
            int quantos = 0;
            for (double[] p : marcos) {
                // Malformed or non-finite marks are skipped and do not count toward quantos.
                if (p == null || p.length < 3 || !Double.isFinite(p[0]) || !Double.isFinite(p[1]) || !Double.isFinite(p[2])) {
                    continue;
                }
                minX = Math.min(minX, p[0]);
                minY = Math.min(minY, p[1]);
                minZ = Math.min(minZ, p[2]);
                maxX = Math.max(maxX, p[0]);
                maxY = Math.max(maxY, p[1]);
                maxZ = Math.max(maxZ, p[2]);
                quantos++;
            }
            // A list holding only invalid marks yields null, the same as a null list.
            if (quantos == 0) {
                return null;
            }
            // Negative margins become zero, so the box never shrinks inside the marks. The
            // horizontal margin widens both sides of X and Z. Marks with y from 60 to 70 and
            // margins 16 below and 80 above give y 44 to 150.
            double h = Math.max(0.0D, margemH);
            double b = Math.max(0.0D, margemBaixo);
            double a = Math.max(0.0D, margemAlto);
            return new Volume(minX - h, minY - b, minZ - h, maxX + h, maxY + a, maxZ + h);
        }
    }

    /**
     * Os marcos da luta: as vagas da arena no mapa, o corpo do boss (ou o "padrao"), o centro da
     * praça e o carimbo, se houver.
     */
    public static List<double[]> marcos(AbismoMapa.Dados dados, String bossId, double[] carimbo) {
        List<double[]> marcos = new ArrayList<>();
        if (dados != null) {
            for (AbismoMapa.Ponto v : dados.vagas) {
                marcos.add(new double[]{v.x(), v.y(), v.z()});
            }
            // If the map holds the boss id with a null value, corpo is null and "padrao" is not
            // tried.
            AbismoMapa.Ponto corpo = bossId != null && dados.corpos.containsKey(bossId)
                    ? dados.corpos.get(bossId) : dados.corpos.get("padrao");
            if (corpo != null) {
                marcos.add(new double[]{corpo.x(), corpo.y(), corpo.z()});
            }
            AbismoMapa.Ponto praca = dados.pontos.get("centro_praca");
            if (praca != null) {
                marcos.add(new double[]{praca.x(), praca.y(), praca.z()});
            }
        }
        if (carimbo != null && carimbo.length >= 3) {
            // Added by reference, not copied. Only its first three entries are read.
            marcos.add(carimbo);
        }
        return marcos;
    }

    public static Volume volume(List<double[]> marcos, Regras regras) {
        return Volume.daSala(marcos, regras.margemH, regras.margemBaixo, regras.margemAlto);
    }

    /**
     * O maior desnível que ainda conta como "chão" sob o boss. Com um chão de arena esperado, a
     * sonda não fica mais curta que ele mais 8 blocos.
     */
    public static double chaoMax(Regras regras, double chaoArenaEsperado) {
        if (Double.isFinite(chaoArenaEsperado) && chaoArenaEsperado > 0.0D) {
            // With an expected ground of 12 and chaoMax 16, this returns max(16, 20) = 20.
            return Math.max(regras.chaoMax, chaoArenaEsperado + 8.0D);
        }
        return regras.chaoMax;
    }

    /**
     * Os contadores que evitam a volta por medo: um tique fora do lugar não puxa ninguém, e a
     * puxada seguinte precisa de estado permanente e de um intervalo desde a última volta.
     */
    public static final class Estado {

        long foraDesde = -1L;
        long semChaoDesde = -1L;
        /**
         * A quarter of MIN_VALUE keeps agora - ultimaVolta from overflowing. It also puts the
         * first call already past the interval.
         */
        long ultimaVolta = Long.MIN_VALUE / 4L;

        /** Avança um tique e devolve o motivo da volta se ela neste ponto deve acontecer. */
        public Motivo passo(boolean dentro, boolean comChao, long agora, Regras regras) {
            // -1 means not counting. The start time is set on the first tick out and kept while
            // the boss stays out.
            foraDesde = dentro ? -1L : (foraDesde < 0L ? agora : foraDesde);
            semChaoDesde = comChao ? -1L : (semChaoDesde < 0L ? agora : semChaoDesde);

            // The counters above still advance during the interval. A boss out the whole time
            // returns as soon as the interval ends.
            if (agora - ultimaVolta < regras.intervaloMs) {
                return null;
            }
            Motivo motivo = null;
            // When both are due, FORA wins.
            if (foraDesde >= 0L && agora - foraDesde >= regras.foraMs) {
                motivo = Motivo.FORA;
            } else if (semChaoDesde >= 0L && agora - semChaoDesde >= regras.semChaoMs) {
                motivo = Motivo.SEM_CHAO;
            }
            if (motivo != null) {
                // Resets both counters, so the next return needs a fresh, full wait.
                voltou(agora);
            }
            return motivo;
        }

        /** O boss voltou (por qualquer caminho): zera o medo e abre o intervalo. */
        public void voltou(long agora) {
            ultimaVolta = agora;
            foraDesde = -1L;
            semChaoDesde = -1L;
        }

        /** Zera os contadores sem mexer no intervalo. */
        public void zerar() {
            foraDesde = -1L;
            semChaoDesde = -1L;
        }

        public long foraHaMs(long agora) {
            // Zero while not counting, never negative for a started count.
            return foraDesde < 0L ? 0L : agora - foraDesde;
        }

        public long semChaoHaMs(long agora) {
            return semChaoDesde < 0L ? 0L : agora - semChaoDesde;
        }
    }
}
