// Part of the backend stand-in (see Backend.kt): the paths of the user area.
package stubs.backend

fun Backend.userRoutes() {
}
