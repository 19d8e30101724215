/*
 * Declares an empty final class that holds no fields or methods.
 */
package com.ning.kadian;

public final class DiscoverPlugin$$ExternalSyntheticBackportWithForwarding0 {
}
