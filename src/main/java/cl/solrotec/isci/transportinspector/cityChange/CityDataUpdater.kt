/*
 * Brings the local database in line with the remote version for a GTFS id. When the stored version
 * and the fetched version differ, it downloads the data, swaps the database and saves the new
 * version. Any error along that path is logged and turned into a boolean flag. With no stored
 * version, a failure falls back to loadSavedDatabase; otherwise it ends in an error.
 */
package cl.solrotec.isci.transportinspector.cityChange

import android.content.Context
import cl.solrotec.isci.transportinspector.database.room.LiveDatabase as Database
import cl.solrotec.isci.transportinspector.splashScreen.SplashRepository
import io.reactivex.Completable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class CityDataUpdater(private val helper: SplashRepository, private val context: Context) {
  fun updateCityIfNeeded(gtfsId: String): Completable {
    // The version is read once, before the fetch, so both the comparison and the fallback check
    // use the value from the time of the call.
    val actualVersion: String = this.helper.databaseVersion
    return this.helper.fetchVersion(context, gtfsId)
      .flatMapCompletable { updatedVersion: String ->
        if (actualVersion != updatedVersion)
          // Example: stored "0001" and fetched "0002" trigger a download, a replace and saving
          // "0002"; equal strings complete with nothing downloaded.
          helper.downloadData(context, gtfsId)
            .flatMapCompletable { newDatabase: Database ->
              helper.replaceDatabase(context, newDatabase)
                .andThen(this.helper.saveDatabaseVersion(updatedVersion))
            }
            .subscribeOn(Schedulers.newThread())
        else Completable.complete()
      }
      .toSingleDefault(false)
      .doOnError(UpdateErrorLogger)
      .onErrorReturn(AlwaysErrorPredicate)
      .flatMapCompletable { isError ->
        if (isError) {
          // A failure falls back to the saved copy only when the version read at the start is
          // empty; any other stored version yields a plain Exception.
          if (actualVersion == "") {
            loadSavedDatabase().doOnError(LocalizedErrorLogger)
          } else Completable.error(Exception())
        } else Completable.complete()
      }
  }

  /**
   * Records "0000" after loading, so on a later call the stored version is no longer empty and a
   * failed update ends in an error instead of reloading.
   */
  fun loadSavedDatabase(): Completable {
    return this.helper
      .loadSavedData(context)
      .flatMapCompletable { db ->
        helper.replaceDatabase(context, db)
          .andThen(this.helper.saveDatabaseVersion("0000"))
      }
      .subscribeOn(Schedulers.newThread())
  }

  private object UpdateErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
      Timber.e(e)
    }
  }

  private object LocalizedErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
      Timber.e(e.localizedMessage)
    }
  }

  private object AlwaysErrorPredicate : Function<Throwable, Boolean> {
    override fun apply(it: Throwable): Boolean = true
  }
}
