/*
 * Server-side effects for the "anjo" heir abilities, holding all per-player combat state in static
 * maps keyed by uuid. Each second, porSegundo decays each heir's rhythm (compasso), snapshots
 * nearby allies' position and health into FOTOS, and prunes expired deadlines. Combat hooks
 * (ataque/anula, antesDoDano, aoApanhar, aoApanharQualquer, segundoSalva) read that state to
 * cancel attacks, hold back damage or trigger passives. usar dispatches the chosen skills, which
 * mostly charge ki, pass through reger, send a packet, and then run their real effect later
 * through HerdeiroCampos.depois or a HerdeiroCampos.Vivo loop. limpar resets everything, and saiu
 * drops the entries keyed by a leaving player.
 */
package com.dragonminez.champions.herdeiro.servidor;

import com.dragonminez.champions.herdeiro.HerdeiroConfig;
import com.dragonminez.champions.herdeiro.HerdeiroEvento;
import com.dragonminez.champions.herdeiro.HerdeiroRede;
import com.dragonminez.champions.herdeiro.HerdeiroRegras;
import com.dragonminez.champions.herdeiro.HerdeiroRegrasCombate;
import com.dragonminez.champions.herdeiro.HerdeiroServico;
import com.dragonminez.champions.herdeiro.via.ViaAprendizServico;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

/**
 * Static-only holder: nothing is instantiated, and every map and list here is shared by all
 * players on the server.
 */
public final class EfeitosAnjo {
    private EfeitosAnjo() {}

    /**
     * Both helpers re-read HerdeiroConfig.get() on every call, so delayed lambdas and tick loops
     * use the config current when they run, not the one current when the skill was cast.
     */
    private static HerdeiroConfig.Anjo a() { return HerdeiroConfig.get().anjo; }
    private static HerdeiroConfig.Pvp pvp() { return HerdeiroConfig.get().pvp; }

    //compasso por jogador
    private static final Map<UUID, HerdeiroRegras.Compasso> COMPASSO = new HashMap<>();
    /**
     * Time of the last a_ritmo packet per player; ritmo uses it to let unforced updates through at
     * most once every 150 ms.
     */
    private static final Map<UUID, Long> RITMO_ENVIADO = new HashMap<>();

    //congelados (a_hora): alvo -> dados do congelamento
    private static final Map<UUID, Congelado> CONGELADOS = new HashMap<>();
    /**
     * Values are absolute millisecond deadlines; a uuid counts as stopped only while its value is
     * greater than now, and porSegundo removes entries once the deadline is reached.
     */
    private static final Map<UUID, Long> PARADOS = new HashMap<>(); //quem esta parado (desvio/instante): uuid->ate
    /**
     * Evasion window of a_semesforco, keyed by the heir; anula checks it only when the attacker is
     * also the direct source of the damage.
     */
    private static final Map<UUID, Janela> SEM_ESFORCO = new HashMap<>(); //uuid -> janela do a_semesforco
    /**
     * Keyed by the attacker, not the heir: consecutive hits from one attacker within 150 ms
     * produce one note and one a_desvio packet; entries older than 5 s are pruned.
     */
    private static final Map<UUID, Long> DESVIO_AVISO = new HashMap<>();
    /**
     * Deadline until which anula cancels every attack on the uuid; combined with INTOCAVEL_PVE,
     * attacks from players still go through.
     */
    private static final Map<UUID, Long> INTOCAVEL = new HashMap<>();
    //translado: intocavel so contra mobs
    private static final Set<UUID> INTOCAVEL_PVE = new HashSet<>();
    //fotos do passado recente por jogador (segundo ponteiro / volta)
    private static final Map<UUID, ArrayDeque<HerdeiroRegrasCombate.Foto>> FOTOS = new HashMap<>();
    /**
     * One hit taken from a mob: time, attacker uuid and damage. Per player, the list is capped at
     * 64 entries and pruned after 6 s; retribuir sums it by attacker.
     */
    private record Batida(long ms, UUID atk, double dano) {}
    private static final Map<UUID, ArrayDeque<Batida>> BATIDAS = new HashMap<>();
    /**
     * Active a_compasso fields; a field is added only after its preparation delay and removed in
     * the fim of its own tick loop.
     */
    private static final List<Campo> CAMPOS = new ArrayList<>();
    /**
     * Cooldowns of the passives "instante" and "segundo", each keyed by player uuid; porSegundo
     * prunes them at most once a minute.
     */
    private static final HerdeiroRegras.Recargas PASSIVAS = new HerdeiroRegras.Recargas();
    /**
     * A true value means the mode-2 trigger of a_instante was already spent; porSegundo clears it
     * once 30 s pass with no hit recorded in ULTIMO_GOLPE.
     */
    private static final Map<UUID, Boolean> INSTANTE_II = new HashMap<>(); //true = gasto na janela
    private static final Map<UUID, Long> ULTIMO_GOLPE = new HashMap<>();
    //ponto de volta do a_translado: quem foi levado + onde estava (4s pra voltar)
    private record PontoVolta(Vec3 origem, ServerLevel lv, long ate, List<UUID> levados) {}
    private static final Map<UUID, PontoVolta> PONTO_VOLTA = new HashMap<>(); //lider -> ponto
    //uuid -> fim da janela, e quando foi aberta
    private record Janela(long ateMs, boolean pvp, long inicioMs, boolean regida) {}

    /**
     * Starts at 0, so the first porSegundo call already prunes PASSIVAS and then schedules the
     * next pruning 60 s later.
     */
    private static long proximaPoda;

    /**
     * Field of a_compasso; contem requires the field not yet expired, the same level instance
     * (reference compare) and a squared distance within raio squared, e.g. raio 6 and a point 5
     * blocks away gives 25 <= 36, inside.
     */
    public record Campo(UUID dono, ServerLevel lv, Vec3 centro, double raio, long ate) {
        public boolean contem(ServerLevel level, Vec3 p, long now) {
            return now < ate && level == lv && p.m_82557_(centro) <= raio * raio;
        }
    }

    //alvo congelado pelo a_hora
    private static final class Congelado {
        final UUID dono;
        final LivingEntity alvo;
        final HerdeiroRegrasCombate.Guarda guarda;
        final long ate;
        final boolean chefe;
        long ultimoAviso;
        Congelado(UUID dono, LivingEntity alvo, boolean chefe, long ate) {
            this.dono = dono; this.alvo = alvo; this.chefe = chefe; this.ate = ate;
            // The guard is built with the boss flag and the horaChefeGuarda value current at
            // freezing time.
            this.guarda = new HerdeiroRegrasCombate.Guarda(chefe, a().horaChefeGuarda);
        }
    }

    /**
     * Gravity is restored on every frozen target before the maps are cleared, because once
     * CONGELADOS is empty no later soltar can find them to restore it.
     */
    public static void limpar() {
        for (Congelado c : CONGELADOS.values()) HerdeiroAlvos.comGravidade(c.alvo);
        COMPASSO.clear(); RITMO_ENVIADO.clear(); CONGELADOS.clear();
        PARADOS.clear(); SEM_ESFORCO.clear(); DESVIO_AVISO.clear(); INTOCAVEL.clear();
        FOTOS.clear(); BATIDAS.clear(); CAMPOS.clear(); INSTANTE_II.clear(); ULTIMO_GOLPE.clear(); PONTO_VOLTA.clear();
    }
    /**
     * Drops only entries keyed by the leaving player; freezes and stops keyed by other targets'
     * uuids expire on their own deadlines.
     */
    public static void saiu(UUID uuid) {
        COMPASSO.remove(uuid); RITMO_ENVIADO.remove(uuid); SEM_ESFORCO.remove(uuid);
        INTOCAVEL.remove(uuid); FOTOS.remove(uuid); BATIDAS.remove(uuid); INSTANTE_II.remove(uuid);
        ULTIMO_GOLPE.remove(uuid); PONTO_VOLTA.remove(uuid); INTOCAVEL_PVE.remove(uuid);
    }

    /**
     * Creates the rhythm lazily on first use, so callers never get null; porSegundo reads the map
     * directly and skips players that never acted.
     */
    public static HerdeiroRegras.Compasso compasso(ServerPlayer sp) {
        return COMPASSO.computeIfAbsent(sp.m_20148_(), k -> new HerdeiroRegras.Compasso());
    }

