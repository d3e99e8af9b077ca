/*
 * Emits one log record through the incubating extended builder and checks that the SDK passes the
 * event name, body and attribute to the exporter. SimpleLogRecordProcessor exports each record as
 * it is emitted, so the in-memory exporter holds the record right after emit(), with no flush.
 * Closing the provider in try-with-resources shuts the pipeline down after the checks.
 */
package io.opentelemetry.sdk.logs;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.incubator.logs.ExtendedLogRecordBuilder;
import io.opentelemetry.api.logs.LogRecordBuilder;
import io.opentelemetry.sdk.logs.data.internal.ExtendedLogRecordData;
import io.opentelemetry.sdk.logs.export.SimpleLogRecordProcessor;
import io.opentelemetry.sdk.testing.exporter.InMemoryLogRecordExporter;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class ExtendedSdkLogRecordBuilderTest {
    @Test
    void extendedBuilderEmitsEventNameBodyAndAttribute() {
        InMemoryLogRecordExporter exporter = InMemoryLogRecordExporter.create();
        try (SdkLoggerProvider provider = SdkLoggerProvider.builder()
                .addLogRecordProcessor(SimpleLogRecordProcessor.create(exporter)).build()) {
            LogRecordBuilder builder = provider.get("scope").logRecordBuilder();
            // The SDK must hand out its extended builder type, or the cast on the next statement
            // would fail.
            assertInstanceOf(ExtendedSdkLogRecordBuilder.class, builder);
            ((ExtendedLogRecordBuilder) builder).setEventName("group.rebalance")
                .setBody("done")
                .setAttribute(AttributeKey.stringKey("group"), "g1")
                .emit();
            // The event name can only be read through the extended data interface, hence the cast.
            ExtendedLogRecordData record = (ExtendedLogRecordData) exporter.getFinishedLogRecordItems().get(0);
            assertEquals("group.rebalance", record.getEventName());
            assertEquals("done", record.getBodyValue().asString());
            assertEquals("g1", record.getAttributes().get(AttributeKey.stringKey("group")));
        }
    }
}
