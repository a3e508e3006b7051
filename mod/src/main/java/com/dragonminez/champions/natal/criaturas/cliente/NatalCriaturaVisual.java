package com.dragonminez.champions.natal.criaturas.cliente;

import com.dragonminez.champions.colheita.cliente.ColheitaCriaturaFx;
import com.dragonminez.champions.colheita.criatura.ColheitaCriatura;
import com.dragonminez.champions.natal.criaturas.NatalAssinaturaCalc;
import com.dragonminez.champions.natal.criaturas.NatalBestiario;
import com.dragonminez.champions.natal.criaturas.NatalCriaturasSons;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationProcessor;

/**
 * Visual das criaturas do Natal. Se o mob é da leva (id natal), troca a
 * textura por escala (comum/elite), liga os ossos de elite e dispara os
 * efeitos de assinatura, dano, golpe, runa de surgimento e estilhaços.
 *
 * <p>O estado visual por criatura fica num {@link WeakHashMap} e some junto
 * com a entidade.
 */
public final class NatalCriaturaVisual {
    private NatalCriaturaVisual() {}

    /**
     * Per-creature client state for the attack state machine. Times are seconds taken from
     * agora(). A value of -1 in avisoEm, golpeEm or avisoId means nothing is pending.
     */
    static final class Estado {
        String clipe = "";
        double avisoEm = -1;      // quando a assinatura começou
        double golpeEm = -1;      // quando o golpe corpo-a-corpo cai
        double ultimo;            // instante do último frame
        float avisoYaw;           // direção TRAVADA da assinatura
        int avisoId = -1;         // aviso vivo
        int hurt;
        boolean surgiu, morreu, impactou;
        double ox, oy, oz;        // origem do impacto da assinatura
    }
    /**
     * Weak keys let an entry vanish once the entity is no longer referenced. Entries are created
     * lazily in efeitos and are never removed explicitly.
     */
    static final Map<ColheitaCriatura, Estado> VISTOS = new WeakHashMap<>();

    /**
     * nanoTime is monotonic, so only differences between two readings are meaningful. Intervals
     * stay correct even if the wall clock jumps.
     */
    static double agora() { return System.nanoTime() / 1e9; }

public static boolean natal(ColheitaCriatura c) {
        return c != null && NatalBestiario.natal(c.modelo());
    }

    /**
     * Alcance VISIVEL da assinatura, à escala da criatura. Zero pra mob que
     * não é do Natal.
     */
public static double alcanceVisivel(ColheitaCriatura c) {
        NatalBestiario.Ficha f = c == null ? null : NatalBestiario.de(c.modelo());
        return f == null ? 0 : NatalAssinaturaCalc.raio(f, c.escala());
    }

    /**
     * Caches one ResourceLocation per elite model id. For example, id "lobo_gelo" maps to
     * dragonminez:textures/entity/colheita/lobo_gelo_elite.png.
     */
    static final Map<String, ResourceLocation> ELITE = new HashMap<>();

    /**
     * Troca a textura pela de elite quando a escala pede.
     */
public static ResourceLocation textura(ColheitaCriatura c, ResourceLocation comum) {
        if (!natal(c) || !NatalBestiario.elite(c.escala())) return comum;
        return ELITE.computeIfAbsent(c.modelo(), id -> new ResourceLocation(
                "dragonminez", "textures/entity/colheita/" + id + "_elite.png"));
    }

    /**
     * Mostra o osso "elite" do modelo só quando a escala pede elite.
     */
public static void ossos(ColheitaCriatura c, AnimationProcessor<ColheitaCriatura> proc) {
        if (!natal(c)) return;
        CoreGeoBone b = proc.getBone("elite");
        // A model without an "elite" bone is left untouched.
        if (b != null) b.setHidden(!NatalBestiario.elite(c.escala()));
    }

    /** Lê o clipe corrente. */
    static String clipeAtual(ColheitaCriatura c) {
        // Any failure while reading the controller counts as no clip, so callers treat it like an
        // idle creature.
        try {
            AnimationController<?> cc = c.getAnimatableInstanceCache().getManagerForId(c.m_19879_())
                    .getAnimationControllers().get("base");
            if (cc == null || cc.getCurrentAnimation() == null) return "";
            return cc.getCurrentAnimation().animation().name();
        } catch (RuntimeException e) { return ""; }
    }

    /**
     * Trava a orientação do corpo enquanto a assinatura está no ar.
     */
public static void antes(ColheitaCriatura c) {
        if (!natal(c)) return;
        Estado st = VISTOS.get(c);
        // The body is locked only while the signature clip plays and a warning has started.
        // Otherwise it turns freely.
        if (st == null || st.avisoEm < 0 || !"assinatura".equals(st.clipe)) return;
        // Both fields of each pair are overwritten on every call, so the body keeps the yaw
        // captured at the start of the signature.
        c.f_20883_ = c.f_20884_ = st.avisoYaw;
        c.f_20885_ = c.f_20886_ = st.avisoYaw;
    }

