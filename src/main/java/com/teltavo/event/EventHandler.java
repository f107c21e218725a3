package com.teltavo.event;

import org.apache.log4j.Logger;

/**
 * Hands events on; this plain form writes each one to the log.
 */
public class EventHandler<T> {

	private static final Logger LOG = Logger.getLogger(EventHandler.class);

	public void broadcastEvent(Event<T> event) {
		LOG.info(event.getMessage());
	}
}
