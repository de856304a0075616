package com.brivirix.hd3.api.graph.model

import com.brivirix.hd3.domain.debug.NPDebug

import org.json.JSONObject

data class AccountSyncKey(
    var mailSyncKey: String,
    var calendarSyncKey: String,
    var contactSyncKey: String,
    var todoSyncKey: String
) {
    companion object {
        fun from(value: String?): AccountSyncKey {
            // Null, blank or "0" input gives all-empty keys; any other text must be valid JSON or
            // JSONObject throws, and a missing name yields "" from optString.
            return if (value != null && value.isNotBlank() && value != "0") {
                val root = JSONObject(value)
                val mailSyncKey = root.optString("mail") ?: ""
                val calendarSyncKey = root.optString("calendar") ?: ""
                val contactsSyncKey = root.optString("contacts") ?: ""
                val todoSyncKey = root.optString("todo") ?: ""
                AccountSyncKey(mailSyncKey, calendarSyncKey, contactsSyncKey, todoSyncKey)
            } else {
                AccountSyncKey("", "", "", "")
            }
        }
    }

    fun isInit(kind: Int): Boolean {
        val key = when(kind) {
            1 -> mailSyncKey
            2 -> calendarSyncKey
            3 -> contactSyncKey
            4 -> todoSyncKey
            else -> throw NPDebug.shouldNotBeHere()
        }
        return key.isBlank() || key == "0"
    }

    fun toJson(): String {
        val root = JSONObject()
        root.put("mail", mailSyncKey)
        root.put("calendar", calendarSyncKey)
        root.put("contacts", contactSyncKey)
        root.put("todo", todoSyncKey)
        return root.toString()
    }
}
