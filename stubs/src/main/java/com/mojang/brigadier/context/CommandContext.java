// Stand-in for the command library (Brigadier): a parsed command ready to run: its source, arguments and nodes.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

/**
 * Unlike Brigadier's context, this one has no getters for the input, root node, node list or last
 * child; input and rootNode are stored but never read here.
 */
public class CommandContext<S> {
	private static final Map<Class<?>, Class<?>> BOXES = Map.of(
			boolean.class, Boolean.class, byte.class, Byte.class, short.class, Short.class, char.class, Character.class,
			int.class, Integer.class, long.class, Long.class, float.class, Float.class, double.class, Double.class);

	private final S source;
	private final String input;
	private final Command<S> command;
	private final Map<String, ParsedArgument<S, ?>> arguments;
	private final CommandNode<S> rootNode;
	private final List<ParsedCommandNode<S>> nodes;
	private final StringRange range;
	private final CommandContext<S> child;
	private final RedirectModifier<S> modifier;
	private final boolean forks;

	public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command,
			CommandNode<S> rootNode, List<ParsedCommandNode<S>> nodes, StringRange range, CommandContext<S> child,
			RedirectModifier<S> modifier, boolean forks) {
		this.source = source;
		this.input = input;
		this.arguments = arguments;
		this.command = command;
		this.rootNode = rootNode;
		this.nodes = nodes;
		this.range = range;
		this.child = child;
		this.modifier = modifier;
		this.forks = forks;
	}

	public CommandContext<S> copyFor(S newSource) {
		if (newSource == source) return this;
		return new CommandContext<>(newSource, input, arguments, command, rootNode, nodes, range, child, modifier, forks);
	}

	public CommandContext<S> getChild() {
		return child;
	}

	public Command<S> getCommand() {
		return command;
	}

	public S getSource() {
		return source;
	}

	/** The value parsed for argument {@code name}; fails when there is none or it is not a {@code clazz}. */
	@SuppressWarnings("unchecked")
	public <V> V getArgument(String name, Class<V> clazz) {
		ParsedArgument<S, ?> argument = arguments.get(name);
		if (argument == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
		Object result = argument.getResult();
		Class<?> boxed = BOXES.getOrDefault(clazz, clazz);
		if (boxed.isAssignableFrom(result.getClass())) return (V) result;
		throw new IllegalArgumentException("Argument '" + name + "' is defined as " + result.getClass().getSimpleName() + ", not " + clazz);
	}

	public RedirectModifier<S> getRedirectModifier() {
		return modifier;
	}

	public StringRange getRange() {
		return range;
	}

	public boolean hasNodes() {
		return !nodes.isEmpty();
	}

	public boolean isForked() {
		return forks;
	}
}
