/*
 * Stand-in for Fabric's Kit (io.fabric.sdk.android), which no registry serves: the type of what
 * Fabric.with starts. Only what the app calls.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
