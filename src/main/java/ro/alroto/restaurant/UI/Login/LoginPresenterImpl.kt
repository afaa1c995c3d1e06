/*
 * Checks the email and password locally and, only when both pass, posts them as form parts to the
 * login endpoint. The request runs on the io scheduler and its reply is handled on the main
 * thread. A successful reply is stored as a known and selected restaurant before the view moves to
 * main, and any other reply or failure shows an error. The view is held nullable so onDestroy can
 * detach it, and replies arriving after that reach no view.
 */
package ro.alroto.restaurant.UI.Login

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import okhttp3.MultipartBody
import okhttp3.RequestBody

import ro.alroto.restaurant.APIService.EcmService
import ro.alroto.restaurant.APIService.Model.RestaurantResponseModel
import ro.alroto.restaurant.APIService.ServiceFactory
import ro.alroto.restaurant.Helper.LoginHelper.INSTANCE as LoginHelper
import ro.alroto.restaurant.Helper.SharedPreferencesHelper.INSTANCE as SharedPreferencesHelper
import ro.alroto.restaurant.R

class LoginPresenterImpl(private var loginView: LoginView?) : LoginPresenter {

    private val disposables = CompositeDisposable()

    override fun validateCredentials(email: String?, password: String?) {
        // Each invalid field gets its error, and nothing is sent while one is invalid.
        val isValidEmail = email != null && LoginHelper.isValidEmail(email)
        val isValidPassword = password != null && LoginHelper.isValidPassword(password)
        if (!isValidEmail) loginView?.setEmailError(R.string.error_invalid_email)
        if (!isValidPassword) loginView?.setPasswordError(R.string.error_invalid_password)
        if (!isValidEmail || !isValidPassword) return

        loginView?.showProgress()
        val service = ServiceFactory.createRetrofitService(EcmService::class.java, EcmService.SERVICE_ENDPOINT)
        // The !! on email and password can't throw here, because each validity flag is true only
        // for a non-null value.
        disposables.add(
                service.login(RequestBody.create(MultipartBody.FORM, email!!), RequestBody.create(MultipartBody.FORM, password!!))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : DisposableObserver<RestaurantResponseModel>() {
                            override fun onNext(restaurant: RestaurantResponseModel) {
                                // Progress is hidden before either branch, so every reply clears
                                // it.
                                loginView?.hideProgress()
                                if (restaurant.isSuccess) {
                                    // A known account is refreshed, a new one appended; either way
                                    // it becomes the selected restaurant.
                                    SharedPreferencesHelper.addRestaurant(restaurant)
                                    SharedPreferencesHelper.saveSelectedRestaurant(restaurant)
                                    loginView?.navigateToMain()
                                } else {
                                    loginView?.showError(restaurant.message)
                                }
                            }

                            override fun onError(e: Throwable) {
                                loginView?.hideProgress()
                                // Any failure of the request lands here with no server message, so
                                // the view gets null.
                                loginView?.showError(null)
                                e.printStackTrace()
                            }

                            override fun onComplete() {}
                        })
        )
    }

    override fun onDestroy() {
        loginView = null
        // clear() disposes the pending login but leaves the container usable. dispose() would make
        // later add() calls dispose their subscriptions at once.
        disposables.clear()
    }
}
