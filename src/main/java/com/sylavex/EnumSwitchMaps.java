/*
 * Declares an empty final class with no fields or methods.
 */
package com.sylavex;

public final class EnumSwitchMaps {
}
