/*
 * Pairs a server zone with whether it matches the current zone.
 */
package cl.solrotec.isci.transportinspector.cityChange

import cl.solrotec.isci.transportinspector.model.Region

class ZoneSelection(val zone: Region, val isCurrent: Boolean)
