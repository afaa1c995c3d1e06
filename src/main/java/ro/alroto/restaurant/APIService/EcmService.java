/*
 * Declares the Retrofit calls to the restaurant API: each sends a multipart POST and returns an
 * RxJava Observable that performs the request on subscription.
 */
package ro.alroto.restaurant.APIService;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import ro.alroto.restaurant.APIService.Model.MultipleNewOrdersResponseModel;
import ro.alroto.restaurant.APIService.Model.RestaurantResponseModel;

public interface EcmService {

    /**
     * Fixed when the interface initialises, so later writes to BASE_ENDPOINT do not change it; the
     * trailing slash lets Retrofit accept it as a base URL.
     */
    String SERVICE_ENDPOINT = Endpoints.BASE_ENDPOINT.concat("/api/restaurant/");

    class Endpoints {
        /**
         * The system property "ecm.base_endpoint", where set, points the app at another server.
         */
        public static String BASE_ENDPOINT = System.getProperty("ecm.base_endpoint", "https://food-orders.example");

        public static final String RESTAURANT_FORMAT = Endpoints.BASE_ENDPOINT.concat("/supplier/?token=%s");
        /**
         * Query-only paths keep the base URL's path and only set the query; they are constants so
         * the annotations below can use them.
         */
        static final String LOGIN  = "?function=login";
        static final String CHECK_MULTIPLE_NEW_ORDERS  = "?function=checkNewOrdersMultipleAccounts";
    }

    @Multipart
    @POST(Endpoints.LOGIN)
    Observable<RestaurantResponseModel> login(@Part("email") RequestBody email,
                                              @Part("password") RequestBody password);

    @Multipart
    @POST(Endpoints.CHECK_MULTIPLE_NEW_ORDERS)
    Observable<MultipleNewOrdersResponseModel> checkMultipleNewOrders(@Part("ecm_keys") RequestBody ecmKeys);


}
