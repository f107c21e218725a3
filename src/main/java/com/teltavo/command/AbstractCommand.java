/*
 * Base for commands: execute runs validateAbstract and then executeAbstract on the same context
 * and always returns null, and process only delegates to execute. Cancellation is a volatile flag
 * that cancel sets and isCancelled reads, so one thread can request it while another runs the
 * command. Each instance gets its own EventHandler and EventFactory in protected fields that
 * subclasses use to report.
 */
package com.teltavo.command;

import com.teltavo.event.EventFactory;
import com.teltavo.event.EventHandler;
import com.teltavo.model.task.TaskInstance;

/**
 * A command that validates its context and then executes; it can be cancelled, and it reports
 * through its event handler.
 */
public abstract class AbstractCommand<T> {

	protected EventHandler<T> eventHandler;
	protected EventFactory<T> eventFactory;

	private final String id;
	private final TaskInstance taskInstance;
	private final ICommandParameters parameters;
	private volatile boolean cancelled;

	public AbstractCommand(String id, TaskInstance taskInstance) {
		this(id, taskInstance, null);
	}

	public AbstractCommand(String id, TaskInstance taskInstance, ICommandParameters parameters) {
		this.id = id;
		this.taskInstance = taskInstance;
		this.parameters = parameters;
		this.eventHandler = new EventHandler<T>();
		this.eventFactory = new EventFactory<T>();
	}

	public T execute(ICommandContext<T> context) {
		validateAbstract(context);
		executeAbstract(context);
		return null;
	}

	public void process(ICommandContext<T> context) {
		execute(context);
	}

	protected abstract boolean executeAbstract(ICommandContext<T> context);

	protected abstract void validateAbstract(ICommandContext<T> context);

	/**
	 * Only sets the flag; nothing here interrupts an executeAbstract that is already running.
	 */
	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public String toString() {
		return id;
	}
}
