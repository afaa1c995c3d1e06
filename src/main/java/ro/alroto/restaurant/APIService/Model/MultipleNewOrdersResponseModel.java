/*
 * Gson model for the reply to the multi-account new-orders check: type and message come from
 * ResponseModel, and a per-key result list sits beside a timer and a key count.
 */
package ro.alroto.restaurant.APIService.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MultipleNewOrdersResponseModel extends ResponseModel {

    /**
     * Missing JSON keys leave these int fields at zero.
     */
    @SerializedName("timer")
    @Expose
    private int timerIntervalInSeconds;

    @SerializedName("keys_count")
    @Expose
    private int keysCount;

    @SerializedName("result")
    @Expose
    private List<NewOrdersResponseModel> list;

    public int getTimerIntervalInSeconds() {
        return timerIntervalInSeconds;
    }

    public int getKeysCount() {
        return keysCount;
    }

    /**
     * Null when the reply has no result key.
     */
    public List<NewOrdersResponseModel> getList() {
        return list;
    }

    @Override
    public String toString() {


        return "MultipleNewOrdersResponseModel{" +
                "timerIntervalInSeconds=" + timerIntervalInSeconds +
                ", keysCount=" + keysCount +
                ", list=" + list +
                '}';
    }
}
