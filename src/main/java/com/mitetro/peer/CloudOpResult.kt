package com.mitetro.peer

/**
 * Reply to a cloud operation. [request_id] identifies the request being answered; [error] carries
 * the failure message, and [entries], [entry] or [roots] carry the operation's payload.
 */
data class CloudOpResult(
    val request_id: String = "",
    val ok: Boolean = false,
    val error: String? = null,
    val entries: List<CloudEntryWire>? = null,
    val entry: CloudEntryWire? = null,
    val roots: List<CloudRootWire>? = null,
)
