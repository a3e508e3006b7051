/*
 * Keeps the client-side state of a timed combat round: at most one open "salva" window plus a
 * short list of dodge prompts, both filled from server packets by receber. Mouse and key presses
 * are checked against those time windows and reported to the server with their local timestamp,
 * with sound and camera feedback. A client tick handler expires old state and plays the opening
 * sound. When an overlaid cb_aurora_* announcement reaches its climax, it schedules celebration
 * animations on nearby other players, and corpos plays and stops them on FightClock time. All
 * state is static and shared by these handlers, and limpar resets it whenever the player is out of
 * the world or the feature is inactive.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.rede.AmanhecerC2S;
import com.dragonminez.champions.colheita.rede.AmanhecerS2C;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/** Estado ao vivo da salva/ameaças do combate do Amanhecer no cliente. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmCombateCliente {

    private AmCombateCliente() {}

    /**
     * The times de and ate use the same millisecond clock as AmCliente.agoraMsD. n is the highest
     * count seen so far, while nFinal is set only by the "fim" phase. The *Ms fields record local
     * arrival times and stay NaN until they are set.
     */
    static final class Salva {
        final String id; final String ctx; final long de; final long ate; final int meta;
        final int plateia; final Vec3 centro; final double raio;
        int n; int nFinal; double nMs = Double.NaN; double meuMs = Double.NaN; double fimMs = Double.NaN;
        double abriuLocalMs;
        boolean fim; boolean quebra; boolean falhou; boolean meu; boolean tocouAbre;
        double lumes;

        Salva(String id, String ctx, long de, long ate, int meta, int plateia, Vec3 centro, double raio) {
            this.id = id; this.ctx = ctx; this.de = de; this.ate = ate; this.meta = meta;
            this.plateia = plateia; this.centro = centro; this.raio = raio;
        }
        // No fim mostra o total final; na hora, garante o "+1" do meu clique.
        int mostrado() { return fim ? nFinal : Math.max(n, (meu && n == 0) ? 1 : n); }
    }

    /**
     * An entry is dropped 3000 ms after em. Entries with roteiro set are still reported to the
     * server, but they get no warning sound, no camera dodge and no on-screen display.
     */
    static final class Ameaca {
        final String id; final String tipo; final long de; final long ate; final long em;
        final boolean roteiro;
        boolean apertou; double apertouMs = Double.NaN;
        Ameaca(String id, String tipo, long de, long ate, long em, boolean roteiro) {
            this.id = id; this.tipo = tipo; this.de = de; this.ate = ate; this.em = em; this.roteiro = roteiro;
        }
    }

    /**
     * Only one salva exists at a time: a new "abre" replaces it, and later packets carrying
     * another id are ignored.
     */
    static Salva salva;
    /**
     * Entries are kept in arrival order and capped at 16 by dropping the oldest.
     */
    static final List<Ameaca> AMEACAS = new ArrayList<>();

    /** Decodifica um pacote de combate (tipo 5 = salva, 6 = ameaça) e guarda o estado. */
    public static void receber(AmanhecerS2C pacote) {
        JsonObject objeto;
        // A null payload parses as an empty object. Malformed JSON or a non-object payload is
        // dropped silently, while failures when reading fields are logged at debug level.
        try { objeto = JsonParser.parseString(pacote.json() == null ? "{}" : pacote.json()).getAsJsonObject(); }
        catch (RuntimeException e) { return; }
        try {
            if (pacote.tipo() == 5) lerSalva(objeto);
            else if (pacote.tipo() == 6) lerAmeaca(objeto);
        } catch (RuntimeException e) {
            AmCliente.LOG.debug("[Amanhecer/combate] packet {} unreadable: {}", pacote.tipo(), e.toString());
        }
    }

    static void lerSalva(JsonObject o) {
        String fase = AmCliente.str(o, "fase");
        String id = AmCliente.str(o, "id");
        double agoraMsD = AmCliente.agoraMsD();
        // "abre" always builds a fresh Salva. The centre needs at least three numbers, otherwise
        // it stays null and naArea accepts any position. raio defaults to 30.
        if ("abre".equals(fase)) {
            JsonArray lista = (o.has("centro") && o.get("centro").isJsonArray()) ? o.getAsJsonArray("centro") : null;
            Vec3 vetor = (lista != null && lista.size() >= 3)
                    ? new Vec3(lista.get(0).getAsDouble(), lista.get(1).getAsDouble(), lista.get(2).getAsDouble()) : null;
            salva = new Salva(id, AmCliente.str(o, "ctx"), AmCliente.lng(o, "de"), AmCliente.lng(o, "ate"),
                    (int) AmCliente.lng(o, "meta"), (int) AmCliente.lng(o, "plateia"), vetor, AmCliente.num(o, "raio", 30.0));
            salva.abriuLocalMs = agoraMsD;
            return;
        }
        Salva salva = AmCombateCliente.salva;
        // Updates for an unknown or stale id are ignored.
        if (salva == null || !salva.id.equals(id)) return;
        int n = (int) AmCliente.lng(o, "n");
        if ("conta".equals(fase)) {
            // nMs moves only when the count actually rises, and n never goes down. For example,
            // with n at 3 a packet carrying 2 leaves both n and nMs unchanged.
            if (n > salva.n) salva.nMs = agoraMsD;
            salva.n = Math.max(salva.n, n);
        } else if ("fim".equals(fase)) {
            // n is still raised to at least the final count, so a late "conta" cannot show less.
            salva.fim = true; salva.fimMs = agoraMsD; salva.nFinal = n; salva.n = Math.max(salva.n, n);
            salva.quebra = o.has("quebra") && o.get("quebra").getAsBoolean();
            salva.falhou = o.has("falhou") && o.get("falhou").getAsBoolean();
            salva.lumes = AmCliente.num(o, "lumes", 0);
        }
    }

    static void lerAmeaca(JsonObject o) {
        // Expired entries are pruned here as well as on tick, so the cap of 16 counts only live
        // entries.
        AMEACAS.removeIf(a -> a.em + 3000 < AmCliente.agoraMsD());
        Ameaca ameaca = new Ameaca(AmCliente.str(o, "id"), AmCliente.str(o, "tipo"), AmCliente.lng(o, "de"),
                AmCliente.lng(o, "ate"), AmCliente.lng(o, "em"),
                o.has("roteiro") && o.get("roteiro").getAsBoolean());
        AMEACAS.add(ameaca);
        while (AMEACAS.size() > 16) AMEACAS.remove(0);
        if (!ameaca.roteiro && AmCliente.ativo()) AmSom.agora("dragonminez:amanhecer_qte_aviso", 0.9f, 1.0f);
    }

    /** O jogador local está dentro da área da salva? */
    static boolean naArea(Salva salva) {
        // The area is a horizontal circle of radius raio around the centre, plus a vertical gap
        // under 60. For example, with raio 30 a player 20 east and 25 north gives 400+625=1025,
        // which is over 900, so the player is outside.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || salva == null) return false;
        if (salva.centro == null) return true;                              // sem centro: qualquer posição vale
        double dx = minecraft.f_91074_.m_20185_() - salva.centro.f_82479_;
        double dz = minecraft.f_91074_.m_20189_() - salva.centro.f_82481_;
        return dx * dx + dz * dz <= salva.raio * salva.raio
                && Math.abs(minecraft.f_91074_.m_20186_() - salva.centro.f_82480_) < 60;
    }

    /**
     * Highest priority together with receiveCanceled means the click is seen even if another
     * handler cancels it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void mouse(InputEvent.MouseButton.Pre evento) {
        // Only presses count; releases are ignored.
        if (evento.getAction() != GLFW.GLFW_PRESS) return;
        apertou(InputConstants.Type.MOUSE.m_84895_(evento.getButton()));
    }

    @SubscribeEvent
    public static void teclado(InputEvent.Key evento) {
        if (evento.getAction() != GLFW.GLFW_PRESS) return;
        apertou(InputConstants.m_84827_(evento.getKey(), evento.getScanCode()));
    }

    static void apertou(InputConstants.Key key) {
        Minecraft m = Minecraft.m_91087_();
        // Presses are ignored while any screen is open, or while the player or options are
        // missing.
        if (m.f_91080_ != null || m.f_91074_ == null || m.f_91066_ == null) return;
        // Exits early when there is neither an open salva nor any threat to answer.
        if ((salva == null || salva.fim) && AMEACAS.isEmpty()) return;
        if (!AmCliente.ativo()) return;
        double agoraMsD = AmCliente.agoraMsD();
        try {
            // Both mappings are checked independently, so one key bound to both triggers ataque
            // and pulo.
            if (m.f_91066_.f_92096_.isActiveAndMatches(key)) ataque(agoraMsD);
            if (m.f_91066_.f_92089_.isActiveAndMatches(key)) pulo(agoraMsD);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    // --------- ataque da salva ---------

    static void ataque(double meuMs) {
        Salva salva = AmCombateCliente.salva;
        // Only one click is accepted per salva.
        if (salva == null || salva.fim || salva.meu) return;
        // There are 100 ms of slack on each side. With de=5000 and ate=6000, clicks from 4900 to
        // 6100 are accepted.
        if (meuMs < salva.de - 100 || meuMs > salva.ate + 100) return;      // fora da janela = vento
        if (!naArea(salva)) return;
        // meu is set before sending, so mostrado shows the +1 at once, before the server's count
        // arrives.
        salva.meu = true; salva.meuMs = meuMs;
        enviar(1, salva.id, Math.round(meuMs));
        // Som do MEU golpe (fraco, discreto).
        AmSom.agora("dragonminez:amanhecer_impacto_quadro", 0.30f, 1.0f);
    }

    // --------- esquiva QTE ---------

    static void pulo(double apertouMs) {
        // One press answers every pending threat whose window contains it, and each one is
        // reported separately. Feedback plays once, and only if a non-script threat was hit.
        boolean algum = false;
        for (Ameaca ameaca : AMEACAS) {
            if (ameaca.apertou) continue;
            if (apertouMs < ameaca.de - 100 || apertouMs > ameaca.ate + 100) continue;   // fora = vento
            ameaca.apertou = true; ameaca.apertouMs = apertouMs;
            enviar(2, ameaca.id, Math.round(apertouMs));
            if (!ameaca.roteiro) algum = true;
        }
        if (algum) {
            // The dodge direction alternates in 137 ms buckets. For example, apertouMs 1000 gives
            // floor(7.3)=7, which is odd, so the direction is -1.
            AmCamera.esquivar((float) (Math.floor(apertouMs / 137.0) % 2 == 0 ? 1 : -1));
            AmSom.agora("dragonminez:amanhecer_qte_esquiva", 1.0f, 1.0f);
        }
    }

    /**
     * tipo 1 reports a salva click and tipo 2 a dodge. Send failures are only logged.
     */
    static void enviar(int tipo, String id, long ms) {
        try {
            NetworkHandler.sendToServer(new AmanhecerC2S(tipo, id, ms));
        } catch (RuntimeException | LinkageError e) {
            AmCliente.LOG.debug("[Amanhecer/combate] C2S not sent: {}", e.toString());
        }
    }

    // --------- comemoração da plateia (anúncios cb_aurora_*) ---------

    /** Tocados por cliente, sem persistência — um anúncio = uma comemoração. */
    static final Set<String> COMEMORADOS = new HashSet<>();

    /** Dono das animações tocadas pela comemoração. */
    static final Object DONO = new Object();
    /** id da entidade → {início, fim, aurora 66, no ar, tocado} */
    static final Map<Integer, float[]> CORPOS = new HashMap<>();

    /** Há algum arquivo de animação com "evento" no caminho? (cacheado) */
    static Boolean temEvento;

    /** Camada de animação dos corpos comemorando. */
    static final int CAMADA = 45;

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !AmCliente.ativo()) {
            // Fora do mundo ou inativo: descarta o estado de combate.
            if (AmCombateCliente.salva != null || !AMEACAS.isEmpty() || !CORPOS.isEmpty()) limpar();
            return;
        }
        double agoraMsD = AmCliente.agoraMsD();
        Salva salva = AmCombateCliente.salva;
        if (salva != null) {
            // The opening sound plays once per salva, and only while inside both the window and
            // the area.
            if (!salva.tocouAbre && agoraMsD >= salva.de && agoraMsD <= salva.ate && naArea(salva)) {
                salva.tocouAbre = true;
                AmSom.agora("dragonminez:amanhecer_cartao", 0.7f, 1.0f);
            }
            // The salva is kept for 6 s past ate, then dropped.
            if (agoraMsD > salva.ate + 6000) AmCombateCliente.salva = null;
        }
        AMEACAS.removeIf(a -> a.em + 3000 < agoraMsD);

        comemoracoes(minecraft, agoraMsD);
        corpos(minecraft);
    }

    /** Marca os outros jogadores na arena para comemorar quando um anúncio cb_aurora_* chega ao clímax. */
    static void comemoracoes(Minecraft minecraft, double agoraMsD) {
        // Each key is the overlay key plus its epoch, so a replay of the same announcement counts
        // as a new one.
        Set<String> ativos = new HashSet<>();
        for (AmCliente.Fonte fonte : AmCliente.fontes()) {
            String chave = fonte.sobreposto();
            if (chave == null || !chave.startsWith("cb_aurora_")) continue;
            // Only fonte.t() between 0.7 and 1.2 counts as the climax.
            if (fonte.t() < 0.7 || fonte.t() > 1.2) continue;            // só no clímax (ou logo após)
            ativos.add(chave + "@" + fonte.epoca());
            // add returns false for a key already celebrated, so each announcement triggers at
            // most once.
            if (!COMEMORADOS.add(chave + "@" + fonte.epoca())) continue; // uma vez por anúncio
            if (!temClipesDoEvento()) continue;
            Vec3 arena = AmCliente.mundo(AmCliente.ancora("arena"));
            Vec3 portal = AmCliente.mundo(AmCliente.ancora("portal"));
            // Candidates are the players within the aurora radius plus 8 blocks of the arena
            // anchor.
            double raioAlvo = AmCliente.raioAurora() + 8;
            float tempo = FightClock.tick();
            boolean termina66 = chave.endsWith("66");
            for (AbstractClientPlayer player : minecraft.f_91073_.m_6907_()) {
                if (player == minecraft.f_91074_) continue;             // o jogador local fica de fora
                // Players for which m_5833_ is true are skipped.
                if (player.m_5833_()) continue;
                double dx = player.m_20185_() - arena.f_82479_;
                double dz = player.m_20189_() - arena.f_82481_;
                // Each remaining player starts after a delay of 0.12 per block of distance to the
                // portal, capped at 12, and plays for 36 FightClock units. For example, 50 blocks
                // away starts 6 later; 100 or more starts 12 later.
                if (dx * dx + dz * dz > raioAlvo * raioAlvo) continue;
                // Escalonado por quem está mais perto do portal.
                double recuo = Math.min(12.0, player.m_20182_().m_82554_(portal) * 0.12);
                // {início, fim, aurora 66, no ar, tocado}
                CORPOS.put(player.m_19879_(), new float[] {
                        tempo + (float) recuo, tempo + (float) recuo + 36.0f, termina66 ? 1.0f : 0.0f,
                        player.m_20096_() ? 0.0f : 1.0f, 0.0f });
            }
        }
        // Bounded after 32 by dropping every key whose announcement is not at its climax now.
        if (COMEMORADOS.size() > 32) COMEMORADOS.retainAll(ativos);
    }

    /** Há arquivos de animação com "evento" no caminho? (cacheado) */
    static boolean temClipesDoEvento() {
        // The result is cached after the first call, including the false stored on failure, so the
        // animation list is scanned once.
        if (temEvento != null) return temEvento;
        try {
            boolean achou = false;
            for (ResourceLocation location : FightAnimator.animationFiles()) {
                if (location.m_135815_().contains("evento")) { achou = true; break; }
            }
            temEvento = achou;
        } catch (RuntimeException | LinkageError e) {
            temEvento = false;
        }
        return temEvento;
    }

    /** Toca/solta a animação de comemoração nos corpos marcados, no tempo certo. */
    static void corpos(Minecraft minecraft) {
        if (CORPOS.isEmpty()) return;
        float tempo = FightClock.tick();
        Iterator<Map.Entry<Integer, float[]>> iterator = CORPOS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, float[]> entrada = iterator.next();
            float[] corpo = entrada.getValue();
            try {
                // corpo[4] marks the clip as started so it plays only once. The clip is chosen
                // from the aurora-66 flag and whether the player was airborne when marked.
                if (corpo[4] == 0.0f && tempo >= corpo[0]) {
                    // Aurora 66: comemora_ar_b no ar, vitoria_punho_d no chão; senão comemora_ar/comemora.
                    String clipe = corpo[2] > 0.5 ? (corpo[3] > 0.5 ? "ev.comemora_ar_b" : "duelo.vitoria_punho_d")
                            : (corpo[3] > 0.5 ? "ev.comemora_ar" : "ev.comemora");
                    FightAnimator.play(entrada.getKey(), DONO, CAMADA, tempo,
                            FightAnimator.clip(clipe, false, 4));
                    corpo[4] = 1.0f;
                }
                // This check runs in the same pass, so an entry already past its end starts and
                // stops in one tick.
                if (tempo >= corpo[1]) {
                    FightAnimator.stop(entrada.getKey(), DONO, tempo);
                    iterator.remove();
                }
            } catch (RuntimeException | LinkageError e) {
                // On any failure the entry is dropped without calling stop.
                iterator.remove();
            }
        }
    }

    /** A comemoração é dona da pose dessa entidade? */
    static boolean donoDoCorpo(Entity entity) {
        // Returns true only after the clip has started, the entity passes m_6084_, and the
        // animator confirms this owner holds layer 45.
        if (entity == null || CORPOS.isEmpty()) return false;
        float[] corpo = CORPOS.get(entity.m_19879_());
        if (corpo == null || corpo[4] < 0.5f || !entity.m_6084_()) return false;
        return FightAnimator.has(entity.m_19879_(), DONO) && FightAnimator.ownsPoseFrom(entity, CAMADA);
    }

    /** Limpa QTE/relógios ativos sem apagar {@link #COMEMORADOS}. */
    static void limpar() {
        // COMEMORADOS is kept, so an announcement still at its climax does not restart the
        // celebration once the feature turns active again.
        salva = null;
        AMEACAS.clear();
        try {
            // Releases every animation held by DONO before the map is emptied.
            if (!CORPOS.isEmpty()) FightAnimator.release(DONO);
        } catch (RuntimeException | LinkageError ignored) {}
        CORPOS.clear();
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        // On logout, the celebrated announcements are forgotten too.
        limpar();
        COMEMORADOS.clear();
    }

    /** A ameaça exibida agora: várias podem sobrepor (mais nova vence). */
    static Ameaca ameacaNaTela(double agoraMsD) {
        // Each threat stays eligible from de until 1.3 s after its duration, and the latest de
        // wins. For example, de=10000 and ate=10500 is shown from 10000 to 11800 ms. A duration of
        // zero or less becomes 0.05 s.
        Ameaca escolhida = null;
        for (Ameaca ameaca : AMEACAS) {
            if (ameaca.roteiro) continue;                                   // roteiro não aparece na tela
            double t = (agoraMsD - ameaca.de) / 1000.0;
            double duracao = Math.max(0.05, (ameaca.ate - ameaca.de) / 1000.0);
            if (t < 0 || t > duracao + 1.3) continue;
            if (escolhida == null || ameaca.de > escolhida.de) escolhida = ameaca;
        }
        return escolhida;
    }

}
