package com.drameria.acase.preferences

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.preference.PrefViewFactory
import app.preference.Preference
import app.preference.PreferenceAdapter

/** Puts a settings list on recyclerView: rows made by factory, changes handed to listener. */
fun bindPreferenceAdapter(
    recyclerView: RecyclerView,
    factory: PrefViewFactory,
    listener: Preference.PreferenceChangeListener?
): PreferenceAdapter {
    val adapter = PreferenceAdapter(factory, listener)
    recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
    recyclerView.adapter = adapter
    return adapter
}
