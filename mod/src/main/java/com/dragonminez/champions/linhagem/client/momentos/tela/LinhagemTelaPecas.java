/*
 * Builds the screen-layer pieces of kind 'T' that a lineage moment draws over the HUD: a seal
 * word, a benefit roulette, level rings and charge panels, a power reader, aim marks, edge arrows
 * and entity outlines. `init` registers each piece under a name with a factory that receives the
 * `MomentoCtx`, and every piece extends `Tela`, which adds itself to `LinhagemTela` as soon as it
 * is constructed. The caller drives a piece by feeding its clock through `atualizar`, routing
 * named events to `evento`, calling `pintar` with a `Pincel` and the current `Hud`, calling
 * `encerrar` once, polling `acabou` and finally calling `remover`. Most pieces set the shared
 * `p.a` alpha before drawing and put it back to 1 before returning, and the `Carga` pieces keep
 * level, spend and completion times that their painting animates from.
 */
package com.dragonminez.champions.linhagem.client.momentos.tela;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.linhagem.client.LinhagemClienteConfig;
import com.dragonminez.champions.linhagem.client.LinhagemRacas;
import com.dragonminez.champions.linhagem.client.fx.LinhagemContorno;
import com.dragonminez.champions.linhagem.client.fx.LinhagemFx;
import com.dragonminez.champions.linhagem.client.fx.LinhagemReceitas;
import com.dragonminez.champions.linhagem.client.hud.LinhagemSelo;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemPeca;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemPecas;
import com.dragonminez.champions.linhagem.client.momentos.MomentoCtx;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Peças de tela (tipo 'T'): selo, roleta, anel5, dessatura_coracao, scouter,
 *  mira_padrao, mira_presa, celulas, helice5, patas9, contorno/contorno_alvo,
 *  borda e selo_peito. */
public final class LinhagemTelaPecas {

    /**
     * No instances; everything here is static.
     */
    private LinhagemTelaPecas() {}

    /* ── Paleta ── */
    static final int GOLD = 0xFFEBC568;
    /**
     * TEXT and MUTED are mixed into colours with `TelaContas.alpha` and `mix`; MUTED marks unlit
     * segments, cells and paws.
     */
    static final int TEXT = 0xFFE4EDF3;
    static final int MUTED = 0xFF8C9DAC;

    /**
     * Holds the same fourteen names that `init` registers, so both places need to change together
     * when a piece is added.
     */
    public static final String[] IDS = { "selo", "roleta", "anel5", "dessatura_coracao", "scouter", "mira_padrao",
            "mira_presa", "celulas", "helice5", "patas9", "contorno_alvo", "contorno", "borda", "selo_peito" };

    /**
     * The number after each name is the fixed length the piece's own constructor uses (18 for
     * selo, 34 for roleta, 46 for scouter); 0 goes with pieces that pass duration 0 and run until
     * `encerrar` plus their exit time.
     */
    public static void init() {
        LinhagemPecas.registrar('T', "selo", 18, Selo::new);
        LinhagemPecas.registrar('T', "roleta", 34, Roleta::new);
        LinhagemPecas.registrar('T', "anel5", 24, Anel5::new);
        LinhagemPecas.registrar('T', "dessatura_coracao", 24, Dessatura::new);
        LinhagemPecas.registrar('T', "scouter", 46, Scouter::new);
        LinhagemPecas.registrar('T', "mira_padrao", 30, MiraPadrao::new);
        LinhagemPecas.registrar('T', "mira_presa", 0, MiraPresa::new);
        LinhagemPecas.registrar('T', "celulas", 0, Celulas::new);
        LinhagemPecas.registrar('T', "helice5", 0, Helice5::new);
        LinhagemPecas.registrar('T', "patas9", 0, Patas9::new);
        LinhagemPecas.registrar('T', "contorno_alvo", 0, c -> new Contorno(c, true));
        LinhagemPecas.registrar('T', "contorno", 0, c -> new Contorno(c, false));
        LinhagemPecas.registrar('T', "borda", 30, Borda::new);
        LinhagemPecas.registrar('T', "selo_peito", 0, SeloPeito::new);
    }

    /* ── Glifos ── */
    static final String[] PUNHO = {
            ".XXXXX.",
            "XXXXXXX",
            "XXXXXXX",
            "X.XXXXX",
            "XXXXXXX",
            ".XXXXX.",
            "..XXX.." };
    /**
     * Glyphs are rows of equal-length strings handed to `p.bitmap`; most are 7×7, INFINITO is 9×5,
     * HEX is 5×5 and SELO_PEITO is 13×13, which is why `SeloPeito` offsets its glyph by 6 to
     * centre it.
     */
    static final String[] KI = {
            "..XXX..",
            ".XXXXX.",
            "XXX.XXX",
            "XX...XX",
            "XXX.XXX",
            ".XXXXX.",
            "..XXX.." };
    static final String[] ESCUDO = {
            "XXXXXXX",
            "X.....X",
            "X.XXX.X",
            "X.XXX.X",
            ".X.X.X.",
            "..X.X..",
            "...X..." };
    static final String[] CORACAO = {
            ".XX.XX.",
            "XXXXXXX",
            "XXXXXXX",
            "XXXXXXX",
            ".XXXXX.",
            "..XXX..",
            "...X..." };
    static final String[] RAIO = {
            "...XXX.",
            "..XXX..",
            ".XXX...",
            "XXXXXX.",
            "...XXX.",
            "..XXX..",
            ".XX...." };
    static final String[] INFINITO = {
            ".XX...XX.",
            "X..X.X..X",
            "X...X...X",
            "X..X.X..X",
            ".XX...XX." };
    static final String[] PATA = {
            "..X.X..",
            ".XX.XX.",
            "X.....X",
            "X.XXX.X",
            ".XXXXX.",
            ".XXXXX.",
            "..XXX.." };
    static final String[] HEX = {
            ".XXX.",
            "X...X",
            "X.X.X",
            "X...X",
            ".XXX." };
    static final String[] SELO_PEITO = {
            "....XXXXX....",
            "..XX.....XX..",
            ".X....X....X.",
            ".X...XXX...X.",
            "X...X.X.X...X",
            "X..X..X..X..X",
            "X.XXXXXXXXX.X",
            "X..X..X..X..X",
            "X...X.X.X...X",
            ".X...XXX...X.",
            ".X....X....X.",
            "..XX.....XX..",
            "....XXXXX...." };

    /* ── Mapas por variante ── */
    static final String[][] BENEFICIO_GLIFO = { null, CORACAO, RAIO, KI, ESCUDO };
    /**
     * Benefit tables are indexed 1..4: `Roleta` clamps its target to that range and the wheel
     * computes `floorMod(..., 4) + 1`, so slot 0 of these arrays is never read.
     */
    static final int[] BENEFICIO_COR = { 0, 0xFF79DFA4, 0xFFE8E26A, 0xFF5FD8FF, GOLD };
    static final String[] BENEFICIO_NOME = { "", "CURA", "VIGOR", "KI", "GUARDA" };
    /**
     * The countermeasure tables are indexed by the moment's variant, which `Selo` clamps to 0..2
     * before use.
     */
    static final String[][] CONTRA_GLIFO = { PUNHO, KI, ESCUDO };
    static final int[] CONTRA_COR = { 0xFFF2C14E, 0xFF5FD8FF, GOLD };

    /** Nome traduzível pela chave, com o texto de reserva quando não houver tradução. */
    static Component nome(String chave, String reserva) {
        // The returned component also carries `FightScreen.style()`, so every label drawn through
        // it shares the fight screen's style.
        return Component.m_264568_(chave, reserva)
                .m_130948_(FightScreen.style());
    }

