/*
 * Models one logged-in restaurant account: the login reply's key, token, restaurant details and
 * order count, plus a local navigation id. SharedPreferencesHelper keeps a list of these, matches
 * entries with equals and refreshes them with update, so an account's identity rests on its key
 * and token pair.
 */
package ro.alroto.restaurant.APIService.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Random;

public class RestaurantResponseModel extends ResponseModel{

    @SerializedName("ecm_key")
    @Expose
    private String ecmKey;

    @SerializedName("user_token")
    @Expose
    private String userToken;

    @SerializedName("restaurant")
    @Expose
    private RestaurantModel restaurant;

    @SerializedName("orders")
    @Expose
    private int newOrdersCount;

    private int navigationId;

    public RestaurantResponseModel(String ecmKey, String userToken, RestaurantModel restaurant) {
        this.ecmKey = ecmKey;
        this.userToken = userToken;
        this.restaurant = restaurant;
    }

    /**
     * Copies everything except navigationId and the inherited type and message, so an entry
     * refreshed by a new login keeps its id.
     */
    public void update(RestaurantResponseModel restaurant) {
        this.ecmKey = restaurant.ecmKey;
        this.userToken = restaurant.userToken;
        this.restaurant = restaurant.restaurant;
        this.newOrdersCount = restaurant.newOrdersCount;
    }

    public String getEcmKey() {
        return ecmKey;
    }

    public String getUserToken() {
        return userToken;
    }

    public RestaurantModel getRestaurant() {
        return restaurant;
    }

    public int getNewOrdersCount() {
        return newOrdersCount;
    }

    public void setNewOrdersCount(int newOrdersCount) {
        this.newOrdersCount = newOrdersCount;
    }

    public int getNavigationId() {
        return navigationId;
    }

    /**
     * Assigns only when no positive id is set; nextInt yields 0 to 327, and a draw of 0 leaves the
     * model open to another draw on the next call.
     */
    public void addNavigationId() {
        if (navigationId <= 0) {
            Random random = new Random();
            this.navigationId = random.nextInt(328);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RestaurantResponseModel){
            return ecmKey.equals(((RestaurantResponseModel) obj).ecmKey) &&
                    userToken.equals(((RestaurantResponseModel) obj).userToken);
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return "RestaurantResponseModel{" +
                "ecmKey='" + ecmKey + '\'' +
                ", userToken='" + userToken + '\'' +
                ", restaurant=" + restaurant +
                ", newOrdersCount=" + newOrdersCount +
                ", navigationId=" + navigationId +
                '}';
    }
}