    //chamado a cada segundo (servidor): decai compasso, fotografa vida, poda registros antigos
    public static void porSegundo(MinecraftServer servidor, long now) {
        // cfg is read once here, so one pass uses a single config snapshot for every player.
        HerdeiroConfig.Anjo cfg = a();
        for (ServerPlayer sp : servidor.m_6846_().m_11314_()) {
            // Only heirs holding the "anjo" rank are processed; other players neither decay nor
            // take snapshots.
            if (!HerdeiroServico.herdeiro(sp)) continue;
            if (!"anjo".equals(HerdeiroServico.posto(sp))) continue;
            HerdeiroRegras.Compasso c = COMPASSO.get(sp.m_20148_());
            if (c != null) {
                int antes = c.nivel;
                c.decair(now, cfg);
                // Sent forced (bypassing the 150 ms throttle) only when decay actually lowered the
                // level.
                if (c.nivel != antes) ritmo(sp, c, now, true);
            }
            //fotografa os aliados perto: sem a_segundo e sem a_volta nao ha foto
            int nivelSeg = HerdeiroServico.nivel(sp, "a_segundo");
            boolean temVolta = HerdeiroServico.tem(sp, "a_volta");
            if (nivelSeg < 1 && !temVolta) continue;
            // Snapshot radius covers the larger of the two skills plus a 2-block margin, e.g.
            // voltaRaio 8 and a segundo radius of 5 gives 10, compared squared as 100.
            double raio = Math.max(temVolta ? cfg.voltaRaio : 0, HerdeiroRegrasCombate.segundoRaio(nivelSeg, cfg)) + 2;
            List<ServerPlayer> perto = sp.m_284548_().m_6907_();
            for (ServerPlayer al : perto) {
                if (!al.m_6084_() || al.m_20280_(sp) > raio * raio) continue;
                if (HerdeiroAlvos.aliado(sp, al)) fotografar(al, now);
            }
            Long golpe = ULTIMO_GOLPE.get(sp.m_20148_());
            // The mode-2 mark of a_instante is released only after 30 s without being hit, or if
            // no hit was ever recorded.
            if (Boolean.TRUE.equals(INSTANTE_II.get(sp.m_20148_())) && (golpe == null || now - golpe > 30_000))
                INSTANTE_II.remove(sp.m_20148_());
        }
        // Deques are appended in time order, so trimming from the head while older than 6000 ms
        // removes all stale snapshots; empty deques are then removed from the map.
        if (!FOTOS.isEmpty()) FOTOS.values().removeIf(dq -> { while (!dq.isEmpty() && now - dq.peekFirst().ms() > 6000) dq.removeFirst(); return dq.isEmpty(); });
        if (!BATIDAS.isEmpty()) BATIDAS.values().removeIf(dq -> { while (!dq.isEmpty() && now - dq.peekFirst().ms() > 6000) dq.removeFirst(); return dq.isEmpty(); });
        if (!PARADOS.isEmpty()) PARADOS.values().removeIf(ate -> ate <= now);
        if (!INTOCAVEL.isEmpty()) INTOCAVEL.values().removeIf(ate -> ate <= now);
        // Runs after the INTOCAVEL pruning so a PvE-only flag disappears together with its expired
        // deadline.
        if (!INTOCAVEL_PVE.isEmpty()) INTOCAVEL_PVE.removeIf(uuid -> !INTOCAVEL.containsKey(uuid));
        if (now >= proximaPoda) { proximaPoda = now + 60_000; PASSIVAS.podar(now); }
        if (!SEM_ESFORCO.isEmpty()) SEM_ESFORCO.values().removeIf(j -> j.ateMs <= now);
        if (!PONTO_VOLTA.isEmpty()) PONTO_VOLTA.values().removeIf(p -> p.ate <= now);
        if (!DESVIO_AVISO.isEmpty()) DESVIO_AVISO.values().removeIf(ms0 -> now - ms0 > 5000);
    }