    /* ═══════════════════════════════════════════ BASE ═══════════════════════════════════════════ */

    abstract static class Tela implements LinhagemPeca {
        /**
         * Shared moment context; params, colours, target, owner and the reduced-motion flag are
         * all read through it.
         */
        final MomentoCtx c;
        /**
         * A value of 0 means no fixed length: `acabou` then depends only on `fim` and `saida`.
         */
        final float duracao;
        /** Tempo após encerrar() até sumir. */
        final float saida;
        /** t do último atualizar(). */
        float t;
        /** -1 = não encerraram ainda. */
        float fim = -1f;

        /**
         * Registration happens inside the base constructor, before the subclass fields are
         * assigned, so anything `entrar` reads from the piece at that moment still sees their
         * default values.
         */
        Tela(MomentoCtx c, float duracao, float saida) {
            this.c = c;
            this.duracao = duracao;
            this.saida = saida;
            LinhagemTela.entrar(this);
        }

        abstract void pintar(Pincel p, LinhagemTela.Hud h, float t);

        /** Dessaturação (0..1) pedida pela peça no tempo t. */
        float dessatura(float t) {
            // Only `Dessatura` overrides this; every other piece asks for no desaturation.
            return 0f;
        }

        /** Modo reduzido do cliente. */
        boolean reduzido() {
            return c.reduzido();
        }

        /** Cor de um param, com alfa cheio. */
        int cor(String k, int padrao) {
            // The default is masked to RGB before lookup and the result is forced opaque; GOLD
            // 0xFFEBC568 goes in as 0xEBC568 and comes back with an 0xFF alpha byte whatever the
            // param holds.
            return 0xFF000000 | c.corParam(k, padrao & 0xFFFFFF);
        }

        /** Nível vindo do evento — aceita os dois nomes de param ("n" e "nivel"). */
        int nivel(Map<String, Object> d, int padrao) {
            // When both keys are present "n" wins; a missing or non-numeric value yields `padrao`,
            // which callers pass as the current level so the event changes nothing.
            Object v = d.get("n") != null ? d.get("n") : d.get("nivel");
            return v instanceof Number n ? n.intValue() : padrao;
        }

        @Override
        public void atualizar(float t) {
            // The last time is kept so that `acabou` and the exit fades can compare against it.
            this.t = t;
        }

        @Override
        public void encerrar(float t) {
            // Only the first call counts, so repeated closes do not push the exit window later.
            if (fim < 0)
                fim = t;
        }

        @Override
        public boolean acabou() {
            // Selo (duration 18, exit 0) ends at t ≥ 18 even without a close; MiraPresa (duration
            // 0, exit 6) closed at t = 40 ends once t ≥ 46.
            return (fim >= 0 && t >= fim + saida) || (duracao > 0 && t >= duracao);
        }

        @Override
        public void remover() {
            // Unregisters the piece from the live set filled by the base constructor; `Contorno`
            // adds its own clean-up on top.
            LinhagemTela.VIVAS.remove(this);
        }
    }

    /* ═══════════════════════════════════════════ SELO (18) ═══════════════════════════════════════ */

    /** Ícone (raça, nó) + palavra do selo; "contramedida" acrescenta o glifo da variante. */
    static final class Selo extends Tela {
        final Component palavra;
        final int global, raca, no;
        final float esc;

        Selo(MomentoCtx c) {
            super(c, 18, 0f);
            // An unknown passive gives race -1 and node 0, and the word lookup from the recipe
            // below is skipped.
            global = LinhagemRacas.deTexto(c.texto("_passiva", ""));
            raca = LinhagemRacas.valida(global) ? LinhagemRacas.raca(global) : -1;
            no = LinhagemRacas.valida(global) ? LinhagemRacas.no(global) : 0;
            // The scale defaults to 2.0, so the large 16px icon layout is used unless the param
            // goes below 1.75.
            esc = (float) c.num("escala", 2.0);
            /* Sem param "palavra", usa a do selo da receita da passiva. */
            String pal = c.texto("palavra", null);
            // The recipe's translation key is taken together with its word; when there is none the
            // key falls back to "racial_tree.<passive text>.selo".
            String chave = null;
            if (pal == null && LinhagemRacas.valida(global)) {
                var rec = LinhagemFx.receita(global);
                if (rec != null)
                    for (var pc : rec.pecas()) {
                        if (pc instanceof LinhagemReceitas.Selo s) {
                            pal = s.palavra();
                            chave = s.chave();
                            break;
                        }
                    }
            }
            // A missing or blank word leaves `palavra` null, and `pintar` then draws nothing for
            // the whole life of the piece.
            palavra = pal == null || pal.isBlank() ? null
                    : nome(chave != null && !chave.isBlank() ? chave
                            : "racial_tree." + LinhagemRacas.texto(global) + ".selo", pal);
        }

        @Override
        void pintar(Pincel p, LinhagemTela.Hud h, float t) {
            // Fully hidden when the seal fade is at 0.02 or below, when seals are turned off in
            // the client config or when the fight screen holds the centre.
            float a = TelaContas.seloAlfa(t);
            if (palavra == null || a <= 0.02f)
                return;
            if (!LinhagemClienteConfig.selo() || FightScreen.centerClaimed())
                return;
            boolean grande = esc >= 1.75f;
            boolean contra = "contramedida".equals(c.texto("icone", ""));
            // Icon size in pixels; the gap after it is 4px in both layouts.
            int ic = grande ? 16 : 11;
            int rc = LinhagemRacas.cor(raca);
            int sw = p.larguraTitulo(palavra, esc);
            int extra = contra ? 18 : 0;
            // Slide-in from the left: the easing argument t / 18 / 0.17 reaches 1 at t = 3.06, and
            // reduced mode skips the offset.
            int dx = reduzido() ? 0
                    : -Math.round(10f * (1f - TelaContas.cubicOut(t / 18f / 0.17f)));
            float e = p.snap(esc);
            // The box asked from `LinhagemSelo` covers icon, gap and word, plus 18px for the
            // countermeasure badge when "icone" is "contramedida".
            int selIaLargura = sw + ic + 4 + extra;
            int selIaAltura = Math.max(ic, Math.round(8f * e)) + 1;
            // A null place means no room was granted, so the seal is skipped this frame.
            int[] onde = LinhagemSelo.lugar(selIaLargura, selIaAltura, h.W, h.H);
            if (onde == null)
                return;
            float x0 = onde[0] + dx;
            float y0 = onde[1];
            p.icone(raca, no, x0, y0 + Math.round((8f * e - ic) / 2f), ic, a);
            p.titulo(palavra, x0 + ic + 4f, y0, esc,
                    grande ? TEXT : TelaContas.clarear(rc, 0.35f), a, grande ? rc : 0);
            if (!contra)
                return;
            /* glifo da contramedida logo após a palavra */
            int v = Math.max(0, Math.min(2, c.variante()));
            int cm = CONTRA_COR[v];
            // The 14px badge sits 5px after the word and is centred on the same 8·e line as the
            // icon.
            float bx = x0 + ic + 4f + sw + 5f, by = y0 + Math.round((8f * e - 14) / 2f);
            // Badge pieces are drawn at the seal's alpha, which is then reset for the next piece.
            p.a = a;
            p.plate(bx, by, 14, 14, 3, 0xF0101B27);
            p.focusRing(bx, by, 14, 14, 3, TelaContas.alpha(cm, 0.90f));
            p.bitmap(CONTRA_GLIFO[v], bx + 4, by + 4, TelaContas.clarear(cm, 0.15f));
            p.a = 1f;
        }
    }

