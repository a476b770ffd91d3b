/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.adjust.sdk.sig;

public final class SyntheticBackportForwarding {
}
