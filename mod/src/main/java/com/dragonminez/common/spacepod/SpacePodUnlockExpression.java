package com.dragonminez.common.spacepod;

import com.dragonminez.common.quest.QuestUnlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * When a space-pod destination is open to a player. Written in destination files as text:
 * <pre>
 *   always                          open to everyone
 *   quest(buu_saga:23)              the player completed that quest
 *   campaign(gt_otherworld)         the player completed that campaign route
 *   rule(OTHERWORLD_ENABLED)        a server rule holds
 *   a &amp; b, a | b, !a, (a)           all of, any of, not
 * </pre>
 * {@code &} binds tighter than {@code |}.
 */
public sealed interface SpacePodUnlockExpression {

    /** Server rules a destination can depend on. */
    enum Rule {
        /** The server has the otherworld dimension. */
        OTHERWORLD_ENABLED
    }

    /** What an expression is evaluated against. */
    interface Context {
        boolean questCompleted(String questId);

        boolean campaignRouteCompleted(String campaign);

        boolean rule(Rule rule);
    }

    boolean evaluate(Context context);

    /** Whether the destination is open to {@code player}. */
    default boolean test(ServerPlayer player) {
        return player != null && evaluate(context(player));
    }

    /** Open to everyone. */
    record Always() implements SpacePodUnlockExpression {
        public boolean evaluate(Context context) { return true; }
    }

    record QuestCompleted(String questId) implements SpacePodUnlockExpression {
        public boolean evaluate(Context context) { return context.questCompleted(questId); }
    }

    record CampaignRoute(String campaign) implements SpacePodUnlockExpression {
        public boolean evaluate(Context context) { return context.campaignRouteCompleted(campaign); }
    }

    record Primitive(Rule rule) implements SpacePodUnlockExpression {
        public boolean evaluate(Context context) { return context.rule(rule); }
    }

    record And(List<SpacePodUnlockExpression> children) implements SpacePodUnlockExpression {
        public boolean evaluate(Context context) { return children.stream().allMatch(c -> c.evaluate(context)); }
    }

    record Or(List<SpacePodUnlockExpression> children) implements SpacePodUnlockExpression {
        public boolean evaluate(Context context) { return children.stream().anyMatch(c -> c.evaluate(context)); }
    }

    record Not(SpacePodUnlockExpression child) implements SpacePodUnlockExpression {
        public boolean evaluate(Context context) { return !child.evaluate(context); }
    }

    /** The context of a player on its server: quests from its stats, rules from the server. */
    static Context context(ServerPlayer player) {
        return new Context() {
            public boolean questCompleted(String questId) { return QuestUnlocks.isCompleted(player, questId); }

            // A campaign route is a quest line; it counts once its quest of the same name is done.
            public boolean campaignRouteCompleted(String campaign) { return QuestUnlocks.isCompleted(player, campaign); }

            public boolean rule(Rule rule) {
                return switch (rule) {
                    case OTHERWORLD_ENABLED -> player.f_8924_ != null && player.f_8924_.m_129880_(ResourceKey.m_135785_(
                            Registries.f_256858_, new ResourceLocation("dragonminez", "otherworld"))) != null;
                };
            }
        };
    }

    /** Reads an expression from its text form; a blank text is {@link Always}. */
    static SpacePodUnlockExpression parse(String text) {
        if (text == null || text.isBlank()) return new Always();
        Parser parser = new Parser(text);
        SpacePodUnlockExpression expression = parser.or();
        parser.skipSpaces();
        if (parser.pos != text.length()) throw parser.error("unexpected '" + text.charAt(parser.pos) + "'");
        return expression;
    }

    /** Recursive-descent reader of the text form. */
    final class Parser {
        private final String text;
        private int pos;

        private Parser(String text) {
            this.text = text;
        }

        private SpacePodUnlockExpression or() {
            List<SpacePodUnlockExpression> parts = new ArrayList<>(List.of(and()));
            while (take('|')) parts.add(and());
            return parts.size() == 1 ? parts.get(0) : new Or(List.copyOf(parts));
        }

        private SpacePodUnlockExpression and() {
            List<SpacePodUnlockExpression> parts = new ArrayList<>(List.of(unary()));
            while (take('&')) parts.add(unary());
            return parts.size() == 1 ? parts.get(0) : new And(List.copyOf(parts));
        }

        private SpacePodUnlockExpression unary() {
            if (take('!')) return new Not(unary());
            if (take('(')) {
                SpacePodUnlockExpression inner = or();
                if (!take(')')) throw error("missing ')'");
                return inner;
            }
            String word = word();
            if (word.equalsIgnoreCase("always") || word.equalsIgnoreCase("true")) return new Always();
            if (!take('(')) throw error("expected '(' after " + word);
            int close = text.indexOf(')', pos);
            if (close < 0) throw error("missing ')'");
            String argument = text.substring(pos, close).trim();
            pos = close + 1;
            if (argument.isEmpty()) throw error("empty argument of " + word);
            return switch (word.toLowerCase(Locale.ROOT)) {
                case "quest" -> new QuestCompleted(argument);
                case "campaign" -> new CampaignRoute(argument);
                case "rule" -> new Primitive(Rule.valueOf(argument.toUpperCase(Locale.ROOT)));
                default -> throw error("unknown condition " + word);
            };
        }

        private String word() {
            skipSpaces();
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) pos++;
            if (start == pos) throw error("expected a condition");
            return text.substring(start, pos);
        }

        private boolean take(char c) {
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("unlock expression '" + text + "' at " + pos + ": " + message);
        }
    }
}