    /* ═══════════════════════════════════════════ ROLETA (34) ════════════════════════════════════ */

    /** Fita deslizante de benefícios que trava no alvo aos 12t. */
    static final class Roleta extends Tela {
        final int alvo;

        Roleta(MomentoCtx c) {
            super(c, 34, 0f);
            // The "beneficio" param falls back to the variant; 0 becomes 1 and the result is
            // clamped to 1..4, so an out-of-range variant still lands on a real benefit.
            int b = (int) c.num("beneficio", c.variante());
            alvo = Math.max(1, Math.min(4, b == 0 ? 1 : b));
        }

        @Override
        void pintar(Pincel p, LinhagemTela.Hud h, float t) {
            float a = TelaContas.roletaAlfa(t, reduzido());
            if (a <= 0.004f)
                return;
            // The window is 24×24 and sits 3px inside the HUD strip.
            int x = h.faixa.x() + 3, y = h.faixa.y() + 3, w = 24, hh = 24;
            int bc = BENEFICIO_COR[alvo];
            // Tape position in pixels; each benefit occupies an 18px slot.
            float pos = TelaContas.roletaPos(t, alvo, reduzido());
            // Reduced mode shows the locked state from the first frame.
            boolean travou = reduzido() || t >= 12f;
            p.a = a;
            p.plate(x - 2, y - 2, w + 4, hh + 4, 4, 0xF2101B27);
            p.recorte(x, y, w, hh, () -> {
                // Example: pos = 45 gives base 2.5, i0 = 2, frac 0.5; k = -1..2 draws benefits 2,
                // 3, 4, 1 at offsets of -27, -9, 9 and 27px around the centre, so the tape stays
                // filled while it scrolls.
                float base = pos / 18f;
                float frac = base - (float) Math.floor(base);
                int i0 = (int) Math.floor(base);
                for (int k = -1; k <= 2; k++) {
                    int idx = Math.floorMod(i0 + k, 4) + 1;
                    int cb = BENEFICIO_COR[idx];
                    float cy = y + hh / 2f - 8 + (k - frac) * 18;
                    // Nearness is 1 for the slot at the centre and 0 from 1.2 slots away, dimming
                    // the plates and glyphs that are off-centre.
                    float perto = 1f - Math.min(1f, Math.abs(k - frac) / 1.2f);
                    p.plate(x + 4, cy, 16, 16, 3, TelaContas.alpha(TelaContas.escurecer(cb, 0.35f), 0.85f * (0.35f + 0.65f * perto)));
                    p.bitmap(BENEFICIO_GLIFO[idx], x + 8, cy + 4,
                            TelaContas.alpha(TelaContas.clarear(cb, 0.10f), 0.3f + 0.7f * perto));
                }
                /* traços de velocidade: somem conforme a fita desacelera */
                float vel = travou ? 0f : 1f - TelaContas.cubicOut(t / 12f);
                if (vel > 0.15f) {
                    for (int rx : new int[] { x + 6, x + 11, x + 17 })
                        p.fill(rx, y + 2, rx + 1, y + hh - 2, TelaContas.alpha(TEXT, 0.22f * vel));
                }
                // Darkens 6 rows at the top and 6 at the bottom, from 0.55 alpha to 0, so icons
                // fade out at the window edges.
                for (int i = 0; i < 6; i++) { // degradê escuro de 6px nas bordas
                    p.fill(x, y + i, x + w, y + i + 1, TelaContas.alpha(0x060A10, 0.55f * (1f - i / 6f)));
                    p.fill(x, y + hh - 1 - i, x + w, y + hh - i, TelaContas.alpha(0x060A10, 0.55f * (1f - i / 6f)));
                }
            });
            // The frame is gold while the tape spins and switches to the benefit colour once it
            // locks.
            p.focusRing(x - 2, y - 2, w + 4, hh + 4, 4, travou ? TelaContas.alpha(bc, 0.95f) : TelaContas.alpha(GOLD, 0.8f));
            if (travou) {
                // After the lock a second ring grows from 0 to 4px and fades out over 5t; reduced
                // mode skips it.
                float u = TelaContas.clamp((t - 12f) / 5f, 0f, 1f);
                if (!reduzido() && u < 1f) {
                    int d = Math.round(4f * u);
                    p.focusRing(x - 2 - d, y - 2 - d, w + 4 + 2 * d, hh + 4 + 2 * d, 4, TelaContas.alpha(bc, 0.7f * (1f - u)));
                }
                // The halo falls from 0.47 to a floor of 0.12 over 14t after the lock.
                p.halo(x + w / 2f, y + hh / 2f, w, hh, bc, 0.35f * (1f - TelaContas.clamp((t - 12f) / 14f, 0f, 1f)) + 0.12f);
                // The label key is lower-cased in the ROOT locale, e.g.
                // "racial_tree.tela.beneficio.cura", with the upper-case name as fallback text.
                p.texto(nome("racial_tree.tela.beneficio." + BENEFICIO_NOME[alvo].toLowerCase(Locale.ROOT), BENEFICIO_NOME[alvo]), x + w / 2f, y + hh + 5,
                        TelaContas.clarear(bc, 0.25f), 1, true);
            }
            p.a = 1f;
        }
    }

    /* ═══════════════════════════════════════════ ANEL5 (24) ═════════════════════════════════════ */

    /** Anel de 5 segmentos ao redor da mira; "completo" toca a animação de 100%. */
    static final class Anel5 extends Tela {
        final boolean completo;
        final int rc;
        int n, antes;
        float mudou = -99f;

        Anel5(MomentoCtx c) {
            // With "completo" the piece runs a fixed 24t animation; otherwise its duration is 0
            // and it lives until closed.
            super(c, c.sim("completo") ? 24 : 0, 0f);
            completo = c.sim("completo");
            rc = cor("cor", GOLD);
            // The starting level is clamped to 0..5, and `antes` equals `n` so no transition plays
            // at start.
            n = antes = Math.max(0, Math.min(5, (int) c.num("nivel", 0)));
        }

        @Override
        public void evento(String nome, Map<String, Object> d, float t) {
            if (!nome.equals("nivel"))
                return;
            int novo = Math.max(0, Math.min(5, nivel(d, n)));
            if (novo != n) {
                antes = n;
                n = novo;
                mudou = t;
            }
        }

        /** Segmento i de 72°, com folga entre os vizinhos. */
        void seg(Pincel p, LinhagemTela.Hud h, int i, float r, int cc) {
            // Each segment spans 2π/5 starting from the top (-π/2), trimmed by 0.08 rad at each
            // end so neighbours stay apart.
            float sg = 1.2566371f;
            float a0 = (float) (-Math.PI / 2 + i * sg + 0.08f);
            p.arco(h.miraX, h.miraY, r, 2f, a0, a0 + sg - 0.16f, cc);
        }

