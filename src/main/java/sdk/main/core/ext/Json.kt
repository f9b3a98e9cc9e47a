package sdk.main.core.ext

import com.google.gson.Gson
import java.lang.reflect.Type

private val gson = Gson()

/** Parses [json] into [clazz]; an empty string gives null. */
fun <T> fromJson(json: String, clazz: Class<T>): T? =
    if (json.isEmpty()) null else gson.fromJson(json, clazz)

/** Parses [json] into [type]; an empty string gives null. */
fun <T> fromJson(json: String, type: Type): T? =
    if (json.isEmpty()) null else gson.fromJson<T>(json, type)

/** This object as JSON. */
fun Any.getJson(): String = gson.toJson(this)
