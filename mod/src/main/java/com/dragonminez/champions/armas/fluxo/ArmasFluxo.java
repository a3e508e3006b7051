/*
 * Works out which weapon-style set (ki, brave, z, katana, ceifa, lanca, haste) an entity uses,
 * then applies it to clip lookups and left-hand mirroring. familia checks that the second hand is
 * free and the config is on, then reads ArmasArma.armaDe. Types 0–4 map directly, type 4 is
 * refined by the ki weapon type, and a negative type falls back to the held item's category. Every
 * set except katana means the weapon is in the left hand, so ancora and the reflete methods shift
 * or mirror positions and yaw. flow, grab and trava build a namespaced clip name and return it
 * only when ArmasFluxoTempos has timings for it.
 */
package com.dragonminez.champions.armas.fluxo;

import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.armas.integracao.ArmasConfig;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.logic.weapon.WeaponRegistry;
import com.dragonminez.common.combat.weapon.WeaponAttributes;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class ArmasFluxo {
    private ArmasFluxo() {
    }

    public static String familia(LivingEntity entidade) {
        // A null result means no weapon style applies; the config check and armaDe both turn
        // failures into null instead of throwing.
        if (entidade == null || !PlayerAttackHelper.segundaMaoLivre(entidade)) return null;
        try {
            if (!ArmasConfig.ligado(entidade)) return null;
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
        int arma;
        try {
            arma = ArmasArma.armaDe(entidade);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
        if (arma == 4) return conjunto(arma, null, kiTipo(entidade));
        if (arma >= 0) return conjunto(arma, null, null);
        // With no typed weapon the category family is used, for example a "sword" category gives
        // "um", which conjunto maps to "ki".
        return conjunto(-1, familiaBase(entidade), null);
    }

    public static String familiaDe(int armaTipo) {
        return conjunto(armaTipo, null, null);
    }

    /**
     * fam is read only for types outside 0–4, and kiTipo only for type 4. For example, 4 with
     * "Scythe" gives tipoDoKi "ceifa", so the result is "ceifa", while "blade" gives "lamina", so
     * the result is "ki".
     */
    public static String conjunto(int armaTipo, String fam, String kiTipo) {
        return switch (armaTipo) {
            case 0 -> "ki";
            case 1 -> "brave";
            case 2 -> "z";
            case 3 -> "katana";
            case 4 -> {
                String tipo = tipoDoKi(kiTipo);
                yield "ceifa".equals(tipo) ? "ceifa" : "lanca".equals(tipo) ? "lanca" : "ki";
            }
            default -> fam == null ? null : switch (fam) {
                case "um", "estocada", "garra" -> "ki";
                case "pesada" -> "z";
                case "haste" -> "haste";
                default -> null;
            };
        };
    }

    public static String familiaDaCategoria(String categoria) {
        // Lowercasing with Locale.ROOT keeps the match independent of the default locale; a null
        // or unknown category gives null.
        return switch (categoria == null ? "" : categoria.toLowerCase(Locale.ROOT)) {
            case "sword", "cutlass", "axe", "mace", "sickle", "katana" -> "um";
            case "rapier", "dagger", "soul_knife", "wand" -> "estocada";
            case "claymore", "greatsword", "double_axe", "hammer", "anchor", "giant" -> "pesada";
            case "spear", "lance", "trident", "glaive", "halberd", "staff", "battlestaff", "scythe",
                 "twin_blade" -> "haste";
            case "claw" -> "garra";
            default -> null;
        };
    }

    public static String tipoDoKi(String tipo) {
        if (tipo == null) return "lamina";
        String normalizado = tipo.toLowerCase(Locale.ROOT);
        // Matching is by substring with scythe tested first, so "clawlance" gives "lanca", and
        // null or anything unmatched gives "lamina".
        if (normalizado.contains("scythe") || normalizado.contains("ceifa")) return "ceifa";
        if (normalizado.contains("lance") || normalizado.contains("lanca")) return "lanca";
        return "lamina";
    }

    /**
     * These are resolved once when the class loads; a null means ArmasArma has no such method, so
     * familiaBase and kiTipo use their fallbacks.
     */
    private static final Method FAMILIA_INT = metodo("familia");
    private static final Method KITIPO_INT = metodo("kiTipo");

    // procura em ArmasArma um método estático (LivingEntity) opcional; null se não houver.
    private static Method metodo(String nome) {
        try {
            return ArmasArma.class.getMethod(nome, LivingEntity.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /**
     * The array order is the index mapping used by pela, for example 3 returned by familia becomes
     * "haste".
     */
    private static final String[] FAMILIAS = {"um", "estocada", "pesada", "haste", "garra"};
    private static final String[] TIPOS_KI = {"blade", "scythe", "clawlance"};

    // chama o método achado: um número vira o nome daquele índice, o resto vira texto.
    private static String pela(Method metodo, LivingEntity entidade, String[] nomes) {
        if (metodo == null) return null;
        try {
            Object resultado = metodo.invoke(null, entidade);
            // An integer outside the array gives null, and any other non-null object is converted
            // with toString.
            return resultado instanceof Number n
                    ? n.intValue() >= 0 && n.intValue() < nomes.length ? nomes[n.intValue()] : null
                    : resultado == null ? null : resultado.toString();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    static String familiaBase(LivingEntity entidade) {
        // When the reflective familia method exists, its answer is used even if it is null, and
        // the main-hand item category is never consulted.
        if (FAMILIA_INT != null) return pela(FAMILIA_INT, entidade, FAMILIAS);
        String fam = null;
        try {
            WeaponAttributes a = WeaponRegistry.getAttributes(entidade.m_21205_());
            return a == null ? null : familiaDaCategoria(a.category());
        } catch (RuntimeException | LinkageError ignored) {
            return fam;
        }
    }

    static String kiTipo(LivingEntity entidade) {
        // The order is the reflective kiTipo, then the player's stored ki weapon type, then
        // "lamina"; entities that are not players get "lamina" unless reflection answers.
        String tipo = pela(KITIPO_INT, entidade, TIPOS_KI);
        if (tipo != null) return tipoDoKi(tipo);
        if (entidade instanceof Player jogador) {
            try {
                StatsData st = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
                return tipoDoKi(st == null ? null : st.getStatus().getKiWeaponType());
            } catch (RuntimeException | LinkageError ignored) {
                return "lamina";
            }
        }
        return "lamina";
    }

    public static boolean maoEsquerda(LivingEntity holder) {
        return esquerdaDe(familia(holder));
    }

    public static boolean esquerdaDe(String familia) {
        // Katana is the only family that keeps the weapon in the right hand.
        return familia != null && !"katana".equals(familia);
    }

    public static boolean prontoComArma(ServerPlayer jogador, String skill) {
        // The player must be able to act, must not be in the states these two calls check, must
        // not be blocked while downed, must hold a weapon family, must have a created character,
        // must not be stunned, and must have the skill at level 1 or higher.
        if (!ChampionsCombatEligibility.canAct(jogador) || jogador.m_20159_() || jogador.m_5803_())
            return false;
        if (ChampionsCombatEligibility.blocksDownedOffense(jogador))
            return false;
        if (familia(jogador) == null) return false;
        StatsData st = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
        return st != null && st.getStatus().isHasCreatedCharacter()
                && !st.getStatus().isStunned() && st.getSkills().getSkillLevel(skill) > 0;
    }

    public static boolean maosDoArremesso(ServerPlayer jogador) {
        // Throwing is allowed either with an empty main hand and a free second hand, or with any
        // weapon family.
        return jogador != null
                && (jogador.m_21205_().m_41619_() && PlayerAttackHelper.segundaMaoLivre(jogador)
                || familia(jogador) != null);
    }

    private static final double HAND_RIGHT = 0.26;
    private static final double REFERENCE_HEIGHT = 1.8;

    // com a arma na mão esquerda, passa a âncora da mão direita para a esquerda (escala pela altura).
    public static Vec3 ancora(LivingEntity holder, Vec3 ancoraDoMod) {
        if (ancoraDoMod == null || holder == null) return ancoraDoMod;
        if (!maoEsquerda(holder)) return ancoraDoMod;
        // Scale is the height divided by 1.8, and a height near zero uses 1.0. At yaw 0 and height
        // 1.8 the anchor moves by +0.52 on x, which is twice the 0.26 hand offset.
        double scale = holder.m_20206_() > 0.001 ? holder.m_20206_() / REFERENCE_HEIGHT : 1.0;
        double yaw = Math.toRadians(holder.m_146908_());
        Vec3 dir = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
        return ancoraDoMod.m_82549_(dir.m_82490_(-2.0 * HAND_RIGHT * scale));
    }

    // espelha o ponto no plano vertical que passa pelos pés na direção do yaw.
    public static Vec3 reflete(Vec3 pes, float yawGiro, Vec3 ponto) {
        if (pes == null || ponto == null) return ponto;
        double yaw = Math.toRadians(yawGiro);
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        // distancia is the signed offset along the sideways axis (rx, rz), and subtracting it
        // twice flips the point while y is kept. For example, with yaw 0, feet at the origin and
        // the point (1,2,3), distancia is -1 and the result is (-1,2,3).
        double distancia = (ponto.f_82479_ - pes.f_82479_) * rx + (ponto.f_82481_ - pes.f_82481_) * rz;
        return new Vec3(ponto.f_82479_ - 2.0 * distancia * rx, ponto.f_82480_,
                ponto.f_82481_ - 2.0 * distancia * rz);
    }

    public static float refleteYaw(float yawGiro, float yaw) {
        // This mirrors yaw about yawGiro, for example a yawGiro of 90 and a yaw of 100 give 80.
        return 2.0F * yawGiro - yaw;
    }

    public static Vec3 refleteSe(LivingEntity holder, Vec3 pes, float yawGiro, Vec3 ponto) {
        return holder != null && maoEsquerda(holder) ? reflete(pes, yawGiro, ponto) : ponto;
    }

    public static float refleteYawSe(LivingEntity holder, float yawGiro, float yaw) {
        return holder != null && maoEsquerda(holder) ? refleteYaw(yawGiro, yaw) : yaw;
    }

    public static String flow(String clipeMod, String familia) {
        if (familia == null || clipeMod == null || !clipeMod.startsWith("combat.flow_atk_")) return null;
        // For example, "combat.flow_atk_3" with "z" gives "armas.fluxo.z.3" if timings exist for
        // that name.
        return existe("armas.fluxo." + familia + "." + clipeMod.substring("combat.flow_atk_".length()));
    }

    public static String grab(String clipeMod, String familiaDeQuemSegura, boolean vitima) {
        if (familiaDeQuemSegura == null || clipeMod == null) return null;
        if (!vitima) {
            if (!clipeMod.startsWith("combat.grab_")) return null;
            return existe("armas.agarrao." + familiaDeQuemSegura + "."
                    + clipeMod.substring("combat.grab_".length()));
        }
        // Victim clips are swapped only for left-hand families, and the name does not depend on
        // the family: "combat.grabbed_x" becomes "armas.agarrao.vit.grabbed_x".
        if (!esquerdaDe(familiaDeQuemSegura) || !clipeMod.startsWith("combat.grabbed_")) return null;
        return existe("armas.agarrao.vit."
                + clipeMod.substring("combat.".length()));
    }

    public static String trava(String clipeMod, String familia) {
        if (familia == null || clipeMod == null || !clipeMod.startsWith("combat.dash_clash_")) return null;
        String x = clipeMod.substring("combat.dash_clash_".length());
        // The _a and _b suffixes are stripped so both sides share one name, for example
        // "combat.dash_clash_hit_a" with "ki" gives "armas.trava.ki.hit".
        if (x.endsWith("_a") || x.endsWith("_b")) x = x.substring(0, x.length() - 2);
        return existe("armas.trava." + familia + "." + x);
    }

    private static String existe(String nome) {
        // A name counts as existing only when ArmasFluxoTempos.de returns non-null timings for it.
        return ArmasFluxoTempos.de(nome) == null ? null : nome;
    }
}
