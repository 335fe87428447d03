/*
 * Declares one method that gives a type a text label.
 */
package cl.solrotec.isci.transportinspector.avatar;

public interface Named
{
	public String getLabel();
}
