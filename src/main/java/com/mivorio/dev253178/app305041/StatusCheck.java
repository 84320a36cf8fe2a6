/*
 * Single-method contract reporting whether the implementing object is active.
 */
package com.mivorio.dev253178.app305041;

public interface StatusCheck
{

    public abstract boolean isActive();
	
}
