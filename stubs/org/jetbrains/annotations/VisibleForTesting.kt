// Stand-in for the annotations library (not its code): only the annotation this plug-in uses.
package org.jetbrains.annotations

/**
 * Marks a member that is visible wider than it needs to be, for tests.
 */
annotation class VisibleForTesting
