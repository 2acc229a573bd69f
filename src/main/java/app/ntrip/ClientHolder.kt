/*
 * Holds one shared NtripClient reference, null until a caller assigns it.
 */
package app.ntrip

object ClientHolder {

    var client: NtripClient? = null
}
