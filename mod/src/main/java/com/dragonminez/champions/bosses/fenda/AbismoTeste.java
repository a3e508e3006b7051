/*
 * Provides a test mode for the abyss room: it either stamps a flat disk of one block type under
 * the map anchor, or pastes a schematic into the room level a slice at a time across server ticks.
 * `passo` is meant to be called every tick. With `discoDeTeste` set, it only builds the disk.
 * Otherwise the first call opens the schematic through `abrir`, and later calls resume writing
 * sections until the paste finishes or fails. All progress lives in static fields: palette,
 * section list, section and cell cursors, counters and flags. `pronta` reads that progress to
 * report completion, and `limpar` resets all of it for a fresh run.
 */
package com.dragonminez.champions.bosses.fenda;

import com.dragonminez.champions.bosses.config.BossesConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.loading.FMLPaths;

final class AbismoTeste {
    /**
     * Radius in blocks: a column is part of the disk when x² + z² ≤ 48² = 2304, so (48, 0) is
     * inside and (34, 34) (2312) is outside.
     */
    private static final int RAIO_DISCO = 48;
    private static List<BlockState> paleta;
    /**
     * Section objects read by reflection; this stays null until `abrir` succeeds, and `passo` uses
     * that null to know it must open the schematic.
     */
    private static List<Object> secoes;
    /**
     * `secao` and `celula` are resume cursors, so a tick that runs out of time continues at the
     * exact next cell on the following tick.
     */
    private static int secao;
    private static int celula;
    private static long escritos;
    private static long inicioMs;
    private static boolean terminou;
    private static boolean falhou;
    private static boolean discoFeito;
    /**
     * Last failure reason; only `abrir` sets it.
     */
    private static String motivo = "";

    private AbismoTeste() {}

    static boolean ligado() {
        return BossesConfig.logico("sala", "colarSozinho", false)
                || BossesConfig.logico("sala", "discoDeTeste", false);
    }

    /**
     * In disk mode, ready when the disk was built in this run or the block one below the anchor is
     * already the disk block, for example one left from an earlier run. In paste mode, ready only
     * after a finished paste, so a failed paste never reports ready.
     */
    static boolean pronta(MinecraftServer s) {
        if (BossesConfig.logico("sala", "discoDeTeste", false)) {
            ServerLevel lv = SalaServico.nivel(s);
            AbismoMapa.Ancora a = ancora();
            return discoFeito || (lv != null
                    && lv.m_8055_(new BlockPos(a.x(), a.y() - 1, a.z())).m_60713_(net.minecraft.world.level.block.Blocks.f_152559_));
        }
        return terminou;
    }

    private static AbismoMapa.Ancora ancora() {
        return AbismoMapa.ancoraOuPadrao();
    }

    /**
     * Tries each name first as a public field and then as a public no-argument method, returning
     * the first match; this lets a section expose its indices as either `blocos` or `indices`. If
     * no name matches, it throws `NoSuchFieldException` with all names joined by "/".
     */
    private static Object pega(Object o, String... nomes)
            throws ReflectiveOperationException {
        for (String n : nomes) {
            try {
                return o.getClass().getField(n).get(o);
            } catch (NoSuchFieldException ignorada) {
                try {
                    return o.getClass().getMethod(n).invoke(o);
                } catch (NoSuchMethodException e) {
                    // tenta o próximo nome
                }
            }
        }
        throw new NoSuchFieldException(String.join("/", nomes));
    }

    static void passo(MinecraftServer s) {
        if (BossesConfig.logico("sala", "discoDeTeste", false)) {
            if (!discoFeito) disco(s);
            return;
        }
        // Once `terminou` or `falhou` is set, every later tick stops here until `limpar`.
        if (!BossesConfig.logico("sala", "colarSozinho", false) || terminou || falhou) return;
        ServerLevel lv = SalaServico.nivel(s);
        if (lv == null) return;
        try {
            // `abrir` sets `falhou` when the schematic is missing, so it is attempted only once.
            if (secoes == null && !abrir()) return;
            // Per-tick time budget in ms from config: the default is 8 when the count checked here
            // is positive, otherwise 40. The budget is turned into a `nanoTime` deadline, for
            // example 8 ms gives now + 8,000,000 ns.
            long ate = System.nanoTime() + BossesConfig.inteiro(
                    "sala", "colarMsPorTick", s.m_6846_().m_11309_() > 0 ? 8 : 40) * 1_000_000L;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            while (secao < secoes.size()) {
                Object sc = secoes.get(secao);
                int sx = (int) pega(sc, "sx");
                int sy = (int) pega(sc, "sy");
                int sz = (int) pega(sc, "sz");
                // Each entry is an index into `paleta`; index 0 is skipped and nothing is written
                // for it.
                short[] ind = (short[]) pega(sc, "blocos", "indices");
                lv.m_6325_(sx, sz);
                // A section holds 16×16×16 = 4096 cells.
                while (celula < 4096) {
                    int c = celula++;
                    short i = ind[c];
                    if (i != 0) {
                        // Cell layout is x = c & 15, z = (c >> 4) & 15, y = c >> 8; for example c
                        // = 300 gives x = 12, z = 2, y = 1 within the section.
                        pos.m_122178_(sx * 16 + (c & 15), sy * 16 + (c >> 8),
                                sz * 16 + (c >> 4 & 15));
                        lv.m_7731_(pos, paleta.get(i), 2 | 16);
                        escritos++;
                    }
                    // The clock is read only after each full 256-cell layer. Returning here leaves
                    // `celula` pointing at the next cell, so nothing is written twice or skipped.
                    if ((c & 255) == 255 && System.nanoTime() > ate) return;
                }
                // The cursor is reset before advancing, so the next section starts at cell 0.
                celula = 0;
                secao++;
            }
            // Grava o nível depois da colagem
            lv.m_8643_(null, true, false);
            terminou = true;
            AbismoMapa.esquecerPronta();
            SalaServico.LOG.warn("[Bosses] modo de teste: mapa colado, {} blocos em {} ms",
                    escritos, System.currentTimeMillis() - inicioMs);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            falhou = true;
            SalaServico.LOG.error("[Bosses] modo de teste: colagem falhou: {}", e.toString());
        }
    }

