// Part of the backend stand-in (see Backend.kt), for the backend that cannot be had: the paths of
// the today buy list, answered from seed/today.json ("config" and "buy"). The app filters the
// entries itself, so the list is answered whole.
package stubs.backend

fun Backend.todayRoutes() {
    route("GET", "/calendar/today/buy/config") { seed["today"]!!.asJsonObject["config"] }
    route("GET", "/calendar/today/buy") { seed["today"]!!.asJsonObject["buy"] }
}
