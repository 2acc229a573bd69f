package app.common

/**
 * Marks a class whose instances are owned and closed by the client, not by the caller.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
annotation class Managed