    /** Efeitos de frame por criatura. */
public static void efeitos(ColheitaCriatura c) {
        Minecraft mc = Minecraft.m_91087_();
        // Effects run only for creatures in the client's current level, and only while mc.f_91080_
        // is null.
        if (mc.f_91073_ == null || c.m_9236_() != mc.f_91073_ || mc.f_91080_ != null) return;
        NatalBestiario.Ficha f = NatalBestiario.de(c.modelo());
        if (f == null) return;

        // dist is compared against squared radii (64*64, 32*32, 24*24, 20*20). With no player it
        // is 0, so every effect passes the distance checks.
        double dist = mc.f_91074_ == null ? 0 : mc.f_91074_.m_20280_(c);
        if (dist > 64 * 64) return;

        Estado st = VISTOS.computeIfAbsent(c, k -> new Estado());
        double agora = agora();
        float escala = c.escala();
        Vec3 p = c.m_20182_();
        boolean mortoOuMiragem = c.m_21224_() || c.estado() == 2;

        // surgimento: runa de invocação
        if (c.estado() == 1 && !st.surgiu && c.f_19797_ < 80) {
            st.surgiu = true;
            NatalCriaturaFx.runa(p.f_82479_, p.f_82480_, p.f_82481_, (float) (0.8 * c.m_20205_() + 0.6));
        }

        // estilhaços na morte
        if (mortoOuMiragem && !st.morreu) {
            st.morreu = true;
            Vec3 m = p.m_82520_(0, c.m_20206_() * 0.5, 0);
            NatalCriaturaFx.estilhacos(m.f_82479_, m.f_82480_, m.f_82481_, c.m_20205_());
            // morte: clarão pequeno e fumaça alva rala
            ColheitaCriaturaFx.clarao(m, Math.max(0.8f, c.m_20205_() * 1.1f), 0xD8F4FF, 0.3f);
            ColheitaCriaturaFx.fumaca(m.f_82479_, p.f_82480_ + 0.3, m.f_82481_, 4, 0xC8E8FF,
                    c.m_20205_() * 0.6f, 1.0f, 0.3f);
        }

        // dano: animação de dano se estiver parado ou andando, e faísca de impacto
        if (c.f_20916_ > st.hurt && !mortoOuMiragem) {
            String ca = clipeAtual(c);
            // The hurt clip replaces only idle, walking or no clip. It never interrupts an attack.
            if (ca.isEmpty() || "idle".equals(ca) || "mover".equals(ca)) c.triggerAnim("base", "dano");
            ColheitaCriaturaFx.impacto(
                    p.m_82520_((Math.random() - 0.5) * c.m_20205_() * 0.6,
                            c.m_20206_() * (0.4 + Math.random() * 0.3),
                            (Math.random() - 0.5) * c.m_20205_() * 0.6),
                    f.cor(), Math.min(2.0f, 0.7f + c.m_20205_() * 0.4f));
        }
        st.hurt = c.f_20916_;

        // === Máquina de golpes: lê o clipe corrente no controller.

        String agora_clipe = clipeAtual(c);
        // Clip changes are edge-triggered: each start of "assinatura" or "ataque" arms its timer
        // exactly once.
        if (!agora_clipe.equals(st.clipe)) {
            if ("assinatura".equals(agora_clipe) && !mortoOuMiragem) {
                st.avisoEm = agora;
                // ancora o pulso na posição e na direção atuais
                st.avisoYaw = c.m_146908_();
                st.ox = p.f_82479_; st.oy = p.f_82480_; st.oz = p.f_82481_;
                st.impactou = false;
                st.avisoId = NatalCriaturaFx.aviso(f, p.f_82479_, p.f_82480_, p.f_82481_, st.avisoYaw, escala);
                som(mc, c, NatalCriaturasSons.aviso(), 0.5f, 1.0f, dist);
            } else if ("ataque".equals(agora_clipe) && !mortoOuMiragem) {
                st.golpeEm = agora + f.golpeS();
            }
            st.clipe = agora_clipe;
        }

        // nos primeiros 0.25 s o pulso acompanha a posição e a direção do corpo
        if ("assinatura".equals(agora_clipe) && st.avisoEm >= 0 && agora - st.avisoEm < 0.25 && st.avisoId >= 0) {
            st.avisoYaw = c.m_146908_();
            st.ox = p.f_82479_; st.oy = p.f_82480_; st.oz = p.f_82481_;
            NatalCriaturaFx.acertarAviso(st.avisoId, p.f_82479_, p.f_82480_, p.f_82481_, st.avisoYaw);
        }
        // descarga: cronometrada localmente desde o início da assinatura
        if (st.avisoEm >= 0 && !st.impactou && agora - st.avisoEm >= f.avisoS()) {
            st.impactou = true;
            if (!mortoOuMiragem) {
                // Height is scaled back by escala and floored at 0.6. Height 2.2 at escala 1 gives
                // 1.21; at escala 2 it gives 0.605.
                float raio = (float) Math.max(0.6, c.m_20206_() * 0.55 / Math.max(0.3, escala));
                // impacto no ponto ancorado
                NatalCriaturaFx.impacto(f, st.ox, st.oy, st.oz, st.avisoYaw, escala, raio);
                NatalCriaturasSons.Sons ss = NatalCriaturasSons.de(c.modelo());
                if (ss != null) som(mc, c, ss.impacto(), 0.6f, 0.95f + (float) Math.random() * 0.1f, dist);
                // poeira do impacto, só de perto
                if (dist < 24 * 24) ColheitaCriaturaFx.fumaca(st.ox, st.oy + 0.2, st.oz,
                        3, 0xD0ECFF, escala * 0.8f, 1.1f, 0.4f);
            }
        }
        // aviso esquecido depois que a assinatura acaba
        if (st.avisoEm >= 0 && !"assinatura".equals(agora_clipe) && agora - st.avisoEm > f.assinaturaS() + 0.3) {
            st.avisoEm = -1;
        }

        // golpe corpo-a-corpo no tempo da ficha
        if (st.golpeEm > 0 && agora >= st.golpeEm) {
            st.golpeEm = -1;
            if (!mortoOuMiragem) {
                golpe(c, f, escala);
                NatalCriaturasSons.Sons ss = NatalCriaturasSons.de(c.modelo());
                if (ss != null) som(mc, c, ss.golpe(), 0.45f, 0.9f + (float) Math.random() * 0.2f, dist);
            }
        }

        // === aura das criaturas mini
        if (!mortoOuMiragem && NatalBestiario.mini(escala))
            NatalCriaturaFx.aura(p.f_82479_, p.f_82480_, p.f_82481_, (float) (1.2 * c.m_20205_()));

        // === ELITE faíscas douradas subindo
        float dt = st.ultimo == 0 ? 0 : (float) Math.min(0.1, agora - st.ultimo);
        st.ultimo = agora;
        if (!mortoOuMiragem && NatalBestiario.elite(escala) && dist < 32 * 32
                && Math.random() < dt * 1.5)
            ColheitaCriaturaFx.estrelas(p.f_82479_, p.f_82480_ + c.m_20206_() * 0.8, p.f_82481_,
                    1, 0xFFD27A, c.m_20205_() * 0.5f);
    }

