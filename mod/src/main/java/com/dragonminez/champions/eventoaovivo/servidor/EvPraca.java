package com.dragonminez.champions.eventoaovivo.servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarvedPumpkinBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A <b>Praça das Lanternas provisória</b> na dimensão do evento: montada a partir da planta em JSON
 * ({@link #BUILD}) ou, se a planta não abrir, como um disco simples de piso com postes e lanternas.
 *
 * <p>Idempotente por versão ({@code EvDados.pracaVersao}): re-rodar sem forçar não faz nada. Os blocos
 * entram com a flag 18 (sem atualizar vizinhos) e com o chão em {@link #CHAO_Y}.
 */
public final class EvPraca {

    /** Versão da praça. Se {@link EvDados#pracaVersao} for menor, a praça é gerada de novo. */
    public static final int VERSAO = 2;

    /** Nível do chão da praça. */
    public static final int CHAO_Y = 63;

    /** Raio dos postes do disco provisório (o disco em si tem {@code RAIO + 4}). */
    public static final int RAIO = 18;

    /** Raio da ILHA: a borda da construção, onde fica a mureta. */
    public static final int ILHA = 35;

    /** Spawn do palco: o centro da praça. */
    public static final double X = 0.5;
    /**
     * The centre block is x 0, z 1600; the extra 0.5 places spawns in the middle of that block.
     */
    public static final double Z = 1_600 + 0.5;
    public static final float YAW = 180f;

    private EvPraca() {
    }

    /** O destino que esta praça ocupa: o centro, um bloco acima do chão. */
    public static EvConfig.Destino destino() {
        // The destination stands on the floor, at y 64.
        return new EvConfig.Destino(EvDimensao.CHAVE.m_135782_().toString(),
                X, CHAO_Y + 1, Z, YAW, 0f);
    }

    /** A dimensão é conhecida e a praça dessa versão foi gerada lá? */
    public static boolean pronta(MinecraftServer servidor) {
        ServerLevel nivel = EvDimensao.nivel(servidor);
        return nivel != null && EvDados.de(servidor).pracaVersao >= VERSAO;
    }

    /** Gera a praça (idempotente pela versão). Retorna a contagem de blocos postos, {@code 0} se já não havia o que fazer, ou {@code -1} se a dimensão não existir. */
    public static int gerar(MinecraftServer servidor, boolean forcar) {
        ServerLevel nivel = EvDimensao.nivel(servidor);
        if (nivel == null) return -1;
        EvDados dados = EvDados.de(servidor);
        // Forcing skips only the version check, so a forced run rebuilds over whatever is already
        // there.
        if (!forcar && dados.pracaVersao >= VERSAO) return 0;

        // Example: floor(0.5) = 0 and floor(1600.5) = 1600, so cx = 0 and cz = 1600.
        int cx = (int) Math.floor(X), cz = (int) Math.floor(Z);
        // Carrega os chunks da área da praça antes de construir.
        for (int dx = -39; dx <= 39; dx += 16)
            for (int dz = -39; dz <= 39; dz += 16)
                nivel.m_6325_((cx + dx) >> 4, (cz + dz) >> 4);
        // The step-16 loop stops at +25, so the chunk at the +39 corner (ILHA + 4) is requested
        // separately here.
        nivel.m_6325_((cx + ILHA + 4) >> 4, (cz + ILHA + 4) >> 4);

        int postos;
        try {
            // Parse and palette failures throw before anything is placed. A bad entry in blocos
            // throws after the clearing, so the disc is then built over partly changed terrain.
            postos = construir(nivel, cx, cz);
        } catch (RuntimeException erro) {
            // Se a planta falhar, fica o disco provisório; a causa vai pro log.
            EvLog.aviso("a build da praça não abriu ({}): fica o disco provisório", erro.toString());
            postos = disco(nivel, cx, cz);
        }
        // The version is recorded even after the disc fallback, so a later unforced run does not
        // try the blueprint again.
        dados.pracaVersao = VERSAO;
        dados.m_77762_();
        EvLog.info("a Praça das Lanternas provisória foi gerada na dimensão do evento ({} blocos)", postos);
        return postos;
    }

    /** Planta da praça em JSON: {@code paleta} (estados de bloco), {@code blocos} ({@code [x, y, z, índice]}), e opcionalmente {@code fundo} e {@code altura}. */
    static final String BUILD = "/assets/dragonminez/evento_ao_vivo/halloween_2026/praca_lanternas.json";

    /** Monta a praça a partir da planta {@link #BUILD}; lança {@link IllegalStateException} se ela não abrir. */
    static int construir(ServerLevel nivel, int cx, int cz) {
        JsonObject plano;
        try (InputStream entrada = EvPraca.class.getResourceAsStream(BUILD)) {
            if (entrada == null) throw new IllegalStateException("sem " + BUILD);
            // A root that is not a JSON object throws here and also ends in the disc fallback.
            plano = JsonParser.parseReader(new InputStreamReader(entrada, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException erro) {
            throw new IllegalStateException(erro);
        }

        JsonArray paleta = plano.getAsJsonArray("paleta");
        JsonArray blocos = plano.getAsJsonArray("blocos");
        BlockState[] estados = new BlockState[paleta.size()];
        for (int i = 0; i < paleta.size(); i++) {
            String id = paleta.get(i).getAsString();
            try {
                estados[i] = BlockStateParser.m_245437_(BuiltInRegistries.f_256975_.m_255303_(), id, false).f_234748_();
            } catch (Exception erro) {
                // Only the message is kept, so the log names the failing palette id.
                throw new IllegalStateException("bloco " + id + ": " + erro.getMessage());
            }
        }

        // With the defaults, the clearing runs from y 45 (63 - 16 - 2) up to y 77 (63 + 9 + 5).
        int fundo = plano.has("fundo") ? plano.get("fundo").getAsInt() : -16;
        int alto = plano.has("altura") ? plano.get("altura").getAsInt() : 9;
        int postos = 0;

        // Limpa o terreno num cilindro de raio 38, do fundo da planta até um pouco acima da altura dela.
        final int INV_M = 38;
        BlockState arTodo = Blocks.f_50016_.m_49966_();
        for (int lx = -INV_M; lx <= INV_M; lx++)
            for (int lz = -INV_M; lz <= INV_M; lz++) {
                // Only columns within distance 38 of the centre are cleared, leaving the corners
                // of the square untouched.
                if (lx * lx + lz * lz > INV_M * INV_M) continue;
                for (int dy = CHAO_Y + fundo - 2; dy <= CHAO_Y + alto + 5; dy++) {
                    BlockPos p = new BlockPos(cx + lx, dy, cz + lz);
                    // Cleared blocks count toward the total, so the result is more than the
                    // blueprint's own size.
                    if (!nivel.m_8055_(p).m_60795_()) { nivel.m_7731_(p, arTodo, 18); postos++; }
                }
            }

        // Põe os blocos da planta de baixo pra cima (ordenados pelo y).
        List<int[]> ordem = new ArrayList<>(blocos.size());
        for (JsonElement item : blocos) {
            JsonArray b = item.getAsJsonArray();
            ordem.add(new int[]{b.get(0).getAsInt(), b.get(1).getAsInt(), b.get(2).getAsInt(), b.get(3).getAsInt()});
        }
        // The sort is stable, so entries on the same y keep file order, and a later duplicate
        // position overwrites an earlier one.
        ordem.sort(Comparator.comparingInt(b -> b[1]));
        for (int[] b : ordem) {
            // x and z are relative to the centre, and y is relative to CHAO_Y.
            BlockPos pos = new BlockPos(cx + b[0], CHAO_Y + b[1], cz + b[2]);
            // An index outside the palette throws here, after the clearing has already happened.
            postos += por(nivel, pos, estados[b[3]]);
        }

        // Mureta na borda da ilha (raio 33.5 a 35.5, 4 de altura), só onde ainda for ar.
        for (int lx = -35; lx <= 35; lx++)
            for (int lz = -35; lz <= 35; lz++) {
                double r = Math.sqrt(lx * lx + lz * lz);
                // Example: (35, 0) gives 35 and (25, 25) gives about 35.36, both in the wall; (26,
                // 26) gives about 36.8 and is skipped.
                if (r < 33.5 || r > 35.5) continue;
                for (int dy = 1; dy <= 4; dy++) {
                    BlockPos p = new BlockPos(cx + lx, CHAO_Y + dy, cz + lz);
                    // Blueprint blocks already on the rim are kept; the wall only fills gaps.
                    if (nivel.m_8055_(p).m_60795_()) postos += por(nivel, p, Blocks.f_50375_.m_49966_());
                }
            }
        return postos;
    }

    /** Disco provisório: piso com anéis, mureta em volta, obelisco central, postes com abóbora e lanterna, e abóboras no chão. */
    static int disco(ServerLevel nivel, int cx, int cz) {
        int postos = 0;
        // r = 22. The floor reaches distance 22.5, and the ring out to 25.5 holds the wall.
        int r = RAIO + 4;
        for (int dx = -(r + 3); dx <= r + 3; dx++) {
            for (int dz = -(r + 3); dz <= r + 3; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > r + 3.5) continue;
                BlockPos chao = new BlockPos(cx + dx, CHAO_Y, cz + dz);
                if (d <= r + 0.5) {
                    BlockState piso;
                    if (d < 3.5) piso = Blocks.f_50737_.m_49966_();                                // centro
                    else if (d >= 6.0 && d < 7.0) piso = Blocks.f_50706_.m_49966_();              // anel interno
                    else if (d >= 13.0 && d < 14.0) piso = Blocks.f_50136_.m_49966_();            // anel externo
                    else piso = ((Math.floorMod(dx + dz, 2) == 0) ? Blocks.f_50735_ : Blocks.f_152559_).m_49966_();
                    postos += por(nivel, chao, piso);
                    postos += por(nivel, chao.m_7495_(), Blocks.f_50730_.m_49966_());
                    if (d > r - 6) postos += por(nivel, chao.m_6625_(2), Blocks.f_50730_.m_49966_()); // segunda camada perto da borda
                    // Skipping |dx| or |dz| up to 2 leaves a 5-wide opening in the edge row on
                    // each axis.
                    if (d > r - 0.5 && Math.abs(dx) > 2 && Math.abs(dz) > 2) postos += por(nivel, chao.m_7494_(), Blocks.f_50740_.m_49966_()); // borda
                } else {
                    // mureta em volta do disco
                    for (int t = 1; t <= 3; t++) postos += por(nivel, chao.m_6630_(t), Blocks.f_50375_.m_49966_());
                }
            }
        }
        // Obelisco central 3x3 com um bloco e uma lanterna por cima.
        for (int k = -1; k <= 1; k++) for (int t = -1; t <= 1; t++)
            postos += por(nivel, new BlockPos(cx + k, CHAO_Y + 1, cz + t), Blocks.f_50735_.m_49966_());
        postos += por(nivel, new BlockPos(cx, CHAO_Y + 2, cz), Blocks.f_50737_.m_49966_());
        postos += por(nivel, new BlockPos(cx, CHAO_Y + 3, cz), Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, false));
        // Oito postes em círculo de raio RAIO: coluna de 3, abóbora entalhada e lanterna por cima.
        for (int k = 0; k < 8; k++) {
            double ang = k * Math.PI / 4;
            // Example: k = 1 gives round(18 * 0.707) = 13, so the post stands at (13, 13), about
            // 18.4 from the centre.
            int px = cx + (int) Math.round(RAIO * Math.sin(ang)), pz = cz + (int) Math.round(RAIO * Math.cos(ang));
            for (int t = 1; t <= 3; t++) postos += por(nivel, new BlockPos(px, CHAO_Y + t, pz), Blocks.f_50483_.m_49966_());
            // abóbora virada pro centro da praça
            Direction frente = Math.abs(Math.sin(ang)) > Math.abs(Math.cos(ang))
                    ? (Math.sin(ang) > 0 ? Direction.WEST : Direction.EAST)
                    : (Math.cos(ang) > 0 ? Direction.NORTH : Direction.SOUTH);
            postos += por(nivel, new BlockPos(px, CHAO_Y + 4, pz), Blocks.f_50144_.m_49966_().m_61124_(CarvedPumpkinBlock.f_51367_, frente));
            postos += por(nivel, new BlockPos(px, CHAO_Y + 5, pz), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false));
        }
        // Abóboras no chão entre os postes, no raio RAIO + 2.
        for (int k = 0; k < 8; k++) {
            // The pumpkins are offset by 22.5° so they fall halfway between posts. Example: k = 0
            // gives (8, 18).
            double ang = k * Math.PI / 4 + Math.PI / 8;
            int ax = cx + (int) Math.round((RAIO + 2) * Math.sin(ang)), az = cz + (int) Math.round((RAIO + 2) * Math.cos(ang));
            postos += por(nivel, new BlockPos(ax, CHAO_Y + 1, az), Blocks.f_50143_.m_49966_());
        }
        return postos;
    }

    /** Repõe o bloco só se for outro, e devolve 1 se mexeu (a contagem dos blocos postos). */
    static int por(ServerLevel nivel, BlockPos p, BlockState b) {
        // Block states are shared instances, so identity comparison is enough. Re-runs leave
        // unchanged blocks alone and do not count them.
        if (nivel.m_8055_(p) == b) return 0;
        nivel.m_7731_(p, b, 18);
        return 1;
    }
}
