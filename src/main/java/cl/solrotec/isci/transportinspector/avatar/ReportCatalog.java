/*
 * Defines each report a user can file as a static PrimaryStop or SecondaryStop, gathers the
 * reports into StopGroup categories, and exposes them through public arrays. Reports made at a bus
 * stop use event codes evn000xx and evn001xx, and reports made on a bus use evn002xx. Java rejects
 * reading a static field by its simple name before its declaration. Because of that, every report
 * stays above the groups and arrays that name it, and each group stays above the arrays that list
 * it.
 */
package cl.solrotec.isci.transportinspector.avatar;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.servicesheet.stops.PrimaryStop;
import cl.solrotec.isci.transportinspector.servicesheet.stops.SecondaryStop;
import cl.solrotec.isci.transportinspector.servicesheet.stops.Stop;
import cl.solrotec.isci.transportinspector.servicesheet.stops.StopGroup;

public final class ReportCatalog
{
	/**
	 * Arguments are icon, label, event code and the minutes a vote on it cools down, for example
	 * 20 for stop ambiance, 60 for physical state and 5 for buses.
	 */
	private static PrimaryStop robbersOrDisorders = new PrimaryStop(R.drawable.reporte_paradero_ambiente_robos_o_desordenes, R.string.robbers_or_disorders, "evn00020", 20);

	/**
	 * Stop-ambiance reports share the 20-minute cooldown and the codes evn00020 to evn00022.
	 */
	private static PrimaryStop drunkPeople = new PrimaryStop(R.drawable.reporte_paradero_ambiente_persona_ebria, R.string.drunk_people, "evn00021", 20);

	private static PrimaryStop crowdedBusStop = new PrimaryStop(R.drawable.reporte_paradero_ambiente_paradero_lleno,R.string.crowded_bus_stop, "evn00022", 20);

	static {
		new PrimaryStop(R.drawable.icon_evasion, R.string.evasion_bus_stop, "evn00023", 1);
	}

	/**
	 * Physical-state reports at a stop cool down for 60 minutes and use evn00010 to evn00014.
	 * everythingInOrder is the positive answer, and its code is the last of the range.
	 */
	private static PrimaryStop everythingInOrder = new PrimaryStop(R.drawable.paradero_buen_estado, R.string.everything_in_order, "evn00014", 60);

	private static PrimaryStop noRoofOnBusStop = new PrimaryStop(R.drawable.reporte_paradero_estado_fisico_no_hay_techo,R.string.no_roof_on_bus_stop, "evn00010", 60);

	private static PrimaryStop noSeatsOnBusStop = new PrimaryStop(R.drawable.reporte_paradero_estado_fisico_no_tiene_asientos,R.string.no_seats_on_bus_stop, "evn00011", 60);

	private static PrimaryStop noLightOnBusStop = new PrimaryStop(R.drawable.reporte_paradero_estado_fisico_no_hay_iluminacion,R.string.no_light_on_bus_stop, "evn00012", 60);

	private static PrimaryStop noRouteInfoOnBusStop = new PrimaryStop(R.drawable.reporte_paradero_estado_fisico_no_hay_info,R.string.no_route_info_on_bus_stop, "evn00013", 60);

	/**
	 * The two primary bus reports at a stop use evn00000 and evn00001 with a 5-minute cooldown.
	 */
	private static PrimaryStop twoBusesTooClose = new PrimaryStop(R.drawable.reporte_paradero_buses_juntos_2, R.string.two_buses_too_close, "evn00000", 5);

	private static PrimaryStop threeOrMoreBusesTooClose = new PrimaryStop(R.drawable.reporte_paradero_buses_juntos_3omas, R.string.three_or_more_buses_too_close, "evn00001", 5);

	/**
	 * The three SecondaryStop reports use evn00100 to evn00102 and keep the same 5-minute cooldown
	 * as the other bus reports at a stop.
	 */
	private static SecondaryStop notOnService = new SecondaryStop(R.drawable.reporte_paradero_bus_en_transito, R.string.not_on_service, "evn00100", 5);

	private static SecondaryStop emptyBusDidntStop = new SecondaryStop(R.drawable.reporte_paradero_bus_pasa_vacio, R.string.empty_bus_didnt_stopped, "evn00101", 5);

