/*
 * Keeps the local player's combat state on the client, fed by JSON messages passed to receber and
 * by boss fx strings handled in fx, which is registered with BossesCliente on login. receber
 * updates the sequence, combo, attack counters and downed state, and adds short-lived Retorno
 * entries to a shared list of at most four; retornos prunes that list by time and hands out a
 * copy. At the end of each client tick, tique samples the dash, guard and ki-charge keys to record
 * press instants and to add up the time the charge key is held for the currently open charge.
 * limpar resets the state on login, on logout, and whenever the client is inactive.
 */
package com.dragonminez.champions.natal.show.cliente.combate;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.colheita.cliente.AmCliente;
import com.dragonminez.champions.natal.show.cliente.NatalShowCliente;
import com.dragonminez.client.util.KeyBinds;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Estado de combate do jogador local: a fila de retornos na tela, o caído e as teclas de combate. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NsCombateCliente {
    private NsCombateCliente() {}

    /** Retorno curto na tela. {@code dur} é o tempo visível total em segundos. */
    public record Retorno(String k, String r, long emMs, double dur, String a, double v1, double v2,
            int n1, int n2, boolean extra) {
    }

    private static final List<Retorno> FILA = new ArrayList<>();
    /**
     * Set on the first login so the fx handler is registered only once, even across later logins.
     */
    private static boolean assinou;

    // Carga/esquiva/guarda/seq/combo
    /** Instante em que o R e a guarda foram apertados. */
    static long ultimoR, guardaDesde;
    /**
     * cargaSegurouMs is the held time in milliseconds counted for cargaId; cargaUltimoMs is the
     * previous tick's time, used to measure each step.
     */
    static long cargaSegurouMs, cargaUltimoMs;
    /**
     * Key states from the previous tick, so tique can detect the moment a key goes from released
     * to pressed.
     */
    static boolean rAntes, guardaAntes;
    /**
     * cargaAberta is set from outside through cargaAberta(String); tique copies it into cargaId
     * and zeroes the counter whenever the two differ.
     */
    static String cargaId = "", cargaAberta = "";

    // Caído
    static volatile boolean caido;
    /**
     * caidoAte comes from the server's "ate" field; caidoDesde is local clock time.
     */
    static volatile long caidoAte, caidoDesde;
    /**
     * Rescue window taken from a caido_ajuda fx and read by ajudaFrac.
     */
    static volatile long ajudaIni, ajudaDur;
    static volatile String ajudaQuem = "";

    /**
     * ataqueTotal only grows, through Math.max, until limpar resets it.
     */
    static int seq, combo, ataqueTotal, ataqueMeus;
    static long comboMs;

    // ---------- pacote do hub ----------

    /** Trata um JSON de combate recebido. */
    public static void receber(JsonObject j) {
        if (j == null || !j.has("k")) return;
        long agora = AmCliente.agoraMs();
        switch (str(j, "k")) {
            case "g" -> { // golpe recebido
                String r = str(j, "r");
                // The entry's start is max(em, agora - 50), so a stale stamp such as em 1000 with
                // agora 5000 is shown from 4950 instead of arriving already expired.
                long em = Math.max(lng(j, "em"), 0);
                seq = (int) lng(j, "seq");
                boolean caiu = j.has("caiu") && j.get("caiu").getAsBoolean();
                // Here caidoDesde restarts on every falling hit, while the fx path keeps the
                // earlier start if the player is already down.
                if (caiu) { caido = true; caidoDesde = agora; caidoAte = lng(j, "ate"); ajudaQuem = ""; }
                porNaFila(new Retorno("g", r, Math.max(em, agora - 50), caiu ? 2.2 : 1.6, str(j, "quem"),
                        num(j, "d"), num(j, "v"), seq, 0, caiu));
                NsImpactoChefe.golpeEmMim(r, num(j, "d"), caiu);
            }
            case "a" -> { // acerto meu ou fim do ataque
                if (j.has("fim") && j.get("fim").getAsBoolean()) {
                    // The end entry carries n and pos in n1 and n2 and returns before combo is
                    // touched.
                    porNaFila(new Retorno("a", "fim", agora, 3.0, "", 0, 0, (int) lng(j, "n"), (int) lng(j, "pos"), false));
                    ataqueMeus = 0;
                    return;
                }
                combo = (int) lng(j, "combo"); comboMs = agora;
                ataqueMeus = (int) lng(j, "n");
                // Math.max keeps a smaller "tot" in a later message from lowering the total.
                ataqueTotal = Math.max(ataqueTotal, (int) lng(j, "tot"));
                porNaFila(new Retorno("a", "acerto", agora, 0.9, str(j, "como"), 0, 0, combo, ataqueMeus, false));
                NsImpactoChefe.acertoServidor();
            }
            case "c" -> { // resultado da carga
                boolean perf = j.has("perf") && j.get("perf").getAsBoolean();
                boolean soltou = j.has("soltou") && j.get("soltou").getAsBoolean();
                // perf takes precedence over soltou, and soltou over segurou.
                porNaFila(new Retorno("c", perf ? "perfeito" : (soltou ? "soltou" : "segurou"),
                        Math.max(agora - 50, lng(j, "em")), 3.2,
                        j.has("forma") && j.get("forma").getAsBoolean() ? "forma" : "",
                        num(j, "meu"), num(j, "col"), (int) lng(j, "pos"), (int) lng(j, "n"), false));
            }
            case "q" -> { // caído: resgate e levantada
                String e = str(j, "e");
                if ("resgate".equals(e)) {
                    porNaFila(new Retorno("q", "resgate", agora, 2.4, str(j, "quem"), 0, 0,
                            (int) lng(j, "n"), 0, false));
                } else if ("levantou".equals(e)) {
                    caido = false; ajudaQuem = "";
                    // The extra flag is true only when motivo is "fase" or "roteiro".
                    porNaFila(new Retorno("q", "levantou", agora, 2.2, str(j, "por"), 0, 0, 0, 0,
                            "fase".equals(str(j, "motivo")) || "roteiro".equals(str(j, "motivo"))));
                }
            }
            // Unknown kinds are ignored, as are "q" messages whose e is neither value above.
            default -> {
            }
        }
    }

    /** Acerto e golpe substituem o anterior do mesmo tipo; a fila guarda no máximo quatro. */
    private static void porNaFila(Retorno r) {
        // Only "a" and "g" replace an older entry of the same kind; "c" and "q" pile up. For
        // example, [g,c,q,a] plus a new c gives five entries, and the trim below drops g from the
        // front.
        FILA.removeIf(v -> v.k().equals(r.k()) && ("a".equals(r.k()) || "g".equals(r.k())));
        FILA.add(r);
        while (FILA.size() > 4) FILA.remove(0);
    }

    /** O que ainda cabe na tela neste instante (descarta o que já expirou). */
    public static List<Retorno> retornos(long agora) {
        // An entry lives 200 ms past its visible time: emMs 10000 with dur 1.6 is removed once
        // agora passes 11800.
        FILA.removeIf(r -> agora > r.emMs() + Math.round(r.dur() * 1000) + 200);
        return new ArrayList<>(FILA);
    }

    // ---------- caído ----------

    /** Atualiza o caído e a ajuda a partir dos fx do chefe que citam este jogador. */
    static void fx(String campo) {
        // Any RuntimeException from reading or matching the fx is swallowed, leaving the state
        // unchanged.
        try {
            BossFxVisao v = BossesRede.ler(campo, BossFxVisao.class);
            if (v == null || v.fx == null) return;
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) return;
            // The number from m_19879_, as text, is matched against v.extra to pick out fx aimed
            // at this client.
            String eu = Integer.toString(mc.f_91074_.m_19879_());
            switch (v.fx) {
                case "caido" -> {
                    if (eu.equals(v.extra)) {
                        if (!caido) { caido = true; caidoDesde = AmCliente.agoraMs(); }
                        ajudaQuem = "";
                    }
                }
                case "caido_fim", "caido_executado" -> {
                    if (eu.equals(v.extra)) { caido = false; ajudaQuem = ""; }
                }
                case "caido_ajuda" -> {
                    // A null quem is stored as "", which ajudaFrac reads as no rescue in progress.
                    if (eu.equals(v.extra)) { ajudaQuem = v.quem == null ? "" : v.quem; ajudaIni = v.inicioMs; ajudaDur = v.duracaoMs; }
                }
                default -> {
                }
            }
        } catch (RuntimeException errou) { /* fx malformado é ignorado */ }
    }

    public static boolean caido() { return caido; }
    public static long caidoAte() { return caidoAte; }
    public static long caidoDesde() { return caidoDesde; }
    public static String ajudaQuem() { return ajudaQuem; }
    /** Fração da janela de resgate que ficou pra trás (0..1). */
    public static double ajudaFrac() {
        // Example: ajudaIni 1000, ajudaDur 4000 and a clock at 3000 give 0.5; results are clamped
        // to 0..1.
        if (ajudaQuem.isEmpty() || ajudaDur <= 0 || ajudaIni <= 0) return 0;
        return Math.max(0, Math.min(1, (AmCliente.agoraMs() - ajudaIni) / (double) ajudaDur));
    }

    // ---------- consultas ----------

    public static long ultimoR() { return ultimoR; }
    public static long guardaDesde() { return guardaDesde; }
    public static boolean guardando() { return guardaAntes; }
    public static int sequencia() { return seq; }
    /** Combo atual; zero se passaram mais de 3,5 s desde o último acerto. */
    public static int combo(long agora) { return agora - comboMs <= 3500 ? combo : 0; }
    public static int ataqueMeus() { return ataqueMeus; }
    /** Segundos segurados da carga deste jogador na batalha (0 = não carregou aqui). */
    public static double cargaSegurou(String chefeId) {
        // Example: 1750 ms held for the matching chefeId gives 1.75.
        return chefeId != null && chefeId.equals(cargaId) ? cargaSegurouMs / 1000.0 : 0;
    }

    /** Marca a carga aberta. */
    public static void cargaAberta(String chefeId) { cargaAberta = chefeId == null ? "" : chefeId; }

    // ---------- aferição do cliente ----------

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !NatalShowCliente.LIGADO) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !AmCliente.ativo()) {
            // Resets only when there is state to clear, not on every idle tick.
            if (caido || !FILA.isEmpty() || !cargaId.isEmpty()) limpar();
            return;
        }
        // Without a "combate" entry nothing is sampled, and the previous key states are kept.
        if (!NatalShowCliente.estadoCru().has("combate")) return;
        long agora = AmCliente.agoraMs();
        boolean rFloral = false, guarda = false, segurando = false;
        // If reading the keys throws, all three stay false and count as released.
        try {
            rFloral = KeyBinds.isPhysicallyDown(KeyBinds.DASH_KEY);
            // Guard and charge count only while f_91080_ is null; guard is also true through the
            // f_92095_ mapping.
            guarda = mc.f_91080_ == null && (KeyBinds.isPhysicallyDown(KeyBinds.BLOCK_KEY) || mc.f_91066_.f_92095_.m_90857_());
            segurando = mc.f_91080_ == null && KeyBinds.isPhysicallyDown(KeyBinds.KI_CHARGE);
        } catch (RuntimeException | LinkageError semJanela) { /* teclas indisponíveis: tudo solto */ }
        // Only the press edge moves ultimoR; holding the key does not.
        if (rFloral && !rAntes) ultimoR = agora;
        if (guarda && !guardaAntes) guardaDesde = agora;
        rAntes = rFloral;
        guardaAntes = guarda;

        // Carga: conta o segurado só com a carga desta batalha aberta.
        if (!cargaAberta.equals(cargaId)) { cargaId = cargaAberta; cargaSegurouMs = 0; cargaUltimoMs = agora; }
        if (!cargaId.isEmpty() && segurando) {
            // Each tick adds the elapsed time capped at 250 ms, so a 2000 ms stall adds only 250,
            // and a clock going backwards adds 0.
            cargaSegurouMs += Math.max(0, Math.min(250, agora - cargaUltimoMs));
        }
        // Updated on every tick, even while the key is up, so a released gap is never counted
        // after pressing again.
        cargaUltimoMs = agora;
    }

    /**
     * rAntes, guardaAntes, comboMs and cargaUltimoMs are left untouched.
     */
    static void limpar() {
        FILA.clear();
        caido = false;
        ajudaQuem = "";
        ajudaDur = ajudaIni = 0;
        caidoDesde = caidoAte = 0;
        cargaSegurouMs = 0;
        guardaDesde = ultimoR = 0;
        cargaId = cargaAberta = "";
        combo = 0;
        seq = ataqueMeus = ataqueTotal = 0;
    }

    @SubscribeEvent
    public static void entrou(ClientPlayerNetworkEvent.LoggingIn e) {
        limpar();
        if (assinou) return;
        assinou = true;
        // Registers fx as the handler for boss effects that name this client.
        BossesCliente.aoReceber(3, NsCombateCliente::fx);
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) { limpar(); }

    // ---------- leitura tolerante ----------

    static String str(JsonObject j, String campo) {
        // A missing or non-primitive field reads as "".
        return j.has(campo) && j.get(campo).isJsonPrimitive() ? j.get(campo).getAsString() : "";
    }

    static long lng(JsonObject j, String campo) {
        try {
            // A non-numeric string makes Gson throw NumberFormatException, which is caught below
            // and read as 0.
            return j.has(campo) && j.get(campo).isJsonPrimitive() ? j.get(campo).getAsLong() : 0;
        } catch (RuntimeException nao) {
            return 0;
        }
    }

    static double num(JsonObject j, String campo) {
        try {
            return j.has(campo) && j.get(campo).isJsonPrimitive() ? j.get(campo).getAsDouble() : 0;
        } catch (RuntimeException nao) {
            return 0;
        }
    }
}
