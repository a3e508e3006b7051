package com.dragonminez.champions.colheita.amanhecer.v4;

import com.dragonminez.champions.colheita.amanhecer.AmMusicaCalc;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.servidor.AmV4Ponte;
import com.dragonminez.champions.colheita.servidor.AmanhecerDados;
import com.dragonminez.champions.colheita.servidor.AmanhecerServico;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The v4 Shadows piece: schedules the flight from {@code c0} to {@code fim}, freezes the guardian's fight meanwhile and,
 * at {@code fim}, applies the fall on the guardian for the participants still in the arena.
 */
public final class AmV4Sombras {

    private AmV4Sombras() {}

    // Agenda of the current show (in memory; also stored in AmV4Dados).
    static long c0, fim;
    /**
     * Time of the first deferred start request. 0 means no request is pending, and any call to
     * adiar() made while the fight is not busy resets it to 0.
     */
    static long pedidoDesde;
    static boolean congelou, queda;
    static String lutaCongelada;

    /**
     * Running totals for status() and the log. limpar() never resets them.
     */
    public static long viagens, quedas, congelamentos;
    public static double ultimoDano;

    static AmV4Config.Sombras cfg() { return AmV4Servidor.cfg().sombras; }

    /** Whether the overlay id is this piece's v4 overlay. */
    public static boolean minha(String id) {
        return id != null && AmV4Servidor.peca("sombras")
            && id.equals(cfg().sobreposto) && AmV4Janelas.ehV4(AmShow.get(), id, cfg().compassos);
    }

    /** The loop phase of the owning guardian's music block, with a fixed fallback. */
    static double fase() {
        // Overlays named luta2_ take their phase from the guardiao2 block and every other name
        // uses guardiao1, the same split as etapaDona().
        String bloco = cfg().sobreposto.startsWith("luta2_") ? "guardiao2" : "guardiao1";
        try {
            // Falls back from the live show's block to the table, then to the fixed phase when
            // neither has a loop. Any runtime error also yields the fixed phase.
            AmMusicaCalc.Deixa dx = AmMusicaCalc.deixa(AmShow.get() == null ? null : AmShow.get().bloco(bloco));
            if (dx == null) dx = AmMusicaCalc.tabela(bloco);
            if (dx == null || !dx.temLaco()) return 2.372494;
            return dx.lacoDe();
        } catch (RuntimeException e) { return 2.372494; }
    }

    /** Schedules the flight. Sends the agenda to the clients and returns c0. */
    public static long iniciar(MinecraftServer s, AmanhecerDados d, long agora) {
        AmV4Config.Sombras k = cfg();
        long c = AmV4Calc.cabecaMs(d.etapaInicioMs, agora, fase(), 1.7142857142857142, k.antecedencia);
        // The overlay duration comes in seconds and is rounded to ms. For example, 6.5 s gives f =
        // c + 6500.
        long f = c + Math.round(AmV4Janelas.durSobreposto(AmShow.get(), k.sobreposto,
            k.compassos * 1.7142857142857142) * 1000.0);
        AmV4Dados v = AmV4Dados.de(s);
        // The agenda is stored as well as kept in memory, so passo() can recover it after a
        // restart. The participant set starts empty for each flight.
        v.sombrasC0 = c; v.sombrasFim = f; v.sombrasQueda = false;
        v.sombrasPart.clear(); v.m_77762_();
        c0 = c; fim = f; congelou = false; queda = false; lutaCongelada = null; pedidoDesde = 0;
        viagens++;
        // The pause runs 2 s past the fall, so it still holds on the tick where cair() runs.
        AmV4Ponte.pausarCombate(f + 2000L); // the show does not advance over the freeze
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("k", "sombras"); o.addProperty("fase", "agenda");
        o.addProperty("c0", c); o.addProperty("fim", f);
        AmV4Servidor.enviar(AmV4Ponte.participantes(s), o);
        AmV4Servidor.LOG.info("[Amanhecer/v4] the flight of the Shadows: c0 {} ({} ms after the 50%), fall at {}", c, c - agora, f);
        AmV4Servidor.obs("sombras_agenda", c, f, agora);
        return c;
    }