        @Override
        void pintar(Pincel p, LinhagemTela.Hud h, float t) {
            // The full-ring animation gets its radius and alpha from `anelCompleto`, brighter
            // during the first 6t and drawn with no level logic.
            if (completo) {
                if (t >= 24f)
                    return;
                float[] ra = TelaContas.anelCompleto(t, reduzido());
                for (int i = 0; i < 5; i++)
                    seg(p, h, i, ra[0], TelaContas.alpha(
                            TelaContas.mix(rc, 0xFFFFF4D6, t < 6f ? 0.6f : 0.3f), ra[1]));
                p.halo(h.miraX, h.miraY, ra[0] + 6, ra[0] + 6, rc, 0.3f * ra[1]);
                return;
            }
            // At level 0 the ring stays visible for 6t after the last change, so a drop to zero
            // can fade out before drawing stops.
            if (n <= 0 && t - mudou > 6f)
                return;
            for (int i = 0; i < 5; i++) {
                // `segmentoAceso` gives each lit segment a 0..1 blend from the muted colour to the
                // ring colour, based on the previous and new level and time since the change.
                float k = TelaContas.segmentoAceso(i, n, antes, t, mudou, 5);
                seg(p, h, i, 12f,
                        i < n ? TelaContas.alpha(TelaContas.mix(TelaContas.alpha(MUTED, 0.35f), rc, k), 0.95f)
                                : TelaContas.alpha(MUTED, 0.32f));
            }
            // The halo grows 0.06 per level, so a full ring of 5 reaches 0.30.
            if (n > 0)
                p.halo(h.miraX, h.miraY, 17, 17, rc, 0.06f * n);
        }
    }

    /* ═══════════════════════════════════════════ DESSATURA (24) ═════════════════════════════════ */

    /** Dessaturação da tela com vinheta. */
    static final class Dessatura extends Tela {
        final float d;

        Dessatura(MomentoCtx c) {
            super(c, 24, 0f);
            // Strength param "desatura", default 6, passed unchanged to `TelaContas.dessatura`
            // every frame.
            d = (float) c.num("desatura", 6.0);
        }

        @Override
        float dessatura(float t) {
            return TelaContas.dessatura(t, d);
        }

        @Override
        void pintar(Pincel p, LinhagemTela.Hud h, float t) {
            if (t < 0f || t >= 24f)
                return;
            // The red vignette is skipped when fight effects are off; the desaturation from
            // `dessatura` does not check that flag.
            if (!FightScreen.effects())
                return;
            p.vinheta(h.W, h.H, 0xFF3A0008, TelaContas.vinheta(t, reduzido()));
        }
    }

    /** Poder de luta do alvo jogador (-1 = androide com racial ativa); senão o param "poder". */
    static int poderDoAlvo(MomentoCtx c) {
        // Only player targets are read: -1 flags an active android racial, a positive finite
        // battle power is clamped to int range (3.5e9 becomes `Integer.MAX_VALUE`), and everything
        // else falls back to the "poder" param, default 12000.
        if (c.alvo() instanceof Player alvo) {
            StatsData s = StatsProvider.get(StatsCapability.INSTANCE, alvo).orElse(null);
            if (s != null) {
                if (s.isAndroidRacialActive())
                    return -1;
                double bp = s.getBattlePowerExact();
                if (bp > 0 && Double.isFinite(bp))
                    return (int) Math.min(bp, Integer.MAX_VALUE);
            }
        }
        return (int) c.num("poder", 12000.0);
    }

    /* ═══════════════════════════════════════════ SCOUTER (46) ═══════════════════════════════════ */

    /** Leitor de poder de luta; na leitura 3 o visor trinca e estoura em cacos. */
    static final class Scouter extends Tela {
        /**
         * Each row is a crack from a start point to an end point, both as fractions of the visor;
         * five rays leave (0.42, 0.50) and one leaves (0.60, 0.30).
         */
        static final float[][] TRINCA = {
                { 0.42f, 0.50f, 0.18f, 0.08f }, { 0.42f, 0.50f, 0.75f, 0.12f },
                { 0.42f, 0.50f, 0.95f, 0.62f }, { 0.42f, 0.50f, 0.30f, 0.95f },
                { 0.42f, 0.50f, 0.04f, 0.70f }, { 0.60f, 0.30f, 0.88f, 0.32f } };
        /* Retângulo do visor. */
        static final int LX = 22, LY = 104, LW = 122, LH = 60;

        /**
         * The reading is clamped to 1..3 with 0 turned into 1; only reading 3 shatters.
         */
        final int leitura, poder, verde;
        /**
         * Each shard is 13 floats: centre, four vertex offsets, x and y speed and spin; each spark
         * is 5 floats: position, speed and lifetime.
         */
        final float[][] cacos = new float[9][], faiscas = new float[26][];

        Scouter(MomentoCtx c) {
            super(c, 46, 0f);
            int l = (int) c.num("leitura", c.variante());
            leitura = Math.max(1, Math.min(3, l == 0 ? 1 : l));
            poder = poderDoAlvo(c); // -1 = androide com racial ativa
            verde = cor("cor", 0xFF5DFF7A);
            // The seed lives in a one-element array so the lambda can advance it, and 7 + reading
            // gives each reading the same shard layout every time.
            long[] s = { 7 + leitura };
            // gerador determinístico (Park–Miller) semeado pela leitura
            DoubleSupplier rnd = () -> (s[0] = s[0] * 16807L % 2147483647L) / 2147483647.0;
            /* 9 cacos: centro, 4 vértices e velocidades */
            for (int i = 0; i < 9; i++) {
                // Shard centres fall within x 30..136 and y 110..158, inside the visor area, with
                // radius 5..13.
                float cx = (float) (30 + rnd.getAsDouble() * 106);
                float cy = (float) (110 + rnd.getAsDouble() * 48);
                float r = (float) (5 + rnd.getAsDouble() * 8);
                float[] k = new float[13];
                k[0] = cx;
                k[1] = cy;
                for (int j = 0; j < 4; j++) {
                    // Vertices sit at quarter turns jittered by up to 0.9 rad, with the height
                    // squashed to 0.8 of the radius.
                    double an = j / 4.0 * Math.PI * 2 + rnd.getAsDouble() * 0.9;
                    k[2 + j * 2] = (float) Math.cos(an) * r;
                    k[3 + j * 2] = (float) Math.sin(an) * r * 0.8f;
                }
                // Shards spread sideways away from x = 76.9 at 0.09 per pixel of distance, plus up
                // to ±0.6 of noise.
                k[10] = (float) ((cx - 76.9) * 0.09 + (rnd.getAsDouble() - 0.5) * 1.2); // dvx
                k[11] = (float) (-1.4 - rnd.getAsDouble() * 1.6); // dvy — subida inicial
                k[12] = (float) ((rnd.getAsDouble() - 0.5) * 0.5); // dva
                cacos[i] = k;
            }
            /* 26 faíscas: posição, velocidade e vida */
            for (int i = 0; i < 26; i++)
                faiscas[i] = new float[] {
                        (float) (73.24 + (rnd.getAsDouble() - 0.5) * 30),
                        (float) (134.0 + (rnd.getAsDouble() - 0.5) * 16),
                        (float) ((rnd.getAsDouble() - 0.5) * 5),
                        (float) (-rnd.getAsDouble() * 4 - 0.6),
                        (float) (4 + rnd.getAsDouble() * 8) };
        }

