/*
 * Decodes and encodes TicketBody by hand in the kotlinx.serialization GeneratedSerializer shape,
 * with one required string element, "ticket", at index 0. deserialize works with decoders that
 * read elements in order and with those that report indices, and it hands a presence mask and the
 * ticket to TicketBody's constructor.
 */
@file:Suppress("INVISIBLE_REFERENCE")

package ads

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object TicketBodySerializer : GeneratedSerializer<TicketBody> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("com.example.mangareader.ads.TicketBody", this, 1).apply {
            // false marks the element as not optional in the descriptor.
            addElement("ticket", false)
        }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer())

    override fun deserialize(decoder: Decoder): TicketBody {
        val composite = decoder.beginStructure(descriptor)
        // Bit mask of the fields that were present in the input.
        var seen = 1
        var ticket: String? = null
        // Sequential decoders give elements in descriptor order, so index 0 is read directly and
        // counted as present.
        if (composite.decodeSequentially()) {
            ticket = composite.decodeStringElement(descriptor, 0)
        } else {
            // In indexed mode the mask starts empty, so input without "ticket" yields mask 0 and a
            // null ticket.
            seen = 0
            var done = false
            while (!done) {
                // Any index other than 0 or DECODE_DONE throws UnknownFieldException.
                when (val index = composite.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> done = true
                    0 -> {
                        ticket = composite.decodeStringElement(descriptor, 0)
                        seen = 1
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // endStructure has to follow the last element read so the decoder can finish the object.
        composite.endStructure(descriptor)

        return TicketBody(seen, ticket)
    }

    override fun serialize(encoder: Encoder, value: TicketBody) {
        val composite = encoder.beginStructure(descriptor)
        composite.encodeStringElement(descriptor, 0, value.ticket)
        composite.endStructure(descriptor)
    }
}
