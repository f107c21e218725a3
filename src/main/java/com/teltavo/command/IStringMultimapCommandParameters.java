package com.teltavo.command;

import com.google.common.collect.Multimap;

/**
 * Command parameters that can be read from and written to a string multimap.
 */
public interface IStringMultimapCommandParameters extends ICommandParameters {

	IStringMultimapCommandParameters fromStringMultimap(Multimap<String, String> map, IStringMultimapCommandParameters params);

	Multimap<String, String> toStringMultimap();
}
