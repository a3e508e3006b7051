package com.dragonminez.champions.esferas;

import com.dbchampions.core.client.DragonCarrierPresentation;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.common.init.MainSounds;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Os efeitos de luz das esferas no mundo: a queda do céu até os destinos, as esferas no chão,
 * quem as carrega, os baús do radar, os estouros e a pedra do fim.
 *
 * <p>Palete: laranja vivo, laranja claro e branco quente.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EsferasMundoFx {

    private EsferasMundoFx() {
    }

    private static final Set<String> AVISADOS = ConcurrentHashMap.newKeySet();

    /** Laranja vivo da esfera — destaques, raios e brilhos. */
    static final int LARANJA = 0xFFA43A;
    /** Um tom mais claro, para o núcleo que pulsa. */
    static final int LARANJA_CLARO = 0xFFD28A;
    /** Branco quente — o miolo do brilho. */
    static final int BRANCO = 0xFFF4DC;
    /** Cinza da pedra. */
    static final int PEDRA = 0xB9BCBE;
    /** Branco azulado frio — a luz da racha no céu. */
    static final int AZUL_RACHA = 0xBFD6FF;

    /** Altura da racha no céu, em blocos acima do santuário. */
    static final double ALTURA_RACHA = 170.0;

    /**
     * Até onde um efeito pode ficar da câmera: 85% da distância de visão, ou 70% do fim da névoa
     * quando ela está mais perto; sempre entre 24 e 480 blocos.
     */
    static double limiteCeu() {
        Minecraft mc = Minecraft.m_91087_();
        double rd = mc.f_91066_.m_193772_() * 16 * 0.85;
        double nevoa = RenderSystem.getShaderFogEnd();
        // A fog end of 1 or less counts as no fog. Example: 12 chunks of view gives 12 * 16 * 0.85
        // = 163.2. With fog ending at 150, 150 * 0.70 = 105 is used.
        double lim = nevoa > 1.0 ? Math.min(rd, nevoa * 0.70) : rd;
        return Math.max(24.0, Math.min(480.0, lim));
    }

    /**
     * Traz um ponto longe demais para dentro do limite, na mesma direção a partir da câmera.
     * Tudo que participa do mesmo corte tem que vir por aqui.
     */
    static Vec3 ceu(Vec3 p, Vec3 cam) {
        double lim = limiteCeu();
        Vec3 d = p.m_82546_(cam);
        double l = d.m_82553_();
        // The limit is at least 24, so l is never 0 in the division.
        return l <= lim ? p : cam.m_82549_(d.m_82490_(lim / l));
    }

    /**
     * Fator de tamanho para um ponto trazido por {@link #ceu}: 1 dentro do limite e, fora dele,
     * menor na proporção da distância — o longe em perspectiva.
     */
    static double escala(Vec3 p, Vec3 cam) {
        double lim = limiteCeu();
        double l = p.m_82554_(cam);
        // Example: with a limit of 100, a point 250 blocks away gets 0.4.
        return l <= lim ? 1.0 : lim / l;
    }

    /** O item é uma esfera do Champions ou do evento de Namek? */
    static boolean gerenciada(ItemEntity e) {
        ItemStack s = e.m_32055_();
        // No tag means false. Either key is enough.
        if (s.m_41619_() || !s.m_41782_()) return false;
        return s.m_41783_().m_128441_("ChampionsDragonBall") || s.m_41783_().m_128441_("NamekEventoBola");
    }

    /**
     * Call only after gerenciada, because the tag is read without a null check. If both keys are
     * present, the Champions one wins. The clamp to 1..7 keeps n - 1 a valid index into pousou.
     */
    static int estrelas(ItemEntity e) {
        CompoundTag t = e.m_32055_().m_41783_();
        String chave = t.m_128441_("ChampionsDragonBall") ? "ChampionsDragonBall" : "NamekEventoBola";
        return Mth.m_14045_(t.m_128469_(chave).m_128451_("star"), 1, 7);
    }

    // ===================================================================== render

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        PoseStack ps = e.getPoseStack();
        Camera cam = e.getCamera();
        float parcial = e.getPartialTick();
        double agora = Util.m_137550_() / 1000.0;

        // Any exception stops the remaining effects for this frame. The finally block still calls
        // DsDesenho.fechar.
        try {
            DsDesenho.Pincel luz = new DsDesenho.Pincel(ps, cam, DsDesenho.luz());
            DsDesenho.Pincel chao = new DsDesenho.Pincel(ps, cam, DsDesenho.chaoLuz());
            DsDesenho.Pincel veu = new DsDesenho.Pincel(ps, cam, DsDesenho.veu());

            queda(luz, chao, cam.m_90583_());
            esferasNoChao(luz, chao, mc, cam.m_90583_(), parcial, agora);
            if (EsferasConfig.brilhoCarregador()) carregadores(luz, mc, cam, parcial, agora);
            if (EsferasConfig.brilhoBaus()) baus(luz, agora);
            estouros(luz, chao);
            pedra(luz, veu, ps, cam, mc);
        } catch (RuntimeException falha) {
            // Each distinct failure text is logged only once, so a failure that repeats every
            // frame does not flood the log.
            if (AVISADOS.add(String.valueOf(falha)))
                LogUtils.getLogger().warn("[DMZ esferas] fx: {}", falha.toString(), falha);
        } finally {
            DsDesenho.fechar();
        }

        // A separate block from the light effects, so a failure in the models does not cut off the
        // lights, and the other way round. It has to run after queda, which fills VOANDO.
        try {
            esferasDaPedra(ps, cam, mc);
            // As bolas em voo, juntadas por queda(), como modelo de verdade.
            desenharVoando(ps, cam, mc);
        } catch (RuntimeException falha) {
            LogUtils.getLogger().debug("[DMZ esferas] pedra: {}", falha.toString());
        }
    }

    /** O ponto no céu de onde as bolas saem, acima do santuário. */
    static Vec3 racha(EsferasRede.Queda q) {
        return Vec3.m_82512_(q.santuario()).m_82520_(0, ALTURA_RACHA, 0);
    }

    /**
     * Onde está a bola na sua viagem, de {@code de} até {@code para}, com {@code u} de 0 a 1: uma
     * curva de Bézier quadrática cujo ponto de controle fica acima do meio do caminho e um pouco
     * deslocado para o lado.
     */
    static Vec3 noVoo(Vec3 de, Vec3 para, double u) {
        Vec3 meio = de.m_82549_(para).m_82490_(0.5);
        // O deslocamento horizontal do caminho, para a curva se abrir para o lado dele.
        Vec3 lado = new Vec3(para.f_82479_ - de.f_82479_, 0, para.f_82481_ - de.f_82481_);
        // The control point is at least 40 * 0.35 = 14 blocks above the midpoint. For a 170-block
        // drop it is 59.5 blocks, plus 15% of the horizontal offset to the side.
        Vec3 ctrl = meio.m_82520_(0, Math.max(40, de.f_82480_ - para.f_82480_) * 0.35, 0)
                .m_82549_(lado.m_82490_(0.15));
        double a = 1.0 - u;
        // At u = 0 this gives de and at u = 1 it gives para.
        return de.m_82490_(a * a).m_82549_(ctrl.m_82490_(2 * a * u)).m_82549_(para.m_82490_(u * u));
    }

    /** Uma bola em voo, a desenhar neste quadro. */
    record Bola(Vec3 pos, int estrelas, double diametro, float r, float g, float b) {}

    private static final List<Bola> VOANDO = new ArrayList<>();

    /**
     * Diâmetro para a bola continuar legível de longe: nunca menos que 1,1% da distância ao olho.
     */
    static double legivel(double diametro, Vec3 p, Vec3 olho) {
        // For example, a ball 200 blocks away is drawn at least 2.2 blocks wide.
        return Math.max(diametro, p.m_82554_(olho) * 0.011);
    }

    private static void desenharVoando(PoseStack ps, Camera cam, Minecraft mc) {
        if (VOANDO.isEmpty()) return;
        Vec3 olho = cam.m_90583_();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        double t = Util.m_137550_() / 1000.0;
        for (Bola b : VOANDO) {
            ps.m_85836_();
            ps.m_85837_(b.pos().f_82479_ - olho.f_82479_,
                    b.pos().f_82480_ - olho.f_82480_,
                    b.pos().f_82481_ - olho.f_82481_);
            EsferaModelo3D.noMundo(ps, buf, b.estrelas(), legivel(b.diametro(), b.pos(), olho),
                    EsferaModelo3D.viradaPara(b.pos(), olho, t, b.estrelas()), b.r(), b.g(), b.b(), 1f);
            ps.m_85849_();
        }
        VOANDO.clear();
        buf.m_109911_();
    }

    /**
     * A descida: a racha no céu, cada bola voando até o seu destino, o impacto quando ela pousa
     * — flash, anéis e brilhos subindo — e as colunas de luz sobre os destinos.
     */
    private static void queda(DsDesenho.Pincel luz, DsDesenho.Pincel chao, Vec3 olho) {
        // Cleared at the start of every frame, so balls from a frame that failed before
        // desenharVoando are never drawn again.
        VOANDO.clear();
        double t = EsferasCliente.tQueda();
        EsferasRede.Queda q = EsferasCliente.queda;
        if (t < 0 || q == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // The world's dimension id is compared as text with the one sent with the fall.
        if (!mc.f_91073_.m_46472_().m_135782_().toString().equals(q.dimensao())) return;
        double dur = q.duracaoMs() / 1000.0;
        Vec3 r = racha(q);

        // A racha de luz no céu de onde as esferas saem: abre nos primeiros 2 s e some no último
        // 0,8 s, logo depois da saída da última bola.
        double fimRacha = EsferasLinhaTempo.saida(6) + 0.8;
        if (t < fimRacha) {
            double k = Math.min(1.0, t / 2.0);                // abrindo
            // Goes linearly from 1 to 0 over the last 0.8 s.
            double some = t > fimRacha - 0.8 ? (fimRacha - t) / 0.8 : 1.0;
            Vec3 rp = ceu(r, olho);
            double s = escala(r, olho);
            luz.brilho(rp, 26 * s * k, DsDesenho.argb((float) (0.35 * some), AZUL_RACHA));
            luz.brilho(rp, 9 * s * (0.7 + 0.3 * k), DsDesenho.argb((float) (0.9 * some), BRANCO));
            Vec3 h = new Vec3(1, 0, 0), v = new Vec3(0, 1, 0);
            luz.faisca(rp, h, 30 * s * k, 0.9 * s, DsDesenho.argb((float) (0.8 * some), BRANCO));
            luz.faisca(rp, h.m_82490_(-1), 30 * s * k, 0.9 * s, DsDesenho.argb((float) (0.8 * some), BRANCO));
            luz.faisca(rp, v, 22 * s * k, 0.9 * s, DsDesenho.argb((float) (0.8 * some), BRANCO));
            luz.faisca(rp, v.m_82490_(-1), 22 * s * k, 0.9 * s, DsDesenho.argb((float) (0.8 * some), BRANCO));
            // Faíscas espalhadas em volta, em direções sorteadas pela posição do santuário.
            Random rr = new Random(q.santuario().m_121878_());
            for (int i = 0; i < 6; i++) {
                double a = rr.nextDouble() * Math.PI * 2;
                Vec3 d = new Vec3(Math.cos(a), Math.sin(a) * 0.6, Math.sin(a * 1.7) * 0.4);
                luz.faisca(rp, d, (10 + 8 * rr.nextDouble()) * s * k, 0.25 * s, DsDesenho.argb((float) (0.6 * some), BRANCO));
            }
        }

        // At most 7 balls, the size of tocou and pousou.
        for (int i = 0; i < Math.min(7, q.destinos().size()); i++) {
            Vec3 alvo = Vec3.m_82539_(q.destinos().get(i)).m_82520_(0, 0.4, 0);
            double u = EsferasLinhaTempo.progresso(i, t, dur);
            if (u >= 0 && u < 1) {
                // Em voo: uma fita que segue o arco da racha até o destino, com a cauda atrás da
                // cabeça.
                int n = 14;
                Vec3[] pts = new Vec3[n];
                float[] larg = new float[n];
                int[] cor = new int[n];
                double cauda = 0.18; // o quanto de caminho a fita carrega atrás da cabeça
                for (int k = 0; k < n; k++) {
                    double f = (double) k / (n - 1); // 0 na ponta da cauda, 1 na cabeça
                    // Clamped at 0 so the tail never starts before the racha. At u = 0.5, the tail
                    // tip (f = 0) is at 0.32 of the path.
                    double uu = Math.max(0, u - cauda * (1 - f));
                    Vec3 p = noVoo(r, alvo, uu);
                    double s = escala(p, olho);
                    pts[k] = ceu(p, olho);
                    larg[k] = (float) ((0.4 + 3.2 * f) * s);
                    // Opacity goes from 0.05 at the tail tip to 0.9 at the head.
                    cor[k] = DsDesenho.argb((float) (0.05 + 0.85 * f), DsDesenho.mix(0x7A3A80, LARANJA, (float) f));
                }
                luz.fita(pts, larg, cor, true);
                // A cabeça: o brilho da própria esfera em queda.
                Vec3 cab = pts[n - 1];
                // The scale comes from the unclamped point, because pts[n - 1] has already been
                // pulled in by ceu.
                double s = escala(noVoo(r, alvo, u), olho);
                luz.brilho(cab, 5.5 * s, DsDesenho.argb(0.6f, LARANJA));
                luz.brilho(cab, 2.0 * s, DsDesenho.argb(0.95f, BRANCO));

                // O modelo da esfera na cabeça, desenhado depois em desenharVoando.
                VOANDO.add(new Bola(cab, i + 1, 1.0 * s, 1f, 1f, 1f));
            }
            // O pouso: marca o instante e toca o som uma vez, se o jogador estiver a menos de
            // 160 blocos.
            double tPouso = EsferasLinhaTempo.pouso(i, dur);
            double dp = t - tPouso;
            // Marks the landing once and records the clock time in pousou[i]. Ball i has i + 1
            // stars, so esferasNoChao reads the same slot with pousou[n - 1].
            if (dp >= 0 && !tocou[i]) {
                tocou[i] = true;
                EsferasCliente.pousou[i] = Util.m_137550_();
                double dist = Minecraft.m_91087_().f_91074_.m_20182_().m_82554_(alvo);
                if (dist < 160) {
                    Minecraft.m_91087_().f_91073_.m_7785_(alvo.f_82479_, alvo.f_82480_, alvo.f_82481_,
                            MainSounds.DRAGONBALLS.get(), SoundSource.AMBIENT,
                            (float) Math.max(0.25, 1.2 - dist / 160.0), 1f, false);
                }
            }
            // Resets while the landing is still ahead, so a new fall plays the sound again.
            if (dp < 0) tocou[i] = false;
            // O impacto: um flash que some rápido, dois anéis que se abrem no chão e brilhos que
            // sobem e caem, tudo em pouco mais de 2 s.
            if (dp >= 0 && dp < 2.2) {
                Vec3 a = ceu(alvo, olho);
                double s = escala(alvo, olho);
                float fl = (float) Math.max(0, 1 - dp / 0.6);   // flash: desce em 0.6 s
                if (fl > 0) {
                    luz.brilho(a.m_82520_(0, 1.0, 0), 9 * s * (1 + dp), DsDesenho.argb(0.8f * fl, LARANJA_CLARO));
                    luz.brilho(a, 3.0 * s, DsDesenho.argb(fl, BRANCO));
                }
                float an = (float) Math.min(1, dp / 1.2);       // anel: expande em 1.2 s e some
                float aa = 1 - an;
                chao.anel(a.m_82520_(0, 0.05, 0), new Vec3(0, 1, 0), (1 + 9 * an) * s, (1.6 + 10 * an) * s,
                        DsDesenho.argb(0.9f * aa, LARANJA_CLARO), DsDesenho.argb(0f, LARANJA), 48);
                chao.anel(a.m_82520_(0, 0.05, 0), new Vec3(0, 1, 0), (0.5 + 4 * an) * s, (0.9 + 4.6 * an) * s,
                        DsDesenho.argb(0.7f * aa, BRANCO), DsDesenho.argb(0f, BRANCO), 32);
                // Brilhos que voam para fora, sobem e caem, sumindo.
                Random rr = new Random(31L * i + q.santuario().m_121878_());
                for (int k = 0; k < 10; k++) {
                    double ang = rr.nextDouble() * Math.PI * 2;
                    double sobe = 0.6 + rr.nextDouble() * 1.4;
                    double longe = 1.0 + rr.nextDouble() * 3.0;
                    double v = Math.min(1, dp / 1.4);           // a onda cresce em 1.4 s...
                    // At v = 1 the height is sobe * 2.4 - 1.6, which is -0.16 blocks when sobe is
                    // 0.6.
                    Vec3 p = a.m_82520_(Math.cos(ang) * longe * v * s, (sobe * 2.4 * v - 1.6 * v * v) * s, Math.sin(ang) * longe * v * s); // ...e cai depois
                    luz.brilho(p, 0.35 * s, DsDesenho.argb((float) (0.6 * (1 - v)), LARANJA_CLARO));
                }
            }
            // A coluna de luz sobre o destino, se os faróis estiverem ligados.
            double col = EsferasLinhaTempo.coluna(i, t, dur);
            if (col > 0.01 && EsferasConfig.farois()) {
                Vec3 a = ceu(alvo, olho);
                double s = escala(alvo, olho);
                luz.feixe(a, 60 * s, (0.9 + 1.4 * col) * s, DsDesenho.argb((float) (0.42 * col), LARANJA));
                luz.feixe(a, 40 * s, (0.3 + 0.4 * col) * s, DsDesenho.argb((float) (0.60 * col), BRANCO));
            }
        }
    }

    /** Quais pousos já tocaram o som (uma vez cada); volta a false antes do pouso. */
    private static final boolean[] tocou = new boolean[7];

    // ============================================================== no chão

    private static void esferasNoChao(DsDesenho.Pincel luz, DsDesenho.Pincel chao, Minecraft mc, Vec3 olho, float parcial, double agora) {
        for (Entity en : mc.f_91073_.m_104735_()) {
            if (!(en instanceof ItemEntity it) || !gerenciada(it)) continue;
            Vec3 c = EsferaItemRender.centro(it, parcial);
            double d = olho.m_82554_(c);
            int n = estrelas(it);
            // O brilho pulsa, mais depressa quando o jogador está a menos de 12 blocos.
            double pulso = 0.5 + 0.5 * Math.sin(agora * Math.PI * 2 / (d < 12 ? 1.3 : 2.4) + n);
            luz.brilho(c, 0.75 + 0.15 * pulso, DsDesenho.argb((float) (0.30 + 0.20 * pulso), LARANJA));
            // Faíscas girando em volta.
            for (int k = 0; k < 4; k++) {
                double a = agora * 0.9 + k * (Math.PI / 2) + n;
                Vec3 p = c.m_82520_(Math.cos(a) * 0.75, Math.sin(a * 2) * 0.12 + 0.05, Math.sin(a) * 0.75);
                luz.faisca(p, new Vec3(0, 1, 0), 0.16, 0.05, DsDesenho.argb(0.85f, BRANCO));
                luz.faisca(p, new Vec3(1, 0, 0), 0.12, 0.04, DsDesenho.argb(0.85f, BRANCO));
            }
            // O anel no chão, mais forte quanto mais perto o jogador está.
            if (d < 12) {
                float k = (float) (1 - d / 12);
                // Sits just above the top of the block the item is in.
                Vec3 base = new Vec3(c.f_82479_, Math.floor(it.m_20186_()) + 0.03, c.f_82481_);
                double rr = 0.7 + 0.25 * Math.sin(agora * 3);
                chao.anel(base, new Vec3(0, 1, 0), rr, rr + 0.12,
                        DsDesenho.argb(0.7f * k, LARANJA_CLARO), DsDesenho.argb(0.25f * k, LARANJA), 40);
            }
            // O farol aparece entre 10 e 40 blocos de distância e fica mais forte no primeiro
            // minuto depois do pouso.
            if (EsferasConfig.farois()) {
                long pousou = EsferasCliente.pousou[n - 1];
                // The boost is 1 at landing and falls to 0 over 60 s, so it is 0.5 after 30 s. A
                // zero in pousou means no landing was seen, so there is no boost.
                double logo = pousou == 0 ? 0 : Math.max(0, 1 - (Util.m_137550_() - pousou) / 60000.0);
                // Below 10 blocks the opacity is 0 and the beam is not drawn. At 25 blocks, 30 s
                // after landing, it is 0.5 * 0.37 = 0.185.
                float a = (float) (Mth.m_14008_((d - 10) / 30.0, 0, 1) * (0.22 + 0.30 * logo));
                if (a > 0.01) luz.feixe(c, 40, (0.35 + 0.60 * logo), DsDesenho.argb(a, LARANJA));
            }
        }
    }

    // ============================================================== carregando

    /**
     * Quem estiver CARREGANDO esferas brilha, com uma luz girando em volta para cada esfera e um
     * pilar curto acima da cabeça.
     */
    private static void carregadores(DsDesenho.Pincel luz, Minecraft mc, Camera cam, float parcial, double agora) {
        for (Player p : mc.f_91073_.m_6907_()) {
            int mask;
            try {
                mask = DragonCarrierPresentation.mask(p.m_20148_());
            } catch (RuntimeException | LinkageError semCore) {
                // Sem o core do Champions não há quem mostrar.
                return;
            }
            if (mask == 0 || p.m_20145_()) continue;
            // Primeira pessoa: o próprio jogador não aparece na tela, então não ganha a aura.
            if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) continue;
            // Only the low 7 bits count, one per ball. For example, 0b1010011 gives 4 orbiting
            // lights. If none of them is set, qtd is 0 and the loop that divides by qtd does not
            // run.
            int qtd = Integer.bitCount(mask & 0x7F);
            Vec3 c = p.m_20318_(parcial).m_82520_(0, p.m_20206_() * 0.48, 0);
            double pulso = 0.5 + 0.5 * Math.sin(agora * 3.2);
            luz.brilho(c, 0.9 + 0.25 * pulso, DsDesenho.argb((float) (0.28 + 0.14 * pulso), LARANJA));
            for (int k = 0; k < qtd; k++) {
                double ang = agora * 1.6 + k * Math.PI * 2 / qtd;
                luz.brilho(c.m_82520_(Math.cos(ang) * 0.7, Math.sin(ang * 2) * 0.1, Math.sin(ang) * 0.7), 0.14, DsDesenho.argb(0.9f, LARANJA_CLARO));
            }
            // Pilar curtinho acima da cabeça.
            luz.feixe(p.m_20318_(parcial).m_82520_(0, p.m_20206_() + 0.3, 0), 10, 0.35, DsDesenho.argb((float) (0.16 + 0.08 * pulso), LARANJA));
        }
    }

    // ====================================================================== baús

    /**
     * Contornos dos baús que o radar desta dimensão aponta; o cliente vive do que a rede mandou.
     */
    private static void baus(DsDesenho.Pincel luz, double agora) {
        EsferasRede.Radar r = EsferasCliente.radarAqui();
        if (r == null) return;
        // O conjunto de Namek tem cores próprias; os outros usam o laranja das esferas.
        boolean namek = "namek".equals(r.conjunto());
        int base = namek ? 0x5FE0C0 : LARANJA;
        int clara = namek ? 0xB6F7E6 : LARANJA_CLARO;
        for (BlockPos b : r.baus()) {
            // The phase depends on the position, so chests do not pulse together.
            double pulso = 0.5 + 0.5 * Math.sin(agora * 2.6 + b.m_121878_());
            int cor = DsDesenho.argb((float) (0.45 + 0.35 * pulso), clara);
            // O contorno: as 12 arestas do cubo, um pouco para fora do bloco.
            double e = 0.03;
            double x0 = b.m_123341_() - e, y0 = b.m_123342_() - e, z0 = b.m_123343_() - e;
            double x1 = b.m_123341_() + 1 + e, y1 = b.m_123342_() + 1 + e, z1 = b.m_123343_() + 1 + e;
            // Corners 0-3 are the bottom and 4-7 are the top, in the same order. The edges are the
            // two rings plus the four verticals.
            double[][] cantos = {{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1},
                    {x0, y1, z0}, {x1, y1, z0}, {x1, y1, z1}, {x0, y1, z1}};
            int[][] arestas = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4},
                    {0, 4}, {1, 5}, {2, 6}, {3, 7}};
            for (int[] a : arestas) {
                Vec3 p = new Vec3(cantos[a[0]][0], cantos[a[0]][1], cantos[a[0]][2]);
                Vec3 q = new Vec3(cantos[a[1]][0], cantos[a[1]][1], cantos[a[1]][2]);
                // Um pouco mais larga no meio da aresta.
                luz.fita(new Vec3[]{p, p.m_82549_(q).m_82490_(0.5), q},
                        new float[]{0.10f, 0.14f, 0.10f}, new int[]{cor, cor, cor}, true);
            }
            // E o brilho que sai de dentro, com um feixe curto para cima.
            Vec3 c = Vec3.m_82512_(b);
            luz.brilho(c, 1.2 + 0.2 * pulso, DsDesenho.argb((float) (0.18 + 0.12 * pulso), base));
            luz.feixe(c.m_82520_(0, 0.5, 0), 14, 0.4, DsDesenho.argb((float) (0.2 + 0.1 * pulso), base));
        }
    }

    // ================================================================= estouros

    /**
     * Os estouros recebidos da rede, cada um vivendo até 3 s: o comum é um clarão com faíscas
     * abrindo; o de desejo são anéis subindo, um clarão inicial e um feixe na cor dele.
     */
    private static void estouros(DsDesenho.Pincel luz, DsDesenho.Pincel chao) {
        long agora = Util.m_137550_();
        EsferasCliente.estouros.removeIf(velho -> agora - velho.inicio() > 3000L);
        for (EsferasCliente.Estouro e : EsferasCliente.estouros) {
            double t = (agora - e.inicio()) / 1000.0;
            if (!e.desejo()) {
                // The common burst fades in 0.8 s, but the entry stays in the list until 3 s.
                float a = (float) Math.max(0, 1 - t / 0.8);
                luz.brilho(e.pos(), 0.6 + 1.2 * t, DsDesenho.argb(0.7f * a, LARANJA_CLARO));
                for (int k = 0; k < 8; k++) {
                    double ang = k * Math.PI / 4;
                    luz.faisca(e.pos().m_82520_(Math.cos(ang) * t * 1.6, t * 0.6, Math.sin(ang) * t * 1.6),
                            new Vec3(Math.cos(ang), 0.4, Math.sin(ang)), 0.25, 0.05, DsDesenho.argb(a, BRANCO));
                }
                continue;
            }
            float a = (float) Math.max(0, 1 - t / 3.0);
            // Três anéis, um atrás do outro, subindo até 2.4 blocos.
            for (int k = 0; k < 3; k++) {
                // The rings start 0.35 s apart and stop at 2.4 blocks after 1.5 s.
                double tt = t - k * 0.35;
                if (tt < 0) continue;
                double y = Math.min(2.4, tt * 1.6);
                chao.anel(e.pos().m_82520_(0, y, 0), new Vec3(0, 1, 0), 0.7 + 0.2 * k, 0.95 + 0.2 * k,
                        DsDesenho.argb(0.8f * a, e.cor()), DsDesenho.argb(0f, e.cor()), 40);
            }
            if (t < 0.6) {
                luz.brilho(e.pos().m_82520_(0, 1.0, 0), 2.5 + 3.0 * t,
                        DsDesenho.argb((float) (0.6 * (1 - t / 0.6)), BRANCO));
            }
            luz.feixe(e.pos(), 18 * Math.min(1, t * 2), 0.8, DsDesenho.argb(0.35f * a, e.cor()));
        }
    }

    // ==================================================================== pedra

    /** Quando as esferas terminam de virar pedra, em segundos desde o início do fim. */
    static double fimPedra() {
        return 3.1;
    }

    /**
     * Posição e grau de pedra da esfera {@code i} no tempo {@code t}: as sete se abrem num
     * círculo acima do santuário e sobem. Devolve {x, y, z, pedra}, ou null depois que ela some.
     */
    static double[] pedraEstado(int i, double t, Vec3 centro, long semente) {
        // With stone the ball disappears at 3.1 + 0.42 = 3.52 s, and without it at 3.625 s.
        if (t > fimPedra() + 0.7 * (EsferasLinhaTempo.comPedra ? 0.6 : 0.75)) return null;
        double ang = -Math.PI / 2 + i * Math.PI * 2 / 7;
        double raio = 2.4;
        double u = Math.min(1, t / 1.0);
        // Eases out from 1.2 to 3.2 blocks in the first second. At u = 0.5 it is 2.7.
        double alt = 1.2 + 2.0 * (1 - (1 - u) * (1 - u));
        // The radius opens from 0.96 to 2.4 blocks.
        double x = Math.cos(ang) * raio * (0.4 + 0.6 * u);
        double z = Math.sin(ang) * raio * (0.4 + 0.6 * u);
        // Stone starts at t = 1 and is complete at t = 2.6. The tp and tc clocks in pedra use the
        // same marks.
        double pedra = EsferasLinhaTempo.comPedra ? Mth.m_14008_((t - 1.0) / 1.6, 0, 1) : 0;
        return new double[]{centro.f_82479_ + x, centro.f_82480_ + alt, centro.f_82481_ + z, pedra};
    }

    /**
     * A cabeça do feixe da esfera {@code i}, {@code tf} segundos depois de partir: espirala
     * fechando o raio e sobe até 70 blocos acima do santuário em 2.4 s.
     */
    static Vec3 cabecaFeixe(int i, double tf, Vec3 centro) {
        double u = Mth.m_14008_(tf / 2.4, 0, 1);
        double ang0 = -Math.PI / 2 + i * Math.PI * 2 / 7;
        double junta = Math.min(1, tf / 0.25);
        // Closes from 2.4 to 0.55 in the first 0.25 s, then shrinks to 15% of that at the top.
        double raio = Mth.m_14139_(junta, 2.4, 0.55) * (1 - 0.85 * u * u);
        // A total of 1.4 turns over the 2.4 s.
        double ang = ang0 + Math.PI * 2 * (0.8 * u + 0.6 * u * u);
        // At u = 1 the height is 3.2 + 66.8 = 70, the same alto used in pedra.
        double alt = 3.2 + 66.8 * (0.25 * u + 0.75 * Math.pow(u, 2.2));
        return centro.m_82520_(Math.cos(ang) * raio, alt, Math.sin(ang) * raio);
    }

    /** Para onde vai o cometa da esfera {@code i} depois do estouro no alto. */
    static Vec3 direcaoCometa(int i) {
        double ang = -Math.PI / 2 + i * Math.PI * 2 / 7 + 0.2;
        // Even balls go up 0.18 and odd ones down 0.12. Ball 3 gets an extra 0.35.
        double elev = (i % 2 == 0 ? 0.18 : -0.12) + (i == 3 ? 0.35 : 0);
        return new Vec3(Math.cos(ang), elev, Math.sin(ang)).m_82541_();
    }

    /**
     * O fim da cerimônia, em fases: as esferas viram pedra (com poeira caindo), racham e
     * acendem, sobem em feixes espiralados até um ponto no alto, param, estouram e saem como
     * cometas em sete direções.
     */
    private static void pedra(DsDesenho.Pincel luz, DsDesenho.Pincel veu, PoseStack ps, Camera cam, Minecraft mc) {
        long agora = Util.m_137550_();
        // Removal uses the raw clock, without the pulo offset that is added later.
        EsferasCliente.fins.removeIf(velho -> agora - velho.inicio() > (EsferasLinhaTempo.fimTotal() + 0.5) * 1000.0);
        Vec3 olho = cam.m_90583_();
        Vec3 dir = new Vec3(cam.m_252775_()).m_82490_(-1);
        Vec3 cima = new Vec3(cam.m_253028_());
        for (EsferasCliente.Fim f : EsferasCliente.fins) {
            double t = (agora - f.inicio()) / 1000.0;
            if (t < 0) continue;
            // Added after the t < 0 check, so only fins that have already started move forward.
            t += EsferasLinhaTempo.pulo();
            Vec3 c = Vec3.m_82539_(f.santuario());
            // Os relógios de cada fase: racha, feixe, pausa no alto, estouro e cometas.
            double tr = t - fimPedra();
            double tf = tr - 0.7;
            double tp2 = tf - 2.4;
            double te = tp2 - 1.1;
            double tc2 = te - 0.35;
            Vec3 alto = c.m_82520_(0, 70, 0);
            for (int i = 0; i < 7; i++) {
                double[] s = pedraEstado(i, t, c, f.santuario().m_121878_());
                // After a ball disappears, pedraEstado returns null, so the ball is held at its
                // position at fimPedra with full stone (pd = 1). That call is never null, because
                // fimPedra is below the cutoff in pedraEstado.
                double[] s0 = pedraEstado(i, Math.min(t, fimPedra()), c, f.santuario().m_121878_());
                Vec3 p = s != null ? new Vec3(s[0], s[1], s[2]) : new Vec3(s0[0], s0[1], s0[2]);
                float pd = s != null ? (float) s[3] : 1f;
                double tp = t - 1.0;
                double tc = tp - 1.6;
                if (tr < 0) {
                    // O brilho da esfera apaga conforme ela vira pedra.
                    if (pd < 1f) {
                        float apaga = (float) Math.pow(1f - pd, 1.5);
                        luz.brilho(p, 0.6 + 0.6 * apaga, DsDesenho.argb(0.5f * apaga, LARANJA));
                        luz.brilho(p, 0.25, DsDesenho.argb(0.8f * apaga, LARANJA_CLARO));
                    }
                    // Poeira caindo da pedra.
                    if (pd > 0.15f) {
                        for (int k = 0; k < 5; k++) {
                            // Wraps within [0, 1), so the dust repeats its 1.4-block fall. pd >
                            // 0.15 only happens after t = 1.24, so tp is positive here.
                            double fase = (tp * 0.9 + k * 0.21 + i * 0.13) % 1.0;
                            double ang = k * 2.4 + i;
                            veu.brilho(p.m_82520_(Math.cos(ang) * 0.22, -0.15 - fase * 1.4, Math.sin(ang) * 0.22),
                                    0.05 + 0.03 * (k % 2), DsDesenho.argb((float) (0.65 * (1 - fase)), 0x8E9196));
                        }
                    }
                    // Um sopro de poeira quando a pedra termina.
                    if (tc >= 0 && tc < 0.6) {
                        double u = tc / 0.6;
                        for (int k = 0; k < 12; k++) {
                            double ang = k * Math.PI / 6 + i;
                            veu.brilho(p.m_82520_(Math.cos(ang) * (0.3 + 0.9 * u), -0.1 - 0.4 * u * u,
                                    Math.sin(ang) * (0.3 + 0.9 * u)), 0.07 + 0.08 * u,
                                    DsDesenho.argb((float) (0.6 * (1 - u)), 0xA3A6AB));
                        }
                    }
                }
                // A racha: a esfera acende e estoura.
                if (tr >= 0 && tr < 0.7) {
                    double k = tr / 0.7;
                    // The first 60% of the racha lights up and the last 40% bursts.
                    double acende = Math.min(1, k / 0.6);
                    double estoura = Math.max(0, (k - 0.6) / 0.4);
                    luz.brilho(p, 0.5 + 1.2 * acende + 2.5 * estoura,
                            DsDesenho.argb((float) (0.35 + 0.5 * acende) * (float) (1 - 0.6 * estoura), LARANJA_CLARO));
                    luz.brilho(p, 0.25 + 0.9 * acende + 1.2 * estoura,
                            DsDesenho.argb((float) (0.5 + 0.5 * acende), BRANCO));
                    if (!EsferasLinhaTempo.comPedra) {
                        luz.brilho(p, 0.9 + 1.8 * acende,
                                DsDesenho.argb((float) (0.3 + 0.4 * acende) * (float) (1 - 0.7 * estoura), 0xFFD68A));
                    }
                    if (estoura > 0) {
                        for (int r = 0; r < 10; r++) {
                            double a = r * Math.PI / 5 + i;
                            // Directions lie in the plane facing the camera.
                            Vec3 d = dir.m_82490_(Math.cos(a)).m_82549_(cima.m_82490_(Math.sin(a)));
                            luz.faisca(p, d, 1.2 + 3.0 * estoura, 0.12,
                                    DsDesenho.argb((float) (0.8 * (1 - estoura)), LARANJA_CLARO));
                        }
                        // Lascas de pedra caindo.
                        if (EsferasLinhaTempo.comPedra) {
                            for (int q = 0; q < 8; q++) {
                                double a = q * 0.8 + i;
                                veu.brilho(p.m_82520_(Math.cos(a) * 0.5 * estoura,
                                        -estoura * estoura * 1.2 - 0.1 * (q % 3), Math.sin(a) * 0.5 * estoura), 0.06,
                                        DsDesenho.argb((float) (0.7 * (1 - estoura)), 0x8E9196));
                            }
                        }
                    }
                }
                // O feixe: uma fita espiralando até o ponto no alto.
                if (tf >= 0 && tf < 2.4) {
                    int n = 16;
                    Vec3[] pts = new Vec3[n];
                    float[] larg = new float[n];
                    int[] cor = new int[n];
                    for (int k = 0; k < n; k++) {
                        double f2 = (double) k / (n - 1);
                        // The tail trails the head by 0.55 s along the same spiral.
                        Vec3 q = cabecaFeixe(i, Math.max(0, tf - 0.55 * (1 - f2)), c);
                        double sq = escala(q, olho);
                        pts[k] = ceu(q, olho);
                        // Width grows with distance beyond about 83 blocks (1.2% of the distance),
                        // then the clamp scale applies.
                        larg[k] = (float) ((0.05 + 0.3 * f2) * Math.max(1, q.m_82554_(olho) * 0.012) * sq);
                        cor[k] = DsDesenho.argb((float) (0.05 + 0.85 * f2),
                                DsDesenho.mix(0xD8401C, 0xFFC24A, (float) f2));
                    }
                    luz.fita(pts, larg, cor, true);
                    Vec3 h = cabecaFeixe(i, tf, c);
                    Vec3 hc = ceu(h, olho);
                    double sh = escala(h, olho);
                    double dd = h.m_82554_(olho);
                    luz.brilho(hc, Math.max(0.5, dd * 0.012) * sh, DsDesenho.argb(0.6f, LARANJA_CLARO));
                    luz.brilho(hc, Math.max(0.22, dd * 0.005) * sh, DsDesenho.argb(0.95f, BRANCO));
                }
                // O cometa: sai do alto em linha reta, com cauda e fagulhas.
                if (tc2 >= 0 && tc2 < 2.6) {
                    double u = tc2 / 2.6;
                    Vec3 d = direcaoCometa(i);
                    double dist = 420 * Math.pow(u, 0.75);
                    // The tail is never longer than the distance travelled, so it does not go
                    // behind alto.
                    double cauda = Math.min(dist, 70 + 60 * u);
                    int n = 12;
                    Vec3[] pts = new Vec3[n];
                    float[] larg = new float[n];
                    int[] cor = new int[n];
                    for (int k = 0; k < n; k++) {
                        double f2 = (double) k / (n - 1);
                        Vec3 q = alto.m_82549_(d.m_82490_(dist - cauda * (1 - f2)));
                        double sq = escala(q, olho);
                        pts[k] = ceu(q, olho);
                        larg[k] = (float) ((0.08 + 1.1 * f2) * Math.max(1, q.m_82554_(olho) * 0.02) * sq);
                        cor[k] = DsDesenho.argb((float) (0.04 + 0.9 * f2) * (float) (1 - 0.5 * u),
                                DsDesenho.mix(0xC8401A, LARANJA_CLARO, (float) f2));
                    }
                    luz.fita(pts, larg, cor, true);
                    Vec3 h = alto.m_82549_(d.m_82490_(dist));
                    Vec3 hc = ceu(h, olho);
                    double sh = escala(h, olho);
                    double dd = h.m_82554_(olho);
                    luz.brilho(hc, Math.max(0.9, dd * 0.035) * sh,
                            DsDesenho.argb((float) (0.75 * (1 - 0.4 * u)), LARANJA_CLARO));
                    luz.brilho(hc, Math.max(0.35, dd * 0.008) * sh, DsDesenho.argb(0.95f, BRANCO));
                    // The seed changes 20 times a second, so the sparks hold for 50 ms and then
                    // jump.
                    Random rr = new Random(31L * i + (long) (tc2 * 20));
                    for (int k = 0; k < 4; k++) {
                        Vec3 sp = h.m_82520_((rr.nextDouble() - 0.5) * 3, (rr.nextDouble() - 0.5) * 3,
                                (rr.nextDouble() - 0.5) * 3).m_82546_(d.m_82490_(rr.nextDouble() * 6));
                        luz.brilho(ceu(sp, olho), Math.max(0.15, sp.m_82554_(olho) * 0.004) * escala(sp, olho),
                                DsDesenho.argb(0.7f, LARANJA_CLARO));
                    }
                }
                if (EsferasLinhaTempo.comPedra) somDaPedra(f, i, p, tp, tc);
            }
            Vec3 ac = ceu(alto, olho);
            double sa = escala(alto, olho);
            double da = alto.m_82554_(olho);
            // At least 1, growing by 3.5% of the distance to the point.
            double px = Math.max(1, da * 0.035) * sa;
            // A estrela no alto, enquanto os feixes chegam e durante a pausa.
            if (tf >= 1.92 && tp2 < 1.1) {
                double k = Mth.m_14008_((tf - 1.92) / 0.48, 0, 1);
                double pulso = 0.8 + 0.2 * Math.sin(Math.max(0, tp2) * 18);
                luz.brilho(ac, 3.5 * px * k * pulso, DsDesenho.argb(0.6f * (float) k, LARANJA));
                luz.brilho(ac, 1.4 * px * k * pulso, DsDesenho.argb(0.95f * (float) k, BRANCO));
                luz.faisca(ac, dir, 42 * px * k, 0.22 * px, DsDesenho.argb(0.75f * (float) k, LARANJA_CLARO));
                luz.faisca(ac, dir.m_82490_(-1), 42 * px * k, 0.22 * px,
                        DsDesenho.argb(0.75f * (float) k, LARANJA_CLARO));
                for (int r = 0; r < 6; r++) {
                    double a = Math.PI / 4 + r * Math.PI / 3;
                    luz.faisca(ac, dir.m_82490_(Math.cos(a)).m_82549_(cima.m_82490_(Math.sin(a))), 7 * px * k * pulso,
                            0.1 * px, DsDesenho.argb(0.65f * (float) k, BRANCO));
                }
            }
            // O estouro no alto.
            if (te >= 0 && te < 0.75) {
                double u = te / 0.75;
                luz.brilho(ac, (4 + 40 * u) * px, DsDesenho.argb((float) (0.65 * (1 - u)), LARANJA));
                luz.brilho(ac, (2 + 14 * u) * px, DsDesenho.argb((float) (0.9 * (1 - u)), LARANJA_CLARO));
                luz.brilho(ac, (1.2 + 4 * u) * px, DsDesenho.argb((float) (1 - u), BRANCO));
                for (int r = 0; r < 12; r++) {
                    double a = r * Math.PI / 6 + 0.13;
                    luz.faisca(ac, dir.m_82490_(Math.cos(a)).m_82549_(cima.m_82490_(Math.sin(a))),
                            (6 + 30 * u) * px, 0.25 * px, DsDesenho.argb((float) (0.7 * (1 - u)), LARANJA_CLARO));
                }
                // Called every frame of the burst, but somDoEstouro plays only once per fin.
                somDoEstouro(f, alto);
            }
        }
    }

    /** As sete esferas da cerimônia de fim como modelos, virando pedra, rachando e tremendo. */
    private static void esferasDaPedra(PoseStack ps, Camera cam, Minecraft mc) {
        if (EsferasCliente.fins.isEmpty()) return;
        long agora = Util.m_137550_();
        Vec3 olho = cam.m_90583_();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        for (EsferasCliente.Fim f : EsferasCliente.fins) {
            double t = (agora - f.inicio()) / 1000.0;
            if (t < 0) continue;
            t += EsferasLinhaTempo.pulo();
            Vec3 c = Vec3.m_82539_(f.santuario());
            for (int i = 0; i < 7; i++) {
                double[] s = pedraEstado(i, t, c, f.santuario().m_121878_());
                // Unlike pedra, the model is no longer drawn once its state ends.
                if (s == null) continue;
                Vec3 p = ceu(new Vec3(s[0], s[1], s[2]), olho);
                float pd = (float) s[3];
                double tc = t - 1.0 - 1.6;
                double tr = t - fimPedra();
                // Cracks start at stone 0.3 and are complete at 1. From the racha onward they are
                // always complete.
                float rachas = !EsferasLinhaTempo.comPedra ? 0f
                        : tr > 0 ? 1f : Mth.m_14036_((pd - 0.3f) / 0.7f, 0f, 1f);
                // Um achatamento rápido quando a pedra termina, e o tremor da racha.
                float achata = tc >= 0 && tc < 0.24
                        ? 1f - 0.1f * (float) Math.sin(Math.PI * tc / 0.24) : 1f;
                // During the racha the tremor replaces the squash and grows to ±6% at 0.7 s.
                if (tr > 0) achata = 1f + 0.06f * (float) Math.sin(tr * 60) * (float) (tr / 0.7);
                ps.m_85836_();
                ps.m_85837_(p.f_82479_ - olho.f_82479_, p.f_82480_ - olho.f_82480_, p.f_82481_ - olho.f_82481_);
                EsferaModelo3D.noMundoPedra(ps, buf, i + 1, legivel(0.6, p, olho),
                        EsferaModelo3D.viradaPara(p, olho, t, i + 1), pd, rachas, achata);
                ps.m_85849_();
            }
        }
        buf.m_109911_();
    }

    private static final Set<Long> ESTOUROS = new HashSet<>();

    /** Toca o som do estouro uma vez por fim, 16 blocos à frente do jogador na direção do ponto. */
    private static void somDoEstouro(EsferasCliente.Fim f, Vec3 alto) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // Keyed by the fin's start time. The set is only pruned when a new fin is added.
        if (!ESTOUROS.add(f.inicio())) return;
        ESTOUROS.removeIf(k -> Util.m_137550_() - k > 30000);
        // The source is always 16 blocks from the player, however far the point is.
        Vec3 p = mc.f_91074_.m_20182_().m_82549_(alto.m_82546_(mc.f_91074_.m_20182_()).m_82541_().m_82490_(16));
        mc.f_91073_.m_7785_(p.f_82479_, p.f_82480_, p.f_82481_,
                MainSounds.DRAGONBALLS.get(), SoundSource.AMBIENT, 0.9f, 0.85f, false);
    }

    /** Quais sons da pedra já tocaram em cada fim: bit 1 o cuspe, bit 2 o impacto. */
    private static final Map<Long, Integer> SONS = new HashMap<>();

    /** Os sons da pedra, uma vez por fim, só para quem está a até 64 blocos. */
    private static void somDaPedra(EsferasCliente.Fim f, int i, Vec3 p, double tp, double tc) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // The distance is measured to each ball's position, but only ball 0 plays a sound.
        if (mc.f_91074_.m_20182_().m_82554_(p) > 64) return;
        // Entries more than 20 s after the fin's start are dropped.
        SONS.keySet().removeIf(k -> Util.m_137550_() - k > 20000);
        int feitos = SONS.getOrDefault(f.inicio(), 0);
        // Only ball 0 triggers the sounds, so each fin plays them once rather than seven times.
        if (i == 0 && tp >= 0 && (feitos & 1) == 0) {
            // The |= also updates the local value, so bit 1 is kept when the next check writes bit
            // 2 in the same call.
            SONS.put(f.inicio(), feitos |= 1);
            mc.f_91073_.m_7785_(p.f_82479_, p.f_82480_, p.f_82481_,
                    SoundEvent.m_262824_(new ResourceLocation("dragonminez", "halloween_cuspe_pedra")),
                    SoundSource.AMBIENT, 0.7f, 1.15f, false);
        }
        if (i == 0 && tc >= 0 && (feitos & 2) == 0) {
            SONS.put(f.inicio(), feitos | 2);
            mc.f_91073_.m_7785_(p.f_82479_, p.f_82480_, p.f_82481_,
                    SoundEvent.m_262824_(new ResourceLocation("dragonminez", "champions_ground_impact")),
                    SoundSource.AMBIENT, 0.8f, 0.72f, false);
        }
    }

    /** O item da esfera de tantas estrelas, ou vazio se ele não existir. */
    static ItemStack bola(int estrelas) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("dragonminez", "dball" + estrelas));
        // An id missing from the registry gives an empty stack.
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }
}
