package com.teltavo.command;

/**
 * Marker for the parameters of a command.
 */
public interface ICommandParameters {
}
