package com.dragonminez.champions.rostos.client;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.rostos.RostoCatalogo;
import com.dragonminez.champions.rostos.RostoMotor;
import com.dragonminez.champions.rostos.RostoPose;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Status;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;

/**
 * Client-side face state for entities. Per-entity state is created lazily on query and dropped by
 * the tick handler when the entity disappears or goes unqueried; pose() and aoTick measure time in
 * seconds at 20 ticks per second.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class RostoCliente {
    private RostoCliente() {
    }

    private static final Logger LOG = LogUtils.getLogger();

    static final class Estado {
        final RostoMotor motor;
        final RostoPose pose = new RostoPose();
        /**
         * NaN never equals any time, so the first pose() call on a new state always computes.
         */
        double calculadoEm = Double.NaN;
        /**
         * Game tick of the last pose() query; aoTick uses it both to evict the state and to decide
         * whether the rules run.
         */
        long visto;

        String clipe;
        double clipeT0;
        /**
         * Previous-tick values kept for edge detection, so a hit or a swing reacts once instead of
         * on every tick.
         */
        int hurtAnt;
        boolean balancoAnt;

        Estado(int id) {
            this.motor = new RostoMotor(id);
        }
    }

    private static final Int2ObjectOpenHashMap<Estado> ESTADOS = new Int2ObjectOpenHashMap<>();
    /**
     * Set before loading, so a failed load is not retried every frame; only recarregar() clears
     * it.
     */
    private static boolean catalogo;
    private static boolean avisou;

    // ---- controle: faz uma entidade expressar algo -----

    /**
     * Faz o rosto da entidade expressar {@code expressao} por {@code ticks}.
     */
    public static void definir(int entidade, String expressao, int ticks, int canal, float intensidade) {
        if (!RostoConfig.renovados()) return;
        garantirCatalogo();
        int x = RostoCatalogo.indice(expressao);
        if (x < 0) return; // nome desconhecido: melhor não fazer nada que fazer uma cara errada
        // Ticks become seconds, so 30 ticks gives 1.5 s; zero or negative ticks pass a duration of
        // 0. The start is the whole-tick time, without the partial tick.
        estado(entidade).motor.definir(canal, x, agora(0f), ticks <= 0 ? 0 : ticks / 20.0, intensidade);
    }

    /** Solta o rosto e deixa ele voltar a ser guiado pelo rig. {@code canal < 0} = todos os canais. */
    public static void limpar(int entidade, int canal) {
        Estado s = ESTADOS.get(entidade);
        if (s == null) return;
        // "All channels" means channels 1 to 4; channel 0 is never touched.
        if (canal < 0) for (int c = 1; c < 5; c++) s.motor.limpar(c);
        else s.motor.limpar(canal);
    }

    public static int canal(String nome) {
        if (nome == null) return 4;
        // Null, unknown names, "4" and "cena" all map to channel 4.
        return switch (nome.toLowerCase(Locale.ROOT)) {
            case "estado", "1" -> 1;
            case "combate", "2" -> 2;
            case "ultimate", "3" -> 3;
            default -> 4;
        };
    }

    /**
     * Aplica instruções de rosto separadas por {@code ;}. Formato: {@code rosto:<expressao>:<ticks>:<canal>}
     * · {@code rosto:limpar:<ticks>:<canal>}.
     */
    public static void instrucao(Entity e, String instrucoes) {
        if (e == null || instrucoes == null || !instrucoes.contains("rosto:")) return;
        if (!RostoConfig.renovados()) return;
        for (String parte : instrucoes.split(";")) {
            String p = parte.trim();
            if (!p.startsWith("rosto:")) continue;
            // Drops the 6-character "rosto:" prefix, so "rosto:dor:40:combate" becomes
            // ["dor","40","combate"]: 40 ticks on channel 2.
            String[] partes = p.substring(6).split(":");
            int canal = partes.length > 2 ? canal(partes[2]) : 4;
            if (partes[0].equals("limpar")) {
                limpar(e.m_19879_(), canal);
            } else {
                int ticks = 0;
                try {
                    // A missing or unparseable tick field leaves 0. For "limpar" the tick field is
                    // never read.
                    if (partes.length > 1) ticks = Integer.parseInt(partes[1]);
                } catch (NumberFormatException ignored) {
                }
                definir(e.m_19879_(), partes[0], ticks, canal, 1f);
            }
        }
    }

    // ---- consulta: o render pergunta a pose de uma entidade -----------------

    /**
     * Pose do rosto dessa entidade AGORA, ou {@code null} se ele deve ser desenhado como sempre foi
     * (feature desligada, longe demais da câmera, ou catálogo sem expressões).
     */
    public static RostoPose pose(Entity e, float pt) {
        if (!RostoConfig.renovados()) return null;
        garantirCatalogo();
        // A catalogue with fewer than two entries counts as not loaded.
        if (RostoCatalogo.quantas() <= 1) return null; // catálogo não chegou: não quebra o render

        Minecraft mc = Minecraft.m_91087_();
        Camera cam = mc.f_91063_.m_109153_();
        if (cam != null && cam.m_90593_()) {
            // Longe demais da câmera: desenha como sempre.
            double d = RostoConfig.distancia();
            // The squared distance is compared with the squared limit, for example 24 gives 576,
            // which avoids a square root.
            if (cam.m_90583_().m_82531_(e.m_20185_(), e.m_20188_(), e.m_20189_()) > d * d) return null;
        }

        Estado s = estado(e.m_19879_());
        double t = agora(pt);
        // The pose is computed once per time value, so several draws in one frame reuse it. The
        // same RostoPose object is returned and mutated on every call, so callers must not keep it
        // across frames.
        if (t != s.calculadoEm) {
            float giro = e instanceof LivingEntity l
                    ? Mth.m_14177_(l.f_20885_ - l.f_20886_) * 20f : 0f;
            s.motor.calcular(t, giro, s.pose);
            // Runs after calcular, so with ocioso off the motor's blink and eye offsets are always
            // overwritten with 0.
            if (!RostoConfig.ocioso()) {
                // Sem animação ociosa: nada de piscar nem de mexer os olhos.
                s.pose.piscada = 0f;
                s.pose.olhoX = s.pose.olhoY = 0f;
            }
            s.calculadoEm = t;
        }
        // Refreshed even when the cached pose is reused; with no level it becomes 0.
        s.visto = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_();
        return s.pose;
    }

    /** Segundos absolutos da simulação (partial-tick incluso → movimento liso no quadro). */
    static double agora(float pt) {
        ClientLevel lvl = Minecraft.m_91087_().f_91073_;
        // For example, tick 1000 with a partial tick of 0.5 gives 50.025 s. With no level the
        // result is 0.
        return lvl == null ? 0 : (lvl.m_46467_() + pt) / 20.0;
    }

    private static Estado estado(int id) {
        Estado s = ESTADOS.get(id);
        if (s == null) ESTADOS.put(id, s = new Estado(id));
        return s;
    }

    /** O motor de uma entidade, ou {@code null} se ela ainda não tem estado. */
    public static RostoMotor motor(int id) {
        // Unlike estado(), this never creates an entry.
        Estado s = ESTADOS.get(id);
        return s == null ? null : s.motor;
    }

    /**
     * A cada tick: descarta estados de entidades sumidas ou não vistas há muito tempo e aplica as regras
     * às entidades que o render desenhou recentemente.
     */
    @SubscribeEvent
    public static void aoTick(TickEvent.ClientTickEvent ev) {
        if (ev.phase != TickEvent.Phase.END) return;
        ClientLevel lvl = Minecraft.m_91087_().f_91073_;
        if (lvl == null || !RostoConfig.renovados()) {
            // With no level or the feature off, all state is dropped, so nothing piles up while it
            // stays off.
            if (!ESTADOS.isEmpty()) ESTADOS.clear();
            return;
        }

        long agoraT = lvl.m_46467_();
        double agora = agoraT / 20.0;
        var it = ESTADOS.int2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            var en = it.next();
            Estado s = en.getValue();
            Entity e = lvl.m_6815_(en.getIntKey());
            // Evicts after 200 ticks (10 s) without a query. The absolute value also evicts when
            // game time jumps backwards by that much.
            if (e == null || Math.abs(agoraT - s.visto) > 200L) {
                it.remove(); // entidade sumiu → não acumula memória morta da sessão inteira
                continue;
            }
            // Rules apply only to entities queried within the last 4 ticks.
            if (Math.abs(agoraT - s.visto) > 4L) continue; // para de reagir quando o render parou de olhar
            if (!(e instanceof LivingEntity l)) continue;
            try {
                regras(l, s, agora);
            } catch (RuntimeException | LinkageError falha) {
                // falhou() clears RostoConfig.ativo in memory only; a resource reload rereads the
                // config from disk.
                falhou(falha); // cosmético: uma regra que estoura desliga a feature, não derruba o jogador
            }
        }
    }

    // ---- reações: o estado do combate vira intenção do rosto --

    private static int X(String id) {
        // Negative for a name not in the catalogue.
        return RostoCatalogo.indice(id);
    }

    private static void regras(LivingEntity e, Estado s, double agora) {
        RostoMotor m = s.motor;

        // ESTADO contínuo (canal estado).
        if (RostoConfig.reacoes()) {
            // Checks run in priority order and the first match wins: ko, medita, charging, ki, low
            // health, aura, blocking. The 0.6 s expression is reissued every tick while the
            // condition holds.
            String alvo = null;
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, e).resolve().orElse(null);
            Status st = stats == null ? null : stats.getStatus();
            // A max health of zero or less counts as full health, which avoids a division by zero.
            float hp = e.m_21233_() <= 0 ? 1f : e.m_21223_() / e.m_21233_();
            if (e.m_21224_() || (st != null && st.isKnockedDown())) {
                alvo = "ko";
            } else if (e.m_5803_()) {
                alvo = "medita";
            } else if (st != null && st.isActionCharging()) {
                alvo = stats.getResources().getActionCharge() >= 55 ? "grito" : "esforco";
            } else if (st != null && st.isChargingKi()) {
                alvo = "concentra";
            } else if (hp < 0.25f) {
                alvo = "cansado";
            } else if (st != null && st.isAuraActive()) {
                alvo = "foco";
            } else if (st != null && st.isBlocking()) {
                alvo = "tensa";
            }
            if (alvo != null) m.definir(1, X(alvo), agora, 0.6, 1f);

            // REAÇÃO a golpe: dor + piscar (canal combate).
            if (e.f_20916_ > 0 && s.hurtAnt == 0 && !e.m_21224_()) {
                m.definir(2, X("dor"), agora, 0.5, 1f);
                m.piscarAgora(agora);
            }
            s.hurtAnt = e.f_20916_;

            // Início de um balanço de braço → esforço breve (canal combate).
            if (e.f_20911_ && !s.balancoAnt) {
                m.definir(2, X("esforco"), agora, 0.3, 0.8f);
            }
            s.balancoAnt = e.f_20911_;
        }

        // ULTIMATE: rosto de quem ataca e de quem recebe durante a cinemática.
        if (RostoConfig.ultimates()) ultimate(e, m, agora);

        // ROTEIROS: expressões amarradas a tempos do clipe em execução.
        if (RostoConfig.roteiros()) roteiro(e, s, agora);
    }

    /** Tick do cue na cinemática atual, ou -1 se não houver. */
    private static int cue(ChampionsUltimateTimeline.Kind k) {
        try {
            return ChampionsCinematicClientState.cueTick(k);
        } catch (RuntimeException e) {
            // A failing lookup is treated the same as an absent cue.
            return -1;
        }
    }
    private static void ultimate(LivingEntity e, RostoMotor m, double agora) {
        if (!ChampionsCinematicClientState.isActive()) return;
        var atk = ChampionsCinematicClientState.attackerEntity();
        var vit = ChampionsCinematicClientState.victimEntity();
        // Identity comparison: any entity other than the attacker or the victim is left alone.
        if (atk != e && vit != e) return;
        float t = ChampionsCinematicClientState.presentationTicks(0f);

        // As expressões seguem os cues da timeline da ultimate.
        int carga = cue(ChampionsUltimateTimeline.Kind.CHARGE);
        int disparo = cue(ChampionsUltimateTimeline.Kind.RELEASE);
        int impacto = cue(ChampionsUltimateTimeline.Kind.IMPACT);
        final String x;
        // Cues are in ticks. With the release cue at 100: esforco before tick 86, grito from 86 to
        // 111, raiva from 112 on. Before the charge cue, if there is one, the face shows
        // confiante.
        if (atk == e) {
            if (carga >= 0 && t < carga) x = "confiante";        // antes da carga
            else if (disparo < 0 || t < disparo - 14) x = "esforco";
            else if (t < disparo + 12) x = "grito";              // em torno do disparo
            else x = "raiva";                                    // depois do disparo
        } else {
            // The victim keys on impact, falling back to release. With impact at 60, choque lasts
            // until tick 50, then dor.
            int ref = impacto >= 0 ? impacto : disparo;
            x = (ref < 0 || t < ref - 10) ? "choque" : "dor";    // choque até perto do impacto, depois dor
        }
        m.definir(3, X(x), agora, 0.4, 1f);
    }

    // ---- roteiros: expressões amarradas a tempos de clipe ------------

    /** Uma chave do roteiro: a partir do segundo {@code t} do clipe, vigora {@code expr}. */
    record Chave(double t, int expr, float intensidade) {
    }

    /**
     * The pattern must match the whole clip name.
     */
    record Roteiro(java.util.regex.Pattern clipe, int canal, Chave[] chaves) {
    }

    private static final List<Roteiro> ROTEIROS = new
            ArrayList<>();

    private static void roteiro(LivingEntity e, Estado s, double agora) {
        if (ROTEIROS.isEmpty()) return;
        String nome = clipeAtual(e);
        if (nome == null) {
            // Resetting lets the same clip, when replayed later, get a fresh anchor.
            s.clipe = null;
            return;
        }
        if (!nome.equals(s.clipe)) {
            s.clipe = nome;
            // Clipe novo: a âncora recua o tempo que o clipe já tinha andado.
            s.clipeT0 = agora - jaAndado(e, nome);
        }
        // Only the first matching script is used.
        for (Roteiro r : ROTEIROS) {
            if (!r.clipe.matcher(nome).matches()) continue;
            double t = agora - s.clipeT0;
            Chave ch = null;
            for (Chave c : r.chaves) if (c.t <= t) ch = c;
            if (ch != null && ch.expr >= 0) {
                s.motor.definir(r.canal, ch.expr, agora, 0.3, ch.intensidade);
            }
            return; // um clipe, um roteiro
        }
    }

    /**
     * Segundos que um clipe "tf." do FightAnimator já tinha andado ao entrar (ponto de entrada
     * {@code from} em ticks, dividido pela velocidade); 0 nos demais casos.
     */
    private static double jaAndado(LivingEntity e, String nome) {
        if (!nome.startsWith("tf.")) return 0.0;
        try {
            FightAnimator.Clip c = FightAnimator.clipFor(e);
            // !(from > 0) also rejects NaN.
            if (c == null || !nome.equals(c.name()) || !(c.from() > 0f)) return 0.0;
            // Speed is floored at 0.05. from 40 at speed 0.5 gives 2 s / 0.5 = 4 s already played.
            return (c.from() / 20.0) / Math.max(0.05, c.speed());
        } catch (RuntimeException ex) {
            return 0.0;
        }
    }

    /**
     * O clipe em execução que tem roteiro: primeiro o do FightAnimator, depois os controladores GeckoLib
     * ativos. {@code null} se nenhum clipe com roteiro estiver rodando.
     */
    static String clipeAtual(LivingEntity e) {
        String f = null;
        try { f = FightAnimator.clipName(e); } catch (RuntimeException ignored) { }
        if (f != null && temRoteiro(f)) return f;
        if (e instanceof GeoAnimatable ga) {
            AnimatableManager<GeoAnimatable> mgr =
                    ga.getAnimatableInstanceCache().getManagerForId(e.m_19879_());
            // The first non-stopped controller with a scripted name wins, in the manager's map
            // order.
            if (mgr == null) return null;
            for (AnimationController<GeoAnimatable> c : mgr.getAnimationControllers().values()) {
                software.bernie.geckolib.core.animation.AnimationProcessor.QueuedAnimation q =
                        c.getCurrentAnimation();
                if (q != null && c.getAnimationState() != AnimationController.State.STOPPED) {
                    String n = q.animation().name();
                    if (temRoteiro(n)) return n;
                }
            }
            return null;
        }
        return null;
    }

    /** Algum roteiro casa com o nome deste clipe? */
    private static boolean temRoteiro(String n) {
        for (Roteiro r : ROTEIROS) if (r.clipe.matcher(n).matches()) return true;
        return false;
    }

    // ---- catálogo: do JSON do pacote pra índice --------------------------------

    static synchronized void garantirCatalogo() {
        if (catalogo) return;
        catalogo = true;
        net.minecraft.server.packs.resources.ResourceManager rm = Minecraft.m_91087_().m_91098_();
        // abrir returns null for a missing file, and try-with-resources skips closing null.
        try (java.io.Reader ex = abrir(rm, "rostos/expressoes.json");
             java.io.Reader bo = abrir(rm, "rostos/bocas.json")) {
            RostoCatalogo.carregar(ex, bo);
        } catch (Exception e) {
            avisar("catálogo: " + e);
        }
        // Cleared so a reload does not duplicate scripts. If parsing fails partway, the scripts
        // added before the failure remain.
        ROTEIROS.clear();
        try (java.io.Reader ro = abrir(rm, "rostos/roteiros.json")) {
            if (ro == null) return;
            com.google.gson.JsonObject raiz = com.google.gson.JsonParser.parseReader(ro).getAsJsonObject();
            for (com.google.gson.JsonElement el : raiz.getAsJsonArray("roteiros")) {
                com.google.gson.JsonObject o = el.getAsJsonObject();
                com.google.gson.JsonArray ks = o.getAsJsonArray("chaves");
                Chave[] cs = new Chave[ks.size()];
                for (int i = 0; i < cs.length; i++) {
                    com.google.gson.JsonArray k = ks.get(i).getAsJsonArray();
                    // Each key is [seconds, expression, optional intensity defaulting to 1]. Names
                    // are resolved to indices here, so they depend on the catalogue loaded just
                    // above.
                    cs[i] = new Chave(k.get(0).getAsDouble(),
                            RostoCatalogo.indice(k.get(1).getAsString()),
                            k.size() > 2 ? k.get(2).getAsFloat() : 1f);
                }
                ROTEIROS.add(new Roteiro(java.util.regex.Pattern.compile(o.get("clipe").getAsString()),
                        canal(o.has("canal") ? o.get("canal").getAsString() : "cena"), cs));
            }
        } catch (Exception e) {
            avisar("roteiros: " + e);
        }
    }

    private static java.io.Reader abrir(net.minecraft.server.packs.resources.ResourceManager rm, String caminho)
            throws java.io.IOException {
        java.util.Optional<net.minecraft.server.packs.resources.Resource> r =
                rm.m_213713_(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez", caminho));
        return r.isEmpty() ? null
                : new java.io.InputStreamReader(r.get().m_215507_(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Faz catálogo, texturas e config serem relidos na próxima consulta. */
    public static void recarregar() {
        // Only sets flags; the actual reload happens on the next definir or pose call. Existing
        // per-entity states are kept.
        catalogo = false;
        RostoTexturas.limpar();
        RostoConfig.reler();
    }

    /** Registra {@link #recarregar()} no recarregamento de recursos do cliente. */
    @net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "dragonminez",
            value = Dist.CLIENT, bus = net.minecraftforge.fml.common.Mod.EventBusSubscriber.Bus.MOD)
    public static final class Recarga {
        @SubscribeEvent
        public static void registrarRostoCliente(net.minecraftforge.client.event.RegisterClientReloadListenersEvent ev) {
            ev.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener)
                    rm -> RostoCliente.recarregar());
        }
    }

    // ---- a rede de segurança: pacote ruim não pode derrubar o mod do jogador ----

    static void avisar(String msg) {
        LOG.warn("[rostos] {}", msg);
    }

    static void falhou(Throwable t) {
        // Only the first failure is logged, but every failure disables the feature.
        if (!avisou) {
            avisou = true;
            LOG.error("[rostos] o rig falhou e foi desligado nesta sessão; os rostos voltam ao desenho de sempre", t);
        }
        RostoConfig.ativo = false;
    }
}
