package cl.solrotec.isci.transportinspector.database

import android.content.Context

import cl.solrotec.isci.transportinspector.database.room.AppDatabase
import cl.solrotec.isci.transportinspector.database.room.ContextHolder
import cl.solrotec.isci.transportinspector.database.room.model.Stop

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Interfaz de acceso a la información de paraderos.
 */
class StopRepository(context: Context) : ContextHolder(context) {

    /**
     * Obtiene una lista de paraderos cuyo código comienza con el prefijo entregado.
     * @param pId El prefijo a buscar.
     * @return Paraderos con el prefijo.
     */
    fun findByPidPrefix(pId: String): Single<List<Stop>>
            = AppDatabase.getInstance(context).busStopDao().findByPidPrefix("$pId%").subscribeOn(Schedulers.newThread())

    /**
     * Obtiene una lista de paraderos cuyo código comienza con el prefijo entregado.
     * @param pId El prefijo a buscar.
     * @return Paraderos con el prefijo.
     */
    fun findByPidPattern(pId: String): Single<List<Stop>>
            = AppDatabase.getInstance(context).busStopDao().findByPidPattern("$pId%").subscribeOn(Schedulers.newThread())

    /**
     * Obtiene la información de paradero utilizando su código de paradero.
     * @param pId El código del paradero a buscar.
     * @return La información del paradero buscado.
     */
    fun findByPid(pId: String): Single<Stop>
            = AppDatabase.getInstance(context).busStopDao().findByPid(pId).subscribeOn(Schedulers.newThread())

    /**
     * Obtiene la información de múltiples paraderos a partir de la lista de códigos.
     * @param busStopsCodes Lista con los códigos de paraderos buscados.
     * @return Paraderos buscados.
     */
    fun findByCodes(busStopsCodes: List<String>): Single<List<Stop>>
            = AppDatabase.getInstance(context).busStopDao().findByCodes(busStopsCodes).subscribeOn(Schedulers.newThread())

    /**
     * Paraderos cuyo título (nombre en modo 1, código en los demás) está en la lista.
     */
    fun findByTitles(titles: List<String>): Single<List<Stop>>
            = AppDatabase.getInstance(context).busStopDao().findByTitles(titles).subscribeOn(Schedulers.newThread())

    /**
     * Obtiene la información de múltiples paraderos a partir de la lista de códigos.
     * @param busStopsCodes Lista con los códigos de paraderos buscados.
     * @return Paraderos buscados.
     */
    fun findByCodeSet(busStopsCodes: List<String>): Single<List<Stop>>
            = AppDatabase.getInstance(context).busStopDao().findByCodes(busStopsCodes).subscribeOn(Schedulers.newThread())

    /**
     * This is the only query here without Schedulers.newThread(), so it runs on whatever thread
     * the caller subscribes from.
     */
    fun findAll(): Single<List<Stop>> = AppDatabase.getInstance(context).busStopDao().findAll()

}