    /**
     * Resolves the schematic under the game directory's championsbuilder/schematics folder. It
     * loads `AbismoSchem` by name and calls its static `ler` with the file and an origin equal to
     * the anchor plus `schemMin`. It then converts the palette names to block states once, up
     * front.
     */
    private static boolean abrir() throws ReflectiveOperationException {
        AbismoMapa.Dados d = AbismoMapa.dados();
        Path arq = FMLPaths.GAMEDIR.get().resolve("championsbuilder").resolve("schematics")
                .resolve(d.schem == null ? "" : d.schem);
        if (d.schem == null || d.schem.isBlank() || !Files.isRegularFile(arq)) {
            falhou = true;
            motivo = "schem ausente: " + arq;
            SalaServico.LOG.error("[Bosses] modo de teste: {}", motivo);
            return false;
        }
        AbismoMapa.Ancora a = ancora();
        Class<?> c = Class.forName("com.dragonminez.champions.bosses.fenda.AbismoSchem");
        Object mapa = c.getMethod("ler", Path.class, int.class, int.class, int.class)
                .invoke(null, arq, a.x() + d.schemMin[0], a.y() + d.schemMin[1], a.z() + d.schemMin[2]);
        @SuppressWarnings("unchecked")
        List<String> nomes = (List<String>) pega(mapa, "paleta");
        @SuppressWarnings("unchecked")
        List<Object> lista = (List<Object>) pega(mapa, "secoes");
        paleta = new ArrayList<>(nomes.size());
        // Every name yields exactly one entry, unreadable ones included, so palette indices stay
        // aligned with the section indices.
        for (String n : nomes) paleta.add(estado(n));
        secoes = lista;
        inicioMs = System.currentTimeMillis();
        SalaServico.LOG.warn("[Bosses] modo de teste: colando {} ({} seções)", d.schem, lista.size());
        return true;
    }

    /**
     * Parses block-state text; any parse failure returns the default state of `Blocks.f_50016_`
     * instead of throwing.
     */
    private static BlockState estado(String texto) {
        try {
            return BlockStateParser.m_245437_(
                    BuiltInRegistries.f_256975_.m_255303_(), texto, false).f_234748_();
        } catch (Exception e) {
            return Blocks.f_50016_.m_49966_();
        }
    }

    /**
     * Writes the whole disk in one call, one layer below the anchor, at roughly π·48², about 7,200
     * positions. It uses the same flag value 2 | 16 as the paste.
     */
    private static void disco(MinecraftServer s) {
        ServerLevel lv = SalaServico.nivel(s);
        if (lv == null) return;
        AbismoMapa.Ancora a = ancora();
        BlockState b = Blocks.f_152559_.m_49966_();
        for (int x = -RAIO_DISCO; x <= RAIO_DISCO; x++)
            for (int z = -RAIO_DISCO; z <= RAIO_DISCO; z++) {
                if (x * x + z * z > RAIO_DISCO * RAIO_DISCO) continue;
                lv.m_7731_(new BlockPos(a.x() + x, a.y() - 1, a.z() + z), b, 2 | 16);
            }
        discoFeito = true;
        AbismoMapa.esquecerPronta();
        SalaServico.LOG.warn("[Bosses] modo de teste: disco de teste em {} {} {}",
                a.x(), a.y() - 1, a.z());
    }

    /**
     * Clears the cursors and all three completion flags, so the next `passo` either rebuilds the
     * disk or reopens the schematic from cell 0.
     */
    static void limpar() {
        paleta = null;
        secoes = null;
        secao = 0;
        celula = 0;
        escritos = 0;
        terminou = false;
        falhou = false;
        discoFeito = false;
        motivo = "";
    }
}
