/*
 * Draws the scene effects of the "ud2" ultimate into the director's background and foreground
 * layers. Setup queues the clip registration and hooks both layers to desenhar. desenhar filters
 * the scene's fx by time window and by world/inside mode, then picks a detail scale from the
 * settings and the camera distance. It builds a Contexto that answers position, velocity, floor
 * and clearance queries, lets FxLib fill one FxLote per pass, and then flushes that lote. Floor
 * lookups go through a static per-column cache shared by all calls.
 */
package com.dragonminez.champions.ultimates.divinas.cenas.cliente;

import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.ultimates.divinas.cenas.CenaDeDados;
import com.dragonminez.champions.ultimates.divinas.cenas.Cenas;
import com.dragonminez.champions.ultimates.divinas.cenas.FxContexto;
import com.dragonminez.champions.ultimates.divinas.cenas.FxDado;
import com.dragonminez.champions.ultimates.divinas.cenas.FxLib;
import com.dragonminez.champions.ultimates.divinas.diretor.Corpos;
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.Ponto;
import com.dragonminez.champions.ultimates.divinas.diretor.Quadro;
import com.dragonminez.champions.ultimates.divinas.diretor.Quem;
import com.dragonminez.champions.ultimates.divinas.diretor.cliente.DiretorCamadas;
import com.dragonminez.champions.ultimates.divinas.diretor.cliente.PonteDasCenas;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Desenha os efeitos (fx) das cenas nas camadas de fundo e de frente do diretor. */
public final class FxCena {
    /**
     * Camera-to-fight distance thresholds in blocks: beyond LONGE nothing is drawn, beyond MEIO
     * detail is multiplied by 0.3, and beyond PERTO it is multiplied by 0.55.
     */
    private static final double LONGE = 96.0;
    private static final double MEIO = 48.0;
    private static final double PERTO = 24.0;

    private FxCena() {}