        @Override
        void pintar(Pincel p, LinhagemTela.Hud h, float t) {
            if (t < 0f || t >= duracao)
                return;
            boolean estoura = leitura == 3;
            boolean rd = reduzido();
            try {
                // Asks the shared overlay frame for a box the size of the visor plus its tab; the
                // translation moves the default corner (LX-9, LY-3) onto the box that is returned.
                OverlayPacking.Box b = ChampionsOverlayFrame.placeLate(
                        "linhagem_scouter",
                        LW + 12,
                        LH + 6,
                        LX - 9,
                        LY - 3);
                if (b != null) {
                    p.tx = b.x() - (LX - 9);
                    p.ty = b.y() - (LY - 3);
                }
            } catch (RuntimeException | LinkageError ignorado) {
                // sem o frame compartilhado, mantém a posição padrão
            }
            // The offset is saved because `tx`/`ty` are cleared before the target marker, whose
            // connecting line still has to start at the moved visor.
            float ox = p.tx, oy = p.ty;
            // From 15t reading 3 draws only the shards, which fade over 16t; y follows vy·u +
            // 0.18·u², e.g. vy = -2 at u = 10 gives -20 + 18 = -2, so shards rise and then fall.
            if (estoura && t >= 15f) {
                float u = t - 15f;
                float a = 1f - TelaContas.smooth(u / 16f);
                for (float[] k : cacos) {
                    float dx = rd ? 0 : k[10] * u, dy = rd ? 0 : k[11] * u + 0.18f * u * u; // gravidade
                    float an = rd ? 0 : k[12] * u;
                    float co = (float) Math.cos(an), si = (float) Math.sin(an);
                    float[] P = new float[8];
                    for (int j = 0; j < 4; j++) {
                        float x = k[2 + j * 2], y = k[3 + j * 2];
                        P[j * 2] = k[0] + dx + x * co - y * si;
                        P[j * 2 + 1] = k[1] + dy + x * si + y * co;
                    }
                    // Two triangles fill each four-corner shard, then a light outline is traced
                    // around it.
                    p.tri(P[0], P[1], P[2], P[3], P[4], P[5], TelaContas.alpha(verde, 0.28f * a));
                    p.tri(P[0], P[1], P[4], P[5], P[6], P[7], TelaContas.alpha(verde, 0.22f * a));
                    for (int j = 0; j < 4; j++) // borda 1px
                        p.linha(P[j * 2], P[j * 2 + 1], P[(j + 1) % 4 * 2], P[(j + 1) % 4 * 2 + 1],
                                TelaContas.alpha(TelaContas.clarear(verde, 0.5f), 0.8f * a), null);
                }
                for (float[] f : faiscas) {
                    // A spark vanishes once u passes its own lifetime of 4..12t and dims linearly
                    // until then.
                    if (u > f[4])
                        continue;
                    float fx = f[0] + (rd ? 0 : f[2] * u), fy = f[1] + (rd ? 0 : f[3] * u + 0.25f * u * u);
                    p.luz((float) Math.floor(fx), (float) Math.floor(fy),
                            (float) Math.floor(fx) + 1f, (float) Math.floor(fy) + 1f,
                            TelaContas.alpha(TelaContas.clarear(verde, 0.4f), 1f - u / f[4]));
                }
                return;
            }
            // Fades in over 4t (3t in reduced mode) and out from 38t to 46t; reading 3 skips the
            // fade-out because it shatters at 15t instead.
            float entra = rd ? TelaContas.smooth(t / 3f) : TelaContas.cubicOut(t / 4f);
            float sai = estoura ? 1f : 1f - TelaContas.smooth((t - 38f) / 8f);
            float a = entra * sai;
            int dx = rd ? 0 : -Math.round((1f - TelaContas.cubicOut(t / 4f)) * 40);
            if (a <= 0.01f)
                return;
            // The visor slides in from 40px to the left while it fades in.
            p.tx = ox + dx;
            p.a = a;
            p.plate(LX - 3, LY - 3, LW + 6, LH + 6, 5, 0xE8101B27);
            p.fill(LX - 9, LY + 12, LX - 3, LY + 50, 0xF0202A33);
            p.fill(LX - 8, LY + 14, LX - 4, LY + 16, TelaContas.alpha(verde, 0.7f));
            p.recorte(LX, LY, LW, LH, () -> {
                p.fill(LX, LY, LX + LW, LY + LH, TelaContas.alpha(verde, 0.13f)); // fundo verde suave
                for (int yy = LY; yy < LY + LH; yy += 2) // scanlines
                    p.fill(LX, yy, LX + LW, yy + 1, TelaContas.alpha(verde, 0.06f));
                // The sweep line crosses the visor once every 20t; reduced mode parks it at
                // mid-height.
                int vy = LY + (int) Math.floor((rd ? 0.5f : (t % 20f) / 20f) * LH); // varredura
                p.fill(LX, vy, LX + LW, vy + 1, TelaContas.alpha(verde, 0.25f));
                p.halo(64.7f, 137f, 73.200005f, 48f, verde, 0.12f); // brilho
            });
            p.focusRing(LX - 1, LY - 1, LW + 2, LH + 2, 4, TelaContas.alpha(verde, 0.85f));
            p.texto(nome("racial_tree.tela.poder_de_luta", "PODER DE LUTA"), LX + 6, LY + 5,
                    TelaContas.alpha(TelaContas.clarear(verde, 0.2f), 0.9f),
                    0, false);
            // Shows "?????" for an android target, and for reading 3 once the crack starts at 9t;
            // otherwise the number comes from `scouterNumero`.
            String txt = estoura && t >= 9f || poder < 0 ? "?????"
                    : TelaContas.numero(TelaContas.scouterNumero(t, leitura, poder, rd));
            p.titulo(Pincel.txt(txt), LX + 6, LY + 20, 1.5f, 0xFFEFFFF0, 1f, verde);
            for (int i = 0; i < 3; i++) { // losangos da leitura
                int lx = LX + 89 + i * 10, ly = LY + 48;
                if (i < leitura) {
                    p.losango(lx, ly, 7, TelaContas.alpha(verde, 0.95f));
                    p.fill(lx + 3, ly + 2, lx + 4, ly + 5, 0xFFEFFFF0);
                } else
                    p.losangoContorno(lx, ly, 7, TelaContas.alpha(verde, 0.45f));
            }
            p.texto(nome("racial_tree.tela.leitura", "LEITURA").m_6881_().m_130946_(" " + leitura + "/3"), LX + 6, LY + 49,
                    TelaContas.alpha(verde, 0.75f), 0, false);
            /* trinca do visor */
            if (estoura && t >= 9f) {
                // Cracks grow from their start points to full length over 4t, starting at 9t.
                float k = TelaContas.clamp((t - 9f) / 4f, 0f, 1f);
                for (float[] r : TRINCA)
                    p.linha(LX + r[0] * LW, LY + r[1] * LH,
                            LX + (r[0] + (r[2] - r[0]) * k) * LW, LY + (r[1] + (r[3] - r[1]) * k) * LH,
                            0xFFEFFFF0, null);
            }
            // Translation is cleared so the marker is placed in plain screen coordinates from the
            // projection.
            p.tx = 0;
            p.ty = 0;
            /* marcador sobre o alvo, ligado ao visor por uma linha tracejada */
            LinhagemTela.Hud.Proj al = h.projetar(c.alvo(), 1.75);
            if (al != null && al.frente() && a > 0.05f) {
                int ax = Math.round(al.x()), ay = Math.round(al.y()) - 6;
                p.a = a * 0.9f;
                p.tri(ax - 4, ay - 8, ax + 4, ay - 8, ax, ay - 3, TelaContas.alpha(verde, 0.9f));
                // Four L-shaped corner brackets, each with a 3px horizontal arm and a 2px vertical
                // arm pointing away from the target.
                for (int sx = -1; sx <= 1; sx += 2)
                    for (int sy = -1; sy <= 1; sy += 2) {
                        p.fill(ax + sx * 9 - (sx < 0 ? 0 : 3), ay + 6 + sy * 9, ax + sx * 9 + (sx < 0 ? 3 : 0), ay + 7 + sy * 9, TelaContas.alpha(verde, 0.8f));
                        p.fill(ax + sx * 9 - (sx < 0 ? 0 : 1), ay + 6 + sy * 9 - (sy < 0 ? 0 : 2), ax + sx * 9 + (sx < 0 ? 1 : 0), ay + 7 + sy * 9 + (sy < 0 ? 2 : 0), TelaContas.alpha(verde, 0.8f));
                    }
                // The line starts at the right edge of the visor, adding back the saved offset and
                // slide, and is dashed with the {2, 2, 0} pattern.
                p.linha(LX + LW + ox + dx + 3, LY + LH / 2f + oy, ax - 10, ay + 6, TelaContas.alpha(verde, 0.3f),
                        new int[] { 2, 2, 0 });
            }
            p.a = 1f;
        }
    }

