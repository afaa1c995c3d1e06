/*
 * Contract for checking several account keys for new orders in one call, reporting results or an
 * error to a listener, and for cancelling that subscription.
 */
package ro.alroto.restaurant.BackgroundService;

import java.util.List;

import ro.alroto.restaurant.APIService.Model.NewOrdersResponseModel;

public interface NewOrdersInteractor {

    interface OnFinishedListener {
        void onSuccess(List<NewOrdersResponseModel> newOrders, boolean shouldRestart);
        void onError(String message);
    }

    void checkMultipleNewOrders(List<String> ecmKeys, OnFinishedListener onFinishedListener);
    void stopSubscription();
}
