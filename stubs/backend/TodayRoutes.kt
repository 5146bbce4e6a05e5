// Part of the backend stand-in (see Backend.kt): the paths of the today area.
package stubs.backend

fun Backend.todayRoutes() {
}
