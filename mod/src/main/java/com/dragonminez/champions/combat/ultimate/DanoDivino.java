/*
 * Works out how much defence a divine ultimate ignores, applies that share to double or BigDecimal
 * defence, and reports the settings and each divine ultimate's gain over the average non-divine
 * ultimate as JSON. It also keeps short-lived per-victim state. registrar stores the divine share
 * of a hit in PARTES, keyed by the victim's UUID. consumir takes that share back once, within one
 * second. dividir splits a total by such a share. ENFASE is a per-thread depth counter: comEnfase
 * raises it around an attack and enfase reports whether the current thread is inside one.
 */
package com.dragonminez.champions.combat.ultimate;

import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.ultimates.divinas.UltimatesDivinas;
import com.dragonminez.champions.ultimates.divinas.familias.ConfigUltimatesDivinas;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class DanoDivino {

    private DanoDivino() {}

  
    /**
     * A null id is never divine; any other id is passed to UltimatesDivinas.daArvoreDivina.
     */
    public static boolean divina(String id) {
        return id != null && UltimatesDivinas.daArvoreDivina(id);
    }

    // Fração da defesa ignorada pela ultimate divina; só vale quando o atacante é jogador.
    public static double fracao(String id, boolean atacanteEhPlayer, boolean alvoEhPlayer,
            ConfigUltimatesDivinas.Valores v) {
        // No penetration without config, with a non-player attacker or with a non-divine id, so
        // PvE and PvP values only matter for player attacks.
        if (v == null || !atacanteEhPlayer || !divina(id)) return 0.0;
        double reducao = v.ignoraDefesa(alvoEhPlayer);
        // The configured value is chosen by whether the target is a player; NaN or infinity gives
        // 0, and 1.4 would be clamped to 1.0.
        return Double.isFinite(reducao) ? Math.max(0.0, Math.min(1.0, reducao)) : 0.0;
    }

    public static double fracao(DamageSource ds, LivingEntity atacante, LivingEntity vitima) {
        if (vitima == null || ds == null) return 0.0;
        // The ultimate id comes from the cinematic service for this damage and victim; if none is
        // authorised, nothing is ignored.
        String idUlt = ChampionsCinematicService.authorizedUltimateId(ds, vitima);
        if (idUlt == null) return 0.0;
        // Sem atacante explícito, usa o causador do dano.
        LivingEntity ator = atacante != null ? atacante : ds.m_7639_() instanceof LivingEntity l ? l : null;
        return fracao(idUlt, ator instanceof Player, vitima instanceof Player,
                ConfigUltimatesDivinas.get());
    }

    public static boolean numeroDivino(LivingEntity atacante, LivingEntity vitima) {
        // True only for a player attacker, a non-null victim, an authorised divine ultimate
        // (looked up without a damage source) and numeroDivino enabled in config.
        if (!(atacante instanceof Player) || vitima == null) return false;
        String idUlt = ChampionsCinematicService.authorizedUltimateId(null, vitima);
        if (!divina(idUlt)) {
            return false;
        }
        return ConfigUltimatesDivinas.get().numeroDivino();
    }

    // Combina as duas penetrações: 1 - (1 - frac) * (1 - bonus).
    public static double penetracao(double frac, double bonus) {
        // A bonus that is zero, negative or NaN returns frac untouched and unclamped. Otherwise,
        // for example, frac 0.3 and bonus 0.5 give 1 - 0.7 * 0.5 = 0.65.
        if (!(bonus > 0.0)) return frac;
        double base = Double.isFinite(frac) ? Math.max(0.0, Math.min(1.0, frac)) : 0.0;
        return 1.0 - (1.0 - base) * (1.0 - Math.min(1.0, bonus));
    }

    public static BigDecimal defesa(BigDecimal def, double reducao) {
        // Null, zero or negative defence, or a reduction that is not positive, comes back
        // unchanged; 200 with 0.25 gives 150, and reductions above 1 are capped so the result is
        // never negative.
        if (def == null || !(reducao > 0.0) || def.signum() <= 0) return def;
        return def.multiply(BigDecimal.valueOf(1.0 - Math.min(1.0, reducao)))
                .max(BigDecimal.ZERO);
    }

    public static double defesa(double def, double reducao) {
        // Same rule as the BigDecimal form; NaN defence fails the def > 0 test and is returned as
        // is.
        if (!(reducao > 0.0) || !(def > 0.0)) return def;
        return Math.max(0.0, def * (1.0 - Math.min(1.0, reducao)));
    }

    // Resumo da config e do ganho de cada divina sobre a média das ultimates normais (até 64 de cada).
    public static JsonObject recado(java.util.Collection<String> resultado) {
        ConfigUltimatesDivinas.Valores v = ConfigUltimatesDivinas.get();
        JsonObject j = new JsonObject();
        // "on" is true when either the PvE or the PvP reduction is positive.
        j.addProperty("on", v.ignoraDefesa(false) > 0.0 || v.ignoraDefesa(true) > 0.0);
        j.addProperty("pve", v.ignoraDefesa(false));
        j.addProperty("pvp", v.ignoraDefesa(true));
        double media = mediaDeHoje();
        JsonObject ganho = new JsonObject();
        JsonArray divinas = new JsonArray();
        if (resultado != null) {
            for (String id : resultado) {
                // Divine ids keep their input order and duplicates stay in the array; the array
                // stops at 64 entries.
                if (divinas.size() >= 64) break;
                if (divina(id)) divinas.add(id);
            }
        }
        j.add("divinas", divinas);
        // Gains need a positive average. An id with no divine entry, no ki technique or a
        // non-positive multiplier is left out, and a repeated id overwrites its own key.
        if (media > 0.0 && resultado != null) {
            for (String id : resultado) {
                if (ganho.size() >= 64) break;
                if (!divina(id)) continue;
                var ult = UltimatesDivinas.porId(id);
                var ki = ult == null ? null : PredefinedTechniques.REGISTRY.get(ult.tecnica());
                if (ki == null || !(ki.getDamageMultiplier() > 0.0f)) continue;
                ganho.addProperty(id, ganho(ki.getDamageMultiplier(), media));
            }
        }
        j.add("ganho", ganho);
        return j;
    }

 
    public static double ganho(double mult, double media) {
        if (!(media > 0.0)) return 0.0;
        // Relative gain rounded to two places: multiplier 3.0 against an average of 2.0 gives 0.5.
        return Math.round((mult / media - 1.0) * 100.0) / 100.0; // 2 casas.
    }

    // Média dos multiplicadores das ultimates que não são divinas; ki tem prioridade sobre strike com o mesmo id.
    static double mediaDeHoje() {
        double soma = 0.0; int n = 0;
        // One map for both registries means an id present in both is counted once, with its ki
        // multiplier.
        Map<String, Float> todos = new java.util.HashMap<>();
        for (var e : PredefinedTechniques.REGISTRY.entrySet())
            todos.put(e.getKey(), e.getValue().getDamageMultiplier());
        for (var e : PredefinedTechniques.STRIKE_REGISTRY.entrySet())
            todos.putIfAbsent(e.getKey(), e.getValue().getDamageMultiplier());
        for (var e : todos.entrySet()) {
            String id = e.getKey();
            // Divine ultimates and non-ultimates are left out; null or non-positive multipliers
            // add nothing to the sum or the count.
            if (id == null || UltimatesDivinas.porId(id) != null) continue;
            if (!ChampionsUltimateAttacks.isUltimate(id)) continue;
            double m = e.getValue() == null ? 0.0 : e.getValue();
            if (m > 0.0) { soma += m; n++; }
        }
        return n == 0 ? 0.0 : soma / n;
    }

    public static BigDecimal orcamento(DamageSource ds, LivingEntity vitima) {
        return UltimateDefesaUnica.orcamentoPvp(ds, vitima);
    }

    public static double normalLegado(double amount, DamageSource ds, LivingEntity vitima,
            DoubleUnaryOperator passante) {
        // Passes the hit amount, the victim's PvP budget from orcamento and the caller's operator
        // to UltimateDefesaUnica.golpe.
        return UltimateDefesaUnica.golpe(amount, orcamento(ds, vitima), passante);
    }

   // Por vítima: {fração divina, instante em nanos}.
   private static final Map<UUID, double[]> PARTES = new ConcurrentHashMap<>();

   public static void registrar(LivingEntity vitima, BigDecimal divino, BigDecimal total) {
       if (vitima == null || divino == null || total == null || total.signum() <= 0) return;
        // Share as a fraction of the total: 30 divine out of 120 stores 0.25.
        double frac = razao(divino, total);
        long agora = System.nanoTime();
        // Quando o mapa cresce, descarta entradas com mais de 2 s.
        if (PARTES.size() > 256) {
            // Stale entries are pruned only once the map holds more than 256; below that, old
            // entries stay until consumed or overwritten.
            PARTES.values().removeIf(v -> agora - (long) v[1] > 2_000_000_000L);
        }
        // One entry per victim, so a later hit replaces an earlier one that was never consumed.
        PARTES.put(vitima.m_20148_(), new double[]{frac, agora});
    }

   public static void registrar(LivingEntity vitima, double divino, double total) {
        // Non-finite inputs are dropped. Negatives become 0, so a total of 0 then stops at the
        // signum check.
        if (!Double.isFinite(divino) || !Double.isFinite(total)) return;
        registrar(vitima, BigDecimal.valueOf(Math.max(0.0, divino)),
                BigDecimal.valueOf(Math.max(0.0, total)));
    }

    public static double razao(BigDecimal divino, BigDecimal total) {
        // With no usable total the whole hit counts as divine (1.0); otherwise the quotient is
        // clamped to [0, 1].
        if (total == null || total.signum() <= 0 || divino == null) return 1.0;
        double r = divino.divide(total, java.math.MathContext.DECIMAL64).doubleValue();
        return Double.isFinite(r) ? Math.max(0.0, Math.min(1.0, r)) : 1.0;
    }

    // Retira a fração registrada; só vale se tiver no máximo 1 s, senão NaN.
    public static double consumir(LivingEntity vitima) {
        if (vitima == null) return Double.NaN;
        // The entry is removed before the age check, so even a stale entry is used up by this
        // call.
        double[] v = PARTES.remove(vitima.m_20148_());
        return v == null || System.nanoTime() - (long) v[1] > 1_000_000_000L ? Double.NaN : v[0];
    }

    // Separa o total em {parte divina, resto}, mantendo a escala do total.
    public static BigDecimal[] dividir(BigDecimal total, double frac) {
        if (total == null || total.signum() <= 0) return new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO};
        // NaN makes everything divine, matching razao's default; other values are clamped to [0,
        // 1].
        double f = Double.isFinite(frac) ? Math.max(0.0, Math.min(1.0, frac)) : 1.0;
        // The divine part keeps the total's scale with HALF_EVEN rounding: 10.5 at 0.3 gives 3.15,
        // which rounds to 3.2, leaving 7.3.
        BigDecimal divino = f >= 1.0 ? total
                : total.multiply(BigDecimal.valueOf(f), java.math.MathContext.DECIMAL128)
                .setScale(Math.max(0, total.scale()), RoundingMode.HALF_EVEN)
                .min(total).max(BigDecimal.ZERO);
        // The rest is found by subtraction, so both parts always add up exactly to the total.
        return new BigDecimal[]{divino, total.subtract(divino)};
    }

    // Profundidade de comEnfase na thread atual.
    private static final ThreadLocal<int[]> ENFASE = ThreadLocal.withInitial(() -> new int[1]);

    /**
     * A counter rather than a flag keeps enfase true through nested calls until the outermost one
     * returns; finally lowers it even when the attack throws.
     */
    public static boolean comEnfase(java.util.function.BooleanSupplier atacar) {
        int[] c = ENFASE.get();
        c[0]++;
        try { return atacar.getAsBoolean(); }
        finally { c[0]--; }
    }

    public static boolean enfase() {
        // True only on the thread currently running inside comEnfase.
        return ENFASE.get()[0] > 0;
    }
}
