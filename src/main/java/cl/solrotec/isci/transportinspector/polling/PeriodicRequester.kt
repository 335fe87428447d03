/*
 * Polls stop information every 30 seconds while anyone subscribes to events, and republishes each
 * result on a shared subject. At the start of every round, the chain built by start checks the
 * subscriber count. With subscribers, it enqueues a request whose PollCallback refreshes the
 * predictions and emits a ServerResponse. With none, it disposes itself and marks itself paused,
 * and the first subscriber after that restarts polling for the remembered stop. Results arrive on
 * the main thread, where a non-null payload becomes listener, which the push methods edit in
 * place.
 */
package cl.solrotec.isci.transportinspector.polling

import android.util.Log
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.api.RetrofitClient
import cl.solrotec.isci.transportinspector.api.service.StopInfoApi
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.model.Event
import cl.solrotec.isci.transportinspector.model.MainData
import cl.solrotec.isci.transportinspector.utils.InstallationId
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import org.reactivestreams.Publisher
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.TimeUnit

class PeriodicRequester {
    /**
     * Remembered for resumeRequests; stop clears it, so a resume after stop does nothing.
     */
    private var stop: Stop? = null
    private var disposable: Disposable? = null
    /**
     * Latest non-null payload; a failed poll leaves the previous one in place.
     */
    var listener: MainData? = null
        private set
    
    private var paused: Boolean = false
    
    private var subscriberCount = 0
    /**
     * Replaced by stop, so observers taken from events before a stop stay on the old subject and
     * get nothing more.
     */
    private var subject: Subject<ServerResponse> = PublishSubject.create()
    
    fun pushEvents(newEvents: ArrayList<Event>) {
        listener?.events = newEvents
    }
    
    /**
     * Matches on machineId; with a null bus, only predictions whose machineId is null are updated.
     */
    fun pushEventsToBus(bus: Bus?, newEvents: ArrayList<Event>) {
        val items = listener?.predictions ?: emptyList()
        items.forEach {
            if (it.machineId == bus?.machineId) {
                it.events = newEvents
            }
        }
    }
    
    val events: Observable<ServerResponse>
        get() {
            // Each new subscriber counts toward the poll loop, and the first one after a pause
            // restarts polling for the last stop.
            // Counting and the pause check share a lock with the poll's check, so a subscriber that
            // arrives while a poll is pausing still restarts it.
            return subject.doOnSubscribe { synchronized(this) { subscriberCount++; Log.d(TAG, "++ subscription"); if (paused) {
                paused = false
                resumeRequests()
            } } }.doOnDispose { synchronized(this) { subscriberCount-- }; Log.d(TAG, "-- subscription") }
        }
    
    fun stop() {
        Log.d(TAG, "stop")
        disposable?.dispose()
        disposable = null; stop = null
        listener = null
        paused = false
        subject = PublishSubject.create()
    }
    
    /**
     * Any running loop is disposed first, so a second start leaves a single poll chain.
     */
    fun start(stop: Stop) {
        Log.d(TAG, "start")
        this.stop = stop
        val api = RetrofitClient.getInstance().create(StopInfoApi::class.java)
        disposable?.dispose()
        disposable = Single.create<ServerResponse> { emitter ->
            Log.d(TAG, "time to request stop " + stop.name); synchronized(this) { if (subscriberCount > 0) {
                Log.d(TAG, "requesting")
                val zoneId = ZoneManager.getInstance().currentZoneId
                val nanotimeStart = System.nanoTime()
                val call = api.getStopInfo(zoneId, InstallationId.getCachedId(), stop.code, stop.mode.toString())
                call.enqueue(PollCallback(emitter, nanotimeStart))
            } else {
                // This branch never signals the emitter, so repeatWhen has nothing to repeat and
                // the loop stays idle until resumeRequests.
                pauseRequests()
            } } }.repeatWhen(RetryDelay.instance).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy({ error -> error.printStackTrace(); subject.onNext(ServerResponse(null)) }, OnCompleteLogger.instance, {
            val p = it.payload
            if (p != null) {
                listener = p
            }
            subject.onNext(it) })
    }
    
    private fun pauseRequests() {
        Log.d(TAG, "pausing")
        disposable?.dispose()
        disposable = null
        paused = true
    }
    
    private fun resumeRequests() {
        Log.d(TAG, "resuming")
        stop?.let { start(it) }
    }
    
    /**
     * Turns a request outcome into a ServerResponse for the emitter, so a failed request still
     * completes the round and schedules the next one.
     */
    private class PollCallback(private val emitter: SingleEmitter<ServerResponse>, private val startNanos: Long) : Callback<MainData> {
        
        
        override fun onResponse(call: Call<MainData>, response: Response<MainData>) {
            Log.d(TAG, "request arrived")
            try {
                if (response.body() == null) {
                    this.onFailure(call, Throwable("Server Error"))
                    return
                }
                val stopData = response.body()
                // The response is emitted only after every prediction's refreshService completes,
                // and any single refresh failing turns the round into a failure.
                Completable.merge(stopData?.predictions?.map { it.refreshService() })
                    .subscribe({
                        // The elapsed time is in nanoseconds and covers the request plus the
                        // refresh: a start of 1_000_000_000 and an end of 1_250_000_000 logs
                        // "250000000".
                        val elapsed = System.nanoTime() - startNanos
                        TranSappApplication.logEvent(
                            AnalyticsEvents().stopRequestTimeEvent,
                            hashMapOf("time" to elapsed.toString()))
                        emitter.onSuccess(ServerResponse(stopData))
                    }, { this.onFailure(call, it) })
            } catch (e: Exception) {
                this.onFailure(call, Throwable("Server Error"))
            }
        }
        
        override fun onFailure(call: Call<MainData>, t: Throwable) {
            Log.d(TAG, "failure")
            Log.d(TAG, "failure cause", t)
            // Skipped once the chain is disposed, as after stop or a newer start.
            if (!emitter.isDisposed) emitter.onSuccess(ServerResponse(null))
        }
    }
    
    /**
     * A null payload marks a failed or errored poll.
     */
    class ServerResponse(val payload: MainData?)
    
    /**
     * Delays each completion by 30 seconds, so a response at 2 s leads to the next request near 32
     * s.
     */
    private class RetryDelay private constructor() : Function<Flowable<Any>, Publisher<*>> {
        override fun apply(flowable: Flowable<Any>): Flowable<Any> {
            return flowable.delay(30L, TimeUnit.SECONDS)
        }
        
        companion object {
            val instance = RetryDelay()
        }
    }
    
    private class OnCompleteLogger private constructor() : () -> Unit {
        private fun printComplete() {
            println("onComplete!")
        }
        
        override fun invoke() {
            printComplete()
        }
        
        companion object {
            val instance = OnCompleteLogger()
        }
    }
    
    companion object {
        val instance = PeriodicRequester()
        private const val TAG = "PeriodicRequester"
    }
}
