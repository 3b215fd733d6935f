/*
 * Sends the stored crash dump through the mediator, deletes it, and only then installs the given
 * default uncaught exception handler, so earlier dumps go out before new ones can be written.
 */
package com.tm.monitoring;

/*
 * Submits and removes a pending dump, then installs the given uncaught exception handler.
 */
class DumpSubmitTask implements Runnable {
	final TMCoreMediator mediator;

	private final TMExceptionHandler handler;

	DumpSubmitTask(final TMCoreMediator mediator, final TMExceptionHandler handler) {
		this.mediator = mediator;
		this.handler = handler;
	}

	@Override
	public void run() {
		mediator.submitDump();
		mediator.removeDump();
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}
}
