package com.dragonminez.champions.natal.servidor;

import com.dragonminez.champions.colheita.criatura.ColheitaCriatura;
import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.natal.comum.NatalConfig;
import com.dragonminez.champions.natal.criaturas.NatalAssinaturaCalc;
import com.dragonminez.champions.natal.criaturas.NatalBestiario;
import com.dragonminez.champions.natal.criaturas.NatalCriaturasSons;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

// Comportamento no servidor das criaturas natalinas: nascimento, golpe comum, assinatura em área
// e sons. O estado é guardado por instância de entidade.
public final class NatalCriaturasServidor {
    private NatalCriaturasServidor() {}

    /**
     * Timers per creature, all measured on agora(). Only the differences between them mean
     * anything.
     */
    static final class Estado {
        long nasceu = -1;        // agora() do nascimento (-1 = ainda não nasceu)
        long golpeEm = -1;       // quando o golpe da animação de ataque acerta (-1 = nenhum)
        long livreEm;            // agora() até quando a fera está presa na animação do golpe
        long recargaAte;         // agora() a partir do qual pode armar o próximo golpe
        long assinaturaEm;       // agora() a partir do qual a assinatura destrava
        long impactoEm, fimEm;   // agora() do impacto em área e do fim da assinatura
        int fase;                // 0 livre · 1 mirando · 2 avisando · 3 atacando
        float rumo;
        double ox, oy, oz;       // origem do golpe
        double dashFalta;
        double dashX, dashZ;
        boolean nasceuSom;
    }

    // Estado por criatura; some junto com a entidade.
    private static final Map<ColheitaCriatura, Estado> ESTADOS = new WeakHashMap<>();

    // Tempo monótono em ms.
    static long agora() {
        // nanoTime is monotonic, not wall-clock. Values are only compared with each other.
        return System.nanoTime() / 1_000_000L;
    }

    public static boolean cuida(ColheitaCriatura c) {
        return c != null && NatalBestiario.natal(c.modelo());
    }

    /**
     * If the service config cannot be read, the defaults from a fresh NatalConfig are used.
     */
    static NatalConfig.Mobs cfg() {
        try {
            return NatalServico.cfg().pve.mobs;
        } catch (RuntimeException | LinkageError e) {
            return new NatalConfig().pve.mobs;
        }
    }

