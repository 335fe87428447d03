package cl.solrotec.isci.transportinspector.database

import android.content.Context

import cl.solrotec.isci.transportinspector.database.room.AppDatabase
import cl.solrotec.isci.transportinspector.database.room.ContextHolder
import cl.solrotec.isci.transportinspector.database.room.model.Shape

import com.mapbox.mapboxsdk.geometry.LatLng

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Each method builds a new RouteRepository from this holder's context instead of keeping one.
 */
class RouteRepository2(context: Context) : ContextHolder(context) {

    /**
     * Obtiene la ruta como una lista de puntos de mapbox de un servicio en sentido IDA/REGRESO.
     * @param serviceName  El código del servicio.
     * @param direction      La dirección de la ruta.
     * @return  La ruta como una lista ordenada de puntos para mapbox, o una lista vacía si falla.
     */
    fun getRouteShape(serviceName: String, direction: String): Single<List<LatLng>> {
        // The route lookup feeds its shapeId into the shape query, and getRouteCode returns that
        // same shapeId, so a route code always names the shape these points come from.
        return RouteRepository(context).getRoute(serviceName, direction).firstOrError()
                .flatMap { this.getStopLocations(it.shape_id) }
                .onErrorReturn { listOf() }
                .subscribeOn(Schedulers.newThread())
    }

    /**
     * Obtiene el codigo de la ruta de un servicio en sentido IDA/REGRESO.
     * @param serviceName  El código del servicio.
     * @param direction      La dirección de la ruta.
     * @return  El código de la ruta identificado por el servicio y el sentido, o "" si falla.
     */
    fun getRouteCode(serviceName: String, direction: String): Single<String> {
        return RouteRepository(context).getRoute(serviceName, direction).firstOrError()
                .map { it.shape_id }
                .onErrorReturn { "" }
                .subscribeOn(Schedulers.newThread())
    }

    /**
     * Unlike the public route methods, this one sets no scheduler, so the caller chooses the
     * thread.
     */
    fun getStopLocations(id: String): Single<List<LatLng>> {
        // Se obtienen los puntos de la ruta.
        return AppDatabase.getInstance(context)
                .shapeDao()
                .findByShapeId(id)
                // Se mapean.
                .map { it.map { LatLng(it.latitude, it.longitude) } }
    }

    /**
     * Obtiene los puntos de la ruta de un servicio en un sentido; lista vacía si falla.
     */
    fun getRouteStops(serviceName: String, direction: String): Single<List<Shape>> {
        // Uses the same route-to-shapeId chain as getRouteShape but returns the raw Shape rows
        // instead of mapbox points.
        return RouteRepository(context).getRoute(serviceName, direction).firstOrError()
                .flatMap { AppDatabase.getInstance(context).shapeDao().findByShapeId(it.shape_id) }
                .onErrorReturn { listOf() }
                .subscribeOn(Schedulers.newThread())
    }
}