    /* ═══════════════════════════════════════════ MIRA (30) ═══════════════════════════════════════ */

    /** Mira sobre o ponto do momento (ou o dono), com trajetória opcional desde o alvo. */
    static final class MiraPadrao extends Tela {
        final int vermelho;

        MiraPadrao(MomentoCtx c) {
            super(c, 30, 0f);
            vermelho = cor("cor", 0xFFFF3B3B);
        }

        @Override
        void pintar(Pincel p, LinhagemTela.Hud h, float t) {
            if (t < 0f || t >= duracao)
                return;
            // Aims at the moment's point or, when there is none, the owner's position, lifted by
            // 0.9.
            Vec3 ponto = c.ponto() != null ? c.ponto()
                    : c.dono().m_20182_();
            LinhagemTela.Hud.Proj q = h.projetar(ponto.m_82520_(0, 0.9, 0));
            if (q == null || !q.frente())
                return;
            boolean rd = reduzido();
            // Fades in over 3t and out between 24t and 30t, matching the 30t duration.
            float a = TelaContas.smooth(t / 3f) * (1f - TelaContas.smooth((t - 24f) / 6f));
            int x = Math.round(q.x()), y = Math.round(q.y());
            // The optional dashed path runs from the target at height 0.9 to the mark; its dash
            // offset moves with t unless reduced.
            if (c.sim("trajetoria") && c.alvo() != null) {
                LinhagemTela.Hud.Proj o = h.projetar(c.alvo(), 0.9);
                if (o != null && o.frente()) {
                    p.a = a * 0.8f;
                    p.linha(o.x(), o.y(), x, y, TelaContas.alpha(vermelho, 0.75f),
                            new int[] { 3, 2, rd ? 0 : -(int) Math.floor(t) });
                }
            }
            p.a = a;
            /* a mira fecha de 16 para 9 nos primeiros 4t */
            int r = rd ? 9 : Math.round(9f + 7f * (1f - TelaContas.cubicOut(t / 4f)));
            // Brackets sit at the diagonals (π/4 plus quarter turns) and slowly rotate unless
            // reduced.
            float giro = rd ? 0 : t * 0.08f;
            p.arco(x, y, 6f, 1f, 0, 6.2831855f, TelaContas.alpha(vermelho, 0.45f)); // círculo
            for (int i = 0; i < 4; i++) { // colchetes
                float an = giro + (float) (i * Math.PI / 2 + Math.PI / 4);
                p.arco(x, y, r, 2f, an - 0.32f, an + 0.32f, TelaContas.alpha(vermelho, 0.95f));
            }
            p.losango(x - 2, y - 2, 5, TelaContas.clarear(vermelho, 0.3f)); // ponto central
            // The scan line sweeps from -r to r; with r = 9 it loops every 18 / 1.5 = 12t.
            int vy = rd ? 0 : Math.round((t * 1.5f) % (2 * r) - r);
            p.fill(x - r - 2, y + vy, x + r + 3, y + vy + 1, TelaContas.alpha(vermelho, 0.35f)); // scan
            p.halo(x, y, r + 8, r + 8, vermelho, 0.22f);
            p.a = 1f;
        }
    }

    /** Três arcos girando sobre o alvo, com hexágono no centro. */
    static final class MiraPresa extends Tela {
        final int verde;

        MiraPresa(MomentoCtx c) {
            // Duration 0 with a 6t exit: it stays until closed and then fades out.
            super(c, 0f, 6f);
            verde = cor("cor", 0xFF8BE04A);
        }

        @Override
        void pintar(Pincel p, LinhagemTela.Hud h, float t) {
            LinhagemTela.Hud.Proj q = h.projetar(c.alvo(), 2.35);
            if (q == null || !q.frente())
                return;
            // Fades in over 4t and out over 6t after `fim`, hidden while the target is not
            // projected in front.
            float a = TelaContas.entradaSaida(t, 4f, fim, 6f);
            if (a <= 0.01f)
                return;
            int x = Math.round(q.x()), y = Math.round(q.y());
            float giro = reduzido() ? 0 : t * 0.05f;
            p.a = a;
            for (int i = 0; i < 3; i++) {
                // Three arc pairs spaced a third of a turn apart, each with a thinner outer arc
                // offset inside its span.
                float a0 = giro + (float) (i * Math.PI * 2 / 3);
                p.arco(x, y, 9f, 2f, a0, a0 + 1.1f, TelaContas.alpha(verde, 0.9f));
                p.arco(x, y, 12f, 1f, a0 + 0.2f, a0 + 0.7f, TelaContas.alpha(verde, 0.5f));
            }
            // The 5×5 hex glyph is drawn 2px up and left so it is centred on the projected point.
            p.bitmap(HEX, x - 2, y - 2, TelaContas.clarear(verde, 0.3f));
            p.halo(x, y, 16, 16, verde, 0.2f);
            p.a = 1f;
        }
    }

    /* ═══════════════════════════════════════════ CARGAS (0) ═════════════════════════════════════ */

    /** Painel de 20px logo abaixo da faixa do HUD; devolve a origem. */
    static int[] painel(Pincel p, LinhagemTela.Hud h, int w, int tint) {
        // The panel is 20px tall and sits 4px below the HUD strip, left-aligned with it; callers
        // lay their cells out from the returned corner.
        int x = h.faixa.x();
        int y = h.faixa.y() + h.faixa.height() + 4;
        p.panel(x, y, w, 20, tint, 0.9f);
        return new int[] { x, y };
    }

    /** Base das peças de carga: nível, gasto e completo chegam por evento. */
    abstract static class Carga extends Tela {
        final int max;
        int n, antes;
        /**
         * Event times start at -99 so every "time since" check such as t - gasto < 16 fails until
         * the event really arrives.
         */
        float mudou = -99f, gasto = -99f, completoEm = -99f;

        /**
         * Charges have no fixed length; they run until closed, then their own exit time.
         */
        Carga(MomentoCtx c, int max, float saida) {
            super(c, 0, saida);
            this.max = max;
            n = antes = Math.max(0, Math.min(max, (int) c.num("nivel", 0)));
        }

        @Override
        public void evento(String nome, Map<String, Object> d, float t) {
            switch (nome) {
                case "nivel" -> {
                    // The level is clamped to 0..max; an unchanged level leaves `mudou` alone.
                    int novo = Math.max(0, Math.min(max, nivel(d, n)));
                    if (novo != n) {
                        antes = n;
                        n = novo;
                        mudou = t;
                    }
                }
                // Spend and complete events only record their time; the subclasses animate from
                // it.
                case "gastar" -> gasto = t;
                case "completo" -> completoEm = t;
                // Any other event name is ignored.
                default -> {
                }
            }
        }
    }

