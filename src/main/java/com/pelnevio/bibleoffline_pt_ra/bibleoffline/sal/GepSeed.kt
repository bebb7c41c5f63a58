package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.Context
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import java.io.InputStreamReader

/**
 * Sample SAL course (asset gep_seed.json: two lessons with their questions, a teacher "prof-1" and
 * a student "aluno-1"), written under gep/ of the course database. The real course lives on a
 * server; tests and a local run seed the in-memory stand-in with this.
 */
object GepSeed {
    const val DATABASE_URL = "https://gep-database.example/"
    const val ASSET = "gep_seed.json"

    fun seed(context: Context) {
        val tree = context.assets.open(ASSET).use { Gson().fromJson(InputStreamReader(it, Charsets.UTF_8), Map::class.java) }
        @Suppress("UNCHECKED_CAST")
        FirebaseDatabase.getInstance(DATABASE_URL).getReference("").updateChildren(tree as Map<String, Any>)
    }
}
