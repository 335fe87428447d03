/*
 * Publishes the current cell identity as an RxJava stream. After start(), a Completable either
 * polls the TelephonyManager every two seconds or replays a built-in list of readings, chosen by
 * the FAKE_ANTENNA_READING default preference. Every reading goes into one BehaviorSubject, which
 * getCellStream() exposes. stop() disposes the subscription taken by start(), and the subject
 * itself is never completed, so subscribers stay attached across restarts.
 */
package cl.solrotec.isci.transportinspector.cell.identity

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.CellLocation
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import cl.solrotec.isci.transportinspector.TranSappApplication
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import org.reactivestreams.Publisher
import java.util.concurrent.TimeUnit

class CellMonitor(private val context: Context) {

    /**
     * A BehaviorSubject hands each new subscriber the most recent cell at once, so a late
     * subscriber still sees a value.
     */
    private val stateSubject: BehaviorSubject<CellId> = BehaviorSubject.create()
    private val stateObservable: Observable<CellId> = stateSubject

    private val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    private var disposable: Disposable? = null

    /**
     * Stream of CellData updates
     * @return stream of CellData updates
     */
    fun getCellStream(): Observable<CellId> {
        return this.stateObservable
    }


    /**
     * Gets the app Context
     */
    val context2: Context
        get() = this.context

    /**
     * Starts monitoring the cell
     */
    fun start() {

        // The preference is read on each call, so a change takes effect at the next start().
        val cellCompletable = if (!TranSappApplication.loadDefaultPreferences().getBoolean("FAKE_ANTENNA_READING",false)) {
            readRealCells()
        } else {
            fakeCellReadings()
        }

        // Both handlers do nothing: on the real path errors are retried without end and the stream
        // never completes, while the fake path ends silently once its list is used up.
        disposable = cellCompletable
            .subscribeBy(
                onError = IgnoreError,
                onComplete = DumpAction
            )


    }

    /**
     * Stops cell monitoring
     */
    fun stop() {
        disposable?.dispose()
    }

    private fun fakeCellReadings(): Completable {


        // Unlike the real path, this Completable finishes after the last listed reading has been
        // pushed into the subject.
        return Completable.fromObservable(
            Observable.fromIterable(buildFakeCells())
                .flatMap(DebounceMapper)
                .doOnNext { stateSubject.onNext(it) }
        )
    }


    private object DebounceMapper : Function<CellId, ObservableSource<CellId>> {
        override fun apply(cellData: CellId): ObservableSource<CellId> {
            // Each reading gets its own one-item stream, so the debounce can never drop one
            // reading in favour of another.
            return Observable.just(cellData).debounce(500, TimeUnit.MILLISECONDS)
        }
    }

    private fun buildFakeCells(): List<CellId> {
        val cells = mutableListOf<CellId>()


        // Fifty-six readings in eight blocks of seven identical ones; repeated values reach
        // subscribers as separate emissions.
        cells.addAll(List(7) { _ -> CellId("1", 477708) })
        cells.addAll(List(7) { _ -> CellId("1", 477705) })
        cells.addAll(List(7) { _ -> CellId("1", 477705) })
        cells.addAll(List(7) { _ -> CellId("1", 477705) })
        cells.addAll(List(7) { _ -> CellId("1", 477705) })
        cells.addAll(List(7) { _ -> CellId("1", 477704) })
        cells.addAll(List(7) { _ -> CellId("1", 477703) })
        cells.addAll(List(7) { _ -> CellId("1", 477198) })


        return cells;
    }

    private fun readRealCells(): Completable {


        val readingAction = Action {
            // Without coarse-location permission the read does nothing and completes, so the
            // repeat keeps polling every two seconds until permission is granted.
            if (ContextCompat.checkSelfPermission(context2,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                val cellInfos = telephonyManager.allCellInfo

                if (cellInfos != null) {
                    for (cellInfo in cellInfos) {
                        // Several registered cells in one read are emitted one after another,
                        // leaving the last one as the subject's current value.
                        if (cellInfo.isRegistered) {
                            stateSubject.onNext(CellIdFactory.fromCellInfo(cellInfo))
                        }
                    }
                } else {
                    // When allCellInfo returns null, the older CellLocation API is used instead.
                    CellLocation.requestLocationUpdate()

                    val location = CellIdFactory.fromCellLocation(telephonyManager.cellLocation)

                    stateSubject.onNext(location)
                }
            }
        }

        // Any exception in the read is retried every 2 seconds without limit; a successful read
        // is repeated 2 seconds later.
        return Completable.fromAction(readingAction).retryWhen(RetryDelayMapper).repeatWhen { it.delay(2, TimeUnit.SECONDS) }
    }

    private object RetryDelayMapper : Function<Flowable<Throwable>, Publisher<*>> {
        override fun apply(errors: Flowable<Throwable>): Publisher<*> {
            // Each error is re-emitted two seconds later, which makes retryWhen resubscribe and
            // run the read again.
            return errors.delay(2, TimeUnit.SECONDS)
        }
    }

    private object IgnoreError : (Throwable) -> Unit {
        override fun invoke(p1: Throwable) {
        }
    }
    private object DumpAction : () -> Unit {
        override fun invoke() {
        }
    }
}
