package com.teltavo.model.task;

/**
 * The task a command runs for; passed through to commands.
 */
public class TaskInstance {
}
