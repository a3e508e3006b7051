// Stand-in for the command library (Brigadier): a node matched while parsing, with the range it matched.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public class ParsedCommandNode<S> {
	private final CommandNode<S> node;
	private final StringRange range;

	public ParsedCommandNode(CommandNode<S> node, StringRange range) {
		this.node = node;
		this.range = range;
	}

	public StringRange getRange() {
		return range;
	}

	@Override
	public String toString() {
		return node + "@" + range;
	}
}
