package com.dragonminez.client.gui.character;

import com.dragonminez.champions.forms.DemonHeadStyle;
import com.dragonminez.champions.forms.FaceOptionCatalog;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.RaceStatsConfig;
import com.dragonminez.common.network.C2S.StatsSyncC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.character.Character;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Character customization: the appearance of the character being created, after its race. The
 * rules live in {@link Regras}, shared with the creation screens that draw them.
 */
public class CharacterCustomizationScreen extends Screen {
    private final Character character;
    private final Regras rules;

    public CharacterCustomizationScreen(Character character) {
        super(Component.m_237115_("gui.dragonminez.customization.title"));
        this.character = character;
        this.rules = new Regras(this, character, false);
    }

    public Regras rules() {
        return rules;
    }

    public Character character() {
        return character;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * The customization rules: what can be chosen for the character's race (builds, tattoos,
     * face parts, head pieces and horns, colours and colour tones, class, transformation preview)
     * and the creation request. In rehearsal ({@code ensaio}) nothing is sent to the server.
     */
    public static class Regras {
        /** Builds per gender and tattoos offered. */
        public static final int BUILDS = 3;
        public static final int TATTOOS = 6;
        /** Highest native index of each face part (eyes, nose, mouth). */
        public static final int[] FACE_MAX = {5, 3, 5};
        /** Chest scale range of the female build. */
        public static final int CHEST_MIN = 15;
        public static final int CHEST_MAX = 25;
        /** Colour tones of the demon races: body, second and third colour. */
        public static final String[][] TONES = {
                {"#C8A2C8", "#6A3D9A", "#F2D7EE"}, {"#8FD46A", "#3F7F2A", "#E6F5D0"},
                {"#E07A5F", "#8C2F1B", "#F9D8CE"}, {"#7FB3D5", "#21618C", "#D6EAF8"}};

        private final Screen screen;
        private final Character c;
        private final boolean ensaio;
        private boolean waiting;
        private long requestedAt;
        private Boolean approved;
        private int formIndex;

        public Regras(Screen screen, Character c, boolean ensaio) {
            this.screen = screen;
            this.c = c;
            this.ensaio = ensaio;
        }

        private String race() {
            return c.getRaceName() == null ? "human" : c.getRaceName().toLowerCase(Locale.ROOT);
        }

        private RaceCharacterConfig config() {
            return ConfigManager.getRaceCharacter(race());
        }

        // ----- request -----

        /** Whether a creation request waits for the server's answer. */
        public boolean aguardando() {
            return waiting;
        }

        /** When the request went out (System.nanoTime). */
        public long pedidoEm() {
            return requestedAt;
        }

        /** Sends the finished appearance as the creation request (not in rehearsal). */
        public void finalizar() {
            waiting = true;
            requestedAt = System.nanoTime();
            approved = null;
            if (!ensaio) {
                NetworkHandler.sendToServer(new StatsSyncC2S(c));
            }
        }

        /** The server's answer to the request. */
        public void confirmar(boolean aprovado) {
            waiting = false;
            approved = aprovado;
        }

        public Boolean aprovado() {
            return approved;
        }

        // ----- race, class, build -----

        /** The race changed: the preview goes back to the base form and an invalid class to the first. */
        public void raca() {
            formIndex = 0;
            String[] classes = classes();
            if (classes.length > 0 && !List.of(classes).contains(c.getCharacterClass())) {
                c.setCharacterClass(classes[0]);
            }
        }

        /** The classes of the race, in config order. */
        public String[] classes() {
            RaceStatsConfig stats = ConfigManager.getRaceStats(race());
            return stats == null || stats.getAllClasses() == null ? new String[0] : stats.getAllClasses().toArray(new String[0]);
        }

        public void classe(String id) {
            if (id != null && List.of(classes()).contains(id)) {
                c.setCharacterClass(id);
            }
        }

        /** Builds for a gender. */
        public int tipos(String gender) {
            return BUILDS;
        }

        /**
         * A build by combined index: the female builds follow the male ones, so an index at or
         * past the male count picks a female build.
         */
        public void corpo(int combined) {
            int male = tipos("male");
            boolean female = combined >= male;
            c.setGender(female ? "female" : "male");
            c.setBodyType(Math.max(0, Math.min(tipos(c.getGender()) - 1, female ? combined - male : combined)));
        }

        public int tatuagens() {
            return TATTOOS;
        }

        public void tatuagem(int i) {
            c.setTattooType(Math.max(0, Math.min(TATTOOS - 1, i)));
        }

        /** Chest scale of the female build, in hundredths, clamped to its range. */
        public void peito(int value) {
            c.setBoobScale(Math.max(CHEST_MIN, Math.min(CHEST_MAX, value)) / 100.0F);
        }

        // ----- face -----

        /** The options of a face part (0 eyes, 1 nose, 2 mouth) for the race. */
        public List<FaceOptionCatalog.Option> rostos(int part) {
            return FaceOptionCatalog.options(race(), part, FACE_MAX[Math.max(0, Math.min(2, part))]);
        }

        private int nativeIndex(int part) {
            return switch (part) {
                case 1 -> c.getNoseType();
                case 2 -> c.getMouthType();
                default -> c.getEyesType();
            };
        }

        private int style(int part) {
            return c.getFaceFeatureStyle(part);
        }

        /** Position of the current option of a part, or -1. */
        public int rostoEscolhido(int part) {
            return FaceOptionCatalog.selected(rostos(part), race(), part, nativeIndex(part), style(part));
        }

