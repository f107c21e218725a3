/*
 * A named tree node whose children are set in argument order at construction; it is a leaf exactly
 * when its child list is empty, and it prints as its name.
 */
package com.teltavo.model.classification;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a classification scheme; a node without children is a leaf.
 */
public class ClassificationNode {

	private final String name;
	private final List<ClassificationNode> children = new ArrayList<ClassificationNode>();

	public ClassificationNode(String name, ClassificationNode... children) {
		this.name = name;
		for (ClassificationNode child : children) {
			this.children.add(child);
		}
	}

	public String getName() {
		return name;
	}

	public List<ClassificationNode> getChildren() {
		// This is the internal list itself, so adding to it turns a leaf into an inner node.
		return children;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	@Override
	public String toString() {
		return name;
	}
}
