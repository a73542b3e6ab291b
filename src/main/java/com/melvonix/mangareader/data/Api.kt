/*
 * Appends path to the saved base URL, or to a built-in local default.
 */
package com.melvonix.mangareader.data

import android.content.Context
import java.net.URL

fun apiUrl(context: Context, path: String) = URL(
    context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString("api_url", "http://localhost:8080/") + path
)
