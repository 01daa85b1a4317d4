/*
 * Provides a shared callback that does nothing when invoked.
 */
package com.fenrino.xprofile.view.fragments

object NoOpAction : () -> Unit {
    override fun invoke() {}
}
