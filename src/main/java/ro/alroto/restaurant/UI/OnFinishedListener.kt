package ro.alroto.restaurant.UI

import ro.alroto.restaurant.APIService.Model.LinesModel

/**
 * Callback interface
 */
fun interface OnFinishedListener {
    fun onSuccess(`object`: String)
    fun onSuccess(`object`: LinesModel) {}
    fun onError(error: String) {}
}