    /** Registra as animações das cenas prontas e as camadas de fundo e frente da "ud2". */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}
        @SubscribeEvent
        public static void aoIniciar(FMLClientSetupEvent event) {
            // enqueueWork defers the registration out of the parallel setup phase, so both the
            // animator and the layer registry are touched on the main thread.
            event.enqueueWork(() -> {
                // Each ready ultimate contributes one animation resource, whose path comes from
                // Cenas.clipes.
                for (String ultima : com.dragonminez.champions.ultimates.divinas.cenas.Cenas.prontas()) {
                    net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation
                            .fromNamespaceAndPath("dragonminez",
                                    com.dragonminez.champions.ultimates.divinas.cenas.Cenas.clipes(ultima));
                    FightAnimator.registerAnimations(id);
                }
                // The same drawer serves both layers, and only the fundo flag differs, so every fx
                // lands in exactly one of the two passes.
                DiretorCamadas.fundo("ud2", (event2, quadro, ultima) -> desenhar(event2, quadro, ultima, true));
                DiretorCamadas.frente("ud2", (event2, quadro, ultima) -> desenhar(event2, quadro, ultima, false));
            });
        }
    }

    /** `fundo=true` desenha só os efeitos "racha"; `fundo=false` desenha o resto. */
    private static void desenhar(RenderLevelStageEvent event, Quadro quadro, String ultima, boolean fundo) {
        CenaDeDados cena = Cenas.de(ultima);
        Corpos corpos = PonteDasCenas.corpos();
        // No scene data, no bodies, no fx or no world context means nothing to draw in either
        // pass.
        if (cena == null || corpos == null || cena.fx().isEmpty() || !PonteDasCenas.comMundo()) return;
        boolean mundo = PonteDasCenas.deFora();
        // A cheap pre-scan: if no active fx belongs to this pass, the method returns before the
        // lote and the bone positions are built.
        boolean naFase = false;
        for (FxDado fx : cena.fx()) {
            if (!vale(fx, quadro.t(), mundo)) continue;
            if (fx.f.equals("racha") == fundo) { naFase = true; break; }
        }
        if (!naFase) return;
        FxLote lote = new FxLote(event);
        net.minecraft.world.phys.Vec3 olho = lote.olhoCena();
        net.minecraft.world.phys.Vec3 foco = corpos.osso(Quem.ATACANTE, Osso.PEITO, quadro.t())
                .m_165921_(corpos.osso(Quem.VITIMA, Osso.PEITO, quadro.t()), 0.5);
        boolean ligado = true;
        // Distance only counts in the outside view; otherwise it stays 0 and the detail is never
        // reduced by distance.
        double longePerto = mundo ? olho.m_82554_(foco) : 0;
        // menos detalhe com poucos efeitos, no modo reduzido e de longe; longe demais não desenha
        double escala = PonteDasCenas.poucos() ? 0.5 : 1.0;
        if (PonteDasCenas.reduzido()) escala *= 0.6;
        if (longePerto > LONGE) ligado = false;
        else if (longePerto > MEIO) escala *= 0.3;
        else if (longePerto > PERTO) escala *= 0.55;
        if (!ligado) return;
        Contexto contexto = new Contexto(event, quadro, corpos, lote.olhoCena(), escala, mundo);
        for (FxDado fx : cena.fx()) {
            if (!vale(fx, quadro.t(), mundo)) continue;
            // Each fx is drawn by FxLib into the shared lote; nothing reaches the screen until the
            // flush below.
            if (fx.f.equals("racha") == fundo) FxLib.desenhar(fx, contexto, lote);
        }
        // The frame time is divided by 20 for the flush, so t = 40 gives 2.0.
        float tempo = (float) (quadro.t() / 20.0);
        if (fundo) lote.desenharFundo(event, tempo); else lote.desenhar(event, tempo);
    }

    /**
     * The window is half-open, so an fx with de = 5 and ate = 10 is active at t = 5 but not at t =
     * 10. AMBOS always passes; otherwise MUNDO passes only in the outside view, and any other
     * place passes only when it is not the outside view.
     */
    private static boolean vale(FxDado fx, double t, boolean mundo) {
        return t >= fx.de && t < fx.ate && (fx.onde == FxDado.Onde.AMBOS
                || (fx.onde == FxDado.Onde.MUNDO) == mundo);
    }

    /**
     * A per-pass snapshot of frame, bodies, camera and detail that FxLib and the Ponto instances
     * query while drawing; the body centres are sampled once at construction.
     */
    private static final class Contexto implements FxContexto, Ponto.Contexto {
        private final Quadro quadro;
        private final Corpos corpos;
        private final net.minecraft.world.phys.Vec3 cam;
        private final net.minecraft.world.phys.Vec3 olha;
        private final double det;
        private final boolean fora;
        private final boolean palco;
        private final double nivel;
        private final net.minecraft.world.phys.Vec3[] centros;

        Contexto(RenderLevelStageEvent event, Quadro quadro, Corpos corpos, net.minecraft.world.phys.Vec3 cam, double det, boolean fora) {
            this.quadro = quadro;
            this.corpos = corpos;
            this.cam = cam;
            this.det = det;
            this.fora = fora;
            // pra onde a câmera está olhando, em coordenadas da cena
            this.olha = PonteDasCenas.cena(event.getCamera().m_90583_()
                            .m_82549_(new net.minecraft.world.phys.Vec3(event.getCamera().m_253058_())))
                    .m_82546_(cam).m_82541_();
            // The flat stage is assumed only inside the scene view and when the world coverage is
            // above one half.
            this.palco = !fora && quadro.mundo().cobertura() > 0.5;
            this.nivel = 0;
            this.centros = new net.minecraft.world.phys.Vec3[] {
                    corpos.osso(Quem.ATACANTE, Osso.CENTRO, quadro.t()),
                    corpos.osso(Quem.VITIMA, Osso.CENTRO, quadro.t())};
        }

        @Override public double r() { return quadro.t(); }
        @Override public double det() { return det; }
        @Override public net.minecraft.world.phys.Vec3 cam() { return cam; }
        @Override public net.minecraft.world.phys.Vec3 olha() { return olha; }
        @Override public net.minecraft.world.phys.Vec3 ponto(Ponto ponto) {
            return ponto == null ? net.minecraft.world.phys.Vec3.f_82478_ : ponto.em(quadro.t(), this);
        }
        @Override public net.minecraft.world.phys.Vec3 velocidade(Ponto ponto) {
            if (ponto == null) return net.minecraft.world.phys.Vec3.f_82478_;
            double d = 0.8; // diferença finita pra trás
            // The velocity is a backward difference over 0.8 of frame time, and the earlier sample
            // is clamped to t = 0 at the start.
            return ponto.em(quadro.t(), this).m_82546_(ponto.em(java.lang.Math.max(0, quadro.t() - d), this)).m_82490_(1 / d);
        }
        @Override public double piso(double x, double z) {
            // On the stage the floor is the constant nivel, with no world lookup.
            if (palco) return nivel; // o palco tem chão plano
            // altura real do chão sob (x,z), relativa ao chão da cena
            net.minecraft.world.phys.Vec3 alvo = PonteDasCenas.mundo(new net.minecraft.world.phys.Vec3(x, 0, z));
            double alto = chao(alvo.f_82479_, alvo.f_82481_);
            // The height is relative to the scene floor; a column without ground counts as 0.
            return java.lang.Double.isNaN(alto) ? 0 : alto - PonteDasCenas.chao();
        }
        /**
         * Tells whether a point of the given radius can be placed without crowding the lens or
         * hiding a fighter. In the outside view only the camera distance matters; inside, the
         * near-lens limit is 0.75 plus the radius, followed by a line-of-sight test against each
         * body.
         */
        @Override public boolean livre(net.minecraft.world.phys.Vec3 ponto, double raio) {
            net.minecraft.world.phys.Vec3 afastado = ponto.m_82546_(cam);
            double dist = afastado.m_82553_();
            if (fora) return dist > 2.2 + raio; // de longe, perto da câmera já é 'em cima da lente'
            if (dist < 0.75 + raio) return false;
            for (net.minecraft.world.phys.Vec3 centro : centros) {
                for (int j = 0; j < 2; j++) { // um ponto acima e um abaixo do centro de cada corpo
                    net.minecraft.world.phys.Vec3 corpo = centro.m_82520_(0, j == 0 ? 0.55 : -0.15, 0).m_82546_(cam);
                    // t is the point's projection onto the camera→body segment as a fraction of
                    // its length, so points behind the camera or at or beyond the body are
                    // skipped.
                    double t = afastado.m_82526_(corpo) / java.lang.Math.max(1e-6, corpo.m_82556_());
                    if (t <= 0 || t > 0.93) continue;
                    // The rejection cone widens towards the body. For example, with a radius of
                    // 0.2 at t = 0.5 the limit is (0.5 + 0.14) × 0.5 = 0.32 from the sight line.
                    if (afastado.m_82546_(corpo.m_82490_(t)).m_82553_() < (0.50 + raio * 0.7) * java.lang.Math.max(0.45, t)) return false;
                }
            }
            return true;
        }
        @Override public Corpos corpos() { return corpos; }
        /**
         * Linear search by piece name; the first match wins, and null is returned when none
         * exists.
         */
        private com.dragonminez.champions.ultimates.divinas.diretor.PecaCena.Estado estado(String id) {
            for (com.dragonminez.champions.ultimates.divinas.diretor.PecaCena.Estado p : quadro.pecas())
                if (p.peca().nome().equals(id)) return p;
            return null;
        }
        @Override public net.minecraft.world.phys.Vec3 peca(String id, String osso, double alvo) {
            com.dragonminez.champions.ultimates.divinas.diretor.PecaCena.Estado estado = estado(id);
            // An unknown piece id yields the zero vector rather than null.
            if (estado == null) return net.minecraft.world.phys.Vec3.f_82478_;
            // com osso, a posição do osso da peça; sem ele (ou sem achar), a da própria peça
            net.minecraft.world.phys.Vec3 ponto = osso == null || osso.isEmpty() ? null
                    : corpos.ossoDaPeca(estado.peca(), estado, osso, alvo);
            return ponto == null ? estado.pos() : ponto;
        }
        @Override public net.minecraft.world.phys.Vec3 frenteDaPeca(String id, double t) {
            com.dragonminez.champions.ultimates.divinas.diretor.PecaCena.Estado p = estado(id);
            // An unknown piece faces +X by default.
            return p == null ? new net.minecraft.world.phys.Vec3(1, 0, 0) : p.frente();
        }
    }

    /**
     * The floor cache maps a packed (x, 0, z) column key to the top height, and NaN results are
     * cached as well. mundoDoChao and alturaDoChao record which level and scene floor the entries
     * belong to.
     */
    private static final java.util.Map<Long, Double> CHAO = new java.util.HashMap<>();
    private static net.minecraft.client.multiplayer.ClientLevel mundoDoChao;
    private static double alturaDoChao = java.lang.Double.NaN;

    /** Topo do chão na coluna (x,z), com cache por coluna; NaN se não achar. */
    private static double chao(double x, double z) {
        net.minecraft.client.multiplayer.ClientLevel mundo = net.minecraft.client.Minecraft.m_91087_().f_91073_;
        if (mundo == null) return java.lang.Double.NaN;
        // The cache is reset when the level changes, when the scene floor height changes, or once
        // it holds more than 8192 columns.
        if (mundo != mundoDoChao || alturaDoChao != PonteDasCenas.chao() || CHAO.size() > 8192) {
            CHAO.clear(); mundoDoChao = mundo; alturaDoChao = PonteDasCenas.chao();
        }
        int bx = net.minecraft.util.Mth.m_14107_(x), bz = net.minecraft.util.Mth.m_14107_(z);
        long chave = net.minecraft.core.BlockPos.m_121882_(bx, 0, bz);
        Double feito = CHAO.get(chave);
        if (feito != null) return feito;
        double achou = java.lang.Double.NaN;
        int por = net.minecraft.util.Mth.m_14107_(alturaDoChao);
        net.minecraft.core.BlockPos.MutableBlockPos sonda = new net.minecraft.core.BlockPos.MutableBlockPos();
        // desce de 3 blocos acima até 14 abaixo da altura do chão da cena
        for (int y = por + 3; y >= por - 14 && java.lang.Double.isNaN(achou); y--) {
            net.minecraft.world.phys.shapes.VoxelShape forma = mundo.m_8055_(sonda.m_122178_(bx, y, bz)).m_60812_(mundo, sonda);
            // Only blocks with a collision shape count, and the first one found from the top ends
            // the loop.
            if (!forma.m_83281_())
                achou = y + forma.m_83297_(net.minecraft.core.Direction.Axis.Y);
        }
        CHAO.put(chave, achou); return achou;
    }
}
