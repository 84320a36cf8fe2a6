/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivorio.dev253178.app305041;

final class RadioSwitchMaps4 {
}
