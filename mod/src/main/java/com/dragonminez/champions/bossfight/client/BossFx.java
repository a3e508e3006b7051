package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.desafios.visual.fx.DsAvisos;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.champions.desafios.visual.fx.DsParticulas;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.champions.fight.reactions.ReactionTimelines;
import com.dragonminez.champions.transformation.client.TransformacaoFxDraw;
import com.dragonminez.champions.transformation.motor.TfRegras;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Efeitos visuais do bossfight no cliente. Três caminhos alimentam a mesma lista de efeitos:
 * <ul>
 *   <li>Tempo de cena ({@link #cena}) — efeito cenográfico do roteiro, ancorado num ator da cena.</li>
 *   <li>Aberto ({@link #aberto}) — tremor da câmera ou uma forma visual em volta do boss.</li>
 *   <li>Tempo de combate ({@link #golpe}) — espelha as fases de um golpe do boss: carga no
 *       {@code aviso}, disparo na {@code solta}, onda/explosão no {@code impacto} e limpeza no
 *       {@code quebrado} e no {@code fim}.</li>
 * </ul>
 * As partículas soltas usam o motor compartilhado de desafios ({@link DsParticulas}). */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class BossFx {

    /** Dono e teto das partículas soltas em {@link DsParticulas}. */
    private static final int DONO_PARTICULAS = -2831;
    private static final int TETO_PARTICULAS = 220;

    /**
     * Used for one-shot scatter and for picking semente. Shapes redrawn every frame use a Random
     * seeded from semente instead.
     */
    private static final RandomSource R = RandomSource.m_216327_();

    // ------------------------------------------------------------------ efeitos visuais

    /** Um efeito vivo; some depois de {@code dur} ticks. */
    private static final class Fx {
        final String tipo; // carga_* | orbe | luz | coluna | anel | feixe | rajada | coleta | gosma
        final float de, dur;
        final int cor, cor2;
        /** Entidade do boss ligada ao efeito; {@code -1} quando não há. */
        final int boss;
        /**
         * Decide which clearing reaches the effect. fimDaCena drops daCena, and limparGolpes drops
         * golpe. With neither set, only the lifetime ends it.
         */
        final boolean daCena, golpe;
        // "onde"
        Vec3 a, b;
        // parâmetros
        float raio, raio2, largura, altura;
        /** Altura no boss do ponto de emissão do carregamento; {@code <0} = padrão de cada carga. */
        float alturaFx;
        /** Ator de origem (cena) — reancora o efeito a cada quadro quando {@code segue}. */
        String ondeA = "", ondeB = "";
        double[] maisA, maisB;
        boolean segue;
        /** Mão do ator que ancora o efeito ({@link BossCorpo}): "d", "maos" ou outra (esquerda);
         *  vazio = ponto do ator. */
        String mao = "", maoB = "";
        /** Início da viagem da carga até a mira; {@code <0} = ainda não foi solta. */
        float viagemDe = -1f, viagemDur;
        // efeito cenográfico
        String modo = "bolha";
        int n = 10;
        /**
         * Seed for the per-frame Random used by gosma and coleta layouts.
         */
        int semente;
        /** Variante da gosma desenhada por {@link BossGosma}; vazio = gosma antiga. */
        String variante = "";

        Fx(String tipo, float de, float dur, int cor, int cor2, int boss, boolean daCena, boolean golpe) {
            // dur is at least 1, so t / dur never divides by zero.
            this.tipo = tipo; this.de = de; this.dur = Math.max(1, dur);
            this.cor = cor; this.cor2 = cor2; this.boss = boss; this.daCena = daCena; this.golpe = golpe;
        }
    }

    /**
     * Shared by packet handlers, tick and render. The for-each loops over it must not add or
     * remove entries; only tick removes, and it does so through its iterator.
     */
    private static final List<Fx> FX = new ArrayList<>();

    private BossFx() {}

    static void limpar() {
        FX.clear();
        BossDoce.limpar();
        BossTecnica.limparGolpes();
    }

    /** Fim da cena: derruba apenas os efeitos de tempo de cena. */
    static void fimDaCena() {
        FX.removeIf(f -> f.daCena);
        BossDoce.limpar();
    }

    /** Derruba só os efeitos de golpe. */
    static void limparGolpes() {
        FX.removeIf(f -> f.golpe);
        BossTecnica.limparGolpes();
    }

    // ------------------------------------------------------------------ golpe de combate

    /**
     * Efeito de uma fase do golpe no boss: {@code aviso} sobe a carga no boss, {@code solta} a
     * dispara (viagem até a mira, feixe, investida ou rajada), {@code impacto} abre onda ou
     * explosão, e {@code quebrado}/{@code fim} derrubam a carga.
     */
    static void golpe(JsonObject o) {
        // A technique takes the whole packet; nothing below runs for it.
        if (BossTecnica.golpe(o)) return; // tratado pela técnica
        int boss = BossFightClient.i(o, "boss");
        String etapa = BossFightClient.s(o, "etapa"), fx = BossFightClient.s(o, "fx");
        float agora = FightClock.tick();
        int cor = o.has("cor") ? o.get("cor").getAsInt() : 0xFF3A2E;
        int cor2 = o.has("cor2") ? o.get("cor2").getAsInt() : 0xFFFFFF;
        float aviso = f(o, "aviso", 40), viagem = f(o, "viagem", 0), duracao = f(o, "duracao", 12);
        float raio = f(o, "raio", 4), larg = f(o, "largura", 3), comp = f(o, "comprimento", 32),
                tam = f(o, "tamanho", 3), altFx = f(o, "alturaFx", -1f);
        // vec never returns null. Missing or short arrays give the zero vector.
        Vec3 origem = vec(o, "origem"), mira = vec(o, "mira"), dir = vec(o, "dir");

        switch (etapa) {
            case "aviso" -> {
                // O carregamento: a carga dura o aviso mais a viagem até a mira.
                if ("absorve".equals(fx)) {
                    // Absorption does not travel, so it gets only the warning plus 2 ticks.
                    Fx c = new Fx("carga_absorve", agora, aviso + 2, cor, cor2, boss, false, true);
                    c.raio = tam;
                    c.alturaFx = altFx;
                    FX.add(c);
                } else if ("bola".equals(fx) || "feixe".equals(fx) || "rajada".equals(fx)) {
                    // The charge must outlive both the warning and the trip to the target, with 2
                    // ticks of slack. For example, aviso 40 and viagem 10 give 52 ticks.
                    Fx c = new Fx("carga_" + fx, agora, aviso + viagem + 2, cor, cor2, boss, false, true);
                    c.raio = tam;
                    c.alturaFx = altFx;
                    c.b = mira;
                    FX.add(c);
                }
            }
            case "solta" -> {
                // This loop only changes fields and never adds to or removes from FX, so iterating
                // with for-each is allowed here. Every charge of this boss is retargeted,
                // carga_absorve included, though absorve is drawn at the boss and ignores the
                // trip.
                for (Fx c : FX) // a carga começa a viagem até a mira
                    if (c.golpe && c.boss == boss && c.tipo.startsWith("carga_")) {
                        c.viagemDe = agora;
                        // Kept at least 1 so the division in posCarga never hits zero.
                        c.viagemDur = Math.max(1, viagem);
                        c.b = mira;
                    }
                if ("feixe".equals(fx)) {
                    Fx b = new Fx("feixe", agora, Math.max(8, duracao), cor, cor2, boss, false,
                            !o.has("dir3"));
                    b.largura = larg;
                    b.alturaFx = altFx;
                    b.a = origem;
                    b.b = origem.m_82549_(dir.m_82490_(comp));
                    if (o.has("dir3")) { // com dir3: parte da altura do boss na direção dada
                        // A negative alturaFx means the fixed 1.3 height.
                        b.a = origem.m_82520_(0, altFx >= 0 ? altFx : 1.3, 0);
                        b.b = b.a.m_82549_(vec(o, "dir3").m_82490_(comp));
                    }
                    FX.add(b);
                    FightCamera.kickNearby(0.6f, 0.04f, 10f);
                } else if ("investida".equals(fx)) {
                    faiscas(origem.m_82520_(0, 1.0, 0), 26, cor, 0.3f); // investida: faíscas e anel na origem
                    // boss -1 and not golpe, so quebrado and fim leave it alone. It ends only
                    // after its 8 ticks.
                    Fx a = new Fx("anel", agora, 8, cor, 0xFFFFFF, -1, false, false);
                    a.a = origem.m_82520_(0, 0.1, 0);
                    a.raio = 0.3f;
                    a.raio2 = 2.4f;
                    a.largura = 0.5f;
                    FX.add(a);
                } else if ("rajada".equals(fx)) {
                    Fx b = new Fx("rajada", agora, 14, cor, cor2, boss, false, true);
                    b.a = origem;
                    // b holds a direction here, not a point. desenhar fans it out and scales it by
                    // raio.
                    b.b = o.has("dir3") ? vec(o, "dir3") : dir;
                    b.raio = raio;
                    FX.add(b);
                }
            }
            case "impacto" -> {
                // Only the ball charge is removed on impact. Beam, rajada and absorve charges
                // remain until their own case, quebrado, fim or expiry.
                FX.removeIf(c -> c.golpe && c.boss == boss && c.tipo.startsWith("carga_bola"));
                // A bola estoura na mira; os demais na origem.
                Vec3 c = "bola".equals(fx) ? mira : origem;
                switch (fx) {
                    case "bola" -> explosao(c, raio, cor, cor2, agora);
                    case "impacto" -> {
                        onda(c, raio, cor, agora, 12);
                        poeira(c, raio, 0xB9A58C);
                        FightCamera.kickNearby(1.4f, 0.05f, 12);
                    }
                    case "rugido" -> {
                        onda(c, raio * 1.3f, 0xFFF3C4, agora, 14);
                        FightCamera.kickNearby(1.2f, 0.06f, 16);
                    }
                    case "absorve" -> { // o sugado implode: clarão + faíscas no impacto
                        FX.removeIf(x -> x.golpe && x.boss == boss && x.tipo.equals("carga_absorve"));
                        explosao(c, raio, cor, cor2, agora);
                    }
                    default -> {
                    }
                }
            }
            // Nothing is shown if the boss entity is not known on this client.
            case "absorvido" -> { // a energia absorvida se solta do boss
                Entity b = BossCena.entidade(boss);
                if (b != null) {
                    Vec3 c = altura(b, altFx, 1.0f);
                    faiscas(c, 22, cor2, 0.25f);
                    Fx l = new Fx("luz", agora, 8, cor, cor2, -1, false, false);
                    l.a = c;
                    l.raio = tam * 0.9f;
                    l.raio2 = tam * 0.4f;
                    FX.add(l);
                }
            }
            case "quebrado" -> {
                for (Fx c : FX) // faíscas onde estava a carga, e ela some
                    if (c.golpe && c.boss == boss && c.tipo.startsWith("carga_"))
                        faiscas(posCarga(c, 1.0f), 30, cor, 0.35f);
                // quebrado removes every golpe effect of this boss, beams and rajadas included.
                // fim below removes only the charges.
                FX.removeIf(c -> c.golpe && c.boss == boss);
                FightAnimator.stop(boss, BossFightClient.DONO_GOLPE, agora); // para a animação do golpe
            }
            case "fim" -> {
                // remove os avisos do golpe
                String defId = BossFightClient.s(o, "def"), golpeId = BossFightClient.s(o, "golpe");
                // avisoId takes priority. Otherwise the prefix is built from def and golpe. If
                // either is empty, no warning is removed.
                if (o.has("avisoId")) DsAvisos.removerPrefixo(BossFightClient.s(o, "avisoId"));
                else if (!defId.isEmpty() && !golpeId.isEmpty())
                    DsAvisos.removerPrefixo("bf_" + defId + "_" + golpeId);
                FX.removeIf(c -> c.golpe && c.boss == boss && c.tipo.startsWith("carga_"));
                FightAnimator.stop(boss, BossFightClient.DONO_GOLPE, agora); // para a animação do golpe
            }
            default -> {
            }
        }
    }

    /** FX de impacto no chão (cratera/rachaduras). */
    private static final FightEffects.FxSet TERRA = FightEffects.FxSet.lit("reacoes_terra");

    /** Desce até o primeiro bloco com colisão (no máximo 32) e devolve o ponto no topo dele. */
    private static Vec3 noChao(Vec3 c) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return c;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(Mth.m_14107_(c.f_82479_), Mth.m_14107_(c.f_82480_),
                Mth.m_14107_(c.f_82481_));
        // At most 32 blocks are checked, starting with the block that holds c. If c is inside a
        // colliding block, the point returned is that block's top, above c. If no block is found,
        // or there is no level, c is returned unchanged.
        for (int i = 0; i < 32; i++) {
            BlockState b = mc.f_91073_.m_8055_(m);
            if (!b.m_60795_()) {
                VoxelShape forma = b.m_60812_(mc.f_91073_, m);
                if (!forma.m_83281_())
                    return new Vec3(c.f_82479_, m.m_123342_() + forma.m_83297_(Direction.Axis.Y) + 0.02, c.f_82481_);
            }
            m.m_122184_(0, -1, 0);
        }
        return c;
    }

    /** Impacto grande: flash + onda + faíscas + tremor forte por perto. */
    private static void explosao(Vec3 c, float raio, int cor, int cor2, float agora) {
        Fx luz = new Fx("luz", agora, 12, cor, cor2, -1, false, false);
        luz.a = c.m_82520_(0, 1.0, 0);
        luz.raio = raio * 0.5f;
        luz.raio2 = raio * 1.1f;
        FX.add(luz);
        onda(c, raio * 1.4f, cor, agora, 16);
        faiscas(c.m_82520_(0, 1.0, 0), 60, DsDesenho.mix(cor, 0xFFFFFF, 0.35f), 0.55f);
        FightCamera.kickNearby(1.8f, 0.08f, 18);
    }

    /** Anel de onda horizontal que cresce e some (impacto no chão). */
    private static void onda(Vec3 c, float raio, int cor, float agora, float dur) {
        Fx o = new Fx("anel", agora, dur, cor, 0xFFFFFF, -1, false, false);
        o.a = c.m_82520_(0, 0.12, 0);
        o.raio = 0.6f;
        o.raio2 = raio;
        // Width is at least 0.6, otherwise 18% of raio. For example, raio 4 gives 0.72, and raio 2
        // gives 0.6.
        o.largura = Math.max(0.6f, raio * 0.18f);
        FX.add(o);
    }

    /** Poeira subindo (impactos no chão). */
    private static void poeira(Vec3 c, float raio, int cor) {
        for (int i = 0; i < 40; i++) {
            double ang = R.m_188500_() * Math.PI * 2;
            double d = raio * (0.3 + R.m_188500_() * 0.7);
            // Spawn spread is pulled in to 40% of d, while every puff moves outward at the same
            // horizontal 0.28.
            Vec3 p = c.m_82520_(Math.cos(ang) * d * 0.4, 0.2, Math.sin(ang) * d * 0.4);
            Vec3 v = new Vec3(Math.cos(ang) * 0.28, 0.05 + R.m_188500_() * 0.12, Math.sin(ang) * 0.28);
            DsParticulas.soltar(DONO_PARTICULAS, TETO_PARTICULAS, (byte) 2, p, v, 22 + R.m_188503_(14),
                    0.5f, DsDesenho.argb(0.7f, cor), 0.005f, 0.09f);
        }
    }

    /** Faíscas em explosão/golpe. */
    static void faiscas(Vec3 c, int n, int cor, float vel) {
        // pontoMao and posCarga may yield null, and callers pass the result straight in.
        if (c == null) return;
        for (int i = 0; i < n; i++) {
            // The vertical part is taken with abs, so no spark starts moving down.
            Vec3 v = new Vec3(R.m_188583_(), Math.abs(R.m_188583_()) * 0.7, R.m_188583_())
                    .m_82541_().m_82490_(vel * (0.4 + R.m_188500_()));
            DsParticulas.soltar(DONO_PARTICULAS, TETO_PARTICULAS, (byte) 0, c, v, 12 + R.m_188503_(10),
                    0.32f, DsDesenho.argb(1.0f, cor), 0.012f, 0.06f);
        }
    }

    // ------------------------------------------------------------------ cutscene (abertos)

    /** Efeito de um aberto: tremor da câmera por perto do boss, ou uma forma visual à frente dele. */
    static void aberto(JsonObject o) {
        Entity b = BossCena.entidade(BossFightClient.i(o, "boss"));
        Minecraft mc = Minecraft.m_91087_();
        // Silently ignored without the boss entity, a local player or a "p" object.
        if (b == null || mc.f_91074_ == null || !o.has("p") || !o.get("p").isJsonObject()) return;
        BossFightDef.Json p = new BossFightDef.Json(o.getAsJsonObject("p"));
        float agora = FightClock.tick();
        // O tremor morre por distância.
        if ("tremor".equals(BossFightClient.s(o, "tipo"))) {
            // Compared against 48 squared, so only players within 48 blocks of the boss feel the
            // shake.
            if (mc.f_91074_.m_20280_(b) < 48.0 * 48.0)
                FightCamera.kickNearby(p.f("tremor", 0) * FightCamera.cameraScale(),
                        p.f("fov", 0), p.f("dur", 10));
            return;
        }
        float yaw = b.m_146908_() * (float) (Math.PI / 180.0);
        Vec3 frente = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        Vec3 a = pontoAberto(b, frente, p.d3("mais"));
        String forma = p.s("forma", "luz");
        int cor = p.cor("cor", 0xFFD25E), cor2 = p.cor("cor2", 0xFFFFFF);
        switch (forma) {
            case "faiscas" -> faiscas(a, p.i("n", 40), cor, p.f("vel", 0.4f));
            // Dust is dropped to the ground, while sparks use the raw point.
            case "poeira" -> poeira(noChao(a), p.f("raio", 2), p.cor("cor", 0xB9A58C));
            case "racha" -> { // rachadura no chão no ponto do aberto
                String anim = p.s("anim", "chao");
                // Animations missing from FX_TERRA fall back to 20 ticks.
                Integer ticks = ReactionTimelines.FX_TERRA.get(anim);
                FightEffects.spawn(agora, TERRA, "reacoes_terra." + anim,
                        ticks == null ? 20 : ticks, p.f("escala", 1f),
                        FightEffects.fixed(noChao(a), frente));
            }
            case "luz", "anel", "coluna", "orbe", "feixe" -> {
                // Holds the boss id but is neither golpe nor daCena, so only its lifetime ends it.
                Fx f = new Fx(forma, agora, p.f("dur", 20), cor, cor2, b.m_19879_(), false, false);
                f.a = a;
                f.b = "feixe".equals(forma) ? pontoAberto(b, frente, p.d3("paraMais")) : null;
                f.raio = p.f("raio", 1);
                // Without raio2 the size stays constant.
                f.raio2 = p.f("raio2", f.raio);
                f.largura = p.f("largura", 1);
                f.altura = p.f("altura", 24);
                FX.add(f);
            }
            default -> {
            }
        }
    }

    /** Ponto relativo ao boss, deslocado por {@code mais} no quadro da frente dele. */
    private static Vec3 pontoAberto(Entity b, Vec3 frente, double[] mais) {
        Vec3 c = b.m_20182_();
        // Without an offset, the boss position is used as is.
        if (mais == null) return c;
        return FightCamera.frame(c, frente, mais[0], mais[1], mais[2]);
    }

    // ------------------------------------------------------------------ cena

    /** Um evento visual de cenografia do tempo de cena: partículas num ator/ponto, impactos no
     *  chão ou efeitos vivos que seguem os atores. */
    static void cena(BossFightDef.Json p, float agora) {
        String forma = p.s("forma", "luz");
        // Fase doce: tratada por BossDoce.
        if ("doce".equals(forma)) {
            BossDoce.evento(p, agora);
            return;
        }
        int cor = p.cor("cor", 0xFFD25E), cor2 = p.cor("cor2", 0xFFFFFF);
        if ("faiscas".equals(forma)) {
            // emissão única: solta as partículas direto, sem virar instância
            String onde = p.s("onde", "chefe");
            Vec3 c = pontoMao(onde, p.d3("mais"), p.s("mao", ""), 1.0f);
            faiscas(c, p.i("n", 40), cor, p.f("vel", 0.4f));
            return;
        }
        // racha/poeira: FX diretos de impacto no chão, sem instância (a racha é animada do banco)
        if ("racha".equals(forma) || "poeira".equals(forma)) {
            String onde = p.s("onde", "chefe");
            Vec3 c = BossCena.ponto(onde, p.d3("mais"), 1.0f);
            if (c == null) return;
            if (p.b("chao", true)) c = noChao(c); // leva o ponto ao chão
            if ("poeira".equals(forma)) {
                poeira(c, p.f("raio", 2), p.cor("cor", 0xB9A58C));
                return;
            }
            String anim = p.s("anim", "chao");
            // The anim name is accepted with or without the "reacoes_terra." prefix.
            if (anim.startsWith("reacoes_terra.")) anim = anim.substring("reacoes_terra.".length());
            Integer ticks = ReactionTimelines.FX_TERRA.get(anim);
            Vec3 dir = BossCena.frente(p.s("onde", "chefe"), c, 1.0f);
            FightEffects.spawn(agora, TERRA, "reacoes_terra." + anim, ticks == null ? 20 : ticks,
                    p.f("escala", 1f), FightEffects.fixed(c, dir));
            return;
        }
        Fx f = new Fx(forma, agora, p.f("dur", 20), cor, cor2, BossCena.bossId(), true, false);
        f.modo = p.s("modo", "bolha");
        // Clamped to 1..32. For example, 50 becomes 32 and 0 becomes 1, so coleta draws at most 64
        // lines.
        f.n = Math.max(1, Math.min(32, p.i("n", 10)));
        f.semente = R.m_188503_(100_000);
        f.variante = p.s("variante", "");
        f.ondeA = p.s("onde", "chefe");
        f.maisA = p.d3("mais");
        f.ondeB = p.s("para", "");
        f.maisB = p.d3("paraMais");
        f.raio = p.f("raio", 1);
        f.raio2 = p.f("raio2", f.raio);
        f.largura = p.f("largura", 1);
        f.altura = p.f("altura", 24);
        f.segue = p.b("segue", true);
        f.mao = p.s("mao", "");
        f.maoB = p.s("paraMao", "");
        // a can be null when the actor is missing. The draw code skips null anchors until
        // re-anchoring finds one.
        f.a = pontoMao(f.ondeA, f.maisA, f.mao, 1.0f);
        f.b = f.ondeB.isEmpty() ? null : pontoMao(f.ondeB, f.maisB, f.maoB, 1.0f);
        FX.add(f);
    }

    /** Fios de cena: de cada ator do grupo até o ponto de mira, feixes finos que somem sozinhos
     *  no {@code dur}. */
    static void fios(BossFightDef.Json p, float agora) {
        int cor = p.cor("cor", 0x7FD8FF), cor2 = p.cor("cor2", 0xFFFFFF);
        Vec3 b = BossCena.ponto(p.s("para", "matador"), p.d3("paraMais"), 1.0f);
        if (b == null) return;
        for (int id : BossCena.atores(p.s("de", "grupo"))) {
            Entity e = BossCena.entidade(id);
            if (e == null) continue;
            Fx f = new Fx("feixe", agora, p.f("dur", 30), cor, cor2, BossCena.bossId(), true, false);
            // Without altura, the wire starts 0.4 above the actor's height.
            f.a = e.m_20182_().m_82520_(0, p.f("altura", e.m_20206_() + 0.4f), 0);
            f.b = b;
            f.largura = p.f("largura", 0.12f);
            f.segue = false; // fica onde nasceu
            FX.add(f);
            faiscas(f.a, 14, cor2, 0.22f);
        }
    }

    // ------------------------------------------------------------------ tick / render

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || FX.isEmpty()) return;
        float agora = FightClock.tick();
        Iterator<Fx> it = FX.iterator();
        while (it.hasNext()) {
            Fx f = it.next();
            // This removal is the only thing that ends a non-gosma effect. desenhar has no upper
            // time check, and fade is still 1/3 at one tick past dur.
            if (agora > f.de + f.dur + 1.0f) { it.remove(); continue; }
            // A bola que ainda não viajou puxa faíscas da área até a carga (carregamento vivo).
            if (f.tipo.equals("carga_bola") && f.viagemDe < 0 && R.m_188501_() < 0.9f) {
                Entity b = BossCena.entidade(f.boss);
                Vec3 alvo = posCarga(f, 1.0f);
                // continue skips only this effect's pull, not its expiry check, which has already
                // run.
                if (b == null || alvo == null) continue;
                for (int i = 0; i < 3; i++) {
                    double ang = R.m_188500_() * Math.PI * 2, d = 6.0 + R.m_188500_() * 10.0;
                    Vec3 p = b.m_20182_().m_82520_(Math.cos(ang) * d, 0.2, Math.sin(ang) * d);
                    // Speed is the gap divided by 14 and lifetime is 14, so each particle reaches
                    // the charge as it expires.
                    Vec3 v = alvo.m_82546_(p).m_82490_(1.0 / 14.0); // chega ao alvo em 14 ticks
                    DsParticulas.soltar(DONO_PARTICULAS, TETO_PARTICULAS, (byte) 1, p, v,
                            14, 0.28f, DsDesenho.argb(0.9f, f.cor), 0, 0);
                }
            }
        }
    }

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || FX.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        PoseStack ps = e.getPoseStack();
        Camera cam = e.getCamera();
        float parcial = e.getPartialTick();
        // The partial tick is added so motion between ticks is smooth. tick() alone would step.
        float agora = FightClock.tick() + parcial;

        // A failure aborts the rest of this frame's effects and is logged only at debug level.
        // fechar still runs, and the gosma layer below is tried on its own.
        try {
            DsDesenho.Pincel p = new DsDesenho.Pincel(ps, cam, DsDesenho.luz());
            for (Fx f : FX) {
                if ("gosma".equals(f.tipo)) continue; // gosmas: camada própria, abaixo
                desenhar(p, f, agora, parcial);
            }
        } catch (RuntimeException falha) {
            LogUtils.getLogger().debug("[DMZ bossfight] fx: {}", falha.toString());
        } finally {
            DsDesenho.fechar();
        }
        // Gosmas: camada própria, depois dos demais efeitos.
        try {
            gosmas(cam, agora, parcial);
        } catch (RuntimeException falha) {
            LogUtils.getLogger().debug("[DMZ bossfight] gosma: {}", falha.toString());
        }
    }

    /** Camada de gosma: variantes por {@link BossGosma}, as demais pela passada de
     *  {@link com.dragonminez.champions.transformation.client.TransformacaoFxDraw}. */
    private static void gosmas(Camera cam, float agora, float parcial) {
        boolean algum = false;
        for (Fx f : FX)
            if ("gosma".equals(f.tipo)) { algum = true; break; }
        Minecraft mc = Minecraft.m_91087_();
        if (!algum || mc.f_91073_ == null) return;
        Vec3 olho = cam.m_90583_();
        // rotação da vista da câmera
        Matrix4f vista = new Matrix4f().set(new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert());
        boolean v2 = false, velho = false;
        for (Fx fx : FX)
            if ("gosma".equals(fx.tipo)) {
                // Each gosma goes to exactly one path: with V2 and a variant, to BossGosma;
                // otherwise to the older draw below.
                if (BossGosma.V2 && !fx.variante.isEmpty()) v2 = true; else velho = true;
            }
        if (v2) { // variantes de BossGosma
            BossGosma.comecar(vista);
            try {
                for (Fx fx : FX)
                    if ("gosma".equals(fx.tipo) && !fx.variante.isEmpty()) gosmaV2(mc, fx, olho, agora, parcial);
            } finally {
                // Run in finally so the BossGosma batch is always flushed, even after a failure.
                BossGosma.desenhar();
            }
        }
        if (!velho) return;
        TransformacaoFxDraw.comecar(vista);
        try {
            for (Fx fx : FX)
                if ("gosma".equals(fx.tipo) && (!BossGosma.V2 || fx.variante.isEmpty())) gosma(mc, fx, olho, agora, parcial);
        } finally {
            TransformacaoFxDraw.desenhar();
        }
    }

    private static void gosma(Minecraft mc, Fx f, Vec3 olho, float agora, float parcial) {
        float t = agora - f.de;
        if (t < 0 || t > f.dur) return;
        float u = Mth.m_14036_(t / f.dur, 0, 1);
        if (f.daCena && f.segue) { // reancora no ator a cada quadro
            Vec3 a = BossCena.ponto(f.ondeA, f.maisA, parcial);
            if (a != null) f.a = a;
        }
        if (f.a == null) return;
        // Splits 0xRRGGBB into 0..1 channels. For example, 0xFF3A2E gives about 1.0, 0.227 and
        // 0.18.
        double[] cor = {((f.cor >> 16) & 0xFF) / 255.0, ((f.cor >> 8) & 0xFF) / 255.0, (f.cor & 0xFF) / 255.0};
        // Seeded from semente, so the same effect replays the same random sequence on every frame
        // instead of flickering to new shapes.
        Random sorte = new Random(f.semente);
        switch (f.modo) {
            case "junta" -> {
                // As gotas convergem ao ponto e a massa central cresce.
                float cresce = FightCamera.smooth(Math.min(1f, u * 1.25f));
                if (cresce > 0.02f) pedaco(mc, f.a, olho, f.raio * cresce, cor, f.semente);
                for (int i = 0; i < f.n; i++) { // gotas ainda em viagem rumo ao centro
                    double ang = sorte.nextDouble() * Math.PI * 2;
                    double alt = 0.5 + sorte.nextDouble() * 3.5;
                    double atraso = sorte.nextDouble() * 0.35;
                    double tam = sorte.nextDouble(); // sorteado antes do continue: a sequência fica igual em todo quadro
                    // Each gota has its own delay. For example, with atraso 0.2, v = (u - 0.1) /
                    // 0.7, so v reaches 1 at u = 0.8. Gotas are hidden once k falls under 0.08.
                    float v = Mth.m_14036_((u - (float) atraso * 0.5f) / 0.7f, 0, 1);
                    double k = 1.0 - v * v; // sucção ease-in: no ponto a gota já sumiu
                    if (k < 0.08) continue;
                    Vec3 p = f.a.m_82520_(Math.cos(ang) * f.raio2 * k, alt * k, Math.sin(ang) * f.raio2 * k);
                    pedaco(mc, p, olho, f.raio * (0.22 + 0.12 * tam) * (0.6 + 0.4 * k), cor, f.semente + i);
                }
            }
            case "espalha" -> { // respingos: a gota se parte em gotas que voam e caem
                // The source drop shrinks to nothing over the first 15% of the life.
                if (u < 0.15f) pedaco(mc, f.a, olho, f.raio * (1 - u / 0.15f), cor, f.semente);
                for (int i = 0; i < f.n; i++) {
                    double ang = sorte.nextDouble() * Math.PI * 2;
                    double sobe = 0.4 + sorte.nextDouble() * 0.8;
                    double longe = 0.5 + sorte.nextDouble() * 0.5;
                    // Ease-out spread. At u = 0.5 it is already 0.75 of the way.
                    float v = 1 - (1 - u) * (1 - u); // saída rápida
                    // Arc height over u. With sobe 1 it peaks at u = 0.4 with y = 0.64 and ends at
                    // -0.8. The clamp keeps the gota at most 0.3 below the floor of its origin
                    // block. For example, a.y 64.5 gives a lowest offset of -0.8, which is 63.7.
                    double y = sobe * 3.2 * u - 4.0 * u * u; // sobe e cai, sem descer abaixo do bloco de origem
                    Vec3 p = f.a.m_82520_(Math.cos(ang) * f.raio2 * longe * v,
                            Math.max(-f.a.f_82480_ + Math.floor(f.a.f_82480_) - 0.3, y),
                            Math.sin(ang) * f.raio2 * longe * v);
                    pedaco(mc, p, olho, f.raio * (0.5 + 0.3 * sorte.nextDouble()) * (1 - 0.75 * u), cor, f.semente + i);
                }
            }
            default -> { // "bolha": cresce de raio a raio2, pulsando
                float r = f.raio + (f.raio2 - f.raio) * FightCamera.smooth(u);
                r *= 1 + 0.06f * Mth.m_14031_(t * 0.9f);
                pedaco(mc, f.a, olho, r, cor, f.semente);
            }
        }
    }

    /** Gosma com variante, desenhada por {@link BossGosma}; a posição reancora no ator a cada quadro. */
    private static void gosmaV2(Minecraft mc, Fx f, Vec3 olho, float agora, float parcial) {
        float t = agora - f.de;
        if (t < 0 || t > f.dur) return;
        if (f.daCena && f.segue) {
            Vec3 a = BossCena.ponto(f.ondeA, f.maisA, parcial);
            if (a != null) f.a = a;
        }
        if (f.a == null) return;
        BossGosma.gosma(mc, f.a, olho, f.modo, f.variante, t, f.dur,
                f.raio, f.raio2, f.n, f.semente, f.cor);
    }

    /** Uma gota: caixa relativa ao olho, desenhada com a luz do local. */
    private static void pedaco(Minecraft mc, Vec3 p, Vec3 olho, double r, double[] cor, double semente) {
        if (r < 0.02) return;
        double[] c = {p.f_82479_ - olho.f_82479_, p.f_82480_ - olho.f_82480_, p.f_82481_ - olho.f_82481_};
        TfRegras.Caixa q = new TfRegras.Caixa(c,
                new double[]{2 * r, 0, 0}, new double[]{0, 1.84 * r, 0}, new double[]{0, 0, 2 * r});
        int luz = TransformacaoFxDraw.luz(mc.f_91073_, p.f_82479_, p.f_82480_ + 0.2, p.f_82481_);
        TransformacaoFxDraw.gosma(q, cor, 1.0, luz, semente);
    }

    /** Desenha um efeito da lista no quadro atual. */
    private static void desenhar(DsDesenho.Pincel p, Fx f, float agora, float parcial) {
        float t = agora - f.de, u = Mth.m_14036_(t / f.dur, 0, 1);
        if (t < 0) return;
        // Fades in over 3 ticks, then out. It is 1 until t = dur - 3, 0.5 at t = dur, and about
        // 0.33 at t = dur + 1, just before tick removes it.
        float fade = Math.min(1f, t / 3f) * Math.min(1f, (f.dur - t + 3f) / 6f);

        // Re-anchored only for scene effects with segue. If the actor or hand lookup fails, the
        // last position is kept, so the effect freezes in place instead of vanishing.
        if (f.daCena && f.segue) { // reancora na mão ou no ator a cada quadro
            Vec3 a = pontoMao(f.ondeA, f.maisA, f.mao, parcial);
            if (a != null) f.a = a;
            if (!f.ondeB.isEmpty()) {
                Vec3 b = pontoMao(f.ondeB, f.maisB, f.maoB, parcial);
                if (b != null) f.b = b;
            }
        }

        switch (f.tipo) {
            // carga em esfera: cresce até a solta e então viaja até a mira
            case "carga_bola", "carga_impacto", "carga_rugido", "carga_investida", "carga_rajada" -> {
                Vec3 c = posCarga(f, parcial);
                if (c == null) return;
                // Before solta, viagemDur is still 0, so growth is spread over dur - 2 = aviso +
                // viagem. For example, aviso 40 and viagem 10 give dur 52 and full size at t = 50.
                // Once solta starts the trip, the size is held at 1.
                float cresce = f.viagemDe < 0 ? FightCamera.smooth(Math.min(1f, t / Math.max(1, f.dur - f.viagemDur - 2))) : 1f;
                // The ball grows from 0.3 to raio. Other charges grow from 0.35 to 0.75 whatever
                // their raio.
                float r = "carga_bola".equals(f.tipo) ? 0.3f + (f.raio - 0.3f) * cresce : 0.35f + 0.4f * cresce;
                orbe(p, c, r, f.cor, f.cor2, agora, 1f);
            }
            // absorção: a esfera fica no boss e não viaja
            case "carga_absorve" -> {
                Entity b = BossCena.entidade(f.boss);
                if (b == null) return;
                Vec3 c = altura(b, f.alturaFx, parcial);
                // At least 0.6 across, with a 5% pulse, and ramped in over the first 6 ticks.
                float r = Math.max(0.6f, f.raio) * (1f + 0.05f * Mth.m_14031_(agora * 0.55f))
                        * Math.min(1f, t / 6f);
                orbe(p, c, r, f.cor, f.cor2, agora, 0.35f * fade * fora(p, c, r * 1.4f));
                // aro em volta da esfera
                p.anel(c.m_82520_(0, -r * 0.2, 0), new Vec3(0, 1, 0), r * 1.0f, r * 1.15f,
                        DsDesenho.argb(0f, f.cor), DsDesenho.argb(0.55f * fade, f.cor2), 48);
            }
            // laser carregado: uma bolinha firme na boca, crescendo
            case "carga_feixe" -> {
                Vec3 c = posCarga(f, parcial);
                if (c != null)
                    orbe(p, c, 0.25f + 0.55f * FightCamera.smooth(Math.min(1f, t / Math.max(1, f.dur))),
                            f.cor, f.cor2, agora, 1f);
            }
            // feixe: fita que cresce da origem até o fim
            case "feixe" -> {
                Vec3 a = f.a, b = f.b;
                if (a == null || b == null) return;
                Entity boss = BossCena.entidade(f.boss);
                // A golpe beam is rebuilt from the boss each frame. It keeps only the horizontal
                // direction and horizontal length of the stored a→b and starts 0.8 blocks out, so
                // the drawn beam is always level. A zero horizontal length falls back to +Z.
                if (boss != null && f.golpe) {
                    Vec3 d = new Vec3(b.f_82479_ - a.f_82479_, 0, b.f_82481_ - a.f_82481_);
                    double comp = d.m_82553_();
                    d = comp < 1e-4 ? new Vec3(0, 0, 1) : d.m_82490_(1 / comp);
                    a = altura(boss, f.alturaFx, parcial).m_82549_(d.m_82490_(0.8)); // fora do corpo
                    b = a.m_82549_(d.m_82490_(comp)); // mesmo comprimento horizontal
                }
                float cresce = Math.min(1f, t / 3);
                Vec3 fim = a.m_82549_(b.m_82546_(a).m_82490_(cresce));
                feixe(p, a, fim, f.largura <= 0 ? 1.2f : f.largura, f.cor, f.cor2, fade, agora);
            }
            // coleta: linhas finas vindas de todo lado até o ponto
            case "coleta" -> {
                if (f.a == null) return;
                Random sorte = new Random(f.semente);
                // Same reading of defaults as the line below.
                float longe = f.raio <= 1 ? 28 : f.raio;      // de onde as linhas saem
                float sup = Math.max(0.2f, f.raio2 >= f.raio ? 1f : f.raio2); // fim curto da linha
                // cena stores raio 1, raio2 equal to raio and largura 1 when the keys are absent,
                // so these exact values are read as "not given". For example, raio 1 gives lines
                // from 28 blocks, and largura 1 gives a thickness of 0.14.
                float larg = (f.largura <= 0 || f.largura == 1f) ? 0.14f : f.largura; // espessura
                int n = f.n * 2;                               // linhas ao mesmo tempo
                for (int i = 0; i < n; i++) {
                    double yaw = sorte.nextDouble() * Math.PI * 2;
                    double pitch = -0.3 + sorte.nextDouble() * 1.35;
                    Vec3 dir = new Vec3(Math.cos(pitch) * Math.cos(yaw), Math.sin(pitch),
                            Math.cos(pitch) * Math.sin(yaw));
                    // All sorte draws for a line happen before either continue below. This keeps
                    // every line's direction, period and length the same on every frame. Any new
                    // draw must also go before the continues. Period spans 14 to 29 ticks.
                    float periodo = 14 + sorte.nextInt(16), fase = sorte.nextFloat() * periodo;
                    float dist = longe * (0.55f + 0.45f * sorte.nextFloat());
                    float lw = larg * (0.7f + 0.6f * sorte.nextFloat());
                    // The first half cycle is hidden so lines don't all appear mid-way at once.
                    if (t + fase < periodo * 0.5f) continue; // o primeiro meio ciclo ainda não aparece
                    float k = ((t + fase) % periodo) / periodo; // 0=longe ... 1=no ponto
                    // The head runs from dist at k = 0 to sup at k = 1, closing faster near the
                    // end.
                    double cab = sup + (dist - sup) * Math.pow(1.0f - k, 1.6); // encolhe ease-in
                    // a cauda segue a cabeça, limitada à distância
                    double cauda = Math.min(dist, cab + 2.2 + dist * 0.14 * (1.0f - k));
                    float alfa = fade * Mth.m_14031_(k * (float) Math.PI) * 0.85f;
                    if (alfa <= 0.02f) continue; // quase apagada
                    feixe(p, f.a.m_82549_(dir.m_82490_(cauda)), f.a.m_82549_(dir.m_82490_(cab)), lw, f.cor, f.cor2, alfa, agora);
                }
            }
            // esfera de energia que cresce com pulso
            case "orbe" -> {
                if (f.a == null) return;
                float r = f.raio + (f.raio2 - f.raio) * FightCamera.smooth(u);
                orbe(p, f.a, r, f.cor, f.cor2, agora, fade * fora(p, f.a, r * 1.4f));
            }
            // brilho difuso num ponto
            case "luz" -> {
                if (f.a == null) return;
                float r = f.raio + (f.raio2 - f.raio) * FightCamera.smooth(u);
                fade *= fora(p, f.a, r);
                p.brilho(f.a, r, DsDesenho.argb(0.85f * fade * (1f - u * 0.6f), f.cor));
                p.brilho(f.a, r * 0.55f, DsDesenho.argb(0.9f * fade * (1f - u), f.cor2));
            }
            // onda expandindo no plano horizontal
            case "anel" -> {
                if (f.a == null) return;
                // Ease-out growth. At u = 0.5 the ring has covered 75% of raio to raio2.
                float r = f.raio + (f.raio2 - f.raio) * (1f - (1f - u) * (1f - u)); // expansão que desacelera
                float a = (1f - u) * fade;
                p.anel(f.a, new Vec3(0, 1, 0), Math.max(0, r - f.largura), r,
                        DsDesenho.argb(0f, f.cor), DsDesenho.argb(0.85f * a, f.cor), 56);
                p.anel(f.a, new Vec3(0, 1, 0), r, r + f.largura * 0.35f,
                        DsDesenho.argb(0.6f * a, f.cor2), DsDesenho.argb(0f, f.cor2), 56);
            }
            // coluna vertical meio transparente, brilho que pulsa
            case "coluna" -> {
                if (f.a == null) return;
                float larg = f.largura * (0.85f + 0.15f * Mth.m_14031_(agora * 0.7f));
                p.feixe(f.a, f.altura, larg * 2.2f, DsDesenho.argb(0.35f * fade, f.cor));
                p.feixe(f.a, f.altura, larg, DsDesenho.argb(0.75f * fade, DsDesenho.mix(f.cor, f.cor2, 0.5f)));
                p.feixe(f.a, f.altura, larg * 0.35f, DsDesenho.argb(0.95f * fade, f.cor2));
                p.brilho(f.a.m_82520_(0, 0.3, 0), larg * 2.5f, DsDesenho.argb(0.5f * fade, f.cor));
            }
            // rajada: leque de orbes que avançam da origem na direção dada
            case "rajada" -> {
                if (f.a == null || f.b == null) return;
                for (int i = 0; i < 7; i++) {
                    // Seven orbs, spread from -0.39 to +0.39 radians in steps of 0.13.
                    double ang = (i - 3) * 0.13; // leque de 7
                    Vec3 d = new Vec3(f.b.f_82479_ * Math.cos(ang) - f.b.f_82481_ * Math.sin(ang), f.b.f_82480_,
                            f.b.f_82479_ * Math.sin(ang) + f.b.f_82481_ * Math.cos(ang));
                    // escalonado: cada orbe sai um pouco depois do anterior
                    float k = Mth.m_14036_((t - i * 0.8f) / 10f, 0, 1);
                    if (k <= 0) continue;
                    Vec3 c = f.a.m_82520_(0, 1.3, 0).m_82549_(d.m_82490_(k * f.raio));
                    orbe(p, c, 0.32f, f.cor, f.cor2, agora, (1f - k * 0.5f) * fade);
                }
            }
            default -> { }
        }
    }

    /**
     * Ponto da mão ({@link BossCorpo}) do primeiro ator de {@code onde}, um pouco à frente dela;
     * sem mão pedida ou sem pose, o ponto do {@link BossCena}.
     */
    static Vec3 pontoMao(String onde, double[] mais, String mao, float parcial) {
        if (mao == null || mao.isEmpty()) return BossCena.ponto(onde, mais, parcial);
        int[] ids = BossCena.atores(onde);
        // Only the first actor of the group is used.
        Entity e = ids.length == 0 ? null : BossCena.entidade(ids[0]);
        Vec3 m = null;
        if (e != null) {
            if ("maos".equals(mao)) { // ponto médio das duas mãos
                Vec3 d = BossCorpo.mao(e, true, parcial), s = BossCorpo.mao(e, false, parcial);
                // "maos" needs both hands; with one missing it falls back to the actor point.
                if (d != null && s != null) m = d.m_82549_(s).m_82490_(0.5);
            } else m = BossCorpo.mao(e, "d".equals(mao), parcial);
        }
        if (m == null) return BossCena.ponto(onde, mais, parcial); // sem pose: ponto do ator
        // um pouco à frente da mão, na direção que o ator encara
        return m.m_82549_(BossCena.frente(onde, m, parcial).m_82490_(0.16));
    }

    /** Atenua o efeito quando a câmera está dentro ou perto dele: 0 perto, 1 longe. */
    private static float fora(DsDesenho.Pincel p, Vec3 c, float r) {
        double d = p.camera().m_82554_(c);
        // 0 when close, 1 when far. For example, r 2 gives 0 up to 1.2 blocks and 1 from 2.8
        // blocks.
        return Mth.m_14036_((float) ((d - r * 0.6) / Math.max(0.5, r * 0.8)), 0, 1);
    }

    /** Posição da carga: acima do boss para a bola, à frente dele para as demais; durante a
     *  viagem, interpola até a mira. */
    private static Vec3 posCarga(Fx f, float parcial) {
        Entity boss = BossCena.entidade(f.boss);
        if (boss == null) return null;
        Vec3 base;
        // The ball sits above the emission point, higher for larger raio: raio 3 gives 3.15 above.
        if (f.tipo.equals("carga_bola")) base = altura(boss, f.alturaFx, parcial).m_82520_(0, f.raio * 0.85 + 0.6, 0);
        else {
            float yaw = boss.m_5675_(parcial) * (float) (Math.PI / 180.0);
            // Other charges sit 0.9 ahead of the boss and 0.2 lower.
            base = altura(boss, f.alturaFx, parcial).m_82520_(-Mth.m_14031_(yaw) * 0.9, -0.2, Mth.m_14089_(yaw) * 0.9);
        }
        if (f.viagemDe >= 0 && f.b != null) {
            float k = Mth.m_14036_((FightClock.tick() + parcial - f.viagemDe) / f.viagemDur, 0, 1);
            // k is squared, so the trip speeds up. It ends 1 block above the target.
            return base.m_165921_(f.b.m_82520_(0, 1.0, 0), k * k); // acelera até 1 bloco acima da mira
        }
        return base;
    }

    /** Altura para a origem/emissão: a do campo explícito, ou a quase no topo do boss. */
    private static Vec3 altura(Entity e, float alturaFx, float parcial) {
        // A negative alturaFx means 92% of the entity height.
        return e.m_20318_(parcial).m_82520_(0, alturaFx >= 0 ? alturaFx : e.m_20206_() * 0.92, 0);
    }

    /** Esfera de energia: halo interno/externo + miolo claro + coroa de faíscas orbitando. */
    private static void orbe(DsDesenho.Pincel p, Vec3 c, float r, int cor, int cor2, float agora,
                             float a) {
        float pulso = 1f + 0.06f * Mth.m_14031_(agora * 1.3f);
        p.brilho(c, r * 2.1f * pulso, DsDesenho.argb(0.22f * a, cor));       // auréola
        p.brilho(c, r * 1.35f * pulso, DsDesenho.argb(0.55f * a, cor));      // halo
        p.brilho(c, r * 0.95f, DsDesenho.argb(0.9f * a, DsDesenho.mix(cor, cor2, 0.35f))); // corpo
        p.brilho(c, r * 0.55f, DsDesenho.argb(0.95f * a, cor2));             // miolo luminoso
        for (int i = 0; i < 6; i++) { // faíscas orbitando
            double ang = agora * 0.21 + i * Math.PI / 3;
            Vec3 d = new Vec3(Math.cos(ang), Math.sin(ang * 1.7) * 0.6, Math.sin(ang));
            p.faisca(c.m_82549_(d.m_82490_(r * 1.05)), d.m_82537_(new Vec3(0, 1, 0)), r * 0.5, 0.06,
                    DsDesenho.argb(0.8f * a, cor2));
        }
    }

    /** Feixe/rastro: núcleo claro envolto por camadas coloridas, com tremor sutil. */
    private static void feixe(DsDesenho.Pincel p, Vec3 a, Vec3 b, float larg, int cor, int cor2,
                              float alfa, float agora) {
        float tremor = 1f + 0.08f * Mth.m_14031_(agora * 2.3f);
        Vec3[] pts = {a, a.m_165921_(b, 0.5), b};
        p.fita(pts, new float[]{larg * 1.9f * tremor, larg * 2.1f * tremor, larg * 2.2f},
                new int[]{DsDesenho.argb(0.35f * alfa, cor), DsDesenho.argb(0.35f * alfa, cor),
                        DsDesenho.argb(0.25f * alfa, cor)}, true);
        p.fita(pts, new float[]{larg * tremor, larg * 1.05f * tremor, larg},
                new int[]{DsDesenho.argb(0.8f * alfa, cor), DsDesenho.argb(0.8f * alfa, cor),
                        DsDesenho.argb(0.7f * alfa, cor)}, true);
        p.fita(pts, new float[]{larg * 0.4f, larg * 0.42f, larg * 0.38f},
                new int[]{DsDesenho.argb(0.95f * alfa, cor2), DsDesenho.argb(0.95f * alfa, cor2),
                        DsDesenho.argb(0.9f * alfa, cor2)}, true);
        p.brilho(a, larg * 1.6f, DsDesenho.argb(0.7f * alfa, cor));           // boca do canhão
        p.brilho(b, larg * 2.2f * tremor, DsDesenho.argb(0.6f * alfa, cor));  // ponta que vibra
        p.brilho(b, larg * 1.1f, DsDesenho.argb(0.8f * alfa, cor2));
    }

    // ------------------------------------------------------------------ consultas

    /** Há energia em curso ligada a este boss em combate (carga, feixe ou rajada)? */
    static boolean golpeVivo(int boss) {
        // Negative ids are never linked to a golpe.
        if (boss < 0) return false;
        // Técnica em curso no boss.
        if (BossTecnica.golpeVivo(boss)) return true;
        for (Fx f : FX)
            if (f.golpe && f.boss == boss
                    && (f.tipo.startsWith("carga_") || "feixe".equals(f.tipo) || "rajada".equals(f.tipo)))
                return true;
        return false;
    }

    /** Esfera com o mesmo desenho do {@code carga_*}, para uso de outras classes. */
    static void orbeSimples(DsDesenho.Pincel p, Vec3 c, float r, int cor, int cor2, float agora, float a) {
        if (c != null) orbe(p, c, r, cor, cor2, agora, a);
    }

    /** Fita reta com o mesmo desenho do {@code feixe}, para uso de outras classes. */
    static void feixeSimples(DsDesenho.Pincel p, Vec3 a, Vec3 b, float larg, int cor, int cor2,
                             float alfa, float agora) {
        if (a != null && b != null) feixe(p, a, b, larg, cor, cor2, alfa, agora);
    }

    private static float f(JsonObject o, String k, float d) {
        // Non-primitive values give the default, but a string that isn't a number throws.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsFloat() : d;
    }

    private static Vec3 vec(JsonObject o, String k) {
        if (o.has(k) && o.get(k).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(k);
            // Entries after the third are ignored.
            return a.size() < 3 ? Vec3.f_82478_
                    : new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
        }
        return Vec3.f_82478_;
    }
}
