package com.evlavo.mfstream

import android.content.Context

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

import java.util.Locale

/**
 * In-app language. A compat `LocaleList`; the empty list means
 * "follow the system". The CHOSEN bit lets a default language be adopted
 * until the user picks one themselves.
 */
object MfLocale {
    private const val PREFS = "mf_locale"
    private const val CHOSEN = "chosen"
    const val SYSTEM = ""

    /** "" = follow system · "en" · "da" */
    val CHOICES = listOf(SYSTEM, "en", "da")

    fun current(): String =
        AppCompatDelegate.getApplicationLocales().let {
            if (it.isEmpty) "" else it[0]?.language ?: ""
        }

    fun chosen(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(CHOSEN, false)

    fun set(ctx: Context, code: String) {
        if (code !in CHOICES) return
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(CHOSEN, true).apply()
        AppCompatDelegate.setApplicationLocales(
            if (code == SYSTEM) LocaleListCompat.getEmptyLocaleList() else LocaleListCompat.forLanguageTags(code),
        )
    }

    /** Adopt a default language — no-op if the user already chose. */
    fun adopt(ctx: Context, code: String?) {
        if (code.isNullOrBlank() || code !in CHOICES || code == SYSTEM) return
        if (chosen(ctx) || current() == code) return
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(code))
    }

    /** The concrete UI language for API params (system → device). */
    fun apiCode(): String {
        val c = current().ifBlank { Locale.getDefault().language }
        return if (c.lowercase(Locale.ROOT) == "da") "da" else "en"
    }

    fun label(ctx: Context, code: String): String = when (code) {
        "en" -> ctx.getString(R.string.lang_english)
        "da" -> ctx.getString(R.string.lang_danish)
        else -> ctx.getString(R.string.lang_system)
    }
}
