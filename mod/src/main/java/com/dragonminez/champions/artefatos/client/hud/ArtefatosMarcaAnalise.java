package com.dragonminez.champions.artefatos.client.hud;

import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
import com.dragonminez.champions.client.ChampionsCardStage;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.client.gui.hud.TabListGate;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Marca de análise sobre o alvo: reticulado flutuando acima da cabeça, voltado para a câmera, desenhado com o
 * RenderType de overlay e escondido além de 48 blocos.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArtefatosMarcaAnalise {

    /** Escala base da marca por pixel do overlay. */
    private static final float UNIDADE = 0.022f;
    /** Quanto acima do topo da caixa a marca flutua. */
    private static final float ACIMA = 0.55f;
    /** Duração padrão quando não há fim ativo conhecido para o conjunto. */
    private static final long PADRAO_MS = 5000L;

    /** alvoId → {inicioMs, fimMs, rgb} */
    private static final Map<Integer, long[]> MARCAS = new HashMap<>();
    private static boolean ouvindo;

    private ArtefatosMarcaAnalise() {}

    /**
     * Registers the listener lazily on the first render event. The flag keeps it from being
     * registered more than once.
     */
    private static void ouvir() {
        if (ouvindo) return;
        ouvindo = true;
        ArtefatosClienteEstado.aoProc(ArtefatosMarcaAnalise::aoProc);
    }

    static void aoProc(ArtefatosClienteEstado.Proc proc) {
        // Só o evento de aplicação (fase=0) do próprio dono, com alvo válido, interessa.
        if (proc == null || !proc.souDono() || proc.alvoId() < 0 || proc.fase() != 0) return;
        if (!"analise_alvo".equals(proc.passiva())) return;
        long agora = System.currentTimeMillis();
        long fim = agora + PADRAO_MS;
        for (ArtefatosClienteEstado.RuntimeView view : ArtefatosClienteEstado.runtime()) {
            // When several active views of the same set match, the last one wins. With none
            // active, the mark lasts 5000 ms.
            if (proc.conjunto().equals(view.conjunto()) && view.ativoFimMs() > agora) fim = view.ativoFimMs();
        }
        // A new event for the same target replaces its entry and restarts the entry animation. A
        // color of 0 falls back to the default. Any other color is masked to 24 bits so the alpha
        // shifted in later stays clean.
        MARCAS.put(proc.alvoId(), new long[]{agora, fim, proc.cor() == 0 ? 0x59E37A : proc.cor() & 0xFFFFFF});
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        ouvir();
        if (!ChampionsCardStage.is(event, RenderLevelStageEvent.Stage.AFTER_ENTITIES)) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_ || MARCAS.isEmpty()) return;
        // Respeita os gates do HUD: configuração, TAB e cinemática.
        if (!ArtefatosClienteConfig.marca()) return;
        try {
            // An error from these gates is swallowed, and the mark is still drawn.
            if (TabListGate.hidesHud() || ChampionsCinematicClientState.isLocalHudHidden()) return;
        } catch (RuntimeException | LinkageError ignored) {
        }
        long agora = System.currentTimeMillis();
        // Entries are kept 400 ms past their end so the fade-out can reach zero before removal.
        // For example, with end 10000, the entry survives until 10400.
        MARCAS.values().removeIf(marca -> agora > marca[1] + 400L);
        if (MARCAS.isEmpty()) return;
        // Desenha todas as marcas numa única passada após AFTER_ENTITIES.
        ChampionsCardStage.run(event, RenderLevelStageEvent.Stage.AFTER_ENTITIES, () -> desenhar(event, agora));
    }

    private static void desenhar(RenderLevelStageEvent event, long agora) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = event.getCamera().m_90583_();
        float parcial = event.getPartialTick();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        PoseStack pose = event.getPoseStack();

        for (Map.Entry<Integer, long[]> e : MARCAS.entrySet()) {
            Entity en = mc.f_91073_.m_6815_(e.getKey());
            if (!(en instanceof LivingEntity alvo) || !alvo.m_6084_() || alvo.m_20177_(mc.f_91074_)) continue;

            long[] marca = e.getValue();
            // Entrada rápida (220 ms) e saída em fade (400 ms após o fim).
            float entra = Mth.m_14036_((agora - marca[0]) / 220f, 0f, 1f);
            float sai = Mth.m_14036_((marca[1] + 400L - agora) / 400f, 0f, 1f);
            float a = Math.min(entra, sai) * 0.80f;
            // Nearly invisible marks are skipped.
            if (a <= 0.02f) continue;

            // Ponto acima do topo da caixa do alvo, interpolado no tick parcial.
            double x = Mth.m_14139_(parcial, alvo.f_19854_, alvo.m_20185_());
            double y = Mth.m_14139_(parcial, alvo.f_19855_, alvo.m_20186_()) + alvo.m_20206_() + ACIMA;
            double z = Mth.m_14139_(parcial, alvo.f_19856_, alvo.m_20189_());
            double dist = Math.sqrt(cam.m_82531_(x, y, z));
            if (dist > 48.0) continue; // longe demais: não desenha

            // Cresce com a distância (mínimo 1×) para não sumir ao longe.
            float s = UNIDADE * (float) Math.max(1.0, dist / 10.0);

            // The try/finally keeps the pose stack balanced even if drawing throws.
            pose.m_85836_();
            try {
                pose.m_85837_(x - cam.f_82479_, y - cam.f_82480_, z - cam.f_82481_);
                pose.m_252781_(mc.m_91290_().m_253208_());
                pose.m_85841_(-s, -s, s);
                // With abre = 1 - entra, the corners start open and close in as the entry
                // completes.
                reticulo(pose.m_85850_().m_252922_(), buffers.m_6299_(RenderType.m_269058_()), (int) marca[2], a, 1f - entra);
            } finally {
                pose.m_85849_();
            }
        }
        // Flushes once, after all marks have been drawn.
        buffers.m_109911_();
    }

    /** Reticulado de análise plano: quatro cantos em L, um ponto central e uma linha horizontal fraca. */
    private static void reticulo(Matrix4f matrix, VertexConsumer consumer, int cor, float a, float abre) {
        int c = (Math.round(a * 255f) << 24) | cor;
        int fraco = (Math.round(a * 110f) << 24) | cor;
        // The corner distance goes from 15 at entry start down to 9.
        float r = 9f + 6f * abre;   // distância dos cantos do centro (pixels do overlay)
        float l = 4f;               // braço do L
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                float cx = r * sx;
                float cy = r * sy;
                // On the positive side the arm is shifted back by l - 1, so both arms of each L
                // meet at the corner pixel.
                ret(consumer, matrix, sx < 0 ? cx : cx - l + 1f, cy, l, 1f, c);
                ret(consumer, matrix, cx, sy < 0 ? cy : cy - l + 1f, 1f, l, c);
            }
        }
        ret(consumer, matrix, -1f, -1f, 2f, 2f, c);
        // The faint line stops 2 pixels short of the corners on each side.
        ret(consumer, matrix, -r + 2f, 0f, 2f * r - 4f, 0.5f, fraco);
    }

    private static void ret(VertexConsumer consumer, Matrix4f matrix, float x, float y, float w, float h, int argb) {
        int a = argb >>> 24;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        consumer.m_252986_(matrix, x, y, 0f).m_6122_(r, g, b, a).m_85969_(15_728_880).m_5752_();
        consumer.m_252986_(matrix, x, y + h, 0f).m_6122_(r, g, b, a).m_85969_(15_728_880).m_5752_();
        consumer.m_252986_(matrix, x + w, y + h, 0f).m_6122_(r, g, b, a).m_85969_(15_728_880).m_5752_();
        consumer.m_252986_(matrix, x + w, y, 0f).m_6122_(r, g, b, a).m_85969_(15_728_880).m_5752_();
    }
}