	private static SecondaryStop fullBusDidntStop = new SecondaryStop(R.drawable.reporte_paradero_bus_pasa_lleno, R.string.full_bus_didnt_stopped, "evn00102", 5);

	/**
	 * The arguments are the title string, the icon drawable, and then the member reports. This
	 * group mixes its two PrimaryStop reports with the three SecondaryStop ones.
	 */
	private static StopGroup busesCategory = new StopGroup(R.string.buses_category, R.drawable.reporte_paradero_buses_juntos, twoBusesTooClose, threeOrMoreBusesTooClose, notOnService, emptyBusDidntStop, fullBusDidntStop);

	private static StopGroup physicalStateOnBusStop = new StopGroup(R.string.physical_state_on_bus_stop, R.drawable.reporte_paradero_estado_fisico, everythingInOrder, noRoofOnBusStop, noSeatsOnBusStop, noLightOnBusStop, noRouteInfoOnBusStop);

	private static StopGroup ambianceOnBusStop = new StopGroup(R.string.ambiance_on_bus_stop, R.drawable.reporte_paradero_ambiente, crowdedBusStop, robbersOrDisorders, drunkPeople);

	/**
	 * Lists all 13 bus-stop reports, which are the members of the three stop groups, in an order
	 * that follows none of the groups.
	 */
	public static Stop[] allBusStopReports = {everythingInOrder, crowdedBusStop, noLightOnBusStop, noSeatsOnBusStop, noRoofOnBusStop, noRouteInfoOnBusStop, twoBusesTooClose, threeOrMoreBusesTooClose, drunkPeople, robbersOrDisorders, notOnService, emptyBusDidntStop, fullBusDidntStop};

	/**
	 * Reports on the ambiance inside a bus cool down for 15 minutes and use evn00210 to evn00213.
	 */
	private static Stop robbing = new PrimaryStop(R.drawable.reporte_bus_ambiente_estan_robando, R.string.robbing, "evn00210", 15);

	private static Stop drinking = new PrimaryStop(R.drawable.reporte_bus_ambiente_estan_bebiendo, R.string.drinking, "evn00211", 15);

	private static Stop groupDisorder = new PrimaryStop(R.drawable.reporte_bus_ambiente_grupo_desordenado, R.string.group_disorder, "evn00212", 15);

	private static Stop allFine = new PrimaryStop(R.drawable.reporte_bus_ambiente_tranquilo, R.string.all_fine, "evn00213", 15);

	static {
		new PrimaryStop(R.drawable.icon_evasion, R.string.evasion_bus, "evn00214", 1);
	}

	/**
	 * Road reports cool down for 10 minutes and use evn00240 to evn00242.
	 */
	private static Stop trafficJam = new PrimaryStop(R.drawable.reporte_bus_via_taco, R.string.traffic_jam, "evn00240", 10);

	private static Stop accident = new PrimaryStop(R.drawable.reporte_bus_via_accidente, R.string.accident, "evn00241", 10);

	private static Stop noEventsOnRoad = new PrimaryStop(R.drawable.reporte_bus_via_sin_novedad, R.string.no_events_on_road, "evn00242", 10);

	/**
	 * Physical-state reports on a bus cool down for 60 minutes and use evn00220 to evn00225. Their
	 * declaration order does not follow their codes; for example, ringNotWorking (evn00223) comes
	 * before badWindow (evn00222).
	 */
	private static Stop badDoor = new PrimaryStop(R.drawable.reporte_bus_estado_fisico_puerta_mal_estado, R.string.bad_door, "evn00220", 60);

	private static Stop badHandle = new PrimaryStop(R.drawable.reporte_bus_estado_fisico_pasamanos_mal_estado, R.string.bad_handle, "evn00221", 60);

	private static Stop ringNotWorking = new PrimaryStop(R.drawable.reporte_bus_estado_fisico_timbre_no_funciona, R.string.ring_not_working, "evn00223", 60);

	private static Stop badWindow = new PrimaryStop(R.drawable.reporte_bus_estado_fisico_ventana_mal_estado, R.string.bad_window, "evn00222", 60);

	private static Stop filthyBus = new PrimaryStop(R.drawable.reporte_bus_estado_fisico_sucio, R.string.filthy_bus, "evn00224", 60);

	private static Stop busInGoodState = new PrimaryStop(R.drawable.reporte_bus_estado_fisico_buen_estado, R.string.bus_in_good_state, "evn00225", 60);

