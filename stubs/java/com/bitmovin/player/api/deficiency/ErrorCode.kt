// Stand-in for the Bitmovin Player SDK (not served here): error codes and the error event.
package com.bitmovin.player.api.deficiency

interface ErrorCode

enum class PlayerErrorCode : ErrorCode { General }

enum class OfflineErrorCode : ErrorCode { General }

class ErrorEvent(val code: ErrorCode, val message: String)
