/*
 * Holds a request body's ticket; the serializer's constructor rejects input whose presence bits
 * lack the ticket field.
 */
package ads

import kotlinx.serialization.MissingFieldException

data class TicketBody(val ticket: String) {
    // Called by TicketBodySerializer: bit 0 of seen is set when "ticket" was read.
    constructor(seen: Int, ticket: String?) : this(
        if (seen and 1 == 0) throw MissingFieldException("ticket", TicketBodySerializer.descriptor.serialName) else ticket!!
    )
}
