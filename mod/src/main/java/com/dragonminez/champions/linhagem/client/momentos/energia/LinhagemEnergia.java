package com.dragonminez.champions.linhagem.client.momentos.energia;

import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemAncoras;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemMomentos;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemPeca;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemPecas;
import com.dragonminez.champions.linhagem.client.momentos.MomentoCtx;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * As peças de ENERGIA: cada invocação cria uma {@link Viva} com id, onde (dono/entre/chao),
 * parâmetros (já com o atalho aplicado) e cores. O {@code raio_morte} se vincula ao projétil de
 * ki do dono, que fica oculto ({@link #ocultaProjetil}) enquanto a peça desenha o raio.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LinhagemEnergia {

    public static final double LONGE = 24.0;

    /** Duração longa de cada laço de modelo; é renovado antes de acabar. */
    static final float LACO = 12000f;

    private LinhagemEnergia() {}

    public static void init() {
        for (String id : ids()) {
            String base = base(id);
            // Every shortcut's base must exist in PECAS, or this lookup yields null. An infinite
            // duration registers as 80 ticks; otherwise seconds become ticks (1.5 s → 30).
            double d = LinhagemEnergiaFx.PECAS.get(base).dur();
            LinhagemPecas.registrar('E', id,
                    d == Double.POSITIVE_INFINITY ? 80 : (int) Math.round(d * 20.0),
                    ctx -> new Viva(id, ctx));
        }
    }

    /** Tudo que a seção de energia atende - peças + atalhos. */
    public static List<String> ids() {
        List<String> l = new java.util.ArrayList<>(LinhagemEnergiaFx.PECAS.keySet());
        l.addAll(LinhagemEnergiaFx.ATALHOS.keySet());
        return l;
    }

    static String base(String id) {
        LinhagemEnergiaFx.Atalho a = LinhagemEnergiaFx.ATALHOS.get(id);
        return a != null ? a.base() : id;
    }

    /**
     * Default placement: thread, death ray and returning-projectile pieces go "entre", "chao."
     * pieces go on the ground, and everything else goes on the owner.
     */
    static String ondePadrao(String id) {
        return id.startsWith("fio_") || id.startsWith("raio_morte") || id.startsWith("projetil_volta") ? "entre"
                : id.startsWith("chao.") ? "chao" : "dono";
    }

    // ------------------------------------------------------------- a assinatura: projétil

    /** Ids dos projéteis vinculados a um raio (ocultos). */
    private static final Set<Integer> RAIOS = new HashSet<>();
    /** Conjurador → peça aguardando o projétil dele. */
    private static final Map<Integer, Viva> PEDIDOS = new HashMap<>();
    /** Conjurador → ids de slot dos orbes ATIVOS (reusa o menor livre). */
    private static final Map<Integer, List<Integer>> ORBES = new HashMap<>();
    private static int semente = 1;

    /** Diz se o projétil deve ficar oculto: já vinculado a um raio, ou candidato de um pedido
     *  pendente do mesmo conjurador (que então é vinculado). */
    public static boolean ocultaProjetil(Entity e) {
        if (e == null) return false;
        if (RAIOS.contains(e.m_19879_())) return true;
        // Binding happens as a side effect of this visibility check. A projectile that appears
        // after the search loop ran is still caught here while the request is pending.
        if (!PEDIDOS.isEmpty() && e instanceof AbstractKiProjectile k && k.m_19749_() != null) {
            Viva v = PEDIDOS.get(k.m_19749_().m_19879_());
            if (v != null && candidato(k)) {
                v.vincular(k);
                return true;
            }
            return false;
        }
        return false;
    }

    /** Projétil vivo, recém-criado, ainda não vinculado e pequeno. */
    static boolean candidato(AbstractKiProjectile k) {
        // Only projectiles at most 20 ticks old (one second) qualify.
        return k.m_6084_() && k.f_19797_ <= 20 && !RAIOS.contains(k.m_19879_())
                && com.dragonminez.champions.linhagem.LinhagemPecas.projetilPequeno(k);
    }

    /**
     * Entity ids are not stable across worlds, so these static maps must not survive a disconnect.
     */
    @SubscribeEvent
    public static void onSair(ClientPlayerNetworkEvent.LoggingOut e) {
        // Ao sair do mundo, descarta vínculos e pedidos pendentes.
        RAIOS.clear();
        PEDIDOS.clear();
        ORBES.clear();
    }

    // ------------------------------------------------------------------------ âncoras vivas

    /** O {@link LinhagemEnergiaFx.Corpo} do quadro: corpo padrão pela posição e rotação; se as
     *  âncoras do modelo foram capturadas, peito, topo, olhos e mãos vêm delas. */
    static LinhagemEnergiaFx.Corpo corpoDe(Entity e, float pt) {
        Vec3 p = e.m_20318_(pt);
        float yaw = e instanceof LivingEntity l ? Mth.m_14189_(pt, l.f_20884_, l.f_20883_) : e.m_5675_(pt);
        double r = yaw * 0.017453292F;
        var B = LinhagemEnergiaFx.corpoPadrao(new double[]{p.f_82479_, p.f_82480_, p.f_82481_},
                new double[]{-Math.sin(r), 0, Math.cos(r)}, e.m_20206_());
        if (!LinhagemAncoras.capturado(e)) return B;
        // k scales the fixed offsets below from a 1.8-tall body to the entity's real height.
        double k = B.altura / 1.8;
        double[] f = B.frente, dir = LinhagemEnergiaFx.direita(f);
        B.peito = v(LinhagemAncoras.ponto(e, "peito", pt));
        B.topo = v(LinhagemAncoras.ponto(e, "topo", pt));
        B.cabeca = new double[]{B.topo[0], B.topo[1] - 0.24 * k, B.topo[2]};
        B.olhos = v(LinhagemAncoras.ponto(e, "olhos", pt));
        B.boca = LinhagemEnergiaFx.add(LinhagemEnergiaFx.mad(B.cabeca, f, 0.26 * k),
                new double[]{0, -0.1 * k, 0});
        B.mao_d = v(LinhagemAncoras.ponto(e, "mao_d", pt));
        B.mao_e = v(LinhagemAncoras.ponto(e, "mao_e", pt));
        // Dedo = a mão estendida no sentido ombro→mão
        double[] ombro = LinhagemEnergiaFx.add(LinhagemEnergiaFx.add(
                LinhagemEnergiaFx.mad(B.peito, dir, 0.33 * k), new double[]{0, 0.12 * k, 0}),
                LinhagemEnergiaFx.mul(f, -0.1 * k));
        double[] braco = LinhagemEnergiaFx.norm(LinhagemEnergiaFx.sub(B.mao_d, ombro));
        B.dedo = LinhagemEnergiaFx.mad(B.mao_d, braco, 0.13 * k);
        B.cotovelo = LinhagemEnergiaFx.lerp(ombro, B.mao_d, 0.5);
        B.punho = B.mao_d.clone();
        // Cauda: só quando há um ponto gravado para a entidade.
        var cauda = com.dragonminez.champions.linhagem.client.momentos.LinhagemAncoras.gravado(e.m_19879_(), "cauda");
        if (cauda != null) B.cauda = v(cauda);
        return B;
    }

    static double[] v(Vec3 p) { return new double[]{p.f_82479_, p.f_82480_, p.f_82481_}; }
    static Vec3 vec(double[] p) { return new Vec3(p[0], p[1], p[2]); }
    /**
     * Multiplicative string hash with seed 7 and prime 16777619. Overflow wraps silently, which is
     * intended for mixing.
     */
    static int strHash(String s) { int h = 7; for (int i = 0; i < s.length(); i++) h = (h ^ s.charAt(i)) * 16777619; return h; }

    // ---------------------------------------------------------------------------- a vida

    static final class Viva implements LinhagemPeca {
        final String pedido, id;
        final MomentoCtx ctx;
        final LinhagemEnergiaFx.Prm p;
        final LinhagemEnergiaFx.Peca meta;
        final String onde;
        final int sem;
        final double[] P;
        double dur;
        double fim = Double.POSITIVE_INFINITY, uAgora;
        LinhagemEnergiaFx.Corpo A0, B0, ultA, ultB;
        boolean removida, encerrada;
        Integer slot; // slot de orbe liberado ao remover
        /** Um laço por conjunto de modelo. */
        final Map<String, Laco> modelos = new HashMap<>();

        /** Estado de um modelo em laço: onde está, quando foi visto e até quando o laço vai. */
        final class Laco {
            double[] p, dir; long quadro; float lacoAt = Float.NaN, lacoAte;
            Vec3[] lugar() {
                // Sem lugar se a peça saiu ou o modelo não foi atualizado no último quadro.
                if (removida || p == null || quadro < LinhagemAncoras.quadro() - 1) return null;
                return new Vec3[]{vec(p), vec(dir)};
            }
        }
        AbstractKiProjectile proj;
        double[] ponta;
        /** Velocidade do raio, recalibrada pela distância percorrida pelo projétil. */
        double velRaio = 46;
        double uMorte = -1; // instante em que o projétil vinculado morreu
        boolean desistiu;

        Viva(String pedido, MomentoCtx ctx) {
            this.pedido = pedido; this.ctx = ctx;
            id = base(pedido);
            meta = LinhagemEnergiaFx.PECAS.get(id);
            LinhagemEnergiaFx.Atalho at = LinhagemEnergiaFx.ATALHOS.get(pedido);
            Map<String, Object> prm = new HashMap<>(at != null ? at.params() : Map.of());
            if (ctx.params() != null) prm.putAll(ctx.params());
            // Only variant values above 255 are passed as the extra colour object; smaller values
            // travel only as the plain variant.
            Object var = ctx.variante() > 255 ? ctx.variante() : null;
            p = LinhagemEnergiaFx.resolver(id, prm,
                    new LinhagemEnergiaFx.Cores(ctx.cor(), ctx.cor2(), var, ctx.variante()));
            double d = ctx.num("_dur", 0);
            // "_dur" is in ticks and is converted to seconds here. -1 means endless, and 0 or
            // absent falls back to the piece's own duration.
            dur = d > 0 ? d / 20.0 : d == -1 ? Double.POSITIVE_INFINITY : meta.dur();
            onde = ctx.onde() != null && !ctx.onde().isEmpty() ? ctx.onde() : ondePadrao(id);
            double[] pp = p.vec("ponto");
            P = pp != null ? pp : ctx.ponto() != null ? v(ctx.ponto()) : null;
            // The incrementing "semente" makes two otherwise identical requests get different
            // seeds. The mask keeps 16 bits.
            sem = ((strHash(pedido) ^ strHash(ctx.texto("_passiva", "")) * 131
                    ^ Math.round(ctx.tempoInicio() * 7)) ^ semente++) & 0xFFFF;
            if (id.equals("orbes_orbita")) {
                // Owner-less orb pieces all share slot list -1.
                int dono = ctx.dono() != null ? ctx.dono().m_19879_() : -1;
                List<Integer> vivos = ORBES.computeIfAbsent(dono, k -> new ArrayList<>());
                int s = 0;
                while (vivos.contains(s)) s++; // menor slot livre
                vivos.add(s);
                slot = s;
                p.put("fase", s * 1.7);
                // Orbes iniciais: n (ou contagem), entre 1 e max
                List<LinhagemEnergiaFx.Orbe> orbes = new ArrayList<>();
                // Starting count is "n", else "contagem", else 1, clamped to [1, max]. With max 2
                // and n 5, two orbs are created.
                long n = Math.max(1, Math.min(Math.round(p.num("max", 2)), Math.round(p.num("n", p.num("contagem", 1)))));
                for (int j = 0; j < n; j++) orbes.add(new LinhagemEnergiaFx.Orbe(0, null));
                p.put("orbes", orbes);
            }
        }

        @Override
        public void atualizar(float t) {
            Minecraft mc = Minecraft.m_91087_();
            if (removida || mc.f_91073_ == null) return;
            // Piece time arrives in ticks; the effects work in seconds.
            double u = t / 20.0;
            uAgora = u;
            RenderLevelStageEvent est = LinhagemMomentos.estagio();
            // Uses the partial tick of the current render stage when inside one.
            float pt = est != null ? est.getPartialTick() : mc.m_91296_();
            Entity dono = ctx.dono(), alvo = ctx.alvo();
            // Dono presente → corpo atualizado; sem dono, peças não fixas se encerram e
            // valem o último corpo conhecido.
            boolean donoVivo = dono != null && !dono.m_213877_();
            if (donoVivo) ultA = LinhagemEnergia.corpoDe(dono, pt);
            else if (!meta.fixa() && !encerrada) encerrar(t);
            if (alvo != null && !alvo.m_213877_()) ultB = LinhagemEnergia.corpoDe(alvo, pt);
            if (ultA == null) {
                // With neither a body nor a fixed point there is nothing to anchor to, so the
                // frame is skipped.
                if (P == null) return;
                ultA = LinhagemEnergiaFx.corpoPadrao(P, new double[]{1, 0, 0}, 1.8);
            }
            // A0/B0 freeze the first frame's bodies; the ray always starts from A0's finger.
            if (A0 == null) { A0 = ultA; B0 = ultB; }

            double durC = dur, fimC = fim;
            if (id.equals("raio_morte")) {
                raio(mc, dono, u, pt);
                // While the bound projectile lives, the ray never times out. After it dies, the
                // ray gets 0.55 s more.
                if (proj != null && uMorte < 0) { durC = Double.POSITIVE_INFINITY; fimC = Double.POSITIVE_INFINITY; }
                else if (uMorte >= 0) { durC = uMorte + 0.55; fimC = Double.POSITIVE_INFINITY; }
            }

            Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
            // Compares squared distance, so the threshold is 24² = 576.
            boolean longe = ctx.simples() || cam.m_82531_(ultA.pos[0], ultA.pos[1], ultA.pos[2]) > LONGE * LONGE;
            boolean red = ctx.menosParticulas() || FightEffects.reducedParticles();
            var c = new LinhagemEnergiaFx.Ctx(id, u, sem, onde, durC, fimC, ultA, ultB, A0, B0, P, p, red, longe);
            List<LinhagemEnergiaFx.Prim> prims = LinhagemEnergiaFx.efeitos(id, c);
            for (var q : prims) if (q instanceof LinhagemEnergiaFx.Modelo mo) modelo(mo);
            LinhagemEnergiaDraw.juntar(prims);
        }

        /** Raio: procura o projétil do dono nos primeiros 0,5s e se vincula a ele; enquanto o
         *  projétil vive, a ponta o acompanha e a velocidade é recalibrada pela distância até o
         *  dedo. {@code uMorte} marca o instante em que o projétil morreu. */
        private void raio(Minecraft mc, Entity dono, double u, float pt) {
            if (proj == null && !desistiu) {
                // The search lasts only the first 0.5 s. Registering in PEDIDOS lets
                // ocultaProjetil bind a projectile that spawns later in that window.
                if (dono != null && u <= 0.5) {
                    PEDIDOS.put(dono.m_19879_(), this);
                    // Entre vários candidatos vale o mais velho.
                    AbstractKiProjectile melhor = null;
                    for (var k : mc.f_91073_.m_6443_(AbstractKiProjectile.class,
                            dono.m_20191_().m_82400_(16), c -> c.m_19749_() == dono && LinhagemEnergia.candidato(c)))
                        if (melhor == null || k.f_19797_ > melhor.f_19797_) melhor = k;
                    if (melhor != null) vincular(melhor);
                } else desistir();
            }
            if (proj == null) return;
            if (uMorte < 0 && (proj.m_213877_() || !proj.m_6084_())) uMorte = u;
            // Depois da morte do projétil, a ponta fica parada no último ponto.
            boolean estourou = uMorte >= 0;
            if (!estourou) {
                ponta = v(proj.m_20318_(pt));
                // Distance is floored at 0.1, and speed is recalibrated only after 0.05 s to avoid
                // dividing by near zero. 12 blocks at 0.25 s gives about 48 per second.
                double L = Math.max(0.1, LinhagemEnergiaFx.len(LinhagemEnergiaFx.sub(ponta, A0.dedo)));
                if (u > 0.05) velRaio = L / (u * 1.001);
            }
            p.put("ponto0", A0.dedo);
            p.put("ponto1", ponta);
            p.put("vel", velRaio);
        }

        void vincular(AbstractKiProjectile k) {
            // A piece binds at most one projectile; later candidates are ignored.
            if (proj != null) return;
            proj = k;
            RAIOS.add(k.m_19879_());
            desistir();
        }

        /** Encerra a procura: remove o pedido só se ainda for desta peça. */
        private void desistir() {
            desistiu = true;
            // The two-argument remove leaves the request alone if another piece has since replaced
            // it for this caster.
            if (ctx.dono() != null) PEDIDOS.remove(ctx.dono().m_19879_(), this);
        }

        private void modelo(LinhagemEnergiaFx.Modelo mo) {
            Laco l = modelos.get(mo.set());
            boolean novo = l == null;
            if (novo) { l = new Laco(); modelos.put(mo.set(), l); }
            l.p = mo.p(); l.dir = mo.dir(); l.quadro = LinhagemAncoras.quadro();
            float agora = FightClock.now(), t = (float) mo.t();
            Laco L = l;
            FightEffects.Placement lugar = FightEffects.following(L::lugar);
            switch (mo.set()) {
                case "linhagem_dragao" ->
                    laco(l, novo, mo, agora, t, FightEffects.FxSet.of("linhagem_dragao"), "nasce", "cabeca", 6f, lugar);
                case "linhagem_chao" -> {
                    // Ground models are spawned once; later frames only refresh the shared Laco
                    // position.
                    if (!novo) return; // tocado uma única vez
                    // Com duração definida, a animação dura o mesmo; senão 40 ticks.
                    float ticks = dur < Double.POSITIVE_INFINITY
                            ? (float) (dur * 20.0) : 40f;
                    FightEffects.spawn(agora - t, FightEffects.FxSet.lit("linhagem_chao"),
                            "linhagem_chao." + mo.anim(), ticks, 1.0, lugar, 0f,
                            mo.anim().equals("cratera") ? 12f : 10f);
                }
                case "linhagem_runas" -> {
                    laco(l, novo, mo, agora, t, FightEffects.FxSet.of("linhagem_runas"), "entra",
                            p.falso("sobe") ? "gira_chao" : "gira", 8f, lugar);
                }
                default -> { }
            }
        }

        /** Toca a entrada (se pedida) e um laço longo; perto do fim do laço, encadeia outro. */
        private void laco(Laco l, boolean novo, LinhagemEnergiaFx.Modelo mo, float agora, float t,
                          FightEffects.FxSet set, String entrada, String laco, float saida,
                          FightEffects.Placement lugar) {
            // The animation prefix is derived from the model file name, so animation names must
            // follow it.
            String nome = set.model().m_135815_().replace("geo/entity/fx/", "").replace(".geo.json", "");
            if (novo) {
                float inicioLaco;
                if (mo.anim().equals(entrada)) {
                    // Entrada curta (6 ticks) e depois o laço; sem entrada, o laço começa já.
                    FightEffects.spawn(agora - t, set, nome + "." + entrada, 6f, 1.0, lugar, 0f, 0f);
                    // The loop starts right after the 6-tick entry so the two do not overlap.
                    inicioLaco = agora - t + 6f;
                } else inicioLaco = agora - t;
                l.lacoAt = inicioLaco;
                l.lacoAte = inicioLaco + LACO;
                FightEffects.spawn(inicioLaco, set, nome + "." + laco, LACO, 1.0, lugar, 40f, saida);
            } else if (agora > l.lacoAte - 2f) {
                l.lacoAt = l.lacoAte; // encadeia logo antes do limite
                l.lacoAte += LACO;
                FightEffects.spawn(l.lacoAt, set, nome + "." + laco, LACO, 1.0, lugar, 40f, saida);
            }
        }

        @Override
        public void evento(String nome, Map<String, Object> d, float t) {
            double u = t / 20.0;
            Map<String, Object> dd = d == null ? Map.of() : d;
            if (dd.get("intensidade") != null) p.put("intensidade", dd.get("intensidade"));
            // Sem intensidade explícita, a chama do braço escala com o nível (nível 3 = máximo).
            if (id.equals("chama_braco") && "nivel".equals(nome) && dd.get("nivel") != null
                    && dd.get("intensidade") == null) p.put("intensidade", Math.min(1.0, LinhagemEnergiaFx.num(dd.get("nivel")) / 3.0));
            if (id.equals("orbes_orbita") && nome != null) {
                // "nivel"/"contagem" ajustam o número de orbes vivos; os demais eventos
                // somem ou acrescentam um orbe.
                List<LinhagemEnergiaFx.Orbe> orbes = p.orbes();
                List<LinhagemEnergiaFx.Orbe> vivos = new ArrayList<>();
                // An orb is alive while its "some" time is NaN; fading orbs stay in the list.
                for (LinhagemEnergiaFx.Orbe o : orbes) if (Double.isNaN(o.some)) vivos.add(o);
                int max = (int) Math.round(p.num("max", 2));
                if (nome.equals("nivel") || nome.equals("contagem")) {
                    Object x = dd.get("n") != null ? dd.get("n") : dd.get("nivel") != null ? dd.get("nivel") : dd.get("contagem");
                    int n = (int) Math.max(0, Math.min(max, Math.round(x == null ? 0 : LinhagemEnergiaFx.num(x))));
                    // Total list size, fading orbs included, is capped at max + 4.
                    while (vivos.size() < n && orbes.size() < max + 4) {
                        LinhagemEnergiaFx.Orbe o = new LinhagemEnergiaFx.Orbe(u, dd.get("cor"));
                        orbes.add(o);
                        vivos.add(o);
                    }
                    while (vivos.size() > n) vivos.remove(0).some = u;
                } else if (nome.matches(".*(absorv|consum|junta|some|entra).*")) {
                    if (!vivos.isEmpty()) vivos.get(0).some = u;
                } else if (nome.matches(".*(soma|novo|ganha).*") && vivos.size() < max) {
                    orbes.add(new LinhagemEnergiaFx.Orbe(u, dd.get("cor")));
                }
                return;
            }
        }

        @Override
        public void encerrar(float t) {
            encerrada = true;
            // Raio vinculado a um projétil vivo só acaba com a morte do projétil.
            if (proj != null && uMorte < 0) return;
            fim = t / 20.0;
        }

        @Override
        public boolean acabou() {
            if (removida) return true;
            // With a bound projectile, the end depends only on its death: 0.6 s later.
            if (proj != null) return uMorte >= 0 && uAgora > uMorte + 0.6;
            double saida = Double.isNaN(meta.saida()) ? 0.6 : meta.saida();
            // A timed piece ends 0.05 s past its duration. A closed piece ends after its exit time
            // (0.6 s if unset) plus 0.3 s.
            return (dur < Double.POSITIVE_INFINITY && uAgora > dur + 0.05)
                    || (fim < Double.POSITIVE_INFINITY && uAgora > fim + saida + 0.3);
        }

        @Override
        public void remover() {
            removida = true;
            // Un-hides the projectile.
            if (proj != null) RAIOS.remove(proj.m_19879_());
            desistir();
            if (slot != null) {
                List<Integer> l = ORBES.get(ctx.dono() != null ? ctx.dono().m_19879_() : -1);
                // Slot is an Integer, so this removes by value, not by index.
                if (l != null) l.remove(slot);
            }
        }
    }
}
