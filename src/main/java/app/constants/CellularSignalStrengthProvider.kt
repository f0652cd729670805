/*
 * Reports the signal strength in dBm of the first cell the telephony manager lists. It falls back
 * to 0 when fine location permission is missing or no cell is listed.
 */
package app.constants

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.TelephonyManager

import androidx.core.app.ActivityCompat

class CellularSignalStrengthProvider(private val context: Context, private val telephonyManager: TelephonyManager) {
    fun getSignalStrengthDbm(): Int {
        // Without the location permission the cell list is never read, so the result is 0.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            && telephonyManager.allCellInfo.isNotEmpty()
        ) {
            // Only the first listed cell is used; any other cells are ignored.
            val currentCell = telephonyManager.allCellInfo[0]

            // Only GSM and LTE cells report a strength here; any other cell type gives 0
            return if (currentCell is CellInfoGsm) {
                currentCell.cellSignalStrength.dbm
            } else if (currentCell is CellInfoLte) {
                currentCell.cellSignalStrength.dbm
            } else {
                0
            }
        }
        return 0
    }
}
