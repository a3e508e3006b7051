/*
 * Carries the player's whole appearance from the client to the server. The public constructor
 * builds it from a Character, and encode and decode move it field by field in one fixed order. On
 * the server thread, handle first checks whether the appearance may change at all, then checks the
 * values against the rules for the character's race. Only then does it copy every field onto the
 * Character and pass the change to AppearanceIngress.
 */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.C2S.guard.AppearanceIngress;
import com.dragonminez.common.network.C2S.guard.ClientPacketRules;
import com.dragonminez.common.network.C2S.guard.ServerAppearanceRules;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.wish.wishes.ReCustomizeToken;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * The appearance the player set on the client (hair preset, features, body scale, head bone and
 * colours). The server checks every value against its own race rules before it touches the
 * player's Character, then publishes the change through {@link AppearanceIngress}.
 */
public class StatsSyncC2S {
    /**
     * The snapshot as the client sent it; nothing in it is checked until handle.
     */
    private final ClientPacketRules.Appearance appearance;
    /**
     * Kept outside Appearance, so appearanceProblem never sees it and it is applied exactly as
     * sent.
     */
    private final boolean renderHairBase;

    /**
     * Client-side constructor; the Character's string getters may give null, and encode writes
     * those as empty strings through text.
     */
    public StatsSyncC2S(Character c) {
        this(new ClientPacketRules.Appearance(c.getHairId(), c.getBodyType(), c.getEyesType(), c.getFaceStyle(),
                c.getNoseType(), c.getMouthType(), c.getTattooType(), c.getBoobScale(), c.getActiveHeadBone(),
                c.getHairColor(), c.getBodyColor(), c.getBodyColor2(), c.getBodyColor3(), c.getEye1Color(),
                c.getEye2Color(), c.getAuraColor()), c.isRenderHairBase());
    }

    /**
     * Shared by the public constructor and decode, so both go through the same Appearance record.
     */
    private StatsSyncC2S(ClientPacketRules.Appearance appearance, boolean renderHairBase) {
        this.appearance = appearance;
        this.renderHairBase = renderHairBase;
    }

    /**
     * The write order must match the read order in decode. Strings are capped as the rules cap
     * them, so an oversized value fails decoding.
     */
    public static void encode(StatsSyncC2S msg, FriendlyByteBuf buf) {
        ClientPacketRules.Appearance a = msg.appearance;
        buf.m_130130_(a.hairId());
        buf.m_130130_(a.bodyType());
        buf.m_130130_(a.eyesType());
        buf.m_130130_(a.faceStyle());
        buf.m_130130_(a.noseType());
        buf.m_130130_(a.mouthType());
        buf.m_130130_(a.tattooType());
        buf.writeFloat(a.boobScale());
        // Each string goes through text first, so a null value reaches the server as an empty
        // string, not as null.
        buf.m_130072_(text(a.activeHeadBone()), ClientPacketRules.BONE_CAP);
        buf.m_130072_(text(a.hairColor()), ClientPacketRules.COLOR_CAP);
        buf.m_130072_(text(a.bodyColor()), ClientPacketRules.COLOR_CAP);
        buf.m_130072_(text(a.bodyColor2()), ClientPacketRules.COLOR_CAP);
        buf.m_130072_(text(a.bodyColor3()), ClientPacketRules.COLOR_CAP);
        buf.m_130072_(text(a.eye1Color()), ClientPacketRules.COLOR_CAP);
        buf.m_130072_(text(a.eye2Color()), ClientPacketRules.COLOR_CAP);
        buf.m_130072_(text(a.auraColor()), ClientPacketRules.COLOR_CAP);
        // Written last because decode reads it after the eight strings; moving it would shift
        // every later read.
        buf.writeBoolean(msg.renderHairBase);
    }

    public static StatsSyncC2S decode(FriendlyByteBuf buf) {
        // Java evaluates the arguments left to right, so the reads happen in the same order as
        // encode's writes; swapping two arguments of the same type would swap those fields without
        // any error.
        return new StatsSyncC2S(new ClientPacketRules.Appearance(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readFloat(),
                buf.m_130136_(ClientPacketRules.BONE_CAP), buf.m_130136_(ClientPacketRules.COLOR_CAP),
                buf.m_130136_(ClientPacketRules.COLOR_CAP), buf.m_130136_(ClientPacketRules.COLOR_CAP),
                buf.m_130136_(ClientPacketRules.COLOR_CAP), buf.m_130136_(ClientPacketRules.COLOR_CAP),
                buf.m_130136_(ClientPacketRules.COLOR_CAP), buf.m_130136_(ClientPacketRules.COLOR_CAP)),
                buf.readBoolean());
    }

    /**
     * Turns null into an empty string so the string writes in encode always get a value.
     */
    private static String text(String s) {
        return s == null ? "" : s;
    }

    public static void handle(StatsSyncC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            var player = ctx.get().getSender();
            if (player == null) return;
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            // A player without stats data gets no appearance change.
            if (data == null) return;
            Character character = data.getCharacter();
            // Once the character exists, only an active Re-Customize wish or a Popo in reach lets
            // the appearance change, as for the hair studio.
            long now = System.currentTimeMillis();
            // Before the character is created, this gate does not apply, so the first
            // customisation only has to pass the race check below; afterwards both the wish and
            // the Popo check must fail for the packet to be refused.
            if (data.getStatus().isHasCreatedCharacter()
                    && !ReCustomizeToken.active(data.getDragonWishState(), now)
                    && !ServerAppearanceRules.popoHaircutInRange(player)) {
                // Refused before any field is touched, so the Character keeps its old appearance.
                AppearanceIngress.reject(player, "StatsSyncC2S", "appearance change without Popo in reach / wish");
                return;
            }
            // Null means every value fits the race's rules; any other string is the reason, which
            // is passed on unchanged to reject.
            String problem = ClientPacketRules.appearanceProblem(msg.appearance,
                    ServerAppearanceRules.forRace(character.getRaceName()));
            if (problem != null) {
                AppearanceIngress.reject(player, "StatsSyncC2S", problem);
                return;
            }
            ClientPacketRules.Appearance a = msg.appearance;
            // Every field is replaced at once, and only after both checks have passed, so a
            // refused packet never leaves a half-applied appearance.
            character.setHairId(a.hairId());
            character.setBodyType(a.bodyType());
            character.setEyesType(a.eyesType());
            character.setFaceStyle(a.faceStyle());
            character.setNoseType(a.noseType());
            character.setMouthType(a.mouthType());
            character.setTattooType(a.tattooType());
            character.setBoobScale(a.boobScale());
            character.setActiveHeadBone(a.activeHeadBone());
            character.setHairColor(a.hairColor());
            character.setBodyColor(a.bodyColor());
            character.setBodyColor2(a.bodyColor2());
            character.setBodyColor3(a.bodyColor3());
            character.setEye1Color(a.eye1Color());
            character.setEye2Color(a.eye2Color());
            character.setAuraColor(a.auraColor());
            character.setRenderHairBase(msg.renderHairBase);
            // The change is marked before publishSoon is called; the false argument is passed as
            // is.
            AppearanceIngress.markAppearance(player, false);
            AppearanceIngress.publishSoon(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
