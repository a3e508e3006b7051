/*
 * Plays the flight sounds that VooSomCalc computes, on the client. For the local player, tickLocal
 * builds an Entrada each tick from the shared VooCliente state and runs VooSomCalc.tick on the
 * static state S. It then reconciles the looping Vento instances by id and plays each one-shot
 * Disparo. For remote players, remoto keeps a Remoto record per entity, with a delay queue and
 * cooldowns, and filters incoming events before turning them into sounds. limpar stops the looping
 * winds, clears VENTOS and REMOTOS and resets S.
 */
package com.dragonminez.champions.voo.client;

import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * Toca os sons do voo calculados por {@link VooSomCalc}: os do jogador local, a cada tick,
 * e os dos jogadores remotos, a partir dos eventos recebidos.
 */
public final class VooSons {

    private VooSons() {}

    /** Estado do cálculo de som do jogador local. */
    private static VooSomCalc.Estado S = VooSomCalc.novoEstado();

    /**
     * Looping winds keyed by Continuo id. continuos adds ids that are missing and stops and
     * removes ids that are absent from the latest list.
     */
    private static final Map<String, Vento> VENTOS = new HashMap<>();
    /**
     * Only sounds that were found are stored, so a name missing from the registry is looked up
     * again on every request.
     */
    private static final Map<String, SoundEvent> CACHE = new HashMap<>();
    private static final RandomSource RNG = RandomSource.m_216327_();

    /** Estado de som de um jogador remoto. */
    private static final class Remoto {
        /**
         * Delayed Disparos, stored with their absolute due tick t + atraso and drained at the
         * start of each remoto call.
         */
        final List<VooSomCalc.Agendado> agenda = new ArrayList<>();
        /**
         * Last accepted tick for each cooldown kind (rebote, raspa, quica), compared against
         * VooSomCalc.K.RECARGA.
         */
        final Map<String, Long> ultRec = new HashMap<>();
        /**
         * The -999 start lets the first ASCENSAO pass the 4-tick window: at t = 10, 10 - (-999) =
         * 1009 > 4.
         */
        long prepAsc = -999L;
        /**
         * Tick of the latest remoto call for this player. Records older than 200 ticks are
         * evicted.
         */
        long visto;
        long tInicio = -999L;
    }

    /**
     * Keyed by entity id. A record is created only when a call brings events.
     */
    private static final Map<Integer, Remoto> REMOTOS = new HashMap<>();

    // ---- JOGADOR LOCAL ----

    static void tickLocal(Minecraft mc, LocalPlayer eu, boolean voando, List<VooFisica.Evento> eventos) {
        VooFisica.Estado E = VooCliente.E;
        VooPose.Ar a = VooPose.ar(VooCliente.P);

        double[] centro = centro(eu);
        double[] vel = {eu.m_20185_() - eu.f_19854_, eu.m_20186_() - eu.f_19855_, eu.m_20189_() - eu.f_19856_};

        VooSomCalc.Entrada F = new VooSomCalc.Entrada();
        F.eventos = eventos;
        // Outside flight the phase is "fora" and acro, floreio and dash are null. prox and nuvem
        // are always 0 on this path.
        F.fase = voando ? E.boost.fase : "fora";
        F.prox = 0;
        F.nuvem = 0;
        F.acro = voando ? E.acro : null;
        F.acroConhecido = true;
        F.floreio = voando ? E.floreio : null;
        F.dash = voando ? E.dash : null;
        F.aura = auraTocando(eu);

        // S carries over between calls and is advanced by each tick. The result holds both the
        // looping sounds and the one-shot sounds.
        VooSomCalc.Saida so = VooSomCalc.tick(S, a, F);

        // Runs every tick, so an empty list from the calculator stops every wind that is playing.
        continuos(mc, so.continuos());
        for (VooSomCalc.Disparo d : so.disparos()) tocar(mc, d, centro, vel);
    }

    /** Se a aura do jogador está ativa ou é permanente. */
    private static boolean auraTocando(LocalPlayer eu) {
        StatsData d = VooCliente.dados(eu);
        return d != null && (d.getStatus().isAuraActive() || d.getStatus().isPermanentAura());
    }

    /**
     * Centro do jogador: o deslocamento do quadro de pose, se houver; senão, a meia altura do corpo.
     */
    private static double[] centro(AbstractClientPlayer p) {
        VooQuadro.Frame f = VooQuadro.de(p.m_19879_());
        // The first row of rel() is added as an offset to the player's position.
        if (f != null && f.rel() != null) {
            return new double[]{p.m_20185_() + f.rel()[0][0], p.m_20186_() + f.rel()[0][1], p.m_20189_() + f.rel()[0][2]};
        }
        return new double[]{p.m_20185_(), p.m_20186_() + p.m_20206_() * 0.5, p.m_20189_()};
    }