    static final class Celulas extends Carga {
        final int ciano;

        Celulas(MomentoCtx c) {
            // At least one cell, 3 by default, with an 8t exit.
            super(c, Math.max(1, (int) c.num("max", 3)), 8f);
            ciano = cor("cor", 0xFF4FE3FF);
        }

        @Override
        void pintar(Pincel p, LinhagemTela.Hud h, float t) {
            float a = TelaContas.entradaSaida(t, 3f, fim, 8f);
            if (a <= 0.01f)
                return;
            // Cells sit at a 12px pitch after a 6px margin, e.g. 3 cells give a 44px panel.
            int w = 8 + max * 12;
            p.a = a;
            int[] o = painel(p, h, w, ciano);
            for (int i = 0; i < max; i++) {
                int cx = o[0] + 6 + i * 12, cy = o[1] + 3;
                p.plate(cx, cy, 8, 14, 2, 0xD0060A10);
                p.focusRing(cx, cy, 8, 14, 2, TelaContas.alpha(ciano, 0.35f));
                // Fill is 0..1 per cell from `celulaEnche`; empty cells show only their frame.
                float enche = TelaContas.celulaEnche(i, n, antes, t, mudou, gasto);
                if (enche <= 0f)
                    continue;
                int hh = Math.round(12f * enche);
                p.fill(cx + 1, cy + 13 - hh, cx + 7, cy + 13, TelaContas.alpha(ciano, 0.85f));
                p.fill(cx + 3, cy + 13 - hh, cx + 5, cy + 13, TelaContas.alpha(0xFFE8FFFF, 0.9f));
                // A light band moves up and down each filled cell, phase-shifted by its index so
                // cells do not pulse in step.
                float brilho = reduzido() ? 0.5f : (float) (Math.sin(t * 0.25 + i) * 0.5 + 0.5);
                p.fill(cx + 1, cy + 13 - Math.round(hh * brilho), cx + 7, cy + 14 - Math.round(hh * brilho),
                        TelaContas.alpha(0xFFFFFFFF, 0.25f * enche));
                p.halo(cx + 4, cy + 7, 8, 10, ciano, 0.18f * enche);
            }
            // For 16t after a spend the panel shows its after-spend effects.
            float u = t - gasto;
            if (u >= 0f && u < 16f) {
                // The burst is placed on the cell at index n, clamped so a full level still points
                // at the last cell.
                int i = Math.max(0, Math.min(max - 1, n));
                float cx = o[0] + 6 + i * 12 + 4, cy = o[1] + 10;
                if (u < 6f) { // estalo em volta da célula gasta
                    for (int k = 0; k < 4; k++) {
                        double an = k * Math.PI / 2 + (reduzido() ? 0 : u * 0.6);
                        p.linha(cx + (float) Math.cos(an) * 6, cy + (float) Math.sin(an) * 8,
                                cx + (float) Math.cos(an + 0.4) * 10, cy + (float) Math.sin(an + 0.4) * 12,
                                TelaContas.alpha(0xFFE8FFFF, 1f - u / 6f), null);
                    }
                }
                // The infinity glyph beside the panel fades in over 3t, holds, then fades out from
                // 8t to 16t.
                float ai = u < 3f ? TelaContas.smooth(u / 3f) : 1f - TelaContas.smooth((u - 8f) / 8f);
                p.bitmap(INFINITO, o[0] + w + 5, o[1] + 8, TelaContas.alpha(TelaContas.clarear(ciano, 0.35f), ai));
                p.halo(o[0] + w + 9.5f, o[1] + 10.5f, 10, 6, ciano, 0.4f * ai);
            }
            p.a = 1f;
        }
    }

    /* ═══════════════════════════════════════════ HÉLICE5 (0) ════════════════════════════════════ */

    /** Cinco trechos de dupla hélice, acesos conforme o nível. */
    static final class Helice5 extends Carga {
        final int verde;
        final boolean completo;

        Helice5(MomentoCtx c) {
            // Five segments with an 8t exit.
            super(c, 5, 8f);
            verde = cor("cor", 0xFF8BE04A);
            completo = c.sim("completo");
        }

        @Override
        public boolean acabou() {
            // A complete helix also ends at 30t even though the piece has no fixed duration.
            return super.acabou() || (completo && t >= 30f);
        }

        @Override
        void pintar(Pincel p, LinhagemTela.Hud h, float t) {
            if (completo && t >= 30f)
                return;
            // Complete skips the fade-in; after a close the panel fades out over 8t.
            float a = (completo ? 1f : TelaContas.smooth(t / 3f))
                    * (fim < 0 ? 1f : 1f - TelaContas.smooth((t - fim) / 8f));
            if (a <= 0.01f)
                return;
            p.a = a;
            int[] o = painel(p, h, 70, verde);
            float fase = reduzido() ? 0 : t * 0.12f;
            for (int i = 0; i < 5; i++) {
                // Segments below the level are lit; the newest one fades in over 5t after a rise.
                float aceso = !completo && i >= n ? 0f : 1f;
                if (!completo && i == n - 1 && n > antes && t - mudou < 5f)
                    aceso = TelaContas.smooth((t - mudou) / 5f);
                // For 10t after a spend `heliceApagada` can switch off single segments.
                if (!completo && t - gasto < 10f && TelaContas.heliceApagada(i, t - gasto))
                    aceso = 0f;
                int cc = completo ? TelaContas.mix(verde, 0xFFF4FFF0, t < 8f ? 0.7f : 0.3f)
                        : TelaContas.mix(TelaContas.alpha(MUTED, 0.3f), verde, aceso);
                boolean vivo = aceso > 0f || completo;
                int x0 = o[0] + 6 + i * 12;
                for (int k = 0; k < 12; k++) { // os dois fios da hélice
                    int xx = x0 + k;
                    // The phase uses x measured from the panel, so the two strands run on unbroken
                    // across segment boundaries.
                    float an = (xx - o[0]) * 0.52f + fase;
                    float y1 = o[1] + 10 + (float) Math.sin(an) * 5, y2 = o[1] + 10 - (float) Math.sin(an) * 5;
                    p.ponto(xx, y1, TelaContas.alpha(cc, vivo ? 1f : 0.5f));
                    p.ponto(xx, y2, TelaContas.alpha(cc, vivo ? 0.75f : 0.35f));
                    // One rung per segment, at its middle column, between the two strands.
                    if (k == 6) // degrau entre os fios
                        p.fill(xx, (float) Math.floor(Math.min(y1, y2)) + 1, xx + 1, (float) Math.floor(Math.max(y1, y2)),
                                TelaContas.alpha(cc, 0.6f * Math.max(0.35f, aceso)));
                }
                if (aceso > 0.5f || completo)
                    p.halo(x0 + 6, o[1] + 10, 8, 8, verde, completo ? 0.22f : 0.1f);
            }
            p.a = 1f;
        }
    }

    /* ═══════════════════════════════════════════ PATAS9 (0) ═════════════════════════════════════ */

    /** Nove patas acesas conforme o nível; "completo" mistura a cor com ouro. */
    static final class Patas9 extends Carga {
        final int roxo, ouro;

        Patas9(MomentoCtx c) {
            // Nine paws with a 10t exit; "cor2" supplies the gold mixed in on completion.
            super(c, 9, 10f);
            roxo = cor("cor", 0xFF9A6BFF);
            ouro = cor("cor2", 0xFFF5D37A);
        }

