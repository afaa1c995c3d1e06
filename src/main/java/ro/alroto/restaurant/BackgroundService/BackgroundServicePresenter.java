/*
 * Lifecycle callbacks a background-service presenter receives on resume and destroy.
 */
package ro.alroto.restaurant.BackgroundService;

interface BackgroundServicePresenter {

    void onResume();
    void onDestroy();
}
