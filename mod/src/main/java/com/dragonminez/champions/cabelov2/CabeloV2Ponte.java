/*
 * Bridges legacy v5 hair objects to the v2 hair engine on the client. It records where each v5
 * hair came from, turns it into a v2 CustomHair through LRU caches or catalogue presets, and draws
 * a scalp plus the strands, with optional physics and a crossfade or a growth cut between two
 * hairs. The render hooks depend on call order in each frame: comecoEntidade at the model root
 * records the entity and advances a sequence counter, ossoCorpo and ossoCabeca capture bone
 * matrices for that same entity, and desenhar then uses them to place colliders and choose physics
 * steps. All state is static and shared by every entity, so captured matrices only count for the
 * entity last passed to comecoEntidade in the current sequence.
 */
package com.dragonminez.champions.cabelov2;

import com.dragonminez.champions.cabelov2.desenho.HairColliders;
import com.dragonminez.champions.cabelov2.desenho.HairEntityState;
import com.dragonminez.champions.cabelov2.desenho.HairMeshBuilder;
import com.dragonminez.champions.cabelov2.desenho.HairSimulation;
import com.dragonminez.champions.cabelov2.modelo.CustomHair;
import com.dragonminez.champions.cabelov2.modelo.HairPresets;
import com.dragonminez.champions.cabelov2.modelo.HairStyleSlot;
import com.dragonminez.champions.cabelov2.modelo.StrandPose;
import com.dragonminez.champions.multidao.client.MultidaoLod;
import com.dragonminez.champions.transformation.client.CabeloCrescendo;
import com.dragonminez.champions.transformation.client.TransformacaoAncoras;
import com.dragonminez.champions.transformation.motor.TfRegras;
import com.dragonminez.common.hair.HairManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Ponte entre o cabelo v5 (legado) e o motor de cabelo v2: converte, simula e desenha.
 */
public final class CabeloV2Ponte {
    private CabeloV2Ponte() {}

    /**
     * The strands are drawn with TEXTURA; the scalp quads in couro use TEXTURA_COURO.
     */
    public static final ResourceLocation TEXTURA = ResourceLocation.fromNamespaceAndPath("dragonminez",
            "textures/entity/races/hair_v2.png");
    public static final ResourceLocation TEXTURA_COURO = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/races/hair_base_v2.png");

    /** Origem de um cabelo v5: o conjunto v2 correspondente e, se veio de código, o próprio código. */
    public record Origem(HairStyleSlot conjunto, String codigo) {
        /**
         * Returned by origem for any hair with no annotation; its null code sends converter to the
         * preset or own-mesh path.
         */
        public static final Origem BASE = new Origem(HairStyleSlot.BASE, null);
    }

    /**
     * Keyed by object identity, not equals, so two equal v5 hairs annotated separately keep
     * separate origins; entries stay until limparOrigens.
     */
    private static final IdentityHashMap<com.dragonminez.common.hair.CustomHair, Origem> ORIGENS = new IdentityHashMap<>();

    /** Id local do preset que nunca é convertido para o catálogo v2. */
    public static final int PRESET_NOSSO_GINE = 21;

    /**
     * Bounds only PROPRIOS; the code and SSJ4 caches stop at 64 entries.
     */
    private static final int CACHE_MAX = 192;

    /** Zera as origens anotadas. */
    public static void limparOrigens() {
        ORIGENS.clear();
    }

    /** Anota o cabelo com o conjunto correspondente ao tipo de cabelo. */
    public static com.dragonminez.common.hair.CustomHair anotar(com.dragonminez.common.hair.CustomHair h, String hairType) {
        // Nothing is recorded while v2 is off, so origem later falls back to BASE; a hairType that
        // byHairType does not know maps to BASE.
        if (h != null && CabeloV2Config.ligado()) {
            HairStyleSlot s = HairStyleSlot.byHairType(hairType);
            ORIGENS.put(h, new Origem(s != null ? s : HairStyleSlot.BASE, null));
        }
        return h;
    }

