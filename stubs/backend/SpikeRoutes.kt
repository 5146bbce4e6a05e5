// Part of the backend stand-in (see Backend.kt): the paths of the spike area.
package stubs.backend

fun Backend.spikeRoutes() {
}
