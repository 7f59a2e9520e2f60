package app.codec;

import contacts.ContactsWriter;
import io.flutter.plugin.common.StandardMessageCodec;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;
import kotlin.collections.CollectionsKt;

/**
 * Each custom type is written as a tag byte followed by its fields as one list. The read side must
 * take the fields back in the same index order.
 */
public final class MessageCodecImpl extends StandardMessageCodec {
    public static final MessageCodecImpl INSTANCE = new MessageCodecImpl();

    @Override
    public final Object readValueOfType(byte type, ByteBuffer buffer) {
        // Custom types are tagged 128..136, which arrive here as negative signed bytes.
        if (type == -128) {
            Object value = readValue(buffer);
            List list = value instanceof List ? (List) value : null;
            if (list != null) {
                Object handleValue = list.get(0);
                // The standard codec decodes small integers as Integer and larger ones as Long, so
                // both are widened to long. A null handle throws here when it is unboxed.
                long handle = handleValue instanceof Integer ? ((Number) handleValue).intValue() : (Long) handleValue;
                return new HandleMessage(handle);
            }
        } else if (type == -127) {
            Object value = readValue(buffer);
            List list = value instanceof List ? (List) value : null;
            if (list != null) {
                Object handleValue = list.get(0);
                // The handle stays boxed here, so unlike HandleMessage a null handle is kept as
                // null.
                Long handle = handleValue instanceof Integer ? Long.valueOf(((Number) handleValue).intValue()) : (Long) handleValue;
                Integer modeValue = (Integer) list.get(1);
                // A null or unrecognised mode number leaves mode null instead of failing.
                Mode mode = null;
                if (modeValue != null) {
                    int rawMode = modeValue.intValue();
                    for (Mode candidate : Mode.values()) {
                        if (candidate.value == rawMode) {
                            mode = candidate;
                            break;
                        }
                    }
                }
                return new HandleWithMode(handle, mode);
            }
        } else if (type == -126) {
            Object value = readValue(buffer);
            List list = value instanceof List ? (List) value : null;
            if (list != null) {
                return ContactsWriter.fromList(list);
            }
        } else if (type == -125) {
            Object value = readValue(buffer);
            List list = value instanceof List ? (List) value : null;
            if (list != null) {
                // A null flag throws NullPointerException when it is unboxed.
                boolean enabled = (Boolean) list.get(0);
                return new FlagMessage(enabled);
            }
        } else if (type == -124) {
            Object value = readValue(buffer);
            List list = value instanceof List ? (List) value : null;
            if (list != null) {
                int rawCategory = (Integer) list.get(0);
                Category category = null;
                for (Category candidate : Category.values()) {
                    if (candidate.value == rawCategory) {
                        category = candidate;
                        break;
                    }
                }
                // An unrecognised category fails fast here, unlike Mode, which tolerates unknown
                // values.
                Objects.requireNonNull(category);
                int rawKind = (Integer) list.get(1);
                Kind kind = null;
                for (Kind candidate : Kind.values()) {
                    if (candidate.value == rawKind) {
                        kind = candidate;
                        break;
                    }
                }
                Objects.requireNonNull(kind);
                String label = (String) list.get(2);
                return new LabeledKind(category, kind, label);
            }
        } else if (type == -123) {
            Object value = readValue(buffer);
            List list = value instanceof List ? (List) value : null;
            if (list != null) {
                int rawKind = (Integer) list.get(0);
                Kind kind = null;
                for (Kind candidate : Kind.values()) {
                    if (candidate.value == rawKind) {
                        kind = candidate;
                        break;
                    }
                }
                Objects.requireNonNull(kind);
                String name = (String) list.get(1);
                double amount = (Double) list.get(2);
                boolean enabled = (Boolean) list.get(3);
                String description = (String) list.get(4);
                return new KindDetails(kind, name, amount, enabled, description);
            }
        } else if (type == -122) {
            Object value = readValue(buffer);
            List list = value instanceof List ? (List) value : null;
            if (list != null) {
                double first = (Double) list.get(0);
                double second = (Double) list.get(1);
                return new DoublePair(first, second);
            }
        } else if (type == -121) {
            Object value = readValue(buffer);
            List list = value instanceof List ? (List) value : null;
            if (list != null) {
                double first = (Double) list.get(0);
                double second = (Double) list.get(1);
                return new DoublePair(first, second);
            }
        } else if (type == -120) {
            Object value = readValue(buffer);
            List list = value instanceof List ? (List) value : null;
            if (list != null) {
                boolean enabled = (Boolean) list.get(0);
                Integer qualityValue = (Integer) list.get(1);
                VideoQuality quality = null;
                if (qualityValue != null) {
                    int rawQuality = qualityValue.intValue();
                    for (VideoQuality candidate : VideoQuality.values()) {
                        if (candidate.value == rawQuality) {
                            quality = candidate;
                            break;
                        }
                    }
                }
                // The nested handle arrives as a plain list without its own tag, so it is decoded
                // inline with the same rules as tag 129.
                List handleList = (List) list.get(2);
                HandleWithMode handleWithMode;
                if (handleList != null) {
                    Object handleValue = handleList.get(0);
                    Long handle = handleValue instanceof Integer ? Long.valueOf(((Number) handleValue).intValue()) : (Long) handleValue;
                    Integer modeValue = (Integer) handleList.get(1);
                    Mode mode = null;
                    if (modeValue != null) {
                        int rawMode = modeValue.intValue();
                        for (Mode candidate : Mode.values()) {
                            if (candidate.value == rawMode) {
                                mode = candidate;
                                break;
                            }
                        }
                    }
                    handleWithMode = new HandleWithMode(handle, mode);
                } else {
                    handleWithMode = null;
                }
                List payloadList = (List) list.get(3);
                // A null slot gives a null payload. Otherwise the list goes to the same reader
                // used for tag 130.
                PayloadMessage payload = payloadList != null ? ContactsWriter.fromList(payloadList) : null;
                return new QualityOptions(enabled, quality, handleWithMode, payload);
            }
        } else {
            return super.readValueOfType(type, buffer);
        }
        // This is reached only when a known tag's payload is not a List. The value is consumed and
        // null is returned.
        return null;
    }

