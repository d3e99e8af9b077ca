package io.opentelemetry.sdk.logs;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Value;
import io.opentelemetry.api.incubator.logs.ExtendedLogRecordBuilder;
import io.opentelemetry.api.logs.LogRecordBuilder;
import io.opentelemetry.api.logs.Severity;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.common.InstrumentationScopeInfo;

import java.time.Instant;
import java.util.concurrent.TimeUnit;

/** Extension-enabled SDK LogRecordBuilder implementation. */
final class ExtendedSdkLogRecordBuilder extends SdkLogRecordBuilder
    implements ExtendedLogRecordBuilder {

  ExtendedSdkLogRecordBuilder(
      LoggerSharedState loggerSharedState, InstrumentationScopeInfo instrumentationScopeInfo) {
    super(loggerSharedState, instrumentationScopeInfo);
  }

  /**
   * Calls super explicitly, since an unqualified setEventName would reach the override below and
   * recurse back here.
   */
  public ExtendedSdkLogRecordBuilder setEventName_4(String eventName) {
    super.setEventName(eventName);
    return this;
  }

  public ExtendedSdkLogRecordBuilder setTimestamp_4(long timestamp, TimeUnit unit) {
    super.setTimestamp(timestamp, unit);
    return this;
  }

  public ExtendedSdkLogRecordBuilder setTimestamp_5(Instant instant) {
    super.setTimestamp(instant);
    return this;
  }

  public ExtendedSdkLogRecordBuilder setObservedTimestamp_2(long timestamp, TimeUnit unit) {
    super.setObservedTimestamp(timestamp, unit);
    return this;
  }

  public ExtendedSdkLogRecordBuilder setObservedTimestamp_3(Instant instant) {
    super.setObservedTimestamp(instant);
    return this;
  }

  public ExtendedSdkLogRecordBuilder setContext_3(Context context) {
    super.setContext(context);
    return this;
  }

  public ExtendedSdkLogRecordBuilder setSeverity_3(Severity severity) {
    super.setSeverity(severity);
    return this;
  }

  public ExtendedSdkLogRecordBuilder setSeverityText_3(String severityText) {
    super.setSeverityText(severityText);
    return this;
  }

  public ExtendedSdkLogRecordBuilder setBody_4(String body) {
    super.setBody(body);
    return this;
  }

  public ExtendedSdkLogRecordBuilder setBody_5(Value<?> value) {
    super.setBody(value);
    return this;
  }

  public <T> ExtendedSdkLogRecordBuilder setAttribute_3(AttributeKey<T> key, T value) {
    super.setAttribute(key, value);
    return this;
  }

  /**
   * Every override below forwards to its numbered variant, which calls the superclass method and
   * returns this, so callers of either API keep chaining on this same builder.
   */
  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  public SdkLogRecordBuilder setAttribute(AttributeKey key, Object o) {
    // Raw types are needed to match the override signature, so the key and value types are not
    // checked here.
    return setAttribute_3(key, o);
  }

  @Override
  public SdkLogRecordBuilder setBody(Value value) {
    return setBody_5(value);
  }

  @Override
  public SdkLogRecordBuilder setBody(String s) {
    return setBody_4(s);
  }

  @Override
  public SdkLogRecordBuilder setSeverityText(String s) {
    return setSeverityText_3(s);
  }

  @Override
  public SdkLogRecordBuilder setSeverity(Severity severity) {
    return setSeverity_3(severity);
  }

  @Override
  public SdkLogRecordBuilder setContext(Context context) {
    return setContext_3(context);
  }

  /**
   * Both observed-timestamp overrides return LogRecordBuilder rather than SdkLogRecordBuilder, but
   * the object returned is still this builder.
   */
  @Override
  public LogRecordBuilder setObservedTimestamp(Instant instant) {
    return setObservedTimestamp_3(instant);
  }

  @Override
  public LogRecordBuilder setObservedTimestamp(long l, TimeUnit timeUnit) {
    return setObservedTimestamp_2(l, timeUnit);
  }

  @Override
  public SdkLogRecordBuilder setTimestamp(Instant instant) {
    return setTimestamp_5(instant);
  }

  @Override
  public SdkLogRecordBuilder setTimestamp(long l, TimeUnit timeUnit) {
    return setTimestamp_4(l, timeUnit);
  }

  @Override
  public ExtendedSdkLogRecordBuilder setEventName(String s) {
    return setEventName_4(s);
  }

  /**
   * The event name is set through setEventName_4, so this path and the setEventName override store
   * it the same way.
   */
  public ExtendedLogRecordBuilder setEventName_3(String s) {
    return setEventName_4(s);
  }
}
