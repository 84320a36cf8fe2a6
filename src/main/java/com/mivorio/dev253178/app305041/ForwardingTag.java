/*
 * Stateless marker type; code in this package creates it through the byte constructor, which
 * delegates to the private one.
 */
package com.mivorio.dev253178.app305041;

@SuppressWarnings("UnusedDeclaration")
final public class ForwardingTag {
    private ForwardingTag() { }

    ForwardingTag(byte ignored) {
        this();
    }
}
