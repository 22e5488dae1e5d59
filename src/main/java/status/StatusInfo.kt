/* Whether a screen's operation is still running; navigation waits while busy. */
package status

data class StatusInfo(val busy: Boolean)