        /** Chooses option i of a part. */
        public void rosto(int part, int i) {
            List<FaceOptionCatalog.Option> options = rostos(part);
            if (i < 0 || i >= options.size()) {
                return;
            }
            FaceOptionCatalog.Option o = options.get(i);
            if (o.nativeIndex() >= 0) {
                switch (part) {
                    case 1 -> c.setNoseType(o.nativeIndex());
                    case 2 -> c.setMouthType(o.nativeIndex());
                    default -> c.setEyesType(o.nativeIndex());
                }
            }
            c.setFaceFeatureStyle(part, o.style());
        }

        /** Puts option i of a part on the character for a thumbnail (the caller restores it). */
        public void rostoPrevia(int part, int i) {
            rosto(part, i);
        }

        // ----- head -----

        /** Whether the race wears hair (the others choose head pieces). */
        public boolean podeCabelo() {
            String r = race();
            return r.equals("human") || r.equals("saiyan");
        }

        /** Head pieces of the race, in config order, the bare head first. */
        public List<String> cabecaExtras() {
            List<String> out = new ArrayList<>();
            RaceCharacterConfig config = config();
            if (config != null && config.getHeadBones() != null) {
                for (String bone : config.getHeadBones()) {
                    if (bone != null && !bone.isBlank()) {
                        out.add(bone);
                    }
                }
            }
            return out;
        }

        /** Empty head places before the pieces: one (the bare head). */
        public int cabecaVazios() {
            return 1;
        }

        /** First place shown: the bare head is skipped for races that wear hair. */
        public int cabecaPrimeiro() {
            return podeCabelo() ? cabecaVazios() : 0;
        }

        public int cabecaTotal() {
            return cabecaVazios() + cabecaExtras().size();
        }

        /** The places chosen now: the active head piece's, or the bare head. */
        public Set<Integer> cabecaEscolhidos() {
            Set<Integer> out = new LinkedHashSet<>();
            int i = cabecaExtras().indexOf(c.getActiveHeadBone());
            out.add(i < 0 ? 0 : cabecaVazios() + i);
            return out;
        }

        /** Chooses a head place: the empty places clear the piece. */
        public void cabeca(int slot) {
            int piece = slot - cabecaVazios();
            List<String> extras = cabecaExtras();
            c.setActiveHeadBone(piece >= 0 && piece < extras.size() ? extras.get(piece) : "");
        }

        /** A demon's horns: 0 none, else the 1-based horn style. */
        public void chifre(int i) {
            c.setActiveHeadBone(DemonHeadStyle.select(c.getActiveHeadBone(), i));
        }

        // ----- colours -----

        /** A colour field of the character ("hairColor", "bodyColor", "eye1Color", ...). */
        public String cor(String field) {
            return switch (field) {
                case "hairColor" -> c.getHairColor();
                case "bodyColor2" -> c.getBodyColor2();
                case "bodyColor3" -> c.getBodyColor3();
                case "eye1Color" -> c.getEye1Color();
                case "eye2Color" -> c.getEye2Color();
                case "auraColor" -> c.getAuraColor();
                default -> c.getBodyColor();
            };
        }

        public void cor(String field, String hex) {
            switch (field) {
                case "hairColor" -> c.setHairColor(hex);
                case "bodyColor2" -> c.setBodyColor2(hex);
                case "bodyColor3" -> c.setBodyColor3(hex);
                case "eye1Color" -> c.setEye1Color(hex);
                case "eye2Color" -> c.setEye2Color(hex);
                case "auraColor" -> c.setAuraColor(hex);
                default -> c.setBodyColor(hex);
            }
        }

        public int tons() {
            return TONES.length;
        }

        /** Tone i: body, second and third colour. */
        public String[] tom(int i) {
            return TONES[Math.floorMod(i, TONES.length)].clone();
        }

        public void aplicarTom(int i) {
            String[] trio = tom(i);
            c.setBodyColor(trio[0]);
            c.setBodyColor2(trio[1]);
            c.setBodyColor3(trio[2]);
        }

        // ----- transformation preview -----

        /** The race's forms as {group, form}, in config order; the base form first as null. */
        List<String[]> formas() {
            List<String[]> out = new ArrayList<>();
            out.add(null);
            Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(race());
            if (groups != null) {
                for (Map.Entry<String, FormConfig> g : groups.entrySet()) {
                    if (g.getValue() != null && g.getValue().getForms() != null) {
                        for (String form : g.getValue().getForms().keySet()) {
                            out.add(new String[]{g.getKey(), form});
                        }
                    }
                }
            }
            return out;
        }

        public int formaIndice() {
            return formIndex;
        }

        /** The previewed form {group, form}, or null for the base. */
        public String[] formaAtual() {
            List<String[]> forms = formas();
            String[] f = forms.get(Math.min(formIndex, forms.size() - 1));
            return f == null ? null : f.clone();
        }

        public String formaNome() {
            String[] f = formaAtual();
            return f == null ? Component.m_237115_("gui.dragonminez.customization.base_form").getString() : f[1];
        }

        public boolean formaVolta() {
            return formIndex > 0;
        }

        public boolean formaAvanca() {
            return formIndex < formas().size() - 1;
        }

        /** Steps the preview one form back (-1) or on (1). */
        public void forma(int direction) {
            formIndex = Math.max(0, Math.min(formas().size() - 1, formIndex + Integer.signum(direction)));
        }

        /** Draws a preview with the previewed form shown (the model reads it from formaAtual). */
        public void comForma(LocalPlayer player, Runnable draw) {
            if (draw != null) {
                draw.run();
            }
        }
    }
}
