/*
 * Draws client-only ki techniques (spheres, beams, lasers and discs) for boss scenes and boss
 * fights, plus the explosions they leave. Two paths start a technique: evento reads a timed scene
 * event, and golpe handles fight messages through the stages aviso, solta, impacto, quebrado and
 * fim. Each path builds a Tec from a Molde template, gives it a projectile entity that is never
 * simulated, and keeps it in the shared ATIVAS list. The client tick fires arrival impacts and
 * prunes expired entries, while the world-render handler places each entity by hand through posar
 * and draws it. Impacts add Explosao entries to EXPLOSOES, which are drawn for a fixed number of
 * ticks.
 */
package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.client.ClientOnlyEntityIds;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemAncoras;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.util.ColorUtils;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiDiskEntity;
import com.dragonminez.common.init.entities.ki.KiExplosionVisualEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the client event bus so that the static tick and desenhar handlers are called each
 * client tick and each render stage.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class BossTecnica {

    /**
     * Shape codes stored in Molde.forma; they choose the entity class in criar and the sizing and
     * placement math in comecarGolpe, posar, raioVisual and impactar.
     */
    private static final int ESFERA = 0;
    private static final int FEIXE = 1;
    private static final int LASER = 2;
    private static final int DISCO = 3;

    /**
     * Packed light value for full brightness, so techniques render fully lit whatever the block
     * light around them.
     */
    private static final int LUZ = 0xF000F0;

    /**
     * Explosions are drawn for 25 ticks after their start and pruned one tick after that.
     */
    private static final float VIDA_EXPLOSAO = 25f;
    private static final float VIAGEM_MINIMA = 8f;
    private static final float FEIXE_CRESCE = 4f;
    /**
     * Grace period for fight techniques: an unreleased move lives carga plus 200 ticks, and tick
     * keeps fight entries 200 ticks past vida before removing them.
     */
    private static final float FOLGA_LUTA = 200f;

    private BossTecnica() {
    }

    /**
     * Template for one look: render is passed to setKiRenderType, carga and viagem are default
     * charge and travel ticks, and onde is the default anchor name used by origem.
     */
    private record Molde(int forma, int render, float tamanho, int cor, int cor2, int cor3,
                         float carga, float viagem, String onde) {
    }

    /**
     * Looked up by the scene event id in evento and by Liga.molde in comecarGolpe; an id missing
     * here is logged and ignored.
     */
    private static final Map<String, Molde> MOLDES = Map.ofEntries(
            Map.entry("supernova", new Molde(ESFERA, 6, 5f, 0xFF7438, 0xC92620, 0x800E0E, 100f, 40f, "acima")),
            Map.entry("supernova_cooler", new Molde(ESFERA, 6, 5f, 0xFF6A1E, 0xD0301A, 0x7A0E06, 100f, 40f, "acima")),
            Map.entry("death_ball", new Molde(ESFERA, 7, 2.5f, 0xFF7A2E, ColorUtils.darkenColor(0xE0300E, 0.5f), 0xFFD9A0, 60f, 40f, "acima")),
            Map.entry("genki", new Molde(ESFERA, 5, 7f, 0xC4FFFD, 0x00F8FF, 0xFFFFFF, 100f, 50f, "acima")),
            Map.entry("big_bang", new Molde(ESFERA, 1, 2f, 0x4FF7FF, 0x4FF7FF, 0xFFFFFF, 30f, 14f, "mao_d")),
            Map.entry("burning_attack", new Molde(ESFERA, 1, 1.5f, 0xFFAA00, 0xFFAA00, 0xFFFFFF, 30f, 14f, "maos")),
            Map.entry("gigantic_meteor", new Molde(ESFERA, 7, 2f, 0xB6FF3A, ColorUtils.darkenColor(0x2FA319, 0.5f), 0xE8FFB0, 50f, 30f, "acima")),
            Map.entry("eraser_cannon", new Molde(ESFERA, 1, 1.6f, 0xC8FF7A, 0x3FD62A, 0x0E5A0A, 30f, 14f, "mao_d")),

            Map.entry("kamehameha", new Molde(FEIXE, 1, 1.2f, 0x4FF7FF, 0x4FF7FF, 0xFFFFFF, 40f, 12f, "maos")),
            Map.entry("galick", new Molde(FEIXE, 2, 1.2f, 0xCE10E3, 0xAE10E3, 0xFFFFFF, 40f, 12f, "maos")),
            Map.entry("final_flash", new Molde(FEIXE, 3, 1.6f, 0xFFFD55, 0xFFFFFF, 0xFFFFFF, 50f, 12f, "maos")),
            Map.entry("masenko", new Molde(FEIXE, 4, 1f, 0xFFFC85, 0xFCE062, 0xFFFFFF, 30f, 12f, "maos")),
            Map.entry("double_sunday", new Molde(FEIXE, 5, 1.2f, 0xC95CFF, 0xC95CFF, 0xFBE6FF, 34f, 12f, "maos")),

            Map.entry("makankosappo", new Molde(LASER, 1, 1f, 0xFFE657, 0xF5A627, 0x8B17CF, 40f, 8f, "mao_d")),
            Map.entry("dodonpa", new Molde(LASER, 0, 1.5f, 0xFFEB7A, 0xFFE657, 0xFFFFFF, 20f, 6f, "mao_d")),
            Map.entry("raio_da_morte", new Molde(LASER, 0, 1.5f, 0xE85CFF, 0xE85CFF, 0xFFE2FF, 20f, 6f, "mao_d")),

            Map.entry("kienzan", new Molde(DISCO, 0, 1.2f, 0xFFFB7D, 0xFFEA00, 0xFFFFFF, 30f, 20f, "acima"))
    );

    /**
     * Maps a fight move id to a template name; corDoGolpe true makes comecarGolpe take the colors
     * from the fight message instead of the template.
     */
    private record Liga(String molde, boolean corDoGolpe) {
    }

    /**
     * Filled once by the static block below; a later ligar call for the same move id would
     * overwrite the earlier mapping.
     */
    private static final Map<String, Liga> GOLPES = new HashMap<>();

    static {
        ligar("supernova", false, "supernova");
        ligar("death_ball", false, "death_ball");
        // These death-ball variants share one template but are tinted by the colors their fight
        // message carries.
        ligar("death_ball", true, "revenge_death_ball", "planet_burst", "minus_power_ball", "minus_ball");
        ligar("genki", false, "genki", "genki_dama");
        ligar("big_bang", false, "big_bang");
        ligar("gigantic_meteor", false, "omega");
        ligar("eraser_cannon", false, "eraser");

        ligar("kamehameha", false, "kamehameha", "kame", "kamehameha_cell", "kamehameha_perf", "kamehameha_semi",
                "kamehameha_solar", "kamehameha_fraco", "kamehameha_ssj", "kamehameha_ssj3", "kamehameha_max");
        ligar("kamehameha", true, "kamehameha_10x", "kame_boo", "kame_kid", "kame_copiado",
                "big_bang_kamehameha", "big_bang_kamehameha_100x");
        ligar("galick", false, "galick", "galick_ho", "galick_gun", "galick_forte", "galick_ssj",
                "galick_ssj2", "galick_ssj3", "super_galick_gun", "super_galick_gun_gigante");
        ligar("final_flash", false, "final_flash");
        ligar("final_flash", true, "final_shine");
        ligar("masenko", false, "masenko", "masenko_dominado", "masenko_boo");
        ligar("double_sunday", false, "double_sunday");
        ligar("makankosappo", false, "makankosappo");
        ligar("dodonpa", false, "dodonpa");
        ligar("raio_da_morte", true, "raio_da_morte", "laser_dedo");

        ligar("kienzan", false, "kienzan", "kienzan_super");
        ligar("kienzan", true, "disco_da_morte");

        ligar("burning_attack", false, "burning_attack", "burning_attack_ssj", "burning");
    }

    /**
     * Registers every listed move id against the same template and color rule.
     */
    private static void ligar(String molde, boolean corDoGolpe, String... golpes) {
        for (String g : golpes) GOLPES.put(g, new Liga(molde, corDoGolpe));
    }

    /**
     * One running technique. Every time field is a tick offset from de, read on the fight clock
     * when luta is set and on the scene clock otherwise.
     */
    private static final class Tec {
        String id = "";
        Molde m;
        int ator = -1;
        String quem = "chefe";
        String onde = "acima";
        String para = "";
        double[] mais;
        double[] paraMais;
        boolean luta;
        String golpe = "";

        float de;
        float carga;
        float tamanho;
        float castSize;
        float raioImpacto = -1f;
        float tremor = 1f;

        /**
         * Charge length rounded to whole ticks; it drives the entity cast time and the growth
         * factor g in posar.
         */
        int castTicks;
        /**
         * Release offset; Float.MAX_VALUE marks a fight move that has not yet received its solta
         * stage, so it never counts as travelling.
         */
        float sai = Float.MAX_VALUE;
        float viagem;
        float dur;
        /**
         * Total drawn lifetime as an offset from de; posar draws nothing beyond it, and tick
         * prunes the entry after it plus a grace period.
         */
        float vida;
        boolean impacto;
        Vec3 alvoFixo;
        Vec3 dirFixa;
        float comprimento;

        /**
         * Entity that is positioned and rendered by hand each frame rather than ticked.
         */
        AbstractKiProjectile corpo;
        /**
         * Position captured at the first travelling frame of a sphere or disc; it is the start of
         * the flight and the fallback origin once the owner is gone.
         */
        Vec3 solta;
        /**
         * Last non-null target seen by posar, used when the live target disappears.
         */
        Vec3 ultimoAlvo;
        boolean impactou;
        boolean quebrada;

        /**
         * Arrival offset; for example sai 100 and viagem 40 give impact at tick 140 after de.
         */
        float chegada() {
            return sai + viagem;
        }

        /**
         * Beams and lasers stretch from their origin toward the target instead of flying there.
         */
        boolean raio() {
            return m.forma() == FEIXE || m.forma() == LASER;
        }
    }

    /**
     * Both lists are changed from the tick, render and message paths, so loops that may change
     * them iterate over copies.
     */
    private static final List<Tec> ATIVAS = new ArrayList<>();
    private static final List<Explosao> EXPLOSOES = new ArrayList<>();

    /**
     * Explosion frozen at one point; de is its start tick on the clock chosen by luta.
     */
    private static final class Explosao {
        final KiExplosionVisualEntity corpo;
        final Vec3 p;
        final float de;
        final boolean luta;
        boolean quebrada;

        Explosao(KiExplosionVisualEntity corpo, Vec3 p, float de, boolean luta) {
            this.corpo = corpo;
            this.p = p;
            this.de = de;
            this.luta = luta;
        }
    }

    /**
     * Picks the clock: fight entries use the FightClock tick plus the partial tick, scene entries
     * use the scene time.
     */
    private static float agora(boolean luta, float parcial) {
        return luta ? FightClock.tick() + parcial : BossCena.tempo(parcial);
    }

    /**
     * Starts one scene technique per actor. Example with supernova and a "para" key but no
     * overrides: carga 100, fica 0, viagem 40, so sai is 100 and vida 140. Without "para", viagem
     * is 0 and dur defaults to 1e6, so the technique stays charged almost indefinitely.
     */
    static void evento(BossFightDef.Json p, float t) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) return;
            String id = p.s("id", "").toLowerCase(Locale.ROOT);
            Molde m = MOLDES.get(id);
            if (m == null) {
                log("id desconhecido: " + id);
                return;
            }
            String quem = p.s("quem", "chefe");
            // The event size is a multiplier on the template size, floored at 0.05 so a zero or
            // negative value cannot collapse the entity.
            float tamanho = m.tamanho() * Math.max(0.05f, p.f("tamanho", 1f));
            int cor = p.cor("cor", m.cor());
            int cor2 = p.cor("cor2", m.cor2());
            int cor3 = p.cor("cor3", m.cor3());

            // "duble" resolves only to the most recent double's entity id, or to nothing; any
            // other role is resolved by BossCena.atores.
            for (int ator : "duble".equals(quem)
                    ? (BossDuble.ultimo() == null ? new int[0]
                    : new int[]{BossDuble.ultimo().m_19879_()})
                    : BossCena.atores(quem)) {
                // Actors with no loaded entity get no technique.
                if (ator(ator) == null) continue;
                Tec x = new Tec();
                x.id = id;
                x.m = m;
                x.ator = ator;
                x.quem = quem;
                x.onde = p.s("onde", m.onde());
                x.mais = p.d3("mais");
                // The default target is the group when the boss casts and the boss otherwise.
                x.para = p.s("para", "chefe".equals(quem) ? "grupo" : "chefe");
                x.paraMais = p.d3("paraMais");
                x.de = t;

                x.carga = Math.max(0f, p.f("carga", m.carga()));
                float fica = Math.max(0f, p.f("fica", 0f));
                // The technique is released after its charge plus an optional hold time.
                x.sai = x.carga + fica;
                // Travel defaults to the template's value only when the event names a target;
                // otherwise the technique stays where it was charged.
                x.viagem = Math.max(0f, p.f("viagem", p.raw.has("para") ? m.viagem() : 0f));
                // Travelling beams default to 30 ticks of full extension; everything else
                // effectively never expires on its own.
                x.dur = Math.max(0f, p.f("dur", x.raio() && x.viagem > 0f ? 30f : 1e6f));
                // Example for kamehameha with a target: carga 40, viagem 12, dur 30 gives vida 82.
                // Without travel it is carga plus fica, or carga plus dur when fica is zero.
                x.vida = x.viagem > 0f ? x.sai + x.viagem + (x.raio() ? x.dur : 0f)
                        : x.carga + (fica > 0f ? fica : x.dur);
                // Impacts default on only for techniques that travel.
                x.impacto = p.b("impacto", x.viagem > 0f);
                x.raioImpacto = p.f("raioImpacto", -1f);
                x.tremor = p.f("tremor", 1f);

                if (preparar(mc, x, tamanho, cor, cor2, cor3)) ATIVAS.add(x);
            }
        } catch (RuntimeException | LinkageError falha) {
            log(String.valueOf(falha));
        }
    }

    /**
     * Drops scene techniques and explosions and keeps fight ones; tick calls this whenever no
     * scene is active.
     */
    static void fim() {
        ATIVAS.removeIf(x -> !x.luta);
        EXPLOSOES.removeIf(x -> !x.luta);
    }

    /**
     * The opposite of fim: clears only fight entries.
     */
    static void limparGolpes() {
        ATIVAS.removeIf(x -> x.luta);
        EXPLOSOES.removeIf(x -> x.luta);
    }

    /**
     * Reports whether the boss still has an unbroken fight technique inside its lifetime; before
     * release that lifetime is carga plus FOLGA_LUTA.
     */
    static boolean golpeVivo(int boss) {
        if (boss < 0) return false;
        float t = FightClock.tick();
        for (Tec x : ATIVAS) {
            if (x.luta && x.ator == boss && !x.quebrada && t - x.de <= x.vida) return true;
        }
        return false;
    }

    /**
     * Dispatches a fight message by its etapa. It returns true only when aviso started a technique
     * or when solta or impacto found one; quebrado, fim and unknown stages return false.
     */
    static boolean golpe(JsonObject o) {
        try {
            String golpeId = str(o, "golpe");
            String etapa = str(o, "etapa");
            String def = str(o, "def");
            Liga liga = ligaDo(golpeId, def);
            if (liga == null) return false;
            // A missing or non-primitive boss id becomes -1, which comecarGolpe rejects and achar
            // never matches.
            int boss = o.has("boss") && o.get("boss").isJsonPrimitive() ? o.get("boss").getAsInt() : -1;

            if ("aviso".equals(etapa)) return comecarGolpe(o, liga, boss, golpeId);
            if ("solta".equals(etapa)) {
                Tec x = achar(boss, golpeId);
                if (x == null) return false;
                soltarGolpe(x, o);
                return true;
            }
            if ("impacto".equals(etapa)) {
                Tec x = achar(boss, golpeId);
                if (x == null) return false;
                float u = FightClock.tick() - x.de;
                // Only an unreleased, unimpacted sphere or disc explodes in place; it hits at mira
                // raised one block, or at its stored aim, and vida is cut to the current offset so
                // it stops being drawn.
                if (!x.impactou && !x.raio() && x.sai == Float.MAX_VALUE) {
                    Vec3 mira = vec(o, "mira");
                    impactar(x, mira == null ? x.alvoFixo : mira.m_82520_(0, 1, 0), x.de + u);
                    x.vida = u;
                }
                return true;
            }
            if ("quebrado".equals(etapa)) {
                // Unreleased bodies of the broken move give off sparks at their vertical center
                // before every matching entry is removed.
                for (Tec x : ATIVAS) {
                    if (!x.luta || x.ator != boss || !golpeId.equals(x.golpe) || x.corpo == null
                            || x.sai != Float.MAX_VALUE) continue;
                    BossFx.faiscas(x.corpo.m_20182_().m_82520_(0, x.corpo.m_20206_() / 2.0, 0),
                            30, x.corpo.getColor(), 0.35f);
                }
                ATIVAS.removeIf(x -> x.luta && x.ator == boss && golpeId.equals(x.golpe));
                return false;
            }
            if ("fim".equals(etapa)) ATIVAS.removeIf(x -> x.luta && x.ator == boss && golpeId.equals(x.golpe));
            return false;
        } catch (RuntimeException | LinkageError falha) {
            log("golpe: " + falha);
            return false;
        }
    }

    /**
     * A supernova from a definition whose name starts with "cooler" switches to the cooler
     * template, keeping template colors.
     */
    private static Liga ligaDo(String golpeId, String def) {
        Liga l = GOLPES.get(golpeId);
        if (l != null && "supernova".equals(l.molde()) && def.startsWith("cooler"))
            return new Liga("supernova_cooler", false);
        return l;
    }

    /**
     * Searches newest first so the most recently started matching move wins.
     */
    private static Tec achar(int boss, String golpeId) {
        for (int k = ATIVAS.size() - 1; k >= 0; k--) {
            Tec x = ATIVAS.get(k);
            if (x.luta && x.ator == boss && golpeId.equals(x.golpe)) return x;
        }
        return null;
    }

    /**
     * Starts a fight move at its warning stage; any earlier copy of the same move by the same boss
     * is removed first, so only one exists.
     */
    private static boolean comecarGolpe(JsonObject o, Liga liga, int boss, String golpeId) {
        Minecraft mc = Minecraft.m_91087_();
        Molde m = MOLDES.get(liga.molde());
        if (mc.f_91073_ == null || m == null || boss < 0 || BossCena.entidade(boss) == null) return false;
        ATIVAS.removeIf(x -> x.luta && x.ator == boss && golpeId.equals(x.golpe));

        String tipo = str(o, "tipo");
        boolean bola = "bola".equals(tipo);
        // Message sizes are converted into entity sizes. For a "bola" sphere, tamanho 3 gives 6
        // for render 6 and about 1.30 for render 7, which raioVisual turns back into a visual
        // radius of 3.
        float tamanho = switch (m.forma()) {
            case FEIXE -> Math.max(0.4f, num(o, "largura", 2f) * 0.5f);
            case LASER -> Math.max(0.6f, num(o, "largura", 0.9f) * (m.render() == 0 ? 3f : 1.6f));
            case DISCO -> bola
                    ? Mth.m_14036_(num(o, "tamanho", m.tamanho()), 0.4f, 8f)
                    : m.tamanho();
            default -> bola
                    ? Mth.m_14036_(num(o, "tamanho", 3f)
                    / (m.render() == 7 ? 2.3f : 0.5f), 0.3f, 24f)
                    : m.tamanho();
        };

        int cor = m.cor();
        int cor2 = m.cor2();
        int cor3 = m.cor3();
        if (liga.corDoGolpe()) {
            // Colors are masked to 24 bits. The message cor2 becomes the third color, while the
            // second is cor itself or, for render-7 spheres, cor darkened by half.
            int c = o.has("cor") ? o.get("cor").getAsInt() & 0xFFFFFF : m.cor();
            int c2 = o.has("cor2") ? o.get("cor2").getAsInt() & 0xFFFFFF : m.cor3();
            cor = c;
            cor2 = (m.forma() == ESFERA && m.render() == 7) ? ColorUtils.darkenColor(c, 0.5f) : c;
            cor3 = c2;
        }

        Tec x = new Tec();
        x.id = liga.molde();
        x.m = m;
        x.ator = boss;
        x.quem = "chefe";
        x.onde = m.onde();
        x.luta = true;
        x.golpe = golpeId;
        x.de = FightClock.tick();
        x.carga = Math.max(0f, num(o, "aviso", m.carga()));
        // Held unreleased until a solta stage arrives; until then g and the charged placement
        // apply.
        x.sai = Float.MAX_VALUE;
        x.vida = x.carga + FOLGA_LUTA;
        // Beams never spawn an explosion in fight mode; their hit is drawn as the extended beam
        // itself.
        x.impacto = !x.raio();
        x.raioImpacto = bola ? num(o, "raio", -1f) : -1f;
        x.tremor = 1.2f;
        mirarGolpe(x, o);
        if (!preparar(mc, x, tamanho, cor, cor2, cor3)) return false;
        ATIVAS.add(x);
        return true;
    }

    /**
     * Beams take only the horizontal part of "dir", normalized, and a length of at least 2 blocks
     * (default 32); other shapes aim at "mira" raised one block.
     */
    private static void mirarGolpe(Tec x, JsonObject o) {
        if (x.raio()) {
            Vec3 d = vec(o, "dir");
            if (d != null && d.m_165925_() > 1e-6)
                x.dirFixa = new Vec3(d.f_82479_, 0, d.f_82481_).m_82541_();
            x.comprimento = Math.max(2f, num(o, "comprimento", 32f));
        } else {
            Vec3 mira = vec(o, "mira");
            if (mira != null) x.alvoFixo = mira.m_82520_(0, 1, 0);
        }
    }

    /**
     * Releases at the current elapsed offset. Beams get at least 4 ticks to extend and at least 8
     * ticks (default 12) at full length; spheres and discs fly for at least 8 ticks. vida is then
     * recomputed from the release.
     */
    private static void soltarGolpe(Tec x, JsonObject o) {
        float u = Math.max(0f, FightClock.tick() - x.de);
        mirarGolpe(x, o);
        x.sai = u;
        if (x.raio()) {
            x.viagem = Math.max(4f, num(o, "viagem", 0f));
            x.dur = Math.max(8f, num(o, "duracao", 12f));
            x.vida = x.sai + x.viagem + x.dur;
            FightCamera.kickNearby(0.6f, 0.04f, 10f);
        } else {
            x.viagem = Math.max(8f, num(o, "viagem", 0f));
            x.vida = x.sai + x.viagem;
        }
        // The cast time is capped at the ticks actually spent charging, so a release that comes
        // before carga has elapsed shortens the charge to match.
        if (x.corpo != null) {
            x.corpo.setMaxLife(Math.max(1, Math.round(x.vida)));
            if (x.corpo instanceof KiBlastEntity b) b.setCastTime(Math.min(x.castTicks, Math.round(u)));
            else if (x.corpo instanceof KiWaveEntity w) w.setCastWave(Math.min(x.castTicks, Math.round(u)));
            else if (x.corpo instanceof KiLaserEntity l) l.setCastTime(Math.min(x.castTicks, Math.round(u)));
            else if (x.corpo instanceof KiDiskEntity d) d.setCastTime(Math.min(x.castTicks, Math.round(u)));
        }
    }

    /**
     * Sizes and charges the entity; it returns false only when no entity could be made, and
     * callers then skip adding the technique.
     */
    private static boolean preparar(Minecraft mc, Tec x, float tamanho, int cor, int cor2, int cor3) {
        x.tamanho = tamanho;
        // Beams charge at half their width, or a quarter for render 4; other shapes have no
        // separate cast size.
        x.castSize = x.m.forma() == FEIXE ? (x.m.render() == 4 ? 0.25f * tamanho : tamanho / 2f) : 0f;
        x.castTicks = Math.round(x.carga);
        AbstractKiProjectile corpo = criar(mc, x.m, tamanho, x.castSize, cor, cor2, cor3);
        if (corpo == null) return false;
        x.corpo = corpo;
        // Clamped because scene techniques with no travel carry a vida of about a million ticks.
        corpo.setMaxLife(Math.max(1, Math.round(Math.min(x.vida, 1e7f))));
        if (corpo instanceof KiBlastEntity b) b.setCastTime(x.castTicks);
        else if (corpo instanceof KiWaveEntity w) w.setCastWave(x.castTicks);
        else if (corpo instanceof KiLaserEntity l) l.setCastTime(x.castTicks);
        else if (corpo instanceof KiDiskEntity d) d.setCastTime(x.castTicks);
        return true;
    }

    /**
     * Builds the entity class matching the shape with its size, render type and colors, starts it
     * in the not-firing state, and gives it a client-only id.
     */
    private static AbstractKiProjectile criar(Minecraft mc, Molde m, float tamanho, float castSize,
                                              int cor, int cor2, int cor3) {
        AbstractKiProjectile k = switch (m.forma()) {
            case FEIXE -> {
                KiWaveEntity w = new KiWaveEntity((EntityType) MainEntities.KI_WAVE.get(), mc.f_91073_);
                w.setKiRenderType(m.render());
                w.setSize(tamanho);
                w.setCastSize(castSize);
                yield w;
            }
            case LASER -> {
                KiLaserEntity l = new KiLaserEntity((EntityType) MainEntities.KI_LASER.get(), mc.f_91073_);
                l.setKiRenderType(m.render());
                l.setSize(tamanho);
                yield l;
            }
            case DISCO -> {
                KiDiskEntity d = new KiDiskEntity((EntityType) MainEntities.KI_DISC.get(), mc.f_91073_);
                d.setSize(tamanho);
                yield d;
            }
            default -> {
                KiBlastEntity b = new KiBlastEntity((EntityType) MainEntities.KI_BLAST.get(), mc.f_91073_);
                b.setKiRenderType(m.render());
                b.setSize(tamanho);
                yield b;
            }
        };
        k.setColors(cor, cor2, cor3);
        k.setFiring(false);
        k.m_20242_(true);
        ClientOnlyEntityIds.assign(k);
        return k;
    }

    /**
     * Runs at the end of each client tick only while something is active. With no world everything
     * is dropped; otherwise arrivals are resolved even for techniques that are not being drawn.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || (ATIVAS.isEmpty() && EXPLOSOES.isEmpty())) return;
        try {
            if (Minecraft.m_91087_().f_91073_ == null) {
                ATIVAS.clear();
                EXPLOSOES.clear();
                return;
            }
            if (!BossCena.ativa()) fim();
            for (Tec x : new ArrayList<>(ATIVAS)) {
                float u = agora(x.luta, 0f) - x.de;
                LinhagemAncoras.querer(x.ator, 6);
                // Fires the impact once the arrival offset passes, falling back to the last known
                // target if the live one is gone.
                if (!x.impactou && !x.quebrada && x.viagem > 0f && u >= x.chegada()) {
                    Vec3 alvo = alvo(x, 0f);
                    impactar(x, alvo != null ? alvo : x.ultimoAlvo, x.de + x.chegada());
                }
            }
            // Removes broken entries and expired ones; fight entries get FOLGA_LUTA extra ticks,
            // scene entries one tick.
            ATIVAS.removeIf(x -> x.quebrada
                    || agora(x.luta, 0f) - x.de > x.vida + (x.luta ? FOLGA_LUTA : 1f));
            EXPLOSOES.removeIf(x -> x.quebrada || agora(x.luta, 0f) - x.de > VIDA_EXPLOSAO + 1f);
        } catch (RuntimeException | LinkageError falha) {
            log(String.valueOf(falha));
        }
    }

    /**
     * Draws after entities each frame. Each technique or explosion that throws is marked broken,
     * which hides it at once and lets tick remove it.
     */
    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent ev) {
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || (ATIVAS.isEmpty() && EXPLOSOES.isEmpty())) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        try {
            // Skipped during the shader shadow pass reported by IrisCompat; a failing check is
            // ignored and drawing continues.
            if (IrisCompat.isRenderingShadowPass()) return;
        } catch (RuntimeException | LinkageError ignored) {
        }

        float parcial = ev.getPartialTick();
        Vec3 cam = ev.getCamera().m_90583_();
        PoseStack pose = ev.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        for (Tec x : new ArrayList<>(ATIVAS)) {
            if (x.quebrada) continue;
            try {
                float u = agora(x.luta, parcial) - x.de;
                if (!posar(x, u, parcial)) continue;
                desenharCorpo(mc, x.corpo, cam, pose, buffers, u);
            } catch (RuntimeException | LinkageError falha) {
                x.quebrada = true;
                log(x.id + ": " + falha);
            }
        }
        for (Explosao x : new ArrayList<>(EXPLOSOES)) {
            if (x.quebrada) continue;
            try {
                float u = agora(x.luta, parcial) - x.de;
                if (u < 0f || u > VIDA_EXPLOSAO) continue;
                lugar(x.corpo, x.p);
                desenharCorpo(mc, x.corpo, cam, pose, buffers, u);
            } catch (RuntimeException | LinkageError falha) {
                x.quebrada = true;
                log("explosao: " + falha);
            }
        }
    }

    /**
     * Positions and aims the entity for this frame and returns false when it should not be drawn:
     * outside its lifetime, with no origin, or once a flying shape has arrived.
     */
    private static boolean posar(Tec x, float u, float parcial) {
        if (u < 0f || u > x.vida) return false;

        Entity dono = ator(x.ator);
        AbstractKiProjectile k = x.corpo;
        float sai = x.sai;
        boolean viajando = x.viagem > 0f && u >= sai;
        // Growth factor from 0 to 1 over the charge; for example castTicks 40 at u 10 gives 0.25.
        // It is 1 once travelling or when there is no charge.
        float g = (x.castTicks <= 0 || viajando) ? 1f
                : Mth.m_14036_(u / x.castTicks, 0f, 1f);

        Vec3 alvo = alvo(x, parcial);
        // A missing live target falls back to the last one seen, except for fixed-direction beams,
        // which build their own target below.
        if (alvo != null) x.ultimoAlvo = alvo;
        else if (x.dirFixa == null) alvo = x.ultimoAlvo;

        Vec3 origem = dono == null ? null : origem(x, dono, alvo, g, parcial);
        // When the owner has vanished, the recorded release point keeps the technique drawable.
        if (origem == null) origem = x.solta;
        if (origem == null) return false;

        // Fixed-direction beams aim at a point comprimento blocks ahead of the origin.
        if (alvo == null && x.dirFixa != null)
            alvo = origem.m_82549_(x.dirFixa.m_82490_(x.comprimento));

        switch (x.m.forma()) {
            case FEIXE, LASER -> {
                lugar(k, origem);
                // Beams extend linearly: with 20 blocks to the target and viagem 12, six ticks
                // after release the beam is 10 blocks long. The length is written into the
                // entity's synced data by reflection.
                if (viajando && alvo != null) {
                    Vec3 d = alvo.m_82546_(origem);
                    float frac = Mth.m_14036_((u - sai) / x.viagem, 0f, 1f);
                    k.setFiring(true);
                    mirar(k, d);
                    float comp = (float) d.m_82553_() * frac;
                    if (k instanceof KiWaveEntity)
                        definir(k, KiWaveEntity.class, "BEAM_LENGTH", Math.max(0.1f, comp));
                    else
                        definir(k, KiLaserEntity.class, "BEAM_LENGTH", Math.max(0.1f, comp));
                    // Lasers return to full width once released, since their charge scales the
                    // width by g.
                    if (k instanceof KiLaserEntity && Math.abs(k.getSize() - x.tamanho) > 0.001f)
                        k.setSize(x.tamanho);
                    // The impact happens as the beam reaches full length, unless tick already
                    // fired it.
                    if (frac >= 1f && !x.impactou) impactar(x, alvo, x.de + x.chegada());
                } else {
                    k.setFiring(false);
                    mirar(k, alvo != null ? alvo.m_82546_(origem) : null);
                    if (k instanceof KiLaserEntity) {
                        // While charging, a laser's width grows with g; small differences are
                        // ignored to avoid resetting the size each frame.
                        float s = x.tamanho * Math.max(0.05f, g);
                        if (Math.abs(k.getSize() - s) > 0.005f) k.setSize(s);
                    }
                }
            }
            default -> {
                Vec3 c = origem;
                if (viajando) {
                    // The flight start is fixed at the first travelling frame, so later movement
                    // by the caster does not drag the projectile.
                    if (x.solta == null) x.solta = origem;
                    float frac = Mth.m_14036_((u - sai) / x.viagem, 0f, 1f);
                    // Position is interpolated with frac squared, an ease-in: halfway through the
                    // travel time the projectile has covered a quarter of the distance.
                    c = alvo == null ? x.solta : x.solta.m_165921_(alvo, frac * frac);
                    k.setFiring(true);
                    mirar(k, alvo == null ? null : alvo.m_82546_(x.solta));
                    // On arrival the impact is fired once and the projectile stops being drawn.
                    if (frac >= 1f) {
                        if (!x.impactou) impactar(x, alvo, x.de + x.chegada());
                        return false;
                    }
                } else {
                    k.setFiring(false);
                    mirar(k, alvo != null ? alvo.m_82546_(origem) : null);
                }
                // Blast entities are lowered by half their height so their visual center sits on
                // the computed point.
                if (k instanceof KiBlastEntity)
                    c = c.m_82520_(0, -k.m_20206_() / 2.0, 0);
                lugar(k, c);
            }
        }
        return true;
    }

    /**
     * Approximate visual radius of the body, used in origem to keep a growing sphere clear of the
     * head or hands.
     */
    private static double raioVisual(Tec x) {
        return switch (x.m.forma()) {
            case FEIXE -> x.castSize * 1.5;
            case LASER -> x.tamanho * 0.16;
            case DISCO -> x.tamanho;
            default -> x.m.render() == 7 ? x.tamanho * 2.3 : x.tamanho * 0.5;
        };
    }

    /**
     * Anchors other than acima, maos, mao_d and mao_e are named scene points. For body anchors the
     * offsets scale with k, which is the body height over 1.8, floored at 0.6, and every anchor is
     * pushed outward by the visual radius times g.
     */
    private static Vec3 origem(Tec x, Entity dono, Vec3 alvo, float g, float parcial) {
        boolean doCorpo = "acima".equals(x.onde) || "mao_d".equals(x.onde)
                || "mao_e".equals(x.onde) || "maos".equals(x.onde);
        if (!doCorpo) return BossCena.ponto(x.onde, x.mais, parcial);

        double rv = raioVisual(x) * g;
        BossCorpo.Medida md = BossCorpo.medida(dono, parcial);
        if (md == null) return null;
        Vec3 pe = dono.m_20318_(parcial);
        Vec3 f = frenteDo(x, dono, pe, alvo, parcial);
        // Horizontal vector perpendicular to the facing, used to place the fallback for a single
        // hand on its side.
        Vec3 direita = new Vec3(-f.f_82481_, 0, f.f_82479_);
        double h = md.altura(), r = md.raio();
        double k = Math.max(0.6, h / 1.8);

        Vec3 c;
        if ("acima".equals(x.onde)) {
            c = new Vec3(md.x(), md.topo() + 0.3 * k + rv, md.z());
        } else if ("maos".equals(x.onde)) {
            Vec3 d = BossCorpo.mao(dono, true, parcial);
            Vec3 s = BossCorpo.mao(dono, false, parcial);
            // Both hands give their midpoint pushed forward; otherwise the fallback is a point at
            // 55% of body height in front of the body.
            c = (d != null && s != null)
                    ? d.m_82549_(s).m_82490_(0.5).m_82549_(f.m_82490_(0.18 + rv))
                    : new Vec3(pe.f_82479_, md.base() + h * 0.55, pe.f_82481_)
                    .m_82549_(f.m_82490_(r + 0.3 * k + rv));
        } else {
            boolean dir = "mao_d".equals(x.onde);
            Vec3 m = BossCorpo.mao(dono, dir, parcial);
            if (m == null) {
                m = new Vec3(pe.f_82479_, md.base() + h * 0.5, pe.f_82481_)
                        .m_82549_(direita.m_82490_((dir ? 1 : -1) * (r + 0.2 * k)))
                        .m_82549_(f.m_82490_(0.35 * r + 0.2 * k));
            }
            c = m.m_82549_(f.m_82490_(rv));
        }
        // Optional extra offset applied in the frame of the facing direction.
        return x.mais == null ? c
                : FightCamera.frame(c, f, x.mais[0], x.mais[1], x.mais[2]);
    }

    /**
     * Facing is the fixed beam direction, else the horizontal direction to the target when it is
     * more than half a block away, else the owner's view yaw in fights, else the scene's facing
     * for the role.
     */
    private static Vec3 frenteDo(Tec x, Entity dono, Vec3 pe, Vec3 alvo, float parcial) {
        if (x.dirFixa != null) return x.dirFixa;
        if (alvo != null) {
            Vec3 d = new Vec3(alvo.f_82479_ - pe.f_82479_, 0, alvo.f_82481_ - pe.f_82481_);
            if (d.m_82556_() > 0.25) return d.m_82541_();
        }
        if (x.luta) {
            Vec3 v = Vec3.m_82498_(0, dono.m_5675_(parcial));
            return new Vec3(v.f_82479_, 0, v.f_82481_).m_82541_();
        }
        return BossCena.frente("chefe".equals(x.quem) ? "chefe" : "jogador", pe, parcial);
    }

    /**
     * Fight techniques aim only at their stored point. Scene techniques aim at 55% of the named
     * entity's height, or at the named scene point raised one block when there is no such entity.
     */
    private static Vec3 alvo(Tec x, float parcial) {
        if (x.luta) return x.alvoFixo;
        if (x.para.isEmpty()) return null;
        if (x.paraMais == null) {
            Entity e = switch (x.para) {
                case "chefe" -> BossCena.entidade(BossCena.bossId());
                case "jogador", "matador", "membro1", "membro2", "membro3", "membro4" -> {
                    int[] ids = BossCena.atores(x.para);
                    yield ids.length == 0 ? null : BossCena.entidade(ids[0]);
                }
                default -> null;
            };
            if (e != null) {
                BossCorpo.Medida md = BossCorpo.medida(e, parcial);
                if (md != null) return new Vec3(md.x(), md.base() + md.altura() * 0.55, md.z());
            }
            return BossCena.ponto(x.para, new double[]{0, 1, 0}, parcial);
        }
        // An explicit paraMais offset always uses the scene point, even for entity names.
        return BossCena.ponto(x.para, x.paraMais, parcial);
    }

    /**
     * Marks the technique as impacted before any checks, so it never retries even when no
     * explosion is made, then spawns an explosion in the projectile's colors.
     */
    private static void impactar(Tec x, Vec3 onde, float de) {
        x.impactou = true;
        if (!x.impacto || onde == null || x.corpo == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        KiExplosionVisualEntity ex = new KiExplosionVisualEntity(
                (EntityType) MainEntities.KI_EXPLOSION_VISUAL.get(), mc.f_91073_);
        // An explicit raioImpacto is halved into the base size; otherwise the base scales with the
        // technique size by shape, with lasers floored at 1.2.
        float base = x.raioImpacto > 0f
                ? x.raioImpacto / 2f
                : switch (x.m.forma()) {
            case FEIXE -> x.tamanho * 2f;
            case LASER -> 1.2f * Math.max(1f, x.tamanho);
            default -> x.tamanho * 1.2f;
        };
        AbstractKiProjectile k = x.corpo;
        ex.setupExplosion(k.getColor(), k.getColorBorder(), k.getColorOutline(), base);
        ex.m_20242_(true);
        ClientOnlyEntityIds.assign(ex);
        EXPLOSOES.add(new Explosao(ex, onde, de, x.luta));
        // Camera shake scales with tremor, and a tremor of zero or less disables it.
        if (x.tremor > 0f) FightCamera.kickNearby(1.4f * x.tremor, 0.05f * x.tremor, 14f);
    }

    /**
     * Sets the current, previous and old positions to the same point and zeroes motion, so render
     * interpolation draws exactly at p with no trail.
     */
    private static void lugar(Entity c, Vec3 p) {
        c.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
        c.f_19854_ = p.f_82479_;
        c.f_19855_ = p.f_82480_;
        c.f_19856_ = p.f_82481_;
        c.f_19790_ = p.f_82479_;
        c.f_19791_ = p.f_82480_;
        c.f_19792_ = p.f_82481_;
        c.m_20256_(Vec3.f_82478_);
    }

    /**
     * Converts a direction to yaw and pitch in degrees, with yaw offset by 90 degrees, and copies
     * them into the previous rotation so interpolation does not spin. Lasers also store the angles
     * in their synced fixed-angle fields.
     */
    private static void mirar(AbstractKiProjectile k, Vec3 d) {
        if (d == null || d.m_82556_() < 1e-6) return;
        float yaw = (float) (Mth.m_14136_(d.f_82481_, d.f_82479_) * 57.2957763671875) - 90f;
        float pitch = (float) -(Mth.m_14136_(d.f_82480_, d.m_165924_()) * 57.2957763671875);
        k.m_146922_(yaw);
        k.f_19859_ = yaw;
        k.m_146926_(pitch);
        k.f_19860_ = pitch;
        if (k instanceof KiLaserEntity) {
            definir(k, KiLaserEntity.class, "FIXED_YAW", yaw);
            definir(k, KiLaserEntity.class, "FIXED_PITCH", pitch);
        }
    }

    /**
     * Sets the entity's tick count to the whole elapsed ticks and passes the fraction as the
     * partial tick, so the entity's own animations follow the technique clock. It renders at the
     * camera-relative position and flushes the buffers right away.
     */
    private static void desenharCorpo(Minecraft mc, Entity c, Vec3 cam, PoseStack pose,
                                      MultiBufferSource.BufferSource buffers, float u) {
        int inteiro = Mth.m_14143_(u);
        c.f_19797_ = Math.max(0, inteiro);
        float parte = Mth.m_14036_(u - inteiro, 0f, 1f);
        pose.m_85836_();
        try {
            pose.m_85837_(c.m_20185_() - cam.f_82479_, c.m_20186_() - cam.f_82480_,
                    c.m_20189_() - cam.f_82481_);
            mc.m_91290_().m_114384_(c, 0, 0, 0, c.m_146908_(), parte, pose, buffers, LUZ);
            buffers.m_109911_();
        } catch (RuntimeException falha) {
            // Buffers are flushed on failure as well, before the error reaches desenhar, which
            // marks the technique broken.
            buffers.m_109911_();
            throw falha;
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Reads the static synced-data accessor by reflection once per class and field and caches it;
     * a failed lookup is cached as null, so it is logged once and the write is skipped afterwards.
     */
    @SuppressWarnings("unchecked")
    private static void definir(Entity e, Class<?> classe, String campo, float valor) {
        String chave = classe.getName() + "#" + campo;
        EntityDataAccessor<Float> acessor;
        if (ACESSORES.containsKey(chave)) {
            acessor = ACESSORES.get(chave);
        } else {
            try {
                Field f = classe.getDeclaredField(campo);
                f.setAccessible(true);
                acessor = (EntityDataAccessor<Float>) f.get(null);
            } catch (ReflectiveOperationException | RuntimeException falha) {
                log("acessor " + chave + ": " + falha);
                acessor = null;
            }
            ACESSORES.put(chave, acessor);
        }
        if (acessor != null) e.m_20088_().m_135381_(acessor, valor);
    }

    private static final Map<String, EntityDataAccessor<Float>> ACESSORES = new HashMap<>();

    /**
     * Missing or non-primitive values read as an empty string.
     */
    private static String str(JsonObject o, String k) {
        return (o.has(k) && o.get(k).isJsonPrimitive()) ? o.get(k).getAsString() : "";
    }

    /**
     * Missing, non-primitive or unparsable values fall back to the given default.
     */
    private static float num(JsonObject o, String k, float d) {
        try {
            return (o.has(k) && o.get(k).isJsonPrimitive()) ? o.get(k).getAsFloat() : d;
        } catch (NumberFormatException e) {
            return d;
        }
    }

    /**
     * Null unless the value is an array of at least three numbers; any further elements are
     * ignored.
     */
    private static Vec3 vec(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonArray()) return null;
        JsonArray arr = o.getAsJsonArray(k);
        return arr.size() < 3 ? null : new Vec3(arr.get(0).getAsDouble(), arr.get(1).getAsDouble(),
                arr.get(2).getAsDouble());
    }

    /**
     * Logged at debug level only.
     */
    private static void log(String s) {
        LogUtils.getLogger().debug("[DMZ bossfight] tecnica: {}", s);
    }

    /**
     * One-line state summary: counts, then each technique by move id or template id, with a star
     * once it has impacted.
     */
    public static String auditEstado() {
        StringBuilder sb = new StringBuilder("tecnicas=").append(ATIVAS.size())
                .append(" explosoes=").append(EXPLOSOES.size());
        for (Tec x : ATIVAS)
            sb.append(' ').append(x.luta ? x.golpe : x.id).append(x.impactou ? "*" : "");
        return sb.toString();
    }

    /**
     * The most recent double entity takes precedence when its id matches; any other id is resolved
     * through the scene.
     */
    private static Entity ator(int id) {
        Entity d = BossDuble.ultimo();
        return d != null && d.m_19879_() == id ? d : BossCena.entidade(id);
    }
}
