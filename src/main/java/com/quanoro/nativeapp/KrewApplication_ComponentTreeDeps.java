/*
 * An empty class with no members, fields or behavior of its own.
 */
package com.quanoro.nativeapp;

public final class KrewApplication_ComponentTreeDeps {
}
