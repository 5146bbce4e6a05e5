/*
 * The single event type posted on the bus; the code picks the meaning, and data may be null.
 */
package com.example.tanhuos.utils

class EventMessage(val code: Int, val data: Any?)
