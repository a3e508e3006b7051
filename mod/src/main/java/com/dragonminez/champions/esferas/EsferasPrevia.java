/*
 * Builds sample data on the client and pushes it into EsferasCliente through the same record types
 * the network uses, so visuals can be shown without a real summoning. queda makes a fall aimed
 * near the player, with seven ground points around them. pedra adds a timestamped stone marker.
 * radar builds one of three radar states, and menu assembles a fixed wish list, seven sphere
 * location rows and a history. Each method reads the current player or level from Minecraft, so it
 * needs a loaded world.
 */
package com.dragonminez.champions.esferas;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Prévias no cliente, sem invocação real. */
@OnlyIn(Dist.CLIENT)
public final class EsferasPrevia {
    private EsferasPrevia() {}

    /**
     * Y comes from the MOTION_BLOCKING_NO_LEAVES heightmap, the top surface at that column
     * ignoring leaves.
     */
    static BlockPos chao(int x, int z) {
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        return new BlockPos(x, world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    public static BlockPos queda(int dx, int dz, int dist, int durMs) {
        Minecraft mc = Minecraft.m_91087_();
        BlockPos me = mc.f_91074_.m_20183_();
        // The target is the player's position offset by dx and dz, snapped to the surface.
        BlockPos alvo = chao(me.m_123341_() + dx, me.m_123343_() + dz);
        List<BlockPos> racha = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // Seven points spread evenly around the player, rotated by 0.4 rad. Index 0 sits at
            // dist; the rest sit at 60 + 25·i blocks, from 85 at i=1 to 210 at i=6.
            double ang = i * Math.PI * 2.0 / 7.0 + 0.4;
            int d = i == 0 ? dist : 60 + i * 25;
            int ex = me.m_123341_() + (int) Math.round(Math.cos(ang) * d);
            int ez = me.m_123343_() + (int) Math.round(Math.sin(ang) * d);
            racha.add(chao(ex, ez));
        }
        // The record carries the level's dimension id as text, the target, the points in index
        // order and the duration in milliseconds; the return value is point 0.
        EsferasCliente.queda(new EsferasRede.Queda(
                mc.f_91073_.m_46472_().m_135782_().toString(), alvo, racha, durMs));
        return racha.get(0);
    }

    /** Uma pedra numa posição arbitrária. */
    public static void pedra(BlockPos pos) {
        // Stamped with the current time so the stone's timing starts now.
        EsferasCliente.fins.add(new EsferasCliente.Fim(pos, Util.m_137550_()));
    }

    /** @param modo 1 = radar "earth" vazio, 2 = radar vazio com tempo, outro = esferas de exemplo */
    public static void radar(int modo, List<BlockPos> reais) {
        Minecraft mc = Minecraft.m_91087_();
        BlockPos me = mc.f_91074_.m_20183_();
        // idx and tier are read as pairs by position; desloc holds five spawn offsets from the
        // player at the player's height.
        int[] idx = {1, 3, 4, 6, 7};
        int[] tier = {0, 0, 1, 2, 0};
        int[][] desloc = {{40, -30}, {-90, 60}, {-18, -25}, {300, 120}, {-420, -260}};
        List<BlockPos> spawns = new ArrayList<>();
        for (int[] d : desloc) spawns.add(me.m_7918_(d[0], 0, d[1]));

        EsferasRede.Radar r;
        // modo 2: no spheres, no spawns, a fixed time value of 20,530,000 and the flag false.
        if (modo == 2) {
            r = new EsferasRede.Radar("previa", mc.f_91073_.m_46472_().m_135782_().toString(),
                    new int[0], new int[0], List.of(), List.of(), 20_530_000L, false);
        } else {
            r = new EsferasRede.Radar("previa", mc.f_91073_.m_46472_().m_135782_().toString(),
                    idx, tier,
                    modo == 1 ? List.of() : spawns, reais, 0L, modo == 1);
        }
        // For modo 1 the record is rebuilt with id earth, keeping only the dimension, with empty
        // data and the flag true.
        if (modo == 1) r = new EsferasRede.Radar("earth",
                r.dimensao(), new int[0], new int[0], List.of(), List.of(), 0L, true);
        EsferasCliente.radar(r);
    }

    public static void evento(EsferasRede.Evento e) {
        EsferasCliente.evento(e);
    }

    /**
     * podeher is the menu's first field and also selects 21,000 versus 0 for the second.
     */
    public static void menu(boolean podeher) {
        List<EsferasRede.Desejo> desejos = new ArrayList<>();
        // Detail rows are "LABEL|value" pairs; this list is shared by several personal wishes.
        var pessoal = List.of("QUEM RECEBE|Você", "DURAÇÃO|Imediato",
                "REGRAS|Um desejo por invocação. Não pode ser desfeito.");
        // Fields in order: id, scope (personal, clan or world), title, description, icon texture,
        // availability flag, the text shown when unavailable, then detail rows. Only rebirth and
        // dragon_shield set the flag false, and only they carry a non-empty text.
        desejos.add(new EsferasRede.Desejo("fortune", "personal",
                "Fortuna do Dragão", "250.000 Zeni + 1.000 Essências",
                "championscore:textures/legacy/necrotempus/textures/iconzeni.png",
                true, "", pessoal));
        desejos.add(new EsferasRede.Desejo("potential", "personal",
                "Potencial Ilimitado", "+20% TP de treino • 120 min de atividade / 72h",
                "dragonminez:textures/item/champions/attributes_item.png",
                true, "", List.of("QUEM RECEBE|Você", "DURAÇÃO|2 h",
                "REGRAS|Um desejo por invocação. Não pode ser desfeito.")));
        desejos.add(new EsferasRede.Desejo("pure_heart", "personal",
                "Coração Puro", "Faísca dourada permanente ao seu redor (/esferas aura). Sem bônus de combate.",
                "championscore:textures/legacy/necrotempus/textures/iconestrelaespecial.png",
                true, "", pessoal));
        desejos.add(new EsferasRede.Desejo("rebirth", "personal",
                "Renascer sem perder progresso",
                "Escolha raça e aparência novamente. Atributos, TP, skills e sagas são preservados.",
                "dragonminez:textures/item/champions/attributes_item.png", false,
                "Volte à forma base e encerre o combate/fusão antes de pedir este desejo.", pessoal));
        desejos.add(new EsferasRede.Desejo("redistribution", "personal",
                "Realocar atributos",
                "Devolve pontos investidos para redistribuir. Não consome nem devolve TP.",
                "dragonminez:textures/item/champions/attributes_item.png", true, "", pessoal));
        desejos.add(new EsferasRede.Desejo("soul_gift", "personal",
                "Uma alma aleatória",
                "Receba uma alma do catálogo de qualquer tier, sorteada entre as almas disponíveis.",
                "dragonminez:textures/item/champions/gift01.png", true, "", pessoal));
        desejos.add(new EsferasRede.Desejo("weapon_keys", "personal",
                "10 chaves de armas",
                "Cada chave tem seu tier sorteado separadamente. Retire na caixa de recompensas.",
                "dragonminez:textures/item/champions/gift01.png", true, "", pessoal));
        desejos.add(new EsferasRede.Desejo("soul_keys", "personal",
                "10 chaves de almas",
                "Cada chave tem sua maestria sorteada separadamente. Retire na caixa de recompensas.",
                "dragonminez:textures/item/champions/gift01.png", true, "", pessoal));
        // Clan rows shared by prosperity; the other clan wishes build their own lists with
        // different durations.
        var cla = List.of("QUEM RECEBE|Você e o seu clã", "DURAÇÃO|24 h",
                "REGRAS|Só quem tem permissão no clã pode pedir. Não pode ser desfeito.");
        desejos.add(new EsferasRede.Desejo("prosperity", "clan",
                "Prosperidade do Clã", "Os Base Cores do clã gastam 25% menos energia por 24 h (os que já existem)",
                "dragonminez:textures/item/champions/green_whole_crystal.png",
                true, "", cla));
        desejos.add(new EsferasRede.Desejo("dragon_shield", "clan",
                "Escudo do Dragão", "Nenhum clã pode declarar siege contra vocês por 12h.",
                "dragonminez:textures/item/champions/green_whole_crystal.png",
                false, "Sem permissão para escolher um desejo de clã.",
                List.of("QUEM RECEBE|Você e o seu clã", "DURAÇÃO|12 h",
                        "REGRAS|Só quem tem permissão no clã pode pedir. Não pode ser desfeito.")));
        desejos.add(new EsferasRede.Desejo("treasures", "world",
                "Tesouros de Shenlong",
                "6 tesouros disputáveis pelo mundo • 100.000 Zeni + 250 Essências cada • 120 min",
                "dragonminez:textures/item/champions/gift01.png", true, "",
                List.of("QUEM RECEBE|O mundo inteiro disputa", "DURAÇÃO|2 h",
                        "REGRAS|Um evento mundial por vez. Todos podem disputar.")));
        desejos.add(new EsferasRede.Desejo("clan_fury", "clan",
                "Fúria do Clã", "+20% de TP de todas as fontes para os membros do seu clã por 2 h",
                "dragonminez:textures/item/champions/attributes_item.png",
                true, "", List.of("QUEM RECEBE|Você e o seu clã", "DURAÇÃO|2 h",
                        "REGRAS|Só quem tem permissão no clã pode pedir. Não pode ser desfeito.")));
        desejos.add(new EsferasRede.Desejo("shenlong_hunt", "world",
                "Caçada de Shenlong",
                "Um Cristal de Shenlong cai no mapa por 20 min. Quem o segurar 3 min seguidos leva 500.000 Zeni + 3.000 Essências. Seu clã sabe onde 1 min antes.",
                "championscore:textures/legacy/necrotempus/textures/iconestrelaespecial.png",
                true, "", List.of("QUEM RECEBE|O mundo inteiro disputa", "DURAÇÃO|20 min",
                        "REGRAS|Um evento mundial por vez. Todos podem disputar.")));
        desejos.add(new EsferasRede.Desejo("world_challenge", "world",
                "Invocar um Boss Mundial",
                "Inicia uma disputa pública no SMP, com avisos e recompensas do evento mundial.",
                "championscore:textures/legacy/necrotempus/textures/bossicon.png",
                true, "", List.of("QUEM RECEBE|O mundo inteiro disputa", "DURAÇÃO|Imediato",
                        "REGRAS|Um evento mundial por vez. Todos podem disputar.")));

        List<EsferasRede.Linha> linhas = new ArrayList<>();
        // onde and tipos pair up by index, seven each; the loop numbers the rows 1 to 7.
        var onde = new String[]{"no chão, a 350 m do santuário", "com Viajante_12",
                "no chão, a 900 m do santuário", "com Viajante_12",
                "no chão, a 1200 m do santuário", "guardada num baú", "com Viajante_12"};
        var tipos = new String[]{"ground", "carried", "ground", "carried", "ground", "container", "carried"};
        for (int i = 0; i < 7; i++) linhas.add(new EsferasRede.Linha(i + 1, tipos[i], onde[i]));

        // Each entry holds three pipe-separated fields: time, player and wish title.
        List<String> historico = List.of(
                "04/11 20:41 | Guerreiro_08 | Fortuna do Drag\u00E3o",
                "03/11 21:12 | Andarilho_3 | Escudo do Drag\u00E3o",
                "02/11 20:30 | Mercador_5 | Tesouros de Shenlong");
        EsferasCliente.menu(new EsferasRede.Menu(podeher, podeher ? 21_000 : 0,
                desejos, linhas, 0L, historico));
    }
}
