/*
 * Callback with a required string onSuccess; the lines and error overloads default to no-ops.
 */
package ro.alroto.restaurant.UI

import ro.alroto.restaurant.APIService.Model.LinesModel

/**
 * Callback interface
 */
fun interface OnFinishedListener {
    fun onSuccess(result: String)
    fun onSuccess(lines: LinesModel) {}
    fun onError(error: String) {}
}
