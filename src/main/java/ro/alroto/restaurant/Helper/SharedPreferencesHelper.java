/*
 * Singleton wrapper over one private SharedPreferences file that stores logged-in restaurant
 * accounts as Gson JSON, the selected account, a MAC address string and a schedule interval in
 * seconds. It also migrates one account saved under three legacy keys: a getRestaurants call that
 * finds no stored list, or an empty one, while all three legacy values exist rebuilds them as a
 * one-item list, saves it and deletes the old keys. getSelectedRestaurant falls back to the first
 * listed account, so it can trigger that migration too. Writes use apply, which updates memory at
 * once and persists in the background.
 */
package ro.alroto.restaurant.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ro.alroto.restaurant.APIService.Model.RestaurantModel;
import ro.alroto.restaurant.APIService.Model.RestaurantResponseModel;
import ro.alroto.restaurant.R;

public enum SharedPreferencesHelper {

    INSTANCE;

    private static final String ECM_KEY = "ECM_KEY";
    private static final String USER_TOKEN = "USER_TOKEN";
    private static final String RESTAURANT = "RESTAURANT";
    private static final String BROTHER_MAC_ADDRESS = "BROTHER_MAC_ADDRESS";
    private static final String RESTAURANTS = "RESTAURANTS";
    private static final String SCHEDULE_TIME_INTERVAL = "SCHEDULE_TIME_INTERVAL";
    private static final String SELECTED_RESTAURANT = "SELECTED_RESTAURANT";


    /**
     * Opened once, when the enum constant is first used; the file is named by the app_name string
     * resource, so changing that resource points at a different store.
     */
    private SharedPreferences sharedPreferences;

    SharedPreferencesHelper() {
        String appName = ro.alroto.restaurant.Application.getInstance().getString(R.string.app_name);
        sharedPreferences = ro.alroto.restaurant.Application.getInstance().getSharedPreferences(appName, Context.MODE_PRIVATE);
    }

    //<editor-fold desc="OLD RESTAURANT MODEL - DEPRECATED">

    //-old-restaurant-model-get-and-remove--------------------------------------------------------------------------------------//

    private String getEcmKey() {
        // Legacy getters return null when the key was never written or has already been migrated.
        return sharedPreferences.getString(ECM_KEY, null);
    }

