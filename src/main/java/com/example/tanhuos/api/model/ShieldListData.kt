/*
 * Wraps a result array whose entries stay as untyped JSON objects.
 */
package com.example.tanhuos.api.model

import com.google.gson.JsonObject

data class ShieldListData(val result: List<JsonObject>)