    /**
     * Should the start be deferred? Only while the fight is busy, and at most {@code adiarMaximoSegundos} counted from the
     * first deferred request.
     *
     * @return {@code true} to defer, {@code false} to start now.
     */
    public static boolean adiar(long agora) {
        // A free fight clears the pending request, so a later busy spell gets a fresh window.
        if (!AmV4Ponte.lutaOcupada()) { pedidoDesde = 0; return false; }
        if (pedidoDesde == 0) pedidoDesde = agora;
        // With adiarMaximoSegundos = 2.5, the start is deferred for at most 2500 ms after the
        // first request and then starts even if the fight is busy.
        boolean espera = (agora - pedidoDesde) < Math.round(cfg().adiarMaximoSegundos * 1000.0);
        if (espera) AmV4Servidor.obs("sombras_adia", agora);
        return espera;
    }

    /** The stage that owns the overlay: guardian 2 for {@code luta2_} overlays, guardian 1 otherwise. */
    static AmanhecerServico.Etapa etapaDona() {
        return cfg().sobreposto.startsWith("luta2_")
            ? AmanhecerServico.Etapa.GUARDIAO2 : AmanhecerServico.Etapa.GUARDIAO1;
    }

    // ===================================================================== turn

    /** Per-tick step. */
    public static void passo(MinecraftServer s, AmanhecerDados d, AmV4Dados v, AmanhecerServico.Etapa e,
                             List<ServerPlayer> part, long agora) {
        if (e != etapaDona()) {
            // Another stage: drop the in-memory agenda.
            if (c0 != 0) { c0 = 0; fim = 0; congelou = false; lutaCongelada = null; }
            return;
        }
        if (!AmV4Servidor.peca("sombras")) {
            // Piece turned off: release the freeze.
            if (congelou) { congelou = false; lutaCongelada = null; }
            return;
        }
        // Only an agenda scheduled no earlier than 1 s before this stage began is recovered. Older
        // stored agendas are ignored.
        if (c0 == 0 && v.sombrasC0 > 0 && v.sombrasC0 >= d.etapaInicioMs - 1000L) { // recover the stored agenda
            c0 = v.sombrasC0; fim = v.sombrasFim; queda = v.sombrasQueda;
        }
        if (c0 == 0 || queda) return; // without agenda, or already fallen

        // Before fim the pause is renewed every tick. From c0 on, the fight is frozen once, and
        // again whenever a different fight id shows up.
        if (agora < fim) {
            AmV4Ponte.pausarCombate(fim + 2000L); // the show does not advance during the freeze
            if (agora >= c0) {
                String id = AmV4Ponte.lutaId();
                if (id != null && AmV4Ponte.lutaEmLuta()
                    && (!congelou || !id.equals(lutaCongelada))) congelar(s, agora);
            }
            return;
        }
        // From fim on, the fall runs. It sets queda, so later ticks stop at the check above.
        cair(s, d, v, part, agora);
    }

    /** Freezes the current fight until the fall and clears its attacks. */
    static void congelar(MinecraftServer s, long agora) {
        // The freeze lasts until the fall plus 500 ms. Math.max keeps it at least 500 ms when
        // called after fim.
        String id = AmV4Ponte.congelarGuardiao(Math.max(0, fim - agora) + 500L);
        // No fight was frozen: congelou stays false, so passo() tries again next tick.
        if (id == null) return;
        lutaCongelada = id; congelou = true; congelamentos++;
        int g = AmV4Ponte.limparGolpesDaLuta();
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("k", "sombras"); o.addProperty("fase", "congela");
        o.addProperty("c0", c0); o.addProperty("fim", fim);
        AmV4Servidor.enviar(AmV4Ponte.participantes(s), o);
        AmV4Servidor.obs("sombras_congela", id, agora, g);
    }

