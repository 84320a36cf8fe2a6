/*
 * Holds one shared ForwardingTag, created when this holder class is initialized.
 */
package com.mivorio.dev253178.app305041;

final class ForwardingTagHolder {
    public static final ForwardingTag INSTANCE = new ForwardingTag((byte) 0);
}
