/*
 * Gson model for a restaurant's logo URL, name and address as returned inside a login reply;
 * SharedPreferencesHelper stores it as JSON both on its own under a legacy key and nested in
 * account entries.
 */
package ro.alroto.restaurant.APIService.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RestaurantModel {

    @SerializedName("logo")
    @Expose
    private String logoUrl;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("address")
    @Expose
    private String address;

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "RestaurantModel{" +
                "logoUrl='" + logoUrl + '\'' +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                '}';
    }
}
