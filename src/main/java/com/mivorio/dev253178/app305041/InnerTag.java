package com.mivorio.dev253178.app305041;

@SuppressWarnings("UnusedDeclaration")
final public class InnerTag {
    private InnerTag() { }

    InnerTag(byte ignored) {
        this();
    }
}
