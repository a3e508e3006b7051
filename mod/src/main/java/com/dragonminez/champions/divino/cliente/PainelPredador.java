/*
 * Draws the Sphinxian predator panel of the divine HUD from one PacoteEstado snapshot. A small
 * cross of four plates around a center shows which side the current pose strikes and where the
 * player stands relative to the tracked target, a row of claw icons shows charges, and a text line
 * below shows the status or the next-step hint. The target's UUID arrives packed in four ints of
 * the state. The panel resolves it to a loaded entity through a per-instance cache, computes the
 * player's signed angle from the target's facing, and classifies that angle into a LadoGolpe.
 * Blink and pulse effects are derived from DivinoCliente.agora(), so they need no state of their
 * own.
 */
package com.dragonminez.champions.divino.cliente;

import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.LadoGolpe;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.racas.sphinxian.PredadorDivino;
import com.dragonminez.champions.divino.rede.PacoteEstado;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

final class PainelPredador implements PainelDivino {
    private static final int APAGADO = 0x2E2630;
    private static final int OURO = 0xE8B84A;
    private static final int OURO_FORTE = 0xFFE08A;
    private static final int VIOLETA = 0xB24FD6;
    private static final int VIOLETA_ESCURO = 0x4A2A5E;
    private static final int VERMELHO = 0xD04A3A;
    private static final int CINZA = 0x7A7A7A;
    private static final int BRANCO = 0xFFFFFF;

    /**
     * Cache for alvo: the UUID last looked up, the entity id it resolved to (-1 when unresolved),
     * and the clock time of the last full scan, which throttles rescans of the same UUID.
     */
    private UUID cacheUuid;
    private int cacheId = -1;
    private long ultimaBusca;

