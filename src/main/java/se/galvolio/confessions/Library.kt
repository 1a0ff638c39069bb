/*
 * Lazily builds one shared LibraryInterface behind a double-checked lock, so callers reuse the
 * same native bridge.
 */
package se.galvolio.confessions

object Library {
    private var lib: LibraryInterface? = null

    val instance: LibraryInterface
        get() {
            if (lib == null) {
                synchronized(this) {
                    if (lib == null) {
                        lib = LibraryInterface()
                    }
                }
            }
            return lib!!
        }
}
