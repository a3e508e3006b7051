package com.dragonminez.champions.caminho.visual.anjo;

import com.dragonminez.champions.bosses.cliente.fx.mundo.MundoFxRender;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi;
import com.dragonminez.champions.fight.client.FightScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.LoggerFactory;

/**
 * Cliente da Frente Visual do Anjo. Recebe os avisos JSON ({@link #aviso}), guarda
 * cada efeito num pool fixo ({@link #EVS}), acende as auras de silhueta e desenha os
 * FX de mundo ({@link MundoFxRender}).
 *
 * <p>Tudo aqui é VISUAL. A duração de cada tipo vive em {@link Ev#dur()}.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AnjoVisualCliente {

    // ── tipos de efeito ─────────────────────────────
    static final int PASSO      = 1;
    static final int INSTINTO   = 2;
    static final int REBOBINAR  = 3;
    static final int GUARDA     = 4;
    static final int SENTENCA   = 5;
    static final int ENTRADA    = 6;
    static final int VITORIA    = 7;
    static final int PROMOCAO   = 8;

    private AnjoVisualCliente() {}

    /** Uma instância de efeito ativa. Reaproveitada (pool fixo). */
    static final class Ev {
        boolean vivo;
        int tipo;
        int ent = -1;     // id do dono
        int alvo = -1;    // alvo (vítima da sentença, whis na entrada e na vitória)
        int n;            // nº de pontos da trilha do rebobinar
        long t0;          // ms (ancora a duração)
        boolean pvp;      // sentença contra jogador
        boolean meu;      // o jogador local conjurou
        double alt = 1.8; // altura derivada da entidade
        double lx, lz;    // lado do deslize
        final double[] a = new double[3];
        final double[] b = new double[3];
        /**
         * Room for 40 points. trilho keeps the last slot for the end point, so at most 39 history
         * points precede it.
         */
        final double[][] trilha = new double[40][3];

        /** Vida de cada tipo, em segundos. */
        double dur() {
            return switch (tipo) {
                case PASSO     -> 0.75;
                case INSTINTO  -> 0.60;
                case REBOBINAR -> 1.40;
                case GUARDA    -> 1.50;
                case SENTENCA  -> pvp ? 0.60 : 2.0;
                case ENTRADA   -> 5.0;
                case VITORIA   -> 5.5;
                default        -> 3.2;
            };
        }
    }

    /**
     * 24 slots. When all are live, novo() overwrites the one with the smallest t0.
     */
    static final Ev[] EVS = new Ev[24];
    static { for (int i = 0; i < EVS.length; i++) EVS[i] = new Ev(); }

    private static final int HIST = 80; // tamanho do histórico, em tiques

    private static final class Hist {
        final double[][] p = new double[HIST][3];
        /**
         * i is the next slot to write, n the number of filled slots (at most HIST), visto the
         * tique of the last write.
         */
        int i; int n; long visto;
    }

    /**
     * Keyed by entity id. Emptied on logoff and by limpar(), and pruned every 64 ticks.
     */
    private static final Map<Integer, Hist> HISTS = new HashMap<>();
    /**
     * Counts client ticks with a loaded world, even while the master switch is off. History
     * staleness is measured in it.
     */
    static long tique;
    private static final AnjoFx FX = new AnjoFx();
    private static final ResourceLocation WHIS =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "master_whis");

    /* Setup do cliente: config, FX de mundo e a tela de seleção. */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Subida {
        private Subida() {}
        @SubscribeEvent
        public static void subida(FMLClientSetupEvent e) {
            AnjoVisualConfig.carregar(FMLPaths.CONFIGDIR.get());
            // os FX de mundo (camada M)
            MundoFxRender.extraAposPack(new Desenho());
            // a tela de seleção, registrada na thread principal
            e.enqueueWork(() -> FightScreen.paint(AnjoTela.DONO, 820, new AnjoTela()));
        }
    }

    static long agora() { return System.currentTimeMillis(); }

    /** Pega um slot livre; se não houver, recicla o mais velho. */
    static Ev novo(int tipo) {
        // A dead slot wins at once; otherwise the slot with the oldest t0 is reused. a, b, lx, lz
        // and trilha are not reset here, so each caller must write the ones its type reads.
        Ev melhor = EVS[0];
        long ag = agora();
        for (Ev e : EVS) {
            if (!e.vivo) { melhor = e; break; }
            if (e.t0 < melhor.t0) melhor = e;
        }
        melhor.vivo = true; melhor.tipo = tipo; melhor.t0 = ag;
        melhor.ent = -1; melhor.alvo = -1; melhor.n = 0;
        melhor.pvp = false; melhor.meu = false; melhor.alt = 1.8;
        return melhor;
    }

    /** Já tem um efeito desse {@code tipo} VIVO (do local, se {@code meu})? */
    static boolean temVivo(int tipo, boolean meu) {
        long ag = agora();
        // Live means both the vivo flag and an age within dur(). The flag alone can stay set up to
        // 100 ms past expiry until the tick clears it.
        for (Ev e : EVS)
            if (e.vivo && e.tipo == tipo && (!meu || e.meu) && ag - e.t0 <= e.dur() * 1000.0) return true;
        return false;
    }

    /**
     * Same test as temVivo, but returns the first match in pool order, which is not necessarily
     * the newest. Null if none.
     */
    static Ev vivo(int tipo, boolean meu) {
        long ag = agora();
        for (Ev e : EVS)
            if (e.vivo && e.tipo == tipo && (!meu || e.meu) && ag - e.t0 <= e.dur() * 1000.0) return e;
        return null;
    }

    /** O aviso do servidor. SÓ registra o evento — o desenho acontece depois, a cada quadro. */
    public static void aviso(String json) {
        Minecraft mc = Minecraft.m_91087_();
        // "x" has no field of its own, so only the master switch and its -D properties decide it.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !AnjoVisualConfig.liga("x")) return;
        // defesa: um aviso com erro é registrado no log e ignorado
        String k = "";
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            k = o.has("k") ? o.get("k").getAsString() : "";
            Entity quem = o.has("e") ? mc.f_91073_.m_6815_(o.get("e").getAsInt()) : null;
            Entity alvo = o.has("alvo") ? mc.f_91073_.m_6815_(o.get("alvo").getAsInt()) : null;
            // Identity comparison. A missing or unknown "e" gives false.
            boolean meu = quem == mc.f_91074_;
            switch (k) {
                case "passo" -> {
                    if (!AnjoVisualConfig.liga("passo")) return;
                    Ev e = novo(PASSO); e.meu = meu;
                    xyz(o, "a", e.a); xyz(o, "b", e.b);
                }
                case "inst" -> {
                    if (quem == null || !AnjoVisualConfig.liga("instinto")) return;
                    Ev e = novo(INSTINTO); e.ent = quem.m_19879_(); e.meu = meu;
                    double[] l = AnjoSinais.ladoDeslize(quem.m_146908_(), quem.m_19879_());
                    e.lx = l[0]; e.lz = l[1]; xyz(o, "a", e.a);
                }
                case "reb" -> {
                    // a trilha segue o histórico local do jogador, de "a" até "b"
                    if (quem == null || !AnjoVisualConfig.liga("rebobinar")) return;
                    Ev e = novo(REBOBINAR); e.ent = quem.m_19879_(); e.meu = meu;
                    double[] de = new double[3], para = new double[3];
                    xyz(o, "a", de); xyz(o, "b", para);
                    // An id with no recorded history gives null here, and trilho then draws a
                    // straight line.
                    trilho(e, HISTS.get(quem.m_19879_()), de, para);
                }
                case "guarda" -> {
                    if (quem == null || !AnjoVisualConfig.liga("julgamento")) return;
                    Ev e = novo(GUARDA); e.ent = quem.m_19879_(); e.alt = quem.m_20206_(); e.meu = meu;
                }
                case "sent" -> {
                    // a sentença cancela a guarda viva do dono
                    if (quem == null || alvo == null || !AnjoVisualConfig.liga("julgamento")) return;
                    Ev e = novo(SENTENCA); e.ent = quem.m_19879_(); e.alvo = alvo.m_19879_();
                    e.alt = alvo.m_20206_(); e.meu = meu;
                    e.pvp = o.has("pvp") && o.get("pvp").getAsBoolean();
                    // Every live GUARDA of the same owner goes off. The new slot is a SENTENCA, so
                    // the loop leaves it alone.
                    for (Ev g : EVS) if (g.vivo && g.tipo == GUARDA && g.ent == quem.m_19879_()) g.vivo = false;
                }
                case "entrada" -> {
                    if (!AnjoVisualConfig.liga("provacao")) return;
                    // The owner is always the local player, whatever "e" says. Without a usable
                    // "alvo", the nearest master_whis within 40 blocks stands in. With neither,
                    // alvo is -1 and alt is 2.0.
                    Ev e = novo(ENTRADA); e.ent = mc.f_91074_.m_19879_(); e.meu = true;
                    if (alvo == null) alvo = whis(mc);
                    e.alvo = alvo == null ? -1 : alvo.m_19879_();
                    e.alt = alvo == null ? 2.0 : alvo.m_20206_();
                }
                case "vit" -> {
                    if (!AnjoVisualConfig.liga("provacao")) return;
                    // Here alt is the local player's height. The target's height is read at draw
                    // time instead.
                    Ev e = novo(VITORIA); e.ent = mc.f_91074_.m_19879_(); e.alt = mc.f_91074_.m_20206_(); e.meu = true;
                    if (alvo == null) alvo = whis(mc);
                    e.alvo = alvo == null ? -1 : alvo.m_19879_();
                }
                case "promo" -> {
                    if (quem == null || !AnjoVisualConfig.liga("promocao")) return;
                    Ev e = novo(PROMOCAO); e.ent = quem.m_19879_(); e.alt = quem.m_20206_(); e.meu = meu;
                }
                default -> { /* outros avisos são ignorados */ }
            }
        } catch (RuntimeException | LinkageError f) {
            // Missing coordinate keys reach this point as a NullPointerException from xyz.
            LoggerFactory.getLogger("DMZ/VisualAnjo").warn("aviso {}: {}", k, f.toString());
        }
    }

    private static void xyz(JsonObject o, String p, double[] d) {
        // Reads p + "x", p + "y" and p + "z", so "a" reads ax, ay, az. A missing key makes get()
        // return null and the call throw.
        d[0] = o.get(p + "x").getAsDouble();
        d[1] = o.get(p + "y").getAsDouble();
        d[2] = o.get(p + "z").getAsDouble();
    }

    /**
     * O trilho do rebobinar: do primeiro ponto do histórico perto de {@code de} até
     * {@code para}. Sem histórico/ponto, a linha reta. {@code n} = nº de pontos válidos.
     */
    private static void trilho(Ev e, Hist h, double[] de, double[] para) {
        int n = 0;
        int ini = -1;
        if (h != null) {
            // k counts back in time from the newest point, so ini is the most recent point within
            // 1.5 blocks of de.
            for (int k = 0; k < h.n; k++) {
                double[] p = hist(h, k);
                if (AnjoSinais.dist(p, de) <= 1.5) { ini = k; break; }
            }
        }
        if (ini >= 0) {
            // pula de 2 em 2 pontos do histórico
            for (int k = ini; k < h.n && n < e.trilha.length - 1; k += 2) {
                double[] p = hist(h, k);
                e.trilha[n][0] = p[0]; e.trilha[n][1] = p[1]; e.trilha[n][2] = p[2]; n++;
                if (AnjoSinais.dist(p, para) <= 0.8) break;
            }
        }
        if (n == 0) {
            // sem histórico útil: traça uma linha de 8 pontos
            for (int i = 0; i < 8; i++) {
                // t runs from 0 to 7/8. para is appended below as the 9th point, giving n = 9.
                double t = i / 8.0;
                for (int c = 0; c < 3; c++) e.trilha[n][c] = de[c] + (para[c] - de[c]) * t;
                n++;
            }
        }
        // para always closes the trail, so e.n is never below 2.
        System.arraycopy(para, 0, e.trilha[n], 0, 3); n++;
        e.n = n;
    }

    /** Logoff corta os efeitos em andamento e limpa o histórico. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        for (Ev v : EVS) v.vivo = false;
        HISTS.clear();
    }

    // ══════════════════════════════════════════════════════════════════
    // O TIQUE — grava o histórico dos jogadores perto, liga as auras e
    // expira os efeitos vencidos.
    // ══════════════════════════════════════════════════════════════════

    @SubscribeEvent
    public static void tiqueCliente(TickEvent.ClientTickEvent e) {
        // Only the END phase counts, so tique grows once per client tick.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // Counted before the master check so tique keeps advancing while the visuals are off.
        tique++;
        if (!AnjoVisualConfig.liga("x")) return;
        try {
            historico(mc);
            auras(mc);
            long ag = agora();
            // Expiry runs after history and auras and allows 100 ms past dur(). Drawing and auras
            // already stop at dur().
            for (Ev e2 : EVS)
                if (e2.vivo && ag - e2.t0 > e2.dur() * 1000.0 + 100) e2.vivo = false;
        } catch (RuntimeException | LinkageError f) {
            LoggerFactory.getLogger("DMZ/VisualAnjo").warn("tique: {}", f.toString());
        }
    }

    /** Grava a posição de cada jogador a até 64 blocos. */
    private static void historico(Minecraft mc) {
        Vec3 eu = mc.f_91074_.m_20182_();
        for (Player p : mc.f_91073_.m_6907_()) {
            // 4096 is 64 squared. A player beyond that is not recorded and its entry grows stale.
            if (p.m_20238_(eu) > 4096) continue; // > 64 blocos
            Hist h = HISTS.computeIfAbsent(p.m_19879_(), k -> new Hist());
            h.p[h.i][0] = p.m_20185_(); h.p[h.i][1] = p.m_20186_(); h.p[h.i][2] = p.m_20189_();
            // Ring buffer. i wraps at HIST and n saturates at HIST, so after 80 ticks each write
            // overwrites the oldest point.
            h.i = (h.i + 1) % HIST; h.n = Math.min(HIST, h.n + 1); h.visto = tique;
        }
        // (tique & 63) == 0 holds on every 64th tick.
        if ((tique & 63) == 0) // poda: remove quem não foi visto há mais de 100 tiques
            HISTS.values().removeIf(h -> tique - h.visto > 100);
    }

    /** Ponto do histórico: 0 = agora, n-1 = o mais antigo. */
    private static double[] hist(Hist h, int k) {
        // The double modulo keeps the index non-negative. For i = 0, k = 0: (-1 % 80 + 80) % 80 =
        // 79, the last slot written.
        return h.p[((h.i - 1 - k) % HIST + HIST) % HIST];
    }

    /** Aura de silhueta: acesa na ativação, apaga no fim da duração do evento. */
    private static void auras(Minecraft mc) {
        if (!AnjoVisualConfig.liga("aura")) return;
        long ag = agora();
        for (Ev e : EVS) {
            if (!e.vivo) continue;
            double t = (ag - e.t0) / 1000.0, d = e.dur();
            if (t > d) continue; // o evento já expirou
            // sai stays 1 until 0.8 s before the end, then falls linearly to 0 at dur(). For
            // ENTRADA (5.0 s) at t = 4.6: (4.6 - 4.2) / 0.8 = 0.5, so sai = 0.5.
            float sai = (float) (1.0 - Math.max(0, Math.min(1, (t - (d - 0.8)) / 0.8)));
            switch (e.tipo) {
                case ENTRADA -> {
                    if (e.alvo >= 0)
                        AuraSilhuetaApi.definir(e.alvo, "anjo", 1.0f * sai, 0.08f);
                }
                case VITORIA -> {
                    // Besides the fade-out, the owner's aura fades in over the first 0.6 s. The
                    // whis target holds 0.45 with no fade-in.
                    AuraSilhuetaApi.definir(e.ent, "anjo",
                            0.85f * sai * (float) Math.min(1, t / 0.6), 0.12f);
                    if (e.alvo >= 0)
                        AuraSilhuetaApi.definir(e.alvo, "anjo", 0.45f * sai, 0.04f);
                }
                case PROMOCAO -> AuraSilhuetaApi.definir(e.ent, "anjo",
                        (float) (0.9 * Math.min(1, t / 0.6)) * sai, 0.15f);
                default -> { /* os demais tipos não acendem aura */ }
            }
        }
    }

    /** O jogador mais perto de {@code p} dentro do raio. */
    static Player jogadorPerto(Minecraft mc, double[] p, double raio) {
        // md starts at raio squared, so d is a squared distance. With <=, a later player at an
        // equal distance wins. Null when nobody is within raio.
        Player melhor = null;
        double md = raio * raio;
        for (Player j : mc.f_91073_.m_6907_()) {
            double d = j.m_20275_(p[0], p[1], p[2]);
            if (d <= md) { md = d; melhor = j; }
        }
        return melhor;
    }

    /** O ser vivo mais perto do anjo; quem está atacando conta como mais perto. */
    static LivingEntity agressor(Minecraft mc, Player anjo) {
        LivingEntity melhor = null;
        double md = Double.MAX_VALUE;
        // Only entities in a box grown 6 blocks around the angel's block position are candidates.
        for (Entity e : mc.f_91073_.m_45933_(anjo, new AABB(anjo.m_20183_()).m_82400_(6.0))) {
            if (e instanceof LivingEntity le && le.m_6084_()) {
                // A candidate with f_20911_ set or f_20921_ above 0 has 16 taken off its squared
                // distance, so it can beat a closer one. Null if no living candidate exists.
                double d = le.m_20280_(anjo) - (le.f_20911_ || le.f_20921_ > 0 ? 16 : 0);
                if (d < md) { md = d; melhor = le; }
            }
        }
        return melhor;
    }

    /** A entidade master_whis mais próxima do jogador local. */
    static Entity whis(Minecraft mc) {
        Entity melhor = null;
        double md = 1600; // 40 blocos
        for (Entity e : mc.f_91073_.m_104735_()) {
            // Matched by the registry id dragonminez:master_whis. The strict < keeps the first of
            // equally near ones.
            if (!WHIS.equals(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()))) continue;
            double d = e.m_20280_(mc.f_91074_);
            if (d < md) { md = d; melhor = e; }
        }
        return melhor;
    }

    /**
     * A CENA DE MUNDO (camada M): desenha cada evento vivo do {@link Ev} a cada FRAME.
     * {@link #ativo} diz se ainda há algum evento vivo.
     */
    static final class Desenho implements MundoFxRender.Extra {

        private final double[] pe = new double[3];
        private final double[] pe2 = new double[3];
        private String dimVivo;

        @Override
        public boolean ativo(String dim) {
            // dim is not used, so any live effect keeps the layer active in every dimension.
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) return false;
            long ag = agora();
            for (Ev e : EVS)
                if (e.vivo && ag - e.t0 <= e.dur() * 1000.0) return true;
            return false;
        }

        @Override
        public void desenhar(PincelFx P, String dim, long agoraMs, float parcial) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) return;
            // Ages come from agora(), not agoraMs, so they match the tick's expiry and the auras.
            long ag = agora();
            for (Ev e : EVS) {
                if (!e.vivo) continue;
                double t = (ag - e.t0) / 1000.0;
                if (t > e.dur()) continue;
                // Ids that no longer resolve give null. PASSO, INSTINTO and REBOBINAR still draw
                // from stored coordinates; the other types skip the frame.
                Entity ent = e.ent >= 0 ? mc.f_91073_.m_6815_(e.ent) : null;
                Entity alvo = e.alvo >= 0 ? mc.f_91073_.m_6815_(e.alvo) : null;
                switch (e.tipo) {
                    case PASSO -> FX.passo(P, e.a, e.b, t);
                    case INSTINTO -> FX.instinto(P, e.a, e.lx, e.lz, t);
                    case REBOBINAR -> FX.rebobinar(P, e.trilha, e.n, t);
                    case GUARDA -> { if (pos(ent, parcial, pe)) FX.guarda(P, pe, e.alt, t); }
                    case SENTENCA -> { if (pos(alvo, parcial, pe)) FX.sentenca(P, pe, e.alt, t, e.pvp); }
                    case ENTRADA -> {
                        // pe and pe2 are rewritten for every effect. A missing owner passes null
                        // instead of skipping the effect.
                        if (pos(alvo, parcial, pe)) FX.provaEntrada(P, pe, e.alt, pos(ent, parcial, pe2) ? pe2 : null, t);
                    }
                    case VITORIA -> {
                        if (pos(ent, parcial, pe))
                            FX.provaVitoria(P, pe, e.alt, pos(alvo, parcial, pe2) ? pe2 : null,
                                    alvo == null ? 2.0 : alvo.m_20206_(), t);
                    }
                    case PROMOCAO -> { if (pos(ent, parcial, pe)) FX.promocao(P, pe, e.alt, t); }
                    default -> { }
                }
            }
        }

        private static boolean pos(Entity e, float parcial, double[] o) {
            // A removed entity counts as absent even if its id still resolves. The position is
            // interpolated by parcial.
            if (e == null || e.m_213877_()) return false;
            Vec3 p = e.m_20318_(parcial);
            o[0] = p.f_82479_; o[1] = p.f_82480_; o[2] = p.f_82481_;
            return true;
        }
    }

    /** Apaga todos os efeitos e o histórico. */
    static void limpar() {
        for (Ev v : EVS) v.vivo = false;
        HISTS.clear();
    }
}