	/**
	 * Crowding reports have the shortest cooldown, 1 minute, and use evn00200, evn00202 and
	 * evn00203.
	 */
	private static Stop impossibleToMove = new PrimaryStop(R.drawable.reporte_bus_hacinamiento_imposible_caminar, R.string.impossible_to_move, "evn00200", 1);

	private static Stop noSeatsAvailable = new PrimaryStop(R.drawable.reporte_bus_hacinamiento_asientos_no_disponibles, R.string.no_seats_availables, "evn00202", 1);

	private static Stop seatsAvailable = new PrimaryStop(R.drawable.reporte_bus_hacinamiento_asientos_disponibles, R.string.seats_availables, "evn00203", 1);

	/**
	 * Driver reports cool down for 2 minutes and use evn00230 to evn00233.
	 */
	private static Stop riskDriving = new PrimaryStop(R.drawable.reporte_bus_conductor_conduccion_brusca, R.string.risk_driving, "evn00230", 2);

	private static Stop driverDoesntStop = new PrimaryStop(R.drawable.reporte_bus_conductor_no_para_paraderos, R.string.driver_doesnt_stop, "evn00231", 2);

	private static Stop talksOnCellphone = new PrimaryStop(R.drawable.reporte_bus_conductor_habla_celular, R.string.talks_on_cellphone, "evn00232", 2);

	private static Stop goodDriver = new PrimaryStop(R.drawable.reporte_bus_conductor_buen_comportamiento, R.string.good_driver, "evn00233", 2);

	private static StopGroup incidentOnBus = new StopGroup(R.string.incident_on_bus, R.drawable.reporte_bus_ambiente, robbing, groupDisorder, drinking, allFine);

	private static StopGroup incidentOnRoad = new StopGroup(R.string.incident_on_road, R.drawable.reporte_bus_via, trafficJam, accident, noEventsOnRoad);

	private static StopGroup physicalStateOnBus = new StopGroup(R.string.physical_state_on_bus, R.drawable.reporte_bus_estado_fisico, badDoor, badHandle, badWindow, ringNotWorking, filthyBus, busInGoodState);

	/**
	 * This is the only group built with a boolean after its title. Every other group uses the
	 * title, icon, members form.
	 */
	private static StopGroup ambianceOnBus = new StopGroup(R.string.ambiance_on_bus, true, R.drawable.reporte_bus_hacinamiento, impossibleToMove, noSeatsAvailable, seatsAvailable);

	private static StopGroup busDriver = new StopGroup(R.string.bus_driver, R.drawable.reporte_bus_conductor, riskDriving, driverDoesntStop, talksOnCellphone, goodDriver);

	/**
	 * Holds the eight groups: the five bus groups first, then the three bus-stop groups.
	 */
	public final static StopGroup[] allCategories = {busDriver, ambianceOnBus, physicalStateOnBus, incidentOnRoad, incidentOnBus, ambianceOnBusStop, physicalStateOnBusStop, busesCategory};

	/**
	 * Holds bus reports only, 18 of the 20, leaving out allFine and noEventsOnRoad.
	 */
	public final static Stop[] allReports = {seatsAvailable, noSeatsAvailable, impossibleToMove, busInGoodState, filthyBus, badWindow, badDoor, badHandle, goodDriver, riskDriving, driverDoesntStop, talksOnCellphone, trafficJam, groupDisorder, robbing, accident, drinking, ringNotWorking};

	/**
	 * Holds all 33 reports, each listed once. The primary bus-stop reports come first, then the
	 * bus reports group by group, and the three SecondaryStop reports come last. Inside each group
	 * the members keep the order they were given in that group's constructor.
	 */
	public final static Stop[] allReportsOrdered = {twoBusesTooClose, threeOrMoreBusesTooClose, everythingInOrder, noRoofOnBusStop, noSeatsOnBusStop, noLightOnBusStop, noRouteInfoOnBusStop, crowdedBusStop, robbersOrDisorders, drunkPeople, robbing, groupDisorder, drinking, allFine, trafficJam, accident, noEventsOnRoad, badDoor, badHandle, badWindow, ringNotWorking, filthyBus, busInGoodState, impossibleToMove, noSeatsAvailable, seatsAvailable, riskDriving, driverDoesntStop, talksOnCellphone, goodDriver, notOnService, emptyBusDidntStop, fullBusDidntStop};

}
