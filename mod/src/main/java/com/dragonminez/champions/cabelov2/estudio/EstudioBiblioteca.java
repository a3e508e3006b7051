/*
 * Builds the studio's list of hair choices in three groups and turns each one into a project code
 * on demand. Presets come from the V7 table through CabeloV2Ponte.idUpstream, classics are game
 * presets whose look differs from that V7 entry or that have none, and the player's own entries
 * are .dmzc files in one config folder. Each Item holds a Supplier, so codes are generated and
 * files read only when the supplier is called. salvar writes new files into the same folder that
 * meus lists.
 */
package com.dragonminez.champions.cabelov2.estudio;

import com.dragonminez.champions.cabelov2.CabeloCodigos;
import com.dragonminez.champions.cabelov2.CabeloV2Ponte;
import com.dragonminez.champions.cabelov2.modelo.HairPresets;
import com.dragonminez.champions.cabelov2.modelo.HairStyleSlot;
import com.dragonminez.champions.cabelov2.projeto.CabeloProjeto;
import com.dragonminez.champions.cabelov2.projeto.Conversor;
import com.dragonminez.champions.cabelov2.projeto.ProjetoCodigo;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** Biblioteca do estúdio: presets, clássicos do jogo e cabelos salvos pelo jogador. */
public final class EstudioBiblioteca {

    /**
     * Cache filled by classicos(); null until the first call and then reused for the rest of the
     * run.
     */
    private static List<Integer> classicos;

    private EstudioBiblioteca() {}

    public enum Grupo { PRESETS, CLASSICOS, MEUS }

    public record Item(Grupo grupo, Component nome, Supplier<String> codigo) {}

    public static List<Item> itens() {
        List<Item> out = new ArrayList<>();
        // Ids 1 to 29 are checked; an id whose upstream id has no V7 preset is left out here and
        // may appear as a classic instead.
        for (int id = 1; id <= 29; id++) {
            int up = CabeloV2Ponte.idUpstream(id);
            if (HairPresets.exists(up)) {
                // Copied to a final local so the lambda captures this id rather than the loop
                // variable.
                final int nosso = id;
                out.add(new Item(Grupo.PRESETS,
                        Component.m_237110_("gui.dragonminez.estudio.preset", nosso),
                        () -> preset(nosso)));
            }
        }
        // clássicos: presets do jogo que diferem do preset V7 correspondente
        for (int id : classicos()) {
            out.add(new Item(Grupo.CLASSICOS,
                    Component.m_237110_("gui.dragonminez.estudio.preset_classico", id),
                    () -> classico(id)));
        }
        for (Path f : meus()) {
            // The display name is the file name without its .dmzc ending, e.g. "goku_2.dmzc" shows
            // as "goku_2".
            String n = f.getFileName().toString().replaceAll("\\.dmzc$", "");
            out.add(new Item(Grupo.MEUS, Component.m_237113_(n), () -> {
                // Read only when the item is picked; a missing or unreadable file yields an empty
                // string instead of an exception.
                try { return Files.readString(f).trim(); } catch (Exception e) { return ""; }
            }));
        }
        return out;
    }

    /** calculado uma vez e guardado. */
    static synchronized List<Integer> classicos() {
        // Synchronized, so concurrent first callers build the list only once.
        if (classicos != null) return classicos;
        List<Integer> out = new ArrayList<>();
        for (int id = 1; id <= 29; id++) {
            if (!HairManager.isPresetId(id)) continue;
            // Any runtime error while loading or comparing an id silently drops that id from the
            // list.
            try {
                int up = CabeloV2Ponte.idUpstream(id);
                if (!HairPresets.exists(up)) {
                    // sem preset V7 correspondente: entra como clássico
                    out.add(id);
                    continue;
                }
                var v = new CustomHair[]{
                        HairManager.getPresetHair(id, null), HairManager.getPresetHairSSJ(id, null),
                        HairManager.getPresetHairSSJ2(id, null), HairManager.getPresetHairSSJ3(id, null)};
                var ss = new HairStyleSlot[]{
                        HairStyleSlot.BASE,
                        HairStyleSlot.SSJ,
                        HairStyleSlot.SSJ2,
                        HairStyleSlot.SSJ3};
                boolean igual = true;
                // Slots are compared in order and the loop stops at the first mismatch; a slot the
                // game leaves null counts as equal, so a preset whose only defined slot matches V7
                // is not a classic.
                for (int i = 0; i < 4 && igual; i++) {
                    igual = v[i] == null
                            || mesmo(CabeloCodigos.deV5(v[i]), HairPresets.get(up, ss[i]));
                }
                if (!igual) out.add(id);
            } catch (RuntimeException ignorado) {
            }
        }
        classicos = out;
        return out;
    }

