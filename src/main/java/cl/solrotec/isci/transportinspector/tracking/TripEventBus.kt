/*
 * Process-wide holder of two RxJava streams for trip events: destinations and time estimates are
 * posted by one side and observed through the stream getters. The companion keeps a replaceable
 * instance, and streams taken from an old instance receive nothing posted after setInstance() or
 * reset().
 */
package cl.solrotec.isci.transportinspector.tracking

import cl.solrotec.isci.transportinspector.database.room.model.Stop
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class TripEventBus {

    /**
     * A PublishSubject, so a destination reaches only subscribers present when it is posted, while
     * the time subject replays its latest value to late subscribers.
     */
    private val destinationSubject = PublishSubject.create<DestinationData>()
    private val timeSubject = BehaviorSubject.create<TimeData>()


    fun destinationStream(): Observable<DestinationData> = destinationSubject



    fun timeStream(): Observable<TimeData> = timeSubject

    fun postDestination(data: DestinationData) {
        destinationSubject.onNext(data)
    }
    fun postTime(data: TimeData) {
        timeSubject.onNext(data)
    }

    companion object {
        private var instance: TripEventBus = TripEventBus()
        fun getInstance(): TripEventBus {
            return instance
        }

        fun setInstance(bus: TripEventBus) {
            instance = bus
        }

        fun reset() {
            setInstance(TripEventBus())
        }
    }

    class DestinationData(val stop: Stop?, val route: List<Stop>)

    class TimeData(val count: Int, val amount: Float, val measureUnit: String, val countLabelRes: Int)

}
