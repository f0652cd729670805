/*
 * Turns a server ErrorReport into a ServerReportedError by matching its code string.
 * HaloService.checkResponse wraps an instance in DownloadServerError when a JSON error body
 * carries an error field.
 */
package cloud

import com.amazon.sidewalk.internal.api.ErrorReport
import errors2.ServerReportedError

/**
 * Each known code string maps to one numbered ErrorCode subclass and keeps the report message
 * unchanged. Matching is exact and case-sensitive, so "cloud_device_error" falls to the default
 * branch. Each invoke builds a new error object.
 */
internal class ServerErrorMapper(private val report: ErrorReport) : () -> ServerReportedError {

    override fun invoke(): ServerReportedError =
        when (report.code) {
            "CLOUD_CLIENT_FATAL_ERROR" -> {
                ServerReportedError.ErrorCode108(report.message)
            }

            "CLOUD_CLIENT_ERROR" -> {
                ServerReportedError.ErrorCode107(report.message)
            }

            "CLOUD_DEVICE_VERSION_UNSUPPORTED" -> {
                ServerReportedError.ErrorCode114(report.message)
            }

            "CLOUD_DEVICE_NOT_FOUND" -> {
                ServerReportedError.ErrorCode111(report.message)
            }

            "CLOUD_DEVICE_ERROR" -> {
                ServerReportedError.ErrorCode105(report.message)
            }

            "CLOUD_INVALID_USER" -> {
                ServerReportedError.ErrorCode112(report.message)
            }

            "CLOUD_CLIENT_VERSION_UNSUPPORTED" -> {
                ServerReportedError.ErrorCode113(report.message)
            }

            "CLOUD_FATAL_SERVICE_ERROR" -> {
                ServerReportedError.ErrorCode110(report.message)
            }

            "DEVICE_REBOOT_DEVICE" -> {
                ServerReportedError.ErrorCode101(report.message)
            }

            "CLOUD_DEVICE_FATAL_ERROR" -> {
                ServerReportedError.ErrorCode106(report.message)
            }

            "DEVICE_REQUEST_SUPPORT" -> {
                ServerReportedError.ErrorCode103(report.message)
            }

            "DEVICE_FACTORY_RESET" -> {
                ServerReportedError.ErrorCode102(report.message)
            }

            "CLOUD_INTERNAL_SERVICE_ERROR" -> {
                ServerReportedError.ErrorCode109(report.message)
            }

            "DEVICE_UNKNOWN_ERROR" -> {
                ServerReportedError.ErrorCode104(report.message)
            }

            else -> {
                // Unrecognised codes become ErrorCode100 with both fields in its text. For
                // example, code "X" with message "m" gives "Undefined Server Reported Error with
                // code=X, message=m".
                ServerReportedError.ErrorCode100("Undefined Server Reported Error with code=${report.code}, message=${report.message}")
            }
        }

}
