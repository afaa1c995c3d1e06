/*
 * Polls the server at the interval stored in SharedPreferencesHelper for new-order counts of the
 * given ecm keys, and reports each response to the listener. Failed requests are retried without
 * limit, and every fourth failure posts an Error on EventBus. All polling chains are held in one
 * CompositeDisposable, which stopSubscription clears.
 */
package ro.alroto.restaurant.BackgroundService

import android.util.Log

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.greenrobot.eventbus.EventBus

import ro.alroto.restaurant.APIService.EcmService
import ro.alroto.restaurant.APIService.Model.MultipleNewOrdersResponseModel
import ro.alroto.restaurant.APIService.ServiceFactory
import ro.alroto.restaurant.Helper.SharedPreferencesHelper.INSTANCE as SharedPreferencesHelper

class NewOrdersInteractorImpl : NewOrdersInteractor {

    /**
     * Each call to checkMultipleNewOrders adds another polling chain here until stopSubscription
     * clears them.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    companion object {
        internal val TAG = NewOrdersInteractorImpl::class.java.simpleName
    }


    override fun checkMultipleNewOrders(ecmKeys: List<String>, listener: NewOrdersInteractor.OnFinishedListener) {
        val service = ServiceFactory.createRetrofitService(EcmService::class.java, EcmService.SERVICE_ENDPOINT)

        // The keys are sent as one comma-joined value; for example, ["a","b"] becomes "a,b". The
        // same body is reused on every tick.
        val body = RequestBody.create(MultipartBody.FORM, ecmKeys.joinToString(","))

        // Captured by the doOnError lambda, so it survives retries. Successful responses never
        // reset it.
        var count = 0
        // The interval is read once, when the chain is built. The first request fires one period
        // after subscribing. retry() resubscribes the whole chain, so after a failure the next
        // request comes one full period later. Requests run on the IO scheduler, and results are
        // delivered on the main thread.
        disposables.add(
                Observable.interval(SharedPreferencesHelper.scheduleTimeInterval.toLong(), TimeUnit.SECONDS)
                        .flatMap { service.checkMultipleNewOrders(body) }
                        .doOnError {
                            // Failures 1 to 3 raise count to 3; the fourth posts Error and resets
                            // count, so the 8th, 12th and later failures post again.
                            if (count == 3) {
                                EventBus.getDefault().post(Error())
                                count = 0
                            }
                            else {
                                count++
                            }
                        }
                        .retry()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : DisposableObserver<MultipleNewOrdersResponseModel>() {
                            override fun onNext(multipleNewOrdersResponseModel: MultipleNewOrdersResponseModel) {
                                Log.d(TAG, multipleNewOrdersResponseModel.toString())
                                if (multipleNewOrdersResponseModel.isSuccess) {
                                    var needUpdate: Boolean
                                    // Only a positive server interval that differs from the stored
                                    // one counts. For example, stored 30 and server 60 saves 60
                                    // and sets needUpdate. This running chain keeps its old
                                    // period; the flag is what tells the listener.
                                    if (multipleNewOrdersResponseModel.timerIntervalInSeconds > 0 && SharedPreferencesHelper.scheduleTimeInterval != multipleNewOrdersResponseModel.timerIntervalInSeconds) {
                                        needUpdate = true
                                        SharedPreferencesHelper.updateScheduleTimeInterval(multipleNewOrdersResponseModel.timerIntervalInSeconds)
                                    } else {
                                        needUpdate = false
                                        val restaurantResponseModels = SharedPreferencesHelper.restaurants

                                        if (restaurantResponseModels != null)
                                            // For example, if polling covers [a,b] but the stored
                                            // restaurants marked isSuccess have keys [a,b,c],
                                            // needUpdate is true.
                                            needUpdate = !ecmKeys.containsAll(restaurantResponseModels.filter { it.isSuccess }.map { it.ecmKey })
                                    }

                                    listener.onSuccess(multipleNewOrdersResponseModel.list, needUpdate)
                                } else {
                                    // A response with isSuccess false passes the server message to
                                    // the listener, and polling continues.
                                    listener.onError(multipleNewOrdersResponseModel.message)
                                }
                            }

                            override fun onError(e: Throwable) {
                                listener.onError(e.localizedMessage)
                                e.printStackTrace()
                            }

                            override fun onComplete() {

                            }
                        })
        )
    }

    override fun stopSubscription() {
        // clear() disposes every running poll but leaves the container usable, so a later
        // checkMultipleNewOrders can add to it again.
        if (!disposables.isDisposed) disposables.clear()
    }
}
