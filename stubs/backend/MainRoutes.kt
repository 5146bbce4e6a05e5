// Part of the backend stand-in (see Backend.kt): the paths of the main area.
package stubs.backend

fun Backend.mainRoutes() {
}