    @Override
    public void desenhar(GuiGraphics graphics, Font font, int x, int y, int largura, int altura,
                         PacoteEstado estado, float pt) {
        boolean suprimido = estado.suprimido();
        long agora = DivinoCliente.agora();

        // garrasMax is clamped to 1..10, which also keeps the later division by garrasMax from
        // dividing by zero.
        int garras = estado.valor(0);
        int garrasMax = Math.max(1, Math.min(10, estado.valor(1)));
        int golpe = estado.valor(2);
        boolean alvo = estado.bit(7, 0);
        boolean marcado = estado.bit(7, 1);
        boolean pode = estado.bit(7, 2);
        boolean permissivo = estado.bit(7, 3);
        boolean carregado = estado.bit(7, 4);
        boolean instintoOn = estado.bit(7, 5);
        boolean marca = estado.bit(7, 7);
        long failMs = DivinoCliente.falta(3);
        long expMs = DivinoCliente.falta(6);
        long staggerMs = DivinoCliente.falta(5);

        int cx = x + 14;
        int cy = y + 15;
        int raio = 12;
        // The angle is only computed while bit 0 says a target exists. onde stays null when the
        // target entity isn't loaded or is the local player, and then the side and hit checks are
        // skipped too.
        Double onde = alvo ? anguloDoPredador(estado) : null;
        LadoGolpe lado = onde == null ? null : ladoDe(onde);
        // Pose codes 1 to 4 map to the enum constants in declaration order, so 3 selects
        // LadoGolpe.values()[2]. Any other value means no pose, and every plate is drawn off.
        LadoGolpe poseLado = golpe >= 1 && golpe <= 4 ? LadoGolpe.values()[golpe - 1] : null;
        boolean acerta = poseLado != null && lado != null
                && PredadorDivino.aceita(poseLado, lado, permissivo, false);
        // pulso swings between 0.6 and 1.0 with a period of about 0.8 seconds (2π × 130 ms).
        float pulso = 0.8F + 0.2F * (float) Math.sin(agora / 130.0);
        // While expMs is between 0 and 1000 ms the lit plates blink, toggling every 120 ms because
        // bit 0 of agora/120 flips at that rate.
        boolean expBruto = expMs > 0L && expMs < 1000L && (agora / 120L & 1L) == 0L;
        int brutoOff = suprimido ? 0x3A3A3A : APAGADO;

        // Plates use the same frame as the marker below: front on top, back at the bottom, left
        // and right flanks at the sides.
        placa(graphics, cx - 5, cy - raio, 10, 3,
                lado(poseLado, LadoGolpe.FRENTE, permissivo, acerta, expBruto, brutoOff, suprimido, pulso), pt);
        placa(graphics, cx - 5, cy + raio - 3, 10, 3,
                lado(poseLado, LadoGolpe.COSTAS, permissivo, acerta, expBruto, brutoOff, suprimido, pulso), pt);
        placa(graphics, cx - raio, cy - 5, 3, 10,
                lado(poseLado, LadoGolpe.FLANCO_ESQUERDO, permissivo, acerta, expBruto, brutoOff, suprimido, pulso), pt);
        placa(graphics, cx + raio - 3, cy - 5, 3, 10,
                lado(poseLado, LadoGolpe.FLANCO_DIREITO, permissivo, acerta, expBruto, brutoOff, suprimido, pulso), pt);

        int dot = suprimido ? 0x4A4A4A : VIOLETA_ESCURO;
        // Four 2x2 dots at the diagonal corners, 8 px from the center on each axis.
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                graphics.m_280509_(cx + sx * 8 - 1, cy + sy * 8 - 1, cx + sx * 8 + 1, cy + sy * 8 + 1,
                        PainelDivinoHud.cor(dot, pt));
            }
        }
        int centro = suprimido ? CINZA : alvo ? (instintoOn ? OURO_FORTE : OURO) : APAGADO;
        graphics.m_280509_(cx - 2, cy - 2, cx + 2, cy + 2, PainelDivinoHud.cor(centro, pt));
        graphics.m_280509_(cx - 1, cy - 4, cx + 1, cy - 3, PainelDivinoHud.cor(centro, pt));

        // sin gives x and -cos gives y, so 0° (front) lands on the top plate and +90° on the right
        // plate. For onde = 90 and dist 9.5 the marker centers at (cx + 10, cy).
        if (onde != null) {
            double rad = Math.toRadians(onde);
            double dist = raio - 2.5;
            int px = cx + (int) Math.round(Math.sin(rad) * dist);
            int py = cy - (int) Math.round(Math.cos(rad) * dist);
            graphics.m_280509_(px - 2, py - 2, px + 2, py + 2, PainelDivinoHud.cor(0x0E0A0C, pt));
            graphics.m_280509_(px - 1, py - 1, px + 1, py + 1,
                    PainelDivinoHud.cor(suprimido ? CINZA : acerta ? OURO_FORTE : BRANCO, pt));
        }

        int gxGarras = x + 34;
        // Spacing fits all claws into the width left after the 34 px offset, kept between 7 and 15
        // px: largura 100 with 5 claws gives 64 / 5 = 12 px per claw.
        int passo = Math.min(15, Math.max(7, (largura - 36) / garrasMax));
        boolean pisca = failMs > 0L && failMs < 1500L && (agora / 110L & 1L) == 0L;
        for (int g = 0; g < garrasMax; g++) {
            int ox = gxGarras + g * passo;
            boolean acesa = g < garras;
            // Only the last lit claw flashes red, while failMs is under 1500 ms, on a 110 ms
            // toggle. Unlit claws use the same off color as the plates.
            int base = !acesa ? brutoOff
                    : suprimido ? CINZA
                    : pisca && g == garras - 1 ? VERMELHO
                    : carregado ? VIOLETA : OURO;
            garra(graphics, ox, y + 1, base, pt);
        }
        if (marca) {
            int fx = x + 34;
            int fy = y + 13;
            placa(graphics, fx, fy, 9, 3, suprimido ? CINZA : marcado ? VIOLETA : VIOLETA_ESCURO, pt);
        }

        // The exposure text takes priority over the no-target text, and both are hidden while
        // suppressed.
        if (staggerMs > 0L && !suprimido) {
            PainelDivinoHud.texto(graphics, font, Component.m_237115_("hud.dragonminez.divino.sphinxian.exposto"),
                    x + 46, y + 11, VERMELHO, pt);
        } else if (!alvo && !suprimido) {
            PainelDivinoHud.texto(graphics, font, Component.m_237115_("hud.dragonminez.divino.sphinxian.sem_alvo"),
                    x + 46, y + 11, 0x9A9A9A, pt);
        }

        // The bottom line is chosen in this order: kit not unlocked, dom time remaining, bote
        // ready, and otherwise the hint with the configured minimum.
        long domMs = DivinoCliente.domFaltaMs();
        if (estado.kit() < 1) {
            PainelDivinoHud.texto(graphics, font, Component.m_237110_(
                            "hud.dragonminez.divino.sphinxian.travado_n", PainelDivinoHud.maestriaDomTexto()),
                    x + 34, y + 21, 0x9A9A9A, pt);
        } else if (domMs > 0L) {
            PainelDivinoHud.linhaDom(graphics, font, x + 34, y + 21, estado, pt);
        } else if (pode && !suprimido) {
            int corBote = (agora / 220L & 1L) == 0L ? OURO_FORTE : OURO;
            PainelDivinoHud.texto(graphics, font, Component.m_237110_(
                            "hud.dragonminez.divino.sphinxian.bote", DomTecla.DOM.m_90863_()),
                    x + 34, y + 21, corBote, pt);
        } else {
            // mínimo configurado para o bote, exibido na dica
            int min = (int) Divino.atual().numero(RacaDivina.SPHINXIAN, "boteInstintoMin", instintoOn,
                    PredadorDivino.padraoDe("boteInstintoMin"));
            // The hint never shows fewer than 1, even when the configured minimum is 0 or
            // negative.
            int faltam = Math.max(1, min);
            PainelDivinoHud.texto(graphics, font, Component.m_237110_(
                            "hud.dragonminez.divino.sphinxian.bote_falta", faltam),
                    x + 34, y + 21, 0x9A9A9A, pt);
        }
    }

    // cor de uma placa: lado exato da pose em ouro pulsando; flanco aceito no modo permissivo em tom fixo; senão apagado
    private static int lado(LadoGolpe poseLado, LadoGolpe base, boolean permissivo, boolean acerta,
                            boolean pisca, int brutoOff, boolean suprimido, float pulso) {
        if (poseLado == null) return brutoOff;
        boolean exato = poseLado == base;
        // In permissive mode a flank pose also lights the other flank plate; with only left and
        // right as flanks, this means the opposite side.
        boolean adjacenteClass = permissivo && poseLado.flanco() && base.flanco() && poseLado != base;
        if (!exato && !adjacenteClass) return brutoOff;
        if (suprimido) return CINZA;
        // Suppression is checked before the expiry blink, and the blink blanks only plates that
        // would otherwise be lit.
        if (pisca) return brutoOff;
        int cor = exato ? (acerta ? OURO_FORTE : OURO) : 0x8A6A2E;
        if (exato) {
            // Exact plates scale each RGB channel by pulso. With OURO and pulso 0.6, the red
            // channel 232 becomes 139. The result carries no alpha bits.
            int r = (int) (((cor >> 16) & 0xFF) * pulso);
            int g = (int) (((cor >> 8) & 0xFF) * pulso);
            int b = (int) ((cor & 0xFF) * pulso);
            return (r << 16) | (g << 8) | b;
        }
        return cor;
    }

    // retângulo de cantos recortados
    private static void placa(GuiGraphics graphics, int x, int y, int w, int h, int cor, float pt) {
        int c = PainelDivinoHud.cor(cor, pt);
        // Two overlapping fills, one inset by 1 px horizontally and one inset vertically, cover
        // everything except the four corner pixels. A 10x3 plate keeps its middle row at full
        // width and trims the top and bottom rows to 8 px.
        graphics.m_280509_(x + 1, y, x + w - 1, y + h, c);
        graphics.m_280509_(x, y + 1, x + w, y + h - 1, c);
    }

    // garra fina de 9px de altura
    private static void garra(GuiGraphics graphics, int x, int yBase, int cor, float pt) {
        int c = PainelDivinoHud.cor(cor, pt);
        for (int k = 0; k < 9; k++) {
            // Across the 9 rows the offset steps 2, 2, 2, 1, 1, 1, 0, 0, 0. The width (1 + k/4) is
            // 1 for rows 0–3, 2 for rows 4–7 and 3 for row 8, so the claw narrows toward the top
            // and leans right.
            int rec = (8 - k) / 3; // recua levemente pra dar conicidade de garra
            graphics.m_280509_(x + rec, yBase + k, x + rec + (1 + k / 4), yBase + k + 1, c);
        }
    }

    /**
     * Returns the player's signed angle around the target's facing. It returns null when there is
     * no local player or level, when the UUID doesn't resolve, or when it resolves to the local
     * player.
     */
    private Double anguloDoPredador(PacoteEstado estado) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;
        // Values 8 and 9 form the most significant long, and 10 and 11 the least significant. Each
        // low int is masked so that a negative value doesn't sign-extend over the high 32 bits.
        UUID uuid = new UUID(((long) estado.valor(8) << 32) | (estado.valor(9) & 0xFFFFFFFFL),
                ((long) estado.valor(10) << 32) | (estado.valor(11) & 0xFFFFFFFFL));
        Entity marcado = alvo(mc.f_91073_, uuid);
        if (marcado == null || marcado == mc.f_91074_) return null;
        // dx and dz point from the target to the player, which is the direction angulo measures.
        return angulo(marcado.m_146908_(), mc.f_91074_.m_20185_() - marcado.m_20185_(),
                mc.f_91074_.m_20189_() - marcado.m_20189_());
    }

    // resolve o UUID recebido para a entidade no mundo: cache simples + varredura no máximo a cada 250ms
    private Entity alvo(ClientLevel level, UUID uuid) {
        // Fast path: the cached id is looked up directly and trusted only if the entity there
        // still has the same UUID; otherwise the id is dropped.
        if (uuid.equals(cacheUuid) && cacheId >= 0) {
            Entity e = level.m_6815_(cacheId);
            if (e != null && uuid.equals(e.m_20148_())) return e; // cache acertou: zero varredura
            cacheId = -1;
        }
        long agora = DivinoCliente.agora();
        // A miss on the same UUID within 250 ms returns null without scanning. A new UUID always
        // scans at once.
        if (uuid.equals(cacheUuid) && agora - ultimaBusca < 250L) return null;
        ultimaBusca = agora;
        cacheUuid = uuid;
        cacheId = -1;
        // Linear scan over the level's entities. The first UUID match is cached by id, so later
        // frames take the fast path.
        for (Entity e : level.m_104735_()) {
            if (uuid.equals(e.m_20148_())) {
                cacheId = e.m_19879_();
                return e;
            }
        }
        return null;
    }

    // diferença angular assinada entre o facing da entidade e a direção até o player: 0=frente, ±90=flanco, ±180=costas
    static Double angulo(double yawEntidade, double dx, double dz) {
        // Returns null when either offset is not finite, or when the horizontal distance is below
        // 1e-4 blocks, where the direction would be meaningless.
        if (!Double.isFinite(dx) || !Double.isFinite(dz) || dx * dx + dz * dz < 1.0E-8) return null;
        if (!Double.isFinite(yawEntidade)) return null;
        double rad = Math.toRadians(yawEntidade);
        // Forward vector for the yaw as used here: yaw 0 faces +z, and yaw 90 faces -x.
        double fx = -Math.sin(rad), fz = Math.cos(rad);
        double cruz = fx * dz - fz * dx; // >0 = à direita de quem enxerga
        double dot = fx * dx + fz * dz;
        // atan2 of cross and dot gives a signed angle in -180..180. For example, yaw 0 with the
        // player at dx = -5, dz = 0 gives cross 5 and dot 0, so 90°, which ladoDe maps to
        // FLANCO_DIREITO.
        return Math.toDegrees(Math.atan2(cruz, dot)); // assinado: ±180 costas
    }

    /**
     * Bounds are inclusive: exactly 60° is front and exactly 120° is back. Between them the sign
     * picks the flank, so -100 gives FLANCO_ESQUERDO.
     */
    static LadoGolpe ladoDe(double graus) {
        double abs = Math.abs(graus);
        if (abs <= 60.0) return LadoGolpe.FRENTE;
        if (abs >= 120.0) return LadoGolpe.COSTAS;
        return graus > 0 ? LadoGolpe.FLANCO_DIREITO : LadoGolpe.FLANCO_ESQUERDO;
    }
}
