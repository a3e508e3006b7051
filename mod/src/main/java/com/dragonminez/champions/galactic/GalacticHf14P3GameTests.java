/*
 * Game tests that build uneven ground around the invasion center, start a galactic invasion with
 * fake players, and check where the formation placed them once the waiting phase ends. Each test
 * calls terreno, which writes blocks through poe, so the first state seen at every changed
 * position goes into the shared TROCADOS map. desfaz, run in each test's final step, writes those
 * states back and empties the map. The scenarios are thirty players on the rough ground, ground
 * with only water under open air where outlying players must stay put, and seven players whose
 * sorted distances from the center must match fixed parabola points with the formation switch on
 * or off.
 */
package com.dragonminez.champions.galactic;

import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * HF14, pacote 3, prova de chão: a formação dos jogadores não os põe na água,
 * soterrados nem no ar.
 */
@GameTestHolder("dragonminez_invasao_hf14")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GalacticHf14P3GameTests {

    private static final Logger LOG = LogUtils.getLogger();

    private GalacticHf14P3GameTests() {
    }

    @SubscribeEvent
    public static void registrar(RegisterGameTestsEvent e) {
        // Runs when the mod event bus fires the event and registers every @GameTest method of this
        // class; the annotation above makes the "empty" template be looked up without a class-name
        // prefix.
        e.register(GalacticHf14P3GameTests.class);
    }

    /**
     * Os blocos trocados pelas provas, com o estado original, para que cada
     * prova entregue o chão como o achou.
     */
    private static final Map<BlockPos, BlockState> TROCADOS = new HashMap<>();

    /**
     * putIfAbsent keeps the state seen on the first write, so later writes to the same position
     * still restore the ground as it was before the test. Examples are water laid over the floor
     * layer, or the p3d flooding on top of terreno's blocks.
     */
    private static void poe(ServerLevel l, BlockPos p, BlockState s) {
        TROCADOS.putIfAbsent(p, l.m_8055_(p));
        l.m_7731_(p, s, 2);
    }

    /**
     * Desenha um terreno irregular em volta do centro: fosso de água, muros de
     * pedra e degraus.
     */
    private static void terreno(ServerLevel l, Vec3 c) {
        // Flooring makes negative coordinates round down to the block that contains them; y is the
        // layer the players are placed in, with the floor at y - 1.
        int cx = (int) Math.floor(c.f_82479_);
        int cz = (int) Math.floor(c.f_82481_);
        int y = (int) Math.floor(c.f_82480_);
        // Carrega os chunks da área antes de mexer nos blocos.
        for (int x = (cx - 40) >> 4; x <= (cx + 40) >> 4; x++) {
            // The arithmetic shift divides by 16 rounding down, so negative coordinates reach the
            // right chunk: cx = -5 gives (-45) >> 4 = -3 and 35 >> 4 = 2, chunks -3 to 2, reaching
            // past the 38-block edge drawn below.
            for (int z = (cz - 40) >> 4; z <= (cz + 40) >> 4; z++) {
                l.m_6325_(x, z);
            }
        }
        // Chão de pedra e ar por cima até 38 blocos do centro.
        for (int dx = -38; dx <= 38; dx++) {
            for (int dz = -38; dz <= 38; dz++) {
                // The square is 77 by 77 blocks; 18 layers from y to y + 17 are cleared and y - 2
                // to y - 4 are filled, so the ground under the rings has no gaps.
                poe(l, new BlockPos(cx + dx, y - 1, cz + dz), Blocks.f_50069_.m_49966_());
                for (int k = 0; k < 18; k++) {
                    poe(l, new BlockPos(cx + dx, y + k, cz + dz), Blocks.f_50016_.m_49966_());
                }
                // Pedra também por baixo do chão.
                for (int k = -2; k >= -4; k--) {
                    poe(l, new BlockPos(cx + dx, y + k, cz + dz), Blocks.f_50069_.m_49966_());
                }
            }
        }
        // Obstáculos em anéis à volta do centro.
        const_obst:
        for (int dx = -36; dx <= 36; dx++) {
            for (int dz = -36; dz <= 36; dz++) {
                // d is the horizontal distance from the center column; the three distance bands
                // below do not overlap, so a column gets at most one kind of obstacle.
                double d = Math.hypot(dx, dz);
                int x = cx + dx;
                int z = cz + dz;
                // Fosso de água no chão.
                if (d >= 13.5 && d < 15.5) {
                    // The water replaces the floor block itself, making a moat two blocks wide
                    // level with the surrounding floor.
                    poe(l, new BlockPos(x, y - 1, z), Blocks.f_49990_.m_49966_());
                    continue;
                }
                // Muros de pedra com cinco de altura, alternados pelo ângulo.
                if (d >= 17.5 && d < 19.5) {
                    // atan2 gives the angle in radians from -π to π; times 8 it splits the ring
                    // into slices 1/8 radian wide, and only even slices get a wall. dx = 18, dz =
                    // 0 gives angle 0, slice 0, a wall; dx = 0, dz = 18 gives about 1.571, times 8
                    // is 12.57, slice 12, also a wall. Odd slices leave gaps.
                    int quadrante = (int) Math.floor(Math.atan2(dz, dx) * 8.0);
                    if (Math.floorMod(quadrante, 2) == 0) {
                        for (int k = 0; k < 5; k++) {
                            poe(l, new BlockPos(x, y + k, z), Blocks.f_50069_.m_49966_());
                        }
                        continue;
                    }
                }
                // Degraus de pedra que sobem com a distância ao centro.
                if (d >= 22 && d < 27) {
                    // The cast applies to the floored value before the integer division, so
                    // heights run 1 to 3: d = 22.0 gives 1 + 0 / 2 = 1, d = 24.3 gives 1 + 2 / 2 =
                    // 2, d = 26.9 gives 1 + 4 / 2 = 3.
                    int alto = 1 + ((int) Math.floor(d - 22) / 2);
                    for (int k = 0; k < alto; k++) {
                        poe(l, new BlockPos(x, y + k, z), Blocks.f_50069_.m_49966_());
                    }
                }
            }
        }
    }

    /**
     * Each recorded position is written back once, so the order of the HashMap does not matter;
     * clearing leaves an empty record for the next test.
     */
    private static void desfaz(ServerLevel l) {
        for (Map.Entry<BlockPos, BlockState> e : TROCADOS.entrySet()) {
            l.m_7731_(e.getKey(), e.getValue(), 2);
        }
        TROCADOS.clear();
    }

    @GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p3a", timeoutTicks = 4000)
    public static void p3_trintaJogadoresEmTerrenoComDesnivel(GameTestHelper h) {
        GalacticHf14Teste.preparar(h);
        ServerLevel l = h.m_177100_();
        Vec3 c = GalacticHf14Teste.centro(h);
        terreno(l, c);

        List<ServerPlayer> ps = new ArrayList<>();
        // Grade de 6 por 5, com dois blocos entre cada jogador.
        for (int i = 0; i < 30; i++) {
            // Offsets x = 2 + (i % 6) * 2 and z = 2 + (i / 6) * 2: player 13 starts at (4, 6). The
            // far corner (12, 10) is about 15.6 blocks out, so some starting spots fall on the
            // moat band.
            ps.add(GalacticHf14Teste.jogador(h, "Hf14F" + i, c.m_82520_(2 + (i % 6) * 2, 0.0, 2 + (i / 6) * 2)));
        }

        // A one-element array lets the later lambdas read the invasion the first step creates,
        // since captured locals must be effectively final.
        GalacticInvasion[] inv = new GalacticInvasion[1];
        h.m_177425_()
                .m_177562_(() -> inv[0] = GalacticHf14Teste.iniciar(h, GalacticHf14Teste.definicao("hf14_p3a", 2, 1, 80.0, false)))
                .m_177552_(() -> h.m_246336_(inv[0].phase() != GalacticInvasion.Phase.PREPARE, "a espera ainda não acabou"))
                .m_177544_(5)
                .m_177562_(() -> {
                    double max = 0;
                    double sep = Double.MAX_VALUE;
                    int emCena = 0;
                    Vec3 centro = null;
                    for (ServerPlayer p : ps) {
                        if (GalacticCinematicService.busy(p)) emCena++;
                    }
                    LOG.info("[HF14-P3] fase={} perto={} em cena={}", inv[0].phase(), inv[0].nearby().size(), emCena);
                    centro = inv[0].center();
                    for (int i = 0; i < ps.size(); i++) {
                        ServerPlayer p = ps.get(i);
                        // max is the farthest horizontal distance from the invasion center, and
                        // sep is the smallest horizontal gap over every unordered pair, 435 pairs
                        // for 30 players; heights are ignored.
                        max = Math.max(max, Math.hypot(p.m_20185_() - centro.f_82479_, p.m_20189_() - centro.f_82481_));
                        for (int j = i + 1; j < ps.size(); j++) {
                            sep = Math.min(sep, Math.hypot(p.m_20185_() - ps.get(j).m_20185_(), p.m_20189_() - ps.get(j).m_20189_()));
                        }
                    }
                    LOG.info("[HF14-P3] 30 jogadores: em cena={} distancia max={} separacao min={}",
                            emCena, String.format("%.1f", max), String.format("%.2f", sep));
                    // Counts and distances are logged before these checks, so a failing run still
                    // leaves the measured values in the log.
                    h.m_246336_(emCena == 30, "só " + emCena + " na cena");
                    h.m_246336_(max <= 32.5, "formação longe demais: " + max);
                    h.m_246336_(sep >= 1.9, "formação sobreposta: " + sep);

                    // Nenhum ficou na água, soterrado ou no ar.
                    int i = 0;
                    for (ServerPlayer p : ps) {
                        if (i++ < 7) continue; // os sete primeiros ficam de fora
                        // Adding 0.1 to the feet height picks the block the player stands in even
                        // when the y position sits just under a whole number; the block below it
                        // is the one checked for ground.
                        BlockPos pe = BlockPos.m_274561_(p.m_20185_(), p.m_20186_() + 0.1, p.m_20189_());
                        // Fluid in either the feet block or the block under it fails the check, so
                        // a player standing on the moat is caught too.
                        h.m_246336_(l.m_6425_(pe).m_76178_() && l.m_6425_(pe.m_7495_()).m_76178_(),
                                p.m_36316_().getName() + " na água em " + pe);
                        // The 0.01 margin on the box check keeps a player merely touching the
                        // floor or a wall from counting as buried.
                        h.m_246336_(l.m_45772_(p.m_20191_().m_82406_(0.01)),
                                p.m_36316_().getName() + " soterrado em " + pe);
                        // Tem de haver chão debaixo dos pés.
                        h.m_246336_(!l.m_8055_(pe.m_7495_()).m_60795_(),
                                p.m_36316_().getName() + " no ar em " + pe);
                    }
                    GalacticHf14Teste.limpar(h);
                    desfaz(l);
                })
                .m_177543_();
    }

    @GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p3d", timeoutTicks = 4000)
    public static void p3_semChaoSeguroFicaOndeEsta(GameTestHelper h) {
        GalacticHf14Teste.preparar(h);
        ServerLevel l = h.m_177100_();
        Vec3 c = GalacticHf14Teste.centro(h);
        terreno(l, c);
        // Tira o chão seguro: ar por cima e água por baixo em toda a área.
        int cx = (int) Math.floor(c.f_82479_);
        int cz = (int) Math.floor(c.f_82481_);
        int y = (int) Math.floor(c.f_82480_);
        // Six cleared layers cover the 5-high walls and steps of at most 3, and y - 1 becomes
        // water over the whole square; poe keeps the states recorded before terreno ran.
        for (int dx = -38; dx <= 38; dx++) {
            for (int dz = -38; dz <= 38; dz++) {
                for (int k = 0; k < 6; k++) {
                    poe(l, new BlockPos(cx + dx, y + k, cz + dz), Blocks.f_50016_.m_49966_());
                }
                poe(l, new BlockPos(cx + dx, y - 1, cz + dz), Blocks.f_49990_.m_49966_());
            }
        }
        List<ServerPlayer> ps = new ArrayList<>();
        // Seven players stand in a row at x offsets 1.0 to 4.0 in steps of 0.5. Players 7 to 9 go
        // to x offsets 32 to 34 at z 10, about 33.5 to 35.4 blocks out, beyond the step ring.
        for (int i = 0; i < 7; i++) ps.add(GalacticHf14Teste.jogador(h, "Hf14P" + i, c.m_82520_(1.0 + i * 0.5, 0.0, 1.0)));
        for (int i = 7; i < 10; i++) ps.add(GalacticHf14Teste.jogador(h, "Hf14P" + i, c.m_82520_(25 + i, 0.0, 10.0)));

        GalacticInvasion[] inv = new GalacticInvasion[1];
        Vec3[] antes = new Vec3[10];
        h.m_177425_()
                .m_177562_(() -> {
                    // Positions are captured in the step that starts the invasion, not at spawn,
                    // so only movement after this point counts.
                    for (int i = 0; i < 10; i++) antes[i] = ps.get(i).m_20182_();
                    inv[0] = GalacticHf14Teste.iniciar(h, GalacticHf14Teste.definicao("hf14_p3d", 1, 1, 80.0, false));
                })
                .m_177552_(() -> h.m_246336_(inv[0].phase() != GalacticInvasion.Phase.PREPARE, "a espera ainda não acabou"))
                .m_177544_(3)
                .m_177562_(() -> {
                    for (ServerPlayer p : ps) {
                        h.m_246336_(GalacticCinematicService.busy(p), p.m_36316_().getName() + " fora da cena");
                    }
                    for (int i = 7; i < 10; i++) {
                        // Players 7 to 9 must stay within 0.01 blocks of where they were; the
                        // first seven are only checked for being in the cinematic.
                        h.m_246336_(ps.get(i).m_20182_().m_82554_(antes[i]) < 0.01,
                                ps.get(i).m_36316_().getName() + " foi teleportado para a água: " + ps.get(i).m_20182_());
                    }
                    GalacticHf14Teste.limpar(h);
                    desfaz(l);
                })
                .m_177543_();
    }

    // =========================================================================
    // Formação de sete jogadores, com a chave ligada e desligada.
    // =========================================================================

    @GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p3b", timeoutTicks = 4000)
    public static void p3_seteJogadoresChaveLigada(GameTestHelper h) {
        sete(h, "hf14_p3b", false);
    }

    @GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p3c", timeoutTicks = 4000)
    public static void p3_seteJogadoresChaveDesligada(GameTestHelper h) {
        sete(h, "hf14_p3c", true);
    }

    /**
     * Shared body of the two seven-player tests: when desligada is true, the setting named
     * "formacao" is turned off before the ground is drawn. Both variants are held to the same
     * expected distances.
     */
    private static void sete(GameTestHelper h, String id, boolean desligada) {
        GalacticHf14Teste.preparar(h);
        if (desligada) GalacticHf14Teste.desligar("formacao");
        Vec3 c = GalacticHf14Teste.centro(h);
        terreno(h.m_177100_(), c);

        List<ServerPlayer> ps = new ArrayList<>();
        for (int i = 0; i < 7; i++) ps.add(GalacticHf14Teste.jogador(h, "Hf14S" + i, c.m_82520_(2 + i, 0.0, 3.0)));

        GalacticInvasion[] inv = new GalacticInvasion[1];
        h.m_177425_()
                .m_177562_(() -> inv[0] = GalacticHf14Teste.iniciar(h, GalacticHf14Teste.definicao(id, 1, 1, 40.0, false)))
                .m_177552_(() -> h.m_246336_(inv[0].phase() != GalacticInvasion.Phase.PREPARE, "a espera ainda não acabou"))
                .m_177544_(3)
                .m_177562_(() -> {
                    // Offsets are measured from the invasion center, which is not necessarily the
                    // test center used for spawning.
                    Vec3 o = inv[0].center();
                    double[][] lugares = new double[7][2];
                    for (int i = 0; i < 7; i++) {
                        lugares[i][0] = ps.get(i).m_20185_() - o.f_82479_;
                        lugares[i][1] = ps.get(i).m_20189_() - o.f_82481_;
                    }
                    // Distâncias esperadas: pontos da parábola z = -0.06x² nos
                    // raios dados, comparados às medidas depois de ordenados.
                    {
                        double[] esperado = {0.0, 2.5, 2.5, 5.0, 5.0, 7.5, 7.5};
                        double[] d = new double[7];
                        for (int i = 0; i < 7; i++) {
                            double x = esperado[i];
                            // x = 2.5 gives the point (2.5, -0.375), distance about 2.528; x = 5
                            // gives about 5.220 and x = 7.5 about 8.224. Each nonzero radius
                            // appears twice, as two mirrored spots share one distance.
                            d[i] = Math.hypot(x, -0.06 * x * x);
                        }
                        double[] medido = new double[7];
                        for (int i = 0; i < 7; i++) medido[i] = Math.hypot(lugares[i][0], lugares[i][1]);
                        // Sorting both arrays pairs distances by rank, so the check ignores which
                        // player took which spot and on which side of the center; the expected
                        // list is already ascending.
                        Arrays.sort(medido);
                        Arrays.sort(d);
                        for (int i = 0; i < 7; i++) {
                            // Each ranked distance must match within 0.001 blocks.
                            h.m_246336_(Math.abs(medido[i] - d[i]) < 0.001,
                                    "lugar " + i + ": " + medido[i] + " != " + d[i]);
                        }
                        LOG.info("[HF14-P3] 7 jogadores (chave {}): distancias={}",
                                desligada ? "desligada" : "ligada", Arrays.toString(medido));
                    }
                    GalacticHf14Teste.limpar(h);
                    desfaz(h.m_177100_());
                })
                .m_177543_();
    }
}