        @Override
        void pintar(Pincel p, LinhagemTela.Hud h, float t) {
            float a = TelaContas.entradaSaida(t, 3f, fim, 10f);
            if (a <= 0.01f)
                return;
            p.a = a;
            // 89px panel: 9 paws at a 9px pitch after a 5px margin.
            int[] o = painel(p, h, 89, roxo);
            for (int i = 0; i < 9; i++) {
                float aceso = i < n ? 1f : 0f;
                if (i == n - 1 && n > antes && t - mudou < 5f)
                    aceso = TelaContas.smooth((t - mudou) / 5f);
                float ug = t - gasto, uc = t - completoEm;
                // During 12t after a spend `pataNoGasto` replaces the lit state of every paw.
                if (ug >= 0f && ug < 12f)
                    aceso = TelaContas.pataNoGasto(i, ug) ? 1f : 0f;
                // For 20t after completion each paw mixes purple toward gold, from 0.8 down to
                // 0.5, with a fading halo.
                boolean ok = uc >= 0f && uc < 20f;
                int cc = ok ? TelaContas.mix(roxo, ouro, 0.5f + 0.3f * (1f - uc / 20f))
                        : TelaContas.mix(TelaContas.alpha(MUTED, 0.3f), roxo, aceso);
                p.bitmap(PATA, o[0] + 5 + i * 9, o[1] + 7, TelaContas.alpha(cc, aceso > 0f || ok ? 1f : 0.6f));
                if (ok)
                    p.halo(o[0] + 8.5f + i * 9, o[1] + 10.5f, 6, 6, ouro, 0.3f * (1f - uc / 20f));
            }
            p.a = 1f;
        }
    }

    /* ═══════════════════════════════════════════ CONTORNO / BORDA ═══════════════════════════════ */

    /** Mantém o contorno da entidade aceso enquanto a peça não é encerrada. */
    static final class Contorno extends Tela {
        final Entity quem;
        final int cor;
        final int global;

        Contorno(MomentoCtx c, boolean doAlvo) {
            // Duration 0 with a 6t exit; the outline itself is drawn by `LinhagemContorno`, not by
            // `pintar`.
            super(c, 0, 6f);
            // The plain outline follows the target only when "onde" is "alvo" and a target exists;
            // otherwise it follows the owner.
            quem = doAlvo ? c.alvo() : ("alvo".equals(c.onde()) && c.alvo() != null ? c.alvo() : c.dono());
            // Raw RGB without an alpha byte, unlike `cor()`.
            cor = c.corParam("cor", 0xEBC568);
            global = LinhagemRacas.deTexto(c.texto("_passiva", ""));
        }

        @Override
        public void atualizar(float t) {
            super.atualizar(t);
            if (quem == null)
                return;
            // Relit on every update with the current fight tick until the piece is closed; after
            // that it stops refreshing, and `remover` switches it off.
            if (fim < 0)
                LinhagemContorno.acender(quem.m_19879_(), cor,
                        TelaContas.clarear(cor, 0.5f) & 0xFFFFFF, 10, global,
                        FightClock.tick());
        }

        @Override
        void pintar(Pincel p, LinhagemTela.Hud h, float t) { /* o contorno é desenhado por LinhagemContorno */ }

        @Override
        public void remover() {
            super.remover();
            if (quem != null)
                LinhagemContorno.apagar(quem.m_19879_(), global);
        }
    }

    /** Faixa na borda da tela apontando para a entidade, com seta opcional. */
    static final class Borda extends Tela {
        final int cc;
        final float dur;

        Borda(MomentoCtx c) {
            // The length comes from "_dur", with 30 when it is missing or not positive, and never
            // below 8t.
            super(c, Math.max(8f, (float) (c.num("_dur", 30) > 0 ? c.num("_dur", 30) : 30)), 0f);
            cc = cor("cor", GOLD);
            dur = duracao;
        }

        @Override
        void pintar(Pincel p, LinhagemTela.Hud h, float t) {
            if (t < 0f || t >= dur)
                return;
            // Points at the target whenever one exists; the owner is used only when there is no
            // target.
            Entity sub = "alvo".equals(c.onde()) || c.alvo() != null ? c.alvo() : c.dono();
            LinhagemTela.Hud.Proj q = h.projetar(sub, 1.0);
            if (q == null)
                return;
            // Used here as: [0], [1] for the edge point, [2] for the edge side given to
            // `faixaBorda`, and [3], [4] for the direction the arrow points.
            float[] b = TelaContas.borda(q.dx(), q.dy(), h.W, h.H, 14f);
            // Fades in over 3t and out during the last 8t of the length.
            float a = TelaContas.smooth(t / 3f) * (1f - TelaContas.smooth((t - (dur - 8f)) / 8f));
            p.faixaBorda(h.W, h.H, (int) b[2], 34f, cc, a);
            // Only an explicit Boolean false hides the arrow; a missing or non-Boolean "seta"
            // still draws it.
            if (c.params().get("seta") instanceof Boolean s && !s)
                return;
            // The 14px arrow badge is kept 6px inside the screen on each side.
            float ax = TelaContas.clamp(Math.round(b[0]) - 7, 6, h.W - 20), ay = TelaContas.clamp(Math.round(b[1]) - 7, 6, h.H - 20);
            p.a = a;
            p.plate(ax, ay, 14, 14, 3, 0xE0101B27);
            p.focusRing(ax, ay, 14, 14, 3, TelaContas.alpha(cc, 0.9f));
            float cx = ax + 7, cy = ay + 7, an = (float) Math.atan2(b[4], b[3]), co = (float) Math.cos(an), si = (float) Math.sin(an);
            // The tip sits 4.5px ahead of the centre and the base 2.5px behind it, spread ±4px to
            // each side.
            p.tri(cx + co * 4.5f, cy + si * 4.5f, cx - co * 2.5f - si * 4f, cy - si * 2.5f + co * 4f, cx - co * 2.5f + si * 4f, cy - si * 2.5f - co * 4f, TelaContas.clarear(cc, 0.2f));
            p.a = 1f;
        }
    }

    /* ═══════════════════════════════════════════ SELO_PEITO (0) ═════════════════════════════════ */

    /** Glifo pulsante sobre o peito do alvo. */
    static final class SeloPeito extends Tela {
        final int vermelho;

        SeloPeito(MomentoCtx c) {
            // Duration 0 with a 6t exit, so it lasts until closed.
            super(c, 0, 6f);
            vermelho = cor("cor", 0xFFFF2A2A);
        }

        @Override
        void pintar(Pincel p, LinhagemTela.Hud h, float t) {
            LinhagemTela.Hud.Proj q = h.projetar(c.alvo(), 1.25);
            if (q == null || !q.frente())
                return;
            float a = TelaContas.entradaSaida(t, 4f, fim, 6f);
            if (a <= 0.01f)
                return;
            // The halo breathes with a 40t period; reduced mode holds it at the middle value.
            float resp = reduzido() ? 0.5f : 0.5f + 0.5f * (float) Math.sin(t * Math.PI / 20.0);
            // Shifts by 6 so the 13px glyph is centred on the chest point projected at 1.25.
            int x = Math.round(q.x()) - 6, y = Math.round(q.y()) - 6;
            p.a = a;
            p.halo(x + 6.5f, y + 6.5f, 14, 14, vermelho, 0.25f + 0.25f * resp);
            p.bitmap(SELO_PEITO, x, y, TelaContas.alpha(TelaContas.clarear(vermelho, 0.15f), 0.95f));
            p.a = 1f;
        }
    }
}
