/*
 * Stages the tuning scene on the server. A file-backed, cached switch set and a bundled script
 * decide whether and how to stage it. abriu places and freezes the whis entity for a timed
 * preparation hold, saida turns each engine output into a cue name sent to the client and the saga
 * trail, and despedir may freeze the entity again for a timed farewell. PREPARO and DESPEDIDA hold
 * these timed holds per player id; the server tick releases expired or stale ones, and logout and
 * server stop clear them. The tick also re-broadcasts the switch bits when they change.
 */
package com.dragonminez.champions.sintonia.servidor;

import com.dragonminez.champions.sintonia.Sintonia;
import com.dragonminez.champions.sintonia.apresentacao.ApresentacaoChaves;
import com.dragonminez.champions.sintonia.apresentacao.Roteiro;
import com.dragonminez.champions.sintonia.licoes.Saida;
import com.dragonminez.champions.sintonia.rede.SintoniaCenaRede;
import com.dragonminez.champions.trilhasaga.TrilhaSagaSintonia;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Encenação da sintonia no servidor: lê as chaves de apresentação ({@link ApresentacaoChaves}),
 * coloca e segura o Whis durante o preparo e a despedida, e manda as deixas da cena ao cliente.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class SintoniaApresentacao {

    private SintoniaApresentacao(){}

    /**
     * Volatile so that the unlocked fast path in chaves() sees a value published inside the lock.
     */
    private static volatile ApresentacaoChaves chaves;
    /**
     * Written only under the class lock but read without it; a stale read only causes one extra
     * file check.
     */
    private static long conferidoEm;
    /**
     * Modification time of the file last parsed, or -1 when it was missing, so deleting the file
     * also counts as a change.
     */
    private static long arquivoEm = Long.MIN_VALUE;

    /** Confere o arquivo no máximo a cada 2 s e só o relê se a data de modificação mudou. */
    public static ApresentacaoChaves chaves(){
        // A test override skips the file and the 2 s throttle entirely.
        ApresentacaoChaves t = teste; if(t != null) return t;
        long agora = System.currentTimeMillis();
        ApresentacaoChaves c = chaves;
        // Example: last check at 10 000 ms; a call at 11 500 returns the cache, and a call at 12
        // 000 checks the file again.
        if(c != null && agora - conferidoEm < 2000L) return c;
        synchronized(SintoniaApresentacao.class){
            conferidoEm = agora;
            // arquivoEm is set before the read, so after a read or parse failure the previous
            // switches stay until the timestamp changes again; DESLIGADO is used only when nothing
            // was ever loaded.
            try {
                java.nio.file.Path p = Sintonia.arquivo();
                long em = Files.isRegularFile(p) ? Files.getLastModifiedTime(p).toMillis() : -1L;
                if(chaves == null || em != arquivoEm){
                    arquivoEm = em;
                    String txt = em < 0L ? "" : Files.readString(p, StandardCharsets.UTF_8);
                    // A missing or blank file yields PADRAO without parsing.
                    chaves = txt.isBlank() ? ApresentacaoChaves.PADRAO : ApresentacaoChaves.ler(txt);
                }
            } catch(Exception e){ if (chaves == null) chaves = ApresentacaoChaves.DESLIGADO; }
            return chaves;
        }
    }

    private static volatile ApresentacaoChaves teste;
    /**
     * Passing null restores the file-based lookup.
     */
    public static void definirParaTeste(ApresentacaoChaves t){ teste = t; }

    /**
     * Lines are silenced only when the switch asks for it and Sintonia is active.
     */
    public static boolean calaFalas(){ return chaves().calaFalas() && Sintonia.ativo(); }

    /**
     * Same rule for the bar, except the switch can differ between trial and lesson sessions.
     */
    static boolean calaBarra(SessaoSintonia s){ return chaves().calaBarra(s.ehProva()) && Sintonia.ativo(); }

    private static volatile Roteiro roteiro;
    static Roteiro roteiro(){
        // Double-checked lazy load: the script is read once per run. A missing resource or a parse
        // error caches VAZIO, so it is not retried.
        Roteiro r = roteiro; if(r != null) return r;
        synchronized(SintoniaApresentacao.class){
            if(roteiro != null) return roteiro;
            try (InputStream is = SintoniaApresentacao.class.getClassLoader()
                    .getResourceAsStream("assets/dragonminez/sintonia/roteiro.json")){
                roteiro = is == null ? Roteiro.VAZIO
                        : Roteiro.ler(new String(is.readAllBytes(), StandardCharsets.UTF_8));
            } catch(Exception e){
                roteiro = Roteiro.VAZIO;
                LogUtils.getLogger().warn("[V15-R2 sintonia] roteiro.json recusado no servidor: {}", e.toString());
            }
            return roteiro;
        }
    }

    /**
     * ate is an absolute deadline in milliseconds; some is true for farewell holds and false for
     * preparation holds.
     */
    private record Marca(UUID jogador, LivingEntity whis, long ate, boolean some){}

    private static final java.util.Map<UUID, Marca> PREPARO = new ConcurrentHashMap<>();
    private static final java.util.Map<UUID, Marca> DESPEDIDA = new ConcurrentHashMap<>();

    /**
     * Staging needs three things at once: the master switch, the staging switch and Sintonia being
     * active.
     */
    private static boolean encena(){
        ApresentacaoChaves k = chaves();
        return k.ativo() && k.encenacao() && Sintonia.ativo();
    }

    /** Abre a cena: encerra uma despedida pendente, põe o Whis e o segura durante o preparo. */
    static void abriu(ServerPlayer jogador, SessaoSintonia s, double lentidao){
        if(jogador == null || s == null) return;
        // Any pending farewell for this player is ended first, even when staging is off.
        Marca mata = DESPEDIDA.remove(jogador.m_20148_());
        if(mata != null) PonteWhisG.encerrar(mata.whis());
        if(!encena()) return;
        Roteiro.Deixa d = roteiro().deixa(s.id, "abre");
        // Without an "abre" cue the distance is 0, so colocar leaves the entity where it is and
        // only turns it toward the player.
        colocar(jogador, s.whis, d == null ? 0f : d.whisDist());
        long preparoMs = s.ehProva() ? SintoniaServico.cfg().prova.preparoMs : SintoniaServico.cfg().licoes.preparoMs;
        parar(s.whis, true);
        // The deadline is now + preparoMs + 1500. With preparoMs 3000, the tick releases the hold
        // 4.5 s later unless LUTA or MOVIMENTO 0 arrives first.
        PREPARO.put(jogador.m_20148_(), new Marca(jogador.m_20148_(), s.whis, System.currentTimeMillis() + preparoMs + 1500L, false));
        // An entity id of -1 tells the client there is no whis.
        SintoniaCenaRede.deixa(jogador, s.id, "abre", 0, 0, s.whis == null ? -1 : s.whis.m_19879_(), (float)lentidao);
        trilha(jogador, s, "abre", d);
    }

    /** Converte uma saída do motor numa deixa da cena e a manda ao cliente. */
    static void saida(ServerPlayer jogador, SessaoSintonia s, Saida saida){
        if(jogador == null || s == null || saida == null || !encena()) return;
        // The resulting names are the cue keys looked up in the script.
        String fase = switch(saida.tipo()){
            case LUTA -> "luta";
            case FALA -> "fala." + saida.chave();
            case VIRADA -> "virada";
            case JANELA -> saida.b() == 1 ? "janela.aviso" : "janela.muda";
            case JANELA_FIM -> saida.b() == 1 ? "janela.acertou" : "janela.perdeu";
            case RACHOU -> {
                // With tol 2: a=1 gives "rachou", a=2 gives "rachou.ultima", and a=3 gives
                // "rachou.fatal".
                int tol = SintoniaServico.cfg().prova.rachadurasToleradas;
                yield saida.a() > tol ? "rachou.fatal"
                    : saida.a() == tol ? "rachou.ultima" : "rachou";
            }
            case SELOU -> "selou";
            case MOVIMENTO -> "movimento." + saida.a();
            case PRESSAO -> "pressao";
            case DESFAZ_POSTURA -> "desfaz";
            case SUCESSO -> "sucesso";
            case FALHA -> "falha";
            default -> null;
        };
        if(fase == null) return;
        // Fight start or movement 0 ends the preparation hold early and restores AI. It prefers
        // the entity stored in the mark over the session's current one.
        if(saida.tipo() == Saida.Tipo.LUTA || (saida.tipo() == Saida.Tipo.MOVIMENTO && saida.a() == 0)){
            Marca m = PREPARO.remove(jogador.m_20148_());
            parar(m != null ? m.whis() : s.whis, false);
        }
        boolean fim = saida.tipo() == Saida.Tipo.SUCESSO || saida.tipo() == Saida.Tipo.FALHA;
        // When a script is loaded, non-final phases with no cue are dropped, with no client
        // message and no trail call. SUCESSO and FALHA always pass. With an empty script, every
        // phase passes with a null cue.
        if(!fim && roteiro() != Roteiro.VAZIO && roteiro().deixa(s.id, fase) == null) return;
        trilha(jogador, s, fase, roteiro().deixa(s.id, fase));
        SintoniaCenaRede.deixa(jogador, s.id, fase, saida.a(), saida.b(),
            s.whis == null ? -1 : s.whis.m_19879_(),
            (float)(s.licao != null ? s.licao.lentidao : 0.0));
    }

    /** Some com ele. Devolve se a despedida vai demorar. */
    static boolean despedir(ServerPlayer jogador, SessaoSintonia s, String motivo){
        if(s == null) return false;
        // The preparation hold is removed by the session's player id before the player null check,
        // so it is cleared even without a player object.
        PREPARO.remove(s.jogador);
        if(jogador == null) return false;
        // A non-null motivo means an interrupted close. It sends "fecha" with entity -1 whenever
        // the master switch is on, even if staging is off, and never starts a farewell.
        if(motivo != null){
            if(chaves().ativo() && Sintonia.ativo())
                SintoniaCenaRede.deixa(jogador, s.id, "fecha", 0, 0, -1, 0f);
            if(encena()) trilha(jogador, s, "fecha", null);
            return false;
        }
        if(!encena()) return false;
        // A farewell also needs the farewell switch and a live whis (m_6084_).
        if(!chaves().despedida() || s.whis == null || !s.whis.m_6084_()) return false;
        Roteiro.Deixa d = roteiro().deixa(s.id, s.sucesso() ? "sucesso" : "falha");
        // The cue for the session's result must exist and have a positive duration.
        if(d == null || d.dur() <= 0f) return false;
        colocar(jogador, s.whis, d.whisDist());
        parar(s.whis, true);
        DESPEDIDA.put(jogador.m_20148_(), new Marca(jogador.m_20148_(), s.whis,
            System.currentTimeMillis() + (long)(d.dur() * 1000f) + 400L, true));
        // true tells the caller the farewell is timed and that the tick will call
        // PonteWhisG.encerrar.
        return true;
    }

    /** Avisa a trilha da saga; erros dela são engolidos. */
    private static void trilha(ServerPlayer jogador, SessaoSintonia s, String fase, Roteiro.Deixa d){
        // LinkageError is caught too, so a saga trail that fails to link does not break the scene.
        try { TrilhaSagaSintonia.deixa(jogador, s.id, fase, d); }
        catch(RuntimeException | LinkageError ignored){}
    }

    /** Põe o Whis {@code distancia} à frente do jogador (ou o deixa onde está) e o vira para o jogador. */
    private static void colocar(ServerPlayer jogador, LivingEntity whis, float distancia){
        if(whis == null || !whis.m_6084_()) return;
        try {
            Vec3 alvo;
            // The negated test also treats NaN as "stay in place".
            if(!(distancia > 0f)){
                alvo = whis.m_20182_();
            } else {
                // With the y factor 0 the vector lies flat. If it is nearly zero (squared length
                // below 1e-6), +Z is used so normalizing never divides by zero.
                Vec3 frente = jogador.m_20154_().m_82542_(1, 0, 1);
                if(frente.m_82556_() < 1.0E-6) frente = new Vec3(0, 0, 1);
                alvo = jogador.m_20182_().m_82549_(frente.m_82541_().m_82490_(distancia));
                whis.m_6021_(alvo.f_82479_, alvo.f_82480_, alvo.f_82481_);
            }
            // Yaw from atan2(dz, dx) in degrees minus 90. Example: player 1 block in +Z from the
            // target gives atan2(1, 0) = 90, so g = 0.
            float g = (float)(Math.toDegrees(Math.atan2(jogador.m_20189_() - alvo.f_82481_,
                jogador.m_20185_() - alvo.f_82479_)) - 90.0);
            // The same angle goes to every rotation setter and to the previous-yaw field, so all
            // of them agree.
            whis.m_146922_(g); whis.f_19859_ = g; whis.m_5618_(g); whis.m_5616_(g);
            whis.m_20256_(Vec3.f_82478_);
        } catch(RuntimeException e){
            LogUtils.getLogger().debug("[V15-R2 sintonia] colocar o Whis: {}", e.toString());
        }
    }

    /** Liga ou desliga a IA do Whis; ao parar, ele larga o alvo e a rota. */
    private static void parar(LivingEntity whis, boolean parado){
        // Entities that are not a Mob, or fail m_6084_, are ignored.
        if(!(whis instanceof Mob m) || !m.m_6084_()) return;
        m.m_21557_(parado);
        // When freezing, the target is cleared and navigation stopped, so the entity does not
        // resume a path once AI is back.
        if(parado){ m.m_6710_(null); m.m_21573_().m_26573_(); }
    }

    /**
     * MIN_VALUE differs from any real bit set, so the first check always broadcasts.
     */
    private static int chavesMandadas = Integer.MIN_VALUE;

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent e){
        // Runs once per tick, in the END phase only.
        if(e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = e.getServer();
        if(server == null) return;
        long agora = System.currentTimeMillis();
        if(!PREPARO.isEmpty()){
            // Iterates over a copy because entries are removed during the loop.
            for(Marca m : java.util.List.copyOf(PREPARO.values())){
                // A hold is released once its deadline passes, the entity is gone or not m_6084_,
                // or the player no longer has a session.
                if(agora >= m.ate() || m.whis() == null || !m.whis().m_6084_() || !SintoniaServico.SESSOES.containsKey(m.jogador())){
                    // The two-argument remove drops only this exact mark, so a newer mark stored
                    // for the same player survives.
                    PREPARO.remove(m.jogador(), m);
                    parar(m.whis(), false);
                }
            }
        }
        if(!DESPEDIDA.isEmpty()){
            for(Marca m : java.util.List.copyOf(DESPEDIDA.values())){
                ServerPlayer j = server.m_6846_().m_11259_(m.jogador());
                // The farewell is cut short if the player is offline or not m_6084_, is in another
                // level, or is more than 32 blocks away (squared distance 1024).
                boolean simcaiu = j == null || !j.m_6084_() || j.m_9236_() != m.whis().m_9236_()
                    || j.m_20280_(m.whis()) > 32.0 * 32.0;
                if(agora >= m.ate() || simcaiu || !m.whis().m_6084_()){
                    DESPEDIDA.remove(m.jogador(), m);
                    PonteWhisG.encerrar(m.whis());
                }
            }
        }
        // Every 40 ticks, bits are sent to all players only when they differ from the last
        // broadcast; they are 0 while Sintonia is inactive.
        if(server.m_129921_() % 40 == 0){
            int bits = Sintonia.ativo() ? chaves().bits() : 0;
            if(bits != chavesMandadas){
                chavesMandadas = bits;
                for(ServerPlayer p : server.m_6846_().m_11314_())
                    SintoniaCenaRede.chaves(p, bits);
            }
        }
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e){
        // Each login gets the current bits directly, independent of chavesMandadas.
        if(e.getEntity() instanceof ServerPlayer p)
            SintoniaCenaRede.chaves(p, Sintonia.ativo() ? chaves().bits() : 0);
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e){
        // Logout ends a pending farewell and drops the preparation hold.
        Marca m = DESPEDIDA.remove(e.getEntity().m_20148_());
        if(m != null) PonteWhisG.encerrar(m.whis());
        PREPARO.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void para(ServerStoppingEvent e){
        // Server stop ends every farewell and empties both maps.
        for(Marca m : DESPEDIDA.values()) PonteWhisG.encerrar(m.whis());
        DESPEDIDA.clear(); PREPARO.clear();
    }
}
