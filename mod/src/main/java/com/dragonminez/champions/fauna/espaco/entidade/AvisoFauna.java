package com.dragonminez.champions.fauna.espaco.entidade;

import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bossfight.FormasLivres;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Aviso de impacto de fauna, no servidor. Avança a cada tick por {@link #passo}; {@link #contem} diz
 * se um ponto ou entidade está dentro da figura deste aviso.
 *
 * <p>Difusão: envia no nascimento ({@link #abrir}) e uma única vez na TRAVA
 * ({@link AvisoRegras#travaMs}); o cancelamento vai só a quem já recebeu o aviso.
 */
public final class AvisoFauna {
    public static final String FX = "fauna_aviso";
    /** Cor âmbar padrão do aviso (RGB, sem alfa), caso o golpe não pinte o seu. */
    public static final int COR_PADRAO = 0xFFB547;

    public enum Forma {ESFERA, LINHA, TRIANGULO}

    /** Chamado a cada passo enquanto o aviso está destravado, para movê-lo até a trava. */
    public interface Seguidor { void atualizar(AvisoFauna aviso); }

    final FaunaEspacoEntity dono;
    /** Chave do aviso no cliente: UUID do dono mais um contador. */
    public final String id;
    public final String golpe;
    public final Forma forma;
    /** Instante de início no relógio do golpe (o mesmo {@code agoraMs} recebido em {@link #passo}). */
    public final long inicioMs;
    /** Instante de início em {@code System.currentTimeMillis()}, enviado ao cliente. */
    final long inicioParedeMs;
    /** Tempo do início até o impacto, em ms. */
    public final long duracaoMs;
    /** Instante (ms desde o início) em que o aviso trava. */
    public final long travaMs;
    /** Janela após o impacto em que {@code aoResto} roda, em ms; 0 = termina no impacto. */
    public final long restoMs;

    /** Centro (esfera, triângulo) ou origem do segmento (linha). */
    public double x, y, z;
    /** Direção unitária (linha). */
    public double dx, dy, dz;
    /** Raio (esfera); metade da largura (linha). */
    public double raio;
    /** Vértices do triângulo e a sua espessura. */
    public double[][] pts;
    public double espessura;
    /** Comprimento e largura da linha. */
    public double comprimento;
    public double largura;
    /** Cor do aviso em RGB (sem alfa), ex.: {@code 0xFFB547}. Vai ao cliente junto com o aviso. */
    public int cor = COR_PADRAO;

    boolean travado;     // já passou da trava (o seguidor não o move mais)
    boolean impactou;    // o impacto já aconteceu
    boolean acabou;      // aviso terminado

    private Seguidor seguidor;       // move o aviso até travar
    private Consumer<AvisoFauna> aoImpacto;
    private Consumer<AvisoFauna> aoTravar;
    private Consumer<AvisoFauna> aoResto; // roda a cada passo durante a janela pós-impacto

    private final List<ServerPlayer> receberam = new ArrayList<>();

    private AvisoFauna(FaunaEspacoEntity dono, String golpe, Forma forma, long agoraMs, long duracaoMs, long restoMs) {
        this.dono = dono;
        this.golpe = golpe;
        this.forma = forma;
        // The id joins the owner's value with its next counter, so one owner's avisos get separate
        // keys, and the "fauna:" prefix keeps them apart from other effect ids.
        this.id = "fauna:" + dono.m_20149_() + ":" + dono.proximoAviso();
        this.inicioMs = agoraMs;
        // The start is kept in two clocks: inicioMs is only compared with the agoraMs given to
        // passo, while this wall-clock value is what the client receives.
        this.inicioParedeMs = System.currentTimeMillis();
        // Negative durations become 0; such an aviso locks and impacts on its first passo.
        this.duracaoMs = Math.max(0, duracaoMs);
        // This uses the clamped duration, so 1000 ms locks at 600 ms.
        this.travaMs = AvisoRegras.travaMs(this.duracaoMs);
        this.restoMs = Math.max(0, restoMs);
    }

    public static AvisoFauna esfera(FaunaEspacoEntity dono, String golpe, double x, double y, double z, double raio, long agoraMs, long duracaoMs) {
        AvisoFauna a = new AvisoFauna(dono, golpe, Forma.ESFERA, agoraMs, duracaoMs, 0);
        a.x = x;
        a.y = y;
        a.z = z;
        a.raio = raio;
        return a;
    }

    public static AvisoFauna linha(FaunaEspacoEntity dono, String golpe, double ox, double oy, double oz, double dx, double dy, double dz, double comprimento, double larTolerancia, long agoraMs, long duracaoMs, long restoMs) {
        AvisoFauna a = new AvisoFauna(dono, golpe, Forma.LINHA, agoraMs, duracaoMs, restoMs);
        a.x = ox;
        a.y = oy;
        a.z = oz;
        a.direcao(dx, dy, dz);
        a.comprimento = comprimento;
        a.largura = larTolerancia;
        // Half the width goes into raio because raio is the size field sent to the client.
        a.raio = larTolerancia / 2.0; // meia-largura
        return a;
    }

    public static AvisoFauna triangulo(FaunaEspacoEntity dono, String golpe, double[][] v, double espCebola, long agoraMs, long duracaoMs) {
        AvisoFauna a = new AvisoFauna(dono, golpe, Forma.TRIANGULO, agoraMs, duracaoMs, 0);
        // The vertices are copied, so later changes to the caller's array do not move the
        // triangle.
        a.pts = new double[][]{v[0].clone(), v[1].clone(), v[2].clone()};
        a.espessura = espCebola;
        // The centroid becomes x/y/z, the point used for the send position and the send-radius
        // check.
        a.x = (v[0][0] + v[1][0] + v[2][0]) / 3.0;
        a.y = (v[0][1] + v[1][1] + v[2][1]) / 3.0;
        a.z = (v[0][2] + v[1][2] + v[2][2]) / 3.0;
        return a;
    }

    /** Normaliza e grava a direção da linha; um vetor quase nulo vira +z. */
    public AvisoFauna direcao(double ndx, double ndy, double ndz) {
        double l = Math.sqrt(ndx * ndx + ndy * ndy + ndz * ndz);
        // A near-zero vector cannot be divided by its length without producing NaN, so it falls
        // back to +z.
        if (l < 1e-6) {
            this.dx = 0;
            this.dy = 0;
            this.dz = 1;
        } else {
            this.dx = ndx / l;
            this.dy = ndy / l;
            this.dz = ndz / l;
        }
        return this;
    }

    /** Faz o aviso SEGUIR o alvo até a trava. */
    public AvisoFauna seguindo(Seguidor s) { this.seguidor = s; return this; }

    public AvisoFauna aoImpacto(Consumer<AvisoFauna> c) { this.aoImpacto = c; return this; }

    public AvisoFauna aoTravar(Consumer<AvisoFauna> c) { this.aoTravar = c; return this; }

    /** Dispara a CADA passo na janela pós-impacto (os {@code restoMs} depois do impacto). */
    public AvisoFauna aoResto(Consumer<AvisoFauna> c) { this.aoResto = c; return this; }

    public AvisoFauna cor(int cor) { this.cor = cor; return this; }

    public boolean travado() { return travado; }

    public boolean impactou() { return impactou; }

    public boolean acabou() { return acabou; }

    /** Avança o aviso: trava (e reenvia) em {@code travaMs}, impacta em {@code duracaoMs} e acaba
     *  após a janela de {@code restoMs}. */
    void passo(long agoraMs) {
        if (acabou) return;
        long t = agoraMs - inicioMs;
        // Ainda destravado: o seguidor move o aviso até a trava.
        if (!travado) {
            // The follower also runs on the tick that locks, so the last move is included in the
            // lock send.
            if (seguidor != null) seguidor.atualizar(this);
            if (t >= travaMs) {
                travado = true;
                if (aoTravar != null) aoTravar.accept(this);
                // Since travado is already true, this send goes only to players in receberam.
                enviar(false); // aviso fica imóvel a partir da trava
            }
        }
        // No fim da duração acontece o impacto.
        if (!impactou && t >= duracaoMs) {
            impactou = true;
            if (aoImpacto != null) aoImpacto.accept(this);
        }
        // Janela pós-impacto.
        if (impactou && restoMs > 0 && aoResto != null && t < duracaoMs + restoMs) aoResto.accept(this);
        // With restoMs 0 the aviso ends on the impact tick itself.
        if (impactou && t >= duracaoMs + restoMs) acabou = true;
    }

    /** Se o ponto está dentro da figura DESTE aviso. */
    public boolean contem(double px, double py, double pz) {
        return switch (forma) {
            case ESFERA -> FormasLivres.esfera(px, py, pz, x, y, z, raio);
            case LINHA -> FormasLivres.linha3d(px, py, pz, x, y, z, dx, dy, dz, comprimento, largura);
            // The triangle test is made one unit above the point, in a slab of half the thickness.
            case TRIANGULO -> Triangulo.dentro(px, py + 1.0, pz, pts, espessura / 2.0);
        };
    }

    public boolean contem(Entity e) {
        // A null entity is never inside.
        return e != null && contem(e.m_20185_(), e.m_20186_(), e.m_20189_());
    }

    /** Encerra o aviso AGORA e manda o cancelamento a quem já o recebeu. */
    public void cancelar() {
        // A second cancel, or a cancel after a normal end, sends nothing.
        if (acabou) return;
        acabou = true;
        enviar(true);
    }

    /** Manda o aviso ao nascer. */
    void abrir() { enviar(false); }

    /** Envia o aviso aos players perto. Forma + medidas vão no extra. {@code cancela} apaga o aviso
     *  (duração 0). Codifica UMA vez e manda o mesmo JSON a todos. */
    void enviar(boolean cancela) {
        // Outside a server level nothing is sent and receberam stays unchanged.
        if (!(dono.m_9236_() instanceof ServerLevel nivel)) return;
        BossFxVisao v = new BossFxVisao();
        v.eventoId = id;
        v.fx = FX;
        v.dim = nivel.m_46472_().m_135782_().toString();
        v.x = x;
        v.y = y;
        v.z = z;
        v.raio = (float) raio;
        v.forca = 1.0f;
        v.inicioMs = inicioParedeMs;        // relógio de parede do servidor
        v.duracaoMs = cancela ? 0 : duracaoMs; // 0 apaga o aviso no cliente
        v.cor = cor;                // RGB próprio do golpe (sem alfa)
        JsonObject ex = new JsonObject();
        ex.addProperty("forma", forma.name().toLowerCase(Locale.ROOT));
        ex.addProperty("golpe", golpe);
        ex.addProperty("especie", dono.especie());
        ex.addProperty("corpo", dono.m_19879_());
        // This equals the travaMs field, because duracaoMs is already clamped.
        ex.addProperty("travaMs", AvisoRegras.travaMs(duracaoMs)); // quando trava
        ex.addProperty("brancaMs", AvisoRegras.brancaMs(duracaoMs)); // quando a borda fica branca
        ex.addProperty("restoMs", restoMs);   // janela pós-impacto
        ex.addProperty("travado", travado);
        // The send moment is taken on every call, while inicioMs stays the same.
        ex.addProperty("agoraMs", System.currentTimeMillis());
        if (cancela) ex.addProperty("cancela", true);
        if (forma == Forma.LINHA) {
            ex.addProperty("dx", dx);
            ex.addProperty("dy", dy);
            ex.addProperty("dz", dz);
            ex.addProperty("comprimento", comprimento);
            ex.addProperty("largura", largura);
        } else if (forma == Forma.TRIANGULO) {
            JsonArray p = new JsonArray();
            for (double[] pt : pts) {
                JsonArray xyz = new JsonArray();
                xyz.add(pt[0]);
                xyz.add(pt[1]);
                xyz.add(pt[2]);
                p.add(xyz);
            }
            ex.add("pts", p);
            ex.addProperty("espessura", espessura);
        }
        v.extra = ex.toString();

        String json;
        try {
            json = BossesRede.json(v);
        } catch (RuntimeException encode) {
            // receberam is not cleared yet at this point, so a failed encode leaves it untouched.
            return;
        } // falha ao codificar: não envia
        double r = ConfigCorpo.num("aviso.raioEnvio");
        double r2 = r * r;
        // Only the opening send resets the list, so calling abrir again starts a new set of
        // recipients.
        if (!cancela && !travado) receberam.clear(); // novo ciclo de envio: esquece quem já viu
        // A abertura vai a todos os jogadores do nível dentro do raio; trava e cancelamento só a
        // quem recebeu a abertura.
        List<ServerPlayer> alvos = cancela || travado ? receberam : nivel.m_6907_();
        // The loop runs over a copy, so changes to the source list during sends cannot disturb it.
        for (ServerPlayer jogador : new ArrayList<>(alvos)) {
            // Lock and cancel also skip earlier recipients who have changed level or moved out of
            // range. Squared distances avoid a square root.
            if (jogador.m_9236_() != nivel || jogador.m_20275_(x, y, z) > r2) continue;
            try {
                BossesRede.enviarCompartilhado(jogador, 3, json);
            } catch (RuntimeException | LinkageError semCanal) {
                // This stops the whole send. On the opening, players not reached are never added,
                // so they get no lock or cancel.
                return; // sem canal: desiste deste envio
            }
            if (cancela || travado) continue;
            receberam.add(jogador); // quem já foi avisado, para acompanhar a trava e o cancelamento
        }
    }
}
