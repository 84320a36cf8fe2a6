/*
 * Narrows ServiceBinder so that only a SoundboardService can be handed to bound clients.
 */
package com.mivorio.dev253178.app305041;

/** The soundboard service's binder. */
public class SoundboardServiceBinder extends ServiceBinder {
    public SoundboardServiceBinder(SoundboardService service) {
        super(service);
    }
}
