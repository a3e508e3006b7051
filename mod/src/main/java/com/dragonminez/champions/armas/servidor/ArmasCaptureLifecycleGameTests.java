/*
 * GameTests run a real weapon finisher between two pig bodies and check what survives a change of
 * dimension. capture opens both fighter slots, starts the logical scene, processes the queued
 * events and checks that the server scene holds its lease and has set NoGravity on both bodies.
 * The returned Capture keeps the level, slots and session for later checks. The dimension tests
 * then move one body through DIRECT_TRANSFER and compare the gravity flags on the originals and
 * the clone with what each body had before capture. released confirms that the server scene, the
 * logical scenes and the leases are gone, and dispose runs in finally even when a check throws.
 */
package com.dragonminez.champions.armas.servidor;

import com.dragonminez.champions.armas.dados.ArmasDados;
import com.dragonminez.champions.armas.logica.ArmasLogica;
import com.dragonminez.champions.armas.logica.Cena;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Ciclo de vida da captura de armas: uma cena real prende os dois corpos; a troca de
 *  dimensão não pode deixar NoGravity nem leases para trás, e um veto de travessia
 *  preserva a captura inteira. Os corpos são NPCs (porcos). */
@GameTestHolder("dragonminez_capture_lifecycle")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ArmasCaptureLifecycleGameTests {

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(ArmasCaptureLifecycleGameTests.class);
    }

    /**
     * Holds the level, both slots and the session so that released can still inspect scenes and
     * leases after a body has been cloned and removed.
     */
    private record Capture(MundoNivel n,
                           MundoNivel.Vaga attacker,
                           MundoNivel.Vaga victim,
                           UUID session) {}

    private static Pig body(GameTestHelper h, int z) {
        // Spawns a pig at block (10, 3, z). The tests use z 10 and 12, which puts the two bodies
        // two blocks apart.
        return h.m_177176_(EntityType.f_20510_, new BlockPos(10, 3, z));
    }

    /** Abre uma cena real entre os dois corpos e confere lease e gravidade presa. */
    private static Capture capture(GameTestHelper h, Pig attacker, Pig victim) {
        // Reuses the level's weapon world when one exists and otherwise creates it with the
        // current data, so several tests in one level share the same world.
        MundoNivel n = ArmasServico.MUNDOS.computeIfAbsent(
                h.m_177100_(), level -> new MundoNivel(level, ArmasDados.atual()));
        MundoNivel.Vaga a = n.abrir(attacker, true, new int[] { 0 }, true);
        MundoNivel.Vaga d = n.abrir(victim, false, new int[] { 0 }, true);
        h.m_246336_(a != null && d != null, "Weapon capture fixture has no free fighter slots");
        // The finisher comes from the attacker's style. Its scene key indexes the logical scenes
        // in n.M.cenas, which are separate from n.cenas, where server scenes are kept by attacker
        // id.
        Cena scene = n.M.cenas.get(ArmasLogica.estiloDe(n.M, a.L).cena);
        h.m_246336_(scene != null, "Weapon style has no authored finisher scene");
        ArmasLogica.iniciarCena(n.M, a.L, d.L, scene);
        // The server scene is looked up only after the queued events are processed. The fresh
        // array has one entry per slot.
        ArmasServico.processarEventos(n, new boolean[n.vagas.length]);
        ArmasCenaServidor.Cena opened = n.cenas.get(a.id);
        h.m_246336_(opened != null && opened.lease,
                "Real weapon scene did not acquire its lease");
        // Both flags must be set whatever they were before, because opening saves each body's
        // previous value and then forces NoGravity on.
        h.m_246336_(attacker.m_20068_() && victim.m_20068_(),
                "Weapon scene did not capture both bodies");
        h.m_246336_(ChampionsCombatCoordinator.owns(attacker.m_20148_(), opened.sessao)
                        && ChampionsCombatCoordinator.owns(victim.m_20148_(), opened.sessao),
                "Weapon capture lacks a participant lease");
        return new Capture(n, a, d, opened.sessao);
    }

    private static void released(GameTestHelper h, Capture c) {
        // All three must be gone: the server scene, both logical scenes and both leases. isBusy
        // uses the UUIDs kept in the slots because the original body may already be removed.
        h.m_246336_(!c.n.cenas.containsKey(c.attacker.id),
                "Weapon scene survived dimensional departure");
        h.m_246336_(c.attacker.L.cena == null && c.victim.L.cena == null,
                "Logical weapon scene survived cleanup");
        h.m_246336_(!ChampionsCombatCoordinator.isBusy(c.attacker.uuid)
                        && !ChampionsCombatCoordinator.isBusy(c.victim.uuid),
                "Weapon scene retained a participant lease");
    }

    /** O clone do alvo no destino não pode herdar o NoGravity temporário da captura. */
    @GameTest(template = "ultimate_arena")
    public static void weaponVictimDimensionCloneDropsTemporaryGravity(GameTestHelper h) {
        Pig attacker = body(h, 10);
        Pig victim = body(h, 12);
        Pig moved = null;
        try {
            Capture c = capture(h, attacker, victim);
            moved = move(h, victim);
            // The victim had no NoGravity before capture, so neither the clone nor the removed
            // original may carry it.
            h.m_246336_(!moved.m_20068_(), "NPC clone inherited the weapon victim's temporary NoGravity");
            h.m_246336_(!victim.m_20068_() && !attacker.m_20068_(),
                    "Original bodies retained weapon gravity locks");
            released(h, c);
            h.m_177412_();
        } finally {
            dispose(attacker, victim, moved);
        }
    }

    /** O clone do atacante também volta sem a gravidade presa; o NoGravity prévio do alvo fica. */
    @GameTest(template = "ultimate_arena")
    public static void weaponAttackerDimensionCloneDropsTemporaryGravity(GameTestHelper h) {
        Pig attacker = body(h, 10);
        Pig victim = body(h, 12);
        Pig moved = null;
        try {
            // With the victim preset to NoGravity, the saved value it is restored to is true,
            // while the attacker's saved value is false.
            victim.m_20242_(true);
            Capture c = capture(h, attacker, victim);
            moved = move(h, attacker);
            h.m_246336_(!moved.m_20068_() && !attacker.m_20068_(),
                    "NPC attacker clone inherited captured gravity");
            // Moving the attacker must not clear a flag that the victim owned before the scene.
            h.m_246336_(victim.m_20068_(), "Cleanup erased the survivor's preexisting NoGravity");
            released(h, c);
            h.m_177412_();
        } finally {
            dispose(attacker, victim, moved);
        }
    }

    /** Um NoGravity anterior à sessão sobrevive à cópia; o atacante é solto. */
    @GameTest(template = "ultimate_arena")
    public static void weaponDimensionClonePreservesOriginalNoGravity(GameTestHelper h) {
        Pig attacker = body(h, 10);
        Pig victim = body(h, 12);
        Pig moved = null;
        try {
            // Same preset as above, but here the victim travels. Its clone must keep the flag it
            // had before capture rather than lose it during cleanup.
            victim.m_20242_(true);
            Capture c = capture(h, attacker, victim);
            moved = move(h, victim);
            h.m_246336_(moved.m_20068_() && victim.m_20068_(),
                    "Dimensional cleanup erased original NoGravity");
            h.m_246336_(!attacker.m_20068_(), "Surviving attacker retained captured gravity");
            released(h, c);
            h.m_177412_();
        } finally {
            dispose(attacker, victim, moved);
        }
    }

    /** Uma travessia vetada não move o alvo e mantém cena, gravidade e leases. */
    @GameTest(template = "ultimate_arena")
    public static void vetoedDimensionTravelKeepsWeaponCapture(GameTestHelper h) {
        Pig attacker = body(h, 10);
        Pig victim = body(h, 12);
        // Cancels travel only for the victim, at the highest priority, so no other entity's travel
        // is blocked.
        Consumer<EntityTravelToDimensionEvent> veto = event -> {
            if (event.getEntity() == victim) event.setCanceled(true);
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, veto);
        try {
            Capture c = capture(h, attacker, victim);
            Entity moved = victim.changeDimension(destination(h), DIRECT_TRANSFER);
            // A vetoed transfer returns null and leaves the victim in place. The checks below also
            // require the scene, both NoGravity flags and both leases under the same session to
            // remain.
            h.m_246336_(moved == null && !victim.m_213877_(),
                    "Vetoed transfer moved the weapon victim");
            h.m_246336_(c.n.cenas.containsKey(c.attacker.id)
                            && c.attacker.L.cena != null && c.victim.L.cena != null,
                    "A cancelled travel event aborted the weapon scene");
            h.m_246336_(attacker.m_20068_() && victim.m_20068_(),
                    "Veto released weapon capture flags");
            h.m_246336_(ChampionsCombatCoordinator.owns(attacker.m_20148_(), c.session)
                            && ChampionsCombatCoordinator.owns(victim.m_20148_(), c.session),
                    "Veto released weapon capture leases");
            h.m_177412_();
        } finally {
            // The veto is unregistered in finally, whether or not a check failed.
            MinecraftForge.EVENT_BUS.unregister(veto);
            dispose(attacker, victim);
        }
    }

    /** Dimensão de destino: o Nether a partir do Overworld e vice-versa. */
    private static ServerLevel destination(GameTestHelper h) {
        // Picks whichever of the two dimension keys the test level is not. A level the server does
        // not have fails the check below.
        ServerLevel destination = h.m_177100_().m_7654_().m_129880_(
                h.m_177100_().m_46472_().equals(Level.f_46429_)
                        ? Level.f_46428_ : Level.f_46429_);
        h.m_246336_(destination != null,
                "Dimension-copy tests require the standard Nether/Overworld fixture");
        return destination;
    }

    private static Pig move(GameTestHelper h, Pig body) {
        // Besides moving the body, the checks require a distinct Pig clone, a removed original and
        // the same UUID, because the slot-based lease checks key on that UUID.
        Entity moved = body.changeDimension(destination(h), DIRECT_TRANSFER);
        h.m_246336_(moved instanceof Pig && moved != body && body.m_213877_(),
                "Fixture must clone/remove the real NPC");
        h.m_246336_(moved.m_20148_().equals(body.m_20148_()),
                "Fixture did not preserve NPC identity through NBT");
        return (Pig) moved;
    }

    /**
     * Null entries are skipped, since moved stays null when a test fails before the move. Each
     * body uses the world of its current level, so a clone in a level that has no world is only
     * removed.
     */
    private static void dispose(Pig... bodies) {
        for (Pig body : bodies) {
            if (body == null) continue;
            MundoNivel n = ArmasServico.MUNDOS.get(body.m_9236_());
            if (n != null) {
                // Scenes involving the body are cancelled before its slot is closed. The slot is
                // closed only if the one found by entity id still holds this very body.
                ArmasCenaServidor.cancelarEntidade(n, body);
                MundoNivel.Vaga v = n.porEntidade.get(body.m_19879_());
                if (v != null && v.e == body) n.fechar(v);
            }
            // The body is removed in every case, with or without a world.
            body.m_146870_();
        }
    }

    /** Um NPC sem gravidade atingido no ar cumpre o hitstun inteiro e se recupera sem tocar o chão. */
    @GameTest(template = "ultimate_arena")
    public static void airborneWeaponNpcRecoversWithoutLanding(GameTestHelper h) {
        Pig attacker = body(h, 10);
        Pig victim = body(h, 12);
        try {
            // Prepares an airborne body: NoGravity on and ground contact off before it enters a
            // slot.
            victim.m_20242_(true);
            victim.m_6853_(false);
            victim.m_21557_(true);
            MundoNivel n = ArmasServico.MUNDOS.computeIfAbsent(
                    h.m_177100_(), level -> new MundoNivel(level, ArmasDados.atual()));
            MundoNivel.Vaga v = n.abrir(victim, false, new int[] { 0 }, true);
            h.m_246336_(v != null, "No weapon fixture slot");
            // A single input pass must be enough for the slot to read the body as flying and not
            // grounded.
            ArmasServico.entrada(n, v);
            h.m_246336_(v.L.voando && !v.L.noChao,
                    "Real no-gravity NPC must use flight semantics");
            // The slot is marked active only around the hit call, which must return 2, and is
            // cleared again before the ticks.
            v.ativo = true;
            h.m_246336_(ArmasServico.acertoExterno(victim, attacker, 0, false) == 2,
                    "Real server hit did not enter weapon reaction");
            v.ativo = false;
            // After 4 rounds of input and tick the fighter must still be in state 8. Another 36
            // rounds, 40 in total, must bring it back to state 0 with no launch or air-hit flag
            // left.
            for (int i = 0; i < 4; i++) {
                ArmasServico.entrada(n, v);
                ArmasLogica.tick(n.M);
            }
            h.m_246336_(v.L.estado == 8,
                    "Normal hitstun was shortened");
            for (int i = 0; i < 36; i++) {
                ArmasServico.entrada(n, v);
                ArmasLogica.tick(n.M);
            }
            h.m_246336_(v.L.estado == 0
                            && !v.L.lancado
                            && !v.L.apanhandoNoAr,
                    "Flight reaction still depends on touching ground");
            // Recovery must leave NoGravity set and the body still off the ground.
            h.m_246336_(victim.m_20068_() && !victim.m_20096_(),
                    "Recovery must not disable flight");
            h.m_177412_();
        } finally {
            dispose(attacker, victim);
        }
    }

    /**
     * Teleporter shared by the dimension tests. It lets the default repositioning build the
     * arrival entity and lands it at a fixed point.
     */
    private static final ITeleporter DIRECT_TRANSFER = new ITeleporter() {
        @Override
        public Entity placeEntity(Entity entity, ServerLevel current, ServerLevel destination,
                                  float yaw, Function<Boolean, Entity> reposition) {
            // Returns whatever the repositioning callback produces for false; move then checks
            // that this is a fresh Pig.
            return reposition.apply(false);
        }

        @Override
        public PortalInfo getPortalInfo(Entity entity, ServerLevel destination,
                                        Function<ServerLevel, PortalInfo> defaultPortalInfo) {
            // Ponto de chegada fixo: a prova não depende do terreno do destino.
            return new PortalInfo(new Vec3(0, 128, 0), Vec3.f_82478_,
                    entity.m_146908_(), entity.m_146909_());
        }

        // Reports itself as not the vanilla teleporter.
        @Override
        public boolean isVanilla() { return false; }

        // Returning false skips the teleport sound for players.
        @Override
        public boolean playTeleportSound(ServerPlayer player, ServerLevel current, ServerLevel next) {
            return false;
        }
    };
}
