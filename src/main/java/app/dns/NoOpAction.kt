/*
 * Does nothing when invoked; refreshHost uses it as its default asyncAction.
 */
package app.dns

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