    /** Consulta de bloco sólido: 1 se o bloco carregado tem colisão ou é folha, 0 caso contrário. */
    private static VooSomCalc.Solido solido(ClientLevel level) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        return (x, y, z, t) -> {
            // Flooring maps negative fractions to the right block: -0.2 goes to block -1, not 0.
            // The fourth argument is ignored.
            m.m_122169_(Math.floor(x), Math.floor(y), Math.floor(z));
            if (!level.m_46749_(m)) return 0;
            BlockState b = level.m_8055_(m);
            if (b.m_60795_()) return 0;
            // The tag check short-circuits, so a tagged block returns 1 whatever its shape.
            return !b.m_204336_(BlockTags.f_13035_) && b.m_60812_(level, m).m_83281_() ? 0 : 1;
        };
    }

    /** Som contínuo de vento, sem atenuação, com volume e tom ajustados a cada tick. */
    private static final class Vento extends AbstractTickableSoundInstance {
        private boolean acabar;
        Vento(SoundEvent s) {
            super(s, SoundSource.PLAYERS, RNG);
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119575_ = 0;
            this.f_119576_ = 0;
            this.f_119577_ = 0;
            this.f_119573_ = 0;
            this.f_119574_ = 1.0f;
        }
        /**
         * Gain is clamped to 0..1 and pitch to 0.5..2. For example, ganho 1.4 becomes 1 and tom
         * 0.3 becomes 0.5.
         */
        void alvo(double ganho, double tom) {
            this.f_119573_ = (float) Math.max(0, Math.min(1, ganho));
            this.f_119574_ = (float) Math.max(0.5, Math.min(2, tom));
        }
        /**
         * Stopping is deferred: the flag is read on the sound's next tick, where m_119609_ is
         * called.
         */
        void acabar() { this.acabar = true; }
        @Override public boolean m_7784_() { return true; }
        @Override
        public void m_7788_() {
            if (this.acabar) this.m_119609_();
        }
    }

    /**
     * Reconcilia os ventos tocando com os contínuos pedidos: cria os novos, atualiza os que
     * continuam e encerra os que não vieram mais.
     */
    private static void continuos(Minecraft mc, List<VooSomCalc.Continuo> cont) {
        // Ids requested in this call. Any VENTOS entry not in this set is stopped after the loop.
        Set<String> vivos = new HashSet<>();
        for (VooSomCalc.Continuo c : cont) {
            vivos.add(c.id());
            Vento v = VENTOS.get(c.id());
            if (v == null) {
                SoundEvent s = som(c.som());
                // The id is already marked alive, but no entry is stored, so an unregistered sound
                // is tried again on the next tick.
                if (s == null) continue;
                v = new Vento(s);
                v.alvo(c.ganho(), c.tom());
                VENTOS.put(c.id(), v);
                mc.m_91106_().m_120367_(v);
            } else {
                v.alvo(c.ganho(), c.tom());
            }
        }
        // Entries are removed through the iterator so the map can change while it is being walked.
        Iterator<Map.Entry<String, Vento>> it = VENTOS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Vento> e = it.next();
            if (vivos.contains(e.getKey())) continue;
            e.getValue().acabar();
            it.remove();
        }
    }

    /** Se o jogador é o local e o som do seu voo é tocado por este cliente. */
    public static boolean ventoProprio(LocalPlayer p) {
        // True only for the client's own player, and only when either VooCliente check says the
        // local flight is handled here.
        return p != null && p == Minecraft.m_91087_().f_91074_
            && (VooCliente.cuidaDoLocal() || VooCliente.buscaVoando(p));
    }

    // ---- DISPAROS ----

    /** Só passam disparos sem doppler, sem ponto fixo e que não saem das asas. */
    static boolean audivel(VooSomCalc.Disparo d) {
        // tocar and tocarDeFora both apply this filter before anything is played.
        return !d.doppler() && d.ponto() == null
            && !"asa_direita".equals(d.onde()) && !"asa_esquerda".equals(d.onde());
    }

    private static void tocar(Minecraft mc, VooSomCalc.Disparo d, double[] centro, double[] vel) {
        if (!audivel(d)) return;
        SoundEvent s = som(d.som());
        if (s == null || d.vol() <= 0) return;
        float vol = (float) d.vol();
        // For example, tom 2.4 plays at 2.0.
        float tom = (float) Math.max(0.5, Math.min(2.0, d.tom()));

        // "ouvinte" sounds play at offset 0,0,0 with no attenuation, so their level does not
        // depend on where the player is.
        if ("ouvinte".equals(d.onde())) {
            mc.m_91106_().m_120367_(new SimpleSoundInstance(s.m_11660_(), SoundSource.PLAYERS,
                vol, tom, RNG, false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
            return;
        }
        double[] p = d.ponto();
        if (p == null) {
            p = centro;
            // as asas ficam 0,6 à direita ou à esquerda da câmera
            if ("asa_direita".equals(d.onde()) || "asa_esquerda".equals(d.onde())) {
                double[] r = direitaDaCamera(mc);
                // The offset is 0.6 along the camera's side vector, negated for the left wing.
                // With r = (1,0,0), the right wing sits at centro x + 0.6.
                double k = "asa_direita".equals(d.onde()) ? 0.6 : -0.6;
                p = new double[]{centro[0] + r[0]*k, centro[1] + r[1]*k, centro[2] + r[2]*k};
            }
        }

        if (d.doppler()) {
            mc.m_91106_().m_120367_(new Passagem(s, vol, tom, p, centro));
        } else {
            mc.m_91106_().m_120367_(new SimpleSoundInstance(s, SoundSource.PLAYERS, vol, tom, RNG, p[0], p[1], p[2]));
        }
    }

    /** Direção horizontal à direita da câmera, normalizada. */
    private static double[] direitaDaCamera(Minecraft mc) {
        // For a forward vector (fx, fz), the vector (-fz, fx) is horizontal and perpendicular to
        // it. Forward (0,0,1) gives (-1,0,0).
        org.joml.Vector3f f = mc.f_91063_.m_109153_().m_253058_();
        double rx = -f.z();
        double rz = f.x();
        double l = Math.sqrt(rx*rx + rz*rz);
        // Looking straight up or down makes the length near 0, so the fixed (1,0,0) avoids a
        // division by zero.
        return l < 1e-6 ? new double[]{1, 0, 0} : new double[]{rx/l, 0, rz/l};
    }

    /**
     * Som parado num ponto do mundo, com tom ajustado por doppler em relação à câmera e volume
     * pela distância ao centro do jogador. Dura no máximo 60 ticks.
     */
    private static final class Passagem extends AbstractTickableSoundInstance {
        private final double tom0;
        private final double vol0;
        private final double[] ponto;
        private int idade;

        Passagem(SoundEvent s, float vol, float tom, double[] ponto, double[] centro) {
            super(s, SoundSource.PLAYERS, RNG);
            this.f_119578_ = false;
            this.f_119579_ = 0;
            this.tom0 = tom;
            this.vol0 = vol;
            // Cloned so that later changes to the caller's array do not move the sound.
            this.ponto = ponto.clone();
            this.f_119575_ = ponto[0];
            this.f_119576_ = ponto[1];
            this.f_119577_ = ponto[2];
            // Sets pitch and volume before the first play, using the centro given at creation.
            atualizar(centro);
        }

        private void atualizar(double[] centro) {
            Minecraft mc = Minecraft.m_91087_();
            LocalPlayer eu = mc.f_91074_;
            Camera cam = mc.f_91063_.m_109153_();
            var ou = cam.m_90583_();
            double[] ouvinte = {ou.f_82479_, ou.f_82480_, ou.f_82481_};
            // With no local player the listener velocity is zero, so the doppler factor depends
            // only on positions.
            double[] vel = eu == null ? new double[]{0, 0, 0}
                : new double[]{eu.m_20185_() - eu.f_19854_, eu.m_20186_() - eu.f_19855_, eu.m_20189_() - eu.f_19856_};
            double k = VooSomCalc.doppler(ouvinte, vel, ponto, null);

            double dx = ponto[0] - centro[0], dy = ponto[1] - centro[1], dz = ponto[2] - centro[2];
            // Pitch is tom0 times the doppler factor, clamped: 1.2 × 1.8 = 2.16 becomes 2.0.
            f_119574_ = (float) Math.max(0.5, Math.min(2.0, tom0 * k));
            // Volume follows the distance from the fixed point to the local player's current
            // centro, not to the camera.
            f_119573_ = (float) Math.max(0.0, vol0 * VooSomCalc.ganhoDistancia(Math.sqrt(dx*dx + dy*dy + dz*dz)));
        }

        @Override public boolean m_7784_() { return true; }
        @Override
        public void m_7788_() {
            Minecraft mc = Minecraft.m_91087_();
            // idade is incremented before the test, so the sound ends during its 61st tick call,
            // or at once if the local player is gone.
            if (mc.f_91074_ == null || ++idade > 60) { this.m_119609_(); return; }
            atualizar(centro(mc.f_91074_));
        }
    }

    // ---- JOGADORES REMOTOS ----

    static void remoto(AbstractClientPlayer o, List<VooFisica.Evento> ev, VooAcro.Acro acro) {
        Minecraft mc = Minecraft.m_91087_();
        if (o == null || mc.f_91073_ == null) return;
        long t = VooCliente.relogio;

        Remoto R = REMOTOS.get(o.m_19879_());
        if (R == null) {
            // A first call with no events creates no record, so remote players with no events are
            // not tracked.
            if (ev.isEmpty()) return;
            R = new Remoto();
            REMOTOS.put(o.m_19879_(), R);
        }
        R.visto = t;
        double[] centro = centro(o);

        // toca os disparos agendados que já venceram
        for (VooSomCalc.Agendado g : R.agenda) {
            // Due entries play first, at this call's centro. removeIf then drops the same entries
            // using the same test.
            if (g.t() <= t) tocarDeFora(mc, g.x(), centro);
        }
        R.agenda.removeIf(g -> g.t() <= t);

        for (VooFisica.Evento e : ev) {
            String tipo = e.tipo();
            if (tipo == null) continue;

            // Recorded before the semPreparo check below, so an ASCENSAO_PREPARO earlier in the
            // same list counts for an ASCENSAO later in that list.
            if ("ASCENSAO_PREPARO".equals(tipo)) R.prepAsc = t;
            // batidas em parede e quiques respeitam uma recarga por tipo
            String rec = "PAREDE".equals(tipo) ? ("rebote".equals(e.modo()) ? "rebote" : "raspa")
                       : "QUICA".equals(tipo)   ? "quica" : null;
            if (rec != null) {
                Long ult = R.ultRec.get(rec);
                // A skipped event also skips the start check and its sounds, and leaves the stamp
                // unchanged. With a cooldown of 10 after a hit at tick 100, a hit at 105 is
                // dropped and one at 110 passes.
                if (ult != null && t - ult < VooSomCalc.K.RECARGA.get(rec)) continue;
                R.ultRec.put(rec, t);
            }
            if (VooSomCalc.ehComeco(tipo)) {
                // Start events within 14 ticks of the last accepted start are dropped. From
                // tInicio = -999, the first start always passes.
                if (t - R.tInicio < 14.0) continue;
                R.tInicio = t;
            }
            // semPreparo is false only for an ASCENSAO at most 4 ticks after a preparo, such as a
            // preparo at 50 and an ascensao at 53.
            boolean semPreparo = !"ASCENSAO".equals(tipo) || t - R.prepAsc > 4.0;
            for (VooSomCalc.Disparo d : VooSomCalc.sonsDoEvento(e, semPreparo, acro, o.f_19797_)) {
                // Delayed sounds later use the centro of the call in which they come due.
                // Immediate ones use this call's centro.
                if (d.atraso() > 0) R.agenda.add(new VooSomCalc.Agendado(t + d.atraso(), d));
                else tocarDeFora(mc, d, centro);
            }
        }

        // descarta remotos não vistos há mais de 200 ticks
        if (t % 100 == 0) REMOTOS.values().removeIf(r -> t - r.visto > 200);
    }

    private static void tocarDeFora(Minecraft mc, VooSomCalc.Disparo d, double[] centro) {
        if (!audivel(d)) return;
        SoundEvent s = som(d.som());
        if (s == null || d.vol() <= 0) return;
        // A Disparo without a fixed point plays at the remote player's centro.
        double[] p = d.ponto() != null ? d.ponto() : centro;
        mc.m_91106_().m_120367_(new SimpleSoundInstance(s, SoundSource.PLAYERS,
            (float) d.vol(), (float) Math.max(0.5, Math.min(2.0, d.tom())), RNG, p[0], p[1], p[2]));
    }

    /** Busca o som {@code dragonminez:<nome>} no registro, guardando os encontrados. */
    private static SoundEvent som(String nome) {
        if (nome == null) return null;
        SoundEvent s = CACHE.get(nome);
        if (s != null) return s;
        // Every name is resolved in the dragonminez namespace.
        s = ForgeRegistries.SOUND_EVENTS.getValue(ResourceLocation.fromNamespaceAndPath("dragonminez", nome));
        if (s != null) CACHE.put(nome, s);
        return s;
    }

    /**
     * Stops each wind through its flag, drops remote queues without playing them, and gives the
     * local calculator a fresh state.
     */
    static void limpar() {
        for (Vento v : VENTOS.values()) v.acabar();
        VENTOS.clear();
        REMOTOS.clear();
        S = VooSomCalc.novoEstado();
    }
}
