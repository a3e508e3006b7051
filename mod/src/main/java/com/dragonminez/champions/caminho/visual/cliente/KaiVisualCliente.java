package com.dragonminez.champions.caminho.visual.cliente;

import com.dragonminez.champions.bosses.cliente.fx.mundo.MundoFxRender;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.caminho.visual.KaiVisualChave;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/**
 * FX mundiais do caminho do KAI na render dimensional. Os sopros são CURTOS: expirados saem sozinhos, sem
 * cancelamento. A BARREIRA é de MANUTENÇÃO (some pouco depois do fim avisado pelo servidor); o OBSERVATÓRIO é CONTÍNUO:
 * enquanto {@code prova}, a NÉVOA, a SEMENTE e os PILARES são desenhados todo frame a partir dos dados recebidos;
 * os FOCOS se aproximam do alvo aos poucos. O FLOR (desfecho) é um CURTO.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class KaiVisualCliente implements MundoFxRender.Extra {

    /**
     * Single instance that receives every notice and is registered as the render extra.
     */
    private static final KaiVisualCliente I = new KaiVisualCliente();
    private static boolean registrado;

    private final KaiFxDesenho D = new KaiFxDesenho();

    private static final int BEN = 0, CANAL = 1, PULSO = 2, IMPACTO = 3, CAI = 4, RES = 5, PROMO = 6, FLOR = 7;

    // ===== SOPROS CURTOS: pool fixo, expira pela própria vida =====
    private static final class Curto {
        int tipo;
        int e = -1;                 // quem carrega, ou -1 = no ponto fixo
        int semente;
        long ini;
        double dur;                 // segundos
        double x, y, z;             // âncora
        double cx, cy, cz;          // dados extras por tipo (centro da barreira, raio, valor do RES)
    }

    /**
     * Fixed pool of 64 objects that are never reallocated. Only the first nCurtos are live.
     */
    private final Curto[] curtos = new Curto[64];
    private int nCurtos;

    // ===== BARREIRAS: vivas enquanto o servidor reemite, por id =====
    private static final class Barreira {
        String id; double x, y, z, r; double vida = 1.0; long ini, fim; boolean viva;
    }

    private final Barreira[] barreiras = new Barreira[8];

    // ===== OBSERVATÓRIO: dados recebidos -> desenhado PER-FRAME enquanto {@code prova} =====
    private boolean prova;
    private long provaMs;
    private double sx, sy, sz;             // posição da semente
    private double integ = 1.0;
    private int canal = -1;
    private int nPil;
    private int nFoc;
    private final double[][] pil = new double[8][4];
    private final double[] pilFeitoMs = new double[8];   // quando cada pilar fechou — LOCAL
    private final double[][] foc = new double[48][3];
    private final double[][] focVis = new double[48][3]; // foco suavizado rumo ao alvo

    private KaiVisualCliente() {
        for (int i = 0; i < curtos.length; i++) curtos[i] = new Curto();
        for (int i = 0; i < barreiras.length; i++) barreiras[i] = new Barreira();
    }

    public static void aviso(String json) {
        // The null key checks the global switch. Any parse or field error below is caught and
        // logged, and the notice is dropped.
        if (!KaiVisualChave.ligado(null)) return;
        try {
            I.receber(JsonParser.parseString(json).getAsJsonObject());
        } catch (RuntimeException e) {
            LoggerFactory.getLogger("DMZ/VisualKai").debug("aviso: {}", e.toString());
        }
    }

    /**
     * Falls back to p only when the key is absent. A present non-numeric value throws.
     */
    private static double d(JsonObject o, String k, double p) { return o.has(k) ? o.get(k).getAsDouble() : p; }

    private void receber(JsonObject o) {
        // Registered with the renderer on the first notice only. The flag is never reset, so
        // logging out does not register it again.
        if (!registrado) { registrado = true; MundoFxRender.extraAposPack(I); }
        // A missing "k" becomes an empty string, which matches no case and is ignored.
        String k = o.has("k") ? o.get("k").getAsString() : "";
        long agora = System.currentTimeMillis();
        switch (k) {
            case "ben" -> { if (KaiVisualChave.ligado("bencao"))
                curto(BEN, (int) d(o, "e", -1), 0, 0, 0, 1.4, agora); }
            case "cura" -> {                                  // canal de cura: duração vinda do servidor
                // "ms" arrives in milliseconds and dur is in seconds, so the default 2000 gives
                // 2.0 s.
                if (KaiVisualChave.ligado("cura")) curto(CANAL, (int) d(o, "e", -1), 0, 0, 0, d(o, "ms", 2000) / 1000.0, agora); }
            case "curaf" -> {                                 // pulso final da cura, com som
                if (KaiVisualChave.ligado("cura")) {
                    curto(PULSO, (int) d(o, "e", -1), 0, 0, 0, 0.9, agora);
                    som(o, SoundEvents.f_276532_, 0.7f, 1.4f); }
            }
            case "res" -> { if (KaiVisualChave.ligado("restaurar")) {
                Curto c = curto(RES, -1, d(o, "x", 0), d(o, "y", 0), d(o, "z", 0), 1.6, agora);
                if (c != null) c.cx = d(o, "c", 0); } }
            case "bar" -> {                                   // frame da BARREIRA: reemitido enquanto dura
                if (!KaiVisualChave.ligado("barreira")) return;
                // The barrier's life is extended on every re-emission, by default 6000 ms from
                // this notice.
                Barreira b = barreira(o.get("id").getAsString(), true);
                b.x = d(o, "x", 0); b.y = d(o, "y", 0); b.z = d(o, "z", 0); b.r = d(o, "r", 4);
                b.vida = 1.0; b.ini = agora; b.fim = agora + (long) d(o, "ms", 6000); b.viva = true; }
            case "barh" -> {                                  // um acerto: abala o anel
                // A hit or break for an unknown or already dead id is ignored.
                Barreira b = barreira(o.get("id").getAsString(), false); if (b == null) return;
                b.vida = d(o, "v", b.vida);
                Curto c = curto(IMPACTO, -1, d(o, "x", 0), d(o, "y", 0), d(o, "z", 0), 0.5, agora);
                if (c != null) { c.cx = b.x; c.cy = b.y; c.cz = b.z; } }
            case "barf" -> {                                  // quebrou: os cacos (quedas curtas)
                Barreira b = barreira(o.get("id").getAsString(), false); if (b == null) return;
                b.viva = false;
                Curto c = curto(CAI, -1, b.x, b.y, b.z, 0.6, agora);
                // semente is reused as a flag, 1 when "q" is true, overwriting the time-based
                // value set by curto.
                if (c != null) { c.cx = b.r; c.semente = o.has("q") && o.get("q").getAsBoolean() ? 1 : 0; } }
            case "prova" -> {                                 // frame do OBSERVATÓRIO: atualiza os dados (desenho é per-frame)
                if (!KaiVisualChave.ligado("prova")) return;
                // Only the first frame of a trial resets the pillar stamps and the focus count, so
                // every focus in it counts as new.
                if (!prova) { prova = true; provaMs = agora; java.util.Arrays.fill(pilFeitoMs, 0.0); nFoc = 0; }
                sx = d(o, "x", 0); sy = d(o, "y", 0); sz = d(o, "z", 0);
                integ = d(o, "i", 1.0); canal = (int) d(o, "c", -1);
                JsonArray p = o.getAsJsonArray("p");
                // Input beyond 8 pillars and 48 foci is cut off.
                nPil = Math.min(pil.length, p == null ? 0 : p.size());
                for (int i = 0; i < nPil; i++) {
                    JsonArray q = p.get(i).getAsJsonArray();
                    // Each pillar needs 4 numbers, with progress at index 3. A shorter entry
                    // throws after earlier pillars were already updated.
                    for (int c = 0; c < 4; c++) pil[i][c] = q.get(c).getAsDouble();
                    // A value of 0.0 means not yet stamped. The stamp stays until the next trial
                    // starts.
                    if (pil[i][3] >= 1.0 && pilFeitoMs[i] == 0.0) pilFeitoMs[i] = agora; }   // carimba UMA vez, no fechamento
                JsonArray f = o.getAsJsonArray("f");
                int n = Math.min(foc.length, f == null ? 0 : f.size());
                for (int i = 0; i < n; i++) {
                    JsonArray q = f.get(i).getAsJsonArray();
                    for (int c = 0; c < 3; c++) foc[i][c] = q.get(c).getAsDouble();
                    // Foci already present keep their smoothed position and glide to the new
                    // target.
                    if (i >= nFoc) System.arraycopy(foc[i], 0, focVis[i], 0, 3); }   // foco NOVO nasce direto (sem voar da origem)
                nFoc = n; }
            // Unlike "prova", this ignores the "prova" key, so the observatory always closes.
            case "provaf" -> { prova = false; nFoc = 0; }
            case "flor" -> {                                  // FLOR: o desfecho (também recolhe o observatório)
                if (!KaiVisualChave.ligado("prova")) return;
                prova = false; nFoc = 0;
                curto(FLOR, -1, d(o, "x", 0), d(o, "y", 0), d(o, "z", 0), 5.5, agora); }
            case "promo" -> {                                 // PROMOÇÃO do Caminho do KAI: efeito + título + sons
                if (!KaiVisualChave.ligado("promocao")) return;
                curto(PROMO, (int) d(o, "e", -1), 0, 0, 0, 3.2, agora);
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91074_ != null && o.has("eu")
                        && mc.f_91074_.m_20148_().equals(java.util.UUID.fromString(o.get("eu").getAsString()))) {
                    mc.f_91065_.m_168684_(5, 50, 12);
                    mc.f_91065_.m_168711_(net.minecraft.network.chat.Component.m_264568_("caminho.visual.kai.promo.sub", "Vida e Criação"));
                    mc.f_91065_.m_168714_(net.minecraft.network.chat.Component.m_264568_("caminho.visual.kai.promo",
                            "Candidato do Kaioshin").m_130938_(s -> s.m_178520_(0xF2D16B)));
                    mc.f_91074_.m_5496_(SoundEvents.f_11736_, 0.8f, 1.3f);
                    mc.f_91074_.m_5496_(SoundEvents.f_276532_, 1.0f, 0.9f); }
            }
        }
    }

    private void som(JsonObject o, net.minecraft.sounds.SoundEvent s, float vol, float tom) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !o.has("e")) return;
        Entity e = mc.f_91073_.m_6815_(o.get("e").getAsInt());
        if (e != null) mc.f_91073_.m_7785_(e.m_20185_(), e.m_20186_(), e.m_20189_(), s, SoundSource.PLAYERS, vol, tom, false);
    }

    private Curto curto(int tipo, int e, double x, double y, double z, double dur, long agora) {
        Curto c = null;
        if (nCurtos < curtos.length) c = curtos[nCurtos++];
        else {
            long v = Long.MAX_VALUE;
            // When the pool is full, the slot with the oldest start time is overwritten.
            for (Curto q : curtos) if (q.ini < v) { v = q.ini; c = q; }   // reutiliza o mais antigo
        }
        if (c == null) return null;
        c.tipo = tipo; c.e = e; c.x = x; c.y = y; c.z = z; c.dur = dur; c.ini = agora;
        // Seed is the low 16 bits of the start time in ms, 0 to 65535.
        c.semente = (int) (agora & 0xFFFF); c.cx = c.cy = c.cz = 0;
        return c;
    }

    private Barreira barreira(String id, boolean criar) {
        Barreira livre = null;
        for (Barreira b : barreiras) {
            // Only a live barrier matches by id. Dead slots serve as free ones.
            if (b.viva && id.equals(b.id)) return b;
            if (!b.viva && livre == null) livre = b;
        }
        if (!criar) return null;
        // With all 8 alive, slot 0 is taken over by the new id.
        if (livre == null) livre = barreiras[0];
        livre.id = id;
        return livre;
    }

    @Override
    public boolean ativo(String dim) {
        // Cheap early exit before the global switch check. When the switch is off, all state is
        // cleared.
        if (nCurtos == 0 && !prova && !algumaBarreira()) return false;
        if (!KaiVisualChave.ligado(null)) { limpar(); return false; }   // chave global desligada derruba tudo
        return true;
    }

    private boolean algumaBarreira() {
        for (Barreira b : barreiras) if (b.viva) return true;
        return false;
    }

    @Override
    public void desenhar(PincelFx p, String dim, long agoraMs, float parcial) {
        Minecraft mc = Minecraft.m_91087_();
        net.minecraft.client.multiplayer.ClientLevel lv = mc.f_91073_;
        if (lv == null) return;
        long agora = System.currentTimeMillis();
        // Keeps t small (0 to 3600 s) so animation math keeps double precision. It jumps back to 0
        // every hour.
        double t = (agora % 3_600_000) / 1000.0;   // tempo cíclico, reinicia a cada hora
        for (int i = 0; i < nCurtos; ) {            // swap-remove dos expirados pela própria vida
            Curto c = curtos[i];
            double tc = (agora - c.ini) / 1000.0;
            // Swap-remove moves the expired entry to the tail and changes order. i is not advanced
            // so the swapped-in entry is checked too.
            if (tc > c.dur) { curtos[i] = curtos[--nCurtos]; curtos[nCurtos] = c; continue; }
            i++;
            double x = c.x, y = c.y, z = c.z, alt = 1.8;
            if (c.e >= 0) {                                       // ancorado na entidade viva
                Entity e = lv.m_6815_(c.e);
                // The effect still expires on time even while it is not drawn.
                if (e == null || !e.m_6084_()) continue;          // ausente ou morta: não desenha neste frame
                Vec3 v = e.m_20318_(parcial);
                x = v.f_82479_; y = v.f_82480_; z = v.f_82481_; alt = e.m_20206_();
            }
            switch (c.tipo) {
                case BEN -> D.bencao(p, x, y, z, alt, tc, c.semente);
                case CANAL -> D.curaCanal(p, x, y, z, alt, tc, c.dur);
                case PULSO -> D.curaPulso(p, x, y, z, alt, tc);
                // Fades in over 0.2 s and out over the last 0.5 s. With dur 1.6, both tc 0.1 and
                // tc 1.35 give 0.5.
                case RES -> D.restaurar(p, x, y, z, t, c.cx, Math.min(1.0, Math.min(tc / 0.2, (c.dur - tc) / 0.5)));
                case IMPACTO -> D.impacto(p, x, y, z, c.cx, c.cy, c.cz, tc, c.semente);
                case CAI -> D.barreiraCai(p, x, y, z, c.cx, tc, c.semente == 1);
                case PROMO -> D.promocao(p, x, y, z, tc);
                case FLOR -> D.florescer(p, x, y, z, tc);
            }
        }
        for (Barreira b : barreiras) {                  // manutenção: reemitido -> vive; 300 ms após o fim -> morre
            if (!b.viva) continue;
            // 300 ms grace after the announced end, so a late re-emission keeps the barrier alive
            // without a gap.
            if (agora > b.fim + 300) b.viva = false;
            else D.barreira(p, b.x, b.y, b.z, b.r, (agora - b.ini) / 1000.0, Math.max(0, (b.fim - agora) / 1000.0), b.vida);
        }
        if (prova) {
            // longe da semente (mais de 80 blocos), nada do observatório é desenhado
            if (mc.f_91074_ == null || mc.f_91074_.m_20182_().m_82531_(sx, sy, sz) > 6400) return;
            D.nevoa(p, sx, sy, sz, 1.0 - integ, t);      // névoa mais densa quanto menor a integridade
            D.semente(p, sx, sy, sz, integ, t);
            for (int i = 0; i < nPil; i++) {
                boolean feito = pil[i][3] >= 1.0;
                D.pilar(p, pil[i][0], pil[i][1], pil[i][2], pil[i][3], feito,
                        feito ? (agora - pilFeitoMs[i]) / 1000.0 : 0, t);
                if (i == canal && !feito) {           // fio do jogador até o pilar em canalização
                    Vec3 v = mc.f_91074_.m_20318_(parcial);
                    D.fio(p, v.f_82479_, v.f_82480_ + 1.2, v.f_82481_, pil[i][0], pil[i][1] + 1.5, pil[i][2], t); }
            }
            for (int i = 0; i < nFoc; i++) {
                // Each frame covers 12% of the remaining gap, e.g. a gap of 10 becomes 8.8. The
                // speed therefore depends on frame rate.
                for (int c = 0; c < 3; c++) focVis[i][c] += (foc[i][c] - focVis[i][c]) * 0.12;   // lerp ao alvo
                D.foco(p, focVis[i][0], focVis[i][1], focVis[i][2], t, i);
            }
        }
    }

    private void limpar() {
        nCurtos = 0; prova = false; nFoc = 0;
        for (Barreira b : barreiras) b.viva = false;
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) { I.limpar(); }
}
