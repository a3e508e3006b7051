/*
 * Builds the built-in invasion definitions as JSON text blocks keyed by id. A LinkedHashMap keeps
 * them in insertion order. Each value's "id" field matches its key: four definitions target "core"
 * and three target "player". Every definition gives names in the pt_br, en_us, es_es and fr_fr
 * locales, a weight, prepareSeconds, a landing ring with a group count and effect, ordered waves
 * of unit entries, and rewards with "tp" set to "auto". Only the core-targeted definitions carry
 * breach and penalties blocks.
 */
package com.dragonminez.champions.invasion;

import java.util.LinkedHashMap;
import java.util.Map;

final class InvasionDefaults {
    private InvasionDefaults() {
    }

    /**
     * Builds and returns a new map on each call. The strings are not parsed here, so malformed
     * JSON in any block surfaces only when the text is read as JSON.
     */
    static Map<String, String> files() {
        Map<String, String> m = new LinkedHashMap<>();
        // This is the largest core definition and the only one with both a timeLimitSeconds (900)
        // and a six-key scaling block. Its four waves have base counts of 4, 6, 6 and 4, 20 units
        // in all. The last wave carries an announce key, and its dragonminez:saga_dodoria entry
        // sets countPerDefender 0, rank boss and aiTier 2. It is also the only definition whose
        // rewards set storage to true, and it has the top tpMultiplier of 25.
        m.put("forca_freeza", """
                {
                  "id": "forca_freeza",
                  "name": {"pt_br": "Força de Freeza", "en_us": "Frieza Force", "es_es": "Fuerza de Freezer", "fr_fr": "Forces de Freezer"},
                  "target": "core",
                  "weight": 10,
                  "prepareSeconds": 45,
                  "timeLimitSeconds": 900,
                  "landing": {"minDistance": 26, "maxDistance": 48, "groups": 3, "effect": "pod"},
                  "breach": {"radius": 7, "pressurePerUnit": 1.0, "capacity": 180},
                  "scaling": {"healthPerWave": 0.35, "healthPerDefender": 0.5, "healthPerCoreLevel": 0.2, "damagePerWave": 0.15, "damagePerDefender": 0.2, "countPerDefender": 0.5},
                  "waves": [
                    {"delaySeconds": 0, "units": [{"entity": "dragonminez:saga_friezasoldier01", "count": 4, "healthFactor": 2.5, "damageFactor": 1.2}]},
                    {"delaySeconds": 12, "units": [
                      {"entity": "dragonminez:saga_friezasoldier01", "count": 3, "healthFactor": 2.5, "damageFactor": 1.2},
                      {"entity": "dragonminez:saga_friezasoldier02", "count": 3, "healthFactor": 3.0, "damageFactor": 1.4}]},
                    {"delaySeconds": 12, "units": [
                      {"entity": "dragonminez:saga_friezasoldier02", "count": 4, "healthFactor": 3.0, "damageFactor": 1.4},
                      {"entity": "dragonminez:saga_friezasoldier03", "count": 2, "rank": "elite", "healthFactor": 3.5, "damageFactor": 1.6}]},
                    {"delaySeconds": 15, "announce": "@dragonminez.invasion.boss_incoming", "units": [
                      {"entity": "dragonminez:saga_dodoria", "count": 1, "countPerDefender": 0, "rank": "boss", "healthFactor": 1.2, "damageFactor": 1.0, "aiTier": 2},
                      {"entity": "dragonminez:saga_friezasoldier03", "count": 3, "healthFactor": 3.5, "damageFactor": 1.6}]}
                  ],
                  "rewards": {"tp": "auto", "tpMultiplier": 25, "storage": true, "rankPoints": 40,
                    "items": [{"item": "minecraft:diamond", "count": 3, "chance": 1.0, "countPerLevel": 0.3},
                              {"item": "dragonminez:gete_debris_ore", "count": 1, "chance": 0.5, "chancePerLevel": 0.02}]},
                  "penalties": {"coreDamagePercent": 15, "miningLossPercent": 30, "rankPoints": -20}
                }""");
        // This is the only definition with a climates list, which names six values. It has three
        // waves with base counts of 6, 6 and 3, and no scaling block. Its breach pressurePerUnit
        // of 1.2 is the highest and its capacity of 160 the lowest among core definitions. The
        // boss entry sets countPerDefender 0 beside two elite robots. The redstone_block reward
        // has chance 0.6 with no chancePerLevel.
        m.put("exercito_red_ribbon", """
                {
                  "id": "exercito_red_ribbon",
                  "name": {"pt_br": "Exército Red Ribbon", "en_us": "Red Ribbon Army", "es_es": "Ejército Red Ribbon", "fr_fr": "Armée du Ruban Rouge"},
                  "target": "core",
                  "weight": 8,
                  "climates": ["TEMPERATE", "ARID", "BARREN", "FROZEN", "LUNAR", "OCEANIC"],
                  "prepareSeconds": 40,
                  "landing": {"minDistance": 28, "maxDistance": 50, "groups": 4, "effect": "pod"},
                  "breach": {"radius": 7, "pressurePerUnit": 1.2, "capacity": 160},
                  "waves": [
                    {"delaySeconds": 0, "units": [{"entity": "dragonminez:red_ribbon_soldier", "count": 6, "healthFactor": 1.6, "damageFactor": 1.0}]},
                    {"delaySeconds": 10, "units": [
                      {"entity": "dragonminez:red_ribbon_soldier", "count": 5, "healthFactor": 1.8, "damageFactor": 1.1},
                      {"entity": "dragonminez:robot1", "count": 1, "rank": "elite", "healthFactor": 4.0, "damageFactor": 1.8}]},
                    {"delaySeconds": 15, "announce": "@dragonminez.invasion.boss_incoming", "units": [
                      {"entity": "dragonminez:robot3", "count": 1, "countPerDefender": 0, "rank": "boss", "healthFactor": 1.4, "damageFactor": 1.2},
                      {"entity": "dragonminez:robot2", "count": 2, "rank": "elite", "healthFactor": 4.0, "damageFactor": 1.8}]}
                  ],
                  "rewards": {"tp": "auto", "tpMultiplier": 22, "rankPoints": 35,
                    "items": [{"item": "minecraft:iron_block", "count": 2, "chance": 1.0, "countPerLevel": 0.2},
                              {"item": "minecraft:redstone_block", "count": 2, "chance": 0.6}]},
                  "penalties": {"coreDamagePercent": 12, "miningLossPercent": 25, "rankPoints": -15}
                }""");
        // Every unit here uses the @faction or @boss token where other definitions give namespaced
        // entity ids. No entry sets damageFactor, and the wave-two elite also sets no
        // healthFactor. It has the highest core weight (12) and the farthest landing ring (30 to
        // 56), and it lands with the burrow effect rather than pod.
        m.put("horda_tribal", """
                {
                  "id": "horda_tribal",
                  "name": {"pt_br": "Horda tribal", "en_us": "Tribal horde", "es_es": "Horda tribal", "fr_fr": "Horde tribale"},
                  "target": "core",
                  "weight": 12,
                  "prepareSeconds": 35,
                  "landing": {"minDistance": 30, "maxDistance": 56, "groups": 3, "effect": "burrow"},
                  "breach": {"radius": 7, "pressurePerUnit": 0.8, "capacity": 200},
                  "waves": [
                    {"delaySeconds": 0, "units": [{"entity": "@faction", "count": 5, "healthFactor": 1.5}]},
                    {"delaySeconds": 10, "units": [{"entity": "@faction", "count": 6, "healthFactor": 1.6}, {"entity": "@faction", "count": 1, "rank": "elite"}]},
                    {"delaySeconds": 15, "announce": "@dragonminez.invasion.boss_incoming", "units": [
                      {"entity": "@boss", "count": 1, "countPerDefender": 0, "rank": "boss", "healthFactor": 0.8},
                      {"entity": "@faction", "count": 4, "healthFactor": 1.8}]}
                  ],
                  "rewards": {"tp": "auto", "tpMultiplier": 20, "rankPoints": 30,
                    "items": [{"item": "minecraft:emerald", "count": 4, "chance": 1.0, "countPerLevel": 0.3},
                              {"item": "minecraft:diamond", "count": 1, "chance": 0.6, "chancePerLevel": 0.02}]},
                  "penalties": {"coreDamagePercent": 10, "miningLossPercent": 35, "rankPoints": -15}
                }""");
        // Among core definitions this one has the lowest breach pressurePerUnit (0.7) and the
        // highest capacity (220). Its scaling block sets only countPerDefender, at 1.0. Its three
        // waves, 8 seconds apart after the first, have base counts of 8, 10 and 8, with no boss
        // entry and no announce key. The only elites are two saga_saibaman6 units in the last
        // wave.
        m.put("enxame_saibaman", """
                {
                  "id": "enxame_saibaman",
                  "name": {"pt_br": "Enxame de Saibamans", "en_us": "Saibamen swarm", "es_es": "Enjambre de Saibaimans", "fr_fr": "Nuée de Saibaimen"},
                  "target": "core",
                  "weight": 9,
                  "prepareSeconds": 30,
                  "landing": {"minDistance": 24, "maxDistance": 44, "groups": 4, "effect": "burrow"},
                  "breach": {"radius": 7, "pressurePerUnit": 0.7, "capacity": 220},
                  "scaling": {"countPerDefender": 1.0},
                  "waves": [
                    {"delaySeconds": 0, "units": [{"entity": "dragonminez:saga_saibaman1", "count": 4, "healthFactor": 1.2}, {"entity": "dragonminez:saga_saibaman2", "count": 4, "healthFactor": 1.2}]},
                    {"delaySeconds": 8, "units": [{"entity": "dragonminez:saga_saibaman3", "count": 5, "healthFactor": 1.3}, {"entity": "dragonminez:saga_saibaman4", "count": 5, "healthFactor": 1.3}]},
                    {"delaySeconds": 8, "units": [{"entity": "dragonminez:saga_saibaman5", "count": 6, "healthFactor": 1.4}, {"entity": "dragonminez:saga_saibaman6", "count": 2, "rank": "elite", "healthFactor": 2.5}]}
                  ],
                  "rewards": {"tp": "auto", "tpMultiplier": 18, "rankPoints": 25,
                    "items": [{"item": "minecraft:gold_ingot", "count": 6, "chance": 1.0, "countPerLevel": 0.4}]},
                  "penalties": {"coreDamagePercent": 8, "miningLossPercent": 25, "rankPoints": -10}
                }""");
        // This is the first of the three player-targeted definitions. Each of them uses a short
        // prepareSeconds, a timeLimitSeconds of 300, a closer landing ring than any core
        // definition, and rewards with no rankPoints. This one has a single wave of three units,
        // one of them an elite, landing in two burrow groups within 10 to 18 blocks.
        m.put("emboscada_saibaman", """
                {
                  "id": "emboscada_saibaman",
                  "name": {"pt_br": "Emboscada Saibaman", "en_us": "Saibaman ambush", "es_es": "Emboscada de Saibaimans", "fr_fr": "Embuscade de Saibaimen"},
                  "target": "player",
                  "weight": 10,
                  "prepareSeconds": 5,
                  "timeLimitSeconds": 300,
                  "landing": {"minDistance": 10, "maxDistance": 18, "groups": 2, "effect": "burrow"},
                  "waves": [
                    {"delaySeconds": 0, "units": [{"entity": "dragonminez:saga_saibaman1", "count": 2, "healthFactor": 1.4}, {"entity": "dragonminez:saga_saibaman3", "count": 1, "rank": "elite"}]}
                  ],
                  "rewards": {"tp": "auto", "tpMultiplier": 5, "items": [{"item": "minecraft:emerald", "count": 2, "chance": 1.0}]}
                }""");
        // This is the only player-targeted definition that lands as one group with the pod effect.
        // Its second wave arrives 8 seconds after the first and adds one elite. Its diamond reward
        // pairs chance 0.5 with chancePerLevel 0.02.
        m.put("patrulha_freeza", """
                {
                  "id": "patrulha_freeza",
                  "name": {"pt_br": "Patrulha de Freeza", "en_us": "Frieza patrol", "es_es": "Patrulla de Freezer", "fr_fr": "Patrouille de Freezer"},
                  "target": "player",
                  "weight": 8,
                  "prepareSeconds": 6,
                  "timeLimitSeconds": 300,
                  "landing": {"minDistance": 12, "maxDistance": 20, "groups": 1, "effect": "pod"},
                  "waves": [
                    {"delaySeconds": 0, "units": [{"entity": "dragonminez:saga_friezasoldier01", "count": 2, "healthFactor": 2.0}, {"entity": "dragonminez:saga_friezasoldier02", "count": 1, "healthFactor": 2.5}]},
                    {"delaySeconds": 8, "units": [{"entity": "dragonminez:saga_friezasoldier03", "count": 1, "rank": "elite", "healthFactor": 2.5}]}
                  ],
                  "rewards": {"tp": "auto", "tpMultiplier": 6, "items": [{"item": "minecraft:diamond", "count": 1, "chance": 0.5, "chancePerLevel": 0.02}]}
                }""");
        // Every unit here uses the @fauna token. It has the lowest prepareSeconds (4) and the
        // lowest tpMultiplier (4) of all seven definitions. Its emerald reward scales with
        // countPerLevel 0.1.
        m.put("cacadores_fauna", """
                {
                  "id": "cacadores_fauna",
                  "name": {"pt_br": "Caçadores nativos", "en_us": "Native hunters", "es_es": "Cazadores nativos", "fr_fr": "Chasseurs natifs"},
                  "target": "player",
                  "weight": 12,
                  "prepareSeconds": 4,
                  "timeLimitSeconds": 300,
                  "landing": {"minDistance": 12, "maxDistance": 22, "groups": 2, "effect": "burrow"},
                  "waves": [
                    {"delaySeconds": 0, "units": [{"entity": "@fauna", "count": 3, "healthFactor": 1.2}]},
                    {"delaySeconds": 6, "units": [{"entity": "@fauna", "count": 1, "rank": "elite"}]}
                  ],
                  "rewards": {"tp": "auto", "tpMultiplier": 4, "items": [{"item": "minecraft:emerald", "count": 1, "chance": 1.0, "countPerLevel": 0.1}]}
                }""");
        // Iteration returns the core-targeted definitions first, then the player-targeted ones, in
        // the order they were put.
        return m;
    }
}
