/*
 * Empty marker type that both Stop and StopGroup implement.
 */
package cl.solrotec.isci.transportinspector.servicesheet.stops;

public interface StopElement {

    // Empty.
}
