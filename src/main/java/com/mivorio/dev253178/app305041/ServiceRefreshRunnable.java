/*
 * Refreshes the host through its refresher, calling refreshList first and then refreshStatus.
 */
package com.mivorio.dev253178.app305041;

final class ServiceRefreshRunnable implements Runnable 
{
	final RefreshHost service;
	

	ServiceRefreshRunnable(RefreshHost self)
	{
		service = self;
	}
	

	@Override public final void run() {
		service.refresher.refreshList();
		service.refresher.refreshStatus();
	}
}
