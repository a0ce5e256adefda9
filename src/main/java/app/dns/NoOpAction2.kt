/*
 * A function object whose invoke takes no arguments and does nothing.
 */
package app.dns

internal object NoOpAction2 : () -> Unit {
    override fun invoke() {
    }
}
