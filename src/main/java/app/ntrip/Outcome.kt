/*
 * A closed set of three singleton outcomes, so a `when` needs no else.
 */
package app.ntrip

sealed class Outcome {
    object Success : Outcome()
    object Pending : Outcome()
    object Failure : Outcome()
}
