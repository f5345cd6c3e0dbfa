// Stand-in for the Supabase backend's PostgREST tables (part of StubServer): the app's Supabase
// project cannot be reached here, so these in-memory, schemaless tables answer the same
// /rest/v1/<table> requests that supabase-kt's Postgrest plugin sends.
package com.lanrivik.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

/** An error answered in PostgREST's JSON shape (code, details, hint, message). */
internal class PgException(val status: Int, val code: String, message: String, val details: String? = null) :
    Exception(message)

/** Rows of the app's tables; not thread-safe on its own (StubServer calls it under its lock). */
internal class RestTables(private val now: () -> String) {
    /**
     * Columns are not checked against any schema: any key in a body is stored as given, whereas
     * PostgREST refuses a column its table lacks (PGRST204).
     */
    private val tables: Map<String, MutableList<JsonObject>> = TABLES.associateWith { mutableListOf() }

    /** The sequence behind messages' bigint `id`; like Postgres, a failed insert does not give numbers back. */
    private var nextMessageId = 1L

    fun reset() {
        tables.values.forEach { it.clear() }
        nextMessageId = 1L
    }

    fun rows(table: String): List<JsonObject> = tables[table]?.toList().orEmpty()

    fun handle(
        method: String,
        table: String,
        query: List<Pair<String, String>>,
        prefer: List<String>,
        accept: String?,
        body: String,
    ): StubReply = try {
        val rows = tables[table]
            ?: throw PgException(404, "PGRST205", "Could not find the table 'public.$table' in the schema cache")
        val params = query.toMap()
        // Only the keys in RESERVED_PARAMS are read as options. Every other query key is parsed as
        // a filter, including PostgREST's `offset`, and without an eq or gt prefix it gets a 400
        // here. PostgREST pages with `offset` and also accepts operators such as neq, lt, in and
        // is.
        val filters = query.filter { it.first !in RESERVED_PARAMS }.map { (column, value) -> Filter.parse(column, value) }
        val representation = "return=representation" in prefer
        val single = accept?.contains("vnd.pgrst.object") == true
        // Only GET, POST and PATCH are served, so a DELETE gets 405 here, whereas PostgREST
        // deletes the rows the filters match.
        when (method) {
            "GET" -> {
                val matching = sortRows(rows.filter { row -> filters.all { it.matches(row) } }, params["order"])
                val page = params["limit"]?.toIntOrNull()?.let { matching.take(it) } ?: matching
                // Reads carry no Content-Range header here, even with `Prefer: count=exact`,
                // unlike PostgREST, which reports the returned range and, when asked, the total
                // count.
                rowsReply(200, project(page, params["select"]), single)
            }
            "POST" -> {
                val inserted = insert(table, rows, parseJson(body), params, prefer)
                if (representation) rowsReply(201, project(inserted, params["select"]), single) else StubReply(201)
            }
            "PATCH" -> {
                val patch = parseJson(body) as? JsonObject
                    ?: throw PgException(400, "PGRST102", "Empty or invalid json")
                val changed = update(table, rows, filters, normalized(patch))
                if (representation) rowsReply(200, project(changed, params["select"]), single) else StubReply(204)
            }
            else -> throw PgException(405, "PGRST117", "Unsupported HTTP method: $method")
        }
    } catch (e: PgException) {
        StubReply.json(
            e.status,
            buildJsonObject {
                put("code", JsonPrimitive(e.code))
                put("details", e.details?.let(::JsonPrimitive) ?: JsonNull)
                put("hint", JsonNull)
                put("message", JsonPrimitive(e.message))
            },
        )
    }

    /** Plain insert or upsert (`Prefer: resolution=...`, `on_conflict`, default key `id`); all rows or none. */
    private fun insert(
        table: String,
        rows: MutableList<JsonObject>,
        body: JsonElement,
        params: Map<String, String>,
        prefer: List<String>,
    ): List<JsonObject> {
        val items = when (body) {
            is JsonObject -> listOf(body)
            is JsonArray -> body.map { it as? JsonObject ?: throw PgException(400, "PGRST102", "All object keys must match") }
            else -> throw PgException(400, "PGRST102", "Empty or invalid json")
        }
        val columns = params["columns"]?.split(',')?.map { it.trim().trim('"') }
        val missingToNull = "missing=default" !in prefer
        val upsert = prefer.any { it.startsWith("resolution=") }
        val ignoreDuplicates = "resolution=ignore-duplicates" in prefer
        val conflictColumns = params["on_conflict"]?.split(',')?.map { it.trim() } ?: listOf("id")
        val work = rows.toMutableList()
        val out = mutableListOf<JsonObject>()
        for (item in items) {
            // With `columns`, only those keys are written; a key one object lacks is null unless missing=default.
            val given = if (columns == null) item else JsonObject(
                columns.mapNotNull { column -> (item[column] ?: JsonNull.takeIf { missingToNull })?.let { column to it } }.toMap(),
            )
            val obj = normalized(given)
            if (upsert) {
                val index = work.indexOfFirst { row ->
                    conflictColumns.all { column -> !obj[column].isNullish() && sameValue(row[column], obj[column]) }
                }
                if (index >= 0) {
                    if (ignoreDuplicates) continue
                    val merged = JsonObject(work[index] + obj)
                    checkUnique(table, work, merged, index)
                    work[index] = merged
                    out += merged
                    continue
                }
            }
            val row = withDefaults(table, obj)
            checkUnique(table, work, row, -1)
            work += row
            out += row
        }
        rows.clear()
        rows.addAll(work)
        return out
    }

