/*
 * Builds the resource deposits a planet yields from its seed, climate and a richness score.
 * jazidas() clamps richness to 0..100 and chooses how many kinds to produce. It then draws that
 * many sources from the climate's weighted table without replacement. Each source's weight tier
 * sets the amount per cycle, the cycle length in ticks and the capacity. themeKey() forms a
 * lowercase key from the climate name.
 */
package com.dragonminez.champions.cosmos;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CosmosPlanetMining {

    /**
     * One deposit: item id, units per cycle, cycle length in ticks and capacity, all computed in
     * jazidas().
     */
    public record Jazida(String item, long amount, int cycleTicks, long capacity) {}

    private CosmosPlanetMining() {}

    public static String themeKey(CosmosPlanetClimate clima) {
        // Locale.ROOT keeps the lowercase climate name independent of the default locale.
        return "dragonminez.cosmos.climate." + clima.name().toLowerCase(Locale.ROOT);
    }

    public static List<Jazida> jazidas(long seed, CosmosPlanetClimate clima, int richness) {
        int rich = Math.max(0, Math.min(100, richness));
        List<Fonte> fontes = new ArrayList<>(fontes(clima));
        if (fontes.isEmpty()) return List.of();

        // Yields between 2 and 5 kinds, never more than the sources available. At richness 100 the
        // draw is scaled by 4.5, so u = 0.5 gives 2 + 2 = 4 kinds; at richness 0 and u below 1 it
        // gives 2 or 3.
        int kinds = Math.min(Math.min(5, fontes.size()),
            2 + (int) Math.floor(CosmosPlanetClimate.unit(seed, 41242L) * (2.0 + rich / 40.0)));

        List<Jazida> out = new ArrayList<>();
        for (int k = 0; k < kinds; k++) {
            // Weighted pick without replacement
            double total = 0;
            for (Fonte f : fontes) total += f.weight();
            double pick = CosmosPlanetClimate.unit(seed, 41243 + k) * total;
            // The last source is the fallback if rounding leaves pick at or above zero after every
            // weight has been subtracted.
            Fonte chosen = fontes.get(fontes.size() - 1);
            for (Fonte f : fontes) {
                pick -= f.weight();
                if (pick < 0) { chosen = f; break; }
            }
            // Removing the chosen source stops the same item from appearing twice and shrinks the
            // total for the next draw.
            fontes.remove(chosen);

            double r1 = CosmosPlanetClimate.unit(seed, 41258 + k);
            double r2 = CosmosPlanetClimate.unit(seed, 41259 + k);

            // Abundance rises from 0.60 at richness 0 to 1.80 at richness 100, while the cycle
            // multiplier below falls from 1.30 to 0.70.
            double abundance = 0.60 + (rich / 100.0) * 1.20;
            long amount;
            double cycleSeconds;
            // Sources weighing 5 or more give 2 to 4 units every 60 to 120 s; those from 1.5 give
            // 1 to 3 units every 150 to 300 s; rarer sources give 1 unit every 600 to 1200 s.
            if (chosen.weight() >= 5) { amount = 2 + (long) (r1 * 3); cycleSeconds = 60 + r2 * 60; }
            else if (chosen.weight() >= 1.5) { amount = 1 + (long) (r1 * 3); cycleSeconds = 150 + r2 * 150; }
            else { amount = 1; cycleSeconds = 600 + r2 * 600; }

            amount = Math.max(1, Math.round(amount * abundance));
            cycleSeconds *= (1.30 - (rich / 100.0) * 0.60);
            int cycleTicks = (int) Math.max(20, Math.round(cycleSeconds * 20));

            // Capacity is the output over 576,000 ticks, clamped to 16..512. Coal at richness 50
            // with r1 = r2 = 0.5 gives round(3 × 1.2) = 4 units per 1800 ticks, so 4 × 320 = 1280,
            // which is clamped to 512.
            long capacity = Math.max(16, Math.min(512, Math.round(amount * (576_000.0 / cycleTicks))));

            out.add(new Jazida(chosen.item(), amount, cycleTicks, capacity));
        }
        return List.copyOf(out);
    }

    private static List<Fonte> fontes(CosmosPlanetClimate clima) {
        return switch (clima) {
            case TEMPERATE -> List.of(f("minecraft:coal", 8), f("minecraft:raw_iron", 7), f("minecraft:raw_copper", 5),
                f("minecraft:raw_gold", 2), f("minecraft:lapis_lazuli", 2), f("minecraft:redstone", 2),
                f("minecraft:diamond", 0.8), f("minecraft:emerald", 0.6));
            case ARID -> List.of(f("minecraft:raw_gold", 5), f("minecraft:raw_copper", 6), f("minecraft:redstone", 3),
                f("minecraft:raw_iron", 3), f("minecraft:emerald", 0.8));
            case FROZEN -> List.of(f("minecraft:raw_iron", 6), f("minecraft:lapis_lazuli", 4), f("minecraft:coal", 5),
                f("minecraft:diamond", 1.2));
            case VOLCANIC -> List.of(f("dragonminez:gete_debris_ore", 1.4), f("minecraft:raw_gold", 4), f("minecraft:redstone", 4),
                f("minecraft:quartz", 5), f("minecraft:diamond", 1.0), f("minecraft:coal", 5));
            case CRYSTALLINE -> List.of(f("minecraft:diamond", 1.4), f("minecraft:emerald", 1.2), f("minecraft:lapis_lazuli", 5),
                f("minecraft:redstone", 3), f("minecraft:amethyst_shard", 6));
            case OCEANIC -> List.of(f("minecraft:raw_copper", 6), f("minecraft:lapis_lazuli", 4), f("minecraft:emerald", 1),
                f("minecraft:raw_iron", 3), f("minecraft:prismarine_crystals", 5));
            case ALIEN -> List.of(f("dragonminez:kikono_shard", 3), f("minecraft:emerald", 1.2), f("minecraft:raw_copper", 5),
                f("minecraft:redstone", 2));
            case BARREN -> List.of(f("minecraft:raw_iron", 6), f("minecraft:raw_copper", 5), f("dragonminez:gete_debris_ore", 1),
                f("minecraft:raw_gold", 2));
            case LUNAR -> List.of(f("minecraft:raw_iron", 6), f("dragonminez:gete_debris_ore", 1.4), f("minecraft:diamond", 0.9),
                f("minecraft:lapis_lazuli", 2));
            case GAS -> List.of(f("minecraft:glowstone_dust", 6), f("minecraft:prismarine_crystals", 3),
                f("dragonminez:gete_debris_ore", 0.8));
        };
    }

    private static Fonte f(String item, double weight) { return new Fonte(item, weight); }

    private record Fonte(String item, double weight) {}
}
