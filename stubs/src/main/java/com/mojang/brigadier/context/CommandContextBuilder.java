// Stand-in for the command library (Brigadier): a command context while the line is being parsed.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
	private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
	private final CommandNode<S> rootNode;
	private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
	private final CommandDispatcher<S> dispatcher;
	private S source;
	private Command<S> command;
	private CommandContextBuilder<S> child;
	private StringRange range;
	private RedirectModifier<S> modifier;
	private boolean forks;

	public CommandContextBuilder(CommandDispatcher<S> dispatcher, S source, CommandNode<S> rootNode, int start) {
		this.rootNode = rootNode;
		this.dispatcher = dispatcher;
		this.source = source;
		this.range = StringRange.at(start);
	}

	public S getSource() {
		return source;
	}

	public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
		arguments.put(name, argument);
		return this;
	}

	public CommandContextBuilder<S> withCommand(Command<S> newCommand) {
		this.command = newCommand;
		return this;
	}

	public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange nodeRange) {
		nodes.add(new ParsedCommandNode<>(node, nodeRange));
		this.range = StringRange.encompassing(range, nodeRange);
		this.modifier = node.getRedirectModifier();
		this.forks = node.isFork();
		return this;
	}

	public CommandContextBuilder<S> copy() {
		CommandContextBuilder<S> copy = new CommandContextBuilder<>(dispatcher, source, rootNode, range.getStart());
		copy.command = command;
		copy.arguments.putAll(arguments);
		copy.nodes.addAll(nodes);
		copy.child = child;
		copy.range = range;
		copy.forks = forks;
		copy.modifier = modifier;
		return copy;
	}

	public CommandContextBuilder<S> withChild(CommandContextBuilder<S> newChild) {
		this.child = newChild;
		return this;
	}

	public List<ParsedCommandNode<S>> getNodes() {
		return nodes;
	}

	public StringRange getRange() {
		return range;
	}

	public CommandContext<S> build(String input) {
		return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command, rootNode, new ArrayList<>(nodes), range,
				child == null ? null : child.build(input), modifier, forks);
	}
}