    /** Merges [patch] into each row the filters match; returns the changed rows. */
    private fun update(table: String, rows: MutableList<JsonObject>, filters: List<Filter>, patch: JsonObject): List<JsonObject> {
        val changed = rows.indices.filter { index -> filters.all { it.matches(rows[index]) } }
        val work = rows.toMutableList()
        changed.forEach { index -> work[index] = JsonObject(work[index] + patch) }
        changed.forEach { index -> checkUnique(table, work, work[index], index) }
        rows.clear()
        rows.addAll(work)
        return changed.map { work[it] }
    }

    /** Fills what the database would: the id (uuid text, serial bigint for messages), created_at, updated_at. */
    private fun withDefaults(table: String, obj: JsonObject): JsonObject {
        val row = obj.toMutableMap()
        if (row["id"].isNullish()) {
            row["id"] = when (table) {
                "messages" -> JsonPrimitive(nextMessageId++)
                "profiles" -> throw PgException(
                    400,
                    "23502",
                    "null value in column \"id\" of relation \"profiles\" violates not-null constraint",
                )
                else -> JsonPrimitive(UUID.randomUUID().toString())
            }
        }
        val stamp = JsonPrimitive(now())
        if (row["created_at"].isNullish()) row["created_at"] = stamp
        if (row["updated_at"].isNullish()) row["updated_at"] = stamp
        return JsonObject(row)
    }

    private fun checkUnique(table: String, rows: List<JsonObject>, row: JsonObject, self: Int) {
        for (key in UNIQUE_KEYS[table] ?: listOf(listOf("id"))) {
            if (key.any { row[it].isNullish() }) continue
            val clash = rows.withIndex().any { (index, other) -> index != self && key.all { sameValue(other[it], row[it]) } }
            if (clash) {
                val name = if (key == listOf("id")) "${table}_pkey" else "${table}_${key.joinToString("_")}_key"
                throw PgException(
                    409,
                    "23505",
                    "duplicate key value violates unique constraint \"$name\"",
                    "Key (${key.joinToString(", ")})=(${key.joinToString(", ") { row[it].text() }}) already exists.",
                )
            }
        }
    }

    /** `order=a.asc,b.desc.nullslast`; Postgres puts nulls last ascending and first descending by default. */
    private fun sortRows(rows: List<JsonObject>, order: String?): List<JsonObject> {
        if (order.isNullOrBlank()) return rows
        val comparators = order.split(',').map { term ->
            val parts = term.trim().split('.')
            val column = parts[0]
            val descending = "desc" in parts
            val nullsFirst = if ("nullsfirst" in parts) true else if ("nullslast" in parts) false else descending
            Comparator<JsonObject> { a, b ->
                val x = a[column]?.takeUnless { it is JsonNull }
                val y = b[column]?.takeUnless { it is JsonNull }
                when {
                    x == null && y == null -> 0
                    x == null -> if (nullsFirst) -1 else 1
                    y == null -> if (nullsFirst) 1 else -1
                    else -> compareElements(x, y).let { if (descending) -it else it }
                }
            }
        }
        return rows.sortedWith { a, b -> comparators.asSequence().map { it.compare(a, b) }.firstOrNull { it != 0 } ?: 0 }
    }

    /** `select=*` or a plain column list (`alias:column`, `column::cast`); embedded resources are not supported. */
    private fun project(rows: List<JsonObject>, select: String?): List<JsonObject> {
        if (select == null || select.trim() == "*") return rows
        val items = select.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (items.any { '(' in it }) throw PgException(400, "PGRST100", "Embedded resources are not supported here: $select")
        return rows.map { row ->
            buildJsonObject {
                items.forEach { item ->
                    val plain = item.substringBefore("::")
                    if (plain == "*") {
                        row.forEach { (key, value) -> put(key, value) }
                    } else {
                        val column = plain.substringAfter(':')
                        put(plain.substringBefore(':'), row[column] ?: JsonNull)
                    }
                }
            }
        }
    }

