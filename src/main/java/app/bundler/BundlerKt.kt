package app.bundler

import android.os.Bundle

/**
 * Nullable receiver so a null saved-state bundle applies defaults.
 */
fun Bundle?.restoreFields(obj: Any, prefix: String? = null) {
    Bundler.restoreFields(this, obj, prefix)
}

/**
 * Prefix must match the one later passed to restoreFields.
 */
fun Bundle.putFields(obj: Any, prefix: String? = null) {
    Bundler.saveFields(this, obj, prefix)
}
