package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bossfight.BossAuraFase;
import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.client.ClientOnlyEntityIds;
import com.dragonminez.champions.client.aura.silhueta.AuraFormaNpc;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * BossDuble — dublês de boss: entidades client-only posicionadas em pontos da cena e renderizadas
 * manualmente no AFTER_ENTITIES. Animação via FightAnimator.
 */
@Mod.EventBusSubscriber(
        modid = "dragonminez",
        value = Dist.CLIENT)
public final class BossDuble {

    private BossDuble() {
    }

    /** Um dublê ativo: entity fantasma client-only, onde a cena ancorou,
     *  o deslocamento, o intervalo de vida e a escala. */
    private static final class Duble {
        final Entity corpo;
        final String onde;
        final double[] mais;
        final float de;
        final float ate;
        /** Curva de escala {tick_relativo_ao_evento, escala}, com easeOutBack a partir de cada marca. */
        final float[][] escala;
        /** {dx,dy,dz} alvo para onde deslizar (smoothstep) a partir de {@code mais}. Null = fica no spawn. */
        double[] mover;
        /** Face extra após posicionar: &quot;chefe&quot; = encarar a entidade do boss,
         *  &quot;grupo&quot; = encarar a âncora do grupo, &quot;mover&quot; = encarar o destino do
         *  deslizamento, &quot;&quot; = a direção padrão do ponto. */
        String virar = "";

        Duble(Entity corpo, String onde, double[] mais, float de, float ate, float[][] escala) {
            this.corpo = corpo;
            this.onde = onde;
            this.mais = mais;
            this.de = de;
            this.ate = ate;
            this.escala = escala;
        }

        /** Deslizamento eased (smoothstep) do spawn até {@code mover}; sem {@code mover}, fixo. */
        double[] maisEm(float agora) {
            // Without a move target this returns the mais array itself, not a copy.
            if (this.mover == null || this.mais == null) return this.mais;
            // Math.max(1F, …) keeps a zero or negative window from dividing by zero. The clamp
            // holds u at 0 before the window and at 1 after it.
            float u = Mth.m_14036_((agora - this.de) / Math.max(1F, this.ate - this.de), 0F, 1F);
            u = u * u * (3F - 2F * u); // smoothstep
            return new double[]{
                    this.mais[0] + (this.mover[0] - this.mais[0]) * u,
                    this.mais[1] + (this.mover[1] - this.mais[1]) * u,
                    this.mais[2] + (this.mover[2] - this.mais[2]) * u};
        }

        /** Escala da curva em {@code t} ticks do evento: passa da escala anterior à da última marca
         *  alcançada com `easeOutBack` (passa do alvo e assenta) ao longo de {@code 3} ticks.
         *  Sem chaves = tamanho normal. */
        float escala(float t) {
            if (this.escala.length == 0) return 1F;
            float para = this.escala[0][1];
            float de = para;
            float tDe = this.escala[0][0];
            // Marks must be in ascending time order. The loop keeps the last entry in array order
            // whose time is <= t, and eases from the value of the previous qualifying entry.
            // Before the first mark, de equals para, so the first value holds.
            for (float[] k : this.escala) {
                if (k[0] <= t) {
                    de = para;
                    para = k[1];
                    tDe = k[0];
                }
            }
            float fase = 3F;
            float u = Mth.m_14036_((t - tDe) / fase, 0F, 1F);
            float s = 1.70158F;
            // With s = 1.70158 this is easeOutBack: u = 0 gives 0 and u = 1 gives 1. At u = 0.5 it
            // gives about 1.088, so halfway through the 3 ticks the scale is roughly 8.8% past the
            // target before settling.
            float back = 1F + (s + 1F) * (float) Math.pow(u - 1F, 3) + s * (float) Math.pow(u - 1F, 2);
            return de + (para - de) * back;
        }
    }

    private static final List<Duble> ATIVOS = new ArrayList<>();