    /** Applies the fall on the guardian for the participants still in the arena. Idempotent. */
    static void cair(MinecraftServer s, AmanhecerDados d, AmV4Dados v, List<ServerPlayer> part, long agora) {
        // Either flag means the fall already happened, and the stored one survives restarts. This
        // path only syncs memory and drops the freeze.
        if (queda || v.sombrasQueda) { queda = true; congelou = false; return; }
        // Both flags are set and saved before the damage, so a repeated or later call returns at
        // the check above.
        queda = true; v.sombrasQueda = true; v.m_77762_(); AmV4Dados.salvarJa(s);

        AmV4Config.Sombras k = cfg();
        Set<UUID> cai = new LinkedHashSet<>();
        Vec3 arena = AmV4Ponte.lutaArena();
        double r = AmV4Ponte.lutaRaio() + k.margemArea;
        for (ServerPlayer p : part) {
            // Only players recorded in sombrasPart count, and only if both checks on p pass.
            if (!v.sombrasPart.contains(p.m_20148_()) || !p.m_6084_() || p.m_5833_()) continue;
            if (arena != null) { // only players near the arena count
                double dx = p.m_20185_() - arena.f_82479_, dz = p.m_20189_() - arena.f_82481_;
                // Squared horizontal distance against the squared radius. With radius 20 and
                // margin 5, r = 25, so dx = 15, dz = 20 (625) still counts. The vertical gap must
                // be at most 60.
                if (dx * dx + dz * dz > r * r || Math.abs(p.m_20186_() - arena.f_82480_) > 60) continue;
            }
            cai.add(p.m_20148_());
        }
        // A positive configured value overrides the default. 0 or below uses AmV4Ponte's default,
        // the same as the lock time below.
        double mult = k.quedaMult > 0 ? k.quedaMult : AmV4Ponte.multAgoraPd();
        double[] dano = AmV4Ponte.quedaNoGuardiao(s, cai, mult, k.quedaNaFicha);

        // Unfreeze and lock the guardian.
        congelou = false; lutaCongelada = null;
        AmV4Ponte.travarGuardiao(s, k.quedaQuebraSegundos > 0 ? k.quedaQuebraSegundos : AmV4Ponte.quebraPd());

        AmV4Servidor.vitoria(v, 0);
        // This marks every recorded participant, including those left out of the damage above.
        if (AmV4Servidor.peca("portador")) for (UUID u : v.sombrasPart) v.de(u).entalhes |= 1; // marks every participant
        v.m_77762_();

        // dano[1] is logged ×100 as a percent, so 0.125 shows as 12.50%.
        quedas++; ultimoDano = dano[1];
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("k", "sombras"); o.addProperty("fase", "queda");
        o.addProperty("em", agora);
        o.addProperty("n", cai.size()); o.addProperty("rachou", v.sombrasPart.size());
        o.addProperty("dano", Math.round(dano[1] * 10000.0) / 10000.0);
        AmV4Servidor.enviar(part, o);
        AmV4Ponte.sincronizarJa(s);
        AmV4Servidor.LOG.info("[Amanhecer/v4] the fall on the guardian: {} player(s), {}% of its life",
            cai.size(), String.format(Locale.ROOT, "%.2f", dano[1] * 100));
        AmV4Servidor.obs("sombras_queda", cai.size(), dano[0], dano[1]);
    }

    // ===================================================================== API

    /** Is this fight frozen by the flight? */
    public static boolean congelado(String lutaId) {
        // Turns false once the fall has happened, even if congelou is still set.
        return congelou && !queda && lutaId != null && lutaId.equals(lutaCongelada);
    }

    /** Extra time the current stage needs for the flight. */
    public static long extensaoMs() {
        // For example, c0 = 10000 and fim = 16000 give 9000 ms. It is 0 without an agenda.
        return c0 > 0 ? Math.max(0, fim - c0) + 3000L : 0L;
    }

    /** Records the players taking part in the flight. */
    static void rachou(AmV4Dados v, Set<UUID> part) {
        v.sombrasPart.addAll(part);
        v.m_77762_();
    }

    static JsonObject estado(AmV4Dados v) {
        // No stored agenda: no state field.
        if (v.sombrasC0 <= 0L) return null;
        JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("c0", v.sombrasC0); o.addProperty("fim", v.sombrasFim);
        o.addProperty("queda", v.sombrasQueda); o.addProperty("rachou", v.sombrasPart.size());
        return o;
    }

    static void limpar() { c0 = 0; fim = 0; queda = false; congelou = false; lutaCongelada = null; pedidoDesde = 0; }

    static String status(AmV4Dados v) {
        boolean liga = AmV4Servidor.peca("sombras");
        if (!liga) return "shadows OFF (v3: the chain yank)";
        long agora = AmanhecerServico.agora();
        // Checked in this order: no agenda, fallen, before c0, frozen, otherwise the trip is
        // running.
        String fase = c0 == 0 ? "-" : queda ? "fallen" : agora < c0 ? "scheduled" : congelou ? "FROZEN" : "trip";
        return String.format(Locale.ROOT,
            "shadows: %s | trips %d, freezes %d, falls %d (last %.2f%% of the life)%s",
            fase, viagens, congelamentos, quedas, ultimoDano * 100,
            c0 > 0 ? String.format(Locale.ROOT, " | c0 in %.1f s, fall in %.1f s",
                (c0 - agora) / 1000.0, (fim - agora) / 1000.0) : "");
    }
}
