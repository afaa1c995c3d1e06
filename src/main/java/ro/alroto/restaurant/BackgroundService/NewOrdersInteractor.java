package ro.alroto.restaurant.BackgroundService;

import java.util.List;

import ro.alroto.restaurant.APIService.Model.NewOrdersResponseModel;

public interface NewOrdersInteractor {

    interface OnFinishedListener {
        void onSuccess(List<NewOrdersResponseModel> newOrdersArray, boolean forceCheck);
        void onError(String message);
    }

    /**
     * Results arrive only through the listener; stopSubscription ends the running request.
     */
    void checkMultipleNewOrders(List<String> ecmKeysList, OnFinishedListener onFinishedListener);
    void stopSubscription();
}
