/*
 * A single-method callback for a result, with an optional failure hook that does nothing by
 * default.
 */
package ro.alroto.restaurant

fun interface ECMCallback<in T : Any?> {
    fun onSuccess(result: T)
    fun onFailure(e: Exception) {}
}