    // Passo do combate (cada tique): nascimento, fases da assinatura e golpe comum.
    public static void passo(ColheitaCriatura c) {
        NatalBestiario.Ficha f = NatalBestiario.de(c.modelo());
        if (f == null) return;
        Estado e = ESTADOS.computeIfAbsent(c, x -> new Estado());
        long agora = agora();
        // In estado 1 the creature stands still for 1200 ms after its first tick, then moves to
        // estado 0.
        if (c.estado() == 1) {
            if (e.nasceu < 0) {
                e.nasceu = agora;
                // 3,2–5 s até a primeira assinatura
                e.assinaturaEm = agora + 3200L + c.m_217043_().m_188503_(1800);
            }
            if (!e.nasceuSom) { e.nasceuSom = true; rugir(c); }
            c.m_21573_().m_26573_();
            if (agora - e.nasceu >= 1200L) c.estado(0);
            return;
        }
        LivingEntity alvo = c.m_5448_();
        // Phase 1 lasts a single tick. Impact and end are counted from the tick the animation
        // starts.
        if (e.fase == 1) {     // mirando: toca a animação e marca impacto e fim
            travar(c, e);
            c.tocar("assinatura");
            e.fase = 2;
            e.impactoEm = agora + f.avisoMs();
            e.fimEm = agora + f.assinaturaMs();
            return;
        }
        if (e.fase == 2) { // avisando: parada na orientação travada até o impacto
            travar(c, e);
            c.m_21573_().m_26573_();
            if (agora >= e.impactoEm) { impacto(c, f, e); e.fase = 3; }
            return;
        }
        if (e.fase == 3) { // atacando: linhas correm; as outras formas ficam travadas até o fim
            if (e.dashFalta > 0) correr(c, e); else travar(c, e);
            c.m_21573_().m_26573_();
            // When the signature ends, the creature falls through to the normal behaviour in the
            // same tick.
            if (agora < e.fimEm) return;
            e.fase = 0;
            e.livreEm = agora;
        }
        double alcance = alcance(c);
        // The hit is checked at impact time. It lands only if the target is still alive and within
        // alcance + 1.2.
        if (e.golpeEm >= 0 && agora >= e.golpeEm) {   // acerto do golpe comum
            e.golpeEm = -1;
            if (alvo != null && alvo.m_6084_() && c.m_20270_(alvo) <= alcance + 1.2)
                bater(c, alvo, BigDecimal.ONE);
        }
        if (alvo == null || !alvo.m_6084_()) {
            c.m_21573_().m_26573_();
        } else if (agora < e.livreEm) {
            // presa na animação do golpe: só olha pro alvo
            c.m_21573_().m_26573_();
            c.m_21563_().m_24960_(alvo, 30F, 30F);
        } else {
            c.m_21563_().m_24960_(alvo, 30F, 30F);
            double d = c.m_20270_(alvo);
            float sc = c.escala();
            // The signature needs the timer, the config switch, the trigger distance and the last
            // check below.
            if (agora >= e.assinaturaEm && cfg().criaturasAssinatura
                    && d <= NatalAssinaturaCalc.gatilho(f, sc) && c.m_142582_(alvo)) {
                e.rumo = NatalAssinaturaCalc.rumo(c.m_20185_(), c.m_20189_(), alvo.m_20185_(), alvo.m_20189_());
                e.ox = c.m_20185_();
                e.oy = c.m_20186_();
                e.oz = c.m_20189_();
                e.fase = 1;
                e.dashFalta = 0;
                // próxima assinatura: duração dela + 6,5–10 s sorteados
                e.assinaturaEm = agora + f.assinaturaMs() + 6500L + c.m_217043_().m_188503_(3500);
                travar(c, e);
                c.m_21573_().m_26573_();
            } else if (d > alcance * 0.85) {
                if (c.f_19797_ % 5 == 0) c.m_21573_().m_5624_(alvo, f.navega());
            } else {
                c.m_21573_().m_26573_();
                if (agora >= e.recargaAte) {
                    c.tocar("ataque");     // o acerto vem golpeMs depois
                    e.golpeEm = agora + f.golpeMs();
                    // It stays locked for 80% of ataqueMs. With ataqueMs 1000 that is locked for
                    // 800 ms, and recarga is 1450 ms plus a random extra.
                    e.livreEm = agora + Math.round(f.ataqueMs() * 0.8);
                    e.recargaAte = agora + f.ataqueMs() + 450L + c.m_217043_().m_188503_(600);
                }
            }
        }
    }

    // Alcance do ataque simples desta instância: alcance da definição vezes a escala, mais 0,5 de folga.
    static double alcance(ColheitaCriatura c) {
        // Example: alcance 2 at escala 1.5 gives 3.5.
        return c.def().alcance() * c.escala() + 0.5;
    }

    // Trava a orientação (corpo, cabeça e rumo) no rumo da assinatura.
    static void travar(ColheitaCriatura c, Estado e) {
        c.m_146922_(e.rumo);
        c.m_5616_(e.rumo);
        c.m_5618_(e.rumo);
    }