    @Override
    public final void writeValue(ByteArrayOutputStream stream, Object value) {
        if (value instanceof HandleMessage) {
            // write keeps only the low byte, so tags 128 to 136 arrive at readValueOfType as -128
            // to -120.
            stream.write(128);
            writeValue(stream, CollectionsKt.listOf(((HandleMessage) value).handle));
            return;
        }
        if (value instanceof HandleWithMode) {
            stream.write(129);
            HandleWithMode handleWithMode = (HandleWithMode) value;
            Long handle = handleWithMode.handle;
            Mode mode = handleWithMode.mode;
            // Mode is sent as its integer value, or null, matching the lookup on the read side.
            writeValue(stream, CollectionsKt.listOf(handle, mode != null ? Integer.valueOf(mode.value) : null));
            return;
        }
        if (value instanceof PayloadMessage) {
            stream.write(130);
            writeValue(stream, ((PayloadMessage) value).toList());
            return;
        }
        if (value instanceof FlagMessage) {
            stream.write(131);
            writeValue(stream, CollectionsKt.listOf(((FlagMessage) value).enabled));
            return;
        }
        if (value instanceof LabeledKind) {
            stream.write(132);
            LabeledKind labeledKind = (LabeledKind) value;
            // Category and kind must be non-null here. Otherwise reading .value throws before
            // anything after the tag is written.
            writeValue(stream, CollectionsKt.listOf(labeledKind.category.value, labeledKind.kind.value, labeledKind.label));
            return;
        }
        if (value instanceof KindDetails) {
            stream.write(133);
            KindDetails details = (KindDetails) value;
            writeValue(stream, CollectionsKt.listOf(details.kind.value, details.name, details.amount, details.enabled, details.description));
            return;
        }
        boolean isDoublePair = value instanceof DoublePair;
        if (isDoublePair) {
            stream.write(134);
            DoublePair pair = (DoublePair) value;
            writeValue(stream, CollectionsKt.listOf(pair.first, pair.second));
            return;
        }
        if (isDoublePair) {
            stream.write(135);
            DoublePair pair = (DoublePair) value;
            writeValue(stream, CollectionsKt.listOf(pair.first, pair.second));
            return;
        }
        if (value instanceof QualityOptions) {
            stream.write(136);
            QualityOptions options = (QualityOptions) value;
            Boolean enabled = options.enabled;
            VideoQuality quality = options.quality;
            Integer qualityValue = quality != null ? Integer.valueOf(quality.value) : null;
            HandleWithMode handleWithMode = options.handleWithMode;
            List handleList;
            if (handleWithMode != null) {
                Long handle = handleWithMode.handle;
                Mode mode = handleWithMode.mode;
                // This mirrors tag 129's field layout but without its tag byte, because the reader
                // expects a bare list at index 2.
                handleList = CollectionsKt.listOf(handle, mode != null ? Integer.valueOf(mode.value) : null);
            } else {
                handleList = null;
            }
            PayloadMessage payload = options.payload;
            writeValue(stream, CollectionsKt.listOf(enabled, qualityValue, handleList, payload != null ? payload.toList() : null));
            return;
        }
        // Values that are not custom types use the standard encoding.
        super.writeValue(stream, value);
    }
}