    /** Spawna um dublê (fantasma client-only da forma informada) e o adiciona à cena. */
    static void evento(BossFightDef.Json ev, float cur) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        ResourceLocation rl = ResourceLocation.m_135820_(ev.s("forma", ""));
        EntityType<?> et = rl == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(rl);
        if (et == null) return;
        // pularSeChefe: não cria o dublê se o chefe atual já tem a mesma forma
        if (ev.b("pularSeChefe", false)) {
            Entity chefe = BossCena.entidade(BossCena.bossId());
            if (chefe != null && chefe.m_6095_() == et) return;
        }
        Entity corpo;
        // An entity type that cannot be built client-side throws here, and the event is then
        // skipped.
        try {
            corpo = et.m_20615_(mc.f_91073_);
        } catch (RuntimeException ignorada) {
            return;
        }
        if (corpo == null) return;
        // The id must be assigned before FightAnimator sees getId-based keys further down.
        ClientOnlyEntityIds.assign(corpo);
        // auraForma: silhueta de aura do dublê, ligada à fase do boss sem reprise
        AuraFormaNpc.duble(corpo,
                BossAuraFase.semReprise(
                        BossCena.def() == null ? "" : BossCena.def().id),
                ev.s("auraForma", ""));
        if (corpo instanceof DBSagasEntity sagas) sagas.setTextureVariant(ev.i("variante", 0));
        // aura: ligada à força, ou copiada do chefe (tipo e cor) quando ele carrega ou transforma
        if (corpo instanceof DBSagasEntity dsag) {
            Entity chefe = BossCena.entidade(BossCena.bossId());
            DBSagasEntity csag = (chefe instanceof DBSagasEntity c && c.m_6095_() == et) ? c : null;
            if (ev.b("aura", false) || (csag != null && (csag.isCharge() || csag.isTransforming()))) {
                dsag.setTransforming(true);
                if (csag != null) {
                    dsag.setAuraColor(csag.getAuraColor());
                    dsag.setAuraType(csag.getAuraType());
                }
            }
        }
        FightAnimator.manterSoCliente(corpo.m_19879_(), true);
        String clip = ev.s("clip", "");
        if (!clip.isEmpty()) {
            FightAnimator.play(corpo.m_19879_(), BossCena.DONO, 45, FightClock.tick(),
                    FightAnimator.clip(clip, ev.b("laco", false), 1));
        }
        // escala: [[tempo,valor],…] — marcas inválidas viram {0, 1}
        JsonArray esc = ev.a("escala");
        float[][] curva = new float[esc.size()][];
        for (int i = 0; i < esc.size(); i++) {
            JsonElement ke = esc.get(i);
            // Malformed marks become time 0, scale 1. An empty curve makes escala() return 1.
            curva[i] = ke.isJsonArray() && ke.getAsJsonArray().size() >= 2
                    ? new float[] { ke.getAsJsonArray().get(0).getAsFloat(), ke.getAsJsonArray().get(1).getAsFloat() }
                    : new float[] { 0F, 1F };
        }
        // The window runs from cur to cur + dur in FightClock ticks, with dur defaulting to 30.
        Duble dub = new Duble(corpo, ev.s("onde", "chefe"), ev.d3("mais"),
                cur, cur + ev.f("dur", 30F), curva);
        dub.mover = ev.d3("mover");
        dub.virar = ev.s("virar", "");
        ATIVOS.add(dub);
    }

    /** Reproduz um clipe no dublê mais recente (camada 2). */
    static void clip(String id, boolean laco) {
        if (ATIVOS.isEmpty() || id.isEmpty()) return;
        // "Most recent" means the last one added, because ATIVOS keeps insertion order.
        FightAnimator.play(ATIVOS.get(ATIVOS.size() - 1).corpo.m_19879_(), BossCena.DONO,
                45, FightClock.tick(), FightAnimator.clip(id, laco, 2));
    }

    /** A entidade do dublê ativo mais recente, ou null. */
    static Entity ultimo() {
        return ATIVOS.isEmpty() ? null : ATIVOS.get(ATIVOS.size() - 1).corpo;
    }

    /** Entidades de todos os dublês ativos. */
    static List<Entity> vivos() {
        List<Entity> out = new ArrayList<>(ATIVOS.size());
        for (Duble d : ATIVOS) out.add(d.corpo);
        return out;
    }

    /** Descarta todo dublê. */
    static void limpar() {
        // Holds are released before the list is cleared, since afterwards the entities can no
        // longer be reached.
        for (Duble d : ATIVOS) FightAnimator.manterSoCliente(d.corpo.m_19879_(), false);
        ATIVOS.clear();
    }

    /** Avança a idade dos dublês e expira os que passaram do fim da sua janela. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent ev) {
        if (ev.phase != TickEvent.Phase.END || ATIVOS.isEmpty()) return;
        float cur = FightClock.tick();
        Iterator<Duble> it = ATIVOS.iterator();
        while (it.hasNext()) {
            Duble dub = it.next();
            // The level never ticks this entity, so its age counter is advanced by hand here.
            // Anything driven by that age advances only once per client tick.
            dub.corpo.f_19797_++;
            if (cur > dub.ate) {
                FightAnimator.manterSoCliente(dub.corpo.m_19879_(), false);
                it.remove();
            }
        }
    }

    /** Renderização manual dos dublês: posiciona, orienta e escala cada um e desenha com
     *  flush imediato do buffer. */
    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent ev) {
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || ATIVOS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float pt = ev.getPartialTick();
        // tempo fracionário para o deslizamento e a escala não trepidarem
        float cur = FightClock.tick() + pt;
        Vec3 camPos = ev.getCamera().m_90583_();
        PoseStack pose = ev.getPoseStack();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        for (Duble dub : ATIVOS) {
            if (cur < dub.de || cur > dub.ate) continue;
            Vec3 pos = BossCena.ponto(dub.onde, dub.maisEm(cur), pt);
            if (pos == null) continue;
            Vec3 face = BossCena.frente(dub.onde, pos, pt);
            Vec3 alvo = switch (dub.virar) {
                case "chefe" -> {
                    Entity chefe = BossCena.entidade(BossCena.bossId());
                    yield chefe == null ? null : chefe.m_20318_(pt);
                }
                case "grupo" -> BossCena.ancora("grupo", pt);
                case "mover" -> dub.mover == null ? null : BossCena.ponto(dub.onde, dub.mover, pt);
                default -> null;
            };
            // A target closer than 0.01 blocks horizontally (squared distance 1.0E-4) would give a
            // degenerate direction, so the scene's default facing is kept.
            if (alvo != null && alvo.m_82546_(pos).m_165925_() > 1.0E-4) face = alvo.m_82546_(pos);
            // atan2(dz, dx) in degrees minus 90 turns the direction into yaw, where 0 faces +Z.
            // For example, face (0, 0, 1) gives 90 − 90 = 0.
            float yaw = (float) (Mth.m_14136_(face.f_82481_, face.f_82479_) * 57.2957763671875) - 90F;
            Entity en = dub.corpo;
            en.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            // The entity is not part of the level and is never ticked. Setting the
            // previous-position fields to the current position stops partial-tick interpolation
            // from lerping from a stale spot.
            en.f_19854_ = pos.f_82479_;
            en.f_19855_ = pos.f_82480_;
            en.f_19856_ = pos.f_82481_;
            en.f_19790_ = pos.f_82479_;
            en.f_19791_ = pos.f_82480_;
            en.f_19792_ = pos.f_82481_;
            en.m_146922_(yaw);
            // Previous rotations are set equal to the current ones, so interpolation with pt
            // cannot swing the model between frames.
            en.f_19859_ = yaw;
            // pitch travado em 0: só a yaw horizontal orienta o dublê
            en.m_146926_(0F);
            en.f_19860_ = 0F;
            if (en instanceof LivingEntity le) {
                // Body and head yaw are forced to match, so a living entity's body and head do not
                // drift from the computed facing.
                le.f_20883_ = yaw;
                le.f_20884_ = yaw;
                le.f_20885_ = yaw;
                le.f_20886_ = yaw;
            }
            en.m_20256_(Vec3.f_82478_);
            // escala da curva (tick relativo ao evento)
            float s = Math.max(0.01F, dub.escala(cur - dub.de));
            // luz do bloco um acima da posição desenhada
            int luz = LevelRenderer.m_109541_(mc.f_91073_,
                    BlockPos.m_274561_(pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_));
            pose.m_85836_();
            try {
                // Translation is relative to the camera, so the render call below draws at offset
                // 0.
                pose.m_85837_(pos.f_82479_ - camPos.f_82479_, pos.f_82480_ - camPos.f_82480_,
                        pos.f_82481_ - camPos.f_82481_);
                pose.m_85841_(s, s, s);
                mc.m_91290_().m_114384_(en, 0.0, 0.0, 0.0, yaw, pt, pose, buf, luz);
                // Flushing also in the catch keeps half-buffered geometry from being drawn later
                // under another pose.
                buf.m_109911_(); // flush imediato, antes de a pose ser restaurada no finally
            } catch (RuntimeException ignorada) {
                buf.m_109911_();
            } finally {
                // The finally keeps every push matched by a pop, even when rendering throws.
                pose.m_85849_();
            }
        }
    }

    /** Há algum dublê ativo. */
    static boolean algum() {
        return !ATIVOS.isEmpty();
    }

    /** Escala da câmera, vinda do FightCamera. */
    static float tranco() {
        return FightCamera.cameraScale();
    }
}