    private fun rowsReply(status: Int, rows: List<JsonObject>, single: Boolean): StubReply {
        if (!single) return StubReply.json(status, JsonArray(rows))
        if (rows.size != 1) {
            throw PgException(
                406,
                "PGRST116",
                "JSON object requested, multiple (or no) rows returned",
                "The result contains ${rows.size} rows",
            )
        }
        return StubReply.json(status, rows[0])
    }

    private fun parseJson(body: String): JsonElement = try {
        kotlinx.serialization.json.Json.parseToJsonElement(body)
    } catch (e: Exception) {
        throw PgException(400, "PGRST102", "Empty or invalid json")
    }

    /** A filter `column=op.operand` (eq, gt). */
    private class Filter(val column: String, val op: String, val operand: String) {
        fun matches(row: JsonObject): Boolean {
            // A comparison with NULL is unknown, which no filter passes.
            val value = row[column]?.takeUnless { it is JsonNull } ?: return false
            val c = compareToOperand(value, operand)
            return if (op == "eq") c == 0 else c > 0
        }

        /** Numbers compare as numbers, everything else as text; `_at` literals are read as timestamps first. */
        private fun compareToOperand(value: JsonElement, operand: String): Int {
            val literal = if (column.endsWith("_at")) normalizeTimestamp(operand) else operand
            if (value is JsonPrimitive && !value.isString) {
                val a = value.content.toBigDecimalOrNull()
                val b = literal.toBigDecimalOrNull()
                if (a != null && b != null) return a.compareTo(b)
            }
            return value.text().compareTo(literal)
        }

        companion object {
            fun parse(column: String, value: String): Filter {
                val op = value.substringBefore('.', "")
                if (op !in OPERATORS) throw PgException(400, "PGRST100", "\"failed to parse filter ($value)\"")
                return Filter(column, op, value.substringAfter('.'))
            }
        }
    }

    companion object {
        val TABLES = listOf("profiles", "chats", "chat_members", "messages", "call_sessions", "call_signals")
        private val RESERVED_PARAMS = setOf("select", "order", "limit", "on_conflict", "columns")
        private val OPERATORS = setOf("eq", "gt")
        private val UNIQUE_KEYS = mapOf("chat_members" to listOf(listOf("id"), listOf("chat_id", "user_id")))

        /** Timestamps as Postgres prints timestamptz through PostgREST, always 6 fraction digits, UTC. */
        private val TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'+00:00'")

        fun formatTimestamp(instant: Instant): String = TIMESTAMP.format(instant.atOffset(ZoneOffset.UTC))

        /** Reads an ISO-like timestamp (offset, `Z` or none = UTC) into [formatTimestamp]'s form; other text stays. */
        fun normalizeTimestamp(text: String): String {
            // A '+' of an offset that came through a query string undecoded turns into a space.
            val iso = text.trim().replace(Regex("^(\\d{4}-\\d{2}-\\d{2}) "), "$1T")
                .replace(Regex(" (\\d{2}:?\\d{2})$"), "+$1")
            val instant = runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()
                ?: runCatching { LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC) }.getOrNull()
                ?: return text
            return formatTimestamp(instant)
        }

        /** `_at` columns hold timestamps: stored in one format, so string order is time order. */
        private fun normalized(obj: JsonObject): JsonObject = JsonObject(
            obj.mapValues { (key, value) ->
                if (key.endsWith("_at") && value is JsonPrimitive && value.isString) JsonPrimitive(normalizeTimestamp(value.content)) else value
            },
        )

        private fun JsonElement?.isNullish() = this == null || this is JsonNull

        private fun JsonElement?.text(): String = when (this) {
            null, JsonNull -> "null"
            is JsonPrimitive -> content
            else -> toString()
        }

        private fun compareElements(a: JsonElement, b: JsonElement): Int {
            if (a is JsonPrimitive && b is JsonPrimitive && !a.isString && !b.isString) {
                val x = a.content.toBigDecimalOrNull()
                val y = b.content.toBigDecimalOrNull()
                if (x != null && y != null) return x.compareTo(y)
            }
            return a.text().compareTo(b.text())
        }

        private fun sameValue(a: JsonElement?, b: JsonElement?): Boolean =
            !a.isNullish() && !b.isNullish() && compareElements(a!!, b!!) == 0 && (a is JsonPrimitive) == (b is JsonPrimitive)
    }
}
