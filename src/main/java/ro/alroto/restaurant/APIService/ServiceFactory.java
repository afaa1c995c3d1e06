/*
 * Builds Retrofit service proxies with Gson parsing and RxJava 2 return types; every call creates
 * a fresh OkHttpClient carrying the one shared logging interceptor, which is set to log nothing.
 */
package ro.alroto.restaurant.APIService;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceFactory {

    private static HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor()
            .setLevel(HttpLoggingInterceptor.Level.NONE);

    public static <T> T createRetrofitService(final Class<T> clazz, final String endPoint) {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

        builder.addInterceptor(interceptor);

        // Retrofit rejects a base URL whose path does not end in a slash.
        final Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(endPoint)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(builder.build())
                .build();

        return restAdapter.create(clazz);
    }
}
