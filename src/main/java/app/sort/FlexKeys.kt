/*
 * Numeric keys of flex header fields, shared by FlexField, FlexHeader and FlexCodec. Each value is
 * what parseFlexHeader reads from the low six bits of a field's first byte. Renumbering a key
 * therefore changes the bytes on the link and no longer matches frames that use the old number.
 */
package app.sort

/**
 * Flex header keys, numbered 1 to 43 in the order FlexField.toString names them. A key must fit
 * the 6-bit key field of an encoded field.
 */
const val FLEX_KEY_DST = 1
const val FLEX_KEY_DST_FRMT = 2
const val FLEX_KEY_ACK_REQ = 3
const val FLEX_KEY_ENCR_ENA = 4
const val FLEX_KEY_AUTH_CODE_SZ = 5
const val FLEX_KEY_RESP_REQ = 6
const val FLEX_KEY_SEQN_SZ = 7
const val FLEX_KEY_SEQN = 8
const val FLEX_KEY_LINK_FOR_TX = 9
const val FLEX_KEY_RETRIES = 10
const val FLEX_KEY_RSSI = 11
const val FLEX_KEY_SNR = 12
const val FLEX_KEY_CARRIER_OFFSET = 13
const val FLEX_KEY_RX_GCS_TSTAMP = 14
const val FLEX_SEC_ENABLED = 15
const val FLEX_KEY_SRC = 16
const val FLEX_KEY_SRC_FRMT = 17
const val FLEX_KEY_PROTOCOL_VER = 18
const val FLEX_KEY_SUPPRESS_BCAST_ACK = 19
const val FLEX_KEY_SLEEPY_DEVICE = 20
const val FLEX_KEY_CHANNEL_NUMBER = 21
const val FLEX_KEY_PHY_MODE = 22
const val FLEX_KEY_NETWORK_CAPABILITY = 23
const val FLEX_KEY_AVG_NOISE = 24
const val FLEX_KEY_RX_TSTAMP_SEC = 25
const val FLEX_KEY_RX_TSTAMP_NANO_SEC = 26
const val FLEX_KEY_SEC_REF = 27
/**
 * This counter selects the GCM key and reads as 0 when absent.
 */
const val FLEX_KEY_SEC_REF_COUNTER_VAL = 28
const val FLEX_KEY_PROCESSING_DELAY_MS = 29
const val FLEX_KEY_SEC_TOPOLOGY = 30
const val FLEX_KEY_NACK_MSG = 31
const val FLEX_KEY_RF_FRAME_PROTO_VRSN = 32
/**
 * Written as a varint by encodeSecurely and checked per source when a sealed frame is opened.
 */
const val FLEX_KEY_LL_SEQ_NUM = 33
const val FLEX_KEY_PASS_THROUGH_PLD = 34
const val FLEX_KEY_AUTH_TAG = 35
const val FLEX_KEY_RX_WINDOW_INTERVAL = 36
const val FLEX_KEY_BCN_TIME = 37
const val FLEX_KEY_INNER_SRC_FRMT = 38
const val FLEX_KEY_INNER_SRC = 39
const val FLEX_KEY_DEVICE_PROFILE_ID = 40
const val FLEX_KEY_INNER_DST_FRMT = 41
const val FLEX_KEY_INNER_DST = 42
const val FLEX_KEY_IS_DATA_ASL_FORMATTED = 43