    /** Anota o cabelo decodificado de um código; o código de SSJ4 mapeia ao conjunto SSJ4. */
    public static com.dragonminez.common.hair.CustomHair anotarCodigo(com.dragonminez.common.hair.CustomHair h, String codigo) {
        if (h != null && codigo != null && CabeloV2Config.ligado()) {
            // The trimmed code is compared with one fixed code string; only an exact match selects
            // SSJ4, and any other code keeps BASE but still stores the code, so converter reads it
            // through doCodigo.
            boolean ssj4 = "DMZ1:B1TLAOh8hYt61Bp01ing62J1qdSUoM58w9EprdKkP5gOBETJixjMZIaeXqxtpOs9Dr7CsTXfACPhx0OrANlywSLBr6m25mbR9m0xWBlxYscAs1umEkAhkHRQyaWzS8ZGa4Qtr8JWaN7uec4x1DFhUqK5raPsrbqEcIik49QMEuY6bU6NBC7xCdfGlMZQzB0CDRwHGAFPHJ8ynlhlLMzJExgwT2Xt325IfeYMZNQI3m5Jc8ojLec2xIrKZBKO7z5L4aSwYMDIteuP7WBqoh7JnuMmw6bnlRIuKF0MJv1UZBFr93e4vIRiisqaloDW6ctk7lOAuVFjqyGSzK8JWxO0RLqQRtYRxzoDtTj6T3U43JSDHmlITkIGGXOfvsfCrIVLrHCBmqOufXMNYbylpJMu3G61XsbFzndDyC2uT5kKZabPoIL0rujQ9nNeS7HysN50nggDlMiqp2ly08VDzQSxrni9v0LFF4e2nHSaQpc7H2z05oHZWuMNj4t9FfIxMZvisZlnCcSnGDmtGhV8nKEqogARK6nVGk26nQvsosAW61fMnuPeLTrXBBRyg0Yk2BIWAWagibeMvr1QR3dkWoJLGBHsoAAC8iaz01bsQba3Nn7SyqllNTAbI2LL9cvrkI6bqqRsuJXa9QQZ9xlBMgqyJ2rB5AsBaMp6gHWAGAJvjQxNU0sXHZcPiDxeRGTFUXClBIqJOypF08ItGDtyfkCvIYMS9Jxr7InRipRrRwjZOgt23y3IvTDf1lyGFF1XiEqcBdVM8tGOhBVXn6XsHraZnSzJHGWd24in5Di9Oq7kRRmzNsC6yTNnW6Q8am9qhaht7Du26DOow0iXLxao8oeuUAJNiXENUQIUrZuafxutITtfSGLWvvqVejxANpVQk5VBmG8kEGc6GOLIlVQmEF5pA94e3doXSSf7e9mKGT3xQe4aULgGl8yrGFlON0VR1UFB99wmtWkjTvLZwZRAj0JBA2329U0nEwbI4qQ08mRoGZWFJChwoAQqBh7yBvWICbdumlJmuRwMd2mjg2iub6VCaOg4lOlsyESyprDryi78YYSDk43Sz9apzc1Olvo1q3xV22JQ6HgQ6Ii7Nwdmllim2P1AXSRaJUJxG2EFClFXY4UPL2nsXoBcMx3OUMZQlAoShVob8KIhKUHXrLsfSqpqVNhH6r0cBDzqJlmECqcorkgLWwIVNY4UjmCALAn34QtVV40I73cLDUS2PckKSivSFKetPbjTE0pJmk2b0blsxSZ329OmuFQtVzlFoHkFhGdh7Y9QreTTMZFFQlinNwE88DAXthlzsQTUBSON39KPtODrenCzGvWmB9lop4nI2GChGFFvln7yaJ4NZCvXwoCvfsB3gFDGHcGmaMyrODgb7382P3LSVo8rQPEbGQ3MO2FAYf1gwsLFaYqGUPKaG7UHTuTStJOq4WqlFkhMLxW5i5m76KMWA6lvw8gdIlV380Of3SgyjfY8ve9LscFI9geUpsEWDI4U5LGgn1PdCGee3LCDPkOFfuwglhlSzFDk6N1082VaCTjJDNMz75yjwIUkXyteHsdx8skteOSWz8xIfl83VtKDSWm3n43CSJ14dhn7GVTRZsk7VJiDoGRSBzxnEOBi63d0zF3G82zTUfx15f8sRvEbsby0rV2Nw9zb1PZYcz6VMATxgb01AfDyRgvo3KMpBGlzYcOb3lTemvZCfAM1LPUo7MG3YBWWOQnv5Ct6GyvN1VjiAkJ6FTa1gQoqaQb66pcM6WM1UJa1bV2RNQllqZJkoV49NURWpmWMlQlt3sTxRhxU8XtwZ4jxDlg1XZzwpjZd07stsOypKTOSN5ABIvD9DyvJUnoBfa7pM4uahk8sxDurM74NSlKwtTnKYl9lfC9070p8b3hCJY2kLZkyhVwbGJLRZ3Zp2bq2BQWaqPzCgEsqlfE9AHxscwSwOttL4IEg4IqVsn5VQlgU5BdRYGtQDBDG2ZTgEuEZv1yIy3nikfWwP2HVZn107sGvVq5IzBlglzJ3WyhBtHIzFl08Psws3T4HA9OEPMS0RGX6wIzOYlE5rcYWy3f11JuvXT5bZq1NKKPiRDYFvyNu9PXLaoNMLPDTieMATC7tn46FOzo11w6LkLlJzN9S8Jus1eFumLVefL6en2foxZr1sAzig3Z5p8H9eiOcWYUEBS7tGt56uMtlr4NptHRZ1t7Vg"
                    .equals(codigo.trim());
            ORIGENS.put(h, new Origem(ssj4 ? HairStyleSlot.SSJ4 : HairStyleSlot.BASE, codigo.trim()));
        }
        return h;
    }