    /** Efeito do golpe corpo-a-corpo, por criatura. */
static void golpe(ColheitaCriatura c, NatalBestiario.Ficha f, float escala) {
        // a direção sai do yaw do corpo
        float yaw = c.f_20883_;
        Vec3 fw = Vec3.m_82498_(0, yaw);
        Vec3 p = c.m_20182_();
        // pe combines the definition scale with the creature scale. At 1.5 × 1.2 = 1.8, the golem
        // wave lands 1.3 × 1.8 = 2.34 blocks ahead.
        float pe = c.def().escala() * escala;
        switch (f.id()) {
            case "golem_neve", "urso_geleira" -> { // onda + impacto no chão à frente
                Vec3 m = p.m_82549_(fw.m_82490_(1.3 * pe));
                ColheitaCriaturaFx.onda(m.m_82520_(0, 0.08, 0), 0.3f, 1.8f * pe, f.cor(), 0.4f, 0.8f);
                ColheitaCriaturaFx.impacto(m.m_82520_(0, 0.4 * pe, 0), f.cor(), 1.3f * pe);
            }
            case "lobo_gelo" -> { // bote curto: impacto à frente
                Vec3 m = p.m_82549_(fw.m_82490_(1.1 * pe));
                ColheitaCriaturaFx.impacto(m.m_82520_(0, 0.7 * pe, 0), f.cor(), 1.0f * pe);
            }
            case "lanceiro_coroa" -> { // estocada: feixe à frente
                Vec3 a = p.m_82520_(0, 1.4 * pe, 0).m_82549_(fw.m_82490_(0.6 * pe));
                Vec3 b = a.m_82549_(fw.m_82490_(2.4 * pe));
                ColheitaCriaturaFx.feixe(a, b, 0.35f * pe, f.cor(), 0.22f);
                ColheitaCriaturaFx.impacto(b, f.cor(), 1.1f * pe);
            }
            default -> // corte à frente
                    ColheitaCriaturaFx.corte(p.m_82549_(fw.m_82490_(0.8 * pe)).m_82520_(0, 1.2 * pe, 0),
                            yaw, 1.5f * pe, f.cor(), 0.26f, false);
        }
    }

    static void som(Minecraft mc, ColheitaCriatura c, SoundEvent ev,
                    float vol, float pitch, double dist) {
        // Sounds are skipped beyond 20 blocks, since dist is squared, and when the event is null.
        if (ev == null || mc.f_91073_ == null || dist > 20 * 20) return;
        mc.f_91073_.m_7785_(c.m_20185_(), c.m_20186_(), c.m_20189_(), ev,
                SoundSource.HOSTILE, vol, pitch, false);
    }
}
