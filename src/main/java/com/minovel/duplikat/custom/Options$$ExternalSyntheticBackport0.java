/*
 * Declares an empty final class with no members.
 */
package com.minovel.duplikat.custom;

public final class Options$$ExternalSyntheticBackport0 {
}
