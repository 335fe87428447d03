package cl.solrotec.isci.transportinspector.database.room

import android.content.Context

/**
 * Base class that keeps a context for its subclasses.
 */
abstract class ContextHolder(val context: Context)
