package com.dragonminez.champions.desafios.visual.fx;

import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.visual.cinematica.DsCinema;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** A pose de morte do chefe ({@code duelo.boss_morte}).
 *
 * Quando chega o cue {@code morte}, guarda o corpo da entidade, toca o clipe sobre ele assim que
 * a entidade aparece no mundo e, passados os ticks de estouro, faz o corpo sumir em faíscas. O
 * último corpo a cair fica de pé enquanto a cena da morte o mostra. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DsCorpoChefe {

    private DsCorpoChefe() {}

    public static final Object DONO = new Object();
    public static final String CLIPE = "duelo.boss_morte";
    private static final int PRIORIDADE = 31;
    /** Ticks de pose antes de o corpo do chefe sumir. */
    private static final int ESTOURO_CHEFE = 84;
    /** Ticks de pose antes de o corpo de quem não é chefe sumir. */
    private static final int ESTOURO_MENOR = 54;
    /** Não achou o corpo dali a estes ticks: abandona. */
    private static final int ESPERA_MAX = 200;
    public static final String CHAVE = "dragonminez.champions.desafios.corpoChefe";

    /** Desligável pela propriedade de sistema {@link #CHAVE} ({@code false}). */
    static boolean ligado() {
        // Only the exact value "false", in any case, turns the effect off. A missing property or
        // any other value leaves it on.
        return !"false".equalsIgnoreCase(System.getProperty(CHAVE, "true"));
    }

    private static final class Corpo {
        final int id;
        final Vec3 onde;    // origem do cue
        final int estouro;  // ticks de pose antes de sumir
        final int cor;
        int esperou;
        int visto = -1;     // ticks de clipe já vistos; -1 = ainda não achou o corpo
        boolean sumiu;
        Corpo(int id, Vec3 onde, int estouro, int cor) {
            this.id = id; this.onde = onde; this.estouro = estouro; this.cor = cor;
        }
    }

    private static final Map<Integer, Corpo> CORPOS = new HashMap<>();
    /** O último corpo a cair; -1 se nenhum. */
    private static int ultimo = -1;
    private static @Nullable Level nivel;

    /** Entrega de cue. Só o cue {@code morte} com entidade interessa. */
    public static void aoCue(DsCue cue, long chegou) {
        // Cues other than "morte", cues with no entity, or a disabled effect are ignored before
        // any state is touched.
        if (!"morte".equals(cue.id()) || !cue.temEntidade() || !ligado()) return;
        JsonObject extra = DsJsonCue.extra(cue);
        // A papel of 0 (also the default when the field is absent) gets the longer boss delay: 84
        // ticks against 54.
        int papel = DsJsonCue.i(extra, "papel", 0);
        // A cue colour of 0 falls back to white.
        int cor = cue.cor() == 0 ? 0xFFFFFF : cue.cor();
        Minecraft mc = Minecraft.m_91087_();
        // Entity ids from a previous world would point at unrelated entities, so the map is
        // emptied when the world changes.
        if (mc.f_91073_ != nivel) { CORPOS.clear(); nivel = mc.f_91073_; }
        // A second death cue for the same id replaces the entry and restarts its wait and pose.
        CORPOS.put(cue.entidade(), new Corpo(cue.entidade(), cue.origem(),
                papel == 0 ? ESTOURO_CHEFE : ESTOURO_MENOR, cor));
        ultimo = cue.entidade();
    }

    /** A entidade do último corpo, ou {@code null} se não está no mundo. */
    public static @Nullable Entity ultimo() {
        Minecraft mc = Minecraft.m_91087_();
        // When no body has fallen, ultimo is -1, which is never a key here, so this yields null.
        Corpo c = CORPOS.get(ultimo);
        if (mc.f_91073_ == null || c == null) return null;
        return mc.f_91073_.m_6815_(c.id);
    }

    /** Onde o último corpo caiu (a origem do cue); {@code null} se nenhuma morte foi observada. */
    public static @Nullable Vec3 ondeUltimo() {
        Corpo c = CORPOS.get(ultimo);
        return c == null ? null : c.onde;
    }

    /** Se o clipe de morte já começou a tocar sobre a entidade. */
    public static boolean temPose(int idEntidade) {
        Corpo c = CORPOS.get(idEntidade);
        return c != null && c.visto >= 0;
    }

    /** Se a entidade é um corpo que já sumiu e não deve ser desenhado. */
    public static boolean oculto(Entity entidade) {
        // This is called per entity, so an empty map returns early without a lookup.
        if (CORPOS.isEmpty() || entidade == null) return false;
        Corpo c = CORPOS.get(entidade.m_19879_());
        return c != null && c.sumiu;
    }

    /** Faz o último corpo sumir agora, com ou sem faíscas. */
    public static void estourar(boolean faiscas) {
        Corpo c = CORPOS.get(ultimo);
        if (c != null) sumir(c, faiscas);
    }

    private static void sumir(Corpo c, boolean faiscas) {
        if (c.sumiu) return;  // um corpo só some uma vez
        c.sumiu = true;
        Minecraft mc = Minecraft.m_91087_();
        Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(c.id);
        if (!faiscas || e == null) return;
        // Sparks start at 55% of the entity's height above its position.
        Vec3 pit = e.m_20182_().m_82520_(0, e.m_20206_() * 0.55, 0);
        // a cor do tema do chefe, se houver; senão a cor do cue
        int raio = (e instanceof ChefeDesafioEntity boss && boss.corTema() != 0 && boss.corTema() != 0xFFFFFF)
                ? boss.corTema() : c.cor;
        // The colour is pushed 40% toward white at full alpha. For example, 0xFF0000 becomes
        // 0xFF6666 with alpha 0xFF.
        int brasa = DsDesenho.argb(1f, DsDesenho.mix(raio, 0xFFFFFF, 0.4f));
        for (int i = 0; i < 40; i++) {   // faíscas espalhadas, puxadas pra cima
            // The absolute value keeps every spark's vertical part upward. Speeds range from 0.45
            // × 0.4 = 0.18 to 0.45 × 1.4 = 0.63.
            Vec3 dir = new Vec3(DsParticulas.aleatorio().m_188583_(),
                    Math.abs(DsParticulas.aleatorio().m_188583_()) * 0.7,
                    DsParticulas.aleatorio().m_188583_()).m_82541_()
                    .m_82490_(0.45 * (0.4 + DsParticulas.aleatorio().m_188500_()));
            DsParticulas.soltar(-91, 60, (byte) 0, pit, dir,
                    14 + DsParticulas.aleatorio().m_188503_(10), 0.3f, brasa, 0.01f, 0.06f);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent ev) {
        // Work runs only once per tick, in the END phase, and only while some body is tracked.
        if (ev.phase != TickEvent.Phase.END || CORPOS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // A null or different world drops every body, so ids from one world never carry into
        // another.
        if (mc.f_91073_ == null || mc.f_91073_ != nivel) { CORPOS.clear(); ultimo = -1; nivel = mc.f_91073_; return; }
        // While paused, no counter advances, so the pose and the delays freeze.
        if (mc.m_91104_()) return;
        boolean cenaDaMorte = DsCinema.mostraMorte();
        var it = CORPOS.values().iterator();
        while (it.hasNext()) {
            Corpo c = it.next();
            Entity e = mc.f_91073_.m_6815_(c.id);
            if (e == null) {
                // An entity that vanishes after its clip started is dropped at once. One never
                // seen is waited for up to ESPERA_MAX ticks.
                if (c.visto >= 0 || ++c.esperou > ESPERA_MAX) it.remove();
                continue;
            }
            if (c.visto < 0) {
                c.visto = 0;
                // The clip starts only on the first tick the entity is found. After that, visto
                // counts ticks since the start.
                FightAnimator.play(c.id, DONO, PRIORIDADE, FightClock.now(), FightAnimator.hold(CLIPE, 3));
            } else c.visto++;
            // o último corpo fica enquanto a cena da morte o mostra; os demais somem no tempo
            if (!c.sumiu && c.visto >= c.estouro && !(cenaDaMorte && c.id == ultimo)) sumir(c, true);
        }
        // Keeps ultimo() and ondeUltimo() from reporting a body that has been removed.
        if (!CORPOS.containsKey(ultimo)) ultimo = -1;  // o último corpo saiu do mapa
    }
}
