/*
 * Empty, final subclass of BaseAdView that adds no behaviour of its own.
 */
package com.mivorio.dev253178.app305041;

@SuppressWarnings("UnusedDeclaration")
public final class AdStub extends BaseAdView {
}
