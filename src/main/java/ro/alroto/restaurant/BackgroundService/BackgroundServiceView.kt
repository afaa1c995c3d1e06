/*
 * Receives what a background order check reports: an error message, or the responses that have
 * pending orders.
 */
package ro.alroto.restaurant.BackgroundService

import ro.alroto.restaurant.APIService.Model.NewOrdersResponseModel

interface BackgroundServiceView {

    /**
     * Show error
     */
    fun showError(message: String?)

    fun newOrders(list: List<NewOrdersResponseModel>)

}
