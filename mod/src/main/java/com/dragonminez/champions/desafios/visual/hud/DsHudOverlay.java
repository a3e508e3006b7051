/*
 * Draws the challenge-mode HUD on the client after each GUI render pass, and turns incoming
 * challenge cues into announcement cards, centre words and sounds. desenhar picks either the tier
 * plate or the boss bar for the top. It hands the bottom of that block to the announcer, then
 * stacks the right-column panels, each starting from the y the previous one returned. aoCue writes
 * the power-up fields that powerup() and powerupAtivo() later read, while the boss-bar shadow,
 * combo pulse, fade-in and timing fields persist across frames in statics. limpar resets that
 * shared state between sessions.
 */
package com.dragonminez.champions.desafios.visual.hud;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.cliente.DsEstado;
import com.dragonminez.champions.desafios.cliente.DsHud;
import com.dragonminez.champions.desafios.comum.DsBau;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.comum.DsEstadoMembro;
import com.dragonminez.champions.desafios.comum.DsFase;
import com.dragonminez.champions.desafios.comum.DsSituacaoSala;
import com.dragonminez.champions.desafios.comum.DsTipo;
import com.dragonminez.champions.desafios.visual.fx.DsJsonCue;
import com.dragonminez.champions.desafios.visual.musica.DsMusicaCliente;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.util.FadeAlpha;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * HUD do modo desafio: placa de tempo/tier e progresso (ou barra de chefe) no topo, rastreador de
 * objetivo, painel LS (PONTOS/COMBO/ZENI), medidor de bau e power-up na coluna direita, grupo e
 * estado do próprio jogador.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DsHudOverlay {

    /**
     * No instances: every field and handler is static, and the class annotation registers desenhar
     * on the client event bus.
     */
    private DsHudOverlay() {
    }

    /**
     * Vida atrasada da barra do chefe (a sombra que desce depois do dano).
     */
    private static float chefeLento = 1f;
    /**
     * Boss health seen on the previous frame; a lower value this frame counts as a drop and
     * restarts the delay before the shadow follows.
     */
    private static float chefeAlvoAnterior = 1f;

    /**
     * Instantes (nanoTime) da última queda de vida do chefe, da última subida de combo e da última troca de fase.
     */
    private static long chefeBaixouEm, comboSubiuEm, chefeFaseEm;
    /**
     * Combo value from the previous drawn panel; a higher current value restarts the pulse timer
     * in painelLs.
     */
    private static int comboAnterior;
    /**
     * Starts at -1 because barraChefe clamps the phase to at least 0, so the first boss frame
     * always counts as a phase change, which sets chefeFaseEm and refills the shadow.
     */
    private static int chefeFaseAnterior = -1;

    /**
     * Custo médio do overlay por quadro, em ms.
     */
    private static double msMedia;

    /**
     * Returns the smoothed cost that desenhar updates only at the end of a fully drawn frame;
     * frames that return early leave it unchanged.
     */
    public static double msPorQuadro() {
        return msMedia;
    }

    /**
     * X da coluna direita: a caixa do layout, ou encostada na borda direita com margem de 8.
     */
    private static int colX(int w, int rw) {
        OverlayPacking.Box c = DsHudLayout.coluna();
        // Without a layout box the column hugs the right edge, e.g. w=427 and rw=142 give
        // x=427-142-8=277.
        return c != null ? c.x() : w - rw - 8;
    }

    /**
     * An empty string means no active power-up; aoCue sets it, and powerup() empties it again once
     * its time runs out.
     */
    private static String powerupTipo = "";

    /**
     * Limpa o estado do HUD para que nada passe de uma sessão para outra.
     */
    public static void limpar() {
        // Refilling the shadow and setting the phase back to -1 makes the next boss start from a
        // full bar with a fresh phase flash.
        chefeLento = 1f;
        chefeFaseAnterior = -1;
        comboAnterior = 0;
        // Emptying powerupTipo is enough to switch off both powerup() and powerupAtivo(), so the
        // colour and timing fields are left as they are.
        powerupTipo = "";
        DsAnunciadorCliente.limpar();
    }

    /**
     * Reage aos cues do desafio com cartões, palavras e sons.
     */
    public static void aoCue(DsCue c, long chegou) {
        DsEstado e = DsCliente.estado();
        JsonObject x = DsJsonCue.extra(c);
        // Cards that do not pick their own colour use this accent, which depends on whether the
        // run is a rift.
        int acento = e.rift() ? 0xFFEBC568 : 0xFF94CFE2;
        switch (c.tipo()) {
            case "anuncio" -> {
                // These two announcement ids end the case with no card at all.
                if (c.id().equals("ds.anuncio.fenda_fecha") || c.id().equals("ds.anuncio.bastiao_caiu")) break;
                // Priority defaults to 2; a value of 3 or more also swaps the accent for the
                // warning colour on the card.
                int p = DsJsonCue.i(x, "p", 2);
                String chave = DsAnunciadorCliente.variante(c.id());
                // The subtitle exists only when I18n.m_118936_ accepts the id plus ".sub";
                // otherwise the card gets a null subtitle.
                Component sub = I18n.m_118936_(c.id() + ".sub")
                        ? DsJsonCue.texto(c.id() + ".sub", x.get("args")) : null;
                DsAnunciadorCliente.cartao(DsJsonCue.texto(chave, x.get("args")), sub, p, p >= 3 ? 0xFFE8685A : acento);
            }
            case "onda" -> {
                // Without an "n" in the extra data, the wave number is the state's index plus one.
                int n = DsJsonCue.i(x, "n", e.indice() + 1);
                if ("inicio".equals(c.id())) {
                    DsTipo tipo = DsTipo.porId(DsJsonCue.s(x, "tipo", ""), true);
                    Component sub = tipo == DsTipo.NENHUM ? null : DsPecas.t(tipo.chave());
                    // The card for the wave at or past e.total() gets priority 3; earlier waves
                    // get 2. For example, with 5 waves, wave 5 gets 3.
                    DsAnunciadorCliente.cartao(DsPecas.t("dsv.anuncio.onda", n), sub, n >= e.total() ? 3 : 2, 0xFF94CFE2);
                    DsMusicaCliente.stinger("dragonminez:champions_ground_impact", 0.8f, 0.9f, false);
                } else if ("fim".equals(c.id())) {
                    DsAnunciadorCliente.cartao(DsPecas.t(DsAnunciadorCliente.variante("dsv.anuncio.onda_fim")),
                            DsPecas.t("dsv.anuncio.onda_fim.sub", DsPecas.moeda(DsCliente.hud().zeniBanco())), 1, 0xFFEBC568);
                    DsMusicaCliente.stinger("dragonminez:confirm_menu", 0.6f, 1.0f, false);
                    DsMusicaCliente.somCena("dragonminez:champions_explosion_pop", 0.5f, 1.0f);
                } else if ("pronto".equals(c.id())) {
                    // Both numbers default to 1 when the cue lacks "n" or "de".
                    DsAnunciadorCliente.palavra(DsPecas.t("dsv.palavra.pronto", DsJsonCue.i(x, "n", 1),
                            DsJsonCue.i(x, "de", 1)), 0xFF94CFE2);
                }
            }
            case "elite" -> {
                String nome = DsJsonCue.s(x, "nome", "");
                // An empty name leaves the card without a subtitle; otherwise DsJsonCue.ehChave
                // decides whether the name is translated as a key or shown literally.
                Component sub = nome.isEmpty() ? null : (DsJsonCue.ehChave(nome) ? DsPecas.t(nome) : DsPecas.lit(nome));
                DsAnunciadorCliente.cartao(DsPecas.t("dsv.anuncio.elite"), sub, 2, 0xFFEBC568);
                DsMusicaCliente.stinger("dragonminez:lockon", 0.7f, 1.0f, false);
                DsMusicaCliente.somCena("dragonminez:champions_explosion_build", 0.5f, 1.0f);
            }
            case "sala" -> {
                switch (c.id()) {
                    case "altar" -> DsAnunciadorCliente.cartao(DsPecas.t("dsv.anuncio.altar"),
                            DsPecas.t("dsv.anuncio.altar.sub"), 2, 0xFF6FE3A1);
                    case "limpa" -> {
                        DsMusicaCliente.stinger("dragonminez:confirm_menu", 0.6f, 1.0f, false);
                        DsMusicaCliente.somCena("dragonminez:champions_explosion_pop", 0.5f, 1.0f);
                    }
                    case "chegada" -> {
                        // Only a Player entity gets the arrival word; a missing level, a negative
                        // id or any other entity type shows nothing.
                        Entity en = entidade(c.entidade());
                        if (en instanceof Player pl) {
                            DsAnunciadorCliente.palavra(DsPecas.t("dsv.palavra.chegou", pl.m_7755_().getString()), 0xFF94CFE2);
                        }
                    }
                    case "falhou" -> DsMusicaCliente.stinger("dragonminez:block2", 0.6f, 0.7f, false);
                    default -> {
                    }
                }
            }
            case "ouro" -> DsAnunciadorCliente.palavra(DsPecas.t("dsv.palavra.ouro"), 0xFFFFD54A);
            case "powerup" -> {
                // These four fields drive the power-up card until it expires or limpar runs.
                powerupTipo = c.id();
                // A cue colour of 0 falls back to a default, and that default carries no alpha
                // byte.
                powerupCor = c.cor() == 0 ? 0xFFD54A : c.cor();
                // A non-positive duration becomes 240, in the same clock units as
                // DsCliente.agora(), because powerup() subtracts powerupDesde from that clock.
                powerupDur = c.duracao() > 0 ? c.duracao() : 240;
                powerupDesde = chegou;
                // The dsc.powerup key wins when I18n.m_118936_ accepts it; otherwise the
                // dsv.powerup key is used. powerup() repeats this lookup each frame.
                Component nome = I18n.m_118936_("dsc.powerup." + c.id())
                        ? DsPecas.t("dsc.powerup." + c.id())
                        : DsPecas.t("dsv.powerup." + c.id());
                // OR-ing in the top byte gives the card an opaque accent even when the stored
                // colour has no alpha.
                DsAnunciadorCliente.cartao(nome, DsPecas.t("dsv.powerup." + c.id() + ".sub"), 2, powerupCor | 0xff000000);
                DsMusicaCliente.stinger("senzu".equals(c.id()) ? "dragonminez:senzu" : "dragonminez:absorb1",
                        "senzu".equals(c.id()) ? 0.7f : 0.6f, 1.0f, false);
            }
            case "esquiva" -> {
                // Only a perfect dodge by the local player reacts; dodges by others are ignored.
                if ("perfeita".equals(c.id()) && eu(c.entidade())) {
                    DsAnunciadorCliente.palavra(DsPecas.t("dsv.palavra.perfeito"), 0xFFFFFFFF);
                    DsMusicaCliente.stinger("dragonminez:zanzoken", 0.7f, 1.0f, false);
                    DsMusicaCliente.somCena("dragonminez:evasion1", 0.5f, 1.0f);
                }
            }
            case "combo" -> {
                // Only the local player's combo milestone shows a word; the count defaults to 10.
                if (eu(c.entidade())) {
                    DsAnunciadorCliente.palavra(DsPecas.t("dsv.palavra.combo", DsJsonCue.i(x, "n", 10)), 0xFFEBC568);
                    DsMusicaCliente.stinger("dragonminez:ki_sparks", 0.6f, 1.3f, false);
                }
            }
            case "queda" -> {
                Entity en = entidade(c.entidade());
                // An entity not loaded on the client gives an empty name, so the word still shows,
                // just without a name.
                String nome = en == null ? "" : en.m_7755_().getString();
                switch (c.id()) {
                    case "derrubado" -> {
                        // The sound always plays, but the word is skipped for the local player,
                        // whose own downed state is drawn by estadoProprio.
                        if (!eu(c.entidade())) DsAnunciadorCliente.palavra(DsPecas.t("dsv.palavra.caiu", nome), 0xFFE8685A);
                        DsMusicaCliente.stinger("dragonminez:champions_ground_impact", 0.7f, 0.85f, false);
                    }
                    case "revivido", "voltou" -> {
                        DsAnunciadorCliente.palavra(DsPecas.t("dsv.palavra.levantou", nome), 0xFF6FE3A1);
                        DsMusicaCliente.stinger("dragonminez:aura_start", 0.6f, 1.0f, false);
                    }
                    default -> {
                    }
                }
            }
            case "objetivo" -> {
                // Ids outside this map give an empty key; the branches below still handle the
                // messenger and crystal ids before the empty key suppresses any word.
                String chave = switch (c.id()) {
                    case "zona_captura" -> "dsv.palavra.zona";
                    case "esfera_parou" -> "dsv.palavra.esfera";
                    case "pilar_caiu" -> "dsv.palavra.pilar";
                    case "gerador_caiu" -> "dsv.palavra.gerador";
                    case "pedaco" -> "dsv.palavra.pedaco";
                    default -> "";
                };
                // Checked before the key test because this id maps to the empty key yet still
                // needs a card.
                if ("mensageiro_fugiu".equals(c.id())) {
                    DsAnunciadorCliente.cartao(DsPecas.t("dsv.anuncio.mensageiro"),
                            DsPecas.t("dsv.anuncio.mensageiro.sub"), 2, 0xFFFFD54A);
                } else if ("cristal_dano".equals(c.id())) {
                    // Dano no cristal só soa, sem palavra na tela.
                    DsMusicaCliente.stinger("dragonminez:block2", 0.6f, 0.8f, false);
                } else if (!chave.isEmpty()) {
                    // Zone capture and sphere stop use the cool accent; pillar, generator and
                    // fragment words use the other colour.
                    DsAnunciadorCliente.palavra(DsPecas.t(chave), "zona_captura".equals(c.id()) || "esfera_parou".equals(c.id()) ? 0xFF94CFE2 : 0xFFFF5FA2);
                }
            }
            case "chefe" -> {
                if ("aberto".equals(c.id())) {
                    DsAnunciadorCliente.palavra(DsPecas.t("dsv.palavra.aberto"), 0xFFFFF4D6);
                    DsMusicaCliente.stinger("dragonminez:parry", 0.8f, 1.2f, false);
                } else if ("quebra".equals(c.id())) {
                    DsAnunciadorCliente.palavra(DsPecas.t("dsv.palavra.quebra"), 0xFFEBC568);
                }
            }
            // Golpe encerrado com duração: o alvo ficou aberto.
            case "golpe_fim" -> {
                // A finished attack with a positive duration reacts exactly like the boss "aberto"
                // cue: the same word, colour and sound.
                if (c.duracao() > 0) {
                    DsAnunciadorCliente.palavra(DsPecas.t("dsv.palavra.aberto"), 0xFFFFF4D6);
                    DsMusicaCliente.stinger("dragonminez:parry", 0.8f, 1.2f, false);
                }
            }
            case "portal" -> {
                if ("abrir".equals(c.id())) {
                    DsMusicaCliente.stinger("dragonminez:tp_short", 0.5f, 0.7f, false);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Resolves a cue's entity id; negative ids or no loaded level give null, and callers treat
     * null as "no entity".
     */
    private static Entity entidade(int id) {
        ClientLevel l = Minecraft.m_91087_().f_91073_;
        return l != null && id >= 0 ? l.m_6815_(id) : null;
    }

    /**
     * True only when a local player exists and its entity id equals the cue's id.
     */
    private static boolean eu(int id) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p != null && p.m_19879_() == id;
    }

    /**
     * Returns true to skip the whole HUD for this frame; desenhar then also clears ultimoQuadro.
     */
    private static boolean escondido(Minecraft mc) {
        // No local player, or either of the two option flags set, hides everything straight away.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_) return true;
        // Qualquer tela aberta esconde o HUD, exceto a de escolha.
        if (mc.f_91080_ != null && !(mc.f_91080_ instanceof DsTelaEscolha)) return true;
        // A throw in the first hook also skips the cinematic check, because both calls share one
        // try block.
        try {
            if (TabListGate.hidesHud()) return true;
            if (ChampionsCinematicClientState.isLocalHudHidden()) return true;
        } catch (RuntimeException | LinkageError ignored) {
            // Sem esses ganchos disponíveis, segue para a checagem da luta.
        }
        // When nothing else hides the HUD, the answer comes down to whether FightScreen is taking
        // over the screen.
        return FightScreen.takingOver();
    }

    /**
     * Fade-in amount from 0 to 1; it is zeroed when the challenge is inactive or after a gap of
     * more than 250 ms, but not while the HUD is merely hidden.
     */
    private static float presenca;
    /**
     * Wall-clock ms of the last drawn frame; 0 means no previous frame, which makes the next dt 0.
     */
    private static long ultimoQuadro;

    /**
     * Runs after the GUI renders. Order matters: the top block's bottom y places the announcer,
     * and each right-column panel starts 4 px below the y the previous one returned.
     */
    @SubscribeEvent
    public static void desenhar(RenderGuiEvent.Post ev) {
        DsEstado e = DsCliente.estado();
        Minecraft mc = Minecraft.m_91087_();
        // An inactive challenge zeroes the fade but keeps ultimoQuadro, so the next active frame
        // usually sees a gap over 250 ms and fades in from 0.
        if (!e.ativa()) {
            presenca = 0f;
            return;
        }
        long agoraMs = System.currentTimeMillis();
        // A pause of over 250 ms since the last drawn frame restarts the fade-in from zero.
        boolean voltou = ultimoQuadro != 0L && agoraMs - ultimoQuadro > 250L;
        if (voltou) {
            presenca = 0f;
        }
        // dt is 0 on the first frame, 1/60 s right after a gap, and otherwise the real gap capped
        // at 0.1 s. For example, 16 ms gives 0.016.
        float dt = ultimoQuadro == 0L ? 0f : voltou ? 1f / 60f : Math.min(0.1f, (agoraMs - ultimoQuadro) / 1000f);
        // Hiding zeroes ultimoQuadro but not presenca, so the first visible frame after a hide has
        // dt 0 and the HUD comes back at its previous fade level.
        if (escondido(mc) || DsCliente.cinematica()) {
            ultimoQuadro = 0L;
            return;
        }
        ultimoQuadro = agoraMs;
        long t0 = System.nanoTime();
        // Rising by 4 per second, the fade completes in about 0.25 s, roughly 15 frames at 60 fps.
        presenca = Math.min(1f, presenca + dt * 4f);
        float a = DsPecas.sai(presenca);
        GuiGraphics g = ev.getGuiGraphics();
        int w = ev.getWindow().m_85445_(), h = ev.getWindow().m_85446_();
        DsHud hud = DsCliente.hud();
        // The offset runs from -6 px at a=0 to 0 at a=1, so the top block slides down into place
        // as it fades in.
        int desl = Math.round((1f - a) * -6f);
        boolean chefe = DsHudLayout.chefe(e);
        // Topo: caixa do layout, ou centralizado com largura limitada à tela; desl faz a entrada descer.
        OverlayPacking.Box caixa = DsHudLayout.topo();
        // Without a layout box the width is capped at the screen minus 16 and centred. For
        // example, w=300 without a boss gives min(320,284)=284 and tx=8.
        int tx = caixa != null ? caixa.x() : (w - Math.min(chefe ? CHEFE_W : PLACA_W, w - 16)) / 2;
        int tw = caixa != null ? caixa.width() : Math.min(chefe ? CHEFE_W : PLACA_W, w - 16);
        int ty = (caixa != null ? caixa.y() : 4) + desl;
        int topo;
        if (chefe) {
            topo = barraChefe(g, e, hud, tx, tw, ty, a, dt);
        } else {
            topo = placa(g, e, hud, tx, tw, ty, a);
        }
        // Anúncios logo abaixo do topo, ou onde o layout mandar.
        DsAnunciadorCliente.desenhar(g, w, DsHudLayout.legado ? topo + 8 : DsHudLayout.anuncioY(w, topo));
        // Coluna direita (rastreador/painel/bau/power-up) empilhada a partir de 30% da altura sem caixa.
        OverlayPacking.Box col = DsHudLayout.coluna();
        // Without a column box the right column starts at 30% of the screen height; a 240-px-high
        // screen gives ry=72.
        int ry = col != null ? col.y() : Math.round(h * 0.30f);
        // Each panel returns its bottom y, and a skipped panel returns its input minus 4, so the
        // +4 gap cancels and the next panel takes its place.
        int fim = rastreador(g, e, hud, w, ry, a);
        fim = painelLs(g, e, hud, w, fim + 4, a);
        fim = medidorBau(g, e, hud, w, fim + 4, a);
        powerup(g, w, fim + 4, a);
        // Grupo na caixa do layout, ou à esquerda a 35% da altura.
        OverlayPacking.Box gr = DsHudLayout.grupo();
        // The group panel sits at x=8 and 35% of the height unless the layout supplies a box.
        grupo(g, e, hud, gr != null ? gr.x() : 8, gr != null ? gr.y() : Math.round(h * 0.35f), a);
        estadoProprio(g, e, hud, w, h, a);
        // Palavras no centro, logo abaixo da mira.
        DsAnunciadorCliente.desenharPalavra(g, w / 2f, h / 2f + 24f);
        double ms = (System.nanoTime() - t0) / 1e6;
        // Exponential average with weight 0.05 per frame: a 2 ms frame moves an average of 1 ms to
        // 1.05 ms.
        msMedia = msMedia * 0.95 + ms * 0.05;
    }

    /**
     * Fallback widths for the top plate and the boss bar when the layout gives no box, and the
     * plate's height; RASTREADOR_W caps every right-column panel's width.
     */
    static final int PLACA_W = 320;
    static final int PLACA_H = 26;
    static final int CHEFE_W = 360;
    static final int RASTREADOR_W = 150;

    /**
     * Draws the tier plate with its name, time, room track, intensity bar and mutator cards, and
     * returns the y just below everything it drew.
     */
    private static int placa(GuiGraphics g, DsEstado e, DsHud hud, int x, int pw, int y, float a) {
        int acento = e.rift() ? 0xFFEBC568 : 0xFF94CFE2;
        DsPecas.placa(g, x, y, pw, PLACA_H, 6, acento, a);
        // Losango de tier + nome da arena/fenda.
        int gx = x + 13, gy = y + PLACA_H / 2;
        DsPecas.losango(g, gx, gy, 7, DsPecas.a(acento, 0.95f * a), true);
        // A smaller dark diamond drawn over the accent one leaves a 2-px accent rim around the
        // numeral.
        DsPecas.losango(g, gx, gy, 5, DsPecas.a(0x101B27, a), true);
        Component tier = DsPecas.lit(DsPecas.romano(e.tier()));
        DsPecas.textoCentro(g, tier, gx + 1, gy - 4, acento, a);
        Component nome = DsPecas.t(tituloChave(e));
        int resta = e.tempoRestante();
        // The countdown only replaces the elapsed time when a limit exists and at most 3600
        // remain, in the units tempoRestante uses.
        boolean contagem = e.tempoLimite() > 0 && resta <= 3600;
        // Plain colour without a countdown; a warning colour at 600 or less remaining, and an
        // amber one otherwise.
        int corT = !contagem ? 0xFFE4EDF3 : resta <= 600 ? 0xFFE8685A : 0xFFFFB547;
        // Contagem regressiva quando falta pouco; senão o tempo decorrido, com o par se houver.
        Component tempo = contagem ? DsPecas.lit(DsPecas.relogio(resta))
                : (e.tempoPar() > 0
                ? DsPecas.lit(DsPecas.relogio(e.tempoDecorrido()))
                .m_7220_(DsPecas.t("dsv.hud.par", DsPecas.relogio(e.tempoPar()))
                        .m_130938_(s -> s.m_178520_(0x8C9DAC)))
                : DsPecas.lit(DsPecas.relogio(e.tempoDecorrido())));
        DsPecas.fonte().m_92852_(tempo);
        DsPecas.textoDireita(g, tempo, x + pw - 9, y + 9, corT, a);
        // Trilha de progresso: bolas para salas comuns, losangos para guardiões e chefes.
        int n = e.total();
        // Beads are 11 px apart, or 9 px when there are more than 8 rooms.
        int passo = n > 8 ? 9 : 11;
        int contas = (n - 1) * passo;
        // The bead track is centred on the plate, then pushed 18 px right. For example, n=10 gives
        // passo=9, contas=81 and cx0=x+pw/2-40+18.
        int cx0 = x + pw / 2 - contas / 2 + 18;
        // The name gets the gap between its start and 10 px before the first bead, but never less
        // than 30 px when truncated.
        int espacoNome = cx0 - 10 - (gx + 12);
        DsPecas.texto(g, DsPecas.caber(nome, Math.max(30, espacoNome)), gx + 12, y + 9, 0xFFE4EDF3, a);
        // Brightness of the current bead swings between 0.2 and 1.0 on a sine of nanoTime.
        float pulso = 0.6f + 0.4f * (float) Math.sin(System.nanoTime() / 220_000_000.0);
        for (int i = 0; i < n; i++) {
            int bx = cx0 + i * passo, by = y + PLACA_H / 2;
            // e.tipos() is indexed for every room up to e.total(), while a shorter situacao list
            // falls back to PENDENTE for the missing rooms.
            DsTipo tipo = e.tipos().get(i);
            DsSituacaoSala s = i < e.situacao().size() ? e.situacao().get(i) : DsSituacaoSala.PENDENTE;
            boolean grande = tipo == DsTipo.CHEFE || tipo == DsTipo.ONDA_ULTIMO;
            boolean meio = tipo == DsTipo.GUARDIAO || tipo == DsTipo.ONDA_MINICHEFE;
            // Radius 4 for bosses and last waves, 3 for guardians and mini-bosses, 2 for ordinary
            // rooms.
            int r = grande ? 4 : meio ? 3 : 2;
            switch (s) {
                case FEITA -> {
                    if (grande || meio) DsPecas.losango(g, bx, by, r, DsPecas.a(0xFFEBC568, a), true);
                    else DsPecas.bola(g, bx, by, r, DsPecas.a(0xFFEBC568, a));
                }
                case ATUAL -> {
                    if (grande || meio) {
                        DsPecas.losango(g, bx, by, r + 1, DsPecas.a(0xFF94CFE2, a * pulso), true);
                    } else DsPecas.bola(g, bx, by, r + 1, DsPecas.a(0xFF94CFE2, a * pulso));
                    // A short tick under the current bead marks where the run is, sitting 3 px
                    // below its radius.
                    g.m_280509_(bx - 1, by + r + 3, bx + 2, by + r + 4, DsPecas.a(0xFF94CFE2, a));
                }
                case FALHOU -> {
                    DsPecas.bola(g, bx, by, r, DsPecas.a(0xFF8C9DAC, 0.6f * a));
                    // A failed room gets a dimmed bead crossed by a horizontal line wider than the
                    // bead.
                    g.m_280509_(bx - r - 1, by, bx + r + 2, by + 1, DsPecas.a(0xE86A5A, a));
                }
                default -> {
                    if (grande || meio) DsPecas.losango(g, bx, by, r, DsPecas.a(0xFF8C9DAC, 0.8f * a), false);
                    else DsPecas.bola(g, bx, by, 1, DsPecas.a(0xFF8C9DAC, 0.8f * a));
                }
            }
            // Fora do rift: divisórias depois da 4ª e da 8ª sala.
            if (!e.rift() && (i == 3 || i == 7) && i < n - 1) {
                // Only outside a rift are dividers drawn, after the 4th and 8th rooms, and never
                // after the last room.
                g.m_280509_(bx + passo / 2, by - 5, bx + passo / 2 + 1, by + 6, DsPecas.a(0xFF8C9DAC, 0.5f * a));
            }
        }
        // Barra de intensidade + mutadores.
        int base = y + PLACA_H;
        // Intensity from the HUD is read on a 0–100 scale and clamped to a 0–1 fraction.
        float in = Math.max(0f, Math.min(1f, DsCliente.hud().intensidade() / 100f));
        // A cor esquenta conforme a intensidade sobe.
        int iw = Math.round((pw - 16) * in);
        // Below half, the colour blends from the cool accent to the second colour; above half,
        // from the second to the third. For example, in=0.25 gives a half blend of the first two.
        int cor = in < 0.5f ? ChampionsMenuTheme.mix(0xFF94CFE2, 0xFFEBC568, in * 2f)
                : ChampionsMenuTheme.mix(0xFFEBC568, 0xFFFF9A3C, (in - 0.5f) * 2f);
        g.m_280509_(x + 8, base + 1, x + pw - 8, base + 2, DsPecas.a(0x22323F, 0.7f * a));
        // The filled part is 2 px tall over the 1 px track and is skipped when it rounds to zero
        // width.
        if (iw > 0) g.m_280509_(x + 8, base + 1, x + 8 + iw, base + 3, DsPecas.a(cor, 0.9f * a));
        // Até dois mutadores ativos, cada um num cartão com ícone e texto.
        int fx = x + 8;
        // Only the first two mutators get cards, laid left to right with 4 px between them.
        for (int i = 0; i < Math.min(2, e.mutadores().size()); i++) {
            Component nm = DsPecas.t("dsc.mut." + e.mutadores().get(i));
            int fw = DsPecas.fonte().m_92852_(nm) + 16;
            int fy = base + 5;
            ChampionsMenuTheme.plate(g, fx, fy, fw, 12, 3, DsPecas.a(0x1A2733, 0.92f * a));
            DsPecas.losango(g, fx + 6, fy + 6, 2, DsPecas.a(0xFFB547, a), true);
            DsPecas.texto(g, nm, fx + 11, fy + 2, 0xFF8C9DAC, a);
            fx += fw + 4;
        }
        // Adds 18 px when mutator cards exist, since they sit 5 px below the base and are 12 px
        // tall; otherwise 4 px.
        return base + (e.mutadores().isEmpty() ? 4 : 18);
    }

    /**
     * Chave i18n do título da placa: o tema, ou a arena quando não há tema, com prefixo de rift ou LS.
     */
    private static String tituloChave(DsEstado e) {
        // A null or empty theme falls back to the arena id, so a rift with no theme uses
        // "dsc.rift." plus the arena.
        String tema = e.tema() != null && !e.tema().isEmpty() ? e.tema() : e.arena();
        return (e.rift() ? "dsc.rift." : "dsc.ls.") + tema;
    }

    /**
     * Draws the boss name, phase diamonds, health with a delayed shadow, shield, posture and open
     * warning, then returns the y below them.
     */
    private static int barraChefe(GuiGraphics g, DsEstado e, DsHud hud, int x, int bw, int y, float a, float dt) {
        int bh = 30;
        DsPecas.placa(g, x, y, bw, bh, 6, 0xFFEBC568, a);
        Component nome = DsPecas.t(e.chefeNome());
        // The subtitle only appears when I18n.m_118936_ accepts the boss name plus ".titulo".
        Component titulo = I18n.m_118936_(e.chefeNome() + ".titulo") ? DsPecas.t(e.chefeNome() + ".titulo") : null;
        DsPecas.texto(g, nome, x + 9, y + 5, 0xFFEBC568, a);
        if (titulo != null) {
            // The title starts 4 px after the name's width and is cut to half the bar width minus
            // 20.
            DsPecas.texto(g, DsPecas.caber(titulo, bw / 2 - 20), x + 13 + DsPecas.fonte().m_92852_(nome), y + 5, 0xFF8C9DAC, a);
        }
        // Losangos de fase.
        int fases = Math.max(1, e.chefeFases());
        // Negative phases are clamped to 0 and the phase count to at least 1, so at least one
        // diamond always draws.
        int atual = Math.max(0, e.chefeFase());
        if (atual != chefeFaseAnterior) {
            chefeFaseEm = System.nanoTime();
            chefeLento = 1f; // fase nova: a sombra volta a cheia
            chefeFaseAnterior = atual;
        }
        for (int i = 0; i < fases; i++) {
            // Diamonds are right-aligned 10 px apart, with the last one at x+bw-10. For example, 3
            // phases sit at bw-30, bw-20 and bw-10.
            int px = x + bw - 10 - (fases - 1 - i) * 10, py = y + 9;
            // Earlier phases are done and drawn muted, the current one is larger, and later ones
            // are drawn dim.
            boolean feita = i < atual, agora = i == atual;
            DsPecas.losango(g, px, py, agora ? 4 : 3, DsPecas.a(feita ? 0xFF8C9DAC : agora ? 0xFFEBC568 : 0x425562, a),
                    feita || agora);
        }
        // Boss health is clamped to 0–1 before it is compared or drawn.
        float vida = Math.max(0f, Math.min(1f, hud.chefeVida()));
        // A sombra só começa a descer 0,4 s depois da última queda de vida e nunca fica abaixo dela.
        if (vida < chefeAlvoAnterior - 1e-4) chefeBaixouEm = System.nanoTime();
        // Any drop larger than 1e-4 from the previous frame restamps chefeBaixouEm, so repeated
        // hits keep the shadow waiting.
        chefeAlvoAnterior = vida;
        if (System.nanoTime() - chefeBaixouEm > 400_000_000L) {
            // After the wait, the shadow closes min(1, 5·dt) of the gap each frame; at dt=0.016
            // that is 8% per frame.
            chefeLento += (vida - chefeLento) * Math.min(1f, dt * 5f);
        }
        // Clamping to the current health also makes the shadow jump up at once when health rises.
        chefeLento = Math.max(chefeLento, vida);
        // Barra de vida (a vida atual na frente; a sombra desce atrás).
        int vx = x + 9, vy = y + 17, vw = bw - 18;
        // The shadow is drawn first so the solid health fill covers it, leaving only the lost part
        // visible.
        DsPecas.barra(g, vx, vy, vw, 6, chefeLento, 0xFFFFF4D6, 0.55f * a, false);
        int corVida = hud.chefeAberto() ? 0xFFFFF4D6 : 0xFFE0524A;
        // Fill width in pixels; a zero-width fill skips both the plate and its highlight line.
        int f = Math.round(vw * vida);
        if (f > 0) {
            ChampionsMenuTheme.plate(g, vx, vy, f, 6, 1, DsPecas.a(corVida, a));
            g.m_280509_(vx, vy, vx + f, vy + 1, DsPecas.a(0xFFFFFF, 0.25f * a));
        }
        // Escudo (linha fina por cima) + postura.
        if (hud.temEscudo()) {
            int sf = Math.round(vw * Math.min(1f, hud.chefeEscudo()));
            g.m_280509_(vx, vy - 2, vx + sf, vy, DsPecas.a(0xFF94CFE2, a));
        }
        DsPecas.barra(g, vx, vy + 8, vw, 2, Math.max(0f, Math.min(1f, hud.chefePostura())), 0xFFFFFFFF, a, false);
        // Aviso de chefe ABERTO, pulsando abaixo da barra.
        if (hud.chefeAberto()) {
            // The open warning's alpha pulses between 0.3 and 1.0.
            float p = 0.65f + 0.35f * (float) Math.sin(System.nanoTime() / 110_000_000.0);
            Component ab = DsPecas.t("dsv.hud.aberto");
            int aw = DsPecas.fonte().m_92852_(ab) + 12;
            int axx = x + bw / 2 - aw / 2, ay = y + bh + 2;
            ChampionsMenuTheme.plate(g, axx, ay, aw, 12, 3, DsPecas.a(0x2B2A22, 0.92f * a));
            g.m_280509_(axx + 3, ay + 11, axx + aw - 3, ay + 12, DsPecas.a(0xFFF4D6, p * a));
            DsPecas.textoCentro(g, ab, axx + aw / 2, ay + 2, 0xFFF4D6, p * a);
        }
        // Clarão de 0,6 s na troca de fase.
        float u = (System.nanoTime() - chefeFaseEm) / 1e9f;
        // The flash fades linearly from 0.25 alpha to zero over 0.6 s after a phase change.
        if (u < 0.6f) {
            g.m_280509_(x + 6, y + 1, x + bw - 6, y + bh - 1,
                    DsPecas.a(0xFFF4D6, 0.25f * (1f - u / 0.6f) * a));
        }
        // Adds 16 px when the open tag is shown, since it sits 2 px below and is 12 px tall;
        // otherwise 4 px.
        return y + bh + (hud.chefeAberto() ? 16 : 4);
    }

    /**
     * Draws the objective panel with its wrapped text, a counter or progress figure, and a bar; it
     * returns y-4 when there is no objective, so the stack skips it.
     */
    private static int rastreador(GuiGraphics g, DsEstado e, DsHud hud, int w, int y, float a) {
        if (hud.objetivo() == null || hud.objetivo().isEmpty()) return y - 4;
        // Coluna à direita, 150px, encolhe em tela estreita.
        int rw = Math.min(RASTREADOR_W, w / 3);
        // On narrow screens the width shrinks to a third of the screen; w=360 gives 120 px.
        int x = colX(w, rw);
        Component texto = DsJsonCue.texto(hud.objetivo(), hud.objetivoArgs());
        List<FormattedCharSequence> linhas = DsPecas.fonte().m_92923_(texto, rw - 16);
        // Text wraps to the panel width minus 16, and only the first two lines are drawn.
        int nl = Math.min(2, linhas.size());
        boolean temBarra = hud.temBarra() || hud.meta() > 0;
        // Height is a 16-px header plus 10 px per line, plus 8 px with a bar or 2 without. Two
        // lines and a bar give 44.
        int rh = 16 + nl * 10 + (temBarra ? 8 : 2);
        ChampionsMenuTheme.panel(g, x, y, rw, rh, e.rift() ? 0xFFEBC568 : 0xFF94CFE2, a);
        DsPecas.texto(g, DsPecas.t("dsv.hud.objetivo"), x + 8, y + 5, 0xFFEBC568, a);
        // A non-negative countdown wins over the prog/meta counter, and it turns red at 100 or
        // less.
        if (hud.contagem() >= 0) {
            int cor = hud.contagem() <= 100 ? 0xFFE8685A : 0xFFE4EDF3;
            DsPecas.textoDireita(g, DsPecas.lit(DsPecas.relogio(hud.contagem())), x + rw - 8, y + 5, cor, a);
        } else if (hud.meta() > 0) {
            DsPecas.textoDireita(g, DsPecas.lit(hud.prog() + "/" + hud.meta()), x + rw - 8, y + 5, 0xFFE4EDF3, a);
        }
        for (int i = 0; i < nl; i++) {
            g.m_280649_(DsPecas.fonte(), linhas.get(i), x + 8, y + 16 + i * 10, FadeAlpha.text(DsPecas.a(0xFFE4EDF3, a)), false);
        }
        if (temBarra) {
            // Barra do servidor quando houver; senão a fração prog/meta.
            float f = hud.temBarra() ? hud.barra() : (float) hud.prog() / Math.max(1, hud.meta());
            // When the server sends no bar, the fraction is prog/meta, with the divisor kept at
            // least 1.
            DsPecas.barra(g, x + 8, y + rh - 6, rw - 16, 2, f, 0xFF94CFE2, a, false);
        }
        return y + rh;
    }

    /**
     * Painel do LS: PONTOS em cima, COMBO (se houver) no meio e ZENI do banco embaixo.
     */
    private static int painelLs(GuiGraphics g, DsEstado e, DsHud hud, int w, int y, float a) {
        // Só fora do rift.
        if (e.rift()) return y - 4;
        // Fixed 44 px height: points at y+5, combo at y+17 and zeni at y+31.
        int rw = Math.min(RASTREADOR_W, w / 3), x = colX(w, rw), rh = 44;
        ChampionsMenuTheme.panel(g, x, y, rw, rh, 0xFF94CFE2, a);
        DsPecas.texto(g, DsPecas.t("dsv.hud.pontos"), x + 8, y + 5, 0xFF8C9DAC, a);
        DsPecas.textoDireita(g, DsPecas.lit(DsPecas.numero(hud.pontos())), x + rw - 8, y + 5, 0xFFE4EDF3, a);
        // The combo is tracked only while this panel draws, and on every such frame, so drops are
        // recorded and the next rise pulses again.
        if (hud.combo() > comboAnterior) comboSubiuEm = System.nanoTime();
        comboAnterior = hud.combo();
        // COMBO aparece a partir de 2, com um pulso quando sobe.
        if (hud.combo() >= 2) {
            float u = (System.nanoTime() - comboSubiuEm) / 1e9f;
            // Dividing by 0.25 sets the pulse's timescale to a quarter second after the last combo
            // rise.
            float k = 1f + 0.25f * (1f - DsPecas.sai(u / 0.25f)); // pulso que volta a 1,0
            Component c = DsPecas.t("dsv.hud.combo", hud.combo());
            // Push, translate to the text corner, scale, then pop, so the scale grows the combo
            // text from its top-left corner and leaves the rest of the HUD untouched.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + 8, y + 17, 0);
            g.m_280168_().m_85841_(k, k, 1f);
            g.m_280614_(DsPecas.fonte(), c, 0, 0, FadeAlpha.text(DsPecas.a(0xFFEBC568, a)), false);
            g.m_280168_().m_85849_();
            // Tempo restante do combo; pisca quando está acabando.
            DsPecas.barra(g, x + rw - 52, y + 20, 44, 2, hud.comboResta(), 0xFFEBC568, a, hud.comboResta() < 0.30f);
        }
        DsPecas.texto(g, DsPecas.t("dsv.hud.zeni"), x + 8, y + 31, 0xFF8C9DAC, a);
        DsPecas.textoDireita(g, DsPecas.lit(DsPecas.moeda(hud.zeniBanco())), x + rw - 8, y + 31, 0xFFEBC568, a);
        return y + rh;
    }

    /**
     * Medidor do bau no rift: tier atual e progresso até o próximo.
     */
    private static int medidorBau(GuiGraphics g, DsEstado e, DsHud hud, int w, int y, float a) {
        // Only shown in a rift with a chest tier; otherwise it returns y-4 so the stack skips it.
        if (!e.rift() || hud.bau() == null) return y - 4;
        int rw = Math.min(RASTREADOR_W, w / 3), x = colX(w, rw), rh = 22;
        DsBau b = hud.bau();
        // Gold and silver get their own colours, and every other tier shares the default.
        int cor = switch (b) {
            case OURO -> 0xFFFFD54A;
            case PRATA -> 0xFFD7E1EA;
            default -> 0xFFC98F5A;
        };
        ChampionsMenuTheme.panel(g, x, y, rw, rh, cor, a);
        Component t = DsPecas.t("dsv.hud.bau", DsPecas.t("dsv.bau." + b.id()));
        DsPecas.texto(g, t, x + 8, y + 5, cor, a);
        // Seta de subida de tier, mais forte conforme o medidor enche; no OURO não há para onde subir.
        if (b != DsBau.OURO) {
            // The arrow sits 4 px after the tier text; its alpha climbs from 0.6 to 1.0 as bauProg
            // approaches 1.
            int tx = x + 8 + DsPecas.fonte().m_92852_(t) + 4;
            FightScreen.arrow(g, tx + 3, y + 9, 3f, true,
                    DsPecas.a(cor, a * (0.6f + 0.4f * Math.min(1f, hud.bauProg()))));
        }
        DsPecas.barra(g, x + 8, y + rh - 5, rw - 16, 2, hud.bauProg(), cor, a, false);
        return y + rh;
    }

    /**
     * Uses the same remaining-fraction formula as powerup() but never clears the type. For
     * example, with duration 240 and 60 elapsed, 0.75 remains and the power-up counts as active.
     */
    static boolean powerupAtivo() { return !powerupTipo.isEmpty() && 1f - (DsCliente.agora() - powerupDesde) / (float) Math.max(1, powerupDur) > 0; }
    private static int powerupCor;
    private static int powerupDur;

    private static long powerupDesde;

    /**
     * Power-up ativo: cartão com barra de tempo. Acompanha a coluna direita.
     */
    private static void powerup(GuiGraphics g, int w, int y, float a) {
        // Draws the active power-up card below the right column and clears the power-up once its
        // time has run out.
        if (powerupTipo.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // The remaining fraction goes from 1 at arrival to 0 at the end; Math.max keeps the
        // divisor at least 1.
        float resta = 1f - (DsCliente.agora() - powerupDesde) / (float) Math.max(1, powerupDur);
        // Expiry is detected here during drawing, so the type is cleared on the first drawn frame
        // after time runs out.
        if (resta <= 0) {
            powerupTipo = "";
            return;
        }
        int rw = Math.min(RASTREADOR_W, w / 3), x = colX(w, rw), rh = 18;
        ChampionsMenuTheme.panel(g, x, y, rw, rh, 0xFF000000 | powerupCor, a);
        Component nome = I18n.m_118936_("dsc.powerup." + powerupTipo)
                ? DsPecas.t("dsc.powerup." + powerupTipo)
                : DsPecas.t("dsv.powerup." + powerupTipo);
        // The name is cut to leave 50 px on the right for the 38-px timer bar, which blinks under
        // a quarter remaining.
        DsPecas.texto(g, DsPecas.caber(nome, rw - 50), x + 8, y + 4, powerupCor, a);
        DsPecas.barra(g, x + rw - 46, y + 7, 38, 3, resta, 0xFF000000 | powerupCor, a, resta < 0.25f);
        if (mc.f_91074_ == null) return;
    }

    /**
     * Painel do grupo: nome, vidas e vida/estado de até cinco membros.
     */
    private static void grupo(GuiGraphics g, DsEstado e, DsHud hud, int x, int y, float a) {
        // Draws up to five members with name, lives and a health or state line; an empty list
        // draws nothing.
        List<DsHud.Membro> ms = hud.membros();
        if (ms.isEmpty()) return;
        // Each row is 14 px plus 6 px of padding; three members give a height of 48.
        int n = Math.min(5, ms.size()), rw = 118, rh = 6 + n * 14;
        ChampionsMenuTheme.panel(g, x, y, rw, rh, e.rift() ? 0xFFEBC568 : 0xFF94CFE2, a * 0.92f);
        Minecraft mc = Minecraft.m_91087_();
        for (int i = 0; i < n; i++) {
            DsHud.Membro m = ms.get(i);
            int ly = y + 4 + i * 14;
            // The local player's own row is recognised by UUID and gets the highlighted name
            // colour.
            boolean eu = mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(m.uuid());
            // Nome via PlayerInfo, cortado em 12 caracteres.
            String nome = nome(m.uuid());
            // Names come from nome(), which gives "?" for unknown players, and are cut to 12
            // characters.
            if (nome.length() > 12) nome = nome.substring(0, 12);
            int corNome = m.estado() == DsEstadoMembro.FORA ? 0xFF8C9DAC : (eu ? 0xFFEBC568 : 0xFFE4EDF3);
            // Members who are out get a muted name at 60% alpha.
            DsPecas.texto(g, DsPecas.lit(nome), x + 7, ly + 1, corNome, a * (m.estado() == DsEstadoMembro.FORA ? 0.6f : 1f));
            // Vidas como losangos (até 4).
            for (int k = 0; k < Math.min(4, m.vidas()); k++) {
                // At most four lives are drawn, from the right edge leftwards, 6 px apart.
                DsPecas.losango(g, x + rw - 9 - k * 6, ly + 4, 2, DsPecas.a(0xFFEBC568, a), true);
            }
            int bx = x + 7, by = ly + 10, bw = 60;
            // Downed members get a blinking bar and a ring; with no revive progress the ring is
            // full and uses the warning colour.
            switch (m.estado()) {
                case DERRUBADO -> {
                    DsPecas.barra(g, bx, by, bw, 2, m.vida(), 0xFFE8685A, a, true);
                    // Anel de revive.
                    DsPecas.anel(g, x + rw - 40, ly + 6, 4f, 1.5f,
                            m.reviver() > 0 ? m.reviver() : 1f,
                            m.reviver() > 0 ? 0xFF6FE3A1 : 0xFFE8685A, DsPecas.a(0x22323F, a));
                }
                case ESPIRITO -> DsPecas.texto(g, DsPecas.t("dsv.hud.espirito.curto"), bx, by - 1, 0xFF8C9DAC, a * 0.8f);
                case FORA -> DsPecas.texto(g, DsPecas.t("dsv.hud.fora"), bx, by - 1, 0xFF8C9DAC, a * 0.6f);
                // Active members get a health bar that turns to the warning colour and blinks
                // below 30%.
                default -> DsPecas.barra(g, bx, by, bw, 2, m.vida(), m.vida() < 0.3f ? 0xFFE8685A : 0xFF6FE3A1, a, m.vida() < 0.3f);
            }
        }
    }

    /**
     * "?" covers both a missing connection and a player absent from the tab list.
     */
    private static String nome(UUID id) {
        ClientPacketListener c = Minecraft.m_91087_().m_91403_();
        PlayerInfo info = c == null ? null : c.m_104949_(id);
        return info == null ? "?" : info.m_105312_().getName();
    }

    /**
     * Estado do próprio jogador embaixo: espírito, derrubado, prompt de "Proxima".
     */
    private static void estadoProprio(GuiGraphics g, DsEstado e, DsHud hud, int w, int h, float a) {
        // Shows the local player's downed or spirit prompts, or else the nearby revive hint and
        // the next-room countdown.
        Minecraft mc = Minecraft.m_91087_();
        DsHud.Membro eu = DsCliente.eu();
        if (eu != null && eu.estado() == DsEstadoMembro.DERRUBADO) {
            int cy = h - 78;
            // "Alone" means no member in the list is in the OK state, which picks the solo
            // subtitle.
            boolean sozinho = hud.membros().stream().filter(m -> m.estado() == DsEstadoMembro.OK).count() == 0;
            FightScreen.title(g, DsPecas.t("dsv.hud.derrubado"), w / 2f, cy, 1.5f, 1.0f, 0xE86A5A, 0x0A0F16, a, w - 40);
            DsPecas.textoCentro(g, DsPecas.t(sozinho ? "dsv.hud.derrubado.solo" : "dsv.hud.derrubado.sub"), w / 2, cy + 12, 0xFF8C9DAC, a);
            // The revive ring above the title appears only while someone is making revive
            // progress.
            if (eu.reviver() > 0) {
                DsPecas.anel(g, w / 2f, cy - 22, 9f, 2.5f, eu.reviver(), 0xFF6FE3A1, DsPecas.a(0x22323F, a));
            }
            // Returning here hides the revive hint and the next-room prompt while the player is
            // downed.
            return;
        }
        if (eu != null && eu.estado() == DsEstadoMembro.ESPIRITO) {
            DsPecas.textoCentro(g, DsPecas.t("dsv.hud.espirito"), w / 2, h - 70, 0xFF94CFE2, a);
            DsPecas.textoCentro(g, DsPecas.t(e.rift() ? "dsv.hud.espirito.rift" : "dsv.hud.espirito.ls"), w / 2, h - 58, 0xFF8C9DAC, a);
            return;
        }
        // The nearby scan needs both the local player and the level.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // Aviso para levantar o primeiro aliado derrubado por perto.
        for (DsHud.Membro m : hud.membros()) {
            // Skips members who are not downed and skips the local player.
            if (m.estado() != DsEstadoMembro.DERRUBADO || m.uuid().equals(mc.f_91074_.m_20148_())) continue;
            Player p = mc.f_91073_.m_46003_(m.uuid());
            // Players not loaded on the client, or more than 3.2 blocks away (squared distance
            // above 10.24), are passed over.
            if (p == null || p.m_20280_(mc.f_91074_) > 3.2 * 3.2) continue;
            // The hint names whatever key is bound to mc.f_91066_.f_92090_.
            Component tecla = FightScreen.key(mc.f_91066_.f_92090_);
            int cy = h / 2 + 40;
            DsPecas.textoCentro(g, DsPecas.t("dsv.hud.levantar", tecla, p.m_7755_().getString()), w / 2, cy, 0xFFE4EDF3, a);
            DsPecas.anel(g, w / 2f, cy - 12, 7f, 2f, m.reviver(), 0xFF6FE3A1, DsPecas.a(0x22323F, a));
            // Only the first matching downed ally gets the hint.
            break;
        }
        // "Proxima" no respiro/escolha, com contador e sem escolha aberta.
        if ((e.fase() == DsFase.RESPIRO || e.fase() == DsFase.ESCOLHA)
                && hud.contagem() >= 0 && DsCliente.escolha() == null) {
            // Shown in the rest or choice phase while a countdown runs and no choice is open; the
            // second line shows the ready key from DsVisualTeclas.
            Component prox = DsPecas.t("dsv.hud.proxima", DsPecas.relogio(hud.contagem()));
            DsPecas.textoCentro(g, prox, w / 2, h - 70, 0xFF94CFE2, a);
            DsPecas.textoCentro(g, DsPecas.t("dsv.hud.pronto", DsVisualTeclas.pronto()), w / 2, h - 58, 0xFF8C9DAC, a);
        }
    }
}