    private void removeEcmKey() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(ECM_KEY);
        editor.apply();
    }

    private String getUserToken() {
        return sharedPreferences.getString(USER_TOKEN, null);
    }

    private void removeUserToken() {

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(USER_TOKEN);
        editor.apply();
    }

    private RestaurantModel getRestaurant() {
        // Gson returns null for a null string, so a missing key yields null rather than an
        // exception.
        String restaurantModelJson = sharedPreferences.getString(RESTAURANT, null);
        Type type = new TypeToken<RestaurantModel>() {
        }.getType();
        return  new Gson().fromJson(restaurantModelJson, type);
    }

    private void removeRestaurant() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(RESTAURANT);
        editor.apply();
    }

    //</editor-fold>

    public void saveBrotherMacAddress(String address) {
        putStringForKey(BROTHER_MAC_ADDRESS, address);
    }

    public void removeBrotherMacAddress() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(BROTHER_MAC_ADDRESS);
        editor.apply();
    }

    public String getBrotherMacAddress(){
        // Defaults to an empty string, not null, so callers test for emptiness.
        return sharedPreferences.getString(BROTHER_MAC_ADDRESS, "");
    }

    //selected restaurant
    public void saveSelectedRestaurant(RestaurantResponseModel restaurantModel) {
        // Stores a copy as JSON, so later changes to the object or to the matching list entry are
        // not seen here until it is saved again.
        putStringForKey(SELECTED_RESTAURANT, new Gson().toJson(restaurantModel));
    }

    public RestaurantResponseModel getSelectedRestaurant() {
        String restaurantModelJson = sharedPreferences.getString(SELECTED_RESTAURANT, null);
        Type type = new TypeToken<RestaurantResponseModel>() {
        }.getType();
        RestaurantResponseModel restaurantModel = new Gson().fromJson(restaurantModelJson, type);

        // BACKWARDS COMPATIBILITY - if someone updates the app, this way preserve the old logged user
        if (restaurantModel == null) {
            // With no selection saved, the first stored account stands in, and getRestaurants may
            // run the legacy migration here; the result stays null only if both are absent.
            List<RestaurantResponseModel> restaurantModelList = getRestaurants();
            if (restaurantModelList != null && !restaurantModelList.isEmpty()) {
                restaurantModel = restaurantModelList.get(0);
            }
        }
        return restaurantModel;
    }

    public void removeSelectedRestaurant() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(SELECTED_RESTAURANT);
        editor.apply();
    }

    //logged restaurants

    public void addRestaurant(RestaurantResponseModel newRestaurant) {
        // Entries are matched on ecmKey and userToken through RestaurantResponseModel.equals.
        List<RestaurantResponseModel> restaurants = getRestaurants();
        if (restaurants != null) {
            if(restaurants.contains(newRestaurant)) {
                for (RestaurantResponseModel restaurant : restaurants) {
                    if(restaurant.equals(newRestaurant)) {
                        // The stored entry is refreshed in place, keeping its own navigationId,
                        // and the list is saved at once; newRestaurant itself gets no id in this
                        // case.
                        restaurant.update(newRestaurant);
                        updateRestaurants(restaurants);
                        return;
                    }
                }
            } else {
                // Only new entries get a navigation id, and they are appended after the existing
                // ones.
                newRestaurant.addNavigationId();
                restaurants.add(newRestaurant);
            }
        } else {
            // A null list means nothing was ever saved, so a fresh one is started.
            restaurants = new ArrayList<>();
            newRestaurant.addNavigationId();
            restaurants.add(newRestaurant);
        }

        updateRestaurants(restaurants);
    }

    public void updateRestaurants(List<RestaurantResponseModel> restaurantModelList) {
        // Overwrites the whole list; passing null stores the JSON text null, which reads back as
        // null.
        putStringForKey(RESTAURANTS, new Gson().toJson(restaurantModelList));
    }

    public List<RestaurantResponseModel> getRestaurants() {
        String restaurantModelListJson = sharedPreferences.getString(RESTAURANTS, null);
        Type type = new TypeToken<List<RestaurantResponseModel>>() {
        }.getType();
        List<RestaurantResponseModel> restaurantModelList = new Gson().fromJson(restaurantModelListJson, type);


        // BACKWARDS COMPATIBILITY - if someone updates the app, this way preserve the old logged user
        RestaurantModel restaurant = getRestaurant();
        String ecmKey = getEcmKey();
        String userToken = getUserToken();

        // Migration runs only when the stored list is missing or empty and all three legacy values
        // exist; otherwise the legacy keys are left untouched.
        if (restaurantModelList == null ||restaurantModelList.isEmpty()) {
            if (restaurant != null && ecmKey != null && userToken != null) {
                restaurantModelList = new ArrayList<>();

                RestaurantResponseModel restaurantResponseModel = new RestaurantResponseModel(ecmKey, userToken, restaurant);
                // The rebuilt model never came from the server, so it is marked successful by
                // hand; its type would otherwise be null and isSuccess false.
                restaurantResponseModel.forceSuccess();
                restaurantResponseModel.addNavigationId();
                restaurantModelList.add(restaurantResponseModel);
                updateRestaurants(restaurantModelList);

                // Deleting the legacy keys after saving the list keeps the migration from running
                // twice.
                clearOldData();
            }
        }

        return restaurantModelList;
    }

    public void removeRestaurants() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(RESTAURANTS);
        editor.apply();
    }

    //schedule time interval
    public void updateScheduleTimeInterval(int timeIntervalInSeconds) {
        putIntForKey(SCHEDULE_TIME_INTERVAL, timeIntervalInSeconds);
    }

    public int getScheduleTimeInterval() {
        // Falls back to 10 seconds when never set.
        return sharedPreferences.getInt(SCHEDULE_TIME_INTERVAL, 10);
    }

    private void removeScheduleTimeInterval() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(SCHEDULE_TIME_INTERVAL);
        editor.apply();
    }

    private void clearOldData() {
        removeEcmKey();
        removeUserToken();
        removeRestaurant();
    }

    public void clearAllData() {
        // Clears every key except the MAC address, which is kept.
        clearOldData();
        removeSelectedRestaurant();
        removeRestaurants();
        removeScheduleTimeInterval();
    }

    //---------------------------------------------------------------------------------------------//

    private void putIntForKey(String key, int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * A null value removes the key, since SharedPreferences treats putString with null like
     * remove.
     */
    private void putStringForKey(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void putBooleanForKey(String key, boolean value) {

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
}
