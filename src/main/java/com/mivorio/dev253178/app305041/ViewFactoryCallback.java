package com.mivorio.dev253178.app305041;

/**
 * Stand-in for the outside ad service's callback given to ViewFactory.shouldAttach; that service
 * can't be had here and nothing calls back.
 */
public interface ViewFactoryCallback {
}
