package com.dragonminez.champions.linhagem.client.fx;

import com.dragonminez.champions.client.aura.ChampionsAuraState;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.champions.fight.client.FightSounds;
import com.dragonminez.champions.linhagem.client.LinhagemRacas;
import com.dragonminez.champions.linhagem.client.hud.LinhagemHud;
import com.dragonminez.champions.linhagem.client.hud.LinhagemSelo;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A execução das receitas da linhagem, no cliente.
 *
 * Recebe a cena de uma passiva e a toca por dois caminhos:
 *
 * <ul>
 *   <li><b>Momento</b> ({@link #registrarMomento}) — código próprio da passiva.
 *       Recebe a cena e, se fizer o visual por inteiro, devolve {@code true}.</li>
 *   <li><b>Peça</b> — a receita do JSON, da fase: partículas, efeito animado,
 *       aura, contorno, selo, câmera, som, realce no pip.</li>
 * </ul>
 *
 * O cliente NÃO decide nada: só toca o que o pacote traz.
 */
public final class LinhagemFx {
    private LinhagemFx() {}

    /**
     * Um momento: toca a cena e diz se fez o visual por inteiro. Se diz que
     * SIM, as partículas e os efeitos da receita daquela fase ficam de fora.
     */
    @FunctionalInterface
    public interface Momento {
        boolean tocar(Cena cena);
    }

    /** Tudo que uma cena precisa: o quê, quando, e de quem para quem. */
    public record Cena(int passivaGlobal, int fase, int donoId, int alvoId,
                       Entity dono, Entity alvo, Vec3 pos, float yaw,
                       float agora, boolean souDono, boolean souAlvo,
                       LinhagemReceitas.Receita receita) {
        public int raca() {
            return LinhagemRacas.raca(passivaGlobal);
        }

        public int cor() {
            return LinhagemRacas.cor(raca());
        }
    }

    /** O arquivo das receitas, lido dos recursos do cliente. */
    public static final ResourceLocation ARQUIVO =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "racial_tree/fx_receitas.json");

    private static final Map<Integer, Momento> MOMENTOS = new HashMap<>();

    /** Momento tocado em toda cena, além do momento da própria passiva. */
    private static Momento compositor;

    /** Quando ligado, as peças de selo da cena atual não tocam. */
    private static boolean semSelo;

    private static final Map<String, FightEffects.FxSet> SETS = new HashMap<>();
    private static final RandomSource RNG = RandomSource.m_216327_();

    private static LinhagemReceitas.Receita[] receitas;

    /** Registra (ou, com {@code null}, remove) o momento de uma passiva. */
    public static void registrarMomento(int passivaGlobal, Momento momento) {
        // Out-of-range ids fail at registration rather than being silently ignored when scenes
        // arrive.
        if (!LinhagemRacas.valida(passivaGlobal))
            throw new IllegalArgumentException("passiva fora de 0..199: " + passivaGlobal);
        if (momento == null) MOMENTOS.remove(passivaGlobal);
        else MOMENTOS.put(passivaGlobal, momento);
    }

    public static boolean temMomento(int passivaGlobal) {
        return MOMENTOS.containsKey(passivaGlobal);
    }

    public static void registrarCompositor(Momento momento) {
        compositor = momento;
    }

    /** A peça de selo desta cena não tocará. */
    public static void pularSeloDestaCena() {
        semSelo = true;
    }

    public static LinhagemReceitas.Receita receita(int passivaGlobal) {
        // The array has TOTAL slots; this check keeps the index in range.
        if (!LinhagemRacas.valida(passivaGlobal)) return null;
        LinhagemReceitas.Receita[] r = receitas;
        // Loaded on first use and again after each resource reload. carregar never returns null,
        // so a missing or broken file is read once per reload, not once per scene.
        if (r == null) receitas = r = carregar();
        return r[passivaGlobal];
    }

    private static LinhagemReceitas.Receita[] carregar() {
        try {
            Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(ARQUIVO);
            if (res.isPresent()) {
                try (InputStreamReader in = new InputStreamReader(res.get().m_215507_(), StandardCharsets.UTF_8)) {
                    return LinhagemReceitas.ler(in);
                }
            }
            LogUtils.getLogger().warn("[Linhagem] {} não existe: as passivas ficam sem FX", ARQUIVO);
        } catch (Exception e) {
            LogUtils.getLogger().warn("[Linhagem] {} ilegível: {}", ARQUIVO, e.toString());
        }
        return new LinhagemReceitas.Receita[LinhagemRacas.TOTAL];
    }

    /** A cada recarga de recursos esquece as receitas; a próxima leitura relê o arquivo. */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Recarga {
        private Recarga() {}

        @SubscribeEvent
        public static void registrar(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((ResourceManagerReloadListener) gerenciador -> receitas = null);
        }
    }

    /** Toca a cena de uma passiva recebida do servidor. Este método não decide nada. */
    public static void tocar(FightSceneS2C p) {
        Minecraft mc = Minecraft.m_91087_();
        if (p == null || mc.f_91073_ == null || mc.f_91074_ == null) return;
        if (!LinhagemRacas.valida(p.value())) return;

        int g = p.value();
        int fase = p.extra();
        Entity dono = mc.f_91073_.m_6815_(p.a());
        // A negative id means the scene has no target.
        Entity alvo = p.b() >= 0 ? mc.f_91073_.m_6815_(p.b()) : null;
        int eu = mc.f_91074_.m_19879_();
        LinhagemReceitas.Receita r = receita(g);
        Cena c = new Cena(g, fase, p.a(), p.b(), dono, alvo, p.pos(), p.yaw(),
                FightClock.now(), p.a() == eu, p.b() >= 0 && p.b() == eu, r);

        // EXPIROU: o contorno desta passiva se apaga.
        if (fase == LinhagemReceitas.EXPIROU) LinhagemContorno.apagar(p.a(), g);

        boolean pularVisuais = false;
        // Reset before the moments run, since a moment may call pularSeloDestaCena for this scene
        // only; without it one scene's skip would carry into the next.
        semSelo = false;
        Momento m = MOMENTOS.get(g);
        if (m != null) {
            try {
                pularVisuais = m.tocar(c);
            } catch (RuntimeException e) {
                LogUtils.getLogger().warn("[Linhagem] o momento da passiva {} falhou: {}", g, e.toString());
            }
        }
        if (compositor != null) {
            // The compositor runs even when the passive's moment already covered the visuals, and
            // the OR lets either one suppress them; a throw in one does not stop the other.
            try { pularVisuais |= compositor.tocar(c); }
            catch (RuntimeException e) {
                LogUtils.getLogger().warn("[Linhagem] o compositor da passiva {} falhou: {}", g, e.toString());
            }
        }
        // Without a recipe only the moments and the expiry fade happen.
        if (r == null) return;
        for (LinhagemReceitas.Peca peca : r.pecas()) {
            if (!peca.toca(fase)) continue;
            if (semSelo && peca instanceof LinhagemReceitas.Selo) continue;
            // Only particles and animated effects are suppressed; sound, seal, outline, aura,
            // camera and pip still play.
            if (pularVisuais && (peca instanceof LinhagemReceitas.Particulas
                    || peca instanceof LinhagemReceitas.Efeito)) continue;
            // A failing piece is logged at debug level and the remaining pieces still play.
            try { tocar(peca, c, p.a()); }
            catch (RuntimeException e) {
                LogUtils.getLogger().debug("[Linhagem] peça {} da passiva {}: {}",
                        peca, g, e.toString());
            }
        }
    }

    private static void tocar(LinhagemReceitas.Peca peca, Cena c, int donoId) {
        if (peca instanceof LinhagemReceitas.Particulas pa) {
            particulas(pa, corpo(c, pa.em()));
        } else if (peca instanceof LinhagemReceitas.Efeito ef) {
            efeito(ef, c, corpo(c, ef.em()));
        } else if (peca instanceof LinhagemReceitas.Som so) {
            som(so, c, corpo(c, so.em()));
        } else if (peca instanceof LinhagemReceitas.Selo se) {
            // Seal and pip are shown only on the owner's client.
            if (c.souDono()) LinhagemSelo.mostrar(c.passivaGlobal(), se.chave(), se.palavra(), se.escala());
        } else if (peca instanceof LinhagemReceitas.Pip) {
            if (c.souDono()) LinhagemHud.realcar(LinhagemRacas.no(c.passivaGlobal()));
        } else if (peca instanceof LinhagemReceitas.Contorno co) {
            // Keyed by the packet id rather than the entity, so the outline is lit even when the
            // owner is not loaded on this client.
            LinhagemContorno.acender(donoId, co.cor(), co.cor2(), co.ticks(), c.passivaGlobal(), FightClock.tick());
        } else if (peca instanceof LinhagemReceitas.Aura) {
            if (c.dono() instanceof Player pl) ChampionsAuraState.strike(pl, 0D);
        } else if (peca instanceof LinhagemReceitas.Camera ca) {
            // The owner gets tremor and FOV; the target gets only its own tremor, no FOV, and only
            // when tremorAlvo is positive. A player who is both gets the owner's kick.
            if (c.souDono()) FightCamera.kick(ca.tremor(), ca.fov(), ca.ticks());
            else if (c.souAlvo() && ca.tremorAlvo() > 0F) FightCamera.kick(ca.tremorAlvo(), 0F, ca.ticks());
        }
    }

    private static Entity corpo(Cena c, LinhagemReceitas.Onde em) {
        // Falls back to the owner when the target is missing; the result is null when the owner is
        // not loaded either.
        return em == LinhagemReceitas.Onde.ALVO && c.alvo() != null ? c.alvo() : c.dono();
    }

    /** Ponto na altura dada do corpo; sem corpo, a posição da cena. */
    private static Vec3 peito(Entity e, double altura, Cena c) {
        if (e == null) return c.pos();
        return e.m_20182_().m_82520_(0D, e.m_20206_() * altura, 0D);
    }

    // ---- peça: partículas ----

    private static void particulas(LinhagemReceitas.Particulas pa, Entity e) {
        Minecraft mc = Minecraft.m_91087_();
        SimpleParticleType tipo = tipo(pa.particula());
        if (tipo == null || e == null) return;
        int n = pa.n();
        // Respeita o nível de partículas das opções e o modo de partículas reduzidas.
        ParticleStatus status = mc.f_91066_.m_231929_().m_231551_();
        if (status == ParticleStatus.MINIMAL) return;
        if (status == ParticleStatus.DECREASED) n = Math.max(1, n / 2);
        // Both reductions stack with a floor of 1: n = 6 becomes 3, then 1.
        if (FightEffects.reducedParticles()) n = Math.max(1, n / 2);
        float r = ((pa.cor() >> 16) & 0xFF) / 255F;
        float g = ((pa.cor() >> 8) & 0xFF) / 255F;
        float b = (pa.cor() & 0xFF) / 255F;
        Vec3 c = e.m_20182_().m_82520_(0D, e.m_20206_() * pa.altura(), 0D);
        // Radius scales with body width against 0.6, never below 0.6 times: raio 0.45 gives 0.9 at
        // width 1.2 and 0.27 at width 0.3.
        double raio = pa.raio() * Math.max(0.6, e.m_20205_() / 0.6);
        for (int i = 0; i < n; i++) {
            // Each particle takes its own slot of the circle with up to 0.6 slot of jitter; n = 6
            // gives 60-degree slots and up to 36 degrees of jitter.
            double ang = (i + RNG.m_188500_() * 0.6) / n * Math.PI * 2.0;
            // Distance from the center is 60% to 100% of the radius.
            double d = raio * (0.6 + 0.4 * RNG.m_188500_());
            double dx = Math.cos(ang);
            double dz = Math.sin(ang);
            // Vertical offset runs from -0.175 to +0.325 of body height, so more particles rise
            // than sink.
            double dy = (RNG.m_188500_() - 0.35) * e.m_20206_() * 0.5;
            // As três últimas componentes vão como cor; a velocidade é ajustada depois.
            Particle pt = mc.f_91061_.m_107370_(tipo,
                    c.f_82479_ + dx * d, c.f_82480_ + dy, c.f_82481_ + dz * d, r, g, b);
            if (pt != null) {
                pt.m_172260_(dx * pa.vel(), pa.vel() * (0.4 + 0.5 * RNG.m_188500_()), dz * pa.vel());
            }
        }
    }

    /** Só as partículas do próprio mod — a receita é texto de fora. */
    private static SimpleParticleType tipo(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        // Unparsable ids, other namespaces and non-simple types give null, and the piece spawns
        // nothing.
        if (rl == null || !"dragonminez".equals(rl.m_135827_())) return null;
        return ForgeRegistries.PARTICLE_TYPES.getValue(rl) instanceof SimpleParticleType s ? s : null;
    }

    // ---- peça: corpo animado ----

    private static void efeito(LinhagemReceitas.Efeito ef, Cena c, Entity e) {
        // One FxSet per set name, built on first use and reused.
        FightEffects.FxSet set = SETS.computeIfAbsent(ef.set(), FightEffects.FxSet::of);
        // O efeito segue o corpo e some quando ele deixa de estar vivo.
        Entity corpo = e;
        // Durations below 2 ticks are raised to 2.
        FightEffects.spawn(FightClock.now(), set, ef.anim(), Math.max(2, ef.ticks()),
                ef.escala(),
                FightEffects.following(() -> {
                    if (corpo != null && !corpo.m_6084_()) return null;
                    Vec3 ponto = peito(corpo, ef.altura(), c);
                    // With no body the effect stays at the scene position and yaw.
                    float yaw = corpo != null ? corpo.m_146908_() : c.yaw();
                    return new Vec3[]{ponto, Vec3.m_82498_(0F, yaw)};
                }));
    }

    // ---- peça: som ----

    private static void som(LinhagemReceitas.Som so, Cena c, Entity e) {
        List<LinhagemReceitas.Deixa> d = so.deixas();
        FightSounds.Cue[] cues = new FightSounds.Cue[d.size()];
        for (int i = 0; i < cues.length; i++) {
            cues[i] = new FightSounds.Cue(d.get(i).t(), d.get(i).som(), d.get(i).vol(), d.get(i).tom());
        }
        // O som toca onde o corpo está no momento de cada deixa.
        Entity corpo = e;
        // With no body every cue plays at the fixed scene position; timing starts from the scene's
        // clock value.
        FightSounds.schedule(c.agora(), cues, (Supplier<Vec3>)
                () -> corpo != null ? corpo.m_20182_() : c.pos());
    }

    /** Apaga contornos e selos. */
    public static void limpar() {
        LinhagemContorno.limpar();
        LinhagemSelo.limpar();
    }
}
