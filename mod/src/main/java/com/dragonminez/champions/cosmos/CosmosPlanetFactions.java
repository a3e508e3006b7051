/*
 * Generates a planet's factions and their camps from the seed, and caches each result. compute
 * keeps the styles whose palette list holds the climate's fauna palette and picks up to two of
 * them. For each style it makes up to 40 tries for camp spots inside one angular sector. A spot is
 * kept only if livre finds it clear of the origin, the covil and ninho marks and earlier camps,
 * and seco finds flat dry ground around it. Terrain comes from CosmosVariedTerrain.sample, and
 * positions are wrapped to the planet period.
 */
package com.dragonminez.champions.cosmos;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class CosmosPlanetFactions {
    public enum Estilo {

        ESCAMOSA("reptiliano", "ALIEN", "DESERT", "VOLCANIC", "ROCKY", "OCEAN"),

        COLMEIA("insetoide", "ALIEN", "DESERT", "VOLCANIC", "CRYSTALLINE", "ROCKY"),

        HORDA("brutamontes", "ROCKY", "VOLCANIC", "ICE", "DESERT", "LUNAR"),

        CIRCULO("cabecudo", "ALIEN", "CRYSTALLINE", "LUNAR", "ICE", "OCEAN");

        public final String especie;
        /**
         * The fauna palette names this style may appear on, compared to
         * CosmosPlanetClimate.faunaPalette.
         */
        final String[] paletas;

        Estilo(String especie, String... paletas) {
            this.especie = especie;
            this.paletas = paletas;
        }

        public boolean viveEm(String paleta) {
            for (String p : paletas) if (p.equals(paleta)) return true;
            return false;
        }
    }

    /**
     * chao is the sampled ground height at the camp; faccao is the loop index f of the faction
     * that owns it.
     */
    public record Acampamento(int x, int z, int chao, int faccao) {}

    public record Faccao(int indice, Estilo estilo, int cor, long semente, List<Acampamento> acampamentos) {}

    /**
     * Only whether versao is 9 or more is stored, so every version below 9 shares one entry,
     * filled by whichever versao computed it first.
     */
    private record Chave(long seed, CosmosPlanetClimate clima, int radius, boolean v9) {}

    private static final ConcurrentHashMap<Chave, List<Faccao>> CACHE = new ConcurrentHashMap<>();

    private CosmosPlanetFactions() {
    }

    public static List<Faccao> of(long seed, CosmosPlanetClimate clima, int radius) {
        // Calls without a version use 8.
        return of(seed, clima, radius, 8);
    }

    public static List<Faccao> of(long seed, CosmosPlanetClimate clima, int radius, int versao) {
        // Once the cache holds more than 512 entries it is emptied whole, not trimmed entry by
        // entry.
        if (CACHE.size() > 512) CACHE.clear();
        boolean v9 = versao >= 9;
        return CACHE.computeIfAbsent(new Chave(seed, clima, radius, v9),
                k -> compute(seed, clima, radius, versao));
    }

    private static List<Faccao> compute(long seed, CosmosPlanetClimate clima, int radius, int versao) {
        if (clima == CosmosPlanetClimate.GAS) return List.of();
        List<Estilo> possiveis = new ArrayList<>();
        for (Estilo e : Estilo.values()) if (e.viveEm(clima.faunaPalette)) possiveis.add(e);
        double roll = CosmosPlanetClimate.unit(seed, 64192L);
        // A roll below 0.20 gives no factions, below 0.70 gives one, and above that gives two when
        // at least two styles fit; e.g. the ICE palette fits HORDA and CIRCULO, so a roll of 0.8
        // gives two.
        int quantas = possiveis.isEmpty() ? 0 : roll < 0.20 ? 0 : (roll < 0.70 ? 1 : Math.min(2, possiveis.size()));

        int period = CosmosPlanetTerrain.period(radius);
        CosmosVariedPlan.Marco covil = CosmosVariedPlan.covil(seed, clima, radius, versao);
        CosmosVariedPlan.Marco ninho = CosmosVariedPlan.ninho(seed, clima, radius, versao);
        List<int[]> ocupados = new ArrayList<>();
        // Each entry is {x, z, minimum distance}: 80 around the origin, 60 around the covil, 50
        // around the ninho, and 70 around each accepted camp.
        ocupados.add(new int[]{0, 0, 80});
        if (covil != null) ocupados.add(new int[]{covil.x(), covil.z(), 60});
        if (ninho != null) ocupados.add(new int[]{ninho.x(), ninho.z(), 50});

        List<Faccao> faccoes = new ArrayList<>();
        for (int f = 0; f < quantas; f++) {
            // Removing the style draws without replacement, so two factions never share a style.
            Estilo estilo = possiveis.remove(
                    (int) (CosmosPlanetClimate.unit(seed, 64193L + f) * possiveis.size()));
            int cor = (int) (CosmosPlanetClimate.unit(seed, 64194L + f) * 9);
            // cor falls in 0..8, and campos asks for 1 to 3 camps.
            int campos = 1 + (int) (CosmosPlanetClimate.unit(seed, 64195L + f) * 3);
            List<Acampamento> lista = new ArrayList<>();
            double regiao = CosmosPlanetClimate.unit(seed, 64196L + f) * Math.PI * 2;
            for (int attempt = 0; attempt < 40 && lista.size() < campos; attempt++) {
                // Angles stay within ±0.8 rad of the faction's region angle, and distances run
                // from 18% to 44% of the period, so a faction's camps cluster in one sector.
                double ang = regiao + (CosmosPlanetClimate.unit(seed, 64256L + f * 64L + attempt) - 0.5) * 1.6;
                double dist = period * (0.18 + 0.26 * CosmosPlanetClimate.unit(seed, 64512L + f * 64L + attempt));
                int x = (int) CosmosPlanetTerrain.wrap(Math.cos(ang) * dist, period);
                int z = (int) CosmosPlanetTerrain.wrap(Math.sin(ang) * dist, period);
                if (livre(x, z, ocupados, period) && seco(seed, clima, radius, x, z, versao)) {
                    int chao = CosmosVariedTerrain.sample(seed, clima, x, z, radius, versao).altura();
                    lista.add(new Acampamento(x, z, chao, f));
                    ocupados.add(new int[]{x, z, 70});
                }
            }
            if (!lista.isEmpty()) {
                // Factions that placed no camp are dropped, so indice can skip values; because *
                // binds first, semente is seed xor (99540908 * (f + 1)).
                faccoes.add(new Faccao(f, estilo, cor, seed ^ 99540908L * (f + 1), List.copyOf(lista)));
            }
        }
        return List.copyOf(faccoes);
    }

    private static boolean livre(int x, int z, List<int[]> ocupados, int period) {
        for (int[] o : ocupados) {
            // The x and z differences pass through CosmosPlanetTerrain.wrap before hypot; a spot
            // closer than any entry's radius is rejected.
            if (Math.hypot(CosmosPlanetTerrain.wrap(x - o[0], period), CosmosPlanetTerrain.wrap(z - o[1], period)) < o[2]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Samples 24 points, on rings of radius 6 and 12 at 30° steps; any wet point, or any height
     * more than 4 from the centre, fails the spot, and the centre itself must be dry.
     */
    private static boolean seco(long seed, CosmosPlanetClimate clima, int radius, int x, int z, int versao) {
        int centro = CosmosVariedTerrain.sample(seed, clima, x, z, radius, versao).altura();
        for (int a = 0; a < 12; a++) {
            for (int r : new int[]{6, 12}) {
                double ang = a * Math.PI / 6;
                CosmosVariedTerrain.Coluna c = CosmosVariedTerrain.sample(seed, clima,
                        (int) (x + Math.cos(ang) * r), (int) (z + Math.sin(ang) * r), radius, versao);
                if (c.molhada() || Math.abs(c.altura() - centro) > 4) return false;
            }
        }
        return !CosmosVariedTerrain.sample(seed, clima, x, z, radius, versao).molhada();
    }
}
