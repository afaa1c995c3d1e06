/*
 * Gson model for one entry of the multi-account new-orders result, pairing a key with its order
 * count and, through ResponseModel, its own type and message.
 */
package ro.alroto.restaurant.APIService.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NewOrdersResponseModel extends ResponseModel{

    /**
     * Read from the orders key; zero if absent.
     */
    @SerializedName("orders")
    @Expose
    private int ordersCount;

    @SerializedName("key")
    @Expose
    private String key;

    public int getOrdersCount() {
        return ordersCount;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "NewOrdersResponseModel{" +
                "ordersCount=" + ordersCount +
                ", key='" + key + '\'' +
                '}';
    }
}
