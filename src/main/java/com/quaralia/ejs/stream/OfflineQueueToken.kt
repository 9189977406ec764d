/*
 * Gson type token used to deserialize the persisted offline request queue.
 */
package com.quaralia.ejs.stream

import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import java.util.Queue

class OfflineQueueToken : TypeToken<Queue<JSONObject>>() {}
