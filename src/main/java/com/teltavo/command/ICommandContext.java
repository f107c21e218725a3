package com.teltavo.command;

/**
 * Context handed in by whoever runs a command.
 */
public interface ICommandContext<T> {
}
