package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.champions.vitrines.cliente.VitrineLuz;
import com.dragonminez.champions.vitrines.logica.VitrineRegras;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * VITRINE - a mira do especial, desenhada so no cliente (sem entidade): uma chama sobre o boss que sobe com a
 * barra do especial e um anel no chao que avisa, solta e volta conforme o sinal recebido.
 *
 * A propriedade {@code dragonminez.champions.vitrines.fx=false} desliga tudo.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VitrineMira {

    /**
     * Any value other than "false", in any case, leaves the effect on, including when the property
     * is absent.
     */
    static final boolean LIGADO =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.vitrines.fx", "true"));

    /** A luta em que a mira aparece. */
    static final String LUTA = "yamoshi_b28";

    static final int RUBRO = 0xFF3B52, RUBRO2 = 0xFFD0D6;

    /** chave da barra real do especial (o id do boss vem no segundo argumento). */
    static final String CHAVE_BARRA = "gui.dragonminez.saga_motor.barra";

    /** O sinal vigente (o boss em luta e o dono). */
    private static int boss = -1;
    private static VitrineRegras.Mira fase = VitrineRegras.Mira.NADA;
    private static long desdeMs, duraMs = 1L;

    /** A barra do especial que chegou pelo HUD (a chama sobe com ela). */
    private static float barra = -1f;
    private static long barraEm;
    private static int barraBoss = -1;

    private VitrineMira() {}

    /** Chegada do sinal. {@code duraMs} fica sempre >= 1 porque e divisor. */
    public static void sinal(int boss, String fase, long duraMs, long desdeMs) {
        if (!LIGADO || fase == null) return;
        VitrineMira.boss = boss;
        VitrineMira.desdeMs = desdeMs;
        switch (fase) {
            case "aviso" -> { VitrineMira.fase = VitrineRegras.Mira.AVISO; VitrineMira.duraMs = 900L; }
            // Only SOLTA uses the received duration, and it is floored at 300 ms. AVISO and VOLTA
            // ignore the argument and use fixed lengths.
            case "solta" -> { VitrineMira.fase = VitrineRegras.Mira.SOLTA; VitrineMira.duraMs = Math.max(300L, duraMs); }
            case "volta" -> { VitrineMira.fase = VitrineRegras.Mira.VOLTA; VitrineMira.duraMs = 450L; }
            // An unknown phase name clears the ring, but boss and desdeMs have already been
            // overwritten.
            default -> VitrineMira.fase = VitrineRegras.Mira.NADA;
        }
    }

    /** A barra do especial acabou de ser pintada (o segundo argumento da chave traz o id do boss). */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void barra(CustomizeGuiOverlayEvent.BossEventProgress e) {
        if (!LIGADO) return;
        try {
            LerpingBossEvent ev = e.getBossEvent();
            Component nome = ev.m_18861_();
            if (nome.m_214077_() instanceof TranslatableContents tc && CHAVE_BARRA.equals(tc.m_237508_())) {
                Object[] args = tc.m_237523_();
                // The id may arrive as a Component or as a plain object. A parse failure is caught
                // below before barra and barraEm are touched, so the last good reading stands.
                barraBoss = args.length > 1
                        ? Integer.parseInt(String.valueOf(args[1] instanceof Component c ? c.getString() : args[1]))
                        : -1;
                barra = ev.m_142717_();
                barraEm = System.currentTimeMillis();
            }
        } catch (RuntimeException ignored) {
            // barra sem o id / args inesperados: o enfeite so pula a leitura, nunca o HUD
        }
    }

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent e) {
        if (!LIGADO) return;
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || BossCena.ativa()) return; // a cena do boss tem prioridade
        BossFightClient.Estado est = BossFightClient.estado();
        // Leaving the fight or being in phase 0 drops the signal, so an old ring cannot reappear
        // when the fight comes back.
        if (est == null || !LUTA.equals(est.def()) || est.fase() < 1) { fase = VitrineRegras.Mira.NADA; return; }
        long t = System.currentTimeMillis();
        float pt = e.getPartialTick();
        Entity alvoBoss = BossCena.entidade(est.boss());
        if (alvoBoss == null) return;
        try {
            // 1) a chama sobre a barra do especial - so enquanto o HUD do boss ainda "fala dele"
            if (barraBoss == est.boss() && t - barraEm < 1500L && barra >= 0f) {
                Vec3 base = alvoBoss.m_20318_(pt);
                double alt = VitrineRegras.alturaDaChama(barra);
                // The fifth argument grows from 0.55 at an empty bar to 1.0 at a full one.
                VitrineLuz.chama(e.getPoseStack(), e.getCamera(), base, (float) alt,
                        0.55f + 0.45f * barra, RUBRO, RUBRO2, t / 1000.0);
            }
            // 2) o anel da mira em volta do boss
            if (fase == VitrineRegras.Mira.NADA || boss != est.boss()) return;
            // Fraction of the current phase that has elapsed. For example, an AVISO signal 1000 ms
            // old with duraMs 900 gives a prog of about 1.11.
            double prog = (double) (t - desdeMs) / Math.max(1L, duraMs);
            // A held AVISO stays at prog 1.0 until 2.5 times its duration (2250 ms for 900). After
            // that it drops to NADA, while SOLTA and VOLTA clear as soon as they reach 1.0.
            if (prog >= 1.0) {
                // passou a hora: o aviso fica parado ate 2.5x a duracao. A SOLTA/VOLTA nao esperam
                if (fase == VitrineRegras.Mira.AVISO && prog < 2.5) prog = 1.0;
                else { fase = VitrineRegras.Mira.NADA; return; }
            }
            double[] reg = VitrineRegras.anelDaMira(fase, prog);
            // o anel nasce no CHAO sob o boss
            Vec3 raiz = VitrineLuz.noChao(mc, alvoBoss.m_20318_(pt));
            VitrineLuz.anelDeAviso(e.getPoseStack(), e.getCamera(), raiz, (float) reg[0],
                    (float) reg[1], (float) reg[2], RUBRO, RUBRO2, t / 1000.0);
        } catch (RuntimeException ex) {
            LogUtils.getLogger().debug("[DMZ vitrines] mira: {}", ex.toString());
        } finally {
            // This also runs on the returns inside the try. Returns taken before the try skip it.
            DsDesenho.fechar(); // o frame FECHA o buffer aberto aqui, SEMPRE
        }
    }
}
