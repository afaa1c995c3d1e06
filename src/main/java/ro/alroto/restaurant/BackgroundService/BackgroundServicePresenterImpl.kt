/*
 * Checks for new orders on behalf of a background view, using the restaurants stored in shared
 * preferences. onResume keeps only the restaurants marked successful and passes their ecmKey
 * values to the interactor. The interactor reports back through onSuccess or onError. Successful
 * results with at least one order go to the view. When the interactor asks for a restart, onResume
 * runs again and re-reads the stored list.
 */
package ro.alroto.restaurant.BackgroundService

import ro.alroto.restaurant.APIService.Model.NewOrdersResponseModel
import ro.alroto.restaurant.Helper.SharedPreferencesHelper.INSTANCE as SharedPreferencesHelper

class BackgroundServicePresenterImpl(private var mainView: BackgroundServiceView?):
    BackgroundServicePresenter, NewOrdersInteractor.OnFinishedListener {

    private var interactor: NewOrdersInteractor? = NewOrdersInteractorImpl()

    override fun onResume() {
        // A null stored list and a list with no successful restaurant both leave the subscription
        // as it is.
        val restaurants = SharedPreferencesHelper.getRestaurants()?.filter { it.isSuccess }?.map { it.ecmKey }
        if (!restaurants.isNullOrEmpty()){
            // Any earlier subscription is stopped before a new check starts on the same
            // interactor.
            interactor?.stopSubscription()
            interactor?.checkMultipleNewOrders(restaurants, this)
        }
    }

    override fun onDestroy() {
        // After this line, every mainView?. call in the listener methods does nothing.
        mainView = null
        interactor?.stopSubscription()
        interactor = null
    }

/** listener **/
    override fun onError(message: String?) {
        mainView?.showError(message)
    }

    override fun onSuccess(list: List<NewOrdersResponseModel?>?, shouldRestart: Boolean) {

        // Null entries, failed responses and responses with zero orders are dropped, so the view
        // only gets a non-empty list.
        val filteredList = list?.filterNotNull()?.filter { it.isSuccess && it.ordersCount > 0 }
        if (!filteredList.isNullOrEmpty()) {
            mainView?.newOrders(filteredList)
        }

        if (shouldRestart) {
            onResume()
        }
    }

}
