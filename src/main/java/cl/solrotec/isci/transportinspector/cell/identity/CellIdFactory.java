/*
 * Builds a CellId from a current CellInfo or an older CellLocation by checking the concrete radio
 * class and taking its cell or base-station number. Each radio kind gets a fixed code string: LTE
 * 1, WCDMA 2, GSM 3 and CDMA 4. Both methods therefore give the same code for the same kind.
 */
package cl.solrotec.isci.transportinspector.cell.identity;

import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

class CellIdFactory {

  static CellId fromCellInfo(CellInfo cellInfo) {
    if (cellInfo instanceof CellInfoCdma) { // code 4
      CellIdentityCdma identityCdma = ((CellInfoCdma) cellInfo).getCellIdentity();
      return new CellId("4", identityCdma.getBasestationId());
    } else if (cellInfo instanceof CellInfoGsm) { // code 3
      CellIdentityGsm identityGsm = ((CellInfoGsm) cellInfo).getCellIdentity();
      return new CellId("3", identityGsm.getCid());
    } else if (cellInfo instanceof CellInfoLte) { // code 1
      CellIdentityLte identityLte = ((CellInfoLte) cellInfo).getCellIdentity();
      return new CellId("1", identityLte.getCi());
    } else if (cellInfo instanceof CellInfoWcdma) { // code 2
      CellIdentityWcdma identityWcdma = ((CellInfoWcdma) cellInfo).getCellIdentity();
      return new CellId("2", identityWcdma.getCid());
    } else {
      // Any other CellInfo kind, and null, lands here as code 5 with number -1, so this method
      // never returns null.
      return new CellId("5", -1);
    }
  }

  static CellId fromCellLocation(CellLocation cellLocation) {
    if (cellLocation instanceof CdmaCellLocation) {
      CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
      return new CellId("4", cdmaCellLocation.getBaseStationId()); // code 4
    } else if (cellLocation instanceof GsmCellLocation) {
      GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
      return new CellId("3", gsmCellLocation.getCid()); // code 3
    } else {
      // Same fallback as for CellInfo: null or any other location type becomes code 5 and -1.
      return new CellId("5", -1);
    }
  }
}
