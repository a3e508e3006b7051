package com.dragonminez.client.gui;

import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.hair.HairStrand;
import com.dragonminez.common.stats.character.Character;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The classic hair editor, opened from the hair studio: it edits the character's hairs through
 * {@link Fios} and goes back to the screen it came from.
 */
public class HairEditorScreen extends Screen {
    private final Screen parent;
    private final Fios fios;

    public HairEditorScreen(Screen parent, Character character) {
        super(Component.m_237115_("gui.dragonminez.hair_editor.title"));
        this.parent = parent;
        this.fios = new Fios(character, false);
    }

    public Fios fios() {
        return fios;
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * The strand editor: which hair is edited (0 base, 1-3 the Super Saiyan hairs), which face of
     * the head, which strand, the strand's six settings (length, width, tilt on x and z, bend on x
     * and z), its colour, mirroring to the opposite strand, hair physics, the hair base, and the
     * hair codes to copy and paste. Changes go straight onto the character's hairs.
     */
    public static class Fios {
        /** Settings: min, max and step of length, width, x tilt, z tilt, x bend, z bend. */
        static final float[][] LIMITS = {
                {0.0F, 8.0F, 0.5F}, {0.5F, 2.0F, 0.1F}, {-90.0F, 90.0F, 5.0F},
                {-90.0F, 90.0F, 5.0F}, {-45.0F, 45.0F, 5.0F}, {-45.0F, 45.0F, 5.0F}};
        /** Separator of the four hairs in a full copy. */
        static final String SET_SEPARATOR = "|";

        private final Character c;
        private final boolean ensaio;
        private int estilo;
        private CustomHair.HairFace lado = CustomHair.HairFace.FRONT;
        private int fio;
        private boolean espelhar;
        private boolean fisica = true;
        /** The four hairs as they were when editing began, put back by {@link #cancelar()}. */
        private final CustomHair[] inicio = new CustomHair[4];

        public Fios(Character c, boolean ensaio) {
            this.c = c;
            this.ensaio = ensaio;
            for (int i = 0; i < 4; i++) {
                CustomHair hair = hair(i);
                inicio[i] = hair == null ? null : hair.copy();
            }
        }

        public boolean ensaio() {
            return ensaio;
        }

        /** The hair of a style slot, as the character holds it. */
        CustomHair hair(int style) {
            return switch (style) {
                case 1 -> c.getHairSSJ();
                case 2 -> c.getHairSSJ2();
                case 3 -> c.getHairSSJ3();
                default -> c.getHairBase();
            };
        }

        void setHair(int style, CustomHair hair) {
            switch (style) {
                case 1 -> c.setHairSSJ(hair);
                case 2 -> c.setHairSSJ2(hair);
                case 3 -> c.setHairSSJ3(hair);
                default -> c.setHairBase(hair);
            }
        }

        /** The hairs were replaced (the race changed): the selection is put back in range. */
        public void recarregar() {
            fio = Math.max(0, Math.min(fio, lado.maxStrands - 1));
        }

        public int estilo() {
            return estilo;
        }

        public void estilo(int style) {
            estilo = Math.max(0, Math.min(3, style));
        }

        public CustomHair.HairFace lado() {
            return lado;
        }

        public void lado(CustomHair.HairFace face) {
            if (face != null) {
                lado = face;
                fio = Math.min(fio, face.maxStrands - 1);
            }
        }

        public int fio() {
            return fio;
        }

        public void fio(int index) {
            fio = Math.max(0, Math.min(lado.maxStrands - 1, index));
        }

        public HairStrand fioEm(CustomHair.HairFace face, int index) {
            return hair(estilo).getStrand(face, index);
        }

        private HairStrand atual() {
            return fioEm(lado, fio);
        }

        /** Min, max and step of a setting. */
        public float[] limites(int setting) {
            return LIMITS[setting].clone();
        }

        public float valor(int setting) {
            return valor(atual(), setting);
        }

        static float valor(HairStrand s, int setting) {
            if (s == null) {
                return 0.0F;
            }
            return switch (setting) {
                case 0 -> s.getLength();
                case 1 -> s.getCubeWidth();
                case 2 -> s.getRotationX();
                case 3 -> s.getRotationZ();
                case 4 -> s.getCurveX();
                default -> s.getCurveZ();
            };
        }

        /** Sets a setting of the strand (clamped), and of its mirror strand when mirroring. */
        public void valor(int setting, float value) {
            float v = Math.max(LIMITS[setting][0], Math.min(LIMITS[setting][1], value));
            set(atual(), setting, v);
            if (espelhar) {
                HairStrand mirror = fioEm(espelho(lado), espelhoIndice(lado, fio));
                if (mirror != null && mirror != atual()) {
                    set(mirror, setting, setting == 3 || setting == 5 ? -v : v);
                }
            }
        }

