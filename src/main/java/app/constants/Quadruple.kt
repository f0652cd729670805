package app.constants

/**
 * Four values handed back together. SidewalkProvisioner.registerMobile fills it with the
 * provisioning session id, the command-to-response map, the Sidewalk id the cloud may hand back
 * in place of the endpoint id, and the SMSN.
 */
class Quadruple<out A, out B, out C, out D>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D
)
