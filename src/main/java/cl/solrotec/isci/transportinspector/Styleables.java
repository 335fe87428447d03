package cl.solrotec.isci.transportinspector;

/**
 * Attribute arrays for the custom views' obtainStyledAttributes calls, each attribute at the index
 * its view reads. ActiveBusView reads indexes 0, 1 and 7 only; the slots between hold no attribute.
 */
public final class Styleables {
    /**
     * ActiveBusView reads routeCode at index 7, so the five zeros keep it there; removing or
     * adding a slot before it would make the view read another attribute.
     */
    public static final int[] ActiveBusView = {R.attr.busMode, R.attr.busColor, 0, 0, 0, 0, 0, R.attr.routeCode};
    /**
     * Each view reads its attributes by position in its array, so new attributes go at the end of
     * the array.
     */
    public static final int[] BorderTextView = {R.attr.borderText, R.attr.borderTextColor};
    public static final int[] IncomingBusView = {R.attr.busEvents, R.attr.busElectric, R.attr.busCompact};
    public static final int[] ReportConfirmationButtonView = {R.attr.reportPositive, R.attr.reportLocked, R.attr.reportShowUtility};
    public static final int[] ReportValidationsButtonView = {R.attr.reportPositive, R.attr.reportLabel};
    public static final int[] BusInfoView = {R.attr.busMinimized};
    public static final int[] ReportView = {R.attr.shadowLevel};
    public static final int[] RoutePlannerStep = {R.attr.stepKind};
    public static final int[] UserLevelView = {R.attr.userLevel};

    private Styleables() {
    }
}
