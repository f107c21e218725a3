/*
 * Walks ClassificationNode trees recursively: one search returns the first node with a given name
 * in pre-order, and the other collects a scheme's leaves from left to right.
 */
package com.teltavo.model.classification;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches over classification trees.
 */
public final class ClassificationUtils {

	private ClassificationUtils() {
	}

	/**
	 * Depth-first; null when no node below root, root included, has the name.
	 */
	public static ClassificationNode getClassificationNodeByName(String name, ClassificationNode root) {
		if (root.getName().equals(name)) {
			return root;
		}
		for (ClassificationNode child : root.getChildren()) {
			ClassificationNode found = getClassificationNodeByName(name, child);
			// With duplicate names the first hit wins, so a parent beats its children and an
			// earlier sibling's subtree beats a later one.
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static List<ClassificationNode> getAllLeafNodes(ClassificationScheme scheme) {
		List<ClassificationNode> leaves = new ArrayList<ClassificationNode>();
		addLeaves(scheme.getRoot(), leaves);
		return leaves;
	}

	private static void addLeaves(ClassificationNode node, List<ClassificationNode> leaves) {
		// A childless root is itself a leaf, so it comes back as the only element; for
		// root(Style(Size, Value)) the list is [Size, Value].
		if (node.isLeaf()) {
			leaves.add(node);
		} else {
			for (ClassificationNode child : node.getChildren()) {
				addLeaves(child, leaves);
			}
		}
	}
}