    /** Origem deste cabelo; desconhecido cai em base. */
    static Origem origem(com.dragonminez.common.hair.CustomHair h) {
        // Both a null hair and a hair never annotated resolve to BASE.
        Origem o = h != null ? ORIGENS.get(h) : null;
        return o != null ? o : Origem.BASE;
    }

    /** Traduz o id local do preset para o id do catálogo v2. */
    public static int idUpstream(int nosso) {
        // Remaps four local ids, e.g. 23 to 24 and 24 to 22; every other id, PRESET_NOSSO_GINE
        // included, passes through unchanged.
        return switch (nosso) {
            case 23 -> 24;
            case 24 -> 22;
            case 28 -> 23;
            case 29 -> 28;
            default -> nosso;
        };
    }

    /** Cache LRU da conversão v5 → v2 pela chave do cabelo v5. */
    private static final Map<Long, CustomHair> PROPRIOS = new LinkedHashMap<Long, CustomHair>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, CustomHair> e) {
            return size() > CACHE_MAX;
        }
    };

    /** Cache LRU dos cabelos lidos de código. */
    private static final Map<String, CustomHair> CODIGOS = new LinkedHashMap<String, CustomHair>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CustomHair> e) {
            return size() > 64;
        }
    };

    /** Malha própria do jogador convertida do v5. */
    static synchronized CustomHair proprio(com.dragonminez.common.hair.CustomHair cabeloV5) {
        // A null v5 hair gets a fresh empty hair on each call; it is not cached.
        if (cabeloV5 == null) {
            return new CustomHair();
        }
        // Hairs that give the same chave share one converted mesh.
        long k = CabeloCodigos.chave(cabeloV5);
        CustomHair h = PROPRIOS.get(k);
        if (h == null) {
            h = CabeloCodigos.deV5(cabeloV5);
            PROPRIOS.put(k, h);
        }
        return h;
    }

    /** Cache do SSJ4 lido do anexo v2; SEM_SSJ4 marca a ausência. */
    private static final Map<Long, CustomHair> SSJ4_PROPRIOS = new LinkedHashMap<Long, CustomHair>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, CustomHair> e) {
            return size() > 64;
        }
    };
    /**
     * Sentinel compared by reference: caching it records that a key has no SSJ4, so ssj4DoAnexo is
     * not run again for that key.
     */
    private static final CustomHair SEM_SSJ4 = new CustomHair();

    /**
     * Returns null when there is no base, no v2 attachment, or the attachment yields no SSJ4.
     */
    static synchronized CustomHair ssj4Proprio(com.dragonminez.common.hair.CustomHair base) {
        if (base == null || base.anexoV2() == null) {
            return null;
        }
        long k = CabeloCodigos.chave(base);
        CustomHair h = SSJ4_PROPRIOS.get(k);
        if (h == null) {
            h = CabeloCodigos.ssj4DoAnexo(base);
            SSJ4_PROPRIOS.put(k, h != null ? h : SEM_SSJ4);
        }
        return h == SEM_SSJ4 ? null : h;
    }

    static synchronized CustomHair doCodigo(String codigo) {
        CustomHair h = CODIGOS.get(codigo);
        if (h == null) {
            CabeloCodigos.Leitura l = CabeloCodigos.ler(codigo);
            // A code that fails to read is cached as an empty hair, so the same bad code is not
            // parsed again.
            h = l.ok() ? l.base() : new CustomHair();
            CODIGOS.put(codigo, h);
        }
        return h;
    }

    /** Resolve um lado: código, preset do catálogo ou malha própria. */
    static CustomHair converter(com.dragonminez.common.stats.character.Character ch, com.dragonminez.common.hair.CustomHair v5, Origem o) {
        // Without a character the id is 0, which rules out every preset branch below.
        int id = ch != null ? ch.getHairId() : 0;
        // Precedence: a code origin wins. An SSJ4 code takes the preset's SSJ4 variant when the
        // character has a preset id, else the SSJ4 from the base's attachment, else the default
        // SSJ4; any other code is read by doCodigo. Without a code, a preset is used when the id
        // is positive, not PRESET_NOSSO_GINE and present after idUpstream, e.g. id 23 with BASE
        // gives HairPresets.get(24, BASE); otherwise the v5 mesh is converted.
        if (o.codigo() != null) {
            if (o.conjunto() == HairStyleSlot.SSJ4) {
                if (id > 0) {
                    return HairPresets.get(idUpstream(id), HairStyleSlot.SSJ4);
                }
                CustomHair s4 = ssj4Proprio(ch != null ? ch.getHairBase() : null);
                return s4 != null ? s4 : HairPresets.getDefaultSsj4();
            }
            return doCodigo(o.codigo());
        }
        if (id > 0 && id != PRESET_NOSSO_GINE && HairPresets.exists(idUpstream(id))) {
            return HairPresets.get(idUpstream(id), o.conjunto());
        }
        return proprio(v5);
    }

    /** Há cabelo v2 de preset para este personagem? */
    public static boolean temCabelo(com.dragonminez.common.stats.character.Character ch) {
        if (ch == null || !CabeloV2Config.ligado()) {
            return false;
        }
        int id = ch.getHairId();
        // Ids up to HairManager.getPresetCount() return false even when the catalogue has them;
        // only ids above that range that exist after idUpstream count.
        return id > HairManager.getPresetCount() && HairPresets.exists(idUpstream(id));
    }

    /**
     * One mesh builder shared by all draws; ESTADO and ESTADO_B are scratch states used only on
     * the growth path.
     */
    private static final HairMeshBuilder MALHA = new HairMeshBuilder();
    private static final HairEntityState ESTADO = new HairEntityState();
    private static final HairEntityState ESTADO_B = new HairEntityState();
    /** Cabelo vazio usado para zerar as poses de um estado. */
    private static final CustomHair VAZIO = new CustomHair();

    /**
     * Run before and after each scratch-state use on the growth path, so one draw's strands never
     * carry into the next.
     */
    private static void invalidar(HairEntityState st) {
        st.updatePoses(VAZIO, VAZIO, 0f, HairStyleSlot.BASE, HairStyleSlot.BASE);
    }
    /** Matrizes da raiz, da cabeça e do corpo capturadas no render da entidade atual. */
    private static final Matrix4f BASE = new Matrix4f();
    /**
     * BASE, CABECA_OSSO and CORPO_OSSO are copied from the pose stack with set, so later pushes on
     * the stack leave them unchanged; INV and TMP are scratch matrices overwritten in desenhar.
     */
    private static final Matrix4f CABECA_OSSO = new Matrix4f();
    private static final Matrix4f CORPO_OSSO = new Matrix4f();
    private static final Matrix4f INV = new Matrix4f();
    private static final Matrix4f TMP = new Matrix4f();
    private static int baseEntidade = Integer.MIN_VALUE;
    /**
     * seq rises on each comecoEntidade; seqCabeca and seqCorpo hold the seq at capture, so
     * equality means the bone was captured after the latest root. Starting at -1 while seq starts
     * at 0 means no bone counts until the first capture.
     */
    private static int seq;
    private static int seqCabeca = -1;
    private static int seqCorpo = -1;
    /** Limites dos ossos de cabeça e corpo usados como colisores. */
    private static float[] limitesCabeca;
    private static float[] limitesCorpo;

    /** Limite de ordem para física completa. */
    public static final int FISICA_COMPLETA = 4;
    /** Limite de ordem para física reduzida. */
    public static final int FISICA_REDUZIDA = 10;
    /** Quantos jogadores mais próximos recebem detalhe máximo. */
    public static final int DETALHE_MAX = 6;

    /** Captura a pose base na raiz do modelo. */
    public static void comecoEntidade(Entity e, PoseStack ps) {
        if (e == null || !CabeloV2Config.ligado()) {
            return;
        }
        // Copies the current pose so the root matrix survives the stack being popped later.
        BASE.set(ps.m_85850_().m_252922_());
        baseEntidade = e.m_19879_();
        seq++;
    }

    public static void ossoCorpo(Entity e, PoseStack ps, GeoBone osso) {
        // Only accepted for the entity whose root was captured last; stamping seqCorpo lets
        // desenhar tell whether the body is current.
        if (e == null || e.m_19879_() != baseEntidade) {
            return;
        }
        CORPO_OSSO.set(ps.m_85850_().m_252922_());
        limitesCorpo = HairColliders.boundsOf(osso);
        seqCorpo = seq;
    }

    public static void ossoCabeca(Entity e, PoseStack ps, GeoBone osso) {
        if (e == null || e.m_19879_() != baseEntidade) {
            return;
        }
        CABECA_OSSO.set(ps.m_85850_().m_252922_());
        limitesCabeca = HairColliders.boundsOf(osso);
        seqCabeca = seq;
    }

    /** Passos de física: 4 completa, 1 reduzida, 0 estática. */
    private static int passos(Entity e, float lodFisica) {
        // Zero steps for non-players, a zero or negative lodFisica, or a non-perspective
        // projection.
        if (!(e instanceof AbstractClientPlayer p) || lodFisica <= 0f || !perspectiva()) {
            return 0;
        }
        // Sem a cabeça capturada neste quadro não há como posicionar os colisores.
        if (e.m_19879_() != baseEntidade || seqCabeca != seq) {
            return 0;
        }
        // When MultidaoLod.nivel throws, the level check is skipped and rank and distance decide.
        try {
            if (MultidaoLod.nivel(p) != MultidaoLod.Nivel.COMPLETO) {
                return 0;
            }
        } catch (RuntimeException ignore) {
            // estado degenerado → cai no critério de distância
        }
        int ordem = ordem(e);
        Entity cam = Minecraft.m_91087_().m_91288_();
        double d2 = cam != null ? e.m_20280_(cam) : 0.0;
        // m_20280_ is used as a squared measure, as detalhe compares it with d*d. Example: d2 300,
        // rank 2, lodFisica 0.8 is 1 step (300 > 256); d2 100, rank 5 is 1 step (rank ≥ 4); d2
        // 100, rank 1, lod 0.8 is 4. With no camera d2 is 0.
        if (d2 > 1024.0 || ordem >= FISICA_REDUZIDA) {
            return 0;
        }
        if (d2 > 256.0 || ordem >= FISICA_COMPLETA || lodFisica < 0.5f) {
            return 1;
        }
        return 4;
    }

    /** Ordem dos jogadores por distância à câmera, recalculada a cada 250 ms. */
    private static final Map<Integer, Integer> ORDEM = new HashMap<>();
    private static long ordemEm;

    /** Custo de desenho acumulado na última janela de ~1 s. */
    public static volatile long custoNanos;
    public static volatile long custoDesenhos;
    private static long custoAcum;
    private static long custoN;
    private static long custoJanela;

    static int ordem(Entity e) {
        long agora = Util.m_137550_();
        Minecraft mc = Minecraft.m_91087_();
        // Rebuilt at most every 250 ms and only while the level f_91073_ exists; between rebuilds
        // the cached ranks are reused, and without a camera the list keeps its given order.
        if (agora - ordemEm > 250 && mc.f_91073_ != null) {
            ordemEm = agora;
            ORDEM.clear();
            Entity cam = mc.m_91288_();
            ArrayList<AbstractClientPlayer> lista = new ArrayList<>(mc.f_91073_.m_6907_());
            if (cam != null) {
                lista.sort(Comparator.comparingDouble(p -> p.m_20280_(cam)));
            }
            for (int i = 0; i < lista.size(); i++) {
                ORDEM.put(lista.get(i).m_19879_(), i);
            }
        }
        // An entity missing from the map, or a null one, gets rank 0 and is treated as nearest.
        return e != null ? ORDEM.getOrDefault(e.m_19879_(), 0) : 0;
    }

    /** Projeção em perspectiva (e não ortográfica)? */
    private static boolean perspectiva() {
        Matrix4f proj = RenderSystem.getProjectionMatrix();
        // A JOML perspective matrix has a nonzero m23 and a zero m33; an orthographic one has m23
        // zero and m33 one.
        return proj.m23() != 0f && proj.m33() == 0f;
    }

    private static void medir(long t0) {
        long agora = System.nanoTime();
        custoAcum += agora - t0;
        custoN++;
        // When more than one second has passed since the window began, the totals are published
        // and the window restarts.
        if (agora - custoJanela > 1_000_000_000L) {
            custoNanos = custoAcum;
            custoDesenhos = custoN;
            custoAcum = 0;
            custoN = 0;
            custoJanela = agora;
        }
    }

    /** Estado avulso para projeções não perspectivas; não toca o estado da entidade. */
    private static final HairEntityState ESTATICO = new HairEntityState();

    public static void desenhar(PoseStack ps, MultiBufferSource buffers, Entity e, com.dragonminez.common.stats.character.Character ch, com.dragonminez.common.hair.CustomHair de, com.dragonminez.common.hair.CustomHair para, float fator, float[] rgbDe, float[] rgbPara, boolean forcaDe, boolean forcaPara, int luz, int overlay, float alfa) {
        // Passes zero for partialTick, carga, aura and lodFisica; a zero lodFisica makes passos
        // return 0, so this overload never simulates.
        desenhar(ps, buffers, e, ch, de, para, fator, rgbDe, rgbPara, forcaDe, forcaPara, luz, overlay, alfa, 0f, 0f, 0f, 0f);
    }

    /**
     * Desenha o couro e o cabelo v2 com crossfade entre dois cabelos; durante o crescimento da transformação
     * desenha cada lado cortado. alfa<1 desenha translúcido.
     */
    public static void desenhar(PoseStack ps, MultiBufferSource buffers, Entity e, com.dragonminez.common.stats.character.Character ch, com.dragonminez.common.hair.CustomHair de, com.dragonminez.common.hair.CustomHair para, float fator, float[] rgbDe, float[] rgbPara, boolean forcaDe, boolean forcaPara, int luz, int overlay, float alfa, float partialTick, float carga, float aura, float lodFisica) {
        long t0 = System.nanoTime();
        Origem od = origem(de), op = origem(para);
        // When both sides are the same object, the converted hair is reused rather than converted
        // twice.
        CustomHair hd = converter(ch, de, od), hp = (para == de) ? hd : converter(ch, para, op);
        boolean so1 = fator <= 0.0001f, so2 = fator >= 0.9999f;
        // Endpoints pass through exactly; between them smoothstep eases, e.g. fator 0.25 gives
        // 0.0625 × 2.5 = 0.15625.
        float k = (so1 || so2) ? fator : (fator * fator * (3f - 2f * fator)); // smoothstep
        // A null state means no growth is running, so the normal crossfade path below is taken.
        CabeloCrescendo.Estado cresce = CabeloCrescendo.para(e);
        int cd = rgb(rgbDe), cp = rgb(rgbPara);
        boolean cheio = detalhe(e);
        RenderType tipo = alfa < 1f ? RenderType.m_110473_(TEXTURA) : RenderType.m_110458_(TEXTURA);
        // Couro sob o cabelo, com opacidade seguindo o crossfade.
        if (ch != null && ch.isRenderHairBase()) {
            // Scalp opacity follows which side has hair: from empty to non-empty at k = 0.5 it is
            // alfa × 0.5.
            float a = alfa * lerp(k, hd.isEmpty() ? 0f : 1f, hp.isEmpty() ? 0f : 1f);
            if (a > 0f) {
                couro(ps, buffers, luz, overlay, a, lerp(k, rgbDe[0], rgbPara[0]), lerp(k, rgbDe[1], rgbPara[1]), lerp(k, rgbDe[2], rgbPara[2]));
            }
        }
        Matrix4f pose = ps.m_85850_().m_252922_();
        Matrix3f normal = ps.m_85850_().m_252943_();
        if (cresce == null) {
            int n = passos(e, lodFisica);
            HairEntityState st;
            // The simulation state is looked up by the entity's m_19879_, or 0 without an entity;
            // a non-perspective draw uses ESTATICO instead.
            if (perspectiva()) {
                st = HairSimulation.stateFor(e != null ? e.m_19879_() : 0, Util.m_137550_());
                // Sem física neste quadro: a simulação recomeça do repouso depois.
                if (n == 0) {
                    st.invalidateSimulation();
                }
            } else {
                st = ESTATICO;
            }
            st.updatePoses(hd, hp, k, od.conjunto(), op.conjunto());
            if (n > 0) {
                // Colisores em coordenadas relativas à raiz do modelo.
                BASE.invert(INV);
                st.colliders().setHead(TMP.set(INV).mul(CABECA_OSSO), limitesCabeca);
                if (seqCorpo == seq) {
                    st.colliders().setBody(TMP.set(INV).mul(CORPO_OSSO), limitesCorpo);
                } else {
                    // Null bounds mark the body as absent.
                    st.colliders().setBody(TMP, null); // sem corpo neste quadro
                }
                TMP.set(INV).mul(pose);
                // n > 0 implies the entity is an AbstractClientPlayer, so e is not null here.
                Vec3 ancora = e.m_20318_(partialTick);
                st.simulate(TMP, ancora.f_82479_, ancora.f_82480_, ancora.f_82481_, Util.m_137569_(), carga, aura, n);
            }
            VertexConsumer vc = buffers.m_6299_(tipo);
            MALHA.emit(vc, pose, normal, st, n > 0, cd, cp, forcaDe, forcaPara, luz, overlay, alfa, cheio, null, null, null);
            ancoras(e, pose, st);
            medir(t0);
            return;
        }
        // Once growth is past (depois) the swap uses 1.0 instead of k; troca[0] is the visible
        // share of the outgoing hair and troca[1] that of the incoming one.
        double[] troca = TfRegras.trocaCrescendo(cresce.depois() ? 1.0 : k);
        // Parte que sai: o cabelo anterior, cortado.
        if (!cresce.depois() && hd != hp && troca[0] > 0.0001) {
            // Same hair on both sides with factor 0 gives that hair's plain pose with no blend.
            invalidar(ESTADO_B); ESTADO_B.updatePoses(hd, hd, 0f, od.conjunto(), od.conjunto());
            // g = -1 selects the length cut and brilho 0 turns off its extra term.
            cortar(ESTADO_B, troca[0], -1, 0);
            MALHA.emit(buffers.m_6299_(tipo), pose, normal, ESTADO_B, false, cd, cd, forcaDe, forcaDe, luz, overlay, alfa, cheio, null, null, null);
            ancoras(e, pose, ESTADO_B);
            invalidar(ESTADO_B);
        }
        // Parte que entra: o cabelo novo, crescendo.
        if (troca[1] > 0.0001) {
            invalidar(ESTADO); ESTADO.updatePoses(hp, hp, 0f, op.conjunto(), op.conjunto());
            // The incoming hair is cut by the growth front from cresce.g() with its brilho.
            cortar(ESTADO, troca[1], cresce.g(), cresce.brilho());
            MALHA.emit(buffers.m_6299_(tipo), pose, normal, ESTADO, false, cp, cp, forcaPara, forcaPara, luz, overlay, alfa, cheio, null, null, null);
            ancoras(e, pose, ESTADO);
            invalidar(ESTADO);
        }
    }

    /** Corta cada fio à fração visível `parte`; g<0 corta pelo comprimento, g>=0 pela frente de crescimento. */
    private static void cortar(HairEntityState st, double parte, double g, double brilho) {
        // Walks every face up to maxStrands, skipping strands that are absent or have no segments.
        for (CustomHair.HairFace f : CustomHair.HairFace.values()) {
            for (int i = 0; i < f.maxStrands; i++) {
                int flat = HairEntityState.flatIndex(f, i);
                if (!st.isPresent(flat)) {
                    continue;
                }
                StrandPose p = st.pose(flat);
                int n = p.segments;
                if (n <= 0) {
                    continue;
                }
                double[] l = new double[n];
                double L = 0;
                for (int j = 0; j < n; j++) {
                    // Lengths are scaled by 16 for TfRegras; the factors r[2 + j] it returns are
                    // applied to the unscaled lengths, and r[0] gives the visible segment count.
                    l[j] = p.lengths[j] * 16.0;
                    L += l[j];
                }
                // Length mode: e.g. lengths 0.5 and 0.25 give l = 8 and 4, L = 12; parte 0.5 gives
                // V = 6, and parte 1 gives V = 12.8 because of the 0.8 extra.
                double V = g < 0
                        ? (parte * L + (parte >= 1.0 ? 0.8 : 0.0))
                        : parte * TfRegras.frenteFio(g, L, p.id);
                double[] r = TfRegras.crescimentoFio(l, V, Math.max(0, brilho));
                int vis = (int) r[0];
                // Thinning only applies in growth mode, using V / L, or 1.0 when L is 0.
                float fino = g < 0 ? 1f : (float) TfRegras.finoFio(L > 0 ? V / L : 1.0, p.id);
                for (int j = 0; j < n; j++) {
                    p.lengths[j] *= (float) r[2 + j];
                    p.widths[j] *= fino;
                    p.depths[j] *= fino;
                }
                // Clamped to 0..n, since r[0] may fall outside the strand's segment count.
                p.segments = Math.max(0, Math.min(n, vis));
            }
        }
    }

    private static final Matrix4f M = new Matrix4f();
    private static final Vector3f CURSOR = new Vector3f();
    private static final Vector3f INICIO = new Vector3f();

    /** Entrega a TransformacaoAncoras um cubo por segmento de fio do estado recém-desenhado. */
    private static void ancoras(Entity e, Matrix4f pose, HairEntityState st) {
        // Nothing is built unless TransformacaoAncoras.quer asks for this entity.
        if (!TransformacaoAncoras.quer(e)) {
            return;
        }
        for (CustomHair.HairFace f : CustomHair.HairFace.values()) {
            for (int i = 0; i < f.maxStrands; i++) {
                int flat = HairEntityState.flatIndex(f, i);
                if (!st.isPresent(flat)) {
                    continue;
                }
                StrandPose p = st.pose(flat);
                // Walks each strand as a chain: a segment starts at the parent rotation applied to
                // its local offset plus the cursor, the first parent being baseRotation; the
                // cursor then moves to the tip, start + rot × (0, length, 0), and rot becomes the
                // next parent.
                CURSOR.set(p.root);
                Quaternionf pai = p.baseRotation;
                for (int kk = 0; kk < p.segments; kk++) {
                    // JOML transform writes into INICIO itself, so INICIO holds the segment start
                    // afterwards.
                    pai.transform(INICIO.set(p.localOffsets[kk])).add(CURSOR);
                    Quaternionf rot = p.restRotations[kk];
                    M.set(pose).translate(INICIO).rotate(rot);
                    TransformacaoAncoras.cuboDoCabelo(M, p.widths[kk], p.lengths[kk], p.depths[kk], 0f);
                    rot.transform(CURSOR.set(0, p.lengths[kk], 0)).add(INICIO);
                    pai = rot;
                }
            }
        }
    }

    /** Detalhe máximo só para quem está perto da câmera e entre os mais próximos; com tela aberta, sempre. */
    private static boolean detalhe(Entity e) {
        Entity cam = Minecraft.m_91087_().m_91288_();
        // Full detail when there is no camera or entity, or when m_9236_ differs from the
        // camera's.
        if (cam == null || e == null || e.m_9236_() != cam.m_9236_()) {
            return true;
        }
        double d = CabeloV2Config.detalheDistancia();
        if (Minecraft.m_91087_().f_91080_ == null && perspectiva()) {
            // With no screen open (f_91080_ null) and a perspective view: e.g. detalheDistancia 16
            // needs a squared value ≤ 256 and a rank below 6; otherwise full detail is kept.
            return e.m_20280_(cam) <= d * d && ordem(e) < DETALHE_MAX;
        }
        return true;
    }

    private static void couro(PoseStack stack, MultiBufferSource buffers, int light, int overlay, float alpha, float r, float g, float b) {
        // Opaque only from alpha 0.999 up; lower values pick the translucent type.
        VertexConsumer out = buffers.m_6299_(alpha >= 0.999f ? RenderType.m_110458_(TEXTURA_COURO) : RenderType.m_110473_(TEXTURA_COURO));
        Matrix4f pose = stack.m_85850_().m_252922_();
        Matrix3f n = stack.m_85850_().m_252943_();
        // a is the half-width of the scalp; top and hairline are the heights where the top face
        // and the three side faces end.
        float a = 0.25125f, top = 0.50125f, hairline = 0.43875f;
        // topo, frente, lados
        quad(out, pose, n, -a, top, a, a, top, a, a, top, -a, -a, top, -a, 0, 1, 0, r, g, b, 0.125f, 0f, 0.25f, 0.125f, light, overlay, alpha);
        quad(out, pose, n, a, top, -a, a, hairline, -a, -a, hairline, -a, -a, top, -a, 0, 0, -1, r, g, b, 0.125f, 0.125f, 0.25f, 0.15625f, light, overlay, alpha);
        quad(out, pose, n, -a, top, -a, -a, hairline, -a, -a, hairline, a, -a, top, a, -1, 0, 0, r, g, b, 0f, 0.125f, 0.125f, 0.140625f, light, overlay, alpha);
        quad(out, pose, n, a, top, a, a, hairline, a, a, hairline, -a, a, top, -a, 1, 0, 0, r, g, b, 0.25f, 0.125f, 0.375f, 0.140625f, light, overlay, alpha);
        // nuca em faixas que vão esmaecendo para baixo
        float[] rows = {8.02f, 7.02f, 6.02f, 5.02f};
        float[] op = {1f, 0.68f, 0.3f};
        for (int row = 0; row < op.length; row++) {
            float up = rows[row] / 16f, lo = rows[row + 1] / 16f;
            // Bands 1 and 2 always use the translucent buffer so the fade shows even when the
            // scalp is opaque.
            VertexConsumer back = row == 0 ? out : buffers.m_6299_(RenderType.m_110473_(TEXTURA_COURO));
            quad(back, pose, n, -a, up, a, -a, lo, a, a, lo, a, a, up, a, 0, 0, 1, r, g, b, 0.375f, (8f + row) / 64f, 0.5f, (9f + row) / 64f, light, overlay, alpha * op[row]);
        }
    }

    /**
     * Emits four vertices in the given order with uv corners (u0,v0), (u1,v0), (u1,v1), (u0,v1),
     * sharing one color, normal, light and overlay.
     */
    private static void quad(VertexConsumer b, Matrix4f p, Matrix3f n, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4, float nx, float ny, float nz, float r, float g, float bl, float u0, float v0, float u1, float v1, int light, int overlay, float a) {
        b.m_252986_(p, x1, y1, z1).m_85950_(r, g, bl, a).m_7421_(u0, v0).m_86008_(overlay).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
        b.m_252986_(p, x2, y2, z2).m_85950_(r, g, bl, a).m_7421_(u1, v0).m_86008_(overlay).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
        b.m_252986_(p, x3, y3, z3).m_85950_(r, g, bl, a).m_7421_(u1, v1).m_86008_(overlay).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
        b.m_252986_(p, x4, y4, z4).m_85950_(r, g, bl, a).m_7421_(u0, v1).m_86008_(overlay).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
    }

    private static float lerp(float t, float a, float b) {
        return a + (b - a) * t;
    }

    /**
     * A null color gives 0. Channels are clamped to 0..1 and rounded, e.g. {1.2, 0.5, -0.1} gives
     * 255, 128, 0, which is 0xFF8000.
     */
    private static int rgb(float[] c) {
        if (c == null) {
            return 0;
        }
        int r = Math.round(Math.max(0, Math.min(1, c[0])) * 255);
        int g = Math.round(Math.max(0, Math.min(1, c[1])) * 255);
        int b = Math.round(Math.max(0, Math.min(1, c[2])) * 255);
        return (r << 16) | (g << 8) | b;
    }
}
