/*
 * Declares an empty final class with no members, so nothing in it runs.
 */
package com.mivorio.dev253178.app305041;

final class EnumSwitchMaps {}