    // Impacto da assinatura: acerta os jogadores vivos dentro da área, na altura da origem e,
    // se a criatura tem dono, só os do grupo dele. Formas em linha armam o dash.
    static void impacto(ColheitaCriatura c, NatalBestiario.Ficha f, Estado e) {
        if (!(c.m_9236_() instanceof ServerLevel level)) return;
        float sc = c.escala();
        double raio = NatalAssinaturaCalc.raio(f, sc);
        UUID imb = NatalMobs.dono(c);
        ServerPlayer dono = imb == null ? null : level.m_7654_().m_6846_().m_11259_(imb);
        // A negative multiplier becomes 0, and bater then does nothing.
        BigDecimal mult = BigDecimal.valueOf(Math.max(0.0, cfg().criaturasAssinaturaDano));
        for (ServerPlayer sp : level.m_6907_()) {
            if (!sp.m_6084_() || sp.m_5833_() || sp.m_7500_()) continue;
            double dx = sp.m_20185_() - e.ox, dz = sp.m_20189_() - e.oz;
            // Vertical tolerance is 2.5 × max(1, sc). sc 0.5 gives 2.5, sc 2 gives 5.
            if (Math.abs(sp.m_20186_() - e.oy) > 2.5 * Math.max(1f, sc)) continue;
            // The circle test runs first; the shape test comes after it.
            if (dx * dx + dz * dz > raio * raio) continue;
            if (imb != null && !NatalMobs.doGrupo(dono, sp)) continue;
            if (NatalAssinaturaCalc.dentro(f, sc, dx, dz, e.rumo)) bater(c, sp, mult);
        }
        if (f.forma() == NatalBestiario.Forma.LINHA) {
            // dash na orientação travada
            double rumoRad = Math.toRadians(e.rumo);
            // Direction comes from the locked rumo. 0° gives (0, 1) and 90° gives (-1, 0).
            e.dashX = -Math.sin(rumoRad);
            e.dashZ = Math.cos(rumoRad);
            e.dashFalta = f.a() * sc;
        }
    }

    // Avança o dash até 2 blocos por tique; se andou menos de 30% do passo (bateu em algo), encerra.
    static void correr(ColheitaCriatura c, Estado e) {
        double passo = Math.min(e.dashFalta, 2.0);
        Vec3 antes = c.m_20182_();
        c.m_6478_(MoverType.SELF, new Vec3(e.dashX * passo, 0, e.dashZ * passo));
        // Only horizontal movement counts. With a passo of 2, moving less than 0.6 ends the dash.
        e.dashFalta = c.m_20182_().m_82546_(antes).m_165924_() < passo * 0.3 ? 0 : e.dashFalta - passo;
        travar(c, e);
    }

    // Aplica o dano corpo a corpo da criatura, multiplicado por mult.
    static void bater(ColheitaCriatura c, LivingEntity alvo, BigDecimal mult) {
        BigDecimal base;
        try {
            base = ChampionsExactHealthService.override(c, "melee");
        } catch (RuntimeException r) {
            base = null;
        }
        // If the override is null or throws, the attribute value is used instead.
        if (base == null) base = BigDecimal.valueOf(c.m_21133_(Attributes.f_22281_));
        // Zero or negative base or mult deals no damage.
        if (base.signum() <= 0 || mult.signum() <= 0) return;
        try {
            ChampionsCombatDamageGateway.hurt(c, alvo,
                    base.multiply(mult), true, "STRIKE", BigDecimal.ZERO,
                    c.m_269291_().m_269333_(c));
        } catch (RuntimeException | LinkageError ignored) {
            // falha no dano: o golpe é ignorado
        }
    }

    static void rugir(ColheitaCriatura c) {
        NatalCriaturasSons.Sons s = NatalCriaturasSons.de(c.modelo());
        if (s != null) NatalSomMobs.rugidoCriatura(c, s.rugido(), 1.4F,
                s.tomRugido() * (0.95F + c.m_217043_().m_188501_() * 0.1F));
    }

    // Sons da criatura; sem sons cadastrados, vale o som padrão do mob.
    public static boolean ambiente(ColheitaCriatura c) {
        NatalCriaturasSons.Sons s = NatalCriaturasSons.de(c.modelo());
        if (s == null) return false;
        // Ambient plays only in estado 0. It still returns true, so the default sound stays off
        // even in other states.
        if (c.estado() == 0)
            NatalSomMobs.ambienteCriatura(c, s.ambiente(), 0.9F, 0.9F + c.m_217043_().m_188501_() * 0.2F);
        return true;
    }

    public static int intervaloAmbiente(int base) {
        return NatalSomMobs.intervaloCriatura(base);
    }

    public static SoundEvent somDano(ColheitaCriatura c) {
        NatalCriaturasSons.Sons s = NatalCriaturasSons.de(c.modelo());
        return s == null ? null : s.dano();
    }

    public static SoundEvent somMorte(ColheitaCriatura c) {
        NatalCriaturasSons.Sons s = NatalCriaturasSons.de(c.modelo());
        return s == null ? null : s.morte();
    }

    public static void esquecer(ColheitaCriatura c) {
        ESTADOS.remove(c);
    }
}