    /** compara os dois cabelos pelo NBT salvo, ignorando as chaves "n" e "gc". */
    private static boolean mesmo(com.dragonminez.champions.cabelov2.modelo.CustomHair a,
                                 com.dragonminez.champions.cabelov2.modelo.CustomHair b) {
        CompoundTag ta = a.save(), tb = b.save();
        ta.m_128473_("n"); tb.m_128473_("n");
        ta.m_128473_("gc"); tb.m_128473_("gc");
        return ta.equals(tb);
    }

    /** gera o código de projeto do preset clássico do jogo. */
    static String classico(int id) {
        var v = new CustomHair[]{
                HairManager.getPresetHair(id, null), HairManager.getPresetHairSSJ(id, null),
                HairManager.getPresetHairSSJ2(id, null), HairManager.getPresetHairSSJ3(id, null)};
        EnumMap<HairStyleSlot,
                com.dragonminez.champions.cabelov2.modelo.CustomHair> m =
                new EnumMap<>(HairStyleSlot.class);
        var ss = new HairStyleSlot[]{
                HairStyleSlot.BASE,
                HairStyleSlot.SSJ,
                HairStyleSlot.SSJ2,
                HairStyleSlot.SSJ3};
        // Null game slots stay out of the map, so the converted project only holds the forms the
        // game defines.
        for (int i = 0; i < 4; i++) if (v[i] != null) {
            m.put(ss[i], CabeloCodigos.deV5(v[i]));
        }
        CabeloProjeto p = Conversor.deV7(m);
        p.nome = "Preset " + id;
        return ProjetoCodigo.gerar(p);
    }

    /** gera o código de projeto do preset V7 pelo id upstream. */
    static String preset(int nosso) {
        EnumMap<HairStyleSlot,
                com.dragonminez.champions.cabelov2.modelo.CustomHair> m =
                new EnumMap<>(HairStyleSlot.class);
        int up = CabeloV2Ponte.idUpstream(nosso);
        for (HairStyleSlot s : HairStyleSlot.values()) {
            // Every HairStyleSlot value is filled, unlike classico, which only has the four slots
            // the game provides.
            m.put(s, HairPresets.get(up, s).copy());
        }
        CabeloProjeto p = Conversor.deV7(m);
        p.nome = "Preset " + nosso;
        return ProjetoCodigo.gerar(p);
    }

    static Path pasta() {
        // Resolved from the client's game directory on each call; meus and salvar share this
        // folder.
        return Minecraft.m_91087_().f_91069_.toPath().resolve("config/dragonminez/cabelos");
    }

    static List<Path> meus() {
        List<Path> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(pasta())) {
            // Only .dmzc files are kept, sorted by path and capped at 200; a missing folder or a
            // listing error gives an empty list.
            s.filter(p -> p.toString().endsWith(".dmzc")).sorted().limit(200).forEach(out::add);
        } catch (Exception ignorado) {
        }
        return out;
    }

    /** salva o código num .dmzc novo e devolve o nome do arquivo, ou null se falhar. */
    public static String salvar(String nome, String codigo) {
        try {
            // mantém só [a-z0-9à-ú _-] e troca espaço por _
            String limpo = nome.toLowerCase(Locale.ROOT)
                    .replaceAll("[^a-z0-9à-ú _-]", "").trim().replace(' ', '_');
            // When nothing survives the filter, e.g. a name made only of symbols, the base name
            // falls back to "cabelo".
            if (limpo.isEmpty()) limpo = "cabelo";
            Files.createDirectories(pasta());
            Path f = pasta().resolve(limpo + ".dmzc");
            int i = 2;
            while (Files.exists(f) && i < 1000) f = pasta().resolve(limpo + "_" + (i++) + ".dmzc");
            Files.writeString(f, codigo, StandardCharsets.UTF_8);
            return f.getFileName().toString();
        } catch (Exception e) {
            // Any failure, including a null name or a write error, returns null instead of
            // throwing.
            return null;
        }
    }
}