        static void set(HairStrand s, int setting, float v) {
            if (s == null) {
                return;
            }
            switch (setting) {
                case 0 -> s.setLength(Math.round(v));
                case 1 -> s.setCubeSize(v, s.getCubeHeight(), s.getCubeDepth());
                case 2 -> s.setRotation(v, s.getRotationY(), s.getRotationZ());
                case 3 -> s.setRotation(s.getRotationX(), s.getRotationY(), v);
                case 4 -> s.setCurve(v, s.getCurveY(), s.getCurveZ());
                default -> s.setCurve(s.getCurveX(), s.getCurveY(), v);
            }
        }

        /** The face a strand mirrors onto: left and right swap, the others mirror onto themselves. */
        static CustomHair.HairFace espelho(CustomHair.HairFace face) {
            return face == CustomHair.HairFace.LEFT ? CustomHair.HairFace.RIGHT
                    : face == CustomHair.HairFace.RIGHT ? CustomHair.HairFace.LEFT : face;
        }

        /** The slot a strand mirrors onto: the same slot across sides, the opposite slot on one face. */
        static int espelhoIndice(CustomHair.HairFace face, int index) {
            return espelho(face) != face ? index : face.maxStrands - 1 - index;
        }

        /** The strand's own colour, else the hair's, else the character's hair colour. */
        public String cor() {
            HairStrand s = atual();
            if (s != null && s.hasCustomColor()) {
                return s.getColor();
            }
            String global = hair(estilo).getGlobalColor();
            return global != null && !global.isEmpty() ? global : c.getHairColor();
        }

        public void cor(String hex) {
            HairStrand s = atual();
            if (s != null) {
                s.setColor(hex);
            }
        }

        /** The strand goes back to the hair's colour. */
        public void corPadrao() {
            HairStrand s = atual();
            if (s != null) {
                s.setColor(null);
            }
        }

        public boolean corPropria() {
            HairStrand s = atual();
            return s != null && s.hasCustomColor();
        }

        public boolean espelhar() {
            return espelhar;
        }

        public void espelhar(boolean on) {
            espelhar = on;
        }

        public boolean fisica() {
            return fisica;
        }

        public void fisica(boolean on) {
            fisica = on;
        }

        public boolean base() {
            return c.isRenderHairBase();
        }

        public void base(boolean on) {
            c.setRenderHairBase(on);
        }

        /** The code of the hair being edited. */
        public String codigoEstilo() {
            return HairManager.toCode(hair(estilo));
        }

        /** Puts a hair code on the hair being edited; false when it does not read. */
        public boolean colarEstilo(String code) {
            CustomHair hair = code == null ? null : HairManager.fromCode(code.trim());
            if (hair == null) {
                return false;
            }
            setHair(estilo, hair);
            return true;
        }

        /** Empties the hair being edited: every strand slot back to length 0. */
        public void limpar() {
            setHair(estilo, new CustomHair());
            recarregar();
        }

        /** Puts back the four hairs as they were when editing began. */
        public void cancelar() {
            for (int i = 0; i < 4; i++) {
                if (inicio[i] != null) {
                    setHair(i, inicio[i].copy());
                }
            }
            recarregar();
        }

        /** The codes of the four hairs, base first. */
        public String codigoCompleto() {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                if (i > 0) {
                    out.append(SET_SEPARATOR);
                }
                out.append(HairManager.toCode(hair(i)));
            }
            return out.toString();
        }

        /** Puts a full set (a full-set code, or four hair codes) on the four hairs; false when it does not read. */
        public boolean colarCompleto(String code) {
            if (code == null) {
                return false;
            }
            String text = code.trim();
            CustomHair[] hairs;
            if (HairManager.isFullSetCode(text)) {
                hairs = HairManager.fromFullSetCode(text);
            } else {
                String[] parts = text.split("\\" + SET_SEPARATOR);
                if (parts.length != 4) {
                    return false;
                }
                hairs = new CustomHair[4];
                for (int i = 0; i < 4; i++) {
                    hairs[i] = HairManager.fromCode(parts[i].trim());
                }
            }
            if (hairs == null || hairs.length < 4) {
                return false;
            }
            for (CustomHair h : hairs) {
                if (h == null) {
                    return false;
                }
            }
            for (int i = 0; i < 4; i++) {
                setHair(i, hairs[i]);
            }
            return true;
        }
    }
}