    private static void fotografar(ServerPlayer sp, long now) {
        ArrayDeque<HerdeiroRegrasCombate.Foto> dq = FOTOS.computeIfAbsent(sp.m_20148_(), k -> new ArrayDeque<>());
        // At most one snapshot per 800 ms per player, even when several heirs photograph the same
        // ally in one second.
        if (!dq.isEmpty() && now - dq.peekLast().ms() < 800) return;
        // Stores dimension id, coordinates, health fraction, absolute health and current negative
        // effects, which voltar and segundoSalva later restore from.
        dq.addLast(new HerdeiroRegrasCombate.Foto(now, sp.m_9236_().m_46472_().m_135782_().toString(),
                sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), HerdeiroAlvos.vidaFracao(sp),
                HerdeiroAlvos.vida(sp), HerdeiroAlvos.negativos(sp)));
        while (dq.size() > 8) dq.removeFirst();
    }

    /**
     * Sends the rhythm state to the player itself; ult is the time since the last correct hit
     * clamped to 0..60000, e.g. 90 s since the last hit is sent as 60000.
     */
    private static void ritmo(ServerPlayer sp, HerdeiroRegras.Compasso c, long now, boolean forcar) {
        Long ultimo = RITMO_ENVIADO.get(sp.m_20148_());
        if (!forcar && ultimo != null && now - ultimo < 150) return;
        RITMO_ENVIADO.put(sp.m_20148_(), now);
        HerdeiroRede.paraSi(sp, HerdeiroEvento.de("a_ritmo")
                .com("n", c.nivel).com("notas", c.notas)
                .com("ji", a().janelaIni).com("jf", a().janelaFim)
                .com("ult", Math.max(0, Math.min(60_000, now - c.ultimoAcertoMs)))
                .com("trav", c.travado));
    }

    //acerto num inimigo: conta nota no compasso quando cai na janela
    public static void aoAcertar(ServerPlayer sp, LivingEntity alvo, boolean boss) {
        // Hits on bosses, null targets or non-enemies never count toward the rhythm.
        if (boss || alvo == null || !HerdeiroAlvos.inimigo(sp, alvo)) return;
        long now = System.currentTimeMillis();
        HerdeiroRegras.Compasso c = compasso(sp);
        int antes = c.nivel;
        // acerto decides whether the hit fell inside the timing window; only then is the a_nota
        // packet sent.
        boolean certa = c.acerto(now, a());
        if (certa) HerdeiroRede.enviar(sp, HerdeiroRede.de("a_nota", sp).com("a", alvo.m_19879_()).com("n", c.nivel).com("niv", c.nivel));
        // Forced when a note landed or the level changed, so visible changes are never dropped by
        // the throttle.
        ritmo(sp, c, now, certa || c.nivel != antes);
    }

    //retorna se a tecnica veio regida e se sai eco (o eco gasta o compasso cheio)
    private record Regencia(boolean regida, boolean eco) {}

    /**
     * Reads cheio before tecnica registers this cast, so the echo decision uses the rhythm as it
     * was before the technique; the echo also needs a_contraponto and spends the full rhythm.
     */
    private static Regencia reger(ServerPlayer sp) {
        long now = System.currentTimeMillis();
        HerdeiroRegras.Compasso c = compasso(sp);
        boolean cheio = c.cheio(a());
        boolean regida = c.tecnica(now, a());
        boolean eco = cheio && HerdeiroServico.tem(sp, "a_contraponto");
        if (eco) c.gastar();
        ritmo(sp, c, now, true);
        return new Regencia(regida, eco);
    }

    //eco do contraponto: repete a tecnica da posicao guardada, depois de contrapontoAtraso
    private record Imagem(double x, double y, double z, float yaw) {
        static Imagem de(ServerPlayer sp) {
            return new Imagem(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp.m_146908_());
        }
        Imagem olhando(Vec3 alvo) { //encarando o alvo
            // Yaw facing the target via atan2(-dx, dz) in degrees: a target straight along +z
            // gives 0, one straight along +x gives -90.
            return new Imagem(x, y, z, (float) Math.toDegrees(Math.atan2(-(alvo.f_82479_ - x), alvo.f_82481_ - z)));
        }
    }

    //anexa a posicao e o yaw da imagem ao evento
    private static HerdeiroEvento naImagem(HerdeiroEvento ev, Imagem img) {
        // A null image leaves the event unchanged, so normal casts share the same builders as
        // echoes.
        return img == null ? ev : ev.pos("o", img.x, img.y, img.z).com("oyaw", img.yaw);
    }

    /**
     * Broadcast around the image position rather than the heir, since the echo plays where the
     * heir stood when the echo was scheduled.
     */
    private static void mandarEco(ServerPlayer sp, Imagem img, String habId) {
        HerdeiroRede.enviar(sp.m_284548_(), new Vec3(img.x, img.y, img.z),
                naImagem(HerdeiroRede.de("a_eco", sp).pos("", img.x, img.y, img.z).com("tec", habId), img));
    }

    /**
     * The position is captured now; after contrapontoAtraso the callback runs with that old
     * position only if the heir is still alive and not removed.
     */
    private static void eco(ServerPlayer sp, Consumer<Imagem> depois) {
        Imagem img = Imagem.de(sp);
        HerdeiroCampos.depois(a().contrapontoAtraso, () -> {
            if (sp.m_6084_() && !sp.m_213877_()) depois.accept(img);
        });
    }

    /**
     * Returns the first active field containing the player whose owner is someone else, or null.
     */
    public static Campo campoDeOutro(ServerPlayer sp) {
        long now = System.currentTimeMillis();
        for (Campo campo : CAMPOS)
            if (!campo.dono.equals(sp.m_20148_()) && campo.contem(sp.m_284548_(), sp.m_20182_(), now)) return campo;
        return null;
    }
    public static Campo campoEm(ServerLevel level, Vec3 pos) {
        // Fast exit when no field exists, skipping the timestamp call.
        if (CAMPOS.isEmpty()) return null;
        long now = System.currentTimeMillis();
        for (Campo campo : CAMPOS) if (campo.contem(level, pos, now)) return campo;
        return null;
    }

    //---------------- combate ----------------

    //true = cancelar o ataque (vitima intocavel, atacante parado, ou desvio do a_semesforco)
    public static boolean anula(LivingEntity entidade, LivingEntity atacante, DamageSource source, long now) {
        // Check order matters: untouchable victim first, then stopped attacker, then the evasion
        // window, which is the only branch with side effects.
        if (entidade == null) return false;
        //intocavel; com INTOCAVEL_PVE so vale contra mobs
        Long ligado = INTOCAVEL.get(entidade.m_20148_());
        // Example: a victim untouchable after translado with INTOCAVEL_PVE set is protected from a
        // zombie but not from a player's hit.
        if (ligado != null && ligado > now && !(atacante instanceof Player && INTOCAVEL_PVE.contains(entidade.m_20148_()))) return true;
        //quem esta parado nem ataca
        if (atacante != null && atacante != entidade && parado(atacante, now)) return true;
        if (!SEM_ESFORCO.isEmpty() && entidade instanceof ServerPlayer sp && atacante != null && source != null
                && source.m_7640_() == atacante) {
            Janela janela = SEM_ESFORCO.get(sp.m_20148_());
            // Against player attackers the window end is shortened to the PvP duration; against
            // mobs the full ateMs applies.
            long fim = janela == null ? 0
                    : fimSemEsforco(janela.ateMs, janela.inicioMs, janela.regida, atacante instanceof Player,
                    a(), pvp());
            if (janela != null && fim > now && atacante != sp) {
                //aliado nao e desviado
                if (atacante instanceof ServerPlayer al && HerdeiroAlvos.aliado(sp, al)) return false;
                desvio(sp, atacante, now);
                return true;
            }
        }
        return false;
    }

    //contra jogador a janela e cortada pela duracao de pvp
    static long fimSemEsforco(long ateMs, long inicioMs, boolean regida, boolean pvpJogador,
                              HerdeiroConfig.Anjo a, HerdeiroConfig.Pvp p) {
        // Example: a 4 s window opened at t and a 1.5 s PvP window gives min(t+4000, t+1500) =
        // t+1500 against players.
        return pvpJogador ? Math.min(ateMs, inicioMs + Math.round(
                HerdeiroRegrasCombate.semEsforcoJanela(true, regida, a, p) * 1000)) : ateMs;
    }

    //atacante parado pelo desvio/instante, ou congelado pelo a_hora (nao chefe)
    private static boolean parado(LivingEntity atacante, long now) {
        // Stopped by desvio or instante, or frozen by a_hora; a frozen boss is not counted, so it
        // keeps attacking.
        if (!PARADOS.isEmpty()) {
            Long v = PARADOS.get(atacante.m_20148_());
            if (v != null && v > now) return true;
        }
        if (!CONGELADOS.isEmpty()) {
            Congelado c = CONGELADOS.get(atacante.m_20148_());
            if (c != null && !c.chefe && c.ate > now) return true; //chefe segue atacando
        }
        return false;
    }

    //gancho no LivingAttackEvent: true = cancelar o ataque
    public static boolean ataque(LivingAttackEvent event) {
        Entity de = event.getSource().m_7639_();
        // Uses the event source's responsible entity as the attacker only when it is a living
        // entity, else null, and the real clock as now.
        return anula(event.getEntity(), de instanceof LivingEntity le ? le : null, event.getSource(), System.currentTimeMillis());
    }

    //desvio do a_semesforco: para (ou interrompe) o atacante e manda o passo lateral
    private static void desvio(ServerPlayer sp, LivingEntity alvo, long agora) {
        // d is the stop duration in seconds, chosen by whether the attacker is a player.
        double d = HerdeiroRegrasCombate.semEsforcoParado(alvo instanceof Player, a(), pvp());
        //quem nao e controlavel so tem o combo interrompido
        if (HerdeiroAlvos.controlavel(alvo)) {
            HerdeiroAlvos.atordoar(alvo, d);
            // The stun and PARADOS entry are refreshed on every dodged hit, before the 150 ms
            // throttle, so a flurry keeps the attacker stopped.
            PARADOS.put(alvo.m_20148_(), agora + Math.round(d * 1000));
        } else HerdeiroAlvos.interromperCombo(alvo);
        Long ultimo = DESVIO_AVISO.get(alvo.m_20148_());
        if (ultimo != null && agora - ultimo < 150) return; //varios hits seguidos -> um desvio so
        DESVIO_AVISO.put(alvo.m_20148_(), agora);
        //o desvio conta como nota no compasso
        HerdeiroRegras.Compasso c = compasso(sp);
        // A dodge counts as a forced note on the heir's rhythm even without a real hit.
        HerdeiroRegrasCombate.notaForcada(c, agora, a());
        ritmo(sp, c, agora, true);
        Vec3 rel = sp.m_20182_().m_82546_(alvo.m_20182_());
        // Rotates the vector from attacker to heir by 90 degrees on the horizontal plane: (dx, dz)
        // becomes (-dz, dx); the zero case falls back to +x.
        Vec3 lateral = new Vec3(-rel.f_82481_, 0, rel.f_82479_);
        if (lateral.m_82556_() < 1.0E-6) lateral = new Vec3(1, 0, 0);
        // The side alternates every 150 ms: agora/150 even steps one way, odd the other, e.g. 300
        // ms gives +1 and 450 ms gives -1.
        Vec3 destino = sp.m_20182_().m_82549_(lateral.m_82541_()
                .m_82490_(a().semEsforcoPasso * ((agora / 150 & 1) == 0 ? 1 : -1)));
        HerdeiroRede.enviar(sp, HerdeiroRede.de("a_desvio", sp).com("a", alvo.m_19879_())
                .pos("", destino.f_82479_, destino.f_82480_, destino.f_82481_)
                //chefe nao fica parado
                .com("dur", HerdeiroAlvos.chefe(alvo) ? 0 : d));
    }

    //dano num congelado vai pra guarda e volta no fim; o dano do proprio a_hora passa direto
    public static double antesDoDano(LivingEntity vitima, LivingEntity atacante, double retido, String skillId, long agora) {
        // Damage tagged as a_hora itself is not absorbed, so the stored damage released by soltar
        // reaches the target.
        if (CONGELADOS.isEmpty() || vitima == null || HerdeiroAlvos.habilidade("a_hora").equals(skillId)) return retido;
        Congelado c = CONGELADOS.get(vitima.m_20148_());
        if (c == null || c.ate <= agora) return retido;

        // The guard takes the incoming damage and returns what still applies to the frozen target
        // now.
        double absorvido = c.guarda.golpe(retido);
        //aviso no maximo a cada 250ms
        if (agora - c.ultimoAviso >= 250) {
            c.ultimoAviso = agora;
            HerdeiroRede.enviar(vitima, HerdeiroEvento.de("a_hora_golpe").com("a", vitima.m_19879_())
                    .com("chefe", c.chefe).com("resta", Math.max(0, c.ate - agora) / 1000.0)
                    .com("n", c.guarda.golpes).com("v", c.guarda.guardado));
        }
        return absorvido;
    }

    //registra quem bateu (mob) pra retribuicao da volta
    public static void aoApanharQualquer(ServerPlayer sp, LivingEntity atacante, double dano) {
        // Only mob hits are recorded; player attackers are never targets of retribution.
        if (atacante == null || atacante instanceof Player) return;
        // Recording only players that already have snapshots keeps BATIDAS limited to allies near
        // an anjo heir.
        if (FOTOS.isEmpty() || !FOTOS.containsKey(sp.m_20148_())) return; //so quem esta sendo fotografado
        BATIDAS.computeIfAbsent(sp.m_20148_(), k -> new ArrayDeque<>())
                .addLast(new Batida(System.currentTimeMillis(), atacante.m_20148_(), dano));
        while (BATIDAS.get(sp.m_20148_()).size() > 64) BATIDAS.get(sp.m_20148_()).removeFirst();
    }

    //---------------- eventos do herdeiro ----------------

    /** Gatilho do a_instante ao tomar dano **/
    public static void aoApanhar(ServerPlayer sp, LivingEntity atacante, double dano) {
        long agora = System.currentTimeMillis();
        // Recorded before the skill check so the 30 s reset of INSTANTE_II works for every hit.
        ULTIMO_GOLPE.put(sp.m_20148_(), agora);
        int nivel = HerdeiroServico.nivel(sp, "a_instante");
        if (nivel < 1) return;
        double vidaMax = HerdeiroAlvos.vidaMax(sp);
        // The negated comparison also rejects NaN maximum health.
        if (!(vidaMax > 0)) return;
        double vidaAtual = HerdeiroAlvos.vidaFracao(sp);
        // Rebuilds the health fraction before this hit, assuming the damage is already applied:
        // max 40, damage 10, now 0.5 gives min(1, 0.75) = 0.75.
        double vidaAntes = Math.min(1, vidaAtual + dano / vidaMax);
        int modo = HerdeiroRegrasCombate.instanteDispara(dano / vidaMax, vidaAtual, vidaAntes, nivel,
                Boolean.TRUE.equals(INSTANTE_II.get(sp.m_20148_())), a());
        if (modo == 0) return;
        // Mode 1 is gated by the "instante" cooldown; mode 2 bypasses it but is marked spent until
        // porSegundo releases it.
        if (modo == 1 && !PASSIVAS.tentar(sp.m_20148_(), "instante", agora, a().instanteRecarga)) return;
        if (modo == 2) INSTANTE_II.put(sp.m_20148_(), true);
        double d = HerdeiroRegrasCombate.instanteDuracao(nivel, false, a(), pvp());
        // Players in the area are stopped for the shorter of the normal and the player duration.
        pararTempo(sp, a().instanteRaio, d, atacante, HerdeiroRegrasCombate.instanteDuracao(nivel, true, a(), pvp()));
    }

    private static void pararTempo(ServerPlayer sp, double raio, double d, LivingEntity atacante, double dJogador) {
        ServerLevel lv = sp.m_284548_();
        long agora = System.currentTimeMillis();
        long ate = agora + Math.round(d * 1000);
        long ateJogador = agora + Math.round(Math.min(d, dJogador) * 1000);
        List<Integer> ids = new ArrayList<>();
        // Only enemies of the heir inside raio are considered; uncontrollable ones get only their
        // combo interrupted and are not listed in the packet.
        List<LivingEntity> presos = HerdeiroAlvos.naArea(lv, sp.m_20182_(), raio, h -> HerdeiroAlvos.inimigo(sp, h));
        for (LivingEntity m : presos) {
            //quem nao e controlavel nao e parado: so o combo e interrompido
            if (!HerdeiroAlvos.controlavel(m)) { HerdeiroAlvos.interromperCombo(m); continue; }
            boolean jogador = m instanceof Player;
            HerdeiroAlvos.atordoar(m, jogador ? Math.min(d, dJogador) : d);
            PARADOS.put(m.m_20148_(), jogador ? ateJogador : ate);
            ids.add(m.m_19879_());
        }
        //kis inimigos na area tambem param; os de jogador pelo tempo de jogador
        List<AbstractKiProjectile> kis = new ArrayList<>();
        List<AbstractKiProjectile> magos = new ArrayList<>();
        // Projectiles are searched in the heir's bounding box grown by raio, a box rather than a
        // sphere, so corners slightly past raio are included.
        for (AbstractKiProjectile kp : lv.m_45976_(AbstractKiProjectile.class, sp.m_20191_().m_82400_(raio))) {
            Entity dono = kp.m_19749_();
            // The heir's own and allies' projectiles keep moving; those owned by other players go
            // to magos and stop only for the player duration.
            if (dono == sp || dono instanceof ServerPlayer al && HerdeiroAlvos.aliado(sp, al)) continue;
            (dono instanceof Player ? magos : kis).add(kp);
        }
        // Factor 0 freezes the projectiles in place and restores their saved speed when the hold
        // ends.
        if (!kis.isEmpty()) HerdeiroCampos.vivo(new KiParado(kis, ate, 0));
        if (!magos.isEmpty()) HerdeiroCampos.vivo(new KiParado(magos, ateJogador, 0));
        HerdeiroRede.enviar(sp, HerdeiroRede.de("a_instante", sp)
                .pos("", sp.m_20185_(), sp.m_20186_(), sp.m_20189_()).com("r", raio).com("dur", d).ids("lista", ids)
                .com("a", atacante == null ? -1 : atacante.m_19879_()));
    }

    /** Segura os projeteis com a velocidade original vezes o fator ate o prazo; com fator 0
     *  devolve a velocidade original no fim. */
    private static final class KiParado implements HerdeiroCampos.Vivo {
        final List<AbstractKiProjectile> kis;
        final Map<AbstractKiProjectile, Vec3> vel = new HashMap<>();
        final Map<AbstractKiProjectile, Float> vk = new HashMap<>();
        final long ate;
        final double fator;
        KiParado(List<AbstractKiProjectile> kis, long ate, double fator) {
            this.kis = kis; this.ate = ate; this.fator = fator;
            for (AbstractKiProjectile kp : kis) { vel.put(kp, kp.m_20184_()); vk.put(kp, kp.getKiSpeed()); aplicar(kp); }
        }
        void aplicar(AbstractKiProjectile kp) {
            // Always scales the original saved velocity, not the current one, so repeated
            // applications never compound.
            kp.m_20256_(vel.getOrDefault(kp, Vec3.f_82478_).m_82490_(fator));
            Float v = vk.get(kp); if (v != null) kp.setKiSpeed((float) (v * fator));
            kp.f_19864_ = true;
        }
        /**
         * Re-applies the hold on every step until the deadline; it ends early when every
         * projectile has been removed.
         */
        public boolean passo(MinecraftServer s, long now) {
            if (now >= ate) return false;
            boolean vivo = false;
            for (AbstractKiProjectile kp : kis) if (!kp.m_213877_()) { vivo = true; aplicar(kp); }
            return vivo;
        }
        public void fim(MinecraftServer s) {
            // With a non-zero factor (the compasso field) projectiles keep their reduced speed
            // after the hold ends; only full stops are restored.
            if (fator > 0) return;
            for (AbstractKiProjectile kp : kis) {
                if (kp.m_213877_()) continue;
                Vec3 v0 = vel.get(kp);
                Float k0 = vk.get(kp);
                if (v0 != null) kp.m_20256_(v0);
                if (k0 != null) kp.setKiSpeed(k0);
                kp.f_19864_ = true;
            }
        }
    }

    /** Gatilho do a_segundo: salva da morte voltando pra foto. true = cancelar a morte */
    public static boolean segundoSalva(ServerPlayer sp, DamageSource fonte) {
        // Checks every online player as a possible savior: the victim itself or another heir with
        // a_segundo in the same level who can carry the victim.
        if (!HerdeiroAlvos.salvavel(fonte, sp)) return false;
        MinecraftServer s = HerdeiroServico.servidor();
        if (s == null) return false;

        long agora = System.currentTimeMillis();
        for (ServerPlayer herdeiro : s.m_6846_().m_11314_()) {
            int nivel = HerdeiroServico.nivel(herdeiro, "a_segundo");
            if (nivel < 1 || herdeiro.m_9236_() != sp.m_9236_() || !HerdeiroAlvos.levavel(herdeiro, sp)) continue;
            boolean proprio = herdeiro == sp;
            // The victim saving itself uses distance 0; the cooldown is keyed on the saved player,
            // so one person can be saved once per cooldown no matter which heir saves them.
            if (!HerdeiroRegrasCombate.segundoSalva(nivel, proprio ? 0 : herdeiro.m_20270_(sp), false,
                    PASSIVAS.pronta(sp.m_20148_(), "segundo", agora), a())) continue;
            PASSIVAS.iniciar(sp.m_20148_(), "segundo", agora, a().segundoRecargaPorPessoa);

            //o salvo volta aonde estava ha segundoSegundos
            ArrayDeque<HerdeiroRegrasCombate.Foto> dq = FOTOS.get(sp.m_20148_());
            HerdeiroRegrasCombate.Foto foto = dq == null ? null :
                    HerdeiroRegrasCombate.fotoDeHa(new ArrayList<>(dq), agora, a().segundoSegundos);
            Vec3 agoraPos = sp.m_20182_();
            String mundoAgora = sp.m_9236_().m_46472_().m_135782_().toString();
            // Falls back to the current position object when there is no snapshot or it is from
            // another dimension; the reference compare below relies on that exact object.
            Vec3 daFoto = foto != null && mundoAgora.equals(foto.mundo())
                    ? new Vec3(foto.x(), foto.y(), foto.z()) : agoraPos;
            //destino longe ou inseguro: fica onde esta
            Vec3 origem = daFoto != agoraPos && (daFoto.m_82554_(agoraPos) > 24
                    || !HerdeiroAlvos.destinoSeguro(sp, daFoto)) ? agoraPos : daFoto;
            // Health to restore is derived from the snapshot's fraction with segundoVidaMin as
            // floor; without a snapshot the fraction passed is 0.
            double vi = HerdeiroRegras.vidaSegundoPonteiro(foto == null ? 0 : foto.vidaFracao(), a().segundoVidaMin);

            int nivelSnap = nivel;
            if (nivelSnap >= 2)
                INTOCAVEL.put(sp.m_20148_(), agora + Math.round(a().segundoIntocavelII * 1000));

            HerdeiroAlvos.definirVidaFracao(sp, vi);
            sp.m_6021_(origem.f_82479_, origem.f_82480_, origem.f_82481_);
            sp.f_19789_ = 0F;
            sp.m_20256_(Vec3.f_82478_);
            //reaplica posicao, vida e intocavel logo depois
            HerdeiroCampos.depois(0, () -> {
                if (sp.m_6084_() && !sp.m_213877_()) {
                    if (sp.m_20182_().m_82557_(origem) > 1.0) sp.m_6021_(origem.f_82479_, origem.f_82480_, origem.f_82481_);
                    HerdeiroAlvos.definirVidaFracao(sp, vi);
                    if (nivelSnap >= 2)
                        INTOCAVEL.put(sp.m_20148_(), System.currentTimeMillis() + Math.round(a().segundoIntocavelII * 1000));
                }
            });

            HerdeiroRede.enviar(sp, HerdeiroRede.de("a_segundo", herdeiro).com("a", sp.m_19879_())
                    .pos("", agoraPos.f_82479_, agoraPos.f_82480_, agoraPos.f_82481_)
                    .pos("p2", origem.f_82479_, origem.f_82480_, origem.f_82481_).com("v", vi * HerdeiroAlvos.vidaMax(sp))
                    .com("niv", nivelSnap));
            // Only the first qualifying heir saves; the others are not checked.
            return true;
        }
        return false;
    }

    //---------------- habilidades escolhidas ----------------

    /** Ativa uma skill. Retorna null se ligou, ou um motivo curto pro feedback */
    public static String usar(ServerPlayer sp, String skillId) {
        // Each skill method returns null on success or a short reason; unknown ids return
        // "bloqueado".
        return switch (skillId) {
            case "a_hora" -> hora(sp);
            case "a_semesforco" -> semEsforco(sp);
            case "a_volta" -> volta(sp);
            case "a_translado" -> translado(sp);
            case "a_compasso" -> campo(sp);
            case "a_via" -> ViaAprendizServico.tecla(sp);
            default -> "bloqueado";
        };
    }

    //a_hora: congela o inimigo mirado; o eco procura outro alvo perto do primeiro
    static String hora(ServerPlayer sp) {
        HerdeiroConfig.Anjo cfg = a();
        long agora = System.currentTimeMillis();
        // The target is picked before charging ki, so a miss costs nothing; only enemies not
        // already frozen that are bosses or controllable qualify.
        LivingEntity alvo = HerdeiroAlvos.miradoCone(sp, cfg.horaAlcance, 12, h ->
                HerdeiroAlvos.inimigo(sp, h) && h instanceof LivingEntity le && !congelado(le, agora)
                        && (HerdeiroAlvos.chefe(le) || HerdeiroAlvos.controlavel(le)));
        if (alvo == null) return "sem_alvo";
        if (!HerdeiroServico.cobrar(sp, "a_hora")) return "sem_ki";
        // reger runs after the charge succeeds, so a failed charge leaves the rhythm untouched.
        Regencia reg = reger(sp);
        HerdeiroAlvos.pose(sp, "linhagem.dedo_raio", false);
        congelar(sp, alvo, reg.regida, null);
        // The echo freezes the free enemy nearest to the first target, limited to horaAlcance plus
        // 2 blocks from the heir; without one only the visual is sent.
        if (reg.eco) eco(sp, img -> {
            //o inimigo livre mais perto do primeiro alvo
            long agora2 = System.currentTimeMillis();
            LivingEntity outro = null; double melhor = Double.MAX_VALUE;
            for (LivingEntity m : HerdeiroAlvos.naArea(sp.m_284548_(), alvo.m_20182_(), cfg.horaAlcance,
                    h -> h != alvo && HerdeiroAlvos.inimigo(sp, h) && !congelado(h, agora2)
                            && (HerdeiroAlvos.chefe(h) || HerdeiroAlvos.controlavel(h)))) {
                double dd = m.m_20280_(alvo);
                if (dd < melhor && m.m_20270_(sp) <= cfg.horaAlcance + 2) { melhor = dd; outro = m; }
            }
            Imagem imagem = outro != null ? img.olhando(outro.m_20182_()) : img;
            mandarEco(sp, imagem, "a_hora");
            if (outro != null) congelar(sp, outro, reg.regida, imagem);
        });
        return null;
    }

    private static boolean congelado(LivingEntity e, long agora) {
        Congelado c = CONGELADOS.get(e.m_20148_());
        // An entry past its deadline that is not yet removed counts as free.
        return c != null && c.ate > agora;
    }

    private static void congelar(ServerPlayer sp, LivingEntity alvo, boolean regida, Imagem imagem) {
        HerdeiroConfig.Anjo cfg = a();
        boolean chefe = HerdeiroAlvos.chefe(alvo);
        boolean avulso = alvo instanceof Player;
        double d = HerdeiroRegrasCombate.horaDuracao(chefe, avulso, regida, cfg, pvp());
        // Player targets are only stunned after the preparation and never enter CONGELADOS, so
        // damage on them is not held back.
        if (avulso) {
            //jogador so e atordoado depois do preparo
            HerdeiroRede.enviar(sp, naImagem(HerdeiroRede.alvo(HerdeiroRede.de("a_hora", sp), alvo, false), imagem)
                    .com("prep", cfg.horaPreparo).com("dur", d).com("reg", regida).com("eco", imagem != null));
            HerdeiroCampos.depois(cfg.horaPreparo, () -> {
                if (alvo.m_6084_() && alvo.m_9236_() == sp.m_9236_()) HerdeiroAlvos.atordoar(alvo, d);
            });
            return;
        }
        HerdeiroRede.enviar(sp, naImagem(HerdeiroRede.alvo(HerdeiroRede.de("a_hora", sp), alvo, chefe), imagem)
                .com("prep", cfg.horaPreparo).com("dur", d).com("reg", regida).com("eco", imagem != null));

        HerdeiroCampos.depois(cfg.horaPreparo, () -> {
            if (!alvo.m_6084_() || alvo.m_9236_() != sp.m_9236_()) return;
            long agora = System.currentTimeMillis();
            Congelado c = new Congelado(sp.m_20148_(), alvo, chefe, agora + Math.round(d * 1000));
            // Replaces any earlier freeze on the same target; the earlier loop then sees a
            // different object in CONGELADOS and stops.
            CONGELADOS.put(alvo.m_20148_(), c);
            if (chefe) {
                //chefe nao congela: so tem o combo interrompido
                HerdeiroAlvos.interromperCombo(alvo);
            } else {
                HerdeiroAlvos.atordoar(alvo, d);
                if (!avulso) HerdeiroAlvos.semGravidade(alvo);
            }

            HerdeiroCampos.vivo(new HerdeiroCampos.Vivo() {
                public boolean passo(MinecraftServer s, long now) {
                    // Ends at the deadline, on death, or when this freeze was replaced; each step
                    // zeroes the velocity of non-boss targets to keep them suspended.
                    if (now >= c.ate || !alvo.m_6084_() || CONGELADOS.get(alvo.m_20148_()) != c) return false;
                    if (!chefe) { //so quem nao e chefe fica suspenso
                        alvo.m_20256_(Vec3.f_82478_);
                        alvo.f_19864_ = true;
                    }
                    return true;
                }
                // soltar runs when the loop ends for any of those reasons.
                public void fim(MinecraftServer s) { soltar(sp, c); }
            });
        });
    }

    //solta: limpa o registro antes de devolver o dano guardado
    private static void soltar(ServerPlayer sp, Congelado c) {
        // The registry is cleared before the stored damage is dealt, so the damage is not caught
        // again by antesDoDano.
        if (CONGELADOS.get(c.alvo.m_20148_()) == c) CONGELADOS.remove(c.alvo.m_20148_());
        HerdeiroAlvos.comGravidade(c.alvo);

        // The guard returns the stored damage scaled by horaFator; it is dealt only if both heir
        // and target are alive and in the same level.
        double retornarFracao = c.guarda.soltar(a().horaFator);
        if (!c.alvo.m_6084_()) return;
        HerdeiroRede.enviar(c.alvo, HerdeiroRede.alvo(HerdeiroEvento.de("a_hora_solta"), c.alvo, c.chefe)
                .com("v", retornarFracao).com("fator", a().horaFator).com("n", c.guarda.golpes));
        if (retornarFracao > 0 && sp.m_6084_() && sp.m_9236_() == c.alvo.m_9236_())
            HerdeiroAlvos.dano(sp, c.alvo, retornarFracao, "a_hora");
    }

    /** a_semesforco: abre a janela em que ataques ao herdeiro sao desviados */
    static String semEsforco(ServerPlayer sp) {
        if (!HerdeiroServico.cobrar(sp, "a_semesforco")) return "sem_ki";
        Regencia reg = reger(sp);
        // Whether the heir is in PvP is captured at cast time and fixes the window length.
        boolean pvpJanela = HerdeiroAlvos.emPvp(sp);
        double d = HerdeiroRegrasCombate.semEsforcoJanela(pvpJanela, reg.regida, a(), pvp());
        // Start and end both use the real clock; the end is start plus d seconds, e.g. d 2.5 gives
        // 2500 ms.
        SEM_ESFORCO.put(sp.m_20148_(), new Janela(
                System.currentTimeMillis() + Math.round(d * 1000), pvpJanela,
                System.currentTimeMillis(), reg.regida));
        HerdeiroAlvos.pose(sp, "linhagem.esquiva_maos_atras", true);
        HerdeiroRede.enviar(sp, HerdeiroRede.de("a_semesforco", sp).com("dur", d)
                .com("reg", reg.regida).com("eco", false));
        // The dodge pose is removed after the window length, independently of the window being cut
        // short against players.
        HerdeiroCampos.depois(d, () -> HerdeiroAlvos.pose(sp, "linhagem.esquiva_maos_atras", false));
        return null;
    }

    static String volta(ServerPlayer sp) {
        //em pvp nao usa nem cobra ki
        if (HerdeiroAlvos.emPvp(sp)) return "so_pve";
        if (!HerdeiroServico.cobrar(sp, "a_volta")) return "sem_ki";
        Regencia reg = reger(sp);
        HerdeiroAlvos.pose(sp, "ki.large_ball_cast", false);
        // The first return happens at the heir; the echo repeats it centred on the image position
        // after contrapontoAtraso.
        voltar(sp, reg.regida, null);
        if (reg.eco) eco(sp, img -> {
            mandarEco(sp, img, "a_volta");
            voltar(sp, reg.regida, img);
        });
        return null;
    }

    /** Leva os aliados perto de volta pra foto de voltaSegundos atras, com a vida de entao. */
    private static void voltar(ServerPlayer sp, boolean regida, Imagem imagem) {
        HerdeiroConfig.Anjo cfg = a();
        long agora = System.currentTimeMillis();
        // raio holds the centre point: the heir's position, or the image position for an echo.
        Vec3 raio = imagem == null ? sp.m_20182_() : new Vec3(imagem.x(), imagem.y(), imagem.z());
        String mundoHerdeiro = sp.m_9236_().m_46472_().m_135782_().toString();
        List<ServerPlayer> elegiveis = new ArrayList<>();
        for (ServerPlayer al : sp.m_284548_().m_6907_()) {
            if (!al.m_6084_()) continue;
            if (al.m_20182_().m_82554_(raio) > cfg.voltaRaio) continue;
            // Other players already in PvP are skipped; the caster is included even in that case.
            if (!HerdeiroAlvos.levavel(sp, al) || (al != sp && HerdeiroAlvos.emPvp(al))) continue;
            elegiveis.add(al);
        }

        List<Integer> ids = new ArrayList<>();
        List<double[]> pts = new ArrayList<>();
        List<Double> vals = new ArrayList<>();
        Map<ServerPlayer, HerdeiroRegrasCombate.Foto> fotos = new LinkedHashMap<>();
        Set<ServerPlayer> voltam = new HashSet<>();
        Set<ServerPlayer> soCongio = new HashSet<>();

        for (ServerPlayer al : elegiveis) {
            ArrayDeque<HerdeiroRegrasCombate.Foto> dq = FOTOS.get(al.m_20148_());
            HerdeiroRegrasCombate.Foto base = dq == null ? null :
                    HerdeiroRegrasCombate.fotoDeHa(new ArrayList<>(dq), agora, cfg.voltaSegundos);
            // Snapshots from another dimension are discarded.
            if (base != null && !mundoHerdeiro.equals(base.mundo())) base = null;       //foto de outro mundo
            if (base != null && (al.m_20182_().m_82554_(new Vec3(base.x(), base.y(), base.z())) > 24
                    || !HerdeiroAlvos.destinoSeguro(al, new Vec3(base.x(), base.y(), base.z())))) {
                //destino longe ou inseguro: com arVale fica no lugar e so recupera a vida, senao nada
                if (HerdeiroAlvos.arVale()) soCongio.add(al); else base = null;
            }

            // ids, pts and vals are filled in the same order, one entry per eligible ally, so the
            // client can match them by index.
            ids.add(al.m_19879_());
            fotos.put(al, base);
            if (base != null && HerdeiroRegrasCombate.voltaVale(HerdeiroAlvos.vidaFracao(al), base.vidaFracao())) {
                voltam.add(al);
                boolean salto = soCongio.contains(al);
                pts.add(new double[]{al.m_20185_(), al.m_20186_(), al.m_20189_(),
                        salto ? al.m_20185_() : base.x(), salto ? al.m_20186_() : base.y(), salto ? al.m_20189_() : base.z()});
                // Preview of health regained: snapshot 0.8, current 0.3, maximum 40 gives 20.
                vals.add(Math.max(0, base.vidaFracao() - HerdeiroAlvos.vidaFracao(al)) * HerdeiroAlvos.vidaMax(al));
            } else {
                //sem volta: origem e destino iguais, nada curado
                pts.add(new double[]{al.m_20185_(), al.m_20186_(), al.m_20189_(), al.m_20185_(), al.m_20186_(), al.m_20189_()});
                vals.add(0D);
            }
        }

        double[] numeros = new double[vals.size()];
        for (int i = 0; i < numeros.length; i++) numeros[i] = vals.get(i);

        HerdeiroRede.enviar(sp, naImagem(HerdeiroRede.de("a_volta", sp), imagem)
                .pos("", raio.f_82479_, raio.f_82480_, raio.f_82481_).com("r", cfg.voltaRaio).com("prep", cfg.voltaPreparo)
                .ids("lista", ids).pts("pts", pts).numeros("vals", numeros).com("reg", regida).com("eco", imagem != null));

        boolean retribuicao = HerdeiroServico.tem(sp, "a_retribuicao");
        //teleporta e cura depois do preparo
        HerdeiroCampos.depois(cfg.voltaPreparo, () -> {
            long agoraFim = System.currentTimeMillis();
            for (var entry : fotos.entrySet()) {
                ServerPlayer al = entry.getKey();
                if (!al.m_6084_() || al.m_9236_() != sp.m_9236_()) continue;
                HerdeiroRegrasCombate.Foto base = entry.getValue();
                if (base == null) continue;
                // Negative effects gained since the snapshot are removed even for allies whose
                // health would not be restored.
                HerdeiroAlvos.tirarNegativosNovos(al, base.ruins());
                if (!voltam.contains(al)) continue;
                double vidaAntes = HerdeiroAlvos.vida(al);
                if (!soCongio.contains(al)) al.m_6021_(base.x(), base.y(), base.z());
                al.f_19789_ = 0F;
                HerdeiroAlvos.definirVidaFracao(al, HerdeiroRegras.vidaDeVolta(HerdeiroAlvos.vidaFracao(al), base.vidaFracao()));
                // Healing is measured from actual health before and after, so only the real gain
                // feeds retribution.
                double curado = Math.max(0, HerdeiroAlvos.vida(al) - vidaAntes);
                if (retribuicao && curado > 0) retribuir(sp, al, curado, raio, agoraFim);
            }
        });
    }

    /** Devolve o dano curado aos mobs que bateram, repartido pelo dano que cada um deu. */
    private static void retribuir(ServerPlayer sp, ServerPlayer al, double curado, Vec3 origem, long agora) {
        ArrayDeque<Batida> hist = BATIDAS.get(al.m_20148_());
        if (hist == null || hist.isEmpty()) return;
        Map<UUID, Double> porAtacante = new LinkedHashMap<>();
        // Only hits since voltaSegundos plus preparation plus 1 s count, e.g. 3 s and 1 s gives
        // the last 5 s.
        long limite = agora - Math.round((a().voltaSegundos + a().voltaPreparo + 1) * 1000);
        for (Batida b : hist) if (b.ms() >= limite) porAtacante.merge(b.atk(), b.dano(), Double::sum);
        // The history is emptied so the same hits never feed a second retribution.
        hist.clear();
        if (porAtacante.isEmpty()) return;

        List<UUID> quem = new ArrayList<>(porAtacante.keySet());
        double[] pesos = new double[quem.size()];
        for (int i = 0; i < pesos.length; i++) pesos[i] = porAtacante.get(quem.get(i));
        // The healed amount is split in proportion to the damage each mob dealt.
        double[] partes = HerdeiroRegrasCombate.repartir(curado, pesos);

        ServerLevel lv = sp.m_284548_();
        for (int i = 0; i < quem.size(); i++) {
            // Attackers no longer found in this level by uuid are skipped.
            if (!(lv.m_8791_(quem.get(i)) instanceof LivingEntity atk)) continue; //sumiu do mundo
            if (!atk.m_6084_() || partes[i] <= 0) continue;
            boolean chefe = HerdeiroAlvos.chefe(atk);
            // Damage is shaped by HerdeiroRegras.retribuicao, with retribuicaoTetoChefe passed for
            // bosses; the packet is sent only when damage actually landed.
            double dano = HerdeiroRegras.retribuicao(partes[i], chefe, HerdeiroAlvos.vidaMax(atk), a().retribuicaoTetoChefe);
            double deu = HerdeiroAlvos.dano(sp, atk, dano, "a_retribuicao");
            if (deu <= 0) continue;
            HerdeiroRede.enviar(atk, HerdeiroRede.de("a_retribuicao", sp).com("a", atk.m_19879_())
                    .com("v", deu).pos("", origem.f_82479_, origem.f_82480_, origem.f_82481_));
        }
    }

    static String translado(ServerPlayer sp) {
        HerdeiroConfig.Anjo cfg = a();

        //tecla de novo com o ponto de volta aberto: o grupo volta pra origem, com meio preparo
        PontoVolta existente = PONTO_VOLTA.get(sp.m_20148_());
        // A second press while a valid return point exists in the same level takes the group back
        // with half the preparation; it returns before charging ki and before reger.
        if (existente != null && existente.ate > System.currentTimeMillis() && existente.lv == sp.m_9236_()) {
            fecharPontoVolta(sp);
            List<ServerPlayer> lidos = grupoPorIds(sp, existente.levados);
            levar(sp, sp.m_20182_(), existente.origem, lidos, false, true, cfg.transladoPreparo * 0.5);
            return null;
        }
        // Any stale or other-level return point is discarded before a new jump.
        PONTO_VOLTA.remove(sp.m_20148_());

        Vec3 de = sp.m_146892_();
        Vec3 ate = de.m_82549_(sp.m_20154_().m_82490_(cfg.transladoAlcance));
        BlockHitResult bateu = sp.m_9236_().m_45547_(new ClipContext(de, ate, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        // On a block hit the destination steps back 0.8 blocks along the look direction so it is
        // not inside the block.
        Vec3 pos0 = bateu.m_6662_() == HitResult.Type.MISS ? ate : bateu.m_82450_().m_82546_(sp.m_20154_().m_82490_(0.8)); //recua do bloco atingido
        // Ground is searched up to 6 blocks and then a free spot; without one, nothing is charged.
        Vec3 destino = HerdeiroAlvos.lugarLivre(sp, HerdeiroAlvos.chao(sp.m_284548_(), pos0, 6));
        if (destino == null) return "sem_espaco";

        //grupo = quem esta perto e pode ser levado
        List<ServerPlayer> grupo = new ArrayList<>();
        for (ServerPlayer al : sp.m_284548_().m_6907_())
            if (al.m_6084_() && !al.m_5833_() && al.m_20270_(sp) <= cfg.transladoRaio && HerdeiroAlvos.levavel(sp, al))
                grupo.add(al);
        // The leader is moved to index 0, which keeps its ring slot first and lets grupoPorIds
        // rebuild the same order.
        grupo.remove(sp); //o lider vai na frente
        grupo.add(0, sp);

        // Ki is charged only after a destination and group are known.
        if (!HerdeiroServico.cobrar(sp, "a_translado")) return "sem_ki";
        Regencia reg = reger(sp);
        Vec3 origem = sp.m_20182_();
        levar(sp, origem, destino, grupo, reg.regida, false, cfg.transladoPreparo);

        if (reg.eco) {
            List<UUID> idsGrupo = new ArrayList<>();
            for (ServerPlayer al : grupo) idsGrupo.add(al.m_20148_());
            eco(sp, img -> {
                //o eco abre o ponto de volta por 4s, sem recarga enquanto espera
                mandarEco(sp, img, "a_translado");
                // The return point lasts 4000 ms; the recarga call sets the cooldown to 0 while it
                // is open.
                PONTO_VOLTA.put(sp.m_20148_(), new PontoVolta(origem, sp.m_284548_(), System.currentTimeMillis() + 4000, idsGrupo));
                HerdeiroServico.recargaDmz(sp, "a_translado", 0.0, true);
                // Closes 4.05 s later, just after the point's own deadline, restoring the
                // remaining cooldown.
                HerdeiroCampos.depois(4.05, () -> fecharPontoVolta(sp));
            });
        }
        return null;
    }

    /**
     * Valid only before the deadline and while the heir is in the level where it was opened.
     */
    public static boolean temPontoVolta(ServerPlayer sp) {
        PontoVolta p = PONTO_VOLTA.get(sp.m_20148_());
        return p != null && p.ate > System.currentTimeMillis() && p.lv == sp.m_9236_();
    }

    //fecha o ponto de volta e devolve a recarga que ainda resta
    private static void fecharPontoVolta(ServerPlayer sp) {
        PONTO_VOLTA.remove(sp.m_20148_());
        // Re-applies the cooldown with whatever time the service still reports as remaining.
        long resta = HerdeiroServico.RECARGAS.restanteMs(
                sp.m_20148_(), "a_translado", System.currentTimeMillis());
        if (sp.m_6084_() && !sp.m_213877_())
            HerdeiroServico.recargaDmz(sp, "a_translado", resta / 1000.0, true);
    }

    private static List<ServerPlayer> grupoPorIds(ServerPlayer sp, List<UUID> ids) {
        // The leader comes first; carried players rejoin only if online, alive, same level, within
        // transladoRaio plus 4 blocks and still carryable.
        List<ServerPlayer> gs = new ArrayList<>();
        gs.add(sp);
        for (UUID id : ids) {
            ServerPlayer al = sp.f_8924_.m_6846_().m_11259_(id);
            if (al != null && al != sp && al.m_6084_() && al.m_9236_() == sp.m_9236_()
                    && al.m_20270_(sp) <= a().transladoRaio + 4 && HerdeiroAlvos.levavel(sp, al)) gs.add(al);
        }
        return gs;
    }

    private static void levar(ServerPlayer sp, Vec3 origem, Vec3 destino, List<ServerPlayer> grupo, boolean regida, boolean eco, double prep) {
        HerdeiroConfig.Anjo cfg = a();
        HerdeiroAlvos.pose(sp, "ki.explosion_fire", false);
        List<Integer> ids = new ArrayList<>();
        List<Integer> lev = new ArrayList<>();

        for (ServerPlayer al : grupo) {
            ids.add(al.m_19879_());
            // Downed members of the group are listed in lev so the client shows who will be
            // raised.
            if (HerdeiroAlvos.caido(al)) lev.add(al.m_19879_());
        }
        //caidos perto da chegada tambem sao levantados
        List<ServerPlayer> resgate = new ArrayList<>();
        for (ServerPlayer al : sp.m_284548_().m_6907_()) {
            // Downed carryable players within transladoRaio of the destination are also raised,
            // even if they are not travelling.
            if (grupo.contains(al) || al.m_20182_().m_82554_(destino) > cfg.transladoRaio || !HerdeiroAlvos.levavel(sp, al) || !HerdeiroAlvos.caido(al)) continue;
            resgate.add(al); lev.add(al.m_19879_());
        }
        HerdeiroRede.enviar(sp.m_284548_(), origem, HerdeiroRede.de("a_translado", sp)
                .pos("", origem.f_82479_, origem.f_82480_, origem.f_82481_)
                .pos("p2", destino.f_82479_, destino.f_82480_, destino.f_82481_)
                .com("r", cfg.transladoRaio).com("prep", prep).ids("lista", ids).ids("lev", lev)
                .com("reg", regida).com("eco", eco));

        HerdeiroCampos.depois(prep, () -> {
            // The jump is abandoned if the leader died during preparation.
            if (!sp.m_6084_() || sp.m_9236_() == null) return;
            long agora = System.currentTimeMillis();
            long ate = agora + Math.round(cfg.transladoIntocavel * 1000);
            //cada um chega mantendo a formacao em relacao a origem
            int n = grupo.size();
            double[] fp = {origem.f_82479_, origem.f_82480_, origem.f_82481_};
            double[] fd = {destino.f_82479_, destino.f_82480_, destino.f_82481_};
            for (int i = 0; i < n; i++) {
                ServerPlayer al = grupo.get(i);
                if (!al.m_6084_() || al.m_9236_() != sp.m_9236_()) continue; //saiu da dim no meio -> pula
                // Each member keeps their offset from the origin, moved to the destination.
                double[] a2 = HerdeiroRegrasCombate.chegadaNaFormacao(fp, fd,
                        new double[]{al.m_20185_(), al.m_20186_(), al.m_20189_()});
                Vec3 alvo = HerdeiroAlvos.lugarLivre(al, new Vec3(a2[0], a2[1], a2[2]));
                if (alvo == null) {      //sem lugar na formacao -> anel em volta do destino
                    // Without room in formation, member i of n gets a slot on a 1.6-block ring
                    // around the destination.
                    double[] anel = HerdeiroRegras.lugarNaChegada(i, n, 1.6);
                    alvo = HerdeiroAlvos.lugarLivre(al, destino.m_82520_(anel[0], 0, anel[1]));
                }
                //destino inseguro: procura chao abaixo; sem chao, esse jogador nao e levado
                if (alvo == null && HerdeiroAlvos.arVale() && !HerdeiroAlvos.destinoSeguro(al, destino)) {
                    alvo = HerdeiroAlvos.lugarLivre(al, HerdeiroAlvos.chao(al.m_284548_(), destino, 24));
                    if (alvo == null) continue;
                }
                // Otherwise the destination itself is the last fallback.
                if (alvo == null) alvo = destino;
                al.m_6021_(alvo.f_82479_, alvo.f_82480_, alvo.f_82481_);
                al.f_19789_ = 0F;

                //intocavel na chegada; so contra mobs se transladoSoPve
                INTOCAVEL.put(al.m_20148_(), ate);
                // Each arrival resets the PvE-only flag from the current config, so an earlier
                // flag never leaks into this jump.
                if (pvp().transladoSoPve) INTOCAVEL_PVE.add(al.m_20148_());
                else INTOCAVEL_PVE.remove(al.m_20148_());
            }
            //levanta os caidos do grupo e os perto da chegada
            for (ServerPlayer al : grupo) if (HerdeiroAlvos.caido(al)) HerdeiroAlvos.levantarCaido(sp, al, 0.2);
            for (ServerPlayer al : resgate) if (HerdeiroAlvos.caido(al)) HerdeiroAlvos.levantarCaido(sp, al, 0.2);
        });
    }

    /** a_compasso: campo na posicao que acelera aliados e desacelera inimigos e kis inimigos. */
    static String campo(ServerPlayer sp) {
        HerdeiroConfig.Anjo cfg = a();
        if (!HerdeiroServico.cobrar(sp, "a_compasso")) return "sem_ki";
        HerdeiroAlvos.pose(sp, "ki.large_ball_cast", false);
        Vec3 centro = sp.m_20182_();
        ServerLevel lv = sp.m_284548_();

        List<Integer> aliados = new ArrayList<>();
        List<Integer> inimigos = new ArrayList<>();
        // The preview lists split nearby entities into allies and enemies; the actual effect is
        // recomputed on each step.
        for (LivingEntity m : HerdeiroAlvos.naArea(lv, centro, cfg.campoRaio, h -> h != sp)) {
            if (m instanceof ServerPlayer al && HerdeiroAlvos.aliado(sp, al)) aliados.add(m.m_19879_());
            else if (HerdeiroAlvos.inimigo(sp, m)) inimigos.add(m.m_19879_());
        }
        HerdeiroRede.enviar(lv, centro, HerdeiroRede.de("a_campo", sp)
                .pos("", centro.f_82479_, centro.f_82480_, centro.f_82481_)
                .com("r", cfg.campoRaio).com("prep", cfg.campoPreparo).com("dur", cfg.campoDuracao)
                .ids("lista", aliados).ids("lista2", inimigos));

        HerdeiroCampos.depois(cfg.campoPreparo, () -> {
            // The field's deadline starts when the preparation ends, not at cast time.
            Campo campo = new Campo(sp.m_20148_(), lv, centro, cfg.campoRaio, System.currentTimeMillis() + Math.round(cfg.campoDuracao * 1000));
            CAMPOS.add(campo);
            HerdeiroRegras.Compasso c = compasso(sp);
            // The rhythm is locked at compassoMax while the field lives; fim unlocks it.
            c.travado = true; c.nivel = cfg.compassoMax; //o campo mantem o ritmo no topo
            ritmo(sp, c, System.currentTimeMillis(), true);
            Set<Integer> lentos = new HashSet<>();
            List<AbstractKiProjectile> kisCampo = new ArrayList<>();

            HerdeiroCampos.vivo(new HerdeiroCampos.Vivo() {
                public boolean passo(MinecraftServer s, long now) {
                    // The loop stops when the field expires or the heir is removed.
                    if (now >= campo.ate || sp.m_213877_()) return false;
                    for (LivingEntity m : HerdeiroAlvos.naArea(lv, centro, campo.raio, h -> h != sp)) {
                        if (m instanceof ServerPlayer al && HerdeiroAlvos.aliado(sp, al)) {
                            // Allies inside get two short effects every step, refreshed at 0.75 s
                            // so they lapse soon after leaving.
                            HerdeiroAlvos.efeito(al, MobEffects.f_19596_, 0.75, 1);
                            HerdeiroAlvos.efeito(al, MobEffects.f_19598_, 0.75, 1);
                        } else if (HerdeiroAlvos.inimigo(sp, m)) {
                            //chefe (e jogador, se compassoComoChefe) recebe lentidao mais fraca
                            boolean boss = HerdeiroAlvos.chefe(m) || (m instanceof Player && pvp().compassoComoChefe);
                            // Bosses get slowness amplifier round(campoLentidaoChefe / 0.15) - 1,
                            // never below 0: 0.3 gives 1 and 0.15 gives 0; other enemies get 3.
                            int ampLent = boss ? Math.max(0, (int) Math.round(cfg.campoLentidaoChefe / 0.15) - 1) : 3;
                            HerdeiroAlvos.efeito(m, MobEffects.f_19597_, 0.75, ampLent);
                            HerdeiroAlvos.efeito(m, MobEffects.f_19599_, 0.75, boss ? 0 : 2);
                        }
                    }
                    //kis inimigos dentro do raio ficam lentos ate o fim do campo (uma vez cada)
                    List<AbstractKiProjectile> kis = new ArrayList<>();
                    // lentos holds entity ids so each enemy projectile is slowed once; a second
                    // hold would save an already reduced speed.
                    for (AbstractKiProjectile kp : lv.m_45976_(AbstractKiProjectile.class, new AABB(centro, centro).m_82400_(campo.raio))) {
                        if (lentos.contains(kp.m_19879_()) || kp.m_20182_().m_82557_(centro) > campo.raio * campo.raio) continue;
                        Entity dono = kp.m_19749_();
                        if (dono == sp || dono instanceof ServerPlayer al && HerdeiroAlvos.aliado(sp, al)) continue;
                        lentos.add(kp.m_19879_());
                        kis.add(kp);
                    }
                    if (!kis.isEmpty()) {
                        kisCampo.addAll(kis);
                        // Slowed projectiles are held at campoProjetil times their speed until the
                        // field's deadline and stay slow afterwards, since the factor is not 0.
                        HerdeiroCampos.vivo(new KiParado(kis, campo.ate, cfg.campoProjetil));
                    }
                    return true;
                }
                public void fim(MinecraftServer s) {
                    // Removing the field and unlocking the rhythm happen together, with a forced
                    // update so the client sees the unlock.
                    CAMPOS.remove(campo);
                    HerdeiroRegras.Compasso cc = COMPASSO.get(sp.m_20148_());
                    if (cc != null) { cc.travado = false; ritmo(sp, cc, System.currentTimeMillis(), true); }
                }
            });
        });
        return null;
    }

    /**
     * Counts registry entries, which last until soltar runs for each freeze.
     */
    public static int congelados() { return CONGELADOS.size(); }
}
