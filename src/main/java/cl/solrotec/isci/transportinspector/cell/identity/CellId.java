/*
 * Holds a cell's radio-type code and number and formats them for debugging or as one string.
 */
package cl.solrotec.isci.transportinspector.cell.identity;

import java.util.Locale;

public class CellId {
  private final String cellType;
  private final int cellNumber;

  CellId(String cellType, int cellNumber) {
    this.cellType = cellType;
    this.cellNumber = cellNumber;
  }

  public String toDebugString() {
    return String.format(Locale.getDefault(), "{c1 = %d, c2 = %s}", cellNumber, cellType);
  }

  @Override public String toString() {
    // Digits then code with no separator, so 1234 and "1" give "12341".
    return String.format(Locale.getDefault(), "%d%s", cellNumber, cellType);
  }
}
